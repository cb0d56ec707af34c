/*
 * Clears the Killed flag on every row of the trace table by setting it to 0, then saves the table.
 */
package com.BrasaLin.Action.QC;

import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;

public class Action_UnkillTraces extends ActionBase  {
	
	public Action_UnkillTraces() {
		this.finished = true;
		this.errorText = "unkill traces";
		this.needsTraceTable = false;
		this.bufferSize = 512;

	}
	
	@Override
	protected void onAfterLoad() {
	}
	


	
	@Override
	public boolean run2(ProgressListener progress) {	
		try {
			
			RefractionProject project = RefractionProject.getInstance();
			PickDataStore dataSession = project.getPickStore().getTable();
			long traceCount = dataSession.getRowCount();
			int killedColumnIndex = dataSession.getColumnIndex("Killed");
			for (long i=0; i<traceCount; i++) {
				
				dataSession.setInt(i, killedColumnIndex, 0);
				
				// Progress is reported every 100000 rows, so a table of 250000 rows updates at
				// rows 0, 100000 and 200000.
				if (i%100000 == 0) progress.setProgress(100.0*i/traceCount);
			}
			
			dataSession.save();
			
			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	

}
