/*
 * Finds rows of one database table that share the same values in up to three user-chosen integer
 * columns, and lets the user inspect them. findDuplicates runs a SELECT * into queryResult and
 * scans every row. It buckets each row by its value triple in groupMap, and lists each triple seen
 * in two or more rows, sorted, in the group table. Selecting a group fills the row table with that
 * group's rows and all their columns. Selecting one of those rows loads the pick-store traces
 * carrying that row's id into the bottom table. For the Shot or Receiver table of the project's
 * geometry database, a Duplicate column is also written: 1 on every repeat row and 0 elsewhere.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.VolumeSource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * The top half holds the column combos and buttons on the left, with the group and row tables side
 * by side on the right; the bottom half holds the trace table.
 */
public class DuplicateEntryWidget
	extends JSplitPane
	implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener, ItemListener, ListSelectionListener
{


	protected String tableName;
	/**
	 * Derived by appending "ID" to the table name, for example "Shot" gives "ShotID"; valueChanged
	 * reads each row's id from this column and filters the pick store by it.
	 */
	protected String idColumn;
	/**
	 * Both flags are cleared by reloadColumns.
	 */
	protected boolean columnsLoaded = false;
	protected boolean duplicatesFound = false;

	/**
	 * Column names fetched from the database; after column1Combo receives them, entry 0 is
	 * replaced before the other two combos are filled.
	 */
	protected ArrayList<String> columnNames = null;
	protected VolumeSource dataType;
	protected Database database;

	/**
	 * Result of the last findDuplicates scan; the row indices in every DuplicateGroup point into
	 * this table, and it stays null until the first search, which valueChanged checks before
	 * acting.
	 */
	protected DataTable queryResult;
	protected ScrollTable groupTable = new ScrollTable();
	protected ScrollTable rowTable = new ScrollTable();
	protected ScrollTable traceTable = new ScrollTable();

	protected ComboStringListWrapper column1Combo = new ComboStringListWrapper();
	protected ComboStringListWrapper column2Combo = new ComboStringListWrapper();
	protected ComboStringListWrapper column3Combo = new ComboStringListWrapper();
	protected JButton findButton;
	protected JButton reloadButton;


	//*************************************************************************
	//** Constructor
	//*************************************************************************
	/** Creates a new instance of this class. */

	public DuplicateEntryWidget(Database database, String tableName, VolumeSource dataType)
	{
		// The vertical split puts the controls and the two result tables on top and the trace
		// table below.
		super(JSplitPane.VERTICAL_SPLIT);

		try{
			this.database = database;
			this.dataType = dataType;
			this.tableName = tableName;
			this.idColumn = tableName + "ID";

			JSplitPane topSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			LinearLayoutWidget left = LinearLayoutWidget.create(0, null);

			GridLayoutWidget comboWidget = left.addGrid(0, 0);
			comboWidget.addRow(0, new JLabel("Column 1:"), column1Combo);
			comboWidget.addRow(1, new JLabel("Column 2:"), column2Combo);
			comboWidget.addRow(2, new JLabel("Column 3:"), column3Combo);
			// Both buttons send their events to this widget, and actionPerformed tells them apart
			// by comparing the event source.
			reloadButton = left.addButton("Reload columns", this, 0);
			findButton = left.addButton("Find duplicates", this, 0);

			left.addSpacing(10);

			topSplit.setLeftComponent(left);

			LinearLayoutWidget right = LinearLayoutWidget.createHorizontal(0, null);

			right.addComponent(groupTable, 4);
			right.addComponent(rowTable, 6);

			topSplit.setRightComponent(right);

			setTopComponent(topSplit);
			setBottomComponent(traceTable);

			LayoutHelper.applyLayout(this, -2, null, true);
			// Single selection means getSelectedRow identifies exactly one group or row; both
			// selection models report to valueChanged, which branches on which model fired.
			groupTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			groupTable.getTable().getSelectionModel().addListSelectionListener(this);

			rowTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			rowTable.getTable().getSelectionModel().addListSelectionListener(this);

			// The combos are filled at construction, so a column is selected before the first
			// search.
			reloadColumns();

		}catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}


	public void onChange(Object sourceTab, Object hint)
	{
	}


	//*************************************************************************
	//** onBroadcast()
	//*************************************************************************
	/** Reloads the column options when the project version changes or the
	 * columns are modified.
	 */

