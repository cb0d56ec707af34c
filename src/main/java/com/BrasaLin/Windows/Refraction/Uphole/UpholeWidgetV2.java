/*
 * A split-pane window for importing and viewing uphole time/depth surveys. The constructor loads
 * the project's uphole curve model into surveyData, builds the controls and four plots, then
 * restores and applies the saved vertical scalar. User input reaches the plots along two paths:
 * button, field and combo events go through actionPerformed to the redraw and import methods, and
 * mouse handlers on the uphole and map plots report to onChange, which selects a station, samples
 * the model at the cursor or sets the shared profileLine. Import methods load a file into the
 * project's curve model, save it, notify the project and reapply the vertical scalar, which
 * recomputes the fit and redraws. The mouse handlers are attached or detached only by
 * updateMouseHandlers, which runs at the end of every uphole and map redraw.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Geometry.DensitySurface;
import com.BrasaLin.Windows.Java2D.Geometry.GridLines;
import com.BrasaLin.Windows.Java2D.Geometry.LineSegment;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.grid2.CellGrid;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.curve.CurveModel;
import com.BrasaLin.curve.Station;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Input window for uphole data.
 *
 */
public class UpholeWidgetV2 extends JSplitPane
   implements ActionBroadcaster.ChangeListener2,Broadcaster.BroadcastListener,WidgetDescriptor,
     PopupMenuButton.ItemSelectionListener,ActionListener,ItemListener,ChangeListener
{
// map view
protected JButton importDepthTimeButton = new JButton("Import CSV: (X,Y,Depth,Time)");
protected JButton importXyzDepthTimeButton = new JButton("Import CSV: (X,Y,Z,Depth,Time)");
protected JButton importAsciiButton = new JButton("Import simple ASCII format - depth/time pairs");
protected JCheckBox showShotsBox = new JCheckBox("Show shots");
protected JCheckBox showReceiversBox = new JCheckBox("Show receivers");
protected JButton reloadPlotButton = new JButton("Reload plot");
/**
 * Item order matters: updateMouseHandlers treats index 0 as click-and-move picking and any other
 * index as rubber-band dragging.
 */
protected JComboBox mouseModeCombo = new JComboBox();
protected CurveModel surveyData;
protected Java2D_SimpleComposite upholePlot;
protected ClickConsumer clickHandler;
protected MouseMoveHandler moveHandler;
protected RubberBandHandler selectionHandler;
/**
 * The text here is replaced in the constructor by the "vert_scalar" value from the "simple_uphole"
 * settings section, or 20.0 when that value is absent.
 */
protected JTextField verticalScalarField = new JTextField("20");

protected Java2D_SimpleComposite mapPlot;
protected JTextField depthField = new JTextField("50");
protected JTextField gridSizeField = new JTextField("250");
/**
 * Index 0 makes redrawMapPlot build a time grid, and any other index a velocity grid, at the depth
 * in depthField.
 */
protected JComboBox mapModeCombo = new JComboBox();
protected JButton reloadMapButton = new JButton("Reload plot");

protected Java2D_SimpleComposite velocityPlot;
protected Java2D_SimpleComposite timeDepthPlot;

protected Java2D_VerticalStackWidget verticalProfiles;

// widget descriptor methods

@Override
public String getClassName()
   { return "com.BrasaLin.Windows.Refraction.Uphole.UpholeWidgetV2"; }

@Override
public String getTitle()
   { return "Uphole"; }

@Override
public String getMenuTitle()
   { return "Uphole surveys";}

@Override
public boolean isClosable()
   { return true; }

/**
 * Both panes must be built before applyVerticalScalar runs, because its redraw calls
 * updateMouseHandlers, which uses mapPlot, and mapPlot is created in buildRightTabs. The vertical
 * scalar is read from the project settings, written to the field and then applied, which also
 * saves it back to the settings.
 */
public UpholeWidgetV2()
{ 
    super(JSplitPane.HORIZONTAL_SPLIT);
    try
    {
      surveyData = RefractionProject.getInstance().getUpholeCurves();
      // A single handler instance is shared by the uphole and map plots, so a click in either view
      // reaches onChange with the same source.
      clickHandler = new ClickConsumer(1);
      clickHandler.addListener(this);
      moveHandler = new MouseMoveHandler();
      moveHandler.addListener(this);
      selectionHandler = new RubberBandHandler();
      selectionHandler.addListener(this);

      setLeftComponent(buildLeftPane());
      setRightComponent(this.buildRightTabs());

      String defaultVScalar = Double.toString(RefractionProject.getInstance().
         getProjectSettings().getSection("simple_uphole").getDouble("vert_scalar", 20.0));
      verticalScalarField.setText(defaultVScalar);
      verticalScalarField.getText();
      applyVerticalScalar();
    }
    catch(Exception ex)
    { ex.printStackTrace(); }
}

/**
 * Builds the left-hand controls and registers this object on every button, checkbox, combo and the
 * scalar field, so all their events arrive in actionPerformed; returns null if construction
 * throws.
 */
protected JComponent buildControlPanel()
{
    try
    {
      LinearLayoutWidget vLeft = LinearLayoutWidget.create(0,null);

      //buttons
      vLeft.addComponent(importDepthTimeButton,0);
      vLeft.addComponent(importXyzDepthTimeButton,0);
      vLeft.addComponent(importAsciiButton,0);
      importAsciiButton.addActionListener(this);
      importDepthTimeButton.addActionListener(this);
      importXyzDepthTimeButton.addActionListener(this);
      vLeft.addLabeled(new JLabel("Vertical interpolation scalar"),1,
            verticalScalarField, 8);
      verticalScalarField.addActionListener(this);

      //spacer
      vLeft.addSpacing(10);

      LinearLayoutWidget hShowReload = LinearLayoutWidget.createHorizontal(0,null);
      hShowReload.addComponent(showShotsBox, 0);
      hShowReload.addComponent(showReceiversBox, 0);
      hShowReload.addComponent(reloadPlotButton, 0);
      hShowReload.addSpacing(10);
      vLeft.addComponent(hShowReload,0);
      showShotsBox.addActionListener(this);
      showReceiversBox.addActionListener(this);
      reloadPlotButton.addActionListener(this);

      // mouse button mode
      LinearLayoutWidget hPickMode = LinearLayoutWidget.createHorizontal(0,null);
      hPickMode.addComponent(new JLabel("Select mouse mode"),0);
      hPickMode.addComponent(mouseModeCombo, 0);
      mouseModeCombo.addItem("Select uphole location");
      mouseModeCombo.addItem("Drag profile line");
      mouseModeCombo.addActionListener(this);
      hPickMode.addSpacing(10);
      vLeft.addComponent(hPickMode,0);

      return vLeft;
    }
    catch(Exception ex)
    {ex.printStackTrace();}
    return null;
}

/**
 * Creates upholePlot with zoom and pan enabled; redrawUpholePlot fills it later.
 */
protected JComponent buildUpholePlotPane()
{
    try
    {
      upholePlot = new Java2D_SimpleComposite(true);
      upholePlot.setAxesVisible(true,true);
      upholePlot.getWidget().setZoomPan(true,true);
      upholePlot.getWidget().updateDrag();
      return upholePlot;
    }
    catch(Exception ex)
    {ex.printStackTrace();}
    return null;
}
    
/**
* Something about the mode has changed. Adjust mouse handlers.
 * Also depends on size of survey data.
*/
protected void updateMouseHandlers()
{
    try
    {
      // Handlers are cleared on both plots first so that switching modes never leaves handlers
      // from both modes attached.
      Java2D_Widget uphole2DWidget = upholePlot.getWidget();
      uphole2DWidget.clearEventHandlers();
      Java2D_Widget map2DWidget = mapPlot.getWidget();
      map2DWidget.clearEventHandlers();
      // With no stations there is nothing to pick, so both plots are left with no mouse handlers.
      if(surveyData.stations.size() < 1)
        return;
      if(mouseModeCombo.getSelectedIndex() == 0)
      {
        uphole2DWidget.addEventHandler(clickHandler);
        uphole2DWidget.addEventHandler(moveHandler);
        map2DWidget.addEventHandler(clickHandler);
        map2DWidget.addEventHandler(moveHandler);
      }
      else
      {
        uphole2DWidget.addEventHandler(selectionHandler);
        map2DWidget.addEventHandler(selectionHandler);
      }
    }
    catch(Exception ex)
    {ex.printStackTrace();}
}

/**
 * Rebuilds the uphole plot from scratch: optional shot and receiver markers, the survey model and
 * the profile line. Clearing the elements also clears the handlers, so updateMouseHandlers runs
 * last to restore them for the current mode.
 */
protected void redrawUpholePlot()
{
    try
    {
      Java2D_Widget widget2D = upholePlot.getWidget();
      widget2D.clearElements();
      widget2D.clearEventHandlers();

      if(showShotsBox.isSelected())
         widget2D.addElement(createMarkerLayer("Shot"),0);
      if(showReceiversBox.isSelected())
         widget2D.addElement(createMarkerLayer("Receiver"),0);

      widget2D.addElement(surveyData,0);

      // The profile line is drawn here and on the map, so the dragged line shows in both views.
      widget2D.addElement(profileLine,1000);

      widget2D.getTransform().setLayerType(ViewTransform.LayerType.Basemap);

		widget2D.refresh();
      updateMouseHandlers();
    }
    catch(Exception ex)
    {ex.printStackTrace();}
}

/**
 * Returns a gray, unlabeled point layer drawn from the project's shot or receiver table with a
 * shape chosen by markerID, plotted using the "Easting" and "Northing" columns. Returns null and
 * logs the error if building it throws.
 */
protected PointLayer createMarkerLayer(String markerID)
{
    try
    {
      PointLayer pointLayer = new PointLayer();
      String buttonID = markerID + "ID";
      pointLayer.applyDefaults();
      pointLayer.showLabels = false;

      RefractionProject project = RefractionProject.getInstance();

      if(markerID == "Receiver")
      {
        pointLayer.setTable(project.getReceiverTable());
        pointLayer.markerShape = MarkerShape.Plus;
      }
      if(markerID == "Shot")
      {
        pointLayer.setTable(project.getShotTable());
        pointLayer.markerShape = MarkerShape.HollowSquare;
      }
      pointLayer.filled = false;
      pointLayer.color = Color.LIGHT_GRAY;
      pointLayer.showLabels = false;
      pointLayer.setXFieldName("Easting");
      pointLayer.setYFieldName("Northing");
      return pointLayer;
    }
    catch(Exception ex)
    {ErrorLogger.log(ex); }
    return null;
}

/**
 * Stacks the control panel above the uphole plot in a vertical split pane.
 */
protected JComponent buildLeftPane()
{
    try
    {
      JSplitPane splitV = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitV.setTopComponent(buildControlPanel());
		splitV.setBottomComponent(buildUpholePlotPane());
		return splitV;
    }
    catch(Exception ex)
    {ex.printStackTrace();}
    return null;
}

/**
 * Rebuilds the map plot. The interpolated cell grid and the profile line are added only when the
 * model has at least one station; the survey model itself is always added. Example: depth "50",
 * grid size "250" and the time mode build a time grid at depth 50 with 250-unit cells.
 */
protected void redrawMapPlot()
{
    try
    {
      Java2D_Widget widget2D = mapPlot.getWidget();
      widget2D.clearElements();
      widget2D.clearEventHandlers();
      if(surveyData.stations.size() >= 1)
      {
        double depth = NumberParser.parseDouble(depthField,0.0,0.0,2000.0);
        double cellSize = NumberParser.parseDouble(gridSizeField,100.0,5.0,1000.0);
        // Index 0 ("Time at selected depth") passes true to CellGrid; any other index passes
        // false.
        boolean mode = (mapModeCombo.getSelectedIndex() == 0)?true:false;
        CellGrid surveyGrid = new CellGrid(surveyData,cellSize,mode,depth);
        widget2D.addElement(surveyGrid,0);
        widget2D.addElement(profileLine,1000);
      }
      widget2D.addElement(surveyData,2000);
      widget2D.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
		widget2D.refresh();
      updateMouseHandlers();
    }
    catch(Exception ex)
    {ex.printStackTrace();}
}

/**
 * Rebuilds the time-depth and velocity-depth plots for the station currently selected in the
 * model. Both plots are cleared first, so with no selection they stay empty.
 */
protected void redrawProfilePlots()
{
    try
    {
       Java2D_Widget velocityPlot2D = velocityPlot.getWidget();
       velocityPlot2D.clearElements();
       velocityPlot2D.clearEventHandlers();
       Java2D_Widget timeDepthPlot2D = timeDepthPlot.getWidget();
       timeDepthPlot2D.clearElements();
       timeDepthPlot2D.clearEventHandlers();

       if(surveyData.selected == null)
       {
			return;
       }
       // time depth
		timeDepthPlot2D.addElement(surveyData,4001);
		velocityPlot2D.addElement(surveyData,4000);
		//time depth
       timeDepthPlot2D.addElement(surveyData.selected,1000);

       //velocity depth
       velocityPlot2D.addElement(surveyData.selected,2000);

       // TIME DEPTH PLOT
       GridLines timePlotLines = new GridLines();
       timePlotLines.showHorizontal = true;
       timePlotLines.showVertical = true;
       timeDepthPlot2D.addElement(timePlotLines,1000);

       timeDepthPlot2D.addElement(surveyData.selected,1000);

       GridLines vPlotLines = new GridLines();
       vPlotLines.showHorizontal = true;
       vPlotLines.showVertical = true;
       velocityPlot2D.addElement(vPlotLines,1000);

       velocityPlot2D.addElement(surveyData.selected,2000);

       // Both profile plots use the inverted layer type, unlike the basemap type used by the
       // uphole and map plots.
       timeDepthPlot2D.getTransform().setLayerType(ViewTransform.LayerType.Inverted);

       velocityPlot2D.getTransform().setLayerType(ViewTransform.LayerType.Inverted);
       timeDepthPlot.setXAxisLabel("Time");
       timeDepthPlot.setYAxisLabel("Depth");
       velocityPlot.setXAxisLabel("Interval velocity");
		velocityPlot.setYAxisLabel("Depth");

       timeDepthPlot2D.refresh();
       velocityPlot2D.refresh();
    }
    catch(Exception ex)
    {ex.printStackTrace();}
}

/**
 * Creates the two-panel stack that updateVerticalProfiles fills with the surface sampled along
 * profileLine; the horizontal button row is empty apart from spacing.
 */
protected JComponent buildVerticalProfilePane()
{
    try
    {
      LinearLayoutWidget vWidget = LinearLayoutWidget.create(0,null);
      LinearLayoutWidget hButtons = LinearLayoutWidget.createHorizontal(0,null);
      verticalProfiles = new Java2D_VerticalStackWidget(2);
      hButtons.addSpacing(10);
      vWidget.addComponent(hButtons, 0);
      vWidget.addComponent(verticalProfiles, 10);
      return vWidget;
    }
    catch(Exception ex)
    {ex.printStackTrace(); }
    return null;
}

/**
 * Builds the map tab. The mode combo, depth field, grid-size field and reload button all feed
 * actionPerformed, which calls redrawMapPlot for each of them.
 */
protected JComponent buildMapPane()
{
    try
    {
      LinearLayoutWidget vPlot = LinearLayoutWidget.create(0,null);

      // map plot
      mapPlot = new Java2D_SimpleComposite(false);
      mapPlot.setAxesVisible(true,true);
      mapPlot.getWidget().setZoomPan(true,true);
      mapPlot.getWidget().updateDrag();

      //hButtons
      LinearLayoutWidget mapModeButtons = LinearLayoutWidget.createHorizontal(0,null);
      mapModeCombo.addItem("Time at selected depth");
      mapModeCombo.addItem("Velocity at selected depth");
      mapModeButtons.addComponent(mapModeCombo,1);
      mapModeButtons.addComponent(new JLabel("    Depth:"),0);
      mapModeButtons.addComponent(depthField,1);
      mapModeCombo.addActionListener(this);
      depthField.addActionListener(this);
      mapModeButtons.addComponent(new JLabel("    Grid size:"),0);
      mapModeButtons.addComponent(gridSizeField,1);
      gridSizeField.addActionListener(this);
      mapModeButtons.addComponent(reloadMapButton,1);
      reloadMapButton.addActionListener(this);
      mapModeButtons.addSpacing(10);
      vPlot.addComponent(mapModeButtons, 0);
      vPlot.addComponent(mapPlot,10);
      return vPlot;
    }
    catch(Exception ex)
    {ex.printStackTrace();}
    return null;
}

/**
 * Creates the tabs, placing the time-depth and velocity plots side by side on the first tab. This
 * method creates mapPlot, velocityPlot and timeDepthPlot, so methods that use those fields must
 * not run before it.
 */
protected JComponent buildRightTabs()
{
    try
    {
      JTabbedPane tabs = new JTabbedPane();
      // in the selection view frame, velocity plot and time plot sideways
      JSplitPane splitSingleUpholePlots = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      velocityPlot = new Java2D_SimpleComposite(false);
      velocityPlot.setAxesVisible(true,true);
      velocityPlot.setColorWidgetVisible(false);
      velocityPlot.getWidget().setZoomPan(true,true);
      velocityPlot.getWidget().updateDrag();
      timeDepthPlot = new Java2D_SimpleComposite(false);
      timeDepthPlot.setAxesVisible(true,true);
      timeDepthPlot.setColorWidgetVisible(false);
      timeDepthPlot.getWidget().setZoomPan(true,true);
      timeDepthPlot.getWidget().updateDrag();
      velocityPlot.setMinimumSize(new Dimension(300,300));
      timeDepthPlot.setMinimumSize(new Dimension(300,300));
      splitSingleUpholePlots.setLeftComponent(timeDepthPlot);
      splitSingleUpholePlots.setRightComponent(velocityPlot);
      tabs.add("Selected uphole location",splitSingleUpholePlots);
      tabs.add("Map view interpolation", this.buildMapPane());
      tabs.add("Vertical profiles", buildVerticalProfilePane());
      return tabs;
    }
    catch(Exception ex)
    {ex.printStackTrace(); }
    return null;
}

@Override
public void stateChanged(ChangeEvent cEvent)
{
}

@Override
public void onItemSelected(PopupMenuButton pb,String selectionKey)
{
}

public void onBroadcast(Broadcaster.BroadcastEvent bcEvent,Object info, Object aux)
{
}

@Override
public void itemStateChanged(ItemEvent e)
{
}

/**
 * Resamples the vertical profiles along profileLine and shows them. The stack is reset first, so
 * an early return leaves it empty: this happens when profileLine.x1 is below -9999.0 or the model
 * has no stations.
 */
protected void updateVerticalProfiles()
{
    try
    {
      verticalProfiles.resetAll();
      if(profileLine.x1 < -9999.0)
        return;
      // The line is styled here, after its endpoints are known, because the uphole and map plots
      // draw this same object.
      profileLine.showMarkers = false;
      profileLine.enabled = true;
      profileLine.layer = 0;
      profileLine.lineColor = Color.BLACK;

      RefractionProject.getInstance();
      if(surveyData.stations.size() < 1)
        return;

      // The surface is sampled at 200 points between the line's two endpoints and then filled from
      // the survey model.
      int nPoints = 200;
      DensitySurface vProfile = new DensitySurface("Elevation",profileLine.x1,profileLine.y1,
            profileLine.x2,profileLine.y2,nPoints);
      vProfile.fillGrid(surveyData);
      // One surface object is added to both panels of the stack, so they show the same data.
      verticalProfiles.getWidget(0).addElement(vProfile,2000);
      verticalProfiles.getWidget(1).addElement(vProfile,2001);
      GridLines gridLines = new GridLines();
      gridLines.showHorizontal = true;
      gridLines.showVertical = false;
      verticalProfiles.getWidget(0).addElement(gridLines,1000);
      verticalProfiles.getWidget(1).addElement(gridLines,1000);

      verticalProfiles.setLayerType(ViewTransform.LayerType.Normal);
      verticalProfiles.refreshData();
      // The uphole and map plots both draw profileLine, whose endpoints may have just changed, so
      // they are refreshed too.
      upholePlot.getWidget().refresh();
      mapPlot.getWidget().refresh();
    }
    catch(Exception ex)
    {ErrorLogger.log(ex);}
}

/**
 * Shared by the uphole plot, the map plot and updateVerticalProfiles: onChange sets its endpoints
 * from a finished drag, and every view that draws it sees the new position.
 */
public LineSegment profileLine = new LineSegment();


/**
 * Event produced by handler
 *
 */
public void onChange(Object source,Object auxID)
{
    try
    {
      // A drag reports changes while it is in progress; these are ignored, so the profile is
      // resampled once, from the start and current world points of the last event after dragging
      // has stopped.
      if(source == this.selectionHandler)
      {
      // defeat mouse events while dragging
			if(selectionHandler.dragging)
				return;
			if(surveyData.stations.size() >= 1)
        {
         profileLine.x1 = selectionHandler.startWorldX;
         profileLine.y1 = selectionHandler.startWorldY;
         profileLine.x2 = selectionHandler.currentWorldX;
         profileLine.y2 = selectionHandler.currentWorldY;
         updateVerticalProfiles();
        }
        return;
      }
      if(source == this.moveHandler)
      {
         if(surveyData.stations.size() >= 1)
         {
            // Samples the model at the cursor's world position; only the two profile plots are
            // refreshed, because they show the selected station's data.
            surveyData.meanAt(moveHandler.worldX, moveHandler.worldY);
            this.velocityPlot.getWidget().refresh();
            this.timeDepthPlot.getWidget().refresh();
         }
         return;
      }
      if(source == this.clickHandler)
      {
         // Picks the station nearest the click. Both views are refreshed to show the new
         // selection, and the profile plots are rebuilt because they draw the selected station.
         surveyData.selectNearest(clickHandler.worldX,this.clickHandler.worldY);
         this.mapPlot.getWidget().refresh();
         this.upholePlot.getWidget().refresh();
         redrawProfilePlots();
      }
    }
    catch(Exception ex)
    { ErrorLogger.log(ex); }
}

/**
 * Routes each control to its action. Each test compares the event source with a different
 * component, so at most one branch runs for any event.
 */
@Override
public void actionPerformed(ActionEvent ev)
{
    try
    {
      if( (ev.getSource() == this.reloadMapButton) ||
            (ev.getSource() == gridSizeField) ||
            (ev.getSource() == depthField) ||
            (ev.getSource() == mapModeCombo))
      {
        this.redrawMapPlot();
      }
      if(ev.getSource() == mouseModeCombo)
      {
        this.updateMouseHandlers();
      }
      if(ev.getSource() == verticalScalarField)
      {
        // The scalar is applied before the vertical profiles are resampled, so the profiles
        // reflect the refitted model.
        applyVerticalScalar();
        this.updateVerticalProfiles();
      }
      if((ev.getSource() == reloadPlotButton) ||
            (ev.getSource() == showReceiversBox) ||
            (ev.getSource() == showShotsBox))
      {
        redrawUpholePlot();
      }
      if(ev.getSource() == importAsciiButton)
      {
        importAsciiPairs();
      }
      if(ev.getSource() == importDepthTimeButton)
      {
        importDepthTimeCsv();
      }
      if(ev.getSource() == importXyzDepthTimeButton)
      {
        importXyzCsv();
      }
    }
    catch(Exception ex)
    { ErrorLogger.log(ex); }
}

/**
 * Imports a four-column file with no station elevation, so elevations are estimated from shots and
 * receivers before the model is saved. The project is then notified, and the model is refitted and
 * redrawn.
 */
protected void importDepthTimeCsv()
{
    try
    {
      String fileName = FileDialogs.chooseFile();
      RefractionProject project = RefractionProject.getInstance();
      CurveModel upholeModel = project.getUpholeCurves();
      upholeModel.loadFourColumns(fileName);
      estimateStationElevations();
      upholeModel.saveDetailed(project.getUpholeCurvesPath());
      project.notifyDataChanged();
      applyVerticalScalar();
    }
    catch(Exception ex)
    { ErrorLogger.log(ex); }
}

/**
 * The five-column format carries Z for each station, so unlike the other imports this one skips
 * estimateStationElevations.
 */
protected void importXyzCsv()
{
    try
    {
      String fileName = FileDialogs.chooseFile();
      RefractionProject project = RefractionProject.getInstance();
      CurveModel upholeModel = project.getUpholeCurves();
      upholeModel.loadFiveColumns(fileName);
      upholeModel.saveDetailed(project.getUpholeCurvesPath());
      project.notifyDataChanged();
      applyVerticalScalar();
    }
    catch(Exception ex)
    { ErrorLogger.log(ex); }
}

/**
 * Loads depth/time pairs, which carry no elevation, so station elevations are estimated before the
 * model is saved and refitted.
 */
protected void importAsciiPairs()
{
    try
    {
      String fileName = FileDialogs.chooseFile();
      RefractionProject project = RefractionProject.getInstance();
      CurveModel upholeModel = project.getUpholeCurves();
      upholeModel.loadTwoColumns(fileName);
      estimateStationElevations();
      upholeModel.saveDetailed(project.getUpholeCurvesPath());
      project.notifyDataChanged();
      this.applyVerticalScalar();
    }
    catch(Exception ex)
    { ErrorLogger.log(ex); }
}

/**
 * Estimate the elevation of each uphole station for imports without Z,
 * as a distance-weighted mean of the elevations of live shots and receivers.
 */
public void estimateStationElevations()
{
    try
    {
      RefractionProject project = RefractionProject.getInstance();
      for(Station nextStation: project.getUpholeCurves().stations)
      {
        // Starting the weight at 1e-20 keeps the division defined when every shot and receiver is
        // killed; zPos is then 0.0.
        double cumulZ = 0.0;
        double weight = 1e-20;
        // pass 0 uses the shots, pass 1 the receivers
        for(int pass = 0; pass <= 1; pass++)
        {
          DataTable shotsRecs = project.getShotTable();
          if(pass == 1)
            shotsRecs = project.getReceiverTable();
          int eColInx = shotsRecs.getColumnIndex("Easting");
          int nColInx = shotsRecs.getColumnIndex("Northing");
          int zColInx = shotsRecs.getColumnIndex("Elevation");
          int kColInx = shotsRecs.getColumnIndex("Killed");
          for(int row = 0; row < shotsRecs.getRowCount(); row++)
          {
            // Rows whose "Killed" flag is set add nothing to the sum or the weight.
            if(shotsRecs.getBoolean(row, kColInx))
              continue;
            double nextX = shotsRecs.getDouble(row, eColInx);
            double nextY = shotsRecs.getDouble(row, nColInx);
            double nextZ = shotsRecs.getDouble(row, zColInx);
            double offsetX = (nextX - nextStation.xPos);
            double offsetY = (nextY - nextStation.yPos);
            double d2 = offsetX * offsetX + offsetY * offsetY;
            // The weight falls off with the fourth power of distance d. At d = 0 it is 1. At d ≈
            // 31.6 it is 0.5, since d2² = 1e6. At d = 100 it is 1e6 / (1e6 + 1e8) ≈ 0.0099. The
            // nearest live points therefore dominate the estimate.
            double power = 1E06 / (1E06 + d2 * d2);
            cumulZ += nextZ * power;
            weight+=power;
          }
        }
        // Each station's elevation is the weighted mean over the live rows of both tables
        // together.
        nextStation.zPos = cumulZ / weight;
      }
    }
    catch(Exception ex)
    {ErrorLogger.log(ex); }
}

/**
 * Reads the scalar from the field and rebuilds the fit: recomputeAll runs before prepareFit(150,
 * scalar). The uphole and profile plots are then redrawn, and the scalar is saved to the
 * "simple_uphole" section so the constructor restores it next time.
 */
protected void applyVerticalScalar()
{
    try
    {
      verticalScalarField.getText();
      // The field is parsed together with the arguments 10.0, 3.0 and 100.0, and the parsed result
      // is used for both the fit and the saved setting.
      double verticalScalar = NumberParser.parseDouble(verticalScalarField,10.0,3.0,100.0);
      surveyData.recomputeAll();
      surveyData.prepareFit(150,verticalScalar);
      this.redrawUpholePlot();
      this.redrawProfilePlots();
      RefractionProject project = RefractionProject.getInstance();
      project.getProjectSettings().getSection("simple_uphole").setDouble("vert_scalar",verticalScalar);
      project.saveProjectSettings();
    }
    catch(Exception ex)
    { ErrorLogger.log(ex); }
}

}
