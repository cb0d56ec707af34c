/*
 * Wizard page that shows the chosen attribute and a description of the modification, then offers a
 * follow-up choice that is turned into settings.mode. enterPage rewrites the radio-button texts
 * from the modify flags and refractor number that Page_SelectAttribute.leavePage stores in the
 * shared ModificationInfo. leavePage maps the selected button back to a ModifyMode using the same
 * flags, so the two methods must agree on what each button means in each case.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.refraction.ModificationInfo;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class Page_Followup extends LinearLayoutWidget implements WizardPage
{
    /**
     * Shared with the other wizard pages; this page reads methodLabel, the modify flags and
     * refractor, and writes only mode.
     */
    protected ModificationInfo settings;

    public Page_Followup(ModificationInfo settings)
    {
        super(LinearLayoutWidget.Orientation.Vertical, 3, null);

        try
        {
            this.settings = settings;

            attributeLabel.setForeground(Color.red);

            modificationLabel.setForeground(Color.red);

            GridLayoutWidget gridPanel = addGrid(3, 0);

            gridPanel.addRow(0, new JLabel("Attribute:  "), attributeLabel);

            gridPanel.addRow(1, new JLabel("Modification:  "), modificationLabel);

            addSpacing(12);

            // Grouping makes the buttons mutually exclusive, so at most one of them reports
            // isSelected in leavePage.
            ButtonGroup buttonGroup = new ButtonGroup();

            LinearLayoutWidget optionPanel = addLayout(LinearLayoutWidget.Orientation.Vertical, 3, null, 10);

            optionPanel.addComponent(option1Button, 0);

            buttonGroup.add(option1Button);

            optionPanel.addComponent(option2Button, 0);

            buttonGroup.add(option2Button);

            optionPanel.addComponent(option3Button, 0);

            buttonGroup.add(option3Button);

            optionPanel.addSpacing(10);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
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
    public boolean canAdvance()
    {
        return true;
    }

    @Override
    public void leavePage()
    {
        try
        {
            // This is the result when no test below matches. Page_SelectAttribute.leavePage sets
            // exactly one modify flag and a refractor of either 0 or at least 1, so at most one of
            // the four tests passes. Example: refractor 2 elevation with option1 gives
            // ModifyWeathering; refractor 2 velocity with option1 stays Nothing.
            settings.mode = ModificationInfo.ModifyMode.Nothing;

            if (settings.modifyElevation && option1Button.isSelected())
            {
                settings.mode = ModificationInfo.ModifyMode.ModifyWeathering;
            }

            // For the weathering velocity (refractor 0), the first, recommended button is the one
            // that modifies elevations.
            if (settings.modifyVelocity && settings.refractor <= 0 && option1Button.isSelected())
            {
                settings.mode = ModificationInfo.ModifyMode.ModifyElevations;
            }

            // For a refractor velocity the recommendation is to do nothing, so elevations are
            // modified only through the second button.
            if (settings.modifyVelocity && settings.refractor >= 1 && option2Button.isSelected())
            {
                settings.mode = ModificationInfo.ModifyMode.ModifyElevations;
            }

            if (settings.modifyDelayTime && option2Button.isSelected())
            {
                settings.mode = ModificationInfo.ModifyMode.ModifyElevations;
            }
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void enterPage()
    {
        try
        {
            // describe() is evaluated on every entry, so the text follows whatever the earlier
            // pages stored in settings.
            attributeLabel.setText(settings.methodLabel);

            modificationLabel.setText(settings.describe());

            // All buttons are hidden first, so a case with no matching flag shows no choices.
            option1Button.setVisible(false);

            option2Button.setVisible(false);

            option3Button.setVisible(false);

            // The first, recommended option is preselected on every entry, replacing a choice made
            // on an earlier visit.
            option1Button.setSelected(true);

            if (settings.modifyElevation)
            {
                option1Button.setText("<HTML>Recommendation - let the software modify the weathering velocity  using the delay time equations</HTML>");

                option2Button.setText("<HTML>Do nothing</HTML>");

                option1Button.setVisible(true);

                option2Button.setVisible(true);
            }

            if (settings.modifyVelocity && settings.refractor <= 0)
            {
                option1Button.setText("<HTML>Recommendation - let the software modify the refractor elevations using the delay time equations</HTML>");

                option2Button.setText("<HTML>Do nothing</HTML>");

                option1Button.setVisible(true);

                option2Button.setVisible(true);
            }

            if (settings.modifyVelocity && settings.refractor >= 1)
            {
                option1Button.setText("<HTML>Recommendation - The software should do nothing. It might be a good idea to re-do delay time analysis now.</HTML>");

                option2Button.setText("<HTML>The software should modify the refractor elevations using the delay time equations</HTML>");

                option1Button.setVisible(true);

                option2Button.setVisible(true);
            }

            if (settings.modifyDelayTime)
            {
                option1Button.setText("<HTML>Recommendation - The software should do nothing. It might be a good idea to re-do refractor velocity analysis now.</HTML>");

                option2Button.setText("<HTML>The software should modify the refractor elevations using the delay time equations</HTML>");

                option1Button.setVisible(true);

                option2Button.setVisible(true);
            }
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    protected JLabel attributeLabel = new JLabel("");
    protected JLabel modificationLabel = new JLabel("");

    protected JRadioButton option1Button = new JRadioButton("");
    protected JRadioButton option2Button = new JRadioButton("");
    protected JRadioButton option3Button = new JRadioButton("");
}
