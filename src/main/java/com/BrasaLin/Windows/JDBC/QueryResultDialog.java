/*
 * Shows a history table model in a modal table with single-row selection, and records the user's
 * choice in public fields. The constructor builds the layout and then calls setVisible, which
 * blocks until dispose because the dialog is application-modal. valueChanged maps the selected
 * table row onto an index in the rows list, and the execute button sets a flag before disposing.
 * The caller reads selectedIndex and executeRequested once the constructor has returned.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** This dialog shows queries in a table and lets the user execute the selected one. */
public class QueryResultDialog extends JDialog
	implements ActionListener, ListSelectionListener {
	// The widget components.
	protected LinearLayoutWidget buttonPanel =
		new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
	protected JButton executeButton = new JButton("Execute selected query");
	protected JButton closeButton = new JButton("Close");


	protected ElementTableBaseWidget.HistoryTableModel tableModel;
	/**
	 * Read only to turn a selected table row into a list index counted from the end, so its size
	 * must match the rows the model lists.
	 */
	protected ArrayList<ElementTableBaseWidget.HistoryEntry> rows;
	protected JTable table;

	/** The constructor. */
	public QueryResultDialog(ElementTableBaseWidget.HistoryTableModel parent,
		ArrayList<ElementTableBaseWidget.HistoryEntry> rows) {
	try {
		// Initialize the data structures.
		this.tableModel = parent;
		this.rows = rows;

		// Initialize the GUI components.
		this.getContentPane().setLayout(new BorderLayout());
		this.table = new JTable();
		this.table.setModel(this.tableModel);
		this.getContentPane().add(new JScrollPane(this.table), BorderLayout.CENTER);
		this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.table.getSelectionModel().addListSelectionListener(this);

		// Assemble the button panel.
		this.buttonPanel.addComponent(this.executeButton, 0);
		this.buttonPanel.addComponent(this.closeButton, 0);
		this.buttonPanel.addSpacing(12);
		this.executeButton.addActionListener(this);
		this.closeButton.addActionListener(this);
		this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.pack();
		this.setSize(1200, 500);
		// Modality is set before setVisible, so the constructor does not return until the dialog
		// is disposed.
		this.setModalityType(ModalityType.APPLICATION_MODAL);
		this.setLocationRelativeTo(null);

		// Show the dialog.
		this.setVisible(true);
	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}

	/**
	 * Stays -1 until a row is selected.
	 */
	public int selectedIndex = -1;

	@Override
	public void valueChanged(ListSelectionEvent event) {
	try {
		// Handle the selected query event; the table lists the entries in reverse order.
		if(event.getSource() == this.table.getSelectionModel()) {
			int row = this.table.getSelectedRow();
			// For example, with 5 entries, table row 0 gives index 4, the last entry in the list.
			this.selectedIndex = this.rows.size() - 1 - row;
		}

	} catch (Exception e) {
		ErrorLogger.log(e);
	}
	}

	public void onItemChanged(ItemEvent event) {
	}

	/**
	 * Set only by the execute button, even if no row was selected, in which case selectedIndex is
	 * still -1. Close and the window close box leave it false.
	 */
	public boolean executeRequested = false;
	@Override
	public void actionPerformed(ActionEvent event) {
	try {
		// Handle the execute query event.
		if(event.getSource() == this.executeButton) {
			this.executeRequested = true;
			this.dispose();
			return;
		}

		// Handle the close event.
		if(event.getSource() != this.closeButton)
			return;
		this.dispose();

	} catch (Exception e){
		ErrorLogger.log(e);
	}
	}
}
