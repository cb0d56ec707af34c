/*
 * Merges several existing refraction projects, listed in a table model with per-project offsets,
 * into one new project directory. run2 validates the parameters, builds an empty merged trace
 * table whose columns are the union of every source's trace columns, then calls appendProject once
 * per listed project in order. Each append copies shots and receivers with their line and point
 * numbers offset and assigns merged IDs, renumbers files and project IDs, and can stream the
 * traces across with their IDs rewritten. The shared in-memory tables, ID counters and indexes
 * live in fields and grow across calls, and afterwards the tables, branch file, SQLite geometry
 * database and project description are written to disk.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.store.PickDataStore.HeaderDefinitions;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.refraction.DelayTimeAnalysis;
import com.BrasaLin.refraction.RefractorBranch;
import com.BrasaLin.survey.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

/**
 * Collected state must start empty for each merge, since the ID counters, indexes and in-memory
 * tables only ever grow while projects are appended.
 */
public class Action_MergeProjects  extends ActionBase
{
    /**
     * Supplies the source projects and their offsets; run2 and openTraceTables walk its list in
     * the same order, so the order of rows fixes the order of merged IDs.
     */
    public ProjectTableModel projectModel;
    
    /**
     * One source project and the amounts added to its FFIDs and to its receiver and shot line and
     * point numbers; all offsets default to zero, which copies the numbers unchanged.
     */
    public static class ProjectSettings
       {
         public String projectName = "";
         public int ffidIncrement  = 0;
         public int recLineIncrement = 0;
         public int recPointIncrement = 0;
         public int shotLineIncrement = 0;
         public int shotPointIncrement = 0;
       }

   /**
    * Shows one row per ProjectSettings with six columns: the name in column 0 and the five
    * increments in columns 1 to 5, each displayed and edited as text.
    */
   public static class ProjectTableModel extends AbstractTableModel
     {
      public ArrayList<ProjectSettings> projects = new ArrayList<>();
      
      /**
       * Compares without regard to case, so "projectname" also matches; if key is null the
       * resulting exception is logged and true is returned.
       */
      public boolean isProjectNameKey(String key)
         {
         try {  return key.equalsIgnoreCase("ProjectName"); }
         catch (Exception ex) { ErrorLogger.log(ex); return true; }
         }
      
      
      // Set Value for cell in table
      @Override
      public void setValueAt(Object value, int row, int col)
         {
           // Only String values are taken; the name column is never changed, and text that does
           // not parse as an integer is logged and leaves the stored increment as it was.
           try
             {
             if (value == null) return;
             if (!(value instanceof String)) return;
             String text = (String)value;
             ProjectSettings params = projects.get(row);
             if (col == 0) return; // Project name col.  Treat like a primary key, so don't allow changing this value.
             // Parsing happens before the column tests, so for example "12" in column 3 sets
             // recPointIncrement to 12, while "abc" throws here and no field changes.
             int iValue = Integer.parseInt(text);
             if (col == 1) params.ffidIncrement = iValue;
             if (col == 2) params.recLineIncrement = iValue;
             if (col == 3) params.recPointIncrement = iValue;
             if (col == 4) params.shotLineIncrement = iValue;
             if (col == 5) params.shotPointIncrement = iValue;
             }
           catch(Exception ex) { ErrorLogger.log(ex); }
           }
      
         // Is table cell editable
         @Override
         public boolean isCellEditable(int row,  int col)
	   {
	     // The flag is computed for column 0 and then inverted, so every column except the name
	     // column is editable.
	     boolean canEdit = (col == 0);  // project names not editable
             canEdit = !canEdit;
             
             return canEdit;		   
	   }

         // Get name of table cell
        @Override
        public String getColumnName(int col)
	   {
	   try {
	       // Headers follow the same column order as getValueAt and setValueAt; any column outside
	       // 0 to 5 gets the text "ERROR".
	       if (col == 0) return "Project Name";
	       if (col == 1) return "FFID increment";
	       if (col == 2) return "Rec line increment";
	       if (col == 3) return "Rec point increment";
               if (col == 4) return "Shot line increment";
               if (col == 5) return "Shot point increment";
	       return "ERROR";
                }
          catch (Exception ex) { ErrorLogger.log(ex);  }
          return "Error";
	   }
	   

         // Get number of rows in table
         @Override
         public int getRowCount() { return projects.size(); }
         
         
         // get number of columns in table
         @Override
         public int getColumnCount()
	   {
           // Must match the highest column handled by getValueAt, getColumnName and setValueAt
           // plus one.
           return 6; // projectName, FFIDincrement, RecLine increment, recPoint increment, shotLine increment, shotPoint increment
	   }
	    

