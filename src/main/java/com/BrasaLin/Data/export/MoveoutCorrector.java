/*
 * Builds a grid from trace values and writes it back to the survey tables. For each trace, the
 * TraceProcessor loop sets the midpoint, offset and table fields, then calls processTrace. That
 * method turns the chosen field value into 1000 times offset divided by value, and adds the result
 * to the grid at the midpoint. After the last trace, finish computes the grid and samples it at
 * every shot and receiver location. It then saves the samples in a new Double column.
 */
package com.BrasaLin.Data.export;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.grid2.Grid3D;

public class MoveoutCorrector extends TraceProcessor {
	protected int valueIndex;
	protected String outputName;
	protected Grid3D grid;
	protected double maxOffset;

	public MoveoutCorrector(PickDataSession data, String field, String output, double maxOff, double size, Grid3D grid) throws Exception {
		try {
			
			// -999 marks a missing field, so processTrace returns at once for every trace and the
			// grid gets no samples.
			valueIndex = -999;
			if (data.hasField(field)) {
				valueIndex = data.getFieldIndex(field);
			}
			
			outputName = output;
			this.grid = grid;
			grid.initializeDefault();
			
			maxOffset = maxOff;
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}
	
	@Override
	public void finish() throws Exception {
		try {
			// Computes the grid only after every trace has added its samples, and before any
			// sampleAt call reads it.
			grid.computeGrid(3);
			
			int outIndex = shotTable.addColumn(outputName, DataType.Double);
			for (int shotIndex = 0;shotIndex < shotTable.getRowCount();shotIndex++) {
				//Get the easting
				double easting = shotTable.getDouble(shotIndex,eastingIndex);
				//Get the northing
				double northing = shotTable.getDouble(shotIndex,northingIndex);
				//Sample the grid model for a moveout value at the point
				float gridValue = grid.sampleAt(easting,northing);
				
				shotTable.setDouble(shotIndex, outIndex, gridValue);
			}
			// Saves the shot column before the receiver table gets its own column of the same
			// name.
			project.getGeometryDatabase().saveColumn(shotTable,outputName);
			
			outIndex = receiverTable.addColumn(outputName, DataType.Double);
			for (int recIndex = 0;recIndex < receiverTable.getRowCount();recIndex++) {
				//Get the easting
				double easting = receiverTable.getDouble(recIndex,recEastingIndex);
				//Get the northing
				double northing = receiverTable.getDouble(recIndex,recNorthingIndex);
				//Sample the grid model for a moveout value at the point
				float gridValue = grid.sampleAt(easting,northing);
				
				receiverTable.setDouble(recIndex, outIndex, gridValue);
			}
			
			project.getGeometryDatabase().saveColumn(receiverTable,outputName);
			
			project.notifyDataChanged();
			
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}
	
	@Override
	public void processTrace() throws Exception {
		try {
			if (valueIndex < 0) {
				return;
			}
			
			//Get the brute time
			float value = traceData.getFloat(traceIndex,valueIndex);
			
			// Values below 7.0 are skipped, which also keeps small or zero divisors out of the
			// division below.
			if (value < 7.0F) {
				return;
			}
			if (offset > maxOffset) {
				return;
			}
			
			//Convert to a velocity
			float moveout = 1000.0f * (float)(offset / value);
			
			// Every sample gets the same weight of 1.0.
			grid.addSample(midX,midY,moveout,1.0F);
			
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}
}
