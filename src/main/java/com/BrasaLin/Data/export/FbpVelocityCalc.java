/*
 * Predicts a first-break time for each trace and writes it to the FBP_User field. A LayerModel
 * holding velocities 0 to 2, with layer 1 as thick as the gap between elevations 1 and 2, is built
 * on the first trace. Per trace, layer 0 thickness is set for the source end and then for the
 * receiver end. The delays from both ends are added to each refracted travel time before taking
 * the earliest arrival.
 */
package com.BrasaLin.Data.export;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.refraction.LayerModel;

public class FbpVelocityCalc extends TraceProcessor
{
	/**
	 * Only velocities 0 to 2 and elevations 1 and 2 are read.
	 */
	public double[] velocities = new double[10];

	public double[] elevations = new double[10];

	public double[] results = new double[10];

	protected int fbpIndex = -9999;

	@Override
	public void finish() throws Exception
	{

	}

	public boolean enabled = false;

	protected LayerModel solver;

	@Override
	public void processTrace() throws Exception
	{
		try
		{
			if(this.fbpIndex < 0)
				this.fbpIndex = this.traceData.getFieldIndex("FBP_User");

			// Built once, so later changes to velocities or elevations do not reach the model's
			// layers.
			if(this.solver == null)
			{
				this.solver = new LayerModel();
				this.solver.maxBranch = 2;
				this.solver.layerThicknesses[1] = this.elevations[1] - this.elevations[2];

				this.solver.velocities[0] = this.velocities[0];
				this.solver.velocities[1] = this.velocities[1];
				this.solver.velocities[2] = this.velocities[2];

				// results 1 and 2 are computed before any trace sets layer 0, so they use whatever
				// thickness a new model starts with.
				this.results[1] = this.solver.computeTotalDelay(1);
				this.results[2] = this.solver.computeTotalDelay(2);
			}

			double elevation = this.sourceElevation - this.pointDepth;

			// Layer 0 runs from the source point (elevation less depth) down to elevations[1]. For
			// example, 250 minus 10, with elevations[1] at 200, gives 40.
			this.solver.layerThicknesses[0] = elevation - this.elevations[1];

			double delay1 = this.solver.computeTotalDelay(1);
			double delay2 = this.solver.computeTotalDelay(2);

			this.solver.layerThicknesses[0] = this.recElevation - this.elevations[1];

			double delay3 = this.solver.computeTotalDelay(1);
			double delay4 = this.solver.computeTotalDelay(2);

			float fbpValue = 0;

			// earliest arrival of the direct wave and the two refracted branches
			float minValue = (float)Math.min(1000 * this.offset / this.velocities[0],
					Math.min(1000 * this.offset / this.velocities[1] + delay1 + delay3, 1000 * this.offset / this.velocities[2] + delay2 + delay4));

			this.traceData.setFloat(this.traceIndex, fbpIndex, minValue);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

}// end of class
