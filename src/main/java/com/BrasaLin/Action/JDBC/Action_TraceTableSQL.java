/*
 * Applies a user-supplied SQL assignment to one column of the trace table, working in blocks of
 * 5000 rows through a temporary SQLite database. For each block, rows are copied into an in-memory
 * table named Trace and loaded into SQLite. There they are updated with "UPDATE TRACE SET" plus
 * the parameter text, and the target column is read back into the store at the same row offsets.
 * The store is saved once, after the loop ends.
 */
package com.BrasaLin.Action.JDBC;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.survey.RefractionProject;

import java.util.ArrayList;

public class Action_TraceTableSQL extends ActionBase  {
	
	public Action_TraceTableSQL() {
		this.finished = true;
		this.errorText = "Update trace table using SQL";
		this.needsTraceTable = false;
		this.bufferSize = 512;

	}
	
	@Override
	protected void onAfterLoad() {
	}
	

	
	@Override
	public boolean run2(ProgressListener progress) {	
		try {
			
			String sql = parameters.getString("SQL", "");
			// The SQL parameter is split on '='. Fewer than two tokens means there is no
			// assignment, so the method returns false before any data is touched. Given "Offset =
			// Offset*2", the trimmed first token gives the column name Offset.
			ArrayList<String> sqlTokens = NumberFormatter.split(sql, "=", false);
			if (sqlTokens.size() < 2) return false;
			String columnName = NumberFormatter.trim(sqlTokens.get(0));
			System.out.println("columnName =  " + columnName);
			
			
			// Verify that column exists before doing anything
			PickDataStore dataSession = 	RefractionProject.getInstance().getPickStore().getTable();
			if (!dataSession.hasColumn(columnName)) {
				System.out.println("DOES NOT EXIST columnName =  " + columnName);
				return false;
			}
			
			progress.setMessage("Scan trace table");
			
			DataTable memoryTable = new MemoryDataTable();
			memoryTable.setName("Trace");
			int MAX_TRACES_PER_BLOCK = 5000;
			
			
			String sqlUpdateString = "UPDATE TRACE SET " + sql;
			String sqlQueryString = "SELECT " + columnName +" FROM Trace";
			
			// Each block is copied into a temporary SQLite table, updated there and read back
			long traceReadIndex = 0;
			// If aborted breaks the loop, the blocks already written back stay changed, and save
			// still runs before the method returns true.
			while (traceReadIndex < dataSession.getRowCount()) {
				if (aborted) break;
				progress.setProgress(100.0 * traceReadIndex/dataSession.getRowCount());
				
				memoryTable.clear(false);
				dataSession.copyRowsTo(memoryTable, traceReadIndex, MAX_TRACES_PER_BLOCK);
				
				// A fresh Trace table is created and filled for each block, and it is dropped
				// again at the end of the pass, so the next block's createDatabaseTable starts
				// from an empty database.
				Database database = DatabaseHelper.open("SQLITE", true, "TraceDatabase");
				database.createDatabaseTable(memoryTable);
				database.appendTable(memoryTable, 0);
				
				database.executeUpdate(sqlUpdateString);
				// The row limit of 6000 exceeds the block size, so a full block is read back
				// whole. Result row r is written to store row traceReadIndex + r.
				DataTable resultTable = database.queryTable("Trace", sqlQueryString, MAX_TRACES_PER_BLOCK+1000);
				
				int columnIndex = dataSession.getColumnIndex(columnName);
				DataType dataType = dataSession.getColumnType(columnIndex);
				int columnSqlIndex = resultTable.getColumnIndex(columnName);

				
				
				int numRows = resultTable.getRowCount();
				for (int r=0; r<numRows; r++) {
					// Float and Double columns are written as floats; every other type goes through setInt.
					if (dataType==DataType.Float || dataType==DataType.Double) {
						dataSession.setFloat(r+traceReadIndex, columnIndex, resultTable.getFloat(r, columnSqlIndex));
					} else {
						dataSession.setInt(r + traceReadIndex, columnIndex, resultTable.getInt(r, columnSqlIndex));
					}
				}
				
				database.dropTable("Trace");
				database.closeConnection();
				database = null;
				System.gc();
				System.gc();
				System.gc();
				
				// With 12000 rows, blocks start at 0, 5000 and 10000, and the loop ends when
				// traceReadIndex reaches 15000.
				traceReadIndex += MAX_TRACES_PER_BLOCK;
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
