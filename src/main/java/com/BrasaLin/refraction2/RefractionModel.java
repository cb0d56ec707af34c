package com.BrasaLin.refraction2;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.index.IdFilter;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.refraction.RefractorBranch;
import com.BrasaLin.refraction.UpholeCorrector;
import com.BrasaLin.refraction.WaterBottomCorrection;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.util.ArrayList;
import java.util.HashMap;

public class RefractionModel {
	
	// the grid model
	protected boolean modified = true;
	protected HashMap<String,Grid3D> grids = new HashMap<String,Grid3D>();
	protected String dataDir;
	protected String modelName;
	protected Grid grid = new Grid();
	protected String gridXmlPath = "";
	
	// parameters
	protected ParamFile params = new ParamFile();
	protected String paramsPath = "";
	
	/**Surface elevation grid name*/ public static final String SURFACE_ELEVATION = "SurfaceElevation";
	/**Weathering velocity grid name*/ public static final String WEATHERING_VELOCITY = "WeatheringVelocity";
	/**Weathering thickness grid name*/ public static final String WEATHERING_THICKNESS = "WeatheringThickness";
	/**First refractor elevation grid name*/ public static final String FIRST_REFRACTOR_ELEVATION = "FirstRefractorElevation";
	/**First refractor elevation change grid name*/ public static final String FIRST_REFRACTOR_ELEVATION_CHANGE = "FirstRefractorElevationChange";
	/**First refractor velocity grid name*/ public static final String FIRST_REFRACTOR_VELOCITY = "FirstRefractorVelocity";
	/**First refractor thickness grid name*/ public static final String FIRST_REFRACTOR_THICKNESS = "FirstRefractorThickness";
	/**Second refractor elevation grid name*/ public static final String SECOND_REFRACTOR_ELEVATION = "SecondRefractorElevation";
	/**Second refractor velocity grid name*/ public static final String SECOND_REFRACTOR_VELOCITY = "SecondRefractorVelocity";
	/**Initial velocity parameter name*/ public static final String INITIAL_VELOCITY = "V0";
	
	// events
	protected ActionBroadcaster events = new ActionBroadcaster();
	/**The ActionBroadcaster instance for this class*/
	public ActionBroadcaster getEvents() { return events; }
	
	/**Event for when a new grid is added*/
	public static final String GRID_ADDED = "GridAdded";
	
	/**Gets the parameters*/
	public ParamFile getParams() { return params; }
	
	/**Saves the parameters*/
	public void saveParams() { try {
		// paramsPath stays empty until openModel sets it.
		params.save(paramsPath);
	} catch(Exception e1) {ErrorLogger.log(e1);} }

	// the range table
	protected DataTable rangeTable = new MemoryDataTable();
	public DataTable getRangeTable() { return rangeTable; }
	public static final String MODEL_RANGE_TABLE_MODIFIED = "ModelRangeTableModified";
	
	// builds/modifies the range table
	public void rebuildRangeTable() { try {
		// Rows are added in the order listed below, and only for grids currently held in memory.
		// After a reset the table is empty.
		rangeTable.clear(false);
		addRangeRow(SURFACE_ELEVATION);
		addRangeRow(FIRST_REFRACTOR_ELEVATION);
		addRangeRow(WEATHERING_THICKNESS);
		addRangeRow(FIRST_REFRACTOR_ELEVATION_CHANGE);
		addRangeRow(WEATHERING_VELOCITY);
		addRangeRow(FIRST_REFRACTOR_VELOCITY);
		events.notifyListeners(this,MODEL_RANGE_TABLE_MODIFIED);
	} catch(Exception e1) {ErrorLogger.log(e1);} }

	// adds a row to the range table for a grid
	protected void addRangeRow(String gridName) { try {

		// find fields in the grid table
		int nameField = rangeTable.addColumn("Name", DataType.Text);
		int minField = rangeTable.addColumn("Minimum", DataType.Double);
		int maxField = rangeTable.addColumn("Maximum", DataType.Double);

		// needs a grid
		if(!grids.containsKey(gridName)) return;
		Grid3D gridModel = grids.get(gridName);

		// finds min/max
		Extent extent = new Extent();
		gridModel.computeRange(extent);

		// adds to the range table
		int row = rangeTable.addRow();
		rangeTable.setString(row, nameField, gridName);
		rangeTable.setDouble(row, minField, extent.getMin());
		rangeTable.setDouble(row, maxField, extent.getMax());

	} catch(Exception e1) {ErrorLogger.log(e1);} }
	
