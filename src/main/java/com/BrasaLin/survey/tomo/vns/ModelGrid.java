/*
 * Holds a rotated 3-D slowness volume, with a ground elevation for each column, and turns ray
 * residuals into model updates. Straight rays (computeTravelTime, then updateStraightRay) and rays
 * solved on a ModelColumn filled by setupGrid (then updateAlongRay) both add into updateSum,
 * updateWeight and the ray counts. smoothUpdate, the clamp and scale methods and the uphole
 * methods rewrite that pending update as targets, and applyUpdate adds its weighted mean to the
 * slowness and starts a new iteration. duplicate and merge let copies trace rays separately and
 * fold their results back in. save and load share one binary layout.
 */
package com.BrasaLin.survey.tomo.vns;

import com.PecosCore.Data.Column_Double;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MessageLog;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.refraction.DelayTimeAnalyzer;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.delaytime.DelayTimeModelList;
import com.BrasaLin.survey.tomo.fill.ModelColumn;
import com.BrasaLin.survey.tomography.vns.ProfileObject;
import com.BrasaLin.curve.UpholeModel;
import com.BrasaLin.fill.VelocitySmoother;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.grid.Grid;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ColumnNames;
import com.BrasaLin.grid2.Grid3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

/**
 * A 3-D tomography model: a slowness volume (ms per unit length) on nodes laid out along a
 * rotated inline/crossline grid over the survey, with node levels at depths below the ground
 * surface. Rays update its cells, and the shot and receiver residuals of the last pass are kept
 * beside it. Each model is stored by name in its own folder under the project's models folder.
 */
public class ModelGrid implements Cloneable
{
	/** The mean travel-time residual (ms) of one shot or receiver. */
	public static class Residual
	{
		public int id;
		public double delay;
		public int count;
		/** Sums of the residuals added, and their mean once the sums are divided by count. */
		public double sum, squareSum, mean;

		public Residual(int id) { this.id = id; }

		/**
		 * Only the sums and the count change here; mean is left as it was, and finishBatch copies
		 * mean into delay.
		 */
		public void add(float value)
		{
			sum += value;
			squareSum += value * value;
			count++;
		}
	}

	/**
	 * load replaces these with fresh grids; initialize only clears them.
	 */
	public SpatialGrid<? extends Residual> shotResiduals = new SpatialGrid<Residual>();
	public SpatialGrid<? extends Residual> receiverResiduals = new SpatialGrid<Residual>();

	protected String name = "";
	/**
	 * Rotation in radians of the inline axis; toU and toV turn map coordinates into the grid frame
	 * with it, and getX and getY turn them back.
	 */
	protected double angle;
	/**
	 * Grid-frame coordinates of node (0, 0): the smallest u and v of the points the grid was built
	 * over.
	 */
	protected double originU, originV;
	protected double spacing;
	/** Depths of the node levels below the surface, the first at 0. */
	protected float[] depths;
	protected int inlineCount, crosslineCount;
	/** Slowness of each node, [inline][crossline][level]. */
	protected float[][][] slowness;
	/** Ground elevation over each node column. */
	protected float[][] surface;
	/**
	 * Not part of the saved file; load always sets it true.
	 */
	protected boolean finalized;
	protected boolean marine;
	/**
	 * In this class it is read only by createGrid, to set the section's water slowness, and it is
	 * saved with the model.
	 */
	protected double waterVelocity;
	protected MessageLog history;

	/** Sums of slowness changes and ray lengths through each node, for the pending update. */
	protected float[][][] updateSum, updateWeight;

	protected ModelGrid() { }

	/** Reads the model stored under the given name. */
	public ModelGrid(String name)
	{
		try
		{
			// A missing or unreadable file is only logged, which leaves the volumes null.
			load(name);
		} catch (Exception e) { ErrorLogger.log(e); }
	}

