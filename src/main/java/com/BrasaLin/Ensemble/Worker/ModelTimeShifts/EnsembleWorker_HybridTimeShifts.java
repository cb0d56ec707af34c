package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Applies time shifts from the project's hybrid GLI model to an ensemble.
 */
public class EnsembleWorker_HybridTimeShifts extends EnsembleWorker
        implements ParameterListener, ActionListener 
{

    public EnsembleWorker_HybridTimeShifts()
    {
        try
        {
            // Things all EnsembleWorkers need to have set
            editedHeader = "DT";							// Edits the DT trace header
            displayName ="Apply hybrid GLI model shifts";      				//  Text that appears in the scroller window
            groupName = "Model/analysis time shifts";
            replaceInScroller = true;						// Replace an instance of this class in the scroller with new parameters
            applyHeadersNonContiguous = true;						// Apply headers when adding to non-contiguous dataset

        }
        catch (Exception exception)
        {
            ErrorLogger.log(exception);
        }
    }

    @Override
    public String getWorkerName()
    {
        return "EnsembleWorker_HybridTimeShifts";
    }

   
    

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            // Every checkbox change saves all four states before listeners hear "Modified".
            saveParameters();
            notifyListeners(this, "Modified");
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }        
    }


    @Override
    public void onChanged( Object source ) {
        // Does nothing.
    }

    
    // -------------------------------------------------------------------------
    // Save the checkbox states to the parameters
    // -------------------------------------------------------------------------
    @Override
    public void saveParameters()
    {
        try
        {
            // Make sure we have a panel
            if (panel == null)
                return;
            
            
            // The key names differ from the box labels: ApplyVelocities holds the refractor travel
            // time box. These four keys must match those read in getParameterWidget and
            // performWork.
            params.setBoolean("ApplyVelocities", velocitiesBox.isSelected());
            params.setBoolean("ApplyResidual", residualBox.isSelected());
            params.setBoolean("ApplyDelayTimes", delayTimesBox.isSelected());
            params.setBoolean("ApplyUphole", upholeBox.isSelected());
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }
    
    
    @Override
    public boolean hasParameterPanel()
    {
        return true;
    }
    
    protected JCheckBox velocitiesBox;
    protected JCheckBox delayTimesBox;
    protected JCheckBox residualBox;
    protected JCheckBox upholeBox;


    /**
     * Builds the parameter panel for this worker.
     * @throws Exception
     */
    @Override
    public JComponent getParameterWidget() throws Exception
    {
        try
        {
            if (panel == null)
            {
            	
                panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
                

                // info
                JLabel label = new JLabel("<HTML>Traces not assigned to a branch will be given interpolated values</HTML>");
                panel.addComponent(label, 0);
                panel.addSpacing(15);
                JLabel label2 = new JLabel("<HTML><font color=\"red\">If no traces in the selected group are assigned to a branch "
                		+ "then no shifts will be applied. </font></HTML>");
                panel.addComponent(label2, 0);  
                panel.addSpacing(15);  
                
            	// active terms
            	boolean applyDelays = params.getBoolean("ApplyDelayTimes", true);
            	boolean applyResidual = params.getBoolean("ApplyResidual", true);
            	boolean applyT0 = params.getBoolean("ApplyVelocities", true);
            	boolean applyUphole = params.getBoolean("ApplyUphole", true);

            	velocitiesBox = new JCheckBox("Apply refractor travel time");
                delayTimesBox = new JCheckBox("Apply computed \"delay times\"");
                residualBox = new JCheckBox("Apply residual (high frequency) terms");
            	upholeBox = new JCheckBox("Apply uphole correction term");
            	
            	
            	velocitiesBox.setSelected(applyT0); 
            	delayTimesBox.setSelected(applyDelays);
            	upholeBox.setSelected(applyUphole);
            	residualBox.setSelected(applyResidual);
            	
            	
            	panel.addComponent(velocitiesBox, 0);
            	panel.addComponent(delayTimesBox, 0);
            	panel.addComponent(residualBox, 0);
            	panel.addComponent(upholeBox, 0);
            	
            	// Checkbox action events fire on user clicks, not on the setSelected calls above,
            	// so restoring the states does not trigger a save.
            	velocitiesBox.addActionListener(this);
            	delayTimesBox.addActionListener(this);
            	upholeBox.addActionListener(this);
            	residualBox.addActionListener(this);
            	
            	
            	panel.addSpacing(10);
            	
            }
            
            return panel;
            
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);         
            throw e;
        }        
    }
    
        
    protected void performWork(DataSet input) throws Exception
    {

        try
        {
            ensemble = input;

            // With no open project the ensemble is still stored as output, but no shift is
            // applied.
            if (!RefractionProject.getInstance().isOpen())
            {
                return;		// Skip everything	
            }

            // The flags are passed in the order delays, refractor time, uphole, residual, which
            // differs from the checkbox order; the call must keep this order.
            boolean applyDelays = params.getBoolean("ApplyDelayTimes", true);
            boolean applyT0 = params.getBoolean("ApplyVelocities", true);
            boolean applyUphole = params.getBoolean("ApplyUphole", true);
            boolean applyResidual = params.getBoolean("ApplyResidual", true);
            
            // set the trace headers with the time shifts.
            RefractionProject.getInstance().getHybridVersionModel().applyCorrections(
            		input,
            		applyDelays, 
            		applyT0,
            		applyUphole,
            		applyResidual
            		);
      
        }
        catch (Exception e)
        {
            // Any exception marks the ensemble as not passed with the exception message.
            ErrorLogger.log(e); 
            passed = false;
            statusMessage = e.getMessage(); 
        }

      
    }    
    
    
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // Support for multiple output traces (none implemented)
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public void reset() {}
    
    public int getOutputCount() { return 1; }
    
    public boolean isAvailable(int i) throws Exception
    {
        if (i == 0)
        {
            // Output 0 exists once performWork has run, even if the project was closed and nothing
            // was shifted.
            return (ensemble != null);
        }
        else return false;
    }
    
    public String getOutputName(int i) throws Exception
    {
        if (i == 0)
            return "Default";
        else
            return "ERROR";
    }
    
    @Override
    public DataSet getOutput(int i) throws Exception
    {
        if (i == 0)
        {
            return ensemble;
        }
        else 
            return null;
    }
    
    /**
     * Holds the last input given to performWork and is returned as output 0.
     */
    protected DataSet ensemble = null;
    
    protected float[] timeShifts = null;

    // Parameter panel
    protected LinearLayoutWidget panel;
}
