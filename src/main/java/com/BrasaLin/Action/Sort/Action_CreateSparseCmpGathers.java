/*
 * Reads every trace in the project's pick store, in chunks of 1000, into the project's sparse CMP
 * grid. The grid gets the gather spacing, width and offset range first. The offset range is
 * widened to at least 1000, so min 0 and max 500 become 0 and 1000. The trace reads sit between
 * beginUpdate and endUpdate.
 */
package com.BrasaLin.Action.Sort;

import com.PecosCore.Data.cmp.CmpGrid;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.ensemble.DataSet;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;

public class Action_CreateSparseCmpGathers extends ActionBase {
        
public Action_CreateSparseCmpGathers() {
    this.finished = true;
this.errorText = "Create sparse CMP gathers";
this.needsTraceTable = false;
this.bufferSize = 512;
}

@Override
protected void onAfterLoad() {
}

public double gatherSpacing = 5000.0;
public double gatherWidth = 200.0;
public double minOffset = 0.0;
public double maxOffset = 20000.0;

@Override
public boolean run2(ProgressListener progress) {
try {
    // Keep the offset range at least 1000 wide
    this.maxOffset = Math.max(this.maxOffset, this.minOffset + 1000.0);
    
    // Read sequential chunks of ensemble traces and add them to the grid
    DataSet ds = new DataSet();
    long traceIndex = 0;
    
RefractionProject project = RefractionProject.getInstance();
PickDataStore pdb = project.getPickStore();
    long numTraces = pdb.getTraceCount();
    
    CmpGrid grid = project.getSparseGathers();
    grid.setGatherLayout(this.gatherSpacing, this.gatherWidth);
    grid.minOffset = this.minOffset;
    grid.maxOffset = this.maxOffset;
    
    project.beginUpdate();
    
    while (!this.aborted && traceIndex < numTraces) {
        
        // Percentage done before this chunk, e.g. index 3000 of 12000 gives 25.0.
        this.duration = 100.0 * traceIndex / numTraces;
        
        progress.setProgress(this.duration);
        progress.setMessage(String.format("Trace %d of %d", new Object[] {Long.valueOf(traceIndex), Long.valueOf(numTraces)}));
        
        project.readTraces(ds, traceIndex, 1000, true);
        
        grid.addTraces(ds);
        
        // Advances by the requested chunk size, not by the number of traces actually read.
        traceIndex += 1000;
    }
    
    grid.finish();
    
    project.endUpdate();
    
    // After an abort the grid is still finished and the update closed, but the store refresh is
    // skipped.
    if (this.aborted) return true;
    
    // Everything is done at this point
    pdb.refresh();
    
    return true;
    
} catch (Exception e) {
ErrorLogger.log(e);
this.name = e.getMessage();
this.failed = true;
// Closes the update bracket when the work fails partway.
RefractionProject.getInstance().endUpdate();
return false;
}
}

}
