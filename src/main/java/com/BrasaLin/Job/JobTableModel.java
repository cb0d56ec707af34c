/*
 * Swing table model with one row per job key from JobManager; every cell is looked up afresh from
 * that job's JobRecord on each getValueAt call. It registers as a job listener with an empty key,
 * and any reported change reloads the whole key list and fires a full data-changed event. The last
 * column hands the JobRecord itself to the table so a cell editor can act on it, while removeRows
 * deletes the selected jobs through JobManager.
 */
package com.BrasaLin.Job;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

import com.PecosCore.util.ErrorLogger;

public class JobTableModel extends AbstractTableModel implements  JobPairListener {

	
	/**
	 * Row i is jobKeys.get(i); the list is replaced wholesale on refresh, so row indexes only
	 * match the list that was current when they were taken.
	 */
	ArrayList<String> jobKeys = new ArrayList<String>();
	
	
	public JobTableModel()
	{
		try
		{

            JobManager.getInstance().addJobListener("", this);
			this.refresh();
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	
	public void refresh()
	{
		try
		{
			jobKeys = JobManager.getInstance().listAllJobs();
			this.fireTableDataChanged();

		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	
	@Override
	public int getRowCount() {
		return jobKeys.size();
	}

	@Override
	public int getColumnCount() {
		// Must stay in step with the ten names in getColumnName and the classes in getColumnClass.
		return 10;
	}
	
	@Override
	public String getColumnName(int columnIndex)
	{
		if (columnIndex == 0)return "Description";
		if (columnIndex == 1)return "State";
		if (columnIndex == 2)return "Message";
		if (columnIndex == 3)return "Percent";
		if (columnIndex == 4)return "Creation Time";
		if (columnIndex == 5)return "Start Time";
		if (columnIndex == 6)return "Stop Time";
		if (columnIndex == 7)return "Elapsed Time";
		if (columnIndex == 8)return "Remaining Time";
		if (columnIndex == 9)return "Kill Job";
		return "";
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		if (columnIndex == 0)return String.class;
		if (columnIndex == 1)return String.class;
		if (columnIndex == 2)return String.class;
		// Declared int to match the int cast of the progress in getValueAt.
		if (columnIndex == 3)return int.class;
		if (columnIndex == 4)return String.class;
		if (columnIndex == 5)return String.class;
		if (columnIndex == 6)return String.class;
		if (columnIndex == 7)return String.class;
		if (columnIndex == 8)return String.class;
		if (columnIndex == 9)return JobRecord.class;
		return String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		// Only the kill column is editable, which is what lets a click reach its cell editor.
		if (columnIndex == 9 )return true;
		
		return false;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		try
		{
			
			// An index past the end throws, which is logged, and the cell shows an empty string.
			String jobKey = jobKeys.get(rowIndex);
			JobRecord status = JobManager.getInstance().getJob(jobKey);
			
			
			if (columnIndex == 0)
			{
				if (status == null)return "";
				return status.getTitle();
			}
			
			if (columnIndex == 1)
			{
				if (status == null)return "";
				return status.getState().toString();
			}

			if (columnIndex == 2)
			{
				if (status == null)return 0;
				
				// The message is shown only while the job is working; failed jobs show their
				// exception text, and every other state shows blank.
				if (status.getState() == JobState.Working)
					return status.getMessage();
				
				if (status.getState() == JobState.FinishedFailure)
				{
					Exception ex = status.getError();
					if (ex != null) return "Error: " + ex.getMessage();
				}
				
				return "";
			}

			if (columnIndex == 3)
			{
				if (status == null)return "";
				return (int)status.getProgress();
			}
			
			if (columnIndex == 4)
			{
				if (status == null)return "";
				// A zero epoch time marks a time not yet set and is shown blank.
				Date d = status.getCreatedTime();
				if (d.getTime() == 0)return "";
				return d.toString();
			}

			if (columnIndex == 5)
			{
				if (status == null)return "";
				Date d = status.getStartedTime();
				if (d.getTime() == 0)return "";
				return d.toString();
			}

			if (columnIndex == 6)
			{
				if (status == null)return "";
				Date d = status.getFinishedTime();
				if (d.getTime() == 0)return "";
				return d.toString();
			}
			
			if (columnIndex == 7)
			{
				// Columns 7 and 8 do not check for a missing record; a null record throws here and
				// the cell shows empty after logging. While working, elapsed time runs to the last
				// update rather than to now, so it only advances when the record changes.
				if (status.getState() == JobState.Working)
					return elapsedTime(status.getStartedTime(), status.getLastUpdate());
				
				if (status.getState() == JobState.FinishedFailure 
						|| status.getState() == JobState.FinishedHalted 
						|| status.getState() == JobState.FinishedSuccess)
					return elapsedTime(status.getStartedTime(), status.getFinishedTime());

				return "";
			}

			if (columnIndex == 8)
			{
				if (status.getState() == JobState.Working)
					return remainingTime(status.getStartedTime(), status.getLastUpdate(), status.getProgress());
				
				return "";
			}
			
			if (columnIndex == 9)
				return status;
			
			return "";
		
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
		
		return "";
	}

	
	
	/**
	 * Indexes are used directly as model rows, and all keys are collected before any removal so
	 * that the indexes stay valid while the loop runs.
	 */
	public void removeRows(int[] selectedRows) 
	{
		try
		{
			
			ArrayList<String> keys = new ArrayList<String>();
			if (selectedRows == null)return;
			
			
			for (int i = 0; i < selectedRows.length; ++i)
			{
				int index = selectedRows[i];
				keys.add(jobKeys.get(index));
			}
			
			JobManager.getInstance().removeJobs(keys);
			this.refresh();			
		}
		catch (Exception err)
		{
			
			ErrorLogger.logError(err);
		}
		
	}



	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// not used
	}

	
	/**
	 * Any reported change reloads every key; the old and new records are not inspected.
	 */
	@Override
	public void onJobCompared(String jobKey, JobRecord oldState, JobRecord newState) {
		try
		{
			refresh();
		}
		catch(Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}
	
	
	
	
	/**
	 * Extrapolates linearly: remaining = elapsed / percent * (100 - percent). For example, 120 s
	 * at 40% gives 120 / 40 * 60 = 180 s, shown as h:0 m:3 s:0; at 100% or more the result is s:0.
	 */
	String remainingTime(Date start, Date end, double percent)
	{
		String ret = "";
		try
		{
			
			final long hour = 3600l;
			
			if (start == null) return "";
			if (end == null) return "";
			
			long sec = (end.getTime()-start.getTime())/1000;
			
			double p = 100.0 - percent;
			if (p <= 0)return "s:0";
			
			long rem = (long)((sec / percent) * p);
			long hr =  rem / hour;
			long min = (rem - hour*hr)/60;
			sec = rem - hour*hr - min*60;
			
			ret = "h:" + Long.toString(hr) + " m:" + Long.toString(min) + " s:" + Long.toString(sec);
			
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
		
		return ret;
	}


	/**
	 * Splits whole elapsed seconds into hours, minutes and seconds; for example, 3725 s gives h:1
	 * m:2 s:5.
	 */
	String elapsedTime(Date start, Date end)
	{
		String ret = "";
		try
		{
			final long hour = 3600l;
			
			if (start == null) return "";
			if (end == null) return "";
			
			long sec = (end.getTime()-start.getTime())/1000;
			
			long hr =  sec / hour;
			long min = (sec - hour*hr)/60;
			sec = sec - hour*hr - min*60;
			
			ret = "h:" + Long.toString(hr) + " m:" + Long.toString(min) + " s:" + Long.toString(sec);
			
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
		
		return ret;
	}




	
}
