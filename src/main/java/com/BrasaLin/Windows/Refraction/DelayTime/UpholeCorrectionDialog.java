/*
 * Presents a modal choice of uphole correction method and stores the choice on the shared
 * refraction project. The radio buttons are built from the first three UpholeMode values in
 * declaration order, and UpholeCorrector's modeToInt and modeFromInt translate between those
 * indexes and modes. showDialog preselects the project's current mode and blocks while the dialog
 * is open; confirmed ends up true only if Okay was pressed.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.UpholeCorrector;
import com.BrasaLin.refraction.UpholeCorrector.UpholeMode;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class UpholeCorrectionDialog extends JDialog implements ChangeListener2, ActionListener 
{
	protected RefractionProject project; 
	
	protected RadioPanel upholeRadioPanel; 

	protected JButton okButton = new JButton("Okay"); 
	protected JButton cancelButton = new JButton("Cancel"); 
	
	/**
	 * Reset on every showDialog, so a caller can read it after showDialog returns to learn whether
	 * the mode was stored.
	 */
	public boolean confirmed = false; 
	
	public UpholeCorrectionDialog() 
	{
		try {
			project = RefractionProject.getInstance(); 
			
			getContentPane().setLayout(new BorderLayout()); 

			LinearLayoutWidget layoutBox = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null); 
			
			upholeRadioPanel = new RadioPanel(LinearLayoutWidget.Orientation.Vertical, "Uphole correction method", 
					UpholeMode.values()[0].Description, UpholeMode.values()[1].Description, 
					UpholeMode.values()[2].Description); 

			layoutBox.addComponent(upholeRadioPanel, 0); 

			LinearLayoutWidget buttonBox =  new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null); 
			buttonBox.addComponent(okButton, 0); 
			buttonBox.addComponent(cancelButton, 0); 
			buttonBox.addSpacing(10);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			getContentPane().add(layoutBox, BorderLayout.CENTER); 
			getContentPane().add(buttonBox, BorderLayout.SOUTH);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing with the window button only hides the dialog; confirmed stays false and the
			// project is left unchanged.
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
			
			// A failure to map the current mode is ignored, and the radio panel keeps its previous
			// selection.
			try {
				int theIndex = UpholeCorrector.modeToInt(project.getUpholeMethod()); 
				upholeRadioPanel.setSelectedIndex(theIndex);  				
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
	
	public void actionPerformed(ActionEvent e) 
	{
		try {				
			if (e.getSource() == okButton) {
				// The mode is stored before confirmed is set, and dispose then ends the modal wait
				// in showDialog.
				UpholeMode theMode = UpholeCorrector.modeFromInt(upholeRadioPanel.getSelectedIndex()); 
				project.setUpholeMethod(theMode); 
				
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
