/*
 * Holds one Layer for a table cell and always displays as "X".
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

public class LayerWrapper {
	Layer layer;
	
	public LayerWrapper(Layer layer)
	{
		this.layer = layer;
	}
	
	public Layer getLayer()
	{
		return layer;
	}
	
	@Override
	public String toString()
	{
		return "X";
	}
}
