/*
 * Holds a bin-by-sample grid of values and paints each value as a colour cell centred on its bin
 * and sample position. setValue fills the grid, configure sets where the sample rows fall on y,
 * and the coordinate and value extents feed the view range and colour scale used by paint.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Graphics2D;

/**
 * Values along a profile: one column per bin (x is the bin index) and one row per sample, whose y
 * is start + sample * interval. Each cell is filled with the color of its value on pass 0.
 */
public class ProfileGrid implements Layer
{
	/**
	 * Indexed [bin][sample]; every bin has the sample count given to the constructor.
	 */
	protected float[][] values;
	protected double start = 0.0, interval = 1.0;

	public ProfileGrid(int binCount, int sampleCount)
	{values = new float[binCount][sampleCount];}

	public void setValue(int bin, int sample, float value)
	{values[bin][sample] = value;}

	public void configure(double start, double interval)
	{
		this.start = start;
		this.interval = interval;
	}

	@Override
	public boolean isVisible(int id)
	{return false;}

	@Override
	public int getLayer(int id)
	{return 0;}

	@Override
	public void paint(PaintContext paintContext, int id)
	{
		try
		{
			if (paintContext.pass != 0)
				return;
			ViewTransform t = paintContext.transform;
			Graphics2D g = paintContext.graphics;
			for (int j = 0; j < values.length; j++)
			{
				// Cell edges sit half a bin either side of the bin index, so bin 2 spans x 1.5 to
				// 2.5.
				int x0 = t.toPixelX(j - 0.5), x1 = t.toPixelX(j + 0.5);
				for (int i = 0; i < values[j].length; i++)
				{
					// With start 100 and interval 4, sample 3 spans y 110 to 114 around its centre
					// at 112.
					int y0 = t.toPixelY(start + (i - 0.5) * interval), y1 = t.toPixelY(start + (i + 0.5) * interval);
					g.setColor(paintContext.colorScale.getColor(values[j][i]));
					// min and abs cope with either axis direction, and the extra pixel closes the
					// gaps that integer truncation leaves between neighbouring cells.
					g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0) + 1, Math.abs(y1 - y0) + 1);
				}
			}
		} catch (Exception e)
		{ErrorLogger.log(e);}
	}

	@Override
	public void preparePaint(PaintContext paintContext)
	{}

	@Override
	public void writeCoordinates(Extent extentX, Extent extentY, int id)
	{
		if (values.length == 0)
			return;
		extentX.include(-0.5);
		extentX.include(values.length - 0.5);
		extentY.include(start);
		// The y extent runs from the first sample centre to the last. A single sample still gets
		// one interval of height, so the range is never empty.
		extentY.include(start + interval * Math.max(values[0].length - 1, 1));
	}

	@Override
	public void writeValues(Extent extentV, int id)
	{
		// Every value in the grid feeds the colour range.
		for (float[] column : values)
			for (float v : column)
				extentV.include(v);
	}
}
