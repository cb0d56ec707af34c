// Stand-in for the PecosCore library's Extent (the smallest and largest of the values it was given), written from its callers in this program.
package com.PecosCore.util;

public class Extent
{
	protected double min = Double.POSITIVE_INFINITY;
	protected double max = Double.NEGATIVE_INFINITY;

	/** Forgets every value: the extent is empty again. */
	public void reset()
	{
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
	}

	/** Widens the extent to hold the value; NaN is left out. */
	public void include(double value)
	{
		if (Double.isNaN(value)) return;
		if (value < min) min = value;
		if (value > max) max = value;
	}

	public void include(double[] values)
	{
		if (values != null) for (double value : values) include(value);
	}

	public void include(Extent other)
	{
		if (other == null || !other.isValid()) return;
		include(other.min);
		include(other.max);
	}

	/** Prints the extent under the caller's label: a trace of the range where it was read. */
	public void include(String label)
	{
		System.out.println(label + ": " + min + " to " + max);
	}

	/** Takes the other extent's values in place of its own. */
	public void set(Extent other)
	{
		min = other.min;
		max = other.max;
	}

	/** Widens both ends by that percentage of the range (a margin about the values it holds). */
	public void expand(double percent)
	{
		if (!isValid()) return;
		double margin = getRange() * percent / 100.0;
		min -= margin;
		max += margin;
	}

	/** Widens the extent about its middle until it spans at least that much. */
	public void ensureMinimumSpan(double span)
	{
		if (!isValid() || getRange() >= span) return;
		double middle = (min + max) / 2.0;
		min = middle - span / 2.0;
		max = middle + span / 2.0;
	}

	/** Moves both ends outwards to whole multiples of the interval. */
	public void setInterval(double interval)
	{
		if (!isValid() || interval <= 0) return;
		min = Math.floor(min / interval) * interval;
		max = Math.ceil(max / interval) * interval;
	}

	/** True once it holds a value. */
	public boolean isValid() { return min <= max; }

	public double getMin() { return min; }

	public double getMax() { return max; }

	public double getRange() { return isValid() ? max - min : 0.0; }
}
