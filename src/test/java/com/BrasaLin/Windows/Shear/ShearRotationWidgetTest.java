package com.BrasaLin.Windows.Shear;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Windows.ApplicationFrames.TabbedAppFrame;
import com.BrasaLin.Windows.Shear2.ShearMenu;
import com.PecosCore.util.Broadcaster;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P-SV > Shear rotation display: the rotation window, which keeps the geophone angles for the next time, and its P-SV export. */
class ShearRotationWidgetTest {

	@Test
	void rotationItemOpensTheWindowWhichKeepsTheGeophoneAngles(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		var frame = new TabbedAppFrame() {
			@Override
			public void processEvent(Broadcaster.BroadcastEvent event, Object sender, Object data) { }
			JTabbedPane tabs() { return activeTabs; }
		};
		JMenuBar bar = new JMenuBar();
		new ShearMenu(bar);
		for (Component c : bar.getMenu(0).getMenuComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals("Shear rotation display")) ((JMenuItem) c).doClick();
		ShearRotationWidget widget = (ShearRotationWidget) frame.tabs().getSelectedComponent();
		frame.dispose();

		// a redraw saves the angles the next window starts with
		widget.h1AngleField.setText("30");
		widget.traceCountField.postActionEvent();
		assertEquals(30.0, Double.parseDouble(new ShearRotationWidget().h1AngleField.getText()));
		// "Create" writes the P-SV file of the horizontal components, by default into the program's home folder
		String line = home.resolve("line1.sgy").toString();
		widget.model.h1Headers.open(line, false);
		widget.model.h2Headers.open(line, false);
		widget.exportButton.doClick();
		assertEquals(Files.size(Path.of(line)), Files.size(home.resolve("Data/psv.sgy")));
	}
}
