/*
 * Builds a modal dialog with a labelled text field for each label given, in the same order, plus
 * OK and Cancel buttons. showDialog blocks until either button or closing the window hides the
 * dialog. The caller then checks accepted and reads values by field index, parsed and bounded by
 * getValue. The dialog is hidden rather than disposed, so it can be shown again and keeps the text
 * already typed.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog with one labelled text field per parameter and OK/Cancel buttons. accepted is true
 * only after OK; values are read by position.
 */
public class ParameterDialog extends JDialog implements ActionListener {
	//----------------------------------------------------------------------------------
	protected ArrayList<JTextField> fields = new ArrayList<JTextField>();
	protected JButton okButton = new JButton("OK");
	protected JButton cancelButton = new JButton("Cancel");
	public boolean accepted = false;
	//----------------------------------------------------------------------------------
	public ParameterDialog(java.awt.Frame parent, String title, String... labels) {
		// true makes the dialog modal, so setVisible in showDialog blocks until the dialog is
		// hidden.
		super(parent, title, true);
		try {
			getContentPane().setLayout(new BorderLayout());
			// Two columns, label then field, with one row per label.
			JPanel fieldPanel = new JPanel(new GridLayout(labels.length, 2, 3, 3));
			for(String s : labels) {
				JTextField f = new JTextField(12);
				fields.add(f);
				fieldPanel.add(new JLabel(s));
				fieldPanel.add(f);
			}
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			buttonPanel.addComponent(okButton, 0);
			buttonPanel.addComponent(cancelButton, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			getContentPane().add(fieldPanel, BorderLayout.CENTER);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			// Closing the window hides the dialog and leaves accepted false, the value showDialog
			// set before showing.
			this.setDefaultCloseOperation(javax.swing.JDialog.HIDE_ON_CLOSE);

			// pack sizes the dialog to its fields before it is centred on the screen.
			pack();
			this.setLocationRelativeTo(null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	public void showDialog() {
		try {
			// Closing the window without OK counts as a cancel.
			accepted = false;
			this.setVisible(true);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	/**
	 * The value of field index, or defaultValue when it does not parse, kept within min..max.
	 */
	public double getValue(int index, double defaultValue, double min, double max) {
		// index follows the order of the labels passed to the constructor; an index beyond them
		// throws.
		return NumberParser.parseDouble(fields.get(index), defaultValue, min, max);
	}
	//----------------------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Both buttons hide the dialog, which releases the blocked showDialog, and only the OK
			// button sets accepted.
			accepted = e.getSource() == okButton;
			setVisible(false);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
