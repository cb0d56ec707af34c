/*
 * Holds the settings for one modification: the target refractor, which quantities change, the
 * chosen method and the parameters of each method. The constructor reads the branch count and
 * polygon from the project singleton through refreshSettings. describe turns the chosen method and
 * its parameters into a one-line summary for display. The label fields are the texts that method
 * is matched against, so changing one changes what describe and callers recognise.
 */
package com.BrasaLin.refraction;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.RegionType;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.survey.RefractionProject;

/**
 * Settings for one modification step. method holds one of the label strings below and is
 * compared case-insensitively.
 */
public class ModificationInfo
{
	public static enum ModifyMode
	{
		Nothing, ModifyWeathering, ModifyElevations;
	}

	public int layerCount = 1;
	public ExclusionPolygon projectPolygon;
	public ModifyMode mode = ModifyMode.Nothing;
	public String label = "";
	public int refractor = 0;
	public boolean modifyDelayTime = false;
	public boolean modifyElevation = false;
	public boolean modifyVelocity = false;
	public String methodLabel = "";
	public String method = "";
	public String noModifyLabel = "Do not modify";
	public String constantLabel = "Set to a constant";
	public String smoothLabel = "Grid-based smoothing";
	public String clipLabel = "Clip to range";
	public String polygonLabel = "Edit using polygon";
	public String importLabel = "Import database column";
	public String upholeLabel = "Compute with uphole info";
	public String percentLabel = "Set to a percent";
	public String importColumn = "";
	/**
	 * Chooses between the two wordings describe uses for a polygon edit: cut inside and
	 * interpolate, or cut outside and extrapolate.
	 */
	public boolean insidePolygon = true;
	public double minUphole = 0;
	public double maxUphole = 0;
	public double clipMin = 0;
	public double clipMax = 0;
	/**
	 * The clip, constant and smoothing region modes default to NotUsed, which adds no polygon
	 * wording in describe.
	 */
	public RegionType clipPolygonMode = RegionType.NotUsed;
	public double defaultValue = 60.0;
	public double constantValue = 0.0;
	public RegionType constantPolygonMode = RegionType.NotUsed;
	public double smoothingRadius = 0.0;
	public RegionType smoothingPolygonMode = RegionType.NotUsed;
	public boolean useWeightColumn = false;
	public String weightColumn;
	public String trendMode = "Add a planar trend";
	public double trendOffset = 0.0;
	public double trendSlopeX = 0.0;
	public double trendSlopeY = 0.0;
	public String linearMode = "Scale and offset";
	public double linearScale = 1.0;
	public double linearOffset = 0.0;
	public String rangeMode = "Limit to a range";
	public double[] rangeValues = { 0.0, 0.0 };

	public ModificationInfo()
	{
		try
		{
			// Pulls the layer count and polygon from the project. A failure is logged and the
			// defaults remain, such as layerCount = 1.
			refreshSettings();
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

	public void refreshSettings()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();

			// layerCount is set before the polygon, so if the branch lookup throws, neither field
			// changes and the values from before remain.
			layerCount = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
			projectPolygon = project.getPolygon();
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

	/**
	 * Starts from method and appends the details for the matching label. An import replaces the
	 * text rather than appending to it. An unmatched method returns as is, and any exception,
	 * including a null method, yields "ERROR".
	 */
	public String describe()
	{
		try
		{
			String result = method;

			// These are separate ifs, not else-ifs; with the default labels only one of them can
			// match.
			if (method.equalsIgnoreCase(importLabel))
			{
				result = String.format("Import column %s", importColumn);
			}
			if (method.equalsIgnoreCase(upholeLabel))
			{
				result = result + ", compute using uphole information";
			}
			if (method.equalsIgnoreCase(polygonLabel))
			{
				if (insidePolygon)
				{
					result = result + ", cut inside polygon and interpolate";
				}
				else
				{
					result = result + ", cut outside polygon and extrapolate";
				}
			}
			if (method.equalsIgnoreCase(clipLabel))
			{
				// Example: method "Clip to range" with 0 and 100 and an Inside mode gives "Clip to
				// range, 0.0 to 100.0, inside polygon".
				result = result + ", " + Double.toString(clipMin) + " to " + Double.toString(clipMax);
				if (clipPolygonMode == RegionType.Inside)
				{
					result = result + ", inside polygon";
				}
				if (clipPolygonMode == RegionType.Outside)
				{
					result = result + ", outside polygon";
				}
			}
			if (method.equalsIgnoreCase(smoothLabel))
			{
				// Example: "Grid-based smoothing, radius = 250.0", then any polygon wording.
				result = result + ", radius = " + Double.toString(smoothingRadius);
				if (smoothingPolygonMode == RegionType.Inside)
				{
					result = result + ", inside polygon";
				}
				if (smoothingPolygonMode == RegionType.Outside)
				{
					result = result + ", outside polygon";
				}
			}
			if (method.equalsIgnoreCase(constantLabel))
			{
				result = result + ", value = " + Double.toString(constantValue);
				if (constantPolygonMode == RegionType.Inside)
				{
					result = result + ", inside polygon";
				}
				if (constantPolygonMode == RegionType.Outside)
				{
					result = result + ", outside polygon";
				}
			}
			return result;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);

			return "ERROR";
		}
	}
}