          // get value of cell in table
          @Override
          public Object getValueAt(int row, int col)
	   {
	   try
	     {
	     // Increments come back as strings so they round-trip through setValueAt, which only
	     // accepts String values; an invalid row is logged and "Error" is returned.
	     ProjectSettings params = projects.get(row);
	     if (col == 0) return params.projectName;
	     if (col == 1) return Integer.toString(params.ffidIncrement);
	     if (col == 2) return Integer.toString(params.recLineIncrement);
	     if (col == 3) return Integer.toString(params.recPointIncrement);
             if (col == 4) return Integer.toString(params.shotLineIncrement);
	     if (col == 5) return Integer.toString(params.shotPointIncrement);
	     return "Error";
             }
             catch (Exception ex) { ErrorLogger.log(ex);  }
             return "Error";
	   }
       
      }
      
    // variables
    protected String parentPath  = "";
    /**
     * Set by validateProjectName and then used by validateProjectPath and run2 to build the output
     * directory name.
     */
    protected String projectName = "";
    /**
     * Full path of the new project directory, parentPath plus projectName plus ".xtref"; all
     * output files are written beneath it.
     */
    protected String projectPath = "";

    protected String traceTablePath = ""; // where the merged trace table is created
    protected String units = "";
    protected String dimension = "";
    /**
     * Starts true and is combined with each source project's flag, so the merged project has
     * seismic only when every source has it.
     */
    protected boolean hasSeismic = true;
    
    
    // tables
    protected int nextRecordId = 1000;
    /**
     * Shot, receiver and file IDs all start at 1000 and increase by one per new record,
     * independently of each other.
     */
    protected int nextShotId = 1000;
    protected int nextReceiverId = 1000;
    protected int nextFileListId = 1000;
    
    /**
     * Read from the MergeTraceTable parameter in run2; when false, appendProject still merges
     * shots, receivers and files but returns before copying traces.
     */
    protected boolean mergeTraceTable = false;   // if true, include the trace table.  If false, do not include the projects trace table.
    
    /**
     * Reset per project in appendProject; it tells the trace copy whether file IDs must be
     * renumbered through that project's file map.
     */
    protected boolean hasFileList = true;
    

    protected Grid gridDefinition = new Grid();
    
    protected DataTable shotTable	 = new MemoryDataTable();  // temporary in-memory table
    /**
     * Maps an offset (line, point, index) position to the merged ID stored for it, which is how
     * duplicate points from different projects are detected.
     */
    protected SpatialGrid<Integer> shotIndex  = new SpatialGrid(); // index to shotTable (key is LNo,PtNo,PtInd)
    protected IdFilter shotIdMap	 = new IdFilter();  // map new shot ID to row in shotTable 
    
    protected DataTable receiverTable	 = new MemoryDataTable(); // temporary in-memory table
    protected SpatialGrid<Integer> receiverIndex = new SpatialGrid(); // index to receiverTable (key is LNo,PtNo,PtInd)
    protected IdFilter receiverIdMap	 = new IdFilter();  // map new receiver ID to row in receiver table
    
    protected DataTable fileListTable	 = new MemoryDataTable(); // temporary in-memory table
    protected int fileIdColumn;
    protected int fileNameColumn;
    protected int fileDirectoryColumn;
    
    /**
     * Serves first as the column layout for the output trace table and then as a reusable buffer
     * for blocks of traces.
     */
    protected DataTable traceDataTable	 = new MemoryDataTable();
    protected long traceCount            = 0;  //counts traces while merging
    protected TraceTable outputTraceTable;
    
    protected int traceProjectIdColumn;
            
    /**
     * Gets one row per appended project holding the project ID and its five increments, and is
     * saved with the merged project.
     */
    protected DataTable projectTable	= new MemoryDataTable();	// project id, project name, columns which cause offsetting
    protected int projectIdColumn;
    protected int projectNameColumn;
    protected int ffidIncrementColumn;
    protected int recLineIncrementColumn;
    protected int recPointIncrementColumn;
    protected int shotLineIncrementColumn;
    protected int shotPointIncrementColumn;
    
    /**
     * appendProject adds one before using it, so the first project gets 1000, the second 1001, and
     * so on.
     */
    protected int currentProjectId   = 999;
    protected int nextUnusedProjectId = 1000;
    /**
     * Project IDs already given out in the merged trace table; new IDs are chosen by skipping past
     * these values.
     */
    protected ArrayList<Integer> usedProjectIds = new ArrayList<>();
    
    protected int projectCount;
    
