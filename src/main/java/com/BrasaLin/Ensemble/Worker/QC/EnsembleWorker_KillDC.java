/*
 * Flags traces that hold only DC content by delegating detection to EnsembleUtil.markDcTraces,
 * with a kill switch and a maximum DC length in milliseconds. The two parameters, "Kill" and
 * "Window", live in the inherited parameter store. getPanel builds a check box and a text field
 * seeded from them, and each action, parameter change or update copies the widget values back
 * through saveParams. processEnsemble reads the stored values (defaults true and 150), rejects
 * windows shorter than 4 in magnitude and passes the ensemble through as its single output.
 */
package com.BrasaLin.Ensemble.Worker.QC;

import com.PecosCore.Data.SpectrumAnalyzer;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class EnsembleWorker_KillDC extends EnsembleWorker implements ParameterListener, ActionListener
{
    // ensemble utility for killing DC only traces
    public EnsembleWorker_KillDC()
    {
        try
        {
            name = "DCKILL";
            description = "DC measurement";
            category = "Trace noise measurement";
            enabled = true;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
    @Override
    public String getClassName()
    {
        return "EnsembleWorker_KillDC";
    }
    
    /**
     * Constructed here, but processEnsemble in this class never calls it.
     */
    protected SpectrumAnalyzer dcRemover = new SpectrumAnalyzer();
    protected DataSet ensemble = null;
    /**
     * Declared here, but no method in this class reads or writes it.
     */
    protected float[] samples = null;

    
    protected LinearLayoutWidget panel;
    protected JCheckBox killCheckBox;
    protected JTextField windowField;
        
    // params from dialog
    protected void saveParams(boolean dispatch)
    {
        try
        {
            // The widgets exist only after getPanel, so without this guard the reads below would
            // fail on null fields.
            if (panel == null) return;
            
            // The text is parsed with the numeric arguments 150, 50 and 1000000000; the 150
            // matches the Window default used in getPanel and processEnsemble.
            parameters.setDouble("Window", NumberParser.parseDouble(windowField, 150, 50, 1000000000));
            parameters.setBoolean("Kill", killCheckBox.isSelected());
            
            // User events pass true and update passes false, so update stores the widget values
            // without announcing a modification.
            if (dispatch) notifyChange(this, "Modified");
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
    // handle action events
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try 
        {
            saveParams(true);
        } catch (Exception ex) 
        {
            ErrorLogger.log(ex);
        }
    }

    public void onChanged(Object parameter) 
    {
        try 
        {
            saveParams(true);
        } catch (Exception ex) 
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void update() 
    {
        try 
        {
            if (panel == null) return;
            saveParams(false);
        } catch (Exception ex) 
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean hasPanel()
    {
        return true;
    }
    
    @Override
    public JComponent getPanel() throws Exception
    {
        try
        {
            // The widgets are created once, seeded from the stored parameters; later calls return
            // the same panel.
            if (panel == null) { panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

                // kill DC traces option
                boolean doKill = parameters.getBoolean("Kill", true);
                killCheckBox = new JCheckBox("Kill DC traces");
                killCheckBox.setSelected(doKill);
                // The worker listens to its own check box, so toggling it runs saveParams(true)
                // and stores the new state immediately.
                killCheckBox.addActionListener(this);
                panel.addComponent(killCheckBox, 0);
                
                // window length
                double windowLength = parameters.getDouble("Window", 150.0);
                windowField = panel.addTextField("Max DC length (ms)", Double.toString(windowLength), this);
                // Pressing Enter in the field also runs saveParams(true); the same listener was
                // passed to addTextField.
                windowField.addActionListener(this);
                panel.addSpacing(10);
            }

            return panel;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    /**
     * Helper that performs the actual DC detection and marking for processEnsemble.
     */
    protected EnsembleUtil killProcessor = new EnsembleUtil();
    
    protected void processEnsemble(DataSet data) throws Exception
    {
        try
        {
            // Set before validation, so even a rejected window leaves the ensemble available as
            // output.
            ensemble = data;
            
            double windowLength = parameters.getDouble("Window", 150.0);
            boolean killTraces = parameters.getBoolean("Kill", true);
            
            // The absolute value is tested, so -3 is rejected as too short while -10 passes
            // through to markDcTraces unchanged.
            if (Math.abs(windowLength) < 4) { this.success = false; this.errorMessage = "Window too short"; return; }

            // The kill flag and window length pass through unchanged; all marking of traces
            // happens inside EnsembleUtil.
            killProcessor.markDcTraces(data, killTraces, windowLength);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            this.success = false;
            this.errorMessage = ex.getMessage();
        }
    }
    
    public int getOutputCount() 
    {
        return 1;
    }
    
    public boolean hasOutput(int output) throws Exception
    {
        // Output exists only once processEnsemble has stored an ensemble.
        if (output == 0) return (ensemble != null);
        else return false;
    }
    
    public String getOutputName(int output) throws Exception
    {
        if (output == 0) return "Default";
        else return "ERROR";
    }
    
     @Override
    public DataSet getOutput(int output) throws Exception
    {
        if (output == 0) return ensemble;
        else return null;
    }

    public void reset() 
    {
        
    }


    
}
