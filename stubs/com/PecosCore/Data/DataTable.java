// Stand-in for the PecosCore library's DataTable (a named table of typed columns, rows addressed by index), written from its callers in this program.
package com.PecosCore.Data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.Extent;

public abstract class DataTable
{
	// One column: whole numbers, floats and flags are held as double (exact for these types),
	// Long as long, Text as String. A cell that was never set (or was loaded blank) is empty.
	protected static class Col
	{
		String name;
		DataType type;
		double[] d = new double[0];
		long[] l;
		String[] s;
		BitSet set = new BitSet();

		Col(String name, DataType type)
		{
			this.name = name;
			this.type = type;
			if (type == DataType.Long) l = new long[0];
			if (type == DataType.Text) s = new String[0];
		}

		void resize(int n)
		{
			if (l != null) l = Arrays.copyOf(l, n);
			else if (s != null) { int old = s.length; s = Arrays.copyOf(s, n); Arrays.fill(s, Math.min(old, n), n, ""); }
			else d = Arrays.copyOf(d, n);
			set.clear(n, Integer.MAX_VALUE);
		}

		Object array() { return l != null ? l : s != null ? s : d; }
	}

	protected String name = "";
	protected String path = "";
	protected List<Col> columns = new ArrayList<>();
	protected int rowCount = 0;
	protected int capacity = 0;
	protected boolean modified = false;

	/** Id found by the last findNearest, kept under both names. */
	public int nearestIndex = -1;
	public int id = -1;

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	/** The directory the table belongs to. */
	public void setPath(String path) { this.path = path; }

	public int getRowCount() { return rowCount; }

	public int getColumnCount() { return columns.size(); }

	public String getColumnName(int column) { return columns.get(column).name; }

	public DataType getColumnType(int column) { return columns.get(column).type; }

	/** Index of the named column (case ignored), or -1. */
	public int getColumnIndex(String columnName)
	{
		for (int c = 0; c < columns.size(); c++)
			if (columns.get(c).name.equalsIgnoreCase(columnName)) return c;
		return -1;
	}

	public boolean hasColumn(String columnName) { return getColumnIndex(columnName) >= 0; }

	public ArrayList<String> getColumnNames()
	{
		ArrayList<String> names = new ArrayList<>();
		for (Col c : columns) names.add(c.name);
		return names;
	}

	/** Adds a column, or returns the index of the existing one of that name; new cells are empty. */
	public int addColumn(String columnName, DataType type)
	{
		int existing = getColumnIndex(columnName);
		if (existing >= 0) return existing;
		Col c = new Col(columnName, type);
		c.resize(capacity);
		columns.add(c);
		return columns.size() - 1;
	}

	/** Appends an empty row and returns its index. */
	public int addRow()
	{
		if (rowCount == capacity)
		{
			capacity = Math.max(16, capacity * 2);
			for (Col c : columns) c.resize(capacity);
		}
		initRecord(rowCount);
		return rowCount++;
	}

	public void removeRow(int row)
	{
		for (Col c : columns)
		{
			System.arraycopy(c.array(), row + 1, c.array(), row, rowCount - row - 1);
			for (int r = row; r < rowCount - 1; r++) c.set.set(r, c.set.get(r + 1));
			c.set.clear(rowCount - 1);
		}
		rowCount--;
	}

	/** Drops all rows and keeps the columns; with release true the row storage is freed too. */
	public void clear(boolean release)
	{
		rowCount = 0;
		for (Col c : columns) c.set.clear();
		if (release)
		{
			capacity = 0;
			for (Col c : columns) c.resize(0);
		}
	}

	/** Drops every column (and so every row). */
	public void clearOutputColumns()
	{
		columns.clear();
		rowCount = 0;
		capacity = 0;
	}

	/** Empties every cell of the row. */
	public void initRecord(int row)
	{
		for (Col c : columns)
		{
			c.set.clear(row);
			if (c.l != null) c.l[row] = 0; else if (c.s != null) c.s[row] = ""; else c.d[row] = 0;
		}
	}

	/** Copies every cell of one column into another (by name), converting to the target's type. */
	public void copyColumn(String fromColumn, String toColumn)
	{
		int from = getColumnIndex(fromColumn), to = getColumnIndex(toColumn);
		for (int r = 0; r < rowCount; r++)
			if (hasValue(r, from)) setString(r, to, getString(r, from)); else columns.get(to).set.clear(r);
	}

