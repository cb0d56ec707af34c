/*
 * Builds a Window menu into a bare menu bar next to a tabbed frame, clicks its Job manager and
 * Batch process monitor items, and finds the panels in the frame's active tabs. Job manager
 * clicked twice must still give a single panel, whose Launch Test Job button writes a job file
 * into a new folder in the scratch directory. The monitor is moved to a free UDP port and must
 * list the job a status broadcaster announces to it.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchMonitorPanel;
import com.BrasaLin.Batch.BatchState;
import com.BrasaLin.Batch.StatusBroadcaster;
import com.BrasaLin.Job.JobManager;
import com.BrasaLin.Job.JobManagerPanel;
import com.BrasaLin.Job.JobRecord;
import com.BrasaLin.Job.JobState;
import com.BrasaLin.Windows.Stack.StackComparisonWidgetTest;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;

import java.awt.Component;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** Window > Job manager and Batch process monitor open their panels in a tab. */
class WindowMenuJobManagerTest {

	@Test
	void jobManagerItemOpensTheJobPanelInOneTab() throws Exception {
		TabbedAppFrame frame = new TabbedAppFrame() {
			@Override
			public void processEvent(Broadcaster.BroadcastEvent event, Object sender, Object data) { }
		};
		JMenuBar bar = new JMenuBar();
		// The menu is added to the bar passed in and is taken as its first menu.
		new WindowMenu(bar);
		JMenu menu = bar.getMenu(0);
		JMenuItem jobItem = null;
		for (Component c : menu.getMenuComponents())
			if (c instanceof JMenuItem && "Job manager".equals(((JMenuItem) c).getText())) jobItem = (JMenuItem) c;
		assertNotNull(jobItem);

		// Clicked twice: the second click must not add a second job panel.
		jobItem.doClick();
		jobItem.doClick();

		int panels = 0;
		JobManagerPanel panel = null;
		for (int i = 0; i < frame.activeTabs.getTabCount(); i++)
			if (frame.activeTabs.getComponentAt(i) instanceof JobManagerPanel) { panels++; panel = (JobManagerPanel) frame.activeTabs.getComponentAt(i); }
		assertEquals(1, panels);

		// "Launch Test Job" writes the test job's file in a new job folder of the scratch directory
		AppContext.getInstance().setHomeDirectory(Files.createTempDirectory("home").toString());
		((AbstractButton) StackComparisonWidgetTest.find(panel, c -> c instanceof AbstractButton b && "Launch Test Job".equals(b.getText()))).doClick();
		// Exactly one entry: the folder the button just made, whose test.dat must be in the
		// Created state.
		File[] jobs = new File(JobManager.getInstance().getScratchDirectory()).listFiles();
		assertEquals(1, jobs.length);
		assertEquals(JobState.Created, JobRecord.readJobFile(new File(jobs[0], "test.dat").getPath()).getState());
		frame.dispose();
	}

	@Test
	void batchMonitorItemListsTheJobsTheBatchProgramAnnounces() throws Exception {
		TabbedAppFrame frame = new TabbedAppFrame() {
			@Override
			public void processEvent(Broadcaster.BroadcastEvent event, Object sender, Object data) { }
		};
		JMenuBar bar = new JMenuBar();
		new WindowMenu(bar);
		for (Component c : bar.getMenu(0).getMenuComponents())
			if (c instanceof JMenuItem && "Batch process monitor".equals(((JMenuItem) c).getText())) ((JMenuItem) c).doClick();
		BatchMonitorPanel monitor = null;
		for (int i = 0; i < frame.activeTabs.getTabCount(); i++)
			if (frame.activeTabs.getComponentAt(i) instanceof BatchMonitorPanel) monitor = (BatchMonitorPanel) frame.activeTabs.getComponentAt(i);
		// the monitor listens on a free port instead of the batch program's own, which another run may hold
		monitor.close();
		int port;
		// A socket made with no port is bound to a free one; it is released when the try ends, so
		// the monitor can bind that port.
		try (DatagramSocket free = new DatagramSocket()) { port = free.getLocalPort(); }
		monitor.listenOnPort(port);
		// The broadcaster sends one RUNNING update at 40 with its text to the loopback address and
		// is closed on leaving the try.
		try (StatusBroadcaster job = new StatusBroadcaster("job1", "127.0.0.1", port)) {
			job.setDescription("Export SEG-Y");
			job.publish(BatchState.RUNNING, 40, "shot 2 of 5");
		}
		// The monitor's first component is taken as the scroll pane around its job table.
		JTable table = (JTable) ((JScrollPane) monitor.getComponent(0)).getViewport().getView();
		// The row arrives asynchronously, so the table is polled up to 50 times at 100 ms.
		for (int i = 0; i < 50 && table.getRowCount() == 0; i++) Thread.sleep(100);
		assertEquals(1, table.getRowCount());
		// The monitor is closed before the frame is disposed.
		monitor.close();
		frame.dispose();
	}
}
