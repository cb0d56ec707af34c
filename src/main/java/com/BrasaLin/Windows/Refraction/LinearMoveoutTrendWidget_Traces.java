/*
 * Builds a split-pane window for picking linear moveout trends on seismic gathers. The left side
 * is a card widget holding the gather-type options with a mini-basemap, the processing sequence
 * and the wiggle display options. The right side holds tabs with the gather display and two map
 * views of the same VelocityPicker. A click on the mini-basemap goes to onLocationPicked, which
 * loads standard CMP, precomputed sparse CMP or shot traces into gatherSelection.
 * regenerateGathers copies that selection into gatherRequest, runs it through the sequence,
 * applies the chosen moveout as per-trace time shifts and redraws. Picks drawn on the display pass
 * through pickHandler into moveoutModel, which is also the overlay on the gathers and a layer on
 * the basemap, so every view works from one model.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Data.TraceData;
import com.PecosCore.Data.gathers.SparseGatherSet;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Geometry.PointSeries;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PolylineHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.survey.VelocityPicker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Registers itself as the listener for slider parameter changes, broadcast changes (mode radios,
 * picks, axis locks, sequence, basemap clicks and keys) and Swing actions (buttons and gather
 * radios), and dispatches each event by comparing its source with its own fields.
 */
public class LinearMoveoutTrendWidget_Traces extends JSplitPane
    implements ParameterListener, ChangeListener2, ActionListener
{
    // ***************************************************************
    // * Properties
    // ***************************************************************
     
    protected DataSet         						gatherSelection   = new DataSet();
    /**
     * Working copy handed to the processing sequence; it is filled from gatherSelection by copyTo
     * before each run.
     */
    protected DataSet                             	gatherRequest     = new DataSet();
    /**
     * Output of the last sequence run, with the moveout time shifts set on its traces; it is null
     * when there is no selection, and redrawEnsemble hands it to bin 0 of the display.
     */
    protected DataSet                            	gatherEnsemble    = new DataSet();
    
    protected JTabbedPane          				tabbedPane     	  = new JTabbedPane();
									       
    /**
     * The selected index, not the label, is passed to the project loaders: index 0 is one bin and
     * index i is 2i+1 bins per side, so the default index 1 means 3 bins, or 3 x 3 in 3D.
     */
    protected JComboBox<String>    				binCountCombo     = new JComboBox<String>();

    /**
     * Created in createSeismicPanel whichever way the right pane is built, and only its bin 0 is
     * used.
     */
    protected Java2D_VertStackedEnsembleDisplayWidget  ensembleDisplay;

    protected Java2D_EnsembleDisplayOptionsWidget      displayOptions;

    protected Sequence_MainWidget                  		sequenceWidget;

    /**
     * Taken from the sequence widget; process turns gatherRequest into gatherEnsemble, and its
     * change events cause a rerun only when autoUpdate is on.
     */
    protected EnsembleSource                        	sequenceRunner;

    /**
     * Its lock state and range are forwarded to the display's Y viewport in onChange.
     */
    protected Java2D_AxisLocker                         horizontalLock;

    /**
     * Its lock state and range are forwarded to the display's X viewport in onChange.
     */
    protected Java2D_AxisLocker                         timeLock;

    /**
     * Polyline editor on bin 0 of the gather display; its correction is moveoutModel, and its
     * committed points become the model's picked velocities in onChange.
     */
    protected PolylineHandler                  			pickHandler    = new PolylineHandler();

    /**
     * Shared model: loaded from the project file in the constructor, edited by picks and location
     * clicks, drawn as a map layer on the basemap and as a branch overlay on the gathers, and
     * stored by both map tabs, which keep this same reference.
     */
    protected VelocityPicker                         		moveoutModel   = new VelocityPicker();

    /**
     * World coordinates of the last click; for standard CMP and shot gathers they are replaced by
     * the snapped station position.
     */
    protected double                                       selectedEasting;

    protected double                                       selectedNorthing;

    /**
     * Rebuilt by refreshDisplay; locationPicker and keyHandler only receive events once
     * refreshDisplay has added them to this view's widget.
     */
    protected Java2D_SimpleComposite             basemapView    = new Java2D_SimpleComposite(false);
    // mini-basemap in the gather options panel

    protected JButton                              removeAllButton;

    /**
     * Stays null if creating the layer throws; refreshDisplay skips null layers.
     */
    protected PointLayer                           	shotLayer      = null;

    protected PointLayer                           	receiverLayer  = null;

    /**
     * Reports the mouse and world coordinates of a click in the basemap; its events are the last
     * case handled in onChange.
     */
    protected ClickConsumer                          	locationPicker;

    /**
     * Supplies the key code and mouse position used for removing the nearest location.
     */
    protected CursorTrackHandler                  	keyHandler;
    
    /**
     * Read in createDisplayTabs to decide whether the seismic panel is wrapped inside the model
     * panel.
     */
    protected boolean                               	showModelTabs;          // show model and picks tabs?

    protected LinearLayoutWidget                        modelLayout;
    										     

    /**
     * The steps run in order inside one try, so an exception while loading the model skips
     * building the panels and is only logged.
     */
    public LinearMoveoutTrendWidget_Traces ( boolean showModels )
    {
        super ( JSplitPane.HORIZONTAL_SPLIT );

        try
        {
            showModelTabs = showModels;

            RefractionProject     project = RefractionProject.getInstance();


            // Load moveout model parameters

            moveoutModel.load ( project.getVelocityPickerFile() );

            // Gives the pick editor this model as its correction; the link is set once here and
            // kept for the window's life.
            pickHandler.correction = moveoutModel;


            // Built before the display tabs: createProcessingPanel creates displayOptions, which
            // createSeismicPanel hands to ensembleDisplay, and it also creates locationPicker and
            // keyHandler.
            setLeftComponent ( createProcessingPanel() );

            setRightComponent ( createDisplayTabs() );


            // Get layers for the base map.
            loadShotAndReceiverLayers();

            // Needs the layers loaded just above and the handlers made by the processing panel.
            refreshDisplay(); // show base map

        }

        catch (Exception ex) { ErrorLogger.log(ex); }

    }

    /**
     * Passes the file name to the model's CSV export; a failure is only logged.
     */
    public void exportCsv ( String fileName )
    {
        try
        {
            moveoutModel.exportCsv ( fileName );
        }

        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Passes the file name to the model's fixed-width export; a failure is only logged.
     */
    public void exportFixedWidth ( String fileName )
    {
        try
        {
            moveoutModel.exportFixedWidth ( fileName );
        }

        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Writes this window's model to the project's picker file, then reloads the project's own
     * picker from that file so it sees the edits; the save must come first, or the reload reads
     * the old file.
     */
    public void reloadModel ()
    {
        try
        {
            RefractionProject project = RefractionProject.getInstance();

            moveoutModel.save ( project.getVelocityPickerFile() );

            project.getVelocityPicker().load ( project.getVelocityPickerFile() );
        }

        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    // *****************************************************************
    // * Layout
    // *****************************************************************

        // Gather type selection
    
        protected JRadioButton             preCmpRadio        = new JRadioButton ( "Use precomputed sparse CMP gathers" );
    
        protected JRadioButton             standardCmpRadio   = new JRadioButton ( "Use standard CMP gathers" );
    
        protected JRadioButton             shotGatherRadio    = new JRadioButton ( "Use shot gathers" );
    
        protected ButtonGroup              gatherTypeGroup    = new ButtonGroup();
        
        /**
         * Only this method creates locationPicker and keyHandler, so it must run before
         * refreshDisplay registers them; it returns null on failure.
         */
        protected JComponent createGatherOptionsPanel ()
        {
            try
            {
                // Have existing sparse CMP gathers?
    
                SparseGatherSet             cpvDataset = RefractionProject.getInstance().getSparseGathers();
    
    
                // Set up layout
    
                LinearLayoutWidget     panel = new LinearLayoutWidget ( LinearLayoutWidget.Orientation.Vertical, 0, null );
    
                LinearLayoutWidget     typePanel = panel.addVerticalPanel ( 3, "Select type of gather", 0 ); 
    
    
                typePanel.addComponent ( preCmpRadio, 0 );       // Precomputed sparse CMPs
                typePanel.addComponent ( standardCmpRadio, 0 );  // Standard CMP gathers
                typePanel.addComponent ( shotGatherRadio, 0 );   // Shot gathers
    
                // The precomputed option is offered only when sparse gathers exist and the project
                // is 3D; otherwise shot gathers are the default.
                boolean hasSparseGathers = cpvDataset.isAvailable() && RefractionProject.getInstance().is3D();
    
                preCmpRadio.setEnabled ( hasSparseGathers );
    
                if ( hasSparseGathers ) preCmpRadio.setSelected ( true );
                else shotGatherRadio.setSelected ( true );
    
                // All three radios report to actionPerformed, which rebuilds the basemap so the
                // sparse gather points show only while the precomputed option is on.
                preCmpRadio.addActionListener ( this );
                standardCmpRadio.addActionListener ( this );
                shotGatherRadio.addActionListener ( this );
    
                // The group makes the choice exclusive, so each click in onLocationPicked runs
                // exactly one loading branch.
                gatherTypeGroup.add ( preCmpRadio );
                gatherTypeGroup.add ( standardCmpRadio );
                gatherTypeGroup.add ( shotGatherRadio );
    
    
                // Bin size for grid-based CMP gathers
    
                LinearLayoutWidget     binPanel = panel.addLayout ( LinearLayoutWidget.Orientation.Horizontal, 0, 
                                                                   "Number of bins for standard CMP gather", 0 );
    
                binCountCombo.addItem ( "1 bin" );
    
                if ( RefractionProject.getInstance().is3D() )
                {
                    // Items 1 to 10 give odd sizes 2i+1 from 3 to 21, square in 3D; for example i
                    // = 2 gives "5 x 5 bins".
                    for ( int i = 1; i < 11; i++ )
                    {
                        int     size = ( 2 * i ) + 1;
    
                        String   binLabel = String.format ( "%d x %d bins", size, size );
    
                        binCountCombo.addItem ( binLabel );
                    }
                }
    
                else
                {
                    // The 2D list uses the same sizes as a single count; for example i = 4 gives
                    // "9 bins".
                    for ( int i = 1; i < 11; i++ ) 
                    {
                        String binLabel = String.format ( "%d bins", ( 2 * i ) + 1 );
    
                        binCountCombo.addItem ( binLabel );
                    }
                }
    
                binCountCombo.setSelectedIndex ( 1 ); 	// use 3 bins by default, or 3 x 3
    
                binPanel.addComponent ( binCountCombo, 10 );
    
    
                // Mouse position selects station locations
    
                panel.addLabel ( "Left-click to add/select location", 2, 0 );
    
                panel.addLabel ( "Press \"r\" to remove nearest location", 2, 0 );
    
    
    
                // Mini-basemap
    
                basemapView.setScrollBarsVisible ( false,false );                    
    
                basemapView.setLockable ( false );
    
                panel.addComponent ( basemapView, 10 );   
    
    
                // Delete button
    
                LinearLayoutWidget        buttonPanel = panel.addLayout ( LinearLayoutWidget.Orientation.Horizontal, 0, null, 0 );
    
                removeAllButton = buttonPanel.addButton ( "Remove all", this, 0 );
    
                buttonPanel.addSpacing ( 10 );
    
                // Created here, but attached to the basemap widget by refreshDisplay, which
                // re-adds it after clearing the handlers.
                locationPicker = new ClickConsumer ( 1 );
    
                locationPicker.addListener ( this );
    
    
                // Keyboard events like key r = remove selection
    
                keyHandler = new CursorTrackHandler();
    
                keyHandler.addListener ( this );
    
                return panel;
            }
    
            catch (Exception ex) { ErrorLogger.log(ex); }
    
            return null;
          }

        /**
         * Builds three cards in the order basemap options, sequence and wiggle options;
         * displayOptions must exist before createSeismicPanel runs.
         */
        protected JComponent createProcessingPanel () 
        { 
        	try
            {
        		sequenceWidget = new Sequence_MainWidget ( "LinearTrend",
						                                        EnsembleSource.RunMode.Interactive 
						                                    );
        
        		sequenceRunner = sequenceWidget.getSequence();
        
        		// Sequence changes come back through onChange.
        		sequenceRunner.addListener ( this );
        
        		displayOptions = new Java2D_EnsembleDisplayOptionsWidget ( null );
        
        		displayOptions.setSectionsVisible ( false, true );
        
        		displayOptions.setGainToggleVisible ( true );
        
        		displayOptions.buildLayout();
        
        
        		BitmapCardWidget     cardWidget = new BitmapCardWidget();
        
        		cardWidget.addCard ( ToolbarIcon.Basemap, createGatherOptionsPanel(), "Basemap" );
        
        		cardWidget.addCard ( ToolbarIcon.Sequence, sequenceWidget, "Ensemble processing sequence" );
        
        		cardWidget.addCard ( ToolbarIcon.Wiggle, displayOptions, "Wiggle display options" );
        					
        		return cardWidget;
            }
        
            catch (Exception ex) { ErrorLogger.log(ex); }
        
            return null;
        }

    // Right-side pane

        protected JComponent createDisplayTabs ()
        {
            try
            {
                JSplitPane         seismicPane = new JSplitPane ( JSplitPane.HORIZONTAL_SPLIT );
        
                // With model tabs the seismic panel is nested inside the model panel, so
                // createSeismicPanel runs exactly once either way.
                if ( showModelTabs ) seismicPane.setLeftComponent ( createModelPanel() );
                
                else seismicPane.setLeftComponent ( createSeismicPanel() );
        
                seismicPane.setRightComponent ( createAxisLockPanel() );
        
                seismicPane.setOneTouchExpandable ( true );
        
                // A resize weight of 1.0 gives all extra width to the seismic side and leaves the
                // lock panel at its own size.
                seismicPane.setResizeWeight ( 1.0 );
        
        
                tabbedPane.addTab ( "Seismic display", seismicPane );
        
                // Both map tabs get this window's moveoutModel, so they plot the current picks
                // when their Load plot button is pressed.
                tabbedPane.addTab ( "Velocity at offset", 
                                    new LinearMoveoutTrend_DisplayWidget ( moveoutModel, 
                                                                                    LinearMoveoutTrend_DisplayWidget.DisplayMode.Velocity 
                                                                                  ) 
                                  );
        
                tabbedPane.addTab ( "Time at offset", 
                                    new LinearMoveoutTrend_DisplayWidget ( moveoutModel, 
                                                                                    LinearMoveoutTrend_DisplayWidget.DisplayMode.Time 
                                                                                  ) 
                                  );
        
        
                return tabbedPane;
            }
        
            catch (Exception ex) { ErrorLogger.log(ex); }
        
            return null;
        }

        protected JComponent createSeismicPanel ()
        {
            try
            {
                LinearLayoutWidget         seismicPanel = new LinearLayoutWidget ( LinearLayoutWidget.Orientation.Vertical, 3, null );
        
                seismicPanel.addComponent ( createMoveoutOptionsPanel(), 0 );
        
                ensembleDisplay = new Java2D_VertStackedEnsembleDisplayWidget (1);
        
                ensembleDisplay.setHeaderType ( HeaderType.TraceHeader );
        
                ensembleDisplay.setTitle ( "Trace", "Offset" );
        
                ensembleDisplay.setOptionsWidget ( displayOptions ); // wiggle options for this widget
        
        
                seismicPanel.addComponent ( ensembleDisplay, 10 );
                
                // Drawn empty here; redrawEnsemble sets the data later.
                ensembleDisplay.drawAll();
        
                // Edit moveout trend lines
        
                ensembleDisplay.setPlotHandler ( 0, pickHandler );        // bin 0
        
                pickHandler.timeOnYAxis = true;
        
                // Committed polylines come back through onChange, which turns them into model
                // velocities and reruns the gathers.
                pickHandler.addListener ( this );
        
        
                return seismicPanel;
            }
        
            catch (Exception ex) { ErrorLogger.log(ex); }
        
            return null;
        }

        /**
         * The text fields and plot view used here are declared below, but Java runs all field
         * initializers before the constructor body, so they already exist when the constructor
         * reaches this call.
         */
        protected JComponent createModelPanel ()
        {
            try
            {
                JSplitPane          modelPane = new JSplitPane ( JSplitPane.HORIZONTAL_SPLIT );
        
                modelPane.setLeftComponent ( createSeismicPanel() );
        
                // Model fitting parameters
        
                LinearLayoutWidget              modelPanel = new LinearLayoutWidget ( LinearLayoutWidget.Orientation.Vertical, 3, null );
        
                LinearLayoutWidget              fieldsPanel = modelPanel.addHorizontalLayout ( 0, null, 0 );
        
                GridLayoutWidget          gridPanel = fieldsPanel.addGrid ( 0, 5 );
        
                int                              row = 0;
        
                // Each row++ passes the current row and then increments it, placing the three
                // fields in rows 0, 1 and 2.
                gridPanel.addRow ( row++, new JLabel ( "Maximum offset" ), maxOffsetField );
        
                gridPanel.addRow ( row++, new JLabel ( "Model depth" ), modelDepthField );
        
                gridPanel.addRow ( row++, new JLabel ( "Model grid size" ), modelGridField );
        
                LinearLayoutWidget          recomputePanel = fieldsPanel.addVerticalPanel ( 0, null, 5 );
        
                // actionPerformed handles this button by calling onModelChanged, which does
                // nothing in this class.
                recomputeButton = recomputePanel.addButton ( "Recompute model", this, 0 );
        
                recomputePanel.addSpacing ( 10 );
        
        
                JTabbedPane tabs = new JTabbedPane();
        
                modelTable = new ScrollTable();
        
                pickTable  = new ScrollTable();
        
                tabs.addTab ( "Plot", plotView );
        
                tabs.addTab ( "Model", modelTable );
        
                tabs.addTab ( "Picks", pickTable );
        
                modelPanel.addComponent ( tabs, 10 );
        
        
                modelPane.setRightComponent ( modelPanel );
        
                return modelPane;
            }
        
            catch (Exception ex) { ErrorLogger.log(ex); }
        
            return null;
          }

        protected JTextField               	modelDepthField    = new JTextField ( "500" );
        
        protected JTextField               	modelGridField     = new JTextField ( "10" );
        
        protected JTextField               	maxOffsetField     = new JTextField ( "5000" );
        
        protected JButton                  	recomputeButton;
        
        protected ScrollTable               modelTable;
        
        protected ScrollTable               pickTable;
        
        protected Java2D_SimpleComposite            plotView = new Java2D_SimpleComposite(false);

        /**
         * Ends by copying the initial radio and slider values into the model, so the model matches
         * the controls before any gathers are loaded.
         */
        protected JComponent createMoveoutOptionsPanel ()
        {
            try
            {
                LinearLayoutWidget     optionsPanel = new LinearLayoutWidget ( LinearLayoutWidget.Orientation.Horizontal, 0, null );
        
                // Moveout modes as radio buttons: none, linear, trend lines
               
                moveoutModeRadios = new RadioPanel ( LinearLayoutWidget.Orientation.Vertical, 
                                                     "Moveout options", 
                                                     "Do not apply moveout",
                                                     "Apply linear moveout",
                                                     "Moveout trend curves" 
                                                   );
                
                // Radio changes come through onChange and rebuild the display; the slider reports
                // through onChanged instead.
                moveoutModeRadios.getBroadcaster().addListener ( this );
        
                optionsPanel.addComponent ( moveoutModeRadios, 2 );
                
                // Velocity used by linear moveout
                
                moveoutSlider = new SliderWidget ( this, null, "Linear moveout correction (if option selected)",
                                                   0, 3000.0, 1000.0, 22000.0
                                                 );
        
                optionsPanel.addComponent ( moveoutSlider, 3 );
                
                // Extra padding
                
                if ( ! showModelTabs )
                {
                    optionsPanel.addSpacing ( 4 );
                }
        
                updateMoveoutParameters();
        
                return optionsPanel;
            }
        
            catch (Exception ex) { ErrorLogger.log(ex); }
        
            return null;
        }

        /**
         * Index 0 means no moveout, 1 means linear moveout at the slider velocity and 2 means
         * trend curves from the model; both applyMoveoutCorrection and updateMoveoutParameters
         * branch on it.
         */
        protected RadioPanel     moveoutModeRadios;
        
        /**
         * Its value is read both as the linear moveout velocity and as the model's reference
         * velocity.
         */
        protected SliderWidget   moveoutSlider;
                                       
	    /**
	     * Both lockers notify onChange, which forwards their lock state and range to the display
	     * viewport.
	     */
	    protected JComponent createAxisLockPanel ()
        {
            try
            {
                LinearLayoutWidget          lockPanel = new LinearLayoutWidget ( LinearLayoutWidget.Orientation.Vertical, 3, null );

                horizontalLock = new Java2D_AxisLocker ( "Horizontal lock", "Lock axis " );

                horizontalLock.getChangeNotifier().addListener ( this );

                timeLock = new Java2D_AxisLocker ( "Time lock", "Lock axis " );

                timeLock.getChangeNotifier().addListener ( this );

                lockPanel.addComponent ( horizontalLock, 0 );

                lockPanel.addComponent ( timeLock, 0 );

                lockPanel.addSpacing ( 10 );

                LayoutHelper.applyLayout(lockPanel, -1, null, true);

                return lockPanel;
            }

            catch (Exception ex) { ErrorLogger.log(ex); }

            return null;
        }
        
        /**
         * Maps the radio index to model flags: index 1 sets useOffsetScaling, index 2 sets
         * subtractSelectedVelocity and index 0 clears both; the slider value is copied as
         * referenceVelocity in every mode.
         */
        protected void updateMoveoutParameters ()
        {
            try
            {
                moveoutModel.useOffsetScaling = moveoutModeRadios.getSelectedIndex() == 1;
                
                moveoutModel.subtractSelectedVelocity = moveoutModeRadios.getSelectedIndex() == 2;
                
                moveoutModel.referenceVelocity = moveoutSlider.getValue();
            }

            catch (Exception ex) { ErrorLogger.log(ex); }
        }

        /**
         * A slider move reruns the gathers with regenerateBins false, so the display is
         * revalidated rather than rebuilt through redrawEnsemble.
         */
        public void onChanged ( Object source )
        {
            try
            {
                if ( source == moveoutSlider )
                {
                    updateMoveoutParameters();
                    
                    regenerateGathers ( false );
                }
            }

            catch (Exception ex) { ErrorLogger.log(ex); }
        }

	// Called by constructor

        protected void loadShotAndReceiverLayers ()
        {
        	try
            {
                // Load for mini-basemap in the processing window
        
                shotLayer 		= SurveyTools.createPointLayer ( "Shot" );
        
                // If creating the shot layer throws, this line is skipped as well and the receiver
                // layer stays null; refreshDisplay then leaves it out.
                receiverLayer 	= SurveyTools.createPointLayer ( "Receiver" );
            }
        
            catch (Exception ex) { ErrorLogger.log(ex); }
        }
        
    // Refresh map when a new location is clicked for a gather
        
        protected void refreshDisplay ()
        {
            // Layers are changed only between unlock and lock, and the view is fitted to the new
            // layer set before lock; the redraw and paint after lock keep that view.
            try
            {
                // Rebuild the mini-basemap

                Java2D_Widget        widget = basemapView.getWidget();

                // Start from an empty map, so repeated refreshes do not stack layers and handlers.
                widget.clearElements();

                widget.clearEventHandlers();

                widget.getTransform().unlock();	// unlock
                widget.requestRedraw();  // redraw

                if ( shotLayer != null )
                {
                    widget.addElement ( shotLayer, -9999 );
                }

                if ( receiverLayer != null )
                {
                    widget.addElement ( receiverLayer, -9999 );
                }

                widget.addElement ( moveoutModel, VelocityPicker.DisplayMode.Map.ordinal() );

                // Sparse CMP points are shown only while that radio is selected and the set holds
                // at least one gather.
                if ( preCmpRadio != null && preCmpRadio.isSelected() )
                {
                    SparseGatherSet         cpvDataset = RefractionProject.getInstance().getSparseGathers();

                    if ( cpvDataset.size() > 0 )
                    {
                        widget.addElement ( new PointSeries ( cpvDataset ), -9999 );
                    }
                }

                widget.getTransform().setLayerType ( ViewTransform.LayerType.Basemap );

                widget.resetView(); // fit the map before it is locked

                widget.getTransform().lock(); // lock

                widget.requestRedraw(); // redraw

                widget.repaint(); // paint

                // Tell widget to respond to mouse and key actions

                widget.addEventHandler ( locationPicker );

                // Handlers are re-added on every refresh because the start of this method clears
                // them.
                widget.addEventHandler ( keyHandler );

            }

            catch (Exception ex) { ErrorLogger.log(ex); }
        }
        
    // *****************************************************************
    // * Event handlers
    // *****************************************************************

        @Override
        public void actionPerformed ( ActionEvent event )
        {
            try
            {
                // The recompute button returns early; the other cases fall through, but each
                // source matches at most one of them.
                if ( event.getSource() == recomputeButton )
                {
                    onModelChanged();

                    return;
                }

                if ( event.getSource() == removeAllButton )
                {
                    // Remove all clears the model's locations, empties the selection, reruns with
                    // the bins rebuilt so the display is emptied, and rebuilds the basemap without
                    // the removed points.
                    moveoutModel.clear();

                    gatherSelection.clear ( true );

                    regenerateGathers ( true );

                    refreshDisplay();
                }

                if ( event.getSource() == preCmpRadio || 
                     event.getSource() == shotGatherRadio ||
                     event.getSource() == standardCmpRadio
                   )
                {
                    refreshDisplay();
                }
            }

            catch (Exception ex) { ErrorLogger.log(ex); }
        }   
        
        /**
         * Rebuilds bin 0 from gatherEnsemble in a fixed order: data, then scale, then drawAll, and
         * only then the model overlay, with updateView last.
         */
        public void redrawEnsemble()
        {
            try
            {
                ensembleDisplay.setData ( 0, gatherEnsemble );

                ensembleDisplay.setScale ( 0, true, 0, 0, true, 0, 0 );

                ensembleDisplay.drawAll(); // create the menu

                ensembleDisplay.addOverlayAt ( 0, moveoutModel, VelocityPicker.DisplayMode.Branch.ordinal() );

                ensembleDisplay.updateView(); // done changing bins
            }

            catch (Exception ex) { ErrorLogger.log(ex); }
        }

        /**
         * With regenerateBins true, bin 0 is rebuilt through redrawEnsemble; with false the
         * existing plots are only revalidated, as after a slider move, a pick or a sequence
         * update.
         */
        protected void regenerateGathers ( boolean regenerateBins ) // regenerate all or just the one displayed
        {
            try
            {
                if ( gatherSelection == null )
                {
                    gatherEnsemble = null;
                }

                else
                {
                    // The sequence runs on gatherRequest, so gatherSelection keeps the loaded
                    // traces for the next run.
                    gatherSelection.copyTo ( gatherRequest );

                    gatherEnsemble = sequenceRunner.process ( gatherRequest );
                }
                
                // Called even when the ensemble is null; that case returns early inside.
                applyMoveoutCorrection();

                if ( regenerateBins )
                {
                    redrawEnsemble();
                }

                else
                {
                    ensembleDisplay.revalidatePlots();
                }
            }

            catch (Exception ex) { ErrorLogger.log(ex); }
        }

        /**
         * Sets a negative time shift on each trace of gatherEnsemble; with mode 0 or no ensemble,
         * the traces keep the shifts the sequence gave them.
         */
        protected void applyMoveoutCorrection()
        {
            try
            {
            	if ( moveoutModeRadios.getSelectedIndex() == 0 ) return;
            	if ( gatherEnsemble == null ) return;
            	            	
                // Header positions are looked up once per ensemble and then reused for every
                // trace.
                int 	offsetIndex = gatherEnsemble.getHeaderDefinitions().indexOf ( "Trace", "Offset" );
                
                int 	shotEastingIndex	= gatherEnsemble.getHeaderDefinitions().indexOf ( "Shot", "Easting" );
                int 	shotNorthingIndex	= gatherEnsemble.getHeaderDefinitions().indexOf ( "Shot", "Northing" );
                int 	recvEastingIndex	= gatherEnsemble.getHeaderDefinitions().indexOf ( "Receiver", "Easting" );
                int 	recvNorthingIndex	= gatherEnsemble.getHeaderDefinitions().indexOf ( "Receiver", "Northing" );
                
// mode 1 linear moveout, mode 2 = trend lines

            	if ( moveoutModeRadios.getSelectedIndex() == 1 )
            	{
            		double		velocity = moveoutSlider.getValue();
            		
            		for ( int i = 0; i < gatherEnsemble.getTraceCount(); i++ )
                    {
                    	// The shift is -(1000 x offset / velocity); for example, offset 1500 at
                    	// velocity 3000 gives 1000 x 0.5 = 500, so the trace is shifted by -500.
                    	gatherEnsemble.getTrace ( i ).getSamples().setTimeShift ( 0f - (float) ( 1000d * gatherEnsemble.getTrace ( i ).getHeader().getDouble ( offsetIndex ) / velocity ) );
                    }
            		
            		return;
            	}

            	else if ( moveoutModeRadios.getSelectedIndex() != 2 ) return;
            	            		
                // Trend mode reads each trace's offset and both endpoints, so the model is
                // evaluated at the source-receiver midpoint.
                for ( int i = 0; i < gatherEnsemble.getTraceCount(); i++ )
                {
                    Trace         trace = gatherEnsemble.getTrace ( i );
                    
                    TraceData        samples = trace.getSamples();
 
                    double        offset = trace.getHeader().getDouble ( offsetIndex );
 
                    double        shotX = trace.getHeader().getDouble ( shotEastingIndex );
                    double        shotY = trace.getHeader().getDouble ( shotNorthingIndex );
                    double        recvX = trace.getHeader().getDouble ( recvEastingIndex );
                    // For example, a shot at (1000, 2000) and a receiver at (1400, 2600) give the
                    // midpoint (1200, 2300); the model is evaluated there at this trace's offset
                    // and the result is negated.
                    double        recvY = trace.getHeader().getDouble ( recvNorthingIndex );
 
                    // Evaluate the trend at the midpoint
                    samples.setTimeShift ( 0f - moveoutModel.evaluate ( 0.5 * ( shotX + recvX ),
                                                                      0.5 * ( shotY + recvY ), 
                                                                      (float) offset, true 
                                                                    )
                                        );
                }
            }

            catch (Exception ex) { ErrorLogger.log(ex); }
        }

        /**
         * Called after picks are committed and when Recompute model is pressed.
         */
        public void onModelChanged ()
        {
            // Does nothing here; subclasses may override
        }
        
        /**
         * Dispatches on the event source, and each source matches only one case: the radio and
         * pick cases fall through, the lock, sequence and key cases return, and any other source
         * that is not locationPicker is ignored.
         */
        public void onChange ( Object source, Object eventData )
        {
            try
            {
            	if ( source == moveoutModeRadios )
            	{
            		updateMoveoutParameters();

            		// Mode changes rebuild the display through redrawEnsemble, unlike slider
            		// moves.
            		regenerateGathers ( true );
            	}
            	
                if ( source == pickHandler )
                {
                    // Copy the interactive picks to the moveout model

                    moveoutModel.setPickedVelocities ( pickHandler.committedCount, pickHandler.committedXs, pickHandler.committedYs );

                    moveoutModel.computeFunction();

                    regenerateGathers ( false );

                    onModelChanged();
                }

                if ( source == timeLock )
                {
                    // The time locker drives the display's X viewport, and the horizontal locker
                    // drives its Y viewport.
                    ensembleDisplay.setViewportX ( timeLock.isLocked(), timeLock.getMin(), timeLock.getMax() );

                    return;
                }

                if ( source == horizontalLock )
                {
                    ensembleDisplay.setViewportY ( horizontalLock.isLocked(), horizontalLock.getMin(), horizontalLock.getMax() );

                    return;
                }

                if ( source == sequenceRunner )
                {
                    // With autoUpdate off, sequence edits take effect only at the next rerun, for
                    // example after a pick or a click.
                    if ( sequenceRunner.options.autoUpdate )
                    {
                        regenerateGathers ( false );
                    }

                    return;
                }

                // 82 is the key code for R (KeyEvent.VK_R). The location nearest the mouse position
                // is removed. If no location is selected afterwards, the selection is cleared and
                // the gather display emptied.
                if ( source == keyHandler && keyHandler.keyCode == 82 )
                {
                    moveoutModel.removeNearestLocation ( keyHandler.mouseX, keyHandler.mouseY );

                    refreshDisplay();

                    basemapView.getWidget().repaint();

                    if ( moveoutModel.selectedLocation == null )
                    {
                        gatherSelection.clear ( false );

                        regenerateGathers ( true ); // redraw ensemble display
                    }

                    return;
                }

                // Key events with other codes also end here.
                if ( source != locationPicker ) return;

                // Location has been picked in the mini-basemap

                onLocationPicked();

                return;
            }

            catch (Exception ex) { ErrorLogger.log(ex); }
        }

        /**
         * Fills gatherSelection for the checked gather type, then reruns with the bins rebuilt and
         * refits the basemap; only one branch runs because the radios share a group.
         */
        public void onLocationPicked ()
        {
            try
            {
                selectedEasting = locationPicker.worldX;
                selectedNorthing = locationPicker.worldY;

                if ( standardCmpRadio.isSelected() )
                {
                    // Create or select a station location

                    moveoutModel.selectLocation ( locationPicker.mouseX, locationPicker.mouseY, selectedEasting, selectedNorthing );

                    // selectLocation sets selectedLocation, and the station's map position then
                    // replaces the raw click position.
                    moveoutModel.computeFunction();

                    selectedEasting = moveoutModel.selectedLocation.mapX;
                    
                    selectedNorthing = moveoutModel.selectedLocation.mapY;


                    // Add a standard CMP gather at the specified CMP coordinates

                    if ( RefractionProject.getInstance().is3D() )
                    {
                    	Grid               		grid = RefractionProject.getInstance().getGrid();
                    	// locate stores the inline and crossline indices on the grid object, and
                    	// they are read just below.
                    	grid.locate ( selectedEasting, selectedNorthing );
                    	
                    	// The combo index goes to the loader unchanged; for example, index 2
                    	// stands for 5 x 5 bins.
                    	int                 	selectedGridBins = binCountCombo.getSelectedIndex();

                        gatherSelection.clear ( false );
                        

                        RefractionProject.getInstance().loadInlineCrossline ( gatherSelection,
                        										          grid.inlineIndex, grid.crosslineIndex,
                        										          selectedGridBins,
                        										          true 
                        										        );
                    }

                    else
                    {
                        // 2D projects map the position to a single cell number instead.
                        int                 binID = RefractionProject.getInstance().getGridDefinition().toCell ( selectedEasting, selectedNorthing ); // returns bin number

                        int                 selectedGridBins = binCountCombo.getSelectedIndex();

                        gatherSelection.clear ( false );

                        RefractionProject.getInstance().loadCdpGather ( gatherSelection,
                                    												   binID, 
                                        								       selectedGridBins, 
                                        								       true 
                                        								      );
                    }
                }

                if ( preCmpRadio.isSelected() )
                {
                    // Add a precomputed CMP gather at the specified CMP coordinates

                    SparseGatherSet            	cpvDataset = RefractionProject.getInstance().getSparseGathers();
                    
                    
                    // Sparse gathers use the raw click rather than a snapped station; after
                    // loading, headers are attached, traces are sorted by offset, and the model
                    // selects its station nearest the chosen gather, within a distance of 100.
                    cpvDataset.loadNearest ( locationPicker.worldX, locationPicker.worldY, 
                    								 gatherSelection 
                    							   );
                    
                	
                    RefractionProject.getInstance().attachHeaders ( gatherSelection, true, true );
                    
                    RefractionProject.getInstance().sortByOffset ( gatherSelection );
                    
                    
                    // Snap to nearest stack location
                    
                    moveoutModel.selectNearest ( cpvDataset.selectedX,
                                                           cpvDataset.selectedY,
                                                           100.0   // max distance
                                             			 );
                }

                if ( shotGatherRadio.isSelected() )
                {
                    // Create or select a station location

                    moveoutModel.selectLocation ( locationPicker.mouseX, locationPicker.mouseY, selectedEasting, selectedNorthing );

                    moveoutModel.computeFunction();

                    selectedEasting = moveoutModel.selectedLocation.mapX;
                    
                    selectedNorthing = moveoutModel.selectedLocation.mapY;


                    // Add a shot gather at the specified easting and northing

                    gatherSelection.clear ( true );

                    // The shot nearest the station is found and its ShotID read back, so the
                    // gather comes from that shot.
                    RefractionProject.getInstance().getShotTable().findNearest ( selectedEasting, selectedNorthing );

                    // The table's id field holds the result of the findNearest call above, so
                    // these two calls must stay in this order.
                    int             shotID = RefractionProject.getInstance().getShotTable().id;

                    RefractionProject.getInstance().loadShot ( gatherSelection, shotID, true );

                    RefractionProject.getInstance().sortByOffset ( gatherSelection );
                }

                // Display the newly-added gather
                
                regenerateGathers ( true );

                Java2D_Widget        widget = basemapView.getWidget();

                // resetView refits the basemap to its elements after the pick.
                widget.resetView();

                widget.repaint();
            }

            catch (Exception ex) { ErrorLogger.log(ex); }
        }

        // **************************************************
        // * Outer window commands
        // **************************************************
        
        protected void ensureModelComputed ()
        {
            try
            {
                // Acts only when the model has a valid function but the selected station has no
                // velocities: the model's own sample times and velocities are copied in as picks,
                // and the function is recomputed.
                if (     moveoutModel.functionValid 
                     &&  moveoutModel.selectedLocation.velocities == null
                   )
                {
                    moveoutModel.setPickedVelocities ( moveoutModel.sampleTimes.length, 
                                                             moveoutModel.sampleTimes, 
                                                             moveoutModel.sampleVelocities
                                                           );

                    moveoutModel.computeFunction();    

                }    
            }

            catch (Exception ex) { ErrorLogger.log(ex); }
        }       
}
