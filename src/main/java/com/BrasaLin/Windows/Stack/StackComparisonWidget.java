/*
 * Compares saved stacks of the selected profile side by side and builds new stacks from its
 * gathers. The left side holds five option cards and the right side holds a four-plot stacked
 * display. Each plot slot's combo names a stack on the current profile; loadPlot reads it, adds
 * pick headers, optionally despikes, compresses and applies AGC, and updateDisplay sends the first
 * N slots to the display. To build a stack, each bin gather is loaded, given headers and offsets,
 * run through the processing sequence, optionally shifted by shot plus receiver statics, stacked
 * with the velocity at the bin position, and saved. The constructor must build the left panel
 * before the right one.
 */
package com.BrasaLin.Windows.Stack;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.SpectrumAnalyzer;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AGC;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AmplitudeSquasher;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_CrudeDespike;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.*;
import com.BrasaLin.Windows.Refraction.Picking.PickerGizmoWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.database.Database;
import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.grid3.GatherProcessor;
import com.BrasaLin.grid3.VelocityField;
import com.BrasaLin.grid3.VelocityVersions;
import com.BrasaLin.survey.PickerKeyBindings;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Event sources are told apart by reference: checkboxes, text fields and buttons reach
 * actionPerformed, the plot-count combo reaches itemStateChanged, and stack combos, the version
 * combo and the axis locker reach onChange.
 */
