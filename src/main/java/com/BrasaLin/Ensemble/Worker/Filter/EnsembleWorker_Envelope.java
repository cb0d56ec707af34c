/*
 * Replaces each trace's samples with an amplitude envelope computed by a shared SpikeFilter
 * created with the argument 512. The work is done in place on the input DataSet, which is returned
 * as the single output. No parameters are read; the panel is an empty placeholder, and
 * hasParameterPanel reports that none is offered.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;

public class EnsembleWorker_Envelope extends EnsembleWorker implements com.PecosCore.Windows.Parameter.ParameterListener {

	public EnsembleWorker_Envelope() {
		try {
			code = "ENVELOPE";
			title = "Compute amplitude envelope";
			category = "Filter";
			configurable = true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public String getWorkerName() {
		return "EnsembleWorker_Envelope";
	}

	protected com.PecosCore.ensemble.DataSet inputData = null;
	/**
	 * A single instance serves every trace; computeEnvelope is handed the sample array, which is
	 * then written back to the trace.
	 */
	protected com.PecosCore.filter.SpikeFilter envelopeCalc = new com.PecosCore.filter.SpikeFilter(512);
	protected float[] values = null;

	// *** Configuration parameter panel
	protected com.PecosCore.Windows.Shared.LinearLayoutWidget panel;

	/**
	 * There are no parameters, so change notifications need no handling.
	 */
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

					// One array is shared by all traces and reallocated only when the sample count
					// changes.
					if (values == null) {
						values = new float[dtr.getSampleCount()];
					}
					if (values.length != dtr.getSampleCount()) {
						values = new float[dtr.getSampleCount()];
					}

					dtr.getSamples(values);

					envelopeCalc.computeEnvelope(values);

					dtr.setSamples(values, values.length);
				}
			}
		} catch (Exception ex) {
			// Failures are not rethrown: success becomes false and the message is kept, while
			// traces already processed stay changed.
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
	 * Nothing to clear; the array is reused and inputData replaced on the next process call.
	 */
	public void reset() {

	}
 }
