/*
 * A wizard page that loads a dictionary editor with the survey and files chosen earlier, and lets
 * the wizard advance only once a dictionary is loaded and passes the header check. canAdvance also
 * writes the status labels. It runs on page entry, on the editor's property changes and on change
 * events from the shared header format. A scan path sits beside this: scanTraceFiles loads every
 * listed SEG-Y file, and scanFile reads trace headers in blocks into shot and receiver conflict
 * trackers. The results then go to tables and a basemap. Trace counters and the per-file trace
 * limit live in fields that these methods share.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.geometry.GeometryConflicts;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.Echos.Echos_DictionaryEditorWidget;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Segy.Segy_DataDisplayWidget;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class Page_EchosWiz_DictFileName extends LinearLayoutWidget  implements ActionBroadcaster.ChangeListener2, WizardPage, ActionListener, ItemListener, PropertyChangeListener {
    protected EchosImportSettings wizard;
    protected ActionBroadcaster notifier = new ActionBroadcaster();

	public Page_EchosWiz_DictFileName(EchosImportSettings wizard) {
		super(Orientation.Vertical, 3, null);
		
		try {
	    	this.wizard = wizard;

	    	// The header format is made read-only, and its change events reach onChange, which
	    	// re-checks whether the page can advance.
	    	this.wizard.headerFormat.editable = false;
	    	this.wizard.headerFormat.getChangeSupport().addListener(this);
	    	
	    	// The editor is handed the wizard's dictionary model, which canAdvance later queries
	    	// for its loaded state.
	    	dictionaryEditor = new Echos_DictionaryEditorWidget (this.wizard.dictionary, true, "Flatirons");
	    	dictionaryEditor.addPropertyChangeListener(this);
	    	
	    	JTabbedPane tabs = new JTabbedPane();
	    	tabs.addTab("Dictionary selection", dictionaryEditor);
	    	addComponent(tabs, 10);
	    	
	    	LinearLayoutWidget statusRow = addVerticalPanel(0, null, 0);
	    	statusRow.addComponent(statusLabel, 10);
	    	LayoutHelper.setFontStyle(statusLabel, 3);
	    	
	    	statusLabel.setForeground(Color.red);
	    	statusLabel.setText("Select header dictionary");
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so this label already exists when the
	 * constructor adds it.
	 */
	protected JLabel statusLabel = new JLabel(" ", JLabel.CENTER);
	protected JLabel detailLabel = new JLabel(" ");
	protected Echos_DictionaryEditorWidget dictionaryEditor;

	protected JButton beginScanButton;
	protected JProgressBar scanProgressBar = new JProgressBar();
	protected JLabel scanStatusLabel = new JLabel("", SwingConstants.CENTER);
	protected JRadioButton scanAllRadio = new JRadioButton("Scan all traces");
	protected JRadioButton scanMaxRadio = new JRadioButton("Scan max traces per file:");
	protected ButtonGroup scanModeGroup = new ButtonGroup();
	protected JTextField maxTracesField = new JTextField("100000");
	
	protected JTable shotTable = new JTable();
	protected JTable receiverTable = new JTable();
	protected DataTable shotData;
	protected GeometryConflicts shotConflicts;
	protected DataTable receiverData;
	protected GeometryConflicts receiverConflicts;
	protected long processedTraces = 0;
	protected long totalTraces = 0;
	protected JTable shotConflictsTable = new JTable();
	protected JTable receiverConflictsTable = new JTable();
	protected Java2D_SimpleComposite basemap;
	protected Segy_DataDisplayWidget dataDisplay;
	
	protected JButton refreshButton;
	protected JComboBox<String> fileCombo = new JComboBox<String>();
	
	/**
	 * Builds the scan controls on the left and a tabbed set of four result tables plus the basemap
	 * on the right. It returns null if building throws. Max-traces mode is preselected, so a scan
	 * is limited by maxTracesField unless scan-all is chosen.
	 */
	protected JComponent buildScanPanel() {
		try {
			LinearLayoutWidget top = LinearLayoutWidget.create(0, null);
			
	    	LinearLayoutWidget leftPanel = top.addVerticalPanel(3, null, 0);
	    	scanModeGroup.add(scanAllRadio);
	    	scanModeGroup.add(scanMaxRadio);
	    	leftPanel.addComponent(scanAllRadio, 0);
	    	leftPanel.addComponent(scanMaxRadio, 0);
	    	leftPanel.addComponent(maxTracesField, 2);
	    	
	    	scanMaxRadio.setSelected(true);

	    	beginScanButton = leftPanel.addButton("Begin scan (cannot interrupt!)", this, 0);
	    	leftPanel.addComponent(scanProgressBar, 4);
	    	leftPanel.addComponent(scanStatusLabel, 12);
	    	
	    	// The bar runs from 0 to 1000, in tenths of a percent, matching the 1000 * processed /
	    	// total value that scanFile sets.
	    	scanProgressBar.setMaximum(1000);
	    	scanProgressBar.setMinimum(0);
	    	
	    	JTabbedPane rightPanel = new JTabbedPane();
	    	
	    	rightPanel.addTab("Shot table", new JScrollPane(shotTable));
	    	shotTable.setGridColor(Color.black);
	    	shotTable.setShowGrid(true);
	    	
	    	rightPanel.addTab("Receiver table", new JScrollPane(receiverTable));
	    	receiverTable.setGridColor(Color.black);
	    	receiverTable.setShowGrid(true);
	    	
	    	rightPanel.addTab("Shot conflicts table", new JScrollPane(shotConflictsTable));
	    	shotConflictsTable.setGridColor(Color.black);
	    	shotConflictsTable.setShowGrid(true);
	    	
	    	rightPanel.addTab("Receiver conflicts table", new JScrollPane(receiverConflictsTable));
	    	receiverConflictsTable.setGridColor(Color.black);
	    	receiverConflictsTable.setShowGrid(true);
	    	
	    	basemap = new Java2D_SimpleComposite(false);
			basemap.setScrollBarsVisible(true, true);
			rightPanel.addTab("Basemap", basemap);
			
			top.addComponent(rightPanel, 10);
	    	
			return top;
		} catch (Exception e) {
			ErrorLogger.log(e);		
			return null;
		}
	}
	
	/**
	 * Refills the combo from the wizard's file list. An empty list instead hands the display an
	 * empty SegyFile and returns.
	 */
	protected void populateFileList() {
		try {
			fileCombo.removeAllItems();
			if (wizard.fileNames.size() < 1) {
				dataDisplay.setSegyFile(new SegyFile());
				return;
			}
			
			for (String filename : wizard.fileNames)
				fileCombo.addItem(filename);
			
			fileCombo.setSelectedIndex(0);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * The upper bound on traces read per file. Each scan resets it to 1000000000 and lowers it
	 * from the text field in max mode.
	 */
	protected int maxTracesPerFile = 1000000000;
	
	/**
	 * First clears all four tables and builds fresh shot and receiver tables, each with its own
	 * conflict tracker. Every file is loaded before any headers are read, and the first invalid
	 * file stops the scan with its name shown in red.
	 */
	protected void scanTraceFiles() {
		try {
			shotTable.setModel(new DefaultTableModel());
			receiverTable.setModel(new DefaultTableModel());
			shotConflictsTable.setModel(new DefaultTableModel());
			receiverConflictsTable.setModel(new DefaultTableModel());
			
			scanProgressBar.setValue(0);

			shotData = new MemoryDataTable();
			shotData.setName("Shot");
			shotConflicts = new GeometryConflicts(shotData);

			receiverData = new MemoryDataTable();
			receiverData.setName("Receiver");
			receiverConflicts = new GeometryConflicts(receiverData);

			ArrayList<SegyFile> files = new ArrayList<SegyFile>();
			
			totalTraces = 0;
			processedTraces = 0;
			scanStatusLabel.setForeground(Color.red);
			
			for (String filename : wizard.fileNames) {
				SegyFile file = new SegyFile();
				file.load(filename);
				if (file.isValid()) {
					files.add(file);
					// This is the uncapped sum of all files, used as the progress denominator and
					// in the final status text.
					totalTraces += file.getTraceCount();
				} else {
					scanStatusLabel.setText(filename + " is not a valid SEG-Y file");
					return;
				}
			}

			maxTracesPerFile = 1000000000;
			if (scanMaxRadio.isSelected()) {
				maxTracesPerFile = NumberParser.parseInt(maxTracesField, 100000, 1000, 1000000000);
			}
			
			long numTraceFiles = 0;
			for (SegyFile file : files) {
				// Once the combined conflict count reaches 100000, the remaining files are
				// skipped. scanFile checks the same limit between blocks.
				if ((receiverConflicts.getConflictCount() + shotConflicts.getConflictCount()) < 100000L) {
					scanFile(file);
				}
			}

			scanProgressBar.setValue(0);
			// With no conflicts, the counts are shown in blue. With any conflict, red text sends
			// the user to the conflict tabs.
			if ((receiverConflicts.getConflictCount() + shotConflicts.getConflictCount()) < 1) {
				scanStatusLabel.setForeground(Color.blue);
				scanStatusLabel.setText(String.format("%d shots, %d receivers, and %d traces", shotData.getRowCount(), receiverData.getRowCount(), (int)totalTraces));
			} else {
				scanStatusLabel.setForeground(Color.red);
				scanStatusLabel.setText("Import conflicts found");
			}
			
			// The tables get their real models only after the scan, so they stay empty while it
			// runs.
			shotTable.setModel(new EditableHeaderTableModel(shotData));
			
			receiverTable.setModel(new EditableHeaderTableModel(receiverData));

			shotConflictsTable.setModel(new EditableHeaderTableModel(shotConflicts.getConflictTable()));
			
			receiverConflictsTable.setModel(new EditableHeaderTableModel(receiverConflicts.getConflictTable()));
			
			updateBasemap();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	

	/**
	 * Replaces the basemap content with two point layers, placed by Easting and Northing and
	 * coloured by Elevation. Receivers are drawn as plus markers and shots as X markers.
	 */
	protected void updateBasemap() {
		try {
			basemap.getWidget().clearElements();

			basemap.setColorLabel("Elevation");
			
			PointLayer receiverLayer = new PointLayer();
			receiverLayer.setTable(receiverData);
			receiverLayer.setValueFieldName("Elevation");
			receiverLayer.colorByValue = true;
			receiverLayer.markerSize = 3;
			receiverLayer.markerShape = MarkerShape.Plus;
			receiverLayer.setXFieldName("Easting");
	    	receiverLayer.setYFieldName("Northing");
			basemap.getWidget().addElement(receiverLayer, -9999);
			
			PointLayer shotLayer = new PointLayer();
			shotLayer.setTable(shotData);
			shotLayer.setValueFieldName("Elevation");
			shotLayer.colorByValue = true;
			shotLayer.markerSize = 3;
			shotLayer.markerShape = MarkerShape.X;
			shotLayer.setXFieldName("Easting");
	    	shotLayer.setYFieldName("Northing");
			basemap.getWidget().addElement(shotLayer, -9999);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		// This is a separate try block, so the transform is set and the view refreshed even if
		// building the layers failed.
		try {
			basemap.getWidget().getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			basemap.getWidget().refresh();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Reads headers in blocks of up to 2000 traces into one reused buffer, decodes each trace into
	 * a scratch ensemble and feeds each block to both conflict trackers. For example, 4500 traces
	 * with no cap give the blocks 0-1999, 2000-3999 and 4000-4499.
	 */
	protected void scanFile(SegyFile file) {
		try {
			DataSet ensemble = new DataSet();
			// The ensemble's header definitions come from the same format that readHeaders uses
			// below, so the decoded values land in defined headers.
			wizard.headerFormat.defineHeaders(ensemble.getHeaderDefinitions());
			int maxTracesToRead = 2000;
			
			int traceSize = file.getTraceSize();
			ByteBuffer buffer = BufferFactory.allocate(0, traceSize * maxTracesToRead);
			// The buffer takes the file's byte order so that multi-byte header values decode
			// correctly.
			buffer.order(file.getFormat().byteOrder);
			
			RandomAccessFile rand = new RandomAccessFile(file.getPath(), "r");
			
			long conflicts = receiverConflicts.getConflictCount() + shotConflicts.getConflictCount();
			// The cap only limits where a block starts, because each block still ends at
			// min(start+1999, count-1). With 4500 traces and a cap of 1000, one block of 2000
			// traces is read.
			int tracesToScan = Math.min(file.getTraceCount(), maxTracesPerFile);
			for (int nextStart = 0; nextStart < tracesToScan && conflicts < 100000L; nextStart += maxTracesToRead) {
				int nextEnd = Math.min(nextStart + maxTracesToRead - 1, file.getTraceCount() - 1);
				int numTraces = nextEnd - nextStart + 1;

				// The ensemble is emptied before every block, so the trace count taken after the
				// if is this block's alone.
				ensemble.clear(false);
				
				if (numTraces >= 1) {
					// Traces follow the 3600-byte SEG-Y file header
					long startsAt = (long)nextStart * traceSize;
					rand.seek(3600L + startsAt);
					
					int maxBytes = numTraces * file.getTraceSize();
					rand.read(buffer.array(), 0, maxBytes);
					
					for (int i=0; i<numTraces; i++) {
						Trace trace = ensemble.addTrace();
						
						int offset = i * file.getTraceSize();
						wizard.headerFormat.readHeaders(buffer, offset, trace.getHeaders());
					}

					EnsembleUtil.fillHeaderInt(ensemble, "Trace", "FileID", 0, 1, 0);
					EnsembleUtil.fillHeaderLong(ensemble, "Trace", "IndexInFile", 0, 1L, 1L);
					
					shotConflicts.addEnsemble(ensemble);
					receiverConflicts.addEnsemble(ensemble);
					
					conflicts = receiverConflicts.getConflictCount() + shotConflicts.getConflictCount();
				}
				
				// processedTraces builds up across files. With totalTraces 10000 and 2000 traces
				// processed, the bar is set to 200.
				processedTraces += ensemble.getTraceCount();
				
				double val = 1000.0 * processedTraces / totalTraces;
				scanProgressBar.setValue((int)val);
				// The scan runs inside the button's action handler, so the bar is painted at once
				// instead of waiting for the event loop.
				scanProgressBar.paintImmediately(0, 0, 1000, 40);
			}
			
			rand.close();
			System.gc();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			if (e.getSource() != fileCombo)
				return;
			
			if (fileCombo.getItemCount() < 1)
				return;
			
			String filename = (String)fileCombo.getSelectedItem();
			SegyFile file = new SegyFile();
			file.load(filename);
			dataDisplay.setSegyFile(file);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}


	/**
	 * Header-format changes only refresh the advance check and its status text.
	 */
	public void onChange(Object sender, Object data) {
		try {
			canAdvance();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public void reset() {
	}

	@Override
	public ActionBroadcaster getNotifier() {
		return notifier;
	}

	@Override
	public boolean canAdvance() {
		try {
			statusLabel.setText("");
			
			if (!wizard.dictionary.isLoaded()) {
				detailLabel.setForeground(Color.red);
				detailLabel.setText("Select or create Echos dictionary file");
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Select or create Echos dictionary file");
				return false;
			}
			
			detailLabel.setText(" ");
			
			// A dictionary that is loaded but fails this check still blocks the page and shows a
			// red message.
			if (wizard.dictionary.checkFlatironsHeaders()) {
				statusLabel.setForeground(Color.blue);
				statusLabel.setText("Appears to be a valid dictionary");
				return true;
			}
			
			statusLabel.setForeground(Color.red);
			statusLabel.setText("Dictionary does not have required pre-stack info");
			return false;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return false;
		}
	}

	@Override
	public void leavePage() {
	}

	@Override
	public void enterPage() {
		try {
			dictionaryEditor.loadSurvey(wizard.survey, wizard.fileIndices);
			canAdvance();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == refreshButton) {
				populateFileList();
			} else if (e.getSource() != beginScanButton) {
				return;
			} else {
				scanTraceFiles();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		try {
			if (e.getSource() != dictionaryEditor)
				return;
			
			canAdvance();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	
}
