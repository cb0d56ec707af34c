package com.BrasaLin.Data.export;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.refraction.RefractorBranch;
import com.BrasaLin.survey.RefractionProject;

import java.util.ArrayList;

/**Base class for processing traces. */
public abstract class TraceProcessor {

	/**Class to determine which components to use as search criteria when
	 * looping through traces.*/
	public static class Criterion {
		/**Table used for the selection: Trace, Shot or Receiver.*/
		public String tableName;
		/**Field or column used for the selection.*/
		public String columnName;
		/**Minumum value for the criteria.*/
		public double minValue;
		/**Maximum value for the criteria.*/
		public double maxValue;
		
		/**False when trace is outside the criterion.*/
		public boolean inRange;
		/**The value for the criterion in the current trace.*/
		public double currentValue;
		/**Index of the field in the selected table.*/
		public int headerIndex;
		/**Receiver or shot table being queried.*/
		public DataTable sourceTable;
		
		/**True when the source is the trace table.*/
		public boolean isSourceTrace = false;
		/**True when the current value is for the trace offset instead of 
		 * a field in a data table.*/
		public boolean isOffset = false;
	}
	
	/**List of all criteria to examine when processing traces.*/
	protected ArrayList<Criterion> criteria = new ArrayList<Criterion>();
	/**List of valid criterion with correct header names, used for
	 * filtering traces.*/
	protected ArrayList<Criterion> selectedCriteria = new ArrayList<Criterion>();
	
