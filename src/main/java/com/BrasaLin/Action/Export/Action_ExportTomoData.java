/*
 * Writes a tomography input set of four space-separated text files into outputDir: shot.txt,
 * rec.txt, grid.txt and picks.txt. run2 fixes the order. exportShots and exportReceivers load the
 * project's shot and receiver tables, write their live rows and raise maxElevation, which
 * exportGrid then uses for the grid's top Z. exportReceivers also fills receiverIndex, which the
 * picks pass uses to keep only picks to live receivers. Each export method logs its own exceptions
 * and returns, so run2 carries on past a failed file; only an exception raised in run2 itself
 * marks the action failed.
 */
package com.BrasaLin.Action.Export;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Action_ExportTomoData extends ActionBase {

	/**
	 * Set by exportShots and read again by run2's picks loop, so exportShots has to run before
	 * that loop.
	 */
	protected DataTable shotTable;

	public Action_ExportTomoData() {
		finished = true;
		errorText = "Export tomography analysis file";

		needsTraceTable = false;
		bufferSize = 512;
	}

	@Override
	protected void onAfterLoad() {
	}

	// Header lines are not written to the output.
	protected void writeHeader(BufferedWriter stream, String text) {
		
	}

	
	/**
	 * Builds an elevation grid with square cells of cellSize through SurveyTools and writes
	 * grid.txt: one describing line, one line with gridX and gridY, then one line per cell. It
	 * runs after exportShots and exportReceivers because the Z it writes comes from the
	 * maxElevation they collect.
	 */
	protected void exportGrid() {
		try {
			String gridPath = outputDir + "/" + "grid.txt";
			
			BufferedWriter stream = new BufferedWriter(new FileWriter(gridPath));

			writeHeader(stream, "=============================================================");
			writeHeader(stream, "The first line  describes the grid:");
			writeHeader(stream, "FORMAT:  Angle   GridSize  X   Y  Z  NumInline  NumCrossline");

			Grid3D grid = SurveyTools.createInterpolatedGrid(cellSize, cellSize, "Elevation",true);
			
			double angleDeg = grid.getAngle();
			// The origin is the world position of the grid's first inline and crossline, written
			// truncated to whole units, so 512340.8 becomes 512340.
			double x = grid.getX(grid.getMinInline(), grid.getMinCrossline());
			double y = grid.getY(grid.getMinInline(), grid.getMinCrossline());
			
			int rowCount = grid.getRowCount();
			int colCount = grid.getColumnCount();

			stream.write(Double.toString(angleDeg) + " ");
			stream.write(Double.toString(cellSize) + " ");
			stream.write(Integer.toString((int)x) + " ");
			stream.write(Integer.toString((int)y) + " ");
			// Z is one unit above the highest live shot or receiver elevation, truncated: a
			// maximum of 412.7 gives (int)413.7 = 413. With no live shots or receivers the maximum
			// is still negative infinity, and the cast gives Integer.MIN_VALUE.
			stream.write(Integer.toString((int)(1.0 + maxElevation)) + " ");
			stream.write(Integer.toString(rowCount)+ " ");
			stream.write(Integer.toString(colCount));
			stream.newLine();
			// The second line carries the public gridX and gridY fields as they stand, 3000 and
			// 9000 unless a caller changes them.
			stream.write(Double.toString(this.gridX)+ " ");
			stream.write(Double.toString(this.gridY)+ " ");
			stream.newLine();
			
			writeHeader(stream, "=============================================================");
			writeHeader(stream, "Now export the surface elevation at each grid location");
			writeHeader(stream, "FORMAT:  InlineIndex  CrosslineIndex  Elevation");

			// r and c are zero-based offsets, shifted by the grid's minimum inline and crossline
			// to find each cell's world X and Y, but the offsets themselves are written. With
			// minimum inline 100, r = 3 samples inline 103 and writes 3.
			for (int r = 0; r < rowCount; r++) {
				for (int c = 0; c < colCount; c++) {
					float value = grid.valueAt(grid.getX(r  + grid.getMinInline(), c + grid.getMinCrossline()), grid.getY(r + grid.getMinInline(), c + grid.getMinCrossline()), true);

					stream.write(Integer.toString(r)+ " ");
					stream.write(Integer.toString(c)+ " ");

					// The elevation is truncated toward zero, so 245.9 is written as 245.
					stream.write(Integer.toString((int)value));
					
					stream.newLine();

				}
			}


			stream.close();

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	
	/**
	 * Column positions are found by exportShots; shotCount is the number of rows whose Killed flag
	 * is false.
	 */
	protected int shotCount = 0;
	protected int shotIdIndex;
	protected int shotKilledIndex;
	protected int shotEastingIndex;
	protected int shotNorthingIndex;
	protected int shotElevationIndex;
	/**
	 * -9999 marks an optional column that is absent; the writers test for >= 0 and write 0 in its
	 * place.
	 */
	protected int shotUpholeIndex = -9999;
	protected int shotPointDepthIndex = -9999;
	protected DataTable receiverTable;

	/**
	 * Reads column positions from the project's shot table and counts live shots. It then writes
	 * one S line per row whose Killed flag is false: the ID, then easting, northing and elevation
	 * as the table's text. Point depth and uphole time follow, or 0 for each when its column is
	 * missing.
	 */
	protected void exportShots() {

		try {
			shotTable = RefractionProject.getInstance().getShotTable();

			shotIdIndex = shotTable.getColumnIndex("ShotID");
			shotKilledIndex = shotTable.getColumnIndex("Killed");
			shotEastingIndex = shotTable.getColumnIndex("Easting");
			shotNorthingIndex = shotTable.getColumnIndex("Northing");
			shotElevationIndex = shotTable.getColumnIndex("Elevation");
			if (shotTable.hasColumn("UpholeTime")) {
				shotUpholeIndex = shotTable.getColumnIndex("UpholeTime");
			}
			if (shotTable.hasColumn("PointDepth")) {
				shotPointDepthIndex = shotTable.getColumnIndex("PointDepth");
			}

			shotCount = 0;
			for (int i = 0; i < shotTable.getRowCount(); i++) {
				if (shotTable.getBoolean(i, shotKilledIndex) == false) {
					shotCount++;
				}
			}

			String shotPath =  outputDir + "/" + "shot.txt";
			
			BufferedWriter stream = new BufferedWriter(new FileWriter(shotPath));

			writeHeader(stream, "=============================================================");
			writeHeader(stream, "Shot information:");
			writeHeader(stream, "FORMAT: S  ShotID  X  Y  Z  DEPTH  UPHOLE");

			for (int r = 0; r < shotTable.getRowCount(); r++) {
				boolean killed = shotTable.getBoolean(r, shotKilledIndex);
				if (killed == false) {
					int shotID =  shotTable.getInt(r, this.shotIdIndex);
					
					stream.write("S ");
					stream.write(Integer.toString(shotID) + " ");
					stream.write(shotTable.getString(r, this.shotEastingIndex) + " ");
					stream.write(shotTable.getString(r, this.shotNorthingIndex) + " ");
					stream.write(shotTable.getString(r, this.shotElevationIndex) + " ");
					
					// Only live shots raise maxElevation, which exportGrid reads later.
					maxElevation = Math.max(maxElevation, shotTable.getDouble(r, this.shotElevationIndex)); 

					if (shotPointDepthIndex >= 0) {
						stream.write(shotTable.getString(r, shotPointDepthIndex) + " ");
					} else {
						stream.write("0" + " ");
					}
					
					if (shotUpholeIndex >= 0) {
						stream.write(shotTable.getString(r, shotUpholeIndex));
					} else {
						stream.write("0");
					}
					
					stream.newLine();
				}
			}


			stream.close();

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	
	/**
	 * Maps each live receiver ID to its row in receiverTable. exportReceivers fills it, and run2
	 * uses it to drop picks whose receiver is killed or not in the table.
	 */
	protected IdFilter receiverIndex = new IdFilter();
	
	
	protected int receiverCount = 0;
	protected int receiverIdIndex;
	protected int receiverKilledIndex;
	protected int receiverEastingIndex;
	protected int receiverNorthingIndex;
	protected int receiverElevationIndex;
	protected int receiverUpholeIndex = -9999;
	protected int receiverPointDepthIndex = -9999;
	
	
	public String outputDir;
	
	/**
	 * Uses the same layout as exportShots, with R lines from the receiver table. Each live
	 * receiver is also entered into receiverIndex.
	 */
	protected void exportReceivers() {
		try {
			receiverTable = RefractionProject.getInstance().getReceiverTable();

			receiverIdIndex = receiverTable.getColumnIndex("ReceiverID");
			receiverKilledIndex = receiverTable.getColumnIndex("Killed");
			receiverEastingIndex = receiverTable.getColumnIndex("Easting");
			receiverNorthingIndex = receiverTable.getColumnIndex("Northing");
			receiverElevationIndex = receiverTable.getColumnIndex("Elevation");
			if (receiverTable.hasColumn("UpholeTime")) {
				receiverUpholeIndex = receiverTable.getColumnIndex("UpholeTime");
			}
			if (receiverTable.hasColumn("PointDepth")) {
				receiverPointDepthIndex = receiverTable.getColumnIndex("PointDepth");
			}

			receiverCount = 0;
			for (int i = 0; i < receiverTable.getRowCount(); i++) {
				if (receiverTable.getBoolean(i, receiverKilledIndex) == false) {
					receiverCount++;
				}
			}

			String recPath =  outputDir + "/" + "rec.txt";
			
			BufferedWriter stream = new BufferedWriter(new FileWriter(recPath));

			writeHeader(stream, "=============================================================");
			writeHeader(stream, "Receiver information:");
			writeHeader(stream, "FORMAT: R  RecID  X  Y  Z  DEPTH  UPHOLE");

			for (int r = 0; r < receiverTable.getRowCount(); r++) {
				boolean killed = receiverTable.getBoolean(r, receiverKilledIndex);
				if (killed == false) {
					int receiverID =  receiverTable.getInt(r, receiverIdIndex);
					receiverIndex.put(receiverID, r);
					
					stream.write("R ");
					stream.write(Integer.toString(receiverID) + " ");
					stream.write(receiverTable.getString(r, this.receiverEastingIndex) + " ");
					stream.write(receiverTable.getString(r, this.receiverNorthingIndex) + " ");
					stream.write(receiverTable.getString(r, this.receiverElevationIndex) + " ");
					maxElevation = Math.max(maxElevation, receiverTable.getDouble(r, this.receiverElevationIndex));
					
					if (receiverPointDepthIndex >= 0) {
						stream.write(receiverTable.getString(r, receiverPointDepthIndex) + " ");
					} else {
						stream.write("0" + " ");
					}
					
					if (receiverUpholeIndex >= 0) {
						stream.write(receiverTable.getString(r, receiverUpholeIndex));
					} else {
						stream.write("0");
					}
					
					stream.newLine();
				}
			}


			stream.close();

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	
	/**
	 * cellSize serves as both the inline and the crossline spacing of the grid and is also the
	 * grid size written to grid.txt.
	 */
	public double cellSize = 50;
	public double gridSize = 500;
	
	public double gridX = 3000;
	public double gridY = 9000;

	/**
	 * Starts at negative infinity so the first live elevation replaces it. No method resets it, so
	 * a second run on the same instance keeps the earlier maximum.
	 */
	protected double maxElevation = Double.NEGATIVE_INFINITY;
	
	
	@Override
	public boolean run2(ProgressListener progress) {
		try {

			// setup shot and receiver geometry tables needed by export methods
			exportShots();
			exportReceivers();
			progress.setMessage("Export model and grid data");
			exportGrid();				
			
			// picks.txt holds, for each live shot with at least one usable pick, an S line with
			// the shot ID and pick count followed by that many T lines.
			progress.setMessage("Export picks");
			String picksPath =  outputDir + "/" + "picks.txt";
			BufferedWriter stream = new BufferedWriter(new FileWriter(picksPath));
			writeHeader(stream, "=============================================================");
			writeHeader(stream, "Picks");
			writeHeader(stream, "FORMAT: S  ShotID  TraceCount");
			writeHeader(stream, "FORMAT: T  RecID  PickTime (repeated TraceCount times....)");

			RefractionProject project = RefractionProject.getInstance();
			DataSet ds = new DataSet();

			for (int r = 0; r < shotTable.getRowCount(); r++) {
				// Progress runs over all shot rows, killed ones included.
				progress.setProgress(100d * r / shotTable.getRowCount());

				boolean killed = shotTable.getBoolean(r, shotKilledIndex);
				if (killed == false) {
					int shotID =  shotTable.getInt(r, this.shotIdIndex);
					ds.setIncludeAll(false);
					project.loadShot(ds, shotID, false);
					
					// The ReceiverID and FBP_User trace header positions are looked up after each
					// load into the reused DataSet.
					int traceReceiverIndex = ds.getHeaders().indexOf("Trace", "ReceiverID");
					int pickIndex = ds.getHeaders().indexOf("Trace", "FBP_User");
					int count = 0;
					for (int t = 0; t < ds.getTraceCount(); t++) {
						Trace trace = ds.getTrace(t);
						int receiverID = trace.getHeaders().getInt(traceReceiverIndex);
						float pickTime = trace.getHeaders().getFloat(pickIndex);
						// A pick counts only if its receiver is live and its time lies strictly
						// between 5 and 7000; times of exactly 5 or 7000 are rejected.
						if (this.receiverIndex.contains(receiverID) && 5 < pickTime && pickTime < 7000) {
							count++;
						}
					}
					
					// The count comes from a first pass because the S line states it before the T
					// lines. Shots with no usable pick are left out entirely.
					if (count >= 1) {
						stream.write("S ");
						stream.write(Integer.toString(shotID) + " ");
						stream.write(Integer.toString(count));

						stream.newLine();
						
						for (int t = 0; t < ds.getTraceCount(); t++) {
							Trace trace = ds.getTrace(t);
							int receiverID = trace.getHeaders().getInt(traceReceiverIndex);
							float pickTime = trace.getHeaders().getFloat(pickIndex);
							// This is the same test as in the counting pass, so the number of T
							// lines equals the count on the S line.
							if (this.receiverIndex.contains(receiverID) && 5 < pickTime && pickTime < 7000) {
								stream.write("T ");
								stream.write(Integer.toString(receiverID) + " ");
								stream.write(Float.toString(pickTime));
								stream.newLine();
							}
						}
							
					}
					

				}
			}


			stream.close();
			
			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			// The exception message goes into the inherited name field and failed is set.
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}

	
}
