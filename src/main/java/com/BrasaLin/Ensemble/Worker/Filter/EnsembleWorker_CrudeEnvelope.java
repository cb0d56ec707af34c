/*
 * Replaces each trace's samples with a rough amplitude envelope. Samples are made absolute, strict
 * local maxima are marked as peaks, and each non-peak sample gets a straight-line value between
 * the nearest peaks on either side. The work is done in place on the input DataSet, which is
 * returned as the only output. No parameters are used, and two scratch arrays sized to the trace
 * are reused across traces and calls.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.PecosCore.util.ErrorLogger;

public class EnsembleWorker_CrudeEnvelope extends com.PecosCore.ensemble.worker.EnsembleWorker implements com.PecosCore.Windows.Parameter.ParameterListener {

	public EnsembleWorker_CrudeEnvelope() {
		try {
			code = "ENVELOPE";
			title = "Simple envelope";
			category = "Amplitude";
			configurable = true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public String getWorkerName() {
		return "EnsembleWorker_CrudeEnvelope";
	}

	protected com.PecosCore.ensemble.DataSet inputData = null;
	protected com.PecosCore.filter.SpikeFilter envelopeCalc = new com.PecosCore.filter.SpikeFilter(512);
	protected float[] values = null;
	protected boolean[] peaks = null;

	// *** Configuration parameter panel
	protected com.PecosCore.Windows.Shared.LinearLayoutWidget panel;

	public void onChanged(Object source) {
		
	}

	@Override
	public void reloadParameters() {
		try {
			if (panel == null) {
				return;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean hasParameterPanel() {
		return false;
	}

	@Override
	public javax.swing.JComponent getParameterPanel() throws Exception {
		try {
			if (panel == null) {
				// Construct the panel
				panel = new com.PecosCore.Windows.Shared.LinearLayoutWidget(com.PecosCore.Windows.Shared.LinearLayoutWidget.Orientation.Vertical, 0, null);
			}

			return panel;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	public void process(com.PecosCore.ensemble.DataSet dataSet) throws Exception {
		try {
			inputData = dataSet;

			for (int trno = 0; trno < dataSet.getTraceCount(); trno++) {
				com.PecosCore.ensemble.Trace tr = dataSet.getTrace(trno);
				if (tr.hasData()) {
					com.PecosCore.Data.TraceData dtr = tr.getData();

					// Both scratch arrays are resized only when a trace's length changes, so
					// traces of equal length share them without reallocation.
					if (peaks == null) {
						peaks = new boolean[dtr.getSampleCount()];
					}
					if (peaks.length != dtr.getSampleCount()) {
						peaks = new boolean[dtr.getSampleCount()];
					}

					if (values == null) {
						values = new float[dtr.getSampleCount()];
					}
					if (values.length != dtr.getSampleCount()) {
						values = new float[dtr.getSampleCount()];
					}

					dtr.getSamples(values);

					// The end points always count as peaks so the searches below terminate
					peaks[0] = true;
					peaks[values.length - 1] = true;
					// The endpoints are made absolute here because the loop below runs only from
					// index 1 to the next-to-last index. A trace with no samples makes the write
					// to peaks[0] throw, ending the whole run through the catch below.
					values[0] = Math.abs(values[0]);
					values[values.length - 1] = Math.abs(values[values.length - 1]);

					for (int evno = 1; evno < values.length - 1; evno++) {
						// Compute the absolute value
						values[evno] = Math.abs(values[evno]);

						float prev = values[evno - 1];
						float curr = values[evno];
						// The next sample is not yet absolute at this point, while prev already is
						// from the previous step. A peak must be strictly larger than both
						// neighbours, so a flat top of two equal samples yields no peak.
						float next = Math.abs(values[evno + 1]);

						peaks[evno] = curr > prev && curr > next;
					}

					for (int evno = 1; evno < values.length - 1; evno++) {
						// Peaks keep their values; only the samples between them are rewritten.
						if (peaks[evno] == false) {
							// Locate the previous peak
							int prevPeak;
							for (prevPeak = evno; peaks[prevPeak] == false; prevPeak--) {
								// NOP
							}

							// Locate the next peak
							int nextPeak;
							for (nextPeak = evno; peaks[nextPeak] == false; nextPeak++) {
								// NOP
							}

							float prevPeakValue = values[prevPeak];
							float nextPeakValue = values[nextPeak];

							// Interpolate value
							values[evno] = prevPeakValue + (evno - prevPeak) * (nextPeakValue - prevPeakValue) / (nextPeak - prevPeak);

						}
					}

					dtr.setSamples(values, values.length);
				}
			}
		} catch (Exception ex) {
			// Failures are not rethrown: success becomes false and the message is kept for the
			// caller.
			ErrorLogger.log(ex);
			success = false;
			errorMessage = ex.getMessage();
		}
	}

	public int getOutputCount() {
		return 1;
	}

	public boolean hasOutput(int outputNo) throws Exception {
		if (outputNo == 0) {
			return inputData != null;
		} else {
			return false;
		}
	}

	public String getOutputName(int outputNo) throws Exception {
		if (outputNo == 0) {
			return "Default";
		} else {
			return "ERROR";
		}
	}

	@Override
	public com.PecosCore.ensemble.DataSet getOutput(int outputNo) throws Exception {
		if (outputNo == 0) {
			return inputData;
		} else {
			return null;
		}
	}

	/**
	 * No per-run state to clear; the arrays are reused and inputData replaced on the next call.
	 */
	public void reset() {

	}
 }
