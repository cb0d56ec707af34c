/*
 * Builds a two-tab Swing panel for viewing and editing a refraction delay-time model. One tab
 * plots shot and receiver attributes or layer thicknesses on a map, and the other lists the
 * model's history log. Controls, popup menus, mouse handlers and project broadcasts all feed a few
 * listener methods. These methods dispatch on the event source, and most end in refreshDisplay,
 * which clears the plot and rebuilds it from the geometry database. Model edits go through wizard
 * or shortcut dialogs: each fills a ModificationInfo or StaticsModel, hands it to the shared
 * DelayTimeAnalyzer, redraws, and appends an entry to the analysis history.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MessageLog;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.Broadcaster.BroadcastListener;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_SegyModelExport;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Java2D_ColorHistogramWidget;
import com.BrasaLin.Windows.Java2D.Java2D_PointSymbol_ComboBox;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget.PaintListener;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Geometry.VectorOverlay;
import com.BrasaLin.Windows.Refraction.ElevationStaticsDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Followup;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_ModMethod;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_SelectAttribute;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_ComputationMethod;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Final;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Intermediate;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Name;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Shift;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.wizard.WizardDialog;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.refraction.Anisotropy;
import com.BrasaLin.refraction.DelayTimeAnalysis;
import com.BrasaLin.refraction.DelayTimeAnalyzer;
import com.BrasaLin.refraction.ModificationInfo;
import com.BrasaLin.refraction.ModificationInfo.ModifyMode;
import com.BrasaLin.refraction.StaticsModel;
import com.BrasaLin.refraction.StaticsModel.ShiftMode;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One instance listens to Swing actions, item changes, popup selections, mouse-handler changes,
 * repaints and project broadcasts, so each callback compares the event source or item text before
 * acting.
 */
