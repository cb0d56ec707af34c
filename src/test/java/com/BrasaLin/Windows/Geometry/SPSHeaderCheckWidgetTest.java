/*
 * Saves a project in which only the shot and relation layouts are defined. "Recheck" in
 * SPSHeaderCheckWidget must then mark each required column Ok or Undefined, and the per-record
 * validation must pass for shots but fail for receivers.
 */
package com.BrasaLin.Windows.Geometry;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.util.AppContext;
import com.BrasaLin.grid.SpsReader;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** "Header QC": the SPS layouts saved with a project are checked for the columns the shot, receiver and relation records need. */
class SPSHeaderCheckWidgetTest {

	@Test
	void recheckMarksDefinedAndUndefinedColumns() throws Exception {
		String home = Files.createTempDirectory("home").toString();
		AppContext.getInstance().setHomeDirectory(home);
		new File(home, "Swath02").mkdirs();
		SpsReader saved = new SpsReader("Swath02");
		saved.getAsciiTable(SpsReader.shotName).loadRecordColumnsA();
		saved.getAsciiTable(SpsReader.relationName).loadLongFfidColumns();
		saved.saveAsciiTables();

		// A fresh SpsReader makes the widget see only what saveAsciiTables wrote to disk.
		SPSHeaderCheckWidget widget = new SPSHeaderCheckWidget(new SpsReader("Swath02"));
		widget.recheckButton.doClick();

		assertEquals("Ok", widget.findRow("Shot", "PointIndex").statusLabel.getText());
		assertEquals("Ok", widget.findRow("Relation", "FFID").statusLabel.getText());
		// No receiver layout was saved, so its required columns are Undefined and
		// validateReceiverRows fails.
		assertEquals("Undefined", widget.findRow("Receiver", "PointNumber").statusLabel.getText());
		assertTrue(widget.validateShotRows());
		assertFalse(widget.validateReceiverRows());
	}
}
