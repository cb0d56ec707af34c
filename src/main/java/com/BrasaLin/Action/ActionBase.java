package com.BrasaLin.Action;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.AppContext;

import java.lang.ref.WeakReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/***
 * an "action" is a general unit of computational work or an object that can
 * run. Actions can be created, edited by the user, and queued for processing.
 * 
 * carry various data items like name, description, processing status, and
 * parameters
 * 
 * includes utilities for reporting messages back to the user
 ***/

public abstract class ActionBase implements com.PecosCore.common.items.Item
{
	
	/**
	 * Held weakly so the action does not keep its listener alive. Once the listener is collected,
	 * reports are dropped without error.
	 */
	public WeakReference<ActionProgressListener> listener;

	/**
	 * Does nothing when no listener is set or it has been collected.
	 */
	public void reportProgress(double percent, String note)
	{
		if(listener == null)
			return;
		
		if(listener.get() == null)
			return;

		ActionProgressListener current = listener.get();
		if(current != null)
			current.onProgress(percent, note);
	}
	
	/**
	 * Same rule as reportProgress: without a live listener the text is dropped.
	 */
	public void reportStatus(String text)
	{
		if(listener == null)
			return;
		
		if(listener.get() == null)
			return;

		ActionProgressListener current = listener.get();
		if(current != null)
			current.onMessage(text);
	}


	// error text
	public String errorText = "Error";
	
	// processing state
	public ActionStatus status = ActionStatus.Pending;

	// time that the action took to complete
	public double duration = 0.0;

	/***
	 * true IFF the action has failed; ActionRunner then marks it Failed and
	 * shows name as its message.
	 ***/
	public boolean failed = false;

	public boolean getFailed()
	{
		return failed;
	}

	public void setFailed(boolean value)
	{
		failed = value;
	}


	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double value)
	{
		duration = value;
	}

	public String name = "";

	public String getSummary()
	{
		return summary;
	}

	public void setSummary(String value)
	{
		summary = value;
	}


	/**
	 * Reads the same field that setName writes.
	 */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}


	public String description = "";

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String value)
	{
		description = value;
	}


	public String summary = "";

	public double progress = 0.0;

	public double getProgress()
	{
		return progress;
	}

	public void setProgress(double value)
	{
		progress = value;
	}


	/***
	 * arbitrary summary / descriptive / progress note or message; this is
	 * displayed to the user 
	 ***/
	public String note = "";

	public String getNote()
	{
		return note;
	}

	public void setNote(String value)
	{
		note = value;
	}




	public int bufferSize = 128;
	

	/***
	 * dictionary that holds the parameters of this particular action. All
	 * actions can update their parameters as needed. Keywords are used to look
	 * up particular descriptors.
	 ***/
	public ParamFile parameters = new ParamFile();
	
	/***
	 * set to make the action stop early; ActionRunner sets it on abort or stop
	 ***/
	public boolean aborted = false;


	/***
	 * the action runner that is running this action
	 ***/
	public WeakReference<ActionRunner> parent = null;

	/***
	 * flag set IFF the action has already been run and is finished with no
	 * error. Note: this does NOT capture any evidence about the "quality" of
	 * the results. It only means that the method put up its flag as having
	 * completed.
	 ***/
	public boolean finished = false;

	/***
	 * flag set IFF the action reads the trace table the runner builds
	 ***/
	public boolean needsTraceTable = false;

	// action is paused and the runner will wait for restart
	public boolean paused = false;

	public boolean logged = true;
	
	/***
	 * TraceTable carries information on each trace to be used by any
	 * subsequent calculation process.
	 * ***/
	public TraceTable traceTable;
	
	/***
	 * Verbose option: allows for detailed status updates through the message
	 * box and listener callbacks.
	 ***/
	public boolean verbose = false;
	
	/***
	 * Error handling option: lets processing go on past a failed action.
	 ***/
	public boolean ignoreErrors = false;
	
	public boolean visible = true;

	
	
	/***
	 * main routine that performs the work of the action. This MUST be
	 * overriden. Progress and messages are reported through the given
	 * listener.
	 ***/
	public abstract boolean run2(com.PecosCore.Windows.Shared.ProgressListener parent);

	
	/***
	 * cached working path for temporary files; filled in by getTempPath()
	 ***/
	protected String tempPath = "";
	
	/***
	 * returns system filepath (or create) that can be used as a working folder
	 * during processing. Returns "ERROR" when path creation fails
	 ***/
	public String getTempPath()
	{
		// A cached value longer than one character is reused. Otherwise a path is made once and
		// kept. Failures are logged and returned as "ERROR" rather than thrown.
		try
		{
			if(tempPath.length() > 1)
				return tempPath;

			tempPath = createTempPath();
			return tempPath;
		}
		catch(java.lang.Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
			return "ERROR";
		}
	}
	
	/***
	 * Creates an internal working path for this action. Attempts to find an
	 * unused folder name within the "TempPaths" setting. This also ensures
	 * that the generated file directory is unused.
	 ***/
	protected String createTempPath()
	{
		try
		{
			// Candidates run from "Temp1000" up to "Temp999999" under the TempPaths setting, and
			// the first one that does not exist is returned. If every candidate exists, or the
			// lookup throws, the result is "ERROR".
			String rootPath = AppContext.getInstance().getSetting("TempPaths");
			String testPath;

			// find a unique sub-directory within the root
			for(int i = 1000; i < 1000000; i++)
			{
				// With i = 1000 and a root of "/data/tmp", the first candidate checked is
				// "/data/tmp/Temp1000".
				testPath = "Temp" + Integer.toString(i);
				testPath = rootPath + "/" + testPath;
				if(!com.PecosCore.util.FileUtils.exists(testPath))
					return com.PecosCore.util.FileUtils.combine(rootPath, "Temp" + Integer.toString(i));
			}
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
		}

		return "ERROR";
	}


	/***
	 *saved as sub-element in XML file for each action
	 ***/	
	public void writeParameters(Element node) throws Exception 
	{
		// Errors are logged and then rethrown, so the caller still sees the failure.
		try
		{			
			Document doc = node.getOwnerDocument();
			Element child = doc.createElement("Parameters");

			// All parameters go under one "Parameters" child. readParameters looks for that same
			// element name.
			parameters.writeXml(child, false, false);
			
			node.appendChild(child);
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	public void readParameters(Element node) throws Exception
	{
		try
		{
			// Clearing first stops keys from an earlier load from surviving. A node with no
			// Parameters child leaves the dictionary empty.
			parameters.clear();
			
			Element child = com.PecosCore.util.XmlUtil.getChild(node, "Parameters", false);
			
			// parameters saved as a sub-node of the action
			if(child != null)
			{				
				parameters.readXml(child);
			}
			
			// Runs after every load, including one where no parameters were stored.
			onAfterLoad();
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
			throw ex;
		}
	}


    /*
	** Allow for last minute update of internal status. This event occurs
	** immediately after all parameters have been loaded. Provides
	** a virtual routine that can be implemented.
	*/
	protected void onAfterLoad()
	{
		
	}

	
        
}
