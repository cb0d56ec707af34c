/*
 * Collects one line of text per label in a modal dialog with a confirm button and a Cancel button.
 * A caller constructs it and may preset values with setFieldText. It then shows the dialog with
 * showDialog or showWithButtonText, which block until dispose, checks confirmed and reads the
 * values by index. Indices follow the order of the labels passed to the constructor, so the first
 * label is index 0.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ModelCreationDialog extends JDialog implements ActionListener {
	//----------------------------------------------------------------------------------
	protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
	protected GridLayoutWidget fieldGrid = new GridLayoutWidget(3, null);
	/**
	 * After construction this equals the number of labels; while building it also served as the
	 * next grid row index.
	 */
	protected int fieldCount = 0;
	
	public int getFieldCount() {
		return  fieldCount;
	}
	public GridLayoutWidget getFieldGrid() {
		return fieldGrid;
	}
	
	protected JButton createButton = new JButton("Create new model");
	protected JButton cancelButton = new JButton("Cancel");
	//----------------------------------------------------------------------------------
	protected ArrayList<JLabel> labels = new ArrayList<JLabel>();
	protected ArrayList<JTextField> fields = new ArrayList<JTextField>();
	/**
	 * The new button text stays for later showDialog calls, as nothing restores it.
	 */
	public void showWithButtonText(String buttonText)
	{

		try {
			createButton.setText(buttonText);
			// Cleared before the blocking show so an earlier confirmation is not carried over.
			confirmed = false;
			this.setVisible(true);
			requestFocus();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	public void showDialog()
	{
		try {
			confirmed = false;
			this.setVisible(true);
			requestFocus();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		
	}
	//----------------------------------------------------------------------------------
	public void setFieldText(int index, String value) throws Exception {
		try {
			// An index outside 0..fieldCount-1 makes the list throw; the exception is logged and
			// passed on to the caller.
			fields.get(index).setText(value);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	//----------------------------------------------------------------------------------
	public String getFieldText(int index) throws Exception {
		try {
			return fields.get(index).getText();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	//----------------------------------------------------------------------------------
	public double getFieldDouble(int index, double def, double min, double max) throws Exception {
		try {
			// Hands the field to NumberParser with the caller's default and bounds; getFieldInt
			// below does the same for integers.
			return NumberParser.parseDouble(fields.get(index), def, min, max);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	//----------------------------------------------------------------------------------
	public int getFieldInt(int index, int def, int min, int max) throws Exception {
		try {
			return NumberParser.parseInt(fields.get(index), def, min, max);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	//----------------------------------------------------------------------------------
	public ModelCreationDialog(java.awt.Frame parent, String title, String... labels) {
		// The true flag makes the dialog modal, so the show methods block until a button disposes
		// it.
		super(parent, title, true);
		try {
			getContentPane().setLayout(new BorderLayout());
			fieldCount = 0;
			for(String s : labels) {
				JLabel l = new JLabel(s);
				this.labels.add(l);
				JTextField f = new JTextField("");
				this.fields.add(f);
				// Post-increment gives the first label row 0 and leaves fieldCount equal to the
				// row count.
				fieldGrid.addRow(fieldCount++, l, f);
			}
			getContentPane().add(fieldGrid, BorderLayout.CENTER);
			
			createButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			buttonPanel.addComponent(createButton, 0);
			buttonPanel.addComponent(cancelButton, 0);
			buttonPanel.addSpacing(10);
			
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			
			this.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);

			pack();
			// Widens the packed dialog by 250 pixels so the text fields have room.
			setSize(getSize().width + 250, getSize().height);

			
			this.setLocationRelativeTo(null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	public boolean confirmed = false;
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == createButton) {
				// The only place confirmed becomes true; Cancel and closing the window both leave
				// it false.
				confirmed = true;
				dispose();
				return;
			}
			if (e.getSource() == cancelButton) {
				dispose();
				return;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
}
