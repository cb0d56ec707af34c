// Stand-in for the PecosCore library's GridSection (a vertical section along a line sampled in traces and depths, with the model interpolation weights of each), written from its callers in this program.
package com.PecosCore.Data.grid;

import java.util.HashMap;

public class GridSection
{
	public int numTraces;
	public double[] traceX = new double[0], traceY = new double[0];
	public int[] xLower, xUpper, yLower, yUpper, zLower, zUpper;
	public float[] xLowerWeight, xUpperWeight, yLowerWeight, yUpperWeight, zLowerWeight, zUpperWeight;
	protected double traceSpacing = 25, depthStep = 10;
	protected boolean uniformSampling = true;
	protected int numSamples;
	protected HashMap<String, float[][]> data = new HashMap<>();

	public boolean isUniformSampling() { return uniformSampling; }

	public double getTraceSpacing() { return traceSpacing; }

	public double getDepthStep() { return depthStep; }

	public void setSampling(double traceSpacing, double depthStep)
	{
		this.traceSpacing = traceSpacing;
		this.depthStep = depthStep;
	}

	public int getNumSamples() { return numSamples; }

	public void setNumSamples(int numSamples)
	{
		this.numSamples = numSamples;
		zLower = new int[numSamples]; zUpper = new int[numSamples];
		zLowerWeight = new float[numSamples]; zUpperWeight = new float[numSamples];
		data.clear();
	}

	/** Traces every trace spacing from start to end (both included); the data are dropped. */
	public void setEndpoints(double startX, double startY, double endX, double endY)
	{
		numTraces = 2 + (int) (Math.hypot(endX - startX, endY - startY) / traceSpacing + 1e-9);
		traceX = new double[numTraces];
		traceY = new double[numTraces];
		for (int i = 0; i < numTraces; i++)
		{
			double f = (double) i / (numTraces - 1);
			traceX[i] = startX + f * (endX - startX);
			traceY[i] = startY + f * (endY - startY);
		}
		xLower = new int[numTraces]; xUpper = new int[numTraces]; yLower = new int[numTraces]; yUpper = new int[numTraces];
		xLowerWeight = new float[numTraces]; xUpperWeight = new float[numTraces]; yLowerWeight = new float[numTraces]; yUpperWeight = new float[numTraces];
		data.clear();
	}

	/** The named field, [trace][sample], created at the current size when new. */
	public float[][] getData(String name)
	{
		return data.computeIfAbsent(name, n -> new float[numTraces][numSamples]);
	}
}
