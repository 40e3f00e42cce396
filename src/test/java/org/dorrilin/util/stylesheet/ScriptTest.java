/*
 * Tests template scripts loaded through ScriptCollection from the directory holding page.tpl. It
 * renders an order map with the TPL and default parsers, and checks the exception class and
 * message for each broken script. It also checks that script files are closed, and exercises the
 * Branch iterator, the TPL filter and alternate roots directly.
 */
package org.dorrilin.util.stylesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.dorrilin.io.XMLMapInputStream;
import org.dorrilin.util.HierarchicalMap;
import org.junit.Test;

public class ScriptTest {

	/**
	 * Templates are located beside this class's resources, so they must be on the classpath as
	 * real files.
	 */
	static final File DIR = new File(ScriptTest.class.getResource("page.tpl").getPath()).getParentFile();

	static final String ORDER = "<order id=\"7\"><customer>Ann</customer><vip>FALSE</vip><ship>sea</ship>"
			+ "<item><name>pen</name><qty>2</qty></item><item><name>ink</name><qty>1</qty></item></order>";

	static String render(String name, HierarchicalMap map) throws Exception {
		StringWriter out = new StringWriter();
		new ScriptCollection(DIR).get(name).eval(out, map);
		return out.toString();
	}

	static HierarchicalMap order() {
		return new XMLMapInputStream(new ByteArrayInputStream(ORDER.getBytes())).readMap();
	}

	@Test(timeout = 10000)
	public void rendersTPLTemplate() throws Exception {
		HierarchicalMap map = order();
		assertEquals("\nCustomer: Ann\nregular\n1. pen x2\n2. ink x1\nby sea\nMr\n<form>7</form>\n-- foot --\n-- foot --\n",
				render("page.tpl", map));
		// Rendering must leave the map as it was: no helper key such as item/++ remains, and the
		// text equals a fresh read.
		assertNull(map.get("order/item/++"));
		assertEquals(order().toString(), map.toString());
	}

	@Test
	public void rendersDefaultTemplate() throws Exception {
		assertEquals("<?xml-stylesheet href=\"a\"?>\nAnn not air\n1:pen 2:ink \n[foot]\n", render("page.html", order()));
	}

	static void assertParseFails(String name, Class error, String message) throws Exception {
		try {
			render(name, order());
			fail();
		} catch (ParserException e) {
			assertEquals(error, e.getClass());
			assertEquals(message, e.getMessage());
		}
	}

	@Test(timeout = 10000)
	public void reportsBrokenScripts() throws Exception {
		assertParseFails("unterminated.tpl", ScriptError.class, "A substitution is not terminated.");
		assertParseFails("unterminated.html", ScriptError.class, "DECISION is not terminated.");
		assertParseFails("stray.html", ScriptError.class, "A closing, TRUE or FALSE tag stands outside its section.");
		assertParseFails("unclosed.html", ScriptError.class, "TRUE is not terminated.");
		// An include chain leading back to loop1.tpl must end in InclusionLoopException; the
		// timeout stops the test if it recurses instead.
		assertParseFails("loop1.tpl", InclusionLoopException.class,
				"The inclusion of " + new File(DIR, "loop1.tpl") + " makes a loop.");
		assertParseFails("plain.txt", ScriptError.class,
				"No <? instruction naming the script parser in " + new File(DIR, "plain.txt"));
		try {
			render("missing.tpl", order());
			fail();
		} catch (IOException e) {
			// A missing file surfaces as IOException, not as a ParserException.
			assertTrue(e.getMessage().startsWith("File doesn't exists: "));
		}
	}

	@Test
	public void closesScriptFiles() throws Exception {
		// Counts this process's open file descriptors through /proc. Both a good render and a
		// failing parse must leave the count unchanged.
		int open = new File("/proc/self/fd").list().length;
		render("page.tpl", order());
		assertParseFails("plain.txt", ScriptError.class,
				"No <? instruction naming the script parser in " + new File(DIR, "plain.txt"));
		assertEquals(open, new File("/proc/self/fd").list().length);
	}

	@Test
	public void iteratesNestedBranchesOnceInOrder() {
		Branch outer = new Branch();
		Branch inner = new Branch();
		Literal b = new Literal("b");
		Literal c = new Literal("c");
		inner.add(b);
		outer.add(inner);
		outer.add(c);
		List nodes = new ArrayList();
		for (Iterator i = outer.iterator(); i.hasNext();)
			nodes.add(i.next());
		// The iteration is depth first: a nested branch comes before its children, and each node
		// appears exactly once.
		assertEquals(Arrays.asList(new Object[] { inner, b, c }), nodes);
	}

	@Test
	public void filterPassesAnUnterminatedTagOn() throws Exception {
		TPLScriptFilter filter = new TPLScriptFilter(new StringReader("a<%b++%>c<%d"));
		StringBuffer text = new StringBuffer();
		for (int ch; (ch = filter.read()) != -1;)
			text.append((char) ch);
		// The text b before "++" is emitted ahead of the tag, so only the operator remains inside
		// it. The unterminated <%d passes through as it is.
		assertEquals("ab<%++%>c<%d", text.toString());
	}

	@Test
	public void findsScriptsInAlternateRoots() throws Exception {
		// The primary root does not exist, so foot.tpl is looked up in the alternates, in array
		// order.
		ScriptCollection scripts = new ScriptCollection(new File(DIR, "none"), new File[] { new File(DIR, "other"), DIR });
		StringWriter out = new StringWriter();
		scripts.get("foot.tpl").eval(out, order());
		assertEquals("-- foot --", out.toString());
	}
}
