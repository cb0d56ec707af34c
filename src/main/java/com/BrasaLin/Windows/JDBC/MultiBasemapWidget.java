/*
 * Shows a horizontal split pane with an options panel on the left and a grid of up to nine map
 * sub-plots on the right. Each sub-plot queries the project's geometry database for shot and
 * receiver positions that are not killed, and draws them together with the project polygon. Most
 * left-panel controls fan their values out to every entry of the shared subPlots list. Each
 * SubPlot's mouse handlers report back through its onChange, which zooms, picks, edits the polygon
 * or moves the mouse markers. Broadcasts trigger column reloads and plot refreshes, and the widget
 * broadcasts polygon edits and picked shots or receivers itself. The constructor builds the
 * wrapper first because the wrapper fills subPlots, which reloadColumnLists and the option
 * handlers then iterate.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.Broadcaster.BroadcastListener;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.ColorWidgets.Java2D_VerticalColorCompositeWidget;
import com.BrasaLin.Windows.Java2D.Java2D_PointSymbol_ComboBox;
import com.BrasaLin.Windows.Java2D.Java2D_ScrollBar;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Java2D_XAxisWidget;
import com.BrasaLin.Windows.Java2D.Java2D_YAxisWidget;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.ViewTransform.LayerType;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RectangleSelect;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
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
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * One instance is the listener for its own option controls (action and item events) and for global
 * broadcasts; its ChangeListener2 onChange is empty.
 */
