/*
 * Builds a new project from a list of text files whose lines describe shots and traces. run2
 * validates the parameters, defines in-memory shot, receiver, file and trace tables, and calls
 * importFile once per file. importFile fills those tables and streams trace rows to an on-disk
 * trace table in batches. Afterwards run2 copies the shot, receiver and file tables into a
 * database under the project's Versions/Default folder, adds Killed and Initial* columns there,
 * and writes the grid definition and a project description. The sequence counters and last-shot
 * fields carry over from one file to the next, so IDs keep rising across the whole run.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.store.PickDataStore.HeaderDefinitions;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.index.IdFilter;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ProgressTracker;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

public class Action_ImportGLI extends ActionBase {

	protected String m_parentPath = "";
	protected String m_projectName = "";
	protected String m_projectPath = "";
	protected String m_traceTablePath = "";
	protected ArrayList<String> m_fileList = null;
	protected String m_units = "";
	protected String m_dimension = "";
	protected Grid m_grid = new Grid();

	protected DataTable m_shotTable = new MemoryDataTable();
	/**
	 * Declared alongside the shot table but not filled by any of the import steps below.
	 */
	protected IdFilter m_shotIndex = new IdFilter();
	protected int m_shotIdColumn;
	protected int m_shotPointNumberColumn;
	protected int m_shotLineNumberColumn;
	protected int m_shotPointIndexColumn;
	protected int m_shotEastingColumn;
	protected int m_shotNorthingColumn;
	protected int m_shotElevationColumn;
	protected int m_shotUpholeTimeColumn;
	protected int m_shotPointDepthColumn;

	protected DataTable m_receiverTable = new MemoryDataTable();
	/**
	 * Maps a trace number to its row in m_receiverTable, so each distinct trace number gets one
	 * receiver row for the whole run.
	 */
	protected IdFilter m_receiverIndex = new IdFilter();
	protected int m_receiverIdColumn;
	protected int m_receiverPointNumberColumn;
	protected int m_receiverLineNumberColumn;
	protected int m_receiverPointIndexColumn;
	protected int m_receiverEastingColumn;
	protected int m_receiverNorthingColumn;
	protected int m_receiverElevationColumn;

	protected DataTable m_fileTable = new MemoryDataTable();
	protected int m_fileIdColumn;
	protected int m_fileNameColumn;
	protected int m_fileDirectoryColumn;

	// trace table in memory
	protected DataTable m_traceBuffer = new MemoryDataTable();
	/**
	 * Every column index below is assigned by defineTables and is only valid after it has returned
	 * true.
	 */
	protected int m_killedColumn;
	protected int m_traceIdColumn;
	protected int m_traceFileIdColumn;
	protected int m_traceShotIdColumn;
	protected int m_traceReceiverIdColumn;
	protected int m_traceInlineColumn;
	protected int m_traceCrosslineColumn;
	protected int m_traceFbpUserColumn;
	protected long m_traceCount = 0;
	protected TraceTable m_traceTableWriter;
	/**
	 * Position of the most recent shot line read; run2 sets all three to -999999 before the file
	 * loop, and traces read before any shot line use those values.
	 */
	protected int m_lastShotId;
	protected double m_lastShotEasting;
	protected double m_lastShotNorthing;
	/**
	 * Each sequence is incremented before use, so the first ID handed out is 1000.
	 */
	protected int m_fileSequence = 999;
	protected int m_traceSequence = 999;

	public Action_ImportGLI() {
		errorText = "Import GLI files";
		bufferSize = 1024;
	}

	@Override
	protected void onAfterLoad() {
	}

	/**
	 * Registers the columns of the four tables and opens the trace table writer over
	 * m_traceBuffer. It needs m_projectPath to be set first, because the writer's folder is built
	 * from it.
	 */
	protected boolean defineTables() {
		try {
			// create and define the file table
			m_fileTable.setName("FileList");
			m_fileIdColumn = m_fileTable.addColumn("FileID", DataType.Int);
			m_fileNameColumn = m_fileTable.addColumn("Name", DataType.Text);
			m_fileDirectoryColumn = m_fileTable.addColumn("Directory", DataType.Text);

			// create and define the trace table
			m_traceBuffer.setName("Trace");
			m_killedColumn = m_traceBuffer.addColumn("Killed", DataType.Int);
			m_traceIdColumn = m_traceBuffer.addColumn("TraceID", DataType.Int);
			m_traceFileIdColumn = m_traceBuffer.addColumn("FileID", DataType.Int);
			m_traceShotIdColumn = m_traceBuffer.addColumn("ShotID", DataType.Int);
			m_traceReceiverIdColumn = m_traceBuffer.addColumn("ReceiverID", DataType.Int);
			m_traceInlineColumn = m_traceBuffer.addColumn("Inline", DataType.Int);
			m_traceCrosslineColumn = m_traceBuffer.addColumn("Crossline", DataType.Int);
			m_traceFbpUserColumn = m_traceBuffer.addColumn("FBP_User", DataType.Float);
			m_traceTablePath = FileUtils.combine(m_projectPath, "TraceTable");
			// The writer takes m_traceBuffer as its column layout, so trace columns must all be
			// added before this line.
			m_traceTableWriter = new TraceTable(m_traceTablePath, "Trace", m_traceBuffer, 8);

			// create and define the receiver table
			m_receiverTable.setName("Receiver");
			m_receiverIdColumn = m_receiverTable.addColumn("ReceiverID", DataType.Int);
			m_receiverPointNumberColumn = m_receiverTable.addColumn("PointNumber", DataType.Int);
			m_receiverLineNumberColumn = m_receiverTable.addColumn("LineNumber", DataType.Int);
			m_receiverPointIndexColumn = m_receiverTable.addColumn("PointIndex", DataType.Int);
			m_receiverEastingColumn = m_receiverTable.addColumn("Easting", DataType.Double);
			m_receiverNorthingColumn = m_receiverTable.addColumn("Northing", DataType.Double);
			m_receiverElevationColumn = m_receiverTable.addColumn("Elevation", DataType.Double);

			// create and define the shot table
			m_shotTable.setName("Shot");
			m_shotIdColumn = m_shotTable.addColumn("ShotID", DataType.Int);
			m_shotPointNumberColumn = m_shotTable.addColumn("PointNumber", DataType.Int);
			m_shotLineNumberColumn = m_shotTable.addColumn("LineNumber", DataType.Int);
			m_shotPointIndexColumn = m_shotTable.addColumn("PointIndex", DataType.Int);
			m_shotEastingColumn = m_shotTable.addColumn("Easting", DataType.Double);
			m_shotNorthingColumn = m_shotTable.addColumn("Northing", DataType.Double);
			m_shotElevationColumn = m_shotTable.addColumn("Elevation", DataType.Double);
			m_shotUpholeTimeColumn = m_shotTable.addColumn("UpholeTime", DataType.Double);
			m_shotPointDepthColumn = m_shotTable.addColumn("PointDepth", DataType.Double);
		} catch (Exception e) {
			ErrorLogger.log(e);
			name = e.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * Any value other than "3D", compared without case, is stored as "2D"; a missing parameter
	 * fails the run.
	 */
	protected boolean parseDimension() {
		try {
			if (!parameters.contains("Dimension")) {
				name = "Dimension not specified";
				failed = true;
				return false;
			}
			m_dimension = parameters.getString("Dimension");
			if (!m_dimension.equalsIgnoreCase("3D")) {
				m_dimension = "2D";
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			name = e.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * Any value other than "Feet", compared without case, becomes "Meters". The grid scale is then
	 * taken from the unit factor for that name, with the same factor on both axes.
	 */
	protected boolean parseUnits() {
		try {
			//
			// extract the units parameter. this one needs to be
			// present and valid
			//
			if (!parameters.contains("Units")) {
				name = "Units not specified";
				failed = true;
				return false;
			}
			m_units = parameters.getString("Units");
			if (!m_units.equalsIgnoreCase("Feet")) {
				m_units = "Meters";
			}
			double unitScale = ColumnNames.getUnitFactor(m_units);
			m_grid.setScale(unitScale, unitScale);
		} catch (Exception e) {
			ErrorLogger.log(e);
			name = e.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * Fails both when the list is absent and when it is present but empty.
	 */
	protected boolean parseFileList() {
		try {
			if (!parameters.hasList("FileList")) {
				name = "GLI file list not specified";
				failed = true;
				return false;
			}
			m_fileList = parameters.getList("FileList");
			if (m_fileList.size() < 1) {
				name = "No GLI files specified";
				failed = true;
				return false;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			name = e.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * Builds paths from m_projectName, so parseProjectName must already have run. The project is
	 * refused if either the .xtref folder or a plain folder with the project name already exists
	 * under the parent.
	 */
	protected boolean parseParentPath() {
		try {
			if (!parameters.contains("ParentPath")) {
				name = "Parent path not specified";
				failed = true;
				return false;
			}
			m_parentPath = parameters.getString("ParentPath");
			if (!FileUtils.exists(m_parentPath)) {
				name = "Parent path not valid";
				failed = true;
				return false;
			}
			String dir = m_parentPath + "/" + m_projectName;
			m_projectPath = m_parentPath + "/" + m_projectName + ".xtref";
			if (FileUtils.exists(m_projectPath)) {
				name = "Project path already exists";
				failed = true;
				return false;
			}
			if (FileUtils.exists(dir)) {
				name = "Project path already exists";
				failed = true;
				return false;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			name = e.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	protected boolean parseProjectName() {
		try {
			if (!parameters.contains("ProjectName")) {
				name = "ProjectName not specified";
				failed = true;
				return false;
			}
			m_projectName = parameters.getString("ProjectName");
			// A name of zero or one character is rejected, so "A" fails while "AB" passes.
			if (m_projectName.length() <= 1) {
				name = "m_projectName name not valid";
				failed = true;
				return false;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			name = e.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * Returns false after setting name and failed when a parameter or setup step fails. A
	 * failure inside importFile is logged but does not fail the run.
	 */
	@Override
	public boolean run2(ProgressListener p) {
		try {
			// variable declarations
			String versionName = "Default";
			// The driver name is used to open the database and is also recorded in the project
			// description.
			String driverName = "SQLITE";

			//
			// parse input parameters
			//
			if (!parseUnits()) {
				return false;
			}
			if (!parseDimension()) {
				return false;
			}
			if (!parseFileList()) {
				return false;
			}
			if (!parseProjectName()) {
				return false;
			}
			// This call has to come after parseProjectName, because it reads m_projectName to form
			// the project paths.
			if (!parseParentPath()) {
				return false;
			}

			//
			// perform preliminary setup
			//
			String projectFileName = m_projectName + ".xtref";
			// Rebuilds the project path with FileUtils.combine, replacing the string formed in
			// parseParentPath. The trace table, database and XML files are all placed under this
			// path.
			m_projectPath = FileUtils.combine(m_parentPath, projectFileName);

			if (!defineTables()) {
				return false;
			}

			m_lastShotId = -999999;
			m_lastShotEasting = -999999;
			m_lastShotNorthing = -999999;

			//
			// loop over the input files
			//
			int lineNumber = 1000;
			// Once aborted is set, the remaining files are skipped and the run moves on to saving
			// whatever was read.
			for (String fileName : m_fileList) {
				if (!aborted) {
					System.out.println("Start reading file " + fileName);
					importFile(lineNumber, fileName, p);
					lineNumber++;
				}
			}

			System.out.println("Finished file import, call finishedAppending");
			ProgressTracker.getInstance().mark("A");

			//
			// close the trace table
			//
			if (m_traceBuffer.getRowCount() > 0) {
				// importFile already flushes at the end of each file. This catches rows left
				// behind when a file ended through its catch block before that flush.
				m_traceTableWriter.append(m_traceBuffer);
				m_traceBuffer.clear(false);
			}
			// The writer is closed and dropped before HeaderDefinitions is built on the same path.
			// It cannot be used after this point.
			m_traceTableWriter.close((Logger) null);
			m_traceTableWriter = null;

			//
			// create indices
			//
			p.setMessage("Creating trace table indices");
			System.out.println("Call TraceTable_Huge_Wrapper");
			ProgressTracker.getInstance().mark("B");
			new HeaderDefinitions(m_traceTablePath);

			p.setMessage("Save tables");

			//
			// open the database
			//
			String versionPath = FileUtils.combine(m_projectPath, "Versions");
			String runPath = FileUtils.combine(versionPath, versionName);
			m_fileTable.setPath(m_projectPath);
			// Opens the database file at <project>/Versions/Default/geometry.db.
			Database database = DatabaseHelper.open(driverName, false, runPath + "/geometry.db");

			long t1 = System.currentTimeMillis();

			//
			// transfer the shot table to the database
			//
			System.out.println("Save m_shotTable");
			ProgressTracker.getInstance().mark("C");
			database.createTable(m_shotTable);
			// Each table is created from its in-memory definition and then appended starting at
			// row 0.
			database.appendTable(m_shotTable, 0);

			//
			// transfer the receiver table to the database
			//
			System.out.println("Save m_receiverTable");
			ProgressTracker.getInstance().mark("D");
			database.createTable(m_receiverTable);
			database.appendTable(m_receiverTable, 0);

			//
			// transfer the file table to the database
			//
			database.createTable(m_fileTable);
			database.appendTable(m_fileTable, 0);


			long t2 = System.currentTimeMillis();
			System.out.println("stuff into disk database = " + Long.toString(t2 - t1));

			// add the killed and initial position columns and initialize them
			database.addColumn("Shot", "Killed", DataType.Bool);
			// The Killed and Initial* columns are added only in the database, after the append, so
			// the in-memory tables never hold them. The Initial columns snapshot the imported
			// coordinates, e.g. a shot with Easting 512.5 gets InitialEasting 512.5.
			database.execute(String.format("UPDATE Shot Set %s = FALSE", "Killed"));
			database.addColumn("Receiver", "Killed", DataType.Bool);
			database.execute(String.format("UPDATE Receiver Set %s = FALSE", "Killed"));
			database.addColumn("Shot", "InitialElevation", DataType.Double);
			database.execute(String.format("UPDATE Shot Set %s = %s", "InitialElevation", "Elevation"));
			database.addColumn("Shot", "InitialEasting", DataType.Double);
			database.execute(String.format("UPDATE Shot Set %s = %s", "InitialEasting", "Easting"));
			database.addColumn("Shot", "InitialNorthing", DataType.Double);
			database.execute(String.format("UPDATE Shot Set %s = %s", "InitialNorthing", "Northing"));
			database.addColumn("Receiver", "InitialElevation", DataType.Double);
			database.execute(String.format("UPDATE Receiver Set %s = %s", "InitialElevation", "Elevation"));
			database.addColumn("Receiver", "InitialEasting", DataType.Double);
			database.execute(String.format("UPDATE Receiver Set %s = %s", "InitialEasting", "Easting"));
			database.addColumn("Receiver", "InitialNorthing", DataType.Double);
			database.execute(String.format("UPDATE Receiver Set %s = %s", "InitialNorthing", "Northing"));

			//
			// write the grid definition file
			//
			String gridDefinitionPath = m_projectPath + "/GridDefinition3D.xml";
			// The grid file is always named GridDefinition3D.xml, whatever the dimension setting.
			m_grid.save(gridDefinitionPath);

			//
			// write the project description file to disk
			//
			ParamFile paramFile = new ParamFile();
			String dateString = new Date().toString();
			paramFile.setString("DriverName", driverName);
			paramFile.setString("Units", m_units);
			paramFile.setString("Dimension", m_dimension);
			paramFile.setBoolean("HasSeismic", false);
			paramFile.setBoolean("HasShots", true);
			paramFile.setBoolean("HasReceivers", true);
			// Counts are read from the in-memory tables, which still hold every row because they
			// were only copied to the database, never cleared.
			paramFile.setInt("ShotCount", m_shotTable.getRowCount());
			paramFile.setInt("ReceiverCount", m_receiverTable.getRowCount());
			// m_traceCount is incremented once per trace line in importFile, independently of the
			// flushing of m_traceBuffer.
			paramFile.setLong("TraceCount", m_traceCount);
			paramFile.setString("Origin", "GLI");
			paramFile.setString("DateCreated", dateString);
			String projectDescriptionFileName = m_projectPath + "/ProjectDescription.xml";
			paramFile.save(projectDescriptionFileName);

			database.close();

			//
			// free memory
			//
			{
				Object x = null;
				System.gc();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			name = e.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * Shot IDs start at 1000 (999 plus one) and keep rising across files.
	 */
	protected int m_shotSequence = 999;

	/**
	 * Reads one file line by line. Shot lines become shot rows, and trace lines become receiver
	 * rows (first sighting only) plus trace rows tied to the latest shot. Any exception is logged
	 * and ends this file only, so run2 goes on to the next file.
	 */
	protected void importFile(int lineNumber, String fileName, ProgressListener p) {
		try {
			// make sure the user has a read access to the file
			if (!FileUtils.isReadable(fileName)) {
				// An unreadable file returns before any ID is used, so it adds no file row and
				// does not move m_fileSequence.
				return;
			}
			String normalizedName = FileUtils.normalizePath(fileName);

			// go get the name and directory for this file
			File temp = new File(normalizedName);
			// Incremented before reading, so every trace of this file carries this file's ID,
			// starting at 1000 for the first readable file.
			m_fileSequence++;
			int row = m_fileTable.addRow();
			m_fileTable.setValue(row, m_fileIdColumn, m_fileSequence);
			m_fileTable.setValue(row, m_fileNameColumn, temp.getName());
			m_fileTable.setValue(row, m_fileDirectoryColumn, temp.getParent());

			String shotToken = "shot";
			String traceToken = "trace";
			ArrayList<String> fields = null;
			int n;

			//
			// Read through the file line-by-line
			//
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line = reader.readLine();
			// The abort flag is checked on each line, so an abort stops mid-file, but the flush
			// and close below still run.
			while (line != null && !aborted) {
				//
				// split the line into fields
				//
				fields = NumberFormatter.tokenize(line);
				n = fields.size();

				//
				// Handle shots
				//
				if (n >= 7 && fields.get(0).equalsIgnoreCase(shotToken)) {
					m_shotSequence++;
					// A trace line refers to this ID until the next shot line, even one that comes
					// in a later file.
					m_lastShotId = m_shotSequence;

					int pointNumber = Integer.parseInt(fields.get(1));
					m_lastShotEasting = Double.parseDouble(fields.get(2));
					m_lastShotNorthing = Double.parseDouble(fields.get(3));
					double listedElevation = Double.parseDouble(fields.get(4));
					double upholeTime = Double.parseDouble(fields.get(5));
					double pointDepth = Double.parseDouble(fields.get(6));

					row = m_shotTable.addRow();
					m_shotTable.setValue(row, m_shotIdColumn, m_shotSequence);
					m_shotTable.setValue(row, m_shotPointNumberColumn, pointNumber);
					m_shotTable.setValue(row, m_shotLineNumberColumn, lineNumber);
					// Every shot gets point index 1, while its line number comes from the file's
					// position in the list.
					m_shotTable.setValue(row, m_shotPointIndexColumn, 1);
					m_shotTable.setValue(row, m_shotEastingColumn, m_lastShotEasting);
					m_shotTable.setValue(row, m_shotNorthingColumn, m_lastShotNorthing);
					m_shotTable.setValue(row, m_shotElevationColumn, listedElevation);
					m_shotTable.setValue(row, m_shotUpholeTimeColumn, upholeTime);
					m_shotTable.setValue(row, m_shotPointDepthColumn, pointDepth);

					p.setMessage(String.format("%d traces, %d shots, %d receivers", m_traceCount, m_shotTable.getRowCount(), m_receiverTable.getRowCount()));
				}

				//
				// Handle traces
				//
				if (n >= 6 && fields.get(0).equalsIgnoreCase(traceToken)) {
					int traceNumber = Integer.parseInt(fields.get(1));
					double easting = Double.parseDouble(fields.get(2));
					double northing = Double.parseDouble(fields.get(3));
					double elevation = Double.parseDouble(fields.get(4));
					double userPicks = Double.parseDouble(fields.get(5));

					// create a receiver for this trace number if necessary
					if (!m_receiverIndex.contains(traceNumber)) {
						row = m_receiverTable.addRow();
						m_receiverTable.setValue(row, m_receiverIdColumn, traceNumber);
						m_receiverTable.setValue(row, m_receiverPointNumberColumn, traceNumber);
						m_receiverTable.setValue(row, m_receiverLineNumberColumn, 1);
						m_receiverTable.setValue(row, m_receiverPointIndexColumn, 1);
						m_receiverTable.setValue(row, m_receiverEastingColumn, easting);
						m_receiverTable.setValue(row, m_receiverNorthingColumn, northing);
						m_receiverTable.setValue(row, m_receiverElevationColumn, elevation);
						// The index lives for the whole run, so a later trace with the same number
						// in any file reuses this row and its first coordinates are kept.
						m_receiverIndex.put(traceNumber, row);
					}

					// find the bin numbers
					double receiverEasting = easting;
					double receiverNorthing = northing;
					double shotEasting = m_lastShotEasting;
					double shotNorthing = m_lastShotNorthing;
					// Bins on the shot–receiver midpoint. With a shot at (100, 200) and a receiver
					// at (300, 400), the midpoint is (200, 300), which the grid then turns into
					// inline and crossline indices.
					double midpointEasting = 0.5 * (receiverEasting + shotEasting);
					double midpointNorthing = 0.5 * (receiverNorthing + shotNorthing);
					m_grid.locate(midpointEasting, midpointNorthing);
					int inline = m_grid.inlineIndex;
					int crossline = m_grid.crosslineIndex;

					//
					// add a new trace to the trace table
					//
					m_traceSequence++;
					row = m_traceBuffer.addRow();
					m_traceBuffer.setValue(row, m_killedColumn, 0);
					m_traceBuffer.setValue(row, m_traceIdColumn, m_traceSequence);
					m_traceBuffer.setValue(row, m_traceFileIdColumn, m_fileSequence);
					// Links the trace to the last shot read; a trace before any shot gets -999999.
					m_traceBuffer.setValue(row, m_traceShotIdColumn, m_lastShotId);
					m_traceBuffer.setValue(row, m_traceReceiverIdColumn, traceNumber);
					m_traceBuffer.setValue(row, m_traceInlineColumn, inline);
					m_traceBuffer.setValue(row, m_traceCrosslineColumn, crossline);
					m_traceBuffer.setValue(row, m_traceFbpUserColumn, (float) userPicks);

					// write the trace table to disk if it is getting big
					if (m_traceBuffer.getRowCount() > 5000) {
						// Flushes once the buffer passes 5000 rows, that is, on the 5001st row,
						// which keeps memory use bounded for large files.
						m_traceTableWriter.append(m_traceBuffer);
						m_traceBuffer.clear(false);
					}

					// increment the trace count
					m_traceCount++;
				}

				line = reader.readLine();
			}

			// Writes whatever is left of this file's traces, so run2 normally finds the buffer
			// empty.
			if (m_traceBuffer.getRowCount() > 0) {
				m_traceTableWriter.append(m_traceBuffer);
				m_traceBuffer.clear(false);
			}


			reader.close();
		} catch (Exception e) {
			// A malformed number, such as a non-numeric easting, lands here. Rows added before
			// that line stay in the tables, and the rest of this file is skipped.
			ErrorLogger.log(e);
			return;
		}
	}
}
