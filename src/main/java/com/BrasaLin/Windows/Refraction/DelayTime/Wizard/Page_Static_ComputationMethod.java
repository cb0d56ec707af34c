/*
 * Builds a wizard page that explains the formula Static = T_F - T_I and offers two radio options
 * for computing T_I. The selected option is mapped to and from the shared StaticsModel's
 * refractorChoice. The two buttons share one ButtonGroup, and Option 1 is selected at start.
 * enterPage copies the model's choice onto the buttons and leavePage copies the selection back, so
 * enterPage should run before the page is shown and leavePage when it is left. The listener
 * methods and reset do nothing here.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.HtmlBuilder;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.refraction.StaticsModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class Page_Static_ComputationMethod extends LinearLayoutWidget implements WizardPage,
	ActionListener, ItemListener
{
	/**
	 * Settings model shared with the other wizard pages; this page reads and writes only
	 * refractorChoice.
	 */
	protected StaticsModel delayTimeSettings;

	/**
	 * Groups the two option buttons, so selecting one clears the other.
	 */
	protected ButtonGroup buttonGroup=new ButtonGroup();
	protected JRadioButton option1Radio;
	protected JRadioButton option2Radio;

	public Page_Static_ComputationMethod(StaticsModel inSettings)
	{
		super(Orientation.Vertical,3,null);
		JLabel LocalLabel;
		JLabel theLabel;
		try
		{
		    HtmlBuilder LocalBuilder=new HtmlBuilder();
		    LocalBuilder.addLine("Static = T_F - T_I where ");
		    LocalBuilder.addLine("T_I = travel time from shot/receiver location to intermediate datum");
		    LocalBuilder.addLine("T_F = travel time from intermediate datum to final datum");
			theLabel=new JLabel(LocalBuilder.toHtml());
			addComponent(theLabel,0);

			addSpacing(10);
	        LocalBuilder=new HtmlBuilder();
	        LocalBuilder.addLine("Flatirons includes two options for computing T_I.");
	        theLabel=new JLabel(LocalBuilder.toHtml());
	        addComponent(theLabel,0);

			addSpacing(20);

			option1Radio=new JRadioButton("Option 1");
			option2Radio=new JRadioButton("Option 2");
			buttonGroup.add(option1Radio);
			buttonGroup.add(option2Radio);
			// Option 1 is shown as the default until enterPage applies the model's value.
			option1Radio.setSelected(true);

			addComponent(option1Radio,0);
		    LocalBuilder=new HtmlBuilder();
			LocalBuilder.addColoredLine("This method always uses the surface of the deepest refractor","blue");
            LocalBuilder.addColoredLine("1) First compute the travel time down to the deepest refractor surface","black");
            LocalBuilder.addColoredLine("2) Then compute the travel time from the refractor surface to the intermediate datum. If the intermediate datum is ABOVE the refractor surface then this time is subtracted from T_I, if below then this time is added to T_I.","black");
			LocalLabel=new JLabel(LocalBuilder.toHtml());
			addComponent(LocalLabel,0);

			addSpacing(20);
			addComponent(option2Radio,0);
		    LocalBuilder=new HtmlBuilder();
			LocalBuilder.addColoredLine("This method does not always use the surface of the deepest refractor.","blue");
			LocalBuilder.addColoredLine("This method simply computes the travel time from the shot/receiver down to the intermediate datum.","black");
			LocalLabel=new JLabel(LocalBuilder.toHtml());
			addComponent(LocalLabel,0);

			addSpacing(10);
			// The model is stored after every component is built; enterPage and leavePage both
			// dereference it.
			delayTimeSettings=inSettings;
		} catch(Exception LocalError)
		{
			LocalError.printStackTrace();
		}
	}

	@Override
	public void reset()
	{
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
	}

	@Override
	public void itemStateChanged(ItemEvent arg0)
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
		// Advancing is always allowed because the group starts with Option 1 selected and a click
		// can only move the selection, never clear it.
		return true;
	}

	@Override
	public void leavePage()
	{
		try
		{
			// Option 1 maps to AlwaysUseDeepestRefractor and Option 2 to JustUseIntermediateDatum;
			// since the group allows one selection, at most one assignment runs.
			if(option1Radio.isSelected()) delayTimeSettings.refractorChoice=StaticsModel.RefractorChoice.AlwaysUseDeepestRefractor;
			if(option2Radio.isSelected()) delayTimeSettings.refractorChoice=StaticsModel.RefractorChoice.JustUseIntermediateDatum;
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}
	}

	@Override
	public void enterPage()
	{
		try
		{
			// If refractorChoice matches neither constant, neither button is changed and the
			// current selection stays.
			if(delayTimeSettings.refractorChoice==StaticsModel.RefractorChoice.AlwaysUseDeepestRefractor) option1Radio.setSelected(true);
			if(delayTimeSettings.refractorChoice==StaticsModel.RefractorChoice.JustUseIntermediateDatum) option2Radio.setSelected(true);
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}
	}

}
