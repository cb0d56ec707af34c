package com.BrasaLin.Ensemble;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

/**
 * Column indexes of the lookup headers an ensemble needs, resolved per DataSet by
 * loadHeaderIndexes. A field holds missingValue (-9999) when its header is absent.
 */
public class EnsembleHeaderIndexes
{
	
	public int shotEasting;
	public int shotNorthing;
	public int shotElevation;
	public int shotUpholeTime;
	public int shotPointDepth;
	
	/**
	 * Per-branch coordinate header indexes, addressed by branch number starting at 1, so slot 0
	 * always stays at missingValue.
	 */
	public int[] shotEastingsByIndex = new int[10];
	public int[] shotNorthingsByIndex = new int[10];
	public int[] receiverEastingsByIndex = new int[10];
	public int[] receiverNorthingsByIndex = new int[10];
	
	public int receiverEasting;
	public int receiverNorthing;
	public int receiverElevation;
	
	public int offset;
	public int azimuth;
	public int traceBranch;
	
	public int missingValue;
	
	/**
	 * Exceptions are logged, not rethrown, so a failure part way leaves later fields holding
	 * whatever they held before.
	 */
	public void loadHeaderIndexes(DataSet dataSet) throws Exception
	{
		try {
			
			missingValue = -9999;
			
			TraceHeader headers = dataSet.getHeaders(); // Get a reference to the DataSet's headers. 
	
			// Find the index for the TraceBranch - findHeaderIndex returns -9999 if it's not found.
			// This index can be used for multi-branch data, stored by TraceBranch,
			// or single-branch data, where the trace header values are written out but
			// the column is not populated.
			traceBranch = findHeaderIndex(headers, "Trace", "Branch");
			
			// Find the index of the items we need from the headers
			shotEasting = findHeaderIndex(headers, "Shot", "Easting");
			shotNorthing = findHeaderIndex(headers, "Shot", "Northing");
			shotElevation = findHeaderIndex(headers, "Shot", "Elevation");
			shotUpholeTime = findHeaderIndex(headers, "Shot", "UpholeTime");
			shotPointDepth = findHeaderIndex(headers, "Shot", "PointDepth");
			receiverEasting = findHeaderIndex(headers, "Receiver", "Easting");
			receiverNorthing = findHeaderIndex(headers, "Receiver", "Northing");
			receiverElevation = findHeaderIndex(headers, "Receiver", "Elevation");
			offset = findHeaderIndex(headers, "Trace", "Offset");
			azimuth = findHeaderIndex(headers, "Trace", "Azimuth");
			
			// The above fields are the look-up headers that are included with standard datasets.  However, 
			// multi-branch datasets can have additional sets of Easting and Northing header values
			// per branch, so we check those here.
			
			RefractionProject.getInstance();
			// The branch count comes from the project's refraction model, not from the DataSet's
			// headers.
			int maxBranchCount = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
			
			// Reset every slot first so that slots for branches beyond the project's branch count
			// read as missing instead of keeping indexes from an earlier DataSet.
			for (int n=0; n<shotEastingsByIndex.length; n++) {
				shotEastingsByIndex[n] = missingValue;
				shotNorthingsByIndex[n] = missingValue;
				receiverEastingsByIndex[n] = missingValue;
				receiverNorthingsByIndex[n] = missingValue;
			}
			
			for (int branch = 1; branch <= maxBranchCount; branch++) {
			
				shotEastingsByIndex[branch] = findHeaderIndex(headers, "Shot", ColumnNames.eastingHeaderName(branch));
				shotNorthingsByIndex[branch] = findHeaderIndex(headers, "Shot", ColumnNames.northingHeaderName(branch));
				receiverEastingsByIndex[branch] = findHeaderIndex(headers, "Receiver", ColumnNames.eastingHeaderName(branch));
				receiverNorthingsByIndex[branch] = findHeaderIndex(headers, "Receiver", ColumnNames.northingHeaderName(branch));
			}
		
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}

	/**
	 * Returns the column index of the group/name header, or -9999 when the header is not present.
	 */
	public int findHeaderIndex(TraceHeader headers, String headerGroupName, String headerName)
	{
		try {
			if (headers.hasHeader(headerGroupName, headerName) == false) return -9999;
			else return headers.getHeaderIndex(headerGroupName, headerName);
		}
		
		catch (Exception e) { ErrorLogger.log(e); return 0; }
	}
	

}
