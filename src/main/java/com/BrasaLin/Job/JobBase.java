package com.BrasaLin.Job;

import javax.swing.DefaultListModel;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.NumberFormatter;

/**
 * A job is defined as a single discrete task to be performed within an application.
 * It has a name, an execute method that performs the task, and a cleanup
 * method that is run when the job is halted or fails.
 *
 */
public abstract class JobBase {

	/**
	 * The clock starts at construction and resetTimer restarts it. Elapsed time is reported in
	 * whole seconds.
	 */
	protected long startTime = System.currentTimeMillis();
	public void resetTimer(){startTime = System.currentTimeMillis();}
	public long getElapsedSeconds()
	{
		return (System.currentTimeMillis()-startTime)/1000;
	}
	
	public abstract String getName();

	
	// set true if job is to stop execution.
	protected boolean halted = false;
    protected ParamFile parameters = new ParamFile();
	protected String outputPath = null;
	protected double progress = 0; // percent completed
	public synchronized double getProgress(){return progress;}
	protected DefaultListModel<String> log = new DefaultListModel<String>(); // log messages, newest first
	protected Object context;
	public DefaultListModel<String> getLog(){return log;}
	/**
	 * Adds the entry at the front, stamped with the elapsed time. Null or empty text is ignored.
	 * The oldest entries are dropped beyond 500, and errors are swallowed.
	 */
	public void appendLog(String stringToAppend)
	{
		try
		{
			if (stringToAppend == null)return;
			if (stringToAppend.length() < 1)return;
			String min = NumberFormatter.formatSeconds((int)getElapsedSeconds());
			log.add(0, min + " - " +  stringToAppend);
			
			// keep at most 500 entries
			while (log.size() > 500)
				log.remove(log.size()-1);

			
			
		}
		catch (Exception err)
		{
		}
	}
		
	/**
	 * Five message slots. getMessage returns " " for an index outside 0..4 or an unset slot.
	 */
	protected String[] messages = new String[5];

	
	public synchronized String getMessage(int index)
	{
		try
		{
			if (index < 0 || index >= messages.length)return " ";
			String ret = messages[index];
			if (ret != null)
				return ret;
		}
		catch (Exception err)
		{
			// intentionally blank
		}
		return " ";
	}

	
	/**
	 * JobRunner treats an InterruptedException from here as a halt and any other exception as a
	 * failure.
	 */
	public abstract void execute() throws Exception;
	/**
	 * JobRunner calls this after a halt or a failure, never after success.
	 */
	public abstract void cleanup();
	
	
	public void setOutputPath(String filePath) {this.outputPath = filePath;}
	public String getOutputPath() {return outputPath;}

	public boolean isHalted(){return halted;}
	public void setHalted(boolean halted){this.halted = halted;}
    public ParamFile getParameters(){return parameters;}
    public void setParameters(ParamFile parameters){this.parameters = parameters;}
	public Object getContext() {return context;}
	public void setContext(Object context) {this.context = context;}
    

	
	
}
