/*
 * Builds an index from each receiver's key (line number, point number, point index) to the first
 * receiver row that has that key. Each later row that repeats a key is written to a "Duplicates"
 * table, which names both source files and their line numbers in those files. The constructor does
 * all of this work once, in row order, after checking the columns it needs. findReceiver then uses
 * the same index together with relation rows to turn a channel into a receiver row. isLoaded tells
 * whether the scan finished, and getErrorMessage gives the reason when a column check stopped it
 * early.
 */
package com.BrasaLin.grid;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;

import java.util.ArrayList;

//*******************************************************
public class ReceiverDuplicates
//*******************************************************
 {

//*******************************************************
  public ReceiverDuplicates(DataTable receiverData,
                            DataTable relationData,
                           SpatialGrid<String> fileNames)
//*******************************************************
   {
   int outRowIndex,
       receiverRowIndex;
   // Positions of the output columns, as returned by addColumn.
   int col_LineNumber,
       col_PointNumber,
       col_PointIndex,
       col_File1,
       col_Line1,
       col_File2,
       col_Line2;
   int lineNumber,
       receiverFileID,
       relationFileID,
       relationLineNumberInFile,
       lineNumberInFile,
       receiverPointNumber,
       receiverPointIndex,
       existingReceiverIndex,
       existingReceiverFileID,
       existingLineNumberInFile;
   String receiverFile,
          relationFile;
   try
     {
     this.fileNames=fileNames;
     this.receiverData=receiverData;
     this.relationData=relationData;

     // These three channel columns are looked up without a hasColumn check, unlike the point
     // columns below; findReceiver reads relation rows through them.
     fromChannelCol=this.relationData.getColumnIndex("FromChannel");
     toChannelCol=this.relationData.getColumnIndex("ToChannel");
     incrementCol=this.relationData.getColumnIndex("ChannelIncrement");

     // The output table is created before any column check, so getDuplicatesTable still returns an
     // empty table with all seven columns when a check below returns early.
     duplicatesTable=new MemoryDataTable();
     duplicatesTable.setName("Duplicates");
     col_LineNumber=duplicatesTable.addColumn("LineNumber",DataType.Int);
     col_PointNumber=duplicatesTable.addColumn("PointNumber",DataType.Int);
     col_PointIndex=duplicatesTable.addColumn("PointIndex",DataType.Int);

     col_File1=duplicatesTable.addColumn("File 1",DataType.Text);
     col_Line1=duplicatesTable.addColumn("Line 1",DataType.Int);
     col_File2=duplicatesTable.addColumn("File 2",DataType.Text);
     col_Line2=duplicatesTable.addColumn("Line 2",DataType.Int);

     // Each failed check sets errorMessage and returns with loaded still false and receiverIndex
     // left empty.
     if(receiverData.hasColumn("PointNumber")==false)
       {
       errorMessage="Receiver must have PointNumber field";
       return;
       }
     if(relationData.hasColumn("ToReceiverPointNumber")==false)
       {
       errorMessage="Relation must have ToReceiverPointNumber";
       return;
       }
     if(relationData.hasColumn("FromReceiverPointNumber")==false)
       {
       errorMessage="Relation must have FromReceiverPointNumber";
       return;
       }

     pointCol=receiverData.getColumnIndex("PointNumber");
     toReceiverPointCol=relationData.getColumnIndex("ToReceiverPointNumber");
     fromReceiverPointCol=relationData.getColumnIndex("FromReceiverPointNumber");
     // -9999 marks an absent optional column; the scan and findReceiver test for >=0 and use 0 for
     // that key part instead.
     pointIndexCol=-9999;
     receiverPointIndexCol=-9999;
     // If receivers carry PointIndex, relation rows must carry ReceiverPointIndex, so that
     // findReceiver can build the same three-part key from a relation row.
     if(receiverData.hasColumn("PointIndex"))
       {
       if(relationData.hasColumn("ReceiverPointIndex")==false)
         {
         errorMessage="Receiver has PointIndex, therefore Relation must have ReceiverPointIndex";
         return;
         }
       pointIndexCol=receiverData.getColumnIndex("PointIndex");
       receiverPointIndexCol=relationData.getColumnIndex("ReceiverPointIndex");
       }

     lineCol=-9999;
     receiverLineCol=-9999;
     if(receiverData.hasColumn("LineNumber"))
       {
       if(relationData.hasColumn("ReceiverLineNumber")==false)
         {
         errorMessage="Receiver has LineNumber, therefore Relation must have ReceiverLineNumber";
         return;
         }
       lineCol=receiverData.getColumnIndex("LineNumber");
       receiverLineCol=relationData.getColumnIndex("ReceiverLineNumber");
       }


     // LineNumberInFile and FileID are not checked; they only describe where a duplicate came
     // from.
     lineNumberInFile=receiverData.getColumnIndex("LineNumberInFile");
     receiverFileID=receiverData.getColumnIndex("FileID");

     // receivers with an already indexed line/point/index go to the duplicates table
     for(receiverRowIndex=0;receiverRowIndex<receiverData.getRowCount();receiverRowIndex++)
       {
       // Missing key parts default to 0, so a table without LineNumber or PointIndex is keyed on
       // point number alone; for example, point 101 becomes key (0,101,0).
       lineNumber=0;
       receiverPointNumber=receiverData.getInt(receiverRowIndex,pointCol);
       receiverPointIndex=0;

       if(pointIndexCol>=0)
         receiverPointIndex=receiverData.getInt(receiverRowIndex,pointIndexCol);
       if(lineCol>=0)
         lineNumber=receiverData.getInt(receiverRowIndex,lineCol);

       if(receiverIndex.contains(lineNumber,receiverPointNumber,receiverPointIndex))
         {
         existingReceiverIndex=receiverIndex.get(lineNumber,receiverPointNumber,receiverPointIndex);
         existingReceiverFileID=receiverData.getInt(existingReceiverIndex,receiverFileID);
         existingLineNumberInFile=receiverData.getInt(existingReceiverIndex,lineNumberInFile);
         // fileNames is looked up by FileID.
         receiverFile=this.fileNames.get(existingReceiverFileID);

         // These three values are read from the current receiver row, not from the relation table.
         relationFileID=receiverData.getInt(receiverRowIndex,receiverFileID);
         relationLineNumberInFile=receiverData.getInt(receiverRowIndex,lineNumberInFile);
         relationFile=this.fileNames.get(relationFileID);

         outRowIndex=duplicatesTable.addRow();
         duplicatesTable.setValue(outRowIndex,col_LineNumber,lineNumber);
         duplicatesTable.setValue(outRowIndex,col_PointNumber,receiverPointNumber);
         duplicatesTable.setValue(outRowIndex,col_PointIndex,receiverPointIndex);
         duplicatesTable.setValue(outRowIndex,col_File1,relationFile);
         duplicatesTable.setValue(outRowIndex,col_Line1,relationLineNumberInFile);
         duplicatesTable.setValue(outRowIndex,col_File2,receiverFile);
         duplicatesTable.setValue(outRowIndex,col_Line2,existingLineNumberInFile);
         }
       else
         receiverIndex.put(new Integer(receiverRowIndex),lineNumber,receiverPointNumber,receiverPointIndex);
       }

     // Reached only after every receiver row has been scanned; an exception partway leaves loaded
     // false with a partly filled table and index.
     loaded=true;
     }
   catch(Exception e)
     {
     // Exceptions are logged and swallowed, so callers must check isLoaded instead of expecting a
     // thrown error.
     ErrorLogger.log(e);
     }
   }

//*******************************************************
  // receiver row for a channel of the first relation covering it, -9999 if none
  public int findReceiver(ArrayList<Integer> indexes,int channel)
//*******************************************************
   {
   int i,j,
       fromChannel,
       toChannel,
       increment,
       lineNumber,
       receiverPointIndex,
       receiverPointNumber;
   try
     {
     // Relation rows are tried in list order, and the first whose channel range contains the
     // channel decides the result.
     for(Integer indexI:indexes)
       {
       i=indexI;
       fromChannel=relationData.getInt(i,fromChannelCol);
       toChannel=relationData.getInt(i,toChannelCol);
       increment=relationData.getInt(i,incrementCol);
       lineNumber=0;
       receiverPointIndex=0;
       // Uses the same 0 defaults as the constructor's scan, so keys built from relation rows line
       // up with receiver keys.
       if(receiverLineCol>=0)
         lineNumber=relationData.getInt(i,receiverLineCol);
       if(receiverPointIndexCol>=0)
         receiverPointIndex=relationData.getInt(i,receiverPointIndexCol);
       // Relation rows with ChannelIncrement above 1 are skipped even when the channel lies in
       // their range.
       if((channel>=fromChannel)&&(channel<=toChannel)&&(increment<=1))
         {
         // Example: FromChannel 1, ToChannel 48, FromReceiverPointNumber 200 and channel 10 give
         // j=9 and receiver point 209.
         j=channel-fromChannel;
         receiverPointNumber=relationData.getInt(i,fromReceiverPointCol)+j;
         if(receiverIndex.contains(lineNumber,receiverPointNumber,receiverPointIndex))
           return(receiverIndex.get(lineNumber,receiverPointNumber,receiverPointIndex));
         // A covering row whose receiver key is not indexed ends the search with -9999; later rows
         // are not tried.
         return(-9999);
         }
       }
     // -9999 also results when indexes is empty or no row covers the channel.
     return(-9999);
     }
   catch(Exception e)
     {
     ErrorLogger.log(e);
     // Any exception, such as iterating a null list, is logged and also yields -9999.
     return(-9999);
     }
   }
  
//*******************************************************
  public DataTable getDuplicatesTable()
//*******************************************************
   {
   // Null only if an exception occurred before the table was created in the constructor.
   return(duplicatesTable);
   }
  
//*******************************************************
  public String getErrorMessage()
//*******************************************************
   {
   // Empty unless a column check in the constructor failed.
   return(errorMessage);
   }

//*******************************************************
  public boolean isLoaded()
//*******************************************************
   {
   return(loaded);
   }

//*******************************************************
  protected DataTable receiverData,
                      relationData,
                      duplicatesTable;
  /**
   * Set true only at the end of a complete scan.
   */
  protected boolean loaded=false;
  /**
   * -9999 means the column was not found or is optional and absent.
   */
  protected int lineCol=-9999,
                pointCol=-9999,
                pointIndexCol=-9999,
                receiverLineCol=-9999,
                fromReceiverPointCol=-9999,
                toReceiverPointCol=-9999,
                receiverPointIndexCol=-9999,
                fromChannelCol=-9999,
                toChannelCol=-9999,
                incrementCol=-9999;
  protected String errorMessage="";
  /**
   * Maps a (line, point, index) key to the first receiver row with that key; filled by the
   * constructor and read by findReceiver.
   */
  protected SpatialGrid<Integer> receiverIndex=new SpatialGrid<Integer>();
  /**
   * File names keyed by FileID, used to label duplicate rows.
   */
  protected SpatialGrid<String> fileNames;
//*******************************************************
 }
