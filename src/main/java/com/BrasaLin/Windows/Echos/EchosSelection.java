/*
 * Holds the survey, line and solution the user has picked; an index of -1 or an empty name means
 * nothing is picked yet.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.SurveyLayout;
import com.BrasaLin.Echos.XtParadigmSurvey;

public class EchosSelection
{
  public String surveyName="", lineName="";
  public int surveyIndex=-1;
  public XtParadigmSurvey survey;
  public int solutionIndex=-1;
  public String solutionName="";
  
  SurveyLayout shotLayout;
  SurveyLayout stationLayout;
}
