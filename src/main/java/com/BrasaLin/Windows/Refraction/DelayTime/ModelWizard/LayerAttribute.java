package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

/**
 * Layer atributes that can be modeled
 */

public enum LayerAttribute {
    /**
     * resolveColumns and setIntermediateToLayer pass Elevation and Velocity to model.columnName to
     * find table columns.
     */
    Elevation, Velocity, DelayTime, Thickness
}
