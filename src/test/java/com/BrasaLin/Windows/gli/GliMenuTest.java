package com.BrasaLin.Windows.gli;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Windows.ApplicationFrames.TabbedAppFrame;
import com.BrasaLin.Windows.Refraction.GLI.GliWidget;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.util.Broadcaster;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GLI > GLI Test (developer mode): the GLI window lists the saved models and loads the first. */
class GliMenuTest {

	@Test
	void gliItemOpensTheWindowOnTheSavedModel(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		// the survey grid the grid dialog would set around the line
		project.getGrid().addPoint(0, 0, 0);
		project.getGrid().addPoint(2000, 1000, 0);
		// a one-layer model as GliModel.save writes it
		String model = project.getModelRootPath() + "/gli1";
		new File(model).mkdirs();
		project.newGrid3D().save(model + "/model.elevation0");
		project.newGrid3D().save(model + "/model.velocity0");

		var frame = new TabbedAppFrame() {
			@Override
			public void processEvent(Broadcaster.BroadcastEvent event, Object sender, Object data) { }
			JTabbedPane tabs() { return activeTabs; }
		};
		GliMenu menu = new GliMenu(new JMenuBar());
		menu.testItem.doClick();
		GliWidget widget = (GliWidget) frame.tabs().getSelectedComponent();
		frame.dispose();

		assertEquals("gli1", project.getCurrentModel().getModelName());
		assertEquals(0, project.getCurrentModel().getLayerCount());
		// the name the frame saves for the tab is the class it reopens
		assertSame(GliWidget.class, Class.forName(widget.getClassName()));
	}
}
