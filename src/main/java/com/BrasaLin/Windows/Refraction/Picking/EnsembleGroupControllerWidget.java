package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelectorWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.Seismic.EnsembleCollection;
import com.PecosCore.dataset.TraceHeader;
import com.BrasaLin.Windows.Shared.SettingsBinder;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A utility class used for selecting how ensembles are grouped.
 * 
 */

public class EnsembleGroupControllerWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, ActionListener 
{
	/**
	 * The saved group options are read from and written to the "GroupOptions" section through this
	 * binder.
	 */
	protected SettingsBinder settings = new SettingsBinder();
	protected AssignmentMode mode = AssignmentMode.Shot;

	protected String title;
	protected String description;
	protected TraceHeader headers = new TraceHeader();
	protected DataSet ensemble = null;
	protected EnsembleCollection groups = new EnsembleCollection();
	public EnsembleCollection getGroups() { return this.groups; }
	
	protected boolean groupingEnabled = true;
	protected ActionBroadcaster changeNotifier = new ActionBroadcaster();
	public ActionBroadcaster getChangeNotifier() { return changeNotifier; }

	/** Button indicating that ensemble picking should occur in grouping off mode. */
	protected JRadioButton groupingOffButton = new JRadioButton("Grouping off");

	/** Button indicating that an ensemble picking should occur in group by value mode. */
	protected JRadioButton groupByHeaderButton = new JRadioButton("Group using header value");
	
	/** Button indicating that ensemble picking should occur in group by count mode. */
	protected JRadioButton groupByCountButton = new JRadioButton("Group by trace count");
	
	/** Button group preventing the user from selecting more than one button at the same time. */
	protected ButtonGroup buttonGroup = new ButtonGroup();
	
	/** Selects the header used for grouping ensembles. */
	protected EnsembleHeaderSelectorWidget headerSelector;
	
	/** Sets the number of traces for each group if group by count mode is used. */
	protected JTextField countField = new JTextField("100");

