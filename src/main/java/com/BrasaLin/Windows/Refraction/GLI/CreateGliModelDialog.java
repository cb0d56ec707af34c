/*
 * A modal Swing dialog for picking sample locations on a survey basemap, fitting linear velocity
 * trends on the gathered traces, and then creating a named GLI model. A left click on the basemap
 * runs selectLocation, which loads a gather for the picked point. updateGather then runs a copy of
 * that gather through the processing sequence and shows it in the ensemble display. Trend picks
 * made on the gather come back through onChange. There they are drawn on the velocity-depth plot
 * and committed to the current GLI location. Shared fields such as gather, inverted and
 * locationOverlay carry state between these handlers, and createModel ends the flow by validating
 * the name and disposing the dialog.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.gathers.SparseGatherSet;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.TrendHandler;
import com.BrasaLin.Windows.Java2D.Geometry.GridLines;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Geometry.PointSeries;
import com.BrasaLin.Windows.Java2D.ViewTransform.LayerType;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.survey.alignment.GliLocations;
import com.BrasaLin.alignment.GliModel;
import com.BrasaLin.alignment.SurveyPoint;
import com.BrasaLin.survey.alignment.PolyLine;
import com.BrasaLin.database.Database;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.grid2.GridDefinition2;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class CreateGliModelDialog extends JDialog
   implements ParameterListener, ActionBroadcaster.ChangeListener2, ActionListener, ItemListener {
  /**
   * Set true only by createModel just before dispose; showDialog resets it, so a caller reads it
   * after the modal dialog returns to learn whether a model was made.
   */
  public boolean modelAccepted = false;
  protected Java2D_SimpleComposite composite;
  protected RadioPanel radioPanel;
  protected ComboStringListWrapper comboStringList = new ComboStringListWrapper();
  protected JLabel okayLabel = new JLabel("okay");
  protected JLabel velocityLabel = new JLabel("");
  protected JLabel nameLabel = new JLabel("", JLabel.RIGHT);
  protected JLabel offsetLabel = new JLabel("", JLabel.RIGHT);
  protected JLabel binsLabel = new JLabel("", JLabel.RIGHT);
  protected JLabel coordLabel = new JLabel("", JLabel.RIGHT);
  protected JLabel depthLabel = new JLabel("", JLabel.RIGHT);
  protected JTextField minOffsetField = new JTextField("0");
  protected JTextField velocityField = new JTextField("300");
  protected JTextField depthField = new JTextField("500");
  protected JTextField modelNameField = new JTextField("");
  protected JTextField maxOffsetField = new JTextField("10000");
  protected JButton createButton;
  protected JButton closeButton;
  protected JButton removeAllButton;
  protected JCheckBox precomputedCheckBox;
  protected JComboBox<String> binsComboBox = new JComboBox<>();
  protected RubberBandHandler rotationHandler = new RubberBandHandler();
  protected TrendHandler velocityHandler = new TrendHandler();
  protected ClickConsumer locationHandler;
  protected CursorTrackHandler keyHandler;
  protected Java2D_AxisLocker timeAxisLocker;
  protected Java2D_AxisLocker depthAxisLocker;
  protected Java2D_AxisLocker velocityAxisLocker;
  protected SliderWidget moveoutSlider;
  protected Java2D_VertStackedEnsembleDisplayWidget ensembleDisplay;
  protected Java2D_EnsembleDisplayOptionsWidget ensembleOptions;
  protected Sequence_MainWidget sequenceWidget;
  protected EnsembleSource sequenceRunner;
  protected Java2D_SimpleComposite shotComposite = new Java2D_SimpleComposite(false);
  protected Java2D_SimpleComposite velocityComposite = new Java2D_SimpleComposite(false);
  protected PointLayer shotElevationLayer = null;
  protected PointLayer receiverElevationLayer = null;
  /**
   * World coordinates of the last pick; on 2D grids and sparse gathers they are replaced by the
   * bin centre or gather position actually used.
   */
  protected double selectedX,selectedY;
  /**
   * Result of interpolateVelocity for the last pick, passed as the third value of the new GLI
   * location.
   */
  protected double interpolatedVelocity;
  /**
   * Raw gather loaded for the current pick; it is never processed in place, so the sequence can be
   * rerun on it.
   */
  protected DataSet shotSelection = new DataSet();
  /**
   * Reused buffer that receives a copy of shotSelection before each processing run.
   */
  protected DataSet selectionCopy = new DataSet();
  /**
   * Processed gather shown in the ensemble display; null when there is no selection.
   */
  protected DataSet gather = new DataSet();
  protected PolyLine trendLine = new PolyLine();
  /**
   * Last current location drawn on the velocity plot, compared by reference to detect that the
   * current location changed.
   */
  protected PolyLine locationOverlay = null;
  /**
   * Set false at the start of each trend event and true once a trend is finished; passed to
   * setInverted on the overlays and the trend line.
   */
  protected boolean inverted;
  // gui stuff
  public CreateGliModelDialog() {
    // Order matters here: createLeftPanel builds ensembleOptions, which createGatherPanel hands to
    // the ensemble display. The basemap panel it builds also creates the click and key handlers
    // and the checkbox that loadBasemap reads. The point layers must exist before loadBasemap so
    // they are added.
    try {
      getContentPane().setLayout(new BorderLayout());

      trendLine.editable = false;

      // create the left and right pages
      JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      pane.setLeftComponent(createLeftPanel());
      pane.setRightComponent(createRightPanel());

      // create the point layers
      createPointLayers();

      // load the shot layers
      loadBasemap();

      getContentPane().add(pane, BorderLayout.CENTER);
      setModalityType(ModalityType.APPLICATION_MODAL);
      // Closing the window only hides it, so the same instance can be shown again through
      // showDialog; createModel disposes it instead.
      setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
      setSize(950, 750);
      setTitle("Create new GLI model");
      setLocationRelativeTo(null);
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  protected void loadVersionList() {
    try {
      // Any failure from the project is logged and leaves the combo list unchanged.
      ArrayList list = RefractionProject.getInstance().listVersions();
      comboStringList.setItems(list);
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  public void showDialog() {
    try {
      // Cleared on every showing so an earlier accepted model does not count for this one.
      modelAccepted = false;
      refresh();
      setVisible(true);
      requestFocus();
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  // functions
  protected boolean busy = false;

  protected JComponent createLeftPanel() {
    try {
      // The sequence runner reports changes to onChange, where a status needing an update
      // reprocesses the gather without resetting the view.
      sequenceWidget = new Sequence_MainWidget("LinearTrend", EnsembleSource.RunMode.Interactive);
      sequenceRunner = sequenceWidget.getSequence();
      sequenceRunner.addListener(this);

      // create the display options, select no axes or borders
      LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

      ensembleOptions = new Java2D_EnsembleDisplayOptionsWidget(null);

      ensembleOptions.setFillFlags(false, true);
      ensembleOptions.setApplyClip(true);
      ensembleOptions.selectNoOverlap();

      widget.addComponent(ensembleOptions, 0);
      widget.addSpacing(10);

      LayoutHelper.applyLayout(widget, -2, null, true);

      BitmapCardWidget widget1 = new BitmapCardWidget();
      // Three cards share the left side: the basemap with model inputs, the processing sequence,
      // and the wiggle display options.
      widget1.addCard(ToolbarIcon.Basemap, createBasemapPanel(), "Basemap");
      widget1.addCard(ToolbarIcon.Sequence, sequenceWidget, "Ensemble processing sequence");
      widget1.addCard(ToolbarIcon.Wiggle, widget, "Wiggle display options");

      return widget1;
    } catch (Exception ex) { ErrorLogger.log(ex); return null; }
  }
  protected JComponent createRightPanel() {
    try {
      JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      // The gather panel and velocity panel sit side by side so a trend picked on the gather is
      // shown at once as a velocity-depth line.
      pane.setLeftComponent(createGatherPanel());
      pane.setRightComponent(createVelocityPanel());
      return pane;
    } catch (Exception ex) { ErrorLogger.log(ex); return null; }
  }
  protected JComponent createGatherPanel() {
    try {
      LinearLayoutWidget widget = LinearLayoutWidget.create(0, null);

      LinearLayoutWidget widget1 = widget.addVerticalPanel(0, null, 0);

      timeAxisLocker = new Java2D_AxisLocker("Lock time", "Lock axis ");
      timeAxisLocker.getChangeNotifier().addListener(this);
      widget1.addComponent(timeAxisLocker, 2);

      moveoutSlider =
         new SliderWidget(this, "Apply linear moveout", "Linear moveout correction", 0, 3000.0, 1000.0, 22000.0);
      widget1.addComponent(moveoutSlider, 3);

      ensembleDisplay = new Java2D_VertStackedEnsembleDisplayWidget(1);
      // One plot is created here; trend picks on plot 0 go to velocityHandler, which reports back
      // through onChange.
      ensembleDisplay.setVisiblePlotCount(0, 0);
      ensembleDisplay.headerLevel = 0;
      ensembleDisplay.setHeaderType(HeaderType.TraceHeader);
      ensembleDisplay.setTitle("Trace", "Offset");
      ensembleDisplay.setOptionsWidget(ensembleOptions);

      widget.addComponent(velocityLabel,0);
      widget.addComponent(ensembleDisplay, 10);

      // bind axis changes
      ensembleDisplay.bindEventHandlers();

      // add the trend handler
      ensembleDisplay.setPlotHandler(0, velocityHandler);
      // Trend events drive the velocity label, the red overlay and committing a finished trend to
      // the current location.
      velocityHandler.addListener(this);

      return widget;
    } catch (Exception ex) { ErrorLogger.log(ex); return null; }
  }
  protected JComponent createVelocityPanel() {
    try {
      LinearLayoutWidget widget = LinearLayoutWidget.create(0, null);

      LinearLayoutWidget widget1 = widget.addVerticalPanel(0, null, 0);

      depthAxisLocker = new Java2D_AxisLocker("Lock depth", "Lock axis ");
      // Both lockers notify onChange, which locks the matching axis of the velocity plot and
      // resets its view.
      depthAxisLocker.getChangeNotifier().addListener(this);
      widget1.addComponent(depthAxisLocker, 2);

      velocityAxisLocker = new Java2D_AxisLocker("Lock velocity", "Lock axis ");
      velocityAxisLocker.getChangeNotifier().addListener(this);
      widget1.addComponent(velocityAxisLocker, 2);

      velocityComposite.setColorWidgetVisible(false);
      widget.addComponent(velocityComposite, 10);

      return widget;
    } catch (Exception ex) { ErrorLogger.log(ex); return null; }
  }
  protected JComponent createBasemapPanel() {
    try {
      LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);


      // show the precomputed gathers checkbox if they should exist
      precomputedCheckBox = new JCheckBox("Use precomputed CMP gathers");
      // Sparse gathers are offered only for 3D projects. The checkbox is ticked and enabled only
      // when the sparse gather set reports it is available, so a project without them falls back
      // to loading bins.
      if (RefractionProject.getInstance().is3D()) {
        LinearLayoutWidget widget1 = widget.addVerticalPanel(3, "Sparse CMP gathers", 0);
        widget1.addComponent(precomputedCheckBox, 0);
        widget1.addLabel("Sparse CMP gathers computed under the Sort menu", 0, 0);

        // turn the check box on/off depending on the project status
        SparseGatherSet bins = RefractionProject.getInstance().getSparseGathers();
        precomputedCheckBox.setSelected(bins.isAvailable());
        precomputedCheckBox.setEnabled(bins.isAvailable());
        precomputedCheckBox.addActionListener(this);
      }
      else {
        precomputedCheckBox.setSelected(false);
        precomputedCheckBox.setEnabled(false);
      }

      // create the CREATE button
      createButton = new JButton("Create new GLI model");
      // The create button reaches createModel through actionPerformed.
      createButton.addActionListener(this);
      maxOffsetField.addActionListener(this);
      modelNameField.addActionListener(this);

      // create input parameters
      GridLayoutWidget widget1 = widget.addGrid(0, "Model, Offset", 0);
      widget1.addRow(0, new JLabel("Model name"), modelNameField);
      widget1.addRow(1, new JLabel("Max offset"), maxOffsetField);
      widget1.addRow(2,new JLabel(" "), createButton);

      // bins combo
      LinearLayoutWidget widget2 = widget.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, "Number of bins", 0);
      // Eleven choices in all. Index 0 is one bin, and index k for k = 1 to 10 names 2k+1 bins per
      // side. For example, k = 3 gives "7 x 7 bins" in 3D or "7 bins" in 2D. The selected index
      // itself, not the count, is later passed to the gather loaders.
      binsComboBox.addItem("1 bin");
      if (RefractionProject.getInstance().is3D()) {
        for (int i=1; i<11; ++i) {
          int i1 = 2 * i + 1;
          String s = String.format("%d x %d bins", i1, i1);
          binsComboBox.addItem(s);
        }
      }
      else {
        for (int i=1; i<11; ++i) {
          String s = String.format("%d bins", (2*i+1));
          binsComboBox.addItem(s);
        }
      }
      // Index 1 preselects "3 x 3 bins" in 3D or "3 bins" in 2D.
      binsComboBox.setSelectedIndex(1);
      widget2.addComponent(binsComboBox,10);


      widget.addLabel("Left-click to add/select location", 2, 0);
      widget.addLabel("Press \"r\" to remove nearest location", 2, 0);

      // create the basemap
      shotComposite.setAxesVisible(false, false);
      shotComposite.setColorWidgetVisible(true);

      widget.addComponent(shotComposite, 10);

      LinearLayoutWidget widget3 = widget.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);
      removeAllButton = widget3.addButton("Remove all", this, 0);
      widget3.addSpacing(10);

      // add handlers
      locationHandler = new ClickConsumer(MouseEvent.BUTTON1);
      // Both handlers are only attached to the basemap widget in loadBasemap, which must run after
      // this panel exists.
      locationHandler.addListener(this);
      keyHandler = new CursorTrackHandler();
      keyHandler.addListener(this);

      return widget;
    } catch (Exception ex) { ErrorLogger.log(ex); return null; }
  }
  /**
   * Builds a black plus-marker layer from one geometry table, reading only rows not flagged
   * killed; on any failure it logs and returns null.
   */
  protected PointLayer createPointLayer(String tableName, String xField, String yField) {
    try {
      PointLayer layer = new PointLayer();

      // get the IDs of the points that are not killed
      String IDs = tableName + "ID";
      // The ID column name is the table name plus "ID", so the table "Shot" selects ShotID along
      // with the two coordinate fields.
      String query = String.format("SELECT  %s, %s, %s FROM %s WHERE KILLED = FALSE", xField, yField, IDs, tableName);
      layer.setTable(getDatabase().queryTable(tableName, query, ColumnNames.DEFAULT));
      layer.drawGeometry = false;
      layer.color = Color.BLACK;
      layer.markerShape = MarkerShape.Plus;
      layer.showLabels = false;
      layer.visible = true;
      layer.markerSize = 3;
      layer.setXFieldName(xField);
      layer.setYFieldName(yField);
      return layer;
    } catch (Exception ex) { ErrorLogger.log(ex); return null; }
  }
  /**
   * Returns null after logging when the project cannot supply the geometry database; callers then
   * fail inside their own try block.
   */
  protected Database getDatabase() {
    try {
      return RefractionProject.getInstance().getGeometryDatabase();
     } catch (Exception ex) { ErrorLogger.log(ex); return null; }
  }
  /**
   * Shows an error dialog and returns false at the first failed check. The checks are: a missing
   * name, fewer than two characters after sanitizing, a model folder of that name already under
   * the project's model root, and the reserved name "ShotRecStacks" in any letter case.
   */
  protected boolean validateModelName() {
    try {
      // get the name
      String modelName = modelNameField.getText();
      if (modelName == null) {
        JOptionPane.showMessageDialog(null,
           "Please enter a name",
           "Cannot create model",
           JOptionPane.ERROR_MESSAGE);

        return false;
      }

      // The sanitized text is written back to the field, so createModel later reads exactly the
      // name that passed these checks.
      modelName = NumberFormatter.sanitize(modelName, true);
      modelNameField.setText(modelName);

      if (modelName.length() < 2) {
        JOptionPane.showMessageDialog(null,
           "The name must have at least two characters",
           "Cannot create model",
           JOptionPane.ERROR_MESSAGE);

        return false;
      }

      // Duplicate names are caught by looking for an existing model folder, not by asking the
      // project for a list of models.
      if (FileUtils.exists(RefractionProject.getInstance().getModelRootPath() + "/" + modelName)) {
        JOptionPane.showMessageDialog(null,
           "Model with that name already exists",
           "Cannot create model",
           JOptionPane.ERROR_MESSAGE);

        return false;
      }

      if (modelName.equalsIgnoreCase("ShotRecStacks")) {
        JOptionPane.showMessageDialog(null,
           "Invalid name",
           "Cannot create model",
           JOptionPane.ERROR_MESSAGE);
        return false;
      }
      return true;
    } catch (Exception ex) { ErrorLogger.log(ex); return false; }
  }
  /**
   * Nothing is created unless validation passes; on success the model becomes the project's
   * current model before the dialog closes.
   */
  protected void createModel() {
    try {
      if (!validateModelName()) return;

      String modelName = modelNameField.getText();

      // create the model
      GliModel model = new GliModel();
      // The name read here is the sanitized one stored in the field by validateModelName.
      model.initializeFromSurvey(modelName);

      // add the model to the project
      RefractionProject.getInstance().setCurrentModel(model);
      modelAccepted = true;

      dispose();
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  /**
   * True only when both the WaterDepth and PointDepth columns are present; any exception counts as
   * false.
   */
  protected boolean hasDepthColumns(DataTable table) {
    try {
      if (!table.hasColumn("WaterDepth")) return false;
      if (!table.hasColumn("PointDepth")) return false;
      return true;
    } catch (Exception ex) { ErrorLogger.log(ex); return false; }
  }
  /**
   * Depth data counts as present only when the shot table and the receiver table both carry the
   * two depth columns.
   */
  protected boolean hasDepthData() {
    try {

      // get the shot and receiver tables
      RefractionProject project = RefractionProject.getInstance();
      DataTable shots = project.getShotTable();
      DataTable receivers = project.getReceiverTable();

      if (!hasDepthColumns(shots)) return false;
      if (!hasDepthColumns(receivers)) return false;

      return true;
    } catch (Exception ex) { ErrorLogger.log(ex); return false; }
  }
  /**
   * Rebuilds all three views in order: basemap, gather display, then the velocity plot without the
   * trend and without forcing the overlay to be recomputed.
   */
  protected void refresh() {
    try {
      // load the basemap
      loadBasemap();

      // update the gather display
      updateEnsembleDisplay();

      // plot the model
      plotVelocityModel(false,false);
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  /**
   * Rebuilt from scratch on each call, so the layers and handlers shown always match the current
   * checkbox state and location list.
   */
  public void loadBasemap() {
    try {

      Java2D_Widget widget = shotComposite.getWidget();
      widget.clearElements();
      widget.clearEventHandlers();

      // add the layers
      if (shotElevationLayer != null) widget.addElement(shotElevationLayer, -9999);
      if (receiverElevationLayer != null) widget.addElement(receiverElevationLayer, -9999);

      // add the precomputed gathers if we should
      if (precomputedCheckBox != null && precomputedCheckBox.isSelected()) {
        // Sparse gather positions are drawn only when the precomputed option is ticked and the set
        // is not empty.
        SparseGatherSet bins = RefractionProject.getInstance().getSparseGathers();
        if (bins.size() > 0) widget.addElement(new PointSeries(bins), -9999);
      }

      // add the stations
      widget.addElement(RefractionProject.getInstance().getGliLocations(),-9999);

      // The basemap layer type is set before resetView so the view is fitted to the newly added
      // elements.
      widget.getTransform().setLayerType(LayerType.Basemap);
      widget.resetView();

      // add the handlers
      widget.clearEventHandlers();
      // Handlers are cleared again before the click and key handlers are attached, so repeated
      // reloads leave one of each instead of stacking them.
      widget.updateDrag();
      widget.addEventHandler(locationHandler);
      widget.addEventHandler(keyHandler);
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  /**
   * Redraws the velocity-depth plot with grid lines and the current GLI location; drawTrend adds
   * the trend line taken from the trend handler, and recomputeOverlays forces the location overlay
   * to be set up again.
   */
  public void plotVelocityModel(boolean drawTrend, boolean recomputeOverlays) {
    try {
      GliLocations locations = RefractionProject.getInstance().getGliLocations();
      Java2D_Widget widget = velocityComposite.getWidget();
      velocityComposite.setXAxisLabel("Velocity");
      velocityComposite.setYAxisLabel("Depth");

      GridLines gridLines = new GridLines();
      gridLines.showHorizontal = true;
      gridLines.showVertical = true;

      widget.clearElements();
      widget.addElement(gridLines, 2000);

      // add the overlays
      if (recomputeOverlays || locationOverlay != locations.getCurrent()) {
        // The overlay is set up again only when forced or when the current location is a different
        // object, so an unchanged location keeps its colour and inverted state.
        locationOverlay = locations.getCurrent();
        if (inverted) {
          int i = 0;
        }
        if (locationOverlay != null) {
          locationOverlay.setInverted(inverted);
          // The red colour marks a location that already holds a committed trend.
          if (locationOverlay.hasPoints()) locationOverlay.color = Color.RED;
        }
      }
      // The overlay is added on every redraw, because clearElements above removes it each time.
      if (locationOverlay != null) widget.addElement(locationOverlay, 2001);


      // drawPolyline fills trendLine from the handler's state, and the line is added only when
      // that yields points.
      if (drawTrend) {
        velocityHandler.drawPolyline(trendLine, true);
        trendLine.setInverted(inverted);

        // add the trend
        if (trendLine.hasPoints()) widget.addElement(trendLine, 2000);
      }

      // The inverted layer type is applied before resetView so the fitted view uses the flipped
      // depth axis.
      widget.getTransform().setLayerType(LayerType.Inverted);
      widget.resetView();
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  /**
   * Loads a gather at the last left-click position, then adds a GLI location there with the
   * interpolated value and a starting depth. Three loading paths are used. Precomputed sparse
   * gathers take the nearest gather. 3D projects load by inline and crossline. 2D projects load
   * the CDP gather of the grid cell.
   */
  public void selectLocation() {
    try {

      // get the location
      selectedX = locationHandler.worldX;
      selectedY = locationHandler.worldY;

      // load the gather
      if (!precomputedCheckBox.isSelected()) {
        // The grid's locate call sets inlineIndex and crosslineIndex, which are read right after
        // it to load the binned gather.
        if (RefractionProject.getInstance().is3D()) {
          Grid grid = RefractionProject.getInstance().getGrid();
          grid.locate(locationHandler.worldX, locationHandler.worldY);
          int selectedIndex = binsComboBox.getSelectedIndex();

          shotSelection.clear(false);
          RefractionProject.getInstance().loadInlineCrossline(shotSelection, grid.inlineIndex,grid.crosslineIndex, selectedIndex, true);
        }
        else {
          GridDefinition2 gridDef = RefractionProject.getInstance().getGridDefinition();
          int binIndex = gridDef.toCell(locationHandler.worldX, locationHandler.worldY);
          int selectedIndex = binsComboBox.getSelectedIndex();

          // The pick snaps to the cell centre, so a click anywhere in a cell gives the same
          // location coordinates.
          selectedX = gridDef.cellX(binIndex);
          selectedY = gridDef.cellY(binIndex);

          shotSelection.clear(false);
          RefractionProject.getInstance().loadCdpGather(shotSelection, binIndex, selectedIndex, true);
        }
      }
      else {
        // The nearest precomputed gather is used, and its own position replaces the click. Headers
        // are attached and the traces sorted by offset so it matches the layout of the loaded
        // gathers.
        SparseGatherSet bins = RefractionProject.getInstance().getSparseGathers();
        bins.loadNearest(locationHandler.worldX, locationHandler.worldY, shotSelection);
        selectedX = bins.selectedX;
        selectedY = bins.selectedY;

        RefractionProject.getInstance().attachHeaders(shotSelection,true,true);
        RefractionProject.getInstance().sortByOffset(shotSelection);
      }

      // create the layer
      GliLocations locations = RefractionProject.getInstance().getGliLocations();
      // The starting depth is 300, or 1000 when the project is flagged large scale.
      double depth = 300.0;
      if (RefractionProject.getInstance().isLargeScale()) depth = 1000.0;

      // interpolate the elevation
      interpolatedVelocity = interpolateVelocity(selectedX, selectedY);
      int i = 0;
      // addLocation makes the new point current, which the moveout copy and updateGather below
      // rely on.
      locations.addLocation(selectedX, selectedY, interpolatedVelocity, depth);
      int i1 = 0;


      // The new location stores the moveout settings the gather is shown with, so its picks can be
      // read with the same correction.
      if (locations.getCurrent() != null) {
        locations.getCurrent().timeCorrected = moveoutSlider.isChecked();
        locations.getCurrent().timeScale = moveoutSlider.getValue();
      }

      // process a copy of the gather
      updateGather(true);

      // redraw
      Java2D_Widget widget = shotComposite.getWidget();
      // The basemap is repainted so the added location marker shows.
      widget.resizeTransform();
      widget.repaint();
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  // inverse distance weighing
  protected double interpolateVelocity(double x, double y) {
    // Inverse-distance weighted average of the Elevation column over all unkilled shots and
    // receivers, using weight 1 / (1 + d^4), where d is the horizontal distance to the point. A
    // station at distance 1 gets weight 0.5; one at distance 10 gets 1 / 10001. Nearby stations
    // therefore dominate the result.
    try {
      // get the shot location
      double Vint = 0.0;
      // Starting the weight sum at 1e-50 keeps the division finite when every row is killed or the
      // tables are empty; the result is then 0.0.
      double sumWeights = 1e-50;
      DataTable shots = RefractionProject.getInstance().getShotTable();
      DataTable recs = RefractionProject.getInstance().getReceiverTable();

      // get the data
      int xShotIndex = shots.getColumnIndex("Easting");
      int yShotIndex = shots.getColumnIndex("Northing");
      int zShotIndex = shots.getColumnIndex("Elevation");

      int xRecIndex = recs.getColumnIndex("Easting");
      int yRecIndex = recs.getColumnIndex("Northing");
      int zRecIndex = recs.getColumnIndex("Elevation");

      // Rows flagged in the Killed column are skipped in both loops.
      int shotKillIndex = shots.getColumnIndex("Killed");
      int recKillIndex = recs.getColumnIndex("Killed");

      // weigh by shots
      for (int i=0; i<shots.getRowCount(); ++i) {
        if (!shots.getBoolean(i, shotKillIndex)) {
          double x1 = shots.getDouble(i, xShotIndex);
          double y1 = shots.getDouble(i, yShotIndex);
          double z1 = shots.getDouble(i, zShotIndex);

          double dx = x - x1;
          double dy = y - y1;
          double r2 = dx * dx + dy * dy;

          // inverse distance weight
          double weight = 1 / (1 + r2 * r2);
          // r2 is the squared distance, so r2 * r2 is the fourth power of the distance.
          Vint += weight * z1;
          sumWeights += weight;
        }
      }

      // add the receivers too
      for (int i=0; i<recs.getRowCount(); ++i) {
        // Receivers are weighted the same way as shots, so both station sets feed one average.
        if (!recs.getBoolean(i, recKillIndex)) {
          double x1 = recs.getDouble(i, xRecIndex);
          double y1 = recs.getDouble(i, yRecIndex);
          double z1 = recs.getDouble(i, zRecIndex);

          double dx = x - x1;
          double dy = y - y1;
          double r2 = dx * dx + dy * dy;

          // inverse distance weight
          double weight = 1 / (1 + r2 * r2);
          Vint += weight * z1;
          sumWeights += weight;
        }
      }

      // interpolate
      Vint /= sumWeights;
      // A value of 0.0 is also returned after an exception is logged.
      return Vint;
    } catch (Exception ex) { ErrorLogger.log(ex); return 0.0; }
  }
  /**
   * Processes a copy of the raw selection through the sequence, applies linear moveout, and then
   * updates the display. A reprocess call rebuilds the display completely, resetting viewport,
   * scale and overlay; otherwise only the plot data is replaced and the current view is kept.
   */
  protected void updateGather(boolean reprocess) {
    try {
      // Without a selection the gather becomes null, and applyMoveout then returns without change.
      if (shotSelection == null) {
        gather = null;
      }
      else {
        // process a copy of the selection
        shotSelection.copyTo(selectionCopy);
        // Processing a copy leaves shotSelection raw, so a later change to the sequence starts
        // again from unprocessed traces.
        gather = sequenceRunner.process(selectionCopy);
      }

      // apply moveout
      applyMoveout();

      // update the display. If we reprocessed the ensemble, we should reprocess the image
      if (reprocess) {
        // A new pick or a removal needs the full rebuild, so the viewport and the current-location
        // overlay are set again.
        updateEnsembleDisplay();
      }
      else {
        // the processed gather is a new set, so it is handed to the display first
        ensembleDisplay.setData(0, gather);
        ensembleDisplay.revalidatePlots();
      }
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  /**
   * When the slider is checked, each trace's start time is set to -1000 * offset / slider value.
   * An offset of 1500 with a value of 3000 gives -500. The start time is assigned, not shifted, so
   * repeated calls do not add up.
   */
  protected void applyMoveout() {
    try {
      // Nothing is done when there is no gather or its trace header lacks an Offset field.
      if (gather == null) return;
      if (!gather.getHeaderInfo().hasField("Trace","Offset")) return;

      // get the offset
      int offsetID = gather.getHeaderInfo().getFieldIndex("Trace","Offset");

      // shift each trace by offset / velocity
      if (moveoutSlider.isChecked()) {
        double v = moveoutSlider.getValue();
        for (int i=0; i<gather.getTraceCount(); ++i) {
          gather.getTrace(i).getSamples().setStartTime(0.0F - (float)(1000.0 * (gather.getTrace(i).getHeader().getDouble(offsetID) / v)));
        }
      }
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  // update the gather display
  public void updateEnsembleDisplay() {
    // Resets the gather plot completely: viewport from the max offset field, fresh data and scale,
    // and the current location as an overlay.
    try {
      // set the trace range
      double maxOffset = NumberParser.parseDouble(maxOffsetField, 2000.0, 10.0, 22000.0);

      // The Y viewport spans from 0 to the parsed max offset, so traces at larger offsets fall
      // outside the view.
      ensembleDisplay.setViewportY(true, 0.0, maxOffset);

      // set the data and clear the scale
      ensembleDisplay.setData(0, gather);
      // The scale is set again each time the data is replaced, so an earlier gather's scale is not
      // carried over.
      ensembleDisplay.setScale(0, true, 0.0,0.0, true, 0.0, 0.0);
      ensembleDisplay.drawAll();

      GliLocations locations = RefractionProject.getInstance().getGliLocations();
      // The overlay takes the same inverted state as the velocity plot, so both show the current
      // trend the same way up.
      if (locations.getCurrent() != null) {
        locations.getCurrent().setInverted(inverted);
        ensembleDisplay.addOverlayAt(0, locations.getCurrent(), 1000);
      }
      ensembleDisplay.updateView();
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  /**
   * The two elevation layers are created once, when the dialog is built, and loadBasemap adds them
   * again on every reload.
   */
  public void createPointLayers() {
    try {

      // create the survey elevation layers
      shotElevationLayer = SurveyTools.createLabelledPointLayer("Shot","Elevation");
      receiverElevationLayer = SurveyTools.createLabelledPointLayer("Receiver","Elevation");
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  /**
   * Handles change events from every registered source, checked by identity. Trend, rotation and
   * key events fall through to the last check, which returns for any source other than the click
   * handler, so only a left click reaches selectLocation.
   */
  public void onChange(Object source, Object content) {
    try {
      GliLocations locations = RefractionProject.getInstance().getGliLocations();

      // get the selected line
      if (source == velocityHandler) {
        // The label is cleared and inverted reset on every trend event, so only a finished trend
        // leaves the overlays inverted.
        velocityLabel.setText(" ");
        inverted = false;
        // While a trend is highlighted, an invalid pick shows the handler's message in red. A
        // valid one shows the velocity truncated to an integer, so 2999.7 reads as 2999.
        if (velocityHandler.highlighted) {
          if (!velocityHandler.isValid()) {
            velocityLabel.setForeground(Color.RED);
            velocityLabel.setText(velocityHandler.getMessage());
          }
          else {
            velocityLabel.setForeground(Color.BLUE);
            String s = String.format("Current velocity = %d", (int)velocityHandler.getVelocity());
            velocityLabel.setText(s);
          }
          plotVelocityModel(true, false);
        }
        // A finished trend is drawn into the current location, the handler is reset for the next
        // pick and the location is committed. Both plots are then redrawn with overlays
        // recomputed; without a current location only the redraw happens.
        if (velocityHandler.finished) {
          inverted = true;
          if (locations.getCurrent() != null) {
            velocityHandler.drawPolyline(locations.getCurrent(), false);
            velocityHandler.reset();
            locations.commitCurrent();
          }
          plotVelocityModel(false, true);
          updateEnsembleDisplay();
        }
      }
      // update the display options
      if (source == comboStringList) {
        // Events from the version list change nothing here.
        return;
      }
      // show the rotation angle in degrees
      if (source == rotationHandler) {
        // Converts radians to degrees; an angle of pi/2 writes 90.0 to the field before everything
        // is refreshed.
        double degrees = 180.0 * rotationHandler.angle / Math.PI;
        minOffsetField.setText(Double.toString(degrees));
        refresh();
      }
      // check if we should change the depth axis
      if (source == depthAxisLocker) {
        // Each axis locker reads its own lock state and limits and returns at once, since no later
        // branch applies.
        velocityComposite.getWidget().getTransform().lockYAxis(depthAxisLocker.isLocked(),depthAxisLocker.getMin(),depthAxisLocker.getMax());
        velocityComposite.getWidget().resetView();
        return;
      }
      // check if we should change the velocity axis
      if (source == velocityAxisLocker) {
        velocityComposite.getWidget().getTransform().lockXAxis(velocityAxisLocker.isLocked(),velocityAxisLocker.getMin(),velocityAxisLocker.getMax());
        velocityComposite.getWidget().resetView();
        return;
      }
      // check if we should change the time axis
      if (source == timeAxisLocker) {
        // The time locker fixes the gather plot's X viewport rather than a velocity plot axis.
        ensembleDisplay.setViewportX(timeAxisLocker.isLocked(),timeAxisLocker.getMin(),timeAxisLocker.getMax());
        return;
      }
      // apply change to the sequence, recompute the ensemble
      if (source == sequenceRunner) {
        // Sequence changes reprocess the gather but keep the current view, and only when the
        // runner's status asks for an update.
        if (sequenceRunner.status.needsUpdate) updateGather(false);
        return;
      }
      // remove the location nearest the cursor if the user presses "r", then reload the basemap
      if (source == keyHandler) {
        // Only the "r" key acts. The location nearest the cursor is removed, measured through the
        // basemap transform, and the basemap is rebuilt so its marker disappears.
        if (keyHandler.keyCode == KeyEvent.VK_R) {
          SurveyPoint current = locations.getCurrent();
          locations.removeNearest(shotComposite.getWidget().getTransform(), keyHandler.mouseX, keyHandler.mouseY);
          // A removed current location takes its gather with it, as with "Remove all".
          if (current != null && locations.getCurrent() == null) {
            shotSelection.clear(true);
            updateGather(true);
          }
          loadBasemap();
          shotComposite.getWidget().repaint();
        }
      }
      // Any remaining source other than the click handler stops here.
      if (source != locationHandler) return;
      selectLocation();
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  public void itemStateChanged(ItemEvent event) {

  }

  @Override
  public void onChanged(Object source) {
    try {
      // Slider changes are copied to the trend handler and the current location, so new picks and
      // stored locations use the same moveout as the displayed gather. The gather is then
      // reprocessed without resetting the view.
      if (source == moveoutSlider) {

        // link the variables of the trend handler to the moveoutSlider
        velocityHandler.timeCorrected = moveoutSlider.isChecked();
        velocityHandler.timeScale = moveoutSlider.getValue();

        // correct the trace
        GliLocations locations = RefractionProject.getInstance().getGliLocations();
        // Without a current location only the trend handler and the display take the new setting.
        if (locations.getCurrent() != null) {
          locations.getCurrent().timeCorrected = moveoutSlider.isChecked();
          locations.getCurrent().timeScale = moveoutSlider.getValue();
        }

        // update the image
        updateGather(false);
      }
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
  @Override
  public void actionPerformed(ActionEvent ae) {
    // Each branch returns after handling its source, so one event runs one action.
    try {
      if (ae.getSource() == minOffsetField) {
        refresh();
        return;
      }

      if (ae.getSource() == velocityField) {
        refresh();
        return;
      }

      if (ae.getSource() == depthField) {
        refresh();
        return;
      }

      // close the dialog
      if (ae.getSource() == closeButton) {
        dispose();
        return;
      }


      // create the model
      if (ae.getSource() == createButton) {
        // createModel disposes the dialog only when the model is created; a failed validation
        // leaves the dialog open for another name.
        createModel();
        return;
      }
      // remove all the locations
      if (ae.getSource() == removeAllButton) {
        // Clearing all locations also empties the raw selection, so the gather display and basemap
        // are rebuilt with nothing picked.
        RefractionProject.getInstance().getGliLocations().removeAll();
        shotSelection.clear(true);
        updateGather(true);
        loadBasemap();
        return;
      }
    } catch (Exception ex) { ErrorLogger.log(ex); }
  }
}
