/*
 * Adds columns to a SQLite table while a broadcast listener is registered, and counts the events
 * it gets. Depth_1 is added, then depth_1, which differs only in case, must not be announced
 * again. The listener is removed before Depth_2 is added, so that addition changes the table but
 * is not seen. Exactly one ColumnsModified event is expected.
 */
package com.BrasaLin.database;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.Broadcaster;

import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A column added to a project table is announced to the open windows once; one already there is not. */
class ColumnsModifiedBroadcastTest {

	@TempDir
	Path dir;

	@Test
	void addedColumnIsAnnouncedOnceToEveryListener() throws Exception {
		Database db = DatabaseHelper.open("SQLITE", false, dir.resolve("geometry.db").toString());
		DataTable shots = new MemoryDataTable();
		shots.setName("Shot");
		shots.addColumn("ShotID", DataType.Int);
		db.createTable(shots);

		ArrayList<Broadcaster.BroadcastEvent> events = new ArrayList<Broadcaster.BroadcastEvent>();
		Broadcaster.BroadcastListener listener = (event, source, data) -> events.add(event);
		Broadcaster.getInstance().addListener(listener);
		try {
			db.addColumnIfMissing("Shot", "Depth_1", DataType.Double);
			// Only one event is expected in total, so this call, differing only in letter case,
			// announces nothing.
			db.addColumnIfMissing("Shot", "depth_1", DataType.Double);
		} finally {
			// Removing the listener in finally keeps it off the shared Broadcaster even when an
			// addition throws.
			Broadcaster.removeListener(listener);
		}
		db.addColumnIfMissing("Shot", "Depth_2", DataType.Double);

		assertEquals(1, events.size());
		assertEquals(Broadcaster.BroadcastEvent.ColumnsModified, events.get(0));
		assertTrue(db.getColumnNames("Shot").contains("Depth_2"));
	}
}
