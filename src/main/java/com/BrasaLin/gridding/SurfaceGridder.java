/*
 * Reads easting, northing and elevation columns from a project database table into an in-memory
 * point table, removes the mean elevation, and spreads the points over a Grid3D by a weighted
 * average. loadSurfacePoints builds the table with columns X, Y and Z, which interpolateGrid reads
 * by those names. createGrid runs interpolateGrid on a fresh project grid. Each method catches and
 * logs its own exceptions, so callers get a null result or a grid left as it stood when the
 * failure happened.
 */
package com.BrasaLin.gridding;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.project.Project;
import com.BrasaLin.survey.RefractionProject;

///
/// SurfaceGridder is responsible for interpolating gridded data from a set of point data.
///
public class SurfaceGridder
{	
	/**
	 * Fetches the database through the project singleton on every call rather than holding it.
	 */
	public static Database getDataService()
	{
		return Project.getInstance().getDatabase();
	}

	//-------------------------------------------------------------------------------------------
	/// Interpolate the surface points onto the given grid by inverse distance
	/// weighting, then remove the mean value.
	public static void interpolateGrid(Grid3D grid, String tableName, String eastingName, String northingName, String elevationName, double zScale)
	{
		try
		{
			DataTable surface = loadSurfacePoints(tableName, eastingName, northingName, elevationName);
			if (surface.getRowCount()<1)
				return;
			
			int rows = surface.getRowCount();
			double[] XArray = new double[rows];
			double[] YArray = new double[rows];
			double[] ZArray = new double[rows];
			int Xcol = surface.getColumnIndex("X");
			int Ycol = surface.getColumnIndex("Y");
			int Zcol = surface.getColumnIndex("Z");

			for (int i = 0; i < surface.getRowCount(); ++i)
			{
				XArray[i] = surface.getDouble(i, Xcol);
				YArray[i] = surface.getDouble(i, Ycol);
				// Z arrives already mean-removed; it is negated and scaled by 2000 over zScale, so
				// a point 5 above the mean with zScale 1000 gives -10.
				ZArray[i] = -2000.0 * surface.getDouble(i, Zcol) / zScale;
			}

			// Compute mean value.
			double meanZ = 0.0;

			float[][] gridArray = grid.getValues();
			int startRow = grid.getMinInline();
			int startCol = grid.getMinCrossline();

			for (int i = grid.getMinInline(); i <= grid.getMaxInline(); ++i)
			{
				for (int j = grid.getMinCrossline(); j <= grid.getMaxCrossline(); ++j)
				{
					double x = grid.getX(i, j);
					double y = grid.getY(i, j);

					// value = sum(w^2 * z) / sum(w^2) over all points.
					double sum = 0.0;
					// Starting the divisor at a tiny positive value keeps sum / norm finite. Each
					// weight is (1000 / (1000 + d²))², so a point at squared distance 1000 gets
					// 0.25 and a point on the node gets 1.
					double norm = 1.0E-60;
					for (int k = 0; k < surface.getRowCount(); ++k)
					{
						double deltaX = XArray[k] - x;
						double deltaY = YArray[k] - y;
						double invDistance = (1000.0 / (1000.0 + deltaX * deltaX + deltaY * deltaY));
						invDistance *= invDistance;
						sum += invDistance * ZArray[k];
						norm += invDistance;
					}
					
					meanZ += sum / norm;
					// Array indices are offset by the minimum inline and crossline, so node
					// (minInline, minCrossline) lands in cell [0][0].
					gridArray[i - startRow][j - startCol] = (float)(sum / norm);
				}
			}

			// Divides the summed node values by the grid's row count times its column count; the
			// loop below subtracts that average from every node in the inline and crossline range.
			meanZ /= (grid.getRowCount() * grid.getColumnCount());
			// Subtract the mean value.
			for (int i = grid.getMinInline(); i <= grid.getMaxInline(); ++i)
				for (int j = grid.getMinCrossline(); j <= grid.getMaxCrossline(); ++j)
				{
					gridArray[i - startRow][j - startCol] -= (float)meanZ;
				}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	//-------------------------------------------------------------------------------------------
	/// Interpolate the surface points onto a new project grid.
	public static Grid3D createGrid(String tableName, String eastingName, String northingName,
			String elevationName, double zScale)
	{
		
		try
		{
			// interpolateGrid logs its own failures, so the new grid is returned even when the
			// points could not be loaded.
			Grid3D grid = RefractionProject.getInstance().newGrid3D();
			
			interpolateGrid(grid, tableName, eastingName, northingName, elevationName, zScale);

			return grid;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}

	}
	
	//-------------------------------------------------------------------------------------------
	/// Load XYZ points from the specified database table, with the mean Z removed.
	public static DataTable loadSurfacePoints(String tableName, String eastingName, String northingName, String elevationName)
	{
		try
		{
			// A missing table gives null rather than an empty table.
			if (!getDataService().hasTable(tableName))
				return null;
			
			String query = String.format("SELECT %s, %s, %s FROM %s", eastingName, northingName, elevationName, tableName);
			DataTable srcTable = getDataService().queryTable(tableName, query, ColumnNames.DEFAULT);

			MemoryDataTable destTable = new MemoryDataTable();
			
			destTable.setName("Surface");
	
			int Xcol = destTable.addColumn("X", DataType.Double);
			int Ycol = destTable.addColumn("Y", DataType.Double);
			int Zcol = destTable.addColumn("Z", DataType.Double);
			// A fourth column under the elevation name keeps the raw elevation, while Z receives
			// the mean-removed value.
			int Zfldcol = destTable.addColumn(elevationName, DataType.Double);
	
			int srcXcol = srcTable.getColumnIndex(eastingName);
			int srcYcol = srcTable.getColumnIndex(northingName);
			int srcZcol = srcTable.getColumnIndex(elevationName);
	
			double meanZ = 0.0;
	
			for (int srcRowIndex = 0; srcRowIndex < srcTable.getRowCount(); ++srcRowIndex)
			{
				// Rows lacking any of the three values are skipped and do not count toward the
				// mean.
				if (srcTable.hasValue(srcRowIndex, srcXcol) && srcTable.hasValue(srcRowIndex, srcYcol) &&
						srcTable.hasValue(srcRowIndex, srcZcol))
				{
					int destRowIndex = destTable.addRow();
	
					double value = srcTable.getDouble(srcRowIndex, srcZcol);
					meanZ += value;
					destTable.setDouble(destRowIndex, Xcol, srcTable.getDouble(srcRowIndex, srcXcol));
					destTable.setDouble(destRowIndex, Ycol, srcTable.getDouble(srcRowIndex, srcYcol));
					destTable.setDouble(destRowIndex, Zcol, value);
					destTable.setDouble(destRowIndex, Zfldcol, value);
				}
			}
	
			// Subtract the mean value.
			meanZ /= (1.0E-10 + destTable.getRowCount());
			
			// The tiny addend above gives an empty table a mean of zero instead of a division by
			// zero; with elevations 10 and 20 the mean is about 15, so Z becomes about -5 and 5.
			for (int i = 0; i < destTable.getRowCount(); ++i)
			{
				destTable.setDouble(i, Zcol, destTable.getDouble(i, Zcol) - meanZ);
			}
			
			return destTable;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}


	}

}
