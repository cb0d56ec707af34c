package com.BrasaLin.Windows.ApplicationFrames;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Job.JobManagerPanel;
import com.PecosCore.util.Broadcaster;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/** Window > Job manager opens the job manager panel in one reused tab. */
class WindowMenuJobManagerTest {

	@Test
	void jobManagerItemOpensTheJobPanelInOneTab() throws Exception {
		TabbedAppFrame frame = new TabbedAppFrame() {
			@Override
			public void processEvent(Broadcaster.BroadcastEvent event, Object sender, Object data) { }
		};
		JMenuBar bar = new JMenuBar();
		new WindowMenu(bar);
		JMenu menu = bar.getMenu(0);
		JMenuItem jobItem = null;
		for (Component c : menu.getMenuComponents())
			if (c instanceof JMenuItem && "Job manager".equals(((JMenuItem) c).getText())) jobItem = (JMenuItem) c;
		assertNotNull(jobItem);

		jobItem.doClick();
		jobItem.doClick();

		int panels = 0;
		for (int i = 0; i < frame.activeTabs.getTabCount(); i++)
			if (frame.activeTabs.getComponentAt(i) instanceof JobManagerPanel) panels++;
		assertEquals(1, panels);
		frame.dispose();
	}
}
