/*
 * Fills the "Create new SPS schema" dialog with a name, three SPS files and a format revision,
 * then presses create. The test checks the written project description, the stored relation file
 * path and the column layouts of the chosen revision, all read back through a new SpsReader.
 */
package com.BrasaLin.Windows.Geometry;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.util.AppContext;
import com.BrasaLin.Windows.ASCII.ColumnTableModel;
import com.BrasaLin.grid.SpsReader;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** "Create new SPS schema": the dialog writes a geometry project with the SPS files and the column layouts of the chosen revision. */
class SpsProjectDialogTest {

	@Test
	void createWritesTheProjectWithTheRevisionLayouts() throws Exception {
		String home = Files.createTempDirectory("home").toString();
		AppContext.getInstance().setHomeDirectory(home);
		File sps = new File(home, "swath.sps"), rps = new File(home, "swath.rps"), xps = new File(home, "swath.xps");
		for (File f : new File[] { sps, rps, xps }) Files.writeString(f.toPath(), "H00 SPS\n");

		SpsProjectDialog[] created = new SpsProjectDialog[1];
		// the dialog lays itself out on the event thread: fill it there too
		SwingUtilities.invokeAndWait(() -> {
			SpsProjectDialog dialog = created[0] = new SpsProjectDialog(null);
			dialog.projectNameWidget.setProjectName("Swath01");
			dialog.sourceFileChooser.textField.setText(sps.getPath());
			dialog.receiverFileChooser.textField.setText(rps.getPath());
			dialog.relationalFileChooser.textField.setText(xps.getPath());
			// Index 1 picks the revision whose shot layout puts LineNumber second, ending at byte
			// 11.
			dialog.versionPanel.setSelectedIndex(1);
			// validateInputs runs on the filled fields before the click. The created flag on the
			// dialog shows that the inputs were accepted.
			dialog.validateInputs();
			dialog.createButton.doClick();
		});
		SpsProjectDialog dialog = created[0];

		assertTrue(dialog.confirmed);
		assertTrue(new File(home, "Swath01/ProjectDescription.xml").isFile());
		SpsReader reader = new SpsReader("Swath01");
		assertEquals(xps.getPath(), reader.getAsciiFile(SpsReader.relationName));
		// Column index 1 of the shot layout is LineNumber. Its last byte, 11, matches the 2–11
		// range used by the record helper in the export test.
		ColumnTableModel.ColumnDefinition line = reader.getAsciiTable(SpsReader.shotName).getColumns().get(1);
		assertEquals("LineNumber", line.name);
		assertEquals(11, line.lastByte);
		assertTrue(reader.getAsciiTable(SpsReader.relationName).hasColumn("FromChannel"));
	}
}
