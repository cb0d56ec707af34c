package com.BrasaLin.Data.export;

import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.ErrorLogger;

/**Kill traces that are outside the brute times. */
public class TraceKiller extends TraceProcessor {
	/**Kill traces whose brute time differs from the modeled time by more than the kill radius.*/
	public boolean killIfOutsideRadius = false;
	/**If no modeled time then kill the trace.*/
	public boolean killAlways = false;
	/**If no modeled time then kill the trace if it is above the picking range.*/
	public boolean killIfMarked = false;
	/**If no modeled time then kill the trace if it is below the picking range.*/
	public boolean killIfBad = false;
	/**The trace data field index of the value to use for killing traces.*/
	protected int fieldIndex;
	
	/**Number of traces killed.*/
	public int killCount = 0;
	/**
	 * Create a trace killer with the specified options.
	 * @param traceData The trace data. 
	 * @param fieldName The name of the float field containing the kill times. 
	 * @throws Exception  If an error occurs.
	 */
	public TraceKiller(PickDataSession traceData, String fieldName) throws Exception {
		// A missing field leaves fieldIndex at -999, which makes processTrace do nothing for every
		// trace instead of failing.
		try {
			//Assume the field does not exist
			fieldIndex = -999;
			//Save the field index if the field exists
			if (traceData.hasField(fieldName)) {
				fieldIndex = traceData.getFieldIndex(fieldName);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}
	
	/**Clean-up after all traces have been processed. */
	@Override
	public void finish() throws Exception {
	}
	
	/**Process a single trace. 
	 * @throws Exception  If an error occurs.*/
	@Override
	public void processTrace() throws Exception {
		try {
			if (fieldIndex < 0) {
				return;
			}
			
			//Get the brute time
			float bruteTime = traceData.getFloat(traceIndex,fieldIndex);
			// Values below -200 count as unassigned. This includes the -9999 written when a trace
			// is killed, so a killed trace is never counted again on a later pass.
			if (bruteTime < -200.0F) { //Kill time not assigend
				return;
			}
			
			//Find the delay time model try to interpolate the delay time
			gridModel.computeInterpolation(midX,midY,offset);
			
			
			// The distance test runs only when a modeled time exists (matchedLayer 1 or more) and
			// killIfOutsideRadius is set. Example: modeled 120, brute 150 and radius 20 give an error of
			// 30, so the trace is killed.
			if (gridModel.matchedLayer >= 1) { //If we found a time then see if it should be killed based on the difference between the brute and modeled time.
				if (!killIfOutsideRadius) {
					return;
				}
				//Get the brute time error
				double timeError = Math.abs(gridModel.interpTime - bruteTime);
				
				if (timeError > gridModel.getKillRadius()) {
					traceData.setFloat(traceIndex,fieldIndex,-9999.0F);
					killCount++;
				}
			} else { //No modeled time
				//Kill always
				if (killAlways) {
					traceData.setFloat(traceIndex,fieldIndex,-9999.0F);
					killCount++;
					return;
				}
				//Kill IF marked
				if (killIfMarked) {
					if (gridModel.aboveRange) {
						traceData.setFloat(traceIndex,fieldIndex,-9999.0F);
						killCount++;
						return;
					}
				}
				//Kill if marked with "bad" 
				if (killIfBad) {
					if (gridModel.belowRange) {
						traceData.setFloat(traceIndex,fieldIndex,-9999.0F);
						killCount++;
						return;						
					}
				}
			}
			
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
		
	}
}
