/*
 * Checks XmlDocument's emitters and walks, and the ProfileUtils calls that read, rebuild and mark
 * wap-provisioningdoc documents. Each test builds its input from string literals or XmlDocument's
 * own emitters and compares the serialised result as a whole string. This fixes the attribute
 * order, which forms are self-closing, and null where a call cannot complete. The last test checks
 * that an unparsable document gives null from each listed call instead of throwing.
 */
package com.zalvidor.emdk.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Node;

public class ProfileUtilsTest {
	static final String HEAD = XmlDocument.header(), FOOT = XmlDocument.footer();
	/**
	 * Parallel arrays: entry i of NAMES pairs with entry i of VALUES.
	 */
	static final String[] NAMES = { "Characteristic", "Package" }, VALUES = { "Acme", "com.acme" };

	/** Every element form that an emitter writes, as the walks read it back. */
	@Test
	public void eachEmittedFormParsesBackToItsFlags() {
		// Passing a null version to openErrorTag drops the attribute, so C later reads version
		// null.
		XmlDocument doc = new XmlDocument(HEAD + XmlDocument.openTagWithValue("A", "1") + XmlDocument.keyValueParm("p", "v")
				+ XmlDocument.parmErrorTag("e", "v", "d") + XmlDocument.altParmErrorTag("f", "d") + XmlDocument.placeholder("q")
				+ XmlDocument.closeTag() + XmlDocument.openTag("B") + XmlDocument.closeTag()
				+ XmlDocument.openErrorTag("C", null, "d") + XmlDocument.closeErrorTag()
				+ XmlDocument.openAltErrorTag("D", "d") + XmlDocument.closeAltErrorTag() + XmlDocument.altErrorTag("E", "d")
				+ XmlDocument.openQueryTag("F") + XmlDocument.closeQueryTag() + XmlDocument.openQueryTagWithValue("G", "2") + XmlDocument.closeQueryTag()
				+ XmlDocument.queryTag("H") + XmlDocument.queryTagWithValue("I", "3") + FOOT);
		List<String> read = new ArrayList<>();
		// The outer walk visits only the root's element children. The inner walk visits each one's
		// element children, skipping whitespace and text.
		for (Node node = doc.firstNode(null); node != null; node = doc.nextNode(node)) {
			read.add(describe(doc, node) + " " + doc.getName(node) + " " + doc.getValueOf(node) + " " + doc.getFallback(node));
			for (Node parm = doc.firstChild(node); parm != null; parm = doc.nextChild(parm)) {
				read.add(describe(doc, parm) + " " + doc.getParmName(parm) + " " + doc.getParmValue(parm));
			}
		}
		// Each entry gives the flags, then the type with version and fallback, or the name with
		// value. For example, P d e v is a parm-error with a value, so it counts as desc-only. P a
		// f null has no value, so it is desc-alt.
		assertEquals(List.of("C A 1 1", "P p v", "P d e v", "P a f null", "P e q null", "C B null null", "C d C null null",
				"C d D null null", "C d E null null", "C e F null null", "C e G 2 2", "C e H null null", "C e I 3 3"), read);
		// An element written with an explicit end tag but no children is read back as
		// self-closing.
		assertEquals("<characteristic-query type=\"H\"/>",
				XmlDocument.getRawXml(new XmlDocument(HEAD + "<characteristic-query type=\"H\"></characteristic-query>" + FOOT).firstNode(null)));
		// ProfileBuilder writes every form back as it was read
		assertEquals(doc.toString(), ProfileUtils.rebuildDocument(doc, "none", null).toString());
	}

	static String describe(XmlDocument doc, Node node) {
		// A node can get several flags, such as C and e for a characteristic-query.
		return (doc.isCharacteristic(node) ? "C" : "") + (doc.isParm(node) ? "P" : "") + (doc.isDescOnly(node) ? " d" : "")
				+ (doc.isDescAlt(node) ? " a" : "") + (doc.isEncrypted(node) ? " e" : "");
	}

