/*
 * Refraction statics: the user picks one column whose name starts with "STATICS_" from the
 * project's shared columns. Where that column exists, process shifts each trace's samples by its
 * Receiver value and then by its Shot value. The choice lives under the "Column" parameter: the
 * combo box writes it on each selection change, and process re-reads it whenever a panel exists.
 * Broadcasts about changed columns or project versions rebuild the combo's list.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ProjectMode;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnsembleWorker_RefractionStatics
        extends EnsembleWorker
        implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener
{
    protected DataSet dataset = null;
    protected LinearLayoutWidget panel;
    /**
     * Lists the selectable statics columns; it exists only after getPanel.
     */
    protected ComboStringListWrapper columnCombo;





    public EnsembleWorker_RefractionStatics()
    {
        try {
            id = "Statics shift";
            name = "Apply refraction statics";
            category = "Shift T0";
            configurable = true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public String getClassName()
    {
        return "EnsembleWorker_RefractionStatics";
    }



    public void onBroadcast(Broadcaster.BroadcastEvent event, Object oIncoming, Object oOutcoming)
    {
        try {
            if (event == Broadcaster.BroadcastEvent.ColumnsModified || event == Broadcaster.BroadcastEvent.ProjectVersionChanged)
                refreshColumns();
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    /**
     * Selection changes arrive through the combo's broadcaster and are stored straight away.
     */
    public void onChange(Object source, Object detail)
    {
        try {
            String selected = columnCombo.getSelectedString();
            parameters.setString("Column", selected);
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


    /**
     * Does nothing before getPanel; afterwards it copies the current combo selection.
     */
    @Override
    public void storeParameters()
    {
        try {
            if (panel == null) return;
            String selected = columnCombo.getSelectedString();
            parameters.setString("Column", selected);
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

                // Defaults to "NotSet", which process looks up like any other name; when no table
                // has that column, no shift is applied.
                String column = parameters.getString("Column", "NotSet");
                columnCombo = new ComboStringListWrapper();
                columnCombo.getBroadcaster().addListener(this);
                columnCombo.selectItem(column);

                panel.addComponent(new JLabel("Select statics column:"), 0);
                panel.addComponent(columnCombo, 0);

                // Fills the combo now that panel is set, since refreshColumns returns early while
                // panel is null.
                refreshColumns();

                panel.addSpacing(10);

                Broadcaster.getInstance().addListener(this);
            }
            return panel;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }


    /**
     * In shared project mode, rebuilds the combo items from the shared columns prefixed
     * "STATICS_", sorted alphabetically.
     */
    protected void refreshColumns()
    {
        try {
            RefractionProject.getInstance();
            if (panel == null) return;

            ArrayList<String> columns = null;

            if (ProjectMode.isShared()) columns = SurveyTools.listSharedColumnsWithPrefix("STATICS_");
            if (ProjectMode.isPerLine()) {
            }

            Collections.sort(columns);
            columnCombo.setItems(columns);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }



    public void process(DataSet incomingDataset) throws Exception {
        try {
            dataset = incomingDataset;

            // Takes the combo choice when a panel exists; otherwise the stored parameter is used.
            if (panel != null) {
                String selected = columnCombo.getSelectedString();
                parameters.setString("Column", selected);
            }

            String column = parameters.getString("Column", "NotSet");

            // Receiver and shot values are applied as two separate shifts of the same trace,
            // receiver first; e.g. a receiver value of 8.0 and a shot value of -3.0 give shifts of
            // 8, then -3. A table lacking the column is skipped.
            if (dataset.getHeaderTable().hasColumn("Receiver", column)) {
                int recColumn = dataset.getHeaderTable().getColumnIndex("Receiver", column);
                for (int index = 0; index < incomingDataset.getTraceCount(); ++index) {
                    Trace trace = incomingDataset.getTrace(index);
                    double shift = trace.getHeaders().getDouble(recColumn);
                    trace.getSamples().shift((float) shift);
                }
            }

            if (dataset.getHeaderTable().hasColumn("Shot", column)) {
                int shotColumn = dataset.getHeaderTable().getColumnIndex("Shot", column);
                for (int index = 0; index < incomingDataset.getTraceCount(); ++index) {
                    Trace trace = incomingDataset.getTrace(index);
                    double shift = trace.getHeaders().getDouble(shotColumn);
                    trace.getSamples().shift((float) shift);
                }
            }
        } catch (Exception ex) {
            // Errors are logged and reported through succeeded and errorMessage.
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
