/*
 * Stack-pick shift: each valid trace's samples move by minus the sum of its shot and receiver
 * SharedPickTime headers, skipping any pick whose magnitude is 2000 or more. The panel holds no
 * settings, so storeParameters saves nothing and every callback only raises "Modified". process
 * changes the given dataset's traces in place and keeps that dataset as the single output.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class EnsembleWorker_GeneralShtRecStackPick
        extends EnsembleWorker
        implements ParameterListener, ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener
{
    protected DataSet dataset = null;
    protected LinearLayoutWidget panel;


    public EnsembleWorker_GeneralShtRecStackPick()
    {
        try {
            id = "Apply general Shot/Receiver stack pick times";
            name = "Apply general Shot/Receiver stack pick times";
            category = "Shift T0";
            configurable = true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public String getClassName()
    {
        return "EnsembleWorker_GeneralShtRecStackPick";
    }



    /**
     * Returns false; process reads only Shot and Receiver columns, no Trace column.
     */
    public boolean usesTraceTable() {
        return false;
    }


    /**
     * Parameter and change callbacks share one path: store (nothing here), then raise "Modified".
     */
    public void onChanged(Object source)
    {
        try {
            storeParameters();
            fireEvent(this, "Modified");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }



    /**
     * Broadcasts are ignored; this worker keeps no column list to refresh.
     */
    public void onBroadcast(Broadcaster.BroadcastEvent event, Object oIncoming, Object oOutcoming)
    {
    }


    public void onChange(Object source, Object detail)
    {
        try {
            storeParameters();
            fireEvent(this, "Modified");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            fireEvent(this, "Modified");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public void storeParameters()
    {
        try {
            if (panel == null) return;
        } catch (Exception ex) {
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
                panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

                // The panel holds nothing but spacing.
                panel.addSpacing(10);

            }
            return panel;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }



    public void process(DataSet incomingDataset) throws Exception {
        try {
            // Stored before the column checks, so a dataset lacking either SharedPickTime column
            // is still returned, unchanged, as output.
            dataset = incomingDataset;

            if (!dataset.getHeaderTable().hasColumn("Shot", "SharedPickTime")) return;
            if (!dataset.getHeaderTable().hasColumn("Receiver", "SharedPickTime")) return;

            int shotIndex = dataset.getHeaderTable().getColumnIndex("Shot", "SharedPickTime");
            int receiverIndex = dataset.getHeaderTable().getColumnIndex("Receiver", "SharedPickTime");

            for (int index = 0; index < incomingDataset.getTraceCount(); ++index) {
                Trace trace = incomingDataset.getTrace(index);

                float shotPick = trace.getHeaders().getFloat(shotIndex);
                float receiverPick = trace.getHeaders().getFloat(receiverIndex);

                // picks of 2000 or more in magnitude are treated as unset
                float shift = 0f;
                // E.g. shot pick 12.5 and receiver pick 2500: the receiver pick is out of range,
                // so shift = -12.5. With picks of 12.5 and 7.5 both count, giving -20.
                if (Math.abs(receiverPick)<2000f) shift -= receiverPick;
                if (Math.abs(shotPick)<2000f) shift -= shotPick;

                // Traces whose isValid is false keep their samples unshifted.
                if (trace.isValid()) trace.getSamples().shift(shift);
            }
        } catch (Exception ex) {
            // Errors are logged and flagged through succeeded and errorMessage instead of thrown.
            ErrorLogger.log(ex);
            succeeded = false;
            errorMessage = ex.getMessage();
        }
    }

    /**
     * One output, "Default" at index 0, available once process has stored a dataset.
     */
    public int getOutputCount() {
        return 1;
    }

    public boolean hasOutput(int index) throws Exception {
        if (index == 0) return (this.dataset != null);
        return false;
    }

    public String getOutputName(int index) throws Exception {
        if (index == 0) return "Default";
        return "ERROR";
    }

    @Override
    public DataSet getOutput(int index) throws Exception {
        if (index == 0) return this.dataset;
        return null;
    }


    public void cleanUp(){}

}
