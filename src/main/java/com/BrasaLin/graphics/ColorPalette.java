/*
 * Holds shared constant colors for drawing, including translucent fills for selections, dead
 * segments and shadows, plus a repeating list of opaque colors looked up by an integer index.
 */
package com.BrasaLin.graphics;

import java.awt.Color;

public class ColorPalette
{
	public static final Color white = new Color(255,255,255);
	public static final Color lightGray = new Color(222,222,222);
	public static final Color shadowBlack = new Color(0,0,0,100);
	public static final Color shadowBlackAlt = new Color(0,0,0,100);
	public static final Color paleGray = new Color(222,222,222);
	public static final Color salmon = new Color(255,128,128);
	public static final Color mediumGray = new Color(188,188,188);
	public static final Color background = new Color(255,255,255);
	/**
	 * The fourth argument is alpha out of 255, so these fills let the drawing beneath them show
	 * through.
	 */
	public static final Color binSelectionFill = new Color(0,0,0,96);
	public static final Color deadSegmentFill = new Color(128,128,128,160);
	public static final Color rangeSelectionFill = new Color(192,192,255,128);

	/**
	 * One opaque color per index, such as a refractor or branch number; the list repeats.
	 */
	protected static final Color[] opaqueColors = {Color.GRAY, Color.RED, Color.BLUE, new Color(0,160,0),
		Color.MAGENTA, Color.ORANGE, new Color(0,160,160), new Color(128,64,0), Color.PINK, new Color(128,128,0)};

	/**
	 * Folds any index onto the ten-entry list by absolute value and then remainder, so index 12
	 * and index -12 both give entry 2, Color.BLUE.
	 */
	public static Color getOpaqueColor(int index)
	{return opaqueColors[Math.abs(index) % opaqueColors.length];}
}
