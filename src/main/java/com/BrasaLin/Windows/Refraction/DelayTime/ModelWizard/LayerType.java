package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

public enum LayerType
{
	Free,				// user specified model layer, no refraction
	UpholeSurvey, 		// free, and uphole survey data
	Refracting, 		// computation based on data from first breaks
	/**
	 * Lowest layer: velocity is its only input.
	 */
	Base
}
