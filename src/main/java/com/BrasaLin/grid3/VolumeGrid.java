package com.BrasaLin.grid3;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/** 3D grid of float values, stored as data[z][y][x].*/
public class VolumeGrid implements Layer
{


 //----------------------------- protected properties and getters---------------------------

 /** Path to the file from which the grid was loaded.*/
 protected String filePath;

 /**Length of the header in the binary file, in bytes.*/
 protected int headerLength=1000;

 /**Loads the data if needed and returns whether data is present.*/
 public boolean isReady()
 {
   // load leaves data null when the file is missing or its header is rejected, so every call on
   // such a grid tries the load again.
   if (data==null) load();
   return data!=null;
 }

 /**Sample rate.*/
 protected double sampleRate=25;  public double getSampleRate() {return sampleRate;}



 /**Y range and step.*/
 protected double yMin=1400, yMax=5700, yStep=5700;
 protected int yCount=50;
 public double getYMin() {return yMin;}
 public double getYMax() {return yMax;}
 public int getYCount() {return yCount;}


 /**X range and step.*/
 protected double xMin, xMax, xStep;
 protected int xCount=50;  public double getXMin() {return xMin;}  public double getXMax() {return xMax;}  public double getXStep() {return xStep;}
 public int getXCount() {return xCount;}

 /**Range of the z coordinate.*/
 protected double zMin=0, zMax=16000;  public double getZMin() {return zMin;}  public double getZMax() {return zMax;}
 protected int zCount;

 /** Array of values.*/
 protected float[][][] data;

