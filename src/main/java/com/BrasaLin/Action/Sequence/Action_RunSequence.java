/*
 * Runs a processing sequence whose first worker supplies the input ensembles and whose later
 * workers process them. prepareSequence checks the input worker, gives every worker the one shared
 * SequenceContext and initializes them; it must succeed before run2 does any work. If no later
 * worker has type "CONVERGING_PICKER", run2 pulls each ensemble from the input and passes it
 * through workers 1..n in order. Otherwise that picker drives the run itself with the whole
 * sequence as its source.
 */
package com.BrasaLin.Action.Sequence;

import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.seismic.sequence.SequenceContext;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;

public class Action_RunSequence extends ActionBase {
    
public EnsembleSource sequence;
    
protected EnsembleWorker inputSource;

public SequenceContext context;
        
public Action_RunSequence() {
    this.context = new SequenceContext();
    this.finished = false;
    this.errorText = "Execute processing sequence";
    this.needsTraceTable = false;
    this.bufferSize = 512;
}

@Override
protected void onAfterLoad() {
try {
    // Load properties
    this.errorText = this.parameters.getString("Description", "Run sequence");
    this.needsTraceTable = this.parameters.getBoolean("RequiresDelayTimeData", false);
    this.finished = this.parameters.getBoolean("RequiresRefractionStaticsProject", false);
} catch (Exception e) {
ErrorLogger.log(e);
}
}

/**
 * Returns false on an empty sequence, an invalid input structure or a failed input setup. In each
 * case it sets name to the reason and marks the action failed, so callers only need to return.
 */
protected boolean prepareSequence() {
try {
    if (this.sequence.getWorkerCount() < 1) {
        this.name = "Sequence undefined";
        this.failed = true;
        return false;
    }
    
    // Worker 0 is always the input source; the processing stages start at index 1.
    this.inputSource = this.sequence.getWorker(0);
    
    if (!this.inputSource.hasValidStructure()) {
        this.name = "Sequence has incorrect structure";
        this.failed = true;
        return false;
    }
    
    if (!this.inputSource.prepareInput()) {
        this.name = "Failed to prepare input source";
        this.failed = true;
        return false;
    }
    
    // Marked active before the workers are initialized, so each worker is handed a context that is
    // already active.
    this.context.active = true;
    
    for (int i = 0; i < this.sequence.getWorkerCount(); i++) {
        // Every worker, including the input, shares this one context object.
        this.sequence.getWorker(i).context = context;
        this.sequence.getWorker(i).initialize();
    }
    
return true;
    
} catch (Exception e) {
ErrorLogger.log(e);
this.name = e.getMessage();
this.failed = true;
return false;
}
}

@Override
public boolean run2(ProgressListener progress) {
  int numIterations = 0;
  int minConvergence = 0;
  EnsembleWorker converging = null;
try {
    
    if (!this.prepareSequence()) {
        return false;
    }
    
    // Find the worker of type "CONVERGING_PICKER"
    for (int i = 1; i < this.sequence.getWorkerCount(); i++) {
        EnsembleWorker worker = this.sequence.getWorker(i);
        if (worker.workerType.equals("CONVERGING_PICKER")) {
            worker.setSource(this.sequence);
            worker.setProject(RefractionProject.getInstance());
            worker.prepare();
            converging = worker;
        }
    }
    
    // Execute for individual ensemble
    if (converging == null) {
        while (this.inputSource.hasNext()) {
            // Abort stops reading new ensembles, but the method still returns true.
            if (this.aborted) break;
            DataSet ds = this.inputSource.next();
            // Process ensemble
            for (int j = 1; j < this.sequence.getWorkerCount(); j++) {
                EnsembleWorker stage = this.sequence.getWorker(j);
                stage.process(ds);
                // Output 0 of each stage becomes the input of the next stage, so stage order
                // matters.
                ds = stage.getOutput(0);
            }

            // Progress is reported once per ensemble, after all stages have run.
            progress.setProgress(this.inputSource.getProgress());
            progress.setMessage(this.inputSource.statusText);
        }

        return true;
    }
    
    // Execute for a sparse set of ensembles
    try {
        // The picker pulls ensembles through the sequence itself; its source is cleared afterwards
        // even if run throws.
        converging.setSource(this.sequence);    
        converging.run(progress);
    }
    
finally {
        // Cleanup
        converging.setSource((EnsembleSource) null);
    }
    
    return true;
    
} catch (Exception e) {
ErrorLogger.log(e);
this.name = e.getMessage();
this.failed = true;
return false;
}
}
}
