/*
 * Reads traces from a list of SEG-Y files as a stream of gathers. initialize loads an optional
 * header dictionary, opens every file in the FileList parameter, keeps the files that are valid
 * and not empty, and sums their trace counts. readNextGather then walks the kept files in order,
 * reading one block of trace numbers per call into the reused traceGather and recording the
 * current file name in the context properties. The panel holds a dictionary picker and a file
 * list, and saveParameters copies both back to the parameters.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComponent;

public class EnsembleWorker_ScanSegy extends EnsembleWorker implements ParameterListener, ActionBroadcaster.ChangeListener2, ActionListener,
		ItemListener
{
	protected DataSet				gather			= null;
	protected float[]				samples			= null;
	protected ArrayList<String>		fileList;
	/**
	 * Holds only files that opened as valid with at least one trace; fileIndex indexes this list,
	 * not fileList.
	 */
	protected ArrayList<SegyFile>	fileInfos		= new ArrayList<SegyFile>();
	protected long					totalTraces		= 0;
	protected PreStackDictionary	dictionary		= new PreStackDictionary();
	/**
	 * Trace number within the current file where the next block starts.
	 */
	protected int					fileOffset		= 0;
	protected int					fileIndex		= 0;
	protected long					tracesRead		= 0;
	/**
	 * The array length, 1000, sets the block size of every read.
	 */
	protected long[]				traceNumbers	= new long[1000];
	protected DataSet				traceGather		= new DataSet();

	public EnsembleWorker_ScanSegy()
	{
		try
		{
			shortName = "SEGY";
			displayName = "SEG-Y import";
			category = "Input";
			acceptsInput = false;
			readsProject = false;
			isInputSource = true;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public String getClassName()
	{
		return "EnsembleWorker_ScanSegy";
	}

	public void addFile(String fileName)
	{
		try
		{
			// Appends to the stored list; the new file is opened on the next initialize.
			parameters.getList("FileList").add(fileName);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	public void setDictionaryFile(String fileName)
	{
		try
		{
			parameters.setString("DictionaryFile", fileName);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	public boolean dictionaryEnabled = false;

	@Override
	public boolean initialize()
	{
		try
		{
			// When no dictionary is stored, or its file does not exist, the current dictionary is
			// used as it is.
			if (parameters.contains("DictionaryFile"))
			{
				String fileName = parameters.getString("DictionaryFile", "");
				if (FileUtils.exists(fileName)) dictionary.load(fileName);
			}
			fileList = parameters.getList("FileList");
			fileInfos.clear();
			totalTraces = 0;
			for (String file : fileList)
			{
				SegyFile info = new SegyFile();
				info.open(file);
				// Invalid or empty files are left out and add nothing to totalTraces.
				if (info.isValid() && info.getTraceCount() > 0)
				{
					totalTraces += info.getTraceCount();
					fileInfos.add(info);
					info.setDictionary(dictionary);
				}
			}
			fileIndex = 0;
			fileOffset = 0;
			tracesRead = 0;
			// Fails when no listed file contributes traces, which includes an empty list.
			return totalTraces > 0;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return false;
		}
	}

	@Override
	public boolean readNextGather()
	{
		try
		{
			traceGather.clear(false);
			if (totalTraces < 1) return false;
			if (fileIndex >= fileInfos.size()) return false;
			// Get the current file, moving on to the next one when all its traces have been read.
			SegyFile info = fileInfos.get(fileIndex);
			// Moves to the next kept file once the offset passes the current file's count; with
			// 2500 traces the blocks start at 0, 1000 and 2000, then offset 3000 moves on to the
			// next file at offset 0.
			while (fileOffset >= info.getTraceCount())
			{
				fileIndex++;
				if (fileIndex >= fileInfos.size()) return false;
				info = fileInfos.get(fileIndex);
				fileOffset = 0;
			}
			// Cleared on each call so the properties hold only the file name of this gather's
			// source.
			context.properties.clear();
			context.properties.put("FileName", info.getFileName());
			// Initialize the current trace numbers.
			for (int j = 0; j < traceNumbers.length; j++)
				traceNumbers[j] = j + fileOffset;
			// Read the traces from disk.
			info.readTraces(traceGather, traceNumbers, traceNumbers.length, true, true);
			// tracesRead counts what readTraces placed in the gather, while fileOffset always
			// advances by the full block of 1000.
			tracesRead += traceGather.getTraceCount();
			fileOffset += traceNumbers.length;
			return true;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return false;
	}

	@Override
	public double getProgress()
	{
		double percent = 0.0;
		// Percent of the summed trace count; 0 when initialize found no traces.
		if (totalTraces > 0) percent = 100.0 * tracesRead / totalTraces;
		return percent;
	}

	@Override
	public DataSet getGather()
	{
		return traceGather;
	}

	public void onChanged(Object source)
	{

	}

	public void onChange(Object source, Object command)
	{

	}

	@Override
	public void saveParameters()
	{
		try
		{
			// Nothing is saved before buildPanel has created the widgets.
			if (panel == null) return;
			parameters.setList("FileList", fileSelectionWidget.getFiles());
			parameters.setString("DictionaryFile", dictionaryWidget.getPath());
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public boolean isGuiSupported()
	{
		return true;
	}

	@Override
	public JComponent buildPanel() throws Exception
	{
		try
		{
			// Built once; the widgets are filled from FileList and DictionaryFile, with an empty
			// path when no dictionary is stored.
			if (panel == null)
			{
				panel = LinearLayoutWidget.create(3, null);
				dictionaryWidget = new FileWidget(false, 3, "Select SEG-Y dictionary", this);
				panel.addComponent(dictionaryWidget, 0);
				fileSelectionWidget = new MultipleFileSelectionWidget("SEG-Y files");
				panel.addComponent(fileSelectionWidget, 10);
				ArrayList<String> list = parameters.getList("FileList");
				fileSelectionWidget.setFiles(list, false);
				String fileName = parameters.getString("DictionaryFile", "");
				dictionaryWidget.setPath(fileName);
			}
			return panel;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			saveParameters();
		}
		catch (Exception e2)
		{
			ErrorLogger.log(e2);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Any action event saves both file settings again from the widgets.
			saveParameters();
		}
		catch (Exception e2)
		{
			ErrorLogger.log(e2);
		}
	}

	protected LinearLayoutWidget		panel;
	protected FileWidget				dictionaryWidget;
	protected MultipleFileSelectionWidget	fileSelectionWidget;

	// Save the source gather.
	public void setInput(DataSet gatherIn) throws Exception
	{
		try
		{
			// Stored only; reading uses the listed files, not this gather.
			gather = gatherIn;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			inputValid = false;
			inputError = e.getMessage();
		}
	}

	public int getInputCount()
	{
		// This class uses a single default data set. No additional inputs are needed.
		return 1;
	}

	public boolean isInputAvailable(int inputIndex) throws Exception
	{
		boolean result = false;
		if (inputIndex == 0) result = gather != null;
		return result;
	}

	public String getInputName(int inputIndex) throws Exception
	{
		String result = "ERROR";
		if (inputIndex == 0) result = "Default";
		return result;
	}

	@Override
	public DataSet getInput(int inputIndex) throws Exception
	{
		DataSet result = null;
		if (inputIndex == 0) result = gather;
		return result;
	}

	public void reset()
	{

	}

}
