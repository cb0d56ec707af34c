package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;

import javax.swing.JComponent;

/**
 * Replaces each sample of every live trace with its signed square root. It has no parameters, and
 * its panel is an empty layout.
 */
public class EnsembleWorker_AmplitudeSquasher extends EnsembleWorker implements ParameterListener {

	/**
	 * <h3>Constructor</h3>
	 *
	 * <p>This method is the default
	 * constructor for processing module object.</p>
	 *
	 */
	public EnsembleWorker_AmplitudeSquasher() {
		 try {
			 this.shortName = "SQUASHER";
			 this.description = "Amplitude range compression";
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
	public String getClassName() { return "EnsembleWorker_AmplitudeSquasher"; }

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
		
		// Nothing to save here; the worker only forwards the change notification.
		try {

			// Fire the notification
			 this.notifyChange(this, "Modified");
        	 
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
	public boolean hasParameters() { return false; }

	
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
    	
        // The empty panel is created once and the same instance is returned on later calls.
        try {

        	// Build the panel on first use
        	if (this.panel == null) {
	            
	        	// Create the main panel
	            this.panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
	            
        	}
          
            // All done, let's get outta here!
	        return this.panel;

        } catch(Exception e) { 
			  // Logged and then rethrown so the caller sees the failure.
			  ErrorLogger.log(e); throw e; }

    }

    /**
	 * <h3>saveParameters</h3>
	 *
	 * <p>This worker has no parameters to save.</p>
	 *
	 */
	@Override
	public void saveParameters() {

		// No widgets hold values, so nothing is written to the parameters.
		try {

			// No parameters
		    		
		} catch(Exception e) { ErrorLogger.log(e); }

	}
	
	protected DataSet input = null;
	protected float[] buffer = null;
	protected LinearLayoutWidget panel;


	/**
	 * @param input The data set workspace.
	 *
	 * <h3>process</h3>
	 *
	 * <p>Provided with an input data set at the request of the framework
	 * environment, compress the amplitude range with a signed square root.</p>
	 * 
	 * @throws Nothing!
	 *
	 */
	public void process(DataSet input) throws Exception {
		
		try {

			// Copy
			this.input = input;
			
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
	                
	                // Take the square root of each sample, keeping its sign
	                for(int i = 0; i < this.buffer.length; i++) {
	                	
	                	// Positive attribute?
	                	if (this.buffer[i] > 0) {
	                		// For example 9 becomes 3. Magnitudes below 1 grow instead, so 0.25
	                		// becomes 0.5. The result is non-negative, so the next test does not
	                		// fire on it.
	                		this.buffer[i] = (float) Math.sqrt(this.buffer[i]);
	                	} 
	                	
	                	// Negative attribute?
	                	if (this.buffer[i] < 0) {
	                		// The magnitude is rooted and the sign restored, so -9 becomes -3.
	                		// Zero matches neither test and stays zero.
	                		this.buffer[i] = 0 - (float) Math.sqrt(0 - this.buffer[i]);
	                	}
	                	
	                }

	                // Put back
	                scratch.setSamples(this.buffer, this.buffer.length);

				}

			}
			
		} catch (Exception e) {

			// Log
			ErrorLogger.log(e);
			// Traces processed before the failure keep their new samples.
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
