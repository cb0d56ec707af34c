/*
 * Applies a trapezoid-shaped bandpass FIR filter to every trace of an ensemble. It overwrites each
 * trace's samples in place and passes the same DataSet on as the single output. Four corner
 * frequencies and a filter length live in the inherited parameters store. getParameterPanel copies
 * them into text fields, and applyParameters copies edited fields back and fires "Modified".
 * process reads only the stored values, never the fields, so it runs whether or not the panel was
 * built, updating bandpassDesign (attached as the filter response in the constructor) before
 * filtering.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;

public class EnsembleWorker_Bandpass extends EnsembleWorker implements com.PecosCore.Windows.Parameter.ParameterListener, java.awt.event.ActionListener {

	public EnsembleWorker_Bandpass() {
		try {
			code = "BP";
			title = "Bandpass filter";
			category = "Filter";
			// Errors raised while attaching the design as the filter response are logged rather
			// than thrown.
			filter.setResponse(bandpassDesign);
			configurable = true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public String getWorkerName() {
		return "EnsembleWorker_Bandpass";
	}

	/**
	 * Reused across calls to process; its length is set once per run and its sample interval once
	 * per trace.
	 */
	protected com.BrasaLin.filter.FirFilter filter = new com.BrasaLin.filter.FirFilter();
	protected com.BrasaLin.filter.TrapezoidFilter bandpassDesign = new com.BrasaLin.filter.TrapezoidFilter();
	protected com.PecosCore.ensemble.DataSet inputData = null;
	/**
	 * Scratch buffer shared by all traces, reallocated only when a trace's sample count differs
	 * from its length.
	 */
	protected float[] outputBuffer = null;

	// *** Configuration parameter panel
	protected com.PecosCore.Windows.Shared.LinearLayoutWidget panel;
	protected javax.swing.JTextField corner1Field;
	protected javax.swing.JTextField corner2Field;
	protected javax.swing.JTextField corner3Field;
	protected javax.swing.JTextField corner4Field;
	protected javax.swing.JTextField lengthField;

	/**
	 * Both this parameter callback and Enter in any text field lead to the same path, so every
	 * edit rewrites all five parameters at once.
	 */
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
			applyParameters(true);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void applyParameters(boolean sendEvent) {
		try {
			// The text fields exist only after getParameterPanel has run; without this guard they
			// would be null below.
			if (panel == null) {
				return;
			}

			// The second argument of each parse matches the defaults used in getParameterPanel and
			// process. Each later corner passes the corner before it as its lower limit, keeping
			// the four in ascending order, e.g. 5, 10, 35, 45.
			float corner1 = (float) com.PecosCore.util.NumberParser.parseDouble(corner1Field, 5.0, 0.0, 100.0);
			float corner2 = (float) com.PecosCore.util.NumberParser.parseDouble(corner2Field, 10.0, corner1, 120.0);
			float corner3 = (float) com.PecosCore.util.NumberParser.parseDouble(corner3Field, 35.0, corner2, 140.0);
			float corner4 = (float) com.PecosCore.util.NumberParser.parseDouble(corner4Field, 45.0, corner3, 200.0);

			parameters.setDouble("Corner1", corner1);
			parameters.setDouble("Corner2", corner2);
			parameters.setDouble("Corner3", corner3);
			parameters.setDouble("Corner4", corner4);

			int length = com.PecosCore.util.NumberParser.parseInt(lengthField, 21, 11, 121);
			parameters.setInt("Length", length);

			// Notification
			if (sendEvent) {
				// reloadParameters passes false, so syncing the fields into the store raises no
				// "Modified" event.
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

			// Copies the current field text into the parameters, the opposite direction to
			// getParameterPanel, which seeds the fields from the parameters.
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
			// Built once and cached; later calls return the same panel, so the fields are not
			// refreshed from the parameters after the first build.
			if (panel == null) {
				// Construct the panel
				panel = new com.PecosCore.Windows.Shared.LinearLayoutWidget(com.PecosCore.Windows.Shared.LinearLayoutWidget.Orientation.Vertical, 0, null);
				GridLayoutWidget vcont = panel.addGrid(3, 0);

				// Read values
				int length = parameters.getInt("Length", 21);
				float corner1 = (float) parameters.getDouble("Corner1", 5.0);
				float corner2 = (float) parameters.getDouble("Corner2", 10.0);
				float corner3 = (float) parameters.getDouble("Corner3", 35.0);
				float corner4 = (float) parameters.getDouble("Corner4", 45.0);

				// Create the fields
				lengthField = new javax.swing.JTextField(Integer.toString(length));
				corner1Field = new javax.swing.JTextField(Float.toString(corner1));
				corner2Field = new javax.swing.JTextField(Float.toString(corner2));
				corner3Field = new javax.swing.JTextField(Float.toString(corner3));
				corner4Field = new javax.swing.JTextField(Float.toString(corner4));

				// Connect events
				lengthField.addActionListener(this);
				corner1Field.addActionListener(this);
				corner2Field.addActionListener(this);
				corner3Field.addActionListener(this);
				corner4Field.addActionListener(this);

				// Fill the panel
				vcont.addRow(0, new javax.swing.JLabel("Filter length (samples)"), lengthField);
				vcont.addRow(1, new javax.swing.JLabel("Corner #1 frequency"), corner1Field);
				vcont.addRow(2, new javax.swing.JLabel("Corner #2 frequency"), corner2Field);
				vcont.addRow(3, new javax.swing.JLabel("Corner #3 frequency"), corner3Field);
				vcont.addRow(4, new javax.swing.JLabel("Corner #4 frequency"), corner4Field);

				panel.addSpacing(10);
			}

			return panel;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			// Unlike process and the listeners, failures here are logged and then rethrown to the
			// caller.
			throw ex;
		}
	}

	public void process(com.PecosCore.ensemble.DataSet dataSet) throws Exception {
		try {
			inputData = dataSet;

			int length = parameters.getInt("Length", 21);
			float corner1 = (float) parameters.getDouble("Corner1", 5.0);
			float corner2 = (float) parameters.getDouble("Corner2", 10.0);
			float corner3 = (float) parameters.getDouble("Corner3", 35.0);
			float corner4 = (float) parameters.getDouble("Corner4", 45.0);

			// Updates the design object the constructor attached as the filter response; the
			// length is set on the filter itself.
			bandpassDesign.setCorners(corner1, corner2, corner3, corner4);
			filter.setLength(length);

			for (int trno = 0; trno < dataSet.getTraceCount(); trno++) {
				com.PecosCore.ensemble.Trace tr = dataSet.getTrace(trno);
				if (tr.hasData()) {
					com.PecosCore.Data.TraceData dtr = tr.getData();

					if (outputBuffer == null) {
						outputBuffer = new float[dtr.getSampleCount()];
					}
					if (outputBuffer.length != dtr.getSampleCount()) {
						outputBuffer = new float[dtr.getSampleCount()];
					}

					// Samples are copied into the buffer, filtered in place using this trace's own
					// sample interval, and written back into the same trace.
					dtr.getSamples(outputBuffer);
					filter.setSampleInterval(dtr.getSampleInterval());
					filter.filter(outputBuffer, outputBuffer.length);
					dtr.setSamples(outputBuffer, outputBuffer.length);
				}
			}
		} catch (Exception ex) {
			// Failures are not rethrown: success becomes false and the message is kept, while
			// traces already filtered keep their new samples.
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
			// Output 0 is the input DataSet itself, available once process has been called.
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
	 * No per-run state needs clearing; the buffer is reused and inputData replaced on the next
	 * process call.
	 */
	public void reset() {
	}

}
