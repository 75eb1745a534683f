package com.fennomex.vengine.util;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses XML text and answers XPath queries on it. External DTDs (the MusicXML DOCTYPE) are
 * replaced by an empty one, so nothing is fetched.
 */
public class XMLHelper {
	private Document document;

	public void init(String xmlText) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		document = builder.parse(new InputSource(new StringReader(xmlText)));
	}

	public Object read(String xpath, QName returnType) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(xpath, document, returnType);
	}

	/**
	 * Returns null when the node has no such attribute.
	 */
	public String getAttributeValue(Node node, String name) {
		Node attribute = node.getAttributes().getNamedItem(name);
		return attribute == null ? null : attribute.getNodeValue();
	}
}
