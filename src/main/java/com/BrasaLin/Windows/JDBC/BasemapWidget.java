/*
 * Draws the project's shot and receiver positions from its geometry database on a 2D plot, with a
 * side panel of plot options, tables and mouse controls. Points can be coloured by a chosen
 * column, or sit under an interpolated grid, a fold map or an imported table layer. Most events
 * lead to rebuildPlots or refreshColumnLists: option changes, button clicks, combo selections and
 * project broadcasts. Those methods clear the plot widget and add the layers again, and
 * addPlotLayer keeps each query result in shotData or receiverData. Mouse picking, row tracking
 * and the colour-label average all read those two fields later. Mouse handlers report through
 * onChange, where a pick either highlights a gather in the shared overlay DataSet or broadcasts
 * the selection to other windows.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.Broadcaster.BroadcastListener;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Data.SelectedRowTableModel;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Geometry.SampleLayer;
import com.BrasaLin.Windows.Java2D.Geometry.SymbolPaintable;
import com.BrasaLin.Windows.Java2D.Java2D_ColorHistogramWidget;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.ElementPlotOptionsWidget;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.refraction.RefractorBranch;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

/**
 * Acts as the listener for its own controls, the option panels, the mouse handlers and the global
 * Broadcaster. Each callback lands in onChange, onBroadcast, actionPerformed or itemStateChanged,
 * and is routed by comparing the event source with the fields below.
 */
