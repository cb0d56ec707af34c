package com.BrasaLin.grid3;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.interpolation.Interpolator;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;

import java.util.ArrayList;

/**
 * Applies NMO to gather traces and stacks them.
 */
public class GatherProcessor {

	/**
	 * One trace's samples held in a spline, with the trace offset.
	 */
	public static class Gather {
		protected Interpolator spline = new Interpolator();
		protected float startTime = 0.0f;
		protected float sampleInterval = 4.0f;
		protected double offset = 0.0;
		public boolean ready = false;
		public double maxTime; // time of the last sample value
		public double lastTime; // unused
		
		public float[] times; // time of each bin
		public float[] amplitudes; // amplitude of each bin
		
		public double offsetComponent;
		public double travelTime;
		
		/**
		 * Computes the offset component and the travel time for the given velocity and time stretch percentage.
		 * 
		 * @param velocity - NMO velocity
		 * @param stretchPercent - time stretch percentage
		 * @throws Exception
		 */
		public void computeTravelTimes(double velocity, double stretchPercent) throws Exception {
			// Worked example: stretchPercent 20 gives tmax sqrt(1.2*1.2 - 1) = 0.6633;
			// offset 1000 and velocity 2000 give offsetComponent 753.8 and travelTime
			// sqrt(753.8^2 + 500^2) = 904.6 ms. A stretchPercent of 0 makes tmax 0, and the double
			// division then gives infinity or NaN rather than an exception.
			try {			
				// Compute the offset dependent component of travel time
				double tmax = 0.01 * stretchPercent + 1.0; // compute stretch max fraction
				tmax = Math.sqrt(tmax * tmax - 1.0);
				offsetComponent = 1000.0 * offset / (velocity * tmax);
				
				// Combine with the reference time component to get the travel time
				double timeComponent = 1000000.0 * (offset * offset) / (velocity * velocity);
				travelTime = Math.sqrt(offsetComponent * offsetComponent + timeComponent); // compute current travel time in milliseconds
			}
			
			catch (Exception exception) {
				ErrorLogger.log(exception);
				throw exception;
			}
		}
		
		/**
		 * Arrays are replaced, not resized, when the length differs, so earlier contents are lost
		 * and the new arrays start at zero.
		 */
		public void ensureCapacity(int numSamples) throws Exception {
			try {			
				// The null check must come before the length check on the next line.
				if (times == null) times = new float[numSamples]; // create array if not already allocated
				if (times.length != numSamples) times = new float[numSamples]; // data size has changed
				if (amplitudes == null) amplitudes = new float[numSamples]; // create array if not already allocated
				if (amplitudes.length != numSamples) amplitudes = new float[numSamples]; // data size has changed
			}
			
			catch (Exception exception) {
				ErrorLogger.log(exception);
				throw exception;
			}
		}
		
		/**
		 * ensureCapacity must have been called first; with times still null the loop throws, and
		 * the exception is logged and rethrown.
		 */
		public void fillTimesAndAmplitudes(double timeStart, double timeSampleInterval, double velocity) throws Exception {
			try {			
				// Compute the travel time and amplitude for each bin
				double timeComponent = 1000000.0 * (offset * offset) / (velocity * velocity);
				
				// timeComponent is (1000 * offset / velocity)^2. Example: offset 1000, velocity
				// 2000 gives 250000; sampleTime 400 then reads the source at sqrt(160000 + 250000)
				// = 640.3 ms.
				for (int index = 0; index < times.length; ++index) {
					double sampleTime = timeStart + timeSampleInterval * index; // desired time of this sample
					double travelTime = Math.sqrt(sampleTime * sampleTime + timeComponent); // delay time to get amplitude
					amplitudes[index] = amplitudeAt((float)(travelTime));
					times[index] = (float)(travelTime);
				}
			}
			
			catch (Exception exception) {
				ErrorLogger.log(exception);
				throw exception;
			}
		}
		
		public double getOffset() {
			return offset;
		}
		
		public void setOffset(double value) {
			offset = value;
		}
		
