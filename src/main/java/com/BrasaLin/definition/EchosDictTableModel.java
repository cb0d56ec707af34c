/*
 * Keeps an editable list of dictionary entries, shows it as a Swing table model and saves it as an
 * XML file. Each entry maps a named header value to a table and column. Entries come from a named
 * default profile, from loadFile, or from edits through setValueAt. Each change goes through
 * notifyChanged, which recomputes test values, repaints, can save, and then tells listeners.
 * applyValues turns a map of header values into column values, either into a DataRow at each
 * entry's headerIndex or, with no row, into the two test columns for the trace chosen by
 * loadHeaderValues. The check methods rebuild a shared required-header list and report the first
 * missing table and column.
 */
package com.BrasaLin.definition;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Rows are entries in list order. The table shows none while loaded is false, so entries added by
 * a profile in the constructor stay hidden until a file is loaded or a path is set.
 */
public class EchosDictTableModel extends AbstractTableModel
{
	/**
	 * Column positions of the table. colCount is the total, and the two test columns sit last so
	 * getColumnCount can drop them.
	 */
	public class ColumnIndex
	{
		public static final int
			colTable = 0,
			colColumn = 1,
			colHeader = 2,
			colModMethod = 3,
			colFactor = 4,
			colDbType = 5,
			colValid = 6,
			colDefault = 7,
			colHeaderTest = 8,
			colDbTest = 9,
			colCount = 10;		
	}

	/**
	 * One mapping from a header name to a table and column, with the types and arithmetic to
	 * apply. Its fields are public and the model edits them in place.
	 */
	public static class Entry
	{
		public String echosHeader = "";
		public DataType headerType = DataType.Int;
		public ModMethod modMethod = ModMethod.None;
		public int factor = 0;
		public String table = "Error";
		public String column = "Error";
		public DataType databaseType = DataType.Int;
		/**
		 * Position of the column in a TraceHeader, used by applyValues when writing into a
		 * DataRow. resolveIndices sets it to -9999 when the column is absent.
		 */
		public int headerIndex = 0;
		public DataType valueType = DataType.Int;
		public boolean verified = false;
		public boolean valid = true; //if true, header value is valid
		public double defaultValue; //used when the header value is not valid or missing

		/**
		 * Filled only when applyValues runs without a target row, and cleared by refreshHeaders
		 * and loadHeaderValues.
		 */
		protected String headerTestValue = "";
		protected String databaseTestValue = "";

		@Override
		public String toString()
		{
			try
			{
				// Each part is right-aligned to ten characters, so a table of "Trace" becomes five
				// spaces followed by "Trace".
				return String.format("%10s" + "%10s", this.table, this.column);
			}
			catch(Exception ex) { return "Error"; }
		}

		public int byteOffset = -1;
		public com.BrasaLin.Echos.DataType xtType = com.BrasaLin.Echos.DataType.XtTypeUnknown;
		public int keyIndex = -1;
	};

	public enum ModMethod
	{
		None("None"),
		FactorDivide("Divide by factor"),
		FactorRemainder("Divide by factor, use remainder"),
		ElevationScalar("Apply the elevation scalar"),
		CoordScalar("Apply the coordinate scalar"),
		TimeScalar("Apply the time scalar");
		public final String Description;
		ModMethod(String desc) { Description = desc; }
		/**
		 * Matches the display text case-insensitively, as setValueAt receives it from the table.
		 * An unknown text gives None.
		 */
		public static ModMethod modFromDescription(String desc)
		{
			ModMethod[] methods = ModMethod.values();
			for(int i =0; i < methods.length; i++)
				if(desc.equalsIgnoreCase(methods[i].Description)) return methods[i];
			return ModMethod.None;
		}
	};

	/**
	 * Display and save order. addEntry keeps each table and column pair unique, ignoring case.
	 */
	protected ArrayList<Entry> entries = new ArrayList<Entry>();

	/**
	 * Orders by table, then by column within equal tables, using case-sensitive String.compareTo.
	 * A null field is logged and the two entries are treated as equal.
	 */
	public static class ByTableColumn implements Comparator
	{
		public int compareEntries(Entry e1, Entry e2)
		{
			try
			{
				if(e1.table.equals(e2.table)) return e1.column.compareTo(e2.column);
				return e1.table.compareTo(e2.table);
			}
			catch(Exception ex)
			{
				ErrorLogger.logException(ex);
				return 0;
			}
		}
		public int compare(Object o1, Object o2)
		{
			return compareEntries((Entry) o1, (Entry) o2);
		}
	}

	/**
	 * Orders by header name alone, case-sensitively. Collections.sort is stable, so entries with
	 * equal names keep their relative order.
	 */
	public static class ByHeader implements Comparator
	{
		public int compareHeaders(Entry e1, Entry e2)
		{
			try
			{
				return e1.echosHeader.compareTo(e2.echosHeader);
			}
			catch(Exception ex)
			{
				ErrorLogger.logException(ex);
				return 0;
			}
		}
		public int compare(Object o1, Object o2)
		{
			return compareHeaders((Entry) o1, (Entry) o2);
		}
	}

