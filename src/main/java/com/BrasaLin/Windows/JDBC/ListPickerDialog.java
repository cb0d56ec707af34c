/*
 * Shows the table names of the given database in a modal list. A single click stores the picked
 * name in AppContext.selectedTableName and closes the dialog. The Close button or closing the
 * window leaves the name null. Since the dialog is modal and becomes visible at the end of the
 * constructor, constructing it blocks until it closes. The caller can then read selectedTableName
 * right away.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.database.Database;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog that lets the user pick one of the tables of a database.
 */
public class ListPickerDialog extends JDialog implements ActionListener, ListSelectionListener
{
	protected LinearLayoutWidget		buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
	protected JButton					closeButton = new JButton("Close");
	protected JList						list = new JList();
	protected ArrayList<String>			items = new ArrayList<String>();
	protected Database					database;
	
	
	public ListPickerDialog(Frame parent, String title, Database database)
	{
		super(parent, title, true);
		try
		{
			this.database = database;

			// initialise the dialog 
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
			list.addListSelectionListener(this);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			// populate the list
			items = database.getTableNames();
			// The list is built from the same items list that valueChanged indexes, so a selected
			// index maps directly to its table name.
			list.setListData(items.toArray());
			
			buttonPanel.addSpacing(12);
			buttonPanel.addComponent(closeButton, 0);
			buttonPanel.addSpacing(12);
			closeButton.addActionListener(this);

			getContentPane().add(buttonPanel, BorderLayout.SOUTH);

			// Null until a row is picked, so closing the window reports no selection.
			AppContext.getInstance().selectedTableName = null;
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			setSize(300,380);
			setLocationRelativeTo(null);
			setVisible(true);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			int index = list.getSelectedIndex();
			// getSelectedIndex returns -1 when nothing is selected, and such events are skipped.
			// Any real selection closes the dialog at once, with no separate OK step.
			if (0 <= index)
			{
				AppContext.getInstance().selectedTableName = items.get(index);
				dispose();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}


	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == closeButton)
			{
				// Clears the name again so Close always means no table was picked.
				AppContext.getInstance().selectedTableName = null;
				dispose();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}


}
