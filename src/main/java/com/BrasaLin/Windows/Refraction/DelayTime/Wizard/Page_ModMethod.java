/*
 * Wizard page where the user picks how to modify the chosen attribute and enters that method's
 * parameters. A list holds the method labels from the shared ModificationInfo, and a CardLayout
 * holds one parameter panel registered under the same label, so selecting a list entry shows its
 * panel by name and records it in settings.method. enterPage rebuilds the list for the current
 * attribute, and reset refreshes the project polygon and the region combo boxes. leavePage copies
 * every panel's fields into settings, whether or not that method was chosen.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.RegionType;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.refraction.ModificationInfo;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

public class Page_ModMethod extends LinearLayoutWidget implements WizardPage, ActionListener, javax.swing.event.ListSelectionListener
{
    protected ModificationInfo settings;

    public Page_ModMethod(ModificationInfo s)
    {
        super(LinearLayoutWidget.Orientation.Horizontal, 3, null);

        try
        {
            settings = s;

            // Each panel becomes one card; the card name it is added under must equal the list
            // entry text for valueChanged to find it.
            constantPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

            rangePanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

            smoothingPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

            interpolationPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

            columnPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

            clampPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

            columnPanel.addComponent(new JLabel("Select database column"), 0);

            columnPanel.addComponent(columnList, 0);

            reloadColumnsButton = columnPanel.addButton("Reload list of columns", this, 0);

            columnPanel.addSpacing(100);

            // Column names are read once here; the reload button fetches them again on demand.
            columnList.setItems(SurveyTools.listCommonShotReceiverColumns());

            // Index 0 means delete inside; leavePage turns that into insidePolygon true.
            deleteRegionBox.addItem("Delete inside the polygon");

            deleteRegionBox.addItem("Delete outside the polygon");

            deleteRegionBox.setSelectedIndex(0);

            interpolationPanel.addComponent(new JLabel("Deleted region will be interpolated"), 0);

            interpolationPanel.addComponent(deleteRegionBox, 0);

            interpolationPanel.addSpacing(100);

            smoothingPanel.addComponent(new JLabel("Smoothing radius (ft/m)"), 0);

            smoothingPanel.addComponent(smoothingRadiusField, 0);

            smoothingPanel.addSpacing(10);

            smoothingPanel.addComponent(smoothingRegionBox, 0);

            smoothingPanel.addSpacing(10);

            smoothingPanel.addComponent(new JLabel("Weight the smoothing using a database column:"), 0);

            smoothingPanel.addComponent(weightColumnList, 0);

            reloadWeightButton = smoothingPanel.addButton("Reload list of columns", this, 0);

            smoothingPanel.addSpacing(100);

            java.util.ArrayList<String> shotColumns = SurveyTools.listCommonShotReceiverColumns();

            // The placeholder at index 0 lets leavePage treat index 0 as no weighting; the reload
            // handler prepends the same entry so that rule keeps holding.
            shotColumns.add(0, "Do not use a column to weight smoothing");

            weightColumnList.setItems(shotColumns);

            // addRegionOptions reads settings.projectPolygon.hasPolygon(), so projectPolygon
            // must already be set when this page is built. reset() refreshes it later.
            addRegionOptions(smoothingRegionBox);

            clampPanel.addComponent(new JLabel("Minimum allowed value:"), 0);

            clampPanel.addComponent(clampMinField, 0);

            clampPanel.addComponent(new JLabel("Maximum allowed value:"), 0);

            clampPanel.addComponent(clampMaxField, 0);

            clampPanel.addSpacing(100);

            rangePanel.addComponent(new JLabel("Minimum allowed value:"), 0);

            rangePanel.addComponent(rangeMinField, 0);

            rangePanel.addComponent(new JLabel("Maximum allowed value:"), 0);

            rangePanel.addComponent(rangeMaxField, 0);

            rangePanel.addSpacing(10);

            rangePanel.addComponent(rangeRegionBox, 0);

            rangePanel.addSpacing(100);

            addRegionOptions(rangeRegionBox);

            constantPanel.addComponent(new JLabel("Constant value:"), 0);

            constantPanel.addComponent(constantField, 0);

            constantPanel.addSpacing(10);

            constantPanel.addComponent(constantRegionBox, 0);

            constantPanel.addSpacing(100);

            addRegionOptions(constantRegionBox);

            cardPanel.setLayout(cardLayout);

            javax.swing.DefaultListModel methodsList = new javax.swing.DefaultListModel();

            methodsList.addElement(settings.constantLabel);

            methodsList.addElement(settings.clipLabel);

            methodsList.addElement(settings.smoothLabel);

            methodsList.addElement(settings.polygonLabel);

            methodsList.addElement(settings.importLabel);

            methodsList.addElement(settings.upholeLabel);

            // Card names are the same label strings as the list entries, so the selected list
            // value can be passed straight to cardLayout.show.
            cardPanel.add(constantPanel, settings.constantLabel);

            cardPanel.add(rangePanel, settings.clipLabel);

            cardPanel.add(smoothingPanel, settings.smoothLabel);

            cardPanel.add(interpolationPanel, settings.polygonLabel);

            cardPanel.add(columnPanel, settings.importLabel);

            cardPanel.add(clampPanel, settings.upholeLabel);

            methodList.getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

            // The listener is attached before the model is set and the first row selected, so that
            // initial selection already sets settings.method and shows the first card.
            methodList.getSelectionModel().addListSelectionListener(this);

            methodList.setModel(methodsList);

            LinearLayoutWidget listPanel = addLayout(LinearLayoutWidget.Orientation.Vertical, 3, null, 0);

            listPanel.addComponent(new JLabel("Modification method:"), 0);

            listPanel.addComponent(new JScrollPane(methodList), 10);

            addSpacing(30);

            addComponent(cardPanel, 10);

            methodList.setSelectedIndex(0);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            RefractionProject.getInstance();
            
            if (e.getSource() == reloadWeightButton)
            {
                // Rebuilds the weight list the same way as the constructor, placeholder first, so
                // the index meaning used by leavePage is unchanged.
                java.util.ArrayList<String> shotColumns = SurveyTools.listCommonShotReceiverColumns();

                shotColumns.add(0, "Do not use a column to weight smoothing");

                weightColumnList.setItems(shotColumns);

                return;
            }

            // Any source other than the two reload buttons is ignored.
            if (e.getSource() != reloadColumnsButton)
            {
                return;
            }

            columnList.setItems(SurveyTools.listCommonShotReceiverColumns());
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void reset()
    {
        try
        {
            // Refreshes the polygon from the project so the visibility of the region choices
            // matches it.
            settings.projectPolygon = RefractionProject.getInstance().getPolygon();
            
            constantRegionBox.setVisible(settings.projectPolygon.hasPolygon());
            
            smoothingRegionBox.setVisible(settings.projectPolygon.hasPolygon());
            
            rangeRegionBox.setVisible(settings.projectPolygon.hasPolygon());
            
            // With no polygon, the hidden combos are forced back to index 0 so getSelectedRegion
            // returns NotUsed instead of an inside or outside choice made earlier; deleteRegionBox
            // is not touched.
            if (settings.projectPolygon.hasPolygon() == false)
            {
                constantRegionBox.setSelectedIndex(0);
                
                smoothingRegionBox.setSelectedIndex(0);
                
                rangeRegionBox.setSelectedIndex(0);
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public ActionBroadcaster getNotifier()
    {
        return null;
    }

    /**
     * Fills a region combo with three choices whose order matches getSelectedRegion (0 not used, 1
     * inside, 2 outside), selects the first, and hides the combo when the project has no polygon.
     */
    protected void addRegionOptions(JComboBox<String> combo)
    {
        try
        {
            combo.addItem("Do not use the polygon");
            
            combo.addItem("Modify INSIDE the polygon");
            
            combo.addItem("Modify OUTSIDE the polygon");
            
            combo.setSelectedIndex(0);
            
            combo.setVisible(settings.projectPolygon.hasPolygon());
            
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Combo box pre-filled with three region choices. getRegion returns the RegionType constant at
     * the selected position in the enum's declaration order, so the item order must follow that
     * enum, and a selection of -1 would index out of bounds.
     */
    protected class PolygonCombo extends JComboBox<String>
    {
        public PolygonCombo()
        {
            addItem("Do not use polygon");

            addItem("Inside polygon");

            addItem("Outside polygon");
        }

        public RegionType getRegion()
        {
            return RegionType.values()[getSelectedIndex()];
        }
    }

    protected JTextField rangeMaxField = new JTextField("1000");
    protected JTextField rangeMinField = new JTextField("1000");
    protected JTextField constantField = new JTextField("1000");
    protected JComboBox<String> rangeRegionBox = new JComboBox<>();
    protected JComboBox<String> constantRegionBox = new JComboBox<>();
    protected LinearLayoutWidget rangePanel;
    protected LinearLayoutWidget constantPanel;
    protected JTextField smoothingRadiusField = new JTextField("1000");
    protected JComboBox<String> smoothingRegionBox = new JComboBox<>();
    protected ComboStringListWrapper weightColumnList = new ComboStringListWrapper();
    protected LinearLayoutWidget smoothingPanel;
    protected LinearLayoutWidget interpolationPanel;
    protected LinearLayoutWidget columnPanel;
    protected ComboStringListWrapper columnList = new ComboStringListWrapper();
    /**
     * This is the card registered under upholeLabel; its two fields feed minUphole and maxUphole
     * in leavePage.
     */
    protected LinearLayoutWidget clampPanel;
    protected JTextField clampMinField = new JTextField("1000");
    protected JTextField clampMaxField = new JTextField("6000");
    protected JButton reloadWeightButton;
    protected JButton reloadColumnsButton;
    protected JComboBox<String> deleteRegionBox = new JComboBox<>();
    protected JPanel cardPanel = new JPanel();
    protected CardLayout cardLayout = new CardLayout();
    protected JList<String> methodList = new JList<>();

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        try
        {
            if(updatingSelection)
            {
                return;
            }
            
            // The selected text serves both as the method stored in settings and as the card name.
            settings.method = methodList.getSelectedValue();
            
            cardLayout.show(cardPanel, settings.method);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Maps a combo position to a region: 1 is inside, 2 is outside, and anything else, including
     * -1 for no selection, is NotUsed.
     */
    protected RegionType getSelectedRegion(JComboBox<String> combo)
    {
        try
        {
            if (combo.getSelectedIndex() == 1)
            {
                return RegionType.Inside;
            }
            else if (combo.getSelectedIndex() == 2)
            {
                return RegionType.Outside;
            }
            else
            {
                return RegionType.NotUsed;
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        
        return RegionType.NotUsed;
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
            // Fields of every card are stored, not only those of settings.method, so values typed
            // on another card are recorded too.
            settings.importColumn = columnList.getSelectedString();

            // Example: "Delete outside the polygon" is index 1, which gives insidePolygon false.
            settings.insidePolygon = deleteRegionBox.getSelectedIndex() == 0;

            settings.smoothingRadius = NumberParser.parseDouble(smoothingRadiusField, 1000, 1, 10000000);

            settings.smoothingPolygonMode = getSelectedRegion(smoothingRegionBox);

            // weightColumn gets the selected text even when the placeholder is chosen. useWeightColumn
            // records whether it is a real column.
            settings.useWeightColumn = weightColumnList.getSelectedIndex() >= 1;

            settings.weightColumn = weightColumnList.getSelectedString();

            settings.clipMin = NumberParser.parseDouble(rangeMinField, 0, -1e20, 1e20);

            settings.clipMax = NumberParser.parseDouble(rangeMaxField, 0, -1e20, 1e20);

            settings.clipPolygonMode = getSelectedRegion(rangeRegionBox);

            settings.constantValue = NumberParser.parseDouble(constantField, 0, -1e20, 1e20);

            settings.constantPolygonMode = getSelectedRegion(constantRegionBox);

            settings.minUphole = NumberParser.parseDouble(clampMinField, 1000, 100, 20000);

            settings.maxUphole = NumberParser.parseDouble(clampMaxField, 1000, 100, 20000);
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
    /**
     * Set by enterPage while it swaps the list model, so valueChanged ignores the selection events
     * that the rebuild fires; enterPage then sets settings.method itself.
     */
    protected boolean updatingSelection = false;
    
    @Override
    public void enterPage()
    {
        try
        {
            // the last method is only offered for the weathering velocity
            boolean uphole = settings.modifyVelocity && settings.refractor == 0;
            
            // Raised before the model is replaced, so the events from setModel and
            // setSelectedIndex do not reach valueChanged while the list is being rebuilt.
            updatingSelection = true;
            
            // The previous position is kept so the same method stays selected across visits where
            // it still exists.
            int index = methodList.getSelectedIndex();
            
            javax.swing.DefaultListModel methodsList = new javax.swing.DefaultListModel();

            methodsList.addElement(settings.constantLabel);

            methodsList.addElement(settings.clipLabel);

            methodsList.addElement(settings.smoothLabel);

            methodsList.addElement(settings.polygonLabel);

            methodsList.addElement(settings.importLabel);

            if (uphole)
            {
                methodsList.addElement(settings.upholeLabel);
            }
            else 
            {
                // Without the sixth entry the highest valid index is 4. Example: a page left on
                // the uphole method (index 5) comes back with the import method (index 4)
                // selected.
                index = Math.min(index, 4);
            }
            
            methodList.setModel(methodsList);
            methodList.setSelectedIndex(index);
            
            // Set directly here because valueChanged was suppressed during the rebuild.
            settings.method = methodList.getSelectedValue();
            
            cardLayout.show(cardPanel, settings.method);
            
            updatingSelection = false;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        // Cleared again after the catch, so an exception inside the block cannot leave
        // valueChanged ignoring every later selection.
        updatingSelection = false;
    }
}