    protected double weightA;
    protected double weightB;
    protected int sortKeyA = 999;
    protected int sortKeyB = 999;
    
    
     public Action_MergeProjects()
        {
        errorText = "Merge existing projects"; 
        bufferSize = 1024;
        }
     
     
    @Override
    protected void onAfterLoad()
       {
       }
        
/**
 * Builds the merged trace layout: nine fixed columns first, then every further column found in any
 * source trace table, then creates the output trace table at projectPath/TraceTable with that
 * layout. Returns false and logs on any error.
 */
protected boolean openTraceTables()
   {
   try
     {
     shotTable.setName("Shot");
     receiverTable.setName("Receiver");
     fileListTable.setName("FileList");
     

     traceProjectIdColumn = traceDataTable.addColumn("ProjectID", DataType.Int);
     traceDataTable.addColumn("IndexInFile", DataType.Long);
     traceDataTable.addColumn("Flags", DataType.Int);
     traceDataTable.addColumn("FBP_Back1", DataType.Float);
     traceDataTable.addColumn("FBP_Back2", DataType.Float);
     traceDataTable.addColumn("FBP_Back3", DataType.Float);
     traceDataTable.addColumn("FBP_TAP", DataType.Float);
     traceDataTable.addColumn("FBP_AMP", DataType.Float);
     traceDataTable.addColumn("FBP_PickT", DataType.Float);
     
     // collect the trace columns of all source projects
     for (ProjectSettings params : projectModel.projects)
   	  {
          String projectNameValue = params.projectName;
          // Source projects are looked up under the application's default path, first as a plain
          // directory and otherwise with the ".xtref" suffix added.
          String projectDirectory = AppContext.getDefaultPath() + "/" + projectNameValue;
          if (!FileUtils.exists(projectDirectory))
             projectDirectory += ".xtref";
          String traceTablePath = projectDirectory + "/TraceTable";
          TraceTable sourceTrace = new TraceTable(traceTablePath,"Trace");
    	    
          for (int col=0; col < sourceTrace.getColumnCount(); col++)
   	    {
   	    String name = sourceTrace.getColumnName(col);
   	    DataType type = sourceTrace.getColumnType(col);
   	    // Only columns not already present are added, matched by name, so traceDataTable ends up with
   	    // the union of all projects' columns. Every session column can then be found in it when
   	    // that project's traces are copied.
   	    if (!traceDataTable.hasColumn(name)) 
              traceDataTable.addColumn( name, type);
   	    }		
   	  }
     
     // projectPath must already be final here, which is why run2 sets it before calling this
     // method.
     traceTablePath = FileUtils.combine(projectPath, "TraceTable");
     outputTraceTable = new TraceTable(traceTablePath,"Trace", traceDataTable, 8);
     return true;
     }
     
   catch (Exception ex)
      { ErrorLogger.log(ex);  return false;  }                
   }
   
   
/**
 * Fails with the message "No projects specified" when the project list is empty; the name field
 * carries the message shown for the failure.
 */
protected boolean validateProjectList()
   {
   try
     {
     if (projectModel.projects.size() < 1)
        {
        name = "No projects specified";
        failed = true;
        return false;
        }
     return true;
     }
   catch (Exception ex)
      { ErrorLogger.log(ex);
        name = ex.getMessage();
        failed = true;
        return false;
      }
   }

   
/**
 * Needs projectName from validateProjectName, so it must run after it. It rejects a missing or
 * nonexistent ParentPath and refuses to overwrite an existing project, checking both the bare name
 * and the name with ".xtref".
 */
protected boolean validateProjectPath()
   {
   try
     {
     
     if (!parameters.contains("ParentPath"))
        {
        name = "Parent path not specified";
        failed = true;
        return false;
        }
      parentPath = parameters.getString("ParentPath");
      if (!FileUtils.exists(parentPath))
        {
        name = "Parent path not valid";
        failed = true;
        return false;
        }
      
      // For example ParentPath "/data" and name "Merged" test both "/data/Merged" and
      // "/data/Merged.xtref"; either existing stops the merge.
      String projectDirectory = parentPath + "/" + projectName;
      projectPath = parentPath + "/" + projectName + ".xtref";
      if (FileUtils.exists(projectDirectory))
        {
        name = "Project path already exists";
        failed = true;
        return false;
        }
      if (FileUtils.exists(projectPath))
        {
        name = "Project path already exists";
        failed = true;
        return false;
        }
      return true;
     }
      
   catch (Exception ex)
      { ErrorLogger.log(ex);
        name = ex.getMessage();
        failed = true;
        return false;
      }
   }
   

// verify that projectName is valid
protected boolean validateProjectName()
   {
   try
     {
     if (!parameters.contains("ProjectName"))
        {
        name = "ProjectName not specified";
        failed = true;
        return false;
        }
      projectName = parameters.getString("ProjectName");
      // A name needs at least two characters, so "A" is rejected and "AB" is accepted.
      if (projectName.length() > 1) return true;
      
      name = "m_projectName name not valid";
      failed = true;
      return false;

     }
      
   catch (Exception ex)
      { ErrorLogger.log(ex);
        name = ex.getMessage();
        failed = true;
        return false;
       }
   }
   
    
/**
 * Copies each source record into newTable unless its offset point is already indexed. Returns, per
 * source record, the merged ID taken from nextRecordId.
 */
protected int[] mergeRecords(DataTable sourceTable, DataTable newTable, SpatialGrid<Integer> newIndex,
                                        IdFilter newIdMap, int lineIncrement, int pointIncrement, int ffidIncrement)
  {
  try
    {
    // The table name supplies the ID column prefix, so a table named "Shot" is read through its
    // "ShotID" column and a table named "Receiver" through "ReceiverID".
    String key = sourceTable.getName();
    
    // prepare columns for transferring record
    int[] newColumn = new int[sourceTable.getColumnCount()];
    // Per source column, the type and its position in newTable are kept here so the copy loop can
    // use the right getter and setter; excluded columns keep a null type.
    DataType[] columnType  = new DataType[sourceTable.getColumnCount()];
    for (int col = 0; col < sourceTable.getColumnCount(); col++)
       {
       boolean include = true;
       String columnName = sourceTable.getColumnName(col);
       // Columns whose names begin with STATICS_, DatumInt_ or DatumFinal_, compared without
       // regard to case, are left out of the merged table and skipped again in the copy loop.
       if ( columnName.toUpperCase().startsWith("STATICS_".toUpperCase()) )   include = false;
       if ( columnName.toUpperCase().startsWith("DatumInt_".toUpperCase()) )   include = false;
       if ( columnName.toUpperCase().startsWith("DatumFinal_".toUpperCase()) )   include = false;
       if (include)
          {
          columnType[col] = sourceTable.getColumnType(col);
          newColumn[col] =  newTable.addColumn(columnName, columnType[col]);
          }
      }
    
    // new ID for every source record
    int[] newRecordIndex = new int[sourceTable.getRowCount()];

    
    // locate source columns
    int idColumn        = sourceTable.getColumnIndex(key+"ID");
    int lineColumn      = sourceTable.getColumnIndex("LineNumber");
    int pointColumn     = sourceTable.getColumnIndex("PointNumber");
    int indexColumn     = sourceTable.getColumnIndex("PointIndex");
    // -9999 marks that there is no FFID to offset; FFID is only offset when a nonzero increment is
    // given and the source table has that column.
    int ffidColumn = -9999;
    if ((ffidIncrement != 0) && sourceTable.hasColumn("FFID"))
       ffidColumn        = sourceTable.getColumnIndex("FFID");

    

    // create new table columns
    int newProjectIdColumn     = newTable.addColumn("ProjectID", DataType.Int);
    int newIdColumn		= newTable.addColumn(key+"ID", DataType.Int);
    int newLineColumn	= newTable.addColumn("LineNumber", DataType.Int);
    int newPointColumn	= newTable.addColumn("PointNumber", DataType.Int);
    newTable.addColumn("PointIndex", DataType.Int);
    int newFFIDColumn = -9999;
    if (ffidColumn >= 0)
        newFFIDColumn = newTable.addColumn("FFID", DataType.Int);

    // add appropriate records to new table
    for (int i=0; i < sourceTable.getRowCount(); i++)
       {
       int id = sourceTable.getInt(i,idColumn);
		  
    	  int pointIndexNo = sourceTable.getInt(i,indexColumn);
    	  int newLine = sourceTable.getInt(i,lineColumn) + lineIncrement;
    	  int newPoint = sourceTable.getInt(i,pointColumn) + pointIncrement;
    	  
          // points already present in the merged table are reused
          if (!newIndex.contains(newLine, newPoint, pointIndexNo))
             {
             // transfer record 
             int newRecordNo = newTable.addRow();
	     newTable.setInt(newRecordNo, newProjectIdColumn, currentProjectId);
	    
             
             // Any column type other than Bool, Double, Float or Long is copied with getInt and
             // setInt.
             for (int col = 0; col < sourceTable.getColumnCount(); col++)
                {
                boolean include = true;
                String columnName = sourceTable.getColumnName(col);
                if ( columnName.toUpperCase().startsWith("STATICS_".toUpperCase()) )   include = false;
                if ( columnName.toUpperCase().startsWith("DatumInt_".toUpperCase()) )   include = false;
                if ( columnName.toUpperCase().startsWith("DatumFinal_".toUpperCase()) )   include = false;
                if (include)
                   {              
                   if (columnType[col] == DataType.Bool) 
                      {
                      boolean value = sourceTable.getBoolean(i,col);
                      newTable.setBoolean(newRecordNo, newColumn[col], value);
                      }
                   else if (columnType[col] == DataType.Double)
                      {
                      double value = sourceTable.getDouble(i,col);
                      newTable.setDouble(newRecordNo, newColumn[col], value);
                      }
                   else if (columnType[col] == DataType.Float)
                      {
                      float value = sourceTable.getFloat(i,col);
                      newTable.setFloat(newRecordNo, newColumn[col], value);
                      }
                   else if (columnType[col] == DataType.Long)
                      {
                      long value = sourceTable.getLong(i,col);
                      newTable.setLong(newRecordNo, newColumn[col], value);
                      }
                    else
                      {
                      int value = sourceTable.getInt(i,col);
                      newTable.setInt(newRecordNo, newColumn[col], value);
                      } 
                   }
                }
 
		 // Line, point, FFID and ID are written after the general column copy, so the row ends
		 // with the offset numbers and the merged ID rather than the source values.
		 newTable.setInt(newRecordNo, newLineColumn, newLine);
                 newTable.setInt(newRecordNo, newPointColumn, newPoint);
		if (newFFIDColumn >= 0)
                   {
                   int ffid = sourceTable.getInt(i,ffidColumn) + ffidIncrement;
                   newTable.setInt(newRecordNo, newFFIDColumn, ffid ); // offset if necessary
                   }

		newTable.setInt(newRecordNo, newIdColumn, nextRecordId);
                // Registering the new ID in the spatial index lets later records and later
                // projects at the same offset position resolve to this ID.
                newIndex.put( nextRecordId, newLine, newPoint, pointIndexNo); 
        	newIdMap.put(nextRecordId, newRecordNo);  // map nextId to newRecord
		newRecordIndex[i] = nextRecordId;
                nextRecordId = nextRecordId + 1; // increment id number
		}
     else 
        { newRecordIndex[i] = newIndex.get(newLine, newPoint, pointIndexNo);} 
       } // all records
     
     // The array is indexed by source row, so a caller that knows a record's row in the source
     // table can find its merged ID.
     return newRecordIndex;
     
     } // outer try
    
  catch (Exception ex)
      {
      ErrorLogger.log(ex);
      // On any failure the exception is logged, the run is marked failed and null is returned.
      name = ex.getMessage();
      failed = true;
      return null;
      }
   }
    
