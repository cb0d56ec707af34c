// Stand-in for the PecosCore library's AngleRange (directions between two angles, optionally also the opposite directions), written from its callers in this program.
package com.PecosCore.geometry;

public class AngleRange
{
	protected double min = 0, max = 2 * Math.PI;
	protected boolean symmetric = false;

	/** Radians, counterclockwise from min to max; symmetric also takes the range turned by half a circle. */
	public void set(double min, double max, boolean symmetric)
	{
		this.min = min;
		this.max = max;
		this.symmetric = symmetric;
	}

	public boolean contains(double angle)
	{
		return within(angle) || (symmetric && within(angle + Math.PI));
	}

	protected boolean within(double angle)
	{
		if (max - min >= 2 * Math.PI) return true;
		double width = (max - min) % (2 * Math.PI), d = (angle - min) % (2 * Math.PI);
		if (width < 0) width += 2 * Math.PI;
		if (d < 0) d += 2 * Math.PI;
		return d <= width;
	}
}
