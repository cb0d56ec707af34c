package com.BrasaLin.Windows.Ensemble.Sequence;

import com.PecosCore.ensemble.worker.EnsembleWorker;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders list values: an EnsembleWorker yields a label with its text, any other value a new ERROR label.
 */
public class ItemCellRenderer
	implements ListCellRenderer
	{
	/**
	* Construct a ItemCellRenderer
	*/
	public ItemCellRenderer()
		{
		}
	
	//----------------------------------------------------------------------------------------------
	// Component
	//----------------------------------------------------------------------------------------------
	
	/**
	* Return a component that implements the list cell appearance
	* @param list the JList
	* @param value the EnsembleWorker object
	*/
	@Override
 	public Component getListCellRendererComponent(JList list, Object value, int index,
		boolean isSelected, boolean cellHasFocus)
		{
		// standard try/catch block
		try
			{
			// an EnsembleWorker item gets a label with its text
			if(value instanceof EnsembleWorker)
				{ return new JLabel(value.toString()); }
			
			// must be error case
			JLabel label = new JLabel("ERROR");
			// An exception also yields an ERROR label, so a component is returned on every failure
			// path.
			return label;
			}
			
		// standard catch block
		catch(Exception ex) { ex.printStackTrace(); return new JLabel("ERROR"); }
		}
	}
