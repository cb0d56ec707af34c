/*
 * A Swing panel that lays out 1 to 20 plot columns side by side, each with an optional custom
 * title, a description, an x axis, a header plot, trace header rows, a plot canvas and a
 * horizontal scroll bar; one y axis on the left and one vertical scroll bar on the right serve
 * them all. Slots are created once in the constructor, and visibleCount decides how many are laid
 * out while the rest are hidden. updateOverview fits each visible slot's x range to its own data
 * and all y ranges to the union of their data, and a finished rectangle selection narrows every
 * visible y range to the selection. When a visible slot's canvas paints, the panel updates the
 * shared y axis from slot 0, that slot's x axis and headers, and notifies listeners. Most methods
 * catch exceptions and log them through ErrorLogger instead of throwing.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Java2D_XAxisWidget;
import com.BrasaLin.Windows.Java2D.Java2D_YAxisWidget;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RectangleSelect;
import com.BrasaLin.Windows.Java2D.UserEventHandler.UserEventConsumer;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Geometry.GridLines;
import com.BrasaLin.Windows.Java2D.Geometry.TraceRenderer;
import com.BrasaLin.Windows.Java2D.Geometry.TracePlot;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Java2D_HorzStackedEnsembleDisplayWidget extends JPanel implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, Java2D_EnsembleScrollBar.RangeListener, Java2D_Widget.PaintListener, ComponentListener 
{
	/**
	 * Called after a visible slot's canvas paints; traceIndex is that slot's index and
	 * triggerEvent carries the canvas's imageDrawn flag.
	 */
	public static interface Listener
	{
		void onWidgetChanged(Java2D_HorzStackedEnsembleDisplayWidget sender, int traceIndex, boolean triggerEvent);
	}
	
	/**
	 * Held weakly, so registering does not keep a listener reachable; cleared references are
	 * skipped in onPaint but never removed from this list.
	 */
	protected ArrayList<WeakReference<Listener>> listeners = new ArrayList<WeakReference<Listener>>();
	
	public void addListener(Listener listener)
	{
		try
		{
			// Null is ignored; adding the same listener twice makes it notified twice per paint.
			if(listener == null) return;
			listeners.add(new WeakReference<Listener>(listener));
		}
		catch(Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}
	
	  /**
	   * Holds the components and models for one plot column. setDataSet hands the same DataSet to
	   * both header widgets, the wiggles and the trace image.
	   */
	  public static class EnsembleSlot
	  {
	    /**
	     * plot, viewport and scrollBar stay null until the panel constructor assigns them, so
	     * updateVisibility and hide must not run before that.
	     */
	    public Java2D_Widget plot;
	    public Java2D_XAxisWidget xAxis = new Java2D_XAxisWidget();
	    public Java2D_EnsembleScrollBar scrollBar;
	    /**
	     * Taken from plot.getTransform(); updateOverview and onRangeChanged set its ranges and
	     * call update before repainting plot.
	     */
	    public ViewTransform viewport;
	    public Java2D_EnsembleHeaderDisplayWidget header = new Java2D_EnsembleHeaderDisplayWidget();
	    public Java2D_EnsembleHeaderPlotWidget headerPlot = new Java2D_EnsembleHeaderPlotWidget();
	    public JLabel description = new JLabel("Ensemble description", JLabel.CENTER);
	    public JComponent customHeader = null;
	    public RectangleSelect events = new RectangleSelect();
	    public HeaderType headerType = HeaderType.TraceHeader;
	    
	    public String primaryLabel = "Trace";
	    public String secondaryLabel = "Offset";
	    /**
	     * Pixel column of the canvas, written by layoutComponents: right is always left plus
	     * width.
	     */
	    public int left = 0;
	    public int right = 0;
	    public int width = 0;
	    
	    public TracePlot wiggles = new TracePlot();
	    public TraceRenderer traceImage = new TraceRenderer();
	    public GridLines gridLines = new GridLines();
	    protected DataSet dataSet;
	    /**
	     * X extent of this slot's scene, reset and rebuilt on each updateOverview.
	     */
	    public Extent dataRange = new Extent();
	    
	    /**
	     * If one of the setters below throws, those before it keep the new DataSet and those after
	     * it keep the old one.
	     */
	    public void setDataSet(DataSet d)
	    {
	    	try
	    	{
		    	dataSet = d;
		    	headerPlot.setDataSource(d);
		    	header.setDataSet(d);
		    	wiggles.setDataSet(d);
		    	traceImage.setDataset(d);
	    	}
	    	catch(Exception ex) { ErrorLogger.logException(ex); }
	    }
	    
	    public DataSet getDataSet() { return dataSet; }
	    
	    /**
	     * Each part shows only when the slot is visible and its own flag is on, and the trace
	     * header also needs at least one row; layoutComponents passes its showPlot flag as
	     * showHeaderPlot, so the canvas itself follows visible alone.
	     */
	    public void updateVisibility(boolean visible, int headerRows, boolean showHeader, boolean showHeaderPlot, boolean showAxis, boolean showDescription)
	    {
	      this.plot.setVisible(visible);
	      this.description.setVisible((visible) && (showDescription));
	      this.headerPlot.setVisible((visible) && (showHeaderPlot));
	      this.header.setVisible((visible) && (showHeader) && (headerRows >= 1));
	      this.scrollBar.setVisible(visible);
	      this.xAxis.setVisible((visible) && (showAxis));
	    }
	    
	    /**
	     * customHeader is left alone here; the panel only sets its bounds.
	     */
	    public void hide()
	    {
	      this.plot.setVisible(false);
	      this.description.setVisible(false);
	      this.headerPlot.setVisible(false);
	      this.header.setVisible(false);
	      this.scrollBar.setVisible(false);
	      this.xAxis.setVisible(false);
	    }
	  }
	  
  /**
   * Kept in 1..10 by setTraceRows; times the header's rowHeight it gives the trace header band
   * height.
   */
  protected int traceRows = 2;
  protected boolean showTitle = false;
  protected int titleHeight = 24;
  protected boolean showPlot = true;
  protected boolean showDescription = true;
  protected boolean showHeader = true;
  protected boolean showXAxis = true;
  
  /**
   * Fixed after construction at 1 to 20 entries; only the first visibleCount are shown and laid
   * out.
   */
  protected ArrayList<EnsembleSlot> slots = new ArrayList();
  protected Java2D_EnsembleDisplayOptionsWidget options = null;
  /**
   * When true, redrawAll adds the grid lines after the wiggle and image layers instead of before
   * them.
   */
  public boolean traceOnTop = false;
  protected int visibleCount = 1;
  public boolean showWiggles = true;
  public boolean showTraceImage = false;
  protected Java2D_YAxisWidget yAxis = new Java2D_YAxisWidget();
  protected boolean showYAxis = true;
  protected Java2D_EnsembleScrollBar scrollBar;
  protected Extent overviewRange = new Extent();
  /**
   * A single palette handed to every slot's canvas.
   */
  protected ColorScale palette = new ColorScale(10);
  
  public Java2D_HorzStackedEnsembleDisplayWidget(int slotCount)
  {
	  try
	  {
  	    setLayout(null);
  	    // Clamps the requested count into 1..20, so 0 gives 1 and 35 gives 20.
  	    int i = Math.min(Math.max(slotCount, 1), 20);
  	    this.visibleCount = i;
  	    for (int q = 0; q < i; q++)
  	    {
  	      EnsembleSlot slot = new EnsembleSlot();
  	      slot.plot = new Java2D_Widget(this.palette);
  	      // The panel hears every canvas paint so it can keep axes, headers and listeners in step
  	      // through onPaint.
  	      slot.plot.addPaintListener(this);
  	      slot.viewport = slot.plot.getTransform();
  	      slot.scrollBar = new Java2D_EnsembleScrollBar(javax.swing.JScrollBar.HORIZONTAL, this);
  	      // Selections report to onChange, but they reach a canvas only after attachEventHandlers
  	      // adds these handlers to it.
  	      slot.events.addListener(this);
  	      slot.gridLines.showHorizontal = true;
  	      slot.gridLines.showVertical = false;
  	      
  	      add(slot.plot);
  	      add(slot.xAxis);
  	      add(slot.description);
  	      add(slot.scrollBar);
  	      add(slot.header);
  	      add(slot.headerPlot);
  	      
  	      this.slots.add(slot);
  	    }
  	    this.scrollBar = new Java2D_EnsembleScrollBar(javax.swing.JScrollBar.VERTICAL, this);
  	    add(this.yAxis);
  	    add(this.scrollBar);
  	    
  	    addComponentListener(this);
  	    
  	    // Registered with the shared Broadcaster, although onBroadcast ignores every event.
  	    Broadcaster.getInstance().addListener(this);
  	    // A new panel has size zero, so this first layout falls back to the 10 pixel minimums
  	    // until componentResized lays out again.
  	    layoutComponents();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setDescription(int i, String text)
  {
    try
    {
      // An index outside the slot list is caught and logged and nothing changes.
      this.slots.get(i).description.setText(text);
    }
    catch(Exception ex)
    {
    	ErrorLogger.logException(ex);
    }
  }
  
  public void setTraceRows(int count)
  {
	  try
	  {
	    // Clamps into 1..10, e.g. 0 gives 1 and 12 gives 10, and pushes the count to every slot's
	    // header, hidden slots included.
	    this.traceRows = Math.max(count, 1);
	    this.traceRows = Math.min(this.traceRows, 10);
	    for (EnsembleSlot slot : this.slots) {
	      slot.header.setRowCount(this.traceRows);
	    }
	    layoutComponents();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setCustomHeader(int i, JComponent comp)
  {
    try
    {
      EnsembleSlot slot = this.slots.get(i);
      // Only stored: this class never adds the component to the panel, and layoutComponents sets
      // its bounds only while showTitle is on.
      slot.customHeader = comp;
    }
    catch(Exception ex)
    {
    	ErrorLogger.logException(ex);
    }
  }
  
  public void setTitleHeight(int height)
  {
    try
    {
      // Heights below 20 become 20.
      this.titleHeight = Math.max(20, height);
      layoutComponents();
    }
    catch(Exception ex)
    {
    	ErrorLogger.logException(ex);
    }
  }
  
  public void setShowTitle(boolean show)
  {
	  try
	  {
	    this.showTitle = show;
	    layoutComponents();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setShowPlot(boolean show)
  {
	  try
	  {
	    this.showPlot = show;
	    layoutComponents();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setShowDescription(boolean show)
  {
	  try
	  {
	    this.showDescription = show;
	    layoutComponents();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setShowHeader(boolean show)
  {
	  try
	  {
	    this.showHeader = show;
	    layoutComponents();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setShowXAxis(boolean show)
  {
	  try
	  {
	    this.showXAxis = show;
	    layoutComponents();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setWidgetStyle(boolean drawBorder, Color borderColor, int borderWidth)
  {
	  try
	  {
	    for (EnsembleSlot slot : this.slots)
	    {
	      // Fields are set directly and no repaint is requested here.
	      slot.plot.drawBorder = drawBorder;
	      slot.plot.borderColor = borderColor;
	      slot.plot.borderWidth = borderWidth;
	    }
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setOverviewStyle(Color lineColor, double scale)
  {
	  try
	  {
	    for (EnsembleSlot slot : this.slots)
	    {
	      // Applies to every slot, hidden ones too, without a redraw.
	      slot.gridLines.scale = scale;
	      slot.gridLines.gridColor = lineColor;
	    }
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void onBroadcast(Broadcaster.BroadcastEvent event, Object sender, Object args) {}
  
  protected void applyHeaderModels()
  {
	  try
	  {
		    // Without options nothing is applied and the canvases are not recomputed.
		    if (this.options == null) { return; }
		    for (EnsembleSlot slot : this.slots) {
		      // Options reach only each slot's wiggle layer, for hidden slots as well.
		      this.options.applyOptions(slot.wiggles);
		    }
		    updateWidgets();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setOptions(Java2D_EnsembleDisplayOptionsWidget newOptions)
  {
    try
    {
      this.options = newOptions;
      // onChange routes the options' later notifications back to applyHeaderModels. A null
      // argument throws here and is logged, leaving options null.
      this.options.getChangeNotifier().addListener(this);
      applyHeaderModels();
    }
    catch(Exception ex)
    {
    	ErrorLogger.logException(ex);
    }
  }
  
  public void refreshPlots() 
  { 
	  try
	  {
		  for(EnsembleSlot slot : slots) slot.plot.requestRedraw();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void refreshPlot(int i) 
  {
	  try
	  {
		  this.slots.get(i).plot.requestRedraw();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void attachEventHandlers() 
  {
	  try
	  {
		    // Needed for rectangle selections to reach onChange; the constructor only registers
		    // this panel on each handler.
		    for(EnsembleSlot slot : slots) slot.plot.addEventHandler(slot.events);
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setEventConsumer(int i, UserEventConsumer consumer)
  {
	  try
	  {
		  this.slots.get(i).plot.addEventHandler(consumer);
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setVisibleCount(int count)
  {
	  try
	  {
		    this.visibleCount = Math.max(count, 1);
		    this.visibleCount = Math.min(count, this.slots.size());
		    // layoutComponents clamps visibleCount again into 1..slots.size() before using it, and
		    // updateOverview then refits the slots now shown.
		    layoutComponents();
		    updateOverview();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void redrawAll()
  {
    try
    {
      // Only visible slots are rebuilt; hidden slots keep whatever layers they had.
      for (int q = 0; q < this.visibleCount; q++)
      {
        this.slots.get(q).plot.clearElements();
        // the grid goes below the header and annotation layers unless traceOnTop is set
        if (!this.traceOnTop) {
          this.slots.get(q).plot.addElement(this.slots.get(q).gridLines, -1);
        }
        // Wiggle and trace image layers are added only once a dataset has been set on them.
        if ((this.showWiggles) && (this.slots.get(q).wiggles.getDataSet() != null)) {
          this.slots.get(q).plot.addElement(this.slots.get(q).wiggles, -9999);
        }
        // Wiggles and trace image can both be present when showWiggles and showTraceImage are both
        // true.
        if ((this.showTraceImage) && (this.slots.get(q).traceImage.getDataset() != null)) {
          this.slots.get(q).plot.addElement(this.slots.get(q).traceImage, -9999);
        }
        if (this.traceOnTop) {
          this.slots.get(q).plot.addElement(this.slots.get(q).gridLines, -1);
        }
      }
    }
    catch(Exception ex)
    {
    	ErrorLogger.logException(ex);
    }
  }
  
  public void updateOverview()
  {
	  try
	  {
	    // The y extents of all visible slots merge into one shared range, while each slot keeps
	    // its own x extent; each scene is recomputed before its ranges are read.
	    this.overviewRange.reset();
	    for (int q = 0; q < this.visibleCount; q++)
	    {
	      this.slots.get(q).dataRange.reset();
	      this.slots.get(q).plot.recomputeScene();
	      this.slots.get(q).dataRange.include(this.slots.get(q).plot.getXRange());
	      this.overviewRange.include(this.slots.get(q).plot.getYRange());
	    }
	    // When no visible slot gives a valid y extent, the viewports are left unchanged and only
	    // repainted.
	    if (this.overviewRange.isValid())
	    {
	      this.overviewRange.expand(1.0D);
	      for (int q = 0; q < this.visibleCount; q++)
	      {
	        this.slots.get(q).dataRange.expand(2.0D);
	        // The inverted layer type is set on every fit, so a layer type set elsewhere on these
	        // viewports is overwritten here.
	        this.slots.get(q).viewport.setLayerType(ViewTransform.LayerType.Inverted);
	        this.slots.get(q).viewport.setXRange(this.slots.get(q).dataRange.getMin(), this.slots.get(q).dataRange.getMax());
	        this.slots.get(q).viewport.setYRange(this.overviewRange.getMin(), this.overviewRange.getMax());
	        this.slots.get(q).viewport.update();
	        this.slots.get(q).plot.repaint();
	      }
	      // afterRedraw is empty in this class; a subclass override runs after either branch.
	      afterRedraw(true);
	    }
	    else
	    {
	      for (int q = 0; q < this.visibleCount; q++) {
	        this.slots.get(q).plot.repaint();
	      }
	      afterRedraw(true);
	    }
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setHeaderText(int i, String primary, String secondary)
  {
	  try
	  {
	    this.slots.get(i).wiggles.setHeader(primary, secondary);
	    // Primary Trace and secondary Offset give the axis label Trace - Offset.
	    this.slots.get(i).xAxis.setLabel(primary + " - " + secondary);
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setHeaderType(int i, HeaderType type)
  {
	  try
	  {
	    this.slots.get(i).headerType = type;
	    // Stored on the slot and passed to the wiggle layer; nothing is redrawn here.
	    this.slots.get(i).wiggles.setSpacing(type);
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setXRange(boolean symmetric, double min, double max)
  {
	  try
	  {
		    for (EnsembleSlot slot : this.slots) {
		      // Every slot is locked, hidden ones included, before updateOverview refits the
		      // visible ones.
		      slot.viewport.lockXAxis(symmetric, min, max);
		    }
		    updateOverview();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void setData(int i, DataSet newData)
  {
	  try
	  {
		  // Layers for the new data are added only by a later redrawAll, and ranges refit only by
		  // updateOverview.
		  this.slots.get(i).setDataSet(newData);
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public DataSet getData(int i) 
  {
	  try
	  {
	      return this.slots.get(i).getDataSet();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
		  // Null both for an index outside the slot list and for a slot with no data.
		  return null;
	  }
  }
  
  public void addPlotItem(int i, Layer item, int layerIndex)
  {
	  try
	  {
	    // Null items are ignored; an index outside the slot list is caught and logged.
	    if (item == null) { return; }
	    this.slots.get(i).plot.addElement(item, layerIndex);
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  protected void onRangeChanged(RectangleSelect events)
  {
	  try
	  {
	    // A too small selection restores the full overview through updateOverview. Otherwise the
	    // selected vertical span becomes the y range of every visible slot.
	    if (events.tooSmall)
	    {
	      updateOverview();
	    }
	    else
	    {
	      // Corners are ordered so the direction of the drag does not matter: start 40 and end 10
	      // give the range 10..40.
	      double y0 = Math.min(events.startWorldY, events.endWorldY);
	      double y1 = Math.max(events.startWorldY, events.endWorldY);
	      double x0 = Math.min(events.startWorldX, events.endWorldX);
	      double x1 = Math.max(events.startWorldX, events.endWorldX);
	      // only the vertical extent of the selection is applied
	      for (int q = 0; q < this.visibleCount; q++)
	      {
	        this.slots.get(q).viewport.setYRange(y0, y1);
	        this.slots.get(q).viewport.update();
	        this.slots.get(q).plot.repaint();
	      }
	    }
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  protected void afterRedraw(boolean recomputeScene) {}
  
  public void onChange(Object sender, Object args)
  {
	  try
	  {
		    // Options changes re-apply the options; of other senders only RectangleSelect passes,
		    // and only once dragging is false, so ranges change once per gesture and not on every
		    // drag step.
		    if (sender == this.options)
		    {
		      applyHeaderModels();
		      return;
		    }
		    if (!(sender instanceof RectangleSelect)) { return; }
		    RectangleSelect events = (RectangleSelect)sender;
		    if (events.dragging) { return;
		    }
		    onRangeChanged((RectangleSelect)sender);
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  @Override
  public void onPaint(Java2D_Widget sender, boolean imageDrawn)
  {
	  try
	  {
	    // Only slot 0 drives the shared y axis; updateOverview and onRangeChanged give every
	    // visible slot the same y range, so its range stands for them all.
	    if (this.slots.get(0).plot == sender)
	    {
	      double min = this.slots.get(0).viewport.getYMin();
	      double max = this.slots.get(0).viewport.getYMax();
	      this.yAxis.setRange(min, max);
	      this.yAxis.repaint();
	      this.yAxis.invalidate();
	    }
	    // Paints from hidden slots are not forwarded, since the loop covers only the first
	    // visibleCount slots.
	    for (int q = 0; q < this.visibleCount; q++) {
	      if (this.slots.get(q).plot == sender)
	      {
	        this.slots.get(q).header.repaint();
	        this.slots.get(q).header.invalidate();
	        this.slots.get(q).headerPlot.repaint();
	        this.slots.get(q).headerPlot.invalidate();
	        
	        double xMin = this.slots.get(q).viewport.getXMin();
	        double xMax = this.slots.get(q).viewport.getXMax();
	        this.slots.get(q).xAxis.setRange(xMin, xMax);
	        
	        // Each live listener gets the slot index q, so a paint of the third visible canvas
	        // reports traceIndex 2.
	        for (WeakReference w : listeners)
	        {
	        	if (w.get() == null) continue;
	        	((Listener)w.get()).onWidgetChanged(this, q, imageDrawn);
	        }
	      }
	    }
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  @Override
  public void rangeChanged(Java2D_EnsembleScrollBar widget, int orientation, double min, double max) {}
  
  /**
   * Recomputes and repaints every slot, hidden ones too, without refitting ranges the way
   * updateOverview does.
   */
  public void updateWidgets()
  {
	  try
	  {
		    for (EnsembleSlot slot : this.slots)
		    {
		      slot.plot.recomputeScene();
		      slot.plot.repaint();
		    }
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  public void repaintAll()
  {
	  try
	  {
		    for (EnsembleSlot slot : this.slots) {
		      slot.plot.repaint();
		    }
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  // Header rows are stacked above the plots; the y axis and the vertical scroll bar frame them left and right.
  public void layoutComponents()
  {
    try
    {
      int w = getSize().width;
      int h = getSize().height;
      
      this.visibleCount = Math.max(1, this.visibleCount);
      this.visibleCount = Math.min(this.visibleCount, this.slots.size());
      // Slots past visibleCount are hidden before the visible ones are shown.
      for (int q = this.visibleCount; q < this.slots.size(); q++) {
        this.slots.get(q).hide();
      }
      for (int q = 0; q < this.visibleCount; q++) {
        this.slots.get(q).updateVisibility(true, this.traceRows, this.showHeader, this.showPlot, this.showXAxis, this.showDescription);
      }
      int xAxisHeight = 30;
      int descriptionHeight = 20;
      int scrollHeight = 15;
      int yAxisWidth = 54;
      int plotHeaderHeight = 80;
      // The band grows with the row count; a rowHeight of 16 with 2 rows would give 32 pixels.
      int traceHeaderHeight = this.slots.get(0).header.rowHeight * this.traceRows;
      int padding = 5;
      
      // The enabled header parts add up to the y where every canvas starts: title 24, description
      // 20, axis 30, header plot 80 and 32 header pixels put canvases at y 186.
      int fixedHeaderHeight = 0;
      if (this.showTitle) {
        fixedHeaderHeight += this.titleHeight;
      }
      if (this.showDescription) {
        fixedHeaderHeight += descriptionHeight;
      }
      if (this.showXAxis) {
        fixedHeaderHeight += xAxisHeight;
      }
        if (this.showPlot) {
          fixedHeaderHeight += plotHeaderHeight;
        }
        if (this.showHeader) {
          fixedHeaderHeight += traceHeaderHeight;
        }
        int yStart = fixedHeaderHeight;
        int scrollPos = h - scrollHeight;
        
        // Canvas height is what remains above the bottom scroll bar, never below 10.
        int canvasH = Math.max(h - fixedHeaderHeight - scrollHeight, 10);
        // Width example: a panel 1000 wide with 3 visible slots gives (1000 - 54 - 15 - 5*4) / 3 =
        // 911 / 3 = 303 pixels each after integer division.
        int canvasW = Math.max((w - yAxisWidth - scrollHeight - padding * (2 + (this.visibleCount - 1))) / this.visibleCount, 10);
        int xPos = 0;
        
        this.yAxis.setBounds(xPos, yStart, yAxisWidth, canvasH);
        xPos += yAxisWidth + padding;
        for (int q = 0; q < this.visibleCount; q++)
        {
          EnsembleSlot slot = this.slots.get(q);
          slot.left = xPos;
          slot.width = canvasW;
          slot.right = (slot.left + canvasW);
          int yOffset = 0;
          if (this.showTitle)
          {
            // The title band is reserved even without a custom header, because yOffset advances
            // whether or not the if applies.
            if (slot.customHeader != null)
              slot.customHeader.setBounds(xPos, yOffset, canvasW, this.titleHeight); yOffset += this.titleHeight;
          }
          if (this.showDescription) {
            slot.description.setBounds(xPos, yOffset, canvasW, descriptionHeight); yOffset += descriptionHeight;
          }
          if (this.showXAxis) {
            slot.xAxis.setBounds(xPos, yOffset, canvasW, xAxisHeight); yOffset += xAxisHeight;
          }
          if (this.showPlot) {
            slot.headerPlot.setBounds(xPos, yOffset, canvasW, plotHeaderHeight); yOffset += plotHeaderHeight;
          }
          if (this.showHeader) {
            // The header is last in the stack, so its bottom lands on yStart where the canvas
            // begins.
            slot.header.setBounds(xPos, yOffset, canvasW, traceHeaderHeight);
          }
          slot.plot.setBounds(xPos, yStart, canvasW, canvasH);
          slot.scrollBar.setBounds(xPos, scrollPos, canvasW, scrollHeight);
          // Scroll bars are shown on every layout whatever the show flags say.
          slot.scrollBar.setVisible(true);
          // The next slot starts padding pixels to the right; after the loop xPos marks where the
          // vertical scroll bar goes.
          xPos = slot.right + padding;
        }
        this.scrollBar.setBounds(xPos, yStart, scrollHeight, canvasH);
        this.scrollBar.setVisible(true);
      
    }
    catch(Exception ex)
    {
    	ErrorLogger.logException(ex);
    }
  }
  
  @Override
  public void componentHidden(ComponentEvent arg0) {}
  
  @Override
  public void componentMoved(ComponentEvent arg0) {}
  
  @Override
  public void componentResized(ComponentEvent arg0)
  {
	  try
	  {
		  // Every resize lays the components out again; data ranges are not refit.
		  layoutComponents();
	  }
	  catch(Exception ex)
	  {
		  ErrorLogger.logException(ex);
	  }
  }
  
  @Override
  public void componentShown(ComponentEvent arg0) {}
}
