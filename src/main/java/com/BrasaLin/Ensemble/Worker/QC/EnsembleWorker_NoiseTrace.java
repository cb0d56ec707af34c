/*
 * Measures a noise level for every trace, optionally flags noisy and DC-only traces, and merges
 * those flags into an existing "Killed" header column. The parameters Window, CutOff, Kill, KillDC
 * and WindowDC sit in the inherited store. getPanel builds a slider, two check boxes and two text
 * fields from them, and saveParams writes the widget values back. The setter methods write
 * parameters directly, without touching the widgets. processEnsemble first stores each trace's
 * scaled noise estimate and noisy flag, then lets EnsembleUtil mark DC traces, and only then
 * combines the flags, so the Killed pass depends on both earlier passes.
 */
package com.BrasaLin.Ensemble.Worker.QC;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.SpectrumAnalyzer;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class EnsembleWorker_NoiseTrace extends EnsembleWorker implements ParameterListener, ActionListener
{
    // ensemble QC measurement worker estimating trace noise over a sliding window
    public EnsembleWorker_NoiseTrace()
    {
        try
        {
            name = "NOISE";
            description = "Trace noise level measure";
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
        return "EnsembleWorker_NoiseTrace";
    }
    
    /**
     * Shared estimator, reused for every trace in every run.
     */
    protected SpectrumAnalyzer noiseEstimator = new SpectrumAnalyzer();
    protected DataSet ensemble = null;
    /**
     * Reused sample buffer, reallocated only when a trace's sample count differs from its length.
     */
    protected float[] samples = null;

    
    protected LinearLayoutWidget panel;
    protected SliderWidget windowSlider;
    protected JCheckBox killCheckBox;
    protected JTextField cutoffField;
    
    protected JCheckBox killDcCheckBox;
    protected JTextField windowDcField;
        
    // params from dialog
    protected void saveParams(boolean dispatch)
    {
        try 
        {
            // The widget fields are read without a null check, so this needs getPanel to have run
            // first; update guards with its panel check, and the event callbacks come only from
            // widgets that already exist.
            this.parameters.setDouble("Window", windowSlider.getValue());
            
            // The cutoff is parsed with the arguments 10.0, 0.01 and 100.0, in line with the "0 <
            // cutoff < 100" label shown beside the field.
            double cutOff = NumberParser.parseDouble(cutoffField, 10.0, 0.01, 100.0);
            this.parameters.setDouble("CutOff", cutOff);
            this.parameters.setBoolean("Kill", killCheckBox.isSelected());

            this.parameters.setBoolean("KillDC", killDcCheckBox.isSelected());

            double dcWindow = NumberParser.parseDouble(windowDcField, 100.0, 10.0, 3000.0);
            this.parameters.setDouble("WindowDC", dcWindow);
            
            // Only user-driven calls announce a modification; update passes false.
            if (dispatch) this.notifyChange(this, "Modified");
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
            // The whole widget tree is built once; repeated calls return the same panel and its
            // already-wired listeners.
            if (panel == null) { panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

                double windowLength = this.parameters.getDouble("Window", 100.0);
                // The slider starts at the stored Window value, or 100 when none is stored, and
                // reports changes through this worker as its listener.
                windowSlider = new SliderWidget(this, null, "Window length, milliseconds", 0, windowLength, 12, 2000);
                windowSlider.setShowValue(false);
                LayoutHelper.applyLayout(windowSlider, -1, null, true);
                panel.addComponent(windowSlider, 0);
                
                // The noisy-trace controls sit in their own titled sub-panel, and the DC controls
                // go in a second one below it.
                LinearLayoutWidget killPanel = panel.addVerticalPanel(0, "Kill traces above threshold", 0);
                
                // kill noisy traces option
                boolean doKill = this.parameters.getBoolean("Kill", true);
                killCheckBox = new JCheckBox("Kill noisy traces");
                killCheckBox.setSelected(doKill);
                killCheckBox.addActionListener(this);
                killPanel.addComponent(killCheckBox, 0);
                
                // cutoff value
                double cutOff = parameters.getDouble("CutOff", 10.0);
                // Registered with this worker as listener, so cutoff edits reach saveParams
                // through the same callbacks.
                cutoffField = killPanel.addTextField("Cutoff (0 < cutoff < 100)", Double.toString(cutOff), this);


                LinearLayoutWidget dcPanel = panel.addVerticalPanel(0, "Additional DC bias options", 0);
                
                // kill dc traces option
                boolean doKillDc = this.parameters.getBoolean("KillDC", true);
                killDcCheckBox = new JCheckBox("Kill DC traces");
                killDcCheckBox.setSelected(doKillDc);
                killDcCheckBox.addActionListener(this);
                dcPanel.addComponent(killDcCheckBox, 0);
                
                // window length param
                double windowDc = parameters.getDouble("WindowDC", 150.0);
                windowDcField = dcPanel.addTextField("Max DC length (ms)", Double.toString(windowDc), this);
                windowDcField.addActionListener(this);
                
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
    
    // set params
    public void setWindowLength(double length)
    {
        try
        {
            // Writes the parameter store only; once a panel exists, the next update or widget
            // event overwrites this value with the slider's current value.
            this.parameters.setDouble("Window", length);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
    public void setCutOff(double cutOff)
    {
        try
        {
            this.parameters.setDouble("CutOff", cutOff);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    public void setKillNoisy(boolean kill)
    {
        try
        {
            this.parameters.setBoolean("Kill", kill);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
    public void setKillDc(boolean kill)
    {
        try
        {
            this.parameters.setBoolean("KillDC", kill);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
    
    
    /**
     * Helper that marks DC-only traces after the noise pass.
     */
    protected EnsembleUtil dcKiller = new EnsembleUtil();
    
    protected void processEnsemble(DataSet data) throws Exception
    {
        try
        {
            // Set before validation, so the ensemble is still returned as output when the window
            // is rejected.
            ensemble = data;
            
            double windowLength = this.parameters.getDouble("Window", 100.0);
            double cutOff = this.parameters.getDouble("CutOff", 10.0);
            boolean killTraces = this.parameters.getBoolean("Kill", true);

            
            // The absolute value is compared, so 3 and -3 are both rejected, while a negative
            // value of 4 or more continues into the loop.
            if (Math.abs(windowLength) < 4) { this.success = false; this.errorMessage = "Window too short"; return; }

            
            // make sure noise column exists
            int noiseColumn = data.getHeaderTable().addColumn("Trace", "NoiseLevel", DataType.Double);
            
            // process all traces
            for ( int i = 0; i<data.getTraceCount(); i++)
            {
                Trace trace = data.getTrace(i);
                
                // check trace has data
                if ( !trace.hasData()) continue;
                
                com.PecosCore.Data.TraceData dataTrace = trace.getData();
                
                // allocate temp array for samples
                if (samples == null) samples = new float[dataTrace.getSampleCount()];
                if (samples.length != dataTrace.getSampleCount()) samples = new float[dataTrace.getSampleCount()];

                // extract data
                dataTrace.copySamples(samples);
                
                // window length in samples
                int window = (int) (windowLength / dataTrace.getSampleInterval());
                // The estimate is scaled by 100 before storage and comparison, so an estimate of
                // 0.12 becomes 12.0, which exceeds the default cutoff of 10.
                float noiseLevel = 100.0f * noiseEstimator.estimateNoise(samples, window);

                // store noise level
                trace.getHeaderRow().setFloat(noiseColumn, noiseLevel);
                
                // now store flag for killed trace
                trace.noisy = false;
                // The flag is reset for every trace that has data, so a trace flagged on an
                // earlier run is cleared when its level drops or Kill is off; traces skipped for
                // having no data keep whatever flag they had.
                if (killTraces && noiseLevel > cutOff) trace.noisy = true;
            }
            
            // now apply DC killer if set
            double dcWindow = this.parameters.getDouble("WindowDC", 150.0);
            boolean doDc = this.parameters.getBoolean("KillDC", true);
            // Runs after every noise flag is set and is called even when KillDC is off, with doDc
            // passed through for EnsembleUtil to handle.
            dcKiller.markDcTraces(data, doDc, dcWindow);
            
            // finally kill traces to flag
            if ( !(data.getHeaderTable().hasColumn("Trace", "Killed")) ) return;
            int killColumn = data.getHeaderTable().getColumnIndex("Trace", "Killed");
            for ( int i = 0; i<data.getTraceCount(); i++)
            {
                Trace trace = data.getTrace(i);
                // The existing Killed value is the starting point and is only ORed with flags, so
                // this pass can set a kill but never clear one; a trace already marked stays
                // killed even when it is quiet.
                boolean kill = trace.getHeaderRow().getBoolean(killColumn);
                if (killTraces) kill = kill || trace.noisy;
                // dcOnly is consulted only when KillDC is on, so DC marks left on traces are
                // ignored when the option is off.
                if (doDc) kill = kill || trace.dcOnly;
                
                trace.getHeaderRow().setCellBoolean(killColumn, kill);
            }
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
        // Output 0 is available only after processEnsemble has stored an ensemble, and every other
        // index reports none.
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
