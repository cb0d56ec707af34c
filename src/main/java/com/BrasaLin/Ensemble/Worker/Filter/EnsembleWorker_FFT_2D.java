/*
 * Applies a two-dimensional Fourier filter to a time window of the traces in each receiver group.
 * process reads the stored parameters, groups the input by Receiver and LineNumber, and sorts each
 * group. For each group of at least five traces it calls resampleWindows, which resamples every
 * trace's window onto a 4 ms grid and zeroes windows whose noise estimate is above the cutoff.
 * When every trace in the group was read, the windows go through a forward transform, a cutoff on
 * both axes and an inverse transform, and writeFilteredTraces puts the filtered window back into
 * the trace samples. The traces list, processedCount and the window fields are shared between
 * these calls, so they must run in that order within one process call.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.PecosCore.Data.SpectrumAnalyzer;
import com.PecosCore.Data.interpolation.Interpolator;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.dsp.FourierTransform;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.Seismic.EnsembleCollection;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorker_FourierPeakAnalysis;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class EnsembleWorker_FFT_2D extends EnsembleWorker implements ParameterListener, ActionListener, ItemListener
{	
 	EnsembleWorker_FourierPeakAnalysis peakAnalysis=new EnsembleWorker_FourierPeakAnalysis();
	
	/**
	 * Working state for one trace position in the ensemble being filtered; resampleWindows resets
	 * it for each ensemble and writeFilteredTraces reads it back.
	 */
	protected class TraceState
	{
	    public boolean processed=false;
	    public float step;
	    public float start;
	    public float noiseLevel;
	    public float gain;
	    public float weight=1;	    
	    public float scale=1;	    
	    /**
	     * Loaded twice per ensemble: first with the raw trace samples to build the window, then
	     * with the filtered window to map it back onto the trace's own sample times.
	     */
	    public Interpolator interpolator=new Interpolator();
	    /**
	     * Filtered window on a 4 ms grid starting at time0, kept at windowSamples values; the
	     * transform reads it and writes its output back into it.
	     */
	    public float[] windowData;
	}
	
	protected FourierTransform fft=new FourierTransform();
	protected SpectrumAnalyzer noiseEstimator=new SpectrumAnalyzer();
	/**
	 * Indexed by position in the current ensemble, so entry i belongs to trace i after sorting;
	 * the list only grows and is reused for every ensemble.
	 */
	protected ArrayList<TraceState> traces=new ArrayList<TraceState>();
	
	protected DataSet inputData=null;
	/**
	 * Reused between traces and reallocated only when the sample count changes.
	 */
	protected float[] outputBuffer=null;
	
	protected LinearLayoutWidget panel;
	protected SliderWidget traceSlider;
	protected SliderWidget timeSlider;
	protected JTextField noiseWindowField;
	protected JTextField noiseCutoffField;
	protected JTextField time0Field;
	protected JTextField windowField;	
	
	/**
	*	Constructor
	*/
	public EnsembleWorker_FFT_2D()
	{
	    try
	    {
	        // Marks the worker as two-dimensional, since the filter works across traces as well as
	        // along time.
	        m_is2D = true;               
      
            m_name="FFT2D";
	        m_descr="2D FFT";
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
	    return "EnsembleWorker_FFT_2D";
	}
	
	/**
	*	Parameter modified
	*/
	public void onChanged(Object source)
	{
	    try
	    {
	        // Every parameter change stores the values and asks for a recalculation.
	        applyParameters(true);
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
	        // applyParameters reads the editor widgets, so there is nothing to save until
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
    	    if(panel==null)
    	    {
    	        // The editor is built only once; later calls return the same panel, so the widgets
    	        // keep their current values.
    	        panel=LinearLayoutWidget.create(0,null);    
    	        
    	        // The project is refreshed before the widgets are created.
    	        RefractionProject.getInstance().refreshAll();
    	        
    	        JLabel label=new JLabel("<HTML>This process requires moveout (linear, trend, tomo, etc). <br> It works by first sorting the traces using (Receiver,LineNumber) and (Receiver,PointNumber).</HTML>");
    	        label.setForeground(Color.blue);
    	        label.setBorder(BorderFactory.createRaisedBevelBorder());
    	        panel.addComponent(label,0);
    	        
    	        //////////////////////////////////////////
    	        // slider where you adjust the kr cutoff
    	        // restore previous value
    	        int krSliderPos=(int)m_params.getDouble("m_slider_trace",20.0);
    	        // The stored cutoff is cast to int, so a stored 20.7 becomes 20; the slider ranges
    	        // from 1 to 99 in whole steps.
    	        traceSlider=new SliderWidget(this,null,"Wavenumber cutoff, trace axis ( between 1 and 99)",SwingConstants.HORIZONTAL,krSliderPos,1.0,99.0);
    	        traceSlider.setFractional(false);
    	        LayoutHelper.applyLayout(traceSlider, 0, null, true);
    	        panel.addComponent(traceSlider,0);
    	        
     	        //////////////////////////////////////////
    	        // slider where you adjust the kt cutoff
    	        // restore previous value
    	        int ktSliderPos=(int)m_params.getDouble("m_slider_time",20.0);
    	        timeSlider=new SliderWidget(this,null,"Wavenumber cutoff, time axis ( between 1 and 99)",SwingConstants.HORIZONTAL,ktSliderPos,1.0,99.0);
    	        timeSlider.setFractional(false);
    	        LayoutHelper.applyLayout(timeSlider, 0, null, true);
    	        panel.addComponent(timeSlider,0);
    	        
    	        // parameters
    	        GridLayoutWidget paramPanel=panel.addGrid(3,0);
    	        
    	        // start time
    	        int yp=0;
    	        
    	        // The stored start time is clamped, so a value below -2000 ms shows as -2000 and
    	        // one above 0 shows as 0.
    	        double time0Value=m_params.getClamped("m_text_time0",-300.0,-2000.0,0.0);
    	        time0Field=new JTextField(Double.toString(time0Value));
    	        time0Field.addActionListener(this);
    	        paramPanel.addCell(new JLabel("Window time (ms)"),yp,0);
    	        paramPanel.addCell(time0Field,yp++,1,0.0,10.0,1,1);
    	        
    	        // window length
    	        double windowValue=m_params.getClamped("m_text_window",500.0,200.0,2000.0);
    	        windowField=new JTextField(Double.toString(windowValue));
    	        windowField.addActionListener(this);
    	        paramPanel.addCell(new JLabel("Window length (ms)"),yp,0);
    	        paramPanel.addCell(windowField,yp++,1,0.0,10.0,1,1);
    	          	        
    	        // noise window
    	        double noiseWindowValue=m_params.getClamped("m_text_noise_window",200.0,50.0,2000.0);
    	        noiseWindowField=new JTextField(Double.toString(noiseWindowValue));
    	        noiseWindowField.addActionListener(this);
    	        paramPanel.addCell(new JLabel("Noise analysis window (ms)"),yp,0);
    	        paramPanel.addCell(noiseWindowField,yp++,1,0.0,10.0,1,1);
    	         	        
    	        // noise cutoff
    	        double noiseCutoffValue=m_params.getClamped("m_text_noise_cutoff",0.7,0.01,0.99);
    	        noiseCutoffField=new JTextField(Double.toString(noiseCutoffValue));
    	        noiseCutoffField.addActionListener(this);
    	        paramPanel.addCell(new JLabel("Noise cutoff (between 0 and 1"),yp,0);
    	        paramPanel.addCell(noiseCutoffField,yp++,1,0.0,10.0,1,1);
    	    	     	        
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
	*	Applies the parameters and optionally prompts a recalculation
	*/
    protected void applyParameters(boolean promptRecalc)
    {
        try
        {
            // save slider value
            m_params.setDouble("m_slider_time",timeSlider.getValue());
            m_params.setDouble("m_slider_trace",traceSlider.getValue()); 
            
            // start time
            double time0Value=NumberParser.parseDouble(time0Field,-300.0,-2000.0,0.0);
            m_params.setDouble("m_text_time0",time0Value);
       
             // window length
             double windowValue=NumberParser.parseDouble(windowField,500.0,200.0,2000.0);
            m_params.setDouble("m_text_window",windowValue);
           
             // noise window
             double noiseWindowValue=NumberParser.parseDouble(noiseWindowField,200.0,50.0,2000.0);
             m_params.setDouble("m_text_noise_window",noiseWindowValue);
                    
             // noise cutoff
             double noiseCutoffValue=NumberParser.parseDouble(noiseCutoffField,0.2,0.01,0.99);
             m_params.setDouble("m_text_noise_cutoff",noiseCutoffValue);
                   
            // With false, as from saveParameters, the values are stored without notifying
            // listeners.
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
    *   Gets the display name of the worker
    *   @return name
    */
    @Override
    public String getDisplayName()
    {
        try
        {
            // The display name is built from the Name parameter, giving "FBP_" alone when none is
            // stored.
            return "FBP_"+m_params.getString("Name","");
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
            
            return "";
        }
    }
	
	/**
	*	Item state changed
	*/
	@Override
	public void itemStateChanged(ItemEvent e)
	{
	    try
	    {
	        applyParameters(true);
        } 
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
	/**
	*	Text field action
	*	@param e
	*/
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            applyParameters(true);
        } 
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Grown in resampleWindows to 100 samples more than the longest trace seen, so it is
     * reallocated only when a longer trace arrives.
     */
    protected float[] sampleBuffer=new float[20];
    /**
     * Number of traces resampleWindows could read in the last ensemble; process filters only when
     * it equals the ensemble size.
     */
    protected int processedCount=0;
    
    /**
    *   Writes the filtered traces
    */
    protected void writeFilteredTraces(DataSet ds)
    {
        try
        {
            for(int i=0;i<ds.size();i++)
            {
                Trace t=ds.getTrace(i);
                // Relies on resampleWindows having filled the state for this ensemble in the same
                // order.
                TraceState ts=traces.get(i);
                
                com.PecosCore.Data.TraceData dataTrace=t.getTraceData();

                // allocate buffer
                if(outputBuffer==null)
                    outputBuffer=new float[dataTrace.getSampleCount()];
                
                // ensure size of buffer
                if(outputBuffer.length!=dataTrace.getSampleCount())
                    outputBuffer=new float[dataTrace.getSampleCount()];
                
                // read trace
                dataTrace.getSamples(outputBuffer);
                
                // resample the filtered window onto the trace times
                ts.interpolator.setData(ts.windowData,(float)time0,4.0F);
                
                // Only samples inside the window are replaced; for example with time0 -300 and 125
                // window samples, trace times from -300 to 196 ms get filtered values and all
                // others keep their original samples.
                for(int j=0;j<dataTrace.getSampleCount();j++)
                {
                    // compute the sample time
                    float time=ts.start+j*ts.step;
                        
                    // samples outside the analysis window keep their original values
                    if(time>=time0 && time<=time0+(windowSamples-1)*4.0)
                        outputBuffer[j]=ts.interpolator.valueAt(time);
                }
                
                // write samples
                dataTrace.setSamples(outputBuffer,outputBuffer.length);
            }
        }
        catch(Exception e)
        {
            // Errors are logged and the remaining traces are not written.
            ErrorLogger.log(e);
        }
    }
	
	/**
	*	Resamples the analysis window of every trace and zeroes noisy ones
	*/
	protected void resampleWindows(DataSet ds)
	{
	    try
	    {
	        // ensure enough states
	        while(traces.size()<ds.size())
	            traces.add(new TraceState());
	        
	        // Noise window in 4 ms samples, rounded to nearest: 200 ms gives 50 samples.
	        int noiseWindowSamples=(int)(0.5+(noiseWindow)/4.0);
	            
	        // scan each trace
	        processedCount=0;
	        for(int i=0;i<ds.size();i++)
	        {
	            Trace t=ds.getTrace(i);
	            TraceState ts=traces.get(i);
	            
	            com.PecosCore.Data.TraceData dataTrace=t.getTraceData();
	            
	            // State is reset for every ensemble so values from an earlier ensemble at the same
	            // position are not carried over.
	            ts.processed=false;
	            ts.step=dataTrace.getSampleInterval();
	            ts.start=dataTrace.getStartTime();
	            ts.noiseLevel=1;
	            ts.gain=1;
	            ts.weight=1;
	            ts.scale=1;
	            
	            // allocate window data
	            if(ts.windowData==null)
	                ts.windowData=new float[windowSamples];
	            
	            // ensure size
	            if(ts.windowData.length!=windowSamples)
	                ts.windowData=new float[windowSamples];
	            
	            // read the trace
	            if(dataTrace.getSampleCount()>10 && t.isValid())
	            {
	                // Only traces with more than ten samples that are valid count; any other trace
	                // leaves processedCount below the ensemble size and the whole ensemble is left
	                // unfiltered.
	                processedCount++;
                    
                    ts.processed=true;

	                // Grown when the buffer is not larger than the trace, leaving room beyond the
	                // sample count.
	                if(sampleBuffer.length<=dataTrace.getSampleCount())
	                    sampleBuffer=new float[100+dataTrace.getSampleCount()];
	                
	                // load the interpolator
	                dataTrace.getSamples(sampleBuffer);
		                
	                // The interpolator reads the raw trace on its own start time and sample
	                // interval so the window can be taken at times that fall between samples.
	                ts.interpolator.setData(sampleBuffer,ts.start,ts.step);
	                
	                // Window sample j is taken at time0 + 4j ms; with time0 -300 and 125 samples
	                // this covers -300 to 196 ms.
	                for(int j=0;j<windowSamples;j++)
	                {
	                    float time=(float)(time0+j*4);
	                    
	                    ts.windowData[j]=ts.interpolator.valueAt(time);
	                }
	                
	                // get the noise statistic
	                ts.noiseLevel=noiseEstimator.estimateNoise(ts.windowData,noiseWindowSamples);
	                
	                // zero it
	                if(ts.noiseLevel>noiseCutoff)
	                {
	                    // A noisy trace stays counted as processed but enters the transform as an
	                    // all-zero window.
	                    for(int j=0;j<windowSamples;j++)
	                        ts.windowData[j]=0;
	                }
	            }
	        }
	    }
	    catch(Exception e)
	    {
	        ErrorLogger.log(e);
	    }
	}

    // instance variables
    double traceCutoff=0.2;
    /**
     * Fraction in 0.01 to 0.99 derived from the slider position, replaced at the start of each
     * process call like the other fields here.
     */
    double timeCutoff=0.2;
    /**
     * Start of the window in ms, clamped to -2000..0.
     */
    double time0=0.2;
    double windowMs=0.2;
    
    /**
     * Window length in 4 ms samples. process() recomputes it before resampleWindows() uses it to
     * size the window data.
     */
    int windowSamples=100;
    
    /**
     * Noise analysis length in ms, clamped to 50..2000; resampleWindows converts it to samples.
     */
    double noiseWindow=0.2;
    /**
     * Noise estimate threshold clamped to 0.01..0.99; windows above it are zeroed.
     */
    double noiseCutoff=0.2;
    
	/**
	*	Process all the traces
	*/
	public void process(DataSet ds) throws Exception
	{
	    try
	    {
	        inputData=ds;
	        	    
    	    // read slider value
        	traceCutoff=0.01*m_params.getDouble("m_slider_trace",20.0);
        	// Slider positions are percentages, so a stored 35 becomes a cutoff of 0.35.
        	timeCutoff=0.01*m_params.getDouble("m_slider_time",35.0);

	        // read parameter values
	        time0=m_params.getClamped("m_text_time0",-300.0,-2000.0,0.0);
	        windowMs=m_params.getClamped("m_text_window",500.0,200.0,2000.0);
	        
	        // Window length in 4 ms samples, rounded to nearest: 500 ms gives (int)(0.5+125) =
	        // 125, and 2000 ms gives 500.
	        windowSamples=(int)(0.5+(windowMs/4.0));
	        
        	noiseWindow=m_params.getClamped("m_text_noise_window",200.0,50.0,2000.0);
            noiseCutoff=m_params.getClamped("m_text_noise_cutoff",0.2,0.01,0.99);
	      
      	    // build ensembles
      	    EnsembleCollection es=new EnsembleCollection();
    	    es.setData(inputData);
    	    // Each ensemble holds the traces sharing a Receiver LineNumber value.
    	    es.group("Receiver","LineNumber");
    	    
            // for each ensemble
            for(int i=0;i<es.ensembles.size();i++)
            {
                // sort by points
                DataSet e=((EnsembleCollection.Ensemble)es.ensembles.get(i)).data;
                // Sorting fixes the trace order along the trace axis of the transform, and the
                // same order indexes the traces list.
                e.sort(0,"Receiver","PointNumber","Receiver","PointIndex");
                
                // need a minimum of 5 traces
                if(e.size()<5)
                    continue;
                
                // build/analyze
    		    resampleWindows(e);
    		    
    		    // filter
    		    FourierTransform fft=new FourierTransform();
    		    
    		    // only when every trace is usable
    		    if(processedCount==e.size())
    		    {
    		        // load
                    fft.setSize(windowSamples,processedCount);
                    
                    // Loaded in sorted order, one column per trace, each windowSamples long.
                    for(int t=0;t<processedCount;t++)
                    {
                        TraceState ts=traces.get(t);
                        
                        fft.setTrace(t,ts.windowData);
                    }
                    
                    // compute
                    fft.forward();
                    
                    // filter
                    fft.applyCutoff(timeCutoff,traceCutoff);
                    
                    // synthesize
                    fft.inverse();
                    
                    // extract
                    for(int t=0;t<processedCount;t++)
                    {
                        // The inverse result overwrites each window, which writeFilteredTraces
                        // then resamples onto the trace.
                        TraceState ts=traces.get(t);
                        
                        fft.getTrace(t,ts.windowData);
                     }
                     
                     // write traces
                     writeFilteredTraces(e);
                }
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
        // The single output is the DataSet passed to the last process call.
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
        // Returns the same DataSet object given to process, not a copy; any other index gives
        // null.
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
