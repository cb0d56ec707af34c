package com.BrasaLin.Data.export;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.tomo.fill.ModelColumn;
import com.BrasaLin.survey.tomo.TomoModel;
import com.BrasaLin.survey.RefractionProject;

/**
 * Computes a modelled travel time for each trace from the project's TomoModel
 * and stores it in the FBP_User column. Near offsets use the model directly,
 * larger offsets use the grid solver.
 */
public class RayTracer extends TraceProcessor {
	protected TomoModel model;
	ModelColumn solver;

	public RayTracer() {
		try {
			model = RefractionProject.getInstance().getTomoModel();
			solver = model.createGrid();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void finish() throws Exception {
	}
	protected int userField = -999;

	/** Process the header */
	@Override
	public void processTrace() throws Exception {
		try {
			// The FBP_User column index is looked up once, on the first trace.
			if (userField < 0) {
				userField = traceData.getFieldIndex("FBP_User");
			}
			double user = 0.0;
			// Offsets under three model spacings use a straight ray, so with spacing 10 offsets
			// below 30 skip the grid solver.
			if (offset < 3.0 * model.getCellSize()) {
				model.computeTravelTime(sourceEasting, sourceNorthing, sourceElevation, recEasting, recNorthing, recElevation);
				user = model.travelTime;
			} else {
				// The grid is set up for this source and receiver before the source elevation is
				// set and the time is computed.
				model.setupGrid(solver, sourceEasting, sourceNorthing, recEasting, recNorthing);

				solver.setSourceElevation((float) sourceElevation);
				solver.solveReceiver((float) recElevation, 0);
				user = solver.travelTime;
			}
			traceData.setFloat(traceIndex, userField, (float)user);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
	}
}
