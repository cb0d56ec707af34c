/*
 * Checks that the default shot map of SPSHeaderMapWidget rewrites the shot layout with header
 * offsets and stores the chosen elevation scalar in the project. Reopening the project with a new
 * SpsReader shows both values were persisted.
 */
package com.BrasaLin.Windows.Geometry;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.util.AppContext;
import com.BrasaLin.Windows.ASCII.ColumnTableModel;
import com.BrasaLin.grid.SpsReader;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** "SEG-Y map": the default shot map puts the SPS columns at their trace header bytes and is saved with the project, scalars included. */
class SPSHeaderMapWidgetTest {

	@Test
	void defaultShotMapIsStoredInTheProject() throws Exception {
		String home = Files.createTempDirectory("home").toString();
		AppContext.getInstance().setHomeDirectory(home);
		new File(home, "Swath03").mkdirs();
		SpsReader saved = new SpsReader("Swath03");
		saved.getAsciiTable(SpsReader.shotName).loadRecordColumnsA();
		saved.saveAsciiTables();

		SPSHeaderMapWidget widget = new SPSHeaderMapWidget(new SpsReader("Swath03"));
		// The scalar is chosen before the default map is applied, and its combo index is what ends
		// up stored as ElevScalar.
		widget.elevScalarCombo.setSelectedIndex(2);
		widget.defaultShotButton.doClick();

		SpsReader reopened = new SpsReader("Swath03");
		assertEquals(2, reopened.getProperties().getInt("ElevScalar", -1));
		ColumnTableModel shot = reopened.getAsciiTable(SpsReader.shotName);
		// The loop asserts only if LineNumber is present. The hasColumn check after it makes sure
		// the offset check actually ran.
		for (ColumnTableModel.ColumnDefinition column : shot.getColumns())
			if (column.name.equals("LineNumber")) assertEquals(181, column.offset);
		assertTrue(shot.hasColumn("LineNumber"));
	}
}
