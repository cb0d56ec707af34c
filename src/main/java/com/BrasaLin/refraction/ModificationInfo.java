package com.BrasaLin.refraction;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.RegionType;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.survey.RefractionProject;

/**
 * Settings for one modification step. m_method holds one of the label strings below and is
 * compared case-insensitively.
 */
public class ModificationInfo
{
	public static enum ModifyMode
	{
		Nothing, ModifyWeathering, ModifyElevations;
	}

	public int m_maxRefractor = 1;
	public ExclusionPolygon m_preferences;
	public ModifyMode m_mode = ModifyMode.Nothing;
	public String m_modelLabel = "";
	public int m_refractor = 0;
	public boolean m_modifyWeathering = false;
	public boolean m_modifyElevations = false;
	public boolean m_modifyDelays = false;
	public String m_targetName = "";
	public String m_method = "";
	public String m_unModifyLabel = "Do not modify";
	public String m_setConstantLabel = "Set to a constant";
	public String m_smoothLabel = "Grid-based smoothing";
	public String m_clipLabel = "Clip to range";
	public String m_polySetLabel = "Edit using polygon";
	public String m_importLabel = "Import database column";
	public String m_refractionUpholeModelLabel = "Compute with uphole info";
	public String m_percentAddLabel = "Set to a percent";
	public String m_importColumnName = "";
	public boolean m_polyNoVal = true;
	public double m_elevPercent = 0;
	public double m_weatheringPercent = 0;
	public double m_clipLowValue = 0;
	public double m_clipHighValue = 0;
	public RegionType m_clipPolyMode = RegionType.NotUsed;
	public double m_defaultConstVal = 60.0;
	public double m_setConstVal = 0.0;
	public RegionType m_setConstPolyMode = RegionType.NotUsed;
	public double m_smoothingRadius = 0.0;
	public RegionType m_smoothingPolyMode = RegionType.NotUsed;
	public boolean m_hasPolyFile = false;
	public String m_PolyFileName;

	public ModificationInfo()
	{
		try
		{
			// Pulls the layer count and polygon from the project. A failure is logged and the
			// defaults remain, such as m_maxRefractor = 1.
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

			m_maxRefractor = RefractionProject.getInstance().getDelayTimeModel().getModel().getLayerCount();
			m_preferences = project.getPolygon();
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

	/**
	 * Starts from m_method and appends the details for the matching label. An import replaces the
	 * text rather than appending to it. An unmatched method returns as is, and any exception,
	 * including a null m_method, yields "ERROR".
	 */
	public String describe()
	{
		try
		{
			String result = m_method;

			if (m_method.equalsIgnoreCase(m_importLabel))
			{
				result = String.format("Import column %s", m_importColumnName);
			}
			if (m_method.equalsIgnoreCase(m_refractionUpholeModelLabel))
			{
				result = result + ", compute using uphole information";
			}
			if (m_method.equalsIgnoreCase(m_polySetLabel))
			{
				if (m_polyNoVal)
				{
					result = result + ", cut inside polygon and interpolate";
				}
				else
				{
					result = result + ", cut outside polygon and extrapolate";
				}
			}
			if (m_method.equalsIgnoreCase(m_clipLabel))
			{
				result = result + ", " + Double.toString(m_clipLowValue) + " to " + Double.toString(m_clipHighValue);
				// RegionType.NotUsed appends nothing.
				if (m_clipPolyMode == RegionType.Inside)
				{
					result = result + ", inside polygon";
				}
				if (m_clipPolyMode == RegionType.Outside)
				{
					result = result + ", outside polygon";
				}
			}
			if (m_method.equalsIgnoreCase(m_smoothLabel))
			{
				result = result + ", radius = " + Double.toString(m_smoothingRadius);
				if (m_smoothingPolyMode == RegionType.Inside)
				{
					result = result + ", inside polygon";
				}
				if (m_smoothingPolyMode == RegionType.Outside)
				{
					result = result + ", outside polygon";
				}
			}
			if (m_method.equalsIgnoreCase(m_setConstantLabel))
			{
				result = result + ", value = " + Double.toString(m_setConstVal);
				if (m_setConstPolyMode == RegionType.Inside)
				{
					result = result + ", inside polygon";
				}
				if (m_setConstPolyMode == RegionType.Outside)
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
