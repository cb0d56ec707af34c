/*
 * Builds per-branch column names by appending the branch index to four fixed prefixes, and holds
 * fixed key strings for run settings. The names are built once in a lazily created shared
 * instance. The static lookup methods reach that instance through getInstance and index its name
 * sets by branch number.
 */
package com.BrasaLin.refraction;

public class ColumnNames {
	static public final String runDelayTimeKey = "RunDelayTime";
	static public final String runSimpleVelocityKey = "RunSimpleVelocityAnalysis";
	static public final String runVelocitySlopeKey = "RunVelocityUpdate_Slope";
	static public final String runVelocityCmpdtKey = "RunVelocityUpdate_CMPDT";

	static public final String outerLoopCountKey = "OuterLoopCount";

	static public final String numDelayTimeIterationsKey = "NumDelayTimeIterations";
	static public final String alwaysUseUserBranchKey = "AlwaysUseUserBranch";
	
	// The following names are looked up by branch#
	static public final String velocityColumnKey = "dta_Velocity";
	static public final String delayTimeColumnKey = "dta_DelayTime";
	static public final String elevationColumnKey = "dta_Elevation";
	static public final String thicknessColumnKey  = "dta_Thickness";	
	
	protected class ColumnNameSet {
		String velocityName;
		String delayTimeName;
		String elevationName;
		String thicknessName;
	}
	/**
	 * Holds twenty sets, so valid branch ids are 0 to 19. A larger or negative id throws
	 * ArrayIndexOutOfBoundsException from every getter.
	 */
	public ColumnNameSet[] nameSets = new ColumnNameSet[20];
	
	protected static ColumnNames instance = null;
	
	protected ColumnNames() {
		for(int i = 0; i < nameSets.length; i++) {
			nameSets[i] = new ColumnNameSet();
			// The index is appended with no separator, so branch 3 gets "dta_DelayTime3" and
			// branch 12 gets "dta_DelayTime12".
			nameSets[i].delayTimeName = delayTimeColumnKey + Integer.toString(i);
			nameSets[i].velocityName = velocityColumnKey + Integer.toString(i);
			nameSets[i].elevationName = elevationColumnKey + Integer.toString(i);
			nameSets[i].thicknessName = thicknessColumnKey + Integer.toString(i);
		}
	}
	
	/**
	 * The instance is created on first call and reused after that. If construction throws, the
	 * trace is printed and null is returned, and the static lookups would then fail on the null.
	 */
	public static ColumnNames getInstance() {
		try {
			if(instance == null)
				instance = new ColumnNames();
			return instance;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getVelocityName(int id) {
		return nameSets[id].velocityName;
	}
	public static String lookupVelocityName(int id) {
		return getInstance().getVelocityName(id);
	}
	
	public String getElevationName(int id) {
		return nameSets[id].elevationName;
	}
	public static String lookupElevationName(int id) {
		return getInstance().getElevationName(id);
	}
	
	public String getThicknessName(int id) {
		return nameSets[id].thicknessName;
	}
	public static String lookupThicknessName(int id) {
		return getInstance().getThicknessName(id);
	}
	
	public String getDelayTimeName(int id) {
		return nameSets[id].delayTimeName;
	}
	public static String lookupDelayTimeName(int id) {
		return getInstance().getDelayTimeName(id);
	}

}
