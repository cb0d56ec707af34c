package com.BrasaLin.survey;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.grid.Grid;
import com.PecosCore.index.IdFilter;
import com.PecosCore.io.SeismicReader;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.ActionRunner;
import com.BrasaLin.Windows.Action.ActionSequence_InternalWidget;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.grid2.GridDefinition2;
import com.BrasaLin.grid2.GridDefinition2D;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The open refraction project: the folder <projects path>/<name>.xtref with its description
 * (ProjectDescription.xml), its versions (Versions/<version>/geometry.db), the shot and receiver
 * tables of the open version, the trace and pick store, the grid, the polygon and the queue of
 * actions. One instance is shared through getInstance(); other instances open a project read only.
 */
public class RefractionProject {
    /**
     * One seismic file of the project, as listed in its FileList table.
     */
    public static class FileEntry {
        public String name;
        public String directory;
        public String path;
        public int fileId;
        public SeismicReader seismicFile;
    }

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
        return null;
    }

    protected String projectName = null;
    protected String projectPath = null;
    protected String versionName = "Default";
    protected boolean readOnly = false;
    protected ParamFile description = new ParamFile();
    protected Database database;
    protected DataTable shotTable;
    protected DataTable receiverTable;
    protected IdFilter shotFilter;
    protected IdFilter receiverFilter;
    protected ArrayList<FileEntry> fileList = new ArrayList<FileEntry>();
    protected PickDataStore pickStore;
    protected ExclusionPolygon polygon = new ExclusionPolygon();
    protected Grid grid = new Grid();
    protected GridDefinition2 gridDefinition = new GridDefinition2D();
    protected ActionList actionSequence = new ActionList();
    protected boolean sequenceMode = true;
    protected VolumeSource currentVolume = VolumeSource.Geometry;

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
            String name = new File(path).getName();
            if (name.endsWith(".xtref"))
                name = name.substring(0, name.length() - ".xtref".length());
            open(path, name);
        } catch (Exception e) {
            ErrorLogger.log(e);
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
        if (!new File(path).isDirectory())
            throw new Exception("Project path does not exist: " + path);
        closeDatabase();
        projectName = name;
        projectPath = path;
        description = new ParamFile();
        description.load(path + "/ProjectDescription.xml");
        versionName = description.getString("Version", "Default");
        if (!new File(getVersionsPath() + "/" + versionName).isDirectory() && listVersions().size() > 0)
            versionName = listVersions().get(0);
        database = getDatabase(versionName);
        reloadTables();
        loadFileList();
        if (new File(path + "/TraceTable").exists())
            pickStore = new PickDataStore(path + "/TraceTable");
        polygon = new ExclusionPolygon();
        if (new File(getPolygonPath()).exists())
            polygon.load(getPolygonPath());
        grid = new Grid();
        if (new File(path + "/GridDefinition3D.xml").exists())
            grid.load(path + "/GridDefinition3D.xml");
        gridDefinition = new GridDefinition2D();
        if (new File(getGuiOptionsPath() + "/GridDefinition.xml").exists())
            gridDefinition.load(getGuiOptionsPath() + "/GridDefinition.xml");
    }

    protected void closeDatabase() {
        if (database != null)
            database.close();
        database = null;
    }

    public boolean isOpen() {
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
     * The named folder under the project folder, created when missing.
     */
    public String getFolder(String name) {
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
        File[] folders = new File(projectPath + "/Versions").listFiles(File::isDirectory);
        if (folders != null)
            for (File f : folders)
                names.add(f.getName());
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
            Database db = getDatabase(name);
            if (db == null)
                throw new Exception("Version not opened: " + name);
            closeDatabase();
            versionName = name;
            database = db;
            description.setText("Version", name);
            saveProjectSettings();
            reloadTables();
            Broadcaster.broadcast(Broadcaster.BroadcastEvent.ProjectVersionChanged, this, name);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * The geometry database of the open version.
     */
    public Database getGeometryDatabase() {
        return database;
    }

    /**
     * Opens the geometry database of the named version; the open version's database when it is
     * that version.
     */
    public Database getDatabase(String version) {
        if (version.equals(versionName) && database != null)
            return database;
        String path = getVersionsPath() + "/" + version;
        new File(path).mkdirs();
        return DatabaseHelper.open(getDatabaseSettings(), false, path + "/geometry.db");
    }

    /**
     * Column names of the Shot table of a version; with includeReceivers, those of the Receiver
     * table that the Shot table lacks follow.
     */
    public ArrayList<String> getColumnNames(String version, boolean includeReceivers) {
        ArrayList<String> names = getShotColumnNames(version);
        if (includeReceivers)
            for (String name : getReceiverColumnNames(version))
                if (!names.contains(name))
                    names.add(name);
        return names;
    }

    public ArrayList<String> getShotColumnNames(String version) {
        try {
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
            shotTable = database.queryTable("Shot", "SELECT * FROM Shot", 0);
            receiverTable = database.queryTable("Receiver", "SELECT * FROM Receiver", 0);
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
        for (int row = 0; row < table.getRowCount(); row++)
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

    public void setGrid(GridDefinition2D definition) {
        try {
            gridDefinition = definition;
            definition.save(getGuiOptionsPath() + "/GridDefinition.xml");
        } catch (Exception e) { ErrorLogger.log(e); }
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
            if (isBatchMode()) {
                ActionRunner runner = new ActionRunner();
                runner.setSequence(actionSequence);
                runner.startSequence();
                runner.join();
                return;
            }
            ActionSequence_InternalWidget widget = (ActionSequence_InternalWidget) AppContext.getInstance().getWindowManager().openWidget(ActionSequence_InternalWidget.class.getName(), "Job", "Job");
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

    public VolumeSource getCurrentVolume() {
        return currentVolume;
    }

    public void setCurrentVolume(VolumeSource volume) {
        currentVolume = volume;
    }

    /**
     * Tells the windows that the shot and receiver columns changed.
     */
    public void notifyDataChanged() {
        Broadcaster.broadcast(Broadcaster.BroadcastEvent.ColumnsModified, this, null);
    }

    /**
     * Reads the tables again and tells the windows.
     */
    public void refreshAll() {
        reloadTables();
        notifyDataChanged();
    }
}
