/*
 * Computes energy attributes for each trace: it squares the samples, forms a running energy sum
 * and an averaged central-difference derivative of the squared samples, then may write one of
 * these back into the trace. The output mode comes from the radio panel index and the step count
 * from the spinner. storeSettings saves both into parameters whenever either widget fires, and
 * process reads only the parameters. Work buffers are fields reused across traces and calls, and
 * they grow as needed. The modified input DataSet is returned as output 0.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EnsembleWorker_EnergyEnvelope extends EnsembleWorker implements ParameterListener, ActionBroadcaster.ChangeListener2, ActionListener, ItemListener, ChangeListener {
	
	/**
	 * Scratch buffers shared by all traces; each keeps at least as many slots as the longest trace
	 * seen so far, and slots past the current trace length may hold older data.
	 */
	protected DataSet inputSet = null;
	protected float[] amplitudes = new float[10];
	protected float[] cumulativeEnergy = new float[10];
	protected float[] squaredEnergy = new float[10];
	protected float[] derivativeBuffer = new float[10];
	
	public EnsembleWorker_EnergyEnvelope() {
		try {
			requiresStatics = true;
			workerKey = "EEPICKER";
			displayName = "Energy envelope picker";
			category = "First break picking";
			isListed = true;
		} catch (Exception e) {
            ErrorLogger.log(e);
        }
	}

	/**
	 * Receives changes from the radio panel's broadcaster, which registers this worker in
	 * buildPanel.
	 */
	public void onChange(Object paramRef, Object paramValue) {
        try
        {
            this.storeSettings(true);
        }
        catch (Exception ex)
        {
        	ErrorLogger.log(ex);
        }
    }

	@Override
	public String getWorkerName() {
		return "EnsembleWorker_EnergyEnvelope";
	}

	public void onChanged(Object paramRef) {
		try {
        	this.storeSettings(true);
        } catch (Exception ex) {
        	ErrorLogger.log(ex);
        }
	}

	@Override
	public void storeValues() {
		try {
        	if (this.panel == null) return;
        	this.storeSettings(false);
        } catch(Exception ex) {
        	ErrorLogger.log(ex);
        }
	}
	
    @Override
    public boolean isConfigurable() {
		return true;
	}
	
    protected LinearLayoutWidget panel;
    protected RadioPanel outputModeRadio;
    protected SpinnerNumberModel stepsModel;
	protected JSpinner stepsSpinner;

	@Override
	public JComponent buildPanel() throws Exception {
		try {
            if (this.panel == null)
            {
                boolean isBatch = RefractionProject.getInstance().isBatchMode();

                this.panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

                this.outputModeRadio = new RadioPanel(LinearLayoutWidget.Orientation.Horizontal, "Output",
                	"Input",
	                "First derivative",
	                "Second derivative" );


                this.panel.addComponent(this.outputModeRadio, 0);

                this.outputModeRadio.getBroadcaster().addListener(this);

                // The spinner limits the step count to 1 through 20, starting at 1.
                this.stepsModel = new SpinnerNumberModel(1, 1, 20, 1);
                this.stepsSpinner = new JSpinner(this.stepsModel);
                this.panel.addLabeled(new JLabel("Second derivative step count"), 2, stepsSpinner, 2);
                this.stepsSpinner.addChangeListener(this);


                this.panel.addSpacing(10);

                LayoutHelper.applyLayout(this.panel, -2, null, true);
            }
            return this.panel;
        } catch (Exception ex) {
        	ErrorLogger.log(ex);
        	throw ex;
        }
	}


    // Tells a batch job to overwrite existing output
    public void enableOverwrite()
    {
        try
        {
            parameters.setBoolean("Overwrite", true);
        }
        catch (Exception ex)
        {
        	ErrorLogger.log(ex);
        }
    }

    protected void storeSettings(boolean sendMessage)
    {
        try
        {
            if (this.panel == null)
                return;

            // Stores the radio index; in process, 0 leaves the traces unchanged, 1 writes the
            // squared amplitudes and 2 writes the derivative.
            parameters.setInt("Output", this.outputModeRadio.getSelectedIndex());

            // number of steps for the numerical derivative
            int steps = this.stepsModel.getNumber().intValue();
            parameters.setInt("Steps", steps);
            
            if (sendMessage)
            {
                this.sendMessage(this, "Modified");
            }
        }
        catch (Exception ex)
        {
        	ErrorLogger.log(ex);
        }
    }

	@Override
	public void stateChanged(ChangeEvent e) {
        try
        {
            this.storeSettings(true);
        }
        catch (Exception ex)
        {
        	ErrorLogger.log(ex);
        }
    }

	@Override
	public String getOutputPickName()
    {
        // A fixed name, returned regardless of the settings.
        return "FBP_AMP";
    }

	@Override
	public void itemStateChanged(ItemEvent e)
    {
        try
        {
            this.storeSettings(true);
        }
        catch (Exception ex)
        {
        	ErrorLogger.log(ex);
        }
    }
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			this.storeSettings(true);
        } catch (Exception ex) {
        	ErrorLogger.log(ex);
        }
	}

	
	public void process(DataSet ds) throws Exception {
		try {
			boolean isBatch = RefractionProject.getInstance().isBatchMode();
			this.inputSet = ds;
			int outputMode = parameters.getInt("Output", 0);
			
			int steps = parameters.getInt("Steps", 0);

			for (int i=0; i < this.inputSet.getTraceCount(); i++) {
				Trace t = this.inputSet.getTrace(i);
				int len = t.getSamples().getLength();
				// All four buffers grow together to len+100, so a slightly longer later trace
				// needs no new allocation; for example, a 1000-sample trace after the initial 10
				// slots gives 1100-slot buffers, which a later 1050-sample trace reuses.
				if (len > this.amplitudes.length) {
					this.amplitudes = new float[len+100];
					this.cumulativeEnergy = new float[len+100];
					this.squaredEnergy = new float[len+100];
					this.derivativeBuffer = new float[len+100];
				}
				// get the amplitude data
				t.getSamples().copyTo(this.amplitudes);

				// cumulative energy
				this.cumulativeEnergy[0] = this.amplitudes[0]*this.amplitudes[0];
				// Running sum of squares: cumulativeEnergy[j] is the sum of the squared amplitudes
				// 0 through j. It is computed but not written to any output.
				for (int j=1; j < len; j++)
				{
					this.cumulativeEnergy[j] = this.cumulativeEnergy[j-1]+this.amplitudes[j]*this.amplitudes[j];
				}
				

				
				// squared amplitudes
				for (int j=0; j < len; j++) {
					this.squaredEnergy[j] = this.amplitudes[j]*this.amplitudes[j];
				}
				// zero the ends where the derivative cannot be computed
				for (int j=0; j <= steps; j++) {
					this.derivativeBuffer[j] = 0;
					this.derivativeBuffer[len-1-j] = 0;
				}
				// averaged central differences of the squared amplitudes
				for (int j=steps+1; j < len-1-steps; j++) {
					float d = 0;
					for (int st=1; st <= steps; st++) {
						// assumes a sample interval of one
						float dd = (this.squaredEnergy[j+st]-this.squaredEnergy[j-st])/(2*st);
						d += dd;
					}
					this.derivativeBuffer[j] = d / steps;
				}
				
				
				// Mode 0 writes nothing, so the traces keep their input samples; in the other
				// modes only the first len values of the buffer are copied back.
				if (outputMode == 1) {
					t.getSamples().setValues(this.squaredEnergy, len);
				}
				if (outputMode == 2) {
					t.getSamples().setValues(this.derivativeBuffer, len);
				}
			}

		} catch (Exception ex) {
        	// A failure on one trace stops the loop, so earlier traces keep their written values
        	// and later ones are untouched.
        	ErrorLogger.log(ex);
            this.success = false;
            this.errorMessage = ex.getMessage();
		}
	}
	
	public int getOutputCount() {
		return 1;
	}
	
	
	public boolean hasOutput(int output) throws Exception {
		if (output == 0) return this.inputSet != null;
		return false;
	}

	public String getOutputName(int output) throws Exception {
		if (output == 0) return "Default";
		return "ERROR";
	}

	@Override
	public DataSet getOutput(int output) throws Exception {
		// Returns the same DataSet object passed to process.
		if (output == 0) return this.inputSet;
		return null;
	}
	
	public void release() {
	}  // no resources to clean up
}
