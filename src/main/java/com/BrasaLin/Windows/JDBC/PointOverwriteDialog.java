/*
 * Overwrites one column of the project's shot or receiver table with values from a database table.
 * Rows are matched on point number and, where the target has them, on point index or line number.
 * The constructor records whether the target has PointIndex and LineNumber columns and shows the
 * matching selectors only for those present; display refreshes the table list and selectors and
 * shows the dialog modally. On Import, applyUpdate blocks the identifying columns and picks one of
 * three matchers. Each matcher scans every imported row per target row, keeps the closest match
 * under a half-unit threshold, leaves unmatched rows alone and writes the column back.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class PointOverwriteDialog extends JDialog implements ActionBroadcaster.ChangeListener2,
ActionListener {
	protected String targetType;
	protected RefractionProject project;
	/**
	 * Shot or receiver table chosen from targetType in the constructor; every matcher edits it in
	 * place.
	 */
	protected DataTable targetTable;
	/**
	 * Set in the constructor from the target's columns. Together with hasPointIndex it decides
	 * which selectors appear and which matcher applyUpdate uses.
	 */
	protected boolean hasLineNumber;
	protected int pendingCount;
	protected boolean hasPointIndex;
	protected int pendingFlag;
	protected JButton closeButton = new JButton("Close");
	protected JButton importButton = new JButton("Import");
	protected ComboStringListWrapper tableCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper valueCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper pointNumberCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper lineNumberCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper pointIndexCombo = new ComboStringListWrapper();
	/**
	 * When ticked, matching skips point index even if the target has that column, and the point
	 * index selector is disabled.
	 */
	protected JCheckBox ignorePointIndexBox = new JCheckBox("Ignore PointIndex field");
	protected ComboStringListWrapper modifyColumnCombo = new ComboStringListWrapper();

	public PointOverwriteDialog(String targetType) {
		try {
			this.targetType = targetType;
			this.project = RefractionProject.getInstance();
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget columnLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3,
					null);
			if (this.targetType.equalsIgnoreCase("Shot")) {
				this.targetTable = this.project.getShotTable();
			}
			if (this.targetType.equalsIgnoreCase("Receiver")) {
				this.targetTable = this.project.getReceiverTable();
			}

			columnLayout.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, "Select column to modify", 0)
					.addComponent(this.modifyColumnCombo, 0);
			// Unlike the selector lists below, the columns offered here come from the in-memory
			// target table.
			this.modifyColumnCombo.setItems(this.targetTable.getColumnNames());

			this.hasPointIndex = this.targetTable.hasColumn("PointIndex");
			this.hasLineNumber = this.targetTable.hasColumn("LineNumber");

			GridLayoutWidget grid = columnLayout.addGrid(3,
					"Select the table and columns", 0);
			int row = 0;
			grid.addRow(row++, new JLabel("Select table"), this.tableCombo);
			grid.addRow(row++, new JLabel("PointNumber column"), this.pointNumberCombo);
			// The line number selector is shown only when the target table has a LineNumber
			// column to match it against. The point index selector and its checkbox follow the
			// same rule for PointIndex.
			if (this.hasLineNumber) {
				grid.addRow(row++, new JLabel("LineNumber column"), this.lineNumberCombo);
			}
			if (this.hasPointIndex) {
				grid.addRow(row++, new JLabel("PointIndex column"), this.pointIndexCombo);
				// The checkbox gets a listener only when it is shown, so actionPerformed sees its
				// events only in that case.
				grid.addRow(row++, new JLabel(" "), this.ignorePointIndexBox);
				this.ignorePointIndexBox.addActionListener(this);
			}
			grid.addRow(row++, new JLabel("Value column"), this.valueCombo);
			this.tableCombo.getBroadcaster().addListener(this);
			this.tableCombo.setItems(this.project.getGeometryDatabase().getTableNames());
			String selectedTable = this.tableCombo.getSelectedString();
			this.project.getGeometryDatabase().getColumnNames(selectedTable);

			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3,
					null);
			buttonLayout.addSpacing(10);
			buttonLayout.addComponent(this.importButton, 0);
			buttonLayout.addComponent(this.closeButton, 0);
			buttonLayout.addSpacing(10);
			this.importButton.addActionListener(this);
			this.closeButton.addActionListener(this);

			getContentPane().add(columnLayout, "Center");
			getContentPane().add(buttonLayout, "South");
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing disposes the dialog; it is built without being shown, and display makes it
			// visible.
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			setSize(getSize().width + 200, getSize().height);
			setTitle("Overwrite using imported data");
			setLocationRelativeTo(null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Refreshes the table list and the selectors each time, because the constructor fills
	 * tableCombo but does not call refreshColumns; a failure here is logged and the dialog still
	 * opens.
	 */
	public void display() {
		try {
			try {
				this.tableCombo.setItems(this.project.getGeometryDatabase().getTableNames());
				refreshColumns();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			setVisible(true);
			requestFocus();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * All four selectors get the same column list, including the selectors that stay hidden when
	 * the target lacks LineNumber or PointIndex.
	 */
	protected void refreshColumns() {
		try {
			String tableName = this.tableCombo.getSelectedString();
			ArrayList columns = this.project.getGeometryDatabase().getColumnNames(tableName);
			this.valueCombo.setItems(columns);
			this.lineNumberCombo.setItems(columns);
			this.pointNumberCombo.setItems(columns);
			this.pointIndexCombo.setItems(columns);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected Database getDataStore() {
		try {
			return RefractionProject.getInstance().getGeometryDatabase();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	public void onChange(Object source, Object value) {
		try {
			if (source == this.tableCombo) {
				refreshColumns();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Matches on point number alone; returns true once the column is written back and false after
	 * a logged exception.
	 */
	protected boolean applyNearestUpdate() {
		try {
			String column = this.modifyColumnCombo.getSelectedString();
			String table = this.tableCombo.getSelectedString();
			String pointNumberColumn = this.pointNumberCombo.getSelectedString();
			String valueColumn = this.valueCombo.getSelectedString();
			// Fetches only the chosen point number and value columns.
			String query = String.format("SELECT %s, %s FROM %s", new Object[] { pointNumberColumn, valueColumn, table });
			DataTable importTable = this.project.getGeometryDatabase().queryTable(table, query, ColumnNames.DEFAULT);
			int importPointIndex = importTable.getColumnIndex(pointNumberColumn);
			int importValueIndex = importTable.getColumnIndex(valueColumn);
			// The target's point numbers always come from its PointNumber column, whatever the
			// import column is called.
			int pointNumberIndex = this.targetTable.getColumnIndex("PointNumber");
			int columnIndex = this.targetTable.getColumnIndex(column);
			// Match rows by point number within half a unit
			for (int row = 0; row < this.targetTable.getRowCount(); row++) {
				// Starting at 0.5 makes this a cut-off. A target point of 101.0 takes the value of
				// 101.2 (distance 0.2) over 100.6 (distance 0.4), while 101.5 is exactly 0.5 away
				// and never matches.
				double bestDistance = 0.5D;
				double bestValue = 0.0D;
				boolean found = false;
				double pointNumber = this.targetTable.getDouble(row, pointNumberIndex);
				for (int importRow = 0; importRow < importTable.getRowCount(); importRow++) {
					double importPointNumber = importTable.getDouble(importRow, importPointIndex);
					double distance = Math.abs(pointNumber - importPointNumber);
					if (distance < bestDistance) {
						found = true;
						bestDistance = distance;
						bestValue = importTable.getDouble(importRow, importValueIndex);
					}
				}
				// Rows with no imported point number within the cut-off keep their current value.
				if (found) {
					this.targetTable.setDouble(row, columnIndex, bestValue);
				}
			}
			this.project.getGeometryDatabase().updateColumnValues(this.targetTable, column);
			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return false;
	}

	/**
	 * Matches on point number and point index together; used when the target has PointIndex and
	 * the ignore box is clear.
	 */
	protected boolean applyPointIndexUpdate() {
		try {
			String column = this.modifyColumnCombo.getSelectedString();
			String table = this.tableCombo.getSelectedString();
			String pointNumberColumn = this.pointNumberCombo.getSelectedString();
			String pointIndexColumn = this.pointIndexCombo.getSelectedString();
			String valueColumn = this.valueCombo.getSelectedString();
			String query = String.format("SELECT %s, %s, %s FROM %s", new Object[] { pointNumberColumn, pointIndexColumn, valueColumn, table });
			DataTable importTable = this.project.getGeometryDatabase().queryTable(table, query, ColumnNames.DEFAULT);
			int importPointNumberIndex = importTable.getColumnIndex(pointNumberColumn);
			int importPointIndexIndex = importTable.getColumnIndex(pointIndexColumn);
			int importValueIndex = importTable.getColumnIndex(valueColumn);
			int pointNumberIndex = this.targetTable.getColumnIndex("PointNumber");
			int pointIndexIndex = this.targetTable.getColumnIndex("PointIndex");
			int columnIndex = this.targetTable.getColumnIndex(column);
			// Match rows by point number and point index within half a unit in total
			for (int row = 0; row < this.targetTable.getRowCount(); row++) {
				double bestDistance = 0.5D;
				double bestValue = 0.0D;
				boolean found = false;
				double pointNumber = this.targetTable.getDouble(row, pointNumberIndex);
				double pointIndex = this.targetTable.getDouble(row, pointIndexIndex);
				for (int importRow = 0; importRow < importTable.getRowCount(); importRow++) {
					double pointNumberDelta = pointNumber - importTable.getDouble(importRow, importPointNumberIndex);
					// The two absolute differences are added before the 0.5 test, so for
					// whole-number values only a row equal in both qualifies. Point 101 with index
					// 2 matches 101, 2 but not 101, 3, whose distance is 1.
					double distance = Math.abs(pointIndex - importTable.getDouble(importRow, importPointIndexIndex)) + Math.abs(pointNumberDelta);
					if (distance < bestDistance) {
						found = true;
						bestDistance = distance;
						bestValue = importTable.getDouble(importRow, importValueIndex);
					}
				}
				// Unmatched rows keep their value, so the imported data may cover only part of the
				// target.
				if (found) {
					this.targetTable.setDouble(row, columnIndex, bestValue);
				}
			}
			this.project.getGeometryDatabase().updateColumnValues(this.targetTable, column);
			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return false;
	}

	/**
	 * Matches on point number and line number; used when point index is skipped or absent and the
	 * target has LineNumber.
	 */
	protected boolean applyLineNumberUpdate() {
		try {
			String column = this.modifyColumnCombo.getSelectedString();
			String table = this.tableCombo.getSelectedString();
			String pointNumberColumn = this.pointNumberCombo.getSelectedString();
			String lineNumberColumn = this.lineNumberCombo.getSelectedString();
			String valueColumn = this.valueCombo.getSelectedString();
			String query = String.format("SELECT %s, %s, %s FROM %s", new Object[] { pointNumberColumn, lineNumberColumn, valueColumn, table });
			DataTable importTable = this.project.getGeometryDatabase().queryTable(table, query, ColumnNames.DEFAULT);

			int importPointNumberIndex = importTable.getColumnIndex(pointNumberColumn);
			int importLineNumberIndex = importTable.getColumnIndex(lineNumberColumn);
			int importValueIndex = importTable.getColumnIndex(valueColumn);

			int pointNumberIndex = this.targetTable.getColumnIndex("PointNumber");
			int lineNumberIndex = this.targetTable.getColumnIndex("LineNumber");
			int columnIndex = this.targetTable.getColumnIndex(column);
			// Match rows by point number and line number within half a unit in total
			for (int row = 0; row < this.targetTable.getRowCount(); row++) {
				double bestDistance = 0.5D;
				double bestValue = 0.0D;
				boolean found = false;
				double pointNumber = this.targetTable.getDouble(row, pointNumberIndex);
				double lineNumber = this.targetTable.getDouble(row, lineNumberIndex);
				for (int importRow = 0; importRow < importTable.getRowCount(); importRow++) {
					double pointNumberDelta = pointNumber - importTable.getDouble(importRow, importPointNumberIndex);
					double lineNumberDelta = lineNumber - importTable.getDouble(importRow, importLineNumberIndex);
					double distance = Math.abs(pointNumberDelta) + Math.abs(lineNumberDelta);
					if (distance < bestDistance) {
						found = true;
						bestDistance = distance;
						bestValue = importTable.getDouble(importRow, importValueIndex);
					}
				}
				if (found) {
					this.targetTable.setDouble(row, columnIndex, bestValue);
				}
			}
			this.project.getGeometryDatabase().updateColumnValues(this.targetTable, column);
			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return false;
	}

	/**
	 * Chooses a matching method from the ignore checkbox and the target's PointIndex and
	 * LineNumber columns: point and index when the index is used, else line and point when the
	 * target has lines, else the point number alone.
	 */
	protected boolean applyUpdate() {
		try {
			String column = this.modifyColumnCombo.getSelectedString();
			// Blocks the columns that the matchers read or that identify a row; the check is
			// case-insensitive and ends the update with a message.
			boolean required = (column.equalsIgnoreCase("LineNumber"))
					|| (column.equalsIgnoreCase("PointNumber"))
					|| (column.equalsIgnoreCase("PointIndex"))
					|| (column.equalsIgnoreCase("ShotID"))
					|| (column.equalsIgnoreCase("ReceiverID"));
			if (required) {
				JOptionPane.showMessageDialog(null, "Cannot modify a required column", " ", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// Point index is skipped when the box is ticked or the target has no PointIndex
			// column. For example, a target without PointIndex but with LineNumber gives true here
			// and leads to the line matcher.
			boolean skipPointIndex = this.ignorePointIndexBox.isSelected() || !this.hasPointIndex;
			if ((skipPointIndex) && (!this.hasLineNumber)) {
				return applyNearestUpdate();
			}
			if (!skipPointIndex) {
				return applyPointIndexUpdate();
			}
			if (skipPointIndex && this.hasLineNumber) {
				return applyLineNumberUpdate();
			}
			return false;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// Import closes the dialog only when the chosen matcher reports success.
			if (event.getSource() == this.importButton) {
				if (!applyUpdate()) {
					return;
				}
				dispose();
				return;
			}
			// Toggling the ignore box enables or disables the point index selector without
			// changing any data.
			if (event.getSource() == this.ignorePointIndexBox) {
				this.pointIndexCombo.setEnabled(!this.ignorePointIndexBox.isSelected());
				return;
			}
			// Events from any other source are ignored.
			if (event.getSource() != this.closeButton) {
				return;
			}
			dispose();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
