// Stand-in for the PecosCore library's RayPath (a vertical section of model properties along a line: positions, interpolation weights, and property samples), written from its callers in this program.
package com.PecosCore.Data.grid;

import java.util.HashMap;

public class RayPath
{
	public int count;
	public double[] positionsX = new double[0], positionsY = new double[0];
	public int[] xLowerIndex, xUpperIndex, yLowerIndex, yUpperIndex;
	public float[] xLowerWeight, xUpperWeight, yLowerWeight, yUpperWeight;
	protected double spacing = 25, length;
	protected int sampleCount = 1;
	protected HashMap<String, float[][]> properties = new HashMap<>();

	public void setSpacing(double spacing) { this.spacing = spacing; }

	public double getSpacing() { return spacing; }

	public void setSampleCount(int sampleCount) { this.sampleCount = sampleCount; }

	public int getSampleCount() { return sampleCount; }

	/** Positions every spacing from start to end (both included); the property samples are dropped. */
	public void setEndpoints(double startX, double startY, double endX, double endY)
	{
		length = Math.hypot(endX - startX, endY - startY);
		count = 2 + (int) (length / spacing);
		positionsX = new double[count];
		positionsY = new double[count];
		for (int i = 0; i < count; i++)
		{
			double f = (double) i / (count - 1);
			positionsX[i] = startX + f * (endX - startX);
			positionsY[i] = startY + f * (endY - startY);
		}
		xLowerIndex = new int[count]; xUpperIndex = new int[count]; yLowerIndex = new int[count]; yUpperIndex = new int[count];
		xLowerWeight = new float[count]; xUpperWeight = new float[count]; yLowerWeight = new float[count]; yUpperWeight = new float[count];
		properties.clear();
	}

	public double getHorizontalDistance() { return length; }

	/** The named property, [position][sample], created at the current size when new. */
	public float[][] getProperty(String name)
	{
		return properties.computeIfAbsent(name, n -> new float[count][sampleCount]);
	}
}
