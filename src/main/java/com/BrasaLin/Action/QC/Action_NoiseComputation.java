/*
 * Measures per-trace noise over the whole trace table in chunks of 1000 traces, and can rewrite a
 * Killed flag for each trace. It then averages the noise per shot and per receiver and saves
 * NoiseLevel columns to the geometry database. Running sums live in two SpatialGrids keyed by shot
 * ID and receiver ID, and they are filled during the trace pass. The averaging step runs only if
 * the pass was not aborted.
 */
package com.BrasaLin.Action.QC;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorker_NoiseTrace;
import com.BrasaLin.survey.RefractionProject;

public class Action_NoiseComputation extends ActionBase  {
	
	public Action_NoiseComputation() {
		this.finished = true;
		this.errorText = "Compute noise levels";
		this.needsTraceTable = false;
		this.bufferSize = 512;

	}
	
	@Override
	protected void onAfterLoad() {
	}
	
	
	
	/**
	 * Holds a running sum and count for one shot or receiver ID; its mean is noiseSum/count.
	 */
	protected class NoiseAccumulator {
		
		public NoiseAccumulator(int key) {
			this.key = key;
		}
		
		public double noiseSum = 0;
		public int count = 0;
		public int key;
		public int index;
	}

	/**
	 * DC-based killing is enabled by this field, with killThreshold passed to flagDcTraces. It is
	 * switched off in run2 when the trace table has no Killed column.
	 */
	public boolean killTracesEnabled = false;
	public double killThreshold = 150;
	
