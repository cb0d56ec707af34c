/*
 * A wizard page for picking an Echos survey. It lets the wizard advance only if a name and host
 * are selected and the current user may read name@host. On leaving, it reopens the survey into the
 * shared settings, but only when the selection differs from what is stored or no survey is open
 * yet. Reopening also clears the file row indices, which belong to the previous survey's file
 * list.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Echos.EchosManager;
import com.BrasaLin.Echos.EposUser;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Echos.EchosSurveysWidget;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class Page_EchosWiz_Survey extends LinearLayoutWidget  implements ActionBroadcaster.ChangeListener2, WizardPage, ActionListener {
	protected EchosSurveysWidget surveysWidget;
	protected EchosImportSettings wizard;
	protected JLabel statusLabel;
	
	public Page_EchosWiz_Survey(EchosImportSettings wizard) {
		super(Orientation.Vertical, 3, null);
		
		try {
			this.wizard = wizard;
			surveysWidget = new EchosSurveysWidget();
			statusLabel = new JLabel();
			addComponent(surveysWidget, 0);
			addComponent(statusLabel, 0);
			statusLabel.setForeground(Color.red);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public void leavePage() {
		try {
			boolean surveyChanged = false;
			// The widget's selected name is compared with projectName and its host with
			// surveyName. canAdvance joins the same two as name@host.
			if (!wizard.projectName.equals(surveysWidget.getSelectedName()))
				surveyChanged = true;
			
			if (!wizard.surveyName.equals(surveysWidget.getSelectedHost()))
				surveyChanged = true;
			
			if (wizard.dimension != surveysWidget.getSelectedType())
				surveyChanged = true;
			
			if (wizard.survey == null)
				surveyChanged = true;
			
			if (surveyChanged) {
				wizard.projectName = surveysWidget.getSelectedName();
				wizard.surveyName = surveysWidget.getSelectedHost();
				wizard.dimension = surveysWidget.getSelectedType();
				// The dimension is taken from the widget's selected type. The name page later
				// turns 1 into 2D and 2 into 3D.
				wizard.survey = EchosManager.openSurvey(wizard.projectName, wizard.surveyName, wizard.dimension);
				wizard.fileIndices = null;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void enterPage() {
		statusLabel.setText("");
	}

	@Override
	public boolean canAdvance() {
		try {
			statusLabel.setText("");
			
			String surveyName = surveysWidget.getSelectedName();
			String hostName = surveysWidget.getSelectedHost();
			
			// An empty name or host blocks the page before the readability check runs.
			if (surveyName.length() == 0 || hostName.length() == 0) {
				statusLabel.setText("Please select a survey");
				return false;
			}

			String user = EposUser.getCurrentUser();
			String purePath = surveyName + "@" + hostName;
		    // The check runs for the user returned by getCurrentUser. A refusal names both the
		    // survey path and the user in the status label.
		    if(!XtParadigmSurvey.isReadableBy(purePath, user)) {
				statusLabel.setText("Survey '" + purePath + "' is not readable by user '" + user + "'");
				return false;
			}
	
			return true;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return false;
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public ActionBroadcaster getNotifier() {
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			onChange(null, null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void onChange(Object sender, Object data) {}
}