	/**
	 * Builds the three grouping choices. It starts in group-by-header mode, with the header
	 * selector enabled and the count field disabled.
	 */
	public EnsembleGroupControllerWidget() {
		super(LinearLayoutWidget.Orientation.Vertical, 4, null);
		try 
		{
			this.groupingOffButton.addActionListener(this);
			
			this.groupByHeaderButton.addActionListener(this);

			this.groupByCountButton.addActionListener(this);	
			// Pressing Enter in the count field goes through actionPerformed, so a new count
			// regroups and notifies the same way a button click does.
			this.countField.addActionListener(this);
			
			this.headerSelector = new EnsembleHeaderSelectorWidget(0, "Select group header");
			this.headerSelector.getEventSource().addListener(this);
			
			// Per-mode default headers for the selector. The Shot default here is the same header
			// the settings binding below falls back to.
			this.headerSelector.putDefaults(AssignmentMode.Shot, "Receiver", "LineNumber");
			this.headerSelector.putDefaults(AssignmentMode.Receiver, "Shot", "LineNumber");
			this.headerSelector.putDefaults(AssignmentMode.Bin, "Receiver", "LineNumber");
			
		    this.buttonGroup.add(this.groupingOffButton);
		    this.buttonGroup.add(this.groupByHeaderButton);
		    this.buttonGroup.add(this.groupByCountButton);
		    
		    this.addComponent(this.groupingOffButton, 0);
		    this.addSpacing(12);
		    this.addComponent(this.groupByHeaderButton, 0);
		    this.addComponent(this.headerSelector, 0);
		    this.addSpacing(12);
		    this.addComponent(this.groupByCountButton, 0);
		    this.addGrid(3, 0).addRow(0,new JLabel("Count:"), this.countField);
		    this.addSpacing(12);
			this.addSpacing(10);
			
			// This initial state must agree with the radio group default of 1 below, which is the
			// second button registered, groupByHeaderButton.
			this.groupByHeaderButton.setSelected(true);
			this.headerSelector.setEnabled(true);
			this.countField.setEnabled(false);
			
			LayoutHelper.applyLayout(this, -2, null, true);
			
			// Bind user interface elements.
			this.settings.addTextBinding("Count", this.countField, "100");
			
			// Buttons are registered in the order they are laid out, so the saved "Method" value
			// and the default of 1 refer to that sequence.
			this.settings.addRadioGroup("Method", 1);
			this.settings.addRadioButton("Method", this.groupingOffButton); 
			this.settings.addRadioButton("Method", this.groupByHeaderButton);
			this.settings.addRadioButton("Method", this.groupByCountButton);
			
			this.settings.addWidgetBinding("Header", headerSelector, "Receiver", "LineNumber");
		}
		catch(Exception e) 
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Turns grouping of ensembles off.
	 */
	public void selectGroupingOff()
	{
		// JRadioButton.setSelected fires no ActionEvent. The enabled controls and the groups are
		// therefore left as they were, and nothing is broadcast.
		try 
		{
			this.groupingOffButton.setSelected(true);
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Returns true if picks will be assigned individually rather than
	 * through group assignment.
	 * 
	 * @return True if pick assignment is individual.
	 */
	public boolean isGroupingOff()
	{
		return this.groupingOffButton.isSelected();
	}

	/**
	 * Sets the currently selected ensemble.
	 * @param value
	 */
	public void setEnsemble(DataSet value)
	{
		try 
		{
			// A null ensemble is ignored and the previous one stays current.
			if(value == null) return;
			this.ensemble = value;
			// The selector gets the new headers before regrouping, so header grouping looks up
			// columns in this ensemble.
			this.headerSelector.setHeaders(value.getHeaders());
			this.updateGroups();
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Loads saved user interface settings.
	 * @param paramFile
	 */
	public void loadSettings(com.PecosCore.Data.ParamFile paramFile) {
		
		try 
		{
			// Bind the user interface elements to the initial values in the parameter file.
			this.settings.setModel(paramFile.getSection("GroupOptions"));
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Saves user interface settings.
	 */
	public void saveSettings() {

		try 
		{
			this.settings.saveAll();
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Configures the widget for picking either shot, receiver, or bin data.
	 * @param value
	 */
	public void setPickMode(AssignmentMode value)
	{
		try 
		{
			this.mode = value;
			this.headerSelector.setCurrentHeaderType(value);
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Updates the list of ensemble groups based on the current
	 * ensemble data and grouping settings.
	 */
	public void updateGroups()
	{
		try
		{
			// The collection always gets the current ensemble first, whichever mode applies below.
			groups.setDataSet(this.ensemble);

			// Header grouping is the fallback when neither the off button nor the count button is
			// selected.
			if(this.isGroupingOff())
				this.groups.ungroup();
			else if(this.groupByCountButton.isSelected())
			{
				int count = NumberParser.parseInt(this.countField, 100, 10,1000);
				this.groups.groupByCount(count);
			}
			else
			{
				String table = this.headerSelector.getTable();
				String header = this.headerSelector.getColumn();
				this.groups.groupByHeader(table, header);
			}

		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}

	protected boolean updating = false;
	
	/**
	 * Sets grouping off without alerting any change listeners.
	 */
	public void setGroupingOffSilently()
	{
		try
		{
			// Selecting a radio button programmatically raises no ActionEvent, so actionPerformed
			// does not run and no change is broadcast.
			this.updating = true;
			this.groupingOffButton.setSelected(true);
			this.updating = false;
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
		
		// Cleared again after the catch so the flag is reset even when the selection throws.
		this.updating = false;
	}

	/**
	 * Sets group by header without alerting any change listeners.
	 */
	public void setGroupByHeaderSilently()
	{
		try 
		{
			this.updating = true;
			this.groupByHeaderButton.setSelected(true);
			this.updating = false;
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
		
		this.updating = false;
	}
	
	/**
	 * Responds when the user selects one of the grouping method buttons.
	 * 
	 * @param e The action event.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		try 
		{
			// Only the input that belongs to the selected mode stays editable.
			this.headerSelector.setEnabled(this.groupByHeaderButton.isSelected());
			this.countField.setEnabled(this.groupByCountButton.isSelected());
			// Groups are rebuilt before the broadcast, so listeners that read getGroups() see the
			// new grouping.
			this.updateGroups();
			this.changeNotifier.notifyListeners(this, null);
		}
		catch (Exception ex) 
		{
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Handles events such as the header selector being changed.
	 * 
	 * @param source The object broadcasting the event.
	 * @param value	Information associated with the event, if any
	 */
	public void onChange(Object source, Object value) 
	{
		try 
		{
			// Events from any source other than the header selector are ignored.
			if(source != this.headerSelector) return;
			this.updateGroups();
			this.changeNotifier.notifyListeners(this, null);
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}
}
