/*
 * Builds, saves, shows and edits per-shot and per-receiver stacked traces for refraction work. To
 * build them, createStacks reads the project's traces in chunks of 10000 and runs each chunk
 * through the interactive processing sequence. Each live, unkilled trace is then interpolated into
 * a StackData held in shotStacks or recStacks by id, and each stack is divided by its fold and
 * written to Stack.shot and Stack.rec. For viewing, the stacks are grouped by line, count, inline
 * or crossline, and the chosen group is copied into the shared gather DataSet for the display.
 * Picks go back into the local shot or receiver table, and nodes flagged in ExternalMod are
 * restacked one at a time with the sequence saved at creation.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.TraceData;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.Broadcaster.BroadcastListener;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.data.MarkerSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.Ensemble.Worker.DelayTime.EnsembleWorker_DelayTimeShifts;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_Eikonal3D;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_TomoVNS;
import com.BrasaLin.Ensemble.Worker.EnsembleWorkerSequenceIO;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragLine;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Refraction.Picking.PickerBasemapWidget;
import com.BrasaLin.Windows.Refraction.Picking.PickerGizmoWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.survey.tomo.TomoModel;
import com.BrasaLin.survey.PickerKeyBindings;
import com.BrasaLin.survey.PickerKeyBindings.PickerAction;
import com.BrasaLin.survey.PickerKeyBindings.PickerMode;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.graphics.ToolbarIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Abstract horizontal split pane with the option cards on the left and the stack display plus
 * basemap on the right. Subclasses supply receiverPicksChanged and shotPicksChanged, which
 * storePicks calls after it writes picks to the tables. Every listener interface it implements is
 * served by one handler, which works out what happened by comparing the event source with this
 * widget's own fields.
 */
abstract public class SolutionStacksWidget extends JSplitPane implements ChangeListener2, BroadcastListener, Java2D_VertStackedEnsembleDisplayWidget.StackChangeListener, PickerBasemapWidget.Listener, ActionListener, ItemListener, ListSelectionListener {

    //--------------------------------------------------------------------------
    // stack file magic number

    protected int magic = 2770071;

    //--------------------------------------------------------------------------
    // decimted stack gather we're building

    protected double timeStart;                  // start time of decimated trace
    /**
     * Set by createStacks so that it falls on a whole sample, timeStart + timeStep * (sampleCount
     * - 1). It is also written to and read from each stack file header.
     */
    protected double timeEnd;                    // end time of decimated trace
    protected double timeStep;                   // time sample rate of decimated trace
    /**
     * Length of every freshly allocated StackData.samples array and the number of floats read for
     * entry versions 1000 to 1002. loadStacks overwrites it from the file header before it reads
     * any entry, and the constructor loads the receiver file last, so the receiver header's values
     * are the ones kept.
     */
    protected int sampleCount;                   // number of samples in decimated output trace
    /**
     * 1-based branch number: createStacks sets it to branchCombo's index plus one, and loadStacks
     * reads it from the file header. accumulateBranch builds its shift column name from this
     * field, and the status label shows it.
     */
    protected int branch; // the branch we're building stacks for

    //--------------------------------------------------------------------------
    // accumulated decimated trace class

    protected class StackData {
        /**
         * Key of this stack in shotStacks or recStacks, matching a ShotID or ReceiverID value in
         * the geometry tables.
         */
        public int id;                         // shot or receiver id
        /**
         * Number of traces added so far. addTraceToStack copies delay, scale and shift only while
         * this is below 1, and normalisation multiplies the sums by 1 / (fold + 1e-6).
         */
        public int fold;                       // number of traces in this stack
        public float[] samples;           // data samples
        /**
         * Starts at -9999, the same value the Pick columns are filled with on reset.
         * rebuildDisplay writes it to the FBP_User header and then overwrites that header with the
         * table's Pick value.
         */
        public float pick = -9999.0F; //manual pick
        /**
         * Taken from the first trace added (fold 0). accumulateBranch passes the trace's shot or
         * receiver branch column here, and accumulateTraces passes 0.
         */
        public double delay;                   // delay time for this geophone
        public double shift = 0.0;                   // shared pick time for this geophone
        /**
         * Polarity header value of the first trace added. A new object keeps 1.0 when it is read
         * from a version 1000 entry, which holds no scale.
         */
        public double scale = 1.0;                   // polarity of this geophone
        /**
         * Byte offset of this entry in its stack file, stored by loadStacks and writeStackFile
         * just before the entry is read or written. writeStack seeks to it. It stays -9999 until
         * one of those runs.
         */
        public long filePosition = -9999L;     // position of this stack in the stack file

        /**
         * Fields are filled in afterwards by populateStacks or read.
         */
        public StackData() {
        }

