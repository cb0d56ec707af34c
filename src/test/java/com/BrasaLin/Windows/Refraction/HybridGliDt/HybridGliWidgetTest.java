/*
 * Builds the analysed delay-time model line and opens the hybrid viewer through its menu item. It
 * then runs "Create a new model" with a dialog that never shows and checks the refractor grid
 * against the model's weathering, which rises from 10 m to 16 m over 510 m. The shot statics are
 * checked against that same thickness. Batch mode is on only around the create click and is
 * switched back in finally, so later tests run interactively.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Action.Refraction.DelayTime.AnalysisMenuTest;
import com.BrasaLin.Windows.ApplicationFrames.TabbedAppFrame;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.Data.DataTable;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;

import java.nio.file.Path;

import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HybridGLI > Hybrid model viewer, on the delay-time model line after the default delay-time analysis. */
class HybridGliWidgetTest {

	@Test
	void newModelFindsTheRefractorOfTheDelayTimesAndGivesItsStatics(@TempDir Path home) throws Exception {
		AnalysisMenuTest.analysedModelLine(home);
		// The frame exposes activeTabs and ignores broadcasts. It exists before the menu click so
		// that the viewer opens in its selected tab.
		var frame = new TabbedAppFrame() {
			@Override
			public void processEvent(Broadcaster.BroadcastEvent event, Object sender, Object data) { }
			JTabbedPane tabs() { return activeTabs; }
		};
		new HybridGliMenu(new JMenuBar()).viewerItem.doClick();
		HybridGliWidget widget = (HybridGliWidget) frame.tabs().getSelectedComponent();
		frame.dispose();

		// "Create a new model" with its name and the weathering velocity, run as the job runner runs it
		widget.paramsDialog = new ModelCreationDialog(null, "Hybrid model parameters", "Model name", "Weathering velocity") {
			@Override
			public void setVisible(boolean visible) { }
		};
		widget.paramsDialog.setFieldText(0, "hybrid");
		widget.paramsDialog.setFieldText(1, "800");
		AppContext.batchMode = true;
		try {
			widget.createModelButton.doClick();
		} finally {
			AppContext.batchMode = false;
		}
		// the model's weathering, 10 to 16 m over the line, below the surface at 0
		Grid3D refractor = RefractionProject.getInstance().getHybridVersionModel().getGrid("FirstRefractorElevation");
		for (double x = 110; x <= 410; x += 100)
			assertEquals(-(10 + 6 * x / 510), refractor.sampleAt(x, 500), 0.1, "refractor at " + x);

		// "Compute static" from a datum 50 m down to the surface at 2000 m/s
		widget.staticsWidget.intermediateElevationField.setText("-50");
		widget.staticsWidget.replacementVelocityField.setText("2000");
		widget.staticsWidget.computeButton.doClick();
		DataTable shots = RefractionProject.getInstance().getGeometryDatabase().queryTable("Shot",
				"SELECT Easting, " + widget.staticsWidget.staticsColumn + " FROM Shot ORDER BY Easting", 0);
		// The first and last shots by easting are left out of the check.
		for (int row = 1; row < shots.getRowCount() - 1; row++) {
			double x = shots.getDouble(row, 0), h = 10 + 6 * x / 510;
			// In ms: 50 m from the datum at 2000 m/s, less the weathering h at 800 m/s and the
			// remaining 50 - h at 2500 m/s. At x = 310 that is 25 - 17.06 - 14.54 ≈ -6.6.
			assertEquals(1000 * (50.0 / 2000 - h / 800 - (50 - h) / 2500), shots.getDouble(row, 1), 0.1, "static at " + x);
		}
	}
}
