/*
 * Writes a trace table the way the pre-stack imports do, reopens it through PickDataStore, then
 * loads one shot, picks it, saves it and reopens again. The test checks that imported columns keep
 * their values and types through the round trip, and that saved picks land on the right rows while
 * the other rows keep their unpicked value.
 */
package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;

import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trace table as the pre-stack imports write it and the project's pick store reopens it. */
class TraceTableStoreTest {

	@TempDir
	Path dir;

	@Test
	void columnsWrittenByTheImportAreSavedAndReopenedWithThePicks() throws Exception {
		// One shot of four traces, filled the way the import fills them.
		DataSet traces = new DataSet();
		int shot = traces.getHeader().addColumn("Trace", "ShotID", DataType.Int);
		for (int i = 0; i < 4; i++) traces.addTrace();
		// Every trace starts with FBP_User -9999, the value the reopened rows 0 and 1 must still
		// hold at the end.
		EnsembleUtil.fillInt(traces, "Trace", "FBP_User", 0, -9999, 0);
		// IndexInFile counts 10, 11, 12, 13, so row 3 reads back 13 and the column stays Long.
		EnsembleUtil.fillLong(traces, "Trace", "IndexInFile", 0, 10L, 1L);
		// Traces 0 and 1 belong to shot 7 and traces 2 and 3 to shot 8.
		for (int i = 0; i < 4; i++) traces.getTrace(i).getHeader().setValue(shot, i < 2 ? 7 : 8);

		String path = dir.resolve("TraceTable").toString();
		PickDataStore.TraceTable writer = new PickDataStore.TraceTable(path, "Trace", traces, 6);
		// write returns the number of traces written.
		assertEquals(4, writer.write(traces));
		writer.close((Logger) null);

		PickDataStore store = new PickDataStore(path);
		assertEquals(4, store.getSession().getRowCount());
		int index = store.getSession().getColumnIndex("IndexInFile");
		assertEquals(13, store.getSession().getInt(3, index));
		assertEquals(DataType.Long, store.getSession().getColumnType(index));

		// The picker loads shot 8, picks it and saves the picks.
		DataSet gather = new DataSet();
		// Loading ShotID from 8 to 8 takes just rows 2 and 3.
		store.loadTraces(gather, "ShotID", 8, 8);
		assertEquals(2, gather.getTraceCount());
		int pick = gather.getHeader().getColumnIndex("Trace", "FBP_User");
		for (int i = 0; i < 2; i++) gather.getTrace(i).getHeader().setDouble(pick, 100.5 + i);
		// The picks 100.5 and 101.5 are saved back. After reopening they appear on rows 2 and 3,
		// which shows the save maps gather traces back to their rows in the table.
		assertTrue(store.savePicks(gather, true));

		PickDataStore reopened = new PickDataStore(path);
		int fbp = reopened.getSession().getColumnIndex("FBP_User");
		assertEquals(-9999f, reopened.getFloat(0, fbp));
		assertEquals(-9999f, reopened.getFloat(1, fbp));
		assertEquals(100.5f, reopened.getFloat(2, fbp));
		assertEquals(101.5f, reopened.getFloat(3, fbp));
	}
}
