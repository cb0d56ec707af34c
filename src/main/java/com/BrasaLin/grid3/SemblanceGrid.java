/*
 * Builds a velocity-by-time semblance grid from the gathers of a GatherProcessor and draws it as a
 * Layer of colored cells. The setters clamp their inputs and call resizeGrid, which derives
 * timeCount and velocityStep and reallocates semblance and hitCounts when their shape changes.
 * computeSemblance first selects gathers by offset bin. For each trial velocity it then sums the
 * gathers' amplitudes per time sample, forms a windowed coherence ratio, and finally weights each
 * cell by how many gathers contributed. paint and writeCoordinates do nothing until a computation
 * has finished; sendParameters and sendSemblance hand the settings and the grid to a VolumeGrid.
 */
package com.BrasaLin.grid3;

import com.PecosCore.Data.SpectrumAnalyzer;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Graphics2D;

public class SemblanceGrid implements Layer {

	protected double smoothing = 25.0;
	protected double velocityMin = 1400.0;
	protected double velocityMax = 5700.0;
	/**
	 * Recomputed by resizeGrid from the velocity range and the sample count.
	 */
	protected double velocityStep = 5700.0;
	protected int velocitySamples = 50; // number of velocity samples
	protected double timeStart; // time range
	protected double timeEnd;
	protected double timeStep; // time increment		
	protected double offsetMin = 0.0;
	protected double offsetMax = 16000;
	protected int timeCount = 50; // number of time samples

	public boolean ready = false;
		
	// recomputed on change to true
	protected boolean dirty;
		
	// the 2D array of semblance 
	// velocity is first index
	// time is second index
	protected float semblance[][];
	/**
	 * Per cell, the number of gathers that contributed; after the velocity loop it is used to
	 * scale down sparsely covered cells.
	 */
	protected float hitCounts[][];
	protected float semblanceMax; // maximum semblance computed
	/**
	 * Largest per-sample contribution count. It starts at 1e-30, so the final 1/countMax stays
	 * finite even when nothing contributes.
	 */
	protected float countMax; 
	
	// used for smoothing
	protected float ampSums[];
	/**
	 * Per time sample, for the current trial velocity only: summed amplitude, summed squared
	 * amplitude and the number of contributing gathers.
	 */
	protected float ampSquareSums[];
	protected float sampleCounts[];
		
	/**
	 * Set false at the start of computeSemblance and true only when it completes; paint and
	 * writeCoordinates return early while it is false.
	 */
	protected boolean computed = false;
	protected GatherProcessor source;
	/**
	 * isVisible reports this flag: computeSemblance sets it, and a completed paint clears it.
	 */
	protected boolean needsRedraw = true;
	protected SpectrumAnalyzer spectrumAnalyzer = new SpectrumAnalyzer();
		
	public SemblanceGrid(GatherProcessor processor) {
		source = processor;
	}
		
	public void sendParameters(int index, VolumeGrid grid) {
		try {			
			// Pushes the current offset, time and velocity ranges, the counts and the smoothing
			// for the given index; failures are logged, not rethrown.
			grid.configure(index, offsetMin, offsetMax, timeStart, timeEnd, timeCount, 
			velocityMin, velocityMax, velocitySamples, smoothing);
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}		
	}
		
	public void sendSemblance(int index, VolumeGrid grid) {
		try {			
			// Passes the semblance array itself, indexed velocity first and time second.
			grid.setSlice(index, semblance);
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}		
	}
	
	public double getVelocityMin() {
		return velocityMin;
	}

	public double getVelocityMax() {
		return velocityMax;
	}
		
	public double getTimeMax() {
		return timeEnd;
	}		

	public double getTimeMin() {
		return timeStart;
	}
		
