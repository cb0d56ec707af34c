/*
 * Renders list cells with the default label appearance, but shows a Layer's toString text and
 * leaves the label empty for any other value, including null.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class ModelLayerRenderer extends DefaultListCellRenderer
{
	public ModelLayerRenderer()
	{
		
	}

	public Component getListCellRendererComponent(JList list, Object value,int index, boolean isSel, boolean cellHasFocus)
	{
		
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSel,cellHasFocus);
        if (value instanceof Layer)
        {
        	Layer layer = (Layer) value;
    		label.setText(layer.toString());	
        }
        else
        	label.setText("");
               	
        return label;
    }	

}
