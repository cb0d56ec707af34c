/*
 * Shows a vertical stack of three check boxes labelled DT, E and V, placed in the centre of a
 * BorderLayout panel. The panel implements ItemListener, but its itemStateChanged is empty, so
 * this class reacts to no box changes. Construction errors are logged.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class LayerDataControl extends JPanel  implements ItemListener
{
	LinearLayoutWidget checkBoxPanel;
	JCheckBox dtCheckBox;
	JCheckBox eCheckBox;
	JCheckBox vCheckBox;
	public LayerDataControl()
	{
		try
		{


			this.setLayout(new BorderLayout());
			checkBoxPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,3,null);
			this.add(checkBoxPanel,BorderLayout.CENTER);
			dtCheckBox = checkBoxPanel.addCheckBox("DT",5,null);
			eCheckBox = checkBoxPanel.addCheckBox("E",5,null);
			vCheckBox = checkBoxPanel.addCheckBox("V",5,null);
			
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
	}
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		
	}
	
}
