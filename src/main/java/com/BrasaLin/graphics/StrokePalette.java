/*
 * Offers shared solid and dashed strokes of growing width and a helper that pales a color.
 */
package com.BrasaLin.graphics;

import com.PecosCore.util.ErrorLogger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public class StrokePalette
{
	public static Stroke hairlineStroke = new BasicStroke(0.0f);
	public static Stroke thinStroke = new BasicStroke(1.0f);
	public static Stroke mediumStroke = new BasicStroke(2.0f);
	public static Stroke thickStroke = new BasicStroke(3.0f);
	public static Stroke heavyStroke = new BasicStroke(4.0f);

	/**
	 * Cap 1 is CAP_ROUND and join 0 is JOIN_MITER; a one-entry dash array of 10 alternates 10
	 * drawn with 10 blank.
	 */
	public static Stroke dashedThinStroke = new BasicStroke(1, 1, 0, 10, new float[] { 10 }, 0);
	public static Stroke dashedMediumStroke = new BasicStroke(2, 1, 0, 10, new float[] { 10 }, 0);
	public static Stroke dashedThickStroke = new BasicStroke(3, 1, 0, 15, new float[] { 10, 10 }, 5);
	public static Stroke dashedHeavyStroke = new BasicStroke(5, 1, 0, 15, new float[] { 10, 10 }, 5);

	/**
	 * Moves each channel halfway to 255, so (255,128,128) becomes (255,191,191); the result is
	 * opaque.
	 */
	public static Color lighten(Color color)
	{
		try 
		{
			int red = (255+color.getRed())/2;
			int green = (255+color.getGreen())/2;
			int blue = (255+color.getBlue())/2;
			
			return new Color(red,green,blue);
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}
		
		return color;
	}
}
