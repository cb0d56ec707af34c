/*
 * Builds the tabbed application frame under each window-layout preference. In the MDI layout, the
 * Tile item must place two internal frames side by side. In the split layout, opening a job widget
 * already in the right pane must return that instance and leave only its tab enabled. processEvent
 * is overridden empty, so broadcasts reach neither frame, and each case removes the preference in
 * finally so that frames built later see no stored layout.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Action.ActionSequence_InternalWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;

import java.util.prefs.Preferences;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** In the MDI layout, windows open as internal frames and MDI > Tile sets them side by side; in the split layout a job reuses its window in either pane. */
class MdiLayoutTest {

	@Test
	void tileItemSetsTheOpenFramesSideBySide() throws Exception {
		// The layout preference is stored before the frame is built.
		Preferences.userRoot().putInt("WindowLayout", AppContext.LAYOUT_MDI);
		TabbedAppFrame frame = new TabbedAppFrame() {
			@Override
			public void processEvent(Broadcaster.BroadcastEvent event, Object sender, Object data) { }
		};
		try {
			frame.setSize(800, 600);
			frame.setVisible(true);
			frame.openWindow(new JPanel(), "First", "First");
			frame.openWindow(new JPanel(), "Second", "Second");
			// The menu's selection handler is called by hand, as opening the menu would call it,
			// before item 1 is read as Tile.
			frame.mdiMenu.menuSelected(null);
			assertEquals("Tile", frame.mdiMenu.getItem(1).getText());
			frame.mdiMenu.getItem(1).doClick();

			JInternalFrame[] frames = frame.desktop.getAllFrames();
			assertEquals(2, frames.length);
			int half = frame.desktop.getWidth() / 2;
			assertEquals(half, frames[0].getWidth());
			// Each frame is half the desktop wide and the two lie half a width apart, whichever of
			// them getAllFrames lists first.
			assertEquals(half, Math.abs(frames[0].getX() - frames[1].getX()));
		} finally {
			Preferences.userRoot().remove("WindowLayout");
			frame.dispose();
		}
	}

	@Test
	void jobWindowOpenInTheRightPaneIsReturnedAndTheOnlyTabEnabled() throws Exception {
		Preferences.userRoot().putInt("WindowLayout", AppContext.LAYOUT_SPLIT);
		TabbedAppFrame frame = new TabbedAppFrame() {
			@Override
			public void processEvent(Broadcaster.BroadcastEvent event, Object sender, Object data) { }
		};
		try {
			frame.leftTabs.addTab("Other", new JPanel());
			ActionSequence_InternalWidget job = new ActionSequence_InternalWidget();
			frame.rightTabs.addTab("Job", job);
			// openWidget is given the class name of a widget already in the right tabs and must
			// return that same instance, not a new one.
			assertSame(job, frame.openWidget(ActionSequence_InternalWidget.class.getName(), "Job", "Job"));
			assertTrue(frame.rightTabs.isEnabledAt(0));
			assertFalse(frame.leftTabs.isEnabledAt(0));
		} finally {
			Preferences.userRoot().remove("WindowLayout");
			frame.dispose();
		}
	}
}
