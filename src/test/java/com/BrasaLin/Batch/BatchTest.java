package com.BrasaLin.Batch;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;
import com.BrasaLin.Action.TaskMonitor;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.vns.ModelGrid;

import java.awt.Window;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The batch program as the TomoVNS window starts it: the launch, and the VNS processor behind the licence check. */
public class BatchTest {

	@Test
	void launcherWritesTheParametersAndTheBatchProgramStopsAtTheLicenceCheck() throws Exception {
		Path exe = Files.createTempDirectory("batchExe");
		ParamFile params = new ParamFile();
		params.setString(BatchConstants.PROCESSOR_KEY, "VNS-Tomography");
		// the launcher's "Batch job started" message is closed as a user would
		Timer closer = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing()) w.dispose();
		});
		closer.start();
		Process child = BatchLauncher.launch(exe.toString(), params, 1);
		assertTrue(child.waitFor(120, TimeUnit.SECONDS));
		closer.stop();
		assertEquals(2, child.exitValue());

		ParamFile written = new ParamFile();
		assertTrue(written.load(exe.resolve("BatchParameters").toString()));
		assertEquals("VNS-Tomography", written.getString(BatchConstants.PROCESSOR_KEY, ""));
		assertEquals(BatchConstants.DEFAULT_PORT, written.getInt(BatchConstants.STATUS_PORT_KEY, 0));
		// the address left out is the build's setting, this machine
		assertEquals("127.0.0.1", written.getString(BatchConstants.BROADCAST_ADDRESS_KEY, ""));
		assertFalse(written.getString(BatchConstants.JOB_ID_KEY, "").isEmpty());
		String log = Files.readString(exe.resolve("BatchLogFiles/batch_1.txt"));
		assertTrue(log.contains("mac_address_ok = false"), log);
	}

	/** Two shots into three receivers on flat ground, imported from SEG-Y as project "Line1"; picks are those of a 2000 m/s ground. */
	public static RefractionProject importLine(Path home) throws Exception {
		return importLine(home, "2D");
	}

	public static RefractionProject importLine(Path home, String dimension) throws Exception {
		AppContext.getInstance().setHomeDirectory(home.toString());
		String segy = home.resolve("line1.sgy").toString();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(segy))) {
			out.write(new byte[3200]);
			byte[] binary = new byte[400];
			binary[17] = (byte) 0xE8; binary[16] = 0x03;	// sample interval 1000 us
			binary[21] = 10;								// 10 samples
			binary[25] = 5;									// IEEE floats
			out.write(binary);
			for (int shot = 1; shot <= 2; shot++)
				for (int channel = 1; channel <= 3; channel++) {
					ByteBuffer b = ByteBuffer.allocate(240);
					b.putInt(8, shot);
					b.putInt(12, channel);
					b.putInt(72, 1000 * shot);
					b.putInt(76, 500);
					b.putInt(80, 100 * channel);
					b.putInt(84, 500);
					b.putShort(114, (short) 10);
					b.putShort(116, (short) 1000);
					out.write(b.array());
					out.write(new byte[40]);
				}
		}
		PreStackDictionary dictionary = new PreStackDictionary();
		dictionary.addField("Shot", "PointNumber", DataType.Int, DataType.Int, 8, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Trace", "Channel", DataType.Int, DataType.Int, 12, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Receiver", "PointNumber", DataType.Int, DataType.Int, 12, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Shot", "Easting", DataType.Int, DataType.Double, 72, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Shot", "Northing", DataType.Int, DataType.Double, 76, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Receiver", "Easting", DataType.Int, DataType.Double, 80, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Receiver", "Northing", DataType.Int, DataType.Double, 84, PreStackDictionary.Modification.None, 1);
		Action_ImportPreStackSegy importer = new Action_ImportPreStackSegy();
		importer.presetDictionary = dictionary;
		importer.parameters.setString("Units", "Meters");
		importer.parameters.setString("Dimension", dimension);
		importer.parameters.setString("ProjectName", "Line1");
		importer.parameters.setString("ParentPath", home.toString());
		importer.parameters.setList("FileList", new ArrayList<String>(List.of(segy)));
		assertTrue(importer.run2(new TaskMonitor()), importer.name);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");

		DataTable shots = project.getShotTable(), receivers = project.getReceiverTable();
		PickDataSession picks = project.getPickStore().getSession();
		for (long row = 0; row < picks.getRowCount(); row++) {
			int s = project.getShotFilter().getRow(picks.getInt(row, picks.getColumnIndex("ShotID")));
			int r = project.getReceiverFilter().getRow(picks.getInt(row, picks.getColumnIndex("ReceiverID")));
			double offset = shots.getDouble(s, shots.getColumnIndex("Easting")) - receivers.getDouble(r, receivers.getColumnIndex("Easting"));
			picks.setFloat(row, picks.getColumnIndex("FBP_User"), (float) (offset / 2.0));
		}
		picks.flush();
		return project;
	}

	@Test
	void vnsProcessorWritesTheOutputModelAndBroadcastsItsProgress(@TempDir Path home) throws Exception {
		RefractionProject project = importLine(home);
		// a linear starting model, as the Create model dialog builds it
		ModelGrid start = new ModelGrid(0, 50, ModelGrid.createNodeSpacing(200, 10, 50), true, false, 1500);
		start.initialize();
		start.setLinearVelocity(1500, 3000);
		start.buildModel();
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
			params.setString("m_txtMaxOffset", "5000");
			params.setBoolean("m_chkUseNewInterpolation", true);
			params.setString("m_pickVersionCombo", "FBP_User");
			try (StatusBroadcaster broadcaster = new StatusBroadcaster("vns-test",
					System.getProperty(BatchConstants.BROADCAST_ADDRESS_KEY), listener.getPort())) {
				assertTrue(BatchMain.run(params, new BroadcasterListener(broadcaster)));
			}
			Thread.sleep(500);
		}
		// the update saved its residuals with the output model; the start model keeps none
		ModelGrid output = new ModelGrid("start-update");
		assertEquals(2, output.shotResiduals.size());
		assertEquals(3, output.receiverResiduals.size());
		assertEquals(0, new ModelGrid("start").shotResiduals.size());
		assertTrue(received.stream().anyMatch(s -> s.getState() == BatchState.RUNNING && s.getJobId().equals("vns-test")));

		ParamFile unknown = new ParamFile();
		unknown.setString("batch.processor", "BatchPickerTrainer");
		assertThrows(Exception.class, () -> BatchMain.run(unknown, null));
	}

	@Test
	void monitorWindowListensOnItsPortAndShowsEachJobsDescription() throws Exception {
		int port;
		try (java.net.DatagramSocket free = new java.net.DatagramSocket(0)) { port = free.getLocalPort(); }
		BatchMonitorPanel.openMonitorWindow(port);
		SwingUtilities.invokeAndWait(() -> { });
		JFrame frame = null;
		for (Window w : Window.getWindows())
			if (w instanceof JFrame && ((JFrame) w).getTitle().contains("udp:" + port)) frame = (JFrame) w;
		BatchMonitorPanel panel = (BatchMonitorPanel) frame.getContentPane().getComponent(0);
		JTable table = (JTable) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
		try (StatusBroadcaster broadcaster = new StatusBroadcaster("job-1", System.getProperty(BatchConstants.BROADCAST_ADDRESS_KEY), port)) {
			broadcaster.setDescription("VNS update");
			broadcaster.publish(BatchState.RUNNING, 0.5, "iteration 1");
			broadcaster.publish(BatchState.RUNNING, 0.75, "iteration 2");
			for (int i = 0; i < 50 && table.getRowCount() == 0; i++) Thread.sleep(100);
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertEquals(1, table.getRowCount());
		assertEquals("VNS update", table.getValueAt(0, 0));
		assertEquals("iteration 2", table.getValueAt(0, 4));
		panel.close();
		frame.dispose();
	}
}