	// database object
	protected String databasePath;
	protected Database database;
	public Database getDatabase() { return database; }
	protected DataTable shotTable;
	protected IdFilter shotIndex = new IdFilter();
	protected DataTable receiverTable;
	protected IdFilter receiverIndex = new IdFilter();
	
	/**Gets the shot index*/
	public IdFilter getShotIndex() { return shotIndex; }
	/**Gets the shot table*/
	public DataTable getShotTable() { return shotTable; }
	/**Gets the receiver index*/
	public IdFilter getReceiverIndex() { return receiverIndex; }
	/**Gets the receiver table*/
	public DataTable getReceiverTable() { return receiverTable; }
	
	// loads tables
	public void loadTables() { try {
		
		// clears
		shotTable = null;
		receiverTable = null;
		if(database == null) return;
		
		// shot table
		if(database.hasTable("Shot")) {
			shotTable = database.queryTable("Shot", "SELECT * FROM SHOT", ColumnNames.DEFAULT);
			shotIndex = buildIndex(shotTable);
		}
		
		// receiver table
		if(database.hasTable("Receiver")) {
			receiverTable = database.queryTable("Receiver", "SELECT * FROM RECEIVER", ColumnNames.DEFAULT);
			receiverIndex = buildIndex(receiverTable);
		}
		
	} catch(Exception e1) {ErrorLogger.log(e1);} }
	
	// builds index to convert an id to a row
	protected IdFilter buildIndex(DataTable table) { try {
		
		IdFilter index = new IdFilter();
		int idField = table.getColumnIndex("ID");
		for(int i=0; i<table.getRowCount(); i++) {
			// Maps each row's ID value to its row position.
			index.put(table.getInt(i, idField), i);
		}
		return index;
		
	} catch(Exception e1) {ErrorLogger.log(e1); return null;} }
	
	// the branch model
	protected RefractorBranch branchModel = new RefractorBranch();
	public RefractorBranch getBranchModel() { return branchModel; }
	protected String branchPath = "";
	public String getBranchPath() { return branchPath; }
	
	// Resets the project files
	public void resetProject() { try {
		
		// clears tables
		shotTable = null;
		receiverTable = null;
		
		// grid parameters
		RefractionProject project = RefractionProject.getInstance();
		double cellSize = SurveyTools.computeCellSize(project.getShotTable(),project.getProjectSettings());
		// Grid spacing is 50 for a coarse grid, otherwise 12.5. Points are added with a margin of
		// twice that, 100 or 25.
		double grid3Delta = project.isLargeScale() ? 50 : 12.5;
		grid.setCellSize(cellSize, cellSize);
		grid.setCellSize(grid3Delta,grid3Delta);
		SurveyTools.addAllPointsToGrid(grid,2*grid3Delta);
		grid.save(gridXmlPath);
		
		// loops over each .grid file in the data dir
		grids.clear();
		// The listing is recursive, so .grid files in subfolders are deleted too. openModel's
		// listing is not recursive.
		ArrayList<String> fileNames = FileUtils.listFiles(dataDir,true);
		for(String fileName : fileNames) {
			if(fileName.endsWith(".grid")) {
				FileUtils.deleteDirectory(fileName);
			}
		}
		
		// drops database tables
		database.dropTable("Shot");
		database.dropTable("Receiver");
		
		// updates the range table
		rebuildRangeTable();
		
		// collects garbage
		System.gc(); System.gc(); System.gc();
		
	} catch(Exception e1) {ErrorLogger.log(e1);} }
	
