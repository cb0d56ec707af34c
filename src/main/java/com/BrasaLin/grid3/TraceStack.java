package com.BrasaLin.grid3;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.BrasaLin.grid2.Grid3D;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/** Manages access to a stack of traces in the file system.*/
public class TraceStack
{


//---------------------------- readable properties -------------------------------

/**Flag indicating properties have been loaded.*/
protected boolean loaded=false;

/**Folder we read the data files from.*/
protected String dirPath;


/**
 * Supplies the inline and crossline origins and grid counts used in load.
 */
protected Grid3D countGrid;

protected Grid3D weightGrid;

/**Contains the global stack parameters.*/
protected ParamFile params=new ParamFile();


//Main grid parameters of the stacked traces.
protected int inlineCount, inlineOrigin, gridInlineCount;
protected int crosslineCount, crosslineOrigin, gridCrosslineCount;
/**
 * traceBytes holds 2 bytes per sample. headerBytes holds 4 bytes per header value.
 */
protected int sampleCount, headerCount, headerBytes, traceBytes;
protected float digitization, minTime;



//------------ readable data values --------------------------------

protected ByteBuffer traceData, headerData;

protected String headerPath, tracePath;



//---------------------------- readable temp values -------------------------------


/**Flag indicating the trace fields are filled.*/
protected boolean hasTrace=false;

/**Trace values converted to main file units.*/
protected float[] trace;
public float[] getTrace() {return trace;}

/**Header values converted to main file units.*/
protected float[] headers;


public int getSampleCount() {return sampleCount;}
public float getMinTime() {return minTime;}
public float getDigitization() {return digitization;}



//---------------------------- get and set routines -------------------------------

/**Flag indicating we loaded the properties.*/
public boolean isLoaded() {return loaded;}



//---------------------------------- Public routines ---------------------------------


/**Loads the grids and parameters and reads all traces and headers of the stack.*/
public void load(String dirPathArg)
{
 try
 {
   //get trace volume information
   loaded=false;
   dirPath=dirPathArg;


   String filePath;

   filePath= dirPathArg+"/count.grid3d";
   countGrid= new Grid3D(filePath);

   //get weight grid and parameters
   filePath= dirPathArg+"/weight.grid3d";
   weightGrid= new Grid3D(filePath);


   //read the stack parameters
   filePath= dirPathArg+"/params.xml";
   params.load(filePath);

   //store commonly used parameters
   minTime=(float)params.getDouble("MinTime");
   digitization=(float)params.getDouble("Digi");
   inlineCount=params.getInt("InlineCount");
   crosslineCount=params.getInt("CrosslineCount");
   // Counts come from params.xml, origins from the count grid. Every offset below is relative to
   // these origins.
   inlineOrigin=countGrid.getInlineMin();
   gridInlineCount=countGrid.getInlineCount();
   crosslineOrigin=countGrid.getCrosslineMin();
   gridCrosslineCount=countGrid.getCrosslineCount();
   sampleCount=params.getInt("SamplesPerTrace");
   headerCount=params.getInt("HeaderCount");

   //allocate main family arrays
   headers=new float[headerCount];
   trace=new float[sampleCount];

   //prepare to fill the families
   tracePath=dirPath+"/stack.data";
   headerPath=dirPath+"/stack.hdr";
   // Computed in int: 200 inlines x 300 crosslines x 1000 samples gives 120,000,000 bytes, all
   // held in memory.
   traceBytes=2*inlineCount*crosslineCount*sampleCount;
   traceData=ByteBuffer.allocate(traceBytes);
   headerBytes=4*inlineCount*crosslineCount*headerCount;
   headerData=ByteBuffer.allocate(headerBytes);
   RandomAccessFile file;

   //read the data
   file=new RandomAccessFile(tracePath, "rw");
   // "rw" creates a missing file as empty instead of throwing, and the buffer then stays zero.
   file.read(traceData.array(), 0, traceBytes);
   file.close();
   file=new RandomAccessFile(headerPath, "rw");
   file.read(headerData.array(), 0, headerBytes);
   file.close();

   //flag success
   loaded=true;
 }
 catch (Exception ex) {ErrorLogger.log(ex);}
}



/**Returns the value of one header at the specified inline and crossline.
 * Returns -9999 if missing trace or header.*/
public float getHeaderValue(int inline, int crossline, int headerOffset) throws Exception
{
 try
 {

   // -9999 is also the marker resetLayer writes.
   if (!loaded) return -9999;

   int inlineOffset=inline-inlineOrigin;
   int crosslineOffset=crossline-crosslineOrigin;

   // if fall off edge then return missing value
   if (inlineOffset<0 || inlineOffset>=inlineCount) return -9999;
   if (crosslineOffset<0 || crosslineOffset>=crosslineCount) return -9999;

   //if we have this header/trace then read it, else return missing value
   int offset=4*headerCount*(crosslineOffset+inlineOffset*crosslineCount)+4*(2+headerOffset);
   return headerData.getFloat(offset);
 }
 catch (Exception ex) {ErrorLogger.log(ex); throw ex;}
}







/**Reads the trace and headers at the specified inline and crossline.
 * Fills in the headers and trace array in floating point units, the trace scaled by 1/headers[1].*/
public void readTrace(int inline, int crossline) throws Exception
{
 try
 {

   hasTrace=false;
   if (!loaded) return;

   //if no such cell then unfill and exit
   for (int t=0; t<sampleCount; t++)        trace[t]=0;
   for (int t=0; t<headerCount; t++)      headers[t]=0;
   int inlineOffset=inline-inlineOrigin;
   int crosslineOffset=crossline-crosslineOrigin;
   if (inlineOffset<0 || inlineOffset>=inlineCount) return;
   if (crosslineOffset<0 || crosslineOffset>=crosslineCount) return;

   //read the header values
   int offset=4*headerCount*(crosslineOffset+inlineOffset*crosslineCount);
   for (int i=0; i<headerCount; i++)        headers[i]=headerData.getFloat(offset+4*i);

   //read the trace
   float scalar=(headers[1]==0) ? 0f : 1.0f/(headers[1]+1.0e-40f);
   // Two bytes per sample, in the same cell order as the header file.
   int traceOffset=2*sampleCount*(crosslineOffset+inlineOffset*crosslineCount);
   for (int t=0; t<sampleCount; t++) trace[t]=scalar*traceData.getShort(traceOffset+2*t);
   hasTrace=true;
 }
 catch (Exception ex) {ErrorLogger.log(ex); throw ex;}
}


/**Finds the mean of the absolute values.*/
public float averageAbsolute(float[] array)
{
 try
 {
   float sum=0;
   for (int i=0; i<array.length; i++)        sum+=Math.abs(array[i]);
   // An empty array gives 0/0, which is NaN, not an exception.
   return sum/array.length;
 }
 catch (Exception ex) {ErrorLogger.log(ex); return 0;}
}


public void setLayer(int layer)
{
}


/**Returns a new grid containing just the specified header value.*/
public Grid3D buildWeightGrid(int header)
{
 try
 {
   if (!loaded) return null;
   // Only the three header slots after amplitude and scalar are accepted.
   if (header<0 || header>=3) return null;

   //create new grid from the weight grid
   Grid3D temp=new Grid3D(weightGrid);
   temp.initializeDefault();
   int count=0;
   for (int i=0; i<inlineCount; i++)
   {
     for (int j=0; j<crosslineCount; j++)
     {
       //get the header value for each trace
       int offset=4*headerCount*(j+i*crosslineCount)+4*(2+header);
       float value=headerData.getFloat(offset);
       // Negative values, including the -9999 marker, are left out of the grid.
       if (value<0) continue;
       // Positions are looked up with absolute inline and crossline numbers.
       temp.addSample(weightGrid.getX(i+inlineOrigin, j+crosslineOrigin), weightGrid.getY(i+inlineOrigin, j+crosslineOrigin), value, 1);
       count++;
     }
   }

   //compute the grid
   if (count<1) {temp.releaseCellArrays(); return temp;}
   temp.computeGrid(4);
   temp.releaseCellArrays();
   return temp;
 }
 catch (Exception ex) {ErrorLogger.log(ex); return null;}
}


/**Sets the value to -9999 for all traces.*/
public void resetLayer(int header)
{
 try
 {
   if (!loaded) return;
   if (header<0 || header>=3) return;
   for (int i=0; i<inlineCount; i++)
   {
     for (int j=0; j<crosslineCount; j++)
     {
       //get the header value for each trace
       int offset=4*headerCount*(j+i*crosslineCount)+4*(2+header);
       // The whole header buffer is written back, not just this slot.
       headerData.putFloat(offset, -9999);
     }
   }
   RandomAccessFile file=new RandomAccessFile(headerPath, "rw");
   file.write(headerData.array(), 0, headerBytes);
   file.close();
 }
 catch (Exception ex) {ErrorLogger.log(ex);}
}

/**Updates the headers with those contained in the traces.*/
public void writeHeaders(DataSet set)
{
 try
 {
   if (!loaded) return;

   //get column paths for inline and crossline and compile the header name list
   int indexInline=set.getColumns().addColumn("Trace", "Inline", DataType.Int);
   int indexCrossline=set.getColumns().addColumn("Trace", "Crossline", DataType.Int);
   int[] columns;
   String colName;
   int paramCount=headerCount;
   // The first two columns are amplitude and scalar. Only the remaining headers are compared and
   // written, so those two never change in the file.
   int otherCount=paramCount-2;
   columns=new int[paramCount];
   columns[0]=set.getColumns().findColumn("Trace", "Amplitude");
   columns[1]=set.getColumns().findColumn("Trace", "Scalar");
   for (int i=0; i<otherCount; i++)
   {
     // Header names are numbered from 1, matching slot i+2.
     colName=ColumnNames.getName(i+1);
     columns[i+2]=set.getColumns().findColumn("Trace", colName);
   }

   //for each trace in the data set
   int changed=0;
   Trace t;
   DataRow row;
   int inline, crossline;
   int di, dj;
   int offset;
   int paramIndex;
   float value;
   for (int i=0; i<set.getTraceCount(); i++)
   {
     //get column values
     t=set.getTrace(i);
     row=t.getHeaders();
     inline=row.getInt(indexInline);
     crossline=row.getInt(indexCrossline);
     di=inline-inlineOrigin;  dj=crossline-crosslineOrigin;
     if (di<0 || di>=inlineCount) continue;
     if (dj<0 || dj>=crosslineCount) continue;

     //see if any header value has changed
     offset=4*headerCount*(dj+di*crosslineCount);
     for (int j=0; j<otherCount; j++)
     {
       paramIndex=j+2;
       value=row.getFloat(columns[paramIndex]);
       // The 0.001 tolerance keeps float round-off from forcing a rewrite. The file is rewritten
       // only if some value moved.
       if (Math.abs(value-headerData.getFloat(offset+(paramIndex*4)))>.001f)
       {
         changed=1;
         headerData.putFloat(offset+(paramIndex*4), value);
       }
     }
   }

   //write the altered headers to the stack
   if (changed==0) return;
   RandomAccessFile file=new RandomAccessFile(headerPath, "rw");
   file.write(headerData.array(), 0, headerBytes);
   file.close();
 }
 catch (Exception ex) { ErrorLogger.log(ex);}
}

/**Fills in the set with traces that have the specified inline and varying crossline.*/
public DataSet buildTraces(int inline)
{
 try
 {
   DataSet traceSet=new DataSet();
   if (!loaded) return traceSet;

   //get column paths for inline and crossline and compile the header name list
   int indexInline=traceSet.getColumns().addColumn("Trace", "Inline", DataType.Int);
   int indexCrossline=traceSet.getColumns().addColumn("Trace", "Crossline", DataType.Int);
   int indexCdpX=traceSet.getColumns().addColumn("Trace", "CdpX", DataType.Double);
   int indexCdpY=traceSet.getColumns().addColumn("Trace", "CdpY", DataType.Double);
   int[] columns;
   String colName;
   int paramCount=headerCount;
   int otherCount=paramCount-2;
   columns=new int[paramCount];
   columns[0]=traceSet.getColumns().addColumn("Trace", "Amplitude", DataType.Double);
   columns[1]=traceSet.getColumns().addColumn("Trace", "Scalar", DataType.Double);
   for (int i=0; i<otherCount; i++)
   {
     colName=ColumnNames.getName(i+1);
     columns[i+2]=traceSet.getColumns().addColumn("Trace", colName, DataType.Double);
   }

   //get all traces
   float minHeader=Float.MAX_VALUE;
   float maxHeader=Float.MIN_VALUE;
   for (int i=0; i<crosslineCount; i++)
   {

     //read the trace from the data folder
     readTrace(inline, i+crosslineOrigin);
     if (!hasTrace) continue;

     //create trace record
     Trace t=traceSet.addTrace();
     DataRow row=t.getHeaders();
     row.setValue(indexInline, inline);
     // The stored crossline and the CdpX/CdpY lookup use crosslineOrigin from the count grid,
     // the same origin the trace itself was read relative to.
     row.setValue(indexCrossline, i+crosslineOrigin);
     double x=weightGrid.getX(inline, i+crosslineOrigin);
     double y=weightGrid.getY(inline, i+crosslineOrigin);
     row.setDouble(indexCdpX, x);
     row.setDouble(indexCdpY, y);

     //fill headers
     for (int h=0; h<paramCount; h++) row.setDouble(columns[h], (double)headers[h]);

     //fill trace
     t.getSamples().setValues(trace, sampleCount);
     t.getSamples().setMinTime(minTime);
     t.getSamples().setDigitization(digitization);
   }

   //set the trace header colors
   traceSet.getMarkers().addMarker(ColumnNames.getName(1), Color.black, 5, MarkerShape.FilledSquare);
   traceSet.getMarkers().addMarker(ColumnNames.getName(2), Color.magenta, 5, MarkerShape.FilledSquare);
   traceSet.getMarkers().addMarker(ColumnNames.getName(3), Color.cyan, 5, MarkerShape.FilledSquare);

   //return the new traces
   return traceSet;
 }
 catch (Exception ex) {ErrorLogger.log(ex); return null;}
}


/**
 * Returns the weight grid's crossline origin. buildTraces uses crosslineOrigin for crossline numbers.
 */
public int getWeightOriginI() {return weightGrid.getCrosslineMin();}
public int getWeightCountI() {return weightGrid.getCrosslineCount();}

public int getWeightOriginJ() {return weightGrid.getInlineMin();}
public int getWeightCountJ() {return weightGrid.getInlineCount();}


public Grid3D getWeightGrid() {return weightGrid;}


}