		/**
		 * Before any setSamples call maxTime is 0, so every non-negative time returns zero.
		 */
		public float amplitudeAt(float time) throws Exception {
			try {			
				// Do sample interpolation
				if (time >= maxTime) return 0.0f; // this is past the last sample (padded end)
				return spline.valueAt(time);
			}
			
			catch (Exception exception) {
				ErrorLogger.log(exception);
				throw exception;
			}
		}
		
		/**
		 * Example: start 0, interval 4 and 1001 values give maxTime 4000; amplitudeAt returns zero
		 * from 4000 onward.
		 */
		public void setSamples(float[] values, float start, float interval) throws Exception {
			try {			
				startTime = start;
				sampleInterval = Math.max(interval, 0.1f); // limit minimum sample interval
				maxTime = start + interval * (values.length - 1); // time of the last sample
				spline.setData(values, startTime, sampleInterval);
			}
			
			catch (Exception exception) {
				ErrorLogger.log(exception);
				throw exception;
			}
		}
	}
	
	// Data
	protected ArrayList<Gather> gathers = new ArrayList<Gather>();
	/**
	 * Number of gathers filled by the last loadGathers; the list itself can hold more, since
	 * getGather never shrinks it.
	 */
	protected int gatherCount = 0;
	/**
	 * Scratch buffer shared by all methods and reallocated whenever a trace's sample count
	 * differs.
	 */
	protected float[] traceBuffer = new float[10];
	
	public int getGatherCount() {
		return gatherCount;
	}
	
	/**
	 * Returns a stacked trace for the given velocity curve.
	 * 
	 * @param dataSet - source gather traces
	 * @param nmoVelocity - NMO velocity sampled at the given start time and sample rate
	 * @param startTime - start time in milliseconds
	 * @param sampleRate - sample interval in milliseconds
	 * @param timeStretchPercent - stretch percentage (determines near offset muting)
	 * @param minOffset - min offset to use in stacking
	 * @param maxOffset - max offset to use in stacking
	 * @return stacked trace, or null on error
	 */
	public float[] stackTraces(DataSet dataSet, float[] nmoVelocity, float startTime, float sampleRate, double timeStretchPercent, double minOffset, double maxOffset) {
		// applyNmo rewrites every trace in dataSet in place before stacking, so the data set holds
		// NMO-corrected traces afterwards. Any exception is logged and null is returned.
		try {
			// Create stacked trace result and initialize to zero
			applyNmo(dataSet, nmoVelocity, startTime, sampleRate, timeStretchPercent); // apply NMO to the data
			float[] stackedTrace = new float[nmoVelocity.length]; // result stacked trace
			float[] temp = new float[nmoVelocity.length]; // accumulate fold count at each sample
			float[] inverseFoldTrace = new float[nmoVelocity.length]; // trace samples, later the fold taken near each sample
			for (int sample = 0; sample < nmoVelocity.length; ++sample) {
				stackedTrace[sample] = 0.0f;
				// Fold starts just above zero, so a sample no trace contributes to never has an
				// exact zero fold.
				temp[sample] = 1.0e-40f; // small non-zero initial fold
			}		
			
			// Iterate through traces in gather, stacking only traces not muted
			if (dataSet.getTraceCount() < 1) return stackedTrace; // no gather, return zeros
			TraceHeader headerTable = dataSet.getHeaderTable();
			// MuteTime and MaxTime are added by applyNmo, so these lookups rely on it having run
			// first.
			int offsetKey = headerTable.getColumnIndex("Trace", "Offset"); // offset in meters
			int muteTimeKey = headerTable.getColumnIndex("Trace", "MuteTime"); // time at which current sample is first non-zero in milliseconds (depends on offset, updated every NMO pass)
			int maxTimeKey = headerTable.getColumnIndex("Trace", "MaxTime"); // latest time beyond which the trace is zero padded in milliseconds (updated every NMO pass)
			float minFold = 1.0e-40f;
			
			for (int traceIndex = 0; traceIndex < dataSet.getTraceCount(); ++traceIndex) {
				Trace trace = dataSet.getTrace(traceIndex); // current source trace
				DataRow header = trace.getHeader();
				double offset = header.getFloat(offsetKey); // offset in meters
				float muteTime = header.getFloat(muteTimeKey); // near trace mute time in milliseconds
				float maxTime = header.getFloat(maxTimeKey); // time at end of last sample (start of zero padding)
				// Range is inclusive at both ends; a NaN offset fails both tests and is skipped.
				if (!((offset >= minOffset) && (offset <= maxOffset))) continue; // use only traces in offset range
				
				// Compute contribution of trace to output stacked trace
				trace.getData().getSamples(inverseFoldTrace); // copy NMO corrected samples into temporary buffer
				float timeComponent = startTime; // time of the current sample
				for (int sampleIndex = 0; sampleIndex < nmoVelocity.length; ++sampleIndex) { // add trace samples to the stacked trace
					// Both bounds are strict. A trace muted everywhere keeps muteTime -9999, so
					// its zero samples still pass the lower bound and add to the fold.
					if ((timeComponent > muteTime) && (timeComponent < maxTime)) {// stack only if greater than mute time and before zero padding
						stackedTrace[sampleIndex] += inverseFoldTrace[sampleIndex]; // add trace sample to stacked trace
						temp[sampleIndex] += 1.0f; // increment fold count to maintain count at each sample
					}
					// Times here build up by repeated float addition, while applyNmo uses
					// startTime + sampleRate * index, so they can differ by rounding, which
					// matters only at the strict bounds.
					timeComponent += sampleRate; // increment time of the next sample
				}
			}
			
			// Traces have been stacked. For each sample, take the fold count
			// from the last valid sample of a window around it.
			for (int sample = 0; sample < nmoVelocity.length; ++sample) inverseFoldTrace[sample] = 0.0f;
			// Each pass overwrites the value, so a sample ends with the fold at min(sample + 5,
			// length - 1). Example: with 100 samples, sample 97 takes temp[99].
			int smoothLen = 5; // half-width of the window
			for (int sample = 0; sample < nmoVelocity.length; ++sample) {
				for (int offset = sample - smoothLen; offset <= sample + smoothLen; ++offset) {
					if ((offset < 0) || (offset >= temp.length)) continue;
					inverseFoldTrace[sample] = temp[offset];
				}
			}
			
			// Normalize amplitude by dividing by the fold taken above, taken as at least one
			for (int sample = 0; sample < nmoVelocity.length; ++sample) stackedTrace[sample] /= Math.max(inverseFoldTrace[sample], 1.0f);
			
			// Stacking completed
			return stackedTrace;
		}
		
		catch (Exception exception) {
			ErrorLogger.log(exception);
			return null;
		}
	}

