package com.BrasaLin.project2;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.util.FileUtils;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.grid.GridGeometry;

/**
 * Description and management of a survey stored below the project's Stacks folder.
 */
public class Survey {
    protected String name;
    
    protected String surveyPath;
    
	public String getName() {
		return name;
	}

	public String getSurveyPath() {
		return surveyPath;
	}

    protected String attributesPath;
    
	public String getAttributesPath() {
		return attributesPath;
	}
	
	/**
     * The survey description
     */
    protected ParamFile description = new ParamFile();
    
	public ParamFile getDescription() {
		return description;
	}

	/**
     * The geometry
     */
    protected GridGeometry grid = new GridGeometry();
    
    /**
     * Path to grid description
     */
    protected String gridPath;
    
    /**
     * String 3D or 2D
     */
    protected String dimension;
    
    /**
     * Total number of traces in the survey
     */
    public int traceCount;
    
    /**
     * A data table containing the list of traces for the survey.
     */
    protected DataTable traces;
    
	public GridGeometry getGrid() {
		return grid;
	}

	/**
	 * A missing Dimension entry counts as 3D. Any value other than "3D", ignoring case, is treated
	 * as 2D.
	 */
	public boolean is3D() {
		return dimension.equalsIgnoreCase("3D");
	}

	public int getTraceCount() {
		return traceCount;
	}
	
	public DataTable getTraces() {
		return traces;
	}
	
	protected SegyFile segyHeader = new SegyFile();

	public int getSampleCount() {
		return segyHeader.getSampleCount();
	}

	public float getSampleInterval() {
		return segyHeader.getSampleInterval();
	}

	protected Database database;
	
	/**
	 * @return the database
	 */
	public Database getDatabase() {
		return database;
	}

	protected String stackTraceDir;
    protected String traceDbPath;
	
	public String getDriverName() {
		try {
			// Falls back to HSQLDB both when the entry is missing and when reading it fails.
			return description.getString("DriverName", "HSQLDB");
		} catch (Exception e1) {
			ErrorLogger.log(e1);
		}
		
		return "HSQLDB";
	}
	
	/**
	 * Needs a loaded project, because the survey folder sits under its Stacks path. Any failure is
	 * logged and leaves the survey partly built, with later fields such as the database or trace
	 * table still null.
	 */
	public Survey(String name_) {
		try {
			name = name_;
			
			surveyPath = Project.getInstance().getStacksPath()+"/"+ name;
			
			// Get the survey description
	    	String descPath = surveyPath+"/ProjectDescription.xml";
			// The description is read first because the trace count, dimension, SEG-Y path and
			// database driver all come from it.
			description.load(descPath);
			
			// Get the total trace count
			traceCount = description.getInt("TraceCount", 0);
			
			// String 3D or 2D
			dimension = description.getString("Dimension", "3D");
	
			// Load the geometry
	    	gridPath = surveyPath+"/PromaxGrid.xml";
	    	grid.loadCornersFromXml( gridPath );
	    	
	    	// Read the segy header
	    	loadSegyHeader(true);
	        
	    	attributesPath = FileUtils.combine(surveyPath, "Attributes");
	    	
	    	stackTraceDir = surveyPath+"/StackTraceTable";
	    	traceDbPath = stackTraceDir+"/TraceTable.db";
	    	database = DatabaseHelper.open(getDriverName(), false, traceDbPath);
	    	
	    	loadTraces();
		} catch (Exception e1) {
			ErrorLogger.log(e1);
		}
	}
	
	public void loadTraces() {
		try {
			traces = database.queryTable("Trace", "SELECT * FROM TRACE", ColumnNames.DEFAULT);
		} catch (Exception e1) {
			ErrorLogger.log(e1);
		}
	}