	public void onBroadcast(Broadcaster.BroadcastEvent type, Object source, Object hint)
	{
		try{
			// Only a project version change or a column change can alter the table's columns, so
			// every other event is ignored.
			if (type != Broadcaster.BroadcastEvent.ProjectVersionChanged
				&& type != Broadcaster.BroadcastEvent.ColumnsModified)
				return;

			reloadColumns();

		}catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}


	//*************************************************************************
	//** class DuplicateGroup
	//*************************************************************************
	/** Groups record indices that have the same values in up to three integer
	 * columns in this project data structure.
	 */

	protected class DuplicateGroup
	{
		/**
		 * The grouping key; value2 and value3 stay 0 when the second or third column is not in
		 * use.
		 */
		public int value1;
		public int value2;
		public int value3;
		/**
		 * Indices into queryResult in scan order; the first entry is the row that created the
		 * group.
		 */
		public ArrayList<Integer> rowIndices = new ArrayList<Integer>();


	//*************************************************************************
	//** Constructor
	//*************************************************************************
	/** Creates a new instance of this class.
	 *@param r The row index at which these values were found
	 */

		public DuplicateGroup(int v1, int v2, int v3, int r)
		{
			value1 = v1;
			value2 = v2;
			value3 = v3;
			rowIndices.add(r);
		}


	//*************************************************************************
	//** addRow()
	//*************************************************************************
	/** Adds a row index to the list of rows where these values occur. */

		public void addRow(int r)
		{
			rowIndices.add(r);
		}

	}
	//End of class DuplicateGroup


	protected SpatialGrid<DuplicateGroup> groupMap = new SpatialGrid<DuplicateGroup>();

	//*************************************************************************
	//** class DuplicateGroupComparator
	//*************************************************************************
	/** Sorts DuplicateGroup objects by increasing values of value1. If there
	 * is a tie, then value2 is compared. If still tied, then value3 is
	 * compared.
	 */

	public static class DuplicateGroupComparator
		implements Comparator
	{


	//*************************************************************************
	//** compare()
	//*************************************************************************
	/** Compares two DuplicateGroup objects.
	 *@return -1 if o1 comes first, 1 if o2 comes first, or zero if equivalent.
	 */

		@Override
		public int compare(Object o1, Object o2)
		{
			// Delegates to compareGroups after casting both arguments.
			return compareGroups((DuplicateGroup)o1, (DuplicateGroup)o2);
		}


	//*************************************************************************
	//** compareGroups()
	//*************************************************************************
	/** Compares two DuplicateGroup objects.
	 *@return -1 if g1 comes first, 1 if g2 comes first, or zero if equivalent.
	 */

		public int compareGroups(DuplicateGroup g1, DuplicateGroup g2)
		{
			// Lexicographic order on the three values, for example (3,1,0) sorts before (3,2,0),
			// and (3,2,0) before (4,0,0).
			try{
				if (g1.value1 < g2.value1)
					return -1;
				else if (g1.value1 > g2.value1)
					return 1;

				if (g1.value2 < g2.value2)
					return -1;
				else if (g1.value2 > g2.value2)
					return 1;

				if (g1.value3 < g2.value3)
					return -1;
				else if (g1.value3 > g2.value3)
					return 1;

			}catch (Exception ex){
				ErrorLogger.log(ex);
			}
			// Reached when all three values are equal, or when an exception was logged.
			return 0;
		}


	}
	//End of class DuplicateGroupComparator


	//*************************************************************************
	//** class DuplicateGroupTableModel
	//*************************************************************************
	/** Provides a model for display of one or more groups of potential
	 * duplicate record indices.  Has four columns: one for each of up to three
	 * integer columns of an input data table, and one showing the count of
	 * included records.
	 */

	protected class DuplicateGroupTableModel
		extends AbstractTableModel
	{
		/**
		 * Set by findDuplicates to the name chosen in the first combo.
		 */
		public String keyColumnName = "";
		/**
		 * Replaced with a column name only when the second (or, for the next field, third) combo
		 * selects a real column.
		 */
		public String secondColumnName = "Not used";
		public String thirdColumnName = "Not used";
		/**
		 * Holds only groups with at least two rows; findDuplicates adds each group once, when its
		 * second row is found.
		 */
		public ArrayList<DuplicateGroup> groups = new ArrayList<DuplicateGroup>();


	//*************************************************************************
	//** isCellEditable()
	//*************************************************************************
	/** Returns false.
	 */

		@Override
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}


	//*************************************************************************
	//** isAllowed()
	//*************************************************************************
	/** Returns true. */

		public boolean isAllowed(String className)
		{
			return true;
		}