	/**
	 * Performs NMO on all traces in the given data set.
	 * 
	 * @param dataSet
	 * @param nmoVelocity - NMO velocity sampled at the given start time and sample rate
	 * @param startTime - start time in milliseconds
	 * @param sampleRate - sample interval in milliseconds
	 * @param timeStretchPercent - stretch percentage
	 */
	public void applyNmo(DataSet dataSet, float[] nmoVelocity, float startTime, float sampleRate, double timeStretchPercent) {
		// Each trace is replaced by nmoVelocity.length samples starting at 0 with interval
		// sampleRate, and its MuteTime and MaxTime headers are set. Exceptions are only logged, so
		// a failure can leave some traces converted and others not.
		try {
			if (dataSet.getTraceCount() < 1) return; // no traces to apply NMO
			TraceHeader headerTable = dataSet.getHeaderTable();
			int offsetKey = headerTable.getColumnIndex("Trace", "Offset"); // offset in meters
			int muteTimeKeyID = headerTable.addColumn("Trace", "MuteTime", DataType.Double); // time at which non-zero starts in milliseconds (updated every NMO pass)
			int maxTimeKeyID = headerTable.addColumn("Trace", "MaxTime", DataType.Double); // time past which zero padding in milliseconds (updates every NMO pass)
			
			// Apply NMO to each trace in order, reusing the first gather
			Gather currentGather = getGather(0);
			// Stretch is clamped to at least 1% so tmax is never zero. Example: 20 gives 0.6633; 0
			// is raised to 1, giving sqrt(1.01^2 - 1) = 0.1418.
			double tmax = 1.0 + 0.01 * Math.max(timeStretchPercent, 1.0); // compute max fraction from time stretch percent, check for min stretch so muting occurs
			tmax = Math.sqrt(tmax * tmax - 1.0);
			// Reused for every trace; both branches of the sample loop write every element.
			float[] output = new float[nmoVelocity.length];
			
			for (int traceIndex = 0; traceIndex < dataSet.getTraceCount(); ++traceIndex) {
				Trace trace = dataSet.getTrace(traceIndex); // current source trace
				DataRow header = trace.getHeader();
				double offset = header.getDouble(offsetKey); // offset in meters
				com.PecosCore.Data.TraceData sourceData = trace.getData();
				if (traceBuffer.length != sourceData.getSampleCount()) traceBuffer = new float[sourceData.getSampleCount()]; // allocate buffer for extracting samples if dimension changed
				sourceData.getSamples(traceBuffer); // copy source trace data into temporary buffer
				// The source samples go into the gather before the trace's data and time axis are
				// overwritten below.
				currentGather.setSamples(traceBuffer, sourceData.getStartTime(), sourceData.getSampleInterval()); // assign sample values to the gather
				currentGather.setOffset(offset);
				
				// NMO and apply mute in one pass
				float muteTime = -9999.0f;
				// muteTime stays -9999 if no sample clears the stretch mute.
				boolean muteTimeFound = false; // true after first sample of non-zero time is found
				// Default end is the last output sample time, kept if the trace never reaches zero
				// padding. Example: start 0, rate 4 and 1001 velocities give 4000.
				float maxTime = startTime + sampleRate * (nmoVelocity.length - 1); // compute end time for zero padding
				boolean maxTimeFound = false; // true after zero padding is found
				for (int sampleIndex = 0; sampleIndex < nmoVelocity.length; ++sampleIndex) {
					float time = startTime + sampleRate * sampleIndex; // time of current output sample
					float velocity = nmoVelocity[sampleIndex]; // get NMO velocity at the current time
					// Example: offset 1000 m, velocity 2000, stretch 20% give a threshold of 753.8
					// ms, and samples at or before it are zeroed. A velocity of 0 gives an
					// infinite threshold, so that sample is muted. Offset 0 mutes only time 0.
					if (time > 1000.0 * offset / (velocity * tmax)) { // outside the stretch mute zone
						if (!muteTimeFound) { // first non-zero sample in current trace, make note of time
							muteTimeFound = true;
							muteTime = time;
						}
						// Do sample interpolation
						float offsetComponent = 1000.0f * (float)offset / velocity; // offset-dependent component of current traveltime
						// Example: time 800, offset 1000, velocity 2000 give sqrt(800^2 + 500^2) =
						// 943.4 ms on the source trace's time axis.
						float currentTravelTime = (float)Math.sqrt(time * time + offsetComponent * offsetComponent); // compute current travel time
						// From the first output time whose travel time reaches the source end,
						// amplitudeAt returns zeros.
						if (currentTravelTime >= currentGather.maxTime) { // check for zero padding of this trace
							if (!maxTimeFound) { // first zero padded sample in current trace, make note of time
								maxTimeFound = true;
								maxTime = time;
							}
						}
						output[sampleIndex] = currentGather.amplitudeAt(currentTravelTime); // compute output value from source with interpolation
					}
					else output[sampleIndex] = 0.0f; // mute inside stretch zone
				}
				header.setFloat(muteTimeKeyID, muteTime); // set time of first non-zero sample
				header.setFloat(maxTimeKeyID, maxTime); // set time of first zero padded sample
				
				sourceData.setStartTime(0.0f); // new trace starts at zero time
				sourceData.setSampleInterval(sampleRate); // new trace uses the given sample rate
				sourceData.setSamples(output, output.length); // set new trace
			}
		}
		
		catch (Exception exception) {
			ErrorLogger.log(exception);
		}
	}

