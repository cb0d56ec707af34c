/*
 * Writes the project's pick session as a CSV file named from the Name parameter (default Trace) in
 * the project's TraceTable_CSV subdirectory. A header row of column names comes first, then one
 * line per session row with each cell's text. Exceptions are logged, the message is stored in name
 * and the action is marked failed.
 */
package com.BrasaLin.Action.Export;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Action_ExportTraceTableToCSV extends ActionBase {

	public Action_ExportTraceTableToCSV() {
		finished = true;
		errorText = "Create CSV trace table file";

		needsTraceTable = false;
		bufferSize = 512;
	}

	@Override
	protected void onAfterLoad() {
	}

	@Override
	public boolean run2(ProgressListener progress) {
		try {
			
			String name = parameters.getString("Name", "Trace");
			
			RefractionProject project = RefractionProject.getInstance();
			PickDataSession session = project.getPickStore().openSession();

			String subDir = FileUtils.getSubdirectory(project.getProjectPath(), "TraceTable_CSV");
			String path = subDir + "/" + name + ".csv";

			progress.setMessage("Export CSV file");

			BufferedWriter stream = new BufferedWriter(new FileWriter(path));

			// header row: column names with a type suffix
			for (int c = 0; c < session.getColumnCount(); c++) {
				// A comma goes before every column but the first, so no line ends with a
				// separator.
				if (c >= 1) {
					stream.write(",");
				}
				String columnName = session.getColumnName(c);
				// Int, Float, Double and Long columns get _I, _F, _D and _L, and any other type
				// keeps its bare name. An Int column ShotID, for example, becomes ShotID_I.
				if (session.getColumnType(c) == DataType.Int) {
					columnName += "_I";
				}
				if (session.getColumnType(c) == DataType.Float) {
					columnName += "_F";
				}
				if (session.getColumnType(c) == DataType.Double) {
					columnName += "_D";
				}
				if (session.getColumnType(c) == DataType.Long) {
					columnName += "_L";
				}
				stream.write(columnName);
				
			}
			stream.newLine();

			for (long r = 0; r < session.getRowCount(); r++) {

				for (int c = 0; c < session.getColumnCount(); c++) {
					if (c >= 1) {
						stream.write(",");
					}
					stream.write(session.getText(r, c));
				}
				stream.newLine();
				
				// Progress updates every 1000 rows. The +1 keeps the divisor above zero and the
				// percentage below 100.
				if (r % 1000 == 0) {
					progress.setProgress(100d * r / (session.getRowCount() + 1));
				}
			}

			stream.close();

			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			// The local name exists only inside try, so this assignment sets the inherited field.
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}

}
