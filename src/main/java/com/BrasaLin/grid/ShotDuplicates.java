/*
 * Indexes shot rows by (line number, point number, point index) and records each shot whose key
 * repeats an earlier row in a "Duplicates" table, with both source files and their line numbers in
 * those files. In a second pass it groups relation rows by FFID: each group collects the relation
 * rows whose shot key is in the index and remembers the shot row they match. The constructor does
 * everything, in that order, after creating the output table and checking columns. Callers read
 * the results through getDuplicatesTable and getFfidGroups, and should check isLoaded first.
 */
package com.BrasaLin.grid;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;

import java.util.ArrayList;

//*******************************************************
public class ShotDuplicates
//*******************************************************
 {

//*******************************************************
  public ShotDuplicates(DataTable shotData,
                        DataTable relationData,
                        SpatialGrid<String> fileNames)
//*******************************************************
   {
   int outRowIndex,
       shotRowIndex;
   int col_LineNumber,
       col_PointNumber,
       col_PointIndex,
       col_File1,
       col_Line1,
       col_File2,
       col_Line2;
   int lineNumber,
       shotFileID,
       relationFileID,
       relationLineNumberInFile,
       lineNumberInFile,
       shotPointNumber,
       shotPointIndex,
       existingShotIndex,
       existingShotFileID,
       existingLineNumberInFile;
   int j,
       ffidCol,
       relationRowIndex,
       ffid;
   String shotFile,
          relationFile;
   FfidGroup ffidGroup;
   try
     {
     this.fileNames=fileNames;
     this.shotData=shotData;
     this.relationData=relationData;
     
     // The table exists before the column checks, so an early return still leaves an empty table
     // with all seven columns.
     duplicatesTable=new MemoryDataTable();
     duplicatesTable.setName("Duplicates");
     col_LineNumber=duplicatesTable.addColumn("LineNumber",DataType.Int);
     col_PointNumber=duplicatesTable.addColumn("PointNumber",DataType.Int);
     col_PointIndex=duplicatesTable.addColumn("PointIndex",DataType.Int);
     col_File1=duplicatesTable.addColumn("File 1",DataType.Text);
     col_Line1=duplicatesTable.addColumn("Line 1",DataType.Int);
     col_File2=duplicatesTable.addColumn("File 2",DataType.Text);
     col_Line2=duplicatesTable.addColumn("Line 2",DataType.Int);
     
     // A failed check sets errorMessage and returns with loaded false and both grids empty.
     if(shotData.hasColumn("PointNumber")==false)
       {
       errorMessage="Shot must have PointNumber field";
       return;
       }
     if(relationData.hasColumn("ShotPointNumber")==false)
       {
       errorMessage="Relation must have ShotPointNumber";
       return;
       }
     
     pointCol=shotData.getColumnIndex("PointNumber");
     relationShotPointCol=relationData.getColumnIndex("ShotPointNumber");
     // -9999 marks an absent optional column; reads test for >=0 and use 0 for that key part.
     pointIndexCol=-9999;
     relationShotPointIndexCol=-9999;
     if(shotData.hasColumn("PointIndex"))
       {
       if(relationData.hasColumn("ShotPointIndex")==false)
         {
         errorMessage="Shot has PointIndex, therefore Relation must have ShotPointIndex";
         return;
         }
       pointIndexCol=shotData.getColumnIndex("PointIndex");
       relationShotPointIndexCol=relationData.getColumnIndex("ShotPointIndex");
       }
     
     lineCol=-9999;
     relationShotLineCol=-9999;
     if(shotData.hasColumn("LineNumber"))
       {
       if(relationData.hasColumn("ShotLineNumber")==false)
         {
         errorMessage="Shot has LineNumber, therefore Relation must have ShotLineNumber";
         return;
         }
       lineCol=shotData.getColumnIndex("LineNumber");
       relationShotLineCol=relationData.getColumnIndex("ShotLineNumber");
       }
     
     // FileID and LineNumberInFile are not checked; they only label duplicate rows.
     lineNumberInFile=shotData.getColumnIndex("LineNumberInFile");
     shotFileID=shotData.getColumnIndex("FileID");
     
     // shots with an already indexed line/point/index go to the duplicates table
     for(shotRowIndex=0;shotRowIndex<shotData.getRowCount();shotRowIndex++)
       {
       // Missing key parts default to 0, so without LineNumber or PointIndex shot point 55 is
       // keyed as (0,55,0).
       lineNumber=0;
       shotPointNumber=shotData.getInt(shotRowIndex,pointCol);
       shotPointIndex=0;

       if(pointIndexCol>=0)
         shotPointIndex=shotData.getInt(shotRowIndex,pointIndexCol);
       if(lineCol>=0)
         lineNumber=shotData.getInt(shotRowIndex,lineCol);
       
       if(shotIndex.contains(lineNumber,shotPointNumber,shotPointIndex))
         {
         existingShotIndex=shotIndex.get(lineNumber,shotPointNumber,shotPointIndex);
         existingShotFileID=shotData.getInt(existingShotIndex,shotFileID);
         existingLineNumberInFile=shotData.getInt(existingShotIndex,lineNumberInFile);
         shotFile=this.fileNames.get(existingShotFileID);
         
         // Despite their names, these three values are read from the current shot row.
         relationFileID=shotData.getInt(shotRowIndex,shotFileID);
         relationLineNumberInFile=shotData.getInt(shotRowIndex,lineNumberInFile);
         relationFile=this.fileNames.get(relationFileID);
         
         outRowIndex=duplicatesTable.addRow();
         duplicatesTable.setValue(outRowIndex,col_LineNumber,lineNumber);
         duplicatesTable.setValue(outRowIndex,col_PointNumber,shotPointNumber);
         duplicatesTable.setValue(outRowIndex,col_PointIndex,shotPointIndex);
         duplicatesTable.setValue(outRowIndex,col_File1,relationFile);
         duplicatesTable.setValue(outRowIndex,col_Line1,relationLineNumberInFile);
         duplicatesTable.setValue(outRowIndex,col_File2,shotFile);
         duplicatesTable.setValue(outRowIndex,col_Line2,existingLineNumberInFile);
         }
       else
         shotIndex.put(new Integer(shotRowIndex),lineNumber,shotPointNumber,shotPointIndex);
       }
     
     // j counts relation rows whose shot is not found
     j=0;
     // FFID is read without a hasColumn check.
     ffidCol=this.relationData.getColumnIndex("FFID");
     for(relationRowIndex=0;relationRowIndex<relationData.getRowCount();relationRowIndex++)
       {
       ffid=relationData.getInt(relationRowIndex,ffidCol);
       // Every FFID seen gets a group, even if none of its relation rows match a shot; such a
       // group keeps an empty list and matchIndex 0.
       if(ffidGroups.contains(ffid)==false)
         {
         ffidGroup=new FfidGroup(ffid);
         ffidGroups.put(ffidGroup,ffid);
         }
       
       // The relation-side key uses the same 0 defaults, so it matches the shot keys built above.
       lineNumber=0;
       shotPointNumber=relationData.getInt(relationRowIndex,relationShotPointCol);
       shotPointIndex=0;
       if(relationShotPointIndexCol>=0)
         shotPointIndex=relationData.getInt(relationRowIndex,relationShotPointIndexCol);
       if(relationShotLineCol>=0)
         lineNumber=relationData.getInt(relationRowIndex,relationShotLineCol);
       
       // Example: relation rows 7 and 8 have FFID 5 and match shot row 12, giving indexes [7,8]
       // and matchIndex 12. If they matched different shots, matchIndex would hold the last one.
       if(shotIndex.contains(lineNumber,shotPointNumber,shotPointIndex))
         {
         ffidGroup=ffidGroups.get(ffid);
         ffidGroup.indexes.add(relationRowIndex);
         ffidGroup.matchIndex=shotIndex.get(lineNumber,shotPointNumber,shotPointIndex);
         }
       else
         j++;
       
       }

     // Set only after both passes complete.
     loaded=true;
     }
   catch(Exception e)
     {
     // Exceptions are logged and swallowed, leaving loaded false and partial results.
     ErrorLogger.log(e);
     }
   }
  
//*******************************************************
  public DataTable getDuplicatesTable()
//*******************************************************
   {
   // Null only if an exception occurred before the table was created.
   return(duplicatesTable);
   }
  
//*******************************************************
  public String getErrorMessage()
//*******************************************************
   {
   // Empty unless a column check failed.
   return(errorMessage);
   }

//*******************************************************
  public static class FfidGroup
//*******************************************************
   {
   /**
    * The FFID this group is keyed under in ffidGroups.
    */
   public int ffid;
   /**
    * Relation row indexes, in ascending order, whose shot key was found.
    */
   public ArrayList<Integer> indexes;
   /**
    * Stays 0 until a match; since 0 is also a valid row, an empty indexes list is what shows that
    * no shot matched.
    */
   public int matchIndex;

   public FfidGroup(int ffid)
     {
     indexes=new ArrayList<Integer>();
     matchIndex=0;
     this.ffid=ffid;
     }
   }
  
//***********************************************************
  protected SpatialGrid<FfidGroup> ffidGroups=new SpatialGrid<FfidGroup>();
//***********************************************************
  
//***********************************************************
  public SpatialGrid<FfidGroup> getFfidGroups()
//***********************************************************
   {
   // Returns the grid held by this object, keyed by FFID.
   return(ffidGroups);
   }

//*******************************************************
  public boolean isLoaded()
//*******************************************************
   {
   // True only if the constructor finished both passes.
   return(loaded);
   }

//*******************************************************
  protected DataTable shotData,
                      relationData,
                      duplicatesTable;
  /**
   * Set true only at the end of the constructor.
   */
  protected boolean loaded=false;
  /**
   * -9999 means the column is absent.
   */
  protected int lineCol=-9999,
                pointCol=-9999,
                pointIndexCol=-9999,
                relationShotLineCol=-9999,
                relationShotPointCol=-9999,
                relationShotPointIndexCol=-9999;
  protected String errorMessage="";
  /**
   * Maps a (line, point, index) key to the first shot row with that key.
   */
  protected SpatialGrid<Integer> shotIndex=new SpatialGrid<Integer>();
  /**
   * File names keyed by FileID.
   */
  protected SpatialGrid<String> fileNames;
//*******************************************************
 }
