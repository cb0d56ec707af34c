/*
 * Shows several shot ensembles stacked in one picking panel, with a collapsible left panel of
 * controls, a basemap and processing sequences. selectHeader loads the ensemble of a header value
 * into a plot's raw traces and applies geometry corrections. loadPlot copies those traces, runs
 * them through the shared sequence and then the plot's own sequence, and drawPlot hands the result
 * to the stacked display. Mouse and key events from each plot, the basemap, the combos and the
 * option widgets all return through onChange, which finds the sender by identity and dispatches.
 * The constructor must build the left panel before the right one, and setNumber loads the
 * per-instance settings that saveOptions writes back.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Windows.ApplicationFrames.Numbered;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Geometry.LabeledPoints;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.*;
import com.BrasaLin.Windows.Refraction.Database.UniqueColumnCombo;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Shared.SettingsBinder;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.refraction.RefractorSolver;
import com.BrasaLin.refraction.StaticCorrector;
import com.BrasaLin.survey.DelayTimePrompts;
import com.BrasaLin.survey.PickerKeyBindings;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

/**
 * Refraction picker window that shows several ensembles stacked in a single
 * panel. Each plot loads the ensemble of one unique header value, which can
 * be selected separately for each plot.
 */

public class BasicPickWidget_MultiplePanel extends JSplitPane 
        implements ActionBroadcaster.ChangeListener2,
        Broadcaster.BroadcastListener,
        ActionList.ChangeListener2, Numbered, WidgetDescriptor, 
        Java2D_VertStackedEnsembleDisplayWidget.StackChangeListener,
        PickerBasemapWidget.Listener,
        PopupMenuButton.ItemSelectionListener,
        ActionListener, ItemListener {
 
    /**
     * Twelve colour slots, one per possible plot index. The constructor sets six base colours and
     * repeats them for the rest, so plot i always uses plotColors[i] for its axis, combo
     * background, tab label and basemap marker.
     */
    protected Color [] plotColors = new Color[12];
    /**
     * Same colours as plotColors with alpha 128, filled in the constructor at the same indexes.
     */
    protected Color [] plotColorsAlpha; // alpha-blend
       
    /**
     * Zoom mode enums. Uses a tri-state switch:
     * DoNothing just draw to the existing zoom level
     * JustRepaint, revalidate limits
     * Unzoom, draw all
     */
    protected enum ZoomMode {
        /**
         * drawPlot maps these values as follows: DoNothing only sets the data, JustRepaint calls
         * revalidatePlots, and Unzoom calls drawAll followed by updateView.
         */
        DoNothing,
        JustRepaint,
        Unzoom};
    
    /**
     * Contains all plot-specific data, handlers and sequences.
     * Used to keep tracks of separate plots.
     */
    protected class PlotState {
        
        // header value of the loaded ensemble
        public int headerIndex = -9999;
        // loaded ensemble
        public DataSet rawTraces = new DataSet();
        // copy of the loaded ensemble fed to the sequences
        public DataSet inputTraces = new DataSet();
        // output of the sequences, shown in the plot
        public DataSet displayTraces = new DataSet();
        
        // handlers 
     
        /**
         * Polygon-selector to edit manual picks
         */
        public MultiLineSegments pickHandler = 
                new MultiLineSegments();
        
        /**
         * Second polygon selector
         */
        public MultiLineSegments closedLineHandler = 
                new MultiLineSegments(true);
        
        /**
         * User actions handled by handleUserEvent()
         */
        public CursorTrackHandler cursorHandler = 
                new CursorTrackHandler();
        
        /**
         * Click handler, used when control points are not edited
         */
        public ClickConsumer primaryClickHandler = 
                new ClickConsumer(1);
        
        /**
         * Mouse move handler
         */
        public MouseMoveHandler mouseMoveHandler = 
                new MouseMoveHandler();

        /**
         * Click handler
         */
        public ClickConsumer secondaryClickHandler = 
                    new ClickConsumer(2);
        
        // process specific 
        
        /**
         * Processor panel
         */
        public Sequence_MainWidget sequence;
        
        /**
         * Processor sequence of this plot
         */
        public EnsembleSource sequenceController;
        
    };
    
    /**
     * Fixed number of plot slots. It sizes plotStates, columnCombos, the per-plot sequence tabs
     * and the stacked display, so changing it changes all of them.
     */
    protected int plotCount = 6;
    /**
     * Number of rows currently shown, always between 1 and plotCount. updatePlotCount sets it to
     * the plot count combo index plus one, and most loops only walk rows below this count.
     */
    protected int visiblePlotCount = 3;
 
    /**
     * One entry per plot slot, filled in the constructor. List index equals display row, with 0 at
     * the top, and also equals the columnCombos index.
     */
    protected ArrayList <PlotState> plotStates = new ArrayList<PlotState>();
       
    /**
     * receives basemap events
     */    
    protected CursorTrackHandler basemapHandler =
            new CursorTrackHandler();
    
    // Controls
    
    // these changed in updatePlotCount()
    
    protected JComboBox <String>plotCountCombo;    // number of plots
    /**
     * Item 0 is "None", so the selected index equals the number of text header keys drawn.
     */
    protected JComboBox <String>textHeaderCombo;   // number of text header
    /**
     * Item 0 is "None", so the selected index is passed directly as the number of header plots per
     * row.
     */
    protected JComboBox <String>plotHeaderCombo;   // number of plot header  
   
    
    /**
     * One selector per plot slot, indexed like plotStates. A selection change arrives in onChange
     * and reloads only that plot.
     */
    protected UniqueColumnCombo [] columnCombos; // select unique header keys
    
    /**
     * Card container of the left panel. The basemap, navigation, sequence, axis, trace and wiggle
     * cards are added to it in buildLeftPanel and buildPickControlsPanel.
     */
    protected BitmapCardWidget cardWidget = new BitmapCardWidget();
    
    //  PickerBasemap - it is widget, not dialog!
    protected PickerBasemapWidget basemapWidget;
            
    /**
     * Sequence applied to every plot before that plot's own sequence. Its controller is kept in
     * sharedSequenceController.
     */
    protected Sequence_MainWidget sharedSequence;       

    /**
     * Pick drawing options. drawPlot applies them to each plot's display traces, and a change
     * saves the options and redraws every plot.
     */
    protected PickDisplayWidget pickDisplay;

    /**
     * Chooses which traces are visible. The top plot feeds it its header table in loadPlot, and
     * drawPlot applies the choice to each plot.
     */
    protected EnsembleVisibleTraceSelectionWidget traceSelection;

    /**
     * Horizontal axis choice. It is either even spacing or a header column, which onChange and
     * setNumber turn into a HeaderType on the display.
     */
    protected EnsembleAxisSelectionWidget axisSelection;
    
    /**
     * selects shot gather by header value
     */
    protected NavigationWidget navigation;
    
    /**
     * Created in buildLeftPanel, before buildEnsemblePanel attaches it to ensembleDisplay.
     */
    protected Java2D_EnsembleDisplayOptionsWidget displayOptions ;
 
    /**
     * trace colors
     */
    protected TraceBackgroundWidget traceBackground;
    
    /**
     * Controller of sharedSequence. loadPlot runs every plot's input through its process method
     * first, and a data change reloads all visible plots.
     */
    protected EnsembleSource sharedSequenceController;
       
    /**
     * common horizontal lock for all panels
     */
    protected Java2D_AxisLocker offsetLocker;
    /**
     * common locker for vertical axis for all panels
     */
    protected Java2D_AxisLocker timeLocker;
    
    /**
     * Shared picker tools panel, shown as the second card of axisLockCard.
     */
    protected PickerGizmoWidget pickerGizmo;
    
    /**
     * Right-hand card stack holding the axis locks and the picker controls.
     */
    protected BitmapCardWidget axisLockCard = new BitmapCardWidget();
    
    /**
     * multi-panel picker options wrapper
     */
    protected ParamFile options = new ParamFile();
    
    /**
     * Path of the XML options file. It is assigned only in setNumber and is used by saveOptions.
     */
    protected String optionsPath;
    
    /**
     * Binds the three count combos to keys in the "MainWindowOptions" section of options.
     */
    protected SettingsBinder optionsStore = new SettingsBinder();
    
    /**
     * The returned string is this class's package and name written out; keep them in step if the
     * class moves.
     */
    @Override 
    public String getClassName(){
        return "com.BrasaLin.Windows.Refraction.Picking.BasicPickWidget_MultiplePanel";
    }

    @Override
    public String getTitle(){
        // Used as the window title.
        return "MultiPicker";
    }

    @Override
    public String getMenuTitle(){
        // Used as the menu entry text.
        return "MultiPicker";
    }

    @Override
    public boolean isClosable(){
        // This window cannot be closed by the user.
        return  false;
    }                

    /**
     * Stacked Java2D display with plotCount rows, created in buildEnsemblePanel. Every load and
     * draw path writes its data into it by row index.
     */
    protected Java2D_VertStackedEnsembleDisplayWidget ensembleDisplay;
    /**
     * periodic timer, fires every 5 seconds
     */
    protected Timer refreshTimer = new Timer(5000,this);
   
    /**
     * Construction order matters. Plot states come first because buildLeftPanel attaches a
     * sequence to each. The left panel comes before the right panel because it creates
     * displayOptions, which the ensemble display needs. updatePlotCount and refreshDisplay run
     * last because they need both the combos and ensembleDisplay.
     */
    public BasicPickWidget_MultiplePanel(){

        // Left side holds the controls and right side holds the plots.
        super(JSplitPane.HORIZONTAL_SPLIT);

        try{

            // Colour setup has its own try, so a failure there is printed and construction still
            // continues.
            try {
                
                // base plot colors
                plotColors [0] = new Color(255, 128, 128);
                plotColors [1] = new Color(128, 255, 128);
                plotColors [2] = new Color(128, 128, 255);
                plotColors [3] = new Color(255, 255, 128);
                plotColors [4] = new Color(255, 128, 255);
                plotColors [5] = new Color(128, 255, 255);
                
                // duplicate colors for allowed larger plot count
                for (int i = 6; i < plotColors.length; i++){
                    // i % 6 wraps indexes past the base colours, for example index 6 reuses colour
                    // 0 and index 11 reuses colour 5.
                    plotColors[i] = plotColors[i % 6];
                }

                // Allocated to match plotColors, so any index valid for one is valid for the
                // other.
                plotColorsAlpha = new Color[plotColors.length];
                
                // create half-transparent colors (alpha = 128)
                for( int i = 0; i < plotColors.length; i ++){
                    Color c = plotColors[i];
                    
                    // Keeps the RGB of the base colour and sets alpha to 128, which is half
                    // transparency.
                    plotColorsAlpha[i] = new Color(
                            c.getRed(), c.getGreen(), c.getBlue(), 128);
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
 
            // generate plot-specific data;
            
            for(int i = 0; i < plotCount; i++){
                
                // Every handler reports to this widget. onChange matches cursorHandler,
                // pickHandler and closedLineHandler against each visible plot to find the row.
                PlotState s = new PlotState();

                s.cursorHandler.addListener(this);
                s.primaryClickHandler.addListener(this);
                s.pickHandler.addListener(this);
                s.secondaryClickHandler.addListener(this);
                s.mouseMoveHandler.addListener(this);
                s.closedLineHandler.addListener(this);
                
                // The list position becomes the plot's row index.
                plotStates.add(s);
            }
            
            // The return value is the card widget that also holds the basemap card built in
            // buildPickControlsPanel.
            setLeftComponent(buildLeftPanel());

            // build picking panel
            setRightComponent(buildRightPanel());
            
            // Lets the user collapse the control panel with one click.
            setOneTouchExpandable(true);
            
            // Registers for application-wide broadcasts, which arrive in onBroadcast.
            Broadcaster.getInstance().addListener(this);
            
            // listen to picker key bindings
                        
            PickerKeyBindings.getInstance().getSettings().addListener(this);
            
            // set number of stacked plots
            
            updatePlotCount();

            // Binds each plot's mouse handlers to match the current picker mode. It needs
            // ensembleDisplay, which exists only after buildRightPanel.
            refreshDisplay();
                       
            // From here on actionPerformed is called every five seconds.
            refreshTimer.start();
            
        } catch (Exception e) {
            
            // Any failure is logged, and the widget may be left partly built.
            ErrorLogger.log(e);
            
        }
    }
    
    /**
     * @return right-hand side picking panel
     */
    protected JComponent buildRightPanel(){
 
        try{
            
            // Inner split: stacked plots on the left, locks and picker tools on the right.
            JSplitPane p = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            
            // stacked java plots
            p.setLeftComponent(buildEnsemblePanel());
            // axis lock and control options
            p.setRightComponent(buildAxisLockPanel());
            
            // Allows either side to be collapsed with one click.
            p.setOneTouchExpandable(true);
            
            // keeps trace plots big
            p.setResizeWeight(1.);
            
            // The caller installs this as the outer split's right component.
            return p; 
            
        } catch (Exception e) {
            
            ErrorLogger.log(e);
            
            // On failure the outer split receives null as its right component.
            return null;
        }  
    }

    /**
     * stacked ensemble display
     * @return panel containing plots, java2D object
     */
    protected JComponent buildEnsemblePanel(){
        
        try {
 
            // Vertical container that gives the stacked display most of the space.
            LinearLayoutWidget ensembleLayout = 
                    new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
             
            // Creates one row for each plot slot, although only visiblePlotCount rows are shown.
            ensembleDisplay = new Java2D_VertStackedEnsembleDisplayWidget(plotCount);
            
            // initial number of visible plots
            
            ensembleDisplay.setVisibleRows(visiblePlotCount);
            // Starts the first row with one header plot; updatePlotCount later sets the real count
            // for every visible row.
            ensembleDisplay.setVisiblePlotCount(0, 1);
            
            // displayOptions already exists because buildLeftPanel ran first in the constructor.
            ensembleDisplay.setOptionsWidget(displayOptions);
                       
            // Weight 10 lets the display take the extra vertical space.
            ensembleLayout.addComponent(ensembleDisplay, 10);
                       
            // immediately set axis colors 
            
            for( int i = 0; i < plotCount; i++ ){
                
                // With plotCount 6, i % 10 equals i, so each row's axis matches that plot's combo
                // and tab colour.
                ensembleDisplay.setYAxisColor(i, plotColors[i % 10]);
            }
            
            // monitor changes of individual plots
            ensembleDisplay.addListener(this); 
            
            // The container, not the display itself, goes into the split.
            return ensembleLayout;
            
        } catch (Exception e) {
            
            ErrorLogger.log(e);
            
            return null;
        }      
    }

    /**
     * horizontal axis locks and picker gizmo widget
     * @return axis lock and picking parameters panel
     */
    protected JComponent buildAxisLockPanel(){
        
        try {
            
            // Preferred size of the right-hand card stack.
            axisLockCard.setPreferredSize(new Dimension(200, 500));
             
            // Vertical holder for the two lockers.
            LinearLayoutWidget wrapper = new LinearLayoutWidget(
                    LinearLayoutWidget.Orientation.Vertical, 3, null);
          
            // horizontal lock
            
            offsetLocker = new Java2D_AxisLocker("Horizontal lock", "Lock axis ");  
            
            // Lock changes come back through onChange, where this locker drives the display's Y
            // viewport.
            offsetLocker.getChangeNotifier().addListener(this);
            
            // vertical lock
            
            timeLocker = new Java2D_AxisLocker("Time lock", "Lock axis ");

            // Its changes drive the display's X viewport in onChange.
            timeLocker.getChangeNotifier().addListener(this);
            
            // initial time range
            
            timeLocker.showRange(-400., 500.);
            
            // register
            
            wrapper.addComponent(offsetLocker, 0);
            // Zero weight keeps both lockers at their natural height.
            wrapper.addComponent(timeLocker, 0);
            
            // Gap below the lockers.
            wrapper.addSpacing(10);
           
            // Applies the shared layout rules to the locker column.
            LayoutHelper.applyLayout(wrapper, -1, null, true);            
                      
            // create the common picker tools panel
            
            pickerGizmo = new PickerGizmoWidget();
 
            // add cards
            
            axisLockCard.addCard(ToolbarIcon.TaskList, wrapper, "Axis locks ");
            
            // Second card, after the axis locks.
            axisLockCard.addCard(ToolbarIcon.PickControl, pickerGizmo, "Picker controls");
            
            // The card stack becomes the inner split's right component.
            return axisLockCard;
            
        } catch (Exception e) {

            ErrorLogger.log(e);
            
            // On failure the inner split receives null.
            return null;
        } 
    }
    
    /**
     * builds plot count, shot selection and basemap panel
     * @return panel component
     */
    protected JComponent buildPickControlsPanel(){

        // Builds the plot count controls, one header selector per plot and the basemap. It
        // registers the result as a card itself.
        try {
            
            // Outer column: selectors on top, basemap below.
            LinearLayoutWidget mainVBox = new LinearLayoutWidget(
                    LinearLayoutWidget.Orientation.Vertical, 3, null);
            
            // top half
            LinearLayoutWidget upperBox = mainVBox.addVerticalPanel(3, null, 0);
            // left column
            LinearLayoutWidget leftHBox = upperBox.addVerticalPanel(0, null, 3);
            // shot selection on the right panel
            LinearLayoutWidget rightHBox = upperBox.addVerticalPanel(0, "Shot selection", 10);
                  
            // plot count
            
            plotCountCombo = new JComboBox<String>();
 
            // Items "1" through plotCount, so index k means k+1 plots.
            for( int i = 1; i <= plotCount; i++ ){
                plotCountCombo.addItem(Integer.toString(i));
            }
            
            // Shows the initial count, for example 3 visible plots selects index 2.
            plotCountCombo.setSelectedIndex(visiblePlotCount - 1);
            
            // Every item event, selection or deselection, calls updatePlotCount, so one change can
            // run it twice.
            plotCountCombo.addItemListener(this);
         
            // how many text header keys to report
            
            textHeaderCombo = new JComboBox<String>();
            
            // "None" sits at index 0 so the index equals the number of headers.
            textHeaderCombo.addItem("None");
            
            for( int i = 1; i < 5; i++ ){
                // Adds the choices "1" to "4".
                textHeaderCombo.addItem(Integer.toString(i));
            }

            // Index 1 starts with one text header.
            textHeaderCombo.setSelectedIndex(1);
            
            // Changes re-run updatePlotCount.
            textHeaderCombo.addItemListener(this);

            // how many plot header keys to draw
            
            plotHeaderCombo = new JComboBox<String>();
            
            // "None" at index 0, as in textHeaderCombo.
            plotHeaderCombo.addItem("None");
            
            for( int i = 1; i <= 4; i++ ){
                // Adds the choices "1" to "4".
                plotHeaderCombo.addItem(String.format("%d", i));
                
            }

            // Starts with one header plot per row.
            plotHeaderCombo.setSelectedIndex(1);
            
            // Changes re-run updatePlotCount.
            plotHeaderCombo.addItemListener(this);
            
            // Labelled grid holding the three count combos.
            GridLayoutWidget grid = new GridLayoutWidget(0, "Plot count, plot headers");
            
            // Rows 0 to 2 in order: plots, text headers, plot headers.
            grid.addRow(0, new JLabel("Number of plots"), plotCountCombo);
            grid.addRow(1, new JLabel("# text headers"), textHeaderCombo);
            grid.addRow(2, new JLabel("# plot headers"), plotHeaderCombo);
            
            // Zero weight keeps the grid at its natural height.
            leftHBox.addComponent(grid, 0);
            // Gap between the grid and the column below.
            leftHBox.addSpacing(10);
            
            // pick panels, create individual plot-wise combo selectors
            
            columnCombos = new UniqueColumnCombo[plotCount];
                        
            for(int i = 0; i < plotCount; i++){
                
                // Selectors exist for all slots, including plots currently hidden.
                columnCombos[i] = new UniqueColumnCombo();
                
                // All combos offer header values from the project shot table.
                columnCombos[i].setTable(RefractionProject.getInstance().getShotTable());
                
                // A new selection reaches onChange, which calls selectHeader with Unzoom for plot
                // i.
                columnCombos[i].getChangeNotifier().addListener(this);
          
                // The background colour ties each selector to its plot's colour.
                columnCombos[i].setValueBackground(plotColors[i]);
                
                // Stacks the selectors in the "Shot selection" column.
                rightHBox.addComponent(columnCombos[i], 0);
            }

            // Applies layout rules to the upper half.
            LayoutHelper.applyLayout(upperBox, -2, null, true);
            
            // map of the area
            
            basemapWidget = new PickerBasemapWidget(this);
            
            // Weight 10 gives the map the remaining height.
            mainVBox.addComponent(basemapWidget, 10);
            
            // The card is registered here; buildLeftPanel ignores the return value.
            cardWidget.addCard(ToolbarIcon.Basemap, mainVBox, "Basemap");
            
            // broadcast pick selections
            basemapHandler.addListener(this);
            
            // route basemap events to basemapHandler
            basemapWidget.setEventHandler(basemapHandler);
            
            // The same panel is already registered as a card.
            return mainVBox;
                    
        } catch (Exception e) {
            
            ErrorLogger.log(e);
            
            // On failure no basemap card is added and the controls stay null.
            return null;
        }

    }
        
    /**
     * Tab 0 is the shared sequence and tab i+1 is plot i's sequence.
     */
    protected JTabbedPane tabs = new JTabbedPane();

    /**
     * builds widgets placed on collapsible left panel
     * @return left panel component
     */
    protected JComponent buildLeftPanel(){

        // Builds all left-side cards in order: basemap, navigation, sequences, axis, visible
        // traces and wiggle options.
        try {

            // build basemap and plot selection panel
            
            buildPickControlsPanel();
                       
            // sequence sources
            
            navigation = new NavigationWidget("Shot");

            // Navigation steps through shots for the visible rows.
            cardWidget.addCard(ToolbarIcon.Navigation, navigation, "Ensemble navigation sequence");
            
            // Navigation changes call applyNavigation through onChange.
            navigation.getChangeNotifier().addListener(this);

            // The name "MultiPicker" identifies the shared sequence; per-plot sequences use
            // "MultiPicker_" plus the one-based plot number.
            sharedSequence = new Sequence_MainWidget("MultiPicker",
                    EnsembleSource.RunMode.Interactive);

            // The controller must exist before any loadPlot, which calls its process method.
            sharedSequenceController = sharedSequence.getSequence();

            // register sequence for changes
            sharedSequenceController.addListener(this);
            
            // Added first, so it occupies tab index 0.
            tabs.addTab("Shared", sharedSequence);
            
            // create per plot processors
            
            for(int i = 0; i < plotCount; i++){
            
                // The PlotState was created in the constructor before this method runs.
                PlotState s = plotStates.get(i);
  
                // Plot 0 is named "MultiPicker_1", using the one-based number as in the sequence
                // file names.
                s.sequence = new Sequence_MainWidget("MultiPicker_" + 
                        Integer.toString( i + 1 ), EnsembleSource.RunMode.Interactive);
                
                // One-based label, for example "# 1" for plot 0.
                String tabText = "# " + Integer.toString(i + 1); 
                
                // Added after the shared tab, so plot i lands at tab index i+1.
                tabs.addTab(tabText, s.sequence);
                
                // loadPlot runs this controller after the shared one.
                s.sequenceController = s.sequence.getSequence();
            
                // monitor changes
                s.sequenceController.addListener(this);
                
                // Custom tab label so the tab text can carry the plot colour.
                JLabel l = new JLabel(tabText);
                
                // turn tab color into plot color
                
                l.setForeground(plotColors[i]);
                
                // Offset by one because tab 0 holds the shared sequence.
                tabs.setTabComponentAt(i + 1, l);
            }
            
            // All sequence tabs share one card.
            cardWidget.addCard(ToolbarIcon.Sequence, tabs, "Ensemble processing sequence");

            // Axis selection widget for the horizontal axis.
            axisSelection = new EnsembleAxisSelectionWidget();
            
            // Changes reset the header type and redraw all plots.
            axisSelection.getChangeNotifier().addListener(this);
            
            // Works on shot ensembles.
            axisSelection.setEnsembleType( AssignmentMode.Shot );

            // Card for the horizontal axis choice.
            cardWidget.addCard(ToolbarIcon.Axis, axisSelection, "Horizontal axis selection");

            // Its header table is supplied later by the top plot in loadPlot.
            traceSelection = new EnsembleVisibleTraceSelectionWidget(null);

            // Changes redraw all plots.
            traceSelection.getChangeNotifier().addListener(this);
            
            // Card for the visible trace choice.
            cardWidget.addCard(ToolbarIcon.VisibleTraces, traceSelection, "Select visible traces");

            // Column that gathers the three wiggle option widgets.
            LinearLayoutWidget mainVBox = new LinearLayoutWidget( LinearLayoutWidget.Orientation.Vertical, 0, null);

            // Trace colour scheme widget.
            traceBackground = new TraceBackgroundWidget("Trace color");

            // Changes redraw all plots.
            traceBackground.getChangeNotifier().addListener(this);

            // Must exist before buildRightPanel, which attaches it to ensembleDisplay.
            displayOptions = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");

            // Changes save the options and redraw.
            displayOptions.getChangeNotifier().addListener(this);

            // Pick drawing options widget.
            pickDisplay = new PickDisplayWidget();
            
            // Changes save the options and redraw.
            pickDisplay.getNotifier().addListener(this);

            // Display options and trace colours take their natural height.
            mainVBox.addComponent(displayOptions, 0);
            mainVBox.addComponent(traceBackground, 0);
            // Weight 10 gives the pick display the leftover height.
            mainVBox.addComponent(pickDisplay, 10);

            // Last card of the left panel.
            cardWidget.addCard(ToolbarIcon.Wiggle, mainVBox, "Wiggle display options");

            // Returned as the outer split's left component.
            return cardWidget;

        } catch (Exception e) {

            ErrorLogger.log(e);
            // On failure the outer split receives null on the left.
            return null;
        }
    }

    /**
     * Reads the three count combos into the display. For example, index 2, 1, 1 gives 3 rows, one
     * text header and one header plot per row. It is called by the constructor and by every combo
     * item event.
     */
    protected void updatePlotCount(){
        try{

            // change the number of plot widgets
            
            visiblePlotCount = 1 + plotCountCombo.getSelectedIndex();

            // changes Java2D plot viewport manager
            
            ensembleDisplay.setVisibleRows(visiblePlotCount);
            
            // number of text header to draw
            
            int headerLevels = textHeaderCombo.getSelectedIndex();
            
            // number of header plots in each panel (index 0 = "None")
            
            int plotLevels = plotHeaderCombo.getSelectedIndex();
            
            // set display properties separately
            
            for( int i = 0; i < visiblePlotCount; i++ ){
                
                // Only visible rows are updated; hidden rows keep their earlier header plot count
                // until they are shown.
                ensembleDisplay.setVisiblePlotCount(i, plotLevels);
                
                // headerLevel is a single field on the display, so every pass writes the same
                // value.
                ensembleDisplay.headerLevel = headerLevels;
            }
                     
            // update panel sizes
            ensembleDisplay.layoutRows();

        } catch (Exception e) {
            // Errors are logged and the display keeps its earlier layout.
            ErrorLogger.log(e);
        }
    }
        
    /**
     * Handles user events received either from the java-2D display or from
     * the basemap widget. For the Java2D display, plot index refers to the
     * plot where the event happened; for the basemap it is negative.
     * May broadcast PicksChanged.
     * @param h handler that received the event
     * @param plotIndex plot index, negative for basemap events
     */
    protected void handleUserEvent(
            CursorTrackHandler h, int plotIndex ){

        // Events flow through PickerKeyBindings tests in a fixed order: escape, off, navigation
        // keys, geometry correction, then cursor handling.
        try{

            // Shared key binding state that interprets the handler's event.
            PickerKeyBindings keyHandler = PickerKeyBindings.getInstance();
            
            // true for map events, false for Java 2D display
            boolean isBasemapEvent = h == basemapHandler;
            
            // Basemap events pass -9999, so s stays null and every plot-specific branch is
            // skipped.
            boolean isValidIndex = plotIndex >= 0;
                        
            PlotState s = null;
            
            // The index comes from onChange, which only passes rows below visiblePlotCount.
            if( plotIndex >= 0 ){
                // select ensemble to edit
                s = plotStates.get(plotIndex);
            }
	
            // Escape only notifies with plot data; for basemap events it simply ends handling.
            if( h.escapePressed ){
                
                if(isValidIndex){
                
                    // Passes the plot's processed traces and the trace under the cursor.
                    PickerKeyBindings.notifyNearestShotReceiver(
                            this, s.displayTraces, h.traceIndex);
                }
                
                // Escape always ends handling.
                return;
            }
            
            // Ends here when the bindings report this event as off.
            if( keyHandler.isOff( h )){
                return;
            }
                        
            // Prior keys call navigatePrevious (goToPrevious) and next keys call navigateNext
            // (goToNext). Each step moves by visiblePlotCount.
            if( keyHandler.isPriorEnsemble(h) ){
                // Prior and next keys step a whole page of visiblePlotCount shots.
                navigatePrevious();
                return;
            }

            // Next ensemble moves forward one page.
            if( keyHandler.isNextEnsemble( h ) ){
                navigateNext();
                return;
            }

            // Group keys behave exactly like the ensemble keys here.
            if( keyHandler.isNextGroup( h ) ){
                navigateNext();
                return;
            }

            // Prior group moves back one page, like prior ensemble.
            if( keyHandler.isPriorGroup( h ) ){
                navigatePrevious();
                return;
            }

            // flag for map refresh
            boolean hasModifiedRefs = false;
            
            // Saves the basemap view before a geometry correction so it can be restored after.
            if( keyHandler.isGeomCorrection( h ) ){
                
                // Marks the basemap for the restore and repaint below.
                hasModifiedRefs = true;
                
                // Paired with popViewState further down.
                basemapWidget.pushViewState();
            }

            // Basemap events never reach cursor handling, since only plot events carry raw and
            // display traces.
            if( isValidIndex ){
                
                // The view passed is that of the plot that received the event.
                boolean hasModifiedShots = keyHandler.handleCursor( h, 
                        s.displayTraces, 
                        s.rawTraces, 
                        sharedSequenceController, 
                        isValidIndex, 
                        ensembleDisplay.getView(plotIndex),
                        false);

                // rebuild is false, so corrections are only recomputed when the bindings flagged
                // delay peaks.
                if(hasModifiedShots){

                    updatePlot( plotIndex, /* broadcast = */ true, /* rebuild = */ false );
                }
            }

            // restore view and refresh basemap image
            
            if( hasModifiedRefs ){
 
                // Restores the view saved before the correction.
                basemapWidget.popViewState();
                
                // Repaints the map with the restored view.
                basemapWidget.getBasemap().getWidget().repaint();
            }

        } catch (Exception e) {

            // Errors are logged and the event is dropped.
            ErrorLogger.log(e);
        }
    }

    /**
     * Updates corrections of a plot after picks changed and redraws it.
     * May broadcast changes to all registered listeners.
     * @param plotIndex index of the plot
     * @param broadcast if set to true notify registered listeners
     * @param rebuild if set to true recompute corrections even without pending peaks
     */
    protected void updatePlot( int plotIndex, 
            boolean broadcast, boolean rebuild){

        // Recomputes corrections only when needed, then either reloads or repaints, refreshes the
        // map and optionally broadcasts.
        try {
            
            // hasDelayPeaks on the bindings decides whether work is pending.
            PickerKeyBindings keyHandler = PickerKeyBindings.getInstance();
            
            // Callers pass visible row indexes.
            PlotState s = plotStates.get(plotIndex);
            
            boolean hasModifiedRefs = false;
            boolean hasModifiedShots = false;

            // With rebuild false and no pending peaks, no correction runs and the plot is only
            // revalidated.
            if( keyHandler.hasDelayPeaks || rebuild){

                // Corrects raw traces with the "FBP_User" key, as in selectHeader.
                StaticCorrector.getInstance().correctGeometry(true,
                        true, s.rawTraces, "FBP_User");

                // Its result decides whether the plot is re-processed.
                hasModifiedShots = RefractorSolver.getInstance().
                        updateShotCorrections( s.rawTraces, true );
                
                // Clears the flag so the next update does not redo the correction.
                keyHandler.hasDelayPeaks = false;

                hasModifiedRefs = true;
            }

            // Re-processing only happens when shot corrections changed and the shared sequence is
            // active.
            if( hasModifiedShots && sharedSequenceController.isActive() ){

                // update sequence
                loadPlot(plotIndex, ZoomMode.JustRepaint);

            } else {

                // Otherwise the existing images are just revalidated.
                ensembleDisplay.revalidatePlots();
            }

            if( hasModifiedRefs ){
                // The map is redrawn only after a correction ran.
                basemapWidget.onElevationChanged();
            }

            // notify listeners
            if( broadcast ){                
            
                // Sends the plot's raw traces with PicksChanged to broadcast listeners.
                Broadcaster.broadcast( 
                        Broadcaster.BroadcastEvent.PicksChanged,
                        this, s.rawTraces );

            }

        } catch (Exception e) {
            // Errors are logged and no broadcast is sent.
            ErrorLogger.log(e);
        }
    }

    /**
     * Steps the navigation by the number of visible plots and reloads them
     */
    protected void navigateNext(){

        // Pages forward through navigation.
        try{

            // Passes the page size, for example 3 visible plots step 3 shots.
            navigation.goToNext(visiblePlotCount);

            // Loads the new header values into the visible rows.
            applyNavigation();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }
    
    /**
     * Steps the navigation by the number of visible plots and reloads them
     */
    protected void navigatePrevious(){

        // Pages backward through navigation.
        try{
            
            // Passes the page size, as in navigateNext.
            navigation.goToPrevious(visiblePlotCount);

            // Loads the new header values into the visible rows.
            applyNavigation();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * loads the navigation's current header values into the visible plots
     */
    protected void applyNavigation(){
        
        // Loads consecutive navigation ids into the visible rows, top first.
        try{
        
            // Rows before the last keep their zoom.
            ZoomMode mode = ZoomMode.DoNothing;

            // Only visible rows are loaded.
            for(int i = 0; i < visiblePlotCount; i++){

                // 0 = top plot
                int headerValue = navigation.getIdAtOffset(i);

                // With 3 visible rows, rows 0 and 1 use DoNothing and row 2 uses Unzoom, so the
                // whole stack is redrawn once after all data is set.
                if( i == visiblePlotCount - 1 ){
                    // last plot
                    mode = ZoomMode.Unzoom;
                }

                // selectHeader also updates the row's combo.
                selectHeader(headerValue, i, mode);
            }
        
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
       
    /**
     * Redraws from the existing display traces without re-running the sequences; only the last row
     * triggers the full redraw.
     */
    protected void refreshAllPlots(){
        
        try {
            
            // All rows except the last keep their zoom.
            for(int i = 0; i < visiblePlotCount - 1; i++){
                // keep zoom
                drawPlot(i, ZoomMode.DoNothing);
            }  

            // draw all
            drawPlot(visiblePlotCount - 1, ZoomMode.Unzoom);
        
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Dispatches by comparing the sender's identity; each match handles the event and usually
     * returns, so order decides precedence.
     */
    public void onChange(Object broadcastSource, Object sourceObject){
        
        try {
            
            // Shared picking state.
            PickerKeyBindings keyHandler = PickerKeyBindings.getInstance();            
            
            // default: header key
            keyHandler.userHeaderKey = "FBP_User";
            
            // Only visible rows are checked, so events from hidden plot handlers are not matched
            // here.
            for(int i = 0; i < visiblePlotCount; i++){
                
                PlotState s = plotStates.get(i);
                
                // Cursor events go to handleUserEvent with this row.
                if(s.cursorHandler == broadcastSource){
                    handleUserEvent(s.cursorHandler, i);
                    return;
                }
                
                // Polygon edits of manual picks on this row.
                if( broadcastSource == s.pickHandler ){
                
                    // do edit picks
                    
                    if( s.pickHandler.rubberBanding ){
                        // don't respond to intermediate vertices
                        return;
                    }
                    
                    // Only a committed polygon is applied.
                    if( !s.pickHandler.committed ){
                        return;
                    }

                    // Edits this plot's raw traces; a true result triggers an update and
                    // broadcast.
                    if(keyHandler.applyPolygonEdit(
                            s.pickHandler, 
                            s.displayTraces, 
                            // original data
                            s.rawTraces)){
                        // refresh this plot
                        updatePlot(i, /*broadcast=*/ true, /*rebuild = */false);
                    }
                    // Pick edit handled.
                    return;
                }

                // Second polygon handler, which takes the same committed-only path.
                if( broadcastSource == s.closedLineHandler ){
                    
                    if( s.closedLineHandler.rubberBanding ){
                        // Intermediate vertices are ignored.
                        return;
                    }
                    if( !s.closedLineHandler.committed ){
                        // Uncommitted polygons are ignored.
                        return;
                    }
                    
                    // A true result updates and broadcasts, as for pick edits.
                    if(keyHandler.handlePolygon(
                            s.closedLineHandler, s.displayTraces, s.rawTraces)){
                        updatePlot(i, /*broadcast = */ true, /*rebuild = */ false);
                    }
                    // Polygon handled.
                    return;
                }
                
                // No return, so the loop goes on checking the remaining rows.
                if( broadcastSource == s.sequenceController){
                    if ( s.sequenceController.changeState.dataChanged){
                        // Only this plot is re-processed, keeping its zoom.
                        loadPlot( i, ZoomMode.JustRepaint );
                    }
                }
            }
            
            // Navigation changes load the current ids.
            if ( navigation == broadcastSource ){
                applyNavigation();
                return;
            } 

            // redraw request from PickerKeyBindings
            
            if( broadcastSource == PickerKeyBindings.getInstance() ){
                
                // Rebinds the plot handlers for the new mouse mode.
                refreshDisplay();
                return;
            }
                        
            if( broadcastSource == basemapHandler ){
                
                // -9999 marks a basemap event for handleUserEvent.
                handleUserEvent(basemapHandler, -9999);
                return;
            }
            
            // column combo
            for( int i = 0; i < plotCount; i++ ){
                
                // All slots are checked, but selectHeader ignores hidden rows.
                if( broadcastSource == columnCombos[i] ) {
                    // Loads the chosen id into this row and unzooms.
                    selectHeader(columnCombos[i].getSelectedId(),  
                            i, ZoomMode.Unzoom);
                    return;
                }
            }
            
            // A shared sequence change affects every visible plot.
            if( broadcastSource == sharedSequenceController ){
  
                // With 3 visible rows, rows 0 and 1 reload with DoNothing and row 2 with
                // JustRepaint.
                if ( sharedSequenceController.changeState.dataChanged){
                    // reload all plots
                    for(int i = 0; i < visiblePlotCount - 1; i++){
                        // Earlier rows keep their zoom.
                        loadPlot(i, ZoomMode.DoNothing);
                    }                    
                    // The last row revalidates the stack.
                    loadPlot(visiblePlotCount - 1, ZoomMode.JustRepaint);
                }

                // Both branches return here.
                if( sharedSequenceController.changeState.displayChanged){
                    return;
                }

                // Shared sequence event handled.
                return;
            }
            
            // Axis changes switch the header type and redraw.
            if( broadcastSource == axisSelection ){

                if(axisSelection.isEvenSpacing()){
                    // Even spacing needs no header column.
                    ensembleDisplay.setHeaderType(HeaderType.UniformSpacing);
                } else {
                    
                    // Names the header table and column used for the axis.
                    ensembleDisplay.setTitle(
                            axisSelection.getAxisHeaderTable(),
                            axisSelection.getAxisHeaderColumn());
                    
                    // Positions traces by that header.
                    ensembleDisplay.setHeaderType(HeaderType.TraceHeader);
                }

                // re-plot with new axis type
                refreshAllPlots();
                // Axis change handled.
                return;
            }
            
            // The horizontal lock drives the display's Y viewport.
            if( broadcastSource == offsetLocker ){
                // Passes the lock state and range.
                ensembleDisplay.setViewportY(offsetLocker.isLocked(),
                        offsetLocker.getMin(), offsetLocker.getMax());
                return;
            }
            // The time lock drives the display's X viewport.
            if( broadcastSource == timeLocker ){
                // Passes the lock state and range.
                ensembleDisplay.setViewportX(timeLocker.isLocked(), 
                        timeLocker.getMin(), timeLocker.getMax());
                return;
            }
            
            // Visible traces changed, so redraw everything.
            if( broadcastSource == traceSelection ){
                // total re-draw
                refreshAllPlots();
                return;
            }

            // Trace colours changed, so redraw everything.
            if( broadcastSource == traceBackground ){
                // total re-draw
                refreshAllPlots();
                return;
            }
            
            // Options are saved to file before redrawing.
            if( broadcastSource == displayOptions ){
                saveOptions();
                refreshAllPlots();
                return;
            }

            // Pick display changes are saved like display options.
            if( broadcastSource == pickDisplay ){
                saveOptions();
                refreshAllPlots();
                return;
            }
            
        } catch (Exception e) {
            // Errors are logged and the event is dropped.
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Writes the options when the garbage collector finalizes this object.
     */
    @Override
    protected void finalize(){
        try {
            saveOptions();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * one-based id of this widget
     */
    protected int instanceId = 1;
 
    /**
     * One-based instance number used in the option file names.
     */
    @Override
    public int getNumber(){
        return instanceId;
    }

    /**
     * Loads this instance's settings and sequences; it must run after construction because it
     * needs every control.
     */
    @Override
    public void setNumber(int number) {

        // Stored before any loading, so the number is kept even if loading fails.
        instanceId = number;

        try{

            // One-based number appended to the file prefix.
            String suffix = Integer.toString(instanceId);
            
            // For number 2 the prefix is the GUI options folder plus "/MultiPicker2".
            String fullPrefix = RefractionProject.getInstance().getGuiOptionsPath()
                + "/" + "MultiPicker" + suffix;
            
            // For example "MultiPicker2Options.xml".
            optionsPath = fullPrefix + "Options.xml";
 
            // Reads the XML file into options.
            options.load(optionsPath);
            
            // Bindings for the three count combos with the given values.
            optionsStore.addComboBinding("PlotCount", plotCountCombo, 3);
            optionsStore.addComboBinding("NumHeaders", textHeaderCombo, 2);
            optionsStore.addComboBinding("NumHeaderPlots", plotHeaderCombo, 1);
            
            // The combos read and write the "MainWindowOptions" section.
            optionsStore.setModel(options.getSection("MainWindowOptions"));
            
            // Each widget reads its own settings from options.
            axisSelection.loadSettings(options);

            displayOptions.loadSettings(options);

            traceSelection.loadSettings(options);
            
            traceBackground.loadColorOptions(options);
            
            // The lockers use the "OffsetLocker" and "TimeLocker" keys.
            offsetLocker.loadSettingsFrom(options, "OffsetLocker");
            
            timeLocker.loadSettingsFrom(options, "TimeLocker");
            
            // shared sequence
            String sequencePath = fullPrefix + ".SequenceXML";
            
            // For number 2 it loads "MultiPicker2.SequenceXML".
            sharedSequence.loadSequence(sequencePath);
            
            // plot sequences
            for(int i = 0; i < plotCount; i++){

                // Each slot loads its own sequence file.
                PlotState s = plotStates.get(i);

                // For number 2 and plot 0 it loads "MultiPicker2_1.SequenceXML".
                String plotSequencePath = fullPrefix + "_" +
                        Integer.toString(i + 1) + ".SequenceXML";
            
                s.sequence.loadSequence(plotSequencePath);
            }
            
            // Applies the loaded lock states, as onChange does for locker changes.
            ensembleDisplay.setViewportY(offsetLocker.isLocked(),
                    offsetLocker.getMin(), offsetLocker.getMax());
            
            // Time lock drives the X viewport.
            ensembleDisplay.setViewportX(timeLocker.isLocked(), 
                    timeLocker.getMin(), timeLocker.getMax());
                        
            // The display keeps its settings in the "Display" section.
            ensembleDisplay.setDataWrapper(options.getSection("Display"));
            
            // Same header type choice as onChange uses for axis changes.
            if(axisSelection.isEvenSpacing()){
                ensembleDisplay.setHeaderType(HeaderType.UniformSpacing);
            } else {
                
                ensembleDisplay.setTitle(
                        axisSelection.getAxisHeaderTable(),
                        axisSelection.getAxisHeaderColumn());
                
                ensembleDisplay.setHeaderType(HeaderType.TraceHeader);
            }
            
        } catch (Exception e) {
            // Errors are logged, and settings loaded before the failure stay applied.
            ErrorLogger.log(e);
        }
    }

    /**
     * Widgets write their state into options, which is then saved to optionsPath as set by
     * setNumber.
     */
    public void saveOptions(){
        try{

            // Writes the combo bindings.
            optionsStore.saveAll();
            
            // Writes the axis choice into options.
            axisSelection.applySettings();
            
            displayOptions.saveSettings();
            
            offsetLocker.applySettings();
            
            timeLocker.applySettings();
            
            traceSelection.saveSettings();
            
            traceBackground.saveColorOptions();
            
            // One file write after all widgets have stored their state.
            options.save(optionsPath);
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Holds the action name; onChanged prompts only when it is non-empty.
     */
    protected String pendingAction = "";
    
    @Override
    public void onChanged(ActionList caller) {

        try {
            
            // A null action means nothing to prompt.
            if(pendingAction == null){
                return;
            }
            
            // An empty action also means nothing to prompt.
            if(pendingAction.isEmpty()){
                return;
            }
            
            // Prompts about copying auto picks for the pending action.
            DelayTimePrompts.getInstance().promptCopyAutoPicks(pendingAction);
            
        } catch (Exception e) {

            ErrorLogger.log(e);
        }
    }

    /**
     * Menu selections are ignored.
     */
    @Override
    public void onItemSelected(PopupMenuButton sourceButton, String itemName) {
    }

    /**
     * Broadcast events are ignored.
     */
    public void onBroadcast(Broadcaster.BroadcastEvent event, Object source, Object arg) {
    }

    /**
     * updates map widget when top stack is changed
     * @param source panel sending the event, currently unused
     * @param row index of the changed row
     * @param imageDrawn whether the plot image was drawn
     */
    @Override
    public void onStackChanged(Java2D_VertStackedEnsembleDisplayWidget source, int row, boolean imageDrawn) {
  
        // Refreshes the basemap shot markers after the top row is drawn.
        try {
            
            // go on only for top plot
            if(imageDrawn == false || row != 0){
                // Only the top row with a drawn image passes, so each stack redraw refreshes the
                // map once.
                return;
            }
            
            // Marker set labelled "Shot".
            LabeledPoints l = new LabeledPoints("Shot");
            
            for(int i = 0; i < visiblePlotCount; i++){
                // One marker per visible row in its colour; a row never loaded still holds -9999.
                l.addMarker( plotStates.get(i).headerIndex , plotColors[i]);
            }
             
            // Replaces the previous markers.
            basemapWidget.clearOverlays();
            basemapWidget.addOverlay(l, -9999);    
            
            // Redraws the map with the new markers.
            basemapWidget.refresh(false);
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }  
    
    /**
     * Plots the processed ensemble of a plot to the Java2D display.
     * @param plotIndex integer index of horizontal slot
     * @param zoomMode zoom action after drawing
     */
    protected void drawPlot( int plotIndex, ZoomMode zoomMode ){
        
        // Pushes a plot's display traces and widget settings into the display, then applies the
        // zoom mode.
        try{
 
            // Hidden or invalid rows are skipped.
            if( plotIndex < 0 || plotIndex >= visiblePlotCount ){
                // plot is hidden in java widget
                return;
            }
            
            PlotState s = plotStates.get(plotIndex);
            
            // drawing is suspended
            if(AppContext.drawingSuspended){
                return;
            }

            if( s.displayTraces != null ){
                // Pick options are applied before the data is set.
                pickDisplay.drawTo( s.displayTraces );
            }
            
            // Places the data in this row.
            ensembleDisplay.setData(plotIndex, s.displayTraces);
            
            // Applies visibility, colours and even spacing to the same traces.
            traceSelection.applyVisibleTraces(s.displayTraces);

            // change color scheme
            traceBackground.applyToTraces(s.displayTraces);

            // Axis values are only applied for even spacing.
            if( axisSelection.isEvenSpacing() ){
                axisSelection.applyAxis( s.displayTraces );
            }
            
            // Unzoom redraws everything and resets the view.
            if( zoomMode == ZoomMode.Unzoom ){
                ensembleDisplay.drawAll();
                ensembleDisplay.updateView();
            } else if( zoomMode  == ZoomMode.JustRepaint ){
                // JustRepaint revalidates without changing the zoom.
                ensembleDisplay.revalidatePlots();
            } else if ( zoomMode == ZoomMode.DoNothing ){
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        } 
    }

    /**
     * runs the loaded ensemble through the shared and the plot's own
     * sequence, then draws it.
     * @param plotIndex index of this plot
     * @param zoomMode zoom action after drawing
     */
    protected void loadPlot( int plotIndex, ZoomMode zoomMode ){
        
        // Processes raw traces into display traces, then draws.
        try{

            // Hidden rows are not loaded.
            if( plotIndex < 0 || plotIndex >= visiblePlotCount ){
                return;
            }
            
            PlotState s = plotStates.get(plotIndex);
            
            // drawing is suspended
            if( AppContext.drawingSuspended ){
                // Nothing is processed while drawing is suspended.
                return;
            }
            
            // Reset is called on the raw traces before copying.
            s.rawTraces.reset();

            // The sequences work on inputTraces, while rawTraces stays the data that corrections
            // and pick edits use.
            s.rawTraces.copyTo( s.inputTraces );
                                 
            // The input copy starts with no selection.
            s.inputTraces.getSelection().reset();
            
            // With no traces, processing is skipped and the empty copy is displayed.
            if( s.inputTraces.getTraceCount() > 0 ){ 
                
                // apply shared processors
                s.displayTraces = sharedSequenceController.process(s.inputTraces);
                
                // apply plot processors
                s.displayTraces = s.sequenceController.process(s.displayTraces);
            } else {
                // Without traces, display and input are the same object.
                s.displayTraces = s.inputTraces;
            }
                
            // Only the top row supplies header tables to the axis and trace selection widgets.
            if( plotIndex == 0 ){
                
                axisSelection.setHeaders(s.displayTraces.getHeaderTable());

                traceSelection.setEnsembleData(s.displayTraces.getHeaderTable());
            }
            
            // Drawn with the caller's zoom mode.
            drawPlot(plotIndex, zoomMode); 

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * loads the ensemble of a header value into a plot and updates its combo
     * @param headerValue header value of the ensemble
     * @param plotIndex running plot index
     * @param zoomMode zoom action after drawing
     */
    protected void selectHeader( int headerValue, int plotIndex, ZoomMode zoomMode ){
        
        // Loads an ensemble by header value, corrects it, processes it and syncs the combo.
        try{
            
            // Hidden rows are ignored, including combo choices for hidden slots.
            if( plotIndex < 0 || plotIndex >= visiblePlotCount ){
                // plot is hidden in java widget
                return;
            }
            
            PlotState s = plotStates.get(plotIndex);
            
            // Stored for the basemap markers in onStackChanged.
            s.headerIndex = headerValue;
            
            // Loads the shot into this plot's raw traces.
            RefractionProject.getInstance().loadShot(
                    s.rawTraces, headerValue, true);
            
            // Applies geometry correction with the "FBP_User" key before processing.
            StaticCorrector.getInstance().correctGeometry(
                    true,
                    true,
                    s.rawTraces, "FBP_User");

            // Runs the sequences and draws.
            loadPlot( plotIndex, zoomMode);
            
            // Done after loading so the combo shows the loaded value.
            columnCombos[plotIndex].setSelectedId(headerValue);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e){

        try{
            // Only timer events pass.
            if( e.getSource() != refreshTimer ){
                return;
            }
            
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e){
        // behaves same way regardless of event state
        try {
            // Re-reads all three count combos on any item event.
            updatePlotCount();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    /**
     * Receiver selection is ignored.
     */
    @Override
    public void setActiveReceiver(int receiver) {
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
    public void onShotDropped(double x, double y) {
    }
    
    /**
     * Basemap shot selection moves navigation and reloads the visible page.
     */
    @Override
    public void setActiveShot(int newIndex) {
        
        try {

            // select the ensemble by id
            navigation.selectById(newIndex);

            // perform selections
            applyNavigation();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public void setActiveShotDepth(int headerValue, int plotIndex) {
       
        try{
            // Loads the header value into the given row and unzooms; hidden rows are ignored.
            selectHeader(headerValue, plotIndex, ZoomMode.Unzoom);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void setSelectedCmp(int row, int col) {
    }

    @Override
    public void setSelectedBin(int index) {
    }

    @Override
    public void setSelection(DataSet source) {
    }
    
    // HELPERS 

    /**
     * re-binds the event handlers of the Java2D picker plots
     */
    protected void refreshDisplay(){

        // Refreshes all plots and binds handlers to match the picker mouse mode.
        try {
            
            // Refreshes the whole stack first.
            ensembleDisplay.refreshPlots();
            
            // change the event handler
            
            PickerKeyBindings keyHandler = PickerKeyBindings.getInstance();
            
            // Any control-point mode means polygon pick editing.
            boolean changePoints = 
                    keyHandler.mouseMode == PickerKeyBindings.PickerMode.ControlPointAdd ||
                    keyHandler.mouseMode == PickerKeyBindings.PickerMode.ControlPointKill ||
                    keyHandler.mouseMode == PickerKeyBindings.PickerMode.ControlPointSelect;
            
            // All slots are bound, hidden ones too, so rows shown later already have handlers.
            for( int i = 0; i < plotStates.size(); i++ ){
                
                ensembleDisplay.refreshPlot(i);
                
                PlotState s = plotStates.get(i);

                // The first handler depends on the mode; the others are always added.
                if( changePoints ) { 
                    // control point modification
                    ensembleDisplay.setPlotHandler(i, s.pickHandler);
                } else {
                    // Plain click handling outside control-point modes.
                    ensembleDisplay.setPlotHandler(i, s.primaryClickHandler);
                }

                // The remaining handlers are set for every mode.
                ensembleDisplay.setPlotHandler(i, s.closedLineHandler);
                
                ensembleDisplay.setPlotHandler(i, s.secondaryClickHandler);
                
                ensembleDisplay.setPlotHandler(i, s.mouseMoveHandler); 
                
                ensembleDisplay.setPlotHandler(i, s.cursorHandler); 
                
                // Called inside the loop, once per plot.
                ensembleDisplay.bindEventHandlers();
            }
            
        } catch (Exception e) {
            // Errors are logged and the bindings may be left partial.
            ErrorLogger.log(e);
        }
    }


    
}
