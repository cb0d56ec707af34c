/*
 * Wizard page where the user picks which attribute to modify: the weathering velocity or, for each
 * refractor layer, its velocity, elevation or delay time. reset fills the combo from
 * settings.layerCount and preselects the entry matching initialAttribute. leavePage decodes the
 * combo index into the modify flags, the refractor number and methodLabel in the shared
 * ModificationInfo, which later pages read. updateHelpText calls leavePage to get those flags, so
 * settings change on every selection, not only when the page is left.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.refraction.ModificationInfo;
import com.BrasaLin.survey.SurveyTools;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class Page_SelectAttribute extends LinearLayoutWidget implements WizardPage, ItemListener
{
    /**
     * Shared with the other pages; layerCount must be set before construction, since the
     * constructor calls reset.
     */
    protected ModificationInfo settings;
    
    public Page_SelectAttribute(ModificationInfo settings)
    {
        super(LinearLayoutWidget.Orientation.Vertical, 3, null);
        
        try
        {
            this.settings = settings;
            
            addSpacing(10);

            LinearLayoutWidget listPanel = addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);

            listPanel.addComponent(new JLabel("Select attribute"), 0);

            listPanel.addComponent(attributeCombo, 10);

            attributeCombo.addItemListener(this);

            addSpacing(10);
            
            addComponent(helpLabel, 0);
                
            reset();

            attributeCombo.addItemListener(this);

            addSpacing(10);
            
            updateHelpText();
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
    @Override
    public void reset()
    {
        try
        {
            // Suppresses itemStateChanged while removeAllItems, addItem and setSelectedIndex fire
            // item events; updateHelpText runs once at the end instead.
            this.suppressEvents = true;
            
            this.attributeCombo.removeAllItems();
            
            attributeCombo.addItem("Weathering velocity");
            
            attributeCombo.setSelectedIndex(0);
            
            // Refractor entries are offered only when the velocity column for layer 0 is found by
            // SurveyTools; otherwise the combo holds just the weathering velocity.
            if(SurveyTools.columnExistsInTables(ColumnNames.velocityColumn(0), true, true))
            {
                // Three entries per layer, in velocity, elevation, delay time order, which
                // leavePage relies on. Example: layerCount 2 gives 7 entries.
                for(int i = 1; i <= settings.layerCount; i++)
                {
                    attributeCombo.addItem(String.format("Refractor %d velocity ", i));
                    attributeCombo.addItem(String.format("Refractor %d elevation ", i));
                    attributeCombo.addItem(String.format("Refractor %d delay time ", i));
                }
                
                // Preselects the entry whose column name matches initialAttribute, ignoring case.
                // Layer i's velocity is at 1 + (i - 1) * 3, so layer 2's elevation is at 2 + 3 =
                // 5. With no match, the weathering velocity at index 0 stays selected.
                for(int i = 1; i <= settings.layerCount; i++)
                {
                    if(initialAttribute.equalsIgnoreCase(ColumnNames.velocityColumn(i)))
                    {
                        attributeCombo.setSelectedIndex(1 + (i - 1) * 3);
                    }
                    if(initialAttribute.equalsIgnoreCase(ColumnNames.elevationColumn(i)))
                    {
                        attributeCombo.setSelectedIndex(2 + (i - 1) * 3);
                    }
                    if(initialAttribute.equalsIgnoreCase(ColumnNames.delayTimeColumn(i)))
                    {
                        attributeCombo.setSelectedIndex(3 + (i - 1) * 3);
                    }
                }
            }
            
            this.suppressEvents = false;
            
            updateHelpText();
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
    protected void updateHelpText()
    {
        try
        {
            // Copies the current selection into settings first, so the text below follows the
            // combo and not flags stored earlier.
            leavePage();
            
            String text = "<HTML></HTML>";
            
            if(settings.modifyElevation)
            {
                text = "<HTML>The software should be allowed to modify the weathering velocity after this step</HTML>";
            }
            
            if(settings.modifyDelayTime)
            {
                text = "<HTML>Modifying the delay times here is usually not a good idea - it will invalidate the delay time solution. The refractor velocity field should be recomputed after this step.</HTML>";
            }
            
            // For index 0, leavePage sets modifyVelocity with refractor 0, so the weathering
            // velocity gets the text about refractor elevations.
            if(settings.modifyVelocity)
            {
                if(settings.refractor >= 1)
                {
                    text = "<HTML>Modifying a refractor velocity field will invalidate the delay time solution. It is suggested that delay time analysis be redone after this step.</HTML>";
                }
                else
                {
                    text = "<HTML>The software should be allowed to modify the refractor elevations using the delay time equation(s) after this step</HTML>";
                }
            }
            
            helpLabel.setText(text);
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
    
    /**
     * Column name of the attribute to preselect; it takes effect only at the next reset.
     */
    protected String initialAttribute = "";
    
    public void setInitialAttribute(String value)
    {
        try
        {
            initialAttribute = value;
            
            if(initialAttribute == null)
            {
                // Null is stored as empty so reset can call equalsIgnoreCase on it.
                initialAttribute = "";
            }
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    protected JComboBox<String> attributeCombo = new JComboBox<>();
    
    /**
     * Starts true so item events fired before the first reset finishes are ignored.
     */
    protected boolean suppressEvents = true;
    
    protected JLabel helpLabel = new JLabel();
    
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            if(suppressEvents)
            {
                return;
            }
            
            updateHelpText();
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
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
            // Stores the displayed text, which Page_Followup shows as the attribute.
            settings.methodLabel = (String)attributeCombo.getSelectedItem();
            
            settings.modifyDelayTime = false;

            settings.modifyVelocity = false;

            settings.modifyElevation = false;
            
            int index = this.attributeCombo.getSelectedIndex();
            
            // after the first entry, each refractor has three entries: velocity, elevation, delay time
            if(index >= 1)
            {
                // Worked example: index 5 gives i = 4; 4 % 3 = 1 sets modifyElevation, and
                // refractor = 1 + 4 / 3 = 2, which is layer 2's elevation.
                int i = index - 1;
                
                settings.modifyVelocity = (i % 3 == 0);
                
                settings.modifyElevation = (i % 3 == 1);
                
                settings.modifyDelayTime = (i % 3 == 2);
                
                settings.refractor = 1 + i / 3;
            }
            else
            {
                // Index 0, and also -1 when the combo is empty, is treated as the weathering
                // velocity with refractor 0.
                settings.modifyVelocity = true;

                settings.refractor = 0;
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
        
    }
}
