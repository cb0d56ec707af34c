/*
 * Asks for a model name and checks it on every edit, showing the result in a coloured message
 * label under the field. The document listener and canAdvance both call validateName, so the
 * wizard can only move on while the current text passes. The text passes when it has at least
 * three characters and then satisfies NumberFormatter.isValidName with the flags true and false.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Page_IMB_Model_Name extends LinearLayoutWidget
		implements WizardPage, ActionListener, ItemListener, DocumentListener {
	protected JTextField 	nameField		= new JTextField("Version1");
	protected JLabel		messageLabel	= new JLabel("");
	protected Color			highlightColor	= new Color(150,150,0);
	public Page_IMB_Model_Name() {
		super(Orientation.Vertical, 3, null);
		try {
			// The field created at declaration is replaced here by the one addTextField returns,
			// so the listener and all validation work on that returned field.
			nameField = addTextField("Name of the model:", "Model1", null);
			nameField.getDocument().addDocumentListener(this);
			addComponent(messageLabel, 0);
			addSpacing(10);
			// Run once at construction so the message label matches the starting text before any
			// edit.
			validateName();
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}
	
	@Override
	public void reset() {
		try {
			validateName();
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		
	}

	@Override
	public ActionBroadcaster getNotifier() {
		return null;
	}
	
	@Override
	public boolean canAdvance() {
		return validateName();
	}

	@Override
	public void leavePage() {
	
	}
	@Override
	public void enterPage() {
	}

	public boolean validateName() {
		try {
			String name = nameField.getText();
			messageLabel.setText("");
			// Length is checked first: "ab" fails here with the red message and never reaches
			// isValidName.
			if(name.length()<3) {
				messageLabel.setForeground(Color.red);
				messageLabel.setText("Name must have at least 3 characters");
				return false;
			}
			if(!NumberFormatter.isValidName(name, true, false)) {
				messageLabel.setForeground(Color.red);
				messageLabel.setText("Spaces and special characters not allowed");
				return false;
			}

			// Blue text marks success; both failure paths use red and return false.
			messageLabel.setForeground(Color.blue);
			messageLabel.setText(String.format("Model Name Ok"));
			return true;
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
			// Any exception counts as an invalid name, which keeps canAdvance false.
			return false;
		}
	}
	@Override
	public void insertUpdate(DocumentEvent arg0) {
		try {
			validateName();
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent arg0) {
		try {
			validateName();
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent arg0) {
		try {
			validateName();
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}

}
