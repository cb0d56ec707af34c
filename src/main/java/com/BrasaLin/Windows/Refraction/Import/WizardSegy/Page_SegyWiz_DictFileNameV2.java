/*
 * Lets the user choose and check the SEG-Y header dictionary held in the shared wizard state,
 * using three tabs: a dictionary editor, a scan panel and a single-file viewer. The scan reads the
 * trace headers of every path in wizard.files through the dictionary and feeds each block of
 * traces to two GeometryConflicts trackers, one for shots and one for receivers. It then shows the
 * resulting tables and conflict tables, and plots both point sets on a basemap. The viewer tab is
 * filled only when the reload button copies wizard.files into the combo box. Dictionary changes
 * re-run canAdvance, which passes only when the dictionary has a file and carries pre-stack
 * information.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.geometry.GeometryConflicts;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Segy.Segy_DataDisplayWidget;
import com.BrasaLin.Windows.Segy.Segy_DictionaryEditorWidget;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import javax.swing.table.DefaultTableModel;

public class Page_SegyWiz_DictFileNameV2 extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, WizardPage, ActionListener, ItemListener {

	/**
	 * Wizard state shared with the other pages; this page reads its files list and edits its
	 * dictionary in place.
	 */
	protected SegyWizardState wizard;
	protected ActionBroadcaster notifier = new ActionBroadcaster();

	protected Segy_DictionaryEditorWidget dictionaryEditor;
	/**
	 * A blank SegyFile given to the dictionary editor, so the editor is built without any data
	 * file behind it.
	 */
	protected SegyFile segyFileTemplate = new SegyFile();
	protected JLabel statusLabel = new JLabel(" ", JLabel.CENTER);
	protected JLabel errorLabel = new JLabel(" ");
	protected JButton beginScanButton;

	public Page_SegyWiz_DictFileNameV2(SegyWizardState wizard) {
		super(Orientation.Vertical, 3, null);
		try {
			this.wizard = wizard;

			/* Make the dictionary editable */
			wizard.dictionary.editable = true;

			/* Create the selector widget */
			wizard.dictionary.getChangeSupport().addListener(this);
			// The listener registered just above makes edits made through this editor reach
			// onChange, which re-runs canAdvance and refreshes the status label.
			dictionaryEditor = new Segy_DictionaryEditorWidget(this.segyFileTemplate, wizard.dictionary, true);

			/* Create the tabbed pane, */
			JTabbedPane pane = new JTabbedPane();
			pane.addTab("Dictionary selection", this.dictionaryEditor);
			// createScanPanel returns null if building fails, in which case the scan tab holds no
			// content.
			pane.addTab("Check dictionary by scanning SEG-Y files", createScanPanel());

			/* Add the files viewer */
			LinearLayoutWidget viewerPanel = LinearLayoutWidget.create(0, null);
			LinearLayoutWidget reloadRow = viewerPanel.addVerticalPanel(3, null, 0);
			reloadButton = reloadRow.addButton("Reload list of SEG-Y files", this, 0);
			// fileComboBox and the scan-panel controls are fields initialized where they are
			// declared further down; Java runs those initializers before the constructor body, so
			// they already exist here.
			reloadRow.addComponent(fileComboBox, 10);
			fileComboBox.addItemListener(this);
			
			/* Display of the data header info */
			dataDisplay = new Segy_DataDisplayWidget(new SegyFile(), wizard.dictionary);
			viewerPanel.addComponent(dataDisplay, 10);
			
			/* Add to the pane */
			pane.addTab("SEG-Y viewer", viewerPanel);
			
			/* Add the pane to the page */
			addComponent(pane, 10);

			/* Add the status area */
			LinearLayoutWidget errorPanel = addVerticalPanel(0, null, 0);
			errorPanel.addComponent(statusLabel, 10);
			LayoutHelper.setFontStyle(statusLabel, 3);
			statusLabel.setForeground(Color.red);
			// Placeholder text that the first canAdvance call, from enterPage or a dictionary
			// change, replaces.
			statusLabel.setText("Select header dictionary");

		} catch (Exception e) {
			// A failure part-way leaves the page partly built; it is only logged.
			ErrorLogger.log(e);
		}
	}

	protected JButton reloadButton;
	protected JComboBox<String> fileComboBox = new JComboBox<String>();
	protected Segy_DataDisplayWidget dataDisplay;
	
	protected JComponent createScanPanel() {
		try {
			LinearLayoutWidget scanPanel = LinearLayoutWidget.create(0, null);
			
			/* Create the consolidated row of controls */
			LinearLayoutWidget scanControls = scanPanel.addVerticalPanel(3, null, 0);
			scanModeGroup.add(scanAllTracesButton);
			scanModeGroup.add(scanMaxTracesButton);
			scanControls.addComponent(scanAllTracesButton, 0);
			scanControls.addComponent(scanMaxTracesButton, 0);
			scanControls.addComponent(maxTracesField, 2);
			// Capped mode is the default, so a scan reads at most the maxTracesField count per
			// file unless "Scan all traces" is chosen.
			scanMaxTracesButton.setSelected(true);
			// scanFiles runs synchronously inside actionPerformed on the Swing event thread, so
			// nothing else on the page responds until it returns.
			beginScanButton = scanControls.addButton("Begin scan (cannot interrupt!)", this, 0);
			scanControls.addComponent(scanProgressBar, 4);
			scanControls.addComponent(scanStatusLabel, 12);
			// The bar counts in thousandths: scanFileTraces sets it to 1000 times tracesScanned
			// divided by totalTraces.
			scanProgressBar.setMaximum(1000);
			scanProgressBar.setMinimum(0);
			
			/* Create a tabbed viewer */
			JTabbedPane pane = new JTabbedPane();

			/* Add shot table */
			pane.addTab("Shot table", new JScrollPane(shotTable));
			shotTable.setGridColor(Color.black);
			shotTable.setShowGrid(true);

			/* Add the receiver table */
			pane.addTab("Receiver table", new JScrollPane(receiverTable));
			receiverTable.setGridColor(Color.black);
			receiverTable.setShowGrid(true);
			
			/* Add the shot conflicts table */
			pane.addTab("Shot conflicts table", new JScrollPane(shotConflictsTable));
			shotConflictsTable.setGridColor(Color.black);
			shotConflictsTable.setShowGrid(true);
			
			/* Add the receiver conflicts table */
			pane.addTab("Receiver conflicts table", new JScrollPane(receiverConflictsTable));
			receiverConflictsTable.setGridColor(Color.black);
			receiverConflictsTable.setShowGrid(true);

			/* Add the basemap */
			basemap = new Java2D_SimpleComposite(false);
			basemap.setScrollBarsVisible(true, true);
			pane.addTab("Basemap", basemap);

			/* Add to the page */
			scanPanel.addComponent(pane, 10);

			/* All done */
			return scanPanel;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}

	}


	protected JProgressBar scanProgressBar = new JProgressBar();
	protected JLabel scanStatusLabel = new JLabel("", JLabel.CENTER);
	protected JRadioButton scanAllTracesButton = new JRadioButton("Scan all traces");
	protected JRadioButton scanMaxTracesButton = new JRadioButton("Scan max traces per file:");
	protected ButtonGroup scanModeGroup = new ButtonGroup();
	protected JTextField maxTracesField = new JTextField("100000");
	protected JTable shotTable = new JTable();
	protected JTable receiverTable = new JTable();
	protected DataTable shotCollection;
	protected GeometryConflicts shotConflictTracker;
	protected DataTable receiverCollection;
	protected GeometryConflicts receiverConflictTracker;
	/**
	 * Both counters are reset by scanFiles and span all files. totalTraces holds full file trace
	 * counts even when a cap applies, so two files of 300000 traces with a cap of 100000 give
	 * 200000 of 600000 and the bar stops near 333.
	 */
	protected long tracesScanned = 0, totalTraces = 0;
	protected JTable shotConflictsTable = new JTable();
	protected JTable receiverConflictsTable = new JTable();


	/**
	 * Rebuilds the viewer's combo box from wizard.files; adding and selecting items fires
	 * itemStateChanged, which loads the selected file into the viewer.
	 */
	protected void reloadFileList() {
		try {

			/* Clear the file list */
			fileComboBox.removeAllItems();
			// With no files, the viewer is reset to a blank SegyFile and the combo box stays
			// empty.
			if (wizard.files.size() < 1) {
				this.dataDisplay.setSegyFile(new SegyFile());
				return;
			}

			/* Add items */
			for (String fileName : wizard.files) fileComboBox.addItem(fileName);
			fileComboBox.setSelectedIndex(0);

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	protected Java2D_SimpleComposite basemap;
	/**
	 * One billion acts as "no cap"; scanFiles resets it before each scan and lowers it only in
	 * capped mode.
	 */
	protected int maxTracesPerFile = 1000000000;

	/**
	 * Clears the tables and makes fresh collections and trackers, then validates and counts every
	 * file before scanning any of them. After that it scans each file, installs the table models
	 * and redraws the basemap.
	 */
	protected void scanFiles() {
		try {

			/* Clear the data */
			shotTable.setModel(new DefaultTableModel());
			receiverTable.setModel(new DefaultTableModel());
			shotConflictsTable.setModel(new DefaultTableModel());
			receiverConflictsTable.setModel(new DefaultTableModel());
			scanProgressBar.setValue(0);
			shotCollection = new MemoryDataTable();
			shotCollection.setName("Shot");
			// Each tracker wraps its collection, and the scan passes traces only to the trackers,
			// so the collection rows shown afterwards come in through them.
			shotConflictTracker = new GeometryConflicts(shotCollection);
			receiverCollection = new MemoryDataTable();
			receiverCollection.setName("Receiver");
			receiverConflictTracker = new GeometryConflicts(receiverCollection);

			/* Open the SEG-Y files */
			ArrayList<SegyFile> segyFiles = new ArrayList<SegyFile>();
			this.totalTraces = 0;
			this.tracesScanned = 0;
			scanStatusLabel.setForeground(Color.red);
			for (String fileName : wizard.files) {
				
				/* Add a SEG-Y file object */
				SegyFile newFile = new SegyFile();
				newFile.setPath(fileName);
				if (newFile.isValid()) {
					segyFiles.add(newFile);
					this.totalTraces += newFile.getTraceCount();
				} else {
					this.scanStatusLabel.setText(fileName + " is not a valid SEG-Y file");
					// The first invalid file ends the scan with all four tables left empty and the
					// basemap unchanged.
					return;
				}
			}
			this.maxTracesPerFile = 1000000000;
			if (this.scanMaxTracesButton.isSelected()) {
				// In capped mode the field is parsed with fallback 100000 and bounds 1000 and
				// 1000000000.
				this.maxTracesPerFile = NumberParser.parseInt(this.maxTracesField, 100000, 1000, 1000000000);
			}


			/* Import the traces */
			long scannedTraces = 0;
			// The 100000-conflict limit is checked here before each file and inside scanFileTraces
			// before each block, so the final count can pass it by one block's conflicts.
			for (SegyFile file : segyFiles) {
				
				/* Stop at 100,000 conflicts */
				if (receiverConflictTracker.getConflictCount() + shotConflictTracker.getConflictCount() < 100000)
					scanFileTraces(file);
			}

			/* All done? */
			this.scanProgressBar.setValue(0);
			// Only a conflict-free scan reports counts; the trace figure is totalTraces, cast to
			// int, not the number of traces actually scanned.
			if (receiverConflictTracker.getConflictCount() + shotConflictTracker.getConflictCount() < 1) {
				this.scanStatusLabel.setForeground(Color.blue);
				this.scanStatusLabel.setText(String.format(
					"%d shots, %d receivers, and %d traces", this.shotCollection.getRowCount(), this.receiverCollection.getRowCount(), (int)this.totalTraces));
			} else {
				this.scanStatusLabel.setForeground(Color.red);
				this.scanStatusLabel.setText("Import conflicts found");
			}

			/* Update the table! */
			shotTable.setModel(new EditableHeaderTableModel(shotCollection));
			receiverTable.setModel(new EditableHeaderTableModel(receiverCollection));
			shotConflictsTable.setModel(new EditableHeaderTableModel(shotConflictTracker.getConflictTable()));
			receiverConflictsTable.setModel(new EditableHeaderTableModel(receiverConflictTracker.getConflictTable()));

			/* Update the basemap */
			updateBasemap();

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}


	/**
	 * Draws receivers as plus markers and shots as X markers, both placed by Easting and Northing
	 * and coloured by Elevation. The second try block still sets the basemap layer type and
	 * repaints if building the layers fails.
	 */
	protected void updateBasemap() {
		
		try {
			/* Update the points! */
			basemap.getWidget().clearElements();
			basemap.setColorLabel("Elevation");
			PointLayer layer = new PointLayer();
			layer.setTable(receiverCollection);
			layer.setValueFieldName("Elevation");
			layer.colorByValue = true;
			layer.markerSize = 3;
			layer.markerShape = MarkerShape.Plus;
			layer.setXFieldName("Easting");
			layer.setYFieldName("Northing");
			basemap.getWidget().addElement(layer, -9999);

			/* Add the shot */
			layer = new PointLayer();
			layer.setTable(shotCollection);
			layer.setValueFieldName("Elevation");
			layer.colorByValue = true;
			layer.markerSize = 3;
			layer.markerShape = MarkerShape.X;
			layer.setXFieldName("Easting");
			layer.setYFieldName("Northing");
			basemap.getWidget().addElement(layer, -9999);
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		/* Make it visible */
		try {
			basemap.getWidget().getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			basemap.getWidget().repaint();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	

	/**
	 * Reads trace headers only, in blocks of 2000 traces, into a buffer sized for 2000 whole
	 * traces. Each block is parsed into the reused DataSet and handed to both trackers.
	 */
	protected void scanFileTraces(SegyFile file) {
		try {
			
			/* Create a dataset */
			DataSet traces = new DataSet();
			wizard.dictionary.defineHeaders(traces.getHeaderDefinitions());

			/* Open the random access file */
			int recordCount = 2000;
			int recordSize = file.getTraceSize();
			ByteBuffer buffer = BufferFactory.allocate(0, recordCount * recordSize);
			// The buffer uses the file's byte order so the dictionary decodes header values
			// correctly.
			buffer.order(file.getFormat().byteOrder);
			RandomAccessFile stream = new RandomAccessFile(file.getPath(), "r");
			long conflictCount = receiverConflictTracker.getConflictCount() + shotConflictTracker.getConflictCount();

			/* Cycle through the traces */
			int maxTrace = Math.min(file.getTraceCount(), this.maxTracesPerFile);
			for (int startTrace=0; startTrace < maxTrace && conflictCount < 100000; startTrace += recordCount) {
				
				int endTrace = Math.min(startTrace + recordCount - 1, file.getTraceCount() - 1);
				int traceCount = endTrace - startTrace + 1;
				// The DataSet is reused, so the previous block's traces are cleared before this
				// one is parsed.
				traces.clear(false);
				if (traceCount >= 1) {

					/* Read Traces */
					stream.seek(3600 + ((long)startTrace * recordSize));
					int inputCount = traceCount * file.getTraceSize();
					stream.read(buffer.array(), 0, inputCount);

					/* Parse the traces */
					for (int iRecord = 0; iRecord < traceCount; iRecord++) {
						Trace trace = traces.addTrace();
						// Each trace's header starts at its index times the trace size inside the
						// buffer, matching the layout read from disk.
						int position = iRecord * file.getTraceSize();
						wizard.dictionary.readHeaders(buffer, position, trace.getHeaders());
					}

					/* Set the FileID and IndexInFile */
					EnsembleUtil.setValue(traces, "Trace", "FileID", 0, 1, 0);
					EnsembleUtil.setLongValue(traces, "Trace", "IndexInFile", 0, (long)1, (long)1);
					
					/* Add the traces to a table collection? */
					this.shotConflictTracker.addEnsemble(traces);
					this.receiverConflictTracker.addEnsemble(traces);
					// Refreshing the count here lets the loop condition stop after the block that
					// reaches 100000 conflicts.
					conflictCount = receiverConflictTracker.getConflictCount() + shotConflictTracker.getConflictCount();
				}

				/* Update the progress bar */
				this.tracesScanned += (long) traces.getTraceCount();
				double fractionComplete = 1000.0 * this.tracesScanned / this.totalTraces;
				this.scanProgressBar.setValue((int)fractionComplete);
				// The scan blocks the event thread, so the bar is painted directly; a queued
				// repaint would not appear until the scan ends.
				this.scanProgressBar.paintImmediately(0,0,1000, 40);
			}

			/* Close the file */
			stream.close();
			System.gc();
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Loads the selected combo-box path into the viewer as a newly built SegyFile each time a
	 * selection event arrives.
	 */
	@Override public void itemStateChanged(ItemEvent e) {
		try {
			
			/* Ignore clear requests */
			if (e.getSource() != fileComboBox) return;
			// Skips events fired while the combo box is empty, such as during removeAllItems.
			if (fileComboBox.getItemCount() < 1) return;

			/* Get the selected file path */
			String filePath = (String) fileComboBox.getSelectedItem();
			
			/* Get the SEG-Y data */
			SegyFile file = new SegyFile();
			file.setPath(filePath);
			dataDisplay.setSegyFile(file);
		} catch (Exception e2) {
			ErrorLogger.log(e2);
		}
	}


	/**
	 * A dictionary change only refreshes the status label; the result of canAdvance is not used
	 * here.
	 */
	@Override public void onChange(Object source, Object value) {
		try {
			this.canAdvance();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}


	@Override public void reset() {}


	@Override public ActionBroadcaster getNotifier() {
		return this.notifier;
	}


	/**
	 * Passes only when the dictionary has a file and reports pre-stack information; the status
	 * label colour shows which case applied, and an exception counts as failure.
	 */
	@Override public boolean canAdvance() {
		try {

			/* Show a warning? */
			this.statusLabel.setText("");
			if (!this.wizard.dictionary.hasFile()) {
				this.errorLabel.setForeground(Color.red);
				this.errorLabel.setText("Select or create a SEG-Y dictionary file");
				this.statusLabel.setForeground(Color.red);
				this.statusLabel.setText("Select or create a SEG-Y dictionary file");
				return false;
				
			/* Make sure there is enough to identify the prestack data */
			} else {
				this.errorLabel.setText(" ");
				if (this.wizard.dictionary.isPreStack()) {
					this.statusLabel.setForeground(Color.blue);
					this.statusLabel.setText("Appears to be a valid dictionary");
					return true;
				} else {
					this.statusLabel.setForeground(Color.red);
					this.statusLabel.setText("Dictionary does not have required pre-stack info");
					return false;
				}
			}
			
		} catch (Exception e) {
			ErrorLogger.log(e);
			return false;
		}
	}

	
	@Override public void leavePage() {}
	@Override public void enterPage() {
		try {
			// Refreshes the status for the dictionary as it stands when the page is shown.
			canAdvance();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}


	/**
	 * Sends the reload button to reloadFileList and the scan button to scanFiles; other sources
	 * are ignored.
	 */
	@Override public void actionPerformed(ActionEvent e) {
		try {
			
			/* Reload the file list */
			if (e.getSource() == this.reloadButton) reloadFileList();
			
			/* Start the header scan */
			else if (e.getSource() == this.beginScanButton) scanFiles();
			
		} catch (Exception e2) {
			ErrorLogger.log(e2);
		}
	}
}
