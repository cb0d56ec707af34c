/*
 * Runs one JobBase on its own thread and keeps its JobRecord in step, writing the record under the
 * job key through JobRecord.writeJobFile. run() records the start, hands the parameters to the
 * job, calls execute(), marks the record as halted, succeeded or failed, and always ends by
 * unregistering from the JobRegistry and deleting any scratch directory. While the job runs it
 * calls the report methods, and each one checks for a kill file, a thread interrupt or the job's
 * halted flag. Any of these throws InterruptedException, which unwinds execute() into run()'s
 * halted branch. Unforced saves are throttled to one every five seconds.
 */
package com.BrasaLin.Job;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.ErrorLogger;

/**
 * Thread that runs a job.  
 * This records the job status.
 */
public class JobRunner extends Thread implements ProgressReporter
{
	
	JobBase job;
	/**
	 * Updated throughout the run and written to disk under key by saveStatus.
	 */
	JobRecord status;
	String key;
	/**
	 * Once a file exists at this path, the next report call deletes this job's outputs and throws
	 * InterruptedException.
	 */
	String killPath;
	Path killNioPath;
	File killFile;
	/**
	 * Set only when setup or execute throws something other than InterruptedException, so it can
	 * be read through getFailure after the thread ends.
	 */
	Exception failure;
	ParamFile parameters;
	/**
	 * Time of the last write in ms; starting at zero lets the first unforced save go through.
	 */
	long lastSaveTime;
	
