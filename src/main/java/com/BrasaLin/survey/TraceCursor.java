/*
 * Walks a TraceTable in chunks, reading each chunk into one DataSet and attaching project headers
 * to it. reset must run before the first next, because it fetches the shot and receiver tables and
 * filters and sets position to 0. next reads chunkSize traces from position, advances by the
 * number read, and returns false once position reaches the trace count.
 */
package com.BrasaLin.survey;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.index.IdFilter;

public class TraceCursor {

    DataSet buffer = new DataSet();
    
    protected TraceTable traceSource;
    
    protected long position = 0;
    
    protected DataTable sourceTable;
    
    protected IdFilter shotIndex;

    public DataTable getSourceTable() {return sourceTable;}
        
    public IdFilter getShotIndex() {return shotIndex;}
    
    protected DataTable receiverTable;
    
    public DataTable getReceiverTable() {return receiverTable;}
    
    protected IdFilter receiverIndex;
    
    public IdFilter getReceiverIndex() {return receiverIndex;}
    
    public TraceCursor(TraceTable traceTableSource) {
        traceSource = traceTableSource;
    }
    
    public void reset() throws Exception {
        try {            
            buffer = new DataSet();
            receiverTable = RefractionProject.getInstance().getReceiverTable();
            receiverIndex = RefractionProject.getInstance().getReceiverFilter();
            sourceTable = RefractionProject.getInstance().getShotTable();
            shotIndex = RefractionProject.getInstance().getShotFilter();
            position = 0;
        }
        catch (Exception ex) {
            com.PecosCore.util.ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    /**
     * The added 1 keeps the division defined for an empty table and the value below 100; for
     * example, 50 of 99 traces read gives 50.0.
     */
    public double getProgress() {
        return 100.0 * position / (1+traceSource.traceCount());
    }
    
    public boolean next(boolean attachEntities, boolean coordinates) throws Exception {            
        try {
            if (position >= traceSource.traceCount()) {return false;}
            int lengthToRetrieve = traceSource.chunkSize();
            // Cleared and refilled in place, so getBuffer holds only the latest chunk.
            buffer.clear(false);
            traceSource.read(buffer, position, lengthToRetrieve);
            RefractionProject.getInstance().attachHeaders(buffer, attachEntities, coordinates);
            // Advancing by the count actually read keeps position right for a short final chunk.
            position += buffer.size();
            return true;
        }
        catch (Exception ex) {
            com.PecosCore.util.ErrorLogger.log(ex);
            throw ex;
        }
    }

    public DataSet getBuffer() {
        return buffer;
    }

}
