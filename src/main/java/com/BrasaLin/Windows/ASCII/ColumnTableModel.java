package com.BrasaLin.Windows.ASCII;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.XmlUtil;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Element;

/**
 * Swing table model over a list of fixed-width column definitions. Each definition maps a 1-based,
 * inclusive byte range of a text line to a named output column.
 */
public class ColumnTableModel extends AbstractTableModel 
	{
	// column class to hold information about each header record
	public static class ColumnDefinition
		{
		/**
		 * A new definition fails validateColumns until its byte range is set, because both ends
		 * start at -1.
		 */
		public String name = "ERROR";
		public DataType dataType = DataType.Int;
		public int firstByte = -1;
		public int lastByte = -1;
		public boolean writeToHeader = true;
		public DataType exportType = DataType.Int;
		public int offset = 100;
		public boolean applyCoordScalar = false;
		public boolean applyElevScalar = false;
			
		/**
		 * Output column index in the DataTable, assigned by validateColumns or lookupRecordValues.
		 */
		public int recordValue = -9999;
		}

	protected ArrayList <ColumnDefinition> columns = new ArrayList <ColumnDefinition> ();
	public ArrayList <ColumnDefinition> getColumns()
		{
		return this.columns;
		}
	
	/**
	 * Determine if an output column name exists
	 * @param name Output column name
	 * @return True if a column exists with name name
	 */
	public boolean hasColumn(String name)
		{
		try
			{
			for (ColumnDefinition column : this.columns)
				{
				// The comparison ignores case. A null name throws, and the catch below logs it and
				// returns false.
				if (name.equalsIgnoreCase(column.name))
					return true;
				}
			
			return false;
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			return false;
			}
		}
	
	public int selectedRow = -1;
	public boolean showType = true;
	protected ActionBroadcaster changeSupport = new ActionBroadcaster ();
	
	public ActionBroadcaster getChangeSupport()
		{
		return this.changeSupport;
		}
	
	/**
	 * Look up the output column index of each column that is written to the header
	 * @param dataTable Datatable to retrieve outputrecordvalue
	 */
	public void lookupRecordValues(DataTable dataTable)
		{
		try
			{
			for (ColumnDefinition column : this.columns)
				{
				// Columns not written to the header, or not found among the output columns, keep
				// -999.
				column.recordValue = -999; // clear outputRecordValue
				
				if (column.writeToHeader)
					{
					if (dataTable.hasColumn(column.name))
						{
			        	int columnIndex = dataTable.getColumnIndex(column.name);
			        	column.recordValue = columnIndex;
						}
					}
				}
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Add a column mapped to a static location defined by a header file
	 * @param dataType Data type of column
	 * @param name Name of column
	 * @param firstByte First byte to read data from, relative to the start of the actual record, not the header.
	 * @param lastByte Second byte to read data from
	 * @param writeToHeader Include this value in the {DATA} output header
	 * @param applyElevScalar Use the Recorded/Design elevation scalar
	 * @param applyCoordScalar Use the Local/UTM coordinate scalar
	 * @param offset Offset output file position
	 * @param exportType Data type when writen to output file
	 */
	public void addColumn(DataType dataType, String name, int firstByte, int lastByte, boolean writeToHeader, boolean applyElevScalar, boolean applyCoordScalar, int offset, DataType exportType)
		{
		try
			{
			ColumnDefinition column = new ColumnDefinition();
			
			column.name = name;
			column.dataType = dataType;
			column.firstByte = firstByte;
			column.lastByte = lastByte;
			column.writeToHeader = writeToHeader;
			column.applyCoordScalar = applyCoordScalar;
			column.applyElevScalar = applyElevScalar;
			column.offset = offset;
			column.exportType = exportType;
			
			this.columns.add(column);
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}

	/**
	 * Set export options for by-name column
	 * @param name Name of column to update.
	 * @param writeToHeader Include this value in the {DATA} output header
	 * @param applyElevScalar Use the Recorded/Design elevation scalar
	 * @param applyCoordScalar Use the Local/UTM coordinate scalar
	 * @param offset Offset output file position
	 * @param exportType Data type when writen to output file
	 */
	protected void updateColumn(String name, boolean writeToHeader, boolean applyElevScalar, boolean applyCoordScalar, int offset, DataType exportType)
		{
		try
			{
			for (ColumnDefinition column : this.columns)
				{
				// Matching is case-insensitive and stops at the first match. A name that is not in
				// the list changes nothing.
				if (column.name.equalsIgnoreCase(name))
					{
					column.writeToHeader = writeToHeader;
					column.applyCoordScalar = applyCoordScalar;
					column.applyElevScalar = applyElevScalar;
					column.offset = offset;
					column.exportType = exportType;
					
					return;
					}
				}
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Set output options for the standard columns to common values
	 */
	public void loadStandardColumns()
		{
		try
			{
			// Only columns already in the list are changed, so a layout must be loaded before this
			// is called.
			updateColumn("Easting", true, false, true, 73, DataType.Int);
			updateColumn("Northing", true, false, true, 77, DataType.Int);
			updateColumn("Uphole", true, false, false, 95, DataType.Short);
			updateColumn("Static", true, false, false, 99, DataType.Short);
			updateColumn("Elevation", true, true, false, 45, DataType.Int);
			updateColumn("Depth", true, true, false, 49, DataType.Int);
			updateColumn("WaterDepth", true, true, false, 61, DataType.Int);
			updateColumn("LineNumber", true, false, false, 181, DataType.Int);
			updateColumn("PointNumber", true, false, false, 185, DataType.Int);
			updateColumn("PointIndex", true, false, false, 189, DataType.Int);
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}

	/**
	 * Set output options for the standard columns to alternate common values
	 */
	public void loadStandardColumnsAlt()
		{
		try
			{
			// Uphole and Depth are not listed here, so they keep whatever settings they already
			// had.
			updateColumn("Easting", true, false, true, 81, DataType.Int);
			updateColumn("Northing", true, false, true, 85, DataType.Int);
			updateColumn("Static", true, false, false, 101, DataType.Short);
			updateColumn("Elevation", true, true, false, 41, DataType.Int);
			updateColumn("WaterDepth", true, true, false, 65, DataType.Int);
			updateColumn("LineNumber", true, false, false, 193, DataType.Int);
			updateColumn("PointNumber", true, false, false, 197, DataType.Int);
			updateColumn("PointIndex", true, false, false, 201, DataType.Int);
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Add a column to the mapping table with a specified datatype, name and record locations
	 * @param dataType Data type of column
	 * @param name Name of column
	 * @param firstByte First byte to read in record
	 * @param lastByte Last byte to read in record
	 */
	public void addSimpleColumn(DataType dataType, String name, int firstByte, int lastByte)
		{
		try
			{
			ColumnDefinition column = new ColumnDefinition();
			
			column.name = name;
			column.dataType = dataType;
			column.firstByte = firstByte;
			column.lastByte = lastByte;
			
			this.columns.add(column);
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Use default shotpoint file format
	 */
	public void loadShotColumns()
		{
		try
			{
			// clearColumns calls onColumnsChanged while the list is empty. This loader calls it
			// again once the columns are added.
			this.clearColumns();
			
			this.addSimpleColumn(DataType.Int,    "FFID",       2,  7);
			this.addSimpleColumn(DataType.Int,    "ShotPeg",    9, 13);
			this.addSimpleColumn(DataType.Double, "SkidI",		15, 23);
			this.addSimpleColumn(DataType.Double, "SkidC",		25, 32);
			this.addSimpleColumn(DataType.Double, "Depth", 		34, 38);
			this.addSimpleColumn(DataType.Double, "RLSW",		40, 45);
			this.addSimpleColumn(DataType.Int,    "Ch1",	    47, 50);
			this.addSimpleColumn(DataType.Int,    "Ch2",		52, 55);
			this.addSimpleColumn(DataType.Int,    "Ch3",		57, 60);
			this.addSimpleColumn(DataType.Int,    "Ch4",		62, 65);
			this.addSimpleColumn(DataType.Int,    "Peg1",		67, 71);
			this.addSimpleColumn(DataType.Int,    "Peg2",		73, 77);
			this.addSimpleColumn(DataType.Int,    "Peg3",		79, 83);
			this.addSimpleColumn(DataType.Int,    "Peg4",		85, 92);
			
			this.onColumnsChanged();
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Load default column values for peg surveys
	 */
	public void loadPegColumns()
		{
		try
			{
			// As with the shot layout, onColumnsChanged fires from clearColumns and again once the
			// columns are added.
			this.clearColumns();
			
			this.addSimpleColumn(DataType.Int, 	   "Peg",       2,  7);
			this.addSimpleColumn(DataType.Double, "Distance",   9, 14);
			this.addSimpleColumn(DataType.Double, "Elevation", 16, 21);
			this.addSimpleColumn(DataType.Double, "Easting",   23, 31);
			this.addSimpleColumn(DataType.Double, "Northing",  33, 41);
			this.addSimpleColumn(DataType.Double, "Increment", 43, 48);
			
			this.onColumnsChanged();
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Load standard field file format 'A'
	 */
	public void loadRecordColumnsA()
		{
		try
			{
			this.clearColumns();
			
			this.addSimpleColumn(DataType.Double,	"RecordID",		1,  1);
			
			this.addSimpleColumn(DataType.Int,		"LineNumber",		2, 11);
			this.addSimpleColumn(DataType.Int,			"PointNumber",	12, 21);
			// Bytes 22 and 23 are not mapped to any column.
			this.addSimpleColumn(DataType.Int,				"PointIndex",	24, 24);
			this.addSimpleColumn(DataType.Int,		"PointCode",		25, 26);
			
			this.addSimpleColumn(DataType.Double,	"Static",			27, 30);
			this.addSimpleColumn(DataType.Double,	"Depth",			31, 34);
			this.addSimpleColumn(DataType.Double,	"Datum",			35, 38);
			
			this.addSimpleColumn(DataType.Double,	"Uphole",			39, 40);
			this.addSimpleColumn(DataType.Double,	"WaterDepth",		41, 46);
					
			this.addSimpleColumn(DataType.Double,	"Easting",			47, 55);
			this.addSimpleColumn(DataType.Double,	"Northing",			56, 65);
			this.addSimpleColumn(DataType.Double,	"Elevation",		66, 71);	
			
			this.addSimpleColumn(DataType.Double,	"DayOfYear",		72, 74);
			this.addSimpleColumn(DataType.Double,	"Time",				75, 80);
			
			this.onColumnsChanged();
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Load standard field file format 'B' format
	 */
	public void loadRecordColumnsB()
		{
		try
			{
			this.clearColumns();
			
			this.addSimpleColumn(DataType.Double, 	"RecordID"		,  1,  1);
			
			this.addSimpleColumn(DataType.Int,		"LineNumber"	,  2, 17);
			this.addSimpleColumn(DataType.Int,			"PointNumber",	 18, 25);
			this.addSimpleColumn(DataType.Int,				"PointIndex",26, 26);
			this.addSimpleColumn(DataType.Int,		"PointCode"		, 27, 28);
			
			this.addSimpleColumn(DataType.Double,	"Static"		, 29, 32);
			this.addSimpleColumn(DataType.Double,	"Depth"			, 33, 36);
			this.addSimpleColumn(DataType.Double,	"SeismicDatum"		, 37, 40);
			this.addSimpleColumn(DataType.Double,	"Uphole"		, 41, 42);
			this.addSimpleColumn(DataType.Double,	"WaterDepth"	, 43, 46);
			
			this.addSimpleColumn(DataType.Double,	"Easting"		, 47, 55);
			this.addSimpleColumn(DataType.Double,	"Northing"		, 56, 65);
			this.addSimpleColumn(DataType.Double,	"Elevation"		, 66, 71);
			this.addSimpleColumn(DataType.Double,	"DayOfYear"		, 72, 74);
			this.addSimpleColumn(DataType.Double, 	"Time"			, 75, 80);
			
			this.onColumnsChanged();
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Load standard short form seg fat
	 */
	public void loadShortFfidColumns()
		{
		try
			{
			this.clearColumns();
			
			this.addSimpleColumn(DataType.Double, 	"RecordID",						 1,  1);
			this.addSimpleColumn(DataType.Double, 	"FieldTapeNumber",			 	 2,  7);
			this.addSimpleColumn(DataType.Int, 	   "FFID",							 8, 11);
			this.addSimpleColumn(DataType.Int, 	   "FFIDIncrement",					12, 12);
			this.addSimpleColumn(DataType.Double, 	"InstrumentCode",				13, 13);
			
			this.addSimpleColumn(DataType.Int, 	  "ShotLineNumber",					14, 29);
			this.addSimpleColumn(DataType.Int, 		    "ShotPointNumber",			30, 37);
			this.addSimpleColumn(DataType.Int, 		    "ShotPointIndex",				38, 38);
			
			this.addSimpleColumn(DataType.Int, 	  "FromChannel",					39, 42);
			this.addSimpleColumn(DataType.Int, 	  "ToChannel",						43, 46);
			this.addSimpleColumn(DataType.Int, 	  "ChannelIncrement",				47, 47);
			
			this.addSimpleColumn(DataType.Int, 	  "ReceiverLineNumber",				48, 63);
			this.addSimpleColumn(DataType.Int, 		    "FromReceiverPointNumber",	64, 71);
			this.addSimpleColumn(DataType.Int, 		    "ToReceiverPointNumber",		72, 79);
			this.addSimpleColumn(DataType.Int, 		    "ReceiverPointIndex",		80, 80);
			
			this.onColumnsChanged();
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Load standard long form seg fat
	 */
	public void loadLongFfidColumns()
		{
		try
			{
			this.clearColumns();
			
			this.addSimpleColumn(DataType.Double, 	"RecordID",						 1,  1);
			this.addSimpleColumn(DataType.Double, 	"FieldTapeNumber",			 	 2,  7);
			this.addSimpleColumn(DataType.Int, 	   "FFID",							 8, 15);
			this.addSimpleColumn(DataType.Int, 	   "FFIDIncrement",					16, 16);
			this.addSimpleColumn(DataType.Double, 	"InstrumentCode",				17, 17);
			
			this.addSimpleColumn(DataType.Int, 	  "ShotLineNumber",					18, 27);
			this.addSimpleColumn(DataType.Int, 		    "ShotPointNumber",			28, 37);
			this.addSimpleColumn(DataType.Int, 		    "ShotPointIndex",			38, 38);
			
			this.addSimpleColumn(DataType.Int, 	  "FromChannel",					39, 43);
			this.addSimpleColumn(DataType.Int, 	  "ToChannel",						44, 48);
			this.addSimpleColumn(DataType.Int, 	  "ChannelIncrement",				49, 49);
			
			this.addSimpleColumn(DataType.Int, 	  "ReceiverLineNumber",				50, 59);
			this.addSimpleColumn(DataType.Int, 		    "FromReceiverPointNumber",	60, 69);
			this.addSimpleColumn(DataType.Int, 		    "ToReceiverPointNumber",		70, 79);
			this.addSimpleColumn(DataType.Int, 		    "ReceiverPointIndex",			80, 80);
			
			this.onColumnsChanged();
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}

	/**
	 * Place holder method that can be overridden by children to take action
	 * whenever columns are added or removed.
	 */
	public void onColumnsChanged()
		 {
		 }

	/**
	 * Remove a column from the list
	 * @param row Row index of column to remove
	 */
	public void removeColumn(int row)
		{
		try
			{
			if ((row < 0) || (row >= this.columns.size()))
				return;
			
			this.columns.remove(row);
			
			if (this.columns.size() >= 1)
				{
				// Keep the selection inside the shortened list. A selection of -1 becomes 0, and a
				// selection of 4 becomes 2 once the list drops to three columns.
				this.selectedRow = Math.max(this.selectedRow, 0);
				this.selectedRow = Math.min(this.selectedRow, this.columns.size()-1);
				}
			else
				this.selectedRow = -1;
			
			this.onColumnsChanged();
			}
		
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}

	/**
	 * Set the byte range to be read for an existing column
	 * @param index Index column to edit
	 * @param start First byte to read
	 * @param end Last byte to read
	 */
	public void setColumnRange(int index, int start, int end)
		{
		try
			{
			if ((index < 0) || index >= this.columns.size())
				return;
			
			this.columns.get(index).firstByte = start;
			this.columns.get(index).lastByte = end;
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Add a new column to the list
	 */
	public void addBlankColumn()
		{
		try
			{			
			this.columns.add(new ColumnDefinition());
			// The new column becomes the selected row.
			this.selectedRow = this.columns.size()-1;
			
			this.onColumnsChanged();
			}
		
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Clear column list
	 */
	protected void clearColumns()
		{
		try
			{
			this.columns.clear();
			// An empty list has no selected row.
			this.selectedRow = -1;
			
			this.onColumnsChanged();
			}
		
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Determine that names and column ranges are valid
	 * @param dataTable table to retrieve OutputRecordValue
	 * @return True if all columns are good
	 */
	public boolean validateColumns(DataTable dataTable)
		{
		try
			{
			// Output columns are rebuilt from scratch so each column's recordValue matches its
			// position in this list. A failing column returns at once, and the columns checked
			// before it stay registered in the table.
			dataTable.clearOutputColumns();
			
			for (ColumnDefinition column : this.columns)
				{
				if (column.name.isEmpty())
					return false;
				
				// Both ends of the range must be 1 or more. The -1 defaults of a blank column and
				// the -9999 read for missing XML attributes both fail here.
				if (column.lastByte <= 0)
					return false;
				
				if (column.firstByte <= 0)
					return false;

				column.recordValue = dataTable.addColumn(column.name, column.dataType);
				}
			
			return true;
			}
		
		catch (Exception e)
			{
			ErrorLogger.log(e);
			return false;
			}
		}
	
	/**
	 * Extract each mapped value from a string
	 * @param dataTable Table to store mapped values
	 * @param content String to process
	 */
	public void extractValues(DataTable dataTable, String content)
		{
		try
			{
			// Fields that are blank, out of range or unparseable are stored as -999999.
			this.extractValuesWithDefault(dataTable, content, -999999);
			}
		
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Extract each mapped value from a string, storing a default for blank or out of range fields
	 * @param dataTable Table to store mapped values
	 * @param content String to process
	 * @param defaultValue Value stored when a field is blank, out of range or cannot be parsed
	 */
	public void extractValuesWithDefault(DataTable dataTable, String content, int defaultValue)
		{
		try
			{
			if (content.isEmpty())
				return;
			
			String field = "";
			
			int startByte = 0;
			int endByte = 0;
			int maxCharacter = content.length() - 1;
			
			// One output record is added for every non-empty line, even if every field ends up as
			// the default. An empty line adds none. Each column.recordValue must already hold the
			// output column index set by validateColumns.
			int row = dataTable.addRow();
			
			for (ColumnDefinition column : this.columns)
				{
				// Determine loction of fields within this line
				startByte = Math.max(0, column.firstByte-1);
				// Byte positions are 1-based and inclusive, so both ends shift down by one and the
				// end is clipped to the last character of the line. For firstByte 47 and lastByte
				// 55 on an 80-character line this reads substring(46, 55), nine characters. On a
				// 50-character line it reads only bytes 47 to 50.
				endByte = Math.min(maxCharacter, column.lastByte-1);
				
				// A field that starts past the end of the line leaves endByte below startByte, and
				// the default below is stored instead.
				if (endByte >= startByte)
					{
					// Get the actual field that fits within those bytes
					field = content.substring(startByte, endByte+1);
					
					if (NumberFormatter.isBlank(field))
						{
						// Blank fields store the default through setInt whatever the column's
						// data type, Text columns included.
						dataTable.setInt(row, column.recordValue, defaultValue);
						}
					else
						{
						if (column.dataType == DataType.Int)
							dataTable.setInt(row, column.recordValue, NumberFormatter.parseInt(field, defaultValue));
						
						if (column.dataType == DataType.Double)
							dataTable.setDouble(row, column.recordValue, NumberFormatter.parseDouble(field, (double)defaultValue));
						
						if (column.dataType == DataType.Long)
							dataTable.setLong(row, column.recordValue, NumberFormatter.parseLong(field, (long)defaultValue));
						
						if (column.dataType == DataType.Text)
							dataTable.setString(row, column.recordValue, field);
						}
					}
				else
					{
					dataTable.setInt(row, column.recordValue, defaultValue);
					}
				}
			}
		
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Write the current column list into an XML element
	 * @param parent XmlNode to fill
	 */
	public void writeColumnsToXml(Element parent)
		{
		try
			{
			for (ColumnDefinition column : this.columns)
				{
				Element child = parent.getOwnerDocument().createElement("Column");
				parent.appendChild(child);
				
				child.setAttribute("Column", column.name);
				child.setAttribute("Type",	column.dataType.Description);
				child.setAttribute("First",	Integer.toString(column.firstByte));
				child.setAttribute("Last",	Integer.toString(column.lastByte));
				child.setAttribute("Offset", Integer.toString(column.offset));
				child.setAttribute("WriteToHeader", Boolean.toString(column.writeToHeader));
				child.setAttribute("ApplyCoordScalar", Boolean.toString(column.applyCoordScalar));
				child.setAttribute("ApplyElevScalar", Boolean.toString(column.applyElevScalar));
				child.setAttribute("ExportType", column.exportType.Description);
				}
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Read column information from the "Column" children of an XML element
	 * @param parent XmlNode holding the column elements
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void readColumnsFromXml(Element parent)
		{
		try
			{			
			// Adds to the current list without clearing it; loadFromFile clears it first. Elements
			// lacking either the Column or the Type attribute are skipped.
			ArrayList <Element> children = (ArrayList <Element>) (ArrayList) XmlUtil.getChildElements(parent, "Column");
			
			for (Element child : children)
				{
				if (child.hasAttribute("Column") && child.hasAttribute("Type"))
					{
					ColumnDefinition column = new ColumnDefinition();
					
					column.name = child.getAttribute("Column");
					// Missing ranges read as -9999, so validateColumns rejects the column until a
					// range is set.
					column.firstByte = XmlUtil.getInt(child, "First", -9999);
					column.lastByte = XmlUtil.getInt(child, "Last", -9999);
					column.dataType = DataType.typeFromDescription(child.getAttribute("Type"));
					// Missing export settings read as offset 0 with all flags false. These differ
					// from the ColumnDefinition defaults of offset 100 and writeToHeader true.
					column.offset = XmlUtil.getInt(child, "Offset", 0);
					column.writeToHeader = XmlUtil.getBoolean(child, "WriteToHeader", false);
					column.applyCoordScalar = XmlUtil.getBoolean(child, "ApplyCoordScalar", false);
					column.applyElevScalar = XmlUtil.getBoolean(child, "ApplyElevScalar", false);
					column.exportType = DataType.typeFromDescription(child.getAttribute("ExportType"));
					
					this.columns.add(column);
					}
				}
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Save the contents of this table to an XML file.
	 * @param fileName Path and name of file to create.
	 */
	public void saveToFile(String fileName)
		{
		try
			{
			org.w3c.dom.Document document = XmlUtil.newDocument();
			
			org.w3c.dom.Element root = document.createElement("Columns");
			document.appendChild(root);
			
			// Columns are written under a root "Columns" element, which loadFromFile reads back as
			// the document's first child.
			this.writeColumnsToXml(root);
			
			XmlUtil.writeDocument(document, fileName);
			}
		
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Load contents of table from XML file
	 * @param fileName Path and name of file to read.
	 */
	public void loadFromFile(String fileName)
		{
		try
			{
			// The list is cleared before the existence check, so a missing file leaves no columns.
			// selectedRow is not reset and onColumnsChanged is not called.
			this.columns.clear();
			
			if (FileUtils.fileExists(fileName))
				{
				org.w3c.dom.Document document = XmlUtil.readDocument(fileName);
				// The document's first child must be the root element holding the Column elements.
				// Anything else makes the cast throw; the error is logged and the list stays
				// empty.
				Element root = (Element) document.getFirstChild();
				
				this.readColumnsFromXml(root);
				}
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) 
		{
		// Every cell accepts edits; setValueAt decides which values are kept.
		return true;
		}

	@Override
	public int getRowCount()
		{
		return this.columns.size();
		}

	@Override
	public int getColumnCount()
		{
		// Hiding the type drops the Type column, which moves From and To down one index.
		if (this.showType)
			return 4;
		else
			return 3;
		}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
		{
		try
			{
			if ((rowIndex < 0) || rowIndex >= this.columns.size())
				return "";
			
			// With showType false the model has three columns, so index 3 falls through to the
			// empty string below.
			if ((columnIndex < 0) || columnIndex >= 4)
				return "";
			
			ColumnDefinition column = this.columns.get(rowIndex);
			
			if (this.showType)
				{
				if (columnIndex == 0)
					{
					return column.name;
					}

				else if (columnIndex == 1)
					{
					return column.dataType.Description;
					}

				else if (columnIndex == 2)
					{
					return Integer.toString(column.firstByte);
					}

				else if (columnIndex == 3)
					{
					return Integer.toString(column.lastByte);
					}

				else
					{
					return "";
					}
				
				}
			else // don't show type
				{
				if (columnIndex == 0)
					{
					return column.name;
					}

				else if (columnIndex == 1)
					{
					return Integer.toString(column.firstByte);
					}

				else if (columnIndex == 2)
					{
					return Integer.toString(column.lastByte);
					}

				else
					{
					return "";
					}
				}
			}
		
		catch (Exception e)
			{
			e.printStackTrace();
			return "";
			}
		}
	
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
		try
			{
			if (value == null)
				return;
			
			if (value instanceof String == false)
				return;
			
			// An out-of-range rowIndex throws here and is caught below.
			ColumnDefinition column = this.columns.get(rowIndex);
			
			String parameter = (String) value;
				
			// The meaning of columnIndex depends on showType. With the Type column hidden, indexes
			// 1 and 2 are the byte range.
			if (this.showType)
				{
				if (columnIndex == 0 )
					{
					parameter = NumberFormatter.trim(NumberFormatter.removeWhitespace(NumberFormatter.sanitize(parameter)));

					// Names shorter than two characters after cleaning are ignored, with no change
					// and no broadcast.
					if (parameter.length() < 2)
						return;

					column.name = parameter;
					}

				else if (columnIndex == 1 )
					{
					column.dataType = DataType.typeFromDescription(parameter);
					}

				else if (columnIndex == 2 )
					{
					// Non-numeric text makes parseInt throw, so the catch below leaves the field
					// unchanged and skips the broadcast. Values below 1 are raised to 1.
					column.firstByte = Integer.parseInt(parameter);
					column.firstByte = Math.max(column.firstByte, 1);
					}

				else if (columnIndex == 3 )
					{
					column.lastByte = Integer.parseInt(parameter);
					column.lastByte = Math.max(column.lastByte, 1);
					}
				}
			
			else
				{
				if (columnIndex == 0 )
					{
					parameter = NumberFormatter.trim(NumberFormatter.removeWhitespace(NumberFormatter.sanitize(parameter)));
					
					if (parameter.length() < 2)
						return;

					column.name = parameter;
					}
				
				else if (columnIndex == 1 )
					{
					column.firstByte = Integer.parseInt(parameter);
					column.firstByte = Math.max(column.firstByte, 1);
					}

				else if (columnIndex == 2 )
					{
					column.lastByte = Integer.parseInt(parameter);
					column.lastByte = Math.max(column.lastByte, 1);
					}
				}

			// Listeners are told after every accepted edit, including a columnIndex that matched
			// no branch.
			this.changeSupport.notifyListeners(this, null);
			}
		
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	@Override
	public String getColumnName(int columnIndex)
		{
		try
			{
			if (this.showType)
				{
				if (columnIndex == 0)
					{
					return "Column";
					}

				else if (columnIndex == 1)
					{
					return "Type";
					}

				else if (columnIndex == 2)
					{
					return "From";
					}

				else if (columnIndex == 3)
					{
					return "To";
					}

				else
					{
					return "bad column";
					}
				}
			else // don't show type
				{
				if (columnIndex == 0)
					{
					return "Column";
					}

				else if (columnIndex == 1)
					{
					return "From";
					}

				else if (columnIndex == 2)
					{
					return "To";
					}

				else
					{
					return "bad column";
					}
				}
			}
		
		catch (Exception e)
			{
			e.printStackTrace();
			return "getColumnName exception";
			}
		}

	}
