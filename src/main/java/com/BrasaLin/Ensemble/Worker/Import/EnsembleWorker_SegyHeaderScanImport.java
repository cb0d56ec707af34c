package com.BrasaLin.Ensemble.Worker.Import;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Reads traces from the listed SEG-Y files one block per step, file by file, with one dictionary
 * set on every file.
 */
public class EnsembleWorker_SegyHeaderScanImport
	extends EnsembleWorker
	implements ParameterListener, ActionListener, ItemListener
{
	//2345678901234567890123456789012345678901234567890123456789012345678901234567890
	//EXSTRUCTORS 1/8
	@Override
	public String getTypeName(){return "EnsembleWorker_SegyHeaderScanImport";}
	public EnsembleWorker_SegyHeaderScanImport()
	{
		try
		{
			workerId = "SEGY";
			displayName = "SEG-Y import: gathers based on header values";
			groupName = "Input";
			inputRequired = true;
			active = true;
		}
		catch(Exception ex){ErrorLogger.log(ex);}
	}

	//TABLE OF CONTENTS 2/8
	// ___.0 Configuration functions
	// ___.1 I/O functions
	// ___.2 Header functions
	// ___.3 Buffer management
	// ___.4 Inner classes

	//VALUE LIMITS 3/8
	protected int minValue = -999999;
	protected int maxValue = -999999;

	//OUTPUT 4/8
	protected DataSet output = null;

	//SAMPLES 5/8
	protected float[] samples = null;

	//PANEL COMPONENTS 6/8
	protected LinearLayoutWidget panel;
	protected JTextField header1OffsetField;
	protected JComboBox<String> header1TypeBox;
	protected JCheckBox header1InUse;
	protected JTextField header2OffsetField;
	protected JComboBox<String> header2TypeBox;
	protected JCheckBox header2InUse;

	//EXECUTION VARIABLES 7/8
	protected ArrayList<String> fileList;
	protected ArrayList<SegyFile> sources = new ArrayList<SegyFile>();
	/**
	 * Holds the sum of trace counts over the usable files.
	 */
	protected long totalTraces = 0;
	protected PreStackDictionary dictionary = new PreStackDictionary();
	protected int currentOffset = 0;
	protected int sourceIndex = 0;
	protected long tracesRead = 0;
	/**
	 * Its length, 1000, sets how many traces each processNext asks for.
	 */
	protected long[] traceIndices = new long[1000];
	protected DataSet buffer = new DataSet();

	//STRUCTURES 8/8
	protected class HeaderRange
	{
		public int inlineValue = -9999;
		public int crosslineValue = -9999;
		public int minValue = -9999;
		public int maxValue = -9999;
	}
	protected class FileScan
	{
		public SegyFile reader = null;
		public ArrayList<HeaderRange> ranges = new ArrayList<HeaderRange>();
	}

	//1/8
	public void addFile(String fileName)
	{
		try
		{
			ArrayList<String> fileList = parameters.getList("FileList");
			fileList.add(fileName);
		}
		catch(Exception ex){ErrorLogger.log(ex);}
	}
	public void setDictionaryFile(String fileName)
	{
		try
		{
			parameters.setString("DictionaryFile", fileName);
		}
		catch(Exception ex){ErrorLogger.log(ex);}
	}

	//.0 RESET BUFFERS 3/8
	public boolean ready = true;
	@Override
	public boolean prepare()
	{
		// Opens every file in FileList; files that fail to open or hold no traces are left out.
		// Returns false when no usable traces remain.
		try
		{
			//load the dictionary object from file
			if (parameters.contains("DictionaryFile"))
			{
				//load the dictionary if the file exists
				String fileName = parameters.getString("DictionaryFile", "");
				// A missing dictionary file is skipped and the dictionary keeps its current
				// contents.
				if (FileUtils.exists(fileName))
					dictionary.load(fileName);
			}

			//load the Segy source file management lists
			fileList = parameters.getList("FileList");
			sources.clear();
			totalTraces = 0;
			for (String fileName : fileList)
			{
				//add new source objects for each file in the list
				SegyFile segyFile = new SegyFile();
				segyFile.open(fileName);
				if (segyFile.isOpen()) if (segyFile.getTraceCount() > 0)
				{
					//open this file and set the dictionary
					totalTraces += segyFile.getTraceCount();
					sources.add(segyFile);
					// All sources share this one dictionary object.
					segyFile.setDictionary(dictionary);
				}
			}
			// Rewinds to the first trace of the first source.
			sourceIndex = 0;
			currentOffset = 0;
			tracesRead = 0;
			return (totalTraces > 0);

		}
		catch(Exception ex){ErrorLogger.log(ex);}
		return false;
	}

	//.1 RENDER GATHERS FOR HEADER VALUES 3/5
	@Override
	public boolean processNext()
	{
		// Each call reads one block from the current source; returns false once every source is
		// used up or on an error.
		try
		{
			//clear the buffer
			buffer.reset(false);

			//nothing to read?
			if (totalTraces < 1)
				return false;

			//proceed with the current file?
			if (sourceIndex >= sources.size())
				return false;
			// currentOffset is the trace offset within this source. A file of 2500 traces is read at
			// 0, 1000 and 2000; currentOffset then reaches 3000 and the loop below moves to the next
			// source.
			SegyFile segy = sources.get(sourceIndex);

			//advance to the next file?
			while (currentOffset >= segy.getTraceCount())
			{
				//are there any more files to scan?
				sourceIndex++;
				if (sourceIndex >= sources.size())
					return false;

				//advance to the next file and rewind traces
				segy = sources.get(sourceIndex);
				currentOffset = 0;
			}

			//configure the render parameters for reading this file
			context.properties.clear();
			// Cleared first so only the file of the current block is named.
			context.properties.put("FileName", segy.getFileName());

			//set indices for scan traces to read
			for (int i=0; i<traceIndices.length; i++)
				traceIndices[i] = i + currentOffset;

			//read #traceIndices.length traces from this file
			segy.readTraces(buffer, traceIndices, traceIndices.length, true, true);
			// Counts traces actually returned, so a short last block adds less than 1000.
			tracesRead += buffer.getTraceCount();
			// Advances by the full block size whether or not all indices existed in the file.
			currentOffset += traceIndices.length;
		}
		catch(Exception ex){ErrorLogger.log(ex); return false;}
		return true;
	}

	//EXPOSE CURRENT AMOUNT LOADED 7/8
	@Override
	public double getProgress()
	{
		// Percent of traces read: 1500 of 6000 gives 25.0.
		if (totalTraces > 0) return (100 * (double)tracesRead / totalTraces);
		else return 0;
	}

	//.3 GET THE NEWLY LOADED TRACES 6/8
	@Override
	public DataSet getCurrentData() {return buffer;}

	//LISTENER CALLBACKS 1/6
	public void onChanged(Object value){}

	//RE-READ PARAMETERS 2/6
	@Override
	public void readParameters()
	{
		try
		{
			//skip out if nothing to do
			if (panel == null)
				return;

			//update gathering parameters based GUI
			updateHeaders(false);
		}
		catch(Exception ex){ErrorLogger.log(ex);}
	}

	//ENABLE CHANGE MONITORING 3/6
	@Override
	public boolean monitorsChanges()
	{
		return true;
	}

	//BUILD AND RETURN UI 4/6
	@Override
	public JComponent getPanel() throws Exception
	{
		try
		{
			//did we already create the ui for this control?
			if (panel == null)
			{
				//create the primary panel
				panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

				//create controllers
				header1OffsetField = new JTextField("1");
				// Enter in an offset field or a new type choice triggers updateHeaders(true).
				header1OffsetField.addActionListener(this);
				header1TypeBox = new JComboBox<String>();
				header1TypeBox.addItem(DataType.Int.Description);
				header1TypeBox.addItem(DataType.Short.Description);
				header1TypeBox.setSelectedIndex(0);
				header1TypeBox.addItemListener(this);
				// Header 1 is always in use: selected and locked. Header 2 starts off and can be
				// switched on.
				header1InUse = new JCheckBox("Header in use");
				header1InUse.setSelected(true);
				header1InUse.setEnabled(false);
				header1InUse.addActionListener(this);
				header2OffsetField = new JTextField("1");
				header2OffsetField.addActionListener(this);
				header2TypeBox = new JComboBox<String>();
				header2TypeBox.addItem(DataType.Int.Description);
				header2TypeBox.addItem(DataType.Short.Description);
				header2TypeBox.setSelectedIndex(0);
				header2TypeBox.addItemListener(this);
				header2InUse = new JCheckBox("Header in use");
				header2InUse.setSelected(false);
				header2InUse.setEnabled(true);
				header2InUse.addActionListener(this);

				//create the Display panel
				GridLayoutWidget displayWidget = panel.addGrid(0, "Headers", 0);
				int r = 0;
				// Row 0 holds the column headings; rows 1 and 2 hold one header each.
				displayWidget.addRow(r++, new JLabel(""),
					new JLabel("In use:"),
					new JLabel("Byte offset"),
					new JLabel("Data type"));
				displayWidget.addRow(r++, new JLabel("Header #1: "),
					header1InUse, header1OffsetField, header1TypeBox);
				displayWidget.addRow(r++, new JLabel("Header #2: "),
					header2InUse, header2OffsetField, header2TypeBox);
				LayoutHelper.applyLayout(panel, -2, null, true);

				//add panel to outer container
				panel.addSpacing(10);
			}
			return panel;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	// ___.1 Manage Headers 3/6
	protected void updateHeaders(boolean update)
	{
	}

	//HANDLE USER SELECTING A NEW LIST ITEM 4/6
	@Override
	public void itemStateChanged(ItemEvent arg0)
	{
		// Control events pass true, while readParameters passes false.
		try
		{
			//re-read updated parameters
			updateHeaders(true);
		}
		catch(Exception ex){ErrorLogger.log(ex);}
	}

	//HANDLE USER CHANGING A VALUE IN A FIELD
	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		try
		{
			//re-read updated parameters
			updateHeaders(true);
		}
		catch(Exception ex){ErrorLogger.log(ex);}
	}

	//11/12
	protected void setOutput(DataSet dataset) throws Exception
	{
		try
		{
			output = dataset;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			succeeded = false;
			errorMessage = ex.getMessage();
		}
	}

	//OUTPUT DESCRIPTORS 12/12
	public int getOutputCount(){return 1;}
	public boolean hasOutput(int i) throws Exception
	{
		switch(i)
		{
			case 0:
				// Only output 0 exists; it counts as present once setOutput has stored a dataset.
				return (output != null);
		}
		return false;
	}
	public String getOutputName(int i) throws Exception
	{
		switch(i)
		{
			case 0:
				return "Default";
		}
		return "ERROR";
	}
	@Override
	public DataSet getOutput(int i) throws Exception
	{
		switch(i)
		{
			case 0:
				return output;
		}
		return null;
	}

	//.0 RENDERING DEFAULTS 1/12
	public void setDefaults(){}
}
