package com.BrasaLin.Data.export;

import com.PecosCore.util.ErrorLogger;

/**
 * Writes a fixed value into a trace table column for every trace that passes
 * the selection criteria.
 */
public class FilterOutput extends TraceProcessor {
	//! Generic parameters shared by all trace processor classes
	public int index = -9999;
	public float value = -9999.0f;
	public boolean limitEnabled = false;
	public boolean useRange = false;
	public double minRange = 0.0;
	public double maxRange = 0.0;

	public FilterOutput() throws Exception {

	}

	@Override
	public void finish() throws Exception {

	}

	/** Stores the value for the current trace if it passes the criteria */
	@Override
	public void processTrace() throws Exception {
		try {
			boolean goodTrace = true;
			// Every selected criterion must pass; an empty list passes.
			for (int i = 0; i < this.selectedCriteria.size(); i++) {
				if (!selectedCriteria.get(i).inRange) {
					goodTrace = false;
				}
			}
			if (checkMidpoint && !midpointInside) {
				goodTrace = false;
			}
			if (checkReceiver && !receiverInside) {
				goodTrace = false;
			}
			if (checkSource && !sourceInside) {
				goodTrace = false;
			}
			// With limitEnabled, only traces with gridIndex below 1 are kept.
			if (limitEnabled && gridIndex >= 1) {
				goodTrace = false;
			}
			// useRange overrides every earlier check: offset alone decides, and both bounds are
			// inclusive.
			if (useRange) {
				if (offset >= minRange && offset <= maxRange) {
					goodTrace = true;
				} else {
					goodTrace = false;
				}
			}
			if (goodTrace) {
				traceData.setFloat(traceIndex, index, value);
			}
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
	}
}
