/*
 * Holds a layered refraction model in parallel arrays indexed by layer or refractor, and derives
 * thicknesses, interface depths, crossover distances and a fitted top-layer velocity from
 * refractor delay times and velocities. Each per-layer step uses computeBranchSlope, so velocities
 * must increase with depth. maxBranch sets how many refractors are used and must lie between 1 and
 * 9 for the array methods; compute sets it from layerCount. computeInterfaceDepths runs
 * computeAllThicknesses, which fills layerThicknesses and then crossoverDistances, and
 * fitFirstVelocity calls it repeatedly while changing velocities[0]. setModel fills a separate
 * single-layer set of fields.
 */
package com.BrasaLin.refraction;

import com.PecosCore.util.ErrorLogger;

public class LayerModel
{
	public int maxBranch = 0;
	public double baseElevation = 0.0;
	public double referenceDepth = 0.0;
	public double[] refractorDelays = new double[10];
	public double[] velocities = new double[10];
	public double[] interfaceDepths = new double[10];
	public double[] layerThicknesses = new double[10];
	public double[] crossoverDistances = new double[10];
	public double criticalAngle;
	public double delayTime;
	public double velocity1;
	public double velocity2;
	public double thickness;
	public double intercept;
	public int layerCount = 0;
	public double[] elevations = new double[10];
	public double[] delayTimes = new double[10];
	public double[] thicknesses = new double[10];

	/**
	 * From the surface elevation elevations[0], the delay times (ms) of refractors 1..layerCount and
	 * the velocities 0..layerCount, finds the thickness of each layer above a refractor and each
	 * refractor's elevation. A refractor's delay time is the sum over the layers above it of
	 * thickness times branch slope, solved top-down for the lowest layer.
	 */
	public void compute() throws Exception
	{
		try
		{
			// computeBranchSlope checks layers against maxBranch, so maxBranch must be set before
			// the loop.
			maxBranch = layerCount;
			for (int n = 1; n <= layerCount; n++)
			{
				// Delays are stored in ms, and 0.001 converts them to seconds before the shallower
				// layers' share is removed.
				double t = 0.001 * delayTimes[n];
				for (int m = 0; m < n - 1; m++)
				{
					t -= thicknesses[m] * computeBranchSlope(m, n);
				}
				thicknesses[n - 1] = t / computeBranchSlope(n - 1, n);
				elevations[n] = elevations[n - 1] - thicknesses[n - 1];
			}
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			throw e;
		}
	}