public class BasemapWidget extends JSplitPane implements ChangeListener2, BroadcastListener, WidgetDescriptor, Java2D_Widget.PaintListener, ActionListener, ItemListener
    {
    /**
     * The fully qualified name is a string literal, so moving or renaming the class needs this
     * value changed by hand.
     */
    @Override public String getClassName() { return "com.BrasaLin.Windows.JDBC.BasemapWidget"; }
    @Override public String getTitle() { return "Basemap"; }
    @Override public String getMenuTitle() { return "Basemap"; }
    @Override public boolean isClosable() { return true; }
    
    /**
     * Column names of the Receiver and Shot tables, filled by refreshColumnLists. addPlotLayer
     * checks the chosen colour and text columns against these lists before putting them into a
     * query.
     */
    protected ArrayList<String> shotNames = null;
    protected ArrayList<String> receiverNames = null;
    
    /**
     * Result of the last Shot query in addPlotLayer, and the layer that draws it. rebuildPlots
     * resets both to null before querying again. While shotData is null, shot picks and shot-table
     * row tracking do nothing.
     */
    protected DataTable shotData = null;
    protected PointLayer shotPlot = null;
    
    /**
     * Receiver counterpart of shotData and shotPlot, with the same null rules.
     */
    protected DataTable receiverData = null;
    protected PointLayer receiverPlot = null;
    
    /**
     * Interpolated colour-column grid, built only on the interpolate path; rebuildPlots sets it to
     * null otherwise.
     */
    protected Grid3D basemapGrid;
    /**
     * Fold map taken from foldMapWidget, or null. While it is set, addPlotLayer turns off
     * colour-by-value, so the points use their fixed colour.
     */
    protected Grid3D foldGrid;

    /**
     * Each options tab reports changes through onChange, which rebuilds the whole plot.
     */
    protected ElementPlotOptionsWidget shotOptions = new ElementPlotOptionsWidget("Shot");
    protected ElementPlotOptionsWidget receiverOptions = new ElementPlotOptionsWidget("Receiver");
        
    /**
     * The colour combo lists the union of both tables' columns. The text combo lists the same
     * columns with "None" at index 0, so index 0 means no labels.
     */
    protected ComboStringListWrapper colorColumnCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper textColumnCombo = new ComboStringListWrapper();
        
    protected JButton reloadColumnsButton = new JButton("Reload list of columns");
    protected JButton reloadPlotButton = new JButton("Reload plot");
    /**
     * When ticked, rebuildPlots hands the whole plot to buildBasemap. It also enables the
     * smoothing combo and the two table checks below.
     */
    protected JCheckBox interpolateCheck = new JCheckBox("Interpolate to grid");
    /**
     * The selected index is the smoothing radius in bins: item 0 is "Do not smooth" and item n
     * reads "n bins".
     */
    protected JComboBox smoothCombo = new JComboBox();
    protected JCheckBox shotInterpolateCheck = new JCheckBox("Use shots to interpolate grid");
    protected JCheckBox receiverInterpolateCheck = new JCheckBox("Use receivers to interpolate grid");
        
    /**
     * Holds the Java2D_Widget that every layer is added to; its colour scale feeds histogramWidget
     * on each paint.
     */
    protected Java2D_SimpleComposite plotComposite = new Java2D_SimpleComposite(true);
    protected Java2D_ColorHistogramWidget histogramWidget = new Java2D_ColorHistogramWidget(this);
        
    protected ImportedTablePlotWidget importedPlotWidget;
    protected FoldMapWidget foldMapWidget;
    /**
     * True while the imported table layer owns the colour scale. addPlotLayer then draws points in
     * translucent black and leaves the colour label to that layer.
     */
    protected boolean usingImported = false;
    /**
     * Layer built by importedPlotWidget and searched for the row nearest the mouse. nearestIndex
     * caches the last row found, so the imported table is rebuilt only when that row changes;
     * -9999 marks that no row has been found yet.
     */
    protected SampleLayer nearestFinder = null;
    protected int nearestIndex = -9999;
        
    protected JTable importedTable = new JTable();
    protected JTable shotTable = new JTable();
    /**
     * These models wrap the project's shot and receiver tables. When no mouse-select radio is
     * active, updateMouseInfo moves their selected row to the point nearest the cursor.
     */
    protected SelectedRowTableModel shotTableModel;

    protected JTable receiverTable = new JTable();
    protected SelectedRowTableModel receiverTableModel;
        
    protected BitmapCardWidget mapCard = new BitmapCardWidget();
    
    protected JButton clearPolygonButton;
    protected JButton importPolygonButton;
    protected JTable polygonTable = new JTable();
    protected JButton exportPolygonButton;
    
    /**
     * Items are added in PickMode declaration order, and applyPickMode turns the selected index
     * straight back into PickMode.values()[index]. Reordering the enum or adding combo items
     * changes what each index means.
     */
    protected JComboBox<String> pickModeCombo = new JComboBox<String>();
    /**
     * These radios choose what moving the mouse selects: a shot or a receiver through the project,
     * or nothing. With nothing chosen, only the side tables follow the cursor.
     */
    protected ButtonGroup mouseModeGroup = new ButtonGroup();
    protected JRadioButton selectShotRadio = new JRadioButton("Select shot on mouse movement");
    protected JRadioButton selectReceiverRadio = new JRadioButton("Select receiver on mouse movement");
    protected JRadioButton selectNoneRadio = new JRadioButton("Select nothing on mouse movement");

    /**
     * Click behaviours of the plot; Description is the text shown in pickModeCombo.
     */
    protected enum PickMode
        {
        Polygon("Define project polygon"),
        Shot("Select shot "),
        Receiver("Select receiver"),
        Midpoint("Select midpoint");
            
        public final String Description;
        private PickMode(String description) { this.Description = description; }    
        }
    /**
     * Starts as Shot, which matches setSelectedIndex(1) in buildPlotPanel; applyPickMode
     * overwrites it from the combo.
     */
    protected PickMode pickMode = BasemapWidget.PickMode.Shot;
    /**
     * applyPickMode always attaches moveHandler, and attaches pickHandler or polygonHandler
     * depending on the mode. onChange tells the handlers' events apart by source.
     */
    protected ClickConsumer pickHandler;
    protected MouseMoveHandler moveHandler;
    protected RubberBandHandler measureHandler;
    protected MultiLineSegments polygonHandler;
    /**
     * Toggles on the Extras tab, and each click rebuilds the plot. The geometry and error flags go
     * to every PointLayer, and the branch flag adds the delay-time model's branches.
     */
    protected JCheckBox drawGeometryCheck = new JCheckBox("Draw geometry correction vector");
    protected JCheckBox drawErrorCheck = new JCheckBox("Draw predicted error vector");
    protected JCheckBox drawBranchCheck = new JCheckBox("Draw branch assignment locations");
    protected JButton clearOverlayButton;
    
    /**
     * Help texts that applyPickMode swaps into hintLabel.
     */
    protected JLabel hintLabel = new JLabel();
    protected String ctrlHint;
    protected String azimuthHint;
    protected String cornerHint;
    
    /* Status bar mouse info */
    protected JLabel mouseLabel = new JLabel("", JLabel.CENTER);

    /** overlay ensemble of highlighted shots and receivers */
    protected DataSet overlay = new DataSet();
    /**
     * Both symbol layers read the same overlay DataSet, one through the Shot coordinate headers
     * and one through the Receiver headers. Loading one gather into overlay therefore marks its
     * shots in blue and its receivers in red together.
     */
    protected SymbolPaintable shotOverlay = new SymbolPaintable();
    protected SymbolPaintable receiverOverlay = new SymbolPaintable();
    
    /**
     * Construct widget
     */
    
    public BasemapWidget()
        {
        super(JSplitPane.HORIZONTAL_SPLIT);
        
        try
            {
            // buildControlPanel creates foldMapWidget and importedPlotWidget, which rebuildPlots
            // dereferences, so both panels must exist before the rebuildPlots call below.
            setRightComponent(buildPlotPanel());
            setLeftComponent(buildControlPanel());
            
            // The handlers are created after the panels, so events raised while the panels are
            // built find them still null. rebuildPlots ends with applyPickMode, which attaches
            // them once they exist.
            moveHandler = new MouseMoveHandler();
            moveHandler.addListener(this);
            pickHandler = new ClickConsumer(MouseEvent.BUTTON1);
            pickHandler.addListener(this);
            measureHandler = new RubberBandHandler();
            measureHandler.addListener(this);
            polygonHandler = new MultiLineSegments();
            polygonHandler.addListener(this);
            // Closed, since onChange copies its vertices into the project polygon.
            polygonHandler.closed = true;
            
            // Fixed-colour markers of size 9: blue for shots here and red for receivers below,
            // with colorByValue off so the colour scale does not change them.
            shotOverlay.setEnsemble(overlay);
            shotOverlay.setXHeader("Shot", "Easting");
            shotOverlay.setYHeader("Shot", "Northing");
            shotOverlay.symbolSize = 9;
            shotOverlay.symbolColor = new Color(0, 0, 255);
            shotOverlay.symbolShape = MarkerShape.FilledOval;
            shotOverlay.colorByValue = false;

            receiverOverlay.setEnsemble(overlay);
            receiverOverlay.setXHeader("Receiver", "Easting");
            receiverOverlay.setYHeader("Receiver", "Northing");
            receiverOverlay.symbolSize = 9;
            receiverOverlay.symbolColor = new Color(255, 0, 0);
            receiverOverlay.symbolShape = MarkerShape.FilledOval;
            receiverOverlay.colorByValue = false;
                
            // Column lists must be filled before the first rebuild, because addPlotLayer passes
            // shotNames and receiverNames to NumberFormatter.containsName.
            refreshColumnLists();
            rebuildPlots();
            
            // Registered last, after the first plot exists. A failure anywhere above is logged
            // rather than thrown, leaving a partly built widget.
            Broadcaster.getInstance().addListener(this);
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
    
    /**
     * Build the plot panel components
     */
    
    protected JComponent buildPlotPanel()
        {
        try
            {
            // The plot goes on the left and mapCard on the right, holding the tables and mouse
            // controls.
            JSplitPane s1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

            LinearLayoutWidget mouseModePanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            LinearLayoutWidget polygonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            // Five cards: mouse controls, shot table, receiver table, imported data and polygon
            // corners. Each table is wrapped in a scroll pane.
            mapCard.addCard(ToolbarIcon.Mouse, mouseModePanel, "Mouse mode");
            mapCard.addCard(ToolbarIcon.ShotTable, new JScrollPane(shotTable), "Shot table");
            mapCard.addCard(ToolbarIcon.ReceiverTable, new JScrollPane(receiverTable), "Receiver table");
            mapCard.addCard(ToolbarIcon.ImportedTable, new JScrollPane(importedTable), "Imported data table");
            mapCard.addCard(ToolbarIcon.PreviousPicks, polygonPanel, "Polygon");
            mapCard.setPreferredSize(new Dimension(300, 500));
            
            polygonPanel.addComponent(new JScrollPane(polygonTable), 10);
            // addButton registers this widget as the listener, so the click arrives in
            // actionPerformed, which matches it against exportPolygonButton.
            exportPolygonButton = polygonPanel.addButton("Export polygon", this, 0);
            
            shotTable.setGridColor(Color.LIGHT_GRAY);
            shotTable.setShowGrid(true);
            receiverTable.setGridColor(Color.LIGHT_GRAY);
            receiverTable.setShowGrid(true);
            importedTable.setGridColor(Color.LIGHT_GRAY);
            importedTable.setShowGrid(true);
            polygonTable.setGridColor(Color.LIGHT_GRAY);
            polygonTable.setShowGrid(true);

            mouseModePanel.setMaximumSize(new Dimension(250, 10000));
            mouseLabel.setMinimumSize(new Dimension(200, 12));
            mouseLabel.setForeground(Color.blue);
            mouseModePanel.addComponent(mouseLabel, 0);
            LinearLayoutWidget pickModePanel = mouseModePanel.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, "Mouse mode", 0);
            // One item for each PickMode, in declaration order, which applyPickMode relies on to
            // map the index back.
            for(PickMode pickMode: PickMode.values())
                {
                pickModeCombo.addItem(pickMode.Description);
                }
            // The listener is added before index 1 ("Select shot") is chosen. The addItem calls
            // have already selected item 0, so this change raises item events and runs
            // applyPickMode.
            pickModeCombo.addItemListener(this);
            pickModeCombo.setSelectedIndex(1);
            
            azimuthHint = "<HTML>Left-click and drag to define grid azimuth. Redefining the grid will invalidate the refractor velocity grids, so all analysis will  need to be redone.</HTML>";
            cornerHint = "<HTML>Left-click to add corners, double-click to finish</HTML>";
            ctrlHint = "<HTML>Hold down CTRL to select in all open windows. Hold down SHIFT to open geometry correction dialog (requires delay time solution)</HTML>";
            
            // Starts with the corner hint; applyPickMode swaps in the CTRL/SHIFT hint for the
            // Shot, Receiver and Midpoint modes.
            hintLabel.setText(cornerHint);
            
            pickModePanel.addComponent(pickModeCombo, 0);
            pickModePanel.addComponent(hintLabel, 10);
            
            pickModePanel.addSpacing(20);
    
            pickModePanel.addComponent(selectShotRadio, 0);
            pickModePanel.addComponent(selectReceiverRadio, 0);
            pickModePanel.addComponent(selectNoneRadio, 0);
            mouseModeGroup.add(selectShotRadio);
            mouseModeGroup.add(selectReceiverRadio);
            mouseModeGroup.add(selectNoneRadio);
            // Mouse movement selects nothing by default, so updateMouseInfo only moves the
            // side-table rows until another radio is chosen.
            selectNoneRadio.setSelected(true);
            
            clearOverlayButton = mouseModePanel.addButton("Clear overlay ensemble", this, 0);

            clearPolygonButton = mouseModePanel.addButton("clear project polygon", this, 0);
            importPolygonButton = mouseModePanel.addButton("Import polygon", this, 0);

            mouseModePanel.addSpacing(5);

            // Shows the histogram of the plot's colour scale, refreshed from onPaint.
            mouseModePanel.addComponent(histogramWidget, 10);
            
            LayoutHelper.applyLayout(mapCard, -2, null, true);
            
            s1.setRightComponent(mapCard);
            s1.setLeftComponent(plotComposite);
            plotComposite.setScrollBarsVisible(true, true);
            plotComposite.setLockable(true);
            plotComposite.getWidget().addPaintListener(this);
            // Resize weight 1.0 gives all extra width to the plot; the divider starts 600 pixels
            // from the left.
            s1.setResizeWeight(1.0);
            s1.setDividerLocation(600);
            
            return s1;
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        
        // Reached only after a logged exception; the constructor then passes null to
        // setRightComponent.
        return null;
        }
        
        /**
         * Build the basemap control panel
         */
    
    protected  JComponent buildControlPanel()
        {
        try
            {
            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

            JTabbedPane s1 = new JTabbedPane();
            
            // Both tables start as black filled squares; addPlotLayer reads symbol, colour, size
            // and display flag back from these widgets.
            receiverOptions.setSymbol(MarkerShape.FilledSquare);
            receiverOptions.setFixedColor(Color.black);
            
            shotOptions.setSymbol(MarkerShape.FilledSquare);
            shotOptions.setFixedColor(Color.black);
                
            // A change in either options tab reaches onChange, which rebuilds the plot.
            receiverOptions.getChangeSupport().addListener(this);
            shotOptions.getChangeSupport().addListener(this);
                
            s1.addTab("Shot options", shotOptions);
            s1.addTab("Receiver options", receiverOptions);
            layout.addComponent(s1, 0);
            
            // Item 0 means no smoothing and item i (1 to 20) reads "i bins". buildBasemap uses the
            // index itself as the radius, so the default index 2 means two bins.
            smoothCombo.addItem("Do not smooth");
            smoothCombo.setSelectedIndex(0);
            for(int i = 1; i <= 20; i++)
                {
                smoothCombo.addItem(String.format("%d bins", i));
                }
            smoothCombo.setSelectedIndex(2);

            // Added after the default is chosen, so setting the default does not start a rebuild.
            smoothCombo.addItemListener(this);
        
            // This new button is the one placed in the grid row and wired to actionPerformed
            // below.
            reloadColumnsButton = new JButton("Reload list of columns");

            GridLayoutWidget s2 = layout.addGrid(0, "Color and text options", 0);
            
            // row counts grid rows in order, so a new control needs only one more addRow line in
            // the right place.
            int row = 0;
            s2.addRow(row++, new JLabel("Color column:"), colorColumnCombo);
            s2.addRow(row++, new JLabel(" "), interpolateCheck);
            s2.addRow(row++, new JLabel("Grid smooth radius"), smoothCombo);
            s2.addRow(row++, new JLabel(" "), shotInterpolateCheck);
            s2.addRow(row++, new JLabel(" "), receiverInterpolateCheck);
            s2.addRow(row++, new JLabel("Text column:"), textColumnCombo);
            s2.addRow(row++, new JLabel(" "), reloadColumnsButton);
            
            colorColumnCombo.addItemListener(this);
            textColumnCombo.addItemListener(this);
                
            reloadColumnsButton.addActionListener(this);
            interpolateCheck.addActionListener(this);
            shotInterpolateCheck.addActionListener(this);
            receiverInterpolateCheck.addActionListener(this);
            // The smoothing combo and the per-table checks only affect the interpolated basemap,
            // so they are enabled only while interpolateCheck is ticked. actionPerformed repeats
            // this on every action event.
            smoothCombo.setEnabled(interpolateCheck.isSelected());
            shotInterpolateCheck.setEnabled(interpolateCheck.isSelected());
            receiverInterpolateCheck.setEnabled(interpolateCheck.isSelected());
            // Both tables feed the interpolation by default.
            shotInterpolateCheck.setSelected(true);
            receiverInterpolateCheck.setSelected(true);
            
            JTabbedPane s3 = new JTabbedPane();

            LinearLayoutWidget s4 = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

            s4.addComponent(drawGeometryCheck, 0);
            s4.addComponent(drawErrorCheck, 0);
            s4.addComponent(drawBranchCheck, 0);
            s4.addSpacing(7);
            
            drawGeometryCheck.addActionListener(this);
            drawErrorCheck.addActionListener(this);
            drawBranchCheck.addActionListener(this);

            // Created here rather than as field initialisers; rebuildPlots reads both, so no
            // rebuild may run before this point.
            importedPlotWidget = new ImportedTablePlotWidget();
            foldMapWidget = new FoldMapWidget();
            s3.addTab("Fold map", foldMapWidget);
            s3.addTab("Imported data", importedPlotWidget);
            s3.addTab("Extras", s4);
            
            // Both widgets report changes to onChange, which rebuilds the plot.
            foldMapWidget.getListeners().addListener(this);
            
            layout.addComponent(s3, 0);
            
            importedPlotWidget.getChangeNotifier().addListener(this);
            
            // Replaces the field's initial button with the one addButton creates, which is wired
            // to actionPerformed.
            reloadPlotButton = layout.addButton("Reload plot", this, 0);
            layout.addSpacing(10);
            
            LayoutHelper.applyLayout(layout, -2, null, true);
            
            return layout;
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        
        // Reached only after a logged exception, leaving the constructor with a null left
        // component.
        return null;
        }

    
    /**
     * Broadcast listener
     */

    public void onBroadcast(BroadcastEvent e, Object source, Object data)
        {
        try
            {
            // Column changes and a new project version refill the combos and tables first, so the
            // rebuild below sees the current column lists.
            if(e == BroadcastEvent.ColumnsModified || e == BroadcastEvent.ProjectVersionChanged) refreshColumnLists();
                
            // Each of these events changes what the point layers or the polygon show, so the whole
            // plot is rebuilt.
            boolean plotChanged = 
                e == BroadcastEvent.ProjectPolygonModified || e == BroadcastEvent.ProjectVersionChanged ||
                e == BroadcastEvent.ReceiverGeometryChanged || e == BroadcastEvent.ShotGeometryChanged ||
                e == BroadcastEvent.ShotKilled || e == BroadcastEvent.ReceiverKilled;

            if(plotChanged) rebuildPlots();
                
            // re-highlight selection after getting geometry change notice
            
            if(e == BroadcastEvent.ReceiverGeometryChanged || e == BroadcastEvent.ReceiverSelected)
                {
                // Highlighting reloads the gather from the project, so after a geometry change the
                // highlighted points move to their new positions. Only the first matching branch
                // of this chain runs.
                highlightReceiver(Broadcaster.getSelectedReceiverId());
                }
            else if(e == BroadcastEvent.ShotGeometryChanged || e == BroadcastEvent.ShotSelected)
                {
                highlightShot(Broadcaster.getSelectedShotId());
                }
            else if(pickMode == PickMode.Shot && e == BroadcastEvent.TraceSelected)
                {
                // A trace selection highlights its shot only in Shot pick mode and its receiver
                // only in Receiver mode; in Polygon or Midpoint mode it is ignored.
                highlightShot(Broadcaster.getSelectedShotId());
                }
            else if(pickMode == PickMode.Receiver && e == BroadcastEvent.TraceSelected)
                {
                highlightReceiver(Broadcaster.getSelectedReceiverId());
                }
            else if(e == BroadcastEvent.Bin2DSelected)
                {
                // A 2D bin selected elsewhere is identified by a single cell index.
                int index = Broadcaster.getBin2D();
                highlightMidpoint(index);
                }
            else if(e == BroadcastEvent.Bin3DSelected)
                {
                // A 3D bin is identified by an inline and a crossline index instead of one cell
                // index.
                int inline = Broadcaster.getBin3DInline();
                int crossline = Broadcaster.getBin3DCrossline();
                highlightMidpointPair(inline, crossline);
                }
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }

    /**
     * Apply the mouse pick mode
     */

    protected void applyPickMode()
        {
        try
            {         
            Java2D_Widget widget = plotComposite.getWidget();
            
            // All handlers are removed first, so switching modes never leaves the previous mode's
            // click handler attached.
            widget.clearEventHandlers();
            widget.updateDrag();
            
            // Maps by declaration order, e.g. index 0 is Polygon and index 3 is Midpoint.
            pickMode = BasemapWidget.PickMode.values()[pickModeCombo.getSelectedIndex()];
            
            // The move handler is attached in every mode, so the coordinate readout always runs.
            widget.addEventHandler(moveHandler);
            // The three pick modes share one click handler; onChange tells them apart through
            // pickMode.
            if(pickMode == BasemapWidget.PickMode.Shot || pickMode == BasemapWidget.PickMode.Receiver || pickMode == BasemapWidget.PickMode.Midpoint)
                {
                widget.addEventHandler(pickHandler);
                hintLabel.setText(ctrlHint);
                }
            if(pickMode == BasemapWidget.PickMode.Polygon)
                {
                widget.addEventHandler(polygonHandler);
                hintLabel.setText(cornerHint);
                }
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
    
    /** 
     * Build the basemap
     */

    protected void buildBasemap()
        {
        try
            {
            Java2D_Widget widget = plotComposite.getWidget();
            
            // Starts from an empty widget. Unlike rebuildPlots, this path adds no fold map,
            // imported layer or overlay symbols.
            widget.clearElements();
            
            String colorColumn = colorColumnCombo.getSelectedString();
            // The index is the radius, e.g. "3 bins" is index 3.
            int smoothRadius = smoothCombo.getSelectedIndex();
            
            // A fresh grid from the project on each build. SurveyTools fills it from the colour
            // column, using the shot values, the receiver values or both, as the two checks allow.
            basemapGrid = RefractionProject.getInstance().newGrid3D();

            SurveyTools.plotColumnForTables(basemapGrid, colorColumn, smoothRadius, shotInterpolateCheck.isSelected(), receiverInterpolateCheck.isSelected());  
            
            // Index 0 ("Do not smooth") skips this step; index 3 calls smooth(3).
            if(smoothCombo.getSelectedIndex() >= 1)
                {
                int radius = smoothCombo.getSelectedIndex();
                basemapGrid.smooth(radius);
                }
            
            // Every element here and in rebuildPlots passes -9999 as the second argument, except
            // the branch layer, which passes a plot-type ordinal.
            widget.addElement(basemapGrid, -9999);
            
            /*
             * plot shot and receiver locations
             */
            
            if(shotOptions.isDisplay())
                {
                // Passing true makes addPlotLayer turn off colour-by-value, so only the grid
                // carries the colour scale.
                addPlotLayer("Shot", shotNames, shotOptions, true);
                if(shotPlot != null) { widget.addElement(shotPlot, -9999); }
                }
            
            if(receiverOptions.isDisplay())
                {
                addPlotLayer("Receiver", receiverNames, receiverOptions, true);
                if(receiverPlot != null) { widget.addElement(receiverPlot, -9999); }
                }
            
            // For a column X that averages 312.7 over the project, the label reads "X   (AVG =
            // 312)".
            plotComposite.setColorLabel(colorColumn + getAverageSuffix(colorColumn));
            
            /*
             * finish plot and scale drawing area
             */
            
            widget.addElement(RefractionProject.getInstance().getPolygon(), -9999);
            
            // Adds the delay-time model's branches only when the Extras check asks for them.
            if(drawBranchCheck.isSelected()) 
                {
                RefractionProject.getInstance();
                widget.addElement(RefractionProject.getInstance().getDelayTimeModel().getBranches(), RefractorBranch.PlotType.Map.ordinal());
                }
            
            // The layer type is set before resetView. applyPickMode runs last so the mouse
            // handlers match the combo.
            widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
            widget.resetView();
            applyPickMode();
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
    
    /**
     * Rebuild plots using data and options from dialog
     * 
     */
    
    protected void rebuildPlots()
        {
        try
            {
            // The interpolated plot is a separate path: buildBasemap draws everything and this
            // method stops.
            if(interpolateCheck.isSelected())
                {
                buildBasemap();
                return;
                }
            
            Java2D_Widget widget = plotComposite.getWidget();
            
            // Cached layers and tables are dropped so nothing from the previous plot is drawn or
            // picked; addPlotLayer below fills shotData and receiverData again.
            widget.clearElements();
            basemapGrid = null;
            
            receiverPlot = null;
            receiverData = null;
            shotPlot = null;
            shotData = null;
            // Read before the point layers are built, because addPlotLayer checks foldGrid to
            // decide whether points may use the colour scale.
            foldGrid = foldMapWidget.getFoldMap();
                        usingImported = false;
                        nearestFinder = null;
                        nearestIndex = -9999;
            
            // The imported layer is drawn only when there is no fold map. If it also owns the
            // colour scale, usingImported makes addPlotLayer draw the points in translucent black.
            if(foldGrid == null && importedPlotWidget.isPlotEnabled())
                {
                usingImported = importedPlotWidget.isUseColorScale();
                nearestFinder = importedPlotWidget.buildPlot();
                widget.addElement(nearestFinder, -9999);
                if(usingImported) { plotComposite.setColorLabel(importedPlotWidget.getColorAxisName()); }
                }
            widget.addElement(RefractionProject.getInstance().getPolygon(), -9999);
            if(drawBranchCheck.isSelected()) 
                {
                RefractionProject.getInstance();
                widget.addElement(RefractionProject.getInstance().getDelayTimeModel().getBranches(), RefractorBranch.PlotType.Map.ordinal());
                }

            // Shot is queried before Receiver. In the shot call receiverData is still null, so
            // only the final label step of the receiver call sees both tables and adds the average
            // suffix.
            addPlotLayer("Shot", shotNames, shotOptions, false);
            addPlotLayer("Receiver", receiverNames, receiverOptions, false);

            // Runs after addPlotLayer, so the "Fold" label replaces the column label that
            // addPlotLayer wrote.
            if(foldGrid != null)
                {
                widget.addElement(foldGrid, -9999);
                plotComposite.setColorLabel("Fold" + getAverageSuffix("Fold"));
                }
            // Point layers are added after the fold grid and imported layer, so they come later in
            // the element list.
            if(shotPlot != null) { widget.addElement(shotPlot, -9999); }
            if(receiverPlot != null) { widget.addElement(receiverPlot, -9999); }
                        
            /*
             * finish plot and scale drawing area
             */
                  
            widget.addElement(shotOverlay, -9999);
            // The overlay symbol layers go in last; they draw whatever gather the highlight
            // methods have loaded into overlay.
            widget.addElement(receiverOverlay, -9999);
                        
                        // The layer type is set before the view is reset, and applyPickMode
                        // reattaches handlers for the current mode.
                        widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
            widget.resetView();
            applyPickMode();
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }

    /**
     * Visible layer for displaying shot and receiver maps
     * 
     * @param table "shot" or "receiver"
     * @param names shot or receiver names
     * @param options ElementPlotOptions containing user settings
     */
    
    protected void addPlotLayer(String table, ArrayList<String> names, ElementPlotOptionsWidget options, boolean interpolate)
        {
        try
            {
            // A hidden table gets no layer, so its data field stays at the null rebuildPlots set
            // and picks on that table are ignored.
            if(!options.isDisplay()) return;
            
            // Stays true unless a colour branch writes the label itself; the block near the end
            // then writes it.
            boolean deferLegend = true;

            PointLayer layer = new PointLayer();
            DataTable data = null;
            // The ID column is the table name plus "ID", e.g. ShotID or ReceiverID.
            String idName = table + "ID";
            
            String selectedColorColumn = colorColumnCombo.getSelectedString();
            // The colour column must be ticked in the options, appear in the cached names and
            // exist in the database table. For example, a column found only in Receiver colours
            // the receivers while shots keep their fixed colour.
            boolean useColorScale =  options.isUseColorScale() && NumberFormatter.containsName(names, selectedColorColumn, true) && getDataSource().hasColumn(table, selectedColorColumn);
            // colour by value only when no fold map or imported colour scale is shown
            useColorScale = useColorScale && foldGrid == null && !usingImported;
            // The interpolated basemap carries the colour itself, so its point layers never colour
            // by value.
            if(interpolate) useColorScale = false;
            
            layer.color = options.getFixedColor();
            layer.markerSize = options.getSymbolSize(1, 500);
            layer.markerShape = options.getSymbol();
            // Index 0 of the text combo is "None", so labels are shown only for a real column.
            layer.showLabels = (textColumnCombo.getSelectedIndex() >= 1);
            layer.textColumn = textColumnCombo.getSelectedString();
        
            boolean useTextColumn = false;
            if(layer.showLabels && layer.textColumn != null)
                {
                // The text column needs the same two checks as the colour column before it goes
                // into a SELECT.
                useTextColumn = NumberFormatter.containsName(names, layer.textColumn, true) && getDataSource().hasColumn(table, layer.textColumn);
                }
                        
            String query;
            
            // With an imported colour scale the points become black at alpha 64 of 255, about 25%
            // opacity.
            if(usingImported) layer.color = new Color(0, 0, 0, 64);
            
            // Records whether a branch below has run a query, so the plain fallback query runs
            // only when neither colour nor labels apply.
            boolean addedQuery = false;
            if(useColorScale)
                {
                // Error vectors need the check plus both GeomErr_Az and GeomErr_Dist in the column
                // list; otherwise those fields are left out of the SELECT.
                boolean useErrors = drawErrorCheck.isSelected() && NumberFormatter.containsName(names, "GeomErr_Az", true) && NumberFormatter.containsName(names, "GeomErr_Dist", true);
                addedQuery = true;
                layer.drawError = false;

                // Colour without labels: positions, the colour column and the ID. For Shot with
                // colour column C and no errors the query is SELECT InitialEasting,
                // InitialNorthing, Easting, Northing, C, ShotID FROM Shot WHERE KILLED = FALSE.
                if(!useTextColumn)
                    {
                    if(useErrors)
                        query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE",
                            selectedColorColumn, idName, table);
                    else query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE",
                        selectedColorColumn, idName, table);
                    
                    // Only rows with KILLED = FALSE reach the layer, so killed points are neither
                    // drawn nor pickable.
                    data = getDataSource().queryTable(table, query, ColumnNames.DEFAULT);
                    layer.setTable(data);
                    layer.setValueFieldName(selectedColorColumn);
                    layer.drawError = useErrors;
                    layer.colorByValue = true;
                    layer.drawGeometry = drawGeometryCheck.isSelected();

                    // The label is written here only when both tables are already loaded;
                    // otherwise the final block writes it.
                    if(shotData != null && receiverData != null)
                        {
                        plotComposite.setColorLabel(selectedColorColumn + getAverageSuffix(selectedColorColumn));
                        deferLegend = false;
                        }
                    }
                
                // Colour with labels: the same query with the text column appended as the last
                // field.
                if(useTextColumn)
                    {
                    if(useErrors)
                        query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, Easting, Northing, %s, %s, %s FROM %s WHERE KILLED = FALSE",
                            selectedColorColumn, idName, layer.textColumn, table);
                    else query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s, %s, %s FROM %s WHERE KILLED = FALSE",
                        selectedColorColumn, idName, layer.textColumn, table);
                    
                    data = getDataSource().queryTable(table, query, ColumnNames.DEFAULT);
                    layer.setTable(data);
                    layer.setValueFieldName(selectedColorColumn);
                    layer.drawError = useErrors;
                    layer.colorByValue = true;
                    layer.drawGeometry = drawGeometryCheck.isSelected();
                    if(shotData != null && receiverData != null)
                        {
                        plotComposite.setColorLabel(selectedColorColumn + getAverageSuffix(selectedColorColumn));
                        deferLegend = false;
                        }
                    }
                }
            
            // Labels without colour: the same query shape minus the colour column, with
            // colorByValue off so the points keep the fixed colour.
            if(!useColorScale && useTextColumn)
                {
                boolean useErrors = drawErrorCheck.isSelected() && NumberFormatter.containsName(names, "GeomErr_Az", true) && NumberFormatter.containsName(names, "GeomErr_Dist", true);
                addedQuery = true;
                if(useErrors)
                    query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE",
                        idName, layer.textColumn, table);
                else query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE",
                    idName, layer.textColumn, table);
                
                data = getDataSource().queryTable(table, query, ColumnNames.DEFAULT);
                layer.setTable(data);
                layer.drawError = useErrors;
                layer.colorByValue = false;
                layer.drawGeometry = drawGeometryCheck.isSelected();
                }
            
            // Fallback when neither colour nor labels apply: only positions, the ID and, if asked
            // for, the error fields are read.
            if(!addedQuery)
                {
                boolean useErrors = drawErrorCheck.isSelected() && NumberFormatter.containsName(names, "GeomErr_Az", true) && NumberFormatter.containsName(names, "GeomErr_Dist", true);
                if(useErrors)
                    query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, Easting, Northing, %s FROM %s WHERE KILLED = FALSE",
                        idName, table);
                else query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s FROM %s WHERE KILLED = FALSE",
                    idName, table);
                data = getDataSource().queryTable(table, query, ColumnNames.DEFAULT);
                layer.setTable(data);
                layer.colorByValue = false;
                layer.drawError = useErrors;
                layer.drawGeometry = drawGeometryCheck.isSelected();
                }

            // Points are placed at the current Easting and Northing; every query also selects
            // InitialEasting and InitialNorthing.
            layer.setXFieldName("Easting");
            layer.setYFieldName("Northing");

            // The result is kept for picking, mouse tracking and getAverageSuffix. Only the names
            // Shot and Receiver, in any case, store the layer and table.
            if(table.equalsIgnoreCase("Shot"))
                {
                shotData = data;
                shotPlot = layer;
                }
        
            if(table.equalsIgnoreCase("Receiver"))
                {
                receiverData = data;
                receiverPlot = layer;
                }
            
            // Reached when the colour branch did not set the label and no imported colour scale
            // is shown. The average suffix is added only when both tables are loaded.
            if(deferLegend && !usingImported)
                {
                // E.g. after the shot call only shotData is set, so the label is just the column
                // name; the receiver call then adds the average.
                if(shotData != null && receiverData != null)
                    plotComposite.setColorLabel(selectedColorColumn + getAverageSuffix(selectedColorColumn));
                else plotComposite.setColorLabel(selectedColorColumn);
                }
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }

    /** 
      * @return project geometry database
     */
    
    protected Database getDataSource()
        {
        // Returns null if the project lookup throws; callers then fail on the null, and their own
        // catch logs it.
        try { return RefractionProject.getInstance().getGeometryDatabase(); }
        catch(Exception ex) { ErrorLogger.log(ex); return null; }
        }
    
    /**
     * Refresh the list of shot and receiver columns
     */
    
    protected void refreshColumnLists()
        {
        try
            {
            // The colour combo is emptied before the column lists are read again.
            colorColumnCombo.removeAllItems();
            
            ArrayList<String> columns = new ArrayList();
            
            // Both lists are cached in fields for addPlotLayer's column checks.
            receiverNames = getDataSource().getColumnNames("Receiver");
            shotNames = getDataSource().getColumnNames("Shot");
            
            // Builds the union without case-insensitive duplicates: receiver names first, then
            // each shot name not already present in any case. For example, "Elev" in Receiver and
            // "ELEV" in Shot give one entry, "Elev".
            for(String name: receiverNames) { columns.add(name); }
            for(String name: shotNames)
                {
                boolean found = false;
                for(String column: columns) { found = found || column.equalsIgnoreCase(name); }
                if(!found) { columns.add(name); }
                }
            
            // Sorted alphabetically. "None" is inserted after the colour combo is filled and
            // before the text combo is, so index 0 of the text combo is "None".
            Collections.sort(columns);
            colorColumnCombo.setItems(columns);
            
            columns.add(0, "None");
            textColumnCombo.setItems(columns);
            
            // New row-selection models are made on each refresh, wrapping the project's current
            // shot and receiver tables.
            shotTableModel = new SelectedRowTableModel(RefractionProject.getInstance().getShotTable());
            shotTable.setModel(shotTableModel);
            
            receiverTableModel = new SelectedRowTableModel(RefractionProject.getInstance().getReceiverTable());
            receiverTable.setModel(receiverTableModel);
            
            // The corner table is refreshed only when the polygon is valid; otherwise polygonTable
            // keeps its previous model.
            ExclusionPolygon polygon = RefractionProject.getInstance().getPolygon();
            if(polygon.isValid())
                {
                MemoryDataTable edit = new MemoryDataTable();
                int xcolumn = edit.addColumn("X", DataType.Double);
                int ycolumn = edit.addColumn("Y", DataType.Double);
                // One row per corner, with X from xs and Y from ys at the same index.
                for(int row = 0; row < polygon.xs.length; row++)
                    {
                    edit.addRow();
                    edit.setValue(row, xcolumn, polygon.xs[row]);
                    edit.setValue(row, ycolumn, polygon.ys[row]);
                    }
                EditableHeaderTableModel model = new EditableHeaderTableModel(edit);
                polygonTable.setModel(model);
                }
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
    
    /**
     * Handle selection change events for combo boxes
     */
    
    @Override
    public void itemStateChanged(ItemEvent e)
        {
        try
            { 
            // A change to colour, text or smoothing redraws the plot. Swing sends an item event
            // for both the deselected and the selected item, so a single change can rebuild more
            // than once.
            if(e.getSource() == colorColumnCombo || e.getSource() == textColumnCombo  || e.getSource() == smoothCombo) 
                {
                rebuildPlots();
                }
            
            if(e.getSource() == pickModeCombo)
                {
                // Switching pick mode hides both overlays and repaints before the new handlers
                // attach; the next highlight turns the overlays back on.
                shotOverlay.enabled = false;
                receiverOverlay.enabled = false;
                plotComposite.getWidget().repaint();
                applyPickMode();

                }
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
    
    /**
     * Import a project polygon
     */
    
    protected void importPolygon()
        {
        try
            {
            RefractionProject project = RefractionProject.getInstance();
            
            // An empty path returns before the polygon is touched.
            String filePath = FileDialogs.chooseFile();
            if(filePath.isEmpty()) return;
            
            File file = new File(filePath);
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            String line = reader.readLine();
            
            // The project polygon is cleared before parsing. If any line fails to parse, the
            // exception is logged and the polygon stays cleared and unsaved.
            project.getPolygon().clear();
            double[] xs = new double[10000];
            double[] ys = new double[10000];
            int corner = 0;
                
            while(line != null)
                {
                // Each line gives one corner: the first token is parsed as X and the second as Y,
                // and any further tokens are ignored. For example, a line whose first tokens are
                // 1000.5 and 2000 adds corner (1000.5, 2000).
                ArrayList<String> fields = NumberFormatter.tokenize(line);
                xs[corner] = Double.parseDouble(fields.get(0)); 
                ys[corner] = Double.parseDouble(fields.get(1));
                ++corner;
                line = reader.readLine();
                }
                        
            // The arrays are sized to the number of corners read, then filled from the scratch
            // buffers.
            project.getPolygon().xs = new double[corner];
            project.getPolygon().ys = new double[corner];
        
            for(int i = 0; i < corner; i++)
                {
                project.getPolygon().xs[i] = xs[i]; 
                project.getPolygon().ys[i] = ys[i];
                }
                    
            // The polygon is saved before the broadcast, so listeners that read it see the saved
            // corners.
            project.savePolygon();
            // This widget handles ProjectPolygonModified in onBroadcast by rebuilding the plots.
            Broadcaster.broadcast(BroadcastEvent.ProjectPolygonModified, this, this);
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
    
    /***
     * Handle button click events
     */

    @Override
    public void actionPerformed(ActionEvent e)
        {
        try
            {
            // Runs on every action event before dispatch, keeping the interpolation controls
            // enabled only while interpolateCheck is ticked.
            smoothCombo.setEnabled(interpolateCheck.isSelected());
            shotInterpolateCheck.setEnabled(interpolateCheck.isSelected());
            receiverInterpolateCheck.setEnabled(interpolateCheck.isSelected());
            
            RefractionProject project = RefractionProject.getInstance();
            
            // Returns at once; the redraw comes through onBroadcast's handling of
            // ProjectPolygonModified rather than from here.
            if(clearPolygonButton == e.getSource())
                {
                project.getPolygon().clear();
                project.savePolygon();
                Broadcaster.broadcast(BroadcastEvent.ProjectPolygonModified, this, this);
                return;
                }
            if(importPolygonButton == e.getSource())
                {
                importPolygon();
                return;
                }

            // Empties the highlighted gather without rebuilding the plot.
            if(e.getSource() == clearOverlayButton)
                {
                resetOverlay();
                return;
                }

            // Not in the rebuild list below, so reloading columns refreshes the combos and tables
            // without redrawing.
            if(e.getSource() == reloadColumnsButton) { refreshColumnLists(); }
            
            // Each plot-affecting toggle hides the overlays and rebuilds; the next highlight turns
            // them back on.
            if(e.getSource() == drawGeometryCheck || e.getSource() == drawErrorCheck || e.getSource() == reloadPlotButton
                  || e.getSource() == drawBranchCheck || e.getSource() == interpolateCheck || e.getSource() == shotInterpolateCheck
                  || e.getSource() == receiverInterpolateCheck)
                {
                shotOverlay.enabled = false;
                receiverOverlay.enabled = false;
                rebuildPlots();
                return;
                }
            
            // Hands the current project polygon to its export method.
            if(e.getSource() == exportPolygonButton)
                {
                RefractionProject.getInstance().getPolygon().export();
                }
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
    
        /**
         * Test whether the last picked location lies inside the project polygon
         */
        
    protected void checkPolygonInside()
        {
        try
            {
            // Tests the last world position recorded by pickHandler and prints to the console only
            // when it lies inside the polygon.
            if(RefractionProject.getInstance().getPolygon().contains(pickHandler.worldX, pickHandler.worldY)) 
                {
                System.out.println("inside");
                }
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
        
    /**
     * Display the mouse coordinates
     */
    
    protected void updateMouseInfo()
        {
        try
            {
            // The grid lookup has its own try, so a failure to locate the cursor still lets the
            // selection code below run.
            Grid g = RefractionProject.getInstance().getGrid();
            
            try
                {
                g.locate(moveHandler.worldX, moveHandler.worldY);

                // Coordinates are truncated for display, e.g. X = 1234.8 shows as X=1234, next to
                // the inline and crossline indices found by the grid.
                String imcText = String.format("X=%d  Y=%d     I=%d  C=%d", (int)moveHandler.worldX, (int)moveHandler.worldY, g.inlineIndex, g.crosslineIndex);
                
                mouseLabel.setText(imcText);
                }
            catch(Exception ex) { ex.printStackTrace(); }
            
            RefractionProject project = RefractionProject.getInstance();
            // The shot and receiver radios pass the world position to the project for selection.
            // With neither chosen, the side tables and the imported table follow the cursor
            // instead.
            if(selectShotRadio.isSelected()) project.selectShotAt(this, moveHandler.worldX, moveHandler.worldY);
                else if(selectReceiverRadio.isSelected()) project.selectReceiverAt(this, moveHandler.worldX, moveHandler.worldY);
                else
                    {
                    if(shotData != null && shotTableModel != null)
                        {
                        // findNearest leaves its result in the project table's nearestIndex. That
                        // index goes through the shot filter to get the row in shotTableModel; a
                        // negative index leaves the selection as it was.
                        project.getShotTable().findNearest(moveHandler.worldX, moveHandler.worldY);
                        if(project.getShotTable().nearestIndex >= 0) shotTableModel.setSelectedRow(project.getShotFilter().getRow(project.getShotTable().nearestIndex));
                        }
                    if(receiverData != null && receiverTableModel != null)
                        {
                        project.getReceiverTable().findNearest(moveHandler.worldX, moveHandler.worldY);
                        if(project.getReceiverTable().nearestIndex >= 0) receiverTableModel.setSelectedRow(project.getReceiverFilter().getRow(project.getReceiverTable().nearestIndex));
                        }
                    // Without an imported layer there is nothing more to track.
                    if(nearestFinder == null) return;
                    // The imported layer is searched with the mouse's screen coordinates, not with
                    // world coordinates as the tables above are.
                    int index = nearestFinder.nearestIndex(moveHandler.mouseX, moveHandler.mouseY);
                    // The imported table model is rebuilt only when the nearest row changes, so
                    // small moves over one point cost no rebuild.
                    if(index != nearestIndex)
                        {
                        nearestIndex = index;
                        nearestFinder.populateTable(nearestIndex);
                        DataTable table = nearestFinder.getTable();
                        importedTable.setModel(new EditableHeaderTableModel(table));
                        }
                    }
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
        
    /**
     * Handle onPaint call back from color scale
     */
    
    @Override
    public void onPaint(Java2D_Widget widget, boolean imageDrawn)
        {
        try
            {
            // Only paints of the main plot widget update the histogram, so it follows that plot's
            // colour scale.
            if(widget == plotComposite.getWidget())
                {
                histogramWidget.setHistogram(plotComposite.getColorScale());
                }
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
        
    /**
     * Handle checkbox and list selector event changes
     */
    
    public void onChange(Object source, Object arg)
        {
        try
            {
            // Each options or layer widget triggers a full rebuild and returns.
            if(source == foldMapWidget) { rebuildPlots(); return; }
            if(source == importedPlotWidget) { rebuildPlots(); return; }
            if(source == shotOptions) { rebuildPlots(); return; }
            if(source == receiverOptions) { rebuildPlots(); return; }
            
            if(source == polygonHandler)
                {
                // Polygon updates are ignored while a segment is rubber-banding, before the shape
                // is committed, and when it has fewer than three vertices.
                if(polygonHandler.rubberBanding) return;

                if(!polygonHandler.committed) return;
                int count = polygonHandler.getPointCount();
                // Arrays are sized to the vertex count, e.g. a committed four-vertex shape
                // replaces xs and ys with four-element arrays.
                if(polygonHandler.getPointCount() < 3) return;
                ExclusionPolygon polygon = RefractionProject.getInstance().getPolygon();
                polygon.xs = new double[count];
                polygon.ys = new double[count];
                for(int i = 0; i < count; i++)
                    {
                    polygon.xs[i] = polygonHandler.getVertexX(i);
                    polygon.ys[i] = polygonHandler.getVertexY(i);
                    }
                
                // The polygon is saved, then broadcast with null data; onBroadcast rebuilds the
                // plot on ProjectPolygonModified.
                RefractionProject.getInstance().savePolygon();
                Broadcaster.broadcast(BroadcastEvent.ProjectPolygonModified, source, null);
                }
            
            if(source == moveHandler)
                {
                // Each mouse move refreshes the coordinate readout and the mouse-driven selection.
                updateMouseInfo();
                return;
                }

            if(source == measureHandler)
                {
                // Length is truncated to whole units and the angle is converted from radians to
                // degrees, e.g. an angle of 0.7854 gives an azimuth of 45.00.
                int length = (int)measureHandler.length;
                double azimuth = measureHandler.angle * 180.0 / Math.PI;
                
                // While dragging only the readout changes; on release the readout is cleared and
                // the plot repainted.
                if(measureHandler.dragging)
                    {
                    String text = "Distance: " + Integer.toString(length) + " Azimuth: " + NumberFormatter.format(azimuth, 2);

                    mouseLabel.setText(text);
                    return;
                    }
                
                mouseLabel.setText("");
                plotComposite.getWidget().repaint();
                if(measureHandler.shortDrag) return;
                }
            
            if(source == pickHandler) 
                {
                // The click's world position drives every pick branch below, and pickMode chooses
                // which branch applies.
                double easting = pickHandler.worldX;
                double northing = pickHandler.worldY;
                
                // A 2D project maps the click to one cell index through the grid definition. With
                // CTRL held the midpoint is broadcast to every window; otherwise only this map
                // highlights it.
                if(pickMode == PickMode.Midpoint && RefractionProject.getInstance().is2D())
                    {
                    int index = RefractionProject.getInstance().getGridDefinition().toCell(easting, northing);
                    if(pickHandler.ctrlDown) Broadcaster.broadcastMidpoint(this, index);
                    else highlightMidpoint(index);
                    }

                // A 3D project locates the click in the grid and uses its inline and crossline
                // indices, with the same CTRL rule.
                if(pickMode == PickMode.Midpoint && RefractionProject.getInstance().is3D())
                    {
                    Grid grid = RefractionProject.getInstance().getGrid();
                    grid.locate(easting, northing);
                    int inlineIndex = grid.inlineIndex;
                    int crosslineIndex = grid.crosslineIndex;
                    if(pickHandler.ctrlDown) Broadcaster.broadcastMidpointPair(this, inlineIndex, crosslineIndex);
                    else highlightMidpointPair(inlineIndex, crosslineIndex);
                    }
                
                // Receiver picks need a loaded receiver table; while receiverData is null, clicks
                // in this mode do nothing.
                if(receiverData != null && pickMode == PickMode.Receiver)
                    {
                    // nearestIndex is the ID of a row of the table read by addPlotLayer, which holds only rows
                    // with KILLED = FALSE. A click that hits nothing clears the highlight.
                    if(receiverData.findNearest(easting, northing) >= 0)
                        {
                        // CTRL broadcasts the receiver to other windows. SHIFT loads its traces
                        // and opens the receiver dragger with the table's id. A plain click
                        // highlights the receiver on this map only.
                        if(pickHandler.ctrlDown) Broadcaster.selectReceiver(this, receiverData.nearestIndex);
                        else if(pickHandler.shiftDown) { DataSet traces = new DataSet(); RefractionProject.getInstance().loadReceiver(traces, receiverData.id, true); RefractionProject.getInstance().openReceiverDragger(traces, receiverData.id); }
                        else highlightReceiver(receiverData.nearestIndex);
                        }
                    else resetOverlay();
                    }
                
                // Shot picks follow the receiver branch, with loadShot and openSourceDragger for
                // SHIFT.
                if(shotData != null && pickMode == PickMode.Shot)
                    {
                    if(shotData.findNearest(easting, northing) >= 0)
                        {
                        if(pickHandler.ctrlDown) Broadcaster.selectShot(this, shotData.nearestIndex);
                        else if(pickHandler.shiftDown) { DataSet traces = new DataSet(); RefractionProject.getInstance().loadShot(traces, shotData.id, true); RefractionProject.getInstance().openSourceDragger(traces, shotData.id); }
                        else highlightShot(shotData.nearestIndex);
                        }
                    else resetOverlay();
                    }
                }
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
    
    /**
     * Highlight the locations belonging to a midpoint
     * 
     * @param index Midpoint index
     */
    
    protected void highlightMidpoint(int index)
        {
        try
            {
            // The overlay is emptied, then filled with this cell's gather. Both symbol layers are
            // enabled and re-indexed so its shots and receivers show at once.
            overlay.clear(false);
            RefractionProject.getInstance().loadCdpGather(overlay, index, 0, false);
            shotOverlay.enabled = true;
            receiverOverlay.enabled = true;
            receiverOverlay.refreshIndices();
            shotOverlay.refreshIndices();
            plotComposite.getWidget().repaint();
            // A protected hook that does nothing here; a subclass can override it to react to the
            // new overlay.
            onPlotChanged();
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }

    /**
     * Highlight the locations belonging to a common bin
     * 
     * @param inline Inline index corresponding to mouse location
     * @param crossline Crossline index corresponding to mouse location
     */
    
    protected void highlightMidpointPair(int inline, int crossline)
        {
        try
            {
            // Same steps as highlightMidpoint, loading by inline and crossline indices instead of
            // a cell index.
            overlay.clear(false);
            RefractionProject.getInstance().loadInlineCrossline(overlay, inline, crossline, 0, false);

            shotOverlay.enabled = true;
            receiverOverlay.enabled = true;
            receiverOverlay.refreshIndices();
            shotOverlay.refreshIndices();
            plotComposite.getWidget().repaint();
            onPlotChanged();
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }

    /** 
     * Highlight the receiver location and its corresponding gather locations
     * 
     * @param receiver receiver index
     */
    
    protected void highlightReceiver(int receiver)
        {
        try
            {
            // Loads this receiver's gather into overlay. The receiver overlay then marks the
            // receivers in it in red, and the shot overlay marks its shots in blue.
            overlay.clear(false);
            RefractionProject.getInstance().loadReceiver(overlay, receiver, false);

            shotOverlay.enabled = true;
            receiverOverlay.enabled = true;
            receiverOverlay.refreshIndices();
            shotOverlay.refreshIndices();
            plotComposite.getWidget().repaint();
            onPlotChanged();
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
    
    /**
     * Highlight the shot location and its corresponding shot gather locations
     * 
     * @param shot shot gather index
     */
    
    protected void highlightShot(int shot)
        {
        try
            {
            // Loads this shot's gather into overlay, so the shot and the receivers in that gather
            // are marked together.
            overlay.clear(false);
            RefractionProject.getInstance().loadShot(overlay, shot, false);
            shotOverlay.enabled = true;
            receiverOverlay.enabled = true;
            receiverOverlay.refreshIndices();
            shotOverlay.refreshIndices();
            plotComposite.getWidget().repaint();
            onPlotChanged();
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }
        
    /**
     * Called after the overlay has changed; does nothing here
     */

    protected void onPlotChanged()
        {
        
        }
        
    /**
     * Reset the overlay annotation locations
     */
    
    protected void resetOverlay()
        {
        try
            {
            // Empties the overlay but leaves both symbol layers enabled, so they show nothing
            // until the next highlight; unlike the highlight methods, it does not call
            // onPlotChanged.
            overlay.clear(false);
            shotOverlay.enabled = true;
            receiverOverlay.enabled = true;
            receiverOverlay.refreshIndices();
            shotOverlay.refreshIndices();
            plotComposite.getWidget().repaint();
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        }

    /**
     * Determing whether and what header average suffix to use in color scale name
     * 
     * @param column name of header field
     * @return Suffix showing average value, or blank string
     */
    
    protected String getAverageSuffix(String column)
        {
        try 
            {
            // An empty name and each listed identifier or status column, matched
            // case-insensitively, get no suffix.
            if(column.length() == 0) return ""; 
            if(column.equalsIgnoreCase("ShotID")) return "";
            if(column.equalsIgnoreCase("ReceiverID")) return "";
            if(column.equalsIgnoreCase("LineNumber")) return "";
            if(column.equalsIgnoreCase("PointNumber")) return "";
            if(column.equalsIgnoreCase("FFID")) return "";
            if(column.equalsIgnoreCase("Killed")) return "";
            if(column.equalsIgnoreCase("Polarity")) return "";
            if(column.equalsIgnoreCase("PointIndex")) return "";
            if(column.equalsIgnoreCase("Flag")) return "";

            // Stays 0.0 for column types other than Double, Float or Int, which gives "(AVG = 0)".
            double value = 0.0;

            // shotData holds only the columns its last query selected, and is checked before
            // receiverData. Every numeric type takes its average from
            // RefractionProject.averageDouble, not from the queried rows. A null shotData throws,
            // is logged, and yields the blank suffix.
            if(shotData.hasColumn(column))
                {
                int index = shotData.getColumnIndex(column);
                if(shotData.getColumnType(index) == DataType.Double) value = RefractionProject.getInstance().averageDouble(column);
                if(shotData.getColumnType(index) == DataType.Float) value = RefractionProject.getInstance().averageDouble(column);
                if(shotData.getColumnType(index) == DataType.Int) value = RefractionProject.getInstance().averageDouble(column);
                }
            else if(receiverData.hasColumn(column))
                {
                int index = receiverData.getColumnIndex(column);
                if(receiverData.getColumnType(index) == DataType.Double) value = RefractionProject.getInstance().averageDouble(column);
                if(receiverData.getColumnType(index) == DataType.Float) value = RefractionProject.getInstance().averageDouble(column);
                if(receiverData.getColumnType(index) == DataType.Int) value = RefractionProject.getInstance().averageDouble(column);
                }
            else return "";

            // The average is truncated, e.g. 312.7 gives "   (AVG = 312)", with three leading
            // spaces to separate it from the column name.
            return "   (AVG = " + Integer.toString((int)value) + ")";
            }
        catch(Exception ex) { ErrorLogger.log(ex); }
        return "";
        }
    }
