/*
 * Estimates per-layer shot and receiver delay times from refraction first-break picks by repeating
 * a robust weighted fit over every trace. run2 drives the work: each iteration applies
 * water-bottom and uphole corrections, spreads each usable trace's misfit onto its shot and
 * receiver accumulators, relaxes the delay times, then fills dead or poorly picked stations
 * through interpolateOne. Nearby stations can then be pulled to a shared bin average and the
 * result is debiased. The grid and bins fields are working state reused across these passes; grid
 * is created in run2 before updateLayer or interpolateGridded use it. The updateShots and
 * updateReceivers flags decide which table is relaxed, interpolated and written out.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MessageLog;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.DelayTimeAnalysis;
import com.BrasaLin.refraction.UpholeCorrector.UpholeMode;
import com.BrasaLin.refraction.WaterBottomCorrection.CorrectionType;

public class Action_DelayTime_DelayTimeUpdate extends ActionBase
{
	/* Configuration */
	{
		finished = true;
		errorText = "Delay time update";
		needsTraceTable = true;
		bufferSize = 512;
		logged = false;
		verbose = true;
	}
	
	/**
	 * Interpolation surface shared by updateLayer and interpolateGridded; each clears its
	 * accumulators before adding samples, so one pass's samples never leak into the next.
	 */
	protected Grid3D grid;
	
	/**
	 * Replaces every shot and receiver delay time on one layer with a gridded smoothing of all
	 * stations, each sample weighted by its weights entry. During run2's trace loop that entry
	 * grows by 1.0 per contributing trace, so well-picked stations dominate. Dead stations are not
	 * skipped here, unlike in interpolateGridded. Any exception is logged and swallowed, so a
	 * failed layer leaves its values as they were.
	 */
	protected void updateLayer(int layer)
	{
		try 
		{	
			grid.clearAccumulators();
			
			final double u[] = traceTable.receivers.eastings;
			final double v[] = traceTable.receivers.northings;
			final float K[][] = traceTable.receivers.weights;
			
			for (int i=0; i<u.length; i++)
			{
				float dt = traceTable.receivers.getDelayTime(layer, i);
				grid.addSample(u[i], v[i], dt, K[i][layer]);
			}

			final double uf[] = traceTable.sources.eastings;
			final double vf[] = traceTable.sources.northings;
			final float Kf[][] = traceTable.sources.weights;
			
			for (int i=0; i<uf.length; i++)
			{
				float dt = traceTable.sources.getDelayTime(layer, i);
				grid.addSample(uf[i], vf[i], dt, Kf[i][layer]);
			}			
			
			// All samples from both tables must be in before the grid is computed; sampling
			// happens only afterwards.
			grid.computeGrid(3);

			// Receivers are sampled back only when they may be updated; the grid still used their
			// samples either way.
			if (updateReceivers)
			{
				final double g_u[] = traceTable.receivers.eastings;
				final double g_v[] = traceTable.receivers.northings;
				
				for (int i=0; i<g_u.length; i++)
				{
					float dt = grid.sampleAt(g_u[i], g_v[i]);
					traceTable.receivers.setDelayTime(layer, i, dt);
				}
			}
			
			if (updateShots)
			{			
				final double f_u[] = traceTable.sources.eastings;
				final double f_v[] = traceTable.sources.northings;
				
				for (int i=0; i<f_u.length; i++)
				{
					float dt = grid.sampleAt(f_u[i], f_v[i]);
					traceTable.sources.setDelayTime(layer, i, dt);
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return;
		}
	}
	
	/**
	 * Layers are numbered from 1 to layerCount inclusive; index 0 of the per-layer arrays is never
	 * visited here.
	 */
	protected void updateAllLayers()
	{
		try
		{
			for (int i=1; i<=traceTable.layerCount; i++)
				updateLayer(i);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return;
		}
	}
	
	/**
	 * When true, the robust-weight cutoff is reset to fixedError at the start of every iteration,
	 * overriding the adaptive cutoff computed at the end of the previous one.
	 */
	public boolean useFixedError = false;

	public double fixedError = 200.0;
	
	/**
	 * Gates relaxation, interpolation, nearby forcing, the minimum-step rule and write-out of shot
	 * delay times; bias removal needs this and updateReceivers both.
	 */
	public boolean updateShots = true;
	
	public boolean updateReceivers = true;

	/** False leaves the shot and receiver delay times as they are (as updateShots and updateReceivers false). */
	public boolean updateDelayTimes = true;

	/** With useOffsetLimit only traces whose shot-receiver distance is at most offsetLimit contribute. */
	public boolean useOffsetLimit = false;

	/**
	 * Maximum offset, compared with each trace's offset column value, beyond which a trace is
	 * treated as killed when useOffsetLimit is set.
	 */
	public double offsetLimit = 200.0;

	/** Options of the shear statics run, kept with the action; no pass of this update reads them. */
	public boolean useLayerFocus = false, limitSearchLength = false, verifyPChannel = false, smoothReceiverElevations = false;

	public double searchLength = 100.0;
	
	@Override
	public boolean run2(ProgressListener progress) 
	{	
		try 
		{
			if (!updateDelayTimes)
				updateShots = updateReceivers = false;
			RefractionProject project = RefractionProject.getInstance();
			
			UpholeMode upholeMethod = project.getUpholeMethod();
			CorrectionType waterBottomMethod = project.getWaterBottomMethod();
			System.out.println("DT work: upholeMethod = "+ upholeMethod.Description);
			
			TraceTable ttab = traceTable.traces; 
						
			final DelayTimeAnalysis dtModel = project.getDelayTimeModel();

			// Large-scale projects get a coarser grid; createGrid's parameters are passed through
			// unchanged.
			if (project.isLargeScale())
				grid = project.createGrid(300.0, 600.0, 600.0);
			else	
				grid = project.createGrid(100.0, 200.0, 200.0 );
			grid.initializeDefault();
	
			boolean resetDelayTimes = parameters.getBoolean("ResetDelayTimes", true);
			boolean useAnisotropy = parameters.getBoolean("UseAnisotropy", false);
			// Bias removal is only meaningful when both tables move, so it is forced off if either
			// update flag is off.
			boolean ensureNoBias = parameters.getBoolean("EnsureNoDCBias", true) && updateShots && updateReceivers;
			
			// Iteration count is clamped to 6..25: a parameter of 3 gives 6, 30 gives 25, and a
			// missing one gives 12.
			int iterationCount = Math.min(Math.max(parameters.getInt("IterationCount", 12), 6), 25);
			
			// Progress denominator counts every trace of every iteration; progressValue is never
			// reset, so the bar spans the whole run rather than one iteration.
			double progressChecker = 1.0 * iterationCount * ttab.getTraceCount();
			double progressValue = 0.0;
			
			float errorCutoff = 200.0f;
			
			traceTable.receivers.resetAccumulators(resetDelayTimes);		
			traceTable.sources.resetAccumulators(resetDelayTimes);			
			
			float avgDelayTimeError = 0.0f;
			
			// A paused action runs a single iteration, and the later paused checks skip the grid
			// passes and nearby forcing.
			if (paused)
				iterationCount = 1;
			
			for (int iteration = 1; iteration<=iterationCount; iteration++)
			{	
				traceTable.sources.resetAccumulators(false);
				traceTable.receivers.resetAccumulators(false);
				
				// Water-bottom corrections are recomputed every iteration because raypath
				// corrections depend on the current model.
				if (waterBottomMethod == CorrectionType.VerticalTime)
				{
					traceTable.sources.computeModelValues(CorrectionType.VerticalTime);
					traceTable.receivers.computeModelValues(CorrectionType.VerticalTime);
				}
				
				if (waterBottomMethod == CorrectionType.RaypathCorrection)
				{
					// Raypath correction starts only at iteration 4; the first three iterations
					// use the vertical-time form so the delay times settle first.
					if (iteration < 4)
					{
					traceTable.sources.computeModelValues(CorrectionType.VerticalTime);
					traceTable.receivers.computeModelValues(CorrectionType.VerticalTime);						
					}
					else	
					{
					traceTable.sources.computeModelValues(CorrectionType.RaypathCorrection);
					traceTable.receivers.computeModelValues(CorrectionType.RaypathCorrection);	
					}
				}
				
				// Uphole corrections are cleared first so a method other than the two below leaves
				// them empty; SoftwareDeterminesBest also waits until iteration 4.
				traceTable.sources.clearUpholeCorrections();
				if (upholeMethod == UpholeMode.JustUseUpholeTime)
					traceTable.sources.computeUpholeValues(UpholeMode.JustUseUpholeTime);
				if (upholeMethod == UpholeMode.SoftwareDeterminesBest)
				{
					if (iteration < 4)
						traceTable.sources.computeUpholeValues(UpholeMode.JustUseUpholeTime);
					else
						traceTable.sources.computeUpholeValues(UpholeMode.SoftwareDeterminesBest);						
				}
				
				progress.setMessage(String.format("Iteration %d of %d", iteration, iterationCount));
				
				// sum1 starts just above zero so the running average in the progress text never
				// divides by zero when no trace has yet qualified.
				double sum1 = 1e-10;
				double sum2 = 0.0;
				
				// Cleared again right before the trace loop so the sums below hold only this
				// iteration's traces.
				traceTable.receivers.resetAccumulators(false);				
				traceTable.sources.resetAccumulators(false);

				// errorCutoff starts at 200 and is otherwise carried over from the previous
				// iteration's adaptive value.
				if (useFixedError)
					errorCutoff = (float) fixedError;
				
				final DataTable shots = RefractionProject.getInstance().getShotTable();
				final DataTable receivers = RefractionProject.getInstance().getReceiverTable();
				
				final int shotKilledColumn = shots.getColumnIndex("Killed");
				final int receiverKilledColumn = receivers.getColumnIndex("Killed");
				
				for (long traceIndex=0; traceIndex<ttab.getTraceCount(); traceIndex++)
				{		
					progressValue++;
					
					final float offset = ttab.getFloat(traceIndex, traceTable.offsetColumn);
					final float azimuth = ttab.getFloat(traceIndex, traceTable.azimuthColumn);
					final float observedTime = ttab.getFloat(traceIndex, traceTable.timeColumn);
					final int layer = ttab.getInt(traceIndex, traceTable.layerColumn);
					final int deadCount = ttab.getInt(traceIndex, traceTable.killedColumn);
					final int shotIndex = ttab.getInt(traceIndex, traceTable.sourceColumn);
					final int receiverIndex = ttab.getInt(traceIndex, traceTable.receiverColumn);
					
					// A nonzero value in the trace's own killed column excludes it just as a
					// killed shot, killed receiver or over-limit offset does.
					int killed = deadCount;
					
					/* Ignore all traces which touch anything which has been edited on the kill list */
					
					if (shots.getBoolean(shotIndex, shotKilledColumn))
						killed = 1;
					
					if (receivers.getBoolean(receiverIndex, receiverKilledColumn))
						killed = 1;
					
					if (useOffsetLimit && offset > offsetLimit)
						killed = 1;
					
					// Only live traces on a valid layer with an observed time of at least 1 and
					// below 6000 contribute; everything else is skipped but still counted for
					// progress.
					if (killed == 0 && layer >= 1 && 
						layer <= traceTable.layerCount && 
						observedTime < 6000.0f &&
						observedTime >= 1.0)
					{	

						float aveV = (traceTable.sources.getVelocity(layer, shotIndex) + 
								 	  traceTable.receivers.getVelocity(layer, receiverIndex)) / 2.0f;
						
						// Straight-line refractor time from offset and the mean of the shot and
						// receiver velocities for this layer; the factor 1000 matches the
						// millisecond error reported in the log.
						float time2 = 1000.0f * offset / aveV;
						
						if (ignoreErrors)
							time2 = dtModel.computeIsotropicTime(layer, 
								traceTable.sources.eastings[shotIndex], traceTable.sources.northings[shotIndex], 
								traceTable.receivers.eastings[receiverIndex], traceTable.receivers.northings[receiverIndex]);
						
						float dt1 = traceTable.sources.getDelayTime(layer, shotIndex);						
						if (useAnisotropy)
							dt1 = traceTable.sources.getAdjustedDelayTime(layer, shotIndex, azimuth, true, false);
						// Negative delay times are treated as zero when predicting the trace time.
						dt1 = Math.max(0.0f, dt1);
						
						float dt2 = traceTable.receivers.getDelayTime(layer, receiverIndex);
						if (useAnisotropy)
							dt2 = traceTable.receivers.getAdjustedDelayTime(layer, receiverIndex, azimuth, true, false);
						dt2 = Math.max(0.0f, dt2);
						
						// Observed time is moved onto the model's datum by adding the shot's
						// uphole correction and both water-bottom model values.
						float time3 = observedTime + 
							traceTable.sources.upholeCorrections[shotIndex][layer] + 
							traceTable.sources.modelValues[shotIndex][layer] +
							traceTable.receivers.modelValues[receiverIndex][layer];
						
						float error = Math.abs(time3 - dt2 - dt1 - time2);
				
						// Robust weight falls off with misfit: with cutoff 200, an error of 0
						// gives weight 1, an error of 200 gives 0.25, and an error of 600 gives
						// 0.0625.
						float x = errorCutoff / (errorCutoff + error);
						
						float weight = x*x;
						
						// The shot's proposed delay is the residual left after removing the
						// refractor time and the receiver's current delay, floored at zero; the
						// receiver's estimate below mirrors it. weights counts contributing traces
						// regardless of the robust weight.
						float newDT1 = Math.max(time3 - time2 - dt2, 0.0f);
						traceTable.sources.weightedSums[shotIndex][layer] += weight * newDT1;
						traceTable.sources.errorSums[shotIndex][layer] += error;
						traceTable.sources.weightSumsDenominator[shotIndex][layer] += weight;
						traceTable.sources.weights[shotIndex][layer] += 1.0f;
						
						float newDT2 = Math.max(time3 - time2 - dt1, 0.0f);
						traceTable.receivers.weightedSums[receiverIndex][layer] += weight * newDT2;
						traceTable.receivers.errorSums[receiverIndex][layer] += error;
						traceTable.receivers.weightSumsDenominator[receiverIndex][layer] += weight;
						traceTable.receivers.weights[receiverIndex][layer] += 1.0f;
						
						sum1 += 1.0;
						sum2 += error;
					}
					
					// Progress updates every 50000 traces, including trace 0 of each iteration.
					if ( (traceIndex % 50000) == 0)
					{
						progress.setDetail(String.format("Trace %d of %d, average error = %f", traceIndex,
								ttab.getTraceCount(), (float) (sum2 / sum1)));

						progress.setProgress(100.0 * progressValue / progressChecker);
					}
				}
			
				// Average absolute misfit over contributing traces; the extra 1.0 in the divisor
				// slightly lowers it and keeps it finite when no trace qualified.
				avgDelayTimeError = (float) (sum2 / (sum1 + 1.0));

				if (updateShots)
					traceTable.sources.relaxDelayTimes(iteration);
				
				if (updateReceivers)
					traceTable.receivers.relaxDelayTimes(iteration);			
				
				// Next iteration's cutoff follows the average error, clamped to 20..100 and held
				// to at least 40 through iteration 5; an average of 150 gives 100, while 10 gives
				// 20, or 40 in iteration 3.
				errorCutoff = Math.min(Math.max(avgDelayTimeError, 20.0f), 100.0f);
				
				if (iteration <= 5)	
					errorCutoff = Math.max(errorCutoff, 40.0f);
				
				progress.setDetail("Interpolate... ");
				
				// For the first three iterations every station is first replaced by a gridded
				// smoothing, then gaps are filled; later iterations only fill gaps.
				if (iteration <= 3 && !paused)
					updateAllLayers();
				
				for (int layer=1; layer <= traceTable.layerCount; layer++)
					interpolateOne(layer);
				
				if (forceNearby && !paused)
					applyNearbyForcing();
				
				// Order matters: forcing and bias removal act on the interpolated values, and the
				// minimum-step rule is applied last in each iteration.
				if (ensureNoBias && updateShots && updateReceivers)
					traceTable.applyDelayBias(ensureNoBias); 
				
				if (updateShots)
					traceTable.sources.enforceMinimumDelayTimeStep();
				
				if (updateReceivers)
					traceTable.receivers.enforceMinimumDelayTimeStep();
			}	
			
			// Only tables that were allowed to change are flagged for writing their delay times,
			// flags and extras.
			traceTable.sources.writeDelayTimes = updateShots;
			traceTable.receivers.writeDelayTimes = updateReceivers;
			
			traceTable.sources.writeFlags = updateShots;
			traceTable.receivers.writeFlags = updateReceivers;
			
			traceTable.sources.writeExtras = updateShots;
			traceTable.receivers.writeExtras = updateReceivers;

			// Records the run settings and final average error in the delay-time model's history,
			// committed as one entry.
			final MessageLog log = project.getDelayTimeModel().getHistory();
			
			log.addHeading("Delay time analysis completed");

			if (useAnisotropy)
				log.addLine("Anisotropy used");
			else
				log.addLine("Anisotropy not used");
			
			if (!updateShots)
				log.addLine("Shot delay times were NOT updated!");
	
			if (!updateReceivers)
				log.addLine("Receiver delay times were NOT updated!");
	
			if (forceNearby)
				log.addLine("Nearby shots/receivers forced to have same result, distance: "+Double.toString(nearbyDistance));
			
			log.addLine("Average error (milliseconds) = "+Float.toString(avgDelayTimeError));
			
			log.commit();
			
			return true;
		} 
		catch (Exception e) 
		{
			ErrorLogger.log(e);
			// On failure the exception message replaces the action name and the action is marked
			// failed.
			name = e.getMessage(); 
			failed = true;
			return false;
		}
	}
	
	/**
	 * When set, each iteration ends with every live shot and receiver set to the average delay of
	 * its nearbyDistance-sized bin.
	 */
	public boolean forceNearby = false;

	public double nearbyDistance = 30.0;
	
	/**
	 * Per-bin accumulators indexed directly by layer number, with six slots per array; the forcing
	 * loops fill slots from 1 up.
	 */
	protected class Bin
	{
		public double average[];
		public double total[];
		public double count[];
		
		public Bin()
		{
			average = new double[6];
			total = new double[6];
			count = new double[6];
		}
	}

	/**
	 * Bins keyed by rounded station coordinates; the map persists across calls, so entries are
	 * re-zeroed at the start of every forcing pass.
	 */
	protected SpatialGrid<Bin> bins = new SpatialGrid<Bin>();
	
	protected void applyNearbyForcing()
	{
		try 
		{
			/* Initialize them */
			
			for (Bin bin : bins.values())
			{
				for (int i=0; i<bin.total.length; i++)
				{
					bin.total[i] = 0.0;
					bin.average[i] = 0.0;
					// A tiny count means an empty bin-layer averages to 0 instead of dividing by
					// zero.
					bin.count[i] = 1e-20;
				}
			}
			
			/* Figure out averages in each bin */
			
			final double g_u[] = traceTable.receivers.eastings;
			final double g_v[] = traceTable.receivers.northings;
			final boolean g_active[] = traceTable.receivers.live;
			final float K[][] = traceTable.receivers.weights;
			
			for (int i=0; i<g_u.length; i++)
			{
				if (g_active[i])
				{	
					// Bin index is coordinate over nearbyDistance plus 0.5, truncated: easting
					// 1000 with distance 30 gives 33.83, so bin 33.
					int iu = (int)(0.5 + g_u[i] / nearbyDistance);
					int iv = (int)(0.5 + g_v[i] / nearbyDistance);

					if (!bins.contains(iu, iv))
						bins.put(new Bin(), iu, iv);
					
					Bin bin = bins.get(iu, iv);	
					
					for (int layer = 1; layer <= traceTable.layerCount; layer++)
					{
						// Only layers where the station has weight above 0.5, at least one
						// contributing trace in run2, feed the average.
						if (K[i][layer] > 0.5f)
						{
							bin.total[layer] += traceTable.receivers.getDelayTime(layer, i);
							bin.count[layer] += 1.0;
						}
					}						
				}
			}
			
			final float Kf[][] = traceTable.sources.weights;			
			
			final double f_u[] = traceTable.sources.eastings;
			final double f_v[] = traceTable.sources.northings;
			final boolean f_active[] = traceTable.sources.live;
			
			// Shots go into the same bins as receivers, so a nearby shot and receiver end up with
			// the same value.
			for (int i=0; i<f_u.length; i++)
			{
				if (f_active[i])
				{	
					int iu = (int)(0.5 + f_u[i] / nearbyDistance);
					int iv = (int)(0.5 + f_v[i] / nearbyDistance);

					if (!bins.contains(iu, iv))
						bins.put(new Bin(), iu, iv);
					
					Bin bin = bins.get(iu, iv);	
					
					for (int layer = 1; layer <= traceTable.layerCount; layer++)
					{
						if (Kf[i][layer] > 0.5f)
						{
							bin.total[layer] += traceTable.sources.getDelayTime(layer, i);
							bin.count[layer] += 1.0;
						}
					}						
				}
			}
			
			/* Now compute average for each bin */
			
			for (Bin bin : bins.values())
				for (int i=0; i<bin.total.length; i++)
					bin.average[i] = bin.total[i] / bin.count[i];
			
			if (updateReceivers)
			{
				/* We now have all the averages we need */
				/* Copy all the new stuff in */
				
				final double g_u1[] = traceTable.receivers.eastings;
				final double g_v1[] = traceTable.receivers.northings;
				final boolean g_active1[] = traceTable.receivers.live;
				
				for (int i=0; i<g_u1.length; i++)
				{
					if (g_active1[i])
					{	
						int iu = (int)(0.5 + g_u1[i] / nearbyDistance);
						int iv = (int)(0.5 + g_v1[i] / nearbyDistance);

						Bin bin = bins.get(iu, iv);	
						
						for (int layer = 1; layer <= traceTable.layerCount; layer++)
						{
							// A non-finite average becomes 0; live stations with no picks on a
							// layer still receive their bin's average.
							if (Double.isInfinite(bin.average[layer]) || 
								Double.isNaN(bin.average[layer]))
							{
								traceTable.receivers.setDelayTime(layer, i, 0.0f);
							}
							else
								traceTable.receivers.setDelayTime(layer, i, (float) bin.average[layer]);
						}						
					}
				}
			}
			
			if (updateShots)
			{			
				final double f_u2[] = traceTable.sources.eastings;
				final double f_v2[] = traceTable.sources.northings;
				final boolean f_active2[] = traceTable.sources.live;
				
				for (int i=0; i<f_u2.length; i++)
				{
					if (f_active2[i])
					{	
						int iu = (int)(0.5 + f_u2[i] / nearbyDistance);
						int iv = (int)(0.5 + f_v2[i] / nearbyDistance);

						Bin bin = bins.get(iu, iv);	
						
						for (int layer = 1; layer <= traceTable.layerCount; layer++)
						{
							if (Double.isInfinite(bin.average[layer]) || 
								Double.isNaN(bin.average[layer]))
							{
								traceTable.sources.setDelayTime(layer, i, 0.0f);
							}
							else
								traceTable.sources.setDelayTime(layer, i, (float) bin.average[layer]);
						}						
					}
				}		
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public boolean useAverageFill = false;

	/**
	 * Chooses the gap-filling method for one layer: the neighbour average when useAverageFill is
	 * set, otherwise the grid. Exceptions are logged and rethrown, so run2's handler ends the run.
	 */
	protected void interpolateOne(int layer) throws Exception
	{
		try
		{			
			if (useAverageFill)
			{
				interpolateSmooth(layer);
				return;
			}
		
			interpolateGridded(layer);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}
	}
	
	/**
	 * Fills dead or under-picked stations on one layer by sampling a grid fitted to well-picked
	 * live stations. Nothing is done when every station already has fold of at least 5, or when no
	 * station exceeds the minimum valid pick fold, since then there would be no control points.
	 */
	protected void interpolateGridded(int layer) throws Exception
	{
		try
		{			
			traceTable.sources.dataTable.getRowCount();
			traceTable.receivers.dataTable.getRowCount();
			
			float minValidPickFold = RefractionProject.getInstance().getMinimumValidBranchPickFold();
			
			float fullFold = 5.0f;		
			
			traceTable.sources.computeWeightRange(layer);
			traceTable.receivers.computeWeightRange(layer);

			float maxFold = Math.max(traceTable.sources.maxWeight, traceTable.receivers.maxWeight);
			
			float minFold = Math.min(traceTable.sources.minWeight, traceTable.receivers.minWeight);
			
			if (minFold >= fullFold)
				return;

			if (maxFold <= minValidPickFold)
				return;
			
			float minDT = 5.0f;
			
			grid.clearAccumulators();
			final double u[] = traceTable.receivers.eastings;
			final double v[] = traceTable.receivers.northings;
			final boolean active[] = traceTable.receivers.live;
			final float K[][] = traceTable.receivers.weights;
			
			for (int i=0; i<u.length; i++)
			{
				if (!active[i])
					continue;
				
				// Control points need fold strictly above the minimum, while filled stations need
				// fold strictly below it, so a station exactly at the minimum is neither used nor
				// overwritten.
				if (K[i][layer] > minValidPickFold)
				{
					float dt = traceTable.receivers.getDelayTime(layer, i);
					grid.addSample(u[i], v[i], dt, K[i][layer]);
					if (dt < minDT)
						minDT = dt;
				}
			}

			// While paused, shots are left out of the control points and only receivers shape the
			// grid.
			if (!paused)
			{
				final double uf[] = traceTable.sources.eastings;
				final double vf[] = traceTable.sources.northings;
				final boolean activef[] = traceTable.sources.live;
				final float Kf[][] = traceTable.sources.weights;
				
				for (int i=0; i<uf.length; i++)
				{
					if (!activef[i])
						continue;
					
					if (Kf[i][layer] > minValidPickFold)
					{	
						float dt = traceTable.sources.getDelayTime(layer, i);
						grid.addSample(uf[i], vf[i], dt, Kf[i][layer]);
						if (dt < minDT)
							minDT = dt;
					}
				}
			}
			
			grid.computeGrid(3);

			// Tracks the smallest interpolated value written, printed to standard error; starting
			// at 5, the printed value is never above 5.
			float minDt = 5.0f;
			
			if (updateReceivers)
			{
				final double u3[] = traceTable.receivers.eastings;
				final double v3[] = traceTable.receivers.northings;
				final boolean active3[] = traceTable.receivers.live;
				final float K3[][] = traceTable.receivers.weights;
				
				for (int i=0; i<u3.length; i++)
				{
					if (!active3[i] || K3[i][layer] < minValidPickFold)
					{
						float dt = grid.sampleAt(u3[i], v3[i]);
						traceTable.receivers.setDelayTime(layer, i, dt);
						if (dt < minDt)
							minDt = dt;
					}
				}
			}
			
			if (updateShots)
			{
				final double u2[] = traceTable.sources.eastings;
				final double v2[] = traceTable.sources.northings;
				final boolean active2[] = traceTable.sources.live;
				final float K2[][] = traceTable.sources.weights;
				
				for (int i=0; i<u2.length; i++)
				{
					if (!active2[i] || K2[i][layer] < minValidPickFold)
					{
						float dt = grid.sampleAt(u2[i], v2[i]);
						traceTable.sources.setDelayTime(layer, i, dt);
						
						if (dt < minDt)
							minDt = dt;
					}
				}
			}

			System.err.println("minDt = "+minDt);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}
		
	}
	
	/**
	 * Fills dead or under-picked stations on one layer from neighbouring picks instead of a grid,
	 * with the pick-fold threshold fixed at 4 rather than taken from the project. The same two
	 * early exits as interpolateGridded apply.
	 */
	protected void interpolateSmooth(int layer) throws Exception
	{
		try
		{
			int countF = traceTable.sources.dataTable.getRowCount();
			int countG = traceTable.receivers.dataTable.getRowCount();

			float minValidPickFold = 4.0f;
			
			float fullFold = 5.0f;
			
			traceTable.sources.computeWeightRange(layer);
			traceTable.receivers.computeWeightRange(layer);

			float maxFold = Math.max(traceTable.sources.maxWeight, traceTable.receivers.maxWeight);
			
			float minFold = Math.min(traceTable.sources.minWeight, traceTable.receivers.minWeight);
			
			if (minFold >= fullFold)
				return;

			if (maxFold <= minValidPickFold)
				return;
			
			if (updateReceivers)
			{
				for (int triPoint=0; triPoint<countG; triPoint++)
				{
					if (traceTable.receivers.weights[triPoint][layer] < minValidPickFold || !traceTable.receivers.live[triPoint])
					{
						double u = traceTable.receivers.eastings[triPoint];
						double v = traceTable.receivers.northings[triPoint];
						
						double total = 0.0;
						// A tiny starting weight keeps the division finite: with no qualifying
						// neighbours the result is 0.
						double K = 1e-60;
						
						/* Weighted average of the neighbouring shots and receivers */
						if (!paused)
						{				
							// accumulateInverseDistance leaves its result in weightedSum and
							// weightTotal, so each table's fields must be read before that table
							// is queried again.
							traceTable.sources.accumulateInverseDistance(u, v, minValidPickFold, layer);
							total += traceTable.sources.weightedSum;
							K += traceTable.sources.weightTotal;
						}
						
						traceTable.receivers.accumulateInverseDistance(u, v, minValidPickFold, layer);
						float newValue = (float) ((total + traceTable.receivers.weightedSum)/(K + traceTable.receivers.weightTotal));
						traceTable.receivers.setDelayTime(layer, triPoint, newValue);
					}
				}
			}
			
			if (updateShots)
			{
				// Shots always draw on both tables; unlike receivers, the paused flag does not
				// drop the source contribution here.
				for (int triPoint=0; triPoint<countF; triPoint++)
				{
					if (traceTable.sources.weights[triPoint][layer] < minValidPickFold || !traceTable.sources.live[triPoint])
					{
						double u = traceTable.sources.eastings[triPoint];
						double v = traceTable.sources.northings[triPoint];
						
						double total = 0.0;
						double K = 1e-60;
						
						traceTable.sources.accumulateInverseDistance(u, v, minValidPickFold, layer);
						total += traceTable.sources.weightedSum;
						K += traceTable.sources.weightTotal;
						
						traceTable.receivers.accumulateInverseDistance(u, v, minValidPickFold, layer);
						float newValue = (float) ((total + traceTable.receivers.weightedSum)/(K + traceTable.receivers.weightTotal));
						traceTable.sources.setDelayTime(layer, triPoint, newValue);
					}
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

}
