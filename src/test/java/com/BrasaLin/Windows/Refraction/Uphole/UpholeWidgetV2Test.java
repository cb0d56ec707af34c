/*
 * Imports a line, gives its shots and receivers elevations, opens the uphole manager from the
 * Uphole menu, and feeds its two import buttons real files through the file chooser. Each import
 * replaces the project's uphole stations, sets each station's elevation from nearby shots and
 * receivers by an inverse fourth-power distance weight, and saves the stations, as reopening the
 * project shows. importThrough is public and static so that other tests can answer a chooser
 * opened by a click.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Windows.ApplicationFrames.TabbedAppFrame;
import com.BrasaLin.curve.CurveModel;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.util.Broadcaster;

import java.nio.file.Files;
import java.nio.file.Path;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Uphole > Uphole manager window, and its imports: the stations take the nearby ground elevation and stay in the project. */
public class UpholeWidgetV2Test {

	@Test
	void managerOpensAndItsImportsPlaceTheStationsOnTheGroundAndKeepThemInTheProject(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		DataTable[] tables = { project.getShotTable(), project.getReceiverTable() };
		for (DataTable table : tables) {
			int z = table.addColumn("Elevation", DataType.Double);
			// Receivers get 10, 20 and 30 m and shots 50 and 60 m, so the station heights can be
			// traced by hand.
			for (int row = 0; row < table.getRowCount(); row++) table.setDouble(row, z, 10 * (row + 1) + (table == tables[0] ? 40 : 0));
		}
		// The anonymous frame only exposes its protected tab pane; the manager item opens its
		// widget as the selected tab there.
		var frame = new TabbedAppFrame() {
			@Override
			public void processEvent(Broadcaster.BroadcastEvent event, Object sender, Object data) { }
			JTabbedPane tabs() { return activeTabs; }
		};
		new UpholeMenu(new JMenuBar()).managerItem.doClick();
		UpholeWidgetV2 widget = (UpholeWidgetV2) frame.tabs().getSelectedComponent();
		// The widget stays usable for the rest of the test after the frame is disposed.
		frame.dispose();

		// the "Import CSV: (X,Y,Depth,Time)" button on the chosen file: two upholes
		Path csv = Files.writeString(home.resolve("upholes.csv"), "# X,Y,Depth,Time\n100,500,5,4\n100,500,10,7\n1000,500,5,3\n");
		importThrough(widget.importDepthTimeButton::doClick, csv);
		CurveModel curves = project.getUpholeCurves();
		assertEquals(2, curves.stations.size());
		assertEquals(3, curves.stations.get(0).samples.size());	// with the origin sample
		// receiver 1 (10 m) sits on the first uphole; the others weigh in by 1e6 / (1e6 + d^4)
		double[][] points = { { 1000, 50 }, { 2000, 60 }, { 100, 10 }, { 200, 20 }, { 300, 30 } };
		// The 1e-20 start keeps the weight sum above zero. The receiver at 100 m has d = 0 and
		// weight 1; the one at 200 m has d = 100 and weight 1e6/(1e6 + 1e8) ≈ 0.0099.
		double sum = 0, weight = 1e-20;
		for (double[] p : points) {
			double d = p[0] - 100, w = 1e6 / (1e6 + d * d * d * d);
			sum += w * p[1];
			weight += w;
		}
		assertEquals(sum / weight, curves.stations.get(0).zPos, 1e-9);
		// The second uphole sits on the 1000 m shot (50 m); every other point is at least 700 m
		// away, with weights under 5e-6.
		assertEquals(50, curves.stations.get(1).zPos, 0.01);

		// the simple ASCII pairs, a position line then depth/time lines, imported twice in a row;
		// the project keeps the stations of the last import with their elevations
		Path pairs = Files.writeString(home.resolve("pairs.txt"), "100,500\n5,4\n10,7\n\n1000,500\n5,3\n");
		importThrough(widget.importAsciiButton::doClick, pairs);
		// A second import of the same file must still leave two stations, not four.
		importThrough(widget.importAsciiButton::doClick, pairs);
		assertEquals(2, curves.stations.size());
		assertEquals(3, curves.stations.get(0).samples.size());
		double z = curves.stations.get(0).zPos;
		// After switching to Line1, the checks read the stations the project saved.
		project.setActiveProject("Line1");
		assertEquals(2, project.getUpholeCurves().stations.size());
		// Sample 2 is the depth-10 line, time 7, which follows the origin sample.
		assertEquals(7, project.getUpholeCurves().stations.get(0).samples.get(2).value, 1e-9);
		assertEquals(z, project.getUpholeCurves().stations.get(0).zPos, 0.05);
	}

	/** Clicks an import button (or menu item) and picks the file in the chooser it opens. */
	public static void importThrough(Runnable click, Path file) throws Exception {
		// The click goes through invokeLater because the chooser it opens runs a modal loop; this
		// thread stays free to find the chooser and answer it.
		SwingUtilities.invokeLater(click);
		JFileChooser chooser = null;
		// Polls every 50 ms, for up to 200 rounds (about 10 s), for a showing dialog whose content
		// holds a JFileChooser.
		for (int wait = 0; chooser == null && wait < 200; wait++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows())
				if (window.isShowing() && window instanceof JDialog dialog)
					for (Component component : dialog.getContentPane().getComponents())
						if (component instanceof JFileChooser found) chooser = found;
		}
		// A final copy for the lambda; if no chooser appeared it is null, and the call below fails
		// the test.
		JFileChooser shown = chooser;
		SwingUtilities.invokeAndWait(() -> { shown.setSelectedFile(file.toFile()); shown.approveSelection(); });
		// The empty task returns only after the events queued ahead of it have run, so the
		// approval's effects are handled before the caller checks them.
		SwingUtilities.invokeAndWait(() -> { });
	}
}
