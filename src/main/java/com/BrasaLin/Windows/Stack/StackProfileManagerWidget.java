/*
 * Lets the user pick a profile and then browse its gathers one bin at a time, with a second tab
 * showing the profile's amplitude grid. Choosing a profile runs refreshProfile, which attaches the
 * first velocity model, rebuilds the grid view, resets the slider, loads bin 0 and then notifies
 * profileEvents listeners. The slider, the index field and the moveout worker all lead to
 * loadTraceAtIndex, which reads the bin from the text field. That method fills a single reused
 * DataSet and hands it to the project, the moveout worker and the display. velocityManager and
 * profileSelector must exist before any of these run, which the constructor's order ensures.
 */
package com.BrasaLin.Windows.Stack;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyLinearMoveout;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.database.Database;
import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.grid3.GatherProcessor;
import com.BrasaLin.grid3.VelocityField;
import com.BrasaLin.grid3.VelocityVersions;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StackProfileManagerWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener, ItemListener, ChangeListener
{	
	protected Java2D_EnsembleDisplayOptionsWidget ensembleOptions = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
	
	protected ProfileSelectorWidget profileSelector;

	protected Java2D_SimpleComposite composite = new Java2D_SimpleComposite(true);
	protected JButton reloadVelocityButton;
	
	protected Java2D_VertStackedEnsembleDisplayWidget ensembleDisplay = new Java2D_VertStackedEnsembleDisplayWidget(1);
	protected Java2D_AxisLocker timeAxisLocker = new Java2D_AxisLocker("Time axis", "Lock time axis");
	
	protected Java2D_AxisLocker offsetAxisLocker = new Java2D_AxisLocker("Offset axis", "Lock offset axis");
	protected JSlider traceSlider = new JSlider();
	/**
	 * Starts true so slider changes are ignored until the first successful loadTraceAtIndex clears
	 * it. After that, refreshProfile's setValue(0) can itself trigger a load through stateChanged
	 * when it changes the value.
	 */
	protected boolean ignoreSliderEvents = true;
	protected JTextField traceIndexField = new JTextField("0");
	/**
	 * One dataset reused for every bin; it is cleared before each load and shared by reference
	 * with the project selection, the moveout worker and the display.
	 */
	protected DataSet currentEnsemble = new DataSet();
	
	protected GatherProcessor traceFilter = new GatherProcessor();
	protected EnsembleWorker_ApplyLinearMoveout moveoutWorker = new EnsembleWorker_ApplyLinearMoveout();
	
	protected Java2D_EnsembleDisplayOptionsWidget secondaryOptions;
	
	protected VelocityVersions velocityManager;
	
	/**
	 * Fired at the end of refreshProfile with the selected profile, which may be null.
	 */
	protected ActionBroadcaster profileEvents = new ActionBroadcaster();
	public ActionBroadcaster getProfileEvents()
	{
		return profileEvents;
	}
	
	/**
	 * Returns null when the selector throws.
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
	
	public StackProfileManagerWidget()
	{
		super(HORIZONTAL_SPLIT);
		try
		{
			// Must be set before refreshProfile, because it and the methods it calls read
			// velocityManager.
			velocityManager = RefractionProject.getInstance().getVelocityVersions();
			
			// createLeftPanel creates profileSelector, which refreshProfile reads below.
			setLeftComponent(createLeftPanel());
			setRightComponent(createTabs());

			afterLayout();
			updateDisplayOptions();
			
			Broadcaster.getInstance().addListener(this);
			
			refreshProfile();
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}
	
	protected JComponent createEnsemblePanel()
	{
		try
		{
			LinearLayoutWidget vWidget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
			LinearLayoutWidget widget;
			
			widget = vWidget.addHorizontalLayout(0, null, 0);
			widget.addComponent(moveoutWorker.createPanel(true), 0);
			// Moveout changes reach onChange and reload the current bin.
			moveoutWorker.addChangeListener(this);

			widget.addComponent(offsetAxisLocker, 0);
			widget.addComponent(timeAxisLocker, 0);
			offsetAxisLocker.getChangeNotifier().addListener(this);
			timeAxisLocker.getChangeNotifier().addListener(this);
			
			widget.addComponent(ensembleOptions, 0);
			ensembleOptions.getChangeNotifier().addListener(this);
			widget.addSpacing(10);

			// The index field is kept at 50 by 24 pixels so the slider takes the rest of the row.
			traceIndexField.setPreferredSize(new Dimension(50, 24));
			traceIndexField.setMinimumSize(new Dimension(50, 24));
			widget = vWidget.addHorizontalLayout(0, null, 0);

			widget.addComponent(traceIndexField, 0);			
			widget.addComponent(traceSlider, 10);
			traceSlider.addChangeListener(this);
			traceIndexField.addActionListener(this);
			
			vWidget.addComponent(ensembleDisplay, 10);
			ensembleDisplay.setOptionsWidget(ensembleOptions);
			ensembleDisplay.bindEventHandlers();

			LayoutHelper.applyLayout(vWidget, -2, null, true);
			
			return vWidget;
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
			return null;
		}
	}

	protected JComponent createVelocityPanel()
	{
		try
		{
			LinearLayoutWidget vWidget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
			LinearLayoutWidget widget;
			
			widget = vWidget.addHorizontalLayout(0, null, 0);
			// The button reaches actionPerformed, which rebuilds the grid view.
			reloadVelocityButton = widget.addButton("Reload velocity profile", this, 0);
			widget.addSpacing(10);
			
			vWidget.addComponent(composite, 10);
			
			return vWidget;
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
			return null;
		}
	}
	
	protected JComponent createTabs()
	{
		try
		{
			JTabbedPane tabs = new JTabbedPane();

			tabs.addTab("Profile ensemble", createEnsemblePanel());
			
			tabs.addTab("Velocity along profile", createVelocityPanel());

			return tabs;
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
			return null;
		}
	}

	protected JComponent createProfileSelector()
	{
		try
		{
			// onChange treats notifications whose sender is this selector as a profile change.
			profileSelector = new ProfileSelectorWidget(false, this, 0);
			
			return profileSelector;
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
			return null;
		}
	}
	
	protected JComponent createLeftPanel()
	{
		try
		{
			String xmlPath = RefractionProject.getInstance().getGuiOptionsPath() + "/Stack_Pro.SequenceXML";
			
			JComponent result = createProfileSelector();
			
			return result;
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
			return null;
		}
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		try
		{
			if (e.getSource() != traceSlider)
				return;
			
			if (ignoreSliderEvents)
				return;
			
			// The slider value is copied into the field because loadTraceAtIndex reads the bin
			// from the field, not the slider.
			traceIndexField.setText(Integer.toString(traceSlider.getValue()));
			loadTraceAtIndex();
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}

	protected void checkCdpImported()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			
			// Shows an error dialog when the project's imported types do not include CDP; nothing
			// else happens either way.
			if (!project.getImportInfo().getImportedTypes().contains("CDP"))
				JOptionPane.showMessageDialog(null, "CDP information not imported", "Cannot create slice", JOptionPane.ERROR_MESSAGE);
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}
	

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Any source other than the velocity button or the index field goes to
			// updateDisplayOptions.
			if (e.getSource() == reloadVelocityButton)
			{
				updateSliceView();
			}
			else if (e.getSource() == traceIndexField)
			{
				loadTraceAtIndex();
			}
			else
			{
				updateDisplayOptions();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}


	protected void loadTraceAtIndex()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			ProfileLine profile = profileSelector.getSelectedProfile();
			
			String modelName = "Default";
			
			VelocityField field = velocityManager.firstModel();
			
			if (profile == null)
			{
				return;
			}
			
			profile.setModel(field);
			
			// The field is parsed with the valid bin range 0 to binCount - 1 passed to the parser,
			// and the check below rejects anything outside it. With a bin count of 0 the upper
			// bound is -1, so every index is rejected and nothing is loaded.
			int traceIndex = NumberParser.parseInt(traceIndexField, 0, 0, profile.getBinCount() - 1);
			
			if (traceIndex < 0 || traceIndex >= profile.getBinCount())
				return;

			// Update slider position
			ignoreSliderEvents = true;
			traceSlider.setValue(traceIndex);
			ignoreSliderEvents = false;

			currentEnsemble.clear();
			// The dataset is cleared and marked loaded before loadGather fills it.
			currentEnsemble.setLoaded(true);
			
			// Load the selected trace(s)
			profile.loadGather(traceIndex, currentEnsemble);
			System.out.println("m_ensemble count = " + Integer.toString(currentEnsemble.getEnsembleCount()));
			
			// Pass the current dataset to the project
			project.attachHeaders(currentEnsemble, false, false);
			project.setSelection(currentEnsemble);
			

			// Set current dataset to selected trace
			moveoutWorker.setInput(currentEnsemble);

			
			// Update ensemble display
			ensembleDisplay.setData(0, currentEnsemble);
			ensembleDisplay.setHeaderType(HeaderType.TraceHeader);
			ensembleDisplay.setTitle("Trace", "Offset");
			
			// The display has one panel, so its data goes at index 0, and it is redrawn only after
			// data, header type and titles are set.
			ensembleDisplay.drawAll();
			ensembleDisplay.updateView();
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}
	
	public void onShow()
	{
		// Do nothing
	}

	public void onHide()
	{
		// Do nothing
	}

	public void refreshProfile()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			ProfileLine profile = profileSelector.getSelectedProfile();
			
			String modelName = "Default";
			
			VelocityField field = velocityManager.firstModel();
			
			// The model is attached only when both a profile and a model exist.
			if (profile != null && field != null)
			{
				profile.setModel(field);
			}
			
			updateSliceView();
			
			// Slider and field are usable only while a profile is selected; with a profile of 12
			// bins the slider runs from 0 to 11.
			traceSlider.setEnabled(profile != null);
			traceIndexField.setEnabled(profile != null);
			
			// Setup slider
			if (profile != null)
			{
				traceSlider.setMaximum(profile.getBinCount() - 1 );
				traceSlider.setValue(0);
			}

			// With no profile this returns at once and the display keeps its previous gather.
			loadTraceAtIndex();

			// Notify listeners that profile has changed
			profileEvents.notifyListeners(this, profile);
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}
	
	public void onBroadcast(Broadcaster.BroadcastEvent event, Object sender, Object data)
	{
	}


	protected void onShown()
	{
	}

	@Override
	public void onChange(Object sender, Object data)
	{
		try
		{
			// Profile changes rebuild everything; moveout changes reload the bin; the two lockers
			// only move the display viewport; other senders are ignored.
			if (sender == profileSelector)
			{
				refreshProfile();
			}
			else if (sender == moveoutWorker)
			{
				loadTraceAtIndex();
			}
			else if (sender == offsetAxisLocker)
			{
				ensembleDisplay.setViewportY(offsetAxisLocker.isLocked(), offsetAxisLocker.getMin(), offsetAxisLocker.getMax());
			}
			else if (sender == timeAxisLocker)
			{
				ensembleDisplay.setViewportX(timeAxisLocker.isLocked(), timeAxisLocker.getMin(), timeAxisLocker.getMax());
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			updateDisplayOptions();
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}

	protected void updateDisplayOptions()
	{
		try
		{
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}

	
	protected void updateSliceView()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			ProfileLine profile = profileSelector.getSelectedProfile();
			
			VelocityField field = velocityManager.firstModel();
			
			if (profile != null && field != null)
			{
				profile.setModel(field);
			}
			
			composite.setXAxisLabel("Profile bin number");

			Java2D_Widget widget = composite.getWidget();
			// Elements and handlers are cleared first so repeated reloads do not stack grids; with
			// no profile the view is left empty.
			widget.clearElements();
			widget.clearEventHandlers();

			if (profile != null)
			{
				// The amplitude grid is added at index -9999.
				widget.addElement(profile.buildAmplitudeGrid(), -9999);
			}
			
			// The layer type is set again each time before the view is reset.
			widget.getTransform().setLayerType(ViewTransform.LayerType.Inverted);
			widget.resetView();
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}
	
	protected void afterLayout()
	{
		// Does nothing here; subclasses may override.
	}
	
	protected Database getGeometryDatabase()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			
			// Returns null if the project lookup throws.
			return project.getGeometryDatabase();
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
			return null;
		}
	}
}
