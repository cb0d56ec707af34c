/*
 * Picks first-break onsets by amplitude threshold and stores them under the fixed pick name
 * "FBP_AMP". A tabbed panel edits the threshold percent, trend, window and deviation limits, and
 * batch offset limits, all kept in settings. Each control change runs applySettings, which copies
 * every existing widget into settings, mirrors the batch offset limits into public fields, and
 * notifies the owner with "Modified"; the batch button instead sends "SendMessageToOwner".
 * performWork reads the settings, picks with TraceEventProcessor using the threshold as a
 * fraction, then runs optional clean-up passes in a fixed order: trend outliers, per-line
 * deviations, then the time window. Markers are added only when no project session exists.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Ensemble.TraceEventProcessor;
import com.BrasaLin.survey.PickEvent;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class EnsembleWorker_AmpOnsetPicker extends EnsembleWorker implements ParameterListener, ActionListener, ItemListener
{
    public EnsembleWorker_AmpOnsetPicker() {
        try {
            this.requiresStatics = true;
            this.code = "AMPPICKER";
            this.description = "Amplitude onset picker";
            this.category = "First break picking";

            this.interactive = true;
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public String getWorkerName() {
        return "EnsembleWorker_AmpOnsetPicker";
    }

    protected DataSet inputData = null;
    /**
     * Set to true by a successful performWork. The output methods here test inputData instead.
     */
    protected boolean outputReady = false;

    protected float[] samples = null;

    /**
     * Also serves as the "panel built" flag: saveSettings and applySettings do nothing while it is
     * null.
     */
    protected JTabbedPane tabs;
    protected SliderWidget amplitudeSlider;
    protected JTextField pickNameField;
    protected JButton batchButton;
    protected JCheckBox minimizeCheck;
    protected JCheckBox applyTrendCheck;
    protected JTextField trendErrorField;
    protected JCheckBox windowLimitCheck;
    protected JTextField windowLimitField;
    protected JCheckBox applyOffsetCheck;
    protected JTextField minOffsetField;
    protected JTextField maxOffsetField;

    /**
     * Slider callback. It takes the same path as the other controls, saving everything and
     * notifying the owner.
     */
    public void onChanged(Object source) {
        try {
            applySettings(true);
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void saveSettings() {
        try {
            // Before the panel exists there are no widgets to read, so stored settings stay as
            // they are.
            if(tabs == null) return;
            // Passes false, so a save does not send a "Modified" notification.
            applySettings(false);
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean hasPanel() {
        return true;
    }

    @Override
    public JComponent getPanel() throws Exception {
        try {
            if(tabs == null) {
                // Checked only on the first build. The Limits tab and the batch button text
                // reflect whether a session existed then, not later.
                boolean hasTraceTable = RefractionProject.getInstance().hasSession();

                tabs = new JTabbedPane();

                //setup Main tab
                LinearLayoutWidget mainPanel = LinearLayoutWidget.create(3, null);
                tabs.addTab("Main", mainPanel);

                JLabel label = new JLabel("<HTML>NOTE!! The \"Compute amplitude envelope\" process should be called BEFORE calling this process</HTML>");
                label.setBorder(BorderFactory.createRaisedBevelBorder());
                mainPanel.addComponent(label, 0);

                // The slider range of 0.1 to 100 is the same range performWork clamps the
                // threshold to, with a default of 20 percent.
                double amplitude = settings.getDouble("Threshold", 20.0);
                amplitudeSlider = new SliderWidget(this, null, "Amplitude percent", 0, amplitude, 0.1, 100);
                amplitudeSlider.setFractional(true);
                LayoutHelper.applyLayout(amplitudeSlider, -1, null, true);
                mainPanel.addComponent(amplitudeSlider, 0);

                // The pick name is shown but not editable; performWork always uses "FBP_AMP".
                pickNameField = new JTextField("FBP_AMP");
                pickNameField.addActionListener(this);
                pickNameField.setEnabled(false);

                // The pick-name row is a horizontal layout nested inside a titled vertical group.
                LinearLayoutWidget pickNameRow = mainPanel.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, "Pick name, event", 0).addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);

                pickNameRow.addComponent(new JLabel("Pick name"), 0);

                pickNameRow.addComponent(pickNameField, 10);

                String buttonText = "";

                // The button itself only notifies the owner; the text tells the user what the
                // batch run produces with or without a trace table.
                if(hasTraceTable)
                    buttonText = "Start batch picker, add entry to trace table";
                else
                    buttonText = "Start batch picker, create ASCII pick file";

                batchButton = mainPanel.addButton(buttonText, this, 0);

                //setup Limits tab
                if(hasTraceTable) {
                    // Without a session none of these controls are created. applySettings then
                    // skips them, and performWork uses whatever those settings last held or their
                    // defaults.
                    LinearLayoutWidget limitsPanel = LinearLayoutWidget.create(3, null);
                    tabs.addTab("Limits", limitsPanel);

                    applyTrendCheck = new JCheckBox("Apply");
                    boolean useTrendTemplate = settings.getBoolean("ApplyTrend", false);
                    applyTrendCheck.setSelected(useTrendTemplate);
                    applyTrendCheck.addActionListener(this);

                    double maxTrendError = settings.getDouble("TrendError", 200);
                    trendErrorField = new JTextField(Double.toString(maxTrendError));
                    trendErrorField.addActionListener(this);
                    LinearLayoutWidget templateRow = limitsPanel.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, "Limits picks using linear moveout curves", 0);
                    templateRow.addComponent(new JLabel("Max error"), 0);
                    templateRow.addComponent(trendErrorField, 10);
                    templateRow.addComponent(applyTrendCheck, 0);

                    windowLimitCheck = new JCheckBox("Kill picks outside window: ");
                    windowLimitCheck.addActionListener(this);
                    boolean useWindowLimits = settings.getBoolean("WindowLimit", false);
                    windowLimitCheck.setSelected(useWindowLimits);


                    // Shows 100 unless a time was saved, matching the default performWork uses for
                    // "WindowLimitTime".
                    windowLimitField = new JTextField();
                    windowLimitField.addActionListener(this);
                    windowLimitField.setText("100");
                    if(settings.contains("WindowLimitTime")) {
                        double windowLimitTime = settings.getDouble("WindowLimitTime", 100.0);
                        windowLimitField.setText(Double.toString(windowLimitTime));
                    }

                    LinearLayoutWidget windowLimitRow = limitsPanel.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, "Limits picks outside of time window (centered on zero)", 0);
                    windowLimitRow.addComponent(windowLimitCheck, 0);
                    windowLimitRow.addComponent(windowLimitField, 10);
                    // The field can be edited only while the check box is selected; applySettings
                    // repeats this on every change.
                    windowLimitField.setEditable(windowLimitCheck.isSelected());
                    windowLimitField.setEnabled(windowLimitCheck.isSelected());


                    LinearLayoutWidget minimizePanel = limitsPanel.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, "Minimize deviations (shot gathers only!)", 0);

                    minimizeCheck = new JCheckBox("Minimize trace-to-trace pick deviations");
                    boolean deviation = settings.getBoolean("Deviation", false);
                    minimizeCheck.setSelected(deviation);
                    minimizeCheck.addActionListener(this);

                    minimizePanel.addComponent(minimizeCheck, 0);
                    minimizePanel.addComponent(new JLabel("     Requires linear moveout trend curves "), 0);
                }

                // The Offset tab is always built, so applySettings reads its three controls
                // without null checks.
                LinearLayoutWidget offsetPanel = LinearLayoutWidget.create(3, null);
                tabs.addTab("Offset", offsetPanel);

                int row = 0;
                // These limits are stored in settings and copied to the public batch fields by
                // applySettings; performWork does not read them.
                GridLayoutWidget batchOffsetPanel = offsetPanel.addGrid(0, "Offset limits (BATCH JOB ONLY!)", 0);
                applyOffsetCheck = new JCheckBox("Apply offset limits");
                applyOffsetCheck.setSelected(settings.getBoolean("BatchApplyOffsetLimits", false));
                batchOffsetPanel.addCell(applyOffsetCheck, row, 1, 1.0, 10.0);
                row++;
                minOffsetField = new JTextField(settings.getString("BatchMinOffset", "0"));
                maxOffsetField = new JTextField(settings.getString("BatchMaxOffset", "100000"));

                batchOffsetPanel.addRow(row++, new JLabel("Min offset"), minOffsetField);
                batchOffsetPanel.addRow(row++, new JLabel("Max offset"), maxOffsetField);


                offsetPanel.addSpacing(10);


                LayoutHelper.applyLayout(tabs, GroupLayout.PREFERRED_SIZE, null, true);
            }
            return tabs;
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Sets "Overwrite" in settings. No panel control changes this value.
     */
    public void enableOverwrite() {
        try {
            settings.setBoolean("Overwrite", true);
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Public copies of the batch offset limits, refreshed from settings on every applySettings
     * call once the panel exists.
     */
    public boolean batchApplyOffset =  false;
    public double batchMinOffset = 0.0;
    public double batchMaxOffset = 0.0;
    protected void applySettings(boolean sendNotification) {
        try {
            // Without the panel none of the widgets exist, and the public batch fields keep their
            // previous values.
            if(tabs == null) return;
            settings.setDouble("Threshold", amplitudeSlider.getValue());

            // These controls exist only when the Limits tab was built with a session, hence the
            // null checks.
            if(minimizeCheck != null)
                settings.setBoolean("Deviation", minimizeCheck.isSelected());

            if(applyTrendCheck != null)
                settings.setBoolean("ApplyTrend", applyTrendCheck.isSelected());

            if(trendErrorField != null) {
                // Parsed by NumberParser with 200 as the fallback and 1 to 1000 as the range. The
                // stored value also sets the tolerance for both trend calls in performWork.
                double maxTrendError = NumberParser.parseDouble(trendErrorField, 200, 1, 1000);
                settings.setDouble("TrendError", maxTrendError);
            }

            if(windowLimitCheck != null) {
                settings.setBoolean("WindowLimit", windowLimitCheck.isSelected());
                // The window time uses a fallback of 100 and the range 0 to 200000. It is saved
                // even while the check box is off, so re-enabling the box restores it.
                settings.setDouble("WindowLimitTime", NumberParser.parseDouble(windowLimitField, 100, 0, 200000));

                windowLimitField.setEditable(windowLimitCheck.isSelected());
                windowLimitField.setEnabled(windowLimitCheck.isSelected());
            }

            settings.setBoolean("BatchApplyOffsetLimits", applyOffsetCheck.isSelected());
            settings.setDouble("BatchMinOffset", NumberParser.parseDouble(minOffsetField, 0.0, 0.0, 1000000));
            settings.setDouble("BatchMaxOffset", NumberParser.parseDouble(maxOffsetField, 0.0, 0.0, 1000000));

            // Read back from settings, so the public fields hold the parsed values that were just
            // stored rather than the raw text.
            batchApplyOffset = settings.getBoolean("BatchApplyOffsetLimits", false);
            batchMinOffset = settings.getDouble("BatchMinOffset", 0.0);
            batchMaxOffset = settings.getDouble("BatchMaxOffset", 1000000.0);

            // saveSettings passes false here, so only real control changes notify the owner.
            if(sendNotification)
                this.notifyOwner(this, "Modified");
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Matches the pick name performWork uses.
     */
    @Override
    public String getDefaultName() {
        return "FBP_AMP";
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            applySettings(true);
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Comparing the source tells the batch button apart from the text fields and check
            // boxes that share this listener.
            if(batchButton == e.getSource())
                this.notifyOwner(this, "SendMessageToOwner");
            else
                applySettings(true);
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    protected String duplicateNameMessage = "Pick with that name already exists";

    protected void performWork(DataSet inputData) throws Exception {
        try {
            boolean hasTraceTable = RefractionProject.getInstance().hasSession();
            this.inputData = inputData;

            boolean minimizeDeviations = settings.getBoolean("Deviation", false);
            double adjustLimit = settings.getDouble("Threshold", 20.0);

            // Example: a stored 250 is clamped to 100 and a stored 0.02 to 0.1, which reach the
            // picker as the fractions 1.0 and 0.001.
            double thresholdPercent = adjustLimit;

            //make sure thresholdPercent is between 0.1 and 100.0
            thresholdPercent = Math.min(Math.max(thresholdPercent, 0.1), 100.0);

            String pickName = "FBP_AMP";
            boolean overwrite = settings.getBoolean("Overwrite", false);

            boolean useTrendTemplate = settings.getBoolean("ApplyTrend", false);
            double maxTrendError = settings.getDouble("TrendError", 200);

            // The percent becomes a fraction here, so the default of 20 passes 0.2f. The trend
            // flag and maxTrendError are passed on as well.
            TraceEventProcessor.measureHalfWidthTime(inputData, pickName, (float)(0.01f * thresholdPercent), useTrendTemplate, 0.0f, (float)maxTrendError);

            // The outlier pass uses the same maxTrendError as the picking call, and runs only when
            // trend limits are switched on.
            if(useTrendTemplate)
                TraceEventProcessor.clearTemplateOutliers(inputData, pickName, (float)maxTrendError);

            // Picks out of line with their neighbours are replaced from them, per receiver line; the
            // onset is no peak or trough, so a replaced time is not moved onto one.
            if(minimizeDeviations)
                TraceEventProcessor.findEventsPerLine(inputData, pickName, PickEvent.NoEvent);

            // Runs after the other passes, so a time they replaced can still be cleared. The
            // window is given by 0.0 and the stored time, which defaults to 100.
            if(settings.getBoolean("WindowLimit", false)) {
                double windowLimitTime = settings.getDouble("WindowLimitTime", 100.0);
                TraceEventProcessor.clearOutsideWindow(inputData, pickName, 0.0f, (float)windowLimitTime);
            }


            // Removed on every run and added back below only when there is no session, so with a
            // session the data set has no marker for this pick.
            inputData.getMarkers().remove(pickName);

            if(!hasTraceTable)
                inputData.getMarkers().addMarker(pickName, Color.red, 9, MarkerShape.FilledOval);

            // outputReady and createdPickName (the batch picker's column) are set only on success;
            // an exception leaves them unchanged and marks the worker invalid.
            this.outputReady = true;
            this.createdPickName = pickName;
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
            // An exception skips setting outputReady and createdPickName, and reports the message
            // through errorMessage.
            this.valid = false;
            this.errorMessage = ex.getMessage();
        }
    }

    /**
     * Nothing is cleared, so inputData and outputReady keep their last values.
     */
    public void reset() {

    }

    /**
     * Returns the number of outputs this worker possesses
     */
    public int getOutputCount() {
        return 1;
    }

    /**
     * Returns true if the output with the given index is ready to generate output
     */
    public boolean hasOutput(int index) throws Exception {
        // Only index 0 exists; it is ready once any data set has been stored.
        if(index == 0) {
            return this.inputData != null;
        }
        return false;

    }

    public String getOutputName(int index) throws Exception {
        if(index ==0)
            return "Default";
        return "ERROR";
    }

    @Override
    public DataSet getOutput(int index) throws Exception {
        if(index == 0)
            return inputData;
        return null;
    }
}