	//*************************************************************************
	//** getColumnName()
	//*************************************************************************

		@Override
		public String getColumnName(int col)
		{
			try{
				// Columns 0 to 2 are the key columns, and column 3 is the number of rows in the
				// group.
				if (col == 0)
					return keyColumnName;
				else
				if (col == 1)
					return secondColumnName;
				else
				if (col == 2)
					return thirdColumnName;
				else
				if (col == 3)
					return "Duplicate count";
			}
			catch (Exception ex){
				ErrorLogger.log(ex);
				return "Error";
			}
			// Any column index outside 0..3 gives "ERROR".
			return "ERROR";
		}


	//*************************************************************************
	//** getRowCount()
	//*************************************************************************

		@Override
		public int getRowCount()
		{
			if (groups == null)
				return 0;

			return groups.size();
		}


	//*************************************************************************
	//** getColumnCount()
	//*************************************************************************

		@Override
		public int getColumnCount()
		{
			// Always four columns, even when fewer key columns are used; unused key columns
			// display 0.
			return 4;
		}


	//*************************************************************************
	//** getValueAt()
	//*************************************************************************
	/** Returns values for the four columns.
	 */

		@Override
		public Object getValueAt(int row, int col)
		{
			try{
				// Values are returned as strings; column 3 is the size of the group's row list,
				// for example 3 for a triple found in three rows.
				if (col == 0)
					return Integer.toString(groups.get(row).value1);
				else
				if (col == 1)
					return Integer.toString(groups.get(row).value2);
				else
				if (col == 2)
					return Integer.toString(groups.get(row).value3);
				else
				if (col == 3)
					return Integer.toString(
						groups.get(row).rowIndices.size());
			}
			catch (Exception ex){
				ErrorLogger.log(ex);
				return "Error";
			}
			return "ERROR";
		}
	}
	//End of class DuplicateGroupTableModel


	protected DuplicateGroupTableModel groupTableModel = new DuplicateGroupTableModel();

	//*************************************************************************
	//** class DuplicateRowsTableModel
	//*************************************************************************
	/** Provides a model for display of one or more rows with the same values.
	 * Each row is specified by its index in input data table. All are displayed
	 * to facilitate comparison of the values.
	 */

	protected class DuplicateRowsTableModel
		extends AbstractTableModel
	{
		/**
		 * showGroup assigns the selected group's own list here, not a copy.
		 */
		public ArrayList<Integer> rowIndices;
		public DataTable queryData;


	//*************************************************************************
	//** isCellEditable()
	//*************************************************************************
	/** Returns false.
	 */

		@Override
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}


	//*************************************************************************
	//** getColumnName()
	//*************************************************************************

		@Override
		public String getColumnName(int col)
		{
			try{

				// Column names come from the query result, so the row table shows every column of
				// the searched table.
				return queryData.getColumnName(col);

			}catch (Exception ex){
				ErrorLogger.log(ex);
			}
			return "Error";
		}


	//*************************************************************************
	//** getRowCount()
	//*************************************************************************

		@Override
		public int getRowCount()
		{
			try{
				return rowIndices.size();

			}catch (Exception ex){
				ErrorLogger.log(ex);
			}
			return 0;
		}


	//*************************************************************************
	//** getColumnCount()
	//*************************************************************************

		@Override
		public int getColumnCount()
		{
			try{
				return queryData.getColumnCount();

			}catch (Exception ex){
				ErrorLogger.log(ex);
			}
			return 0;
		}


	//*************************************************************************
	//** getValueAt()
	//*************************************************************************
	/** Returns values for the displayed table.
	 */

		@Override
		public Object getValueAt(int displayRow, int col)
		{
			try{
				// Maps a display row to a queryResult row; with rowIndices [2, 7, 9], display row
				// 1 reads data row 7.
				int row = rowIndices.get(displayRow).intValue();
				return queryData.getString(row, col);
			}
			catch (Exception ex){
				ErrorLogger.log(ex);
				return "Error";
			}
		}
	}
	//End of class DuplicateRowsTableModel

	protected DuplicateRowsTableModel rowTableModel = null;

	//*************************************************************************
	//** showGroup()
	//*************************************************************************
	/** Shows the group of duplicate rows with the specified group index.
	 */

	protected void showGroup(int groupIndex)
	{

		try{

			// The row table is blanked first, so a negative index (such as -1 when the group
			// selection clears) or an index past the group list leaves it empty.
			rowTable.getTable().setModel(new DefaultTableModel());
			if (groupIndex < 0)
				return;

			if (groupIndex >= groupTableModel.groups.size())
				return;

			// A fresh model is built on each call so the table picks up the new group's rows and
			// the current queryResult.
			rowTableModel = new DuplicateRowsTableModel();

			rowTableModel.rowIndices = groupTableModel.groups.get(groupIndex).rowIndices;
			rowTableModel.queryData = queryResult;

			rowTable.getTable().setModel(rowTableModel);

		}catch (Exception ex){
			ErrorLogger.log(ex);
		}

	}


	//*************************************************************************
	//** findDuplicates()
	//*************************************************************************
	/** Runs the query and displays grouped results.
	 */

	protected void findDuplicates()
	{

		try{

			// Clearing the map and replacing the group model keeps groups from an earlier search
			// from mixing with this one.
			groupMap.clear();

			groupTableModel = new DuplicateGroupTableModel();
			// Both tables are blanked; the group table is set again only if at least one duplicate
			// group is found.
			groupTable.getTable().setModel(new DefaultTableModel());
			rowTable.getTable().setModel(new DefaultTableModel());

			RefractionProject project = null;
			DataTable masterData = null;
			String idName = "";

			// Only the Shot and Receiver tables get a project and master table here; for any other
			// table both stay null and no Duplicate column is written.
			if (tableName.equalsIgnoreCase("Shot"))
			{
				idName = "ShotID";
				project = RefractionProject.getInstance();
				masterData = project.getShotTable();
			}

			if (tableName.equalsIgnoreCase("Receiver"))
			{
				idName = "ReceiverID";
				project = RefractionProject.getInstance();
				masterData = project.getReceiverTable();
			}

			boolean canAddDuplicateFlag = false;

			// Reference comparison: the flag column is written only when this widget was built on
			// the project's own geometry database.
			if (database == RefractionProject.getInstance().getGeometryDatabase())
			{
				if (project != null && masterData != null)
					canAddDuplicateFlag = true;
			}

			if (canAddDuplicateFlag)
			{
				try{
					// The column is added and every row is zeroed; a failure here is printed and
					// the search still goes ahead.
					database.addColumn(tableName, "Duplicate", com.PecosCore.Data.DataType.Int);
					database.execute("UPDATE " + tableName + " SET DUPLICATE = 0");
				}catch (Exception ex2){
					ex2.printStackTrace();
				}
			}

			// Every column is fetched so the row table can show the full records.
			String sql = "SELECT * FROM " + tableName;


			queryResult = database.queryTable(tableName, sql, ColumnNames.DEFAULT);

			// -9999 marks a column as not used; later code tests for >= 0.
			int duplicateFlagColumn = -9999;
			int col1Index = -9999;
			int col2Index = -9999;
			int col3Index = -9999;

			if (canAddDuplicateFlag)
			{
				// The flag is set only if the queried table really contains the Duplicate column.
				if (queryResult.hasColumn("Duplicate"))
					duplicateFlagColumn = queryResult.getColumnIndex("Duplicate");

			}

			// The first column is always used; index 0 of combos 2 and 3 is the "Do not use this
			// column" entry, hence their >= 1 tests.
			String col1Name = column1Combo.getSelectedString();
			col1Index = queryResult.getColumnIndex(col1Name);
			groupTableModel.keyColumnName = col1Name;

			if (column2Combo.getSelectedIndex() >= 1)
			{
				String col2Name = column2Combo.getSelectedString();
				col2Index = queryResult.getColumnIndex(col2Name);
				groupTableModel.secondColumnName = col2Name;

				// A third column is looked at only when a second one is in use.
				if (column3Combo.getSelectedIndex() >= 1)
				{
					String col3Name = column3Combo.getSelectedString();
					col3Index = queryResult.getColumnIndex(col3Name);
					groupTableModel.thirdColumnName = col3Name;
				}
			}

			DuplicateGroup group = null;

			// Worked example with one column holding [5, 3, 5, 5]. Row 0 creates group 5 and row 1
			// creates group 3. Row 2 finds group 5 with one row, lists it and makes it [0, 2]. Row
			// 3 appends to give [0, 2, 3]. The flag ends as 0, 0, 1, 1.
			for (int r=0; r<queryResult.getRowCount(); r++)
			{
				int value1 = 0;
				int value2 = 0;
				int value3 = 0;
				value1 = queryResult.getInt(r, col1Index);

				if (col2Index >= 0)
					value2 = queryResult.getInt(r, col2Index);
				if (col3Index >= 0)
					value3 = queryResult.getInt(r, col3Index);

				// Each row starts at 0, so the first occurrence of a triple keeps 0 and only later
				// occurrences get 1.
				if (duplicateFlagColumn >= 0)
					queryResult.setInt(r, duplicateFlagColumn, 0);

				if (groupMap.contains(value1, value2, value3))
				{
					if (duplicateFlagColumn >= 0)
						queryResult.setInt(r, duplicateFlagColumn, 1);

					group = groupMap.get(value1, value2, value3);
					// A size of 1 means this is the group's second row, so the group joins the
					// displayed list exactly once.
					if (group.rowIndices.size() == 1)
						groupTableModel.groups.add(group);

					group.addRow(r);
				}
				else
				{
					group = new DuplicateGroup(value1, value2, value3, r);
					groupMap.put(group, value1, value2, value3);
				}
			}

			if (duplicateFlagColumn >= 0)
			{
				try{
					// The flag column is written back to the database, and the project reloads its
					// tables to see the new values.
					database.saveColumn(queryResult, "Duplicate");
					RefractionProject.getInstance().reloadTables();
				}catch (Exception ex1){
					ex1.printStackTrace();
				}
			}

			// Groups are sorted by value1, value2 and then value3 before display; with no
			// duplicates the group table stays blank.
			if (groupTableModel.groups.size() >= 1)
			{
				Collections.sort(groupTableModel.groups, new DuplicateGroupComparator());
				groupTable.getTable().setModel(groupTableModel);
			}

		}catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}


	//*************************************************************************
	//** reloadColumns()
	//*************************************************************************
	/** Reloads the column options of the three combos.
	 */

	protected void reloadColumns()
	{
		try{

			// Both flags are reset each time the columns are reloaded.
			columnsLoaded = false;
			duplicatesFound = false;

			columnNames = database.getColumnNames(tableName);
			column1Combo.setItems(columnNames);
			// Entry 0 now means "not used" for combos 2 and 3, so the table's first column name is
			// not offered there, and findDuplicates skips a combo whose selected index is 0.
			columnNames.set(0, "Do not use this column");
			column2Combo.setItems(columnNames);
			column3Combo.setItems(columnNames);

		}catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}


	//*************************************************************************
	//** valueChanged()
	//*************************************************************************
	/** Method required for ListSelectionListener interface.  Shows the rows of
	 * the selected group, or the traces of the selected row.
	 */

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try{

			// A group selection shows that group's rows; control then reaches the next check,
			// which returns because the source is not the row table's model.
			if (e.getSource() == groupTable.getTable().getSelectionModel())
			{
				if (queryResult == null)
					return;

				int index = groupTable.getTable().getSelectedRow();
				showGroup(index);
			}

			if (e.getSource() != rowTable.getTable().getSelectionModel())
				return;

			if (queryResult != null)
			{
				// Returning on -1 covers the selection clearing when showGroup installs a new row
				// model.
				int displayRow = rowTable.getTable().getSelectedRow();
				// the selection is cleared when another group is shown
				if (displayRow < 0)
					return;

				// The display row is mapped back to the queryResult row, and that row's id is read
				// from idColumn.
				int row = rowTableModel.rowIndices.get(displayRow).intValue();
				int idIndex = queryResult.getColumnIndex(idColumn);
				int id = queryResult.getInt(row, idIndex);

				DataSet traceData = new DataSet();
				// A range from id to id loads only the traces whose id column equals this row's
				// id.
				RefractionProject.getInstance().getPickStore().loadRange(traceData, idColumn, id, id);
				DataTable traceTable = EnsembleUtil.toDataTable(traceData, "Trace");
				// "this." is needed because a local variable of the same name holds the converted
				// trace data.
				this.traceTable.getTable().setModel(new EditableHeaderTableModel(traceTable));
			}

		}catch (Exception ex){
			ErrorLogger.log(ex);
		}

	}


	//*************************************************************************
	//** itemStateChanged()
	//*************************************************************************
	/** Method required for interface. */

	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}


	//*************************************************************************
	//** actionPerformed()
	//*************************************************************************
	/** Responds to button presses.
	 */

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		try{
			RefractionProject project = RefractionProject.getInstance();

			if (evt.getSource() == findButton)
			{
				// Each press reruns the whole search with the current combo selections.
				findDuplicates();
				return;
			}
			if (evt.getSource() == reloadButton)
			{
				reloadColumns();
				return;
			}
		}catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}
}
//End of class DuplicateEntryWidget
