/*
 * Walks every project folder under the application's default path. For each one it writes text
 * tables of moved, killed and reverse-polarity shots and receivers, plus killed traces, into
 * outputDir with the project name as prefix. run2 creates summaryTable and its column positions,
 * then calls processProject for each folder. processProject opens the project's geometry database
 * and hands it to exportProjectInfo, which recomputes DistanceMoved and writes it back before its
 * queries filter on it. exportProjectInfo then saves each nonempty result and records the row
 * counts in a summary row.
 */
package com.BrasaLin.Action.Geometry;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.io.File;

public class Action_ExportAllProjects extends ActionBase {

	
	public String outputDir = "";
	
	
	public Action_ExportAllProjects() {
		errorText = "Export info for all projects";
		bufferSize = 1024;
	}

	@Override
	protected void onAfterLoad() {
		
	}
	
	
	/**
	 * The three select lists share their leading columns, and each is completed with a FROM clause
	 * and a WHERE condition where it is queried.
	 */
	protected String moveSelectSql = "SELECT LINENUMBER, POINTNUMBER, POINTINDEX,  DISTANCEMOVED, EASTING, NORTHING, INITIALEASTING, INITIALNORTHING";

	protected String killSelectSql = "SELECT LINENUMBER, POINTNUMBER, POINTINDEX,  EASTING, NORTHING, KILLED";

	protected String polaritySelectSql = "SELECT LINENUMBER, POINTNUMBER, POINTINDEX,  EASTING, NORTHING, POLARITY, KILLED";

