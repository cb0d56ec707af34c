package com.BrasaLin.Windows.Refraction.GLI;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Windows.ApplicationFrames.TabbedAppFrame;
import com.BrasaLin.Windows.gli.GliMenu;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventType;
import com.BrasaLin.Windows.Java2D.UserEventHandler.UserEvent;
import com.BrasaLin.alignment.GliModel;
import com.BrasaLin.alignment.SurveyPoint;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.Broadcaster;

import java.awt.Dialog;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GLI > GLI Test (developer mode): the GLI window lists the saved models, loads the first, makes a new one from a picked location, updates it and computes its statics. */
class GliWidgetTest {

	@Test
	void gliItemOpensTheWindowOnTheSavedModelAndMakesANewOneFromAClickedLocation(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		// the survey grid the grid dialog would set around the line, in 100 m bins
		project.getGrid().setCellSize(100, 100);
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

		// every trace picked on one refractor: 800 m/s down to 2000 m/s, 20 ms intercept time, and
		// binned by its midpoint as the frame's grid dialog bins a 2D line
		PickDataSession picks = project.getPickStore().getSession();
		DataTable shots = project.getShotTable(), receivers = project.getReceiverTable();
		int pick = picks.getColumnIndex("FBP_User"), bin = picks.addColumn("Bin2D", DataType.Int);
		for (long row = 0; row < picks.getRowCount(); row++) {
			double x = shots.getDouble(project.getShotFilter().getRow(picks.getInt(row, picks.getColumnIndex("ShotID"))), shots.getColumnIndex("Easting"));
			double r = receivers.getDouble(project.getReceiverFilter().getRow(picks.getInt(row, picks.getColumnIndex("ReceiverID"))), receivers.getColumnIndex("Easting"));
			picks.setFloat(row, pick, (float) Math.min(Math.abs(x - r) / 0.8, 20 + Math.abs(x - r) / 2));
			picks.setInt(row, bin, project.getGridDefinition().toCell((x + r) / 2, 500));
		}

		// "New model": the count dialog's OK, then a click on the model dialog's map adds a location
		// with its gather, on which the trend is picked: the direct wave to the crossover, then a little
		// off the refractor
		new RefractorCountDialog().okButton.doClick();
		CreateGliModelDialog create = new CreateGliModelDialog();
		create.setModalityType(Dialog.ModalityType.MODELESS);
		SwingUtilities.invokeAndWait(() -> { create.refresh(); create.setVisible(true); });
		Java2D_Widget map = create.shotComposite.getWidget();
		// first two locations, a quarter of the map from its left and in its middle, that "r" with
		// the cursor over each removes, as the map's hint says: the current one first, which takes
		// its gather with it
		IntConsumer click = x -> map.mousePressed(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, 0, x, map.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
		IntConsumer remove = x -> {
			map.mouseMoved(new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, x, map.getHeight() / 2, 0, false));
			map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_R, 'r'));
		};
		SwingUtilities.invokeAndWait(() -> {
			map.resizeTransform();	// as the shown map's resize does
			click.accept(map.getWidth() / 4);
			click.accept(map.getWidth() / 2);
		});
		SurveyPoint first = project.getGliLocations().points.get(0);
		assertEquals(2, project.getGliLocations().points.size());
		SwingUtilities.invokeAndWait(() -> remove.accept(map.getWidth() / 2));
		assertEquals(List.of(first), project.getGliLocations().points);
		assertNull(project.getGliLocations().getCurrent());
		assertEquals(0, create.shotSelection.getTraceCount());
		SwingUtilities.invokeAndWait(() -> remove.accept(map.getWidth() / 4));
		assertTrue(project.getGliLocations().points.isEmpty());
		// then the one the model is made from
		SwingUtilities.invokeAndWait(() -> click.accept(map.getWidth() / 2));
		assertEquals(1, project.getGliLocations().points.size());
		assertTrue(create.shotSelection.getTraceCount() > 0);
		SwingUtilities.invokeAndWait(() -> {	// one task, so that no repaint between the presses resets the trend
			for (double[] point : new double[][] { { 80.0 / 3, 100.0 / 3 }, { 1000, 480 } }) {
				UserEvent event = new UserEvent();
				event.worldX = point[0];
				event.worldY = point[1];
				event.type = EventType.MouseMoved;
				create.velocityHandler.handleEvent(event);
				event.type = EventType.MousePressed;
				create.velocityHandler.handleEvent(event);
			}
		});
		create.modelNameField.setText("gli2");
		SwingUtilities.invokeAndWait(create.createButton::doClick);
		assertTrue(create.modelAccepted);
		widget.reloadButton.doClick();
		assertEquals(2, widget.modelList.getItemCount());
		// the trend's branches give the layer velocities, and its intercept time the refractor depth
		GliModel created = project.getCurrentModel();
		double v1 = (1000 - 80.0 / 3) / (0.48 - 0.1 / 3), intercept = 0.1 / 3 - 80.0 / 3 / v1;
		assertEquals(v1, created.meanVelocity(1), 0.01);
		assertEquals(-intercept * 800 * v1 / (2 * Math.sqrt(v1 * v1 - 800 * 800)), created.meanElevation(1), 0.01);

		// "Update" fits the refractor to the picks; "Statics" takes the model 10 m below the refractor
		widget.updateButton.doClick();
		widget.staticsButton.doClick();
		assertEquals(2000, created.meanVelocity(1), 5);
		double z1 = created.meanElevation(1), datum = (int) (z1 - 10);
		double statics = ((120 - datum) / 4800 - (-z1 / 800 + (z1 - datum) / created.meanVelocity(1))) * 1000;
		DataTable saved = project.getGeometryDatabase().queryTable("Shot", "SELECT STATICS_GLI FROM Shot", 0);
		assertEquals(statics, saved.getDouble(0, 0), 0.05);
		// the model time of one pair, as the GLI time-shift worker asks for it, is that pair's pick:
		// the first shot (1000 m) to the third receiver (300 m), 20 ms + 700 m at 2000 m/s
		int shotId = shots.getInt(0, shots.getColumnIndex("ShotID")), receiverId = receivers.getInt(2, receivers.getColumnIndex("ReceiverID"));
		assertEquals(370, created.computeTraceTime(shotId, receiverId) * 1000, 0.2);
	}
}
