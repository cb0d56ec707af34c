package com.BrasaLin.Ensemble.Worker.Stacks;

import com.PecosCore.Data.interpolation.Interpolator;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.Data.TraceData;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.Seismic.EnsembleCollection;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * This class stacks neighboring traces within receiver line ensembles
 */
public class EnsembleWorker_BruteStack extends EnsembleWorker implements ParameterListener, ActionListener, ItemListener {
    // Per-trace state used for stacking
    protected class TraceState {
        /**
         * Reset to false for every trace on each computeWeights pass; only traces with more than
         * 10 samples that are active in the data set become true.
         */
        public boolean active = false;
        public float sampleInterval;
        public float startTime;
        public float scale;
        public float weight;
        public float amplitude = 1.0f;
        public float gain = 1.0f;
        /**
         * Holds the gained samples of this trace; stackTraces reads neighbours through it, so it
         * must be filled by computeWeights first.
         */
        public Interpolator interpolator = new Interpolator();
    }
    /**
     * One entry per trace position in the current ensemble. The list only grows and entries are
     * reused across ensembles, so each field is re-initialised per pass.
     */
    protected ArrayList<TraceState> traceStates = new ArrayList<>();

    // The input data set
    protected DataSet dataSet = null;

    protected float[] buffer = null;

    // Constructor
    public EnsembleWorker_BruteStack() {
        try {
            // Specify that this worker is updatable
            updatable = true;

            // Specify the short name and the long name of this worker
            shortName = "BRUTESTACK";
            longName = "Brute stack";

            // Specify the group this worker belongs to
            groupName = "First break picking";

            // Specify that the worker does not cook the input traces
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
        return "EnsembleWorker_BruteStack";
    }

    /**
     * Listens to an updatable object telling this object that it has been updated
     *
     * @param obj
     *        The object telling this object of its modification
     */
    public void onChanged(Object obj) {
        // Sends a Modified notification, unlike onPropertiesChanged, which applies silently.
        try {
            // Apply the parameters
            applyParameters(true);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returns the settings panel
     *
     * @return
     *        Returns the settings panel
     */
    @Override
    public JComponent createPanel() throws Exception {
        try {
            // If the panel has not already been created...
            if (panel == null) {
                // Create the panel
                panel = LinearLayoutWidget.create(0, null);

                // Get the current project
                RefractionProject.getInstance().getProjectName();

                // Add the parameter grid
                GridLayoutWidget gridPanel = panel.addGrid(3, 0);

                int y = 0;

                // Add the number of stacked traces field
                gridPanel.addLabel("Number of stacked traces", y, 0);

                // Convert the stored total count to a combo index, the inverse of applyParameters.
                // For example 7 traces gives 7/2-1 = 2, the item "7 total traces (+/- 3 traces)".
                // An even count rounds up: 8 gives index 3, or 9 traces.
                int numTraces = parameters.getInt("NumTraces", 7);
                int numTracesIndex = (numTraces / 2) - 1;

                traceCountBox = new JComboBox<>();
                // Items 1..10 give totals of 3, 5, ... 21 at indexes 0..9, which applyParameters
                // maps back with 3 + 2*index.
                for (int i = 1; i < 11; i++) {
                    String text = String.format("%d total traces ( +/- %d traces)", 1 + (2 * i), i);
                    traceCountBox.addItem(text);
                }
                // The selection is set before the item listener is attached, so building the combo
                // does not call applyParameters while noiseCheck and noiseWindowField are still
                // null.
                traceCountBox.setSelectedIndex(numTracesIndex);
                traceCountBox.addItemListener(this);
                gridPanel.addCell(traceCountBox, y++, 1);

                // Add the 'Noise' field
                noiseCheck = new JCheckBox("Weight traces using noise measure");
                // setSelected below fires no ActionEvent, so attaching the listener first does not
                // trigger applyParameters.
                noiseCheck.addActionListener(this);
                noiseCheck.setSelected(parameters.getBoolean("Noise", true));
                gridPanel.addCell(noiseCheck, y++, 1);

                // Add the 'Noise window' length field
                gridPanel.addLabel("Noise window (ms)", y, 0);
                double noiseWindow = parameters.getDouble("NoiseWindow", 300.0);
                // Clamp the stored value to the 50..2000 range so the field opens within the
                // limits applyParameters passes to NumberParser.
                noiseWindow = Math.min(2000.0, Math.max(50.0, noiseWindow));
                noiseWindowField = new JTextField(Double.toString(noiseWindow));
                noiseWindowField.addActionListener(this);
                gridPanel.addCell(noiseWindowField, y++, 1);

                panel.addSpacing(10);
            }

            return panel;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            // Rethrow after logging so the caller sees that the panel could not be built.
            throw ex;
        }
    }

    /**
     * Applies the parameters to this object
     *
     * @param sendUpdate
     *        Should a 'Modified' message be sent upon changing parameters
     */
    protected void applyParameters(boolean sendUpdate) {
        try {
            // Set the number of traces in the stack
            int numTraces = 3 + 2 * traceCountBox.getSelectedIndex();
            parameters.setInt("NumTraces", numTraces);

            // Get the Noise field
            boolean noise = noiseCheck.isSelected();
            parameters.setBoolean("Noise", noise);

            // Set the noise window length
            double noiseWindow = NumberParser.parseDouble(noiseWindowField, 300.0, 50.0, 2000.0);
            parameters.setDouble("NoiseWindow", noiseWindow);

            // If we should send an update...
            if (sendUpdate) {
                // Send an update
                notifyListeners(this, "Modified");
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Occurs when the state of a box is changed
     *
     * @param event
     *        The change event
     */
    @Override
    public void itemStateChanged(ItemEvent event) {
        try {
            // Apply the parameters
            applyParameters(true);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Occurs when an action is performed
     *
     * @param event
     *        The action event
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // Apply the parameters
            applyParameters(true);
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
    protected void performWork(DataSet input) throws Exception {
        try {
            // Store the specified data set as the input data set
            dataSet = input;

            // Get the collection of ensembles
            EnsembleCollection ensembleCollection = new EnsembleCollection();
            ensembleCollection.setDataSet(dataSet);

            // Form ensembles by receiver line number
            ensembleCollection.groupBy("Receiver", "LineNumber");

            // Loop through each ensemble
            for (int i = 0; i < ensembleCollection.ensembles.size(); i++) {
                // Get the ensemble
                DataSet ensembleDataSet = ((EnsembleCollection.EnsembleEntry)ensembleCollection.ensembles.get(i)).dataSet;

                // Sort ensemble by point number
                ensembleDataSet.sort(0, "Receiver", "PointNumber", "Receiver", "PointIndex");

                // Ensembles with fewer than 5 traces are left unstacked. computeWeights must run
                // before stackTraces because it sizes traceStates and loads each interpolator that
                // stackTraces reads by trace index.
                if (ensembleDataSet.getTraceCount() >= 5) {
                    // Calculate trace weights based on noise estimate
                    computeWeights(ensembleDataSet);

                    // Stack neighboring traces together
                    stackTraces(ensembleDataSet);
                }
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            // Mark the run as failed and keep the message for the caller instead of propagating
            // the exception.
            succeeded = false;
            errorMessage = ex.getMessage();
        }
    }

    /**
     * Stack neighboring traces together in an ensemble
     *
     * @param ensembleDataSet
     *        The data set containing the ensemble traces
     */
    protected void stackTraces(DataSet ensembleDataSet) {
        try {
            // Get the number of traces in the stack
            int traceRadius = Math.min(10, Math.max(1, parameters.getInt("NumTraces", 3) / 2));

            // Loop through each of the traces in the data set
            float[] temp = new float[10];
            for (int i = 0; i < ensembleDataSet.getTraceCount(); i++) {
                // Get the trace state
                TraceState state = traceStates.get(i);

                // Get the trace data
                TraceData trace = ensembleDataSet.getTrace(i).getData();

                // If the trace has interpolation data and the trace length is greater than 10...
                if (state.interpolator.hasData() && trace.getSampleCount() > 10) {
                    // If the temporary buffer does not have the correct number of samples...
                    if (temp.length != trace.getSampleCount()) {
                        // Allocate temporary buffer
                        temp = new float[trace.getSampleCount()];
                    }

                    // Clear the temporary buffer
                    for (int s = 0; s < temp.length; s++) {
                        // temp is reused from trace to trace, so earlier sums must be zeroed
                        // before this trace is accumulated.
                        temp[s] = 0.0f;
                    }

                    // Get the trace start time and sample interval
                    float startTime = trace.getStartTime();
                    float sampleInterval = trace.getSampleInterval();

                    // Stack the neighboring traces
                    int numTraces = 0;
                    float weightSum = 0.0f;
                    // Window positions outside the ensemble are skipped, so traces near either end
                    // average fewer neighbours.
                    for (int t = i - traceRadius; t <= i + traceRadius; t++) {
                        // If the trace index is valid...
                        if (t >= 0 && t < ensembleDataSet.getTraceCount()) {
                            // Get the stacked trace state
                            TraceState stackedState = traceStates.get(t);

                            // If the trace is active...
                            if (stackedState.active && stackedState.interpolator.hasData()) {
                                // Increment the trace counter
                                numTraces++;
                                weightSum += stackedState.weight;

                                // Each neighbour is sampled on this trace's own start time and
                                // interval, so neighbours with other time axes are interpolated
                                // onto it.
                                float traceTime = startTime;
                                float timeShift = 0.0f;

                                // Add the gained trace to the stacked trace
                                for (int s = 0; s < temp.length; s++) {
                                    // Interpolate to find the calculated value
                                    float value = stackedState.interpolator.valueAt(traceTime + timeShift);

                                    // Add the value to the stacked trace
                                    temp[s] += value;

                                    // Increment the trace time
                                    traceTime += sampleInterval;
                                }
                            }
                        }
                    }

                    // If two or more traces were stacked together
                    if (numTraces >= 2) {
                        // Calculate the scaling factor
                        float scalingFactor = 1.0f / weightSum;

                        // Scale the stacked trace
                        for (int s = 0; s < temp.length; s++) {
                            // Weighted average of the gained traces. For example 5 contributors of
                            // weight 1 scale each sample by 0.2. With fewer than 2 contributors the trace keeps its
                            // original samples.
                            temp[s] *= scalingFactor;
                        }

                        // Set the stacked trace
                        trace.setSamples(temp, temp.length);
                    }
                }
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // Sample buffer used when calculating trace weights
    protected float[] sampleBuffer = new float[20];

    // Calculate trace weights based on noise
    protected void computeWeights(DataSet ensembleDataSet) {
        try {
            // Get the parameters
            boolean useNoise = parameters.getBoolean("Noise", false);
            double noiseScalar = parameters.getDouble("NoiseScalar", 0.03);
            noiseScalar = Math.min(1.0, Math.max(0.01, noiseScalar));
            double noiseWindow = parameters.getDouble("NoiseWindow", 300.0);

            // Grow the state list to cover this ensemble. Entries past the trace count are left
            // stale but never read, since both loops stop at getTraceCount().
            while (traceStates.size() < ensembleDataSet.getTraceCount()) {
                traceStates.add(new TraceState());
            }

            for (int i = 0; i < ensembleDataSet.getTraceCount(); i++) {
                // Get the trace
                Trace ensembleTrace = ensembleDataSet.getTrace(i);

                // Get the trace state
                TraceState state = traceStates.get(i);

                // Get the trace data
                TraceData trace = ensembleTrace.getData();

                // Initialize the trace state
                state.active = false;
                // Every field is reset because the entry may hold values from a trace in an
                // earlier ensemble.
                state.sampleInterval = trace.getSampleInterval();
                state.startTime = trace.getStartTime();
                state.scale = 1.0f;
                state.weight = 1.0f;
                state.amplitude = 1.0f;
                state.gain = 1.0f;

                // If the trace is active and its length is greater than 10...
                if (trace.getSampleCount() > 10 && ensembleTrace.isActive()) {
                    // Mark the trace as active
                    state.active = true;

                    // If the temporary buffer should grow...
                    if (sampleBuffer.length <= trace.getSampleCount()) {
                        // Allocate temporary buffer
                        sampleBuffer = new float[100 + trace.getSampleCount()];
                    }

                    // Copy the trace data to the temporary buffer
                    trace.getSamples(sampleBuffer);

                    // If the traces should be weighted by noise...
                    if (useNoise) {
                        // Compute the weight from the inverse RMS amplitude over the noise window
                        float inverseRMS = 1.0f / (0.1f + trace.getRms((int)(noiseWindow / state.sampleInterval)));

                        // Combine weights
                        state.weight = inverseRMS * inverseRMS;
                        // The weight is 1/(0.1+RMS)^2, so quieter traces count more. An RMS of 0.9
                        // gives a weight of 1, and an RMS of 0 gives 100. The gain starts at 1, so
                        // it equals the weight.
                        state.gain *= state.weight;
                    }

                    // Apply the trace gain
                    for (int s = 0; s < sampleBuffer.length; s++) {
                        sampleBuffer[s] = s < trace.getSampleCount() ? sampleBuffer[s] * state.gain : 0.0f;
                    }

                    // Reset the interpolator
                    state.interpolator.setData(sampleBuffer, state.startTime, state.sampleInterval);
                }
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Returns the number of inputs
     *
     * @return
     *        Returns the number of inputs
     */
    public int getInputCount() {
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
    public boolean isInputReady(int index) throws Exception {
        // If the function is asking for the first input...
        if (index == 0) {
            // Return whether the input data set has been specified
            return (dataSet != null);
        }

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
    public String getGroupName(int index) throws Exception {
        // If the function is asking for the first input...
        if (index == 0) {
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
    public DataSet getInputAt(int index) throws Exception {
        // If the function is asking for the first input...
        if (index == 0) {
            // Return the input data set
            return dataSet;
        }

        return null;
    }

    /**
     * Resets the state of this object
     */
    public void onReset() {
    }

    /**
     * Occurs when the properties of this object have been changed
     */
    @Override
    public void onPropertiesChanged() {
        try {
            // If panel has not been allocated...
            if (panel == null) {
                // applyParameters reads the panel widgets, so before they exist the stored
                // parameters are left as they are.
                return;
            }

            // Apply the parameters
            applyParameters(false);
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

    // UI elements
    protected LinearLayoutWidget panel;
    protected JComboBox<String> traceCountBox;
    protected JCheckBox noiseCheck;
    protected JTextField noiseWindowField;
}
