package com.BrasaLin.Windows.Stack;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.ColorWidgets.Java2D_HorizontalColorCompositeWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Geometry.CurvePaintable;
import com.BrasaLin.Windows.Java2D.Geometry.GridLines;
import com.BrasaLin.Windows.Java2D.Geometry.TracePlot;
import com.BrasaLin.Windows.Java2D.Geometry.TraceRenderer;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Java2D_XAxisWidget;
import com.BrasaLin.Windows.Java2D.Java2D_YAxisWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.grid3.GatherProcessor;
import com.BrasaLin.grid3.SemblanceGrid;
import com.BrasaLin.grid3.VelocityField;
import com.BrasaLin.grid3.VelocityPicks;
import com.BrasaLin.grid3.VelocityVersions;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class SemblanceWidget extends JPanel implements ActionBroadcaster.ChangeListener2,
	Java2D_HorizontalColorCompositeWidget.CompositeListener, Java2D_Widget.PaintListener,
	VelocityVersions.VersionListener, ComponentListener {
	protected Java2D_YAxisWidget yAxis;

	protected Java2D_Widget semblancePlot;

	protected Java2D_XAxisWidget velocityAxis;

	protected Java2D_Widget tracePlot;

	protected Java2D_XAxisWidget offsetAxis;

	// Set false to hide offset widget
	protected boolean offsetVisible = true;

	public void setOffsetVisible(boolean x) {
		// The layout is redone at once so the widths are redistributed.
		offsetVisible = x;
		layoutWidgets();
	}

	protected Java2D_Widget timePlot;

	protected Java2D_XAxisWidget timeAxis;

	// Set false to hide time widget
	protected boolean timeVisible = false;

	public void setTimeVisible(boolean x) {
		timeVisible = x;
		layoutWidgets();
	}

	protected Java2D_HorizontalColorCompositeWidget colorBar = null;

	/**
	 * Send events to be processed by another object
	 */
	protected ActionBroadcaster listenerHub = new ActionBroadcaster();

	/**
	 * Pass through method to get listener hub object
	 *
	 * @return ChangeListener list
	 */
	public ActionBroadcaster getListenerHub() {
		return listenerHub;
	}

	/**
	 * Link to widget used to display and sort the trace headers
	 */
	protected Java2D_EnsembleDisplayOptionsWidget ensembleOptions = null;

	/**
	 * Currently displayed data set
	 */
	protected DataSet gather;

	/**
	 * Rendering plan for the trace plot
	 */
	protected TracePlot wiggles = new TracePlot();

	/**
	 * Moveout curve for the velocity and time under the cursor on the semblance plot
	 */
	protected CurvePaintable moveoutCurve = new CurvePaintable();

	/**
	 * Semblance strength grid computed for the display
	 */
	protected DataSet semblanceData;

	/**
	 * Trace image on the time slice display
	 */
	protected TraceRenderer traceImage = new TraceRenderer();

	/**
	 * Grid lines marking time on the slice display
	 */
	protected GridLines gridLines = new GridLines();

	/**
	 * Data range of the trace plot
	 */
	protected Extent colorRange = new Extent();

	/**
	 * Cached y axis range for all widgets
	 */
	protected Extent yRange = new Extent();

	/**
	 * Cached x axis range for all widgets
	 */
	protected Extent xRange = new Extent();

	/**
	 * User input processor to show current mouse position as axes overlay
	 */
	protected MouseMoveHandler cursorEvents = new MouseMoveHandler();

	/**
	 * User input processor to add new velocity points
	 */
	protected ClickConsumer pickHandler = new ClickConsumer(MouseEvent.BUTTON1);

	/**
	 * Name of field being plotted
	 */
	protected String fieldName;

	/**
	 * Link to data storage for project
	 */
	protected VelocityVersions dataStore;

	/**
	 * Public access to the sweep settings
	 */
	protected SemblanceGrid sweepSettings;

	/**
	 * Pass through function to get the sweep settings
	 *
	 * @return the sweep settings
	 */
	public SemblanceGrid getSweepSettings() {
		return sweepSettings;
	}

	/**
	 * Utility function to compute semblance values
	 */
	protected GatherProcessor semblanceComputer = new GatherProcessor();

	/**
	 * Pass through method to get the object used to perform semblance velocity
	 * calculations
	 *
	 * @return the semblance calculator
	 */
	public GatherProcessor getSemblanceComputer() {
		return semblanceComputer;
	}

	/** Offsets of the traces shown with moveout in the time plot. */
	protected double minOffset = 0.0, maxOffset = Double.MAX_VALUE;

	public void setOffsetRange(double r0, double r1) {
		minOffset = r0;
		maxOffset = r1;
	}

	/**
	 * Run the semblance velocity analysis for this gather
	 */
	public void computeSemblance() {
		try {
			// The result only feeds timePlot, so nothing is computed while the time display is
			// hidden.
			if(!timeVisible)
				return;
			// Cleared before the gather check so a stale overlay never outlives a removed gather.
			timePlot.clearElements();
			if(gather == null) {
				timePlot.resizeTransform();
				timePlot.repaint();
				return;
			}
			// Copy the gather
			semblanceData = new DataSet();
			gather.copyTo(semblanceData);
			semblanceData.filterByHeader("Trace", "Offset", minOffset, maxOffset);
			// Does the velocity field exist?
			VelocityField v = dataStore.getModel(fieldName);
			// Without a field or picks the time plot stays cleared and is not repainted.
			if(v == null)
				return;
			if(v.selected == null)
				return;
			// Set up semblance scan
			float beginTime = (float)sweepSettings.getTimeMin();
			float timeDelta = sweepSettings.getTimeStep();
			int nTimes = sweepSettings.getTimeCount();
			// Picks are resampled onto the sweep time grid so that the velocity array lines up
			// with beginTime and timeDelta as passed to the computer.
			v.selected.setSampling(beginTime, timeDelta, nTimes);
			// Get the computed velocity values
			float[] picks = v.selected.getSampledCurve();
			if(picks == null)
				return;
			// Compute semblance values
			semblanceComputer.applyNmo(semblanceData, picks, beginTime, timeDelta, 80.0);
			// Make the offset axis available again
			semblanceData.sort(0, "Trace", "Offset");
			// Update the trace image
			traceImage.setDataset(semblanceData);
			timePlot.addElement(traceImage, -999);
			timePlot.addElement(gridLines, -9999);
			timePlot.resizeTransform();
			timePlot.repaint();
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	public SemblanceWidget(ActionBroadcaster.ChangeListener2 handler) {
		try {
			// Save link to data storage congtainer
			dataStore = RefractionProject.getInstance().getVelocityVersions();
			dataStore.addListener(this);
			// Set the listener to pass along data events
			listenerHub.addListener(handler);
			// Set up he computation tools for the display
			sweepSettings = new SemblanceGrid(semblanceComputer);
			// Lay out the display elements
			setLayout(null);
			// Color scale widget
			colorBar = new Java2D_HorizontalColorCompositeWidget(this);
			ColorScale s = colorBar.getColorScale();
			int nColor = s.getColorCount();
			// Four anchors split the scale into three equal ramps, black to blue to red to yellow.
			// With 256 colors, for example, nStep is 85 and the anchors sit at 0, 85, 170 and 255.
			int nStep = nColor / 3;
			s.setColor(0, Color.black);
			s.setColor(nStep, Color.blue);
			s.setColor(2 * nStep, Color.red);
			s.setColor(nColor - 1, Color.yellow);
			s.interpolate(0, nStep);
			s.interpolate(nStep, 2 * nStep);
			s.interpolate(2 * nStep, nColor - 1);
			add(colorBar);
			// Initialize widgets
			yAxis = new Java2D_YAxisWidget();
			velocityAxis = new Java2D_XAxisWidget();
			velocityAxis.setLabel("Velocity");
			offsetAxis = new Java2D_XAxisWidget();
			offsetAxis.setLabel("Offset");
			timeAxis = new Java2D_XAxisWidget();
			semblancePlot = new Java2D_Widget(s);
			tracePlot = new Java2D_Widget(s);
			timePlot = new Java2D_Widget(s);
			// Set up to recieve paint events to update axis displays
			semblancePlot.addPaintListener(this);
			tracePlot.addPaintListener(this);
			timePlot.addPaintListener(this);
			// Set up for resize events
			addComponentListener(this);
			// Add widgets to panel
			add(colorBar);
			add(yAxis);
			add(velocityAxis);
			add(offsetAxis);
			add(timeAxis);
			add(semblancePlot);
			add(tracePlot);
			add(timePlot);
			// Set up listeners
			cursorEvents.addListener(this);
			pickHandler.addListener(this);
			// Set up handlers for user interaction
			attachHandlers();
			// Initialize view sizes
			layoutWidgets();
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Set the name of field in VelocityVersions which is displayed
	 */
	public void setDataKey(String name) {
		fieldName = name;
	}

	/**
	 * Add user event handlers to the semblance display
	 */
	protected void attachHandlers() {
		try {
			// Cleared first so that calling this again does not stack duplicate handlers.
			semblancePlot.clearEventHandlers();
			semblancePlot.addEventHandler(cursorEvents);
			semblancePlot.addEventHandler(pickHandler);
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void versionChanged(String field, VelocityVersions.VersionChange changes) {
	}

	public void resetDisplays() {
		try {
			// Rebuilds all element lists from scratch. Plots without data stay empty.
			semblancePlot.clearElements();
			tracePlot.clearElements();
			timePlot.clearElements();
			// Does gather exist?
			if(wiggles.getDataSet() != null) {
				tracePlot.addElement(wiggles, -9999);
				tracePlot.addElement(moveoutCurve, -9999);
			}
			// Does the time trace image exist?
			if(traceImage.getDataset() != null) {
				timePlot.addElement(traceImage, -9999);
				// Marker style is set before each re-add.
				gridLines.scale = 25.0;
				gridLines.gridColor = Color.GRAY;
				timePlot.addElement(gridLines, -9999);
			}
			// Add rendering plan for semblance settings
			semblancePlot.addElement(sweepSettings, -9999);
			VelocityField v = dataStore.getModel(fieldName);
			// If data grid exists, add it
			if(v.selected != null)
				semblancePlot.addElement(v.selected, VelocityPicks.PlotMode.Semblance.ordinal());
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	// Lower limit of the horizontal range of the trace plot
	protected double rangeMin = 0.0;

	/** Upper limit of the horizontal range of the trace plot */
	protected double rangeMax = 10000.0;

	/**
	 * Set the horizontal range of the trace plot
	 *
	 * @param r0 lower limit, not less than zero
	 * @param r1 upper limit, at least 10 above the lower limit
	 */
	public void setValueRange(double r0, double r1) {
		try {
			// Clamped so the range starts at zero or above and is at least 10 wide. For example,
			// (-5, 3) becomes (0, 10). It takes effect on the next updatePlots call.
			rangeMin = Math.max(0.0, r0);
			rangeMax = Math.max(rangeMin + 10.0, r1);
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Update the displays which can change during plot merging
	 */
	public void updatePlots() {
		try {
			xRange.reset();
			yRange.reset();
			colorRange.reset();
			tracePlot.recomputeScene();
			colorRange.include(tracePlot.getDataRange());
			// Forces the color range to include zero even when all trace values share one sign.
			colorRange.include(0.);
			yRange.include(sweepSettings.getTimeMin());
			yRange.include(sweepSettings.getTimeMax());
			xRange.include(sweepSettings.getVelocityMin());
			xRange.include(sweepSettings.getVelocityMax());
			if(yRange.isValid())
				yRange.expand(1.0);
			if(xRange.isValid())
				xRange.expand(1.0);
			if(colorRange.isValid())
				colorRange.expand(1.0);
			if(xRange.isValid() && yRange.isValid()) {
				semblancePlot.getTransform().setLayerType(ViewTransform.LayerType.Inverted);
				semblancePlot.getTransform().setXRange(xRange.getMin(), xRange.getMax());
				semblancePlot.getTransform().setYRange(yRange.getMin(), yRange.getMax());
				semblancePlot.getTransform().update();
				semblancePlot.repaint();
			}
			if(colorRange.isValid() && yRange.isValid()) {
				tracePlot.getTransform().setLayerType(ViewTransform.LayerType.Inverted);
				// The trace plot x range comes from setValueRange, not from colorRange, which only
				// gates this update.
				tracePlot.getTransform().setXRange(rangeMin, rangeMax);
				tracePlot.getTransform().setYRange(yRange.getMin(), yRange.getMax());
				tracePlot.getTransform().update();
				tracePlot.repaint();
			}
			if(yRange.isValid() && semblanceData != null) {
				timePlot.getTransform().setLayerType(ViewTransform.LayerType.Inverted);
				// X spans one unit past the trace count, so 24 traces give 0 to 25.
				timePlot.getTransform().setXRange(0.0, semblanceData.getTraceCount() + 1);
				timePlot.getTransform().setYRange(yRange.getMin(), yRange.getMax());
				timePlot.getTransform().update();
				timePlot.repaint();
			}
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Re-initialize the semblance display
	 */
	public void reload() {
		try {
			sweepSettings.computeSemblance(100, 10);
			computeSemblance();
			moveoutCurve.ratio = sweepSettings.getSmoothing();
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Update the ensemble options with gather the metadata
	 */
	protected void updateEnsembleOptions() {
		try {
			if(ensembleOptions == null)
				return;
			// Add the current gather, set offset headers, and list header choices
			wiggles.setDataSet(gather);
			wiggles.setHeader("Trace", "Offset");
			wiggles.setSpacing(HeaderType.TraceHeader);
			ensembleOptions.applyOptions(wiggles);
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Set the link to the ensemble options (Use ensemble options bean)
	 */
	public void setEnsembleOptions(Java2D_EnsembleDisplayOptionsWidget w) {
		try {
			// Save the link to the display options
			ensembleOptions = w;
			// Listen for changes made in the ensemble options widget
			ensembleOptions.getChangeNotifier().addListener(this);
			// Update the ensemble options to this gather
			updateEnsembleOptions();
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Set up new gather for display
	 */
	public void setGather(DataSet data) {
		try {
			// Does the gather exist?
			gather = data;
			// A null gather empties and repaints all three plots. Ensemble options then keep the
			// previous gather.
			if(gather == null) {
				semblancePlot.clearElements();
				tracePlot.clearElements();
				timePlot.clearElements();
				semblancePlot.resizeTransform();
				tracePlot.resizeTransform();
				timePlot.resizeTransform();
				semblancePlot.repaint();
				tracePlot.repaint();
				timePlot.repaint();
				return;
			}
			if(gather != null)
				semblanceComputer.loadGathers(gather, false);
			updateEnsembleOptions();
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onChange(Object source, Object data) {
		try {
			if(source == pickHandler) {
				VelocityField v = dataStore.getModel(fieldName);
				// Clicks do nothing until the field has a pick set.
				if(v.selected != null) {
					// With the modifier held, a click removes the pick at that time. Otherwise it
					// adds one at the clicked velocity and time. Other listeners are told of the
					// change before the time overlay is recomputed from the new picks.
					if(pickHandler.ctrlDown) {
						v.selected.removeNearestPick(pickHandler.mouseY);
					} else {
						v.selected.addPickAtPixel(pickHandler.mouseX, pickHandler.mouseY);
					}
					semblancePlot.repaint();
					dataStore.fireVersionEvent(fieldName, VelocityVersions.VersionChange.VersionModified);
					computeSemblance();
				}
			}
			// Only the trace plot repaints, since the cursor overlay is drawn by moveoutCurve there.
			if(source == cursorEvents) {
				moveoutCurve.velocity = cursorEvents.worldX;
				moveoutCurve.zeroOffsetTime = cursorEvents.worldY;
				tracePlot.repaint();
			}
			if(source == ensembleOptions) {
				updateEnsembleOptions();
				tracePlot.repaint();
			}
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onChange(Object source) {
		try {
			semblancePlot.resizeTransform();
			semblancePlot.repaint();
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onPaint(Java2D_Widget w, boolean imageDrawn) {
		try {
			if(w == semblancePlot) {
				// Axes follow each plot's transform after every paint, so zooms and resizes keep
				// the labels in step. The y axis tracks only semblancePlot, and updatePlots gives
				// all three plots the same y range.
				velocityAxis.setRange(semblancePlot.getTransform().getXMin(), semblancePlot.getTransform().getXMax());
				yAxis.setRange(semblancePlot.getTransform().getYMin(), semblancePlot.getTransform().getYMax());
				return;
			}
			if(w == timePlot) {
				timeAxis.setRange(timePlot.getTransform().getXMin(), timePlot.getTransform().getXMax());
				return;
			}
			if(w == tracePlot)
				offsetAxis.setRange(tracePlot.getTransform().getXMin(), tracePlot.getTransform().getXMax());
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	public void layoutWidgets() {
		try {
			// Compute component width allocations
			int W = getSize().width;
			int H = getSize().height;
			// Set the height for the headers above the widgets
			int labelH = 34;
			// y-axis width
			int yW = 54;
			// Axis and color bar height
			int yH = 18;
			// Color bar element width
			int colorX = 18;
			// Hight of the color bar
			int colorH = 80;
			// Selected widths if all are being displayed
			int vX = 2;
			int oX = 3;
			int tX = 3;
			if(!offsetVisible && timeVisible) {
				vX = 2;
				oX = 0;
				tX = 5;
			}
			if(offsetVisible && !timeVisible) {
				vX = 2;
				oX = 4;
				tX = 0;
			}
			int basisX = oX + tX + vX;
			// Spacing between displays
			int middleW = 8;
			// Remaining width to allocate between plots
			int plotsW = W - yW - middleW * 2;
			// Below these sizes layout is skipped and the children keep their previous bounds.
			// This happens, for example, before the panel has been sized. The height check needs H
			// of at least 124.
			if(plotsW < 100)
				return;
			// Remaining height to distribute between the plots
			int plotsH = H - labelH - colorH;
			if(plotsH < 10)
				return;
			// Position of the left side of the next element
			int lastX = 0;
			// Axis for the y direction of all plots
			yAxis.setBounds(lastX, labelH, yW, plotsH);
			lastX += yW;
			// Axis and plot for the velocity data
			int vpW = (int)(plotsW * vX / (double)basisX);
			velocityAxis.setBounds(lastX, 0, vpW, labelH);
			semblancePlot.setBounds(lastX, labelH, vpW, plotsH);
			// Color bar can be resized with the plot display
			colorBar.setBounds(lastX, H - colorH, vpW, colorH);
			lastX += vpW + middleW;
			// Axis and plot for the offset data
			int opW = (int)(plotsW * oX / (double)basisX);
			// Hide offset if not being used
			offsetAxis.setVisible(offsetVisible);
			tracePlot.setVisible(offsetVisible);
			if(offsetVisible) {
				offsetAxis.setBounds(lastX, 0, opW, labelH);
				tracePlot.setBounds(lastX, labelH, opW, plotsH);
				lastX += opW + middleW;
			}
			// Axis and plot for the time data
			int tpW = (int)(plotsW * tX / (double)basisX);
			// Hide time if not being used
			timeAxis.setVisible(timeVisible);
			timePlot.setVisible(timeVisible);
			if(timeVisible) {
				timeAxis.setBounds(lastX, 0, tpW, labelH);
				timePlot.setBounds(lastX, labelH, tpW, plotsH);
			}
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		try {
			layoutWidgets();
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}
}