public class MultiBasemapWidget extends JSplitPane
		implements ChangeListener2, BroadcastListener, WidgetDescriptor, ActionListener, ItemListener {
	
	// -------------------------------------------- //
	// ---                CONSTANTS               --- //
	// -------------------------------------------- //
	
	protected enum MouseMode {
		
		/**
		 * The order of these constants matters: buildOptionsPanel fills mouseModeCombo from
		 * values() in this order, and itemStateChanged maps the selected index back through
		 * values()[index], so index 1 is Shot.
		 */
		Polygon("Define project polygon"), Shot("Select shot "), Receiver("Select receiver");
		
		private MouseMode(String Description) {
			this.Description = Description;
		}
		/**
		 * Text shown in mouseModeCombo for this mode.
		 */
		public final String Description;
		
	};
	
	// -------------------------------------------- //
	// ---              INNER-CLASSES             --- //
	// -------------------------------------------- //
	
	/** Draws a dot and crosshairs at the mouse location */
	protected class MouseMarker implements Layer {
		
		/**
		 * World coordinates of the mouse, written by onMouseMove into the marker of every sub-plot
		 * and turned into screen pixels in paint.
		 */
		public double mouseX, mouseY;
		/**
		 * Light grey at alpha 128 of 255, so the lines and dot stay translucent over the data.
		 */
		public Color color = new Color(192, 192, 192, 128);
		public boolean showDot = true;
		public boolean showCrosshairs = true;
		
		@Override
		public boolean isVisible(int id) {
			return false;
		}
		
		@Override
		public int getLayer(int id) {
			return 1;
		}
		
		@Override
		public void paint(PaintContext d, int id) {
			try {
				// The marker draws only in pass 1; every other pass returns at once, so it is
				// drawn once per repaint.
				if (d.pass != 1)
					return;
				
				// -------------------------------- //
				// ---           SETUP            --- //
				// -------------------------------- //
				
				ViewTransform transform = d.transform;
				Graphics2D g = d.graphics;
				
				// get the scale and offsets
				double sx = transform.getXScale();
				double ox = transform.getXOffset();
				double sy = transform.getYScale();
				double oy = transform.getYOffset();
				
				// -------------------------------- //
				// ---      TRANSFORM POINTS      --- //
				// -------------------------------- //
				
				int x = (int) (mouseX * sx + ox);
				int y = (int) (mouseY * sy + oy);
				
				// With a width of 13, hw is 6 by integer division, so the oval runs from x-6 over
				// 13 pixels, centred on the mouse.
				int dotWidth = 13;
				int hw = dotWidth / 2;
				
				// -------------------------------- //
				// ---      DRAW THE MARKER       --- //
				// -------------------------------- //
				
				g.setColor(color);
				// The crosshair lines span the full screen width and height reported by the
				// transform, not just the data area.
				if (showCrosshairs) {
					g.drawLine(x, 0, x, transform.getScreenHeight());
					g.drawLine(0, y, transform.getScreenWidth(), y);
				}
				if (showDot)
					g.fillOval(x - hw, y - hw, dotWidth, dotWidth);
				
			} catch (Exception e) {
				// Paint errors are logged and swallowed so they do not leave this method.
				ErrorLogger.log(e);
			}
		}
		
		@Override
		public void writeCoordinates(Extent xExtent, Extent yExtent, int id) {}
		
		@Override
		public void writeValues(Extent extent, int id) {}
		
		@Override
		public void preparePaint(PaintContext pd) {}
	};
	
	/** A self contained plotting widget with its own options */
	public class SubPlot extends JPanel
			implements ChangeListener2, Java2D_VerticalColorCompositeWidget.ChangeListener2, Java2D_ScrollBar.ScrollListener,
			Java2D_Widget.PaintListener, ActionListener, ComponentListener {
		/**
		 * Shot table and layer from the last load; reloadData sets both to null before loading, so
		 * they stay null if the query throws, and onChange checks for null before picking.
		 */
		public DataTable shotData = null;
		public PointLayer shotLayer = null;
		/**
		 * Receiver counterparts of the shot table and layer, reset and reloaded the same way.
		 */
		public DataTable receiverData = null;
		public PointLayer receiverLayer = null;
		/**
		 * Defaults only; setSymbolsAndSizes overwrites these from the outer widget's options, and
		 * loadLayer reads them when it builds each layer.
		 */
		public MarkerShape shotSymbol = MarkerShape.Plus;
		public MarkerShape receiverSymbol = MarkerShape.Plus;
		public int shotSize = 50;
		public int receiverSize = 50;
		
		/**
		 * Column lists for each table, assigned by reloadColumnLists. loadLayer checks every
		 * chosen column against these lists and the database before placing its name in SQL.
		 */
		public ArrayList<String> shotColumns = new ArrayList<String>();
		public ArrayList<String> receiverColumns = new ArrayList<String>();
		
		/**
		 * The colour combo lists the union of shot and receiver columns; the text combo lists the
		 * same union with "None" at index 0.
		 */
		public ComboStringListWrapper colorColumnCombo = new ComboStringListWrapper();
		public ComboStringListWrapper textColumnCombo = new ComboStringListWrapper();
		
		/**
		 * Row of per-plot controls laid out across the top by layoutComponents.
		 */
		protected LinearLayoutWidget controlPanel = LinearLayoutWidget.create(0, null);
		public Java2D_Widget plotWidget;
		public Java2D_ScrollBar xScrollBar;
		public Java2D_ScrollBar yScrollBar;
		public Java2D_YAxisWidget yAxis = new Java2D_YAxisWidget();
		public Java2D_XAxisWidget xAxis = new Java2D_XAxisWidget();
		/**
		 * Created in the constructor; its scale model is handed to plotWidget so the colour bar
		 * and the plot use the same ColorScale.
		 */
		public Java2D_VerticalColorCompositeWidget colorWidget = null;
		public JCheckBox showShotsBox = new JCheckBox("Show Shots");
		public JCheckBox showReceiversBox = new JCheckBox("Show Rcvrs");
		
		/**
		 * Position of this plot in the wrapper's row-major order, 0 to 8.
		 */
		public int index = 0;
		/**
		 * Set by SubPlotWrapper.layoutGrid for cells in the current grid; an inactive plot clears
		 * its content and returns early in reloadData.
		 */
		public boolean active = false;
		/**
		 * Mirrors lockAxesBox. When true, scrolling and rectangle zoom go through the outer
		 * widget's methods, which change every sub-plot.
		 */
		public boolean axesLocked = false;
		/**
		 * When true and both GeomErr columns exist, the queries also fetch them and the layer's
		 * drawError is set.
		 */
		public boolean useGeomErr = false;
		/**
		 * Used as the layer's label flag in the two load cases that have no text column.
		 */
		public boolean showLabels = false;
		public boolean axesVisible = true;
		public boolean scrollBarsVisible = true;
		
		/**
		 * Starts as Shot, which matches the initial mouseModeCombo index of 1.
		 */
		public MouseMode mouseMode = MouseMode.Shot;
		public MouseMarker mouseMarker = new MouseMarker();
		/**
		 * Mouse handlers that refreshLayers installs on plotWidget; each one calls onChange with
		 * itself as the sender, and onChange dispatches on that identity.
		 */
		public RectangleSelect selectionHandler = new RectangleSelect();
		public ClickConsumer pickHandler = new ClickConsumer(1);
		public MouseMoveHandler mouseHandler = new MouseMoveHandler();
		public RubberBandHandler measureHandler = new RubberBandHandler();
		public MultiLineSegments polygonHandler = new MultiLineSegments();
		
		/**
		 * Builds the controls, colour bar, plot, scroll bars and axes, and wires every handler
		 * back to this plot. Positions come only from layoutComponents.
		 */
		public SubPlot(int newIndex) {
			try {
				// With a null layout, nothing is placed until componentResized runs
				// layoutComponents.
				setLayout(null);
				
				index = newIndex;
				
				// ------------------------------------------- //
				// ---           TOP CONTROL PANEL           --- //
				// ------------------------------------------- //
				
				// build the control panel
				controlPanel.addComponent(new JLabel("Color"), 0);
				controlPanel.addComponent(colorColumnCombo, 5);
				controlPanel.addComponent(new JLabel("Text"), 0);
				controlPanel.addComponent(textColumnCombo, 5);
				controlPanel.addComponent(showShotsBox, 0);
				controlPanel.addComponent(showReceiversBox, 0);
				controlPanel.setPadding(10);
				LayoutHelper.applyLayout(controlPanel, -2, null, true);
				
				// set default values
				showShotsBox.setSelected(true);
				showReceiversBox.setSelected(true);
				showShotsBox.addActionListener(this);
				showReceiversBox.addActionListener(this);
				
				// ------------------------------------------- //
				// ---          MAIN PLOT WIDGET             --- //
				// ------------------------------------------- //
				
				// listen to the column combos and add the color scale widget
				textColumnCombo.getBroadcaster().addListener(this);
				colorColumnCombo.getBroadcaster().addListener(this);
				// The colour widget gets this plot as its listener, so changes to the scale arrive
				// in changed(), which redraws.
				colorWidget = new Java2D_VerticalColorCompositeWidget(this);
				ColorScale scale = colorWidget.scaleModel();
				
				// add a plot widget
				plotWidget = new Java2D_Widget(scale);
				plotWidget.addPaintListener(this);
				// Both scroll bars report to onScrollChanged, which tells them apart by identity.
				xScrollBar = new Java2D_ScrollBar(javax.swing.JScrollBar.HORIZONTAL, this);
				yScrollBar = new Java2D_ScrollBar(javax.swing.JScrollBar.VERTICAL, this);
				
				// add components
				add(xScrollBar);
				add(yScrollBar);
				add(controlPanel);
				add(plotWidget);
				add(colorWidget);
				add(xAxis);
				add(yAxis);
				
				// -------------------------------------------- //
				// ---           EVENT HANDLING & OTHER       --- //
				// -------------------------------------------- //
				setBorder(BorderFactory.createRaisedBevelBorder());
				// Resizes re-run layoutComponents. The handlers registered below report to
				// onChange but only act once refreshLayers installs them on the plot.
				addComponentListener(this);
				mouseHandler.addListener(this);
				pickHandler.addListener(this);
				measureHandler.addListener(this);
				polygonHandler.addListener(this);
				polygonHandler.closed = true;
				selectionHandler.addListener(this);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Stores the flag and lays out again, so the freed space goes to the plot at once.
		 */
		public void setScrollBarsVisible(boolean visible) {
			try {
				scrollBarsVisible = visible;
				layoutComponents();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Hiding the axes sets their width and height to zero in layoutComponents, and the plot
		 * grows into that space.
		 */
		public void setAxesVisible(boolean visible) {
			try {
				axesVisible = visible;
				layoutComponents();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * refreshLayers reinstalls the handlers, so the pick handler or the polygon handler
		 * matches the new mode.
		 */
		public void setMouseMode(MouseMode mouseMode) {
			try {
				
				// set the mouse mode
				this.mouseMode = mouseMode;
				
				// refresh layers
				refreshLayers();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Existing layers are updated in place instead of being reloaded from the database; layers
		 * built later by loadLayer pick up the stored fields.
		 */
		public void setSymbolsAndSizes(int shotSize, int receiverSize, MarkerShape newShotSymbol, MarkerShape newReceiverSymbol) {
			try {
				
				// apply global settings
				shotSymbol = newShotSymbol;
				receiverSymbol = newReceiverSymbol;
				this.shotSize = shotSize;
				this.receiverSize = receiverSize;
				if (receiverLayer != null) {
					receiverLayer.markerShape = this.receiverSymbol;
					receiverLayer.markerSize = this.receiverSize;
				}
				if (shotLayer != null) {
					shotLayer.markerShape = this.shotSymbol;
					shotLayer.markerSize = this.shotSize;
				}
				
				// redraw
				plotWidget.resizeTransform();
				plotWidget.repaint();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Places every child by hand. For a 600x400 plot, margin 3 gives 594x394. With axes and
		 * scroll bars shown, a 100-wide colour bar and a 30-high control panel (top height 33),
		 * plotWidth is 594-54-18-100 = 422 and plotHeight is 394-33-34-18 = 309. Left to right
		 * come the y axis at 3, the plot at 57, the y scroll bar at 479 and the colour bar at 497.
		 * Top to bottom come the x axis at 33, the plot at 70 and the x scroll bar at 379.
		 */
		public void layoutComponents() {
			try {
				// get the size
				Dimension size = getSize();
				int margin = 3;
				int layoutWidth = size.width - 2 * margin;
				int layoutHeight = size.height - 2 * margin;
				int yAxisWidth = 34 + 20;
				int xAxisHeight = 18 + 16;
				if (!axesVisible) {
					xAxisHeight = 0;
					yAxisWidth = 0;
				}
				int scrollBarWidth = 18;
				int scrollBarHeight = 18;
				if (!scrollBarsVisible) {
					scrollBarWidth = 0;
					scrollBarHeight = 0;
				}
				
				int bottomComboHeight = 0;
				// The top band holds the margin plus the control panel's preferred height.
				int topComboHeight = margin + controlPanel.getPreferredSize().height;
				int colorWidgetWidth = 0;
				// colorWidget is always set by the constructor, so the bar normally takes 100
				// pixels.
				if (colorWidget != null) {
					colorWidget.setVisible(true);
					colorWidgetWidth = 100;
				}
				xScrollBar.setVisible(scrollBarsVisible);
				yScrollBar.setVisible(scrollBarsVisible);
				xAxis.setVisible(axesVisible);
				yAxis.setVisible(axesVisible);
				
				// check if we have enough room
				int plotWidth = layoutWidth - yAxisWidth - scrollBarWidth - colorWidgetWidth;
				// bottomComboHeight is zero, so nothing is reserved under the x scroll bar.
				int plotHeight = layoutHeight - topComboHeight - xAxisHeight - scrollBarHeight - bottomComboHeight;
				// If either plot dimension is under 10 pixels, as before the first real sizing,
				// the old bounds are kept.
				if (plotWidth < 10 || plotHeight < 10)
					return;
				
				// layout the controls
				int yAxisX = margin;
				// The x axis sits above the plot, directly under the control panel, not below it.
				int xAxisY = topComboHeight;
				int xScrollBarX = margin + yAxisWidth;
				int yScrollBarY = margin + xAxisHeight + topComboHeight;
				int yScrollBarX = xScrollBarX + plotWidth;
				int colorWidgetX = yScrollBarX + scrollBarWidth;
				int xScrollBarY = yScrollBarY + plotHeight;
				int comboY = xScrollBarY + scrollBarHeight;
				
				// resize the color widget
				if (colorWidget != null)
					colorWidget.setBounds(colorWidgetX, yScrollBarY, colorWidgetWidth, plotHeight);
				xScrollBar.setBounds(xScrollBarX, xScrollBarY, plotWidth, scrollBarHeight);
				yScrollBar.setBounds(yScrollBarX, yScrollBarY, scrollBarWidth, plotHeight);
				controlPanel.setBounds(margin, 0, layoutWidth, topComboHeight);
				xAxis.setBounds(xScrollBarX, xAxisY, plotWidth, xAxisHeight);
				yAxis.setBounds(yAxisX, yScrollBarY, yAxisWidth, plotHeight);
				plotWidget.setBounds(xScrollBarX, yScrollBarY, plotWidth, plotHeight);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Runs after each plot paint so the axes, colour bar and scroll bars follow whatever view
		 * the transform now shows, whether it came from a zoom, a scroll or a reset.
		 */
		@Override
		public void onPaint(Java2D_Widget widget, boolean imageDrawn) {
			try {
				xAxis.setRange(plotWidget.getTransform().getXMin(), plotWidget.getTransform().getXMax());
				// The y axis draws its first value at the top, so it gets the view's top, then bottom.
				yAxis.setRange(plotWidget.getTransform().toWorldY(0), plotWidget.getTransform().toWorldY(plotWidget.getTransform().getScreenHeight()));
				if (colorWidget != null) {
					colorWidget.repaintWidget();
				}
				
				// readjust the scroll bars
				yScrollBar.direction = plotWidget.getTransform().getDirection();
				// Both scroll bars copy the transform's direction before they get the plot
				// widget's range and the transform's current bounds.
				xScrollBar.direction = plotWidget.getTransform().getDirection();
				yScrollBar.setVisibleRange(plotWidget.getYRange().getMin(), plotWidget.getYRange().getMax(), plotWidget.getTransform().getYMin(),
						plotWidget.getTransform().getYMax());
				xScrollBar.setVisibleRange(plotWidget.getXRange().getMin(), plotWidget.getXRange().getMax(), plotWidget.getTransform().getXMin(),
						plotWidget.getTransform().getXMax());
				
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * When unlocked, only this plot's transform moves. When locked, the outer setXRange or
		 * setYRange applies the same range to every sub-plot.
		 */
		@Override
		public void onScrollChanged(Java2D_ScrollBar scrollBar, int newValue, double min, double max) {
			try {
				
				// set the axis-min and max for the horizontal scroll bar
				if (!axesLocked) {
					if (scrollBar == xScrollBar) {
						plotWidget.getTransform().setXRange(min, max);
						plotWidget.resizeTransform();
						plotWidget.repaint();
					}
					
					// set the data-min and max for the vertical scroll bar
					if (scrollBar == yScrollBar) {
						
						// reposition and redraw
						plotWidget.getTransform().setYRange(min, max);
						plotWidget.resizeTransform();
						plotWidget.repaint();
					}
				}
				else {
					if (scrollBar == xScrollBar) {
						setXRange(min, max);
					}
					if (scrollBar == yScrollBar) {
						setYRange(min, max);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Called when the colour scale widget changes; a transform resize and repaint redraw the
		 * points with the new colours.
		 */
		@Override
		public void changed(Object sender) {
			try {
				plotWidget.resizeTransform();
				plotWidget.repaint();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Clears all handlers, then installs selection and mouse-move handling plus either the
		 * pick handler (Shot or Receiver mode) or the polygon handler (Polygon mode). It never
		 * installs both, so clicks are not taken by both.
		 */
		public void refreshLayers() {
			try {
				plotWidget.clearEventHandlers();
				plotWidget.addEventHandler(selectionHandler);
				plotWidget.addEventHandler(mouseHandler);
				if (mouseMode == MouseMode.Shot || mouseMode == MouseMode.Receiver)
					plotWidget.addEventHandler(pickHandler);
				if (mouseMode == MouseMode.Polygon) {
					plotWidget.addEventHandler(polygonHandler);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Rebuilds the plot's content from the database. It clears elements and handlers, adds the
		 * polygon, the shot layer, the receiver layer and then the mouse marker, and reinstalls
		 * handlers. The view is kept unless the transform is not valid or this plot is inactive.
		 */
		public void reloadData() {
			try {
				// Handlers are cleared here too, so an inactive plot ends with none, because
				// refreshLayers is reached only on the active path.
				plotWidget.clearElements();
				plotWidget.clearEventHandlers();
				
				// check if this plot is active
				if (!active) {
					plotWidget.resetView();
					return;
				}
				
				// ---------------------------------------------- //
				// ---              LOAD LAYER DATA           --- //
				// ---------------------------------------------- //
				
				// reset
				receiverLayer = null;
				// These are reset before loading so a failed loadLayer leaves null, which the
				// show-box checks and pick handling rely on.
				receiverData = null;
				shotLayer = null;
				shotData = null;
				
				// define the layers
				RefractionProject project = RefractionProject.getInstance();
				// The polygon is the same project-wide object for every sub-plot, so edits from
				// any plot show in all of them after a reload.
				ExclusionPolygon polygon = project.getPolygon();
				plotWidget.addElement(polygon, -9999);
				// Each call sets shotLayer/shotData or receiverLayer/receiverData from the entity
				// name.
				loadLayer("Shot", shotColumns);
				loadLayer("Receiver", receiverColumns);
				
				// apply layer settings
				if (showShotsBox.isSelected() && shotLayer != null)
					plotWidget.addElement(shotLayer, -9999);
				if (showReceiversBox.isSelected() && receiverLayer != null)
					plotWidget.addElement(receiverLayer, -9999);
				
				// resize the transform and repaint
				if (!axesLocked) {
					// If the transform is not yet valid, for example on the first load, the view
					// resets to fit in Basemap mode; otherwise the current zoom is kept and only a
					// repaint happens. Locked plots always keep their view.
					if (!plotWidget.getTransform().transformValid()) {
						plotWidget.getTransform().setLayerType(LayerType.Basemap);
						plotWidget.resetView();
					}
					else
						plotWidget.repaint();
				}
				else
					plotWidget.repaint();
				
				// finalize
				plotWidget.addElement(mouseMarker, -9999);
				// clearEventHandlers ran at the start, so handlers must be reinstalled here after
				// the mouse marker is added.
				refreshLayers();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Builds one PointLayer for "Shot" or "Receiver" and stores it with its table in the
		 * matching fields. The table name is the entity and the id column is the entity plus "ID".
		 * Whether a value column and a text column are usable picks one of four queries. Every
		 * query reads InitialEasting, InitialNorthing, Easting and Northing (plus GeomErr_Az and
		 * GeomErr_Dist when hasGeomErr) from rows where KILLED is FALSE. Any exception is logged
		 * and leaves that entity's fields null.
		 */
		@SuppressWarnings("unused")
		protected void loadLayer(String entity, ArrayList<String> columnNames) {
			try {
				
				// get handles
				RefractionProject project = RefractionProject.getInstance();
				// Column names are checked against both the in-memory list and database.hasColumn,
				// because they are pasted directly into the SQL text.
				Database database = project.getGeometryDatabase();
				
				// ------------------------------------------------------------- //
				// ---                   SETUP LAYER SETTINGS                  --- //
				// ------------------------------------------------------------- //
				
				PointLayer layer = new PointLayer();
				DataTable table = null;
				String tableName = entity;
				// For "Receiver" the id column is ReceiverID.
				String idFieldName = entity + "ID";
				// The colour column comes from colorColumnCombo for both entities. That combo lists
				// the union of shot and receiver columns, so a column present on only one table
				// fails this check for the other table, and that layer loads without a value
				// field.
				String valueFieldName = colorColumnCombo.getSelectedString();
				boolean hasValueField = NumberFormatter.containsName(columnNames, valueFieldName, true) && database.hasColumn(tableName, valueFieldName);
				
				// set defaults
				layer.color = Color.BLACK;
				// Index 0 of the text combo is "None", so labels are requested only when a real
				// column is chosen.
				layer.showLabels = textColumnCombo.getSelectedIndex() >= 1;
				layer.textColumn = textColumnCombo.getSelectedString();
				boolean textColumnInitialized = false;
				// textColumnInitialized is true only when labels are requested and the column
				// exists in this entity's list and table. For a column found only on shots, the
				// receiver layer loads without text.
				if (layer.showLabels && layer.textColumn != null) {
					textColumnInitialized = NumberFormatter.containsName(columnNames, layer.textColumn, true)
							&& database.hasColumn(tableName, layer.textColumn);
				}
				// Replaces the black set above with black at alpha 64.
				layer.color = new Color(0, 0, 0, 64);
				// GeomErr columns are fetched only when useGeomErr is on and both columns are in
				// this entity's list.
				boolean hasGeomErr = useGeomErr && NumberFormatter.containsName(columnNames, "GeomErr_Az", true)
						&& NumberFormatter.containsName(columnNames, "GeomErr_Dist", true);
				
				// default table
				boolean assignedTable = false;
				// The cases below test complementary conditions, so exactly one query runs; case 4
				// covers the leftover case through assignedTable.
				layer.drawError = false;
				
				// ------------------------------------------------------------------ //
				// ---              1. LOAD LAYER --- CASE VALUE + NO TEXT        --- //
				// ------------------------------------------------------------------ //
				
				if (hasValueField && !textColumnInitialized) {
					// Value column and no text. For example, a Shot value column named Elevation
					// without GeomErr gives "SELECT InitialEasting, InitialNorthing, Easting,
					// Northing, Elevation, ShotID FROM Shot WHERE KILLED = FALSE".
					String query = "";
					if (hasGeomErr)
						query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, Easting, Northing, %s, %s " + "FROM %s "
								+ "WHERE KILLED = FALSE", valueFieldName, idFieldName, tableName);
					else
						query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s, %s " + "FROM %s " + "WHERE KILLED = FALSE",
								valueFieldName, idFieldName, tableName);
					table = database.queryTable(tableName, query, ColumnNames.DEFAULT);
					layer.setTable(table);
					layer.setValueFieldName(valueFieldName);
					layer.drawError = hasGeomErr;
					layer.hasIds = true;
					layer.showLabels = showLabels;
					assignedTable = true;
				}
				
				// ------------------------------------------------------------------ //
				// ---               2. LOAD LAYER --- CASE VALUE + TEXT          --- //
				// ------------------------------------------------------------------ //
				
				if (hasValueField && textColumnInitialized) {
					// Value and text: the text column comes after the value and id columns, and
					// labels are turned on.
					String query = "";
					if (hasGeomErr)
						query = String.format(
								"SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, Easting, Northing, %s, %s, %s " + "FROM %s "
										+ "WHERE KILLED = FALSE", valueFieldName, idFieldName, layer.textColumn, tableName);
					else
						query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s, %s, %s " + "FROM %s "
								+ "WHERE KILLED = FALSE", valueFieldName, idFieldName, layer.textColumn, tableName);
					table = database.queryTable(tableName, query, ColumnNames.DEFAULT);
					layer.setTable(table);
					layer.setValueFieldName(valueFieldName);
					layer.drawError = hasGeomErr;
					layer.hasIds = true;
					layer.showLabels = textColumnInitialized;
					assignedTable = true;
				}
				
				// ------------------------------------------------------------------ //
				// ---             3. LOAD LAYER --- CASE NO VALUE + TEXT         --- //
				// ------------------------------------------------------------------ //
				
				if (!hasValueField && textColumnInitialized) {
					// Text but no value column: no value field is set on the layer, and hasIds is
					// false even though the id column is selected.
					String query = "";
					if (hasGeomErr)
						query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, Easting, Northing, %s, %s " + "FROM %s "
								+ "WHERE KILLED = FALSE", idFieldName, layer.textColumn, tableName);
					else
						query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s, %s " + "FROM %s "
								+ "WHERE KILLED = FALSE", idFieldName, layer.textColumn, tableName);
					table = database.queryTable(tableName, query, ColumnNames.DEFAULT);
					layer.setTable(table);
					layer.drawError = hasGeomErr;
					layer.hasIds = false;
					layer.showLabels = textColumnInitialized;
					assignedTable = true;
				}
				
				// ------------------------------------------------------------------ //
				// ---               4. LOAD LAYER --- CASE NO VALUE + NO TEXT    --- //
				// ------------------------------------------------------------------ //
				
				if (!assignedTable) {
					// Neither a usable value nor a text column: only coordinates (and error
					// columns) plus the id are fetched, and the label flag falls back to
					// showLabels.
					String query = "";
					if (hasGeomErr)
						query = String.format(
								"SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, Easting, Northing, %s " + "FROM %s "
										+ "WHERE KILLED = FALSE", idFieldName, tableName);
					else
						query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s " + "FROM %s " + "WHERE KILLED = FALSE",
								idFieldName, tableName);
					table = database.queryTable(tableName, query, ColumnNames.DEFAULT);
					layer.setTable(table);
					layer.hasIds = false;
					layer.drawError = hasGeomErr;
					layer.showLabels = showLabels;
				}
				
				// initialize the nodes layer
				layer.setXFieldName("Easting");
				layer.setYFieldName("Northing");
				layer.enabled = false;
				
				// check entity type
				if (tableName.equalsIgnoreCase("Shot")) {
					// Only the branch matching the entity name stores the result; marker size and
					// shape come from the values last given by setSymbolsAndSizes.
					layer.markerSize = shotSize;
					layer.markerShape = shotSymbol;
					shotData = table;
					shotLayer = layer;
				}
				if (tableName.equalsIgnoreCase("Receiver")) {
					layer.markerSize = receiverSize;
					layer.markerShape = receiverSymbol;
					receiverData = table;
					receiverLayer = layer;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Fired by the show-shots and show-receivers boxes; a full reload adds or leaves out each
		 * layer to match the boxes.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				reloadData();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
		
		/** Changes the view only */
		protected void applyZoom() {
			// Handles the selection rectangle in order. While dragging it only repaints to show
			// the rectangle. When locked it hands off to zoomAllPlots. When the rectangle is too
			// small it resets to the full view. Otherwise it zooms this plot to the rectangle.
			try {
				
				// check for a drag
				if (selectionHandler.dragging) {
					// The rectangle is still being dragged, so the view is not changed yet.
					repaint();
					return;
				}
				
				// zoom all the plots at once
				if (axesLocked) {
					// Locked plots zoom together, so this plot's transform is changed there along
					// with the rest.
					zoomAllPlots(selectionHandler);
					return;
				}
				
				// reset the view
				if (selectionHandler.tooSmall) {
					// A rectangle flagged tooSmall, such as a plain click, resets the view instead
					// of zooming.
					plotWidget.resetView();
					return;
				}
				
				// set the layer type
				plotWidget.getTransform().setLayerType(LayerType.Basemap);
				
				// get the max and min values
				double xMin = Math.min(selectionHandler.startWorldX, selectionHandler.endWorldX);
				// Min/max makes the zoom independent of drag direction: dragging from (500, 200)
				// to (100, 800) gives x 100..500 and y 200..800.
				double xMax = Math.max(selectionHandler.startWorldX, selectionHandler.endWorldX);
				double yMin = Math.min(selectionHandler.startWorldY, selectionHandler.endWorldY);
				double yMax = Math.max(selectionHandler.startWorldY, selectionHandler.endWorldY);
				plotWidget.getTransform().setXRange(xMin, xMax);
				plotWidget.getTransform().setYRange(yMin, yMax);
				
				// finalize the linear transform
				plotWidget.getTransform().update();
				// update() applies the new ranges to the transform before the repaint.
				plotWidget.repaint();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Dispatches on which handler or combo sent the event. Mouse moves go to the outer widget,
		 * rectangles zoom, polygon commits are saved, clicks pick the nearest shot or receiver,
		 * and column choices reload.
		 */
		public void onChange(Object sender, Object args) {
			try {
				
				// handle the mouse move event
				if (sender == mouseHandler) {
					// The outer widget moves the markers on every sub-plot, not just this one.
					onMouseMove(this, mouseHandler);
				}
				
				// add the rectangle
				else if (sender == selectionHandler) {
					// Fires during the drag as well as on release; applyZoom tells these apart
					// through dragging.
					applyZoom();
				}
				
				// save the new polygon definition
				else if (sender == polygonHandler) {
					
					// keep dragging
					if (polygonHandler.rubberBanding)
						return;
					
					// keep editing
					if (!polygonHandler.committed)
						return;
					
					// check
					int pts = polygonHandler.getPointCount();
					// Edits that are still rubber-banding or uncommitted are ignored, and so are
					// committed shapes with fewer than three vertices, so only a real polygon
					// replaces the project polygon.
					if (polygonHandler.getPointCount() < 3)
						return;
					
					// copy the data into the polygon layer
					RefractionProject project = RefractionProject.getInstance();
					ExclusionPolygon polygon = project.getPolygon();
					// Fresh arrays sized to the vertex count replace the old polygon, so a
					// 5-vertex shape over a 7-vertex one leaves no old points behind.
					polygon.xs = new double[pts];
					polygon.ys = new double[pts];
					for (int j = 0; j < pts; j++) {
						polygon.xs[j] = polygonHandler.getVertexX(j);
						polygon.ys[j] = polygonHandler.getVertexY(j);
					}
					
					// save and update
					project.savePolygon();
					// After saving, the change is broadcast with the polygon handler as sender,
					// and this plot reloads at once to draw the new outline.
					Broadcaster.broadcast(BroadcastEvent.ProjectPolygonModified, sender, null);
					reloadData();
				}
				
				// handle click events
				else if (sender == pickHandler) {
					
					// get the picked shots and receivers
					double x = pickHandler.worldX;
					// Only the table matching the mouse mode is searched, so in Shot mode a click
					// never selects a receiver.
					double y = pickHandler.worldY;
					if (shotData != null) {
						if (mouseMode == MouseMode.Shot) {
							// When findNearest returns a non-negative result, the table's id field
							// is broadcast as the selected shot; the same pattern is used for
							// receivers below.
							if (shotData.findNearest(x, y) >= 0)
								Broadcaster.selectShot(this, shotData.id);
						}
					}
					if (receiverData != null) {
						if (mouseMode == MouseMode.Receiver) {
							if (receiverData.findNearest(x, y) >= 0)
								Broadcaster.selectReceiver(this, receiverData.id);
						}
					}
				}
				
				// update the shot color column
				else if (sender == colorColumnCombo) {
					reloadData();
				}
				
				// update the text column
				else if (sender == textColumnCombo) {
					reloadData();
				}
				
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		@Override
		public void componentHidden(ComponentEvent e) {}
		
		@Override
		public void componentMoved(ComponentEvent e) {}
		
		/**
		 * Every resize lays the children out again for the new size.
		 */
		@Override
		public void componentResized(ComponentEvent e) {
			try {
				layoutComponents();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
		
		@Override
		public void componentShown(ComponentEvent e) {}
		
	};
	
	/** Sets layout of sub-plots as we have 2x2 or 3x3 etc matrice */
	public class SubPlotWrapper extends JPanel implements ComponentListener {
		
		// the list of sub-plots
		protected ArrayList<SubPlot> plots = new ArrayList<SubPlot>();
		
		/**
		 * Starts at 2x2, which matches layoutChoice index 2.
		 */
		protected int rows = 2, columns = 2;
		
		/**
		 * Takes the outer widget's list and appends to it, so the wrapper and the outer widget
		 * share one list of all nine plots.
		 */
		public SubPlotWrapper(ArrayList<SubPlot> subPlots) {
			try {
				plots = subPlots;
				
				// create the sub-plots
				for (int index = 0; index < 9; index++) {
					// Nine plots are always created, enough for the 3x3 maximum; all start hidden
					// until layoutGrid shows the cells of the current grid.
					SubPlot subPlot = new SubPlot(index);
					add(subPlot);
					plots.add(subPlot);
					subPlot.setVisible(false);
				}
				
				// set null layout and add a component listener
				setLayout(null);
				addComponentListener(this);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Clamps both sizes to 1..3 (so (0, 5) becomes 1x3). This keeps rows*columns at 9 or
		 * fewer, within the plots list that layoutGrid indexes.
		 */
		public void setGrid(int newRows, int newColumns) {
			try {
				rows = Math.max(newRows, 1);
				rows = Math.min(rows, 3);
				columns = Math.max(newColumns, 1);
				columns = Math.min(columns, 3);
				layoutGrid();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * Splits the panel into equal cells by integer division; 900x600 at 2x3 gives 300x300
		 * cells. Plots fill the cells in row-major order (index = row*columns+column) and become
		 * active. The rest are hidden and made inactive, then every plot reloads.
		 */
		public void layoutGrid() {
			try {
				
				// get the dimensions
				Dimension size = getSize();
				int h = size.height / rows;
				int w = size.width / columns;
				// Before the wrapper has a real size the cells would be under 10 pixels high, so
				// nothing changes; cell width is not checked.
				if (h < 10)
					return;
				
				int index = 0;
				for (int row = 0; row < rows; row++) {
					for (int column = 0; column < columns; column++) {
						SubPlot plot = plots.get(index);
						plot.setVisible(true);
						plot.setBounds(column * w, row * h, w, h);
						plot.active = true;
						index++;
					}
				}
				
				// hide remaining components
				for (int i = index; i < plots.size(); i++) {
					// Plots beyond the grid become inactive, so their reload below clears them
					// instead of querying.
					plots.get(i).setVisible(false);
					plots.get(i).active = false;
				}
				
				// reload
				for (SubPlot plot : plots) {
					// All nine reload, including hidden ones, so inactive plots drop their layers.
					plot.reloadData();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		@Override
		public void componentHidden(ComponentEvent e) {}
		
		@Override
		public void componentMoved(ComponentEvent e) {}
		
		@Override
		public void componentResized(ComponentEvent e) {
			try {
				layoutGrid();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
		
		@Override
		public void componentShown(ComponentEvent e) {}
		
	};
	
	// -------------------------------------------- //
	// ---                 WIDGETS                --- //
	// -------------------------------------------- //
	
	// the list of sub-plots
	protected ArrayList<SubPlot> subPlots = new ArrayList<MultiBasemapWidget.SubPlot>();
	/**
	 * The wrapper fills subPlots with nine plots in its constructor.
	 */
	protected JComboBox subPlotCombo = new JComboBox();
	protected SubPlotWrapper plotWrapper;
	
	// the display options
	protected JComboBox layoutChoice = new JComboBox();
	/**
	 * Read by applySymbolSettings; pressing Enter in either field fires actionPerformed.
	 */
	protected JTextField shotSizeField = new JTextField("50");
	protected JTextField receiverSizeField = new JTextField("50");
	protected Java2D_PointSymbol_ComboBox shotSymbolCombo = new Java2D_PointSymbol_ComboBox();
	protected Java2D_PointSymbol_ComboBox receiverSymbolCombo = new Java2D_PointSymbol_ComboBox();
	
	/**
	 * Null until reloadColumnLists fills them from the geometry database.
	 */
	protected ArrayList<String> shotColumns = null;
	protected ArrayList<String> receiverColumns = null;
	
	protected JButton reloadColumnsButton, clearPolygonButton, reloadPlotsButton;
	/**
	 * Shows the mouse position in world units, set by onMouseMove.
	 */
	protected JLabel coordLabel = new JLabel("", JLabel.CENTER);
	protected JCheckBox showDotBox = new JCheckBox("Display dot at mouse location");
	protected JCheckBox showCrosshairsBox = new JCheckBox("Display crosshairs at mouse location");
	protected JCheckBox lockAxesBox = new JCheckBox("Lock axes of all plots");
	protected JCheckBox showAxesBox = new JCheckBox("Display horizontal and vertical axes");
	protected JCheckBox showScrollBarsBox = new JCheckBox("Display horizontal and vertical scroll bars");
	protected JComboBox<String> mouseModeCombo = new JComboBox<String>();
	
	// -------------------------------------------- //
	// ---               CONSTRUCTOR              --- //
	// -------------------------------------------- //

	public MultiBasemapWidget() {
		// The options panel needs subPlots filled, because the mouse-mode selection in
		// buildOptionsPanel fires itemStateChanged, which loops over it; the wrapper is therefore
		// built first.
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			plotWrapper = new SubPlotWrapper(subPlots);
			
			// build the general interface holder
			setRightComponent(plotWrapper);
			// reloadColumnLists runs next and fills the column combos and lists of all nine plots
			// before they load data.
			setLeftComponent(buildOptionsPanel());
			
			// set the normal values
			reloadColumnLists();
			
			// ------------------------------------------------------------ //
			// ---                      OTHER SETUP                     --- //
			// ------------------------------------------------------------ //
			
			Broadcaster.getInstance().addListener(this);
			// Pushes the default sizes and the symbols selected in the symbol combos to every
			// sub-plot.
			applySymbolSettings();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	protected JComponent buildOptionsPanel() {
		try {
			LinearLayoutWidget vbox = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			// Item order matters: itemStateChanged maps indexes 0..4 to grids of 1x1, 1x2, 2x2,
			// 2x3 and 3x3.
			layoutChoice.addItem("One");
			layoutChoice.addItem("Two by one");
			layoutChoice.addItem("Two by two");
			layoutChoice.addItem("Three by two");
			layoutChoice.addItem("Three by three");
			layoutChoice.setSelectedIndex(2);
			// The listener is added after setSelectedIndex(2), so the initial selection does not
			// call setGrid; the wrapper's own 2x2 default applies.
			layoutChoice.addItemListener(this);
			vbox.addLabeled(new JLabel("Window layout"), 0, layoutChoice, 10);
			
			// display options
			GridLayoutWidget controlPanel = vbox.addGrid(0, "Display options", 0);
			int row = 0;
			controlPanel.addRow(row++, new JLabel("Shot size"), shotSizeField);
			controlPanel.addRow(row++, new JLabel("Shot symbol"), shotSymbolCombo);
			controlPanel.addRow(row++, new JLabel("Receiver size"), receiverSizeField);
			controlPanel.addRow(row++, new JLabel("Receiver symbol"), receiverSymbolCombo);
			shotSizeField.addActionListener(this);
			receiverSizeField.addActionListener(this);
			shotSymbolCombo.addItemListener(this);
			receiverSymbolCombo.addItemListener(this);
			
			// project control buttons
			reloadPlotsButton = vbox.addButton("Reload all plots", this, 0);
			reloadColumnsButton = vbox.addButton("Reload list of columns", this, 0);
			clearPolygonButton = vbox.addButton("Clear project polygon", this, 0);
			
			// add the mouse mode
			for (MouseMode mouseMode : MouseMode.values())
				mouseModeCombo.addItem(mouseMode.Description);
			mouseModeCombo.addItemListener(this);
			// Here the listener is added first, so selecting index 1 fires itemStateChanged and
			// sets Shot mode on every sub-plot.
			mouseModeCombo.setSelectedIndex(1);
			vbox.addSpacing(20);
			vbox.addLabeled(new JLabel("Mouse mode"), 0, mouseModeCombo, 7);
			vbox.addSpacing(20);
			
			// ------------------------------------------------------------- //
			// ---                      AXIS OPTIONS                     --- //
			// ------------------------------------------------------------- //
			
			LinearLayoutWidget axesPanel = vbox.addVerticalPanel(0, "Axis options", 0);
			axesPanel.addComponent(lockAxesBox, 0);
			// Each box gets its default before its listener is added.
			lockAxesBox.setSelected(false);
			lockAxesBox.addActionListener(this);
			axesPanel.addComponent(showAxesBox, 0);
			showAxesBox.setSelected(true);
			showAxesBox.addActionListener(this);
			axesPanel.addComponent(showScrollBarsBox, 0);
			showScrollBarsBox.setSelected(true);
			showScrollBarsBox.addActionListener(this);
			vbox.addSpacing(20);
			
			// add the mouse tracking options
			LinearLayoutWidget console = vbox.addVerticalPanel(0, "Mouse tracking options", 0);
			console.addComponent(coordLabel, 0);
			console.addComponent(showDotBox, 0);
			showDotBox.setSelected(true);
			showDotBox.addActionListener(this);
			console.addComponent(showCrosshairsBox, 0);
			showCrosshairsBox.setSelected(true);
			showCrosshairsBox.addActionListener(this);
			
			// finalize
			vbox.setPadding(10);
			LayoutHelper.applyLayout(vbox, -2, null, true);
			return vbox;
		} catch (Exception e) {
			ErrorLogger.log(e);
			// On failure the split pane's left side gets null.
			return null;
		}
	}
	
	// -------------------------------------------- //
	// ---             MOUSE HANDLING             --- //
	// -------------------------------------------- //
	
	protected Extent xRange = new Extent(), yRange = new Extent();
	
	/**
	 * Only when axes are locked: resets the two shared scratch extents, collects every sub-plot's
	 * ranges into them through copyRangesTo, widens both with expand(5) and gives the same ranges
	 * to every sub-plot. If either extent is invalid after collection, no plot is changed.
	 */
	public void syncAxes() {
		try {
			if (!lockAxesBox.isSelected())
				return;
			
			// get the general range
			yRange.reset();
			xRange.reset();
			for (SubPlot subPlot : subPlots) {
				// Hidden plots are in subPlots too, so they are included in the combined range.
				subPlot.plotWidget.copyRangesTo(xRange, yRange);
			}
			
			// check the ranges
			if (!xRange.isValid() || !yRange.isValid())
				return;
			
			// set the range
			xRange.expand(5);
			yRange.expand(5);
			for (SubPlot subPlot : subPlots) {
				subPlot.plotWidget.setRanges(xRange, yRange);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	public void onMouseMove(SubPlot widget, MouseMoveHandler mouseMove) {
		try {
			
			// set the label values
			int x = (int) mouseMove.worldX;
			int y = (int) mouseMove.worldY;
			// The label truncates world coordinates to ints: (1234.9, -56.7) shows as (1234, -56).
			String coord = String.format("Mouse coordinates: (%d,  %d)", x, y);
			coordLabel.setText(coord);
			
			// move the mouse markers
			for (SubPlot subPlot : subPlots) {
				// Every sub-plot's marker moves to the same world point, so crosshairs line up
				// across plots that share a view.
				subPlot.mouseMarker.mouseX = mouseMove.worldX;
				subPlot.mouseMarker.mouseY = mouseMove.worldY;
				subPlot.plotWidget.repaint();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Used by locked scrolling: the same x range goes to every sub-plot's transform, then update
	 * and repaint.
	 */
	public void setXRange(double min, double max) {
		try {
			
			// set the range
			for (SubPlot subPlot : subPlots) {
				subPlot.plotWidget.getTransform().setXRange(min, max);
				subPlot.plotWidget.getTransform().update();
				subPlot.plotWidget.repaint();
			}
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * The y counterpart of setXRange, also applied to every sub-plot.
	 */
	public void setYRange(double min, double max) {
		try {
			
			// set the range
			for (SubPlot subPlot : subPlots) {
				subPlot.plotWidget.getTransform().setYRange(min, max);
				subPlot.plotWidget.getTransform().update();
				subPlot.plotWidget.repaint();
			}
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Only acts when lockAxesBox is checked. It applies one rectangle, in Basemap mode, to every
	 * sub-plot, using the same min/max ordering as applyZoom.
	 */
	public void zoomAllPlots(RectangleSelect selectionHandler) {
		try {
			
			// locked
			if (!lockAxesBox.isSelected())
				return;
			
			// As in applyZoom, tooSmall means reset. With linked plots, the reset re-syncs all of
			// them to the combined data range.
			if (selectionHandler.tooSmall) {
				syncAxes();
				return;
			}
			double xMin = Math.min(selectionHandler.startWorldX, selectionHandler.endWorldX);
			double xMax = Math.max(selectionHandler.startWorldX, selectionHandler.endWorldX);
			double yMin = Math.min(selectionHandler.startWorldY, selectionHandler.endWorldY);
			double yMax = Math.max(selectionHandler.startWorldY, selectionHandler.endWorldY);
			
			// zoom all at once
			for (SubPlot subPlot : subPlots) {
				subPlot.plotWidget.getTransform().setLayerType(LayerType.Basemap);
				subPlot.plotWidget.getTransform().setXRange(xMin, xMax);
				subPlot.plotWidget.getTransform().setYRange(yMin, yMax);
				subPlot.plotWidget.getTransform().update();
				subPlot.plotWidget.repaint();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	// -------------------------------------------- //
	// ---               DB INTERFACE             --- //
	// -------------------------------------------- //
	
	/** Reloads all the columns in the database */
	protected void reloadColumnLists() {
		// Builds a sorted union of receiver and shot column names for the colour combos, then puts
		// "None" in front for the text combos. It also gives every sub-plot references to the raw
		// per-table lists used by loadLayer.
		try {
			RefractionProject project = RefractionProject.getInstance();
			Database geometryDB = project.getGeometryDatabase();
			ArrayList<String> uniqueColumns = new ArrayList<String>();
			
			// get the column list
			receiverColumns = geometryDB.getColumnNames("Receiver");
			// Both lists are replaced on each call, so a new project version brings its own
			// columns.
			shotColumns = geometryDB.getColumnNames("Shot");
			
			// merge the column lists
			for (String column : receiverColumns)
				uniqueColumns.add(column);
			// Shot columns are added only if no existing name matches ignoring case, so "Easting"
			// and "easting" appear once, spelled as in the receiver table.
			for (String column : shotColumns) {
				boolean found = false;
				for (String column_ : uniqueColumns) {
					found = found || column_.equalsIgnoreCase(column);
				}
				if (!found)
					uniqueColumns.add(column);
			}
			// With receiver [ReceiverID, Easting] and shot [ShotID, easting], the sorted union is
			// [Easting, ReceiverID, ShotID].
			Collections.sort(uniqueColumns);
			
			// alter the combo values
			for (SubPlot plot : subPlots) {
				// All nine plots get the lists, including hidden ones, so a plot shown later
				// already has its columns.
				plot.colorColumnCombo.setItems(uniqueColumns);
				plot.shotColumns = shotColumns;
				plot.receiverColumns = receiverColumns;
			}
			
			// define the text column
			uniqueColumns.add(0, "None");
			// "None" at index 0 is what loadLayer treats as no labels.
			for (SubPlot plot : subPlots) {
				plot.textColumnCombo.setItems(uniqueColumns);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	// -------------------------------------------- //
	// ---            WIDGET DESCRIPTOR           --- //
	// -------------------------------------------- //
	
	@Override
	public String getClassName() {
		// Fully qualified name of this class, returned for WidgetDescriptor.
		return "com.BrasaLin.Windows.JDBC.MultiBasemapWidget";
	}
	
	@Override
	public String getTitle() {
		// Same short text for the window title and the menu entry.
		return "MultiMap";
	}
	
	@Override
	public String getMenuTitle() {
		return "MultiMap";
	}
	
	@Override
	public boolean isClosable() {
		return true;
	}
	
	// -------------------------------------------- //
	// ---              EVENT HANDLING            --- //
	// -------------------------------------------- //
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the event source. Some branches return early, and the chain is split into
		// separate if statements, so a maintainer adding a control must check which tests still
		// run after a given branch.
		try {
			// get the project
			RefractionProject project = RefractionProject.getInstance();
			// Reloads every plot, then, if locked, brings them all to one combined range.
			if (e.getSource() == reloadPlotsButton) {
				for (SubPlot plot : subPlots)
					plot.reloadData();
				if (lockAxesBox.isSelected())
					syncAxes();
				return;
			}
			// set showDot and show cross hairs
			else if (e.getSource() == showCrosshairsBox || e.getSource() == showDotBox) {
				// Only the marker flags change here; they show on the next repaint, which the next
				// mouse move triggers.
				for (SubPlot plot : subPlots) {
					plot.mouseMarker.showDot = showDotBox.isSelected();
					plot.mouseMarker.showCrosshairs = showCrosshairsBox.isSelected();
				}
				return;
			}
			
			// show or hide the scroll bars
			else if (e.getSource() == showScrollBarsBox) {
				// Each plot lays itself out again without reloading data.
				for (SubPlot plot : subPlots)
					plot.setScrollBarsVisible(showScrollBarsBox.isSelected());
			}
			
			// show or hide the axes
			if (e.getSource() == showAxesBox) {
				for (SubPlot plot : subPlots)
					plot.setAxesVisible(showAxesBox.isSelected());
			}
			
			// will clear the project polygon
			else if (clearPolygonButton == e.getSource()) {
				// Clears and saves the shared polygon, then broadcasts with this widget as sender
				// and argument.
				project.getPolygon().clear();
				project.savePolygon();
				Broadcaster.broadcast(BroadcastEvent.ProjectPolygonModified, this, this);
			}
			// Copies the lock state to every plot; turning it on syncs all plots to one range at
			// once.
			if (e.getSource() == lockAxesBox) {
				for (SubPlot plot : subPlots)
					plot.axesLocked = lockAxesBox.isSelected();
				if (lockAxesBox.isSelected())
					syncAxes();
				return;
			}
			
			// reload the database columns
			else if (reloadColumnsButton == e.getSource()) {
				// Refreshes the column combos of every plot from the database.
				reloadColumnLists();
			}
			
			// update display symbols
			else if (e.getSource() == shotSizeField || e.getSource() == receiverSizeField) {
				// Fired when Enter is pressed in either size field.
				applySymbolSettings();
			}
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Reloads all nine plots; inactive ones just clear.
	 */
	protected void refreshAllPlots() {
		try {
			for (SubPlot plot : subPlots) {
				plot.reloadData();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Reads both size fields through NumberParser, then gives the same sizes and selected symbols
	 * to all nine plots, so hidden plots are up to date when shown.
	 */
	protected void applySymbolSettings() {
		try {
			
			// get the new settings
			int shotSize = NumberParser.parseInt(shotSizeField, 50, 1, 500);
			int receiverSize = NumberParser.parseInt(receiverSizeField, 50, 1, 500);
			for (SubPlot plot : subPlots) {
				MarkerShape shotSymbol = shotSymbolCombo.getSelectedSymbol();
				MarkerShape receiverSymbol = receiverSymbolCombo.getSelectedSymbol();
				plot.setSymbolsAndSizes(shotSize, receiverSize, shotSymbol, receiverSymbol);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Required by ChangeListener2; the outer widget takes no action on change events.
	 */
	public void onChange(Object sender, Object args) {}
	
	/**
	 * A new project version reloads the column lists before the plots reload, so loadLayer checks
	 * against the new columns. Polygon, geometry and kill events only refresh the plots.
	 */
	public void onBroadcast(BroadcastEvent event, Object sender, Object args) {
		try {
			
			// refresh the columns
			if (event == BroadcastEvent.ProjectVersionChanged)
				reloadColumnLists();
			
			// check if we need to reload all the plots
			boolean reload = false;
			reload |= event == BroadcastEvent.ProjectPolygonModified;
			reload |= event == BroadcastEvent.ProjectVersionChanged;
			reload |= event == BroadcastEvent.ReceiverGeometryChanged;
			reload |= event == BroadcastEvent.ShotGeometryChanged;
			reload |= event == BroadcastEvent.ShotKilled;
			reload |= event == BroadcastEvent.ReceiverKilled;
			reload |= event == BroadcastEvent.ProjectVersionChanged;
			if (reload)
				refreshAllPlots();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			// The combo index maps to the MouseMode of the same position in values(), which is how
			// the combo was filled.
			if (e.getSource() == mouseModeCombo) {
				
				// get the mouse mode
				MouseMode mode = MouseMode.values()[mouseModeCombo.getSelectedIndex()];
				
				// update the mouse mode
				for (SubPlot plot : subPlots)
					plot.setMouseMode(mode);
			}
			
			// update the layout
			else if (e.getSource() == layoutChoice) {
				int index = layoutChoice.getSelectedIndex();
				// "Two by one" maps to 1 row and 2 columns, and "Three by two" to 2 rows and 3
				// columns.
				if (index == 0)
					plotWrapper.setGrid(1, 1);
				if (index == 1)
					plotWrapper.setGrid(1, 2);
				if (index == 2)
					plotWrapper.setGrid(2, 2);
				if (index == 3)
					plotWrapper.setGrid(2, 3);
				if (index == 4)
					plotWrapper.setGrid(3, 3);
			}
			
			// apply symbol settings
			else if (e.getSource() == receiverSymbolCombo || e.getSource() == shotSymbolCombo) {
				applySymbolSettings();
			}
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
};
