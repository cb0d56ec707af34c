/*
 * Builds the project's trace table from a CSV file named by the "Name" parameter (default "Trace")
 * in the project's TraceTable_CSV folder. The header row defines the columns, and each later row
 * becomes one table row. Rows are collected in a memory table and appended in batches to a new
 * store in TraceTable_Import. Once the store is closed, the project's trace table is closed, its
 * TraceTable folder is swapped for the new one and reopened, and a reload event is broadcast.
 * Every failure path sets failed and returns false.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.Broadcaster;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class Action_ImportTraceTableFromCSV extends ActionBase
{

	public Action_ImportTraceTableFromCSV()
	{
		this.finished = true;
		this.errorText = "Import trace table from CSV file";
		this.needsTraceTable = false;
		bufferSize = 512;
	}

	@Override
	protected void onAfterLoad()
	{
	}

	@Override
	public boolean run2(ProgressListener a_progressListener)
	{
		try
		{
			String inputName = this.parameters.getString("Name", "Trace");
			// Test if file exists
			RefractionProject proj = RefractionProject.getInstance();
			// For example, Name "Lines" reads Lines.csv from the TraceTable_CSV folder under the
			// project path.
			String csvFilePath = com.PecosCore.util.FileUtils.combine(proj.getProjectPath(), "TraceTable_CSV") + "/" + inputName + ".csv";
			if (com.PecosCore.util.FileUtils.exists(csvFilePath) == false)
			{
				this.name = "CSV file does not exist";
				this.failed = true;
				return false;
			}

			// Open file and read first line to define columns
			a_progressListener.setMessage("Import CSV file");
			BufferedReader csvFile = new BufferedReader(new FileReader(csvFilePath));
			String line = csvFile.readLine();
			// An empty file has no header to define columns, so the import stops with an error
			// dialog after closing the reader.
			if (line == null)
			{
				csvFile.close();
				JOptionPane.showMessageDialog(null, "Failed to read first line in file", "Import failed", JOptionPane.ERROR_MESSAGE);
				this.failed = true;
				return false;
			}

			String tableFolderPath = proj.getProjectPath() + "/TraceTable";
			// The table is rebuilt from the CSV in a folder of its own; the current one stays until
			// the new one is complete.
			String tableName = com.PecosCore.util.FileUtils.combine(proj.getProjectPath(), "TraceTable_Import");

			DataTable traceTable = new MemoryDataTable();
			traceTable.setName("Trace");
			ArrayList<String> columnNames = com.PecosCore.util.NumberFormatter.tokenize(line, true);
			DataType[] columnTypes = new DataType[columnNames.size()];
			int colIndex = 0;
			for (String columnName : columnNames)
			{
				DataType columnType = DataType.Float;
				String column = columnName;

				// A two-letter suffix sets the type and is cut from the column name: "Offset_D"
				// becomes the Double column "Offset". "Offset" with no suffix stays a Float column
				// under its full name. The four suffixes are distinct endings, so at most one
				// matches.
				if (columnName.endsWith("_D"))
				{
					columnType = DataType.Double;
					column = columnName.substring(0, columnName.length() - 2);
				}

				if (columnName.endsWith("_F"))
				{
					columnType = DataType.Float;
					column = columnName.substring(0, columnName.length() - 2);
				}

				if (columnName.endsWith("_I"))
				{
					columnType = DataType.Int;
					column = columnName.substring(0, columnName.length() - 2);
				}

				if (columnName.endsWith("_L"))
				{
					columnType = DataType.Long;
					column = columnName.substring(0, columnName.length() - 2);
				}

				traceTable.addColumn(column, columnType);

				columnTypes[colIndex++] = columnType;
			}
			// The store takes its columns from traceTable, so all columns must be added before
			// this call.
			PickDataStore.TraceTable ptraceTable = new PickDataStore.TraceTable(tableName, "Trace", traceTable, 8);

			line = csvFile.readLine();

			// Read data from file
			int traceCount = 0;
			while (line != null)
			{
				ArrayList<String> data = com.PecosCore.util.NumberFormatter.split(line, ",", false);

				int row = traceTable.addRow();

				// Fields map to columns by position. Null or empty fields are stored as "-9999".
				for (int i = 0; i < data.size(); i++)
				{
					String element = data.get(i);
					if (element == null)
					{
						traceTable.setValue(row, i, "-9999");
						continue;
					}

					if (element.isEmpty() == false)
						traceTable.setValue(row, i, element);
					else
						traceTable.setValue(row, i, "-9999");
				}

				line = csvFile.readLine();

				// Flush buffered rows to the store
				if (traceTable.getRowCount() >= 1000)
				{
					ptraceTable.append(traceTable);
					traceTable.clear(false);
				}

				traceCount++;

				// Progress is reported every 10000 rows.
				if (traceCount % 10000 == 0)
					a_progressListener.setMessage("Trace count: " + Integer.toString(traceCount));
			}

			// This writes the last partial batch. For example, 2500 rows give two full flushes of
			// 1000 here in the loop and 500 rows written at this point.
			if (traceTable.getRowCount() >= 1)
			{
				ptraceTable.append(traceTable);
				traceTable.clear(false);
			}

			// The store is closed before its folder is moved into place.
			ptraceTable.close((java.util.logging.Logger) null);

			csvFile.close();

			// Unload the current trace table, delete its folder and put the new one in its place.
			proj.closeTraceTable();
			com.PecosCore.util.FileUtils.deleteDirectory(tableFolderPath);
			com.PecosCore.util.FileUtils.moveFile(tableName, tableFolderPath);
			proj.openTraceTable();

			Broadcaster.broadcast(Broadcaster.BroadcastEvent.TraceTableReloaded, null, null);

			return true;

		} catch (Exception ex)
		{
			// The exception message becomes the action's name, so the caller sees why the import
			// failed.
			com.PecosCore.util.ErrorLogger.logException(ex);

			this.name = ex.getMessage();
			this.failed = true;
			return false;
		}
	}
}
