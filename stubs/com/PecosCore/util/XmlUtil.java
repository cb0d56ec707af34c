// Stand-in for the PecosCore library's XmlUtil (reads, writes and walks DOM documents; values kept as attributes), written from its callers in this program.
package com.PecosCore.util;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlUtil
{
	public static Document newDocument() throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	public static Document readDocument(String path) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}

	public static Document parse(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static void writeDocument(Document document, String path) throws Exception
	{
		File file = new File(path);
		if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
		write(document, new StreamResult(file));
	}

	public static String toXmlString(Document document) throws Exception
	{
		StringWriter text = new StringWriter();
		write(document, new StreamResult(text));
		return text.toString();
	}

	protected static void write(Document document, Result result) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(new DOMSource(document), result);
	}

	/** The child elements of the parent with that tag, in order. */
	public static ArrayList<Element> getChildElements(Node parent, String tag)
	{
		ArrayList<Element> children = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && ((Element) child).getTagName().equals(tag)) children.add((Element) child);
		}
		return children;
	}

	/** The first child element with that tag; when there is none, a new one if create is set, else null. */
	public static Element getChild(Node parent, String tag, boolean create)
	{
		ArrayList<Element> children = getChildElements(parent, tag);
		if (!children.isEmpty()) return children.get(0);
		if (!create) return null;
		Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		return (Element) parent.appendChild(document.createElement(tag));
	}

	public static void addComment(Node parent, String text)
	{
		Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		parent.appendChild(document.createComment(text));
	}

	public static String getString(Element element, String name, String defaultValue)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}

	public static double getDouble(Element element, String name, double defaultValue)
	{
		try { return element.hasAttribute(name) ? Double.parseDouble(element.getAttribute(name).trim()) : defaultValue; }
		catch (NumberFormatException e) { return defaultValue; }
	}

	public static int getInt(Element element, String name, int defaultValue)
	{
		try { return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name).trim()) : defaultValue; }
		catch (NumberFormatException e) { return defaultValue; }
	}

	public static boolean getBoolean(Element element, String name, boolean defaultValue)
	{
		return element.hasAttribute(name) ? Boolean.parseBoolean(element.getAttribute(name).trim()) : defaultValue;
	}

	public static void setBoolean(Element element, String name, boolean value)
	{
		element.setAttribute(name, Boolean.toString(value));
	}
}
