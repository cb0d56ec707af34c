/*
 * Exercises the refraction project frame on a line imported into a temporary home. It covers the
 * default tabs, saving them on close and restoring them at the next start, switching projects from
 * the menu, adding a second SEG-Y file, and copying the active window to the clipboard. Menu items
 * are found by menu text and item text and clicked as a user would click them. The project named
 * in the settings is the one the frame opens. Every frame a case makes is disposed in finally.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Refraction.AddSegyFilesDialog;
import com.BrasaLin.Windows.Refraction.ProjectSelectDialog;
import com.BrasaLin.Windows.Refraction.RefractionProjectFrame;
import com.BrasaLin.Windows.Stack.StackComparisonWidgetTest;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.DataTable;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project frame: its default tabs, saved on close and restored at the next start; its ScreenCapture menu. */
class ProjectFrameTabsTest {

	/**
	 * Tab titles of the active tab pane in order, the form every tab assert compares.
	 */
	static List<String> titles(TabbedAppFrame frame) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < frame.activeTabs.getTabCount(); i++) titles.add(frame.activeTabs.getTitleAt(i));
		return titles;
	}

	/**
	 * Searches only the menu's direct components and returns null if nothing matches, so a renamed
	 * item surfaces as a NullPointerException at its click.
	 */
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
		// Titles are read before anything is clicked, so the list holds only the tabs the frame
		// opened itself.
		List<String> opened = titles(frame);
		try {
			assertEquals(List.of("MultiMap", "Basemap", "Receiver", "Shot", "Trace", "System", "Batch"), opened);
			assertEquals(0, frame.activeTabs.getSelectedIndex());
			// Opens one more window, so the set that is saved differs from the defaults.
			item(frame, "Picking", "General shot/receiver stacks").doClick();
			// windowClosing is called directly, which must write tab.properties into the project
			// folder.
			frame.windowClosing(null);
		} finally {
			frame.dispose();
		}
		assertTrue(Files.isRegularFile(home.resolve("Line1.xtref/tab.properties")));

		// Built with the first argument true this time; the list below is the saved set, not the
		// defaults.
		RefractionProjectFrame restored = new RefractionProjectFrame(true, false);
		try {
			// the batch monitor is no WidgetDescriptor: not saved; the stacks window opened after it comes back under its own title
			assertEquals(List.of("MultiMap", "Basemap", "Receiver", "Shot", "Trace", "System", "General Shot/rec stacks"), titles(restored));
			assertEquals(0, restored.activeTabs.getSelectedIndex());
			item(restored, "Window", "Close all windows").doClick();
			// Close all windows leaves the System tab alone.
			assertEquals(List.of("System"), titles(restored));
		} finally {
			restored.dispose();
		}
	}

	@Test
	void tabsOfAProjectOpenedFromTheMenuAreSavedInThatProject(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		// Copies Line1's folder tree as Line2; walk yields each folder before its contents, so
		// every directory exists before the files in it are copied.
		try (java.util.stream.Stream<Path> files = Files.walk(home.resolve("Line1.xtref"))) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, home.resolve("Line2.xtref").resolve(home.resolve("Line1.xtref").relativize(file).toString()));
		}
		AppContext.getInstance().settings.put("ProjectName", "Line1");
		RefractionProjectFrame frame = new RefractionProjectFrame(false, false);
		// the user picks Line2 in the project selection dialog and opens it
		Thread user = new Thread(() -> {
			for (int wait = 0; wait < 200; wait++) {
				for (Window w : Window.getWindows())
					if (w instanceof ProjectSelectDialog && w.isShowing()) {
						// The table and the button are handled on the event thread, the thread
						// Swing components are meant to be used from.
						SwingUtilities.invokeLater(() -> {
							JTable table = (JTable) StackComparisonWidgetTest.find((Container) w, c -> c instanceof JTable);
							for (int row = 0; row < table.getRowCount(); row++)
								if ("Line2".equals(table.getValueAt(row, 0))) table.setRowSelectionInterval(row, row);
							((JButton) StackComparisonWidgetTest.find((Container) w, c -> c instanceof JButton && "Open selected project".equals(((JButton) c).getText()))).doClick();
						});
						return;
					}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		});
		// A daemon thread, so it cannot hold the JVM open if the dialog never shows.
		user.setDaemon(true);
		user.start();
		try {
			item(frame, "Project", "Open project").doClick();
			frame.windowClosing(null);
		} finally {
			frame.dispose();
		}
		// The frame switched to Line2 before it closed, so the tab file went into Line2's folder
		// and Line1 got none.
		assertEquals("Line2", RefractionProject.getInstance().getProjectName());
		assertTrue(Files.isRegularFile(home.resolve("Line2.xtref/tab.properties")));
		assertFalse(Files.exists(home.resolve("Line1.xtref/tab.properties")));
	}

	@Test
	void addSegyFilesItemAppendsTheTracesAndTheShotOfAnotherFile(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		AppContext.getInstance().settings.put("ProjectName", "Line1");
		// a second file: the three traces of shot 2, given FFID 3 and source x 3000
		byte[] line1 = Files.readAllBytes(home.resolve("line1.sgy"));
		// A 3600-byte head copied from line1, followed by the 3*280 bytes that start at
		// 3600+3*280, which the comment above calls the three traces of shot 2.
		ByteBuffer line2 = ByteBuffer.allocate(3600 + 3 * 280).put(line1, 0, 3600).put(line1, 3600 + 3 * 280, 3 * 280);
		// Writes 3 at byte 8 and 3000 at byte 72 of each 280-byte trace block: the FFID and source
		// x named above, in big-endian order, ByteBuffer's default.
		for (int trace = 0; trace < 3; trace++) line2.putInt(3600 + trace * 280 + 8, 3).putInt(3600 + trace * 280 + 72, 3000);
		Files.write(home.resolve("line2.sgy"), line2.array());
		// the files and the dictionary (the import's own) the user picks in the frame's selection dialog
		RefractionProjectFrame frame = new RefractionProjectFrame(false, false) {
			{
				// The instance initializer runs after the frame's own constructor and replaces the
				// selection dialog. The replacement confirms at once and returns the new file and
				// the dictionary that Line1's import saved.
				segyFileSelector = new AddSegyFilesDialog() {
					public void showDialog() { confirmed = true; }
					public String getDictionaryFile() { return home.resolve("Line1.xtref/ImportMap.dict").toString(); }
					public ArrayList<String> getSelectedFiles() { return new ArrayList<String>(List.of(home.resolve("line2.sgy").toString())); }
				};
			}
		};
		// Error count before the import; the same count afterwards means the import logged
		// nothing.
		int errors = ErrorLogger.getInstance().getRowCount();
		// Frames that exist now; any opened during the import are disposed afterwards.
		List<Frame> before = List.of(Frame.getFrames());
		try {
			// batchMode is set only around the click and reset in finally, so the cases after this
			// one run without it.
			AppContext.batchMode = true;
			item(frame, "Project", "Add SEG-Y files to existing project").doClick();
		} finally {
			AppContext.batchMode = false;
			for (Frame opened : Frame.getFrames()) if (!before.contains(opened)) opened.dispose();
			frame.dispose();
		}
		assertEquals(errors, ErrorLogger.getInstance().getRowCount());
		RefractionProject project = RefractionProject.getInstance();
		// Three shots and nine traces after a one-shot, three-trace file is added, so Line1 brings
		// two shots and six traces.
		assertEquals(3, project.getShotTable().getRowCount());
		assertEquals(9, project.getPickStore().getTraceCount());
		DataTable shots = project.getShotTable();
		// The new shot's id is taken from the third row of the shot table; the filter maps that id
		// to the row its easting and Killed flag are read from.
		int row = project.getShotFilter().getRow(shots.getInt(2, shots.getColumnIndex("ShotID")));
		// 3000 is the source x written into the new traces.
		assertEquals(3000.0, shots.getDouble(row, shots.getColumnIndex("InitialEasting")), 1e-9);
		assertFalse(shots.getBoolean(row, shots.getColumnIndex("Killed")));
	}

	@Test
	void activeWindowItemPutsTheWindowOnTheClipboard(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		AppContext.getInstance().settings.put("ProjectName", "Line1");
		RefractionProjectFrame frame = new RefractionProjectFrame(false, false);
		try {
			frame.setVisible(true);
			// The clipboard is given text first, so an image found later can only come from this
			// capture.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(""), null);
			// the clipboard copy alone: no save chooser is left open for the tests after this one
			item(frame, "ScreenCapture", "Ask if the image should be saved to disk").doClick();
			item(frame, "ScreenCapture", "Active window").doClick();
			// The image may land after the click returns, so the clipboard is polled up to 50
			// times at 100 ms.
			for (int i = 0; i < 50 && !Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor); i++)
				Thread.sleep(100);
			assertTrue(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));
		} finally {
			frame.dispose();
		}
	}
}
