/*
 * Writes the current project's shots and their picked receivers to a text file. For each live shot
 * inside the optional polygon there is one "shot" line with ID, coordinates, elevation, uphole
 * time and point depth, followed by one "trace" line per receiver with a positive user pick. With
 * applyOffsets set, the picks of each loaded shot are first replaced by the fastest arrival of a
 * three-layer model built from the velocity and depth fields. The loop checks aborted after every
 * shot, and a failure is reported through name and failed for ActionRunner.
 */
package com.BrasaLin.Action.Export;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.LayerModel;

import java.io.BufferedWriter;
import java.io.FileWriter;

/*----------------------------------------------------------------------------
Action_ExportGLI
----------------------------------------------------------------------------*/
public class Action_ExportGLI
	extends ActionBase {

	public Action_ExportGLI() {

		finished = true;
		errorText = "Create GLI file";
		needsTraceTable = false;
		bufferSize = 512;
	}

	@Override
	protected void onAfterLoad() {}

	public String outputFile;
	public boolean filterEnabled = false;
	public ExclusionPolygon filter = null;
	
	/**
	 * applyOffsets only switches computeModelPicks on; the velocities and depths below feed that
	 * model.
	 */
	public boolean applyOffsets = false;
	public double weatheringVelocity = 3000;
	public double firstRefractorVelocity = 6000;
	public double secondRefractorVelocity = 8000;
	/**
	 * With the defaults, the second layer is topDepth - bottomDepth = -100 - (-800) = 700 thick.
	 */
	public double topDepth = -100;
	public double bottomDepth = -800;
	/**
	 * Both models are reused for every trace; each pass rewrites their velocities and thicknesses
	 * before computing delays.
	 */
	protected LayerModel shotCurve = new LayerModel();
	protected LayerModel receiverCurve = new LayerModel();

	/*------------------------------------------------------------------------
	 Replaces the trace picks with the earliest modelled arrival time
	 *------------------------------------------------------------------------
	 */
	protected void computeModelPicks(DataSet dataSet) {
		
		try {

			/*-----------------------------------------------------------------
			 shotCurve
			-----------------------------------------------------------------*/
			shotCurve.maxBranch = 2;
			// Velocity index 0 is the weathering layer, 1 the first refractor and 2 the second
			// refractor, matching maxBranch 2.
			shotCurve.velocities[0] = weatheringVelocity;
			shotCurve.velocities[1] = firstRefractorVelocity;
			shotCurve.velocities[2] = secondRefractorVelocity;
			
			/*-----------------------------------------------------------------
			 receiverCurve
			-----------------------------------------------------------------*/
			receiverCurve.maxBranch = 2;
			receiverCurve.velocities[0] = weatheringVelocity;
			receiverCurve.velocities[1] = firstRefractorVelocity;
			receiverCurve.velocities[2] = secondRefractorVelocity;
			
			/*-----------------------------------------------------------------
			get required column indexes
			-----------------------------------------------------------------*/
			dataSet.getSchema().getColumnIndex("Receiver", "Killed");
			int col_Receiver_Elevation = dataSet.getSchema().getColumnIndex("Receiver", "Elevation");
			
			dataSet.getSchema().getColumnIndex("Shot", "Killed");
			int col_Shot_Elevation = dataSet.getSchema().getColumnIndex("Shot", "Elevation");
			
			// FBP_User is read when writing and overwritten here with the modelled time.
			int col_fbp = dataSet.getSchema().getColumnIndex("Trace", "FBP_User");
			int col_Offset = dataSet.getSchema().getColumnIndex("Trace", "Offset");
			
			/*-----------------------------------------------------------------
			 Process each trace in the data set
			-----------------------------------------------------------------*/
			for (int iTrace = 0; iTrace < dataSet.getTraceCount(); iTrace++) {
	
				/*-------------------------------------------------------------
				 Get the trace
				-------------------------------------------------------------*/
				Trace t = dataSet.getTrace(iTrace);
	
				/*-------------------------------------------------------------
				 Compute FBP values
				-------------------------------------------------------------*/
				float fbp;
				DataRow traceRow = t.getHeader();
				float offset = (float) traceRow.getDouble(col_Offset);
				
				/*-------------------------------------------------------------
				 compute the source delays
				 thickness[0] = shot elevation - top depth,
				 thickness[1] = top depth - bottom depth.
				-------------------------------------------------------------*/
				float shotMidDelay = 0;
				float shotFarDelay = 0;
				// The first layer runs from the point's elevation down to topDepth: an elevation
				// of 50 gives 50 - (-100) = 150.
				shotCurve.layerThicknesses[0] = traceRow.getDouble(col_Shot_Elevation) - topDepth;
				shotCurve.layerThicknesses[1] = topDepth - bottomDepth;
				// The delays for branches 1 and 2 are added to the mid and far arrival times
				// below.
				shotMidDelay = (float) shotCurve.computeTotalDelay(1);
				shotFarDelay = (float) shotCurve.computeTotalDelay(2);
				
				/*-------------------------------------------------------------
				 compute the receiver delays
				 thickness[0] = receiver elevation - top depth,
				 thickness[1] = top depth - bottom depth.
				-------------------------------------------------------------*/
				float recMidDelay = 0;
				float recFarDelay = 0;
				receiverCurve.layerThicknesses[0] = traceRow.getDouble(col_Receiver_Elevation) - topDepth;
				receiverCurve.layerThicknesses[1] = topDepth - bottomDepth;
				recMidDelay = (float) receiverCurve.computeTotalDelay(1);
				recFarDelay = (float) receiverCurve.computeTotalDelay(2);
				
				/*-------------------------------------------------------------
				 fbp time = min(near time, mid time, far time)
				-------------------------------------------------------------*/
				float near = 1000 * offset / (float) weatheringVelocity;
				// Each time is 1000 * offset / velocity, plus shot and receiver delays for the
				// refracted branches. With offset 600 and the default velocities the direct time
				// is 200, while the mid and far branches add 100 and 75 to their delays. The
				// smallest of the three becomes the pick.
				float mid = shotMidDelay + 1000 * offset / (float) firstRefractorVelocity + recMidDelay;
				float far = shotFarDelay + 1000 * offset / (float) secondRefractorVelocity + recFarDelay;
				fbp = Math.min(Math.min(near, mid), far);
				
				/*-------------------------------------------------------------
				 Save the fbp to the trace
				-------------------------------------------------------------*/
				traceRow.setFloat(col_fbp, fbp);
			}
		}
		catch (Exception ex) {
			
			// Errors are only logged, so traces handled before the error keep their modelled
			// picks, and the shot is still written by run2.
			ErrorLogger.log(ex);
		}
	}
	
	@Override
	public boolean run2(ProgressListener progress) {

		try {

			/*-----------------------------------------------------------------
			 Set the Name parameter to the trace table
			-----------------------------------------------------------------*/
			parameters.setString("Name", "Trace");
			
			/*-----------------------------------------------------------------
			 Get the current project's shot table
			-----------------------------------------------------------------*/
			RefractionProject project = RefractionProject.getInstance();
			// The project always comes from RefractionProject.getInstance().
			DataTable table = project.getShotTable();
			
			/*-----------------------------------------------------------------
			 get required column indexes
			-----------------------------------------------------------------*/
			int col_ShotID = table.getColumnIndex("ShotID");
			int col_Killed = table.getColumnIndex("Killed");
			int col_Easting = table.getColumnIndex("Easting");
			int col_Northing = table.getColumnIndex("Northing");
			int col_Elevation = table.getColumnIndex("Elevation");
			// -9999 marks an absent optional column; its field is written as "0".
			int col_UpholeTime = -9999;
			int col_SourceDepth = -9999;
			if(table.hasColumn("UpholeTime")) col_UpholeTime = table.getColumnIndex("UpholeTime");
			if(table.hasColumn("PointDepth")) col_SourceDepth = table.getColumnIndex("PointDepth");
			
			/*-----------------------------------------------------------------
			Iterate through the shot ids
			-----------------------------------------------------------------*/
			double x;
			double y;
			
			// One DataSet is reused for every shot and reset before each load.
			DataSet newDataSet = new DataSet();
			
			// FileWriter creates or truncates outputFile.
			BufferedWriter out = new BufferedWriter(new FileWriter(this.outputFile));
			
			/*-----------------------------------------------------------------
			 Iterate through all the shots
			-----------------------------------------------------------------*/
			for(int iRow = 0; iRow < table.getRowCount(); iRow++) {
			
				double easting = table.getDouble(iRow, col_Easting);
				double northing = table.getDouble(iRow, col_Northing);
				
				boolean proceed = true;
				
				if(filterEnabled) {
				
					if(filter != null) {
						
						proceed = filter.contains(easting, northing);
					}
				}
				
				// Killed shots and shots outside the polygon are skipped entirely and get no shot
				// line.
				if(proceed && (! table.getBoolean(iRow, col_Killed))) {
					
					int shotID = table.getInt(iRow, col_ShotID);
					
					/*-------------------------------------------------------------
					Read the shot data into the dataset
					-------------------------------------------------------------*/
					newDataSet.reset(false);
					project.loadShot(newDataSet, shotID, false);
						
						/*---------------------------------------------------------
						Optionally replace the picks with modelled times
						---------------------------------------------------------*/
						if(applyOffsets) {
							
							// The model runs after loading and before writing, so the written FBP
							// values are the modelled times.
							computeModelPicks(newDataSet);
						}
						
						/*---------------------------------------------------------
						Write the output strings to the file
						---------------------------------------------------------*/
						out.write("shot ");
						// Shot fields are written in the table's string form, separated by spaces.
						out.write(Integer.toString(shotID) + " ");
						out.write(table.getString(iRow, col_Easting) + " ");
						out.write(table.getString(iRow, col_Northing) + " ");
						out.write(table.getString(iRow, col_Elevation) + " ");
						if(col_UpholeTime >= 0) {
							out.write(table.getString(iRow, col_UpholeTime) + " ");
						}
						else {
							out.write("0 ");
						}
						if(col_SourceDepth >= 0) {
							out.write(table.getString(iRow, col_SourceDepth) + " ");
						}
						else {
							out.write("0 ");
						}
						out.newLine();
						
						newDataSet.getSchema().getColumnIndex("Receiver", "Killed");
						// Receiver and trace column indexes are looked up for each shot from the
						// schema of the loaded data set.
						int col_rcvr_id = newDataSet.getSchema().getColumnIndex("Receiver", "ReceiverID");
						int col_rcvr_x = newDataSet.getSchema().getColumnIndex("Receiver", "Easting");
						int col_rcvr_y = newDataSet.getSchema().getColumnIndex("Receiver", "Northing");
						int col_rcvr_elev = newDataSet.getSchema().getColumnIndex("Receiver", "Elevation");
						int col_traceFBP = newDataSet.getSchema().getColumnIndex("Trace", "FBP_User");
						
						for (int iTrace = 0; iTrace < newDataSet.getTraceCount(); iTrace++) {
	
							Trace t = newDataSet.getTrace(iTrace);
	
							float fbp = t.getHeader().getFloat(col_traceFBP);
	
							x = t.getHeader().getDouble(col_rcvr_x);
							y = t.getHeader().getFloat(col_rcvr_y);
							
							proceed = true;
							
							if(filterEnabled) {
								
								if(filter != null) {
									
									// Receivers are filtered by their own coordinates,
									// independently of the shot test.
									proceed = filter.contains(x, y);
								}
							}
							
							// Only positive picks are written. A shot whose traces are all left
							// out still gets its shot line.
							if(proceed && (fbp > 0)) {
							
								out.write("trace ");
								out.write(Integer.toString(t.getHeader().getInt(col_rcvr_id)) + " ");
								out.write(t.getHeader().getString(col_rcvr_x) + " ");
								out.write(t.getHeader().getString(col_rcvr_y) + " ");
								out.write(t.getHeader().getString(col_rcvr_elev) + " ");
								out.write(t.getHeader().getString(col_traceFBP) + " ");
								out.newLine();
							}
						}
				}
				// Progress is 100 * iRow / n, from 0 to just under 100, and is updated for skipped
				// shots as well.
				progress.setProgress(100.0 * iRow / table.getRowCount());
				// aborted is set by ActionRunner.abortCurrent and requestStop. Jumping iRow past
				// the row count ends the loop after the current shot.
				if(aborted) iRow = 100000000;
			}
			
			out.close();
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);
			// ActionRunner treats failed as failure and shows name in its message column.
			name = ex.getMessage();
			failed = true;
			return false;
		}
		return true;

	}
}
