package com.BrasaLin.core.fwi;

import com.BrasaLin.survey.tomo.vns.ModelGrid;

/**
 * The full-waveform inversion model: a model grid with evenly spaced levels.
 */
public class SeismicModel extends ModelGrid
{
	public SeismicModel(String name)
	{
		super(name);
	}

	public SeismicModel(double angle, double deepestDepth, double spacingH, double spacingV, boolean isFinal, boolean isMarine, double waterVelocity)
	{
		super(angle, spacingH, evenDepths(deepestDepth, spacingV), isFinal, isMarine, waterVelocity);
	}
}
