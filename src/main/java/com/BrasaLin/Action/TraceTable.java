package com.BrasaLin.Action;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Data.store.tables.TableFile;
import com.PecosCore.util.ColumnNames;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.refraction.RefractorBranch;
import com.BrasaLin.refraction.DelayTimeAnalysis;

import java.io.Serializable;
import java.util.logging.Logger;

/***
 * object carries information on each trace in a single local table, which
 * can be used by other processing routines, such as solving for delay times.
 ***/
public class TraceTable implements Serializable
{
	
	
	/**
	 * Set from the branch count in buildTraceTable. Branches are numbered from 1, and loops run
	 * from 1 to layerCount.
	 */
	public int layerCount;
	
	// maximum and minimum offset seen for each branch
	public double maxDistance[] = new double[20];
	/**
	 * Indexed by branch number. Only branches 1 to 19 are updated.
	 */
	public double minDistance[] = new double[20];
	
	
	// base path for this data table
	public String basePath;

	public RefractionGrid sources;
	public RefractionGrid receivers;
	
	public TableFile traces;

	// column indices in the trace table
	public int killedColumn;
	public int layerColumn;
	public int computedColumn;
	public int xColumn;
	public int yColumn;
	
	// rows of the source and receiver grids
	public int sourceColumn;
	public int receiverColumn;
	
	// travel time column of each refractor branch
	public int[] timeColumns = new int[10];
	
	// reference to master pick table
	public int recordColumn;
	
	public int timeColumn;
	public int offsetColumn;
	public int azimuthColumn;

	

	// model grid built from the project geometry
	public Grid3D workGrid;
	
	
	public com.PecosCore.Windows.Shared.ProgressListener monitor;



	/**
	 * layerCount must already be set, because both station grids are built with it.
	 */
	protected void initGeometry() throws Exception
	{
		try
		{
			RefractionProject p = RefractionProject.getInstance();
	
			// build in memory grids for source and receiver lines
			sources = new RefractionGrid(p.getShotTable(), p.getShotFilter(), layerCount);
			receivers = new RefractionGrid(p.getReceiverTable(), p.getReceiverFilter(), layerCount);
			
			// influence radius (squared) for grid cell statistics
			if(p.is3D())
			{
				// A 3D survey uses a radius of 100, giving 10,000 squared; otherwise the radius is
				// 40, giving 1,600.
				receivers.influenceRadius = 100 * 100;
				sources.influenceRadius = 100 * 100;
			}
			else
			{
				receivers.influenceRadius = 40 * 40;
				sources.influenceRadius = 40 * 40;
			}			
	
			RefractionProject.getInstance();
			com.PecosCore.grid.Grid grid = p.getGrid().copy();
			
			// Square model cells sized from the delay time analysis settings.
			double size = RefractionProject.getInstance().getDelayTimeModel().getAnalysisGridSize();
			
			grid.setCellSize(size, size);
			grid.recompute(false);
			com.BrasaLin.survey.SurveyTools.addAllPointsToGridDefault(grid);
			
			workGrid = new Grid3D(grid);
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
			throw ex;
		}
	}


	/***
	 * prints the bias between the source and receiver values of each branch
	 * and, when asked, removes it from both lines.
	 * ***/
	
	public void applyDelayBias(boolean apply)
	{
		try
		{
			// The bias is printed for every branch, even when apply is false.
			for(int i = 1; i <= layerCount; i++)
			{
				// Half the difference between the two lines, e.g. source 2.0 and receiver 1.0 give
				// 0.5. The source is then shifted by -0.5 and the receiver by +0.5, splitting the
				// gap evenly.
				double sect = sources.weightedAverageDelayTime(i);
				double sect2 = receivers.weightedAverageDelayTime(i);
				sect = (sect - sect2) / 2;
				
				System.out.println("Delay time bias = " + sect);
				
				if(apply)
				{
					sources.shiftDelayTime(i, -sect);
					receivers.shiftDelayTime(i, sect);
				}
			}
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
		}
	}
	
	


