/*
 * Writes ensembles of traces to one binary file in native byte order. The file holds a 300-byte
 * header, then 50 bytes per header descriptor, then, when tracking is on, 20 bytes per expected
 * ensemble, then fixed-size trace records appended by appendRecord. The constructor creates the
 * file, and startTracking must come before the first appendRecord. The first appendRecord lays out
 * the descriptors and writes the leading blocks through initFile. writeFile comes last and fills
 * in the header and tracking block in place.
 */
package com.BrasaLin.storage;

import com.PecosCore.Data.lookup.Dictionary;
import com.PecosCore.Data.interpolation.Interpolator;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.DescriptorSet;
import com.PecosCore.ensemble.Trace;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EnsembleFileWriter 
  {
   protected Dictionary dictionary = new Dictionary();
   
   protected String fileName;
   protected int sampleCapacity;
   
   protected int recordCount = 0;
   /**
    * Fixed at 300 bytes: initFile writes it as a placeholder, and writeFile fills it.
    */
   protected ByteBuffer header = ByteBuffer.allocate(300);
   
   protected DescriptorSet descriptors;
   protected ByteBuffer descriptorBlock;
   protected int descriptorBlockSize = 0;
   /**
    * Header ids of the descriptors in file order, used to read each trace's values.
    */
   protected int[] descriptorIds;
   /**
    * Running extremes for each descriptor, printed by writeFile; the arrays have room for 300
    * descriptors.
    */
   protected double[] maxValues = new double[300];
   protected double[] minValues = new double[300];
   
   /**
    * Bytes per trace: a 20-byte prefix, 8 per descriptor value and 2 per sample slot.
    */
   protected int recordSize;
   protected int valueBytes;
   protected int sampleBytes;
   protected int headerBytes;
   protected int bufferSize = 0;
   protected ByteBuffer recordBuffer;
   
   /**
    * Tracking state: one 20-byte entry per appended ensemble, written after the descriptor block.
    */
   protected boolean trackingEnabled = false;
   protected int trackedCount = 0;
   protected int trackedIndex = 0;
   protected int trackBufferSize = 0;
   protected ByteBuffer trackBuffer;
   /**
    * Descriptor index of the tracked item, or -9999 when none is set.
    */
   protected int trackIndex = -9999;
   protected int firstIndex = -9999;
   protected int lastIndex = -9999;
   protected String trackName = "";
   protected String auxName = "";
   protected String auxLabel = "";
   protected String trackLabel = "";
   
   protected String auxText = "";
   protected String auxValue = "";
   
//---------------------------------------------------------------------------------------------------------
   
   public void startTracking(String name, String label, int expectedEnsembleCount) 
     {
      trackName = name;
      trackLabel = label;
      trackingEnabled = true;
      trackedCount = expectedEnsembleCount;
      trackedIndex = 0;
      // Sized here for the expected count; initFile replaces the buffer when the tracked
      // descriptor exists and turns tracking off when it doesn't.
      trackBufferSize = 5*4*trackedCount;
      trackBuffer = ByteBuffer.allocate(trackBufferSize);
     }
   
//---------------------------------------------------------------------------------------------------------
   
   public EnsembleFileWriter(String fileName, int sampleCapacityIn) 
     {
      try
       {
        this.fileName = fileName;
        // Every record reserves at least 100 sample slots.
        this.sampleCapacity = Math.max(sampleCapacityIn, 100);
        com.PecosCore.util.FileUtils.createFile(fileName);
       }
      catch(Exception e) { e.printStackTrace(); }
     }
        
//---------------------------------------------------------------------------------------------------------
   
   public void writeFile()
     {
      try
       {       
        // Ints go at bytes 0..36 and doubles at 100..116; the rest of the 300 bytes stays as
        // allocated.
        header.putInt(0, 5445789);				// key bytes
        header.putInt(4, 1000);
        header.putInt(8, 1001);
        header.putInt(12, sampleCapacity);
        header.putInt(16, recordCount);
        header.putInt(20, descriptors.size());
        header.putInt(24, trackedCount);        // 5-word tracker block
        header.putInt(28, trackIndex);          // descriptor index of tracked item        
        header.putInt(32, firstIndex);
        header.putInt(36, lastIndex);
        header.putDouble(100, -9999);
        header.putDouble(108, 9999);
        header.putDouble(116, 1.0e10);
        RandomAccessFile ra = new RandomAccessFile(fileName, "rw");
        ra.seek(0);
        ra.write(header.array(), 0, 300);
        if(trackedCount > 0)
          {
           // The tracking block sits right after the 50-byte descriptor entries, where initFile
           // wrote it, so this overwrites it with the filled entries.
           ra.seek(300+50*descriptors.size()); // skip over descriptors
           ra.write(trackBuffer.array(), 0, trackBufferSize);   
          }
        ra.close();        
        // Prints each descriptor's name and label with the smallest and largest values seen.
        for(int i=0; i<descriptors.size(); ++i)
          {
           DescriptorSet.Descriptor descriptor = descriptors.get(i);
           String msg = String.format("%s  %s  %f  %f", descriptor.name, descriptor.label, minValues[i], maxValues[i]);
           System.out.println(msg);
          }
       }
      catch(Exception e) { e.printStackTrace(); }
     }
     
//---------------------------------------------------------------------------------------------------------
   
   protected float[] floatScratch = new float[100];
   
   /**
    * The first call fixes the descriptor layout and record size for the whole file. A later
    * ensemble whose dictionary doesn't match is rejected with an exception, and none of it is written.
    */
   public void appendRecord(DataSet ensemble, int streamId, int dataType, int ensembleNum) throws Exception
     {   	 
      try
        {
        if(descriptors == null) initFile(ensemble); 
        if(!descriptors.matches(ensemble.getDictionary()))
          throw new Exception(
            "m_dictionary.compare(ensemble.dictionary()) == false");
        
        int traceCount = ensemble.size();
        
        if(trackingEnabled && trackedIndex < trackedCount)
          {
           // One entry per call, empty ensembles included. The last word is the number of this
           // ensemble's first record. Calls beyond the expected count are not tracked.
           int k  = 5*4*trackedIndex;
           trackBuffer.putInt(k+ 0,  streamId);
           trackBuffer.putInt(k+ 4, dataType);
           trackBuffer.putInt(k+ 8, ensembleNum);
           trackBuffer.putInt(k+12, traceCount);
           trackBuffer.putInt(k+16, recordCount);
           ++trackedIndex;
          }
        
        // An empty ensemble writes no records but has still used a tracking entry.
        if(traceCount < 1) return;        
        
        int bufferSizeNeeded = traceCount*recordSize;
        // The buffer grows only when needed, with room for 300 extra records, and is otherwise
        // reused across calls.
        if(bufferSizeNeeded > bufferSize)
          {
           bufferSize = bufferSizeNeeded + 300*recordSize;
           recordBuffer = ByteBuffer.allocate(bufferSize);
           recordBuffer.order(ByteOrder.nativeOrder());
          }
        
        for(int i=0; i<traceCount; ++i)          
          {
           Trace trace = ensemble.get(i);
           // Descriptor values start after the record's 20-byte prefix; with 10 descriptors and a
           // capacity of 500, a record is 20+80+1000 = 1100 bytes.
           int k = i*recordSize+20;
           for(int j=0; j<descriptors.size(); ++j)
             {
              int id = descriptorIds[j];
              double value = trace.getHeader().getDouble(id);
              recordBuffer.putDouble(k+8*j, value);
              minValues[j] = Math.min(minValues[j], value);
              maxValues[j] = Math.max(maxValues[j], value);
             }
 
           // The scratch array grows to the longest trace seen so far and is reused.
           if(floatScratch.length < trace.getData().length())
             floatScratch = new float[trace.getData().length()];
           trace.getData().copyTo(floatScratch);
           // Samples past sampleCapacity are dropped, and shorter traces are zero-filled below.
           int nSamples = Math.min(trace.getData().length(), sampleCapacity);
           int j = k+ descriptors.size()*8;
           // The floor of 1e-8 keeps the scalar finite for an all-zero trace.
           float traceMaxAbs = 1.0e-8f;
           for(int q=0; q<nSamples; ++q) traceMaxAbs = Math.max(traceMaxAbs, Math.abs(floatScratch[q]));
           // Scales the largest magnitude to 32000 in a short: with a maximum of 4.0 the scalar is
           // 8000, and -2.5 is stored as -20000.
           float scalar = 32000.0f/traceMaxAbs;
           
           for(int q=0; q<nSamples; ++q)
             recordBuffer.putShort(j+2*q, (short)(scalar*floatScratch[q]));
           for(int q=nSamples; q<sampleCapacity; ++q)
             recordBuffer.putShort(j+2*q, (short)(0));
          
           // The prefix holds the record number, the kept sample count, the origin, the step and
           // the maximum magnitude that sets the scaling.
           int p = recordSize*i;
           recordBuffer.putInt(p+ 0, recordCount);
           recordBuffer.putInt(p+ 4, nSamples);
           recordBuffer.putFloat(p+ 8, trace.getData().getOrigin());
           recordBuffer.putFloat(p+12, trace.getData().getStep());
           recordBuffer.putFloat(p+16, traceMaxAbs);    // maximum abs
           ++recordCount;
          }
        // Only this ensemble's bytes are appended, at the current end of the file.
        RandomAccessFile ra = new RandomAccessFile(fileName, "rw");
        ra.seek(ra.length());
        ra.write(recordBuffer.array(), 0, bufferSizeNeeded);
        ra.close();
       }
      catch(Exception e) { e.printStackTrace(); throw e; }
     }


//---------------------------------------------------------------------------------------------------------
   
   protected void initFile(DataSet ensemble)
     {
      try
       {  
        // Native byte order for the header, matching the descriptor, record and tracking buffers.
        header.order(ByteOrder.nativeOrder());
        descriptors = ensemble.getDictionary().getDescriptors();
        int count = descriptors.size();
        // 50 bytes per descriptor: the name from byte 0, the label from byte 10, the rest zero.
        descriptorBlockSize = 5*10*count;
        descriptorIds = new int[count];
        descriptorBlock = ByteBuffer.allocate(descriptorBlockSize);
        descriptorBlock.order(ByteOrder.nativeOrder());
        byte[] a = descriptorBlock.array();
        for(int i=0; i<a.length; ++i) a[i] = 0;
        for(int i=0; i<descriptors.size(); ++i)
          {
           int k = 50*i;
           DescriptorSet.Descriptor descriptor = descriptors.get(i);
           descriptorIds[i] = descriptor.id;
           byte[] b = descriptor.name.getBytes();
           for(int j=0; j<descriptor.name.length(); ++j) a[k+j] = b[j];
           k += 10;
           b = descriptor.label.getBytes();
           for(int j=0; j<descriptor.label.length(); ++j) a[k+j] = b[j];
           // The extremes start inverted, so the first value replaces both.
           minValues[i] = 1.0e20;
           maxValues[i] = -1.0e20;
          }
        
        headerBytes = 5*4;
        valueBytes = 8*count;
        sampleBytes = 2*sampleCapacity;
        recordSize = valueBytes + sampleBytes + headerBytes;
        // Starts with room for 2000 records.
        bufferSize = 2000*recordSize;
        recordBuffer = ByteBuffer.allocate(bufferSize);
        recordBuffer.order(ByteOrder.nativeOrder());
        if(trackingEnabled)
           {
            // Tracking stays on only if the named descriptor exists; otherwise it is switched off
            // and trackedCount is set to 0, so writeFile skips the block.
            if(descriptors.contains(trackName, trackLabel))
              {
               trackBufferSize = trackedCount*5*4;
               trackIndex = descriptors.indexOf(trackName, trackLabel);
               trackBuffer = ByteBuffer.allocate(trackBufferSize);
               trackBuffer.order(ByteOrder.nativeOrder());
               trackedIndex = 0;
               for(int j=0; j<trackedCount; ++j)
                 {
                  int k = 5*4*j;
                  // Entries start with -9999 ids and zero counts, so entries that are never filled
                  // can be told apart.
                  trackBuffer.putInt(k+ 0, -9999);
                  trackBuffer.putInt(k+ 4, -9999);
                  trackBuffer.putInt(k+ 8, -9999);
                  trackBuffer.putInt(k+12, 0);
                  trackBuffer.putInt(k+16, 0);
                 }               
              }
            else { trackingEnabled = false; trackedCount = 0; }
           }
        // Writes the placeholder header, the descriptors and the optional tracking block from the
        // start of the file; records are appended after them.
        RandomAccessFile ra = new RandomAccessFile(fileName, "rw");  
        ra.write(header.array(), 0, 300);
        ra.write(descriptorBlock.array(), 0, descriptorBlockSize);        
        if(trackingEnabled) ra.write(trackBuffer.array(), 0, trackBufferSize);
        ra.close();
       }
      catch(Exception e) { e.printStackTrace(); }
     }
  }
