/*
 * Builds a vertical wizard page for setting up layer statics. It has a table over the project's
 * model ranges, a statics-name field, a choice of intermediate and final datum, a
 * residual-correction option and a compute button. Every edit to the name, and every toggle of the
 * overwrite box, re-runs validateStaticsName, which enables or disables the compute button and
 * decides canAdvance. Each datum combo switches a CardLayout panel whose card names are the enum
 * Description strings. The two create...DatumModel methods turn a constant-elevation choice into a
 * Grid3D filled with that elevation. Pressing compute calls computeStatics, which is empty here.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Widget which provides function to compute layer static
 * correction methods
 */
public class TomoLayerStaticsWidget
        extends LinearLayoutWidget
        implements ActionBroadcaster.ChangeListener2, com.BrasaLin.Windows.wizard.WizardPage, ActionListener, ItemListener, DocumentListener {

    /**
     * Options for describing the intermediate datum
     */
    protected enum IntermediateDatumType {
        /**
         * Each Description is both the text shown in the combo box and the CardLayout card name,
         * so the strings must stay unique within the enum. Declaration order is also combo order,
         * which makes FixedElevation index 0 and the initial choice.
         */
        FixedElevation("Intermediate datum at a constant elevation"),
        FixedDepth("Intermediate datum at a fixed depth below the surface"),
        RefractorSurface("Intermediate datum at a refractor surface"),
        NotUsed("Intermediate datum not used");

        public final String Description;

        IntermediateDatumType(String description) {
            Description = description;
        }


    }

    //region fields and constants

    protected JTextField     staticsNameField    = new JTextField("HybridVersion1");
    /**
     * Shows the outcome of validateStaticsName: red for a rejected name, blue for a new column,
     * and okColor when an existing column will be overwritten.
     */
    protected JLabel         statusLabel         = new JLabel("");
    /**
     * Starts unchecked. While unchecked, a name whose STATICS_ column already exists is rejected.
     */
    protected JCheckBox      overwriteCheckBox   = new JCheckBox("Overwrite existing statics values");
    protected Color          okColor             = new Color(150, 150, 0);
    /**
     * Holds "STATICS_" plus the accepted name after a successful validation, and "" after any
     * failed one, so it never keeps a stale column name.
     */
    protected String         staticsColumn       = "";

    // intermediate datum panel
    protected IntermediateDatumType intermediateDatum = IntermediateDatumType.FixedElevation;
    /**
     * The combo's selected string picks the visible card in intermediatePanel through
     * intermediateLayout.
     */
    protected JComboBox<String>     intermediateDatumCombo = new JComboBox<>();
    protected JPanel                intermediatePanel = new JPanel();
    protected CardLayout            intermediateLayout = new CardLayout();
    protected GridLayoutWidget      refractorSurfacePanel;
    protected JCheckBox             smoothCheckBox      = new JCheckBox("Smooth refractor surface");
    /**
     * These two fields show placeholder text while smoothing is off and numbers while it is on.
     * smoothingActive records which one they currently hold.
     */
    protected JTextField            smoothRadiusField   = new JTextField("Only used if smoothing");
    protected JTextField            downwardShiftField  = new JTextField("Only used if smoothing");
    /**
     * True only while the radius and shift fields hold numbers. The smoothing handler checks it so
     * that it never parses the placeholder text.
     */
    protected boolean               smoothingActive     = false;

    protected LinearLayoutWidget    fixedDepthPanel;
    protected JTextField            fixedDepthField     = new JTextField("200");
    protected LinearLayoutWidget    fixedElevationPanel;
    protected JTextField            fixedElevationField = new JTextField("1000");


    /**
     * Remembered radius and shift, written back into the fields each time smoothing is switched on
     * and refreshed from the fields when it is switched off.
     */
    protected double smoothRadius       = 500;
    protected double downwardShift      = 100;

     /**
     * Define options for describing the final datum for which refraction
     * statics are computed
     */
    protected enum FinalDatumType {
        /**
         * As with the intermediate enum, each Description doubles as combo item and card name for
         * finalPanel.
         */
        FixedElevation("Final datum at a constant elevation"),
        FixedDepth("Final datum at a fixed depth below the surface"),
        NotUsed("Final datum not used");

        public final String Description;

        FinalDatumType(String description) {
            Description = description;
        }
    }

    // final datum panel
    protected FinalDatumType        finalDatum = FinalDatumType.FixedElevation;
    protected JComboBox<String>     finalDatumCombo;
    protected JPanel                finalPanel = new JPanel();
    protected CardLayout            finalLayout = new CardLayout();
    protected JCheckBox             zeroMeanCheckBox = new JCheckBox("Force final static field to be zero-mean");
    /**
     * Created in the constructor directly on the step 4 panel, outside the card panel, so it stays
     * visible whatever final datum is chosen.
     */
    protected JTextField            replacementVelocityField;

    protected LinearLayoutWidget    finalFixedDepthPanel;
    protected JTextField            finalFixedDepthField = new JTextField("200");
    protected LinearLayoutWidget    finalFixedElevationPanel;
    protected JTextField            finalFixedElevationField = new JTextField("1000");

    // model ranges and raypath correction
    protected JTable                modelRangesTable    = new JTable();
    /**
     * Wraps the range table of the project's hybrid version model. The table at step 1 displays
     * and edits it through this model.
     */
    protected EditableHeaderTableModel modelRangesModel;
    protected JCheckBox             residualCorrectionCheckBox  = new JCheckBox("Add residual raypath correction");

    // buttons
    /**
     * The button to compute the statics
     */
    protected JButton computeButton;

    //endregion

    //region construction and initialization

    /**
     * Constructor
     *
     * Creates the main user interface
     */
    public TomoLayerStaticsWidget() {
        super(LinearLayoutWidget.Orientation.Vertical, 3, null);

        // A failure anywhere in building the interface is only logged, which can leave the widget
        // partly built.
        try {
            // get the project data
            RefractionProject project = RefractionProject.getInstance();

            // ----------------------------------
            // step 1 tab; set refraction layer model ranges in grid cells
            LinearLayoutWidget step1Panel = addVerticalPanel(4, "Model ranges", 0);

            modelRangesTable.setShowGrid(true);
            modelRangesTable.setGridColor(Color.LIGHT_GRAY);

            // The project singleton supplies the range table. It is read once here, so the table
            // reflects the project state at construction time.
            modelRangesModel = new EditableHeaderTableModel(project.getHybridVersionModel().getRangeTable());
            modelRangesTable.setModel(modelRangesModel);
            JScrollPane modelRangesScrollPane = new JScrollPane(modelRangesTable);

            step1Panel.addComponent(modelRangesScrollPane, 11);
            step1Panel.setMinimumSize(new Dimension(200, 170));

            // ----------------------------------
            // step 2 panel; statics name

            LinearLayoutWidget step2Panel = addVerticalPanel(0, "Name of the statics field", 0);

            step2Panel.addComponent(staticsNameField, 0);
            step2Panel.addComponent(statusLabel, 0);
            step2Panel.addComponent(overwriteCheckBox, 0);

            // Each insert, removal or change in the name document triggers a revalidation through
            // the DocumentListener methods below.
            staticsNameField.getDocument().addDocumentListener(this);
            overwriteCheckBox.setSelected(false);
            // Toggling overwrite must revalidate, because accepting an existing column depends on
            // this box.
            overwriteCheckBox.addActionListener(this);

            // ----------------------------------
            // step 3 panel; choice of intermediate datum

            LinearLayoutWidget step3Panel = addVerticalPanel(0, "Intermediate datum", 0);

            // The four cards are added below, keyed by the enum descriptions.
            intermediatePanel.setLayout(intermediateLayout);

            refractorSurfacePanel = new GridLayoutWidget(0, null);
            fixedDepthPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
            fixedElevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

            // The field returned by addTextField replaces the initial field object, so it is this
            // returned field that is read later.
            fixedDepthField = fixedDepthPanel.addTextField("Fixed depth (ft/m)", "200", null);
            fixedDepthPanel.addSpacing(10);

            // The returned field is the one createIntermediateDatumModel parses for the constant
            // elevation.
            fixedElevationField = fixedElevationPanel.addTextField("Fixed Elevation (ft/m)", "0", null);
            fixedElevationPanel.addSpacing(10);

            int gridRow = 0;
            refractorSurfacePanel.addRow(gridRow++, new JLabel(" "), smoothCheckBox);
            refractorSurfacePanel.addRow(gridRow++, new JLabel("Smooth radius"), smoothRadiusField);
            refractorSurfacePanel.addRow(gridRow++, new JLabel("Downward shift"), downwardShiftField);
            // An empty cell on the row after the three controls, with weights 5.0 and 5.0.
            refractorSurfacePanel.addCell(new JLabel(""), gridRow, 0, 5.0, 5.0);

            smoothCheckBox.setSelected(false);
            smoothCheckBox.addActionListener(this);
            // Both smoothing inputs start disabled because the checkbox starts unselected. The
            // action handler keeps their enabled state in step with it.
            smoothRadiusField.setEnabled(smoothCheckBox.isSelected());
            downwardShiftField.setEnabled(smoothCheckBox.isSelected());

            step3Panel.addComponent(intermediateDatumCombo, 10);
            // Items are added in enum order, so index 0 is "Intermediate datum at a constant
            // elevation".
            for (IntermediateDatumType view : IntermediateDatumType.values()) {
                intermediateDatumCombo.addItem(view.Description);
            }
            intermediateDatumCombo.setSelectedIndex(0);
            intermediateDatumCombo.addItemListener(this);

            // NotUsed maps to an empty panel, so choosing it simply clears the option area.
            intermediatePanel.add(new JPanel(), IntermediateDatumType.NotUsed.Description);
            intermediatePanel.add(fixedElevationPanel, IntermediateDatumType.FixedElevation.Description);
            intermediatePanel.add(fixedDepthPanel, IntermediateDatumType.FixedDepth.Description);
            intermediatePanel.add(refractorSurfacePanel, IntermediateDatumType.RefractorSurface.Description);

            step3Panel.addComponent(intermediatePanel, 10);

            // set the panel that is shown
            intermediateLayout.show(intermediatePanel, (String)intermediateDatumCombo.getSelectedItem());

            step3Panel.setMinimumSize(new Dimension(200, 180));

            // ----------------------------------
            // step 4 panel; choice of final datum

            LinearLayoutWidget step4Panel = addVerticalPanel(0, "Final datum", 0);

            finalPanel.setLayout(finalLayout);

            finalFixedDepthPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
            finalFixedElevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

            finalFixedDepthField = finalFixedDepthPanel.addTextField("Fixed depth (ft/m)", "200", null);
            finalFixedDepthPanel.addSpacing(10);

            finalFixedElevationField = finalFixedElevationPanel.addTextField("Fixed Elevation (ft/m)", "0", null);
            finalFixedElevationPanel.addSpacing(10);

            replacementVelocityField = step4Panel.addTextField("Replacement velocity", "1000", null);

            step4Panel.addComponent(zeroMeanCheckBox, 0);

            // The combo comes from addComboBox with this widget passed in. Its items are filled in
            // afterwards in FinalDatumType order.
            finalDatumCombo = step4Panel.addComboBox("Datum specification:", this);
            for (FinalDatumType view : FinalDatumType.values()) {
                finalDatumCombo.addItem(view.Description);
            }
            // Index 0 is the FixedElevation description, matching the default finalDatum value.
            finalDatumCombo.setSelectedIndex(0);

            finalPanel.add(new JPanel(), FinalDatumType.NotUsed.Description);
            finalPanel.add(finalFixedElevationPanel, FinalDatumType.FixedElevation.Description);
            finalPanel.add(finalFixedDepthPanel, FinalDatumType.FixedDepth.Description);

            step4Panel.addComponent(finalPanel, 10);

            // set the panel that is shown
            finalLayout.show(finalPanel, (String)finalDatumCombo.getSelectedItem());

            // ----------------------------------
            // step 5 panel; add raypath corrections

            addSpacing(20);
            addComponent(residualCorrectionCheckBox, 0);

            addSpacing(20);
            // compute/results window button
            computeButton = this.addButton("Compute static", this, 0);

            addSpacing(10);
            LayoutHelper.applyLayout(this, -2, null, true);

            // Sets the initial status and button state for the default name. "HybridVersion1" maps
            // to column STATICS_HybridVersion1.
            validateStaticsName();
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Called when a selection changes
     *
     * @param source The object that caused the event
     * @param selectedItem The selected item
     */
    public void onChange(Object source, Object selectedItem) {
        try {
            String item = null;
            if((selectedItem != null) && (selectedItem instanceof String)) {
                item = (String) selectedItem;
            }

        }
        catch(Exception ex){
            ErrorLogger.log(ex);
        }
    }

    /**
     * Resets the widget; there is nothing to reset here
     */
    @Override
    public void reset() {

    }

    //endregion

    //region public access functions

    protected Grid3D createFinalDatumModel() {
        try {
            // get the the refraction project
            RefractionProject project = RefractionProject.getInstance();

            // only a constant-elevation datum yields a model
            if(!finalDatumCombo.getSelectedItem().toString()
                    .equalsIgnoreCase(FinalDatumType.FixedElevation.Description))
                return null;

            // A grid is created from the project and every cell is set to the same value, the
            // parsed final elevation cast to float. The elevation is parsed with a 0.0 default and
            // bounds of -100000 and 100000.
            Grid3D datumGrid = project.createGrid(200.0, 300.0, 300.0);
            datumGrid.fill((float)NumberParser.parseDouble(finalFixedElevationField, 0.0,  -100000, 100000));
            return datumGrid;
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
            // Callers receive null both for non-constant datum choices and for failures, so they
            // cannot tell the two apart.
            return null;
        }
    }

    protected Grid3D createIntermediateDatumModel() {
        try {
            // get the the refraction project
            RefractionProject project = RefractionProject.getInstance();

            // only a constant-elevation datum yields a model
            if(!intermediateDatumCombo.getSelectedItem().toString()
                    .equalsIgnoreCase(IntermediateDatumType.FixedElevation.Description))
                return null;

            Grid3D datumGrid = project.createGrid(200.0, 300.0, 300.0);
            // Reads fixedElevationField, the field returned by addTextField in the constructor,
            // which starts at "0".
            datumGrid.fill((float)NumberParser.parseDouble(fixedElevationField, 0.0,  -100000, 100000));
            return datumGrid;
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    /**
     * Hook for computing the statics; does nothing here
     */
    public void computeStatics() {

    }

    //endregion

    //region callbacks

    /**
     * Callback for component actions
     *
     * @param event Describes the event
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // compute button
            if(event.getSource() == this.computeButton) {
                computeStatics();
                return;
            }

            // overwrite checkbox
            if(event.getSource() == this.overwriteCheckBox) {
                validateStaticsName();
            }

            // handle smoothing check box
            if(event.getSource() == this.smoothCheckBox) {

                // The current field values are saved before the fields can be overwritten with
                // placeholder text. For example, with smoothing on and the radius edited to 750,
                // unchecking stores 750 in smoothRadius. Checking again later shows "750.0".
                if(this.smoothingActive) {
                    this.smoothRadius = NumberParser.parseDouble(this.smoothRadiusField, 100,  1, 999999);
                    this.downwardShift = NumberParser.parseDouble(this.downwardShiftField, 0,  -9999,  999999);
                }
                // When the box is being cleared, placeholder text goes back in and the flag drops,
                // so the next toggle skips parsing.
                if(!this.smoothCheckBox.isSelected()) {
                    smoothRadiusField.setText("Only used if smoothing");
                    downwardShiftField.setText("Only used if smoothing");
                    this.smoothingActive = false;
                }
                else {
                    // Restores the remembered values. Right after construction these are 500 and
                    // 100, shown as "500.0" and "100.0".
                    smoothRadiusField.setText(Double.toString(this.smoothRadius));
                    downwardShiftField.setText(Double.toString(this.downwardShift));
                    this.smoothingActive = true;
                }
                // Inputs are editable only while smoothing is selected, which matches the text
                // just written into them.
                smoothRadiusField.setEnabled(smoothCheckBox.isSelected());
                downwardShiftField.setEnabled(smoothCheckBox.isSelected());
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Process an item state change event; deal with choices of datum plane
     *
     * @param event The event
     */
    @Override
    public void itemStateChanged(ItemEvent event) {
        try {
            // handle combo for final datum options
            if(event.getSource() == this.finalDatumCombo) {
                finalLayout.show(finalPanel, (String)finalDatumCombo.getSelectedItem());
            }

            // handle combo for intermediate datum options
            if(event.getSource() == this.intermediateDatumCombo) {
                intermediateLayout.show(intermediatePanel, (String)intermediateDatumCombo.getSelectedItem());
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public ActionBroadcaster getNotifier() {
        return null;
    }

    /**
     * Indicates whether the wizard can advance to the next window
     *
     * @return True if the wizard can advance
     */
    @Override
    public boolean canAdvance() {

        // Runs the full validation, so asking whether the wizard can advance also refreshes the
        // status label, staticsColumn and the compute button.
        return validateStaticsName();
    }

    /**
     * Verify the validity of the name to use for the statics field
     */
    protected boolean validateStaticsName() {
        try {
            // start out assuming the name to use is no good
            this.computeButton.setEnabled(false);
            this.staticsColumn = "";

            String staticsName = staticsNameField.getText();
            statusLabel.setText("");

            // A name shorter than 3 characters is rejected. For example, "ab" shows the red length
            // message and returns false.
            if(staticsName.length() < 3) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Name must have at least 3 characters");
                return false;
            }

            // see if it is allowable
            if(!NumberFormatter.isValidName(staticsName, true, false)) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Spaces and special characters not allowed");
                return false;
            }

            // The stored column name is the entered name with the "STATICS_" prefix. For example,
            // "Hybrid2" becomes STATICS_Hybrid2.
            String newFieldName = "STATICS_" + staticsName;

            // see if a field with that name already exists
            if(SurveyTools.columnExistsInTables(newFieldName, true, true)) {

                // if we're allowing values to be overwritten, OK
                if(overwriteCheckBox.isSelected()) {
                    // Overwrite accepted: the column is recorded and the button enabled. okColor,
                    // not blue, signals that existing values will be replaced.
                    staticsColumn = newFieldName;
                    this.statusLabel.setForeground(okColor);
                    this.statusLabel.setText(String.format("Statics values in %s will be overwritten", newFieldName));
                    this.computeButton.setEnabled(true);
                    return true;
                }
                else {
                    statusLabel.setForeground(Color.red);
                    this.statusLabel.setText(String.format("Statics column %s already exists", newFieldName));
                    return false;
                }
            }
            else {
                // A new column is accepted outright, with a blue status naming where the statics
                // will be written.
                staticsColumn = newFieldName;
                statusLabel.setForeground(Color.blue);
                statusLabel.setText(String.format("Statics written to column %s", newFieldName));
                this.computeButton.setEnabled(true);
                return true;
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            // Any exception counts as an invalid name, so the button stays disabled.
            return false;
        }
    }

    /**
     * Action performed when text is entered in some text field
     *
     * @param documentEvent describes the event
     */
    @Override
    public void insertUpdate(DocumentEvent documentEvent) {
        try {
            // Revalidates on every keystroke that inserts text, so the button state tracks the
            // name as it is typed.
            validateStaticsName();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Action performed when text is removed in some text field
     *
     * @param documentEvent describes the event
     */
    @Override
    public void removeUpdate(DocumentEvent documentEvent) {
        try {
            // Deleting characters can make a name too short or match an existing column, so
            // removals revalidate too.
            validateStaticsName();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Action performed when text is changed in some text field
     *
     * @param documentEvent describes the event
     */
    @Override
    public void changedUpdate(DocumentEvent documentEvent) {
        try {
            // Attribute changes also revalidate, keeping all three document events on the same
            // path.
            validateStaticsName();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Will be called when the wizard page becomes
     * active
     */
    @Override
    public void enterPage() {

    }

    /**
     * Will be called when the wizard page is
     * closed
     */
    @Override
    public void leavePage() {

    }

    //endregion
}
