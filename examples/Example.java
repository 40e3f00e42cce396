/*
 * Runs one map through three stages in order (reading, schema validation and template rendering),
 * each printing to standard output. The map read from the file named by args[0] is the only state
 * the stages share.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.TimeZone;

import org.dorrilin.io.XMLMapInputStream;
import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.stylesheet.ScriptCollection;
import org.dorrilin.util.xml.Schema;
import org.dorrilin.util.xml.SchemaCollection;

/**
 * Reads an XML order into a map, validates it against examples/order.xsd and renders
 * examples/order.tpl with it.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		HierarchicalMap map = new XMLMapInputStream(new FileInputStream(args[0])).readMap();
		System.out.println("read: " + map);

		Schema schema = new SchemaCollection(TimeZone.getTimeZone("UTC"), Locale.US).get(new File("examples/order.xsd").toURI().toString());
		// With defaultMessage set, each failed check appends a built-in message to status, which
		// is printed after the result.
		schema.init("<Param defaultMessage='true'/>");
		StringBuffer status = new StringBuffer();
		System.out.println("valid: " + schema.validate(map, status) + " " + status);

		PrintWriter out = new PrintWriter(System.out);
		new ScriptCollection(new File("examples")).get("order.tpl").eval(out, map);
		// PrintWriter buffers its output, so without this flush the rendered text may never reach
		// the console.
		out.flush();
	}
}
