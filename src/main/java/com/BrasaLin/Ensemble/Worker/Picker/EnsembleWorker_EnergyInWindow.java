/*
 * Measures an energy value for each trace inside a time window and stores it under a user-chosen
 * name, through TraceEventProcessor.measureAreaPercent. storeSettings saves the panel's three text
 * fields into parameters. process reads the window and the name from parameters, checks the name,
 * then runs the measurement on the given DataSet, which is returned as output 0. The batch button
 * forwards a message to the owner instead of saving.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Ensemble.TraceEventProcessor;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_EnergyInWindow extends EnsembleWorker implements ParameterListener, ActionListener, ItemListener {
	
	public EnsembleWorker_EnergyInWindow() {
		try {
			workerKey = "EnergyInWindow";
			displayName = "Energy in time window";
			category = "Amplitude";
			isListed = true;
		} catch (Exception e) {
            ErrorLogger.log(e);
        }
	}
	
	@Override
	public String getWorkerName() {
		return "EnsembleWorker_EnergyInWindow";
	}
	
	/**
	 * Assigned at the start of process, before the name is checked, so hasOutput is true even when
	 * the name is rejected.
	 */
	protected DataSet inputSet = null;
	
	protected float[] samples = null;
	
	/**
	 * Null until buildPanel runs; storeValues and storeSettings do nothing while it is null.
	 */
	protected LinearLayoutWidget panel;
	protected SliderWidget thresholdSlider;
    
    protected JTextField minTimeField;
    protected JTextField maxTimeField;
    protected JTextField nameField;
    
    protected JButton batchButton;

	
    public void onChanged(Object paramRef) {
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
    public void storeValues() {
        try
        {
            if (this.panel == null)
                return;

            this.storeSettings(false);
        }
        catch (Exception ex)
        {
        	ErrorLogger.log(ex);
        }
    }
    
	@Override
	public boolean isConfigurable() {
		return true;
	}
	
	@Override
	public JComponent buildPanel() throws Exception {
		try {
			if (this.panel == null) {
				RefractionProject.getInstance().isBatchMode();

                this.panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
                
                GridLayoutWidget widg1 = this.panel.addGrid(3, 0);

                this.minTimeField = new JTextField("0");
                this.maxTimeField = new JTextField("50");
                this.nameField = new JTextField("Energy1");
                
                int r = 0;
	            widg1.addRow(r++, new JLabel("Minimum time"), this.minTimeField);
	            widg1.addRow(r++, new JLabel("Maximum time"), this.maxTimeField);
	            widg1.addRow(r++, new JLabel("Name"), this.nameField);
	            
	            // Stored values replace the initial field text. Listeners are attached afterwards
	            // and only to the two time fields, so an edit to the name alone is saved only
	            // through storeValues or another field's action.
	            this.minTimeField.setText(parameters.getString("MinTime", "0"));
	            this.maxTimeField.setText(parameters.getString("MaxTime", "50"));
	            this.nameField.setText(parameters.getString("Name", "Energy1"));
	            
	            this.minTimeField.addActionListener(this);
	            this.maxTimeField.addActionListener(this);

                this.panel.addSpacing(20);

                this.batchButton = this.panel.addButton("Start batch analysis, add entry to trace table", this, 0);

                this.panel.addSpacing(10);
                LayoutHelper.applyLayout(this.panel, -2, null, true);
			}
			
			return this.panel;
			
		} catch (Exception ex) {
        	ErrorLogger.log(ex);
        	throw ex;
		}
	}
	
    protected void storeSettings(boolean sendMessage)
    {
        try
        {
            if (this.panel == null)
                return;

            // Both times go through NumberParser with 0.0 and the 0.0 to 5000.0 arguments; no
            // ordering between the minimum and the maximum is enforced here.
            parameters.setDouble("MinTime", NumberParser.parseDouble(minTimeField, 0.0, 0.0, 5000.0));
            parameters.setDouble("MaxTime", NumberParser.parseDouble(maxTimeField, 0.0, 0.0, 5000.0));
            // The name is stored as typed and is checked only in process.
            parameters.setString("Name", nameField.getText());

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
    public void actionPerformed(ActionEvent e)  {
        try
        {
            // If batch button was pressed, start batch analysis
            if (this.batchButton == e.getSource())
            {
                this.sendMessage(this, "SendMessageToOwner");
                return;
            }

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
        try
        {
            // The stored name also serves as the output pick name; the fallback is returned if
            // reading the parameters throws.
            return parameters.getString("Name", "Energy1");
        }
        catch (Exception ex)
        {
        	ErrorLogger.log(ex);
        }

        return "Energy1";
    }

	protected String duplicatePickMessage = "Pick with that name already exists";
	public void process(DataSet ds) throws Exception {
		try {
			boolean isBatch = RefractionProject.getInstance().isBatchMode();
			this.inputSet = ds;
			double minT = parameters.getDouble("MinTime", 0.0);
			double maxT = parameters.getDouble("MaxTime", 50.0);
			String pname = parameters.getString("Name", "Energy1");
			
	        // A failed check sets success to false and returns without measuring; for example, a
	        // one-letter name such as E is rejected here.
	        if (pname.length() < 2)
	        {
	            this.success = false;
	            this.errorMessage = "Name must have at least 2 characters";
	            return;
	        }

	        // Names that isValidName rejects with flags true and false get the
	        // spaces-and-special-characters message.
	        if (!NumberFormatter.isValidName(pname, true, false))
	        {
	            this.success = false;
	            this.errorMessage = "Spaces and special characters not allowed";
	            return;
	        }

            // The window bounds are narrowed to float for the measurement.
            TraceEventProcessor.measureAreaPercent(ds, pname, (float)minT, (float)maxT);

		} catch (Exception ex) {
        	// Exceptions are logged and turned into a failed result rather than rethrown.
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
	}
}
