package com.BrasaLin.Windows.Refraction.GLI;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Windows.ApplicationFrames.TabbedAppFrame;
import com.BrasaLin.Windows.gli.GliMenu;
import com.BrasaLin.alignment.SurveyPoint;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.util.Broadcaster;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GLI > GLI Test (developer mode): the GLI window lists the saved models, loads the first, and lists a new one. */
class GliWidgetTest {

	@Test
	void gliItemOpensTheWindowOnTheSavedModelAndListsANewOne(@TempDir Path home) throws Exception {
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
		JMenuBar bar = new JMenuBar();
		new GliMenu(bar);
		((JMenuItem) bar.getMenu(0).getMenuComponent(0)).doClick();
		GliWidget widget = (GliWidget) frame.tabs().getSelectedComponent();
		frame.dispose();

		assertEquals("gli1", project.getCurrentModel().getModelName());
		assertEquals(0, project.getCurrentModel().getLayerCount());
		// the name the frame saves for the tab is the class it reopens
		assertSame(GliWidget.class, Class.forName(widget.getClassName()));

		// "New model": the model dialog creates the model, and the window then lists it
		SurveyPoint location = new SurveyPoint(1000, 500);	// one picked velocity-depth line
		location.velocities = new double[] { 800, 2000 };
		location.elevations = new double[] { 0, 20 };
		project.getGliLocations().points.add(location);
		CreateGliModelDialog create = new CreateGliModelDialog();
		create.modelNameField.setText("gli2");
		create.createButton.doClick();
		assertTrue(create.modelAccepted);
		widget.reloadButton.doClick();
		assertEquals(2, widget.modelList.getItemCount());
	}
}
