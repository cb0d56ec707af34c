/*
 * Estimates how far each source and receiver seems to sit from its surveyed position, using
 * refraction picks. On each of five passes, every valid pick is compared with a model time: the
 * straight-line isotropic time plus the two delay times, set against the observed time plus the
 * source uphole correction. The misfit is added to both stations' per-layer error sums. It also
 * becomes a suggested shift along the source-to-receiver azimuth. At the end of a pass each
 * station moves half of its averaged shift, so the next pass measures misfits from the moved
 * positions. After the last pass, each station's displacement, azimuth, per-layer mean error and
 * big-error count are written to its geometry table and saved.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.RefractionGrid;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.DelayTimeAnalysis;

import java.util.ArrayList;

public class Action_DelayTime_GeometryError extends ActionBase {
	public Action_DelayTime_GeometryError() {
		finished = true;
		errorText = "Geometry error prediction";
		needsTraceTable = true;
		bufferSize = 512;
		logged = false;
	}

	/**
	 * Holds the accumulators for one source or receiver: its original and current position, the
	 * summed shift suggestions and the per-layer error sums. sumErrors and sumWeights are indexed
	 * by layer from 1 to layerCount, and the pick loop never touches slot 0.
	 */
	protected class StationErrorState {
		public int index;
		public double origX, origY, x, y;
		public boolean unstable, outOfRange = false;
		public double sumX = 0;
		public double sumY = 0;
		/**
		 * Seeded at 1E-10 rather than zero so that sumX / weight cannot divide by zero.
		 * adjustPosition only acts once weight passes 4.5, which takes at least five accepted
		 * picks.
		 */
		public double weight = 1E-10;
		public double[] sumErrors;
		public double[] sumWeights;
		public int bigErrorCount = 0;

		/**
		 * Returns 1 when the displacement is not finite or an exception occurs, and 0 otherwise;
		 * run2 adds these up. For each layer, the mean absolute error goes into extraColumn[k] and
		 * the pick count into flagColumn[k].
		 */
		public int writeResults(RefractionGrid theGrid) {
			try {
				outOfRange = false;

				int distColumn = theGrid.dataTable.addColumn("GeomErr_Dist", DataType.Float);
				int azColumn = theGrid.dataTable.addColumn("GeomErr_Az", DataType.Float);
				int badColumn = theGrid.dataTable.addColumn("DTA_BadPickCount", DataType.Int);

				// Displacement is the current position minus the original one. The 1E-20 keeps the
				// square-root argument above zero. Example: a shift of (3, 4) gives dist 5 and
				// angle atan2(4, 3), about 0.927 radians.
				double dx = x - origX;
				double dy = y - origY;
				double dist = Math.sqrt(dx * dx + dy * dy + 1E-20);
				double angle = 0.0;
				// For a move of 1 unit or less the azimuth stays 0, because its direction would be
				// dominated by noise.
				if (dist > 1.0) angle = Math.atan2(dy, dx);

				// Defaults are written first, so a station that fails the finiteness test still
				// ends with zero distance and azimuth and with its raw per-layer pick counts.
				theGrid.dataTable.setValue(index, badColumn, bigErrorCount);
				theGrid.dataTable.setValue(index, distColumn, 0.0);
				theGrid.dataTable.setValue(index, azColumn, 0.0);
				for (int k = 1; k <= traceTable.layerCount; k++) {
					theGrid.dataTable.setValue(index, theGrid.extraColumn[k], 0.0);
					// The (int) cast drops the 1E-10 seed, so a layer with no picks shows a count
					// of 0.
					theGrid.dataTable.setValue(index, theGrid.flagColumn[k], (double)(int)sumWeights[k]);
				}
				boolean bad = Double.isInfinite(dist) || Double.isNaN(dist) || Double.isInfinite(dx) || Double.isNaN(dx) || Double.isInfinite(dy) || Double.isNaN(dy);
				if (bad == false) {
					theGrid.dataTable.setValue(index, distColumn, dist);
					theGrid.dataTable.setValue(index, azColumn, angle);
					for (int k = 1; k <= traceTable.layerCount; k++) {
						theGrid.dataTable.setValue(index, theGrid.extraColumn[k], 0.0);
						// A good station has each layer reset to zero, then filled only when the
						// layer's mean lies in [0, 10000). A mean outside that range sets
						// outOfRange, but the method still returns 0. Example: sumErrors 30 over 3
						// picks gives a mean of 10.
						theGrid.dataTable.setValue(index, theGrid.flagColumn[k], 0.0);

						bad = Double.isInfinite(sumErrors[k]) || Double.isNaN(sumErrors[k]) || Double.isInfinite(sumWeights[k]) || Double.isNaN(sumWeights[k]);
						if (bad == false) {
							double averageError = sumErrors[k] / sumWeights[k];
							if (averageError >= 0.0 && averageError < 10000.0) {
								theGrid.dataTable.setValue(index, theGrid.extraColumn[k], averageError);
								theGrid.dataTable.setValue(index, theGrid.flagColumn[k], (double)(int)sumWeights[k]);
							}
							else outOfRange = true;
						}
					}
				}
				else {
					outOfRange = true;
					return 1;
				}

				return 0;
			}
			catch (Exception theException) {
				ErrorLogger.log(theException);
				return 1;
			}
		}

		/**
		 * Clears the accumulators before each pass but keeps x and y, so movement carries over
		 * from pass to pass. sumWeights is reseeded to 1E-10 so layers with no picks still divide
		 * to a finite value.
		 */
		public void reset() {
			try {
				bigErrorCount = 0;
				sumX = 0;
				sumY = 0;
				weight = 1E-10;
				for (int i = 0; i < sumErrors.length; i++) {
					sumErrors[i] = 0;
					sumWeights[i] = 1E-10;
				}
			}
			catch (Exception theException) {
				ErrorLogger.log(theException);
			}
		}

		/**
		 * Moves the station halfway toward its averaged suggested shift. Each component is clamped
		 * to ±1000 before halving, so the step is at most 500 per axis per pass. Example: sumX 100
		 * over a weight of about 5 gives moveX of about 20, and x grows by 10. A non-finite shift
		 * sends the station back to its surveyed position.
		 */
		public void adjustPosition() {
			try {
				if (weight > 4.5) {
					double moveX = sumX / weight;
					double moveY = sumY / weight;
					unstable = Double.isInfinite(moveY) || Double.isNaN(moveY) || Double.isInfinite(moveX) || Double.isNaN(moveX);

					if (unstable == false) {
						moveX = Math.min(Math.max(moveX, -1000.0), 1000.0);
						moveY = Math.min(Math.max(moveY, -1000.0), 1000.0);
						x += 0.5 * moveX;
						y += 0.5 * moveY;

					}
					else {
						x = origX;
						y = origY;
					}
				}
			}
			catch (Exception theException) {
				ErrorLogger.log(theException);
			}
		}
	}

	protected ArrayList<StationErrorState> sourceStates = new ArrayList<StationErrorState>();
	protected ArrayList<StationErrorState> receiverStates = new ArrayList<StationErrorState>();

	/**
	 * Creates one state per row of the source and receiver tables, in row order. The list index
	 * therefore equals the station number stored in the trace table's source and receiver columns,
	 * which run2 uses to look states up. On an exception it records the message, sets failed and
	 * returns false.
	 */
	protected boolean initStates() {
		try {
			// Initialize
			for (int i = 0; i < traceTable.sources.dataTable.getRowCount(); i++) {
				StationErrorState newState = new StationErrorState();
				newState.index = i;
				newState.sumErrors = new double[traceTable.layerCount + 1];
				newState.sumWeights = new double[traceTable.layerCount + 1];
				newState.origX = traceTable.sources.eastings[i];
				newState.origY = traceTable.sources.northings[i];
				newState.x = newState.origX;
				newState.y = newState.origY;
				sourceStates.add(newState);
			}
			for (int i = 0; i < traceTable.receivers.dataTable.getRowCount(); i++) {
				StationErrorState newState = new StationErrorState();
				newState.index = i;
				newState.sumErrors = new double[traceTable.layerCount + 1];
				newState.sumWeights = new double[traceTable.layerCount + 1];
				newState.origX = traceTable.receivers.eastings[i];
				newState.origY = traceTable.receivers.northings[i];
				newState.x = newState.origX;
				newState.y = newState.origY;
				receiverStates.add(newState);
			}
			return true;
		}
		catch (Exception theException) {
			ErrorLogger.log(theException);
			name = theException.getMessage();
			failed = true;
			return false;
		}
	}

	/**
	 * Runs five accumulate-then-move passes and then writes the results. Progress is measured
	 * against five times the record count.
	 */
	@Override
	public boolean run2(ProgressListener theDialog) {
		try {
			RefractionProject theProject = RefractionProject.getInstance();
			TraceTable theTable = traceTable.traces;
			DelayTimeAnalysis theDelayModel = theProject.getDelayTimeModel();
			boolean useAnisotropy = parameters.getBoolean("IncludeAnisotropy", false);
			boolean useDip = parameters.getBoolean("IncludeDip", false);

			initStates();

			int NIter = 5;
			long k = 0;
			double totalWork = (1.0 * NIter) * theTable.getRecordCount();
			for (int iiter = 0; iiter < NIter; iiter++) {
				for (StationErrorState state : receiverStates)
					state.reset();
				for (StationErrorState state : sourceStates)
					state.reset();

				int numBigErrors = 0;
				for (long kT = 0; kT < theTable.getRecordCount(); kT++) {
					float time = theTable.getFloat(kT, traceTable.timeColumn);
					int layer = theTable.getInt(kT, traceTable.layerColumn);
					// A trace contributes only when its layer is in 1..layerCount and its pick
					// time is in [5.1, 6000).
					if (layer >= 1 && layer <= traceTable.layerCount && time >= 5.1f && time < 6000.0f) {
						int sNum = theTable.getInt(kT, traceTable.sourceColumn);
						int rNum = theTable.getInt(kT, traceTable.receiverColumn);
						StationErrorState sourceState = sourceStates.get(sNum);
						StationErrorState receiverState = receiverStates.get(rNum);
						double x1 = sourceState.x;
						double y1 = sourceState.y;
						double x2 = receiverState.x;
						double y2 = receiverState.y;
						double dx = x2 - x1;
						double dy = y2 - y1;
						// Uses the current, possibly moved, positions rather than the surveyed
						// ones, so each pass tests the updated geometry.
						double d = Math.sqrt(1E-10 + dx * dx + dy * dy);
						double azimuth = Math.atan2(dy, dx);

						float sVelocity = traceTable.sources.getVelocity(layer, sNum);
						float gVelocity = traceTable.receivers.getVelocity(layer, rNum);
						// Distance over the mean of the two velocities. Example: d = 1000 with
						// velocities 2000 and 2000 gives 1000 * 1000 / 2000 = 500.
						float isoTime = (1000.0f * (float)d) / (0.5f * (sVelocity + gVelocity));
						// ignoreErrors (set by the gridded analysis sequence) replaces the
						// straight-line estimate with a time from the gridded model.
						if (ignoreErrors) isoTime = theDelayModel.computeIsotropicTime(layer, x1, y1, x2, y2);
						// Negative delay times are clamped to zero before they are subtracted.
						float sCorr = Math.max(traceTable.sources.getAdjustedDelayTime(layer, sNum, azimuth, useAnisotropy, useDip), 0.0f);
						float gCorr = Math.max(traceTable.receivers.getAdjustedDelayTime(layer, rNum, azimuth, useAnisotropy, useDip), 0.0f);
						// A positive misfit means the pick arrived later than the model predicts.
						// Example: time 600, uphole 5, delays 50 and 40, and isoTime 500 give an
						// error of 15.
						float error = time + traceTable.sources.upholeCorrections[sNum][layer] - gCorr - sCorr - isoTime;

						// bigErrorCount counts only positive misfits above 20. It is independent
						// of the 3000 cap below, so a pick can be counted here and still be
						// excluded there.
						if (error > 20.0f) {
							sourceState.bigErrorCount++;
							receiverState.bigErrorCount++;
						}

						// Picks with an absolute misfit of 3000 or more are left out of both the
						// error averages and the shift; they only add to numBigErrors for this
						// pass.
						if (Math.abs(error) < 3000.0f) {
							sourceState.sumErrors[layer] += Math.abs(error);
							sourceState.sumWeights[layer] += 1.0;
							receiverState.sumErrors[layer] += Math.abs(error);
							receiverState.sumWeights[layer] += 1.0;
							// Suggested shift along the source-to-receiver azimuth. A positive
							// error moves the source back and the receiver forward, lengthening d.
							// Example: error 10 with velocity 2000 gives 20.
							double dHS = 0.001 * error * sVelocity;
							sourceState.sumX -= dHS * Math.cos(azimuth);
							sourceState.sumY -= dHS * Math.sin(azimuth);
							sourceState.weight += 1.0;
							double dHR = 0.001 * error * gVelocity;
							receiverState.sumX += dHR * Math.cos(azimuth);
							receiverState.sumY += dHR * Math.sin(azimuth);
							receiverState.weight += 1.0;
						}
						else {
							numBigErrors++;
						}
					}

					// Update the progress listener every 50,000 traces
					k++;
					// totalWork is a double, so the progress value is a true percentage rather
					// than an integer quotient.
					if (k % 50000 == 0) theDialog.setProgress(100 * k / totalWork);
				}

				// Adjust positions
				for (StationErrorState state : sourceStates)
					state.adjustPosition();
				for (StationErrorState state : receiverStates)
					state.adjustPosition();

				// Next interation
				System.out.println("numBigErrors = " + numBigErrors);
			}
			theDialog.setProgress(0);

			// Write out source results
			int errorCount = 0;
			// Each state writes to the table row given by its index.
			for (StationErrorState sourceState : sourceStates)
				errorCount += sourceState.writeResults(traceTable.sources);

			// Only these three columns are passed to saveColumn. The per-layer extra and flag
			// values are set in the table but are not saved by this call.
			theProject.getGeometryDatabase().saveColumn(traceTable.sources.dataTable, "GeomErr_Dist");
			theProject.getGeometryDatabase().saveColumn(traceTable.sources.dataTable, "GeomErr_Az");
			theProject.getGeometryDatabase().saveColumn(traceTable.sources.dataTable, "DTA_BadPickCount");

			// Write out receiver results
			for (StationErrorState receiverState : receiverStates)
				errorCount += receiverState.writeResults(traceTable.receivers);

			theProject.getGeometryDatabase().saveColumn(traceTable.receivers.dataTable, "GeomErr_Dist");
			theProject.getGeometryDatabase().saveColumn(traceTable.receivers.dataTable, "GeomErr_Az");
			theProject.getGeometryDatabase().saveColumn(traceTable.receivers.dataTable, "DTA_BadPickCount");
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
