package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.SurveyTools;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Prompts the user for a column name and data type, then creates/adds a column by that name to the
 * given database table
 */

public class AddColumnDialog extends JDialog implements ActionListener, ItemListener
{
	protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
	protected GridLayoutWidget formPanel = new GridLayoutWidget(3, null);

	protected JButton addButton = new JButton("Add column to selected table(s)");
	protected JButton cancelButton = new JButton("Cancel");
	protected JCheckBox shotCheckBox = new JCheckBox("Add column to Shot table"); // only visible when table is shot or receiver
	protected JCheckBox receiverCheckBox = new JCheckBox("Add column to Receiver table"); // only visible when table is shot or receiver
	protected JTextField columnNameField = new JTextField("");
	protected JComboBox<String> dataTypeCombo = new JComboBox<>();
	protected Database database;
	protected String tableName;

	protected boolean isShotOrReceiver = false; // is this for the Shot or Receiver table?

	// in-memory tables that also receive the new column

	protected DataTable shotTable = null;
	protected DataTable receiverTable = null;

	//----------------------------------------------------------------------------------------------

	public AddColumnDialog(String _tableName, Frame _parent, String _heading, Database _database, DataTable _shotTable, DataTable _receiverTable)
	{
		// Modal dialog. setVisible(true) at the end of the constructor blocks until the dialog is
		// disposed, so all listeners must be wired before it.
		super(_parent, _heading, true);
		try
		{
			// for adding columns to memory and to database

			shotTable = _shotTable;
			receiverTable = _receiverTable;

			database = _database;
			tableName = _tableName;

			// Case-insensitive match. Only then are the Shot and Receiver checkboxes shown and
			// used.
			isShotOrReceiver = _tableName.equalsIgnoreCase("Shot") || _tableName.equalsIgnoreCase("Receiver");

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(formPanel, BorderLayout.CENTER);

			int y = 0;

			if(isShotOrReceiver)
			{
				// Both boxes sit in column 1 with no label in column 0.
				formPanel.addCell(shotCheckBox, y, 1, 1.0, 5.0);
				shotCheckBox.setSelected(true); // default to "on"
				y++;

				formPanel.addCell(receiverCheckBox, y, 1, 1.0, 5.0);
				receiverCheckBox.setSelected(true); // default to "on"
				y++;
			}//if

			formPanel.addCell(new JLabel("Column name"), y, 0, 1.0, 1.0);
			formPanel.addCell(columnNameField, y, 1, 1.0, 5.0);
			y++;

			formPanel.addCell(new JLabel("Data type"), y, 0, 1.0, 1.0);
			formPanel.addCell(dataTypeCombo, y, 1, 1.0, 5.0);
				dataTypeCombo.setEditable(false);
				dataTypeCombo.addItem("Integer");
				dataTypeCombo.addItem("Float (double precision)");
				// Index 1 (double) is the default. addColumn maps index 0 to Int and anything else
				// to Double.
				dataTypeCombo.setSelectedIndex(1);

			// add ok/cancel controls

			buttonPanel.addComponent(addButton, 0);
			buttonPanel.addComponent(cancelButton, 0);
			buttonPanel.addSpacing(12);

				addButton.addActionListener(this);
				cancelButton.addActionListener(this);

			getContentPane().add(buttonPanel, BorderLayout.SOUTH);

			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			pack();
			setLocationRelativeTo(null);
			setVisible(true);
		}//try
		catch(Exception e)
		{ErrorLogger.ignoreException(e);}

	}//AddColumnDialog

	//----------------------------------------------------------------------------------------------

	@Override public void itemStateChanged(ItemEvent e)
	{
	}

	//----------------------------------------------------------------------------------------------

	protected boolean addColumn()
	{
		try
		{
			DataType dType = DataType.Double; // assume float is chosen

			// Depends on the item order added in the constructor.
			if(dataTypeCombo.getSelectedIndex() == 0)
				dType = DataType.Int;

			String columnName = SurveyTools.validateColumnName(columnNameField.getText(), true, false);

			// A rejected name yields an empty string. The field is cleared and false keeps the
			// dialog open.
			if(columnName.length() < 1)
			{
				columnNameField.setText("");
				return false;
			}//if

			// With both boxes unchecked, nothing is added, but the broadcast still fires and the
			// dialog closes.
			if(isShotOrReceiver)
			{
				// add the column to the Shot and/or Receiver table, as selected by the user

				if(receiverCheckBox.isSelected())
				{
					// add it to the database and add it to the memory table

					// The memory table is updated only once the database took the column. If the
					// database call throws, nothing is broadcast and the dialog stays open.
					database.addColumn("Receiver", columnName, dType);
					if(receiverTable != null)
						receiverTable.addColumn(columnName, dType);
				}//if

				if(shotCheckBox.isSelected())
				{
					// add it to the database and add it to the memory table

					database.addColumn("Shot", columnName, dType);
					if(shotTable != null)
						shotTable.addColumn(columnName, dType);
				}//if
			}//if
			else
			{
				// Other tables use tableName as given, and no in-memory table is touched.
				database.addColumn(tableName, columnName, dType);
			} //if

			// notify listeners that the table columns changed

			Broadcaster.broadcast(Broadcaster.BroadcastEvent.ColumnsModified, null, null);

			return true;
		}//try
		catch(Exception e)
		{
			ErrorLogger.log(e);
			JOptionPane.showMessageDialog(null, "See System/Exceptions window for details", "Add column failed", JOptionPane.ERROR_MESSAGE);
		}

		return false;
	}//addColumn

	//----------------------------------------------------------------------------------------------

	@Override public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == addButton)
			{
				// On failure the dialog stays open so the user can correct the name.
				if(addColumn() == false)
					return;

				dispose();
				return;
			}//if

			if(e.getSource() == cancelButton)
			{
				dispose();
				return;
			}//if

		}//try
		catch(Exception ex)
		{ErrorLogger.ignoreException(ex);}

	}//actionPerformed

	//----------------------------------------------------------------------------------------------

}//class AddColumnDialog
