package com.BrasaLin.Windows.Refraction.Import;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.geometry.GeometryConflicts;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.Plugins.PluginHost;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.BrasaLin.Data.Table_CustomModel;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Plugins.Plugin_DataDisplayWidget;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardState;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Wizard page that sets the line number length, runs a limited trial scan of the selected files,
 * and lets the user map extra header fields before import.
 */
public class Page_PluginWiz_LineNumber extends LinearLayoutWidget implements ChangeListener2, WizardPage, ActionListener, FocusListener, ItemListener
{
	protected JRadioButton		radio3		= new JRadioButton("3");
	protected JRadioButton		radio4		= new JRadioButton("4");
	protected ButtonGroup		digitGroup	= new ButtonGroup();

	protected SegyWizardState	wizard;

	protected LinearLayoutWidget contentPanel;
	protected Plugin_DataDisplayWidget dataDisplay;
	protected JButton beginScanButton;

	public Page_PluginWiz_LineNumber(SegyWizardState wizardState)
	{
		super(Orientation.Vertical, 3, null);
		try
		{
			wizard = wizardState;			

			JLabel text = new JLabel("Select the length (in digits) of the Line Number.");
			JLabel descrip = new JLabel("Ridgeline will take that many digits from the beginning of the Point Number to form the Line Number.");
			JLabel descrip2 = new JLabel("Please note: this is only used if there is no Line Number header in the input file.");
			text.setForeground(Color.BLUE);
			descrip.setForeground(Color.BLUE);
			descrip2.setForeground(Color.BLUE);
			addComponent(text, 0);
			addComponent(descrip, 0);
			addComponent(descrip2, 0);
			
			addComponent(radio3, 0);
			addComponent(radio4, 0);
			digitGroup.add(radio3);
			digitGroup.add(radio4);

			// Selected before the listeners are attached, so building the page doesn't trigger a
			// line number pass.
			radio3.setSelected(true);
			radio3.addItemListener(this);
			radio4.addItemListener(this);

			addComponent(buildContent(), 0);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == beginScanButton)
			{
				startScan();
			}
			else
			{
				onChange(null, null);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onChange(Object object, Object reason)
	{
	}

	/** {@inheritDoc}
	 *  Update the application settings based on GUI elements
	 */
	@Override
	public void leavePage()
	{
		try
		{
			if (radio3.isSelected())
			{
				AppContext.getInstance().setLineNumberLength(3);
			}
			else
			{
				AppContext.getInstance().setLineNumberLength(4);
			}
			
			// A cell still being edited has not been written to the model yet. Stopping the edit
			// commits it, so applyHeaderMappings sees the value the user typed.
			if (headerTable.getTable().isEditing())
				headerTable.getTable().getCellEditor().stopCellEditing();
			
			applyHeaderMappings();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void enterPage()
	{
		try
		{
			canAdvance();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public boolean canAdvance()
	{
		return true;
	}

	@Override
	public void reset()
	{
	}

	@Override
	public ActionBroadcaster getNotifier()
	{
		return null;
	}

	/**
	 * Both radios listen, so one switch fires two events, one for deselect and one for select.
	 * Each event rereads the current selection, so both passes give the same result.
	 */
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		try
		{
			if (radio3.isSelected())
			{
				AppContext.getInstance().setLineNumberLength(3);
			}
			else
			{
				AppContext.getInstance().setLineNumberLength(4);
			}
			
			/* If we have already scanned the file(s) and have shot and receiver lists,
			 * reapply the new line number, and update the GUI */
			if (shots != null && receivers != null)
			{
				applyLineNumbers();
			}
			
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	// Progress reported GUI
	protected JProgressBar	progressBar	= new JProgressBar();
	protected JLabel		statusLabel	= new JLabel("", JLabel.CENTER);
	protected JTextField limitField = new JTextField("100000");

	// Error reporting
	protected JTable		shotTable				= new JTable();
	protected JTable		receiverTable			= new JTable();

	protected JTable		shotConflictsTable		= new JTable();
	protected JTable		receiverConflictsTable	= new JTable();

	protected ScrollTable	headerTable				= new ScrollTable();
	protected Java2D_SimpleComposite basemap;

	/** SEGY Content */
	protected DataTable shots;
	protected GeometryConflicts shotTracker;
	protected DataTable receivers;
	protected GeometryConflicts receiverTracker;

	protected long traceCount = 0;
	protected long totalTraces = 0;

	/** Content portion of the GUI */
	protected JComponent buildContent()
	{
		try
		{
			LinearLayoutWidget toplevel = LinearLayoutWidget.create(0, null);

			// scan button and progress bar
			LinearLayoutWidget topPanel = toplevel.addVerticalPanel(3, null, 0);
			// This runs on the Swing event thread from actionPerformed and blocks the UI until
			// every file is read, which is why the label warns it cannot be interrupted.
			beginScanButton = topPanel.addButton("Begin scan (cannot interrupt!)", this, 0);
			topPanel.addComponent(progressBar, 4);
			topPanel.addComponent(statusLabel, 12);
			// The bar is scaled 0 to 1000, so its value reads as tenths of a percent of traces
			// read.
			progressBar.setMaximum(1000);
			progressBar.setMinimum(0);

			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab("Shot table", new JScrollPane(shotTable));
			shotTable.setGridColor(Color.black);
			shotTable.setShowGrid(true);

			tabs.addTab("Receiver table", new JScrollPane(receiverTable));
			receiverTable.setGridColor(Color.black);
			receiverTable.setShowGrid(true);

			tabs.addTab("Shot conflicts table", new JScrollPane(shotConflictsTable));
			shotConflictsTable.setGridColor(Color.black);
			shotConflictsTable.setShowGrid(true);

			tabs.addTab("Receiver conflicts table", new JScrollPane(receiverConflictsTable));
			receiverConflictsTable.setGridColor(Color.black);
			receiverConflictsTable.setShowGrid(true);

            basemap = new Java2D_SimpleComposite(false);
			basemap.setScrollBarsVisible(true, true);
			tabs.addTab("Basemap", basemap);

			tabs.addTab("Header mapping", new JScrollPane(headerTable));
			headerTable.getTable().setGridColor(Color.black);
			headerTable.getTable().setShowGrid(true);

			toplevel.addComponent(tabs, 10);
			return toplevel;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Open each selected dataset
	 * Get the plugin's dictionary
	 * Read traces until the limit is reached
	 * Close the dataset
	 * Fill the shot, receiver, conflict and header tables
	 */
	protected void startScan()
	{
		try
		{
			// Reset the GUI
			shotTable.setModel(new DefaultTableModel());
			receiverTable.setModel(new DefaultTableModel());

			shotConflictsTable.setModel(new DefaultTableModel());
			receiverConflictsTable.setModel(new DefaultTableModel());

			headerTable.getTable().setModel(new DefaultTableModel());

			// Reset progress meter
			progressBar.setValue(0);

			// Open the file, get the dictionary, read the ensembles until the limit is reached, close the file
			// we do this with every file
			shots = new MemoryDataTable();
			shots.setName("Shot");
			shotTracker = new GeometryConflicts(shots);

			receivers = new MemoryDataTable();
			receivers.setName("Receiver");
			receiverTracker = new GeometryConflicts(receivers);

			ArrayList<String> entries = new ArrayList<>();
			totalTraces = 0;
			traceCount = 0;

			statusLabel.setForeground(Color.red);

			/* Keep only the valid input files */
			for (String file : wizard.files)
			{
				// The wizard list was already validated on the file page. It is filtered again
				// here against the host's current plugin.
				if (PluginHost.getInstance().getPlugin().quickCheckFile(file))
				{
					entries.add(file);
				}
			}

			for (String file : entries)
			{
				/* Only continue reads while we still have room in data structures */
				if (receiverTracker.getConflictCount() + shotTracker.getConflictCount() < 100000)
					importFile(file);
			}
			progressBar.setValue(0);

			if (shotTracker.getConflictCount() + receiverTracker.getConflictCount() < 1)
			{
				statusLabel.setForeground(Color.blue);
				statusLabel.setText(String.format("%d shots, %d receivers, %d traces", shots.getRowCount(), receivers.getRowCount(), (int) traceCount));
			}
			else
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Import conflicts found");
			}

			// Header table from the plugin
			MemoryDataTable pluginHeaders = PluginHost.getInstance().getPlugin().getHeaderTable();

			// create new model from updated table, apply it to updated display
			shotTable.setModel(new EditableHeaderTableModel(shots));
			receiverTable.setModel(new EditableHeaderTableModel(receivers));

			shotConflictsTable.setModel(new EditableHeaderTableModel(shotTracker.getConflictTable()));
			receiverConflictsTable.setModel(new EditableHeaderTableModel(receiverTracker.getConflictTable()));

			// Fix the "Field Type" column with a drop-down menu
			JComboBox<Object> options = new JComboBox<>();
			options.addItem("Shot");
			options.addItem("Receiver");
			options.addItem("Trace");
			Table_CustomModel model = new Table_CustomModel(pluginHeaders);
			headerTable.getTable().setModel(model);

			/* Combo box for the field type set(Shot, Receiver, Trace) */
			List<String> choices = new ArrayList<String>();
			choices.add("Shot");
			choices.add("Receiver");
			choices.add("Trace");

			Table_CustomModel.ComboCellEditor combo = model.createComboEditor(choices);
			Table_CustomModel.ComboCellRenderer comboRenderer = model.createComboRenderer();

			headerTable.getTable().getColumnModel().getColumn(1).setCellEditor(combo);
			headerTable.getTable().getColumnModel().getColumn(1).setCellRenderer(comboRenderer);

			model.setColumnEditable(1, true);
			model.setColumnEditable(2, true);

			for (int r = 0; r < model.getRowCount(); ++r)
			{
				// Column 0 holds the header property, column 1 the field type, column 2 the field
				// name. The value here must be a non-null String or the cast and length call throw
				// and end the scan setup.
				String tabID = (String) model.getValueAt(r, 2);

				// Rows that already have a tab ID are locked
				if (tabID.length() > 1) model.setRowEditable(r, false);
			}
			model.setColumnEditable(0, false);

			headerTable.setColumnWidth(0, 300);
			headerTable.setColumnWidth(1, 300);
			headerTable.setColumnWidth(2, 300);
			
	        PluginHost.getInstance().getPlugin().resetTrackers();
	        
			// Update the location maps
			configureBasemap();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Reads ensembles from one file into the shot and receiver trackers. It stops when the file
	 * is read, the scan-wide trace count reaches 10000 or the trackers together hold 100000
	 * entries. traceCount is not reset per file, so once 10000 traces are read, later files are
	 * opened and closed without reading.
	 */
	protected void importFile(String filename)
	{
		try
		{
			PluginHost.getInstance().getPlugin().openDataset(filename);

			// If anything fails to populate the dictionary
			if (!PluginHost.getInstance().getPlugin().populateDictionary(wizard.dictionary))
			{
				// The dataset is closed on this early return as well, so a file that fails is not
				// left open.
				PluginHost.getInstance().getPlugin().closeDataset(filename);
				return;
			}

			DataSet traces = new DataSet(PluginHost.getInstance().getPlugin().getDictionary().getFields());

			/* How far we are in the progress bar */
			double progress = 0.0;
			// Starts from what earlier files already added, so the 100000 limit covers the whole
			// scan, not each file.
			long count = receiverTracker.getConflictCount() + shotTracker.getConflictCount();


			while (traceCount < 10000 && count < 100000 && !PluginHost.getInstance().getPlugin().allTracesRead())
			{
				/* Read the ensemble with the plugin */
				long recordsRead = PluginHost.getInstance().getPlugin().readEnsemble(traces);
				
				/* Set standard elements in the ensemble, things not provided by the SEG-Y header */
				// Trace File ID
				EnsembleUtil.setFieldValue(traces, "Trace", "FileID", 0, 1, 0);
				
				// Trace IndexInFile
				EnsembleUtil.setFieldValue(traces, "Trace", "IndexInFile", 0, 1l, 1l);
				
				shotTracker.addEnsemble(traces);
				receiverTracker.addEnsemble(traces);
				
				count = receiverTracker.getConflictCount() + shotTracker.getConflictCount();

				/* Update the progress bar */
				traceCount += recordsRead;
				// With 5000 traces read out of 20000, progress is 250, a quarter of the bar.
				progress = 1000 * (double) traceCount / (double) totalTraces;
				progressBar.setValue((int) progress);
				// Forces a repaint now, because the event thread is busy in this loop and would
				// not otherwise redraw the bar.
				progressBar.paintImmediately(0, 0, 1000, 40);
			}

			PluginHost.getInstance().getPlugin().closeDataset(filename);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/** Show the receivers and shots as point layers on the basemap.
	 */
	protected void configureBasemap()
	{
		try
		{
			basemap.getWidget().clearElements();
			basemap.setColorLabel("Elevation");
			// Add the receiver layer
			PointLayer receiverLayer = new PointLayer();
			receiverLayer.setTable(receivers);
			receiverLayer.setValueFieldName("Elevation");
			receiverLayer.visible = true;
			receiverLayer.markerSize = 3;
			receiverLayer.markerShape = MarkerShape.Plus;
			receiverLayer.setXFieldName("Easting");
			receiverLayer.setYFieldName("Northing");
			basemap.getWidget().addElement(receiverLayer, -9999);

			// Add the shot layer
			PointLayer shotLayer = new PointLayer();
			shotLayer.setTable(shots);
			shotLayer.setValueFieldName("Elevation");
			shotLayer.visible = true;
			shotLayer.markerSize = 3;
			shotLayer.markerShape = MarkerShape.X;
			shotLayer.setXFieldName("Easting");
			shotLayer.setYFieldName("Northing");
			basemap.getWidget().addElement(shotLayer, -9999);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}

		// Kept in its own try so the view is still reset and refreshed even if building the layers
		// failed.
		try
		{
			basemap.getWidget().getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			basemap.getWidget().refresh();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Apply the line numbers to the shot and receiver tables
	 */
	public void applyLineNumbers()
	{
		try
		{
			int shotNumberIndex;
			int shotLineIndex;
			int recNumberIndex;
			int recLineIndex;

			int lineNumberLength = AppContext.getInstance().getLineNumberLength();

			if (PluginHost.getInstance().getPlugin().getIndexShotLine() >= 0)
			{
				// Scan the shot table, take lineNumberLength from the point number string and put that into the line number column...
				shotNumberIndex = shots.getColumnIndex("PointNumber");
				shotLineIndex = shots.getColumnIndex("LineNumber");
				for (int row = 0; row < shots.getRowCount(); ++row)
				{
					int pointNumber = shots.getInt(row, shotNumberIndex);

					String pointString = Integer.toString(pointNumber);
					String lineString = pointString.substring(0, Math.min(lineNumberLength, pointString.length()));
					int lineNumber = Integer.parseInt(lineString);

					shots.setInt(row, shotLineIndex, lineNumber);
				}
			}

			if (PluginHost.getInstance().getPlugin().getIndexReceiverLine() >= 0)
			{
				// Scan the reciever table, take lineNumberLength from the point number string and put that into the line number column...
				recNumberIndex = receivers.getColumnIndex("PointNumber");
				recLineIndex = receivers.getColumnIndex("LineNumber");
				for (int row = 0; row < receivers.getRowCount(); ++row)
				{
					int pointNumber = receivers.getInt(row, recNumberIndex);

					String pointString = Integer.toString(pointNumber);
					String lineString = pointString.substring(0, Math.min(lineNumberLength, pointString.length()));
					int lineNumber = Integer.parseInt(lineString);

					receivers.setInt(row, recLineIndex, lineNumber);

				}
			}
			
			// create new model from updated table, apply it to updated display
			shotTable.setModel(new EditableHeaderTableModel(shots));
			receiverTable.setModel(new EditableHeaderTableModel(receivers));
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Apply the header table mapping to the plugin's database.
	 */
	public void applyHeaderMappings()
	{
		// Go through the tables and take the FieldType, Name, and TAB_ID Properties
		try
		{
			if (headerTable.getTable().getModel() instanceof Table_CustomModel)
			{
				Table_CustomModel model = (Table_CustomModel) headerTable.getTable().getModel();
				DataTable table = model.getDataSource();

				for (int i = 0; i < table.getRowCount(); i++)
				{
					String fieldType = table.getString(i, 1);

					// only shot, receiver or trace fields are mapped
					if (fieldType.equalsIgnoreCase("Shot") || fieldType.equalsIgnoreCase("Receiver") || fieldType.equalsIgnoreCase("Trace"))
					{
						String fieldName = table.getString(i, 2);
						String headerProperty = table.getString(i, 0);
						
						if (fieldName.length() > 1)
							if (!PluginHost.getInstance().getPlugin().getDictionary().containsField(fieldType, fieldName))
								PluginHost.getInstance().getPlugin().addAdditionalHeader(fieldType, headerProperty, fieldName);
					}
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void focusLost(FocusEvent e)
	{
		try
		{
			if (e.getSource() == headerTable)
			{
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void focusGained(FocusEvent e)
	{
	}
}