public class DelayTimeModelWidget extends JTabbedPane 
implements ChangeListener, BroadcastListener, ActionBroadcaster.ChangeListener2, PopupMenuButton.ItemSelectionListener, ActionListener, PaintListener, ItemListener, WidgetDescriptor
{
	/**
	 * Taken from the RefractionProject singleton in the constructor and kept for the widget's
	 * life. The shortcut and recompute methods read tables and the options path through it, while
	 * the plotting methods look the singleton up again.
	 */
	protected RefractionProject project;
	/**
	 * The delay-time model whose branch count gates model building and modification, and whose
	 * history log receives an entry after every edit made from this widget.
	 */
	protected DelayTimeAnalysis analysis;

	/**
	 * Returned as a string literal rather than from getClass(), so moving or renaming the class
	 * leaves this value unchanged.
	 */
	@Override
	public String getClassName() { return "com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelWidget"; }	
	@Override
	public String getTitle() { return "Model"; }
	@Override
	public String getMenuTitle() { return "Delay time model"; }
	@Override
	public boolean isClosable() { return true; }
	
	/**
	 * Builds both tabs first and only then uses project data. Any exception stops the remaining
	 * steps, including listener registration, and is only logged.
	 */
	public DelayTimeModelWidget()
	{
		try
		{
			LinearLayoutWidget layout_v = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

			project = RefractionProject.getInstance();
			analysis = RefractionProject.getInstance().getDelayTimeModel();
			
			layout_v.addComponent(buildModifyPanel(), 0);
			layout_v.addComponent(buildViewPanel(), 10);
			
			addTab("Model viewing and editing", layout_v);
			// The history tab stacks a row, holding the reload button and the log's text label,
			// above a scrolling list of log entries.
			LinearLayoutWidget layout_v2 = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			LinearLayoutWidget layout_h = layout_v2.addVerticalPanel(3, null, 0);
			
			this.reloadHistoryButton = layout_h.addButton("Reload history", this, 0);
			layout_h.addComponent(this.historyLabel, 10);
			
			layout_v2.addComponent(new JScrollPane(this.historyList), 10);
			this.addTab("Model history", layout_v2);

			// The warnings are shown only interactively; batch mode builds the widget silently.
			// The branch check comes first, so with no completed analysis the velocity warning is
			// not shown.
			if(!AppContext.batchMode)
			{
				if(analysis.getBranches().getBranchCount() < 1)
					JOptionPane.showMessageDialog(null, "Delay time analysis must be completed before a model can be built", "Cannot build model", JOptionPane.ERROR_MESSAGE);
				else if(!SurveyTools.columnExistsInTables(ColumnNames.velocityColumn(0), true, true))
					JOptionPane.showMessageDialog(null, "Must define an initial weathering velocity field. \nSelect a velocity which is roughly half the first refractor velocity", " ", JOptionPane.INFORMATION_MESSAGE);			
			}

			// Order matters here. The column choices must be filled before the first plot reads
			// the selected column, and updateMouseMode needs the plot widget that buildViewPanel
			// created.
			refreshShotReceiverList();
			refreshDisplay();
			updateMouseMode();
			reloadHistory();
			// Registered last, so broadcasts reach the widget only once its controls and first
			// plot exist.
			Broadcaster.getInstance().addListener(this);
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/**
	 * Popup holding the three shortcut labels below. onItemSelected dispatches on the item text,
	 * so these same string fields serve both as menu text and as match keys.
	 */
	protected PopupMenuButton shortcutsButton;
	
	protected String constantShortcutLabel = "Set weathering velocity to a constant";
	protected String percentShortcutLabel = "Set weathering velocity to a percent of the refractor velocity";
	protected String elevationShortcutLabel = "Set the refractor elevation to a constant";
	
	/**
	 * Popup offering the two recompute labels. Like the shortcuts, it is routed through
	 * onItemSelected by label text.
	 */
	protected PopupMenuButton recomputeButton;
	
	protected String recomputeElevationsLabel = "Recompute refractor elevations using current weathering velocity";
	protected String recomputeVelocityLabel   = "Recompute weathering velocity using current refractor elevation";
	
	protected JButton modifyModelButton;	
	protected JButton computeStaticsButton;
	protected JButton computeElevationStaticsButton;
	
	protected JLabel statusLabel = new JLabel("");
	/**
	 * When selected, both plot modes interpolate the point values onto a Grid3D and add the grid
	 * to the plot ahead of the markers.
	 */
	protected JCheckBox interpolateCheckBox = new JCheckBox("Interpolate display to grid");
	
	/**
	 * Backing model for historyList. reloadHistory clears it, refills it and installs it on the
	 * list at each reload.
	 */
	protected DefaultListModel<String> historyListModel = new DefaultListModel<String>();	
	protected JList<String> historyList = new JList<String>();	
	protected JButton reloadHistoryButton;	
	protected JLabel historyLabel = new JLabel("");
	
	protected JButton segyExportButton;
	protected String text;
	
	/**
	 * Builds the row of action buttons above the plot; every button and popup reports back to this
	 * widget. Returns null after logging if construction throws.
	 */
	protected JComponent buildModifyPanel()
	{
		try
		{
		
			LinearLayoutWidget layout_h = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);
			
			modifyModelButton = layout_h.addButton("Modify model", this, 0);
			
			recomputeButton = new PopupMenuButton(null, "Recompute...", this);
			layout_h.addComponent(recomputeButton, 0);		
			recomputeButton.addItem(recomputeElevationsLabel);
			recomputeButton.addItem(recomputeVelocityLabel);				
			
			// The statics buttons exist only outside batch mode. In batch mode their fields stay
			// null and never match an event source in actionPerformed.
			if(!AppContext.batchMode)
			{
				computeStaticsButton = layout_h.addButton("Compute statics", this, 0);
				computeElevationStaticsButton = layout_h.addButton("Compute elevation statics", this, 0);			
			}
			
			shortcutsButton = new PopupMenuButton(null, "Shortcuts...", this);
			layout_h.addComponent(shortcutsButton, 0);			
			shortcutsButton.addItem(constantShortcutLabel);
			shortcutsButton.addItem(percentShortcutLabel);
			shortcutsButton.addItem(elevationShortcutLabel);
			shortcutsButton.setForeground(Color.red);
			
			segyExportButton = layout_h.addButton("SEGY export", this, 0);
			
			layout_h.addComponent(statusLabel, 10);				
			return layout_h;
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
		return null;
	}

	/**
	 * Wraps buildPlotPanel. A failure there or here yields null after logging.
	 */
	protected JComponent buildViewPanel()
	{
		try
		{
			return buildPlotPanel();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
		return null;
	}	
	
	protected JButton reloadColumnsButton;
	protected JButton reloadPlotButton;
	protected JButton clearPolygonButton;		
	/**
	 * Map view that every refresh clears and refills. Its inner Java2D_Widget holds the plotted
	 * elements and the active mouse handler.
	 */
	protected Java2D_SimpleComposite plotWidget;
	/**
	 * Shows the plot's color scale; onPaint refreshes it after each repaint of the plot.
	 */
	protected Java2D_ColorHistogramWidget colorHistogram = new Java2D_ColorHistogramWidget(this);
	protected JRadioButton databaseColumnRadio = new JRadioButton("Database column");
	protected JRadioButton layerThicknessRadio = new JRadioButton("Layer thickness");
	/**
	 * Makes the two plot-type radios mutually exclusive. refreshDisplay reads databaseColumnRadio
	 * to choose between the column plot and the thickness plot.
	 */
	protected ButtonGroup plotTypeGroup = new ButtonGroup();
	protected JLabel thicknessLabel = new JLabel(" ");
	protected JComboBox<String> layerCombo = new JComboBox<String>();
	
	protected JCheckBox shotCheckBox = new JCheckBox("Display shot");
	protected JCheckBox receiverCheckBox = new JCheckBox("Display receiver");
	
	/**
	 * Lists the union of shot and receiver column names. Its broadcaster reports selection changes
	 * to onChange, which redraws.
	 */
	protected ComboStringListWrapper columnList = new ComboStringListWrapper();
	protected Java2D_PointSymbol_ComboBox shotSymbolCombo = new Java2D_PointSymbol_ComboBox();
	protected Java2D_PointSymbol_ComboBox receiverSymbolCombo = new Java2D_PointSymbol_ComboBox();
	/**
	 * Marker size in pixels, as typed. It is parsed on every refresh, and pressing Enter in it
	 * fires actionPerformed, which redraws.
	 */
	protected JTextField symbolSizeField = new JTextField("5");

	protected JCheckBox anisotropyCheckBox = new JCheckBox("Display delay time anisotropy");
	protected JComboBox<String> anisotropyLayerCombo = new JComboBox<String>();
	protected JComboBox<String> stickLengthCombo = new JComboBox<String>();
	protected JComboBox<String> mouseModeCombo = new JComboBox<String>();	
	/**
	 * Declaration order must match the combo entries. buildPlotPanel adds the descriptions in
	 * values() order, and updateMouseMode maps the selected index back through values().
	 */
	protected enum MouseMode
	{
		Polygon ("Define project polygon"),
		Shot ("Select shot "),
		Receiver ("Select receiver");

		public final String Description;
		MouseMode(String description) { Description = description; }			
	}	
	/**
	 * Holds only until the constructor calls updateMouseMode, which reads the combo's index 0 and
	 * switches to Polygon.
	 */
	protected MouseMode mouseMode = MouseMode.Shot;
	/**
	 * Left-button click handler used for picking the nearest shot or receiver. It is attached only
	 * in the Shot and Receiver modes.
	 */
	protected ClickConsumer shotReceiverHandler;
	protected RubberBandHandler lineHandler;
	/**
	 * Closed multi-segment handler for drawing the project polygon in Polygon mode. onChange
	 * copies its vertices into the project.
	 */
	protected MultiLineSegments polygonHandler; 
						
	/**
	 * Runs after each repaint of a widget this is registered on. Only repaints of the plot widget
	 * update the histogram, taken from the plot's current color scale.
	 */
	@Override
	public void onPaint(Java2D_Widget source, boolean imageDrawn)
	{
		try
		{
			if(source == plotWidget.getWidget())
			{
				colorHistogram.setHistogram(plotWidget.getColorScale());
			}
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
			
	/**
	 * Builds the plot on the left and a vertical column of controls on the right, wiring every
	 * control back to this widget. Some listeners are registered before their controls get a
	 * value, so setting those values can already trigger a redraw during construction. Any
	 * exception in such a redraw is caught and logged by the handler method.
	 */
	protected JComponent buildPlotPanel()
	{
		try
		{
		
			LinearLayoutWidget layout_h = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);

			plotWidget = new Java2D_SimpleComposite(true);
			plotWidget.setScrollBarsVisible(true, true);
			plotWidget.setLockable(true);
			// Registers onPaint so the histogram follows the plot's color scale.
			plotWidget.getWidget().addPaintListener(this);
			
			layout_h.addComponent(plotWidget, 10);
			
			LinearLayoutWidget layout_v = layout_h.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, null, 0);
		
			LinearLayoutWidget layout_h2 = layout_v.addVerticalPanel(0, null, 0);
			
			reloadColumnsButton = layout_h2.addButton("Reload columns", this, 0);
			reloadPlotButton = layout_h2.addButton("Reload plot", this, 0);
			clearPolygonButton = layout_h2.addButton("Clear polygon", this, 0);

			layout_h2.addSpacing(2);
			
			// Index i selects a layer whose top is the Elevation column for i = 0 and
			// layerColumn(i) otherwise, and whose base is layerColumn(i+1). refreshThicknessPlot
			// depends on this order.
			layerCombo.addItem("Weathering thickness");
			layerCombo.addItem("First refractor thickness");
			layerCombo.addItem("Second refractor thickness");
			layerCombo.addItem("Third refractor thickness");
			layerCombo.addItem("Fourth refractor thickness");		
			layerCombo.setSelectedIndex(0);
			// The listener is added after the initial selection, so setup does not trigger a
			// redraw. Later changes reach itemStateChanged, which redraws.
			layerCombo.addItemListener(this);
			
			GridLayoutWidget grid = layout_v.addGrid(0, "Select plot type", 0);
			
			int it=0;
			grid.addRow(it++, databaseColumnRadio, columnList);		
			grid.addRow(it++, layerThicknessRadio, layerCombo);
			// Third row: a blank label beside thicknessLabel, where refreshThicknessPlot reports
			// an invalid layer.
			grid.addRow(it++, new JLabel(" "), thicknessLabel);
			
			databaseColumnRadio.setSelected(true);
			databaseColumnRadio.addActionListener(this);
			plotTypeGroup.add(databaseColumnRadio);
			
			layerThicknessRadio.addActionListener(this);
			plotTypeGroup.add(layerThicknessRadio);

			// Initial enable state: the column list is on and the layer combo off, since the
			// database-column radio starts selected.
			columnList.setEnabled(databaseColumnRadio.isSelected());
			layerCombo.setEnabled(layerThicknessRadio.isSelected());

			receiverCheckBox.setSelected(true);
			shotCheckBox.setSelected(true);
			
			// The listeners go on before the default symbols are set. If setting a symbol changes
			// the selection, refreshDisplay runs while the panel is still being built.
			shotSymbolCombo.addItemListener(this);
			receiverSymbolCombo.addItemListener(this);
			symbolSizeField.addActionListener(this);
			shotSymbolCombo.setSelectedSymbol(MarkerShape.FilledSquare);
			receiverSymbolCombo.setSelectedSymbol(MarkerShape.FilledSquare);
			
			// Placeholder entry. refreshShotReceiverList later replaces every item with the
			// database column names.
			columnList.addItem("Elevation");		
			columnList.getBroadcaster().addListener(this);
			
			receiverCheckBox.addActionListener(this);
			shotCheckBox.addActionListener(this);
			
			grid = layout_v.addGrid(0, "Plot options", 0);
			it = 0;			
			grid.addRow(it++, shotCheckBox, receiverCheckBox);	
			grid.addRow(it++, new JLabel("Shot symbol"), shotSymbolCombo);	
			grid.addRow(it++, new JLabel("Receiver symbol"), receiverSymbolCombo);
			grid.addRow(it++, new JLabel("Symbol size (pix)"), symbolSizeField);

			// Built once and kept; updateMouseMode attaches it to or detaches it from the plot as
			// the mode changes.
			shotReceiverHandler = new ClickConsumer(MouseEvent.BUTTON1);
			shotReceiverHandler.addListener(this);
			
			polygonHandler = new MultiLineSegments();
			polygonHandler.addListener(this);
			// Makes the drawn outline a closed polygon. onChange still requires at least three
			// vertices before storing it.
			polygonHandler.closed = true;
			
			LinearLayoutWidget layout_h3;
			
			layout_h3 = layout_v.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, "Grid display", 0);
			layout_h3.addComponent(interpolateCheckBox, 0);
			interpolateCheckBox.addActionListener(this);
			
			layout_h3 = layout_v.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, "Mouse mode", 0);
			layout_h3.addComponent(mouseModeCombo, 0);
			// Items are added before the listener, so filling the combo does not switch handlers.
			// The first added item is already selected, and the constructor's updateMouseMode call
			// applies it.
			for(MouseMode mode : MouseMode.values()) mouseModeCombo.addItem(mode.Description);
			mouseModeCombo.addItemListener(this);			
			mouseModeCombo.setSelectedIndex(0);
			
			LinearLayoutWidget layout_h4 = layout_v.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, "Delay time anisotropy overlay", 0);
			layout_h4.addComponent(anisotropyCheckBox, 0);
			anisotropyCheckBox.addActionListener(this);			
			layout_h4.addComponent(anisotropyLayerCombo, 0);		
			anisotropyLayerCombo.addItem("First refractor anisotropy");
			anisotropyLayerCombo.addItem("Second refractor anisotropy");
			anisotropyLayerCombo.addItem("Third refractor anisotropy");
			anisotropyLayerCombo.addItem("Fourth refractor anisotropy");
			anisotropyLayerCombo.addItemListener(this);
			anisotropyLayerCombo.setSelectedIndex(0);			
			
			// Builds 19 odd lengths, 3, 5, ... 39, for ist = 1 to 19. Index 3 selects the item 9.
			// updateAnisotropyOverlay uses the selected index, not the item text, and computes 1 +
			// 2*index.
			for(int ist=1; ist<20; ist++)
				stickLengthCombo.addItem(Integer.toString(1 + 2*ist));			
			stickLengthCombo.setSelectedIndex(3);
			layout_h4.addLabeled(new JLabel("Max stick length"), 0, stickLengthCombo, 10);
			stickLengthCombo.addItemListener(this);
			layout_v.addComponent(colorHistogram, 10);			
			
			LayoutHelper.applyLayout(layout_v, -2, null, true);
			return layout_h;
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
		return null;
	}
	
	/**
	 * Receives changes from the column list, the click handler and the polygon handler, told apart
	 * by identity. Any other source is ignored.
	 */
	public void onChange(Object source, Object payload)
	{
		try
		{
			if(source == columnList)
			{
				refreshDisplay();
				return;
			}
			
			if(source == shotReceiverHandler)
			{
				// The click's world coordinates go to SurveyTools, which selects the nearest shot
				// or receiver. In Polygon mode this handler is not attached, so neither branch
				// runs.
				if(mouseMode == MouseMode.Shot)
					SurveyTools.selectNearestShot(shotReceiverHandler.worldX, shotReceiverHandler.worldY);
				if(mouseMode == MouseMode.Receiver)
					SurveyTools.selectNearestReceiver(shotReceiverHandler.worldX, shotReceiverHandler.worldY);
				return;
			}
			
			// A polygon is stored only once drawing has finished. It is skipped while a segment is
			// still being dragged and before commit, and it needs three or more vertices.
			if(source != polygonHandler) return;
			if(polygonHandler.rubberBanding) return;
			if(!polygonHandler.committed) return;
			int np = polygonHandler.getPointCount();
		
			if(polygonHandler.getPointCount() < 3) return;
			// The project's polygon gets fresh coordinate arrays sized to the vertex count, so
			// earlier vertices are discarded. The polygon is then saved and announced.
			ExclusionPolygon polygon = RefractionProject.getInstance().getPolygon();
			polygon.xs = new double[np];
			polygon.ys = new double[np];
			for(int ip=0; ip<np; ip++)
			{
				polygon.xs[ip] = polygonHandler.getVertexX(ip);
				polygon.ys[ip] = polygonHandler.getVertexY(ip);
			}
			
			RefractionProject.getInstance().savePolygon();
			
			// The broadcast returns through onBroadcast of this and any other listening widget,
			// and each of them redraws with the new polygon.
			Broadcaster.broadcast(BroadcastEvent.ProjectPolygonModified, source, null);
		}
		catch(Exception ex) { ErrorLogger.log(ex); }		
	}
	
	/**
	 * Plots the thickness of the layer chosen in layerCombo, taken as the top column minus the
	 * base column at each live shot and receiver. The plot can optionally be interpolated onto a
	 * grid. For example, index 2 plots layerColumn(2) minus layerColumn(3), so a row holding 120.0
	 * and 95.5 gets thickness 24.5.
	 */
	protected void refreshThicknessPlot()
	{
		try
		{
			// Clears any earlier INVALID LAYER text.
			thicknessLabel.setText("  ");
			RefractionProject project = RefractionProject.getInstance();
			boolean gridded = interpolateCheckBox.isSelected();
			
			// The project polygon is added first, so it stays visible even when a missing column
			// ends the method early.
			plotWidget.getWidget().addElement(project.getPolygon(), -9999);
			columnList.getSelectedString();
			
			Grid3D grid = null;			
			// A grid is built only when interpolation is on. Otherwise grid stays null, and that
			// decides below whether the point layers go straight onto the plot.
			if(gridded)
			{
				grid = project.newGrid3D();
				grid.initializeDefault();
				grid.setSearchRadius(3);
			}	
			
			int ilayer = layerCombo.getSelectedIndex();
			String colname = "Elevation";
			if(ilayer >= 1) colname = ColumnNames.layerColumn(ilayer);
			String column_lower = ColumnNames.layerColumn(ilayer + 1);
			
			// Both the shot and receiver tables must carry both the top and the base column. If
			// not, the plot shows only the polygon, the label turns red, and the anisotropy
			// overlay is skipped as well.
			if(!project.getShotTable().hasColumn(colname) ||
				!project.getReceiverTable().hasColumn(colname))
			{
				thicknessLabel.setText("INVALID LAYER");
				thicknessLabel.setForeground(Color.red);				
				return;
			}
			
			if(!project.getShotTable().hasColumn(column_lower) ||
				!project.getReceiverTable().hasColumn(column_lower))
			{
				thicknessLabel.setText("INVALID LAYER");
				thicknessLabel.setForeground(Color.red);				
				return;
			}					
			
			int symbol_size = NumberParser.parseInt(symbolSizeField, 5, 1, 500);
			
			PointLayer shotLayer = null;
			PointLayer receiverLayer = null;
			
			// With interpolation on, shots are queried even when their checkbox is off, because
			// every live shot feeds the grid. The layer is drawn later only if its box is checked.
			if(this.shotCheckBox.isSelected() || gridded)
			{		
				plotWidget.setColorLabel(layerCombo.getSelectedItem().toString());
				PointLayer shotPoints = new PointLayer();
				// Only rows with KILLED = FALSE are read, so killed shots are neither plotted nor
				// gridded.
				String sql = String.format("SELECT Easting, Northing, Killed, %s, %s, %s FROM %s WHERE KILLED = FALSE",
						column_lower, colname, "ShotID", "Shot");
				DataTable layerTable = getDatabase().queryTable("Shot", sql, ColumnNames.DEFAULT);
				
				/** compute thickness for differencing */
				int col_thickness = layerTable.addColumn("Thickness", DataType.Double);				
				// Each row's thickness is top minus base, written into the column appended to the
				// query result. The PointLayer and the grid both read that value under the name
				// Thickness.
				int col_upper = layerTable.getColumnIndex(colname);
				int col_lower = layerTable.getColumnIndex(column_lower);
				for(int irow=0; irow<layerTable.getRowCount(); irow++)
					layerTable.setDouble(irow, col_thickness, layerTable.getDouble(irow, col_upper) - layerTable.getDouble(irow, col_lower));				
				
				shotPoints.setTable(layerTable);
				shotPoints.setValueFieldName("Thickness");
				shotPoints.colorByValue = true;
				shotPoints.markerSize = symbol_size;
				shotPoints.markerShape = this.shotSymbolCombo.getSelectedSymbol();

				shotPoints.setXFieldName("Easting");
				shotPoints.setYFieldName("Northing");	
				
				// With a grid, the values go into it and the points stay uncolored, kept to be
				// added after the grid is computed. Without a grid, the colored points are added
				// directly.
				if(grid != null)
				{					
					SurveyTools.plotColumnValues(grid, "Thickness", layerTable);
					shotPoints.colorByValue = false;
					shotLayer = shotPoints;
				}
				else
				{
					plotWidget.getWidget().addElement(shotPoints, -9999);
				}
			}
			
			// Same steps for receivers. With a grid, both point sets feed the same grid before it
			// is computed.
			if(this.receiverCheckBox.isSelected() || gridded)
			{
				plotWidget.setColorLabel(layerCombo.getSelectedItem().toString());
				PointLayer receiverPoints = new PointLayer();
				
				String sql = String.format("SELECT Easting, Northing, Killed, %s, %s, %s FROM %s WHERE KILLED = FALSE",
						column_lower, colname, "ReceiverID", "Receiver");
				DataTable layerTable = getDatabase().queryTable("Receiver", sql, ColumnNames.DEFAULT);
				
				/** compute thickness of selected layer for grid */
				int col_thickness = layerTable.addColumn("Thickness", DataType.Double);				
				int col_upper = layerTable.getColumnIndex(colname);
				int col_lower = layerTable.getColumnIndex(column_lower);
				for(int irow=0; irow<layerTable.getRowCount(); irow++)
					layerTable.setDouble(irow, col_thickness, layerTable.getDouble(irow, col_upper) - layerTable.getDouble(irow, col_lower));				
				
				receiverPoints.setTable(layerTable);
				receiverPoints.setValueFieldName("Thickness");
				receiverPoints.colorByValue = true;
				receiverPoints.markerSize = symbol_size;
				receiverPoints.markerShape = this.receiverSymbolCombo.getSelectedSymbol();

				receiverPoints.setXFieldName("Easting");
				receiverPoints.setYFieldName("Northing");	
				
				if(grid != null)
				{
					SurveyTools.plotColumnValues(grid, "Thickness", layerTable);
					receiverPoints.colorByValue = false;
					receiverLayer = receiverPoints;
				}	
				else
				{
					plotWidget.getWidget().addElement(receiverPoints, -9999);
				}
			}				

			// The grid is computed and smoothed once all samples are in, then added before the
			// point layers. Each point layer is added only when its checkbox is set.
			if(grid != null)
			{		
				grid.computeGrid(2);
				grid.smooth(2);
				plotWidget.getWidget().addElement(grid, -9999);		
				if(shotCheckBox.isSelected() && shotLayer != null)			
					plotWidget.getWidget().addElement(shotLayer, -9999);			
				if(receiverCheckBox.isSelected() && receiverLayer != null)			
					plotWidget.getWidget().addElement(receiverLayer, -9999);

				grid.releaseCellArrays();
			}
		
			// Reached only when both columns exist, so the overlay is added only to a valid
			// thickness plot.
			updateAnisotropyOverlay();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }		
	}
	
	/**
	 * Plots the selected database column at live shots and receivers, optionally as an
	 * interpolated grid with uncolored markers. When a table lacks the column but its checkbox is
	 * set, plain location markers are drawn instead. A column present only for receivers therefore
	 * still shows the shots as positions.
	 */
	protected void refreshColumnPlot()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			boolean gridded = interpolateCheckBox.isSelected();
			
			// The polygon is added first, ahead of any grid and markers.
			plotWidget.getWidget().addElement(project.getPolygon(), -9999);
			String columnName = columnList.getSelectedString();
			
			// With interpolation on, the column is gridded and smoothed, and the grid is added
			// ahead of the point layers.
			if(gridded)
			{
				Grid3D grid = project.newGrid3D();
				grid.setSearchRadius(3);
				SurveyTools.plotColumnWithSize(grid, columnName, 3);			
				grid.smooth(2);
				plotWidget.getWidget().addElement(grid, -9999);		
				
				double z_interpolate;
				
				z_interpolate = grid.sampleAt(2182500, 720000);
				System.out.println("z = " + Double.toString(z_interpolate));
				
				z_interpolate = grid.sampleAt(2188000, 718500);
				System.out.println("z = " + Double.toString(z_interpolate));
				
				z_interpolate = grid.sampleAt(2193000, 718700);
				System.out.println("z = " + Double.toString(z_interpolate));				
				
				z_interpolate = grid.sampleAt(2188300, 714400);
				System.out.println("z = " + Double.toString(z_interpolate));
				
				z_interpolate = grid.sampleAt(2188600, 714450);
				System.out.println("z = " + Double.toString(z_interpolate));									

				z_interpolate = grid.sampleAt(2192600, 714100);
				System.out.println("z = " + Double.toString(z_interpolate));
				
				z_interpolate = grid.sampleAt(218300, 707300);
				System.out.println("z = " + Double.toString(z_interpolate));
				
				z_interpolate = grid.sampleAt(2183000, 707300);
				System.out.println("z = " + Double.toString(z_interpolate));
				
				z_interpolate = grid.sampleAt(2188400, 707100);
				System.out.println("z = " + Double.toString(z_interpolate));
				
				z_interpolate = grid.sampleAt(2192000, 707000);
				System.out.println("z = " + Double.toString(z_interpolate));												
			}
			
			// Reset so the color label names the column only when the shot branch sets it; the
			// receiver branch never sets the label.
			plotWidget.setColorLabel("");
			
			int symbol_size = NumberParser.parseInt(symbolSizeField, 5, 3, 21);			
			
			if(project.getShotTable().hasColumn(columnName) && 
					this.shotCheckBox.isSelected())
			{		
				plotWidget.setColorLabel(columnName);
				PointLayer shotPoints = new PointLayer();
				String sql = String.format("SELECT Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE",
						columnName, "ShotID", "Shot");
				shotPoints.setTable(getDatabase().queryTable("Shot", sql, ColumnNames.DEFAULT));
				shotPoints.setValueFieldName(columnName);
				// Markers carry the value color only when there is no grid; with a grid, the grid
				// carries the color.
				shotPoints.colorByValue = !gridded;
				shotPoints.markerSize = symbol_size;
				shotPoints.markerShape = this.shotSymbolCombo.getSelectedSymbol();

				shotPoints.setXFieldName("Easting");
				shotPoints.setYFieldName("Northing");	
				plotWidget.getWidget().addElement(shotPoints, -9999);			
			}
			else if(this.shotCheckBox.isSelected())
			{
				// The shot table lacks the column, so only the shot positions are drawn.
				plotWidget.getWidget().addElement(SurveyTools.createPointLayer("Shot"), -9999);	
			}
			
			if(project.getReceiverTable().hasColumn(columnName) && 
					this.receiverCheckBox.isSelected())
			{
				PointLayer receiverPoints = new PointLayer();
				String sql = String.format("SELECT Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE",
						columnName, "ReceiverID", "Receiver");
				receiverPoints.setTable(getDatabase().queryTable("Receiver", sql, ColumnNames.DEFAULT));
				receiverPoints.setValueFieldName(columnName);
				receiverPoints.colorByValue = !gridded;
				receiverPoints.markerSize = symbol_size;
				receiverPoints.markerShape = this.receiverSymbolCombo.getSelectedSymbol();

				receiverPoints.setXFieldName("Easting");
				receiverPoints.setYFieldName("Northing");	
				plotWidget.getWidget().addElement(receiverPoints, -9999);			
			}
			else if(this.receiverCheckBox.isSelected())
			{
				// The receiver table lacks the column, so only the receiver positions are drawn.
				plotWidget.getWidget().addElement(SurveyTools.createPointLayer("Receiver"), -9999);	
			}
			
			updateAnisotropyOverlay();		
		}
		catch(Exception ex) { ErrorLogger.log(ex); }		
	}

	/**
	 * Adds a stick overlay of delay-time anisotropy for the chosen refractor, drawn from live
	 * shots only. It needs both the shot and anisotropy boxes checked and the angle and length
	 * columns present in the shot table. Sticks are scaled so the longest one spans the target
	 * length derived from stickLengthCombo.
	 */
	protected void updateAnisotropyOverlay()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
		
			VectorOverlay vectorOverlay = null;
			
			DataTable layerTable = null;
			
			// Floor for the divisor below: the scale never divides by less than 0.5, even when
			// every stick is tiny or no overlay is built.
			double maxLength = 0.5f;
			
			// Combo index 0 stands for refractor 1, so the index is shifted by one to form the
			// column names.
			int ilayer = 1 + anisotropyLayerCombo.getSelectedIndex();
			String angleColumn = ColumnNames.anisotropyAngleColumn(ilayer);
			String lengthColumn = ColumnNames.anisotropyLengthColumn(ilayer);
			
			if(shotCheckBox.isSelected())
			{
				if(project.getShotTable().hasColumn(angleColumn) && 
						project.getShotTable().hasColumn(lengthColumn) &&
						anisotropyCheckBox.isSelected())
				{
					String sql = String.format("SELECT Easting, Northing, %s, %s FROM SHOT WHERE KILLED = FALSE",
							angleColumn, lengthColumn);
					layerTable = getDatabase().queryTable("Shot", sql, ColumnNames.DEFAULT);	
					vectorOverlay = new VectorOverlay();
					vectorOverlay.setData(layerTable, angleColumn, lengthColumn);
					if(vectorOverlay.isReady())
					{
						maxLength = Math.max(maxLength, vectorOverlay.maxLength);
					}
				}
			}
			
			// Example: index 3 gives a target of 7. A longest stick of 2.0 gives a scale of 7 /
			// 2.0 = 3.5, while a longest stick of 0.2 is floored to 0.5 and gives 14.
			double targetLength = 1 + 2*stickLengthCombo.getSelectedIndex();
			
			double lengthScale = targetLength / maxLength;
			
			// Nothing is added when the columns are missing, a box is unchecked, or the overlay
			// reports it is not ready.
			if(vectorOverlay != null && vectorOverlay.isReady())
			{
				vectorOverlay.lengthScale = lengthScale;
				plotWidget.getWidget().addElement(vectorOverlay, -9999);	
			}
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/**
	 * Replaces whatever handler is attached with the one for the mode selected in the combo, so
	 * for each mode exactly one of the two handlers is active. The mapping relies on the combo
	 * holding the MouseMode descriptions in declaration order.
	 */
	protected void updateMouseMode()
	{
		try
		{
			Java2D_Widget widget = plotWidget.getWidget();
			widget.clearEventHandlers();
			widget.updateDrag();
			
			mouseMode = MouseMode.values()[this.mouseModeCombo.getSelectedIndex()];
						
			if(mouseMode == MouseMode.Shot || mouseMode == MouseMode.Receiver)
				widget.addEventHandler(this.shotReceiverHandler);
			
			if(mouseMode == MouseMode.Polygon)
				widget.addEventHandler(this.polygonHandler);
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/**
	 * Central redraw used by most events. It clears every plot element, rebuilds the plot from the
	 * database according to the plot-type radios, and calls resetView. Each call therefore re-runs
	 * the database queries and any gridding, even for a change as small as a marker symbol.
	 */
	protected void refreshDisplay()
	{
	
		try
		{
			plotWidget.getWidget().clearElements();
			
			if(databaseColumnRadio.isSelected())
				refreshColumnPlot();
			else
				refreshThicknessPlot();
			
			plotWidget.getWidget().getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			plotWidget.getWidget().resetView();			
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}

	/**
	 * Both popup buttons share this handler, so it dispatches on the item text alone, ignoring
	 * case. An item that matches none of the five labels does nothing.
	 */
	@Override
	public void onItemSelected(PopupMenuButton button, String item)
	{
		try
		{
			if(item.equalsIgnoreCase(this.constantShortcutLabel))
			{
				setVelocityShortcut();
				return;
			}
			
			if(item.equalsIgnoreCase(this.percentShortcutLabel))
			{
				setPercentShortcut();
				return;
			}		
			
			if(item.equalsIgnoreCase(this.elevationShortcutLabel))
			{
				setRefractorElevationShortcut();		
				return;
			}
		
			if(item.equalsIgnoreCase(recomputeElevationsLabel))
			{
				recomputeRefractorElevations();
				return;
			}
			
			if(item.equalsIgnoreCase(recomputeVelocityLabel))
			{
				recomputeWeatheringVelocity();
				return;
			}
	
		}
		catch(Exception ex) { ErrorLogger.log(ex); }		
	}
	
	protected void runModelProcess()
	{
		try
		{
			if(!SurveyTools.columnExistsInTables(ColumnNames.velocityColumn(0), true, true))
			{
				JOptionPane.showMessageDialog(null, "Must define an initial weathering velocity field. \n"
						+ "Select a velocity which is roughly half the first refractor velocity", " ", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			JOptionPane.showMessageDialog(null, "This process must be re-executed whenever any other model parameters are modified!", " ", JOptionPane.WARNING_MESSAGE);
			Anisotropy.runAnisotropy();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }		
	}	

	@Override
	public void stateChanged(ChangeEvent arg0) {
	}
	
	/**
	 * Handles the symbol, mouse-mode, layer, anisotropy-layer and stick-length combos. Only the
	 * mouse-mode combo skips the redraw; every other source falls through to refreshDisplay. Swing
	 * sends both a deselect and a select event for each combo change, and neither is filtered
	 * here, so one change can redraw twice.
	 */
	@Override
	public void itemStateChanged(ItemEvent evt)
	{	
		try
		{
			if(evt.getSource() == shotSymbolCombo || evt.getSource() == receiverSymbolCombo)
			{
				refreshDisplay();
				return;
			}
			
			if(evt.getSource() == mouseModeCombo)
			{
				updateMouseMode();
				return;
			}
			refreshDisplay();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }		
	}
		
	/**
	 * Geometry database of the current project, looked up on each call. It returns null after
	 * logging if the lookup throws, and callers use the result directly inside their own try
	 * blocks.
	 */
	protected Database getDatabase()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			return project.getGeometryDatabase();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
		return null;
	}
	
	/**
	 * Builds the column choices from the receiver columns plus any shot column whose name matches
	 * no receiver column, ignoring case. The list is then sorted in String's natural order, which
	 * is case-sensitive. Example: receiver [Elevation, ReceiverID] and shot [ELEVATION, ShotID]
	 * give [Elevation, ReceiverID, ShotID]; for a shared name, the receiver spelling is kept.
	 */
	protected void refreshShotReceiverList()
	{
		try
		{
			ArrayList<String> columns = getDatabase().getColumnNames("Receiver");
			ArrayList<String> columns_shot = getDatabase().getColumnNames("Shot");
			
			for(String col2 : columns_shot)
			{
				boolean found = false;
				
				for(String col : columns)
					found = found || col.equalsIgnoreCase(col2);
				
				if(!found)
					columns.add(col2);
			}
			
			Collections.sort(columns);
			columnList.setItems(columns);
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/**
	 * Column and project-version changes reload the column list before redrawing, because columns
	 * may have been added or removed. Polygon changes, including those this widget broadcasts
	 * itself, need only a redraw. Other events are ignored.
	 */
	@Override
	public void onBroadcast(BroadcastEvent event, Object source, Object message)
	{
		try
		{
			if(event == BroadcastEvent.ColumnsModified || event == BroadcastEvent.ProjectVersionChanged)
			{
				refreshShotReceiverList();
				refreshDisplay();
			}
			
			if(event == BroadcastEvent.ProjectPolygonModified)
			{
				refreshDisplay();
			}
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/**
	 * Recomputes the weathering velocity for receivers and then shots, then runs the same
	 * elevation recomputation as recomputeRefractorElevations, redraws, and logs a history entry.
	 */
	protected void recomputeWeatheringVelocity()
	{
		try
		{
			// Without the initial weathering velocity column, only a message is shown and nothing
			// is recomputed.
			if(!SurveyTools.columnExistsInTables(ColumnNames.velocityColumn(0), true, true))
			{
				JOptionPane.showMessageDialog(null, "Must define the weathering velocity field first", " ", JOptionPane.INFORMATION_MESSAGE);			
				return;		
			}	
			
			DelayTimeAnalyzer.getInstance().computeWeatheringVelocity(project.getReceiverTable(), 1);		
			DelayTimeAnalyzer.getInstance().computeWeatheringVelocity(project.getShotTable(), 1);
			DelayTimeAnalyzer.getInstance().computeElevations(project.getReceiverTable());		
			DelayTimeAnalyzer.getInstance().computeElevations(project.getShotTable());
			refreshDisplay();
			
			// A history entry with only a title is logged. The history tab shows it after its next
			// reload, since this method does not call reloadHistory.
			analysis.getHistory().begin("Recompute weathering velocity");
			analysis.getHistory().end();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/**
	 * Recomputes refractor elevations for receivers and then shots, redraws, and logs a title-only
	 * history entry. It needs the initial weathering velocity column, like the velocity recompute.
	 */
	protected void recomputeRefractorElevations()
	{
		try
		{
			if(!SurveyTools.columnExistsInTables(ColumnNames.velocityColumn(0), true, true))
			{
				JOptionPane.showMessageDialog(null, "Must define the weathering velocity field first", " ", JOptionPane.INFORMATION_MESSAGE);			
				return;		
			}	
			
			DelayTimeAnalyzer.getInstance().computeElevations(project.getReceiverTable());		
			DelayTimeAnalyzer.getInstance().computeElevations(project.getShotTable());
			refreshDisplay();
			
			analysis.getHistory().begin("Recompute refractor elevations");
			analysis.getHistory().end();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }		
	}
	
	/**
	 * Only constructs the dialog; the history is reloaded once the constructor returns, so any
	 * entries it added appear.
	 */
	protected void openElevationStaticsDialog()
	{
		try
		{
			new ElevationStaticsDialog();
			reloadHistory();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/**
	 * The wizard dialogs and their models are created on first use and kept, so later openings
	 * reuse the same pages and model objects.
	 */
	protected WizardDialog staticsDialog = null;
	protected StaticsModel staticsModel;
	protected WizardDialog modificationDialog;
	protected ModificationInfo modificationModel;
	protected Page_SelectAttribute attributePage;
	protected Page_ModMethod modMethodPage;
	protected Page_Followup followupPage;
	/**
	 * One reusable dialog per shortcut, each also created on first use.
	 */
	protected ModelCreationDialog shortcutDialog;
	protected ModelCreationDialog percentShortcutDialog;
	
	protected ModelCreationDialog velocityShortcutDialog;
	
	/**
	 * Runs the five-page statics wizard over one shared StaticsModel. On completion it computes
	 * the statics column, refreshes the columns and plot, and logs the datums, replacement
	 * velocity and any shift mode to the history.
	 */
	protected void computeStatics()
	{
		try
		{
			if(!SurveyTools.columnExistsInTables(ColumnNames.velocityColumn(0), true, true))
			{
				JOptionPane.showMessageDialog(null, "Must define the weathering velocity field first", " ", JOptionPane.INFORMATION_MESSAGE);			
				return;		
			}						
			
			// First use builds the pages around a new StaticsModel. Later uses keep that model and
			// refresh its surface and layer tables, so the wizard sees columns added since the
			// last run.
			if(staticsDialog == null)
			{
				staticsModel = new StaticsModel();
				
				ArrayList<WizardDialog.Page> pages = new ArrayList<WizardDialog.Page>();
				
				Page_Static_Name page1 = new Page_Static_Name(staticsModel);
				Page_Static_Intermediate page2 = new Page_Static_Intermediate(staticsModel);
				Page_Static_Final page3 = new Page_Static_Final(staticsModel);
				Page_Static_ComputationMethod page4 = new Page_Static_ComputationMethod(staticsModel);
				Page_Static_Shift page5 = new Page_Static_Shift(staticsModel);
				
				pages.add(new WizardDialog.Page(page1, "Name of statics column", "name"));
				pages.add(new WizardDialog.Page(page2, "Intermediate datum", "method"));
				pages.add(new WizardDialog.Page(page3, "Final datum", "followup"));
				pages.add(new WizardDialog.Page(page4, "Statics computation method", "compmethod"));
				pages.add(new WizardDialog.Page(page5, "Optional bulk time shift", "shift"));
				
				staticsDialog = new WizardDialog(pages, "Statics computation", 600, 550);
			}
			else
			{
				staticsModel.updateSurfaceTable();
				staticsModel.updateLayerTable();
			}
			
			// start shows the wizard, and completed reports whether the user finished it.
			// Cancelling leaves the tables and the history untouched.
			staticsDialog.start();
			
			if(staticsDialog.completed) staticsModel.computeStatics();
			
			if(!staticsDialog.completed) return;
			
			// The new statics column has to enter the column list before the redraw.
			refreshShotReceiverList();
			refreshDisplay();
			
			analysis.getHistory().begin("Compute statics: " + staticsModel.staticsColumnName);
			analysis.getHistory().addLine(staticsModel.describeIntermediateDatum());			
			analysis.getHistory().addLine(staticsModel.describeFinalDatum());
			analysis.getHistory().addLine(staticsModel.describeReplacementVelocity());			
			
			// The zero-mean and tie-to-another shift modes each add one line; other shift modes
			// log nothing extra.
			if(staticsModel.shiftMode == ShiftMode.ZeroMean)
				analysis.getHistory().addLine("STATICS FORCED TO BE ZERO-MEAN");

			if(staticsModel.shiftMode == ShiftMode.TieToAnother)
				analysis.getHistory().addLine("STATICS TIED TO " + staticsModel.tieDatumName);
			
			analysis.getHistory().end();
			
			reloadHistory();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }		
	}	
	
	/**
	 * Runs the three-page modification wizard, seeded with the column currently plotted, and
	 * applies the result through DelayTimeAnalyzer.performFollowUp. It requires a delay-time
	 * analysis with at least one branch.
	 */
	public void modifyModel()
	{
		try
		{
		
			if(this.analysis.getBranches().getBranchCount() < 1)
			{
				JOptionPane.showMessageDialog(null, "Delay time analysis must be completed before a model can be built", "Cannot build model", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Created lazily as in computeStatics. On reuse, refreshSettings updates the existing
			// ModificationInfo instead of replacing it.
			if(modificationDialog == null)
			{
				modificationModel = new ModificationInfo();
				
				ArrayList<WizardDialog.Page> pages = new ArrayList<WizardDialog.Page>();
				
				attributePage = new Page_SelectAttribute(modificationModel);
				modMethodPage = new Page_ModMethod(modificationModel);
				followupPage = new Page_Followup(modificationModel);
				
				pages.add(new WizardDialog.Page(attributePage, "Select attribute", "attribute"));
				pages.add(new WizardDialog.Page(modMethodPage, "Modification method", "method"));
				pages.add(new WizardDialog.Page(followupPage, "Followup modifications", "followup"));
							
				modificationDialog = new WizardDialog(pages, "Model modification", 600, 400);
			}
			else
			{
				modificationModel.refreshSettings();
			}

			// Seeded on every run, so the wizard opens on whichever column the plot shows at that
			// moment.
			attributePage.setInitialAttribute(columnList.getSelectedString());	

			modificationDialog.start();	
			
			if(!modificationDialog.completed) return;	
			
			DelayTimeAnalyzer.getInstance().performFollowUp(modificationModel);
			
			// The history is written after the redraw but not reloaded here; the history tab
			// updates on its next reload.
			refreshDisplay();
			refreshShotReceiverList();
			analysis.getHistory().begin("Modify model");
			
			analysis.getHistory().addLine("Modify attribute: " + modificationModel.methodLabel);
			analysis.getHistory().addLine("Modification method: " + modificationModel.describe());
			analysis.getHistory().addLine(modificationModel.label);
			
			analysis.getHistory().end();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/**
	 * Rebuilds the history tab from the delay-time model's MessageLog. The list model is emptied,
	 * refilled and reinstalled, and the label shows the log's text.
	 */
	protected void reloadHistory()
	{
		try
		{
			historyListModel.clear();
			RefractionProject.getInstance();
			MessageLog history = RefractionProject.getInstance().getDelayTimeModel().getHistory();
			history.fillListModel(historyListModel);
			historyList.setModel(historyListModel);
			historyLabel.setText(history.getText());
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/** Sets the refractor elevation to a constant and adjusts the weathering velocity to it */	
	protected void setRefractorElevationShortcut()
	{
		try
		{

			/** Prints the number of classes loaded by the system class loader */
			try
			{

				ClassLoader my_classLoader = ClassLoader.getSystemClassLoader();
				Field f = ClassLoader.class.getDeclaredField("classes");
				f.setAccessible(true);
				Vector classes = (Vector) f.get(my_classLoader);
				System.out.println("classes.size = " + classes.size());
				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			// Each shortcut keeps its last used values in an XML file under the project's GUI
			// options path. A missing key falls back to the default given in the getString call,
			// here 0 for Z.
			String dialog_path = project.getGuiOptionsPath() + "/FlatShortCut.xml";
			
			ParamFile options = new ParamFile();
			options.load(dialog_path);
			
			// The dialog is built once and reused, and is refilled from the options file on every
			// call.
			if(shortcutDialog == null) shortcutDialog = new ModelCreationDialog(null, "Model parameters", "Refractor elevation:");
			shortcutDialog.setFieldText(0, options.getString("Z", "0"));		
			shortcutDialog.showWithButtonText("Apply");		
			// Declining the dialog returns before anything is saved or modified.
			if(!shortcutDialog.confirmed) return;
			
			double elevation = shortcutDialog.getFieldDouble(0, 0, -100000, 100000);
			
			// Saved before the model changes, so the next opening shows this value even if the
			// follow-up throws.
			options.setDouble("Z", elevation);
			options.save(dialog_path);
			
			ModificationInfo info;				
			info = new ModificationInfo();
			
			// A single follow-up: a constant elevation for refractor 1, applied in
			// ModifyWeathering mode.
			info.modifyElevation = true;
			info.refractor = 1;
			info.method = info.constantLabel;
			info.constantValue = elevation;
			info.mode = ModifyMode.ModifyWeathering;
			
			DelayTimeAnalyzer.getInstance().performFollowUp(info);
			
			refreshDisplay();
			// The column list is refreshed after the redraw, and the history tab is reloaded once
			// the entry is written.
			refreshShotReceiverList();
			MessageLog history = analysis.getHistory();
			history.begin("Set refractor elevation");
			history.addLine(String.format("Elevation = %f", (float) elevation));
			history.end();
			reloadHistory();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/** Set the weathering velocity to a percent of the estimated refractor velocity, and launch followups 
	 * to smooth the refractor. */	
	protected void setPercentShortcut()
	{
		try
		{

			/** Prints the number of classes loaded by the system class loader */
			try
			{

				ClassLoader my_classLoader = ClassLoader.getSystemClassLoader();
				Field f = ClassLoader.class.getDeclaredField("classes");
				f.setAccessible(true);
				Vector classes = (Vector) f.get(my_classLoader);
				System.out.println("classes.size = " + classes.size());
				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			String dialog_path = project.getGuiOptionsPath() + "/ModelPercentShortCut.xml";
			
			ParamFile options = new ParamFile();
			options.load(dialog_path);
			
			if(percentShortcutDialog == null) percentShortcutDialog = new ModelCreationDialog(null, "Model parameters",
					"Percent of the underlying refractor velocity:", "Refractor smoothing radius");
			// The dialog falls back to 60 percent and a radius of 1000 when the options file lacks
			// those keys.
			percentShortcutDialog.setFieldText(0, options.getString("Percent", "60"));
			percentShortcutDialog.setFieldText(1, options.getString("RAD", "1000"));
			percentShortcutDialog.showWithButtonText("Apply");		
			// Declining the dialog returns before anything is saved or modified.
			if(!percentShortcutDialog.confirmed) return;
			
			double percent = percentShortcutDialog.getFieldDouble(0, 60, 10, 90);
			double rad = percentShortcutDialog.getFieldDouble(1, 1000, 100, 10000);
			// Both values are saved before the model changes, so the next opening shows them.
			options.setDouble("Percent", percent);
			options.setDouble("RAD", rad);
			options.save(dialog_path);
			
			ModificationInfo info;				
			info = new ModificationInfo();
			
			// First follow-up: the refractor 0 velocity, set by the percent method in
			// ModifyElevations mode. The percent is passed in defaultValue.
			info.modifyVelocity = true;
			info.refractor = 0;
			info.defaultValue = percent; 
			info.method = info.percentLabel;
			info.mode = ModifyMode.ModifyElevations;
			
			DelayTimeAnalyzer.getInstance().performFollowUp(info);		
			
			// A fresh ModificationInfo keeps fields of the first step out of the second. The
			// second step smooths the refractor 1 elevation with the saved radius in
			// ModifyWeathering mode, running only after the velocity step.
			info = new ModificationInfo();
			
			info.modifyElevation = true;
			info.refractor = 1;
			info.smoothingRadius = rad;
			info.method = info.smoothLabel;
			info.mode = ModifyMode.ModifyWeathering;
			
			DelayTimeAnalyzer.getInstance().performFollowUp(info);		

			refreshDisplay();
			refreshShotReceiverList();
			// One history entry records both the percent and the radius, then the tab is reloaded.
			MessageLog history = analysis.getHistory();
			history.begin("Set weathering velocity (percent method) and smooth refractor using shortcut");
			history.addLine(String.format("Percent = %f", (float) percent));
			history.addLine(String.format("Smoothing radius = %f", (float) rad));			
			history.end();
			reloadHistory();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}	

	
	/** Set the weathering velocity to a constant value and launch follow up to force the upper refractor 
	 * to be smooth	 
	 */	
	protected void setVelocityShortcut()
	{
		try
		{

			/** Prints the number of classes loaded by the system class loader */
			try
			{

				ClassLoader my_classLoader = ClassLoader.getSystemClassLoader();
				Field f = ClassLoader.class.getDeclaredField("classes");
				f.setAccessible(true);
				Vector classes = (Vector) f.get(my_classLoader);
				System.out.println("classes.size = " + classes.size());
				
			}
			catch(Exception ex)
			{
			}
			
			String dialog_path = project.getGuiOptionsPath() + "/ModelShortCut.xml";
			
			ParamFile options = new ParamFile();
			options.load(dialog_path);
			
			if(velocityShortcutDialog == null) velocityShortcutDialog = new ModelCreationDialog(null, "Model parameters", 
					"First define the weathering velocity:", "Refractor smoothing radius");
			// The dialog falls back to a velocity of 3000 and a radius of 1000 when the options
			// file lacks those keys.
			velocityShortcutDialog.setFieldText(0, options.getString("V0", "3000"));
			velocityShortcutDialog.setFieldText(1, options.getString("RAD", "1000"));
			velocityShortcutDialog.showWithButtonText("Apply");		
			// Declining the dialog returns before anything is saved or modified.
			if(!velocityShortcutDialog.confirmed) return;
			
			double v0 = velocityShortcutDialog.getFieldDouble(0, 3000, 500, 20000);
			double rad = velocityShortcutDialog.getFieldDouble(1, 1000, 100, 10000);
			// Both values are saved before the model changes, so the next opening shows them.
			options.setDouble("V0", v0);
			options.setDouble("RAD", rad);
			options.save(dialog_path);
			
			ModificationInfo info;				
			info = new ModificationInfo();
			
			// First follow-up: a constant velocity for refractor 0, applied in ModifyElevations
			// mode.
			info.modifyVelocity = true;
			info.refractor = 0;
			info.constantValue = v0;
			info.method = info.constantLabel;
			info.mode = ModifyMode.ModifyElevations;
			
			DelayTimeAnalyzer.getInstance().performFollowUp(info);
			
			// A fresh ModificationInfo for the second step, which smooths the refractor 1
			// elevation with the saved radius after the velocity step.
			info = new ModificationInfo();
			
			info.modifyElevation = true;
			info.refractor = 1;
			info.smoothingRadius = rad;
			info.method = info.smoothLabel;
			info.mode = ModifyMode.ModifyWeathering;
			
			DelayTimeAnalyzer.getInstance().performFollowUp(info);			
			refreshDisplay();
			refreshShotReceiverList();
			// One history entry records both the velocity and the radius, then the tab is
			// reloaded.
			MessageLog history = analysis.getHistory();
			history.begin("Set weathering velocity and smooth refractor using shortcut");
			history.addLine(String.format("Weathering velocity = %f", (float) v0));
			history.addLine(String.format("Smoothing radius = %f", (float) rad));			
			history.end();
			reloadHistory();

		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/** Set the weathering velocity using branch offsets and times */
	protected void setBranchOffsetVelocity()
	{
		try
		{	
			DelayTimeAnalyzer.getInstance().applyStaticShift(project.getReceiverTable());
			DelayTimeAnalyzer.getInstance().applyStaticShift(project.getShotTable());
			
			DelayTimeAnalyzer.getInstance().computeElevations(project.getReceiverTable());		
			DelayTimeAnalyzer.getInstance().computeElevations(project.getShotTable());
			
			this.refreshDisplay();
			
			analysis.getHistory().begin("Weathering velocity set using branch offsets/times");
			analysis.getHistory().end();
			
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/**
	 * Sources are told apart by identity. The export action is run by the project before the
	 * radio-driven enable states are synced, and those states are synced for every other source.
	 */
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		try
		{
			if(segyExportButton == evt.getSource())
			{
				Action_DelayTime_SegyModelExport action = new Action_DelayTime_SegyModelExport();
				RefractionProject.getInstance().runAction(action);
				return;
			}
			
			columnList.setEnabled(databaseColumnRadio.isSelected());
			layerCombo.setEnabled(layerThicknessRadio.isSelected());			
			
			if(reloadHistoryButton == evt.getSource())
			{
				reloadHistory();
				return;
			}
			
			// Clearing empties and saves the project polygon. The broadcast sent here comes back
			// through onBroadcast and redraws, so no direct refresh is needed.
			if(evt.getSource() == clearPolygonButton)
			{
				RefractionProject.getInstance().getPolygon().clear();
				RefractionProject.getInstance().savePolygon();
				Broadcaster.broadcast(BroadcastEvent.ProjectPolygonModified, this, null);
				return;
			}
			
			// Both statics buttons are null in batch mode, so these branches cannot match there.
			if(computeStaticsButton == evt.getSource())
			{
				computeStatics();
				return;
			}
			
			if(computeElevationStaticsButton == evt.getSource())
			{
				openElevationStaticsDialog();
				return;
			}
			
			if(this.interpolateCheckBox == evt.getSource())
			{
				refreshDisplay();
				return;
			}
			
			if(modifyModelButton == evt.getSource())
			{
				modifyModel();
				return;
			}
			
			// An action from the size field means Enter was pressed in it.
			if(this.symbolSizeField == evt.getSource())
			{
				refreshDisplay();
				return;
			}
			
			// Each radio only redraws; the enable sync above has already switched which of
			// columnList and layerCombo is editable.
			if(databaseColumnRadio == evt.getSource())
			{
				refreshDisplay();
				return;
			}
			
			if(reloadPlotButton == evt.getSource())
			{
				refreshDisplay();
				return;
			}
			
			if(layerThicknessRadio == evt.getSource())
			{
				refreshDisplay();
				return;
			}			
			
			// The columns are reloaded first, so the redraw can use a column added since the last
			// load.
			if(reloadColumnsButton == evt.getSource())
			{
				refreshShotReceiverList();
				refreshDisplay();
				return;
			}				
			
			// The display and anisotropy checkboxes only redraw. updateAnisotropyOverlay reads
			// anisotropyCheckBox and shotCheckBox during the rebuild.
			if(receiverCheckBox == evt.getSource() || shotCheckBox == evt.getSource() 
					|| anisotropyCheckBox == evt.getSource())
			{
				refreshDisplay();
				return;				
			}			
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
}
