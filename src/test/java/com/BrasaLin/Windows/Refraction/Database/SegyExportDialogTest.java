/*
 * Exports Line1's SEG-Y with shot positions taken from the database, after moving one shot. The
 * test writes a mapping file into the home folder and sets a coordinate scalar on one trace. It
 * then checks bytes of the copy against the moved and unmoved positions.
 */
package com.BrasaLin.Windows.Refraction.Database;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Database > SEG-Y > Export database to SEG-Y headers: the project's SEG-Y files are copied with mapped header fields taken from the tables. */
class SegyExportDialogTest {

	@TempDir
	Path home;

	@Test
	void copiesTheSeismicWithTheMovedShotPositionInItsHeaders() throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		DataTable shots = project.getShotTable();
		int first = shots.getInt(0, shots.getColumnIndex("ShotID"));
		// The first shot moves 234 m east to 1234 and to a northing of 678.
		project.moveShot(first, shots.getDouble(0, shots.getColumnIndex("Easting")) + 234, 678);
		// the map the dialog reads from the home folder: source X and Y (bytes 73-76, 77-80) from Shot.Easting and Northing
		Files.write(home.resolve("SegyExportMap.txt"), List.of("2,4", "Shot,Easting,73,Int", "Shot,Northing,77,Int"));
		// Each trace is a 240-byte header plus 10 four-byte samples, 280 bytes in all.
		int traceBytes = 240 + 4 * 10;
		// the first shot's second trace gives its coordinates in hundredths (scalar -100 at bytes 71-72)
		try (java.io.RandomAccessFile segy = new java.io.RandomAccessFile(home.resolve("line1.sgy").toFile(), "rw")) {
			// Offset 70 of the second trace header is bytes 71–72. Writing −100 there makes that
			// trace store its coordinates in hundredths.
			segy.seek(3600 + traceBytes + 70);
			segy.writeShort(-100);
		}

		int errors = ErrorLogger.getInstance().getRowCount();
		SegyExportDialog dialog = new SegyExportDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		// The dialog reads the two mapping rows when it is built. display() then fills its row
		// widgets, and the second row shows Northing.
		assertEquals(2, dialog.mappings.size());
		dialog.display();
		Path out = Files.createDirectories(home.resolve("out"));
		dialog.outputDirWidget.setPath(out.toString());
		dialog.exportButton.doClick();
		assertEquals(errors, ErrorLogger.getInstance().getRowCount(), "the dialog opens and exports without errors");
		assertEquals("Northing", dialog.rowWidgets.get(1).columnCombo.getSelectedString());

		ByteBuffer copy = ByteBuffer.wrap(Files.readAllBytes(out.resolve("line1.sgy")));
		assertEquals(Files.size(home.resolve("line1.sgy")), copy.capacity());
		// Offset 72 is bytes 73–76 of the first trace, which hold 1234. The second trace, with its
		// scalar of −100, holds the same position as 123400.
		assertEquals(1234, copy.getInt(3600 + 72));
		assertEquals(123400, copy.getInt(3600 + traceBytes + 72), "the moved position in the trace's own scale");
		assertEquals(678, copy.getInt(3600 + 76));
		// The fourth trace belongs to the second shot, which keeps its easting of 2000.
		assertEquals(2000, copy.getInt(3600 + 3 * traceBytes + 72), "the second shot keeps its place");
		// Bytes 81–84 are not in the mapping, so the third trace keeps the value it had in the
		// input.
		assertEquals(300, copy.getInt(3600 + 2 * traceBytes + 80), "unmapped fields are copied as read");
	}
}
