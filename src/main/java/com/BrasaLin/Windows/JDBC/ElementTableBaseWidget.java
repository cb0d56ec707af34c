/*
 * Browses one database table as a horizontal split pane, with a column list and column, import and
 * export menus on the left and a query builder above a result table on the right. Changes to the
 * column list, sort controls and filter controls rebuild the SELECT text in sqlField through
 * updateQueryText. runQuery executes that text, stores the result in currentResult and wraps it in
 * resultTableModel. Selection, export, merging and statics gridding all read that shared result.
 * Selecting a result row broadcasts a shot or receiver id, and broadcasts from elsewhere either
 * select the matching row or re-run the query. Each run is appended to a per-table history file in
 * the project folder.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Plugins.IPlugin;
import com.PecosCore.Plugins.PluginManager;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.Refraction.Database.InterpolateBadValuesDialog;
import com.BrasaLin.Windows.Refraction.Database.InverseSquareSmoothDialog;
import com.BrasaLin.Windows.Refraction.Database.SetPolygonValueDialog;
import com.BrasaLin.Windows.Refraction.Database.SmoothColumnDialog;
import com.BrasaLin.Windows.Refraction.Database.SmoothDatabaseValueDialog;
import com.BrasaLin.Windows.Refraction.Database.ZeroMeanConversionDialog;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.survey.VolumeSource;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * One object is the listener for buttons, check boxes, text fields, combos, popup menus, the list,
 * the table header and the global broadcaster, so each handler tells the cases apart by comparing
 * the event source with its fields.
 */
