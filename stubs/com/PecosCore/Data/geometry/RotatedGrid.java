// Stand-in for the PecosCore library's RotatedGrid (statistics of points in a rotated, recentred frame, used to fit a grid rotation), written from its callers in this program.
package com.PecosCore.Data.geometry;

public class RotatedGrid
{
	/** Weighted mean and variance of the samples added since resetSums. */
	public static class Stats
	{
		protected double sumW, sumWX, sumWX2;

		public void add(double value, double weight)
		{
			sumW += weight;
			sumWX += weight * value;
			sumWX2 += weight * value * value;
		}

		public double getMean() { return sumW > 0 ? sumWX / sumW : 0; }

		public double getVariance() { return sumW > 0 ? Math.max(0, sumWX2 / sumW - getMean() * getMean()) : 0; }
	}

	public Stats statsX = new Stats(), statsY = new Stats();
	/** Set by computeGridPosition. */
	public double gridX, gridY;
	protected double centerX, centerY, rotation;

	public void setCenter(double x, double y)
	{
		centerX = x;
		centerY = y;
	}

	public void setRotation(double radians) { rotation = radians; }

	public void resetSums()
	{
		statsX = new Stats();
		statsY = new Stats();
	}

	/** Adds the point, turned by -rotation about the origin; sigma widens each sample's weight (1 / (1 + sigma^2)). */
	public void addSample(double x, double y, double sigma)
	{
		double c = Math.cos(rotation), s = Math.sin(rotation), w = 1 / (1 + sigma * sigma);
		statsX.add(c * x + s * y, w);
		statsY.add(c * y - s * x, w);
	}

	/** The point in the grid frame: turned by -rotation, relative to the center. */
	public void computeGridPosition(double x, double y)
	{
		double c = Math.cos(rotation), s = Math.sin(rotation), dx = x - centerX, dy = y - centerY;
		gridX = c * dx + s * dy;
		gridY = c * dy - s * dx;
	}
}
