/*
 * A Swing panel that stacks between one and twenty ensemble rows vertically. Each row has a plot
 * widget, a y-axis, a vertical scroll bar, a text header, four header plots and a description
 * label, and all rows share one x-axis widget and one horizontal scroll bar. Callers load data per
 * row with setData, build each row's layer list with drawAll, then call updateView, which merges
 * the ranges of the visible rows and gives every visible viewport the same window. Rectangle
 * selections, zoomAt, the scroll helpers and the scroll bars all rewrite the row viewports
 * together. Paint callbacks then update the axes and notify StackChangeListeners. layoutRows
 * places every child by hand and runs again on resize and whenever a visible count changes.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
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
import com.BrasaLin.Windows.Java2D.Geometry.RangeLimits;
import com.BrasaLin.Windows.Java2D.Geometry.TraceRenderer;
import com.BrasaLin.Windows.Java2D.Geometry.TracePlot;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Java2D_VertStackedEnsembleDisplayWidget extends JPanel 
	implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, Java2D_EnsembleScrollBar.RangeListener,
	Java2D_Widget.PaintListener, ComponentListener
{
	/**
	 * Listeners are held through weak references, so registering does not keep a listener alive.
	 * Entries are never removed here, and onPaint skips the ones whose referent is gone.
	 */
	protected ArrayList<WeakReference<StackChangeListener>> listeners = new ArrayList<WeakReference<StackChangeListener>>();
	/**
	 * A null listener is ignored. Adding the same listener twice stores two references, so it is
	 * notified twice per paint.
	 */
	public void addListener(StackChangeListener l)
	{
		try
		{
			if(l != null)
				listeners.add(new WeakReference<StackChangeListener>(l));
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	
	/**
	 * Called from onPaint after a visible row's plot paints, with that row's index and the paint
	 * callback's imageDrawn flag.
	 */
	public static interface StackChangeListener
	{
		public void onStackChanged(Java2D_VertStackedEnsembleDisplayWidget obj, int idx, boolean imageDrawn);
	}
	
	/**
	 * One row's components and render layers. plot, viewport and scrollBar are filled in by the
	 * outer constructor, and setRowVisible relies on them being set. The class is an inner class
	 * because setRowVisible reads the outer headerLevel.
	 */
	public class StackRow
	{
		public Java2D_Widget plot;
		public Java2D_YAxisWidget yAxis = new Java2D_YAxisWidget();
		public Java2D_EnsembleScrollBar scrollBar;
		public ViewTransform viewport;
		public Java2D_EnsembleHeaderDisplayWidget header = new Java2D_EnsembleHeaderDisplayWidget();
		public ArrayList<Java2D_EnsembleHeaderPlotWidget> plots = new ArrayList<Java2D_EnsembleHeaderPlotWidget>();
		/**
		 * The number of header plots shown, counted from the front of plots. setVisiblePlotCount
		 * keeps it within 0 to plots.size().
		 */
		public int visiblePlots = 1;
		
		public javax.swing.JLabel descriptionLabel = new javax.swing.JLabel("Ensemble description", SwingConstants.CENTER );
		
		public RectangleSelect eventHandler = new RectangleSelect();
		public int selectedIndex = 0, hoverIndex = 0, dragIndex = 0;
		public TracePlot wiggles = new TracePlot();
		public TraceRenderer traceImage = new TraceRenderer();
		public RangeLimits scale = new RangeLimits();
		public ArrayList<Layer> overlays = new ArrayList<Layer>();
		public GridLines gridLines = new GridLines();
		
		protected DataSet data;
		
		/**
		 * Always builds four header plots. Indices 1 and 3 get red points on a light background,
		 * so neighbouring plots alternate in style.
		 */
		public StackRow()
		{
			try
			{
				for(int i=0; i<4; i++)
				{
					Java2D_EnsembleHeaderPlotWidget ehpw = new Java2D_EnsembleHeaderPlotWidget();
					plots.add(ehpw);
					
					if(i%2 == 1)
					{
						ehpw.pointColor = Color.RED;
						ehpw.backgroundColor = new Color(240, 255, 255);
					}
				}
			}
			catch(Exception err)
			{
				ErrorLogger.logError(err);
			}
		}
		/**
		 * The same DataSet, null included, goes to every header plot, the header, the wiggle layer
		 * and the trace image. drawAll later checks the wiggle and image datasets for null to
		 * decide whether to add those layers.
		 */
		public void setData(DataSet data)
		{
			try
			{
				this.data = data;
				for(int i=0; i<plots.size(); i++)
					plots.get(i).setDataSource(data);
				header.setDataSet(data);
				wiggles.setDataSet(data);
				traceImage.setDataset(data);
			}
			catch(Exception err)
			{
				ErrorLogger.logError(err);
			}
		}
		public DataSet getData(){return data;}
		/**
		 * Called from onPaint when this row's plot paints, so the header widgets redraw along with
		 * it.
		 */
		public void refresh()
		{
			try
			{
				for(int i=0; i<plots.size(); i++)
				{
					plots.get(i).repaint();
					plots.get(i).invalidate();
				}
				header.repaint();
				header.invalidate();
			}
			catch(Exception err)
			{
				ErrorLogger.logError(err);
			}
		}
		
		/**
		 * The header is shown only when the row is visible and headerLevel is at least 1. Header
		 * plot i is shown only when i < visiblePlots; for example, visiblePlots 2 shows plots 0
		 * and 1.
		 */
		public void setRowVisible(boolean v)
		{
			plot.setVisible(v);
			descriptionLabel.setVisible(v);
			header.setVisible(v && headerLevel>=1);
			scrollBar.setVisible(v);
			yAxis.setVisible(v);
			
			for(Java2D_EnsembleHeaderPlotWidget phw : plots)
				for(int i=0; i<plots.size(); i++)
					plots.get(i).setVisible(v && i<visiblePlots);
		}
	}
	
	/**
	 * The number of header text lines per row. layoutRows multiplies it by the header's rowHeight
	 * to get the header height. At 0 the header is hidden and a 10 pixel gap separates rows.
	 */
	public int headerLevel = 2;
	/**
	 * Every row is created in the constructor and kept. Only the first visibleRows rows are shown
	 * and used in range computations.
	 */
	protected ArrayList<StackRow> rows = new ArrayList<StackRow>();
	/**
	 * An out-of-range index is logged and yields null.
	 */
	public ViewTransform getView(int i)
	{
		try
		{
			return rows.get(i).viewport;
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
			return null;
		}
	}
	public void setPlotsLocked(boolean v)
	{
		try
		{
			for(StackRow sr : rows)
				for(Java2D_EnsembleHeaderPlotWidget w : sr.plots)
					w.highlightByTrace = v;
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	protected Java2D_EnsembleDisplayOptionsWidget optionsWidget = null;
	public boolean drawOverlay = false;
	
	/**
	 * The pixel height each visible header plot takes in layoutRows.
	 */
	protected int rowHeight = 80;
	/**
	 * The count is clamped; for example, 7 becomes 4 and -1 becomes 0. The zoom factor is 5 for 0
	 * or 1 plots and 10 for two or more, and it is set on all four plots of the row, hidden ones
	 * included.
	 */
	public void setVisiblePlotCount(int row, int count)
	{
		try
		{
			StackRow sr = rows.get(row);
			
			count = Math.max(0, count);
			count = Math.min(count, sr.plots.size());
			
			sr.visiblePlots = count;
			double zoom = 5;
			if(count >= 2)
				zoom = 10;
			for(int i=0; i<sr.plots.size(); i++)
				sr.plots.get(i).zoomFactor = zoom;
			layoutRows();
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	public void setPlotTitles(int row, int i, String t1, String t2)
	{
		try
		{
			StackRow sr = rows.get(row);
			sr.plots.get(i).setKeys(t1, t2);
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	/**
	 * Only sets the flag on each row's trace image. Nothing is repainted here, so the change shows
	 * on the next render.
	 */
	public void setImageSmoothed(boolean v)
	{
		try
		{
			for(StackRow r : rows)
				r.traceImage.smoothed = v;
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	/**
	 * Kept within 1 to rows.size() by setVisibleRows and layoutRows.
	 */
	protected int visibleRows = 1;
	
	/**
	 * Controls the per-row description labels and the height layoutRows reserves for them.
	 */
	public boolean showHeaders = false;
	public boolean showWiggles = true;
	public boolean showTraceImage = false;
	protected Java2D_XAxisWidget xAxisWidget = new Java2D_XAxisWidget();
	protected boolean showYAxis = true;
	
	/**
	 * UniformSpacing hides the top x-axis widget and drops its height from the layout.
	 */
	protected HeaderType spacingMode = HeaderType.UniformSpacing;
	
	protected String traceLabel = "Trace";
	protected String offsetLabel = "Offset";
    
    protected Java2D_EnsembleScrollBar scrollBar;
    /**
     * The union of the visible rows' data ranges, built in updateView. It is the clamping bound
     * for zoomAt and the scroll helpers, and the full extent shown by the scroll bars.
     */
    protected Extent xRange = new Extent(), yRange = new Extent();
    protected Extent spanRange = new Extent();
    
    /**
     * Passed to every row's plot widget, so all rows draw with one color scale.
     */
    protected ColorScale sharedColorScale = new ColorScale(10);
    protected ParamFile dataWrapper;
    
	/**
	 * The row count is clamped to 1..20; for example, 0 becomes 1 and 25 becomes 20. All rows
	 * start visible. The null layout means layoutRows must place every child.
	 */
	public Java2D_VertStackedEnsembleDisplayWidget(int rowCount) 
	{
		try
		{
			this.setLayout(null);
			rowCount = Math.min(Math.max(rowCount, 1), 20);
			visibleRows = rowCount;
			for(int i=0; i<rowCount; i++)
			{
				StackRow sr = new StackRow();
				// The panel registers as each plot's paint listener, each vertical scroll bar's
				// range listener and each rectangle selector's listener. The selectors are
				// attached to the plots only by bindEventHandlers.
				sr.plot = new Java2D_Widget(sharedColorScale);
				sr.plot.addPaintListener(this);
				sr.viewport = sr.plot.getTransform();
				sr.scrollBar = new Java2D_EnsembleScrollBar(javax.swing.JScrollBar.VERTICAL, this);
				sr.eventHandler.addListener(this);
				sr.gridLines.showHorizontal = true;
				sr.gridLines.showVertical = false;
				this.add(sr.plot);
				this.add(sr.yAxis);
				this.add(sr.descriptionLabel);
				this.add(sr.scrollBar);
				this.add(sr.header);
				for(int j=0; j<sr.plots.size(); j++)
					this.add(sr.plots.get(j));
				rows.add(sr);
			}
			
			scrollBar = new Java2D_EnsembleScrollBar(javax.swing.JScrollBar.HORIZONTAL, this);
			this.add(xAxisWidget);
			this.add(scrollBar);
		    this.addComponentListener(this);
		    Broadcaster.getInstance().addListener(this);
		    // The panel has no size yet at this point, so this call takes the too-small branch and
		    // hides the rows until componentResized lays them out.
		    layoutRows();
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	/**
	 * Expects sections named Wrapper0, Wrapper1 and so on, one per row, each holding Plot0 to
	 * Plot3 for the header plots in order. An exception in one row is logged and stops the
	 * remaining rows.
	 */
	public void setDataWrapper(ParamFile wrapper)
	{
		try
		{
			dataWrapper = wrapper;
			for(int i=0; i<rows.size(); i++)
			{
				StackRow sr = rows.get(i);
				String rowWrapperName = "Wrapper" + Integer.toString(i);
				ParamFile rowWrapper = dataWrapper.getSection(rowWrapperName);
				sr.header.loadSettings(rowWrapper);
				int idx = 0;
    			for(Java2D_EnsembleHeaderPlotWidget plot : sr.plots)
    				plot.setConfig(rowWrapper.getSection("Plot" + Integer.toString(idx++)));
			}
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	/**
	 * k selects which header label slot setLabels fills.
	 */
	public void setHeaderText(int row, int k, String nam, String val)
	{
		try
		{
			StackRow sr = rows.get(row);
			sr.header.setLabels(k, nam, val);
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	
	
	/**
	 * Sets the border fields on every row's plot without repainting.
	 */
	public void setPlotStyle(boolean drawBorder, Color c, int width)
	{
		try
		{
			for(StackRow sr : rows)
			{
				sr.plot.drawBorder = drawBorder;
				sr.plot.borderColor = c;
				sr.plot.borderWidth = width;
			}
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	/**
	 * strength is stored as the grid lines' scale factor for every row.
	 */
	public void setBaselineStyle(Color color, double strength)
	{
		try
		{
			for(StackRow sr : rows)
			{
				sr.gridLines.scale = strength;
				sr.gridLines.gridColor = color;
			}
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	/**
	 * Broadcasts are received, through the registration in the constructor, but ignored.
	 */
	public void onBroadcast(Broadcaster.BroadcastEvent evt, Object src, Object data)
	{
		
	}
	/**
	 * Does nothing until an options widget is set. Options are applied to the wiggles of every
	 * row, hidden ones included, and then all plots are redrawn.
	 */
	protected void applyOptions()
	{
		try
		{
			if(optionsWidget == null)
				return;
			
			for(StackRow sr : rows)
				optionsWidget.applyOptions(sr.wiggles);
			
			revalidatePlots();
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	/**
	 * A row outside the range is ignored without logging.
	 */
	public void setYAxisColor(int row, Color color)
	{
		try
			{
			if(row >= 0 && row < rows.size())
	    	{
				rows.get(row).yAxis.setLabelColor(color);
	    	}
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	/**
	 * Registers for the widget's change notifications, so later edits arrive through onChange and
	 * reapply the options. A null widget throws inside getChangeNotifier, and the exception is
	 * logged.
	 */
	public void setOptionsWidget(Java2D_EnsembleDisplayOptionsWidget w)
	{
		try
		{
			optionsWidget = w;
			optionsWidget.getChangeNotifier().addListener(this);
			applyOptions();
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	public void refreshPlots()
	{
		try
		{
			for(StackRow sr : rows)
				sr.plot.refresh();
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	public void refreshPlot(int index)
	{
		try
		{
			rows.get(index).plot.refresh();
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	/**
	 * Attaches each row's RectangleSelect to its plot. Its change events feed onChange and so
	 * drive rectangle zooming.
	 */
	public void bindEventHandlers()
	{
		try
		{
			for(StackRow sr : rows)
				sr.plot.addEventHandler(sr.eventHandler);
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	public void setPlotHandler(int row, UserEventConsumer eventHandler)
	{
		try
		{
			rows.get(row).plot.addEventHandler(eventHandler);
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	public void clearEventHandlers()
	{
		try
		{
			for(StackRow sr : rows)
				sr.plot.clearEventHandlers();
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
    /**
     * The count is clamped; for example, with four rows 0 becomes 1 and 30 becomes 4. The rows are
     * laid out first, and then the ranges are recomputed over the new visible set.
     */
    public void setVisibleRows(int rows)
    {
    	try
    	{
	    	visibleRows = Math.max(rows, 1);
	    	visibleRows = Math.min(visibleRows, this.rows.size());
	    	
	    	layoutRows();
	    	updateView();
    	}
    	catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
    /**
     * Only the visible rows are cleared, so hidden rows keep their overlays.
     */
    public void clearOverlays()
    {
    	try
    	{
    		for(int r=0; r<visibleRows; r++)
    			rows.get(r).overlays.clear();
    	}
    	catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
    /**
     * The layer is stored in the row's list and reaches the plot only when drawAll rebuilds its
     * elements.
     */
    public void addOverlay(int row, Layer l)
    {
    	try
    	{
    		rows.get(row).overlays.add(l);
    	}
    	catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
    
    /**
     * Rebuilds each visible row's element list from nothing. Grid lines are added first when
     * drawOverlay is false and last when it is true. Then come the scale, the wiggles when
     * showWiggles is set and their dataset is non-null, the trace image when showTraceImage is set
     * and its dataset is non-null, and the stored overlays.
     */
    public void drawAll()
    {
    	try
    	{
	    	for(int r=0; r<visibleRows; r++)
	    	{
	    		rows.get(r).plot.clearElements();
	    		if(!drawOverlay)
	    			rows.get(r).plot.addElement(rows.get(r).gridLines, -1);
	    		rows.get(r).plot.addElement(rows.get(r).scale, -9999);
	    		if(showWiggles && rows.get(r).wiggles.getDataSet() != null)
	    			rows.get(r).plot.addElement(rows.get(r).wiggles, -9999);
	    		if(showTraceImage && rows.get(r).traceImage.getDataset() != null)
	    			rows.get(r).plot.addElement(rows.get(r).traceImage, -9999);
	    		for(Layer l : rows.get(r).overlays) 
		    		rows.get(r).plot.addElement(l, -9999);
	    		if(drawOverlay)
	    			rows.get(r).plot.addElement(rows.get(r).gridLines, -1);
	    	}
    	}
    	catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
    
    //when set, the next updateView keeps the current view ranges
    public boolean keepViewOnce = false;
    /**
     * The last applied rectangle selection, with each pair ordered min then max.
     */
    protected double minX, maxX;
    protected double minY, maxY;
    
    /**
     * Each visible row recomputes its scene before its ranges are merged, so the union reflects
     * current data. Rows beyond visibleRows neither contribute to the union nor get the new
     * window.
     */
    public void updateView()
    {
    	try
    	{	
    		// keepViewOnce keeps the current view ranges once and is cleared here; otherwise the
    		// shared ranges are rebuilt from every visible row.
    		final boolean rangeChanged = !keepViewOnce;
    		int r = 0;
    		if(!keepViewOnce)
        	{
	    		xRange.reset();
	    		yRange.reset();
		    	for(r=0; r<visibleRows; r++)
		    	{
		    		rows.get(r).plot.recomputeScene();
		    		xRange.include(rows.get(r).plot.getXRange());
		    		yRange.include(rows.get(r).plot.getYRange());
		    	}
	            // With no valid range, for example before any data is set, the plots are only
	            // repainted, the scroll bars are reset and the viewports are left unchanged.
	            if(!yRange.isValid() || !xRange.isValid())
	            {
	            	for(r=0; r<visibleRows; r++)
			    		rows.get(r).plot.repaint();
	            	updateScrollBars(true);
	            	return;
	            }
	            // Widens degenerate ranges: y gets a span of at least 1 and x a span of at least
	            // 2. A single trace whose x range is 5 to 5 therefore still gets a usable window.
	            yRange.ensureMinimumSpan(1);
	            xRange.ensureMinimumSpan(2);
	    		for(r=0; r<visibleRows; r++)
		    	{
	    			// Every visible row gets the inverted layer type and the same x and y window,
	    			// so the rows stay aligned.
	    			rows.get(r).viewport.setLayerType(ViewTransform.LayerType.Inverted);
		    		rows.get(r).viewport.setXRange(xRange.getMin(), xRange.getMax());
		    		rows.get(r).viewport.setYRange(yRange.getMin(), yRange.getMax());
		    		rows.get(r).viewport.update();
		    		rows.get(r).plot.repaint();
		    	}
        	}else
        	{
        		keepViewOnce = false;
        		for(r=0; r<visibleRows; r++)
		    	{
        			rows.get(r).viewport.update();
		    		rows.get(r).plot.repaint();
		    	}
        	}
    		
    		// A recomputed range resets the scroll bars. A kept view instead sets them from the
    		// current window.
    		updateScrollBars(rangeChanged);
    	}catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
    
    /**
     * The x-axis label is built as name, dash, unit; for example, "Time" and "ms" give "Time -
     * ms".
     */
    public void setTitle(String nam, String un)
    {
    	try
    	{
    		for(StackRow sr : rows)
    			sr.wiggles.setHeader(nam, un); 
    		
    		xAxisWidget.setLabel(nam + " - " + un);
    	}catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
    /**
     * The spacing mode affects both the layout, by showing or hiding the x-axis widget, and the
     * wiggle geometry, so both a relayout and a view update follow.
     */
    public void setHeaderType(HeaderType ht)
    {
    	try
    	{
    		spacingMode = ht;
    		for(StackRow sr : rows)
    			sr.wiggles.setSpacing(ht); 
    		
    		layoutRows();
    		updateView();
    	}catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
    /**
     * Sets user viewport.
     */
    public void setViewportX(boolean active, double min, double max)
    {
    	// The lock is applied to every row, hidden ones included, and updateView then rebuilds the
    	// view with it.
    	try
    	{
	    	for(StackRow sr : rows)
	    		sr.viewport.lockXAxis(active, min, max);
	    	updateView();
    	}catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
    /**
     * The same as setViewportX but for the y axis.
     */
    public void setViewportY(boolean active, double min, double max)
    {
    	try
    	{
	    	for(StackRow sr : rows)
	    		sr.viewport.lockYAxis(active, min, max);
	    	updateView();
    	}catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
    
    /**
     * visible is stored as the wiggle layer's fillEnabled flag, and key as its headerKey.
     */
    public void setPlotLegend(int idx, boolean visible, String key)
    {
    	try
    	{
    		rows.get(idx).wiggles.headerKey = key;
    		rows.get(idx).wiggles.fillEnabled = visible;
    	}catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
    }
    /**
     * No limit by default.
     */
    protected int maxTraces = Integer.MAX_VALUE;

    /** The most traces a row shows: setData keeps the first count traces of a larger set. */
    public void setMaxTraces(int count)
    {
    	maxTraces = count;
    }

    /**
     * Trimming works on data.copy() rather than the caller's object and removes traces from the
     * end. For example, 120 traces with a limit of 100 drop indices 119 down to 100. Only this row
     * is updated, so drawAll and updateView are still needed.
     */
    public void setData(int idx, DataSet data)
    {
    	try
    	{
    		if (data != null && data.getTraceCount() > maxTraces)
    		{
    			data = data.copy();
    			while (data.getTraceCount() > maxTraces)
    				data.removeTrace(data.getTraceCount() - 1);
    		}
    		rows.get(idx).setData(data);
    	}catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
    }
    
    /**
     * Also clears hasThirdRange, which setScale never sets.
     */
    public void clearScaleFlags()
    {
    	try
    	{
	    	for(StackRow sr : rows)
			{
	    		sr.scale.hasFirstRange = false;
		    	sr.scale.hasSecondRange = false;
		    	sr.scale.hasThirdRange = false;
			}
    	}catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
    }
    
    /**
     * The first range maps to minA and maxA, and the second to minB and maxB. The flags are
     * written together with their bounds.
     */
    public void setScale(int idx, boolean hasFirst, double min1, double max1, boolean hasSecond, double min2, double max2)
    {
    	try
    	{
	    	rows.get(idx).scale.hasSecondRange = hasSecond;
	    	rows.get(idx).scale.minB = min2;
	    	rows.get(idx).scale.maxB = max2;
	    	rows.get(idx).scale.hasFirstRange = hasFirst;
	    	rows.get(idx).scale.minA = min1;
	    	rows.get(idx).scale.maxA = max1;
			
    	}catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
    }
    
    public void resetPlot(int row, int plot)
    {
    	try
    	{
    		rows.get(row).plots.get(plot).clearRanges();
    	}catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
    }
    public void setPlotRange(int row, int plot, double min, double max, String table, String column)
    {
    	try
    	{
	    	rows.get(row).plots.get(plot).setRange(min, max, table, column);
    	}catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
    }
	
    /**
     * An out-of-range row is logged and yields null.
     */
    public DataSet getData(int row)
    {
    	try
    	{
    		return rows.get(row).getData();
    	}catch(Exception err)
		{
			ErrorLogger.logError(err);
			return null;
		}
    }
    
    public Java2D_Widget getPlot(int row)
    {
    	try
    	{
    		return rows.get(row).plot;
    	}catch(Exception err)
		{
			ErrorLogger.logError(err);
			return null;
		}
    }
    
    /**
     * The layer goes straight to the plot and is not kept in the row's overlays list, so drawAll
     * does not add it again. A null layer is ignored.
     */
    public void addOverlayAt(int row, Layer l, int positionFromTop)
    {
    	try
    	{
    		if(l == null)
    			return;
    		rows.get(row).plot.addElement(l, positionFromTop);
    	}
    	catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
    
    protected void onRangeChanged(RectangleSelect r)
	{
    	try
    	{
    		// A too small selection restores the full data ranges through updateView. Otherwise the
    		// rectangle corners become the new view for every visible row.
    		if(r.tooSmall)
    		{
		    	updateView();
		    	return;
    		}
	    	// Ordering each corner pair makes a drag in any direction work; for example, a start x
	    	// of 40 and an end x of 10 give the window 10 to 40.
	    	minY = Math.min(r.startWorldY, r.endWorldY);
	    	maxY = Math.max(r.startWorldY, r.endWorldY);
	    	
	    	minX = Math.min(r.startWorldX, r.endWorldX);
	    	maxX = Math.max(r.startWorldX, r.endWorldX);
	    	
	    	for(int i=0; i<visibleRows; i++)
	    	{
		    	rows.get(i).viewport.setXRange(minX, maxX);
		    	rows.get(i).viewport.setYRange(minY, maxY);
		    	rows.get(i).viewport.update();
		    	rows.get(i).plot.repaint();
	    	}
	    	
		    // The scroll bars are set from the new window instead of being reset.
		    updateScrollBars(false);
    	}
    	catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
	}
    
    /**
     * Scales the x window around the point amount, which is clamped into the data range. The new
     * span is percent times the old span, and amount keeps its relative position. For example, a
     * view of 0 to 100 with amount 50 and percent 0.5 gives 25 to 75. Row 0's viewport serves as
     * the reference for all rows.
     */
    public void zoomAt(double amount, double percent)
	{
		try
		{
			double a = rows.get(0).viewport.getXMin();
			double b = rows.get(0).viewport.getXMax();

			amount = Math.max(xRange.getMin(), amount);
			amount = Math.min(xRange.getMax(), amount);

			double v1 = amount - percent * (amount - a);
			double v2 = v1 + percent * (b - a);

			// full set range
			double m1 = v1;
			double m2 = v2;
			// The span is capped at the full data range, and a window that runs past either end is
			// shifted back inside. For example, with data 0 to 100, a view of 60 to 100, amount 90
			// and percent 2 give 30 to 110 with span 80, which the right clamp moves to 20 to 100.
			double spn = Math.min((v2 - v1), xRange.getRange());

			// clamp
			boolean cutLeft = m1 < xRange.getMin();
			if(cutLeft)
			{
				m1 = xRange.getMin();
				m2 = m1 + spn;
			}
			boolean cutRight = m2 > xRange.getMax();
			if(cutRight)
			{
				m2 = xRange.getMax();
				m1 = m2 - spn;
			}
			// set
			for(int r=0; r<visibleRows; r++)
			{
				rows.get(r).viewport.setXRange(m1, m2);
				rows.get(r).viewport.update();
				rows.get(r).plot.repaint();
			}
			updateScrollBars(false);
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
    
    /**
     * Shifts the x window right by percent of its width and keeps the width. For example, with a
     * view of 20 to 60 on data 0 to 100, percent 0.5 gives 40 to 80, while percent 1.5 gives 80 to
     * 120, which the right clamp turns into 60 to 100.
     */
    public void scrollRight(double percent)
	{
		try
		{
			double leftOld = rows.get(0).viewport.getXMin();
			double rightOld = rows.get(0).viewport.getXMax();
			double spnOld = rightOld - leftOld;		
			double right = rightOld + spnOld * percent;
			double left = right - spnOld; 
			// full set range
			double m1 = left;
			double m2 = right;
			
			// clamp
			boolean cutLeft = m1 < xRange.getMin();
			if(cutLeft)
			{
				m1 = xRange.getMin();
				m2 = m1 + spnOld;
			}
			boolean cutRight = m2 > xRange.getMax();
			if(cutRight)
			{
				m2 = xRange.getMax();
				m1 = m2 - spnOld;
			}
			// set
			for(int r=0; r<visibleRows; r++)
			{
				rows.get(r).viewport.setXRange(m1, m2);
				rows.get(r).viewport.update();
				rows.get(r).plot.repaint();
			}
			updateScrollBars(false);
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
    
    /**
     * Mirrors scrollRight. For example, with a view of 20 to 60, percent 0.25 gives 10 to 50, and
     * percent 1 gives -20 to 20, which the left clamp turns into 0 to 40.
     */
    public void scrollLeft(double percent)
	{
		try
		{
			double leftOld = rows.get(0).viewport.getXMin();
			double rightOld = rows.get(0).viewport.getXMax();
			double spnOld = rightOld - leftOld;	
			double left = leftOld - spnOld * percent;
			double right = left + spnOld; 
			
			// full set range
			double m1 = left;
			double m2 = right;
			
			// clamp
			boolean cutLeft = m1 < xRange.getMin();
			if(cutLeft)
			{
				m1 = xRange.getMin();
				m2 = m1 + spnOld;
			}
			boolean cutRight = m2 > xRange.getMax();
			if(cutRight)
			{
				m2 = xRange.getMax();
				m1 = m2 - spnOld;
			}
			// set
			for(int r=0; r<visibleRows; r++)
			{
				rows.get(r).viewport.setXRange(m1, m2);
				rows.get(r).viewport.update();
				rows.get(r).plot.repaint();
			}
			updateScrollBars(false);
		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
    

    /**
     * Only unlocks the x axis of every row. No view update happens here, so the wider window
     * appears after the next updateView.
     */
    public void resetZoomX()
    {
    	try
    	{
    		for(StackRow sr : rows)
    			sr.plot.getTransform().lockXAxis(false, 0.0, 0.0);
    	}
    	catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
    public void resetZoomY()
    {
    	try
    	{
    		for(StackRow sr : rows)
    			sr.plot.getTransform().lockYAxis(false, 0.0, 0.0);
    	}
    	catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
	
    /**
     * Row 0's viewport is the reference window. The horizontal bar gets the full x range and the
     * visible x window. Every row's vertical bar, hidden ones included, gets the full y range and
     * row 0's y window, which matches the other rows because the view methods set all windows
     * together.
     */
    protected void updateScrollBars(boolean reset)
    {
		try
		{
			ViewTransform r = rows.get(0).viewport;
			boolean valid = xRange.isValid() && yRange.isValid() && r.transformValid();
			
			if(reset || !valid)
			{
				scrollBar.resetRange();
				for(StackRow sr : rows)
					sr.scrollBar.resetRange();
				return;
			}
			
			scrollBar.setRange(xRange.getMin(), xRange.getMax(), r.getXMin(), r.getXMax());
			for(StackRow sr : rows)
				sr.scrollBar.setRange(yRange.getMin(), yRange.getMax(), r.getYMin(), r.getYMax());

		}
		catch (Exception err)
		{
			ErrorLogger.logError(err);
		}
    }
	
    /**
     * Options changes are handled first. A RectangleSelect event is acted on only once dragging
     * has ended, so only the final rectangle changes the view.
     */
    public void onChange(Object obj, Object evt)
    {
    	try
    	{
	    	if(obj == optionsWidget)
	    	{
	    		applyOptions();
	    		return;
	    	}
	    	if(!(obj instanceof RectangleSelect))
	    		return;
	    	if(((RectangleSelect)obj).dragging)
	    		return;
    		onRangeChanged((RectangleSelect)obj);
    		return;
    	}catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
	}
	@Override
	public void onPaint(Java2D_Widget evt, boolean imageDrawn)
	{
		try
		{
			// A paint of row 0 drives the shared x-axis widget, because all visible rows share one
			// x window.
			if(rows.get(0).plot == evt)
	    	{
		    	double v0 = rows.get(0).viewport.getXMin();
		    	double v1 = rows.get(0).viewport.getXMax();
	    		xAxisWidget.setRange(v0, v1);
	    		xAxisWidget.repaint();
	    		xAxisWidget.invalidate();
	    	}
			// Paints of hidden rows are ignored here. A visible row refreshes its header widgets,
			// copies its y window to its y-axis and notifies the listeners with its index.
			for(int i=0; i<visibleRows; i++)
			{
				if(rows.get(i).plot == evt)
		    	{
					rows.get(i).refresh();
					double v0 = rows.get(i).viewport.getYMin();
					double v1 = rows.get(i).viewport.getYMax();
					rows.get(i).yAxis.setRange(v0, v1);
					// Listeners whose referent has been collected are skipped. imageDrawn is
					// passed on as it is.
					for(WeakReference<StackChangeListener> l : listeners)
						if(l.get() != null)
							l.get().onStackChanged(this, i, imageDrawn);
		    	}
			}
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	/**
	 * The horizontal bar's window goes to the x range of every row, and a window from any row's
	 * vertical bar goes to the y range of every row, so the rows scroll together. The other scroll
	 * bars are not updated here.
	 */
	@Override
	public void rangeChanged(Java2D_EnsembleScrollBar src, int orientation, double min,
			double max) 
	{
		try
		{
			if(orientation == javax.swing.JScrollBar.HORIZONTAL)
			{
				for(StackRow sr : rows)
				{
					sr.viewport.setXRange(min, max);
					sr.viewport.update();
					sr.plot.requestRedraw();
					sr.plot.repaint();
				}
			}else
			{
				for(StackRow sr : rows)
				{
					sr.viewport.setYRange(min, max);
					sr.viewport.update();
					sr.plot.requestRedraw();
					sr.plot.repaint();
				}
			}
			
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	/**
	 * Unlike repaintAll, each plot also gets requestRedraw before repaint, as in rangeChanged.
	 */
	public void revalidatePlots() 
	{
		try
		{
			for(StackRow sr : rows)
			{
				sr.plot.requestRedraw();
				sr.plot.repaint();
			}
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	public void repaintAll()
	{
		try
		{
			for(StackRow sr : rows)
				sr.plot.repaint();
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}
	
	
	public void layoutRows()
	{
		try
		{
			// With no size yet, plotW goes negative and the too-small branch hides everything.
			int w = this.getSize().width;
			int h = this.getSize().height;
			
			visibleRows = Math.max(1, visibleRows);
			visibleRows = Math.min(visibleRows, rows.size());
			
	    	for(int i=0; i<rows.size(); i++)
				rows.get(i).setRowVisible(i < visibleRows);
	    	
	    	int totalPlotsHeight = 0;
			for(int i=0; i<visibleRows; i++)
			{
				int n = rows.get(i).visiblePlots;
				if(n >= 1)
					totalPlotsHeight += n * rowHeight;
			}
	    	
	    	// Fixed pixel sizes: the top x-axis strip, the description label, and the scroll bar
	    	// thickness. A 54 pixel left margin holds the y-axes, and the plot width is the panel
	    	// width less that margin and one scroll bar.
	    	int headerH = 30, labelH = 16, scrollBarH = 15;
			int leftMargin = 54;
	    	int plotW = w - leftMargin - scrollBarH; 
	    	int strokeW = 0;
	    	
	 		if(headerLevel<1)
	 			strokeW = 10;
			if(!showHeaders)
				labelH = 0;
	    	if(spacingMode == HeaderType.UniformSpacing)
	    	{
	    		headerH = 0;
	    		xAxisWidget.setVisible(false);
	    	}else
	    		xAxisWidget.setVisible(true);
	    		
	    	// Splits the height left after gaps, the top strip, the bottom bar and all header
	    	// plots evenly among the visible rows. For example, h 600, two rows with one header
	    	// plot each, no gap and a 30 pixel strip give (600 - 30 - 15 - 160) / 2 = 197 per row.
	    	int actualPlotHeight = (h - (visibleRows - 1)*strokeW - headerH - scrollBarH - totalPlotsHeight)/visibleRows;
	    	// Row 0's header rowHeight sizes the header of every row.
	    	int plotHeaderH = headerLevel*rows.get(0).header.rowHeight;
	    	int actualScaleHeight = actualPlotHeight - labelH - plotHeaderH;
	    	int varY;
	    	
	    	// Below 10 pixels of scale height or plot width, every row, the x-axis and the bottom
	    	// bar are hidden until a later layout finds room.
	    	if(actualScaleHeight < 10 || plotW < 10)
	    	{
	    		xAxisWidget.setVisible(false);
	    		scrollBar.setVisible(false);
	    		for(int i=0; i<rows.size(); i++)
	    			rows.get(i).setRowVisible(false);
	    		return;
	    	}
	    	
	    	varY = 0;
	    	
	    	if(xAxisWidget.isVisible())
	    	{
	    		xAxisWidget.setBounds(leftMargin, varY, plotW, headerH);
				varY += headerH;
	    	}
    		
	    	// Top to bottom, each row stacks an optional description label, the header, the
	    	// visible header plots at rowHeight each, and then the plot.
	    	for(int i=0; i<visibleRows; i++)
	    	{
	    		
	    		if(i>=1)
				{
					// The 10 pixel gap is nonzero only when headerLevel is below 1.
					varY += strokeW;
				}
				
				rows.get(i).descriptionLabel.setVisible(showHeaders);
	    		if(showHeaders)
	    		{
	    			rows.get(i).descriptionLabel.setBounds(leftMargin, varY, plotW, labelH);
	    			varY += labelH;
	    		}
	    			
				int zeroY = varY;
				
				int ww = leftMargin + plotW;
    			if(headerLevel>0)
    			{
    				rows.get(i).header.setBounds(0, varY, ww, plotHeaderH);
    				rows.get(i).header.leftMargin = leftMargin;
    				rows.get(i).header.invalidate();
    				rows.get(i).header.repaint();
    			}
    			else
    				rows.get(i).header.setVisible(false);
				
    			int y = zeroY + plotHeaderH;
    			
    			int n = rows.get(i).visiblePlots;
    			
    			for(int p=0; p<n; p++)
    			{
    				rows.get(i).plots.get(p).setBounds(0, y, ww, rowHeight);
    				rows.get(i).plots.get(p).leftMargin = leftMargin;
    				rows.get(i).plots.get(p).invalidate();
    				rows.get(i).plots.get(p).repaint();
    				y += rowHeight;
    			}
    			
    			// zeroY moves to the plot's top, so the y-axis and the vertical scroll bar line up
    			// with the plot rather than with the header.
    			zeroY = y;
    			
	    		rows.get(i).plot.setBounds(leftMargin, y, plotW, actualScaleHeight);
	    		varY = y + actualScaleHeight;

	    		rows.get(i).yAxis.setBounds(0, zeroY, leftMargin, actualScaleHeight);
	    		
	    		rows.get(i).scrollBar.setBounds(w-scrollBarH, zeroY, scrollBarH, actualScaleHeight);
		    	rows.get(i).scrollBar.invalidate();
		    	rows.get(i).scrollBar.repaint();
	    	}
	    	
	    	// The shared horizontal bar goes directly below the last visible row.
	    	scrollBar.setBounds(leftMargin, varY, plotW, scrollBarH);
			scrollBar.setVisible(true);
			scrollBar.repaint();
	    	scrollBar.invalidate();
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	    	
	}
	
    // ComponentListener
    @Override
    public void componentResized(ComponentEvent evt) 
    {
    	try
    	{
	    	// Every resize re-runs the layout; this is where the first real layout happens, since
	    	// the panel has no size during construction.
	    	layoutRows();
    	}
    	catch(Exception err)
    	{
    		ErrorLogger.logError(err);
    	}
    }
    /**
     * Moves and visibility changes need no work; only resizes affect the layout.
     */
    @Override
    public void componentMoved(ComponentEvent evt) {}
    @Override
    public void componentShown(ComponentEvent evt) {}
    @Override
    public void componentHidden(ComponentEvent evt) {}
}
