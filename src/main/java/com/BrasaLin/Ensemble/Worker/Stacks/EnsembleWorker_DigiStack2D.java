package com.BrasaLin.Ensemble.Worker.Stacks;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.grid3.Beamformer;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * This class handles digistacking
 */
public class EnsembleWorker_DigiStack2D extends EnsembleWorker implements ParameterListener, ActionListener, ItemListener {
    // Beamformer used for stacking
    protected Beamformer beamformer = new Beamformer();

    // The input data set
    protected DataSet dataSet = null;

    protected float[] buffer = null;

    /**
     * Constructor
     */
    public EnsembleWorker_DigiStack2D() {
        try {
            // Specify the short name of this worker
            shortName = "DIGISTACK2D";

            // Specify the long name of this worker
            longName = "Digistack 2D";

            // Specify the group this worker belongs to
            groupName = "First break picking";

            // Specify that the worker does not cook
            // the input traces
            preserveInput = true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returns the type name
     *
     * @return
     *        Returns the name of this type
     */
    @Override
    public String getTypeName() {
        return "EnsembleWorker_DigiStack2D";
    }

    /**
     * Listens to an updatable object telling this object that
     * it has been updated
     *
     * @param obj
     *        The object telling this object of its
     *        modification
     */
     public void onChanged(Object obj) {
        try {
            applyParameters();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Occurs when the properties of this object have been changed.
     */
    @Override
    public void onPropertiesChanged() {
        try {
            // If panel has not been allocated...
            if (panel == null) {
                // applyParameters reads the text fields, so nothing is applied until createPanel
                // has built them.
                return;
            }

            applyParameters();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returns whether this object is updatable
     *
     * @return
     *        Returns whether this object is updatable
     */
    @Override
    public boolean isUpdatable() {
        return true;
    }

    /**
     * Returns the settings panel
     *
     * @return
     *        Returns the settings panel
     */
    @Override
    public JComponent createPanel() throws Exception
    {
        try
        {
            // If the panel has not already been created...
            if (panel == null)
            {
                // Get the current project
                RefractionProject.getInstance().getProjectName();

                // Create the panel
                panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

                // Get the parameters
                int traceRadius = parameters.getInt("Radius", 2);
                double traceWindow = parameters.getDouble("CorrelationWindow", 48.0);
                double maxTraceShift = parameters.getDouble("MaxShift", 16.0);

                // Fields show the stored parameter values. Listeners are attached afterwards, and
                // setting the text at construction fires no action events.
                correlationWindowField = new JTextField(Double.toString(traceWindow));
                maxShiftField = new JTextField(Double.toString(maxTraceShift));
                radiusField = new JTextField(Integer.toString(traceRadius));

                correlationWindowField.addActionListener(this);
                maxShiftField.addActionListener(this);
                radiusField.addActionListener(this);

                GridLayoutWidget gridPanel = panel.addGrid(3, 0);

                // Correlation window field
                int y = 0;
                gridPanel.addRow(y++, new JLabel("Correlation window(ms)"), correlationWindowField);

                // Maximum trace shift field
                gridPanel.addRow(y++, new JLabel("Maximum shift(ms)"), maxShiftField);

                // Radius field
                gridPanel.addRow(y++, new JLabel("Trace radius"), radiusField);

                panel.addSpacing(10);

                LayoutHelper.applyLayout(panel, -2, null, true);
            }

            return panel;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Applies the parameters to this object
     */
    protected void applyParameters() {
        try {
            // Get the user-specified trace radius
            int traceRadius = NumberParser.parseInt(radiusField, 1, 1, 10);
            parameters.setInt("Radius", traceRadius);

            // Get the correlation window length
            double traceWindow = NumberParser.parseDouble(correlationWindowField, 100.0, 32.0, 500.0);
            parameters.setDouble("CorrelationWindow", traceWindow);

            // Get the maximum trace shift
            double maxTraceShift = NumberParser.parseDouble(maxShiftField, 8.0, 4.0, 64.0);
            parameters.setDouble("MaxShift", maxTraceShift);

            // Send an update
            notifyListeners(this, "Modified");
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returns the short name of the output data set produced by this worker (no extension)
     */
    @Override
    public String getOutputName() {
        // Initialize an empty string representing the output name of this data set
        String outputName = "";

        try {
            // Combine the prefix and the name of the input data set
            outputName = "FBP_" + parameters.getString("Name", "");
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // Return the created output name
        return outputName;
    }

    /**
     * Occurs when the state of a box is changed.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            applyParameters();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Occurs when an action is performed.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            applyParameters();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Applies this worker to the input data set
     *
     * @param input
     *        The input data set
     */
    protected void performWork(DataSet input) throws Exception
    {
        try
        {
            // Set the input data set
            dataSet = input;

            // Get the traceRadius
            int traceRadius = parameters.getInt("Radius", 2);

            // Get the traceWindow
            double traceWindow = parameters.getDouble("CorrelationWindow", 48.0);

            // Get the maximum trace shift
            double maxTraceShift = parameters.getDouble("MaxShift", 16.0);

            // Get the percent original parameter
            double nPercentOrignal = parameters.getDouble("PercentOriginal",0.0);

            // Cap the shift at half the correlation window. A window of 48 and a shift of 16 keep
            // 16, while a window of 32 and a shift of 64 give 16.
            maxTraceShift = Math.min(maxTraceShift, traceWindow / 2.0);

            // Beamform the traces
            beamformer.process(input, traceRadius, (float)traceWindow, (float)maxTraceShift);

            // Apply the gain
            beamformer.applyGain(nPercentOrignal);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            // Mark the run as failed and keep the message for the caller instead of propagating
            // the exception.
            succeeded = false;
            errorMessage = ex.getMessage();
        }
    }

    /**
     * Resets the state of this object
     */
    public void onReset() {
    }

    /**
     * Returns the number of inputs
     *
     * @return
     *        Returns the number of inputs
     */
    public int getInputCount()
    {
        return 1;
    }

    /**
     * Sets whether inputs have been changed or brought online/offline.
     * Returns true if the specified input is ready for processing
     *
     * @param index
     *        The index of the input [0, k[
     *
     * @return
     *        Returns true if the specified input is ready for processing
     */
    public boolean isInputReady(int index) throws Exception
    {
        // If the function is asking for the first input...
        if (index == 0)
        {
            // Return whether the input data set has been specified
            return (dataSet != null);
        }

        // Only input 0 exists. Any other index reports not ready.
        return false;
    }

    /**
     * Returns the group name for the specified input
     *
     * @param index
     *        The input index
     *
     * @return
     *        Returns the group name for the specified input
     */
    public String getGroupName(int index) throws Exception
    {
        // If the function is asking for the first input...
        if (index == 0)
        {
            // Return the group name
            return "Default";
        }

        return "ERROR";
    }

    /**
     * Returns the input at the specified index
     *
     * @param index
     *        The index of the input [0, k[
     *
     * @return
     *        Returns the input at the specified index
     */
    @Override
    public DataSet getInputAt(int index) throws Exception
    {
        // If the function is asking for the first input...
        if (index == 0)
        {
            // Return the input data set
            return dataSet;
        }

        return null;
    }

    // UI elements
    protected LinearLayoutWidget panel;
    protected JTextField correlationWindowField;
    protected JTextField maxShiftField;
    protected JTextField radiusField;
}
