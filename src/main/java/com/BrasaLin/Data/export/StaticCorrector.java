package com.BrasaLin.Data.export;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.grid2.Grid3D;

/**Sort traces to build a new large statics average grid. */
public class StaticCorrector extends TraceProcessor {
	/**Index of the trace data field holding the values to average.*/
	protected int valueIndex;
	/**Name of the new ouput field in the trace and receiver tables. */
	protected String outputName;
	/**Grid being used to compute the statics average.*/
	protected Grid3D grid;
	/**Traces with an offset larger than the specified value will be ignored.*/
	protected double maxOffset;

	/**Create a new static corrector.
	 * @param traceData The database of picked traces.
	 * @param fieldName Name of the trace data field with the values to average.
	 * @param outputField Name of the ouput field in the trace and receiver tables for the filtered values.
	 * @param maxOffset Traces with an offset greater than this value will be ignored.
	 * @param cellSize Cell size (not used).
	 * @param grid New grid model to generate. 
	 * @throws Exception  If an error occurs.
	 */ 
	public StaticCorrector(PickDataSession traceData, String fieldName,String outputField,double maxOffset, double cellSize, Grid3D grid) throws Exception {
		// A missing value field sets valueIndex to -999, so every trace is skipped. The grid is
		// still initialized and computed, just with no samples.
		try {
			
			//Assume the field does not exist
			valueIndex = -999;
			//Save the field index if the field exists
			if (traceData.hasField(fieldName)) {
				valueIndex = traceData.getFieldIndex(fieldName);
			}
			
			//Save the new field anme
			this.outputName = outputField;
			
			//Save the grid
			this.grid = grid;
			
			//Initialize the grid.
			this.grid.initializeDefault();
			
			//Save the maximum offset
			this.maxOffset = maxOffset;
			
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}
	
	/**Get the grid model being generated.
	 * @return  Grid model being generated.*/
	public Grid3D getGrid() {
		return grid;
	}
	
	/**Clean-up after all traces have been processed. */
	@Override
	public void finish() throws Exception {
		try {
			// The grid is only computed here, after all samples are added, so interpolateGrids
			// must be called after process has finished.
			grid.computeGrid(3);
			
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}

	}
	
	/**Sample the grid at each shot and receiver location and save the values in the output field.
	 * @throws Exception  If an error occurs.
	 */
	public void interpolateGrids() throws Exception {
		try {
			// Adds the output column to the shot table and then the receiver table. Each row is
			// sampled at its own coordinates rather than at trace midpoints, and each table is
			// saved before the tables-changed event fires.
			int outIndex = shotTable.addColumn(outputName, DataType.Double);
			for (int shotIndex = 0;shotIndex < shotTable.getRowCount();shotIndex++) {
				//Get the easting
				double easting = shotTable.getDouble(shotIndex,eastingIndex);
				//Get the northing
				double northing = shotTable.getDouble(shotIndex,northingIndex);
				//Sample the grid model for a statics correction value at the point
				float gridValue = grid.sampleAt(easting,northing);
				
				shotTable.setDouble(shotIndex, outIndex, gridValue);
			}
			project.getGeometryDatabase().saveColumn(shotTable,outputName);
			
			outIndex = receiverTable.addColumn(outputName, DataType.Double);
			for (int recIndex = 0;recIndex < receiverTable.getRowCount();recIndex++) {
				//Get the easting
				double easting = receiverTable.getDouble(recIndex,recEastingIndex);
				//Get the northing
				double northing = receiverTable.getDouble(recIndex,recNorthingIndex);
				//Sample the grid model for a statics correction value at the point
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
	
	
	/**Process a single trace. 
	 * @throws Exception  If an error occurs.*/
	@Override
	public void processTrace() throws Exception {
		try {
			if (valueIndex < 0) {
				return;
			}
			
			//Get the trace value
			float value = traceData.getFloat(traceIndex,valueIndex);
			//Check the offset
			if (offset > maxOffset) {
				return;
			}
			//Check the value
			if (value < 0.0F) {
				return;
			}
			
			//Add the new value to the grid
			grid.addSample(midX,midY,value,1.0F);
			
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}
}
