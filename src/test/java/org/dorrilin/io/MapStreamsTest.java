/*
 * Tests the map streams end to end. XML text is read into HierarchicalMap trees with
 * XMLMapInputStream and written back with XMLMapOutputStream. Maps are round-tripped through the
 * binary MapOutputStream and MapInputStream, and read or written piece by piece through MapReader
 * and MapWriter. Results are compared as the maps' toString text, which shows duplicate keys in
 * document order.
 */
package org.dorrilin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.dorrilin.util.BasicHierarchicalMap;
import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.Attribute;
import org.dorrilin.util.xml.Comment;
import org.dorrilin.util.xml.ElementValue;
import org.junit.Test;

public class MapStreamsTest {

	/**
	 * Shared sample with an attribute, a repeated element, and mixed text beside a child element.
	 */
	static final String ORDER = "<order id=\"7\"><item><name>pen</name></item><item><name>ink</name></item>"
			+ "<note>fast <b>now</b></note></order>";

	static XMLMapInputStream in(String xml) {
		return new XMLMapInputStream(new ByteArrayInputStream(xml.getBytes()));
	}

	static HierarchicalMap read(String xml) {
		return in(xml).readMap();
	}

	static String writeXML(HierarchicalMap map, String settings) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XMLMapOutputStream out = new XMLMapOutputStream(bytes);
		if (settings != null)
			out.init(settings);
		out.writeMap(map);
		out.close();
		return bytes.toString();
	}

	@Test
	public void readsXMLIntoMap() {
		// By default the attribute becomes a plain entry, both items stay as separate pairs, and
		// the mixed text is kept under _Element_Value beside b.
		assertEquals("{order={id=7, item={name=pen}, item={name=ink}, note={_Element_Value=fast, b=now}}}",
				read(ORDER).toString());
	}

	@Test
	public void pureReadKeepsPrefixesAndXMLObjects() {
		XMLMapInputStream in = in("<x:o xmlns:x='urn:x' id='7'><!--hi--><x:i>pen</x:i>more</x:o>");
		// pure keeps attributes, comments and mixed text as typed objects. namespace keeps
		// prefixes and the xmlns declaration as keys.
		in.init("<Param pure='true' comment='true' namespace='true'/>");
		HierarchicalMap o = (HierarchicalMap) in.readMap().get("x:o");
		assertTrue(o.get("id") instanceof Attribute);
		assertTrue(o.get("_Comment") instanceof Comment);
		assertTrue(o.get("_Element_Value") instanceof ElementValue);
		assertEquals("{xmlns:x=urn:x, id=7, _Comment=hi, x:i=pen, _Element_Value=more}", o.toString());

		in = in("<o><a>t<!--c--></a><b><!--c--></b><d>x</d></o>");
		in.init("<Param comment='true'/>");
		// Without pure, a comment still lands under _Comment and turns a text-only element into a
		// map, while d stays a plain string.
		assertEquals("{o={a={_Element_Value=t, _Comment=c}, b={_Comment=c}, d=x}}", in.readMap().toString());
	}

	@Test
	public void includeDirectivesAreNotFollowed() throws Exception {
		File part = File.createTempFile("part", ".xml");
		part.deleteOnExit();
		Files.write(part.toPath(), "<p>inside</p>".getBytes());
		// The include element is read as ordinary data: the namespace declaration becomes key xi,
		// the prefix is dropped, and the included file's content does not appear.
		assertEquals("{o={xi=http://www.w3.org/2001/XInclude, include={href=" + part.toURI() + "}}}", read("<o xmlns:xi='http://www.w3.org/2001/XInclude'>"
				+ "<xi:include href='" + part.toURI() + "'/></o>").toString());
	}

	@Test
	public void writesMapAsXML() {
		// declare adds the XML declaration. The id attribute was read as a plain entry, so it is
		// written back as an element.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<order><id>7</id><item><name>pen</name></item>"
				+ "<item><name>ink</name></item><note><_Element_Value>fast</_Element_Value><b>now</b></note></order>",
				writeXML(read(ORDER), "<Param declare='true'/>"));
		HierarchicalMap map = new BasicHierarchicalMap();
		map.add("o/id", new Attribute("7"));
		map.add("o/c", new Comment("hi"));
		map.add("o/i", "pen");
		// The value's class chooses the markup: an Attribute goes into the start tag, and a
		// Comment is written as a comment without its key.
		assertEquals("<o id=\"7\"><!-- hi --><i>pen</i></o>", writeXML(map, null));

		map = new BasicHierarchicalMap();
		map.add("o/id", new Attribute("\"a&b\""));
		map.add("o/i", "x<y & z");
		// Reading the output back gives the original strings, so quotes, ampersands and angle
		// brackets must be escaped on writing.
		assertEquals("{o={id=\"a&b\", i=x<y & z}}", read(writeXML(map, null)).toString());
	}

	static HierarchicalMap roundTrip(HierarchicalMap map, boolean base64) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MapOutputStream out = new MapOutputStream(bytes);
		if (base64)
			out.init("<Param base64='true'/>");
		out.writeMap(map);
		out.close();
		// With base64 the stream may hold only Base64 characters and whitespace.
		if (base64)
			assertTrue(bytes.toString().matches("[A-Za-z0-9+/=\\s]+"));
		MapInputStream in = new MapInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		if (base64)
			in.init("<Param base64='true'/>");
		HierarchicalMap back = in.readMap();
		// Exactly one map was written, so the stream is at its end and a second read gives null.
		assertNull(in.readMap());
		return back;
	}

	@Test
	public void binaryStreamGivesMapBack() {
		HierarchicalMap map = read(ORDER);
		assertEquals(map.toString(), roundTrip(map, false).toString());
		assertEquals(map.toString(), roundTrip(map, true).toString());
	}

	@Test
	public void binaryStreamKeepsSharedMapsAndPaths() {
		HierarchicalMap shared = read("<x>1</x>");
		HierarchicalMap map = new BasicHierarchicalMap();
		map.add("a", shared);
		map.add("b", shared);
		HierarchicalMap back = roundTrip(map, false);
		assertEquals("{a={x=1}, b={x=1}}", back.toString());
		// The binary format keeps identity: a map written under two keys comes back as one shared
		// object.
		assertSame(back.get("a"), back.get("b"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MapOutputStream out = new MapOutputStream(bytes);
		// The path key wraps the map in the levels root and then data.
		out.writeMap("root/data", read("<a>1</a>"));
		out.close();
		assertEquals("{root={data={a=1}}}",
				new MapInputStream(new ByteArrayInputStream(bytes.toByteArray())).readMap().toString());
	}

	@Test
	public void readsPartOfADocument() {
		XMLMapInputStream in = in("<doc><item><name>pen</name></item><item><name>ink</name></item></doc>");
		// A named read returns each matching element's content in turn, then null once none is
		// left.
		assertEquals("{name=pen}", in.readMap("item").toString());
		assertEquals("{name=ink}", in.readMap("item").toString());
		assertNull(in.readMap("item"));

		MapReader reader = new MapReader(in("<doc><head><t>x</t></head><item><name>pen</name></item>"
				+ "<item><name>ink</name></item></doc>"));
		// readMapUntil stops before the first item and returns everything read up to it.
		assertEquals("{doc={head={t=x}}}", reader.readMapUntil("item").toString());
		// The next call yields the element it stopped at as an empty shell, with its content not
		// yet read.
		assertEquals("{item={}}", reader.readMapUntil().toString());
		// A current reader reads only the content of the element just reached; the plain readMap
		// after it continues with the rest.
		assertEquals("{name=pen}", reader.newCurrentReader().readMap().toString());
		assertEquals("{item={name=ink}}", reader.readMap().toString());
	}

	@Test
	public void writesStepByStep() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Opens doc and returns a writer for its content; closing that writer writes the closing
		// doc tag.
		MapOutput doc = new MapWriter(new XMLMapOutputStream(bytes)).writeMap("doc");
		doc.writeMap("item", read("<name>pen</name>"));
		doc.writeMap("item", read("<name>ink</name>"));
		doc.close();
		assertEquals("<doc><item><name>pen</name></item><item><name>ink</name></item></doc>", bytes.toString());

		bytes.reset();
		XMLMapOutputStream out = new XMLMapOutputStream(bytes);
		MapOutput doc2 = new MapWriter(out).newCurrentWriter().writeMap("doc");
		doc2.writeMap("item", read("<name>pen</name>"));
		// A flush between two writes must neither close nor split the open doc element; out.close
		// ends it.
		out.flush();
		doc2.writeMap("item", read("<name>ink</name>"));
		out.close();
		assertEquals("<doc><item><name>pen</name></item><item><name>ink</name></item></doc>", bytes.toString());
	}
}