	/**
	 * Finds the CDP of the trace nearest to a position (2D surveys only).
	 */
	public int findNearestCdp(double traceX_, double traceY_ )
	throws Exception {
		try {
			// Works for 2D surveys only, and returns the CDP number of the nearest trace.
			if( is3D() )
				throw new Exception("is3D()");
			
			int traceIndex_ = findNearestTraceIndex(traceX_, traceY_);

			int colIndexCDP = traces.getColumnIndex(("CDP"));
			return traces.getInt(traceIndex_, colIndexCDP);
		} catch (Exception e1) {
			ErrorLogger.log(e1);
			throw e1;
		}
	}

	/**
	 * Finds the row of the trace whose CDP position is nearest to a position.
	 */
	public int findNearestTraceIndex(double traceX_, double traceY_ )
	throws Exception {
		try {
			int nearestIndex_ = 0;
			// Distances are compared squared, which keeps the same order without a square root; a
			// trace offset by (3, 4) scores 25. An empty table returns row 0, and on a tie the
			// first row wins.
			double minDistSqr = 1.0e60;
			
			int colIndexCdpX = traces.getColumnIndex(("CdpX"));
			int colIndexCdpY = traces.getColumnIndex(("CdpY"));
			
			for(int iRow = 0;iRow < traces.getRowCount();iRow++) {
				double relX = traceX_ - traces.getDouble(iRow, colIndexCdpX);
				double relY = traceY_ - traces.getDouble(iRow, colIndexCdpY);
				
				double distSqr = relX*relX + relY*relY;
				if( distSqr < minDistSqr ) {
					minDistSqr = distSqr;
					nearestIndex_ = iRow;
				}
			}
			
			return nearestIndex_;
		} catch (Exception e1) {
			ErrorLogger.log(e1);
			throw e1;
		}
	}

	/**
	 * Loads the segy header
	 */
	public void loadSegyHeader(boolean justDescription_)
	throws Exception {
		try {
			// Without a SEGY entry the path "Error" is passed on, so reading the header fails and
			// the exception is rethrown.
			String segyPath = description.getString(("SEGY"), "Error");
			segyHeader.readHeader(segyPath);
		} catch (Exception e1) {
			ErrorLogger.log(e1);
			throw e1;
		}
	}

	/**
	 * Fill the data set from a table of traces
	 * @param dataSet_
	 * @param traceList_
	 * @param fillFileIndex_
	 */
	protected void fillTraceRecords( DataSet dataSet_, DataTable traceList_, boolean fillFileIndex_) {
		try {
            // Clear the dataset
            dataSet_.clear(false);
            
            // Read the selected traces into the recordset
            traceList_.copyTo(dataSet_);
            
            if( fillFileIndex_ )
            {
                // Fill the file index columns
                fillFileIndex(dataSet_);
            }
		} catch (Exception e1) {
			ErrorLogger.log(e1);
		}
	}
	
	/**
	 * @param criteria_
	 * @return
	 */
	public DataTable queryTraces(String criteria_) {
		try {
	    	// The criteria are appended as-is after the table name, so they must be a whole clause
	    	// with its leading space, such as " WHERE ..." or " ORDER BY ...". Returns null when
	    	// the query fails.
	    	String query = "SELECT * FROM TRACE "+criteria_;
	        return database.queryTable("Trace", query, ColumnNames.DEFAULT);
		} catch (Exception e1) {
			ErrorLogger.log(e1);
		}
		
		return null;
	}
	
	/**
	 * Get traces into a DataSet
	 * 
	 * @param dataSet_ 
	 */
	public void fillTracesWhere( DataSet dataSet_, String whereQuery_ ) {
		try {
	        // Query the traces that have been selected
			DataTable traceList = queryTraces(whereQuery_);
	        
		    // Really fill the data recordset
	    	fillTraceRecords( dataSet_, traceList, true );
		} catch (Exception e1) {
			ErrorLogger.log(e1);
		}
	}