	// Adds hybrid fields to a dataset
	public void addHybridFields(DataSet dataSet) { try {

		// needs tables
		if(database == null) return;
		if(shotTable == null) return;
		if(receiverTable == null) return;
		
		// indices
		int shotIdField = dataSet.getSchema().getFieldIndex("Shot", "ShotID");
		int receiverIdField = dataSet.getSchema().getFieldIndex("Receiver", "ReceiverID");
		int shotRow, receiverRow, traceShotId, traceReceiverId, shotFieldIndex, receiverFieldIndex;
		
		// creates receiver fields
		for(receiverFieldIndex=0; receiverFieldIndex<receiverTable.getColumnCount(); receiverFieldIndex++) {
			String fieldName = receiverTable.getColumnName(receiverFieldIndex);
			// The ID column is skipped, so no Hybrid_ID field is created. The other columns are
			// copied as doubles.
			if(fieldName.equalsIgnoreCase("ID")) continue;
			String hybridName = "Hybrid_"+fieldName;
			int hybridField = dataSet.getSchema().addField("Receiver", hybridName, DataType.Double);
			
			// copies values from the hybrid table
			for(int intTrace=0; intTrace<dataSet.getTraceCount(); intTrace++) {
				Trace trace = dataSet.getTrace(intTrace);
				traceReceiverId = trace.getHeader().getInt(receiverIdField);
				// Traces whose receiver ID has no table row get -9999 instead of a value.
				if(receiverIndex.contains(traceReceiverId)) {
					receiverRow = receiverIndex.getRow(traceReceiverId);
					double hybridValue = receiverTable.getDouble(receiverRow, receiverFieldIndex);
					trace.getHeader().setDouble(hybridField, hybridValue);
				} else trace.getHeader().setDouble(hybridField, -9999);
			}
		}
		
		// creates shot fields
		for(shotFieldIndex=0; shotFieldIndex<shotTable.getColumnCount(); shotFieldIndex++) {
			String fieldName = shotTable.getColumnName(shotFieldIndex);
			if(fieldName.equalsIgnoreCase("ID")) continue;
			String hybridName = "Hybrid_"+fieldName;
			int hybridField = dataSet.getSchema().addField("Shot", hybridName, DataType.Double);
			
			// copies values from the hybrid table
			for(int intTrace=0; intTrace<dataSet.getTraceCount(); intTrace++) {
				Trace trace = dataSet.getTrace(intTrace);
				traceShotId = trace.getHeader().getInt(shotIdField);
				if(shotIndex.contains(traceShotId)) {
					shotRow = shotIndex.getRow(traceShotId);
					double hybridValue = shotTable.getDouble(shotRow, shotFieldIndex);
					trace.getHeader().setDouble(hybridField, hybridValue);
				} else trace.getHeader().setDouble(hybridField, -9999);
			}
		}
		
	} catch(Exception e1) {ErrorLogger.log(e1);} }
	
	// offset of the refraction point and refractor elevation from the last delay computation
	public double offset, refractorDepth;

	// Apply corrections to a shot
	public void applyCorrections(DataSet dataSet, boolean applyStaticCorrections, 
			boolean applyWeatheringCorrection, boolean applyUpholeCorrection,
			boolean applyResidualCorrection) throws Exception { try {

		// The water bottom correction is always requested on this path.
		applyStaticCorrections(dataSet, applyStaticCorrections, applyWeatheringCorrection, 
				applyUpholeCorrection, applyResidualCorrection, true);

	} catch(Exception e1) {ErrorLogger.log(e1); throw e1;} }
	
