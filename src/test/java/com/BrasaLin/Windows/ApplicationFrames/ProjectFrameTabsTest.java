package com.BrasaLin.Windows.ApplicationFrames;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Refraction.RefractionProjectFrame;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.util.AppContext;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project frame: its default tabs, saved on close and restored at the next start; its ScreenCapture menu. */
class ProjectFrameTabsTest {

	static List<String> titles(TabbedAppFrame frame) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < frame.activeTabs.getTabCount(); i++) titles.add(frame.activeTabs.getTitleAt(i));
		return titles;
	}

	static JMenuItem item(RefractionProjectFrame frame, String menu, String text) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
			if (menu.equals(frame.getJMenuBar().getMenu(i).getText()))
				for (java.awt.Component c : frame.getJMenuBar().getMenu(i).getMenuComponents())
					if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
		return null;
	}

	@Test
	void opensTheDefaultTabsRestoresTheSavedOnesAndClosesAllButTheSystemTab(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		AppContext.getInstance().settings.put("ProjectName", "Line1");
		RefractionProjectFrame frame = new RefractionProjectFrame(false, false);
		List<String> opened = titles(frame);
		try {
			assertEquals(List.of("MultiMap", "Basemap", "Receiver", "Shot", "Trace", "System", "Batch"), opened);
			assertEquals(0, frame.activeTabs.getSelectedIndex());
			frame.windowClosing(null);
		} finally {
			frame.dispose();
		}
		assertTrue(Files.isRegularFile(home.resolve("Line1.xtref/tab.properties")));

		RefractionProjectFrame restored = new RefractionProjectFrame(true, false);
		try {
			assertEquals(opened.subList(0, 6), titles(restored));	// the batch monitor is no WidgetDescriptor: not saved
			assertEquals(0, restored.activeTabs.getSelectedIndex());
			item(restored, "Window", "Close all windows").doClick();
			assertEquals(List.of("System"), titles(restored));
		} finally {
			restored.dispose();
		}
	}

	@Test
	void activeWindowItemPutsTheWindowOnTheClipboard(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		AppContext.getInstance().settings.put("ProjectName", "Line1");
		RefractionProjectFrame frame = new RefractionProjectFrame(false, false);
		try {
			frame.setVisible(true);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(""), null);
			item(frame, "ScreenCapture", "Active window").doClick();
			for (int i = 0; i < 50 && !Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor); i++)
				Thread.sleep(100);
			assertTrue(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));
		} finally {
			frame.dispose();
		}
	}
}
