/*
 * Holds a survey in memory as shot groups and receiver points, each built from a DataTable. In the
 * shot table, a row with a positive shot peg starts a new group, and following rows without a peg
 * add channel-to-peg ranges to that group. Receiver points are stored by peg in a grid and also in
 * a list ordered by peg. loadShots and loadReceivers each clear and rebuild their own collections,
 * and clear empties both. The constructor only loads the project's property file.
 */
package com.BrasaLin.grid;

import com.PecosCore.Data.DataTable;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;

import java.util.ArrayList;

//***********************************************************
public class SurveyProject extends SurveyDataset
//***********************************************************
 {

//***********************************************************
  public class ChannelRange
//***********************************************************
   {
   /**
    * A range is valid only if startA<endA and both spans are equal. For example, 1-48 with 101-148
    * (span 47 each) is valid, but 1-48 with 101-150 is not.
    */
   public boolean valid=false;
   public int startA,
              endA,
              startB,
              endB;

   public ChannelRange(int startA,int endA,int startB,int endB)
     {
     this.startA=startA;
     this.endA=endA;
     this.startB=startB;
     this.endB=endB;
     valid=(this.startA<this.endA)
       &&((this.endA-this.startA)==(this.endB-this.startB));
     }
   }

//***********************************************************
  public class ReceiverPoint
//***********************************************************
   {
   /**
    * -9999 until loadReceivers fills them; index is the source row.
    */
   public int index=-9999,
              peg=-9999;
   public double distance=0.0,
                 elevation=0.0,
                 easting=0.0,
                 northing=0.0,
                 increment=0.0;
   }
  
//***********************************************************
  public class ShotGroup
//***********************************************************
   {
   public int line=-9999,
              ffid=-9999,
              peg=-9999;

   public double skidInterval=0.0,
                 skidCount=0.0,
                 depth=0.0,
                 spare1=0.0,
                 spare2=0.0,
                 spare3=0.0;
   /**
    * Holds only ranges that passed the checks in addChannelRange.
    */
   public ArrayList<ChannelRange> channels=new ArrayList<ChannelRange>();

   public boolean addChannelRange(int startA,int endA,int startB,int endB)
     {
     ChannelRange channelRange;
     // Negative bounds are rejected with false and nothing is added.
     if((startA<0)||(endA<0)||(startB<0)||(endB<0))
       return(false);
     channelRange=new ChannelRange(startA,endA,startB,endB);
     if(channelRange.valid==false)
       return(false);
     channels.add(channelRange);
     return(true);
     }
   }

//***********************************************************
  public ArrayList<ShotGroup> shotGroups=new ArrayList<ShotGroup>();
//***********************************************************
  
//***********************************************************
  public boolean loadShots(DataTable dataTable)
//***********************************************************
   {
   int i;
   // Columns are looked up without hasColumn checks.
   int ffidCol,
       shotPegCol,
       skidIntervalCol,
       skidCountCol,
       depthCol,
       ch1Col,
       ch2Col,
       ch3Col,
       ch4Col,
       peg1Col,
       peg2Col,
       peg3Col,
       peg4Col;
   int peg,
       peg1,
       peg2,
       peg3,
       peg4,
       ch1,
       ch2,
       ch3,
       ch4;
   ShotGroup shotGroup;
   try
     {
     shotGroups.clear();
     ffidCol=dataTable.getColumnIndex("FFID");
     shotPegCol=dataTable.getColumnIndex("ShotPeg");
     skidIntervalCol=dataTable.getColumnIndex("SkidI");
     skidCountCol=dataTable.getColumnIndex("SkidC");
     depthCol=dataTable.getColumnIndex("Depth");
     ch1Col=dataTable.getColumnIndex("Ch1");
     ch2Col=dataTable.getColumnIndex("Ch2");
     ch3Col=dataTable.getColumnIndex("Ch3");
     ch4Col=dataTable.getColumnIndex("Ch4");
     peg1Col=dataTable.getColumnIndex("Peg1");
     peg2Col=dataTable.getColumnIndex("Peg2");
     peg3Col=dataTable.getColumnIndex("Peg3");
     peg4Col=dataTable.getColumnIndex("Peg4");

     // This starting group has peg -9999, so rows without a peg that come before the first pegged
     // row fail the peg>0 test and are dropped.
     shotGroup=new ShotGroup();
     for(i=0;i<dataTable.getRowCount();i++)
       {
       peg=dataTable.getInt(i,shotPegCol);
       peg1=dataTable.getInt(i,peg1Col);
       peg2=dataTable.getInt(i,peg2Col);
       peg3=dataTable.getInt(i,peg3Col);
       peg4=dataTable.getInt(i,peg4Col);
       ch1=dataTable.getInt(i,ch1Col);
       ch2=dataTable.getInt(i,ch2Col);
       ch3=dataTable.getInt(i,ch3Col);
       ch4=dataTable.getInt(i,ch4Col);
       // rows without a shot peg continue the current shot group
       if(peg<1)
         {
         // addChannelRange returns false for invalid ranges, which here just skips them.
         if(shotGroup.peg>0)
           {
           shotGroup.addChannelRange(ch1,ch2,peg1,peg2);
           shotGroup.addChannelRange(ch3,ch4,peg3,peg4);
           }
         }
       else
         {
         // Each row with a positive peg starts and stores a new group, which later rows without a
         // peg extend.
         shotGroup=new ShotGroup();
         shotGroup.peg=peg;
         shotGroup.addChannelRange(ch1,ch2,peg1,peg2);
         shotGroup.addChannelRange(ch3,ch4,peg3,peg4);
         // Magnitudes of 99999 or more become 0.0, so 12.5 stays 12.5 and -99999 becomes 0.0.
         shotGroup.depth=valueOrDefault(dataTable.getDouble(i,depthCol),0.0);
         shotGroup.skidInterval=valueOrDefault(dataTable.getDouble(i,skidIntervalCol),0.0);
         shotGroup.skidCount=valueOrDefault(dataTable.getDouble(i,skidCountCol),0.0);
         // FFID is stored as read, without the range filter.
         shotGroup.ffid=dataTable.getInt(i,ffidCol);
         shotGroups.add(shotGroup);
         }
       }
     return(true);
     }
   catch(Exception e)
     {
     ErrorLogger.log(e);
     return(false);
     }
   }
  
//***********************************************************
  protected double valueOrDefault(double value,double defaultValue)
//***********************************************************
   {
   // The comparison is strict, so 99999.0 itself returns the default, and NaN fails the test and
   // also returns the default.
   if(Math.abs(value)<99999.0)
     return(value);
   return(defaultValue);
   }
  
//***********************************************************
  public SpatialGrid<ReceiverPoint> receiversByPeg=new SpatialGrid<ReceiverPoint>();
  /**
   * Receivers in ascending peg order, one entry per distinct peg found in receiversByPeg.
   */
  public ArrayList<ReceiverPoint> receivers=new ArrayList<ReceiverPoint>();
  /**
   * Range of pegs seen by the last loadReceivers call.
   */
  public int minPeg,
             maxPeg;
//***********************************************************
  
//***********************************************************
  public boolean loadReceivers(DataTable dataTable)
//***********************************************************
   {
   int i;
   int pegCol,
       distanceCol,
       elevationCol,
       eastingCol,
       northingCol,
       incrementCol;
   ReceiverPoint receiver;
   try
     {
     receivers.clear();
     receiversByPeg.clear();
     // Extreme starting values let the first row set both bounds; with no rows minPeg stays above
     // maxPeg and the ordering loop does nothing.
     minPeg=Integer.MAX_VALUE;
     maxPeg=Integer.MIN_VALUE;
     pegCol=dataTable.getColumnIndex("Peg");
     distanceCol=dataTable.getColumnIndex("Distance");
     elevationCol=dataTable.getColumnIndex("Elevation");
     eastingCol=dataTable.getColumnIndex("Easting");
     northingCol=dataTable.getColumnIndex("Northing");
     incrementCol=dataTable.getColumnIndex("Increment");
     for(i=0;i<dataTable.getRowCount();i++)
       {
       receiver=new ReceiverPoint();
       receiver.index=i;
       receiver.peg=dataTable.getInt(i,pegCol);
       receiver.distance=dataTable.getDouble(i,distanceCol);
       receiver.elevation=dataTable.getDouble(i,elevationCol);
       receiver.easting=dataTable.getDouble(i,eastingCol);
       receiver.northing=dataTable.getDouble(i,northingCol);
       receiver.increment=dataTable.getDouble(i,incrementCol);
       receiversByPeg.put(receiver,receiver.peg);
       minPeg=Math.min(minPeg,receiver.peg);
       maxPeg=Math.max(maxPeg,receiver.peg);
       }
     // receivers sorted by peg
     for(i=minPeg;i<=maxPeg;i++)
       {
       // Probes every integer from minPeg to maxPeg, so the cost follows the peg span; pegs 100
       // and 105 give six probes and two entries.
       if(receiversByPeg.contains(i))
         receivers.add(receiversByPeg.get(i));
       }
     return(true);
     }
   catch(Exception e)
     {
     ErrorLogger.log(e);
     return(false);
     }
   }
  
//***********************************************************
  public void clear()
//***********************************************************
   {
   try
     {
     // Empties both receiver collections and the shot groups.
     receivers.clear();
     receiversByPeg.clear();
     shotGroups.clear();
     }
   catch(Exception e)
     {
     ErrorLogger.log(e);
     }
   }
  
//***********************************************************
  public SurveyProject(String fileName) throws Exception
//***********************************************************
   {
   // Exceptions are logged and swallowed, so loaded stays false if the property file cannot be
   // read.
   try
     {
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
 }
