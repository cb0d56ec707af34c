/*
 * Builds the page that sets how final statics are shifted. Three radio buttons in one group map to
 * ShiftMode None, ZeroMean and TieToAnother. A panel with a combo of existing STATICS_ columns is
 * visible only while the tie option is selected. Radio clicks update the model immediately through
 * actionPerformed, and leavePage writes the mode again together with the tie column name.
 * enterPage reloads and sorts the column list each time the page opens.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.refraction.StaticsModel;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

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

/**
 * Lets the user choose how the final statics are shifted.
 *
 */
public class Page_Static_Shift extends LinearLayoutWidget implements WizardPage, ActionListener,
	ItemListener,DocumentListener
{
	protected StaticsModel delayTimeSettings;

	protected JRadioButton noShiftRadio=new JRadioButton("Do not shift final statics");
	protected JRadioButton zeroMeanRadio=new JRadioButton("Force final statics to have zero mean");
	protected JRadioButton tieToAnotherRadio=new JRadioButton("Force final statics to have same mean as another statics field");
	/**
	 * Keeps the three options mutually exclusive, so the mode assignments never conflict.
	 */
	protected ButtonGroup shiftButtonGroup=new ButtonGroup();

	protected LinearLayoutWidget tieFieldPanel;
	protected ComboStringListWrapper tieStaticsCombo;

	public Page_Static_Shift(StaticsModel inSettings)
	{
		super(Orientation.Vertical,3,null);
		try
		{
			delayTimeSettings=inSettings;

    		addComponent(noShiftRadio,0);
    		addComponent(zeroMeanRadio,0);
    		addComponent(tieToAnotherRadio,0);
    		shiftButtonGroup.add(noShiftRadio);
    		shiftButtonGroup.add(zeroMeanRadio);
    		shiftButtonGroup.add(tieToAnotherRadio);

    		noShiftRadio.setSelected(true);
    		// The model is set to None to match the default button, so the two agree even if the
    		// user never clicks.
    		delayTimeSettings.shiftMode=StaticsModel.ShiftMode.None;
    		noShiftRadio.addActionListener(this);
    		zeroMeanRadio.addActionListener(this);
    		tieToAnotherRadio.addActionListener(this);
    		tieStaticsCombo=new ComboStringListWrapper();

    		tieFieldPanel=addVerticalPanel(3,null,0);
    		tieFieldPanel.addComponent(new JLabel("Tie statics to this:"),0);
    		tieFieldPanel.addComponent(tieStaticsCombo,10);
			// Hidden at start because the tie option is not selected.
			tieFieldPanel.setVisible(false);

			addSpacing(10);
		} catch(Exception LocalError)
		{
			ErrorLogger.logError(LocalError);
		}
	}

	protected void loadStaticsList()
	{
		try
		{
			RefractionProject LocalProject=RefractionProject.getInstance();
			ArrayList<String> LocalList;
			// Lists columns with the STATICS_ prefix and sorts them in String natural order before
			// passing them to the combo.
			LocalList=SurveyTools.listSharedColumnsWithPrefix("STATICS_");
 			Collections.sort(LocalList);
 			tieStaticsCombo.setItems(LocalList);
 		}catch(Exception theError){ErrorLogger.logError(theError);}
	}

	@Override
	public void reset()
	{

	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(noShiftRadio.isSelected()) delayTimeSettings.shiftMode=StaticsModel.ShiftMode.None;
			if(zeroMeanRadio.isSelected()) delayTimeSettings.shiftMode=StaticsModel.ShiftMode.ZeroMean;
			if(tieToAnotherRadio.isSelected()) delayTimeSettings.shiftMode=StaticsModel.ShiftMode.TieToAnother;
			// Visibility follows the tie button, so choosing another option hides the panel again.
			tieFieldPanel.setVisible(tieToAnotherRadio.isSelected());
		}catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}

	}

	@Override
	public void itemStateChanged(ItemEvent event)
	{
	}


	@Override
	public ActionBroadcaster getNotifier()
	{
		return null;
	}

	@Override
	public boolean canAdvance()
	{
		return true;
	}

	@Override
	public void leavePage()
	{
		try
		{
			if(noShiftRadio.isSelected())
				delayTimeSettings.shiftMode=StaticsModel.ShiftMode.None;
			if(zeroMeanRadio.isSelected())
				delayTimeSettings.shiftMode=StaticsModel.ShiftMode.ZeroMean;
			if(tieToAnotherRadio.isSelected())
				delayTimeSettings.shiftMode=StaticsModel.ShiftMode.TieToAnother;
			// The tie name is stored for every mode, not only TieToAnother.
			delayTimeSettings.tieDatumName=tieStaticsCombo.getSelectedString();
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}
	}

	@Override
	public void enterPage()
	{
		try {
			// Reloading on entry picks up the statics columns that exist when the page opens.
			loadStaticsList();
		} catch (Exception theError) {
			ErrorLogger.logError(theError);
		}
	}


	@Override
	public void insertUpdate(DocumentEvent arg0)
	{
	}

	@Override
	public void removeUpdate(DocumentEvent arg0)
	{
	}

	@Override
	public void changedUpdate(DocumentEvent arg0)
	{
	}

}
