package com.BrasaLin.Ensemble.Worker.Geometry;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import javax.swing.JComponent;

/** Estimate a position by maximizing offset-weighted trace energy on a shrinking grid */
public class EnsembleWorker_PositionPredictor extends EnsembleWorker implements ParameterListener {

	protected DataSet m_gather = null;

	public EnsembleWorker_PositionPredictor() {
		try {
			super.shortName = "POSEST";
			super.longName = "Crude position estimate";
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
		return "EnsembleWorker_PositionPredictor";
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
		return false;
	}

	/**
	 * Return UI to edit work settings
	 */
	@Override
	public JComponent getEditor() throws Exception {
		try {
			throw new Exception("Does not have an editor");
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/**
	 * These are set in performWork. For a receiver gather the shot and receiver columns are
	 * swapped, so the "receiver" columns always hold the position being moved.
	 */
	protected int m_receiverEastingIndex; // column index
	protected int m_receiverNorthingIndex; // column index
	protected int m_shotEastingIndex; // column index
	protected int m_shotNorthingIndex; // column index
	protected double m_initialEasting;
	protected double m_initialNorthing;
	protected double m_maximumEasting;
	protected double m_maximumNorthing;
	protected double m_maximumEnergy;
	protected double m_initialEnergy;
	protected double m_scaleOffset = 100.0;
	protected double m_initialStep = 1000.0;
	protected String m_keyOffsetStatics = "TempShift";
	protected float m_defaultOffsetStatic = 30;
	protected double m_depthScale = 0.0;
	protected double m_initialStepLimit = 3000;

	/** Perform action on ensemble */
	public boolean estimatePosition(DataSet gather) {
		try {
			// Exceptions escaping performWork are swallowed here without logging and returned as
			// false.
			performWork(gather);
			return m_success;
		}
		catch (Exception ex) {
			return false;
		}
	}

	/** Perform action on ensemble */
	protected void performWork(DataSet parent) throws Exception {
		try {
			m_success = false;
			// Cleared first so that a failed run leaves no stale position on the gather.
			parent.m_hasPosition = false;

			// Save pointer to ensemble being processed
			// For user interface updates
			m_gather = parent;

			// Trace 0 supplies the starting position, so at least one trace is required.
			if (m_gather.getTraceCount() < 1) {
				m_success = false;
				m_errorMessage = "No traces in gather";
				return;
			}

			if (EnsembleUtil.updateGeometry(m_gather) == false) {
				m_success = false;
				m_errorMessage = "Shot/receiver coords not valid";
				return;
			}

			EnsembleUtil.computeEnergy(m_gather, "Energy", 200.0F);

			int receiverStationAxis = EnsembleUtil.getReceiverStationAxis(m_gather);
			int shotStationAxis = EnsembleUtil.getShotStationAxis(m_gather);

			// Get column index
			if (shotStationAxis >= 0) {
				m_receiverEastingIndex = m_gather.getHeaderTable().getColumnIndex("Receiver", "Easting");
				m_receiverNorthingIndex = m_gather.getHeaderTable().getColumnIndex("Receiver", "Northing");
				m_shotEastingIndex = m_gather.getHeaderTable().getColumnIndex("Shot", "Easting");
				m_shotNorthingIndex = m_gather.getHeaderTable().getColumnIndex("Shot", "Northing");
			}
			else if (receiverStationAxis >= 0) {
				// Gather is already a receiver gather
				// Swap columns and predict shot location
				m_shotEastingIndex = m_gather.getHeaderTable().getColumnIndex("Receiver", "Easting");
				m_shotNorthingIndex = m_gather.getHeaderTable().getColumnIndex("Receiver", "Northing");
				m_receiverEastingIndex = m_gather.getHeaderTable().getColumnIndex("Shot", "Easting");
				m_receiverNorthingIndex = m_gather.getHeaderTable().getColumnIndex("Shot", "Northing");
			}
			else {
				m_success = false;
				m_errorMessage = "Must be a shot or receiver gather";
				return;
			}

			// Use first trace's receiver location as starting point
			m_initialEasting = m_gather.getTrace(0).getHeader().getDouble(m_receiverEastingIndex);
			m_initialNorthing = m_gather.getTrace(0).getHeader().getDouble(m_receiverNorthingIndex);
			m_maximumEasting = m_initialEasting;
			m_maximumNorthing = m_initialNorthing;
			// The starting point sets the baseline energy. A grid point must beat it strictly
			// before the centre moves.
			m_initialEnergy = computeStackEnergy(m_gather, m_initialEasting, m_initialNorthing);
			m_maximumEnergy = m_initialEnergy;
			System.out.println("start m_maximumEnergy = " + Double.toString(m_maximumEnergy));

			// Compute preliminary step size for location grid based on area size
			RefractionProject survey = RefractionProject.getInstance();
			double initialRadius;
			if (survey.is2D()) {
				// 2d, substantial area
				initialRadius = 6000;
				// m_scaleOffset is the offset at which a trace's weight halves.
				m_scaleOffset = 200.0;
				m_initialStep = 400; // meters/step
			}
			else {
				// 3d, smaller area
				initialRadius = 2000;
				m_scaleOffset = 10.0;
				m_initialStep = 100; // meters/step
			}
			// With 2D, 6000 / 400 gives 15, so each loop scans 31 x 31 = 961 points. With 3D, 2000
			// / 100 gives 20, so each loop scans 41 x 41 = 1681 points.
			final int maxSteps = (int) (0.5 + (initialRadius / m_initialStep)); // min # of steps
			final int maxLoop = 6;
			// maxSteps stays fixed while the step shrinks by 0.6 each loop. In 2D the step runs
			// 400, 240, 144, 86.4, 51.84, 31.104 metres, and the grid half-width falls from 6000
			// to about 467 metres.
			double stepFactor = 0.6;

			// Start with initial position
			double bestEasting = m_maximumEasting;
			double bestNorthing = m_maximumNorthing;

			// Scan grid centered on grid center using low stack
			for (int loop = 0; loop < maxLoop; ++loop) {
				for (int dx = -maxSteps; dx <= maxSteps; ++dx) {
					for (int dy = -maxSteps; dy <= maxSteps; ++dy) {
						double easting = m_maximumEasting + dx * m_initialStep;
						double northing = m_maximumNorthing + dy * m_initialStep;
						double energy = computeStackEnergy(m_gather, easting, northing);

						// Strict comparison means ties keep the earlier point. The current centre
						// re-evaluates equal, so it stays unless beaten.
						if (energy > m_maximumEnergy) {
							m_maximumEnergy = energy;
							bestEasting = easting;
							bestNorthing = northing;
						}
					}
				}

				System.out.println(String.format(
						"loop = %d  step = %f energy = %f", loop, (float) m_initialStep, (float) m_maximumEnergy));

				// Recenter on new grid center
				m_maximumEasting = bestEasting;
				m_maximumNorthing = bestNorthing;

				// Reduce search size
				m_initialStep *= stepFactor;
			}

			// Compute offset from starting location
			double offsetEasting = (m_maximumEasting - m_initialEasting);
			double offsetNorthing = (m_maximumNorthing - m_initialNorthing);
			// The 1e-6 keeps the distance positive when the estimate equals the start. atan2 then
			// gives 0. Azimuth is in radians, counter-clockwise from east.
			double distance =
					Math.sqrt(offsetEasting * offsetEasting + offsetNorthing * offsetNorthing
							+ 1e-6);
			double azimuth = Math.atan2(offsetNorthing, offsetEasting);
			System.err.println(String.format("Distance = %f", (float) distance));

			// Restore the original header positions
			for (int scan = 0; scan < parent.getTraceCount(); ++scan) {
				Trace t = parent.getTrace(scan);
				t.getHeader().setDouble(m_receiverEastingIndex, m_initialEasting);
				t.getHeader().setDouble(m_receiverNorthingIndex, m_initialNorthing);
			}
			EnsembleUtil.updateGeometry(parent);

			// Store the estimated position on the gather
			parent.m_hasPosition = true;
			parent.m_azimuth = azimuth; // radians
			parent.m_distance = distance; // meters
			parent.m_easting = m_maximumEasting;
			parent.m_northing = m_maximumNorthing;
			m_success = true;
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
			m_success = false;
			m_errorMessage = ex.getMessage();
		}
	}

	/** Compute stack of gather at given location */
	protected double computeStackEnergy(DataSet gather, double easting, double northing) {
		try {
			// Set location of new datum
			for (int scan = 0; scan < gather.getTraceCount(); ++scan) {
				Trace t = gather.getTrace(scan);
				t.getHeader().setDouble(m_receiverEastingIndex, easting);
				t.getHeader().setDouble(m_receiverNorthingIndex, northing);
			}

			// Recompute metadata
			EnsembleUtil.updateGeometry(gather);

			// Move traces to eliminate topography and refraction statics
			RefractionProject survey = RefractionProject.getInstance();
			survey.getVelocityPicker().applyStaticShift(gather, m_keyOffsetStatics, false);

			// Sum stack energy
			double stackEnergy = 0;

			// Look up header columns
			int energyColumn = gather.getHeaderTable().addColumn("Trace", "Energy", DataType.Double);
			gather.getHeaderTable().getColumnIndex("Trace", m_keyOffsetStatics);
			gather.getHeaderTable().getColumnIndex("Trace", "Offset");
			int shotKilledColumn = gather.getHeaderTable().getColumnIndex("Shot", "Killed");
			int receiverKilledColumn = gather.getHeaderTable().getColumnIndex("Receiver", "Killed");
			if (gather.getHeaderTable().hasColumn("Trace", "Killed")) {
				gather.getHeaderTable().getColumnIndex("Trace", "Killed");
			}

			// Loop over each trace
			for (int scan = 0; scan < gather.getTraceCount(); ++scan) {
				Trace t = gather.getTrace(scan);

				// Skip bad traces
				boolean kill = (t.m_killed || t.m_dead || t.m_excluded || t.getHeader().getBoolean(shotKilledColumn) || t.getHeader()
						.getBoolean(receiverKilledColumn));

				if (!kill) {
					// Compute new offset
					double dx = easting - t.getHeader().getDouble(m_shotEastingIndex);
					double dy = northing - t.getHeader().getDouble(m_shotNorthingIndex);
					// The 1e-4 keeps the offset above zero when the trial point sits exactly on a
					// shot.
					double offset = Math.sqrt(1e-4 + dx * dx + dy * dy);

					// Energy falls off with distance
					double scale = m_scaleOffset / (m_scaleOffset + offset);

					// Add energy weighted by offset
					stackEnergy += t.getHeader().getDouble(energyColumn) * scale;
				}
			}

			// Return stack power
			return stackEnergy;
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		// Any failure scores 0, which loses to any positive maximum, so that point is not chosen.
		return 0;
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