	/**
	 * The kill path is looked up from JobManager by the record's uuid; errors are logged rather
	 * than thrown, so construction never fails.
	 */
	JobRunner(JobBase job, ParamFile parameters, JobRecord status, String key)
	{
		try
		{
			this.job = job;
			this.status = status;
			this.key = key;
			this.parameters = parameters; 
			lastSaveTime = 0;
			killPath = JobManager.getInstance().getKillPath(this.status.getUuid());
			killNioPath = Paths.get(killPath);
			killFile = new File(killPath);
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	
	/**
	 * Writes only when forced or when more than 5000 ms have passed since the last write: after a
	 * write at 10000 ms, a report at 15000 is skipped (difference not above 5000) and one at 15001
	 * writes.
	 */
	void saveStatus(boolean immediate)
	{
		try
		{
			long curTime = (new Date()).getTime();
			if (curTime - lastSaveTime > 5000 || immediate)
			{
				JobRecord.writeJobFile(key, status);
				lastSaveTime = curTime;
			}
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
	}

	public JobBase getJob()
	{
		return job;
	}
	
	public JobRecord getStatus()
	{
		return status;
	}

	public String getKey()
	{
		return key;
	}

	public Exception getFailure()
	{
		return failure;
	}

	@Override
	public void run()
	{
		// Starts empty so the finally block can test it even when setup throws before the
		// parameters are read.
		String scratch = "";
		try
		{
			
			Date d1 = new Date();
			status.setStartedTime(d1);
			// This report call already runs the cancellation checks, so a kill file or halted flag
			// present at start sends run() to its halted branch before the parameters are set.
			reportMessage(job, "Running " + job.getName());
			status.setProgress(0, new Date());
			status.setState(JobState.SettingParameters);
			saveStatus(true);  // force
			
			// if a scratch dir was specified, remove it when done
			if (parameters != null)
				scratch = parameters.getString("Scratch", "");
			
			job.setParameters(parameters);
			status.setState(JobState.Working);
			saveStatus(true); // force

			// A job halted before it starts skips execute but still goes through the halted branch
			// below, so cleanup runs.
			if (!job.isHalted())
				job.execute();
			
			Date d2 = new Date();
			status.setFinishedTime(d2);
			
			// could be either halted or success
			if (job.isHalted())
			{
				// Reached when the job returned normally after its halted flag was set, rather
				// than through an InterruptedException.
				status.setStatus(JobState.FinishedHalted);
				job.cleanup();
			}
			else
			{
				status.setStatus(JobState.FinishedSuccess);
			}
			
			status.setProgress(100,d2);
			status.setState(JobState.FinishedSuccess);
		
			saveStatus(true); // force
			
		}
		catch (InterruptedException interrupt)
		{
			
			// job was halted
			Date d2 = new Date();
			// Reached when a report call saw the kill file, an interrupt or the halted flag; no
			// save is forced in this branch.
			status.setFinishedTime(d2);
			status.setProgress(100,d2);
			status.setStatus(JobState.FinishedHalted);
			job.cleanup();
			
		}
		
		catch (Exception err)
		{
			// Nested so that a failure while recording the error or during cleanup is logged
			// instead of escaping the thread.
			try
			{
			failure = err;
			Date d2 = new Date();
			status.setFinishedTime(d2);
			status.setError(err);
			status.setProgress(100,d2);
			status.setStatus(JobState.FinishedFailure);
			saveStatus(true); // force
			job.cleanup();
			}
			catch (Exception err2)
			{
				ErrorLogger.logError(err2);
			}
			
		}

		// final code always performed
		finally		
		{
			// Runs on every path; the progress reporter from JobManager must be a JobRegistry for
			// this cast to succeed.
			try
			{
				
				// job completed.  unregister it from the progress reporter
				Object reporter = JobManager.getInstance().getProgressReporter();
				((JobRegistry) reporter).removeThread(this);
			
			
				// cleanup if asked to
				if (scratch.length() > 1)
				{
					// Only scratch values longer than one character reach here, and a path with no
					// parent, such as a bare name, is never deleted.
					File scratchfile = new File(scratch);
					File parent = scratchfile.getParentFile();
					if (parent != null)
					{
						if (scratchfile.exists())
						{
							JobStore.deleteRecursive(scratchfile);
						}
					}
					else
					{
						int i = 0;
						i++;
					}
				} 
				
				if (status.getState() != JobState.FinishedHalted)
					saveStatus(true); // force
				
				
			}
			catch (Exception err2)
			{
				ErrorLogger.logError(err2);
			}
			
		}

	}
	

	/**
	 * Checks the kill file, then the thread interrupt, then the job's halted flag; only then
	 * stores percent and message with one timestamp and saves if the throttle allows.
	 * InterruptedException is rethrown, while any other error is logged and swallowed so that
	 * reporting never aborts the job.
	 */
	@Override
	public void reportProgress(Object context, double percent, String message) throws InterruptedException {
		try
		{
			if (this.killFile.exists())
			{
				deleteOutputs();
				throw new InterruptedException();
			}

			if (this.isInterrupted())
				throw new InterruptedException();
			
			// job might run without thread being interuptted.
			if (job != null)
				if (job.isHalted())
					throw new InterruptedException();
			
			JobRecord js = getStatus();
			Date d = new Date();
			js.setProgress(percent, d);
			js.setMessage(message, d);
			saveStatus(false);
		}
		catch (InterruptedException iex)
		{
			throw iex;
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
		
	}



	/**
	 * Same cancellation checks as reportProgress, but only the percent is updated.
	 */
	@Override
	public void reportPercent(Object context, double percent) throws InterruptedException {
		try
		{
			if (this.killFile.exists())
			{
				deleteOutputs();
				throw new InterruptedException();
			}
			
			if (this.isInterrupted())
				throw new InterruptedException();
			
			// job might run without thread being interuptted.
			if (job != null)
				if (job.isHalted())
					throw new InterruptedException();
				
			
			getStatus().setProgress(percent, new Date());
			saveStatus(false);
		}
		catch (InterruptedException iex)
		{
			throw iex;
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
		
	}



	/**
	 * Same cancellation checks as reportProgress; only the message is updated.
	 */
	@Override
	public void reportMessage(Object context, String message) throws InterruptedException {
		try
		{
			if (this.killFile.exists())
			{
				deleteOutputs();
				throw new InterruptedException();
			}

			if (this.isInterrupted())
				throw new InterruptedException();
			
			// job might run without thread being interuptted.
			if (job != null)
				if (job.isHalted())
					throw new InterruptedException();
			
			String key = getKey();
			getStatus().setMessage(message, new Date());
			saveStatus(false);
		}
		catch (InterruptedException iex)
		{
			throw iex;
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
		
	}



	/**
	 * Same cancellation checks, then appends a sample of the JVM's total memory with the current
	 * time to the record.
	 */
	@Override
	public void reportStatus(Object context) throws InterruptedException {
		try
		{
			if (this.killFile.exists())
			{
				deleteOutputs();
				throw new InterruptedException();
			}

			if (this.isInterrupted())
				throw new InterruptedException();
			
			// job might run without thread being interuptted.
			if (job != null)
				if (job.isHalted())
					throw new InterruptedException();
				
			String key = getKey();
			JobRecord js = getStatus();

			Date d = new Date();
			js.addRange(Runtime.getRuntime().totalMemory(), d.getTime());

			saveStatus(false);

		}
		catch (InterruptedException iex)
		{
			throw iex;
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
		
	}



	/**
	 * Deletes the files JobManager maps to this job's uuid: the kill file itself, the params file,
	 * the directory named by the Scratch parameter and the state path. Errors are logged, not
	 * thrown, so the calling report method still throws InterruptedException afterwards.
	 */
	void deleteOutputs()
	{
		try
		{
			String guid = status.getUuid();
        	String scratch = "";
        	String inputFile = JobManager.getInstance().getParamsPath(guid);
        	String killPath = JobManager.getInstance().getKillPath(guid);
        	String outputDirectory = JobManager.getInstance().getStatePath(guid);
			
			
        	File kill = new File(killPath);
        	File params = new File(inputFile);
        	File dir = new File(outputDirectory);

        	scratch = parameters.getString("Scratch", "");
        	
        	kill.delete();
        	if (params.exists()) params.delete();
       		if (scratch.length()>1)
       		{
       			File scratchDir = new File(scratch);
       			if (scratchDir.exists())
       				JobStore.deleteRecursive(scratchDir);
       		}
       		
       		// remove the state if one exists
       		if (dir.exists()) dir.delete();

		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
		
	}

	
	
	
	
}
