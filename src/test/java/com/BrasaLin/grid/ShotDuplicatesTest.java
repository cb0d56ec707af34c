/*
 * Checks ShotDuplicates on small SPS shot and relation tables. It lists shots whose line, point
 * and index repeat across files, and it groups relation records by FFID with the shot row they
 * match. A second test shows that the shot table having LineNumber while the relation table lacks
 * ShotLineNumber stops loading and sets an error message.
 */
package com.BrasaLin.grid;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.collections.SpatialGrid;

import org.junit.jupiter.api.Test;

/** SPS shots indexed by line, point and point index, and relation records matched to them. */
class ShotDuplicatesTest {

	@Test
	void repeatedStationsAreListedAndRelationRecordsFindTheirShot() {
		DataTable shots = new MemoryDataTable();
		for (String c : new String[] {"LineNumber", "PointNumber", "PointIndex", "FileID", "LineNumberInFile"})
			shots.addColumn(c, DataType.Int);
		// Columns: line, point, index, file ID and line in file. Rows 0 and 2 share (10, 101, 1)
		// in files 1 and 2, which is the only repeat.
		int[][] rows = {{10, 101, 1, 1, 5}, {10, 101, 2, 1, 6}, {10, 101, 1, 2, 9}, {11, 101, 1, 2, 10}};
		for (int[] r : rows) {
			int row = shots.addRow();
			for (int c = 0; c < r.length; c++) shots.setInt(row, c, r[c]);
		}
		DataTable relations = new MemoryDataTable();
		for (String c : new String[] {"FFID", "ShotLineNumber", "ShotPointNumber", "ShotPointIndex"})
			relations.addColumn(c, DataType.Int);
		int[][] links = {{7, 11, 101, 1}, {8, 10, 101, 2}, {9, 12, 101, 1}};
		for (int[] r : links) {
			int row = relations.addRow();
			for (int c = 0; c < r.length; c++) relations.setInt(row, c, r[c]);
		}
		SpatialGrid<String> files = new SpatialGrid<String>();
		// The file names are keyed by the FileID column of the shot rows.
		files.put("a.s01", 1);
		files.put("b.s01", 2);

		ShotDuplicates duplicates = new ShotDuplicates(shots, relations, files);
		assertTrue(duplicates.isLoaded());
		DataTable listed = duplicates.getDuplicatesTable();
		assertEquals(1, listed.getRowCount());
		assertEquals("b.s01", listed.getString(0, listed.getColumnIndex("File 1")));
		assertEquals("a.s01", listed.getString(0, listed.getColumnIndex("File 2")));
		assertEquals(5, listed.getInt(0, listed.getColumnIndex("Line 2")));

		SpatialGrid<ShotDuplicates.FfidGroup> groups = duplicates.getFfidGroups();
		assertEquals(3, groups.size());
		assertEquals(3, groups.get(7).matchIndex);
		assertEquals(1, groups.get(8).matchIndex);
		assertTrue(groups.get(9).indexes.isEmpty());
	}

	@Test
	void shotLineNumbersWithoutRelationLineNumbersAreRefused() {
		DataTable shots = new MemoryDataTable();
		shots.addColumn("LineNumber", DataType.Int);
		shots.addColumn("PointNumber", DataType.Int);
		DataTable relations = new MemoryDataTable();
		relations.addColumn("FFID", DataType.Int);
		relations.addColumn("ShotPointNumber", DataType.Int);

		ShotDuplicates duplicates = new ShotDuplicates(shots, relations, new SpatialGrid<String>());
		assertFalse(duplicates.isLoaded());
		assertEquals("Shot has LineNumber, therefore Relation must have ShotLineNumber", duplicates.getErrorMessage());
	}
}
