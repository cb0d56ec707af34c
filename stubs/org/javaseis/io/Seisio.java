// Stand-in for JavaSeis's Seisio: opens a JavaSeis data set folder (FileProperties.xml, TraceFile, TraceHeaders) and
// reads its grid, data definition, trace properties and frames; written from the calls of JavaSeisViewerWidget.
package org.javaseis.io;

import org.javaseis.grid.GridDefinition;
import org.javaseis.properties.AxisDefinition;
import org.javaseis.properties.DataDefinition;
import org.javaseis.properties.PropertyDescription;
import org.javaseis.properties.TraceProperties;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Seisio
{
	protected String path;
	protected GridDefinition grid;
	protected DataDefinition data;
	protected TraceProperties traceProperties;
	protected int headerLength = 0;

	public Seisio(String path) { this.path = path; }

	public static boolean isJavaSeis(String path) { return path != null && new File(path, "FileProperties.xml").isFile(); }

	// Reads FileProperties.xml: the FileProperties parameters and the TraceProperties entries.
	public void open(String mode) throws Exception
	{
		// The mode argument is ignored here, and nothing stays open after this method: the stub
		// only parses FileProperties.xml. JavaSeis's Seisio, by contrast, opens the data set's
		// files in the mode it is given.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path, "FileProperties.xml")).getDocumentElement();
		Map<String, String> file = new HashMap<>();
		ArrayList<Map<String, String>> entries = new ArrayList<>();
		NodeList sets = root.getElementsByTagName("parset");
		for (int i = 0; i < sets.getLength(); i++)
		{
			Element set = (Element) sets.item(i);
			String name = set.getAttribute("name");
			if (name.equals("FileProperties")) file = pars(set);
			else if (set.getParentNode() instanceof Element && ((Element) set.getParentNode()).getAttribute("name").equals("TraceProperties")) entries.add(pars(set));
		}
		String[] labels = words(file.get("AxisLabels")), units = words(file.get("AxisUnits")), domains = words(file.get("AxisDomains"));
		String[] lengths = words(file.get("AxisLengths")), lo = words(file.get("LogicalOrigins")), ld = words(file.get("LogicalDeltas"));
		String[] po = words(file.get("PhysicalOrigins")), pd = words(file.get("PhysicalDeltas"));
		AxisDefinition[] axes = new AxisDefinition[lengths.length];
		for (int a = 0; a < axes.length; a++)
			axes[a] = new AxisDefinition(at(labels, a), at(units, a), at(domains, a), Long.parseLong(lengths[a]), Long.parseLong(at(lo, a, "0")), Long.parseLong(at(ld, a, "1")),
					Double.parseDouble(at(po, a, "0")), Double.parseDouble(at(pd, a, "1")));
		grid = new GridDefinition(axes);
		data = new DataDefinition(file.getOrDefault("DataType", ""), file.getOrDefault("TraceFormat", "FLOAT"), file.getOrDefault("ByteOrder", "LITTLE_ENDIAN"));
		headerLength = Integer.parseInt(file.getOrDefault("HeaderLengthBytes", "0").trim());
		PropertyDescription[] props = new PropertyDescription[entries.size()];
		for (int i = 0; i < props.length; i++)
		{
			Map<String, String> e = entries.get(i);
			props[i] = new PropertyDescription(e.getOrDefault("label", ""), e.getOrDefault("description", ""), e.getOrDefault("format", "INTEGER"),
					Integer.parseInt(e.getOrDefault("elementCount", "1").trim()), Integer.parseInt(e.getOrDefault("byteOffset", "0").trim()));
		}
		traceProperties = new TraceProperties(props);
	}

	protected static Map<String, String> pars(Element set)
	{
		Map<String, String> m = new HashMap<>();
		NodeList pars = set.getChildNodes();
		for (int i = 0; i < pars.getLength(); i++)
			if (pars.item(i) instanceof Element && ((Element) pars.item(i)).getTagName().equals("par"))
				m.put(((Element) pars.item(i)).getAttribute("name"), pars.item(i).getTextContent().trim());
		return m;
	}

	protected static String[] words(String s) { return s == null || s.isBlank() ? new String[0] : s.trim().split("\\s+"); }

	protected static String at(String[] a, int i) { return at(a, i, ""); }

	protected static String at(String[] a, int i, String otherwise) { return i < a.length ? a[i] : otherwise; }

	public GridDefinition getGridDefinition() { return grid; }
	public DataDefinition getDataDefinition() { return data; }
	public TraceProperties getTraceProperties() { return traceProperties; }
	public int getHeaderLength() { return headerLength; }

	// The headers (headerLength bytes a trace) of one frame, frames counted from 0 in file order.
	public byte[] readFrameHeaders(long frame) throws IOException
	{
		int traces = (int) grid.getNumTracesPerFrame();
		byte[] b = new byte[traces * headerLength];
		try (RandomAccessFile f = new RandomAccessFile(new File(path, "TraceHeaders"), "r")) {
			f.seek(frame * b.length);
			f.readFully(b);
		}
		return b;
	}

	/**
	 * Does nothing in this stub, because readFrameHeaders opens and closes TraceHeaders on every
	 * call. JavaSeis's Seisio instead closes here the files that open left open.
	 */
	public void close() { }
}