	public void applyStaticCorrections(DataSet dataSet, boolean applyStaticCorrections, 
			boolean applyWeatheringCorrection, boolean applyUpholeCorrection,
			boolean applyResidualCorrection, boolean applyWaterCorrection) throws Exception { try {

		// needs weathering and first refractor grids
		if(!grids.containsKey("WeatheringVelocity") || !grids.containsKey("FirstRefractorElevation") || !grids.containsKey
		("FirstRefractorVelocity")) return;
		Grid3D weatheringVelocity = getGrid("WeatheringVelocity");
		Grid3D firstRefractorElevation = getGrid("FirstRefractorElevation");
		Grid3D firstRefractorVelocity = getGrid("FirstRefractorVelocity");
		
		// indices for residual correction columns
		boolean shotResidual = applyResidualCorrection && shotTable != null && receiverTable != null;
		int shotResidualField = -9999;
		int receiverResidualField = -9999;
		if(shotResidual) {
			shotResidualField = shotTable.getColumnIndex("Residual");
			receiverResidualField = receiverTable.getColumnIndex("Residual");
		}
		
		// stops if there's no branch model
		if(branchModel.getBranchCount() < 1) return;
		
		// uphole correction
		int upholeField = -9999;
		// The uphole and water bottom passes run before their field indices are looked up, and
		// before the trace loop reads those fields.
		if(applyUpholeCorrection) {
			UpholeCorrector.getInstance().applyUpholeCorrection(dataSet);
			upholeField = dataSet.getSchema().getFieldIndex("Shot", "UpholeCorrection");
		}
		
		// water bottom correction
		int waterBottomField = -9999;
		if(applyWaterCorrection) {
			WaterBottomCorrection.getInstance().apply(dataSet);
			waterBottomField = dataSet.getSchema().getFieldIndex("Trace", "WaterBottomCorrection");
		}
		
		// needs the first branch
		if(!branchModel.hasRefractor(1)) return;
		// This point is reached only when branch 1 exists. Otherwise the uphole and water bottom
		// fields were already written to the dataset, but no statics were added.
		EnsembleUtil.computeGeometry(dataSet);
		
		// computes delay times
		int branchDelayField = dataSet.getSchema().getFieldIndex("Trace", "Branch_DelayTime");
		int offsetField = dataSet.getSchema().getFieldIndex("Trace", "Offset");
		int azimuthField = dataSet.getSchema().getFieldIndex("Trace", "Azimuth");
		int shotIdField = dataSet.getSchema().getFieldIndex("Shot", "ShotID");
		int shotEastField = dataSet.getSchema().getFieldIndex("Shot", "Easting");
		int shotNorthField = dataSet.getSchema().getFieldIndex("Shot", "Northing");
		int shotElevationField = dataSet.getSchema().getFieldIndex("Shot", "Elevation");
		int receiverIdField = dataSet.getSchema().getFieldIndex("Receiver", "ReceiverID");
		int receiverEastField = dataSet.getSchema().getFieldIndex("Receiver", "Easting");
		int receiverNorthField = dataSet.getSchema().getFieldIndex("Receiver", "Northing");
		int receiverElevationField = dataSet.getSchema().getFieldIndex("Receiver", "Elevation");
		
		// fields for storing branch model information
		int hybridShotDelayField = dataSet.getSchema().addField("Trace", "Hybrid_ShotDT", DataType.Double);
		int hybridReceiverDelayField = dataSet.getSchema().addField("Trace", "Hybrid_RecDT", DataType.Double);
		int hybridShotRadiusField = dataSet.getSchema().addField("Trace", "Hybrid_ShotR", DataType.Double);
		int hybridReceiverRadiusField = dataSet.getSchema().addField("Trace", "Hybrid_RecR", DataType.Double);
		int hybridShotDepthField = dataSet.getSchema().addField("Trace", "Hybrid_ShotZ", DataType.Double);
		int hybridReceiverDepthField = dataSet.getSchema().addField("Trace", "Hybrid_RecZ", DataType.Double);
		
		// finds the first and last near trace
		int firstNearTrace = Integer.MAX_VALUE, lastNearTrace = 0;
		// firstNearTrace starts at Integer.MAX_VALUE and lastNearTrace at 0. With no near traces,
		// first > last, and the method returns before the fill-in passes.
		int shotId, receiverId;
		
		DataRow row;
		int traceDelay;
		float traceOffset, traceAzimuth;
		double shotEast, shotNorth, shotElevation, recEast, recNorth, recElevation;
		float shotResidualValue = 0, recResidualValue = 0;
		float interp, invInterp, potentialOffsetDelay;
		
		for(int intTrace=0; intTrace<dataSet.getTraceCount(); intTrace++) {
			Trace trace = dataSet.getTrace(intTrace);
			// Cleared on every call so flags left from an earlier pass never mark a trace as near.
			trace.nearTrace = false;
			
			// trace field indices
			row = trace.getHeader();
			traceDelay = row.getInt(branchDelayField);
			traceOffset = row.getFloat(offsetField);
			traceAzimuth = row.getFloat(azimuthField);
			shotId = row.getInt(shotIdField);
			receiverId = row.getInt(receiverIdField);
			shotEast = row.getDouble(shotEastField);
			shotNorth = row.getDouble(shotNorthField);
			shotElevation = row.getDouble(shotElevationField);
			recEast = row.getDouble(receiverEastField);
			recNorth = row.getDouble(receiverNorthField);
			recElevation = row.getDouble(receiverElevationField);
			// A branch delay of 1 marks a near trace. Only near traces get corrections computed
			// directly; every other trace borrows from them.
			if(traceDelay == 1) {
				trace.nearTrace = true;
				firstNearTrace = Math.min(intTrace, firstNearTrace);
				lastNearTrace = intTrace;

				// residual correction
				if(shotResidual) {
					if(shotIndex.contains(shotId)) {
						int irow = shotIndex.getRow(shotId);
						shotResidualValue = shotTable.getFloat(irow, shotResidualField);
						trace.getStatics().add(-shotResidualValue);
					}
					if(receiverIndex.contains(receiverId)) {
						int irow = receiverIndex.getRow(receiverId);
						recResidualValue = receiverTable.getFloat(irow, receiverResidualField);
						trace.getStatics().add(-recResidualValue);
					}
				}

				// water bottom correction
				if(applyWaterCorrection) {
					// Water bottom and residual corrections are added only to near traces. The
					// fill-in passes below do not extend them.
					float waterBottom = row.getFloat(waterBottomField);
					trace.getStatics().add(waterBottom);					
				}
				
				// uphole correction
				if(applyUpholeCorrection) {
					float correction = row.getFloat(upholeField);
					// Kept on the trace for the fill-in passes below.
					trace.upholeCorrection = correction;
					trace.getStatics().add(correction);					
				}

				// weathering velocity correction
				if(applyWeatheringCorrection) {
					// The offset is scaled by 1000 and divided by the mean refractor velocity at
					// shot and receiver. For example, offset 1000 with velocities 2000 and 3000
					// gives 1000*1000/2500 = 400.
					// The mean velocity (2500 in the example) is kept so that non-near traces can
					// reuse it with their own offsets.
					trace.refractorVelocity = (float)(
						.5*((double)firstRefractorVelocity.valueAt(shotEast, shotNorth, true)+
								firstRefractorVelocity.valueAt(recEast, recNorth, true)));
					trace.weatheringTime = (float)(1000.0*traceOffset/trace.refractorVelocity);
					trace.getStatics().add(-trace.weatheringTime);
				}
					
				// static correction
				if(applyStaticCorrections) {
					
					// source side
					float shotDelay = (float)computeRefractionDelay(
						shotEast, shotNorth, shotElevation, traceAzimuth);
					trace.getHeader().setDouble(hybridShotDelayField, shotDelay);
					trace.getHeader().setDouble(hybridShotRadiusField, offset);
					trace.getHeader().setDouble(hybridShotDepthField, refractorDepth);
					
					// receiver side
					float receiverDelay = (float)computeRefractionDelay(
						recEast, recNorth, recElevation, traceAzimuth+Math.PI);
					trace.getHeader().setDouble(hybridReceiverDelayField, receiverDelay);
					trace.getHeader().setDouble(hybridReceiverRadiusField, offset);
					trace.getHeader().setDouble(hybridReceiverDepthField, refractorDepth);
					
					// Stored on the trace so that non-near traces can copy or interpolate the
					// summed delay.
					trace.staticDelay = shotDelay+receiverDelay;
					trace.getStatics().add(-trace.staticDelay);
					
				}
			}
		}
		
		// returns if no valid traces
		if(firstNearTrace > lastNearTrace) return;
		
		// gets the first near trace
		Trace firstTrace = dataSet.getTrace(firstNearTrace);
		Trace lastTrace;
		
		// far traces copy the correction of the first near live trace
		for(int intTrace=0; intTrace<firstNearTrace; intTrace++) {
			Trace trace = dataSet.getTrace(intTrace);
			if(applyUpholeCorrection) trace.getStatics().add(firstTrace.upholeCorrection);
			if(applyWeatheringCorrection) {
				// Each trace before the first near trace uses its own offset with that near
				// trace's velocity. Its uphole and static terms are copied unchanged.
				potentialOffsetDelay=1000*trace.getHeader().getFloat(offsetField)/firstTrace.refractorVelocity;
				trace.getStatics().add(-potentialOffsetDelay);
			}
			if(applyStaticCorrections) trace.getStatics().add(-firstTrace.staticDelay);
		}
		
		// gets the last near trace
		lastTrace = dataSet.getTrace(lastNearTrace);
			
		// far traces copy the correction of the last near live trace
		for(int intTrace=lastNearTrace+1; intTrace<dataSet.getTraceCount(); intTrace++) {
			Trace trace = dataSet.getTrace(intTrace);
			if(applyUpholeCorrection) trace.getStatics().add(lastTrace.upholeCorrection);
			if(applyWeatheringCorrection) {
				potentialOffsetDelay=1000*trace.getHeader().getFloat(offsetField)/lastTrace.refractorVelocity;
				trace.getStatics().add(-potentialOffsetDelay);
			}
			if(applyStaticCorrections) trace.getStatics().add(-lastTrace.staticDelay);
		}

		// interpolates for dead traces		
		int front, back;
		Trace frontTrace, backTrace;
		for(int intTrace=firstNearTrace+1; intTrace<lastNearTrace; intTrace++) {
			Trace trace = dataSet.getTrace(intTrace);
			if(trace.nearTrace) continue;
			
			// finds the traces on either side with valid info
			front = intTrace-1;
			// These searches always stop, because the loop runs strictly between firstNearTrace
			// and lastNearTrace, which are both near.
			for(frontTrace = dataSet.getTrace(front); !frontTrace.nearTrace; frontTrace = dataSet.getTrace(front)) front--;
			back = intTrace+1;
			for(backTrace = dataSet.getTrace(back); !backTrace.nearTrace; backTrace = dataSet.getTrace(back)) back++;

			// finds the relative position of this trace
			interp = (float)(intTrace-front)/(back-front);
			invInterp = 1-interp;
			
			// adjusts the trace
			
			// weathering velocity
			if(applyWeatheringCorrection) {
				// The velocity is interpolated first, then turned into a delay using this trace's
				// own offset.
				potentialOffsetDelay = invInterp*frontTrace.refractorVelocity + interp*backTrace.refractorVelocity;
				potentialOffsetDelay = 1000 * trace.getHeader().getFloat(offsetField)/potentialOffsetDelay;
				trace.getStatics().add(-potentialOffsetDelay);
			}
			
			// uphole correction
			if(applyUpholeCorrection) {
				float correction = invInterp*frontTrace.upholeCorrection + interp*backTrace.upholeCorrection;
				trace.getStatics().add(correction);
			}
			
			// static correction
			if(applyStaticCorrections) {
				potentialOffsetDelay = invInterp*frontTrace.staticDelay + interp*backTrace.staticDelay;
				trace.getStatics().add(-potentialOffsetDelay);
			}
		}

	} catch(Exception e1) {ErrorLogger.log(e1); throw e1;} }
	
