package com.BrasaLin.Ensemble.Worker.Import;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Reads traces from SEG-Y files chosen in the panel, one block of traceIndices.length traces per
 * step, with an optional dictionary.
 */
public class EnsembleWorker_SyntheticData
	extends EnsembleWorker
	implements ParameterListener, ChangeListener2, ActionListener, ItemListener
{
	//2345678901234567890123456789012345678901234567890123456789012345678901234567890
	//EXSTRUCTORS 1/8
	@Override
	public String getTypeName(){return "EnsembleWorker_ScanSegy";}
	public EnsembleWorker_SyntheticData()
	{
		try
		{
			workerId = "SynData";
			displayName = "Synthetic generation";
			groupName = "Input";
			inputRequired = false;
			batchable = false;
			active = true;
		}
		catch(Exception ex){ErrorLogger.log(ex);}
	}

	//TABLE OF CONTENTS 2/8
	// ___.0 Configuration functions
	// ___.1 I/O functions
	// ___.2 Header functions
	// ___.3 Buffer management

	//OUTPUT 8/8
	protected DataSet output = null;

	//EXECUTION VARIABLES 7/8
	protected float[] samples = null;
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
	protected long[] traceIndices = new long[1000];
	protected DataSet buffer = new DataSet();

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
	public boolean useDictionary = false;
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
					segyFile.setDictionary(dictionary);
				}
			}
			sourceIndex = 0;
			currentOffset = 0;
			tracesRead = 0;
			return (totalTraces > 0);

		}
		catch(Exception ex){ErrorLogger.log(ex);}
		return false;
	}

	//.1 READ TRACES 3/4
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
			// currentOffset is the trace offset within this source. A file of 2500 traces is read
			// at 0, 1000 and 2000, after which the loop below moves on.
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
			currentOffset += traceIndices.length;
		}
		catch(Exception ex){ErrorLogger.log(ex); return false;}
		return true;
	}

	//EXPOSE CURRENT AMOUNT LOADED 5/8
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
	public void onChange(Object source, Object value){}

	//RE-READ PARAMETERS 2/6
	protected MultipleFileSelectionWidget fileSelector;
	protected FileWidget dictionaryWidget;
	@Override
	public void readParameters()
	{
		// Copies the widgets into FileList and DictionaryFile; does nothing until getPanel has
		// built them.
		try
		{
			//skip out if nothing to do
			if (panel == null)
				return;

			//update gathering parameters based GUI
			parameters.setList("FileList", fileSelector.getFiles());
			parameters.setString("DictionaryFile", dictionaryWidget.getPath());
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
	protected LinearLayoutWidget panel;
	@Override
	public JComponent getPanel() throws Exception
	{
		try
		{
			//did we already create the ui for this control?
			if (panel == null)
			{
				//create the primary panel
				panel = LinearLayoutWidget.create(3, null);

				//create the dictionary file panel
				dictionaryWidget = new FileWidget(false, 3, "Select SEG-Y dictionary", this);
				panel.addComponent(dictionaryWidget, 0);

				//create the multiple file widget
				fileSelector = new MultipleFileSelectionWidget("SEG-Y files");
				panel.addComponent(fileSelector, 10);

				//get parameters from template and copy to screen
				ArrayList<String> files = parameters.getList("FileList");
				// Widgets are filled from the stored parameters so a reopened panel shows the
				// saved state.
				fileSelector.setFiles(files, false);
				String dictionary = parameters.getString("DictionaryFile", "");
				dictionaryWidget.setPath(dictionary);
			}
			return panel;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	//HANDLE USER SELECTING A NEW LIST ITEM 4/6
	@Override
	public void itemStateChanged(ItemEvent arg0)
	{
		// Selection and field events rewrite both parameters from the widgets.
		try
		{
			//re-read updated parameters
			readParameters();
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
			readParameters();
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
		// Only output 0 exists; it counts as present once setOutput has stored a dataset.
		switch(i)
		{
			case 0:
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
