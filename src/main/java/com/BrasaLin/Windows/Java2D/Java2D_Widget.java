/*
 * Draws a plot of layered elements in a Swing panel and turns AWT mouse, wheel and key input into
 * world-coordinate events for a list of consumers. Each paint takes the PlotCanvas image (rebuilt
 * only when it is stale), paints every element once per overlay pass, lets the consumers draw, and
 * can add a border. The ViewTransform is one object shared with the canvas and both paint
 * contexts, so a view change made here shows up in the canvas's next render. The built-in drag and
 * wheel trackers get input only after updateDrag or setZoomPan adds them, and they report back
 * through onChange.
 */
package com.BrasaLin.Windows.Java2D;

import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventType;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseWheelTracker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RectangleSelect;
import com.BrasaLin.Windows.Java2D.UserEventHandler.UserEvent;
import com.BrasaLin.Windows.Java2D.UserEventHandler.UserEventConsumer;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JPanel;

public class Java2D_Widget extends JPanel
implements ActionBroadcaster.ChangeListener2, ComponentListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	// simple border control
	public boolean debug = false;
	public boolean drawBorder = false; 
	public Color borderColor = Color.BLACK;
	/**
	 * Any value other than 2 or 3, including 0 or a negative one, gets the thin stroke.
	 */
	public int borderWidth = 1;  // 1 = thin, 2 = medium, 3 = thick,

	// display parameters, axis assignments, values, # labels, etc
	protected ViewTransform transform = new ViewTransform();
	/**
	 * Reused on every paint; its graphics field is set only while paintComponent runs and is
	 * nulled afterwards.
	 */
	protected PaintContext paintContext = new PaintContext();

	// the canvas, cache image, etc
	protected PlotCanvas canvas;

	// event processing setup
	protected UserEvent eventState = new UserEvent();
	/**
	 * Called in insertion order with no duplicate check, so a consumer added twice handles every
	 * event twice.
	 */
	protected ArrayList<UserEventConsumer> eventHandlers = new ArrayList<UserEventConsumer>();
	/**
	 * Last pointer position in screen pixels; key events carry no position, so they reuse it, and
	 * the sentinel stays in place until the first mouse or wheel event.
	 */
	protected int lastMouseX = -999999, lastMouseY = -999999;

	// ui state buttons for the most common mouse actions
	protected RectangleSelect dragState = new RectangleSelect();
	protected MouseWheelTracker wheelState = new MouseWheelTracker();
	protected boolean zoomEnabled = false;
	protected boolean panEnabled = false;

	/**
	 * The panel registers itself for component, mouse, motion, wheel and key events, so all input
	 * goes to dispatchEvent.
	 */
	public Java2D_Widget(ColorScale model) 
	{
		try
		{
			addComponentListener(this);
			addMouseMotionListener(this);
			addMouseWheelListener(this);
			addMouseListener(this);
			addKeyListener(this);

			paintContext.colorScale = model;
			paintContext.transform = transform;
			// The canvas gets the same transform instance, so it sees every range change made on
			// this widget.
			canvas = new PlotCanvas(transform, model);
			// The trackers notify this widget through onChange, but they only receive input once
			// they are in eventHandlers.
			dragState.addListener(this);
			wheelState.addListener(this);
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	public void setModel(ColorScale model)
	{
		try
		{
			paintContext.colorScale = model;
			canvas.setModel(model);
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	/**
	 * Only marks the cached image stale, with no Swing repaint, so the rebuild happens on whatever
	 * paint comes next.
	 */
	public void requestRedraw()
	{
		canvas.requestRepaint();
	}

	/**
	 * Redraws the elements in the current view. A view that was never set is fitted to the
	 * elements instead.
	 */
	public void refresh()
	{
		try
		{
			// A view that was never set is fitted to the data by resetView, which also repaints.
			if (!transform.transformValid())
			{
				resetView();
				return;
			}
			// Both calls are needed: requestRepaint forces the cached image to be rebuilt, and
			// repaint schedules the Swing paint that does it.
			canvas.requestRepaint();
			repaint();
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	public ViewTransform getTransform()
	{return transform;}

	public interface PaintListener
	{
		public void onPaint(Java2D_Widget w, boolean bImageDrawn);
	}
	/**
	 * Weak references keep listeners from being held alive here; cleared ones are skipped but stay
	 * in the list until clearPaintListeners.
	 */
	protected ArrayList<WeakReference<PaintListener>> paintListeners = new ArrayList<WeakReference<PaintListener>>();

	public void addPaintListener(PaintListener pl)
	{
		try
		{
			if (pl == null)
				return;
			paintListeners.add(new WeakReference<PaintListener>(pl));
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	public void clearPaintListeners()
	{paintListeners.clear();}

	protected void firePaintListeners(boolean bImageDrawn)
	{
		try
		{
			for (WeakReference<PaintListener> wr : paintListeners)
			{
				PaintListener pl = wr.get();
				if (pl != null)
					pl.onPaint(this, bImageDrawn);
			}
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	@Override
	public void paintComponent(Graphics g)
	{
		try
		{
			long t0 = System.currentTimeMillis();

			Graphics2D g2 = (Graphics2D)g;
			paintContext.drawState.reset();

			// render the image and return if not valid. 
			BufferedImage image = canvas.renderImage();
			g2.drawImage(image, 0, 0, null);
			// The image is drawn even for an invalid view, where it holds only the background
			// fill.
			if (!transform.transformValid())
			{
				if (debug)
					System.out.println("paintComponent: (m_transform.transformValid() == false)");
				return;
			}

			// we need to get the max drawing layer
			ArrayList<ElementEntry> shapes = canvas.getShapes();
			// The cached image is painted with pass 0, so overlay passes start at 1; with layers 0
			// and 2 present, passes 1 and 2 run, and every element is called in both, leaving each
			// layer to choose what to draw for each pass.
			int maxLayer = 0;
			for (ElementEntry se : shapes)
			{maxLayer = Math.max(maxLayer, se.layer.getLayer(se.index));}

			// set the graphics context we draw into
			paintContext.graphics = g2;

			// draw each layer, one by one
			for (int pass = 1; pass <= maxLayer; ++pass)
			{
				paintContext.pass = pass;
				for (ElementEntry se : shapes)
				{se.layer.paint(paintContext, se.index);}
			}

			// reset the event consumers; and it is not clear if this is the right criteria
			if (canvas.imageDrawn)
			{
				// A rebuilt image clears the consumers' state, and they do not draw in that same
				// paint.
				for (UserEventConsumer uec : eventHandlers)
				{uec.reset();}
			}

			// the event manipulators get to draw on their own; think of it this way. 
			if (!canvas.imageDrawn)
				for (UserEventConsumer uec : eventHandlers)
				{uec.draw(paintContext);}

			if (drawBorder)
			{
				g2.setColor(borderColor);
				if (this.borderWidth == 2)
					g2.setStroke(StrokePalette.mediumStroke);
				else if (this.borderWidth == 3)
					g2.setStroke(StrokePalette.thickStroke);
				else
					g2.setStroke(StrokePalette.thinStroke);

				// Subtracting 1 puts the lines on the last visible pixel: a 200x100 panel gives
				// maxX 199 and maxY 99.
				int maxX = getSize().width-1;
				int maxY = getSize().height-1;
				g2.drawLine(0, 0, maxX, 0);
				g2.drawLine(0, maxY, maxX, maxY);
				g2.drawLine(0, 0, 0, maxY);
				g2.drawLine(maxX, 0, maxX, maxY);
			}

			// we are done with this graphics context
			paintContext.graphics = null;

			long dt = System.currentTimeMillis()-t0;
			// Listeners learn whether this paint rebuilt the cached image or reused it.
			firePaintListeners(canvas.imageDrawn);
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	public void recomputeScene()
	{
		try
		{canvas.resetRanges();} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	/**
	 * These return the canvas's live extents rather than copies, and setRanges writes into them.
	 */
	public Extent getXRange()
	{return canvas.getXRange();}

	public Extent getYRange()
	{return canvas.getYRange();}

	public Extent getDataRange()
	{return canvas.getInitialRange();}

	public void resizeTransform()
	{
		try
		{
			// Unlike componentResized, this also forces an image rebuild.
			transform.setScreenSize(getSize().width, getSize().height);
			transform.update();
			canvas.requestRepaint();
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	public void setRanges(Extent xAxis, Extent yAxis)
	{
		try
		{
			// The new values live only until the next resetRanges (resetView, copyRangesTo,
			// recomputeScene) recomputes them from the elements; the transform changes only when
			// both extents are valid.
			getXRange().set(xAxis);
			getYRange().set(yAxis);
			if (getXRange().isValid() && getYRange().isValid())
			{
				transform.setXRange(getXRange().getMin(), getXRange().getMax());
				transform.setYRange(getYRange().getMin(), getYRange().getMax());
			}
			transform.update();
			// No requestRepaint is needed here, because the canvas notices when the view span
			// moves.
			repaint();
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	public void copyRangesTo(Extent xAxis, Extent yAxis)
	{
		try
		{
			// Recomputes the ranges from the elements and then widens the caller's extents with
			// include, so several widgets can add to one shared range.
			canvas.resetRanges();
			if (getXRange().isValid() && getYRange().isValid())
			{
				xAxis.include(getXRange());
				yAxis.include(getYRange());
			}
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	public void resetView()
	{
		try
		{
			// The transform is reset first and then refitted to the element ranges after they are
			// recomputed and widened with expand; if either range is invalid, the reset transform
			// is kept.
			canvas.requestRepaint();
			transform.reset();
			canvas.resetRanges();
			if (getXRange().isValid() && getYRange().isValid())
			{
				getXRange().expand(5.0);
				getYRange().expand(5.0);
				transform.setXRange(getXRange().getMin(), getXRange().getMax());
				transform.setYRange(getYRange().getMin(), getYRange().getMax());
			}
			transform.update();
			repaint();
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	public void clearElements()
	{
		try
		{
			// The list is emptied but the ranges keep their old values until resetRanges runs.
			canvas.getShapes().clear();
			canvas.requestRepaint();
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	/**
	 * The index is passed to every layer call, so one layer can be added several times under
	 * different indexes.
	 */
	public void addElement(Layer sp3, int index)
	{
		try
		{
			if (sp3 == null)
				return;
			ElementEntry se = new ElementEntry();
			se.layer = sp3;
			se.index = index;
			canvas.getShapes().add(se);
			canvas.requestRepaint();
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	protected void applyWheelZoom()
	{
		try
		{
			// Zooms only the x axis and keeps the world x under the cursor fixed; for 0..100 with
			// the cursor at 40 and positive rotation, the range becomes 40-1.06*40 = -2.4 to
			// 40+1.06*60 = 103.6.
			if (zoomEnabled && wheelState.wheelRotation != 0)
			{
				double zs = 1.01;
				if (wheelState.wheelRotation > 0)
					zs = 1.06;
				else
					zs = 0.94;
				double oldXMin = getTransform().getXMin();
				double oldXMax = getTransform().getXMax();
				double mouseX = wheelState.worldX;
				double newXMin = mouseX - zs*(mouseX-oldXMin);
				double newXMax = mouseX + zs*(oldXMax-mouseX);
				getTransform().setXRange(newXMin, newXMax);
			}
			// Runs even when zoom is off or rotation is 0, so the transform is still updated and
			// repainted.
			getTransform().update();
			repaint();
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	protected void applyDragSelection()
	{
		try
		{
			// While the drag goes on, a repaint is enough to show the rubber band, and the view
			// stays as it is.
			if (dragState.dragging)
			{
				repaint();
				return;
			}
			// A drag the tracker marks too small resets the view instead of zooming.
			if (dragState.tooSmall)
			{
				resetView();
				return;
			}
			// Min and max make the result the same whichever way the rectangle was dragged.
			double xmin = Math.min(dragState.startWorldX, dragState.endWorldX);
			double xmax = Math.max(dragState.startWorldX, dragState.endWorldX);
			double ymin = Math.min(dragState.startWorldY, dragState.endWorldY);
			double ymax = Math.max(dragState.startWorldY, dragState.endWorldY);
			getTransform().setXRange(xmin, xmax);
			getTransform().setYRange(ymin, ymax);
			getTransform().update();
			repaint();
		} catch (Exception e) 
		{ErrorLogger.log(e);}
	}

	@Override
	public void onChange(Object event, Object data) 
	{
		try
		{
			// The source is matched by identity against the two built-in trackers; any other
			// source is ignored.
			if (event == dragState)
				applyDragSelection();
			if (event == wheelState)
				applyWheelZoom();
		} catch (Exception e) {ErrorLogger.log(e);}
	}

	@Override
	public void componentHidden(ComponentEvent arg0) 
	{}

	@Override
	public void componentMoved(ComponentEvent arg0) 
	{}

	@Override
	public void componentResized(ComponentEvent arg0) 
	{
		try 
		{
			// Image rebuild comes without requestRepaint here, because the canvas reallocates its
			// buffer when the screen size no longer matches it.
			transform.setScreenSize(getSize().width, getSize().height);
			transform.update();
			repaint();
		} catch (Exception e) {ErrorLogger.log(e);
		}	

	}

	@Override
	public void componentShown(ComponentEvent arg0) 
	{}

	protected void dispatchEvent(EventType evTyp, MouseWheelEvent wme, KeyEvent ke, MouseEvent me)
	{
		try
		{
			// are we mapped? 
			if (!transform.transformValid())
				return;

			// Modifiers are cleared first so a flag never carries over from an earlier event of
			// another kind.
			eventState.ctrlDown = false;
			eventState.shiftDown = false;
			eventState.altDown = false;
			if (me != null) {
				{lastMouseX = me.getX(); lastMouseY = me.getY();}
				eventState.ctrlDown = me.isControlDown();
				eventState.shiftDown = me.isShiftDown();
				eventState.altDown = me.isAltDown();
			}
			if (wme != null) {
				{lastMouseX = wme.getX(); lastMouseY = wme.getY();}
				eventState.ctrlDown = wme.isControlDown();
				eventState.shiftDown = wme.isShiftDown();
				eventState.altDown = wme.isAltDown();
			}
			if (ke != null)
			{
				eventState.ctrlDown = ke.isControlDown();
				eventState.shiftDown = ke.isShiftDown();
				eventState.altDown = ke.isAltDown();
			}

			// set it up
			eventState.type = evTyp;
			eventState.keyEvent = ke;
			eventState.mouseEvent = me;
			eventState.wheelEvent = wme;
			eventState.view = transform;
			eventState.screenX = lastMouseX;
			eventState.screenY = lastMouseY;
			// For key events this converts the last mouse position, so a key press uses the world
			// point last under the cursor.
			eventState.worldX = transform.toWorldX(lastMouseX);
			eventState.worldY = transform.toWorldY(lastMouseY);

			// if someone handles it, report it
			boolean bChanged = false;
			for (int io=0; io<eventHandlers.size(); ++io)
			{
				UserEventConsumer uec = eventHandlers.get(io);
				// Each consumer gets the transform's pointer and anchor values copied in before it
				// handles the event.
				uec.pointerX = transform.pointerX;
				uec.pointerY = transform.pointerY;
				uec.anchorX = transform.anchorX;
				uec.anchorY = transform.anchorY;
				uec.handleEvent(eventState);
				// If any consumer is active after handling, one repaint covers all of them.
				bChanged |= uec.active;
			}
			if (bChanged)
				repaint();
		} catch (Exception e) {ErrorLogger.log(e);}
	}

	public void addEventHandler(UserEventConsumer uec)
	{
		try
		{
			if (uec != null)
				eventHandlers.add(uec);
		} catch (Exception e) {ErrorLogger.log(e);}

	}

	public void setZoomPan(boolean bZoom, boolean bPan)
	{
		try
		{
			zoomEnabled = bZoom;
			panEnabled = bPan;
			// Each call appends the wheel tracker again, because addEventHandler does not check
			// for duplicates.
			addEventHandler(wheelState);
		} catch (Exception e) {ErrorLogger.log(e);}
	}

	public void updateDrag()
	{
		try
		{addEventHandler(dragState);} catch (Exception e) {ErrorLogger.log(e);}
	}

	/**
	 * Removes the built-in trackers too, so updateDrag or setZoomPan must be called again to
	 * restore them.
	 */
	public void clearEventHandlers()
	{eventHandlers.clear();}

	/**
	 * Drops a drag selection in progress.
	 */
	public void clearSelection()
	{
		dragState.reset();
		repaint();
	}

	@Override
	public void mouseClicked(MouseEvent arg0) 
	{
		try
		{dispatchEvent(EventType.MouseClicked, null, null, arg0);} catch (Exception e) {ErrorLogger.log(e);}
	}

	@Override
	public void mouseEntered(MouseEvent arg0) 
	{
		try
		{
			// Taking focus on entry lets key events reach this panel without a click.
			requestFocus();
			dispatchEvent(EventType.MouseEntered, null, null, arg0);
		} catch (Exception e) {ErrorLogger.log(e);}
	}

	@Override
	public void mouseExited(MouseEvent arg0) 
	{
		try
		{dispatchEvent(EventType.MouseExited, null, null, arg0);} catch (Exception e) {ErrorLogger.log(e);}
	}

	@Override
	public void mousePressed(MouseEvent arg0) 
	{
		try 
		{dispatchEvent(EventType.MousePressed, null, null, arg0);}
		catch (Exception e) {ErrorLogger.log(e);}

	}

	@Override
	public void mouseReleased(MouseEvent arg0) 
	{
		try 
		{dispatchEvent(EventType.MouseReleased, null, null, arg0);} 
		catch (Exception e) {ErrorLogger.log(e);}

	}

	@Override
	public void keyPressed(KeyEvent arg0) 
	{
		try
		{dispatchEvent(EventType.KeyPressed, null, arg0, null);} 
		catch (Exception e) {ErrorLogger.log(e);}
	}

	@Override
	public void keyReleased(KeyEvent arg0) 
	{
		try
		{dispatchEvent(EventType.KeyReleased, null, arg0, null);} 
		catch (Exception e) {ErrorLogger.log(e);}
	}

	@Override
	public void keyTyped(KeyEvent arg0) 
	{
		try
		{dispatchEvent(EventType.KeyTyped, null, arg0, null);} 
		catch (Exception e) {ErrorLogger.log(e);}

	}

	@Override
	public void mouseDragged(MouseEvent arg0) 
	{
		try
		{dispatchEvent(EventType.MouseDragged, null, null, arg0);} 
		catch (Exception e) {ErrorLogger.log(e);}

	}

	@Override
	public void mouseMoved(MouseEvent arg0) 
	{
		try 
		{dispatchEvent(EventType.MouseMoved, null, null, arg0);} 
		catch (Exception e) {ErrorLogger.log(e);}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent arg0)
	{
		try
		{dispatchEvent(EventType.MouseWheelMoved, arg0, null, null);} 
		catch (Exception e) {ErrorLogger.log(e);}
	}
}
