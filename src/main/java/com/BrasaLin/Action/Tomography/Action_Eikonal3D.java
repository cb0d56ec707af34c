/*
 * Runs an iterative traveltime tomography update on a TomoModel from first-break picks. Each pass
 * goes over every pick row, looks up the shot and receiver through the project filters, and skips
 * killed or early picks and those outside the azimuth and offset windows. It traces a straight ray
 * below 2.5 cells of offset and a bent ray through a ModelColumn otherwise, then weights the
 * update by offset. After each pass the model is smoothed, updated, scaled on early passes and
 * refreshed. One extra final pass only measures residuals; it sums them per shot and per receiver,
 * averages them and stores them on the model before completing it.
 */
package com.BrasaLin.Action.Tomography;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.geometry.AngleRange;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.tomo.fill.ModelColumn;
import com.BrasaLin.survey.tomo.TomoModel;
import com.BrasaLin.survey.tomo.TomoModel.Accumulator;
import com.BrasaLin.survey.RefractionProject;

import java.util.ArrayList;

public class Action_Eikonal3D extends ActionBase
{
	public Action_Eikonal3D()
	{
    	finished=true;
    	errorText="3D Eikonal model update";
    	needsTraceTable=false;
    	bufferSize=512;
    	this.logged=false;
    	verbose=false;
	}
		
	public int iterations = 10;
	
	public double maxOffset=12000;
	public double minOffset=0.00;
	public double offsetCorner=1000;
	public boolean applyUpdate = true;
	
	public String travelTimeColumn = "FBP_User";
	public TomoModel model;
	
	public boolean useAzimuth = false;
	public double azimuthStart = 0;
	
