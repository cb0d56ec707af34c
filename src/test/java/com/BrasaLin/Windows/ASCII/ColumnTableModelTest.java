/*
 * Defines four fixed-width columns and parses two formatted lines into a memory table. It checks
 * the typed values and the default given to blank or missing fields, then the CSV and text
 * exports.
 */
package com.BrasaLin.Windows.ASCII;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fixed-column ASCII lines read into a typed table, as the ASCII import reads them, then exported. */
class ColumnTableModelTest {

	@TempDir
	Path dir;

	@Test
	void fieldsLandInTypedColumnsAndExportAsCsvAndText() throws Exception {
		ColumnTableModel model = new ColumnTableModel();
		// Positions are 1-based and inclusive: 1 to 5 is five characters, matching %5d below. In
		// the same way, 6 to 15 matches %10.1f, 16 to 35 matches %20d, and 36 to 45 matches %-10s.
		model.addSimpleColumn(DataType.Int, "Station", 1, 5);
		model.addSimpleColumn(DataType.Double, "Elevation", 6, 15);
		// 9007199254740993 is 2^53+1, which a double cannot hold, so reading it back exactly shows
		// the Long column never passes through a double.
		model.addSimpleColumn(DataType.Long, "TraceID", 16, 35);
		model.addSimpleColumn(DataType.Text, "Name", 36, 45);
		DataTable table = new MemoryDataTable();
		assertTrue(model.validateColumns(table));
		model.extractValues(table, String.format("%5d%10.1f%20d%-10s", 101, 1234.5, 9007199254740993L, "O'Neil, Al"));
		// The second line has a blank elevation and ends after the trace id, so its Name field is
		// missing altogether.
		model.extractValues(table, String.format("%5d%10s%20d", 102, "", 9007199254740994L));

		assertEquals(101, table.getInt(0, 0));
		assertEquals(1234.5, table.getDouble(0, 1), 0);
		assertEquals(9007199254740993L, table.getLong(0, 2));
		assertEquals("O'Neil, Al", table.getString(0, 3));
		// blank and missing fields take the default, also in the Text column
		assertEquals(-999999.0, table.getDouble(1, 1), 0);
		assertEquals("-999999", table.getString(1, 3));

		Path csv = dir.resolve("out.csv");
		table.exportCsv(csv.toString());
		List<String> lines = Files.readAllLines(csv);
		assertEquals("Station,Elevation,TraceID,Name", lines.get(0));
		// The comma in the name makes the CSV export quote that field; the apostrophe is written
		// as it is.
		assertEquals("101,1234.5,9007199254740993,\"O'Neil, Al\"", lines.get(1));

		Path text = dir.resolve("out.txt");
		table.exportText(text.toString());
		lines = Files.readAllLines(text);
		// A header line and two rows; equal line lengths show that the text export pads the
		// columns to one width.
		assertEquals(3, lines.size());
		assertEquals(lines.get(0).length(), lines.get(1).length());
		assertTrue(lines.get(2).endsWith("-999999"), lines.get(2));
	}
}