	/**
	 * Performs NMO on all traces in the given data set.
	 * 
	 * @param dataSet
	 * @param velocityField - provides a velocity at given start time and sample rate for a given CDP X and Y position
	 * @param startTime - start time in milliseconds
	 * @param timeStretchPercent - stretch percentage
	 */
	public void applyNmoInterpolated(DataSet dataSet, VelocityField velocityField, float startTime, double timeStretchPercent) {
		// Same per-trace NMO and mute as applyNmo, but velocities come from velocityField at each
		// trace's CDP position. The sample count and interval are taken from the first trace and
		// used for all traces.
		try {
			if (dataSet.getTraceCount() < 1) return; // no traces to apply NMO
			int numSamples = dataSet.getTrace(0).getData().getSampleCount(); // number of samples in a trace
			float sampleInterval = dataSet.getTrace(0).getData().getSampleInterval(); // sample interval in a trace in milliseconds
			// Each profile must have numSamples entries to match the output buffer.
			velocityField.configure(0.0f, sampleInterval, numSamples); // configure velocity field to get the correct size velocity profile
			TraceHeader headerTable = dataSet.getHeaderTable();
			int cdpXKey = headerTable.getColumnIndex("Trace", "CdpX"); // CDP X location in meters
			int cdpYKey = headerTable.getColumnIndex("Trace", "CdpY"); // key used for the Y position
			int offsetKey = headerTable.getColumnIndex("Trace", "Offset"); // offset in meters
			int muteTimeKeyID = headerTable.addColumn("Trace", "MuteTime", DataType.Double); // time at which non-zero starts in milliseconds (updated every NMO pass)
			int maxTimeKeyID = headerTable.addColumn("Trace", "MaxTime", DataType.Double); // time past which zero padding in milliseconds (updates every NMO pass)
			
			// Apply NMO to each trace in order, reusing the first gather
			Gather currentGather = getGather(0);
			double tmax = 1.0 + 0.01 * Math.max(timeStretchPercent, 1.0); // compute max fraction from time stretch percent, check for min stretch so muting occurs
			tmax = Math.sqrt(tmax * tmax - 1.0);
			float[] output = new float[numSamples];
			
			for (int traceIndex = 0; traceIndex < dataSet.getTraceCount(); ++traceIndex) {
				Trace trace = dataSet.getTrace(traceIndex); // current source trace
				DataRow header = trace.getHeader();
				double offset = header.getDouble(offsetKey); // offset in meters
				float[] velocityProfile = velocityField.interpolate(header.getDouble(cdpXKey), header.getDouble(cdpYKey));
				com.PecosCore.Data.TraceData sourceData = trace.getData();
				if (traceBuffer.length != sourceData.getSampleCount()) traceBuffer = new float[sourceData.getSampleCount()]; // allocate buffer for extracting samples if dimension changed
				sourceData.getSamples(traceBuffer); // copy source trace data into temporary buffer
				currentGather.setSamples(traceBuffer, sourceData.getStartTime(), sourceData.getSampleInterval()); // assign sample values to the gather
				currentGather.setOffset(offset);
				
				// NMO and apply mute in one pass
				float muteTime = -9999.0f;
				boolean muteTimeFound = false; // true after first sample of non-zero time is found
				float maxTime = startTime + sampleInterval * (velocityProfile.length - 1); // compute end time for zero padding
				boolean maxTimeFound = false; // true after zero padding is found
				for (int sampleIndex = 0; sampleIndex < velocityProfile.length; ++sampleIndex) {
					float time = startTime + sampleInterval * sampleIndex; // time of current output sample
					float velocity = velocityProfile[sampleIndex]; // get NMO velocity at the current time
					if (time > 1000.0 * offset / (velocity * tmax)) { // outside the stretch mute zone
						if (!muteTimeFound) { // first non-zero sample in current trace, make note of time
							muteTimeFound = true;
							muteTime = time;
						}
						// Do sample interpolation
						float offsetComponent = 1000.0f * (float)offset / velocity; // offset-dependent component of current traveltime
						float currentTravelTime = (float)Math.sqrt(time * time + offsetComponent * offsetComponent); // compute current travel time
						if (currentTravelTime >= currentGather.maxTime) { // check for zero padding of this trace
							if (!maxTimeFound) { // first zero padded sample in current trace, make note of time
								maxTimeFound = true;
								maxTime = time;
							}
						}
						output[sampleIndex] = currentGather.amplitudeAt(currentTravelTime); // compute output value from source with interpolation
					}
					else output[sampleIndex] = 0.0f; // mute inside stretch zone
				}
				header.setFloat(muteTimeKeyID, muteTime); // set time of first non-zero sample
				header.setFloat(maxTimeKeyID, maxTime); // set time of first zero padded sample
				
				sourceData.setStartTime(0.0f); // new trace starts at zero time
				sourceData.setSampleInterval(sampleInterval); // new trace has same sample rate
				sourceData.setSamples(output, output.length); // set new trace
			}
		}
		
		catch (Exception exception) {
			ErrorLogger.log(exception);
		}
	}

