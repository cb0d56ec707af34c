/*
 * Configures and runs a picker that takes an existing first-break pick and writes a new pick time
 * based on an amplitude threshold. buildPanel creates the widgets once. storeSettings copies their
 * state into the shared parameters store, and process reads only from that store, so a setting
 * reaches processing only after a widget event or storeValues has saved it. process passes the
 * threshold as a fraction to TraceEventProcessor.measureOnsetTime and refreshes the marker for the
 * output pick. The same DataSet is then exposed as output 0, while the batch button only forwards
 * a message to the owner.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Ensemble.TraceEventProcessor;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class EnsembleWorker_AmpOnsetPicker_Snap extends EnsembleWorker implements ParameterListener, ActionListener, ItemListener {
	
	public EnsembleWorker_AmpOnsetPicker_Snap() {
		try {
			requiresStatics = true;
			workerKey = "AMPPICKERSNAP";
			displayName = "Amplitude onset picker - modify existing pick";
			category = "First break picking";
			isListed = true;
		} catch (Exception e) {
            ErrorLogger.log(e);
        }
	}
	
	@Override
	public String getWorkerName() {
		return "EnsembleWorker_AmpOnsetPicker_Snap";
	}
	
	/**
	 * Set by process and returned unchanged as output 0; while it is null, hasOutput reports no
	 * output.
	 */
	protected DataSet inputSet = null;
	protected float[] samples = null;

	/**
	 * Also serves as the built-panel flag: storeValues and storeSettings return early while it is
	 * null, because the widgets below exist only after buildPanel.
	 */
	protected JTabbedPane tabs;
    protected SliderWidget percentSlider;
    protected JTextField offsetField;
    protected JComboBox<String> inputPickCombo;
    protected JComboBox<String> outputPickCombo;
    protected JButton batchButton;

    protected JCheckBox applyOffsetCheck;
    protected JTextField minOffsetField;
    protected JTextField maxOffsetField;
    
    /**
     * Called by the threshold slider, which gets this worker as its listener in buildPanel; it
     * saves all settings and sends a Modified message.
     */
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
            if (this.tabs == null)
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
			// Widgets are built on the first call only; later calls return the cached tabs, so
			// reopening the panel keeps the same widgets and listeners.
			if (this.tabs == null) {
				boolean isBatch = RefractionProject.getInstance().isBatchMode();
				
				this.tabs = new JTabbedPane();

	            // Main panel
	            // ---------- 
	            LinearLayoutWidget main = LinearLayoutWidget.create(3, null);
	            this.tabs.addTab("Main", main);

	            JLabel nt = new JLabel("<HTML>NOTE!! The \"Compute amplitude envelope\" process should be called BEFORE calling this process</HTML>");
                nt.setBorder(BorderFactory.createRaisedBevelBorder());
                main.addComponent(nt, 0);
	            
                // The stored threshold is the slider's starting value; the default 20 becomes a
                // fraction of 0.2 in process.
                double thresh = parameters.getDouble("Threshold", 20.0);
                // PICK AMPLITUDE THRESHOLD PERCENT SLIDER
                this.percentSlider = new SliderWidget(this, null, "Amplitude percent", 0, thresh, 0.1, 100.0);
                this.percentSlider.setShowValue(true);
                LayoutHelper.applyLayout(this.percentSlider, -1, null, true);
                main.addComponent(this.percentSlider, 0);
                
	            this.inputPickCombo = new JComboBox<String>();
				this.outputPickCombo = new JComboBox<String>();

				// add the pick names
				this.inputPickCombo.addItem("FBP_AMP");
				this.inputPickCombo.addItem("FBP_User");
				this.inputPickCombo.addItem("FBP_TAP");
				this.inputPickCombo.addItem("FBP_Back1");
				this.inputPickCombo.addItem("FBP_Back2");
				this.inputPickCombo.addItem("FBP_Back3");
				
				// add them again to the other combo box
				this.outputPickCombo.addItem("FBP_AMP");
				this.outputPickCombo.addItem("FBP_User");
				this.outputPickCombo.addItem("FBP_TAP");
				this.outputPickCombo.addItem("FBP_Back1");
				this.outputPickCombo.addItem("FBP_Back2");
				this.outputPickCombo.addItem("FBP_Back3");

				// select the stored items
				String inItem = parameters.getString("Input", "FBP_TAP");
				String outItem = parameters.getString("Name", "FBP_AMP");
				// Selections are restored before the action listeners are attached, so these calls
				// do not trigger storeSettings; a stored name that is not among the six items
				// leaves the combo on its current selection.
				this.inputPickCombo.setSelectedItem(inItem);
				this.outputPickCombo.setSelectedItem(outItem);

				this.inputPickCombo.addActionListener(this);
				this.outputPickCombo.addActionListener(this);

				LinearLayoutWidget llwPickText = main.addLayout(
						LinearLayoutWidget.Orientation.Vertical, 0, "Pick name, event",
						0);

				LinearLayoutWidget llwPickText1 = llwPickText.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);

				llwPickText1.addComponent(
						new JLabel("Input pick name"), 0);
				llwPickText1.addComponent(this.inputPickCombo, 10);

				LinearLayoutWidget llwPickText2 = llwPickText.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);

				llwPickText2.addComponent(
						new JLabel("Output pick name"), 0);
				llwPickText2.addComponent(this.outputPickCombo, 10);

				String batchButtonTitle = "";
				// Only the button label depends on batch mode; pressing the button does the same
				// thing in both cases.
				if (isBatch)
					batchButtonTitle = "Start batch picker, add entry to trace table";
				else
					batchButtonTitle = "Start batch picker, create ASCII pick file";

				this.batchButton = main.addButton(batchButtonTitle, this, 0);

	            // Offset Page
	            // -----------
	            LinearLayoutWidget offsetPage = LinearLayoutWidget.create(3, null);
	            this.tabs.addTab("Offset", offsetPage);

	            // These offset limits are saved to parameters and mirrored into the public fields
	            // below; process itself does not read them.
	            GridLayoutWidget offset1 = offsetPage.addGrid(0, "Offset limits (BATCH JOB ONLY!)", 0);
	            int r = 0;
                applyOffsetCheck = new JCheckBox("Apply offset limits");
                applyOffsetCheck.setSelected(parameters.getBoolean("BatchApplyOffsetLimits", false));
                offset1.addCell(applyOffsetCheck, r, 1, 1.0, 10.0);
                r++;
	            minOffsetField = new JTextField(parameters.getString("BatchMinOffset", "0"));
	            maxOffsetField = new JTextField(parameters.getString("BatchMaxOffset", "100000"));
	            offset1.addRow(r++, new JLabel("Min offset"), minOffsetField);
	            offset1.addRow(r++, new JLabel("Max offset"), maxOffsetField);
	            
	            offsetPage.addSpacing(10);

	            LayoutHelper.applyLayout(this.tabs, -2, null, true);
			}
			
			return this.tabs;
			
		} catch (Exception ex) {
        	ErrorLogger.log(ex);
        	throw ex;
		}
	}
	
	public void enableOverwrite() {
		try {
			parameters.setBoolean("Overwrite", true);
        } catch (Exception ex) {
        	ErrorLogger.log(ex);
        }
	}
	
	/**
	 * Mirrors of the offset-limit parameters, refreshed on each storeSettings call once the panel
	 * exists; until then they keep these initial values.
	 */
	public boolean applyOffsetLimits = false;
	public double minOffset = 0;
	public double maxOffset = 0;

	/**
	 * Writes every widget value into parameters, then reads the offset values back so the public
	 * fields match exactly what was stored, as NumberParser returned them.
	 */
	protected void storeSettings(boolean sendMessage) {
        try
        {
            if (this.tabs == null)
                return;

            // Main settings
            parameters.setDouble("Threshold", percentSlider.getValue());
            // getSelectedItem has a value here because both combos were filled with six items in
            // buildPanel before any selection was restored.
            parameters.setString("Input", inputPickCombo.getSelectedItem().toString());
            parameters.setString("Name", outputPickCombo.getSelectedItem().toString());

            parameters.setBoolean("BatchApplyOffsetLimits", applyOffsetCheck.isSelected());
            parameters.setDouble("BatchMinOffset", NumberParser.parseDouble(this.minOffsetField, 0.0, 0.0, 1E06));
            parameters.setDouble("BatchMaxOffset", NumberParser.parseDouble(this.maxOffsetField, 0.0, 0.0, 1E06));
            
            this.applyOffsetLimits = parameters.getBoolean("BatchApplyOffsetLimits", false);
            this.minOffset = parameters.getDouble("BatchMinOffset", 0.0);
            this.maxOffset = parameters.getDouble("BatchMaxOffset", 1E06);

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
	
	/**
	 * Returns the stored output name, or an empty string if reading the parameters throws.
	 */
	@Override
	public String getOutputPickName() {
		try {
			return parameters.getString("Name", "FBP_AMP");
		} catch (Exception ex) {
        	ErrorLogger.log(ex);
		}
		return "";
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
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
        try
        {
            // If batch button was pressed, start batch picking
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
	
	protected String duplicatePickMessage = "Pick with that name already exists";
	public void process(DataSet ds) throws Exception {
		try {
			boolean isBatch = RefractionProject.getInstance().isBatchMode();
			this.inputSet = ds;

			double thresh = parameters.getDouble("Threshold", 20.0);
			// The threshold is clamped to 0.1 to 100 percent, then converted to a fraction: 20
			// gives 0.2, 0 is raised to 0.1 and gives 0.001, and 250 is lowered to 100 and gives
			// 1.0.
			thresh = Math.min(Math.max(0.1, thresh), 100.0);
			// This default of FBP_User differs from the FBP_TAP default in buildPanel; the two
			// matter only when no Input value has been stored.
			String inputPickName = parameters.getString("Input", "FBP_User");
			String newPickName = parameters.getString("Name", "FBP_AMP");
			boolean overwrite = parameters.getBoolean("Overwrite", false);
			
			TraceEventProcessor.measureOnsetTime(ds, inputPickName, newPickName, (float)(0.01f*thresh));
			
			// Any marker for the output name is dropped first; interactive runs re-add it as a red
			// filled oval, and batch runs leave it absent.
			ds.getMarkers().remove(newPickName);

			if (!isBatch)
				ds.getMarkers().addMarker(newPickName, Color.red, 9, MarkerShape.FilledOval);

            // These are recorded only after measureOnsetTime returns; an exception skips them and
            // marks the run as failed with its message instead of rethrowing.
            this.pickCreated = true;
            this.createdPickName = newPickName;

		} catch (Exception ex) {
        	ErrorLogger.log(ex);
            this.success = false;
            this.errorMessage = ex.getMessage();
		}
	}
	
	public int getOutputCount() {
		return 1;
	}
	
	/**
	 * True only once process has stored a DataSet; indices other than 0 never have output.
	 */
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
		// Returns the same DataSet object given to process.
		if (output == 0) return this.inputSet;
		return null;
	}
	
	public void release() {
	}
}
