// Stand-in for the PecosCore library's PreStackDictionary (which SEG-Y trace-header bytes hold which header column, with their scalars), written from its callers in this program.
package com.PecosCore.io.segy;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.dataset.TraceHeader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class PreStackDictionary extends AbstractTableModel
{
	public static final String FILE_EXTENSION = "dict";
	public static final String EXTENSION = FILE_EXTENSION;
	public static final String fileExtension = FILE_EXTENSION;
	public static final String[] extensions = { FILE_EXTENSION };

	// How a value read from the file becomes the column value.
	public enum Modification
	{
		None("None"), FactorDivide("Divide by factor"), FactorRemainder("Remainder of factor"),
		ElevationScalar("Elevation scalar (bytes 69-70)"), CoordScalar("Coordinate scalar (bytes 71-72)"), TimeScalar("Time scalar (bytes 215-216)");

		public final String Description;

		Modification(String description) { this.Description = description; }
	}

	// One column: its group and name, where it sits in the 240-byte trace header (0-based byte) and how it is stored.
	public static class Entry
	{
		public String group;
		public String name;
		public DataType dataType;
		public DataType columnType;
		public int offset;
		public Modification modification;
		public int factor;
		public double defaultValue = 0;
		public boolean valid = true;
		// The header column the entry fills, set by defineColumns.
		public int column = -1;
		// The value in the trace last shown (updateSampleValues).
		public double sampleValue = 0;

		public Entry(String group, String name, DataType dataType, DataType columnType, int offset, Modification modification, int factor)
		{
			this.group = group;
			this.name = name;
			this.dataType = dataType;
			this.columnType = columnType;
			this.offset = offset;
			this.modification = modification;
			this.factor = factor;
		}

		// How many of these fit in a trace header from this offset.
		public int maxCount() { return (240 - offset) / SegyFile.sizeOf(dataType); }

		// The column value of this entry in the trace header that starts at base in the buffer;
		// scalars are read from the bytes the dictionary's None/SegyScalar_ entries name (SEG-Y's by default).
		public double read(ByteBuffer buffer, int base, PreStackDictionary dictionary)
		{
			double v = SegyFile.readValue(buffer, base + offset, dataType);
			switch (modification)
			{
				case FactorDivide: return factor == 0 ? v : v / factor;
				case FactorRemainder: return factor == 0 ? v : v % factor;
				case ElevationScalar: return SegyFile.applyScalar(v, buffer.getShort(base + dictionary.scalarOffset("SegyScalar_Elevation", 68)));
				case CoordScalar: return SegyFile.applyScalar(v, buffer.getShort(base + dictionary.scalarOffset("SegyScalar_Coord", 70)));
				case TimeScalar: return SegyFile.applyScalar(v, buffer.getShort(base + dictionary.scalarOffset("SegyScalar_Time", 214)));
				default: return v;
			}
		}

		// Writes the column value back, undoing the modification (scalars are taken as 1 on writing).
		public void write(ByteBuffer buffer, int base, double value)
		{
			if (modification == Modification.FactorDivide && factor != 0) value *= factor;
			SegyFile.writeValue(buffer, base + offset, dataType, value);
		}
	}

	protected List<Entry> entries = new ArrayList<>();
	protected String path = "";
	public String errorMessage = "";
	public boolean editable = true;
	// Told of every change of the entries.
	protected com.PecosCore.util.ActionBroadcaster broadcaster = new com.PecosCore.util.ActionBroadcaster();

	public com.PecosCore.util.ActionBroadcaster getBroadcaster() { return broadcaster; }

	public com.PecosCore.util.ActionBroadcaster getChangeSupport() { return broadcaster; }

	@Override
	public void fireTableDataChanged()
	{
		super.fireTableDataChanged();
		broadcaster.notifyListeners(this, "Modified");
	}
	// Set when the file holds SEG-Y extended text headers.
	public boolean extendedFormat = false;

	protected int scalarOffset(String name, int standard)
	{
		Entry e = getEntry("None", name);
		return e == null ? standard : e.offset;
	}

	// The entries as a table: group, name, file type, column type, byte (1-based), modification, factor.
	public int getColumnCount() { return 8; }

	public String getColumnName(int column) { return new String[] { "Table", "Name", "Format", "Type", "Byte", "Modification", "Factor", "Sample" }[column]; }

	public Object getValueAt(int row, int column)
	{
		Entry e = entries.get(row);
		switch (column)
		{
			case 0: return e.group;
			case 1: return e.name;
			case 2: return e.dataType.Description;
			case 3: return e.columnType.Description;
			case 4: return e.offset + 1;
			case 5: return e.modification.Description;
			case 6: return e.factor;
			default: return e.sampleValue;
		}
	}

	public PreStackDictionary getFields() { return copy(); }

	// Each entry's value in a trace header (as shown by the SEG-Y viewer).
	public void updateSampleValues(byte[] trace, int traceIndex, java.nio.ByteOrder order)
	{
		ByteBuffer b = ByteBuffer.wrap(trace).order(order);
		for (Entry e : entries)
			if (e.offset + SegyFile.sizeOf(e.dataType) <= trace.length) e.sampleValue = e.read(b, 0, this);
		fireTableDataChanged();
	}

	// The scalar entries every dictionary starts with: the SEG-Y rev 1 bytes of the elevation, coordinate and time scalars.
	public void initialize()
	{
		addEntry("None", "SegyScalar_Elevation", DataType.Short, DataType.Int, 68, Modification.None, 1);
		addEntry("None", "SegyScalar_Coord", DataType.Short, DataType.Int, 70, Modification.None, 1);
		addEntry("None", "SegyScalar_Time", DataType.Short, DataType.Int, 214, Modification.None, 1);
	}

	// The SEG-Y rev 1 pre-stack places: source point, source and group positions and offset
	// (the receiver station taken as the channel, bytes 13-16, for want of a standard place).
	public void loadDefaults()
	{
		removeAllEntries();
		initialize();
		addEntry("Shot", "PointNumber", DataType.Int, DataType.Int, 16, Modification.None, 1);
		addEntry("Shot", "Easting", DataType.Int, DataType.Double, 72, Modification.CoordScalar, 1);
		addEntry("Shot", "Northing", DataType.Int, DataType.Double, 76, Modification.CoordScalar, 1);
		addEntry("Shot", "Elevation", DataType.Int, DataType.Double, 44, Modification.ElevationScalar, 1);
		addEntry("Receiver", "PointNumber", DataType.Int, DataType.Int, 12, Modification.None, 1);
		addEntry("Receiver", "Easting", DataType.Int, DataType.Double, 80, Modification.CoordScalar, 1);
		addEntry("Receiver", "Northing", DataType.Int, DataType.Double, 84, Modification.CoordScalar, 1);
		addEntry("Receiver", "Elevation", DataType.Int, DataType.Double, 40, Modification.ElevationScalar, 1);
		addEntry("Trace", "Offset", DataType.Int, DataType.Double, 36, Modification.None, 1);
	}

	// The SEG-Y rev 1 post-stack places: CDP, its position, inline and crossline.
	public void addDefaultPostStackMap()
	{
		initialize();
		addEntry("Trace", "CDP", DataType.Int, DataType.Int, 20, Modification.None, 1);
		addEntry("Trace", "CdpX", DataType.Int, DataType.Double, 180, Modification.CoordScalar, 1);
		addEntry("Trace", "CdpY", DataType.Int, DataType.Double, 184, Modification.CoordScalar, 1);
		addEntry("Trace", "Inline", DataType.Int, DataType.Int, 188, Modification.None, 1);
		addEntry("Trace", "Crossline", DataType.Int, DataType.Int, 192, Modification.None, 1);
	}

	public boolean isValidForImport(boolean is3D)
	{
		if (isValid() && !isPostStack(is3D)) errorMessage = "Not a valid post-stack dictionary";
		return errorMessage.isEmpty();
	}

	public PreStackDictionary copy()
	{
		PreStackDictionary d = new PreStackDictionary();
		for (Entry e : entries) d.addEntry(e.group, e.name, e.dataType, e.columnType, e.offset, e.modification, e.factor).defaultValue = e.defaultValue;
		d.path = path;
		return d;
	}

	// Adds the columns of the entries (those of group None only place scalars) to the header.
	public void defineColumns(TraceHeader header)
	{
		for (Entry e : entries)
			e.column = e.group.equalsIgnoreCase("None") ? -1 : header.addColumn(e.group, e.name, e.columnType);
	}

	public void defineHeaders(TraceHeader header) { defineColumns(header); }

	public void applyTo(TraceHeader header) { defineColumns(header); }

	// Reads the defined columns of one trace header (at offset in the buffer) into the trace's row.
	public void parseTrace(ByteBuffer buffer, int offset, DataRow row)
	{
		for (Entry e : entries)
			if (e.column >= 0) row.setDouble(e.column, e.valid ? e.read(buffer, offset, this) : e.defaultValue);
	}

	public void readHeaders(ByteBuffer buffer, int offset, DataRow row) { parseTrace(buffer, offset, row); }

	public void decode(ByteBuffer buffer, int offset, DataRow row) { parseTrace(buffer, offset, row); }

	// Pre-stack: shot and receiver stations are both placed.
	public boolean isPreStack() { return isDefined("Shot", "PointNumber") && isDefined("Receiver", "PointNumber"); }

	// Post-stack: the CDP (2D) or the inline and crossline (3D) are placed.
	public boolean isPostStack(boolean is3D) { return is3D ? isDefined("Trace", "Inline") && isDefined("Trace", "Crossline") : isDefined("Trace", "CDP"); }

	public int getRowCount() { return entries.size(); }

	public Entry getEntry(int index) { return entries.get(index); }

	public Entry getEntry(String group, String name)
	{
		for (Entry e : entries)
			if (e.group.equalsIgnoreCase(group) && e.name.equalsIgnoreCase(name)) return e;
		return null;
	}

	public Entry findEntry(String group, String name) { return getEntry(group, name); }

	public boolean isDefined(String group, String name) { return getEntry(group, name) != null; }

	public boolean hasColumn(String group, String name) { return isDefined(group, name); }

	public boolean containsColumn(String group, String name) { return isDefined(group, name); }

	public boolean containsField(String group, String name) { return isDefined(group, name); }

	// Adds the column, or replaces the entry of the same group and name.
	public Entry addEntry(String group, String name, DataType dataType, DataType columnType, int offset, Modification modification, int factor)
	{
		Entry e = new Entry(group, name, dataType, columnType, offset, modification, factor);
		Entry old = getEntry(group, name);
		if (old != null) entries.set(entries.indexOf(old), e);
		else entries.add(e);
		fireTableDataChanged();
		return e;
	}

	public Entry addField(String group, String name, DataType dataType, DataType columnType, int offset, Modification modification, int factor)
	{
		return addEntry(group, name, dataType, columnType, offset, modification, factor);
	}

	public void removeEntry(int index) { entries.remove(index); fireTableDataChanged(); }

	public void removeEntry(String group, String name) { entries.remove(getEntry(group, name)); fireTableDataChanged(); }

	public void removeAllEntries() { entries.clear(); fireTableDataChanged(); }

	public ArrayList<String> listColumns(String group)
	{
		ArrayList<String> names = new ArrayList<>();
		for (Entry e : entries) if (e.group.equalsIgnoreCase(group)) names.add(e.name);
		return names;
	}

	public void sortByOffset() { entries.sort((a, b) -> Integer.compare(a.offset, b.offset)); fireTableDataChanged(); }

	public void sortByTable() { entries.sort((a, b) -> a.group.compareToIgnoreCase(b.group)); fireTableDataChanged(); }

	// Valid when a dictionary was read: it has entries (several may read the same bytes, as the channel and receiver station do).
	public boolean isValid()
	{
		errorMessage = entries.isEmpty() ? "The dictionary has no entries" : "";
		return errorMessage.isEmpty();
	}

	public String getPath() { return path; }

	public void setPath(String value) { path = value; }

	public String getLocation() { return path; }

	public void setLocation(String value) { path = value; }

	public String getFileName() { return Paths.get(path).getFileName().toString(); }

	// A file name is set (New and Save to new file set one before the file is written).
	public boolean hasFile() { return path != null && !path.isEmpty(); }

	// One entry a line: group, name, file type, column type, byte offset, modification, factor.
	public void save(String filePath) throws IOException
	{
		StringBuilder s = new StringBuilder();
		for (Entry e : entries)
			s.append(String.join("\t", e.group, e.name, e.dataType.name(), e.columnType.name(), Integer.toString(e.offset), e.modification.name(), Double.toString(e.factor))).append('\n');
		Files.write(Paths.get(filePath), s.toString().getBytes(StandardCharsets.UTF_8));
		path = filePath;
	}

	public void save() throws IOException { save(path); }

	public boolean load(String filePath)
	{
		try {
			List<Entry> read = new ArrayList<>();
			for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8))
			{
				String[] f = line.split("\t");
				if (f.length < 7) continue;
				read.add(new Entry(f[0], f[1], DataType.valueOf(f[2]), DataType.valueOf(f[3]), Integer.parseInt(f[4]), Modification.valueOf(f[5]), (int) Double.parseDouble(f[6])));
			}
			entries = read;
			path = filePath;
			fireTableDataChanged();
			return true;
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
}
