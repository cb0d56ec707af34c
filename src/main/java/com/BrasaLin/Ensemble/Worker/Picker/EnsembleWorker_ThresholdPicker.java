/*
 * Automatically picks first breaks on a trace data set by threshold and stores them under the
 * fixed pick name FBP_TAP, with a tabbed settings panel. The panel is built once, on the first
 * getWidget call, from stored parameters, and saveSettings copies the controls back into those
 * parameters. The Limits tab exists only when the project has a session, so its controls may stay
 * null and saveSettings checks each one. performWork may first filter traces by offset in batch
 * jobs, then calls TraceEventProcessor.measureEventsInWindow, optionally findEventsPerLine and
 * clearOutsideWindow, and finally resets the FBP_TAP marker. The event type comes from the
 * PickerKeyBindings singleton, not from a stored parameter.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Ensemble.TraceEventProcessor;
import com.BrasaLin.Windows.Refraction.Picking.PickEventCombo;
import com.BrasaLin.survey.PickEvent;
import com.BrasaLin.survey.PickerKeyBindings;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class EnsembleWorker_ThresholdPicker extends EnsembleWorker
implements ParameterListener, ActionBroadcaster.ChangeListener2, ActionListener, ItemListener
{
    /**
     * Set in performWork after any offset filtering, so output 0 is the filtered data set.
     */
    protected DataSet pickData = null;
    protected float samples[] = null; // trace samples
    
    protected JTabbedPane tabbedPane;
    protected SliderWidget thresholdSlider;
    protected JTextField pickNameField;
    protected PickEventCombo pickEventCombo;
    protected JButton startBatchButton;
    protected JCheckBox deviationCheck;
    
    protected JCheckBox applyTrendCheck;
    protected JTextField trendErrorField;
    protected JCheckBox windowLimitCheck;
    protected JTextField windowTimeField;
    
    protected JCheckBox applyOffsetCheck;
    protected JTextField minOffsetField;
    protected JTextField maxOffsetField;
    
    
    public EnsembleWorker_ThresholdPicker()
    {
	try {
	    isWorker = true; // is worker
            isTapWorker = true; // is tap worker
    	    shortName = "TAP"; // create as different name
            menuTitle = "Threshold auto picker"; // menu title
            menuGroup = "First break picking";
	    requiresStatics = true; // create new picks
	}
	catch (Exception e) {
	    ErrorLogger.log(e);
	}
    }
    
    @Override
    public String getWorkerClassName()
    {
	return("EnsembleWorker_ThresholdPicker");
    }
    
    // listen to sliders
    public void onChanged(Object source)
    {
	try {
	    saveSettings(true); // notify owner
	}
	catch (Exception e) {
	    ErrorLogger.log(e);
	}
    }
    
    @Override
    public void updateParameters()
    {
	try {
	    // No controls exist before the widget is built, so stored parameters are left untouched.
	    if (tabbedPane == null)
		return;

	    saveSettings(false);
	}
	catch (Exception e) {
	    ErrorLogger.log(e);
	}
    }
    
    // need a widget
    @Override
    public boolean hasWidget()
    {
	return(true);
    }
    
    @Override
    public JComponent getWidget() throws Exception
    {
	try {
	    // Built only once; later calls return the cached tabbed pane.
	    if (tabbedPane == null) {
		boolean modifyMode = RefractionProject.getInstance().hasSession();

		tabbedPane = new JTabbedPane(); // create tab panel
		LinearLayoutWidget panel = LinearLayoutWidget.create(3, null); // has button row on bottom
		tabbedPane.addTab("Main", panel); // add main tab pane
		
		// Starts at the stored threshold, default 0.8; performWork clamps it to 0.01 to 0.99, so a
		// stored 1.0 is used as 0.99.
		double threshold = parameters.getDouble("Threshold", 0.8);
		thresholdSlider = new SliderWidget(this, null, "Threshold", 0, threshold, 0.01, 1.0);
		thresholdSlider.setShowValue(false);
		LayoutHelper.applyLayout(thresholdSlider, -1, null, true);
		panel.addComponent(thresholdSlider, 0);
		
		pickNameField = new JTextField("FBP_TAP");
		pickNameField.addActionListener(this);
		// The name cannot be edited because getPickName and performWork both use the constant
		// FBP_TAP.
		pickNameField.setEnabled(false); // no changes, always FBP_TAP
		pickEventCombo = new PickEventCombo();
		// Event combo changes arrive through onChange, not itemStateChanged.
		pickEventCombo.getNotifier().addListener(this);
		
		// layout pick name, event
		LinearLayoutWidget row = panel.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, "Pick name, event", 0)
			.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);		

		row.addComponent(new JLabel("Pick name"), 0);
		row.addComponent(pickNameField, 10);
		row.addComponent(new JLabel("Event"), 0);
		row.addComponent(pickEventCombo, 0);
		
		String buttonMessage = "";
		if (modifyMode) {
		    buttonMessage = "Start batch picker, add entry to trace table";	
		}
		else
		    buttonMessage = "Start batch picker, create ASCII pick file";
		// The button label depends only on whether a session exists.
		startBatchButton = panel.addButton(buttonMessage, this, 0);
		
		panel.addSpacing(10);
		
		
		// Without a session the trend, window and deviation controls stay null, so saveSettings
		// leaves their parameters as stored.
		if (modifyMode) {
		    LinearLayoutWidget panel2 = LinearLayoutWidget.create(3, null); // has button row on bottom
		    tabbedPane.addTab("Limits", panel2); // add limits tab pane		    

		    applyTrendCheck = new JCheckBox("Apply");
		    boolean applyTrend = parameters.getBoolean("ApplyTrend", false);
		    applyTrendCheck.setSelected(applyTrend);
		    applyTrendCheck.addActionListener(this);
		    double trendError = parameters.getDouble("TrendError", 200.0);		
		    trendErrorField = new JTextField(Double.toString(trendError));
		    trendErrorField.addActionListener(this);
		    LinearLayoutWidget row2 = panel2.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0,
			"Limits picks using linear moveout curves", 0);
		    row2.addComponent(new JLabel("Max error"), 0);
		    row2.addComponent(trendErrorField, 10);
		    row2.addComponent(applyTrendCheck, 0);

		    windowLimitCheck = new JCheckBox("Kill picks outside window: ");
		    windowLimitCheck.addActionListener(this);
		    boolean windowLimit = parameters.getBoolean("WindowLimit", false);
		    windowLimitCheck.setSelected(windowLimit);
		    windowTimeField = new JTextField();
		    windowTimeField.addActionListener(this);
		    // Shows 100 unless a WindowLimitTime value is stored, e.g. a stored 250 shows "250.0".
		    windowTimeField.setText("100");
		    if (parameters.contains("WindowLimitTime")) {
			double windowTime = parameters.getDouble("WindowLimitTime", 100.0);
			windowTimeField.setText(Double.toString(windowTime));
		    }
		    LinearLayoutWidget row3 = panel2.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0,
			"Limits picks outside of time window (centered on zero)", 0);
		    row3.addComponent(windowLimitCheck, 0);
		    row3.addComponent(windowTimeField, 10);
		    // The window time is usable only while its checkbox is selected; saveSettings
		    // reapplies this each time the checkbox fires.
		    windowTimeField.setEditable(windowLimitCheck.isSelected());
		    windowTimeField.setEnabled(windowLimitCheck.isSelected());
		    
		    // deviations
		    LinearLayoutWidget row4 = panel2.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, "Minimize deviations (shot gathers only!)", 0);
		    deviationCheck = new JCheckBox("Minimize trace-to-trace pick deviations");
		    boolean deviation = parameters.getBoolean("Deviation", false);
		    deviationCheck.setSelected(deviation);
		    deviationCheck.addActionListener(this);
		    row4.addComponent(deviationCheck, 0);
		    row4.addComponent(new JLabel("     Requires linear moveout trend curves "), 0);
		    
		    
		    panel2.addSpacing(10); // need space for button
		    
		}

		// ---- Offset limits
		LinearLayoutWidget offsetTab = LinearLayoutWidget.create(3, null); // has button row on bottom
		tabbedPane.addTab("Offset", offsetTab); // add offset tab pane		    

		GridLayoutWidget gridRow = offsetTab.addGrid(0, "Offset limits (BATCH JOB ONLY!)", 0);
		int gridRowIndex = 0;
		
		// The offset controls have no listeners; their values are stored only when saveSettings
		// runs for another control or the batch button.
		applyOffsetCheck = new JCheckBox("Apply offset limits");
		boolean batchApplyLimits = parameters.getBoolean("BatchApplyOffsetLimits", false);
		applyOffsetCheck.setSelected(batchApplyLimits);
		gridRow.addCell(applyOffsetCheck, gridRowIndex, 1, 1.0, 10.0);
		gridRowIndex++;

		String minOffsetText = parameters.getString("BatchMinOffset", "0");
		minOffsetField = new JTextField(minOffsetText);

		String maxOffsetText = parameters.getString("BatchMaxOffset", "100000");
		maxOffsetField = new JTextField(maxOffsetText);

		gridRow.addRow(gridRowIndex++, new JLabel("Min offset"), minOffsetField);
		gridRow.addRow(gridRowIndex++, new JLabel("Max offset"), maxOffsetField);

		offsetTab.addSpacing(10); // need space for button
		
		
		// Fix layout for all panes
		LayoutHelper.applyLayout(tabbedPane, -2, null, true);
	    }
	    return(tabbedPane);
	}
	catch (Exception e) {
	    ErrorLogger.log(e);
	    throw e;
	}
    }
    
    public void onReset()
    {
	try {
	    // A reset stores Overwrite as true.
	    parameters.setBoolean("Overwrite", true);
	}
	catch (Exception e) {
	    ErrorLogger.log(e);
	}
    }
    
    public void onChange(Object source, Object value)
    {
	try {
	    // Only event combo changes count, and "Modified" is sent only while the key bindings are
	    // refreshing.
	    if (source != pickEventCombo)
		return;
	    if (PickerKeyBindings.getInstance().refreshing)
		this.sendMessage(this, "Modified"); // update windows
	}
	catch (Exception e) {
	    ErrorLogger.log(e);
	}
    }
    
    protected void saveSettings(boolean notifyOwner)
    {
	try {
	    parameters.setDouble("Threshold", thresholdSlider.getValue());
	    parameters.setString("Name", pickNameField.getText());
	    parameters.setBoolean("BatchApplyOffsetLimits", applyOffsetCheck.isSelected());
	    parameters.setDouble("BatchMinOffset", NumberParser.parseDouble(minOffsetField, 0.0, 0.0, 1000000.0));
	    parameters.setDouble("BatchMaxOffset", NumberParser.parseDouble(maxOffsetField, 0.0, 0.0, 1000000.0));
	    // Each Limits control is checked because that tab exists only in session mode.
	    if (deviationCheck != null)
		parameters.setBoolean("Deviation", deviationCheck.isSelected());
	    if (this.applyTrendCheck != null)
		parameters.setBoolean("ApplyTrend", applyTrendCheck.isSelected());
	    if (this.trendErrorField != null)
		parameters.setDouble("TrendError", NumberParser.parseDouble(trendErrorField, 200.0, 1.0, 1000.0));
	    if (this.windowLimitCheck != null) {
		parameters.setBoolean("WindowLimit", this.windowLimitCheck.isSelected());
		parameters.setDouble("WindowLimitTime", NumberParser.parseDouble(windowTimeField, 100.0, 0.0, 200000.0));
		// Keeps the window time field's state in step with the checkbox after every save.
		windowTimeField.setEditable(windowLimitCheck.isSelected());
		windowTimeField.setEnabled(windowLimitCheck.isSelected());
	    }
	    if (notifyOwner)
		sendMessage(this, "Modified");
	}
	catch (Exception e) {
	    ErrorLogger.log(e);
	}
    }
    
    @Override
    public String getPickName()
    {
	// Fixed name, the same constant performWork writes picks under.
	return("FBP_TAP");
    }
    
    // controls widget changed
    @Override
    public void itemStateChanged(ItemEvent e)
    {
	try {
	    saveSettings(true);
	}
	catch (Exception e2) {
	    ErrorLogger.log(e2);
	}
    }

    public boolean sendingToOwner = false;

    // controls widget changed or button pressed
    @Override
    public void actionPerformed(ActionEvent e)
    {
	try {
	    // The batch button saves all settings without a "Modified" message, so the batch run sees
	    // the latest values, including the offset fields.
	    if (startBatchButton == e.getSource()) {
		sendingToOwner = false;
		saveSettings(false); // no notify owner
		sendMessage(this, "SendMessageToOwner");
		return;
	    }
	    else
		saveSettings(true); // notify owner
	}
	catch (Exception exception) {
	    ErrorLogger.log(exception);
	}
    }
    
    protected String duplicateNameMessage = "Pick with that name already exists";

    protected void performWork(DataSet vs) throws Exception
    {           
	try {
	    // first, reapply current offset limits
	    boolean applyOffset = false;
	    double minOffset = 0.0;
	    // Defaults for non-batch runs: offset filtering is off and these limits are passed unused.
	    double maxOffset = 100000.0;
	    boolean batch = RefractionProject.getInstance().isBatchMode();
	    // Offset limits apply only in a batch job: the data set is first filtered on the Trace
	    // Offset header, and the same limits go to measureEventsInWindow.
	    if (this.runContext != null && runContext.batchJob) {
		applyOffset = parameters.getBoolean("BatchApplyOffsetLimits", false);
		minOffset = parameters.getDouble("BatchMinOffset", 0.0);
		maxOffset = parameters.getDouble("BatchMaxOffset", 0.0);		
		if (applyOffset)
		    vs.filterByHeader("Trace", "Offset", minOffset, maxOffset);
	    }

	    // Interactive runs with a session are quiet and get no marker; batch runs always get one.
	    boolean quiet = false;
	    if (batch == false)
		quiet = RefractionProject.getInstance().hasSession();

	    // get parameters
	    pickData = vs;
		
	    boolean eventPerLine = parameters.getBoolean("Deviation", false);
	    double threshold = parameters.getDouble("Threshold", 0.8);
	    // Clamped so that 0.0 becomes 0.01 and 1.0 becomes 0.99.
	    threshold = Math.min(Math.max(threshold, 0.01), 0.99);

	    String dbName = "FBP_TAP"; // fixed parameter
	    parameters.getString("Event", PickEvent.Peak.name());
	    this.parameters.getBoolean("Overwrite", false);
	    boolean applyTrend = parameters.getBoolean("ApplyTrend", false);
	    double trendError = parameters.getDouble("TrendError", 200.0);

	    // The event type is taken from the shared key bindings, so the picker follows the current
	    // picking mode.
	    PickEvent eventType = PickerKeyBindings.getInstance().getPickType();

	    TraceEventProcessor.measureEventsInWindow(vs, dbName, eventType, (float)threshold,
		applyTrend, 0.0f, (float)trendError, applyOffset, minOffset, maxOffset);
	    
	    // The deviation step works on the picks just written under FBP_TAP.
	    if (eventPerLine) {
		TraceEventProcessor.findEventsPerLine(vs, dbName, eventType);
	    }
	    boolean doClear = this.parameters.getBoolean("WindowLimit", false);
	    // Picks outside a window centred on zero with the stored time are cleared after all other
	    // picking steps.
	    if (doClear) {
		float clearWindow = (float)parameters.getDouble("WindowLimitTime", 100.0);
		TraceEventProcessor.clearOutsideWindow(vs, dbName, 0.0f, clearWindow);
	    }
	
	    
	    // The old FBP_TAP marker is always removed, so a quiet run leaves none and a repeat run
	    // does not stack a second one.
	    vs.getMarkers().remove(dbName);
	    if (quiet == false)
		vs.getMarkers().addMarker(dbName, Color.red, 9, MarkerShape.FilledOval);
	    
	    // Reached only when no step threw, so a failed run leaves the created flag and name unset.
	    picksCreated = true; // flag success
	    createdPickName = dbName;
	}
	catch (Exception e) {
	    // Errors are logged and reported through succeeded and errorMessage rather than rethrown.
	    ErrorLogger.log(e);
	    succeeded = false;
	    errorMessage = e.getMessage();
	}
    }

    public int getNumOutputs()
    {
	return(1);
    }

    public boolean hasOutput(int index) throws Exception
    {
	// Single output, present once performWork has stored a data set.
	if (index == 0)
	    return( pickData != null);
	return(false);
    }

    public String getOutputName(int index) throws Exception
    {
	if (index == 0)
	    return("Default");
	return("ERROR");
    }

    @Override
    public DataSet getOutput(int index) throws Exception
    {
	// Other indices give null.
	if (index == 0)
	    return( this.pickData);
	return(null);
    }

    public void onDispose() {}
}
