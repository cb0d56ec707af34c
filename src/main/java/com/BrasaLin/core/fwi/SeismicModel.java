package com.BrasaLin.core.fwi;

import com.PecosCore.Data.DataTable;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ColumnNames;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.vns.ModelGrid;

/**
 * The full-waveform inversion model: a model grid with evenly spaced levels. Its windows show it
 * on horizontal slices at fixed elevations, counted up from the lowest node of the grid.
 */
public class SeismicModel extends ModelGrid
{
	/** A shot or receiver of the inversion, with its residual time (ms). */
	public static class ModelNode
	{
		public int id;
		public double residual;
	}

	public SpatialGrid<ModelNode> shotNodes = new SpatialGrid<ModelNode>();
	public SpatialGrid<ModelNode> receiverNodes = new SpatialGrid<ModelNode>();

	/** The static (ms) of the last computeStatic. */
	public double computedStatic;

	public SeismicModel(String name)
	{
		super(name);
	}

	public SeismicModel(double angle, double deepestDepth, double spacingH, double spacingV, boolean isFinal, boolean isMarine, double waterVelocity)
	{
		super(angle, spacingH, evenDepths(deepestDepth, spacingV), isFinal, isMarine, waterVelocity);
	}

	public double getVerticalSpacing() { return depths.length > 1 ? depths[1] - depths[0] : spacing; }

	public double getElevationOrigin() { return getMinElevation(); }

	public int getVerticalCount() { return 1 + (int)Math.ceil((getMaxElevation() - getMinElevation()) / getVerticalSpacing() - 1e-9); }

	/** A map grid on the model's node columns holding the given values. */
	protected Grid3D toGrid(float[][] values) throws Exception
	{
		Grid grid = new Grid();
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
				double d = atElevation ? surface[i][j] - depth : depth;
				if (d >= 0)
					values[i][j] = volume[i][j][levelOf(d)];
			}
		return values;
	}

	public Grid3D getSurfaceElevation() throws Exception
	{
		return toGrid(surface);
	}

	public Grid3D getVelocityAtElevation(int index) throws Exception
	{
		return toGrid(slice(getVelocityCube(), getElevationOrigin() + index * getVerticalSpacing(), true));
	}

	public Grid3D getWeightAtElevation(int index) throws Exception
	{
		return toGrid(slice(getWeightData(), getElevationOrigin() + index * getVerticalSpacing(), true));
	}

	public Grid3D getVelocityAtDepth(float depth) throws Exception
	{
		return toGrid(slice(getVelocityCube(), depth, false));
	}

	/** Vertical time (ms) through the model below (x, y) between two elevations. */
	protected double verticalTime(double x, double y, double top, double bottom)
	{
		double time = 0, step = getVerticalSpacing() / 4;
		int steps = (int)Math.ceil(Math.abs(top - bottom) / step);
		for (int s = 0; s < steps; s++)
		{
			interpolate(x, y, top - (s + 0.5) * (top - bottom) / steps, true, true);
			time += travelTime * Math.abs(top - bottom) / steps;
		}
		return top >= bottom ? time : -time;
	}

	/**
	 * Sets computedStatic for a station at (x, y, elevation): minus the model time from the
	 * station down to the intermediate datum, minus the time at the replacement velocity from the
	 * intermediate datum down to the final datum.
	 */
	public void computeStatic(double x, double y, double elevation, double intermediateDatum, double finalDatum, double replacementVelocity)
	{
		computedStatic = -verticalTime(x, y, elevation, intermediateDatum) - 1000.0 * (intermediateDatum - finalDatum) / replacementVelocity;
	}

	/**
	 * Writes the weathering velocity (velocity column 0) of every shot and receiver: the
	 * velocity of the model over the given depth below the station, the time-average one when
	 * timeAverage is set, else the mean of the node velocities.
	 */
	public void computeWeatheringVelocity(float depth, boolean timeAverage) throws Exception
	{
		RefractionProject project = RefractionProject.getInstance();
		String column = ColumnNames.velocityColumn(0);
		for (DataTable table : new DataTable[] { project.getShotTable(), project.getReceiverTable() })
		{
			int x = table.getColumnIndex("Easting"), y = table.getColumnIndex("Northing"), z = table.getColumnIndex("Elevation");
			int v = table.getColumnIndex(column);
			for (int row = 0; row < table.getRowCount(); row++)
			{
				double e = table.getDouble(row, z);
				double velocity;
				if (timeAverage)
					velocity = 1000.0 * depth / verticalTime(table.getDouble(row, x), table.getDouble(row, y), e, e - depth);
				else
				{
					sampleAt(table.getDouble(row, x), table.getDouble(row, y), true, false, true, false);
					double sum = 0;
					int count = 0;
					for (int k = 0; k < depths.length && depths[k] <= depth; k++, count++)
						sum += traceVelocity[k];
					velocity = sum / Math.max(1, count);
				}
				table.setDouble(row, v, velocity);
			}
			project.getGeometryDatabase().saveColumn(table, column);
		}
		getHistory().addHeading("Weathering velocity over " + depth + (timeAverage ? ", time average" : ", node mean"));
		getHistory().commit();
	}
}
