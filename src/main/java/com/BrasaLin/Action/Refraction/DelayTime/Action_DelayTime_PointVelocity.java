/*
 * Runs three to ten passes. In each pass, every selected pick adds a misfit-weighted velocity
 * estimate, based on its offset and delay-corrected time, to its source's and receiver's
 * accumulators. After the trace loop, station velocities are relaxed and then, for each layer,
 * gridded, clipped for outliers, smoothed, optionally normalized and clamped, and interpolated
 * back to the stations. The misfit cutoff for the next pass comes from this pass's average error.
 * At the end the write flags are set and a summary is added to the model history.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.PecosCore.Data.MessageLog;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.RegionType;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.DelayTimeAnalysis;
import com.BrasaLin.refraction.UpholeCorrector;

import java.util.Hashtable;

/**
 * Iteratively re-estimates source and receiver velocities from pick misfits, smoothing them
 * through the shared work grid.
 */
public class Action_DelayTime_PointVelocity extends ActionBase {
	/**
	 * Sets defaults for layers 1 to 9: no clamping, with limits of 11 and 111111. run2 looks up
	 * clipVelocity for every layer up to layerCount, so any higher layer needs an entry.
	 */
	public Action_DelayTime_PointVelocity() {
		finished = true;
		errorText = "Refractor velocity update";
		needsTraceTable = true;
		bufferSize = 512;
		logged = false;
		verbose = true;

		for (int i = 1; i < 10; i++) {
			clipVelocity.put(i, false);
			minVelocity.put(i, 11.0);
			maxVelocity.put(i, 111111.0);
		}
	}

	/**
	 * When true, the grid is computed with 5 and smoothed with 4. Otherwise it is computed with 1
	 * and smoothed with fixedRadiusIndex.
	 */
	public boolean useFixedAperture = true;
	public int fixedRadiusIndex = 1;
	/**
	 * Converted to grid cells in run2. Example: 1000 with an inline bin size of 25 gives
	 * (int)(1000 / 25.1) = 39, which is then clamped to 1..300.
	 */
	public double smoothingRadius = 1000.0;
	public float velocityLimit = 15.0f;
	public boolean useWeighting = false;
	public double weightFactor = 2.0;
	/**
	 * When true, every pass starts with errorCutoff set to initialLimit, which replaces the cutoff
	 * derived at the end of the previous pass.
	 */
	public boolean useInitialLimit = false;
	public double initialLimit = 200.0;

	public Hashtable<Integer, Boolean> clipVelocity = new Hashtable<Integer, Boolean>();
	public Hashtable<Integer, Double> minVelocity = new Hashtable<Integer, Double>();
	public Hashtable<Integer, Double> maxVelocity = new Hashtable<Integer, Double>();

