// Stand-in for the PecosCore library's AzimuthFilter (accepts directions within an arc, optionally also the opposite arc), written from its callers in this program.
package com.PecosCore.Filters;

public class AzimuthFilter
{
	protected double start = 0, width = 2 * Math.PI;
	protected boolean mirrored = false;

	/** The accepted arc runs from start through start + width (radians, counterclockwise); mirrored also accepts the opposite arc. */
	public void configure(double start, double width, boolean mirrored)
	{
		this.start = start;
		this.width = width;
		this.mirrored = mirrored;
	}

	public boolean accepts(double angle)
	{
		return within(angle) || (mirrored && within(angle + Math.PI));
	}

	protected boolean within(double angle)
	{
		double d = (angle - start) % (2 * Math.PI);
		if (d < 0) d += 2 * Math.PI;
		return d <= width;
	}
}
