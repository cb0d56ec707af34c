/*
 * Runs a single-velocity normal-moveout step in an ensemble chain. A panel with velocity and
 * zero-offset time sliders writes both values into the worker's settings under "NMO" and "Time",
 * and performWork reads them back on each run. Slider edits go through onChanged, which saves the
 * values and then tells the owner the worker was "Modified", so settings are current before the
 * owner reacts. performWork only checks the values: it rejects a near-zero velocity, then asks
 * EnsembleUtil.validateMoveout about the data set, and either failure sets valid to false with an
 * errorMessage. The single output hands back the same data set object that performWork received.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;

import javax.swing.JComponent;

public class EnsembleWorker_ApplySingleNMO extends EnsembleWorker implements ParameterListener
{
    /**
     * Sets the code, description and category the worker is listed under, and marks it as having
     * live controls.
     */
    public EnsembleWorker_ApplySingleNMO() {
        try {
            this.code = "NMO";
            this.description = "Single-velocity NMO";
            this.category = "Moveout";
            this.interactive = true;
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public String getWorkerName() {
        return "EnsembleWorker_ApplySingleNMO";
    }

    protected DataSet inputData = null;
    protected float[] samples = null;

    protected LinearLayoutWidget panel;
    protected SliderWidget velocitySlider;
    protected SliderWidget timeSlider;

    /**
     * Both sliders report here. Saving comes first because a rerun started by "Modified" reads
     * settings, not the sliders.
     */
    public void onChanged(Object source) {
        try {
            saveSettings();
            this.notifyOwner(this, "Modified");
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void saveSettings() {
        try {
            // Until getPanel has built the sliders there is nothing to read, so the stored or
            // default settings stay as they are.
            if (panel == null) return;
            settings.setDouble("NMO", velocitySlider.getValue());
            settings.setDouble("Time", timeSlider.getValue());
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
            if (panel == null) {
                // Built only on the first call and cached, so later calls return the same sliders
                // with their current positions.
                panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

                // These keys are shared with performWork, so renaming one side detaches the
                // slider from the check.
                double velocity = settings.getDouble("NMO", 2000);
                double time = settings.getDouble("Time", 2000);

                // The velocity range of 100 to 30000 keeps the slider away from the near-zero
                // values that performWork rejects.
                velocitySlider = new SliderWidget(this, null, "Normal moveout velocity", 0, velocity, 100, 30000);
                // The time slider spans 0 to 10000 ms, and its default of 2000 matches the one
                // performWork uses for "Time".
                timeSlider = new SliderWidget(this, null, "Zero-offset time (ms)", 0, time, 0, 10000);

                // Velocity is shown in whole numbers.
                velocitySlider.setFractional(false);

                LayoutHelper.applyLayout(velocitySlider, -1, null, true);
                LayoutHelper.applyLayout(timeSlider, -1, null, true);

                panel.addComponent(velocitySlider, 0);
                panel.addComponent(timeSlider, 0);

                panel.addSpacing(10);
            }
            return panel;
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
            // Logged and then rethrown, so the caller still sees the failure.
            throw ex;
        }
    }

    protected void performWork(DataSet inputData) throws Exception {
        try {
            // Kept as the output reference; getOutput returns this same object, which nothing in
            // this class modifies.
            this.inputData = inputData;

            // With no saved "NMO" value this uses the same default of 2000 that the panel shows.
            double velocity = settings.getDouble("NMO", 2000);
            double time = settings.getDouble("Time", 2000);

            // Example: a stored velocity of 0.0005 fails here and validateMoveout is never called.
            // A velocity of -2000 passes, because only the absolute value is tested.
            if(Math.abs(velocity) < 0.001) {
                valid = false;
                errorMessage = "Velocity too small";
                return;
            }

            // A false result is reported as a bad offset header. This method only ever sets valid
            // to false, never back to true.
            if(!EnsembleUtil.validateMoveout(inputData, velocity, time)) {
                valid = false;
                errorMessage = "Offset header value not valid";
            }
        }
        catch(Exception ex) {
            // Any exception becomes an invalid state carrying its message instead of propagating
            // to the caller.
            ErrorLogger.log(ex);
            valid = false;
            errorMessage = ex.getMessage();
        }
    }

    /**
     * Nothing is cleared, so inputData keeps the last data set seen.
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
        // Output 0 is available once performWork has run, even if that run was marked invalid.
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
        // Any index other than 0 yields null.
        if(index == 0)
            return inputData;
        return null;
    }
}
