/*
 * Shows one offset bin of first-break picks as a stacked wiggle plot and lets the user edit them
 * with the mouse and keyboard. Choosing a bin in the navigation card sets pickSet. reloadPicks
 * copies pickSet into workingSet and runs it through the processing sequence to produce picks,
 * which refreshDisplay draws. Every child widget, mouse handler and the sequence report to the
 * single onChange method, which dispatches on the sender's identity. Project broadcasts trigger a
 * reload only when they touch the traces in the current bin. setNumber must run after construction
 * to load that window's options and sequence.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.Broadcaster.BroadcastListener;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.processing.EnsembleSource.RunMode;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.Data.ParamFile;
import com.BrasaLin.Windows.ApplicationFrames.Numbered;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.survey.PickerKeyBindings;
import com.BrasaLin.survey.PickerKeyBindings.PickerMode;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.TraceHeaderCalculator;
import com.BrasaLin.database.Database;
import com.BrasaLin.graphics.ToolbarIcon;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

//================================================================
// a screen for 2D pick editing by offset bin
//================================================================
public class Offset2DPickWidget extends JSplitPane
	implements ChangeListener2, BroadcastListener, Numbered, Java2D_VertStackedEnsembleDisplayWidget.StackChangeListener, ActionListener, ItemListener {
	//============================================================
	// GUI params
	//============================================================
	protected javax.swing.JCheckBox checkBox;
	/**
	 * Card container for the left side, filled in createLeftPanel with bin selection, the
	 * processing sequence editor and the wiggle display options panel.
	 */
	protected BitmapCardWidget leftCard = new BitmapCardWidget();
	/**
	 * Its selection notifier feeds onChange, where getPlotTarget becomes pickSet. handleUserEvent
	 * also steps it backward and forward from the keyboard.
	 */
	protected OffsetBinNavigationWidget binNavigation = new OffsetBinNavigationWidget(true, false);
	protected Sequence_MainWidget sequenceWidget;
	protected PickDisplayWidget pickDisplay;
	protected PickerGizmoWidget pickerGizmo;
	protected Java2D_EnsembleDisplayOptionsWidget displayOptions;
	protected TraceBackgroundWidget traceBackground;
	//============================================================
	// processing sequence of the sequence widget
	//============================================================
	protected EnsembleSource processor;
	//============================================================
	// ancillary components
	//============================================================
	protected Java2D_VertStackedEnsembleDisplayWidget stackedDisplay;
	/**
	 * When changed, its lock flag and min/max set the stacked display's x viewport in onChange.
	 */
	protected Java2D_AxisLocker axisLocker;
	protected BitmapCardWidget rightCard = new BitmapCardWidget();
	//============================================================
	// our pick dataset, copied into working dataset before processing
	//============================================================
	protected DataSet pickSet = new DataSet(), workingSet = new DataSet();
	//============================================================
	// picks processed from workingSet using processor
	//============================================================
	protected DataSet picks;
	//============================================================
	// mouse/key handlers
	//============================================================
	protected MultiLineSegments pickHandler = new MultiLineSegments();
	/**
	 * Reports key and cursor activity on plot 0. It is attached in every mouse mode, and each
	 * notification runs handleUserEvent.
	 */
	protected CursorTrackHandler eventHandler = new CursorTrackHandler();
	/**
	 * addHandler reacts to button 1 and is attached only outside the ControlPointAdd and
	 * ControlPointKill modes. killHandler reacts to button 2 and is attached in every mode.
	 */
	protected ClickConsumer addHandler = new ClickConsumer(MouseEvent.BUTTON1), killHandler = new ClickConsumer(MouseEvent.BUTTON2);
	//============================================================
	// persisted view state
	//============================================================
	protected ParamFile optionsStore = new ParamFile();
	/**
	 * Set only by setNumber, so saveOptions writes to the file of the most recently assigned
	 * window number.
	 */
	protected String optionsPath;
	//============================================================
	// number of this window, which picks its options and sequence files
	//============================================================
	protected int instanceId = 1;

	//============================================================
	// implementation of Numbered: get index
	//============================================================
	@Override
	public int getNumber ()
	{
		return instanceId;
	}

	//============================================================
	// implementation of Numbered: set the window number, load the
	// slot-specific options and processing sequence
	//============================================================
	@Override
	public void setNumber (int value)
	{
		// Paths follow from the number; for example, instanceId 3 with project path P gives
		// P/Offset2D_3Options.xml and P/Offset2D_3.SequenceXML. displayOptions and sequenceWidget
		// must already exist, so this relies on the constructor having finished. All steps share
		// one try, so a failed options load also skips loading the sequence.
		instanceId = value;
		try {
			String path = RefractionProject.getInstance ().getProjectPath () + "/Offset2D_" + Integer.toString (instanceId);
			optionsPath = path + "Options.xml";
			optionsStore.load (optionsPath);
			displayOptions.loadSettings (optionsStore);
			String sequencePath = path + ".SequenceXML";
			sequenceWidget.loadSequence (sequencePath);
		} catch (Exception exc) {
			ErrorLogger.log (exc);
		}
	}

	//============================================================
	// save current display options into the store
	//============================================================
	public void saveOptions ()
	{
		// Runs on every displayOptions change reported to onChange, so each edit rewrites the
		// options file.
		try {
			displayOptions.saveSettings (); // save change from current display into local store
			optionsStore.save (optionsPath); // save local store to file
		} catch (Exception exc) {
			ErrorLogger.log (exc);
		}
	}

	//============================================================
	// constructor
	//============================================================
	public Offset2DPickWidget ()
	{
		// Order matters here. The left panel is built first because createStackPanel hands
		// displayOptions to the stacked display. registerHandlers comes after the right panel
		// because it needs stackedDisplay. Any exception is logged and the remaining setup steps
		// are skipped.
		super (HORIZONTAL_SPLIT);
		try {
			setLeftComponent (createLeftPanel ());
			setRightComponent (createRightPanel ());
			setOneTouchExpandable (true);
			pickHandler.addListener (this);
			addHandler.addListener (this);
			killHandler.addListener (this);
			eventHandler.addListener (this);
			registerHandlers ();
			Broadcaster.getInstance ().addListener (this);
			PickerKeyBindings.getInstance ().getSettings ().addListener (this);
		} catch (Exception exc) {
			ErrorLogger.log (exc);
		}
	}

	//============================================================
	// create right panel components
	//============================================================
	protected JComponent createRightPanel ()
	{
		try {
			JSplitPane splitter = new JSplitPane (HORIZONTAL_SPLIT);
			splitter.setLeftComponent (createStackPanel ());
			splitter.setRightComponent (createControlsPanel ());
			splitter.setOneTouchExpandable (true);
			// A resize weight of 1 gives all extra width to the stack panel, so the controls card
			// keeps its size when the window grows.
			splitter.setResizeWeight (1);
			return splitter;
		} catch (Exception exc) {
			ErrorLogger.log (exc);
			// On failure the split pane receives a null component, and the error is only logged.
			return null;
		}
	}

	//============================================================
	// create center stack panel components
	//============================================================
	protected JComponent createStackPanel ()
	{
		try {
			LinearLayoutWidget panel = new LinearLayoutWidget (LinearLayoutWidget.Orientation.Vertical, 3, null);
			LayoutHelper.applyLayout(panel.addVerticalPanel (0, null, 0), -2, null, true);
			stackedDisplay = new Java2D_VertStackedEnsembleDisplayWidget (1);
			// displayOptions is created in createLeftPanel, which the constructor runs before this
			// method.
			stackedDisplay.setOptionsWidget (displayOptions);
			panel.addComponent (stackedDisplay, 10);
			stackedDisplay.addListener (this);
			return panel;
		} catch (Exception exc) {
			ErrorLogger.log (exc);
			return null;
		}
	}

	//============================================================
	// create right controls panel
	//============================================================
	protected JComponent createControlsPanel ()
	{
		try {
			LinearLayoutWidget panel = new LinearLayoutWidget (LinearLayoutWidget.Orientation.Vertical, 3, null);
			axisLocker = new Java2D_AxisLocker ("Time lock", "Lock axis ");
			axisLocker.getChangeNotifier ().addListener (this);
			// Sets the initial range shown by the axis lock before the user changes it.
			axisLocker.showRange (-400.0, 500.0);
			panel.addComponent (axisLocker, 0);
			panel.addSpacing (10);
			LayoutHelper.applyLayout(panel, -1, null, true);
			pickerGizmo = new PickerGizmoWidget ();
			
			// The picker controls card is added first, ahead of the axis lock panel.
			rightCard.addCard (ToolbarIcon.PickControl, pickerGizmo, "Picker controls");
			rightCard.addCard (ToolbarIcon.TaskList, panel, "Axis locks, group info");
			rightCard.setPreferredSize (new Dimension (200, 500));
			return rightCard;
		} catch (Exception exc) {
			ErrorLogger.log (exc);
			return null;
		}
	}

	//============================================================
	// create left panel contents
	//============================================================
	protected JComponent createLeftPanel ()
	{
		try {
			sequenceWidget = new Sequence_MainWidget ("Picker", RunMode.Interactive);
			// processor is the sequence's own EnsembleSource. reloadPicks runs it, and its change
			// notifications reach onChange.
			processor = sequenceWidget.getSequence ();
			processor.addListener (this);
			LinearLayoutWidget panel = new LinearLayoutWidget (LinearLayoutWidget.Orientation.Vertical, 0, null);
			displayOptions = new Java2D_EnsembleDisplayOptionsWidget ("Trace display options");
			displayOptions.getChangeNotifier ().addListener (this);
			pickDisplay = new PickDisplayWidget ();
			// Pick display changes redraw the plot while keeping the current zoom.
			pickDisplay.getNotifier ().addListener (this);
			traceBackground = new TraceBackgroundWidget ("Trace color");
			// Trace color changes redraw the plot with a full view reset.
			traceBackground.getChangeNotifier ().addListener (this);
			panel.addComponent (displayOptions, 0);
			panel.addSpacing (15);
			panel.addComponent (traceBackground, 0);
			panel.addSpacing (15);
			panel.addComponent (pickDisplay, 10);
			// Bin selections arrive in onChange and replace pickSet.
			binNavigation.getSelectionNotifier ().addListener (this);
			leftCard.addCard (ToolbarIcon.Basemap, binNavigation, "Offset bin selection");
			leftCard.addCard (ToolbarIcon.Sequence, sequenceWidget, "Ensemble processing sequence");
			leftCard.addCard (ToolbarIcon.Wiggle, panel, "Wiggle display options");
			leftCard.setPreferredSize (new Dimension (300, 500));
			return leftCard;
		} catch (Exception exc) {
			ErrorLogger.log (exc);
			return null;
		}
	}

	//============================================================
	// handle broadcasts: picks changed, project version changed,
	// receiver/shot geometry changed, receiver/shot/trace polarity flipped
	//============================================================
	@Override
	public void onBroadcast (BroadcastEvent id, Object sender, Object data)
	{
		try {
			// reload collects every reason to rebuild the picks, so one event causes at most one
			// reloadPicks call.
			boolean reload = false, polarityChanged = false;
			int rcvrPolarity = -9999;
			if (id == BroadcastEvent.ReceiverPolarityFlipped || id == BroadcastEvent.ShotPolarityFlipped || id == BroadcastEvent.TracePolarityFlipped)
				polarityChanged = true;
			if (id == BroadcastEvent.PicksChanged) {
				// Ignores this window's own pick broadcasts.
				if (sender == this) return;
				// Compares the broadcast dataset with pickSet on the Trace and FBP_User headers.
				// If no trace matches, the change does not concern this bin and is ignored.
				int matchCount = EnsembleUtil.countMatches ((DataSet)data, pickSet, "Trace", "FBP_User");
				if (matchCount < 1) return;
				notifyPicksChanged (false);
				return;
			}
			if (polarityChanged) {
				// Polarity is recomputed on pickSet itself, so the reload that follows processes
				// the updated traces.
				TraceHeaderCalculator.updatePolarity (pickSet, true);
				reload = true;
			}
			if (id == BroadcastEvent.ReceiverGeometryChanged) {
				// For geometry events, data must be an Integer id; any other type throws, and the
				// exception is logged.
				int receiverId = (Integer)data;
				// Once a polarity flip has set reload it stays set. Otherwise a reload happens
				// only when pickSet contains that receiver.
				if (reload || EnsembleUtil.hasReceiver (pickSet, receiverId)) reload = true;
			}
			if (id == BroadcastEvent.ShotGeometryChanged) {
				int shotId = (Integer)data;
				if (reload || EnsembleUtil.hasShot (pickSet, shotId)) reload = true;
			}
			// A project version change always reloads, without resetting the view.
			if (id == BroadcastEvent.ProjectVersionChanged) reload = true;
			if (reload) reloadPicks (false);
		} catch (Exception e) {
			ErrorLogger.log (e);
		}
	}

	//============================================================
	// implementation of StackChangeListener: unused
	//============================================================
	@Override
	public void onStackChanged (Java2D_VertStackedEnsembleDisplayWidget w, int stackIndex, boolean imageDrawn)
	{
	}

	//============================================================
	// rebind listener to (possibly new) mouse mode
	//============================================================
	protected void registerHandlers ()
	{
		try {
			// This runs again on every mouse-mode change, so the overlays and the plot's handlers
			// are cleared before the handlers are added again.
			stackedDisplay.clearOverlays ();
			stackedDisplay.clearEventHandlers ();
			PickerKeyBindings pickBindings = PickerKeyBindings.getInstance ();
			// The two control-point modes swap the click handler for the polygon handler.
			boolean editMode = pickBindings.mouseMode == PickerMode.ControlPointAdd || pickBindings.mouseMode == PickerMode.ControlPointKill;
			if (editMode)
				stackedDisplay.setPlotHandler (0, pickHandler);
			else
				stackedDisplay.setPlotHandler (0, addHandler);
			// killHandler and eventHandler are attached whatever the mode.
			stackedDisplay.setPlotHandler (0, killHandler);
			stackedDisplay.setPlotHandler (0, eventHandler);
			stackedDisplay.revalidatePlots ();
		} catch (Exception exc) {
			ErrorLogger.log (exc);
		}
	}

	//============================================================
	// get the project database
	//============================================================
	protected Database getConfig ()
	{
		try {
			// Returns null when the project cannot supply the geometry database.
			return RefractionProject.getInstance ().getGeometryDatabase ();
		} catch (Exception exc) {
			ErrorLogger.log (exc);
			return null;
		}
	}

	//============================================================
	// force the ensemble display to reload the dataset, and optionally reset the view
	//============================================================
	protected void refreshDisplay (boolean reset)
	{
		try {
			// picks is null when no bin is selected. drawTo is skipped, but null is still passed
			// to setData and applyToTraces.
			if (picks != null) {
				pickDisplay.drawTo (picks);
			}
			stackedDisplay.setData (0, picks);
			traceBackground.applyToTraces (picks);
			// A reset puts the row's layers on the plot again and refits the view to the data.
			// Otherwise the current zoom is kept and only redrawn.
			if (reset) {
				stackedDisplay.drawAll ();
				stackedDisplay.updateView ();
				stackedDisplay.resetZoomX ();
			} else
				stackedDisplay.revalidatePlots ();
		} catch (Exception e) {
			ErrorLogger.log (e);
		}
	}

	//============================================================
	// rebuild the processed picks from pickSet and refresh the display,
	// optionally resetting the view
	//============================================================
	protected void reloadPicks (boolean doFullReset)
	{
		try {
			// With no bin chosen, the display is refreshed with no data.
			if (pickSet == null) picks = null;
			else {
				// pickSet is reset and then copied. The refresh and the sequence act only on
				// workingSet, while the click, cursor and polygon handlers edit pickSet.
				pickSet.reset ();
				pickSet.copyTo (workingSet);
				EnsembleUtil.refresh (workingSet);
				// picks is replaced by the sequence output each time, so edits shown on screen
				// come from pickSet through this step.
				picks = processor.process (workingSet);
			}
			// Only a new bin selection passes true here. Broadcasts and sequence changes keep the
			// current zoom.
			refreshDisplay (doFullReset);
		} catch (Exception exc) {
			ErrorLogger.log (exc);
		}
	}

	//============================================================
	// implementation of ItemListener: unused.
	//============================================================
	@Override
	public void itemStateChanged (ItemEvent e)
	{
	}

	//============================================================
	// implementation of ActionListener: unused.
	//============================================================
	@Override
	public void actionPerformed (ActionEvent event)
	{
	}

	/** empty hook, may be overridden by subclasses
	*/
	protected void onPicksUpdated ()
	{
	}

	/** empty hook, may be overridden by subclasses
	 */
	protected void onTraceSelected () {}
	
	//============================================================
	// key or cursor event on stack display
	//============================================================
	protected void handleUserEvent ()
	{
		try {
			PickerKeyBindings bindings = PickerKeyBindings.getInstance ();
			// Keys 0 through 9 map to digits; for example, VK_7 minus VK_0 gives 7. Handling stops
			// there with no further action.
			if (eventHandler.keyCode >= KeyEvent.VK_0 && eventHandler.keyCode <= KeyEvent.VK_9) {
				int traceNumber = eventHandler.keyCode - KeyEvent.VK_0;
				return;
			}
			// Escape notifies the shot and receiver nearest the cursor x and is tested before the ignored-key check.
			if (eventHandler.escapePressed)
				PickerKeyBindings.notifyNearestShotReceiver (this, picks, eventHandler.traceIndex);
			else if (bindings.isOff (eventHandler)) {
			} 
			else if (bindings.isPriorEnsemble (eventHandler) || bindings.isPriorGroup (eventHandler)) {
				// Prior ensemble and prior group both step to the previous offset bin.
				binNavigation.selectPrevious (true);
			} else if (bindings.isNextEnsemble (eventHandler) || bindings.isNextGroup (eventHandler)) {
				binNavigation.selectNext (true);
			} else if (bindings.handleCursor (eventHandler, picks, pickSet, stackedDisplay.getPlot (0).getTransform (), false)) {
				// handleCursor maps the cursor through plot 0's transform and returns true only
				// when it changed the picks.
				notifyPicksChanged (true);
			}
		} catch (Exception exc) {
			ErrorLogger.log (exc);
		}
	}

	//============================================================
	// the picks have been modified; nothing to do here
	//============================================================
	protected void notifyPicksChanged (boolean invalidate)
	{
	}

	//============================================================
	// implementation of ChangeListener2: notifications from child
	// widgets, handlers and the processing sequence
	//============================================================
	@Override
	public void onChange (Object sender, Object data)
	{
		try {
			PickerKeyBindings bindings = PickerKeyBindings.getInstance ();
			// Reset on every notification, before any bindings call, so pick edits use the same
			// FBP_User header that onBroadcast matches against.
			bindings.userHeaderKey = "FBP_User";
			// Stands outside the else-if chain below. A bin selection reloads with a full reset,
			// then the chain finds no other match for this sender.
			if (sender == binNavigation) {
				pickSet = binNavigation.getPlotTarget ();
				reloadPicks (true);
			}
			// A key-binding settings change rebinds the mouse handlers to the current mode.
			if (sender == PickerKeyBindings.getInstance ()) registerHandlers ();
			else if (sender == traceBackground) refreshDisplay (true);
			else if (sender == eventHandler) {
				handleUserEvent ();
			} else if (sender == pickHandler) {
				// Only a finished, committed polygon is applied. Intermediate rubber-band updates
				// are ignored.
				if (pickHandler.rubberBanding) return;
				if (!pickHandler.committed) return;
				// handlePolygon returns true when the polygon changed the picks.
				if (bindings.handlePolygon (pickHandler, picks, pickSet))
					notifyPicksChanged (true);
			} else if (sender == killHandler)
			{
			} else if (sender == addHandler) {
				// Ctrl-click notifies the shot and receiver nearest the click x instead of adding one.
				if (addHandler.ctrlDown) {
					// Ctrl-click notifies the nearest shot and receiver and returns before
					// handleClick, so that click adds no pick.
					PickerKeyBindings.notifyNearestShotReceiver (this, picks, addHandler.traceIndex);
					return;
				} else if (bindings.handleClick (addHandler, picks, pickSet, false))
					notifyPicksChanged (true);
			} else if (sender == displayOptions) saveOptions ();
			else if (sender == pickDisplay)
				refreshDisplay (false);
			else if (sender == axisLocker) {
				// When unlocked, the viewport follows the data; when locked, it uses the locker's
				// min and max.
				stackedDisplay.setViewportX (axisLocker.isLocked (), axisLocker.getMin (), axisLocker.getMax ());
			} else if (sender == processor) {
				// The sequence can notify without a real change, and only a changed state re-runs
				// the processing.
				if (processor.state.changed) reloadPicks (false);
			}
		} catch (Exception exc) {
			ErrorLogger.log (exc);
		}
	}

}
