/*
 * Computes, for each row of the shot and receiver tables, a fast and a slow apparent weathering
 * velocity from the row's two velocities, depth and offset. The results go into two new double
 * columns, which are then saved to the project's geometry database. runAnisotropy handles the shot
 * table first, then the receiver table, and applyAnisotropy logs its own failures, so a failure on
 * one table does not stop the other.
 */
package com.BrasaLin.refraction;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

public class Anisotropy
{
	public static void runAnisotropy()
	{
		try
		{
			Anisotropy.applyAnisotropy(RefractionProject.getInstance().getShotTable());
			Anisotropy.applyAnisotropy(RefractionProject.getInstance().getReceiverTable());
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

	public static void applyAnisotropy(DataTable table)
	{
		try
		{
			int offsetCol = table.getColumnIndex(ColumnNames.getOffsetName(1));
			int velocityCol0 = table.getColumnIndex(ColumnNames.velocityColumn(0));
			int velocityCol1 = table.getColumnIndex(ColumnNames.velocityColumn(1));
			int depthCol = table.getColumnIndex(ColumnNames.depthColumn(1));

			int fastCol = table.addColumn("DTA_AnisFastV0", DataType.Double);
			int slowCol = table.addColumn("DTA_AnisSlowV0", DataType.Double);

			for (int sfi = 0; sfi < table.getRowCount(); sfi++)
			{

				double V0 = table.getDouble(sfi, velocityCol0);
				double V1 = table.getDouble(sfi, velocityCol1);

				// keep V0 between 10% and 99% of V1
				V0 = Math.min(0.99 * V1, Math.max(0.1 * V1, V0));

				double computedDepth = table.getDouble(sfi, depthCol);
				double computedOffset = table.getDouble(sfi, offsetCol);

				// A depth below 1 is raised to 1, so the slope stays positive.
				computedDepth = Math.max(1, computedDepth);

				// The clamp above keeps V0 below V1, so the root is real and nonzero. Example:
				// depth 1000, V1 1000, V0 600 gives 1 × 600000 / 800 = 750.
				double slope = 0.001 * computedDepth * (V1 * V0) / Math.sqrt(V1 * V1 - V0 * V0);
				// uposition uses depth plus offset and mposition uses depth minus offset, both in
				// thousandths and floored at 0.001, so any offset still gives a positive distance.
				double uposition = Math.max(0.001, 1.0 / 1000.0 * (computedDepth + computedOffset));
				double mposition = Math.max(0.001, 1.0 / 1000.0 * (computedDepth - computedOffset));
				// With the example slope 750, V1 1000 and a position of 1, the result is 750000 /
				// 1250 = 600; a larger position gives a smaller velocity.
				double uV = slope * V1 / Math.sqrt(slope * slope + uposition * uposition * V1 * V1);
				double mV = slope * V1 / Math.sqrt(slope * slope + mposition * mposition * V1 * V1);

				// The smaller position gives the larger velocity, so fast and slow are just the
				// max and min of the two.
				double fastV = Math.max(uV, mV);
				double slowV = Math.min(uV, mV);

				table.setDouble(sfi, fastCol, fastV);
				table.setDouble(sfi, slowCol, slowV);

			}
			
			RefractionProject.getInstance().getGeometryDatabase().saveColumn(table, "DTA_AnisFastV0");
			RefractionProject.getInstance().getGeometryDatabase().saveColumn(table, "DTA_AnisSlowV0");

		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}
}
