/*
 * A lookup by value turns the value into a bin index over the min/max range, bumps that bin's
 * counter and returns its color, so reset must be called before painting to restart the histogram.
 * Palettes are built by spread, which blends a few anchor colors across the whole table, and range
 * and palette changes repaint the owning widget.
 */
package com.BrasaLin.Windows.Java2D;

import com.PecosCore.util.ErrorLogger;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Maps values in a min/max range onto a table of colors. Each lookup by value also counts the
 * value into the bin of its color, so the scale doubles as the histogram of what was painted
 * since the last reset. Dead segments are fractions of the range whose values are not drawn.
 */
public class ColorScale
{
	/**
	 * Start and end are fractions of the range, 0 at min and 1 at max.
	 */
	public static class Segment
	{
		public double start, end;
		public Segment(double start, double end) {this.start = start; this.end = end;}
	}

	protected Color[] colors;
	protected int[] counts;
	protected double min = 0.0, max = 1.0;
	protected boolean locked = false;
	protected ArrayList<Segment> deadSegments = new ArrayList<Segment>();
	protected JComponent owner;

	public ColorScale(int colorCount)
	{
		// At least two colors, since spread divides by the count minus one.
		colors = new Color[Math.max(colorCount, 2)];
		counts = new int[colors.length];
		setDefaultColors();
	}

	public int getColorCount()
	{return colors.length;}

	public Color getColor(int index)
	{return colors[Math.max(0, Math.min(colors.length-1, index))];}

	public void setColor(int index, Color color)
	{
		if (index >= 0 && index < colors.length)
			colors[index] = color;
	}

	/**
	 * Values below min take the first color and values above max the last.
	 */
	public Color getColor(double value)
	{
		// With range 0..1 and 5 colors, 0.5 gives 2.5 and bin 2, and 1.0 gives 5, clamped to bin
		// 4; NaN casts to 0, so it lands in bin 0.
		int bin = (int)((value - min) / (max - min) * colors.length);
		bin = Math.max(0, Math.min(colors.length-1, bin));
		// Clamped values are counted too, so out-of-range data piles up in the end bins.
		counts[bin]++;
		return colors[bin];
	}

	/**
	 * True for a value inside the range and outside every dead segment.
	 */
	public boolean contains(double value)
	{
		// The bounds test accepts min above max; dead segment ends count as dead.
		if (value < Math.min(min, max) || value > Math.max(min, max))
			return false;
		double f = (value - min) / (max - min);
		for (Segment s : deadSegments)
		{
			if (f >= s.start && f <= s.end)
				return false;
		}
		return true;
	}

	public double getMin()
	{return min;}

	public double getMax()
	{return max;}

	/**
	 * A locked scale keeps its range; unlock, set and lock again to change it by hand.
	 */
	public void setRange(double min, double max)
	{
		if (locked)
			return;
		this.min = min;
		// Equal bounds are widened by one, e.g. setRange(3, 3) gives 3..4, so the divisions by max
		// - min never divide by zero.
		this.max = (max == min) ? min + 1.0 : max;
		repaintOwner();
	}

	public void setLocked(boolean locked)
	{this.locked = locked;}

	/**
	 * Clears the histogram counts before a new image is painted.
	 */
	public void reset()
	{java.util.Arrays.fill(counts, 0);}

	public int getBinCount()
	{return counts.length;}

	/**
	 * No clamping here: a bin outside 0..getBinCount()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public int getCount(int bin)
	{return counts[bin];}

	public int getMaxCount()
	{
		int m = 0;
		for (int c : counts)
			m = Math.max(m, c);
		return m;
	}

	public void addDeadSegment(double start, double end)
	{deadSegments.add(new Segment(start, end));}

	/**
	 * Returns the live list, so changes by the caller change the scale.
	 */
	public ArrayList<Segment> getDeadSegments()
	{return deadSegments;}

	public void clearDeadSegments()
	{deadSegments.clear();}

	/**
	 * The widget that shows this scale is repainted when the range changes.
	 */
	public void setOwner(JComponent owner)
	{this.owner = owner;}

	protected void repaintOwner()
	{
		if (owner != null)
			owner.repaint();
	}

	/**
	 * Blends the colors strictly between k1 and k2 from the colors at k1 and k2.
	 */
	public void interpolate(int k1, int k2)
	{
		try
		{
			// Indices are clamped when read and ignored when written out of range; no repaint
			// follows.
			Color c1 = getColor(k1), c2 = getColor(k2);
			for (int k = k1+1; k < k2; ++k)
				setColor(k, blend(c1, c2, (k - k1) / (double)(k2 - k1)));
		} catch (Exception e)
		{ErrorLogger.log(e);}
	}

	protected static Color blend(Color c1, Color c2, double f)
	{
		// f between 0 and 1 keeps each component in 0..255; beyond that the Color constructor
		// throws IllegalArgumentException.
		return new Color((int)Math.round(c1.getRed() + f*(c2.getRed()-c1.getRed())),
				(int)Math.round(c1.getGreen() + f*(c2.getGreen()-c1.getGreen())),
				(int)Math.round(c1.getBlue() + f*(c2.getBlue()-c1.getBlue())));
	}

	/**
	 * Spreads the given anchor colors evenly over the table.
	 */
	protected void spread(Color... anchors)
	{
		int n = colors.length;
		for (int k = 0; k < n; ++k)
		{
			// With 5 colors and 3 anchors, p runs 0, 0.5, 1, 1.5, 2; at the last entry a is held
			// at 1 so anchors[a+1] stays in range and the blend with f 1 gives the last anchor. At
			// least two anchors are needed.
			double p = k * (anchors.length - 1) / (double)(n - 1);
			int a = Math.min((int)p, anchors.length - 2);
			colors[k] = blend(anchors[a], anchors[a+1], p - a);
		}
		repaintOwner();
	}

	public void setColors(Color low, Color middle, Color high)
	{spread(low, middle, high);}

	public void setDefaultColors()
	{spread(Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED);}

	public void setHeat()
	{spread(Color.BLACK, Color.RED, Color.ORANGE, Color.YELLOW, Color.WHITE);}

	public void setGrey()
	{spread(Color.BLACK, Color.WHITE);}

	public void setWgc()
	{spread(Color.WHITE, Color.GREEN, Color.CYAN);}

	public void setRedWhiteBlue()
	{spread(Color.RED, Color.WHITE, Color.BLUE);}

	public void setGrayCyanYellow()
	{spread(Color.GRAY, Color.CYAN, Color.YELLOW);}

	public void setAnisotropic()
	{spread(Color.BLUE, Color.WHITE, Color.RED, Color.YELLOW);}

	public void setMonotonicLightness()
	{spread(new Color(20, 0, 60), new Color(120, 40, 120), new Color(220, 120, 80), new Color(255, 240, 200));}

	public void setReversedRainbow()
	{spread(Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA);}

	public void setWhiteGrayRedYellow()
	{spread(Color.WHITE, Color.GRAY, Color.RED, Color.YELLOW);}
}
