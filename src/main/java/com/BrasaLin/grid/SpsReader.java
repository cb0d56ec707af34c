/*
 * Reads a project's property file on construction. load() then fetches the shot, receiver and
 * relation tables by name, checks the relation channel columns, and indexes shots by (line, point,
 * index). Any repeated shot key fails the load. load() also groups relation rows by FFID when
 * their shot key is found. processTrace, meant to be called after a successful load, adds to
 * missingCount for each trace whose FFID has no group or whose channel lies outside every grouped
 * relation row's range. load resets missingCount and rebuilds both grids on each call.
 */
package com.BrasaLin.grid;

import com.PecosCore.Data.DataTable;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

//***********************************************************
public class SpsReader extends SurveyDataset
//***********************************************************
 {

//***********************************************************
  public static String versionKey="SPS_Version";
  public static String version0Key="SPS_Version_0";
  public static String version21Key="SPS_Version_21";
  
//***********************************************************
  public SpsReader(String fileName) throws Exception
//***********************************************************
   {
   // Exceptions are logged and swallowed, so loaded stays false if the property file cannot be
   // read.
   try
     {
     // The project folder is the name joined to the application's default path, and the properties
     // come from ProjectDescription.xml inside it.
     this.name=fileName;
     this.basePath=FileUtils.combine(AppContext.getDefaultPath(),this.name);
     this.outputPath=this.basePath+"/ProjectDescription.xml";
     this.properties.load(this.outputPath);
     this.loaded=true;
     }
   catch(Exception e)
     {
     ErrorLogger.log(e);
     }
   }
  
//***********************************************************
  public class FfidGroup
//***********************************************************
   {
   /**
    * FFID this group is keyed under.
    */
   public int ffid;
   /**
    * Relation rows with this FFID whose shot key was found, in ascending order.
    */
   public ArrayList<Integer> indexes;
   /**
    * Shot row of the last matching relation row; 0 until a match.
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
  /**
   * Maps a (line, point, index) key to its shot row; rebuilt by indexShots.
   */
  protected SpatialGrid<Integer> shotIndex=new SpatialGrid<Integer>();
  /**
   * Null until load fetches them.
   */
  protected DataTable shotTable=null,
                      receiverTable=null,
                      relationTable=null;
//***********************************************************
  
//***********************************************************
  public String errorMessage="";
//***********************************************************
 
//***********************************************************
  protected boolean validateRelation()
//***********************************************************
   {
   // Checks all three channel columns before reading any, then caches their positions for
   // processTrace.
   try
     {
     if(relationTable.hasColumn("ChannelIncrement")==false)
       {
       errorMessage="Relation must have ChannelIncrement";
       return(false);
       }
     if(relationTable.hasColumn("FromChannel")==false)
       {
       errorMessage="Relation must have FromChannel";
       return(false);
       }
     if(relationTable.hasColumn("ToChannel")==false)
       {
       errorMessage="Relation must have ToChannel";
       return(false);
       }

     fromChannelCol=relationTable.getColumnIndex("FromChannel");
     toChannelCol=relationTable.getColumnIndex("ToChannel");
     channelIncrementCol=relationTable.getColumnIndex("ChannelIncrement");

     return(true);
     }
   catch(Exception e)
     {
     ErrorLogger.log(e);
     return(false);
     }
   }

//***********************************************************
  protected boolean hasLineNumber=false,
                    hasPointIndex=false;
  protected boolean spare1=false,
                    spare2=false;
  /**
   * Optional-column indexes start at -9999 for "absent"; the others are set by validateRelation or
   * indexShots before use.
   */
  protected int shotPointNumberCol,
                shotLineCol=-9999,
                shotPointIndexCol=-9999,
                relationShotPointCol,
                relationShotLineCol=-9999,
                relationShotPointIndexCol=-9999,
                fromChannelCol,
                toChannelCol,
                channelIncrementCol;
//***********************************************************
  
//***********************************************************
  protected boolean indexShots()
//***********************************************************
   {
   int shotRowIndex,
       j,
       pointNumber,
       pointIndex,
       lineNumber,
       ffid,
       ffidCol,
       relationRowIndex,
       shotPointNumber;
   FfidGroup ffidGroup;
   try
     {
     // Cleared so that each load rebuilds from scratch instead of mixing in an earlier table.
     ffidGroups.clear();
     shotIndex.clear();

     if(shotTable.hasColumn("PointNumber")==false)
       {
       errorMessage="Shot must have PointNumber";
       return(false);
       }
     if(relationTable.hasColumn("ShotPointNumber")==false)
       {
       errorMessage="Relation must have ShotPointNumber";
       return(false);
       }

     shotPointNumberCol=shotTable.getColumnIndex("PointNumber");
     relationShotPointCol=relationTable.getColumnIndex("ShotPointNumber");

     // hasPointIndex and hasLineNumber record which optional key parts the shot table carries.
     hasPointIndex=shotTable.hasColumn("PointIndex");
     if(hasPointIndex)
       {
       if(relationTable.hasColumn("ShotPointIndex")==false)
         {
         errorMessage="Shot has PointIndex, therefore Relation must have ShotPointIndex";
         return(false);
         }
       shotPointIndexCol=shotTable.getColumnIndex("PointIndex");
       relationShotPointIndexCol=relationTable.getColumnIndex("ShotPointIndex");
       }

     hasLineNumber=shotTable.hasColumn("LineNumber");
     if(hasLineNumber)
       {
       if(relationTable.hasColumn("ShotLineNumber")==false)
         {
         errorMessage="Shot has LineNumber, therefore Relation must have ShotLineNumber";
         return(false);
         }
       shotLineCol=shotTable.getColumnIndex("LineNumber");
       relationShotLineCol=relationTable.getColumnIndex("ShotLineNumber");
       }
     
     for(shotRowIndex=0;shotRowIndex<shotTable.getRowCount();shotRowIndex++)
       {
       // Absent key parts are -9999, and relation rows below use the same default so their keys
       // still match.
       lineNumber=-9999;
       pointNumber=shotTable.getInt(shotRowIndex,shotPointNumberCol);
       pointIndex=-9999;
       if(shotPointIndexCol>=0)
         pointIndex=shotTable.getInt(shotRowIndex,shotPointIndexCol);
       if(shotLineCol>=0)
         lineNumber=shotTable.getInt(shotRowIndex,shotLineCol);
       // A repeated key fails the whole load; shotIndex then holds only the rows before the
       // repeat.
       if(shotIndex.contains(lineNumber,pointNumber,pointIndex))
         {
         errorMessage="LineNumber/PointNumber/PointIndex do not uniquely identify shots";
         return(false);
         }
       shotIndex.put(new Integer(shotRowIndex),lineNumber,pointNumber,pointIndex);
       }
     
     // j counts relation rows whose shot is not found
     j=0;
     // FFID is read without a hasColumn check.
     ffidCol=relationTable.getColumnIndex("FFID");
     for(relationRowIndex=0;relationRowIndex<relationTable.getRowCount();relationRowIndex++)
       {
       
       ffid=relationTable.getInt(relationRowIndex,ffidCol);
       // Every FFID gets a group, even one whose rows never match a shot.
       if(ffidGroups.contains(ffid)==false)
         ffidGroups.put(new FfidGroup(ffid),ffid);
       
       lineNumber=-9999;
       shotPointNumber=relationTable.getInt(relationRowIndex,relationShotPointCol);
       pointIndex=-9999;
       if(relationShotPointIndexCol>=0)
         pointIndex=relationTable.getInt(relationRowIndex,relationShotPointIndexCol);
       if(relationShotLineCol>=0)
         lineNumber=relationTable.getInt(relationRowIndex,relationShotLineCol);
       
       // Example: relation rows 3 and 4 with FFID 10 and shot key (-9999,55,-9999) matching shot
       // row 6 give indexes [3,4] and matchIndex 6.
       if(shotIndex.contains(lineNumber,shotPointNumber,pointIndex))
         {
         ffidGroup=ffidGroups.get(ffid);
         ffidGroup.indexes.add(relationRowIndex);
         ffidGroup.matchIndex=shotIndex.get(lineNumber,shotPointNumber,pointIndex);
         }
       else
         j++;
       
       }
     
     // Success means the key was unique for all shots; unmatched relation rows do not fail the
     // load.
     return(true);
     }
   catch(Exception e)
     {
     ErrorLogger.log(e);
     return(false);
     }
   }

//***********************************************************
  protected int missingCount=0;
//***********************************************************
  
//***********************************************************
  // counts traces whose FFID and channel have no relation entry
  public void processTrace(int ffid,int ch,ByteBuffer traceBytes,int sampleIndex)
//***********************************************************
   {
   int relationIndex;
   boolean found;
   try
     {
     
     int fromChannel=0,
     toChannel=0;
     // A trace whose FFID has no group counts once as missing.
     if(ffidGroups.contains(ffid)==false)
       missingCount++;
     else
       {
       found=false;
       // Searches the matched relation rows of this FFID and stops at the first whose inclusive
       // range holds the channel. Example: ranges 1-48 and 49-96 leave channel 60 uncounted and
       // count channel 100.
       for (Integer relIndex:ffidGroups.get(ffid).indexes)
         {
         relationIndex=relIndex;
         fromChannel=relationTable.getInt(relationIndex,fromChannelCol);
         toChannel=relationTable.getInt(relationIndex,toChannelCol);
         relationTable.getInt(relationIndex,channelIncrementCol);
         
         if((ch>=fromChannel)&&(ch<=toChannel))
           {
           found=true;
           break;
           }
         }
       // Also counted when the FFID's group has no relation rows.
       if(found==false)
         missingCount++;
       }
     }
   catch(Exception e)
     {
     // On an exception the trace is logged and not counted.
     ErrorLogger.log(e);
     }
   }
  
//***********************************************************
  public boolean load()
//***********************************************************
   {
   try
     {
     // Resets the count so each load starts a fresh tally for processTrace.
     missingCount=0;
     shotTable=tables.get(shotName);
     receiverTable=tables.get(receiverName);
     relationTable=tables.get(relationName);
     // Relation channel columns are checked first; a failure stops before the shot index is
     // rebuilt and leaves errorMessage set.
     if(validateRelation()==false)
       return(false);
     if(indexShots()==false)
       return(false);
     return(true);
     }
   catch(Exception e)
     {
     ErrorLogger.log(e);
     // Exceptions are logged and reported as false.
     return(false);
     }
   }
  
//***********************************************************
 }
