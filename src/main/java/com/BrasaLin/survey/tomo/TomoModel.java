package com.BrasaLin.survey.tomo;

import com.PecosCore.collections.SpatialGrid;
import com.BrasaLin.survey.tomo.vns.ModelGrid;

/**
 * The eikonal 3-D tomography model: a model grid with evenly spaced levels, whose start can be
 * filled from the delay-time models picked in the interactive window.
 */
public class TomoModel extends ModelGrid
{
	/** Sums of the residuals added for one shot or receiver; complete makes their average the delay. */
	public static class Accumulator extends Residual
	{
		public double primarySum, secondarySum, average;

		public Accumulator(int id) { super(id); }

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

	/** Percent of the update that nodes on the border of the grid take in smoothModel. */
	public int borderPercent = 100;

	/**
	 * Prepares the pending update: each node's slowness change is averaged with those of the nodes
	 * within radius on its level (the others weighing neighbourWeight against its 1), nodes within
	 * anchorBorder of the grid's edge keep borderPercent percent of it divided by borderFactor,
	 * and the change is limited so the new slowness stays within lowerLimit..upperLimit times the
	 * old. The iteration counts are not used.
	 */
	public void smoothModel(int radius, int anchorBorder, float upperLimit, float lowerLimit, float neighbourWeight, int iterations, int iteration, float borderFactor)
	{
		if (updateSum == null)
			return;
		int nz = depths.length;
		float[][][] change = new float[inlineCount][crosslineCount][nz];
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < nz; k++)
				{
					double sum = 0, weight = 0;
					for (int a = Math.max(0, i - radius); a <= Math.min(inlineCount - 1, i + radius); a++)
						for (int b = Math.max(0, j - radius); b <= Math.min(crosslineCount - 1, j + radius); b++)
							if (updateWeight[a][b][k] > 0)
							{
								double w = (a == i && b == j) ? 1 : neighbourWeight;
								sum += w * updateSum[a][b][k] / updateWeight[a][b][k];
								weight += w;
							}
					if (weight <= 0)
						continue;
					double c = sum / weight;
					if (i < anchorBorder || j < anchorBorder || i >= inlineCount - anchorBorder || j >= crosslineCount - anchorBorder)
						c *= borderPercent / (100.0 * borderFactor);
					double s = slowness[i][j][k];
					change[i][j][k] = (float)(Math.max(lowerLimit * s, Math.min(upperLimit * s, s + c)) - s);
				}
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < nz; k++)
				{
					updateSum[i][j][k] = change[i][j][k];
					updateWeight[i][j][k] = change[i][j][k] != 0 ? 1 : 0;
				}
	}

	/** Multiplies every cell's slowness by factor. */
	public void scale(float factor)
	{
		for (float[][] plane : slowness)
			for (float[] column : plane)
				for (int k = 0; k < column.length; k++)
					column[k] *= factor;
	}

	/** Ends a batch update: each station's averaged residual becomes its delay. */
	public void complete()
	{
		for (SpatialGrid<? extends Residual> residuals : java.util.List.of(shotResiduals, receiverResiduals))
			for (Residual residual : residuals.values())
				if (residual instanceof Accumulator)
					residual.delay = ((Accumulator) residual).average;
		finalized = true;
	}

	/** The residuals as computed, kept by convertResidualsToZeroMean for restoreResiduals. */
	protected java.util.Map<Residual, Double> computedDelays = new java.util.IdentityHashMap<Residual, Double>();

	/** Shifts the shot residuals and the receiver residuals, each set apart, to a zero mean. */
	public void convertResidualsToZeroMean()
	{
		for (SpatialGrid<? extends Residual> residuals : java.util.List.of(shotResiduals, receiverResiduals))
		{
			double sum = 0;
			int n = 0;
			for (Residual residual : residuals.values())
			{
				computedDelays.putIfAbsent(residual, residual.delay);
				sum += residual.delay;
				n++;
			}
			for (Residual residual : residuals.values())
				residual.delay -= sum / n;
		}
	}

	/** Puts back the residuals as computed, before any convertResidualsToZeroMean. */
	public void restoreResiduals()
	{
		for (java.util.Map.Entry<Residual, Double> e : computedDelays.entrySet())
			e.getKey().delay = e.getValue();
		computedDelays.clear();
	}
}