	public void setModel(double delayTime, double velocity1, double velocity2)
	{
		try
		{
			// Floors: delay at least 0.1, velocity1 at least 10, velocity2 at least 10 above
			// velocity1, so asin gets a ratio below 1 and the root stays positive.
			this.delayTime = Math.max(delayTime, 0.1);
			this.velocity1 = Math.max(velocity1, 10);
			this.velocity2 = Math.max(velocity2, this.velocity1 + 10);
			this.criticalAngle = Math.asin(this.velocity1 / this.velocity2);
			// Example: delay 10 ms, velocities 1000 and 2000 give 0.01 × 2000000 / 1732 ≈ 11.5;
			// criticalAngle is asin(0.5), 30 degrees, so intercept ≈ 11.5 × 0.577 ≈ 6.7.
			this.thickness = 0.001 * this.delayTime * (this.velocity1 * this.velocity2) / Math.sqrt(this.velocity2 * this.velocity2 - this.velocity1 * this.velocity1);
			this.intercept = this.thickness * Math.tan(this.criticalAngle);
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

	public double computeTotalDelay(int layer) throws Exception
	{
		try
		{
			// Layer must lie in 1..maxBranch; a failure is logged here and rethrown to the caller.
			if ((maxBranch < 1) || (maxBranch >= refractorDelays.length) || (layer < 1) || (layer > maxBranch))
			{
				throw new Exception("Funky layer, MaxBranch");
			}

			double T = 0.0;

			for (int n = 0; n < layer; n++)
			{
				T += layerThicknesses[n] * computeBranchSlope(n, layer);
			}
			// T is in seconds; multiplying by 1000 returns ms, like the stored delays.
			return (1000.0 * T);
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			throw e;
		}
	}

	public double computeBranchSlope(int layer1, int layer2) throws Exception
	{
		try
		{
			if ((maxBranch < 1) || (maxBranch >= refractorDelays.length) || (layer1 < 0) || (layer1 >= layer2) || (layer2 > maxBranch))
			{
				throw new Exception("Funky layer, MaxBranch");
			}

			double V1 = velocities[layer1];
			double V2 = velocities[layer2];

			if (V2 <= V1)
			{
				throw new Exception("Velocity[layer1] >= Velocity[layer2]");
			}

			// Example: V1 1000 and V2 2000 give 1732 / 2000000 ≈ 0.000866 seconds of delay per
			// unit of thickness.
			return (Math.sqrt(V2 * V2 - V1 * V1) / (V2 * V1));
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			throw e;
		}
	}

	/**
	 * Uses the thicknesses of all shallower layers, so it must run in increasing layer order, as
	 * computeAllThicknesses does. Layer 0 comes from refractorDelays[1] alone.
	 */
	public double computeLayerThickness(int layer) throws Exception
	{
		try
		{
			if ((maxBranch < 1) || (maxBranch >= refractorDelays.length) || (layer >= maxBranch) || (layer < 0))
			{
				throw new Exception("Funky layer, MaxBranch");
			}

			if (layer == 0)
			{
				// refractorDelays[1] is the first refractor's delay in ms, converted to seconds.
				layerThicknesses[0] = 0.001 * refractorDelays[1] / computeBranchSlope(0, 1);
				return layerThicknesses[0];
			}

			double Temp = 0.0;
			for (int n = 0; n < layer; n++)
			{
				double Slope = computeBranchSlope(n, layer + 1);
				// Temp collects, in ms, the delay that the shallower layers add at refractor
				// layer+1.
				Temp += 1000.0 * layerThicknesses[n] * Slope;
			}

			double slope = computeBranchSlope(layer, layer + 1);
			double crossover = refractorDelays[(layer + 1)] - Temp;
			layerThicknesses[layer] = 0.001 * crossover / slope;
			// A remainder that is negative or tiny is floored to 0.1, so deeper layers never
			// divide into a zero or negative thickness.
			layerThicknesses[layer] = Math.max(layerThicknesses[layer], 0.1);
			return layerThicknesses[layer];
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			throw e;
		}
	}

	public void computeAllThicknesses() throws Exception
	{
		try
		{
			if ((maxBranch < 1) || (maxBranch >= refractorDelays.length))
			{
				throw new Exception("MaxBranch < 1");
			}

			for (int n = 0; n < maxBranch; ++n)
			{
				// computeLayerThickness already stores its result, so this assignment writes the
				// same value again.
				layerThicknesses[n] = computeLayerThickness(n);
			}

			computeCrossoverDistances();
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			throw e;
		}
	}

	public void computeCrossoverDistances() throws Exception
	{
		try
		{
			if ((maxBranch < 1) || (maxBranch >= refractorDelays.length))
			{
				throw new Exception("MaxBranch < 1");
			}

			double Temp = 0.0;

			// Twice the delay over the slowness difference; 0.002 is the factor 2 times the
			// ms-to-seconds 0.001. Example: 10 ms with 1000 and 2000 gives 0.02 / 0.0005 = 40.
			crossoverDistances[0] = 0.002 * refractorDelays[1] / (1.0 / velocities[0] - 1.0 / velocities[1]);

			for (int n = 1; n < maxBranch; ++n)
			{
				crossoverDistances[n] = 0.002 * (refractorDelays[(n + 1)] - refractorDelays[n]) / (1.0 / velocities[n] - 1.0 / velocities[(n + 1)]);
			}
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			throw e;
		}
	}

	public void computeInterfaceDepths() throws Exception
	{
		try
		{
			if ((maxBranch < 1) || (maxBranch >= refractorDelays.length))
			{
				throw new Exception("MaxBranch < 1");
			}

			computeAllThicknesses();

			for (int n = 1; n <= maxBranch; ++n)
			{
				// Depths step down from interfaceDepths[0], which must already hold the surface
				// value.
				interfaceDepths[n] = interfaceDepths[(n - 1)] - layerThicknesses[(n - 1)];
			}
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			throw e;
		}
	}

	public void fitFirstVelocity(int refractor) throws Exception
	{
		try
		{
			if ((maxBranch < 1) || (maxBranch >= refractorDelays.length))
			{
				throw new Exception("MaxBranch < 1");
			}
			if ((refractor < 1) || (refractor > maxBranch))
			{
				throw new Exception("((refractor < 1) || (refractor > MaxBranch))");
			}

			// The target is read once, before the search overwrites interfaceDepths.
			double targetDepth = interfaceDepths[refractor];
			double minV0 = 10.0;
			double maxV0 = 0.99 * velocities[1];
			int v0sit = 20;

			// Each pass tries 21 evenly spaced V0 values. The next pass searches two steps either
			// side of the best one, so the step shrinks to at most a fifth of its size each time.
			double v0step = (maxV0 - minV0) / v0sit;

			// grid search for the V0 that best matches the target depth, narrowing the range each pass
			for (int iter = 0; iter < 5; iter++)
			{
				double bestFit = 1E100;
				double besti = 1.0;

				for (int i = 0; i <= v0sit; i++)
				{
					velocities[0] = minV0 + i * v0step;
					computeInterfaceDepths();

					double pFit = Math.abs(targetDepth - interfaceDepths[refractor]);

					if (pFit < bestFit)
					{
						besti = velocities[0];
						bestFit = pFit;
					}
				}

				// The best V0 is kept and the depths are recomputed with it, so the arrays end up
				// matching the final choice.
				velocities[0] = besti;
				computeInterfaceDepths();
				minV0 = Math.max(10, besti - 2 * v0step);
				maxV0 = Math.min(0.99 * velocities[1], besti + 2 * v0step);

				v0step = (maxV0 - minV0) / v0sit;
			}
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			throw e;
		}
	}

	public void validate() throws Exception
	{
		try
		{
			if ((maxBranch < 1) || (maxBranch >= refractorDelays.length))
			{
				throw new Exception("MaxBranch < 1");
			}
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			throw e;
		}
	}
}
