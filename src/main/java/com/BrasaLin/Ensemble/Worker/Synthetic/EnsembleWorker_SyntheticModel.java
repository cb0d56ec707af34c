/*
 * Produces a synthetic refraction record for a weathering layer over three refractors: each trace
 * gets a direct arrival and three head waves. They are timed from the shot–receiver distance and
 * from delay times under the shot and receiver. refresh reads the ten panel fields into both the
 * worker's fields and its parameters. performWork calls refresh, then reloads every value from
 * parameters, so values stored without a panel still apply. It also rewrites the shot and receiver
 * elevation headers from the weathering thickness, and it handles times in milliseconds, sampled
 * every 4 ms up to the trace length.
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

public class EnsembleWorker_SyntheticModel extends EnsembleWorker implements ActionListener {


    protected DataSet dataset = null;

    public EnsembleWorker_SyntheticModel() {
        try {
            this.code = "SYN3D";
            this.title = "Synthetic model";
            this.category = "Synthetic";
            // Starts disabled and needs no input dataset.
            this.enabled = false;
            this.inputRequired = false;

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public String getWorkerName() {
        return "EnsembleWorker_SyntheticModel";
    }

    protected DataSet placeholderDataset = new DataSet();

    /**
     * No extra output; the auxiliary value and dataset are fixed at 0 and null.
     */
    @Override
    public boolean hasExtraOutput() {
        return false;
    }

    @Override
    public double getAuxiliaryValue() {
        return 0.0;
    }

    @Override
    public DataSet getAuxiliaryDataset() {
        return null;
    }

    protected LinearLayoutWidget panel = null;
    protected JTextField thicknessMinField, thicknessMaxField, weatheringVelocityField, refractor1ThicknessField, refractor1VelocityField, refractor2ThicknessField, refractor2VelocityField, refractor3VelocityField, maxTimeField, eventTimeField;

    /**
     * Working copies of the model, filled from the fields by refresh and from parameters by
     * performWork. The delay and thickness helpers read them directly, so they must be loaded
     * before those helpers run.
     */
    protected double thicknessMin, thicknessMax, weatheringVelocity, refractor1Thickness, refractor1Velocity, refractor2Thickness, refractor2Velocity, refractor3Velocity;

    protected double maxTime, eventTime;

    @Override
    public void refresh() {
        try {
            // Without a panel there are no fields to read, and the stored parameters stay as they
            // are.
            if (this.panel == null) return;

            // Each bound chains off the previous value. The maximum thickness is tied to the
            // minimum (min + 10 to min + 1000), and each velocity's range runs from 500 to 5000
            // above the one before. Example: V0 = 3000 bounds V1 to 3500–8000.
            this.thicknessMin = NumberParser.parseDouble(this.thicknessMinField, 100., 10., 500.);
            this.thicknessMax = NumberParser.parseDouble(this.thicknessMaxField, this.thicknessMin + 100., this.thicknessMin + 10., this.thicknessMin + 1000.);
            this.parameters.setDouble("ThicknessMin", thicknessMin);
            this.parameters.setDouble("ThicknessMax", thicknessMax);
            this.weatheringVelocity = NumberParser.parseDouble(this.weatheringVelocityField, 3000., 1000., 5000.);
            this.parameters.setDouble("V0", weatheringVelocity);
            this.refractor1Velocity = NumberParser.parseDouble(this.refractor1VelocityField, this.weatheringVelocity + 2000., this.weatheringVelocity + 500., this.weatheringVelocity + 5000.);
            this.refractor1Thickness = NumberParser.parseDouble(this.refractor1ThicknessField, 200., 100., 3000.);
            this.parameters.setDouble("V1", refractor1Velocity);
            this.parameters.setDouble("H1", refractor1Thickness);
            this.refractor2Velocity = NumberParser.parseDouble(this.refractor2VelocityField, this.refractor1Velocity + 2000., this.refractor1Velocity + 500., this.refractor1Velocity + 5000.);
            this.refractor2Thickness = NumberParser.parseDouble(this.refractor2ThicknessField, 200., 100., 3000.);
            this.parameters.setDouble("V2", refractor2Velocity);
            this.parameters.setDouble("H2", refractor2Thickness);
            this.refractor3Velocity = NumberParser.parseDouble(this.refractor3VelocityField, this.refractor2Velocity + 2000., this.refractor2Velocity + 500., this.refractor2Velocity + 5000.);
            this.parameters.setDouble("V3", refractor3Velocity);


            // Both times are in milliseconds.
            this.eventTime = NumberParser.parseDouble(this.eventTimeField, 1000., 300., 2000.);
            this.maxTime = NumberParser.parseDouble(this.maxTimeField, 3000., 2000., 5000.);
            this.parameters.setDouble("EventTime", eventTime);
            this.parameters.setDouble("MaxTime", maxTime);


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

                this.thicknessMinField = new JTextField("50");
                this.thicknessMaxField = new JTextField("1000");
                this.weatheringVelocityField = new JTextField("1300");
                this.refractor1ThicknessField = new JTextField("9000");
                this.refractor1VelocityField = new JTextField("2000");
                this.refractor2ThicknessField = new JTextField("9000");
                this.refractor2VelocityField = new JTextField("2000");
                this.refractor3VelocityField = new JTextField("2000");

                this.maxTimeField = new JTextField("2000");
                this.eventTimeField = new JTextField("2000");

                this.thicknessMinField.addActionListener(this);
                this.thicknessMaxField.addActionListener(this);
                this.weatheringVelocityField.addActionListener(this);
                this.refractor1ThicknessField.addActionListener(this);
                this.refractor1VelocityField.addActionListener(this);
                this.refractor2ThicknessField.addActionListener(this);
                this.refractor2VelocityField.addActionListener(this);
                this.refractor3VelocityField.addActionListener(this);
                this.maxTimeField.addActionListener(this);
                this.eventTimeField.addActionListener(this);


                // Each field is paired with the same parameter key refresh writes, with the same
                // defaults performWork uses.
                this.parameters.loadDouble(this.thicknessMinField, "ThicknessMin", 100.);
                this.parameters.loadDouble(this.thicknessMaxField, "ThicknessMax", 400.);
                this.parameters.loadDouble(this.maxTimeField, "MaxTime", 3000.);
                this.parameters.loadDouble(this.eventTimeField, "EventTime", 1500.);
                this.parameters.loadDouble(this.weatheringVelocityField, "V0", 3000.);
                this.parameters.loadDouble(this.refractor1VelocityField, "V1", 5000.);
                this.parameters.loadDouble(this.refractor1ThicknessField, "H1", 500.);
                this.parameters.loadDouble(this.refractor2VelocityField, "V2", 7000.);
                this.parameters.loadDouble(this.refractor2ThicknessField, "H2", 500.);
                this.parameters.loadDouble(this.refractor3VelocityField, "V3", 10000.);


                GridLayoutWidget grid = this.panel.addGrid(3, 0);
                int rowIndex = 0;

                grid.addRow(rowIndex++, new JLabel("Minimum weathering thickness"), this.thicknessMinField);
                grid.addRow(rowIndex++, new JLabel("Maximum weathering thickness"), this.thicknessMaxField);
                grid.addRow(rowIndex++, new JLabel("Weathering velocity"), this.weatheringVelocityField);
                grid.addRow(rowIndex++, new JLabel("First refractor thickness"), this.refractor1ThicknessField);
                grid.addRow(rowIndex++, new JLabel("First refractor velocity"), this.refractor1VelocityField);
                grid.addRow(rowIndex++, new JLabel("Second refractor thickness"), this.refractor2ThicknessField);
                grid.addRow(rowIndex++, new JLabel("Second refractor velocity"), this.refractor2VelocityField);
                grid.addRow(rowIndex++, new JLabel("Third refractor velocity"), this.refractor3VelocityField);
                grid.addRow(rowIndex++, new JLabel("Trace length (millisec)"), this.maxTimeField);
                grid.addRow(rowIndex++, new JLabel("Event time (millisec)"), this.eventTimeField);

                this.panel.addSpacing(10);
                // Copies the field text back into the worker's fields and parameters.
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

            // Without a panel refresh returns at once, so the reads below use stored parameters or
            // their defaults.
            this.refresh();

            this.thicknessMin = parameters.getDouble("ThicknessMin", 100.);
            this.thicknessMax = parameters.getDouble("ThicknessMax", 400.);
            this.maxTime = parameters.getDouble("MaxTime", 3000.);
            this.eventTime = parameters.getDouble("EventTime", 1500.);
            this.weatheringVelocity = parameters.getDouble("V0", 3000.);
            this.refractor1Velocity = parameters.getDouble("V1", 5000.);
            this.refractor1Thickness = parameters.getDouble("H1", 500.);
            this.refractor2Velocity = parameters.getDouble("V2", 7000.);
            this.refractor2Thickness = parameters.getDouble("H2", 500.);
            this.refractor3Velocity = parameters.getDouble("V3", 10000.);

            float sampleTime = 4.0f; // millisec (250 hz)

            // Example: MaxTime 3000 ms gives 750 samples; the array is allocated once and reused
            // for every trace.
            int numberOfSamples = (int) (0.5 + this.maxTime / sampleTime);

            float samples[] = new float[numberOfSamples];

            // Header positions are looked up once for all traces.
            int shot_easting_index = dataset.getHeaderDefinition().indexOf("Shot", "Easting");
            int shot_northing_index = dataset.getHeaderDefinition().indexOf("Shot", "Northing");
            int shot_elevation_index = dataset.getHeaderDefinition().indexOf("Shot", "Elevation");
            int receiver_easting_index = dataset.getHeaderDefinition().indexOf("Receiver", "Easting");
            int receiver_northing_index = dataset.getHeaderDefinition().indexOf("Receiver", "Northing");
            int receiver_elevation_index = dataset.getHeaderDefinition().indexOf("Receiver", "Elevation");


            for (int traceIndex = 0; traceIndex < dataset.getTraceCount(); ++traceIndex) {

                Trace trace = dataset.getTrace(traceIndex);

                // reset all the sample values to 0
                for (int i = 0; i < samples.length; ++i)
                    samples[i] = 0.0f;

                double shot_easting = trace.getHeader().getDouble(shot_easting_index);
                double shot_northing = trace.getHeader().getDouble(shot_northing_index);
                double receiver_easting = trace.getHeader().getDouble(receiver_easting_index);
                double receiver_northing = trace.getHeader().getDouble(receiver_northing_index);
                double dx = receiver_easting - shot_easting;
                double dy = receiver_northing - shot_northing;
                // Offset is the horizontal shot–receiver distance from the coordinate headers;
                // elevation does not enter it.
                double offset = Math.sqrt(dx * dx + dy * dy);

                // weatheringThickness returns thicknessMin for any position, so every shot and
                // receiver gets the same thickness.
                double shot_thickness = this.weatheringThickness(shot_easting, shot_northing);
                double receiver_thickness = this.weatheringThickness(receiver_easting, receiver_northing);

                // Writes 5000 plus the weathering thickness into the elevation headers, so the
                // dataset's headers change along with its samples.
                trace.getHeader().setDouble(shot_elevation_index, 5000.0 + shot_thickness);
                trace.getHeader().setDouble(receiver_elevation_index, 5000.0 + receiver_thickness);

                float pulse_strength = 100.0f;

                // direct arrival, then the refractions from the three refractors
                this.addWavelet(samples, sampleTime, (float) (1000.0 * offset / this.weatheringVelocity), pulse_strength);
                // Example: thickness 100, V0 = 3000 and V1 = 5000 give a delay of 26.7 ms at each
                // end; at offset 2000 the direct wave arrives at 666.7 ms and the first refraction
                // at 53.3 + 400 = 453.3 ms.
                this.addWavelet(samples, sampleTime, (float) (firstLayerDelay(shot_thickness) + firstLayerDelay(receiver_thickness) + 1000.0 * offset / this.refractor1Velocity), pulse_strength);
                this.addWavelet(samples, sampleTime, (float) (secondLayerDelay(shot_thickness) + secondLayerDelay(receiver_thickness) + 1000.0 * offset / this.refractor2Velocity), pulse_strength);
                this.addWavelet(samples, sampleTime, (float) (thirdLayerDelay(shot_thickness) + thirdLayerDelay(receiver_thickness) + 1000.0 * offset / this.refractor3Velocity), pulse_strength);

                // All four arrivals are added into the zeroed array before it is handed to the
                // trace.
                trace.getData().setSamples(samples, samples.length);
                trace.getData().setStartTime(0.0f);
                trace.getData().setSampleInterval(sampleTime);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
            this.success = false;
            this.errorMessage = e.getMessage();

        }
    }

    /**
     * Adds rather than assigns, so successive calls stack arrivals. travel_time and delta_time are
     * in ms and are scaled by 0.001 to seconds before the wavelet formula, whose peak equals
     * strength.
     */
    protected void addWavelet(float samples[], float delta_time, float travel_time, float strength) {
        try {

            float amplitude, dt;
            for (int i = 0; i < samples.length; ++i) {
                // The absolute value makes the wavelet symmetric about travel_time.
                dt = (float) Math.abs(.001 * (travel_time - i * delta_time));
                amplitude = strength * (float) (Math.cos(dt / .007f) * Math.exp(-dt / .012f));
                samples[i] += amplitude;
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    protected double weatheringThickness(double easting, double northing) {
        try {
            return this.thicknessMin;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return 400.;
        }
    }

    protected double totalTravelTime(double offset) {
        try {
            // Milliseconds: the offset term through the weathering plus one vertical pass through
            // each refractor layer.
            return 1000. * (offset / this.weatheringVelocity + this.refractor1Thickness / this.refractor1Velocity + this.refractor2Thickness / this.refractor2Velocity);

        } catch (Exception e) {
            ErrorLogger.log(e);
            return 0.;
        }
    }

    protected double firstLayerDelay(double thickness) {
        try {
            // Delay in ms of a weathering thickness over the first refractor, h·sqrt(V1² −
            // V0²)/(V1·V0) × 1000. The chained velocity bounds keep the square-root argument
            // positive for values inside them.
            return 1000. * thickness * Math.sqrt(this.refractor1Velocity * this.refractor1Velocity - this.weatheringVelocity * this.weatheringVelocity) / (this.refractor1Velocity * this.weatheringVelocity);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return 20.;
        }
    }

    protected double secondLayerDelay(double thickness) {
        try {
            // Sums the weathering delay measured against the second refractor's velocity and the
            // delay through the first refractor layer of thickness H1, both in ms.
            return 1000. * thickness * Math.sqrt(this.refractor2Velocity * this.refractor2Velocity - this.weatheringVelocity * this.weatheringVelocity) / (this.refractor2Velocity * this.weatheringVelocity) +
                    1000. * this.refractor1Thickness * Math.sqrt(this.refractor2Velocity * this.refractor2Velocity - this.refractor1Velocity * this.refractor1Velocity) / (this.refractor2Velocity * this.refractor1Velocity);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return 20.;
        }
    }

    protected double thirdLayerDelay(double thickness) {
        try {
            // Same pattern one level deeper: weathering, first and second refractor layers, each
            // measured against the third refractor's velocity.
            return 1000. * thickness * Math.sqrt(this.refractor3Velocity * this.refractor3Velocity - this.weatheringVelocity * this.weatheringVelocity) / (this.refractor3Velocity * this.weatheringVelocity) +
                    1000. * this.refractor1Thickness * Math.sqrt(this.refractor3Velocity * this.refractor3Velocity - this.refractor1Velocity * this.refractor1Velocity) / (this.refractor3Velocity * this.refractor1Velocity) +
                    1000. * this.refractor2Thickness * Math.sqrt(this.refractor3Velocity * this.refractor3Velocity - this.refractor2Velocity * this.refractor2Velocity) / (this.refractor3Velocity * this.refractor2Velocity);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return 20.;
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            // Unlike refresh on its own, this always notifies listeners after storing the values.
            this.refresh();
            this.notifyChange(this, "Modified");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }


    public int getOutputCount() {
        return 1;
    }

    public boolean isAvailable(int index) throws Exception {
        // Output 0 becomes available once performWork has stored a dataset.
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
