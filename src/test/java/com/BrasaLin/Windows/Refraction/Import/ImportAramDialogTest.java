package com.BrasaLin.Windows.Refraction.Import;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.AppContext;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** "Launch import" on the ARAM dialog runs the import: the new project holds the file's shots, receivers and traces. */
class ImportAramDialogTest {

	@Test
	void launchImportsTheAramFileIntoANewProject(@TempDir Path home) throws Exception {
		AppContext.getInstance().setHomeDirectory(home.toString());
		// three shots on line 1 and eleven receivers on line 2, every shot recorded by every receiver
		Path aram = Files.writeString(home.resolve("survey.prj"), String.join("\n",
				"SXY 1 100 102 1 0 0 100 0 120",
				"RXY 2 200 210 1 0 10 500 10 120",
				"PATDEF 1", "PAT 2 200 210 1",
				"USEPAT 1", "SP 1 100 102 1", ""));
		// the user, once the modal dialog shows: a name, the file, then launch, which returns once the
		// import has run
		CountDownLatch launched = new CountDownLatch(1);
		Timer user = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof ImportAramDialog && w.isShowing()) {
					ImportAramDialog dialog = (ImportAramDialog) w;
					((Timer) e.getSource()).stop();
					dialog.projectName.setProjectName("Aram1");
					dialog.projectFile.setPath(aram.toString());
					dialog.launchButton.doClick();
					launched.countDown();
				}
		});
		user.start();
		new ImportAramDialog();
		assertTrue(launched.await(60, TimeUnit.SECONDS));

		ParamFile description = new ParamFile();
		assertTrue(description.load(home.resolve("Aram1/ProjectDescription.xml").toString()));
		assertEquals("ARAM", description.getString("Origin"));
		assertEquals(3, description.getInt("ShotCount"));
		assertEquals(11, description.getInt("ReceiverCount"));
		assertEquals(33, description.getInt("TraceCount"));
		assertTrue(new File(home.toFile(), "Aram1/Versions/Default/geometry.db").isFile());
	}
}
