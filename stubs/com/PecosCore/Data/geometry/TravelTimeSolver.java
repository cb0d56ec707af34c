// Stand-in for the PecosCore library's TravelTimeSolver (travel time along a straight ray through a section of anisotropic velocities), written from its callers in this program.
package com.PecosCore.Data.geometry;

import com.PecosCore.Data.grid.RayPath;

public class TravelTimeSolver
{
	protected double travelTime;

	/** Seconds, for the last trace. */
	public double getTravelTime() { return travelTime; }

	/** Straight ray from depth a at the start of the section to depth b at its end, speed = phase velocity at the ray angle: sqrt(cos^2 Vh^2 + sin^2 Vz^2). */
	public void traceByPhaseAngle(RayPath ray, double a, double b) { trace(ray, a, b, false); }

	/** The same ray with the elliptical group velocity: 1 / sqrt(cos^2 / Vh^2 + sin^2 / Vz^2). */
	public void traceElliptical(RayPath ray, double a, double b) { trace(ray, a, b, true); }

	protected void trace(RayPath ray, double a, double b, boolean group)
	{
		float[][] vz = ray.getProperty("VelocityZ"), vh = ray.getProperty("VelocityH");
		double h = ray.getHorizontalDistance(), angle = Math.atan2(a - b, h);
		double c2 = Math.cos(angle) * Math.cos(angle), s2 = Math.sin(angle) * Math.sin(angle);
		int steps = 4 * Math.max(1, ray.count);
		double ds = Math.hypot(h, a - b) / steps;
		travelTime = 0;
		for (int i = 0; i < steps; i++)
		{
			double f = (i + 0.5) / steps;
			double pos = f * (ray.count - 1), k = (a + f * (b - a)) / ray.getSpacing();
			double z = sample(vz, pos, k), x = sample(vh, pos, k);
			double v = group ? 1 / Math.sqrt(c2 / (x * x) + s2 / (z * z)) : Math.sqrt(c2 * x * x + s2 * z * z);
			travelTime += ds / v;
		}
	}

	// Bilinear in position along the section and sample down it, clamped to the section.
	protected static double sample(float[][] p, double pos, double k)
	{
		int i = Math.max(0, Math.min(p.length - 2, (int) pos)), j = Math.max(0, Math.min(p[0].length - 2, (int) k));
		double u = Math.max(0, Math.min(1, pos - i)), w = Math.max(0, Math.min(1, k - j));
		return (1 - u) * ((1 - w) * p[i][j] + w * p[i][j + 1]) + u * ((1 - w) * p[i + 1][j] + w * p[i + 1][j + 1]);
	}
}
