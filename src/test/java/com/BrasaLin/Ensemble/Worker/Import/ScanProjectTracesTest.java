/*
 * Imports a two-shot line in 2D and in 3D, gives each pick a bin (2D) or an inline with one
 * crossline (3D), taken from ReceiverID modulo 3, and checks that a bin-order scan returns all six
 * traces each time.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project scan in bin order reads every bin, the last one too. */
class ScanProjectTracesTest {

	/**
	 * Counts every trace the scan yields, summing gather sizes until hasNext is false. A bin left
	 * unread shows up as a total below six.
	 */
	static int tracesScannedByBin() throws Exception {
		EnsembleWorker_ScanProjectTraces worker = new EnsembleWorker_ScanProjectTraces();
		worker.setSortOrder(EnsembleWorker_ScanProjectTraces.SortOrder.Bin);
		assertTrue(worker.initialize());
		int traces = 0;
		while (worker.hasNext())
			traces += worker.next().getTraceCount();
		return traces;
	}

	@Test
	void binOrderReadsTheLastBinAndTheLastInlineAndCrossline(@TempDir Path home2D, @TempDir Path home3D) throws Exception {
		// two shots into channels 1 to 3: the bins are the channels
		PickDataSession picks = BatchTest.importLine(home2D).getPickStore().getSession();
		int bin = picks.addColumn("Bin2D", DataType.Int);
		for (long row = 0; row < picks.getRowCount(); row++)
			picks.setInt(row, bin, picks.getInt(row, picks.getColumnIndex("ReceiverID")) % 3);
		picks.flush();
		// Two shots by three channels makes six.
		assertEquals(6, tracesScannedByBin());

		// inlines are the channels, all on one crossline
		picks = BatchTest.importLine(home3D, "3D").getPickStore().getSession();
		int inline = picks.addColumn("Inline", DataType.Int), crossline = picks.addColumn("Crossline", DataType.Int);
		for (long row = 0; row < picks.getRowCount(); row++) {
			picks.setInt(row, inline, picks.getInt(row, picks.getColumnIndex("ReceiverID")) % 3);
			// Every trace shares crossline 5, so the inlines alone separate the gathers.
			picks.setInt(row, crossline, 5);
		}
		picks.flush();
		assertEquals(6, tracesScannedByBin());
	}
}
