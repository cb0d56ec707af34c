package com.BrasaLin.graphics;

import java.awt.Color;

public class ColorPalette
{
	/**
	 * lightGray and paleGray hold the same value, and both shadows are black at alpha 100 of 255.
	 */
	public static final Color white = new Color(255,255,255);
	public static final Color lightGray = new Color(222,222,222);
	public static final Color shadowBlack = new Color(0,0,0,100);
	public static final Color shadowBlackAlt = new Color(0,0,0,100);
	public static final Color paleGray = new Color(222,222,222);
	public static final Color salmon = new Color(255,128,128);
	public static final Color mediumGray = new Color(188,188,188);
}
