package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.BrasaLin.Echos.EchosFile;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardState;
import com.BrasaLin.definition.EchosDictTableModel;

/**
 * Shared state of the Echos import wizard. Each page reads it and writes it.
 */
public class EchosImportSettings extends SegyWizardState {

	public String projectName = "";
	public String surveyName = "";
	/**
	 * -1 and a null survey mean no survey has been chosen yet.
	 */
	public int dimension = -1;
	public XtParadigmSurvey survey = null;
	
	public EchosDictTableModel dictionary = new EchosDictTableModel("Flatirons", true);
	public EchosFile echosFile; 
	public int[] fileIndices = null;
}
