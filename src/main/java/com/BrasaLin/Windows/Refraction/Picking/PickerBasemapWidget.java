/*
 * Builds a Swing panel around a Java2D map that plots shot and receiver positions from the
 * project's geometry database, and turns mouse input into selections, drags and an exclusion
 * polygon. refresh rebuilds every plotted layer from database queries, using the current
 * AssignmentMode, the value column picked in the elevation combo and the check boxes.
 * updateMouseHandlers swaps the active mouse handler according to the mouse-mode combo. Handler
 * callbacks arrive in onChange, which passes results to weakly held Listener objects or to the
 * global Broadcaster, and project-wide geometry, kill, polygon or version broadcasts trigger a
 * rebuild. Mouse-mode changes only take effect after setMode has run once, because the updating
 * flag starts true and only setMode clears it.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.Broadcaster.BroadcastListener;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.Data.gathers.SparseGatherSet;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.Windows.Java2D.ElementEntry;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform.LayerType;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragLineHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Selector;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Java2D.Geometry.PointSeries;
import com.BrasaLin.Windows.Java2D.Geometry.ShotReceiverOverlay;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Basemap of shots and receivers. Handles selection, dragging and the definition of the polygon.
 */
public class PickerBasemapWidget extends LinearLayoutWidget implements ChangeListener2, BroadcastListener, ActionListener, ItemListener {

  /**
   * Returns the same DataSet instance that sparse clicks refill in place in onChange, so a caller
   * holding it sees later reloads through this reference.
   */
  public DataSet getSelection() {
    return selection;
  }

  /**
   * Receives the results of map interaction: onChange calls these methods on each listener still
   * reachable. Selections come from the click or selector handler, and the dragged/dropped pairs
   * carry the drag handler's end point in world coordinates.
   */
  public interface Listener {
    void setSelection(DataSet selection);

    void setSelectedBin(int index);

    void setSelectedCmp(int row, int col);

    void setActiveShot(int shot);

    void setActiveShotDepth(int shot, int keyIndex);

    void onReceiverDragged(double x, double y);

    void onReceiverDropped(double x, double y);

    void setActiveReceiver(int receiver);

    void onShotDragged(double x, double y);

    void onShotDropped(double x, double y);
  }

  protected JButton reloadButton;
  /**
   * Chooses the value column used to colour markers; its item list comes from reloadElevationNames
   * and a change comes back to onChange with the combo as sender.
   */
  protected ComboStringListWrapper elevationCombo = new ComboStringListWrapper("Elevation");
  /**
   * Null until a column list is loaded for the current mode; while null, refresh falls back to the
   * Elevation column and onElevationChanged does nothing.
   */
  protected ArrayList<String> elevationNames = null;
  protected JCheckBox popupCheck = new JCheckBox("Show popup list of nearby shots/receivers");
  /**
   * Its selected index drives updateMouseHandlers: 0 selects, 1 draws the polygon, and 2 drags,
   * which exists only after setMode in Shot or Receiver mode.
   */
  protected JComboBox<String> mouseModeCombo = new JComboBox<>();
  /**
   * While true, itemStateChanged ignores combo events; it starts true and only setMode clears it,
   * after it has rebuilt the combo items.
   */
  protected boolean updating = true;
  /**
   * Listeners are held weakly, so one nobody else references may be collected; notification loops
   * skip cleared references.
   */
  protected ArrayList<java.lang.ref.WeakReference<PickerBasemapWidget.Listener>> listeners = new ArrayList<>();
  protected com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite basemap;
  protected AssignmentMode mode = AssignmentMode.Shot;
  protected JButton clearPolygonButton;
  protected JButton reloadPlotButton;
  /**
   * Set by refresh and left null when the current mode builds no such layer; the selector target
   * and click hit tests read them.
   */
  protected PointLayer shotLayer = null;
  protected PointLayer receiverLayer = null;
  /**
   * True when the axes are Easting/Northing; it gates the polygon layer, the basemap transform and
   * the grid and sparse lookups on click.
   */
  protected boolean basemapMode = false;
  /**
   * The four handlers are created lazily by updateMouseHandlers and reused across rebuilds, so
   * each registers this widget as listener only once.
   */
  protected com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer pointHandler;
  protected com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Selector selectorHandler;
  protected com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments polygonHandler;
  protected com.BrasaLin.Windows.Java2D.UserEventHandler.DragLineHandler dragHandler;
  protected CursorTrackHandler eventHandler = null;
  /**
   * Draws the highlight and selection over the layers; refresh re-adds it after them, and its data
   * is what the drag handler loads.
   */
  protected ShotReceiverOverlay shotReceiverOverlay = new ShotReceiverOverlay();
  protected JCheckBox overlayCheck = new JCheckBox("Overlay");
  protected JCheckBox recCheck = new JCheckBox("Rec");
  protected JCheckBox movedCheck = new JCheckBox("Moved");
  protected JCheckBox errorCheck = new JCheckBox("Error");
  /**
   * Shared target for sparse gather lookups, refilled in place by each sparse click.
   */
  protected DataSet selection = new DataSet();