	// Computes the elevation change grid
	public void computeElevationChange() { try {
		// Checked first so that a missing refractor grid is not created empty by getGrid.
		if(!grids.containsKey("FirstRefractorElevation")) return;
		Grid3D firstModel = getGrid(FIRST_REFRACTOR_ELEVATION);
		// If no change grid exists, getGrid creates a blank one shaped like the model grid.
		Grid3D elevationChange = getGrid(FIRST_REFRACTOR_ELEVATION_CHANGE);
		
		// plots active grid in the same setup as the model
		Grid3D surfaceGrid = new Grid3D(grid);
		float[][] elevationChangeGrid = elevationChange.getValues();
		
		// refractor elevation relative to the surface column, or zero without one
		String gridName = ColumnNames.getName(1);
		if(RefractionProject.getInstance().getShotTable().hasColumn(gridName)) {
			SurveyTools.plotColumnDefault(surfaceGrid, ColumnNames.getName(1));
			float[][] surfaceGridValues = surfaceGrid.getValues();
			float[][] firstModelValues = firstModel.getValues();
			// All three arrays are indexed by surfaceGrid's size, so the refractor and change
			// grids must be at least that large.
			for(int i=0; i<surfaceGrid.getRowCount(); i++) for(int j=0; j<surfaceGrid.getColumnCount(); j++) 
				elevationChangeGrid[i][j] = firstModelValues[i][j] - surfaceGridValues[i][j];
		} else {
			for(int i=0; i<elevationChangeGrid.length; i++) for(int j=0; j<elevationChangeGrid[0].length; j++)
				elevationChangeGrid[i][j] = 0;
		}
		
	} catch(Exception e1) {ErrorLogger.log(e1);} }
	