	/**
	 * Listeners receive this model after every notifyChanged.
	 */
	protected ActionBroadcaster notifier = new ActionBroadcaster();
	public ActionBroadcaster getNotifier() { return this.notifier; }

	public String filePath = "";
	public boolean loaded = false;
	/**
	 * Required suffix for loadFile, compared ignoring case. setFilePath also passes it to
	 * ensureExtension.
	 */
	public static String extension = "EchosDictXML";

	/**
	 * When false, addEntry skips notifyChanged, so readEntries can add many entries without a
	 * refresh and a save for each one.
	 */
	protected boolean autoRefresh = true;

	/**
	 * Any profile name other than the two known ones leaves the model empty. Because loaded is
	 * still false, the profile entries are not written to disk.
	 */
	public EchosDictTableModel(String profile, boolean isInline)
	{
		try
		{
			this.applyProfile(profile, isInline);
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }
	}
	
	public boolean isLoaded() { return this.loaded; }
	public String getFilePath() { return this.filePath; }
	
	/**
	 * Any failure leaves the model empty and unloaded, because state is cleared before the file is
	 * checked or parsed. Only a file with the dictionary
	 * extension is read.
	 */
	public void loadFile(String dictFile)
	{
		try
		{
			this.entries.clear();
			this.loaded = false;
			this.filePath = "";
			// A missing file or a wrong extension still fires a change, so the table shows empty.
			if(!FileUtils.fileExists(dictFile)) {  this.fireTableDataChanged(); return; }
			if(!dictFile.toLowerCase().endsWith(extension.toLowerCase())) { this.fireTableDataChanged(); return; }

			Document doc = XmlUtil.readDocument(dictFile);
			// The root element is taken to be the document's first child node.
			Element par = (Element) doc.getFirstChild();
			this.readEntries(par);

			this.loaded = true;
			this.filePath = dictFile;
			this.fireTableDataChanged();
			// Refreshes the test values and informs listeners but does not save, since the content
			// was just read from this file.
			this.notifyChanged(true, false, null);
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }
	}

