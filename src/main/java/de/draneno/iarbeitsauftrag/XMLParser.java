package de.draneno.iarbeitsauftrag;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the XML texts of the app (orders, master data, SOAP answers) into a DOM.
 */
public class XMLParser {

	/**
	 * The factory is not namespace aware, so prefixed tags are found under their full name, e.g.
	 * "soap:Reason". Text that does not parse gives null.
	 */
	public Document getDomElement(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			Log.e("XMLParser", "getDomElement: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Text of the first element named tag anywhere below item. A missing tag or an empty element
	 * gives "", a null item gives "noElement".
	 */
	public String getValue(Element item, String tag) {
		if (item == null) return "noElement";
		NodeList n = item.getElementsByTagName(tag);
		if (n.getLength() == 0) return "";
		// getTextContent fasst alle Textknoten (auch CDATA) zusammen
		return n.item(0).getTextContent();
	}
}
