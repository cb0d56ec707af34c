/*
 * Collects project settings: name, dimension, units and marine-survey options. Only the project
 * name is checked before the user may advance. All values are parsed and copied into the shared
 * wizard state when the page is left, with out-of-range or unreadable numbers handled by
 * NumberParser using the fallbacks and bounds given there.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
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

public class Page_SegyWiz_Name extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, WizardPage, ActionListener {

	protected SegyWizardState wizard;
	
	protected ProjectNameSelectionWidget projectNameSelector = new ProjectNameSelectionWidget(
		3, ProjectNameSelectionWidget.ProjectType.Statics);
	protected DimensionSelectionWidget dimensionSelector = new DimensionSelectionWidget(3, "Project dimension");
	protected UnitsSelectionWidget unitsSelector = new UnitsSelectionWidget(3);
	protected JCheckBox marineSurveyCheckBox = new JCheckBox("This is a marine survey");
	/**
	 * Initial bin size, matching the fallback of 25 used when parsing on leave.
	 */
	protected JTextField receiverBinSizeField = new JTextField("25");
	protected JComboBox<String> receiverDecimationBox = new JComboBox<String>();
	/**
	 * The text starts at 1000, but the parse fallback is 0, the value the label marks as ignored.
	 */
	protected JTextField shotIncrementField = new JTextField("1000");
	
	public Page_SegyWiz_Name(SegyWizardState wizard) {
		super(Orientation.Vertical, 3, null);
		try {
			this.wizard = wizard;

			this.addComponent(projectNameSelector, 0);
			this.addComponent(dimensionSelector, 0);
			this.addComponent(unitsSelector, 0);

			/* Add the marine survey options */
			this.marineSurveyCheckBox.setSelected(false);
			GridLayoutWidget binPanel = this.addGrid(0, "Marine survey options", 0);
			int row = 0;
			binPanel.addRow(row++, new JLabel(" "), this.marineSurveyCheckBox, new JLabel(" "));
			binPanel.addRow(row++, new JLabel("Receiver bin size"), this.receiverBinSizeField, new JLabel(" "));
			binPanel.addRow(row++, new JLabel("Receiver decimation"), 
				this.receiverDecimationBox, new JLabel("Only used if the data is being compressed"));
			binPanel.addRow(row++, new JLabel("Shot LineNumber increment per file"), this.shotIncrementField, new JLabel("Ignored if zero", JLabel.LEFT));
			// Item order matters: leavePage stores the selected index plus one, so "3 by 3" at
			// index 2 becomes a decimation of 3.
			this.receiverDecimationBox.addItem("None (includes all traces!)");
			this.receiverDecimationBox.addItem("2 by 2 (includes 1/4 traces!)");
			this.receiverDecimationBox.addItem("3 by 3 (includes 1/9 traces!)");
			this.receiverDecimationBox.addItem("4 by 4 (includes 1/16 traces!)");
			this.receiverDecimationBox.addItem("5 by 5 (includes 1/25 traces!)");
			this.receiverDecimationBox.addItem("6 by 6 (includes 1/36 traces!)");
			
			this.setPadding(10);
			dimensionSelector.getChangeSupport().addListener(this);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}


	@Override
	public void onChange(Object sender, Object data) {}


	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			onChange(null, null);
		} catch (Exception e2) {
			ErrorLogger.log(e2);
		}
	}

	
	@Override
	public void reset() {}


	@Override
	public ActionBroadcaster getNotifier() {
		return null;
	}


	/**
	 * Only the project name is validated here; the numeric fields are parsed later with fallbacks,
	 * so they cannot block advancing.
	 */
	@Override
	public boolean canAdvance() {
		try {
			return projectNameSelector.validateName();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return false;
	}


	@Override
	public void leavePage() {
		try {
			wizard.dimension = dimensionSelector.getDimension();
			wizard.projectName = projectNameSelector.getProjectName();
			wizard.units = unitsSelector.getSelectedUnits();
			// Parsed with fallback 25 and bounds 10 and 200, then narrowed to float for the wizard
			// state.
			wizard.recBinSize = (float) NumberParser.parseDouble(this.receiverBinSizeField, 25.0, 10.0, 200.0);
			wizard.isMarine = this.marineSurveyCheckBox.isSelected();
			// Index 0, "None", maps to 1, so the stored decimation is always between 1 and 6.
			wizard.receiverDecimation = 1 + this.receiverDecimationBox.getSelectedIndex();
			// Parsed with fallback 0 and bounds 0 and 100000; 0 is the value the page labels as
			// ignored.
			wizard.shotIncrement = NumberParser.parseInt(this.shotIncrementField, 0, 0, 100000);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}


	@Override
	public void enterPage() {}

}
