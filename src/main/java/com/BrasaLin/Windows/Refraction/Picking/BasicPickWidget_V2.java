/*
 * Drives interactive first-break picking on one seismic gather at a time. The layout is a split
 * pane with a left card stack of navigation, processing and display settings, a central stacked
 * trace plot, and a right card stack of axis locks, picker controls and header and sample tables.
 * selectShot, selectReceiver or the bin and offset-bin navigators fill dataset; rebuildGroups
 * splits it into groups and selectGroup chooses one; reloadEnsemble copies that group into
 * workingEnsemble and runs the worker sequence to produce pickEnsemble, which redrawEnsemble
 * draws. Mouse, key and sub-widget notifications arrive at onChange or onBroadcast, which send
 * pick edits to PickerKeyBindings; commitPicks then saves them to the project pick store and
 * broadcasts PicksChanged. The WidgetMode fixed in the constructor decides which panels exist, and
 * setNumber must follow construction to load persisted options and the first gather.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.Column_Bool;
import com.PecosCore.Data.Column_Long;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.Seismic.EnsembleCollection;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Undo.GeometryState;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.Sequence.Action_RunSequence;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.database.Database;
import com.BrasaLin.Ensemble.Worker.DelayTime.EnsembleWorker_DelayTimeShifts;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_ButterworthLowPass;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanProjectTraces;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_Eikonal3D;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_TomoVNS;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyMoveoutTrend;
import com.BrasaLin.Ensemble.Worker.Output.EnsembleWorker_MergeTraceHeader;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_AmpOnsetPicker;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_AmpOnsetPicker_Snap;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_EnergyInWindow;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_NearestTimePicker;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ShiftUserPicks;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ThresholdPicker;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.DelayTimePrompts;
import com.BrasaLin.survey.PickerKeyBindings;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.TraceHeaderCalculator;
import com.BrasaLin.refraction.StaticCorrector;
import com.BrasaLin.Windows.ApplicationFrames.Numbered;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragLine;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseWheelTracker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Refraction.Database.UniqueColumnCombo;
import com.BrasaLin.Windows.Refraction.DelayTime.GeometryCorrectionWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.Windows.Shared.SettingsBinder;
import com.BrasaLin.Windows.Stack.ProfileSelectorWidget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * One instance listens to its own sub-widgets, its handlers and the global broadcaster, so
 * notifications are told apart by comparing the source object against its fields rather than by
 * separate listener objects.
 */
