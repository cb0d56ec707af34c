/*
 * Builds a synthetic reflection record from a stack of ten flat layers: each trace gets uniform
 * random noise plus one wavelet per layer at the reflection time for the trace's offset. A Layer
 * holds an offset/traveltime table computed by ray tracing, and buildLayers rebuilds all ten from
 * the V<i> and T<i> parameters. The velocity and thickness fields push their values into
 * parameters on every edit and mark the tables dirty, so the next performWork rebuilds the tables
 * before drawing. The trace length parameter sets how many 4 ms samples each trace receives.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.grid2.TraceModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EnsembleWorker_SyntheticLayers extends EnsembleWorker implements ActionListener, DocumentListener {

    /**
     * Clears the dirty flag first. It then reads all velocities and thicknesses, because each
     * Layer walks every layer above it; a key that was never stored defaults to 5000 + 500·i for
     * velocity and 1000 for thickness.
     */
    protected void buildLayers() {
        try {
            this.layersDirty = false;
            this.layers.clear();

            double velocity[] = new double[LAYER_COUNT];
            double thickness[] = new double[LAYER_COUNT];
            for (int i = 0; i < LAYER_COUNT; ++i) {
                velocity[i] = this.parameters.getDouble("V" + Integer.toString(i), 5000. + 500. * i);
                thickness[i] = this.parameters.getDouble("T" + Integer.toString(i), 1000.);
            }

            // Layer i spans layers 0 through i, so the list runs from the shallowest reflector to
            // the deepest.
            for (int i = 0; i < LAYER_COUNT; ++i)
                this.layers.add(new Layer(i, velocity, thickness));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void insertUpdate(DocumentEvent documentEvent) {
        // Every edit in a velocity or thickness field stores the values without notification and
        // flags the tables for rebuilding.
        this.updateParameters(false);
        this.layersDirty = true;

    }

    @Override
    public void removeUpdate(DocumentEvent documentEvent) {
        this.updateParameters(false);
        this.layersDirty = true;

    }

    @Override
    public void changedUpdate(DocumentEvent documentEvent) {
        this.updateParameters(false);
        this.layersDirty = true;

    }


    /**
     * Starts true, so the first performWork builds the tables.
     */
    protected boolean layersDirty = true;

    // offset/traveltime curve of the reflection from the base of one layer
    protected class Layer {
        /**
         * Parallel 500-entry arrays ordered by increasing take-off angle; times[k] is the two-way
         * time at offsets[k].
         */
        public double offsets[];
        public double times[];
        public int index;

        public Layer(int layerIndex, double velocity[], double thickness[]) {
            try {

                int nCount = 500;
                this.offsets = new double[nCount];
                this.times = new double[nCount];

                double maxAngle = 1.4922565104551517; // slightly less than 90 degrees
                for (int iAngle = 0; iAngle < nCount; ++iAngle) {
                    // Take-off angles run evenly from 0 to maxAngle across the 500 entries.
                    double angle1 = iAngle * maxAngle / (double) (nCount - 1);
                    double total_time = 0.0;
                    double total_offset = 0.0;

                    // Snell's law keeps this ray parameter constant along the ray. With velocity
                    // increasing downward, as updateParameters enforces, velocity[i]·rayParameter stays
                    // below 1 for shallower layers, so asin is defined.
                    double rayParameter = Math.sin(angle1) / velocity[layerIndex];

                    // trace backwards to the surface
                    for (int i = layerIndex; i >= 0; --i) {
                        // Each pass adds one layer's down-and-up leg: a horizontal step dx =
                        // h·tan(angle) per leg and a slant time 2·sqrt(dx² + h²)/v. Example: layer
                        // 0 at angle 0 with h = 1000 and v = 5000 gives offset 0 and time 0.4 s.
                        double angle=Math.asin(velocity[i] * rayParameter);
                        double dx=thickness[i] * Math.tan(angle);
                        double dt=2.0*Math.sqrt(dx*dx+thickness[i]*thickness[i])/velocity[i];

                        total_time+=dt;
                        total_offset+=2.0*dx;
                    }
                    this.offsets[iAngle]=total_offset;
                    this.times[iAngle]=total_time;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // linearly interpolates the traveltime at the given offset
        public double interpolateTime(double offset) {
            try {
                // Finds the first entry whose offset exceeds the requested one and interpolates
                // between it and the entry before. Because offsets[0] is 0, a negative offset is
                // extrapolated along the first segment.
                for (int i=1;i<this.times.length;++i) {

                    if (offset<this.offsets[i])
                    {
                        double slope=(this.times[i]-this.times[i-1])/(this.offsets[i]-this.offsets[i-1]);
                        // Equivalent to times[i] + slope·(offset − offsets[i]).
                        return(slope*offset+(this.times[i]-slope*this.offsets[i]));
                    }
                }

                // passed the last traveltime...

                return(this.times[this.times.length-1]);

            } catch (Exception e) {
                e.printStackTrace();
                return(times[0]);
            }
        }


    }

    /**
     * Rebuilt in place by buildLayers; performWork reads it by index.
     */
    protected ArrayList<Layer> layers = new ArrayList<Layer>();


    public EnsembleWorker_SyntheticLayers() {
        try {
            this.layersDirty = true;
            this.code = "SYNLYR";
            this.title = "Layered model";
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
        return "EnsembleWorker_SyntheticLayers";
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            // Enter in any field stores the values and notifies listeners.
            this.updateParameters(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    protected LinearLayoutWidget panel = null;
    protected ArrayList<JTextField> velocityFields, thicknessFields;
    protected JTextField timeField;
    /**
     * Fixes the size of the field lists, the parameter keys V0–V9 and T0–T9, and the layer list.
     */
    protected final static int LAYER_COUNT = 10;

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
            // Before buildPanel the fields do not exist, so stored parameters are left as they
            // are.
            if (this.panel == null) return;

            // Trace length is in milliseconds.
            this.parameters.setDouble("Time", NumberParser.parseDouble(this.timeField, 3000., 1000., 6000.));
            // lv is the previous layer's velocity, starting at 500 for the top layer. Each
            // velocity's bounds and fallback are set relative to it (lv + 10 to lv + 5000,
            // fallback lv + 100). Example: if V0 is 5000, V1 is bounded to 5010–10000.
            double lv = 500;
            for (int i = 0; i < LAYER_COUNT; ++i) {
                double v = NumberParser.parseDouble(this.velocityFields.get(i), lv + 100., lv + 10., lv + 5000.);
                double t = NumberParser.parseDouble(this.thicknessFields.get(i), 200., 100., 5000.);

                this.parameters.setDouble("V" + Integer.toString(i), v);
                this.parameters.setDouble("T" + Integer.toString(i), t);
                lv = v;
            }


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

                double traceLength = this.parameters.getDouble("Time", 3000.);
                this.timeField = new JTextField(Double.toString(traceLength));
                this.timeField.addActionListener(this);

                this.panel.addLabeled(new JLabel("Trace length (ms)"), 0, this.timeField, 10);

                this.velocityFields = new ArrayList<JTextField>();
                this.thicknessFields = new ArrayList<JTextField>();
                // Fields are seeded with stored values or the same defaults buildLayers uses.
                for (int i = 0; i < LAYER_COUNT; ++i) {
                    double v = this.parameters.getDouble("V" + Integer.toString(i), 5000. + 500. * i);
                    double t = this.parameters.getDouble("T" + Integer.toString(i), 1000.);
                    velocityFields.add(new JTextField(Double.toString(v)));
                    thicknessFields.add(new JTextField(Double.toString(t)));
                }
                GridLayoutWidget grid = this.panel.addGrid(0, null, 0);
                int rowIndex = 0;

                grid.addRow(rowIndex++, new JLabel("Interval velocity"), new JLabel("Thickness"));
                for (int i = 0; i < LAYER_COUNT; ++i) {

                    velocityFields.get(i).addActionListener(this);
                    thicknessFields.get(i).addActionListener(this);

                    // Document listeners react to every edit, keeping parameters and the dirty
                    // flag current before Enter is pressed; the time field has only the action
                    // listener.
                    velocityFields.get(i).getDocument().addDocumentListener(this);
                    thicknessFields.get(i).getDocument().addDocumentListener(this);

                    grid.addRow(rowIndex++, velocityFields.get(i), thicknessFields.get(i));
                }


                this.panel.addSpacing(10);

                LayoutHelper.applyLayout(this.panel, -2, null, true);


                // Copies the field text back into parameters once the panel exists.
                this.refresh();


            }

            return this.panel;

        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    protected DataSet dataset = null;

    protected TraceModel helper = new TraceModel();

    protected void performWork(DataSet dataset) throws Exception {
        try {
            this.dataset = dataset;
            // Runs before updateParameters here; field edits have already reached parameters
            // through the document listeners, which also set the flag.
            if (this.layersDirty)
                this.buildLayers();

            // An empty dataset is still stored as output 0, but nothing is drawn.
            if (dataset.getTraceCount() < 1) return;
            this.updateParameters(false);

            double traceLength = this.parameters.getDouble("Time", 3000.);

            double sampling_millisec = 4.0;
            // Rounded to the nearest whole sample: 3000 ms gives 750 samples, 3002 ms gives 751.
            int nSampleCount = (int) (0.5 + traceLength / sampling_millisec);
            float samples[] = new float[nSampleCount];

            // Unseeded, so the noise differs from run to run.
            Random random = new Random();
            int offset_index = dataset.getHeaderDefinition().indexOf("Trace", "Offset");
            int azimuth_index = dataset.getHeaderDefinition().indexOf("Trace", "Azimuth");

            // The noise fill rewrites the whole shared array, so nothing carries over from the
            // previous trace; 0.4·(0.5 − U) lies in (−0.2, 0.2].
            for (int traceIndex = 0; traceIndex < dataset.getTraceCount(); ++traceIndex) {

                // start with noise
                for (int i = 0; i < nSampleCount; ++i)
                    samples[i] = 0.4f * (0.5f - (float) random.nextDouble());


                Trace trace = dataset.getTrace(traceIndex);

                double offset = trace.getHeader().getDouble(offset_index);
                double azimuth = trace.getHeader().getDouble(azimuth_index);

                for (int layerIndex = 0; layerIndex < this.layers.size(); ++layerIndex) {
                    // Layer times are in seconds, matching the sample time i × 0.004 below.
                    double layer_time = this.layers.get(layerIndex).interpolateTime(offset);

                    for (int i = 0; i < nSampleCount; ++i) { // draw the wavelet

                        float dt = (float) Math.abs(layer_time - i * .001 * sampling_millisec);
                        float wavelet = (float) (Math.cos(dt / .007f) * Math.exp(-dt / .012f));
                        // Each layer adds a wavelet of peak 5, centred on its reflection time, on
                        // top of the noise and the earlier layers.
                        samples[i] += 5.f * wavelet;
                    }

                }


                trace.getData().setSamples(samples, samples.length);

                trace.getData().setSampleInterval((float) sampling_millisec);
                trace.getData().setStartTime(0.0f);


            }

        } catch (Exception e) {
            ErrorLogger.log(e);
            // Failures are logged and recorded in success and errorMessage rather than thrown.
            this.success = false;
            this.errorMessage = e.getMessage();
        }
    }

    /**
     * One output, index 0, available once performWork has stored a dataset.
     */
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
        // nothing to do yet
    }

}