	/**
	 * The source results are written only when inactive; the receiver results are always written.
	 * Interpolation runs before both lines are saved, and the project tables are read again last. Errors are
	 * logged and rethrown.
	 */
	public void commitSettings(boolean active) throws Exception
	{
		try
		{
			RefractionProject p = RefractionProject.getInstance();
			DelayTimeAnalysis g = RefractionProject.getInstance().getDelayTimeModel();

			if(!active)
				sources.writeResults(active);

			receivers.writeResults(active);
			
			// The return values decide which extra outputs the lines write.
			if(g.enforceAllIncreasingTimes())
			{
				sources.writeDelayTimes = true;
				receivers.writeDelayTimes = true;
			}
			
			if(g.clampAllVelocities())
			{
				sources.writeVelocities = true;
				receivers.writeVelocities = true;
			}

			if(active)
			{
				// interpolate each branch time column between the receiver and source tables
				SurveyTools surv = new SurveyTools();
				for(int i = 1; i <= layerCount; i++)
				{
					surv.interpolateColumn(receivers.dataTable, sources.dataTable, ColumnNames.timeColumn(i));
				}
			}
			
			sources.saveToTable(g.clamped, active);
			receivers.saveToTable(g.clamped, active);
			
			p.reloadTables();
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	
	
	/***
	 * general purpose smoothing tool: creates a temporary grid instance and
	 * dumps these values into it, then re-samples the model to provide the
	 * smoothed output values.
	 * parameter details:
	 *      srcEast, srcNorth = east and north locations for source points
	 *      influence = used to determine cell size for interpolation grid
	 *      
	 * @throws Exception 
	 ***/

	public void smoothDelays(double influence, double[] srcEast, double[] srcNorth, double[] sourceDelay, 
				double[] recEast, double[] recNorth, double[] recDelay) throws Exception
	{
		try
		{
			// The cell size is one tenth of influence on each axis, e.g. 500 gives 50.
			Grid3D m = RefractionProject.getInstance().createGrid(influence * 0.1, influence * 0.1, influence * 0.1);		
			m.initializeDefault();
			m.clearAccumulators();

			// Returns early when both east arrays are null. Each non-null east array needs north
			// and delay arrays at least as long.
			if(srcEast == null && recEast == null)
				return;

			// Samples from both sets are added before computeGrid, so each output value is
			// smoothed from sources and receivers together.
			if(srcEast != null)
				for(int i = 0; i < srcEast.length; i++)
				{
					double x = srcEast[i]; 
					double y = srcNorth[i];
					float time = (float)sourceDelay[i];
					m.addSample(x, y, time, 0.0f);
				}

			if(recEast != null)
				for(int i = 0; i < recEast.length; i++)
				{
					double x = recEast[i]; 
					double y = recNorth[i];
					float time = (float)recDelay[i];
					m.addSample(x, y, time, 0);
				}
			
			// compute the smoothed result
			m.computeGrid(10);
			
			if(srcEast != null)
				for(int i = 0; i < srcEast.length; i++)
				{
					double x = srcEast[i]; 
					double y = srcNorth[i];

					// The smoothed values overwrite the caller's arrays in place.
					sourceDelay[i] = m.sampleAt(x, y);
				}

			if(recEast != null)
				for(int i = 0; i < recEast.length; i++)
				{
					double x = recEast[i]; 
					double y = recNorth[i];
					recDelay[i] = m.sampleAt(x, y);
				}
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
			throw ex;
		}
	}


	/***
	 * scans the master pick table, computing the minimum and maximum offset
	 * for each branch, and stores one row per usable trace in a trace table
	 * saved under the given path.
	 **/
	public void buildTraceTable(String path, boolean active)
	{
		try
		{
			String xmlPath;
			this.basePath = path;

			monitor.setProgress(0.0);
			monitor.setMessage("Creating shared trace table");

			RefractionProject p = RefractionProject.getInstance();
			p.reloadTables();

			DelayTimeAnalysis g = RefractionProject.getInstance().getDelayTimeModel();

			g.enforceAllIncreasingTimes();
			g.clampAllVelocities();
			
			// This must come before initGeometry, which builds the grids with layerCount.
			layerCount = g.getBranches().getBranchCount();

			// create grid interpolation instances
			initGeometry();

			for(int i = 0; i < minDistance.length; i++)
			{
				// These starting values are replaced by the first offset seen on each branch.
				minDistance[i] = Double.MAX_VALUE;
				maxDistance[i] = Double.MIN_VALUE;
			}
			
			for(int i = 0; i < timeColumns.length; i++)
			{
				timeColumns[i] = -9999;
			}


			PickDataSession table = p.getPickStore().getSession();
			
			DataTable data;

			data = new com.PecosCore.Data.MemoryDataTable();

			killedColumn = data.addColumn("Killed", DataType.Int);
			layerColumn = data.addColumn("Branch_DelayTime", DataType.Int);
			computedColumn = data.addColumn("Branch_Computed", DataType.Int);

			// cdp x & y, then source-receiver rows
			xColumn = data.addColumn("CdpX", DataType.Int);
			yColumn = data.addColumn("CdpY", DataType.Int);

			sourceColumn = data.addColumn("ShotRow", DataType.Int);
			receiverColumn = data.addColumn("RecRow", DataType.Int);


			recordColumn = data.addColumn("TraceTableIndex", DataType.Int);

			timeColumn = data.addColumn("FBP_User", DataType.Float);

			for(int i = 1; i <= layerCount; i++)
			{
				String name = "tt" + Integer.toString(i);
				timeColumns[i] = data.addColumn(name, DataType.Float);
			}
			
			offsetColumn = data.addColumn("Offset", DataType.Float);
			azimuthColumn = data.addColumn("Azimuth", DataType.Float);
			
			xmlPath = com.PecosCore.util.FileUtils.combine(basePath, "Trace");

			traces = new TableFile(xmlPath, "Trace", data, 4);

			RefractorBranch br = p.getDelayTimeModel().getBranches();
			double x2, y2;
			double cdpx, cdpy;
			double offset, azimuth;
			boolean inRange;

			// -9999 marks an optional pick column as absent. Every use checks for an index of 0 or
			// more.
			int killedCol = -9999;
			if(table.hasColumn("Killed"))
				killedCol = table.getColumnIndex("Killed");

			int fbpCol = -9999;
			if(table.hasColumn("FBP_User"))
				fbpCol = table.getColumnIndex("FBP_User");

			double fbp;

			int badID = 0;
			
			// ShotID and ReceiverID are read without a hasColumn check.
			int shotCol = table.getColumnIndex("ShotID");
			int recCol = table.getColumnIndex("ReceiverID");
						
			for(long index = 0; index < table.getRowCount(); index++)
			{
				int src = table.getInt(index, shotCol);
				int rcv = table.getInt(index, recCol);

				boolean getCheck;

				// traces whose shot or receiver ID is unknown are counted and skipped
				getCheck = sources.idFilter.contains(src) && receivers.idFilter.contains(rcv);
				if(!getCheck)
					badID++;

				if(getCheck)
				{
					inRange = false;
					
					int station1 = sources.idFilter.getRow(src);
					int station2 = receivers.idFilter.getRow(rcv);

					// 1 when the station is not live.
					int shotdead = !sources.live[station1] ? 1 : 0;
					int recdead = !receivers.live[station2] ? 1 : 0;

					int killed = 0; 
					if (killedCol >= 0) killed = table.getInt(index, killedCol) != 0 ? 1 : 0;

					// number of reasons for the trace to be dead
					int deadCount = 0;
					if(shotdead != 0)
						deadCount++;
					if(recdead != 0)
						deadCount++;
					if(killed != 0)
						deadCount++;

					// interpolated positions of points
					double rx = receivers.eastings[station2];
					double ry = receivers.northings[station2];

					double tx = sources.eastings[station1];
					double ty = sources.northings[station1];
					
					// The CDP is the source–receiver midpoint. Source (100, 0) and receiver (300,
					// 0) give CDP (200, 0), offset 200 and azimuth atan2(0, 200) = 0.
					cdpx = 0.5 * (rx + tx);
					cdpy = 0.5 * (ry + ty);

					x2 = rx - tx;
					y2 = ry - ty;
					
					offset = Math.sqrt(x2 * x2 + y2 * y2 + 1e-20);
					azimuth = 0.0;

					// Azimuth stays 0 when the source and receiver nearly coincide.
					if(offset > 1e-5)
						azimuth = Math.atan2(y2, x2);				

					int branchCategory;

					branchCategory = br.findRefractor(cdpx, cdpy, offset);

					// Branch numbers outside 1..19 leave the trace out of range and do not affect
					// the distance bounds.
					if(branchCategory >= 1 && branchCategory < minDistance.length)
					{
						inRange = true;
						
						minDistance[branchCategory] = Math.min(minDistance[branchCategory], offset);
						maxDistance[branchCategory] = Math.max(maxDistance[branchCategory], offset);
					}

					// traces whose first break pick is marked dead are left out
					fbp = 1;
					if(fbpCol >= 0)
					{
						// The pick is read as an integer. Values of -200 or below count as dead,
						// e.g. -9999 gives 0.
						fbp = table.getInt(index, fbpCol);
						fbp = fbp > -200 ? 1 : 0;
					}
					
					// When active, every trace with known IDs is kept. Otherwise only in-range
					// traces with a live pick are kept. Dead traces are still written, with their
					// deadCount.
					if(active || (inRange && fbp > 0))
					{
						int ndx = data.addRow();
						data.setValue(ndx, recordColumn, index);

						data.setValue(ndx, killedColumn, deadCount);
						data.setValue(ndx, layerColumn, branchCategory);

						// -9999 remains when the pick table has no FBP_User column.
						data.setValue(ndx, timeColumn, -9999.0f);
						
						if(fbpCol >= 0)
						data.setValue(ndx, timeColumn, table.getFloat(index, fbpCol));

						data.setValue(ndx, offsetColumn, (float)offset);
						data.setValue(ndx, azimuthColumn, (float)azimuth);

						data.setValue(ndx, sourceColumn, station1);
						data.setValue(ndx, receiverColumn, station2);

						// CDP coordinates are truncated to whole numbers.
						data.setValue(ndx, this.xColumn, (int)cdpx);
						data.setValue(ndx, yColumn, (int)cdpy);
						
						// Rows are written in batches as soon as the buffer passes 50,000 rows.
						// Progress is updated only at these writes.
						if(data.getRowCount() > 50000)
						{
							traces.write(data);

							data.clear(false);
							// e.g. index 250,000 of 1,000,000 rows gives 25%.
							double pr = 100.0 * index / table.getRowCount();
							monitor.setProgress(pr);
						}
					}
				}
			}

			System.out.println("badID = " + badID);
			
			// stash any tail fraction
			if(data.getRowCount() > 0)
			{
				traces.write(data);
				data.clear(false);
			}

			// close up the table now and reopen it
			traces.close((Logger)null);
			traces = null;

			// re-open the same file
			traces = new TableFile(xmlPath, "Trace");
			
			killedColumn = traces.getColumnIndex("Killed");
			layerColumn = traces.getColumnIndex("Branch_DelayTime");
			computedColumn = traces.getColumnIndex("Branch_Computed");
			
			// cdp x & y, then source-receiver rows
			xColumn = traces.getColumnIndex("CdpX");
			yColumn = traces.getColumnIndex("CdpY");
			
			sourceColumn = traces.getColumnIndex("ShotRow");
			receiverColumn = traces.getColumnIndex("RecRow");

			for(int i = 1; i <= layerCount; i++)
			{
				String name = "tt" + Integer.toString(i);
				timeColumns[i] = traces.getColumnIndex(name);
			}
			
			offsetColumn = traces.getColumnIndex("Offset");
			azimuthColumn = traces.getColumnIndex("Azimuth");					

			monitor.setProgress(0.0);
		}		
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
			throw new RuntimeException(ex);
		}
	}
	

}