	/**
	 * Lays a grid over the project's shots and receivers: inlines run along angle (radians,
	 * counter-clockwise from east), nodes are spacing apart and levels sit at the given depths.
	 */
	public ModelGrid(double angle, double spacing, float[] depths, boolean finalized, boolean marine, double waterVelocity)
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			DataTable shots = project.getShotTable();
			DataTable receivers = project.getReceiverTable();
			// Shots and receivers go into one point list, shots first, so the grid covers both.
			int n = shots.getRowCount() + receivers.getRowCount();
			double[] x = new double[n], y = new double[n], z = new double[n];
			int k = 0;
			for (DataTable table : new DataTable[] { shots, receivers })
			{
				int e = table.getColumnIndex("Easting"), no = table.getColumnIndex("Northing"), h = table.getColumnIndex("Elevation");
				for (int i = 0; i < table.getRowCount(); i++, k++)
				{
					x[k] = table.getDouble(i, e);
					y[k] = table.getDouble(i, no);
					// A table without an Elevation column gives its points elevation 0.
					z[k] = h >= 0 ? table.getDouble(i, h) : 0.0;
				}
			}
			// If build throws, the exception is logged and finalized, marine and waterVelocity
			// keep their defaults.
			build(angle, spacing, depths, x, y, z);
			this.finalized = finalized;
			this.marine = marine;
			this.waterVelocity = waterVelocity;
		} catch (Exception e) { ErrorLogger.log(e); }
	}

	/** Sizes the grid to cover the points and sets each column's surface to their inverse-distance elevation. */
	protected void build(double angle, double spacing, float[] depths, double[] x, double[] y, double[] z)
	{
		this.angle = angle;
		this.spacing = spacing;
		this.depths = depths;
		double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
		for (int i = 0; i < x.length; i++)
		{
			double u = toU(x[i], y[i]), v = toV(x[i], y[i]);
			minU = Math.min(minU, u); maxU = Math.max(maxU, u);
			minV = Math.min(minV, v); maxV = Math.max(maxV, v);
		}
		originU = minU;
		originV = minV;
		// One node more than the whole spacings in the span, so the last node reaches or passes
		// the farthest point; a span of 95 at spacing 10 gives 1 + 10 = 11 nodes.
		inlineCount = 1 + (int)Math.ceil((maxU - minU) / spacing);
		crosslineCount = 1 + (int)Math.ceil((maxV - minV) / spacing);
		slowness = new float[inlineCount][crosslineCount][depths.length];
		surface = new float[inlineCount][crosslineCount];
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
			{
				double nx = getX(i, j), ny = getY(i, j), sum = 0, weight = 0;
				for (int p = 0; p < x.length; p++)
				{
					double d2 = (x[p] - nx) * (x[p] - nx) + (y[p] - ny) * (y[p] - ny);
					// A point within 0.001 of the node (squared distance under 1e-6) gives its
					// elevation outright, which avoids dividing by a near-zero distance.
					if (d2 < 1e-6) { sum = z[p]; weight = 1; break; }
					// Weights fall as 1 / d²: a point twice as far away counts a quarter as much.
					sum += z[p] / d2;
					weight += 1 / d2;
				}
				// With no points at all, the column gets elevation 0.
				surface[i][j] = (float)(weight > 0 ? sum / weight : 0);
			}
	}

	/**
	 * Projection onto the inline direction (cos, sin); toV gives the perpendicular crossline
	 * coordinate.
	 */
	protected double toU(double x, double y) { return x * Math.cos(angle) + y * Math.sin(angle); }

	protected double toV(double x, double y) { return -x * Math.sin(angle) + y * Math.cos(angle); }

	/** Easting of the node column (i, j). */
	protected double getX(int i, int j)
	{
		double u = originU + i * spacing, v = originV + j * spacing;
		return u * Math.cos(angle) - v * Math.sin(angle);
	}

	/** Northing of the node column (i, j). */
	protected double getY(int i, int j)
	{
		double u = originU + i * spacing, v = originV + j * spacing;
		return u * Math.sin(angle) + v * Math.cos(angle);
	}

	/** Depths below the surface of levels spaced surfaceSpacing at the top, growing evenly to maxDepthSpacing at modelDepth. */
	public static float[] createNodeSpacing(double modelDepth, double surfaceSpacing, double maxDepthSpacing)
	{
		java.util.ArrayList<Float> list = new java.util.ArrayList<Float>();
		double depth = 0;
		// Levels are added until the next depth would pass modelDepth, so the last level can lie
		// above modelDepth.
		while (depth <= modelDepth)
		{
			list.add((float)depth);
			// The step grows linearly with depth: with modelDepth 100, surfaceSpacing 2 and
			// maxDepthSpacing 10, the levels run 0, 2, 4.16 and so on, each step being 2 +
			// 8·depth/100.
			depth += surfaceSpacing + (maxDepthSpacing - surfaceSpacing) * depth / modelDepth;
		}
		float[] result = new float[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i);
		return result;
	}

	/** Levels every spacingV from the surface down to deepestDepth. */
	protected static float[] evenDepths(double deepestDepth, double spacingV)
	{
		// The 1e-9 stops rounding error from adding a level: deepestDepth 30 at spacing 10 gives 1
		// + 3 = 4 levels, from 0 to 30.
		float[] depths = new float[1 + (int)Math.ceil(deepestDepth / spacingV - 1e-9)];
		for (int k = 0; k < depths.length; k++)
			depths[k] = (float)(k * spacingV);
		return depths;
	}

	/** Depths of three sections of levels: each section is thickness deep with levels size apart. */
	public static float[] createSectionSpacing(double size1, double thickness1, double size2, double thickness2, double size3, double thickness3)
	{
		java.util.ArrayList<Float> list = new java.util.ArrayList<Float>();
		double depth = 0, bottom = 0;
		double[][] sections = { { size1, thickness1 }, { size2, thickness2 }, { size3, thickness3 } };
		for (double[] section : sections)
		{
			bottom += section[1];
			// Each section continues from where the previous loop stopped, so an overshoot carries
			// into the next section: sizes 1, 2, 5 with thicknesses 2.5, 4, 5 give 0, 1, 2, 3, 5,
			// 7 and then the bottom, 11.5.
			for (; depth < bottom - 1e-6; depth += section[0])
				list.add((float)depth);
		}
		// The total bottom is always the last level, even when it lies closer than one step to the
		// level before it.
		list.add((float)bottom);
		float[] result = new float[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i);
		return result;
	}

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public void setFinalized(boolean finalized) { this.finalized = finalized; }

	public int getInlineCount() { return inlineCount; }

	public int getCrosslineCount() { return crosslineCount; }

	public int getDepthCount() { return depths == null ? 0 : depths.length; }

	public double getCellSize() { return spacing; }

	public float[] getDepths() { return depths; }

	public boolean hasWaterLayer() { return marine; }

	/** Slowness of each node, [inline][crossline][level]. */
	public float[][][] getModelData() { return slowness; }

	/** Ground elevation over each node column. */
	public float[][] getGridValues() { return surface; }

	/** Velocity of each node, [inline][crossline][level]. */
	public float[][][] getVelocityCube()
	{
		// Slowness is in ms per unit length, so velocity is 1000 / slowness in units per second;
		// empty nodes (slowness 0 or less) give velocity 0.
		float[][][] velocity = new float[inlineCount][crosslineCount][depths.length];
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length; k++)
					velocity[i][j][k] = slowness[i][j][k] > 0 ? 1000f / slowness[i][j][k] : 0f;
		return velocity;
	}

	/** Ray count of each node since resetCounts, [inline][crossline][level]; all 0 before any ray. */
	public float[][][] getNodeHits()
	{
		// Until any ray has been counted, each call returns a new zero volume, so writes into it
		// are not kept.
		return hits != null ? hits : new float[inlineCount][crosslineCount][depths.length];
	}

	/** Easting and northing, rounded, of the node column last selected or sampled. */
	public int cdpX, cdpY;
	/** Distance along the inlines from the first node of the point last sampled. */
	public double profileLength;
	/** Level elevations (descending), velocities, slownesses and ray counts of the column last sampled. */
	public float[] traceDepths, traceVelocity, traceSlowness, traceHits;

	public void selectTrace(int i, int j)
	{
		cdpX = (int)Math.round(getX(i, j));
		cdpY = (int)Math.round(getY(i, j));
	}

	/**
	 * Samples the model below (x, y): from the nearest node column, or blended from the four
	 * around it when interpolate is set. The other flags choose which of traceDepths,
	 * traceVelocity and traceSlowness are filled; traceHits always is.
	 */
	public void sampleAt(double x, double y, boolean interpolate, boolean withDepths, boolean withVelocity, boolean withSlowness)
	{
		// Fractional node indices, clamped so that points beyond the grid sample its edge columns.
		double u = Math.max(0, Math.min(inlineCount - 1, (toU(x, y) - originU) / spacing));
		double v = Math.max(0, Math.min(crosslineCount - 1, (toV(x, y) - originV) / spacing));
		if (!interpolate)
		{
			// Rounding first makes fu and fv zero, so the blend below reduces to the single
			// nearest column.
			u = Math.round(u);
			v = Math.round(v);
		}
		int i0 = (int)Math.floor(u), j0 = (int)Math.floor(v);
		// On the last row or column, i1 or j1 equals i0 or j0, and the weights still sum to 1.
		int i1 = Math.min(inlineCount - 1, i0 + 1), j1 = Math.min(crosslineCount - 1, j0 + 1);
		double fu = u - i0, fv = v - j0;
		// Bilinear weights: u 2.25 and v 3.5 give 0.375, 0.125, 0.375 and 0.125 for columns (2,3),
		// (3,3), (2,4) and (3,4).
		double[] w = { (1 - fu) * (1 - fv), fu * (1 - fv), (1 - fu) * fv, fu * fv };
		int[][] n = { { i0, j0 }, { i1, j0 }, { i0, j1 }, { i1, j1 } };
		// cdpX, cdpY and profileLength describe the point asked for, not the node column it may
		// have been snapped to.
		cdpX = (int)Math.round(x);
		cdpY = (int)Math.round(y);
		profileLength = toU(x, y) - originU;
		double ground = 0;
		float[] s = new float[depths.length];
		float[][][] counts = getNodeHits();
		traceHits = new float[depths.length];
		for (int c = 0; c < 4; c++)
		{
			ground += w[c] * surface[n[c][0]][n[c][1]];
			for (int k = 0; k < depths.length; k++)
			{
				// Slowness is blended, not velocity; velocity is derived from the blended slowness
				// further down.
				s[k] += (float)(w[c] * slowness[n[c][0]][n[c][1]][k]);
				traceHits[k] += (float)(w[c] * counts[n[c][0]][n[c][1]][k]);
			}
		}
		if (withDepths)
		{
			traceDepths = new float[depths.length];
			for (int k = 0; k < depths.length; k++)
				traceDepths[k] = (float)(ground - depths[k]);
		}
		if (withVelocity)
		{
			traceVelocity = new float[depths.length];
			for (int k = 0; k < depths.length; k++)
				traceVelocity[k] = s[k] > 0 ? 1000f / s[k] : 0f;
		}
		// traceSlowness becomes the array s itself, which is new on every call.
		if (withSlowness)
			traceSlowness = s;
	}

	/**
	 * Sets travelTime to the slowness at (x, y, elevation): blended between node columns when
	 * horizontal is set and between levels when vertical is set, else from the nearest node.
	 */
	public void interpolate(double x, double y, double elevation, boolean horizontal, boolean vertical)
	{
		sampleAt(x, y, horizontal, true, false, true);
		// traceDepths holds elevations that fall as k rises, so the search below moves downward.
		int last = traceDepths.length - 1;
		// Above the top level, or with only one level, the top slowness is used.
		if (elevation >= traceDepths[0] || last == 0) { travelTime = traceSlowness[0]; return; }
		if (elevation <= traceDepths[last]) { travelTime = traceSlowness[last]; return; }
		int k = 0;
		// Stops at the bracketing pair, where traceDepths[k] > elevation >= traceDepths[k + 1];
		// the check against the bottom above guarantees the loop ends.
		while (traceDepths[k + 1] > elevation)
			k++;
		// f is 0 at level k and 1 at level k + 1: levels at 100 and 90 with elevation 97.5 give f
		// 0.25.
		double f = (traceDepths[k] - elevation) / (traceDepths[k] - traceDepths[k + 1]);
		// Without vertical blending, f rounds to 0 or 1, which picks the nearer level.
		if (!vertical)
			f = Math.round(f);
		travelTime = (1 - f) * traceSlowness[k] + f * traceSlowness[k + 1];
	}

	/** Working volumes of the smoothing filters, the size of the model. */
	protected float[][][] prior, weight, smoothed;

	public float[][][] getOutputData()
	{
		// Each working volume is created zeroed on first request, and the same array is returned
		// from then on.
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

	/** Ray count of each node as of the last applied update (TomoModel). */
	protected float[][][] observed;

	public float[][][] getInputData()
	{
		if (observed == null)
			observed = new float[inlineCount][crosslineCount][depths.length];
		return observed;
	}

	/** The outline of the grid on the map. */
	public ExclusionPolygon getOutline()
	{
		ExclusionPolygon outline = new ExclusionPolygon();
		// Corners go in order around the grid and sit on the outermost node positions, not on cell
		// edges.
		int[][] corners = { { 0, 0 }, { inlineCount - 1, 0 }, { inlineCount - 1, crosslineCount - 1 }, { 0, crosslineCount - 1 } };
		outline.xs = new double[4];
		outline.ys = new double[4];
		for (int c = 0; c < 4; c++)
		{
			outline.xs[c] = getX(corners[c][0], corners[c][1]);
			outline.ys[c] = getY(corners[c][0], corners[c][1]);
		}
		return outline;
	}

	/** Velocity rising linearly with depth from surfaceVelocity at the surface to bottomVelocity at the deepest level. */
	public void setLinearVelocity(double surfaceVelocity, double bottomVelocity)
	{
		double bottom = depths[depths.length - 1];
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length; k++)
				{
					// The depth fraction is 0 at the surface and 1 at the deepest level; a single
					// level at depth 0 gives every node surfaceVelocity.
					double v = surfaceVelocity + (bottomVelocity - surfaceVelocity) * (bottom > 0 ? depths[k] / bottom : 0);
					// Stored as slowness in ms per unit length, 1000 / velocity.
					slowness[i][j][k] = (float)(1000.0 / v);
				}
	}

	/** Velocity changing linearly with elevation: topVelocity at topElevation, bottomVelocity at bottomElevation. */
	public void setElevationVelocities(double topVelocity, double bottomVelocity, double topElevation, double bottomElevation)
	{
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length; k++)
				{
					// f places the node's elevation between the two elevations, 0 at topElevation
					// and 1 at bottomElevation; top 500, bottom 300 and a node at 450 give 0.25,
					// and the clamp holds nodes outside that range at the end velocities.
					double f = (topElevation - (surface[i][j] - depths[k])) / (topElevation - bottomElevation);
					double v = topVelocity + (bottomVelocity - topVelocity) * Math.max(0, Math.min(1, f));
					slowness[i][j][k] = (float)(1000.0 / v);
				}
	}

	/** Clears the cells, the pending update and the residuals. */
	public void initialize()
	{
		// Every node becomes 0, which the other methods read as empty; hits and errorSum are not
		// cleared.
		slowness = new float[inlineCount][crosslineCount][depths.length];
		updateSum = updateWeight = null;
		shotResiduals.clear();
		receiverResiduals.clear();
	}

	/** Highest ground elevation over the grid. */
	public double getMaxElevation()
	{
		double max = -Double.MAX_VALUE;
		for (float[] row : surface)
			for (float z : row)
				max = Math.max(max, z);
		return max;
	}

	/** Elevation of the lowest node of the grid. */
	public double getMinElevation()
	{
		double min = Double.MAX_VALUE;
		// Uses the deepest level under every column, so the result is the lowest ground minus the
		// bottom depth.
		for (float[] row : surface)
			for (float z : row)
				min = Math.min(min, z - depths[depths.length - 1]);
		return min;
	}

	/** Fills the cells from the picked delay-time models by depth below the ground. */
	public void initializePicks()
	{
		fillFromPicks(0);
	}

	/** Gives each cell left empty the slowness of the nearest filled cell above it, or below it at the top. */
	public void buildModel()
	{
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
			{
				float[] column = slowness[i][j];
				int first = 0;
				// first is the shallowest filled level; a column with no filled level stays empty.
				while (first < column.length && column[first] <= 0)
					first++;
				// Levels above first copy it, and levels below copy the one above, which is
				// already filled by then, so each gap takes the nearest filled value above it.
				for (int k = 0; k < column.length && first < column.length; k++)
					if (column[k] <= 0)
						column[k] = k < first ? column[first] : column[k - 1];
			}
	}

	/**
	 * Fills each node column from the nearest picked delay-time model,: the velocity of the model's curve at the node's depth below the ground (0) or
	 * below the picked location's elevation (1).
	 */
	protected void fillFromPicks(int interpolationMethod)
	{
		try
		{
			DelayTimeModelList picks = RefractionProject.getInstance().getDelayTimeModels();
			// With no picked locations the model is left as it is.
			if (picks.getLocationCount() < 1)
				return;
			for (int i = 0; i < inlineCount; i++)
				for (int j = 0; j < crosslineCount; j++)
				{
					double x = getX(i, j), y = getY(i, j), best = Double.MAX_VALUE;
					DelayTimeModelList.Location nearest = null;
					for (int p = 0; p < picks.getLocationCount(); p++)
					{
						DelayTimeModelList.Location location = picks.getLocation(p);
						double d2 = (location.x - x) * (location.x - x) + (location.y - y) * (location.y - y);
						// Squared map distance; the first of equally near locations wins.
						if (d2 < best) { best = d2; nearest = location; }
					}
					// A column whose nearest model is not valid keeps its values; a farther valid
					// model is not tried.
					if (!nearest.model.isModelValid())
						continue;
					for (int k = 0; k < depths.length; k++)
					{
						// Method 1 measures depth from the picked location's elevation instead of
						// this column's ground: pick elevation 100, ground 110 and level depth 5
						// give -5, which is clamped to 0.
						double depth = interpolationMethod == 1 ? nearest.elevation - (surface[i][j] - depths[k]) : depths[k];
						double v = nearest.model.velocityAt(Math.max(0, depth));
						// Where the model gives no positive velocity, the node keeps its value.
						if (v > 0)
							slowness[i][j][k] = (float)(1000.0 / v);
					}
				}
		} catch (Exception e) { ErrorLogger.log(e); }
	}

	protected int levelOf(double depth)
	{
		int best = 0;
		// Nearest level by absolute difference; a tie keeps the shallower level, and depths beyond
		// the range map to the first or last level.
		for (int k = 1; k < depths.length; k++)
			if (Math.abs(depths[k] - depth) < Math.abs(depths[best] - depth))
				best = k;
		return best;
	}

	/** Constant Thomsen anisotropy (VTI): the velocity at angle t from vertical is v(1 + delta sin²t cos²t + epsilon sin⁴t). */
	protected boolean anisotropic;
	protected double delta, epsilon;

	public void setAnisotropy(double delta, double epsilon)
	{
		anisotropic = true;
		this.delta = delta;
		this.epsilon = epsilon;
	}

	public void clearAnisotropy()
	{
		anisotropic = false;
		delta = epsilon = 0;
	}

	public boolean isAnisotropic() { return anisotropic; }

	public double getDelta() { return delta; }

	public double getEpsilon() { return epsilon; }

	/** Time (ms) along the last straight ray. */
	public double travelTime;
	/**
	 * Node indices {inline, crossline, level} of each sample of the last straight ray; consecutive
	 * samples may repeat a node.
	 */
	protected int[][] rayNodes;
	/**
	 * Length of the last straight ray, in the units of its coordinates.
	 */
	protected double rayLength;
	/** Depth of the deepest node that a ray has updated since beginIteration. */
	protected float maxReflector;

	/**
	 * Follows the straight ray between two points given as easting, northing and elevation, and
	 * sets travelTime to the time along it.
	 */
	public void computeTravelTime(double x1, double y1, double z1, double x2, double y2, double z2)
	{
		rayLength = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
		double horizontal2 = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
		double sin2 = rayLength > 0 ? horizontal2 / (rayLength * rayLength) : 0;
		// sin2 is the squared sine of the ray's angle from vertical, so delta·sin2·(1 − sin2) is
		// delta sin²t cos²t; a 45° ray with delta 0.1 and epsilon 0.2 gives 1 + 0.025 + 0.05 =
		// 1.075, and the time is divided by it.
		double factor = anisotropic ? 1 + delta * sin2 * (1 - sin2) + epsilon * sin2 * sin2 : 1;
		// Two samples per node spacing, and at least one: a ray of length 25 at spacing 10 takes 5
		// steps of length 5.
		int steps = Math.max(1, (int)Math.ceil(2 * rayLength / spacing));
		rayNodes = new int[steps][];
		travelTime = 0;
		for (int s = 0; s < steps; s++)
		{
			// Each sample is taken at the midpoint of its step.
			double f = (s + 0.5) / steps;
			double x = x1 + f * (x2 - x1), y = y1 + f * (y2 - y1), z = z1 + f * (z2 - z1);
			// Nearest node column, clamped so that parts of a ray outside the grid use its edge
			// columns.
			int i = Math.max(0, Math.min(inlineCount - 1, (int)Math.round((toU(x, y) - originU) / spacing)));
			int j = Math.max(0, Math.min(crosslineCount - 1, (int)Math.round((toV(x, y) - originV) / spacing)));
			// The level is chosen by depth below the ground of that column.
			int k = levelOf(surface[i][j] - z);
			rayNodes[s] = new int[] { i, j, k };
			// Each step adds its length times the node's slowness; with slowness in ms per unit,
			// the sum is in ms.
			travelTime += rayLength / steps * slowness[i][j][k] / factor;
		}
	}

	/**
	 * Spreads the residual of the last ray (picked minus computed time) over the nodes it
	 * crosses, weighted by the length in each, for the next applyUpdate.
	 */
	public void updateStraightRay(float pick, float weight)
	{
		// Needs an earlier computeTravelTime; a zero-length ray is skipped.
		if (rayNodes == null || rayLength <= 0)
			return;
		if (updateSum == null)
			beginIteration();
		if (hits == null)
			resetCounts(false);
		// change is the even slowness correction that would make the ray's time match the pick:
		// pick 52, computed time 50 and length 100 give 0.02 per unit.
		double step = rayLength / rayNodes.length, change = (pick - travelTime) / rayLength;
		for (int s = 0; s < rayNodes.length; s++)
		{
			int[] n = rayNodes[s];
			// The sum gains weight·length·change and the weight gains weight·length, so sum/weight
			// in applyUpdate is the length-weighted mean change of all rays through the node.
			updateSum[n[0]][n[1]][n[2]] += weight * step * change;
			updateWeight[n[0]][n[1]][n[2]] += weight * step;
			// two samples a node spacing: a ray counts once in each node it enters
			if (s == 0 || !java.util.Arrays.equals(n, rayNodes[s - 1]))
				hits[n[0]][n[1]][n[2]]++;
			// Tracks the depth of the deepest level touched, which getMaxReflector reads back.
			maxReflector = Math.max(maxReflector, depths[n[2]]);
		}
	}

	/**
	 * A section long enough for any source and receiver over the grid, its levels spanning the
	 * model's elevations, its nodes no farther apart than the model's nodes or its top levels.
	 */
	public ModelColumn createGrid()
	{
		// The section step is the finer of the horizontal spacing and the top level gap.
		double step = Math.min(spacing, getVerticalSpacing());
		// The section starts at the lowest node elevation, and its levels reach up past the
		// highest ground.
		ModelColumn grid = new ModelColumn(step, getMinElevation(), sectionLevels(step), sectionColumns(step));
		// For land models waterSlowness stays -1.
		if (marine)
			grid.waterSlowness = (float)(1000.0 / waterVelocity);
		return grid;
	}

	/**
	 * Two levels beyond the elevation span: elevations 80 to 120 at step 5 give 2 + 8 = 10 levels.
	 */
	protected int sectionLevels(double step) { return 2 + (int)Math.ceil((getMaxElevation() - getMinElevation()) / step); }

	/**
	 * Enough columns for the grid's diagonal, plus two: 30 by 40 nodes at spacing 10 with step 5
	 * give 2 + 100 = 102.
	 */
	protected int sectionColumns(double step) { return 2 + (int)Math.ceil(spacing * Math.hypot(inlineCount, crosslineCount) / step); }

	/** A profile section whose nodes are a fineness-th of the model's node spacing apart. */
	public ProfileObject createProfile(int fineness)
	{
		// A fineness of 2 halves the node spacing, which roughly doubles the columns and levels.
		double step = spacing / fineness;
		return new ProfileObject(step, getMinElevation(), sectionLevels(step), sectionColumns(step));
	}

	/** Fills the profile along the line between two points; clipAboveGround leaves nodes above the ground empty. */
	public void computeProfileObject(ProfileObject profile, double x1, double y1, double x2, double y2, boolean clipAboveGround)
	{
		setupGrid(profile, x1, y1, x2, y2);
		// Clears nodes more than half a step above the ground, overwriting the 1000 that setupGrid
		// gave them under the same test.
		if (clipAboveGround)
			for (int c = 0; c <= profile.lastColumn; c++)
				for (int l = 0; l < profile.slowness[c].length; l++)
					if (profile.origin + l * profile.spacing > profile.ground[c] + profile.spacing / 2)
						profile.slowness[c][l] = 0;
	}

	/**
	 * Fills the section with the model's slowness along the vertical plane from the source to the
	 * receiver. Nodes above the ground get a slowness of 1000 (1 m/s), so rays keep below it.
	 */
	public void setupGrid(ModelColumn grid, double sx, double sy, double rx, double ry)
	{
		double distance = Math.hypot(rx - sx, ry - sy);
		// The column count is capped at the section's size, so a long line is cut short at the
		// receiver end.
		int columns = Math.min(grid.slowness.length - 1, (int)Math.ceil(distance / grid.spacing));
		for (int c = 0; c <= columns; c++)
		{
			// f is the fraction of the way to the receiver, which puts column c at c steps from
			// the source.
			double f = columns == 0 ? 0 : c * grid.spacing / Math.max(distance, 1e-9);
			double x = sx + f * (rx - sx), y = sy + f * (ry - sy);
			int i = Math.max(0, Math.min(inlineCount - 1, (int)Math.round((toU(x, y) - originU) / spacing)));
			int j = Math.max(0, Math.min(crosslineCount - 1, (int)Math.round((toV(x, y) - originV) / spacing)));
			grid.ground[c] = surface[i][j];
			for (int l = 0; l < grid.slowness[c].length; l++)
			{
				double depth = surface[i][j] - (grid.origin + l * grid.spacing);
				// Nodes within half a step above the ground still take model values, from level 0,
				// because levelOf maps negative depths there.
				grid.slowness[c][l] = depth < -grid.spacing / 2 ? 1000f : slowness[i][j][levelOf(depth)];
			}
		}
		grid.startX = sx;
		grid.startY = sy;
		// A zero-length line keeps the default east direction.
		grid.directionX = distance > 0 ? (rx - sx) / distance : 1;
		grid.directionY = distance > 0 ? (ry - sy) / distance : 0;
		grid.sourceRow = 0;
		grid.lastColumn = columns;
		// The offset is the source-receiver distance, or the section's length when the line was
		// cut short.
		grid.setOffset((float)Math.min(distance, columns * grid.spacing));
	}

	/**
	 * Spreads the residual of the ray last solved on the section (picked minus solved time) over
	 * the model nodes it passes, like updateStraightRay. Within taperLength nodes of either end
	 * the weight rises linearly from taperMin to full.
	 */
	public void updateAlongRay(ModelColumn grid, float pick, float weight, int taperLength, float taperMin)
	{
		spreadAlongRay(grid, pick, weight, taperLength, taperMin, 0);
	}

	/**
	 * As updateAlongRay, but the residual is shared among the nodes in proportion to their depth
	 * below the ground (depthWeighted) or that depth squared (depthSquaredWeighted), at least 1, so
	 * deep nodes take more of it.
	 */
	public void updateAlongRayWeighted(ModelColumn grid, float pick, boolean depthWeighted, boolean depthSquaredWeighted, int taperLength, float taperMin)
	{
		spreadAlongRay(grid, pick, 1, taperLength, taperMin, depthSquaredWeighted ? 2 : depthWeighted ? 1 : 0);
	}

	/** Ray count and summed absolute residual of each node since resetCounts (straight rays add no residual). */
	protected float[][][] hits, errorSum;

	protected void spreadAlongRay(ModelColumn grid, float pick, float weight, int taperLength, float taperMin, int depthPower)
	{
		// A path of fewer than two nodes has no segment to spread the residual over.
		if (grid.rayCount < 2)
			return;
		if (updateSum == null)
			beginIteration();
		if (hits == null)
			resetCounts(false);
		int[][] nodes = new int[grid.rayCount][];
		double[] steps = new double[grid.rayCount], shares = new double[grid.rayCount];
		double norm = 0;
		// Node 0 is the receiver end and has no segment; each later node n takes the segment from
		// node n − 1.
		for (int n = 1; n < grid.rayCount; n++)
		{
			// Segment length: a diagonal step of one column and one level is √2 times the section
			// spacing.
			steps[n] = grid.spacing * Math.hypot(grid.rayColumns[n] - grid.rayColumns[n - 1], grid.rayLevels[n] - grid.rayLevels[n - 1]);
			// The section column is turned back into a map position along the source-receiver
			// line, and then into the nearest model node.
			double along = grid.rayColumns[n] * grid.spacing;
			double x = grid.startX + along * grid.directionX, y = grid.startY + along * grid.directionY;
			int i = Math.max(0, Math.min(inlineCount - 1, (int)Math.round((toU(x, y) - originU) / spacing)));
			int j = Math.max(0, Math.min(crosslineCount - 1, (int)Math.round((toV(x, y) - originV) / spacing)));
			int k = levelOf(surface[i][j] - (grid.origin + grid.rayLevels[n] * grid.spacing));
			nodes[n] = new int[] { i, j, k };
			// The depth share is depth^power, with depth at least 1, so power 0 gives equal shares
			// and the top levels count as depth 1.
			shares[n] = Math.pow(Math.max(1, depths[k]), depthPower);
			// norm makes the shares add up to 1 over the ray's length, so the residual is spread
			// exactly once.
			norm += steps[n] * shares[n];
		}
		if (norm <= 0)
			return;
		for (int n = 1; n < grid.rayCount; n++)
		{
			// Distance from the nearer end of the path, in model spacings: section step 5, model
			// spacing 10 and node 4 of 20 give 2.
			double fromEnd = Math.min(n, grid.rayCount - 1 - n) * grid.spacing / spacing;
			// Linear taper: taperLength 4, taperMin 0.2 and distance 2 give 0.2 + 0.8 × 0.5 = 0.6.
			double taper = fromEnd >= taperLength ? 1 : taperMin + (1 - taperMin) * fromEnd / Math.max(1, taperLength);
			int i = nodes[n][0], j = nodes[n][1], k = nodes[n][2];
			// sum/weight at a node becomes residual·share/norm, a slowness change per unit length;
			// the taper and weight affect only how strongly this ray counts against others.
			updateSum[i][j][k] += weight * taper * steps[n] * (pick - grid.travelTime) * shares[n] / norm;
			updateWeight[i][j][k] += weight * taper * steps[n];
			// the section is finer than the model: a ray counts once in each node it enters
			if (n == 1 || !java.util.Arrays.equals(nodes[n], nodes[n - 1]))
			{
				hits[i][j][k]++;
				// The absolute residual is added once for each node the ray enters, so
				// getErrorAtDepth's division by hits gives a mean.
				errorSum[i][j][k] += Math.abs(pick - grid.travelTime);
			}
			maxReflector = Math.max(maxReflector, depths[k]);
		}
	}

	/** Clears the pending update. */
	public void beginIteration()
	{
		updateSum = new float[inlineCount][crosslineCount][depths.length];
		updateWeight = new float[inlineCount][crosslineCount][depths.length];
		maxReflector = 0;
		double sum = 0;
		for (float[][] plane : slowness)
			for (float[] column : plane)
				sum += column[0];
		// Level 0 of every column counts, empty ones included: spacing 10 and a mean surface
		// slowness of 2 ms per unit give 30 ms.
		nearOffsetTime = 1.5 * spacing * sum / (inlineCount * crosslineCount);
	}

	/** Time (ms) over one and a half node spacings at the mean surface slowness: the time of rays too short to trace. */
	public double nearOffsetTime;
	/** Percent of the smoothed update that smoothUpdate keeps. */
	public int dampingPercent = 100;
	/** Blend weight (0 to 1) of the starting model at each node when an update is constrained; null when none is set. */
	protected float[][][] constraint;

	/** Constraint weight of each node, [inline][crossline][level]; created (all 0) on first use. */
	public float[][][] getConstraintGrid()
	{
		if (constraint == null)
			constraint = new float[inlineCount][crosslineCount][depths.length];
		return constraint;
	}

	/** The constraint weights, or null when no node has one. */
	public float[][][] getConstraintNodes()
	{
		// Any non-zero weight returns the whole volume; a volume of zeros counts as none.
		if (constraint != null)
			for (float[][] plane : constraint)
				for (float[] column : plane)
					for (float c : column)
						if (c != 0)
							return constraint;
		return null;
	}

	public float[][][] getNodeValues() { return slowness; }

	public void setNodeValues(float[][][] values)
	{
		// Copies depths.length values per column into the existing arrays, so values must be at
		// least the model's size.
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				System.arraycopy(values[i][j], 0, slowness[i][j], 0, depths.length);
	}

	/** Takes the given node values and gives nodes left empty the value of the nearest filled node above, as buildModel. */
	public void updateFrom(float[][][] values)
	{
		// Passing the model's own array skips the copy and only fills the gaps.
		if (values != slowness)
			setNodeValues(values);
		buildModel();
	}

	/** Clears the ray counts of the nodes, and unless hitsOnly their residual sums. */
	public void resetCounts(boolean hitsOnly)
	{
		hits = new float[inlineCount][crosslineCount][depths.length];
		// errorSum is kept when only hits are cleared, unless it does not exist yet, so both
		// volumes exist after every call.
		if (!hitsOnly || errorSum == null)
			errorSum = new float[inlineCount][crosslineCount][depths.length];
	}

	/** A copy of the model with its own cells, pending update and counts, for a tracer thread. */
	public ModelGrid duplicate() throws Exception
	{
		// Object.clone is shallow: surface, depths, the residual grids and the other volumes stay
		// shared, and only slowness gets new arrays.
		ModelGrid copy = (ModelGrid) super.clone();
		copy.slowness = new float[inlineCount][crosslineCount][];
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				copy.slowness[i][j] = slowness[i][j].clone();
		// The copy starts with no pending update or counts, so its first ray creates its own
		// through beginIteration and resetCounts.
		copy.updateSum = copy.updateWeight = copy.hits = copy.errorSum = null;
		// Cleared so that getLog on the copy opens a new writer instead of using the original's.
		copy.log = null;
		return copy;
	}

	/** Moves the other copy's pending update and ray counts into this model's. */
	public void merge(ModelGrid other)
	{
		// A copy that traced no ray adds nothing.
		if (other.updateSum == null)
			return;
		if (updateSum == null)
			beginIteration();
		if (hits == null)
			resetCounts(false);
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length; k++)
				{
					updateSum[i][j][k] += other.updateSum[i][j][k];
					updateWeight[i][j][k] += other.updateWeight[i][j][k];
					// Counts are merged only when the copy has them; this model's counts already
					// exist by this point.
					if (other.hits != null)
					{
						hits[i][j][k] += other.hits[i][j][k];
						errorSum[i][j][k] += other.errorSum[i][j][k];
					}
				}
		// The copy's buffers are dropped, so merging the same copy twice adds nothing the second
		// time.
		other.updateSum = other.updateWeight = other.hits = other.errorSum = null;
	}

	/** Slowness the node will have once the pending update is applied. */
	protected float target(int i, int j, int k)
	{
		// The same per-node mean that applyUpdate adds; nodes without rays keep their slowness.
		return slowness[i][j][k] + (updateWeight != null && updateWeight[i][j][k] > 0 ? updateSum[i][j][k] / updateWeight[i][j][k] : 0);
	}

	protected void setTarget(int i, int j, int k, double value)
	{
		if (updateSum == null)
			beginIteration();
		// Stores an absolute target as a change with weight 1, so applyUpdate's sum/weight yields
		// the value itself: slowness 2 and target 1.8 store -0.2.
		updateSum[i][j][k] = (float)(value - slowness[i][j][k]);
		updateWeight[i][j][k] = 1;
	}

	/** Working volumes of the VelocitySmoother: the slowness being smoothed and its weights. */
	protected float[][][] smoothing, smoothingWeights;

	/**
	 * Turns the pending update into the next model: the mean slowness change at each node is
	 * averaged with those within radius nodes on its level (falling to weightAtRadius at the radius,
	 * each weighted by its rays) and within zRadius levels, kept at dampingPercent percent, and the
	 * new slowness held within lowRatio..hiRatio times the old. limitGridChange keeps the velocity
	 * from falling with depth. newSmoothing fills and smooths the updated model with the
	 * VelocitySmoother instead. The limit percentages and the iteration counts are not used.
	 */
	public void smoothUpdate(ProgressListener progress, int radius, double weightAtRadius, int zRadius, float hiRatio, float lowRatio, float limitCap,
			int iterations, int iteration, float limitPercent, boolean limitGridChange, boolean newSmoothing)
	{
		if (updateSum == null)
			return;
		int nz = depths.length;
		// The current slowness is not touched here; all results become pending targets at the end.
		float[][][] next = new float[inlineCount][crosslineCount][nz];
		if (newSmoothing)
		{
			// Filled with each node's target slowness before the smoother is set up from this
			// model; next is then the smoothing array as the smoother leaves it.
			smoothing = new float[inlineCount][crosslineCount][];
			for (int i = 0; i < inlineCount; i++)
				for (int j = 0; j < crosslineCount; j++)
				{
					smoothing[i][j] = new float[nz];
					for (int k = 0; k < nz; k++)
						smoothing[i][j][k] = target(i, j, k);
				}
			smoothingWeights = new float[inlineCount][crosslineCount][nz];
			VelocitySmoother smoother = new VelocitySmoother();
			smoother.setupFromModel(this, radius, iterations);
			smoother.smooth(progress, Math.max(1, radius), weightAtRadius, zRadius, 0.5f, iteration, limitGridChange, false);
			next = smoothing;
		}
		else
		{
			// The weight falls as exp(-decay·distance), with distance in node spacings, and
			// reaches weightAtRadius at radius: weightAtRadius 0.5 and radius 3 give a decay of
			// 0.231.
			double decay = -Math.log(Math.max(1e-6, weightAtRadius)) / Math.max(1, radius);
			for (int i = 0; i < inlineCount; i++)
				for (int j = 0; j < crosslineCount; j++)
					for (int k = 0; k < nz; k++)
					{
						double sum = 0, weight = 0;
						// Only nodes crossed by rays contribute, each by its ray length times the
						// distance weight; level distance inside zRadius adds no decay.
						for (int a = Math.max(0, i - radius); a <= Math.min(inlineCount - 1, i + radius); a++)
							for (int b = Math.max(0, j - radius); b <= Math.min(crosslineCount - 1, j + radius); b++)
								for (int c = Math.max(0, k - zRadius); c <= Math.min(nz - 1, k + zRadius); c++)
									if (updateWeight[a][b][c] > 0)
									{
										double w = updateWeight[a][b][c] * Math.exp(-decay * Math.hypot(a - i, b - j));
										sum += w * updateSum[a][b][c] / updateWeight[a][b][c];
										weight += w;
									}
						// A node with no ray in its window keeps its slowness.
						next[i][j][k] = slowness[i][j][k] + (weight > 0 ? (float)(sum / weight) : 0);
					}
		}
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < nz; k++)
				{
					float s = slowness[i][j][k];
					// Damping keeps a percentage of the change: slowness 2, smoothed value 2.4 and
					// 50 percent give 2.2.
					float value = s + (next[i][j][k] - s) * dampingPercent / 100f;
					// Held within lowRatio..hiRatio of the old slowness, so an empty node (0)
					// stays 0.
					value = Math.max(lowRatio * s, Math.min(hiRatio * s, value));
					// Each level is capped by the final value of the level above, already replaced
					// in this loop, so slowness cannot grow with depth, which means velocity
					// cannot fall.
					if (limitGridChange && k > 0)
						value = Math.min(value, next[i][j][k - 1]);
					next[i][j][k] = value;
				}
		// The results become pending targets; applyUpdate or applyUpdates must still run for the
		// slowness to change.
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < nz; k++)
					setTarget(i, j, k, next[i][j][k]);
	}

	/** Node columns that rays have passed. */
	public boolean[][] getValidMask()
	{
		boolean[][] valid = new boolean[inlineCount][crosslineCount];
		// All false when no counts exist.
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length && hits != null; k++)
					valid[i][j] |= hits[i][j][k] > 0;
		return valid;
	}

	public float[][] getSurface() { return surface; }

	public float[][][] getSmoothing() { return smoothing; }

	public float[][][] getSmoothingWeights() { return smoothingWeights; }

	public float[][][] getDataWeights() { return updateWeight; }

	/** Holds the next model's velocities within min..max. */
	public void clampVelocities(double min, double max)
	{
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length; k++)
				{
					float s = target(i, j, k);
					// With min 1500, a target slowness of 0.8 (1250 units per second) becomes
					// 1000/1500 ≈ 0.667; empty targets are left alone.
					if (s > 0 && (1000.0 / s < min || 1000.0 / s > max))
						setTarget(i, j, k, 1000.0 / Math.max(min, Math.min(max, 1000.0 / s)));
				}
	}

	/** Multiplies the next model's velocities by factor. */
	public void scaleVelocities(double factor)
	{
		// Dividing slowness by factor multiplies velocity by it; every node gets a target,
		// including nodes without rays.
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length; k++)
					setTarget(i, j, k, target(i, j, k) / factor);
	}

	/** Makes the next model the model's node values. */
	public void applyUpdates()
	{
		// Float.MAX_VALUE lets every level past the depth limit.
		applyUpdate(Float.MAX_VALUE);
	}

	/** Locks the shallow model: nodes from the surface down to depth take velocity (the Update tab's force depth and velocity). */
	public void scaleToRange(float depth, float velocity)
	{
		// Changes the slowness directly, not the pending update, so a later applyUpdate still adds
		// its change on top.
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length && depths[k] <= depth; k++)
					slowness[i][j][k] = 1000f / velocity;
	}

	/** Values of table points interpolated onto the node columns, by name. */
	protected java.util.Map<String, float[][]> upholeGrids = new java.util.HashMap<String, float[][]>();

	/** Interpolates the values of column valueColumn at the table's points (xColumn, yColumn) onto the node columns, by inverse distance. */
	public void loadUpholeGrid(String gridName, DataTable table, String xColumn, String yColumn, String valueColumn) throws Exception
	{
		int xc = table.getColumnIndex(xColumn), yc = table.getColumnIndex(yColumn), vc = table.getColumnIndex(valueColumn);
		float[][] grid = new float[inlineCount][crosslineCount];
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
			{
				double sum = 0, weight = 0;
				for (int r = 0; r < table.getRowCount(); r++)
				{
					// Squared distances are floored at 1e-6, so a point on a node column dominates
					// without a division by zero; an empty table gives 0 / 0 for every column.
					double d2 = Math.pow(table.getDouble(r, xc) - getX(i, j), 2) + Math.pow(table.getDouble(r, yc) - getY(i, j), 2);
					sum += table.getDouble(r, vc) / Math.max(d2, 1e-6);
					weight += 1 / Math.max(d2, 1e-6);
				}
				// The grid is stored under gridName and replaces any grid already stored under
				// that name.
				grid[i][j] = (float)(sum / weight);
			}
		upholeGrids.put(gridName, grid);
	}

	/** Gives the nodes at or above the elevation of the first grid the velocity of the second. */
	public void applyUpholeGrids(String elevationGrid, String velocityGrid)
	{
		float[][] elevation = upholeGrids.get(elevationGrid), velocity = upholeGrids.get(velocityGrid);
		// Walks down from the surface and stops at the first level below the uphole elevation;
		// columns whose velocity is 0 or less are left alone.
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length && surface[i][j] - depths[k] >= elevation[i][j]; k++)
					if (velocity[i][j] > 0)
						setTarget(i, j, k, 1000.0 / velocity[i][j]);
	}

	protected UpholeModel upholeModel;

	/** The uphole survey whose velocities applyUpholeModel sets; its velocities must be interpolated. */
	public void setUpholeModel(UpholeModel model) { upholeModel = model; }

	/** Gives the nodes down to the uphole survey's deepest pick the velocities it gives below each node column. */
	public void applyUpholeModel() throws Exception
	{
		double maxDepth = upholeModel.getMaxDepth();
		float[] velocity = new float[depths.length];
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
			{
				upholeModel.computeVelocities(getX(i, j), getY(i, j), surface[i][j], depths, velocity);
				// depths rise with k, so the loop stops at the first level deeper than the deepest
				// pick; one velocity array is reused for every column.
				for (int k = 0; k < depths.length && depths[k] <= maxDepth; k++)
					if (velocity[k] > 0)
						setTarget(i, j, k, 1000.0 / velocity[k]);
			}
	}

	/** Ends the iterations of a batch update: the pending update is dropped. */
	public void endBatch()
	{
		// Anything pending is lost unless applyUpdate ran first.
		updateSum = updateWeight = null;
	}

	/** Each shot's and receiver's mean residual becomes its delay, and the model is saved under its name. */
	public void finishBatch() throws Exception
	{
		// mean holds whatever was last set on each residual, since add does not change it.
		for (SpatialGrid<? extends Residual> residuals : java.util.List.of(shotResiduals, receiverResiduals))
			for (Residual residual : residuals.values())
				residual.delay = residual.mean;
		finalized = true;
		save(name);
	}

	public float getMaxReflector() { return maxReflector; }

	/** Adds to each node down to maxDepth the weighted mean slowness change of the rays through it. */
	public void applyUpdate(float maxDepth)
	{
		if (updateSum == null)
			return;
		// Two rays through a node adding sums 0.3 and 0.1 with weights 10 and 30 give a change of
		// 0.4 / 40 = 0.01.
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length && depths[k] <= maxDepth; k++)
					if (updateWeight[i][j][k] > 0)
						slowness[i][j][k] += updateSum[i][j][k] / updateWeight[i][j][k];
		// Starts a fresh pending update and recomputes nearOffsetTime from the new slowness;
		// changes below maxDepth are dropped, and a second call adds nothing.
		beginIteration();
	}

	/** Notes in the model's history that the shot stack picks were changed. */
	public void applyShotPicks() throws Exception
	{
		getHistory().addHeading("Shot stack picks changed");
		getHistory().commit();
	}

	/** Notes in the model's history that the receiver stack picks were changed. */
	public void applyReceiverPicks() throws Exception
	{
		getHistory().addHeading("Receiver stack picks changed");
		getHistory().commit();
	}

	/** The text log of the model's batch updates, next to the model file. */
	public static class Log
	{
		protected java.io.PrintWriter writer;

		/**
		 * Opened in append mode, so new lines follow the existing file; the PrintWriter buffers
		 * its output until flush.
		 */
		public Log(String path) throws Exception { writer = new java.io.PrintWriter(new java.io.FileWriter(path, true)); }

		public void writeHeader(String text) { writer.println("== " + text + " =="); }

		public void writeLine(String text) { writer.println(text); }

		public void writeResult(String text) { writer.println("   " + text); }

		public void flush() { writer.flush(); }
	}

	protected Log log;

	/** The model's log; null while the model has no name. */
	public Log getLog()
	{
		try
		{
			// Created once and kept; a model without a name gets none.
			if (log == null && name.length() > 0)
				log = new Log(getPath(name) + ".log");
		} catch (Exception e) { ErrorLogger.log(e); }
		return log;
	}

	public MessageLog getHistory()
	{
		// Created on first use from the current name; a later setName does not move it.
		if (history == null)
			history = new MessageLog(getPath(name) + ".history");
		return history;
	}

	protected static String getPath(String name)
	{
		return RefractionProject.getInstance().getModelFolder(name) + File.separator + name;
	}

	/** Writes the model under the given name. */
	public void save(String name) throws Exception
	{
		// Layout: header values, level depths, then each column's ground followed by its slowness
		// levels, then shot and receiver residual ids with their delays, then an optional
		// constraint volume; load reads exactly this order, so the two methods must change
		// together.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(getPath(name)))))
		{
			out.writeDouble(angle);
			out.writeDouble(originU);
			out.writeDouble(originV);
			out.writeDouble(spacing);
			out.writeBoolean(marine);
			out.writeDouble(waterVelocity);
			out.writeInt(inlineCount);
			out.writeInt(crosslineCount);
			out.writeInt(depths.length);
			for (float d : depths)
				out.writeFloat(d);
			for (int i = 0; i < inlineCount; i++)
				for (int j = 0; j < crosslineCount; j++)
				{
					out.writeFloat(surface[i][j]);
					for (int k = 0; k < depths.length; k++)
						out.writeFloat(slowness[i][j][k]);
				}
			// Only id and delay are written; sums, counts and mean are not.
			for (SpatialGrid<? extends Residual> residuals : java.util.List.of(shotResiduals, receiverResiduals))
			{
				out.writeInt(residuals.size());
				for (Residual residual : residuals.values())
				{
					out.writeInt(residual.id);
					out.writeDouble(residual.delay);
				}
			}
			out.writeBoolean(constraint != null);
			if (constraint != null)
				for (float[][] plane : constraint)
					for (float[] column : plane)
						for (float c : column)
							out.writeFloat(c);
		}
		// The name changes only after the write has succeeded.
		this.name = name;
	}

	protected void load(String name) throws Exception
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(getPath(name)))))
		{
			angle = in.readDouble();
			originU = in.readDouble();
			originV = in.readDouble();
			spacing = in.readDouble();
			marine = in.readBoolean();
			waterVelocity = in.readDouble();
			inlineCount = in.readInt();
			crosslineCount = in.readInt();
			depths = new float[in.readInt()];
			for (int k = 0; k < depths.length; k++)
				depths[k] = in.readFloat();
			slowness = new float[inlineCount][crosslineCount][depths.length];
			surface = new float[inlineCount][crosslineCount];
			for (int i = 0; i < inlineCount; i++)
				for (int j = 0; j < crosslineCount; j++)
				{
					surface[i][j] = in.readFloat();
					for (int k = 0; k < depths.length; k++)
						slowness[i][j][k] = in.readFloat();
				}
			SpatialGrid<Residual> shots = new SpatialGrid<Residual>(), receivers = new SpatialGrid<Residual>();
			for (SpatialGrid<Residual> residuals : java.util.List.of(shots, receivers))
				for (int n = in.readInt(); n > 0; n--)
				{
					Residual residual = new Residual(in.readInt());
					// mean is restored from the saved delay, so finishBatch after a load keeps the
					// saved delays.
					residual.delay = residual.mean = in.readDouble();
					residuals.put(residual, residual.id);
				}
			shotResiduals = shots;
			receiverResiduals = receivers;
			if (in.readBoolean())
			{
				constraint = new float[inlineCount][crosslineCount][depths.length];
				for (float[][] plane : constraint)
					for (float[] column : plane)
						for (int k = 0; k < column.length; k++)
							column[k] = in.readFloat();
			}
		}
		this.name = name;
		// A loaded model always counts as finalized; anisotropy, hit counts and any pending update
		// are not in the file and keep their defaults.
		finalized = true;
	}

	public double getGridAngle() { return angle; }

	/** Inline and crossline of the node column nearest the point last given to selectLocation; may lie outside the grid. */
	public int selectedInline, selectedCrossline;
	/** Easting and northing of the node column last given to selectNode. */
	public double selectedNodeEasting, selectedNodeNorthing;

	public void selectLocation(double x, double y)
	{
		// Not clamped, so points off the grid give indices outside 0..count − 1.
		selectedInline = (int)Math.round((toU(x, y) - originU) / spacing);
		selectedCrossline = (int)Math.round((toV(x, y) - originV) / spacing);
	}

	public void selectNode(int i, int j)
	{
		selectedNodeEasting = getX(i, j);
		selectedNodeNorthing = getY(i, j);
	}

	/**
	 * The gap between the first two levels, which for uneven levels is only the top spacing; with
	 * one level, the horizontal spacing.
	 */
	public double getVerticalSpacing() { return depths.length > 1 ? depths[1] - depths[0] : spacing; }

	public double getElevationOrigin() { return getMinElevation(); }

	/**
	 * Elevations 80 to 120 at spacing 5 give 1 + 8 = 9 levels; the 1e-9 stops rounding from adding
	 * one more.
	 */
	public int getVerticalCount() { return 1 + (int)Math.ceil((getMaxElevation() - getMinElevation()) / getVerticalSpacing() - 1e-9); }

	/** A map grid on the model's node columns holding the given values. */
	protected Grid3D toGrid(float[][] values) throws Exception
	{
		Grid grid = new Grid();
		// The map grid's origin, angle and cell size match the model, so its cells line up with
		// the node columns.
		grid.setOrigin(getX(0, 0), getY(0, 0));
		grid.setAngle(angle);
		grid.setCellSize(spacing, spacing);
		grid.setInlineCount(inlineCount);
		grid.setCrosslineCount(crosslineCount);
		Grid3D map = new Grid3D(grid);
		float[][] target = map.getValues();
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				target[i][j] = values[i][j];
		return map;
	}

	/** Values of a volume at the given depth below each column's ground, or at a fixed elevation; 0 above the ground. */
	protected float[][] slice(float[][][] volume, double depth, boolean atElevation)
	{
		float[][] values = new float[inlineCount][crosslineCount];
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
			{
				// With atElevation, depth holds an elevation and becomes a depth below each
				// column's ground; a negative result means the point is above the ground, and its
				// value stays 0.
				double d = atElevation ? surface[i][j] - depth : depth;
				// A null volume, such as hits before any ray, yields all zeros.
				if (d >= 0 && volume != null)
					values[i][j] = volume[i][j][levelOf(d)];
			}
		return values;
	}

	public Grid3D getSurfaceElevation() throws Exception
	{
		return toGrid(surface);
	}

	/** Velocities at the index-th elevation level up from the lowest node. */
	public Grid3D getVelocityAtElevation(int index) throws Exception
	{
		// Levels count up from the lowest node elevation in steps of the top level spacing.
		return getVelocityAtElevation(getElevationOrigin() + index * getVerticalSpacing());
	}

	public Grid3D getVelocityAtElevation(double elevation) throws Exception
	{
		return toGrid(slice(getVelocityCube(), elevation, true));
	}

	public Grid3D getWeightAtElevation(int index) throws Exception
	{
		return toGrid(slice(getWeightData(), getElevationOrigin() + index * getVerticalSpacing(), true));
	}

	public Grid3D getVelocityAtDepth(float depth) throws Exception
	{
		return toGrid(slice(getVelocityCube(), depth, false));
	}

	/** Number of rays through each node at the given depth since resetCounts. */
	public Grid3D getNodeHitsAtDepth(float depth) throws Exception
	{
		return toGrid(slice(hits, depth, false));
	}

	/** Mean absolute residual (ms) of the rays through each node at the given depth. */
	public Grid3D getErrorAtDepth(float depth) throws Exception
	{
		float[][] count = slice(hits, depth, false), sum = slice(errorSum, depth, false);
		// Columns with no rays at that depth give 0.
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				sum[i][j] = count[i][j] > 0 ? sum[i][j] / count[i][j] : 0;
		return toGrid(sum);
	}

	/** Depth of the deepest node of each column that rays have passed. */
	public Grid3D getMaxValidDepthGrid() throws Exception
	{
		float[][] values = new float[inlineCount][crosslineCount];
		// Deeper hit levels overwrite shallower ones, so the deepest level with a hit wins.
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length && hits != null; k++)
					if (hits[i][j][k] > 0)
						values[i][j] = depths[k];
		return toGrid(values);
	}

	/** Elevation below (x, y) where the model's velocity first reaches velocity; the bottom of the model where it never does. */
	public double getValueAt(double x, double y, double velocity)
	{
		sampleAt(x, y, true, true, true, false);
		// Finds the first level down whose velocity reaches the target and interpolates elevation
		// linearly in velocity from the level above: 1000 at elevation 100 and 2000 at 90 give 95
		// for velocity 1500.
		for (int k = 1; k < traceVelocity.length; k++)
			if (traceVelocity[k] >= velocity)
			{
				// Clamped to 0..1, and guarded against two equal velocities.
				double f = Math.max(0, Math.min(1, (velocity - traceVelocity[k - 1]) / Math.max(1e-6, traceVelocity[k] - traceVelocity[k - 1])));
				return traceDepths[k - 1] + f * (traceDepths[k] - traceDepths[k - 1]);
			}
		// Reached when no level below the top qualifies: the top elevation if the top level is
		// already fast enough, otherwise the bottom elevation.
		return traceVelocity[0] >= velocity ? traceDepths[0] : traceDepths[traceDepths.length - 1];
	}

	/**
	 * Fills the node columns from a velocity model in SEG-Y: each trace stands at its CdpX, CdpY
	 * header and sample s at elevation topDatum - s * depthStep; each node takes the sample of the
	 * nearest trace at its elevation. slownessSamples reads the samples as slowness instead of velocity.
	 */
	public void importSegyModel(SegyFile segy, double topDatum, double depthStep, boolean slownessSamples) throws Exception
	{
		DataSet traces = new DataSet();
		segy.readTraces(traces, 0, segy.getTraceCount(), true, true);
		int cx = traces.getHeader().getColumnIndex("Trace", "CdpX"), cy = traces.getHeader().getColumnIndex("Trace", "CdpY");
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
			{
				Trace nearest = null;
				double best = Double.MAX_VALUE;
				for (int t = 0; t < traces.getTraceCount(); t++)
				{
					Trace trace = traces.getTrace(t);
					double d2 = Math.pow(trace.getHeader().getDouble(cx) - getX(i, j), 2) + Math.pow(trace.getHeader().getDouble(cy) - getY(i, j), 2);
					if (d2 < best) { best = d2; nearest = trace; }
				}
				float[] samples = nearest.getData().getSamples();
				for (int k = 0; k < depths.length; k++)
				{
					// Sample index from elevation: topDatum 200, node elevation 150 and depthStep
					// 5 give sample 10; an index outside the trace uses its first or last sample.
					int s = (int)Math.round((topDatum - (surface[i][j] - depths[k])) / depthStep);
					float value = samples[Math.max(0, Math.min(samples.length - 1, s))];
					// Samples of 0 or less leave the node unchanged.
					if (value > 0)
						slowness[i][j][k] = slownessSamples ? value : 1000f / value;
				}
			}
		getHistory().addHeading("Model imported from " + segy.getFileName());
		getHistory().commit();
	}

	/** Vertical time (ms) through the model below (x, y) between two elevations. */
	protected double verticalTime(double x, double y, double top, double bottom)
	{
		// Four steps per top level spacing, sampled at their midpoints with full blending; the
		// sign is negative when bottom lies above top.
		double time = 0, step = getVerticalSpacing() / 4;
		int steps = (int)Math.ceil(Math.abs(top - bottom) / step);
		for (int s = 0; s < steps; s++)
		{
			interpolate(x, y, top - (s + 0.5) * (top - bottom) / steps, true, true);
			// interpolate leaves slowness in travelTime, and slowness times step length gives ms.
			time += travelTime * Math.abs(top - bottom) / steps;
		}
		return top >= bottom ? time : -time;
	}

	/** The static (ms) of the last computeStatic, and the datums it used. */
	public double computedStatic, intermediateDatum, finalDatum;

	/**
	 * Sets computedStatic for a station at (x, y, elevation): minus the model time from the
	 * station down to the intermediate datum, minus the time at the replacement velocity from the
	 * intermediate datum down to the final datum.
	 */
	public void computeStatic(double x, double y, double elevation, double intermediateDatum, double finalDatum, double replacementVelocity)
	{
		this.intermediateDatum = intermediateDatum;
		this.finalDatum = finalDatum;
		// 20 ms from the station to the intermediate datum, datums 100 and 50 and replacement
		// velocity 2000 give −20 − 25 = −45 ms.
		computedStatic = -verticalTime(x, y, elevation, intermediateDatum) - 1000.0 * (intermediateDatum - finalDatum) / replacementVelocity;
	}

	/**
	 * Writes the weathering velocity (velocity column 0) of every shot and receiver: the
	 * time-average velocity of the model over the given depth below the station. With
	 * updateRefractor the refractor elevations are then recomputed with it, receivers first, as the
	 * delay-time window does.
	 */
	public void computeWeatheringVelocity(float depth, boolean updateRefractor) throws Exception
	{
		RefractionProject project = RefractionProject.getInstance();
		String column = ColumnNames.velocityColumn(0);
		for (DataTable table : new DataTable[] { project.getShotTable(), project.getReceiverTable() })
		{
			int x = table.getColumnIndex("Easting"), y = table.getColumnIndex("Northing"), z = table.getColumnIndex("Elevation");
			int v = table.addColumn(column, DataType.Double);
			for (int row = 0; row < table.getRowCount(); row++)
			{
				double e = table.getDouble(row, z);
				// Velocity is depth over the vertical time from the station down through depth:
				// depth 10 and 8 ms give 1250.
				table.setDouble(row, v, 1000.0 * depth / verticalTime(table.getDouble(row, x), table.getDouble(row, y), e, e - depth));
			}
			project.getGeometryDatabase().saveColumn(table, column);
		}
		if (updateRefractor)
		{
			// Receivers are recomputed before shots.
			DelayTimeAnalyzer.getInstance().computeElevations(project.getReceiverTable());
			DelayTimeAnalyzer.getInstance().computeElevations(project.getShotTable());
		}
		getHistory().addHeading("Weathering velocity over " + depth + (updateRefractor ? ", refractor elevations updated" : ""));
		getHistory().commit();
	}

	/**
	 * Fills the model from a section of count points: x the distance along the inlines from the
	 * first node, y the elevation, value the velocity. Each node takes the velocity of the nearest
	 * point, the same on every crossline.
	 */
	public void importPoints(int count, Column_Double x, Column_Double y, Column_Double value)
	{
		for (int i = 0; i < inlineCount; i++)
			for (int j = 0; j < crosslineCount; j++)
				for (int k = 0; k < depths.length; k++)
				{
					// u is the distance along the inlines from the first node, the same on every
					// crossline, and z is the node's elevation; the distance mixes both in the
					// same units.
					double u = i * spacing, z = surface[i][j] - depths[k], best = Double.MAX_VALUE;
					for (int p = 0; p < count; p++)
					{
						double d2 = (x.get(p) - u) * (x.get(p) - u) + (y.get(p) - z) * (y.get(p) - z);
						// Points with velocity 0 or less are skipped, and a node with no usable
						// point keeps its slowness.
						if (d2 < best && value.get(p) > 0)
						{
							best = d2;
							slowness[i][j][k] = (float)(1000.0 / value.get(p));
						}
					}
				}
	}
}
