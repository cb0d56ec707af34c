/*
 * Fills every trace of the dataset with a synthetic reflection whose arrival time follows the
 * trace's offset header. buildPanel creates two text fields whose Enter key triggers
 * actionPerformed, which copies them into the stored parameters and signals a change. performWork
 * copies them again silently, computes each trace, and keeps the dataset for the single output
 * that isAvailable and getDataset report.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Generates reflection synthetics from each trace's offset: one hyperbolic event with
 * zero-offset time T0 (ms) and NMO velocity V, t = sqrt(T0² + (offset/V)²).
 */
public class EnsembleWorker_SyntheticNMO extends EnsembleWorker implements ActionListener {

    /**
     * Last dataset given to performWork; it stays null until then, which is what isAvailable
     * checks.
     */
    protected DataSet dataset = null;

    public EnsembleWorker_SyntheticNMO() {
        try {
            this.code = "SYNNMO";
            this.title = "Synthetic NMO";
            this.category = "Synthetic";
            this.enabled = true;
            this.inputRequired = false;
            this.inputPassedThrough = false;

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public String getWorkerName() {
        return "EnsembleWorker_SyntheticNMO";
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            this.updateParameters(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Both stay null until buildPanel runs, and updateParameters does nothing before that, so
     * stored parameters are kept as they are.
     */
    protected LinearLayoutWidget panel = null;
    protected JTextField velocityField, timeField;

    @Override
    public void refresh() {
        try {
            this.updateParameters(false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void updateParameters(boolean bFlag) {
        try {
            if (this.panel == null) return;
            // The first number after the field matches the default that buildPanel and performWork
            // use for the same key; T0 is in milliseconds and V in offset units per second.
            this.parameters.setDouble("V", NumberParser.parseDouble(this.velocityField, 2000., 100., 30000.));
            this.parameters.setDouble("T0", NumberParser.parseDouble(this.timeField, 500., 0., 10000.));

            // Only actionPerformed passes true; refresh and performWork pass false, so rereading
            // the fields never raises a Modified notice.
            if (bFlag) this.notifyChange(this, "Modified");

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean usesParameterPanel() {
        return true;
    }

    @Override
    public JComponent buildPanel() throws Exception {
        try {
            if (panel == null) {
                panel = LinearLayoutWidget.create(3, null);

                this.velocityField = new JTextField(Double.toString(this.parameters.getDouble("V", 2000.)));
                this.timeField = new JTextField(Double.toString(this.parameters.getDouble("T0", 500.)));
                this.velocityField.addActionListener(this);
                this.timeField.addActionListener(this);

                GridLayoutWidget grid = this.panel.addGrid(2, "Reflection", 0);
                grid.addRow(0, new JLabel("NMO velocity"), this.velocityField);
                grid.addRow(1, new JLabel("Zero-offset time (ms)"), this.timeField);

                this.panel.addSpacing(10);
                // Runs once the fields exist, writing their starting text back into the
                // parameters.
                this.refresh();
            }
            return this.panel;

        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    protected void performWork(DataSet dataset) throws Exception {
        try {
            this.dataset = dataset;

            // An empty dataset returns before any work, yet it is already stored, so isAvailable
            // reports the output.
            if (dataset.getTraceCount() < 1) return;
            this.updateParameters(false);

            double v = this.parameters.getDouble("V", 2000.);
            // T0 is converted from milliseconds to seconds to match the sample times below.
            double t0 = 0.001 * this.parameters.getDouble("T0", 500.);
            int offset_index = dataset.getHeaderDefinition().indexOf("Trace", "Offset");

            float sampling_millisec = 4.0f;
            int nSamples = 1000;
            float samples[] = new float[nSamples];
            // With T0 500 ms, V 2000 and offset 1000, time = sqrt(0.25 + 0.25) ≈ 0.707 s, so the
            // peak falls near sample 177 of 1000 samples at 4 ms, a 4 s record; later events fall
            // past the last sample.
            for (int i = 0; i < dataset.getTraceCount(); ++i) {
                Trace trace = dataset.getTrace(i);
                double offset = trace.getHeader().getDouble(offset_index);
                double time = Math.sqrt(t0 * t0 + (offset / v) * (offset / v));
                for (int iSample = 0; iSample < nSamples; ++iSample) {
                    // dt is the distance in seconds from the event, taken absolute so the wavelet
                    // is symmetric about it.
                    float dt = (float) Math.abs(time - iSample * .001 * sampling_millisec);
                    // At dt 0 the sample is 3; the cosine oscillates with a period of about 44 ms
                    // (2π·0.007 s) while the exponential decays by a factor e every 12 ms.
                    samples[iSample] = 3.f * (float) (Math.cos(dt / .007f) * Math.exp(-dt / .012f));
                }

                trace.getData().setSamples(samples, samples.length);
                trace.getData().setStartTime(0.0f);
                trace.getData().setSampleInterval(sampling_millisec);
            }

        } catch (Exception e) {
            // Failures are logged and recorded in success and errorMessage instead of being thrown
            // to the caller.
            ErrorLogger.log(e);
            this.success = false;
            this.errorMessage = e.getMessage();
        }
    }

    public int getOutputCount() {
        return 1;
    }

    public boolean isAvailable(int index) throws Exception {
        if (index == 0) return (this.dataset != null);
        else return false;
    }

    public String getVariantName(int index) throws Exception {
        if (index == 0) return "Default";
        else return "ERROR";
    }

    @Override
    public DataSet getDataset(int index) throws Exception {
        if (index == 0) return dataset;
        else return null;
    }

    public void reset() {
    }
}
