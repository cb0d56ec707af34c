/*
 * Builds the intermediate-datum wizard page on a freshly imported line, sets its controls, and
 * checks that leavePage copies the choices into the StaticsModel. The second test then runs the
 * model's copy from a refractor elevation onto a hand-built station table.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.refraction.StaticsModel;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.ColumnNames;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Leaving the intermediate-datum page stores the chosen datum even when the project offers no columns. */
class Page_Static_IntermediateTest {

	@Test
	void fixedDepthDatumIsStoredWithNoColumnToChoose(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		StaticsModel model = new StaticsModel();
		Page_Static_Intermediate page = new Page_Static_Intermediate(model);
		// With the combo emptied, leavePage must still store the fixed-depth values.
		page.columnCombo.removeAllItems();	// as the combo is for a project version without columns
		page.datumCombo.setSelectedIndex(StaticsModel.IntermediateDatumType.FixedDepth.ordinal());
		page.fixedDepthField.setText("75");
		page.downwardShiftField.setText("40");

		// leavePage is what writes the fields into the model; before it, the model's fields are
		// not read.
		page.leavePage();
		assertEquals(StaticsModel.IntermediateDatumType.FixedDepth, model.intermediateDatumType);
		assertEquals(75, model.intermediateFixedDepth, 1e-9);
		assertEquals(40, model.surfacePushDown, 1e-9);
	}

	@Test
	void refractorChosenOnThePageIsTheOneTheDatumIsCopiedFrom(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		StaticsModel model = new StaticsModel();
		// Two layers, so the refractor combo offers a second refractor.
		model.layerCount = 2;
		Page_Static_Intermediate page = new Page_Static_Intermediate(model);
		page.reset();	// as the wizard's start does
		page.datumCombo.setSelectedIndex(StaticsModel.IntermediateDatumType.RefractorSurface.ordinal());
		assertTrue(javax.swing.SwingUtilities.isDescendingFrom(page.refractorCombo, page));
		page.refractorCombo.setSelectedItem("Refractor 2");

		page.leavePage();
		// Column 0 is the datum, and columns 1 and 2 are the elevations of refractors 1 and 2, set
		// to -10 and -40.
		DataTable stations = new MemoryDataTable();
		int datum = stations.addColumn("Datum_Intermediate", DataType.Double);
		stations.addColumn(ColumnNames.elevationColumn(1), DataType.Double);
		stations.addColumn(ColumnNames.elevationColumn(2), DataType.Double);
		stations.addRow();
		stations.setDouble(0, 1, -10);
		stations.setDouble(0, 2, -40);
		// Because Refractor 2 was chosen, the datum must take -40, not refractor 1's -10.
		model.copyRefractorToIntermediateDatum(stations);
		assertEquals(-40, stations.getDouble(0, datum), 1e-9);
	}
}
