/*
 * Builds the preset red-white-blue amplitude scales, with 16 or 256 colours, and maps a signed
 * amplitude to a drawing colour; a single maximum sets a range symmetric about zero.
 */
package com.BrasaLin.Windows.Java2D;

import java.awt.Graphics2D;

/**
 * The two preset trace amplitude color scales, symmetric about zero: a standard one with few
 * steps and a smooth one with many.
 */
public class ColorScale2 extends ColorScale
{
	public ColorScale2(int colorCount)
	{super(colorCount);}

	public static ColorScale2 standard()
	{
		ColorScale2 s = new ColorScale2(16);
		s.setRedWhiteBlue();
		return s;
	}

	public static ColorScale2 smooth()
	{
		ColorScale2 s = new ColorScale2(256);
		s.setRedWhiteBlue();
		return s;
	}

	/**
	 * Amplitudes from -maximum to maximum span the scale.
	 */
	public void setMaximum(double maximum)
	{setRange(-maximum, maximum);}

	/**
	 * Sets the graphics colour from the scale, so the next fill or line drawn takes the
	 * amplitude's colour.
	 */
	public void applyColor(Graphics2D g, float amplitude)
	{g.setColor(getColor(amplitude));}
}
