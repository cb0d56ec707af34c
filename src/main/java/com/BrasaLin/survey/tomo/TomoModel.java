/*
 * Holds the 3-D slowness grid, with a surface elevation per node column and a depth per level, and
 * runs the update cycle around it. During an iteration, pending changes gather in updateSum and
 * updateWeight, and copies can mergeInto a main model. smoothModel turns these into limited
 * changes per node, and applyUpdate copies the ray hit counts into the input data before passing
 * the change on to the parent. Other methods set or read the cells: velocity ramps, uphole locks,
 * scaling, and resampling node columns from depth levels onto a shared elevation axis. Shot and
 * receiver delays can be averaged, shifted to zero mean and restored.
 */
package com.BrasaLin.survey.tomo;

import com.PecosCore.Data.DataTable;
import com.PecosCore.collections.SpatialGrid;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.graphics.GridMath;
import com.BrasaLin.grid2.Grid3D;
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
		/**
		 * Running sums of the values and of their squares; complete reads average as the delay.
		 */
		public double primarySum, secondarySum, average;

		public Accumulator(int id) { super(id); }

		public void add(float value)
		{
			primarySum += value;
			// The square is taken in float and then widened; e.g. a value of 3 adds 9.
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
		// Depths, surfaces and every slowness column are cloned, so changes to the copy leave the
		// base as it was; updateSum, updateWeight and hits are not assigned here.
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
		// The default of -1, or any negative method, leaves the cells as they are.
		if (interpolationMethod >= 0)
			fillFromPicks(interpolationMethod);
	}

	/** World position of the node set by setPosition: easting, northing and elevation. */
	public double posX, posY, posZ;

	public void setPosition(int i, int j, int k)
	{
		posX = getX(i, j);
		posY = getY(i, j);
		// Elevation is the column's surface minus the level's depth; e.g. surface 120 and depth 30
		// give 90.
		posZ = surface[i][j] - depths[k];
	}

	public double getWaterVelocity() { return waterVelocity; }

	/** Smooths the slowness over radius nodes across and vertical levels up and down. */
	public void smooth(int radius, int vertical)
	{
		GridMath.smooth(slowness, radius, vertical);
	}

	/**
	 * Sets the velocity of the nodes between the two elevations, inside the polygon when one is
	 * given, rising linearly from the bottom velocity to the top one.
	 */
	public void setBounds(double bottomElevation, double bottomVelocity, double topElevation, double topVelocity, ExclusionPolygon polygon)
	{
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				if (polygon == null || polygon.contains(getX(i, j), getY(i, j)))
					for (int k = 0; k < depths.length; k++)
					{
						double elevation = surface[i][j] - depths[k];
						// Both ends of the band count; nodes above or below it keep their
						// slowness.
						if (elevation < bottomElevation || elevation > topElevation)
							continue;
						// f runs from 0 at the bottom to 1 at the top; e.g. bottom 0 at 1500 and
						// top 100 at 2500 give a node at 40 a velocity of 1900, stored as
						// 1000/1900.
						double f = (elevation - bottomElevation) / (topElevation - bottomElevation);
						slowness[i][j][k] = (float)(1000.0 / (bottomVelocity + f * (topVelocity - bottomVelocity)));
					}
	}

	/** computeStatic with the intermediate datum where the model below (x, y) reaches intermediateVelocity. */
	public void applyVelocity(double x, double y, double elevation, double intermediateVelocity, double finalDatum, double replacementVelocity)
	{
		computeStatic(x, y, elevation, getValueAt(x, y, intermediateVelocity), finalDatum, replacementVelocity);
	}

	/** Elevation of the deepest node of each column that rays have passed. */
	public Grid3D getMinValidElevationGrid() throws Exception
	{
		Grid3D grid = getMaxValidDepthGrid();
		float[][] values = grid.getValues();
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				values[i][j] = surface[i][j] - values[i][j];
		return grid;
	}

	@Override
	public void applyUpdate(float maxDepth)
	{
		// Hit counts go into the input data first, so getModelTraces and getDepthLimits read this
		// iteration's ray counts; with no hits the previous input data stays.
		if (hits != null)
			for (int i = 0; i < inlineCount; i++)
				for (int j = 0; j < crosslineCount; j++)
					for (int k = 0; k < depths.length; k++)
						getInputData()[i][j][k] = hits[i][j][k];
		super.applyUpdate(maxDepth);
	}

	public double getAngle() { return angle; }

	/** A node column's values on the elevation axis: levels interpolated by depth, the top value above the ground. */
	protected float[] onElevationAxis(float[] column, int i, int j)
	{
		float[] result = new float[getVerticalCount()];
		int last = depths.length - 1;
		for (int n = 0; n < result.length; n++)
		{
			// Sample n lies at minElevation + n * verticalSpacing; its depth below this column's
			// surface sets the level pair used.
			double depth = surface[i][j] - (getMinElevation() + n * getVerticalSpacing());
			int k = 0;
			// Moves down while the next level is still shallower than the sample; it never goes
			// past the last level.
			while (k < last && depths[k + 1] < depth)
				k++;
			// f is clamped, so samples above the ground take level 0 and samples below the deepest
			// level take the last one; e.g. with depths 0 and 10, a sample 4 deep mixes 60% of
			// level 0 with 40% of level 1.
			double f = k == last ? 0 : Math.max(0, Math.min(1, (depth - depths[k]) / (depths[k + 1] - depths[k])));
			result[n] = (float)((1 - f) * column[k] + f * column[Math.min(k + 1, last)]);
		}
		return result;
	}

	/** Slowness of each node column on the elevation axis, [inline][crossline][sample]. */
	public float[][][] getVelocityTraces()
	{
		float[][][] traces = new float[inlineCount][crosslineCount][];
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				traces[i][j] = onElevationAxis(slowness[i][j], i, j);
		return traces;
	}

	/** Ray count of the nodes of each column (as of the last applyUpdate) on the elevation axis, [inline][crossline][sample]. */
	public float[][][] getModelTraces()
	{
		float[][][] traces = new float[inlineCount][crosslineCount][];
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				traces[i][j] = onElevationAxis(getInputData()[i][j], i, j);
		return traces;
	}

	/** Node column found by locate, and its ray count and slowness on the elevation axis. */
	public int rowIndex, colIndex;
	public float[] modelProfile, velocityProfile;

	/** Finds the node column nearest (x, y) and fills the profiles asked for. */
	public void locate(double x, double y, boolean withModel, boolean withVelocity)
	{
		// Projects into the grid's u and v, rounds to the nearest node and clamps, so a point
		// outside the grid gets the nearest edge column.
		rowIndex = Math.max(0, Math.min(inlineCount - 1, (int)Math.round((toU(x, y) - originU) / spacing)));
		colIndex = Math.max(0, Math.min(crosslineCount - 1, (int)Math.round((toV(x, y) - originV) / spacing)));
		// A profile that is not asked for keeps its previous value.
		if (withModel)
			modelProfile = onElevationAxis(getInputData()[rowIndex][colIndex], rowIndex, colIndex);
		if (withVelocity)
			velocityProfile = onElevationAxis(slowness[rowIndex][colIndex], rowIndex, colIndex);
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
	public float borderPercent = 100;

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
					// The window stays on the same level and is clipped to the grid, so nodes near
					// the edge average fewer neighbours.
					for (int a = Math.max(0, i - radius); a <= Math.min(inlineCount - 1, i + radius); a++)
						for (int b = Math.max(0, j - radius); b <= Math.min(crosslineCount - 1, j + radius); b++)
							if (updateWeight[a][b][k] > 0)
							{
								double w = (a == i && b == j) ? 1 : neighbourWeight;
								// Each node adds its mean change, sum over weight; e.g. own mean
								// 0.02 and one neighbour mean 0.01 at weight 0.5 give (0.02 +
								// 0.005) / 1.5, about 0.0167.
								sum += w * updateSum[a][b][k] / updateWeight[a][b][k];
								weight += w;
							}
					// A node with no data in its window keeps a zero change.
					if (weight <= 0)
						continue;
					double c = sum / weight;
					if (i < anchorBorder || j < anchorBorder || i >= inlineCount - anchorBorder || j >= crosslineCount - anchorBorder)
						c *= borderPercent / (100.0 * borderFactor);
					double s = slowness[i][j][k];
					// The new slowness is clamped to lowerLimit * s..upperLimit * s and stored as
					// a difference; e.g. s 0.5, limits 0.9 and 1.1 and change 0.1 give 0.55 - 0.5
					// = 0.05.
					change[i][j][k] = (float)(Math.max(lowerLimit * s, Math.min(upperLimit * s, s + c)) - s);
				}
		// Written back in a second pass, so the averaging above reads only the original sums;
		// nonzero changes get weight 1, so each mean is the change itself.
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < nz; k++)
				{
					updateSum[i][j][k] = change[i][j][k];
					updateWeight[i][j][k] = change[i][j][k] != 0 ? 1 : 0;
				}
	}

	/** Adds this copy's pending update to the target model's. */
	public void mergeInto(TomoModel target)
	{
		if (updateSum == null)
			return;
		// The target's buffers are created when needed, so a fresh target can take the first copy.
		if (target.updateSum == null)
			target.beginIteration();
		if (target.hits == null)
			target.resetCounts(false);
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length; k++)
				{
					target.updateSum[i][j][k] += updateSum[i][j][k];
					target.updateWeight[i][j][k] += updateWeight[i][j][k];
					if (hits != null)
						target.hits[i][j][k] += hits[i][j][k];
				}
		// This copy's hits are dropped once added, so merging it again does not add them twice;
		// its updateSum stays.
		hits = null;
		// Keeps the deepest reflector over all merged copies, which applyUpdate with arguments
		// later uses as its depth.
		target.maxReflector = Math.max(target.maxReflector, maxReflector);
	}

	/** Uphole values by name: easting, northing and value of each row of an uphole table. */
	protected java.util.Map<String, double[][]> upholes = new java.util.HashMap<String, double[][]>();

	public void loadUpholeColumn(String name, DataTable table, String xColumn, String yColumn, String valueColumn) throws Exception
	{
		// Columns are looked up once; each row keeps x, y and value in that order, which
		// applyUphole relies on.
		int x = table.getColumnIndex(xColumn), y = table.getColumnIndex(yColumn), v = table.getColumnIndex(valueColumn);
		double[][] rows = new double[table.getRowCount()][];
		for (int r = 0; r < rows.length; r++)
			rows[r] = new double[] { table.getDouble(r, x), table.getDouble(r, y), table.getDouble(r, v) };
		// Loading again under the same name replaces the earlier rows.
		upholes.put(name, rows);
	}

	/** Locks the nodes at or above the nearest uphole's elevation to that uphole's velocity. */
	public void applyUphole(String elevationName, String velocityName)
	{
		double[][] elevations = upholes.get(elevationName), velocities = upholes.get(velocityName);
		// Nothing changes unless both tables exist and the elevation table has rows.
		if (elevations == null || velocities == null || elevations.length == 0)
			return;
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
			{
				double x = getX(i, j), y = getY(i, j), best = Double.MAX_VALUE;
				int nearest = 0;
				// The nearest row is found by squared distance in the elevation table, and the
				// same row index is read from the velocity table, so both tables must list their
				// rows in the same order.
				for (int p = 0; p < elevations.length; p++)
				{
					double d2 = (elevations[p][0] - x) * (elevations[p][0] - x) + (elevations[p][1] - y) * (elevations[p][1] - y);
					if (d2 < best) { best = d2; nearest = p; }
				}
				// A non-positive velocity leaves that column unchanged.
				if (velocities[nearest][2] <= 0)
					continue;
				// Runs from the top level down and stops at the first node below the uphole
				// elevation; e.g. surface 100, uphole elevation 85 and depths 0, 10, 20 lock the
				// first two levels.
				for (int k = 0; k < depths.length && surface[i][j] - depths[k] >= elevations[nearest][2]; k++)
					slowness[i][j][k] = (float)(1000.0 / velocities[nearest][2]);
			}
	}

	/** smoothModel with these arguments, then the update applied down to the deepest node the rays reached. */
	public void applyUpdate(int radius, int anchorBorder, float upperLimit, float lowerLimit, float neighbourWeight, int iterations, int iteration, float borderFactor)
	{
		smoothModel(radius, anchorBorder, upperLimit, lowerLimit, neighbourWeight, iterations, iteration, borderFactor);
		applyUpdate(getMaxReflector());
	}

	/** Multiplies every cell's velocity by factor, as scaleVelocities does for the next model. */
	public void scale(float factor)
	{
		for (float[][] plane : slowness)
			for (float[] column : plane)
				for (int k = 0; k < column.length; k++)
					column[k] /= factor;
	}

	/** Ends a batch update: each station's averaged residual becomes its delay. */
	public void complete()
	{
		for (SpatialGrid<? extends Residual> residuals : java.util.List.of(shotResiduals, receiverResiduals))
			for (Residual residual : residuals.values())
				residual.delay = residual instanceof Accumulator ? ((Accumulator) residual).average : residual.mean;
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
				// putIfAbsent keeps the first value, so after repeated calls restoreResiduals
				// still returns the delays from before the first shift; keys are compared by
				// identity.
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
		// Cleared so that the next convertResidualsToZeroMean records the delays afresh.
		computedDelays.clear();
	}
}
