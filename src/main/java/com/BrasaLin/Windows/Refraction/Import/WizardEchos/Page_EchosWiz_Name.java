/*
 * A wizard page for naming the output project and setting its dimension, units and marine options.
 * enterPage fills the name and dimension widgets from the survey chosen earlier. It does so only
 * when the project, survey or dimension changed since the last visit, so edits survive a return to
 * the page otherwise. canAdvance only asks the name widget to validate, and leavePage copies every
 * widget value into the shared settings.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class Page_EchosWiz_Name extends LinearLayoutWidget  implements ActionBroadcaster.ChangeListener2, WizardPage, ActionListener {
	protected EchosImportSettings wizard;
	
	public Page_EchosWiz_Name(EchosImportSettings wizard) {
		super(Orientation.Vertical, 3, null);
		
		try {
			this.wizard = wizard;
			
			addComponent(projectNameWidget, 0);
			addComponent(dimensionWidget, 0);
			addComponent(unitsWidget, 0);
			
			marineSurveyCheckBox.setSelected(false);
			GridLayoutWidget marineGroup = addGrid(0, "Marine survey options", 0);
	    	int row = 0;
	    	
	    	marineGroup.addRow(row++, new JLabel(" "), marineSurveyCheckBox, new JLabel(" "));
	    	marineGroup.addRow(row++, new JLabel("Receiver bin size"), receiverBinSizeField, new JLabel(" "));
	    	marineGroup.addRow(row++, new JLabel("Receiver decimation"), receiverDecimationCombo, 
	    			new JLabel("Only used if the data is being compressed"));
	    	marineGroup.addRow(row++, new JLabel("Shot LineNumber increment per file"), shotIncrementField, 
	    			new JLabel("Ignored if zero", SwingConstants.LEFT));
	    	
	    	// The order of the items sets the factor, because leavePage stores index + 1. For
	    	// example, "3 by 3" at index 2 gives a receiver decimation of 3.
	    	receiverDecimationCombo.addItem("None (includes all traces!)");
	    	receiverDecimationCombo.addItem("2 by 2 (includes 1/4 traces!)");
	    	receiverDecimationCombo.addItem("3 by 3 (includes 1/9 traces!)");
	    	receiverDecimationCombo.addItem("4 by 4 (includes 1/16 traces!)");
	    	receiverDecimationCombo.addItem("5 by 5 (includes 1/25 traces!)");
	    	receiverDecimationCombo.addItem("6 by 6 (includes 1/36 traces!)");
			
			addSpacing(10);
			// Dimension changes reach onChange, which does nothing on this page.
			dimensionWidget.getChangeSupport().addListener(this);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public void onChange(Object sender, Object data) {}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			onChange(null, null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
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
	public boolean canAdvance() {
		try {
			// The page depends only on the project name being valid. The marine fields are not
			// checked here.
			return projectNameWidget.validateName();
		} catch (Exception e) {
			ErrorLogger.log(e);
			return false;
		}
	}
	
	protected ProjectNameSelectionWidget projectNameWidget = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
	protected DimensionSelectionWidget dimensionWidget = new DimensionSelectionWidget(3, "Project dimension");
	protected UnitsSelectionWidget unitsWidget = new UnitsSelectionWidget(3);
	
	protected JCheckBox marineSurveyCheckBox = new JCheckBox("This is a marine survey");
	
	protected JTextField receiverBinSizeField = new JTextField("25");
	protected JComboBox<String> receiverDecimationCombo = new JComboBox<String>();
	protected JTextField shotIncrementField = new JTextField("1000");

	@Override
	public void leavePage() {
		try {
			wizard.dimensionName = dimensionWidget.getDimension();
			wizard.projectTitle = projectNameWidget.getProjectName();
			wizard.units = unitsWidget.getSelectedUnits();
			
			wizard.recBinSize = (float)NumberParser.parseDouble(receiverBinSizeField, 25.0, 10.0, 200.0);
			wizard.marineMode = marineSurveyCheckBox.isSelected();
			// The combo index maps straight to the factor, with 1 meaning no decimation.
			wizard.receiverDecimation = 1 + receiverDecimationCombo.getSelectedIndex();
			// The field's label says 0 is ignored, so 0 means no shot LineNumber increment per
			// file.
			wizard.shotStep = NumberParser.parseInt(shotIncrementField, 0, 0, 100000);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	boolean refreshNeeded = true;
	String lastProjectName = "";
	String lastSurveyName = "";
	/**
	 * These start at the settings' defaults, so entering before any survey is stored changes
	 * nothing.
	 */
	int lastDimension = -1;

	@Override
	public void enterPage() {
		try {
			boolean surveyChanged = !lastSurveyName.equals(wizard.surveyName);
			boolean projectChanged = !lastProjectName.equals(wizard.projectName);
			boolean dimensionChanged = lastDimension != wizard.dimension;
			
			if (!(surveyChanged || projectChanged || dimensionChanged))
				return;
			
			projectNameWidget.setNameAndValidate(wizard.projectName);
			
			// Only 1 and 2 map to a dimension. Any other value leaves the widget as it is.
			if (wizard.dimension == 1)
				dimensionWidget.setDimension("2D");
			else if (wizard.dimension == 2)
				dimensionWidget.setDimension("3D");
			
			// These are remembered only after seeding, so if seeding throws, the next entry tries
			// again.
			lastSurveyName = wizard.surveyName;
			lastProjectName = wizard.projectName;
			lastDimension = wizard.dimension;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
