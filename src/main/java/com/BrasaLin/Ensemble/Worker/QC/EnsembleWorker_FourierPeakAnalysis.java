/*
 * Measures a frequency spike value for each trace and writes it into a trace header column, then
 * passes the ensemble through unchanged as its single output. processEnsemble gets the index of
 * the "FrequencySpike" column and copies each trace's samples into a reusable buffer. It hands
 * that buffer to the SpikeFilter and stores the float it returns in the trace's header row. The
 * panel is an empty vertical layout built lazily by getPanel, and action, parameter-change and
 * update events all route to refresh.
 */
package com.BrasaLin.Ensemble.Worker.QC;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.filter.SpikeFilter;
import com.PecosCore.util.ErrorLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class EnsembleWorker_FourierPeakAnalysis extends EnsembleWorker implements ParameterListener, ActionListener
{
    // ensemble QC measurement worker for doing a FFT spike analysis
    public EnsembleWorker_FourierPeakAnalysis()
    {
        try
        {
            name = "FourierPeak";
            description = "Frequency spike detection";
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
        return "EnsembleWorker_FourierPeakAnalysis";
    }
    
    /**
     * One analyzer instance serves every trace and every processEnsemble call; it is built once
     * with the argument 10.
     */
    protected SpikeFilter analyzer = new SpikeFilter(10);
    /**
     * Holds the last ensemble given to processEnsemble; hasOutput and getOutput read it, so no
     * output exists before the first call.
     */
    protected DataSet ensemble = null;
    /**
     * Scratch buffer shared across traces, so one array is allocated per distinct trace length
     * rather than per trace.
     */
    protected float[] samples = null;

    
    protected LinearLayoutWidget panel;
        
    protected void refresh()
    {
        
    }
    
    // handle action events
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try 
        {
            refresh();
        } catch (Exception ex) 
        {
            ErrorLogger.log(ex);
        }
    }

    public void onChanged(Object parameter) 
    {
        try 
        {
            refresh();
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
            // Until getPanel has built the panel there is nothing to refresh, so update returns
            // early.
            if (panel == null) return;
            refresh();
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
            // Built on the first request only; later calls return the same panel instance.
            if (panel == null) { panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
                
            }

            return panel;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            // Rethrown after logging so the caller also sees the failure.
            throw ex;
        }
    }
    
    
    protected void processEnsemble(DataSet data) throws Exception
    {
        try
        {
            // Stored before any trace is processed, so the ensemble is reported as output even if
            // the loop fails part way.
            ensemble = data;
            
            // make sure spike column exists
            int noiseColumn = data.getHeaderTable().addColumn("Trace", "FrequencySpike", DataType.Double);
            
            // process all traces
            for ( int i = 0; i<data.getTraceCount(); i++)
            {
                Trace trace = data.getTrace(i);
                
                // check trace has data
                if ( !trace.hasData()) continue;
                
                com.PecosCore.Data.TraceData dataTrace = trace.getData();
                
                // allocate temp array for samples
                if (samples == null) samples = new float[dataTrace.getSampleCount()];
                // Reallocates only when the trace length differs from the buffer: 1000-sample
                // traces followed by a 2000-sample trace cause one new array, and the 1000-sample
                // array is then dropped.
                if (samples.length != dataTrace.getSampleCount()) samples = new float[dataTrace.getSampleCount()];

                // extract data
                dataTrace.copySamples(samples);
                
                // do analysis
                float noiseLevel = analyzer.measurePeak(samples);

                // store spike value
                trace.getHeaderRow().setFloat(noiseColumn, noiseLevel);
            }
        }
        catch (Exception ex)
        {
            // Failures are not rethrown; success and errorMessage carry them, and traces processed
            // before the failure keep the values already written.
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
        // Output 0 exists only after an ensemble has been processed, and every other index reports
        // no output.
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
