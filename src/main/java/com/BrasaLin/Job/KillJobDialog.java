/*
 * Modal confirmation dialog for killing one job, with the job title and creation date in its
 * window title. The Kill Job and Cancel buttons set confirmed and dispose the window. Because the
 * dialog is application-modal, showDialog blocks inside setVisible until it closes, so isConfirmed
 * can be read straight afterwards.
 */
package com.BrasaLin.Job;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;

public class KillJobDialog extends JDialog implements ChangeListener2, ActionListener, ItemListener {

    LinearLayoutWidget infoPanel;
    LinearLayoutWidget buttonPanel;
    String jobKey;
    JButton killButton;
    JButton cancelButton;
    /**
     * Stays false when the window is closed without pressing a button, since closing only hides
     * it.
     */
    boolean confirmed = false;
    
	public KillJobDialog(String jobTitle, Date createDate, String jobKey) 
	{
		try 
		{

		this.jobKey = jobKey;
		this.getContentPane().setLayout(new BorderLayout());
		this.setModalityType(ModalityType.APPLICATION_MODAL);
		this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		this.setSize(800,300);
		this.setLocationRelativeTo(null);
		// A null createDate throws here; the error is logged and the panels and buttons are never
		// added.
		this.setTitle("Kill Job ?" + " : " + jobTitle + " created on : " + createDate.toString() );
    	
    	infoPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);
    	
		buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null); 
		killButton = buttonPanel.addButton("Kill Job", this, 0);
		cancelButton = buttonPanel.addButton("Cancel", this, 0);
    	
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		this.getContentPane().add(infoPanel,BorderLayout.NORTH  );
    	
		}
		catch(Exception err) 
		{
			ErrorLogger.logError(err);
		}
		
	}	
	
	
	public boolean isConfirmed() 
	{
		return confirmed;
	}

	
	public void showDialog() 
	{
		try 
		{
			// Blocks until the dialog is disposed or hidden, because of the modality set in the
			// constructor.
			setVisible(true);
			requestFocus();
		}
		catch(Exception err)
		{
			ErrorLogger.logError(err);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		{
			try 
			{

				if(e.getSource() == killButton)
				{
					confirmed = true;
					this.dispose();
				}
				if (e.getSource() == cancelButton) 
				{
					confirmed = false;
					this.dispose();
				}

			}
			catch(Exception err) 
			{
				ErrorLogger.logError(err);
			}

		}
		
	}

	public void onChange(Object object, Object key) {
		
	}


	@Override
	public void itemStateChanged(ItemEvent e) {
		
	}
}
