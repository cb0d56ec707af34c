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
 * Applies a non-linear gain over a sliding window to each live trace. It uses the parameters
 * Window (milliseconds) and Threshold (peak amplitude in percent).
 */
public class EnsembleWorker_NLAMP extends EnsembleWorker implements ParameterListener {

	/**
	 * <h3>Constructor</h3>
	 *
	 * <p>This method is the default
	 * constructor for processing module object.</p>
	 *
	 */
	public EnsembleWorker_NLAMP() {
		 try {
			 this.shortName = "NLAMP";
			 this.description = "Non-linear amplitude adjustment";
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
	public String getClassName() { return "EnsembleWorker_NLAMP"; }


	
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
		
		// Saves before notifying, so listeners read the current slider values.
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
	 * <p>This method saves the slider values as parameters.</p>
	 *
	 */
	@Override
	public void saveParameters() {

		try {

			// Make sure we hav panels
			if (this.panel == null) {
				// Without a panel there are no sliders to read, so the stored values are kept.
				return;
			}
			
      		// Save the threshold
			this.parameters.setDouble("Threshold", this.peakSlider.getValue());
         	
			// Save the window size
			this.parameters.setDouble("Window", this.windowSlider.getValue());
         	        		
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
				 double windowLength = this.parameters.getDouble("Window", 200.0);
				 double threshold = this.parameters.getDouble("Threshold", 1.0);
					
        		// Create sliders
        		        		
	            this.windowSlider = new SliderWidget(this, null, "Window length, milliseconds", 0, windowLength,  12.0, 2000.0);
	            this.windowSlider.setFractional(false);
	            LayoutHelper.applyLayout(this.windowSlider, -1, null, true);

	            // The peak slider's value is stored under the key "Threshold".
	            this.peakSlider = new SliderWidget(this, null, "Peak amplitude, percent", 0, threshold,  0.0, 100.0);
	            this.peakSlider.setFractional(false);
	            LayoutHelper.applyLayout(this.peakSlider, -1, null, true);

	            // Add them in
	            this.panel.addComponent(this.windowSlider, 0);
	            this.panel.addComponent(this.peakSlider, 0);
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
	protected SliderWidget windowSlider;
	protected SliderWidget peakSlider;


	/**
	 * @param input The data set workspace.
	 *
	 * <h3>process</h3>
	 *
	 * <p>Provided with an input data set at the request of the framework
	 * environment, apply the non-linear amplitude adjustment.</p>
	 * 
	 * @throws Nothing!
	 *
	 */
	public void process(DataSet input) throws Exception {
		
		try {

			// Copy
			this.input = input;
			
             // Pick up parameters
	         double windowLength = this.parameters.getDouble("Window", 200.0);
			 // Converts percent to a fraction; for example 10 becomes 0.1. It falls back to 1
			 // percent (0.01) when unset.
			 double threshold = 0.01 * ((float) this.parameters.getDouble("Threshold", 1.0));

             // A window under 4 ms in magnitude marks the worker invalid and returns before any
             // trace is changed.
             if (Math.abs(windowLength) < 4.0) {
	    		 this.valid = false;
	    		 this.errorMessage = "Window too short";
		    	 return;
	        }

			// Process each trace separately
			for(int index = 0; index < input.getTraceCount(); index++) {
				
				Trace trace = input.getTrace(index);
				
				// Dead traces are skipped. For live traces the window becomes a sample count by
				// truncating the division; for example 200 ms at 4 ms gives 50 samples.
				if (trace.isLive()) {

					// Retrieve the trace
			    	com.PecosCore.Data.TraceData scratch = trace.getData();

					// Spawn a temp buffer if needed.
					if (this.buffer == null) { this.buffer = new float[scratch.getSampleCount()]; }
					// The shared buffer is reallocated only when the trace length changes.
					if (this.buffer.length != scratch.getSampleCount()) { this.buffer = new float[scratch.getSampleCount()]; }

					// Grab the scratch buffer
	                scratch.getSamples(this.buffer);
	                
	                // Convert the length in ms to samples
	                int samples = (int) (windowLength / scratch.getSampleInterval());
	                
					// Process NLAMP
	                this.processor.applyNonLinearGain(this.buffer, threshold, samples);
				    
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