	public void setModified(boolean modified) { this.modified = modified; }

	// A memory table has no listeners and no source to re-read: these mark where callers change it in bulk.
	public void beginUpdate() { }

	public void endUpdate() { }

	public void refresh() { }

	public boolean hasValue(int row, int column) { return columns.get(column).set.get(row); }

	public double getDouble(int row, int column)
	{
		Col c = columns.get(column);
		if (c.l != null) return c.l[row];
		if (c.s != null) { try { return java.lang.Double.parseDouble(c.s[row].trim()); } catch (NumberFormatException e) { return 0; } }
		return c.d[row];
	}

	public long getLong(int row, int column)
	{
		Col c = columns.get(column);
		if (c.l != null) return c.l[row];
		return (long) getDouble(row, column);
	}

	public int getInt(int row, int column) { return (int) getLong(row, column); }

	public float getFloat(int row, int column) { return (float) getDouble(row, column); }

	public boolean getBoolean(int row, int column)
	{
		Col c = columns.get(column);
		if (c.s != null) return c.s[row].trim().equalsIgnoreCase("true") || c.s[row].trim().equals("1");
		return getDouble(row, column) != 0;
	}

	public String getString(int row, int column)
	{
		Col c = columns.get(column);
		switch (c.type)
		{
			case Text: return c.s[row];
			case Long: return java.lang.Long.toString(c.l[row]);
			case Bool: return c.d[row] != 0 ? "true" : "false";
			case Double: return plain(java.lang.Double.toString(c.d[row]));
			case Float: case FloatIBM: return plain(java.lang.Float.toString((float) c.d[row]));
			default: return java.lang.Long.toString((long) c.d[row]);
		}
	}

	// Numbers as text without exponent notation (1.0E7 becomes 10000000).
	private static String plain(String number)
	{
		try { return new java.math.BigDecimal(number).toPlainString(); } catch (NumberFormatException e) { return number; }
	}

	/** The cell as text, with the given number of decimals for Float and Double; null for an empty cell. */
	public String getFormattedValue(int row, int column, int decimals)
	{
		Col c = columns.get(column);
		if (!c.set.get(row)) return null;
		if (c.type == DataType.Double || c.type == DataType.Float || c.type == DataType.FloatIBM)
			return String.format(java.util.Locale.ROOT, "%." + decimals + "f", c.d[row]);
		return getString(row, column);
	}

	public void setDouble(int row, int column, double value)
	{
		Col c = columns.get(column);
		if (c.l != null) c.l[row] = (long) value;
		else if (c.s != null) c.s[row] = java.lang.Double.toString(value);
		else c.d[row] = store(c.type, value);
		c.set.set(row);
	}

	// Whole-number types keep whole numbers, Float keeps float precision, Bool keeps 0 or 1.
	private static double store(DataType type, double value)
	{
		switch (type)
		{
			case Short: return (short) value;
			case Byte: return (byte) value;
			case Int: return (int) value;
			case Float: case FloatIBM: return (float) value;
			case Bool: return value != 0 ? 1 : 0;
			default: return value;
		}
	}

	public void setLong(int row, int column, long value)
	{
		Col c = columns.get(column);
		if (c.s != null) c.s[row] = java.lang.Long.toString(value);
		else if (c.l == null) { setDouble(row, column, value); return; }
		else c.l[row] = value;
		c.set.set(row);
	}

	public void setInt(int row, int column, int value) { setLong(row, column, value); }

	public void setFloat(int row, int column, float value) { setDouble(row, column, value); }

	public void setBoolean(int row, int column, boolean value)
	{
		Col c = columns.get(column);
		if (c.s == null) { setLong(row, column, value ? 1 : 0); return; }
		c.s[row] = java.lang.Boolean.toString(value);
		c.set.set(row);
	}

	/** Stores text, converted to the column's type; blank or unreadable text leaves the cell empty. */
	public void setString(int row, int column, String value)
	{
		Col c = columns.get(column);
		String v = value == null ? "" : value.trim();
		if (c.s != null) { c.s[row] = value == null ? "" : value; c.set.set(row, !v.isEmpty()); return; }
		try
		{
			if (c.type == DataType.Bool) setBoolean(row, column, v.equalsIgnoreCase("true") || v.equals("1"));
			else if (c.l != null) setLong(row, column, v.matches("[-+]?\\d+") ? java.lang.Long.parseLong(v) : (long) java.lang.Double.parseDouble(v));
			else setDouble(row, column, java.lang.Double.parseDouble(v));
		}
		catch (NumberFormatException e)
		{
			c.set.clear(row);
		}
		if (v.isEmpty()) c.set.clear(row);
	}

