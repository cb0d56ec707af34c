/*
 * Builds a hybrid refraction model from first-layer picks. It grids surface elevation and
 * first-refractor velocity from live shots and receivers, chooses one clamped weathering velocity,
 * and back-projects each usable trace's delay times into a first-refractor elevation grid. Three
 * damped passes then rebuild that grid from misfits against the model's own delays. Signed mean
 * residuals per shot and per receiver are written to the "Shot" and "Receiver" tables, weathering
 * thickness becomes surface minus refractor elevation, and the grids are saved and committed. run2
 * drives the whole sequence and fixes the order of these steps.
 */
package com.BrasaLin.Action.Refraction.HybridGliDt;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.RefractionGrid;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.refraction.LayerModel;
import com.BrasaLin.refraction.UpholeCorrector;
import com.BrasaLin.refraction2.RefractionModel;
import com.BrasaLin.survey.RefractionProject;

/**
 * The helper methods read the model and grid fields, which run2 assigns, so they only work after
 * run2 has set them.
 */
public class Action_HybridGliDt_CreateModel extends ActionBase
{
	/**
	 * Set in run2 from the project's hybrid model; exportTable takes its database from here.
	 */
	protected RefractionModel model;

	/**
	 * Grid handles fetched by name from the model in run2; computeInitialModel, updateRefractor
	 * and the pass loop write into them before they are committed.
	 */
	protected Grid3D firstRefractorElevation;
	protected Grid3D surfaceElevation;
	protected Grid3D weatheringVelocity;
	protected Grid3D firstRefractorVelocity;
	protected Grid3D weatheringThickness;

	public Action_HybridGliDt_CreateModel()
	{
		finished    = true;
		errorText   = "Create hybrid GLI - DT model";
		needsTraceTable     = true;
		bufferSize  = 512;
	}

	/**
	 * Residual sum for one station: otherId keeps the station's row index, and id keeps the value
	 * of its ID column, which is also its key in the cell grid.
	 */
	protected class Accumulator
	{
		public int id, otherId;
		public double residualSum   = 0.0;
		/**
		 * Starting at 1e-20 lets residual = residualSum / traceCount avoid a division by zero;
		 * after one add the offset is negligible, so residuals of -3 and 5 give a mean of 1.0.
		 */
		public double traceCount    = 1e-20;
		public double residual      = 0.0;

		public Accumulator(int otherId,int id)
		{
			this.otherId = otherId;
			this.id      = id;
		}

		/**
		 * Residuals are summed with their signs, so early and late misfits at one station cancel
		 * in the mean.
		 */
		public void add(float r)
		{
			residualSum += r;
			traceCount  += 1.0;
		}
	}

	/**
	 * Keyed by station ID, so every trace of one shot or receiver lands in the same accumulator.
	 */
	protected SpatialGrid<Accumulator> shotCells     = new SpatialGrid<Accumulator>();
	protected SpatialGrid<Accumulator> receiverCells = new SpatialGrid<Accumulator>();