public class ElementTableBaseWidget
		extends JSplitPane
		implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, SqlStatementSelectorButton.SelectionListener,
				   PopupMenuButton.ItemSelectionListener, ActionListener, ItemListener, MouseListener, ListSelectionListener {
	//vars
	protected String tableName;
	/**
	 * Set in the constructor to tableName + "ID", so a "Shot" table uses "ShotID". Row selection,
	 * kill/resurrect and broadcasting all need this column in the current result.
	 */
	protected String idColumnName;
	/**
	 * Both flags are recomputed by reloadColumns from the table's column names. getSelectedColumns
	 * only appends ID or Killed when the matching flag is set.
	 */
	protected boolean hasIdColumn = false;
	protected boolean hasKilledColumn = false;
	/**
	 * Positions match the entries of columnList, because getSelectedColumns and mousePressed look
	 * names up by list index. Both must therefore be replaced together, as reloadColumns does.
	 */
	protected ArrayList<String> columnNames = null;
	/**
	 * Decides which column-menu items are created and which branches of onItemSelected accept a
	 * selection.
	 */
	protected VolumeSource dataType;
	protected Database project;

	/**
	 * Replaced by updateQueryText, cleared by reloadColumns and appended to by mousePressed.
	 */
	protected ArrayList<String> selectedColumns = new ArrayList<>();

	protected JButton reloadColumnsButton;
	protected JButton clearColumnsButton;

	/**
	 * Its selection indices index columnNames, and an empty selection makes updateQueryText fall
	 * back to SELECT *.
	 */
	protected JList columnList = new JList();

	// Sorting options: primary and secondary sorts
	protected JCheckBox descendPrimaryBox = new JCheckBox("Descend");
	/**
	 * Each Descend box only matters when the matching Use box is ticked, and the secondary sort
	 * only matters when the primary sort is used.
	 */
	protected JCheckBox descendSecondaryBox = new JCheckBox("Descend");

	protected JCheckBox usePrimarySortBox = new JCheckBox("Use");
	protected JCheckBox useSecondarySortBox = new JCheckBox("Use");

	/**
	 * All four combos get the same column list as columnList in reloadColumns.
	 */
	protected ComboStringListWrapper primarySortCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper secondarySortCombo = new ComboStringListWrapper();

	// Filtering options: filtered column and filtering range
	protected JCheckBox useFilterBox = new JCheckBox("Use");
	/**
	 * The range filter is appended only after the main filter clause, so ticking it alone adds
	 * nothing to the query.
	 */
	protected JCheckBox useRangeFilterBox = new JCheckBox("Use");

	protected ComboStringListWrapper filterColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper rangeColumnCombo = new ComboStringListWrapper();

	/**
	 * The text of these four fields is pasted into the WHERE clause exactly as typed, starting at
	 * "0".
	 */
	protected JTextField filterMinField = new JTextField("0");
	protected JTextField filterMaxField = new JTextField("0");

	protected JTextField rangeMinField = new JTextField("0");
	protected JTextField rangeMaxField = new JTextField("0");

	protected JButton dropColumnsButton;
	protected JButton addColumnButton;
	protected JButton killResurrectButton;

	protected PopupMenuButton columnMenuButton;

	/**
	 * Each label is both the text of a menu item and the key that onItemSelected compares ignoring
	 * case, so renaming one changes which branch it reaches.
	 */
	protected String flagPolygonLabel = "Flag shots and receivers inside polygon";
	protected String columnMathLabel = "Open column math dialog";

	protected String definePlaneLabel = "Define plane using three points";
	protected String spatialSmootherLabel = "Apply spatial smoother";
	protected String smoothElevationLabel = "Smooth surface elevation";
	protected String copyDataLabel = "Copy data between versions";
	protected String interpolateLabel = "Interpolate bad values";
	protected String setValueLabel = "Set value inside polygon";
	protected String smoothValueLabel = "Smooth value inside polygon";
	protected String importXyLabel = "Use data in an imported table (X,Y coords)";
	protected String importLinePointLabel = "Use data in an imported table (Line/Point/Index)";
	/**
	 * This item is added to the column menu for both Geometry and Import tables, and
	 * onItemSelected has one branch for each.
	 */
	protected String importIdentifierLabel = "Use data in an imported table (use single identifier, such as FFID)";
	protected String zeroMeanLabel = "Convert column to zero mean";

	protected String modifyFromTablesLabel = "Modify using data in shot/receiver tables";
	protected String importCsvLabel = "Import CSV file, overwrite delay time fields";
	protected PopupMenuButton importMenuButton;
	// this button allows importing data from another project
	protected String importProjectLabel = "Import data from another project using coordinates";
	// the user can export either data in CSV format or in column-delimited text
	protected PopupMenuButton exportMenuButton;
	protected String exportCsvLabel = "Export selected data, CSV format";
	protected String exportTextLabel = "Export selected data, column-delimited format";

	protected ScrollTable dataTable;

	/**
	 * Holds the statement that runQuery executes. updateQueryText overwrites it whenever a column,
	 * sort or filter control changes, so hand edits last only until the next control change.
	 */
	protected JTextField sqlField = new JTextField("");

	protected JButton runQueryButton;
	protected JButton priorQueriesButton;
	protected JButton saveQueryButton;

	protected SqlStatementSelectorButton statementSelectorButton;

	protected JLabel statusLabel;
	protected JLabel errorLabel = new JLabel("");

	/**
	 * Result of the last SELECT, null until one succeeds. Selection, export, imported-column
	 * merges and statics gridding all read it.
	 */
	protected DataTable currentResult = null;
	protected EditableHeaderTableModel resultTableModel = null;
	/**
	 * -9999 means no row is selected. Only a successful match in selectRowById sets a real id, and
	 * actionPerformed requires a value of 0 or more before it toggles Killed.
	 */
	protected int selectedRowId = -9999;

	// // Constructor

	public ElementTableBaseWidget(Database docProject, String docTable, VolumeSource type) {
		super(JSplitPane.HORIZONTAL_SPLIT);

		try {
			project = docProject;
			dataType = type;
			tableName = docTable;
			// For example, "Receiver" gives "ReceiverID". Both runQuery and selectRowById test
			// results for this exact name.
			idColumnName = tableName + "ID";

			// The panels must exist before reloadColumns runs. createColumnPanel makes
			// killResurrectButton, and createQueryPanel makes dataTable, which the listener setup
			// below dereferences.
			setLeftComponent(createColumnPanel());
			setRightComponent(createQueryPanel());

			reloadColumns();

			// With single selection, valueChanged reads one row and broadcasts one id.
			dataTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			dataTable.getTable().getSelectionModel().addListSelectionListener(this);

			JTableHeader rtblHeader = dataTable.getTable().getTableHeader();
			// Without reordering, the view column index taken from a header click equals the model
			// index, which mouseClicked uses directly as a column of currentResult.
			rtblHeader.setReorderingAllowed(false);
			// Header clicks reach mouseClicked, which sorts by the clicked column.
			rtblHeader.addMouseListener(this);

			Broadcaster.getInstance().addListener(this);

			// The history file name includes tableName, so this must run after tableName is set.
			loadHistory();
		} catch (Exception ex) {
			// A failure here is logged and leaves the widget partly built.
			ErrorLogger.log(ex);
		}
	}

	//// change listeners

	public void onChange(Object source, Object data) {
		// Called by the four combo broadcasters; it only rebuilds the SQL text and does not run
		// it.
		try {
			updateQueryText();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void onBroadcast(BroadcastEvent evtType, Object data, Object selection) {
		try {
			// After a version or column change, the old column list and result may name columns
			// that no longer exist.
			if (evtType == BroadcastEvent.ProjectVersionChanged ||
					evtType == BroadcastEvent.ColumnsModified) {
				// Columns could have been modified
				reloadColumns();
				// currentResult keeps its old value, but the empty DefaultTableModel makes
				// selectRowById return early until a new query runs.
				dataTable.getTable().setModel(new DefaultTableModel());
			} else if (evtType == BroadcastEvent.ShotSelected && tableName.equalsIgnoreCase("Shot")) {
				// Shot and trace selections both select the shot row, and only in a widget showing
				// the Shot table. The receiver branches below mirror this.
				selectRowById(Broadcaster.getSelectedShotId());
			} else if (evtType == BroadcastEvent.TraceSelected && tableName.equalsIgnoreCase("Shot")) {
				selectRowById(Broadcaster.getSelectedShotId());
			} else if (evtType == BroadcastEvent.ReceiverSelected && tableName.equalsIgnoreCase("Receiver")) {
				selectRowById(Broadcaster.getSelectedReceiverId());
			} else if (evtType == BroadcastEvent.TraceSelected && tableName.equalsIgnoreCase("Receiver")) {
				selectRowById(Broadcaster.getSelectedReceiverId());
			} else if (evtType == BroadcastEvent.ShotKilled || evtType == BroadcastEvent.ReceiverKilled
					|| evtType == BroadcastEvent.ShotGeometryChanged || evtType == BroadcastEvent.ReceiverGeometryChanged
					|| evtType == BroadcastEvent.ShotPolarityFlipped || evtType == BroadcastEvent.ReceiverPolarityFlipped) {
				// Kill, geometry and polarity changes re-run whatever text is in sqlField, so the
				// table shows the updated values.
				runQuery();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onStatementSelected(SqlStatementSelectorButton source, String statement) {
		try {
			// The whole statement is upper-cased before the TABLENAME placeholder is replaced. In
			// a Shot widget, "select * from tablename" becomes "SELECT * FROM SHOT". Tables other
			// than Shot and Receiver keep the placeholder.
			String uc = statement.toUpperCase();
			if (tableName.equalsIgnoreCase("Shot")) {
				uc = uc.replaceAll("TABLENAME", "SHOT");
			}

			if (tableName.equalsIgnoreCase("Receiver")) {
				uc = uc.replaceAll("TABLENAME", "RECEIVER");
			}

			sqlField.setText(uc);
			runQuery();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	//// Selection support

	protected void selectRowById(int rowId) {
		// THIS FUNCTION GETS CALLED OFTEN - when the table is modified
		// and through some other events.  When it is called, the
		// currentResult may not be properly aligned with the current
		// table model.
		// So, often this function just returns after enabling or disabling buttons.
		try {
			// Resetting first means every early return below leaves the button disabled and no row
			// id recorded.
			killResurrectButton.setEnabled(false);
			selectedRowId = -9999;

			if (currentResult == null) {
				return;
			}

			// only can select if results contain the ID column
			if (!currentResult.hasColumn(idColumnName)) {
				// Without the ID column there is nothing to match rowId against.
				return;
			}

			// verify that the currentResult matches the table's current model
			JTable x = dataTable.getTable();
			// runQuery and onBroadcast install an empty DefaultTableModel while no current result
			// is shown, and this test rejects that state.
			if (!(x.getModel() instanceof EditableHeaderTableModel)) {
				return;
			}

			// A row-count mismatch means currentResult and the displayed model are out of step.
			if (resultTableModel.getRowCount() != currentResult.getRowCount()) {
				return;
			}

			// Data is each row, and ID is in an ID column
			int colId = currentResult.getColumnIndex(idColumnName);
			int mySelection = -999;
			// Linear scan that stops at the first match, so with duplicate ids the earliest row
			// wins. For example, id 42 stored in row 7 gives mySelection = 7.
			for (int sr = 0; (sr < currentResult.getRowCount() && mySelection < 0); sr++) {
				if (currentResult.getInt(sr, colId) == rowId) {
					mySelection = sr;
				}
			}

			if (mySelection < 0) {
				return;
			}

			selectedRowId = rowId;
			// Changing the table selection fires valueChanged, which broadcasts the id of the
			// selected row.
			x.setRowSelectionInterval(mySelection, mySelection);

			// Scrolls so that the first cell of the chosen row is visible.
			Rectangle vis = x.getCellRect(mySelection, 0, true);
			x.scrollRectToVisible(vis);

			// Kill/resurrect is enabled only when a row with a known id is selected.
			killResurrectButton.setEnabled(true);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	// // Database access

	protected Database getProject() {
		// Returns the database passed to the constructor. reloadColumns, runQuery and the dialogs
		// reach the database only through this method.
		try {
			return project;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		return null;
	}

	// // Initialization

	protected JComponent createQueryPanel() {
		// returns query panel

		try {
			// Builds the right side: a control row with the sort and filter grids, a row with the
			// query text and Run button, a row with the statement buttons and status labels, and
			// finally the result table.
			LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

			LinearLayoutWidget ctrlPanel = mainPanel.addHorizontalLayout(0, null, 0);

			GridLayoutWidget sortGrid = ctrlPanel.addGrid(0, "Sorting options", 5);
			sortGrid.addRow(0, new JLabel("Primary"), primarySortCombo, usePrimarySortBox, descendPrimaryBox, 0, 10, 0, 0);
			sortGrid.addRow(1, new JLabel("Secondary"), secondarySortCombo, useSecondarySortBox, descendSecondaryBox, 0, 10, 0, 0);

			// // LISTENERS : use various boxes and combo boxes to set off proper actions
			usePrimarySortBox.addActionListener(this);
			useSecondarySortBox.addActionListener(this);

			descendPrimaryBox.addActionListener(this);
			descendSecondaryBox.addActionListener(this);

			// Combo changes arrive through onChange instead of actionPerformed.
			primarySortCombo.getBroadcaster().addListener(this);
			secondarySortCombo.getBroadcaster().addListener(this);

			// Filtering options
			GridLayoutWidget flttg = ctrlPanel.addGrid(0, "Filtering options", 9);

			// Labels for filter columns
			flttg.addRow(0, new JLabel("Column:"), new JLabel(" "), new JLabel("Minimum"), new JLabel("Maximum"), 10, 0, 6, 6);
			// row 1: [combo][check][text][text]
			flttg.addRow(1, filterColumnCombo, useFilterBox, filterMinField, filterMaxField, 10, 0, 6, 6);
			// Row 2
			flttg.addRow(2, rangeColumnCombo, useRangeFilterBox, rangeMinField, rangeMaxField, 10, 0, 6, 6);

			// // LISTENERS : filter options
			useFilterBox.addActionListener(this);
			useRangeFilterBox.addActionListener(this);

			// change any minimum or maximum field, and update the query
			filterMinField.addActionListener(this);
			// A JTextField fires its action on Enter, so a typed bound reaches the query text only
			// after Enter is pressed.
			rangeMinField.addActionListener(this);

			filterMaxField.addActionListener(this);
			rangeMaxField.addActionListener(this);

			filterColumnCombo.getBroadcaster().addListener(this);
			rangeColumnCombo.getBroadcaster().addListener(this);

			LinearLayoutWidget bottomStack = mainPanel.addVerticalPanel(0, null, 0);

			LinearLayoutWidget queryRow = bottomStack.addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);
			queryRow.addComponent(sqlField, 10);
			// Enter in the SQL field runs the query through actionPerformed.
			sqlField.addActionListener(this);

			runQueryButton = queryRow.addButton("Run query", this, 0);

			LinearLayoutWidget bottomPanel = bottomStack.addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);

			// Choosing a saved statement calls back onStatementSelected, which fills sqlField and
			// runs it.
			statementSelectorButton = new SqlStatementSelectorButton("Select", "Open saved SQL statement", this);

			bottomPanel.addComponent(statementSelectorButton, 0);

			saveQueryButton = bottomPanel.addButton("Save current query", this, 0);
			priorQueriesButton = bottomPanel.addButton("Prior queries dialog...", this, 0);

			statusLabel = bottomPanel.addLabel("", 2, 10);
			// Replaces the label created in the field initializer; later code writes to the label
			// placed in this panel.
			errorLabel = bottomPanel.addLabel("", 4, 10);

			LayoutHelper.applyLayout(ctrlPanel, -2, null, true);
			LayoutHelper.applyLayout(bottomStack, -2, null, true);
			LayoutHelper.setFontStyle(errorLabel, 2);

			// The constructor attaches table listeners to this component after this method
			// returns.
			dataTable = new ScrollTable();
			mainPanel.addComponent(dataTable, 10);

			return mainPanel;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	protected JComponent createColumnPanel() {
		// returns the container for the list of fields
		try {
			// Builds the left side: reload and clear buttons, the column list, column buttons, the
			// popup menus and the kill/resurrect button.
			LinearLayoutWidget listPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

			// A - top buttons
			reloadColumnsButton = listPanel.addButton("Reload list of columns", this, 0);
			// The clear button just calls reloadColumns, which resets the list data. The selection
			// empties and the query falls back to SELECT *, hence the button text.
			clearColumnsButton = listPanel.addButton("Clear selected columns (selects all!)", this, 0);
			listPanel.addLabel("Select visible columns:", 2, 0);

			// B - scrolled list
			JComponent scrollPanel = new JScrollPane(columnList);
			listPanel.addComponent(scrollPanel, 10);
			// Selection changes reach valueChanged, which rebuilds the query text.
			columnList.addListSelectionListener(this);

			// C - lower buttons
			addColumnButton = listPanel.addButton("Add column", this, 0);
			dropColumnsButton = listPanel.addButton("Drop nonrequired columns", this, 0);
			columnMenuButton = new PopupMenuButton(null, "Column modifications...", this);
			listPanel.addComponent(columnMenuButton, 0);
			// Column math is offered for every data type; Geometry and Import tables add their own
			// items below.
			columnMenuButton.addItem(columnMathLabel);

			// these buttons apply only to the Geometry data type
			if (dataType == VolumeSource.Geometry) {
				columnMenuButton.addItem(zeroMeanLabel);
				columnMenuButton.addItem(flagPolygonLabel);
				columnMenuButton.addItem(copyDataLabel);
				columnMenuButton.addItem(interpolateLabel);
				columnMenuButton.addItem(definePlaneLabel);
				columnMenuButton.addItem(spatialSmootherLabel);
				columnMenuButton.addItem(smoothElevationLabel);
				columnMenuButton.addItem(setValueLabel);
				columnMenuButton.addItem(smoothValueLabel);
				columnMenuButton.addItem(importIdentifierLabel);
				columnMenuButton.addItem(importXyLabel);
				columnMenuButton.addItem(importLinePointLabel);

				// this button allows the user to import a CSV file and
				// overwrite the delay time fields
				columnMenuButton.addItem(importCsvLabel);
			}

			if (dataType == VolumeSource.Import) {
				columnMenuButton.addItem(importIdentifierLabel);
				// this button allows updating shot/receiver table fields using
				// imported column data
				columnMenuButton.addItem(modifyFromTablesLabel);
			}

			// Always true here, so every table gets the export menu.
			boolean allowExport = true;

			if (allowExport) {
				// the user can export either data in CSV format or in column-delimited text
				exportMenuButton = new PopupMenuButton(null, "Export options...", this);
				listPanel.addComponent(exportMenuButton, 0);
				exportMenuButton.addItem(exportCsvLabel);
				exportMenuButton.addItem(exportTextLabel);
			}

			if (VolumeSource.Geometry == dataType) {
				// this button allows importing data from another project
				importMenuButton = new PopupMenuButton(null, "Import from other project...", this);
				listPanel.addComponent(importMenuButton, 0);
				importMenuButton.addItem(importProjectLabel);
			}

			// Starts enabled, but selectRowById disables it until a row with an id is selected.
			killResurrectButton = listPanel.addButton("Kill / resurrect", this, 0);
			LayoutHelper.applyLayout(listPanel, -2, null, true);

			return listPanel;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	protected void reloadColumns() {
		try {
			// Old selections refer to the old column list, so they are dropped.
			selectedColumns.clear();
			// remove existing data
			columnList.removeAll();

			// We don't know whether we have an ID column, but we usually want one!
			// Same for "Killed"
			hasIdColumn = false;
			// Both flags are recomputed from the new names further down.
			hasKilledColumn = false;

			// an active plugin that overrides the data format supplies the column names
			IPlugin pin = PluginManager.getInstance().getActivePlugin();

			if (pin!=null)
			{
				if (pin.overrideDataFormat())
				{
					// Plugin is supposed to override loading and displaying data
					// but if it doesn't specify an implementation of ISeismicProject, we have a problem
					if (pin.getSeismicProject() == null) {
						// The throw is caught below, which leaves columnNames unchanged. The
						// second try block still rebuilds the query text.
						throw new Exception(
								"Plugin overrides data format but does not provide a valid ISeismicProject implementation");
					}

					// call the plugin to get column names for the particular table of interest
					columnNames = pin.getSeismicProject().getTable(tableName).getColumnNames();
				}
				else
				{
					// the plugin does not override the data format
					columnNames = getProject().getColumnNames(tableName);
				}
			}
			else
			{
				// no active plugin
				columnNames = getProject().getColumnNames(tableName);
			}

			// The list and all four combos get the same names, so list indices and combo items
			// agree with columnNames.
			columnList.setListData(columnNames.toArray());
			filterColumnCombo.setItems(columnNames);
			rangeColumnCombo.setItems(columnNames);

			primarySortCombo.setItems(columnNames);
			secondarySortCombo.setItems(columnNames);

			for (String name : columnNames) {
				// Names are compared ignoring case, so a column named "SHOTID" counts as the ID
				// column of table "Shot".
				hasIdColumn = hasIdColumn || name.equalsIgnoreCase(idColumnName);
				hasKilledColumn = hasKilledColumn || name.equalsIgnoreCase("Killed");
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		try {
			// Kept in its own try so the query text is rebuilt even when loading the columns
			// failed.
			updateQueryText();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void runDeleteStatement() {
		try {
			// Clears the display first; the DELETE produces no result, no history entry and no
			// change to currentResult.
			dataTable.getTable().setModel(new DefaultTableModel());
			String sql = sqlField.getText();
			getProject().executeUpdate(sql);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * saveHistory writes each field with writeUTF, which throws on null, so the fields start as
	 * empty strings.
	 */
	protected class HistoryEntry {
		public String date = "";
		public String sql = "";
		public String result = "";
	}

	/**
	 * Oldest entry first, in the order queries ran. The same list object is handed to
	 * HistoryTableModel and QueryResultDialog.
	 */
	protected ArrayList<HistoryEntry> queryHistory = new ArrayList<>();

	/**
	 * Read-only three-column view of the history, newest entry on top.
	 */
	protected class HistoryTableModel
			extends AbstractTableModel {
		protected ArrayList<HistoryEntry> entries = new ArrayList<>();

		public HistoryTableModel(ArrayList<HistoryEntry> source) {
			// Stores the caller's list itself rather than a copy, so the model reads the live
			// history.
			entries = source;
		}

		@Override
		public Object getValueAt(int row, int col) {
			try {
				// newest entries first
				int h = entries.size() - row - 1;
				HistoryEntry htry = entries.get(h);

				if (col == 0) {
					return htry.date;
				}

				if (col == 1) {
					return htry.sql;
				}

				if (col == 2) {
					return htry.result;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return "Error";
			}

			// Reached for any column index other than 0, 1 or 2.
			return "Error";
		}

		@Override
		public int getRowCount() {
			if (entries == null) { return 0; }

			return entries.size();
		}

		@Override
		public int getColumnCount() {
			if (entries == null) { return 0; }

			// Date, SQL and Result; see getColumnName.
			return 3;
		}

		@Override
		public String getColumnName(int col) {
			try {
				if (col == 0) {
					return "Date";
				}

				if (col == 1) {
					return "SQL";
				}

				if (col == 2) {
					return "Result";
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return "Error";
		}

		@Override
		public boolean isCellEditable(int x, int y)
		{
            // History cells are display-only.
            return false;
		}
	}

	public void addHistoryEntry(String sql, String result) {
		try {
			HistoryEntry h = new HistoryEntry();
			// The timestamp is stored as the text of Date.toString rather than as a number.
			h.date = new Date().toString();
			h.sql = sql;
			h.result = result;

			// Every new entry rewrites the whole history file.
			queryHistory.add(h);

			// save history
			saveHistory();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void showPriorQueries() {
		try {
			HistoryTableModel htm = new HistoryTableModel(queryHistory);
			// The dialog's fields are read right after its constructor returns, so the user's
			// choice must already be recorded by then.
			QueryResultDialog x = new QueryResultDialog(htm, queryHistory);

			if (x.executeRequested) {
				// A negative index means no entry was chosen. The index is used directly on
				// queryHistory.
				if (x.selectedIndex >= 0) {
					String sql = queryHistory.get(x.selectedIndex).sql;
					sqlField.setText(sql);
					runQuery();
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void loadHistory() {
		try {
			queryHistory.clear();
			// One file per table under the project path, for example
			// "<project>/OldQueries_Shot.data".
			String tblPath = RefractionProject.getInstance().getProjectPath() + "/OldQueries_" + tableName + ".data";

			if (!FileUtils.exists(tblPath)) {
				return;
			}

			RandomAccessFile raf = new RandomAccessFile(tblPath, "rw");
			// Layout: entry count, format tag, then count triples of UTF strings (date, sql,
			// result). Only tag 1000 is read; any other tag leaves the history empty.
			int numEntries = raf.readInt();
			int fmt = raf.readInt();

			if (fmt == 1000) {
				for (int hi = 0; hi < numEntries; hi++) {
					HistoryEntry htry = new HistoryEntry();
					htry.date = raf.readUTF();
					htry.sql = raf.readUTF();
					htry.result = raf.readUTF();
					queryHistory.add(htry);
				}
			}

			raf.close();
		} catch (Exception ex) {
			// A read failure keeps the entries read so far.
			ErrorLogger.log(ex);
		}
	}

	protected void saveHistory() {
		try {
			String tblPath = RefractionProject.getInstance().getProjectPath() + "/OldQueries_" + tableName + ".data";
			// Writing starts at the beginning of the file and uses the same layout that
			// loadHistory reads, so the two must change together.
			RandomAccessFile raf = new RandomAccessFile(tblPath, "rw");

			int numEntries = queryHistory.size();
			// 1000 is the only format tag that loadHistory accepts.
			int fmt = 1000;

			raf.writeInt(numEntries);
			raf.writeInt(fmt);

			if (fmt == 1000) {
				for (HistoryEntry htry: queryHistory) {
					raf.writeUTF(htry.date);
					raf.writeUTF(htry.sql);
					raf.writeUTF(htry.result);
				}
			}

			raf.close();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void runQuery() {
		try {
			// The empty model stays in place if anything below fails, and selectRowById refuses to
			// act while it is shown.
			dataTable.getTable().setModel(new DefaultTableModel());
			String sql = sqlField.getText();

			// DELETE statements go to runDeleteStatement and skip the result and history handling
			// below.
			if (NumberFormatter.startsWithIgnoreCase(sql, "delete")) {
				runDeleteStatement();
				return;
			}

			if (!(NumberFormatter.startsWithIgnoreCase(sql, "select"))) {
				JOptionPane.showMessageDialog(null, "Only allowed to run SELECT or DELETE statements",
						"Query not valid", JOptionPane.ERROR_MESSAGE);
				statusLabel.setText("Failed to execute SQL - only SELECT and DELETE allowed");
				statusLabel.setForeground(Color.red);
				// A refused statement is replaced by the generated query from the current
				// controls.
				updateQueryText();
				return;
			}

			// We are running a "select" query here, for display purposes.
			// An active plugin that overrides the data format provides the result itself.
			IPlugin pin = PluginManager.getInstance().getActivePlugin();

			if (pin!=null)
			{
				if (pin.overrideDataFormat())
				{
					// Plugin is supposed to override loading and displaying data
					// but if it doesn't specify an implementation of ISeismicProject, we have a problem
					if (pin.getSeismicProject() == null) {
						throw new Exception(
								"Plugin overrides data format but does not provide a valid ISeismicProject implementation");
					}

					// On this path the SQL text is not used; the plugin returns its whole table
					// for tableName.
					currentResult = pin.getSeismicProject().getTable(tableName);
				}
				else
				{
					currentResult = getProject().queryTable(tableName, sql, ColumnNames.DEFAULT);
				}
			}
			else
			{
				currentResult = getProject().queryTable(tableName, sql, ColumnNames.DEFAULT);
			}

			// Cleared here so a warning from an earlier result does not linger.
			errorLabel.setText("");

			if (currentResult != null) {
				// Each run builds a new model over the new result; selectRowById compares the two
				// row counts.
				resultTableModel = new EditableHeaderTableModel(currentResult);

				dataTable.getTable().setModel(resultTableModel);
				// Structure changed, so the JTable rebuilds its columns for the new result.
				resultTableModel.fireTableStructureChanged();

				statusLabel.setText(String.format("Query returned %d rows", currentResult.getRowCount()));
				statusLabel.setForeground(Color.blue);

				// Without the ID column, selectRowById and valueChanged do nothing, so the user is
				// warned.
				if (!currentResult.hasColumn(idColumnName)) {
					errorLabel.setText("Cannot select or edit without " + idColumnName + " column!");
					errorLabel.setForeground(Color.red);
				}

				// Only SELECT runs are logged, with a result such as "120 rows".
				addHistoryEntry(sql, String.format("%d rows", currentResult.getRowCount()));
			} else {
				statusLabel.setText("Failed to execute query");
				statusLabel.setForeground(Color.red);

				addHistoryEntry(sql, "Failed to execute");
			}

			// -9999 resets selectedRowId and disables kill/resurrect, because the old selection
			// belongs to the previous result.
			selectRowById(-9999);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Returns the chosen column names in list order. The ID and Killed columns are appended only
	 * when requested, present in the table and not already chosen. For example, Easting and
	 * Northing chosen in a Shot table with addId gives [Easting, Northing, ShotID]. Returns null
	 * on failure.
	 */
	protected ArrayList<String> getSelectedColumns(boolean addKilled, boolean addId) {
		try {
			int[] visibleColumns = columnList.getSelectedIndices();
			boolean hasIdc = false;
			boolean hasKilledc = false;
			// Local list that shadows the field of the same name; the caller decides whether to
			// store it.
			ArrayList<String> selectedColumns = new ArrayList<>();

			for (int li = 0; li < visibleColumns.length; li++) {
				// List positions index columnNames directly, which relies on reloadColumns keeping
				// the two aligned.
				String name = columnNames.get(visibleColumns[li]);
				hasIdc = hasIdc || name.equalsIgnoreCase(idColumnName);
				hasKilledc = hasKilledc || name.equalsIgnoreCase("Killed");

				selectedColumns.add(name);
			}

			if (hasIdColumn && !hasIdc && addId) {
				selectedColumns.add(idColumnName);
			}

			if (hasKilledColumn && !hasKilledc && addKilled) {
				selectedColumns.add("Killed");
			}

			return selectedColumns;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		return null;
	}

	protected String buildFilterClause() {
		// return string filter clause from filtering menus
		// " WHERE FIELD >= x AND FIELD <= y "
		try {
			String filterColumn = filterColumnCombo.getSelectedString();
			String rangeColumn = rangeColumnCombo.getSelectedString();

			// When the main filter is off, the range filter is ignored as well.
			if (!useFilterBox.isSelected()) {
				return "";
			}

			// With column Elevation, min 10 and max 20 this gives " WHERE Elevation >= 10 AND
			// Elevation <= 20". A range on Offset from 0 to 500 appends " AND Offset >= 0 AND
			// Offset <= 500", followed by a final space.
			String clause = " WHERE " + filterColumn + " >= " + filterMinField.getText() +
					" AND " + filterColumn + " <= " + filterMaxField.getText();

			if (useRangeFilterBox.isSelected()) {
				clause = clause + " AND " + rangeColumn +
						" >= " + rangeMinField.getText() + " AND " + rangeColumn +
						" <= " + rangeMaxField.getText();
			}

			clause += " ";
			return clause;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		return "";
	}

	////// SQL query and other events

	protected void updateQueryText() {
		// called when columns or the control panel changes
		// sets text field with new SQL statement
		try {
			int[] visibleColumns = columnList.getSelectedIndices();
			String sql;

			// No selected columns means every column.
			if (visibleColumns == null || visibleColumns.length < 1) {
				sql = "SELECT * FROM " + tableName;
			} else {
				// Passing false, false means ID and Killed are not added, so a narrow selection
				// can produce a result without the ID column and trigger the warning in runQuery.
				selectedColumns = getSelectedColumns(false, false);
				// Columns are joined with commas, for example [Easting, Northing] gives "SELECT
				// Easting, Northing FROM Shot".
				sql = "SELECT " + selectedColumns.get(0);

				for (int li = 1; li < selectedColumns.size(); li++) {
					sql += ", " + selectedColumns.get(li);
				}

				sql += " FROM " + tableName;
			}

			sql = sql + buildFilterClause();

			// sorting clause
			if (usePrimarySortBox.isSelected()) {
				// Example of a full result: "SELECT * FROM Shot WHERE ... ORDER BY Elevation DESC
				// , ShotID" when both sorts are used and only the primary sort descends.
				sql = sql + " ORDER BY " + primarySortCombo.getSelectedItem();

				if (descendPrimaryBox.isSelected()) {
					sql = sql + " DESC ";
				}

				// The secondary sort is nested inside the primary branch, so it is ignored when
				// the primary sort is off.
				if (useSecondarySortBox.isSelected()) {
					sql = sql + ", " + secondarySortCombo.getSelectedItem();

					if (descendSecondaryBox.isSelected()) {
						sql = sql + " DESC ";
					}
				}
			}

			// Any hand-typed text in the field is replaced here.
			sqlField.setText(sql);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	// tool dialogs opened from the column and import menus
	protected NearestOverwriteDialog importXyTool = null;
	/**
	 * The line-point, modify, copy and import-project dialogs are created once and reused.
	 * importXyTool is replaced on every selection.
	 */
	protected PointOverwriteDialog importLinePointTool = null;
	protected ImportOverwriteDialog modifyTool = null;
	protected CopyDataDialog copyDataTool = null;
	protected ImportDataDialog importProjectTool = null;

	@Override
	public void onItemSelected(PopupMenuButton source, String selection) {
		// Popup-menu item selected

		try {
			// this takes care of selections from the import menu
			if ((source == importMenuButton) && selection.equalsIgnoreCase(importProjectLabel)) {
				// Created on first use and reused afterwards.
				if (importProjectTool == null) {
					importProjectTool = new ImportDataDialog();
				}

				importProjectTool.showDialog();

				return;
			}

			if ((source == columnMenuButton) && selection.equalsIgnoreCase(modifyFromTablesLabel)) {
				if (modifyTool == null) {
					modifyTool = new ImportOverwriteDialog(tableName);
				}

				modifyTool.showImportDialog();

				return;
			}

			if ((source == columnMenuButton) && selection.equalsIgnoreCase(columnMathLabel)) {
				// After the dialog's constructor returns, the project is notified and the query
				// re-run so changed values show.
				SqlUpdateDialog sud = new SqlUpdateDialog(tableName, null, "Column math", getProject());

				RefractionProject.getInstance().notifyDataChanged();
				runQuery();

				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					copyDataLabel)) {
				if (copyDataTool == null) {
					// The version name is captured when the dialog is first created and kept for
					// later uses.
					copyDataTool = new CopyDataDialog(RefractionProject.getInstance().getCurrentVersionName());
				}

				copyDataTool.showCopyDialog();
				RefractionProject.getInstance().notifyDataChanged();

				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					spatialSmootherLabel)) {
				SmoothColumnDialog scd = new SmoothColumnDialog();

				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					definePlaneLabel)) {
				SmoothDatabaseValueDialog sdvd = new SmoothDatabaseValueDialog();

				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					smoothElevationLabel)) {
				ModelCreationDialog mcd = new ModelCreationDialog(null, "Elevation smoothing radius",
						"Smoothing radius (ft/m)");
				mcd.setFieldText(0, Double.toString(1000.0));
				mcd.showWithButtonText("OK");

				// Cancelling leaves the data untouched.
				if (!mcd.confirmed)
				{
					return;
				}

				double dSmoothingRadius = mcd.getFieldDouble(0, 1000.0, 1.0, 100000.0);

				// Only the Elevation column is smoothed, with the radius the user entered.
				SurveyTools.smoothSurfaceColumn("Elevation", dSmoothingRadius);

				RefractionProject.getInstance().notifyDataChanged();

				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					flagPolygonLabel)) {
				flagInsidePolygon();
				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					interpolateLabel)) {
				InterpolateBadValuesDialog ibvd = new InterpolateBadValuesDialog();
				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					setValueLabel)) {
				// Setting and smoothing values inside the polygon both require a valid project
				// polygon first.
				if (!(RefractionProject.getInstance().getPolygon().isValid())) {
					JOptionPane.showMessageDialog(null, "Define the project polygon in the basemap window first",
							"Polygon not valid", JOptionPane.ERROR_MESSAGE);
					return;
				}

				SetPolygonValueDialog spvd = new SetPolygonValueDialog();
				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					smoothValueLabel)) {
				if (!(RefractionProject.getInstance().getPolygon().isValid())) {
					JOptionPane.showMessageDialog(null, "Define the project polygon in the basemap window first",
							"Polygon not valid", JOptionPane.ERROR_MESSAGE);
					return;
				}

				InverseSquareSmoothDialog issd = new InverseSquareSmoothDialog();
				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					zeroMeanLabel)) {
				ZeroMeanConversionDialog zmcd = new ZeroMeanConversionDialog();
				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					importIdentifierLabel)) {
				// At least one table must exist in the geometry database before either identifier
				// import opens. The Import branch below repeats this check.
				if (RefractionProject.getInstance().getGeometryDatabase().getTableNames().size() < 1) {
					JOptionPane.showMessageDialog(null, "No imported tables", " ", JOptionPane.ERROR_MESSAGE);
					return;
				}

				KeyOverwriteDialog kod = new KeyOverwriteDialog(dataType, tableName);

				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Import && selection.equalsIgnoreCase(
					importIdentifierLabel)) {
				if (RefractionProject.getInstance().getGeometryDatabase().getTableNames().size() < 1) {
					JOptionPane.showMessageDialog(null, "No imported tables", " ", JOptionPane.ERROR_MESSAGE);
					return;
				}

				KeyOverwriteDialog kod = new KeyOverwriteDialog(dataType, tableName);

				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					importXyLabel)) {
				if (RefractionProject.getInstance().getGeometryDatabase().getTableNames().size() < 1) {
					JOptionPane.showMessageDialog(null, "No imported tables", " ", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Unlike the line/point tool, this dialog is built anew on each selection.
				importXyTool = new NearestOverwriteDialog(tableName);
				importXyTool.display();

				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					importLinePointLabel)) {
				if (RefractionProject.getInstance().getGeometryDatabase().getTableNames().size() < 1) {
					JOptionPane.showMessageDialog(null, "No imported tables", " ", JOptionPane.ERROR_MESSAGE);
					return;
				}

				if (importLinePointTool == null) {
					importLinePointTool = new PointOverwriteDialog(tableName);
				}

				importLinePointTool.display();

				return;
			}

			if ((source == columnMenuButton) && dataType == VolumeSource.Geometry && selection.equalsIgnoreCase(
					importCsvLabel)) {
				importDelayTimeFile();

				return;
			}

			// After a CSV export the text-export test below fails and returns, so only one export
			// runs. Cancelling the file choice or having no result does nothing.
			if (selection.equalsIgnoreCase(exportCsvLabel)) {
				String target = FileDialogs.chooseSaveFile("csv");

				if (target == null) { return; }

				if (currentResult == null) { return; }

				currentResult.exportCsv(target);
			}

			// Any selection not matched above ends here.
			if (!selection.equalsIgnoreCase(exportTextLabel)) {
				return;
			}

			String target = FileDialogs.chooseSaveFile("txt");

			if (target == null) { return; }

			if (currentResult == null) { return; }

			currentResult.exportText(target);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void importDelayTimeFile() {
		try {
			// Reloads the full table so currentResult has every row and the LineNumber and
			// PointNumber columns that mergeImportedColumn matches on.
			sqlField.setText("SELECT * FROM " + tableName);
			runQuery();

			String target = FileDialogs.chooseFile();

			// A path shorter than 3 characters is treated as a cancelled choice.
			if (target.length() < 3) { return; }

			DataTable picks = MemoryDataTable.load(target);
			int li = picks.getColumnIndex("LineNumber");
			int pi = picks.getColumnIndex("PointNumber");
			// Maps each (line, point) pair of the picks file to its row, so result rows can find
			// their source row.
			SpatialGrid<Integer> grid = new SpatialGrid<>();

			for (int row = 0; row < picks.getRowCount(); row++) {
				int ln = picks.getInt(row, li);
				int pn = picks.getInt(row, pi);

				grid.put(Integer.valueOf(row), ln, pn);
			}

			// Checks DelayTime_0 to DelayTime_5 and Velocity_0 to Velocity_5; each one present is
			// stored under a "DTA_" prefix, for example DelayTime_2 becomes DTA_DelayTime_2.
			for (int di = 0; di < 6; di++) {
				String fn = "DelayTime_" + Integer.toString(di);

				if (picks.hasColumn(fn)) {
					mergeImportedColumn(grid, fn, "DTA_" + fn, picks);
				}

				fn = "Velocity_" + Integer.toString(di);

				if (picks.hasColumn(fn)) {
					mergeImportedColumn(grid, fn, "DTA_" + fn, picks);
				}
			}

			for (int ci = 0; ci < picks.getColumnCount(); ci++) {
				String cname = picks.getColumnName(ci);

				// The prefix test is case-sensitive; a column such as Static1 becomes
				// Static1_Import.
				if (cname.startsWith("Static")) {
					mergeImportedColumn(grid, cname, cname + "_Import", picks);
				}
			}

			// The new columns are saved to the database, so reloading and re-running makes them
			// visible.
			reloadColumns();
			runQuery();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void mergeImportedColumn(SpatialGrid<Integer> grid, String columnName, String newName,
			DataTable source) {
		try {
			// merge a new field into the current query results, matched by line and point
			int li = currentResult.getColumnIndex("LineNumber");
			int pi = currentResult.getColumnIndex("PointNumber");

			int mci = source.getColumnIndex(columnName);
			// Adds a new double column to the in-memory result; rows with no matching line and
			// point are never written.
			int pci = currentResult.addColumn(newName, DataType.Double);
			double val = 0;
			int srcIndex = -1;

			for (int row = 0; row < currentResult.getRowCount(); row++) {
				int ln = currentResult.getInt(row, li);
				int pn = currentResult.getInt(row, pi);

				if (grid.contains(ln, pn)) {
					srcIndex = grid.get(ln, pn).intValue();
					val = source.getDouble(srcIndex, mci);
					currentResult.setValue(row, pci, val);
				}
			}

			// write the new column to the live database
			RefractionProject.getInstance().getGeometryDatabase().saveColumn(currentResult, newName);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void flagInsidePolygon() {
		// flag receivers and shots inside/outside the current basemap polygon
		try {
			RefractionProject rp = RefractionProject.getInstance();

			// A missing polygon and an invalid one are checked separately and give the same
			// message.
			if (rp.getPolygon() == null) {
				JOptionPane.showMessageDialog(null, "Polygon not valid", "", JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (!rp.getPolygon().isValid()) {
				JOptionPane.showMessageDialog(null, "Polygon not valid", "", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Both receivers and shots are flagged, whichever table this widget shows.
			markInsidePolygon(rp.getReceiverTable());
			markInsidePolygon(rp.getShotTable());
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void markInsidePolygon(DataTable recs) {
		// mark field marking records as inside or outside of polygon
		try {
			RefractionProject rp = RefractionProject.getInstance();

			int ei = recs.getColumnIndex("Easting");
			int ni = recs.getColumnIndex("Northing");

			// InsidePolygon gets 1 for rows whose Easting/Northing lie inside the polygon and 0
			// otherwise, and is then saved to the geometry database.
			int outi = recs.addColumn("InsidePolygon", DataType.Int);
			double E, N;

			for (int row = 0; row < recs.getRowCount(); row++) {
				E = recs.getDouble(row, ei);
				N = recs.getDouble(row, ni);

				if (rp.getPolygon().contains(E, N)) {
					recs.setValue(row, outi, 1);
				} else {
					recs.setValue(row, outi, 0);
				}
			}

			rp.getGeometryDatabase().saveColumn(recs, "InsidePolygon");
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void mergeCoordinateTable() {
		// add imported stations that are not yet in the table; their other
		// columns are interpolated from nearby live stations by Easting and Northing
		try {
			// Operate only on the live project database
			if (getProject() != RefractionProject.getInstance().getGeometryDatabase()) {
				return;
			}

			AsciiImportDialog aid = new AsciiImportDialog(null, "Select file", null, false);

			if (aid.getImportedTable() == null) {
				return;
			}

			DataTable importedData = aid.getImportedTable();

			// we require at least easting and northing
			if (!importedData.hasColumn("Easting")) {
				return;
			}

			if (!importedData.hasColumn("Northing")) {
				return;
			}

			DataTable myDat = null;

			if (tableName.equalsIgnoreCase("Receiver")) {
				myDat = RefractionProject.getInstance().getReceiverTable();
			}

			if (tableName.equalsIgnoreCase("Shot")) {
				myDat = RefractionProject.getInstance().getShotTable();
			}

			// Taken before any rows are added, so appendTable can treat rows from oldRows onward as
			// new.
			int oldRows = myDat.getRowCount();
			IdFilter vf = new IdFilter();

			// find important columns in the existing geometry:
			// These are: easting, northing, line, point, index, killed and ID
			int ei = myDat.getColumnIndex("Easting");
			int ni = myDat.getColumnIndex("Northing");
			int li = myDat.getColumnIndex("LineNumber");
			int pi = myDat.getColumnIndex("PointNumber");
			int ii = myDat.getColumnIndex("PointIndex");
			int ki = myDat.getColumnIndex("Killed");

			// ID column: important!
			int id = myDat.getColumnIndex(tableName + "ID");
			// Becomes the largest existing id plus one, but at least 1001. With a largest ID of
			// 1500, new rows get 1501, 1502 and so on.
			int ml = 1000;

			// these columns are excluded from the interpolated values
			vf.put(ei, ei);
			vf.put(ni, ni);
			vf.put(li, li);
			vf.put(pi, pi);
			vf.put(ii, ii);
			vf.put(ki, ki);
			vf.put(id, id);

			// index existing stations by line/point/index
			SpatialGrid<Integer> grid = new SpatialGrid<>();

			for (int row = 0; row < myDat.getRowCount(); row++) {
				ml = Math.max(ml, myDat.getInt(row, id));

				int l0 = myDat.getInt(row, li);
				int p0 = myDat.getInt(row, pi);
				int i0 = myDat.getInt(row, ii);

				// Existing stations are keyed by (line, point, index), so imported rows with a
				// known key are skipped.
				grid.put(new Integer(row), l0, p0, i0);
			}

			ml++;

			int[] vci = new int[myDat.getColumnCount()];
			double[] m0 = new double[myDat.getColumnCount()];
			double[] m1 = new double[myDat.getColumnCount()];
			int numCols = 0;

			// Every column not excluded above becomes an interpolated column, listed in
			// vci[0..numCols).
			for (int col = 0; col < myDat.getColumnCount(); col++) {
				if (!vf.contains(col)) {
					vf.put(col, col);
					vci[numCols] = col;
					numCols++;
				}
			}

			// indices from the imported table
			int imEi = importedData.getColumnIndex("Easting");
			int imNi = importedData.getColumnIndex("Northing");
			// -9999 marks an imported key column as absent; its key part then stays 99999999.
			int imLi = -9999;
			int imPi = -9999;
			int imIi = -9999;

			if (importedData.hasColumn("LineNumber")) {
				imLi = importedData.getColumnIndex("LineNumber");
			}

			if (importedData.hasColumn("PointNumber")) {
				imPi = importedData.getColumnIndex("PointNumber");
			}

			if (importedData.hasColumn("PointIndex")) {
				imIi = importedData.getColumnIndex("PointIndex");
			}

			// new stations get the distance-weighted average of the other columns of live stations
			for (int row = 0; row < importedData.getRowCount(); row++) {
				System.out.println(String.valueOf(row));

				int mL = 99999999;
				int mP = 99999999;
				int m2 = 99999999;

				if (imLi >= 0) {
					mL = importedData.getInt(row, imLi);
				}

				if (imPi >= 0) {
					mP = importedData.getInt(row, imPi);
				}

				if (imIi >= 0) {
					m2 = importedData.getInt(row, imIi);
				}

				if (!(grid.contains(mL, mP, m2))) {
					for (int j = 0; j < numCols; j++) {
						m0[j] = 0;
						// The tiny starting weight keeps the division below finite; with no live
						// stations every interpolated value comes out 0.
						m1[j] = 1.0E-20;
					}

					double E = importedData.getDouble(row, imEi);
					double N = importedData.getDouble(row, imNi);
					// The new row joins the grid at once, so a repeated key later in the import is
					// not added twice.
					int mrow = myDat.addRow();

					grid.put(new Integer(mrow), mL, mP, m2);
					myDat.setValue(mrow, id, ml);
					myDat.setValue(mrow, li, mL);
					myDat.setValue(mrow, pi, mP);
					myDat.setValue(mrow, ii, m2);
					myDat.setValue(mrow, ei, E);
					myDat.setValue(mrow, ni, N);

					ml++;

					// The bound stops before the row just added. Killed stations are skipped, so
					// they add nothing to the average.
					for (int oldrow = 0; oldrow < myDat.getRowCount() - 1; oldrow++) {
						if (!myDat.getBoolean(oldrow, ki)) {
							double dx = E - myDat.getDouble(oldrow, ei);
							double dy = N - myDat.getDouble(oldrow, ni);
							// Weight = 100 / (100 + d²): a distance of 0 gives 1, 10 gives 0.5, 30
							// gives 0.1.
							double weight = 100.0 / (100.0 + (dx * dx + dy * dy));
							int ovci;

							for (int ci = 0; ci < numCols; ci++) {
								ovci = vci[ci];
								m0[ci] += weight * myDat.getDouble(oldrow, ovci);
								m1[ci] += weight;
							}
						}
					}

					int fi;

					for (int ci = 0; ci < numCols; ci++) {
						fi = vci[ci];

						// Weighted mean, for example values 10 and 40 with weights 0.5 and 0.1
						// give (5 + 4) / 0.6 = 15.
						double val = m0[ci] / m1[ci];
						myDat.setValue(mrow, fi, val);
					}
				}
			}

			System.out.println("Begin database merge");
			// appendTable receives oldRows so it can tell the rows added above from the existing
			// ones.
			RefractionProject.getInstance().getGeometryDatabase().appendTable(myDat, oldRows);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	//// List/mouse selection handlers

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// result row selected: broadcast the selected shot or receiver;
		// listbox selection changed: rebuild selection string
		try {
			// Two sources share this handler: the result table's selection model and the column
			// list.
			if (e.getSource() == dataTable.getTable().getSelectionModel()) {
				if (currentResult == null) {
					return;
				}

				int row = dataTable.getTable().getSelectedRow();

				// Guards against a selection that no longer fits the current result.
				if (row < 0 || row >= currentResult.getRowCount()) {
					return;
				}

				if (!currentResult.hasColumn(idColumnName)) { return; }

				int recId = currentResult.getInt(row, currentResult.getColumnIndex(idColumnName));

				// Select the location if it corresponds to a shot or receiver
				if (currentResult.getName().equalsIgnoreCase("Receiver")) {
					Broadcaster.selectReceiver(this, recId);
				}

				if (currentResult.getName().equalsIgnoreCase("Shot")) {
					Broadcaster.selectShot(this, recId);
				}
			} else if (e.getSource() == columnList) {
				// Changing the visible columns rebuilds the query text without running it.
				updateQueryText();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {}

	@Override
	public void actionPerformed(ActionEvent e) {
		// actions for query buttons
		try {
			RefractionProject aProject = RefractionProject.getInstance();

			if (e.getSource() == priorQueriesButton) {
				showPriorQueries();
				return;
			}

			if (selectedRowId >= 0 && e.getSource() == killResurrectButton) {
				// runQuery calls selectRowById(-9999), which clears selectedRowId, so the id is
				// kept here to reselect the row afterwards.
				int currRow = selectedRowId;
				// Toggle "Killed" status through the project
				if (tableName.equalsIgnoreCase("Shot")) {
					aProject.toggleShotKilled(selectedRowId);
				}

				if (tableName.equalsIgnoreCase("Receiver")) {
					aProject.toggleReceiverKilled(selectedRowId);
				}

				runQuery();
				selectRowById(currRow);
				return;
			}

			if (e.getSource() == saveQueryButton) {
				String newQuery = sqlField.getText();

				// Text shorter than 5 characters is ignored, and only SELECT statements are
				// stored, upper-cased, under the "Select" string list.
				if (newQuery.length() < 5) { return; }

				String newQueryUC = newQuery.toUpperCase();

				// only SELECT statements are saved
				if (!newQueryUC.startsWith("SELECT")) {
					return;
				}

				AppContext.getInstance().addToStringList("Select", newQueryUC);
				JOptionPane.showMessageDialog(null, "SQL statement saved", "", JOptionPane.INFORMATION_MESSAGE);
			}

			if (e.getSource() == dropColumnsButton) {
				DropColumnDialog dcd = new DropColumnDialog(tableName, null, "Drop columns", getProject());

				// Only a successful drop on the Receiver or Shot table is broadcast. This widget
				// also hears ColumnsModified, reloading its columns and clearing its table.
				if (dcd.dropped && (tableName.equalsIgnoreCase(
						"Receiver") || tableName.equalsIgnoreCase("Shot"))) {
					RefractionProject.getInstance().notifyDataChanged();
					Broadcaster.broadcast(BroadcastEvent.ColumnsModified, null, null);
				}

				reloadColumns();
				return;
			}

			if (e.getSource() == addColumnButton) {
				// The dialog is given both the shot and receiver tables along with the database.
				AddColumnDialog acd = new AddColumnDialog(tableName, null, "Add column", getProject(),
						RefractionProject.getInstance().getShotTable(), RefractionProject.getInstance().getReceiverTable());

				reloadColumns();
				return;
			}

			if (e.getSource() == sqlField) {
				runQuery();
				return;
			}

			if (e.getSource() == runQueryButton) {
				runQuery();
				return;
			}

			// Both buttons do the same thing; see createColumnPanel.
			if (e.getSource() == reloadColumnsButton || e.getSource() == clearColumnsButton) {
				reloadColumns();
				return;
			}

			// Sort check boxes only rebuild the query text; the user still has to run it.
			if (e.getSource() == usePrimarySortBox || e.getSource() == useSecondarySortBox ||
					e.getSource() == descendPrimaryBox || e.getSource() == descendSecondaryBox) {
				updateQueryText();
				return;
			}

			if (e.getSource() == useFilterBox || e.getSource() == useRangeFilterBox ||
					e.getSource() == filterMinField || e.getSource() == filterMaxField ||
					e.getSource() == rangeMinField || e.getSource() == rangeMaxField) {
				updateQueryText();
				return;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	////// Mouse event handler

	@Override
	public void mouseClicked(MouseEvent e) {
		// sorts by the clicked column; clicking the sorted column again toggles descending order
		try {
			// Header clicks mean nothing until a result exists.
			if (currentResult == null) {
				return;
			}

			TableColumnModel cm = dataTable.getTable().getColumnModel();
			int x = e.getX();
			// Because header reordering is off, this view index is also the column index in
			// currentResult.
			int c = cm.getColumnIndexAtX(x);

			if (c < 0 || c >= currentResult.getColumnCount()) {
				return;
			}

			String cname = currentResult.getColumnName(c);
			String sortName = primarySortCombo.getSelectedString();
			boolean match = false;

			// Clicking the current primary column flips descending; clicking a new column keeps
			// the Descend state. With Easting descending, a click on Elevation gives ORDER BY
			// Elevation DESC, and a second click gives ascending.
			if (sortName != null) {
				match = sortName.equalsIgnoreCase(cname);
			}

			primarySortCombo.setSelectedItem(cname);
			usePrimarySortBox.setSelected(true);

			if (match) {
				descendPrimaryBox.setSelected(!descendPrimaryBox.isSelected());
			}

			// The text is rebuilt from the controls and then run at once.
			updateQueryText();
			runQuery();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {
		// column list selection
		try {
			if (e.getSource() == columnList) {
				int mx = e.getX();
				int my = e.getY();

				// Get selected column
				Point p = new Point(mx, my);
				int mi = columnList.locationToIndex(p);

				if (mi < 0 || mi >= columnNames.size()) {
					return;
				}

				// Names are stored upper-cased and compared ignoring case, so each column is added
				// at most once.
				String sn = columnNames.get(mi).toUpperCase();

				for (String name: selectedColumns) {
					if (name.equalsIgnoreCase(sn)) { return; }
				}

				// add column to list of selected columns
				selectedColumns.add(sn);

				// Regenerate query
				updateQueryText();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {}

	public void applyStaticsCorrection() {
		// fills the STATICS columns of killed rows in the current result set
		// by gridding the values of the live rows
		try {
			String sql = "SELECT EASTING, NORTHING, KILLED, " + idColumnName + " FROM " + tableName;
			DataTable stats = RefractionProject.getInstance().getGeometryDatabase().queryTable(tableName, sql,
					ColumnNames.DEFAULT);

			stats.refresh();

			// currentResult must contain Killed, Easting and Northing.
			int dei = currentResult.getColumnIndex("Killed");
			int ei = currentResult.getColumnIndex("Easting");
			int ni = currentResult.getColumnIndex("Northing");

			for (int sci = 0; sci < currentResult.getColumnCount(); sci++) {
				String cname = currentResult.getColumnName(sci);

				// Only columns whose names begin with "STATICS" (case-sensitive) are processed.
				if (!cname.startsWith("STATICS")) { continue; }

				// A fresh grid per column: live rows are added as samples with weight 1.0, and
				// killed rows then take the gridded value at their coordinates.
				Grid3D grid = RefractionProject.getInstance().newGrid3D();

				grid.clear();

				for (int row = 0; row < currentResult.getRowCount(); row++) {
					if (!(currentResult.getBoolean(row, dei))) {
						grid.addSample(currentResult.getDouble(row, ei), currentResult.getDouble(row, ni),
								currentResult.getFloat(row, sci), 1.0F);
					}
				}

				grid.computeGrid(0);

				for (int row = 0; row < currentResult.getRowCount(); row++) {
					if (currentResult.getBoolean(row, dei)) {
						float val = grid.valueAt(currentResult.getDouble(row, ei), currentResult.getDouble(row, ni),
								true);
						// Only the in-memory result changes here; nothing in this method writes
						// back to the database.
						currentResult.setValue(row, sci, val);
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
