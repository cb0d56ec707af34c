/*
 * Keeps the screen rectangles of labels placed during one paint and refuses any new label whose
 * box overlaps one of them; reset clears them for the next paint.
 */
package com.BrasaLin.Windows.Java2D;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * The screen boxes of the labels drawn so far in one paint, so that labels do not overprint.
 */
public class LabelBounds
{
	protected ArrayList<Rectangle> placed = new ArrayList<Rectangle>();

	public void reset()
	{placed.clear();}

	/**
	 * Takes the box of a label drawn with its baseline at (x,y), unless it overlaps one already
	 * taken.
	 */
	public boolean tryPlace(int x, int y, int width, int height)
	{
		// y is the baseline, so the box extends upward from it by height.
		Rectangle r = new Rectangle(x, y - height, width, height);
		for (Rectangle p : placed)
		{
			if (p.intersects(r))
				return false;
		}
		placed.add(r);
		return true;
	}
}
