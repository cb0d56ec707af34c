/*
 * Wizard page that chooses how final statics are shifted: not at all, to a zero mean, or to the
 * mean of another statics field. The three radio buttons form one group and write their choice
 * into the shared settings.shiftMode on every click. leavePage writes the choice again and also
 * stores the name selected in the tie combo. enterPage refills that combo with the sorted shared
 * column names prefixed "STATICS_". The combo's panel is shown only while the tie option is
 * selected, and the page never blocks advancing.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.refraction.StaticsModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Page_IMB_Static_Shift extends LinearLayoutWidget implements WizardPage, ActionListener, ItemListener, DocumentListener {
	protected DatumStaticsModel settings;
	protected JRadioButton noShiftRadio 	= new JRadioButton("Do not shift final statics");
	protected JRadioButton zeroMeanRadio 	= new JRadioButton("Force final statics to have zero mean");
	protected JRadioButton tieRadio 	    = new JRadioButton("Force final statics to have same mean as another statics field");
	protected ButtonGroup shiftGroup		= new ButtonGroup();
	protected LinearLayoutWidget tieOptionsPanel;
	protected ComboStringListWrapper tieCombo;
	
	public Page_IMB_Static_Shift( DatumStaticsModel settings ) 
	{
		super(LinearLayoutWidget.Orientation.Vertical, 3, null);
		try {
			this.settings 	= settings;
			
			addComponent(noShiftRadio, 0);
			addComponent(zeroMeanRadio, 0);
			addComponent(tieRadio, 0);
			
			shiftGroup.add(noShiftRadio);
			shiftGroup.add(zeroMeanRadio);
			shiftGroup.add(tieRadio);

			noShiftRadio.setSelected(true);
			// Matches settings to the radio button selected by default, so a user who never clicks
			// still leaves the mode as None.
			this.settings.shiftMode = (StaticsModel.ShiftMode.None);
			
			noShiftRadio.addActionListener(this);
			zeroMeanRadio.addActionListener(this);
			tieRadio.addActionListener(this);
			
			tieCombo = new ComboStringListWrapper();
			
			tieOptionsPanel = addVerticalPanel(3, null, 0);
			tieOptionsPanel.addComponent(new JLabel("Tie statics to this:"), 0);
			tieOptionsPanel.addComponent(tieCombo, 10);
			// Stays hidden until the tie option is chosen; actionPerformed toggles it.
			tieOptionsPanel.setVisible(false);
			
			addSpacing(10);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	protected void populateStaticsList()
	{
		try {
			RefractionProject.getInstance();
			// The list is refilled on each page entry, so columns added since the last visit
			// appear. Sorting uses the String natural order, for example STATICS_A before
			// STATICS_B.
			ArrayList<String> headers = SurveyTools.listSharedColumnsWithPrefix("STATICS_");
			
			Collections.sort(headers);
			tieCombo.setItems(headers);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public void reset() {
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try{
			// The button group keeps exactly one radio button selected, so exactly one of these
			// three assignments runs.
			if( noShiftRadio.isSelected() ) { settings.shiftMode = (StaticsModel.ShiftMode.None); }
			if( zeroMeanRadio.isSelected() ) { settings.shiftMode = (StaticsModel.ShiftMode.ZeroMean); }
			if( tieRadio.isSelected() ) { settings.shiftMode = (StaticsModel.ShiftMode.TieToAnother); }
			
			tieOptionsPanel.setVisible(tieRadio.isSelected());
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) 
	{
	}

	@Override
	public ActionBroadcaster getNotifier() {
		return null;
	}

	@Override
	public boolean canAdvance() {
		return true;
	}

	@Override
	public void leavePage() 
	{
		try {
			if( noShiftRadio.isSelected() ) { settings.shiftMode = (StaticsModel.ShiftMode.None); }
			if( zeroMeanRadio.isSelected() ) { settings.shiftMode = (StaticsModel.ShiftMode.ZeroMean); }
			if( tieRadio.isSelected() ) { settings.shiftMode = (StaticsModel.ShiftMode.TieToAnother); }
			
			// Stored whatever the mode is, so it holds the combo's selection even when the tie
			// option is not chosen.
			settings.tieDatumName = tieCombo.getSelectedString();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void enterPage() 
	{
		try {
			populateStaticsList();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
	}


}
