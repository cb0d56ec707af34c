package com.BrasaLin.Ensemble.Worker.Filter;

import com.PecosCore.Data.TraceData;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.filter.SpikeFilter;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Windows.Ensemble.EnsembleFlagWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/** Phase rotate all traces in ensemble */
public class EnsembleWorker_PhaseRotate extends EnsembleWorker implements ParameterListener {

	protected DataSet m_gather = null;
	protected SpikeFilter m_rotator = new SpikeFilter(512);
	/**
	 * Reused across traces and calls. It is reallocated only when a trace's sample count differs,
	 * so each trace is read and written with an exact-length buffer.
	 */
	protected float[] m_dataBuffer = null;

	protected LinearLayoutWidget m_layout;
	protected SliderWidget m_phaseWidget;
	protected EnsembleFlagWidget m_traceScan1;
	protected EnsembleFlagWidget m_traceScan2;
	protected EnsembleFlagWidget m_traceScan3;

	public EnsembleWorker_PhaseRotate() {
		try {
			super.shortName = "PHASE";
			super.longName = "Phase rotation";
			super.category = "Filter";
			super.enabled = true;
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.PecosCore.ensemble.worker.EnsembleWorker#getName()
	 */
	@Override
	public String getName() {
		return "EnsembleWorker_PhaseRotate";
	}

	/**
	 * Each widget change copies the editor into settings and marks the worker modified.
	 * performWork reads only the settings, never the widgets.
	 */
	public void onChanged(Object owner) {
		try {
			saveSettings();
			notifyListeners(this, "Modified");
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Save changes from the editor to settings
	 */
	@Override
	public void saveSettings() {
		try {
			// Until getEditor has built the widgets there is nothing to save, and m_phaseWidget
			// would still be null.
			if (m_layout == null)
				return;
			// NOTE: performWork() applies the parameters

			m_settings.setDouble("Phase", m_phaseWidget.getValue());

			// Selectors exist only if m_useTraceSelectors was set when the editor was built, so
			// each may be null.
			if (m_traceScan1 != null)
				m_traceScan1.saveSettings();

			if (m_traceScan2 != null)
				m_traceScan2.saveSettings();

			if (m_traceScan3 != null)
				m_traceScan3.saveSettings();
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * If true, the editor GUI should be stored in the current settings as it changes
	 */
	@Override
	public boolean isAutoSave() {
		return true;
	}

	/**
	 * Return UI to edit work settings
	 */
	@Override
	public JComponent getEditor() throws Exception {
		try {
			// The panel is built once, and the same instance is returned on every later call.
			if (m_layout == null) {
				// Initialize UI
				m_layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

				// Create control to set phase
				double startPhase = m_settings.getDouble("Phase", 0.0);
				// The range covers a full turn either way. The value is kept in degrees and
				// converted to radians in performWork.
				m_phaseWidget = new SliderWidget(this, null, "Phase rotation, degrees", 0, startPhase, -360.0, +360.0);
				m_phaseWidget.setShowValue(true);
				LayoutHelper.applyLayout(m_phaseWidget, -1, null, true);
				m_layout.addComponent(m_phaseWidget, 0);

				// Add trace selectors
				if (m_useTraceSelectors) {
					m_layout.addSpacing(20);
					m_layout.addComponent(new JLabel("Rotation only applied to the following traces"), 0);

					JTabbedPane tabPage = new JTabbedPane();
					// Each selector edits its own settings section. performWork reads the same
					// section names.
					m_traceScan1 = new EnsembleFlagWidget(0, null, m_settings.getSection("TraceFlagger1"));
					tabPage.addTab("Selector #1", m_traceScan1);
					m_traceScan2 = new EnsembleFlagWidget(0, null, m_settings.getSection("TraceFlagger2"));
					tabPage.addTab("Selector #2", m_traceScan2);
					m_traceScan3 = new EnsembleFlagWidget(0, null, m_settings.getSection("TraceFlagger3"));
					tabPage.addTab("Selector #3", m_traceScan3);
					m_layout.addComponent(tabPage, 0);
				}
				m_layout.addSpacing(10);
			}

			return m_layout;
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * Apply trace flag filter to parent
	 * 
	 * @param parent
	 *            Pointer to DataSet
	 * @param settings
	 *            Pointer to flag scanner settings
	 * @return true if filters applied
	 */
	protected boolean applyTraceFlagFilter(DataSet parent, ParamFile settings) {
		try {
			// A selector that is switched off flags nothing and does not count towards
			// applyFilter.
			if (settings.getBoolean("On", false) == false)
				return false;

			// Scan for user-defined flags
			EnsembleUtil.flagTraces(parent, settings.getString("Table", "Error"), settings.getString("Column", "Error"),
					settings.getDouble("Minimum", -1.0e+20), // minimum
					settings.getDouble("Maximum", -1.0e+20));

			return true;
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
			return false;
		}
	}

	/** Perform action on ensemble */
	@Override
	protected void performWork(DataSet parent) throws Exception {
		try {
			// Save pointer to ensemble being processed
			// For user interface updates
			m_gather = parent;

			double phaseRotation = m_settings.getDouble("Phase", 0.0);
			// Phases under 0.001 degrees count as zero. The method returns before flags are
			// cleared, so traces and flags are left untouched.
			if (Math.abs(phaseRotation) < 0.001) {
				// Nothing to do
				return;
			}

			boolean isFiltered_1 = false;
			boolean isFiltered_2 = false;
			boolean isFiltered_3 = false;

			// Force ensemble independent of previous runs
			EnsembleUtil.clearFlags(parent);

			// Scan for user-defined bad traces
			if (m_useTraceSelectors) {
				isFiltered_1 = applyTraceFlagFilter(parent, m_settings.getSection("TraceFlagger1"));
				isFiltered_2 = applyTraceFlagFilter(parent, m_settings.getSection("TraceFlagger2"));
				isFiltered_3 = applyTraceFlagFilter(parent, m_settings.getSection("TraceFlagger3"));
			}
			// With no selector on, every trace that has data is rotated. With any selector on,
			// only flagged traces are rotated.
			boolean applyFilter = (isFiltered_1 || isFiltered_2 || isFiltered_3);

			// Process each sub-trace
			float phase = (float) (phaseRotation * Math.PI / 180.0);
			// Phase is in radians here; for example, 90 degrees becomes about 1.5708.
			for (int scan = 0; scan < parent.getTraceCount(); scan++) {
				Trace trace_scan = parent.getTrace(scan);
				boolean keepTrace = true;

				if (applyFilter) {
					keepTrace = trace_scan.flagged;
				}
				if (keepTrace && trace_scan.hasData()) {
					// Allocate space to hold sub-trace contents
					TraceData t = trace_scan.getData();
					if (m_dataBuffer == null)
						m_dataBuffer = new float[t.getSampleCount()];
					if (m_dataBuffer.length != t.getSampleCount()) {
						// Resize buffer to match the sub-trace
						m_dataBuffer = new float[t.getSampleCount()];
					}

					// Decompress data from sub-trace into local buffer
					t.readSamples(m_dataBuffer);

					// Phase rotate trace
					m_rotator.rotatePhase(phase, m_dataBuffer);

					// Write data back to sub-trace
					t.writeSamples(m_dataBuffer, m_dataBuffer.length);
				}
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
			// Errors are logged and reported through m_success and m_errorMessage instead of being
			// rethrown.
			m_success = false;
			m_errorMessage = ex.getMessage();
		}
	}

	/** Worker reports how many different views */
	public int getViewCount() {
 return 1;
}

	/** Worker reports if a view should be drawn */
	public boolean isViewVisible(int view) throws Exception {
		if (view == 0) {
			// The view is visible only once performWork has been given a gather.
			return m_gather != null;
		}
		return false;
	}

	/** Worker reports name of a view (used for tabs) */
	public String getViewName(int view) throws Exception {
		if (view == 0) {
			return "Default";
		}
		return "ERROR";
	}

	/** Worker reports ensemble associated with a view */
	@Override
	public DataSet getViewEnsemble(int view) throws Exception {
		if (view == 0) {
			return m_gather;
		}
		return null;
	}

	/** Stop background thread as soon as possible */
	public void stop() {
	}
}
