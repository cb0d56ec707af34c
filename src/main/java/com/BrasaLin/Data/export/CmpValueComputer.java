/*
 * Builds a grid from the cmpstaticapp trace field at each trace's midpoint, then samples it back
 * at every shot and receiver position. processTrace creates the grid on its first call and adds
 * one sample per trace. finish computes the grid, writes the sampled values into a new double
 * column CMPVAL on the shot and receiver tables, and saves that column. finish relies on
 * processTrace having run at least once, since the grid is created there.
 */
package com.BrasaLin.Data.export;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.grid2.Grid3D;

public class CmpValueComputer extends TraceProcessor
	{
	public CmpValueComputer()
		{
		}

	@Override
	public void finish() throws Exception
		{
		try
			{
			grid.computeGrid(1);
			String columnName = "CMPVAL";

			DataTable table1 = this.project.getShotTable();
			int eastingIndex = table1.getColumnIndex("Easting");
			int northingIndex = table1.getColumnIndex("Northing");
			int columnIndex = table1.addColumn(columnName, DataType.Double);
			double easting;
			double northing;

			for(int i = 0; i < table1.getRowCount(); i++)
				{
				easting = table1.getDouble(i, eastingIndex);
				northing = table1.getDouble(i, northingIndex);
				// Each row gets the grid's value at that row's own Easting and Northing.
				table1.setDouble(i, columnIndex, grid.sampleAt(easting, northing));
				}

			this.project.getGeometryDatabase().saveColumn(table1, columnName);

			table1 = this.project.getReceiverTable();
			eastingIndex = table1.getColumnIndex("Easting");
			northingIndex = table1.getColumnIndex("Northing");
			columnIndex = table1.addColumn(columnName, DataType.Double);

			for(int i = 0; i < table1.getRowCount(); i++)
				{
				easting = table1.getDouble(i, eastingIndex);
				northing = table1.getDouble(i, northingIndex);
				table1.setDouble(i, columnIndex, grid.sampleAt(easting, northing));
				}

			this.project.getGeometryDatabase().saveColumn(table1, columnName);
			}
		catch(Exception ex)
			{

			ErrorLogger.log(ex);
			throw ex;
			}
		}

	/**
	 * Null until the first trace arrives, so the null check in processTrace also serves as the
	 * one-time setup step.
	 */
	protected Grid3D grid = null;

	protected int staticAppIndex = -9999;

	@Override
	public void processTrace() throws Exception
		{
		try
			{
			if(this.grid == null)
				{
				this.grid = this.project.newGrid3D();
				this.grid.clearAccumulators();
				this.staticAppIndex = this.traceData.getFieldIndex("cmpstaticapp");
				}

			float value1 = this.traceData.getFloat(traceIndex, this.staticAppIndex);

			this.grid.addSample(this.midX, midY, value1, 1);
			}
		catch(Exception ex)
			{

			ErrorLogger.log(ex);
			throw ex;
			}
		}




	}// end of class
