/*
 * Runs a notch filter over every enabled trace of a DataSet. A NotchFilter supplies the response
 * of a FirFilter, whose centre frequency, width and length come from parameters that the editor's
 * two sliders and length field store. process sets these once per call, then for each trace reads
 * the samples, sets the trace's own sample interval on the filter, filters the samples in place
 * and writes them back.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.filter.FirFilter;
import com.BrasaLin.filter.NotchFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class EnsembleWorker_NotchFilter extends EnsembleWorker implements ParameterListener, ActionListener
{	
	/**
	 * Shared by every trace of a call; its response is the notch below, linked once in the
	 * constructor.
	 */
	protected FirFilter filter=new FirFilter();
	/**
	 * Holds the notch centre and width; process updates it before any trace is filtered.
	 */
	protected NotchFilter notch=new NotchFilter();
	protected DataSet inputData=null;
	/**
	 * Reused between traces and reallocated only when the sample count changes.
	 */
	protected float[] buffer=null;
	
	protected LinearLayoutWidget panel;
	protected SliderWidget frequencySlider;
	protected SliderWidget widthSlider;
	
	protected JTextField lengthField;
	
	/**
	*	Constructor
	*/
	public EnsembleWorker_NotchFilter()
	{
	    try
	    {            
            m_name="BWLP";
	        m_descr="Notch filter";
	        m_info="Filter";
    	    
    	    // Linking the response here means later changes to the notch settings reach the filter
    	    // without linking again.
    	    filter.setResponse(notch);
    	    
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
	    return "EnsembleWorker_NotchFilter";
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
	*	Responds to the length field
	*/
	@Override
	public void actionPerformed(ActionEvent ae)
	{
	    try
	    {
	        // Only the length field triggers a recalculation here; slider changes arrive through
	        // onChanged instead.
	        if(ae.getSource()==lengthField)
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
            // get the length
            int length=NumberParser.parseInt(lengthField, 41, 11, 121);
            // The length is parsed as an integer with default 41, using the range the editor label
            // and process defaults rely on.
            m_params.setInt("Length",length);
            
            // get slider positions
            m_params.setDouble("Frequency",frequencySlider.getValue());
            // Slider values are stored as read, so fractional frequencies and widths are kept.
            m_params.setDouble("Width",widthSlider.getValue());
            
            // With false, as from saveParameters, values are stored without notifying listeners.
            if(promptRecalc)
                notifyListeners(this,"Modified");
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
	        // applyParameters reads the editor widgets, so there is nothing to save before
	        // getEditor has built them.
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
    	    // Built only once; later calls return the same panel and widgets.
    	    if(panel==null)
    	    {
    	        // build it
    	        panel=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);
    	        
    	        // frequency slider
    	        double frequency=m_params.getDouble("Frequency",60.0);
    	        // Centre frequency slider from 1 to 120, starting at the stored value or 60.
    	        frequencySlider=new SliderWidget(this,null,"Center frequency",SwingConstants.HORIZONTAL,frequency,1.0,120.0);
                frequencySlider.setFractional(true);
                LayoutHelper.applyLayout(frequencySlider, -1, null, true);
    	        panel.addComponent(frequencySlider,0);
    	        
    	        // width slider
    	        double width=m_params.getDouble("Width",2.0);
    	        // Notch width slider from 1 to 20, starting at the stored value or 2.
    	        widthSlider=new SliderWidget(this,null,"Notch width",SwingConstants.HORIZONTAL,width,1.0,20.0);
                widthSlider.setFractional(true);
                LayoutHelper.applyLayout(widthSlider, -1, null, true);
    	        panel.addComponent(widthSlider,0);
    	         
    	        // length textbox
    	        GridLayoutWidget edit=panel.addGrid(3,0);
    	        
    	        // The field shows the stored length or 41; the range is applied only when
    	        // applyParameters parses it.
    	        int length=m_params.getInt("Length",41);
    	        
 	            lengthField=new JTextField(Integer.toString(length));
	            lengthField.addActionListener(this);
	            edit.addRow(0,new JLabel("Filter length (samples)"),lengthField);
	            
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
	    // Any exception stops the loop, so traces after the failing one keep their unfiltered
	    // samples.
	    try
	    {
	        inputData=ds;
	        
	        // read parameters
	        int length=m_params.getInt("Length",41);
	        // Defaults match the editor, so processing before the editor is opened uses a 60
	        // centre, 2 width and 41 samples.
	        double frequency=m_params.getDouble("Frequency",60.0);
	        double width=m_params.getDouble("Width",2.0);
	    
	        // set
	        notch.setCenter((float)frequency);
            notch.setWidth((float)width);
            
            // Centre, width and length are set once before the loop, so all traces in one call use
            // the same settings.
            filter.setLength(length);
            
		    // for each trace
		    for(int i=0;i<ds.size();i++)
		    {
			    // get the trace
			    Trace t=ds.getTrace(i);
			                
                // Disabled traces are skipped and keep their samples unchanged.
                if(!t.isEnabled())
                    continue;
                                                
                // Each trace is read and written through its own trace data.
                com.PecosCore.Data.TraceData dataTrace=t.getTraceData();
			         
                // ensure it fits
		        if(buffer==null)
			        buffer=new float[dataTrace.getSampleCount()];
		    
		        // check length
		        if(buffer.length!=dataTrace.getSampleCount())
			        buffer=new float[dataTrace.getSampleCount()];
		    
	            // read it
	            dataTrace.getSamples(buffer);
	            
	            // filter it
	            filter.setSampleInterval(dataTrace.getSampleInterval());
			 	                     
			    // The sample interval is set per trace before filtering, so traces with different
			    // intervals each get the notch at the same frequency.
			    filter.filter(buffer,buffer.length);
			 
			    // write it
			    dataTrace.setSamples(buffer,buffer.length);
            }
        }
	    catch(Exception e)
	    {
	        ErrorLogger.log(e);
	            
	        // A failure marks the run as unsuccessful and keeps the exception message for the
	        // caller.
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
        // No output exists until process has run once.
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
        // Returns the same DataSet object given to process; any other index gives null.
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
