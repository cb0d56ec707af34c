package com.BrasaLin.Windows.LWRS;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.Broadcaster.BroadcastListener;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.survey.PickerKeyBindings;
import com.BrasaLin.survey.PickerKeyBindings.PickerMode;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.grid3.GatherProcessor;
import com.BrasaLin.grid3.TraceSet;
import com.BrasaLin.grid3.VolumeGrid;
import com.BrasaLin.gathers.ProfileLine;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
 *  Window for creating user stacks of a profile and showing them
 *  
 */
public class LwrsCreateStacksWidget extends LinearLayoutWidget implements ChangeListener2, BroadcastListener, ActionListener, ComponentListener, ItemListener, ChangeListener {

    /** Control buttons */
    protected JButton createButton;
    
    /** Selection of the stack to show */
    protected ComboStringListWrapper topCombo = new ComboStringListWrapper();


    /** Progress bar */
    protected JProgressBar progressBar = new JProgressBar();

    /** Display of the selected stack */
    protected Java2D_VertStackedEnsembleDisplayWidget ensembleDisplay;

    /** Model to hold display options */
    protected Java2D_EnsembleDisplayOptionsWidget displayOptions;

    /** Current profile*/
    protected ProfileLine profile;

    /** Current data source for traces */
    protected EnsembleSource dataSource;
  
    /** Handler for editing velocity picks */
    protected MultiLineSegments pointEditHandler = new MultiLineSegments();

    /** Handler for cursor tracking */
    protected CursorTrackHandler pickHandler = new CursorTrackHandler();

    /** Handler for adding points */
    protected ClickConsumer addPointHandler = new ClickConsumer(MouseEvent.BUTTON1);

    /** Handler for moving points */
    protected MouseMoveHandler movePointHandler = new MouseMoveHandler();

    /** Handler for killing points */
    protected ClickConsumer killPointHandler = new ClickConsumer(MouseEvent.BUTTON2);

    /** Listeners notified through this widget */
    protected ActionBroadcaster selection = new ActionBroadcaster();
    
    /**
     * Listeners added here receive the selection listener passed to the constructor as well.
     */
    public ActionBroadcaster getSelection() {
        return selection;
    }

    /** Gather processor exposed to callers */
    protected GatherProcessor gatherProcessor = new GatherProcessor();

    public GatherProcessor getGatherProcessor() {
        return gatherProcessor;
    }

    /** Shared LWRS state holding the displayed stack */
    protected LwrsWidget.StackHolder widgetState;

