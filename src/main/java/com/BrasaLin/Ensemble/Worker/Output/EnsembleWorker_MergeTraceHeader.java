/*
 * Copies header values from each data set it receives into the trace table of the current project
 * session, using RefractionProject's singleton and its pick store session's writeColumns. The
 * column name comes from settings, where setColumnName stores it. A run does nothing when the
 * input is null or no session exists. Exceptions are logged and mark the worker invalid. There is
 * no panel, and the single output passes the received data set through.
 */
package com.BrasaLin.Ensemble.Worker.Output;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import javax.swing.JComponent;

public class EnsembleWorker_MergeTraceHeader extends EnsembleWorker
{
    public EnsembleWorker_MergeTraceHeader() {
        try {
            this.code = "PFO";
            this.description = "Write header values to trace table";
            this.category = "Output";

            this.writesOutput = true;
            this.interactive = false;
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public String getWorkerName() {
        return "EnsembleWorker_MergeTraceHeader";
    }

    protected DataSet inputData = null;

    /**
     * Stored straight into settings, so it takes effect on the next performWork call.
     */
    public void setColumnName(String ColumnName) {
        try {
            settings.setString("ColumnName", ColumnName);
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Nothing to save, because the only setting is written straight away by setColumnName.
     */
    @Override
    public void saveSettings() {

    }

    @Override
    public boolean hasPanel() {
        return false;
    }

    @Override
    public JComponent getPanel() throws Exception {
        return null;
    }

    protected void performWork(DataSet inputData) throws Exception {
        try {
            // A null input returns before inputData is replaced, so hasOutput and getOutput keep
            // reporting the previous data set.
            if(inputData == null)	return;
            this.inputData = inputData;

            // Falls back to an empty name when setColumnName was never called.
            String columnName = settings.getString("ColumnName", "");

            RefractionProject project = RefractionProject.getInstance();

            // Without a session there is no trace table to write to, so the run ends quietly
            // without touching valid.
            if(!project.hasSession())
                return;

            project.getPickStore().getSession().writeColumns(this.inputData, columnName);
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
            this.valid = false;
            this.errorMessage = ex.getMessage();
        }
    }

    /**
     * Nothing is cleared; inputData stays from the last run.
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

    /**
     * Returns the same data set that performWork stored; this worker does not change it.
     */
    @Override
    public DataSet getOutput(int index) throws Exception {
        if(index == 0)
            return inputData;
        return null;
    }
}
