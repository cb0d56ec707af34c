/*
 * Holds one open refraction project and is the hub its windows and actions use. open reads the
 * folder, opens the version's geometry database, loads the Shot and Receiver tables with id
 * indexes, the seismic file list, the trace and pick store, the polygon and grids, and clears
 * cached models. Trace loads run a store read, then attachHeaders to copy shot and receiver
 * geometry into trace headers and compute offsets, then loadSourceFiles for samples. Station edits
 * go to database and table together, followed by a Broadcaster event; settings live in the
 * description and are saved on each set.
 */
package com.BrasaLin.survey;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.cmp.CmpGrid;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.grid.Grid;
import com.PecosCore.index.IdFilter;
import com.PecosCore.io.SeismicReader;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.ActionRunner;
import com.BrasaLin.Action.Export.Action_ExportTraceTableToCSV;
import com.BrasaLin.Action.Import.Action_ImportTraceTableFromCSV;
import com.BrasaLin.Windows.Action.ActionSequence_InternalWidget;
import com.BrasaLin.Windows.Echos.EchosDataSource;
import com.BrasaLin.Windows.Java2D.Geometry.BranchPickCollections;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.grid2.GridDefinition2;
import com.BrasaLin.grid2.GridDefinition2D;
import com.BrasaLin.alignment.GliModel;
import com.BrasaLin.core.fwi.SeismicModel;
import com.BrasaLin.curve.UpholeModel;
import com.BrasaLin.grid3.VelocityVersions;
import com.BrasaLin.refraction.DelayTimeAnalysis;
import com.BrasaLin.refraction.UpholeCorrector;
import com.BrasaLin.refraction.UpholeCorrector.UpholeMode;
import com.BrasaLin.refraction.WaterBottomCorrection;
import com.BrasaLin.refraction.WaterBottomCorrection.CorrectionType;
import com.BrasaLin.refraction2.RefractionModel;
import com.BrasaLin.survey.tomo.TomoModel;
import com.BrasaLin.survey.tomo.delaytime.DelayTimeModelList;
import com.BrasaLin.survey.alignment.GliLocations;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The open refraction project: the folder <projects path>/<name>.xtref with its description
 * (ProjectDescription.xml), its versions (Versions/<version>/geometry.db), the shot and receiver
 * tables of the open version, the trace and pick store, the grid, the polygon and the queue of
 * actions. One instance is shared through getInstance(); other instances open a project read only.
 * To the Echos wizards its versions are the solutions.
 */
public class RefractionProject implements EchosDataSource {
    /**
     * One seismic file of the project, as listed in its FileList table.
     */
    public static class FileEntry {
        public String name;
        public String directory;
        public String path;
        public int fileId;
        /**
         * Null when the file is missing or isn't valid SEG-Y; loadSourceFiles and getSampleCount
         * skip such entries.
         */
        public SeismicReader seismicFile;
    }

    /**
     * The shared project; the public constructors make separate instances that are never stored
     * here.
     */
    protected static RefractionProject instance = null;

    /**
     * Returns the shared project, creating it (with no project open) on first use.
     */
    public static RefractionProject getInstance() {
        try {
            if (instance == null)
                instance = new RefractionProject();
            return instance;
        } catch (Exception e) { ErrorLogger.log(e); }
        // Reached only when construction throws, after the error is logged.
        return null;
    }

    /**
     * Null until a project opens; getFolder and isOpen test it.
     */
    protected String projectName = null;
    protected String projectPath = null;
    /**
     * Name of the folder under Versions whose geometry.db is open.
     */
    protected String versionName = "Default";
    /**
     * When true, open saves neither the old pick store nor the description.
     */
    protected boolean readOnly = false;
    /**
     * Read from the description by open; getRunCount gives it.
     */
    protected int runCount = 0;
    protected ParamFile description = new ParamFile();
    /**
     * The open version's database; geometryDatabase forwards every call to whatever this holds at
     * the time of the call.
     */
    protected Database database;
    protected DataTable shotTable;
    protected DataTable receiverTable;
    /**
     * ShotID to row of shotTable, rebuilt by reloadTables each time the tables are read.
     */
    protected IdFilter shotFilter;
    protected IdFilter receiverFilter;
    protected ArrayList<FileEntry> fileList = new ArrayList<FileEntry>();
    protected PickDataStore pickStore;
    protected ExclusionPolygon polygon = new ExclusionPolygon();
    protected Grid grid = new Grid();
    protected GridDefinition2 gridDefinition = new GridDefinition2D();
    protected ActionList actionSequence = new ActionList();
    protected boolean sequenceMode = true;

    /**
     * Protected so the shared instance comes from getInstance; it starts with no project open.
     */
    protected RefractionProject() {
    }

    /**
     * Opens the named project of the default projects path read only, beside the shared one.
     */
    public RefractionProject(String name) {
        this(name, true);
    }

