/*
 * Applies a weathering-velocity modification when constructed. It rejects settings that don't have
 * modifyDelayTime set or that target a refractor other than 0, and notes whether the project
 * polygon limits the change to its inside or outside. For the constant method it writes
 * constantValue into the velocity column for row 0 through SurveyTools; failures are logged and
 * rethrown.
 */
package com.BrasaLin.refraction;

import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.RegionType;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

public class VelocityModifier
{
	protected ModificationInfo m_modInfo;
	protected LayerModel m_Model = new LayerModel();
	protected boolean m_insideModify;
	protected boolean m_outsideModify;

	public VelocityModifier(ModificationInfo modInfo) throws Exception
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();

			m_modInfo = modInfo;
			if (!m_modInfo.modifyDelayTime)
			{
				throw new Exception("m_modInfo.ModifyVelocity == false");
			}
			if (m_modInfo.refractor != 0)
			{
				throw new Exception("m_modInfo.Refractor != 0");
			}

			// The polygon flags are true only while the project polygon is valid.
			m_insideModify = ((project.getPolygon().isValid()) && (modInfo.constantPolygonMode == RegionType.Inside));
			m_outsideModify = ((project.getPolygon().isValid()) && (modInfo.constantPolygonMode == RegionType.Outside));

			if (m_modInfo.method.equalsIgnoreCase(m_modInfo.constantLabel))
			{
				// constantPolygonMode is passed as set, so SurveyTools decides which rows get the
				// value.
				SurveyTools.setColumnInPolygon(ColumnNames.velocityColumn(0), m_modInfo.constantValue, modInfo.constantPolygonMode);
			}
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			throw e;
		}
	}
}
