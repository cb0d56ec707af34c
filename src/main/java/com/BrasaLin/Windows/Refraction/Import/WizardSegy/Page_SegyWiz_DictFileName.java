/*
 * Lets the user pick or create the SEG-Y pre-stack dictionary file held in the shared wizard
 * state, and offers a shortcut that ends the wizard early. The Open and Create buttons load
 * wizard.dictionary, or reset it and save it, show its file name, then call canAdvance to refresh
 * the status and error labels. canAdvance also acts as the validity check: it needs a file before
 * it allows advancing, and it enables the Begin import button only for a pre-stack dictionary.
 * Clicking that button broadcasts FinishWizard through the page's notifier.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.FileDialogs;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Page_SegyWiz_DictFileName extends LinearLayoutWidget implements WizardPage, ActionListener {

	protected SegyWizardState wizard;
	protected ActionBroadcaster notifier = new ActionBroadcaster();
	
	/**
	 * Read-only for the user; only the Open and Create handlers change it.
	 */
	protected JTextField dictFileNameField = new JTextField("");
	protected JButton createDictButton;
	protected JButton openDictButton;

	protected JButton beginImportButton;
	protected JLabel statusLabel = new JLabel(" ");
	protected JLabel errorLabel = new JLabel(" ");

	public Page_SegyWiz_DictFileName(SegyWizardState wizard)
	{
		super(LinearLayoutWidget.Orientation.Vertical,3,null);
		
		try {
			this.wizard = wizard;

			String infoStr = "The SEG-Y dictionary file you select on this page will edited on the following wizard pages.";
			infoStr += " However, if you're confident that everything is set up correctly you may elect to click the \"Begin import now\" button.";
			String info = "<HTML>"+infoStr+"</HTML>";
			JLabel helpLabel = new JLabel(info);
			helpLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			this.addComponent(helpLabel,0);
			
			this.addSpacing(30);
			
			LinearLayoutWidget left = this.addHorizontalLayout(0,"SEG-Y dictionary file name:",0);
			left.addComponent(this.dictFileNameField,10);
			this.dictFileNameField.setEditable(false);
			
			LinearLayoutWidget right = this.addHorizontalLayout(0,null,0);
			
			this.openDictButton = right.addButton("Open existing",this,0);
			this.createDictButton = right.addButton("Create a new dictionary",this,0);
			right.addSpacing(10);
			
			this.addComponent(this.errorLabel,0);
			
			this.addSpacing(30);
			
			LinearLayoutWidget skipLayout = this.addHorizontalLayout(0,"Skip the rest of the wizard....",0);
			this.beginImportButton = skipLayout.addButton("Begin import now",this,0);
			skipLayout.addComponent(this.statusLabel,10);
			
			this.addSpacing(10);
			
		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	@Override
	public void reset()
	{
		
	}
	@Override
	public ActionBroadcaster getNotifier()
	{
		return this.notifier;
	}
	/**
	 * Has side effects on the labels and the Begin button, which is why enterPage and the button
	 * handlers call it just to refresh them. A dictionary that has a file but no pre-stack info
	 * still returns true; only the skip button stays disabled.
	 */
	@Override
	public boolean canAdvance()
	{
		try {

			// Assume we cannot begin the import process
			this.beginImportButton.setEnabled(false);
			statusLabel.setText("");
			
			// Is the dictionary file name set?
			if (!this.wizard.dictionary.hasFile())
			{
				errorLabel.setForeground(Color.red);
				this.errorLabel.setText("Select or create a SEG=Y dictionary file");
				return false;
			}else {
				this.errorLabel.setText(" ");
			}
			
			// Does the dictionary appear valid
			if (this.wizard.dictionary.isPreStack()) {

				// We can skip end of wizard
				this.beginImportButton.setEnabled(true);
				this.statusLabel.setForeground(Color.blue);
				this.statusLabel.setText("Appears to be a valid dictionary");
			}else {
				this.statusLabel.setForeground(Color.red);
				this.statusLabel.setText("Dictionary does not have required pre-stack info");
			} 
			return true;

		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}
		return false;
	}
	@Override
	public void leavePage()
	{
	}
	@Override
	public void enterPage()
	{
		try {
			
			// Check dictionary for validity.
			this.canAdvance();
			
		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	@Override
	public void actionPerformed(ActionEvent action)
	{
		try {
			// Begin import does no work itself; whatever listens on the notifier handles the
			// "FinishWizard" message, with this page as its source.
			if (action.getSource() == this.beginImportButton) {
				
				// Skip the rest of the wizard and start the import process
				this.notifier.notifyListeners(this,"FinishWizard");
				
				return;
				
			}else if (action.getSource() == this.createDictButton) {

				String fileName = FileDialogs.chooseSaveFile(PreStackDictionary.FILE_EXTENSION);
				// A null name means the dialog was cancelled, and the dictionary is left
				// unchanged.
				if (fileName == null) return;
				
				// Start with bare dictionary
				this.wizard.dictionary.removeAllEntries();
				this.wizard.dictionary.initialize();
				
				// Save dictionary to create the file
				this.wizard.dictionary.save(fileName);
				
				// Shows the chosen name directly, whereas the Open path shows the name the
				// dictionary reports after loading.
				this.dictFileNameField.setText(fileName);
				this.canAdvance();
				
				return;
				
			}else if (action.getSource() != this.openDictButton) {
				return;
			}
			
			// Operator wants to select an existing file
			FileNameExtensionFilter dictFilter = new FileNameExtensionFilter(" Segy dictionary",PreStackDictionary.FILE_EXTENSION);
			String fileName = FileDialogs.chooseFile("Select Segy dictionary file",dictFilter);
			if (fileName == null)
				return;
				
			// Try to load the file
			this.wizard.dictionary.load(fileName);
			
			this.dictFileNameField.setText(this.wizard.dictionary.getFileName());
			this.canAdvance();
	
		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}

}
