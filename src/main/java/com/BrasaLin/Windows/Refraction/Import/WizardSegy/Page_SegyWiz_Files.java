/*
 * Lets the user pick SEG-Y files and keeps only valid ones. Each canAdvance call re-checks the
 * selected paths, shows an error dialog for every invalid one and puts only the valid paths back
 * into the selector. It passes when at least one file remains, and leavePage copies the list into
 * wizard.files for the later pages.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class Page_SegyWiz_Files extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, WizardPage {

	protected SegyWizardState wizard;
	
	protected MultipleFileSelectionWidget fileSelector = new MultipleFileSelectionWidget("Select SEG-Y file(s)");
	protected JLabel statusLabel = new JLabel(" ");

	/**
	 * Sum of the file sizes of the valid files, recomputed from zero on every check.
	 */
	protected double totalSize = 0;
	
	public Page_SegyWiz_Files(SegyWizardState wizard) {
		super(Orientation.Vertical, 3, null);
		try {
			this.wizard = wizard;
			
			/* Add the file selector */
			this.addComponent(this.fileSelector, 10);
			this.addComponent(this.statusLabel, 0);
			
			/* Hook for changes?? */
			fileSelector.getChangeSupport().addListener(this);

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}


	@Override public void reset() {}


	@Override public void onChange(Object source, Object object) {
		try {
			this.canAdvance();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}


	@Override public ActionBroadcaster getNotifier() {
		return null;
	}

	/**
	 * Opens each selected path as a SegyFile; invalid paths raise a dialog and are dropped from
	 * the selector.
	 */
	protected void scanSegyFiles() {
		
		try {
			
			/* Scan SEG-Y files */
			totalSize = 0;
			ArrayList<String> goodPaths = new ArrayList<String>();
			for (String path : this.fileSelector.getFiles()) {
				SegyFile gotFile = new SegyFile();
				gotFile.setPath(path);
				if (gotFile.isValid()) {
					goodPaths.add(path);
					totalSize += gotFile.getFileSize();
				} else {
					JOptionPane.showMessageDialog(null, path + " is not a valid SEG-Y file", " ", JOptionPane.ERROR_MESSAGE);
				}
			}
			
			/* Update the Files box? */
			this.fileSelector.setFiles(goodPaths, false);
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}


	/**
	 * Re-validates the list on every call, so the answer always reflects the filtered selection.
	 */
	@Override public boolean canAdvance() {
		try {
			/* Check the files */
			this.scanSegyFiles();
			if (this.fileSelector.getFiles().size() < 1){
				this.statusLabel.setForeground(Color.red);
				this.statusLabel.setText("Please select at least one SEG-Y file");
				return false;
			} else {
				this.statusLabel.setForeground(Color.blue);
				this.statusLabel.setText("  ");
				return true;
			}
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return false;
	}


	@Override public void leavePage() {
		try {
			
			/* Store the selected files */
			wizard.files = this.fileSelector.getFiles();
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}


	@Override public void enterPage() {
		try {
			this.canAdvance();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

}
