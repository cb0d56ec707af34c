/*
 * Keeps a list of pick display settings (name, colour, marker size and shape, show and required
 * flags) and exposes it as a five-column Swing table model through a lazily created singleton. The
 * list is loaded from picks.desc in the user's home directory when the singleton is first built.
 * saveToFile rewrites that file whenever syncWithTrace changes the list or a table cell is edited.
 * syncWithTrace reconciles the list with the FBP_ trace header columns of a data set and then
 * rebuilds that data set's marker set from it, while cell edits notify the listeners broadcaster.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.data.MarkerSet;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.Windows.Markers.MarkerShape;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

// this class stores the model for the pick properties table
@SuppressWarnings("serial")
public class PickTableModel 
extends AbstractTableModel {
	/**
	 * setValueAt notifies these listeners after each save, passing this model as the source.
	 */
	protected ActionBroadcaster listeners = new ActionBroadcaster();
	public ActionBroadcaster getListeners() {
		return this.listeners;
	}
	/**
	 * Leaves the list empty when the file is missing, its first int is not 9364 or its version is
	 * not 1000; exceptions are swallowed, so a truncated file keeps only the entries read before
	 * the failure.
	 */
	private PickTableModel() {
		try {
			String userDirectory = AppContext.getInstance().getHomeDirectory();
			String fileName = userDirectory + "/picks.desc";
			if (FileUtils.fileExists(fileName) == false) {
				return;
			}
			RandomAccessFile inputFile = new RandomAccessFile(fileName, "rw");
			int checkID = inputFile.readInt();
			if (checkID != 9364) {
				inputFile.close();
				return;
			}
			int versionID = inputFile.readInt(); 
			
			// read version 1000
			if (versionID == 1000) {
				int pickCount = inputFile.readInt();
				for (int i = 0; i < pickCount; i++) {
					PickEntry newPick = new PickEntry();
					newPick.name = inputFile.readUTF();
					newPick.size = inputFile.readInt();
					newPick.show = inputFile.readBoolean();
					newPick.required = inputFile.readBoolean();
					int R = inputFile.readInt();
					int G = inputFile.readInt();
					int B = inputFile.readInt();
					newPick.color = new Color(R, G, B);
					int shapeID = inputFile.readInt();
					// The shape is stored as its enum ordinal, so reordering MarkerShape constants
					// changes how saved files load, and an out-of-range ordinal throws and ends
					// loading.
					newPick.shape = MarkerShape.values()[shapeID];
					// order is not stored in the file, so every loaded entry keeps the default
					// order of 0.
					this.picks.add(newPick);
				}
			}
			inputFile.close();
		}
		catch (Exception e) {
		}
	}
	
	// this is the singleton
	static protected PickTableModel instance;
	
	// this method returns the singleton...
	static public PickTableModel getInstance() {
		try {
			// Created on the first call, which is also when the saved file is read; later calls
			// return the same object.
			if (PickTableModel.instance == null) {
				PickTableModel.instance = new PickTableModel();
			}
			return PickTableModel.instance;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// this class stores a single pick entry
	static public class PickEntry {
		public String name = "";
		public Color color = Color.RED;
		public int size = 9;
		public MarkerShape shape = MarkerShape.FilledOval;
		public boolean show = false;
		public boolean required = false;
		/**
		 * Sort key for PickOrderComparator; this class only ever sets it to 0.
		 */
		public int order = 0;
	}
	// this class sorts pick entries by their order
	public static class PickOrderComparator 
	implements Comparator {
		/**
		 * Sorts ascending by order; equal values compare as 0, so entries with the default order
		 * tie.
		 */
		public int compareByOrder(PickEntry option1, PickEntry option2) {
			try {
				if (option1.order < option2.order) return -1;
				if (option1.order > option2.order) return 1;
				return 0;
			}
			catch (Exception e) {
				ErrorLogger.logError(e);
				return 0;
			}
		}
		
		@Override
		public int compare(Object arg0, Object arg1) {
			// The casts sit outside the try block, so an argument that is not a PickEntry throws
			// ClassCastException to the caller.
			return this.compareByOrder((PickEntry)arg0, (PickEntry)arg1);
		}
	}
	/**
	 * Table row i is element i of this list; getRowCount and getValueAt read it directly.
	 */
	public ArrayList<PickEntry> picks = new ArrayList<PickEntry>();
	
	// these constants are the properties table column indices
	public class PickColumns {
		public static final int COLUMN_NAME = 0;
		public static final int COLUMN_SHOW = 1;
		public static final int COLUMN_COLOR = 2;
		public static final int COLUMN_SIZE = 3;
		public static final int COLUMN_REQUIRED = 4;
		/**
		 * getColumnCount returns 5, so the table uses indices 0 to 4 and COLUMN_EXTRA lies past
		 * the last column.
		 */
		public static final int COLUMN_EXTRA = 5;
	}
	protected int rowCursor = 0;
	
	// this method syncs the table model with the pick properties of the current data set
	public void syncWithTrace(DataSet data) {
		try {
			// A null or empty data set leaves the list, the file and the markers untouched.
			if (data == null) return;
			if (data.getTraceCount() < 1) return;
			boolean modified = false;
			// flag any picks that no longer exist in the current data set
			for (int i = this.picks.size()-1; i >= 0; i--) {
				PickEntry entry = this.picks.get(i);
				if (data.getHeaderSchema().hasColumn("Trace", entry.name) == false) {
					modified = true;
				}
			}
			// add any new pick that was added to the current data set
			ArrayList<String> prefixListString = data.getHeaderSchema().getColumnsWithPrefix("Trace", "FBP_");
			// Names match case-insensitively; an existing entry only has its show flag refreshed
			// from the marker set and keeps its colour, size and shape.
			for (String prefixString: prefixListString) {
				boolean foundPick = false;
				for (PickEntry entry: this.picks) {
					if (prefixString.equalsIgnoreCase(entry.name) == true) {
						foundPick = true;
						entry.show = data.getMarkerSet().isVisible(prefixString);
					}
				}
				if (foundPick == false) {
					PickEntry newPick = new PickEntry();
					newPick.name = prefixString;
					newPick.show = data.getMarkerSet().isVisible(prefixString);
					newPick.shape = MarkerShape.FilledOval;
					newPick.order = 0;
					// FBP_User and FBP_PriorPick are marked required, so they are drawn even when
					// hidden; every other new pick is green and optional.
					if (prefixString.equalsIgnoreCase("FBP_User") == true) {
						newPick.color = Color.CYAN;
						newPick.required = true;
					}
					else if (prefixString.equalsIgnoreCase("FBP_PriorPick") == true) {
						newPick.color = Color.MAGENTA;
						newPick.shape = MarkerShape.X;
						newPick.size = 9;
						newPick.required = true;
					}
					else {
						newPick.color = Color.GREEN;
						newPick.required = false;
					}
					this.picks.add(newPick);
					modified = true;
				}
			}
			// update the table rows
			this.rowCursor = 0;
			// remove entries where the pick columns was not found
			for (int i = this.picks.size()-1; i >= 0; i--) {
				PickEntry entry = this.picks.get(i);
				if (data.getHeaderSchema().hasColumn("Trace", entry.name) == false) {
					this.picks.remove(i);
					modified = true;
				}
			}
			// commit the picks list to file if it was modified
			if (modified == true) {
				// Skips the file write when the list already matches the data set.
				this.saveToFile();
			}
			// this must be called to refresh the table GUI
			this.fireTableStructureChanged();
			this.fireTableDataChanged();
			// update the pick marker list of the data set
			MarkerSet markers = data.getMarkerSet();
			// The marker set is cleared and rebuilt, so only entries that are shown or required
			// keep a marker.
			markers.clear();
			for (PickEntry entry: this.picks) {
				if (entry.show == false && entry.required == false) {
					continue;
				}
				markers.addMarker(entry.name, entry.color, entry.size, entry.shape);
			}
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	
	// this method saves the current list of picks to a file
	public void saveToFile() {
		try {
			String userDirectory = AppContext.getInstance().getHomeDirectory();
			String fileName = userDirectory + "/picks.desc";
			RandomAccessFile outputFile = new RandomAccessFile(fileName, "rw");
			int idField = 9364;
			int versionField = 1000;
			// The layout is the magic int 9364, the version int 1000, the entry count, then for
			// each entry the UTF name, size, show, required, red, green, blue and shape ordinal,
			// in the same order the constructor reads them.
			outputFile.writeInt(idField);
			outputFile.writeInt(versionField);
			// write version 1000
			if (versionField == 1000) {
				outputFile.writeInt(this.picks.size());
				for (PickEntry pick: this.picks) {
					outputFile.writeUTF(pick.name);
					outputFile.writeInt(pick.size);
					outputFile.writeBoolean(pick.show);
					outputFile.writeBoolean(pick.required);
					outputFile.writeInt(pick.color.getRed());
					outputFile.writeInt(pick.color.getGreen());
					outputFile.writeInt(pick.color.getBlue());
					outputFile.writeInt(pick.shape.ordinal());
				}
			}
			outputFile.close();
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	
	@Override
	public boolean isCellEditable(int row, int column) 	{
		// Name and Required are read-only; Show, Color and Size can be edited.
		if (column == PickColumns.COLUMN_NAME) return false; 
		if (column == PickColumns.COLUMN_REQUIRED) return false; 
		return true; 
	}
	
	@Override
	public String getColumnName(int col) {
		try {
			if (col == PickColumns.COLUMN_NAME) return "Name";
			if (col == PickColumns.COLUMN_SHOW) return "Show";
			if (col == PickColumns.COLUMN_COLOR) return "Color";
			if (col == PickColumns.COLUMN_SIZE) return "Size";
			if (col == PickColumns.COLUMN_REQUIRED) return "Required";
			return "Error";
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
			return "Error";
		}
	}
	
	@Override
	public Class getColumnClass(int columnIndex) {
		try {
			if (columnIndex == PickColumns.COLUMN_COLOR) return Color.class;
			if (columnIndex == PickColumns.COLUMN_SHOW) return Boolean.class;
			if (columnIndex == PickColumns.COLUMN_REQUIRED) return Boolean.class;
			return String.class;
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
			return String.class;
		}
	}
	@Override
	public int getRowCount() {
		return this.picks.size();
	}

	@Override
	public int getColumnCount() {
		return 5;
	}
	@Override
	public void setValueAt(Object value, int row, int col) {
		try {
			// A null value is ignored, with no save and no notification.
			if (value == null) return;
			PickEntry entry = this.picks.get(row);
			if (col == PickColumns.COLUMN_COLOR && value instanceof Color) {
				entry.color = (Color)value;
			}
			if (col == PickColumns.COLUMN_SHOW && value instanceof Boolean) {
				entry.required = (Boolean)value;
			}
			if (col == PickColumns.COLUMN_SIZE) {
				// Size text is parsed and clamped to 5 to 25, so "30" stores 25 and "2" stores 5;
				// non-numeric text throws, is logged, and nothing is saved.
				entry.size = Integer.parseInt((String)value);
				entry.size = Math.max(5, entry.size);
				entry.size = Math.min(25, entry.size);
			}
			// Every accepted edit rewrites the whole file before the listeners are told.
			this.saveToFile();
			this.listeners.notifyListeners(this, null);
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		try {
			PickEntry entry = this.picks.get(row);
			if (col == PickColumns.COLUMN_NAME) return entry.name;
			if (col == PickColumns.COLUMN_SHOW) return entry.required;
			if (col == PickColumns.COLUMN_COLOR) return entry.color;
			if (col == PickColumns.COLUMN_SIZE) return Integer.toString(entry.size); 
			if (col == PickColumns.COLUMN_REQUIRED) return entry.show; 
			return "error";
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
			return "error";
		}
	}
}
