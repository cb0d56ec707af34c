/*
 * Holds a lazily built, process-wide catalogue of seismic trace header variables, each stored as a
 * VariableDefinition made from a name, a value type, a string of card names and a description. One
 * static list holds the catalogue, and getEntries fills it on its first call while the list is
 * empty. getCards goes through getEntries, so any lookup also triggers the fill when needed.
 * String constants name headers that are in the catalogue, and getGeometryKeys returns a fixed
 * subset of them as a new list on each call.
 */
package com.BrasaLin.definition;

import java.util.ArrayList;
import java.util.List;

public class TraceHeaders
{
	/**
	 * Each of these 24 constants equals the name of a row registered in getEntries, so getCards
	 * finds a match for any of them. A new constant with no matching register call would make
	 * getCards return an empty string for it.
	 */
	public static final String XBIAS = "xbias";
	public static final String YBIAS = "ybias";
	public static final String WDEPTH = "wdepth";
	public static final String CHAN = "chan";
	public static final String SHOT = "shot";
	public static final String FFID = "ffid";
	public static final String SHTSTN = "shtstn";
	public static final String SHTLINE = "shtline";
	/**
	 * SHOTX, SHOTY, RECX, RECY, CDPX and CDPY name the "Double precision" rows (shotx, recx, cdpx
	 * and so on), not the "Floating point" rows spelled with an underscore such as sht_x, rec_x or
	 * cdp_x.
	 */
	public static final String SHOTX = "shotx";
	public static final String SHOTY = "shoty";
	public static final String SELEV = "selev";
	public static final String SHTDPTH = "shtdpth";
	public static final String UPHOLE = "uphole";
	public static final String RECSTN = "recstn";
	public static final String RECLINE = "recline";
	public static final String RECX = "recx";
	public static final String RECY = "recy";
	public static final String RELEV = "relev";
	public static final String INLINE = "inline";
	public static final String XLINE = "xline";
	public static final String CDP = "cdp";
	public static final String CDPX = "cdpx";
	public static final String CDPY = "cdpy";
	public static final String OFFSET = "offset";
	
	
	/**
	 * A single list shared by every caller and never cleared here. getEntries hands out this same
	 * list rather than a copy, so a caller that adds or removes items changes what every later
	 * lookup sees. The field is package-private, so classes in this package can reach it without
	 * going through getEntries.
	 */
	static List<VariableDefinition> entries = new ArrayList<VariableDefinition>();
	
	/**
	 * Appends one row without checking for an existing name, so registering a name twice gives two
	 * rows and getCards returns the earlier one. Strings are stored exactly as passed, including
	 * leading tabs and trailing spaces. The built-in rows load only while the list is empty, so
	 * rows added here before the first getEntries call would stop that load.
	 */
	static void register(String name, String type, String cards, String description)
	{
		VariableDefinition definition = new VariableDefinition(name, type, cards, description);
		entries.add(definition);		
	}
	
	/**
	 * Looks up a header by exact, case-sensitive name with a linear scan, and returns the unit
	 * field of the first matching entry, or an empty string when nothing matches. For example,
	 * getCards(CHAN) scans until the "chan" row and returns that row's unit field.
	 * getCards("CHAN") matches nothing because every registered name is lower case. A null key
	 * also falls through, because equals returns false for null.
	 */
	public static String getCards(String key)
	{
		// Reading through getEntries instead of the field makes sure the catalogue is filled
		// before the search starts. This local name shadows the static field of the same name.
		List<VariableDefinition> entries = getEntries();
		for(int i = 0 ; i < entries.size() ; i++)
		{
			VariableDefinition entry = entries.get(i);
			// The loop stops at the first hit, so the order of the register calls decides which
			// row wins if a name is repeated.
			if (entry.name.equals(key)) return entry.unit;
		}
		// An unknown key gives an empty string, not null. Callers can use the result without a
		// null check, but they cannot tell a missing key from a row whose field is empty.
		return "";
	}
	