	/**
	 * Creates the accumulator on the first request and returns the stored one afterwards; on an
	 * exception it logs and returns null.
	 */
	protected Accumulator getShotCell(int otherId,int id)
	{
		try {
			if (!shotCells.contains(id))
				shotCells.put(new Accumulator(otherId,id),id);
			return shotCells.get(id);
		} catch(Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Same lookup as getShotCell, but in the receiver grid.
	 */
	protected Accumulator getReceiverCell(int otherId,int id)
	{
		try {
			if (!receiverCells.contains(id))
				receiverCells.put(new Accumulator(otherId,id),id);
			return receiverCells.get(id);
		} catch(Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Replaces a database table with one row per accumulator holding ID, mean residual and trace
	 * count; residual must already be computed, as run2 does just before calling this.
	 */
	protected void exportTable(String name,SpatialGrid<Accumulator> g)
	{
		try {
			Database db = model.getDatabase();
			// Dropping first means a rerun replaces the previous table instead of adding rows to
			// it.
			db.dropTable(name);
			DataTable t = new MemoryDataTable();
			t.setName(name);
			int    cId  = t.addColumn("ID",                 DataType.Int);
			int    cRes = t.addColumn("Residual",           DataType.Double);
			int    cTc  = t.addColumn("TraceCount",         DataType.Double);

			for (Accumulator a : g.values()) {
				int r = t.addRow();
				t.setValue(r,cId,  a.id);
				t.setValue(r,cRes, a.residual);
				t.setValue(r,cTc,  a.traceCount);
			}
			// The table is created from the in-memory schema, and its rows are then appended from
			// row 0.
			db.createTable(t);
			db.appendTable(t,0);
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	/**
	 * Overwritten by computeInitialModel; updateRefractor and the layer model in run2 read it.
	 */
	protected double uniformWeatheringVelocity = 2000.0;
	/**
	 * Set from the model's V0 parameter in run2 before computeInitialModel uses it.
	 */
	protected double initialVelocity   = 2000.0;

	/**
	 * Needs the grids assigned. Samples elevation and first-refractor velocity at every live shot
	 * and receiver, sets uniformWeatheringVelocity from initialVelocity bounded by the mean
	 * refractor velocity u1, and fills the weathering velocity grid with that value.
	 */
	protected void computeInitialModel()
	{
		try {
			// Grid the surface elevation and first refractor velocity of all active shots and receivers.
			double totalFirst = 0.0;
			// With no live station u1 comes out 0, and the clamp below then gives a weathering
			// velocity of 0.
			double N = 1e-20;
			RefractionGrid grid = traceTable.sources;                 // Shots
			for (int i=0;i<grid.eastings.length; i++) {
				if (grid.live[i]) {
					double weatheringVelocitySurface = grid.getVelocity(0,i);
					double refractorVelocity1   = grid.getVelocity(1,i);
					double altitude                  = grid.elevations[i];
					surfaceElevation.addSample          (grid.eastings[i],grid.northings[i],(float)altitude,                       1f);
					firstRefractorVelocity.addSample(grid.eastings[i],grid.northings[i],(float)refractorVelocity1,   1f);
					totalFirst   += refractorVelocity1;
					N            += 1.0;
				}
			}
			RefractionGrid receiverGrid = traceTable.receivers; // Receivers
			for (int i=0;i<receiverGrid.eastings.length; i++) {
				if (receiverGrid.live[i]) {
					double weatheringVelocitySurface = receiverGrid.getVelocity(0,i);
					double refractorVelocity1   = receiverGrid.getVelocity(1,i);
					double altitude                  = receiverGrid.elevations[i];
					surfaceElevation.addSample          (receiverGrid.eastings[i],receiverGrid.northings[i],(float)altitude,                       1f);
					firstRefractorVelocity.addSample(receiverGrid.eastings[i],receiverGrid.northings[i],(float)refractorVelocity1,   1f);
					totalFirst   += refractorVelocity1;
					N            += 1.0;
				}
			}

			double u1 = totalFirst / N;

			uniformWeatheringVelocity = initialVelocity;

			// Truncate the velocity to minimum and maximum useful values.
			uniformWeatheringVelocity = Math.max(uniformWeatheringVelocity,0.2*u1);
			// The min runs last, so the upper bound wins: initialVelocity 3000 and u1 2500 give
			// max(3000,500)=3000, then min(3000,2000)=2000.
			uniformWeatheringVelocity = Math.min(uniformWeatheringVelocity,0.8*u1);

			weatheringVelocity.fill((float)uniformWeatheringVelocity);

			// Smooth the surface elevation and first refractor velocity grids.
			surfaceElevation.interpolate(13,false);
			// Both grids hold samples only at station positions; interpolation fills the cells
			// between them before updateRefractor and the passes sample them.
			firstRefractorVelocity.interpolate(13,false);

		}catch (Exception e) {ErrorLogger.log(e);}
	}

	/**
	 * Adds one refractor elevation sample below (x, y), shifted along azimuth. off is a time in
	 * milliseconds, floored at 2, and 0.001 turns it into seconds. The sampled first refractor
	 * velocity must exceed uniformWeatheringVelocity, otherwise the square root and asin give NaN or an
	 * infinite depth. Example: sampled velocity 3000, uniformWeatheringVelocity 2000 and off 10 ms give dr
	 * = 0.01*6e6/2236 = 26.8 and X = 26.8*tan(asin(2/3)) = 24.0.
	 */
	public void updateRefractor(float weight,double off,double x,double y,double alt,double azimuth)
	{
		try {
			// The velocity is read from the interpolated grid at the station, not from the
			// station's own table value.
			float  refractorVelocity0  = firstRefractorVelocity.sampleAt(x,y);
			float  Vw    = (float)uniformWeatheringVelocity;
			double sin      = Math.sin(azimuth);
			double cos      = Math.cos(azimuth);

			// Depth of the refractor below the point, then the horizontal distance
			// to where the ray meets the refractor.
			double dr = 0.001*Math.max(off,2.0)*(refractorVelocity0*Vw) / Math.sqrt(refractorVelocity0*refractorVelocity0-Vw*Vw);

			double X  = dr*Math.tan(Math.asin(Vw/refractorVelocity0));
			// The sample sits X along the azimuth from the station, dr below its elevation, with
			// the caller's fit weight.
			firstRefractorElevation.addSample(x+X*cos,y+X*sin,(float)(alt-dr),weight);

		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Returns false without a listener and true once all grids are committed; on an exception it
	 * logs, stores the message in name, sets failed and returns false.
	 */
	@Override
	public boolean run2(final ProgressListener progressListener)
	{
		try {
			if (progressListener == null)
				return false;

			RefractionProject p = RefractionProject.getInstance();
			RefractionModel model = p.getHybridVersionModel();
			this.model = model;
			model.resetProject();
			// V0 defaults to 3000 when absent; it becomes initialVelocity before
			// computeInitialModel clamps it.
			initialVelocity   = model.getParams().getDouble("V0",3000.0);
			com.PecosCore.Data.store.tables.TableFile pt = traceTable.traces;
			p.getProjectSettings().setString("BranchPath", model.getBranchPath());
			model.getBranchModel().loadXmlFile(model.getBranchPath());
			surfaceElevation        = model.getGrid("SurfaceElevation");
			firstRefractorElevation = model.getGrid("FirstRefractorElevation");
			weatheringVelocity      = model.getGrid("WeatheringVelocity");
			firstRefractorVelocity  = model.getGrid("FirstRefractorVelocity");
			weatheringThickness     = model.getGrid("WeatheringThickness");
			// Clearing keeps samples from an earlier run out of these three grids;
			// weatheringVelocity is overwritten by fill, and each cell of weatheringThickness by
			// the final loop.
			surfaceElevation.clear();
			firstRefractorElevation.clear();
			firstRefractorVelocity.clear();
			LayerModel layerModel = new LayerModel();
			computeInitialModel();
			// mu is the misfit scale of the weights, in the pick's milliseconds: a misfit equal to
			// mu halves wd, since 75/(75+75)=0.5.
			float mu = 75.0f;
			float pi = 3.1415927f;

			progressListener.setMessage("Create initial model");
			// Uphole values are computed before any loop reads sources.upholeCorrections.
			UpholeCorrector.UpholeMode upen = p.getUpholeMethod();
			traceTable.sources.computeUpholeValues(upen);
			for (long traceIdx=0; traceIdx<pt.getCount(); traceIdx++) {
				float        offset    = pt.getFloat(traceIdx,traceTable.offsetColumn);
				float        az        = pt.getFloat(traceIdx,traceTable.azimuthColumn);
				float        ms        = pt.getFloat(traceIdx,traceTable.timeColumn);
				int          j         = pt.getInt(traceIdx,       traceTable.layerColumn);
				// Only live first-layer picks between 4.1 and 6000.1 ms seed the grid; the passes
				// below accept picks from 0.1 ms.
				if (pt.getInt(traceIdx,traceTable.killedColumn) == 0 && j == 1 && ms >= 4.1f && ms <= 6000.1f) {
					// Get the shot and receiver indices.
					int shotIdx     = pt.getInt(traceIdx,traceTable.sourceColumn);
					int receiverIdx = pt.getInt(traceIdx,traceTable.receiverColumn);

					double shotEasting       = traceTable.sources.eastings[shotIdx];
					double shotNorthing      = traceTable.sources.northings[shotIdx];
					double shotElevation     = traceTable.sources.elevations[shotIdx];

					double receiverEasting   = traceTable.receivers.eastings[receiverIdx];
					double receiverNorthing  = traceTable.receivers.northings[receiverIdx];
					double receiverElevation = traceTable.receivers.elevations[receiverIdx];

					float shotVelocity         = traceTable.sources.getVelocity(j,shotIdx);
					float receiverVelocity     = traceTable.receivers.getVelocity(j,receiverIdx);

					// Travel time over the offset at the average velocity.
					float travelTime = 1000.0f * offset / (0.5f * (shotVelocity + receiverVelocity));
					float shotDelay   = Math.max(traceTable.sources.getDelayTime(j,shotIdx), 0.0f);
					float receiverDelay   = Math.max(traceTable.receivers.getDelayTime(j,receiverIdx), 0.0f);

					// Delays are floored at zero, so a negative delay cannot lower the predicted
					// time.
					float wd = mu / (mu + Math.abs(ms + traceTable.sources.upholeCorrections[shotIdx][j] - receiverDelay - shotDelay - travelTime));
					// Squaring strongly favours traces that already fit: a misfit of 0 gives 101,
					// 75 gives 26, and 225 gives 7.25.
					wd = 1.0f + 100.0f * wd*wd;

					// Grid the receiver side.
					layerModel.setModel(receiverDelay,uniformWeatheringVelocity,receiverVelocity);
					// The receiver-side point lies back toward the shot, so the intercept is
					// subtracted along the azimuth; the shot side adds it.
					double tot1 = receiverEasting - layerModel.intercept*Math.cos(az);
					double tot2 = receiverNorthing - layerModel.intercept*Math.sin(az);
					double tot  = receiverElevation - layerModel.thickness;
					firstRefractorElevation.addSample(tot1,tot2,(float)tot,wd);

					// Grid the shot side.
					layerModel.setModel(shotDelay,uniformWeatheringVelocity,shotVelocity);
					tot1 = shotEasting + layerModel.intercept*Math.cos(az);
					tot2 = shotNorthing + layerModel.intercept*Math.sin(az);
					tot  = shotElevation - layerModel.thickness;
					firstRefractorElevation.addSample (tot1,tot2,(float)tot,wd);
				}
			    if (traceIdx % 50000 == 0) progressListener.setProgress((100.0 * traceIdx) / pt.getCount());
			}
			// Interpolation fills the gaps, so the first pass starts from a complete refractor.
			firstRefractorElevation.interpolate(5,false);

			// These arrays are taken before the passes and read again for the thickness at the
			// end.
			float[][]    thicknesses  = weatheringThickness.getValues();
			float[][]    R2s    = firstRefractorElevation.getValues();
			float[][]    E      = surfaceElevation.getValues();

			progressListener.setMessage("Update the refractor elevation");
			double progress   = 0.0;
			// Three passes over every trace, so progress runs up to three times the trace count.
			double progressN  = (double)pt.getCount() * 3.0;
			// Copy of the seeded grid, kept as the previous solution that each pass damps against.
			Grid3D prevRefractorElevation = new Grid3D(firstRefractorElevation);
			for (int pass=0; pass<3; pass++) {
				double errorSum = 0.0;
				double totWts   = 0.0001;

				// Each pass rebuilds the refractor grid out of new samples, while its values, the
				// previous result, give the delay times of the model.
				firstRefractorElevation.reset(0);

				for (long traceIdx=0; traceIdx<pt.getCount(); traceIdx++) {
					float offset = pt.getFloat(traceIdx,traceTable.offsetColumn);
					float az     = pt.getFloat(traceIdx,traceTable.azimuthColumn);
					float ms     = pt.getFloat(traceIdx,traceTable.timeColumn);
					int   j      = pt.getInt(traceIdx,       traceTable.layerColumn);
					// Killed traces, other layers and picks outside 0.1 to 6000.1 ms are skipped,
					// but they still count toward progress.
					if (pt.getInt(traceIdx,traceTable.killedColumn) == 0 && j == 1 && ms >= 0.1f && ms <= 6000.1f) {
						int shotIdx     = pt.getInt(traceIdx,traceTable.sourceColumn);
						int receiverIdx = pt.getInt(traceIdx,traceTable.receiverColumn);

						double shotEasting       = traceTable.sources.eastings[shotIdx];
						double shotNorthing      = traceTable.sources.northings[shotIdx];
						double shotElevation     = traceTable.sources.elevations[shotIdx];

						double receiverEasting   = traceTable.receivers.eastings[receiverIdx];
						double receiverNorthing  = traceTable.receivers.northings[receiverIdx];
						double receiverElevation = traceTable.receivers.elevations[receiverIdx];

						weatheringVelocity.sampleAt(shotEasting,shotNorthing);
						weatheringVelocity.sampleAt(receiverEasting,receiverNorthing);

						// Average refractor velocity below the shot and the receiver.
						float avgVelocity = 0.5f*(firstRefractorVelocity.sampleAt(shotEasting,shotNorthing)
								+ firstRefractorVelocity.sampleAt(receiverEasting,receiverNorthing));

						// Delay times of the current model on the shot and receiver sides.
						float weather_sou = (float)model.computeRefractionDelay(shotEasting,shotNorthing,shotElevation,az);
						// Adding pi turns the azimuth around, so the receiver delay is computed
						// looking back toward the shot.
						float weather_rec = (float)model.computeRefractionDelay(receiverEasting,receiverNorthing,receiverElevation,az+pi);

						float tot = ms + traceTable.sources.upholeCorrections[shotIdx][j];
						float dh  = 1000.0f*offset / avgVelocity;
						// r is an absolute misfit, so errorSum/totWts in the progress message is
						// the mean absolute error.
						float r   = Math.abs(tot - weather_sou - weather_rec - dh);
						errorSum += r;
						totWts   += 1.0;
						// Here the weight is plain mu/(mu+r), without the squaring used when
						// seeding.
						float wd  = mu / (mu + r);

						// Back-project the refractor elevation from the shot and the receiver.
						updateRefractor(wd,Math.max(tot - weather_rec - dh, 2.0f),shotEasting,shotNorthing,shotElevation,az);
						// Each side gets the pick time less the other side's delay and the
						// horizontal travel time, floored at 2, as the time left for its own
						// delay.
						updateRefractor(wd,Math.max(tot - weather_sou - dh, 2.0f),receiverEasting,receiverNorthing,receiverElevation,az+pi);
					}

					if (traceIdx % 50000 == 0) {
						progressListener.setMessage(String.format("Iteration %d of %d,   Average error = %f",pass+1,3,(float)(errorSum/totWts)));
						progressListener.setProgress((100.0 * progress) / progressN);
					}
					progress++;
				}

				// The fresh samples are interpolated before they are blended with the previous
				// solution.
				firstRefractorElevation.interpolate(5,false);

				// Get a pointer to the refractor array.
				float[][] r2s1 = firstRefractorElevation.getValues();
				float[][] r2s2 = prevRefractorElevation.getValues();
				float[][] dem  = surfaceElevation.getValues();
				// Keeps 60% of each change: a previous value of 100 and a new one of 110 give 106.
				float dampingFactor = 0.6f;

				// Dampen the new solution wrt the old.
				for (int i=0;i<r2s1.length;i++) {
					for (int j=0;j<r2s1[i].length;j++) {
						float dR2 = r2s1[i][j] - r2s2[i][j];
						// Damp the change and keep the refractor below the surface.
						r2s1[i][j] = r2s2[i][j] + dampingFactor*dR2;
						// The cap keeps the refractor at or below the surface; with a surface of
						// 105, the 106 above becomes 105.
						r2s1[i][j] = Math.min(r2s1[i][j],dem[i][j]);
					}
				}
				firstRefractorElevation.smooth(5);

				// The smoothed result becomes the previous solution for the next pass.
				for (int i=0;i<r2s1.length;i++) {
					for (int j=0;j<r2s1[i].length;j++)
						r2s2[i][j] = r2s1[i][j];
				}
			}

			// Now that we're done, we need to calculate residuals for each shot and receiver.
			for (long traceIdx=0;traceIdx<pt.getCount();traceIdx++) {
				float offset = pt.getFloat(traceIdx,traceTable.offsetColumn);
				float az     = pt.getFloat(traceIdx,traceTable.azimuthColumn);
				float ms     = pt.getFloat(traceIdx,traceTable.timeColumn);
				int   j      = pt.getInt(traceIdx,       traceTable.layerColumn);

				// Same filter as the passes, so the residuals cover the traces that shaped the
				// final refractor.
				if (pt.getInt(traceIdx,traceTable.killedColumn) == 0 && j == 1 && ms >= 0.1f && ms <= 6000.1f) {
					int shotIdx     = pt.getInt(traceIdx,traceTable.sourceColumn);
					int receiverIdx = pt.getInt(traceIdx,traceTable.receiverColumn);

					int sourceId   = traceTable.sources.dataTable.getInt(shotIdx,traceTable.sources.idColumn);

					// Accumulators are keyed by each table's ID column, while the row index is
					// kept as otherId.
					Accumulator receiverCell = getReceiverCell(receiverIdx,traceTable.receivers.dataTable.getInt(receiverIdx,traceTable.receivers.idColumn));
					Accumulator shotCell     = getShotCell(shotIdx,sourceId);

					double shotEasting       = traceTable.sources.eastings[shotIdx];
					double shotNorthing      = traceTable.sources.northings[shotIdx];
					double shotElevation     = traceTable.sources.elevations[shotIdx];

					double receiverEasting   = traceTable.receivers.eastings[receiverIdx];
					double receiverNorthing  = traceTable.receivers.northings[receiverIdx];
					double receiverElevation = traceTable.receivers.elevations[receiverIdx];

					// Unlike the passes, this velocity comes from the station tables, not from the
					// interpolated velocity grid.
					float avgVelocity = 0.5f*(traceTable.sources.getVelocity(j,shotIdx) + traceTable.receivers.getVelocity(j,receiverIdx));
					float weather_sou = (float)model.computeRefractionDelay(shotEasting,shotNorthing,shotElevation,az);
					float weather_rec = (float)model.computeRefractionDelay(receiverEasting,receiverNorthing,receiverElevation,az+pi);

					// The sign is kept, so a station's mean shows whether its picks run early or
					// late against the model.
					float r = ms + traceTable.sources.upholeCorrections[shotIdx][j] - weather_sou - weather_rec - 1000.0f*offset / avgVelocity;

					receiverCell.add(r);
					shotCell.add(r);
				}

				if (traceIdx % 50000 == 0) progressListener.setProgress((100.0 * traceIdx) / pt.getCount());
			}
			// Means are formed only after every trace has been added; exportTable writes these
			// values.
			for (Accumulator a:receiverCells.values())
				a.residual = a.residualSum  / a.traceCount;
			for (Accumulator a:shotCells.values())
				a.residual = a.residualSum  / a.traceCount;

			// Save the tables.
			exportTable("Shot",shotCells);
			exportTable("Receiver",receiverCells);

			// Called after both residual tables have been written.
			model.loadTables();

			// Weathering thickness is the surface elevation minus the refractor elevation.
			for (int i=0;i<thicknesses.length;i++) {
				// Each cell is surface minus refractor elevation, so 120 and 95 give a thickness
				// of 25.
				for (int j=0;j<thicknesses[i].length;j++)
					thicknesses[i][j] = E[i][j] - R2s[i][j];
			}
			// Thickness is filled before computeElevationChange and saveGrids run.
			model.computeElevationChange();
			model.saveGrids();

			// Each of the five grids is committed after saveGrids.
			surfaceElevation.commit();
			firstRefractorElevation.commit();
			weatheringVelocity.commit();
			firstRefractorVelocity.commit();
			weatheringThickness.commit();

			model.rebuildRangeTable();
			System.gc();
			System.gc();
			System.gc();
			return true;
		}
		catch (Exception e) {
			ErrorLogger.log(e);
			name = e.getMessage();
			failed = true;
			return false;
		}
	}
}