	// Computes the time delay to the first refractor
	public double computeRefractionDelay(double activeEast, double activeNorth, double activeElevation, double activeAngle) { try {
		
		// needs weathering and first refractor grids
		if(!grids.containsKey("WeatheringVelocity") || !grids.containsKey("FirstRefractorElevation") || !grids.containsKey
			("FirstRefractorVelocity")) return 0;
		Grid3D weatheringVelocity = getGrid("WeatheringVelocity");
		Grid3D firstRefractorElevation = getGrid("FirstRefractorElevation");
		Grid3D firstRefractorVelocity = getGrid("FirstRefractorVelocity");

		// gets grid information							
		float vu = firstRefractorVelocity.sampleAt(activeEast, activeNorth);
		// vu and v1 are sampled only at the active point. vr averages v1 with the weathering
		// velocity at each tested offset.
		float v1 = weatheringVelocity.sampleAt(activeEast, activeNorth);
		double sinAlpha = Math.sin(activeAngle);
		double cosAlpha = Math.cos(activeAngle);
		double maxStep = .25*firstRefractorVelocity.getInlineBinSize();
		double delta = 20000;
		
		// starts with the vertical path below the point
		offset = 0;
		// With offset 0 this is the active point itself. The offset field is overwritten on every
		// call.
		double east = activeEast+offset*cosAlpha;
		double north = activeNorth+offset*sinAlpha;
		float vr = .5F*(weatheringVelocity.sampleAt(east, north)+v1);
		refractorDepth = firstRefractorElevation.valueAt(east, north, true);
		// The weathering thickness is floored at 5, so a refractor at or above the point still
		// gives a positive path length and step.
		float H = Math.max((float)activeElevation-(float)refractorDepth, 5F);
		// For example, elevation 100 and refractor 60 give H = 40, a step of min(maxStep, 4) and a
		// search out to 120. Because the offset grows before each test, the last tested offset can
		// pass maxOffset by up to one step.
		double step = Math.min(maxStep, .1*H);
		double maxOffset = 3*H;
		double time = Math.sqrt(offset*offset+H*H)/vr-offset/vu;
		// delta/vu is added to every candidate, so it shifts all totals equally and never changes
		// which offset wins. The search starts from the vertical path at offset 0.
		double smallestTime = time+delta/vu;
		double bestOffset = offset;
		double bestDepth = refractorDepth;
		float bestTime = (float)time;
		
		// searches for smallest time up to the maximum offset
		while(offset < maxOffset) {
			
			// computes refracted time
			offset += step;
			east = activeEast+offset*cosAlpha;
			north = activeNorth+offset*sinAlpha;
			vr = .5F*(weatheringVelocity.sampleAt(east, north)+v1);
			refractorDepth = firstRefractorElevation.valueAt(east, north, true);
			float depth = Math.max((float)activeElevation-(float)refractorDepth, 5F);
			double checkTime = Math.sqrt(offset*offset+depth*depth)/vr-offset/vu;
			double checkTotal = checkTime+delta/vu;
			
			// checks
			if(checkTotal < smallestTime) {
				smallestTime = checkTotal;
				bestTime = (float)checkTime;
				bestOffset = offset;
				bestDepth = refractorDepth;
			}
		}
		// Leaves the public offset field at the offset of the smallest time. Callers read it right
		// after this call. refractorDepth is set to the refractor elevation at that offset.
		offset = bestOffset;
		refractorDepth = bestDepth;

		// Scales the best refracted time by 1000. The constant delta term is excluded.
		return 1000F*bestTime;

	} catch(Exception e1) {ErrorLogger.log(e1);} return 0;}
	
