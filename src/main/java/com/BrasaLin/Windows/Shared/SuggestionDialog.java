/*
 * Presents suggestions in a modal dialog, each as a titled panel with an optional description and
 * one button, plus a checkbox to stop future suggestions. The constructor builds and shows the
 * dialog itself, blocking until a button press disposes it. The caller then reads selectedText,
 * which holds the pressed button's text and stays empty if the window was closed instead. Pressing
 * any button while the checkbox is ticked turns suggestions off in the application settings and in
 * DelayTimePrompts.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.DelayTimePrompts;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class SuggestionDialog extends JDialog implements ActionListener {
	public static class Suggestion
	{
		public String heading = "";
		public String buttonText = "";
		public String description = "";
	}
	public static class SuggestionList
	{
		public ArrayList<Suggestion> suggestions = new ArrayList<Suggestion>();
		public void addSuggestion(String heading, String description, String buttonText)
		{
			try {
				Suggestion s = new Suggestion();
				s.heading = heading;
				s.buttonText = buttonText;
				s.description = description;
				suggestions.add(s);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}
	//----------------------------------------------------------------------------------
	protected class SuggestionRow
	{
		public Suggestion suggestion;
		public LinearLayoutWidget row;
		public JLabel descriptionLabel;
		public JButton button;
	}
	//----------------------------------------------------------------------------------
	protected ArrayList<SuggestionRow> rows = new ArrayList<SuggestionRow>();
	/**
	 * Has no listener of its own, so its state only matters when a suggestion button is pressed;
	 * closing the window with it ticked saves nothing.
	 */
	protected JCheckBox quitCheckBox = new JCheckBox("Quit showing suggestions");
	//----------------------------------------------------------------------------------
	public SuggestionDialog(String header, java.awt.Frame parent, String title, SuggestionList suggestions) {
		super(parent, title, true);
		try {
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget layout = LinearLayoutWidget.create(5, null);

			
			// A null header adds no header label.
			if (header != null)
				layout.addLabel(header, 0, 0).setBorder(BorderFactory.createRaisedBevelBorder());

			int i=0;
			java.awt.Color c0 = new java.awt.Color(255, 255, 255);
			java.awt.Color c1 = new java.awt.Color(255, 255, 255);
			for(Suggestion s : suggestions.suggestions) {
				SuggestionRow r = new SuggestionRow();
				r.suggestion = s;
				r.row = layout.addVerticalPanel(3, s.heading, 0);
			
				// With a null description the row gets no label and descriptionLabel stays null.
				if (s.description != null)
				{
					r.descriptionLabel = r.row.addLabel(s.description, 0, 0);
				}
				
				// The dialog is passed as the listener for each suggestion button.
				r.button = r.row.addButton(s.buttonText, this, 0);
				rows.add(r);
				i++;
			}
			
			layout.addComponent(quitCheckBox, 0);
			getContentPane().add(layout, BorderLayout.CENTER);
			this.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
			pack();
			setSize(getSize().width + 50, getSize().height);
			this.setLocationRelativeTo(null);
			// Modal, so this call blocks and the constructor returns only after dispose.
			this.setVisible(true);
			this.requestFocus();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	public String selectedText = "";
	//----------------------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Handled before checking which button was pressed, so the setting is saved whichever
			// suggestion is chosen.
			if (quitCheckBox.isSelected())
			{
				// The setting is written and saved first, then the in-memory flag is cleared as
				// well.
				AppContext.getInstance().getSettings().setBoolean("ShowSuggestions", false);
				AppContext.getInstance().saveSettings();
				DelayTimePrompts.getInstance().showSuggestions = false;
			}
			for(SuggestionRow r : rows)
			{
				if (e.getSource() == r.button) {
					// Stores the button text rather than the suggestion, so two suggestions with
					// the same button text cannot be told apart.
					selectedText = r.button.getText();
				}
			}
			// Disposes on every event, ending the constructor's blocking show.
			dispose();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
}
