/*
 * Builds a receiver-only snapshot folder with one small PNG per receiver, named by ReceiverID. It
 * then checks that the viewer starts at the first receiver, shows an empty ID after stepping past
 * the last frame, and returns to the first when the slider is set back to 0.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.DataTable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The snapshot scanner on a version folder that holds receiver images only, as the QC menu opens it. */
class Java2D_EnsembleSnapshotViewerWidgetTest {

	@Test
	void receiverFramesAreShownAndTheSliderStillWorksAfterSteppingPastTheEnd(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		File version = new File(project.getProjectPath(), "SnapshotVersions/Receivers");
		// mkdirs returning true shows the folder is new, so it holds only the images written
		// below.
		assertTrue(version.mkdirs());
		DataTable receivers = project.getReceiverTable();
		int idColumn = receivers.getColumnIndex("ReceiverID");
		for (int row = 0; row < receivers.getRowCount(); row++)
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(version, "Rec_" + receivers.getInt(row, idColumn) + ".png"));

		Java2D_EnsembleSnapshotViewerWidget viewer = new Java2D_EnsembleSnapshotViewerWidget();
		// The scan timer is stopped right after construction, so only the clicks and the slider
		// below change the frame being shown.
		viewer.scanTimer.stop();
		assertEquals(Integer.toString(receivers.getInt(0, idColumn)), viewer.shotIdField.getText());
		// One click per receiver moves one step past the last frame, since the viewer starts on
		// the first.
		for (int row = 0; row < receivers.getRowCount(); row++)
			viewer.moveRightButton.doClick();
		assertEquals("", viewer.shotIdField.getText());
		viewer.frameSlider.setValue(0);
		assertEquals(Integer.toString(receivers.getInt(0, idColumn)), viewer.shotIdField.getText());
	}
}