	/**
	 * Get traces into a DataSet
	 * 
	 * @param dataSet_ 
	 */
	public void fillByInlineAndCrossline( DataSet dataSet_, int inline_, int crossline_, boolean fillFileIndex_ )
	throws Exception {
		try {
			// Inline and crossline selection is for 3D surveys only, while fillCdp and
			// fillSortedByCdp accept 2D surveys only.
			if( !is3D() )
	            throw new Exception("is3D() == false");
		    
			// Inline 100 and crossline 200 give " WHERE INLINE = 100 AND CROSSLINE = 200".
			DataTable traceList = queryTraces( String.format(
					" WHERE INLINE = %d AND CROSSLINE = %d",
					inline_,
					crossline_) );
	        
		    // Really fill the data recordset
	    	fillTraceRecords( dataSet_, traceList, fillFileIndex_ );
		} catch (Exception e1) {
			ErrorLogger.log(e1);
			throw e1;
		}
	}
	
	/**
	 * Get traces into a DataSet
	 * 
	 * @param dataSet_ 
	 */
	public void fillInline( DataSet dataSet_, int inline_, boolean fillFileIndex_ )
	throws Exception {
		try {
			if( !is3D() )
	            throw new Exception("is3D() == false");
		    
			DataTable traceList = queryTraces( " WHERE INLINE = "+Integer.toString(inline_) );
	        
		    // Really fill the data recordset
	    	fillTraceRecords( dataSet_, traceList, fillFileIndex_ );
		} catch (Exception e1) {
			ErrorLogger.log(e1);
			throw e1;
		}
	}

	/**
	 * Get traces into a DataSet
	 * 
	 * @param dataSet_ 
	 */
	public void fillCrossline( DataSet dataSet_, int crossline_, boolean fillFileIndex_ )
	throws Exception {
		try {
			if( !is3D() )
	            throw new Exception("is3D() == false");
		    
			DataTable traceList = queryTraces( " WHERE CROSSLINE = "+Integer.toString(crossline_) );
	        
		    // Really fill the data recordset
	    	fillTraceRecords( dataSet_, traceList, fillFileIndex_ );
		} catch (Exception e1) {
			ErrorLogger.log(e1);
			throw e1;
		}
	}
	
	/**
	 * Get traces into a DataSet
	 * 
	 * @param dataSet_ 
	 */
	public void fillCdp( DataSet dataSet_, int cdp_, boolean fillFileIndex_ )
	throws Exception {
		try {
			if( is3D() )
	            throw new Exception("is3D()");
		    
			DataTable traceList = queryTraces( " WHERE CDP = "+Integer.toString(cdp_) );
	        
		    // Really fill the data recordset
	    	fillTraceRecords( dataSet_, traceList, fillFileIndex_ );
		} catch (Exception e1) {
			ErrorLogger.log(e1);
			throw e1;
		}
	}
	
	/**
	 * Get traces into a DataSet
	 * 
	 * @param dataSet_ 
	 */
	public void fillSortedByCdp( DataSet dataSet_, boolean fillFileIndex_ )
	throws Exception {
		try {
			if( is3D() )
	            throw new Exception("is3D()");
		    
			DataTable traceList = queryTraces( " ORDER BY CDP" );
	        
		    // Really fill the data recordset
	    	fillTraceRecords( dataSet_, traceList, fillFileIndex_ );
		} catch (Exception e1) {
			ErrorLogger.log(e1);
			throw e1;
		}
	}
	
	/**
	 * Given the "Trace" table in dataSet_, fill its FileID column.
	 * @param dataSet_ 
	 */
	public void fillFileIndex( DataSet dataSet_ ) {
		try {
			// Copy the trace identity
    		dataSet_.copyColumn(0, "Trace", "IndexInFile", "Trace", "IndexInFile");
		
    		// Create output column
    		dataSet_.getSchema().addColumn("Trace", ("FileID"), DataType.Int);

    		// File ID heuristic
			final int maximumTracesPerSegyFile = 1000;
			
			// The same block size is passed to both calls, so FileID and the file offsets stay
			// consistent only while they share one value.
			EnsembleUtil.fillBlockIndex(
					dataSet_,
					"Trace", ("FileID"),
					0,
					maximumTracesPerSegyFile,
					0);
			
			segyHeader.assignFileOffsets(
					dataSet_,
					maximumTracesPerSegyFile);
		} catch (Exception e1) {
			ErrorLogger.log(e1);
		}
	}
}
