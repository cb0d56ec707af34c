package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.PecosCore.Data.SpectrumAnalyzer;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Windows.Shared.RadioPanel;

import javax.swing.JComponent;

/**
 * Applies automatic gain to each live trace in place. It uses the parameters Window
 * (milliseconds), Threshold (percent) and Method (0 centers the window on the output sample, 1
 * puts the sample at the window bottom).
 */
public class EnsembleWorker_AGC extends EnsembleWorker implements ParameterListener, ActionBroadcaster.ChangeListener2 {

	/**
	 * <h3>Constructor</h3>
	 *
	 * <p>This method is the default
	 * constructor for processing module object.</p>
	 *
	 */
	public EnsembleWorker_AGC() {
		 try {
			 this.shortName = "AGC";
			 this.description = "Automatic gain control";
			 this.category = "Amplitude";
			 this.enabled = true;
			 
			 // These defaults are stored at construction, so the 200 ms fallbacks used elsewhere
			 // only apply if the stored parameters are later replaced without a Window key.
			 this.parameters.setDouble("Window", 400.0);
			 this.parameters.setDouble("Threshold", (double) 0);

			 double windowLength = this.parameters.getDouble("Window", 200.0);
			 float threshold = (float) this.parameters.getDouble("Threshold", (double) 0);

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
	public String getClassName() { return "EnsembleWorker_AGC"; }

	/**
	 * 
	 * @param value The window length in milliseconds.
	 * 
	 * <h3>setWindow</h3>
	 *
	 * <p>This method sets the window length.</p>
	 *
	 */
	public void setWindow(double value) {

		try {
			 
			// Lengths below 20 ms are raised to 20 before storing; for example 5 becomes 20.
			// Larger values pass through unchanged.
			value = Math.max((double) 20, value); // Set a minimum window length as a sanity check
		
		   	 // Store the window length
			this.parameters.setDouble("Window", value);
			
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
		
		// Slider values are saved before the notification, so listeners that read the parameters
		// see the new values.
		try {

			// Save parameter values
			this.saveParameters();
			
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
	public boolean hasParameters() { return true; }

	/**
	 * 
	 * @param caller1 The event source object.
	 * @param caller2 The event data.
	 * 
	 * <h3>onChanged</h3>
	 *
	 * <p>This event should be generated each time a parameter value is changed
	 * for this class by the run-time operator.</p>
	 *
	 * @throws Nothing!
	 *
	 */
	public void onChange(Object caller1,
			Object caller2) {

		 // Two-argument form fired by the location radio panel's broadcaster, registered when the
		 // panel is built. It saves and notifies exactly like the one-argument form.
		 try {

		    	 // Save parameter values
				 this.saveParameters();
					
				 // Fire the notification
				 this.notifyChange(this, "Modified");
	    	
		 } catch(Exception e) { ErrorLogger.log(e); }

	}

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
	            
	            // Pick up parameters
				 double windowLength = this.parameters.getDouble("Window", 200.0);
				 double threshold = this.parameters.getDouble("Threshold", (double) 0);
					
        		// Create widgets
	            this.windowSlider = new SliderWidget(this, null, "Window length, milliseconds", 0, windowLength,  12.0, 2000.0);
	            // Whole milliseconds only, on a slider from 12 to 2000.
	            this.windowSlider.setFractional(false);
	            LayoutHelper.applyLayout(this.windowSlider, -1, null, true);

	            this.thresholdSlider = new SliderWidget(this, null, "Cut-off threshold, percent", 0, threshold,  0.0, 100.0);
	            this.thresholdSlider.setFractional(false);
	            LayoutHelper.applyLayout(this.thresholdSlider, -1, null, true);

	            // Create the location selector
	            this.locationRadio = new RadioPanel(LinearLayoutWidget.Orientation.Vertical, "Window location", "Output sample centered in time window", "Output sample at bottom of time window");
	            // A stored Method of 0 shows the centered option; any other stored value shows the
	            // bottom option.
	            if (this.parameters.getInt("Method", 0) == 0) {
	            	this.locationRadio.setSelectedIndex(0);
	            } else {
	            	this.locationRadio.setSelectedIndex(1);
	            }
	            // Without this listener, changing the location would neither save Method nor
	            // notify.
	            this.locationRadio.getBroadcaster().addListener(this);
	                	               
	            // Put them in
	            this.panel.addComponent(this.windowSlider, 0);
	            this.panel.addComponent(this.thresholdSlider, 0);
	            this.panel.addComponent(this.locationRadio, 0);
	            this.panel.setPadding(10);

        	}
          
            // All done, let's get outta here!
	        return this.panel;

        } catch(Exception e) { 
			  // The error is logged and then rethrown, so the caller still learns the panel could
			  // not be built.
			  ErrorLogger.log(e); throw e; }

    }

    /**
	 * <h3>saveParameters</h3>
	 *
	 * <p>This method saves the slider and selector values as parameters.</p>
	 *
	 */
	@Override
	public void saveParameters() {

		try {

			// Make sure we hav panels
			if (this.panel == null) {
				// Before the panel exists there are no widgets to read. The stored parameters,
				// such as those set by setWindow, are left as they are.
				return;
			}
			
			// Save the threshold
			this.parameters.setDouble("Threshold", this.thresholdSlider.getValue());

			// Save the window size
			this.parameters.setDouble("Window", this.windowSlider.getValue());

			// Save the location
			this.parameters.setInt("Method", this.locationRadio.getSelectedIndex()); // 0 == center, 1 == bottom
							    		
		} catch(Exception e) { ErrorLogger.log(e); }

	}


	/**
	 * One analyzer per worker, reused for every trace and every call.
	 */
	protected SpectrumAnalyzer processor = new SpectrumAnalyzer(); // Amplitude manipulator

	protected DataSet input = null;
	/**
	 * Scratch samples shared by all traces. It is reallocated only when a trace's sample count
	 * differs from the current length.
	 */
	protected float[] buffer = null;
	protected LinearLayoutWidget panel;
	protected SliderWidget windowSlider;
	protected SliderWidget thresholdSlider;
	protected RadioPanel locationRadio;


	/**
	 * @param input The data set workspace.
	 *
	 * <h3>process</h3>
	 *
	 * <p>Provided with an input data set at the request of the framework
	 * environment, apply the automatic gain control.</p>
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
			 // Threshold stays in percent here; applyAutomaticGain receives it unscaled.
			 float threshold = (float) this.parameters.getDouble("Threshold", 0.0);

             // A window under 4 ms in magnitude marks the worker invalid and returns before any
             // trace is touched.
             if (Math.abs(windowLength) < 4.0) {
	    		 this.valid = false;
	    		 this.errorMessage = "Window too short";
		    	 return;
	        }

             // Pick up location method
             int method = this.parameters.getInt("Method", 0);
             // Only Method 1 selects the bottom position; 0 and any other value use the center.
             SpectrumAnalyzer.Position position = SpectrumAnalyzer.Position.Center;
             if (method == 1) {
            	 position = SpectrumAnalyzer.Position.Bottom;
             }
             
			// Balance each trace separately
			for(int index = 0; index < input.getTraceCount(); index++) {
				
				Trace trace = input.getTrace(index);
				
				// Dead traces are skipped and left untouched. For live traces the window is
				// divided by the sample interval and truncated; for example 400 ms at 2 ms gives
				// 200 samples, and 400 ms at 3 ms gives 133.
				if (trace.isLive()) {

					// Retrieve the trace
			    	com.PecosCore.Data.TraceData scratch = trace.getData();

					// Spawn a temp buffer if needed.
					if (this.buffer == null) { this.buffer = new float[scratch.getSampleCount()]; }
					// For example, after a 1000-sample trace, a 1500-sample trace forces a new
					// array, and the following 1500-sample traces reuse it.
					if (this.buffer.length != scratch.getSampleCount()) { this.buffer = new float[scratch.getSampleCount()]; }

					// Grab the scratch buffer
	                scratch.getSamples(this.buffer);
	                
	                // Convert the length in ms to samples
	                int samples = (int) (windowLength / scratch.getSampleInterval());
	                
					// Process
	                this.processor.applyAutomaticGain(this.buffer, threshold, samples, position);
				    
	                // Put back
	                scratch.setSamples(this.buffer, this.buffer.length);

				}

			}
			
		} catch (Exception e) {

			// Log
			ErrorLogger.log(e);
			// Traces processed before the failure keep their new samples; only the validity flag
			// and message record the error.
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
			// True only after process has run at least once, because that is where input is
			// recorded.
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
			// Returns the data set from the last process call; any index other than 0 gives null.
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