  /**
   * Builds the control grid and the map, then loads column names, builds layers and installs mouse
   * handlers in that order, since refresh reads the column list and the handlers need the built
   * layers. It ends by subscribing to global broadcasts; an exception is logged and leaves the
   * panel partly built.
   */
  public PickerBasemapWidget(Listener listener) {
    super(Orientation.Vertical, 0, null);

    try {
      listeners.add(new java.lang.ref.WeakReference<>(listener));

      final LinearLayoutWidget controlsPanel = LinearLayoutWidget.create(0, null);

      controlsPanel.addComponent(overlayCheck, 0);
      controlsPanel.addComponent(recCheck, 0);
      controlsPanel.addComponent(errorCheck, 0);
      controlsPanel.addComponent(movedCheck, 10);

      // All four display options start switched on, and each toggle goes to actionPerformed.
      errorCheck.setSelected(true);
      errorCheck.addActionListener(this);
      overlayCheck.setSelected(true);
      overlayCheck.addActionListener(this);
      recCheck.setSelected(true);
      recCheck.addActionListener(this);
      movedCheck.setSelected(true);
      movedCheck.addActionListener(this);

      final GridLayoutWidget controlPanel = addGrid(0, 0);

      int row = 0;
      int col = 0;

      // Row 0 holds plot reload and the option boxes, row 1 column reload and the value combo, row
      // 2 polygon clearing and the mouse mode.
      reloadPlotButton = controlPanel.addButton("Reload plot", this, row, col);
      controlPanel.addCell(controlsPanel, row, 1, 0, 0);
      row++;

      reloadButton = controlPanel.addButton("Reload", this, row, col);
      controlPanel.addCell(elevationCombo, row, 1, 0, 10, 1, 2);
      row++;

      // onChange handles a sender equal to the combo by rebuilding the plot with refresh(false).
      elevationCombo.getBroadcaster().addListener(this);

      clearPolygonButton = controlPanel.addButton("Clear polygon", this, row, col);
      controlPanel.addCell(mouseModeCombo, row, 1, 0, 10, 1, 2);
      row++;

      // These generic labels are replaced by mode-specific ones when setMode runs.
      mouseModeCombo.addItem("Select");
      mouseModeCombo.addItem("Define the polygon");
      mouseModeCombo.setSelectedIndex(0);
      mouseModeCombo.addItemListener(this);

      basemap = new com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite(true);
      basemap.setScrollBarsVisible(false, false);
      basemap.setAxesVisible(true, true);

      popupCheck.setSelected(false);
      popupCheck.addActionListener(this);

      addComponent(popupCheck, 0);

      com.PecosCore.util.LayoutHelper.applyLayout(this, -2, null, true);

      addComponent(basemap, 10);

      // Column names must exist before refresh so it can take the value column from the combo
      // instead of the Elevation default.
      reloadElevationNames();

      refresh(true);
      updateMouseHandlers();

      // Project-wide events are handled in onBroadcast.
      Broadcaster.getInstance().addListener(this);

    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Stores a cursor tracker and reinstalls handlers at once, so the tracker is added ahead of the
   * mode-specific handler; passing null drops it on that rebuild.
   */
  public void setEventHandler(CursorTrackHandler eventHandler) {
    try {
      this.eventHandler = eventHandler;

      updateMouseHandlers();
    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Sets whether the sources/receivers can be dragged.
   */
  public void setDragEnabled(boolean isEditable) {
    try {
      // Only sets the overlay flag; no repaint or handler rebuild follows.
      shotReceiverOverlay.dragEnabled = isEditable;
    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void onBroadcast(BroadcastEvent event, Object sender, Object args) {
    try {

      boolean refresh = false;

      if(event == BroadcastEvent.ProjectPolygonModified
        || event == BroadcastEvent.ProjectVersionChanged
        || event == BroadcastEvent.ReceiverGeometryChanged
        || event == BroadcastEvent.ShotGeometryChanged
        || event == BroadcastEvent.ShotKilled
        || event == BroadcastEvent.ReceiverKilled
        ) {
        refresh = true;
      }

      if(refresh) {
        refresh(false);
      }
    }
    catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Locks the map view for a later popViewState; a failure here is swallowed without logging.
   */
  public void pushViewState() {
    try {
      getBasemap().lockView();
    } catch(Exception ex) {

    }
  }

  /**
   * Unlocks the view locked by pushViewState; failures are swallowed silently.
   */
  public void popViewState() {
    try {
      getBasemap().unlockView();
    } catch(Exception ex) {

    }
  }

  /**
   * Moves the map view so the given easting and northing sit at its centre.
   */
  public void centerOn(double easting, double northing) {
    try {
      // Both centre coordinates are set on the transform before a single repaint.
      getBasemap().getWidget().getTransform().setCenterX(easting);
      getBasemap().getWidget().getTransform().setCenterY(northing);
      getBasemap().getWidget().repaint();
    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }


  /**
   * Null is ignored; a listener added twice is stored twice and notified twice.
   */
  public void addListener(Listener listener) {
    try {
      if(listener != null) {
        listeners.add(new java.lang.ref.WeakReference<>(listener));
      }
    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Returns null after logging if the project lookup throws, and the query in buildLayer then
   * fails and is logged there.
   */
  protected Database getDataSource() {
    try {
      return RefractionProject.getInstance().getGeometryDatabase();
    } catch(Exception ex) {
      ErrorLogger.log(ex);
      return null;
    }
  }

  /**
   * Queries a table's non-killed rows into a point layer. With a value column the layer is
   * colour-coded filled squares that also carry InitialEasting/InitialNorthing, plus GeomErr_Dist
   * and GeomErr_Az when the table has them and Error is ticked. Without a value column it is a
   * plain light-grey plus layer. Returns null if any step throws.
   */
  protected PointLayer buildLayer(String tableName, String xColumnName, String yColumnName, String valueColumnName)
  {
    try {
      final PointLayer layer = new PointLayer();

      // For the Shot table this gives ShotID, read alongside the coordinates.
      final String idName = tableName + "ID";

      layer.applyDefaults();

      layer.drawError = false;

      final RefractionProject project = RefractionProject.getInstance();

      boolean hasError = false;

      // Only the Shot and Receiver tables are checked for error columns; any other name leaves
      // hasError false.
      if(tableName.equalsIgnoreCase("Shot")) {
        hasError = project.getShotTable().hasColumn("GeomErr_Dist");
      }
      if(tableName.equalsIgnoreCase("Receiver")) {
        hasError = project.getReceiverTable().hasColumn("GeomErr_Dist");
      }

      if(valueColumnName != null) {

        layer.drawError = hasError && errorCheck.isSelected();

        String plotSql;

        // Example: Shot with Easting, Northing and Elevation and no error drawing gives SELECT
        // InitialEasting, InitialNorthing, Easting, Northing, Elevation, ShotID FROM Shot WHERE
        // KILLED = FALSE.
        if(layer.drawError) {
          plotSql = String.format(
            "SELECT  %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE KILLED = FALSE",
            "InitialEasting",
            "InitialNorthing",
            "GeomErr_Dist",
            "GeomErr_Az",
            xColumnName,
            yColumnName,
            valueColumnName,
            idName,
            tableName);
        } else {
          plotSql = String.format(
            "SELECT  %s, %s, %s, %s, %s, %s FROM %s WHERE KILLED = FALSE",
            "InitialEasting", "InitialNorthing",
            xColumnName, yColumnName, valueColumnName, idName, tableName);
        }

        layer.setTable(getDataSource().queryTable(tableName, plotSql,
          ColumnNames.DEFAULT));

        layer.setValueFieldName(valueColumnName);
        layer.colorByValue = true;
        layer.markerShape = MarkerShape.FilledSquare;
        // The Moved box decides whether geometry is drawn, and only value-coloured layers can show
        // it.
        layer.drawGeometry = movedCheck.isSelected();

      } else {

        // Context layer with just coordinates and id, for the table not being worked on.
        String plotSql = String.format("SELECT  %s, %s, %s FROM %s WHERE KILLED = FALSE", xColumnName,
          yColumnName, idName, tableName);

        layer.setTable(getDataSource().queryTable(tableName, plotSql,
          ColumnNames.DEFAULT));
        layer.colorByValue = false;

        layer.color = Color.LIGHT_GRAY;
        layer.markerShape = MarkerShape.Plus;
        layer.drawGeometry = false;
      }

      // Coordinate fields are set in both branches, after the table is attached.
      layer.setXFieldName(xColumnName);
      layer.setYFieldName(yColumnName);

      return layer;

    } catch(Exception ex) {
      ErrorLogger.log(ex);
      return null;
    }
  }

  /**
   * Highlight a shot & receiver number
   *
   * @param shotIndex The shot index or -9999 to clear.
   * @param recIndex  The receiver index or -9999 to clear.
   */
  public void setHighlight(int shotIndex, int recIndex) {
    try {
      // Only repaints; layers are not rebuilt, and the next refresh resets both ids to -9999.
      shotReceiverOverlay.receiverId = recIndex;
      shotReceiverOverlay.shotId = shotIndex;

      basemap.repaint();
    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Replaces the data the overlay draws, which updateMouseHandlers also hands to the drag handler,
   * then repaints.
   */
  public void updateSelection(DataSet selection) {
    try {

      // Don't overwrite this (if the handler is busy, as it is during a drag, then it will change, in a bad way.)
      if(dragHandler != null
        && dragHandler.loaded
        && dragHandler.dragging
        ) {
        return;
      }

      shotReceiverOverlay.data = selection;

      basemap.repaint();
    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  public Java2D_SimpleComposite getBasemap() {
    return basemap;
  }

  /**
   * Refreshes only for error or DTA columns: GeomErr_Dist, GeomErr_Az, or any name starting with
   * DTA_, which also covers the DTA_DelayTime_ test. For example Elevation returns without a
   * rebuild, and nothing happens before a column list is loaded.
   */
  public void onElevationChanged() {
    try {
      if(elevationNames == null) {
        return;
      }

      String item = elevationCombo.getSelectedString();

      boolean valid = item.equalsIgnoreCase("GeomErr_Dist") || item.equalsIgnoreCase("GeomErr_Az") || item.startsWith("DTA_DelayTime_") || item.startsWith("DTA_");

      if(!valid) {
        return;
      }

      refresh(false);

    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Extra layers re-added with their stored index at the start of every refresh; changes made here
   * show only after the next refresh.
   */
  protected ArrayList<ElementEntry> overlays = new ArrayList<>();

  public void clearOverlays() {
    overlays.clear();
  }

  /**
   * Null layers are ignored; onTop becomes the index passed to addElement when refresh re-adds the
   * entry.
   */
  public void addOverlay(com.BrasaLin.Windows.Java2D.Layer layer, int onTop) {
    try {
      if(layer == null) {
        return;
      }

      ElementEntry entry = new ElementEntry();
      entry.layer = layer;
      entry.index = onTop;

      overlays.add(entry);
    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  public void setShowGrid(boolean showGrid) {
    try {
      // Only sets the overlay flag; no repaint follows.
      shotReceiverOverlay.showGrid = showGrid;
    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Rebuilds the plot from scratch. It clears the elements, then re-adds the overlays, the polygon
   * and the mode's shot and receiver layers, and finally the highlight overlay. It then sets the
   * transform type and axis labels, resets the view and reinstalls mouse handlers.
   */
  public void refresh(boolean keepView) {
    try {
      // Clears any shot or receiver highlight, using the same -9999 value that setHighlight accepts.
      shotReceiverOverlay.receiverId = -9999;
      shotReceiverOverlay.shotId = -9999;

      // The view is locked only when it is not to be kept, but the unlock after the main block
      // runs in every case, even when the rebuild threw.
      if(!keepView) {
        getBasemap().lockView();
      }

      final Java2D_Widget plot = basemap.getWidget();

      plot.clearElements();

      for(final ElementEntry entry : overlays) {
        plot.addElement(entry.layer, entry.index);
      }

      // The axes are fixed to Easting/Northing, so basemapMode below is always true here.
      String xFieldName = "Easting";
      String yFieldName = "Northing";
      String valueFieldName = "Elevation";

      // Falls back to Elevation until a column list exists.
      if(elevationNames != null) {
        valueFieldName = elevationCombo.getSelectedString();
      }

      shotReceiverOverlay.xLabel = xFieldName;
      shotReceiverOverlay.yLabel = yFieldName;

      basemapMode = xFieldName.equalsIgnoreCase("Easting") && yFieldName.equalsIgnoreCase("Northing");

      if(basemapMode) {
        final ExclusionPolygon polygon = RefractionProject.getInstance().getPolygon();

        // Only a polygon reporting itself valid is drawn.
        if(polygon.isValid()) {
          plot.addElement(polygon, -9999);
        }
      }

      // Reset so a layer the new mode does not build stays null instead of pointing at a removed
      // layer.
      receiverLayer = null;
      shotLayer = null;

      // Sparse: both tables as grey context markers, plus the sparse gather points when there are
      // any.
      if(mode == AssignmentMode.Sparse) {
        shotLayer = buildLayer("Shot", xFieldName, yFieldName, null);
        plot.addElement(shotLayer, -9999);

        receiverLayer = buildLayer("Receiver", xFieldName, yFieldName, null);
        plot.addElement(receiverLayer, -9999);

        final SparseGatherSet sparseGathers = RefractionProject.getInstance().getSparseGathers();

        if(sparseGathers.size() > 0) {

          PointSeries gatherPoints = new PointSeries(sparseGathers);

          plot.addElement(gatherPoints, -9999);
        }
      }

      // Bin: both tables coloured by the chosen value column, which reloadElevationNames limits to
      // columns common to both.
      if(mode == AssignmentMode.Bin) {
        shotLayer = buildLayer("Shot", xFieldName, yFieldName, valueFieldName);
        plot.addElement(shotLayer, -9999);

        receiverLayer = buildLayer("Receiver", xFieldName, yFieldName, valueFieldName);
        plot.addElement(receiverLayer, -9999);
      }

      // Shot: shots coloured by value, with receivers added first as grey context only when the
      // Rec box is ticked.
      if(mode == AssignmentMode.Shot) {

        // Basemap mode.
        if(basemapMode && recCheck.isSelected()) {
          receiverLayer = buildLayer("Receiver", xFieldName, yFieldName, null);
          plot.addElement(receiverLayer, -9999);
        }


        shotLayer = buildLayer("Shot", xFieldName, yFieldName, valueFieldName);
        plot.addElement(shotLayer, -9999);
      }

      // Receiver: mirrors Shot mode, with shots as context when the same box, labelled Src in this
      // mode, is ticked.
      if(mode == AssignmentMode.Receiver) {

        if(basemapMode && recCheck.isSelected()) {

          shotLayer = buildLayer("Shot", xFieldName, yFieldName, null);
          plot.addElement(shotLayer, -9999);
        }


        receiverLayer = buildLayer("Receiver", xFieldName, yFieldName, valueFieldName);
        plot.addElement(receiverLayer, -9999);
      }

      // Offset: both tables coloured by value, as in Bin mode.
      if(mode == AssignmentMode.Offset) {
        shotLayer = buildLayer("Shot", xFieldName, yFieldName, valueFieldName);
        plot.addElement(shotLayer, -9999);

        receiverLayer = buildLayer("Receiver", xFieldName, yFieldName, valueFieldName);
        plot.addElement(receiverLayer, -9999);
      }

      shotReceiverOverlay.matchMode = mode;

      // Added after all data layers so highlights sit with the newest elements.
      plot.addElement(shotReceiverOverlay, -9999);

      if(basemapMode) {
        plot.getTransform().setLayerType(LayerType.Basemap);
      } else {
        plot.getTransform().setLayerType(LayerType.Normal);
      }

      basemap.setXAxisLabel(xFieldName);
      basemap.setYAxisLabel(yFieldName);
      basemap.setColorLabel(valueFieldName);

      plot.resetView();

      // The selector's target must be switched to the layer objects just built, so handlers are
      // reinstalled.
      updateMouseHandlers();

    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }

    try {
      getBasemap().unlockView();
    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Clears the plot's handlers and installs at most the cursor tracker plus one handler chosen by
   * combo index and mode.
   */
  protected void updateMouseHandlers() {
    try {
      final Java2D_Widget plot = basemap.getWidget();

      plot.clearEventHandlers();

      plot.updateDrag();

      if(eventHandler != null) {
        plot.addEventHandler(eventHandler);
      }

      if(dragHandler == null) {
        dragHandler = new DragLineHandler();
        dragHandler.addListener(this);
      }

      if(selectorHandler == null) {
        selectorHandler = new Java2D_UserEventConsumer_Selector(plot);
        selectorHandler.addListener(this);
      }

      // The popup setting is re-read on every call, which is why a popupCheck toggle calls this
      // method.
      selectorHandler.menuEnabled = popupCheck.isSelected();

      if(pointHandler == null) {
        pointHandler = new com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer(1);
        pointHandler.addListener(this);
      }

      // Index 2 exists only when setMode added a drag entry in Shot or Receiver mode.
      if(mouseModeCombo.getSelectedIndex() == 2) {
        // Dragging.

        dragHandler.loaded = false;

        // loaded was reset first, so in any mode other than Shot or Receiver it stays false and
        // the drag handler is not installed.
        if(mode == AssignmentMode.Shot) {
          dragHandler.loadCoordinates(shotReceiverOverlay.data, "Shot");
        }

        if(mode == AssignmentMode.Receiver) {
          dragHandler.loadCoordinates(shotReceiverOverlay.data, "Receiver");
        }

        if(dragHandler.loaded) {
          plot.addEventHandler(dragHandler);
        } else {
          // No drag handler is installed then; only the cursor tracker, if any, remains on the
          // map.
          System.err.println("reloadMouse: m_dragUEC.Valid = false;");
        }

      } else if(mouseModeCombo.getSelectedIndex() == 0) {
        // Selecting.

        if(mode == AssignmentMode.Bin || mode == AssignmentMode.Sparse) {
          // Bin and Sparse clicks go to the click consumer, whose world point onChange maps to
          // cells or gathers; Offset mode gets no selection handler.
          plot.addEventHandler(pointHandler);
        } else if(mode == AssignmentMode.Receiver) {
          plot.addEventHandler(selectorHandler);
          // Ties the selector to the layer built by the last refresh, which is why refresh calls
          // this method.
          selectorHandler.target = receiverLayer;
        } else if(mode == AssignmentMode.Shot) {
          plot.addEventHandler(selectorHandler);
          selectorHandler.target = shotLayer;
        }


      } else if(mouseModeCombo.getSelectedIndex() == 1) {
        // Polygon.

        if(polygonHandler == null) {
          // Created once as a closed polygon; its commits arrive in onChange.
          polygonHandler = new MultiLineSegments();
          polygonHandler.addListener(this);
          polygonHandler.closed = true;
        }

        plot.addEventHandler(polygonHandler);
      }

    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Shot and Receiver modes list that table's columns, while Bin, Sparse and Offset list the
   * columns both tables share, so the chosen value exists in both queries. Any other mode leaves
   * the list null and the combo disabled.
   */
  public void reloadElevationNames() {
    try {

      elevationNames = null;

      if(mode == AssignmentMode.Shot) {
        elevationNames = getDataSource().getColumnNames
          ("Shot");
      }

      if(mode == AssignmentMode.Receiver) {
        elevationNames = getDataSource().getColumnNames
          ("Receiver");
      }

      if(mode == AssignmentMode.Bin) {
        elevationNames = getDataSource().getCommonColumns(
          "Receiver", "Shot");
      }

      if(mode == AssignmentMode.Sparse) {
        elevationNames = getDataSource().getCommonColumns(
          "Receiver", "Shot");
      }

      if(mode == AssignmentMode.Offset) {
        elevationNames = getDataSource().getCommonColumns(
          "Receiver", "Shot");
      }

      elevationCombo.removeAllItems();

      elevationCombo.setEnabled(elevationNames != null);

      if(elevationNames != null) {
        elevationCombo.setItems(elevationNames);
      }

    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Rebuilds the mouse-mode combo for the new mode, then reloads columns and rebuilds layers and
   * handlers. updating stays true while the items change, so combo item events do not reinstall
   * handlers halfway.
   */
  public void setMode(AssignmentMode mode) {
    try {

      this.mode = mode;

      updating = true;

      // Keeps the old index where possible. Example: leaving Shot mode with Drag (2) selected for
      // Bin mode leaves two items, so 2 is out of range and Select (0) is chosen.
      int position = mouseModeCombo.getSelectedIndex();

      mouseModeCombo.removeAllItems();

      if(this.mode == AssignmentMode.Shot) {
        mouseModeCombo.addItem("Select a shot");
      }

      if(this.mode == AssignmentMode.Receiver) {
        mouseModeCombo.addItem("Select a receiver");
      }

      if(this.mode == AssignmentMode.Bin) {
        mouseModeCombo.addItem("Select a CMP");
      }

      if(this.mode == AssignmentMode.Sparse) {
        mouseModeCombo.addItem("Select a Sparse CMP");
      }

      // One check box toggles the opposite table, receivers in Shot mode and sources in Receiver
      // mode; it is hidden in Bin mode.
      if(this.mode == AssignmentMode.Shot) {
        recCheck.setText("Rec");
      }
      if(this.mode == AssignmentMode.Receiver) {
        recCheck.setText("Src");
      }

      recCheck.setVisible(this.mode != AssignmentMode.Bin);

      // Offset mode has no specific label and gets the generic Select entry.
      if(mouseModeCombo.getItemCount() == 0) {
        mouseModeCombo.addItem("Select");
      }

      mouseModeCombo.addItem("Define the polygon");

      // The drag entry is not added yet, so an earlier selection may be out of range.
      mouseModeCombo.setSelectedIndex(position < mouseModeCombo.getItemCount() ? position : 0);

      if(this.mode == AssignmentMode.Shot) {
        mouseModeCombo.addItem("Drag the shot");
      }

      if(this.mode == AssignmentMode.Receiver) {
        mouseModeCombo.addItem("Drag the receiver");
      }

      // Cleared before the reloads so later user changes to the combo reach updateMouseHandlers.
      updating = false;

      reloadElevationNames();

      refresh(true);
      updateMouseHandlers();
    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Returns a fresh empty vertical layout, or null after logging if construction throws.
   */
  protected JComponent createPanel() {
    try {
      return new LinearLayoutWidget(Orientation.Vertical, 0, null);
    } catch(Exception ex) {
      ErrorLogger.log(ex);
      return null;
    }
  }

  @Override
  public void itemStateChanged(ItemEvent event) {
    try {
      if(event.getSource() != mouseModeCombo) {
        return;
      }

      if(updating) {
        return;
      }

      updateMouseHandlers();
    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      final RefractionProject project = RefractionProject.getInstance();

      // These boxes change which layers and columns buildLayer produces, so a full rebuild is
      // needed.
      if(e.getSource() == recCheck ||
        e.getSource() == movedCheck ||
        e.getSource() == errorCheck) {
        refresh(false);

      } else if(e.getSource() == popupCheck) {
        updateMouseHandlers();

      } else if(e.getSource() == overlayCheck) {
        // Only toggles overlay visibility and repaints, with no rebuild.
        shotReceiverOverlay.visible = overlayCheck.isSelected();

        basemap.repaint();

      } else if(e.getSource() == reloadButton) {
        // Reloads only the column list; the plot is not rebuilt here.
        reloadElevationNames();
      } else if(e.getSource() == reloadPlotButton) {
        refresh(false);
      } else if(clearPolygonButton == e.getSource()) {
        // Clears and saves the project polygon, then broadcasts ProjectPolygonModified, the event
        // onBroadcast answers with refresh(false).
        project.getPolygon().clear();
        project.savePolygon();

        Broadcaster.broadcast(BroadcastEvent.ProjectPolygonModified, this, this);
      }

    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * The four getters return the screen and world coordinates of the last click seen by the click
   * consumer, which updateMouseHandlers creates during construction.
   */
  public int getSelectedX() {
    return pointHandler.mouseX;
  }

  public int getSelectedY() {
    return pointHandler.mouseY;
  }

  public double getSelectedEasting() {
    return pointHandler.worldX;
  }

  public double getSelectedNorthing() {
    return pointHandler.worldY;
  }

  /**
   * Dispatches by sender: value combo, drag, polygon, selector, then click consumer. Each branch
   * returns, except the click branch, where several mode checks run in turn.
   */
  @Override
  public void onChange(Object sender, Object args) {
    try {

      if(sender == elevationCombo) {
        refresh(false);
        return;
      }

      final RefractionProject project = RefractionProject.getInstance();

      if(sender == dragHandler) {

        // While dragging, each live listener gets the current end point as a shot or receiver
        // drag, according to the mode.
        if(dragHandler.dragging) {

          for(WeakReference<Listener> listener : listeners) {
            Listener marker = listener.get();

            if(marker != null) {
              if(mode == AssignmentMode.Shot) {
                marker.onShotDragged(dragHandler.endX, dragHandler.endY);
              }
              if(mode == AssignmentMode.Receiver) {
                marker.onReceiverDragged(dragHandler.endX, dragHandler.endY);
              }
            }
          }

        } else if(dragHandler.released) {

          // Switches back to Select before drops are reported; once updating is false this fires
          // itemStateChanged, which reinstalls the selection handler.
          mouseModeCombo.setSelectedIndex(0);

          for(WeakReference<Listener> listener : listeners) {
            Listener marker = listener.get();

            if(marker != null) {
              if(mode == AssignmentMode.Receiver) {
                marker.onReceiverDropped(dragHandler.endX, dragHandler.endY);
              }

              if(mode == AssignmentMode.Shot) {
                marker.onShotDropped(dragHandler.endX, dragHandler.endY);
              }
            }
          }

        }

        return;
      }

      if(sender == polygonHandler) {
        // Only committed polygons with at least three vertices are saved: a two-click line is
        // ignored, while a triangle replaces the project polygon.
        if(polygonHandler.rubberBanding) {
          return;
        }

        if(!polygonHandler.committed) {
          return;
        }

        int vertices = polygonHandler.getPointCount();

        if(polygonHandler.getPointCount() < 3) {
          return;
        }

        final ExclusionPolygon polygon = RefractionProject.getInstance().getPolygon();

        // The arrays are replaced rather than resized, so the stored polygon has exactly the
        // committed vertices.
        polygon.xs = new double[vertices];
        polygon.ys = new double[vertices];

        for(int i = 0; i < vertices; i++) {
          polygon.xs[i] = polygonHandler.getVertexX(i);
          polygon.ys[i] = polygonHandler.getVertexY(i);
        }

        RefractionProject.getInstance().savePolygon();

        Broadcaster.broadcast(BroadcastEvent.ProjectPolygonModified, sender, null);

        return;
      }

      if(sender == selectorHandler) {

        // Receiver mode forwards only picks whose keyIndex is below zero; a negative selectedId
        // means nothing was hit.
        if(mode == AssignmentMode.Receiver) {

          int selectedIndex = selectorHandler.selectedId;

          if(selectedIndex < 0) {
            return;
          }

          for(WeakReference<Listener> listener : listeners) {
            Listener x = listener.get();
            if(x != null) {

              if(selectorHandler.keyIndex < 0) {
                x.setActiveReceiver(selectedIndex);
              }
            }
          }
        }

        if(mode == AssignmentMode.Shot) {

          int selectedIndex = selectorHandler.selectedId;

          if(selectedIndex < 0) {
            return;
          }

          for(WeakReference<Listener> listener : listeners) {
            Listener x = listener.get();
            if(x != null) {

              // In Shot mode a non-negative keyIndex selects a depth entry of the shot, and
              // otherwise the whole shot is made active.
              if(selectorHandler.keyIndex >= 0) {
                x.setActiveShotDepth(selectedIndex, selectorHandler.keyIndex);
              } else {
                x.setActiveShot(selectedIndex);
              }

            }
          }
        }

        return;
      }

      // From here on only click-consumer events are handled.
      if(sender != pointHandler) {
        return;
      }

      // Bin clicks with a grid map the world point to a cell index; Ctrl broadcasts it globally
      // instead of notifying listeners.
      if(mode == AssignmentMode.Bin && basemapMode && project.hasGrid()) {
        final int index = project.getGridDefinition().toCell(pointHandler.worldX, pointHandler.worldY);

        if(pointHandler.ctrlDown) {
          Broadcaster.broadcastMidpoint(this, index);
        } else {
          for(WeakReference<Listener> listener : listeners) {
            Listener marker = listener.get();

            if(marker != null) {
              marker.setSelectedBin(index);
            }
          }
        }
      }

      // Sparse: loads the nearest gather into the shared selection, prepares it and attaches
      // headers, makes it the project selection, then hands the same object to each listener.
      if(mode == AssignmentMode.Sparse && basemapMode && project.isOpen()) {
        final RefractionProject project2 = RefractionProject.getInstance();

        project2.getSparseGathers().loadNearest(pointHandler.worldX, pointHandler.worldY, selection);

        project2.prepareEnsemble(selection);

        project2.attachHeaders(selection, true, true);
        project2.setSelection(selection);

        for(WeakReference<Listener> listener : listeners) {
          Listener marker = listener.get();

          if(marker != null) {
            marker.setSelection(selection);
          }
        }
      }

      // In Bin mode with an open project this runs after the cell block above, so one click can
      // yield both a bin index and an inline/crossline pair.
      if(mode == AssignmentMode.Bin && basemapMode && project.isOpen()) {
        project.getGrid().locate(pointHandler.worldX, pointHandler.worldY);

        final int row = project.getGrid().inlineIndex;
        final int col = project.getGrid().crosslineIndex;

        if(pointHandler.ctrlDown) {
          Broadcaster.broadcastMidpointPair(this, row, col);
        } else {
          for(WeakReference<Listener> listener : listeners) {
            Listener marker = listener.get();

            if(marker != null) {
              marker.setSelectedCmp(row, col);
            }
          }
        }
      }

      if(mode == AssignmentMode.Shot) {
        // The hit test uses screen pixels, not world coordinates; a negative id means no shot
        // under the cursor.
        int index = shotLayer.findIdAt(pointHandler.mouseX, pointHandler.mouseY);

        if(index < 0) {
          return;
        }

        if(pointHandler.ctrlDown) {
          Broadcaster.selectShot(this, index);
        } else {

          for(WeakReference<Listener> listener : listeners) {
            Listener marker = listener.get();

            if(marker != null) {
              marker.setActiveShot(index);
            }
          }
        }
      }

      if(mode == AssignmentMode.Receiver) {
        // Same pixel hit test on the receiver layer; Ctrl broadcasts the receiver instead of
        // notifying listeners.
        int index = receiverLayer.findIdAt(pointHandler.mouseX, pointHandler.mouseY);

        if(index >= 0) {

          if(pointHandler.ctrlDown) {
            Broadcaster.selectReceiver(this, index);
          } else {

            for(WeakReference<Listener> listener : listeners) {
              Listener marker = listener.get();

              if(marker != null) {
                marker.setActiveReceiver(index);
              }
            }
          }
        }
      }

    } catch(Exception ex) {
      ErrorLogger.log(ex);
    }
  }

}
