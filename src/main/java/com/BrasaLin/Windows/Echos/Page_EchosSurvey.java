/*
 * Wizard page where the user picks a survey from an EchosSurveysWidget and that, before moving on,
 * checks that the current user can read it. enterPage clears the red message label and reselects
 * the stored survey when both names are set, so revisiting the page shows the earlier choice.
 * canAdvance stores the selected name in state.lineName and the selected host in state.surveyName,
 * which the line page then passes to EchosManager.openSurvey together with surveyIndex.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Echos.EposUser;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class Page_EchosSurvey extends LinearLayoutWidget implements ActionListener, ActionBroadcaster.ChangeListener2, WizardPage
{
    public Page_EchosSurvey(EchosSelection state)
    {
        super(Orientation.Vertical,3,null);
        try {
            this.state = state;
            this.surveysWidget = new EchosSurveysWidget();
            this.addComponent(surveysWidget, 0);
            this.messageLabel = new JLabel();

            this.addComponent(messageLabel,0);
            // Red text, because the label only ever carries reasons for refusing to advance.
            this.messageLabel.setForeground(Color.red);
        } catch(Exception e) {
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
            // Clears a message left over from an earlier refused attempt.
            this.messageLabel.setText("");
            boolean validSelection = state.lineName.length()>0 && state.surveyName.length()>0;

            if (validSelection) {
                this.surveysWidget.selectSurvey(this.state.lineName,this.state.surveyName);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public boolean canAdvance()
    {
        try {
            this.messageLabel.setText("");
            String surveyName = surveysWidget.getSelectedName();
            String surveyFQSubDir=surveysWidget.getSelectedHost();
            String username;
            // Both the name and the host must be non-empty; otherwise the label asks for a
            // selection and the wizard stays on this page.
            if (surveyName.length()==0 || surveyFQSubDir.length()==0) {
                messageLabel.setText("Please select a survey");
                return false;
            } else {
                username=EposUser.getCurrentUser();
                // Readability is checked on the combined form name@host, e.g. name A on host B is
                // checked as A@B.
                String fQSolName=surveyName+"@"+surveyFQSubDir;
                if (!XtParadigmSurvey.isReadableBy(fQSolName,username)) {
                    messageLabel.setText("Survey '"+fQSolName+"' is not readable by user '"+username+"'");
                    return false;
                }
                // The shared state is written only after the check passes, so a refused survey
                // leaves the previous selection in place.
                this.state.surveyName=surveyFQSubDir;
                this.state.lineName=surveyName;
                // Setting solutionIndex to -1 drops a row chosen for an earlier survey, so the
                // line page does not preselect it in the new one.
                this.state.solutionIndex=-1;
                this.state.surveyIndex=surveysWidget.getSelectedType();
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            // Any exception keeps the wizard on this page, as a failed readability check does.
            return false;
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
    protected EchosSurveysWidget surveysWidget;
    protected JLabel messageLabel;
}
