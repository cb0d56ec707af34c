/*
 * Exports the project's trace table to a CSV file in the project's SqlTraceTable folder. run2
 * creates that folder and then calls exportCsv, which writes a header line of column names and
 * then one line per row. Each value passes through csvField, and fields are separated by a comma
 * and a space. Any exception is logged and stored in name and failed, and the method returns
 * false.
 */
package com.BrasaLin.Action.JDBC;

import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Action_CreateTraceTable extends ActionBase  {
	
	public Action_CreateTraceTable() {
		this.finished = true;
		this.errorText = "Create SQL trace table";
		this.needsTraceTable = false;
		this.bufferSize = 512;

	}
	
	@Override
	protected void onAfterLoad() {
	}
	
	/**
	 * Returns true once the file has been written and closed. The writer is opened on trace.csv
	 * inside SqlTraceTable, so that folder must already exist, which run2 ensures.
	 */
	protected boolean exportCsv(ProgressListener progress) {

		try {
			progress.setMessage("Export CSV file");
			
			RefractionProject project = RefractionProject.getInstance();
			PickDataStore dataSession = project.getPickStore().getTable();
			String folderPath =FileUtils.combine(project.getProjectPath(), "SqlTraceTable");
			String filePath = folderPath + "/trace.csv";
			
			BufferedWriter out = new BufferedWriter(new FileWriter(filePath));
			
			for (int i=0; i<dataSession.getColumnCount(); i++) {
				if (i>=1) out.write(", ");
				out.write(dataSession.getColumnName(i));
			}
			out.newLine();
			
			for (long ti=0; ti<dataSession.getRowCount(); ti++) {
				for (int i=0; i<dataSession.getColumnCount(); i++) {
					if (i>=1) out.write(", ");
					out.write(csvField(dataSession.getString(ti,i)));
				}
				out.newLine();
				// Progress is reported every 1000 rows, and the divisor is rowCount+1 so the value
				// stays below 100. For example, row 1000 of 2000 gives 100*1000/2001, about 49.98.
				if (ti%1000 == 0) progress.setProgress(100.0*(ti)/(dataSession.getRowCount()+1));
			}
			
			
			out.close();
			return true;
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}

	
	/**
	 * The string must be non-null because indexOf is called on it. It is returned unchanged unless
	 * it holds a comma, quote, CR or LF; otherwise it is wrapped in quotes with inner quotes
	 * doubled, so a"b,c becomes "a""b,c".
	 */
	private static String csvField(String s) {
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) return s;
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	@Override
	public boolean run2(ProgressListener progress) {	
		try {
			RefractionProject project = RefractionProject.getInstance();
			PickDataStore dataSession = project.getPickStore().getTable();

			// FileWriter does not create missing parent folders, so the directory is created here
			// before exportCsv opens trace.csv inside it.
			FileUtils.createDirectory(project.getProjectPath() + "/SqlTraceTable");	
			String filePath = FileUtils.combine(project.getProjectPath(), "SqlTraceTable") + "/trace.db";
			
			if (!exportCsv(progress)) return false;
			
			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	

}
