/*
 * Modal progress window that runs one TraceProcessor pass over the project's pick data and closes
 * itself when that pass returns. The constructor starts a 100 ms Swing timer and then shows the
 * dialog, and since the dialog is application-modal, setVisible keeps the constructor from
 * returning until dispose. On the third timer tick the timer is stopped and process is called on
 * the event thread with this dialog as its ProgressListener. setProgress and setMessage repaint
 * immediately because normal repaints cannot run until that call returns.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Data.export.TraceProcessor;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;

public class ScanProgressDialog extends JDialog implements ProgressListener, ActionListener
{

    
    protected JProgressBar progressBar = new JProgressBar();
    protected JTextField messageField=new JTextField("");
    protected TraceProcessor scanner;
    /**
     * Guards against a second process call for this dialog.
     */
    protected boolean scanStarted=false;

    
    protected Timer pollTimer = new Timer(100, this);


    /** Creates a new instance of ScanProgressDialog */
    public ScanProgressDialog(TraceProcessor mainScanner, String title)
    {
        try
        {
            this.scanner=mainScanner;
            
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            

            layout.addComponent(messageField, 0);
            layout.addComponent(progressBar, 0);
            
            progressBar.setMinimum(0);
            progressBar.setMaximum(1000);

            getContentPane().add(layout, BorderLayout.CENTER); 
            
            // Started before setVisible, because the modal setVisible call does not return until
            // the dialog is disposed.
            pollTimer.start();

            setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            setSize(getSize().width + 300, getSize().height);
            setTitle(title);
            setLocationRelativeTo(null);
            // From here the constructor returns only after the scan has run and the dialog has
            // been disposed.
            setVisible(true);
            requestFocus();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void setProgress(double percent) {
    	try
    	{
            // Clamps to 0..99.99 and maps that onto 0..999 of the 1000 maximum; for example, 12.34
            // percent gives 123.
            percent=Math.min(Math.max(percent, 0), 99.99);
            progressBar.setValue((int)(percent*10));
            progressBar.paintImmediately(0, 0, 500, 30); 
   	    }
   	    catch(Exception e)
   	    {
   	    	ErrorLogger.log(e);
   	    }
   	 }
   


    public void setMessage(String message)
    { 
   	 
    	try
    	{
    		messageField.setText(message);
   	    	messageField.paintImmediately(0, 0, 500, 30); 
   		}
   	    catch(Exception e)
   	    {
   	    	ErrorLogger.log(e);
   	    }
   	 }
       
    /**
     * Counts timer ticks; at 100 ms per tick, the scan starts about 300 ms after the timer was
     * started.
     */
    protected int timerTicks=0;
    
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == pollTimer)
            {
                // On the third tick, run the scan once and close the dialog
            	System.out.println("e.getSource() == m_timer, m_timerCount = "+this.timerTicks);
            	timerTicks++;
                if (timerTicks >= 3)
                {
                    // Stop the timer
                    pollTimer.stop();
                    // Stopped and dropped before process runs, so no further ticks reach this
                    // handler during the long call.
                    pollTimer = null;
                    if (!this.scanStarted)
                    {
                    	this.scanStarted=true;
                    	
                        // Runs synchronously on the event thread; dispose follows only when
                        // process returns.
                        scanner.process(RefractionProject.getInstance().getPickStore().getPickData(), this);
                     	System.out.println("scanner completed?");
                    	// Close the progress dialog
                    	dispose();
                    }
                    else
                    {
                    	System.out.println("scanner done?");
                    	dispose();
                    }
                }
            }
        }
        catch (Exception ke)
        {
        	ErrorLogger.log(ke);
        }
    }   

}