	@Override
	public boolean run2(ProgressListener progress) {
		try {
			
			SpatialGrid shotGrid = new SpatialGrid();
			SpatialGrid receiverGrid = new SpatialGrid();

			EnsembleWorker_NoiseTrace ensembleWorker = new EnsembleWorker_NoiseTrace();
			// Window is clamped to 40..2000 ms and Threshold to 1..50. For example, a Window of 10
			// becomes 40, and a Threshold of 80 becomes 50.
			float windowInMs = Math.min(2000, Math.max(40, (float) parameters.getDouble("Window", 100.0)));
			float threshold = Math.min(50, Math.max(1, (float) parameters.getDouble("Threshold", 5.0)));
			boolean kill = parameters.getBoolean("Kill", false);
			ensembleWorker.setWindowLength(windowInMs);
			ensembleWorker.setCutOff(threshold);
			ensembleWorker.setKillNoisy(kill);
			ensembleWorker.setKillDc(false);
			
			
			RefractionProject project = RefractionProject.getInstance();
			PickDataStore dataSession = project.getPickStore().getTable();
			long traceCount = dataSession.getRowCount();
			
			boolean setKillBit = kill && dataSession.hasColumn("Killed");
			
			killTracesEnabled = killTracesEnabled && dataSession.hasColumn("Killed");

			// The value -9999 marks a table with no Killed column, and in that case the per-trace
			// writes below are skipped.
			int killedColumnIndex = -9999;
			if (dataSession.hasColumn("Killed")) {
				killedColumnIndex = dataSession.getColumnIndex("Killed");
			}
			
			
			
			
			DataSet ensemble = new DataSet();
			long numDcKilled = 0;
			EnsembleUtil util = new EnsembleUtil();
			
			
			
			long index = 0;
			while (!aborted && index < traceCount) {
				int numToRead = 1000;
				double progressPercent = 100.0 * index / traceCount;
				progress.setProgress(progressPercent);
				progress.setMessage(String.format("Trace %d of %d", index, traceCount));

				project.readTraces(ensemble, index, numToRead, true);

				
				ensembleWorker.process(ensemble);
				
				// Clearing dcFlagged here means only util.flagDcTraces, when enabled, decides
				// which traces count as DC kills in this chunk.
				for (int i = 0; i < ensemble.getTraceCount(); i++) {
					ensemble.getTrace(i).dcFlagged = false;
				}

				// Header column indices are looked up for each chunk from that chunk's header
				// schema.
				int shotIdColumnIndex = ensemble.getHeaderSchema()
						.getColumnIndex("Trace", "ShotID");
				int receiverIdColumnIndex = ensemble.getHeaderSchema()
						.getColumnIndex("Trace", "ReceiverID");
				int noiseLevelColumnIndex = ensemble.getHeaderSchema()
						.getColumnIndex("Trace", "NoiseLevel");
				int traceIndexColumnIndex = ensemble.getHeaderSchema()
						.getColumnIndex("Trace", "TraceIndex");

				if (killTracesEnabled) {
					util.flagDcTraces(ensemble, true, this.killThreshold);
				}

				for (int i = 0; i < ensemble.getTraceCount(); i++) {
					Trace trace = ensemble.getTrace(i);
					double noiseLevel = trace.getHeader().getDouble(noiseLevelColumnIndex);

					int shotId = trace.getHeader().getInt(shotIdColumnIndex);
					int receiverId = trace.getHeader().getInt(receiverIdColumnIndex);

					if (!shotGrid.contains(shotId)) {
						shotGrid.put(new NoiseAccumulator(shotId), shotId);
					}
					NoiseAccumulator shot = (NoiseAccumulator) shotGrid.get(shotId);
					shot.count++;
					shot.noiseSum += noiseLevel;

					if (!receiverGrid.contains(receiverId)) {
						receiverGrid.put(new NoiseAccumulator(receiverId),
								receiverId);
					}
					NoiseAccumulator receiver = (NoiseAccumulator) receiverGrid.get(receiverId);
					receiver.count++;
					receiver.noiseSum += noiseLevel;

					// When a Killed column exists, every processed trace gets its flag
					// overwritten. It becomes 1 for a noisy trace with Kill set or a DC-flagged
					// trace, and 0 otherwise, so earlier kills are cleared.
					boolean shouldBeKilled = false;
					if (setKillBit && trace.noisy) {
						shouldBeKilled = true;
					}
					if (killTracesEnabled && trace.dcFlagged) {
						shouldBeKilled = true;
						numDcKilled++;
					}

					// The row written is the trace's TraceIndex header value, not its position
					// within the chunk.
					int traceIndex = trace.getHeader().getInt(traceIndexColumnIndex);
					if (killedColumnIndex != -9999) {
						dataSession.setInt(traceIndex, killedColumnIndex, shouldBeKilled ? 1
								: 0);
					}

				}
				
				index += numToRead;
			}
			// The Killed writes are saved even after an abort, but an abort then returns true
			// without writing the shot or receiver averages.
			dataSession.save();

			if (aborted)
				return true;

			System.out.println("Num DC killed = " + numDcKilled);
			
			DataTable receiverTable = project.getReceiverTable();
			int receiverNoiseLevelColumnIndex = receiverTable.addColumn("NoiseLevel",
					DataType.Double);
			int receiverIdColumnIndex = receiverTable.getColumnIndex("ReceiverID");
			for (int i = 0; i < receiverTable.getRowCount(); i++) {
				int id = receiverTable.getInt(i, receiverIdColumnIndex);
				// A receiver with a noise sum of 30 over 4 traces gets 7.5. IDs with no traces
				// keep 0.
				float value = 0;
				if (receiverGrid.contains(id)) {
					NoiseAccumulator receiver = (NoiseAccumulator) receiverGrid.get(id);
					if (receiver.count >= 1) {
						value = (float) receiver.noiseSum / receiver.count;
					}
				}
				receiverTable.setFloat(i, receiverNoiseLevelColumnIndex, value);
			}
			// The column is added to the Receiver table in the geometry database before saveColumn
			// writes the values computed in memory.
			project.getGeometryDatabase().addColumn("Receiver",
					"NoiseLevel", DataType.Double);
			project.getGeometryDatabase()
					.saveColumn(receiverTable, "NoiseLevel");

			
			
			// Shot averages follow the same steps as receivers: the mean per ShotID, or 0 when no
			// traces were seen for that ID.
			DataTable shotTable = project.getShotTable();
			int shotNoiseLevelColumnIndex = shotTable.addColumn("NoiseLevel",
					DataType.Double);
			int shotIdColumnIndex = shotTable.getColumnIndex("ShotID");
			for (int i = 0; i < shotTable.getRowCount(); i++) {
				int id = shotTable.getInt(i, shotIdColumnIndex);
				float value = 0;
				if (shotGrid.contains(id)) {
					NoiseAccumulator shot = (NoiseAccumulator) shotGrid.get(id);
					if (shot.count >= 1) {
						value = (float) shot.noiseSum / shot.count;
					}
				}
				shotTable.setFloat(i, shotNoiseLevelColumnIndex, value);
			}
			project.getGeometryDatabase().addColumn("Shot", "NoiseLevel",
					DataType.Double);
			project.getGeometryDatabase()
					.saveColumn(shotTable, "NoiseLevel");

			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	

}
