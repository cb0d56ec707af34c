/*
 * Presents a modal choice of water-bottom correction method together with a water velocity and
 * stores both on the shared refraction project. The three radio options come from the first three
 * CorrectionType values, and WaterBottomCorrection.toIndex and fromIndex convert between index and
 * type. showDialog loads the project's current velocity and method into the controls, then blocks
 * until Okay or Cancel closes the dialog. Only Okay writes values back and sets confirmed.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.WaterBottomCorrection;
import com.BrasaLin.refraction.WaterBottomCorrection.CorrectionType;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class WaterBottomCorrectionDialog extends JDialog implements ChangeListener2, ActionListener
{
	protected RefractionProject project; 
	
	protected RadioPanel waterRadioPanel; 
	/**
	 * The initial text is replaced by the project's velocity whenever showDialog manages to read
	 * it.
	 */
	protected JTextField waterVelocityField = new JTextField("22"); 

	protected JButton okButton = new JButton("Okay"); 
	protected JButton cancelButton = new JButton("Cancel"); 
	
	/**
	 * Reset on each showDialog, and set only after both the method and the velocity have been
	 * stored.
	 */
	public boolean confirmed = false; 
	
	public WaterBottomCorrectionDialog() 
	{
		try {
			project = RefractionProject.getInstance(); 
			
			getContentPane().setLayout(new BorderLayout()); 

			LinearLayoutWidget layoutBox = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null); 
			
			waterRadioPanel = new RadioPanel(LinearLayoutWidget.Orientation.Vertical, "Water bottom correction method", 
					CorrectionType.values()[0].Description, CorrectionType.values()[1].Description, 
					CorrectionType.values()[2].Description); 

			layoutBox.addComponent(waterRadioPanel, 0); 
			layoutBox.addLabeled(new JLabel("Water velocity"), 0, waterVelocityField, 11); 
			
			LinearLayoutWidget buttonBox =  new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null); 
			buttonBox.addComponent(okButton, 0); 
			buttonBox.addComponent(cancelButton, 0); 
			buttonBox.addSpacing(10);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			getContentPane().add(layoutBox, BorderLayout.CENTER); 
			getContentPane().add(buttonBox, BorderLayout.SOUTH);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack(); 
			setTitle("Advanced delay time analysis options");

			setLocationRelativeTo(null); 
		}
		
		catch (Exception e) {
			ErrorLogger.log(e); 
		}
	}	
	
	public void showDialog()
	{
		try {
			confirmed = false; 
			
			// Each lookup has its own silent catch. A failure loading the velocity does not stop
			// the method from being preselected, and a control whose lookup fails keeps its
			// previous content.
			try {
				double waterVelocity = project.getWaterVelocity(); 
				waterVelocityField.setText(Double.toString(waterVelocity));  				
			}
			
			catch (Exception ex) {}
			
			try {
				int theIndex = WaterBottomCorrection.toIndex(project.getWaterBottomMethod()); 
				waterRadioPanel.setSelectedIndex(theIndex); 				
			}
			
			catch (Exception ex) {}
	
			setVisible(true);
			requestFocus();
		}
		
		catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	public void onChange(Object sender, Object flag) 
	{
		
	}
	
	public void actionPerformed(ActionEvent e) {
		try {				
			if (e.getSource() == okButton) {
				// The method is written before the velocity is parsed. If parsing throws, the new
				// method is already stored, confirmed stays false and the dialog stays open.
				CorrectionType correction = WaterBottomCorrection.fromIndex(waterRadioPanel.getSelectedIndex());
				project.setWaterBottomMethod(correction); 
				
				double waterVelocity = NumberParser.parseDouble(waterVelocityField, 
						5000, 100, 12000); 
				
				project.setWaterVelocity(waterVelocity);

				confirmed = true; 
				dispose(); 
			}
			
			if (e.getSource() == cancelButton) {
				dispose(); 
				return; 
			}
			
		}

		catch (Exception ex) {
			ErrorLogger.log(ex); 
		}		
	}
	
	
}
