/*
 * Mutable holder of a selected index, starting at -1, and an isShot flag starting true.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

public class SelectionState
{
    public int selectedIndex = -1;
    public Boolean isShot = true;
}