	@Override
	public boolean run2(ProgressListener theDialog) {
		try {
			RefractionProject theProject = RefractionProject.getInstance();
			TraceTable theTable = traceTable.traces;
			DelayTimeAnalysis theDelayModel = theProject.getDelayTimeModel();
			// Non-standard mode, the opposite of the gridded velocity action.
			theDelayModel.setStandardVelocityAnalysis(false);

			boolean useAnisotropy = parameters.getBoolean("IncludeAnisotropy", false);
			boolean useDip = parameters.getBoolean("IncludeDip", false);
			int NIter = parameters.getInt("IterationCount", 6);
			// Clamped to 3..10; for example, 1 becomes 3.
			NIter = Math.min(Math.max(NIter, 3), 10);

			float averageError = 0.0f;
			// This cutoff applies to the first pass unless useInitialLimit overrides it.
			float errorCutoff = 100.0f;

			long k = 0;
			double numRecords = (1.0 * NIter) * theTable.getRecordCount();
			fixedRadiusIndex = (int)(smoothingRadius / (0.1 + traceTable.workGrid.getInlineBinSize()));
			fixedRadiusIndex = Math.max(fixedRadiusIndex, 1);
			fixedRadiusIndex = Math.min(fixedRadiusIndex, 300);
			// The accumulators are also cleared at the start and end of every pass, so each pass
			// sums only its own picks.
			traceTable.receivers.resetAccumulators(false);
			traceTable.sources.resetAccumulators(false);

			for (int iiter = 1; iiter <= NIter; iiter++) {
				UpholeCorrector.UpholeMode upholeMethod = theProject.getUpholeMethod();
				traceTable.sources.computeUpholeValues(upholeMethod);
				traceTable.sources.computeModelValues(theProject.getWaterBottomMethod());
				traceTable.receivers.computeModelValues(theProject.getWaterBottomMethod());

				String msg = String.format("Iteration %d of %d", iiter, NIter);
				theDialog.setMessage(msg);
				double numValues = 1.0E-10;
				double sumErrors = 0.0;
				traceTable.receivers.resetAccumulators(false);
				traceTable.sources.resetAccumulators(false);

				if (useInitialLimit == true) errorCutoff = (float)initialLimit;

				for (long kT = 0; kT < theTable.getRecordCount(); kT++) {
					k++;

					float offset = theTable.getFloat(kT, traceTable.offsetColumn);
					float azimuth = theTable.getFloat(kT, traceTable.azimuthColumn);
					float time = theTable.getFloat(kT, traceTable.timeColumn);
					int layer = theTable.getInt(kT, traceTable.layerColumn);
					float selectionFlag = theTable.getInt(kT, traceTable.killedColumn);
					// Uses only unkilled traces with a valid layer and a time in [0.1, 4000).
					if (selectionFlag == 0 && layer >= 1 && layer <= traceTable.layerCount && time < 4000.0f && time >= 0.1f) {
						int sNum = theTable.getInt(kT, traceTable.sourceColumn);
						int rNum = theTable.getInt(kT, traceTable.receiverColumn);
						float sVelocity = traceTable.sources.getVelocity(layer, sNum);
						float gVelocity = traceTable.receivers.getVelocity(layer, rNum);
						// Example: offset 3000 with velocities 2000 and 4000 gives 3000000 / 3000
						// = 1000.
						float isoTime = (1000.0f * offset) / (0.5f * (sVelocity + gVelocity));

						float sCorr = Math.max(traceTable.sources.getAdjustedDelayTime(layer, sNum, azimuth, useAnisotropy, useDip), 0.0f);
						float gCorr = Math.max(traceTable.receivers.getAdjustedDelayTime(layer, rNum, azimuth, useAnisotropy, useDip), 0.0f);

						float error = time + traceTable.sources.upholeCorrections[sNum][layer] + traceTable.sources.modelValues[sNum][layer] + traceTable.receivers.modelValues[rNum][layer];
						float absError = Math.abs(error - gCorr - sCorr - isoTime);
						// The weight is (c / (c + |e|)) squared. With c = 100, a zero misfit gives
						// weight 1 and a misfit of 100 gives 0.25, so poor picks count less.
						float errorStandardized = errorCutoff / (errorCutoff + absError);
						errorStandardized *= errorStandardized;

						// From here on, error excludes the isotropic time, leaving the
						// delay-corrected travel time that HBar is computed from.
						error = error - sCorr - gCorr;

						// The threshold also keeps HBar's divisor positive. Each side moves 20% of
						// the gap between HBar and the current velocity sum. Example: offset 3000 and
						// error 1000 give HBar 6000.
						if (error > 20.0f) {
							float HBar = 2000.0f * offset / error;
							traceTable.sources.weightedSums[sNum][layer] += errorStandardized * (sVelocity + 0.2f * (HBar - gVelocity - sVelocity));
							traceTable.sources.weightSumsDenominator[sNum][layer] += errorStandardized;
							traceTable.sources.errorSums[sNum][layer] += absError;
							traceTable.sources.weights[sNum][layer]++;
							traceTable.receivers.weightedSums[rNum][layer] += errorStandardized * (gVelocity + 0.2f * (HBar - sVelocity - gVelocity));
							traceTable.receivers.weightSumsDenominator[rNum][layer] += errorStandardized;
							traceTable.receivers.errorSums[rNum][layer] += absError;
							traceTable.receivers.weights[rNum][layer]++;
						}

						// Every accepted trace counts toward the mean error, including those too
						// small to update velocities.
						numValues++;
						sumErrors += absError;
					}

					if (kT % 50000 == 0) {
						msg = String.format("Trace %d of %d, average error = %f", kT, theTable.getRecordCount(), (float)(sumErrors / numValues));
						theDialog.setMessage(msg);

						double theElapsed = 100.0 * k / numRecords;
						theDialog.setProgress(theElapsed);
					}
				}

				// Relax the velocities
				traceTable.sources.relaxVelocities(iiter);
				traceTable.receivers.relaxVelocities(iiter);

				// Smooth the velocities
				for (int level = 1; level <= traceTable.layerCount; level++) {
					Grid3D workGrid = traceTable.workGrid;
					// The single work grid is reused for every layer and reinitialized each time,
					// so one layer's values do not carry into the next.
					workGrid.initializeDefault();
					workGrid.clearAccumulators();
					traceTable.sources.writeHighWeightVelocities(workGrid, level);
					traceTable.receivers.writeHighWeightVelocities(workGrid, level);

					if (useFixedAperture == true) {
						workGrid.computeGrid(5);
						workGrid.clipOutliers(velocityLimit);
						workGrid.smooth(4);
					}
					else {
						workGrid.computeGrid(1);
						workGrid.clipOutliers(velocityLimit);
						workGrid.smooth(fixedRadiusIndex);
					}

					if (useWeighting == true) workGrid.normalize(weightFactor);

					// This needs an entry for every layer up to layerCount, as set in the
					// constructor.
					if (clipVelocity.get(level) == true) {
						workGrid.clampInRegion((float)minVelocity.get(level).doubleValue(), (float)maxVelocity.get(level).doubleValue(), RegionType.NotUsed, null);
					}

					traceTable.sources.interpolateVelocity(workGrid, level);
					traceTable.receivers.interpolateVelocity(workGrid, level);
				}
				traceTable.sources.resetAccumulators(false);
				traceTable.receivers.resetAccumulators(false);

				// Determine the next error limit
				averageError = (float)(sumErrors / numValues);
				// The next cutoff is three times the average error, clamped to 10..150. Example:
				// an average of 20 gives 60, and an average of 2 gives 10.
				errorCutoff = Math.min(Math.max(3.0f * averageError, 10.0f), 150.0f);
			}
			// These flags mark the station velocities, flags and extras to be written out later.
			traceTable.sources.writeVelocities = true;
			traceTable.receivers.writeVelocities = true;
			traceTable.sources.writeFlags = true;
			traceTable.receivers.writeFlags = true;
			traceTable.sources.writeExtras = true;
			traceTable.receivers.writeExtras = true;

			MessageLog theHistory = theProject.getDelayTimeModel().getHistory();
			theHistory.addHeading("Refractor velocity update using current delay times");
			theHistory.addLine("Smoothing radius = " + Double.toString(smoothingRadius));
			String msg = String.format("Average pick error = %f", averageError);
			theHistory.addLine(msg);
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
