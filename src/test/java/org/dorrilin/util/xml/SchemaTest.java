/*
 * Tests Schema instances taken from a SchemaCollection. Whole documents are validated, then
 * converted to typed values with replace. Single values are checked against named declarations,
 * and the constraints are reachable only through getUnsafe. The schema and its properties file are
 * copied into a temporary folder once for the class, and every test loads them from that URL with
 * UTC and the US locale.
 */
package org.dorrilin.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.dorrilin.io.XMLMapInputStream;
import org.dorrilin.util.BasicHierarchicalMap;
import org.dorrilin.util.HierarchicalMap;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchemaTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static String url;

	static final String GOOD = "<order><customer>Ann</customer><code>AB-123</code><qty>3</qty><price>9.50</price>"
			+ "<due>12/24/26</due><gift>true</gift><ship>sea</ship><note>a</note><note>b</note>"
			+ "<pay><card>1234</card></pay></order>";

	@BeforeClass
	public static void copySchema() throws Exception {
		// Pins the JVM defaults so that parsing and formatting of dates and numbers do not depend
		// on the machine.
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		File dir = folder.newFolder("a.b");
		// Both files go into the same folder so that the schema and its properties file are found
		// together.
		for (String name : new String[] { "order.xsd", "order_xsd.properties" }) {
			InputStream in = SchemaTest.class.getResourceAsStream(name);
			Files.copy(in, new File(dir, name).toPath());
		}
		url = new File(dir, "order.xsd").toURI().toString();
	}

	static Schema schema(String settings) {
		Schema schema = new SchemaCollection(TimeZone.getTimeZone("UTC"), Locale.US).get(url);
		if (settings != null)
			schema.init(settings);
		return schema;
	}

	static HierarchicalMap read(String xml) {
		return new XMLMapInputStream(new ByteArrayInputStream(xml.getBytes())).readMap();
	}

	@Test
	public void validatesADocument() {
		StringBuffer status = new StringBuffer();
		// Without settings no default messages are written, and a valid document leaves status
		// empty.
		assertTrue(schema(null).validate(read(GOOD), status));
		assertEquals("", status.toString());

		Schema schema = schema("<Param defaultMessage='true'/>");
		assertFalse(schema.validate(read("<order><customer>Annabel</customer><code>ab-1</code><qty>30</qty>"
				+ "<price>abc</price><due>12/24/26</due><ship>road</ship><pay><card>1</card><cash>2</cash></pay>"
				+ "<extra>x</extra></order>"), status));
		// Checking goes on after a failure, so there is one message per broken element, in
		// document order. pay holds both card and cash, which exceeds its choice limit. extra has
		// no declaration, so its message names the schema URL.
		assertEquals("customer is not valid: maxLength\n"
				+ "code must look like AB-123\n"
				+ "qty is not valid: maxInclusive\n"
				+ "price is not valid: wrong type\n"
				+ "ship is not valid: enumeration\n"
				+ "pay is not valid: gmaxOccurs\n"
				+ "extra is not declared in " + url + "\n", status.toString());

		status = new StringBuffer();
		assertFalse(schema.validate(read(GOOD.replace("<customer>Ann</customer>", "")), status));
		// A sequence checks each declared child even when it is absent, so a missing customer
		// fails on minOccurs.
		assertEquals("customer is not valid: minOccurs\n", status.toString());

		status = new StringBuffer();
		assertTrue(schema.validate(read(GOOD.replace("<note>a</note>", "<note>a</note><tag>x</tag><tag>y</tag>")), status));
		// One tag after note passes, but three exceed tag's maxOccurs.
		assertFalse(schema.validate(read(GOOD.replace("<note>a</note>", "<tag>x</tag><tag>y</tag><tag>z</tag>")), status));
		assertEquals("tag is not valid: maxOccurs\n", status.toString());
	}

	@Test
	public void groupsCountOccurrences() {
		Schema schema = schema("<Param defaultMessage='true'/>");
		StringBuffer status = new StringBuffer();
		assertFalse(schema.validate(read(GOOD.replace("<customer>Ann</customer>",
				"<customer>Ann</customer><customer>Bob</customer>").replace("<card>1234</card>", "")), status));
		// pay's message comes first because the nested group is validated while the entries are
		// walked. The order's own occurrence counts, such as the second customer, are checked
		// afterwards.
		assertEquals("pay is not valid: gminOccurs\ncustomer is not valid: maxOccurs\n", status.toString());
		status = new StringBuffer();
		assertFalse(schema.validate(read(GOOD.replace("<pay><card>1234</card></pay>", "<pay>card</pay>")), status));
		// Text where the pay group expects child elements fails as wrong type.
		assertEquals("pay is not valid: wrong type\n", status.toString());
	}

	@Test
	public void replaceConvertsTheValues() {
		HierarchicalMap map = read(GOOD);
		// replace converts the strings in place to their declared types and keeps every entry, so
		// the size is unchanged.
		assertTrue(schema(null).replace(map));
		HierarchicalMap order = (HierarchicalMap) map.get("order");
		assertEquals(Integer.valueOf(3), order.get("qty"));
		assertEquals(new BigDecimal("9.50"), order.get("price"));
		assertTrue(order.get("due") instanceof Date);
		assertEquals(Boolean.TRUE, order.get("gift"));
		assertEquals(((HierarchicalMap) read(GOOD).get("order")).size(), order.size());

		// Values that already have the target type are left alone: the date keeps its milliseconds
		// and the price keeps its five decimals.
		Date due = new Date(1798193130123L);
		HierarchicalMap values = new BasicHierarchicalMap();
		values.add("due", due);
		values.add("price", new BigDecimal("9.12345"));
		assertTrue(schema(null).replace("order", values));
		assertEquals(due, values.get("due"));
		assertEquals(new BigDecimal("9.12345"), values.get("price"));
	}

	@Test
	public void validatesOneValueWithTheSchemaBundle() {
		StringBuffer status = new StringBuffer();
		Schema schema = schema(null);
		// 150 passes and 151 fails, so 150 is age's inclusive upper limit; the failure text is the
		// message from the properties file.
		assertTrue(schema.validate("age", "150", status));
		assertFalse(schema.validate("age", "151", status));
		assertEquals("age may be 150 at the most\n", status.toString());
		// A name without a declaration fails.
		assertFalse(schema.validate("unknown", "1", status));

		// The two-argument form only returns the result: -99.9 fits digits, while 1000 and -1000
		// both fail.
		assertTrue(schema.validate("digits", "-99.9"));
		assertFalse(schema.validate("digits", "1000"));
		assertFalse(schema.validate("digits", "-1000"));
		assertFalse(schema.validate("any", "1"));
	}

	@Test
	public void exposesConstraintsOnlyWhenUnsafe() {
		// A schema from get hides its constraints; the schema from getUnsafe hands out the
		// declaration tree.
		try {
			schema(null).getConstraints();
			fail();
		} catch (UnsupportedOperationException e) {
			assertEquals("The constraints of this schema are not exposed.", e.getMessage());
		}
		SchemaCollection collection = new SchemaCollection(TimeZone.getTimeZone("UTC"), Locale.US);
		HierarchicalMap constraints = collection.getUnsafe(url).getConstraints();
		assertEquals("group", constraints.get("order/_constraints/type"));
		// parseData parses by type name: date accepts ISO text, and int yields a BigDecimal rather
		// than an Integer.
		assertTrue(collection.parseData("date", "2026-12-24") instanceof Date);
		assertEquals(new BigDecimal("12"), collection.parseData("int", "12"));
	}

	@Test
	public void checksObjects() {
		Schema schema = schema("<Param defaultMessage='true'/>");
		StringBuffer status = new StringBuffer();
		assertTrue(schema.validate("when", new Date(), status));
		assertFalse(schema.validate("when", "today", status));
		// Arrays are checked by dimensions, and the declared int[3, 0] treats 0 as any length. So
		// [3][2] and [3][0] pass, while [2][2] fails on the first dimension.
		assertTrue(schema.validate("grid", new int[3][2], status));
		assertFalse(schema.validate("grid", new int[2][2], status));
		assertTrue(schema.validate("grid", new int[3][0], status));
		assertEquals("when is not valid: wrong type java.lang.String is not an instance of java.util.Date\n"
				+ "grid is not valid: wrong type [[I is not an instance of int[3, 0]\n", status.toString());
	}

	@Test
	public void replacesUsingFormatMasks() {
		// replaceUsingFormat parses text through each element's declared format mask, here dotted
		// dates and grouped amounts.
		Schema schema = schema("<Param replaceUsingFormat='true' defaultMessage='true'/>");
		StringBuffer status = new StringBuffer();
		HierarchicalMap map = read("<form><due>24.12.2026</due><phone>555-1234</phone><amount>1,234.50</amount></form>");
		assertTrue(schema.replace(map, status));
		assertEquals("", status.toString());
		HierarchicalMap form = (HierarchicalMap) map.get("form");
		assertTrue(form.get("due") instanceof Date);
		assertEquals(new BigDecimal("1234.50"), form.get("amount"));
		HierarchicalMap due = read("<due>24.12.2026</due>");
		assertTrue(schema.replace("form", due));
		assertTrue(due.get("due") instanceof Date);
		assertFalse(schema.replace(read("<form><due>2026-12-24</due><phone>5551234</phone><amount>x</amount></form>"),
				status));
		// Text in other forms, such as ISO dates or digits without the dash, fails with one
		// message per element.
		assertEquals("due is not valid: wrong type does not fit the format\n"
				+ "phone is not valid: wrong type does not fit the format\n"
				+ "amount is not valid: wrong type does not fit the format\n", status.toString());
	}
}
