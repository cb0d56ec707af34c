/*
 * Low-pass filters every trace of an ensemble with an FIR filter whose response comes from a
 * Butterworth design. Results are written back into the input DataSet, which becomes the single
 * output. Cutoff frequency, pole count and filter length are kept in the inherited parameters
 * store under "Frequency", "PoleCount" and "Length". The panel shows a slider for the cutoff and
 * text fields for the other two; edits go through applyParameters, which stores all three and
 * fires "Modified". The setters write the store directly, and process reads only the store,
 * configuring the design and filter before touching any trace.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.util.ErrorLogger;

public class EnsembleWorker_ButterworthLowPass extends com.PecosCore.ensemble.worker.EnsembleWorker implements com.PecosCore.Windows.Parameter.ParameterListener, java.awt.event.ActionListener {

	public EnsembleWorker_ButterworthLowPass() {
		try {
			code = "BWLP";
			title = "Butterworth low pass filter";
			category = "Filter";
			filter.setResponse(butterworthDesign);
			configurable = true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public String getWorkerName() {
		return "EnsembleWorker_ButterworthLowPass";
	}

	protected com.BrasaLin.filter.FirFilter filter = new com.BrasaLin.filter.FirFilter();
	protected com.BrasaLin.filter.ButterworthFilter butterworthDesign = new com.BrasaLin.filter.ButterworthFilter();
	protected com.PecosCore.ensemble.DataSet inputData = null;
	protected float[] outputBuffer = null;

	// *** Configuration parameter panel
	protected com.PecosCore.Windows.Shared.LinearLayoutWidget panel;
	/**
	 * Created with this worker as its first argument; its changes arrive through onChanged rather
	 * than actionPerformed.
	 */
	protected com.PecosCore.Windows.Parameter.SliderWidget frequencySlider;
	protected javax.swing.JTextField poleCountField;
	protected javax.swing.JTextField lengthField;

	public void onChanged(Object source) {
		try {
			applyParameters(true);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
		try {
			// Only the two text fields are registered with this listener; the source checks make
			// any other sender a no-op.
			if (e.getSource() == lengthField) {
				applyParameters(true);
			}

			if (e.getSource() == poleCountField) {
				applyParameters(true);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void applyParameters(boolean sendEvent) {
		try {
			// The slider and both fields are created together in getParameterPanel, so this one
			// check covers all three.
			if (panel == null) {
				return;
			}

			int length = com.PecosCore.util.NumberParser.parseInt(lengthField, 21, 11, 121);
			parameters.setInt("Length", length);

			// Pole count falls back to 4 and is held between 1 and 20 by the parse limits, in line
			// with the "(>= 1)" label.
			int poleCount = com.PecosCore.util.NumberParser.parseInt(poleCountField, 4, 1, 20);
			parameters.setInt("PoleCount", poleCount);

			// The slider value is stored as given; no parse limits apply to it here.
			parameters.setDouble("Frequency", frequencySlider.getValue());

			// Notification
			if (sendEvent) {
				fireEvent(this, "Modified");
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void reloadParameters() {
		try {
			if (panel == null) {
				return;
			}

			applyParameters(false);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean hasParameterPanel() {
		return true;
	}

	@Override
	public javax.swing.JComponent getParameterPanel() throws Exception {
		try {
			if (panel == null) {
				// Construct the panel
				panel = new com.PecosCore.Windows.Shared.LinearLayoutWidget(com.PecosCore.Windows.Shared.LinearLayoutWidget.Orientation.Vertical, 0, null);
				// The default of 35 matches the fallback in process, so a worker with no stored
				// cutoff shows and uses the same value.
				double frequency = parameters.getDouble("Frequency", 35.0);
				frequencySlider = new com.PecosCore.Windows.Parameter.SliderWidget(this, null, "Corner frequency", 0, frequency, 1.0, 100.0);
				frequencySlider.setShowValue(false);
				com.PecosCore.util.LayoutHelper.applyLayout(frequencySlider, -1, null, true);
				panel.addComponent(frequencySlider, 0);

				GridLayoutWidget vcont = panel.addGrid(3, 0);

				// Read values
				int length = parameters.getInt("Length", 21);
				int poleCount = parameters.getInt("PoleCount", 4);

				// Create the fields
				lengthField = new javax.swing.JTextField(Integer.toString(length));
				poleCountField = new javax.swing.JTextField(Integer.toString(poleCount));

				// Connect events
				lengthField.addActionListener(this);
				poleCountField.addActionListener(this);

				// Fill the panel
				vcont.addRow(0, new javax.swing.JLabel("Filter length (samples)"), lengthField);
				vcont.addRow(1, new javax.swing.JLabel("Filter pole count (>= 1)"), poleCountField);

				// Spacer
				panel.addSpacing(10);
			}

			return panel;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Writes straight to the store without updating the panel or firing "Modified"; the value
	 * takes effect at the next process call.
	 */
	public void setFrequency(double f) {
		try {
			parameters.setDouble("Frequency", f);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void setLength(int l) {
		try {
			parameters.setInt("Length", l);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void setPoleCount(int pc) {
		try {
			parameters.setInt("PoleCount", pc);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void process(com.PecosCore.ensemble.DataSet dataSet) throws Exception {
		try {
			inputData = dataSet;

			int length = parameters.getInt("Length", 21);
			int poleCount = parameters.getInt("PoleCount", 4);
			double frequency = parameters.getDouble("Frequency", 35.0);

			// Cutoff, order and length are set once per call, before any trace is filtered, so
			// every trace in a run uses the same response.
			butterworthDesign.setCutoff((float) frequency);
			butterworthDesign.setOrder(poleCount);
			filter.setLength(length);

			for (int trno = 0; trno < dataSet.getTraceCount(); trno++) {
				com.PecosCore.ensemble.Trace tr = dataSet.getTrace(trno);
				if (tr.hasData()) {
					com.PecosCore.Data.TraceData dtr = tr.getData();

					// One buffer is shared by all traces and reallocated only when the sample
					// count changes.
					if (outputBuffer == null) {
						outputBuffer = new float[dtr.getSampleCount()];
					}
					if (outputBuffer.length != dtr.getSampleCount()) {
						outputBuffer = new float[dtr.getSampleCount()];
					}

					dtr.getSamples(outputBuffer);
					// Each trace supplies its own sample interval, so traces with different
					// intervals each get a cutoff at the same frequency.
					filter.setSampleInterval(dtr.getSampleInterval());
					filter.filter(outputBuffer, outputBuffer.length);
					dtr.setSamples(outputBuffer, outputBuffer.length);
				}
			}
		} catch (Exception ex) {
			// Failures are not rethrown: success becomes false and the message is kept, while
			// traces already filtered stay changed.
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
	 * Nothing to clear; the buffer is reused and inputData replaced on the next process call.
	 */
	public void reset() {
	}

}