        //------------------------------------------------------------------------------
        public void reset() {
            // Zeroes fold and the first sampleCount samples so that a restack can sum again from
            // nothing. Delay, scale and shift are kept, but addTraceToStack replaces them when the
            // first new trace arrives because fold is then 0. An array shorter than sampleCount
            // throws, and the exception is logged here.
            try {
                fold = 0;
                for (int k = 0; k < sampleCount; k++)
                    samples[k] = 0;
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        //------------------------------------------------------------------------------
        public void read(RandomAccessFile f) throws Exception {
            try {
                // Each entry starts with its own copy of the outer class's magic int, so a bad
                // file offset is caught before any field is used.
                int magic = f.readInt();
                if (magic != SolutionStacksWidget.this.magic)
                    throw new Exception("magic != m_magic");

                // The version picks the layout. 1000 holds id, fold, delay and samples; 1001 adds
                // scale; 1002 adds shift; 1003 has the 1002 fields but compressed samples.
                int version = f.readInt();
                if (version == 1000) {
                    id = f.readInt();
                    fold = f.readInt();
                    delay = f.readDouble();
                    // Allocated from the outer sampleCount, which is why loadStacks must read the
                    // file header before the entries.
                    samples = new float[sampleCount];
                    for (int k = 0; k < sampleCount; k++)
                        samples[k] = f.readFloat();
                    return;
                }
                // The fields 1001 does not hold keep their current values, so shift stays 0.0 on a
                // new object.
                if (version == 1001) {
                    id = f.readInt();
                    fold = f.readInt();
                    delay = f.readDouble();
                    scale = f.readDouble();
                    samples = new float[sampleCount];
                    for (int k = 0; k < sampleCount; k++)
                        samples[k] = f.readFloat();
                    return;
                }
                if (version == 1002) {
                    id = f.readInt();
                    fold = f.readInt();
                    delay = f.readDouble();
                    scale = f.readDouble();
                    shift = f.readDouble();
                    samples = new float[sampleCount];
                    for (int k = 0; k < sampleCount; k++)
                        samples[k] = f.readFloat();
                    return;
                }
                // Compressed layout. The sample array is whatever FileUtils.readCompressed
                // returns, not an array sized from sampleCount.
                if (version == 1003) { // load compressed
                    id = f.readInt();
                    fold = f.readInt();
                    delay = f.readDouble();
                    scale = f.readDouble();
                    shift = f.readDouble();
                    samples = FileUtils.readCompressed(f);
                    return;
                }
                // Any version other than the four above ends the read with an exception.
                throw new Exception("Unrecognized version");
            } catch (Exception e) {
                // The exception is logged and rethrown, so loadStacks's catch drops the whole file
                // and returns an empty grid instead of a partly read one.
                ErrorLogger.log(e);
                throw (e);
            }
        }

        //---------------------------------------------------------------------
        // WRITE
        //---------------------------------------------------------------------

        public void write(RandomAccessFile f) {
            try {
                f.writeInt(SolutionStacksWidget.this.magic);
                // Entries are always written with version 1003: id, fold, delay, scale and shift,
                // then the compressed samples, which matches the reader's 1003 branch.
                int version = 1003;
                f.writeInt(version);
                if (version == 1000) {
                    f.writeInt(id);
                    f.writeInt(fold);
                    f.writeDouble(delay);
                    for (int k = 0; k < samples.length; k++)
                        f.writeFloat(samples[k]);
                }
                if (version == 1001) {
                    f.writeInt(id);
                    f.writeInt(fold);
                    f.writeDouble(delay);
                    f.writeDouble(scale);
                    for (int k = 0; k < samples.length; k++)
                        f.writeFloat(samples[k]);
                }
                if (version == 1002) {
                    f.writeInt(id);
                    f.writeInt(fold);
                    f.writeDouble(delay);
                    f.writeDouble(scale);
                    f.writeDouble(shift);
                    for (int k = 0; k < samples.length; k++)
                        f.writeFloat(samples[k]);
                }
                if (version == 1003) {  // compressed
                    f.writeInt(id);
                    f.writeInt(fold);
                    f.writeDouble(delay);
                    f.writeDouble(scale);
                    f.writeDouble(shift);
                    // Writes all of the array, whatever its length, not sampleCount values.
                    FileUtils.writeCompressed(f, samples, samples.length);
                }
            } catch (Exception e) {
                // Errors are only logged, so writeStackFile goes on to the next entry and records
                // its file position.
                ErrorLogger.log(e);
            }
        }

    }  // end class StackData

    //--------------------------------------------------------------------------
    // we keep an array of stacks that can be indexed by shot id or receiver id
    // this allows us to quickly find the stack we should be adding a trace into.

    protected SpatialGrid<StackData> shotStacks = new SpatialGrid<StackData>();
    /**
     * One stack per unkilled receiver put in by populateStacks. addTraceToStack ignores ids that
     * are not present, so a receiver that is missing here is never stacked.
     */
    protected SpatialGrid<StackData> recStacks = new SpatialGrid<StackData>();
    /**
     * Scratch copy of the trace being added. It is resized whenever a trace's sample count differs
     * from its length.
     */
    protected float[] workBuffer = new float[10];

    //------------------------------------------------------------------------------
    // grouping of the data for viewing purposes

    protected class StackGroup {
        public String label = "";
        /**
         * Stacks in display order. They are taken from shotStacks or recStacks by the build
         * methods, and restackShots and restackReceivers walk them.
         */
        public ArrayList<StackData> members = new ArrayList<StackData>();
    }

    ;

    /**
     * Index k here matches row k of groupList. rebuildGroups clears and refills it.
     */
    protected ArrayList<StackGroup> groups = new ArrayList<StackGroup>();
    /**
     * The one DataSet reused for whichever group is on screen. The pick handlers edit its FBP_User
     * header, and storeShotPicks and storeReceiverPicks read that header back.
     */
    protected DataSet gather = new DataSet();
    /**
     * Set by rebuildDisplay to the group on screen. Restacking walks only its members, so a
     * flagged node in another group waits until that group is shown.
     */
    protected StackGroup currentGroup = null;
    /**
     * Set to true only at the end of computeGridCoordinates, so a failed mapping is tried again on
     * the next rebuildGroups.
     */
    protected boolean geometryMapped = false;

    //--------------------------------------------------------------------------
    // TAB 1 - STACK CREATION WIDGETS

    protected JComboBox<String> branchCombo = new JComboBox<String>();

    /**
     * Parsed by createStacks with a default of -300 kept within -2000 to -100. The maximum field
     * defaults to 300 and is kept within 100 to 8000.
     */
    protected JTextField minTimeField = new JTextField("-300");
    protected JTextField maxTimeField = new JTextField("300");
    /**
     * Used only for tomography, general and VNS stacks. createStacks keeps the maximum at least
     * 100 above the minimum.
     */
    protected JTextField minOffsetField = new JTextField("1000");
    protected JTextField maxOffsetField = new JTextField("4000");
    /**
     * Has effect only when the project has a polygon; createStacks then skips shots and receivers
     * whose coordinates fall outside it.
     */
    protected JCheckBox stackInPolygonBox = new JCheckBox("Only stack shots/recs inside polygon");
    /**
     * When ticked, EnsembleUtil.removeMean runs on each chunk before the processing sequence.
     */
    protected JCheckBox zeroMeanBox = new JCheckBox("Force traces to have zero mean value");

    /**
     * actionPerformed calls createStacks when this is clicked, and createStacks disables the
     * button while it runs.
     */
    protected JButton createButton = new JButton("Create stacks");
    protected JProgressBar progressBar = new JProgressBar();

    /**
     * Created only for tomography and VNS stacks and null otherwise. An event source is never
     * null, so actionPerformed's comparisons with these then never match.
     */
    protected JButton convertButton;
    protected JButton restoreButton;

    /**
     * Placed in the layout only for delay-time stacks. When ticked, changed nodes in the shown
     * group are restacked without a key press.
     */
    protected JCheckBox autoRestackShotsBox = new JCheckBox("Automatically restack shots when geometry modified");
    protected JCheckBox autoRestackRecsBox = new JCheckBox("Automatically restack receivers when geometry modified");

    //--------------------------------------------------------------------------
    // TAB 2 - STACK VIEWING WIDGETS

    protected JLabel statusLabel = new JLabel(" ", SwingConstants.CENTER);

    /**
     * Index 0 is Shot and 1 is Receiver. Most methods branch on this index to pick the table, id
     * filter and stack grid.
     */
    protected JComboBox<String> planeCombo = new JComboBox<String>();
    /**
     * Indexes 0 to 3 are LineNumber, By count, Inline and Crossline, in the order rebuildGroups
     * dispatches on. Any higher index would go to the crossline builders.
     */
    protected JComboBox<String> groupingCombo = new JComboBox<String>();
    /**
     * Parsed with default 100 and kept between 20 and 10000 when grouping by count.
     */
    protected JTextField tracesPerGroupField = new JTextField("100");
    protected JButton applyGroupButton;
    /**
     * refreshSortColumns fills both combos with the column names of the selected plane's table.
     * Their text goes straight into the ORDER BY clause.
     */
    protected ComboStringListWrapper primarySortCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper secondarySortCombo = new ComboStringListWrapper();
    protected JButton reloadColumnsButton;
    protected LinearLayoutWidget sortLayout;

    /**
     * Placed under a heading that depends on the stack type. Its default is 50 for delay-time and
     * general stacks and -100 for tomography and VNS.
     */
    protected JTextField percentField = new JTextField("50");
    protected JButton clearPickButton;

    /**
     * The selected index is the number of header plots shown, 0 to 4, and is passed to
     * setVisiblePlotCount.
     */
    protected JComboBox<String> headerCountCombo = new JComboBox<String>();
    protected JList<String> groupList = new JList<String>();
    protected DefaultListModel<String> groupListModel = new DefaultListModel<String>();
    /**
     * True while code changes groupList's selection itself, so valueChanged does not start a
     * second refreshStacks. It starts true, so selections made during construction are ignored
     * until refreshGroupList sets it to false.
     */
    protected boolean suppressSelection = true;
    protected PickerGizmoWidget pickerGizmo;
    /**
     * Holds the four left-hand cards: stack creation, basemap/view options, display options and
     * pick controls.
     */
    protected BitmapCardWidget cardWidget = new BitmapCardWidget();

    //--------------------------------------------------------------------------
    // DISPLAY OPTIONS

    protected Sequence_MainWidget sequenceWidget;
    /**
     * The sequence being edited in sequenceWidget. It is used only while createStacks runs.
     */
    protected EnsembleSource ensemble; // for stack creation
    /**
     * The sequence that built the stacks on disk: ensemble.copy taken at creation, or the file
     * loaded in the constructor. Restacks run through it, so edits made afterwards in
     * sequenceWidget do not change them.
     */
    protected EnsembleSource stackEnsemble = null; // for the stacks
    /**
     * File in stackDir where createStacks saves stackEnsemble and the constructor reloads it.
     */
    protected String sequencePath = "";
    protected Java2D_VertStackedEnsembleDisplayWidget stackDisplay;
    protected Java2D_EnsembleDisplayOptionsWidget displayOptions;
    protected RadioPanel displayTypeRadio;

    /**
     * Basemap whose mode follows the plane. onStackChanged feeds it the displayed gather after
     * each redraw of plot 0.
     */
    protected PickerBasemapWidget basemapWidget;

    protected JButton pickColorButton;
    protected JColorChooser colorChooser;
    /**
     * Colour of the FBP_User pick markers, kept in the application settings under "srpick".
     */
    protected Color pickColor;

    // general stuff
    protected JTextField idField = new JTextField("");
    /**
     * This field, the point field and the index field, together with the ID field above, are
     * filled by showTableRow from the stack nearest the mouse.
     */
    protected JTextField lineField = new JTextField("");
    protected JTextField pointField = new JTextField("");
    protected JTextField indexField = new JTextField("");

    /**
     * Depends on the stack type: delay-time and general stacks live under the project path, and
     * tomography and VNS under the model root path.
     */
    protected String stackDir;            // location of saved shot stack files
    protected String shotStackFile;
    protected String recStackFile;

    //--------------------------------------------------------------------------
    // work with killed nodes

    protected JList<String> killedShotList = new JList<String>();
    protected DefaultListModel<String> killedShotModel = new DefaultListModel<String>();
    protected JButton unkillShotButton;

    protected JList<String> killedRecList = new JList<String>();
    protected DefaultListModel<String> killedRecModel = new DefaultListModel<String>();
    protected JButton unkillRecButton;

    //--------------------------------------------------------------------------
    // geometry manipulation

    protected String dbDir;            // location of master geometru database
    /**
     * Database kept apart from the project's geometry database. Only the Pick and ExternalMod
     * columns of the shot and receiver tables here are read or written.
     */
    protected String geometryDbPath;

    /**
     * Opened on geometryDbPath. Grouping queries and grid coordinates use getDatabase() instead,
     * which returns the project's geometry database.
     */
    protected Database database;
    protected DataTable receiverTable;
    /**
     * Maps a ReceiverID to its row in receiverTable and is used before every row read or write by
     * id.
     */
    protected IdFilter receiverIds;
    /**
     * Column indexes cached once by initReceiverTable. They stay valid only while receiverTable is
     * not reloaded.
     */
    protected int receiverIdCol;
    protected int receiverPickCol;
    protected int receiverExternalCol;
    protected DataTable shotTable;
    protected IdFilter shotIds;
    protected int shotIdCol;
    protected int shotPickCol;
    protected int shotExternalCol;
    /**
     * Boolean column marking a shot or receiver that changed elsewhere and is waiting to be
     * restacked.
     */
    protected String externalModColumn = "ExternalMod";

    //--------------------------------------------------------------------------
    // viewport lines of different types

    protected MultiLineSegments polyline = new MultiLineSegments();
    /**
     * Built with the flag true. The constructor draws it green and 3 pixels wide so it stands
     * apart from the pick polyline.
     */
    protected MultiLineSegments killPolyline = new MultiLineSegments(true);
    /**
     * Its events reach handleCursorEvent through onChange. It supplies mouse position, modifier
     * state and key bindings.
     */
    protected CursorTrackHandler cursorHandler = new CursorTrackHandler();
    protected MouseMoveHandler mouseMoveHandler = new MouseMoveHandler();
    /**
     * Reports first-button clicks to keys.handleClick in onChange. It is installed only when the
     * picker is not in a control-point mode.
     */
    protected ClickConsumer primaryClick = new ClickConsumer(MouseEvent.BUTTON1);
    protected ClickConsumer secondaryClick = new ClickConsumer(MouseEvent.BUTTON2);
    protected DragLine dragLine = new DragLine();

    //--------------------------------------------------------------------------
    // different types of stacks

    public static final int TYPE_DELAY_TIME = 1000;
    /**
     * Each type chooses the stack directory, the default sequence file, the starting workers and
     * which option rows are shown.
     */
    public static final int TYPE_TOMO = 2000; // for 3dtomo
    public static final int TYPE_GENERAL = 3000; // for custom processing
    public static final int TYPE_VNS = 4000;
    /**
     * Set by the constructor before any panel is built, because every create*Panel method reads
     * it.
     */
    protected int stackType = TYPE_DELAY_TIME;
    /**
     * Enabled only while grouping by count, the only grouping that uses its fields.
     */
    protected GridLayoutWidget groupOptionsLayout;

    //--------------------------------------------------------------------------
    // constructor

    public SolutionStacksWidget(int stackType) {
        // Starts the outer split; the option cards go left and the display pane right.
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            this.stackType = stackType;

            // stack directory has a geometry file with killed nodes
            RefractionProject project = RefractionProject.getInstance();
            // TYPE_TOMO and TYPE_VNS share one ShotRecStacks directory under the model root. A
            // type matching none of the four leaves stackDir null.
            if (this.stackType == TYPE_DELAY_TIME) {
                stackDir = FileUtils.getSubdirectory(project.getProjectPath(), "DelayTimeStacks");
            }
            if (this.stackType == TYPE_GENERAL) {
                stackDir = FileUtils.getSubdirectory(project.getProjectPath(), "GeneralShotrecStacks");
            }
            if (this.stackType == TYPE_TOMO) {
                stackDir = FileUtils.getSubdirectory(RefractionProject.getInstance().getModelRootPath(), "ShotRecStacks");
            }
            if (this.stackType == TYPE_VNS) {
                stackDir = FileUtils.getSubdirectory(RefractionProject.getInstance().getModelRootPath(), "ShotRecStacks");
            }

            // The local geometry database sits in a Database subfolder of the stack directory.
            dbDir = FileUtils.getSubdirectory(stackDir, "Database");
            geometryDbPath = dbDir + "/geometry.db";
            database = DatabaseHelper.open(RefractionProject.getInstance().getDatabaseSettings(), false, geometryDbPath);

            // The tables must be loaded before rebuildDisplay runs, because it reads picks from
            // shotTable or receiverTable.
            initReceiverTable();
            initShotTable();

            // load stack sequence that created the stacks (no need to open from here..)
            sequencePath = stackDir + "/LastStackSequenceSequenceXML";
            // Stays null when no saved sequence exists. restackShot and restackReceiver call
            // process on it, and their catch blocks log any exception and return false.
            stackEnsemble = null;
            if (FileUtils.exists(sequencePath)) {
                // The saved sequence is loaded into its own interactive source, kept apart from
                // the editable one in sequenceWidget.
                stackEnsemble = new EnsembleSource(EnsembleSource.RunMode.Interactive);
                EnsembleWorkerSequenceIO.loadSequence(stackEnsemble, sequencePath);
            }

            // load the saved shot and receiver stacks
            shotStackFile = stackDir + "/Stack.shot";
            recStackFile = stackDir + "/Stack.rec";
            // loadStacks also sets timeStart, timeEnd, timeStep, sampleCount and branch. The
            // receiver file is loaded second, so its header values are the ones that remain.
            shotStacks = loadStacks(shotStackFile);
            recStacks = loadStacks(recStackFile);

            //-------------------------------------- tabbed panels across left of main window
            setLeftComponent(createCardPanel());

            // Must follow createCardPanel, because the display pane passes displayOptions, created
            // there, to setOptionsWidget.
            setRightComponent(createStackDisplayPane());

            // Needs stackDisplay and basemapWidget to exist. It builds the groups and, through
            // refreshGroupList, draws the first group.
            rebuildGroups();

            // poly line tools
            killPolyline.lineColor = Color.GREEN;
            // The kill polyline is drawn green and 3 pixels wide so it differs from the pick
            // polyline.
            killPolyline.lineStroke = new BasicStroke(3.0F);

            // Every handler reports to onChange, which tells them apart by comparing the source
            // with these fields.
            killPolyline.addListener(this);
            polyline.addListener(this);
            primaryClick.addListener(this);
            secondaryClick.addListener(this);
            mouseMoveHandler.addListener(this);
            cursorHandler.addListener(this);
            dragLine.addListener(this);
            // Installs the plot-0 handlers for the current picker mouse mode. It runs again
            // whenever the key-binding settings report a change.
            updateMouseHandlers();

            // Broadcasts about kills, geometry, delay time, polarity and selection reach
            // onBroadcast.
            Broadcaster.getInstance().addListener(this);

            // listen for picker mode changes
            PickerKeyBindings.getInstance().getSettings().addListener(this);

            // Adds the small arrows that collapse either side of the outer split.
            setOneTouchExpandable(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //: initShotTable
    protected void initShotTable() {
        // After syncing the shot table, every Pick is set to -9999 and every ExternalMod to false
        // in the local database, so neither picks nor restack flags carry over from an earlier
        // session. The whole table is then loaded, and the id filter and column indexes are cached
        // for later row lookups.
        try {
            SurveyTools.syncShotTable(database);
            database.setDoubleColumn("Shot", "Pick", -9999.0);
            database.setBoolColumn("Shot", externalModColumn, false);

            // load the shot table
            shotTable = database.queryTable("Shot", "SELECT * FROM SHOT", 0);

            // Id-to-row lookup used by markShotModified, restackShot, restackShots and
            // storeShotPicks.
            shotIds = shotTable.getIdFilter();
            shotIdCol = shotTable.getColumnIndex("ShotID");
            shotPickCol = shotTable.getColumnIndex("Pick");
            shotExternalCol = shotTable.getColumnIndex(externalModColumn);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    //: initReceiverTable
    protected void initReceiverTable() {
        // The receiver version of initShotTable: it syncs, resets Pick to -9999 and ExternalMod to
        // false, loads every row and caches the filter and column indexes.
        try {
            SurveyTools.syncReceiverTable(database);
            database.setDoubleColumn("Receiver", "Pick", -9999.0);
            database.setBoolColumn("Receiver", externalModColumn, false);

            // load the receiver table
            receiverTable = database.queryTable("Receiver", "SELECT * FROM Receiver", 0);

            receiverIds = receiverTable.getIdFilter();
            receiverIdCol = receiverTable.getColumnIndex("ReceiverID");
            receiverPickCol = receiverTable.getColumnIndex("Pick");
            receiverExternalCol = receiverTable.getColumnIndex(externalModColumn);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    //------------------------------------------------------------------------------
    protected JComponent createStackDisplayPane() {
        // Builds the inner split with the stack display on the left and, on the right, tabs for
        // kill lists and selected-node properties above the basemap. A resize weight of 1.0 gives
        // all extra width to the display. Returns null after logging if any step throws.
        try {
            // widget to right
            JSplitPane t2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

            stackDisplay = new Java2D_VertStackedEnsembleDisplayWidget(1);
            stackDisplay.headerLevel = 0;
            // Two header plots, which matches headerCountCombo's default index 2.
            stackDisplay.setVisiblePlotCount(0, 2);
            stackDisplay.addListener(this);
            // The plots stay locked together so the header plots line up with the trace plot.
            stackDisplay.setPlotsLocked(true);
            // displayOptions must already exist here, which is why the constructor builds the card
            // panel first.
            stackDisplay.setOptionsWidget(displayOptions);

            LinearLayoutWidget t3 = LinearLayoutWidget.create(0, null);

            // property editor and basemap widgets
            JTabbedPane t4 = new JTabbedPane();

            // kill lists
            LinearLayoutWidget t5 = LinearLayoutWidget.createHorizontal(0, null);

            // Each kill list is paired with an unkill button. actionPerformed tells the buttons
            // apart by source.
            LinearLayoutWidget t6 = t5.addVerticalPanel(0, "Killed shots", 1);
            t6.addComponent(new JScrollPane(killedShotList), 1);
            unkillShotButton = t6.addButton("Unkill selected", this, 0);

            LinearLayoutWidget t7 = t5.addVerticalPanel(0, "Killed receivers", 1);
            t7.addComponent(new JScrollPane(killedRecList), 1);
            unkillRecButton = t7.addButton("Unkill selected", this, 0);

            // Single selection, because the unkill handlers act on one selected index.
            killedShotList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            killedRecList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            t4.addTab("Recent kill lists", t5);

            //-------------------------------------- selected stack properties
            GridLayoutWidget t12 = new GridLayoutWidget(0, null);

            int rowCount = 0;
            // rowCount gives each property row the next grid row.
            t12.addRow(rowCount++, new JLabel("ID"), idField);
            t12.addRow(rowCount++, new JLabel("Line"), lineField);
            t12.addRow(rowCount++, new JLabel("Point"), pointField);
            t12.addRow(rowCount++, new JLabel("Index"), indexField);

            t4.addTab("Selected shot/receiver", t12);

            LayoutHelper.applyLayout(t4, -2, null, true);

            t3.addComponent(t4, 2);
            // This widget listens to the basemap. Drag is off, and the shot mode here is changed
            // by rebuildGroups when the receiver plane is chosen.
            basemapWidget = new PickerBasemapWidget(this);
            basemapWidget.setDragEnabled(false);
            basemapWidget.setMode(AssignmentMode.Shot);
            // The tabs get weight 2 and the basemap 10, so the basemap takes most of the height.
            t3.addComponent(basemapWidget, 10);

            // assemble
            t2.setLeftComponent(stackDisplay);
            t2.setRightComponent(t3);
            t2.setOneTouchExpandable(true);
            t2.setResizeWeight(1.0);

            return t2;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }


    //--------------------------------------------------------------------------=
    protected JComponent createCardPanel() {
        // Chooses the default sequence file for the stack type (delay-time stacks use
        // Stack_ShotRec) and builds the sequence editor and the display, pick-colour and
        // pick-control cards. It returns the card widget, or null after logging a failure.
        try {

            RefractionProject project = RefractionProject.getInstance();
            String sequenceFile = project.getGuiOptionsPath() + "/Stack_ShotRec.SequenceXML";
            if (stackType == TYPE_TOMO) {
                sequenceFile = project.getGuiOptionsPath() + "/Tomo3DStack_ShotRec.SequenceXML";
            }
            if (stackType == TYPE_GENERAL) {
                sequenceFile = project.getGuiOptionsPath() + "/General_ShotRec.SequenceXML";
            }
            if (stackType == TYPE_VNS) {
                sequenceFile = project.getGuiOptionsPath() + "/TomoVNSStack_ShotRec.SequenceXML";
            }

            pickerGizmo = new PickerGizmoWidget();

            // Interactive mode. ensemble is taken from this widget after the load, so the editor
            // and createStacks share one sequence.
            sequenceWidget = new Sequence_MainWidget("SolutionStack", EnsembleSource.RunMode.Interactive);
            sequenceWidget.loadSequence(sequenceFile);
            ensemble = sequenceWidget.getSequence();
            // Only an empty sequence is seeded: a type-specific worker for delay-time, tomography
            // and VNS, then an RMS worker. General stacks get only the RMS worker.
            if (ensemble.getWorkerCount() < 1) { // put some workers in to start off with...
                if (stackType == TYPE_DELAY_TIME) {
                    EnsembleWorker_DelayTimeShifts worker = new EnsembleWorker_DelayTimeShifts();
                    ensemble.addWorker(worker);
                }
                if (stackType == TYPE_TOMO) {
                    EnsembleWorker_Eikonal3D worker = new EnsembleWorker_Eikonal3D();
                    worker.setResidual(false);
                    ensemble.addWorker(worker);
                }
                if (stackType == TYPE_VNS) {
                    EnsembleWorker_TomoVNS worker = new EnsembleWorker_TomoVNS();
                    worker.setIncludeResidual(suppressSelection);
                    ensemble.addWorker(worker);
                }
                ensemble.addWorker(new EnsembleWorker_RMS());
            }

            // Radio index 1 (Gray scale) makes rebuildDisplay draw a smoothed trace image instead
            // of wiggles. A change reaches onChange, which refreshes the stacks.
            displayTypeRadio = new RadioPanel(LinearLayoutWidget.Orientation.Horizontal, "Display type", "Wiggles", "Gray scale");
            displayTypeRadio.getBroadcaster().addListener(this);

            displayOptions = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
            displayOptions.getChangeNotifier().addListener(this);

            LinearLayoutWidget displayLayout = LinearLayoutWidget.create(0, null);
            displayLayout.addComponent(displayTypeRadio, 0);
            displayLayout.addComponent(displayOptions, 0);

            // pick color
            LinearLayoutWidget pickColorLayout = displayLayout.addHorizontalLayout(0, "Select pick color", 0);
            pickColorButton = new JButton();
            pickColorButton.setPreferredSize(new Dimension(60, 25));
            // loadPickColor falls back to blue when the setting is absent. The null check below
            // covers a failed load, which is logged and leaves pickColor null.
            loadPickColor();
            if (pickColor == null) {
                pickColor = Color.GREEN;
            }
            // The button's background shows the current pick colour. Clicking it opens a chooser
            // in actionPerformed.
            pickColorButton.setBackground(pickColor);

            colorChooser = new JColorChooser();

            pickColorLayout.addComponent(pickColorButton, 0);
            pickColorButton.addActionListener(this);

            displayLayout.addSpacing(10);

            // add cards
            cardWidget.addCard(ToolbarIcon.Stack, createStackOptionsPanel(), "Create new stacks");
            cardWidget.addCard(ToolbarIcon.Basemap, createViewOptionsPanel(), "Basemap");
            cardWidget.addCard(ToolbarIcon.Wiggle, displayLayout, "Display options");
            cardWidget.addCard(ToolbarIcon.PickControl, pickerGizmo, "Pick controls");
            cardWidget.setPreferredSize(new Dimension(300, 500));

            return cardWidget;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }


    //--------------------------------------------------------------------------=
    protected JComponent createStackOptionsPanel() {
        // Builds the stack-creation card. Branch selection appears only for delay-time stacks, and
        // offset limits only for the other three types. Tomography and VNS get residual buttons,
        // and the sequence editor sits at the bottom.
        try {
            LinearLayoutWidget rval = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            GridLayoutWidget t10 = rval.addGrid(0, "Stack creation options", 0);
            int rowCount = 0;

            if (stackType == TYPE_DELAY_TIME) {
                t10.addRow(rowCount++, new JLabel("Select branch"), branchCombo);
            }
            // Offsets are used only for these three types. createStacks applies them through
            // EnsembleUtil.keepRange on the Offset header.
            if (stackType == TYPE_TOMO || stackType == TYPE_GENERAL || stackType == TYPE_VNS) {
                t10.addRow(rowCount++, new JLabel("Minimum offset"), minOffsetField);
                t10.addRow(rowCount++, new JLabel("Maximum offset"), maxOffsetField);
            }
            t10.addRow(rowCount++, new JLabel("Minimum time"), minTimeField);
            t10.addRow(rowCount++, new JLabel("Maximum time"), maxTimeField);
            t10.addRow(rowCount++, new JLabel(" "), stackInPolygonBox);
            t10.addRow(rowCount++, new JLabel(" "), zeroMeanBox);
            t10.addRow(rowCount++, createButton, progressBar);
            createButton.addActionListener(this);
            // A threshold of 0 lets every click through, with no extra clicks merged.
            createButton.setMultiClickThreshhold(0L);

            // note about killed traces
            JLabel t11 = new JLabel("-- NOTE --", SwingConstants.CENTER);
            t11.setForeground(Color.red);
            t10.addRow(rowCount++, t11, new JLabel("Only unkilled shot/recs are stacked"));

            if (stackType == TYPE_DELAY_TIME) {
                // option for autoupdate when we creating stacks
                LinearLayoutWidget t4 = rval.addVerticalPanel(0, "Automatic restack options", 0);
                t4.addComponent(autoRestackShotsBox, 0);
                t4.addComponent(autoRestackRecsBox, 0);
                autoRestackShotsBox.addActionListener(this);
                autoRestackRecsBox.addActionListener(this);
            }

            if (stackType == TYPE_DELAY_TIME) {
                // Ten refractor entries. createStacks turns index k into branch k + 1 and refuses
                // any branch above the delay-time model's branch count.
                for (int k = 1; k <= 10; k++) {
                    branchCombo.addItem("Refractor " + Integer.toString(k));
                }
                branchCombo.setSelectedIndex(0);
            }
            if (stackType == TYPE_TOMO || stackType == TYPE_VNS) {
                LinearLayoutWidget t4 = rval.addVerticalPanel(0, "For tomographic analysis only...", 0);

                JLabel t5 = new JLabel("Convert to zero mean after picking new residuals!");
                t5.setForeground(Color.blue);
                t4.addComponent(t5, 0);
                // These buttons ask the tomography model to convert its residuals to zero mean or
                // to restore the computed ones. Neither touches the stacks.
                convertButton = t4.addButton("Convert residuals to zero mean", this, 0);
                restoreButton = t4.addButton("Start over - restore computed residuals", this, 0);
            }
            LayoutHelper.applyLayout(rval, -2, null, true);

            JLabel t12 = new JLabel("<HTML>The processing sequence is only used when creating new stacks");
            t12.setBorder(BorderFactory.createRaisedBevelBorder());

            rval.addSpacing(12);
            rval.addComponent(t12, 0);
            // The sequence editor takes the remaining height through its weight of 10.
            rval.addComponent(sequenceWidget, 10);

            return rval;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    //--------------------------------------------------------------------------=
    protected JComponent createViewOptionsPanel() {
        // Builds the basemap/view card: plane and grouping combos, options for grouping by count,
        // a type-specific percent field, the header plot count and the group list. Listeners are
        // attached before items are added, so adding the first items already triggers
        // rebuildGroups during construction.
        try {
            LinearLayoutWidget rval = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            rval.addComponent(statusLabel, 0);

            // grouping options
            LinearLayoutWidget t8 = rval.addVerticalPanel(0, "Viewing options", 0);

            GridLayoutWidget t9 = t8.addGrid(0, "Select plane, grouping method", 0);
            t9.addRow(0, new JLabel("Select plane"), planeCombo);
            t9.addRow(1, new JLabel("Grouping method"), groupingCombo);

            applyGroupButton = new JButton("Apply group options");
            applyGroupButton.addActionListener(this);
            reloadColumnsButton = new JButton("Reload column list");
            reloadColumnsButton.addActionListener(this);

            groupOptionsLayout = t8.addGrid(0, "Options used if grouping by count", 0);
            groupOptionsLayout.addRow(0, new JLabel("Traces per group"), tracesPerGroupField);
            groupOptionsLayout.addRow(1, new JLabel("Primary sort column"), primarySortCombo);
            groupOptionsLayout.addRow(2, new JLabel("Secondary sort column"), secondarySortCombo);
            groupOptionsLayout.addRow(3, applyGroupButton, reloadColumnsButton);

            primarySortCombo.selectItem("LineNumber");
            secondarySortCombo.selectItem("PointNumber");

            // Adding the first item to an empty JComboBox selects it and fires an item event. So
            // these additions call rebuildGroups before stackDisplay and basemapWidget exist,
            // which is why rebuildGroups checks both for null.
            planeCombo.addItemListener(this);
            groupingCombo.addItemListener(this);

            t8.addSpacing(10);

            // Plane index 0 is Shot and 1 is Receiver. Grouping indexes 0 to 3 match the dispatch
            // order in rebuildGroups.
            planeCombo.addItem("Shot");
            planeCombo.addItem("Receiver");
            groupingCombo.addItem("LineNumber");
            groupingCombo.addItem("By count");
            groupingCombo.addItem("Inline");
            groupingCombo.addItem("Crossline");
            // By count is the default grouping. This change fires further item events, which
            // rebuild the groups again.
            groupingCombo.setSelectedIndex(1);

            if (stackType == TYPE_DELAY_TIME) {
                LinearLayoutWidget t10 = rval.addVerticalPanel(0, "Percent delay time change", 0);
                t10.addComponent(percentField, 0);
            }
            if (stackType == TYPE_TOMO || stackType == TYPE_VNS) {
                LinearLayoutWidget t10 = rval.addVerticalPanel(0, "Residual modification percent", 0);
                t10.addComponent(percentField, 0);
                percentField.setText("-100");
            }
            if (stackType == TYPE_GENERAL) {
                LinearLayoutWidget t10 = rval.addVerticalPanel(0, "Stack time modification percent", 0);
                t10.addComponent(percentField, 0);
                percentField.setText("50");
            }

            // general traces only
            if (stackType == TYPE_GENERAL) {
                clearPickButton = rval.addButton("Clear current general shot/receiver pick field", this, 0);
            }
            // Five entries, so the selected index is the number of visible header plots, 0 to 4.
            headerCountCombo.addItem("No header plots visible");
            for (int k = 1; k <= 4; k++) {
                headerCountCombo.addItem(String.format("%d header plot(s) visible", k));
            }
            LinearLayoutWidget t4 = rval.addVerticalPanel(0, "Header plot count", 0);
            t4.addComponent(headerCountCombo, 0);
            // Set before the listener is attached, so this default does not reach
            // itemStateChanged.
            headerCountCombo.setSelectedIndex(2);
            headerCountCombo.addItemListener(this);

            // group list
            LinearLayoutWidget t5 = rval.addVerticalPanel(3, "Group navigation", 10);
            t5.addComponent(new JLabel("Click to select group"), 0);
            t5.addComponent(new JScrollPane(groupList), 10);
            // Group selection is ignored in valueChanged while suppressSelection is true.
            groupList.addListSelectionListener(this);

            LayoutHelper.applyLayout(rval, -2, null, true);
            LayoutHelper.setFontStyle(statusLabel, 3);
            statusLabel.setForeground(Color.BLUE);
            statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());

            return rval;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    //*****************************************************************
    // mouse tracking stuff

    protected void updateMouseHandlers() {
        // Clears all handlers on plot 0 and installs them again for the current picker mouse mode.
        // Both bindings here and in handleCursorEvent set userHeaderKey to FBP_User, the header
        // rebuildDisplay stores picks in.
        try {
            stackDisplay.clearEventHandlers();

            PickerKeyBindings keys = PickerKeyBindings.getInstance();
            keys.userHeaderKey = "FBP_User";
            // The three control-point modes pick with the polyline; every other mode picks with
            // first-button clicks.
            boolean createLineSegments = ((keys.mouseMode == PickerMode.ControlPointAdd)
                    || (keys.mouseMode == PickerMode.ControlPointKill)
                    || (keys.mouseMode == PickerMode.ControlPointSelect));

            if (createLineSegments) {
                stackDisplay.setPlotHandler(0, polyline);
            } else {
                stackDisplay.setPlotHandler(0, primaryClick);
            }

            // These handlers are installed in every mode, after the mode-dependent one.
            stackDisplay.setPlotHandler(0, killPolyline);
            stackDisplay.setPlotHandler(0, secondaryClick);
            stackDisplay.setPlotHandler(0, cursorHandler);
            stackDisplay.setPlotHandler(0, mouseMoveHandler);
            stackDisplay.setPlotHandler(0, dragLine);

            // The handlers set above take effect only after this call.
            stackDisplay.bindEventHandlers();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //==============================================================================
    // basemap and display listener methods

    @Override
    public void setSelection(DataSet dataSet) {
    }

    /**
     * This and the neighbouring basemap callbacks have empty bodies. Of the basemap's selection
     * calls, only setActiveShot and setActiveReceiver change this widget.
     */
    @Override
    public void setSelectedBin(int index) {
    }

    @Override
    public void setSelectedCmp(int row, int col) {
    }

    @Override
    public void onReceiverDragged(double x, double y) {
    }

    @Override
    public void onReceiverDropped(double x, double y) {
    }

    @Override
    public void onShotDragged(double x, double y) {
    }

    @Override
    public void setActiveShotDepth(int shot, int keyIndex) {
    }

    @Override
    public void onShotDropped(double x, double y) {
    }

    //------------------------------------------------------------------------------
    // select the group holding the given shot
    @Override
    public void setActiveShot(int id) {
        // Acts only on the shot plane. It finds the first group whose members include the id and
        // selects that row, and valueChanged then redraws it because suppressSelection is not set.
        // An id in no group leaves the selection as it was.
        try {
            if (planeCombo.getSelectedIndex() != 0) {
                return;
            }
            for (int k = 0; k < groups.size(); k++) {
                for (StackData stackData : groups.get(k).members) {
                    if (stackData.id == id) {
                        groupList.setSelectedIndex(k);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    // select the group holding the given receiver
    @Override
    public void setActiveReceiver(int id) {
        // The receiver version of setActiveShot: acts only when planeCombo index is 1 and selects
        // the first group holding the id.
        try {
            if (planeCombo.getSelectedIndex() != 1) {
                return;
            }
            for (int k = 0; k < groups.size(); k++) {
                for (StackData stackData : groups.get(k).members) {
                    if (stackData.id == id) {
                        groupList.setSelectedIndex(k);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Ignores selection changes made by code that sets suppressSelection. A user's selection
        // redraws the stacks and may restack changed nodes.
        try {
            if (suppressSelection) {
                return;
            }
            refreshStacks();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Fills both sort combos with the column names of the Shot or Receiver table in the project's
     * geometry database.
     */
    protected void refreshSortColumns() {
        try {
            if (planeCombo.getSelectedIndex() == 0) {
                ArrayList<String> t1 = getDatabase().getColumnNames("Shot");
                primarySortCombo.setItems(t1);
                secondarySortCombo.setItems(t1);
            } else {
                ArrayList<String> t1 = getDatabase().getColumnNames("Receiver");
                primarySortCombo.setItems(t1);
                secondarySortCombo.setItems(t1);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The project's geometry database, not the local `database` field. Grouping and
     * grid-coordinate queries go here.
     */
    protected Database getDatabase() {
        return RefractionProject.getInstance().getGeometryDatabase();
    }

    //------------------------------------------------------------------------------
    public void refreshStacks() {
        // Draws the selected group first so that currentGroup is current. It then restacks flagged
        // nodes of that group (only if auto-restack is ticked, since force is false) and draws
        // again when anything changed.
        try {
            rebuildDisplay();
            if (restackAll(false)) {
                rebuildDisplay();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void rebuildDisplay() {
        // Copies the selected group's stacks into gather as traces, with ID, fold, pick, delay,
        // shared pick and polarity headers. It applies display polarity and the display type, then
        // hands gather to plot 0. With no groups the plot is emptied.
        try {
            if (stackDisplay == null) {
                return;
            }

            if (groups.size() < 1) {
                stackDisplay.setData(0, (DataSet) null);
                stackDisplay.revalidatePlots();
                return;
            }

            // get the group we're viewing
            int index = groupList.getSelectedIndex();
            // An out-of-range selection is clamped to the first or last group. suppressSelection
            // keeps these changes from starting a nested refresh.
            if (index < 0) {
                suppressSelection = true;
                groupList.setSelectedIndex(0);
                suppressSelection = false;
                index = 0;
            }
            if (index >= groups.size()) {
                suppressSelection = true;
                groupList.setSelectedIndex(groups.size() - 1);
                suppressSelection = false;
                index = groups.size() - 1;
            }
            currentGroup = groups.get(index);

            // populate the ensemble

            String kind;
            String key;
            DataTable table;
            IdFilter filter;
            int pickCol;

            // get the data table
            if (planeCombo.getSelectedIndex() == 0) {
                // Shot plane: picks come from shotTable, with rows found through shotIds.
                kind = "Shot";
                key = "ShotID";
                table = shotTable;
                filter = shotIds;
                table.getColumnIndex(key);

                // which pick column do we use
                pickCol = table.getColumnIndex("Pick");
            } else {
                kind = "Receiver";
                key = "ReceiverID";
                table = receiverTable;
                filter = receiverIds;
                table.getColumnIndex(key);

                // which pick column do we use
                pickCol = table.getColumnIndex("Pick");
            }

            // The header map and markers are rebuilt from scratch on every redraw, so column
            // indexes from a previous draw must not be reused.
            gather.reset(false);
            MarkerSet set = gather.getMarkers();
            set.clear();
            gather.getHeaderMap().clear();
            int idCol2 = gather.getHeaderMap().addColumn(kind, "ID", DataType.Int);
            int traceIdCol = gather.getHeaderMap().addColumn("Trace", key, DataType.Int);
            int traceCountCol = gather.getHeaderMap().addColumn("Trace", "Count", DataType.Int);
            int fbpCol = gather.getHeaderMap().addColumn("Trace", "FBP_User", DataType.Float);
            int delayCol = gather.getHeaderMap().addColumn(kind, "DelayTime", DataType.Float);
            int sharedCol = gather.getHeaderMap().addColumn(kind, "SharedPickTime", DataType.Float);
            int polarityCol = gather.getHeaderMap().addColumn(kind, "Original polarity", DataType.Float);
            // Pick markers are drawn from the FBP_User header as filled ovals, size 7, in
            // pickColor.
            set.addMarker("FBP_User", pickColor, 7, MarkerShape.FilledOval);

            for (StackData stackData : currentGroup.members) {
                Trace trace = gather.addTrace();
                trace.id = stackData.id;
                trace.getHeader().setValue(idCol2, stackData.id);
                trace.getHeader().setValue(traceIdCol, stackData.id);
                trace.getHeader().setValue(traceCountCol, stackData.fold);
                // The stack's own pick is written first, then replaced just below by the table's
                // Pick value. So the display shows table picks, which are -9999 after startup or
                // after stack creation.
                trace.getHeader().setFloat(fbpCol, stackData.pick);
                trace.getHeader().setFloat(delayCol, (float) stackData.delay);
                trace.getHeader().setFloat(sharedCol, (float) stackData.shift);
                trace.getHeader().setFloat(polarityCol, (float) stackData.scale);

                double t2 = table.getDouble(filter.getRow(stackData.id), pickCol);
                trace.getHeader().setDouble(fbpCol, t2);

                TraceData samples = trace.getSamples();
                // Every trace uses the widget-level timeStart and timeStep, the values last set by
                // createStacks or by a stack file header.
                samples.setStartTime((float) timeStart);
                samples.setSampleInterval((float) timeStep);
                samples.setSamples(stackData.samples, stackData.samples.length);
            }

            // reverse polarity to be the same as before stacking
            if (planeCombo.getSelectedIndex() == 0) {
                // Sets each trace's display scale to +1 or -1 from its original and current
                // polarity, so a node flipped since stacking is shown with its new polarity.
                this.applyShotPolarity();
            } else {
                this.applyReceiverPolarity();
            }

            // Wiggles by default. Radio index 1 switches to a smoothed gray-scale image.
            stackDisplay.showWiggles = true;
            stackDisplay.showTraceImage = false;
            if (displayTypeRadio.getSelectedIndex() == 1) {
                stackDisplay.showTraceImage = true;
                stackDisplay.showWiggles = false;
                stackDisplay.setImageSmoothed(true);
            }

            stackDisplay.setHeaderType(HeaderType.UniformSpacing);
            stackDisplay.setBaselineStyle(Color.LIGHT_GRAY, 25.0);
            // Allows up to 10000 traces in the plot, well above the largest count group of 10000
            // members.
            stackDisplay.setMaxTraces(10000);
            stackDisplay.setData(0, gather);
            stackDisplay.drawAll();
            stackDisplay.updateView();
            stackDisplay.revalidatePlots();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //-----------------------------------------------------------
    protected void applyReceiverPolarity() {
        // Attaches the project headers to gather, then sets each trace's scale to +1 where the
        // receiver's current Polarity equals the "Original polarity" stored at draw time, and -1
        // otherwise. For example, original 1 and current -1 gives -1.
        try {
            RefractionProject.getInstance().attachHeaders(gather, true, false);
            int origPolCol = gather.getHeaderMap().addColumn("Receiver", "Original polarity", DataType.Float);
            // Current receiver polarity, from the headers attached just above.
            int polCol = gather.getHeaderMap().getColumn("Receiver", "Polarity");
            for (int k = 0; k < gather.getTraceCount(); k++) {
                Trace trace = gather.getTrace(k);
                float origPol = trace.getHeader().getFloat(origPolCol);

                if (trace.getHeader().getFloat(polCol) == origPol) {
                    trace.getSamples().setScale(1);
                } else {
                    trace.getSamples().setScale(-1);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //-----------------------------------------------------------
    protected void applyShotPolarity() {
        // Shot version of applyReceiverPolarity, using the sign of original times current
        // polarity. Original -1 and current -1 give 1, so scale +1. Original 1 and current -1 give
        // -1, so scale -1. A zero in either gives 0, which also gives scale -1.
        try {
            RefractionProject.getInstance().attachHeaders(gather, true, false);
            int origPolCol = gather.getHeaderMap().addColumn("Shot", "Original polarity", DataType.Float);
            int polCol = gather.getHeaderMap().getColumn("Shot", "Polarity");
            for (int k = 0; k < gather.getTraceCount(); k++) {
                Trace trace = gather.getTrace(k);
                float origPol = trace.getHeader().getFloat(origPolCol);
                float newPol = trace.getHeader().getFloat(polCol);
                // A positive product means the shot's polarity is unchanged since stacking.
                float t2 = origPol * newPol;

                if (t2 > 0.0F) {
                    trace.getSamples().setScale(1);
                } else {
                    trace.getSamples().setScale(-1);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void refreshGroupList() {
        try {
            // Suppression covers the model rebuild and the selection of row 0. The explicit
            // refreshStacks below then draws once.
            suppressSelection = true;
            groupListModel.clear();
            for (StackGroup group : groups) {
                groupListModel.addElement(group.label);
            }
            groupList.setModel(groupListModel);

            // On an empty list this selects nothing, and rebuildDisplay then finds no groups and
            // clears the plot.
            groupList.setSelectedIndex(0);

            suppressSelection = false;

            // rebuild display
            refreshStacks();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //------------------------------------------------------------------------------
    protected void buildShotLineGroups() {
        try {
            DataTable table;
            int id;
            int line;
            int point;

            // Starting value chosen only so that the first stacked row opens a group.
            int lastLineNum = -999990001;
            StackGroup newGroup = null;

            table = getDatabase().queryTable("Shot", "SELECT * FROM Shot WHERE KILLED = FALSE ORDER BY LineNumber, PointNumber", ColumnNames.DEFAULT);
            int idCol = table.getColumnIndex("ShotID");
            int lineCol = table.getColumnIndex("LineNumber");
            int pointCol = table.getColumnIndex("PointNumber");
            for (int row = 0; row < table.getRowCount(); row++) {
                id = table.getInt(row, idCol);
                line = table.getInt(row, lineCol);
                point = table.getInt(row, pointCol);

                if (shotStacks.contains(id)) {
                    if (line != lastLineNum) {
                        lastLineNum = line;
                        newGroup = new StackGroup();
                        newGroup.label = "Line " + Integer.toString(line);
                        this.groups.add(newGroup);
                    }

                    StackData stackData = shotStacks.get(id);
                    // Diagnostic printed when the grid returns a stack whose id differs from the
                    // one asked for. The stack is still added.
                    if (id != stackData.id) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    newGroup.members.add(stackData);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //------------------------------------------------------------------------------
    protected void buildReceiverLineGroups() {
        // Receiver version of buildShotLineGroups: groups unkilled receivers with stacks by
        // consecutive LineNumber, in line and point order.
        try {
            String tableName = "Receiver";

            DataTable table;
            int id;
            int line;
            int point;

            int lastLineNum = -999990001;

            table = getDatabase().queryTable(tableName, "SELECT * FROM " + tableName + " WHERE KILLED = FALSE ORDER BY LineNumber, PointNumber", ColumnNames.DEFAULT);
            int idCol = table.getColumnIndex("ReceiverID");
            int lineCol = table.getColumnIndex("LineNumber");
            int pointCol = table.getColumnIndex("PointNumber");
            StackGroup newGroup = null;

            for (int row = 0; row < table.getRowCount(); row++) {
                id = table.getInt(row, idCol);
                line = table.getInt(row, lineCol);
                point = table.getInt(row, pointCol);

                if (recStacks.contains(id)) {
                    if (line != lastLineNum) {
                        lastLineNum = line;
                        newGroup = new StackGroup();
                        newGroup.label = "Line " + Integer.toString(line);
                        this.groups.add(newGroup);
                    }

                    StackData stackData = recStacks.get(id);
                    if (id != stackData.id) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    newGroup.members.add(stackData);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    //------------------------------------------------------------------------------
    protected String getSecondarySortColumn() {
        // Returns the selected secondary sort column, or PointNumber when the selection is empty
        // or reading it throws. The result goes straight into an ORDER BY clause.
        try {
            String t = secondarySortCombo.getSelectedString();
            if (t.matches("")) {
                return "PointNumber";
            } else {
                return t;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return "PointNumber";
    }

    //------------------------------------------------------------------------------
    protected String getPrimarySortColumn() {
        // Returns the selected primary sort column, or LineNumber when the selection is empty or
        // reading it throws.
        try {
            String t = primarySortCombo.getSelectedString();
            if (t.matches("")) {
                return "LineNumber";
            } else {
                return t;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return "LineNumber";
    }

    //------------------------------------------------------------------------------
    protected void buildShotCountGroups() {
        // Splits the unkilled shots with stacks, in the chosen sort order, into groups of up to
        // the traces-per-group count. The label is built from a running number when the group
        // opens. With 100 per group and 250 stacks, the labels are "1 - 100", "101 - 200" and "201
        // - 300", and the last group holds 50.
        try {
            DataTable table;

            int id;
            int stackNumber = 1; // number of the next stack, for the group labels

            String primaryColumn = primarySortCombo.getSelectedString();
            String query = "SELECT * FROM Shot WHERE KILLED = FALSE ORDER BY " + getPrimarySortColumn() + ", " + getSecondarySortColumn();
            table = getDatabase().queryTable("Shot", query, ColumnNames.DEFAULT);
            int idCol = table.getColumnIndex("ShotID");

            int cntPerGroup = NumberParser.parseInt(tracesPerGroupField, 100, 20, 10000);
            // Starts above any allowed group size (at most 10000), so the first stacked shot
            // always opens a group.
            int cnt = 10 * 1000 * 1000;
            StackGroup newGroup = null;

            for (int row = 0; row < table.getRowCount(); row++) {
                id = table.getInt(row, idCol);

                if (shotStacks.contains(id)) {
                    // Opens a new group once the current one has cntPerGroup members, then
                    // restarts the count.
                    if (cnt >= cntPerGroup) {
                        newGroup = new StackGroup();
                        newGroup.label = String.format("%d - %d", stackNumber, stackNumber + cntPerGroup - 1);
                        this.groups.add(newGroup);
                        cnt = 0;
                    }

                    StackData stackData = shotStacks.get(id);
                    if (id != stackData.id) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    newGroup.members.add(stackData);

                    // update count
                    stackNumber++;
                    cnt++;

                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //------------------------------------------------------------------------------
    protected void buildReceiverCountGroups() {
        // Receiver version of buildShotCountGroups, with the same query shape, count limit and
        // label numbering.
        try {
            DataTable table;
            int id;
            int stackNumber = 1; // number of the next stack, for the group labels

            String query = "SELECT * FROM Receiver WHERE KILLED = FALSE ORDER BY " + getPrimarySortColumn() + ", " + getSecondarySortColumn();
            table = getDatabase().queryTable("Receiver", query, ColumnNames.DEFAULT);
            int idCol = table.getColumnIndex("ReceiverID");

            int cntPerGroup = NumberParser.parseInt(tracesPerGroupField, 100, 20, 10000);
            int cnt = 10 * 1000 * 1000;
            StackGroup newGroup = null;

            for (int row = 0; row < table.getRowCount(); row++) {
                id = table.getInt(row, idCol);

                if (recStacks.contains(id)) {
                    if (cnt >= cntPerGroup) {
                        newGroup = new StackGroup();
                        newGroup.label = String.format("%d - %d", stackNumber, stackNumber + cntPerGroup - 1);
                        this.groups.add(newGroup);
                        cnt = 0;
                    }

                    StackData stackData = recStacks.get(id);
                    if (id != stackData.id) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    newGroup.members.add(stackData);

                    // update count
                    stackNumber++;
                    cnt++;
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //------------------------------------------------------------------------------
    public void computeGridCoordinates() {
        // Locates every unkilled shot and then every receiver in the project's Grid3D and writes
        // the inline and crossline indexes to the project database. The inline and crossline
        // groupings order by these columns. Killed nodes keep whatever values they had.
        try {
            DataTable table;

            //-------------------------------------------------------------- SHOT GRID
            table = getDatabase().queryTable("Shot", "SELECT * FROM Shot WHERE KILLED = FALSE ORDER BY Easting, Northing", ColumnNames.DEFAULT);
            int eastingCol = table.getColumnIndex("Easting");
            int northingCol = table.getColumnIndex("Northing");
            // The Inline and Crossline columns are added to the queried table so they can be
            // filled and pushed to the database below.
            int il = table.addColumn("Inline", DataType.Int);
            int xl = table.addColumn("Crossline", DataType.Int);

            // One grid object serves both passes. locate sets inlineIndex and crosslineIndex,
            // which are read right after each call.
            Grid3D workGrid = RefractionProject.getInstance().newGrid3D();
            for (int row = 0; row < table.getRowCount(); row++) {
                workGrid.locate(table.getDouble(row, eastingCol), table.getDouble(row, northingCol));  // easting, northing
                table.setValue(row, il, workGrid.inlineIndex);
                table.setValue(row, xl, workGrid.crosslineIndex);
            }
            // Writes the new column values from the table to the shot table in the database.
            getDatabase().updateColumnValues(table, "Inline");
            getDatabase().updateColumnValues(table, "Crossline");

            //------------------------------------------------------------- RECEIVER GRID
            table = getDatabase().queryTable("Receiver", "SELECT * FROM Receiver WHERE KILLED = FALSE ORDER BY Easting, Northing", ColumnNames.DEFAULT);
            // The receiver pass replaces the shot column indexes with those of the receiver table.
            eastingCol = table.getColumnIndex("Easting");
            northingCol = table.getColumnIndex("Northing");
            il = table.addColumn("Inline", DataType.Int);
            xl = table.addColumn("Crossline", DataType.Int);

            for (int row = 0; row < table.getRowCount(); row++) {
                workGrid.locate(table.getDouble(row, eastingCol), table.getDouble(row, northingCol));  // easting, northing
                table.setValue(row, il, workGrid.inlineIndex);
                table.setValue(row, xl, workGrid.crosslineIndex);
            }
            getDatabase().updateColumnValues(table, "Inline");
            getDatabase().updateColumnValues(table, "Crossline");

            // done
            geometryMapped = true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //------------------------------------------------------------------------------
    protected void buildShotInlineGroups() {
        // Groups unkilled shots with stacks by consecutive Inline index, in Inline then Crossline
        // order, using values written by computeGridCoordinates. A new group starts whenever the
        // inline index changes.
        try {
            DataTable table;
            int id;
            int lineNumber;

            int lastLineNum = -9999;
            StackGroup newGroup = null;

            table = getDatabase().queryTable("Shot", "SELECT * FROM Shot WHERE KILLED = FALSE ORDER BY Inline, Crossline", ColumnNames.DEFAULT);
            int idCol = table.getColumnIndex("ShotID");
            int imageGridNumberCol = table.getColumnIndex("Inline");
            for (int row = 0; row < table.getRowCount(); row++) {
                id = table.getInt(row, idCol);
                lineNumber = table.getInt(row, imageGridNumberCol);

                if (shotStacks.contains(id)) {
                    if (lineNumber != lastLineNum) {
                        lastLineNum = lineNumber;
                        newGroup = new StackGroup();
                        newGroup.label = "Inline " + Integer.toString(lineNumber);
                        this.groups.add(newGroup);
                    }

                    StackData stackData = shotStacks.get(id);
                    if (id != stackData.id) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    newGroup.members.add(stackData);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //------------------------------------------------------------------------------
    protected void buildShotCrosslineGroups() {
        // Crossline version of buildShotInlineGroups: ordered by Crossline then Inline, with a new
        // group at each change of crossline index.
        try {
            DataTable table;
            int id;
            int lineNumber;

            int lastLineNum = -9999;
            StackGroup newGroup = null;

            table = getDatabase().queryTable("Shot", "SELECT * FROM Shot WHERE KILLED = FALSE ORDER BY Crossline, Inline", ColumnNames.DEFAULT);
            int idCol = table.getColumnIndex("ShotID");
            int imageGridNumberCol = table.getColumnIndex("Crossline");
            for (int row = 0; row < table.getRowCount(); row++) {
                id = table.getInt(row, idCol);
                lineNumber = table.getInt(row, imageGridNumberCol);

                if (shotStacks.contains(id)) {
                    if (lineNumber != lastLineNum) {
                        lastLineNum = lineNumber;
                        newGroup = new StackGroup();
                        newGroup.label = "Crossline " + Integer.toString(lineNumber);
                        this.groups.add(newGroup);
                    }

                    StackData stackData = shotStacks.get(id);
                    if (id != stackData.id) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    newGroup.members.add(stackData);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void buildReceiverInlineGroups() {
        // Receiver version of buildShotInlineGroups, grouping unkilled receivers with stacks by
        // consecutive Inline index.
        try {
            DataTable table;
            int id;
            int lineNumber;

            int lastLineNum = -9999;
            StackGroup newGroup = null;

            table = getDatabase().queryTable("Receiver", "SELECT * FROM Receiver WHERE KILLED = FALSE ORDER BY Inline, Crossline", ColumnNames.DEFAULT);
            int idCol = table.getColumnIndex("ReceiverID");
            int imageGridNumberCol = table.getColumnIndex("Inline");
            for (int row = 0; row < table.getRowCount(); row++) {
                id = table.getInt(row, idCol);
                lineNumber = table.getInt(row, imageGridNumberCol);

                if (recStacks.contains(id)) {
                    if (lineNumber != lastLineNum) {
                        lastLineNum = lineNumber;
                        newGroup = new StackGroup();
                        newGroup.label = "Inline " + Integer.toString(lineNumber);
                        this.groups.add(newGroup);
                    }

                    StackData stackData = recStacks.get(id);
                    if (id != stackData.id) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    newGroup.members.add(stackData);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void buildReceiverCrosslineGroups() {
        // Receiver version of buildShotCrosslineGroups, grouping by consecutive Crossline index.
        try {
            DataTable table;
            int id;
            int lineNumber;

            int lastLineNum = -9999;
            StackGroup newGroup = null;

            table = getDatabase().queryTable("Receiver", "SELECT * FROM Receiver WHERE KILLED = FALSE ORDER BY Crossline, Inline", ColumnNames.DEFAULT);
            int idCol = table.getColumnIndex("ReceiverID");
            int imageGridNumberCol = table.getColumnIndex("Crossline");
            for (int row = 0; row < table.getRowCount(); row++) {
                id = table.getInt(row, idCol);
                lineNumber = table.getInt(row, imageGridNumberCol);

                if (recStacks.contains(id)) {
                    if (lineNumber != lastLineNum) {
                        lastLineNum = lineNumber;
                        newGroup = new StackGroup();
                        newGroup.label = "Crossline " + Integer.toString(lineNumber);
                        this.groups.add(newGroup);
                    }

                    StackData stackData = recStacks.get(id);
                    if (id != stackData.id) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    newGroup.members.add(stackData);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    //--------------------------------------------------------------------------=
    protected void rebuildGroups() {
        // Refreshes the sort columns, clears the groups and maps grid coordinates on the first
        // call. It then sets plot titles, header labels and basemap mode for the plane and runs
        // the grouping builder for the selected index. refreshGroupList at the end refills the
        // list and redraws. Tomography and VNS stacks get no title change.
        try {
            refreshSortColumns();

            groups.clear();
            // Grid coordinates are computed once per widget, since only the inline and crossline
            // groupings need them.
            if (!geometryMapped) {
                computeGridCoordinates();
            }

            if (planeCombo.getSelectedIndex() == 0) {
                if (stackDisplay != null) {
                    // picking or not?
                    if (stackType == TYPE_DELAY_TIME) {
                        stackDisplay.setPlotTitles(0, 0, "Shot", "DelayTime");
                    }
                    if (stackType == TYPE_GENERAL) {
                        stackDisplay.setPlotTitles(0, 0, "Shot", "SharedPickTime");
                    }
                }

                // group
                if (groupingCombo.getSelectedIndex() == 0) {
                    // Grouping index 0 is line, 1 count and 2 inline; any other index uses
                    // crossline.
                    buildShotLineGroups();
                } else if (groupingCombo.getSelectedIndex() == 1) {
                    buildShotCountGroups();
                } else if (groupingCombo.getSelectedIndex() == 2) {
                    buildShotInlineGroups();
                } else {
                    buildShotCrosslineGroups();
                }

                // label with ID or fold
                if (stackDisplay != null) {
                    // Header plot 0 shows the node ID and header plot 1 the fold, stored as Trace
                    // Count.
                    stackDisplay.setHeaderText(0, 0, "Shot", "ID");
                    stackDisplay.setHeaderText(0, 1, "Trace", "Count");
                }

                // adjust the basemap
                if (basemapWidget != null) {
                    basemapWidget.setMode(AssignmentMode.Shot);
                }
            } else { // recievers are selected
                if (stackDisplay != null) {
                    if (stackType == TYPE_DELAY_TIME) {
                        stackDisplay.setPlotTitles(0, 0, "Receiver", "DelayTime");
                    }
                    if (stackType == TYPE_GENERAL) {
                        stackDisplay.setPlotTitles(0, 0, "Receiver", "SharedPickTime");
                    }
                }

                // group
                if (groupingCombo.getSelectedIndex() == 0) {
                    buildReceiverLineGroups();
                } else if (groupingCombo.getSelectedIndex() == 1) {
                    buildReceiverCountGroups();
                } else if (groupingCombo.getSelectedIndex() == 2) {
                    buildReceiverInlineGroups();
                } else {
                    buildReceiverCrosslineGroups();
                }

                // labels
                if (stackDisplay != null) {
                    stackDisplay.setHeaderText(0, 0, "Receiver", "ID");
                    stackDisplay.setHeaderText(0, 1, "Trace", "Count");
                }

                // adjust the basemap
                if (basemapWidget != null) {
                    basemapWidget.setMode(AssignmentMode.Receiver);
                }
            }
            // Redraws through refreshStacks after the list is refilled.
            refreshGroupList();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    //==============================================================================
    // viewport methods

    //------------------------------------------------------------------------------
    // add trace to stack with linear interpolation


    public void addTraceToStack(SpatialGrid<StackData> stacks, Trace trace, int id, double delay, double scale) {
        // Adds a trace with no shared pick shift.
        try {
            addTraceToStack(stacks, trace, id, delay, scale, 0.0);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Adds one trace to the stack for id by linear interpolation onto the stack's time axis,
     * timeStart + k * timeStep. Sums are kept unnormalised, and fold counts the traces added.
     * Delay, scale and shift are stored only from the first trace and do not shift the time axis
     * here.
     */
    public void addTraceToStack(SpatialGrid<StackData> stacks, Trace trace, int id, double delay, double scale, double shift) {
        try {
            // Resized before the id check, so a trace with no stack still resizes the buffer.
            if (workBuffer.length != trace.getSamples().getSampleCount()) {
                workBuffer = new float[trace.getSamples().getSampleCount()];
            }

            // Ids without a stack are ignored: killed nodes, nodes outside the polygon, or ids
            // absent from the project tables.
            if (!stacks.contains(id)) {
                return;
            }

            trace.getSamples().copyTo(workBuffer);

            double sampleStart = trace.getSamples().getStartTime();
            // Samples per unit time, used to turn a time into a fractional sample index.
            double sampleRate = 1.0 / trace.getSamples().getSampleInterval();

            // populates the stack arrays
            StackData stackData = stacks.get(id);
            // Only the first trace added after creation or reset sets these values.
            if (stackData.fold < 1) {
                stackData.shift = shift;
                stackData.scale = scale;
                stackData.delay = delay;
            }

            // Example: trace start -100, interval 2 and output time -95 give delta 2.5, so before
            // 2, after 3 and ratio 0.5. The output gains 0.5 * w[2] + 0.5 * w[3].
            double time = timeStart;
            for (int k = 0; k < stackData.samples.length; k++, time += timeStep) {
                // Strictly greater, so output times at or before the trace's first sample get
                // nothing from this trace.
                if (time > sampleStart) {
                    double delta = (time - sampleStart) * sampleRate;
                    int before = (int) delta;               // floor
                    int after = before + 1;                 // ceiling
                    double ratio = delta - before;          // fraction past the before sample

                    // add in weighted samples from this trace
                    if (before >= 0 && before < workBuffer.length) {
                        stackData.samples[k] += (float) (1.0 - ratio) * workBuffer[before];
                    }
                    if (after >= 0 && after < workBuffer.length) {
                        stackData.samples[k] += (float) ratio * workBuffer[after];
                    }

                    if (Float.isNaN(stackData.samples[k])) {
                        int t4 = 1;
                    }

                    if (Float.isInfinite(stackData.samples[k])) {
                        int t4 = 1;
                    }
                }
            }

            // increment fold
            stackData.fold++;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    // we accumulate into stackShots by ShotID
    // we accumulate into receiver gathers by ReceiverID

    public void accumulateBranch(DataSet t1, int branch, boolean addToShotStacks, boolean addToReceiverStacks) {
        // Adds every live trace whose Branch_DelayTime equals branch to the receiver and/or shot
        // stacks, skipping killed traces, shots and receivers. The trace's branch shift column and
        // polarity are passed as delay and scale.
        try {
            // Built from the field branch while the filter below uses the parameter. Every caller
            // in this class passes the field, so both name the same branch.
            String colName = ColumnNames.branchColumn(this.branch);

            // trace header columns
            int traceBranchCol = t1.getHeaderMap().getColumn("Trace", "Branch_DelayTime");
            int traceShotIdCol = t1.getHeaderMap().getColumn("Trace", "ShotID");
            int traceRecIdCol = t1.getHeaderMap().getColumn("Trace", "ReceiverID");
            int shotBranchCol = t1.getHeaderMap().getColumn("Shot", colName);
            int recBranchCol = t1.getHeaderMap().getColumn("Receiver", colName);
            int shotPolarityCol = t1.getHeaderMap().getColumn("Shot", "Polarity");
            int recPolarityCol = t1.getHeaderMap().getColumn("Receiver", "Polarity");
            int shotKilledCol = t1.getHeaderMap().getColumn("Shot", "Killed");
            int recKilledCol = t1.getHeaderMap().getColumn("Receiver", "Killed");
            // -9999 means the trace table has no Killed column, so every trace counts as unkilled.
            int traceKilledCol = -9999;
            if (t1.getHeaderMap().hasColumn("Trace", "Killed")) {
                traceKilledCol = t1.getHeaderMap().getColumn("Trace", "Killed");
            }

            int tempcnt = 0;
            for (int row = 0; row < t1.getTraceCount(); row++) {
                // Traces from other branches are skipped before any other header is read.
                Trace t2 = t1.getTrace(row);

                // work only with traces in branch we're building
                if (t2.getHeader().getInt(traceBranchCol) != branch) {
                    continue;
                }
                if (!t2.isLive()) {
                    continue;
                }

                // get polarities and shifts
                int shotID = t2.getHeader().getInt(traceShotIdCol);
                int recID = t2.getHeader().getInt(traceRecIdCol);

                // Shift of the shot or receiver for this branch, taken from the shot or receiver
                // branch column.
                double shotShift = t2.getHeader().getDouble(shotBranchCol);
                double recShift = t2.getHeader().getDouble(recBranchCol);

                double shotPolarity = t2.getHeader().getDouble(shotPolarityCol);
                double recPolarity = t2.getHeader().getDouble(recPolarityCol);

                int killed = 0;
                if (traceKilledCol >= 0) {
                    killed = t2.getHeader().getInt(traceKilledCol);
                }

                // A killed shot or receiver excludes the trace from both stacks.
                boolean skipShot = t2.getHeader().getBoolean(shotKilledCol);
                boolean skipRec = t2.getHeader().getBoolean(recKilledCol);

                if (shotID == 1552) {
                    tempcnt = tempcnt + 1;
                }


                // do not stack killed traces or traces of killed shots/receivers
                if (killed == 0 && !skipShot && !skipRec) {
                    // createStacks sets both flags, while each single-node restack sets one.
                    if (addToReceiverStacks) // receiver stacks
                    {
                        // recShift goes in as the delay and recPolarity as the scale. Both are
                        // kept only if this receiver stack is still at fold 0.
                        addTraceToStack(recStacks, t2, recID, recShift, recPolarity);
                    }
                    if (addToShotStacks) // shot stacks
                    {
                        addTraceToStack(shotStacks, t2, shotID, shotShift, shotPolarity);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }


    //------------------------------------------------------------------------------
    // we accumulate into stackShots by ShotID
    // we accumulate into receiver gathers by ReceiverID

    public void accumulateTraces(DataSet chunk, boolean useSharedPick) {
        try {
            // trace header columns
            int shotIdCol = chunk.getHeaderMap().getColumn("Trace", "ShotID");
            // Used for tomography, VNS and general stacks. There is no branch filter, every live
            // unkilled trace goes into both its receiver and shot stacks with delay 0, and the
            // shift is the node's SharedPickTime when useSharedPick is set.
            int recIdCol = chunk.getHeaderMap().getColumn("Trace", "ReceiverID");
            int shotPolarityCol = chunk.getHeaderMap().getColumn("Shot", "Polarity");
            int recPolarityCol = chunk.getHeaderMap().getColumn("Receiver", "Polarity");
            // -9999 marks "no shared pick", in which case both shifts stay 0.0.
            int shotSharedCol = -9999;
            int recSharedCol = -9999;
            // Only the Shot column's presence is checked; the Receiver SharedPickTime column is
            // looked up on the assumption that it exists too.
            if (useSharedPick) {
                if (chunk.getHeaderMap().hasColumn("Shot", "SharedPickTime")) {
                    shotSharedCol = chunk.getHeaderMap().getColumn("Shot", "SharedPickTime");
                    recSharedCol = chunk.getHeaderMap().getColumn("Receiver", "SharedPickTime");
                }
            }

            int shotKilledCol = chunk.getHeaderMap().getColumn("Shot", "Killed");
            int recKilledCol = chunk.getHeaderMap().getColumn("Receiver", "Killed");
            int traceKilledCol = -9999;
            if (chunk.getHeaderMap().hasColumn("Trace", "Killed")) {
                traceKilledCol = chunk.getHeaderMap().getColumn("Trace", "Killed");
            }

            for (int row = 0; row < chunk.getTraceCount(); row++) {
                Trace t2 = chunk.getTrace(row);

                // skip dead traces
                if (!t2.isLive()) {
                    continue;
                }

                // get polarities and shifts
                int shotID = t2.getHeader().getInt(shotIdCol);
                int recID = t2.getHeader().getInt(recIdCol);

                double shotPolarity = t2.getHeader().getDouble(shotPolarityCol);
                double recPolarity = t2.getHeader().getDouble(recPolarityCol);

                int killed = 0;
                if (traceKilledCol >= 0) {
                    killed = t2.getHeader().getInt(traceKilledCol);
                }

                boolean skipShot = t2.getHeader().getBoolean(shotKilledCol);
                boolean skipRec = t2.getHeader().getBoolean(recKilledCol);

                double shotShift = 0.0;
                double recShift = 0.0;
                if (shotSharedCol >= 0) {
                    shotShift = t2.getHeader().getDouble(shotSharedCol);
                    recShift = t2.getHeader().getDouble(recSharedCol);
                }

                // do not stack killed traces or traces of killed shots/receivers
                if (killed == 0 && !skipShot && !skipRec) {
                    // Both stacks always receive the trace here, unlike accumulateBranch, which
                    // can limit itself to one.
                    addTraceToStack(recStacks, t2, recID, 0.0, recPolarity, recShift);
                    addTraceToStack(shotStacks, t2, shotID, 0.0, shotPolarity, shotShift);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }


    //------------------------------------------------------------------------------
    protected void populateStacks(SpatialGrid<StackData> stacks, DataTable table, String key, boolean checkPolygon) {

        // Puts one empty, zeroed StackData into stacks for each unkilled row. With checkPolygon it
        // does so only for rows whose Easting and Northing lie inside the project polygon. Traces
        // are later added only to ids placed here.
        try {
            StackData stackData;

            RefractionProject project = RefractionProject.getInstance();

            // exclusion polygon
            ExclusionPolygon polygon = null;
            // No polygon means every unkilled row gets a stack.
            if (checkPolygon) {
                polygon = project.getPolygon();
            }

            // table columns
            int idCol = table.getColumnIndex(key);
            int killedCol = table.getColumnIndex("Killed");

            int eastingCol = table.getColumnIndex("Easting");
            int northingCol = table.getColumnIndex("Northing");

            for (int row = 0; row < table.getRowCount(); row++) {
                // Killed rows get no stack, so their traces are dropped by addTraceToStack even if
                // not flagged killed in the trace headers.
                if (table.getBoolean(row, killedCol)) {
                    continue;
                }

                // value row easting, northing
                int id = table.getInt(row, idCol);
                double easting = table.getDouble(row, eastingCol);
                double northing = table.getDouble(row, northingCol);

                // easting, northing
                boolean addStackItem = true;
                if (polygon != null) {
                    addStackItem = polygon.contains(easting, northing);
                }

                // create if coordinates are in polygon
                if (addStackItem) {
                    // allocate the stack item
                    stackData = new StackData();
                    // New stacks start at fold 0, so the first trace added sets delay, scale and
                    // shift.
                    stackData.fold = 0;
                    stackData.id = id;
                    stackData.samples = new float[sampleCount];
                    for (int j = 0; j < stackData.samples.length; j++) {
                        stackData.samples[j] = 0.0f;
                    }
                    // Stored under the row's id, which addTraceToStack and the grouping builders
                    // look up.
                    stacks.put(stackData, id);
                }
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void createStacks() {
        // Checks the type preconditions, then sets the time window and empty stacks for every
        // unkilled (and, if asked, in-polygon) node. It streams all project traces through the
        // editable sequence into the stacks, then normalises, writes both files and resets picks
        // and ExternalMod flags. Finally it rebuilds the groups, and the sequence used is saved
        // for later restacks.
        try {
            // Disabled for the whole run. Each early return below enables it again.
            createButton.setEnabled(false);
            RefractionProject project = RefractionProject.getInstance();

            // check stack tab information
            if (stackType == SolutionStacksWidget.TYPE_DELAY_TIME) {
                // Combo index 0 is branch 1, and the selected branch must exist in the delay-time
                // model.
                branch = branchCombo.getSelectedIndex() + 1;
                if (branch > RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount()) {
                    JOptionPane.showMessageDialog(null, "Selected branch not valid", "Cannot create stack", JOptionPane.ERROR_MESSAGE);
                    createButton.setEnabled(true);
                    return;
                }
            }

            // verify model is appropriate version
            if (stackType == SolutionStacksWidget.TYPE_TOMO) {
                if (project.getTomoModel() == null) {
                    JOptionPane.showMessageDialog(null, "Open a tomography model first", "Cannot create stack", JOptionPane.ERROR_MESSAGE);
                    createButton.setEnabled(true);
                    return;
                }
            }
            if (stackType == SolutionStacksWidget.TYPE_VNS) {
                if (project.getTomoModel() == null) {
                    JOptionPane.showMessageDialog(null, "Open a VNS modle first", "Cannot create stack", JOptionPane.ERROR_MESSAGE);
                    createButton.setEnabled(true);
                    return;
                }
            }
            if (stackType == SolutionStacksWidget.TYPE_GENERAL) {
            }
            // Start time for the elapsed-time message printed at the end.
            long startMillis = System.currentTimeMillis();

            // clear work variables
            this.timeStart = NumberParser.parseDouble(minTimeField, -300.0, -2000.0, -100.0);
            this.timeEnd = NumberParser.parseDouble(maxTimeField, 300.0, 100.0, 8000.0);
            this.timeStep = 4.0;

            // Example: -300 to 300 gives 600 / 4 = 150, so 151 samples. -300 to 290 gives 147.5,
            // truncated to 147, so 148 samples.
            this.sampleCount = 1 + (int) ((timeEnd - timeStart) / timeStep);
            // timeEnd is moved onto the last sample: with -300 to 290 it becomes -300 + 4 * 147 =
            // 288.
            this.timeEnd = timeStart + timeStep * (sampleCount - 1);

            //------------------------- recieve poloygon creteria settings
            boolean stackInPolygon = stackInPolygonBox.isSelected();
            boolean zeroMean = zeroMeanBox.isSelected();
            // The polygon test applies only when the box is ticked and the project has a polygon.
            boolean checkPolygon = (stackInPolygon && project.getPolygon() != null);

            // throw out all the old stacks and re-populate the grids
            shotStacks.clear();
            // Old stacks are dropped before populateStacks builds new empty ones from the
            // project's shot and receiver tables.
            recStacks.clear();

            // ensure that stacks know about the different shot and receiver ids in the project
            populateStacks(shotStacks, project.getShotTable(), "ShotID", checkPolygon);
            populateStacks(recStacks, project.getReceiverTable(), "ReceiverID", checkPolygon);

            // set offset range
            double minOffset = NumberParser.parseDouble(minOffsetField, 1000.0, 0.0, 20000.0);
            // The maximum offset is kept between minOffset + 100 and minOffset + 20000, so it is
            // always above the minimum.
            double maxOffset = NumberParser.parseDouble(maxOffsetField, 1000.0, minOffset + 100.0, minOffset + 20000.0);

            // The progress bar counts in hundreds of traces so that a long total fits in its int
            // range.
            long totalTraces = project.getPickStore().getTraceCount();
            progressBar.setMaximum((int) (totalTraces / 100L));
            long traceOffset = 0L;
            // Traces are read 10000 at a time, and traceOffset advances by that amount each pass
            // until it reaches totalTraces.
            int traceCount = 10000;
            DataSet chunk = new DataSet();

            // The editable sequence is initialised once, before the first chunk.
            ensemble.initialize();

            // New, empty models replace the recent kill lists, since kills made before these
            // stacks no longer apply.
            killedRecModel = new DefaultListModel<String>();
            killedRecList.setModel(killedRecModel);

            killedShotModel = new DefaultListModel<String>();
            killedShotList.setModel(killedShotModel);

            // A copy of the sequence as it is now is saved to sequencePath. The restack methods
            // run this copy, so single-node restacks match the full stack even if the editor
            // changes later.
            stackEnsemble = ensemble.copy(true);

            // and save the additional immutable processing sequence that computes the actual stack gather

            EnsembleWorkerSequenceIO.saveSequence(stackEnsemble, sequencePath);

            // Paired with endUpdate after the loop. The trailing try below also calls endUpdate,
            // so it runs even when this method throws.
            RefractionProject.getInstance().beginUpdate();

            while (traceOffset < totalTraces) {
                // read the input traces for this project, apply the sequence, display the results
                progressBar.setValue((int) (traceOffset / 100L));
                // createStacks runs from actionPerformed on the Swing event thread, so the bar is
                // repainted at once instead of waiting for the loop to finish.
                progressBar.paintImmediately(0, 0, 400, 44);
                System.out.println("Percent traces scanned = " + (100.0 * traceOffset / totalTraces));

                project.readTraces(chunk, traceOffset, traceCount, true);

                // remove DC shift
                if (zeroMean) {
                    // The mean is removed from each trace before the sequence runs, so the
                    // sequence works on zero-mean input.
                    EnsembleUtil.removeMean(chunk);
                }

                // restrict traces to the offset range
                if (stackType == SolutionStacksWidget.TYPE_TOMO || stackType == SolutionStacksWidget.TYPE_GENERAL || stackType == SolutionStacksWidget.TYPE_VNS) {
                    // In this loop the offset limits apply to tomo, general and VNS stacks.
                    EnsembleUtil.keepRange(chunk, minOffset, maxOffset, "Trace", "Offset");
                }

                // process the chunk
                DataSet t4 = ensemble.process(chunk);
                // Delay-time stacks keep only the selected branch's traces. Tomography, VNS and
                // general stacks take every trace, and general stacks also apply the
                // SharedPickTime shift.
                if (stackType == SolutionStacksWidget.TYPE_DELAY_TIME) {
                    accumulateBranch(t4, branch, true, true);
                }
                if (stackType == SolutionStacksWidget.TYPE_TOMO || stackType == SolutionStacksWidget.TYPE_VNS) {
                    accumulateTraces(t4, false);
                }
                if (stackType == SolutionStacksWidget.TYPE_GENERAL) {
                    accumulateTraces(t4, true);
                }

                // Advances by the chunk size requested, not the number of traces read.
                traceOffset += (long) traceCount;
            }

            RefractionProject.getInstance().endUpdate();

            progressBar.setValue(0);

            // normalize by dividing by fold
            for (StackData stackData : (ArrayList<StackData>) (ArrayList) recStacks.values()) {
                // Dividing by fold, with 1e-6 added: fold 4 gives a factor near 0.25, and fold 0
                // gives 1e6 applied to all-zero samples, which stay zero.
                float scale = 1.0f / (1e-6f + stackData.fold);
                for (int k = 0; k < stackData.samples.length; k++) {
                    stackData.samples[k] *= scale;
                }
            }

            // normalize by dividing by fold
            int cnt = 0;
            for (StackData t3 : (ArrayList<StackData>) (ArrayList) shotStacks.values()) {
                if (t3.id == 1552) {
                    int t4 = 1;
                }

                float scale = 1.0f / (1e-6f + t3.fold);
                for (int k = 0; k < t3.samples.length; k++) {
                    t3.samples[k] *= scale;
                }
            }

            // write the stacks to disk
            writeStackFile(shotStackFile, shotStacks);
            // Both files are rewritten in full, which also records each stack's filePosition.
            writeStackFile(recStackFile, recStacks);

            // information label showing which stacks are loaded
            statusLabel.setText("Branch " + Integer.toString(branch));

            // reset status of all uncommitted picks
            try {
                // Pick values in the local database and the cached tables are reset to -9999. A
                // failure is printed but does not stop stack creation.
                database.executeUpdate("UPDATE RECEIVER SET PICK = -9999");
                database.executeUpdate("UPDATE SHOT SET PICK = -9999");

                // The cached tables are updated too, because rebuildDisplay reads picks from them,
                // not from the database.
                receiverTable.fillColumn(receiverPickCol, -9999.0);
                shotTable.fillColumn(shotPickCol, -9999.0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // reset list of externally modified nodes
            try {
                // Every ExternalMod flag is cleared, since the new stacks already include all
                // changes.
                database.executeUpdate("UPDATE RECEIVER SET EXTERNALMOD = FALSE");
                database.executeUpdate("UPDATE SHOT SET EXTERNALMOD = FALSE");

                receiverTable.fillColumn(receiverExternalCol, 0.0);
                shotTable.fillColumn(shotExternalCol, 0.0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // display the updated stack
            rebuildGroups();

            // Milliseconds are cast to int and divided by 1000, giving whole seconds.
            String t18 = NumberFormatter.formatSeconds((int) (System.currentTimeMillis() - startMillis) / 1000);
            System.out.println("Stack creation time: " + t18);

            createButton.setEnabled(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Runs after success and after any logged exception, so the project always leaves update
        // mode.
        try {
            RefractionProject.getInstance().endUpdate();
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        }
    }

    //------------------------------------------------------------------------------
    // read a stack file, returns an empty set if the file is missing or invalid
    protected SpatialGrid<StackData> loadStacks(String path) {
        // Reads a stack file: magic, version 1000, timeStart, timeEnd, timeStep, sampleCount,
        // branch and count, then count entries. The header values go into the widget fields. A
        // missing file, a wrong magic or another version gives an empty grid, and so does an error
        // in any entry, since the catch returns a new one.
        try {
            SpatialGrid<StackData> stacks = new SpatialGrid<StackData>();
            if (!FileUtils.exists(path)) {
                return stacks;
            }

            // Opened in "rw" mode, which creates the file if it does not exist.
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            if (file.readInt() != magic) {
                return stacks;
            }
            // Header fields are read only for version 1000. Otherwise they keep their earlier
            // values and no entries are read.
            if (file.readInt() == 1000) {
                timeStart = file.readDouble();
                timeEnd = file.readDouble();
                timeStep = file.readDouble();
                sampleCount = file.readInt();
                branch = file.readInt();
                int count = file.readInt();
                for (int k = 0; k < count; k++) {
                    StackData stackData = new StackData();
                    // Saved before read so that writeStack can later overwrite this entry in
                    // place.
                    stackData.filePosition = file.getFilePointer();
                    stackData.read(file);
                    stacks.put(stackData, stackData.id);
                }
            }
            file.close();

            // The label shows the branch read from this header. The receiver file loads last, so
            // its value is what remains.
            statusLabel.setText("Branch " + Integer.toString(branch));
            return stacks;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return new SpatialGrid<StackData>();
        }
    }

    //------------------------------------------------------------------------------
    protected void writeStackFile(String path, SpatialGrid<StackData> stacks) {
        // Writes the version 1000 header from the current widget fields and then every stack in
        // the grid's value order. Each stack's filePosition is recorded before its entry is
        // written. Errors are logged and the file may then be incomplete.
        try {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            file.writeInt(magic);
            int version = 1000;
            file.writeInt(version);
            if (version == 1000) {
                file.writeDouble(timeStart);
                file.writeDouble(timeEnd);
                file.writeDouble(timeStep);
                file.writeInt(sampleCount);
                file.writeInt(branch);
                // The count written here tells loadStacks how many entries to read.
                file.writeInt(stacks.size());
                for (StackData stackData : (ArrayList<StackData>) (ArrayList) stacks.values()) {
                    stackData.filePosition = file.getFilePointer();
                    stackData.write(file);
                }
            }
            file.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    // overwrite a single stack in place
    protected void writeStack(String path, StackData stackData) {
        // Overwrites one entry at the offset recorded when the file was last read or written. The
        // header and the other entries are left as they are.
        try {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            file.seek(stackData.filePosition);
            stackData.write(file);
            file.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void clearSharedPickTimes() {
        // Sets SharedPickTime to 0 in the project's receiver and shot tables and in the project's
        // geometry database. Each table is changed only if it has that column.
        try {
            RefractionProject project = RefractionProject.getInstance();
            if (project.getReceiverTable().hasColumn("SharedPickTime")) {
                int col = project.getReceiverTable().getColumnIndex("SharedPickTime");
                project.getReceiverTable().fillColumn(col, 0.0);
                String sql = String.format("UPDATE %s SET %s = 0", "Receiver", "SharedPickTime");
                project.getGeometryDatabase().executeUpdate(sql);
            }
            if (project.getShotTable().hasColumn("SharedPickTime")) {
                int col = project.getShotTable().getColumnIndex("SharedPickTime");
                project.getShotTable().fillColumn(col, 0.0);
                String sql = String.format("UPDATE %s SET %s = 0", "Shot", "SharedPickTime");
                project.getGeometryDatabase().executeUpdate(sql);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Sends each button or checkbox event to its action by comparing the source. Most branches
        // return at once.
        try {
            if (event.getSource() == unkillShotButton) {
                unkillSelectedShot();
                return;
            }
            if (event.getSource() == unkillRecButton) {
                unkillSelectedReceiver();
                return;
            }
            // Ticking an auto-restack box restacks flagged nodes of the shown group at once.
            // Unticking returns false from the restack step, so nothing happens.
            if ((event.getSource() == autoRestackRecsBox || event.getSource() == autoRestackShotsBox) && restackAll(false)) {
                refreshStacks();
            }
            // Only general stacks create clearPickButton. For other types it is null and never
            // matches an event source.
            if (event.getSource() == clearPickButton) {
                clearSharedPickTimes();
                return;
            }
            if (event.getSource() == createButton) {
                createStacks();
                return;
            }
            // Restore and convert act on the open tomography model's residuals and do nothing when
            // no model is open.
            if (event.getSource() == restoreButton) {
                TomoModel model = RefractionProject.getInstance().getTomoModel();
                if (model != null) {
                    model.restoreResiduals();
                }
                return;
            }
            if (event.getSource() == convertButton) {
                TomoModel model = RefractionProject.getInstance().getTomoModel();
                if (model != null) {
                    model.convertResidualsToZeroMean();
                }
                return;
            }
            if (event.getSource() == applyGroupButton) {
                rebuildGroups();
                return;
            }
            if (event.getSource() == pickColorButton) {
                // The chooser opens at blue whatever the current colour is. Cancel returns null
                // and changes nothing.
                Color chosen = JColorChooser.showDialog(new JDialog(), "Pick a color", Color.BLUE);
                if (chosen == null) {
                    return;
                }
                pickColor = chosen;
                pickColorButton.setBackground(pickColor);
                savePickColor();
                rebuildDisplay();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // A header-count change sets the number of visible header plots. A plane or grouping
        // change enables the count options only for By count and rebuilds the groups. JComboBox
        // sends both a deselect and a select event for one change, so the rebuild runs twice.
        try {
            if (event.getSource() == headerCountCombo) {
                int selectedIndex = headerCountCombo.getSelectedIndex();
                stackDisplay.setVisiblePlotCount(0, selectedIndex);
            }
            // Only plane and grouping changes go on to rebuild the groups.
            if (event.getSource() != groupingCombo && event.getSource() != planeCombo) {
                return;
            }
            groupOptionsLayout.setEnabled(groupingCombo.getSelectedIndex() == 1);
            rebuildGroups();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    // flag a shot as modified outside of this widget
    protected void markShotModified(int id) {
        // Sets ExternalMod to true for the shot in the cached table and the local database.
        // restackShots reads the cached table to find shots to restack.
        try {
            int row = shotIds.getRow(id);
            // Checked only when assertions are enabled. It confirms the filter's row holds this
            // ShotID.
            assert id == shotTable.getInt(row, shotIdCol);
            shotTable.setValue(row, shotExternalCol, true);
            String sql = String.format("UPDATE SHOT SET EXTERNALMOD = TRUE WHERE SHOTID = %d", Integer.valueOf(id));
            database.executeUpdate(sql);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    // flag a receiver as modified outside of this widget
    protected void markReceiverModified(int id) {
        // Receiver version of markShotModified, flagging ExternalMod in receiverTable and the
        // local database.
        try {
            int row = receiverIds.getRow(id);
            assert id == receiverTable.getInt(row, receiverIdCol);
            receiverTable.setValue(row, receiverExternalCol, true);
            String sql = String.format("UPDATE RECEIVER SET EXTERNALMOD = TRUE WHERE RECEIVERID = %d", Integer.valueOf(id));
            database.executeUpdate(sql);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void restackSelected(int id) {
        // Flags the node for the selected plane, then forces a restack of the shown group's
        // flagged nodes whether or not auto-restack is ticked, and redraws if anything was
        // restacked.
        try {
            if (planeCombo.getSelectedIndex() == 0) {
                markShotModified(id);
            } else {
                markReceiverModified(id);
            }
            if (restackAll(true)) {
                refreshStacks();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void applyGeometryCorrection(int id) {
        // Forces a restack of the shown group's flagged nodes and then always redraws, even when
        // nothing was restacked.
        try {
            if (planeCombo.getSelectedIndex() == 0) {
            }
            restackAll(true);
            refreshStacks();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Buffers reused across restacks. The input is reset before each node's traces are loaded.
     */
    protected DataSet restackInput = new DataSet();
    protected DataSet restackOutput = new DataSet();

    private void normalizeStack(StackData stackData) {
        // Same normalisation as createStacks: multiply by 1 / (fold + 1e-6).
        float scale = 1.0f / (1e-6f + stackData.fold);
        for (int k = 0; k < stackData.samples.length; k++) {
            stackData.samples[k] *= scale;
        }
    }

    //------------------------------------------------------------------------------
    protected boolean restackReceiver(int id) {
        // Rebuilds one receiver stack from its own traces with the saved sequence, normalises it
        // by fold, then rewrites the stack file.
        try {
            // The flag is cleared before the restack starts, so if a later step throws, this
            // receiver is no longer flagged and is not retried by restackReceivers.
            int row = receiverIds.getRow(id);
            receiverTable.setValue(row, receiverExternalCol, false);
            String sql = String.format("UPDATE receiver SET EXTERNALMOD = FALSE WHERE receiverID = %d",
                    Integer.valueOf(id));
            database.executeUpdate(sql);
            // Zeroes the sums and fold. Delay and scale are then replaced by the first trace added
            // below.
            recStacks.get(id).reset();
            restackInput.reset(false);
            // Loads every trace recorded by this receiver into restackInput.
            RefractionProject.getInstance().loadReceiver(restackInput, id, true);
            // Uses the saved sequence. If no stacks have been created or loaded this is null, and
            // the exception is logged with false returned.
            restackOutput = stackEnsemble.process(restackInput);
            // Only the receiver stacks get traces, so the shot stacks these traces belong to stay
            // unchanged.
            accumulateBranch(restackOutput, branch, false, true);
            normalizeStack(recStacks.get(id));
            // The whole receiver file is rewritten, not just this entry.
            writeStackFile(recStackFile, recStacks);
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    //------------------------------------------------------------------------------
    protected boolean restackShot(int id) {
        // Rebuilds one shot stack from its own traces with the saved sequence, normalises it by
        // fold, then rewrites the stack file.
        try {
            // Shot version of restackReceiver: it clears ExternalMod first, zeroes the stack and
            // reloads that shot's traces through the saved sequence.
            int row = shotIds.getRow(id);
            shotTable.setValue(row, shotExternalCol, false);
            String sql = String.format("UPDATE SHOT SET EXTERNALMOD = FALSE WHERE SHOTID = %d", Integer.valueOf(id));
            database.executeUpdate(sql);
            shotStacks.get(id).reset();
            restackInput.reset(false);
            // Loads every trace of this shot into restackInput.
            RefractionProject.getInstance().loadShot(restackInput, id, true);
            restackOutput = stackEnsemble.process(restackInput);
            // Only addToShotStacks is set, so only the shot stacks receive traces.
            // The receiver stacks that the same traces belong to are left as they are.
            accumulateBranch(restackOutput, branch, true, false);
            // Divides the new sums by the new fold before the whole shot file is written.
            normalizeStack(shotStacks.get(id));
            writeStackFile(shotStackFile, shotStacks);
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    //------------------------------------------------------------------------------
    // restack the modified shots of the current group
    protected boolean restackShots(boolean force) {
        // Restacks shots in currentGroup whose ExternalMod flag is set, but only on the shot plane
        // and only when the box is ticked or force is true. Returns true if any restack succeeded,
        // which tells callers to redraw.
        try {
            boolean enabled = autoRestackShotsBox.isSelected() || force;
            if (!(planeCombo.getSelectedIndex() == 0 && enabled)) {
                return false;
            }
            // Stays false when no member is flagged or every restack fails.
            boolean restacked = false;
            if (currentGroup == null) {
                return false;
            }
            if (currentGroup.members == null) {
                return false;
            }
            for (StackData stackData : currentGroup.members) {
                int row = shotIds.getRow(stackData.id);
                if (shotTable.getBoolean(row, shotExternalCol)) {
                    // restackShot is called first so it runs for every flagged member even after
                    // an earlier success.
                    restacked = restackShot(stackData.id) || restacked;
                }
            }
            return restacked;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    //------------------------------------------------------------------------------
    // restack the modified receivers of the current group
    protected boolean restackReceivers(boolean force) {
        // Receiver version of restackShots: it runs only on the receiver plane with the box ticked
        // or force set.
        try {
            boolean enabled = autoRestackRecsBox.isSelected() || force;
            if (!(planeCombo.getSelectedIndex() == 1 && enabled)) {
                return false;
            }
            boolean restacked = false;
            if (currentGroup == null) {
                return false;
            }
            if (currentGroup.members == null) {
                return false;
            }
            for (StackData stackData : currentGroup.members) {
                int row = receiverIds.getRow(stackData.id);
                if (receiverTable.getBoolean(row, receiverExternalCol)) {
                    restacked = restackReceiver(stackData.id) || restacked;
                }
            }
            return restacked;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    //------------------------------------------------------------------------------
    protected boolean restackAll(boolean force) {
        try {
            // Each half requires a different plane index, so at most one of them does any work.
            return restackShots(force) || restackReceivers(force);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * Kills redraw the current group. Geometry or delay changes flag the broadcast's selected node
     * and restack it if auto-restack applies. Polarity flips only reset display scales, and
     * selection events only repaint. Other events are ignored.
     */
    public void onBroadcast(BroadcastEvent event, Object source, Object value) {
        try {
            if (event == BroadcastEvent.ReceiverKilled || event == BroadcastEvent.ShotKilled) {
                refreshStacks();
                return;
            }
            // The changed node is the receiver currently selected in the Broadcaster. Without
            // auto-restack it simply stays flagged.
            if (event == BroadcastEvent.ReceiverGeometryChanged || event == BroadcastEvent.ReceiverDelayTimeChanged) {
                markReceiverModified(Broadcaster.getSelectedReceiverId());
                if (restackAll(false)) {
                    refreshStacks();
                }
                return;
            }
            if (event == BroadcastEvent.ShotGeometryChanged || event == BroadcastEvent.ShotDelayTimeChanged) {
                markShotModified(Broadcaster.getSelectedShotId());
                if (restackAll(false)) {
                    refreshStacks();
                }
                return;
            }
            // Polarity changes only need new display scales, not a restack or redraw.
            if (event == BroadcastEvent.ShotPolarityFlipped) {
                applyShotPolarity();
                stackDisplay.revalidatePlots();
                return;
            }
            if (event == BroadcastEvent.ReceiverPolarityFlipped) {
                applyReceiverPolarity();
                stackDisplay.revalidatePlots();
                return;
            }
            // Selection events only repaint the plots.
            if (event != BroadcastEvent.TraceSelected && event != BroadcastEvent.ReceiverSelected
                    && event != BroadcastEvent.ShotSelected) {
                return;
            }
            stackDisplay.revalidatePlots();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    // show the properties of the stack nearest the mouse
    protected void updateSelectionInfo() {
        // Clears the property fields, then finds the visible trace whose x is nearest the mouse,
        // within 1000 pixels. It shows that node's ID, line, point and point index from the
        // project tables. With no trace in range the fields stay blank.
        try {
            idField.setText("");
            lineField.setText("");
            pointField.setText("");
            indexField.setText("");
            PickerKeyBindings.getInstance().userHeaderKey = "FBP_User";
            RefractionProject project = RefractionProject.getInstance();
            int selectedId = -1;
            // Starting at 1000 means traces farther than that from the mouse are never chosen.
            int bestDistance = 1000;
            try {
                for (int k = 0; k < gather.getTraceCount(); k++) {
                    Trace trace = gather.getTrace(k);
                    int distance = Math.abs(mouseMoveHandler.mouseX - trace.display.x);
                    if (distance < bestDistance && trace.display.visible) {
                        selectedId = trace.id;
                        bestDistance = distance;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (selectedId < 0) {
                return;
            }
            // Uses the project's tables and id filters, not the local tables.
            if (planeCombo.getSelectedIndex() == 0) {
                showTableRow(project.getShotTable(), project.getShotFilter(), selectedId);
            } else {
                showTableRow(project.getReceiverTable(), project.getReceiverFilter(), selectedId);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void showTableRow(DataTable table, IdFilter ids, int id) {
        // Fills the four property fields from the table row of the given id. The id column name is
        // the table name plus "ID", so "Shot" gives "ShotID".
        try {
            int row = ids.getRow(id);
            int idCol = table.getColumnIndex(table.getName() + "ID");
            int lineCol = table.getColumnIndex("LineNumber");
            int pointCol = table.getColumnIndex("PointNumber");
            int indexCol = table.getColumnIndex("PointIndex");
            idField.setText(table.getString(row, idCol));
            lineField.setText(table.getString(row, lineCol));
            pointField.setText(table.getString(row, pointCol));
            indexField.setText(table.getString(row, indexCol));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    // apply key and mouse actions to the stack nearest the cursor
    protected void handleCursorEvent() {
        // Finds the visible trace nearest the cursor, as updateSelectionInfo does, then handles at
        // most one action in a fixed order. The order is control-click selection, group
        // navigation, restack, geometry correction, polarity flip, flags and kill, and if none
        // applies, picking through keys.handleCursor with picks stored on success.
        try {
            PickerKeyBindings keys = PickerKeyBindings.getInstance();
            keys.userHeaderKey = "FBP_User";
            RefractionProject project = RefractionProject.getInstance();
            int selectedId = -1;
            int bestDistance = 1000;
            Trace selectedTrace = null;
            try {
                for (int k = 0; k < gather.getTraceCount(); k++) {
                    Trace trace = gather.getTrace(k);
                    int distance = Math.abs(cursorHandler.mouseX - trace.display.x);
                    if (distance < bestDistance && trace.display.visible) {
                        selectedId = trace.id;
                        bestDistance = distance;
                        selectedTrace = trace;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Control sends a shot or receiver selection to the Broadcaster and ends handling
            // there, so no key action runs with control held.
            if (cursorHandler.controlDown) {
                if (selectedId >= 0) {
                    if (planeCombo.getSelectedIndex() == 0) {
                        Broadcaster.selectShot(this, selectedId);
                        return;
                    }
                    Broadcaster.selectReceiver(this, selectedId);
                }
                return;
            }
            if (keys.isOff(cursorHandler)) {
                return;
            }
            // Moves to the previous group if one exists. Suppression keeps valueChanged from
            // refreshing, so refreshStacks runs once here.
            if (keys.isScrollLeft(cursorHandler) || keys.isPriorGroup(cursorHandler)) {
                int selectedIndex = groupList.getSelectedIndex();
                if (selectedIndex <= 0) {
                    return;
                }
                suppressSelection = true;
                groupList.setSelectedIndex(selectedIndex - 1);
                suppressSelection = false;
                refreshStacks();
                return;
            }
            if (keys.isScrollRight(cursorHandler) || keys.isNextGroup(cursorHandler)) {
                int selectedIndex = groupList.getSelectedIndex();
                // No move past the last group.
                if (selectedIndex >= groups.size() - 1) {
                    return;
                }
                suppressSelection = true;
                groupList.setSelectedIndex(selectedIndex + 1);
                suppressSelection = false;
                refreshStacks();
                return;
            }
            if (keys.isAction(cursorHandler, PickerAction.RestackShotRec)) {
                restackSelected(selectedId);
                return;
            }
            if (keys.isAction(cursorHandler, PickerAction.GeomCorrection)) {
                applyGeometryCorrection(selectedId);
                return;
            }
            // Flipping only changes the project's polarity. The redraw follows when the matching
            // polarity broadcast reaches onBroadcast.
            if (keys.isAction(cursorHandler, PickerAction.FlipPolarity)) {
                if (selectedId >= 0) {
                    if (planeCombo.getSelectedIndex() == 0) {
                        project.flipShotPolarity(selectedId);
                        return;
                    }
                    project.flipReceiverPolarity(selectedId);
                }
                return;
            }
            boolean setFlag = keys.isAction(cursorHandler, PickerAction.SetFlag0)
                    || keys.isAction(cursorHandler, PickerAction.SetFlag1)
                    || keys.isAction(cursorHandler, PickerAction.SetFlag2)
                    || keys.isAction(cursorHandler, PickerAction.SetFlag3)
                    || keys.isAction(cursorHandler, PickerAction.SetFlag4);
            if (setFlag && selectedId >= 0) {
                // The flag number is the action's enum offset from SetFlag0, so an action declared
                // three places after SetFlag0 sets flag 3.
                int flag = PickerKeyBindings.getInstance().getActionFor(cursorHandler).ordinal() - PickerAction.SetFlag0.ordinal();
                if (selectedId >= 0) {
                    if (planeCombo.getSelectedIndex() == 0) {
                        project.setShotFlag(selectedId, flag);
                        int flagCol = gather.getHeaderMap().getColumn("Shot", "Flag");
                        selectedTrace.getHeader().setValue(flagCol, flag);
                    } else {
                        project.setReceiverFlag(selectedId, flag);
                        int flagCol = gather.getHeaderMap().getColumn("Receiver", "Flag");
                        selectedTrace.getHeader().setValue(flagCol, flag);
                    }
                    stackDisplay.revalidatePlots();
                }
                return;
            }
            // Kills the nearest node and puts it at the top of the recent kill list.
            if (keys.isAction(cursorHandler, PickerAction.KillTrace)) {
                if (selectedId >= 0) {
                    if (planeCombo.getSelectedIndex() == 0) {
                        killShot(selectedId);
                        return;
                    }
                    killReceiver(selectedId);
                }
                return;
            }
            // Any other key or mouse action is treated as picking on plot 0. True means gather's
            // picks changed and should be written back.
            if (keys.handleCursor(cursorHandler, gather, gather, stackDisplay.getPlot(0).getTransform(), true)) {
                storePicks();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void unkillSelectedReceiver() {
        // Removes the selected entry from the recent kill list and unkills that receiver in the
        // project. List entries are receiver ids kept as text.
        try {
            int selectedIndex = killedRecList.getSelectedIndex();
            if (selectedIndex < 0 || selectedIndex >= killedRecModel.size()) {
                return;
            }
            int id = Integer.parseInt(killedRecModel.elementAt(selectedIndex));
            killedRecModel.remove(selectedIndex);
            // The model is set again after removal so the list shows the new contents.
            killedRecList.setModel(killedRecModel);
            RefractionProject.getInstance().setReceiverKilled(id, false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void unkillSelectedShot() {
        // Shot version of unkillSelectedReceiver, using the killed-shot list.
        try {
            int selectedIndex = killedShotList.getSelectedIndex();
            if (selectedIndex < 0 || selectedIndex >= killedShotModel.size()) {
                return;
            }
            int id = Integer.parseInt(killedShotModel.elementAt(selectedIndex));
            killedShotModel.remove(selectedIndex);
            killedShotList.setModel(killedShotModel);
            RefractionProject.getInstance().setShotKilled(id, false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void killReceiver(int id) {
        // Adds the id at the top of the recent list, so the newest kill is shown first, then marks
        // the receiver killed in the project.
        try {
            RefractionProject project = RefractionProject.getInstance();
            killedRecModel.add(0, Integer.toString(id));
            killedRecList.setModel(killedRecModel);
            project.setReceiverKilled(id, true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    protected void killShot(int id) {
        // Shot version of killReceiver.
        try {
            RefractionProject project = RefractionProject.getInstance();
            killedShotModel.add(0, Integer.toString(id));
            killedShotList.setModel(killedShotModel);
            project.setShotKilled(id, true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Called by storePicks after receiver picks have been written to receiverTable and the local
     * database.
     */
    public abstract void receiverPicksChanged();

    /**
     * Called by storePicks after shot picks have been written to shotTable and the local database.
     */
    public abstract void shotPicksChanged();

    //------------------------------------------------------------------------------
    // copy the displayed picks into the shot table
    public void storeShotPicks() {
        // Copies each displayed trace's FBP_User pick into the shot's Pick cell in shotTable and
        // the local database, finding rows through shotIds. A row whose ShotID does not match
        // prints a diagnostic and is skipped.
        try {
            if (gather.getTraceCount() < 1) {
                return;
            }
            int idCol = gather.getHeaderMap().getColumn("Shot", "ID");
            int pickCol = gather.getHeaderMap().getColumn("Trace", "FBP_User");
            int tablePickCol = shotTable.getColumnIndex("Pick");
            int tableIdCol = shotTable.getColumnIndex("ShotID");
            for (int k = 0; k < gather.getTraceCount(); k++) {
                Trace trace = gather.getTrace(k);
                int id = trace.getHeader().getInt(idCol);
                int row = shotIds.getRow(id);
                if (id != shotTable.getInt(row, tableIdCol)) {
                    System.out.println("if (id != tid)");
                } else {
                    // Read as a double from the header rebuildDisplay filled from the table, or
                    // that a pick handler later changed.
                    double pick = trace.getHeader().getDouble(pickCol);
                    shotTable.setValue(row, tablePickCol, pick);
                    database.updateDoubleRow("Shot", "Pick", id, pick);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    // copy the displayed picks into the receiver table
    public void storeReceiverPicks() {
        // Receiver version of storeShotPicks, writing FBP_User picks into receiverTable and the
        // local database.
        try {
            if (gather.getTraceCount() < 1) {
                return;
            }
            int idCol = gather.getHeaderMap().getColumn("Receiver", "ID");
            int pickCol = gather.getHeaderMap().getColumn("Trace", "FBP_User");
            int tablePickCol = receiverTable.getColumnIndex("Pick");
            int tableIdCol = receiverTable.getColumnIndex("ReceiverID");
            for (int k = 0; k < gather.getTraceCount(); k++) {
                Trace trace = gather.getTrace(k);
                int id = trace.getHeader().getInt(idCol);
                int row = receiverIds.getRow(id);
                if (id != receiverTable.getInt(row, tableIdCol)) {
                    System.out.println("if (id != tid)");
                } else {
                    double pick = trace.getHeader().getDouble(pickCol);
                    receiverTable.setValue(row, tablePickCol, pick);
                    database.updateDoubleRow("Receiver", "Pick", id, pick);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //------------------------------------------------------------------------------
    public void storePicks() {
        // Writes the picks for the current plane, calls the matching subclass hook and repaints.
        // An empty gather is skipped so the hooks never run with nothing stored.
        try {
            if (gather.getTraceCount() < 1) {
                return;
            }
            RefractionProject.getInstance();
            if (planeCombo.getSelectedIndex() == 0) {
                storeShotPicks();
                shotPicksChanged();
            } else {
                storeReceiverPicks();
                receiverPicksChanged();
            }
            stackDisplay.revalidatePlots();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void onChange(Object source, Object value) {
        try {
            PickerKeyBindings keys = PickerKeyBindings.getInstance();
            // Set on every change so picking handlers write to the FBP_User header used by gather.
            keys.userHeaderKey = "FBP_User";
            if (source == displayTypeRadio) {
                refreshStacks();
                return;
            }
            if (source == PickerKeyBindings.getInstance()) {
                updateMouseHandlers();
                return;
            }
            if (source == mouseMoveHandler) {
                updateSelectionInfo();
                return;
            }
            if (source == cursorHandler) {
                handleCursorEvent();
                return;
            }
            // Polygon picks act only after the line is committed and not while rubber-banding. The
            // kill polyline below follows the same rule.
            if (source == polyline) {
                if (polyline.rubberBanding) {
                    return;
                }
                if (!polyline.committed) {
                    return;
                }
                if (keys.handlePolygon(polyline, gather, gather)) {
                    storePicks();
                }
                return;
            }
            if (source == killPolyline) {
                if (killPolyline.rubberBanding) {
                    return;
                }
                if (!killPolyline.committed) {
                    return;
                }
                if (keys.handlePolygon(killPolyline, gather, gather)) {
                    storePicks();
                }
                return;
            }
            // Second-button clicks are received but do nothing.
            if (source == secondaryClick) {
                return;
            }
            if (source == primaryClick) {
                if (keys.handleClick(primaryClick, gather, gather, true)) {
                    storePicks();
                }
                return;
            }
            if (source != dragLine) {
                return;
            }
            // A pen stroke is applied once dragging stops.
            if (!dragLine.dragging) {
                if (keys.handlePenStroke(dragLine, gather, gather)) {
                    storePicks();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * After plot 0 draws its image, the basemap is given the displayed gather to update its
     * selection.
     */
    @Override
    public void onStackChanged(Java2D_VertStackedEnsembleDisplayWidget widget, int plot, boolean imageDrawn) {
        try {
            if (imageDrawn && plot == 0) {
                basemapWidget.updateSelection(gather);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void savePickColor() {
        try {
            // Stored under "srpick" and saved at once so the colour survives a restart.
            AppContext.getInstance().getSettings().setColor("srpick", pickColor);
            AppContext.getInstance().saveSettings();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void loadPickColor() {
        try {
            // Blue is used when no colour is stored. On failure pickColor keeps its earlier value,
            // which is null on first use.
            pickColor = AppContext.getInstance().getSettings().getColor("srpick", Color.BLUE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
