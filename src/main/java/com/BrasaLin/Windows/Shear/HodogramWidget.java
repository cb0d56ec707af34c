/*
 * Draws a hodogram: at each whole step of x over [rangeStart, rangeEnd], the values of the two
 * interpolated series, times 1000, form one (x, y) point, and consecutive points are joined by
 * lines. setTraces hands each trace to its interpolator and setRange sets the span; both repaint.
 * paintComponent makes two passes over the range: the first finds the largest absolute value so
 * the curve fits the panel symmetrically about its centre, and the second draws the segments.
 */
package com.BrasaLin.Windows.Shear;

import com.PecosCore.Data.interpolation.Interpolator;
import com.PecosCore.ensemble.Trace;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Plots the second series against the first as a connected curve over [rangeStart, rangeEnd],
 * centred in the panel and scaled to fit.
 */
public class HodogramWidget extends JPanel
{
	/**
	 * Kept as handed to setTraces; the drawing reads only the two interpolators below.
	 */
	protected Trace firstTraces = null;
	protected Trace secondTraces = null;
	/**
	 * Start and end are both -100, so before setRange the scan samples a single point and no
	 * segment is drawn.
	 */
	protected double rangeStart = -100;
	protected double rangeEnd = -100;
	/**
	 * Each interpolator gives its trace's value at an x; paintComponent samples both at the same x
	 * to make one point of the curve.
	 */
	protected Interpolator firstSeries = new Interpolator();
	protected Interpolator secondSeries = new Interpolator();

	public void setRange(double start, double end)
	{
		rangeStart = start;
		rangeEnd = end;
		repaint();
	}

	public void setTraces(Trace th1, Trace th2)
	{
		try
		{
			// The references are stored before setTrace runs, so they hold the new traces even
			// when an interpolator throws and the repaint is skipped.
			firstTraces = th1;
			secondTraces = th2;

			firstSeries.setTrace(th1);
			secondSeries.setTrace(th2);

			repaint();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public void paintComponent(Graphics g)
	{
		try
		{
			Graphics2D g2 = (Graphics2D)g;

			int width = getSize().width;
			int height = getSize().height;

			g2.setColor(Color.white);
			g2.fillRect(0, 0, width, height);

			// establish coordinate system
			g2.setColor(Color.lightGray);

			// The scan and the drawing loop share this step, so both visit the same x values.
			double step = 1;
			// Tiny seed keeps the scale division finite when every sample is zero.
			double absMax = 0.0000000001;

			// This first pass only finds the largest absolute sample so the scale keeps every
			// point inside the margins; a range of 0 to 10 with step 1 samples 11 points.
			for (double x = rangeStart; x <= rangeEnd; x += step)
			{
				float sx = 1000f * firstSeries.valueAt((float)x);
				float sy = 1000f * secondSeries.valueAt((float)x);

				absMax = Math.max(absMax, Math.max(Math.abs(sx), Math.abs(sy)));
			}

			int margin = 5;
			int cx = width / 2;
			int cy = height / 2;

			// For example, a 400x300 panel gives min(390, 290) / 2 = 145 pixels for absMax.
			double scale = Math.min(width- (2*margin), height-(2*margin)) / 2 / absMax;

			// Starting one step in lets x - step be the previous point of each segment.
			double x = rangeStart + step;
			// plot points
			g2.setColor(Color.black);

			while (x <= rangeEnd)
			{
				// The previous point is evaluated again rather than kept from the last pass, so
				// each interior x is interpolated twice per paint.
				int sxPrev = (int) (scale * (1000f * firstSeries.valueAt((float) (x-step))));
				int syPrev = (int) (scale * (1000f * secondSeries.valueAt((float) (x-step))));
				int sx = (int) (scale * (1000f * firstSeries.valueAt((float)x)));
				int sy = (int) (scale * (1000f * secondSeries.valueAt((float)x)));

				// Y is subtracted because screen y grows downward.
				g.drawLine(cx + sxPrev, cy - syPrev, cx + sx, cy - sy);

				x += step;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
