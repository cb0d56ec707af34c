/*
 * Carries the state that the Echos import wizard pages share, since each page is given the same
 * instance. The survey page stores the project, survey, dimension and opened survey. The file page
 * stores the selected rows, the trace-file XML strings and the last loaded trace file. The name
 * page stores the title, the dimension name, the marine options and the decimation.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import java.util.ArrayList;

import com.PecosCore.io.segy.PreStackDictionary;
import com.BrasaLin.Echos.EchosFile;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardState;
import com.BrasaLin.definition.EchosDictTableModel;

public class EchosImportSettings extends SegyWizardState {

	public String projectName = "";
	public String surveyName = "";
	/**
	 * Stays -1 until the survey page stores the selected type. The name page turns 1 into 2D and 2
	 * into 3D.
	 */
	public int dimension = -1;
	public XtParadigmSurvey survey = null;
	
	public EchosDictTableModel dictionary = new EchosDictTableModel("Flatirons", true);
	public EchosFile echosFile; 
	/**
	 * Row indices picked on the file page. They are reset to null whenever the survey page opens a
	 * different survey.
	 */
	public int[] fileIndices = null;

	public ArrayList<String> fileNames = null;
	public PreStackDictionary headerFormat = new PreStackDictionary();
	public String projectTitle = "";
	public String dimensionName = "3D";
	public boolean applyDecimation = false;
	public int decimationFactor = 2;
	public int receiverDecimation = 1;
	public boolean resumeExisting = false;
	public float nominalRate = 2000;
	public float nominalSpacing = 4;
	public boolean filterOffsets = false;
	public boolean useRangeFilter = false;
	public float rangeMin = 5000;
	public float rangeMax = 200;
	public boolean useTaperFilter = false;
	public float taperStart = 100;
	public float taperEnd = 10;
	public boolean marineMode = false;
	public float shotInterval = 25;
	public int shotOffset = 0;
	public int shotStep = 0;
}
