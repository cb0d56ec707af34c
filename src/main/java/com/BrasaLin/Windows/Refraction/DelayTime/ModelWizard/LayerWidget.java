/*
 * Builds one horizontal row for a model layer, holding a name label, a combo listing every
 * LayerType constant and a Load Data button. setLayer labels the row with the layer's one-based
 * index and selects its type in the combo. All of the listener methods are empty, so changing the
 * combo or pressing the button does nothing within this class.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LayerWidget extends LinearLayoutWidget implements ActionListener, ItemListener , DocumentListener
{
	/**
	 * The constructor replaces this label with the one returned by addLabel.
	 */
	protected JLabel nameLabel = new JLabel("");
	protected JComboBox typeCombo;
	protected JButton loadButton;

	public LayerWidget()
	{
		super(LinearLayoutWidget.Orientation.Horizontal,3,null);
		try
		{

			nameLabel = addLabel("Name",0,10);
			typeCombo = addComboBox("Type",this);
			loadButton = addButton("Load Data",this,10);
		    
		    // Limits the label and the combo to a maximum of 300 wide by 25 high.
		    Dimension maxSize = new Dimension();
		    maxSize.height = 25;
		    maxSize.width = 300;
		    nameLabel.setMaximumSize(maxSize);
		    typeCombo.setMaximumSize(maxSize);
		    
			LayerType[] items = LayerType.values();
			for (int i=0; i<items.length;i++)
				typeCombo.addItem(items[i]);
			addSpacing(10);
			
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
	}

	
	public void setLayer(Layer model)
	{
		// A model index of 0 is shown as "Layer 1".
		String name = "Layer " + Integer.toString(model.getModelIndex()+1);
		nameLabel.setText(name);
		int count = typeCombo.getItemCount();
		int found = -1;
		for (int i=0;i<count;i++)
		{
			Object item = typeCombo.getItemAt(i);
			// Compares by identity, which matches because the combo holds the LayerType constants
			// themselves.
			if (item == model.getLayerType())
				found = i;
		}
		// No match leaves the current selection as it is.
		if (found>=0)
			typeCombo.setSelectedIndex(found);
	}
	
	/**
	 * Returns whatever setLayer or setLayerName last wrote, or "Name" if neither has been called.
	 */
	public String getLayerName()
	{
		return nameLabel.getText();
	}
	
	public void setLayerName(String name)
	{
		nameLabel.setText(name);
	}
	
	
	@Override
	public void insertUpdate(DocumentEvent e)
	{

	}
	@Override
	public void removeUpdate(DocumentEvent e)
	{
	}
	@Override
	public void changedUpdate(DocumentEvent e)
	{
	}
	public void itemStateChanged(ItemEvent e)
	{
	}
	public void actionPerformed(ActionEvent e)
	{
	}
}
