/*
 * Shows the shot or receiver records of the geometry database in a Swing table, filtered and
 * ordered by options the user picks, and lets callers step through them one record at a time. The
 * constructor builds the controls, fills the column combos, loads the records and registers for
 * project broadcasts. reloadData turns the combos, filters and polygon choice into a SQL query,
 * copies the ID and the two order columns of the passing rows into the in-memory records table,
 * and shows it. selectedRow, selectedID and hasSelection are shared by table clicks, selectById,
 * goToNext and goToPrevious. suppressSelectionEvents keeps selection changes made in code from
 * being reported as user picks, and changeNotifier fires on user picks and after reloads.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.Broadcaster.BroadcastListener;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

////////////////////////////////////////////////////////////////////////////////////////
public class NavigationWidget extends LinearLayoutWidget implements BroadcastListener, ActionListener, ItemListener, ListSelectionListener {
	////////////////////////////////////////////////////////////////////////////////////////
	protected String recordType;

	protected JButton reloadButton;

	protected JButton applyButton;

	/**
	 * Selected column name becomes the first ORDER BY key and is also copied into records;
	 * secondOrderCombo supplies the second key.
	 */
	protected ComboStringListWrapper firstOrderCombo = new ComboStringListWrapper();

	protected ComboStringListWrapper secondOrderCombo = new ComboStringListWrapper();

	/**
	 * When checked, DESC is applied to both order columns, not just the first.
	 */
	protected JCheckBox descendCheckBox = new JCheckBox("DESCEND");

	/**
	 * One row of the filter grid; when enabledCheck is on, reloadData adds a min/max condition on
	 * the chosen column to the WHERE clause.
	 */
	protected class ColumnFilter {
		public JCheckBox enabledCheck = new JCheckBox("On");

		public ComboStringListWrapper columnCombo = new ComboStringListWrapper();

		public JTextField minField = new JTextField("0");

		public JTextField maxField = new JTextField("100");
	};

	protected ArrayList<ColumnFilter> columnFilters = new ArrayList<ColumnFilter>();

	/**
	 * Parsed on each step by goToNext/goToPrevious, clamped to 1..100 with 1 as the fallback.
	 */
	protected JTextField skipIntervalField = new JTextField("1");

	/**
	 * Polygon choice: Inside keeps records whose Easting/Northing lie in the project polygon,
	 * Outside keeps the rest, Not used keeps all.
	 */
	protected JRadioButton notUsedRadio = new JRadioButton("Not used");

	protected JRadioButton insideRadio = new JRadioButton("Inside");

	protected JRadioButton outsideRadio = new JRadioButton("Outside");

	protected JTable table = new JTable();

	/**
	 * Starts true, so selection events are ignored until reloadData selects a first row or
	 * selectById runs; code that selects rows sets it true around the change and false afterwards.
	 */
	protected boolean suppressSelectionEvents = true;

	/**
	 * Replaced on every reload; holds only the ID and the two order columns, and its row indexes
	 * match the JTable rows because the table model wraps it.
	 */
	protected DataTable records = new MemoryDataTable();

	protected int selectedRow = 0;

	/**
	 * -9999 is used as the "no record" value here and as the failure return of the navigation
	 * methods.
	 */
	protected int selectedID = 0;

	/**
	 * Index of the ID column inside records, reassigned by each reloadData.
	 */
	protected int idColumn;

	protected boolean hasSelection = false;

	protected ActionBroadcaster changeNotifier = new ActionBroadcaster();

	////////////////////////////////////////////////////////////////////////////////////////
	public ActionBroadcaster getChangeNotifier() {
		////////////////////////////////////////////////////////////////////////////////////////
		return changeNotifier;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	public NavigationWidget(String recordType) {
		////////////////////////////////////////////////////////////////////////////////////////
		super(LinearLayoutWidget.Orientation.Vertical, 0, null);

		// Any type other than "Receiver" (case-insensitive) becomes "Shot"; recordType is used as
		// the SQL table name and as the prefix of the ID column, e.g. "ShotID".
		try {
			if (recordType.equalsIgnoreCase("Receiver"))
				this.recordType = "Receiver";
			else
				this.recordType = "Shot";

			LinearLayoutWidget hwidget = addLayout(Orientation.Horizontal, 0, null, 0);
			reloadButton = hwidget.addButton("Reload columns", this, 10);
			applyButton = hwidget.addButton("Apply options", this, 10);
			LinearLayoutWidget vwidget = addLayout(Orientation.Horizontal, 0, "Navigation order", 0);
			vwidget.addComponent(firstOrderCombo, 10);
			vwidget.addComponent(secondOrderCombo, 10);
			vwidget.addComponent(descendCheckBox, 0);
			vwidget = addLayout(Orientation.Horizontal, 0, "Skip interval", 0);
			vwidget.addComponent(new JLabel("Skip interval:"), 0);
			vwidget.addComponent(skipIntervalField, 10);

			// Column filtering
			GridLayoutWidget gwidget = addGrid(0, "Column filtering options", 0);
			gwidget.addCell(new JLabel(" "), 0, 0, 0, 0);
			gwidget.addCell(new JLabel("Column name:"), 0, 1, 0, 10);
			gwidget.addCell(new JLabel("Min value:"), 0, 2, 0, 3);
			gwidget.addCell(new JLabel("Max value:"), 0, 3, 0, 3);

			// Three filter rows at grid rows 1 to 3, since row 0 holds the headers.
			for (int i = 0; i < 3; i++) {
				ColumnFilter columnFilter = new ColumnFilter();
				gwidget.addCell(columnFilter.enabledCheck, i + 1, 0, 0, 0);
				gwidget.addCell(columnFilter.columnCombo, i + 1, 1, 0, 10);
				gwidget.addCell(columnFilter.minField, i + 1, 2, 0, 3);
				gwidget.addCell(columnFilter.maxField, i + 1, 3, 0, 3);
				columnFilters.add(columnFilter);
			}

			// Project polygon
			ButtonGroup bg = new ButtonGroup();
			gwidget = addGrid(0, "Project polygon", 0);
			gwidget.addCell(notUsedRadio, 0, 0, 1, 1);
			gwidget.addCell(insideRadio, 0, 1, 1, 1);
			gwidget.addCell(outsideRadio, 0, 2, 1, 1);
			bg.add(notUsedRadio);
			bg.add(insideRadio);
			bg.add(outsideRadio);
			// The group makes the three choices exclusive; Not used means reloadData applies no
			// polygon test.
			notUsedRadio.setSelected(true);

			// Data display
			table.setGridColor(Color.lightGray);
			table.setShowGrid(true);
			addComponent(new JScrollPane(table), 1);
			// Single selection so getSelectedRow in valueChanged names the one picked record.
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getSelectionModel().addListSelectionListener(this);

			LayoutHelper.applyLayout(this, -2, null, true);

			firstOrderCombo.selectItem("LineNumber");
			secondOrderCombo.selectItem("PointNumber");

			// Column lists are filled before reloadData, which reads the combos to build its
			// query; the broadcast listener is added last. Any exception is logged and leaves the
			// widget partly set up.
			refreshColumnLists();
			reloadData(false);
			Broadcaster.getInstance().addListener(this);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	public void onBroadcast(BroadcastEvent eventType, Object sender, Object data) {
		////////////////////////////////////////////////////////////////////////////////////////
		try {
			// Column or project version changes only refresh the combo contents; the shown records
			// stay until the next reload.
			if (eventType == BroadcastEvent.ColumnsModified || eventType == BroadcastEvent.ProjectVersionChanged) {
				refreshColumnLists();
				return;
			}

			// A kill of this widget's record type reloads while trying to keep the selection;
			// reloadData first moves one row forward, so the record after the current one is
			// remembered and re-selected by ID.
			if (recordType.equalsIgnoreCase("Receiver") && eventType == BroadcastEvent.ReceiverKilled) {
				reloadData(true);
				return;
			}
			if (recordType.equalsIgnoreCase("Shot") && eventType == BroadcastEvent.ShotKilled) {
				reloadData(true);
				return;
			}

			// Polygon edits only matter when Inside or Outside is chosen; the reload then selects
			// the first row.
			boolean usePolygon = false;
			if (insideRadio.isSelected() || outsideRadio.isSelected())
				usePolygon = true;

			if (usePolygon && eventType == BroadcastEvent.ProjectPolygonModified)
				reloadData(false);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	public void valueChanged(ListSelectionEvent evt) {
		////////////////////////////////////////////////////////////////////////////////////////
		try {
			// Skips intermediate drag events and selections made in code, so only finished user
			// picks are reported.
			if (evt.getValueIsAdjusting())
				return;
			if (suppressSelectionEvents)
				return;

			int tableRow = table.getSelectedRow();
			if (tableRow < 0)
				return;
			// Guards against a table row that has no matching row in records.
			if (tableRow >= records.getRowCount())
				return;

			hasSelection = true;
			selectedRow = tableRow;
			// Listeners notified below read the new ID through getSelectedID.
			selectedID = records.getInt(selectedRow, idColumn);

			System.out.println("m_selectedID = " + selectedID);

			changeNotifier.notifyListeners(this, null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	protected void reloadData(boolean attempToKeepSelection) {
		////////////////////////////////////////////////////////////////////////////////////////
		try {
			// Save selection, if any possible
			try {
				// Steps to the next row before remembering its ID, wrapping to 0. Example: 10 rows
				// with selectedRow 9 becomes 10, wraps to 0, and the ID of row 0 is kept. With no
				// rows selectedID is left unchanged; a read failure sets it to -9999.
				if (records.getRowCount() >= 1) {
					// Go to next record by default
					selectedRow++;
					if (selectedRow >= records.getRowCount())
						selectedRow = 0;
					if (selectedRow < 0)
						selectedRow = 0;

					selectedID = records.getInt(selectedRow, idColumn);
				}
			} catch (Exception ex) {
				selectedID = -9999;
			}

			Database dbase = RefractionProject.getInstance().getGeometryDatabase();
			String order1Column = firstOrderCombo.getSelectedString();
			String order2Column = secondOrderCombo.getSelectedString();

			DataTable typeTable;
			if (recordType.equalsIgnoreCase("Receiver"))
				typeTable = RefractionProject.getInstance().getReceiverTable();
			else
				typeTable = RefractionProject.getInstance().getShotTable();

			// Column types come from the project's receiver or shot table, looked up by name, and
			// decide below whether values are copied as int or double.
			DataType order1Type = typeTable.getColumnType(typeTable.getColumnIndex(order1Column));
			DataType order2Type = typeTable.getColumnType(typeTable.getColumnIndex(order2Column));

			// Get all records
			String select = String.format("SELECT * FROM %s ", recordType);
			// Killed records are always excluded; each enabled filter appends an AND clause to
			// this string.
			String where = " WHERE KILLED = FALSE ";
			String query;

			// Add column filter options
			for (ColumnFilter cf : columnFilters) {
				if (cf.enabledCheck.isSelected()) {
					String columnName = cf.columnCombo.getSelectedString();
					DataType columnType = typeTable.getColumnType(typeTable.getColumnIndex(columnName));

					// Int and Short columns use inclusive bounds, parsed with 0 as fallback and
					// clamped to ±100000000; other types use strict bounds.
					if (columnType == DataType.Int || columnType == DataType.Short) {
						int minValue = NumberParser.parseInt(cf.minField, 0, -100000000, 100000000);
						int maxValue = NumberParser.parseInt(cf.maxField, 0, -100000000, 100000000);
						where += String.format("AND %s >= %d AND %s <= %d ", columnName, minValue, columnName, maxValue);
					} else {
						// Locale.ROOT keeps '.' as the decimal mark in the SQL; e.g. min 0 and max
						// 100 yield "> 0.000000" and "< 100.000000".
						double minValue = NumberParser.parseDouble(cf.minField, 0, -1e20, 1e20);
						double maxValue = NumberParser.parseDouble(cf.maxField, 0, -1e20, 1e20);
						where += String.format(Locale.ROOT, "AND %s > %f AND %s < %f ", columnName, minValue, columnName, maxValue);
					}
				}
			}

			select += where;
			if (descendCheckBox.isSelected())
				query = select + String.format("ORDER BY %s DESC, %s DESC ", firstOrderCombo.getSelectedString(), secondOrderCombo.getSelectedString());
			else
				query = select + String.format("ORDER BY %s, %s ", firstOrderCombo.getSelectedString(), secondOrderCombo.getSelectedString());

			// Run the query
			DataTable selectedTable = dbase.queryTable(recordType, query, ColumnNames.DEFAULT);

			// Configure records table based on "order by" columns
			records = new MemoryDataTable();
			records.setName(recordType);

			int dbIDColumn = selectedTable.getColumnIndex(recordType + "ID");
			int dbOrder1Column = selectedTable.getColumnIndex(firstOrderCombo.getSelectedString());
			int dbOrder2Column = selectedTable.getColumnIndex(secondOrderCombo.getSelectedString());
			// Easting and Northing are read for every row, even when no polygon test is made.
			int easting = selectedTable.getColumnIndex("Easting");
			int northing = selectedTable.getColumnIndex("Northing");

			idColumn = records.addColumn(recordType + "ID", DataType.Int);
			int recordOrder1Column = records.addColumn(order1Column, order1Type);
			int recordOrder2Column = records.addColumn(order2Column, order2Type);

			// Get project polygon "exclusion" polygon
			ExclusionPolygon exclusionPolygon = RefractionProject.getInstance().getPolygon();
			// An invalid project polygon turns the test off, so every queried row is kept.
			boolean useInsidePolygon = insideRadio.isSelected() && exclusionPolygon.isValid();
			boolean useOutsidePolygon = outsideRadio.isSelected() && exclusionPolygon.isValid();

			// Copy the data, ignoring records that fail the polygon test
			for (int rrow = 0; rrow < selectedTable.getRowCount(); rrow++) {
				double x = selectedTable.getDouble(rrow, easting);
				double y = selectedTable.getDouble(rrow, northing);

				boolean usable = true;

				// The button group lets at most one of these flags be true, so the later test
				// never overrides the earlier one.
				if (useInsidePolygon)
					usable = exclusionPolygon.contains(x, y);

				if (useOutsidePolygon)
					usable = !exclusionPolygon.contains(x, y);

				if (usable) {
					int row = records.addRow();
					int id = selectedTable.getInt(rrow, dbIDColumn);
					records.setInt(row, idColumn, id);

					// Order values keep their type from the project table: Int and Short as int,
					// all others as double.
					if (order1Type == DataType.Int || order1Type == DataType.Short) {
						int i = selectedTable.getInt(rrow, dbOrder1Column);
						records.setInt(row, recordOrder1Column, i);
					} else {
						double d = selectedTable.getDouble(rrow, dbOrder1Column);
						records.setDouble(row, recordOrder1Column, d);
					}

					if (order2Type == DataType.Int || order2Type == DataType.Short) {
						int i = selectedTable.getInt(rrow, dbOrder2Column);
						records.setInt(row, recordOrder2Column, i);
					} else {
						double d = selectedTable.getDouble(rrow, dbOrder2Column);
						records.setDouble(row, recordOrder2Column, d);
					}
				}
			}

			// Display the records and restore the selection
			suppressSelectionEvents = true;
			table.setModel(new EditableHeaderTableModel(records));
			// Keeps the selection only when asked to and the remembered ID is at least 1;
			// selectById clears the table selection when that ID no longer passes the query.
			if (attempToKeepSelection && selectedID >= 1) {
				selectById(selectedID);
			} else {
				// Otherwise the first row is selected; with no rows selectedID stays -9999 and
				// suppression stays on.
				selectedRow = 0;
				selectedID = -9999;
				if (records.getRowCount() > 0) {
					hasSelection = true;
					table.setRowSelectionInterval(selectedRow, selectedRow);
					suppressSelectionEvents = false;

					selectedID = records.getInt(selectedRow, idColumn);
					try {
						// Scrolling errors are ignored so they cannot stop the notification below.
						table.scrollRectToVisible(new Rectangle(table.getCellRect(selectedRow, 0, true)));
					} catch (Exception ex) {
					}
				}
			}

			// Listeners hear about every reload that gets this far, whether or not a record ended
			// up selected.
			changeNotifier.notifyListeners(this, null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	public void selectById(int id) {
		////////////////////////////////////////////////////////////////////////////////////////
		try {
			// selectedID takes the requested ID even if no row matches; selectedRow then keeps its
			// old value.
			selectedID = id;
			hasSelection = false;

			// Linear scan for the first row with this ID.
			for (int row = 0; row < records.getRowCount(); row++) {
				if (records.getInt(row, idColumn) == id) {
					selectedRow = row;
					hasSelection = true;

					suppressSelectionEvents = true;
					table.setRowSelectionInterval(selectedRow, selectedRow);
					scrollToSelected();
					suppressSelectionEvents = false;

					// Forces the loop to end after the first match.
					row = 10000000;
				}
			}

			// No match: clear the table selection without reporting it.
			if (!hasSelection) {
				suppressSelectionEvents = true;
				table.clearSelection();
				suppressSelectionEvents = false;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	public int getSelectedID() {
		////////////////////////////////////////////////////////////////////////////////////////
		return selectedID;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	public int getIdAtOffset(int offset) {
		////////////////////////////////////////////////////////////////////////////////////////
		try {
			// Wraps once in either direction. Example: 10 rows, selectedRow 8, offset 3 gives 11,
			// then 1; an offset beyond one full wrap leaves the row out of range. Any exception is
			// logged and the current selectedID returned.
			int row = selectedRow + offset;
			if (row < 0)
				row += records.getRowCount();
			if (row >= records.getRowCount())
				row -= records.getRowCount();
			return records.getInt(row, idColumn);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return selectedID;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	protected void scrollToSelected() {
		////////////////////////////////////////////////////////////////////////////////////////
		try {
			table.scrollRectToVisible(new Rectangle(table.getCellRect(selectedRow, 0, true)));
		} catch (Exception ex) {
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	public int goToPrevious() {
		////////////////////////////////////////////////////////////////////////////////////////
		try {
			// The skip field is parsed here on each step, with 1 as the fallback and clamped to
			// 1..100.
			return goToPrevious(NumberParser.parseInt(skipIntervalField, 1, 1, 100));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return -9999;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	public int goToPrevious(int interval) {
		////////////////////////////////////////////////////////////////////////////////////////
		try {
			if (records.getRowCount() < 1)
				return -9999;

			// Going below row 0 jumps to the last row instead of wrapping by the remainder.
			// Example: 10 rows, selectedRow 1, interval 3 gives -2, then 9.
			selectedRow -= interval;
			if (selectedRow < 0)
				selectedRow = records.getRowCount() - 1;

			selectedID = records.getInt(selectedRow, idColumn);

			System.out.println(String.format("goToPrevious(): %d  %d", selectedRow, selectedID));

			// The selection is changed in code, so events are suppressed; the caller gets the new
			// ID from the return value instead of from changeNotifier.
			suppressSelectionEvents = true;
			table.setRowSelectionInterval(selectedRow, selectedRow);
			scrollToSelected();
			suppressSelectionEvents = false;

			return selectedID;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return -9999;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	public int goToNext() {
		////////////////////////////////////////////////////////////////////////////////////////
		try {
			return goToNext(NumberParser.parseInt(skipIntervalField, 1, 1, 100));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return -9999;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	public int goToNext(int interval) {
		////////////////////////////////////////////////////////////////////////////////////////
		try {
			if (records.getRowCount() < 1)
				return -9999;

			// Running past the end restarts at row 0. Example: 10 rows, selectedRow 8, interval 3
			// gives 11, then 0.
			selectedRow += interval;
			if (selectedRow >= records.getRowCount())
				selectedRow = 0;
			selectedID = records.getInt(selectedRow, idColumn);

			suppressSelectionEvents = true;
			table.setRowSelectionInterval(selectedRow, selectedRow);
			scrollToSelected();
			suppressSelectionEvents = false;

			return selectedID;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return -9999;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	protected void refreshColumnLists() {
		////////////////////////////////////////////////////////////////////////////////////////
		try {
			// The same list of column names for this record type fills both order combos and all
			// three filter combos; no data is reloaded.
			ArrayList<String> names = RefractionProject.getInstance().getGeometryDatabase().getColumnNames(recordType);

			firstOrderCombo.setItems(names);
			secondOrderCombo.setItems(names);
			for (ColumnFilter cf : columnFilters)
				cf.columnCombo.setItems(names);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void itemStateChanged(ItemEvent e) {
		////////////////////////////////////////////////////////////////////////////////////////
	}

	////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void actionPerformed(ActionEvent e) {
		////////////////////////////////////////////////////////////////////////////////////////
		try {
			// Reload only refreshes the column lists, while Apply rebuilds the query from the
			// current options and selects the first row.
			if (e.getSource() == reloadButton) {
				refreshColumnLists();
				return;
			}
			if (e.getSource() == applyButton) {
				reloadData(false);
				return;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
