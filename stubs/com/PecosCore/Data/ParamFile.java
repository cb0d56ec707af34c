// Stand-in for the PecosCore library's ParamFile (a key/value parameter file with named sections, kept as plain XML), written from its callers in this program.
package com.PecosCore.Data;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import java.awt.Color;

import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ParamFile
{
	protected LinkedHashMap<String, String> values = new LinkedHashMap<>();
	protected LinkedHashMap<String, ArrayList<String>> lists = new LinkedHashMap<>();
	protected LinkedHashMap<String, ParamFile> sections = new LinkedHashMap<>();

	public boolean contains(String key) { return values.containsKey(key); }

	public String getString(String key, String defaultValue)
	{
		String v = values.get(key);
		return v == null ? defaultValue : v;
	}

	/** The value, or "" when the key is missing. */
	public String getString(String key) { return getString(key, ""); }

	public void setString(String key, String value) { values.put(key, value == null ? "" : value); }

	/** The value as a whole number (a stored 3.0 reads as 3), or the default when missing or not a number. */
	public int getInt(String key, int defaultValue)
	{
		try { return (int) Double.parseDouble(values.get(key).trim()); } catch (Exception e) { return defaultValue; }
	}

	public int getInt(String key) { return getInt(key, 0); }

	public void setInt(String key, int value) { setString(key, Integer.toString(value)); }

	public long getLong(String key)
	{
		try { return Long.parseLong(values.get(key).trim()); } catch (Exception e) { return (long) getDouble(key, 0); }
	}

	public void setLong(String key, long value) { setString(key, Long.toString(value)); }

	public double getDouble(String key, double defaultValue)
	{
		try { return Double.parseDouble(values.get(key).trim()); } catch (Exception e) { return defaultValue; }
	}

	public double getDouble(String key) { return getDouble(key, 0); }

	/** The value (or the default), limited to minimum..maximum. */
	public double getClamped(String key, double defaultValue, double minimum, double maximum)
	{
		return Math.max(minimum, Math.min(maximum, getDouble(key, defaultValue)));
	}

	public void setDouble(String key, double value) { setString(key, Double.toString(value)); }

	public boolean getBoolean(String key, boolean defaultValue)
	{
		String v = values.get(key);
		return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
	}

	public boolean getBoolean(String key) { return getBoolean(key, false); }

	public void setBoolean(String key, boolean value) { setString(key, Boolean.toString(value)); }

	public Color getColor(String key, Color defaultValue)
	{
		return contains(key) ? new Color(getInt(key, defaultValue.getRGB()), true) : defaultValue;
	}

	public void setColor(String key, Color value) { setInt(key, value.getRGB()); }

	/** Shows the stored value (or the default) in the field. */
	public void loadInt(JTextField field, String key, int defaultValue) { field.setText(Integer.toString(getInt(key, defaultValue))); }

	public void loadDouble(JTextField field, String key, double defaultValue) { field.setText(Double.toString(getDouble(key, defaultValue))); }

	public ArrayList<String> getNames() { return new ArrayList<>(values.keySet()); }

	/** The named list itself, created empty when missing, so that what callers add to it is kept. */
	public ArrayList<String> getList(String key)
	{
		return lists.computeIfAbsent(key, k -> new ArrayList<>());
	}

	public void setList(String key, List<String> list) { lists.put(key, new ArrayList<>(list)); }

	public boolean hasList(String key) { return lists.containsKey(key); }

	/** The named section, created empty when it doesn't exist yet. */
	public ParamFile getSection(String name)
	{
		return sections.computeIfAbsent(name, n -> new ParamFile());
	}

	public void clear()
	{
		values.clear();
		lists.clear();
		sections.clear();
	}

	/** Replaces the contents with the file's; false (contents left empty) when it can't be read. */
	public boolean load(String path)
	{
		clear();
		try
		{
			File f = new File(path);
			if (!f.isFile()) return false;
			readXml(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean save(String path)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("ParamFile");
			doc.appendChild(root);
			writeXml(root, false, false);
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			new File(path).getAbsoluteFile().getParentFile().mkdirs();
			t.transform(new DOMSource(doc), new StreamResult(new File(path)));
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Writes the values into the element as <Param key= value=/>, <List key=><Item/></List> and <Section name=> children (the two flags of the library's form change nothing here). */
	public void writeXml(Element e, boolean flagA, boolean flagB)
	{
		Document doc = e.getOwnerDocument();
		for (String k : values.keySet())
		{
			Element p = doc.createElement("Param");
			p.setAttribute("key", k);
			p.setAttribute("value", values.get(k));
			e.appendChild(p);
		}
		for (String k : lists.keySet())
		{
			Element l = doc.createElement("List");
			l.setAttribute("key", k);
			for (String item : lists.get(k))
				l.appendChild(doc.createElement("Item")).setTextContent(item);
			e.appendChild(l);
		}
		for (String k : sections.keySet())
		{
			Element s = doc.createElement("Section");
			s.setAttribute("name", k);
			sections.get(k).writeXml(s, flagA, flagB);
			e.appendChild(s);
		}
	}

	/** Adds the values held by an element written by writeXml. */
	public void readXml(Element e)
	{
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element)) continue;
			Element c = (Element) n;
			if (c.getTagName().equals("Param")) values.put(c.getAttribute("key"), c.getAttribute("value"));
			else if (c.getTagName().equals("Section")) getSection(c.getAttribute("name")).readXml(c);
			else if (c.getTagName().equals("List"))
			{
				ArrayList<String> list = new ArrayList<>();
				for (Node i = c.getFirstChild(); i != null; i = i.getNextSibling())
					if (i instanceof Element) list.add(i.getTextContent());
				lists.put(c.getAttribute("key"), list);
			}
		}
	}

	/** Lists the values and sections on standard output, indented by the given depth. */
	public void print(int depth)
	{
		String indent = "  ".repeat(depth);
		for (String k : values.keySet()) System.out.println(indent + k + " = " + values.get(k));
		for (String k : lists.keySet()) System.out.println(indent + k + " = " + lists.get(k));
		for (String k : sections.keySet())
		{
			System.out.println(indent + k + ":");
			sections.get(k).print(depth + 1);
		}
	}
}