    public RefractionProject(String name, boolean readOnly) {
        try {
            this.readOnly = readOnly;
            // Errors are logged, not thrown, so callers check isOpen to learn whether the project
            // opened.
            open(findProjectPath(AppContext.getDefaultPath(), name), name);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Opens the named project found in directory.
     */
    public RefractionProject(boolean readOnly, String name, String directory) {
        try {
            this.readOnly = readOnly;
            open(findProjectPath(directory, name), name);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * The project folder is <directory>/<name>.xtref, or <directory>/<name> when that exists and
     * the .xtref folder doesn't.
     */
    protected static String findProjectPath(String directory, String name) {
        // With name Survey, the folder Survey.xtref in directory is used, unless only a plain
        // Survey folder exists there.
        String path = directory + "/" + name + ".xtref";
        if (!new File(path).isDirectory() && new File(directory + "/" + name).isDirectory())
            path = directory + "/" + name;
        return path;
    }

    /**
     * Opens the named project of the default projects path as the shared project.
     */
    public void setActiveProject(String name) {
        try {
            open(findProjectPath(AppContext.getDefaultPath(), name), name);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Opens the project folder at path as the shared project.
     */
    public void load(String path, boolean showErrors) {
        try {
            // The folder name less its .xtref ending becomes the project name: Line7.xtref gives
            // Line7.
            String name = new File(path).getName();
            if (name.endsWith(".xtref"))
                name = name.substring(0, name.length() - ".xtref".length());
            open(path, name);
        } catch (Exception e) {
            ErrorLogger.log(e);
            // Only with showErrors does a dialog appear, so batch callers can load without one.
            if (showErrors)
                javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), "Project not opened", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reads the description, opens the version named in it (Default when none is named), the
     * file list, the trace and pick store, the polygon and the grid. The database driver is
     * the description's DriverName, HSQLDB when it names none.
     */
    protected void open(String path, String name) throws Exception {
        // Checked before anything changes, so a bad path leaves the current project fully open.
        if (!new File(path).isDirectory())
            throw new Exception("Project path does not exist: " + path);
        // Compared before projectPath is replaced; true when the same folder is opened again.
        boolean reopened = path.equals(projectPath);
        // The trace values set since the last save are kept before the store is dropped; a
        // store that can't be saved any more doesn't keep the next project from opening.
        try {
            if (pickStore != null && !readOnly)
                pickStore.save();
        } catch (Exception e) { ErrorLogger.log(e); }
        // The old store is saved and the old database closed before any field points to the new
        // project.
        closeDatabase();
        projectName = name;
        projectPath = path;
        // A new ParamFile, so keys of the previous project don't carry over.
        description = new ParamFile();
        description.load(path + "/ProjectDescription.xml");
        // RunCount starts at 1 and is stored counted up, so a project opened for the first time
        // is in state 1; opening the open project again (the frame after the launcher) keeps it.
        if (!reopened)
            runCount = description.getInt("RunCount", 1);
        // The stored count is one ahead of runCount: a stored 3 gives runCount 3 and writes back
        // 4; a reopen writes the same 4 again.
        description.setInt("RunCount", runCount + 1);
        // A read-only open leaves the file untouched, though the count is still raised in memory.
        if (!readOnly)
            description.save(path + "/ProjectDescription.xml");
        versionName = description.getString("Version", "Default");
        // A named version whose folder is gone falls back to the first version by name; with no
        // versions at all the name stands and getDatabase creates its folder.
        if (!new File(getVersionsPath() + "/" + versionName).isDirectory() && listVersions().size() > 0)
            versionName = listVersions().get(0);
        database = getDatabase(versionName);
        // The tables are read from database, so this comes after getDatabase.
        reloadTables();
        loadFileList();
        pickStore = null;
        // Without a TraceTable folder the store stays null and hasSession reports false.
        if (new File(path + "/TraceTable").exists())
            pickStore = new PickDataStore(path + "/TraceTable");
        polygon = new ExclusionPolygon();
        if (new File(getPolygonPath()).exists())
            polygon.load(getPolygonPath());
        grid = new Grid();
        if (new File(path + "/GridDefinition3D.xml").exists())
            grid.load(path + "/GridDefinition3D.xml");
        gridDefinition = new GridDefinition2D();
        if (hasGrid())
            gridDefinition.load(path + "/" + GridDefinition2D.FILE_NAME);
        // The delay-time analysis, velocity picker and branch picks are read from the version
        // folder by their getters on next use, so clearing them makes the new project's files
        // load.
        delayTimeModel = null;
        velocityPicker = null;
        pickCollections = null;
        // The models and stores of the project opened before are dropped.
        tomoModel = null;
        seismicModel = null;
        currentModel = null;
        upholeModel = null;
        // The uphole curves are read at once from the Uphole folder, which getFolder creates when
        // missing.
        upholeCurves = new com.BrasaLin.curve.CurveModel();
        upholeCurves.loadFiveColumns(getUpholeCurvesPath());
        velocityVersions = null;
        recordStore = null;
        audit = null;
        // These two are made new rather than cleared, so their getters never give null.
        hybridModel = new RefractionModel();
        sparseGathers = new CmpGrid();
    }

    protected void closeDatabase() {
        if (database != null)
            database.close();
        database = null;
    }

    public boolean isOpen() {
        // Both are needed: a path without a database means the open stopped partway.
        return projectPath != null && database != null;
    }

    public boolean isBatchMode() {
        return AppContext.batchMode;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectPath() {
        return projectPath;
    }

    /**
     * The named folder under the project folder, created when missing; null with no project open.
     */
    public String getFolder(String name) {
        if (projectPath == null)
            return null;
        // mkdirs makes the folder on first request, so callers always get an existing path while a
        // project is open.
        File folder = new File(projectPath, name);
        folder.mkdirs();
        return folder.getPath();
    }

    public String getGuiOptionsPath() {
        return getFolder("GuiOptions");
    }

    public String getVersionsPath() {
        return getFolder("Versions");
    }

    public String getModelRootPath() {
        return getFolder("Models");
    }

    /**
     * The named folder under the models folder, created when missing.
     */
    public String getModelFolder(String name) {
        File folder = new File(getModelRootPath(), name);
        folder.mkdirs();
        return folder.getPath();
    }

    protected String getPolygonPath() {
        return projectPath + "/polygon.pt";
    }

    /**
     * The project description, ProjectDescription.xml.
     */
    public ParamFile getProjectSettings() {
        return description;
    }

    public void saveProjectSettings() {
        try {
            description.save(projectPath + "/ProjectDescription.xml");
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * The database driver the project's databases are opened with.
     */
    public String getDatabaseSettings() {
        return description.getString("DriverName", "HSQLDB");
    }

    public boolean usesFeet() {
        return description.getString("Units", "Meters").equalsIgnoreCase("Feet");
    }

    public boolean is3D() {
        return description.getString("Dimension", "2D").equalsIgnoreCase("3D");
    }

    public boolean is2D() {
        return !is3D();
    }

    public boolean hasSeismic() {
        return description.getBoolean("HasSeismic", false);
    }

    /**
     * The names of the version folders, sorted.
     */
    public ArrayList<String> listVersions() {
        ArrayList<String> names = new ArrayList<String>();
        // Only folders count; listFiles gives null when Versions is missing, and the list then
        // stays empty.
        File[] folders = new File(projectPath + "/Versions").listFiles(File::isDirectory);
        if (folders != null)
            for (File f : folders)
                names.add(f.getName());
        // Sorted, so the solution indexes follow name order.
        Collections.sort(names);
        return names;
    }

    public String getCurrentVersionName() {
        return versionName;
    }

    /**
     * Makes the named version the open one and tells the windows.
     */
    public void openVersion(String name) {
        try {
            // Fetched before the old database is closed, so a failure leaves the current version
            // open.
            Database db = getDatabase(name);
            if (db == null)
                throw new Exception("Version not opened: " + name);
            // Asking for the open version returns the same database, which must stay open.
            if (db != database)
                closeDatabase();
            versionName = name;
            database = db;
            // The choice is saved so the next open starts in this version.
            description.setString("Version", name);
            saveProjectSettings();
            reloadTables();
            delayTimeModel = null;
            velocityPicker = null;
            pickCollections = null;
            // Sent last, after the tables are read again, so listeners see the new version.
            Broadcaster.broadcast(Broadcaster.BroadcastEvent.ProjectVersionChanged, this, name);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * The geometry database of the open version, as the windows keep it: each call goes to the
     * database open at the time, so a window built before a version change or a reload reads the
     * version open now.
     */
    public Database getGeometryDatabase() {
        // Gives the forwarding proxy rather than the database itself, and null while none is open.
        return database == null ? null : geometryDatabase;
    }

    /**
     * Each call on the proxy is passed by reflection to the current database field; the cause of
     * an InvocationTargetException is thrown on, so callers see the database's own exception.
     */
    protected final Database geometryDatabase = (Database) java.lang.reflect.Proxy.newProxyInstance(Database.class.getClassLoader(),
            new Class<?>[] { Database.class }, (proxy, method, args) -> {
                try {
                    return method.invoke(database, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause();
                }
            });

    /**
     * Opens the geometry database of the named version; the open version's database when it is
     * that version.
     */
    public Database getDatabase(String version) {
        // The open version reuses its database; any other version opens another database on each
        // call.
        if (version.equals(versionName) && database != null)
            return database;
        if (projectPath == null)
            return null;
        String path = getVersionsPath() + "/" + version;
        // The version folder is made when missing, so the database file can be created in it.
        new File(path).mkdirs();
        return DatabaseHelper.open(getDatabaseSettings(), false, path + "/geometry.db");
    }

    /**
     * Column names of the Shot table of a version; with includeReceivers, those of the Receiver
     * table that the Shot table lacks follow.
     */
    public ArrayList<String> getColumnNames(String version, boolean includeReceivers) {
        // Shot columns come first, then receiver columns not already listed, in their table order.
        ArrayList<String> names = getShotColumnNames(version);
        if (includeReceivers)
            for (String name : getReceiverColumnNames(version))
                if (!names.contains(name))
                    names.add(name);
        return names;
    }

    public ArrayList<String> getShotColumnNames(String version) {
        try {
            // Any failure, such as no project being open, is logged and gives an empty list.
            return getDatabase(version).getColumnNames("Shot");
        } catch (Exception e) { ErrorLogger.log(e); }
        return new ArrayList<String>();
    }

    public ArrayList<String> getReceiverColumnNames(String version) {
        try {
            return getDatabase(version).getColumnNames("Receiver");
        } catch (Exception e) { ErrorLogger.log(e); }
        return new ArrayList<String>();
    }

    /**
     * Reads the Shot and Receiver tables of the open version again.
     */
    public void reloadTables() {
        try {
            // Both tables are read in full; ids are indexed after, so rows and indexes match.
            shotTable = database.queryTable("Shot", "SELECT * FROM Shot", 0);
            receiverTable = database.queryTable("Receiver", "SELECT * FROM Receiver", 0);
            // The indexes are rebuilt on every read, so a row found through them is the current
            // one.
            shotFilter = indexIds(shotTable, "ShotID");
            receiverFilter = indexIds(receiverTable, "ReceiverID");
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Maps each id of the column to its row.
     */
    protected static IdFilter indexIds(DataTable table, String idColumnName) {
        IdFilter filter = new IdFilter();
        int idColumn = table.getColumnIndex(idColumnName);
        // A table without the id column leaves the loop unrun and the index empty.
        for (int row = 0; idColumn >= 0 && row < table.getRowCount(); row++)
            filter.put(table.getInt(row, idColumn), row);
        return filter;
    }

    public DataTable getShotTable() {
        return shotTable;
    }

    public DataTable getReceiverTable() {
        return receiverTable;
    }

    /**
     * Maps ShotID to the row of the shot table.
     */
    public IdFilter getShotFilter() {
        return shotFilter;
    }

    /**
     * Maps ReceiverID to the row of the receiver table.
     */
    public IdFilter getReceiverFilter() {
        return receiverFilter;
    }

    /**
     * Rebuilds the file list from the project's FileList table. A file that is missing or not
     * valid SEG-Y keeps its entry with no reader.
     */
    protected void loadFileList() {
        fileList.clear();
        try {
            // No FileList table means an empty list, already cleared above.
            DataTable table = MemoryDataTable.load(projectPath, "FileList");
            if (table == null)
                return;
            int idColumn = table.getColumnIndex("FileID");
            int nameColumn = table.getColumnIndex("Name");
            int directoryColumn = table.getColumnIndex("Directory");
            for (int r = 0; r < table.getRowCount(); r++) {
                FileEntry fe = new FileEntry();
                fe.fileId = table.getInt(r, idColumn);
                fe.name = table.getString(r, nameColumn);
                fe.directory = table.getString(r, directoryColumn);
                // The full path joins Directory and Name with a slash.
                fe.path = fe.directory + "/" + fe.name;
                if (new File(fe.path).isFile()) {
                    SegyFile segyFile = new SegyFile();
                    segyFile.open(fe.path);
                    if (segyFile.isValid())
                        fe.seismicFile = segyFile;
                }
                fileList.add(fe);
            }
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    public ArrayList<FileEntry> getFileList() {
        return fileList;
    }

    /**
     * The entry with this file id, or null.
     */
    public FileEntry findFileEntryById(int fileId) {
        // Linear search; the first entry with the id wins.
        for (FileEntry fe : fileList)
            if (fe.fileId == fileId)
                return fe;
        return null;
    }

    /**
     * The project's trace table with its pick columns.
     */
    public PickDataStore getPickStore() {
        return pickStore;
    }

    public ExclusionPolygon getPolygon() {
        return polygon;
    }

    /**
     * Writes the polygon to the project folder and tells the windows.
     */
    public void savePolygon() {
        try {
            // The broadcast follows only a successful save; a failed save is logged and no window
            // is told.
            polygon.save(getPolygonPath());
            Broadcaster.broadcast(Broadcaster.BroadcastEvent.ProjectPolygonModified, this, polygon);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * The survey grid written at import, GridDefinition3D.xml.
     */
    public Grid getGrid() {
        return grid;
    }

    /**
     * An empty value grid over the survey grid.
     */
    public Grid3D newGrid3D() {
        try {
            return new Grid3D(grid);
        } catch (Exception e) { ErrorLogger.log(e); }
        return null;
    }

    /**
     * The 2D grid definition set in the grid dialog.
     */
    public GridDefinition2 getGridDefinition() {
        return gridDefinition;
    }

    public void setGrid(GridDefinition2 definition) {
        try {
            gridDefinition = definition;
            definition.save(projectPath + "/" + GridDefinition2D.FILE_NAME);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /** The parameters of the saved 2D grid, set by loadGridParameters. */
    public double gridAngle;
    public double gridSize;
    public double gridOriginX;
    public double gridOriginY;

    /**
     * True when a 2D grid definition has been saved for the project.
     */
    public boolean hasGrid() {
        // Tests only that the file exists, not that it can be read.
        return new File(projectPath + "/" + GridDefinition2D.FILE_NAME).isFile();
    }

    /**
     * Reads the saved 2D grid definition into gridAngle, gridSize, gridOriginX and gridOriginY.
     */
    public void loadGridParameters() {
        try {
            GridDefinition2D definition = new GridDefinition2D();
            definition.load(projectPath + "/" + GridDefinition2D.FILE_NAME);
            gridAngle = definition.getAngle();
            gridSize = definition.getSize();
            gridOriginX = definition.getOriginX();
            gridOriginY = definition.getOriginY();
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Reads the survey grid of the import (GridDefinition3D.xml) and the saved 2D grid definition
     * again.
     */
    public void refreshGrid() {
        try {
            grid = new Grid();
            if (new File(projectPath + "/GridDefinition3D.xml").exists())
                grid.load(projectPath + "/GridDefinition3D.xml");
            gridDefinition = new GridDefinition2D();
            if (hasGrid())
                gridDefinition.load(projectPath + "/" + GridDefinition2D.FILE_NAME);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * A value grid over the survey grid whose cells pool samples in cells of cellSize, searched
     * within searchRadius and out to maxDistance (in project units).
     */
    public Grid3D createGrid(double cellSize, double searchRadius, double maxDistance) {
        try {
            Grid3D g = new Grid3D(grid);
            // Distances become node counts using the finer cell side, floored at 1e-6: cells of 25
            // by 50 and cellSize 100 give 4, and searchRadius 300 with maxDistance 200 gives
            // 200/25 = 8; both are at least 1.
            double nodeSpacing = Math.max(1.0e-6, Math.min(g.cellWidth, g.cellHeight));
            g.cellSize = Math.max(1, (int) Math.round(cellSize / nodeSpacing));
            g.setSearchRadius(Math.max(1, (int) Math.round(Math.min(searchRadius, maxDistance) / nodeSpacing)));
            return g;
        } catch (Exception e) { ErrorLogger.log(e); }
        return null;
    }

    public ActionList getActionSequence() {
        return actionSequence;
    }

    /**
     * Queues a after the actions already queued.
     */
    public void addAction(ActionBase a) {
        actionSequence.addAction(a);
    }

    /**
     * Replaces whatever is queued with this single action and runs it.
     */
    public void runAction(ActionBase a) {
        try {
            // The queue is cleared first, so only this action runs.
            actionSequence.clearActions();
            actionSequence.addAction(a);
            runActions();
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Runs the queued actions in the job widget; in batch mode, where no window opens, in a
     * runner that this call waits for.
     */
    public void runActions() {
        try {
            // Batch mode runs the queue on an ActionRunner and joins it, so the call returns after
            // the actions end.
            if (isBatchMode()) {
                ActionRunner runner = new ActionRunner();
                runner.setSequence(actionSequence);
                runner.startSequence();
                runner.join();
                return;
            }
            // Otherwise the job widget is opened, set to the refraction data source and started.
            ActionSequence_InternalWidget widget = (ActionSequence_InternalWidget) AppContext.getInstance().getWindowHost().openWidget(ActionSequence_InternalWidget.class.getName(), "Job", "Job");
            widget.dataSource = ActionSequence_InternalWidget.DataSource.Refraction;
            widget.start(null);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    public void setSequenceMode(boolean on) {
        sequenceMode = on;
    }

    public boolean isSequenceMode() {
        return sequenceMode;
    }

    /** The Eikonal windows' name for the tomography model. */
    public TomoModel getCurrentVolume() {
        // Same field as getTomoModel and setTomoModel.
        return tomoModel;
    }

    public void setCurrentVolume(TomoModel volume) {
        tomoModel = volume;
    }

    /**
     * Tells the windows that the shot and receiver columns changed.
     */
    public void notifyDataChanged() {
        // Sent with no payload.
        Broadcaster.broadcast(Broadcaster.BroadcastEvent.ColumnsModified, this, null);
    }

    /**
     * Reads the tables again and tells the windows.
     */
    public void refreshAll() {
        reloadTables();
        notifyDataChanged();
    }

    protected DelayTimeAnalysis delayTimeModel;

    /**
     * The delay-time analysis of the open version, kept in the DelayTime folder of its version, where the import and version copy look for it.
     */
    public DelayTimeAnalysis getDelayTimeModel() {
        try {
            // Built once and cleared by open and openVersion, so the next call reads the DelayTime
            // folder of the version open then.
            if (delayTimeModel == null)
                delayTimeModel = new DelayTimeAnalysis(com.PecosCore.util.FileUtils.getSubdirectory(getVersionDirectory(), "DelayTime"), this);
        } catch (Exception e) { ErrorLogger.log(e); }
        return delayTimeModel;
    }

    /**
     * Unlike the version models, this list is not cleared by open.
     */
    protected DelayTimeModelList delayTimeModels = new DelayTimeModelList();

    public DelayTimeModelList getDelayTimeModels() {
        return delayTimeModels;
    }

    protected TomoModel tomoModel;

    /**
     * The tomography model the windows work on; null until one is created or opened.
     */
    public TomoModel getTomoModel() {
        return tomoModel;
    }

    public void setTomoModel(TomoModel model) {
        tomoModel = model;
    }

    protected SeismicModel seismicModel;

    public SeismicModel getSeismicModel() {
        return seismicModel;
    }

    public void setSeismicModel(SeismicModel model) {
        seismicModel = model;
    }

    protected RefractionModel hybridModel = new RefractionModel();

    /**
     * The hybrid refraction model; the windows open it by name.
     */
    public RefractionModel getHybridVersionModel() {
        return hybridModel;
    }

    protected GliModel currentModel;

    /**
     * The GLI model the windows work on; null until one is created or opened.
     */
    public GliModel getCurrentModel() {
        return currentModel;
    }

    public void setCurrentModel(GliModel model) {
        currentModel = model;
    }

    protected UpholeModel upholeModel;

    /**
     * The project's uphole survey, null when it has none.
     */
    public UpholeModel getUpholeModel() {
        return upholeModel;
    }

    /**
     * The uphole survey stored under the named table.
     */
    public UpholeModel getUpholeModel(String name) {
        try {
            UpholeModel model = new UpholeModel();
            model.loadFromDatabase(name);
            return model;
        } catch (Exception e) { ErrorLogger.log(e); }
        return null;
    }

    protected VelocityVersions velocityVersions;

    /**
     * The velocity fields of the project's VelocityVersions folder.
     */
    public VelocityVersions getVelocityVersions() {
        // Built on first use and cleared by open, but not by openVersion.
        if (velocityVersions == null)
            velocityVersions = new VelocityVersions(this);
        return velocityVersions;
    }

    protected VelocityPicker velocityPicker;

    /**
     * The moveout trend picker of the open version, read from its file on first use.
     */
    public VelocityPicker getVelocityPicker() {
        try {
            // A new picker is kept even when no file is saved; nothing is loaded into it then.
            if (velocityPicker == null) {
                velocityPicker = new VelocityPicker();
                if (hasVelocityModel())
                    velocityPicker.load(getVelocityPickerFile());
            }
        } catch (Exception e) { ErrorLogger.log(e); }
        return velocityPicker;
    }

    public String getVelocityPickerFile() {
        return getVersionDirectory() + "/VelocityPicker.xml";
    }

    /**
     * True when moveout trends have been saved for the open version.
     */
    public boolean hasVelocityModel() {
        return new File(getVelocityPickerFile()).isFile();
    }

    /**
     * The water velocity; 1500 m/s (5000 ft/s) until one is set.
     */
    public double getWaterVelocity() {
        return description.getDouble("WaterVelocity", usesFeet() ? 5000.0 : 1500.0);
    }

    public void setWaterVelocity(double velocity) {
        description.setDouble("WaterVelocity", velocity);
        saveProjectSettings();
    }

    public CorrectionType getWaterBottomMethod() {
        // Stored as an index that WaterBottomCorrection converts both ways; 0 when unset.
        return WaterBottomCorrection.fromIndex(description.getInt("WaterBottomMethod", 0));
    }

    public void setWaterBottomMethod(CorrectionType method) {
        description.setInt("WaterBottomMethod", WaterBottomCorrection.toIndex(method));
        saveProjectSettings();
    }

    public UpholeMode getUpholeMethod() {
        return UpholeCorrector.modeFromInt(description.getInt("UpholeMethod", 0));
    }

    public void setUpholeMethod(UpholeMode method) {
        description.setInt("UpholeMethod", UpholeCorrector.modeToInt(method));
        saveProjectSettings();
    }

    /**
     * The fewest picks a branch needs at a point for its pick there to count.
     */
    public int getMinimumValidBranchPickFold() {
        return description.getInt("MinimumValidBranchPickFold", 1);
    }

    public void setMinimumValidBranchPickFold(int fold) {
        description.setInt("MinimumValidBranchPickFold", fold);
        saveProjectSettings();
    }

    public int getRefractorCount() {
        return description.getInt("RefractorCount", 1);
    }

    public void setRefractorCount(int count) {
        description.setInt("RefractorCount", count);
        saveProjectSettings();
    }

    /**
     * The offset bin size of the pick displays; 50 until one is chosen.
     */
    public int getOffsetBinSize() {
        return description.getInt("OffsetBinSize", 50);
    }

    /**
     * Asks for a new offset bin size, stores it and tells the windows.
     */
    public void selectOffsetBinSize() {
        try {
            // Cancel gives null and leaves the size as it was; text that isn't a number throws and
            // is logged; sizes below 1 are ignored.
            String answer = javax.swing.JOptionPane.showInputDialog(null, "Offset bin size", Integer.toString(getOffsetBinSize()));
            if (answer == null)
                return;
            int size = Integer.parseInt(answer.trim());
            if (size < 1)
                return;
            description.setInt("OffsetBinSize", size);
            saveProjectSettings();
            Broadcaster.broadcast(Broadcaster.BroadcastEvent.OffsetBinSizeChanged, this, size);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * True for surveys whose largest offset (MaxOffset, set when the grid is defined) passes
     * 10 000 project units; these use grids three times coarser.
     */
    public boolean isLargeScale() {
        return description.getDouble("MaxOffset", 0.0) > 10000.0;
    }

    /**
     * The range of the shot and receiver eastings.
     */
    public Extent getEastingRange() {
        return columnRange("Easting");
    }

    /**
     * The range of the shot and receiver northings.
     */
    public Extent getNorthingRange() {
        return columnRange("Northing");
    }

    protected Extent columnRange(String columnName) {
        Extent extent = new Extent();
        // Shot rows then receiver rows; a missing table or column adds nothing, so with neither
        // the extent stays as new.
        for (DataTable t : new DataTable[] { shotTable, receiverTable }) {
            int column = t == null ? -1 : t.getColumnIndex(columnName);
            for (int row = 0; column >= 0 && row < t.getRowCount(); row++)
                extent.include(t.getDouble(row, column));
        }
        return extent;
    }

    public boolean hasSession() {
        return pickStore != null;
    }

    /**
     * Loads the traces of one shot (by ShotID) from the trace table into dataSet, with the
     * headers of their shots and receivers (attachHeaders) and Trace.Offset; with loadData their
     * samples are read from the seismic files too.
     */
    public void loadShot(DataSet dataSet, int shotId, boolean loadData) {
        // min and max are both the id, so exactly that shot's traces come back.
        loadTraces(dataSet, "ShotID", shotId, shotId, loadData);
    }

    /**
     * Loads the traces of one receiver (by ReceiverID).
     */
    public void loadReceiver(DataSet dataSet, int receiverId, boolean loadData) {
        loadTraces(dataSet, "ReceiverID", receiverId, receiverId, loadData);
    }

    /**
     * Loads the traces of the 2D bins (Bin2D, the grid definition's cells) within radius of cdpId.
     */
    public void loadCdpGather(DataSet dataSet, int cdpId, int radius, boolean loadData) {
        // Bins cdpId - radius to cdpId + radius: cdpId 120 with radius 2 loads 118 to 122.
        loadTraces(dataSet, "Bin2D", cdpId - radius, cdpId + radius, loadData);
    }

    /**
     * Loads the traces of the bins within radius of (inline, crossline).
     */
    public void loadInlineCrossline(DataSet dataSet, int inline, int crossline, int radius, boolean loadData) {
        try {
            // Inline is selected in the store and Crossline filtered here; samples are read only
            // after the filter, so dropped traces are never read.
            loadTraces(dataSet, "Inline", inline - radius, inline + radius, false);
            int crosslineColumn = dataSet.getHeader().getColumnIndex("Trace", "Crossline");
            // Walking backwards keeps the indexes of traces not yet visited valid as others are
            // removed.
            for (int i = dataSet.getTraceCount() - 1; i >= 0; i--) {
                double c = dataSet.getTrace(i).getHeader().getDouble(crosslineColumn);
                if (c < crossline - radius || c > crossline + radius)
                    dataSet.removeTrace(i);
            }
            if (loadData)
                loadSourceFiles(dataSet);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    protected boolean includeKilled = false;

    /**
     * Whether the trace loads keep killed traces.
     */
    public void setIncludeKilled(boolean include) {
        includeKilled = include;
    }

    protected void loadTraces(DataSet dataSet, String column, int min, int max, boolean loadData) {
        try {
            // The set is cleared first, so each load replaces what it held.
            dataSet.clear(false);
            pickStore.loadTraces(dataSet, column, min, max);
            // Geometry is attached with every numeric column and no samples; samples come only
            // after killed traces are dropped.
            attachHeaders(dataSet, true, false);
            int killedColumn = dataSet.getHeader().getColumnIndex("Trace", "Killed");
            // Any non-zero Trace.Killed counts as killed; sets without that column keep every
            // trace.
            if (!includeKilled && killedColumn >= 0)
                for (int i = dataSet.getTraceCount() - 1; i >= 0; i--)
                    if (dataSet.getTrace(i).getHeader().getDouble(killedColumn) != 0.0)
                        dataSet.removeTrace(i);
            if (loadData)
                loadSourceFiles(dataSet);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Loads count traces of the trace table from position first on, with their geometry as
     * loadShot gives it.
     */
    public void readTraces(DataSet dataSet, long first, int count, boolean loadData) {
        try {
            dataSet.clear(false);
            // first is a position in the trace table, not an id.
            pickStore.getSession().read(dataSet, first, count);
            attachHeaders(dataSet, true, false);
            if (loadData)
                loadSourceFiles(dataSet);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Loads the first count traces listed by their position in the trace table, with their
     * geometry as loadShot gives it.
     */
    public void loadTraces(DataSet dataSet, long[] traceIndexes, int count, boolean loadData) {
        try {
            dataSet.clear(false);
            // One read per position, in the order given; only the first count entries of
            // traceIndexes are used.
            for (int i = 0; i < count; i++)
                pickStore.getSession().read(dataSet, traceIndexes[i], 1);
            attachHeaders(dataSet, true, false);
            if (loadData)
                loadSourceFiles(dataSet);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Reads the samples of the set's traces from the project's seismic files, each file given
     * its own file id, in FileID then IndexInFile order.
     */
    protected void loadSourceFiles(DataSet dataSet) {
        try {
            // With no file list but a Traces.bin in the folder, samples come from the project's
            // own store instead.
            if (fileList.isEmpty() && new File(projectPath, "Traces.bin").isFile()) {
                readTraceSamples(dataSet);
                return;
            }
            // Sorted by file and position in file before each reader takes its own file's traces.
            dataSet.sort(0, "Trace", "FileID", "Trace", "IndexInFile");
            for (FileEntry fe : fileList)
                if (fe.seismicFile != null)
                    fe.seismicFile.readTraces(dataSet, fe.fileId);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Reads the samples of the set's traces from the project's Traces.bin, which the import writes
     * when it keeps the seismic in the project: one record per trace-table row (Trace.TraceIndex),
     * a scale factor and 16-bit samples (sample = value / factor) in a compressed project
     * (HasCompressed), floats otherwise.
     */
    protected void readTraceSamples(DataSet dataSet) throws Exception {
        // The layout comes from the description's HasCompressed, not from the file itself.
        boolean compressed = description.getBoolean("HasCompressed", false);
        int index = dataSet.getHeader().getColumnIndex("Trace", "TraceIndex");
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(new File(projectPath, "Traces.bin"), "r")) {
            // Records have fixed size, the file length over the trace-table rows: 1000 rows in 4
            // 004 000 bytes give 4004-byte records, holding 1001 floats, or 2000 shorts after a
            // 4-byte factor when compressed. max(1, ...) keeps an empty table from dividing by
            // zero.
            long recordSize = in.length() / Math.max(1, pickStore.getRowCount());
            int n = (int) (compressed ? (recordSize - 4) / 2 : recordSize / 4);
            byte[] record = new byte[(int) recordSize];
            for (int i = 0; index >= 0 && i < dataSet.getTraceCount(); i++) {
                // The record starts at TraceIndex times the record size.
                in.seek(dataSet.getTrace(i).getHeader().getLong(index) * recordSize);
                in.readFully(record);
                java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(record);
                // ByteBuffer reads big-endian by default, so the factor and samples are taken in
                // that byte order.
                float factor = compressed ? buffer.getFloat() : 1.0f;
                float[] samples = new float[n];
                // Compressed samples are divided by the factor: 100 turns a stored 1234 into
                // 12.34.
                for (int k = 0; k < n; k++)
                    samples[k] = compressed ? buffer.getShort() / factor : buffer.getFloat();
                dataSet.getTrace(i).setSamples(samples, n);
            }
        }
    }

    /**
     * Drops the trace table, as before its folder is written anew (the CSV restore).
     */
    public void closeTraceTable() {
        pickStore = null;
    }

    /**
     * Opens the project's trace table again.
     */
    public void openTraceTable() {
        try {
            pickStore = new PickDataStore(projectPath + "/TraceTable");
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Moves a shot (by ShotID) to a new easting and northing, in the database and the table.
     */
    public void moveShot(int shotId, double easting, double northing) {
        // Database and table change before the event, so listeners read the new position.
        moveStation("Shot", shotTable, shotFilter, shotId, easting, northing);
        Broadcaster.broadcast(Broadcaster.BroadcastEvent.ShotGeometryChanged, this, shotId);
    }

    /**
     * Moves a receiver (by ReceiverID) to a new easting and northing.
     */
    public void moveReceiver(int receiverId, double easting, double northing) {
        moveStation("Receiver", receiverTable, receiverFilter, receiverId, easting, northing);
        Broadcaster.broadcast(Broadcaster.BroadcastEvent.ReceiverGeometryChanged, this, receiverId);
    }

    protected void moveStation(String tableName, DataTable table, IdFilter filter, int id, double easting, double northing) {
        try {
            database.updateDoubleRow(tableName, "Easting", id, easting);
            database.updateDoubleRow(tableName, "Northing", id, northing);
            // An id missing from the index is still written to the database; only the in-memory
            // table skips it.
            if (filter.contains(id)) {
                int row = filter.getRow(id);
                table.setDouble(row, table.getColumnIndex("Easting"), easting);
                table.setDouble(row, table.getColumnIndex("Northing"), northing);
            }
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Kills or revives a shot (by ShotID).
     */
    public void setShotKilled(int shotId, boolean killed) {
        setKilled("Shot", shotTable, shotFilter, shotId, killed);
        Broadcaster.broadcast(Broadcaster.BroadcastEvent.ShotKilled, this, shotId);
    }

    /**
     * Kills or revives a receiver (by ReceiverID).
     */
    public void setReceiverKilled(int receiverId, boolean killed) {
        setKilled("Receiver", receiverTable, receiverFilter, receiverId, killed);
        Broadcaster.broadcast(Broadcaster.BroadcastEvent.ReceiverKilled, this, receiverId);
    }

    protected void setKilled(String tableName, DataTable table, IdFilter filter, int id, boolean killed) {
        // The id column is the table name plus ID, so Shot gives ShotID; the statement closes when
        // the block ends.
        try (java.sql.PreparedStatement st = database.getConnection().prepareStatement("UPDATE " + tableName + " SET Killed = ? WHERE " + tableName + "ID = ?")) {
            st.setBoolean(1, killed);
            st.setInt(2, id);
            st.executeUpdate();
            if (filter.contains(id))
                table.setBoolean(filter.getRow(id), table.getColumnIndex("Killed"), killed);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Adds the column to the Shot table with value in every row, unless it is there already.
     */
    public void ensureShotColumn(String columnName, double value) {
        ensureColumn("Shot", columnName, value);
    }

    public void ensureReceiverColumn(String columnName, double value) {
        ensureColumn("Receiver", columnName, value);
    }

    protected void ensureColumn(String tableName, String columnName, double value) {
        try {
            if (!database.hasColumn(tableName, columnName))
                database.setDoubleColumn(tableName, columnName, value);
            // Reloads even when the column already existed, so the tables match the database.
            reloadTables();
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Sets the column of every shot to value, adding the column when missing.
     */
    public void setShotColumnValue(String columnName, double value) {
        setColumnValue("Shot", columnName, value);
    }

    public void setReceiverColumnValue(String columnName, double value) {
        setColumnValue("Receiver", columnName, value);
    }

    protected void setColumnValue(String tableName, String columnName, double value) {
        try {
            // The column is added as Double if missing; the UPDATE then sets every row.
            database.addColumnIfMissing(tableName, columnName, com.PecosCore.Data.DataType.Double);
            try (java.sql.PreparedStatement st = database.getConnection().prepareStatement("UPDATE " + tableName + " SET " + columnName + " = ?")) {
                st.setDouble(1, value);
                st.executeUpdate();
            }
            reloadTables();
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * The mean of the column over the live shots and receivers that have it.
     */
    public double averageDouble(String columnName) {
        double sum = 0.0;
        int count = 0;
        for (DataTable t : new DataTable[] { shotTable, receiverTable }) {
            int column = t.getColumnIndex(columnName);
            if (column < 0)
                continue;
            int killedColumn = t.getColumnIndex("Killed");
            for (int row = 0; row < t.getRowCount(); row++) {
                // Killed rows are skipped only where the table has a Killed column.
                if (killedColumn >= 0 && t.getBoolean(row, killedColumn))
                    continue;
                sum += t.getDouble(row, column);
                count++;
            }
        }
        // With no contributing rows the result is 0, not NaN.
        return count > 0 ? sum / count : 0.0;
    }

    /**
     * Writes every column of the shot and receiver tables back to the open version's database.
     */
    public void saveTables() {
        try {
            // The id column, ShotID or ReceiverID, is never written back.
            for (DataTable t : new DataTable[] { shotTable, receiverTable })
                for (String name : t.getColumnNames())
                    if (!name.equals(t.getName() + "ID"))
                        database.saveColumn(t, name);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    protected GliLocations gliLocations = new GliLocations();

    public GliLocations getGliLocations() {
        return gliLocations;
    }

    /**
     * The folder of the open version.
     */
    public String getVersionDirectory() {
        return getVersionsPath() + "/" + versionName;
    }

    /**
     * How many times the project had been opened before, counting this opening: 1 when it is
     * new.
     */
    public int getRunCount() {
        return runCount;
    }

    /**
     * True when the project came from the named origin (SEGY, GLI, MERGE, ...).
     */
    public boolean hasOrigin(String origin) {
        return description.getString("Origin", "").equalsIgnoreCase(origin);
    }

    public void setUnitsFeet() {
        description.setString("Units", "Feet");
        saveProjectSettings();
    }

    public void setUnitsMeters() {
        description.setString("Units", "Meters");
        saveProjectSettings();
    }

    /**
     * Queues an export of the trace table to CSV and its import back, both named Backup, in place
     * of the queue, and runs them.
     */
    public void backupTraceTable() {
        try {
            Action_ExportTraceTableToCSV export = new Action_ExportTraceTableToCSV();
            export.parameters.setString("Name", "Backup");
            Action_ImportTraceTableFromCSV reimport = new Action_ImportTraceTableFromCSV();
            reimport.parameters.setString("Name", "Backup");
            // Export is queued before the import, so the import reads the file the export has just
            // written.
            actionSequence.clearActions();
            actionSequence.addAction(export);
            actionSequence.addAction(reimport);
            runActions();
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /** Set from the geometry correction window: whether moving stations updates the branches. */
    public boolean updateBranch = false;

    /** Whether the static corrections rebuild their model on every iteration. */
    public boolean rebuildModel = false;

    /** Developer option of the test menu: gathers are made synthetic. */
    public boolean syntheticGathers = false;

    /**
     * Holds the windows' updates back until endUpdate.
     */
    public void beginUpdate() {
        // A global flag in AppContext, so it holds back updates for every project instance.
        AppContext.updatesSuspended = true;
    }

    public void endUpdate() {
        AppContext.updatesSuspended = false;
        // Clearing the flag is followed by one ColumnsModified event.
        notifyDataChanged();
    }

    protected RecordStore recordStore;

    /**
     * The pick records of the project, read from RecordStore.dat on first use.
     */
    public RecordStore getRecordStore() {
        if (recordStore == null) {
            recordStore = new RecordStore();
            // The store is kept even when no file exists yet; saveRecordStore writes to the same
            // path.
            if (new File(projectPath + "/RecordStore.dat").isFile())
                recordStore.load(projectPath + "/RecordStore.dat");
        }
        return recordStore;
    }

    /**
     * Writes the pick records to the project folder, where getRecordStore reads them.
     */
    public void saveRecordStore() {
        getRecordStore().save(projectPath + "/RecordStore.dat");
    }

    public int getSolutionCount() {
        // Solutions are the sorted version names; each call lists the folder again, so indexes
        // shift when versions are added.
        return listVersions().size();
    }

    public String getSolutionName(int i) {
        return listVersions().get(i);
    }

    public int findSolutionIndex(String solutionName) {
        return listVersions().indexOf(solutionName);
    }

    /**
     * The Shot table of the version at solutionIndex.
     */
    public DataTable getShotTable(int solutionIndex) {
        try {
            return getDatabase(getSolutionName(solutionIndex)).queryTable("Shot", "SELECT * FROM Shot", 0);
        } catch (Exception e) { ErrorLogger.log(e); }
        return null;
    }

    /**
     * The Receiver table of the version at solutionIndex.
     */
    public DataTable getStationTable(int solutionIndex) {
        try {
            return getDatabase(getSolutionName(solutionIndex)).queryTable("Receiver", "SELECT * FROM Receiver", 0);
        } catch (Exception e) { ErrorLogger.log(e); }
        return null;
    }

    public DataTable getShotDatabase() {
        return shotTable;
    }

    public DataTable getStationDatabase() {
        return receiverTable;
    }

    /**
     * Makes a new version holding a copy of the open version's geometry database.
     */
    public int createSolution(String solutionName) throws Exception {
        File folder = new File(getVersionsPath(), solutionName);
        folder.mkdirs();
        // Files.copy without options throws when the target exists, so an existing version name
        // fails; the index is -1 if the name isn't found.
        java.nio.file.Files.copy(new File(getVersionDirectory(), "geometry.db").toPath(), new File(folder, "geometry.db").toPath());
        return findSolutionIndex(solutionName);
    }

    /**
     * Writes the named columns of a solution table back to that version's database.
     */
    public void updateSolutionNames(DataTable solution, String techniqueName, java.util.List<String> names) throws Exception {
        Database db = getDatabase(techniqueName);
        for (String name : names)
            db.saveColumn(solution, name);
        // Only the open version has in-memory tables to refresh.
        if (techniqueName.equals(versionName))
            reloadTables();
    }

    /**
     * Reverses the polarity of a shot (by ShotID): its Polarity column, 1 until flipped, changes
     * sign.
     */
    public void flipShotPolarity(int shotId) {
        flipStationPolarity("Shot", shotId);
        Broadcaster.broadcast(Broadcaster.BroadcastEvent.ShotPolarityFlipped, this, shotId);
    }

    public void flipReceiverPolarity(int receiverId) {
        flipStationPolarity("Receiver", receiverId);
        Broadcaster.broadcast(Broadcaster.BroadcastEvent.ReceiverPolarityFlipped, this, receiverId);
    }

    /**
     * True once a shot or receiver polarity has been flipped, so the tables hold a Polarity
     * column.
     */
    public boolean isPolarityEnabled() {
        return (shotTable != null && shotTable.hasColumn("Polarity")) || (receiverTable != null && receiverTable.hasColumn("Polarity"));
    }

    protected void flipStationPolarity(String tableName, int id) {
        try {
            // The column is added with 1 in every row, so the first flip gives -1.
            if (!database.hasColumn(tableName, "Polarity"))
                database.setDoubleColumn(tableName, "Polarity", 1.0);
            // The sign changes in SQL, so flipping twice brings back the starting value.
            try (java.sql.PreparedStatement st = database.getConnection().prepareStatement("UPDATE " + tableName + " SET Polarity = -Polarity WHERE " + tableName + "ID = ?")) {
                st.setInt(1, id);
                st.executeUpdate();
            }
            reloadTables();
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Reverses the polarity of the traces at these positions of the trace table.
     */
    public void flipTracePolarity(long[] traceIndexes) {
        try {
            PickDataStore.PickDataSession session = pickStore.getSession();
            int column = session.getColumnIndex("Polarity");
            // A missing column is added and filled with 1 before the flip.
            if (column < 0) {
                column = session.addColumn("Polarity", com.PecosCore.Data.DataType.Float);
                session.fillColumn(column, 1.0f);
            }
            // Each listed trace changes sign; a position listed twice is flipped back.
            for (long index : traceIndexes)
                session.setFloat(index, column, -session.getFloat(index, column));
            session.save();
            Broadcaster.broadcast(Broadcaster.BroadcastEvent.TracePolarityFlipped, this, traceIndexes);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /** The color range the color scales share, stored from one scale and copied to others. */
    public double colorRangeMin;
    public double colorRangeMax;
    public boolean rangeValid = false;

    public void toggleShotKilled(int shotId) {
        int killedColumn = shotTable.getColumnIndex("Killed");
        // Unknown ids are ignored; the new state is the opposite of the table's Killed value.
        if (shotFilter.contains(shotId))
            setShotKilled(shotId, !shotTable.getBoolean(shotFilter.getRow(shotId), killedColumn));
    }

    public void toggleReceiverKilled(int receiverId) {
        int killedColumn = receiverTable.getColumnIndex("Killed");
        if (receiverFilter.contains(receiverId))
            setReceiverKilled(receiverId, !receiverTable.getBoolean(receiverFilter.getRow(receiverId), killedColumn));
    }

    /**
     * Sets one value of the Shot or Receiver table, for the row with this id, in the database
     * and the table. False when the table is neither or the write fails.
     */
    public boolean setHeaderValue(String tableName, int id, String columnName, double value) {
        try {
            // Names match either case; the database update uses the table's own name.
            DataTable table = tableName.equalsIgnoreCase("Shot") ? shotTable : tableName.equalsIgnoreCase("Receiver") ? receiverTable : null;
            if (table == null)
                return false;
            IdFilter filter = table == shotTable ? shotFilter : receiverFilter;
            database.updateDoubleRow(table.getName(), columnName, id, value);
            if (filter.contains(id))
                table.setDouble(filter.getRow(id), table.getColumnIndex(columnName), value);
            return true;
        } catch (Exception e) { ErrorLogger.log(e); }
        return false;
    }

    /**
     * Makes the shot (by ShotID) the selected one of every window.
     */
    public void selectShot(int shotId) {
        Broadcaster.selectShot(this, shotId);
    }

    public void selectReceiver(int receiverId) {
        Broadcaster.selectReceiver(this, receiverId);
    }

    public boolean hasTomoModel() {
        return tomoModel != null;
    }

    /**
     * Kills the traces at these positions of the trace table.
     */
    public void killTraces(long[] traceIndexes) {
        try {
            PickDataStore.PickDataSession session = pickStore.getSession();
            int column = session.getColumnIndex("Killed");
            // Unlike Polarity, the Killed column is not added here when missing; the value set is
            // 1.
            for (long index : traceIndexes)
                session.setInt(index, column, 1);
            session.save();
            notifyDataChanged();
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /** The options of the input data sequence, kept in the project description. */
    public boolean isInputDataSequenceOn() {
        return description.getBoolean("InputDataSequence", false);
    }

    public void setInputDataSequenceOn(boolean on) {
        description.setBoolean("InputDataSequence", on);
        saveProjectSettings();
    }

    public boolean isOffsetFilterOn() {
        return description.getBoolean("OffsetFilter", false);
    }

    public void setOffsetFilterOn(boolean on) {
        description.setBoolean("OffsetFilter", on);
        saveProjectSettings();
    }

    public double getOffsetMinimum() {
        return description.getDouble("OffsetMinimum", 0.0);
    }

    public void setOffsetMinimum(double offset) {
        setSetting("OffsetMinimum", offset);
    }

    public double getOffsetMaximum() {
        // Without its own value the maximum falls back to MaxOffset, then to 0.
        return description.getDouble("OffsetMaximum", description.getDouble("MaxOffset", 0.0));
    }

    public void setOffsetMaximum(double offset) {
        setSetting("OffsetMaximum", offset);
    }

    public boolean isAgcOn() {
        return description.getBoolean("Agc", false);
    }

    public void setAgcOn(boolean on) {
        description.setBoolean("Agc", on);
        saveProjectSettings();
    }

    public double getTimeWindowStart() {
        return description.getDouble("TimeWindowStart", 0.0);
    }

    public void setTimeWindowStart(double value) {
        setSetting("TimeWindowStart", value);
    }

    public double getTimeWindowEnd() {
        return description.getDouble("TimeWindowEnd", 0.0);
    }

    public void setTimeWindowEnd(double value) {
        setSetting("TimeWindowEnd", value);
    }

    /**
     * Shared by the numeric setters: set the value, then save the description.
     */
    protected void setSetting(String key, double value) {
        description.setDouble(key, value);
        saveProjectSettings();
    }

    /**
     * Copies the geometry of each trace's shot and receiver (found by Trace.ShotID and
     * Trace.ReceiverID) into its headers, as Shot.* and Receiver.* columns: every numeric column
     * with allColumns, else Easting, Northing and Elevation, and Trace.Offset from them (the profile
     * gathers' moveout and offset bins read it). With loadData the samples are read too.
     */
    public void attachHeaders(DataSet dataSet, boolean allColumns, boolean loadData) {
        try {
            // Shot and receiver headers first, since computeOffsets needs their Easting and
            // Northing.
            attachTable(dataSet, shotTable, shotFilter, "ShotID", allColumns);
            attachTable(dataSet, receiverTable, receiverFilter, "ReceiverID", allColumns);
            computeOffsets(dataSet);
            if (loadData)
                loadSourceFiles(dataSet);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    protected void attachTable(DataSet dataSet, DataTable table, IdFilter filter, String idName, boolean allColumns) {
        int idColumn = dataSet.getHeader().getColumnIndex("Trace", idName);
        if (idColumn < 0)
            return;
        for (int c = 0; c < table.getColumnCount(); c++) {
            String name = table.getColumnName(c);
            // Text columns are skipped; only numeric values go into the headers.
            if (table.getColumnType(c) == com.PecosCore.Data.DataType.Text)
                continue;
            if (!allColumns && !name.equals("Easting") && !name.equals("Northing") && !name.equals("Elevation"))
                continue;
            // The header group is the table's name, giving columns such as Shot.Easting and
            // Receiver.Easting.
            int k = dataSet.getHeader().addColumn(table.getName(), name, table.getColumnType(c));
            for (int i = 0; i < dataSet.getTraceCount(); i++) {
                // Traces whose id isn't in the table are left as they are.
                int id = dataSet.getTrace(i).getHeader().getInt(idColumn);
                if (filter.contains(id))
                    dataSet.getTrace(i).getHeader().setDouble(k, table.getDouble(filter.getRow(id), c));
            }
        }
    }

    /**
     * Sets Trace.Offset of each trace to the distance between its shot and receiver, and
     * Trace.Azimuth to the direction from shot to receiver (radians from east, as the delay-time
     * trace table gives it); the set needs their Easting and Northing (attachHeaders). Without them
     * neither is added.
     */
    public void computeOffsets(DataSet dataSet) {
        com.PecosCore.dataset.TraceHeader h = dataSet.getHeader();
        int se = h.getColumnIndex("Shot", "Easting"), sn = h.getColumnIndex("Shot", "Northing");
        int re = h.getColumnIndex("Receiver", "Easting"), rn = h.getColumnIndex("Receiver", "Northing");
        if (se < 0 || sn < 0 || re < 0 || rn < 0)
            return;
        int offset = h.addColumn("Trace", "Offset", com.PecosCore.Data.DataType.Double);
        int azimuth = h.addColumn("Trace", "Azimuth", com.PecosCore.Data.DataType.Double);
        for (int i = 0; i < dataSet.getTraceCount(); i++) {
            com.PecosCore.Data.DataRow r = dataSet.getTrace(i).getHeader();
            // Shot at (0,0) and receiver at (300,400) give offset 500 and azimuth atan2(400, 300)
            // = 0.927 rad.
            r.setDouble(offset, Math.hypot(r.getDouble(re) - r.getDouble(se), r.getDouble(rn) - r.getDouble(sn)));
            r.setDouble(azimuth, Math.atan2(r.getDouble(rn) - r.getDouble(sn), r.getDouble(re) - r.getDouble(se)));
        }
    }

    protected CmpGrid sparseGathers = new CmpGrid();

    /**
     * The sparse CMP gathers of the session, filled by the sparse gather action.
     */
    public CmpGrid getSparseGathers() {
        return sparseGathers;
    }

    protected BranchPickCollections pickCollections;

    /**
     * The branch picks collected around map locations for the open version, kept in its
     * BranchPicks.dat and read on first use.
     */
    public BranchPickCollections getPickCollections() {
        try {
            if (pickCollections == null) {
                pickCollections = new BranchPickCollections(getVersionDirectory() + "/BranchPicks.dat");
                pickCollections.load();
            }
        } catch (Exception e) { ErrorLogger.log(e); }
        return pickCollections;
    }

    protected OffsetGrid offsetGrid;

    /**
     * Sets up the offset grid of the interactive moveout trend: spatial bins of gridSpacing,
     * offsets up to maxOffset in bins of offsetBinSize.
     */
    public void setInteractiveTrendParameters(double gridSpacing, double maxOffset, double offsetBinSize) {
        offsetGrid = new OffsetGrid(gridSpacing, maxOffset, offsetBinSize);
    }

    public OffsetGrid getOffsetGrid() {
        return offsetGrid;
    }

    /**
     * Shifts the gather's traces by the moveout trend (Trace.IMTREND), once one is prepared.
     */
    public void applyCorrections(DataSet dataSet) throws Exception {
        if (offsetGrid != null)
            offsetGrid.applyCorrections(dataSet, false);
    }

    /**
     * The names of the uphole surveys: the tables of the project's Uphole/uphole.db.
     */
    public ArrayList<String> listUpholeSurveys() {
        try {
            // The uphole database is opened just for the list and closed after it.
            Database db = DatabaseHelper.open(getDatabaseSettings(), false, getFolder("Uphole") + "/uphole.db");
            ArrayList<String> names = db.getTableNames();
            db.close();
            return names;
        } catch (Exception e) { ErrorLogger.log(e); }
        return new ArrayList<String>();
    }

    /**
     * Sets the Flag column (0 to 4, added when missing) of a shot (by ShotID).
     */
    public void setShotFlag(int shotId, int flag) {
        setFlag("Shot", shotId, flag);
    }

    public void setReceiverFlag(int receiverId, int flag) {
        setFlag("Receiver", receiverId, flag);
    }

    protected void setFlag(String tableName, int id, int flag) {
        try {
            // The tables are read again after the column is added, so setHeaderValue finds it in
            // the in-memory table.
            if (!database.hasColumn(tableName, "Flag")) {
                database.addColumnIfMissing(tableName, "Flag", com.PecosCore.Data.DataType.Int);
                reloadTables();
            }
            setHeaderValue(tableName, id, "Flag", flag);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Moves a shot (by ShotID) back to the coordinates it was imported with.
     */
    public void undoShotGeometry(int shotId) {
        if (shotFilter.contains(shotId)) {
            int row = shotFilter.getRow(shotId);
            // Reads InitialEasting and InitialNorthing, then moves through moveShot, which also
            // broadcasts.
            moveShot(shotId, shotTable.getDouble(row, shotTable.getColumnIndex("InitialEasting")), shotTable.getDouble(row, shotTable.getColumnIndex("InitialNorthing")));
        }
    }

    public void undoReceiverGeometry(int receiverId) {
        if (receiverFilter.contains(receiverId)) {
            int row = receiverFilter.getRow(receiverId);
            moveReceiver(receiverId, receiverTable.getDouble(row, receiverTable.getColumnIndex("InitialEasting")), receiverTable.getDouble(row, receiverTable.getColumnIndex("InitialNorthing")));
        }
    }

    /**
     * The imported table last picked from the project database (AppContext.selectedTableName),
     * read whole; null when none is picked.
     */
    public DataTable getImportTable() {
        try {
            String name = AppContext.getInstance().selectedTableName;
            if (name != null)
                return database.queryTable(name, "SELECT * FROM " + name, 0);
        } catch (Exception e) { ErrorLogger.log(e); }
        return null;
    }
    protected com.BrasaLin.Windows.Refraction.Database.DragToLocationDialog dragDialog;

    /**
     * Opens the drag dialog, made once and reused, on a shot (by ShotID) of the picks.
     */
    public void openSourceDragger(DataSet picks, int shotId) {
        // Made on first use; later calls reuse the same dialog for shots and receivers.
        if (dragDialog == null)
            dragDialog = new com.BrasaLin.Windows.Refraction.Database.DragToLocationDialog();
        dragDialog.showShot(picks, shotId);
    }

    public void openReceiverDragger(DataSet picks, int receiverId) {
        if (dragDialog == null)
            dragDialog = new com.BrasaLin.Windows.Refraction.Database.DragToLocationDialog();
        dragDialog.showReceiver(picks, receiverId);
    }

    protected DataTable projectTable;

    /**
     * Reads the Project table a merge writes (ProjectID and name of each merged project).
     */
    public void loadProjectTable() {
        try {
            projectTable = MemoryDataTable.load(projectPath, "Project");
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    public DataTable getProjectTable() {
        return projectTable;
    }

    protected boolean modified = false;

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * The units can change while a project is open for writing.
     */
    public boolean canChangeUnits() {
        return isOpen() && !readOnly;
    }

    protected boolean backupActive = false;

    public void setBackupActive(boolean active) {
        backupActive = active;
    }

    /**
     * Reads the trace table back from the backup backupTraceTable wrote (TraceTable_CSV/Backup.csv)
     * and opens it again; false when there is no backup or the restore fails.
     */
    public boolean restoreTraceTableFromBackup() {
        try {
            // Without the backup file nothing changes and false comes back.
            if (!new File(projectPath + "/TraceTable_CSV/Backup.csv").isFile())
                return false;
            Action_ImportTraceTableFromCSV reimport = new Action_ImportTraceTableFromCSV();
            reimport.parameters.setString("Name", "Backup");
            // Runs the import directly with a listener that ignores progress, rather than through
            // the queue.
            boolean restored = reimport.run2(new com.PecosCore.Windows.Shared.ProgressListener() {
                public void setProgress(double percent) { }
                public void setMessage(String text) { }
            });
            if (!restored)
                return false;
            // The store is opened again over the rewritten folder.
            pickStore = new PickDataStore(projectPath + "/TraceTable");
            return true;
        } catch (Exception e) { ErrorLogger.log(e); }
        return false;
    }

    /**
     * Loads the traces of one shot (by ShotID) that fall on one receiver line.
     */
    public void readShotLine(DataSet dataSet, int shotId, boolean loadData, int lineNumber) {
        try {
            // Samples are read only after the line filter, so other lines' traces are never read.
            loadShot(dataSet, shotId, false);
            int lineColumn = dataSet.getHeader().getColumnIndex("Receiver", "LineNumber");
            for (int i = dataSet.getTraceCount() - 1; i >= 0; i--)
                if (dataSet.getTrace(i).getHeader().getInt(lineColumn) != lineNumber)
                    dataSet.removeTrace(i);
            if (loadData)
                loadSourceFiles(dataSet);
        } catch (Exception e) { ErrorLogger.log(e); }
    }
    /**
     * Selects, in every window, the shot nearest the map point.
     */
    public void selectShotAt(Object caller, double easting, double northing) {
        // The selected id is read from the table's id field after the search; a negative result
        // selects nothing.
        if (shotTable.findNearest(easting, northing) >= 0)
            Broadcaster.selectShot(caller, shotTable.id);
    }

    public void selectReceiverAt(Object caller, double easting, double northing) {
        if (receiverTable.findNearest(easting, northing) >= 0)
            Broadcaster.selectReceiver(caller, receiverTable.id);
    }

    /**
     * A new, empty fold map grid over the survey grid.
     */
    public Grid3D getFoldGrid() {
        return newGrid3D();
    }

    /**
     * The geometry conflicts of the shot import (ShotConflicts.xml).
     */
    public com.PecosCore.collections.SpatialGrid<Integer> getShotGrid() {
        return loadConflicts("ShotConflicts.xml");
    }

    public com.PecosCore.collections.SpatialGrid<Integer> getReceiverGrid() {
        return loadConflicts("ReceiverConflicts.xml");
    }

    /**
     * Reads a conflict table the import wrote: one conflict per station, with an entry for each
     * column that arrived with another value. None when the file is missing.
     */
    protected com.PecosCore.collections.SpatialGrid<Integer> loadConflicts(String fileName) {
        com.PecosCore.collections.SpatialGrid<Integer> grid = new com.PecosCore.collections.SpatialGrid<Integer>();
        try {
            if (!new File(projectPath, fileName).isFile())
                return grid;
            DataTable table = DataTable.load(projectPath + "/" + fileName);
            com.PecosCore.Geometry.GeometryConflict conflict = null;
            for (int r = 0; r < table.getRowCount(); r++) {
                int id = table.getInt(r, 0);
                // A new conflict starts whenever the id differs from the previous row's, so rows
                // of one station land in one conflict only when they are adjacent.
                if (conflict == null || conflict.id != id) {
                    conflict = new com.PecosCore.Geometry.GeometryConflict();
                    conflict.id = id;
                    conflict.line = table.getInt(r, table.getColumnIndex("LineNumber"));
                    conflict.point = table.getInt(r, table.getColumnIndex("PointNumber"));
                    conflict.index = table.getInt(r, table.getColumnIndex("PointIndex"));
                    grid.getConflicts().add(conflict);
                }
                com.PecosCore.Geometry.GeometryConflict.Entry entry = new com.PecosCore.Geometry.GeometryConflict.Entry();
                entry.name = table.getString(r, table.getColumnIndex("Column"));
                entry.firstValue = table.getDouble(r, table.getColumnIndex("FirstValue"));
                conflict.entries.add(entry);
            }
        } catch (Exception e) { ErrorLogger.log(e); }
        return grid;
    }
    /**
     * Runs the action in place of the queue, as runAction does; the listener hears when the
     * queue has run.
     */
    public void runSequenceNotifying(ActionBase a, ActionList.ChangeListener2 listener) {
        try {
            // Earlier listeners are removed so only this one hears the run.
            actionSequence.clearListeners();
            actionSequence.addListener(listener);
            runAction(a);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Loads the shot (by ShotID) with its neighbours for the shot correlation picker: shotCount
     * consecutive ShotIDs centred on it (the shot alone when shotCount is below 2).
     */
    public void loadShotMixed(DataSet dataSet, int shotId, boolean loadData, int shotCount) {
        // shotId 100 with shotCount 5 loads 98 to 102; an even count of 4 loads 99 to 102.
        int first = shotId - (Math.max(1, shotCount) - 1) / 2;
        loadTraces(dataSet, "ShotID", first, first + Math.max(1, shotCount) - 1, loadData);
    }
    protected com.PecosCore.ensemble.processing.EnsembleSource sequenceModel;

    /**
     * The input data sequence, kept in GuiOptions/InputSequence.xml and read on first use.
     */
    public com.PecosCore.ensemble.processing.EnsembleSource getSequenceModel() {
        if (sequenceModel == null) {
            // Read from the file only when it exists; otherwise the new sequence stays as made.
            sequenceModel = new com.PecosCore.ensemble.processing.EnsembleSource(com.PecosCore.ensemble.processing.EnsembleSource.RunMode.Processing);
            if (new File(getGuiOptionsPath() + "/InputSequence.xml").isFile())
                com.BrasaLin.Ensemble.Worker.EnsembleWorkerSequenceIO.loadSequence(sequenceModel, getGuiOptionsPath() + "/InputSequence.xml");
        }
        return sequenceModel;
    }

    /**
     * Saves the input data sequence as edited and sets its workers on this project.
     */
    public void resetInputDataSequence() {
        try {
            getSequenceModel().setProject(this);
            // Saved to the same file getSequenceModel reads.
            com.BrasaLin.Ensemble.Worker.EnsembleWorkerSequenceIO.saveSequence(sequenceModel, getGuiOptionsPath() + "/InputSequence.xml");
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * The display setting of the project: points filled opaque.
     */
    public boolean isOpaqueDisplay() {
        return description.getBoolean("OpaqueDisplay", false);
    }

    /**
     * Keeps the pick event of the picker key bindings in the project description.
     */
    public void savePickEventSetting() {
        description.setString("PickEvent", PickerKeyBindings.getInstance().getPickType().name());
        saveProjectSettings();
    }
    /**
     * Sets Trace.Offset of each trace (computeOffsets) and sorts the set by it.
     */
    public void sortByOffset(DataSet dataSet) {
        computeOffsets(dataSet);
        // Offsets are computed first so the sort key is current.
        dataSet.sort(0, "Trace", "Offset");
    }
    protected com.BrasaLin.grid3.ProfileSet profileSet;

    /**
     * The stack profile lines, one per folder under the project's Profiles folder, read on first
     * use.
     */
    public com.BrasaLin.grid3.ProfileSet getProfileSet() {
        // Made again when the Profiles folder differs, as after another project opens.
        if (profileSet == null || !getFolder("Profiles").equals(profileSet.getFolder()))
            profileSet = new com.BrasaLin.grid3.ProfileSet(getFolder("Profiles"));
        return profileSet;
    }

    /**
     * The most samples a trace of the project's seismic files holds; 0 with none.
     */
    public int getSampleCount() {
        int count = 0;
        // Entries without a reader are skipped.
        for (FileEntry fe : fileList)
            if (fe.seismicFile != null)
                count = Math.max(count, fe.seismicFile.getSampleCount());
        return count;
    }
    /**
     * Deletes the bin sort (Inline, Crossline) the merge sort wrote.
     */
    public void removeBinSort() {
        try {
            com.PecosCore.util.FileUtils.deleteDirectory(projectPath + "/Sort_Inline_Crossline");
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Deletes the receiver sort (ReceiverID) the merge sort wrote.
     */
    public void removeReceiverSort() {
        try {
            com.PecosCore.util.FileUtils.deleteDirectory(projectPath + "/Sort_ReceiverID");
        } catch (Exception e) { ErrorLogger.log(e); }
    }
    protected com.BrasaLin.refraction.ProfileLocationLayer weatheringProfiles;

    /**
     * The weathering velocity locations of the open version, kept in its WeatheringProfiles.xml
     * and read on first use.
     */
    public com.BrasaLin.refraction.ProfileLocationLayer getWeatheringProfiles() {
        String fileName = getVersionDirectory() + "/WeatheringProfiles.xml";
        // Made again when the version changes, since the file name holds the version folder.
        if (weatheringProfiles == null || !fileName.equals(weatheringProfiles.getFileName())) {
            weatheringProfiles = new com.BrasaLin.refraction.ProfileLocationLayer();
            weatheringProfiles.setFileName(fileName);
        }
        return weatheringProfiles;
    }

    /**
     * Scans the pick columns (FBP_*) of the trace table and shows, for each, how many traces are
     * picked and how many of those picks sit on killed traces.
     */
    public void reportPickMismatches() {
        if (pickStore == null)
            return;
        PickDataStore.PickDataSession session = pickStore.getSession();
        int killedColumn = session.getColumnIndex("Killed");
        StringBuilder report = new StringBuilder();
        for (String name : session.getColumnNames("FBP_")) {
            int column = session.getColumnIndex(name), picked = 0, mismatched = 0;
            // A pick counts when it is above 0.
            for (long row = 0; row < session.getRowCount(); row++)
                if (session.getDouble(row, column) > 0) {
                    picked++;
                    if (killedColumn >= 0 && session.getDouble(row, killedColumn) != 0.0)
                        mismatched++;
                }
            report.append(String.format("%s: %d picks, %d on killed traces%n", name, picked, mismatched));
        }
        javax.swing.JOptionPane.showMessageDialog(null, report.toString(), "Scan picks", javax.swing.JOptionPane.INFORMATION_MESSAGE);
    }
    /**
     * Loads one shot (by ShotID) and keeps every step-th trace from position first to last whose
     * offset lies between minOffset and maxOffset.
     */
    public void readShotSubset(int shotId, DataSet dataSet, int first, int last, double step, double minOffset, double maxOffset) {
        try {
            loadShot(dataSet, shotId, true);
            // The offset filter runs first; first, last and step then index the remaining traces.
            dataSet.filterByHeader("Trace", "Offset", minOffset, maxOffset);
            java.util.ArrayList<com.PecosCore.ensemble.Trace> kept = new java.util.ArrayList<com.PecosCore.ensemble.Trace>();
            // step 4.6 rounds to 5, so first 2 and last 20 keep positions 2, 7, 12 and 17.
            int stride = Math.max(1, (int) Math.round(step));
            for (int i = Math.max(0, first); i <= Math.min(last, dataSet.getTraceCount() - 1); i += stride)
                kept.add(dataSet.getTrace(i));
            // The trace list is replaced in place with the kept traces.
            dataSet.getTraces().clear();
            dataSet.getTraces().addAll(kept);
        } catch (Exception e) { ErrorLogger.log(e); }
    }
    protected com.BrasaLin.curve.CurveModel upholeCurves = new com.BrasaLin.curve.CurveModel();

    /**
     * The uphole stations and their mean curves that the uphole window imports and edits.
     */
    public com.BrasaLin.curve.CurveModel getUpholeCurves() {
        return upholeCurves;
    }

    /**
     * The file the uphole window keeps the imported stations in, with their elevations.
     */
    public String getUpholeCurvesPath() {
        return getFolder("Uphole") + "/UpholeStations.txt";
    }

    /**
     * Gives the set's traces their delay-time branches again: with assign the Trace.Branch_DelayTime
     * column, with update each trace's refractor.
     */
    public void refreshBranches(DataSet dataSet, boolean assign, boolean update) {
        if (assign)
            getDelayTimeModel().getBranches().assignTraceRefractors(dataSet, "Branch_DelayTime");
        if (update)
            getDelayTimeModel().getBranches().updateTraceBranches(dataSet);
    }

    /**
     * Moves the receiver pattern of one 2D shot (by ShotID) one station on: each of its traces
     * takes the next ReceiverID. The trace table is saved.
     */
    public void shiftPatternForward(int shotId) {
        shiftPattern(shotId, 1);
    }

    /**
     * Moves the receiver pattern of one 2D shot one station back.
     */
    public void shiftPatternBack(int shotId) {
        shiftPattern(shotId, -1);
    }

    protected void shiftPattern(int shotId, int step) {
        try {
            PickDataStore.PickDataSession session = pickStore.getSession();
            int shotColumn = session.getColumnIndex("ShotID");
            int receiverColumn = session.getColumnIndex("ReceiverID");
            // Every row of the shot moves by step, so ReceiverID 201 becomes 202 with step 1; the
            // whole table is scanned.
            for (long row = 0; row < session.getRowCount(); row++)
                if (session.getInt(row, shotColumn) == shotId)
                    session.setInt(row, receiverColumn, session.getInt(row, receiverColumn) + step);
            session.save();
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * The trace numbers the trace table's traces hold within their shots, for traces added after
     * them.
     */
    public com.PecosCore.dictionary.TraceNumberDictionary getTraceNumberDictionary() {
        com.PecosCore.dictionary.TraceNumberDictionary dictionary = new com.PecosCore.dictionary.TraceNumberDictionary();
        if (pickStore != null) {
            PickDataStore.PickDataSession session = pickStore.getSession();
            int shotColumn = session.getColumnIndex("ShotID");
            for (long row = 0; shotColumn >= 0 && row < session.getRowCount(); row++)
                dictionary.next(session.getInt(row, shotColumn));
        }
        return dictionary;
    }

    /**
     * Opens, as the shared project, the project last chosen (the ProjectName setting), as the
     * project frame does.
     */
    public void initialize() {
        setActiveProject((String) AppContext.getInstance().settings.get("ProjectName"));
    }

    /**
     * The display setting of the project: the profile viewers show their header plot.
     */
    public boolean isAlternateLayout() {
        return description.getBoolean("AlternateLayout", false);
    }

    protected DataSet selection;

    /**
     * Keeps the gather selected on a map or in a profile as the project's selection.
     */
    public void setSelection(DataSet dataSet) {
        selection = dataSet;
    }

    /**
     * Applies the input options of the project (InputSequenceDialog) to a gather: the offset
     * limits, the azimuth limits (direction and acceptance angle, in radians) and the input
     * processing sequence, each when it is switched on. Offsets and azimuths are computed from the
     * Shot and Receiver Easting and Northing of the gather.
     */
    public void prepareEnsemble(DataSet dataSet) {
        try {
            computeOffsets(dataSet);
            // Offset filtering reads Trace.Offset, so computeOffsets runs first.
            if (isOffsetFilterOn())
                dataSet.filterByHeader("Trace", "Offset", getOffsetMinimum(), getOffsetMaximum());
            if (isAgcOn()) {
                com.PecosCore.dataset.TraceHeader h = dataSet.getHeader();
                int se = h.getColumnIndex("Shot", "Easting"), sn = h.getColumnIndex("Shot", "Northing");
                int re = h.getColumnIndex("Receiver", "Easting"), rn = h.getColumnIndex("Receiver", "Northing");
                int azimuth = h.addColumn("Trace", "Azimuth", com.PecosCore.Data.DataType.Double);
                for (int i = 0; i < dataSet.getTraceCount(); i++) {
                    com.PecosCore.Data.DataRow r = dataSet.getTrace(i).getHeader();
                    r.setDouble(azimuth, Math.atan2(r.getDouble(rn) - r.getDouble(sn), r.getDouble(re) - r.getDouble(se)));
                }
                com.PecosCore.Filters.AzimuthFilter filter = new com.PecosCore.Filters.AzimuthFilter();
                filter.configure(getTimeWindowStart() - getTimeWindowEnd(), 2 * getTimeWindowEnd(), false);
                dataSet.applyFilter(filter);
            }
            if (isInputDataSequenceOn()) {
                // The sequence may give a new set; its contents are copied into the caller's set
                // so the caller's reference still holds the result.
                DataSet processed = getSequenceModel().process(dataSet);
                if (processed != dataSet)
                    processed.copyTo(dataSet);
            }
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * The apparent velocities (Trace.Offset over the Trace.FBP_User pick, in ms) of the picked
     * traces of the gather last handed in; the picking sequences run between lowVelocity and
     * highVelocity. Both are 0, no limit, while no gather with picks is handed in.
     */
    public static class VelocityLimits {
        public double lowVelocity = 0.0;
        public double highVelocity = 0.0;

        public void setDataset(DataSet dataSet) {
            // Both limits are reset first, so a gather without picks leaves them at 0.
            clear(dataSet);
            int offsetColumn = dataSet.getHeader().getColumnIndex("Trace", "Offset");
            int pickColumn = dataSet.getHeader().getColumnIndex("Trace", "FBP_User");
            for (int i = 0; offsetColumn >= 0 && pickColumn >= 0 && i < dataSet.getTraceCount(); i++) {
                double pick = dataSet.getTrace(i).getHeader().getDouble(pickColumn);
                if (pick <= 0)
                    continue;
                // Offset in metres over the pick in ms, times 1000: 600 m at 300 ms gives 2000
                // m/s.
                double velocity = 1000.0 * Math.abs(dataSet.getTrace(i).getHeader().getDouble(offsetColumn)) / pick;
                // 0 stands for unset, so the first pick sets lowVelocity.
                lowVelocity = lowVelocity == 0.0 ? velocity : Math.min(lowVelocity, velocity);
                highVelocity = Math.max(highVelocity, velocity);
            }
        }

        public void clear(DataSet dataSet) {
            lowVelocity = 0.0;
            highVelocity = 0.0;
        }
    }

    protected VelocityLimits velocityLimits = new VelocityLimits();

    public VelocityLimits getVelocityModel() {
        return velocityLimits;
    }

    /**
     * Loads a shot (by ShotID) with digital array forming: each of its traces becomes the mean of
     * the traces of the shotCount shots centred on it whose ReceiverID lies within receiverCount / 2
     * of its own, whose receiver lies within maxDistance of its own and whose offset lies between
     * minOffset and maxOffset. With a moveout trend defined (getOffsetGrid) the traces are summed
     * aligned on it.
     */
    public void loadShotWithDaf(int shotId, DataSet dataSet, int shotCount, int receiverCount, double maxDistance, double minOffset, double maxOffset) {
        try {
            DataSet array = new DataSet();
            // The neighbouring shots form the pool, and the shot itself is loaded again as the
            // traces whose samples are replaced.
            loadShotMixed(array, shotId, true, shotCount);
            loadShot(dataSet, shotId, true);
            // Both sets get the same trend correction so their events line up before summing.
            for (DataSet d : new DataSet[] { array, dataSet })
                if (offsetGrid != null)
                    offsetGrid.applyCorrections(d, false);
            // Only the pool is offset-filtered; every trace of the shot keeps its place in the
            // output.
            array.filterByHeader("Trace", "Offset", minOffset, maxOffset);
            com.PecosCore.dataset.TraceHeader h = dataSet.getHeader();
            int id = h.getColumnIndex("Trace", "ReceiverID"), x = h.getColumnIndex("Receiver", "Easting"), y = h.getColumnIndex("Receiver", "Northing");
            int trend = h.getColumnIndex("Trace", "IMTREND");
            // One buffer per shot trace, sized to its samples and starting at zero.
            float[][] sums = new float[dataSet.getTraceCount()][];
            for (int i = 0; i < dataSet.getTraceCount(); i++) {
                com.PecosCore.Data.DataRow t = dataSet.getTrace(i).getHeader();
                sums[i] = new float[dataSet.getTrace(i).getSampleCount()];
                int count = 0;
                for (int j = 0; j < array.getTraceCount(); j++) {
                    // receiverCount / 2 is integer division: 5 and 4 both give 2, so pool traces
                    // with ReceiverID within 2 of the trace's own are used.
                    com.PecosCore.Data.DataRow u = array.getTrace(j).getHeader();
                    if (Math.abs(u.getInt(id) - t.getInt(id)) > receiverCount / 2 || Math.hypot(u.getDouble(x) - t.getDouble(x), u.getDouble(y) - t.getDouble(y)) > maxDistance)
                        continue;
                    float[] samples = array.getTrace(j).getData().getSamples();
                    // Start times are aligned by a whole-sample lag: a 10 ms difference at 2 ms
                    // sampling gives a lag of 5.
                    int lag = Math.round((dataSet.getTrace(i).getStartTime() - array.getTrace(j).getStartTime()) / array.getTrace(j).getSampleInterval());
                    // k stays inside both traces: from max(0, -lag) and while k + lag is still
                    // within the pool trace.
                    for (int k = Math.max(0, -lag); k < sums[i].length && k + lag < array.getTrace(j).getSampleCount(); k++)
                        sums[i][k] += samples[k + lag];
                    count++;
                }
                // With count 0 no division happens and the sums, all zero, are written as they
                // are.
                for (int k = 0; k < sums[i].length && count > 0; k++)
                    sums[i][k] /= count;
            }
            for (int i = 0; i < dataSet.getTraceCount(); i++) {
                if (sums[i].length > 0)
                    dataSet.getTrace(i).getData().setSamples(sums[i], sums[i].length);
                // Each trace is then shifted by its own IMTREND value where that column exists.
                if (trend >= 0)
                    dataSet.getTrace(i).getData().shift((float) dataSet.getTrace(i).getHeader().getDouble(trend));
            }
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Shifts every pick (the FBP_ columns of the trace table) of the project by shift ms, rounded
     * to the sample interval of its seismic files, and tells the windows.
     */
    public void applyDynamiteTimeShift(double shift) throws Exception {
        // The interval of the last SEG-Y entry wins; 1 when there is none.
        double interval = 1.0;
        for (FileEntry fe : fileList)
            if (fe.seismicFile instanceof SegyFile)
                interval = ((SegyFile) fe.seismicFile).getSampleInterval();
        // shift 7 at 2 ms interval: round(3.5) = 4, so 8 ms.
        float rounded = (float) (interval * Math.round(shift / interval));
        PickDataStore.PickDataSession session = pickStore.getSession();
        for (String name : session.getColumnNames("FBP_")) {
            int column = session.getColumnIndex(name);
            // Only positive picks move, so unpicked traces stay unpicked.
            for (long row = 0; row < session.getRowCount(); row++)
                if (session.getFloat(row, column) > 0)
                    session.setFloat(row, column, session.getFloat(row, column) + rounded);
        }
        session.save();
        Broadcaster.broadcastReloadAllGathers(this);
    }

    /**
     * What the import brought in: the header groups (Shot, Receiver, Trace, CDP, ...) of the
     * project's import map, the description's DictionaryFile.
     */
    public static class ImportInfo {
        protected ArrayList<String> importedTypes = new ArrayList<String>();

        public ArrayList<String> getImportedTypes() {
            return importedTypes;
        }
    }

    public ImportInfo getImportInfo() {
        ImportInfo info = new ImportInfo();
        com.PecosCore.io.segy.PreStackDictionary dictionary = new com.PecosCore.io.segy.PreStackDictionary();
        // The dictionary named by DictionaryFile is loaded; when load gives false the info stays
        // empty.
        if (dictionary.load(description.getString("DictionaryFile", "")))
            for (int i = 0; i < dictionary.getRowCount(); i++)
                if (!info.importedTypes.contains(dictionary.getEntry(i).group))
                    info.importedTypes.add(dictionary.getEntry(i).group);
        return info;
    }

    /**
     * The audit of the stacks: the gathers recorded before processing, appended as SEG-Y to
     * Audit/Audit.sgy under the project folder, which the first gather of a session starts anew.
     */
    public class Audit {
        protected Recorder recorder = new Recorder();

        public Recorder getRecorder() {
            return recorder;
        }
    }

    public class Recorder {
        protected com.PecosCore.io.segy.SegyWriter writer;

        public void record(DataSet gather) throws Exception {
            // Empty gathers are skipped and don't open the file.
            if (gather.getTraceCount() < 1)
                return;
            // The writer opens on the first gather and takes its sample count and interval, so
            // later gathers are written with those settings.
            if (writer == null) {
                writer = new com.PecosCore.io.segy.SegyWriter();
                writer.fileName = getFolder("Audit") + "/Audit.sgy";
                writer.sampleCount = gather.getTrace(0).getSampleCount();
                writer.sampleInterval = gather.getTrace(0).getSampleInterval();
                writer.setSurvey(description);
                writer.dictionary.load(description.getString("DictionaryFile", ""));
                writer.open();
            }
            writer.writeTraces(gather, false);
        }
    }

    protected Audit audit;

    public Audit getAudit() {
        // open clears the audit, so the next recorded gather opens a new writer and file.
        if (audit == null)
            audit = new Audit();
        return audit;
    }

    /**
     * Settings of the tomography models, kept as a section of the project description.
     */
    public class ModelSettings {
        protected final ParamFile section;

        protected ModelSettings(String name) {
            // Each call makes a new wrapper over the named section of the description in use at
            // the time.
            section = description.getSection(name);
        }

        /**
         * Takes every value of the other settings, and saves the description.
         */
        public void copyFrom(ModelSettings other) {
            // Every name is copied as a string; names found only in this section stay.
            for (String name : other.section.getNames())
                section.setString(name, other.section.getString(name));
            saveProjectSettings();
        }
    }

    /**
     * The settings the project's models are built with.
     */
    public ModelSettings getModelSettings() {
        return new ModelSettings("ModelSettings");
    }

    /**
     * The settings of the model being edited in the interactive model window.
     */
    public ModelSettings getActiveModelSettings() {
        return new ModelSettings("ActiveModelSettings");
    }
}
