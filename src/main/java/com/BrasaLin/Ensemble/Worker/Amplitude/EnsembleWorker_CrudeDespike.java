package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.PecosCore.Data.SpectrumAnalyzer;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;

import javax.swing.JComponent;

/**
 * Clips every live trace to plus or minus Factor times that trace's mean absolute amplitude. Each
 * trace gets its own limits.
 */
public class EnsembleWorker_CrudeDespike extends EnsembleWorker implements ParameterListener {

	/**
	 * <h3>Constructor</h3>
	 *
	 * <p>This method is the default
	 * constructor for processing module object.</p>
	 *
	 */
	public EnsembleWorker_CrudeDespike() {
		 try {
			 this.shortName = "DESPIKE";
			 this.description = "Simple despike";
			 this.category = "Amplitude";
			 this.enabled = true;
		 } catch(Exception e) { ErrorLogger.log(e); }
	}

	/**
	 * <h3>getClassName</h3>
	 *
	 * <p>Method to retrieve the class name of the object.</p>
	 *
	 * @return The class name!
	 *
	 */
	@Override
	public String getClassName() { return "EnsembleWorker_CrudeDespike"; }

	/**
	 * 
	 * @param value The clipping factor relative to the mean absolute amplitude.
	 * 
	 * <h3>setFactor</h3>
	 *
	 * <p>This method sets the clipping factor.</p>
	 *
	 */
	public void setFactor(double value) {

		try {
			 
			// Factors below 1 are raised to 1, so the clip level never falls below the trace's
			// mean absolute amplitude.
			value = Math.max((double) 1, value); // Set a minimum factor as a sanity check
		
		   	 // Store the factor
			this.parameters.setDouble("Factor", value);
			
		} catch(Exception e) { ErrorLogger.log(e); }
		
	}
	
	/**
	 * 
	 * @param caller The event received from the source if there is one.
	 * 
	 * <h3>onChanged</h3>
	 *
	 * <p>This event should be generated each time a parameter value is
	 * changed somewhere else in the application.</p>
	 *
	 * @throws Nothing!
	 *
	 */
	public void onChanged(Object caller) {
		
		// Saves before notifying, so listeners read the current factor.
		try {

			// Save parameter values
			this.saveParameters();
			
			// Fire the notification
			 this.notifyChange(this, "Modified");
       	 
		} catch(Exception e) { ErrorLogger.log(e); }

	}
	
    /**
	 * <h3>saveParameters</h3>
	 *
	 * <p>This method saves the slider value as a parameter.</p>
	 *
	 */
	@Override
	public void saveParameters() {

		try {

			// Make sure we hav panels
			if (this.panel == null) {
				// Without a panel there is no slider to read, so the stored Factor is kept.
				return;
			}
			
      		// Save the factor
			this.parameters.setDouble("Factor", this.factorSlider.getValue());
						    		
		} catch(Exception e) { ErrorLogger.log(e); }

	}

	
	/**
	 * <h3>hasParameters</h3>
	 *
	 * <p>Reports whether this worker has adjustable parameters.</p>
	 *
	 * @return A boolean indicating if the worker has adjustable parameters.
	 *
	 */
	@Override
	public boolean hasParameters() { return true; }

	
	/**
	 * <h3>getPanel</h3>
	 *
	 * <p>Retrieve the panel to embed in the view.</p>
	 *
	 * @return The embed-able panel object.
	 *
	 */
    @Override
    public JComponent getPanel() throws Exception {
    	
        try {

        	// Build the panel on first use
        	if (this.panel == null) {
	            
	        	// Create the main panel
	            this.panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
	            
	            // Pick up parameters in a safe manner
				 double factor = this.parameters.getDouble("Factor", 3.0);
					
        		// Create slider
	            this.factorSlider = new SliderWidget(this, null, "Factor", 0, factor,  1.0, 10.0);
	            // Whole factors only, from 1 to 10; the fallback when unset is 3.
	            this.factorSlider.setFractional(false);
	            LayoutHelper.applyLayout(this.factorSlider, -1, null, true);
	                	                           
	            // Put them in
	            this.panel.addComponent(this.factorSlider, 0);
	            this.panel.setPadding(10);

        	}
          
            // All done, let's get outta here!
	        return this.panel;

        } catch(Exception e) { 
			  // Logged and then rethrown so the caller sees the failure.
			  ErrorLogger.log(e); throw e; }

    }

 	protected SpectrumAnalyzer processor = new SpectrumAnalyzer(); // Amplitude manipulator
 	
	protected DataSet input = null;
	protected float[] buffer = null;
	protected LinearLayoutWidget panel;
	protected SliderWidget factorSlider;