public class BasicPickWidget_V2 extends JSplitPane implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener,
        ActionList.ChangeListener2, Numbered, Java2D_VertStackedEnsembleDisplayWidget.StackChangeListener,
        PickerBasemapWidget.Listener, PopupMenuButton.ItemSelectionListener, ActionListener, ItemListener {
    public enum AnalysisMode {
        Standard,
        DelayTimeAnalysisShot,
        DelayTimeAnalysisRec
    }

    /**
     * Read from AppContext pendingSettings at the end of setNumber, where holding one of these
     * starts a workflow right after options load. It is acted on only in Standard mode, and when
     * both run flags are true only the threshold workflow starts.
     */
    public static class BatchPickOptions {
        public boolean enabled = true;
        public boolean runThresholdBatch = false;
        public boolean runDelayTimeBatch = false;
    }

    /**
     * Fires every 5000 ms with this widget as its listener; actionPerformed returns as soon as it
     * sees the timer as the source.
     */
    protected Timer refreshTimer = new Timer(5000, this);
    /**
     * Holds the items "1" to "9"; itemStateChanged adds one to the selected index to get
     * ensembleDisplay.headerLevel, so the default index 1 gives two text header rows. Persisted
     * under NumHeaders.
     */
    protected JComboBox<String> textHeaderCount;
    /**
     * Holds "None" then "1" to "4", so the selected index equals the number of header plots:
     * "None" is index 0 and gives zero plots, "3" is index 3 and gives three. Persisted under
     * NumHeaderPlots.
     */
    protected JComboBox<String> plotHeaderCount;
    /**
     * Left card stack; mainCard is the right one, and sequenceLayout can move between the two.
     */
    protected BitmapCardWidget cardWidget = new BitmapCardWidget();
    protected PickerBasemapWidget basemap;
    protected EnsembleGroupControllerWidget groupController;

    protected EnsembleGroupSelectorWidget groupSelector;
    protected Sequence_MainWidget sequenceWidget;
    /**
     * Wraps the move button and the processing sequence widget as one card, so
     * toggleSequencePosition can move both together between cardWidget and mainCard;
     * sequenceOnLeft records which stack currently holds it.
     */
    protected LinearLayoutWidget sequenceLayout = LinearLayoutWidget.create(0, null);
    protected JButton moveSequenceButton;
    protected boolean sequenceOnLeft = true;
    protected EnsembleAxisSelectionWidget axisSelector;

    protected PickDisplayWidget pickDisplay;
    protected EnsembleVisibleTraceSelectionWidget visibleTraceSelector;
    protected PickerGizmoWidget pickerGizmo;
    protected PreviousPicksWidget previousPicks;

    protected JTable traceHeaderTable = new JTable();
    protected JTable traceSampleTable = new JTable();
    protected TraceFrequencyWidget traceFrequency;
    protected Java2D_EnsembleDisplayOptionsWidget displayOptions;
    protected TraceBackgroundWidget traceBackground;

    /**
     * The sequence owned by sequenceWidget. reloadEnsemble runs it on workingEnsemble, and its
     * change and batch requests come back through onChange. The plane mode and velocity limits are
     * pushed into it as the plane or selection changes.
     */
    protected EnsembleSource workerSequence;

    protected RadioPanel displayTypeRadio;

    // Shot or receiver plane
    protected PickPlaneCombo pickPlaneCombo = new PickPlaneCombo(this, true);
    /**
     * Lists rows of the shot or receiver table, swapped by syncWithPlane. reloadSelected loads its
     * selected id, and selectShot and selectReceiver set it back to the loaded id, so it follows
     * keyboard and basemap navigation.
     */
    protected UniqueColumnCombo columnCombo = new UniqueColumnCombo();

    protected JTabbedPane navigationTabs = new JTabbedPane();
    protected NavigationWidget shotNavigation;
    protected NavigationWidget receiverNavigation;

    protected SnapshotWidget snapshot;
    protected GeometryCorrectionWidget geometryCorrection;

    /**
     * Shows how long the last key-driven pick and save took; set in handleUserEvent.
     */
    protected JLabel timeLabel = new JLabel("", JLabel.CENTER);
    // Labels for popups
    protected String flipPolarityLabel = "Flip polarity";
    /**
     * Each label string is both the visible menu text and the key that onItemSelected compares
     * case-insensitively, so menu and dispatch stay in step as long as both read these fields.
     */
    protected String unkillLabel = "Unkill traces for current shot or receiver";
    protected String killLabel = "Kill current shot or receiver";
    protected String undoGeometryLabel = "Undo geometry correction";
    protected String exportHeadersLabel = "Export trace headers to ASCII";
    protected PopupMenuButton operationsButton;

    protected PopupMenuButton defaultsButton;
    protected String autoPickLabel = "Prepare options for autopicking";
    protected String delayTimeLabel = "Prepare options for delay time analysis";
    protected String threeDLabel = "Prepare options for 3D tomographic analysis";
    protected String tomoLabel = "Prepare options for TomoVNS analysis";

    /**
     * Toggles locked in actionPerformed. Locking clears the display's scale flags; unlocking
     * resets the Y zoom and updates the view.
     */
    protected JButton lockButton;
    protected ImageIcon lockIcon = IconFactory.loadIcon("Lock.png");
    protected ImageIcon openLockIcon = IconFactory.loadIcon("Open lock.png");
    protected boolean locked = false;

    /**
     * Digital array forming controls. When the box is ticked, selectShot parses the three fields
     * through NumberParser and loads the shot with DAF; launchBatchPicker reads the same fields
     * for the scan worker's shot window. Pressing Enter in a field or toggling the box reloads the
     * current shot.
     */
    protected JCheckBox dafCheckBox = new JCheckBox("Apply Digital Array Forming");
    protected JTextField maxOffsetField = new JTextField("500");
    protected JTextField shotCountField = new JTextField("5");
    protected JTextField receiverCountField = new JTextField("5");
    protected LinearLayoutWidget dafLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, "");
    /**
     * True only after a shot was loaded through loadShotWithDaf. It is cleared at the start of
     * each selectShot and selectReceiver and copied to the batch scan worker's useRandomShots.
     */
    protected boolean dafApplied = false;

    /**
     * These offset navigation widgets are created only in their own WidgetMode and stay null
     * otherwise, which is why redrawEnsemble and onChange test them for null before use.
     */
    protected OffsetBinNavigationWidget offsetBinNavigation;
    protected JButton nextOffsetBinButton;
    protected JButton previousOffsetBinButton;
    protected ProfileSelectorWidget profileSelector;
    protected OffsetBinProfileNavigationWidget offsetProfileNavigation;
    protected OffsetBinInlineCrosslineNavigationWidget inlineCrosslineNavigation;
    /**
     * Created with one plot; everything here addresses plot index 0.
     */
    protected Java2D_VertStackedEnsembleDisplayWidget ensembleDisplay;
    /**
     * horizontalLock feeds setViewportY and timeLock feeds setViewportX; they persist under
     * OffsetLocker and TimeLocker.
     */
    protected Java2D_AxisLocker horizontalLock;
    protected Java2D_AxisLocker timeLock;
    protected BitmapCardWidget mainCard = new BitmapCardWidget();

    /**
     * The project load calls fill dataset in place, but setSelection can replace it with the
     * basemap's DataSet. groupEnsemble refers to an entry of groupController's groups.
     * workingEnsemble is a reused copy target, so processing leaves the group untouched.
     * pickEnsemble is whatever the sequence returns, or null when there is no group.
     */
    protected DataSet dataset = new DataSet(); // loaded shot or receiver gather
    protected DataSet groupEnsemble; // selected group
    protected DataSet workingEnsemble = new DataSet(); // input to workers
    protected DataSet pickEnsemble; // output of the processing sequence
    /**
     * shotIndex and receiverIndex hold ids taken from the navigators, not list positions, and
     * onBroadcast compares them with Broadcaster's selected ids. binIndex, inlineIndex and
     * crosslineIndex are the bin position that stepBin moves.
     */
    public int shotIndex;
    public int receiverIndex;
    public int crosslineIndex;
    public int inlineIndex;
    public int binIndex;

    // Interaction handlers
    protected MultiLineSegments lineHandler = new MultiLineSegments();
    /**
     * The constructor gives closedLineHandler a green 3-pixel stroke, and its finished polygons go
     * to handlePolygon. The open lineHandler is attached only in control-point mouse modes, and
     * its segments go to applyPolygonEdit.
     */
    protected MultiLineSegments closedLineHandler = new MultiLineSegments(true);
    protected CursorTrackHandler cursorHandler = new CursorTrackHandler();
    protected CursorTrackHandler basemapCursorHandler = new CursorTrackHandler();
    /**
     * In control-point mouse modes lineHandler replaces the primary click handler. onChange
     * receives the secondary click handler's events and drops them.
     */
    protected ClickConsumer primaryClickHandler = new ClickConsumer(MouseEvent.BUTTON1);
    protected MouseMoveHandler mouseMoveHandler = new MouseMoveHandler();
    protected ClickConsumer secondaryClickHandler = new ClickConsumer(MouseEvent.BUTTON2);
    protected MouseWheelTracker wheelTracker = new MouseWheelTracker();
    protected DragLine dragLine = new DragLine();

    // Persisted widget options
    protected ParamFile options = new ParamFile();

    // Name used for xml persistence
    protected String optionsPath;

    /**
     * Binds the pick plane and header count combos to the MainWindowOptions section of options.
     */
    protected SettingsBinder optionsStore = new SettingsBinder();

    /**
     * Saves options when the garbage collector finalizes the widget. Because that moment is not
     * fixed, the onChange branches also call saveOptions directly whenever a persisted setting
     * changes.
     */
    @Override
    protected void finalize() {
        try {
            System.err.println("BasicPickWidget finalize");
            saveOptions();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public PickerBasemapWidget getBasemap() {
        return basemap;
    }

    /**
     * Defaults to 1 and becomes part of the options and sequence file names in setNumber, so two
     * pickers given the same number read and write the same files.
     */
    protected int instanceId = 1;

    @Override
    public int getNumber() {
        return instanceId;
    }

    /**
     * Acts as the second initialization step. It fixes the file name prefix from mode and number,
     * loads options and hands them to each sub-widget, reloads the sequence, and applies lock and
     * axis settings. It then loads the first gather in Standard mode and may start a batch
     * workflow. Any failure is logged and the remaining steps are skipped.
     */
    @Override
    public void setNumber(int number) {
        this.instanceId = number;
        try {
            RefractionProject project = RefractionProject.getInstance();

            String className = "Picker";
            if (this.mode == WidgetMode.OffsetBins)
                className = "OffsetPicker";
            if (this.mode == WidgetMode.OffsetBinUsingProfile)
                className = "OffsetProfilePicker";
            if (this.mode == WidgetMode.OffsetBinUsingInlineCrossline)
                className = "OffsetInlineCrosslinePicker";

            // For example, mode OffsetBins with number 3 gives the prefix OffsetPicker3, so
            // options are read from OffsetPicker3Options.xml and the sequence from
            // OffsetPicker3.SequenceXML in the project's GUI options folder.
            String filename = project.getGuiOptionsPath() + "/" + className + Integer.toString(this.instanceId);
            optionsPath = filename + "Options.xml";
            options.load(optionsPath);

            // The bindings are added before setModel so the stored values reach these combos.
            optionsStore.addComboBinding("PickPlane", this.pickPlaneCombo, 0);
            optionsStore.addComboBinding("NumHeaders", this.textHeaderCount, 2);
            optionsStore.addComboBinding("NumHeaderPlots", this.plotHeaderCount, 1);
            optionsStore.setModel(options.getSection("MainWindowOptions"));

            // Each sub-widget reads its own part of options here, and saveOptions calls the
            // matching save method on each, so a new persisted sub-widget must be added to both
            // methods.
            groupController.loadSettings(options);
            axisSelector.loadSettings(options);
            displayOptions.loadSettings(options);
            visibleTraceSelector.loadSettings(options);
            traceBackground.loadColorOptions(options);

            horizontalLock.loadSettingsFrom(options, "OffsetLocker");
            timeLock.loadSettingsFrom(options, "TimeLocker");

            // Plain offset-bin picking overrides the stored grouping and visible-trace choices,
            // turning grouping off and showing all traces.
            if (mode == WidgetMode.OffsetBins) {
                groupController.selectGroupingOff();
                visibleTraceSelector.selectDisplayAll(false);
            }

            String sequencePath = filename + ".SequenceXML";
            sequenceWidget.loadSequence(sequencePath);

            // Axis lock status
            ensembleDisplay.setViewportY(horizontalLock.isLocked(), horizontalLock.getMin(), horizontalLock.getMax());
            ensembleDisplay.setViewportX(timeLock.isLocked(), timeLock.getMin(), timeLock.getMax());

            // Update settings of widget.
            ensembleDisplay.setDataWrapper(options.getSection("Display"));

            // Horizontal axis spacing
            if (axisSelector.isEvenSpacing()) {
                // With even spacing the axis shows uniform trace positions; otherwise the header
                // column chosen in axisSelector supplies both the axis title and the trace
                // positions.
                ensembleDisplay.setHeaderType(HeaderType.UniformSpacing);
            } else {
                ensembleDisplay.setTitle(axisSelector.getAxisHeaderTable(), axisSelector.getAxisHeaderColumn());
                ensembleDisplay.setHeaderType(HeaderType.TraceHeader);
            }

            // syncWithPlane runs without reloading because the gather is loaded just below: the
            // navigator for the stored plane is asked for id 1000 and that gather is loaded.
            // Planes other than Shot and Receiver load nothing here.
            if (mode == WidgetMode.Standard) {
                syncWithPlane(false);

                if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Receiver) {
                    columnCombo.setTable(RefractionProject.getInstance().getReceiverTable());
                    receiverNavigation.selectById(1000);
                    selectReceiver();
                }
                if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Shot) {
                    columnCombo.setTable(RefractionProject.getInstance().getShotTable());
                    shotNavigation.selectById(1000);
                    selectShot();
                }
            }

            // Is this widget going to be used to do batch picking for the current project?
            Object data = AppContext.getInstance().pendingSettings;
            // A batch request is acted on only when pendingSettings holds a BatchPickOptions and
            // the widget is in Standard mode. runThresholdBatch is checked first and returns, so
            // it wins when both flags are set.
            if (data == null)
                return;
            if (!(data instanceof BatchPickOptions batchPicking))
                return;
            if (mode != WidgetMode.Standard)
                return;
            if (batchPicking.runThresholdBatch) {
                runAutoPickWorkflow();
                return;
            }
            if (!batchPicking.runDelayTimeBatch)
                return;
            runDelayTimeWorkflow();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The widgets write their state into options first, and the file is written last so it
     * holds all of them. Before setNumber has set optionsPath, nothing is written to disk.
     */
    public void saveOptions() {
        try {
            // optionsStore copies the bound combo selections back first, so they are included in
            // what options.save writes.
            optionsStore.saveAll();
            groupController.saveSettings();
            axisSelector.applySettings();
            displayOptions.saveSettings();
            horizontalLock.applySettings();
            timeLock.applySettings();
            visibleTraceSelector.saveSettings();
            traceBackground.saveColorOptions();
            if (optionsPath != null)
                options.save(optionsPath);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Chosen in the constructor from AppContext pickerMode ("Offset", "OffsetProfile",
     * "OffsetInlineCrossline"). It decides which panels exist and the options file prefix.
     */
    public enum WidgetMode {
        Standard, OffsetBins, OffsetBinUsingProfile, OffsetBinUsingInlineCrossline
    }

    // What mode is this widget operating in?
    protected WidgetMode mode = WidgetMode.Standard;

    public WidgetMode getMode() {
        return mode;
    }

    /**
     * Chooses the WidgetMode from AppContext pickerMode by case-insensitive match; null or any
     * other text leaves Standard. Options and the first gather are not loaded here but in
     * setNumber.
     */
    public BasicPickWidget_V2() {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            // Operating in a mode
            mode = WidgetMode.Standard;
            String startMode = AppContext.getInstance().pickerMode;
            if (startMode != null) {
                if (startMode.equalsIgnoreCase("Offset")) {
                    mode = WidgetMode.OffsetBins;
                }
                if (startMode.equalsIgnoreCase("OffsetProfile")) {
                    mode = WidgetMode.OffsetBinUsingProfile;
                }
                if (startMode.equalsIgnoreCase("OffsetInlineCrossline")) {
                    mode = WidgetMode.OffsetBinUsingInlineCrossline;
                }
            }

            // The left panel must be built first. createLeftPanel creates displayOptions,
            // groupController, axisSelector, visibleTraceSelector and workerSequence, which
            // createPickPanel, createRightPanel and registerHandlers then use.
            JComponent cPlot = createLeftPanel();
            setLeftComponent(cPlot);
            JComponent pPlot = createSplitPane();
            setRightComponent(pPlot);
            setOneTouchExpandable(true);

            // Interaction with mouse and keyboard
            closedLineHandler.lineColor = Color.GREEN;
            closedLineHandler.lineStroke = new BasicStroke(3.0f);
            // Every handler reports to this widget, so each mouse and key action on the plot or
            // basemap ends in onChange.
            closedLineHandler.addListener(this);
            lineHandler.addListener(this);
            primaryClickHandler.addListener(this);
            mouseMoveHandler.addListener(this);
            secondaryClickHandler.addListener(this);
            cursorHandler.addListener(this);
            basemapCursorHandler.addListener(this);
            dragLine.addListener(this);
            wheelTracker.addListener(this);
            // Needs ensembleDisplay, so it can run only after createSplitPane has built the pick
            // panel.
            registerHandlers();
            // Project-wide events arrive in onBroadcast; changes to the key-binding settings are
            // also delivered to this widget.
            Broadcaster.getInstance().addListener(this);
            PickerKeyBindings.getInstance().getSettings().addListener(this);

            // These two offset modes configure their sub-widgets for the offset plane now;
            // Standard mode does this in setNumber, once the stored pick plane is known.
            if (mode == WidgetMode.OffsetBinUsingProfile || mode == WidgetMode.OffsetBins) {
                syncWithPlane(false);
            }

            // The snapshot widget gets the same lock, sequence, display, visible-trace, grouping,
            // axis and plane objects the picker uses, so a snapshot reflects the current view
            // settings. It is created in every mode but wired and shown only in Standard mode.
            if (mode == WidgetMode.Standard) {
                if (snapshot != null) {
                    snapshot.xAxisLocker = horizontalLock;
                    snapshot.yAxisLocker = timeLock;
                    snapshot.dataSource = workerSequence;
                    snapshot.traceBackground = traceBackground;
                    snapshot.ensembleOptions = displayOptions;
                    snapshot.pickDisplay = pickDisplay;
                    snapshot.visibleTraceSelection = this.visibleTraceSelector;
                    snapshot.groupController = this.groupController;
                    snapshot.axisSelection = this.axisSelector;
                    snapshot.pickPlaneCombo = this.pickPlaneCombo;
                    snapshot.addListeners();
                    snapshot.refreshStatus();
                }
            }

            refreshTimer.start();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Puts the pick panel on the left and the right card stack on the right; a resize weight of
     * 1.0 gives all extra width to the pick panel.
     */
    protected JComponent createSplitPane() {
        try {
            JSplitPane panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            JComponent cPlot = createPickPanel();
            panel.setLeftComponent(cPlot);
            JComponent pPlot = createRightPanel();
            panel.setRightComponent(pPlot);
            panel.setOneTouchExpandable(true);
            panel.setResizeWeight(1.0);
            return panel;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Replaces the pickPlaneCombo made by the field initializer, passing false as the second
     * argument only for 2D projects. setNumber binds the combo later, so the binding attaches to
     * this instance. In non-Standard modes the combo is not added to the layout.
     */
    protected JComponent createPickPanel() {
        try {
            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            if (RefractionProject.getInstance().is2D())
                pickPlaneCombo = new PickPlaneCombo(this, false);
            else
                pickPlaneCombo = new PickPlaneCombo(this, true);

            if (mode == WidgetMode.Standard) {
                LinearLayoutWidget row0 = panel.addVerticalPanel(0, null, 0);

                row0.addComponent(new JLabel("Pick plane"), 0);
                row0.addComponent(pickPlaneCombo, 0);
                row0.addComponent(columnCombo, 0);

                // Starts on the shot table; syncWithPlane switches it to the receiver table or
                // clears it when the plane changes.
                columnCombo.setTable(RefractionProject.getInstance().getShotTable());
                // Keep combos from stretching horizontally.
                columnCombo.setPreferredSize(new Dimension(300, pickPlaneCombo.getSize().height));
                columnCombo.getChangeNotifier().addListener(this);

                row0.addComponent(timeLabel, 10);

                row0.addSpacing(10);
                defaultsButton = new PopupMenuButton(null, "Defaults", this);
                defaultsButton.addItem(autoPickLabel);
                defaultsButton.addItem(delayTimeLabel);
                defaultsButton.addItem(threeDLabel);
                defaultsButton.addItem(tomoLabel);
                row0.addComponent(defaultsButton, 0);

                operationsButton = new PopupMenuButton(null, "Operations", this);
                operationsButton.addItem(flipPolarityLabel);
                operationsButton.addItem(killLabel);
                operationsButton.addItem(undoGeometryLabel);
                operationsButton.addItem(unkillLabel);
                operationsButton.addItem(exportHeadersLabel);
                row0.addComponent(operationsButton, 0);

                lockButton = new JButton();
                lockButton.setIcon(openLockIcon);
                lockButton.setVisible(true);
                row0.addComponent(lockButton, 0);
                lockButton.addActionListener(this);

                LayoutHelper.applyLayout(row0, -2, null, true);
            }

            // actionPerformed handles these two buttons by stepping offsetBinNavigation and
            // reloading the bin.
            if (mode == WidgetMode.OffsetBins) {
                LinearLayoutWidget row1 = panel.addVerticalPanel(0, null, 0);

                previousOffsetBinButton = row1.addButton("Previous offset bin", this, 0);
                nextOffsetBinButton = row1.addButton("Next offset bin", this, 0);
                row1.addSpacing(10);

                LayoutHelper.applyLayout(row1, -2, null, true);
            }

            // The plot starts with one header plot, matching plotHeaderCount's default index 1.
            // The stack listener lets onStackChanged refresh the basemap after each redraw.
            ensembleDisplay = new Java2D_VertStackedEnsembleDisplayWidget(1);
            ensembleDisplay.setVisiblePlotCount(0, 1);
            ensembleDisplay.setOptionsWidget(displayOptions);
            panel.addComponent(ensembleDisplay, 10);
            ensembleDisplay.addListener(this);

            return panel;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Builds the right card stack. In inline-crossline offset mode its navigation card comes
     * first. The snapshot card is added only in Standard mode, and the merged-projects card only
     * when the project table exists after loadProjectTable. Returns null on failure.
     */
    protected JComponent createRightPanel() {
        try {
            if (mode == WidgetMode.OffsetBinUsingInlineCrossline) {
                if (inlineCrosslineNavigation == null)
                    inlineCrosslineNavigation = new OffsetBinInlineCrosslineNavigationWidget();
                inlineCrosslineNavigation.getBroadcaster().addListener(this);
                inlineCrosslineNavigation.getAzimuthSelector().getChangeNotifier().addListener(this);

                mainCard.addCard(ToolbarIcon.Navigation, inlineCrosslineNavigation, "Offset bin selection");
            }

            // The top two panels are locker types with change notifiers.
            LinearLayoutWidget top = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            horizontalLock = new Java2D_AxisLocker("Horizontal lock", "Lock axis ");
            horizontalLock.getChangeNotifier().addListener(this);
            timeLock = new Java2D_AxisLocker("Time lock", "Lock axis ");
            timeLock.getChangeNotifier().addListener(this);
            // Initial display range of the time lock; the workflow presets later call setRange
            // with their own ranges.
            timeLock.showRange(-400.0, 500.0);
            groupSelector = new EnsembleGroupSelectorWidget();
            groupSelector.getChangeNotifier().addListener(this);

            top.addComponent(horizontalLock, 0);
            top.addComponent(timeLock, 0);
            top.addComponent(groupSelector, 10);

            LayoutHelper.applyLayout(top, -1, null, true);

            snapshot = new SnapshotWidget();

            // Description of trace header values.
            String description = "<HTML>" + "You can view trace header data in this window.  First select ";
            description += "a hot-key for the ViewTraceHeaders option";
            description += "</HTML>";

            traceHeaderTable.setGridColor(Color.LIGHT_GRAY);
            traceHeaderTable.setShowGrid(true);
            JScrollPane scroll = new JScrollPane(traceHeaderTable);
            LinearLayoutWidget traceHeaderPanel = LinearLayoutWidget.create(0, null);
            traceHeaderPanel.addComponent(new JLabel(description), 0);
            traceHeaderPanel.addComponent(scroll, 10);

            description = "<HTML>" + "You can view the trace sample values in this window. First select ";
            description += "a hot-key for the ViewTraceData option";
            description += "</HTML>";

            traceSampleTable.setGridColor(Color.LIGHT_GRAY);
            traceSampleTable.setShowGrid(true);
            JScrollPane scroll2 = new JScrollPane(traceSampleTable);
            LinearLayoutWidget traceSamplePanel = LinearLayoutWidget.create(0, null);
            traceSamplePanel.addComponent(new JLabel(description), 0);
            traceSamplePanel.addComponent(scroll2, 10);

            pickerGizmo = new PickerGizmoWidget();
            mainCard.addCard(ToolbarIcon.PickControl, pickerGizmo, "Picker controls");
            mainCard.addCard(ToolbarIcon.TaskList, top, "Axis locks, group info");
            mainCard.addCard(ToolbarIcon.ImportedTable, traceHeaderPanel, "View trace headers");
            mainCard.addCard(ToolbarIcon.TraceSamples, traceSamplePanel, "View trace samples");
            if (mode == WidgetMode.Standard) {
                mainCard.addCard(ToolbarIcon.Snapshot, snapshot, "Snapshot creation");
            }

            RefractionProject.getInstance().loadProjectTable(); DataTable sourceTables = RefractionProject.getInstance().getProjectTable();
            if (sourceTables != null) {
                JTable sTables = new JTable();
                sTables.setGridColor(Color.LIGHT_GRAY);
                sTables.setShowGrid(true);
                sTables.setModel(new EditableHeaderTableModel(sourceTables));
                JScrollPane scroll3 = new JScrollPane(sTables);
                mainCard.addCard(ToolbarIcon.Bricks, scroll3, "View merged projects");
            }

            // Setting both preferred and minimum sizes keeps the split pane from shrinking the
            // right stack below 240 pixels wide.
            mainCard.setPreferredSize(new Dimension(240, 500));
            mainCard.setMinimumSize(new Dimension(240, 500));
            return mainCard;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * The text fields fire actionPerformed on Enter and the check box fires on each toggle; both
     * reload the current shot. On failure the partly filled layout is still returned, so the card
     * can be added.
     */
    protected JComponent createDafPanel() {
        try {
            dafLayout.addLabel("<html> <ul><li>Currently only for shot gathers</li>"
                    + "<li>The moveout trend must be defined</li>" + "<li>However, the trend does not need to be applied in the flow</li>"
                    + "<li>If selected, DAF will be applied during batch picking</li>" + "<li>Define a hot key to toggle DAF on/off</li></ul></html>", 2, 0);
            dafLayout.addLabel(" ", 2, 0);
            dafLayout.addComponent(dafCheckBox, 0);
            dafLayout.addLabel(" ", 2, 0);
            GridLayoutWidget grid = dafLayout.addGrid(3, 0);
            int row = 0;
            grid.addRow(row++, new JLabel("Max offset"), maxOffsetField);
            grid.addRow(row++, new JLabel("Shot count"), shotCountField);
            grid.addRow(row++, new JLabel("Receiver count"), receiverCountField);
            dafLayout.addSpacing(10);

            maxOffsetField.addActionListener(this);
            shotCountField.addActionListener(this);
            receiverCountField.addActionListener(this);
            dafCheckBox.addActionListener(this);

            return dafLayout;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return dafLayout;
        }
    }

    /**
     * Builds the left card stack and most shared sub-widgets, each with this widget as listener.
     * In Standard mode the basemap sits below the geometry correction panel in a vertical split.
     * Offset modes disable basemap dragging, and the profile and inline-crossline modes show its
     * grid. Card order depends on mode, so in OffsetBins the navigation card comes before the
     * basemap.
     */
    protected JComponent createLeftPanel() {
        try {
            basemap = new PickerBasemapWidget(this);
            basemap.setEventHandler(basemapCursorHandler);
            JComponent bPlot = basemap;

            if (mode == WidgetMode.Standard) {
                geometryCorrection = new GeometryCorrectionWidget();
                geometryCorrection.getUpdateNotifier().addListener(this);

                JSplitPane bSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
                bSplit.setTopComponent(geometryCorrection);
                bSplit.setBottomComponent(basemap);
                bSplit.setOneTouchExpandable(true);
                bPlot = bSplit;
            }

            if (mode == WidgetMode.OffsetBins || mode == WidgetMode.OffsetBinUsingProfile
                    || mode == WidgetMode.OffsetBinUsingInlineCrossline) {
                basemap.setDragEnabled(false);
            }

            if (mode == WidgetMode.OffsetBinUsingProfile || mode == WidgetMode.OffsetBinUsingInlineCrossline) {
                basemap.setShowGrid(true);
            }

            groupController = new EnsembleGroupControllerWidget();
            groupController.getChangeNotifier().addListener(this);

            axisSelector = new EnsembleAxisSelectionWidget();
            axisSelector.getChangeNotifier().addListener(this);

            // The interactive sequence widget owns workerSequence. The project is set on it here
            // and again before each run in reloadEnsemble.
            sequenceWidget = new Sequence_MainWidget("Picker", EnsembleSource.RunMode.Interactive);
            workerSequence = sequenceWidget.getSequence();
            workerSequence.addListener(this);
            workerSequence.setProject(RefractionProject.getInstance());

            displayOptions = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
            displayOptions.getChangeNotifier().addListener(this);

            pickDisplay = new PickDisplayWidget();
            pickDisplay.getNotifier().addListener(this);

            traceBackground = new TraceBackgroundWidget("Trace color");
            traceBackground.getChangeNotifier().addListener(this);

            // For example, picking "4" gives index 3 and a header level of 4 in itemStateChanged.
            textHeaderCount = new JComboBox<String>();
            for (int i = 1; i < 10; i++)
                textHeaderCount.addItem(Integer.toString(i));
            textHeaderCount.setSelectedIndex(1);
            textHeaderCount.addItemListener(this);

            plotHeaderCount = new JComboBox<String>();
            plotHeaderCount.addItem("None");
            for (int i = 1; i <= 4; i++)
                plotHeaderCount.addItem(String.format("%d", i));
            plotHeaderCount.setSelectedIndex(1);
            plotHeaderCount.addItemListener(this);

            GridLayoutWidget headerOptions = new GridLayoutWidget(0, "Text and plot headers");
            headerOptions.addRow(0, new JLabel("Number of text headers"), textHeaderCount);
            headerOptions.addRow(1, new JLabel("Number of plot headers"), plotHeaderCount);

            // Index 0 is Wiggles and index 1 is Gray scale, in the order passed here.
            // redrawEnsemble turns on the trace image only for index 1, and only with even
            // spacing.
            displayTypeRadio = new RadioPanel(LinearLayoutWidget.Orientation.Horizontal, "Display type", "Wiggles",
                    "Gray scale");
            displayTypeRadio.getBroadcaster().addListener(this);

            LinearLayoutWidget wiggleColumn = LinearLayoutWidget.create(0, null);
            wiggleColumn.addComponent(displayTypeRadio, 0);
            wiggleColumn.addLabel(
                    "<html>Gray scale display only available if horizontal<br> axis is Sort, then space traces evenly</html>",
                    0, 0).setForeground(Color.red);
            wiggleColumn.addComponent(displayOptions, 0);
            wiggleColumn.addSpacing(11);

            LinearLayoutWidget traceColumn = LinearLayoutWidget.create(0, null);
            traceColumn.addComponent(traceBackground, 0);
            traceColumn.addComponent(headerOptions, 0);
            traceColumn.addComponent(pickDisplay, 10);

            visibleTraceSelector = new EnsembleVisibleTraceSelectionWidget(null);
            visibleTraceSelector.getChangeNotifier().addListener(this);

            // Only Standard mode creates the shot and receiver navigators, so they are null in
            // offset modes, and code that reaches them checks the mode first.
            if (mode == WidgetMode.Standard) {
                shotNavigation = new NavigationWidget("Shot");
                receiverNavigation = new NavigationWidget("Receiver");
                navigationTabs.addTab("Shot", shotNavigation);
                navigationTabs.addTab("Receiver", receiverNavigation);
                navigationTabs.setSelectedIndex(0);
                shotNavigation.getChangeNotifier().addListener(this);
                receiverNavigation.getChangeNotifier().addListener(this);
            }

            // Prior picks are tied to the same sequence the picker runs.
            previousPicks = new PreviousPicksWidget();
            previousPicks.setEnsembleSource(workerSequence);

            traceFrequency = new TraceFrequencyWidget();

            if (mode == WidgetMode.Standard) {
                cardWidget.addCard(ToolbarIcon.Basemap, bPlot, "Basemap");
                cardWidget.addCard(ToolbarIcon.Navigation, navigationTabs, "Ensemble navigation");
            }

            if (mode == WidgetMode.Standard) {
                cardWidget.addCard(ToolbarIcon.DAF, createDafPanel(), "Digital array forming");
            }

            if (mode == WidgetMode.OffsetBins) {
                offsetBinNavigation = new OffsetBinNavigationWidget(false, true);
                offsetBinNavigation.getSelectionNotifier().addListener(this);

                cardWidget.addCard(ToolbarIcon.Navigation, offsetBinNavigation, "Offset bin selection");
                cardWidget.addCard(ToolbarIcon.Basemap, bPlot, "Basemap");
            }

            if (mode == WidgetMode.OffsetBinUsingProfile) {
                offsetProfileNavigation = new OffsetBinProfileNavigationWidget();
                offsetProfileNavigation.getNotifier().addListener(this);
                offsetProfileNavigation.getAzimuthSelector().getChangeNotifier().addListener(this);

                profileSelector = new ProfileSelectorWidget(false, offsetProfileNavigation, 0);

                cardWidget.addCard(ToolbarIcon.Profile, profileSelector, "Profile selection");
                cardWidget.addCard(ToolbarIcon.Navigation, offsetProfileNavigation, "Offset bin selection");
                cardWidget.addCard(ToolbarIcon.Basemap, bPlot, "Basemap");
            }

            // Inline-crossline offset mode shows bins on the basemap and uses the navigation card
            // placed on the right side.
            if (mode == WidgetMode.OffsetBinUsingInlineCrossline) {
                basemap.setMode(AssignmentMode.Bin);
                cardWidget.addCard(ToolbarIcon.Basemap, bPlot, "Basemap");
            }

            // Pressing it calls toggleSequencePosition, which also flips this text.
            moveSequenceButton = sequenceLayout.addButton("Move this processing sequence display to the right", this,
                    0);
            sequenceLayout.addComponent(sequenceWidget, 10);

            cardWidget.addCard(ToolbarIcon.Sequence, sequenceLayout, "Ensemble processing sequence");
            cardWidget.addCard(ToolbarIcon.Groups, groupController, "Ensemble grouping options");
            cardWidget.addCard(ToolbarIcon.Axis, axisSelector, "Horizontal axis selection");
            cardWidget.addCard(ToolbarIcon.Wiggle, wiggleColumn, "Wiggle display options");
            cardWidget.addCard(ToolbarIcon.PickerPlotExtra, traceColumn, "Visible picks, header plots");
            cardWidget.addCard(ToolbarIcon.VisibleTraces, visibleTraceSelector, "Select visible traces");
            cardWidget.addCard(ToolbarIcon.PreviousPicks, previousPicks, "Prior pick usage");

            cardWidget.setPreferredSize(new Dimension(300, 500));
            return cardWidget;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Handles project-wide events in a fixed order and returns after the first that applies.
     * Reloads and polarity updates run in every mode. Geometry and selection events act only in
     * Standard mode and then depend on the selected pick plane.
     */
    public void onBroadcast(BroadcastEvent event, Object sender, Object data) {
        try {
            // Offset-bin mode redraws its bin. Standard mode calls reloadSelected(false), which
            // reloads only when the shot plane is selected.
            if (event == BroadcastEvent.ReloadAllGathers) {
                if (mode == WidgetMode.OffsetBins)
                    reloadOffsetBins();
                if (mode == WidgetMode.Standard)
                    reloadSelected(false);
                return;
            }
            // The broadcaster supplies parallel id and flag columns. Each call runs before the OR,
            // so every trace is passed on even after the first change. For example, three traces
            // where only the second belongs to dataset leave anyChanges true and trigger one
            // header update and redraw.
            if (event == BroadcastEvent.TracePolarityFlipped) {
                boolean anyChanges = false;
                int traceCount = Broadcaster.getTraceCount();
                Column_Long traceIds = Broadcaster.getTraceIds();
                Column_Bool traceFlags = Broadcaster.getTraceFlags();
                for (int i = 0; i < traceCount; i++) {
                    long traceId = traceIds.get(i);
                    boolean flag = traceFlags.get(i);
                    boolean changesMade = EnsembleUtil.applyPolarityFlip(this.dataset, traceId, flag);
                    anyChanges = anyChanges || changesMade;
                }
                if (anyChanges) {
                    TraceHeaderCalculator.updatePolarity(dataset, true);
                    reloadEnsemble(false);
                }

                return;
            }
            // Whole shot or receiver flips recompute the polarity headers without checking whether
            // the loaded gather is affected.
            boolean polarityFlipped = (event == BroadcastEvent.ReceiverPolarityFlipped)
                    || (event == BroadcastEvent.ShotPolarityFlipped);
            if (polarityFlipped) {
                TraceHeaderCalculator.updatePolarity(dataset, true);
                reloadEnsemble(false);
                return;
            }

            // Another widget made changes to picks.
            if (event == BroadcastEvent.PicksChanged) {
                if (sender == this)
                    return;
                if (EnsembleUtil.copyPickColumn((DataSet) data, this.dataset, "Trace", "FBP_User") < 1)
                    return;
                reloadEnsemble(false);
                commitPicks(false, false);
                return;
            }

            // Geometry correction
            boolean geometryChangeMade = false;
            boolean projectChanged = false;
            if (event == BroadcastEvent.ReceiverGeometryChanged) {
                int id = (Integer) data;
                geometryChangeMade = geometryChangeMade || EnsembleUtil.isReceiverAffected(this.dataset, id);
            }
            if (event == BroadcastEvent.ShotGeometryChanged) {
                int id = (Integer) data;
                geometryChangeMade = geometryChangeMade || EnsembleUtil.isShotAffected(this.dataset, id);
            }
            if (event == BroadcastEvent.ProjectVersionChanged)
                geometryChangeMade = true;
            if (mode != WidgetMode.Standard)
                return;

            // Refresh the shot gathers?
            if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Shot) {
                if (geometryChangeMade) {
                    selectShot();
                    return;
                }
                if (event == BroadcastEvent.ShotSelected) {
                    if (shotIndex != Broadcaster.getSelectedShotId()) {
                        shotNavigation.selectById(Broadcaster.getSelectedShotId());
                        selectShot();
                    }
                    return;
                }
                if (event == BroadcastEvent.TraceSelected) {
                    if (shotIndex != Broadcaster.getSelectedShotId()) {
                        shotNavigation.selectById(Broadcaster.getSelectedShotId());
                        selectShot();
                    }
                    groupSelector.selectGroupByTraceCount(Broadcaster.getSelectedReceiverId());
                    return;
                }
                if (event == BroadcastEvent.ReceiverSelected) {
                    groupSelector.selectGroupByTraceCount(Broadcaster.getSelectedReceiverId());
                    return;
                }
            }
            // Refresh the receiver gathers?
            if (this.pickPlaneCombo.getSelectedPlane() != AssignmentMode.Receiver)
                return;
            if (geometryChangeMade) {
                selectReceiver();
                return;
            }
            if (event == BroadcastEvent.ReceiverSelected) {
                if (receiverIndex != Broadcaster.getSelectedReceiverId()) {
                    receiverNavigation.selectById(Broadcaster.getSelectedReceiverId());
                    selectReceiver();
                }
                return;
            }
            if (event == BroadcastEvent.TraceSelected) {
                if (receiverIndex != Broadcaster.getSelectedReceiverId()) {
                    receiverNavigation.selectById(Broadcaster.getSelectedReceiverId());
                    selectReceiver();
                }
                groupSelector.selectGroupByHeaderValue(Broadcaster.getSelectedShotId());
                return;
            }
            if (event != BroadcastEvent.ShotSelected)
                return;
            groupSelector.selectGroupByHeaderValue(Broadcaster.getSelectedShotId());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Only a drawn image of plot 0, the only plot this widget creates, updates the basemap
     * selection from pickEnsemble.
     */
    @Override
    public void onStackChanged(Java2D_VertStackedEnsembleDisplayWidget sender, int index, boolean imageDrawn) {
        try {
            // Only a redraw of plot 0, the only plot created here, is passed to the
            // basemap.
            if (imageDrawn && index == 0) {
                basemap.updateSelection(pickEnsemble);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Rebuilds the plot's handler set from scratch, so it can run again whenever key bindings
     * change. In the three control-point mouse modes lineHandler takes the place of
     * primaryClickHandler, so clicks build segments rather than picks; the other handlers are
     * attached in every mouse mode. bindEventHandlers must come last.
     */
    protected void registerHandlers() {
        try {
            ensembleDisplay.refreshPlots();
            ensembleDisplay.clearEventHandlers();
            PickerKeyBindings keys = PickerKeyBindings.getInstance();

            boolean showControlPoints = keys.mouseMode == PickerKeyBindings.PickerMode.ControlPointAdd
                    || keys.mouseMode == PickerKeyBindings.PickerMode.ControlPointKill
                    || keys.mouseMode == PickerKeyBindings.PickerMode.ControlPointSelect;
            if (showControlPoints) {
                ensembleDisplay.setPlotHandler(0, lineHandler);
            } else {
                ensembleDisplay.setPlotHandler(0, primaryClickHandler);
            }

            ensembleDisplay.setPlotHandler(0, closedLineHandler);
            ensembleDisplay.setPlotHandler(0, secondaryClickHandler);
            ensembleDisplay.setPlotHandler(0, wheelTracker);
            ensembleDisplay.setPlotHandler(0, mouseMoveHandler);
            ensembleDisplay.setPlotHandler(0, cursorHandler);
            ensembleDisplay.setPlotHandler(0, dragLine);

            ensembleDisplay.bindEventHandlers();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns null and logs if the project cannot supply the geometry database.
     */
    protected Database getDataSource() {
        try {
            return RefractionProject.getInstance().getGeometryDatabase();
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Pushes the current plane into every plane-aware sub-widget. Standard mode first empties the
     * group list and blanks its default label, so no group from the old plane survives. The
     * navigation tab follows the plane, index 0 for Shot and 1 for Receiver; any other plane
     * leaves columnCombo without a table.
     */
    protected void syncWithPlane(boolean reloadTraces) {
        try {
            if (mode == WidgetMode.Standard) {
                // Clear grouping in preparation of new plane
                groupController.getGroups().entries.clear();
                groupController.getGroups().defaultLabel = " ";
                basemap.setMode(this.pickPlaneCombo.getSelectedPlane());
                groupController.setPickMode(this.pickPlaneCombo.getSelectedPlane());
                axisSelector.setEnsembleType(this.pickPlaneCombo.getSelectedPlane());
                visibleTraceSelector.setMode(this.pickPlaneCombo.getSelectedPlane());
                geometryCorrection.setMode(this.pickPlaneCombo.getSelectedPlane());
                workerSequence.setMode(this.pickPlaneCombo.getSelectedPlane());

                if (AssignmentMode.Shot == pickPlaneCombo.getSelectedPlane()) {
                    columnCombo.setTable(RefractionProject.getInstance().getShotTable());
                    this.navigationTabs.setSelectedIndex(0);
                } else if (AssignmentMode.Receiver == pickPlaneCombo.getSelectedPlane()) {
                    columnCombo.setTable(RefractionProject.getInstance().getReceiverTable());
                    this.navigationTabs.setSelectedIndex(1);
                } else {
                    columnCombo.setTable((DataTable) null);
                }

                // The group list was just emptied, so selectGroup(0) clears the plot; the caller
                // then loads a gather for the new plane.
                if (reloadTraces)
                    selectGroup(0);
            }
            if (mode == WidgetMode.OffsetBinUsingProfile) {
                basemap.setMode(AssignmentMode.Offset);
                groupController.setPickMode(AssignmentMode.Offset);
                axisSelector.setEnsembleType(AssignmentMode.Offset);
                visibleTraceSelector.setMode(AssignmentMode.Offset);
                workerSequence.setMode(AssignmentMode.Offset);
            }
            if (mode == WidgetMode.OffsetBins) {
                // Clear grouping in preparation of new plane
                groupController.getGroups().entries.clear();
                groupController.getGroups().defaultLabel = " ";
                basemap.setMode(AssignmentMode.Offset);
                groupController.setPickMode(AssignmentMode.Offset);
                axisSelector.setEnsembleType(AssignmentMode.Offset);
                visibleTraceSelector.setMode(AssignmentMode.Offset);
                workerSequence.setMode(AssignmentMode.Offset);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Applies the display-side filters to the current pickEnsemble and draws it without rerunning
     * the sequence; it returns at once while AppContext updates are suspended. The visible-trace
     * mask, azimuth filters, trace colours and even-spacing positions are applied after setData,
     * so they act on the data the plot now holds.
     */
    protected void redrawEnsemble(boolean toBottom) {
        try {
            if (AppContext.updatesSuspended)
                return;

            boolean zeroPhasePicks = false;
            if (this.pickEnsemble != null && pickEnsemble.getHeaderTable().hasColumn("Trace", "FPB_Back3"))
                zeroPhasePicks = true;

            // The pick overlay is skipped when there is no processed ensemble.
            if (this.pickEnsemble != null)
                this.pickDisplay.drawTo(pickEnsemble);
            ensembleDisplay.setData(0, pickEnsemble);
            visibleTraceSelector.applyVisibleTraces(pickEnsemble);
            if (offsetProfileNavigation != null) {
                offsetProfileNavigation.getAzimuthSelector().applyAzimuthFilter(pickEnsemble, true);
            }
            if (inlineCrosslineNavigation != null) {
                inlineCrosslineNavigation.getAzimuthSelector().applyAzimuthFilter(pickEnsemble, true);
            }
            traceBackground.applyToTraces(pickEnsemble);
            if (axisSelector.isEvenSpacing()) {
                axisSelector.applyAxis(pickEnsemble);
            }

            // A full redraw rebuilds the wiggle or image mode and the view; otherwise only the
            // plots are revalidated, so the current zoom stays.
            if (toBottom) {
                ensembleDisplay.showWiggles = true;
                ensembleDisplay.showTraceImage = false;
                if (axisSelector.isEvenSpacing() && displayTypeRadio.getSelectedIndex() == 1) {
                    ensembleDisplay.showTraceImage = true;
                    ensembleDisplay.showWiggles = false;
                    ensembleDisplay.setImageSmoothed(true);
                }
                ensembleDisplay.drawAll();
                ensembleDisplay.updateView();
            } else {
                ensembleDisplay.revalidatePlots();
            }

            // geometryCorrection receives the raw gather, the same dataset commitPicks saves, not
            // the processed one.
            if (geometryCorrection != null) {
                geometryCorrection.setPicks(dataset);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Reruns the processing sequence on the selected group. The group is reset and copied into
     * workingEnsemble, so the workers change only the copy, and the copy is reset again before the
     * run. With no group, pickEnsemble becomes null and the redraw shows nothing.
     */
    protected void reloadEnsemble(boolean toBottom) {
        try {
            if (AppContext.updatesSuspended)
                return;
            if (groupEnsemble == null) {
                pickEnsemble = null;
            } else {
                groupEnsemble.reset();
                long t0 = System.currentTimeMillis();
                groupEnsemble.copyTo(workingEnsemble);
                long dt = System.currentTimeMillis() - t0;

                workingEnsemble.reset();

                // Apply processing chain to this group.
                long t1 = System.currentTimeMillis();
                // Units fall back to "unknown" only if the project's feet check throws.
                String units = "unknown";
                try {
                    if (RefractionProject.getInstance().usesFeet()) {
                        units = "Feet";
                    } else {
                        units = "Meters";
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                workerSequence.setUnits(units);
                workerSequence.setUnitsConfirmed(true);
                workerSequence.setProject(RefractionProject.getInstance());
                pickEnsemble = workerSequence.applyEnsemble(workingEnsemble);
                long dt1 = System.currentTimeMillis() - t1;

                // The MAXAMP column is added after processing, so it describes the processed
                // traces; 40 is passed as the extra argument.
                EnsembleUtil.addMaxAmplitudeColumn(pickEnsemble, "MAXAMP", 40);

                // The axis and visible-trace selectors are refreshed with the processed headers,
                // which include at least the MAXAMP column added above.
                axisSelector.setHeaders(pickEnsemble.getHeaderTable());
                visibleTraceSelector.setEnsembleData(pickEnsemble.getHeaderTable());
            }

            long t2 = System.currentTimeMillis();
            redrawEnsemble(toBottom);
            long dt2 = System.currentTimeMillis() - t2;

            if (geometryCorrection != null) {
                geometryCorrection.setPicks(dataset);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Clamps the index into the group list: with five groups, 7 becomes 4, and -1 becomes 0. It
     * then moves forward past groups with no visible trace, so with visible counts 0, 0, 3, 1 a
     * request for group 0 lands on group 2. If no later group has visible traces the last one is
     * shown anyway. An empty list clears the plot.
     */
    protected void selectGroup(int groupIndex) {
        try {
            EnsembleCollection groups = groupController.getGroups();
            if (groups.entries.size() < 1) {
                System.out.println("(egm.GroupList.size() < 1)");
                pickEnsemble = null;
                ensembleDisplay.setData(0, (DataSet) null);
                ensembleDisplay.drawAll();
                ensembleDisplay.updateView();
                return;
            }
            int index = Math.max(0, groupIndex);
            index = Math.min(groups.entries.size() - 1, index);
            groupSelector.selectIndex(index);
            groupEnsemble = groups.entries.get(index).ensemble;
            // Skip groups without visible traces
            int visible = visibleTraceSelector.countVisibleTraces(this.groupEnsemble);
            while (visible < 1 && index < groups.entries.size() - 1) {
                index++;
                groupSelector.selectIndex(index);
                groupEnsemble = groups.entries.get(index).ensemble;
                visible = visibleTraceSelector.countVisibleTraces(this.groupEnsemble);
            }
            reloadEnsemble(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Regroups the current dataset; preserveGroup keeps the selected group index.
     */
    protected void reloadPicks(boolean preserveGroup) {
        try {
            rebuildGroups(preserveGroup, false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Set whenever a new gather is chosen. rebuildGroups applies prior picks only while it is true
     * and then clears it, so regrouping after a save does not apply them again.
     */
    protected boolean needsReload = true;
    protected GeometryState undoState = new GeometryState();
    protected PolygonLimitDialog batchOptionsDialog;

    /**
     * Captures the pre-correction geometry into a fresh undoState, keeps a copy of Killed in
     * KilledTemp, and corrects geometry from the FBP_User picks. It then applies prior picks once
     * per gather and regroups. Group 0 is shown only when both flags are false; otherwise the
     * selector's current index after setGroups is reselected.
     */
    protected void rebuildGroups(boolean preserveGroup, boolean preserveGroupIndex) {
        try {
            undoState = new GeometryState();
            EnsembleUtil.captureGeometry(dataset, undoState);
            // Copy "Killed" to "KilledTemp".
            EnsembleUtil.copyColumn(dataset, "Trace", "Killed", "Trace", "KilledTemp");
            StaticCorrector.getInstance().correctGeometry(true, true, dataset, "FBP_User");

            if (needsReload) {
                previousPicks.applyPicking(dataset);
            }
            needsReload = false;
            groupController.setEnsemble(dataset);
            groupSelector.setGroups(groupController.getGroups(), preserveGroup);
            if (!preserveGroupIndex) {
                if (preserveGroup == false)
                    selectGroup(0);
                else
                    selectGroup(groupSelector.getSelectedIndex());
            } else {
                selectGroup(groupSelector.getSelectedIndex());
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    protected void selectShot() {
        try {
            dafApplied = false;
            if (mode != WidgetMode.Standard)
                return;

            // Save picks of the previous gather
            if (dataset != null) {
                // Picks of the outgoing gather are saved first, because the load below refills
                // dataset in place and would overwrite them.
                RefractionProject.getInstance().getPickStore().savePicks(dataset, true);
            }

            needsReload = true;
            // Stores the outgoing picks in previousPicks; needsReload makes rebuildGroups apply
            // them to the incoming gather.
            previousPicks.storePicks(dataset);

            shotIndex = shotNavigation.getSelectedID();
            System.currentTimeMillis();
            // Shot mixing for an enabled correlation picker takes precedence over DAF; DAF applies
            // only when no such worker is enabled.
            if (isMultiShotMix()) {
                int shotsToMix = getCorrelationShotMix();
                RefractionProject.getInstance().loadShotMixed(dataset, shotIndex, true, shotsToMix);
            } else {
                RefractionProject project = RefractionProject.getInstance();
                if (dafCheckBox.isSelected()) {
                    int shotCount = NumberParser.parseInt(shotCountField, 5, 2, 31);
                    int receiverCount = NumberParser.parseInt(receiverCountField, 5, 2, 31);
                    double maxOffset = NumberParser.parseDouble(maxOffsetField, 100.0, 5.0, 100000.0);
                    project.loadShotWithDaf(shotIndex, dataset, shotCount, receiverCount, maxOffset, 0.0, 300000.0);
                    dafApplied = true;
                } else {
                    project.loadShot(dataset, shotIndex, true);
                }
            }
            System.currentTimeMillis();

            // Records the loaded shot id in the gather's header values as text.
            dataset.getHeaderValues().setValue("ShotID", Integer.toString(shotIndex));

            // Regrouping starts at group 0 for every new shot.
            reloadPicks(false);
            columnCombo.setSelectedId(shotIndex);

            snapshot.refreshStatus();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * True only if some enabled worker has the correlation picker type name; disabled ones are
     * ignored, and a missing sequence counts as false.
     */
    protected boolean isMultiShotMix() {
        try {
            if (this.workerSequence != null) {
                int count = workerSequence.getWorkerCount();
                for (int i = 0; i < count; i++) {
                    EnsembleWorker worker = workerSequence.getWorker(i);
                    if (worker.getTypeName().equals("EnsembleWorker_shot_correl_fb_pick") && worker.enabled)
                        return true;
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * Returns NumberOfShotsToMix from the first enabled correlation worker whose settings contain
     * it. An enabled worker without the key is skipped, and 0 is returned if none has it.
     */
    protected int getCorrelationShotMix() {
        try {
            if (workerSequence != null) {
                int count = workerSequence.getWorkerCount();
                for (int i = 0; i < count; i++) {
                    EnsembleWorker worker = workerSequence.getWorker(i);
                    if (worker.getTypeName().equals("EnsembleWorker_shot_correl_fb_pick") && worker.enabled) {
                        ParamFile settings = worker.getSettings();
                        if (settings.contains("NumberOfShotsToMix"))
                            return settings.getInt("NumberOfShotsToMix");
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return 0;
        }
    }

    /**
     * Follows the same steps as selectShot for the receiver plane, without shot mixing or DAF.
     */
    protected void selectReceiver() {
        try {
            dafApplied = false;
            if (mode != WidgetMode.Standard)
                return;

            // Save picks of the previous gather
            if (dataset != null) {
                RefractionProject.getInstance().getPickStore().savePicks(dataset, true);
            }

            needsReload = true;
            previousPicks.storePicks(dataset);

            this.receiverIndex = this.receiverNavigation.getSelectedID();
            RefractionProject.getInstance().loadReceiver(dataset, receiverIndex, true);

            reloadPicks(false);

            columnCombo.setSelectedId(receiverIndex);

            snapshot.refreshStatus();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Regroups the current dataset without loading a new one, after the offset selection or its
     * azimuth filter changes. Only the profile and inline-crossline offset modes act.
     */
    protected void refreshOffsetSelection() {
        try {
            if (mode == WidgetMode.OffsetBinUsingProfile) {
                this.previousPicks.storePicks(this.dataset);
                needsReload = true;
                reloadPicks(false);
            }
            if (mode == WidgetMode.OffsetBinUsingInlineCrossline) {
                this.previousPicks.storePicks(this.dataset);
                needsReload = true;
                reloadPicks(false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Stores the outgoing picks before updateGather refills dataset with the selected
     * inline-crossline bin, then regroups.
     */
    protected void selectInlineCrossline() {
        try {
            if (mode != WidgetMode.OffsetBinUsingInlineCrossline)
                return;
            needsReload = true;
            this.previousPicks.storePicks(this.dataset);
            inlineCrosslineNavigation.updateGather(dataset, false);
            refreshOffsetSelection();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Profile offset mode: stores the outgoing picks, fills dataset from the current offset bin,
     * then regroups.
     */
    protected void selectProfile() {
        try {
            if (this.mode != WidgetMode.OffsetBinUsingProfile)
                return;
            needsReload = true;
            this.previousPicks.storePicks(this.dataset);
            offsetProfileNavigation.drawBin(dataset, false);
            refreshOffsetSelection();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Plain offset-bin mode: stores the outgoing picks, fills dataset from the current bin, and
     * regroups.
     */
    protected void reloadOffsetBins() {
        try {
            if (this.mode != WidgetMode.OffsetBins)
                return;
            needsReload = true;
            this.previousPicks.storePicks(this.dataset);
            offsetBinNavigation.drawBin(dataset, false);
            reloadPicks(false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Replaces the whole processing sequence with a moveout trend, a Butterworth low pass and a
     * threshold picker. It then groups by header, shows all traces, sets the time lock to -500 to
     * 500 and applies it, and reloads the gather named in columnCombo. Standard mode only.
     */
    protected void runAutoPickWorkflow() {
        try {
            if (this.mode != WidgetMode.Standard)
                return;
            workerSequence.clearWorkers();
            workerSequence.addWorker(new EnsembleWorker_ApplyMoveoutTrend(), false);
            workerSequence.addWorker(new EnsembleWorker_ButterworthLowPass(), false);
            workerSequence.addWorker(new EnsembleWorker_ThresholdPicker(), false);
            groupController.setGroupByHeaderSilently();
            visibleTraceSelector.selectDisplayAll(true);
            this.timeLock.setRange(-500.0, 500.0);
            this.ensembleDisplay.setViewportX(timeLock.isLocked(), timeLock.getMin(), timeLock.getMax());
            reloadSelected(true);
            snapshot.refreshStatus();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Same pattern as the autopick preset: delay-time shifts, a low pass and the nearest-time
     * picker, with grouping off, delay-time branches visible and a time range of -300 to 300.
     */
    protected void runDelayTimeWorkflow() {
        try {
            if (this.mode != WidgetMode.Standard)
                return;
            workerSequence.clearWorkers();
            workerSequence.addWorker(new EnsembleWorker_DelayTimeShifts(), false);
            workerSequence.addWorker(new EnsembleWorker_ButterworthLowPass(), false);
            workerSequence.addWorker(new EnsembleWorker_NearestTimePicker(), false);
            groupController.setGroupingOffSilently();
            visibleTraceSelector.selectDelayTimeBranches(true);
            this.timeLock.setRange(-300.0, 300.0);
            this.ensembleDisplay.setViewportX(timeLock.isLocked(), timeLock.getMin(), timeLock.getMax());
            reloadSelected(true);
            snapshot.refreshStatus();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Runs the Eikonal 3D worker and a low pass, sets offset as the horizontal axis, and shows
     * only traces with offsets from 0 to 6000 before reloading.
     */
    protected void runEikonalWorkflow() {
        try {
            if (this.mode != WidgetMode.Standard)
                return;
            workerSequence.clearWorkers();
            workerSequence.addWorker(new EnsembleWorker_Eikonal3D(), false);
            workerSequence.addWorker(new EnsembleWorker_ButterworthLowPass(), false);
            axisSelector.setAxisHeader("Trace", "Offset");
            visibleTraceSelector.selectDisplayAll(false);
            groupController.setGroupingOffSilently();
            visibleTraceSelector.setHeaderRange("Trace", "Offset", 0.0, 6000.0, false);
            this.timeLock.setRange(-300.0, 300.0);
            this.ensembleDisplay.setViewportX(timeLock.isLocked(), timeLock.getMin(), timeLock.getMax());
            reloadSelected(true);
            snapshot.refreshStatus();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Identical to the Eikonal preset except that the TomoVNS worker replaces the Eikonal worker.
     */
    protected void runTomoVnsWorkflow() {
        try {
            if (this.mode != WidgetMode.Standard)
                return;
            workerSequence.clearWorkers();
            workerSequence.addWorker(new EnsembleWorker_TomoVNS(), false);
            workerSequence.addWorker(new EnsembleWorker_ButterworthLowPass(), false);
            axisSelector.setAxisHeader("Trace", "Offset");
            visibleTraceSelector.selectDisplayAll(false);
            groupController.setGroupingOffSilently();
            visibleTraceSelector.setHeaderRange("Trace", "Offset", 0.0, 6000.0, false);
            this.timeLock.setRange(-300.0, 300.0);
            this.ensembleDisplay.setViewportX(timeLock.isLocked(), timeLock.getMin(), timeLock.getMax());
            reloadSelected(true);
            snapshot.refreshStatus();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Dispatches the Defaults and Operations menu items by label. Export writes headers.csv in the
     * project folder from the raw dataset.
     */
    @Override
    public void onItemSelected(PopupMenuButton sender, String label) {
        try {
            if (label.equalsIgnoreCase(autoPickLabel)) {
                runAutoPickWorkflow();
                return;
            }
            if (label.equalsIgnoreCase(delayTimeLabel)) {
                runDelayTimeWorkflow();
                return;
            }
            if (label.equalsIgnoreCase(threeDLabel)) {
                runEikonalWorkflow();
                return;
            }
            if (label.equalsIgnoreCase(tomoLabel)) {
                runTomoVnsWorkflow();
                return;
            }
            if (label.equalsIgnoreCase(exportHeadersLabel)) {
                String filename = RefractionProject.getInstance().getProjectPath() + "/headers.csv";
                EnsembleUtil.exportHeaders(dataset, filename);
            }
            if (label.equalsIgnoreCase(undoGeometryLabel)) {
                undoGeometry();
                return;
            }
            if (label.equalsIgnoreCase(unkillLabel)) {
                unkillCurrent();
                return;
            }
            if (label.equalsIgnoreCase(killLabel)) {
                killCurrent();
                return;
            }
            if (!label.equalsIgnoreCase(flipPolarityLabel))
                return;
            flipPolarity();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Called by the basemap with a gather it has built. The widget adopts that DataSet as its
     * dataset, using an empty one for null, passes the project's velocity limits to the sequence,
     * and regroups. Ignored outside Standard mode.
     */
    @Override
    public void setSelection(DataSet ensemble) {
        try {
            if (mode != WidgetMode.Standard)
                return;
            this.dataset = ensemble;
            if (this.dataset == null)
                this.dataset = new DataSet();

            // Set velocity limits
            double low = RefractionProject.getInstance().getVelocityModel().lowVelocity;
            double high = RefractionProject.getInstance().getVelocityModel().highVelocity;
            workerSequence.setLowVelocity(low);
            workerSequence.setHighVelocity(high);
            reloadPicks(false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Loads the given CDP bin into dataset and regroups; ignored outside Standard mode.
     */
    @Override
    public void setSelectedBin(int index) {
        try {
            if (mode != WidgetMode.Standard)
                return;
            this.binIndex = index;
            RefractionProject.getInstance().loadCdpGather(dataset, this.binIndex, 0, true);
            reloadPicks(false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Acts only in Standard mode with the Bin plane. A 3D project moves both inline and crossline
     * by the given steps. A 2D project moves binIndex by inlineStep alone, so stepBin(-1, 0) on
     * bin 20 loads bin 19.
     */
    protected void stepBin(int inlineStep, int crosslineStep) {
        try {
            if (this.pickPlaneCombo.getSelectedPlane() != AssignmentMode.Bin)
                return;
            if (mode == WidgetMode.Standard) {
                if (RefractionProject.getInstance().is3D()) {
                    inlineIndex += inlineStep;
                    crosslineIndex += crosslineStep;
                    RefractionProject.getInstance().loadInlineCrossline(dataset, inlineIndex, crosslineIndex, 0, true);
                } else {
                    binIndex += inlineStep;
                    RefractionProject.getInstance().loadCdpGather(dataset, binIndex, 0, true);
                }
                reloadPicks(false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * In inline-crossline offset mode the location is only passed to the navigator; in Standard
     * mode the bin is loaded and regrouped here.
     */
    @Override
    public void setSelectedCmp(int inline, int crossline) {
        try {
            if (mode == WidgetMode.OffsetBinUsingInlineCrossline) {
                inlineCrosslineNavigation.setLocation(inline, crossline, false);
                return;
            }
            if (mode == WidgetMode.Standard) {
                this.inlineIndex = inline;
                this.crosslineIndex = crossline;
                RefractionProject.getInstance().loadInlineCrossline(dataset, this.inlineIndex, this.crosslineIndex, 0, true);
                reloadPicks(false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void setActiveShotDepth(int shot, int keyIndex) {}

    /**
     * Selects the id in the shot navigator, then loads that shot.
     */
    @Override
    public void setActiveShot(int shotID) {
        try {
            if (mode != WidgetMode.Standard)
                return;
            shotNavigation.selectById(shotID);
            selectShot();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * For example, with the first trace's shot easting at 1000 and a pointer x of 1012, the gather
     * is shifted 12 units east; the offset is taken from trace 0 only.
     */
    @Override
    public void onShotDragged(double x, double y) {
        try {
            if (mode != WidgetMode.Standard)
                return;
            // Shifts only in the shot plane. onReceiverDragged mirrors this for receivers.
            if (this.pickPlaneCombo.getSelectedPlane() != AssignmentMode.Shot)
                return;
            RefractionProject project = RefractionProject.getInstance();

            // Order: shift the coordinates, refresh headers and derived coordinates, refresh the
            // pick columns, then reassign delay-time branches on the shifted geometry. The map
            // gives the pointer's position, so the shot is shifted from where it is to there.
            Trace first = dataset.getTrace(0);
            EnsembleUtil.shiftShotGather(dataset, x - first.getHeader().getDouble(dataset.getHeader().getColumnIndex("Shot", "Easting")),
                    y - first.getHeader().getDouble(dataset.getHeader().getColumnIndex("Shot", "Northing")));
            EnsembleUtil.refreshTraceHeaders(dataset);
            TraceHeaderCalculator.updateCoordinates(dataset);
            project.getPickStore().updateHeaderColumns(dataset);
            project.getDelayTimeModel().getBranches().assignTraceRefractors(dataset, "Branch_DelayTime");
            project.getDelayTimeModel().getBranches().updateTraceBranches(dataset);

            // Rebuild groups, keeping the selected group
            rebuildGroups(true, true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * With receiver northing 500 on the first trace and a pointer y of 495, the gather moves 5
     * units south before headers, picks and branches are refreshed.
     */
    @Override
    public void onReceiverDragged(double x, double y) {
        try {
            if (mode != WidgetMode.Standard)
                return;
            if (this.pickPlaneCombo.getSelectedPlane() != AssignmentMode.Receiver)
                return;
            RefractionProject project = RefractionProject.getInstance();

            Trace first = dataset.getTrace(0);
            EnsembleUtil.shiftReceiverGather(dataset, x - first.getHeader().getDouble(dataset.getHeader().getColumnIndex("Receiver", "Easting")),
                    y - first.getHeader().getDouble(dataset.getHeader().getColumnIndex("Receiver", "Northing")));
            EnsembleUtil.refreshTraceHeaders(dataset);
            TraceHeaderCalculator.updateCoordinates(dataset);
            project.getPickStore().updateHeaderColumns(dataset);
            project.getDelayTimeModel().getBranches().assignTraceRefractors(dataset, "Branch_DelayTime");
            project.getDelayTimeModel().getBranches().updateTraceBranches(dataset);

            // Rebuild groups, keeping the selected group
            rebuildGroups(true, true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The drag handlers work on the loaded dataset; the drop passes the final position of the
     * loaded receiver id to the project.
     */
    @Override
    public void onReceiverDropped(double x, double y) {
        try {
            if (mode != WidgetMode.Standard)
                return;
            if (this.pickPlaneCombo.getSelectedPlane() != AssignmentMode.Receiver)
                return;
            RefractionProject.getInstance().moveReceiver(receiverIndex, x, y);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Drop counterpart of onShotDragged; the final position goes to the project for the loaded
     * shot id.
     */
    @Override
    public void onShotDropped(double x, double y) {
        try {
            if (mode != WidgetMode.Standard)
                return;
            if (this.pickPlaneCombo.getSelectedPlane() != AssignmentMode.Shot)
                return;
            RefractionProject.getInstance().moveShot(shotIndex, x, y);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void setActiveReceiver(int receiverID) {
        try {
            if (mode != WidgetMode.Standard)
                return;
            receiverNavigation.selectById(receiverID);
            selectReceiver();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Swing sends one event for the item deselected and one for the item selected. Both branches
     * read the current selection, so handling both is harmless.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            if (e.getSource() == textHeaderCount) {
                ensembleDisplay.headerLevel = 1 + textHeaderCount.getSelectedIndex();
                ensembleDisplay.layoutRows();
                return;
            }
            if (e.getSource() != plotHeaderCount)
                return;
            int headerPlotCount = plotHeaderCount.getSelectedIndex();
            ensembleDisplay.setVisiblePlotCount(0, headerPlotCount);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Unkills the loaded shot or receiver at project level, then reloads it from columnCombo so
     * the change shows.
     */
    protected void unkillCurrent() {
        try {
            if (mode != WidgetMode.Standard)
                return;
            RefractionProject project = RefractionProject.getInstance();
            if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Shot) {
                project.setShotKilled(shotIndex, false);
            }
            if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Receiver) {
                project.setReceiverKilled(receiverIndex, false);
            }
            reloadSelected(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Kills the loaded shot or receiver at project level; planes other than Shot and Receiver are
     * left alone.
     */
    protected void killCurrent() {
        try {
            if (mode != WidgetMode.Standard)
                return;
            RefractionProject project = RefractionProject.getInstance();
            if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Shot) {
                project.setShotKilled(shotIndex, true);
            }
            if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Receiver) {
                project.setReceiverKilled(receiverIndex, true);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Restores the project geometry of the loaded shot or receiver.
     */
    protected void undoGeometry() {
        try {
            if (mode != WidgetMode.Standard)
                return;
            RefractionProject project = RefractionProject.getInstance();
            if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Shot) {
                project.undoShotGeometry(shotIndex);
            }
            if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Receiver) {
                project.undoReceiverGeometry(receiverIndex);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Flips polarity of the loaded shot or receiver at project level.
     */
    protected void flipPolarity() {
        try {
            if (mode != WidgetMode.Standard)
                return;
            RefractionProject project = RefractionProject.getInstance();
            if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Shot) {
                project.flipShotPolarity(shotIndex);
            }
            if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Receiver) {
                project.flipReceiverPolarity(receiverIndex);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The card is removed from one stack before it is added to the other, since a Swing component
     * has only one parent; the button text then names the next move.
     */
    protected void toggleSequencePosition() {
        try {
            BitmapCardWidget left = cardWidget;
            BitmapCardWidget right = mainCard;

            if (sequenceOnLeft) {
                moveSequenceButton.setText("Move the processing sequence widget to the left");
                left.removeCard(sequenceLayout);
                right.addCard(ToolbarIcon.Sequence, sequenceLayout, "Ensemble processing sequence");
                right.showCard(sequenceLayout);
            } else {
                moveSequenceButton.setText("Move the processing sequence widget to the right");
                right.removeCard(sequenceLayout);
                left.addCard(ToolbarIcon.Sequence, sequenceLayout, "Ensemble processing sequence");
                left.showCard(sequenceLayout);
            }
            sequenceOnLeft = !sequenceOnLeft;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * DAF field or check box changes reload the shot selected in columnCombo through
     * reloadSelected(false).
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == dafCheckBox || e.getSource() == maxOffsetField || e.getSource() == receiverCountField
                    || e.getSource() == shotCountField) {
                reloadSelected(false);
                return;
            }
            if (e.getSource() == moveSequenceButton) {
                toggleSequencePosition();
                return;
            }
            if (e.getSource() == nextOffsetBinButton) {
                offsetBinNavigation.selectNext(false);
                reloadOffsetBins();
                return;
            }
            if (e.getSource() == previousOffsetBinButton) {
                offsetBinNavigation.selectPrevious(false);
                reloadOffsetBins();
                return;
            }
            if (e.getSource() == refreshTimer) {
                return;
            }
            if (e.getSource() == lockButton) {
                if (locked) {
                    locked = false;
                    lockButton.setIcon(openLockIcon);
                    ensembleDisplay.resetZoomY();
                    ensembleDisplay.updateView();
                } else {
                    locked = true;
                    lockButton.setIcon(lockIcon);
                    ensembleDisplay.clearScaleFlags();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * With useComboInsteadOfTabs true, the receiver plane reloads the receiver id selected in
     * columnCombo. With false that branch is skipped, so only the shot plane reloads, also from
     * columnCombo. Any other plane loads nothing.
     */
    protected void reloadSelected(boolean useComboInsteadOfTabs) {
        try {
            if (mode != WidgetMode.Standard)
                return;
            if (useComboInsteadOfTabs && this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Receiver) {
                int id = columnCombo.getSelectedId();
                receiverNavigation.selectById(id);
                selectReceiver();
                return;
            }
            if (this.pickPlaneCombo.getSelectedPlane() != AssignmentMode.Shot)
                return;
            int id = columnCombo.getSelectedId();
            shotNavigation.selectById(id);
            selectShot();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds and schedules a batch run of the worker that requested it, and proceeds only for an
     * energy-in-window worker or one whose requiresStatics is set. The new Processing sequence
     * starts with a project trace scan, then holds copies of the enabled interactive workers up to
     * and including the selected one. When an output column is known, a merge into the pick store
     * follows. For example, [moveout, disabled low pass, selected picker, extra] becomes [scan,
     * moveout, picker, merge].
     */
    protected void launchBatchPicker(Object source) {
        try {
            System.out.println("BasicPickWidget_V2 tryToLaunchBatchPicker");
            Object worker_ = workerSequence.state.worker;
            if (worker_ == null)
                return;
            EnsembleWorker worker = (EnsembleWorker) worker_;
            if (worker == null)
                return;
            worker.refreshSettings();
            EnsembleWorker_ThresholdPicker thresholdPicker = null;
            if (worker_ instanceof EnsembleWorker_ThresholdPicker)
                thresholdPicker = (EnsembleWorker_ThresholdPicker) worker_;
            boolean canLaunch = worker_ instanceof EnsembleWorker_EnergyInWindow || worker.requiresStatics;
            if (!canLaunch)
                return;
            EnsembleWorker selectedWorker = worker;
            selectedWorker.getSettings();

            AssignmentMode selectedMode = pickPlaneCombo.getSelectedPlane();
            // Shot ordering is requested by the onset pickers in the shot plane and by any worker
            // up to the selected one with pending changes.
            boolean shotOrder = false;
            batchPickerKey = "";

            boolean useOffsetRange = false;
            // The defaults leave the offset range wide open, and it is applied only when an onset
            // picker asks for it.
            double minOffset = 0.0, maxOffset = 1E10;

            if (worker_ instanceof EnsembleWorker_AmpOnsetPicker) {
                shotOrder = (selectedMode == AssignmentMode.Shot);
                EnsembleWorker_AmpOnsetPicker ashPicker = (EnsembleWorker_AmpOnsetPicker) worker_;
                ashPicker.enableOverwrite();
                ashPicker.refreshSettings();

                useOffsetRange = useOffsetRange || ashPicker.batchApplyOffset;
                if (ashPicker.batchApplyOffset) {
                    minOffset = ashPicker.batchMinOffset;
                    maxOffset = ashPicker.batchMaxOffset;
                }
                batchPickerKey = ashPicker.getOutputPickName();
            }

            // Only one of these branches sets the key for a given worker; a plain onset picker
            // skips the first three and may take the requiresStatics branch.
            if (worker_ instanceof EnsembleWorker_AmpOnsetPicker_Snap) {
                shotOrder = (selectedMode == AssignmentMode.Shot);
                EnsembleWorker_AmpOnsetPicker_Snap ashSnapPicker = (EnsembleWorker_AmpOnsetPicker_Snap) worker_;
                ashSnapPicker.enableOverwrite();
                ashSnapPicker.refreshSettings();

                batchPickerKey = ashSnapPicker.getOutputPickName();
            } else if (worker_ instanceof EnsembleWorker_ThresholdPicker) {
                thresholdPicker.onReset();
                batchPickerKey = thresholdPicker.getOutputPickName();
            } else if (worker_ instanceof EnsembleWorker_NearestTimePicker) {
                EnsembleWorker_NearestTimePicker nearestPicker = (EnsembleWorker_NearestTimePicker) worker_;
                nearestPicker.enableOverwrite();
                batchPickerKey = nearestPicker.getOutputPickName();
            } else if (worker.requiresStatics)
                batchPickerKey = worker.getOutputPickName();

            // Workers up to the selected one; any pending changes force shot ordering
            for (int i = 0; i < workerSequence.getWorkerCount(); i++) {
                EnsembleWorker worker2 = workerSequence.getWorker(i);
                worker2.refreshSettings();
                shotOrder = shotOrder || worker2.hasChanges;
                // Setting i past any count ends the loop right after the selected worker, so later
                // workers do not affect the ordering.
                if (worker2 == selectedWorker)
                    i = 1000000;
            }

            // Create new chain
            EnsembleSource sequence = new EnsembleSource(EnsembleSource.RunMode.Processing);
            EnsembleWorker_ScanProjectTraces scanWorker = new EnsembleWorker_ScanProjectTraces();
            // In shot order, the DAF fields supply the scan worker's shot window with the same
            // parsing arguments as selectShot, and useRandomShots follows whether the loaded shot
            // used DAF.
            if (shotOrder) {
                scanWorker.setSortOrder(EnsembleWorker_ScanProjectTraces.SortOrder.Shot);
                scanWorker.useRandomShots = dafApplied;
                scanWorker.shotWindowStart = NumberParser.parseInt(shotCountField, 5, 2, 31);
                scanWorker.shotWindowEnd = NumberParser.parseInt(receiverCountField, 5, 2, 31);
                scanWorker.shotWindowStep = NumberParser.parseDouble(maxOffsetField, 100.0, 5.0, 100000.0);
            } else {
                scanWorker.setSortOrder(EnsembleWorker_ScanProjectTraces.SortOrder.Sequential);
            }

            if (useOffsetRange) {
                scanWorker.setOffsetFilter(true, minOffset, maxOffset);
            }

            // The scan worker goes first so that it feeds traces into the copied workers.
            sequence.addWorker(scanWorker, false, false);
            // Workers are copied with getWorkerCopy, so the batch run does not share state with
            // the interactive sequence. A disabled selected worker still ends the loop but is not
            // copied.
            for (int i = 0; i < workerSequence.getWorkerCount(); i++) {
                EnsembleWorker worker2 = workerSequence.getWorker(i);
                worker2.refreshSettings();
                if (worker2.enabled)
                    sequence.addWorker(worker2.getWorkerCopy(), false, false);
                if (worker2 == selectedWorker)
                    i = 1000000;
            }

            // Trace header column that receives the batch picks
            String columnName = "";
            // The output column comes from the selected worker's type; a shift-user-picks worker
            // writes back to FBP_User.
            if (worker_ instanceof EnsembleWorker_ThresholdPicker)
                columnName = thresholdPicker.getOutputPickName();
            else if (worker_ instanceof EnsembleWorker_NearestTimePicker)
                columnName = ((EnsembleWorker_NearestTimePicker) worker_).getOutputPickName();
            else if (worker_ instanceof EnsembleWorker_AmpOnsetPicker)
                columnName = ((EnsembleWorker_AmpOnsetPicker) worker_).getOutputPickName();
            else if (worker_ instanceof EnsembleWorker_AmpOnsetPicker_Snap)
                columnName = ((EnsembleWorker_AmpOnsetPicker_Snap) worker_).getOutputPickName();
            else if (worker_ instanceof EnsembleWorker_EnergyInWindow)
                columnName = ((EnsembleWorker_EnergyInWindow) worker_).getOutputPickName();
            else if (worker_ instanceof EnsembleWorker_ShiftUserPicks)
                columnName = "FBP_User";
            else if (worker_ instanceof EnsembleWorker other && other.requiresStatics)
                columnName = other.getOutputPickName();

            // With an output column, the pick store is refreshed first if it already holds a Float
            // column. The column is then added, and a merge worker writes the batch picks into it.
            if (!columnName.isEmpty()) {
                RefractionProject project = RefractionProject.getInstance();
                if (project.getPickStore().getTable().hasColumnType(DataType.Float))
                    project.getPickStore().refresh();

                project.getPickStore().getTable().addColumn(columnName, DataType.Float);
                EnsembleWorker_MergeTraceHeader mergeWorker = new EnsembleWorker_MergeTraceHeader();
                mergeWorker.setColumnName(columnName);
                sequence.addWorker(mergeWorker, false, false);
            }

            // When the project has a polygon, the dialog decides whether shots, receivers and
            // midpoints must lie inside it.
            if (RefractionProject.getInstance().getPolygon() != null) {
                scanWorker.plotter = RefractionProject.getInstance().getPolygon();
                try {
                    if (batchOptionsDialog == null)
                        batchOptionsDialog = new PolygonLimitDialog(false);
                    batchOptionsDialog.open();
                    scanWorker.shotInside = batchOptionsDialog.shotInsideCheck.isSelected();
                    scanWorker.receiverInside = batchOptionsDialog.receiverInsideCheck.isSelected();
                    scanWorker.midpointInside = batchOptionsDialog.midpointInsideCheck.isSelected();
                } catch (Exception e) {
                }
            }

            // Schedule sequence
            Action_RunSequence action = new Action_RunSequence();
            action.sequence = sequence;
            action.parameters.setString("Description", "Batch auto picker");
            action.parameters.setBoolean("RequiresDelayTimeData", false);
            action.parameters.setBoolean("RequiresRefractionStaticsProject", worker.requiresStatics);
            RefractionProject project = RefractionProject.getInstance();
            String units = "Meters";
            if (project.usesFeet())
                units = "Feet";
            action.sequence.setUnits(units);
            action.sequence.setProject(project);
            // A non-empty batchPickerKey registers this widget for notification, so onChanged can
            // offer to copy the batch picks.
            if (!batchPickerKey.isEmpty())
                project.runSequenceNotifying(action, this);
            else
                project.runAction(action);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Output pick name of the last batch run; reset to empty at the start of each launch and read
     * by onChanged.
     */
    protected String batchPickerKey = "";

    /**
     * Prompts to copy the auto picks of the last batch run; an empty or null key means no such
     * run, and nothing happens.
     */
    @Override
    public void onChanged(ActionList sender) {
        try {
            if (batchPickerKey == null)
                return;
            if (batchPickerKey.isEmpty())
                return;
            DelayTimePrompts.getInstance().promptCopyAutoPicks(batchPickerKey);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Marks a new gather for every mode, then steps the navigator for the mode. The profile and
     * inline-crossline navigators only move here, and nothing is loaded in this method; plain
     * offset bins reload directly. In Standard mode the shot and receiver planes load the next id,
     * the Sparse plane refreshes velocity model, headers and branches on the current dataset and
     * regroups, and the Bin plane does nothing.
     */
    protected void selectNext() {
        try {
            needsReload = true;
            if (mode == WidgetMode.OffsetBinUsingInlineCrossline) {
                inlineCrosslineNavigation.moveToNext();
                return;
            }
            if (mode == WidgetMode.OffsetBinUsingProfile) {
                offsetProfileNavigation.nextBin();
                return;
            }
            if (mode == WidgetMode.OffsetBins) {
                offsetBinNavigation.selectNext(false);
                reloadOffsetBins();
                return;
            }
            if (mode != WidgetMode.Standard)
                return;

            AssignmentMode planeMode = pickPlaneCombo.getSelectedPlane();
            if (planeMode == AssignmentMode.Shot) {
                shotNavigation.goToNext();
                selectShot();
                return;
            }
            if (planeMode == AssignmentMode.Receiver) {
                receiverNavigation.goToNext();
                selectReceiver();
                return;
            }
            if (planeMode != AssignmentMode.Sparse) {
                if (planeMode == AssignmentMode.Bin) {
                    return;
                }
                return;
            }
            RefractionProject project = RefractionProject.getInstance();
            RefractionProject.getInstance().getVelocityModel().setDataset(dataset);
            project.getPickStore().getTable().updateHeaderColumns(dataset);
            RefractionProject.getInstance().refreshBranches(dataset, true, true);
            RefractionProject.getInstance().attachHeaders(dataset, true, false);
            setSelection(dataset);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Backward counterpart of selectNext; for the Sparse plane it calls clear on the velocity
     * model instead of setDataset.
     */
    protected void selectPrevious() {
        try {
            needsReload = true;
            if (mode == WidgetMode.OffsetBinUsingInlineCrossline) {
                inlineCrosslineNavigation.moveToPrevious();
                return;
            }

            if (mode == WidgetMode.OffsetBinUsingProfile) {
                offsetProfileNavigation.previousBin();
                return;
            }
            if (mode == WidgetMode.OffsetBins) {
                offsetBinNavigation.selectPrevious(false);
                reloadOffsetBins();
                return;
            }
            if (mode != WidgetMode.Standard)
                return;

            AssignmentMode planeMode = pickPlaneCombo.getSelectedPlane();
            if (planeMode == AssignmentMode.Shot) {
                shotNavigation.goToPrevious();
                selectShot();
                return;
            }
            if (planeMode == AssignmentMode.Receiver) {
                receiverNavigation.goToPrevious();
                selectReceiver();
                return;
            }
            if (planeMode != AssignmentMode.Sparse)
                return;
            RefractionProject project = RefractionProject.getInstance();
            RefractionProject.getInstance().getVelocityModel().clear(dataset);
            project.getPickStore().getTable().updateHeaderColumns(dataset);
            RefractionProject.getInstance().refreshBranches(dataset, true, true);
            RefractionProject.getInstance().attachHeaders(dataset, true, false);
            setSelection(dataset);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Interprets a key or cursor event from the plot or the basemap. Checks run in a fixed order
     * and the first match returns, so a binding that overlaps an earlier one never reaches its own
     * branch. Digit keys 0 to 9 count as branch numbers before any binding is tested, so pressing
     * 3 selects branch 3.
     */
    protected void handleUserEvent(CursorTrackHandler cursor) {
        try {
            PickerKeyBindings keys = PickerKeyBindings.getInstance();
            EnsembleCollection groups = this.groupController.getGroups();
            // groupIndex is read before any action, so next and prior group steps start from the
            // group shown when the key was pressed.
            int groupIndex = groupSelector.getSelectedIndex();
            boolean basemapEvent = cursor == basemapCursorHandler;
            boolean pickerPlotEvent = cursor == cursorHandler;

            // Digit keys select a branch
            if (cursor.keyCode >= KeyEvent.VK_0 && cursor.keyCode <= KeyEvent.VK_9) {
                int branchId = cursor.keyCode - KeyEvent.VK_0;
                visibleTraceSelector.selectBranch(branchId);
                return;
            }

            // escape, end pick or drag, set the shot or receiver index
            if (cursor.escapePressed) {
                // Escape notifies the nearest shot or receiver only for plot events; on the
                // basemap it only returns.
                if (pickerPlotEvent)
                    PickerKeyBindings.notifyNearestShotReceiver(this, pickEnsemble, cursor.traceIndex);
                return;
            }

            // A factor below 1 zooms in around the cursor and above 1 zooms out; the scroll keys
            // move by 0.2.
            if (keys.isZoomIn(cursor)) {
                ensembleDisplay.zoomAt(cursor.worldX, 0.8);
                return;
            }
            if (keys.isZoomOut(cursor)) {
                ensembleDisplay.zoomAt(cursor.worldX, 1.2);
                return;
            }
            if (keys.isScrollLeft(cursor)) {
                ensembleDisplay.scrollLeft(0.2);
                return;
            }
            if (keys.isScrollRight(cursor)) {
                ensembleDisplay.scrollRight(0.2);
                return;
            }
            if (keys.isOff(cursor))
                return;
            // View samples and view headers use the trace under the cursor in pickEnsemble, and
            // only for plot events; a missing trace empties the table.
            if (keys.isViewSamples(cursor)) {
                if (pickerPlotEvent) {
                    Trace trace = pickEnsemble.getTrace(cursor.traceIndex);
                    if (trace != null) {
                        traceSampleTable.setModel(trace.getSamples().getTableModel());
                        return;
                    }
                    traceSampleTable.setModel(new DefaultTableModel());
                }
                return;
            }
            if (keys.isViewHeaders(cursor)) {
                if (pickerPlotEvent) {
                    Trace trace = pickEnsemble.getTrace(cursor.traceIndex);
                    if (trace != null) {
                        traceHeaderTable.setModel(buildHeaderTableModel(trace));
                        return;
                    }
                    traceHeaderTable.setModel(new DefaultTableModel());
                }
                return;
            }
            if (keys.isGeomCorrection(cursor)) {
                if (geometryCorrection != null)
                    geometryCorrection.applyGeometryCorrection();
                return;
            }
            if (keys.isShiftPatternUp(cursor)) {
                shiftPatternForward();
                return;
            }
            if (keys.isShiftPatternDown(cursor)) {
                shiftPatternBack();
                return;
            }
            if (keys.isNextInline(cursor)) {
                stepBin(0, -1);
                return;
            }
            if (keys.isToggleActiveProcess(cursor)) {
                sequenceWidget.pauseSplitter();
                return;
            }
            if (keys.isToggleUnlockedProcesses(cursor)) {
                applySequence();
                return;
            }
            if (keys.isPriorInline(cursor)) {
                stepBin(0, 1);
                return;
            }
            if (keys.isPriorCrossline(cursor)) {
                stepBin(-1, 0);
                return;
            }
            if (keys.isNextCrossline(cursor)) {
                stepBin(1, 0);
                return;
            }
            if (keys.isPriorEnsemble(cursor)) {
                selectPrevious();
                return;
            }
            // The DAF toggle reloads the shot, then reselects and announces the group that was
            // shown, so the plot returns to it.
            if (keys.isToggleDAF(cursor)) {
                dafCheckBox.setSelected(!dafCheckBox.isSelected());
                int selected = groupSelector.getSelectedIndex();
                reloadSelected(false);
                groupSelector.selectIndexAndNotify(selected);
                return;
            }
            if (keys.isNextEnsemble(cursor)) {
                selectNext();
                return;
            }
            if (keys.isKillCurrent(cursor)) {
                killCurrent();
                return;
            }
            // At the last group, next-group moves to the next gather instead: with four groups,
            // index 3 calls selectNext and index 1 selects group 2. Prior-group at index 0
            // likewise moves to the previous gather.
            if (keys.isNextGroup(cursor)) {
                if (groupIndex >= groups.entries.size() - 1) {
                    selectNext();
                    return;
                }
                selectGroup(groupIndex + 1);
                return;
            }
            if (keys.isPriorGroup(cursor)) {
                if (groupIndex <= 0) {
                    selectPrevious();
                    return;
                }
                selectGroup(groupIndex - 1);
                return;
            }
            boolean basemapUpdate = false;
            // For a crude geometry update the basemap view is pushed before handling, then popped
            // and repainted afterwards.
            if (keys.isAction(cursor, PickerKeyBindings.PickerAction.CrudeGeometryUpdate)) {
                getBasemap().pushViewState();
                basemapUpdate = true;
            }
            // Cleared before handleCursor, so only a request made by this key counts.
            keys.receiverSelected = false;
            // handleCursor returns true when picks changed; those are committed and the time is
            // shown. Otherwise, a shot or receiver selection request loads each id that is at
            // least 1.
            if (keys.handleCursor(cursor, pickEnsemble, dataset, workerSequence, pickerPlotEvent, ensembleDisplay.getPlot(0).getTransform(),
                    false)) {
                long t0 = System.currentTimeMillis();
                commitPicks(true, false);
                long dt = System.currentTimeMillis() - t0;
                timeLabel.setText("Total time to make picks = " + dt + " ms ");
            } else if (keys.receiverSelected) {
                keys.receiverSelected = false;
                if (keys.selectedShotId >= 1)
                    selectShot();
                if (keys.selectedReceiverId >= 1)
                    selectReceiver();
            }
            if (basemapUpdate) {
                getBasemap().popViewState();
                getBasemap().getBasemap().getWidget().repaint();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Bound to the toggle-unlocked-processes key; resumes the splitter paused by the
     * toggle-active-process key.
     */
    protected void applySequence() {
        try {
            sequenceWidget.resumeSplitter();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Allowed only in Standard mode with the shot plane of a 2D project; otherwise an error dialog
     * appears. After the project shifts the pattern, the shot is reloaded to show it.
     */
    protected void shiftPatternForward() {
        try {
            RefractionProject project = RefractionProject.getInstance();
            boolean allowed = mode == WidgetMode.Standard;
            if (allowed)
                allowed = allowed && this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Shot && project.is2D();
            if (!allowed) {
                JOptionPane.showMessageDialog(null, "Only works for 2D shot gathers", "Cannot shift pattern",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            project.shiftPatternForward(shotIndex);
            selectShot();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Backward counterpart of shiftPatternForward, with the same checks and reload.
     */
    protected void shiftPatternBack() {
        try {
            RefractionProject project = RefractionProject.getInstance();
            boolean allowed = mode == WidgetMode.Standard;
            if (allowed)
                allowed = allowed && this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Shot && project.is2D();
            if (!allowed) {
                JOptionPane.showMessageDialog(null, "Only works for 2D shot gathers", "Cannot shift pattern",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            project.shiftPatternBack(shotIndex);
            selectShot();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Saves picks when PickerKeyBindings marks them dirty or force is set, correcting geometry
     * from FBP_User first. Only the shot and receiver planes store picks, but any plane clears the
     * dirty flag and refreshes the basemap. If picks were stored and the sequence reprocesses on
     * save, groups are rebuilt keeping the current group; otherwise the plots are only
     * revalidated. With notify, PicksChanged goes out with this widget as sender, and onBroadcast
     * ignores it.
     */
    protected void commitPicks(boolean notify, boolean force) {
        try {
            PickerKeyBindings keys = PickerKeyBindings.getInstance();
            boolean saved = false;
            boolean picksStored = false;
            if (keys.picksDirty || force) {
                long t0 = System.currentTimeMillis();
                StaticCorrector.getInstance().correctGeometry(true, true, dataset, "FBP_User");
                long dt = System.currentTimeMillis() - t0;
                if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Shot) {
                    picksStored = RefractionProject.getInstance().getPickStore().savePicks(dataset, true);
                    if (picksStored) {
                        int shotId = EnsembleUtil.getShotId(dataset);
                        // The assert runs only when assertions are enabled in the JVM.
                        assert shotId == shotIndex;
                        Broadcaster.notifyShotPicks(this, shotId);
                    }
                }
                if (this.pickPlaneCombo.getSelectedPlane() == AssignmentMode.Receiver) {
                    picksStored = RefractionProject.getInstance().getPickStore().savePicks(dataset, true);
                    if (picksStored) {
                        int receiverId = EnsembleUtil.getReceiverId(dataset);
                        assert receiverId == receiverIndex;
                        Broadcaster.notifyReceiverPicks(this, receiverId);
                    }
                }
                keys.picksDirty = false;
                saved = true;
            }
            if (mode == WidgetMode.Standard) {
                geometryCorrection.setPicks(dataset);
            }
            if (picksStored && workerSequence.isReprocessOnSave()) {
                ensembleDisplay.keepViewOnce = true;
                long t0 = System.currentTimeMillis();
                reloadPicks(true);
                long dt = System.currentTimeMillis() - t0;
            } else {
                ensembleDisplay.revalidatePlots();
            }
            if (saved) {
                basemap.refresh(true);
            }
            if (notify) {
                Broadcaster.broadcast(BroadcastEvent.PicksChanged, this, dataset);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Central dispatcher for sub-widget and handler notifications. It matches the source by
     * identity in a fixed order and stops at the first match. FBP_User is set as the user pick
     * column on every call before dispatch.
     */
    public void onChange(Object source, Object data) {
        try {
            PickerKeyBindings keys = PickerKeyBindings.getInstance();
            keys.userHeaderKey = "FBP_User";
            AssignmentMode plane = pickPlaneCombo.getSelectedPlane();
            if (source == displayTypeRadio) {
                redrawEnsemble(true);
                return;
            }
            if (source == columnCombo) {
                reloadSelected(true);
                return;
            }
            if (source == offsetProfileNavigation) {
                selectProfile();
                return;
            }
            if (source == inlineCrosslineNavigation) {
                selectInlineCrossline();
                return;
            }
            if (offsetProfileNavigation != null && source == offsetProfileNavigation.getAzimuthSelector()) {
                refreshOffsetSelection();
                return;
            }
            if (inlineCrosslineNavigation != null && source == inlineCrosslineNavigation.getAzimuthSelector()) {
                refreshOffsetSelection();
                return;
            }
            if (source == offsetBinNavigation) {
                reloadOffsetBins();
                return;
            }
            if (source == PickerKeyBindings.getInstance()) {
                registerHandlers();
                return;
            }
            if (source == traceBackground) {
                redrawEnsemble(true);
                return;
            }
            if (source == visibleTraceSelector) {
                saveOptions();
                redrawEnsemble(true);
                return;
            }
            // Navigator events count only when their plane is selected, so the hidden navigator
            // tab cannot load a gather.
            if (receiverNavigation == source && plane == AssignmentMode.Receiver) {
                selectReceiver();
                return;
            }
            if (shotNavigation == source && plane == AssignmentMode.Shot) {
                selectShot();
                return;
            }
            if (source == basemapCursorHandler) {
                handleUserEvent(basemapCursorHandler);
                return;
            }
            if (source == cursorHandler) {
                handleUserEvent(cursorHandler);
                return;
            }
            // Line and polygon handlers act only once the shape is committed and no longer
            // rubber-banding; a successful edit is saved and broadcast.
            if (source == lineHandler) {
                if (lineHandler.rubberBanding)
                    return;
                if (!lineHandler.committed)
                    return;
                if (keys.applyPolygonEdit(lineHandler, pickEnsemble, dataset))
                    commitPicks(true, false);
                return;
            }
            if (source == closedLineHandler) {
                if (closedLineHandler.rubberBanding)
                    return;
                if (!closedLineHandler.committed)
                    return;
                if (keys.handlePolygon(closedLineHandler, pickEnsemble, dataset))
                    commitPicks(true, false);
                return;
            }
            // Mouse moves recenter the basemap on the processed ensemble's centre. With move
            // tracking, they also show the trace under the cursor in the frequency panel.
            if (source == mouseMoveHandler) {
                if (pickEnsemble != null && mouseMoveHandler != null) {
                    Trace trace = pickEnsemble.getTrace(mouseMoveHandler.traceIndex);
                    basemap.centerOn(pickEnsemble.centerX, pickEnsemble.centerY);
                    if (traceFrequency.isMoveTracking())
                        traceFrequency.setTrace(trace);
                    return;
                }
                return;
            }
            // In scroll mode, positive wheel rotation scrolls right by 0.1 and negative scrolls
            // left. In zoom mode, negative zooms in by 0.8 and positive zooms out by 1.2 around
            // the wheel position.
            if (source == wheelTracker && pickerGizmo.isScrollMode()) {
                if (wheelTracker.wheelRotation > 0)
                    ensembleDisplay.scrollRight(0.1);
                if (wheelTracker.wheelRotation < 0)
                    ensembleDisplay.scrollLeft(0.1);
                return;
            }
            if (source == wheelTracker && pickerGizmo.isZoomMode()) {
                if (wheelTracker.wheelRotation < 0)
                    ensembleDisplay.zoomAt(wheelTracker.worldX, 0.8);
                if (wheelTracker.wheelRotation > 0)
                    ensembleDisplay.zoomAt(wheelTracker.worldX, 1.2);
                return;
            }
            if (source == secondaryClickHandler) {
                return;
            }
            // With click tracking, the frequency panel shows the trace last reported by
            // mouseMoveHandler.
            if (source == primaryClickHandler) {
                if (traceFrequency.isClickTracking()) {
                    Trace trace = pickEnsemble.getTrace(mouseMoveHandler.traceIndex);
                    traceFrequency.setTrace(trace);
                }
                // A control-click only notifies the nearest shot or receiver and makes no pick.
                if (primaryClickHandler.ctrlDown) {
                    PickerKeyBindings.notifyNearestShotReceiver(this, pickEnsemble, primaryClickHandler.traceIndex);
                    return;
                }
                if (keys.handleClick(primaryClickHandler, pickEnsemble, dataset, false))
                    commitPicks(true, false);
                return;
            }
            // Geometry correction and pen strokes pass force true, so their picks are saved even
            // when the dirty flag is not set.
            if (source == geometryCorrection) {
                commitPicks(true, true);
                return;
            }
            if (source == dragLine) {
                if (dragLine.dragging)
                    return;
                if (keys.handlePenStroke(dragLine, pickEnsemble, dataset))
                    commitPicks(true, true);
                return;
            }
            if (source == displayOptions) {
                saveOptions();
                return;
            }
            if (source == pickDisplay) {
                saveOptions();
                redrawEnsemble(false);
                return;
            }
            // Saves the axis choice, chooses wiggles or image from even spacing and display type,
            // sets the axis header, and redraws fully.
            if (source == axisSelector) {
                saveOptions();
                ensembleDisplay.showWiggles = true;
                ensembleDisplay.showTraceImage = false;
                if (axisSelector.isEvenSpacing()) {
                    if (displayTypeRadio.getSelectedIndex() == 0) {
                        ensembleDisplay.showWiggles = false;
                        ensembleDisplay.showTraceImage = true;
                    }
                    ensembleDisplay.setHeaderType(HeaderType.UniformSpacing);
                } else {
                    ensembleDisplay.setTitle(axisSelector.getAxisHeaderTable(), axisSelector.getAxisHeaderColumn());
                    ensembleDisplay.setHeaderType(HeaderType.TraceHeader);
                }
                redrawEnsemble(true);
                return;
            }
            if (source == horizontalLock) {
                saveOptions();
                ensembleDisplay.setViewportY(horizontalLock.isLocked(), horizontalLock.getMin(), horizontalLock.getMax());
                return;
            }
            if (source == timeLock) {
                saveOptions();
                ensembleDisplay.setViewportX(timeLock.isLocked(), timeLock.getMin(), timeLock.getMax());
                return;
            }
            // A changed correlation picker reloads the whole shot, since the number of shots to
            // mix is read only while selectShot loads; other changes only rerun the sequence on
            // the current group. A batch request is handled separately and can follow the reload.
            if (source == workerSequence) {
                if (workerSequence.state.changed) {
                    boolean correlationPicker = false;
                    if (workerSequence.state.worker instanceof EnsembleWorker changedWorker
                            && changedWorker.getTypeName().equals("EnsembleWorker_shot_correl_fb_pick"))
                        correlationPicker = true;
                    if (correlationPicker)
                        selectShot();
                    else
                        reloadEnsemble(false);
                }
                if (workerSequence.state.batchPickRequested)
                    launchBatchPicker(data);
                return;
            }
            // New grouping options rebuild the selector list and start again at group 0.
            if (source == groupController) {
                saveOptions();
                groupSelector.setGroups(groupController.getGroups(), false);
                selectGroup(0);
                return;
            }
            if (source == groupSelector) {
                saveOptions();
                selectGroup(groupSelector.getSelectedIndex());
                return;
            }
            // A plane change resets the plane-aware widgets, then loads the gather chosen in
            // columnCombo for the new plane.
            if (source != pickPlaneCombo)
                return;
            syncWithPlane(true);
            reloadSelected(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds a three-column table with one row per header column of pickEnsemble: group, name, and
     * the trace's value at the same index. For example, if column 0 is Trace Offset with value 250
     * on this trace, row 0 reads Trace, Offset, 250. The trace must come from pickEnsemble for the
     * indices to match; null is returned on failure.
     */
    protected AbstractTableModel buildHeaderTableModel(Trace trace) {
        try {
            TraceHeader headers = pickEnsemble.getHeaderTable();
            MemoryDataTable memory = new MemoryDataTable();
            memory.setName("Header");
            int tableField = memory.addColumn("Table", DataType.Text);
            int columnField = memory.addColumn("Column", DataType.Text);
            int valueField = memory.addColumn("Value", DataType.Double);
            for (int i = 0; i < headers.size(); i++) {
                String table = headers.getColumn(i).group;
                String column = headers.getColumn(i).name;
                memory.addRow();
                memory.setValue(i, tableField, table);
                memory.setValue(i, columnField, column);
                memory.setValue(i, valueField, trace.getHeaderValues().getDouble(i));
            }
            return new EditableHeaderTableModel(memory);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }

    }

}