    /**
     * Holds the branches of the first appended project; each later project's branch locations are
     * added to it, and run2 saves it as Branch.xml.
     */
    protected RefractorBranch branchWriter = null;
    
    /**
     * Failures are logged and mark the run failed; the next project is still processed.
     */
    protected void appendProject( Action_MergeProjects.ProjectSettings params)
       {
       // Work happens in a fixed order: project row, branches and flags, file list, project IDs,
       // shots, receivers and then, when enabled, traces; the trace copy depends on the maps built
       // by every earlier step.
       try
          {
          currentProjectId = currentProjectId + 1;
    	      	  
    	  int newRecord = projectTable.addRow();
    	  projectTable.setInt(newRecord, projectIdColumn, currentProjectId);
    	  projectTable.setString(newRecord, projectNameColumn, params.projectName);
    	  projectTable.setInt(newRecord, ffidIncrementColumn, params.ffidIncrement);
    	  projectTable.setInt(newRecord, recLineIncrementColumn, params.recLineIncrement);
    	  projectTable.setInt(newRecord, recPointIncrementColumn, params.recPointIncrement);
    	  projectTable.setInt(newRecord, shotLineIncrementColumn, params.shotLineIncrement);
    	  projectTable.setInt(newRecord, shotPointIncrementColumn, params.shotPointIncrement);
              
    	  
          RefractionProject project = new RefractionProject(params.projectName);
          if (branchWriter == null)
              branchWriter = project.getDelayTimeModel().getBranches();
          else
              {
              DelayTimeAnalysis dataProject = project.getDelayTimeModel();
              branchWriter.addLocations(dataProject.getBranches().branches);
              }
          
          // Units and dimension are overwritten by every project, so the last appended project
          // decides the units written to the description.
          if (project.usesFeet()) units ="Feet";
              else units ="Meters";
          dimension = "3D";
    	      		  
    	  hasSeismic = hasSeismic && (project.hasSeismic());
    	      	  
          PickDataSession traceTable = project.getPickStore().getSession();
    	      	  
    	  hasFileList = true;
    	  
    	  IdFilter newFileIdMap	 = new IdFilter();  // map old file ID in-project to new file ID
    
    	  // Every file of the project gets the next merged file ID, and newFileIdMap records old
    	  // ID to new ID for rewriting the FileID of its traces.
    	  ArrayList fileList = project.getFileList();
    	  if (fileList == null || fileList.size() < 1)
              hasFileList = false;
    	  else
    	  for (RefractionProject.FileEntry file : (ArrayList<RefractionProject.FileEntry>)fileList)
             {
    	     int n = fileListTable.addRow();
    	     fileListTable.setString(n, fileNameColumn, file.name );
    	     fileListTable.setString(n, fileDirectoryColumn, file.directory );
    	     fileListTable.setInt(n, fileIdColumn, nextFileListId );
    	     newFileIdMap.put( file.fileId, nextFileListId);
    	     nextFileListId = nextFileListId + 1;	      	  
             }
    	      	  
          
          IdFilter oldProjectIds = new IdFilter();
          // A project that is itself a merge carries its own project IDs in its traces; each one
          // is kept if unused, otherwise raised until free. For example with 1000 and 1001 used,
          // an old 1000 becomes 1002.
          if (project.hasOrigin("MERGE"))
              {
              project.loadProjectTable();
              DataTable projectTable = project.getProjectTable();
              int oldProjectIdColumn = projectTable.getColumnIndex("ProjectID");
              for (int i = 0; i < projectTable.getRowCount(); i++)
                  {
                  int oldProjectid = projectTable.getInt(i ,oldProjectIdColumn);
                  int newProjectid = oldProjectid;
                  while (usedProjectIds.contains(newProjectid))
                      newProjectid++;
                  usedProjectIds.add(newProjectid);
                  oldProjectIds.put(oldProjectid, newProjectid);
                  }
              }
          else
              {
              // An ordinary project gets a single ID, the first value from nextUnusedProjectId
              // upward that is not used yet, and all of its traces are stamped with it.
              while (usedProjectIds.contains(nextUnusedProjectId))
                  nextUnusedProjectId++;
              usedProjectIds.add(nextUnusedProjectId);
              }
          
          // This local shotTable hides the field of the same name, so the merged table is reached
          // through this.shotTable in the call below.
          DataTable shotTable = project.getShotTable();
          IdFilter newShotChannelMap = project.getShotFilter();
          // mergeRecords draws new IDs from nextRecordId, so the shot counter is loaded into it
          // here and saved back after the call. Shot IDs therefore continue from where the
          // previous project stopped.
          nextRecordId = nextShotId;
          
          int[] newShotIndex = mergeRecords(shotTable, this.shotTable, this.shotIndex, this.shotIdMap,
                                                                   params.shotLineIncrement, params.shotPointIncrement,params.ffidIncrement);
          nextShotId = nextRecordId;
          
          DataTable receiverTable = project.getReceiverTable();
          IdFilter newReceiverChannelMap = project.getReceiverFilter();
          // The same counter swap as for shots is done with the receiver counter, so shot and
          // receiver IDs form two separate sequences.
          nextRecordId = nextReceiverId;
          
          int[] newReceiverIndex = mergeRecords(receiverTable, this.receiverTable, this.receiverIndex, this.receiverIdMap,
                                                                  params.recLineIncrement, params.recPointIncrement, -9999);
          nextReceiverId = nextRecordId;
          
          
          // These hold the position in traceDataTable and the type of each session column, indexed by
          // session column number. They are sized for up to 200 columns.
          int[] c = new int[200];     // matching column
          DataType[] connTableType = new DataType[200]; // type of table field
          // Every session column is looked up by name in traceDataTable; this works because
          // openTraceTables added the union of all source columns.
          for (int n=0; n < traceTable.getColumnCount(); n++)
             {
             String columnName = traceTable.getColumnName(n);
             c[n] = traceDataTable.getColumnIndex(columnName);
             connTableType[n] = traceDataTable.getColumnType(c[n]);
              
             if (columnName.equalsIgnoreCase("Inline"))
                 {
                 if (connTableType[n] != DataType.Int)
                    System.out.println("ERROR connTableType[n] != DataType.Int" );
                 }
             }
          
         
          // These positions are fixed for the whole project because traceDataTable keeps its
          // columns when cleared between blocks.
          int traceShotIdColumn = traceDataTable.getColumnIndex("ShotID");
          
          int traceReceiverIdColumn = traceDataTable.getColumnIndex("ReceiverID");
          
          int traceFileColumn = traceDataTable.getColumnIndex("FileID");
          
          int traceProjectColumn = traceDataTable.getColumnIndex("ProjectID");
          
          int traceFlagsColumn = traceDataTable.getColumnIndex("Flags");
          
          if (!mergeTraceTable)
             return;   // do NOT copy trace table
          
          // merge trace table
          long chunkSize = 5000;	
          // loop through every trace
          for (long index = 0; index < traceTable.getRecordCount();)
             {
             // Traces are copied in blocks of 5000 through traceDataTable, which is cleared and
             // reused for each block. For example, 12000 traces go as records 0-4999, 5000-9999
             // and 10000-11999.
             traceDataTable.clear(false);
    
             // The block end is capped at the last record, which gives the shorter final block.
             long currentBlockEnd = Math.min(index + chunkSize - 1, traceTable.getRecordCount() - 1);
             for (; index <= currentBlockEnd; index++)
    	       {
    		// copy trace headers from readTable to new traceTable
                   int n = traceDataTable.addRow();
                   // Flags is set to 0 before the session values are copied, so it stays 0 only
                   // when the session has no Flags column.
                   traceDataTable.initRecord(n);
                   traceDataTable.setInt(n, traceFlagsColumn, 0);
    		    
    		for (int i=0; i < traceTable.getColumnCount(); i++)
                   {
                   int j = c[i];
                   if (connTableType[i] == DataType.Float)
                      {
                      // Float columns are read through getValue and narrowed to float; Long
                      // columns use getLong and every other type is copied as an int.
                      float value = (float) traceTable.getValue(index, i);
                      traceDataTable.setFloat(n, j, value);
                      }
                   else if (connTableType[i] == DataType.Double)
                      {
                      double value = traceTable.getValue(index, i);
                      traceDataTable.setDouble(n, j, value);
                      }
                   else if (connTableType[i] == DataType.Long)
                      {
                      long value = traceTable.getLong(index, i);
                      traceDataTable.setLong(n, j, value);
                      }
                   else
                      {
                      int value = traceTable.getInt(index, i);
                      traceDataTable.setInt(n, j, value);
                      }
    		}
                   	    
                int oldProjectId = 0;
                int ppid = 0;
                // Traces from a merged source keep their own project ID, remapped through
                // oldProjectIds when that ID was renumbered; traces from an ordinary source all
                // get nextUnusedProjectId.
                boolean mergeTraces = project.hasOrigin("MERGE");
                if (mergeTraces)
                      {
                      oldProjectId = traceDataTable.getInt(n, traceProjectColumn);
                      if (oldProjectIds.contains(oldProjectId))  //check if new project ID exists
                          ppid = oldProjectIds.getRow(oldProjectId);
                      else
                          ppid = oldProjectId;
                      }
                else
                    ppid = nextUnusedProjectId;
                traceDataTable.setInt(n, traceProjectColumn, ppid);
                
    	        
                // When the project has a file list, the FileID is translated to the merged file
                // ID; otherwise the trace keeps its original file ID.
                int fileId = traceDataTable.getInt(n, traceFileColumn);
                int qfid = 0;
                if (hasFileList)
                    qfid = newFileIdMap.getRow(fileId); 
                else
                    qfid = fileId;
                traceDataTable.setInt(n, traceFileColumn, qfid);
                
                // map old shot ID to its record in the project ... and then to the shot ID in the new project 
                int shotRow = newShotChannelMap.getRow(traceDataTable.getInt(n, traceShotIdColumn));
                // Two lookups turn an old shot ID into a merged one: the project's shot filter
                // gives the row in its shot table, and newShotIndex gives the merged ID for that
                // row.
                int newShotId = newShotIndex[shotRow];
                traceDataTable.setInt(n, traceShotIdColumn, newShotId);
                
                // map old receiver ID to its record in the project ... and then to the receiver ID in the new project 
                int receiverRow = newReceiverChannelMap.getRow(traceDataTable.getInt(n, traceReceiverIdColumn));
                int newReceiverId = newReceiverIndex[receiverRow];
                traceDataTable.setInt(n, traceReceiverIdColumn, newReceiverId);	   
    	  }    
             
             // Each finished block is appended to the output before the buffer is cleared at the
             // top of the next block, and traceCount keeps the running total for the project
             // description.
             outputTraceTable.append(traceDataTable);
             traceCount = traceCount + traceDataTable.getRowCount();
             } // next block of traces
      } // append project
      catch(Exception ex)
 	{
	ErrorLogger.log(ex);
	name = ex.getMessage();
	failed = true;
	}
      
    }

