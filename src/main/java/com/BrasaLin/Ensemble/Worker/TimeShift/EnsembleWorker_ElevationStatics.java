/*
 * Elevation statics: per trace, the samples are shifted by the travel time between the shot and/or
 * receiver elevation headers and a chosen datum elevation at a chosen velocity, optionally minus
 * the mean shift and with offsets adjusted. The panel's sliders and check boxes feed
 * applyParameters, which copies their state into the parameters store. process reads only that
 * store, so it behaves the same with or without a panel. It makes two passes: a backward pass that
 * sums shifts, can rewrite offsets and can drop traces, then a forward pass that shifts samples
 * and records each shift in a new Trace header column.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class EnsembleWorker_ElevationStatics extends EnsembleWorker implements ParameterListener, ActionBroadcaster.ChangeListener2, ActionListener
{
    /**
     * Holds the last processed dataset; it stays null until process runs, and hasOutput tests
     * exactly that.
     */
    protected DataSet dataset = null;
    protected LinearLayoutWidget panel;
    protected SliderWidget elevationSlider;
    protected SliderWidget velocitySlider;
    protected JCheckBox shotCheck;
    protected JCheckBox receiverCheck;
    protected JCheckBox zeroMeanCheck;
    protected JCheckBox offsetCheck;

    public EnsembleWorker_ElevationStatics()
    {
        try {
            id = "ELSTAT";
            name = "Elevation statics";
            category = "Shift T0";
            configurable = true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public String getClassName()
    {
        return "EnsembleWorker_ElevationStatics";
    }



    /**
     * The sliders get this worker as their listener; changes are ignored until getPanel has built
     * the widgets, then they are stored and "Modified" is raised.
     */
    public void onChanged(Object source)
    {
        try {
            if (panel == null) return;
            applyParameters(true);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Widget-to-parameter copy shared by every callback. With informProjectWindow false
     * (storeParameters, process) values are saved silently, with no "Modified" event. Before
     * getPanel it does nothing, so the stored values are kept.
     */
    protected void applyParameters(boolean informProjectWindow)
    {
        try {
            if (panel == null) return;

            double velocity = velocitySlider.getValue();
            parameters.setDouble("Velocity", velocity);
            double elevation = elevationSlider.getValue();
            parameters.setDouble("Elevation", elevation);

            parameters.setBoolean("ZeroMean", zeroMeanCheck.isSelected());
            parameters.setBoolean("Shot", shotCheck.isSelected());
            parameters.setBoolean("Rec", receiverCheck.isSelected());
            parameters.setBoolean("OffsetComp", offsetCheck.isSelected());

            if (informProjectWindow) fireEvent(this, "Modified");
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }



    /**
     * Raises "Modified" without copying widget values into the parameters.
     */
    public void onChange(Object source, Object detail)
    {
        try {
            RefractionProject.getInstance();
            fireEvent(this, "Modified");
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }



    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            applyParameters(true);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public void storeParameters()
    {
        try {
            if (panel == null) return;
            applyParameters(false);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public boolean hasPanel()
    {
        return true;
    }



    @Override
    public JComponent getPanel() throws Exception
    {
        try {
            if (panel == null) {
                panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

                // These defaults of 2000 and 5000 match those in process, so a fresh worker shows
                // the datum and velocity it would use. The sliders limit elevation to -1000..20000
                // and velocity to 1000..20000.
                double elevation = parameters.getDouble("Elevation", 2000.0);
                double velocity = parameters.getDouble("Velocity", 5000.0);

                elevationSlider = new SliderWidget(this, null, "Elevation", 0, elevation, -1000.0, 20000.0);
                velocitySlider = new SliderWidget(this, null, "Velocity", 0, velocity, 1000.0, 20000.0);
                elevationSlider.setShowValue(false);
                velocitySlider.setShowValue(false);
                panel.addComponent(elevationSlider, 0);
                panel.addComponent(velocitySlider, 0);

                zeroMeanCheck = new JCheckBox("Make shifts zero-mean");
                receiverCheck = new JCheckBox("Apply to receivers");
                shotCheck = new JCheckBox("Apply to shots");
                offsetCheck = new JCheckBox("Offset compensation");

                // Every check box routes through actionPerformed, so each toggle is stored at
                // once.
                zeroMeanCheck.addActionListener(this);
                receiverCheck.addActionListener(this);
                shotCheck.addActionListener(this);
                offsetCheck.addActionListener(this);

                // Defaults: zero-mean, shots and receivers on, offset compensation off.
                boolean zeroMean = parameters.getBoolean("ZeroMean", true);
                boolean shot = parameters.getBoolean("Shot", true);
                boolean rec = parameters.getBoolean("Rec", true);
                boolean offsetComp = parameters.getBoolean("OffsetComp", false);

                zeroMeanCheck.setSelected(zeroMean);
                shotCheck.setSelected(shot);
                receiverCheck.setSelected(rec);
                offsetCheck.setSelected(offsetComp);

                panel.addComponent(shotCheck, 0);
                panel.addComponent(receiverCheck, 0);
                panel.addComponent(zeroMeanCheck, 0);
                panel.addComponent(offsetCheck, 0);

                panel.addSpacing(10);
                LayoutHelper.applyLayout(panel, -2, null, true);
            }

            return panel;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }


    public void process(DataSet incomingDataset) throws Exception
    {
        try {
            // Pulls in the current panel values first; without a panel this is a no-op and the
            // stored parameters or the defaults below apply.
            applyParameters(false);
            dataset = incomingDataset;

            double elevation = parameters.getDouble("Elevation", 2000.0);
            double velocity  = parameters.getDouble("Velocity",  5000.0);
            boolean zeroMean = parameters.getBoolean("ZeroMean",  true);
            boolean applyShot = parameters.getBoolean("Shot", true);
            boolean applyRec  = parameters.getBoolean("Rec", true);
            boolean offsetComp = parameters.getBoolean("OffsetComp", false);

            // -9999 marks a missing Shot or Receiver elevation column, and the >=0 tests below
            // then skip that side. The Trace Offset column is looked up in every case.
            int shotElevationIndex=-9999, recElevationIndex=-9999;
            if (dataset.getHeaderTable().hasColumn("Shot", "Elevation"))         shotElevationIndex = dataset.getHeaderTable().getColumnIndex("Shot", "Elevation");
            if (dataset.getHeaderTable().hasColumn("Receiver",  "Elevation"))    recElevationIndex = dataset.getHeaderTable().getColumnIndex("Receiver",  "Elevation");
            int offsetIndex = dataset.getHeaderTable().getColumnIndex("Trace", "Offset");

            double totalStatics=0.0, offsetDiff=0.0;
            // tiny start value avoids a division by zero when no trace is counted
            double counter = 1.0e-40;

            // Walks backwards so that removing the trace at index leaves the indices still to
            // visit unchanged.
            for (int index=(dataset.getTraceCount()-1); index>=0; --index) {
                Trace trace =  dataset.getTrace(index);

                double statics = 0.0;
                double offsetDiffThisTrace = 0.0;

                if (applyRec) if (recElevationIndex >=0) {
                    double recElev = trace.getHeaders().getDouble(recElevationIndex);
                    // Time from the datum, scaled by 1000: with datum 2000, velocity 5000 and
                    // receiver elevation 1500, 1000*(2000-1500)/5000 = 100. A shot at 1800 adds
                    // 40, giving 140.
                    statics += 1000.0 * (elevation - recElev)/velocity;
                    // The offset correction sums elevation minus datum for each end; in the
                    // example above (1500-2000)+(1800-2000) = -700, so the offset grows by 700.
                    offsetDiffThisTrace += recElev - elevation;
                }

                if (applyShot) if (shotElevationIndex >=0) {
                    double shotElev = trace.getHeaders().getDouble(shotElevationIndex);
                    statics += 1000.0 * (elevation - shotElev)/velocity;
                    offsetDiffThisTrace += shotElev - elevation;
                }

                double currentOffset = trace.getHeaders().getDouble(offsetIndex);
                if (offsetComp) trace.getHeaders().setDouble(offsetIndex, currentOffset - offsetDiffThisTrace);

                // With offset compensation, a trace whose original offset is at most the
                // correction is removed and left out of the mean; e.g. a correction of 300 removes
                // offsets up to 300. Without it, every trace counts.
                if (offsetComp)
                    if (currentOffset <= offsetDiffThisTrace)
                        dataset.removeTrace(index);
                    else {
                        totalStatics += statics;
                        ++counter;
                    }
                else {
                    totalStatics += statics;
                    ++counter;
                }
            }
            double meanStatics = 0.0;
            // Mean over the kept traces: the tiny counter start makes it total/(n+1e-40), and with
            // no traces it is 0/1e-40 = 0.
            if (zeroMean) meanStatics = totalStatics / counter;

            // Adds a Trace column for the applied shift and uses its returned index; the loop runs
            // over the traces left after removals.
            int elevStaticsIndex = dataset.getHeaderTable().addColumn("Trace", "ElevStatic", DataType.Double);
            for (int index=0; index<dataset.getTraceCount(); ++index) {
                Trace trace =  dataset.getTrace(index);

                double statics = 0.0;
                // Recomputes the first pass's per-trace shift from the elevation headers, which
                // offset compensation leaves untouched.
                if (applyRec) if (recElevationIndex >=0)   statics += 1000.0 * (elevation - trace.getHeaders().getDouble(recElevationIndex))/velocity;
                if (applyShot) if (shotElevationIndex >=0) statics += 1000.0 * (elevation - trace.getHeaders().getDouble(shotElevationIndex))/velocity;

                // E.g. a shift of 140 with a mean of 90 moves the samples by 50 and stores 50 in
                // ElevStatic.
                double shiftValue = statics - meanStatics;
                trace.getSamples().shift((float)shiftValue);
                trace.getHeaders().setDouble(elevStaticsIndex, shiftValue);
                }

        }
        catch (Exception ex) {
            // Failures are logged and reported through succeeded and errorMessage rather than
            // thrown; traces handled before the error stay changed.
            ErrorLogger.log(ex);
            succeeded = false;
            errorMessage = ex.getMessage();
        }
    }


    /**
     * Single output named "Default" at index 0, the dataset changed in place; other indices give
     * false, "ERROR" or null.
     */
    public  int    getOutputCount()
    {
        return 1;
    }

    public  boolean hasOutput(int index) throws Exception {
        if (index == 0) return (dataset != null);
        return false;
    }

    public  String getOutputName(int index) throws Exception {
        if (index == 0) return "Default";
        return "ERROR";
    }

    @Override
    public  DataSet getOutput(int index) throws Exception {
        if (index == 0) return dataset;
        return null;
    }


    public void cleanUp() {
    }


}
