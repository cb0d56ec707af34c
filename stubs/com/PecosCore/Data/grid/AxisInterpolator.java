// Stand-in for the PecosCore library's AxisInterpolator (the two bracketing nodes and linear weights of a position on one grid axis), written from its callers in this program.
package com.PecosCore.Data.grid;

public class AxisInterpolator
{
	public int lowerIndex, upperIndex;
	public float lowerWeight = 1, upperWeight;

	/** For a position on an axis of count nodes spanning 0..extent; positions outside are clamped to the ends. */
	public void update(double position, double extent, double inverseSpacing, int count)
	{
		double p = Math.max(0, Math.min(extent, position)) * inverseSpacing;
		lowerIndex = Math.max(0, Math.min(count - 2, (int) p));
		upperIndex = Math.min(lowerIndex + 1, count - 1);
		upperWeight = (float) Math.max(0, Math.min(1, p - lowerIndex));
		lowerWeight = 1 - upperWeight;
	}
}
