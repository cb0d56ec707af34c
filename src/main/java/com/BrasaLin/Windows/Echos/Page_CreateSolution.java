/*
 * Wizard page that asks for the name of a new solution and, when the user tries to advance,
 * validates it and publishes it into the shared EchosSelection. Its other page callbacks do
 * nothing.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class Page_CreateSolution extends LinearLayoutWidget implements  ActionBroadcaster.ChangeListener2, WizardPage, ActionListener, ItemListener {
	JTextField nameField = new JTextField();
	JLabel  createLabel = new JLabel("Create Solution:");
	EchosDataSource  dataSource;
	JLabel statusLabel = new JLabel("Status:");
	EchosSelection state;
	String format;

	public Page_CreateSolution(String format, EchosSelection state, EchosDataSource dataSource, String defaultName) {
		super(Orientation.Vertical, 3, null);
		
		try {
			this.format = format;
			this.dataSource = dataSource;
			this.state = state;
			
			
			GridLayoutWidget grid = addGrid(0, "", 10);
			
			Dimension size = new Dimension();
			size.height = 40;
			size.width = 200;
			
			// setName sets the component's name; the visible text is set separately below.
			this.nameField.setName(defaultName);
			
			// Equal minimum and maximum sizes of 200 by 40 keep the label and field from being
			// stretched by the grid.
			this.createLabel.setMaximumSize(size);
			this.nameField.setMaximumSize(size);
			this.createLabel.setMinimumSize(size);
			this.nameField.setMinimumSize(size);
		
			
			
			this.statusLabel.setForeground(Color.red);
			
			this.nameField.setText(defaultName);
			grid.addCell(this.createLabel, 0,0 );
			grid.addCell(this.nameField, 0,1);
			grid.addCell(statusLabel, 2, 0);
			
			

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public boolean isReady() {

		return true;	
	}

	/**
	 * An empty name shows the red status message and blocks advancing. For format "Pecos" the name
	 * is prefixed, so Line5 becomes Imported:Line5; any other format keeps the name as typed. A
	 * thrown exception is logged and leaves ret false, which also blocks advancing.
	 */
	@Override
	public boolean canAdvance() {
		boolean ret = false;

		try {
			String name = nameField.getText();
			if(name.length() < 1) {
				this.statusLabel.setText("Invalid Solution Name");
				return false;
			}

			String fullName = name;
			if(this.format.equals("Pecos")) {
				fullName = "Imported:" + name;
			}

		

			// The chosen name reaches the wizard only through state, and only once validation
			// passes.
			this.state.solutionName = fullName;
			// Clearing the status removes an earlier error message once the name is valid.
			this.statusLabel.setText("");
			ret = true;

			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		return ret;
	}

	

	@Override
	public void reset() {


	}

	@Override
	public ActionBroadcaster getNotifier() {
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

	}

	@Override
	public void itemStateChanged(ItemEvent e) {



	}
	@Override
	public void leavePage() {

	}
	@Override
	public void enterPage() {



	}

	public void onChange(Object o, Object arg) {

	}
}
