package com.BrasaLin.Ensemble.Worker.Geometry;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.util.ErrorLogger;

import javax.swing.JComponent;

/** Compute offset of Receiver from Shot coordinates */
public class EnsembleWorker_ComputeAzimuthAndOffset extends EnsembleWorker implements ParameterListener {

	protected DataSet m_gather = null;

	public EnsembleWorker_ComputeAzimuthAndOffset() {
		try {
			super.shortName = "AZOFF";
			super.longName = "Compute azimuth and offset";
			super.category = "Geometry";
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
		return "EnsembleWorker_ComputeAzimuthAndOffset";
	}

	public void onChanged(Object owner) {
	}

	/**
	 * Save changes from the editor to settings
	 */
	@Override
	public void saveSettings() {
	}

	/**
	 * If true, the editor GUI should be stored in the current settings as it changes
	 */
	@Override
	public boolean isAutoSave() {
		// This worker has no editor and no settings, so nothing needs storing as it changes.
		return false;
	}

	/**
	 * Return UI to edit work settings
	 */
	@Override
	public JComponent getEditor() throws Exception {
		try {
			// This always throws. Callers asking for an editor receive the exception after it is
			// logged.
			throw new Exception("Does not have an editor");
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/** Compute azimuth and offset of each shot/receiver in gather */
	@Override
	protected void performWork(DataSet parent) throws Exception {
		try {
			// Save pointer to ensemble being processed
			// For user interface updates
			m_gather = parent;

			// All of the work happens in updateGeometry. A false return is reported as invalid
			// coordinates rather than thrown. m_gather is already set, so the view still shows the
			// failed gather.
			if (EnsembleUtil.updateGeometry(parent) == false) {
				m_success = false;
				m_errorMessage = "Shot/receiver coords not valid";
				return;
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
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