	/**
	 * Loads all gathers from the given data set.
	 * @param dataSet - source traces
	 * @param allowKilledTraces - if true, killed traces in dataSet are used
	 * @throws Exception
	 */
	public int loadGathers(DataSet dataSet, boolean allowKilledTraces) throws Exception {
		// Returns the number of traces accepted. Gathers past that count keep data from earlier
		// loads.
		try {
			
			// Determine data set contents. Cache header keys for fast operation lookup
			TraceHeader headerTable = dataSet.getHeaderTable();
			// -999 marks a flag that was not looked up; keys not found are skipped below, so a
			// missing Killed column rejects nothing.
			int shotKilledKey = -999, receiverKilledKey = -999, traceKilledKey = -999;
			int offsetKey = headerTable.getColumnIndex("Trace", "Offset"); // offset in meters
			if (!allowKilledTraces) {
				shotKilledKey = headerTable.getColumnIndex("Shot", "Killed"); // shot killed flag
				receiverKilledKey = headerTable.getColumnIndex("Receiver", "Killed"); // receiver killed flag
				traceKilledKey = headerTable.getColumnIndex("Trace", "Killed"); // trace killed flag
			}
			
			// Add traces to the gather, ignoring killed traces
			gatherCount = 0; // number of traces in the currently loaded gather
			for (int traceIndex = 0; traceIndex < dataSet.getTraceCount(); ++traceIndex) {
				Trace trace = dataSet.getTrace(traceIndex);
				DataRow header = trace.getHeader();
				
				boolean traceUsed = true; // true if the current trace is part of this gather, false means trace is rejected
				if ((shotKilledKey >= 0) && (allowKilledTraces == false)) {
					traceUsed = traceUsed && (!header.getBoolean(shotKilledKey)); // if shot component rejected, trace rejected
				}
				if ((receiverKilledKey >= 0) && (allowKilledTraces == false)) {
					traceUsed = traceUsed && (!header.getBoolean(receiverKilledKey)); // if receiver component rejected, trace rejected
				}
				if ((traceKilledKey >= 0) && (allowKilledTraces == false)) {
					traceUsed = traceUsed && (!header.getBoolean(traceKilledKey)); // if trace killed, trace rejected
				}
				// Invalid traces are rejected even when killed traces are allowed.
				traceUsed = traceUsed && trace.isValid();
				
				if (!traceUsed) continue; // trace rejected, ignore and move to the next trace
				com.PecosCore.Data.TraceData sourceData = trace.getData();
				if (traceBuffer.length != sourceData.getSampleCount()) traceBuffer = new float[sourceData.getSampleCount()]; // allocate buffer for extracting samples if length changed
				sourceData.getSamples(traceBuffer); // copy source trace data into temporary buffer
				// Slots are reused from earlier loads and the list grows only when needed.
				Gather currentGather = getGather(gatherCount);				
				currentGather.setSamples(traceBuffer, sourceData.getStartTime(), sourceData.getSampleInterval());// assign sample values to the gather
				currentGather.setOffset(header.getDouble(offsetKey));
				gatherCount++;
			}
			
			return gatherCount;
		}
		
		catch (Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
	}

	/**
	 * Empties the gather list.
	 */
	public void clearGathers() {
		// gatherCount is not reset here; the next loadGathers resets it.
		try {
			gathers.clear();
		}
		
		catch (Exception exception) {
			ErrorLogger.log(exception);
		}
	}
	
	/**
	 * Returns the gather at the given index, expanding the set new gathers if necessary.
	 * This function does not shrink the gather list.
	 * 
	 * @param index
	 * @return
	 * @throws Exception
	 */
	public Gather getGather(int index) throws Exception {
		// A negative index adds nothing and makes get throw; the exception is logged and rethrown.
		try {
			while (gathers.size() <= index) gathers.add(new Gather());
			return gathers.get(index);
		}
		
		catch (Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
	}
	
}
