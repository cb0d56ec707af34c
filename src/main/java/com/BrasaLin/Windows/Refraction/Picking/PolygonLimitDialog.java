/*
 * Builds a modal dialog where the user chooses which locations (shot, receiver, midpoint) are
 * tested against a polygon and, in gocadMode, whether picks inside or outside it are killed.
 * Callers call open, which blocks until the dialog closes, and then read the public check boxes,
 * the radio buttons and the confirmed flag.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

// this class defines the dialog that selects how a polygon limits the picks
public class PolygonLimitDialog 
extends JDialog 
implements ActionListener {
	/**
	 * The constructor replaces this with the button that addButton creates; actionPerformed
	 * compares event sources against this field, so that reassignment is what lets Continue be
	 * recognised.
	 */
	protected JButton continueButton = new JButton("Continue");
	public JCheckBox shotInsideCheck = new JCheckBox("Require shot to be inside polygon");
	public JCheckBox receiverInsideCheck = new JCheckBox("Require receiver to be inside polygon");
	public JCheckBox midpointInsideCheck = new JCheckBox("Require midpoint to be inside polygon");
	public JRadioButton killInsideRadio = new JRadioButton("Kill picks inside polygon");
	public JRadioButton killOutsideRadio = new JRadioButton("Kill picks outside polygon");
	protected ButtonGroup modeGroup = new ButtonGroup();
	/**
	 * Set true only by Continue; closing the window just hides the dialog and leaves it false.
	 */
	public boolean confirmed = false;

	public PolygonLimitDialog(boolean gocadMode) {
		try {
			this.getContentPane().setLayout(new BorderLayout());
			
			if (gocadMode == true) {
				LinearLayoutWidget radioPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
				radioPanel.addComponent(this.killInsideRadio, 0);
				radioPanel.addComponent(this.killOutsideRadio, 0);
				radioPanel.addComponent(new JLabel(" "), 0);
				this.modeGroup.add(this.killInsideRadio);
				this.modeGroup.add(this.killOutsideRadio);
				// Killing inside the polygon is the default choice.
				this.killInsideRadio.setSelected(true);
				
				// In gocadMode the three check box fields are replaced with relabelled boxes
				// before boundsPanel adds them, so the public fields callers read are the boxes
				// actually displayed.
				this.shotInsideCheck = new JCheckBox("Kill using shot location");
				this.receiverInsideCheck = new JCheckBox("Kill using receiver location");
				this.midpointInsideCheck = new JCheckBox("Kill using midpoint location");
			
				this.getContentPane().add(radioPanel, BorderLayout.NORTH);
			}
			
			// use this panel to select the locations tested against the polygon
			LinearLayoutWidget boundsPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
			boundsPanel.addComponent(this.shotInsideCheck, 0);
			boundsPanel.addComponent(this.receiverInsideCheck, 0);
			boundsPanel.addComponent(this.midpointInsideCheck, 0);
			
			// this panel has the continue button
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			this.continueButton = buttonPanel.addButton("Continue", this, 0);
			buttonPanel.setPadding(10);
			
			// combine the panels
			this.getContentPane().add(boundsPanel, BorderLayout.CENTER);
			this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			// Application modal, so setVisible(true) in open blocks until Continue disposes the
			// dialog or the window is closed.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			this.pack();
			this.setTitle("Use polygon to limit picks");
			this.setLocationRelativeTo(null);
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	public void open() {
		try {
			// Reset before showing so that an earlier confirmation does not carry over to this
			// opening.
			this.confirmed = false;
			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == this.continueButton) {
				this.confirmed = true;
				this.dispose();
			}
		}
		catch (Exception ex) {
			ErrorLogger.logError(ex);
		}
	}
}
