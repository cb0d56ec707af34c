/*
 * Converts world coordinates to pixels and back for the views, with a linear scale and offset on
 * each axis. Callers set the screen size and ranges, then call update. update uses the locked axis
 * limits in place of the ranges, picks the y direction and the shared basemap scale, checks
 * validity, and caches the world rectangle actually on screen for the getters. Setting ranges or
 * the screen size alone changes nothing until update runs, and a locked view ignores both range
 * setting and reset.
 */
package com.BrasaLin.Windows.Java2D;

import java.awt.Graphics2D;

/**
 * Maps world coordinates to screen pixels as pixel = scale * world + offset on each axis. The
 * requested x/y ranges, the screen size and the layer type give the scales on update; a view
 * with no size or no range is not valid and nothing is drawn through it.
 */
public class ViewTransform
{
	/**
	 * Basemap keeps one scale on both axes with y up, Normal stretches both axes with y up and
	 * Inverted stretches both axes with y growing downwards (times, depths).
	 */
	public enum LayerType {Basemap, Inverted, Normal}

	// pointer and anchor positions handed to the event consumers
	public double pointerX = 0, pointerY = 0;
	public double anchorX = 0, anchorY = 0;

	protected LayerType layerType = LayerType.Normal;
	protected int screenWidth = 0, screenHeight = 0;
	protected double xMin = 0.0, xMax = 0.0, yMin = 0.0, yMax = 0.0;
	/**
	 * Per-axis locks replace the ranges only inside update; they do not block setXRange or
	 * setYRange.
	 */
	protected boolean xLocked = false, yLocked = false;
	protected double xLockMin, xLockMax, yLockMin, yLockMax;
	// a locked view keeps its ranges until unlocked
	protected boolean locked = false;

	protected boolean valid = false;
	protected double xScale = 1.0, xOffset = 0.0, yScale = 1.0, yOffset = 0.0;
	/**
	 * World bounds of the screen edges, cached by update for the getters below.
	 */
	protected double drawMinX, drawMaxX, drawMinY, drawMaxY;

	public void setLayerType(LayerType layerType)
	{
		this.layerType = layerType;
		update();
	}

	public LayerType getDirection()
	{return layerType;}

	public void setScreenSize(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
	}

	public int getScreenWidth()
	{return screenWidth;}

	public int getScreenHeight()
	{return screenHeight;}

	public void setXRange(double min, double max)
	{
		if (locked)
			return;
		xMin = min;
		xMax = max;
	}

	public void setYRange(double min, double max)
	{
		if (locked)
			return;
		yMin = min;
		yMax = max;
	}

	/**
	 * Moves the x range, keeping its span, so that x is in the middle of the view.
	 */
	public void setCenterX(double x)
	{
		// Reads the stored range, not the locked axis limits. On a locked axis the stored range
		// moves but the view stays where it is.
		double half = (xMax - xMin) / 2.0;
		setXRange(x - half, x + half);
		update();
	}

	public void setCenterY(double y)
	{
		double half = (yMax - yMin) / 2.0;
		setYRange(y - half, y + half);
		update();
	}

	/**
	 * A locked axis shows min..max whatever range is set.
	 */
	public void lockXAxis(boolean lock, double min, double max)
	{
		xLocked = lock;
		xLockMin = min;
		xLockMax = max;
	}

	public void lockYAxis(boolean lock, double min, double max)
	{
		yLocked = lock;
		yLockMin = min;
		yLockMax = max;
	}

	public void lock()
	{locked = true;}

	public void unlock()
	{locked = false;}

	/**
	 * Forgets the ranges, so the view is invalid until new ones are set.
	 */
	public void reset()
	{
		// update recomputes valid, so the view comes back once ranges and a size are set and
		// update runs.
		if (locked)
			return;
		xMin = xMax = yMin = yMax = 0.0;
		valid = false;
	}

	public boolean transformValid()
	{return valid;}

