/*
 * Types the second shot's ID into the pattern-analysis widget's ID field and fires the field's
 * action, as pressing Enter would. It then checks that the ensemble display's first data set holds
 * that shot's three traces.
 */
package com.BrasaLin.Windows.Geometry;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.DataTable;
import com.PecosCore.ensemble.DataSet;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Database > "Pattern analysis": the shot chosen by its ID, on a project made by the SEG-Y import. */
class PatternAnalysisWidgetTest {

	@Test
	void shotTypedInTheIdFieldIsShownInTheTracePane(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		DataTable shots = project.getShotTable();
		// Row 1 of the shot table is the line's second shot.
		int shotId = shots.getInt(1, shots.getColumnIndex("ShotID"));

		PatternAnalysisWidget patterns = new PatternAnalysisWidget();
		patterns.shotIdField.setText(Integer.toString(shotId));
		patterns.shotIdField.postActionEvent();

		DataSet shown = patterns.ensembleDisplay.getData(0);
		assertNotNull(shown);
		assertEquals(3, shown.getTraceCount());
	}
}