 /**
  * Reports traces that refer to the same file and position within the file as one of the 10 traces
  * before them, writing the matches to a text file in the project directory and to standard error.
  */
 protected void writeDuplicates()
    {
    try
      {
      String diskFile = projectPath + "/TraceDuplixates.txt";
      BufferedWriter writer = new BufferedWriter(new FileWriter(diskFile));
      int dupCount = 0;
      // Records 0 to 9 are never checked themselves, only compared against, so the loop starts at
      // 10; record 25, for example, is compared with records 15 to 24.
      int lookBackRecords = 10;
      TraceTable table = outputTraceTable;
      int fileIdColumn = table.getColumn("FileID");
      int fileIndexColumn = table.getColumn("IndexInFile");
      int shotIdColumn = table.getColumn("ShotID");
      int receiverIdColumn = table.getColumn("ReceiverID");
      int projectIdColumn = table.getColumn("ProjectID");
      // compare each trace with the preceding ones for the same file position
      for (long record = lookBackRecords;  record < table.getRecordCount(); record++)
          {
          int fileId = table.getInt(record, fileIdColumn);
          long fileIndex = table.getLong(record, fileIndexColumn);
          for (long previousRecord = record - lookBackRecords; previousRecord < record; previousRecord++)
              {
              int previousId = table.getInt(previousRecord, fileIdColumn);
              long previousIndex = table.getLong(previousRecord, fileIndexColumn);
              if ((fileId == previousId) && (fileIndex == previousIndex))
                  {
                  dupCount++;
                  
                  // Every match is counted, but only the first 99 are printed and written; the
                  // total is printed at the end.
                  if (dupCount < 100)
                      {
                      int shotPid = table.getInt(record, shotIdColumn);
                      int shotPid2 = table.getInt(previousRecord, shotIdColumn);
                      int receiverPid = table.getInt(record, receiverIdColumn);
                      int receiverPid2 = table.getInt(previousRecord, receiverIdColumn);
                      int projectPid1 = table.getInt(record, projectIdColumn);
                      int projectPid2 = table.getInt(previousRecord, projectIdColumn);
                      
                      String message = String.format("row = %d:  file = %d,%d  shot =  %d,%d  %d,%d  rec = %d,%d", record, fileId, fileIndex, shotPid, shotPid2, receiverPid, receiverPid2, projectPid1, projectPid2);
                      System.err.println(message);
                      writer.write(message);
                      writer.newLine();
                      
                      }
                  }
              }
          }
      System.out.println("Duplicate count = " + dupCount);
      writer.close();
      }
      
    catch(Exception ex)
 	{
	ErrorLogger.log(ex);
	}
    }
 
 
   /**
    * Runs the whole merge: validation in the order list, name, path, then output layout,
    * per-project append, trace table close, duplicate report and the saved output files. Returns
    * false and records the message on any failure.
    */
   @Override
   public boolean run2(ProgressListener progress)
     {
      try
        {
        if (!validateProjectList()) return false;
        // validateProjectName must come before validateProjectPath because the path check builds
        // its directory names from projectName.
        if (!validateProjectName()) return false;
        if (!validateProjectPath()) return false;
        mergeTraceTable = parameters.getBoolean("MergeTraceTable", true);
            
    	    String projectFileName = projectName + ".xtref" ;
            // projectPath is set again here before openTraceTables, which creates the output trace
            // table under it.
            projectPath = FileUtils.combine(parentPath, projectFileName);
            
    	                    
    	    progress.setMessage( "Creating new trace table...");
            openTraceTables();
    	    

    	        // create project table
                projectTable.setName("Project");
    	    // Column indices are kept in fields because appendProject writes one row per project
    	    // with them.
    	    projectIdColumn = projectTable.addColumn("ProjectID", DataType.Int);
    	    projectNameColumn = projectTable.addColumn("ProjectName", DataType.Text);
    	    ffidIncrementColumn = projectTable.addColumn("FFIDIncrement", DataType.Int);
    	    recLineIncrementColumn = projectTable.addColumn("RecLineIncrement", DataType.Int);
    	    recPointIncrementColumn = projectTable.addColumn("RecPointIncrement", DataType.Int);
    	    shotLineIncrementColumn = projectTable.addColumn("ShotLineIncrement", DataType.Int);
    	    shotPointIncrementColumn = projectTable.addColumn("ShotPointIncrement", DataType.Int);
            
    	    
    	        // setup file list table
                fileListTable.setName("FileList");
    	    // Created before the project loop because appendProject adds each project's files to
    	    // this table.
    	    fileIdColumn = fileListTable.addColumn("FileID", DataType.Int);
    	    fileNameColumn = fileListTable.addColumn("Name", DataType.Text);
    	    fileDirectoryColumn = fileListTable.addColumn("Directory", DataType.Text);
    	    
    
    	    // loop through each project and write each project
    	    for (ProjectSettings params : projectModel.projects)
     	  	 {
                 progress.setMessage( "Add project "+params.projectName);
                 appendProject(params);
  	  	}
            // The trace table is closed after every project has been appended; if any append set
            // failed, nothing further is saved.
            outputTraceTable.close((Logger)null);
            if (failed) return false;
            writeDuplicates();    
            outputTraceTable = null;
           progress.setMessage( "Creating trace table indices");
           progress.setDetail( "(This may take some time...)");
             HeaderDefinitions tablePickData = new HeaderDefinitions(traceTablePath);
    	    
    	    progress.setMessage( "Save tables");
    	    progress.setDetail( " ");
    
            // Branches and the geometry database go under Versions/Default, while the file list
            // and project tables are saved at the project root.
            String versionPath = FileUtils.combine(FileUtils.combine(projectPath, "Versions"), "Default" );
            fileListTable.save(projectPath);
    	    projectTable.save(projectPath);
            
            String path2 = FileUtils.combine(versionPath, "DelayTime")+"/Branch.xml";
            branchWriter.saveXmlFile(path2);
            
            String engineName = "SQLITE";
            String geometryPath =  versionPath + "/geometry.db";
            
            Database database = null;
            // The SQLite geometry database receives a table and its rows for shots, receivers and
            // the file list, each created before its rows are appended.
            database = DatabaseHelper.open(engineName, false, geometryPath);
            long  start =  System.currentTimeMillis();
            database.createDatabaseTable(shotTable);
            database.appendTable(shotTable, 0);
            database.createDatabaseTable(receiverTable);
            database.appendTable(receiverTable, 0);
            database.createDatabaseTable(fileListTable);
            database.appendTable(fileListTable, 0);
            database.close();
            long   end = System.currentTimeMillis();
            System.out.println("stuff into disk database = " + Long.toString(end-start));
    	    
    	     
    	    // write grid definition
    	    String gridFilePath = projectPath + "/GridDefinition3D.xml";
    	    gridDefinition.save(gridFilePath);
    	    
    
    	        // create and set parameters
    	ParamFile projectParameters = new ParamFile();
    	 String date =  new Date().toString();
    	projectParameters.setString("DriverName", engineName);
    	projectParameters.setString("Units", units);
    	projectParameters.setString("Dimension", dimension);
    	projectParameters.setBoolean("HasSeismic", hasSeismic);
    	projectParameters.setBoolean("HasShots", true);
    	projectParameters.setBoolean("HasReceivers", true);
    	// Counts come from the merged tables, so points shared by several projects are counted
    	// once.
    	projectParameters.setInt("ShotCount", shotTable.getRowCount());
    	projectParameters.setInt("ReceiverCount", receiverTable.getRowCount());
    	projectParameters.setLong("TraceCount", traceCount);
    	// Origin MERGE is the same origin string appendProject tests with hasOrigin, so if this
    	// project is later merged again its trace project IDs are kept and remapped.
    	projectParameters.setString("Origin", "MERGE");	
    	projectParameters.setString("DateCreated", date);
    	
    	//save the stuff to file
    	projectParameters.save(projectPath+"/ProjectDescription.xml"); 	    
            
            return true;
        }
        
        catch (Exception ex)
        {
        ErrorLogger.log(ex);
        name = ex.getMessage();
        failed = true;
        return false;
        }
        }
    
}
