/*
 * Estimates refractor velocity for one branch by fitting pick time against offset at each grid
 * node. Picks that pass the filters are added as regression samples at their x and y grid
 * position. A fit per node gives a slope, taken as slowness, which is smoothed and inverted into
 * velocity, then optionally scaled and clipped. The result is interpolated into the source and
 * receiver models, spacing is enforced, and the velocity grids are refilled. The step is recorded
 * in the model history.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.PecosCore.Data.MessageLog;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.RegionType;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;

/**
 * Simple, grid-based refractor velocity analysis from pick offsets and times.
 */
public class Action_DelayTime_SimpleVelocityAnalysis extends ActionBase {

	/**
	 * When this is set, the grid is smoothed with radius 5 and smoothingRadius is ignored.
	 */
	public boolean useFixedSmoothing = true;
	public int smoothingRadius = 1;
	public boolean applyScaling = false;
	public double scaleFactor = 2.0;
	public boolean clipVelocities = false;
    public double clipMin = 30.0;
    public double clipMax = 30000.0;

	public Action_DelayTime_SimpleVelocityAnalysis() {
		finished = true;
		errorText = "Simple refractor velocity analysis";
		needsTraceTable = true;
		bufferSize = 512;
		logged = false;
		verbose = true;
	}

	@Override
	public boolean run2(ProgressListener progressListener) {
		try {
			RefractionProject project = RefractionProject.getInstance();
            // This is the accepted apparent-velocity range. In non-metric projects both limits are
            // multiplied by 3.1, so 29000 becomes 89900 and 400 becomes 1240.
            double maxVel = 29000;
            double minVel = 400;
            if (project.usesFeet()) {
                maxVel *= 3.1;
                minVel *= 3.1;
            }

			com.PecosCore.Data.tables.traces.TraceTable table = this.traceTable.traces;
			parameters.getString("PickVersion", "FBP_User");

			// The branch must be between 1 and the layer count of the trace table. Otherwise the
			// action fails before the grid is touched.
			int branch = parameters.getInt("Branch", 1);
			if (branch < 1 || branch > this.traceTable.layerCount) {
				errorText = "Branch number not valid";
				failed = true;
				return false;
			}

			Grid3D grid = this.traceTable.workGrid;
			// Resetting the work grid and its regression arrays keeps samples from earlier runs
			// out of this fit.
			grid.reset(0);
			grid.allocateRegressionArrays();
			int numBadVel = 0;
			// Add the picks of this branch with a plausible apparent velocity to the grid
			for (long pick = 0; pick < table.size(); pick++) {
				int layer = table.getInt(pick, this.traceTable.layerColumn);
				float dt = table.getFloat(pick, this.traceTable.timeColumn);
				float offset = table.getFloat(pick, this.traceTable.offsetColumn);
				// A pick is used only if it is not killed, is on the chosen branch, has a time of
				// at least 0.1 and under 6000, an offset of at least 10, and an apparent velocity
				// in range. For example, offset 1000 and time 500 give 2000.
				if (table.getInt(pick, this.traceTable.killedColumn) == 0)
					if (branch == layer)
						if (dt >= .1f && dt < 6000) {
							if (offset >= 10) {
								double velAT = 1000.0 * offset / dt;
								if (velAT >= minVel && velAT <= maxVel) {
									grid.addRegressionSampleAt(table.getInt(pick, this.traceTable.xColumn), table.getInt(pick, this.traceTable.yColumn), 
									        offset, dt, 1);
								} else
									numBadVel += 1;
							}
						}
			}
			System.out.println("numBadVel = " + numBadVel);
			
			// The slope of the least-squares line of time against offset at each node is its slowness
			grid.fitPlanes(1.0, false);
			for (int row = 0; row < grid.getRowCount(); row++)
				System.arraycopy(grid.slopeX[row], 0, grid.getValues()[row], 0, grid.getColumnCount());

			if (useFixedSmoothing) {
				grid.smooth(5);
			} else {
				grid.smooth(smoothingRadius);
			}

			float[][] values = grid.getValues();
			float[][] valFlip = grid.getValues();

			// Convert slowness to velocity
			int rjMax = grid.getRowCount();
			int riMax = grid.getColumnCount();
			for (int rj=0; rj<rjMax; rj++) {
				for (int ri=0; ri<riMax; ri++) {
					// Slowness is in time units per unit offset, so a slope of 0.5 becomes a
					// velocity of 1000/0.5 = 2000.
					values[rj][ri] = 1000f / valFlip[rj][ri];
				}
			}

			// Scaling and clipping act on velocity, after the conversion.
			if (applyScaling)
				grid.scale(scaleFactor);
			if (clipVelocities)
				grid.clampInRegion((float) clipMin, (float) clipMax,
						RegionType.NotUsed, null);
			
			// Write results back to the source and receiver models
			traceTable.sources.interpolateVelocity(grid, branch);
			// The two models are updated in a fixed order. Both get the gridded values, then
			// spacing is enforced, then the columns are written, and only then are the velocity
			// grids refilled from them.
			traceTable.receivers.interpolateVelocity(grid, branch);
			traceTable.sources.enforceMinimumVelocitySpacing();
			traceTable.receivers.enforceMinimumVelocitySpacing();
			traceTable.sources.writeVelocityColumn();
			traceTable.receivers.writeVelocityColumn();
			project.getDelayTimeModel().fillVelocityGrids();
			traceTable.sources.writeVelocities = true;
			traceTable.receivers.writeVelocities = true;
			MessageLog log = project.getDelayTimeModel().getHistory();
			log.addHeading(
					"Simple, grid-based refractor velocity computation for branch "
							+ Integer.toString(branch));
			log.commit();

			return true;
		} catch (Exception e) {
			ErrorLogger.log(e);
			errorText = e.getMessage();
			failed = true;
			return false;
		}
	}
}
