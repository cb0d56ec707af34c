package com.BrasaLin.Ensemble.Worker.Filter;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.filter.SpikeFilter;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Removes frequency spikes from each enabled trace independently with a SpikeFilter, writing the
 * result back into the input traces.
 */
public class EnsembleWorker_FrequencySpikeRemoval extends EnsembleWorker implements ParameterListener, ActionListener
{
	protected DataSet inputData=null;
	protected float[] buffer=null;
	protected SpikeFilter spikeFilter=new SpikeFilter(32); 
	
	protected LinearLayoutWidget panel;
	protected JTextField thresholdField;
	
	/**
	*	Constructor
	*/
	public EnsembleWorker_FrequencySpikeRemoval()
	{
	    try
	    {            
            // The short name and the description differ; both are kept as they are.
            m_name="BP";
	        m_descr="Frequency spike removal";
	        m_info="Filter";
    	    
    	    m_isQCWorker=true;
	    }
	    catch(Exception e)
	    {
	        ErrorLogger.log(e);
	    }  
	}
	
	/**
	*	Returns the name of the worker
	*	@return name
	*/
	@Override
	public String getTypeName()
	{
	    return "EnsembleWorker_FrequencySpikeRemoval";
	}
	
	/**
	*	Parameter modified
	*/
	public void onChanged(Object source)
	{
	    try
	    {
	        applyParameters(true);
	    }
	    catch(Exception e)
	    {
	        ErrorLogger.log(e);
	    }   
	}
	
	/**
	*	Text field action
	*/
	@Override
	public void actionPerformed(ActionEvent ae)
	{
	    try
	    {
	        applyParameters(true);
	    }
	    catch(Exception e)
	    {
	        ErrorLogger.log(e);
	    }   
	}
	
    /**
    *   Applies the parameters and optionally prompts a recalculation
    */
    protected void applyParameters(boolean promptRecalc)
    {
        try
        {
            // The threshold field exists only after getEditor(), so without the panel nothing is
            // saved or signalled.
            if(panel==null)
                return;
            // get the parameters
            float threshold=(float)NumberParser.parseDouble(thresholdField, 20.0, 10.0, 200.0);
            m_params.setDouble("Threshold",threshold);
                         
            if(promptRecalc)
            {
                // prompt a recalc
                notifyListeners(this,"Modified");
            }
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
        }
    }
	
	/**
	*	Saves the parameters without prompting a recalculation
	*/
	@Override
	public void saveParameters()
	{
	    try
	    {
	        if(panel==null)
	            return;
	        
	        applyParameters(false);
		}
	    catch(Exception e)
	    {
	        ErrorLogger.log(e);
	    }
	}
		    
	/**
	*	Returns true; the editor component is always available
	*/
	@Override
	public boolean hasEditor()
	{
	    return true;
	}
	
	/**
	*	Gets the editor component
	*	@return component
	*	@throws Exception
	*/
	@Override
	public JComponent getEditor() throws Exception
	{
	    try
	    {
    	    if(panel==null)
    	    {
    	        // build it
    	        panel=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);
    	        
                float threshold=(float)m_params.getDouble("Threshold",20.0);
                thresholdField=new JTextField(Float.toString(threshold));
	            thresholdField.addActionListener(this);
	            panel.addComponent(new JLabel("Threshold (>= 10)"),0);
	            panel.addComponent(thresholdField,0);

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
	
	/**
	*	Process all the traces
	*/
	public void process(DataSet ds) throws Exception
	{
	    try
	    {
	        inputData=ds;
	        
	        // Read from the stored parameters, not the widget, so processing works even if the
	        // editor was never opened.
	        float threshold=(float)m_params.getDouble("Threshold",20.0);
	        
		    // for each trace
		    for(int i=0;i<ds.size();i++)
		    {
			    // get the trace
			    Trace t=ds.getTrace(i);
			                
                // Disabled traces are skipped and keep their original samples.
                if(!t.isEnabled())
                    continue;
                                                
                com.PecosCore.Data.TraceData dataTrace=t.getTraceData();
			         
                // ensure it fits
		        if(buffer==null)
			        buffer=new float[dataTrace.getSampleCount()];
		    
		        // check length
		        if(buffer.length!=dataTrace.getSampleCount())
			        buffer=new float[dataTrace.getSampleCount()];
		    
	            // read it
	            dataTrace.getSamples(buffer);
	            
                // run it
                spikeFilter.apply(buffer,threshold);
			                     
			    // write it
			    dataTrace.setSamples(buffer,buffer.length);
            }
        }
	    catch(Exception e)
	    {
	        ErrorLogger.log(e);
	            
	        // An exception stops the loop. Traces already filtered stay changed and the worker
	        // reports failure.
	        m_success=false;
	        m_errorMessage=e.getMessage();
	    }    
    }
    
    // Data interface    
    /**
    *   Gets number of output datasets
    *   @return count
    */
    public int getOutputCount()
    {
        return 1;
    }
    
    /**
    *   True if a data set is available at the index
    *   @param index
    */
    public boolean hasOutput(int index) throws Exception
    {
        if(index==0)
            return inputData!=null;
        else
            return false;
    }
    
    /**
    *   Gets the name/description
    */
     public String getSetName(int index) throws Exception
    {
        if(index==0)
            return "Default";
        else
            return "ERROR";
    }
    
    /**
    *   Gets the data corresponding to the index
    */
    @Override
    public DataSet getData(int index) throws Exception
    {
        if(index==0)
            return inputData;
        else
            return null;
    }

	/**
	*	Disposes the worker
	*/
	public void dispose()
	{
	}
 }