	/**
	 * Selects live points that moved more than 20 and less than 50000 units, both bounds excluded,
	 * with the largest move last.
	 */
	protected String moveWhereClause =  " WHERE KILLED = false AND DISTANCEMOVED > 20 AND DISTANCEMOVED < 50000 ORDER BY DISTANCEMOVED";
	/**
	 * Stays null until run2 creates it; while it is null, exportProjectInfo skips every summary
	 * update.
	 */
	protected DataTable summaryTable;
	protected int projectNameIndex;
	protected int receiverMoveCountIndex;
	protected int receiverKillCountIndex;
	protected int receiverPolarityCountIndex;
	protected int shotMoveCountIndex;
	protected int shotKillCountIndex;
	
	
	public void exportProjectInfo(String outputDir, String projectName, Database database, ProgressListener progress) {
		try {
			DataTable receiverTable = database.queryTable("Receiver", "SELECT * FROM Receiver", ColumnNames.DEFAULT);
			DataTable shotTable = database.queryTable("Shot", "SELECT * FROM Shot", ColumnNames.DEFAULT);
			
			// -9999 means no summary row exists, and every summary write checks row >= 0.
			int row = -9999;
			if (summaryTable != null) {
				row = summaryTable.addRow();
				summaryTable.setString(row, projectNameIndex, projectName);
			}
			
			
			String baseDir = outputDir + "/";
			
			if (progress != null) {
				progress.setMessage("Compute distance moved");
			}
			
			// DistanceMoved is stored before the move queries because they filter and sort on the
			// database column, not on these in-memory tables.
			SurveyTools.computeMovement(shotTable);
			
			database.updateColumnValues(shotTable, "DistanceMoved");
			
			SurveyTools.computeMovement(receiverTable);
			database.updateColumnValues(receiverTable, "DistanceMoved");
			
			
			// export receiver movement info to text files
			
			DataTable moves = database.queryTable("Receiver", moveSelectSql + " FROM RECEIVER " + moveWhereClause, ColumnNames.DEFAULT);
			if (row >= 0) summaryTable.setInt(row, receiverMoveCountIndex, moves.getRowCount());
			if (moves.getRowCount() > 0) {
				moves.save(baseDir + projectName + "_rec_moves.txt");
			}
			DataTable killed = database.queryTable("Receiver", killSelectSql + " FROM RECEIVER WHERE KILLED = true", ColumnNames.DEFAULT);
			if (row >= 0) summaryTable.setInt(row, receiverKillCountIndex, killed.getRowCount());
			if (killed.getRowCount() > 0) {
				killed.save(baseDir + projectName + "_rec_kills.txt");
			}
			// A reversed polarity here is a negative POLARITY on a live receiver.
			DataTable polarity = database.queryTable("Receiver", polaritySelectSql + " FROM RECEIVER WHERE KILLED = false AND POLARITY < 0", ColumnNames.DEFAULT);
			if (row >= 0) {
				summaryTable.setInt(row, receiverPolarityCountIndex, polarity.getRowCount());
			}
			if (polarity.getRowCount() > 0) {
				polarity.save(baseDir + projectName + "_rec_polarity.txt");
			}
			

			// export shot movement info into a text file
			moves = database.queryTable("Shot", moveSelectSql + " FROM SHOT " + moveWhereClause, ColumnNames.DEFAULT);
			if (row >= 0) {
				summaryTable.setInt(row, shotMoveCountIndex, moves.getRowCount());
			}
			if (moves.getRowCount() > 0) {
				moves.save(baseDir + projectName + "_shot_moves.txt");
			}
			killed = database.queryTable("Shot", killSelectSql + " FROM SHOT WHERE KILLED = true", ColumnNames.DEFAULT);
			if (row >= 0) {
				summaryTable.setInt(row, shotKillCountIndex, killed.getRowCount());
			}
			if (killed.getRowCount() > 0) {
				killed.save(baseDir + projectName + "_shot_kills.txt");
			}
			
			
			// export trace kill info into a text file
			this.exportTraceKills(baseDir, projectName, database);
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	

	/**
	 * Skips a project named mergefulltest in any letter case. Exceptions are logged per project,
	 * so run2's loop goes on with the next folder.
	 */
	protected void processProject(ProgressListener progress, String projectName) {
		try {

			if (projectName.equalsIgnoreCase("mergefulltest")) {
				return;
			}
			progress.setMessage("Working on project " + projectName);
			progress.setMessage("Loading project");
			
			System.out.println("Working on project " + projectName);
			
			Database database;
			// The project already open (its folder, such as Line1.xtref) reuses its geometry
			// database. Any other project opens Versions/<Version>/geometry.db, where Version
			// defaults to "Default" and the driver to HSQLDB.
			if (new File(RefractionProject.getInstance().getProjectPath()).getName().equalsIgnoreCase(projectName)) {
				database = RefractionProject.getInstance().getGeometryDatabase();
			} else {

				String root = AppContext.getDefaultPath();
				String projectRoot = root + "/" + projectName;
				String descPath = projectRoot + "/ProjectDescription.xml";

				ParamFile desc = new ParamFile();
				desc.load(descPath);

				String versionName = desc.getString("Version", "Default");
				String versionsRoot = projectRoot + "/Versions";
				String versionRoot = versionsRoot + "/" + versionName;

				String geometryDatabasePath = versionRoot + "/geometry.db";

				database = DatabaseHelper.open(desc.getString("DriverName", "HSQLDB"), false, geometryDatabasePath);

			}

			exportProjectInfo(outputDir, projectName, database, progress);
			// Only a database opened here is closed; the open project's database stays open.
			if (database != RefractionProject.getInstance().getGeometryDatabase()) {
				database.close();
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	

	/**
	 * Reads the geometry of the database passed to exportProjectInfo, and the pick session of the
	 * open project when that is its database, else the TraceTable of the project folder named
	 * projectName. Any exception is swallowed, so no file is written.
	 */
	protected void exportTraceKills(String outputDir,  String projectName, Database database) {
		try {
			// Builds one output row per killed trace: its FFID and channel, Killed set to true,
			// the Flags value stored under Polarity, and shot and receiver coordinates looked up
			// by ID.
			MemoryDataTable table = new MemoryDataTable();
			int ffidIndex = table.addColumn("FFID", DataType.Int);
			int channelIndex = table.addColumn("Channel", DataType.Int);
			int killedIndex = table.addColumn("Killed", DataType.Bool);
			int flagIndex = table.addColumn("Polarity", DataType.Int);
			int shotEastingIndex = table.addColumn("ShotX", DataType.Double);
			int shotNorthingIndex = table.addColumn("ShotY", DataType.Double);
			int receiverEastingIndex = table.addColumn("ReceiverX", DataType.Double);
			int receiverNorthingIndex = table.addColumn("ReceiverY", DataType.Double);

			
			DataTable shotGeometry = database.queryTable("Shot", "SELECT * FROM Shot", ColumnNames.DEFAULT);
			IdFilter shotIndex = shotGeometry.getIdFilter();
			int shotFFIDIndex = shotGeometry.getColumnIndex("FFID");
			int shotEIndex = shotGeometry.getColumnIndex("Easting");
			int shotNIndex = shotGeometry.getColumnIndex("Northing");

			
			DataTable receiverGeometry = database.queryTable("Receiver", "SELECT * FROM Receiver", ColumnNames.DEFAULT);
			IdFilter receiverIndex = receiverGeometry.getIdFilter();
			int receiverEIndex = receiverGeometry.getColumnIndex("Easting");
			int receiverNIndex = receiverGeometry.getColumnIndex("Northing");
			
			
			PickDataSession session = database == RefractionProject.getInstance().getGeometryDatabase() ? RefractionProject.getInstance().getPickStore().getSession()
				: new PickDataStore(AppContext.getDefaultPath() + "/" + projectName + "/TraceTable").getSession();
			int shotIDIndex = session.columnIndex("ShotID");
			int receiverIDIndex = session.columnIndex("ReceiverID");
			int channelSrcIndex = session.columnIndex("Channel");
			int killedSrcIndex = session.columnIndex("Killed");
			int flagSrcIndex = session.columnIndex("Flags");
			

			// destRow advances with each addRow, so every set call targets the row just added.
			int destRow = 0;
			for (long row = 0; row < session.getRowCount(); row++) {
				
				int killed = session.getInt(row, killedSrcIndex);
				// Only a Killed value of exactly 1 counts as killed.
				if (killed == 1) {
					table.addRow();
					
					int shotID = session.getInt(row, shotIDIndex);
					int receiverID = session.getInt(row, receiverIDIndex);
					int channel = session.getInt(row, channelSrcIndex);
					int flags = session.getInt(row, flagSrcIndex);

					// Shot and receiver rows are found through the geometry tables' ID filters,
					// keyed by the trace's ShotID and ReceiverID.
					int shotRow = shotIndex.getRow(shotID);					
					int ffid = shotGeometry.getInt(shotRow, shotFFIDIndex);
					double shotE = shotGeometry.getDouble(shotRow, shotEIndex);
					double shotN = shotGeometry.getDouble(shotRow, shotNIndex);

					int receiverRow = receiverIndex.getRow(receiverID);					
					 double receiverE = receiverGeometry.getDouble(receiverRow, receiverEIndex);
					 double receiverN = receiverGeometry.getDouble(receiverRow, receiverNIndex);
					
					table.setInt(destRow, ffidIndex, ffid);
					table.setInt(destRow, channelIndex, channel);
					table.setBoolean(destRow, killedIndex, true);
					table.setInt(destRow, flagIndex, flags);
					
					table.setDouble(destRow, shotEastingIndex, shotE);
					table.setDouble(destRow, shotNorthingIndex, shotN);
					table.setDouble(destRow, receiverEastingIndex, receiverE);
					table.setDouble(destRow, receiverNorthingIndex, receiverN);
										
					destRow++;
				}
				
				
			}
			
			// No file is written when no trace is killed.
			if (table.getRowCount() > 0) {
				table.save(outputDir + projectName + "_trace_kills.txt");
			}
			
		} catch (Exception ex) {
			// failures are ignored
		}
	}
	

	@Override
	public boolean run2(ProgressListener progress) {
		try {

			// A new summary is created on each run, so rows from earlier runs are not kept.
			summaryTable = new MemoryDataTable();
			
			projectNameIndex = summaryTable.addColumn("ProjectName", DataType.Text);
			receiverMoveCountIndex = summaryTable.addColumn("ReceiverMoveCount", DataType.Int);
			receiverKillCountIndex = summaryTable.addColumn("ReceiverKillCount", DataType.Int);
			receiverPolarityCountIndex = summaryTable.addColumn("ReceiverPolarityCount", DataType.Int);
			shotMoveCountIndex = summaryTable.addColumn("ShotMoveCount", DataType.Int);
			shotKillCountIndex = summaryTable.addColumn("ShotKillCount", DataType.Int);
			
			
			String root = AppContext.getDefaultPath();
			
			File[] files = new File(root).listFiles();
			
			for (int i = 0; i < files.length; i++) {
				// Project folders are those holding a project description, as the project lists read them.
				if (files[i].isDirectory() && new File(files[i], "ProjectDescription.xml").isFile()) {
					processProject(progress, files[i].getName());
					
				}
				// Once aborted is set, the oversized index ends the loop after the current entry.
				// The summary is still saved.
				if (this.aborted) {
					i = 10000000;
				}
			}
			

			// The summary holds one row for each project whose Receiver and Shot tables loaded, in
			// the order listFiles returned the folders.
			String path = outputDir + "/summary.txt";
			
			summaryTable.save(path);
			
			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}

}
