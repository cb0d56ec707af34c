/*
 * Offers a choice of which model attribute to modify and records it in the shared
 * ModificationInfo. reset fills the combo with a weathering velocity entry and, only when the
 * weathering velocity column exists in the tables, three entries per refractor. It then preselects
 * the entry whose column name matches attributeName. leavePage turns the selected index back into
 * the model's modify flags, refractor number and method label. updateMessage calls leavePage
 * first, so its advice text reads flags that match the combo. Selection changes reach
 * updateMessage through itemStateChanged, and setAttributeName has to come before reset for the
 * preselection to use the new name.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.refraction.ModificationInfo;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

// -------------------------------------------------------------------------------------------
// Wizard page to select the model attribute (velocity, elevation or delay time) to modify
// -------------------------------------------------------------------------------------------
public class Page_IMB_SelectAttribute extends LinearLayoutWidget implements WizardPage, ItemListener
{
	/**
	 * Shared with the other wizard pages; reset reads layerCount from it and leavePage writes the
	 * chosen attribute into it.
	 */
	protected ModificationInfo model;
	protected JComboBox<String> attributeCombo = new JComboBox<String>();
	/**
	 * Blocks itemStateChanged while reset clears and refills the combo, because removing, adding
	 * and selecting items fires item events that would otherwise run updateMessage on a half-built
	 * list.
	 */
	protected boolean updating = true;

	protected JLabel messageLabel = new JLabel();

	public Page_IMB_SelectAttribute(ModificationInfo newModel)
	{
		super( LinearLayoutWidget.Orientation.Vertical, 3, null );

		try
		{
			model = newModel;

			this.addSpacing(10);

			LinearLayoutWidget row = this.addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);
			row.addComponent( new JLabel("Select attribute"), 0 );
			row.addComponent( attributeCombo, 10 );
			attributeCombo.addItemListener(this);

			this.addSpacing(10);
			this.addComponent( messageLabel, 0 );

			this.reset();
			attributeCombo.addItemListener(this);
			this.addSpacing(10);

			this.updateMessage();

		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void reset()
	{
		try
		{
			updating = true;

			// Index 0 is always the weathering velocity entry, which leavePage records as a
			// velocity change on refractor 0.
			attributeCombo.removeAllItems();
			attributeCombo.addItem("Weathering velocity");

			attributeCombo.setSelectedIndex( 0 );

			// Refractor entries are only offered once the weathering velocity column exists
			if (SurveyTools.columnExistsInTables( ColumnNames.velocityColumn(0), true, true ))
			{		
				// Entries follow a fixed pattern of three per refractor, so refractor i occupies
				// indexes 3i-2, 3i-1 and 3i; with two refractors the combo holds 7 items.
				for(int i = 1; i <= model.layerCount; ++i)
				{
					attributeCombo.addItem(String.format("Refractor %d velocity ", i));
					attributeCombo.addItem(String.format("Refractor %d elevation ", i));
					attributeCombo.addItem(String.format("Refractor %d delay time ", i));
				}

				for(int i = 1; i <= model.layerCount; ++i)
				{
					// Case-insensitive match of the requested attribute against each refractor's
					// column names; refractor 2 elevation selects 2 + 3 * 1 = 5. With no match the
					// weathering velocity entry stays selected, and if several match the last one
					// wins.
					if (attributeName.equalsIgnoreCase( ColumnNames.velocityColumn(i) ))
						attributeCombo.setSelectedIndex( 1 + 3 * (i - 1) );

					if (attributeName.equalsIgnoreCase( ColumnNames.elevationColumn(i) ))
						attributeCombo.setSelectedIndex( 2 + 3 * (i - 1) );

					if (attributeName.equalsIgnoreCase( ColumnNames.delayTimeColumn(i) ))
						attributeCombo.setSelectedIndex( 3 + 3 * (i - 1) );
				}
			}

			updating = false;

			this.updateMessage();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	protected void updateMessage()
	{
		try
		{
			this.leavePage();

			String message = "<HTML></HTML>";

			// The checks run in order and a later match replaces an earlier message; leavePage
			// sets exactly one of the three flags, so only one branch applies.
			if (model.modifyElevation)
				message = "<HTML>The software should be allowed to modify the weathering velocity after this step</HTML>";

			if (model.modifyDelayTime)
				message = "<HTML>Modifying the delay times here is usually not a good idea - it will invalidate the delay time solution. The refractor velocity field should be recomputed after this step.</HTML>";

			if (model.modifyVelocity)
			{
				// Refractor 0 stands for the weathering velocity entry, so the message about
				// refractor elevations appears only for that entry.
				if (model.refractor >= 1)
					message = "<HTML>Modifying a refractor velocity field will invalidate the delay time solution. It is suggested that delay time analysis be redone after this step.</HTML>";
				else
					message = "<HTML>The software should be allowed to modify the refractor elevations using the delay time equation(s) after this step</HTML>";
			}

			messageLabel.setText(message);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Column name used by reset to preselect an entry; setAttributeName keeps it non-null so
	 * equalsIgnoreCase can be called on it.
	 */
	protected String attributeName = "";

	public void setAttributeName(String newAttributeName)
	{
		try
		{
			attributeName = newAttributeName;
			if (attributeName == null)
				attributeName = "";
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			if (updating)
				return;

			this.updateMessage();
		}
		catch (Exception exception)
		{
			ErrorLogger.log(exception);
		}
	}

	@Override
	public void enterPage()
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
			model.methodLabel = (String) attributeCombo.getSelectedItem();

			model.modifyDelayTime = false;
			model.modifyVelocity = false;
			model.modifyElevation = false;

			int sel = attributeCombo.getSelectedIndex();

			// Reverses the layout used in reset: subtract 1, then % 3 picks the attribute and / 3
			// picks the refractor. For example, index 6 gives 5, so 5 % 3 = 2 sets
			// modifyDelayTime and 1 + 5 / 3 = 2 gives refractor 2.
			if (sel >= 1)
			{
				sel = sel - 1;

				model.modifyVelocity = ((sel % 3) == 0);
				model.modifyElevation = ((sel % 3) == 1);
				model.modifyDelayTime = ((sel % 3) == 2);

				model.refractor = (1 + (sel / 3));
			}
			else
			{
				// Index 0 lands here and becomes a velocity change on refractor 0, with the other
				// two flags left false.
				model.modifyVelocity = true;
				model.refractor = 0;
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
}
