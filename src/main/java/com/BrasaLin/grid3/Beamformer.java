/*
 * Estimates a local slope and a slope-guided average for every sample of every trace in an
 * ensemble. process clamps the neighbour half-width and lets prepare size all buffers from the
 * first trace. It then loads each trace and its neighbours into zero-padded slots and hands them
 * to computeRow. computeRow builds a lag spectrum through sumTraces, picks and refines its peak
 * into peakPositions, and averages the neighbours along that slope into smoothedValues. applyGain
 * blends those averages back into the ensemble, so it acts only after process has set ready.
 */
package com.BrasaLin.grid3;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.filter.SpikeFilter;

import java.util.ArrayList;

public class Beamformer
  {    
   /**
    * One neighbour trace copied into the middle of a padded array: index offset+q holds sample q,
    * and the zeros around it let shifted reads run past the trace ends.
    */
   protected class Slot 
     { 
      public float[] samples;
      /**
       * Spike-filtered copy of the same samples, stored at the same padded positions.
       */
      public float[] weights;
      /**
       * False when the neighbour index falls outside the ensemble; such slots are skipped in every
       * loop.
       */
      public boolean valid;
     }
   
//--------------------------------------------------------------------------------------------------------------------   
   
   protected class LagTrace 
     { 
      /**
       * One value per lag from -binHalfWidth to binHalfWidth, stored at lag+binHalfWidth; prepare
       * sizes it to 2*binHalfWidth+1.
       */
      public float[] values; 
      /**
       * computeRow counts the active entries, and only active entries contribute to sumTraces.
       */
      public boolean active; 
     }
   
//--------------------------------------------------------------------------------------------------------------------
   
   protected boolean ready = false;   
   /**
    * Per trace and sample, the slope in samples per trace step: the refined peak lag divided by
    * halfWidth, or 0 when fewer than two lag traces were active.
    */
   public float[][] peakPositions;
   /**
    * Per trace and sample, the mean of the valid neighbours read along that slope.
    */
   public float[][] smoothedValues;
   /**
    * Holds the sumTraces result for each lag of the current sample, indexed lag+binHalfWidth, so
    * the refinement can read the values on either side of the peak.
    */
   protected float[] spectrumBuffer;
   
   protected DataSet ensemble;
   /**
    * Neighbours on each side of a trace; process clamps it to 1..10, giving 2*halfWidth+1 slots.
    */
   protected int halfWidth;
   protected float windowLength;
   protected float rangeLimit;

   /**
    * Lag search half-range in samples, set by prepare.
    */
   protected int binHalfWidth;
   protected int kernelSize;
   protected int kernelHalf;
   protected int sampleCount;
   protected int traceCount;
   /**
    * Padding before sample 0 in every slot array.
    */
   protected int offset;
   protected int paddedLength;
   protected float sampleStep;
   protected float referenceValue;
   
   public boolean isReady()
     { return ready; }
   
//--------------------------------------------------------------------------------------------------------------------
   
   protected ArrayList<Slot> slots = new ArrayList<Slot>();
   protected ArrayList<LagTrace> traces = new ArrayList<LagTrace>();
   /**
    * Lowest and highest slot positions filled for the current trace, reset for each trace with
    * 100000 as the starting minimum.
    */
   protected int minIndex;
   protected int maxIndex;
   
//--------------------------------------------------------------------------------------------------------------------
   
   public static void runDemo() 
     {
      // Builds ten traces of a sine with a ten-sample period (0.2π per sample), each delayed 1.66
      // samples more than the last and scaled by 4. It then runs process with halfWidth 2,
      // windowLength 40 and rangeLimit 12.
      try
        {
         DataSet ensemble = new DataSet();
         float[] samples = new float[200];
         double arg = 0.2*Math.PI;
         float scalar = 4.0f;
         
         for(int i=0; i<10; ++i)
           {
            Trace trace = ensemble.addTrace();
            double d = 1.66*i;
            for(int j=0; j<samples.length; ++j)
              samples[j] = (float)Math.sin(arg*(j-d));
            trace.getData().copyFrom(samples, samples.length);
            trace.getData().scale(scalar);
           }
         
         Beamformer beamformer = new Beamformer();
         beamformer.process(ensemble, 2, 10*scalar, 3*scalar);
        }
      catch(Exception e) { ErrorLogger.log(e); }
     }
      
//--------------------------------------------------------------------------------------------------------------------
   
   public void applyGain(double gainPercent)
     {
      try
        {
         // Nothing is mixed until process has finished and set ready.
         if(!ready) return;
         float A = 0.01f*(float)gainPercent;
         // gainPercent is clamped to 0..100; 30 gives A = 0.3, so each sample becomes 0.3 of
         // itself plus 0.7 of its smoothed value.
         A = Math.min(1.0f, Math.max(0.0f, A));
         float[] samples = new float[sampleCount];
         for(int k=0; k<ensemble.size(); ++k)
           {
            Trace trace = ensemble.get(k);
            trace.getData().copyTo(samples);
            // Mixes the first sampleCount samples of every trace, A of the original with 1-A of its
            // smoothed value, so process must have run first.
            for(int q=0; q<sampleCount; ++q)
              samples[q] = A*samples[q] + (1-A)*smoothedValues[k][q];
            trace.getData().copyFrom(samples, sampleCount);   
           }
        }
      catch(Exception e) { ErrorLogger.log(e); }
     }
      
//--------------------------------------------------------------------------------------------------------------------
   
   public void process(DataSet ensemble, int halfWidth, float windowLength, float rangeLimit)
     {
      try
        {
         // Cleared first, so applyGain refuses to run on half-built results if anything below
         // fails.
         ready = false;
         this.ensemble = ensemble;
         this.halfWidth = halfWidth;
         this.windowLength = windowLength;
         this.rangeLimit = rangeLimit; 
         // The raw argument is stored first and then clamped; prepare and every loop read the
         // clamped value.
         this.halfWidth = Math.max(1, halfWidth);
         this.halfWidth = Math.min(10, this.halfWidth);
         // prepare returns false for fewer than three traces, which leaves ready false.
         if(!prepare()) return;  
         float[] values = new float[sampleCount];
         float[] weights = new float[sampleCount];
         SpikeFilter spikeFilter = new SpikeFilter(sampleCount);
         
         for(int k=0; k<ensemble.size(); ++k)
           {
            maxIndex = 0;
            minIndex = 100000;
            
            // Slot j = i+halfWidth holds trace k+i, so the centre slot is always trace k itself.
            for(int i=-this.halfWidth; i<=this.halfWidth; ++i)
              {
               int j = i + this.halfWidth;
               int m = k + i;
               Slot slot = slots.get(j);
               // The whole padded array is zeroed, so a missing neighbour at the ensemble edges
               // can't keep samples from the previous trace.
               for(int q=0; q<slot.samples.length; ++q)
                 {
                  slot.samples[q] = 0;
                  slot.weights[q] = 0;
                 }
               slot.valid = false;
               
               // Neighbours before the first trace or after the last stay zero and invalid.
               if(m < 0 || m >= traceCount) continue;
               ensemble.get(m).getData().copyTo(values);
               System.arraycopy(values, 0, weights, 0, sampleCount);
               // The filter works on a separate copy, so values keeps the raw samples.
               spikeFilter.apply(0.5f*((float)Math.PI), weights);
               for(int q=0; q<sampleCount; ++q)
                 { 
                  slot.samples[offset+q] = values[q]; 
                  slot.weights[offset+q] = weights[q]; 
                 }
               slot.valid = true;
               
               // Records the span of filled slots; near an edge, for example k = 0 with halfWidth
               // 2, only slots 2..4 are filled.
               maxIndex = Math.max(maxIndex, j);
               minIndex = Math.min(minIndex, j);
              }
            
            computeRow(k);
           }
         // Set only after every trace has been processed.
         ready = true;
        }
      catch(Exception e) { ErrorLogger.log(e); }
     }
   
//--------------------------------------------------------------------------------------------------------------------
   
   protected void computeRow(int traceIndex)
     {
      try
        {
         // Slot halfWidth is the trace being processed, and all lags are measured against it.
         Slot centerSlot = slots.get(halfWidth);
         
         for(int j=0; j<sampleCount; ++j)
           { 
            peakPositions[traceIndex][j] = 0; 
            smoothedValues[traceIndex][j] = centerSlot.samples[j+offset]; 
            
            // Counts the neighbours whose lag trace was marked active; the peak search below needs
            // at least two.
            int activeCount = 0; 
            
            for(int i=-halfWidth; i<=halfWidth; ++i)
              {
               int n = i + halfWidth;
               LagTrace trace = traces.get(n);
               Slot slot = slots.get(n);
               trace.active = false;
               // correlatePair receives the centre slot, this neighbour's slot, the sample index
               // and that neighbour's lag trace.
               if(slot.valid) correlatePair(centerSlot, slot, j, trace);
               if(trace.active) ++activeCount; 
              }
            
            if(activeCount >= 2)
              {
               float maxVal = 0;
               // This local maxIndex shadows the field of the same name and holds the best lag.
               int maxIndex = 0;
               
               // Scans every lag. The peak stays at lag 0 unless some sum exceeds 0, and ties keep
               // the lowest lag.
               for(int i=-binHalfWidth; i<=binHalfWidth; ++i)
                 {
                  float v = sumTraces(i);
                  if(v > maxVal)
                    { 
                     maxVal = v;
                     maxIndex = i;
                    }
                  spectrumBuffer[i+binHalfWidth] = v;
                 }
               
               peakPositions[traceIndex][j] = maxIndex;
               
               // parabolic refinement of the peak position
               if(maxIndex > -binHalfWidth && maxIndex < binHalfWidth)
                 {
                  // Refinement needs a value on both sides of the peak, so a peak at either end of
                  // the range keeps its integer lag. For a=1, b=3, c=2: av=1.5, df=0.5, d2=-3 and
                  // eps=-1/6, so the peak moves to maxIndex+0.167, toward the larger side.
                  double a = spectrumBuffer[maxIndex + binHalfWidth - 1];
                  double b = spectrumBuffer[maxIndex + binHalfWidth];
                  double c = spectrumBuffer[maxIndex + binHalfWidth + 1];
                  double av = 0.5*(a + c);
                  double df = 0.5*(c - a);
                  double d2 = 2*(av - b);
                  double eps = df/d2;
                  peakPositions[traceIndex][j] = (float)maxIndex - (float)eps;
                 }
              }
            
            // Turns a lag measured across the full half-width into a shift per trace step; a lag
            // of 4 with halfWidth 2 gives 2 samples per trace.
            peakPositions[traceIndex][j] /= halfWidth;
            
            double sosum = 0; double sum = 0; int nMissed = 0;
            for(int i=-halfWidth; i<=halfWidth; ++i)
              {
               int k = i + halfWidth;
               Slot slot = slots.get(k);
               if(!slot.valid) continue;
               // Neighbour i is read i*slope samples away from sample j; a slope of 0.5 puts
               // neighbour -2 at j+offset-1.
               float d = j + offset + i*peakPositions[traceIndex][j];
               int n = (int)d;
               float eps = d - n;
               // Reads that would touch the first element or run past the array end are dropped
               // and counted as missed.
               if(n <= 0 || n >= slot.samples.length-1) { ++nMissed; continue; }
               // Linear interpolation between the two padded samples around d.
               sum = sum + (1-eps)*slot.samples[n] + eps*slot.samples[n+1];
               sosum += 1.0;
              }
            // The 1e-20 keeps the division finite and gives 0 when no neighbour contributed.
            smoothedValues[traceIndex][j] = (float)(sum/(1.0e-20 + sosum));
              
            // Prints the sample index, raw value, slope and smoothed value for trace index 5 only.
            if(traceIndex != 5  ) continue;
            System.out.println(String.format("%d  %f  %f  %f", j, centerSlot.samples[j+offset], peakPositions[traceIndex][j], 
               smoothedValues[traceIndex][j]));
            }
        }
      catch(Exception e) { ErrorLogger.log(e); }
     }
   
//--------------------------------------------------------------------------------------------------------------------
   
   protected float sumTraces(int sampleLag)
     {
      try
        {
         float sum = 0;
         // For lag L, neighbour n is read at L*n/halfWidth + binHalfWidth, so the outermost
         // neighbours see the full lag and nearer ones a proportional share. With L=4, halfWidth 2
         // and binHalfWidth 24, neighbour -1 is read at 22.
         for(int n = -halfWidth; n<=halfWidth; ++n)
           {
            int k = n + halfWidth;
            LagTrace trace = traces.get(k);
            if(!trace.active) continue;
            float q = (float)sampleLag*n/halfWidth;
            q += binHalfWidth;
            int i = (int)q;
            float ds = q - i;
            // q stays within 0..2*binHalfWidth because |n| never exceeds halfWidth; the check on
            // i+1 covers q landing exactly on the last index.
            if(i >= 0) sum += (1-ds)*trace.values[i];
            if(i+1 < trace.values.length) sum += ds*trace.values[i+1];
           }
         
         return sum;
        }
      catch(Exception e) 
        { 
         // Any exception counts as a zero sum for this lag.
         ErrorLogger.log(e);
         return 0; 
        }
     }
      
//--------------------------------------------------------------------------------------------------------------------
   
   protected void accumulateTrace(Slot slot0, int sampleIndex, LagTrace trace)
     {
      try
        {
         for(int lag=-binHalfWidth; lag<=binHalfWidth; ++lag)
           {
            for(int j=halfWidth; j<=halfWidth; ++j)
              {
               
              }
            
            
            double sigA1 = 0;
            double sigA2 = 0;
            double sigB1 = 0;
            double sigB2 = 0;
            for(int i=-kernelHalf; i<=kernelHalf; ++i)
              {
               int n = offset + sampleIndex + i;
               
               int m= n + lag;
              }
            
           
           }
        }
      catch(Exception e) { ErrorLogger.log(e); }
     }
   
//--------------------------------------------------------------------------------------------------------------------
   
   protected void correlatePair(Slot slot0, Slot slotJ, int sampleIndex, LagTrace trace) 
     {
      try
        {
         double sigA1 = 0;
         double sigA2 = 0;
         double sigB1 = 0;
         double sigB2 = 0;
        }
      catch(Exception e) { ErrorLogger.log(e); }
     }
    
//--------------------------------------------------------------------------------------------------------------------

   protected boolean prepare() 
     {
      try
        {
         ready = false;
         // Fewer than three traces are rejected. Length, step and origin all come from trace 0
         // alone.
         if(ensemble.size() < 3) return false;
         
         com.PecosCore.Data.TraceData trace0 = ensemble.get(0).getData();      
         traceCount = ensemble.size();
         sampleCount = trace0.length();
         sampleStep = trace0.getStep();
         referenceValue = trace0.getOrigin();
         
         // The lag half-range is rangeLimit in samples times halfWidth, clamped to 2..1000;
         // rangeLimit 12 with step 1 and halfWidth 2 gives 24.
         binHalfWidth = (int)(0.5f + rangeLimit/sampleStep);
         binHalfWidth *= halfWidth;
         binHalfWidth = Math.max(binHalfWidth, 2);
         binHalfWidth = Math.min(binHalfWidth, 1000);
         spectrumBuffer = new float[1+2*binHalfWidth];
         // The window length in samples is clamped to 12..200 and then made odd: 40 gives
         // kernelHalf 20 and kernelSize 41.
         kernelSize = (int)(0.5f + windowLength/sampleStep);
         kernelSize = Math.max(kernelSize, 12);
         kernelSize = Math.min(kernelSize, 200);
         kernelHalf = kernelSize/2;
         kernelSize = 1 + 2*kernelHalf;
         
         // Padding covers the lag range plus two windows plus 50 spare samples; with the numbers
         // above, offset is 50+82+24 = 156 on each side.
         offset = 50 + 2*kernelSize + binHalfWidth;
         paddedLength = sampleCount + 2*offset;
         smoothedValues = new float[traceCount][sampleCount];
         peakPositions = new float[traceCount][sampleCount];
         
         slots.clear();
         
         // One slot per neighbour position, each sized to the padded length.
         for(int i=-halfWidth; i<=halfWidth; ++i)
           {
            Slot slot = new Slot();
            slot.samples = new float[paddedLength];
            slot.weights = new float[paddedLength];
            slots.add(slot);
           }

         traces.clear();
         // One lag trace per neighbour position, each with 2*binHalfWidth+1 lag entries.
         for(int i=-halfWidth; i<=halfWidth; ++i)
           {
            LagTrace trace = new LagTrace();
            trace.values = new float[2*binHalfWidth + 1];
            traces.add(trace);
           }
         
         return true;
        }
      catch(Exception e) 
        { 
         ErrorLogger.log(e);
         return false; 
        }
     }
    
//--------------------------------------------------------------------------------------------------------------------
    
  }
