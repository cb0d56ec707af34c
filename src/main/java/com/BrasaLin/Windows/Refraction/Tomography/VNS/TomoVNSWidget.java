/*
 * Hosts a Swing screen for the velocity tomography model held by RefractionProject, with settings
 * tabs on the left and map and profile views on the right. Picking a name in modelCombo leads
 * through onChange to loadSelectedModel, which installs a TomoModel. refreshModelDisplay then
 * refills the labels and depth lists, redraws both MapWidget instances and rebuilds the profile.
 * Edits change the project model's arrays in place and save the model under the current name or a
 * new one. The profile line lives in profileLineHandler, is cached per model in profileObject and
 * is carried across model switches by profileBounds.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.PecosCore.Data.Column_Double;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.ActionRunner;
import com.BrasaLin.Action.Tomography.VNS.Action_TomoVNS_ExportSegy;
import com.BrasaLin.Action.Tomography.VNS.Action_TomoVNS_NewThreadModel_Disk;
import com.BrasaLin.Batch.BatchLauncher;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Geometry.DensitySurface;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Java2D.Geometry.LineSegment;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.TomoReadoutHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Refraction.ThreeCornerGridDialog;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.mpi.IntelMpiDialog;
import com.BrasaLin.database.Database;
import com.BrasaLin.graphics.GridMath;
import com.BrasaLin.grid2.CellGrid;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.grid2.WeightedPointIndex;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.curve.CurveModel;
import com.BrasaLin.curve.Station;
import com.BrasaLin.fill.GridFiller;
import com.BrasaLin.survey.tomo.vns.ModelGrid;
import com.BrasaLin.survey.tomo.TomoModel;
import com.BrasaLin.survey.tomography.vns.ProfileObject;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TomoVNSWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, WidgetDescriptor, PopupMenuButton.ItemSelectionListener, ActionListener, ItemListener, ChangeListener {

  /**
   * Snapshot of the profile line that loadSelectedModel takes just before a new model replaces the
   * old one. refreshModelDisplay copies it back into profileLineHandler. It is null only until the
   * first loadSelectedModel call, which the constructor makes.
   */
  protected ProfileBounds profileBounds;

  /**
   * The four WidgetDescriptor methods identify the panel to its host frame. The class name comes
   * from the class literal, and the menu entry reuses the fixed title.
   */
  @Override
  public String getClassName() {
    return TomoVNSWidget.class.getName();
  }

  @Override
  public String getTitle() {
    return "TomoVNS";
  }

  @Override
  public String getMenuTitle() {
    return getTitle();
  }

  @Override
  public boolean isClosable() {
    return true;
  }

  // Profile line saved while another model is loaded: node indices and world coordinates.
  public class ProfileBounds {

    /**
     * The index fields copy profileLineHandler.startX/startY and currentX/currentY. The manual
     * profile path in actionPerformed fills those from world coordinates through
     * profileMap.composite.mapX and mapY, so they hold plot positions.
     */
    protected int startXIndex;
    protected int startYIndex;
    protected int endXIndex;
    protected int endYIndex;
    /**
     * refreshModelDisplay restores the line only when all four world values are nonzero, so zero
     * doubles as "no profile". A line whose start easting is exactly 0.0 is treated as absent.
     */
    protected double startEasting;
    protected double startNorthing;
    protected double endEasting;
    protected double endNorthing;
  }

  /**
   * Map panel that is used twice. It has a row with plot mode, depth and elevation inputs and a
   * status label, then a row of display checkboxes, then a scrollable plot. It reads the model
   * from RefractionProject on every updatePlot, so both instances show the same model but are
   * redrawn independently.
   */
  protected class MapWidget extends LinearLayoutWidget implements ActionListener, ItemListener {
    
    /**
     * The field initializers have already created the combos, checkboxes and labels when this body
     * runs, because Java runs them right after the super call. The body only lays them out and
     * wires the listeners. hideProfileLine decides whether updatePlot ever adds profileLineLayer.
     */
    public MapWidget(boolean showMapCheck , boolean hideProfileLine) {
      super(LinearLayoutWidget.Orientation.Vertical, 0, null);
      try{
        this.hideProfileLine = hideProfileLine;
        
        LinearLayoutWidget b1 = addHorizontalLayout(0 , null, 0);
        
        b1.addComponent(plotModeCombo, 2);
        b1.addComponent(new JLabel("Depth:"), 0);
        b1.addComponent(depthCombo, 2);
        b1.addComponent(new JLabel("Elevation:"),0);
        b1.addComponent(elevationField, 2);
        elevationField.addActionListener(this);
        
        b1.addComponent(statusLabel, 5); 
                
        // updatePlot and itemStateChanged pick the grid by position, so this order is the
        // contract: 0 surface elevation, 1 velocity at depth, 2 node hits, 3 maximum valid depth,
        // 4 statistical error, 5 velocity at elevation. Inserting an entry shifts every later
        // mode.
        plotModeCombo.addItem("Surface elevation");
        plotModeCombo.addItem("Velocity at fixed depth");
        plotModeCombo.addItem("Node hit count at depth");
        
        plotModeCombo.addItem("Maximum valid depth");
        
        plotModeCombo.addItem("Statistical error at depth");
        plotModeCombo.addItem("Velocity at fixed elevation");
        
        // The listener is attached only after the first item is already selected, so building the
        // list does not call updatePlot before the plot composite exists.
        plotModeCombo.setSelectedIndex(0);
        plotModeCombo.addItemListener(this);
        
        depthCombo.addItemListener(this);
        
        // Mode 0 is selected here, so both the depth combo and the elevation field start disabled.
        // itemStateChanged recomputes both on every later change.
        int selectIndex = plotModeCombo.getSelectedIndex();
        depthCombo.setEnabled(selectIndex == 1 || selectIndex == 2);
        elevationField.setEnabled(selectIndex == 5);
        
        // Kept as a field because TomoVNSWidget.createViewTabs appends the selection-mode combo
        // and the polygon buttons to mapView's row after construction.
        controlPanel = addHorizontalLayout(0, null , 0);
        
        controlPanel.addComponent(showReceiversCheck , 0);
        // The three checkboxes and the reload button all reach actionPerformed, which rebuilds the
        // whole plot rather than toggling a single layer.
        showReceiversCheck.addActionListener(this);
        controlPanel.addComponent(showShotsCheck , 0);
        showShotsCheck.addActionListener(this);
        controlPanel.addComponent(showEntireGridCheck, 0);
        showEntireGridCheck.addActionListener(this);
        
        reloadPlotButton = controlPanel.addButton("Reload plot", this, 0);
        controlPanel.addSpacing(10);
                
        LayoutHelper.applyLayout(b1, -1, null, true);
        LayoutHelper.applyLayout(controlPanel, -1, null, true);
        LayoutHelper.applyLayout(statusLabel, 3, null, false);
        
        // The composite is created after both control rows, so it sits below them in the vertical
        // layout.
        composite = new Java2D_SimpleComposite(true);
        composite.setScrollBarsVisible(true , true);
        composite.setAxesVisible(true, true);
        composite.getWidget().updateDrag(); 
         
        addComponent(composite,10);
        
      }
      catch(Exception ex){
        ErrorLogger.log(ex);
      }
    }
    
    /**
     * Fills depthCombo with one entry per depth, formatted to one decimal; updatePlot indexes
     * getDepths with the combo index, so the order must match.
     */
    public void populateDepths() {
      try{
        ModelGrid grid = RefractionProject.getInstance().getTomoModel();
        // The profile line is hidden even when no model is loaded. refreshProfileView enables it
        // again once it draws a line with four nonzero world coordinates.
        profileLineLayer.enabled = false;
        if (grid == null)
          return;
        // Entries are cleared only when a model exists, so with no model the previous depth list
        // stays in the combo.
        depthCombo.removeAllItems();
        float[] depths = grid.getDepths();
        for (int i = 0; i < depths.length; i++) {
          String s = NumberFormatter.format(depths[i], 1);
          depthCombo.addItem(s);
        }
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }

    /**
     * Rebuilds the plot from scratch. All elements are cleared, one grid is chosen by plot mode,
     * and then survey points, polygon and profile line are layered on top. shotLayer is nulled
     * first, so getShotLayer reports only a layer this call created.
     */
    public void updatePlot() {
      try {
        shotLayer = null;
        ModelGrid tomoModel = RefractionProject.getInstance().getTomoModel();
        Java2D_Widget plotWidget = composite.getWidget();
        plotWidget.clearElements();
        // With no model the cleared plot is still refreshed, so stale layers disappear from the
        // screen.
        if (tomoModel == null) {
          plotWidget.refresh();
          return;
        }
        Grid3D tomoGrid = null;
        
        if (plotModeCombo.getSelectedIndex() == 0)
          tomoGrid = tomoModel.getSurfaceElevation();
        int selectIndex = depthCombo.getSelectedIndex();
        // Every mode needs a selected depth entry, even those that ignore it. With an empty
        // depthCombo the layers stay cleared and no refresh is done.
        if (selectIndex < 0)
          return;
        // The depth is looked up by combo position. With depths {0, 25, 50} and the third entry
        // selected, modes 1, 2 and 4 sample at 50.
        float fixedDepth = tomoModel.getDepths()[selectIndex];
        if (plotModeCombo.getSelectedIndex() == 1)
          tomoGrid = tomoModel.getVelocityAtDepth(fixedDepth);
        if (plotModeCombo.getSelectedIndex() == 2)
          tomoGrid = tomoModel.getNodeHitsAtDepth(fixedDepth);
        
        // Besides returning a grid, mode 3 writes the sampled maximum valid depth into the
        // TOMOVNS_MAXDEPTH column of both the shot and receiver tables and pushes it to the
        // geometry database. That happens on every redraw in this mode, including checkbox toggles
        // and the reload button.
        if (plotModeCombo.getSelectedIndex() == 3){
          tomoGrid = tomoModel.getMaxValidDepthGrid();
          // store the maximum valid depth at every shot and receiver
          RefractionProject project = RefractionProject.getInstance();
          fillGridColumn(tomoGrid, project.getShotTable(), "TOMOVNS_MAXDEPTH");
          fillGridColumn(tomoGrid, project.getReceiverTable(), "TOMOVNS_MAXDEPTH");
        }
        
        if (plotModeCombo.getSelectedIndex() == 4)
          tomoGrid = tomoModel.getErrorAtDepth(fixedDepth);

        if (plotModeCombo.getSelectedIndex() == 5) {
          // The typed elevation is parsed within ±100000 with 0.0 as fallback, so an unparsable
          // entry plots velocity at elevation zero.
          tomoGrid = tomoModel.getVelocityAtElevation(NumberParser.parseDouble(elevationField, 0.0, -100000.0, 100000.0));
        }

        if (tomoGrid != null) {
          // Unless "Show entire grid" is ticked, the model's valid mask is attached to the grid,
          // so only valid nodes are drawn.
          if (!showEntireGridCheck.isSelected())
            tomoGrid.valid = tomoModel.getValidMask();
          tomoGrid.rangeValid = true;
          plotWidget.addElement(tomoGrid, 0);
        }

        // Each point layer is built in its own try block. A failure to create the shots still
        // leaves the grid, receivers, polygon and profile line on the plot.
        if (showShotsCheck.isSelected()) {
          try {
            shotLayer = SurveyTools.createPointLayer("Shot");
            plotWidget.addElement(shotLayer, 0);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        
        if (showReceiversCheck.isSelected()) {
          try {
            plotWidget.addElement(SurveyTools.createPointLayer("Receiver"), 0);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        
        // polygonLayer is set only by TomoVNSWidget when a polygon is committed or cleared; null
        // keeps it off the plot.
        if (polygonLayer != null)
          plotWidget.addElement(polygonLayer, 0);
        if(!hideProfileLine)
          plotWidget.addElement(profileLineLayer, 0);
        // The layer type is set after all elements are added and before refresh, so the redraw
        // uses basemap mode.
        plotWidget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);        
        plotWidget.refresh();
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }
    
    /**
     * Gets the column index from addColumn, samples the grid at each row's Easting and Northing,
     * and stores the value as a double. Every row is written, killed points included, before the
     * whole column is pushed to the geometry database. A failure part way is logged and leaves the
     * earlier rows set in memory only.
     */
    protected void fillGridColumn(Grid3D grid, DataTable table , String column ){
      try {
        RefractionProject project = RefractionProject.getInstance();
        
        int columnIndex = table.addColumn(column, DataType.Double);
        int eastingIndex = table.getColumnIndex("Easting");
        int northingIndex = table.getColumnIndex("Northing");
        
        for (int row = 0; row < table.getRowCount(); row++) {
          table.setValue(row, columnIndex, (double) grid.sampleAt(table.getDouble(row, eastingIndex), table.getDouble(row, northingIndex)));
        }
        project.getGeometryDatabase().updateColumnValues(table, column);
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }

    /**
     * Keeps the depth combo and the elevation field enabled only in the modes that use them, then
     * redraws on changes from either combo. Mode 4 also enables the depth combo here, since it
     * samples error at a depth. When suppressEvents is true the whole method is skipped, enabling
     * included. A JComboBox selection change delivers a deselect event and a select event, so each
     * change redraws twice.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
      try {
        if (suppressEvents)
          return;
        
        int selectIndex = plotModeCombo.getSelectedIndex();
        elevationField.setEnabled(selectIndex == 5);
        depthCombo.setEnabled(selectIndex == 1 || selectIndex == 2|| selectIndex == 4);
        if (e.getSource() == depthCombo)
          updatePlot();
        if (e.getSource() == plotModeCombo)
          updatePlot();

      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        updatePlot();
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }
    
    /**
     * Null until updatePlot has run with "Show shots" ticked. Each later updatePlot resets it to
     * null before it may be rebuilt.
     */
    public PointLayer getShotLayer(){
      return shotLayer;
    }
    
    public Java2D_SimpleComposite composite;
    public JComboBox<String> plotModeCombo = new JComboBox<String>();
    public JComboBox<String> depthCombo = new JComboBox<String>();
    public JTextField elevationField = new JTextField("0");
    public JCheckBox showShotsCheck = new JCheckBox("Show shots");
    public JCheckBox showReceiversCheck = new JCheckBox("Show receivers");
    public JButton reloadPlotButton;
    /**
     * When true, itemStateChanged ignores combo events entirely, so callers can refill the combos
     * without triggering redraws.
     */
    public boolean suppressEvents = false;
    
    public JCheckBox showEntireGridCheck = new JCheckBox("Show entire grid");
    
    /**
     * Coordinates and colour are filled by TomoVNSWidget.refreshProfileView. populateDepths
     * disables the line on every model change.
     */
    public LineSegment profileLineLayer = new LineSegment();
    public ExclusionPolygon polygonLayer;
    
    protected PointLayer shotLayer = null;
    
    public JLabel statusLabel = new JLabel();
    protected boolean hideProfileLine = false;
    
    public LinearLayoutWidget controlPanel;
    
  }
  
  /**
   * profileMap passes hideProfileLine false, so the profile line is drawn on it. mapView passes true,
   * so it never draws the profile line.
   */
  protected MapWidget profileMap = new MapWidget(true,false);
  protected MapWidget mapView = new MapWidget(false,true);
  protected Java2D_VerticalStackWidget profileStack;
  protected JComboBox lowerPlotCombo = new JComboBox();
  protected JCheckBox showDelayTimeCheck = new JCheckBox("Show DelayTime model on profile");
  /**
   * Installed on profileMap by refreshProfilePlots when the selected view tab index is 2. onChange
   * has an empty branch for it.
   */
  protected ClickConsumer pickHandler = new ClickConsumer(1);
  /**
   * The single source of the profile line. Its start and current world coordinates are read by
   * refreshProfileView, saved into profileBounds on each model change, and set directly by the
   * manual profile dialog.
   */
  protected RubberBandHandler profileLineHandler = new RubberBandHandler();
  /**
   * Active on mapView while the selection combo is at "Define polygon". onChange turns its
   * committed vertices into the shared polygon.
   */
  protected MultiLineSegments polygonHandler = new MultiLineSegments();
  /**
   * Active on mapView in "Select location" mode. Each click copies the world position into the
   * Detail tab fields and refreshes the depth table there.
   */
  protected ClickConsumer locationHandler = new ClickConsumer(1);
  protected JButton clearPolygonButton;
  protected JButton interpolateButton;
  protected JButton extrapolateButton;
  protected JButton saveModelButton;
  
  protected JButton cloneButton;
  protected JButton newModelButton;
  protected JButton reloadModelButton;
  
  /**
   * Its broadcaster reaches onChange, which loads the selected model unless updatingModelList is
   * set.
   */
  protected ComboStringListWrapper modelCombo = new ComboStringListWrapper();
  /**
   * Raised while code changes modelCombo itself, so onChange does not reload the model from disk.
   * It starts true, and refreshModelList lowers it once the first list is in place.
   */
  protected boolean updatingModelList = true;
  protected JLabel nodeSpacingLabel = new JLabel("" , SwingConstants.RIGHT);
  protected JLabel elevationLabel = new JLabel("" , SwingConstants.RIGHT);
  protected JLabel inlineCountLabel = new JLabel("" , SwingConstants.RIGHT);
  protected JLabel crosslineCountLabel = new JLabel("" , SwingConstants.RIGHT);
  protected JLabel verticalCountLabel = new JLabel("" , SwingConstants.RIGHT);
  
  protected JLabel memoryLabel = new JLabel("" , SwingConstants.RIGHT);
  protected JLabel gridAngleLabel = new JLabel("" , SwingConstants.RIGHT);
  protected JLabel constantVtiLabel = new JLabel("" , SwingConstants.RIGHT);
  
  /**
   * Replaced in createViewTabs. The initial empty pane matters because createModelTab calls
   * refreshProfilePlots before that replacement: getSelectedIndex then returns -1 and no handler
   * is installed.
   */
  protected JTabbedPane mainTabs = new JTabbedPane();
  
  /**
   * Shows one of three states: blank when no model is loaded, "Not used" for a model that is not
   * anisotropic, or the model's delta and epsilon. runStandardInversion sets or clears the
   * anisotropy and calls this after starting a run through the project.
   */
  void updateAnisotropyLabel() {
    try {
      constantVtiLabel.setText("");
      ModelGrid tomoModel = RefractionProject.getInstance().getTomoModel();
      if (tomoModel == null)
        return;
      if (!tomoModel.isAnisotropic()) {
        constantVtiLabel.setText("Not used");
        return;
      }
      
      String s = "Delta = " + NumberFormatter.format(tomoModel.getDelta(), 2.0) + " epsilon = " + NumberFormatter.format(tomoModel.getEpsilon(), 2.0);
      constantVtiLabel.setText(s);
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  
  protected JLabel startEastingLabel = new JLabel("" , SwingConstants.RIGHT);
  protected JLabel startNorthingLabel = new JLabel("" , SwingConstants.RIGHT);
  protected JLabel endEastingLabel = new JLabel("" , SwingConstants.RIGHT);
  protected JLabel endNorthingLabel = new JLabel("" , SwingConstants.RIGHT);
    
  protected JButton setProfileButton = new JButton("Set profile manually");
  
  /**
   * The Update tab inputs below are read in two ways. runStandardInversion parses and clamps them
   * into the inversion action, while collectParameters copies their raw text into a ParamFile for
   * batch and MPI runs.
   */
  protected JTextField deltaField = new JTextField("0.0");
  protected JTextField epsilonField = new JTextField("0.1");
  protected JCheckBox applyVtiCheck = new JCheckBox("Apply constant VTI");
  protected JCheckBox applyConstraintCheck = new JCheckBox("Apply constraint function");
  protected JTextField minVelocityField = new JTextField("800");
  protected JTextField maxVelocityField = new JTextField("21000");
  protected JCheckBox limitVelocityCheck = new JCheckBox("Limit velocity range");

  protected JTextField minOffsetField = new JTextField("100");
  protected JTextField maxOffsetField = new JTextField("16000");
  protected JTextField iterationsField = new JTextField("13");
  protected JTextField horizontalSmoothField = new JTextField("1");
  protected JTextField smoothDecayField = new JTextField("0.2");
  protected JTextField verticalSmoothField = new JTextField("0");
  /**
   * runStandardInversion clamps this between 2 and the processor count, so on an eight-core
   * machine the default of 16 becomes 8.
   */
  protected JTextField threadsField = new JTextField("16");
  protected JButton mpiButton;
  protected JButton batchButton;
  protected JButton standardButton;
  /**
   * Created in createUpdateTab from the pick versions whose names start with "FBP_"; null if that
   * lookup failed.
   */
  protected ComboStringListWrapper pickVersionCombo;
  
  protected JTextField pickShiftField = new JTextField("0");
  protected JCheckBox allowInversionsCheck = new JCheckBox("Allow velocity inversions");
  protected JCheckBox improvedUpdateCheck = new JCheckBox("Use improved model update code");
  
  protected JTextField azimuthCenterField = new JTextField("45");
  protected JTextField azimuthRadiusField = new JTextField("45");
  protected JCheckBox azimuthCheck = new JCheckBox("Apply azimuth restrictions");
  
  protected JTextField lmoVelocityField = new JTextField("5000");
  
  protected JTextField timeShiftField = new JTextField("200");
  protected JCheckBox hybridCheck = new JCheckBox("Compute hybrid time errors");
  
  /**
   * createUpdateTab ticks this box when a version named FBP_PickPredVNS already exists.
   */
  protected JCheckBox savePredictedCheck = new JCheckBox("Save predicted travels times");
  
  protected ComboStringListWrapper predictedVersionCombo = new ComboStringListWrapper();
  protected JTextField decimationField = new JTextField("1");
  protected JCheckBox decimatePicksCheck = new JCheckBox("Decimate picks ");
  
  /**
   * Parsed into the action's forwardAccuracy with range 2 to 5 and fallback 2.
   */
  protected JTextField subSampleField = new JTextField("2");
  
  /**
   * forceDepthField feeds the action's scaleMin (0 to 5000, fallback 0) and forceVelocityField its
   * scaleMax (10 to 50000, fallback 3000). lockShallowCheck sets applyScaling.
   */
  protected JTextField forceDepthField = new JTextField("100");
  protected JTextField forceVelocityField = new JTextField("3000");
  protected JCheckBox lockShallowCheck = new JCheckBox("Lock shallow velocity");
  protected JCheckBox upholeLockCheck = new JCheckBox("Lock shallow velocity using simple uphole survey");
  
  /**
   * Table and column choices for the simple uphole lock. runStandardInversion uses the four column
   * names only if the chosen table exists; otherwise it turns the lock off.
   */
  protected ComboStringListWrapper databaseTableCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper upholeEastingCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper upholeNorthingCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper upholeElevationCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper upholeVelocityCombo = new ComboStringListWrapper();
  protected JButton reloadTablesButton = new JButton("Reload list of tables");
  protected JCheckBox upholeSurveyCheck = new JCheckBox("Lock shallow velocity using uphole survey");
  protected ComboStringListWrapper upholeSurveyCombo = new ComboStringListWrapper();
  protected JButton reloadUpholeButton = new JButton("Reload list of uphole surveys");
  
  /**
   * Only the raypath and squared radios are passed on, as flags to the action and to the
   * ParamFile. The standard offset choice is expressed by both flags being false.
   */
  protected JRadioButton offsetWeightRadio = new JRadioButton("Use standard offset weighting approach");
  protected JRadioButton raypathWeightRadio = new JRadioButton("Use maximum raypath depth weighting approach");
  protected JRadioButton squaredWeightRadio = new JRadioButton("Use squared depth weighting scheme");
  
  protected ComboStringListWrapper importTableCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper importEastingCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper importNorthingCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper importResidualCombo = new ComboStringListWrapper();
  protected JTextField importNameField = new JTextField("");
  protected JButton reloadImportTablesButton = new JButton("Reload list of tables");
  protected JButton createNewModelButton = new JButton("Create new model");
  protected JTextField modificationDepthField = new JTextField("50");
  
  /**
   * Reused on every refresh: refreshHistory clears it and refills it from the current model's
   * history.
   */
  protected DefaultListModel<String> historyModel = new DefaultListModel<String>();
  protected JList<String> historyList = new JList<String>();
  protected JButton reloadHistoryButton;
  
  protected JTextField weatheringDepthField = new JTextField("100");
  
  protected JButton setWeatheringButton;
  protected JCheckBox useNewWeatheringCheck = new JCheckBox("Use the new weathering velocity to update the first refractor elevation");
  
  protected JTextField eastingField = new JTextField("");
  protected JTextField northingField = new JTextField("");
  /**
   * A different field from MapWidget.elevationField. It is disabled and only shows the surface
   * elevation found at the typed location.
   */
  protected JTextField elevationField = new JTextField("");
  /**
   * Shows one row per model depth at the chosen location, with depth, elevation and velocity.
   */
  protected JTable coordinateTable = new JTable();
  
  protected JButton smoothModelButton = new JButton("Create smoothed model");
  protected JTextField smoothRadiusField = new JTextField("3");
  protected JTextField smoothMarginField = new JTextField("0");
  protected JTextField smoothedNameField = new JTextField("");
  protected JButton resampleButton = new JButton("Create resampled model");
  protected JTextField resampleHorizontalField = new JTextField("400");
  protected JTextField resampleVerticalField = new JTextField("50");
  protected JTextField resampleOffsetField = new JTextField("30");
  protected JTextField resampledNameField = new JTextField("");
  protected JButton reloadColumnsButton;

  protected JButton computeStaticsButton;
  
  /**
   * computeStaticsColumn reads these four radios for the statics, and actionPerformed reads them
   * to change the datum shown on the open profile.
   */
  protected ButtonGroup intermediateDatumGroup = new ButtonGroup();
  protected JRadioButton fixedElevationRadio = new JRadioButton("Fixed elevation");
  protected JRadioButton fixedDepthRadio = new JRadioButton("Fixed depth");
  protected JRadioButton fixedVelocityRadio = new JRadioButton("Fixed velocity");
  protected JRadioButton intermediateColumnRadio = new JRadioButton("Database column");
  protected ComboStringListWrapper intermediateColumnCombo = new ComboStringListWrapper();
  protected JLabel spacerLabel = new JLabel(" ");
  
  protected JTextField staticsNameField = new JTextField("TomoVNS");
  protected JTextField intermediateDepthField = new JTextField("400");
  protected JTextField intermediateVelocityField = new JTextField("5000");
  protected JTextField intermediateElevationField = new JTextField("-200");
  protected JCheckBox residualCorrectionCheck = new JCheckBox("Apply residual correction");
  
  protected JTextField residualMultiplierField = new JTextField("1");
  
  /**
   * The final datum is either one fixed elevation or a per-point value from a column.
   */
  protected ButtonGroup finalDatumGroup = new ButtonGroup();
  protected JRadioButton finalElevationRadio = new JRadioButton("Fixed elevation");
  protected JRadioButton finalColumnRadio = new JRadioButton("Database column");
  protected ComboStringListWrapper finalColumnCombo = new ComboStringListWrapper();
  protected JTextField finalElevationField = new JTextField("2000");
  protected JTextField replacementVelocityField = new JTextField("10000");
  
  /**
   * Applied once, after both tables are computed: no change, a shift to zero mean, or an average
   * shift that ties the statics to another column.
   */
  protected ButtonGroup bulkShiftGroup = new ButtonGroup();
  protected JRadioButton noStaticsModRadio = new JRadioButton("Do not modify the statics");
  protected JRadioButton zeroMeanRadio = new JRadioButton("Convert the statics to zero mean");
  protected JRadioButton tieColumnRadio = new JRadioButton("Tie the statics to another column");
  protected ComboStringListWrapper tieColumnCombo = new ComboStringListWrapper();
  
  protected JCheckBox highlightDatumCheck = new JCheckBox("Highlight intermediate datum");
  
  /**
   * Tracks only inversions started with saveModel false, and the timer disables the model controls
   * while it is alive. Exports and standard runs that go through the project are not tracked here.
   */
  protected ActionRunner runningAction;
  /**
   * Fires every 500 ms into actionPerformed with itself as the source, which polls runningAction.
   */
  protected Timer refreshTimer = new Timer(500, this);
  /**
   * The running state seen on the previous tick, kept so the timer can detect the moment a run
   * finishes and redraw once.
   */
  protected boolean updateRunning = false;
  protected JLabel infoLabel = new JLabel();
  /**
   * The action whose currentIteration, iterations and averageError the timer shows in mapView's
   * status label.
   */
  protected Action_TomoVNS_NewThreadModel_Disk runningUpdate;
  
  /**
   * Order matters. The settings tabs are built first, then the view tabs, which create
   * profileStack. loadSelectedModel later redraws through refreshProfileView and needs that stack.
   * runningAction exists before the timer starts, because every tick asks whether it isAlive.
   */
  public TomoVNSWidget(){
    super(JSplitPane.HORIZONTAL_SPLIT);
    try{
      setLeftComponent(createSettingsTabs());
      setRightComponent(createViewTabs());
      Broadcaster.getInstance().addListener(this);
      
      refreshModelList();
      loadSelectedModel();
      loadTableLists();
      loadUpholeSurveys();
      
      runningAction = new ActionRunner();
      refreshTimer.start();

    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * Lists every stored pick version whose name starts with "FBP_" and registers this widget on the
   * combo's broadcaster; onChange has no branch for this combo. Returns null after logging if the
   * lookup fails.
   */
  protected ComboStringListWrapper createPickVersionCombo() {
    try {
      ComboStringListWrapper combo = new ComboStringListWrapper("FBP_User");
      combo.setItems(RefractionProject.getInstance().getPickStore().listNamesStartingWith("FBP_"));
      combo.getBroadcaster().addListener(this);
      return combo;
    } catch (Exception ex) {
      ErrorLogger.log(ex);
      return null;
    }
  }
  
  /**
   * The settings-side profile map gets a handler only for certain right-hand tabs. Index 1, the
   * Profile tab, installs the rubber band that draws profiles, and index 2 installs the pick
   * handler. While the Map view tab is selected, dragging on profileMap does nothing.
   */
  protected void refreshProfilePlots() {
    try {
      profileMap.composite.getWidget().clearEventHandlers();
      profileMap.composite.getWidget().updateDrag();
      if (mainTabs.getSelectedIndex() == 1)
        profileMap.composite.getWidget().addEventHandler(profileLineHandler);
            
      if (mainTabs.getSelectedIndex() == 2)
        profileMap.composite.getWidget().addEventHandler(pickHandler);

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Only mainTabs registers this listener, so tab switches are the only trigger for reinstalling
   * the profile map handlers.
   */
  @Override
  public void stateChanged(ChangeEvent arg0) {
    try {
      if (arg0.getSource() == mainTabs)
        refreshProfilePlots();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  protected JComboBox selectionModeCombo = new JComboBox();
  /**
   * actionPerformed returns right away for this button.
   */
  protected JButton exportMpiButton;
  
  /**
   * mapView starts with the polygon handler, which matches the selection combo's first entry. The
   * polygon buttons are appended to mapView's existing control row. profileStack has two slots:
   * slot 0 shows velocity and slot 1 the plot chosen by lowerPlotCombo. The change listener is
   * added after both tabs, so building the pane does not call refreshProfilePlots.
   */
  protected JComponent createViewTabs() {
    try {
      mainTabs = new JTabbedPane();
      mainTabs.addTab("Map view", mapView);
      mapView.composite.getWidget().addEventHandler(polygonHandler);
      polygonHandler.addListener(this);
      polygonHandler.closed = true;
      locationHandler.addListener(this);
      selectionModeCombo.addItem("Define polygon");
      selectionModeCombo.addItem("Select location");
      mapView.controlPanel.addComponent(selectionModeCombo, 0);
      selectionModeCombo.addItemListener(this);
      
      clearPolygonButton =  mapView.controlPanel.addButton("Clear polygon", this, 0);
      interpolateButton = mapView.controlPanel.addButton("Interpolate inside", this, 0);
      extrapolateButton = mapView.controlPanel.addButton("Extrapolate outside", this, 0);
      saveModelButton = mapView.controlPanel.addButton("Save model", this, 0);
      LinearLayoutWidget profileTab = LinearLayoutWidget.create(0, null);
      
      LinearLayoutWidget b1 = LinearLayoutWidget.createHorizontal(0, null);
      b1.addComponent(new JLabel("Select lower plot:"), 0);
      // Position matters: refreshProfileView adds the profile with draw code 1003 for index 0 and
      // 1004 for index 1.
      lowerPlotCombo.addItem("Show inversion node counts");
      lowerPlotCombo.addItem("Show inversion constraint function");
      b1.addComponent(lowerPlotCombo, 1);
      lowerPlotCombo.addActionListener(this);
      b1.addComponent(showDelayTimeCheck, 1);
      showDelayTimeCheck.addActionListener(this);
      b1.addSpacing(10);
      
      profileStack = new Java2D_VerticalStackWidget(2);
      
      profileTab.addComponent(b1, 0);
      profileTab.addComponent(profileStack, 10);
          
      mainTabs.addTab("Profile", profileTab);
      mainTabs.addChangeListener(this);
      return mainTabs;
    } catch (Exception ex) {
      ErrorLogger.log(ex);
      return null;
    }
  }
 
  /**
   * Builds the left-hand tabs in display order; each builder logs its own failure.
   */
  protected JComponent createSettingsTabs(){
    try {
      JTabbedPane tabbedPane = new JTabbedPane();
      
      tabbedPane.addTab("Model", createModelTab());
      tabbedPane.addTab("Update", createUpdateTab());
      tabbedPane.addTab("Statics", createStaticsTab());
      tabbedPane.addTab("Export", createExportTab());
      tabbedPane.addTab("Import", createImportTab());
      tabbedPane.addTab("Constraint", createConstraintTab());
      tabbedPane.addTab("Mod", createSmoothingTab());
      
      tabbedPane.addTab("History", createHistoryTab());
      tabbedPane.addTab("Detail", createDetailTab());
      return tabbedPane;

    } catch (Exception ex) {
      ErrorLogger.log(ex);
      return null;
    }
    
  }
  
  /**
   * Writes the current model back under its own name. Any exception, including one from having no
   * model loaded, is caught without logging.
   */
  protected void onVelocityReset(){
    try {
      ModelGrid grid = RefractionProject.getInstance().getTomoModel();
      grid.save(grid.getName());
    } catch (Exception ex) {
    }
  }
  
  protected void setVelocityAction() {}

  protected void reloadModelInfo() {
    try {
      RefractionProject.getInstance().getTomoModel();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  
  protected void createSynthetics() {
    try {
      RefractionProject.getInstance().getTomoModel();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  
  protected JTextField mpiExportPathField = new JTextField("/Users/analyst/Data/MPI");
  protected JLabel maxElevationLabel = new JLabel("");
  protected JLabel minElevationLabel = new JLabel("");
  protected JButton reloadModelInfoButton = new JButton("Reload model info");

  protected JTextField topElevationField = new JTextField("");
  protected JTextField topVelocityField = new JTextField("");
  protected JTextField bottomElevationField = new JTextField("");
  protected JTextField bottomVelocityField = new JTextField("");
  protected JButton setVelocityButton = new JButton("Set velocity");
  protected JCheckBox polygonOnlyCheck = new JCheckBox("Only inside polygon");
  
  protected JButton smoothCurrentButton;
  protected JButton syntheticsButton;
  protected JProgressBar progressBar = new JProgressBar();
  
  protected FileWidget segyModelFile;
  protected FileWidget segyDictionaryFile;
  
  protected JComponent createModelInfoTab() {
    try {
      LinearLayoutWidget widget = LinearLayoutWidget.create(0, null);
      
      GridLayoutWidget b1 = widget.addGrid(5,"Model info", 0);
      int col = 0;
      b1.addRow(col++,new JLabel("Maximum elevation"),maxElevationLabel);
      b1.addRow(col++,new JLabel("Minimum elevation"),minElevationLabel);
      b1.addRow(col++, new JLabel(" "), reloadModelInfoButton);
      reloadModelInfoButton.addActionListener(this);
      
      GridLayoutWidget b2 = widget.addGrid(0, "Model mod" , 0);
      int col2 = 0;
      b2.addRow(col2++, new JLabel("Top elevation") , topElevationField);
      b2.addRow(col2++, new JLabel("Top velocity") , topVelocityField);
      b2.addRow(col2++, new JLabel("Bottom elevation"), bottomElevationField);
      b2.addRow(col2++, new JLabel("Bottom velocity"), bottomVelocityField);
      b2.addRow(col2++, new JLabel(" "), polygonOnlyCheck);
      b2.addRow(col2++, new JLabel(" "), setVelocityButton);
      setVelocityButton.addActionListener(this);

      smoothCurrentButton = widget.addButton("Smooth current velocity field" , this, 0);
      syntheticsButton = widget.addButton("Create synthetics", this , 0);
      widget.addComponent(progressBar,0);
      
      widget.addSpacing(5);
      widget.addLabeled(new JLabel("MPI export path") , 0 , mpiExportPathField ,9);
      exportMpiButton = widget.addButton("Export data for MPI test", this, 0);
     
      widget.addSpacing(10);
      return widget;
    } catch (Exception ex) {
      ErrorLogger.log(ex);
      return null;
    }
  }
  
  protected JCheckBox importSegyNewModelCheck = new JCheckBox("Create new model");
  protected JTextField segyNameField = new JTextField("");
  protected JTextField segyTopDatumField = new JTextField("0");
  protected JTextField segySampleField = new JTextField("20");
  protected JButton importSegyButton = new JButton("Import SEG-Y file");
  
  /**
   * Reads a SEG-Y velocity volume into the current model in memory and then saves it. With "Create
   * new model" unticked, it saves under the current name. With it ticked, the name needs at least
   * two characters and must not already be a directory under the model root; the list is then
   * refreshed and the new name selected.
   */
  protected void importSegy() {
    try {
      RefractionProject project = RefractionProject.getInstance();
      ModelGrid targetModel = project.getTomoModel();
      if (project.getTomoModel() == null) {
        JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      String outputModelName = targetModel.getName();
      
      if (importSegyNewModelCheck.isSelected()) {
        outputModelName = segyNameField.getText();
        if (outputModelName.length() < 2) {
          JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
          return;
        }
        if (FileUtils.exists(RefractionProject.getInstance().getModelRootPath() + "/" + outputModelName)) {
          JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      
      // The top datum accepts -100000 to 100000 with fallback 100, and the depth step accepts 0.1
      // to 10000 with fallback 10. The fields start at 0 and 20.
      double topDatum = NumberParser.parseDouble(segyTopDatumField, 100.0, -100000.0, 100000.0);
      double depthStep = NumberParser.parseDouble(segySampleField, 10.0, 0.1, 10000.0);
      
      String segyModelPath = segyModelFile.getPath();
      String dictionaryPath = segyDictionaryFile.getPath();
      
      PreStackDictionary dictionary = new PreStackDictionary();
      dictionary.load(dictionaryPath);
      SegyFile segy = new SegyFile();
      segy.setDictionary(dictionary);
      segy.open(segyModelPath);
      
      targetModel.importSegyModel(segy, topDatum, depthStep, false);
      
      targetModel.save(outputModelName);
      
      // updatingModelList is raised only around selectItem, so onChange does not load the new
      // model from disk. The in-memory model already holds the imported data, and
      // refreshModelDisplay redraws it.
      if (importSegyNewModelCheck.isSelected()) {
        refreshModelList();
        updatingModelList = true;
        modelCombo.selectItem(outputModelName);
        updatingModelList = false;
        refreshModelDisplay();
      }
      
      refreshProfileView();
        
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  
  protected JTextField smoothHorizontalField = new JTextField("3");
  protected JTextField smoothVerticalField = new JTextField("1");
  protected JCheckBox smoothNewModelCheck = new JCheckBox("Create new model");
  protected JTextField smoothNameField = new JTextField("");
  protected JButton smoothVelocityButton = new JButton("Smooth velocity");
  
  /**
   * The radii are clamped to 0 to 50 nodes, with fallbacks of 1 horizontal and 0 vertical.
   */
  protected void smoothVelocity() {
    try {
      smoothModel(true, NumberParser.parseInt(smoothHorizontalField, 1, 0, 50), NumberParser.parseInt(smoothVerticalField, 0, 0, 50));
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * Uses the Constraint tab radii but goes through smoothModel. Whether a new model is written
   * therefore depends on the Mod tab's "Create new model" box and name field.
   */
  protected void smoothConstraint() {
    try {
      smoothModel(false, NumberParser.parseInt(constraintHorizontalField, 1, 0, 50), NumberParser.parseInt(constraintVerticalField, 0, 0, 50));
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * Sets the depth layers from the first to the second selected index, inclusive, to the
   * constraint value at every inline and crossline node. Example: first 2, second 4 and value 0.5
   * write 0.5 into layers 2, 3 and 4. If the second index is below the first nothing changes, but
   * the model is still saved. The value is clamped to 0 to 1 with fallback 0.
   */
  protected void setSelectedLayersConstraint() {
    try {
      RefractionProject project = RefractionProject.getInstance();
      ModelGrid tomoModel = project.getTomoModel();
      if (project.getTomoModel() == null) {
        JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      float[][][] constraintGrid = tomoModel.getConstraintGrid();
      
      int firstIndex = firstLayerCombo.getSelectedIndex();
      int secondIndex = secondLayerCombo.getSelectedIndex();
      double constraint = NumberParser.parseDouble(constraintValueField, 0.0, 0.0, 1.0);
      for (int i = 0; i < tomoModel.getInlineCount(); i++) {
        for (int j = 0; j < tomoModel.getCrosslineCount(); j++) {
          for (int k = firstIndex; k <= secondIndex; k++)
            constraintGrid[i][j][k] = (float) constraint;
        }
      }
      
      // Saved at once under the current name, unlike the polygon fills, which wait for "Save
      // model".
      project.getTomoModel().save(tomoModel.getName());
      refreshProfileView();
      
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * Zeros the whole constraint grid, which the button text calls no constraint, then saves under
   * the current name and redraws the profile.
   */
  protected void resetConstraint() {
    try {
      RefractionProject project = RefractionProject.getInstance();
      ModelGrid tomoModel = project.getTomoModel();
      if (project.getTomoModel() == null) {
        JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      float[][][] constraintGrid = tomoModel.getConstraintGrid();
      
      for (int i = 0; i < tomoModel.getInlineCount(); i++) {
        for (int j = 0; j < tomoModel.getCrosslineCount(); j++) {
          for (int k = 0; k < tomoModel.getDepthCount(); k++)
            constraintGrid[i][j][k] = 0.0F;
        }
      }
      
      project.getTomoModel().save(tomoModel.getName());
      refreshProfileView();
      
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * Smooths either the node values or the constraint grid in place with GridMath, then saves. Node
   * values are slownesses (other code converts them with 1000 / value), so velocity smoothing
   * averages slowness. The in-memory current model is changed even when the result is saved under
   * a new name.
   */
  protected void smoothModel(boolean updateVelocity, int horizontalSmoothRadius, int verticalSmoothRadius) {
    try {
      RefractionProject project = RefractionProject.getInstance();
      ModelGrid tomoModel = project.getTomoModel();
      if (project.getTomoModel() == null) {
        JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      String outputModelName = tomoModel.getName();
      
      if (smoothNewModelCheck.isSelected()) {
        outputModelName = smoothNameField.getText();
        if (outputModelName.length() < 2) {
          JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
          return;
        }
        if (FileUtils.exists(RefractionProject.getInstance().getModelRootPath() + "/" + outputModelName)) {
          JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      
      float[][][] array = tomoModel.getNodeValues();
      if (!updateVelocity)
        array = tomoModel.getConstraintGrid();
      GridMath.smooth(array, horizontalSmoothRadius, verticalSmoothRadius);
      
      project.getTomoModel().save(outputModelName);
      
      if (smoothNewModelCheck.isSelected()) {
        refreshModelList();
        updatingModelList = true;
        modelCombo.selectItem(outputModelName);
        updatingModelList = false;
        refreshModelDisplay();
      }
      refreshProfileView();
      
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * Builds the Mod tab. The smoothing group drives smoothVelocity. The node-spacing group shows
   * the import table and its column lists, which loadTableLists refills.
   */
  protected JComponent createSmoothingTab() {
    try {
      LinearLayoutWidget widget = LinearLayoutWidget.create(0, null);
      
      GridLayoutWidget smoothGenerate = widget.addGrid(0, "Smoothing options", 0);

      int ii = 0;
      smoothGenerate.addRow(ii++, new JLabel(" "), smoothNewModelCheck);
      smoothGenerate.addRow(ii++, new JLabel("New model name"), smoothNameField);

      smoothGenerate.addRow(ii++, new JLabel("Horizontal smoothing radius, nodes"), smoothHorizontalField);
      smoothGenerate.addRow(ii++, new JLabel("Vertical smoothing radius, nodes"), smoothVerticalField);

      smoothGenerate.addRow(ii++, new JLabel(" "), smoothVelocityButton);
      
      smoothVelocityButton.addActionListener(this);
      
      GridLayoutWidget modifySpacing = widget.addGrid(0, "Modify node spacing", 0);
      int ii2 = 0;
      modifySpacing.addRow(ii2++, new JLabel("Import table name"), importTableCombo);
      modifySpacing.addRow(ii2++, new JLabel("Easting column"), importEastingCombo);
      modifySpacing.addRow(ii2++, new JLabel("Northing column"), importNorthingCombo);
      modifySpacing.addRow(ii2++, new JLabel("Residual column"), importResidualCombo);
      modifySpacing.addRow(ii2++, new JLabel("New model name"), importNameField);

      modifySpacing.addRow(ii2++, new JLabel("Modification depth"), modificationDepthField);
      modifySpacing.addRow(ii2++, new JLabel(" "), reloadImportTablesButton);
      modifySpacing.addRow(ii2++, new JLabel(" "), createNewModelButton);

      // databaseTableCombo is registered in createUpdateTab as well. When it changes, onChange
      // refreshes the uphole column lists.
      databaseTableCombo.getBroadcaster().addListener(this);
      
      reloadImportTablesButton.addActionListener(this);
      createNewModelButton.addActionListener(this);
      widget.addSpacing(10);
      
      return widget;
    } catch (Exception ex) {
      ErrorLogger.log(ex);
      return null;
    }
    
  }
  
  /**
   * Pressing Enter in the easting or northing field reaches actionPerformed and then
   * updateProfileFromCoordinates. The map's location mode fills the same fields through onChange.
   */
  protected JComponent createDetailTab() {
    try {
      LinearLayoutWidget widget = LinearLayoutWidget.create(6, null);
      widget.addLabel("Type the location then press Enter", 0, 0);
      GridLayoutWidget b1 = widget.addGrid(3, 0);
      int row = 0;
      b1.addRow(row++, new JLabel("Easting"), eastingField);
      b1.addRow(row++, new JLabel("Northing"), northingField);
      b1.addRow(row++, new JLabel("Elevation"), elevationField);
      eastingField.addActionListener(this);
      northingField.addActionListener(this);
      elevationField.setEnabled(false);
      
      widget.addComponent(new JScrollPane(coordinateTable), 10);
      return widget;
    } catch (Exception ex) {
      ErrorLogger.log(ex);
      return null;
    }
  }
  
  /**
   * Shows the vertical velocity column at a typed location. The table is emptied first, so a
   * missing model or a point outside the grid leaves it blank. selectLocation sets selectedInline
   * and selectedCrossline, which are then checked against the grid size.
   */
  protected void updateProfileFromCoordinates(){ 
    try {
      coordinateTable.setModel(new EditableHeaderTableModel(new MemoryDataTable()));
      ModelGrid grid = RefractionProject.getInstance().getTomoModel();
      if (grid == null)
        return;
      
      // Both coordinates are parsed within ±1e20 with fallback 0.
      grid.selectLocation(NumberParser.parseDouble(eastingField, 0.0, -1E+20, 1E+20), NumberParser.parseDouble(northingField, 0.0, -1E+20, 1E+20));
      int il = grid.selectedInline;
      int xl = grid.selectedCrossline;

      if (il < 0 || xl < 0 || il >= grid.getInlineCount() || xl >= grid.getCrosslineCount())
        return;
      
      // The cast truncates the surface elevation to whole units, so 1234.7 becomes 1234.0.
      double elevation = (int) grid.getGridValues()[il][xl];
    
      elevationField.setText(Double.toString(elevation));
      float[] depths = grid.getDepths();
      float[] slowness = grid.getNodeValues()[il][xl];
      MemoryDataTable table = new MemoryDataTable();
      int depthIndex = table.addColumn("Depth", DataType.Double);
      int elevationIndex = table.addColumn("Elevation", DataType.Double);
      int velocityIndex = table.addColumn("Velocity", DataType.Double);
        
      // Each depth becomes a row where elevation is the surface minus the depth and velocity is
      // 1000 / slowness. With surface 1234, depth 50 and slowness 0.5, the row reads 50, 1184,
      // 2000.
      for (int i = 0; i < grid.getDepthCount(); i++) {
        int row = table.addRow();
        table.setValue(row, depthIndex, (double) depths[i]);
        table.setValue(row, elevationIndex, elevation - depths[i]);
        table.setValue(row, velocityIndex, 1000.0 / slowness[i]);
      }
      coordinateTable.setModel(new EditableHeaderTableModel(table));
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    } 
  }
  
  protected JComponent createHistoryTab(){
    try{
      LinearLayoutWidget widget = LinearLayoutWidget.create(0,null);
      reloadHistoryButton = widget.addButton("Reload history", this, 0);
      JScrollPane scrollPane = new JScrollPane(historyList);
      widget.addComponent(scrollPane , 10);
      return widget;
    }catch(Exception ex){
      ErrorLogger.log(ex);
      return null;
    }
  }
  
  /**
   * With no model the list ends up empty; otherwise the current model's history fills it.
   */
  protected void refreshHistory(){
    try{
      historyModel.clear();
      ModelGrid grid = RefractionProject.getInstance().getTomoModel();
      if(grid != null)
        grid.getHistory().fillListModel(historyModel);
      historyList.setModel(historyModel);
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * Builds the Statics tab. The datum and bulk-shift radios and the intermediate inputs all report
   * to actionPerformed, which re-syncs every enabled state on each event and updates the open
   * profile's datum. The three column combos list the columns common to the shot and receiver
   * tables.
   */
  protected JComponent createStaticsTab(){
    try{
      LinearLayoutWidget widget = LinearLayoutWidget.create(0,null);
      reloadColumnsButton = widget.addButton("Reload list of database columns" , this, 0);
      intermediateDatumGroup.add(fixedElevationRadio);
      intermediateDatumGroup.add(fixedDepthRadio);
      intermediateDatumGroup.add(fixedVelocityRadio);
      intermediateDatumGroup.add(intermediateColumnRadio);
      fixedElevationRadio.setSelected(true);
      fixedElevationRadio.addActionListener(this);
      fixedDepthRadio.addActionListener(this);
      fixedVelocityRadio.addActionListener(this);
      intermediateColumnRadio.addActionListener(this);
      intermediateElevationField.addActionListener(this);
      intermediateDepthField.addActionListener(this);
      intermediateVelocityField.addActionListener(this);
      intermediateColumnCombo.addActionListener(this);
      highlightDatumCheck.addActionListener(this);
      highlightDatumCheck.setSelected(false);

      GridLayoutWidget intermediateGrid = widget.addGrid(0, "Intermediate datum options", 0);
      int ii=0;    
      intermediateGrid.addRow(ii++, new JLabel(" "), highlightDatumCheck, new JLabel(" "));

      intermediateGrid.addRow(ii++, fixedElevationRadio, intermediateElevationField);
      intermediateGrid.addRow(ii++, fixedDepthRadio, intermediateDepthField);
      intermediateGrid.addRow(ii++, fixedVelocityRadio, intermediateVelocityField);
      intermediateGrid.addRow(ii++, intermediateColumnRadio, intermediateColumnCombo);
      intermediateElevationField.setEnabled(fixedElevationRadio.isSelected());
      intermediateDepthField.setEnabled(fixedDepthRadio.isSelected());
      intermediateVelocityField.setEnabled(fixedVelocityRadio.isSelected());
      intermediateColumnCombo.setEnabled(intermediateColumnRadio.isSelected());
      finalDatumGroup.add(finalElevationRadio);
      finalDatumGroup.add(finalColumnRadio);
      
      finalElevationRadio.setSelected(true);
      finalElevationRadio.addActionListener(this);
      finalColumnRadio.addActionListener(this);
        
      finalElevationField.setEnabled(finalElevationRadio.isSelected());
      finalColumnCombo.setEnabled(finalColumnRadio.isSelected());
        
      GridLayoutWidget finalGrid = widget.addGrid(0, "Final datum options", 0);
      ii=0;
      finalGrid.addRow(ii++, finalElevationRadio, finalElevationField);
      finalGrid.addRow(ii++, finalColumnRadio, finalColumnCombo);
      finalGrid.addRow(ii++, new JLabel("Replacement velocity"), replacementVelocityField);
      
      String residualText = "<HTML><font color=\"blue\">Residual terms are computed during batch update </font></HTML>";
      LinearLayoutWidget residualPanel = widget.addVerticalPanel(0, "Residual correction options", 0);
      residualPanel.addComponent(new JLabel(residualText, SwingConstants.CENTER), 0);
      residualPanel.addComponent(residualCorrectionCheck, 0);
      residualCorrectionCheck.setSelected(true);
      residualPanel.addLabeled(new JLabel("Residual multiplier"), 0, residualMultiplierField, 10);

      String stackText = "<HTML><font color=\"blue\">Stack picks are made in the tomo stacks display</font></HTML>";
      bulkShiftGroup.add(noStaticsModRadio);
      bulkShiftGroup.add(zeroMeanRadio);
      bulkShiftGroup.add(tieColumnRadio);
      noStaticsModRadio.setSelected(true);
      
      noStaticsModRadio.addActionListener(this);
      zeroMeanRadio.addActionListener(this);
      tieColumnRadio.addActionListener(this);

      LinearLayoutWidget bulkPanel = widget.addVerticalPanel(0, "Bulk shift options", 0);
      bulkPanel.addComponent(noStaticsModRadio, 0);
      bulkPanel.addComponent(zeroMeanRadio, 0);
      bulkPanel.addComponent(tieColumnRadio, 0);
      bulkPanel.addComponent(tieColumnCombo, 0);
      tieColumnCombo.setEnabled(tieColumnRadio.isSelected());
      
      widget.addLabeled(new JLabel("Statics name"), 0 , staticsNameField , 10);

      computeStaticsButton = widget.addButton("Compute statics", this, 0);

      widget.addComponent(spacerLabel,0);
      
      widget.addSpacing(10);
      
      LayoutHelper.applyLayout(widget, -2, null, true);
        
      // Filled once at build time; the reload button refreshes all three combos with one new list.
      ArrayList<String> columnsList = SurveyTools.listCommonShotReceiverColumns();
      intermediateColumnCombo.setItems(columnsList);
      finalColumnCombo.setItems(columnsList);
      tieColumnCombo.setItems(columnsList);

      return widget;
      
    }catch(Exception ex){
      ErrorLogger.log(ex);
      return null;
    }
  }
  
  /**
   * Builds the Update tab: the batch options grid, a tabbed group of optional features, and the
   * three run buttons. The predicted-pick version defaults to FBP_PickPredVNS when a version of
   * that name exists, matched without case, and the save box is then ticked. Otherwise FBP_Back2
   * is selected and the box stays clear.
   */
  protected JComponent createUpdateTab(){
    try{
      LinearLayoutWidget widget = LinearLayoutWidget.create(0,null);
      pickVersionCombo = createPickVersionCombo();
      GridLayoutWidget panel = widget.addGrid(0, "Batch update options", 0);
      
      int ii = 0;

      panel.addRow(ii++, new JLabel("Minimum offset"), minOffsetField);
      panel.addRow(ii++, new JLabel("Maximum offset"), maxOffsetField);
      
      panel.addRow(ii++, new JLabel("Number of iterations"), iterationsField);
      panel.addRow(ii++, new JLabel("Horizontal smooth radius (nodes)"), horizontalSmoothField);
      panel.addRow(ii++, new JLabel("Weight at max radius ( <= 1 )"), smoothDecayField);
      panel.addRow(ii++, new JLabel("Vertical smooth radius (nodes)"), verticalSmoothField);
      panel.addRow(ii++, new JLabel("Pick version"), pickVersionCombo);
      panel.addRow(ii++, new JLabel("Pick shift (ms)"), pickShiftField);

      panel.addRow(ii++, new JLabel(" "), new JLabel(" "));// blank line

      panel.addRow(ii++, new JLabel("Accuracy (2 - 5)"), subSampleField);
      panel.addRow(ii++, new JLabel("Number of threads"), threadsField);

      panel.addRow(ii++, new JLabel(" "), allowInversionsCheck);
      panel.addRow(ii++, new JLabel(" "), improvedUpdateCheck);
      panel.addRow(ii++, new JLabel(" "), limitVelocityCheck);
      panel.addRow(ii++, new JLabel("Minimum allowed velocity"), minVelocityField);
      panel.addRow(ii++, new JLabel("Maximum allowed velocity"), maxVelocityField);
      panel.addRow(ii++, new JLabel(" "), applyConstraintCheck);

      allowInversionsCheck.setSelected(false);
      improvedUpdateCheck.setSelected(true);
      // Starting states: velocity inversions disallowed, improved update on, velocity limits on.
      limitVelocityCheck.setSelected(true);
      
      JTabbedPane pane = new JTabbedPane();
     
      LinearLayoutWidget was = LinearLayoutWidget.create(0, null);
      GridLayoutWidget ws = was.addGrid(0, null, 0);
      ii=0;
      ws.addRow(ii++, new JLabel(" "), applyVtiCheck);
      ws.addRow(ii++, new JLabel("Thomsen parameter - delta"), deltaField);
      ws.addRow(ii++, new JLabel("Thomsen parameter - epsilon"), epsilonField);
      was.addSpacing(10);
      pane.addTab("VTI", was);
      
      LinearLayoutWidget az = LinearLayoutWidget.create(0, null);
      GridLayoutWidget azs = az.addGrid(0, null, 0);
      ii=0;
      azs.addRow(ii++,new JLabel(" "),azimuthCheck);
      azs.addRow(ii++,new JLabel("Center azimuth") , azimuthCenterField);
      azs.addRow(ii++,new JLabel("Azimuth radius") , azimuthRadiusField);
      az.addSpacing(10);
      pane.addTab("Azimuth", az);
     
      String hybridText = "<html>The hybrid picks time will be stored in FBP_Back3.<br><html>FBP_Back3 = Error + (Time shift) + Offset / Velocity<br><html>You must run the multithreaded update routine</html>";
      LinearLayoutWidget hy = LinearLayoutWidget.create(0, null);
      GridLayoutWidget hys = hy.addGrid(0, null, 0);
      ii=0;
      hys.addCell(new JLabel(hybridText), ii++, 0, 1.0, 1.0, 1, 2);
      hys.addRow(ii++,new JLabel(" "),hybridCheck);
      hys.addRow(ii++,new JLabel("LMO velocity") , lmoVelocityField);
      hys.addRow(ii++,new JLabel("Time shift") , timeShiftField);
      hy.addSpacing(10);
      pane.addTab("Hybrid", hy);
      
      String predictedText = "<html>The predicted travel times will be stored in the selected column<br> Residual error terms NOT included</html>";
      LinearLayoutWidget hd = LinearLayoutWidget.create(0,null);
      ArrayList<String> versions = RefractionProject.getInstance().getPickStore().listNamesStartingWith("FBP_");
      predictedVersionCombo.setItems(versions);
      boolean createPredicted = false;
      for (String s : versions)
          createPredicted = createPredicted || s.equalsIgnoreCase("FBP_PickPredVNS");
      if (createPredicted)
        predictedVersionCombo.selectItem("FBP_PickPredVNS");
      else
        predictedVersionCombo.selectItem("FBP_Back2");
      hd.addComponent(new JLabel(predictedText),0);
      GridLayoutWidget hds = hd.addGrid(0, null, 0);
      ii=0;
      hds.addRow(ii++,new JLabel("Predicted pick version"),predictedVersionCombo);
      hds.addRow(ii++,new JLabel(" "),savePredictedCheck);
      savePredictedCheck.setSelected(createPredicted);
      hd.addSpacing(10);
      pane.addTab("Predicted",hd);
      
      LinearLayoutWidget de = LinearLayoutWidget.create(0,null);
      ws = de.addGrid(0,null,0);
      ii=0;
      ws.addRow(ii++, new JLabel(" "), decimatePicksCheck);
      ws.addRow(ii++, new JLabel("Decimation ( >= 1 ) "), decimationField);
      de.addSpacing(10);
      pane.addTab("Decimation", de);
      
      LinearLayoutWidget sh = LinearLayoutWidget.create(0,null);
      ws = sh.addGrid(0,null,0);
      ii=0;
      ws.addRow(ii++, new JLabel(" "), lockShallowCheck);
      ws.addRow(ii++, new JLabel("Depth"), forceDepthField);
      ws.addRow(ii++, new JLabel("Velocity"), forceVelocityField);
      sh.addSpacing(10);
      pane.addTab("Shallow velocity lock", sh);
      
      LinearLayoutWidget rep = LinearLayoutWidget.create(0,null);
      ws = rep.addGrid(0,null,0);
      ii = 0;
      ws.addRow(ii++, new JLabel(" "), upholeLockCheck);
      ws.addRow(ii++, new JLabel("Database table"), databaseTableCombo);
      ws.addRow(ii++, new JLabel(" "), reloadTablesButton);
      ws.addRow(ii++, new JLabel("Easting"), upholeEastingCombo);
      ws.addRow(ii++, new JLabel("Northing"), upholeNorthingCombo);
      ws.addRow(ii++, new JLabel("Elevation"), upholeElevationCombo);
      ws.addRow(ii++, new JLabel("Velocity"), upholeVelocityCombo);
      reloadTablesButton.addActionListener(this);
      databaseTableCombo.getBroadcaster().addListener(this);
      rep.addSpacing(10);
      pane.addTab("Simple Uphole survey", rep);
      
      LinearLayoutWidget upSurvey = LinearLayoutWidget.create(0, null);
      ws = upSurvey.addGrid(0, null, 0);
      ii=0;
      ws.addRow(ii++,new JLabel(" "), upholeSurveyCheck);
      ws.addRow(ii++, new JLabel("Uphole Survey"), upholeSurveyCombo);
      ws.addRow(ii++, new JLabel(" "), reloadUpholeButton);
      reloadUpholeButton.addActionListener(this);
      upholeSurveyCombo.getBroadcaster().addListener(this);
      upSurvey.addSpacing(10);
      pane.addTab("Uphole survey", upSurvey);
     
      LinearLayoutWidget ofs = LinearLayoutWidget.create(0, null);
      
      ofs.addComponent(offsetWeightRadio,0);
      ofs.addComponent(raypathWeightRadio,0);
      ofs.addComponent(squaredWeightRadio,0);
      ButtonGroup group = new ButtonGroup();
      group.add(offsetWeightRadio);
      group.add(raypathWeightRadio);
      group.add(squaredWeightRadio);
      offsetWeightRadio.setSelected(true);
      ofs.addSpacing(10);
      pane.addTab("Raypath depth weighting", ofs);
      
      widget.addComponent(pane,0);
      
      // Standard calls runStandardInversion(true), which runs the action through the project. MPI
      // and Batch hand a ParamFile to their launchers.
      LinearLayoutWidget runPanel = widget.addHorizontalLayout(0, "Inversion options", 0);
      standardButton = runPanel.addButton("Standard", this, 0);
      mpiButton = runPanel.addButton("MPI", this, 0);
      batchButton = runPanel.addButton("Batch", this, 0);
      
      standardButton.setToolTipText("This method locks the GUI");
      mpiButton.setToolTipText("Runs the inversion on a cluster using Intel MPI");
      batchButton.setToolTipText("Runs the inversion on the local machine in an independent process");
      runPanel.addSpacing(10);
      widget.addSpacing(10);
      return widget;
      
    }catch(Exception ex){
      ErrorLogger.log(ex);
      return null;
    }    
  }
  
  /**
   * Export depth inputs. Every export handler parses the top between -10000 and 30000 (fallback
   * 2000) and the sample step between 1 and 1000 (fallback 50).
   */
  protected JTextField exportSampleField = new JTextField("20");
  protected JTextField exportBottomDatumField = new JTextField("0");
  protected JTextField exportTopDatumField = new JTextField("2000");

  protected JButton exportVelocityTomoButton;
  protected JButton exportCountTomoButton;
  
  protected JButton exportVelocityProjectButton;
  protected JButton exportCountProjectButton;
  protected JButton exportVelocityUserButton;
  protected JButton exportCountUserButton;
  protected FileWidget segyOutputFile;
  protected JButton importTextButton;
  protected CreateModelDialog createModelDialog;
  /**
   * Set by computeStatics and again by computeStaticsColumn from the same text field. Both end
   * with "STATICS_" plus the sanitized name.
   */
  protected String staticsColumnName;
  /**
   * Cached profile drawing. It is set to null whenever the model changes, so refreshProfileView
   * creates a new one; otherwise it is reused and recomputed along the current line.
   */
  ProfileObject profileObject;

  /**
   * Builds the Export tab. The weathering-velocity button runs computeStaticsV0. The three SEG-Y
   * groups differ in the grid they send: the tomography grid, the project grid through
   * useGridRange, or three corners the user chooses.
   */
  protected JComponent createExportTab(){
    try{
      LinearLayoutWidget widget = LinearLayoutWidget.create(3, null);
      // This extra import panel appears only in client builds.
      if(AppContext.getInstance().isClientBuild()){
        LinearLayoutWidget clientPanel = widget.addVerticalPanel(0, "Acme-specific code for XY project", 0);
        importTextButton = clientPanel.addButton("Import text file", this, 0);
      }

      LinearLayoutWidget panel = widget.addVerticalPanel(0, "Weathering velocity for delay time model", 0);
      JLabel warning = new JLabel("You must assign branches first!", SwingConstants.CENTER);
      warning.setForeground(Color.red);
      panel.addComponent(warning, 0);
      panel.addLabeled(new JLabel("Depth at which to compute weathering velocity"), 0, weatheringDepthField, 10);
      panel.addComponent(useNewWeatheringCheck, 0);
      useNewWeatheringCheck.setSelected(true);
      setWeatheringButton = panel.addButton("Set weathering velocity", this, 0);
      
      GridLayoutWidget exportGrid = widget.addGrid(0, "SEG-Y model export options", 0);
      int row = 0;
      exportGrid.addRow(row++, new JLabel("Top datum (ft/m)"), exportTopDatumField);
      exportGrid.addRow(row++, new JLabel("Bottom datum (ft/m)"), exportBottomDatumField);
      exportGrid.addRow(row++, new JLabel("Sample size (ft/m)"), exportSampleField);
      segyOutputFile = new FileWidget(false, 0, "Select output SEG-Y file", null);
      widget.addComponent(segyOutputFile, 0);
      
      LinearLayoutWidget exportOptionsPanel = widget.addVerticalPanel(0, "These export options use the tomography grid", 0);
      exportVelocityTomoButton = exportOptionsPanel.addButton("Export velocity field to SEG-Y", this, 0);
      exportCountTomoButton = exportOptionsPanel.addButton("Export node counts to SEG-Y", this, 0);
      
      LinearLayoutWidget exportOptionsPanel2 = widget.addVerticalPanel(0, "These export options use the project grid", 0);
      exportVelocityProjectButton = exportOptionsPanel2.addButton("Export velocity field to SEG-Y", this, 0);
      exportCountProjectButton = exportOptionsPanel2.addButton("Export node counts to SEG-Y", this, 0);
      
      LinearLayoutWidget exportOptionsPanel3 = widget.addVerticalPanel(0, "These export options use a user-defined grid", 0);
      exportVelocityUserButton = exportOptionsPanel3.addButton("Export velocity field to SEG-Y", this, 0);
      exportCountUserButton = exportOptionsPanel3.addButton("Export node counts to SEG-Y", this, 0);      

      LayoutHelper.applyLayout(widget, -2, null, true);
      
      widget.addSpacing(10);
      return widget;
      
    }catch(Exception ex){
      ErrorLogger.log(ex);
      return null;
    }
    
  }
    
  /**
   * Builds the Model tab with the model selector, descriptive labels, profile readout and
   * profileMap. The refreshProfilePlots call here runs while mainTabs is still the initial empty
   * pane, so it only clears profileMap's handlers.
   */
  protected JComponent createModelTab(){
    try{
      LinearLayoutWidget widget = LinearLayoutWidget.create(0,null);
      LinearLayoutWidget panel = widget.addHorizontalLayout(0,"Select model", 0);
      panel.addComponent(modelCombo, 10);
      modelCombo.getBroadcaster().addListener(this);
      reloadModelButton = panel.addButton("Reload" , this, 0);
      newModelButton = panel.addButton("New", this, 0);
      cloneButton = panel.addButton("Clone", this, 0);
      
      GridLayoutWidget vti = widget.addGrid(0, "VTI options", 0);
      int col = 0;
      vti.addRow(col++, new JLabel("Constant VTI"), constantVtiLabel);
    
      GridLayoutWidget dnb = widget.addGrid(0, "Model description" ,0);
      
      int col1 = 0;
      dnb.addRow(col1++, new JLabel("Grid angle"), gridAngleLabel);
      dnb.addRow(col1++, new JLabel("Horizontal node spacing"), nodeSpacingLabel);
      dnb.addRow(col1++, new JLabel("Inline node count"), inlineCountLabel);
      dnb.addRow(col1++, new JLabel("Crossline node count"), crosslineCountLabel);
      dnb.addRow(col1++, new JLabel("Vertical node count"), verticalCountLabel);
      dnb.addRow(col1++, new JLabel("Total model memory (MB)"), memoryLabel);
      
      JLabel profileInfoLabel = new JLabel("Left-click and drag to display profiles", SwingConstants.CENTER);
      profileInfoLabel.setForeground(Color.blue);
      profileInfoLabel.setBorder(BorderFactory.createRaisedBevelBorder());
      widget.addComponent(profileInfoLabel, 0);
      
      GridLayoutWidget pfb = widget.addGrid(0, "Profile info", 0);
      int col2=0;
      pfb.addRow(col2++, new JLabel("Start: "), startEastingLabel, startNorthingLabel);
      pfb.addRow(col2++, new JLabel("End: "), endEastingLabel, endNorthingLabel);
     
      setProfileButton.addActionListener(this);
      pfb.addCell(setProfileButton, col2++, 0);
      widget.addComponent(profileMap,11);
      
      profileLineHandler.addListener(this);
      pickHandler.addListener(this);
      refreshProfilePlots();
      
      return widget;
    }catch(Exception ex){
      ErrorLogger.log(ex);
      return null;
    }    
  }  
  
  /**
   * Both table combos get the same list. Each column list is then refilled from its own combo's
   * selection.
   */
  protected void loadTableLists() {
    try {
      ArrayList<String> tables = RefractionProject.getInstance().getGeometryDatabase().getTableNames();
      databaseTableCombo.setItems(tables);
      importTableCombo.setItems(tables);
      updateDatabaseColumnLists();
      updateImportColumnLists();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
    
  protected void loadUpholeSurveys() {
    try {
      ArrayList<String> surveyNames = RefractionProject.getInstance().listUpholeSurveys();
      upholeSurveyCombo.setItems(surveyNames);
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * Fills the easting, northing and residual column choices from the selected import table.
   */
  protected void updateImportColumnLists() {
    try {
      Database database = RefractionProject.getInstance().getGeometryDatabase();
      if (database.getTableNames().size() < 1) {
        upholeEastingCombo.setItems(new ArrayList<String>());
        upholeNorthingCombo.setItems(new ArrayList<String>());
        upholeElevationCombo.setItems(new ArrayList<String>());
        upholeVelocityCombo.setItems(new ArrayList<String>());
        return;
      }
      ArrayList<String> columns = database.getColumnNames(importTableCombo.getSelectedString());
      importEastingCombo.setItems(columns);
      importNorthingCombo.setItems(columns);
      importResidualCombo.setItems(columns);
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * Fills all four uphole column choices with the selected table's columns; with no tables they
   * are all emptied.
   */
  protected void updateDatabaseColumnLists(){
    try{
      Database database = RefractionProject.getInstance().getGeometryDatabase();
      if (database.getTableNames().size() < 1) {
        upholeEastingCombo.setItems(new ArrayList<String>());
        upholeNorthingCombo.setItems(new ArrayList<String>());
        upholeElevationCombo.setItems(new ArrayList<String>());
        upholeVelocityCombo.setItems(new ArrayList<String>());
        return;
      }
      ArrayList<String> columns = database.getColumnNames(databaseTableCombo.getSelectedString());
      
      upholeEastingCombo.setItems(columns);
      upholeNorthingCombo.setItems(columns);
      upholeElevationCombo.setItems(columns);
      upholeVelocityCombo.setItems(columns);
     
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * Each subdirectory of the model root is a model, and ShotRecStacks is left out, compared
   * without case. updatingModelList is raised during setItems, so the list change does not load a
   * model.
   */
  protected void refreshModelList(){
    try{
      updatingModelList = true;
      ArrayList<String> names = FileUtils.listDirectories(RefractionProject.getInstance().getModelRootPath() , false);
      ArrayList<String> cleanNames = new ArrayList<String>();
      
      for(String s : names)
        if(!s.equalsIgnoreCase("ShotRecStacks"))
          cleanNames.add(s);
      modelCombo.setItems(cleanNames);
      updatingModelList = false;
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }      
  }
  
  /**
   * Resets everything tied to the previous model: profileObject, the three depth combos, both
   * maps' depth lists, the history and the VTI label. With no model, the labels are blanked and
   * the method returns before any plot. Otherwise the labels and combos are refilled and both maps
   * redrawn. The saved profile line is restored from profileBounds when all four world values are
   * nonzero, and the profile is redrawn whenever profileBounds exists.
   */
  protected void refreshModelDisplay(){
    try{
      profileObject = null;
      
      upholeDepthCombo.removeAllItems();
      firstLayerCombo.removeAllItems();
      secondLayerCombo.removeAllItems();
      
      ModelGrid tomoGrid = RefractionProject.getInstance().getTomoModel();
      profileMap.populateDepths();
      mapView.populateDepths();
      
      refreshHistory();
      updateAnisotropyLabel();
      
      if (tomoGrid == null) {
        gridAngleLabel.setText("");
        nodeSpacingLabel.setText("");
        elevationLabel.setText("");
        inlineCountLabel.setText("");
        crosslineCountLabel.setText("");
        verticalCountLabel.setText("");
        memoryLabel.setText("");
        return;
      }

      // The profile labels are cleared only here, so on the no-model return above they keep their
      // old text.
      if (profileBounds == null) {
        startEastingLabel.setText("");
        startNorthingLabel.setText("");
        endEastingLabel.setText("");
        endNorthingLabel.setText("");
      }
      float[] depths = tomoGrid.getDepths();
      for (int i = 0; i < depths.length; i++) {
        String s = NumberFormatter.format(depths[i], 1);
        upholeDepthCombo.addItem(s);
        firstLayerCombo.addItem(s);
        secondLayerCombo.addItem(s);
      }
      
      // The grid angle is held in radians and shown in degrees, so π/4 shows as about 45.
      double angleDegrees = tomoGrid.getGridAngle() * 180.0 / Math.PI;
      gridAngleLabel.setText(Double.toString(angleDegrees));
      
      nodeSpacingLabel.setText(Double.toString(tomoGrid.getCellSize()));
      inlineCountLabel.setText(Integer.toString(tomoGrid.getInlineCount()));
      crosslineCountLabel.setText(Integer.toString(tomoGrid.getCrosslineCount()));
      verticalCountLabel.setText(Integer.toString(tomoGrid.getDepthCount()));
      // Estimate at eight bytes per node, plus one. 200 × 150 × 40 nodes gives 1,200,000 × 8 ×
      // 1e-6 = 9.6, which truncates to 9 and is shown as 10.
      int memoryMb = 1 + (int) (8.0 * ((double) tomoGrid.getInlineCount() * tomoGrid.getCrosslineCount() * tomoGrid.getDepthCount()) * 1.0e-6);
      memoryLabel.setText(Integer.toString(memoryMb));
      profileMap.updatePlot();
      mapView.updatePlot();
      
      if (profileBounds != null) {
        if (profileBounds.startEasting != 0.0 && profileBounds.startNorthing != 0.0 && profileBounds.endEasting != 0.0 && profileBounds.endNorthing != 0.0) {
          profileLineHandler.startX = profileBounds.startXIndex;
          profileLineHandler.startY = profileBounds.startYIndex;
          profileLineHandler.currentX = profileBounds.endXIndex;
          profileLineHandler.currentY = profileBounds.endYIndex;
          profileLineHandler.startWorldX = profileBounds.startEasting;
          profileLineHandler.startWorldY = profileBounds.startNorthing;
          profileLineHandler.currentWorldX = profileBounds.endEasting;
          profileLineHandler.currentWorldY = profileBounds.endNorthing;
          
          startEastingLabel.setText(Integer.toString((int) profileLineHandler.startWorldX));
          startNorthingLabel.setText(Integer.toString((int) profileLineHandler.startWorldY));
          endEastingLabel.setText(Integer.toString((int) profileLineHandler.currentWorldX));
          endNorthingLabel.setText(Integer.toString((int) profileLineHandler.currentWorldY));
        }
        refreshProfileView();
      }
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * The handler state is copied into profileBounds first, so the line can be restored on the new
   * model even when loading stops early. profileObject is dropped so the next profile is built
   * from the new model. A null or empty name leaves the current model in place.
   */
  protected void loadSelectedModel() {
    try {
      
      if (profileBounds == null)
        profileBounds = new ProfileBounds();
      profileBounds.startXIndex = profileLineHandler.startX;
      profileBounds.startYIndex = profileLineHandler.startY;
      profileBounds.endXIndex = profileLineHandler.currentX;
      profileBounds.endYIndex = profileLineHandler.currentY;
      
      profileBounds.startEasting = profileLineHandler.startWorldX;
      profileBounds.startNorthing = profileLineHandler.startWorldY;
      profileBounds.endEasting = profileLineHandler.currentWorldX;
      profileBounds.endNorthing = profileLineHandler.currentWorldY;
      
      profileObject = null;
      String modelName = modelCombo.getSelectedString();
      if (modelName == null)
        return;
      if (modelName.length() < 1)
        return;
      // The new TomoModel is installed in the project before refreshModelDisplay, which reads it
      // back from there.
      TomoModel loadModel = new TomoModel(modelName);
      
      RefractionProject.getInstance().setTomoModel(loadModel);
      refreshModelDisplay();      
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  protected String validateModelName(JTextField widget){
    try{
      String modelName = widget.getText();
      if (modelName == null){
        JOptionPane.showMessageDialog(null, "Please enter a name", "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return null;
      }
      modelName = NumberFormatter.sanitize(modelName, true);
      widget.setText(modelName);
      if(modelName.length() < 2){
        JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return null;
      }
      if(FileUtils.exists(RefractionProject.getInstance().getModelRootPath() + "/" + modelName)){
        JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return null;
      }
      if(modelName.equalsIgnoreCase("ShotRecStacks")){
        JOptionPane.showMessageDialog(null, "Invalid name", "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return null;
      }
      
      return modelName;
    }catch(Exception ex){
      ErrorLogger.log(ex);
      return null;    
    }
  }
  
  /**
   * Clones the current model. It asks for a name, which must have at least two characters and must
   * not be an existing directory, saves the current model under it, and selects it without a
   * reload. Cancelling the prompt returns null and does nothing.
   */
  protected void createNewModelFromInput(){
    try{
      RefractionProject project = RefractionProject.getInstance();
      
      if(project.getTomoModel() == null)
        return;
      
      String tempName = JOptionPane.showInputDialog(null, "Name of the new model", "VNS name ", JOptionPane.PLAIN_MESSAGE);
      if (tempName == null)
        return;
        
      if(tempName.length() < 2){
        JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return;
      }      
      if(FileUtils.exists(RefractionProject.getInstance().getModelRootPath() + "/" + tempName)){
        JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      project.getTomoModel().save(tempName);
      
      refreshModelList();
      updatingModelList = true;
      modelCombo.selectItem(tempName);
      updatingModelList = false;
      
      refreshModelDisplay();
      
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }    
  }
  
  /**
   * The dialog is built once in Linear mode and then reused. When it reports a created model, the
   * project's current model is taken as that model, and its name is selected without triggering a
   * reload.
   */
  protected void createNewModelDialog(){
    try{
      if(createModelDialog == null)
        createModelDialog = new CreateModelDialog(CreateModelDialog.ModelMode.Linear);
      createModelDialog.showDialog();
      
      if(createModelDialog.created){
        refreshModelList();
        ModelGrid grid = RefractionProject.getInstance().getTomoModel();
        if (grid != null) {
          updatingModelList = true;
          modelCombo.selectItem(grid.getName());
          updatingModelList = false;
        }
        refreshModelDisplay();
      }
        
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
  }
 
  /**
   * Needs a model and at least one branch in the delay-time model. The depth is parsed within 1 to
   * 1000 with fallback 100, and the checkbox value is passed on to the model's
   * computeWeatheringVelocity. The history list is reloaded afterwards.
   */
  protected void computeStaticsV0() {
    try {
      ModelGrid tomoGrid = RefractionProject.getInstance().getTomoModel();
      RefractionProject.getInstance();
      if (tomoGrid == null) {
        JOptionPane.showMessageDialog(null, "Tomo model not valid", "Cannot compute V0", JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      if (RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount() < 1) {
        JOptionPane.showMessageDialog(null, "Must assign branches first", "Cannot compute V0", JOptionPane.ERROR_MESSAGE);
        return;
      }
      tomoGrid.computeWeatheringVelocity((float) NumberParser.parseDouble(weatheringDepthField, 100.0, 1.0, 1000.0), useNewWeatheringCheck.isSelected());
      refreshHistory();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Derives three column names from the sanitized name and adds them to both tables; for example
   * "Tomo1" gives STATICS_Tomo1, DatumInt_Tomo1 and DatumFinal_Tomo1. It then fills the columns
   * table by table. A name shorter than two characters after sanitizing stops the run with no
   * message. Bulk shifts apply once, after both tables, and the project tables are reloaded at the
   * end.
   */
  protected void computeStatics() {
    try {
      ModelGrid tomoGrid = RefractionProject.getInstance().getTomoModel();
      RefractionProject project = RefractionProject.getInstance();
      if (tomoGrid == null)
        return;
      staticsColumnName = staticsNameField.getText();
      staticsColumnName = NumberFormatter.sanitize(staticsColumnName, true);
      if (staticsColumnName.length() < 2)
        return;
      String staticsColumnName2 = staticsColumnName;
      staticsColumnName = "STATICS_" + staticsColumnName2;
      String datumColumnName = "DatumInt_" + staticsColumnName2;
      String finalDatumColumnName = "DatumFinal_" + staticsColumnName2;

      project.getShotTable().addColumn(staticsColumnName, DataType.Double);
      project.getShotTable().addColumn(datumColumnName, DataType.Double);
      project.getShotTable().addColumn(finalDatumColumnName, DataType.Double);
      project.getReceiverTable().addColumn(staticsColumnName, DataType.Double);
      project.getReceiverTable().addColumn(datumColumnName, DataType.Double);
      project.getReceiverTable().addColumn(finalDatumColumnName, DataType.Double);
      
      // The velocity datum is interpolated from all live points before the statics are computed
      if (fixedVelocityRadio.isSelected()) {
        double datumVelocity = NumberParser.parseDouble(intermediateVelocityField, 4000.0, 100.0, 100000.0);
        int numNodes = tomoGrid.getInlineCount() * tomoGrid.getCrosslineCount();
        WeightedPointIndex pointIndex = new WeightedPointIndex(400.0, numNodes);
        // Two passes over shots and then receivers. The first adds every live point's value to the
        // index with equal weight. The second writes the smooth interpolation into DatumInt.
        // Killed rows are skipped in both passes, so their DatumInt keeps its earlier value.
        for (int i = 0; i <= 1; i++) {
          DataTable table = project.getShotTable();
          if (i == 1)
            table = project.getReceiverTable();
          int eastingIndex = table.getColumnIndex("Easting");
          int northingIndex = table.getColumnIndex("Northing");
          int killedIndex = table.getColumnIndex("Killed");
          for (int row = 0; row < table.getRowCount(); row++) {
            if (table.getBoolean(row, killedIndex))
              continue;
            double easting = table.getDouble(row, eastingIndex);
            double northing = table.getDouble(row, northingIndex);
            pointIndex.addPoint(easting, northing, tomoGrid.getValueAt(easting, northing, datumVelocity), 1.0);
          }
        }
        
        for (int i = 0; i <= 1; i++) {
          DataTable table = project.getShotTable();
          if (i == 1)
            table = project.getReceiverTable();
          int eastingIndex = table.getColumnIndex("Easting");
          int northingIndex = table.getColumnIndex("Northing");
          int killedIndex = table.getColumnIndex("Killed");
          int datumIndex = table.getColumnIndex(datumColumnName);
          for (int row = 0; row < table.getRowCount(); row++) {
            if (table.getBoolean(row, killedIndex))
              continue;
            table.setValue(row, datumIndex, pointIndex.interpolateSmooth(table.getDouble(row, eastingIndex), table.getDouble(row, northingIndex)));
          }
        }
        
      }
      
      // Receivers pass true as the last flag, so the history entry is written once, after the
      // second table.
      computeStaticsColumn(tomoGrid.shotResiduals, project.getShotTable(), "ShotID",false);
      computeStaticsColumn(tomoGrid.receiverResiduals, project.getReceiverTable(), "ReceiverID",true);
      
      if (zeroMeanRadio.isSelected())
        SurveyTools.centreColumn(staticsColumnName);
      
      if (tieColumnRadio.isSelected())
        SurveyTools.applyAverageShift(tieColumnCombo.getSelectedString(), staticsColumnName, -9900.0, 9900.0);
      
      RefractionProject.getInstance().reloadTables();
      
      refreshHistory();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
    
  }
  
  protected enum IntermediateDatumType {
    Depth, Elevation, Column, Velocity
  }
  protected enum FinalDatumType {
    Elevation, Column
  }
  
  /**
   * Computes each row's static through tomoGrid.computeStatic and writes it together with both
   * datums. The intermediate datum depends on the mode. Elevation mode takes min(surface - 1,
   * fixed value): with surface 1500, a datum of 1600 becomes 1499 while 1200 stays. Depth mode
   * subtracts the fixed depth, so 1500 - 400 = 1100. Column mode applies the same min to the
   * column value. Velocity mode reads the DatumInt values that computeStatics interpolated.
   */
  protected void computeStaticsColumn(SpatialGrid<? extends ModelGrid.Residual> sampleGrid, DataTable table, String idColumn, boolean lastColumn){
    try {
      RefractionProject project = RefractionProject.getInstance();
      
      ModelGrid tomoGrid = RefractionProject.getInstance().getTomoModel();
      if(tomoGrid == null)
        return;
      staticsColumnName = staticsNameField.getText();
      staticsColumnName = NumberFormatter.sanitize(staticsColumnName, true);
      if(staticsColumnName.length() < 2)
        return;
      String staticsColumnName2 = staticsColumnName;
      staticsColumnName = "STATICS_" + staticsColumnName2;
      String datumColumnName = "DatumInt_" + staticsColumnName2;
      String finalDatumColumnName = "DatumFinal_" + staticsColumnName2;
      
      int datumColumnCopy = table.getColumnIndex(datumColumnName);
      // The residual multiplier is limited to -10 to 10 with fallback 1.
      double residualMultiplier = NumberParser.parseDouble(residualMultiplierField, 1.0, -10.0, 10.0);
      boolean includeResidual = residualCorrectionCheck.isSelected();
      
      FinalDatumType finalDatumType = FinalDatumType.Elevation;
      IntermediateDatumType intermediateDatumType = IntermediateDatumType.Elevation;

      if (finalColumnRadio.isSelected())
        finalDatumType = FinalDatumType.Column;
     
      if (fixedDepthRadio.isSelected())
        intermediateDatumType = IntermediateDatumType.Depth;
      
      if (fixedVelocityRadio.isSelected())
        intermediateDatumType = IntermediateDatumType.Velocity;
      
      if (intermediateColumnRadio.isSelected())
        intermediateDatumType = IntermediateDatumType.Column;
      
      double vf = NumberParser.parseDouble(intermediateVelocityField, 4000.0, 100.0, 100000.0);
      String datumColumnName1 = intermediateColumnCombo.getSelectedString();
      String datumColumnName2 = finalColumnCombo.getSelectedString();

      double datumElevation = NumberParser.parseDouble(intermediateElevationField, 0.0, -30000.0, 30000.0);
      double datumDepth = NumberParser.parseDouble(intermediateDepthField, 100.0, 1.0, 30000.0);
      double elevation = NumberParser.parseDouble(finalElevationField, 0.0, -30000.0, 30000.0);
      double replacementVelocity = NumberParser.parseDouble(replacementVelocityField, 1000.0, 100.0, 30000.0);
        
      int staticsIndex = table.getColumnIndex(staticsColumnName);
      int datumIndex = table.getColumnIndex(datumColumnName);
      int finalDatumIndex = table.getColumnIndex(finalDatumColumnName);
        
      int idIndex = table.getColumnIndex(idColumn);
      table.getColumnIndex("TomoVNS_StackPickTime");
        
      int eastingIndex = table.getColumnIndex("Easting");
      int northingIndex = table.getColumnIndex("Northing");
      int elevationIndex = table.getColumnIndex("Elevation");
      // -9999 marks a table without a PointDepth column, which leaves pointDepth at 0.
      int depthIndex = -9999;
      if (table.hasColumn("PointDepth"))
        depthIndex = table.getColumnIndex("PointDepth");
      int intermediateColumnIndex = table.getColumnIndex(datumColumnName1);
        
      int finalColumnIndex = table.getColumnIndex(datumColumnName2);
        
      for(int row  = 0 ; row < table.getRowCount() ; row++ ) {
          
        double easting = table.getDouble(row, eastingIndex);
        double northing = table.getDouble(row, northingIndex);
        double elev = table.getDouble(row, elevationIndex);
         
        double pointDepth = 0.0;
        if (depthIndex >= 0)
          pointDepth = table.getDouble(row, depthIndex);
         
        int id = table.getInt(row , idIndex);

        double datumElev = elev - 10.0;
        
        if (intermediateDatumType == IntermediateDatumType.Elevation) {
          datumElev = Math.min(elev - 1.0, datumElevation);
        }
        
        if (intermediateDatumType == IntermediateDatumType.Depth)
          datumElev = elev - datumDepth;
        if (intermediateDatumType == IntermediateDatumType.Column) {
          datumElev = Math.min(elev - 1.0, table.getDouble(row, intermediateColumnIndex));
        }
       
        // In column mode the final datum is read per row from the chosen column, in place of the
        // fixed elevation.
        if (finalDatumType == FinalDatumType.Column) {
          elevation = table.getDouble(row, finalColumnIndex);
        }
       
        if (intermediateDatumType == IntermediateDatumType.Velocity) {
          datumElev = table.getDouble(row, datumColumnCopy);
        }
        // the point depth lowers the source position below the surface
        tomoGrid.computeStatic(easting, northing, elev - pointDepth, datumElev, elevation, replacementVelocity);
          
        // computeStatic reports its results through fields. computedStatic, intermediateDatum and
        // finalDatum must be read right after the call, before the next row overwrites them. A
        // point at elevation 1500 with PointDepth 10 is passed in as 1490; tables without
        // PointDepth pass the surface elevation.
        double synStatics = tomoGrid.computedStatic;
        // Example: a computed static of 12.0, a residual delay of 3.0 and a multiplier of 1 give
        // 15.0. A point with no residual entry keeps 12.0.
        if (includeResidual && sampleGrid.contains(id))
          synStatics += residualMultiplier * sampleGrid.get(id).delay;
        table.setValue(row, staticsIndex, synStatics);
        table.setValue(row, datumIndex, tomoGrid.intermediateDatum);
        table.setValue(row, finalDatumIndex, tomoGrid.finalDatum);
      }
      
      // The three columns go to the geometry database once, after every row is set.
      project.getGeometryDatabase().updateColumnValues(table, staticsColumnName);
      project.getGeometryDatabase().updateColumnValues(table, finalDatumColumnName);
      project.getGeometryDatabase().updateColumnValues(table, datumColumnName);
      // The history block is built only on the receiver pass and committed as one entry. A failure
      // there is printed, and the statics stay written.
      if(lastColumn){
        try{
          tomoGrid.getHistory().addHeading("Compute statics:");
          
          tomoGrid.getHistory().addLine("Column name = " + staticsColumnName);
          if(includeResidual)
            tomoGrid.getHistory().addLine("Residual term included, scalar = " + Double.toString(residualMultiplier));
          if(zeroMeanRadio.isSelected())
            tomoGrid.getHistory().addLine("Converted to zero mean");
          if(tieColumnRadio.isSelected())
            tomoGrid.getHistory().addLine("Statics tied to column " + tieColumnCombo.getSelectedString());

          if(intermediateDatumType == IntermediateDatumType.Velocity)
            tomoGrid.getHistory().addLine("Intermediate at velocity = " + Double.toString(vf));
          
          if(intermediateDatumType == IntermediateDatumType.Elevation)
            tomoGrid.getHistory().addLine("Flat intermediate datum, elevation = " + Double.toString(datumElevation));

          if(intermediateDatumType == IntermediateDatumType.Depth)
            tomoGrid.getHistory().addLine("Intermediate datum at depth = " + Double.toString(datumDepth));
          
          if(intermediateDatumType == IntermediateDatumType.Column)
            tomoGrid.getHistory().addLine("Intermediate datum at column = " + datumColumnName1);
          
          if(finalDatumType == FinalDatumType.Elevation)
            tomoGrid.getHistory().addLine("Final datum = " + Double.toString(elevation));
          
          if(finalDatumType == FinalDatumType.Column)
            tomoGrid.getHistory().addLine("Final datum set using column " + datumColumnName2);
          
          tomoGrid.getHistory().addLine("Replacment velocity = " + Double.toString(replacementVelocity));
          
          tomoGrid.getHistory().commit();
        }catch(Exception ex){
          ex.printStackTrace();
        }
      }
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
  }
  
  protected void smoothCurrentVelocity(){
  
  }
  
  protected void createResampledModel(){
    
  }
  
  /**
   * Refills the node values inside the committed polygon with GridFiller, in memory only; the user
   * must press "Save model" to keep the result. The early returns come before the wait cursor is
   * set. The cursor reset sits outside the main try, so it runs even after a failure in the fill.
   */
  protected void interpolateInsidePolygon() {
    try {

      if (polygon == null) {
        JOptionPane.showMessageDialog(null, "Define a polygon first");
        return;
      }
      if (JOptionPane.showConfirmDialog(null, "Okay to cut inside polygon and interpolate new velocities?", "Confirm delete", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null) != JOptionPane.OK_OPTION)
        return;
      
      try {
        if (AppContext.getInstance().getMainFrame() != null)
          AppContext.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      
      ModelGrid tomoModel = RefractionProject.getInstance().getTomoModel();
      GridFiller gf = new GridFiller();
      gf.initialize(polygon, tomoModel);
      gf.fillInvertedLayers(tomoModel.getNodeValues());
      JOptionPane.showMessageDialog(null, "You must select \"Save model\" to save changes", " ", JOptionPane.INFORMATION_MESSAGE);
      
      profileMap.updatePlot();
      mapView.updatePlot();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
    try {
      if (AppContext.getInstance().getMainFrame() != null)
        AppContext.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Same flow as the inside case, but calls fillLayers instead of fillInvertedLayers. The result
   * likewise stays in memory until it is saved.
   */
  protected void extrapolateOutsidePolygon() {
    try {

      if (polygon == null) {
        JOptionPane.showMessageDialog(null, "Define a polygon first");
        return;
      }
      if (JOptionPane.showConfirmDialog(null, "Okay to cut outside polygon and extrapolate new velocities?", "Confirm delete", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null) != JOptionPane.OK_OPTION)
        return;
      
      try {
        if (AppContext.getInstance().getMainFrame() != null)
          AppContext.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      
      ModelGrid tomoModel = RefractionProject.getInstance().getTomoModel();
      GridFiller gf = new GridFiller();
      gf.initialize(polygon, tomoModel);
      gf.fillLayers(tomoModel.getNodeValues());
      JOptionPane.showMessageDialog(null, "You must select \"Save model\" to save changes", " ", JOptionPane.INFORMATION_MESSAGE);
      
      profileMap.updatePlot();
      mapView.updatePlot();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
    try {
      if (AppContext.getInstance().getMainFrame() != null)
        AppContext.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }
  
  /**
   * Reads a text file with three numbers per line, scales each number by 1000 and hands the points
   * to the current model. Lines with a different token count are skipped, and any unparsable
   * number ends the whole import. Fewer than ten points imports nothing.
   */
  protected void importTextFile(){
    try {
      String fileName = FileDialogs.chooseFile();
      if (fileName == null)
        return;
      
      BufferedReader reader = new BufferedReader(new FileReader(fileName));
      
      String line = reader.readLine();
      Column_Double xcol = new Column_Double("W", 100);
      Column_Double ycol = new Column_Double("W", 100);
      Column_Double valCol = new Column_Double("W", 100);
      int numPoints = 0;
      double minimum = 1.0E8;
      int innerPoints = 0;
      while (line != null) {
        ArrayList<String> items = NumberFormatter.tokenize(line, false);
        // values are given in kilometres
        if (items.size() == 3) {
          // Example: the line "1.2 3.4 2.1" becomes x 1200, y 3400 and value 2100.
          double x = 1000.0 * Double.parseDouble(items.get(0));
          double y = 1000.0 * Double.parseDouble(items.get(1));
          double v = 1000.0 * Double.parseDouble(items.get(2));
          // Tracks the smallest value above 500. After reading, every value below it is raised to
          // it, so with values 300, 1800 and 2100 the 300 becomes 1800.
          if (v > 500.0)
            minimum = Math.min(minimum, v);

          if (v > 500.0 && v < 2500.0) {
            System.out.println("x = " + x + " v = " + v);
            innerPoints++;
          }
          
          xcol.set(numPoints, x);
          ycol.set(numPoints, y);
          valCol.set(numPoints, v);
          numPoints++;
        }
        line = reader.readLine();
      }
      for (int i = 0; i < numPoints; i++)
        if (valCol.get(i) < minimum)
          valCol.set(i, minimum);
      
      if (numPoints < 10)
        return;
      
      System.out.println("numInner = " + innerPoints);
      
      RefractionProject.getInstance().getTomoModel().importPoints(numPoints, xcol, ycol, valCol);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
  }
  
  /**
   * Central dispatcher for every button, field and combo, and for the refresh timer. Nothing
   * happens unless a project is open. The enabled state of the statics inputs is re-synced on
   * every event, including each timer tick. Most branches return after handling. Those that do not
   * fall through to the profile datum section at the end, which reacts only to the datum controls.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      RefractionProject project = RefractionProject.getInstance();
      if(!project.isOpen())
        return;
      if(e.getSource() == refreshTimer){
        // The model-changing controls are disabled while a tracked inversion runs, so the model
        // cannot be switched underneath it.
        boolean isRunning = runningAction.isAlive();
        mpiButton.setEnabled(!isRunning);
        batchButton.setEnabled(!isRunning);
        standardButton.setEnabled(!isRunning);
        cloneButton.setEnabled(!isRunning);
        newModelButton.setEnabled(!isRunning);
        reloadModelButton.setEnabled(!isRunning);
        modelCombo.setEnabled(!isRunning);
        
        // Progress text looks like "UPDATE 3 of 13   Error = 0.012500". The first tick after a
        // start, before updateRunning is set, shows "Update running" in red instead.
        if(isRunning && updateRunning){
          String txt = String.format("UPDATE %d of %d   Error = %f" , runningUpdate.currentIteration , runningUpdate.iterations , runningUpdate.averageError);
          mapView.statusLabel.setText(txt);
        }
        
        if(isRunning && !updateRunning){
          mapView.statusLabel.setForeground(Color.red);
          mapView.statusLabel.setText("Update running");
        }
        // Runs once, on the first tick after a tracked run stops. It clears the status, redraws
        // the map, reloads the history, and removes this widget from the broadcaster.
        if(!isRunning && updateRunning){
          Broadcaster.removeListener(this);
          mapView.statusLabel.setText(" ");
          mapView.updatePlot();
          refreshHistory();
        }
        
        updateRunning = isRunning;
      }
      
      tieColumnCombo.setEnabled(tieColumnRadio.isSelected());
      finalElevationField.setEnabled(finalElevationRadio.isSelected());
      finalColumnCombo.setEnabled(finalColumnRadio.isSelected());
      intermediateElevationField.setEnabled(fixedElevationRadio.isSelected());
      intermediateDepthField.setEnabled(fixedDepthRadio.isSelected());
      intermediateVelocityField.setEnabled(fixedVelocityRadio.isSelected());
      intermediateColumnCombo.setEnabled(intermediateColumnRadio.isSelected());
      
      if(e.getSource() == eastingField || e.getSource() == northingField){
        updateProfileFromCoordinates();
        return;
      }
      
      // The lower-plot choice and the delay-time overlay change only the profile view.
      if(e.getSource() == lowerPlotCombo || e.getSource() == showDelayTimeCheck){
        refreshProfileView();
        return;
      }
      
      if(e.getSource() == smoothVelocityButton){
        smoothVelocity();
        return;
      }
      
      if(e.getSource() == setLayersButton){
        setSelectedLayersConstraint();
        return;
      }
      
      if(e.getSource() == resetConstraintButton){
        resetConstraint();
        return;
      }
      
      if(e.getSource() == smoothConstraintButton){
        smoothConstraint();
        return;
      }
      if(e.getSource() == importUpholeButton){
        importUpholeModel();
        return;
      }
      
      if(e.getSource() == constraintFromDelayButton){
        createConstraintFromDelayTime();
        return;
      }
      
      if(e.getSource() == importDelayTimeButton){
        importDelayTimeModel();
        return;
      }
      
      if(e.getSource() == importSegyButton){
        importSegy();
        return;
      }
      
      if(e.getSource() == importTextButton){
        importTextFile();
        return;
      }
      if (e.getSource() == smoothModelButton) {
        smoothCurrentVelocity();
        return;
      }
      if (e.getSource() == resampleButton){
        createResampledModel();
        return;
      }
      // Saves the current model under its own name, including any unsaved polygon fills.
      if(e.getSource() == saveModelButton){
        project.getTomoModel().save(project.getTomoModel().getName());
        return;
      }
      
      if(e.getSource() == interpolateButton){
        interpolateInsidePolygon();
        return;
      }
      
      if(e.getSource() == extrapolateButton){
        extrapolateOutsidePolygon();
        return;
      }
      
      // Clears the polygon on both maps. There is no return here, and the later checks do not
      // match this source.
      if(e.getSource() == clearPolygonButton){
        polygon = null;
        profileMap.polygonLayer = polygon;
        profileMap.updatePlot();
        mapView.polygonLayer = polygon;
        mapView.updatePlot();
      }
      
      if (e.getSource() == smoothCurrentButton){
        onVelocityReset();
        return;
      }
      if (e.getSource() == syntheticsButton) {
        createSynthetics();
        return;
      }
      if (e.getSource() == setVelocityButton) {
        setVelocityAction();
        return;
      }
      if (e.getSource() == reloadModelInfoButton) {
        reloadModelInfo();
        return;
      }
      if (e.getSource() == reloadColumnsButton){
        ArrayList<String> columns = SurveyTools.listCommonShotReceiverColumns();
        intermediateColumnCombo.setItems(columns);
        finalColumnCombo.setItems(columns);
        tieColumnCombo.setItems(columns);
        return;
      }
      
      // The export handlers refuse to start while a tracked inversion is alive. This one asks for
      // three corners on a copy of the project grid and exports node counts on that user grid at
      // the survey points. The bottom datum range is top - 50000 to top - 10, with fallback top -
      // 1000; with a top of 2000 that range is -48000 to 1990.
      if(exportCountUserButton == e.getSource()){
        if (runningAction.isAlive()) {
          JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
          return;
        }
        
        if (project.getTomoModel() == null)
          return;
        
        ThreeCornerGridDialog dialog = new ThreeCornerGridDialog(RefractionProject.getInstance().getGrid().copy(), false);
        if (!dialog.accepted)
          return;
        
        Action_TomoVNS_ExportSegy action = new Action_TomoVNS_ExportSegy();
        System.arraycopy(dialog.cornerXs, 0, action.x, 0, 3);
        System.arraycopy(dialog.cornerYs, 0, action.y, 0, 3);
        System.arraycopy(dialog.cornerInlines, 0, action.cornerInlines, 0, 3);
        System.arraycopy(dialog.cornerCrosslines, 0, action.cornerCrosslines, 0, 3);
        action.exportNodeCounts = true;
        action.exportVelocity = false;
        action.useGridRange = false;
        action.useSurveyPoints = true;
        action.depthStep = NumberParser.parseDouble(exportSampleField, 50.0, 1.0, 1000.0);
        action.startDepth = NumberParser.parseDouble(exportTopDatumField, 2000.0, -10000.0, 30000.0);
        action.endDepth = NumberParser.parseDouble(exportBottomDatumField, action.startDepth - 1000.0, action.startDepth - 50000.0, action.startDepth - 10.0);
        action.fileName = segyOutputFile.getPath();
       
        RefractionProject.getInstance().runAction(action);
        return;
      }
      
      // Exports velocity on the user grid, with the same corner copy and depth rules as the
      // node-count case.
      if (exportVelocityUserButton == e.getSource()) {
        
        if (runningAction.isAlive()) {
          JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
          return;
        }
        
        if (project.getTomoModel() == null)
          return;
        
        ThreeCornerGridDialog dialog = new ThreeCornerGridDialog(RefractionProject.getInstance().getGrid().copy(), false);
        if (!dialog.accepted)
          return;
        
        Action_TomoVNS_ExportSegy action = new Action_TomoVNS_ExportSegy();
        System.arraycopy(dialog.cornerXs, 0, action.x, 0, 3);
        System.arraycopy(dialog.cornerYs, 0, action.y, 0, 3);
        System.arraycopy(dialog.cornerInlines, 0, action.cornerInlines, 0, 3);
        System.arraycopy(dialog.cornerCrosslines, 0, action.cornerCrosslines, 0, 3);
      
        action.exportVelocity = true;
        action.useGridRange = false;
        action.useSurveyPoints = true;
        
        action.depthStep = NumberParser.parseDouble(exportSampleField, 50.0, 1.0, 1000.0);
        action.startDepth = NumberParser.parseDouble(exportTopDatumField, 2000.0, -10000.0, 30000.0);
        action.endDepth = NumberParser.parseDouble(exportBottomDatumField, action.startDepth - 1000.0, action.startDepth - 50000.0, action.startDepth - 10.0);
        action.fileName = segyOutputFile.getPath();
        
        RefractionProject.getInstance().runAction(action);
        return;
      }
      // Exports velocity on the project grid; useGridRange takes the place of the corner dialog.
      if (exportVelocityProjectButton == e.getSource()) {
        if (runningAction.isAlive()) {
          JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
          return;
        }
        
        if (project.getTomoModel() == null)
          return;
        
        Action_TomoVNS_ExportSegy action = new Action_TomoVNS_ExportSegy();
        action.exportVelocity = true;
        action.useGridRange = true;
        
        action.depthStep = NumberParser.parseDouble(exportSampleField, 50.0, 1.0, 1000.0);
        action.startDepth = NumberParser.parseDouble(exportTopDatumField, 2000.0, -10000.0, 30000.0);
        action.endDepth = NumberParser.parseDouble(exportBottomDatumField, action.startDepth - 1000.0, action.startDepth - 50000.0, action.startDepth - 10.0);
        action.fileName = segyOutputFile.getPath();
        
        RefractionProject.getInstance().runAction(action);
        return;
      }
      // Exports velocity on the tomography grid. Neither the grid range nor the corners are set,
      // so those stay at the action's default values.
      if(exportVelocityTomoButton == e.getSource()){
        if(runningAction.isAlive()){
          JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
          return;
        }

        if(project.getTomoModel() == null){
          return;
        }
                
        Action_TomoVNS_ExportSegy action = new Action_TomoVNS_ExportSegy();
        action.exportVelocity = true;
        
        action.depthStep = NumberParser.parseDouble(exportSampleField, 50.0, 1.0, 1000.0);
        action.startDepth = NumberParser.parseDouble(exportTopDatumField, 2000.0, -10000.0, 30000.0);
        action.endDepth = NumberParser.parseDouble(exportBottomDatumField, action.startDepth - 1000.0, action.startDepth - 50000.0, action.startDepth - 10.0);
        action.fileName = segyOutputFile.getPath();
        
        RefractionProject.getInstance().runAction(action);
        return;          
      }
      // Exports node counts on the project grid.
      if(exportCountProjectButton == e.getSource()){
        if (runningAction.isAlive()) {
          JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
          return;
        }
        
        if (project.getTomoModel() == null)
          return;
        
        Action_TomoVNS_ExportSegy action = new Action_TomoVNS_ExportSegy();
        action.exportNodeCounts = true;
        action.useGridRange = true;
        
        action.depthStep = NumberParser.parseDouble(exportSampleField, 50.0, 1.0, 1000.0);
        action.startDepth = NumberParser.parseDouble(exportTopDatumField, 2000.0, -10000.0, 30000.0);
        action.endDepth = NumberParser.parseDouble(exportBottomDatumField, action.startDepth - 1000.0, action.startDepth - 50000.0, action.startDepth - 10.0);
        action.fileName = segyOutputFile.getPath();
        
        RefractionProject.getInstance().runAction(action);
        return;
      }
      
      // Exports node counts on the tomography grid.
      if(exportCountTomoButton == e.getSource()){
        if(runningAction.isAlive()){
          JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
          return;
        }

        if(project.getTomoModel() == null){
          return;
        }
        
        Action_TomoVNS_ExportSegy action = new Action_TomoVNS_ExportSegy();
        action.exportNodeCounts = true;
        
        action.depthStep = NumberParser.parseDouble(exportSampleField, 50.0, 1.0, 1000.0);
        action.startDepth = NumberParser.parseDouble(exportTopDatumField, 2000.0, -10000.0, 30000.0);
        action.endDepth = NumberParser.parseDouble(exportBottomDatumField, action.startDepth - 1000.0, action.startDepth - 50000.0, action.startDepth - 10.0);
        action.fileName = segyOutputFile.getPath();
        
        RefractionProject.getInstance().runAction(action);
        return;
      }

      if(e.getSource() == reloadTablesButton){
        loadTableLists();
        return;
      }
      
      if(e.getSource() == reloadUpholeButton){
        loadUpholeSurveys();
        return;
      }
      
      if(e.getSource() == reloadImportTablesButton){
        loadTableLists();
        return;
      }
      if(e.getSource() == reloadHistoryButton){
        refreshHistory();
        return;
      }
      if (e.getSource() == setWeatheringButton) {
        computeStaticsV0();
        return;
      }
      
      if (e.getSource() == computeStaticsButton) {
        computeStatics();
        return;
      }
      
      // Only refreshes the list of names; the current model is not reloaded.
      if(e.getSource() == reloadModelButton){
        refreshModelList();
      }
      
      if(e.getSource() == cloneButton){
        createNewModelFromInput();
      }
      
      if(e.getSource() == newModelButton){
        createNewModelDialog();
      }
      
      if(e.getSource() == exportMpiButton){
        return;
      }
      // MPI and batch pass false. Standard passes true, which sends the action through the project
      // instead of the tracked runner.
      if(e.getSource() == mpiButton){
        runMpiUpdate(false);
      }
        
      if(e.getSource() == batchButton)
        runBatchUpdate(false);
      
      if(e.getSource() == standardButton)
        runStandardInversion(true);
      
      // Manual profile entry. The four world values are parsed with an accepted range of 0 to
      // Double.MAX_VALUE and fallback 0. The plot positions come from profileMap.composite.mapX
      // and mapY. The labels here show full doubles, such as 512345.6, where a drag would show
      // 512345.
      if(e.getSource() == setProfileButton){
        ModelCreationDialog dlg = new ModelCreationDialog(null, "Manually set profile", "Start X: ", "Start Y: ", "End X: ", "End Y: ");
        dlg.showWithButtonText("Set profile");
        if(!dlg.confirmed)
          return;

        profileLineHandler.startWorldX = dlg.getFieldDouble(0, 0.0, 0.0, Double.MAX_VALUE);
        profileLineHandler.startWorldY = dlg.getFieldDouble(1, 0.0, 0.0, Double.MAX_VALUE);
        profileLineHandler.currentWorldX = dlg.getFieldDouble(2, 0.0, 0.0, Double.MAX_VALUE);
        profileLineHandler.currentWorldY = dlg.getFieldDouble(3, 0.0, 0.0, Double.MAX_VALUE);
        
        profileLineHandler.startX = profileMap.composite.mapX(profileLineHandler.startWorldX);
        profileLineHandler.startY = profileMap.composite.mapY(profileLineHandler.startWorldY);
        profileLineHandler.currentX = profileMap.composite.mapX(profileLineHandler.currentWorldX);
        profileLineHandler.currentY = profileMap.composite.mapY(profileLineHandler.currentWorldY);
        
        startEastingLabel.setText(Double.toString(profileLineHandler.startWorldX));
        startNorthingLabel.setText(Double.toString(profileLineHandler.startWorldY));
        endEastingLabel.setText(Double.toString(profileLineHandler.currentWorldX));
        endNorthingLabel.setText(Double.toString(profileLineHandler.currentWorldY));
        
        refreshProfileView();
        profileMap.composite.getWidget().refresh();
      }
     
      // Only an existing profile reacts. Each datum radio sets the mode and its value, each field
      // updates its own value, and the profile is redrawn. With no profile, refreshProfileView
      // reads the radios when it next creates one.
      if(profileObject != null){
        if(e.getSource() == highlightDatumCheck){
          profileObject.highlightDatum = highlightDatumCheck.isSelected();
          refreshProfileView();
        }
        if(e.getSource() == fixedElevationRadio){
          profileObject.intDatumType = ProfileObject.IntermediateDatumMode.IntDatumTypeElevation;
          profileObject.intDatumElevation = NumberParser.parseDouble(intermediateElevationField, 0.0, -30000.0, 30000.0);
          refreshProfileView();
        }
        if(e.getSource() == fixedVelocityRadio){
          profileObject.intDatumType = ProfileObject.IntermediateDatumMode.IntDatumTypeVelocity;
          profileObject.intDatumVelocity = NumberParser.parseDouble(intermediateVelocityField, 4000.0, 100.0, 100000.0);
          refreshProfileView();
        }
        if(e.getSource() == fixedDepthRadio){
          profileObject.intDatumType = ProfileObject.IntermediateDatumMode.IntDatumTypeDepth;
          profileObject.intDatumDepth = NumberParser.parseDouble(intermediateDepthField, 100.0, 1.0, 30000.0);
          refreshProfileView();
        }
        if(e.getSource() == intermediateColumnRadio){
          profileObject.intDatumType = ProfileObject.IntermediateDatumMode.IntDatumTypeColumn;
          profileObject.intDatumColumn = intermediateColumnCombo.getSelectedString();
          refreshProfileView();
        }
        if(e.getSource() == intermediateElevationField){
          profileObject.intDatumElevation = NumberParser.parseDouble(intermediateElevationField, 0.0, -30000.0, 30000.0);
          refreshProfileView();
        }
        if(e.getSource() == intermediateVelocityField){
          profileObject.intDatumVelocity = NumberParser.parseDouble(intermediateVelocityField, 4000.0, 100.0, 100000.0);
          refreshProfileView();
        }
        if(e.getSource() == intermediateDepthField){
          profileObject.intDatumDepth = NumberParser.parseDouble(intermediateDepthField, 100.0, 1.0, 30000.0);
          refreshProfileView();
        }
        if(e.getSource() == intermediateColumnCombo){
          profileObject.intDatumColumn = intermediateColumnCombo.getSelectedString();
          refreshProfileView();
        }
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
    
  }
  
  /**
   * Adds the model, project, version and canon names to the ParamFile from collectParameters. On
   * any failure, including having no model, it logs and returns null.
   */
  protected ParamFile buildRunParameters(boolean saveModel){
    try{
      ParamFile par = collectParameters();
      String vns = RefractionProject.getInstance().getTomoModel().getName();
      String project = RefractionProject.getInstance().getProjectName();
      String version = RefractionProject.getInstance().getCurrentVersionName();
      String canonName = AppContext.getInstance().getCanonName();

      par.setString("vns" , vns);
      par.setString("project" , project);
      par.setString("version" , version);
      par.setString("canon" , canonName);
      return par;
    }catch(Exception ex){
      ErrorLogger.log(ex); 
      return null;
    }
  }
  
  /**
   * Asks for the output model name, defaulting to the current name plus "-update". Cancelling, or
   * a name under two characters, stops here. The processor key and output name join the parameters
   * before BatchLauncher starts the separate process.
   */
  protected void runBatchUpdate(boolean saveModel){
    try{
      ParamFile par = buildRunParameters(saveModel);
      
      Object answer = JOptionPane.showInputDialog(null, "Output Model" , "Output Model" , JOptionPane.QUESTION_MESSAGE, null , null , RefractionProject.getInstance().getTomoModel().getName() + "-update");
      String outputName = answer == null ? null : answer.toString();
      System.out.println("start_job_batch output_name " + outputName);
      
      if(outputName == null || outputName.length() < 2)
        return;
      par.setString("batch.processor" , "VNS-Tomography");
      par.setString("OutputModel", outputName);
      BatchLauncher.launch(AppContext.getInstance().getCanonName() , par);
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
  }

  /**
   * Adds Process=VNS and hands the parameters to the MPI options dialog, which takes over from
   * there.
   */
  protected void runMpiUpdate(boolean saveModel){
    try{
      ParamFile par = buildRunParameters(saveModel);
      par.setString("Process", "VNS");
      new IntelMpiDialog(null, "Intel MPI options", par, IntelMpiDialog.Mode.TomoVNS);
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * Copies the control values as typed, without the parsing and clamping that runStandardInversion
   * applies. A threads field of 64 is sent as "64", while a standard run would cap it at the
   * processor count.
   */
  public ParamFile collectParameters(){
    try{
      ParamFile par = new ParamFile();
      
      par.setBoolean("m_chkVtiApply" , applyVtiCheck.isSelected());
      par.setString("m_txtVtiEps", epsilonField.getText()); 
      par.setString("m_txtVtiDelta", deltaField.getText());
      par.setBoolean("m_chkApplyBlend", applyConstraintCheck.isSelected());
      par.setBoolean("m_radRaypathDepthWeight",raypathWeightRadio.isSelected());
      par.setBoolean("m_radRaypathDepthWeightSq",  squaredWeightRadio.isSelected());
      par.setBoolean("m_chkAllowInversions", allowInversionsCheck.isSelected());
      par.setBoolean("m_chkUseNewInterpolation", improvedUpdateCheck.isSelected());
      par.setBoolean("m_chkLimitVel", limitVelocityCheck.isSelected());
      par.setBoolean("m_chkForceShallow", lockShallowCheck.isSelected());
      par.setString("m_txtForceDepth", forceDepthField.getText());
      par.setString("m_txtForceVelocity", forceVelocityField.getText());
      par.setString("m_txtSubSample", subSampleField.getText());
      par.setString("m_txtDecimation", decimationField.getText());
      par.setBoolean("m_chkDecimatePick", decimatePicksCheck.isSelected());
      par.setString("m_txtPickShift" , pickShiftField.getText());
      par.setBoolean("m_chkPrediction", savePredictedCheck.isSelected());
      par.setString("m_predictedPickVersionCombo", predictedVersionCombo.getSelectedString());
      par.setBoolean("m_chkHybridCompute", hybridCheck.isSelected());
      par.setString("m_txtHybridVel", lmoVelocityField.getText());
      par.setString("m_txtHybridTimeShift", timeShiftField.getText());
    
      par.setBoolean("m_chkApplyAzimuth", azimuthCheck.isSelected());
      par.setString("m_txtAzimuthCenter", azimuthCenterField.getText());
      par.setString("m_txtAzimuthRadius", azimuthRadiusField.getText());
    
      par.setString("m_txtNumIter", iterationsField.getText());
      par.setString("m_txtSmoothRadiusZ", verticalSmoothField.getText());
      par.setString("m_txtSmoothRadiusH", horizontalSmoothField.getText());
      par.setString("m_txtSmoothDecay", smoothDecayField.getText());
    
      par.setString("m_txtMinOffset", minOffsetField.getText());
      par.setString("m_txtMaxOffset", maxOffsetField.getText());
      par.setString("m_txtMinVel", minVelocityField.getText());
      
      par.setString("m_txtMaxVel", maxVelocityField.getText());
      par.setString("m_pickVersionCombo", pickVersionCombo.getSelectedString());
      par.setString("m_txtNumThreads", threadsField.getText());
      return par;
    }catch(Exception ex){
      ErrorLogger.log(ex);
      return null;
    }
  }
 
  /**
   * Builds and starts an inversion from the Update tab. It refuses while a tracked run is alive
   * and needs a model. Anisotropy is set on or cleared from the model itself before the run
   * starts.
   */
  protected void runStandardInversion(boolean saveModel){
    try{
      if(runningAction.isAlive()){
        JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      RefractionProject project = RefractionProject.getInstance();
      if(project.getTomoModel() == null)
        return;
      
      Action_TomoVNS_NewThreadModel_Disk action = new Action_TomoVNS_NewThreadModel_Disk();
      action.upholeFromVelocityTable = upholeLockCheck.isSelected();
      // The simple uphole lock is kept only if the chosen table exists; otherwise it is turned off
      // and the column names stay unset.
      if(action.upholeFromVelocityTable){
        action.tableName = databaseTableCombo.getSelectedString();
        if(project.getGeometryDatabase().hasTable(action.tableName)){
          action.upholeXColumn = upholeEastingCombo.getSelectedString();
          action.upholeYColumn = upholeNorthingCombo.getSelectedString();
          action.upholeElevationColumn = upholeElevationCombo.getSelectedString();
          action.upholeVelocityColumn = upholeVelocityCombo.getSelectedString();
        }
        else
          action.upholeFromVelocityTable = false;
      }
      
      action.upholeFromModel = upholeSurveyCheck.isSelected();
      if(action.upholeFromModel)
        action.velocityModelName = upholeSurveyCombo.getSelectedString();      
      
      if (applyVtiCheck.isSelected()) {
        double epsilon = NumberParser.parseDouble(epsilonField, 0.1, -0.3, 0.4);
        double delta = NumberParser.parseDouble(deltaField, 0.0, -0.3, 0.4);
        project.getTomoModel().setAnisotropy(delta, epsilon);
      } else
        project.getTomoModel().clearAnisotropy();
      
      action.applyConstraint = applyConstraintCheck.isSelected();
      action.rayPathDepthWeighting = raypathWeightRadio.isSelected();
      action.rayPathDepthSquaredWeighting = squaredWeightRadio.isSelected();
      action.allowVelocityInversions = allowInversionsCheck.isSelected();
      action.newSmoothing = improvedUpdateCheck.isSelected();
      action.useVelocityLimits = limitVelocityCheck.isSelected();
      action.applyScaling = lockShallowCheck.isSelected();
      action.scaleMin = NumberParser.parseDouble(forceDepthField, 0.0, 0.0, 5000.0);
      action.scaleMax = NumberParser.parseDouble(forceVelocityField, 3000.0, 10.0, 50000.0);
      // Accuracy is limited to 2 to 5, decimation to 1 to 20, and the pick shift to ±500.
      action.forwardAccuracy = NumberParser.parseInt(subSampleField, 2, 2, 5);
      action.decimationFactor = NumberParser.parseInt(decimationField, 1, 1, 20);
      action.decimatePicks = decimatePicksCheck.isSelected();
      action.pickValueOffset = NumberParser.parseDouble(pickShiftField, 0.0, -500.0, 500.0);
          
      action.usePickField = savePredictedCheck.isSelected();
      action.pickFieldName = predictedVersionCombo.getSelectedString();
      
      action.writeBackProjection = hybridCheck.isSelected();
      action.referenceVelocity = NumberParser.parseDouble(lmoVelocityField, 2000.0, 500.0, 20000.0);
      action.baseTime = NumberParser.parseDouble(timeShiftField, 200.0, 100.0, 20000.0);
        
      action.limitAngle = azimuthCheck.isSelected();
      // The centre field becomes minAngle and the radius field maxAngle, both converted to
      // radians, so 45 degrees gives about 0.785.
      action.minAngle = NumberParser.parseDouble(azimuthCenterField, 0.0, -180.0, 180.0) * Math.PI / 180.0;
      action.maxAngle = NumberParser.parseDouble(azimuthRadiusField, 0.0, 0.0, 90.0) * Math.PI / 180.0;
      
      action.model = project.getTomoModel();
      // Iterations 1 to 100 (fallback 10), vertical radius 0 to 5, horizontal radius 0 to 100
      // (fallback 3), and edge weight 0.01 to 1.
      action.iterations = NumberParser.parseInt(iterationsField, 10, 1, 100);
      action.verticalSmoothRadius = NumberParser.parseInt(verticalSmoothField, 0, 0, 5);
      action.horizontalSmoothRadius = NumberParser.parseInt(horizontalSmoothField, 3, 0, 100);
      action.weightAtMaxRadius = NumberParser.parseDouble(smoothDecayField, 0.2, 0.01, 1.0);
      // offsetCorner is always 25; no control sets it.
      action.offsetCorner = 25.0;

      action.minOffset = NumberParser.parseDouble(minOffsetField, 0.0, 0.0, 10000.0);
      // The maximum offset range follows the minimum. With a minimum of 100, the range is 110 to
      // 100000 and the fallback is 1100.
      action.maxOffset = NumberParser.parseDouble(maxOffsetField, action.minOffset + 1000.0, action.minOffset + 10.0, 100000.0);
      
      action.minVelocity = NumberParser.parseDouble(minVelocityField, 2000.0, 10.0, 40000.0);
      action.maxVelocity = NumberParser.parseDouble(maxVelocityField, 20000.0, 10.0, 40000.0);
      
      action.pickVersion = pickVersionCombo.getSelectedString();
      int totalThreads = Runtime.getRuntime().availableProcessors();
      action.numThreads = NumberParser.parseInt(threadsField, 2, 2, totalThreads);
      
      // True runs through the project and then updates the VTI label. False uses a fresh
      // ActionRunner, which the timer polls, and reports progress from runningUpdate.
      if(saveModel){
        project.runAction(action);
        updateAnisotropyLabel();
      } else {
        runningAction = new ActionRunner();
        runningUpdate = action;
        ActionList actions = new ActionList();
        actions.addAction(action);
        runningAction.setSequence(actions);
        runningAction.startSequence();
      }
      
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
  }       
  
  protected void updateModelList() {}
  
  @Override
  public void onItemSelected(PopupMenuButton button , String item){
    
  }

  /**
   * Only the selection combo is handled. After the previous handler is cleared, index 0 installs
   * the polygon handler on mapView and any other index the location handler.
   */
  @Override
  public void itemStateChanged(ItemEvent e) {
    try{
      if(e.getSource() == selectionModeCombo){
        mapView.composite.getWidget().clearEventHandlers();
        if (selectionModeCombo.getSelectedIndex() == 0)
          mapView.composite.getWidget().addEventHandler(polygonHandler);
        else
          mapView.composite.getWidget().addEventHandler(locationHandler);
      }   
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
  }

  /**
   * When a changed model is broadcast, the list is reloaded and the second argument is selected.
   */
  @Override
  public void onBroadcast(Broadcaster.BroadcastEvent event, Object first, Object second) {
    try{
      if(event == Broadcaster.BroadcastEvent.TomoVNSModelChanged){
        refreshModelList();
        modelCombo.setSelectedItem(second);
      }
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
  }
  
  protected JButton resetConstraintButton = new JButton("Reset constraint function to 0 (no constraint)");
  /**
   * createConstraintTab fills this with six fields: index 0 for the weathering layer (default 0),
   * then refractors 1 to 5 (default 0.2). createConstraintFromDelayTime reads them in this order.
   */
  protected ArrayList<JTextField> constraintFields = new ArrayList<JTextField>();
  protected JButton constraintFromDelayButton = new JButton("Create constraint using delay time model");
  protected JComboBox firstLayerCombo = new JComboBox();
  protected JComboBox secondLayerCombo = new JComboBox();
  protected JButton setLayersButton = new JButton("Set selected layers to constraint value");
  protected JTextField constraintValueField = new JTextField("0.5");
  protected JTextField constraintHorizontalField = new JTextField("3");
  protected JTextField constraintVerticalField = new JTextField("1");
  protected JButton smoothConstraintButton = new JButton("Smooth constraint");
  
  /**
   * Builds the Constraint tab: reset, layer-range setting, weights from the delay-time model, and
   * smoothing.
   */
  protected JComponent createConstraintTab(){
    try{
      LinearLayoutWidget widget = LinearLayoutWidget.create(3, null);
      widget.addComponent(resetConstraintButton, 0);
      resetConstraintButton.addActionListener(this);
      
      GridLayoutWidget layerPanel = widget.addGrid(0,"Define constraint using layers",0);
      int row = 0;
      layerPanel.addRow(row++, new JLabel("First layer"), firstLayerCombo);
      layerPanel.addRow(row++, new JLabel("Second layer"), secondLayerCombo);
      layerPanel.addRow(row++, new JLabel("Constraint value (between 0 and 1)"), constraintValueField);
      layerPanel.addCell(setLayersButton, row++, 1);
      setLayersButton.addActionListener(this);
      
      GridLayoutWidget delayPanel = widget.addGrid(0,"Define constraint using delay time model",0);
      int row2 = 0;
      
      JTextField weight1 = new JTextField("0");
      delayPanel.addRow(row2++, new JLabel("Weathering layer constraint"), weight1);
      constraintFields.add(weight1);
      for(int i = 1 ; i <= 5 ; i++){
        JTextField weight2 = new JTextField("0.2");
        String targetText = "Refractor " + Integer.toString(i) + " constraint";
        delayPanel.addRow(row2++, new JLabel(targetText), weight2);
        constraintFields.add(weight2);
      }
      
      delayPanel.addRow(row2++, new JLabel(""), constraintFromDelayButton);
      constraintFromDelayButton.addActionListener(this);
      
      GridLayoutWidget smoothingPanel = widget.addGrid(0, "Smoothing options", 0);
      
      int row3=0;
      smoothingPanel.addRow(row3++, new JLabel("Horizontal smoothing radius, nodes"), constraintHorizontalField);
      smoothingPanel.addRow(row3++, new JLabel("Vertical smoothing radius, nodes"), constraintVerticalField);
      smoothingPanel.addRow(row3++, new JLabel(" "), smoothConstraintButton);
      smoothConstraintButton.addActionListener(this);
      
      widget.addSpacing(10);
      return widget;
    }catch(Exception ex){
      ErrorLogger.log(ex);
      return null;
    }
  }
  
  protected JTextField delayTimeNameField = new JTextField("");
  protected JButton importDelayTimeButton = new JButton("Import delay time model");
  /**
   * refreshModelDisplay fills this with the model's depths, and its index bounds the depth loop in
   * importUpholeModel.
   */
  protected JComboBox upholeDepthCombo = new JComboBox();
  protected JButton importUpholeButton = new JButton("Import uphole model");
  protected JTextField upholeNameField = new JTextField("");
  
  /**
   * Builds the Import tab for delay-time, uphole and SEG-Y sources; each import button reaches
   * actionPerformed.
   */
  protected JComponent createImportTab(){
    try{
      LinearLayoutWidget widget = LinearLayoutWidget.create(3, null);
      
      GridLayoutWidget delayPanel = widget.addGrid(0,"Delay time model import options",0);
      int row2 = 0;
      delayPanel.addRow(row2++, new JLabel("New model name"), delayTimeNameField);
      delayPanel.addCell(importDelayTimeButton, row2++, 1);
      importDelayTimeButton.addActionListener(this);
      
      GridLayoutWidget upholePanel = widget.addGrid(0,"Uphole survey import options",0);
      int row3=0;
      upholePanel.addRow(row3++, new JLabel("New model name"), upholeNameField);
      upholePanel.addRow(row3++, new JLabel("Maximum depth to modify"), upholeDepthCombo);
      
      upholePanel.addCell(importUpholeButton, row3++, 1);
      importUpholeButton.addActionListener(this);
      widget.addSpacing(2);
      
      GridLayoutWidget segyPanel = widget.addGrid(0,"SEG-Y model import options", 0);
      
      int row = 0;
      segyPanel.addRow(row++, new JLabel(" "), importSegyNewModelCheck);
      segyPanel.addRow(row++, new JLabel("New model name"), segyNameField);
      segyPanel.addRow(row++, new JLabel("Top datum (ft/m)"), segyTopDatumField);
      segyPanel.addRow(row++, new JLabel("Sample size (ft/m)"), segySampleField);
      segyModelFile = new FileWidget(false, 0, "Select input SEG-Y file", null);
      widget.addComponent(segyModelFile, 0);
      segyDictionaryFile = new FileWidget(false,0, "Select input SEG-Y dictionary", null);
      widget.addComponent(segyDictionaryFile,0);
      
      widget.addComponent(importSegyButton,0);
      importSegyButton.addActionListener(this);
      
      LayoutHelper.applyLayout(widget, -2, null, true);
      widget.addSpacing(10);
      return widget;
      
    }catch(Exception ex){
      ErrorLogger.log(ex);
      return null;
    }    
  }
  
  /**
   * Replaces slowness in the top layers with values interpolated from the uphole stations, then
   * saves under a new name. The name is checked before the model and station checks. Each
   * station's value at a depth is treated as a velocity, so 2000 becomes slowness 0.5. With no
   * depth selected the loop does not run, and the unchanged model is saved under the new name. The
   * in-memory current model is modified as well.
   */
  protected void importUpholeModel(){
    try{
      String outputModelName = upholeNameField.getText();
      if (outputModelName.length() < 2) {
        JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return;
      }
      if (FileUtils.exists(RefractionProject.getInstance().getModelRootPath() + "/" + outputModelName)) {
        JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return;
      }
    
      RefractionProject project = RefractionProject.getInstance();
      ModelGrid tomoModel = project.getTomoModel();
      if (project.getTomoModel() == null) {
        JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      CurveModel curveModel = project.getUpholeCurves();
      if (curveModel.stations.size() < 1) {
        JOptionPane.showMessageDialog(null, "Must import an uphole survey first", " ", JOptionPane.INFORMATION_MESSAGE);
        return;
      }

      int selectedIndex = upholeDepthCombo.getSelectedIndex();
      
      int inlines = tomoModel.getInlineCount();
      int crosslines = tomoModel.getCrosslineCount();
      
      CellGrid cellGrid = new CellGrid(inlines, crosslines, tomoModel.getCellSize());
      
      float[][][] slownessGrid = tomoModel.getNodeValues();
        
      float[] depths = tomoModel.getDepths();
      // each depth level down to the selected one is interpolated from the uphole stations
      for (int k = 0; k <= selectedIndex; k++) {
        // Samples are cleared for each depth, so each layer is interpolated from that depth's
        // station values only.
        cellGrid.clearSamples();
        for (Station station : curveModel.stations) {
          tomoModel.selectLocation(station.xPos, station.yPos);
          double dt = station.valueAt(depths[k]);
          // selectLocation moves the station onto its grid cell through selectedInline and
          // selectedCrossline.
          cellGrid.addSample(tomoModel.selectedInline, tomoModel.selectedCrossline, dt, 1.0);
        }
        cellGrid.interpolateHoles(20);
        
        for (int il = 0; il < inlines; il++)
          for (int xl = 0; xl < crosslines; xl++)
            slownessGrid[il][xl][k] = 1000.0F / (float) cellGrid.values[il][xl];
      }
      
      project.getTomoModel().save(outputModelName);
      
      refreshModelList();
      updatingModelList = true;
      modelCombo.selectItem(outputModelName);
      updatingModelList = false;
      refreshModelDisplay();
      
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
    
  }
  
  /**
   * Builds the constraint function from the delay-time model. The first points model is the
   * surface "Elevation" model and the next ones are refractor elevation models, compared as
   * elevations. Values are written in place and saved under the current model name.
   */
  protected void createConstraintFromDelayTime(){
    try{
      RefractionProject project = RefractionProject.getInstance();
      ModelGrid tomoModel = project.getTomoModel();
      if(project.getTomoModel() == null)
        {
        JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      if(!SurveyTools.columnExistsInTables(ColumnNames.velocityColumn(0), true, true)){
        JOptionPane.showMessageDialog(null, "Must define the weathering velocity field first", " ", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      ArrayList<CellGrid> elevationModels = new ArrayList<CellGrid>();
      
      double[] constraints = new double[30];
      double[] elevationData = new double[30];
      
      double cellSize = tomoModel.getCellSize();
      elevationModels.add(SurveyTools.createPointsModel("Elevation", cellSize));
      int counter = 1;
      
      // columnExistsInTables(name, true, true) serves as an existence probe. The loop stops at the
      // first missing refractor column; after the decrement, counter is the number of refractors
      // found, and zero means nothing is changed.
      boolean hasModel = SurveyTools.columnExistsInTables(ColumnNames.elevationColumn(counter), true, true);
      
      while(hasModel){
        elevationModels.add(SurveyTools.createPointsModel(ColumnNames.elevationColumn(counter), cellSize));
        counter ++;
        hasModel = SurveyTools.columnExistsInTables(ColumnNames.elevationColumn(counter), true, true);
      }
      
      counter --;
      if(counter < 1)
        return;
    
      // Weights are parsed within 0 to 1 with fallback 0, in field order.
      int numLayers = constraintFields.size();
      float[] constraintWeights = new float[numLayers];
      for(int i = 0 ; i < numLayers ; i++){
        constraintWeights[i] = (float) NumberParser.parseDouble(constraintFields.get(i), 0.0, 0.0, 1.0);
      }
      
      float[][] elevationGrid = tomoModel.getGridValues();
      float[] depths = tomoModel.getDepths();
      
      float[][][] constraintGrid = tomoModel.getConstraintGrid();
      
      for (int il = 0; il < tomoModel.getInlineCount(); il++) {
        for (int xl = 0; xl < tomoModel.getCrosslineCount(); xl++) {
          // selectNode sets selectedNodeEasting and selectedNodeNorthing, which are read just
          // below.
          tomoModel.selectNode(il, xl);
          
          for (int i = 0; i <= counter; i++){
            // Index 0 holds the surface model value. The layer search below starts at index 1 and
            // does not use it.
            elevationData[i] = elevationModels.get(i).valueAt(tomoModel.selectedNodeEasting, tomoModel.selectedNodeNorthing);
          }
          
          // the first refractor below the node picks the weight of the layer above it
          for (int di = 0; di < depths.length; di++) {
            double elevation = elevationGrid[il][xl] - depths[di];
            boolean changedValue = false;
            // Example with two refractors at 1400 and 1100 and a surface of 1500. Depth 50 gives
            // 1450, which is at or above 1400, so weight 0 (weathering) applies. Depth 200 gives
            // 1300, so weight 1 applies. Depth 500 gives 1000, which is below both, so weight
            // counter = 2 applies.
            for (int j = 1; j <= counter && !changedValue; j++) {
              if (elevation >= elevationData[j]) {
                constraintGrid[il][xl][di] = constraintWeights[j - 1];
                changedValue = true;
              }
            }
            if (!changedValue) {
              constraintGrid[il][xl][di] = constraintWeights[counter];
            }
          }
        }
      }
      
      // Saved under the current name; no new model is created.
      project.getTomoModel().save(tomoModel.getName());
      refreshProfileView();
      
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }    
  }
  
  /**
   * Like the constraint builder, but each refractor needs both a velocity and an elevation column. The
   * loop stops at the first refractor missing either one. The result is saved under a new name,
   * which is checked before the model checks.
   */
  protected void importDelayTimeModel() {
    try {
      
      String outputModelName = delayTimeNameField.getText();
      if (outputModelName.length() < 2){
        JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return;
      }
      if(FileUtils.exists(RefractionProject.getInstance().getModelRootPath() + "/" + outputModelName)){
        JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return;
      }
        
      RefractionProject project = RefractionProject.getInstance();
      ModelGrid tomoModel = project.getTomoModel();
      if(project.getTomoModel() == null)
        {
        JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      if(!SurveyTools.columnExistsInTables(ColumnNames.velocityColumn(0), true, true)){
        JOptionPane.showMessageDialog(null, "Must define the weathering velocity field first", " ", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      ArrayList<CellGrid> elevationModels = new ArrayList<CellGrid>();
      ArrayList<CellGrid> velocityModels = new ArrayList<CellGrid>();

      double[] velocityData = new double[30];
      double[] elevationData = new double[30];
      
      double cellSize = tomoModel.getCellSize();
      
      elevationModels.add(SurveyTools.createPointsModel("Elevation", cellSize));
      velocityModels.add(SurveyTools.createPointsModel(ColumnNames.velocityColumn(0), cellSize));

      int counter = 1;
      
      boolean hasVelocityModel = SurveyTools.columnExistsInTables(ColumnNames.velocityColumn(counter), true, true);
      boolean hasElevationModel = SurveyTools.columnExistsInTables(ColumnNames.elevationColumn(counter), true, true);
      
      while(hasVelocityModel && hasElevationModel){
        elevationModels.add(SurveyTools.createPointsModel(ColumnNames.elevationColumn(counter), cellSize));
        velocityModels.add(SurveyTools.createPointsModel(ColumnNames.velocityColumn(counter), cellSize));
        counter ++;
        hasVelocityModel = SurveyTools.columnExistsInTables(ColumnNames.velocityColumn(counter), true, true);
        hasElevationModel = SurveyTools.columnExistsInTables(ColumnNames.elevationColumn(counter), true, true);
      }
      
      counter --;
      if(counter < 1)
        return;
      float[][] elevationGrid = tomoModel.getGridValues();
      float[] depths = tomoModel.getDepths();
      float[][][] slownessGrid = tomoModel.getNodeValues();
      
      for (int il = 0; il < tomoModel.getInlineCount(); il++) {
        for (int xl = 0; xl < tomoModel.getCrosslineCount(); xl++) {
          tomoModel.selectNode(il, xl);
          
          for (int i = 0; i <= counter; i++){
            velocityData[i] = velocityModels.get(i).valueAt(tomoModel.selectedNodeEasting, tomoModel.selectedNodeNorthing);
            elevationData[i] = elevationModels.get(i).valueAt(tomoModel.selectedNodeEasting, tomoModel.selectedNodeNorthing);
          }
          
          // the first refractor below the node picks the velocity of the layer above it
          for (int di = 0; di < depths.length; di++) {
            double elevation = elevationGrid[il][xl] - depths[di];
            boolean changedValue = false;
            for (int j = 1; j <= counter && !changedValue; j++) {
              if (elevation >= elevationData[j]) {
                // Example: a weathering velocity of 1800 gives slowness 1000 / 1800 ≈ 0.556 for
                // nodes above the first refractor. Nodes below every refractor take the deepest
                // velocity, velocityData[counter].
                slownessGrid[il][xl][di] = 1000.0F / (float) velocityData[j - 1];
                changedValue = true;
              }
            }
            if (!changedValue) {
              slownessGrid[il][xl][di] = 1000.0F / (float) velocityData[counter];
            }
          }
        }
      }
      
      // The in-memory current model now holds the new slownesses and is saved under the new name
      // before that name is selected.
      project.getTomoModel().save(outputModelName);
      refreshModelList();
      updatingModelList = true;
      modelCombo.selectItem(outputModelName);
      updatingModelList = false;
      refreshModelDisplay();
      
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }

  }
  
  /**
   * Rebuilds both profile panels from the line in profileLineHandler. The map line is shown only
   * when all four world coordinates are nonzero. profileObject is created once per model, with the
   * datum mode taken from the radios, and is recomputed along the current line on every call.
   * Delay-time surfaces are optional overlays, and the readout handler is attached last.
   */
  protected void refreshProfileView(){  
    try{
      profileStack.resetAll();
      RefractionProject project = RefractionProject.getInstance();

      ModelGrid tomoModel = project.getTomoModel();
      if(tomoModel == null)
        return;
      
      double easting1 = profileLineHandler.startWorldX;
      double northing1 = profileLineHandler.startWorldY;
      double easting2 = profileLineHandler.currentWorldX;
      double northing2 = profileLineHandler.currentWorldY;
      if(profileLineHandler.startWorldX != 0.0 && profileLineHandler.startWorldY != 0.0 && profileLineHandler.currentWorldX != 0.0 && profileLineHandler.currentWorldY != 0.0){
        profileMap.profileLineLayer.enabled = true;
        profileMap.profileLineLayer.showMarkers = false;
        profileMap.profileLineLayer.x1 = easting1;
        profileMap.profileLineLayer.y1 = northing1;
        profileMap.profileLineLayer.x2 = easting2;
        profileMap.profileLineLayer.y2 = northing2;
        profileMap.profileLineLayer.lineColor = Color.WHITE;
      }
      
      // profileLength is overwritten by each sampleAt, so it is read right after each call. The
      // first read gives the start position and the second the end.
      tomoModel.sampleAt(easting1, northing1, true, true, true, true);
      double start = tomoModel.profileLength;
      tomoModel.sampleAt(easting2, northing2, true, true, true, true);
      double end = tomoModel.profileLength;
      
      if(profileObject == null){
        System.out.println("Recreate profile object");
        profileObject = tomoModel.createProfile(5);
        if (fixedElevationRadio.isSelected()) {
          profileObject.intDatumType = ProfileObject.IntermediateDatumMode.IntDatumTypeElevation;
          profileObject.intDatumElevation = NumberParser.parseDouble(intermediateElevationField, 0.0, -30000.0, 30000.0);
        }
        else if (fixedVelocityRadio.isSelected()) {
          profileObject.intDatumType = ProfileObject.IntermediateDatumMode.IntDatumTypeVelocity;
          profileObject.intDatumVelocity = NumberParser.parseDouble(intermediateVelocityField, 4000.0, 100.0, 100000.0);
        }
        else if (fixedDepthRadio.isSelected()) {
          profileObject.intDatumType = ProfileObject.IntermediateDatumMode.IntDatumTypeDepth;
          profileObject.intDatumDepth = NumberParser.parseDouble(intermediateDepthField, 100.0, 1.0, 30000.0);
        }
        else if (intermediateColumnRadio.isSelected()) {
          profileObject.intDatumType = ProfileObject.IntermediateDatumMode.IntDatumTypeColumn;
          profileObject.intDatumColumn = intermediateColumnCombo.getSelectedString();
        }
      }
      // Recomputed on every call, so dragging updates the same object in place.
      tomoModel.computeProfileObject(profileObject, easting1, northing1, easting2, northing2, true);
      
      profileObject.setStart((float) start);
      profileObject.setEnd((float) end, 1000.0F);
      
      profileObject.highlightDatum = highlightDatumCheck.isSelected();
      
      // The top panel always shows the profile with code 1000. The lower panel adds it with 1003
      // or 1004, depending on lowerPlotCombo.
      profileStack.getWidget(0).addElement(profileObject, 1000);
      if(lowerPlotCombo.getSelectedIndex() == 0){
        profileStack.getWidget(1).addElement(profileObject, 1003);
        profileStack.setSlotTitle(1, "Node sampling");
      }
      if(lowerPlotCombo.getSelectedIndex() == 1){
        profileStack.getWidget(1).addElement(profileObject, 1004);
        profileStack.setSlotTitle(1, "Constraint");
      }
        
      profileStack.setSlotTitle(0, "Velocity");
      // Only refractor elevation columns 1 to 4 are drawn, each skipped when the shot table lacks it, and every
      // surface goes on both panels.
      if(showDelayTimeCheck.isSelected()){
        for(int i = 1 ; i < 5 ; i++){
          String delayTimeName = ColumnNames.elevationColumn(i);
          if(!project.getShotTable().hasColumn(delayTimeName))
            continue;
          DensitySurface surface = new DensitySurface(delayTimeName, easting1, northing1, easting2, northing2, 100);
          profileStack.getWidget(0).addElement(surface, 1000);
          profileStack.getWidget(1).addElement(surface, 1000);
        }
      }
      
      // The layer type is set before refreshData, so the stack redraws with it.
      profileStack.setLayerType(ViewTransform.LayerType.Normal);
      profileStack.refreshData();
      profileStack.attachEvent(profileObject, TomoReadoutHandler.TomoMode.TomoVNS);
      
      profileMap.composite.getWidget().repaint();     
      
    }catch(Exception ex){
      ErrorLogger.log(ex);
    }
    
  }
  
  /**
   * Shared by both maps and the GridFiller routines. Null means no polygon, and then interpolation
   * and extrapolation stop with a message.
   */
  protected ExclusionPolygon polygon = null;
  
  /**
   * Receives ActionBroadcaster notifications from the handlers and wrapper combos. A location
   * click fills the Detail fields and returns. Other sources fall through, and the method returns
   * before the model load unless the source is modelCombo.
   */
  @Override
  public void onChange(Object source, Object newValue) {
    try {
      if (source == locationHandler) {
        eastingField.setText(Double.toString(locationHandler.worldX));
        northingField.setText(Double.toString(locationHandler.worldY));
        updateProfileFromCoordinates();
        return;
      }
      
      if (source == polygonHandler) {
        // A polygon is built only when the handler has stopped rubber-banding and has committed at
        // least three vertices.
        if (polygonHandler.rubberBanding)
          return;
        if (!polygonHandler.committed)
          return;
        int count = polygonHandler.getPointCount();
        if (polygonHandler.getPointCount() < 3)
          return;
        
        polygon = new ExclusionPolygon();
        // Grey with alpha 192 of 255, so the fill is partly see-through and the grid stays visible
        // beneath it.
        polygon.fillColor = new Color(192, 192, 192, 192);
        polygon.xs = new double[count];
        polygon.ys = new double[count];
        
        for (int i = 0; i < count; i++) {
          polygon.xs[i] = polygonHandler.getVertexX(i);
          polygon.ys[i] = polygonHandler.getVertexY(i);
        }
        
        profileMap.polygonLayer = polygon;
        profileMap.updatePlot();
        mapView.polygonLayer = polygon;
        mapView.updatePlot();
      }
      
      if (source == pickHandler) {
      }
      
      if(source == importTableCombo){
        updateImportColumnLists();
      }
      
      if(source == databaseTableCombo){
        updateDatabaseColumnLists();
      }

      if(source == profileLineHandler){
        // While dragging, the profile is redrawn on every notification. On release only the map is
        // refreshed and the labels updated, truncated to whole units.
        if(profileLineHandler.dragging)
          refreshProfileView();
        else{
          System.out.println("handleGenericObjectListener m_profileLineUEC.Dragging == false");
          profileMap.composite.getWidget().refresh();
          startEastingLabel.setText(Integer.toString((int) profileLineHandler.startWorldX));
          startNorthingLabel.setText(Integer.toString((int) profileLineHandler.startWorldY));
          endEastingLabel.setText(Integer.toString((int) profileLineHandler.currentWorldX));
          endNorthingLabel.setText(Integer.toString((int) profileLineHandler.currentWorldY));
        }
      }
      
      if(source != modelCombo)
        return;
      
      // updatingModelList is raised whenever code selects an item itself, so only user choices
      // reload the model.
      if(!updatingModelList)
        loadSelectedModel();
    }catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }
}