 /**Highest and lowest values.*/
 protected Extent range=new Extent();




//----------------------------- Construction and destruction ----------------------------------


public VolumeGrid(String filePathArg)
{
 try
 {
   filePath=filePathArg;
 }
 catch (Exception ex)	{ErrorLogger.log(ex);}
}





//------------------------------ Public routines ----------------------------------------------


/**Finds the highest value above 0.1 within 5 cells of the specified location in one layer,
 * ignoring the edge cells. Returns false if no such value is found.*/
public boolean findPeak(double x, double y, int layer)
{
 try
 {
   float[][] slice=data[layer];
   // Rounds to the nearest cell: x=xMin+2.6*xStep gives 3.1, so index 3. The cast truncates toward
   // zero, so offsets just below xMin also give 0.
   int iPeak=(int)(0.5+((x-xMin)/xStep)), jPeak=(int)(0.5+((y-yMin)/yStep));
   // Only values strictly above 0.1 count. The -9999 indexes mean not found and are tested below.
   float best=.1f;  peakXIndex=-9999;  peakYIndex=-9999;
   for (int i=iPeak-5; i<=iPeak+5; i++)
   {
     for (int j=jPeak-5; j<=jPeak+5; j++)
     {
       // Skips the outermost row and column and anything off the grid, so the 11x11 window may
       // hang past the edges. The slice is indexed [y][x].
       if (i<1 || i>=xCount-1 || j<1 || j>=yCount-1) continue;
       if (slice[j][i]>best)
       {
         best=slice[j][i];
         peakXIndex=i;
         peakYIndex=j;
       }
     }
   }
   // On failure peakX and peakY keep the values from the previous successful search.
   if (peakXIndex<0) return false;

   //convert the peak indexes to coordinates
   peakY=yMin+peakYIndex*yStep;
   peakX=xMin+peakXIndex*xStep;

   return true;
 }
 catch (Exception ex) {ErrorLogger.log(ex); return false;}
}

/**
 * Results of the last findPeak call. The indexes are -9999 after a search that found nothing.
 */
public int peakXIndex, peakYIndex;
public double peakY, peakX;




//------------------------------ Data routines ----------------------------------------------


/** Loads itself from the file system.*/
public void load()
{
 RandomAccessFile file=null;
 try
 {
   //set default contents
   dirty=true;  range.reset();  data=null;

   //if no file then done
   if (!FileUtils.exists(filePath)) return;
   // The exists check above keeps "rw" mode from creating an empty file here.
   file=new RandomAccessFile(filePath, "rw");

   //read header
   ByteBuffer bytes=BufferFactory.allocate(0, headerLength);
   // Header layout shared with save: ints at 0, 4, 8 (code, record size, version) and 12, 16, 20
   // (z, x, y counts); doubles at 30, 40/48, 60/68, 80/88. Offsets must change in both places
   // together.
   file.read(bytes.array(), 0, headerLength);
   int code=bytes.getInt(0), recordSize=bytes.getInt(4), objVersion=bytes.getInt(8);
   if (code!=0xC066) return;
   // Header-only files, which save writes when there is no data, have record size 0 and stop here
   // with data null.
   if (recordSize < 3) return;

   //read by version
   if (objVersion==1000)
   {
     //read header values
     zCount=bytes.getInt(12); xCount=bytes.getInt(16); yCount=bytes.getInt(20);
     sampleRate=bytes.getDouble(30);
     zMin=bytes.getDouble(40); zMax=bytes.getDouble(48);
     xMin=bytes.getDouble(60); xMax=bytes.getDouble(68);
     yMin=bytes.getDouble(80); yMax=bytes.getDouble(88);

     //compute derived values
     yStep=(yMax-yMin)/(yCount-1);
     // xStep passes through float precision, unlike yStep.
     xStep=(float)((xMax-xMin)/(xCount-1.0f));

     //read main data
     bytes=BufferFactory.allocate(0, recordSize);
     // recordSize must be at least 4*zCount*yCount*xCount, or getFloat throws partway through the
     // loops below.
     file.read(bytes.array(), 0, recordSize);
     // File order is z outermost, then y, then x, the same as data[z][y][x] and as save. Here i
     // runs over y and j over x.
     data=new float[zCount][yCount][xCount];
     int count=0;
     for (int k=0; k<zCount; k++)
     {
       for (int i=0; i<yCount; i++)
       {
         for (int j=0; j<xCount; j++)
         {
           data[k][i][j]=bytes.getFloat(count);
           count+=4;
         }
       }
     }
     file.close();
   }
 }
 catch (Exception ex)	{ErrorLogger.log(ex);}
 finally {try {if (file!=null) file.close();} catch (Exception ex) {ErrorLogger.log(ex);}}
}


/**Updates the range after its slices were set.*/
public void refresh() {computeRange();}

/**Updates the range object.*/
protected void computeRange()
{
 try
 {
   // Cleared first so a grid without data ends with an empty range.
   range.reset();
   if (data==null) return;
   for (int k=0; k<zCount; k++)
   {
     for (int i=0; i<yCount; i++)
     {
       for (int j=0; j<xCount; j++)
       {
         range.include(data[k][i][j]);
       }
     }
   }
   System.out.println("findRange"+range.getMin()+"  "+range.getMax());
 }
 catch (Exception ex)	{ErrorLogger.log(ex);}
}



/** Saves itself to the file system.*/
public void save()
{
 try
 {
   //open the file without truncating it
   RandomAccessFile file=new RandomAccessFile(filePath, "rw");

   //if no data then save a header and exit
   ByteBuffer bytes=BufferFactory.allocate(0, headerLength);
   int recordSize=0;
   // Four bytes per float, computed in int: 100x100x100 gives 4,000,000.
   if (data!=null) recordSize=4*zCount*xCount*yCount;
   int code=0xC066, objVersion=1000;
   bytes.putInt(0, code);  bytes.putInt(4, recordSize); bytes.putInt(8, objVersion);
   // load rejects this header-only form because of its record size.
   if (recordSize<1)
   {
     file.write(bytes.array(), 0, headerLength);
     file.close();
     return;
   }

   //write the header
   if (objVersion==1000)
   {
     //save header values
     bytes.putInt(12, zCount); bytes.putInt(16, xCount); bytes.putInt(20, yCount);
     // Same offsets as load.
     bytes.putDouble(30, sampleRate);
     bytes.putDouble(40, zMin); bytes.putDouble(48, zMax);
     bytes.putDouble(60, xMin); bytes.putDouble(68, xMax);
     bytes.putDouble(80, yMin); bytes.putDouble(88, yMax);

     //save header and main data
     file.write(bytes.array(), 0, headerLength);
     bytes=BufferFactory.allocate(0, recordSize);
     int count=0;
     for (int k=0; k<zCount; k++)
     {
       for (int i=0; i<yCount; i++)
       {
         for (int j=0; j<xCount; j++)
         {
           bytes.putFloat(count, data[k][i][j]);
           count+=4;
         }
       }
     }
     file.write(bytes.array(), 0, recordSize);
     file.close();
   }
 }
 catch (Exception ex)	{ErrorLogger.log(ex);}
}




/**Sets one z layer of data.
 * @param kUnit 0 to zCount-1.
 * @param array values indexed [y][x].*/
public void setSlice(int kUnit, float[][] array) throws Exception
{
 try
 {
   // The range is cleared so it can be recomputed. data must already be allocated by configure or
   // load, and array must be at least yCount by xCount. Failures are logged and rethrown.
   dirty=true;
   range.reset();
   for (int i=0;i<yCount; i++)
   {
     for (int j=0;j<xCount; j++)
     {
       data[kUnit][i][j]=array[i][j];
     }
   }
 }
 catch (Exception ex)	{ErrorLogger.log(ex); throw ex;}

}



/**
 * Sets the geometry and allocates a zero-filled grid. If allocation fails, data is null but the
 * new counts and ranges stay.
 */
public void configure(int zCountArg, double zMinArg, double zMaxArg, double xMinArg, double xMaxArg, int xCountArg, double yMinArg, double yMaxArg, int yCountArg, double sampleRateArg)
{
 try
 {
   zCount=zCountArg;
   zMin=zMinArg;
   zMax=zMaxArg;

   xMin=xMinArg;
   xMax=xMaxArg;
   xCount=xCountArg;

   yMin=yMinArg;
   yMax=yMaxArg;
   yCount=yCountArg;

   // Same step formulas as load.
   yStep=(yMax-yMin)/(yCount-1);
   xStep=(float)((xMax-xMin)/(xCount-1.0f));


   sampleRate=sampleRateArg;

   data=new float[zCount][yCount][xCount];


 }
 catch (Exception ex)
 {
    ErrorLogger.log(ex);
    data=null;
 }
}




//--------------------------------- Layer interface ----------------------------------------------



//Layer properties
protected boolean dirty=false;
/**
 * An id in [layerStart, layerEnd) selects z layer id-layerStart, so id 100003 is layer 3.
 */
public int layerStart=100000, layerEnd=200000, layerSpan=300000;


//Control overall layer properties
@Override
public boolean isVisible(int id) {return true;}
@Override
public int getLayer(int id) {return 0;}




//Draws one layer of the grid.
protected void drawGrid(PaintContext pc, int id)
{
 try
 {
   //get references
   ColorScale scale=pc.colorScale;
   ViewTransform vt=pc.transform;
   Graphics2D g=pc.graphics;

   //compute pixel size
   double mT=vt.getXScale(), bT=vt.getXOffset(), mX=vt.getYScale(), bX=vt.getYOffset();
   // The grid's y axis maps to screen horizontal and x to vertical. One pixel is added so
   // truncated cell sizes overlap rather than leave gaps: 12.7 becomes 13.
   int widthT=1+(int)(mT*yStep);
   float tempFloat=(float)(mX*xStep);
   int heightX=1+(int)(tempFloat);

   //loop over cell
   double x, t;
   for (int i=0; i<yCount; i++)
   {
     // Each cell is centred on its sample, so it starts half a step before.
     t=(int)(mT*(yMin+yStep*(i-0.5))+bT);
     x=mX*(xMin-0.5*xStep)+bX;
     for (int j=0;j<xCount; j++)
     {
       double value=data[id][i][j];
       // Values outside the color scale are not painted.
       if (scale.contains(value))
       {
         g.setColor(scale.getColor(value));
         g.fillRect((int)t, (int)x, widthT, heightX);
       }
       // Advances by the unrounded float step, so truncation error does not accumulate across the
       // column.
       x+=tempFloat;
     }
   }
 }
 catch (Exception ex)	{ErrorLogger.log(ex);}
}


//Draws the entire layer.
@Override
public void paint(PaintContext pc, int id)
{
 try
 {
   //abort if no data
   if (!isReady()) return;

   //abort if not right frame
   if (id<layerStart || id>=layerEnd) {dirty=false;  return;}

   //draw the tiles
   drawGrid(pc, id-layerStart);
 }
 catch (Exception ex)	{ErrorLogger.log(ex);}
}



//Adds the Y and X extents of the grid, with a margin.
@Override
public void writeCoordinates(Extent extentX, Extent extentY, int id)
{
 try
 {
   //abort if no data
   if (!isReady()) return;

   //abort if not right frame
   if (id<layerStart || id>=layerEnd) return;

   //grow to contain the grid plus a margin
   extentX.include(yMin-100);  extentX.include(yMax+100);
   extentY.include(xMin-40);  extentY.include(xMax+40);
 }
 catch (Exception ex)	{ErrorLogger.log(ex);}
}





//Adds the value range of the selected layer.
@Override
public void writeValues(Extent range, int id)
{
 try
 {
   //abort if no data
   if (!isReady()) return;

   //abort if not right frame
   if (id<layerStart || id>=layerEnd) return;

   //include zero and every value of the layer
   range.include(0);  range.include(.001);
   id=id-layerStart;
   for (int i=0;i<yCount; i++)
   {
     for (int j=0;j<xCount; j++)
     {
       double datum=data[id][i][j];
       range.include(datum);
     }
   }
 }
 catch (Exception ex)	{ErrorLogger.log(ex);}
}



//Static draw routine
@Override
public void preparePaint(PaintContext pc) {}







}
