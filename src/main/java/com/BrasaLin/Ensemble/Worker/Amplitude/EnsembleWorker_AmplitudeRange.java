package com.BrasaLin.Ensemble.Worker.Amplitude;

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
 * Raises each sample's magnitude to the Power parameter while keeping its sign. A power below 1
 * compresses the amplitude range and a power above 1 expands it.
 */
public class EnsembleWorker_AmplitudeRange extends EnsembleWorker implements ParameterListener {

	/**
	 * <h3>Constructor</h3>
	 *
	 * <p>This method is the default
	 * constructor for processing module object.</p>
	 *
	 */
	public EnsembleWorker_AmplitudeRange() {
		 try {
			 this.shortName = "AMPPOWER";
			 this.description = "Amplitude range compression/expansion";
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
	public String getClassName() { return "EnsembleWorker_AmplitudeRange"; }

	/**
	 * 
	 * @param value The exponent applied to the sample amplitudes.
	 * 
	 * <h3>setPower</h3>
	 *
	 * <p>This method sets the power.</p>
	 *
	 */
	public void setPower(double value) {

		try {
			 
			// Powers below 0.1 are raised to 0.1; for example 0 becomes 0.1, so no power is ever
			// zero or negative once stored here.
			value = Math.max(0.1, value); // Set a minimum power as a sanity check
		
		   	 // Store the power
			this.parameters.setDouble("Power", value);
			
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
		
		// Saves before notifying, so listeners read the current slider value.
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
				 double power = this.parameters.getDouble("Power", 1.0);
					
        		// Create slider
	            this.powerSlider = new SliderWidget(this, null, "Power", 0, power,  0.1, 10.0);
	            // Fractional steps are allowed because useful powers between 0.1 and 10 are often
	            // non-integer, such as 0.5.
	            this.powerSlider.setFractional(true);
	            LayoutHelper.applyLayout(this.powerSlider, -1, null, true);
	                	                           
	            // Put them in
	            this.panel.addComponent(this.powerSlider, 0);
	            this.panel.setPadding(10);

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
	 * <p>This method saves the slider value as a parameter.</p>
	 *
	 */
	@Override
	public void saveParameters() {

		try {

			// Make sure we hav panels
			if (this.panel == null) {
				// Without a panel there is no slider to read, so the stored Power is kept.
				return;
			}

			// Panel value
			double power = this.powerSlider.getValue();

			// Save the power as a parameter
			this.parameters.setDouble("Power", power);
							    		
		} catch(Exception e) { ErrorLogger.log(e); }

	}
	
	protected DataSet input = null;
	protected float[] buffer = null;
	protected LinearLayoutWidget panel;
	protected SliderWidget powerSlider;


	/**
	 * @param input The data set workspace.
	 *
	 * <h3>process</h3>
	 *
	 * <p>Provided with an input data set at the request of the framework
	 * environment, raise each sample amplitude to the chosen power.</p>
	 * 
	 * @throws Nothing!
	 *
	 */
	public void process(DataSet input) throws Exception {
		
		try {

			// Copy
			this.input = input;
			
			// Grab exponent
			double power = this.parameters.getDouble("Power", 1.0);
			
			// Process each trace separately
			for(int index = 0; index < input.getTraceCount(); index++) {
				
				Trace trace = input.getTrace(index);
				
				if (trace.isLive()) {

					// Retrieve the trace
			    	com.PecosCore.Data.TraceData scratch = trace.getData();

					// Spawn a temp buffer if needed.
					if (this.buffer == null) { this.buffer = new float[scratch.getSampleCount()]; }
					if (this.buffer.length != scratch.getSampleCount()) { this.buffer = new float[scratch.getSampleCount()]; }

					// Grab the scratch buffer
	                scratch.getSamples(this.buffer);
	                
	                // Apply the power to each sample, keeping its sign
	                for(int i = 0; i < this.buffer.length; i++) {
	                	
	                	// Zero matches neither branch below and stays zero, which avoids taking
	                	// log(0).
	                	float attribute = this.buffer[i];
	                	
	                	// Positive attribute?
	                	if (attribute > 0) {
	                		// For positive samples, exp(power * log(x)) equals x to the power; for
	                		// example 4 with power 0.5 gives 2, and with power 2 gives 16. The
	                		// result is still positive, so the negative branch does not run on it.
	                		attribute = (float) Math.exp(power * Math.log(attribute));
	                	} 
	                	
	                	// Negative attribute?
	                	if (attribute < 0) {
	                		// Negative samples use the magnitude and restore the sign; for example
	                		// -4 with power 0.5 gives -2.
	                		attribute = 0 - (float) Math.exp(power * Math.log(0 - attribute));
	                	}
	                	
	                	// Put back
	                	this.buffer[i] = attribute;
	                	
	                }

	                // Put back
	                scratch.setSamples(this.buffer, this.buffer.length);

				}

			}
			
		} catch (Exception e) {

			// Log
			ErrorLogger.log(e);
			// Traces already raised before the failure keep their new values.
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
