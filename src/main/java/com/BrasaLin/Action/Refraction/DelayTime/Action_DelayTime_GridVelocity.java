/*
 * Performs the gridded refractor velocity analysis over one to five passes. Each pass clears every
 * layer's velocity sums and refreshes the uphole and model values at the stations. It then passes
 * each selected pick's corrected time, together with both station positions, to the delay-time
 * model's velocity sums. After all traces are read, each layer's velocity grid is smoothed and
 * loaded back, so the next pass starts from the velocities this pass produced. The running mean
 * error and progress are reported every 50,000 traces.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.PecosCore.Data.MessageLog;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.DelayTimeAnalysis;
import com.BrasaLin.refraction.UpholeCorrector;

public class Action_DelayTime_GridVelocity extends ActionBase {
	public Action_DelayTime_GridVelocity() {
		finished = true;
		errorText = "Gridded refractor velocity analysis";
		needsTraceTable = true;
		bufferSize = 512;
		logged = false;
		verbose = true;
	}

	public boolean useFlag = true;
	public int iterationLimit = 1;
	public boolean showVelocityGrid = false;
	/**
	 * The factor applied to each layer's "Velocity" grid, used only when showVelocityGrid is true.
	 */
	public double velocityScale = 2.0;
	public boolean useSmoothing = false;
	public double smoothingLength = 30.0;
	public double maxOffset = 30000.0;

	@Override
	public boolean run2(ProgressListener theDialog) {
		try {
			RefractionProject theProject = RefractionProject.getInstance();
			TraceTable theTable = traceTable.traces;
			DelayTimeAnalysis theDelayModel = theProject.getDelayTimeModel();

			// Puts the model into standard velocity-analysis mode before any sums are updated. The
			// point-velocity action sets this to false.
			theDelayModel.setStandardVelocityAnalysis(true);

			int NIter = parameters.getInt("IterationCount", 2);
			// The pass count is clamped to 1..5; for example, 8 becomes 5 and 0 becomes 1.
			NIter = Math.min(Math.max(NIter, 1), 5);

			long k = 0;
			double numRecords = (1.0 * NIter) * theTable.getRecordCount();
			for (int iiter = 1; iiter <= NIter; iiter++) {
				for (int level = 1; level <= traceTable.layerCount; level++)
					theDelayModel.resetVelocitySums(level);

				// Seeded at 1E-10 so the mean-error message divides safely before any pick has
				// been accepted.
				double numValues = 1.0E-10;
				double sumErrors = 0.0;

				UpholeCorrector.UpholeMode upholeMethod = theProject.getUpholeMethod();
				// These are recomputed every pass, before the trace loop reads upholeCorrections
				// and modelValues.
				traceTable.sources.computeUpholeValues(upholeMethod);
				traceTable.sources.computeModelValues(theProject.getWaterBottomMethod());
				traceTable.receivers.computeModelValues(theProject.getWaterBottomMethod());

				for (long kT = 0; kT < theTable.getRecordCount(); kT++) {
					k++;

					float pickTime = theTable.getFloat(kT, traceTable.timeColumn);
					int layer = theTable.getInt(kT, traceTable.layerColumn);
					float selectionFlag = theTable.getInt(kT, traceTable.killedColumn);
					// Only unkilled traces with a valid layer and a pick time in [0.1, 4000) are
					// used.
					if (selectionFlag == 0 && layer >= 1 && layer <= traceTable.layerCount && pickTime < 4000.0f && pickTime >= 0.1f) {
						int sourceIndex = theTable.getInt(kT, traceTable.sourceColumn);
						int receiverIndex = theTable.getInt(kT, traceTable.receiverColumn);

						double x1 = traceTable.sources.eastings[sourceIndex];
						double y1 = traceTable.sources.northings[sourceIndex];
						double x2 = traceTable.receivers.eastings[receiverIndex];
						double y2 = traceTable.receivers.northings[receiverIndex];

						// Delay times here use azimuth 0 with anisotropy and dip off, and
						// negatives are clamped to zero.
						float sourceAdjustment = Math.max(traceTable.sources.getAdjustedDelayTime(layer, sourceIndex, 0.0, false, false), 0.0f);
						float receiverAdjustment = Math.max(traceTable.receivers.getAdjustedDelayTime(layer, receiverIndex, 0.0, false, false), 0.0f);

						// The isotropic time is not subtracted here. updateVelocitySums receives
						// the delay-corrected time along with both positions, and the value it
						// returns is what goes into the running mean.
						float error = pickTime + traceTable.sources.upholeCorrections[sourceIndex][layer] + traceTable.sources.modelValues[sourceIndex][layer] + traceTable.receivers.modelValues[receiverIndex][layer];
						error = error - sourceAdjustment - receiverAdjustment;
						error = theDelayModel.updateVelocitySums(layer, x1, y1, x2, y2, error, 50.0f);
						numValues++;
						sumErrors += error;
					}

					// kT starts at 0, so the first message is shown before any trace is processed.
					if (kT % 50000 == 0) {
						String msg = String.format("Trace %d of %d, average error = %f", kT, theTable.getRecordCount(), (float)(sumErrors / numValues));
						theDialog.setMessage(msg);

						double theElapsed = 100.0 * k / numRecords;
						theDialog.setProgress(theElapsed);
					}
				}

				for (int level = 1; level <= traceTable.layerCount; level++) {
					// Smoothing runs per layer, and only after every trace in the pass has updated
					// the sums.
					theDelayModel.smoothVelocityGrid(level, 40.0f, 20.0f);

					if (showVelocityGrid == true) theDelayModel.getGrid(level, "Velocity").scale(velocityScale);
					theDelayModel.loadVelocityValues();
				}
			}

			MessageLog theHistory = theProject.getDelayTimeModel().getHistory();
			theHistory.addHeading("Grid-based refractor velocity computation  ");
			theHistory.commit();
			return true;
		}
		catch (Exception theException) {
			ErrorLogger.log(theException);
			name = theException.getMessage();
			failed = true;
			return false;
		}
	}
}