	public double azimuthEnd=Math.PI/4;
	
	
	/**
	 * Adds value to the accumulator for id, creating it on first use, so each accumulator in the
	 * grid has received at least one value.
	 */
	protected void accumulate(SpatialGrid<Accumulator> grid, int id, float value)
	{
		try
		{
			if (!grid.contains(id))
			{
				grid.put(new Accumulator(id), id);
			}
			
			Accumulator acc=grid.get(id);
			
			acc.add(value);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Turns each accumulator's sums into means and copies the primary mean into average; count is
	 * at least one because accumulate creates an entry only when adding.
	 */
	protected void averageBins(SpatialGrid<Accumulator> grid)
	{
		try
		{
			// divide sums by fold in the grid
			
			ArrayList<Accumulator> accumulators = (ArrayList<Accumulator>) (ArrayList) grid.values();
			// The cast needs values() to return an ArrayList at run time; otherwise the exception
			// is logged and the sums stay undivided.
			for (Accumulator acc : accumulators)
			{
				acc.primarySum /= acc.count;
				acc.secondarySum /= acc.count;
				acc.average = acc.primarySum;
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	@Override
	public boolean run2(
			   ProgressListener progress)
	{
		try
			{
			long ms = System.currentTimeMillis();
			
			
			// totalWork is (iterations + 1) times the row count, so progress reaches 100 after the
			// residual pass; with 10 iterations and 5000 rows it is 55000.
			double totalWork = this.iterations +1;
			
			// one additional pass computes the residuals
			
			iterations++;
		
			RefractionProject project=RefractionProject.getInstance();
			PickDataSession session=project.getPickStore().getSession();
			
			// The field itself is raised by one above, so within the loop i == iterations marks
			// the residual-only pass.
			int colShotID = session.getColumnIndex("ShotID");
			int colGeoID = session.getColumnIndex("ReceiverID");
			int colPick = session.getColumnIndex(travelTimeColumn);
			
			int colKillS_Session = session.getColumnIndex("Killed");
			
			totalWork *= session.getRowCount();
			
			double workCount = 0;
			
			
			DataTable shotData = project.getShotTable();
			IdFilter shotFilter = project.getShotFilter();
								
			int colShotEasting =  shotData.getColumnIndex("Easting");
			int colShotNorthing =  shotData.getColumnIndex("Northing");
			int colShotElevation =  shotData.getColumnIndex("Elevation");
			
			
			int colShotKill = shotData.getColumnIndex("Killed");
			
			// -9999 marks a missing PointDepth column; the depth lookup below runs only for a
			// non-negative index.
			int colShotInlineDepth=-9999;
			
			if (shotData.hasColumn("PointDepth"))
			{
				colShotInlineDepth=shotData.getColumnIndex("PointDepth");
			}
			
			
			// same for receiver
			DataTable geoData = project.getReceiverTable();
			IdFilter geoFilter = project.getReceiverFilter();
			
			int colGeoEasting =  geoData.getColumnIndex("Easting");
			int colGeoNorthing =  geoData.getColumnIndex("Northing");
			int colGeoElevation =  geoData.getColumnIndex("Elevation");
			
			int colGeoKill = geoData.getColumnIndex("Killed");
			
			float pick=0;
			int shotRow, geoRow;
			
			int iShotId, iRecevierId;
			
			boolean killed;
			
			double dx, dy, offset;
			double weight = 1;
			double distributeCorner = offsetCorner;
			// Offsets under this distance use a straight ray; with a 10 m cell that is 25.
			double distCheck = 2.5*model.getCellSize();
			
			
			SpatialGrid<Accumulator> srcSums= new SpatialGrid<Accumulator>();
			SpatialGrid<Accumulator> recSums= new SpatialGrid<Accumulator>();
			
			double sr,sg,sd;
			
			// One ModelColumn is reused for every bent ray, so its travelTime and nodeCount
			// describe only the most recent setupGrid call.
			ModelColumn grid = model.createGrid();
			
			if (model.getLog() != null)
			{
				model.getLog().writeHeader("Begin batch update");
				model.getLog().writeLine("Minimum offset = " + Double.toString(minOffset));
				model.getLog().writeLine("Maximum offset = " + Double.toString(maxOffset));
				model.getLog().writeLine("Offset corner = " + Double.toString(offsetCorner));
			}
			
			// azimuth between
			AngleRange azimuth = new AngleRange();
			// dx and dy run from receiver to shot, so atan2 gives the azimuth in radians from the
			// easting axis toward northing.
			azimuth.set(azimuthStart, azimuthEnd, true);
			
			model.refresh();
			
			for (int i=1;i<=this.iterations && !aborted;i++)
			{
				progress.setMessage(String.format("Working on iteration %d of %d", i, iterations));
				
				if (i == iterations)
				{
					progress.setMessage(String.format("Compute residuals: iteration %d of %d", i, iterations));
				}
				
				// the border percentage drops each iteration, down to 10
				if (i < this.iterations)
				{
					model.beginIteration();
					
					// Border percent is 90 on pass 1 and falls by 10 each pass, held at 10 from
					// pass 9 on; it is not changed on the residual pass.
					model.borderPercent = 100 - 10*i;
					model.borderPercent = Math.max(model.borderPercent, 10);
				}
					
					// From pass 4 on, the update uses a shorter kernel and a lighter taper.
					int kLength = 3;
					if (i >= 4)
					{
						kLength = 2;
					}
					
					float taperMax = 0.50f;
					if (i >= 4)
					{
						taperMax = 0.30f;
					}
				
					double sum=0;
					// Starting at 1e-10 keeps the average finite when no row passes the filters.
					double fold=1e-10;
					
					long s=0;
				
					while (!aborted && s<session.getRowCount())
					{
						pick=session.getFloat(s, colPick);
					
						
						iShotId = session.getInt(s,colShotID);
						// Shot and receiver ids are mapped to table rows through the project
						// filters before any kill flag or coordinate is read.
						shotRow=shotFilter.getRow(iShotId);
						
						
						iRecevierId = session.getInt(s,colGeoID);
						geoRow=geoFilter.getRow(iRecevierId);
						
						
						killed = (session.getInt(s, colKillS_Session) != 0);
						
						// skip dead traces and minimum pick traveltime
						if (pick >=20 && !killed && !shotData.getBoolean(shotRow, colShotKill) && !geoData.getBoolean(geoRow, colGeoKill))
						{
							
							
							// A pick counts only if it is at least 20 and the trace, the shot and
							// the receiver all have a zero kill flag.
							sr = shotData.getDouble(shotRow,colShotEasting);
							sg = shotData.getDouble(shotRow,colShotNorthing);
							sd = shotData.getDouble(shotRow,colShotElevation);
							
							
							// The source is lowered by its point depth: elevation 100 with depth 5
							// puts it at 95.
							double depth =0;
							if (colShotInlineDepth >= 0)
							{
								depth = shotData.getDouble(shotRow,colShotInlineDepth);
							}
							
							dx = sr - geoData.getDouble(geoRow,colGeoEasting);
							dy = sg - geoData.getDouble(geoRow,colGeoNorthing);
							// The extra 0.01 keeps the offset at 0.1 or more, even for a shot and
							// receiver at the same spot.
							offset=Math.sqrt(dx*dx + dy*dy + 0.01);
							
							boolean inAzimuth = true;
							
							
							if (this.useAzimuth)
							{
								if (offset > 0)
								{
									inAzimuth = azimuth.contains(Math.atan2(dy, dx));
								}
							}
							
							if (inAzimuth)
							{
								// apply filter
							
								if (offset > minOffset && offset < maxOffset)
								{
									
									// Weight falls with offset: with corner 1000, offset 0 gives
									// 100 and offset 1000 gives (10*1000/2000)^2 = 25.
									weight = 10.0*distributeCorner/(distributeCorner+offset);
									weight = weight * weight;
									
									// The floor is reached when 10*corner/(corner+offset) drops to
									// 0.1; with corner 1000 that is an offset of 99000.
									weight = Math.max(weight, 0.01);
									
									// On the residual pass the straight ray is still computed,
									// because its travel time is needed for the residual below.
									if (offset < distCheck)
									{
										// straight ray
										if (i < iterations)
										{
											model.computeTravelTime(sr,sg,sd-depth,geoData.getDouble(geoRow,colGeoEasting),geoData.getDouble(geoRow,colGeoNorthing),geoData.getDouble(geoRow,colGeoElevation));
											
											model.updateStraightRay(pick, (float)weight);

										}
										else
										{
											model.computeTravelTime(sr,sg,sd-depth,geoData.getDouble(geoRow,colGeoEasting),geoData.getDouble(geoRow,colGeoNorthing),geoData.getDouble(geoRow,colGeoElevation));
										}
									}
									else
									{
										// bent ray
										model.setupGrid(grid, sr,sg,geoData.getDouble(geoRow,colGeoEasting),geoData.getDouble(geoRow,colGeoNorthing));
										
										// modify the raypath to include the source datum
										grid.setSourceElevation((float)(sd-depth));
										
										// end point of raypath to receiver datum
										grid.solveReceiver((double)(float)geoData.getDouble(geoRow,colGeoElevation),pick);
										
										// On the residual pass a bent ray is solved but not
										// applied, and a ray with no nodes is never applied.
										if (i < iterations)
										{
											if (grid.nodeCount > 0)
											{
												model.updateAlongRay(grid, pick, (float) weight, kLength, taperMax);
											}
										}
									}
									
									// The residual is the modeled minus the picked time; each ray
									// type stores its time in its own object.
									double v = (offset < distCheck ? model.travelTime : grid.travelTime)-pick;
									
									// on the residual pass, sum the errors per source and receiver
									if (i == iterations)
									{
										// Residuals are summed per id only on the last pass, so
										// they measure the model left by the final update.
										accumulate(srcSums, iShotId, (float)v);
										accumulate(recSums, iRecevierId, (float)v);
									}
									
									sum+=Math.abs(v);
									fold+=1.0;
								}
							}
						}
						
						workCount++;
						
						// Progress is reported at rows 0, 10000, 20000 and so on; workCount counts
						// every row, skipped or not.
						if (s%10000==0)
						{
							progress.setProgress(100.0*workCount/totalWork);
							
							progress.setMessage(String.format("Average error = %f", sum/fold));
						}
						s++;
					}
					
					
					// The average is the mean absolute residual over the rows that passed every
					// filter in this pass.
					String err = String.format("Average error = %f", sum/fold);
					System.out.println(err);
					
					if (model.getLog() != null)
					{
						err = String.format("Iter %d, error = %f", i, (float)(sum/fold));
						model.getLog().writeResult(err);
					}
					
					
					if (!aborted)
					{
						// limits tighten and smoothing shrinks on later iterations
						float lowerLimit = 0.96f;
						float upperLimit = 1.04f;
						int smooth = 10;
						
						int anchorBorder = 1;
						
						float borderFactor = 10f;
						
						// The limits tighten from ±4% on pass 1 to ±1.5% on passes 2 and 3 and
						// ±0.5% from pass 4, while smoothing drops from 10 to 8 to 5.
						if (i >= 2)
						{
							lowerLimit = 0.985f;
							upperLimit = 1.015f;
							smooth = 8;
						}
						
						if (i >= 4)
						{
							lowerLimit = 0.995f;
							upperLimit = 1.005f;
							smooth = 5;
							anchorBorder = 0;
						}
						
						// Smoothing is skipped on the residual pass, but applyUpdate below still
						// runs there when applyUpdate is true.
						if (i < this.iterations)
						{
							model.smoothModel(smooth, anchorBorder, upperLimit, lowerLimit, 0.5f, this.iterations, i,borderFactor);
						}
								
						
						if (this.applyUpdate)
						{
							float maxReflector=model.getMaxReflector();
							model.applyUpdate(maxReflector);
						}
			
					}
			
					// The scale of 1.01 is applied after passes 1 to 5 only.
					if (i <= 5)
					{
						model.scale(1.01f);
					}
					
					// The refresh follows the update and scaling, so the next pass traces rays
					// through the changed model.
					model.refresh();
			}
			
			
			if (!aborted)
			{
				
				// average the residual sums
				averageBins(srcSums);
				averageBins(recSums);
			
				// The model keeps references to these grids, so the averaged residuals stay
				// available after the run.
				model.shotResiduals=srcSums;
				model.receiverResiduals=recSums;
				
				// This final update and complete run even when applyUpdate is false.
				float maxReflector=model.getMaxReflector();
				model.applyUpdate(maxReflector);
				
				model.complete();
			}
			
				if (model.getLog() != null)
				{
					if (!aborted)
					{
						model.getLog().writeLine("End batch update");
						String duration = NumberFormatter.formatSeconds((int) (System.currentTimeMillis() - ms)/1000);
						model.getLog().writeLine("Total time = " + duration);
					}
					else
					{
						model.getLog().writeLine("Batch update HALTED");
					}
						
					model.getLog().flush();
				}
			
			
			// Also returns true when halted, so callers have to check aborted.
			return true;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			return false;
		}
	}

}
