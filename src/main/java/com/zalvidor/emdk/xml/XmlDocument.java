package com.zalvidor.emdk.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A parsed wap-provisioningdoc, and the static emitters that write its elements. Walks see
 * elements only. A characteristic-error or parm-error carries a desc; a characteristic-query or
 * parm-query asks for a value (isEncrypted); a parm-error without value is isDescAlt.
 */
public class XmlDocument {
	private Document document;

	/**
	 * A null or unparsable input leaves the document invalid; it never throws.
	 */
	public XmlDocument(String xml) {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			document = null;
		}
	}

	public boolean isValid() {
		return document != null;
	}

	public static String header() {
		return "<wap-provisioningdoc>";
	}

	public static String footer() {
		return "</wap-provisioningdoc>";
	}

	public static String openTag(String type) {
		return tag("characteristic", ">", "type", type);
	}

	public static String openTagWithValue(String type, String version) {
		return tag("characteristic", ">", "type", type, "version", version);
	}

	public static String closeTag() {
		return "</characteristic>";
	}

	public static String openErrorTag(String type, String version, String desc) {
		return tag("characteristic-error", ">", "type", type, "version", version, "desc", desc);
	}

	public static String closeErrorTag() {
		return "</characteristic-error>";
	}

	public static String openAltErrorTag(String type, String desc) {
		return tag("characteristic-error", ">", "type", type, "desc", desc);
	}

	public static String altErrorTag(String type, String desc) {
		return tag("characteristic-error", "/>", "type", type, "desc", desc);
	}

	public static String closeAltErrorTag() {
		return "</characteristic-error>";
	}

	public static String openQueryTag(String type) {
		return tag("characteristic-query", ">", "type", type);
	}

	public static String openQueryTagWithValue(String type, String fallback) {
		return tag("characteristic-query", ">", "type", type, "version", fallback);
	}

	public static String queryTag(String type) {
		return tag("characteristic-query", "/>", "type", type);
	}

	public static String queryTagWithValue(String type, String fallback) {
		return tag("characteristic-query", "/>", "type", type, "version", fallback);
	}

	public static String closeQueryTag() {
		return "</characteristic-query>";
	}

	public static String keyValueParm(String name, String value) {
		return tag("parm", "/>", "name", name, "value", value);
	}

	public static String parmErrorTag(String name, String value, String desc) {
		return tag("parm-error", "/>", "name", name, "value", value, "desc", desc);
	}

	public static String altParmErrorTag(String name, String desc) {
		return tag("parm-error", "/>", "name", name, "desc", desc);
	}

	/**
	 * Written as the serializer writes it, so that ProfileBuilder.replaceParms finds it in toString().
	 */
	public static String placeholder(String name) {
		return tag("parm-query", "/>", "name", name);
	}

	/** Attributes come in name, value pairs; a null value is left out. */
	private static String tag(String element, String end, String... attributes) {
		final StringBuilder builder = new StringBuilder("<").append(element);
		for (int i = 0; i < attributes.length; i += 2) {
			if (attributes[i + 1] != null) {
				builder.append(' ').append(attributes[i]).append("=\"").append(attributes[i + 1]
						.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
						.replace("\"", "&quot;")).append('"');
			}
		}
		return builder.append(end).toString();
	}

	/** The root's element children when node is null, else node's. */
	public Node firstNode(Node node) {
		return firstChild(node == null ? document.getDocumentElement() : node);
	}

	public Node nextNode(Node node) {
		return nextChild(node);
	}

	public Node firstChild(Node node) {
		return element(node.getFirstChild());
	}

	public Node nextChild(Node node) {
		return element(node.getNextSibling());
	}

	private static Node element(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return node;
	}

	private static boolean named(Node node, String... names) {
		return Arrays.asList(names).contains(node.getLocalName());
	}

	private static String attribute(Node node, String name) {
		return ((Element) node).hasAttribute(name) ? ((Element) node).getAttribute(name) : null;
	}

	public boolean isCharacteristic(Node node) {
		return named(node, "characteristic", "characteristic-error", "characteristic-query");
	}

	public boolean isParm(Node node) {
		return named(node, "parm", "parm-error", "parm-query");
	}

	public boolean isDescOnly(Node node) {
		return named(node, "characteristic-error") || named(node, "parm-error") && attribute(node, "value") != null;
	}

	public boolean isDescAlt(Node node) {
		return named(node, "parm-error") && attribute(node, "value") == null;
	}

	public boolean isEncrypted(Node node) {
		return named(node, "characteristic-query", "parm-query");
	}

	/** A characteristic's type. */
	public String getName(Node node) {
		return attribute(node, "type");
	}

	/** A parm's name. */
	public String getParmName(Node node) {
		return attribute(node, "name");
	}

	/** A parm's value. */
	public String getParmValue(Node node) {
		return attribute(node, "value");
	}

	/** A characteristic's version. */
	public String getValueOf(Node node) {
		return attribute(node, "version");
	}

	/** The version that a characteristic-query asks with. */
	public String getFallback(Node node) {
		return attribute(node, "version");
	}

	/** The node's own text: a node with no children reads as a self-closing tag. */
	public static String getRawXml(Node node) {
		return write(node, false);
	}

	/**
	 * The document's text, ending with the root's closing tag; null for an invalid document.
	 */
	public String toXmlString(boolean indent) {
		return document == null ? null : write(document, indent);
	}

	private static String write(Node node, boolean indent) {
		try {
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			final StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString().trim();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return toXmlString(false);
	}
}
