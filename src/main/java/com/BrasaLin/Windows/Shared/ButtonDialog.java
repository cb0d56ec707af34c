/*
 * Shows a modal dialog with one button per label, laid out in the given orientation, and reports
 * which button was pressed. A caller builds it, calls showDialog, which blocks until the dialog is
 * disposed, then reads selectedIndex. That value is the zero-based position of the clicked label,
 * or 0 if the window was closed without a click.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ButtonDialog extends JDialog implements ActionListener {
	//----------------------------------------------------------------------------------
	protected LinearLayoutWidget buttonPanel;
	//----------------------------------------------------------------------------------
	protected ArrayList<JButton> buttons = new ArrayList<JButton>();
	/**
	 * Stays 0 when the window is closed, so that case looks the same as pressing the first button.
	 */
	public int selectedIndex = 0;
	//----------------------------------------------------------------------------------
	public ButtonDialog(LinearLayoutWidget.Orientation orientation, java.awt.Frame parent, String title, String... labels) {
		// The true flag makes the dialog modal, which lets showDialog block until a choice is
		// made.
		super(parent, title, true);
		try {
			getContentPane().setLayout(new BorderLayout());
			buttonPanel = new LinearLayoutWidget(orientation, 3, null);

			int i=0;
			for(String s : labels) {
				JButton b = new JButton(s);
				b.addActionListener(this);
				buttons.add(b);
				buttonPanel.addComponent(b, 0);
			}
			getContentPane().add(buttonPanel, BorderLayout.CENTER);
			this.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);

			pack();
			this.setLocationRelativeTo(null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	public void showDialog() {
		try {
			// Reset before showing because setVisible blocks until dispose; otherwise a value left
			// from an earlier use would survive a window close.
			selectedIndex = 0;
			this.setVisible(true);
			requestFocus();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			for (int i=0; i < buttons.size(); i++) {
				// Matches by identity against the stored buttons, so for labels "Yes", "No",
				// "Cancel" a click on "Cancel" gives index 2.
				if (e.getSource() == buttons.get(i)) {
					selectedIndex = i;
					dispose();
					return;
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
}