	@Test
	public void insertCharacteristicAddsInsideTheRoot() {
		// A null document starts a new one with just the root.
		XmlDocument first = ProfileUtils.insertCharacteristic(null, "CspMgr", "csp-details", NAMES, VALUES);
		String row = "<characteristic type=\"CspMgr\"><characteristic type=\"csp-details\"><parm name=\"Characteristic\" value=\"Acme\"/>"
				+ "<parm name=\"Package\" value=\"com.acme\"/></characteristic></characteristic>";
		assertEquals(HEAD + row + FOOT, first.toString());
		// A second insert appends another copy after the first one, inside the same root.
		assertEquals(HEAD + row + row + FOOT, ProfileUtils.insertCharacteristic(first, "CspMgr", "csp-details", NAMES, VALUES).toString());
		// Two names against one value makes the insert return null.
		assertNull(ProfileUtils.insertCharacteristic(first, "CspMgr", "x", NAMES, new String[1])); // mismatched arrays
	}

	@Test
	public void applyParmsAnswersParmQueries() {
		XmlDocument doc = new XmlDocument(HEAD + "<characteristic type=\"CspMgr\"><parm-query name=\"Version\" /><parm-query name=\"Other\"/>"
				+ "</characteristic>" + FOOT);
		// Only the parm-query whose name is given is replaced, even though it has a space before
		// its closing. Other stays a query.
		assertEquals(HEAD + "<characteristic type=\"CspMgr\"><parm name=\"Version\" value=\"1.0\"/><parm-query name=\"Other\"/>"
				+ "</characteristic>" + FOOT, ProfileUtils.applyParms(doc, new String[] { "Version" }, new String[] { "1.0" }).toString());
		// With mismatched arrays, applyParms returns a document whose text is null, not a null
		// document.
		assertNull(ProfileUtils.applyParms(doc, NAMES, new String[1]).toString());
		// values are copied as given, '$' and '\' included
		assertEquals(HEAD + "<characteristic type=\"CspMgr\"><parm name=\"Version\" value=\"a$1\\\\b\"/><parm-query name=\"Other\"/>"
				+ "</characteristic>" + FOOT, ProfileUtils.applyParms(doc, new String[] { "Version" }, new String[] { "a$1\\\\b" }).toString());
	}

	@Test
	public void findValueByNameReadsTopLevelParmsOnly() {
		XmlDocument doc = new XmlDocument(HEAD + "<characteristic type=\"CspMgr\"><parm name=\"CspAction\" value=\"1\"/>"
				+ "<parm name=\"cspaction\" value=\"2\"/><characteristic type=\"csp-details\"><parm name=\"Class\" value=\"C\"/>"
				+ "</characteristic></characteristic>" + FOOT);
		// Matching ignores case, and the first match wins, so CspAction gives 1 and not 2.
		assertEquals("1", ProfileUtils.findValueByName(doc, "CSPACTION"));
		// Parms of nested characteristics are not searched.
		assertNull(ProfileUtils.findValueByName(doc, "Class"));
		// Pulling csp-details out as its own document makes its parms top level.
		assertEquals("C", ProfileUtils.findValueByName(new XmlDocument(ProfileUtils.getCharacteristicValues(doc, "CspMgr")[0]), "Class"));
	}

