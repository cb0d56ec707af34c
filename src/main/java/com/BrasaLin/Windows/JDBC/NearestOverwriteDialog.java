/*
 * Overwrites one column of the project's shot or receiver table with the value of the nearest
 * point in a chosen database table, matching by easting and northing. The constructor builds and
 * packs the dialog without showing it. display refreshes the table list and column selectors and
 * then shows the dialog modally. Choosing another table refills the easting, northing and value
 * selectors through onChange. Import runs applyNearestUpdate, which fills the column for every
 * target row and writes it back, closing the dialog on success.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.NumberParser;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class NearestOverwriteDialog extends JDialog implements ActionBroadcaster.ChangeListener2,
ActionListener {
	/**
	 * Its database columns feed the modify selector, and Shot or Receiver, in any case, picks the
	 * in-memory table to change.
	 */
	protected String targetType;
	protected RefractionProject project;
	protected JButton closeButton = new JButton("Close");
	protected JButton importButton = new JButton("Import");
	protected ComboStringListWrapper tableCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper valueCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper eastingCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper northingCombo = new ComboStringListWrapper();
	/**
	 * Imported points whose value is below this are never chosen as nearest.
	 */
	protected JTextField minValueField = new JTextField("-1000");
	protected ComboStringListWrapper modifyColumnCombo = new ComboStringListWrapper();

	public NearestOverwriteDialog(String targetType) {
		try {
			this.targetType = targetType;
			this.project = RefractionProject.getInstance();
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget columnLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3,
					null);
			columnLayout.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, "Select column to modify", 0)
					.addComponent(this.modifyColumnCombo, 0);
			// These choices come from the database table named by targetType, while
			// applyNearestUpdate edits the project's in-memory shot or receiver table.
			this.modifyColumnCombo.setItems(this.project.getGeometryDatabase().getColumnNames(targetType));

			GridLayoutWidget grid = columnLayout.addGrid(3,
					"Select the table and columns", 0);
			int row = 0;
			grid.addRow(row++, new JLabel("Select table"), this.tableCombo);
			grid.addRow(row++, new JLabel("Easting column"), this.eastingCombo);
			grid.addRow(row++, new JLabel("Northing column"), this.northingCombo);
			grid.addRow(row++, new JLabel("Value column"), this.valueCombo);
			grid.addRow(row++, new JLabel("Min valid import value"), this.minValueField);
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
			// Closing the window only hides it, so display can show the same instance again; the
			// Import and Close buttons dispose it instead.
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			refreshColumns();
			setSize(getSize().width + 200, getSize().height);
			setTitle("Overwrite using imported data");
			setLocationRelativeTo(null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Reloads the table list first so tables added since construction appear; if that fails, the
	 * dialog still opens with the old lists.
	 */
	public void display() {
		try {
			try {
				this.tableCombo.setItems(this.project.getGeometryDatabase().getTableNames());
				refreshColumns();
			} catch (Exception ex) {
			}
			setVisible(true);
			requestFocus();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Gives the easting, northing and value selectors the same column list of the selected table.
	 */
	protected void refreshColumns() {
		try {
			String tableName = this.tableCombo.getSelectedString();
			ArrayList columns = this.project.getGeometryDatabase().getColumnNames(tableName);
			this.valueCombo.setItems(columns);
			this.eastingCombo.setItems(columns);
			this.northingCombo.setItems(columns);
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
	 * Returns true after writing the column back; returns false when a protected column is chosen
	 * or an exception is logged.
	 */
	protected boolean applyNearestUpdate() {
		try {
			String column = this.modifyColumnCombo.getSelectedString();
			// Easting and Northing are protected as well, since the search reads them from every
			// target row.
			boolean required = (column.equalsIgnoreCase("Easting"))
					|| (column.equalsIgnoreCase("Northing"))
					|| (column.equalsIgnoreCase("ShotID"))
					|| (column.equalsIgnoreCase("ReceiverID"));
			if (required) {
				JOptionPane.showMessageDialog(null, "Cannot modify a required column", " ", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			DataTable importTable = null;
			DataTable targetTable = null;
			if (this.targetType.equalsIgnoreCase("Shot")) {
				targetTable = this.project.getShotTable();
			}
			if (this.targetType.equalsIgnoreCase("Receiver")) {
				targetTable = this.project.getReceiverTable();
			}
			String table = this.tableCombo.getSelectedString();
			String eastingColumn = this.eastingCombo.getSelectedString();
			String northingColumn = this.northingCombo.getSelectedString();
			String valueColumn = this.valueCombo.getSelectedString();
			double minValue = NumberParser.parseDouble(this.minValueField, -1000.0, -1.0E20D, 1.0E20D);

			// Only the three chosen columns are fetched, so the imported table holds just easting,
			// northing and value.
			String query = String.format("SELECT %s, %s, %s FROM %s", new Object[] { eastingColumn, northingColumn, valueColumn, table });
			importTable = this.project.getGeometryDatabase().queryTable(table, query, ColumnNames.DEFAULT);

			int importEastingIndex = importTable.getColumnIndex(eastingColumn);
			int importNorthingIndex = importTable.getColumnIndex(northingColumn);
			int importValueIndex = importTable.getColumnIndex(valueColumn);

			int eastingIndex = targetTable.getColumnIndex("Easting");
			int northingIndex = targetTable.getColumnIndex("Northing");
			int columnIndex = targetTable.getColumnIndex(column);
			// Each row takes the value of the nearest imported point whose value is not below the minimum
			for (int row = 0; row < targetTable.getRowCount(); row++) {
				// The starting distance is far above the squared distance of ordinary coordinates,
				// so the first qualifying point replaces it.
				double bestDistance = 1.0E80D;
				// If no imported point qualifies, for example because the table is empty or every
				// value is below the minimum, the row gets 0.0.
				double bestValue = 0.0D;
				double easting = targetTable.getDouble(row, eastingIndex);
				double northing = targetTable.getDouble(row, northingIndex);
				for (int importRow = 0; importRow < importTable.getRowCount(); importRow++) {
					double dx = easting - importTable.getDouble(importRow, importEastingIndex);
					double dy = northing - importTable.getDouble(importRow, importNorthingIndex);
					double value = importTable.getDouble(importRow, importValueIndex);
					// Squared distance is enough for ranking, so no square root is taken: a target
					// at (100, 200) and a point at (103, 204) give 9 + 16 = 25.
					double distance = dx * dx + dy * dy;
					// The strict comparison keeps the earlier of two equally near points. With a
					// minimum of -1000, a nearer point with value -2000 is passed over.
					if ((distance < bestDistance) && (value >= minValue)) {
						bestDistance = distance;
						bestValue = value;
					}
				}
				targetTable.setDouble(row, columnIndex, bestValue);
			}
			// Only the modified column is written to the database, after every row has been set.
			this.project.getGeometryDatabase().updateColumnValues(targetTable, column);
			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// The dialog closes only after a successful update.
			if (event.getSource() == this.importButton) {
				if (!applyNearestUpdate()) {
					return;
				}
				dispose();
				return;
			}
			if (event.getSource() != this.closeButton) {
				return;
			}
			dispose();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
