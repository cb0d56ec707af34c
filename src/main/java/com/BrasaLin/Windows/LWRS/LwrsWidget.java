/*
 * Builds a horizontal split window for semblance velocity work on one profile: the left card stack
 * holds profile selection, the semblance parameters, the ensemble processing sequence and pick
 * controls, while the right tabs hold the velocity picker, a picked-velocity view, stack creation
 * and three HVA tabs. Choosing a profile, or a ProfileSemblanceRecomputed broadcast, pushes the
 * selected profile into every tab widget through refreshAll. The compute button copies the text
 * fields into the action's semblance computer, prepares the sequence and runs the action through
 * the project. Clicks on the picked-velocity view come back through onChange, which selects the
 * nearest bin and switches to the velocity picker tab.
 */
package com.BrasaLin.Windows.LWRS;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Action.QC.Action_ComputeProfileSemblance;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Refraction.Picking.PickerGizmoWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Stack.ProfileSelectorWidget;
import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.grid3.SemblanceGrid;
import com.BrasaLin.grid3.TraceSet;
import com.BrasaLin.grid3.VelocityPicks;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LwrsWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, WidgetDescriptor, ActionListener, ItemListener, ChangeListener
	{
	/**
	 * Wrapping the stack in an object lets any widget replace the DataSet and have every other
	 * holder of the same reference see the new one.
	 */
	public static class StackHolder
		{
		public DataSet stack;
		}
	
	/**
	 * One holder is passed to the create-stacks widget and every HVA widget, so they all share the
	 * same stack.
	 */
	protected StackHolder holder = new StackHolder();
	protected ProfileSelectorWidget profileSelector;
	protected BitmapCardWidget cardWidget = new BitmapCardWidget();
	protected Sequence_MainWidget sequenceWidget;
	protected EnsembleSource sequenceControl;
	protected JTabbedPane tabs = new JTabbedPane();
	protected PickerGizmoWidget pickerGizmo;
	
	protected GridLayoutWidget layout;
	
	/**
	 * These texts are only starting values; applyParameters parses and limits them again on each
	 * compute, so edits take effect at the next compute.
	 */
	protected JTextField minVelocityField = new JTextField("7000");
	protected JTextField maxVelocityField = new JTextField("15000");
	protected JTextField velocityCountField = new JTextField("120");
	protected JTextField minTimeField = new JTextField("0");
	protected JTextField maxTimeField = new JTextField("1100");
	protected JTextField sampleIntervalField = new JTextField("4");
	protected JTextField minOffsetField = new JTextField("1200");
	protected JTextField maxOffsetField = new JTextField("7000");
	protected JTextField stretchMutePercentField = new JTextField("25");
	protected JButton computeButton;
	
	protected LwrsSemblanceWidget semblanceWidget;
	protected LwrsCreateStacksWidget createStacksWidget;
	protected ArrayList<LwrsHvaWidget> hvaWidgets = new ArrayList<LwrsHvaWidget>();
	
	protected JButton reloadButton;
	protected Java2D_SimpleComposite velocityView;
	protected JLabel statusLabel = new JLabel("", JLabel.LEFT);
	/**
	 * Created on the first refreshPickView and then reused, so onChange can recognise its clicks
	 * by identity.
	 */
	protected ClickConsumer pickEventHandler;
	
	@Override
	public String getClassName()
		{
		return "com.BrasaLin.Windows.LWRS.LwrsWidget";
		}

	@Override
	public String getTitle()
		{
		return "ULWS";
		}
	
	@Override
	public String getMenuTitle()
		{
		return "ULWS";
		}
	
	@Override
	public boolean isClosable()
		{
		return true;
		}
	
	/**
	 * Returns null when no profile can be obtained, and callers such as refreshPickView and
	 * computeSemblances test for that.
	 */
	public ProfileLine getProfile()
		{
		try
			{
			return profileSelector.getSelectedProfile();
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			return null;
			}
		}
	
	public LwrsWidget()
		{
		super(JSplitPane.HORIZONTAL_SPLIT);

		try
			{
			// The left panel must be built first: it creates sequenceControl, which
			// createRightPanel hands to the stack and HVA widgets, so swapping these calls would
			// pass them null.
			setLeftComponent(createLeftPanel());
			setRightComponent(createRightPanel());
			}
		catch (Exception ex)
			{
			// A failure here is only logged, which leaves the split pane partly built.
			ErrorLogger.log(ex);
			}
		}
	
	protected JComponent createLeftPanel()
		{
		try
			{
			// This widget is passed as the listener, and selection changes reach onChange with
			// profileSelector as sender.
			profileSelector = new ProfileSelectorWidget(false, this, 0);
			cardWidget.addCard(ToolbarIcon.Profile, profileSelector, "Profile selection");

			sequenceWidget = new Sequence_MainWidget("ULWS", EnsembleSource.RunMode.Interactive);
			sequenceControl = sequenceWidget.getSequence();
			sequenceControl.addListener(this);
			cardWidget.addCard(ToolbarIcon.Diagram, createDiagramPanel(), "Semblance computation");
			cardWidget.addCard(ToolbarIcon.Sequence, sequenceWidget, "Ensemble processing sequence");

			pickerGizmo = new PickerGizmoWidget();
			cardWidget.addCard(ToolbarIcon.PickControl, pickerGizmo, "Pick controls");

			return cardWidget;
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			return null;
			}
		}
	
	protected JComponent createRightPanel()
		{
		try
			{
			// this panel contains the velocity picker, stack and HVA tabs
			tabs.addChangeListener(this);

			// Tab order is relied on elsewhere: stateChanged treats index 1 as the picked-velocity
			// tab and selectNearestPick selects index 0 as the picker, so inserting tabs ahead of
			// these breaks both.
			semblanceWidget = new LwrsSemblanceWidget(null);
			tabs.addTab("Velocity picker", semblanceWidget);

			// diagram showing the picked velocity of the selected profile
			LinearLayoutWidget widget = LinearLayoutWidget.create(3, null);

			LinearLayoutWidget innerWidget = widget.addVerticalPanel(3, null, 0);
			reloadButton = innerWidget.addButton("Reload picked velocity", this, 0);
			innerWidget.addComponent(statusLabel, 10);

			velocityView = new Java2D_SimpleComposite(false);
			widget.addComponent(velocityView, 10);

			tabs.addTab("Picked Velocity", widget);

			createStacksWidget = new LwrsCreateStacksWidget(holder, null, sequenceControl);
			tabs.addTab("Create stacks", createStacksWidget);

			hvaWidgets = new ArrayList<LwrsHvaWidget>();

			// Three HVA tabs follow the stack tab at indices 3 to 5, all sharing the same holder
			// and sequence.
			for (int index = 1; index <= 3; index++)
				{
				LwrsHvaWidget hvaWidget = new LwrsHvaWidget(holder, null, sequenceControl);
				hvaWidgets.add(hvaWidget);
				tabs.addTab("HVA #" + Integer.toString(index), hvaWidget);
				}
			
			return tabs;
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			return null;
			}
		}
	
	protected JComponent createDiagramPanel()
		{
		try
			{
			LinearLayoutWidget widget = LinearLayoutWidget.create(4, null);
			widget.addComponent(createOptionsPanel(), 0);

			JLabel label = new JLabel("<html>Be sure to prepare the processing sequence, including statics, <br>on the next tab before computing semblance</html>");
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			label.setBackground(Color.yellow);
			widget.addComponent(label, 0);

			computeButton = widget.addButton("Compute semblances for entire line", this, 0);
			widget.addSpacing(10);
			
			return widget;
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			return null;
			}
		}
	
	protected JComponent createOptionsPanel()
		{
		try
			{
			GridLayoutWidget widget = new GridLayoutWidget(0, "Velocity function options");

			int row = 0;
			widget.addRow(row++,  new JLabel("Minimum velocity"), minVelocityField);
			widget.addRow(row++,  new JLabel("Maximum velocity"), maxVelocityField);
			widget.addRow(row++,  new JLabel("Velocity count"), velocityCountField);
			widget.addRow(row++,  new JLabel("Minimum time"), minTimeField);
			widget.addRow(row++,  new JLabel("Maximum time"), maxTimeField);
			widget.addRow(row++,  new JLabel("Sample interval"), sampleIntervalField);
			widget.addRow(row++,  new JLabel("Stretch mute percent"), stretchMutePercentField);
			widget.addRow(row++,  new JLabel("Minimum offset"), minOffsetField);
			widget.addRow(row++,  new JLabel("Maximum offset"), maxOffsetField);

			return widget;
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			return null;
			}
		}
	
	protected void applyParameters(SemblanceGrid grid)
		{
		try
			{
			// Cleared first so that if a parse or setter throws below, the grid is left marked not
			// ready rather than ready with mixed parameters.
			grid.ready = false;

			// set the velocity function options from the text fields
			double minOffset = NumberParser.parseDouble(minOffsetField, 0.0, 0.0, 25000.0);
			// Each maximum is parsed with a lower limit of the parsed minimum plus 100, so the
			// minimum must be read first; with the default minimum offset of 1200 the maximum
			// offset cannot go below 1300.
			double maxOffset = NumberParser.parseDouble(maxOffsetField, 0.0, minOffset + 100.0, 30000.0);
			grid.setOffsetRange(minOffset, maxOffset);

			double minVelocity = NumberParser.parseDouble(minVelocityField, 1000.0, 10.0, 25000.0);
			double maxVelocity = NumberParser.parseDouble(maxVelocityField, 7000.0, minVelocity + 100.0, 30000.0);
			int velocityCount = NumberParser.parseInt(velocityCountField, 50, 20, 200);
			grid.setVelocityRange(minVelocity, maxVelocity);
			grid.setVelocityCount(velocityCount);

			double minTime = NumberParser.parseDouble(minTimeField, 100.0, 0.0, 3000.0);
			double maxTime = NumberParser.parseDouble(maxTimeField, 2000.0, minTime + 100.0, 100000.0);
			double sampleInterval = NumberParser.parseDouble(sampleIntervalField, 8.0, 1.0, 32.0);
			grid.setTimeRange(minTime, maxTime);
			grid.setTimeStep(sampleInterval);

			// The stretch mute percent field is the value passed to setSmoothing.
			grid.setSmoothing(NumberParser.parseDouble(stretchMutePercentField, 25.0, 5.0, 200.0));
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	@Override
	public void stateChanged(ChangeEvent e)
		{
		try
			{
			System.out.println("stateChanged " + tabs.getSelectedIndex());

			// The picked-velocity tab is rebuilt from the current profile every time it becomes
			// visible, so it never shows stale picks.
			if (tabs.getSelectedIndex() == 1)
				refreshPickView();
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	@Override
	public void actionPerformed(ActionEvent e)
    	{
    	try
    		{
    		// The compute button and the reload button are told apart by event source; events from
    		// any other source are ignored.
    		if (e.getSource() == computeButton)
    			{
    			computeSemblances();
    			return;
    			}
    		if (e.getSource() != reloadButton)
    			return;

    		refreshPickView();
    		}
    	catch (Exception ex)
    		{
    		ErrorLogger.log(ex);
    		}
    	}
	
	public void refreshPickView()
		{
		try
			{
			// A single space keeps the label's height; only the failure cases below write text, so
			// a successful view leaves it blank.
			statusLabel.setText(" ");
			statusLabel.setForeground(Color.red);

			ProfileLine profile = getProfile();
			velocityView.setXAxisLabel("Profile bin number");
			
			Java2D_Widget widget = velocityView.getWidget();
			// Elements and handlers are cleared before rebuilding so repeated reloads do not stack
			// layers or register the click handler twice.
			widget.clearElements();
			widget.clearEventHandlers();
            widget.updateDrag();
            
            if (pickEventHandler == null)
            		{
                pickEventHandler = new ClickConsumer(1);
                pickEventHandler.addListener(this);
                }
            
			// The view is filled only when a profile exists, its semblance is ready and it has at
			// least one active pick; in every other case no click handler is attached, so clicks
			// do nothing.
			if (profile == null)
				statusLabel.setText("Profile not selected");
			else if (!profile.getSemblance().isReady())
				statusLabel.setText("Profile semblance not computed");
			else if (profile.getVelocityPicks().getActiveCount() < 1)
				statusLabel.setText("No picks");
			else
				{
				widget.addElement(profile.buildSemblanceGrid(), -9999);
				widget.addElement(profile.getVelocityPicks(), -9999);
				widget.addEventHandler(pickEventHandler);
				}

			// The layer type and view reset run in every case, including the empty view.
			widget.getTransform().setLayerType(ViewTransform.LayerType.Inverted);
			widget.resetView();
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	/**
	 * Uses the x position of the last click recorded by pickEventHandler, so it is only meaningful
	 * after a click in the picked-velocity view.
	 */
	protected void selectNearestPick()
		{
		try
			{
			TraceSet traces = getProfile().getVelocityPicks();
			int mouseX = pickEventHandler.mouseX;
			
			// find the bin closest to the mouse position, preferring bins
			// that already have picks
			int foundTrace = 0;
			// Start value larger than any screen distance expected, so the first bin examined
			// always replaces it.
			int foundDistance = 100000;
			
			for (int traceIndex = 0; traceIndex < traces.getTraceCount(); traceIndex++)
				{
				VelocityPicks trace = traces.getTrace(traceIndex);
				int distance = Math.abs(trace.screenX - mouseX);
				// Bins without picks get a 10 pixel penalty: with the mouse at x 100, an empty bin
				// at 103 scores 13 and a picked bin at 110 scores 10, so the picked bin wins.
				if (trace.getPickCount() < 1)
					distance += 10;
				
				// Strict less-than keeps the earlier bin on ties, and with no traces the result
				// stays bin 0.
				if (distance < foundDistance)
					{
					foundDistance = distance;
					foundTrace = traceIndex;
					}
				}
			
			// set the selected bin in the semblance view
			semblanceWidget.setBin(foundTrace);
			
			// show the semblance view
			tabs.setSelectedIndex(0);
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	/**
	 * Checks that a profile is selected and has bins, shows an error dialog and stops otherwise,
	 * then fills and runs the semblance action.
	 */
	public void computeSemblances()
    	{
    	try
    		{
    		Action_ComputeProfileSemblance action = new Action_ComputeProfileSemblance();
    		
    		action.profile = getProfile();
    		if (action.profile == null)
    			{
    			JOptionPane.showMessageDialog(null, "Select a profile first", "", JOptionPane.ERROR_MESSAGE);
    			return;
    			}
    
    		if (action.profile.getBinCount() < 1)
    			{
    			JOptionPane.showMessageDialog(null, "Profile not valid", "", JOptionPane.ERROR_MESSAGE);
    			return;
    			}
    		
    		// The text fields are written straight into the action's own semblance grid, not into
    		// the profile.
    		applyParameters(action.semblanceComputer);

    		// The sequence is prepared before it is handed over as the gather transform, so the
    		// action receives it ready to use.
    		sequenceControl.prepare();
    		action.gatherTransform = sequenceControl;
    		RefractionProject.getInstance().runAction(action);
    		}
    	catch (Exception ex)
    		{
    		ErrorLogger.log(ex);
    		}
    	}
	
	/**
	 * Queries the selector again for each widget, so each one receives the current selection,
	 * which may be null.
	 */
	public void refreshAll()
		{
		try
			{
			semblanceWidget.setGather(getProfile());
			createStacksWidget.setProfile(getProfile());
			
			for (LwrsHvaWidget hvaWidget : hvaWidgets)
				hvaWidget.setProfile(getProfile());
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	public void onBroadcast(Broadcaster.BroadcastEvent eventType, Object sender, Object args)
		{
		try
			{
			// Every other broadcast is ignored; only a recomputed profile semblance triggers a
			// refresh.
			if (eventType != Broadcaster.BroadcastEvent.ProfileSemblanceRecomputed)
				return;

			refreshAll();
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}

	public void onChange(Object sender, Object args)
		{
		try
			{
			// Two senders matter here: clicks from the pick view and selection changes from the
			// profile selector; any other sender returns without effect.
			if (sender == pickEventHandler)
				{
				selectNearestPick();
				return;
				}
			if (sender != profileSelector)
				return;
		
			refreshAll();
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}

	@Override
	public void itemStateChanged(ItemEvent evt)
		{
		}

	}
