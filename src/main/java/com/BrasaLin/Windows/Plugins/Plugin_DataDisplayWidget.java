/*
 * Shows traces from a plugin data file beside a processing sequence editor. The left side holds
 * Count and First fields, a slider and a Reload button above a trace display, and the right side
 * holds the sequence. A read pulls the requested traces from the file into sourceTraces and adds
 * AVGAMP and MAXAMP amplitude values; processDisplayTraces then copies them into displayTraces and
 * runs them through the sequence before drawing. A data-file change re-runs initialize, while a
 * sequence change only reprocesses the traces already read. The updating flag keeps slider events
 * from triggering reads while initialize sets up the controls.
 */
package com.BrasaLin.Windows.Plugins;

import com.PecosCore.Windows.Parameter.TextFieldInt;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.io.PluginDataFile;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Shared.CardWidget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Plugin_DataDisplayWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, ActionListener, ItemListener, ChangeListener
{
	protected CardWidget cardWidget = new CardWidget();

	protected Java2D_VertStackedEnsembleDisplayWidget ensembleDisplay = new Java2D_VertStackedEnsembleDisplayWidget(1);
	protected Sequence_MainWidget sequenceWidget;
	protected PluginDataFile dataFile;
	protected TextFieldInt firstField = new TextFieldInt();
	protected TextFieldInt countField = new TextFieldInt();
	protected JSlider slider = new JSlider();
	/**
	 * Starts true so slider events raised before a file is open and initialized are ignored.
	 */
	protected boolean updating = true;
	protected JButton reloadButton;
	/**
	 * Holds zero-based indexes of the traces to read; its 400 slots match the upper bound
	 * initialize puts on the Count field.
	 */
	protected long[] traceNumbers = new long[400];
	protected DataSet sourceTraces = new DataSet();		// traces as read from the disk data file
	protected DataSet displayTraces = new DataSet();	// traces as modified for interactive display

	protected long maxTrace;

	public Plugin_DataDisplayWidget(PluginDataFile dataFile_)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try
		{
			dataFile = dataFile_;
			// onChange tells these notifications apart from sequence ones by comparing the source
			// with dataFile.
			dataFile.getBroadcaster().addListener(this);

			setLeftComponent(createLeftPanel());
			setRightComponent(createSequencePanel());
			
			// A resize weight of 1.0 gives all extra width to the trace display on the left,
			// leaving the sequence panel's width unchanged.
			setResizeWeight(1.0);
			
			ensembleDisplay.setHeaderType(HeaderType.UniformSpacing);
			ensembleDisplay.setVisibleRows(1);
			ensembleDisplay.layoutRows();
		}
		catch(Exception error)
		{
			ErrorLogger.log(error);
		}
	}
	
	protected JComponent createLeftPanel()
	{
		try
		{
			JPanel panel = new JPanel();
			
			panel.setLayout(new BorderLayout());
			panel.add(ensembleDisplay, BorderLayout.CENTER);
			panel.add(createControls(), BorderLayout.NORTH);
			
			return panel;
		}
		catch(Exception error)
		{
			ErrorLogger.log(error);
			return null;
		}
	}

	/**
	 * Create the control panel.
	 */
	protected JComponent createControls()
	{
		try
		{
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			
			layout.addLabel("Count", 0, 0);
			countField.setPreferredSize(new Dimension(75, 15));
			layout.addComponent(countField, 0);
			
			layout.addLabel("First", 0, 0);
			firstField.setPreferredSize(new Dimension(75, 15));
			layout.addComponent(firstField, 0);
			
			countField.addActionListener(this);
			firstField.addActionListener(this);

			layout.addComponent(slider, 10);

			slider.addChangeListener(this);
			
			reloadButton = layout.addButton("Reload", this, 0);

			return layout;
		}
		catch(Exception error)
		{
			ErrorLogger.log(error);
			return null;
		}
	}

	protected JComponent createSequencePanel()
	{
		try
		{
			sequenceWidget = new Sequence_MainWidget("Data", EnsembleSource.RunMode.Interactive);
			sequenceWidget.getSequence().addListener(this);
			
			return sequenceWidget;
		}
		catch(Exception error)
		{
			ErrorLogger.log(error);
			return null;
		}
	}
	
	protected void updateDisplay()
	{
		try
		{
			// With no open file, initialize disables the controls instead of a read taking place.
			if(!dataFile.isOpen())
			{
				initialize();
				return;
			}

			int firstTrace = firstField.getValue(1);
			int traceCount = countField.getValue(100);

			// Converts the one-based First value to indexes: First 5 with Count 3 fills slots 0 to
			// 2 with 4, 5 and 6.
			for(int i=0; i<traceCount; i++)
				traceNumbers[i] = firstTrace+i-1;

			sourceTraces.clear();
			sourceTraces.setEditable(false);

			dataFile.readTraces(sourceTraces, traceNumbers, traceCount, true, true);
			EnsembleUtil.computeAverageAmplitude(sourceTraces, "AVGAMP");
			EnsembleUtil.computeMaxAmplitude(sourceTraces, "MAXAMP");
			processDisplayTraces();
			ensembleDisplay.setData(0, displayTraces);
			ensembleDisplay.updateView();
			ensembleDisplay.revalidatePlots();
		}
		catch(Exception error)
		{
			ErrorLogger.log(error);
		}
	}
	
	protected void processDisplayTraces()
	{
		try
		{
			displayTraces.setEditable(true);
			// Each pass starts from a fresh copy of the disk traces, so the sequence never works
			// on output from an earlier run, and sourceTraces can be reprocessed without another
			// read.
			sourceTraces.copyTo(displayTraces);
			// The sequence may return a different DataSet, so the field is replaced by its result
			// before display.
			displayTraces = sequenceWidget.getSequence().process(displayTraces);
		}
		catch(Exception error)
		{
			ErrorLogger.log(error);
		}
	}
	
	public void initialize()
	{
		try
		{
			// Held true while the slider's value and maximum change, so stateChanged does not read
			// traces with a half-set range.
			updating = true;
			onReset();
			
			countField.setEnabled(dataFile.isOpen());
			firstField.setEnabled(dataFile.isOpen());
			slider.setEnabled(dataFile.isOpen());
			reloadButton.setEnabled(dataFile.isOpen());
			
			// A closed file leaves updating true, so slider moves are ignored until a file opens.
			if(!dataFile.isOpen())
				return;
			
			int traceCount = dataFile.getTraceCount();
			maxTrace = traceCount;

			firstField.setRange(1, traceCount);
			countField.setRange(10, 400);
			
			firstField.setText("1");
			slider.setValue(1);
			slider.setMaximum(traceCount);
			
			updating = false;
			// Cleared just before the first read so later slider moves are acted on.
			updateDisplay();
		}
		catch(Exception error)
		{
			ErrorLogger.log(error);
		}
	}

	/**
	 * Empty hook run at the start of each initialize; a subclass can override it to reset its own
	 * state.
	 */
	protected void onReset()
	{
	}

	protected void showUnsupported(Object value)
	{
		try
		{
			JOptionPane.showMessageDialog(null, "This feature is not supported for plugin data files.", "Feature not supported", JOptionPane.ERROR_MESSAGE);
		}
		catch(Exception error)
		{
			ErrorLogger.log(error);
		}
	}

	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// Only the First field also moves the slider; Count and Reload just re-read with the
			// current values.
			if(event.getSource() == firstField)
			{
				int firstTrace = NumberParser.parseInt(firstField, 1, 1, (int)maxTrace-2);
				slider.setValue(firstTrace);
			}

			updateDisplay();
		}
		catch(Exception error)
		{
			ErrorLogger.log(error);
		}
	}

	public void itemStateChanged(ItemEvent event)
	{
	}

	public void stateChanged(ChangeEvent event)
	{
		try
		{
			if(event.getSource() != slider)
				return;
			
			if(updating)
				return;

			int firstTrace = slider.getValue();
			
			// Keeps the First field in step with the slider, since updateDisplay takes the first
			// trace from the field, not the slider.
			firstField.setText(Integer.toString(firstTrace));
			updateDisplay();
		}
		catch(Exception error)
		{
			ErrorLogger.log(error);
		}
	}
	
	public void onChange(Object source, Object data)
	{
		try
		{
			if(source == dataFile)
			{
				initialize();
			}
			else if(source == sequenceWidget.getSequence())
			{
				// Reprocesses the traces already in memory rather than re-reading the file.
				if(sequenceWidget.getSequence().state.displayChanged)
				{
					processDisplayTraces();
					ensembleDisplay.setData(0, displayTraces);
					ensembleDisplay.revalidatePlots();
				}

				// Batch picking is not offered for plugin files, so the request only shows an
				// error message.
				if(sequenceWidget.getSequence().state.batchPickRequested)
					showUnsupported(data);
			}
		}
		catch(Exception error)
		{
			ErrorLogger.log(error);
		}
	}
}
