/*
 * Computes velocity semblance for each bin of a profile line. For each bin, the gather is loaded,
 * headers are attached, corrections are applied and gatherTransform is run. The result goes into
 * stacker, whose state semblanceComputer reads when it computes. Results go to the profile's
 * semblance store when recomputeOnLoad is set, and into a per-bin grid when computeHva is set,
 * each followed by a broadcast. profile and gatherTransform must be set before run2, and
 * traceValues must be set when computeHva is true.
 */
package com.BrasaLin.Action.QC;

import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.grid3.GatherProcessor;
import com.BrasaLin.grid3.SemblanceGrid;
import com.BrasaLin.survey.RefractionProject;

public class Action_ComputeProfileSemblance  extends ActionBase {
	
	public GatherProcessor stacker;
	public SemblanceGrid semblanceComputer;
	public ProfileLine profile;
	public EnsembleSource gatherTransform;
	public boolean recomputeOnLoad = true;
	public boolean computeHva = false;
	
	/**
	 * Sized with one row per bin and one column per velocity; it is filled only when computeHva is
	 * true.
	 */
	protected float[] [] semblance;
	public float[] [] getSemblance() {
		return semblance;
	}
	/**
	 * Indexed by bin number and passed to getSemblanceAt, so it needs at least getBinCount entries
	 * whenever computeHva is true.
	 */
	public double[] traceValues;
	
	public Action_ComputeProfileSemblance() {
		this.stacker = new GatherProcessor();
		this.semblanceComputer = new SemblanceGrid(stacker);
		this.finished = true;
		this.errorText = "Compute semblance along profile";
		this.needsTraceTable = false;
		this.bufferSize = 512;

	}
	
	@Override
	protected void onAfterLoad() {
	}
	
	@Override
	public boolean run2(ProgressListener progress) {	
		try {
			
			RefractionProject project  = RefractionProject.getInstance();
				
			
			DataSet dataSet = new DataSet();
			// Called before the grid is sized from getVelocityCount and before any bin is
			// computed.
			semblanceComputer.sendParameters(profile.getBinCount(), profile.getSemblance());
			
			if (computeHva) {
				semblance = new float[profile.getBinCount()][semblanceComputer.getVelocityCount()];
			
			}
			
			for (int i=0;i<profile.getBinCount();i++) {
				
				
				// One DataSet is reused for every bin, so it is cleared before the next gather is
				// loaded.
				dataSet.clear(false);
				profile.loadGather(i, dataSet);
				project.attachHeaders(dataSet, true, true);
				project.applyCorrections(dataSet);
				DataSet transformed = gatherTransform.process(dataSet);
				stacker.loadGathers(transformed, true);
				semblanceComputer.computeSemblance(80, 8);

				if (recomputeOnLoad) {
					semblanceComputer.sendSemblance(i, profile.getSemblance());
				}
				
				if (computeHva) {
					semblanceComputer.getSemblanceAt(traceValues[i], semblance[i]);
				}
				
				
				progress.setProgress(100.0 * i / profile.getBinCount());
			}
			
			if (recomputeOnLoad) {
				profile.getSemblance().refresh();
			}
			
			if (recomputeOnLoad) Broadcaster.broadcast(BroadcastEvent.ProfileSemblanceRecomputed, null, null);
			
			if (computeHva) {
				// The per-bin grid replaces profile.grid, and the velocity maximum and minimum are
				// stored in averageFold and averageOffset before listeners are notified with this
				// action.
				profile.grid = semblance;
				profile.averageFold = semblanceComputer.getVelocityMax();
				profile.averageOffset = semblanceComputer.getVelocityMin();
				Broadcaster.broadcast(BroadcastEvent.HvaComputed, this, null);
			}
			
			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}

	
}