	/**
	 * @param input The data set workspace.
	 *
	 * <h3>process</h3>
	 *
	 * <p>Provided with an input data set at the request of the framework
	 * environment, clip samples beyond a multiple of the mean absolute amplitude.</p>
	 * 
	 * @throws Nothing!
	 *
	 */
	public void process(DataSet input) throws Exception {
		
		try {

			// Copy
			this.input = input;
			
             // Pick up parameters
	         double factor = this.parameters.getDouble("Factor", 3.0);
				
			// Process each trace separately
			for(int index = 0; index < input.getTraceCount(); index++) {
				
				Trace trace = input.getTrace(index);
				
				// Dead traces are skipped and left untouched.
				if (trace.isLive()) {

					// Retrieve the trace
			    	com.PecosCore.Data.TraceData scratch = trace.getData();

					// Spawn a temp buffer if needed.
					if (this.buffer == null) { this.buffer = new float[scratch.getSampleCount()]; }
					// The shared buffer is reallocated only when the trace length changes.
					if (this.buffer.length != scratch.getSampleCount()) { this.buffer = new float[scratch.getSampleCount()]; }

					// Grab the scratch buffer
	                scratch.getSamples(this.buffer);
	                
	                // Amplitude sum
	                double sum = 0.;
	                // The sum of absolute sample values, so positive and negative spikes both
	                // raise the clip level.
	                for(int i = 0; i < this.buffer.length; i++) { sum += Math.abs(this.buffer[i]); }
	                
	                // Amplitude mean
	                double mean = sum / (0.01 + (double) this.buffer.length); 
	                
	                // Threshold
	                double top = factor * mean;
	                // The mean divides by length plus 0.01, so an empty trace gives a mean of 0
	                // rather than NaN. For example, 1000 samples summing to 5000 give a mean of
	                // about 4.99996, and with factor 3 the limits are about plus or minus 15.
	                double bottom = 0. - factor * mean;
	                
	                // Despike it!
	                for(int i = 0; i < this.buffer.length; i++) {
	                	
	                	// Positive attribute?
	                	if (this.buffer[i] >  (float) top) {
	                		// The clipped value is non-negative, so the negative test below cannot
	                		// fire on it.
	                		this.buffer[i] =  (float) top;
	                	} 
	                	
	                	// Negative attribute?
	                	if (this.buffer[i] < (float) bottom) {
	                		// Negative spikes are clipped symmetrically to the lower limit.
	                		this.buffer[i] = (float) bottom;
	                	}
	                	
	                }
	                
	                // Put back
	                scratch.setSamples(this.buffer, this.buffer.length);

				}

			}
			
		} catch (Exception e) {

			// Log
			ErrorLogger.log(e);
			// Traces clipped before the failure keep their new samples.
			this.valid = false;
			this.errorMessage = e.getMessage();

		}

	}
	
	/**
	 * <h3>getInputCount</h3>
	 *
	 * <p>Method for retrieving the number of inputs the worker wrapper needs</p>
	 *
	 * @return The number of input data sets required.
	 * 
	 */
	public int getInputCount() {
		// Exactly one input data set, at index 0.
		return 1;
	}

	/**
	 * 
	 * @param which The input to query about
	 * 
	 * <h3>hasInput</h3>
	 *
	 * <p>This method is to check if the parameter worker has the necessary data set to work with for processing</p>
	 *
	 * @return A boolean indicating whether there is a data set present or not!
	 * 
	 */
	public boolean hasInput(int which) throws Exception {
		
		if (which == 0) {
			// True only once process has recorded an input.
			return this.input != null;
		} else {
			return false;
		}
		
	}

	/**
	 * 
	 * @param what The input to query about.
	 *
	 * <h3>getInputName</h3>
	 *
	 * <p>Method to retrieve the name (description) of each input the worker wrapper needs for processing
	 * 
	 * @throws Nothing!</p>
	 * 
	 * @return A string containing the name to display.
	 *
	 */
	public String getInputName(int what) throws Exception {
		
		if (what == 0) {
			// Any index other than 0 is labelled "ERROR".
			return "Default";
		} else {
			return "ERROR";
		}
	}

	/**
	 * 
	 * @param which The input to retrieve.
	 * 
	 * <h3>getInput</h3>
	 *
	 * <p>Method to retrieve the input data set of this worker.</p>
	 *
	 * @return The requested workspace.
	 * 
	 */
	@Override
	public DataSet getInput(int which) throws Exception {
		if (which == 0) {
			// Returns the last processed data set; other indices give null.
			return this.input;
		} else {
			return null;
		}
	}

	/**
	 * <h3>release</h3>
	 *
	 * <p>Method used to tell the class to release all resources
	 * including any data cache's not flushed previously.</p>
	 *
	 */
	public void release() {
	}

}
