/*
 * Points the application context at a home folder that does not exist yet and initializes it. It
 * then checks the reported paths, the folders created under the home, and the job manager's
 * scratch path.
 */
package com.BrasaLin.Job;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.util.AppContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The home directory chosen in the launcher holds the projects and the folders the jobs use. */
class ScratchDirectoryTest {

	@Test
	void chosenHomeGetsItsFoldersAndJobsUseItsScratchFolder() throws Exception {
		// The Statics subfolder is never created here, so initialization has to make it along with
		// Jobs, Scratch and options.
		String home = Files.createTempDirectory("home").toString() + File.separator + "Statics";
		AppContext.getInstance().setHomeDirectory(home);
		// The home is set before initialize, which creates the folders under it.
		AppContext.initialize();

		assertEquals(home, AppContext.getInstance().getHomeDirectory());
		assertEquals(home, AppContext.getDefaultPath());
		for (String folder : new String[] { "Jobs", "Scratch", "options" })
			assertTrue(new File(home, folder).isDirectory(), folder);
		assertEquals(home + File.separator + JobManager.SCRATCH_FOLDER, JobManager.getInstance().getScratchDirectory());
	}
}
