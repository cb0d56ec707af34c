/*
 * Wizard page that shows an EchosLineWidget for the survey held in the shared EchosSelection and
 * writes the chosen row back into it. enterPage reopens the survey through EchosManager only when
 * lineName, surveyName or surveyIndex differ from the values cached at the last open, so coming
 * back to the page keeps the widget as it was. canAdvance copies the selected row id into
 * state.solutionIndex, and the next reopen preselects that row.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Echos.EchosManager;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Page_EchosLine extends LinearLayoutWidget implements ActionListener, ActionBroadcaster.ChangeListener2, WizardPage
{
    public Page_EchosLine(EchosSelection state)
    {
        super(Orientation.Vertical,3,null);
        try {
            this.state = state;
            this.lineWidget = new EchosLineWidget();
            this.addComponent(lineWidget,0);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public void onChange(Object sender, Object data)
    {

    }

    @Override
    public void leavePage()
    {

    }

    @Override
    public void enterPage()
    {
        try {
            // Nothing is opened until both names are non-empty; with an empty selection the widget
            // keeps whatever survey it showed before.
            boolean doUpdate=state.lineName.length()>0 && state.surveyName.length()>0;
            if (doUpdate) {
                boolean rebuildLineList=false;
                // Any one of the three fields differing from its cached value forces a reopen; the
                // cache starts as empty strings and -1, so the first entry with both names set
                // always opens.
                if (!cachedSurvey.equals(state.lineName)) {
                    rebuildLineList=true;
                } else if (!cachedSolution.equals(state.surveyName)) {
                    rebuildLineList=true;
                } else if ((cachedIndex!=state.surveyIndex)) {
                    rebuildLineList=true;
                }
                if (rebuildLineList) {
                    state.survey = EchosManager.openSurvey(state.lineName, state.surveyName, state.surveyIndex);
                    this.lineWidget.setSurvey(state.survey);
                    // Preselects the row stored in solutionIndex, which the survey page resets to
                    // -1 whenever a new survey is accepted.
                    this.lineWidget.selectRowById(state.solutionIndex);
                    // The cache is updated only after the open and setSurvey succeed, so an
                    // exception keeps the old cache and the next entry tries again.
                    this.cachedSurvey = state.lineName;
                    this.cachedSolution = state.surveyName;
                    this.cachedIndex = state.surveyIndex;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public boolean canAdvance()
    {
        try {
            String selection = this.lineWidget.getSelectedName();
            if (selection.length()==0 || selection.length()==0) {
                return false;
            } else {
                // Storing the row id here lets a later reopen in enterPage restore the same row.
                this.state.solutionIndex = this.lineWidget.getSelectedId();
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return true;
        }
    }

    @Override
    public void reset()
    {

    }

    @Override
    public ActionBroadcaster getNotifier()
    {
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        try {
            onChange(null,null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    protected EchosSelection state;
    protected EchosLineWidget lineWidget;
    protected String cachedSurvey="";
    protected String cachedSolution="";
    protected int cachedIndex=-1;
}