	public void setFilePath(String filePath)
	{
		try
		{
			// Marking the model loaded lets saveXml pass its guard, so this writes the current
			// entries to the new path and makes them visible in the table.
			this.filePath = NumberFormatter.ensureExtension(filePath, EchosDictTableModel.extension);
			this.loaded = true;
			this.saveXml();
			this.fireTableDataChanged();
		}
		catch(Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}
	
	public void saveXml()
	{
		try
		{
			if(!this.loaded) return; //don't save if not loaded
			if(this.filePath.length() < 2) return; //don't save if empty string
			// The root is named EchosDictionary, while loadFile reads whatever root node comes
			// first.
			Document doc = XmlUtil.newDocument();
			Element parent = doc.createElement("EchosDictionary");
			doc.appendChild(parent);
			this.writeEntries(parent);
			XmlUtil.writeDocument(doc, this.filePath);
		}
		catch(Exception ex)
		{
			ErrorLogger.logException(ex);
			// A failed save keeps the entries in memory, so they can still be saved later.
		}
	}

	//returns the column names of all entries in the given table
	public ArrayList<String> getHeadersForTable(String table)
	{
		try
		{
			// Table names match ignoring case. An empty list means no entry uses that table.
			ArrayList<String> tableHeaders = new ArrayList<String>();

			for(Entry e : this.entries)
				if(e.table.equalsIgnoreCase(table))
					tableHeaders.add(e.column);

			return tableHeaders;
		}
		catch(Exception ex) { ErrorLogger.logException(ex); return null; }
	}

	/**
	 * Blanks every test value first, so with no trace selected (a negative traceIndex) the test
	 * columns show empty.
	 */
	protected void refreshHeaders()
	{
		try
		{
			for(Entry e : this.entries)
			{
				e.databaseTestValue = "";
				e.headerTestValue = "";
			}
			if(this.traceIndex < 0) return;

			// With a null lookup this only raises each factor to at least 1. No indices are
			// needed, because no row is written.
			this.assignIndices(null);
			// A null row makes applyValues fill the test strings from the stored header values of
			// the selected trace.
			this.applyValues(this.headerValues, null);
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }	
	}

	/**
	 * Test values are recomputed before the table repaints, and the file is saved before listeners
	 * run.
	 */
	protected void notifyChanged(boolean refresh, boolean save, Object source)
	{
		try
		{
			if(refresh) { this.refreshHeaders(); this.fireTableDataChanged(); }
			if(save) this.saveXml();
			this.notifier.notifyListeners(this, source);
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }	
	}

	/**
	 * Looks up each entry's column without adding it. -9999 marks a column the lookup lacks.
	 */
	public void resolveIndices(TraceHeader lookup)
	{
		try
		{
			for(Entry e : this.entries)
			{
				e.headerIndex = -9999;
				if(lookup.hasColumn(e.table, e.column))
					e.headerIndex = lookup.getColumnIndex(e.table, e.column);
			}
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }	
	}
	
	protected int cdpxCount = 0;
	
	/**
	 * For each entry, takes the value under its header name, converts it, applies the
	 * modification, then stores it at headerIndex in targetRow or, with a null row, as test
	 * strings. Only Float, Double and Integer values count; a missing key or any other type falls
	 * back to defaultValue. A null map throws at the first entry and the exception is logged.
	 */
	public void applyValues(HashMap<String, Object> headerValues, DataRow targetRow)
	{
		try
		{
			Object value = null;
			int ival = 0;
			double dval = 0;
			boolean valueOK = false;
			
			for(Entry en : this.entries)
			{
				value = null;
				if(headerValues.containsKey(en.echosHeader)) value = headerValues.get(en.echosHeader);
				// Starting from the default means a missing value still yields a number. The int
				// form truncates here, so 2.7 gives 2.
				ival = (int) en.defaultValue;
				dval =  en.defaultValue;
				// Raising the factor to 1 keeps the divide and remainder below from dividing by
				// zero. A factor of 0, as the UpholeTime default has, becomes 1 in the entry.
				if(en.factor < 1) en.factor = 1;

				if(en.valid)
				{
					valueOK = false;
					if(value instanceof Float) { dval = (double) ((Float) value).floatValue(); valueOK = true; if(targetRow == null) en.headerTestValue = Double.toString(dval); }
					else if(value instanceof Double) { dval = (Double) value; valueOK = true; if(targetRow == null) en.headerTestValue = Double.toString(dval); }
					else if(value instanceof Integer) { ival = (Integer) value; dval = (double) ival; valueOK = true; if(targetRow == null) en.headerTestValue = Integer.toString(ival); }

					if(valueOK)
					{
						if(en.modMethod == ModMethod.FactorDivide)
						{
							// Floating column types keep the fraction: an Integer header of 17
							// with factor 5 gives 3.4. An Int column uses integer division and
							// gives 3.
							if(en.databaseType == DataType.Double)
								dval = dval / (double) en.factor;
							else if(en.databaseType == DataType.Float)
								dval = dval / (double) en.factor;
							else
							{
								ival = ival / en.factor;
								dval = (double) ival;
							}
						}

						if(en.modMethod == ModMethod.FactorRemainder)
						{
							// Keeps what remains after dividing the integer value: 17 with factor
							// 5 gives 2.
							dval = ival % en.factor;
						}
					}

					if(this.cdpxCount < 100 && en.column.equalsIgnoreCase("CdpX"))
					{
						this.cdpxCount++;
					}
				}
				else 
				{ 
					// An entry marked not valid ignores the header and uses its default, rounded
					// for the int form.
					dval = en.defaultValue; 
					ival = (int) Math.round(dval);
					if(targetRow == null) en.headerTestValue = Double.toString(dval);
				}

				//insert value into row or for checking headers
				if(en.databaseType == DataType.Int)
				{
					// Rounds to the nearest whole number and clamps into int range, so 3.0E9
					// stores 2147483647 instead of wrapping.
					long roundval = Math.round(dval);
					if(roundval > Integer.MAX_VALUE) roundval = Integer.MAX_VALUE;
					if(roundval < Integer.MIN_VALUE) roundval = Integer.MIN_VALUE;
					if(targetRow != null) targetRow.setValue(en.headerIndex, (int) roundval);
					else en.databaseTestValue = Long.toString(roundval);
				}

				// Double and Float columns get the value unrounded. For both, the test string
				// shows it in double form.
				if(en.databaseType == DataType.Double)
				{
					if(targetRow != null) targetRow.setDouble(en.headerIndex, dval);
					else en.databaseTestValue = Double.toString(dval);
				}

				if(en.databaseType == DataType.Float)
				{
					if(targetRow != null) targetRow.setFloat(en.headerIndex, (float) dval);
					else en.databaseTestValue = Double.toString(dval);
				}

			}//end for each entry

		}
		catch(Exception ex) { ErrorLogger.logException(ex); }
	}
	
	/**
	 * With a lookup, the result of addColumn becomes each entry's index. The factor is raised to
	 * at least 1 either way.
	 */
	public void assignIndices(TraceHeader lookup)
	{
		try
		{
			for(Entry e : this.entries)
			{
				if(lookup != null) 
					e.headerIndex = lookup.addColumn(e.table, e.column, e.databaseType);

				e.factor = Math.max(e.factor, 1);
			}
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }
	}

	/**
	 * Adds a header for every entry the list lacks, and records each entry's index in the list.
	 */
	public void prepareHeaders(com.PecosCore.dataset.TraceHeader headers)
	{
		for(Entry e : this.entries)
		{
			// Checking first means a column already in the list is not added again. getColumnIndex
			// then gives the index both for a new column and for an existing one.
			if(!headers.hasColumn(e.table, e.column)) headers.addColumn(e.table, e.column, e.databaseType);
			e.headerIndex = headers.getColumnIndex(e.table, e.column);
		}
	}

	public void sortByTableColumn()
	{
		try
		{
			// Sorting also saves the file, so the new order persists.
			Collections.sort(this.entries, new ByTableColumn());
			this.notifyChanged(true, true, null);
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }
	}

	public void sortByHeader()
	{
		try
		{
			// Same refresh, save and notify as sortByTableColumn, but ordered by header name.
			Collections.sort(this.entries, new ByHeader());
			this.notifyChanged(true, true, null);
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }
	}

	public void clearEntries()
	{
		try
		{
			// Clears and saves, so a loaded file is emptied on disk as well.
			this.entries.clear();
			this.notifyChanged(true, true, null);
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }
	}

	public int getEntryCount() { return this.entries.size(); }

	public void removeEntry(int index)
	{
		try
		{
			// Indices outside the list are ignored, with no change and no notification.
			if(index < 0) return;
			if(index >= this.entries.size()) return;
			this.entries.remove(index);
			this.notifyChanged(true, true, null);
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }
	}

	/**
	 * Matches enum constant names exactly, since writeEntries stores them with toString. Any other
	 * text, including a different case, gives None. A null name is logged and also gives None.
	 */
	public static ModMethod modFromName(String name)
	{
		try
		{
			if(name.equals("None"))
				return ModMethod.None;
			else if(name.equals("FactorDivide"))
				return ModMethod.FactorDivide;
			else if(name.equals("FactorRemainder"))
				return ModMethod.FactorRemainder;
			else if(name.equals("ElevationScalar"))
				return ModMethod.ElevationScalar;
			else if(name.equals("CoordScalar"))
				return ModMethod.CoordScalar;
			else if(name.equals("TimeScalar"))
				return ModMethod.TimeScalar;
			else
				return ModMethod.None;
		}
		catch(Exception ex) { ErrorLogger.logException(ex); return ModMethod.None; }
	}

	/**
	 * Writes one Entry element per entry, with types stored by their Description and the method by
	 * its constant name. headerIndex and the test values are not stored. Errors are logged and
	 * rethrown.
	 */
	public void writeEntries(Element parent) throws Exception
	{
		try
		{
			Element el = null;
			for(Entry e : this.entries)
			{
				el = parent.getOwnerDocument().createElement("Entry");
				el.setAttribute("Table", e.table);
				el.setAttribute("Column", e.column);
				el.setAttribute("EchosHeader", e.echosHeader);
				el.setAttribute("HeaderType", e.headerType.Description);
				el.setAttribute("DatabaseType", e.databaseType.Description);
				el.setAttribute("ModMethod", e.modMethod.toString());
				el.setAttribute("Factor", Integer.toString(e.factor));
				el.setAttribute("Valid", Boolean.toString(e.valid));
				el.setAttribute("DefaultValue", Double.toString(e.defaultValue));
				parent.appendChild(el);
			}
		}
		catch(Exception ex) { ErrorLogger.logException(ex); throw ex; }
	}

	public void readEntries(Element parent) throws Exception
	{
		try
		{
			ArrayList<Element> elements = XmlUtil.getChildElements(parent, "Entry");
			String table = "", column = "", echosHeader = "", headerType = "", databaseType = "", offset = "", modMethod = "", factor = "";

			// Turning off autoRefresh stops addEntry from refreshing and saving for each entry.
			// loadFile sends one notification afterward.
			this.autoRefresh = false;
			int fact = 0;
			DataType headerDt = DataType.Int, dbDt = DataType.Int;
			double defVal = 0;
			boolean valid = true;

			for(Element e : elements)
			{
				table = e.getAttribute("Table");
				column = e.getAttribute("Column");
				echosHeader = e.getAttribute("EchosHeader");
				headerType = e.getAttribute("HeaderType");
				databaseType = e.getAttribute("DatabaseType");
				offset = e.getAttribute("Offset");
				modMethod = e.getAttribute("ModMethod");
				factor = e.getAttribute("Factor");
				// The flagged sanitize call is the one setValueAt applies last to edited names, so
				// read and edited names end in the same form.
				column = NumberFormatter.sanitize(column, true);
				valid = true;
				// A missing Valid attribute means valid, and a missing DefaultValue means 0, so
				// files without these attributes still load.
				if(e.hasAttribute("Valid")) valid = Boolean.valueOf(e.getAttribute("Valid"));
				defVal = 0;
				if(e.hasAttribute("DefaultValue")) defVal = Double.valueOf(e.getAttribute("DefaultValue"));

				headerDt = DataType.typeFromDescription(headerType);
				dbDt = DataType.typeFromDescription(databaseType);
				// Factor has no such fallback: a missing or non-numeric value throws here, which
				// stops the read and reaches loadFile's handler.
				fact = Integer.parseInt(factor);
				// If the table and column are already present, addEntry returns the existing
				// entry, so a duplicate element only replaces valid and defaultValue on the first
				// one.
				Entry added = this.addEntry(table, column, echosHeader, headerDt, dbDt, EchosDictTableModel.modFromName(modMethod), fact);

				//set the fields that addEntry does not take
				added.valid = valid;
				added.defaultValue = defVal;
			}

			this.autoRefresh = true;
		}
		catch(Exception ex) { ErrorLogger.logException(ex); throw ex; }
	}

	public String requirementError = ""; //description of missing headers if the require functions returned false
	/**
	 * Set by checkEntry to the last table and column found missing. It is not cleared on success.
	 */
	public String lastError = "";
	
	protected class HeaderKey
	{
		public String tableName, columnName;
		public HeaderKey(String table, String column) { this.tableName = table; this.columnName = column; }
	}
	/**
	 * Shared by every check method. Each one clears and refills it before checking, so only the
	 * list from the last check remains.
	 */
	protected ArrayList<HeaderKey> requiredHeaders = new ArrayList<HeaderKey>();

	protected void requireHeader(String table, String column)
	{
		this.requiredHeaders.add(new HeaderKey(table, column));
	}

	/**
	 * Matches ignoring case, so entries "trace" and "cdpx" satisfy a requirement for Trace and
	 * CdpX.
	 */
	public boolean checkEntry(String tableName, String columnName)
	{
		try
		{
			if(this.containsEntry(tableName, columnName)) return true;
			lastError = "Required entry not present: " + tableName + " " + columnName; 
			return false;
		}
		catch(Exception ex) { ErrorLogger.logException(ex); return false; }
	}

	public boolean checkCoreHeaders(boolean isInline)
	{

		try
		{
			// Starts a fresh list, like the bin, inline and Flatirons checks.
			requirementError = "";
			this.requiredHeaders.clear();
			this.requireHeader("Trace", "CdpX");
			this.requireHeader("Trace", "CdpY");
			// Inline data needs Inline and Crossline; otherwise CDP is required instead.
			if(isInline)
			{
				this.requireHeader("Trace", "Inline");
				this.requireHeader("Trace", "Crossline");
			}
			else this.requireHeader("Trace", "CDP");
			for(HeaderKey k : this.requiredHeaders)
			{
				// Stops at the first missing pair, in the order the pairs were added, and names it
				// in requirementError.
				if(!this.checkEntry(k.tableName, k.columnName))
				{
					requirementError = "Required header (" + k.tableName + ", " + k.columnName + ") not defined";
					return false;
				}
			}
			return true;
		}
		catch(Exception ex) { ErrorLogger.logException(ex); return false; }	
	}

	/**
	 * Reports failure only through lastError from checkEntry. requirementError is left as it was.
	 */
	public boolean checkBinHeaders()
	{
		try
		{
			this.requiredHeaders.clear();
			if(this.requiredHeaders.size() < 1)
			{
				this.requireHeader("Trace", "Bin2D");
				this.requireHeader("Trace", "CdpX");
				this.requireHeader("Trace", "CdpY");
				this.requireHeader("Trace", "Offset");
			}
			for(HeaderKey k : this.requiredHeaders)
			{
				if(!this.checkEntry(k.tableName, k.columnName)) return false;
			}
			return true;
		}
		catch(Exception ex) { ErrorLogger.logException(ex); return false; }	
	}

	/**
	 * Needs both inline columns and Offset in addition to the coordinates. Like checkBinHeaders,
	 * it leaves requirementError unchanged.
	 */
	public boolean checkInlineHeaders()
	{
		try
		{
			this.requiredHeaders.clear();
			if(this.requiredHeaders.size() < 1)
			{
				this.requireHeader("Trace", "Inline");
				this.requireHeader("Trace", "Crossline");				
				this.requireHeader("Trace", "CdpX");
				this.requireHeader("Trace", "CdpY");
				this.requireHeader("Trace", "Offset");
			}
			for(HeaderKey k : this.requiredHeaders)
			{
				if(!this.checkEntry(k.tableName, k.columnName)) return false;
			}
			return true;
		}
		catch(Exception ex) { ErrorLogger.logException(ex); return false; }	
	}

	/**
	 * Needs the trace coordinates, plus position and point number for both shot and receiver, and
	 * then Inline and Crossline or CDP as chosen.
	 */
	public boolean checkShotReceiverHeaders(boolean useInline)
	{
		try
		{
			requirementError = "";
			this.requiredHeaders.clear();
			this.requireHeader("Trace", "CdpX");
			this.requireHeader("Trace", "CdpY");
			this.requireHeader("Shot", "Easting");
			this.requireHeader("Shot", "Northing");
			this.requireHeader("Shot", "PointNumber");
			this.requireHeader("Receiver", "Easting");
			this.requireHeader("Receiver", "Northing");
			this.requireHeader("Receiver", "PointNumber");			
			if(useInline)
			{
				this.requireHeader("Trace", "Inline");
				this.requireHeader("Trace", "Crossline");
			}
			else this.requireHeader("Trace", "CDP");
			for(HeaderKey k : this.requiredHeaders)
			{
				if(!this.checkEntry(k.tableName, k.columnName))
				{
					requirementError = "Required header (" + k.tableName + ", " + k.columnName + ") not defined";
					return false;
				}
			}
			return true;
		}
		catch(Exception ex) { ErrorLogger.logException(ex); return false; }	
	}

	/**
	 * Requires elevations but no trace columns. Every pair it needs is among those that
	 * addFlatironsDefaults creates.
	 */
	public boolean checkFlatironsHeaders()
	{
		try
		{
			this.requiredHeaders.clear();
			if(this.requiredHeaders.size() < 1)
			{
				this.requireHeader("Shot", "Easting");
				this.requireHeader("Shot", "Northing");
				this.requireHeader("Shot", "Elevation");
				this.requireHeader("Shot", "PointNumber");
				this.requireHeader("Receiver", "Easting");
				this.requireHeader("Receiver", "Northing");
				this.requireHeader("Receiver", "Elevation");
				this.requireHeader("Receiver", "PointNumber");
			}
			for(HeaderKey k : this.requiredHeaders)
			{
				if(!this.checkEntry(k.tableName, k.columnName)) return false;
			}
			return true;
		}
		catch(Exception ex) { ErrorLogger.logException(ex); return false; }	
	}

   /**
    * Case-insensitive match on table and column. A null argument throws, and the exception is
    * logged and rethrown.
    */
   public boolean containsEntry(String table, String column)
	   throws Exception
   {
		try
		{
			for(Entry en : this.entries) 
			if(table.equalsIgnoreCase(en.table))
			if(column.equalsIgnoreCase(en.column))
				return true;
			return false;
		}
		catch(Exception ex) { ErrorLogger.logException(ex); throw ex; }
	}
	/**
	 * Removes only the first match and returns at once, so the for-each loop never continues over
	 * the changed list. No notification or save follows.
	 */
	public void deleteEntry(String table, String column)
	   throws Exception
	{
		try
		{
			for(Entry en : this.entries)
				if(table.equalsIgnoreCase(en.table))
				if(column.equalsIgnoreCase(en.column))
				{
					this.entries.remove(en);
					return;
				}
		}
		catch(Exception ex) { ErrorLogger.logException(ex); throw ex; }
	}
	/**
	 * An index outside the list throws IndexOutOfBoundsException, which is logged and rethrown.
	 */
	public Entry getEntry(int index)
		throws Exception
	{
		try
		{
			return this.entries.get(index);
		}
		catch(Exception ex) { ErrorLogger.logException(ex); throw ex; }
	}
	/**
	 * Same match as containsEntry, but returns null when absent, while getExistingEntry throws.
	 */
	public Entry findEntry(String table, String column)
	{
		for(Entry en : this.entries)
        if(table.equalsIgnoreCase(en.table))
        if(column.equalsIgnoreCase(en.column))
			return en;
		return null;
	}
	public Entry getExistingEntry(String table, String column)
		throws Exception
	{
		try
		{
			for(Entry en : this.entries)
				if(table.equalsIgnoreCase(en.table))
					if(column.equalsIgnoreCase(en.column))
						return en;
			throw new Exception("Does not have entry");
		}
		catch(Exception ex) { ErrorLogger.logException(ex); throw ex; }
	}
	
	/**
	 * A new entry starts not valid with a default of 0, so applyValues writes 0 for it until it is
	 * marked valid.
	 */
	public Entry getOrCreateEntry(String table, String column)
		throws Exception
	{
		try
		{
			for(Entry en : this.entries)
				if(table.equalsIgnoreCase(en.table))
                if(column.equalsIgnoreCase(en.column))
				return en;
			this.addEntry(table, column, "", com.PecosCore.Data.DataType.Int,
				com.PecosCore.Data.DataType.Int, EchosDictTableModel.ModMethod.None, 1);
			Entry en = this.getExistingEntry(table, column);
			en.valid = false;
			en.defaultValue = 0;
			return en;
		}
		catch(Exception ex) { ErrorLogger.logException(ex); throw ex; }
	}
		
	/**
	 * If the pair exists, nothing is changed and the existing entry is returned, so the remaining
	 * arguments are ignored. A new entry goes to the end of the list. On failure the method logs
	 * the exception and returns null.
	 */
	public Entry addEntry(String table, String column, String echosHeader, 
		DataType headerType, DataType databaseType, ModMethod modMethod, int factor)
	{
		try
		{
			if(this.containsEntry(table, column)) return this.getExistingEntry(table, column);
			Entry en = new Entry();
			en.table = table;
			en.column = column;
			en.echosHeader = echosHeader;
			en.headerType = headerType;
			en.databaseType = databaseType;
			en.modMethod = modMethod;
			en.factor = factor;
			this.entries.add(en);
			if(this.autoRefresh) this.notifyChanged(true, true, null);
			return en;

		}
		catch(Exception ex) { ErrorLogger.logException(ex); return null; }
	}

	/**
	 * Each addEntry call here notifies on its own while autoRefresh is on. A pair already present
	 * keeps its current settings.
	 */
	public void addPecosDefaults(boolean isInline)
	{
		this.addEntry("Trace", "CdpX", "cdpx", DataType.Double, DataType.Double, ModMethod.None, 1);
		this.addEntry("Trace", "CdpY", "cdpy", DataType.Double, DataType.Double, ModMethod.None, 1);
		if(isInline)
		{
			this.addEntry("Trace", "Inline", "inline", DataType.Int, DataType.Int, ModMethod.None, 1);
			this.addEntry("Trace", "Crossline", "xline", DataType.Int, DataType.Int, ModMethod.None, 1);	
		}
		else this.addEntry("Trace", "Bin", "cdp", DataType.Int, DataType.Int, ModMethod.None, 1);	
		this.addEntry("Shot", "PointNumber", "shtstn", DataType.Int, DataType.Int, ModMethod.None, 1);
		this.addEntry("Shot", "LineNumber", "shtline", DataType.Int, DataType.Int, ModMethod.None, 1);
		this.addEntry("Shot", "PointIndex", "shot", DataType.Int, DataType.Int, ModMethod.None, 1);	
		this.addEntry("Receiver", "PointNumber", "recstn", DataType.Int, DataType.Int, ModMethod.None, 1);
		this.addEntry("Receiver", "LineNumber", "recline", DataType.Int, DataType.Int, ModMethod.None, 1);
		this.addEntry("Shot", "Easting", "shotx", DataType.Double, DataType.Double, ModMethod.None, 1);
		this.addEntry("Shot", "Northing", "shoty", DataType.Double, DataType.Double, ModMethod.None, 1);
		this.addEntry("Receiver", "Easting", "recx", DataType.Double, DataType.Double, ModMethod.None, 1);
		this.addEntry("Receiver", "Northing", "recy", DataType.Double, DataType.Double, ModMethod.None, 1);
		this.addEntry("Trace", "Offset", "offset", DataType.Int, DataType.Int, ModMethod.None, 1);
	}
	
	/**
	 * Names are matched exactly and case-sensitively. Only Flatirons and Pecos add entries.
	 */
	public void applyProfile(String name, boolean isInline)
	{
		if(name.equals("Flatirons")) this.addFlatironsDefaults();
		if(name.equals("Pecos")) this.addPecosDefaults(isInline);
	}

	public void addFlatironsDefaults()
	{
		try
		{
			this.addEntry("Trace", "Channel", "chan", DataType.Int, DataType.Int, ModMethod.None, 1);
			this.addEntry("Receiver", "Easting", "recx", DataType.Double, DataType.Double, ModMethod.None, 1);
			this.addEntry("Receiver", "Northing", "recy", DataType.Double, DataType.Double, ModMethod.None, 1);
			this.addEntry("Receiver", "Elevation", "relev", DataType.Float, DataType.Double, ModMethod.None, 1);
			this.addEntry("Receiver", "PointNumber", "recstn", DataType.Int, DataType.Int, ModMethod.None, 1);
			this.addEntry("Receiver", "LineNumber", "recline", DataType.Int, DataType.Int, ModMethod.None, 1);
			this.addEntry("Shot", "Easting", "shotx", DataType.Double, DataType.Double, ModMethod.None, 1);
			this.addEntry("Shot", "Northing", "shoty", DataType.Double, DataType.Double, ModMethod.None, 1);
			this.addEntry("Shot", "Elevation", "selev", DataType.Float, DataType.Double, ModMethod.None, 1);
			this.addEntry("Shot", "PointDepth", "shtdpth", DataType.Float, DataType.Double, ModMethod.None, 1);
			// Factor 0 is stored as given and raised to 1 the first time applyValues or
			// assignIndices runs.
			this.addEntry("Shot", "UpholeTime", "uphole", DataType.Float, DataType.Int, ModMethod.None, 0);
			this.addEntry("Shot", "PointNumber", "shtstn", DataType.Int, DataType.Int, ModMethod.None, 1);
			this.addEntry("Shot", "LineNumber", "shtline", DataType.Int, DataType.Int, ModMethod.None, 1);
			this.addEntry("Shot", "PointIndex", "shot", DataType.Int, DataType.Int, ModMethod.None, 1);
			this.addEntry("Shot", "FFID", "ffid", DataType.Int, DataType.Int, ModMethod.None, 1);
			// One more refresh and save after the batch, although each addEntry has already
			// notified.
			this.notifyChanged(true, true, null);
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }
	}

	/**
	 * Names follow ColumnIndex. An index outside it gives "Error".
	 */
	public String getColumnName(int column)
	{
		try
		{
			if(column == ColumnIndex.colTable) return "Table";
			if(column == ColumnIndex.colColumn) return "Column";
			if(column == ColumnIndex.colHeader) return "Echos Header";
			if(column == ColumnIndex.colDbType) return "Database type";
			if(column == ColumnIndex.colModMethod) return "Modification";
			if(column == ColumnIndex.colFactor) return "Factor";
			if(column == ColumnIndex.colValid) return "Value valid";
			if(column == ColumnIndex.colDefault) return "Default value";
			if(column == ColumnIndex.colHeaderTest) return "Test: Header value";
			if(column == ColumnIndex.colDbTest) return "Test: Database value";			
			return "Error";
		}
		catch(Exception ex)
		{
			ErrorLogger.logException(ex);
			return "Error";
		}
	}
	
	public int getRowCount() 
	{ 
		if(!this.loaded) return 0; else  
			return this.entries.size();
	}
	
	public boolean extendedColumns = true;
	
	/**
	 * Without extended columns, the last two, the test columns, are not shown.
	 */
	public int getColumnCount() 
	{ 
		if(this.extendedColumns)
			return ColumnIndex.colCount;
		else
			return ColumnIndex.colCount - 2;
	}
	/**
	 * The valid column reports Boolean, so the table can show a check box for the Boolean that
	 * getValueAt returns.
	 */
	public Class getColumnClass(int columnIndex) { if(columnIndex == ColumnIndex.colValid) return Boolean.class; return String.class; }
	public boolean isCellEditable(int row, int column) 
	{ 
		if(column == ColumnIndex.colHeaderTest) return false;
		if(column == ColumnIndex.colDbTest) return false;			
		return true;
	}
	/**
	 * Edits are ignored until the model is loaded. A Boolean only sets the valid flag. A String
	 * sets the field for its column, and empty text is ignored. An unparsable number or a row out
	 * of range throws; the exception is logged and the entry and file stay unchanged.
	 */
	public void setValueAt(Object value, int row, int column)
	{
		try
		{
			if(!this.loaded) return;
			if(value == null) return;
			Entry en = this.entries.get(row);
			if(value instanceof Boolean)
			{
				boolean val = (boolean) (Boolean) value;
				if(column == ColumnIndex.colValid)
				{
					en.valid = val;
					this.notifyChanged(true, true, null);
				}
				return;
			}
			if(!(value instanceof String)) return;
			String val = (String) value;
			if(val.length() < 1) return;
			if(column == ColumnIndex.colTable) en.table = val;
			if(column == ColumnIndex.colHeader) en.echosHeader = val;
			// The name is sanitized twice, first without the flag and then with it; readEntries
			// applies only the flagged form.
			if(column == ColumnIndex.colColumn) { val = NumberFormatter.sanitize(val); val = NumberFormatter.sanitize(val, true); en.column = val; }
			// Type and method texts are matched against their descriptions, in the same form
			// getValueAt shows them.
			if(column == ColumnIndex.colDbType) en.databaseType = DataType.typeFromDescription(val);
			if(column == ColumnIndex.colModMethod) en.modMethod = ModMethod.modFromDescription(val);
			if(column == ColumnIndex.colFactor) en.factor = Integer.parseInt(val);
			if(column == ColumnIndex.colDefault) en.defaultValue = Double.parseDouble(val);

			this.notifyChanged(true, true, null);
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }
	}
	
	public Object getValueAt(int row, int column) 
	{
		try
		{
			if(!this.loaded) return "";
			Entry en = this.entries.get(row);
			if(column == ColumnIndex.colTable) return en.table;
			if(column == ColumnIndex.colColumn) return en.column;
			if(column == ColumnIndex.colHeader) return en.echosHeader;
			if(column == ColumnIndex.colDbType) return en.databaseType.Description;
			if(column == ColumnIndex.colModMethod) return en.modMethod.Description;
			// The factor shows only for the divide and remainder methods, where applyValues uses
			// it. Other methods show blank.
			if(column == ColumnIndex.colFactor)
			{
				if(en.modMethod == ModMethod.FactorDivide || en.modMethod == ModMethod.FactorRemainder)
					return Integer.toString(en.factor);
				else
					return "";
			}
			if(column == ColumnIndex.colValid) return en.valid;
			if(column == ColumnIndex.colDefault) return Double.toString(en.defaultValue);
			if(column == ColumnIndex.colHeaderTest) return en.headerTestValue;
			if(column == ColumnIndex.colDbTest) return en.databaseTestValue;
			return "Error";
		}
		catch(Exception ex) { ErrorLogger.logException(ex); return "Error"; }
	}

	/**
	 * Last values passed to loadHeaderValues, kept so every later refresh can recompute the test
	 * columns.
	 */
	protected HashMap<String, Object> headerValues = new HashMap<String, Object>();
	/**
	 * A negative trace index means no trace is selected, and the test columns stay blank.
	 */
	protected long traceIndex = -999;
	protected String headerStatus = "";
	protected String databaseStatus = "";

	/**
	 * Clears the test columns. When values is non-null and traceIndex is at least 0, it stores
	 * both and recomputes the tests. Otherwise the index stays negative, so later refreshes leave
	 * the test columns empty.
	 */
	public void loadHeaderValues(HashMap<String, Object> values, long traceIndex)
	{
		try
		{
			this.traceIndex = -999999;
			for(Entry en : this.entries) { en.databaseTestValue = ""; en.headerTestValue = ""; }
			
			if(values == null) { this.fireTableDataChanged(); return;  }
			if(traceIndex < 0) { this.fireTableDataChanged(); return; }			
			this.traceIndex = traceIndex;
			// Status texts count traces from 1, so index 0 shows as 1.
			this.headerStatus = "QC: Header value, " + Long.toString(this.traceIndex + 1);
			this.databaseStatus = "QC: Database value, " + Long.toString(this.traceIndex + 1);
			this.headerValues = values;
			this.refreshHeaders();
			this.fireTableDataChanged();
		}
		catch(Exception ex) { ErrorLogger.logException(ex); }
	}
}