	public void setValue(int row, int column, double value) { setDouble(row, column, value); }

	public void setValue(int row, int column, long value) { setLong(row, column, value); }

	public void setValue(int row, int column, int value) { setLong(row, column, value); }

	public void setValue(int row, int column, boolean value) { setBoolean(row, column, value); }

	public void setValue(int row, int column, String value) { setString(row, column, value); }

	public void fillColumn(int column, double value)
	{
		for (int r = 0; r < rowCount; r++) setDouble(r, column, value);
	}

	/** Widens the extent to hold every value of the named column. */
	public void expandExtent(String columnName, Extent extent)
	{
		int c = getColumnIndex(columnName);
		for (int r = 0; c >= 0 && r < rowCount; r++)
			if (hasValue(r, c)) extent.include(getDouble(r, c));
	}

	/** True when the index is a row of the table. */
	public boolean hasShot(int row) { return row >= 0 && row < rowCount; }

	/** Id to row lookup over the table's <name>ID column (or its first column). */
	public IdFilter getIdFilter()
	{
		int c = getColumnIndex(name + "ID");
		if (c < 0) c = 0;
		IdFilter filter = new IdFilter();
		for (int r = 0; r < rowCount; r++) filter.put(getLong(r, c), r);
		return filter;
	}

	/** Id (the <name>ID column) of the row nearest to (x, y) by its Easting and Northing, or -1 for an empty table; also kept in nearestIndex and id. */
	public int findNearest(double x, double y)
	{
		int ec = getColumnIndex("Easting"), nc = getColumnIndex("Northing"), ic = getColumnIndex(name + "ID"), row = -1;
		double best = java.lang.Double.MAX_VALUE;
		for (int r = 0; ec >= 0 && nc >= 0 && r < rowCount; r++)
		{
			double dx = getDouble(r, ec) - x, dy = getDouble(r, nc) - y;
			if (dx * dx + dy * dy < best) { best = dx * dx + dy * dy; row = r; }
		}
		return nearestIndex = id = row < 0 ? -1 : ic >= 0 ? getInt(row, ic) : row;
	}

	/** Refills the table with one row per trace of the set: each column takes the trace header of the same name in this table's group. */
	public void fill(DataSet set)
	{
		clear(false);
		for (int t = 0; t < set.getTraceCount(); t++)
		{
			int row = addRow();
			DataRow header = set.getTrace(t).getHeader();
			for (int c = 0; c < columns.size(); c++)
			{
				int h = set.getHeaders().getColumnIndex(name, columns.get(c).name);
				if (h >= 0) setString(row, c, header.table.hasValue(header.row, h) ? header.getString(h) : "");
			}
		}
	}

	/** Appends one trace per row to the set, copying each column into the trace header of the same name in this table's group. */
	public void copyTo(DataSet set)
	{
		for (int r = 0; r < rowCount; r++)
		{
			DataRow header = set.addTrace().getHeader();
			for (int c = 0; c < columns.size(); c++)
			{
				int h = set.getHeaders().getColumnIndex(name, columns.get(c).name);
				if (h >= 0 && hasValue(r, c)) header.table.setString(header.row, h, getString(r, c));
			}
		}
	}

	// ---- files ----

	/** Writes the table as XML: to <dir>/<name>.xml when path is a directory, else to the file path. */
	public void save(String path) throws Exception
	{
		File f = new File(path);
		if (f.isDirectory()) f = new File(f, name + ".xml");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("DataTable");
		root.setAttribute("name", name);
		doc.appendChild(root);
		for (Col c : columns)
		{
			Element e = doc.createElement("Column");
			e.setAttribute("name", c.name);
			e.setAttribute("type", c.type.name());
			root.appendChild(e);
		}
		for (int r = 0; r < rowCount; r++)
		{
			Element row = doc.createElement("Row");
			for (int c = 0; c < columns.size(); c++)
				row.appendChild(doc.createElement("C")).setTextContent(hasValue(r, c) ? getString(r, c) : "");
			root.appendChild(row);
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(doc), new StreamResult(f));
	}

