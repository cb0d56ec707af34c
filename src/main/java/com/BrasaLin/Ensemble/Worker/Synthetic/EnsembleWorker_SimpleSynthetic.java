/*
 * Generates a synthetic shot record by overwriting every trace of the incoming dataset with a
 * direct arrival and, where it arrives first, a single head-wave refraction from a flat refractor.
 * buildPanel creates three text fields, and updateParameters copies their values into the worker's
 * parameters; pressing Enter in a field also raises a "Modified" notification. performWork reads
 * those parameters and derives each trace's arrival times from its shot elevation, receiver
 * elevation and offset headers. It then writes 400 samples at 4 ms into each trace, and the
 * processed dataset is kept as the single output 0.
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

public class EnsembleWorker_SimpleSynthetic extends EnsembleWorker implements ActionListener {


    /**
     * Set by performWork even when the dataset has no traces, so isAvailable and getDataset report
     * it as output 0 from then on.
     */
    protected DataSet dataset = null;

    public EnsembleWorker_SimpleSynthetic() {
        try {
            this.code = "SYN2D";
            this.title = "Synthetic";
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
        return "EnsembleWorker_SimpleSynthetic";
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            // Fired by Enter in any of the three fields; passing true makes updateParameters
            // notify listeners after storing the values.
            this.updateParameters(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    protected LinearLayoutWidget panel = null;
    protected JTextField spareField, elevationField, v0Field, v1Field;

    @Override
    public void refresh() {
        try {
            // Stores the field values without raising a change notification.
            this.updateParameters(false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Copies the three fields into parameters. Before buildPanel has run the fields do not exist,
     * so it returns and performWork falls back on previously stored values or the getDouble
     * defaults.
     */
    public void updateParameters(boolean bFlag) {
        try {
            if (this.panel == null) return;
            // Each field goes to NumberParser.parseDouble with three numbers (50, -9000 and 9000
            // for elevation), under the same keys performWork reads back.
            this.parameters.setDouble("Elevation", NumberParser.parseDouble(this.elevationField, 50., -9000., 9000.));
            this.parameters.setDouble("V0", NumberParser.parseDouble(this.v0Field, 2500., 600., 9000.));
            this.parameters.setDouble("V1", NumberParser.parseDouble(this.v1Field, 6000., 1000., 25000.));

            // Only the Enter path passes true, so refresh and performWork never trigger a
            // notification.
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
            // The panel is built once and reused; later calls return the same component.
            if (panel == null) {
                panel = LinearLayoutWidget.create(3, null);

                double v0 = this.parameters.getDouble("V0", 2400.);
                double v1 = this.parameters.getDouble("V1", 6000.);
                double z = this.parameters.getDouble("Elevation", 0.);


                this.elevationField = new JTextField(Double.toString(z));
                this.v0Field = new JTextField(Double.toString(v0));
                this.v1Field = new JTextField(Double.toString(v1));

                this.elevationField.addActionListener(this);
                this.v0Field.addActionListener(this);
                this.v1Field.addActionListener(this);

                GridLayoutWidget grid = this.panel.addGrid(3, "Survey description", 0);
                int rowIndex = 0;

                grid.addRow(rowIndex++, new JLabel("Refractor elevation"), this.elevationField);
                grid.addRow(rowIndex++, new JLabel("V0"), this.v0Field);
                grid.addRow(rowIndex++, new JLabel("V1"), this.v1Field);

                this.panel.addSpacing(10);
                // Copies the field text straight back into parameters so the stored values match
                // what the panel shows.
                this.refresh();
            }


            return this.panel;

        } catch (Exception e) {
            ErrorLogger.log(e);
            // Rethrown after logging so the caller sees that the panel could not be built.
            throw e;
        }
    }

    protected void performWork(DataSet dataset) throws Exception {
        try {
            this.dataset = dataset;

            // An empty dataset leaves no traces to fill, but it is still stored, so output 0
            // becomes available.
            if (dataset.getTraceCount() < 1) return;
            this.updateParameters(false);

            // Taking velocities in units per second, V0 = 2500 and V1 = 6000 give t0 = sqrt(36e6 −
            // 6.25e6) / 15e6 ≈ 0.000364 s per unit depth.
            double v0 = this.parameters.getDouble("V0", 2400.);
            double v1 = this.parameters.getDouble("V1", 6000.);
            double z = this.parameters.getDouble("Elevation", 0.);

            // delay time per unit depth above the refractor
            double t0 = Math.sqrt(v1 * v1 - v0 * v0) / (v1 * v0);

            // Header positions are looked up once and reused for every trace.
            int shot_elevation_index = dataset.getHeaderDefinition().indexOf("Shot", "Elevation");
            int receiver_elevation_index = dataset.getHeaderDefinition().indexOf("Receiver", "Elevation");
            int offset_index = dataset.getHeaderDefinition().indexOf("Trace", "Offset");

            // 400 samples at 4 ms span 1.6 s; sample times are computed in seconds as iSample ×
            // 0.004.
            float sampling_millisec = 4.0f;
            int nSamples = 400;
            float samples[] = new float[nSamples];
            for (int i = 0; i < dataset.getTraceCount(); ++i) {
                Trace trace = dataset.getTrace(i);

                double shot_elevation = trace.getHeader().getDouble(shot_elevation_index);
                double receiver_elevation = trace.getHeader().getDouble(receiver_elevation_index);
                double offset = trace.getHeader().getDouble(offset_index);

                // just simulating first refraction
                double shot_depth = Math.max(1.0, shot_elevation - z);
                // Depths are measured upward from the refractor elevation and floored at 1, so a
                // station at or below the refractor still gets a delay of one depth unit. Example:
                // elevation 150 with z = 50 gives depth 100 and a delay of about 0.0364 s.
                double receiver_depth = Math.max(1.0, receiver_elevation - z);
                double shot_delay_time = shot_depth * t0;
                double receiver_delay_time = receiver_depth * t0;

                double direct_time = offset / v0;
                // Example: with shot and receiver both at depth 100, offset 1000 gives a direct
                // time of 0.4 s and a refraction time of 1000/6000 + 2 × 0.0364 ≈ 0.239 s, so both
                // wavelets are drawn.
                double refraction_time = (offset / v1) + shot_delay_time + receiver_delay_time;
                for (int iSample = 0; iSample < nSamples; ++iSample) {
                    // Zeroing first means the array shared across traces carries nothing over from
                    // the previous trace.
                    samples[iSample] = 0.0f;

                    float dt = (float) Math.abs(direct_time - iSample * .001 * sampling_millisec);
                    // A cosine damped by an exponential in |dt| peaks at 3 on the arrival time and
                    // is symmetric about it; dt is in seconds.
                    float wavelet = 3.f * (float) (Math.cos(dt / .007f) * Math.exp(-dt / .012f));
                    samples[iSample] += wavelet;

                    // The refracted event is added only when it arrives before the direct wave;
                    // otherwise the trace shows only the direct arrival.
                    if (refraction_time < direct_time) {
                        dt = (float) Math.abs(refraction_time - iSample * .001 * sampling_millisec);
                        wavelet = 3.f * (float) (Math.cos(dt / .007f) * Math.exp(-dt / .012f));
                        samples[iSample] += wavelet;
                    }
                }

                trace.getData().setSamples(samples, samples.length);
                trace.getData().setStartTime(0.0f);
                trace.getData().setSampleInterval(sampling_millisec);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
            // Failures are logged and recorded in success and errorMessage rather than thrown;
            // traces already written keep their new samples.
            this.success = false;
            this.errorMessage = e.getMessage();
        }
    }

    /**
     * One output, index 0, which isAvailable, getVariantName and getDataset all recognise.
     */
    public int getOutputCount() {
        return 1;
    }

    /**
     * Only output 0 exists. It is available once performWork has received a dataset.
     */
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
        // nothing to do yet
    }
}
