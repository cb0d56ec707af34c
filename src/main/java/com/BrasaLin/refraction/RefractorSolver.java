/*
 * Updates per-refractor delay-time data in a project through a shared instance. overwriteRefractor
 * copies one refractor's shot and receiver columns onto another and can then drop the source
 * columns. computeTraceResiduals compares each picked first break with a modelled time built from
 * offset, average branch velocity and shot and receiver delays. The two update methods use that
 * same model to form a robust weighted mean delay per branch for one receiver or one shot
 * ensemble, and can write it back. copyFailed and the three weight arrays are instance state
 * shared across calls and reset at the start of the method that uses them.
 */
package com.BrasaLin.refraction;

import com.PecosCore.Data.DataRow;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ColumnNames;
import com.BrasaLin.survey.RefractionProject;

import java.util.Locale;

import javax.swing.JOptionPane;

public class RefractorSolver {
	protected static RefractorSolver instance = null;	
	protected RefractorSolver() {}
	/**
	 * Set by copyColumn when any copy throws, and cleared by overwriteRefractor before its copies.
	 * It decides whether the source columns may be dropped.
	 */
	private boolean copyFailed = false;
	public static RefractorSolver getInstance() {
		try {
			if(instance == null)
				instance = new RefractorSolver();
			return instance;
		}
		catch(Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}
	
	/**
	 * Both refractor numbers must lie in 1..maxRefractor and differ, and the user must confirm.
	 * Branch reassignment is saved before the columns are copied, so a later copy failure does not
	 * undo it.
	 */
	public void overwriteRefractor(int fromRefractor, int toRefractor) {
		try {
			RefractionProject prj = RefractionProject.getInstance();
			DelayTimeAnalysis delayanal = prj.getDelayTimeModel();
			RefractorBranch branches = delayanal.getBranches();
			int maxRefractor = branches.getMaxRefractor();
			if(toRefractor < 1 || toRefractor > maxRefractor)
				return;
			if(fromRefractor < 1 || fromRefractor > maxRefractor)
				return;
			if(toRefractor == fromRefractor)
				return;
			// OK_OPTION has the same value as YES_OPTION, so only a yes answer proceeds, and No or
			// closing the dialog cancels.
			if(JOptionPane.showConfirmDialog(null, String.format("Do you want to overwrite refractor %d data with refractor %d data?",toRefractor,fromRefractor)+"\nTHIS ACTION CANNOT BE UNDONE!!!!", "THIS ACTION CANNOT BE UNDONE!!!!",JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION)
				return;			
			// Only when the source is the highest refractor are its columns removed later. For
			// example, with from=3, to=2 and max=3, the refractor 3 columns are dropped after
			// copying.
			boolean resetRecvSh = fromRefractor == maxRefractor;
			
			branches.reassignRefractor(fromRefractor,toRefractor);
			copyFailed = false;
			delayanal.saveBranches();
			copyColumn(ColumnNames.delayTimeColumn(fromRefractor),ColumnNames.delayTimeColumn(toRefractor));
			copyColumn(ColumnNames.velocityColumn(fromRefractor),ColumnNames.velocityColumn(toRefractor));
			copyColumn(ColumnNames.elevationColumn(fromRefractor),ColumnNames.elevationColumn(toRefractor));
			
			copyColumn(ColumnNames.thicknessColumn(fromRefractor),ColumnNames.thicknessColumn(toRefractor));						
			copyColumn(ColumnNames.residualColumn(fromRefractor),ColumnNames.residualColumn(toRefractor));				
			copyColumn(ColumnNames.depthColumn(fromRefractor),ColumnNames.depthColumn(toRefractor));
			
			// The drop is skipped if any copy failed, so the source columns stay whenever the
			// target might not hold their data.
			if(resetRecvSh && !copyFailed) {
				prj.getGeometryDatabase().dropColumn("Receiver", ColumnNames.delayTimeColumn(fromRefractor));
				prj.getGeometryDatabase().dropColumn("Receiver", ColumnNames.velocityColumn(fromRefractor));
				prj.getGeometryDatabase().dropColumn("Receiver", ColumnNames.elevationColumn(fromRefractor));
				
				prj.getGeometryDatabase().dropColumn("Receiver", ColumnNames.thicknessColumn(fromRefractor));
				prj.getGeometryDatabase().dropColumn("Receiver", ColumnNames.residualColumn(fromRefractor));
				prj.getGeometryDatabase().dropColumn("Receiver", ColumnNames.depthColumn(fromRefractor));
				
				prj.getGeometryDatabase().dropColumn("Shot", ColumnNames.delayTimeColumn(fromRefractor));
				prj.getGeometryDatabase().dropColumn("Shot", ColumnNames.velocityColumn(fromRefractor));
				prj.getGeometryDatabase().dropColumn("Shot", ColumnNames.elevationColumn(fromRefractor));
				
				prj.getGeometryDatabase().dropColumn("Shot", ColumnNames.thicknessColumn(fromRefractor));
				prj.getGeometryDatabase().dropColumn("Shot", ColumnNames.residualColumn(fromRefractor));
				prj.getGeometryDatabase().dropColumn("Shot", ColumnNames.depthColumn(fromRefractor));
			}
						
			// Reloads so the in-memory tables match the dropped and saved columns, then tells
			// listeners that the columns changed.
			prj.reloadTables();
			Broadcaster.broadcast(BroadcastEvent.ColumnsModified, null, null);
		}
		catch(Exception ex) {
			ErrorLogger.log(ex);			
		}
	}
	/**
	 * Handles each table on its own. A table without the source column is skipped and does not
	 * count as a failure. A successful copy is saved to the geometry database straight away.
	 */
	protected void copyColumn(String fromName, String toName) {
		try {
			System.out.println("copyColumn "+fromName+" to "+toName); 
			// Modify receivers or shots if the column is present
			RefractionProject prj = RefractionProject.getInstance();
			if (prj.getReceiverTable().hasColumn(fromName)) {
				prj.getReceiverTable().copyColumn(fromName,toName);
				prj.getGeometryDatabase().saveColumn(prj.getReceiverTable(),toName);
			}
			if (prj.getShotTable().hasColumn(fromName)) {
				prj.getShotTable().copyColumn(fromName,toName);			
				prj.getGeometryDatabase().saveColumn(prj.getShotTable(),toName);
			}				
			
		} catch (Exception ex) {
			copyFailed = true;
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Indexed by branch number with ten slots, so branches 1 to 9 can be accumulated. A branch of
	 * 10 or more throws out of range, and the update methods' catch turns that into a false
	 * return. They are shared by both update methods, which reset them at the start of each call.
	 */
	protected double[] weightedResidual = new double[10];
	protected double[] weightedCorrection = new double[10];
	protected double[] weightSum = new double[10];
	/**
	 * Sets a branch and an absolute residual on every trace's BranchResidual. Traces that are
	 * skipped keep -9999 as the residual.
	 */
	public void computeTraceResiduals(DataSet dataSet) {
		try {
			RefractionProject prj = RefractionProject.getInstance();
			DelayTimeAnalysis delayanal = prj.getDelayTimeModel();
			if(dataSet == null)
				return;
			int maxRefractor = delayanal.getBranches().getMaxRefractor();
			if(maxRefractor < 1)
				return;
			// Both corrections are applied before the index lookups, because designFBP below reads
			// the water bottom and uphole columns they fill.
			WaterBottomCorrection.getInstance().apply(dataSet);
			int wbshIndex = dataSet.getSchema().getColumnIndex("Trace", "WaterBottomCorrection");
			UpholeCorrector.getInstance().applyUpholeCorrection(dataSet);
			// We'll add in the water bottom and uphole corrections
			int upholeIndex = dataSet.getSchema().getColumnIndex("Shot", "UpholeCorrection");
			
			int branchIndex = dataSet.getSchema().getColumnIndex("Trace", "Branch_DelayTime");
			int userFBPIndex = dataSet.getSchema().getColumnIndex("Trace", "FBP_User");
			int shotEastingIndex = dataSet.getSchema().getColumnIndex("Shot", "Easting");
			int shotNorthingIndex = dataSet.getSchema().getColumnIndex("Shot", "Northing");
			int receiverEastingIndex = dataSet.getSchema().getColumnIndex("Receiver", "Easting");
			int receiverNorthingIndex = dataSet.getSchema().getColumnIndex("Receiver", "Northing");
			
			// Traces are prepared before the loop reads their rows and killed flags.
			dataSet.prepareTraces();
			for(int t = 0; t < dataSet.getTraceCount(); t++) {					
				DataRow traceRow = dataSet.getTrace(t).getRow();
				Trace.BranchResidual trs = dataSet.getTrace(t).getBranchResidual();
				trs.branch = traceRow.getInt(branchIndex);
				trs.residual = -9999.0F;
				float userFBP = traceRow.getFloat(userFBPIndex);
				// Skips traces with no branch, a pick not above 0.1 (NaN also fails this test) or
				// a killed flag.
				if(trs.branch < 1 || !(userFBP > 0.1F) || 
				   dataSet.getTrace(t).killed)
						continue; 
						
				double sourceE = traceRow.getDouble(shotEastingIndex);
				double sourceN = traceRow.getDouble(shotNorthingIndex);
				double receiverE = traceRow.getDouble(receiverEastingIndex);
				double receiverN = traceRow.getDouble(receiverNorthingIndex);
				double dE = receiverE - sourceE;
				double dN = receiverN - sourceN;
				// The 1e-40 term keeps the square root argument above zero, so a shot and receiver
				// at the same spot give a tiny distance rather than zero.
				double d = Math.sqrt(dE * dE + dN * dN + 1e-40);
				// The branch velocity is the mean of the shot and receiver velocities for that
				// branch.
				float velocity = 0.5F *
					(traceRow.getFloat(dataSet.shotVelocityColumns[trs.branch]) +
					 traceRow.getFloat(dataSet.receiverVelocityColumns[trs.branch]));									
				// Add in the water bottom and uphole components of the FBP
				// to compute the corrected FBP for comparison to the simulation
				float designFBP =  userFBP + traceRow.getFloat(upholeIndex) + traceRow.getFloat(wbshIndex);
									
				// The offset time is scaled by 1000. For example, d=1500 and velocity=3000 give
				// ts=500.
				float ts = 1000.0F * (float)d / velocity;
				float shotDelay = (float)traceRow.getDouble(dataSet.shotDelayColumns[trs.branch]);
				float receiverDelay = (float)traceRow.getDouble(dataSet.receiverDelayColumns[trs.branch]);
				// The modelled pick is offset time plus both delays. For example, 500 + 40 + 60 =
				// 600, and a designFBP of 615 gives a residual of 15.
				float simFBP = ts + shotDelay + receiverDelay;
				trs.residual = Math.abs(designFBP - simFBP);				
			}
			
		}
		catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Works on one receiver's ensemble and solves, per branch, for the receiver delay that best
	 * fits the picks. It returns true when at least one branch got a new value, and false on bad
	 * input or any exception.
	 */
	public boolean updateReceiverCorrections(DataSet dataSet, boolean doWrite) {
		try {
			RefractionProject prj = RefractionProject.getInstance();
			DelayTimeAnalysis delayanal = prj.getDelayTimeModel();
			if(dataSet == null)
				return false;
			int maxRefractor = delayanal.getBranches().getMaxRefractor();
			if(maxRefractor < 1)
				return false;
			int rcvrId = EnsembleUtil.getReceiverId(dataSet);
			if(rcvrId < 1)
				return false;
			// Sums are cleared for every branch. weightSum starts at 1e-40 so that a later divide
			// never divides by zero.
			for(int r = 0; r < weightedCorrection.length; r++) {
				weightedResidual[r] = 0.0;
				weightedCorrection[r] = 0.0;
				weightSum[r] = 1e-40;
			}
			WaterBottomCorrection.getInstance().apply(dataSet);
			int wbshIndex = dataSet.getSchema().getColumnIndex("Trace", "WaterBottomCorrection");
			UpholeCorrector.getInstance().applyUpholeCorrection(dataSet);
			// We'll add in the water bottom and uphole corrections
			int upholeIndex = dataSet.getSchema().getColumnIndex("Shot", "UpholeCorrection");

			int branchIndex = dataSet.getSchema().getColumnIndex("Trace", "Branch_DelayTime");
			int userFBPIndex = dataSet.getSchema().getColumnIndex("Trace", "FBP_User");
			int shotEastingIndex = dataSet.getSchema().getColumnIndex("Shot", "Easting");
			int shotNorthingIndex = dataSet.getSchema().getColumnIndex("Shot", "Northing");
			int receiverEastingIndex = dataSet.getSchema().getColumnIndex("Receiver", "Easting");
			int receiverNorthingIndex = dataSet.getSchema().getColumnIndex("Receiver", "Northing");

			dataSet.prepareTraces();
			for (int t = 0; t < dataSet.getTraceCount(); t++) {
				DataRow traceRow = dataSet.getTrace(t).getRow();
				int branch = traceRow.getInt(branchIndex);
				float userFBP = traceRow.getFloat(userFBPIndex);
				if (branch < 1 || !(userFBP > 0.1F)
						|| dataSet.getTrace(t).killed)
					continue;
				
				double sourceE = traceRow.getDouble(shotEastingIndex);
				double sourceN = traceRow.getDouble(shotNorthingIndex);
				double receiverE = traceRow
						.getDouble(receiverEastingIndex);
				double receiverN = traceRow
						.getDouble(receiverNorthingIndex);
				double dE = receiverE - sourceE;
				double dN = receiverN - sourceN;
				double d = Math.sqrt(dE * dE + dN * dN + 1e-40);
				float velocity = 0.5F
						* (traceRow.getFloat(dataSet.shotVelocityColumns[branch]) + traceRow.getFloat(dataSet.receiverVelocityColumns[branch]));
				// Add in the water bottom and uphole components of the FBP
				// to compute the corrected FBP for comparison to the simulation
				float designFBP = userFBP
						+ traceRow.getFloat(upholeIndex)
						+ traceRow.getFloat(wbshIndex);

				float ts = 1000.0F * (float) d / velocity;
				float shotDelay = (float) traceRow
						.getDouble(dataSet.shotDelayColumns[branch]);
				float receiverDelay = (float) traceRow
						.getDouble(dataSet.receiverDelayColumns[branch]);
				float simFBP = ts + shotDelay + receiverDelay;
				
				float errMs = designFBP - simFBP;
				float errMsAbs = Math.abs(errMs);
				// Uses the weight 1/(1+(e/20)^2), which shrinks large misfits. An error of 0 gives
				// 1, 20 gives 0.5, and 60 gives 0.1.
				float errScale = errMsAbs/20.0F;
				double errWeightI = 1.0/(1.0+(errScale*errScale));
				// This is the receiver delay implied by this pick once travel time and shot delay
				// are removed, floored at zero. For example, 620 - 500 - 80 = 40.
				float totalCorr = Math.max(designFBP - ts - shotDelay,0.0F);
				weightedResidual[branch] += errMsAbs*errWeightI;
				weightedCorrection[branch] += totalCorr*errWeightI;
				weightSum[branch] += errWeightI;
			}
			boolean hasNewCorrection = false;
			for(int l = 0; l < weightedCorrection.length; l++) {
				// A branch updates only if its weights sum above 0.5. Branch 0 never accumulates
				// and stays at 1e-40. A single trace with a 30 ms error weighs 1/(1+2.25), about
				// 0.31, so it alone changes nothing.
				if(weightSum[l] > 0.5) {
					hasNewCorrection = true;
					// Both values are weighted means, each divided by the branch's weight sum.
					double weightedCorrectionL = weightedCorrection[l]/weightSum[l];
					double weightedResidualL = weightedResidual[l]/weightSum[l];
					int residCol = dataSet.getSchema().getColumnIndex("Receiver", ColumnNames.residualColumn(l));					
					// Every trace in the ensemble gets the same receiver delay and residual for
					// branch l, because they share one receiver.
					for(int t = 0; t < dataSet.getTraceCount(); t++) {
						DataRow traceRow = dataSet.getTrace(t).getRow();
						traceRow.setDouble(dataSet.receiverDelayColumns[l],weightedCorrectionL);
						traceRow.setDouble(residCol,weightedResidualL);
					}										
					// Now update receiver layer
					if(doWrite) {
						String receiverLayerStr = ColumnNames.delayTimeColumn(l);
						int ri = prj.getReceiverFilter().getRow(rcvrId);
						int ci = prj.getReceiverTable().getColumnIndex(receiverLayerStr);
						prj.getReceiverTable().setValue(ri, ci, weightedCorrectionL);						
						// Locale.ROOT keeps a '.' decimal separator in the SQL number, and %f
						// writes six decimals.
						String receiverUpdateStr = String.format(Locale.ROOT, "UPDATE RECEIVER SET %s = %f WHERE RECEIVERID = %d", receiverLayerStr,weightedCorrectionL,rcvrId);
						prj.getGeometryDatabase().execute(receiverUpdateStr);										
						
						String receiverLayerResidStr = ColumnNames.residualColumn(l);
						ci = prj.getReceiverTable().getColumnIndex(receiverLayerResidStr);
						prj.getReceiverTable().setValue(ri, ci, weightedResidualL);						
						receiverUpdateStr = String.format(Locale.ROOT, "UPDATE RECEIVER SET %s = %f WHERE RECEIVERID = %d", receiverLayerResidStr,weightedResidualL,rcvrId);
						prj.getGeometryDatabase().execute(receiverUpdateStr);				
					}
				}
			}
			return hasNewCorrection;
		}
		catch(Exception ex) {
			ErrorLogger.log(ex);
			return false;
		}
	}	
	/**
	 * Mirrors updateReceiverCorrections for one shot's ensemble. The weight scale is 60 ms instead
	 * of 20, the correction removes the receiver delay instead of the shot delay, and results go
	 * to shot columns and the SHOT table.
	 */
	public boolean updateShotCorrections(DataSet dataSet, boolean doWrite) {
		try {
			RefractionProject prj = RefractionProject.getInstance();
			DelayTimeAnalysis delayanal = prj.getDelayTimeModel();
			if(dataSet == null)
				return false;
			int maxRefractor = delayanal.getBranches().getMaxRefractor();
			if(maxRefractor < 1)
				return false;
			int shotId = EnsembleUtil.getShotId(dataSet);
			if(shotId < 1)
				return false;
			for(int r = 0; r < weightedCorrection.length; r++) {
				weightedResidual[r] = 0.0;
				weightedCorrection[r] = 0.0;
				weightSum[r] = 1e-40;
			}
			WaterBottomCorrection.getInstance().apply(dataSet);
			int wbshIndex = dataSet.getSchema().getColumnIndex("Trace", "WaterBottomCorrection");
			UpholeCorrector.getInstance().applyUpholeCorrection(dataSet);
			// We'll add in the water bottom and uphole corrections
			int upholeIndex = dataSet.getSchema().getColumnIndex("Shot", "UpholeCorrection");

			int branchIndex = dataSet.getSchema().getColumnIndex("Trace", "Branch_DelayTime");
			int userFBPIndex = dataSet.getSchema().getColumnIndex("Trace", "FBP_User");
			int shotEastingIndex = dataSet.getSchema().getColumnIndex("Shot", "Easting");
			int shotNorthingIndex = dataSet.getSchema().getColumnIndex("Shot", "Northing");
			int receiverEastingIndex = dataSet.getSchema().getColumnIndex("Receiver", "Easting");
			int receiverNorthingIndex = dataSet.getSchema().getColumnIndex("Receiver", "Northing");

			dataSet.prepareTraces();
			for (int t = 0; t < dataSet.getTraceCount(); t++) {
				DataRow traceRow = dataSet.getTrace(t).getRow();
				int branch = traceRow.getInt(branchIndex);
				float userFBP = traceRow.getFloat(userFBPIndex);
				if (branch < 1 || !(userFBP > 0.1F)
						|| dataSet.getTrace(t).killed)
					continue;
				
				double sourceE = traceRow.getDouble(shotEastingIndex);
				double sourceN = traceRow.getDouble(shotNorthingIndex);
				double receiverE = traceRow
						.getDouble(receiverEastingIndex);
				double receiverN = traceRow
						.getDouble(receiverNorthingIndex);
				double dE = receiverE - sourceE;
				double dN = receiverN - sourceN;
				double d = Math.sqrt(dE * dE + dN * dN + 1e-40);
				float velocity = 0.5F
						* (traceRow.getFloat(dataSet.shotVelocityColumns[branch]) + traceRow.getFloat(dataSet.receiverVelocityColumns[branch]));
				// Add in the water bottom and uphole components of the FBP
				// to compute the corrected FBP for comparison to the simulation
				float designFBP = userFBP
						+ traceRow.getFloat(upholeIndex)
						+ traceRow.getFloat(wbshIndex);

				float ts = 1000.0F * (float) d / velocity;
				float shotDelay = (float) traceRow
						.getDouble(dataSet.shotDelayColumns[branch]);
				float receiverDelay = (float) traceRow
						.getDouble(dataSet.receiverDelayColumns[branch]);
				float simFBP = ts + shotDelay + receiverDelay;
				
				float errMs = designFBP - simFBP;
				float errMsAbs = Math.abs(errMs);
				// With a 60 ms scale, an error of 60 gives weight 0.5 and an error of 30 gives
				// 0.8, so shots tolerate larger misfits than receivers.
				float errScale = errMsAbs/60.0F;
				double errWeightI = 1.0/(1.0+(errScale*errScale));
				// This is the shot delay implied by this pick. For example, 620 - 500 - 60 = 60,
				// floored at zero.
				float totalCorr = Math.max(designFBP - ts - receiverDelay,0.0F);
				weightedResidual[branch] += errMsAbs*errWeightI;
				weightedCorrection[branch] += totalCorr*errWeightI;
				weightSum[branch] += errWeightI;
			}
			boolean hasNewCorrection = false;
			for(int l = 0; l < weightedCorrection.length; l++) {
				if(weightSum[l] > 0.5) {
					hasNewCorrection = true;
					double weightedCorrectionL = weightedCorrection[l]/weightSum[l];
					double weightedResidualL = weightedResidual[l]/weightSum[l];
					int residCol = dataSet.getSchema().getColumnIndex("Shot", ColumnNames.residualColumn(l));					
					for(int t = 0; t < dataSet.getTraceCount(); t++) {
						DataRow traceRow = dataSet.getTrace(t).getRow();
						// Every trace gets the new shot delay for branch l, since the ensemble
						// shares one shot.
						traceRow.setDouble(dataSet.shotDelayColumns[l],weightedCorrectionL);
						traceRow.setDouble(residCol,weightedResidualL);
					}										
					// Now update shot layer
					if(doWrite) {
						String shotLayerStr = ColumnNames.delayTimeColumn(l);
						// Looks up the shot's row through the filter by shotId and writes the
						// delay to both the table and the database.
						int ri = prj.getShotFilter().getRow(shotId);
						int ci = prj.getShotTable().getColumnIndex(shotLayerStr);
						prj.getShotTable().setValue(ri, ci, weightedCorrectionL);						
						String shotUpdateStr = String.format(Locale.ROOT, "UPDATE SHOT SET %s = %f WHERE SHOTID = %d", shotLayerStr,weightedCorrectionL,shotId);
						prj.getGeometryDatabase().execute(shotUpdateStr);										
						
						String shotLayerResidStr = ColumnNames.residualColumn(l);
						ci = prj.getShotTable().getColumnIndex(shotLayerResidStr);
						prj.getShotTable().setValue(ri, ci, weightedResidualL);						
						// The residual is written the same way as the delay, into the residual
						// column for branch l.
						shotUpdateStr = String.format(Locale.ROOT, "UPDATE SHOT SET %s = %f WHERE SHOTID = %d", shotLayerResidStr,weightedResidualL,shotId);
						prj.getGeometryDatabase().execute(shotUpdateStr);				
					}
				}
			}
			return hasNewCorrection;
		}
		catch(Exception ex) {
			ErrorLogger.log(ex);
			return false;
		}
	}	
}
