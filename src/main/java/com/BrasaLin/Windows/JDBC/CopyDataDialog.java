/*
 * Copies one column's values from the Shot and/or Receiver table of one project version into a
 * column of another version, matching rows by their ID. Version changes from the two version boxes
 * arrive in onChange, which refills only that side's column list. Toggling either check box
 * refills both lists, because the offered columns depend on which tables are ticked.
 * showCopyDialog fills the column lists before showing. Copy checks the chosen target column, asks
 * for confirmation, then runs copyColumn once for each ticked table. Every step logs exceptions
 * instead of passing them on.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ActionBroadcaster;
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

public class CopyDataDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener
{
	protected JButton	copyButton = new JButton("Copy");
	protected JButton	closeButton = new JButton("Close");
	
	protected ComboStringListWrapper	sourceColumnBox = new ComboStringListWrapper();
	protected ComboStringListWrapper	sourceVersionBox = new ComboStringListWrapper();
	protected JButton					placeholderButton;

	protected ComboStringListWrapper	targetColumnBox = new ComboStringListWrapper();
	protected ComboStringListWrapper	targetVersionBox = new ComboStringListWrapper();
	protected JButton					spareButton;
	
	protected JCheckBox					shotCheckBox = new JCheckBox("Apply to shot table"); 
	protected JCheckBox					receiverCheckBox = new JCheckBox("Apply to receiver table"); 
	
	public CopyDataDialog(String selectedVersion)
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

			GridLayoutWidget options = layout.addGrid(3, "Copy data FROM this Version", 0);
			options.addRow(0, new JLabel("Version"), sourceVersionBox);
			options.addRow(1, new JLabel("Column"), sourceColumnBox);

			options = layout.addGrid(3, "Copy data TO this Version", 0);
			options.addRow(0, new JLabel("Version"), targetVersionBox);
			options.addRow(1, new JLabel("Column"), targetColumnBox);

			// listen for version changes in the combo boxes
			sourceVersionBox.getBroadcaster().addListener(this);
			targetVersionBox.getBroadcaster().addListener(this);

			sourceVersionBox.selectItem(selectedVersion);
			targetVersionBox.selectItem(selectedVersion);

			ArrayList<String>	versions = RefractionProject.getInstance().listVersions();
			sourceVersionBox.setItems(versions);
			targetVersionBox.setItems(versions);
			
			LinearLayoutWidget	panel = layout.addVerticalPanel(3, "Apply to shots/receivers", 0);
			panel.addComponent(shotCheckBox, 0);
			panel.addComponent(receiverCheckBox, 0);

			shotCheckBox.setSelected(true);
			receiverCheckBox.setSelected(true);
			
			shotCheckBox.addActionListener(this);
			receiverCheckBox.addActionListener(this);
			
			// Buttons
			LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			buttons.addComponent(copyButton, 0);
			buttons.addComponent(closeButton, 0);
			copyButton.addActionListener(this);
			closeButton.addActionListener(this);

			buttons.addSpacing(10);
			
			getContentPane().add(layout, BorderLayout.CENTER);
			getContentPane().add(buttons, BorderLayout.SOUTH);
			
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing the window only hides the dialog, while the Close button disposes it.
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();

			// Widens the packed size by 100 pixels and keeps the packed height.
			setSize(getSize().width + 100,getSize().height);
			setTitle("Copy source and receiver data between versions");
			setLocationRelativeTo(null);			
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	
	public void onChange(Object sender, Object object)
	{
		try
		{
			if (sender == targetVersionBox)
			{
				refreshTargetColumns();
			}
			else if (sender == sourceVersionBox)
			{
				refreshSourceColumns();
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
		
	
	/**
	 * Reloads the project's version names into both version boxes, so both sides offer the same
	 * list.
	 */
	protected void refreshVersions()
	{
		try
		{
			ArrayList<String>	versions = RefractionProject.getInstance().listVersions();
			sourceVersionBox.setItems(versions);
			targetVersionBox.setItems(versions);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	
	protected void refreshSourceColumns()
	{
		try
		{
			sourceColumnBox.removeAllItems();
			String version = sourceVersionBox.getSelectedString();

			ArrayList<String>	columns = null;
			// With both tables ticked, the combined column list is used (getColumnNames with
			// true). With only one ticked, that table's own columns are used. With neither ticked,
			// columns stays null and the cleared list is left empty.
			if (shotCheckBox.isSelected() && receiverCheckBox.isSelected())
			{
				columns = RefractionProject.getInstance().getColumnNames(version, true);			
			}
			if (shotCheckBox.isSelected() && !receiverCheckBox.isSelected())
			{
				columns = RefractionProject.getInstance().getShotColumnNames(version);
			}
			if (!shotCheckBox.isSelected() && receiverCheckBox.isSelected())
			{
				columns = RefractionProject.getInstance().getReceiverColumnNames(version);
			}

			if (null != columns)
			{
				sourceColumnBox.setItems(columns);
			}

			// Copy is enabled only while at least one table is ticked. This refresh runs on every
			// check box toggle and in showCopyDialog, so the button always follows the boxes.
			copyButton.setEnabled(shotCheckBox.isSelected() || receiverCheckBox.isSelected());
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	
	/**
	 * Applies the same check box rules as refreshSourceColumns to the target version, but leaves
	 * the Copy button alone.
	 */
	protected void refreshTargetColumns()
	{
		try
		{
			targetColumnBox.removeAllItems();
			String version = targetVersionBox.getSelectedString();

			ArrayList<String>	columns = null;
			if (shotCheckBox.isSelected() && receiverCheckBox.isSelected())
			{
				columns = RefractionProject.getInstance().getColumnNames(version, true);			
			}
			if (shotCheckBox.isSelected() && !receiverCheckBox.isSelected())
			{
				columns = RefractionProject.getInstance().getShotColumnNames(version);
			}
			if (!shotCheckBox.isSelected() && receiverCheckBox.isSelected())
			{
				columns = RefractionProject.getInstance().getReceiverColumnNames(version);
			}
						
			if (null != columns)
			{
				targetColumnBox.setItems(columns);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}


	/**
	 * Empty hook that showCopyDialog calls before anything else; subclasses can override it to set
	 * up state.
	 */
	protected void prepare()			
	{
	}

	
	public void showCopyDialog()
	{
		try
		{
			prepare();
			
			refreshSourceColumns();
			refreshTargetColumns();
			
			setVisible(true);
			requestFocus();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
		
	/**
	 * tableName is "Shot" or "Receiver". It is used as the table name and, with "ID" appended, as
	 * the key column. Only the target table's chosen column is written back, through saveColumn.
	 */
	protected void copyColumn(String tableName)
	{
		try
		{
			String targetColumnName = targetColumnBox.getSelectedString();
			String sourceColumnName = sourceColumnBox.getSelectedString();
			String targetVersion = targetVersionBox.getSelectedString();
			String sourceVersion = sourceVersionBox.getSelectedString();
			
			Database	db1 = RefractionProject.getInstance().getDatabase(targetVersion);
			Database	db2 = RefractionProject.getInstance().getDatabase(sourceVersion);

			// Map the IDs of the target table to their rows
			String	query = String.format("SELECT %sID,%s FROM %s", tableName, targetColumnName, tableName);
			
			// At most 10000000 rows are read. The target column values stay in table1 so that rows
			// with no source match keep their current values when the column is saved.
			DataTable	table1 = db1.queryTable(tableName, query, 10000000);
			int targetIDIndex = table1.getColumnIndex(tableName + "ID");
			int targetColumnIndex = table1.getColumnIndex(targetColumnName);
			
			IdFilter	filter1 = new IdFilter();
			int id;
			for (int row = 0; row < table1.getRowCount(); row++)
			{
				id = table1.getInt(row, targetIDIndex);
				filter1.put(id, row);
			}
			
			// Only the ID and the chosen source column are read from the source version.
			query = String.format("SELECT %sID,%s FROM %s", tableName, sourceColumnName, tableName);
			
			DataTable	table2 = db2.queryTable(tableName, query, 10000000);
			int sourceIDIndex = table2.getColumnIndex(tableName + "ID");
			int sourceColumnIndex = table2.getColumnIndex(sourceColumnName);

			// Example: target ID 9 sits at row 1 of table1, and a source row has ID 9 and value
			// 2.5. filter1.getRow(9) gives 1, so row 1's target column becomes 2.5. Values are
			// always copied as doubles.
			for (int row = 0; row < table2.getRowCount(); row++)
			{
				id = table2.getInt(row, sourceIDIndex);
				int targetRow = filter1.getRow(id);
				table1.setDouble(targetRow, targetColumnIndex, table2.getDouble(row, sourceColumnIndex));
			}
			
			db1.saveColumn(table1, targetColumnName);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
					
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Check box clicks only refresh the column lists and return, so they never reach the
			// button handling below.
			if ((e.getSource() == shotCheckBox) || (e.getSource() == receiverCheckBox))
			{
				refreshSourceColumns();
				refreshTargetColumns();
				return;
			}
			
			if (e.getSource() == copyButton)
			{
				String columnName = targetColumnBox.getSelectedString();
				// The ID key columns are refused, compared without regard to case, because
				// copyColumn uses them to match rows.
				if ((columnName.equalsIgnoreCase("ShotID")) ||
					(columnName.equalsIgnoreCase("ReceiverID")))
				{
					JOptionPane.showMessageDialog(null, "Cannot overwrite required column", "Table update failed", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				int choice = JOptionPane.showConfirmDialog(null, "Do you want to modify column " + columnName, "", JOptionPane.YES_NO_OPTION);
				// Any answer other than Yes, including closing the prompt, cancels the copy.
				if (choice != JOptionPane.YES_OPTION)
				{
					return;
				}

				// The same column names are used for each ticked table, Shot first and then
				// Receiver.
				if (shotCheckBox.isSelected())
				{
					copyColumn("Shot");
				}
				if (receiverCheckBox.isSelected())
				{
					copyColumn("Receiver");
				}
				
				// copyColumn logs its own errors and does not report them, so this message appears
				// even when a copy failed.
				JOptionPane.showMessageDialog(null, "Finished", "Finished", JOptionPane.INFORMATION_MESSAGE);
			}
			if (e.getSource() == closeButton)
			{
				dispose();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	
}
