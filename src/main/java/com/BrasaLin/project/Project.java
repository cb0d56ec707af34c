/*
 * Holds the state of one open project as a single shared instance: its description file, seismic
 * file list, geometry database with the CDP table, trace header table, mute tables, grid and
 * exclusion polygon. openProject builds this state from the project directory in a fixed order,
 * since the CDP table must be loaded before computeAverageGDivR reads it. applyCdpEnsemble then
 * fills a DataSet for one CDP: it loads trace headers, copies CDP columns onto each trace,
 * optionally reads samples from the source files, and computes mute times from the mute tables.
 * Actions are run by placing them in the shared queue and opening the Job widget.
 */
package com.BrasaLin.project;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.store.PickDataStore.HeaderDefinitions;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.index.IdFilter;
import com.PecosCore.io.SeismicReader;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.io.segy.SegyHeader;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.Export.Action_ExportTraceTableToCSV;
import com.BrasaLin.Action.Import.Action_ImportTraceTableFromCSV;
import com.BrasaLin.Windows.Action.ActionSequence_InternalWidget;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Refraction.Database.FileManagerDialog;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.grid.GridGeometry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class Project
{
	/**
	 * Read from the description by openProject, which sets the description's RunCount to this
	 * value plus one.
	 */
	protected int runCount = 0;
	protected ParamFile description;
	protected String descriptionPath;
	public ParamFile getProjectDescription() {
		return description;
	}



	protected int traceCount = 0;

    /**
     * Scratch arrays filled by defineTraceColumns and indexed by source column number: the DataSet
     * header index, the type, and a float flag for each column. They are regrown when a table has
     * at least as many columns as their length.
     */
    protected int[] headerColumnIndexes = new int[50];
    protected DataType[] columnTypes = new DataType[50];
    protected boolean[] columnIsFloat = new boolean[50];


	/**
	 * One row of the FileList table; seismicReader stays null when the file is missing or is not a
	 * valid SEG-Y file.
	 */
	public static class FileEntry { 
		public String name;
		public String directory;
		public String path;
		public int fileId;
		public SeismicReader seismicReader;
	};
	protected DataTable fileListTable;
	protected ArrayList<FileEntry> fileEntries = new ArrayList<>();
	public ArrayList<FileEntry> getFileEntries() { return fileEntries;}

	/**
	 * Linear search by id; an unknown id is logged and then thrown.
	 */
	public String getFilePath(int fileId) throws Exception {
		try {
			for(FileEntry fe : fileEntries) {
				if( fe.fileId == fileId )
					return fe.path;
			}
			throw new Exception("File id not found: " + fileId);	
		} catch( Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Largest trace count over the entries that have a reader; 0 when there are none or on error.
	 */
	public int getMaxFileSize() {
		try {
			int result = 0;
			for(FileEntry fe : fileEntries) {
				if( fe.seismicReader != null )
					result = Math.max(result, fe.seismicReader.getTraceCount());
			}

			return result;
		} catch( Exception ex) {
			ErrorLogger.log(ex);
		}

		return 0;
	}

	protected static Project instance = null;

	protected Project() {


		
	}


	/**
	 * Lazily creates the shared instance on the first call.
	 */
	public static Project getInstance() {
		try {
			if( instance == null )
				instance = new Project();


			return instance;
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	protected GridGeometry grid = new GridGeometry();
	protected String gridPath;
	public GridGeometry getGrid() { return grid;}
	public String getGridPath() { return gridPath;}


	protected ExclusionPolygon polygon = new ExclusionPolygon();
	protected String polygonPath = "";
	public ExclusionPolygon getPolygon() { 
		return polygon;
	}
	/**
	 * Writes the polygon to the path set by openProject and then tells listeners it changed.
	 */
	public void savePolygon() {
		try {
			polygon.save(polygonPath);
			Broadcaster.broadcast(Broadcaster.BroadcastEvent.ProjectPolygonModified, this, polygon);
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}


	protected ActionList actionQueue = new ActionList();
	public ActionList getActionQueue() {

		return actionQueue;
	}
	/**
	 * runAction and backupTraceTable fill actionQueue just before calling this.
	 */
	public void openJobWidget()
	{
		try
		{

			
			ActionSequence_InternalWidget widget = (ActionSequence_InternalWidget)AppContext.getInstance().getWindowHost().openWidget( ActionSequence_InternalWidget.class.getName(), "Job", "Job");
			widget.dataSource = ActionSequence_InternalWidget.DataSource.Refraction;
			widget.start( null );
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Replaces any queued actions with just this one before opening the Job widget.
	 */
	public void runAction(ActionBase a)
	{
		try
		{
			actionQueue.clearActions();
			actionQueue.addAction(a);
			openJobWidget();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}



	protected String projectName = null;
	protected String projectPath;
	protected String guiOptionsPath;
	
	
	
	
	protected Database database;
	protected HeaderDefinitions traceTable;
	protected DataTable cdpTable;
	protected IdFilter cdpMapper;

	public String sourceName;
	public SegyHeader sourceHeader;
	public byte[] sourceBytes;
	public String getProjectPath() { return projectPath;}
	public String getGuiOptionsPath() { return guiOptionsPath;}
	public Database getDatabase() { return database;}
	public HeaderDefinitions getTraceTable() { return traceTable;}
	public void closeTraceTable() {traceTable = null;}
	/**
	 * Reopens the header definitions from the project's TraceTable path, the same path openProject
	 * uses.
	 */
	public void openTraceTable() {
		try {
			String path = projectPath + "/TraceTable";
			traceTable = new HeaderDefinitions(path);

		} catch( Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Queues an export of the trace table to CSV under the name Backup, followed by an import from
	 * that same name, replacing anything already queued.
	 */
	public void backupTraceTable() {
		try {
			Action_ExportTraceTableToCSV pa1 = new Action_ExportTraceTableToCSV();
			pa1.parameters.setString("Name", "Backup");

			Action_ImportTraceTableFromCSV pa2 = new Action_ImportTraceTableFromCSV();
			pa2.parameters.setString("Name", "Backup");

			actionQueue.clearActions();
			actionQueue.addAction( pa1);
			actionQueue.addAction( pa2);
			openJobWidget();

		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}



	public DataTable getCdpTable() { return cdpTable;}
	public IdFilter getCdpMapper() { return cdpMapper;}

	/**
	 * Mute tables from loadMuteTable: the offset step per entry, the raw values as read, and
	 * smoothed values with gaps filled; computeMuteTimes indexes the smoothed arrays by offset
	 * divided by step.
	 */
	protected double muteEndStep;
	protected double[] muteEndRaw;
	protected double[] muteEndSmoothed;
	protected double muteStartStep;
	protected double[] muteStartRaw;
	protected double[] muteStartSmoothed;

	protected void defineTraceColumns(DataSet dataSet, DataTable srcTable)
	{
		try {

			// Arrays must be strictly longer than the column count: 50 slots hold up to 49
			// columns, and a table with 50 columns regrows them to 70.
			if (headerColumnIndexes.length <= srcTable.getColumnCount())
				headerColumnIndexes = new int[20 + srcTable.getColumnCount()];

			if (columnTypes.length <= srcTable.getColumnCount())
				columnTypes = new DataType[20 + srcTable.getColumnCount()];

			if (columnIsFloat.length <= srcTable.getColumnCount())
				columnIsFloat = new boolean[20 + srcTable.getColumnCount()];

			String srcName = srcTable.getName();
			for (int k = 0; k < srcTable.getColumnCount(); k++)
			{
				String columnName = srcTable.getColumnName(k);
				columnTypes[k] = srcTable.getColumnType(k);
				// Each source column becomes a header column registered under the table's name
				// with the same type.
				headerColumnIndexes[k] = dataSet.getHeaders().addColumn(srcName, columnName, columnTypes[k]); //Assign the column index
				columnIsFloat[k] = (columnTypes[k] == DataType.Double || columnTypes[k] == DataType.Float);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Copies every CDP table column onto each trace from the row matching its CDPID, and stores
	 * the matched row number as CDP.CdpRow. Does nothing when the headers lack Trace.CDPID.
	 */
	public void assignCdpValues(DataSet dataSet)
	{
		try
		{

			if (!dataSet.getHeaders().hasColumn("Trace","CDPID"))
				return;

			int cdpIdColumn = dataSet.getHeaders().getColumnIndex("Trace","CDPID");		
			int cdpRowColumn = dataSet.getHeaders().addColumn("CDP","CdpRow", DataType.Int);		

			// Fills the scratch arrays so that k maps to the header column and type of CDP column
			// k.
			defineTraceColumns(dataSet, cdpTable);


			for (int i = 0; i < dataSet.getTraceCount(); i++)
			{
				DataRow r = dataSet.getTrace(i).getHeaderRow();
				int cdpid = r.getInt(cdpIdColumn);
				// cdpMapper turns the trace's CDP id into a row index of cdpTable.
				int cdprow = cdpMapper.getRow(cdpid);
				r.setValue(cdpRowColumn, cdprow);

				for (int k = 0; k < cdpTable.getColumnCount(); k++)
				{
					int tableColumn = headerColumnIndexes[k];

					// Float and Double columns go through setDouble; every other type is copied as
					// an int.
					if (columnIsFloat[k])
						r.setDouble(tableColumn, cdpTable.getDouble(cdprow, k));
					else
						r.setValue(tableColumn, cdpTable.getInt(cdprow, k));
				}
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Marks each trace as not loaded and not modified, then copies the CDP values onto it.
	 */
	public void prepareTraces(DataSet dataSet, boolean assignCdpValues, boolean clearMutePicks)
	{
		try
		{
			for (int i = 0; i < dataSet.getTraceCount(); i++)
			{
				dataSet.getTrace(i).loaded = false;
				dataSet.getTrace(i).modified = false;
			}

			assignCdpValues(dataSet);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	protected void computeMuteTimes(DataSet dataSet)
	{
		try
		{

			dataSet.getHeaders().getColumnIndex("Trace","TraceCode");
			int offsetColumn = dataSet.getHeaders().getColumnIndex("Trace","Offset");
			int muteStartColumn = dataSet.getHeaders().addColumn( "Trace","MuteStart", DataType.Double);
			int muteEndColumn = dataSet.getHeaders().addColumn("Trace","MuteEnd", DataType.Double);
			int firstValidSampleColumn = dataSet.getHeaders().getColumnIndex("Trace","FirstValidSample");

			double muteStart = 0;
			double muteEnd = 0;
			for (int i = 0; i < dataSet.getTraceCount(); i++)
			{
				Trace t = dataSet.getTrace(i);
				int firstValidSample = t.getHeaderRow().getInt(firstValidSampleColumn);

				// A positive first valid sample sets the mute from the trace itself: the start
				// time plus that many sample intervals, with the end 20 time units later. For
				// example, start 0, interval 2 and first valid sample 10 give a start of 20 and an
				// end of 40.
				if( firstValidSample > 0 ) {
					muteStart = t.getSampleAxis().getStartTime() + firstValidSample*t.getSampleAxis().getSampleInterval();
					muteEnd = muteStart + 20;
				} else {
					// Look up the mute times by offset in the loaded mute tables
					double offset = t.getHeaderRow().getDouble(offsetColumn);
					// Offset divided by step picks a table entry, clamped to the table: offset 250
					// with step 100 gives entry 2, and a negative offset gives entry 0.
					int itm = Math.min(Math.max(0, (int)(offset / muteStartStep)), muteStartSmoothed.length - 1);
					muteStart = muteStartSmoothed[itm];

					int ite = Math.min(Math.max(0, (int)(offset / muteEndStep)), muteEndSmoothed.length - 1);
					muteEnd = muteEndSmoothed[ite];
				}
				t.getHeaderRow().setDouble(muteStartColumn, muteStart);
				t.getHeaderRow().setDouble(muteEndColumn, muteEnd);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Replaces the DataSet's contents with the traces of one CDP and prepares them; samples are
	 * read only when loadData is set, and the elapsed milliseconds are printed.
	 */
	public void applyCdpEnsemble(DataSet dataSet, int cdpId, boolean loadData)
	{
		try
		{
			long a = System.currentTimeMillis();
			dataSet.clear(false);

			traceTable.loadTraces(dataSet, "CDPID", cdpId, cdpId);
			prepareTraces(dataSet, true, true);
			if (loadData)
				loadSourceFiles(dataSet, false, true);
			// Relies on the mute tables that openProject loaded.
			computeMuteTimes(dataSet);
			long b = System.currentTimeMillis();
			System.out.println(	"cdp Ensemble " + Long.toString( b - a));
		}
		catch (Exception ex)
		{

			ErrorLogger.log(ex);
		}
	}


	/**
	 * Sorts the traces by FileID and then IndexInFile, then lets each file's reader read its
	 * traces into the DataSet. The header, name and header bytes of the last SEG-Y file read are
	 * kept in the source fields.
	 */
	public void loadSourceFiles(DataSet dataSet, boolean clearTraces, boolean assignCdpId)
	{
		try
		{
			dataSet.sort(0, "Trace", "FileID", "Trace", "IndexInFile");

			for( FileEntry fe : fileEntries) {
				if( fe.seismicReader != null ) {

					if( fe.seismicReader instanceof SegyFile ) {
						SegyFile sf = (SegyFile)fe.seismicReader;
						sf.readData = true;
						sf.readTraces(dataSet, fe.fileId);
						sourceHeader = sf.getHeaderInfo();
						sourceName = sf.getFileName();
						sourceBytes = sf.getHeaderBytes();
					} else { 
						fe.seismicReader.readTraces(dataSet, fe.fileId);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}



	/**
	 * Only one project can be opened per instance: a second call throws while projectName is set.
	 * It also throws when the directory under the default path does not exist; other failures are
	 * logged and rethrown.
	 */
	public void openProject(String name) throws Exception
	{
		try
		{
			if (projectName != null)
				throw new Exception("(m_name != null)");

			projectPath = AppContext.getDefaultPath() + "/" + name;
			if( !FileUtils.directoryExists(projectPath))
				throw new Exception("Path does not exist");
			projectName = name;
			descriptionPath = projectPath + "/ProjectDescription.xml";
			description = new ParamFile();
			description.load( descriptionPath );

			// RunCount defaults to 1 when absent.
			runCount = description.getInt("RunCount", 1);
			description.setInt("RunCount", runCount + 1);
			// HSQLDB is the default driver name when the description has none.
			String databaseType = description.getString("DriverName", "HSQLDB");


			guiOptionsPath = FileUtils.getSubdirectory( projectPath, "GuiOptions");


			// Loaded before the database, with the file manager window allowed if files are
			// missing.
			loadFileList( true );


			
			polygonPath = projectPath + "/polygon.pt";
			polygon.load( polygonPath);


			

			database = DatabaseHelper.open(databaseType, false, projectPath + "/geometry.db");
			// The CDP table must be loaded before computeAverageGDivR below, which reads it.
			loadCdpTable();


			String path = projectPath + "/TraceTable";
			traceTable = new HeaderDefinitions(path);

			loadMuteTable("MuteEnd.txt", false);
			loadMuteTable("MuteStart.txt", true );


			computeAverageGDivR();

			gridPath = projectPath + "/promaxgrid.txt";
			grid.loadCornersFromFile(gridPath );


		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			throw(ex);
		}
	}

	/**
	 * Reads a mute table: a first line with the entry count and the offset step, then one line per
	 * entry with the smoothed value and then the raw value. Entries whose raw value is above 0.5
	 * count as valid. Smoothed values outside the valid range take the nearest valid value, and
	 * invalid ones inside it are interpolated linearly from their valid neighbours.
	 */
	protected void loadMuteTable(String fileName, boolean isMuteStart)
	{
		try
		{

			String path = projectPath + "/" + fileName;
			BufferedReader in = new BufferedReader(new FileReader(path));
			ArrayList<String> tokens = NumberFormatter.tokenize(in.readLine(), false);
			int count = Integer.parseInt(tokens.get(0));
			double step = Double.parseDouble(tokens.get(1));
			double[] raw = new double[count];
			double[] smoothed = new double[count];
			int index = 0;
			int firstValid = -9999;
			int lastValid = 0;
			String ln = in.readLine();
			while (ln != null)
			{
				tokens = NumberFormatter.tokenize(ln, false);
				smoothed[index] = Double.parseDouble(tokens.get(0));
				raw[index] = Double.parseDouble(tokens.get(1));

				// firstValid starts negative so the first valid index is recorded only once, while
				// lastValid moves to each later valid index.
				if (raw[index] > 0.5)
				{
					if (firstValid < 0)
						firstValid = index;
					lastValid = index;
				}
				ln = in.readLine();
				index++;
			}
			in.close();

			// Extend the first and last valid values to the ends of the table
			for (int i = lastValid; i < count; i++)
				smoothed[i] = smoothed[lastValid];
			for (int i = 0; i < firstValid; i++)
				smoothed[i] = smoothed[firstValid];

			// Linearly interpolate over invalid entries between valid neighbours
			for (int i = firstValid + 1; i < lastValid; i++)
			{
				if (raw[i] < 0.5)
				{
					int j = i + 1;
					while (raw[j] < 0.5)
						j++;
					int k = i - 1;
					while (raw[k] < 0.5)
						k--;
					// For example, valid entry k=3 with value 10 and valid entry j=6 with value 16
					// give slope 2 and intercept 4, so entry 4 becomes 12 and entry 5 becomes 14.
					double prd = (smoothed[j] - smoothed[k]) / (j - k);
					double intcp = smoothed[j] - prd * j;
					smoothed[i] = intcp + prd * i;
				}
				System.out.println(String.format("%d  %d  %f", i, (int)raw[i], (float)smoothed[i]));
			}




			// The step and both arrays replace either the start table or the end table as a set.
			if (isMuteStart)
			{
				muteStartStep = step;
				muteStartRaw = raw;
				muteStartSmoothed = smoothed;
			}
			else
			{
				muteEndStep = step;
				muteEndRaw = raw;
				muteEndSmoothed = smoothed;
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Rebuilds fileEntries from the project's FileList table, and returns with an empty list when
	 * that table cannot be loaded. Entries are kept even when their file is missing; they simply
	 * have no reader.
	 */
	public void loadFileList( boolean showWindow) throws Exception {
		try {
			fileEntries.clear();
			String fileSource =  description.getString("Origin");
			fileSource.equalsIgnoreCase("SEGY");
			fileSource.equalsIgnoreCase("GLI");


			fileListTable = MemoryDataTable.load(projectPath, "FileList");
			if( fileListTable == null )
				return;

			int fileIdColumn = fileListTable.getColumnIndex("FileID");
			int nameColumn = fileListTable.getColumnIndex("Name");
			int directoryColumn = fileListTable.getColumnIndex("Directory");

			int missingCount = 0;
			for(int r=0; r<fileListTable.getRowCount(); r++) {

				FileEntry fe = new FileEntry();

				fe.fileId = fileListTable.getInt(r, fileIdColumn);
				fe.name = fileListTable.getString(r, nameColumn);
				fe.directory = fileListTable.getString(r, directoryColumn);
				fe.path = fe.directory + "/" + fe.name;

				// An existing file that is not valid SEG-Y also gets no reader, but it does not
				// count as missing.
				if( FileUtils.fileExists(fe.path)) {
					SegyFile segyFile = new SegyFile();
					segyFile.open(fe.path);
					if( segyFile.isValid())
						fe.seismicReader = segyFile;
				} else {
					missingCount++;
				}

				fileEntries.add(fe);
			}

			if( missingCount != 0 )
			{
				JOptionPane.showMessageDialog(null, "Seismic files not found", "", JOptionPane.ERROR_MESSAGE);
				// After the file manager dialog the list is reloaded once with showWindow false,
				// so a second miss only shows the message.
				if( showWindow ) {
					new FileManagerDialog();
					loadFileList( false);
				}
			}

		} catch(Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Loads the whole CDP table from the database and builds the id-to-row mapper used by
	 * assignCdpValues.
	 */
	protected void loadCdpTable()
	{
		try
		{
			String sql = "SELECT * FROM CDP";
			cdpTable = database.queryTable( "CDP", sql, 0);
			cdpMapper = cdpTable.getIdFilter();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	protected boolean hasAverageGDivR = false;
	public boolean isAverageGDivRValid() { return hasAverageGDivR;}
	protected double averageGDivR = 1.0;
	public double getAverageGDivR() { return averageGDivR;}

	/**
	 * Computes a weighted mean of G_div_R over the CDP rows. Without that column it leaves the
	 * flag false and the average at its previous value.
	 */
	public void computeAverageGDivR()
	{
		try
		{
			hasAverageGDivR = false;

			if (!cdpTable.hasColumn("G_div_R"))
				return;
			cdpTable.getColumnIndex("AverageG");
			cdpTable.getColumnIndex("AverageR");
			int gDivRColumn = cdpTable.getColumnIndex("G_div_R");
			int maxOffsetColumn = cdpTable.getColumnIndex("MaxOffset");
			int numValidColumn = cdpTable.getColumnIndex("NumValid");
			double grd, wt;
			double sum1 = 0;
			// The tiny starting weight avoids dividing by zero; with no usable rows the average
			// comes out as 0.
			double sum2 = 1.0e-20;

			// Weighted average of G/R, weighted by valid count times maximum offset
			for (int i = 0; i < cdpTable.getRowCount(); i++)
			{
				double mxo = cdpTable.getDouble(i, maxOffsetColumn);
				double nvc = cdpTable.getDouble(i, numValidColumn);
				grd = cdpTable.getDouble(i, gDivRColumn);
				// Rows with a non-positive G/R, valid count or maximum offset are skipped. For
				// example, rows with G/R 2 and weight 10 and with G/R 4 and weight 30 give
				// (20+120)/40 = 3.5.
				if (grd > 0 && nvc > 0 && mxo > 0)
				{
					wt = nvc * mxo;
					sum1 += wt * grd;
					sum2 += wt;
				}
			}
			averageGDivR = sum1 / sum2;
			hasAverageGDivR = true;
		}
		catch (Exception ex)
		{

			ErrorLogger.log(ex);
		}
	}

}
