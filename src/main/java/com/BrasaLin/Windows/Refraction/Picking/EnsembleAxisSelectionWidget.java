/*
 * Panel where the user picks how traces are laid out: either sort them and space them evenly, or
 * take the axis from a trace header. Three header selectors supply the primary sort, secondary
 * sort and axis headers, and setHeaders and setEnsembleType feed each selector the same dictionary
 * and assignment mode. Every radio click and selector change is passed on through changeNotifier
 * with this widget as the source and no arguments. A SettingsBinder ties the controls to the keys
 * Method, Axis, Sort1 and Sort2 of the AxisOptions section that loadSettings hands it.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.Seismic.EnsembleCollection;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelectorWidget;
import com.BrasaLin.Windows.Shared.SettingsBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 *****************************************************************************************************************************************************************
 * This class is used to let the user sort the dataset and define a location axis for the traces.
 * 
 */
public class EnsembleAxisSelectionWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, ActionListener
{
	/**
	 * Filled at the end of the constructor; it covers only the two radios and three selectors
	 * registered there, so a new control that should be stored needs its own binding.
	 */
	protected SettingsBinder axisSettings = new SettingsBinder();
	//Used to track the most recently selected ensemble type, and any axis spec that has been set.
	protected AssignmentMode ensembleType = AssignmentMode.Shot;
	/**
	 * The getter returns this same instance, so callers share it.
	 */
	protected EnsembleCollection axisHeaderSpec = new EnsembleCollection();
	
	public EnsembleCollection getAxisHeaderSpec()
	{
		return axisHeaderSpec;
	}
	///// User interface \\\\\
	protected ActionBroadcaster changeNotifier = new ActionBroadcaster();

	public ActionBroadcaster getChangeNotifier()
	{
		return changeNotifier;
	}
	
	protected JRadioButton evenSpacingRadio;
	protected JRadioButton headerAxisRadio;
	/**
	 * Makes the two radios exclusive, so exactly one method is selected; evenSpacingRadio starts
	 * selected.
	 */
	protected ButtonGroup methodGroup = new ButtonGroup();
	protected EnsembleHeaderSelectorWidget primarySortSelector;
	protected EnsembleHeaderSelectorWidget secondarySortSelector;
	protected EnsembleHeaderSelectorWidget axisSelector;
	
	

