/*
 * Runs the GLI time-shift worker over a two-trace gather built on the imported line. First it
 * writes a one-layer model of constant velocity into the project's model folder and makes it the
 * current model. The gather pairs the line's first shot with one receiver from the survey and with
 * a receiver ID the survey does not hold, so one trace can get a model time and the other cannot.
 * The test checks each trace's static shift and whether the worker passed.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.alignment.GliModel;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** "Apply GLI model time shifts" in a processing sequence, on the line's saved GLI model. */
class EnsembleWorker_GLITest {

	@Test
	void aTraceWithoutAModelTimeIsLeftUnshiftedAndTheEnsembleFails(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		// Corners at 0,0 and 2000,1000 with 100 m cells give the model grids an extent that spans
		// the line's stations.
		project.getGrid().setCellSize(100, 100);
		project.getGrid().addPoint(0, 0, 0);
		project.getGrid().addPoint(2000, 1000, 0);
		// a model of the top layer alone, at 1000 m/s
		String model = project.getModelRootPath() + "/gli1";
		new File(model).mkdirs();
		// An unfilled grid from the project serves as the elevation of the top layer; the velocity
		// grid below is filled with 1000.
		project.newGrid3D().save(model + "/model.elevation0");
		Grid3D velocity = project.newGrid3D();
		velocity.fill(1000);
		velocity.save(model + "/model.velocity0");
		GliModel gli = new GliModel();
		// The model is loaded by its folder name under the model root, so the files saved above
		// must exist before this call.
		gli.load("gli1");
		project.setCurrentModel(gli);

		// the first shot (1000 m) into the third receiver (300 m), and into a receiver the survey lacks
		DataTable shots = project.getShotTable(), receivers = project.getReceiverTable();
		DataSet gather = new DataSet();
		int shotKilled = gather.getHeader().addColumn("Shot", "Killed", DataType.Int);
		int shotId = gather.getHeader().addColumn("Shot", "ShotID", DataType.Int);
		int receiverKilled = gather.getHeader().addColumn("Receiver", "Killed", DataType.Int);
		int receiverId = gather.getHeader().addColumn("Receiver", "ReceiverID", DataType.Int);
		// Row 2 of the receiver table is the third receiver; 99999 is an ID meant to match no
		// receiver.
		for (int id : new int[] { receivers.getInt(2, receivers.getColumnIndex("ReceiverID")), 99999 }) {
			Trace trace = gather.addTrace();
			// Both killed flags are cleared so the worker treats each trace as live.
			trace.getHeader().setValue(shotKilled, 0);
			trace.getHeader().setValue(receiverKilled, 0);
			trace.getHeader().setValue(shotId, shots.getInt(0, shots.getColumnIndex("ShotID")));
			trace.getHeader().setValue(receiverId, id);
			trace.getData().setSamples(new float[10], 10);
			trace.getData().setSampleInterval(1f);
		}
		EnsembleWorker_GLI worker = new EnsembleWorker_GLI();
		EnsembleSource sequence = new EnsembleSource(EnsembleSource.RunMode.Processing);
		sequence.addWorker(worker);
		DataSet out = sequence.process(gather);

		// The asserted -700 is the 700 m between shot (1000 m) and receiver (300 m) at 1000 m/s,
		// taken as milliseconds and negated.
		assertEquals(-700, out.getTrace(0).getStatics().getShift(), 0.01);
		// The trace with the unknown receiver keeps a shift of exactly zero rather than any
		// partial value.
		assertEquals(0, out.getTrace(1).getStatics().getShift());
		// passed is false for this ensemble because one of its traces had no model time, even
		// though the other trace was shifted.
		assertFalse(worker.passed);
	}
}
