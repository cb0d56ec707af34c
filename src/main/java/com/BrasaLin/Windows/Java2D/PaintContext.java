/*
 * Bundles the per-paint drawing state that each layer's paint receives, and draws lines in world
 * coordinates through the transform.
 */
package com.BrasaLin.Windows.Java2D;

import java.awt.Graphics2D;

/**
 * What a layer needs to draw itself: the graphics to draw into, the view transform, the color
 * scale, the pass being drawn and the label places taken so far in this paint.
 */
public class PaintContext
{
	public Graphics2D graphics;
	public ViewTransform transform;
	public ColorScale colorScale;
	public int pass = 0;
	/**
	 * Starts empty; labels placed through it stay until it is reset.
	 */
	public LabelBounds drawState = new LabelBounds();

	/**
	 * Draws a line between two world points in the current colour and stroke.
	 */
	public void drawLine(double x1, double y1, double x2, double y2)
	{transform.drawLine(graphics, x1, y1, x2, y2);}
}