	/**
	 * Gets a list of the grid names in memory
	 * @return ArrayList of grid names
	 */
	public ArrayList<String> getGridNames() {
		try {
			// Returns a new list, so changes to it do not affect the loaded grids.
			ArrayList<String> gridNames = new ArrayList<String>();
			
			// adds grids in memory
			for(String gridName : grids.keySet()) gridNames.add(gridName);
			
			return gridNames;
			
		} catch(Exception e1) {ErrorLogger.log(e1);} return new ArrayList<String>();
	}
	
	/**
	 * Gets a grid model, opening it from disk or creating it if it is not loaded
	 * @param gridName Grid name
	 * @return The grid
	 */
	public Grid3D getGrid(String gridName) {
		try {
			
			// short cuts
			if(gridName == null) return null;
			if(gridName.length() < 1) return null;
			
			// returns the grid if it was already loaded
			if(grids.containsKey(gridName)) return grids.get(gridName);
			// Set only when a grid is opened or created, not when it is returned from memory.
			modified = true;
			
			// finds the file on disk
			String modelPath = dataDir+"/"+gridName+".grid";
			Grid3D model = null;
			
			// gets the grid from disk
			if(FileUtils.fileExists(modelPath)) {
				model = new Grid3D(modelPath);
				grids.put(gridName, model);
			} else {
				// When no file exists, the new grid takes its layout from the model grid. It is
				// saved only through saveGrids.
				model = new Grid3D(grid);
				grids.put(gridName, model);
			}
			
			// fires the grid added event
			events.notifyListeners(this, GRID_ADDED);
			
			// returns
			return model; 

		} catch(Exception e1) {ErrorLogger.log(e1);} return null;
	}