	/** Reads a table that save wrote, or comma separated values under a header line of column names (as exportCsv writes them), each column held as text. */
	public static MemoryDataTable load(String file) throws Exception
	{
		try (BufferedReader in = new BufferedReader(new FileReader(file)))
		{
			String line = in.readLine();
			if (line != null && !line.trim().startsWith("<"))
			{
				MemoryDataTable t = new MemoryDataTable();
				for (String n : csvFields(line)) t.addColumn(n.trim(), DataType.Text);
				while ((line = in.readLine()) != null)
				{
					if (line.isBlank()) continue;
					int row = t.addRow();
					List<String> values = csvFields(line);
					for (int c = 0; c < values.size() && c < t.getColumnCount(); c++) t.setString(row, c, values.get(c).trim());
				}
				return t;
			}
		}
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
		MemoryDataTable t = new MemoryDataTable();
		t.setName(root.getAttribute("name"));
		NodeList cols = root.getElementsByTagName("Column");
		for (int c = 0; c < cols.getLength(); c++)
			t.addColumn(((Element) cols.item(c)).getAttribute("name"), DataType.valueOf(((Element) cols.item(c)).getAttribute("type")));
		NodeList rows = root.getElementsByTagName("Row");
		for (int r = 0; r < rows.getLength(); r++)
		{
			int row = t.addRow();
			NodeList cells = ((Element) rows.item(r)).getElementsByTagName("C");
			for (int c = 0; c < cells.getLength() && c < t.getColumnCount(); c++) t.setString(row, c, cells.item(c).getTextContent());
		}
		return t;
	}

	/** Reads the table <dir>/<name>.xml that save(dir) wrote; null when there is none. */
	public static MemoryDataTable load(String directory, String tableName) throws Exception
	{
		File f = new File(directory, tableName + ".xml");
		return f.isFile() ? load(f.getPath()) : null;
	}

	/** Comma separated values with a header line of column names. */
	public void exportCsv(String file) throws Exception
	{
		try (PrintWriter w = new PrintWriter(new FileWriter(file)))
		{
			w.println(csvLine(getColumnNames()));
			writeRows(w);
		}
	}

	/** Column-delimited text: each column padded to its widest value, a header line of names. */
	public void exportText(String file) throws Exception
	{
		int[] width = new int[columns.size()];
		for (int c = 0; c < width.length; c++)
		{
			width[c] = columns.get(c).name.length();
			for (int r = 0; r < rowCount; r++) width[c] = Math.max(width[c], cell(r, c).length());
		}
		try (PrintWriter w = new PrintWriter(new FileWriter(file)))
		{
			for (int r = -1; r < rowCount; r++)
			{
				StringBuilder b = new StringBuilder();
				for (int c = 0; c < width.length; c++)
				{
					String v = r < 0 ? columns.get(c).name : cell(r, c);
					b.append(String.format("%" + (width[c] + 1) + "s", v));
				}
				w.println(b);
			}
		}
	}

	private String cell(int row, int column) { return hasValue(row, column) ? getString(row, column) : ""; }

	private void writeRows(PrintWriter w)
	{
		List<String> values = new ArrayList<>();
		for (int r = 0; r < rowCount; r++)
		{
			values.clear();
			for (int c = 0; c < columns.size(); c++) values.add(cell(r, c));
			w.println(csvLine(values));
		}
	}

	// Splits a line that csvLine wrote: quoted fields may hold commas, doubled quotes stand for one.
	private static List<String> csvFields(String line)
	{
		List<String> fields = new ArrayList<>();
		StringBuilder b = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char ch = line.charAt(i);
			if (ch == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') b.append(line.charAt(++i));
			else if (ch == '"') quoted = !quoted;
			else if (ch == ',' && !quoted) { fields.add(b.toString()); b.setLength(0); }
			else b.append(ch);
		}
		fields.add(b.toString());
		return fields;
	}

	// Fields holding a comma or a quote are quoted, quotes doubled.
	private static String csvLine(List<String> values)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.size(); i++)
		{
			String v = values.get(i);
			if (i > 0) b.append(',');
			b.append(v.contains(",") || v.contains("\"") ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
		}
		return b.toString();
	}
}
