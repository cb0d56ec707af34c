/*
 * Collects progress, messages and timing from a running task so another thread can poll them.
 * Setters store values and raise flags, and getProgress, getSubtaskProgress and getText lower
 * those flags, so the has-checks report only news since the last read. Text lives in eight
 * numbered slots, five of which have SLOT constants. Every public method is synchronized on the
 * monitor, so writer and poller share one lock. Run time counts from construction, and the
 * time-left estimate counts from the last resetStepTime call.
 */
package com.BrasaLin.Action;

import java.util.ArrayList;

public class TaskMonitor
implements com.PecosCore.Windows.Shared.ProgressListener
{
	public static final int SLOT_TITLE = 0;
	public static final int SLOT_STATUS = 1;
	public static final int SLOT_MESSAGE = 2;
	public static final int SLOT_DETAIL = 3;
	public static final int SLOT_ERROR = 4;
	
	
	public TaskMonitor()
	{
		try
		{
			// Eight slots are made, each starting active with empty text, so hasText reports true
			// for every slot before anything is set; indices outside 0 to 7 are caught and logged
			// by the slot methods.
			for(int i = 0; i < 8; i++)
				slots.add(new Slot());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	protected long startTime = System.currentTimeMillis();
	
	public synchronized long getStartTime()
	{
		return startTime;
	}
	
	
	public synchronized String getTimeMemoryText()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			// Elapsed milliseconds are cast to int, which wraps after about 24 days; seconds are
			// truncated, e.g. 61500 ms gives 61.
			int milli = (int)(currentTime - getStartTime());
			int seconds = milli / 1000;
					
			String text = com.PecosCore.util.NumberFormatter.formatSeconds(seconds);
			
			// Free memory is divided by 1,000,000, so the figure is decimal megabytes of the
			// heap's current free space.
			return String.format("Run time: %s     Free memory (MB) = %d", text, (int)(Runtime.getRuntime().freeMemory() / 1000000l));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return ex.getMessage();
		}
	}
	
	
	
	protected long lastStepTime = System.currentTimeMillis();
	
	public synchronized long getLastStepTime()
	{
		return lastStepTime;
	}

	
	public synchronized void resetStepTime()
	{
		lastStepTime = System.currentTimeMillis();
	}
	
	
	
	public synchronized String getTimeLeftText()
	{
		try
		{
			double pr = this.progressValue;
			// Below 0.1 percent the ratio below would be huge or divide by zero, so a blank is
			// returned.
			if(pr < 0.1)
				return (" ");
			
			double time = System.currentTimeMillis() - getLastStepTime();
			// Remaining time scales elapsed step time by work left over work done: at 25 percent
			// after 20000 ms, (100 - 25) / 25 = 3, giving 60000 ms, or 60 seconds.
			double remain = (100.0 - pr) / pr;
			remain *= time;
			
			// Estimates based on under five seconds of step time are suppressed as a blank.
			if(time < 5000)
				return (" ");
			
			int seconds = (int)remain / 1000;
			
			return (com.PecosCore.util.NumberFormatter.formatSeconds(seconds) + " for this task");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return ex.getMessage();
		}
	}
	

	
			
	
	
	protected boolean stopped = false;
	
	public synchronized boolean getStopped()
	{
		return stopped;
	}
	
	
	public synchronized void setStopped(boolean value)
	{
		stopped = value;
	}
	
	
	
	
	
	
	
	protected class Slot
	{
		public boolean active = true;
		public String text = "";
	}
	
	
	
	protected ArrayList<Slot> slots = new ArrayList<Slot>();	
	
	
	
    public synchronized void setSlot(int slot, String text)
    {
    	try
    	{
	        if(text == null)
	            text = "";
	
	        // Writing marks the slot active so a poller sees new text through hasText; null is
	        // stored as an empty string.
	        slots.get(slot).active = true;
	        slots.get(slot).text = text;
    	}
    	catch(Exception ex)
    	{
    		com.PecosCore.util.ErrorLogger.log(ex);
    	}
    }
    
    
    public synchronized boolean hasText(int slot)
    {
    	try
    	{
    		return slots.get(slot).active;
    	}
    	catch(Exception ex)
    	{
    		com.PecosCore.util.ErrorLogger.log(ex);
    		return false;
    	}    	
    }
    
    
    public synchronized String getText(int slot)
    {
    	try
    	{
	        // Reading consumes the slot: active is cleared, so hasText stays false until the next
	        // setSlot, though the text itself is kept.
	        slots.get(slot).active = false;
	        return slots.get(slot).text;
    	}
    	catch(Exception ex)
    	{
    		com.PecosCore.util.ErrorLogger.log(ex);
    		return "";
    	}    	
    }




	

	

    /**
     * Set when the runner changes its table of actions; the job window refreshes the table and
     * clears it.
     */
    protected boolean tableChanged = false;

    public synchronized boolean isTableChanged()
    {
        return tableChanged;
    }

    public synchronized void setTableChanged(boolean value)
    {
        tableChanged = value;
    }

    protected double progressValue = 0.0;
	
	protected boolean progressUpdated = false;

	

	public synchronized boolean hasProgress()
	{
		return progressUpdated; 		
	}
			

	/**
	 * Reading clears the updated flag, so hasProgress is true only for values set since the
	 * last take.
	 */
	public synchronized double getProgress()
	{
		progressUpdated = false;
		return progressValue; 		
	}
	
	
	
	
    protected double secondaryProgress;

	protected boolean secondaryUpdated = false;

	

	public synchronized boolean hasSubtaskProgress()
	{
		return secondaryUpdated; 		
	}
			

	public synchronized double getSubtaskProgress()
	{
		// Like getProgress, this read clears the flag, so hasSubtaskProgress reports only values
		// set since.
		secondaryUpdated = false;
		return secondaryProgress; 		
	}

	
	
	@Override
	public synchronized void setProgress(double percent)
	{
		// Clamped to 0 to 100: -5 stores 0 and 130 stores 100; the flag is raised even when the
		// value is unchanged.
		this.progressValue = Math.max(percent, 0.0);
		this.progressValue = Math.min(this.progressValue, 100.0);
		this.progressUpdated = true;
	}
	
	
    public synchronized void setSecondaryProgress(double percent)
    {
    	this.secondaryProgress = Math.max(percent, 0.0);
        this.secondaryProgress = Math.min(this.secondaryProgress, 100.0);
        this.secondaryUpdated = true;
    }
    

	@Override
	public synchronized void setMessage(String text)
	{
		try
		{
			setSlot(SLOT_MESSAGE, text);
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
		}
	}	
	
	
	
	@Override
	public synchronized void setText(String text)
    {
    	try
    	{
    		// setMessage and setText both fill the message slot, so whichever is called later
    		// wins.
    		setSlot(SLOT_MESSAGE, text);
    	}
    	catch(Exception ex)
    	{
    		com.PecosCore.util.ErrorLogger.log(ex);
    	}
    }
	
	
	@Override
	public synchronized void setDetail(String text)
    {
    	try
    	{
    		setSlot(SLOT_DETAIL, text);
    	}
    	catch(Exception ex)
    	{
    		com.PecosCore.util.ErrorLogger.log(ex);
    	}
    }
    
    
    
	public synchronized void setError(String text)
    {
    	try
    	{
    		setSlot(SLOT_ERROR, text);
    	}
    	catch(Exception ex)
    	{
    		com.PecosCore.util.ErrorLogger.log(ex);
    	}
    }
    


	public synchronized void clear()
	{

	}
	



}
