/*
 * Writes one trace-header column of each data set to a plain text file, one value per trace per
 * line. The column name comes from settings and the base file name from the context value
 * "FileName"; the output path is that name plus "_" plus the column name. One PrintWriter stays
 * open across calls and is replaced only when the context file name changes, so successive data
 * sets under the same name keep adding lines to one file. The output passes the input data set
 * through.
 */
package com.BrasaLin.Ensemble.Worker.Output;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JComponent;

public class EnsembleWorker_PickFileOutput extends EnsembleWorker
{
    public EnsembleWorker_PickFileOutput() {
        try {
            this.code = "PFO";
            this.description = "Write picks to ASCII file";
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
        return "EnsembleWorker_PickFileOutput";
    }

    protected DataSet inputData = null;
    /**
     * Compared without regard to case against the context file name to decide whether the writer
     * must be reopened.
     */
    protected String lastFileName = "";
    protected String outputFileName = "";
    /**
     * Left open between calls; it is closed only when a new file name arrives.
     */
    protected java.io.PrintWriter writer;

    public void setColumnName(String ColumnName) {
        try {
            settings.setString("ColumnName", ColumnName);
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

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
            this.inputData = inputData;

            String columnName = settings.getString("ColumnName", "");

            // When the data set lacks the column, nothing is written. inputData is already set, so
            // the output still passes through.
            if(!this.inputData.getHeaders().hasField("Trace", columnName))
                return;

            //check for file name
            if(!context.values.containsKey("FileName"))
                return;

            //open stream if new file name
            String inputFileName =(String) context.values.get("FileName");
            // Example: "shot.dat" followed by "SHOT.DAT" counts as the same file and keeps writing
            // to the open writer. "line2.dat" closes that writer and opens "line2.dat_" followed
            // by the column name.
            if(!inputFileName.equalsIgnoreCase(lastFileName)) {
                //close and reopen stream
                if(writer != null)
                    writer.close();

                lastFileName = inputFileName;
                // The column name is fixed when the file opens. Changing only the column, under
                // the same file name, keeps writing to the old file.
                outputFileName = inputFileName + "_" + columnName;

                if(FileUtils.exists(outputFileName))
                    FileUtils.deleteDirectory(outputFileName);

                // FileWriter without the append flag starts the file empty.
                FileWriter fstream = new FileWriter(outputFileName);
                // Auto-flush is on, so each println is flushed and lines reach the file even
                // though the writer is never closed at the end of a run.
                writer = new PrintWriter(new BufferedWriter(fstream), true);
            }

            //write pick file
            int index = this.inputData.getHeaders().getFieldIndex("Trace", columnName);
            DataType type = this.inputData.getHeaders().getFieldType("Trace", columnName);
            boolean isInteger = false;
            // Int and Short columns print as integers. Every other type goes through getDouble, so
            // a value of 12 in a float column prints as "12.0".
            if(type == DataType.Int || type == DataType.Short)
                isInteger = true;

            // Traces are written in data-set order, giving one line per trace.
            for(int i = 0; i < this.inputData.getTraceCount(); i++) {
                Trace trace = this.inputData.getTrace(i);

                if(isInteger) {
                    int value = trace.getHeader().getInt(index);
                    writer.println(value);
                }
                else {
                    double value = trace.getHeader().getDouble(index);
                    writer.println(value);
                }
            }
        }
        catch(Exception ex) {
            // Failures, including one while opening the file, are logged and mark the worker
            // invalid instead of propagating.
            ErrorLogger.log(ex);
            this.valid = false;
            this.errorMessage = ex.getMessage();
        }
    }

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

    @Override
    public DataSet getOutput(int index) throws Exception {
        if(index == 0)
            return inputData;
        return null;
    }
}