public class StackComparisonWidget extends JSplitPane implements
        ActionBroadcaster.ChangeListener2,
        Broadcaster.BroadcastListener,
        ActionListener,
        ItemListener
{

    /**
     * Holds the five panels built in createTabbedPanel, so it exists before any of them.
     */
    protected BitmapCardWidget basemapCards = new BitmapCardWidget();
    /**
     * Assigned in createTabbedPanel before createSequenceHelpPanel adds it to its panel, so it is
     * null until then.
     */
    protected Sequence_MainWidget sequenceWidget;
    protected JLabel qcStatusLabel = new JLabel("Gravity/stack QC options not applied");

    //BEGIN wiggles

    protected Java2D_EnsembleDisplayOptionsWidget traceDisplayOptions;
    /**
     * Taken from sequenceWidget; createStacks and createSingleStack initialize it once per profile
     * and then run a copy of every nonempty gather through it.
     */
    protected EnsembleSource processingSequence;
    protected PickerGizmoWidget pickerGizmo;

    /**
     * Built with four plots, and plot index i in this widget is always the index of plotSlots
     * entry i.
     */
    protected Java2D_VertStackedEnsembleDisplayWidget stackedDisplay;
    /**
     * Its lock state and range are copied into the display's x viewport by onChange.
     */
    protected Java2D_AxisLocker axisLocker;
    protected JCheckBox traceWiggleBox;
    protected JCheckBox agcBox;
    protected JTextField agcWindowField;
    protected JCheckBox despikeBox;
    protected JCheckBox compressionBox;
    protected JCheckBox interpolateBox;
    //END wiggles

    //BEGIN stack

    protected JLabel profileLabel = new JLabel("NOT SELECTED", SwingConstants.CENTER);
    /**
     * updateProfileLabel enables this only while a profile is selected.
     */
    protected JButton createStackButton;
    protected JButton createAllButton;
    /**
     * createStacks sanitizes this text and appends an underscore only when the result is nonempty.
     */
    protected JTextField stackPrefixField = new JTextField("Name");
    /**
     * Shows "Profile p of n" during a batch run and is blanked when the run ends.
     */
    protected JLabel profileStatusLabel = new JLabel(" ");
    /**
     * Shows the version and statics name of the current batch step.
     */
    protected JLabel stepStatusLabel = new JLabel(" ");

    /**
     * Used exactly as typed, after profile.validateStackName accepts it.
     */
    protected JTextField stackNameField = new JTextField("");
    /**
     * The stack builders pass this field, with the two offset fields below, to
     * NumberParser.parseDouble and then to GatherProcessor.stackTraces.
     */
    protected JTextField mutePercentField = new JTextField("25");
    protected JTextField minOffsetField = new JTextField("0");
    protected JTextField maxOffsetField = new JTextField("7000");
    /**
     * Its change broadcasts reach onChange, which rebuilds staticsCombo for the chosen version.
     */
    protected ComboStringListWrapper versionCombo = new ComboStringListWrapper();
    /**
     * Index 0 is always the "Do not apply statics" entry added by refreshStaticsColumns;
     * createSingleStack applies statics only for index 1 or more.
     */
    protected ComboStringListWrapper staticsCombo = new ComboStringListWrapper();
    protected JButton reloadButton;

    /**
     * Its maximum is reset to the bin count of each profile before its gathers are stacked.
     */
    protected JProgressBar progressBar = new JProgressBar();
    protected int maxProgress = 100;
    //END stack

    protected SpectrumAnalyzer spectrumAnalyzer = new SpectrumAnalyzer();
    protected float[] timeSamples = new float[10];
    /**
     * Created in createStackPanel; its selected version picks the model out of velocityFields for
     * both stack builders.
     */
    protected VelocityVersionSelectionWidget velocityVersionWidget;
    /**
     * Null means no profile is selected; updateDisplay and updateProfileLabel check for that and
     * return early.
     */
    protected ProfileLine currentProfile = null;

    public ProfileLine getCurrentProfile() {
        return currentProfile;
    }

    /**
     * Stores the profile and then runs updateProfileLabel, which for a non-null profile reloads
     * every plot slot's stack list and redraws; failures are only logged.
     */
    public void setCurrentProfile(ProfileLine profile) {

        try {
            currentProfile = profile;
            updateProfileLabel();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * State for one plot row: the stack chosen for it, the data loaded for it, and the mouse
     * handlers that refreshPickMode installs on its plot.
     */
    protected class PlotSlot
    {
        /**
         * Lists the stacks saved on the current profile; its change broadcast makes onChange load
         * and show that stack in this slot.
         */
        public ComboStringListWrapper stackCombo = new ComboStringListWrapper();
        /**
         * Set by loadPlot and cleared whenever the stack lists are rebuilt or no profile is
         * selected.
         */
        public DataSet plotEnsemble = null;
        /**
         * Installed by refreshPickMode only while the pick mode is ControlPointAdd or
         * ControlPointKill; wiggleHandler is installed otherwise.
         */
        public MultiLineSegments controlPointHandler = new MultiLineSegments();
        public CursorTrackHandler traceSelectHandler = new CursorTrackHandler();
        public ClickConsumer wiggleHandler = new ClickConsumer(1);
        public ClickConsumer timeHandler = new ClickConsumer(2);
    }
    /**
     * Filled with four slots in createSelectionPanel; slot order matches plot order in
     * stackedDisplay.
     */
    protected ArrayList<PlotSlot> plotSlots = new ArrayList<PlotSlot>();
    /**
     * Holds the entries "1" to "4", so selected index k means k + 1 visible rows.
     */
    protected JComboBox<String> plotCountCombo = new JComboBox<>();
    /**
     * Name of the float trace header and the marker that loadPlot adds to every loaded stack.
     */
    public String pickEventKey = "EventPickTime";
    protected String lastStackName;
    /**
     * Fetched first in the constructor because createStacks and createSingleStack look velocity
     * models up in it.
     */
    protected VelocityVersions velocityFields;

    /**
     * Builds both panels, fills the version and statics combos, registers for broadcasts and binds
     * the mouse handlers; any failure is logged and leaves the widget partly built.
     */
    public StackComparisonWidget()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            velocityFields = RefractionProject.getInstance().getVelocityVersions();
            // The left panel must be built first. createDisplayPanel hands traceDisplayOptions to
            // the display, and createTabbedPanel is what creates it.
            setLeftComponent(createTabbedPanel());
            setRightComponent(createDisplayPanel());
            // Runs only after both panels exist, since it touches createStackButton and, through
            // refreshPlotSlots, stackedDisplay.
            updateProfileLabel();
            // Fills versionCombo and then the statics list for its selected version.
            reloadVersions();
            Broadcaster.getInstance().addListener(this);
            PickerKeyBindings.getInstance().getSettings().addListener(this);
            // Installs each slot's handlers on the display for the pick mode in force now.
            refreshPickMode();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Sources are matched by identity. A stack combo in slot i triggers loadPlot for that slot
     * only and then updateDisplay(false), which redraws without reloading the other slots; for
     * example a change in slot 2 reloads only plot 2.
     */
    public void onChange(Object source, Object extra) {
        try {
            if (source == versionCombo) {
                refreshStaticsColumns();
            }
            else if (source == PickerKeyBindings.getInstance()) {
                refreshPickMode();
            }
            else {
                boolean found = false;
                for (int i = 0; i < plotSlots.size(); i++) {
                    if (source == plotSlots.get(i).stackCombo) {
                        loadPlot(plotSlots.get(i).stackCombo.getSelectedString(), i);
                        updateDisplay(false);
                        found = true;
                        break;
                    }
                }
                // The axis locker is checked only when no stack combo matched the source.
                if (!found) {
                    if (source == axisLocker) {
                        stackedDisplay.setViewportX(axisLocker.isLocked(), axisLocker.getMin(), axisLocker.getMax());
                    }
                }
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds the stacked display with four plots and two visible rows. setVisiblePlotCount gives
     * plot 0 a count of 1 and plots 1 to 3 a count of 0. On an exception this returns null, which
     * then becomes the right component.
     */
    protected JComponent createDisplayPanel()
    {
        try {
            // The four plots here must match the four slots made in createSelectionPanel.
            stackedDisplay = new Java2D_VertStackedEnsembleDisplayWidget(4);
            stackedDisplay.setVisibleRows(2);
            stackedDisplay.headerLevel = 0;
            stackedDisplay.setVisiblePlotCount(0, 1);
            stackedDisplay.setPlotTitles(0, 0, "Interpolated", "Elevation");
            // Starts in image mode; updateDisplay later sets the two flags to opposite values from
            // traceWiggleBox.
            stackedDisplay.showTraceImage = true;
            stackedDisplay.showWiggles = false;
            stackedDisplay.setPlotStyle(true, Color.BLACK, 2);
            stackedDisplay.setOptionsWidget(traceDisplayOptions);

            stackedDisplay.setVisiblePlotCount(0, 1);
            for (int i = 1; i < 4; i++) {
                stackedDisplay.setVisiblePlotCount(i, 0);
            }
            return stackedDisplay;
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Builds the card for making stacks: velocity version, stack name, version, statics column and
     * offset limits feed createSingleStack, and the batch section feeds createStacks. It assigns
     * createStackButton and velocityVersionWidget, which later code uses.
     */
    protected JComponent createStackPanel()
    {
        try {
            LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            velocityVersionWidget = new VelocityVersionSelectionWidget(this);
            widget.addComponent(velocityVersionWidget, 0);
            widget.addComponent(new JLabel("<HTML>The new stack will be created using the processing sequence   defined in this window and the velocity function defined in " +
                    "the \"Velocity picker\" window</HTML>"), 0);
            widget.addSpacing(12);

            GridLayoutWidget stackGrid = widget.addGrid(0, 0);
            reloadButton = new JButton("Reload versions/columns");
            reloadButton.addActionListener(this);
            // Lets onChange rebuild the statics list whenever another version is chosen.
            versionCombo.getBroadcaster().addListener(this);

            int row = 0;

            stackGrid.addRow(row++, new JLabel("Stack name"), stackNameField);
            stackGrid.addRow(row++, new JLabel("Version name"), versionCombo);
            stackGrid.addRow(row++, new JLabel("Statics column"), staticsCombo);
            stackGrid.addRow(row++, new JLabel(" "), reloadButton);
            stackGrid.addRow(row++, new JLabel("Stretch mute %"), mutePercentField);
            stackGrid.addRow(row++, new JLabel("Minimum offset"), minOffsetField);
            stackGrid.addRow(row++, new JLabel("Maximum offset"), maxOffsetField);
            // Its action reaches actionPerformed, which calls createSingleStack.
            createStackButton = widget.addButton("Create new stack", this, 0);
            widget.addComponent(progressBar, 0);
            widget.addSpacing(10);

            LinearLayoutWidget batchWidget = widget.addVerticalPanel(0, "Batch stack options", 0);
            batchWidget.addComponent(new JLabel("This process uses the above offset limits"), 0);
            batchWidget.addLabeled(new JLabel("Stack prefix:"), 0, stackPrefixField, 4);
            // Its action reaches actionPerformed, which calls createStacks.
            createAllButton = batchWidget.addButton("Create stacks for all profiles and statics fields", this, 0);
            batchWidget.addLabeled(profileStatusLabel, 4, stepStatusLabel, 4);

            widget.setPreferredSize(new Dimension(300, 1200));
            widget.setMaximumSize(new Dimension(300, 1200));
            LayoutHelper.applyLayout(widget, -2, null, true);
            return widget;
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

        return null;
    }

    /**
     * Builds the card for choosing what is shown: profile label, wiggle toggle, amplitude options,
     * AGC, header interpolation, plot count, one stack combo per slot, and the time-axis locker.
     * It also creates every PlotSlot and registers this widget with all of their combos and
     * handlers.
     */
    protected JComponent createSelectionPanel()
    {

        try {
            LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            String hint = "<HTML>Select the active profile in the \"Profile manager\" window</HTML>";

            LinearLayoutWidget profileWidget = widget.addVerticalPanel(0, "Selected profile", 0);
            profileLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            profileWidget.addComponent(profileLabel, 0);
            profileWidget.addSpacing(6);
            profileWidget.addComponent(new JLabel(hint), 0);

            traceWiggleBox = new JCheckBox("Display trace wiggles");
            traceWiggleBox.addActionListener(this);
            widget.addComponent(traceWiggleBox, 0);

            despikeBox = new JCheckBox("Apply simple despike");
            despikeBox.addActionListener(this);

            compressionBox = new JCheckBox("Data range compression");
            compressionBox.addActionListener(this);

            LinearLayoutWidget amplitudeWidget = widget.addVerticalPanel(3, "Stack amplitude modifications", 0);
            amplitudeWidget.addComponent(despikeBox, 0);
            amplitudeWidget.addComponent(compressionBox, 10);

            agcBox = new JCheckBox("Apply AGC");
            agcBox.addActionListener(this);
            agcWindowField = new JTextField("400");
            agcWindowField.addActionListener(this);
            LinearLayoutWidget agcWidget = widget.addVerticalPanel(3, "Apply AGC to stack", 0);
            agcWidget.addComponent(agcBox, 0);
            agcWidget.addComponent(new JLabel("Window (ms)"), 0);
            agcWidget.addComponent(agcWindowField, 10);

            interpolateBox = new JCheckBox("Interpolate headers");
            interpolateBox.addActionListener(this);
            LinearLayoutWidget headerWidget = widget.addVerticalPanel(3, "Interpolate shot/receiver database values", 0);
            headerWidget.addComponent(interpolateBox, 10);

            // This must equal the plot count passed to Java2D_VertStackedEnsembleDisplayWidget in
            // createDisplayPanel.
            int plotCount = 4;
            GridLayoutWidget selectWidget = widget.addGrid(0, "Select stacks", 0);
            int row = 0;
            selectWidget.addRow(row++, new JLabel("# plots visible"), plotCountCombo);
            // Each pass adds a slot row and the matching count entry, so entry k of plotCountCombo
            // is the text of k + 1.
            for (int i = 0; i < plotCount; i++) {
                PlotSlot slot = new PlotSlot();
                selectWidget.addRow(row++, new JLabel(String.format("Plot %d", i + 1)), slot.stackCombo);
                plotCountCombo.addItem(String.format("%d", i + 1));
                slot.stackCombo.getBroadcaster().addListener(this);
                plotSlots.add(slot);
                slot.wiggleHandler.addListener(this);
                slot.traceSelectHandler.addListener(this);
                slot.controlPointHandler.addListener(this);
                slot.timeHandler.addListener(this);
            }
            // Index 1 shows two plots, which matches setVisibleRows(2) in createDisplayPanel. The
            // item listener is added only afterwards, so this selection does not reach
            // itemStateChanged while stackedDisplay has not been built yet.
            plotCountCombo.setSelectedIndex(1);
            plotCountCombo.addItemListener(this);

            // Its change notifier reaches onChange, which copies the lock state and range into the
            // display.
            axisLocker = new Java2D_AxisLocker("Time lock", "Lock axis ");
            axisLocker.getChangeNotifier().addListener(this);
            axisLocker.showRange(250.0, 600.0);
            widget.addComponent(axisLocker, 0);

            widget.addSpacing(10);

            widget.setPreferredSize(new Dimension(300, 1200));
            widget.setMaximumSize(new Dimension(300, 1200));
            LayoutHelper.applyLayout(widget, -2, null, true);
            return widget;
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

        return null;
    }

    /**
     * No check is made on the selection state, so one change in the combo can run this twice, once
     * for the deselected item and once for the selected one. Each run sets the rows to index plus
     * one, for example index 2 gives three rows, and then reloads every slot with
     * updateDisplay(true).
     */
    @Override
    public void itemStateChanged(ItemEvent event)
    {
        try {
            if (event.getSource() != plotCountCombo) {
                return;
            }
            stackedDisplay.setVisibleRows(1 + plotCountCombo.getSelectedIndex());
            updateDisplay(true);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Reads the mouse mode from PickerKeyBindings, installs handlers on each plot and then binds
     * them on the display. It calls stackedDisplay first, so it must run after createDisplayPanel.
     */
    protected void refreshPickMode()
    {
        try {
            stackedDisplay.refreshPlots();
            PickerKeyBindings keys = PickerKeyBindings.getInstance();
            // Mode 1 stands for the two control-point modes; every other mode gives 0.
            int mode = (keys.mouseMode == PickerKeyBindings.PickerMode.ControlPointAdd || keys.mouseMode == PickerKeyBindings.PickerMode.ControlPointKill) ? 1 : 0;
            for (int i = 0; i < plotSlots.size(); i++) {
                PlotSlot slot = plotSlots.get(i);
                // For each slot, either the control-point handler or the wiggle handler is set
                // first, then the time handler and the trace-select handler, always in that order.
                if (mode != 0) {
                    stackedDisplay.setPlotHandler(i, slot.controlPointHandler);
                }
                else {
                    stackedDisplay.setPlotHandler(i, slot.wiggleHandler);
                }
                stackedDisplay.setPlotHandler(i, slot.timeHandler);
                stackedDisplay.setPlotHandler(i, slot.traceSelectHandler);
            }
            // Runs once after all slots have their handlers set.
            stackedDisplay.bindEventHandlers();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns the sorted names of columns found in both the Receiver and Shot tables whose
     * receiver-side name starts with "STATICS_". Names match across tables ignoring case, but the
     * prefix test is case-sensitive and uses the receiver spelling. For example receiver columns
     * STATICS_A and Elev with shot column statics_a give [STATICS_A]. On an exception it returns
     * null, and the calling methods then fail inside their own try blocks.
     */
    protected ArrayList<String> findStaticsFields(Database db)
    {
        try {
            ArrayList<String> receiverColumns = db.getColumnNames("Receiver");
            ArrayList<String> shotColumns = db.getColumnNames("Shot");
            Object types = null;
            System.gc();
            ArrayList<String> staticsList = new ArrayList<String>();
            // Statics columns must exist in both the receiver and the shot table
            for (String rec : receiverColumns) {
                boolean matchFound = false;
                for (String shot : shotColumns) {
                    // The inner loop keeps scanning after a match; a single match in the shot
                    // table is enough.
                    if (rec.equalsIgnoreCase(shot)) {
                        matchFound = true;
                    }
                }
                if (matchFound) {
                    if (rec.startsWith("STATICS_")) {
                        staticsList.add(rec);
                    }
                }
            }
            Collections.sort(staticsList);
            return staticsList;
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Rebuilds staticsCombo for the selected version and selects the placeholder at index 0, so a
     * version change always turns statics off until another column is chosen.
     */
    protected void refreshStaticsColumns()
    {
        try {
            String version = versionCombo.getSelectedString();
            ArrayList<String> staticsList = findStaticsFields(RefractionProject.getInstance().getDatabase(version));
            staticsList.add(0, "Do not apply statics");
            staticsCombo.setItems(staticsList);
            staticsCombo.setSelectedIndex(0);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Used at start-up and by the reload button, and always refreshes the statics columns
     * afterwards because they depend on the selected version.
     */
    protected void reloadVersions()
    {
        try {
            ArrayList<String> versions = RefractionProject.getInstance().listVersions();
            versionCombo.setItems(versions);
            refreshStaticsColumns();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Adds sequenceWidget, so it must run after createTabbedPanel has created it.
     */
    protected JComponent createSequenceHelpPanel()
    {
        try {
            LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            JLabel msgLabel = new JLabel("<HTML>The processing sequence is only used when creating new stacks.  You should not apply statics here - apply them using the options on the stack tab.</HTML>");
            msgLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            widget.addComponent(msgLabel, 0);
            widget.addSpacing(12);
            widget.addComponent(sequenceWidget, 10);
            return widget;
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

        return null;
    }

    /**
     * Loads the saved processing sequence, creates the display options widget, and builds the five
     * cards. Card building calls createSelectionPanel and createStackPanel, which create the plot
     * slots, plot-count combo and createStackButton that later steps use.
     */
    protected JComponent createTabbedPanel()
    {
        try {
            // The sequence file is kept in the project's GUI options path under a fixed name.
            String sequencePath = RefractionProject.getInstance().getGuiOptionsPath() + "/Stack_Comp.SequenceXML";

            pickerGizmo = new PickerGizmoWidget();
            sequenceWidget = new Sequence_MainWidget("Stack_Comp", EnsembleSource.RunMode.Interactive);
            sequenceWidget.loadSequence(sequencePath);
            processingSequence = sequenceWidget.getSequence();
            // A sequence with no workers gets an AGC worker followed by an RMS worker, so stacking
            // never runs with an empty sequence.
            if (processingSequence.getWorkerCount() < 1) {
                processingSequence.addWorker(new EnsembleWorker_AGC());
                processingSequence.addWorker(new EnsembleWorker_RMS());
            }

            // Must exist before createDisplayPanel runs, which passes it to the display.
            traceDisplayOptions = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
            LinearLayoutWidget wiggleWidget = LinearLayoutWidget.create(0, null);
            wiggleWidget.addComponent(traceDisplayOptions, 0);
            wiggleWidget.addSpacing(10);

            basemapCards.addCard(ToolbarIcon.Basemap, createSelectionPanel(), "Basemap");
            basemapCards.addCard(ToolbarIcon.Stack, createStackPanel(), "Create new stacks");
            basemapCards.addCard(ToolbarIcon.Sequence, createSequenceHelpPanel(), "Ensemble processing sequence");
            basemapCards.addCard(ToolbarIcon.Wiggle, wiggleWidget, "Display options");
            basemapCards.addCard(ToolbarIcon.PickControl, pickerGizmo, "Pick controls");
            basemapCards.setPreferredSize(new Dimension(300, 500));
            return basemapCards;
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Sets wiggle or image mode from traceWiggleBox, then sends the data of the visible slots to
     * the display and redraws. With refresh true every slot, visible or not, is reloaded from its
     * combo first. With no profile it clears every combo and slot and returns without redrawing.
     */
    protected void updateDisplay(boolean refresh)
    {

        try {
            stackedDisplay.showWiggles = traceWiggleBox.isSelected();
            // Wiggles and the trace image are never shown together.
            stackedDisplay.showTraceImage = !stackedDisplay.showWiggles;
            RefractionProject project = RefractionProject.getInstance();
            ProfileLine profile = currentProfile;
            if (profile == null) {
                for (int i = 0; i < plotSlots.size(); i++) {
                    plotSlots.get(i).stackCombo.setItems(new ArrayList<String>());
                    plotSlots.get(i).plotEnsemble = null;
                }
                return;
            }
            if (refresh) {
                for (int i = 0; i < plotSlots.size(); i++) {
                    loadPlot(plotSlots.get(i).stackCombo.getSelectedString(), i);
                }
            }
            for (int i = 0; i < plotSlots.size(); i++) {
                DataSet ensemble = plotSlots.get(i).plotEnsemble;
            }
            // Only the first selectedIndex + 1 slots are sent, for example two slots when "2" is
            // chosen.
            for (int i = 0; i <= plotCountCombo.getSelectedIndex(); i++) {
                DataSet ensemble = plotSlots.get(i).plotEnsemble;
                stackedDisplay.setData(i, ensemble);
            }
            stackedDisplay.setHeaderType(HeaderType.UniformSpacing);
            stackedDisplay.setBaselineStyle(Color.DARK_GRAY, 50.0);
            stackedDisplay.drawAll();
            stackedDisplay.updateView();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * One instance of each worker is shared by all plot slots and used again on every loadPlot
     * call.
     */
    protected EnsembleWorker_AGC agcWorker = new EnsembleWorker_AGC();
    protected EnsembleWorker_AmplitudeSquasher amplitudeSquasher = new EnsembleWorker_AmplitudeSquasher();
    protected EnsembleWorker_CrudeDespike despikeWorker = new EnsembleWorker_CrudeDespike();

    /**
     * Loads one stack into one slot and applies the amplitude options picked in the selection
     * panel. A null stack name clears that plot on the display and returns with slot.plotEnsemble
     * unchanged; a null load result is stored in the slot as is.
     */
    protected void loadPlot(String stack, int plotIndex)
    {
        try {
            RefractionProject project = RefractionProject.getInstance();
            ProfileLine profile = currentProfile;
            if (stack == null) {
                stackedDisplay.setData(plotIndex, (DataSet) null);
                return;
            }
            PlotSlot slot = plotSlots.get(plotIndex);
            DataSet ensemble = profile.loadStack(stack);
            if (ensemble != null) {
                EnsembleUtil.copyHeader(ensemble, "Trace", "Easting", "Trace", "CdpX");
                EnsembleUtil.copyHeader(ensemble, "Trace", "Northing", "Trace", "CdpY");
                // Every loaded stack gets the pick header column and a filled oval marker of the
                // same name.
                ensemble.getHeaders().addColumn("Trace", pickEventKey, DataType.Float);
                EnsembleUtil.fillHeader(ensemble, "Trace", pickEventKey, 0, -9999, 0);
                ensemble.getMarkers().addMarker(pickEventKey, Color.black, 5, MarkerShape.FilledOval);
                // Options apply in a fixed order: despike, then compression, then AGC; each time
                // the ensemble is replaced by the worker's getInput(0), which feeds the next step.
                if (despikeBox.isSelected()) {
                    despikeWorker.process(ensemble);
                    ensemble = despikeWorker.getInput(0);
                }
                if (compressionBox.isSelected()) {
                    amplitudeSquasher.process(ensemble);
                    ensemble = amplitudeSquasher.getInput(0);
                }
                if (agcBox.isSelected()) {
                    // The window comes from agcWindowField, whose starting text is 400.
                    double window = NumberParser.parseDouble(agcWindowField, 40.0, 20.0, 1000.0);
                    agcWorker.setWindow(window);
                    agcWorker.process(ensemble);
                    DataSet workEns = agcWorker.getInput(0);
                    agcWorker.process(workEns);
                    ensemble = agcWorker.getInput(0);
                }
            }
            slot.plotEnsemble = ensemble;
            if (ensemble != null && interpolateBox.isSelected()) {
                // Grid interpolation runs only for plot 0, whose title was set to "Interpolated"
                // in createDisplayPanel; the header copies after it run for every plot.
                if (plotIndex == 0) {
                    SurveyTools.interpolateColumnsOntoGrid(ensemble, "Interpolated", "Trace", "Easting", "Trace", "Northing");
                }
                EnsembleUtil.copyHeader(ensemble, "Trace", "Easting", "Trace", "CdpX");
                EnsembleUtil.copyHeader(ensemble, "Trace", "Northing", "Trace", "CdpY");
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Gives every slot combo the same list of stacks saved on the current profile, clears the
     * loaded data, and reloads and redraws through updateDisplay(true). Both stack builders call
     * it at the end, so a new stack appears in the combos.
     */
    protected void refreshPlotSlots()
    {
        try {
            RefractionProject project = RefractionProject.getInstance();
            ProfileLine profile = currentProfile;
            if (profile == null) {
                for (int i = 0; i < plotSlots.size(); i++) {
                    plotSlots.get(i).stackCombo.setItems(new ArrayList<String>());
                    plotSlots.get(i).plotEnsemble = null;
                }
                return;
            }
            ArrayList<String> stackList = profile.listStacks();
            for (int i = 0; i < plotSlots.size(); i++) {
                plotSlots.get(i).stackCombo.setItems(stackList);
                plotSlots.get(i).plotEnsemble = null;
            }
            updateDisplay(true);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Batch run: for every database version, every statics column from findStaticsFields plus a
     * pass without statics, and every profile in the project, it stacks all bins and saves the
     * result. The name is prefix, version and the statics name minus "STATICS_"; for example
     * prefix P, version V1 and column STATICS_ELEV give P_V1_ELEV.
     */
    protected void createStacks()
    {
        try {
            profileStatusLabel.setText(" ");
            stepStatusLabel.setText(" ");
            RefractionProject project = RefractionProject.getInstance();
            ArrayList<String> versions = RefractionProject.getInstance().listVersions();
            String prefix = NumberFormatter.sanitize(stackPrefixField.getText(), false);
            if (prefix.length() > 0) {
                prefix = prefix + "_";
            }
            String velocityName = velocityVersionWidget.getSelectedVersion();
            VelocityField velocity = velocityFields.getModel(velocityName);
            // A velocity field with no points stops the run before any stack is built.
            if (velocity.pointCount() < 1) {
                JOptionPane.showMessageDialog(null, "Stacking velocity field not picked", "Stacking velocity field not picked", JOptionPane.ERROR_MESSAGE);
                return;
            }
            double mute, minOffset, maxOffset;
            mute = NumberParser.parseDouble(mutePercentField, 25.0, 1.0, 100.0);
            minOffset = NumberParser.parseDouble(minOffsetField, 0.0, 0.0, 30000.0);
            maxOffset = NumberParser.parseDouble(maxOffsetField, 0.0, 0.0, 40000.0);
            float sampleInterval;
            int sampleCount;
            int profileCount = project.getProfileSet().size();

            // Declared outside the loops and reassigned for each statics column; they are read
            // only when applyStatics is true.
            DataTable staticsTable = null;
            IdFilter staticsFilter = null;
            int staticsColumn = 0;
            DataTable staticsReceiverTable = null;
            IdFilter staticsReceiverFilter = null;
            int staticsReceiverColumn = 0;

            for (int versionIndex = 0; versionIndex < versions.size(); versionIndex++) {
                String version = versions.get(versionIndex);
                Database db = RefractionProject.getInstance().getDatabase(version);
                ArrayList<String> staticsList = findStaticsFields(db);
                // Index -1 builds the stack without statics
                for (int staticsIndex = -1; staticsIndex < staticsList.size(); staticsIndex++) {
                    boolean applyStatics = false;
                    String statics = "NoStatics";
                    if (staticsIndex >= 0) {
                        applyStatics = true;
                        statics = staticsList.get(staticsIndex);
                        // Shot and receiver statics come from the same-named column, which
                        // findStaticsFields only lists when it exists in both tables.
                        String statement = String.format("SELECT ShotID, %s FROM Shot", statics);
                        staticsTable = db.queryTable("Shot", statement, ColumnNames.DEFAULT);
                        staticsFilter = staticsTable.getIdFilter();
                        staticsColumn = staticsTable.getColumnIndex(statics);
                        statement = String.format("SELECT ReceiverID, %s FROM Receiver", statics);
                        staticsReceiverTable = db.queryTable("Receiver", statement, ColumnNames.DEFAULT);
                        staticsReceiverFilter = staticsReceiverTable.getIdFilter();
                        staticsReceiverColumn = staticsReceiverTable.getColumnIndex(statics);
                    }
                    stepStatusLabel.setText(String.format("%s, %s", version, statics));
                    // The run happens inside the event handler, so paintImmediately is what lets
                    // the labels and progress bar change before the run ends.
                    stepStatusLabel.paintImmediately(0, 0, 333, 33);
                    String stackName = prefix + version + "_" + NumberFormatter.stripPrefix(statics, "STATICS_");
                    for (int p = 0; p < profileCount; p++) {
                        profileStatusLabel.setText(String.format("Profile %d of %d", p + 1, profileCount));
                        profileStatusLabel.paintImmediately(0, 0, 444, 33);
                        ProfileLine profile = project.getProfileSet().getProfile(p);
                        int gatherCount = profile.getBinCount();
                        sampleCount = profile.getSampleCount();
                        float sampleStart = 0.0f;
                        sampleInterval = profile.getSampleInterval();
                        // Velocity sampling is reset per profile because each profile has its own
                        // sample interval and count.
                        velocity.configure(sampleStart, sampleInterval, sampleCount);
                        GatherProcessor gather = new GatherProcessor();
                        DataSet stack = new DataSet();
                        progressBar.setMaximum(gatherCount);
                        // A failed initialize is only printed, and the profile is still stacked.
                        try {
                            processingSequence.initialize();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        boolean auditEnabled = processingSequence.isAuditEnabled();

                        for (int i = 0; i < gatherCount; i++) {
                            progressBar.setValue(i);
                            progressBar.paintImmediately(0, 0, 600, 30);
                            DataSet ens = new DataSet();
                            profile.loadGather(i, ens);
                            float[] stackF = null;
                            // A bin with no traces gets an all-zero trace of sampleCount samples,
                            // so the saved stack always has one trace per bin.
                            if (ens.getTraceCount() >= 1) {
                                project.attachHeaders(ens, false, false);
                                project.computeOffsets(ens);
                                // Missing offsets end the whole batch at once: nothing more is
                                // saved for this profile, and the status labels and progress bar
                                // keep their last values.
                                if (!ens.getHeaders().hasColumn("Trace", "Offset")) {
                                    JOptionPane.showMessageDialog(null, "Unable to compute offset - are coords okay?", "Cannot create stack", JOptionPane.ERROR_MESSAGE);
                                    return;
                                }
                                // Failures while recording the audit are ignored so they cannot
                                // stop stacking.
                                try {
                                    if (auditEnabled) {
                                        project.getAudit().getRecorder().record(ens);
                                    }
                                }
                                catch (Exception e) {
                                }
                                // The sequence gets a copy, so ens itself is not changed by it.
                                DataSet processed = processingSequence.process(ens.copy());
                                if (applyStatics) {
                                    int shotIdColumn = processed.getHeaders().getColumnIndex("Trace", "ShotID");
                                    int receiverIdColumn = processed.getHeaders().getColumnIndex("Trace", "ReceiverID");
                                    // Shot plus receiver statics for each trace
                                    for (int t = 0; t < processed.getTraceCount(); t++) {
                                        float time = 0.0f;
                                        Trace trace = processed.getTrace(t);
                                        // The trace's shift is its shot value plus its receiver
                                        // value, each found by ID in the queried tables; for
                                        // example 12.5 and 7.5 give a shift of 20.0.
                                        time += staticsTable.getFloat(staticsFilter.getRow(trace.getHeaderRow().getInt(shotIdColumn)), staticsColumn);
                                        time += staticsReceiverTable.getFloat(staticsReceiverFilter.getRow(trace.getHeaderRow().getInt(receiverIdColumn)), staticsReceiverColumn);
                                        trace.getSamples().setStaticShift(time);
                                    }
                                }
                                // The velocity function is interpolated at this bin's X and Y, so
                                // every bin is stacked with its own function.
                                stackF = gather.stackTraces(processed, velocity.interpolate(profile.getBinX(i), profile.getBinY(i)), sampleStart, sampleInterval, mute, minOffset, maxOffset);
                            }
                            else {
                                stackF = new float[sampleCount];
                            }
                            stack.addTrace().getSamples().setData(stackF, sampleCount);
                        }
                        // One stack is saved per profile for each version and statics pair.
                        profile.saveStack(stackName, stack, sampleStart, sampleInterval, sampleCount);
                    }
                }
            }
            profileStatusLabel.setText(" ");
            stepStatusLabel.setText(" ");
            progressBar.setValue(0);
            refreshPlotSlots();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds one stack for currentProfile, using the name, version and statics column chosen in
     * the stack panel, and follows the same per-gather steps as createStacks. A rejected name
     * makes it return without a message from this method.
     */
    protected void createSingleStack()
    {
        try {
            progressBar.setValue(0);
            RefractionProject project = RefractionProject.getInstance();
            ProfileLine profile = currentProfile;
            String stackName = stackNameField.getText();
            if (!profile.validateStackName(stackName)) {
                return;
            }
            float[] stackF;
            double mute, minOffset, maxOffset;
            mute = NumberParser.parseDouble(mutePercentField, 25.0, 1.0, 100.0);
            minOffset = NumberParser.parseDouble(minOffsetField, 0.0, 0.0, 30000.0);
            maxOffset = NumberParser.parseDouble(maxOffsetField, 0.0, 0.0, 40000.0);
            int gatherCount = profile.getBinCount();
            int sampleCount = profile.getSampleCount();
            float sampleStart = 0.0f;
            float sampleInterval = profile.getSampleInterval();

            String velocityName = velocityVersionWidget.getSelectedVersion();
            VelocityField velocity = velocityFields.getModel(velocityName);
            if (velocity.pointCount() < 1) {
                JOptionPane.showMessageDialog(null, "Stacking velocity field not picked", "Stacking velocity field not picked", JOptionPane.ERROR_MESSAGE);
                return;
            }

            velocity.configure(sampleStart, sampleInterval, sampleCount);
            GatherProcessor gather = new GatherProcessor();
            // Index 0 is the "Do not apply statics" entry, so any real column has index 1 or more.
            boolean applyStatics = (staticsCombo.getSelectedIndex() >= 1);
            DataTable staticsTable = null;
            IdFilter staticsFilter = null;
            int staticsColumn = 0;
            DataTable staticsReceiverTable = null;
            IdFilter staticsReceiverFilter = null;
            int staticsReceiverColumn = 0;

            if (applyStatics) {
                // Statics come from the version picked in versionCombo, which staticsCombo was
                // built from.
                String version = versionCombo.getSelectedString();
                String statics = staticsCombo.getSelectedString();
                Database db = RefractionProject.getInstance().getDatabase(version);
                String statement = String.format("SELECT ShotID, %s FROM Shot", statics);
                staticsTable = db.queryTable("Shot", statement, ColumnNames.DEFAULT);
                staticsFilter = staticsTable.getIdFilter();
                staticsColumn = staticsTable.getColumnIndex(statics);
                statement = String.format("SELECT ReceiverID, %s FROM Receiver", statics);
                staticsReceiverTable = db.queryTable("Receiver", statement, ColumnNames.DEFAULT);
                staticsReceiverFilter = staticsReceiverTable.getIdFilter();
                staticsReceiverColumn = staticsReceiverTable.getColumnIndex(statics);
            }
            DataSet stack = new DataSet();
            progressBar.setMaximum(gatherCount);
            try {
                processingSequence.initialize();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            boolean auditEnabled = processingSequence.isAuditEnabled();
            for (int i = 0; i < gatherCount; i++) {
                progressBar.setValue(i);
                progressBar.paintImmediately(0, 0, 600, 30);
                DataSet ens = new DataSet();
                profile.loadGather(i, ens);
                stackF = null;
                if (ens.getTraceCount() >= 1) {
                    project.attachHeaders(ens, false, false);
                    project.computeOffsets(ens);
                    // Missing offsets stop the build before anything is saved, and the progress
                    // bar keeps its last value.
                    if (!ens.getHeaders().hasColumn("Trace", "Offset")) {
                        JOptionPane.showMessageDialog(null, "Unable to compute offset - are coords okay?", "Cannot create stack", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    try {
                        if (auditEnabled) {
                            project.getAudit().getRecorder().record(ens);
                        }
                    }
                    catch (Exception e) {
                    }
                    DataSet processed = processingSequence.process(ens.copy());
                    if (applyStatics) {
                        int shotIdColumn = processed.getHeaders().getColumnIndex("Trace", "ShotID");
                        int receiverIdColumn = processed.getHeaders().getColumnIndex("Trace", "ReceiverID");
                        // Shot plus receiver statics for each trace
                        for (int t = 0; t < processed.getTraceCount(); t++) {
                            float time = 0.0f;
                            Trace trace = processed.getTrace(t);
                            time += staticsTable.getFloat(staticsFilter.getRow(trace.getHeaderRow().getInt(shotIdColumn)), staticsColumn);
                            time += staticsReceiverTable.getFloat(staticsReceiverFilter.getRow(trace.getHeaderRow().getInt(receiverIdColumn)), staticsReceiverColumn);
                            trace.getSamples().setStaticShift(time);
                        }
                    }
                    stackF = gather.stackTraces(processed, velocity.interpolate(profile.getBinX(i), profile.getBinY(i)), sampleStart, sampleInterval, mute, minOffset, maxOffset);
                }
                else {
                    // An empty bin still adds an all-zero trace, so trace index matches bin index
                    // in the saved stack.
                    stackF = new float[sampleCount];
                }
                stack.addTrace().getSamples().setData(stackF, sampleCount);
            }
            profile.saveStack(stackName, stack, sampleStart, sampleInterval, sampleCount);
            progressBar.setValue(0);
            refreshPlotSlots();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Sends each control to its action by source identity; the three amplitude boxes, the
     * interpolation box and the AGC field all reload every slot through updateDisplay(true).
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        try {
            if (event.getSource() == createAllButton) {
                createStacks();
            }
            else if (event.getSource() == traceWiggleBox) {
                // The wiggle box rebuilds the stack lists as well, and reloads and redraws through
                // refreshPlotSlots.
                refreshPlotSlots();
            }
            else if (event.getSource() == interpolateBox) {
                updateDisplay(true);
            }
            else if (event.getSource() == agcBox || event.getSource() == compressionBox || event.getSource() == despikeBox) {
                updateDisplay(true);
            }
            else if (event.getSource() == agcWindowField) {
                updateDisplay(true);
            }
            else if (event.getSource() == reloadButton) {
                reloadVersions();
            }
            else if (event.getSource() == createStackButton) {
                createSingleStack();
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Shows the selected profile's name in blue and reloads the plot slots. With no profile it
     * disables createStackButton, shows a red message and returns, leaving the slots as they were.
     */
    public void updateProfileLabel()
    {
        try {
            RefractionProject project = RefractionProject.getInstance();
            ProfileLine profile = currentProfile;
            if (profile == null) {
                createStackButton.setEnabled(false);
                profileLabel.setForeground(Color.red);
                profileLabel.setText("No profile selected");
                return;
            }
            createStackButton.setEnabled(true);
            profileLabel.setForeground(Color.blue);
            profileLabel.setText(profile.getProfileName());
            refreshPlotSlots();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Receives events from the Broadcaster registered in the constructor; the body takes no
     * action, so they change nothing here.
     */
    public void onBroadcast(Broadcaster.BroadcastEvent event, Object extra, Object selection)
    {
    }
}