    /**
     * Creates the controls and the stack display
     * 
     * @param widgetState   shared LWRS state holding the displayed stack
     */
    public LwrsCreateStacksWidget(LwrsWidget.StackHolder widgetState, ChangeListener2 selectionListener, EnsembleSource dataSource) {
        // Vertical layout: the control row first, then the stack display below it.
        super(LinearLayoutWidget.Orientation.Vertical, 3, null);

        // Any failure while building is logged, so the widget may be left partly built instead of
        // throwing.
        try {
            // Shared state and trace source
            this.widgetState = widgetState;
            this.dataSource = dataSource;
            this.selection.addListener(selectionListener);

            // Get notified of model events
            Broadcaster.getInstance().addListener(this);
            
            // Create controls, and start with create inactive until a profile is loaded
            LinearLayoutWidget controls = this.addHorizontalLayout(3,  null,  0);
            // Stays disabled until setProfile or updateButtonState sees a non-null profile.
            createButton = controls.addButton("Create new stack", this, 0);
            createButton.setEnabled(false);
            controls.addComponent(progressBar, 10);
            controls.addComponent(new JLabel("Top:"), 0);
            controls.addComponent(topCombo, 2);
            // Combo changes arrive in onHandlerEvent with the combo as source, not in
            // itemStateChanged.
            topCombo.getBroadcaster().addListener(this);

            // Listen for key binding changes
            PickerKeyBindings.getInstance().getSettings().addListener(this);

            // Create display model
            displayOptions = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");

            // Create the display
            this.ensembleDisplay = new Java2D_VertStackedEnsembleDisplayWidget(4);
            ensembleDisplay.setVisibleRows(1);
            ensembleDisplay.headerLevel = 0;
            ensembleDisplay.setVisiblePlotCount(0, 0);
            ensembleDisplay.showTraceImage = true;
            ensembleDisplay.showWiggles = false;
            ensembleDisplay.setPlotStyle(true, Color.BLACK, 2);
            ensembleDisplay.setOptionsWidget(displayOptions);
            ensembleDisplay.setVisiblePlotCount(0, 0);
            ensembleDisplay.setVisiblePlotCount(1, 0);
            this.addComponent(ensembleDisplay, 10);
            
            // Listen to the mouse handlers
            pointEditHandler.addListener(this);
            // All handler events come back through onHandlerEvent, which tells them apart by
            // source.
            addPointHandler.addListener(this);
            movePointHandler.addListener(this);
            killPointHandler.addListener(this);
            pickHandler.addListener(this);

            // Install the mouse handlers
            refreshHandlers();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Add the user interaction handlers for picking
     * 
     * These are all enabled with the mouse, and consume the mouse events when active
     * so we need to turn them on and off by disabling and re-enabling. 
     * 
     * If the CP edit mode is ON then the point edit handler gathers the mouse clicks to 
     * edit the lines, otherwise the addPointHandler is used.
     */
    protected void refreshHandlers() {
        try {

            // Remove any prior handlers
            ensembleDisplay.clearEventHandlers();

            // Decide which one of CP add and CP edit that we need to use
            PickerKeyBindings keys = PickerKeyBindings.getInstance();
            // Any of the three control point modes routes clicks to the polygon editor instead of
            // the add handler.
            boolean editMode = (keys.mouseMode == PickerMode.ControlPointAdd || keys.mouseMode == PickerMode.ControlPointKill || keys.mouseMode == PickerMode.ControlPointSelect);
            if (editMode)
                ensembleDisplay.setPlotHandler(0, pointEditHandler);
            else
                ensembleDisplay.setPlotHandler(0, addPointHandler);
            ensembleDisplay.setPlotHandler(0, killPointHandler);
            ensembleDisplay.setPlotHandler(0, movePointHandler);
            ensembleDisplay.setPlotHandler(0, pickHandler);
            // Activate only after every overlay is added, so the whole set takes effect together.
            ensembleDisplay.revalidatePlots();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Update the display widget when some data becomes available
     */
    protected void updateDisplay() {
        try {
            // Assume no data and quit if we cannot find it
            widgetState.stack = null;
            if (profile == null) {
                return;
            }

            // Get the chosen stack
            widgetState.stack = profile.readStack(topCombo.getSelectedString());

            // Show FBP_User picks as filled green ovals
            if (widgetState.stack != null) {
                // Only styles FBP_User markers; other marker styles are left as the stack stores
                // them.
                widgetState.stack.getMarkers().addMarker("FBP_User", Color.green, 7, MarkerShape.FilledOval);
            }

            // Create the display
            this.ensembleDisplay.setData(0, widgetState.stack); 
            ensembleDisplay.setHeaderType(HeaderType.UniformSpacing);
            ensembleDisplay.setBaselineStyle(Color.DARK_GRAY, 50.0);
            ensembleDisplay.drawAll();
            ensembleDisplay.updateView();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Enable the create button when a profile is loaded, and refresh the stack list
     */
    protected void updateButtonState() {
        try {

            // Assume nothing works
            createButton.setEnabled(false);

            // Need a profile
           if (profile == null) {
                return;
            }
            
            // Allow run
            createButton.setEnabled(true);

            // Get the list of stacks
            this.refreshStackList();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Update when profile changes
     */
    public void setProfile(ProfileLine profile) {
        try {
            this.profile = profile;
            // updateButtonState repeats this check and also refreshes the stack list.
            this.createButton.setEnabled(this.profile != null);
            updateButtonState();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Update the button state when the profile semblance is recomputed
     */
    @Override
    public void onBroadcast(BroadcastEvent event, Object model, Object args) {
    	  try {
              // events do change the button condition
              if (event == BroadcastEvent.ProfileSemblanceRecomputed) {
            	  // A recomputed semblance may change which stacks exist, so the button and list
            	  // are rebuilt.
            	  updateButtonState();
              }
          }
          catch (Exception e) {
              ErrorLogger.log(e);
          }
    }

    /**
     * Build the list of stored stacks
     */
    protected void refreshStackList() {
        try {

            // Need a profile to find them
            if (profile == null) {
                return;
            }

            // List the stored stacks
            ArrayList<String> list = profile.listUlwsStacks();
            // Replacing the items can change the selected entry, so the display is reloaded next.
            topCombo.setItems(list);

            // When the list changes, the selection may have changed
            updateDisplay();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    protected int index = 0;

    /**
     * Use selection change in parameter combos to update the UI
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {

            // Show the parameters
            updateDisplay();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Not using listener, ignore everything
     */
    @Override
    public void stateChanged(ChangeEvent e) {
    }

    /**
     * Create the user defined stack of traces
     */
    public void createStack() {
        try {
            // Need a profile for default context
            if (profile == null) {
                // Without a profile this returns with no message.
                return;
            }

            // Get the project for trace geometry
            RefractionProject project = RefractionProject.getInstance();

            // Need velocity picks
            TraceSet viPicks = profile.getVelocityPicks();
            // At least one active velocity pick is required to stack anything.
            if (viPicks.getActiveCount() < 1) {
                JOptionPane.showMessageDialog(null, "Pick velocities first", "", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Ask for the stack name
            String stackName = JOptionPane.showInputDialog(null, "Name of the stack model", "Stack name ", JOptionPane.PLAIN_MESSAGE);
            // Null means the dialog was cancelled, and an empty name is dropped the same way.
            if (stackName == null)
                return;
            if (stackName.length() < 1) 
                return;
            // The name is cleaned before the existence check, so two typed names that clean to the
            // same text collide.
            stackName = NumberFormatter.sanitize(stackName, true);
            if (profile.canCreateStack(stackName) == false) {
                JOptionPane.showMessageDialog(null, "Name too short? Stack already exists?", "Not a valid stack name", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Use the semblance grid for the stack parameters
            VolumeGrid semblance = profile.getSemblance();
            // An unready semblance grid returns without a message.
            if (!semblance.isReady()) {
                return;
            }
            // The stack uses the semblance axes: X is velocity, Z gives the time range and sample
            // rate.
            double sampleRate = semblance.getSampleRate();
            double minZ = semblance.getZMin();
            double maxZ = semblance.getZMax();
            int velocityCount = semblance.getXCount();
            float minVelocity = (float)semblance.getXMin();
            float stepVelocity = (float)semblance.getXStep();
            // Resampled onto the semblance velocity axis so every bin's picks share minVelocity
            // and stepVelocity; for example XMin 1000, step 50, count 100 spans 1000 to 5950.
            viPicks.configure(minVelocity, stepVelocity, velocityCount);

            // Create the stacker
            GatherProcessor stacker = new GatherProcessor();

            // Read each gather, stack it, and add it to the stack dataset
            DataSet stack = new DataSet();
            // The loop sets values 0 to count-1, so the bar stops one short of full and is reset
            // after the write.
            progressBar.setMaximum(profile.getBinCount());
            for (int bIndex = 0; bIndex < profile.getBinCount(); bIndex++) {
                progressBar.setValue(bIndex);
                // The loop runs on the calling thread, so the bar is painted directly; a 600 by 30
                // region is repainted each step.
                progressBar.paintImmediately(0, 0, 600, 30);

                // Read the gather if it exists
                DataSet ensemble = new DataSet();
                profile.loadGather(bIndex, ensemble);

                // Stack traces with the velocity picks of this bin
                float[] stackValues = null;
                // Bins without traces still get a zero trace, keeping one output trace per bin so
                // trace index equals bin index.
                if (ensemble.getTraceCount() >= 1) {
                    // Compute the offsets of the traces
                    project.attachHeaders(ensemble, false, false);
                    project.computeOffsets(ensemble);
                    // A bin whose offsets cannot be computed aborts the whole run: nothing is
                    // written and the bar keeps its last value.
                    if (!ensemble.getHeaders().hasHeader("Trace", "Offset")) {
                        JOptionPane.showMessageDialog(null, "Unable to compute offset - are coords okay?", "Cannot create stack", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // Create a new stack from the source gather
                    stackValues = stacker.stackTraces(dataSource.process(ensemble), viPicks.getInterpolated(bIndex), minVelocity, stepVelocity, sampleRate, minZ, maxZ);
                }
                else {
                    // No traces here so create one from zeros
                    stackValues = new float[velocityCount];
                }

                // Add the stacked traces to a single page dataset
                stack.addTrace().setSamples(stackValues, velocityCount);                
            }

            // Store the new stack
            profile.writeStack(stackName, stack, minVelocity, stepVelocity, velocityCount);
            // Only reached on success; an exception in the loop skips both the write and this
            // reset.
            progressBar.setValue(0);

            // Refresh the stack list
            refreshStackList();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Create a stack when the create button is pushed
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            // Handle each button pushed
            if (createButton == e.getSource()) {
                createStack();
                return;
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //***********************************************************************************************
    //** Broadcasted event handling
    //***********************************************************************************************

    /**
     * Handle user keyboard and mouse actions for picking, etc 
     *
     * @param source object that has changed
     * @param reason details of the change
     */
    @Override
    public void onChange(Object source, Object reason) {
        try {

            // When the selected stack changes
            if (source == topCombo) {
                // A new stack selection reloads the display.
                updateDisplay();
                return;
            }

            // When the user changes key bindings
            if (source == PickerKeyBindings.getInstance()) {

                // Recompute the handlers for the new mode
                this.refreshHandlers();
                return;
            }

            PickerKeyBindings keys = PickerKeyBindings.getInstance();
            if (source == pickHandler) {

                // Handle the pick
                this.handleSelection();
                return;
            }

            // Ignore changes not from the edit handler
            if (source != pointEditHandler) {
                // Events from the add, move and kill handlers are not acted on here.
                return;
            }

            // Only process changes at the end of rubber banding
            if (pointEditHandler.rubberBanding) {
                // Mid-drag updates are skipped; only a finished, committed polygon is applied.
                return;
            }
            if (!pointEditHandler.committed) {
                return;
            }

            // Ensure the header exists for binary editing
            widgetState.stack.getHeaders().addHeader("Trace", "FBP_User", DataType.Float);

            // Apply the polygon to the data
            if (keys.applyPolygonEdit(pointEditHandler, widgetState.stack, widgetState.stack)) {
                ensembleDisplay.revalidatePlots();
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Handle pick click trace selection
     */
    protected void handleSelection() {
        try {

            // Make sure binary mask exists
            if (widgetState.stack == null) {
                // No stack is shown, so there is nothing to pick on.
                return;
            }
            widgetState.stack.getHeaders().addHeader("Trace", "FBP_User", DataType.Float);

            // Bail if numeric key is pressed
            PickerKeyBindings keys = PickerKeyBindings.getInstance();
            // Picks made while a digit key or escape is held are ignored.
            if (this.pickHandler.keyCode >= KeyEvent.VK_0 && this.pickHandler.keyCode <= KeyEvent.VK_9) {
                return;
            }
            if (this.pickHandler.escapePressed) {
                return;
            }

            // Ignore events the key bindings turn off
            if (keys.isOff(this.pickHandler)) {
                return;
            }

            // Apply the pick and redraw if anything changed
            int topCount = 0;
            // The pick writes into the displayed stack itself and uses view 0 to map the cursor;
            // redraw only when something changed.
            if (keys.handleCursor(this.pickHandler, widgetState.stack, widgetState.stack, dataSource, true, ensembleDisplay.getView(0), true))
                ensembleDisplay.revalidatePlots();
        }      
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //***********************************************************************************************
    //** Unused component event handlers
    //***********************************************************************************************

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }
}
