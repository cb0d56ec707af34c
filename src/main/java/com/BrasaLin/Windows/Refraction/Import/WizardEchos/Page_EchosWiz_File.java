/*
 * A wizard page that lists the trace files of the survey opened on the survey page and needs at
 * least one of them selected. canAdvance turns each selected row into a trace-file XML description
 * and loads it. It then opens and closes that file's trace file to read the trace count and
 * rebuilds wizard.fileNames from the XML strings. Any failure shows its message and blocks
 * advancing. leavePage stores the selected row indices for the dictionary page.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Echos.TraceFileXml;
import com.BrasaLin.Windows.Echos.EchosFilesWidget;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.definition.EchosDictTableModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JLabel;

public class Page_EchosWiz_File extends LinearLayoutWidget  implements ActionBroadcaster.ChangeListener2, WizardPage, ActionListener, PropertyChangeListener{
	protected EchosFilesWidget filesWidget;
	protected EchosImportSettings wizard;
	protected JLabel statusLabel;
	
	public Page_EchosWiz_File(EchosImportSettings wizard) {
		super(Orientation.Vertical, 3, null);
		
		try {
			this.wizard = wizard;
			filesWidget = new EchosFilesWidget();
			statusLabel = new JLabel("");
			statusLabel.setForeground(Color.RED);

			filesWidget  = new EchosFilesWidget();
			addComponent(filesWidget, 0);

			addComponent(statusLabel, 10);
			
			filesWidget.addPropertyChangeListener("FilesWidget", this);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public void leavePage() {
		try {
			// The dictionary page passes these indices to its editor on entry.
			int[] indices = filesWidget.getSelectedRowIndexes();
			wizard.fileIndices = indices;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void enterPage() {
		try {
			String projectName = wizard.projectName;
			String surveyName = wizard.surveyName;
			int dimension = wizard.dimension;
			
			// The list is reloaded from the current survey on every entry.
			filesWidget.loadFiles(wizard.survey);
			
			canAdvance();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public boolean canAdvance() {
		try {

			int [] indices = filesWidget.getSelectedRowIndexes();
			
			if (indices == null) {
				statusLabel.setText("Please select a file");
				return false;
			} else if  (indices.length == 0) {
				statusLabel.setText("Please select a file");
				return false;
			}

			// The list is reused and cleared rather than replaced, so every check rebuilds it in
			// selection order.
			if (wizard.fileNames == null)
				wizard.fileNames = new ArrayList<String>();
			wizard.fileNames.clear();
			// The limit equals Integer.MAX_VALUE. A file with more traces throws, and its message
			// appears in the status label.
			long maxTracesPerFile = 2147483647L;

		    for (int i: indices) {
		    	String fileName = filesWidget.getFileName(i);
		    	long fileId = filesWidget.getFileId(i);
				int recordId = filesWidget.getRecordId(i);
				String xmlFile = TraceFileXml.buildXml(fileId, fileName, wizard.surveyName, wizard.projectName, recordId, wizard.dimension);
				// This is overwritten for each row, so after the loop it holds the last selected
				// file.
				wizard.echosFile = TraceFileXml.loadTraceFile(xmlFile, new EchosDictTableModel("Flatirons", true));
				
					// Open trace file for read, and check
					if (!wizard.echosFile.getTraceFile().open()) {
						// The trace file is closed even when opening it failed, before the
						// exception reports the XML.
						wizard.echosFile.getTraceFile().close();
						throw new Exception("Unable to open echos file : " + xmlFile);
					}
					
					long numberOfTraces = wizard.echosFile.getTraceFile().getTraceCount();
					wizard.echosFile.getTraceFile().close();
					if (numberOfTraces > maxTracesPerFile)  {
						throw new Exception("Maximum trace count exceeded : " + Long.toString(numberOfTraces) + " : " + Long.toString(maxTracesPerFile));
					}
				
				// The generated XML string is stored, not the plain file name.
				wizard.fileNames.add(xmlFile);
			}
			
			statusLabel.setText("");
			return true;
		} catch (Exception e) {
			ErrorLogger.log(e);
			// Any exception from a row, including an open or count failure, blocks advancing and
			// shows its message.
			statusLabel.setText(e.getMessage());
			return false;
		}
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
		try {
			onChange(null, null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void onChange(Object sender, Object data) {}

	@Override
	public void propertyChange(PropertyChangeEvent arg0) {
		try {
			// Each selection change in the files widget re-runs canAdvance, and with it reopens
			// each selected file.
			canAdvance();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
