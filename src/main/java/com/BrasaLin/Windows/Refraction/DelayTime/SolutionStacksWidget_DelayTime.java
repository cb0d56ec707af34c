/*
 * Delay time variant of the shot/receiver stack picker: when picks change, it adds a share of each
 * trace's user pick to the shot or receiver delay times. Both handlers walk the current gather and
 * map each trace's ensemble id to a table row. Each writes the new value into the column named by
 * the branch combo and records it in the change log. The two handlers differ only in the header
 * group, filter and table they use.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Services.ChangeLog;
import com.PecosCore.index.IdFilter;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.survey.RefractionProject;

public class SolutionStacksWidget_DelayTime extends SolutionStacksWidget implements WidgetDescriptor
{
	@Override public String 		getClassName () {return "com.BrasaLin.Windows.Refraction.DelayTime.SolutionStacksWidget_DelayTime";}
	@Override public String 		getTitle () {return "DT Shot/rec stacks";}
	@Override public String 		getMenuTitle() {return "Delay time picker";}
	@Override public boolean		isClosable() {return true;}

	public SolutionStacksWidget_DelayTime()
	{
		super(TYPE_DELAY_TIME);
	}

	@Override
	public void shotPicksChanged()
	{
		try
		{
			if (gather.getTraceCount() < 1) return;

			RefractionProject			project = RefractionProject.getInstance();
			String						name = ColumnNames.selectedName(branchCombo);

			gather.getHeaderLayout().indexOf("Shot", "ID");
			int			userIndex = gather.getHeaderLayout().indexOf("Trace", "FBP_User");
			int			delayTimeIndex = gather.getHeaderLayout().indexOf("Shot", "DelayTime");
			IdFilter	shotIndexer = project.getShotFilter();
			DataTable	dataTable = project.getShotTable();
			
			// percentField sets the share of each user pick that is applied; 50 percent gives a
			// multiplier of 0.5.
			double		multiplier = 0.01*NumberParser.parseDouble(percentField, 50.0, 10.0, 100.0);
			int			delayTimeColumn = dataTable.getColumnIndex(name);

			for (int i = 0; i < gather.getTraceCount(); i++)
			{
				Trace				trace = gather.getTrace(i);
				int					row = shotIndexer.getRow(trace.ensembleId);
				double				fbpUserValue = trace.getHeader().getDouble(userIndex);
				// The starting delay comes from the trace header rather than the table, so
				// repeating the call with unchanged headers writes the same values again instead
				// of adding twice.
				double				delayTimeValue = trace.getHeader().getDouble(delayTimeIndex);
				// Only picks strictly between -300 and 300 are applied; other rows stay unchanged.
				// With a delay of 12, a pick of 8 and a multiplier of 0.5, the new delay is 16.
				// With a delay of 2 and a pick of -10 it would be -3, so it is clamped to 0.
				if (fbpUserValue > -300 && fbpUserValue < 300)
				{
					double				newDelayTime = Math.max(delayTimeValue+multiplier*fbpUserValue, 0);
					dataTable.setValue(row, delayTimeColumn, newDelayTime);
					ChangeLog.getInstance().add("Shot", name, trace.ensembleId, newDelayTime);
				}
			}
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}

	@Override
	public void receiverPicksChanged()
	{
		try
		{
			if (gather.getTraceCount() < 1) return;

			RefractionProject			project = RefractionProject.getInstance();
			String						name = ColumnNames.selectedName(branchCombo);

			gather.getHeaderLayout().indexOf("Receiver", "ID");
			int			userIndex = gather.getHeaderLayout().indexOf("Trace", "FBP_User");
			int			delayTimeIndex = gather.getHeaderLayout().indexOf("Receiver", "DelayTime");
			double		multiplier = 0.01*NumberParser.parseDouble(percentField, 50.0, 10.0, 100.0);
			IdFilter	recIndexer = project.getReceiverFilter();
			DataTable	dataTable = project.getReceiverTable();
			int			delayTimeColumn = dataTable.getColumnIndex(name);

			for (int i = 0; i < gather.getTraceCount(); i++)
			{
				Trace				trace = gather.getTrace(i);
				int					row = recIndexer.getRow(trace.ensembleId);
				double				fbpUserValue = trace.getHeader().getDouble(userIndex);
				double				delayTimeValue = trace.getHeader().getDouble(delayTimeIndex);
				// Same range check and zero clamp as for shots, applied to receiver rows.
				if (fbpUserValue > -300 && fbpUserValue < 300)
				{
					double				newDelayTime = Math.max(delayTimeValue+multiplier*fbpUserValue, 0);
					dataTable.setValue(row, delayTimeColumn, newDelayTime);
					ChangeLog.getInstance().add("Receiver", name, trace.ensembleId, newDelayTime);
				}
			}
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}
}