	/**
	 *****************************************************************************************************************************************************************
	 * This function constructs an EnsembleAxisSelectionWidget object.
	 */
	public EnsembleAxisSelectionWidget()
	{
		super(Orientation.Vertical, 4, null);

		try
		{
			evenSpacingRadio = new JRadioButton("Sort, then space traces evenly");
			headerAxisRadio = new JRadioButton("Use trace header for axis");

			evenSpacingRadio.addActionListener(this);
			headerAxisRadio.addActionListener(this);

			methodGroup.add(evenSpacingRadio);
			methodGroup.add(headerAxisRadio);
			// setSelected fires no ActionEvent, so building the widget sends no change
			// notification.
			evenSpacingRadio.setSelected(true);

			axisSelector = new EnsembleHeaderSelectorWidget(3, "Axis header");
			primarySortSelector = new EnsembleHeaderSelectorWidget(3, "Primary sort header");
			// Each selector is given a table and column per AssignmentMode: for Shot the primary
			// pair is Receiver/LineNumber, and for Receiver it is Shot/LineNumber. setEnsembleType
			// chooses which mode is current.
			primarySortSelector.putDefaults(AssignmentMode.Shot, "Receiver", "LineNumber");
			primarySortSelector.putDefaults(AssignmentMode.Receiver, "Shot", "LineNumber");
			secondarySortSelector = new EnsembleHeaderSelectorWidget(3, "Secondary sort header");
			secondarySortSelector.putDefaults(AssignmentMode.Shot, "Receiver", "PointNumber");
			secondarySortSelector.putDefaults(AssignmentMode.Receiver, "Shot", "PointNumber");

			// Selector events arrive in onChange, which forwards them as this widget's own change.
			primarySortSelector.getEventSource().addListener(this);
			secondarySortSelector.getEventSource().addListener(this);
			axisSelector.getEventSource().addListener(this);

			addComponent(evenSpacingRadio, 0);
			addComponent(primarySortSelector, 0);
			addComponent(secondarySortSelector, 0);
			addSpacing(15);
			addComponent(headerAxisRadio, 0);
			addComponent(axisSelector, 0);
			addSpacing(15);

			addSpacing(12);

			LayoutHelper.applyLayout(this, -2, null, true);

			axisSettings.addRadioGroup("Method", 0);
			axisSettings.addRadioButton("Method", evenSpacingRadio);
			axisSettings.addRadioButton("Method", headerAxisRadio);
			axisSettings.addWidgetBinding("Axis", axisSelector, "Trace", "Offset");
			axisSettings.addWidgetBinding("Sort1", primarySortSelector, "Receiver", "LineNumber");
			axisSettings.addWidgetBinding("Sort2", secondarySortSelector, "Receiver", "PointNumber");
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	/**
	 *****************************************************************************************************************************************************************
	 * This function sets the axis header info.
	 */
	public void setAxisHeader(String table, String column)
	{
		try
		{
			// Selecting the radio in code fires no ActionEvent, so actionPerformed does not run
			// for it.
			axisSelector.setSelection(table, column);
			headerAxisRadio.setSelected(true);
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	/**
	 *****************************************************************************************************************************************************************
	 * This function returns the table of the axis header.
	 */
	public String getAxisHeaderTable()
	{
		return axisSelector.getTable();
	}

	/**
	 *****************************************************************************************************************************************************************
	 * This function returns the column of the axis header.
	 */
	public String getAxisHeaderColumn()
	{
		return axisSelector.getColumn();
	}

	/**
	 *****************************************************************************************************************************************************************
	 * This function returns true if traces are to be sorted and spaced evenly.
	 */
	public boolean isEvenSpacing()
	{
		// True from construction until headerAxisRadio is chosen, either by the user or by
		// setAxisHeader.
		return evenSpacingRadio.isSelected();
	}

	/**
	 *****************************************************************************************************************************************************************
	 * This function applies the sort options to a traceset.
	 *
	 * @param traceset The traceset to be sorted.
	 */
	public void applyAxis(DataSet traceset)
	{
		try
		{
			if (traceset == null)
			{
				return; // This is a nop.
			}

			// 0 selects a one-key sort and 1 a two-key sort.
			int sortMode = 0;
			// The sort runs whichever radio is selected; this method does not check isEvenSpacing.
			String primarySortColumnName = primarySortSelector.getColumn();

			// The column name alone picks the mode, in any letter case. The defaults
			// Receiver/LineNumber and Receiver/PointNumber take the two-key branch, while a
			// primary of Trace/Offset sorts by that one header and ignores the secondary selector.
			if (primarySortColumnName.equalsIgnoreCase("LineNumber") || primarySortColumnName.equalsIgnoreCase("PointNumber")
					|| primarySortColumnName.equalsIgnoreCase("PointIndex"))
			{
				sortMode = 1;
			}

			if (sortMode == 0)
			{
				traceset.sortByHeader(0, primarySortSelector.getTable(), primarySortSelector.getColumn());
			}
			else
			{
				traceset.sortByTwoHeaders(0, primarySortSelector.getTable(), primarySortSelector.getColumn(),
						secondarySortSelector.getTable(), secondarySortSelector.getColumn());
			}
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	/**
	 *****************************************************************************************************************************************************************
	 * This function sets the available headers to sort by and use for the axis.
	 */
	public void setHeaders(TraceHeader dictionary)
	{
		try
		{
			// All three selectors get the same dictionary; if one call throws, the selectors after
			// it keep their old headers.
			primarySortSelector.setHeaders(dictionary);
			secondarySortSelector.setHeaders(dictionary);
			axisSelector.setHeaders(dictionary);
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	///// Parameter Loading / Saving \\\\\
	/**
	 *****************************************************************************************************************************************************************
	 * This function sets the axis options from a parameter file.
	 */
	public void loadSettings(ParamFile settings)
	{
		try
		{
			// applySettings saves through the same binder, so it writes to whichever section was
			// bound here last.
			axisSettings.setModel(settings.getSection("AxisOptions"));
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	/**
	 *****************************************************************************************************************************************************************
	 * This function updates the axis options parameter file.
	 */
	public void applySettings()
	{
		try
		{
			axisSettings.saveAll();
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}
	
	public void setEnsembleType(AssignmentMode type)
	{
		try
		{
			// The type is stored and passed to all three selectors; as in setHeaders, a failure
			// stops the calls after it.
			this.ensembleType = type;
			primarySortSelector.setCurrentHeaderType(type);
			secondarySortSelector.setCurrentHeaderType(type);
			axisSelector.setCurrentHeaderType(type);
		}
		catch(Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Runs on every radio click, including a click on the radio that is already selected,
			// and always notifies.
			changeNotifier.notifyListeners(this, null);
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}

	@Override
	public void onChange(Object eventSource, Object eventArgs)
	{
		try
		{
			// The original source and arguments are dropped; listeners see this widget as the
			// source and null arguments.
			changeNotifier.notifyListeners(this, null);
		}
		catch (Exception caught)
		{
			ErrorLogger.logException(caught);
		}
	}
}
