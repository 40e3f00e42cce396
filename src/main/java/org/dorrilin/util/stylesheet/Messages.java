/*
 * Looks up localized message text from one resource bundle, loaded once when the class
 * initializes, and can fill in its placeholders; the one- to five-argument overloads wrap their
 * arguments in an array and defer to the array form.
 */
package org.dorrilin.util.stylesheet;

import java.text.MessageFormat;
import java.util.ResourceBundle;

class Messages
{
	/**
	 * A missing bundle makes class initialization fail; a missing key makes getString throw
	 * MissingResourceException.
	 */
	static ResourceBundle resource = ResourceBundle.getBundle( "org.dorrilin.util.stylesheet.Messages" );
    
    public static String getString( final String key )
    {
        return resource.getString( key );
    }
    
    public static String getString( final String key, final Object [] arguments )
    {
        // MessageFormat replaces {0}, {1} and so on with array entries by position, so the pattern
        // "{0} includes {1}" with two arguments yields both values in place.
        return MessageFormat.format( resource.getString( key ), arguments );
    }
    
    public static String getString( final String key, final Object message )
    {
        return getString( key, new Object[]{ message } );
    }
    
    public static String getString( final String key, final Object message1, final Object message2 )
    {
        return getString( key, new Object[]{ message1, message2 } );
    }
    
    public static String getString( final String key, final Object message1, final Object message2, final Object message3 )
    {
        return getString( key, new Object[]{ message1, message2, message3 } );
    }
    
    public static String getString( final String key, final Object message1, final Object message2,
                                    final Object message3, final Object message4 )
    {
        return getString( key, new Object[]{ message1, message2, message3, message4 } );
    }
    
    public static String getString( final String key, final Object message1, final Object message2,
                                    final Object message3, final Object message4, final Object message5 )
    {
        return getString( key, new Object[]{ message1, message2, message3, message4, message5 } );
    }
}