	/**
	 * Gets the modelName value.
	 * @return the modelName
	 */
	public String getModelName() { return modelName; }
	
	/**Saves all grids*/
	public void saveGrids() { try {
		for(String key : grids.keySet()) {
			// This path matches the one getGrid reads, so saved grids reload by name.
			grids.get(key).save(dataDir+"/"+key+".grid");
		}
	} catch(Exception e1) {ErrorLogger.log(e1);} }
	
	/**
	 * Opens a model, if this model does not exist, it creates it
	 * @param modelName Name of the model
	 * @param velocity Initial velocity parameter
	 */
	public void openModel(String modelName, double velocity) { try {
		// Set, and the branch model cleared, before the name is checked, so a rejected name still
		// empties the branch model.
		modified = true;
		
		// clears the refractor
		branchModel.clearBranches();

		// error checking
		if(modelName == null) return;
		// Names shorter than two characters are rejected without changing the data directory.
		if(modelName.length() < 2) return;
		
		// fields
		this.modelName = modelName;
		grids.clear();
		dataDir = RefractionProject.getInstance().getModelRootPath()+"/"+this.modelName;
		boolean exists = FileUtils.directoryExists(dataDir);
		gridXmlPath = dataDir+"/grid.xml";
		branchPath = dataDir+"/branch.xml";
		databasePath = dataDir+"/database.db";
		paramsPath = dataDir+"/params.xml";
		
		if(exists) {
			
			// gets grid names
			grid.load(gridXmlPath);
			
			// gets all grids in the data dir
			ArrayList<String> fileNames = FileUtils.listFiles(dataDir,false);
			for(String fileName : fileNames) {
				// Loads every .grid file directly in the folder, using the file name without its
				// suffix as the grid name.
				if(fileName.endsWith(".grid")) getGrid(NumberFormatter.removeSuffix(fileName,".grid"));
			}
			
			// parameters
			params.load(paramsPath);
			
			// branch model
			if(FileUtils.fileExists(branchPath)) branchModel.loadXmlFile(branchPath);
			
			// database
			database = DatabaseHelper.open(
					RefractionProject.getInstance().getDatabaseSettings(), false, databasePath);
			// Tables and their indexes are built only after the database is opened.
			loadTables();
			
			// updates the range table
			rebuildRangeTable();
			
		}  else {			
			
			// creates the folder
			dataDir = FileUtils.getSubdirectory(RefractionProject.getInstance().getModelRootPath(),this.modelName);
			// The database is opened before resetProject, which drops tables from it.
			database = DatabaseHelper.open(
					RefractionProject.getInstance().getDatabaseSettings(), false, databasePath);
			
			// parameters
			params.setDouble(INITIAL_VELOCITY, velocity);
			// The initial velocity is saved before the reset, so params.xml exists even if the
			// reset fails.
			params.save(paramsPath);
			
			// resets the project, creates files
			resetProject();
		}

	} catch(Exception e1) {ErrorLogger.log(e1);} }
	
}
