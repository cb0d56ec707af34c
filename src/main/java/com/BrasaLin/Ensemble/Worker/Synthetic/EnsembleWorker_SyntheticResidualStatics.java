/*
 * Leaves sample values alone and only appends one static shift per trace, computed from its shot
 * and receiver ID headers. Enter in either panel field copies the fields into the parameters and
 * signals a change, while performWork rereads them silently, stores the dataset for its single
 * output and then walks every trace.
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
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Adds synthetic residual statics to the input traces: every shot and every receiver gets its own
 * random static, normally distributed with standard deviation Sigma (ms) and repeatable for a
 * given Seed, and each trace is shifted by the sum of its shot and receiver statics.
 */
public class EnsembleWorker_SyntheticResidualStatics extends EnsembleWorker implements ActionListener {

    protected DataSet dataset = null;

    public EnsembleWorker_SyntheticResidualStatics() {
        try {
            this.code = "SYNRS";
            this.title = "Synthetic residual statics";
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
        return "EnsembleWorker_SyntheticResidualStatics";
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
     * Null until buildPanel; updateParameters returns early while the panel is missing, keeping
     * stored values.
     */
    protected LinearLayoutWidget panel = null;
    protected JTextField sigmaField, seedField;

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
            this.parameters.setDouble("Sigma", NumberParser.parseDouble(this.sigmaField, 10., 0., 1000.));
            // Seed is kept as a double parameter and truncated to a long in performWork, so 7.9
            // acts as seed 7.
            this.parameters.setDouble("Seed", NumberParser.parseDouble(this.seedField, 1., 0., 1000000.));

            // Only actionPerformed passes true, so only a user edit raises the Modified notice.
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

                // Fields open with the stored parameters, falling back to the same defaults
                // performWork uses.
                this.sigmaField = new JTextField(Double.toString(this.parameters.getDouble("Sigma", 10.)));
                this.seedField = new JTextField(Double.toString(this.parameters.getDouble("Seed", 1.)));
                this.sigmaField.addActionListener(this);
                this.seedField.addActionListener(this);

                GridLayoutWidget grid = this.panel.addGrid(2, "Residual statics", 0);
                grid.addRow(0, new JLabel("Standard deviation (ms)"), this.sigmaField);
                grid.addRow(1, new JLabel("Random seed"), this.seedField);

                this.panel.addSpacing(10);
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

            // Empty input returns after storing the dataset, so isAvailable still reports the
            // output.
            if (dataset.getTraceCount() < 1) return;
            this.updateParameters(false);

            double sigma = this.parameters.getDouble("Sigma", 10.);
            long seed = (long) this.parameters.getDouble("Seed", 1.);
            int shot_index = dataset.getHeaderDefinition().indexOf("Trace", "ShotID");
            int receiver_index = dataset.getHeaderDefinition().indexOf("Trace", "ReceiverID");

            for (int i = 0; i < dataset.getTraceCount(); ++i) {
                Trace trace = dataset.getTrace(i);
                long shotId = (long) trace.getHeader().getDouble(shot_index);
                // IDs are stored as header doubles and truncated to long, so IDs 12.2 and 12.9
                // both become 12.
                long receiverId = (long) trace.getHeader().getDouble(receiver_index);
                // Shot and receiver statics come from separate streams, so a shot and a receiver
                // with the same ID get different values.
                double shotStatic = sigma * new Random(seed * 1000003L + 2 * shotId).nextGaussian();
                // A fresh Random per value makes each static depend only on seed and ID, so every
                // trace of shot 5 gets the same shot static. Shots use even seeds and receivers
                // odd ones: with seed 1, shot 5 seeds 1000013 and receiver 5 seeds 1000014.
                double receiverStatic = sigma * new Random(seed * 1000003L + 2 * receiverId + 1).nextGaussian();
                // With Sigma 10 and Gaussian draws 0.5 and -1.2, the trace gets 5 - 12 = -7 ms;
                // Sigma 0 still appends 0 to every trace.
                trace.getStatics().add((float) (shotStatic + receiverStatic));
            }

        } catch (Exception e) {
            // Errors go to success and errorMessage rather than propagating.
            ErrorLogger.log(e);
            this.success = false;
            this.errorMessage = e.getMessage();
        }
    }

    /**
     * One output at index 0; other indices report unavailable, "ERROR" and null.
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
    }
}
