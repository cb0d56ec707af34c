package com.BrasaLin.Batch;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.ParamFile;
import com.BrasaLin.Echos.EchosTest;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.vns.ModelGrid;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

import org.junit.jupiter.api.Test;

/** The batch program as the TomoVNS window starts it: the launch, and the VNS processor behind the licence check. */
class BatchTest {

	@Test
	void launcherWritesTheParametersAndTheBatchProgramStopsAtTheLicenceCheck() throws Exception {
		Path exe = Files.createTempDirectory("batchExe");
		ParamFile params = new ParamFile();
		params.setString(BatchConstants.PROCESSOR_KEY, "VNS-Tomography");
		params.setString(BatchConstants.BROADCAST_ADDRESS_KEY, System.getProperty(BatchConstants.BROADCAST_ADDRESS_KEY));
		// the launcher's "Batch job started" message is closed as a user would
		Timer closer = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing()) w.dispose();
		});
		closer.start();
		Process child = BatchLauncher.launch2(exe.toString(), params, 1);
		assertTrue(child.waitFor(120, TimeUnit.SECONDS));
		closer.stop();
		assertEquals(2, child.exitValue());

		ParamFile written = new ParamFile();
		assertTrue(written.load(exe.resolve("BatchParameters").toString()));
		assertEquals("VNS-Tomography", written.getString(BatchConstants.PROCESSOR_KEY, ""));
		assertEquals(BatchConstants.DEFAULT_PORT, written.getInt(BatchConstants.STATUS_PORT_KEY, 0));
		assertFalse(written.getString(BatchConstants.JOB_ID_KEY, "").isEmpty());
		String log = Files.readString(exe.resolve("BatchLogFiles/batch_1.txt"));
		assertTrue(log.contains("mac_address_ok = false"), log);
	}

	@Test
	void vnsProcessorWritesTheOutputModelAndBroadcastsItsProgress() throws Exception {
		RefractionProject project = RefractionProject.getInstance();
		project.load(EchosTest.importProject("ForVns"), false);
		// a linear starting model, as the Create model dialog builds it
		ModelGrid start = new ModelGrid(0, 50, ModelGrid.createNodeSpacing(200, 10, 50), true, false, 1500);
		start.initialize();
		start.setDepthVelocities(1500, 3000);
		start.buildModel();
		start.setFinalized(true);
		start.setName("start");
		start.save("start");

		List<BatchStatus> received = new CopyOnWriteArrayList<BatchStatus>();
		try (StatusListener listener = new StatusListener(0, received::add)) {
			ParamFile params = new ParamFile();
			params.setString("vns", "start");
			params.setString("project", project.getProjectName());
			params.setString("version", project.getCurrentVersionName());
			params.setString("batch.processor", "VNS-Tomography");
			params.setString("OutputModel", "start-update");
			params.setString("m_txtNumIter", "2");
			params.setString("m_pickVersionCombo", "FBP_User");
			try (StatusBroadcaster broadcaster = new StatusBroadcaster("vns-test",
					System.getProperty(BatchConstants.BROADCAST_ADDRESS_KEY), listener.getPort())) {
				assertTrue(BatchMain.run(params, new BroadcasterListener(broadcaster)));
			}
			Thread.sleep(500);
		}
		assertTrue(new File(project.getModelRootPath(), "start-update").exists());
		assertTrue(received.stream().anyMatch(s -> s.getState() == BatchState.RUNNING && s.getJobId().equals("vns-test")));

		ParamFile unknown = new ParamFile();
		unknown.setString("batch.processor", "BatchPickerTrainer");
		assertThrows(Exception.class, () -> BatchMain.run(unknown, null));
	}
}
