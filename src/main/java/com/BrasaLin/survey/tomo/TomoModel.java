package com.BrasaLin.survey.tomo;

import com.BrasaLin.survey.tomo.vns.ModelGrid;

/**
 * The eikonal 3-D tomography model: a model grid with evenly spaced levels, whose start can be
 * filled from the delay-time models picked in the interactive window.
 */
public class TomoModel extends ModelGrid
{
	/** Sums of the values added for one shot or receiver. */
	public static class Accumulator
	{
		public int id;
		public int count;
		public double primarySum, secondarySum, average;

		public Accumulator(int id) { this.id = id; }

		public void add(float value)
		{
			primarySum += value;
			secondarySum += value * value;
			count++;
		}
	}

	/** How picked delay-time models are read: 0 by depth below the ground, 1 by elevation; -1 not used. */
	protected int interpolationMethod = -1;

	public TomoModel(String name)
	{
		super(name);
	}

	/** Levels every spacingV from the surface down to deepestDepth, nodes spacingH apart. */
	public TomoModel(double angle, double deepestDepth, double spacingH, double spacingV, boolean isFinal, boolean isMarine, double waterVelocity)
	{
		super(angle, spacingH, evenDepths(deepestDepth, spacingV), isFinal, isMarine, waterVelocity);
	}

	public TomoModel(double angle, double spacing, float[] depths, boolean finalized, boolean marine, double waterVelocity)
	{
		super(angle, spacing, depths, finalized, marine, waterVelocity);
	}

	/** A copy of the base model, its cells included. */
	public TomoModel(TomoModel base)
	{
		name = base.name;
		angle = base.angle;
		originU = base.originU;
		originV = base.originV;
		spacing = base.spacing;
		depths = base.depths.clone();
		inlineCount = base.inlineCount;
		crosslineCount = base.crosslineCount;
		marine = base.marine;
		waterVelocity = base.waterVelocity;
		finalized = base.finalized;
		surface = new float[inlineCount][];
		slowness = new float[inlineCount][crosslineCount][];
		for (int i = 0; i < inlineCount; i++)
		{
			surface[i] = base.surface[i].clone();
			for (int j = 0; j < crosslineCount; j++)
				slowness[i][j] = base.slowness[i][j].clone();
		}
	}

	public void setInterpolationMethod(int method)
	{
		interpolationMethod = method;
	}

	/** Fills the cells from the picked delay-time models when an interpolation method is set. */
	public void updateModel()
	{
		if (interpolationMethod >= 0)
			fillFromPicks(interpolationMethod);
	}

	/** World position of the node set by setPosition: easting, northing and depth below the ground. */
	public double posX, posY, posZ;

	public void setPosition(int i, int j, int k)
	{
		posX = getX(i, j);
		posY = getY(i, j);
		posZ = depths[k];
	}

	public float[][][] getModelData() { return slowness; }

	/** Ground elevation over each node column. */
	public float[][] getGridValues() { return surface; }

	/** Working volumes of the smoothing filters, the size of the model. */
	protected float[][][] prior, weight, smoothed;

	public float[][][] getOutputData()
	{
		if (prior == null)
			prior = new float[inlineCount][crosslineCount][depths.length];
		return prior;
	}

	public float[][][] getWeightData()
	{
		if (weight == null)
			weight = new float[inlineCount][crosslineCount][depths.length];
		return weight;
	}

	public float[][][] getSmoothed()
	{
		if (smoothed == null)
			smoothed = new float[inlineCount][crosslineCount][depths.length];
		return smoothed;
	}

	/** Ray length through each node over all applied updates. */
	protected float[][][] observed;

	public float[][][] getInputData()
	{
		if (observed == null)
			observed = new float[inlineCount][crosslineCount][depths.length];
		return observed;
	}

	@Override
	public void applyUpdate(float maxDepth)
	{
		if (updateWeight != null)
			for (int i = 0; i < inlineCount; i++)
				for (int j = 0; j < crosslineCount; j++)
					for (int k = 0; k < depths.length; k++)
						getInputData()[i][j][k] += updateWeight[i][j][k];
		super.applyUpdate(maxDepth);
	}

	/** Deepest level of each node column. */
	public float[][] getMaxDepth()
	{
		float[][] result = new float[inlineCount][crosslineCount];
		for (float[] row : result)
			java.util.Arrays.fill(row, depths.length - 1);
		return result;
	}

	/** Deepest level of each node column that rays have reached. */
	public float[][] getDepthLimits()
	{
		float[][] result = new float[inlineCount][crosslineCount];
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length; k++)
					if (getInputData()[i][j][k] > 0)
						result[i][j] = k;
		return result;
	}

	/** Fills cells left empty after the cells were changed, as buildModel does. */
	public void refresh()
	{
		buildModel();
	}
}
