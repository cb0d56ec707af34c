/*
 * Runs an ensemble processing sequence as a DataProducer, one shot-ordered ensemble per execute.
 * Worker 0 is the reader. It is set to scan in shot order and initialized once, lazily, by execute
 * or reset. Each execute pulls the reader's next DataSet and passes it through the remaining
 * workers in index order, then copies progress and status from the reader. The skipped flag lets a
 * caller make isReady report false.
 */
package com.BrasaLin.survey;

import com.PecosCore.Data.DataProducer;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanProjectTraces.SortOrder;

public class ShotSequenceTask implements DataProducer<DataSet> {
    
    RefractionProject kernel;
    
    DataSet trace;
    
    boolean ordered;
    
    protected EnsembleSource sequence;
    
    protected EnsembleWorker sequenceHelper;
    
    boolean failed;
    
    String errorMessage;
    
    String sequenceName;
    
    /**
     * Set before validation, so a failed validation is not retried; later executes throw the
     * stored message because valid stays false.
     */
    boolean initialized = false;
    
    boolean valid = false;
    
    boolean skipped = false;
    
    String statusText = "";
    
    double length;

    public ShotSequenceTask(RefractionProject proj, boolean orderedData, EnsembleSource seq, String name) {
        kernel = proj;
        ordered = orderedData;
        sequence = seq;
        sequenceName = name;        
    }
    
    /**
     * Returns false with errorMessage set for an empty sequence, a reader whose initialize returns
     * false, or any exception, whose message is kept. ScanPlane is set before initialize so the
     * reader starts in shot order.
     */
    protected boolean validateSequence() {
        try {
        if (sequence.workerCount() < 1) {
            errorMessage = "Sequence undefined";
            failed = true;
            return false;
        }
        sequenceHelper = sequence.getWorker(0);
        sequenceHelper.getParameters().setString("ScanPlane", SortOrder.Shot.name());
        if (sequenceHelper.initialize() == true) {
            return true;
        }
        errorMessage = "Sequence has incorrect structure";
        failed = true;
        return false;
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
    }
    
    public boolean isSkipped() {
        return skipped;
    }
    
    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public String getStatusText() {
        return statusText;
    }
    
    public double getLength() {
        return length;
    }

    /**
     * sequenceHelper is assigned only during validation, so execute or reset must have run first.
     */
    public boolean isReady() throws Exception {
        return sequenceHelper.hasNext() & (!skipped);
    }

    public DataSet execute() throws Exception {
        initialize();
        if (! valid) {
            throw new Exception(errorMessage);
        }
        DataSet result = sequenceHelper.next();
        // Each later worker takes the previous result as input, and its output 0 becomes the new
        // result.
        for (int i = 1; i < sequence.workerCount(); ++i) {
            EnsembleWorker worker = sequence.getWorker(i);
            worker.setInput(result);
            result = worker.getOutput(0);
        }
        length = sequenceHelper.getProgress();
        statusText = sequenceHelper.status;
        return result;
    }

    void initialize() throws Exception {
        if (! initialized) {
            initialized = true;
            boolean valid = validateSequence();
            if (valid == false) {
                throw new Exception(errorMessage);
            }
            this.valid = valid;
        }
        
    }
    
    /**
     * Clears skipped, status and length, and rewinds the reader, so the next execute starts again
     * from the first ensemble.
     */
    public void reset() throws Exception {
        initialize();
        skipped = false;
        statusText = "";
        length = 0;
        sequenceHelper.rewind();
    }

    public Object call() throws Exception {
        return execute();
    }

}