	/**
	 * Sizes the three per-time-sample buffers to timeCount, so it must run after resizeGrid has
	 * set timeCount.
	 */
	protected void allocateBuffers() throws Exception {
		try {
			if (ampSums == null) {
				ampSums = new float[timeCount];
			}
			if (ampSums.length != timeCount) {
				ampSums = new float[timeCount];
			}

			if (ampSquareSums == null) {
				ampSquareSums = new float[timeCount];
			}
			if (ampSquareSums.length != timeCount) {
				ampSquareSums = new float[timeCount];
			}
			if (sampleCounts == null) {
				sampleCounts = new float[timeCount];
			}
			if (sampleCounts.length != timeCount) {
				sampleCounts = new float[timeCount];
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
			throw ex;
		}
	}
		
	public int getTimeCount() {
		return timeCount;
	}
		
		
	public int getVelocityCount() {
		return velocitySamples;
	}
		
	public void getSemblanceAt(double timeSample, float amps[]) throws Exception {
		try {
			// Converts a time to a column by truncation and clamps it to the grid: with timeStart
			// 0 and step 4, time 10 gives column 2, and times past the end give the last column.
			// amps must hold at least velocitySamples values.
			int time = (int)((timeSample - getTimeMin())/getTimeStep());
			time = Math.max(0, time);
			time = Math.min(time, getTimeCount()-1);
			for (int i=0; i<velocitySamples; i++)
			amps[i] = semblance[i][time];
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
			throw ex;
		}
	}
		
	protected void resizeGrid() {
		try {
			// cannot have fewer than 50 velocity samples
			velocitySamples = Math.max(velocitySamples, 50);
			
			// cannot have more than 200 velocity samples
			velocitySamples = Math.min(velocitySamples, 200);
			
			// The count includes both ends: 0..1000 with step 4 gives 1 + 250 = 251 samples before
			// the 20..2000 clamp.
			timeCount = 1 + (int) ((timeEnd - timeStart)/timeStep);

			// cannot have fewer than 20 time samples
			timeCount = Math.max(timeCount, 20);

			// cannot have more than 2000 time samples
			timeCount = Math.min(timeCount, 2000);

			// Example: 100..1400 with 50 samples gives 1300/49, about 26.5.
			velocityStep = (velocityMax - velocityMin)/(velocitySamples-1); // velocity increment
				
			// create the semblance and hit count arrays
			if (semblance == null) {
				// Both arrays are replaced together whenever either dimension changes, so their
				// shapes always match and the old values are dropped.
				semblance = new float[velocitySamples][timeCount];
				hitCounts = new float[velocitySamples][timeCount];
			}
			if (semblance.length != velocitySamples) {
				semblance = new float[velocitySamples][timeCount];
				hitCounts = new float[velocitySamples][timeCount];
			}
			if (semblance[0].length != timeCount) {
				semblance = new float[velocitySamples][timeCount];
				hitCounts = new float[velocitySamples][timeCount];
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
	
	/* This offset stacking technique imposes a maximum number of gathers
	   that are allowed to be summed together in each offset bin.
	 */
	
	protected int binCounts[] = new int[20]; 
	
	/**
	 * With fewer than 4 gathers it returns with computed false and the grid untouched. Otherwise
	 * it runs three passes: bin selection, one row per trial velocity, and hit-count weighting.
	 */
	public void computeSemblance(int numBins, int maxPerBin) throws Exception {
		try {
			int i, j;
			double binSpan;
			needsRedraw = true;
			computed = false;
			semblanceMax = 0.0f;
			countMax = 1e-30f;
			int numGathers = source.getGatherCount();
			if (numGathers < 4) {
				return;
			}
			resizeGrid();
			int numUsed = 0;
			// numBins is forced into 100..1000 whatever the caller passes.
			numBins = Math.min(Math.max(numBins, 100), 1000);
			if (binCounts.length != numBins) {
				binCounts = new int[numBins];
			}
			for (i=0; i<binCounts.length; i++) {
				binCounts[i] = 0;
			}
			// With offsets 0..16000 and 100 bins, each bin spans 160, so an offset of 500 lands in
			// bin 3.
			binSpan = (offsetMax-offsetMin)/(binCounts.length);
			allocateBuffers(); // make sure buffers are large enough
			int useBin;
			for (i=0; i<numGathers; i++) {
				GatherProcessor.Gather tmpb = source.getGather(i);
				tmpb.ready = false;
				// Only offsets strictly inside the range count. Gathers are taken in index order
				// until their bin holds maxPerBin; the rest stay not ready and are skipped below.
				if (tmpb.getOffset() > offsetMin && tmpb.getOffset() < offsetMax) {
					useBin = (int)((tmpb.getOffset()-offsetMin)/binSpan);
					useBin = Math.max(0, useBin);
					useBin = Math.min(useBin,binCounts.length-1);
					if (binCounts[useBin] < maxPerBin) { // we still have room in this bin
						tmpb.ready = true;
						binCounts[useBin] += 1;
						numUsed += 1;
					}
				}
			}
			for (i=0; i<velocitySamples; i++) {
				double vel = velocityMin + velocityStep*i;
				for (j=0; j<numGathers; j++) {
					GatherProcessor.Gather tmpb = source.getGather(j);
					if (tmpb.ready) {
						// Each selected gather is sized to timeCount and refilled for this trial
						// velocity before its amplitudes are read for every time sample below.
						tmpb.ensureCapacity(timeCount);
						tmpb.fillTimesAndAmplitudes(timeStart, timeStep, vel);
						tmpb.computeTravelTimes(vel, smoothing); 
						// latest time at which this gather contributes
						double moveout = 1000.0*tmpb.getOffset()/vel;
						// lastTime is the square root of maxTime² minus moveout². Offset 1500 at
						// velocity 3000 gives a moveout of 500, and maxTime 1000 then gives about
						// 866. Below 1 it is set to 0, so the gather never contributes.
						double moveoutv2 = tmpb.maxTime*tmpb.maxTime - moveout*moveout;
						if ((moveoutv2) > 1) {
							tmpb.lastTime = Math.sqrt(moveoutv2);
						}
						else {
							tmpb.lastTime = 0.0;
						}
					}
				}
				// sum counts all contributions for this velocity over every time sample; if it
				// stays near zero, the row keeps the zeros written below.
				float sum = 1.0e-40f;
				for (j=0; j<timeCount; j++) {
					// Counts start at 1e-30 and squares at 1e-40, so a count above 0.5 later means
					// at least one real hit.
					sampleCounts[j] = 1e-30f;
					ampSquareSums[j] = 1e-40f;
					ampSums[j] = 0.0f;
				}
				float ampw = 10000.0f;
				double t1 = timeStart;
				GatherProcessor.Gather tmpb;
				sum = 1.0e-40f;
				int ii;
				for (j=0; j<timeCount; j++) {
					semblance[i][j] = 0.0f;
					hitCounts[i][j] = 0.0f;
					for (ii=0; ii<numGathers; ii++) {
						tmpb = source.getGather(ii);
						// A gather contributes at time t1 only when it was selected and t1 lies
						// between its offsetComponent and its lastTime.
						if ( (tmpb.offsetComponent < t1)  && (t1 < tmpb.lastTime) && (tmpb.ready)) {
							float amp = ampw*tmpb.amplitudes[j];
							float ampSquared = amp*amp;
							sum += 1.0f;
							sampleCounts[j] += 1.0f;
							ampSums[j] += amp;
							ampSquareSums[j] += ampSquared;
						}
					}
					t1 += timeStep;
				}
				// sum over a window of neighbouring time samples and normalize
				if (sum>0.5f) {
					for (j=0; j<timeCount; j++) {
						// The window covers j-7 through j+7, clipped at the first and last sample, so
						// the sums run over samples on both sides.
						int t1a = j-7;
						int t2 = j + 7;
						t1a = Math.max(t1a, 0);
						t2 = Math.min(t2, timeCount-1);
						sum = 0.0f;
						float sqsum = 0.0f;
						int countsum = 0;
						for (int k=t1a; k<=t2; k++) {
							if (sampleCounts[k] > 0.5f) {
								sum += ampSums[k]*ampSums[k];
								sqsum += ampSquareSums[k];
							}
						}
						if (sampleCounts[j] >= 1.0f && sqsum > 1.e-20f) {
							// This is the squared summed amplitude over the summed squares times
							// the count. If the window held only sample j with two equal
							// amplitudes a, it gives (2a)²/(2a²·2) = 1; with opposite amplitudes
							// it gives 0.
							semblance[i][j] = sum/(sqsum*sampleCounts[j]);
						}
						else {
							semblance[i][j] = 0.0f;
						}
						hitCounts[i][j] = sampleCounts[j];
						countMax = Math.max(countMax, sampleCounts[j]);
					}
				}
			}
			float lim = countMax;
			float lmscl = 1.0f/lim;
			semblanceMax = 1.0e-14f;
			for (int ii=0; ii<velocitySamples; ii++) {
				for (j=0; j<timeCount; j++) {
					float frac =  1.0f;
					// Cells with fewer hits than countMax are scaled by hits/countMax, so with
					// countMax 40 a cell hit 10 times keeps a quarter of its value; every cell is
					// then multiplied by 10000.
					if (hitCounts[ii][j] < lim) {
						frac = hitCounts[ii][j]*lmscl;
					}
					semblance[ii][j] = 10000.0f*semblance[ii][j]*frac;
					semblanceMax = Math.max(semblanceMax, semblance[ii][j]);
				}
			}	
			System.out.println("m_semblanceMax " + semblanceMax +
				"   m_countMax " + countMax + "   numUsed " + numUsed);
			computed = true;
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
			throw ex;
		}
	}
		
	public float getTimeStep() {
		return (float)timeStep;
	}
		
	public void setTimeStep(double a) {
		try {
			if (Math.abs(timeStep - a) > 0.1) {
				dirty = true;
				// Only changes larger than 0.1 are applied, and the step never drops below 2.
				timeStep = Math.max(a,2.0); // cannot have increments < 2ms
				resizeGrid();
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
		
	public void setTimeRange(double start, double end) {
		try {
			if (Math.abs(timeStart - start) > 0.1 || Math.abs(timeEnd - end) > 0.1) {
				dirty = true;
				timeStart = Math.max(start,0.0); 
				timeEnd = Math.max(timeStart+10.0, end); // range must span at least 10ms
				resizeGrid();
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
		
	public void setVelocityCount(int count) {
		try {
			if (count != velocitySamples) {
				// resizeGrid clamps the stored count to 50..200, so a request outside that range
				// differs from it on every call and triggers another resize.
				velocitySamples = count;
				dirty = true;
				resizeGrid();
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
		
	
	public void setOffsetRange(double start, double end) {
		try {
			if (Math.abs(offsetMin - start) > 0.1 || Math.abs(offsetMax - end) > 0.1) {
				dirty = true;
				offsetMin = Math.max(start,0.0); 
				// Offsets do not change the grid shape, so no resize follows; they only affect
				// gather selection in computeSemblance.
				offsetMax = Math.max(offsetMin+10.0, end);
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}		
		
	public void setVelocityRange(double start, double end) {
		try {
			if (Math.abs(velocityMin - start) > 0.1 || Math.abs(velocityMax - end) > 0.1) {
				dirty = true;
				// Start is at least 100 and end at least start+10. These are stored in velocityMin
				// and velocityMax, which set the velocity axis used above.
				velocityMin = Math.max(start,100); 
				velocityMax = Math.max(velocityMin+10, end);
				resizeGrid();
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}		
		
	public void setSmoothing(double velSmooth) {
		// Kept within 5..100; unlike the other setters, this one neither sets dirty nor resizes.
		smoothing = Math.max(velSmooth, 5);
		smoothing = Math.min(smoothing, 100);
	}
		
	public double getSmoothing() {
		return smoothing;	
	}
	
	@Override
	public void preparePaint(PaintContext pc) {
	}
	
	@Override
	public boolean isVisible(int index) {
		return needsRedraw;
	}
	
	@Override
	public int getLayer(int index) {
		return 0;
	}

	@Override
	public void paint(PaintContext pc, int index) {
		try {
			if (!computed)
				return;
			ColorScale scale = pc.colorScale;
			ViewTransform transform = pc.transform;
			Graphics2D g = pc.graphics;
			double plotHScale = transform.getXScale();
			double plotHOffset = transform.getXOffset();
			double plotVScale = transform.getYScale();
			double plotVOffset = transform.getYOffset();
					
			int xi;
			double yi;
			// Each cell is one velocity step wide and one time step tall in pixels, plus one
			// pixel. Cells are centred on their velocity and start half a time step before
			// timeStart.
			int xn = 1 + (int)(plotHScale * velocityStep);	
			float del = (float)(plotVScale*timeStep);
			int yn = 1 + (int)del;
			double vVal = timeStart - 0.5 * timeStep;
			double sem;
			for (int jj=0; jj<velocitySamples; jj++) {
				xi = (int)(plotHScale*(velocityMin + velocityStep*(jj - 0.5)) + plotHOffset);
				yi = plotVScale*vVal + plotVOffset;
				for (int j=0; j<timeCount; j++) {
					sem = semblance[jj][j];
					// Values outside the color scale are not drawn.
					if (scale.contains(sem)) {
						g.setColor(scale.getColor(sem));
						g.fillRect(xi, (int)yi, xn, yn);
					}
					yi += del;
				}
			}
			needsRedraw = false;
		}	
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}				
	}				
			
	@Override
	public void writeCoordinates(Extent velRange, Extent timeRange, int index) {
		try {
			if (!computed)
			return;
			velRange.include(velocityMin);
			velRange.include(velocityMax);
			timeRange.include(timeStart);
			timeRange.include(timeEnd);
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}						
	}				

	@Override
	public void writeValues(Extent extent, int index) {
		try {
			// The value range always spans from 0 to the largest weighted semblance.
			extent.include(0.0);
			extent.include(semblanceMax);
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}	
	}
}
