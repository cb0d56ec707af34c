package com.BrasaLin.Windows.Java2D;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.graphics.ColorPalette;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Holds the element list and a cached image. It redraws only on a size change, a dirty element, a
 * view range move, or an explicit request.
 */
public class PlotCanvas 
{
	protected BufferedImage buffer = null;

	protected ArrayList<ElementEntry> shapes = new ArrayList<ElementEntry>();
	public boolean imageDrawn = false;

	// the x/y ranges and the value range of the elements
	protected Extent xRange = new Extent();
	protected Extent yRange = new Extent();
	protected Extent initialRange = new Extent();
	protected boolean forceRepaint = false;

	protected PaintContext paintContext = new PaintContext();

	// these are for image invalidation
	protected double savedXMin = 0.0, savedXMax = 0.0;
	protected double savedYMin = 0.0, savedYMax = 0.0;

	protected boolean debug = false;

	// also draws the layered passes into the cached image
	public boolean multiPass = false;

	public PlotCanvas(ViewTransform view, ColorScale model)
	{
		try
		{
			paintContext.transform = view;
			paintContext.colorScale = model;
		} catch (Exception e)
		{ErrorLogger.log(e);}
	}

	public void setModel(ColorScale model)
	{
		try
		{
			paintContext.colorScale = model;
		} catch (Exception e)
		{ErrorLogger.log(e);}
	}

	public void resetRanges()
	{
		try
		{
			xRange.reset();
			yRange.reset();
			initialRange.reset();
			for (ElementEntry se : shapes)
			{
				se.layer.writeCoordinates(xRange, yRange, se.index);
				se.layer.writeValues(initialRange, se.index);
			}
		} catch (Exception e) {ErrorLogger.log(e);}
	}

	public void refreshRanges()
	{
		try
		{
			initialRange.reset();
			for (ElementEntry se : shapes)
			{se.layer.writeValues(initialRange, se.index);}
		} catch (Exception e) {ErrorLogger.log(e);}
	}

	public Extent getXRange()
	{return xRange;}

	public Extent getYRange()
	{return yRange;}

	public Extent getInitialRange()
	{return initialRange;}

	public ArrayList<ElementEntry> getShapes()
	{return shapes;}

	public void requestRepaint()
	{
		if (debug)
			System.out.println(String.format("setRequireDisplay "));
		forceRepaint = true;
	}

	public BufferedImage renderImage()
	{
		BufferedImage image = null;
		try 
		{
			// needsRepaint may replace the buffer, so it must run before the buffer is read.
			if (!needsRepaint()) 
			{
				image = this.buffer;
				if (debug)
					System.out.println(String.format("BufferedImage image imageNeedsPainting() == false"));
				// Tells the widget whether the cache was redrawn on this call.
				imageDrawn = false;
			} 
			else 
			{
				// draw into the image
				if (debug)
					System.out.println(String.format("BufferedImage image "));
				imageDrawn = true;
				image = this.buffer;

				// clear it
				int dx = this.buffer.getWidth();
				int dy = this.buffer.getHeight();
				Graphics2D g2 = this.buffer.createGraphics();
				g2.setColor(ColorPalette.background);
				g2.fillRect(0, 0, dx, dy);
				g2.setStroke(StrokePalette.thinStroke);

				// if we are not set, there isn't much that makes sense below.
				paintContext.graphics = g2;
				// With an invalid transform, the cleared image is returned. forceRepaint and the
				// saved ranges stay unchanged, so the next call draws again.
				if (!paintContext.transform.transformValid()) 
				{
					paintContext.graphics = null;
					return image;
				}

				// refigure the color map if ranges change
				paintContext.colorScale.reset();

				// draw each shape, but they are not really allowed to draw too much
				refreshRanges();
				if (initialRange.isValid())
					paintContext.colorScale.setRange(initialRange.getMin(), initialRange.getMax());
				paintContext.drawState.reset();
				// Pass 0 goes into the cache. With multiPass on, the higher passes go into the
				// cache too and are drawn again by the widget on every paint.
				paintContext.pass = 0;
				for (ElementEntry se : shapes)
				{se.layer.paint(paintContext, se.index);}

				// we need to get the max drawing layer
				if (multiPass)
				{
					int maxLayer = 0;
					for (ElementEntry se : shapes)
					{maxLayer = Math.max(maxLayer, se.layer.getLayer(se.index));}

					// draw each layer, one by one
					for (int pass = 1; pass <= maxLayer; ++pass)
					{
						paintContext.pass = pass;
						for (ElementEntry se : shapes)
						{se.layer.paint(paintContext, se.index);}
					}
				}

				// save range to determine if we need to redraw image
				savedYMax = paintContext.transform.getYMax();
				savedYMin = paintContext.transform.getYMin();
				savedXMin = paintContext.transform.getXMin();
				savedXMax = paintContext.transform.getXMax();

				paintContext.graphics = null;
				// The request is cleared only after a full draw.
				forceRepaint = false;
			}
		} catch (Exception e) 
		{
			ErrorLogger.log(e);
			// Any failure returns null, not the buffer.
			return null;
		}

		return image;
	}

	protected boolean needsRepaint()
	{
		try 
		{
			int dx = paintContext.transform.getScreenWidth();
			int dy = paintContext.transform.getScreenHeight();
			// The buffer is at least 20x20, even for a zero-sized view.
			dx = Math.max(dx, 20); // value of 0 can actually happen
			dy = Math.max(dy, 20); // value of 0 can actually happen

			{
				// does it need sizing
				if (buffer == null) 
				{
					// The first call always redraws.
					buffer = new BufferedImage(dx, dy, BufferedImage.TYPE_INT_ARGB);
					return true;
				} 

				if (!(buffer.getWidth() == dx && buffer.getHeight() == dy)) 
				{
					buffer = new BufferedImage(dx, dy, BufferedImage.TYPE_INT_ARGB);
					return true;
				}
			}

			// are any elements dirty?
			for (ElementEntry se : shapes)
			{
				if (se.layer.isVisible(se.index))
				{
					if (debug)
						System.out.println("dirty, " + se.layer.getClass().getName());
					return true;
				}
			}

			// did the axes change by more than 1.0E-6 of the span on either axis
			{
				double ds = Math.abs(savedXMin - this.paintContext.transform.getXMin());
				ds += Math.abs(savedXMax - this.paintContext.transform.getXMax());
				double dm = Math.abs(savedYMin - this.paintContext.transform.getYMin());
				dm += Math.abs(savedYMax - this.paintContext.transform.getYMax());

				// Thresholds scale with the span. Example: span 100 gives 1e-4, compared against
				// the summed movement of both ends.
				double deps = 1.0e-6*this.paintContext.transform.getSpanX();
				double deps2 = 1.0e-6*this.paintContext.transform.getSpanY();

				if (ds > deps)
					return true;
				else if (dm > deps2)
					return true;

				// otherwise only redraw when a repaint was requested
				if (debug)
					System.out.println("m_bForceImagePaint " + Boolean.toString(forceRepaint));
				return forceRepaint;
			}
		} catch (Exception e) 
		{ErrorLogger.log(e);}

		return false;
	}
}
