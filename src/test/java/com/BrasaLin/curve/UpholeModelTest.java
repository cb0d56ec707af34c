package com.BrasaLin.curve;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The uphole survey read from a CSV file and kept in the project's uphole.db. */
class UpholeModelTest {

	/** A survey name the database cannot take as a table name: no model is handed back as if it were saved. */
	@Test
	void loadFromCsvGivesNoModelWhenTheSurveyCannotBeSaved(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject.getInstance().setActiveProject("Line1");
		ItemInfo info = new ItemInfo();
		info.name = Files.writeString(home.resolve("upholes.csv"), "X,Y,Z,T,D\n100,500,10,4,5\n").toString();
		info.tableName = "Upholes 2019";
		info.columnNames.addAll(List.of("Easting", "Northing", "Elevation", "Uphole_Time0", "Uphole_Depth0"));
		info.enabled = true;
		assertNull(UpholeModel.loadFromCsv(info));
	}
}