	/**
	 * Recomputes scales and offsets from the ranges, the screen size and the layer type.
	 */
	public void update()
	{
		double x0 = xLocked ? xLockMin : xMin, x1 = xLocked ? xLockMax : xMax;
		double y0 = yLocked ? yLockMin : yMin, y1 = yLocked ? yLockMax : yMax;
		// a basemap takes one scale for both axes, so a straight line along one axis still shows
		valid = screenWidth > 0 && screenHeight > 0 && (x1 > x0 && y1 > y0 || layerType == LayerType.Basemap && (x1 > x0 || y1 > y0));
		if (!valid)
			return;
		// Example: width 800 and x range 100..500 give xScale 2 and xOffset -200, so x 100 lands
		// on pixel 0 and x 500 on pixel 800.
		xScale = screenWidth / (x1 - x0);
		xOffset = -xScale * x0;
		// Inverted puts y0 on the top row. Otherwise yScale is negative and y1 sits at the top, so
		// larger y appears higher on screen.
		if (layerType == LayerType.Inverted)
		{
			yScale = screenHeight / (y1 - y0);
			yOffset = -yScale * y0;
		}
		else
		{
			// Example: height 600 and y range 0..300 give yScale -2 and yOffset 600, so y 300 maps
			// to pixel 0 and y 0 to pixel 600.
			yScale = -screenHeight / (y1 - y0);
			yOffset = -yScale * y1;
		}
		if (layerType == LayerType.Basemap)
		{
			// one scale on both axes, with the ranges centred on the screen
			double s = Math.min(xScale, -yScale);
			xScale = s;
			yScale = -s;
			// Example: on an 800x600 screen with x 0..400 and y 0..100, xScale is 2, yScale is -6
			// and s is 2. xOffset is 400-2*200=0 and yOffset is 300+2*50=400, so y 0..100 fills
			// pixels 400 to 200 around the middle row.
			xOffset = screenWidth / 2.0 - s * (x0 + x1) / 2.0;
			yOffset = screenHeight / 2.0 + s * (y0 + y1) / 2.0;
		}
		drawMinX = toWorldX(0);
		drawMaxX = toWorldX(screenWidth);
		// min and max are needed because pixel row 0 holds the largest y unless the layer is
		// Inverted.
		drawMinY = Math.min(toWorldY(0), toWorldY(screenHeight));
		drawMaxY = Math.max(toWorldY(0), toWorldY(screenHeight));
	}

	public double getXScale()
	{return xScale;}

	public double getYScale()
	{return yScale;}

	public double getXOffset()
	{return xOffset;}

	public double getYOffset()
	{return yOffset;}

	public double toWorldX(int pixelX)
	{return (pixelX - xOffset) / xScale;}

	public double toWorldY(int pixelY)
	{return (pixelY - yOffset) / yScale;}

	/**
	 * Truncates toward zero, and a double beyond the int range clamps to the int limits.
	 */
	public int toPixelX(double x)
	{return (int)(xOffset + xScale * x);}

	public int toPixelY(double y)
	{return (int)(yOffset + yScale * y);}

	// the world range shown on screen
	public double getXMin()
	{return drawMinX;}

	public double getXMax()
	{return drawMaxX;}

	public double getYMin()
	{return drawMinY;}

	public double getYMax()
	{return drawMaxY;}

	public double getSpanX()
	{return drawMaxX - drawMinX;}

	public double getSpanY()
	{return drawMaxY - drawMinY;}

	/**
	 * Draws a line between two world points in the current colour and stroke.
	 */
	public void drawLine(Graphics2D g, double x1, double y1, double x2, double y2)
	{g.drawLine(toPixelX(x1), toPixelY(y1), toPixelX(x2), toPixelY(y2));}

	/**
	 * Draws the outline of the world rectangle with corners (x1,y1) and (x2,y2).
	 */
	public void drawBounds(Graphics2D g, double x1, double y1, double x2, double y2)
	{
		int px1 = toPixelX(x1), py1 = toPixelY(y1), px2 = toPixelX(x2), py2 = toPixelY(y2);
		// min and abs put the corners in order, since pixel y usually runs opposite to world y.
		g.drawRect(Math.min(px1, px2), Math.min(py1, py2), Math.abs(px2 - px1), Math.abs(py2 - py1));
	}
}
