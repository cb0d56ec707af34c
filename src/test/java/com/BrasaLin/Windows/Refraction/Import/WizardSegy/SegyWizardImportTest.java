package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyWriter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's SEG-Y new project: the wizard pages fill the state, which is handed to the import as AppLauncher.importSegy hands it. */
class SegyWizardImportTest {

	@TempDir
	Path dir;

	@Test
	void stateFilledByThePagesImportsANewProject() throws Exception {
		// Two shots into three receivers each, at the default pre-stack header places.
		SegyWriter writer = new SegyWriter();
		writer.fileName = dir.resolve("line7.sgy").toString();
		writer.sampleInterval = 4;
		writer.sampleCount = 10;
		writer.dictionary.loadDefaults();
		DataSet traces = new DataSet();
		int shot = traces.getHeader().addColumn("Shot", "PointNumber", DataType.Int);
		int receiver = traces.getHeader().addColumn("Receiver", "PointNumber", DataType.Int);
		int easting = traces.getHeader().addColumn("Receiver", "Easting", DataType.Double);
		for (int s = 0; s < 2; s++)
			for (int r = 0; r < 3; r++) {
				Trace t = traces.addTrace();
				t.getHeader().setValue(shot, 100 + s);
				t.getHeader().setValue(receiver, 200 + r);
				t.getHeader().setValue(easting, 1000 + 10 * r);
				t.setSamples(new float[10], 10);
			}
		writer.open();
		writer.writeTraces(traces, false);
		String dictPath = dir.resolve("line7." + PreStackDictionary.FILE_EXTENSION).toString();
		writer.dictionary.save(dictPath);

		// The compressed-option wizard's pages in the launcher's order, each left as the user leaves it.
		SegyWizardState state = new SegyWizardState();
		Page_SegyWiz_Name namePage = new Page_SegyWiz_Name(state);
		namePage.projectNameSelector.setProjectName("Line7");
		namePage.dimensionSelector.setDimension("2D");
		namePage.unitsSelector.selectMeters();
		namePage.leavePage();
		Page_SegyWiz_Compression compressPage = new Page_SegyWiz_Compression(state);
		compressPage.enterPage();
		compressPage.leavePage();
		Page_SegyWiz_Files filePage = new Page_SegyWiz_Files(state);
		filePage.fileSelector.setFiles(new ArrayList<>(List.of(writer.fileName)), true);
		filePage.leavePage();
		Page_SegyWiz_DictFileNameV2 dictPage = new Page_SegyWiz_DictFileNameV2(state);
		state.dictionary.load(dictPath); // the dictionary editor's Open
		assertTrue(dictPage.canAdvance());

		// The hand-over that follows the completed wizard in AppLauncher.importSegy.
		state.dictionary.save();
		Action_ImportPreStackSegy action = new Action_ImportPreStackSegy();
		action.parameters.setString("ParentPath", dir.toString());
		action.parameters.setString("ProjectName", state.projectName);
		action.parameters.setString("Dimension", state.dimension);
		action.parameters.setString("Units", state.units);
		action.parameters.setString("DictionaryFile", state.dictionary.getPath());
		action.parameters.setList("FileList", state.files);
		action.skipProjectCreation = state.createCompressed;
		action.marineMode = state.isMarine;
		action.shotSpacing = state.recBinSize;
		assertTrue(action.run2(new ProgressListener() {
			public void setProgress(double percent) {}
			public void setMessage(String text) {}
		}), action.name);

		ParamFile description = new ParamFile();
		assertTrue(description.load(dir.resolve("Line7.xtref/ProjectDescription.xml").toString()));
		assertEquals("2D", description.getString("Dimension"));
		assertEquals("Meters", description.getString("Units"));
		assertEquals(2, description.getInt("ShotCount"));
		assertEquals(3, description.getInt("ReceiverCount"));
		assertEquals(6, description.getLong("TraceCount"));
	}
}
