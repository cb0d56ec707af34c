// Stand-in for the PecosCore library's ColumnNames (the names of the per-layer and per-branch database columns, and query options), written from its callers in this program.
package com.PecosCore.util;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JComboBox;

public class ColumnNames
{
	/** Row limit for queryTable: 0 reads every row. */
	public static final int DEFAULT = 0;

	/** The Origin of a geometry project made from SPS files, and of one made from a pattern. */
	public static final String ORIGIN_SPS = "SPS";
	public static final String ORIGIN_PATTERN = "Pattern";

	/** Set in the project chooser: databases then open without a lock file. */
	public static boolean ignoreLockFiles = false;

	protected static String indexed(String base, int index) { return base + "_" + index; }

	/** Velocity of a layer: 0 is the weathering layer, 1 and up the refractors. */
	public static String velocityColumn(int layer) { return indexed("Velocity", layer); }

	public static String delayTimeColumn(int refractor) { return indexed("DelayTime", refractor); }

	/** The delay-time column of the refractor a branch combo selects: its first item is refractor 1. */
	public static String selectedName(JComboBox<String> branchCombo) { return delayTimeColumn(branchCombo.getSelectedIndex() + 1); }

	/** Elevation of the top of a layer: 0 is the surface, the station tables' Elevation column. */
	public static String elevationColumn(int layer) { return layer == 0 ? "Elevation" : indexed("Elevation", layer); }

	public static String depthColumn(int layer) { return indexed("Depth", layer); }

	public static String thicknessColumn(int layer) { return indexed("Thickness", layer); }

	/** The top of a layer, the elevation of the refractor it lies on. */
	public static String layerTopColumn(int layer) { return elevationColumn(layer); }

	public static String layerColumn(int layer) { return elevationColumn(layer); }

	public static String foldColumn(int refractor) { return indexed("Fold", refractor); }

	public static String residualColumn(int refractor) { return indexed("Residual", refractor); }

	public static String correctionColumn(int refractor) { return indexed("Correction", refractor); }

	public static String interceptColumn(int branch) { return indexed("Intercept", branch); }

	/** Converted-wave (shear) velocity of a layer, named as the shear menu tells the user (CW_VELOCITY). */
	public static String convertedVelocityColumn(int layer) { return indexed("CW_VELOCITY", layer); }

	public static String velocityAdjustColumn(int branch) { return indexed("VelocityAdjust", branch); }

	public static String interceptAdjustColumn(int branch) { return indexed("InterceptAdjust", branch); }

	public static String anisotropyAngleColumn(int branch) { return indexed("AnisotropyAngle", branch); }

	/** The length of a branch's anisotropy vector, its amplitude. */
	public static String anisotropyLengthColumn(int branch) { return anisotropyAmplitudeColumn(branch); }

	public static String anisotropyAmplitudeColumn(int branch) { return indexed("AnisotropyAmplitude", branch); }

	public static String weightColumn(int branch) { return indexed("Weight", branch); }

	public static String powerColumn(int branch) { return indexed("Power", branch); }

	/** The delay-time column of a branch's refractor, the delay each station's stack keeps. */
	public static String branchColumn(int branch) { return delayTimeColumn(branch); }

	public static String getOffsetName(int branch) { return indexed("Offset", branch); }

	public static String eastingHeaderName(int branch) { return indexed("Easting", branch); }

	public static String northingHeaderName(int branch) { return indexed("Northing", branch); }

	public static String timeColumn(int channel) { return indexed("Time", channel); }

	public static String getHorizonColumn(int horizon) { return indexed("Horizon", horizon); }

	/** The extra columns 1 to 4 of the schema. */
	public static String getName(int extra) { return indexed("Extra", extra); }

	public static String flagName(int layer) { return indexed("Flag", layer); }

	public static String modelName(int layer) { return indexed("Model", layer); }

	/** Settings keys of the trace and offset labels of a plot row. */
	public static String getTraceLabelKey(int row) { return indexed("TraceLabel", row); }

	public static String getOffsetLabelKey(int row) { return indexed("OffsetLabel", row); }

	/** Metres per unit: 0.3048 for feet, 1 for metres. */
	public static double getUnitFactor(String units)
	{
		return units != null && units.toLowerCase().startsWith("f") ? 0.3048 : 1.0;
	}

	/** A logger that also writes to name.log in the folder. */
	public static Logger createLogger(String folder, String name) throws Exception
	{
		Logger logger = Logger.getLogger(name);
		FileHandler handler = new FileHandler(new File(folder, name + ".log").getPath(), true);
		handler.setFormatter(new SimpleFormatter());
		logger.addHandler(handler);
		return logger;
	}
}