	/**Add a critera to the list.
	 * @param tableName The table to use as a selection criterion: Trace, Shot or Receiver.
	 * @param columnName The field or column to use as a selection criterion.
	 * @param min The minimum value in the range of values to use as a selection criterion.
	 * @param max The maximum value in the range of values to use as a selection criterion.
	 */
	public void addCriterion(String tableName, String columnName,double min,double max) {
		// Criteria with a null name or value are dropped without notice, and errors are logged
		// rather than thrown. A criterion only takes effect once processChecked matches it to a
		// field.
		try {
			if (tableName == null) {
				return;
			}
			
			if (columnName == null) {
				return;
			}
			
			Criterion criterion = new Criterion();
			criterion.tableName = tableName;
			criterion.columnName = columnName;
			criterion.minValue = min;
			criterion.maxValue = max;
			
			criteria.add(criterion);
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**Get the number of selected criteria.*/
	public int getCriterionCount() {
		// Counts only the criteria matched during processChecked, so this is zero before the first
		// run.
		return selectedCriteria.size();
	}
	
	/**Get a criteria from the list by index.*/
	public Criterion getCriterion(int index) {
		try {
			// An index out of range is logged and returns null instead of throwing.
			return selectedCriteria.get(index);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		return null;
	}
	
	/**Lookup a criterion by table and column name.*/
	public Criterion findCriterion(String tableName,String columnName) {
		try {
			if (tableName == null) {
				return null;
			}
			
			if (columnName == null) {
				return null;
			}
			
			// Matching is case-insensitive on both name and value. Only matched criteria are
			// searched, and the first match wins.
			for (Criterion criterion : selectedCriteria) {
				if ((tableName.equalsIgnoreCase(criterion.tableName)) && 
					columnName.equalsIgnoreCase(criterion.columnName)) {
					return criterion;
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		return null;
	}
	
	//GRAB THESE VARIABLES FROM THE PROJECT AT STARTUP*****
	/**Reference to the RefractionProject. */
	protected RefractionProject project;
	/**Shot ID to shot table row map.*/
	protected IdFilter shotMap;
	/**Reference to the source table. */
	protected DataTable shotTable;
	/**Receiver ID to receiver table row map.*/
	protected IdFilter receiverMap;
	/**Reference to the receiver table. */
	protected DataTable receiverTable;
	/**Reference to the delay time model. */
	protected RefractorBranch gridModel;
	/**Number of layers in the delay time model. */
	protected int modelCount;
	/**Handler for progress updating.*/
	protected ProgressListener handler;
	/**Reference to the session loader being processed. */
	protected PickDataSession traceData;
	/**Index in the trace data of the trace currently being processed. */
	protected long traceIndex;
	
	//Field index
	/**Index of the "FBP_User" field in the table being processed. */
	protected int fbpUserField;
	/**Index of the "IndexInFile" field in the table being processed. */
	protected int indexInFileField = -9999;
	/**Index of the "FileID" field in the table being processed. */
	protected int fileIdField = -9999;
	/**Index of the "Channel" field in the table being processed. */
	protected int channelField = -9999;
	/**Index of the "ShotID" field in the table being processed. */
	protected int shotIdField;
	/**Index of the "ReceiverID" field in the table being processed. */
	protected int receiverIdField;
	
	//Indices that do no change with traces
	protected int lineNumberIndex;
	protected int pointNumberIndex;
	protected int eastingIndex;
	protected int northingIndex;
	protected int elevationIndex;
	protected int pointDepthIndex;
	protected int killedIndex;
	
	protected int recLineIndex;
	protected int recPointIndex;
	protected int recEastingIndex;
	protected int recNorthingIndex;
	protected int recElevationIndex;
	protected int recKilledIndex;
	
	//Process a trace in the database
	public abstract void processTrace() throws Exception;
	//Finish updates at the end of processing
	public abstract void finish() throws Exception;
	
	//Only check spatial filters when a polygon is defined
	/**True when the project exclusion polygon is defined. */
	protected boolean hasPolygon = false;
	/**True to check whether the source is inside the polygon. */
	public boolean checkSource = false;
	/**Source polygon option, cleared when no polygon is defined. */
	public boolean checkSourceFlag = false;
	/**True to check whether the receiver is inside the polygon. */
	public boolean checkReceiver = false;
	/**Receiver polygon option, cleared when no polygon is defined. */
	public boolean checkReceiverFlag = false;
	/**True to check whether the midpoint is inside the polygon. */
	public boolean checkMidpoint = false;
	/**Midpoint polygon option, cleared when no polygon is defined. */
	public boolean checkMidpointFlag = false;
	
	/**True when the source coordinate in the current trace is inside
	 * the project polygon.*/
	protected boolean sourceInside = false;
	/**True when the receiver coordinate in the current trace is inside
	 * the project polygon.*/
	protected boolean receiverInside = false;
	/**True when the midpoint coordinate in the current trace is inside
	 * the project polygon.*/
	protected boolean midpointInside = false;
	/**Polygon describing the good and bad areas for the project.*/
	protected ExclusionPolygon polygon;
	
	/**The file ID field value of the currently loaded trace.*/
	protected int fileIdValue = -99999;
	/**The index in file value of the currently loaded trace.*/
	protected long indexValue = -99999L;
	
	//Trace, source, and receiver information for the current trace
	/**Shot ID field value in the trace data field of the currently loaded trace.*/
	protected int shotId;
	/**Index of the source for the current trace in the shotTrace table.*/
	protected int sourceTraceIndex;
	/**The source location easting in the shotTrace table.*/
	protected double sourceEasting;
	/**The source location northing in the shotTrace table.*/
	protected double sourceNorthing;
	/**The bsource location elevation in the shotTrace table.*/
	protected double sourceElevation;
	/**Shot point depth field value in the shotTrace table.*/
	protected double pointDepth;
	/**Killed field value in the shotTrace table.*/
	protected boolean sourceKilled;
	/**Line number field value in the shotTrace table.*/
	protected int lineNumber;
	/**Point number field value in the shotTrace table.*/
	protected int pointNumber;
	
	/**Receiver ID field value in the trace data field of the currently loaded trace.*/
	protected int receiverId;
	/**Index of the receiver for the current trace in the receiverTrace table.*/
	protected int receiverTraceIndex;
	/**The receiver location easting in the receiverTrace table.*/
	protected double recEasting;
	/**The receiver location northing in the receiverTrace table.*/
	protected double recNorthing;
	/**The receiver location elevation in the receiverTrace table.*/
	protected double recElevation;
	/**Killed field value in the receiverTrace table.*/
	protected boolean recKilled;
	/**Line number field value in the receiverTrace table.*/
	protected int recLineNumber;
	/**Point number field value in the receiverTrace table.*/
	protected int recPointNumber;
	
	/**The midpoint X for the current trace.*/
	protected double midX;
	/**The midpoint Y for the current trace.*/
	protected double midY;
	/**The source to receiver offset for the current trace.*/
	protected double offset;
	/**The source to receiver azimuth for the current trace.*/
	protected double azimuth;
	
	//Other fields
	protected float userValue; //User field
	protected int gridIndex = 0; //Index of the refracting layer used
	protected int channelValue = 0; //Channel number assigned to the current trace
	protected int inlineIndex = -9999; //Index of the Inline field in data field array
	protected int crosslineIndex = -9999; //Index of the Crossline field in data field array
	protected int inlineValue = -9999999; //Value of the Inline field in the current trace
	protected int crosslineValue = -9999999; //Value of the Crossline field in the current trace

	/**
	 * Runs the trace loop without the IndexInFile consistency check.
	 */
	public void process(PickDataSession session,ProgressListener progress) throws Exception {
		try {
			processChecked(session,progress,false);
			
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}

	/**
	 * Steps run in this order: project tables and field indices are resolved, criteria are
	 * matched, each trace is visited and passed to processTrace, then the session is closed and
	 * finish is called. The ShotID, ReceiverID and FBP_User fields are required. Channel, FileID,
	 * IndexInFile, Inline and Crossline are optional.
	 */
	public void processChecked(PickDataSession session,ProgressListener progress,boolean clearBadIndex) throws Exception {
		try {
			//Save the loader from the first trace.
			traceData = session;
			
			//Save the current refraction project
			project = RefractionProject.getInstance();
			
			//Get the project polygon and disable the spatial checks when it is not defined
			polygon = project.getPolygon();
			hasPolygon = polygon.isValid();
			// Without a defined polygon all spatial checks are cleared, so sourceInside,
			// receiverInside and midpointInside are never updated and keep their earlier values.
			if (!hasPolygon) {
				checkSource = false;
				checkSourceFlag = false;
				checkReceiver = false;
				checkReceiverFlag = false;
				checkMidpoint = false;
				checkMidpointFlag = false;
			}
					
			//Delay time model
			gridModel = project.getDelayTimeModel().getBranches();
			//Number of layers in the model.
			modelCount = gridModel.getMaxRefractor();
			
			//Get the list of individual shot traces (this is much faster than scrolling through the main table)
			shotMap = project.getShotFilter();
			//Point to the main trace table
			shotTable = project.getShotTable();
			
			//Easting field index in the shotTable
			eastingIndex = shotTable.getColumnIndex("Easting");
			//Northing field index in the shotTable
			northingIndex = shotTable.getColumnIndex("Northing");
			//Elevation field index in the shotTable
			elevationIndex = shotTable.getColumnIndex("Elevation");
			
			killedIndex = shotTable.getColumnIndex("Killed");
			lineNumberIndex = shotTable.getColumnIndex("LineNumber");
			pointNumberIndex = shotTable.getColumnIndex("PointNumber");
			//Field point depth field in the trace table (used with elevations)
			pointDepthIndex = -9999;
			// PointDepth is optional. When it is absent the index stays -9999 and each trace gets
			// a depth of 0.
			if (shotTable.hasColumn("PointDepth")) {
				pointDepthIndex = shotTable.getColumnIndex("PointDepth");
			}
			
			//Get the list of individual receiver traces (this is much faster than scrolling through the main table)
			receiverMap = project.getReceiverFilter();
			//Point to the receiver trace table
			receiverTable = project.getReceiverTable();
			
			recEastingIndex = receiverTable.getColumnIndex("Easting");
			recNorthingIndex = receiverTable.getColumnIndex("Northing");
			recElevationIndex = receiverTable.getColumnIndex("Elevation");
			recKilledIndex = receiverTable.getColumnIndex("Killed");
			recLineIndex = receiverTable.getColumnIndex("LineNumber");
			recPointIndex = receiverTable.getColumnIndex("PointNumber");
			
			//Find the index in the trace data file for "Inline" and "Crossline" meta-data fields in data field array
			//Save the index of the "Inline" field in the data field array
			inlineIndex = -9999;
			if (traceData.hasField("Inline")) {
				inlineIndex = traceData.getFieldIndex("Inline");
			}
			//Save the index of the "Crossline" field in the data field array
			crosslineIndex = -9999;
			if (traceData.hasField("Crossline")) {
				crosslineIndex = traceData.getFieldIndex("Crossline");
			}
			
			//Connect to the shot ID identifier field in the loaded data file.
			shotIdField = traceData.getFieldIndex("ShotID");
			//Connect to the reciever ID identifier field in the loaded data file.
			receiverIdField = traceData.getFieldIndex("ReceiverID");
			//Connect to the "FBP_User" identifier field in the loaded data file.
			fbpUserField = traceData.getFieldIndex("FBP_User");
			//Connect to the "Channel" identifier field in the loaded data file.
			channelField = -9999;
			if (traceData.hasField("Channel")) {
				channelField = traceData.getFieldIndex("Channel");
			}
			
			//Connect to the "FileID" identifier field in the loaded data file if it exists.
			fileIdField = -9999;
			if (traceData.hasField("FileID")) {
				fileIdField = traceData.getFieldIndex("FileID");
			}
			//Connect to the "IndexInFile" identifier field in the loaded data file if it exists.
			indexInFileField = -9999;
			if (traceData.hasField("IndexInFile")) {
				indexInFileField = traceData.getFieldIndex("IndexInFile");
			}
			
			// tableName selects the source. "Trace" uses a trace data field or the computed
			// offset, "Shot" uses a shot table column and "Receiver" uses a receiver table column.
			// Any other name, or a field that cannot be found, leaves the criterion unmatched and
			// ignored.
			for (Criterion criterion : criteria) {
				//Save this reference to the trace, shot, or receiver table
				criterion.sourceTable = null;
				//Default to false
				criterion.isSourceTrace = false;
				criterion.isOffset = false;
				
				//Save the checks from the trace file.
				if (criterion.tableName.equalsIgnoreCase("Trace")) {
					if (traceData.hasField(criterion.columnName)) {
						criterion.headerIndex = traceData.getFieldIndex(criterion.columnName);
						criterion.isSourceTrace = true;
						selectedCriteria.add(criterion);
					}
					// An "Offset" trace criterion needs no stored field, since its value is
					// computed for each trace.
					if (criterion.columnName.equalsIgnoreCase("Offset")) {
						criterion.isOffset = true;
						selectedCriteria.add(criterion);
					}
				}
				
				//Save the checks from the shot table
				if (criterion.tableName.equalsIgnoreCase("Shot")) {
					
					if (shotTable.hasColumn(criterion.columnName)) {
						criterion.sourceTable = shotTable;
						criterion.headerIndex = shotTable.getColumnIndex(criterion.columnName);
						selectedCriteria.add(criterion);
					}
				}
				
				//Save the checks from the receiver table
				if (criterion.tableName.equalsIgnoreCase("Receiver")) {
					//Find the index if it exists
					if (receiverTable.hasColumn(criterion.columnName)) {
						criterion.sourceTable = receiverTable;
						criterion.headerIndex = receiverTable.getColumnIndex(criterion.columnName);
						selectedCriteria.add(criterion);
					}
				}
				
			}
			
			//Check for corrupt trace tables.
			if (clearBadIndex) {
				// Counts traces whose IndexInFile differs from their position in the session and
				// prints the count. Failures here are printed and do not stop processing.
				if (indexInFileField >= 0) {
					try {
						int numBad = 0;
						// This reuses the traceIndex field, which the main loop below resets to 0.
						for (traceIndex=0;traceIndex < traceData.getTraceCount();traceIndex++) {
							long thisIndex = traceData.getLong(traceIndex,indexInFileField);
							
							if (thisIndex != traceIndex) {
								numBad++;
							}
						}
						
						if (numBad >= 1) {
							System.out.println("numBad = " + numBad);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		
			//Loop through the shot file by trace
			for (traceIndex=0;traceIndex < traceData.getTraceCount();traceIndex++) {
				
				//Get the channel number
				channelValue = -9999;
				// Optional fields fall back to sentinels on every trace: channel -9999, file ID
				// -99999 and index in file -9999. Inline and crossline are not reset, so they stay
				// at -9999999 when their field is absent.
				if (channelField >= 0) {
					channelValue = traceData.getInt(traceIndex,channelField);
				}
				
				//Get the FileID if the field exists
				fileIdValue = -99999;
				if (fileIdField >= 0) {
					fileIdValue = traceData.getInt(traceIndex,fileIdField);
				}
				
				//Get the IndexInFile if the field exists
				indexValue = -9999L;
				if (indexInFileField >= 0) {
					indexValue = traceData.getLong(traceIndex,indexInFileField);
				}
				
				//Inline and Crossline
				//Get the "CrosslineValue" value if the meta-data exists
				if (crosslineIndex >= 0) {
					crosslineValue = traceData.getInt(traceIndex,crosslineIndex);
				}
				//Get the "InlineValue" value if the meta-data exists
				if (inlineIndex >= 0) {
					inlineValue = traceData.getInt(traceIndex,inlineIndex);
				}
				
				//Get the "FBP_User" field for the current trace
				userValue = traceData.getInt(traceIndex,fbpUserField);
				
				//Get the Shot ID for the current trace
				shotId = traceData.getInt(traceIndex,shotIdField);
				
				//Get the Receiver ID for the current trace
				receiverId = traceData.getInt(traceIndex,receiverIdField);
				
				//If we have IDs for both source and receiver then continue
				if ((receiverMap.contains(receiverId)) && (shotMap.contains(shotId))) {
					
					// --------- PROCESS THE DATA IN THE TRACE **********************
					
					//Get the corressponding trace records
					receiverTraceIndex = receiverMap.getRow(receiverId);
					// Only traces with both IDs present in the maps reach this point. Other traces
					// skip processTrace and the progress update entirely.
					sourceTraceIndex = shotMap.getRow(shotId);
							
					//Get the corressponding survey recodes
					//Receiver information
					recLineNumber = receiverTable.getInt(receiverTraceIndex,recLineIndex);
					recPointNumber = receiverTable.getInt(receiverTraceIndex,recPointIndex);
					//Easting
					recEasting = receiverTable.getDouble(receiverTraceIndex,recEastingIndex);
					//Northing
					recNorthing = receiverTable.getDouble(receiverTraceIndex,recNorthingIndex);
					//Elevation
					recElevation = receiverTable.getDouble(receiverTraceIndex,recElevationIndex);
					//Killed
					recKilled = receiverTable.getBoolean(receiverTraceIndex,recKilledIndex);
		
							
					//Source information
					lineNumber = shotTable.getInt(sourceTraceIndex,lineNumberIndex);
					pointNumber = shotTable.getInt(sourceTraceIndex,pointNumberIndex);
					//Easting
					sourceEasting = shotTable.getDouble(sourceTraceIndex,eastingIndex);
					//Northing
					sourceNorthing = shotTable.getDouble(sourceTraceIndex,northingIndex);
					//Elevation
					sourceElevation = shotTable.getDouble(sourceTraceIndex,elevationIndex);
					//Killed
					sourceKilled = shotTable.getBoolean(sourceTraceIndex,killedIndex);
				
					//Point Depth
					if (pointDepthIndex >= 0) {
						pointDepth = shotTable.getDouble(sourceTraceIndex,pointDepthIndex);
					} else {
						pointDepth = 0;
					}
	        		
					//Get the midpoint and offset for this trace
					midX = 0.5 * (recEasting + sourceEasting);
					// Example: source (1000, 2000) and receiver (1300, 2400) give midpoint (1150,
					// 2200), dx 300, dy 400 and offset 500.
					midY = 0.5 * (recNorthing + sourceNorthing);
								
					double dx = recEasting - sourceEasting;
					double dy = recNorthing - sourceNorthing;
					offset = Math.sqrt(dx * dx + dy * dy);
					
					//Has to have offset between receiver and source
					azimuth = 0;
					// Azimuth stays 0 when source and receiver are 0.1 or closer. Otherwise atan2
					// gives radians measured from the easting axis.
					if (offset > 0.1) {
						azimuth = Math.atan2(dy,dx);
					}
					
					//Get the layer that should be sorted for this trace
					if (modelCount >= 1) {
						// With no model layers gridIndex keeps its previous value, which starts at
						// 0.
						gridIndex = gridModel.findRefractor(midX,midY,offset);
					}
					
					//Get the criteria needed for the trace
					for (Criterion criterion : selectedCriteria) {
						//Get the field value from the shot table
						if (criterion.sourceTable == shotTable) {		
							criterion.currentValue = shotTable.getDouble(sourceTraceIndex,criterion.headerIndex);
						}
						//Get the field value from the receiver table
						if (criterion.sourceTable == receiverTable) {		
							criterion.currentValue = receiverTable.getDouble(receiverTraceIndex,criterion.headerIndex);
						}
						
						if (criterion.isSourceTrace) {
							criterion.currentValue = traceData.getFloat(traceIndex,criterion.headerIndex);
						}
						
						// The offset test runs last, so for an "Offset" criterion the computed
						// offset replaces any value read above.
						if (criterion.isOffset) {
							criterion.currentValue = offset;
						}
						
						//Add a small tolerance which allows selecting values that start
						//from the minimum and continue to the maximum.
						double tolerance = 1e-10;
						// Example: min 10 and max 20 accept 10 through 20 inclusive, even after
						// tiny rounding in stored values.
						double minTest = criterion.minValue - tolerance;
						double maxTest = criterion.maxValue + tolerance;
						
						criterion.inRange = (criterion.currentValue >= minTest) && 
								(criterion.currentValue <= maxTest);
					}
					
					//Check to see if this trace and/or shot and receiver are
					//inside the acceptable polygon
					if (hasPolygon) {
						if (checkSource) {
							sourceInside = polygon.contains(sourceEasting,sourceNorthing);
						}
						if (checkReceiver) {
							receiverInside = polygon.contains(recEasting,recNorthing);
						}
						if (checkMidpoint) {
							midpointInside = polygon.contains(midX,midY);
						}
					}
					
					// ---------- END PROCESSING OF DATA IN THE TRACE **************
					
					processTrace();
				
					//Update the progress if a progress handler is used
					if (((traceIndex % 50000) == 0)) {
						// Progress is reported when traceIndex is a multiple of 50000. For
						// example, trace 100000 of 400000 reports 25%. A trace skipped for missing
						// IDs also skips its report.
						long numTrace = traceData.getTraceCount();
						double percentDone = 100.0 * traceIndex / numTrace;  
						if (progress != null) {
							progress.setProgress(percentDone);
						}
					}
					
				} //End check that trace is in both receiver and shot lists
			} //end of loop through trace data file
			
			// The session is closed before finish, so finish may use the tables and grid but must
			// not read trace data.
			traceData.close();
			
			finish();
			
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	
	}
	


	//END OF METHOD TO PROCESS FILE AND LOOK AT TRACES

}
