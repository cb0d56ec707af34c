/*
 * Copies values from a column of a database table into one column of a shot, receiver or queried
 * table, matching rows on an integer key. The constructor picks the target table from the source
 * kind and name. It fills the output selectors from the target's columns and the input selectors
 * from the geometry database, then shows the dialog modally. Changing the selected input table
 * reaches refreshColumns through onChange, so the key and value selectors follow it. Import runs
 * applyUpdate, which indexes the target keys, optionally resets the value column, overwrites
 * matched rows and writes that one column back; the dialog closes only when this succeeds.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.VolumeSource;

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
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class KeyOverwriteDialog extends JDialog implements ActionBroadcaster.ChangeListener2,
ActionListener {
	/**
	 * Decides where the target table comes from and whether applyUpdate writes the result back;
	 * only Geometry and Import are handled.
	 */
	protected VolumeSource sourceKind;
	/**
	 * For Geometry it is compared with Shot or Receiver in any case; for Import it is the database
	 * table loaded in full.
	 */
	protected String tableName;
	protected RefractionProject project;
	/**
	 * Table whose column is overwritten in memory before the changed column is written back; set
	 * once in the constructor.
	 */
	protected DataTable targetTable;
	protected JButton closeButton = new JButton("Close");
	protected JButton importButton = new JButton("Import");
	/**
	 * The first three selectors name the imported table and its key and value columns; the two
	 * output selectors name the target's key and value columns.
	 */
	protected ComboStringListWrapper tableCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper valueCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper keyCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper outputValueCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper outputKeyCombo = new ComboStringListWrapper();
	protected JCheckBox resetCheckBox = new JCheckBox("Reset rows that do not have a valid key to the following value");
	
	/**
	 * Default text of the reset value; it is read only when applyUpdate runs with the reset box
	 * ticked.
	 */
	protected JTextField resetValueField = new JTextField("-9999");

	public KeyOverwriteDialog(VolumeSource sourceKind, String tableName) {
		try {
			this.sourceKind = sourceKind;
			this.tableName = tableName;
			this.project = RefractionProject.getInstance();
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget columnLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

			GridLayoutWidget importGrid = columnLayout.addGrid(3, "Select the imported table and columns", 0);
			int importRow = 0;
			importGrid.addRow(importRow++, new JLabel("Select table"), this.tableCombo);
			importGrid.addRow(importRow++, new JLabel("Unique key column"), this.keyCombo);
			importGrid.addRow(importRow++, new JLabel("Value column"), this.valueCombo);
			// Listening here lets a new table choice refill the key and value selectors via
			// onChange.
			this.tableCombo.getBroadcaster().addListener(this);

			// Geometry sources use the project's in-memory shot or receiver table; Import sources
			// load every column of the named table from the geometry database.
			if (this.sourceKind == VolumeSource.Geometry) {
				if (this.tableName.equalsIgnoreCase("Shot")) {
					this.targetTable = this.project.getShotTable();
				}
				if (this.tableName.equalsIgnoreCase("Receiver")) {
					this.targetTable = this.project.getReceiverTable();
				}
			} else if (this.sourceKind == VolumeSource.Import) {
				String query = "SELECT * FROM " + this.tableName;
				this.targetTable = this.project.getGeometryDatabase().queryTable(this.tableName, query, ColumnNames.DEFAULT);
			}

			GridLayoutWidget outputGrid = columnLayout.addGrid(3, "Select the output columns", 0);
			int outputRow = 0;
			outputGrid.addRow(outputRow++, new JLabel("Unique key column"), this.outputKeyCombo);
			outputGrid.addRow(outputRow++, new JLabel("Value column"), this.outputValueCombo);
			
			// Reset stuff
			outputGrid.addRow(outputRow++, new JLabel(" "), this.resetCheckBox);
			outputGrid.addRow(outputRow++, new JLabel("Reset value"), this.resetValueField);
			this.resetCheckBox.setSelected(false);
			this.resetCheckBox.addActionListener(this);
			
			// Both output selectors offer the same target columns, so the key and the value are
			// picked independently.
			this.outputKeyCombo.setItems(this.targetTable.getColumnNames());
			this.outputValueCombo.setItems(this.targetTable.getColumnNames());

			// Populate the list of imported tables
			this.tableCombo.setItems(this.project.getGeometryDatabase().getTableNames());
			String selectedTable = this.tableCombo.getSelectedString();
			this.project.getGeometryDatabase().getColumnNames(selectedTable);

			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			buttonLayout.addSpacing(10);
			buttonLayout.addComponent(this.importButton, 0);
			buttonLayout.addComponent(this.closeButton, 0);
			buttonLayout.addSpacing(10);
			this.importButton.addActionListener(this);
			this.closeButton.addActionListener(this);

			getContentPane().add(columnLayout, "Center");
			getContentPane().add(buttonLayout, "South");
			// With APPLICATION_MODAL, the setVisible call below blocks until the dialog is closed,
			// so the constructor returns only after the user has finished.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();

			// Runs after pack, so the packed size does not depend on the column lists; the width
			// then gets 200 extra pixels.
			refreshColumns();

			setSize(getSize().width + 200, getSize().height);
			setTitle("Overwrite using imported data");
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		} catch (Exception ex) {
			// Any failure while building is only logged, and the caller gets no signal of it.
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Fills both input selectors with the columns of the currently selected database table; called
	 * at construction and on each table change.
	 */
	protected void refreshColumns() {
		try {
			String selectedTable = this.tableCombo.getSelectedString();
			ArrayList columns = this.project.getGeometryDatabase().getColumnNames(selectedTable);
			this.valueCombo.setItems(columns);
			this.keyCombo.setItems(columns);
		} catch (Exception exc) {
			ErrorLogger.log(exc);
		}
	}

	/**
	 * Returns the project's geometry database, or null after logging if getting it throws.
	 */
	protected Database getDataStore() {
		try {
			return RefractionProject.getInstance().getGeometryDatabase();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	/**
	 * Reacts only to the table selector; events from other sources are ignored.
	 */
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
	 * Returns true only when the column was updated. It returns false after a rejected choice, a
	 * duplicate key or a logged exception, and in that case the dialog stays open.
	 */
	protected boolean applyUpdate() {
		try {
			String valueColumn = this.outputValueCombo.getSelectedString();
			String keyColumn = this.outputKeyCombo.getSelectedString();

			// Only the output value column is checked against ShotID and ReceiverID,
			// case-insensitively; the key column may be one of them.
			boolean required = (valueColumn.equalsIgnoreCase("ShotID")) || (valueColumn.equalsIgnoreCase("ReceiverID"));
			if (required) {
				JOptionPane.showMessageDialog(null, "Cannot modify a required column", " ", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// Maps each key of the target table to its row; keys must be unique
			IdFilter keyRows = new IdFilter();

			// Keys are read with getInt, so they are compared as integers.
			int keyIndex = this.targetTable.getColumnIndex(keyColumn);
			int valueIndex = this.targetTable.getColumnIndex(valueColumn);
			// The uniqueness pass runs before any write, so keys 5, 7, 5 stop at the third row and
			// leave the table untouched.
			for (int row = 0; row < this.targetTable.getRowCount(); row++) {
				int key = this.targetTable.getInt(row, keyIndex);
				if (keyRows.contains(key)) {
					JOptionPane.showMessageDialog(null,
							"Selected key not unique in database table", " ", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				keyRows.put(key, row);
			}
			
			// Every row is reset first and matched rows are overwritten below. The reset value
			// therefore stays only in rows whose key has no match in the imported table.
			if (this.resetCheckBox.isSelected()) {
				double reset = NumberParser.parseDouble(this.resetValueField, -9999.0D, -1.0E20D, 1.0E20D);
				for ( int ii = 0; ii < this.targetTable.getRowCount(); ii++ ) {
					this.targetTable.setDouble(ii, valueIndex, reset);
				}
			}

			String table = this.tableCombo.getSelectedString();
			String importKeyColumn = this.keyCombo.getSelectedString();
			String importValueColumn = this.valueCombo.getSelectedString();

			// Only the chosen key and value columns are fetched from the selected table.
			String query = String.format("SELECT %s, %s FROM %s", new Object[] { importKeyColumn, importValueColumn, table });
			DataTable sourceTable = this.project.getGeometryDatabase().queryTable(table, query, ColumnNames.DEFAULT);
			int importKeyIndex = sourceTable.getColumnIndex(importKeyColumn);
			int importValueIndex = sourceTable.getColumnIndex(importValueColumn);
			// Imported keys absent from the target are skipped; if an imported key repeats, the
			// value from the later row is the one kept.
			for (int row = 0; row < sourceTable.getRowCount(); row++) {
				int key = sourceTable.getInt(row, importKeyIndex);
				double value = sourceTable.getDouble(row, importValueIndex);
				if (keyRows.contains(key)) {
					int targetRow = keyRows.getRow(key);
					this.targetTable.setDouble(targetRow, valueIndex, value);
				}
			}

			// Only the value column is written back, and only for Geometry and Import sources; for
			// any other kind the change stays in memory and true is still returned.
			if (this.sourceKind == VolumeSource.Geometry) {
				this.project.getGeometryDatabase().updateColumnValues(this.targetTable, valueColumn);
			}
			if (this.sourceKind == VolumeSource.Import) {
				this.project.getGeometryDatabase().updateColumnValues(this.targetTable, valueColumn);
			}
			return true;
		} 
		catch (Exception ex) 
		{
			ErrorLogger.log(ex); 
		}
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// Import closes the dialog only on success; a failed update leaves it open for another
			// try.
			if (event.getSource() == this.importButton) {
				if (!applyUpdate()) {
					return;
				}
				dispose();
				return;
			}
			// Events from the reset checkbox end here and do nothing.
			if (event.getSource() != this.closeButton) {
				return;
			}
			dispose();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