	@Test
	public void errorsMarkTheNamedCharacteristicAndParm() {
		XmlDocument doc = new XmlDocument(HEAD + "<characteristic type=\"Other\"><parm name=\"Characteristic\" value=\"x\"/></characteristic>"
				+ "<characteristic type=\"CspMgr\" version=\"4.2\"><parm name=\"Characteristic\" value=\"Acme\"/><characteristic type=\"ETV\"/>"
				+ "</characteristic>" + FOOT);
		String other = "<characteristic type=\"Other\"><parm name=\"Characteristic\" value=\"x\"/></characteristic>";
		String etv = "<characteristic type=\"ETV\"></characteristic>";
		// Only the characteristic of the named type is marked, and its version is kept. Other
		// keeps its same-named parm untouched. The empty ETV gets an explicit end tag.
		assertEquals(HEAD + other + "<characteristic-error type=\"CspMgr\" version=\"4.2\" desc=\"Bad\"><parm name=\"Characteristic\" "
				+ "value=\"Acme\"/>" + etv + "</characteristic-error>" + FOOT, ProfileUtils.buildXml(doc, "CspMgr", "Bad"));
		// Marks the parm with the given name and value as a parm-error with the new desc.
		assertEquals(HEAD + other + "<characteristic-error type=\"CspMgr\" version=\"4.2\" desc=\"Bad\"><parm-error name=\"Characteristic\" "
				+ "value=\"Acme\" desc=\"Gone\"/>" + etv + "</characteristic-error>" + FOOT,
				ProfileUtils.buildFilteredXml(ProfileUtils.queryCharacteristic(doc, "CspMgr", "Bad"), "CspMgr", "Characteristic", "Acme", "Gone"));
		// With a null document, a new one is made. Here desc comes before type.
		assertEquals(HEAD + "<characteristic-error desc=\"Query Error\" type=\"CspMgr\"><parm name=\"Reason\" value=\"Not Found\"/>"
				+ "</characteristic-error>" + FOOT, ProfileUtils.createCharacteristicDocument(null, "CspMgr", "Query Error",
						new String[] { "Reason" }, new String[] { "Not Found" }, new String[1]).toString());
	}

	@Test
	public void queriesChildrenAndValuesAreListed() {
		XmlDocument doc = new XmlDocument(HEAD + "<characteristic-query type=\"CspMgr\"/><characteristic type=\"Top\" version=\"4.2\">"
				+ "<characteristic type=\"a\"/><parm name=\"p\" value=\"v\"/><characteristic type=\"b\"><parm name=\"q\" value=\"w\"/>"
				+ "</characteristic></characteristic><characteristic-query type=\"CspMgrNoDSD\"/>" + FOOT);
		// Lists the types of root-level characteristic-query elements, in document order.
		assertArrayEquals(new String[] { "CspMgr", "CspMgrNoDSD" }, ProfileUtils.getChildNames(doc));
		// With no query at the root, the result is null, not an empty array.
		assertNull(ProfileUtils.getChildNames(new XmlDocument(HEAD + "<characteristic type=\"Top\"/>" + FOOT)));
		assertArrayEquals(new String[] { HEAD + "<characteristic type=\"a\"></characteristic>" + FOOT,
				HEAD + "<characteristic type=\"b\"><parm name=\"q\" value=\"w\"/></characteristic>" + FOOT },
				ProfileUtils.getCharacteristicValues(doc, "top"));
		// Returns the version attribute of the named characteristic, or null when no
		// characteristic has that type.
		assertEquals("4.2", ProfileUtils.getCharacteristicValue(doc, "Top"));
		assertNull(ProfileUtils.getCharacteristicValue(doc, "Missing"));
	}

	@Test
	public void encryptedParmNamesAreJoined() {
		// Names of the parms marked with encrypt 1, in document order, whatever the attribute
		// order.
		assertEquals("Password,Pin", ProfileUtils.getElementParms(HEAD + "<characteristic type=\"Wifi\"><parm name=\"Password\" "
				+ "value=\"x\" encrypt=\"1\"/><parm name=\"Ssid\" value=\"y\"/><parm encrypt=\"1\" name=\"Pin\" value=\"z\"/></characteristic>" + FOOT));
		// A document with no parms gives an empty string, while null input gives null.
		assertEquals("", ProfileUtils.getElementParms(HEAD + FOOT));
		assertNull(ProfileUtils.getElementParms(null));
	}

	@Test
	public void unparsableDocumentGivesNullNotThrow() {
		// An unclosed tag fails parsing, so the document is invalid.
		XmlDocument bad = new XmlDocument("<wap-provisioningdoc><characteristic");
		assertFalse(bad.isValid());
		assertFalse(new XmlDocument(null).isValid());
		assertNull(bad.toString());
		assertNull(ProfileUtils.findValueByName(bad, "x"));
		assertNull(ProfileUtils.insertCharacteristic(bad, "CspMgr", "csp-details", NAMES, VALUES));
		assertNull(ProfileUtils.rebuildDocument(bad, "CspMgr", "4.2"));
		assertNull(ProfileUtils.getCharacteristicValues(bad, "CspMgr"));
	}
}