	/**
	 * Returns 13 header names in a fixed order: inline and crossline numbers, the CDP x and y
	 * coordinates, then shot number, shot station, shot line and shot coordinates, and last
	 * receiver station, line and coordinates.
	 */
	public static List<String> getGeometryKeys()
	{
		// A new list is built on every call, so a caller may sort or edit its copy without
		// affecting other callers. The names are not checked against the catalogue here.
		ArrayList<String> result = new ArrayList<String>();
		result.add(INLINE);
		result.add(XLINE);
		result.add(CDPX);
		result.add(CDPY);
		result.add(SHOT);
		result.add(SHTSTN);
		result.add(SHTLINE);
		result.add(SHOTX);
		result.add(SHOTY);
		result.add(RECSTN);
		result.add(RECLINE);
		result.add(RECX);
		result.add(RECY);
		return result;
	}	
	
	/**
	 * Returns the shared catalogue and fills it on the first call. When the list is empty, every
	 * built-in row is registered. After that the emptiness check fails, and the same list comes
	 * back unchanged.
	 */
	public static List<VariableDefinition> getEntries()
	{
		// Emptiness is the only sign that the list has not been filled yet. If a caller clears the
		// returned list, the next call registers the full built-in set again. If a caller removes
		// only some rows, those rows stay missing for good.
		if (entries.isEmpty())
		{
			//Alphabetical order
			register("angmax", "Integer","ANGTR", "Maximum angle in range used in muting");
			// Each row gives name, value type, cards and description. In this table the value type
			// is always one of "Integer", "Floating point" or "Double precision", and cards is a
			// string of upper-case words separated by spaces and sometimes tabs.
			register("angmin", "Integer","ANGTR", "Minimum angle of range used in muting");
			register("angtr", "Integer","ANGTR", "Sequence number of ANGLE list card");
			register("ant_x", "Floating point","LANDXY NAVXY UKP2", "X coordinate of antenna");
			register("ant_y", "Floating point","LANDXY NAVXY UKP2", "Y coordinate of antenna");
			register("avocang", "Integer","ANGSTK", "Central angle of stacked angle trace");
			// Descriptions and cards keep the whitespace written here; this description starts
			// with a space and a tab. Code that displays, compares or splits these fields needs to
			// trim them first.
			register("avomid", "Floating point","ANGATTR ANGSTK", " \tSine squared of center angle");
			register("avotype", "Integer","ANGATTR ANGSTK ", "	Type of AVO output trace");
			register("azimuth", "Floating point","GEOMLD INTRP5D UNIFORM ", "	Azimuth, in degrees, of shot-receiver direction");
			register("bin_x", "Floating point","GEOMLD ", "	X coordinate of bin location (3D only) ");
			// Coordinates come in pairs with the same description: a name with an underscore
			// stored as "Floating point" (bin_x), and a name without it stored as "Double
			// precision" (binx).
			register("binx", "Double precision","GEOMLD ", "	X coordinate of bin location (3D only) ");
			register("bin_y", "Floating point","GEOMLD ", "	Y coordinate of bin location (3D only) ");
			register("biny", "Double precision","GEOMLD ", "	Y coordinate of bin location (3D only) ");
			register("cable", "Integer","GEOMLD ", "	Cable ID for multi-streamer case (Navigation only) ");
			register("ccp", "Integer","CCPBIN", " 	Common conversion point bin number");
			register("ccp_stat", "Integer","CCPBIN ", "	Station number at CCP location ");
			// Here the tab ends the cards string instead of starting the description. Where the
			// whitespace sits varies from row to row, so neither field can be assumed free of
			// surrounding whitespace.
			register("ccp_x", "Floating point","CCPBIN 	", "X coordinate of CCP location ");
			register("ccp_y", "Floating point","CCPBIN 	", "Y coordinate of CCP location ");
			register("ccplbl", "Integer","CCPBIN ", "	3D geometry CCP label (combination of ccplbls and ccplblx) ");
			register("ccplbls", "Integer","CCPBIN ", "	3D geometry CCP subline (inline) label ");
			register("ccplblx", "Integer","CCPBIN ", "	3D geometry CCP crossline label ");
			register("cdp", "Integer","EXTRACT GEOMLD ", "	Common depth point number ");
			register("cdp_shft", "Floating point","QUIXTAT ", "	Sum of all CDP statics applied to the trace ");
			register("cdp_stat", "Integer","GEOMLD ", "	Station number nearest to the CDP location ");
			register("cdp_x", "Floating point","DM3DSTK EXTRACT GEOMLD GIN GOUT HXINT MBSTK RTM STACKNG UNIFORM XINT ", "	X coordinate of CDP location ");
			register("cdpx", "Double precision","DM3DSTK EXTRACT GEOMLD GIN GOUT HXINT MBSTK RTM STACKNG UNIFORM XINT ", "	X coordinate of CDP location ");
			register("cdp_y", "Floating point","DM3DSTK EXTRACT GEOMLD GIN GOUT HXINT MBSTK RTM STACKNG UNIFORM XINT ", "	Y coordinate of CDP location ");
			register("cdpy", "Double precision","DM3DSTK EXTRACT GEOMLD GIN GOUT HXINT MBSTK RTM STACKNG UNIFORM XINT ", "	Y coordinate of CDP location ");
			register("cdpdev", "Integer","GEOMLD ", "	Distance between midpoint and bin center ");
			// This cards string ends with a space and a tab. Splitting it on single spaces leaves
			// a lone tab as the last token, so splitting on any run of whitespace is needed to get
			// only the card names.
			register("chan", "Integer","MKDATA FMTIN GENRATE GIN LANDXY NAVDSK SEGD UKP2 \t", "Channel number assigned to trace, dependent on user-supplied CHANNEL ");
			register("chanfir", "Integer","LANDXY NAVDSK NAVXY UKP2 	", "First channel number in shot ensemble (navigation trace only) ");
			register("chanlas", "Integer","LANDXY NAVDSK NAVXY UKP2 ", "	Last channel number in shot ensemble (navigation trace only) ");
			register("chanxy", "Floating point","FMTIN LANDXY NAVDSK NAVTR UKP2 ", "	x,y coordinate of channel (navigation trace only) ");
			register("chset", "Integer","SEGD ", "	Channel set from which trace originated ");
			register("cplscl", "Floating point","CPLANL \tCCP", "scaling factors from APPLY option ");
			register("csp", "Integer","TRASEL", " 	Common sequence point number ");
			register("csp_x", "Floating point","TRASEL 	X ", "coordinate value for CSP ");
			register("csp_y", "Floating point","TRASEL 	Y ", "coordinate value for CSP ");
			register("cstat_x", "Floating point","GEOMLD ", "	X coordinate of CDP station location ");
			register("cstat_y", "Floating point","GEOMLD ", "	Y coordinate of CDP station location ");
			register("dataset", "Integer","	GIN", "Number of dataset to extract from archived tape ");
			register("date", "Integer","LANDXY NAVXY UKP2 ", "	Julian date of shot (seismic acquisition system) ");
			register("day", "Integer","SEGD ", "\tJulian day on which recorded ");
			register("descal", "Floating point","SEG2 ", "	Descaling factor ");
			register("dipno", "Integer","VSTACK ", "	Sequence number of the applied DIPVAL ");
			register("dipval", "Floating point","VSTACK ", "	Applied dip value ");
			register("edfl", "Integer","AUTEDT ", "	Edit flag identifying the traces to be edited ");
			register("elev", "Floating point","GEOMLD ", "	Surface elevation at station location ");
			register("ensno", "Integer","DSIN ", "	Ensemble number ");
			register("envtrace", "Floating point","TRATTR 	","Cosine of the phase");
			register("envtype", "Integer","COPY TRATTR ", "	1 = original trace input 2 = envelope of input 3 = cosine of instantaneous phase ");
			register("eprec", "Floating point","EPSTX ", "	Receiver static correction ");
			register("epsht", "Floating point","EPSTX ", "	Shot static correction ");
			register("etim", "Integer","SEGD ", "	End time from channel set header (milliseconds) ");
			register("extbin", "Integer","EBAPPLY ", "	0 for original trace 1 for borrowed trace ");
			register("fchan", "Integer","SEGD 	", "Input channel number assigned to trace ");
			register("ffid", "Integer","SEG2 SEGD ", "	Field File IDentification number on tape ");
			register("firlbls", "Integer","WRITETS ", "	First inline label in file (timeslice traces only) ");
			register("firlblx", "Integer","WRITETS", " 	First crossline label in file (timeslice traces only) ");
			register("fold", "Integer","RADSTK STACK ", "	CDP fold of stacked trace ");
			register("ftime", "Floating point","SEGD ", "	Timing word corresponding to first scan of record (floating point) ");
			register("gates", "Integer","PREPARE ", "	CDP number, event time (ms), gate start time (ms), and gate end time (ms) (four 4-byte words per gate) ");
			register("gun", "Integer","GEOMLD ", "	Gun flag or gun ID for multi-gun shooting (Navigation only) ");
			register("hour", "Integer","FMTIN GEOMLD LANDXY NAVDSK NAVXY SEGD UKP2 ", "	Hour within day of shot (seismic acquisition system) ");
			// The "inline" row backs the INLINE constant, which is also the first key returned by
			// getGeometryKeys.
			register("inline", "Integer","GEOMLD ", "	3D inline number");
			register("iray", "Integer","RADFOR RADMUS RADNLIN ", "Integer representation of ray parameter ");
			register("isum", "Integer","SMACTRM ", "	Flag to indicate multiple removal ");
			register("itflg", "Integer","REGLO ", "	Interpolation trace flag ");
			register("ixcor", "Integer","CORLAT ", "	All correlations that have a value of one ");
			register("ixtr1", "Integer","CORLAT ", "	Sequence number of original correlation, trace one");
			register("ixtr2", "Integer","CORLAT ", "	Sequence number of original correlation, trace two ");
			register("ixtyp", "Integer","HXINT ", "	Flag for fold less than PNLSIZ+1 ");
			register("jrs", "Integer","DM3DSTK ", "	Number of samples in each scaling gate");
			register("julday", "Integer","FMTIN GEOMLD LANDXY NAVDSK NAVTR NAVXY SEGD UKP2", " \tJulian day of shot (seismic acquisition system) ");
			register("kops", "Floating point","KOPS ", "	Peak shift value computed ");
			register("lasttr", "Integer","DSIN MKDATA FMTIN GENRATE GIN LANDXY NAVDSK NAVXY SEG2 SEGD SPKCHK UKP2 ", "	Last trace of an ensemble: 1 = last trace 0 = not last trace ");
			register("lat", "Floating point","FMTIN LANDXY NAVDSK NAVXY UKP2 ", "	Latitude of shot ");
			register("lnsca", "Integer","DM3DSTK ", "	Number of scaling gates ");
			register("lon", "Floating point","FMTIN LANDXY NAVDSK NAVXY UKP2 ", "	Longitude of shot ");
			register("maxval", "Floating point","DSOUT ", "	Maximum amplitude value in dataset ");
			register("median", "Floating point","BALANCE ", "	Median value of scalars ");
			register("midpt", "Integer","GEOMLD ", "	Station number closest to the midpoint ");
			register("mid_x", "Floating point","GEOMLD ", "	X coordinate of source-receiver midpoint ");
			register("mid_y", "Floating point","GEOMLD", " 	Y coordinate of source-receiver midpoint ");
			register("minute", "Integer","FMTIN GEOMLD LANDXY NAVDSK NAVXY SEGD UKP2 \t", "Minute within the hour of shot (seismic acquisition system) ");
			register("minval", "Floating point","DSOUT ", "	Minimum amplitude value in dataset ");
			register("multno", "Integer","SMACTRM ", "	Multiple order number of output");
			register("navshot", "Integer","FMTIN LANDXY NAVDSK NAVTR NAVXY UKP2 ", "	Shot point number (navigation acquisition system) ");
			register("ncomp", "Integer","LANDXY NAVXY UKP2 ", "	Number of compasses (navigation trace only) ");
			register("nday", "Integer","FMTIN LANDXY NAVDSK NAVXY UKP2 ", "	Day of shot; same as ALTDAY (navigation trace only) ");
			register("ndip", "Integer","VSTACK ", "	Total number of dips specified ");
			register("nhr", "Integer","FMTIN LANDXY NAVDSK NAVXY UKP2 ", "	Hour shot occurred; same as ALTHOUR (navigation trace only) ");
			register("nline", "Integer","NAVLINE ", "	Sail line sequence number ");
			register("nlineid", "Integer","FMTIN GEOMLD GIN LANDXY NAVDSK NAVLINE NAVTR NAVXY UKP2 ", "\tLine ID of shot");
			register("nlive", "Integer","STACK ", "	Number of live traces summed into the stacked trace ");
			register("nlivo", "Integer","DM3DSTK ", "	Number of original stack traces ");
			register("nmin", "Integer","FMTIN LANDXY NAVDSK NAVXY UKP2 	", "Minute the shot occurred; same as ALTMIN (navigation trace only) ");
			register("nsca", "Integer","DM3DSTK ", "	Scaling values at each scaling gate, number of words varies ");
			register("nsec", "Integer","FMTIN LANDXY NAVDSK NAVXY UKP2 ", "	Second the shot occurred; same as ALTSEC (navigation trace only) ");
			register("ntrx", "Integer","RADNLIN ", "	Maximum number of traces on input ");
			register("numchan", "Integer","FMTIN LANDXY NAVDSK NAVTR NAVXY UKP2 	", "Number of channels per shot (navigation trace only) ");
			register("numfile", "Integer","LANDXY NAVXY UKP2 ", "	File number (navigation trace only - unreliable) ");
			register("numreel", "Integer","LANDXY NAVXY UKP2 ", "	Reel number (navigation trace only - unreliable) ");
			register("obliq", "Integer","TRASEL 	", "Line segment number for CSP ");
			register("offset", "Integer","DNMO GENRATE GEOMLD GIN ", "	Distance between the shot and receiver ");
			register("offsx", "Integer","RADFOR RADMUS ", "	Used for proper inverse transform (no user input) ");
			register("offtime", "Integer","IEDIT MUTE STACK 	", "Contains the sample number of the last full amplitude sample ");
			register("onset", "Integer","MBSTK ", "	Sample number of the first non-zero sample ");
			register("ontime", "Integer","IEDIT MUTE STACK ", "	Contains the sample number of the first full amplitude sample ");
			register("otflg", "Integer","REGLO SMACTRM ", "	Original trace flag ");
			register("oth_shft", "Floating point","QUIXTAT ", "	Total static shift from other than shot, receiver, or CDP component ");
			register("pamp", "Floating point","SURFAMP ", "	Primary analysis key scalar value ");
			register("pilot", "Integer","STATPIK STPK3D ", "	Pilot trace value (starting from 1) ");
			register("prjcode", "Integer","LANDXY NAVXY UKP2 ", "	Navigation system projection code (navigation trace only) ");
			register("proname", "Integer","LANDXY NAVXY UKP2 ", "	Product of pamp and samp ");
			register("psamp", "Floating point","SURFAMP ", "	Product of PAMP and SAMP ");
			register("pvalue", "Integer","RADNPAR ", "	Parabola moveout time at reference offset ");
			register("pwofset", "Integer","CCPBIN ", "	Distance between the source and CCP ");
			register("rayp", "Floating point","RADNPAR RADFOR RADMUS RADNLIN ", "	Designation for ray parameter (floating point) ");
			register("rdepth", "Floating point","GEOMLD ", "	Receiver depth per channel (Navigation only) ");
			register("reclbls", "Integer","GEOMLD ", "	Receiver position inline label ");
			register("reclblx", "Integer","GEOMLD ", "	Receiver position xline label ");
			register("recline", "Integer","GEOMLD ", "	Receiver line ");
			register("rec_shft", "Floating point","QUIXTAT 	", "Sum of all receiver statics applied to the trace");
			register("rec_stat", "Integer","COMPRES GEOMLD ", "	Station number closest to the receiver (same as recvr) ");
			register("recstn", "Integer","GEOMLD ", "	Station number within receiver line ");
			register("rectim", "Integer","SEGD ", "	Recording time of shot, in seconds ");
			register("recvr", "Integer","GEOMLD ", "	Station number closest to the receiver (same as rec_stat) ");
			register("rec_x", "Floating point","GEOMLD ", "	X coordinate of receiver location ");
			register("recx", "Double precision","GEOMLD ", "	X coordinate of receiver location ");
			register("rec_y", "Floating point","GEOMLD ", "	Y coordinate of receiver location ");
			register("recy", "Double precision","GEOMLD ", "	Y coordinate of receiver location ");
			register("relev", "Floating point","GEOMLD", " \tSurface elevation at station location ");
			register("repeat", "Integer","REPEAT ", "	Value is the copy number ");
			register("rline", "Integer","GEOMLD ", "	Closest receiver line to receiver position (SHTGRID) ");
			register("rlinstn", "Integer","GEOMLD ", "	Closest receiver station to receiver position (SHTGRID) ");
			register("rotang", "Floating point","LANDXY NAVXY UKP2 ", "	Not implemented ");
			register("rstat_x", "Floating point","GEOMLD ", "	X coordinate of receiver station location ");
			register("rstat_y", "Floating point","GEOMLD ", "	Y coordinate of receiver station location ");
			register("rvmo", "Floating point","RVMO 	", "Amount of NMO correction at offset ");
			register("samp", "Floating point","SURFAMP ", "	Secondary analysis key scalar value ");
			register("savetr", "Floating point","COPY ", "	Saves a copy of current trace ");
			register("scalarc", "Floating point","EBAPPLY ENSEQU ", "	Offset equalization scaling factor ");
			register("scntno", "Integer","SEGD ", "	Scan type number from which trace originated ");
			register("second", "Integer","FMTIN GEOMLD LANDXY NAVDSK NAVXY SEGD UKP2 	", "Second within the minute of shot (seismic acquisition system) ");
			register("selev", "Floating point","GEOMLD ", "	Surface elevation at shot location ");
			register("seqno", "Integer","DSIN MKDATA FMTIN GENRATE GIN HXINT LANDXY NAVDSK NAVXY SEG2 SEGD UKP2 ", "	Trace sequence number within a shot ");
			// "shot" is listed with many more cards than most geometry rows, which name only
			// GEOMLD. A consumer filtering rows by card should match whole tokens, not substrings.
			register("shot", "Integer","CVA MKDATA FMTIN GEOMLD LANDXY NAVDSK NAVXY SEG2 SEGD UKP2", " 	Shot sequence number ");
			register("shtline", "Integer","GEOMLD ", "	Shot line ");
			register("shtstn", "Integer","GEOMLD ", "	Station number within shot line ");
			register("sht_shft", "Floating point","QUIXTAT ", "	Sum of all shot statics applied to the trace ");
			// This name is spelled with a hyphen, unlike the underscore names around it. getCards
			// matches exactly, so a lookup of "sht_stat" finds no row.
			register("sht-stat", "Integer","GEOMLD ", "	Number of station location nearest shot ");
			register("sht_x", "Floating point","FMTIN GEOMLD LANDXY NAVDSK NAVXY UKP2 	", "X coordinate of shot location ");
			register("shotx", "Double precision","FMTIN GEOMLD LANDXY NAVDSK NAVXY UKP2 	", "X coordinate of shot location ");
			register("sht_y", "Floating point","FMTIN GEOMLD LANDXY NAVDSK NAVXY UKP2 	", "Y coordinate of shot location ");
			register("shoty", "Double precision","FMTIN GEOMLD LANDXY NAVDSK NAVXY UKP2 ", "	Y coordinate of shot location ");
			register("shtdpth", "Floating point","GEOMLD ", "	Depth of shot (feet or meters) ");
			register("shtlbls", "Integer","GEOMLD ", "	Source position inline label");
			register("shtlblx", "Integer","GEOMLD ", "	Source position xline label");
			register("signal", "Integer","SIGNAL ", "	Indicates if input trace or signal trace: 1 = signal trace 0 = input trace ");
			register("skew", "Floating point","SEGD ", "	Multiplexer skew in floating point");
			register("sline", "Integer","GEOMLD ", " Closest shot line to source position (SHTGRID) ");
			register("slinesp", "Integer","GEOMLD 	", "Source position crossline ");
			register("soffset", "Integer","COMPRES CVA GEOMLD ", "	Signed distance between the shot and receiver ");
			register("speq", "Floating point","SPEQ 	", "Scalars from DESCALE option ");
			register("sphin", "Integer","LANDXY NAVXY UKP2 	", "Input spheroid projection ");
			register("sphout", "Integer","LANDXY NAVXY UKP2 ", "	Output spheroid projection ");
			register("sptrzero", "Integer","FMTIN GEOMLD LANDXY NAVDSK NAVTR NAVXY UKP2 ", "	Shot sequence number = SHOT ");
			register("sstat_x", "Floating point","GEOMLD ", "	X coordinate of shot station location ");
			register("sstat_y", "Floating point","GEOMLD ", "	Y coordinate of shot station location ");
			register("stack", "Integer","SEG2 ", "	Number of stacks (from input file) ");
			register("statics", "Integer","SYNSHOT 	", "Random static time shift ");
			register("stim", "Integer","SEGD ", "	Start time from channel set header (milliseconds) ");
			register("sweof", "Integer","FMTIN LANDXY NAVXY UKP2 ", "	Software EOF if = –1 ");
			register("swofset", "Integer","CCPBIN ", "	Distance between the receiver and CCP ");
			register("time", "Integer","FMTIN LANDXY NAVDSK NAVTR NAVXY UKP2 ", "	Time of shot in seconds (seismic acquisition system) JULDAY, HOUR, MINUTE, SECOND converted to integer seconds ");
			register("tot_shft", "Floating point","QUIXTAT STATIC ", "	Sum of all statics applied to the trace ");
			register("type", "Integer","COLTBL MKDATA FMTIN GENRATE GEOM2D GEOM3D GEOMLD GIN LANDXY NAVDSK NAVXY PATN3D PATTERN REFSOL SEG2 SEGD UKP2 ", "	Type of trace: 0 = data trace 1 = aux trace ");
			register("unifold", "Integer","UNIFORM 	", "Number of live traces that were summed to produce the output trace ");
			register("uphole", "Floating point","GEOMLD 	", "Uphole time (milliseconds) ");
			register("valid", "Integer","FMTIN LANDXY NAVDSK NAVTR NAVXY UKP2 ", "	Not implemented ");
			register("vel", "Integer","CVA CVELDEF ETADEF RVMO VELDEF ", "	Velocity applied to the trace ");
			register("veli", "Integer","DMOSG 	", "Value of CDP within velocity location");
			register("veln", "Integer","DMOSG 	", "Velocity location number ");
			register("velseq", "Integer","DMOSG 	", "Output CDP location sequence number ");
			register("vertsum", "Integer","VSTACK ", "	Number of traces contributing to the vertical stack ");
			register("vessel", "Integer","GEOMLD 	", "Vessel ID for multi-boat shooting (Navigation only) ");
			register("wdepth", "Integer","FMTIN GEOMLD NAVDSK WDEPTH ", "	Water depth (Navigation only) ");
			// xbias and ybias back the XBIAS and YBIAS constants. Their descriptions contain a
			// typographic apostrophe, so the text is not plain ASCII and needs a Unicode-capable
			// encoding wherever it is written out.
			register("xbias", "Integer","GEOMLD LANDXY ", "	Bias computed for line’s original x coordinates ");
			register("xkey", "Integer","GIN ", "	Duplicate record number ");
			register("xline", "Integer","GEOMLD 	", "3D crossline number ");
			register("ybias", "Integer","GEOMLD LANDXY", " 	Bias computed for line’s original y coordinates ");
			register("year", "Integer","SEGD ", "	Year in which recorded ");
			register("zone", "Integer","LANDXY NAVXY UKP2 	", "Not implemented");
		}
		// The first call and every later call return the same list object, so a reference taken
		// earlier also sees the rows added by the fill.
		return entries;
	}
	
	
}
