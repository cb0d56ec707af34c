package com.BrasaLin.Data.export;

import com.PecosCore.util.ErrorLogger;

/**
 * Computes a logarithmic travel time from the trace offset and stores it
 * in the FBP_User column.
 */
public class LogTimeCalc extends TraceProcessor {
	public double baseVelocity = 3000;
	public double decayFactor = 2;
	protected int userField = -9999;

	@Override
	public void finish() throws Exception {
	}

	public boolean enabled = false;

	/** Stores the travel time (ms) for the current trace */
	@Override
	public void processTrace() throws Exception {
		try {
			if (userField < 0) {
				userField = traceData.getFieldIndex("FBP_User");
			}
			float ts = 0;
			double user = 0.0;
			double h = 0.0;
			double sourceX = offset;
			double receiverX = 0.0;
			double midX = (sourceX + receiverX) / 2.0;
			double b = -baseVelocity / decayFactor;
			double lga = Math.sqrt(0.25 * offset * offset + b * b);
			// With the receiver at 0 and the source at offset, baseVelocity 3000 and decayFactor 2
			// give 0 ms at offset 0 and about 327.5 ms at offset 1000.
			float time = 1000.0f * (float) (Math.log((lga + midX - receiverX) / (lga + midX - sourceX)) / decayFactor);
			traceData.setFloat(traceIndex, userField, time);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}
}
