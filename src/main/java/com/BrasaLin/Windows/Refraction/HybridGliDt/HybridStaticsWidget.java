/*
 * Builds a vertical panel for computing statics from the hybrid model: a model-range table, a
 * statics column name with live validation, intermediate and final datum choices shown through
 * card layouts, a replacement velocity, zero-mean and residual options, and a compute button. Each
 * edit of the name re-runs validateName, which sets staticsColumn and enables the button only when
 * the name is usable. Computing builds constant-elevation datum grids and samples the hybrid grids
 * at each shot and receiver. It writes one static per row into staticsColumn, fills killed rows by
 * interpolating a surface through the valid values, optionally centres the column, and saves it.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listens to its own buttons, checkboxes, combo boxes and name-field document, and to the hybrid
 * version model's events, so each handler below branches on the event source.
 */
public class HybridStaticsWidget extends LinearLayoutWidget implements ChangeListener2, WizardPage,
        ActionListener, ItemListener, DocumentListener {

    // Optional datum specifications
    protected enum IntermediateDatum {
        /**
         * Enum order sets the combo order, and index 0 (FixedElevation) is the initial selection.
         * Each Description is both a combo item and a CardLayout card name, so the strings must
         * stay distinct and match exactly.
         */
        FixedElevation("Intermediate datum at a constant elevation"),
        FixedDepth("Intermediate datum at a fixed depth below the surface"),
        RefractorSurface("Intermediate datum at a refractor surface"),
        NotUsed("Intermediate datum not used");
        public final String Description;

        IntermediateDatum(String description) {
            Description = description;
        }

    }

    /**
     * Uses the same scheme as IntermediateDatum, for the final datum combo and the finalPanel
     * cards.
     */
    protected enum FinalDatum {
        FixedElevation("Final datum at a constant elevation"),
        FixedDepth("Final datum at a fixed depth below the surface"),
        NotUsed("Final datum not used");
        public final String Description;

        FinalDatum(String description) {
            Description = description;
        }
    }

    protected JTextField nameField = new JTextField("HybridVersion1");
    protected JLabel statusLabel = new JLabel("");
    protected JCheckBox overwriteCheck = new JCheckBox("Overwrite existing statics values");
    /**
     * Dark yellow, used by validateName for the overwrite warning, between the red errors and the
     * blue confirmation.
     */
    protected Color warningColor = new Color(150, 150, 0);
    /**
     * Holds the full column name, such as STATICS_HybridVersion1, only while validateName accepts
     * the entry. It is reset to empty on every validation, and computeStatics re-validates before
     * using it.
     */
    protected String staticsColumn = "";

    /**
     * General
     */

    protected IntermediateDatum intermediateDatum = IntermediateDatum.FixedElevation;

    protected JComboBox<String> intermediateCombo = new JComboBox<>();
    protected JPanel intermediatePanel = new JPanel();
    protected CardLayout intermediateLayout = new CardLayout();
    protected GridLayoutWidget smoothGrid;
    protected JCheckBox smoothCheck = new JCheckBox("Smooth refractor surface");
    protected JTextField smoothRadiusField = new JTextField("Only used if smoothing");
    protected JTextField downwardShiftField = new JTextField("Only used if smoothing");
    /**
     * True while the smoothing fields show numbers rather than the placeholder text, so that
     * unchecking knows whether there are values to save.
     */
    protected boolean smoothActive = false;
    protected LinearLayoutWidget intermediateDepthPanel;
    protected JTextField intermediateDepthField = new JTextField("200");
    protected LinearLayoutWidget intermediateElevationPanel;
    protected JTextField intermediateElevationField = new JTextField("1000");
    /**
     * Remembered smoothing values, written back into the fields when smoothing is switched on
     * again.
     */
    protected double smoothRadius = 500.0, downwardShift = 100.0;

    protected FinalDatum finalDatum = FinalDatum.FixedElevation;

    protected JComboBox<String> finalCombo;
    protected JPanel finalPanel = new JPanel();
    protected CardLayout finalLayout = new CardLayout();
    protected JCheckBox zeroMeanCheck = new JCheckBox("Force final static field to be zero-mean");
    protected JTextField replacementVelocityField;
    protected LinearLayoutWidget finalDepthPanel;
    protected JTextField finalDepthField = new JTextField("200");
    protected LinearLayoutWidget finalElevationPanel;
    protected JTextField finalElevationField = new JTextField("1000");

    // Model range table
    protected JTable modelRangeTable = new JTable();
    protected EditableHeaderTableModel modelRangeModel;

    protected JCheckBox residualCheck = new JCheckBox("Add residual raypath correction");
    protected JButton computeButton;

    public HybridStaticsWidget() {
        super(Orientation.Vertical, 3, null);

        try {
            RefractionProject project = RefractionProject.getInstance();

            LinearLayoutWidget panel;
            JLabel label;
            int row;

            /**
             * Table of model ranges
             */
            {
                panel = addVerticalPanel(4, "Model ranges", 0);
                modelRangeTable.setShowGrid(true);
                modelRangeTable.setGridColor(Color.LIGHT_GRAY);
                // The table model wraps the hybrid version model's range table.
                modelRangeModel = new EditableHeaderTableModel(project.getHybridVersionModel().getRangeTable());
                modelRangeTable.setModel(modelRangeModel);
                panel.addComponent(new JScrollPane(modelRangeTable), 11);
                panel.setMinimumSize(new Dimension(200, 170));
            }

            /**
             * Statics fields name
             */
            {
                panel = addVerticalPanel(0, "Name of the statics field", 0);
                panel.addComponent(nameField, 0);
                panel.addComponent(statusLabel, 0);
                panel.addComponent(overwriteCheck, 0);
                // Every insert, remove or attribute change in the name field re-runs validateName
                // through the DocumentListener methods at the end.
                nameField.getDocument().addDocumentListener(this);

                overwriteCheck.setSelected(false);
                overwriteCheck.addActionListener(this);
            }

            /**
             * Intermediate datum options
             */
            {
                panel = addVerticalPanel(0, "Intermediate datum", 0);
                intermediatePanel.setLayout(intermediateLayout);

                // GridLayout
                smoothGrid = new GridLayoutWidget(0, null);

                // Depth and elevation
                intermediateDepthPanel = new LinearLayoutWidget(Orientation.Vertical, 0, null);
                intermediateElevationPanel = new LinearLayoutWidget(Orientation.Vertical, 0, null);

                intermediateDepthField = intermediateDepthPanel.addTextField("Fixed depth (ft/m)", "200", null);
                intermediateDepthPanel.addSpacing(10);
                intermediateElevationField = intermediateElevationPanel.addTextField("Fixed Elevation (ft/m)", "0", null);
                intermediateElevationPanel.addSpacing(10);

                row = 0;
                smoothGrid.addRow(row++, new JLabel(" "), smoothCheck);
                smoothGrid.addRow(row++, new JLabel("Smooth radius"), smoothRadiusField);
                smoothGrid.addRow(row++, new JLabel("Downward shift"), downwardShiftField);
                label = new JLabel("");
                smoothGrid.addCell(label, row, 0, 5d, 5d);
                smoothCheck.setSelected(false);
                smoothCheck.addActionListener(this);

                // Both fields start disabled because the checkbox was just cleared;
                // actionPerformed keeps their enabled state in step with it.
                smoothRadiusField.setEnabled(smoothCheck.isSelected());
                downwardShiftField.setEnabled(smoothCheck.isSelected());

                panel.addComponent(intermediateCombo, 10);
                for (IntermediateDatum r : IntermediateDatum.values())
                    intermediateCombo.addItem(r.Description);
                // Index 0 is selected before the item listener is added, so no itemStateChanged
                // fires, which is why the matching card is shown by hand below.
                intermediateCombo.setSelectedIndex(0);
                intermediateCombo.addItemListener(this);

                // Each card is registered under its enum Description, so the combo's selected
                // string can be passed straight to CardLayout.show.
                intermediatePanel.add(new JPanel(), IntermediateDatum.NotUsed.Description);
                intermediatePanel.add(intermediateElevationPanel, IntermediateDatum.FixedElevation.Description);
                intermediatePanel.add(intermediateDepthPanel, IntermediateDatum.FixedDepth.Description);
                intermediatePanel.add(smoothGrid, IntermediateDatum.RefractorSurface.Description);
                panel.addComponent(intermediatePanel, 10);
                intermediateLayout.show(intermediatePanel, (String) intermediateCombo.getSelectedItem());
                panel.setMinimumSize(new Dimension(200, 180));
            }

            /**
             * Final datum options
             */
            {
                panel = addVerticalPanel(0, "Final datum", 0);
                finalPanel.setLayout(finalLayout);

                // Depth and elevation
                finalDepthPanel = new LinearLayoutWidget(Orientation.Vertical, 0, null);
                finalElevationPanel = new LinearLayoutWidget(Orientation.Vertical, 0, null);
                finalDepthField = finalDepthPanel.addTextField("Fixed depth (ft/m)", "200", null);
                finalDepthPanel.addSpacing(10);
                finalElevationField = finalElevationPanel.addTextField("Fixed Elevation (ft/m)", "0", null);
                finalElevationPanel.addSpacing(10);
                // The replacement velocity and the zero-mean option sit in the final datum panel,
                // but computeStatics reads them whichever card is shown.
                replacementVelocityField = panel.addTextField("Replacement velocity", "1000", null);
                panel.addComponent(zeroMeanCheck, 0);

                // This widget is passed to addComboBox, and itemStateChanged handles finalCombo
                // events by switching the finalPanel card.
                finalCombo = panel.addComboBox("Datum specification:", this);
                for (FinalDatum r : FinalDatum.values())
                    finalCombo.addItem(r.Description);
                finalCombo.setSelectedIndex(0);
                finalPanel.add(new JPanel(), FinalDatum.NotUsed.Description);
                finalPanel.add(finalElevationPanel, FinalDatum.FixedElevation.Description);
                finalPanel.add(finalDepthPanel, FinalDatum.FixedDepth.Description);
                panel.addComponent(finalPanel, 10);
                // Shows the card for the initial selection, FixedElevation, since no selection
                // event has fired yet.
                finalLayout.show(finalPanel, (String) finalCombo.getSelectedItem());
            }

            /**
             * Residual correction and compute button
             */
            addSpacing(20);
            addComponent(residualCheck, 0);
            addSpacing(20);
            computeButton = addButton("Compute static", this, 0);
            addSpacing(10);

            LayoutHelper.applyLayout(this, -2, null, true);
            // Subscribing routes hybrid model events to onChange. The validateName call that
            // follows must come after computeButton exists, because validation enables or disables
            // the button.
            RefractionProject.getInstance().getHybridVersionModel().getEvents().addListener(this);

            // Validate name
            validateName();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Acts only when the hybrid version model is the sender and the parameter is the string
     * ModelRangeTableModified, compared ignoring case; every other notification is ignored.
     */
    public void onChange(final Object sender, final Object objectParameters) {
        try {
            String message = null;
            if (objectParameters != null && objectParameters instanceof String)
                message = (String) objectParameters;

            if (sender == RefractionProject.getInstance().getHybridVersionModel() &&
                    message != null && message.equalsIgnoreCase("ModelRangeTableModified")) {
                modelRangeTable.setModel(modelRangeModel);
                return;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void reset() {
    }

    /**
     * Builds a grid only for a constant final elevation and returns null for the other choices,
     * which computeStatics reports as unsupported. Example: an entry of 1000 fills every node with
     * 1000, so sampleAt returns 1000 anywhere.
     */
    protected Grid3D buildFinalElevationModel() {
        try {
            RefractionProject project = RefractionProject.getInstance();

            if (!finalCombo.getSelectedItem().toString().equalsIgnoreCase(FinalDatum.FixedElevation.Description))
                return null;

            Grid3D grid = project.createGrid(200.0, 300.0, 300.0);
            double finalElevation = (float) NumberParser.parseDouble(finalElevationField, 0.0, -100000.0, 100000.0);
            grid.fill((float) finalElevation);
            return grid;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * Works like the final datum builder but reads the intermediate combo; a fixed-depth or
     * refractor-surface choice yields null.
     */
    protected Grid3D buildIntermediateElevationModel() {
        try {
            RefractionProject project = RefractionProject.getInstance();

            if (!intermediateCombo.getSelectedItem().toString().equalsIgnoreCase(IntermediateDatum.FixedElevation.Description))
                return null;

            Grid3D grid = project.createGrid(200.0, 300.0, 300.0);
            double intermediateElevation = NumberParser.parseDouble(intermediateElevationField, 0.0, -100000.0, 100000.0);
            grid.fill((float) intermediateElevation);
            return grid;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * Compute the statics using the hybrid model grids and the parameters chosen here
     */
    public void computeStatics() {
        try {
            // Re-validating here also refreshes staticsColumn, which the loop below writes to.
            if (!validateName()) {
                JOptionPane.showMessageDialog(null, "Column name not valid", "Cannot create statics", JOptionPane.ERROR_MESSAGE);
                return;
            }

            RefractionProject project = RefractionProject.getInstance();
            DataTable table;
            int idColumn, eastingColumn, killedColumn, northingColumn,
                    elevationColumn, staticsColumnIndex;
            int i, row, id;
            double x, y, z, finalDatum, intermediateDatum, vr, v1, v2, refractorElevation, tReplacement,
                    tZone1, staticDelay;
            Grid3D finalElevationModel, intermediateElevationModel, refractorElevationModel, v1Model, v2Model;
            DataTable residualTable;
            IdFilter idIndex;
            double proportion, residualValue;
            int residualColumn;

            // Generate or get elevation models
            finalElevationModel = buildFinalElevationModel();
            intermediateElevationModel = buildIntermediateElevationModel();
            // Both datums must be constant elevations; any other selection stops the method before
            // any table is changed.
            if (finalElevationModel == null || intermediateElevationModel == null) {
                JOptionPane.showMessageDialog(null, "Only constant elevation datums are supported", "Cannot create statics", JOptionPane.ERROR_MESSAGE);
                return;
            }
            v1Model = project.getHybridVersionModel().getGrid("WeatheringVelocity");
            v2Model = project.getHybridVersionModel().getGrid("FirstRefractorVelocity");
            // The three hybrid grids are looked up by name and sampled per row; together with the
            // datum grids they supply every term of the static.
            refractorElevationModel = project.getHybridVersionModel().getGrid("FirstRefractorElevation");

            // Get replacement velocity
            vr = NumberParser.parseDouble(replacementVelocityField, 8000.0, 1000.0, 25000.0);

            // Pass 0 handles the shot table and pass 1 the receiver table. Each pass first loads
            // the shot settings, and on pass 1 replaces them with the receiver table, ID column,
            // residual table and ID index.
            for (i = 0; i <= 1; i++) {
                table = project.getShotTable();
                idColumn = table.getColumnIndex("ShotID");
                residualTable = project.getHybridVersionModel().getShotTable();
                idIndex = project.getHybridVersionModel().getShotIndex();
                residualColumn = residualTable.getColumnIndex("Residual");
                if (i == 1) {
                    table = project.getReceiverTable();
                    idColumn = table.getColumnIndex("ReceiverID");
                    residualTable = project.getHybridVersionModel().getReceiverTable();
                    idIndex = project.getHybridVersionModel().getReceiverIndex();
                    residualColumn = residualTable.getColumnIndex("Residual");
                }

                eastingColumn = table.getColumnIndex("Easting");
                northingColumn = table.getColumnIndex("Northing");
                elevationColumn = table.getColumnIndex("Elevation");
                // The statics column is added to each table, and its index is used for every write
                // in this pass.
                staticsColumnIndex = table.addColumn(staticsColumn, DataType.Double);
                killedColumn = table.getColumnIndex("Killed");

                // Convert to statics
                for (row = 0; row < table.getRowCount(); row++) {
                    // Killed rows get the marker -9999, which is below the -1000 threshold that
                    // applyStatics treats as missing, so applyStatics can replace them from the
                    // interpolated surface.
                    if (table.getBoolean(row, killedColumn)) {
                        table.setDouble(row, staticsColumnIndex, -9999d);
                        continue;
                    }

                    // Compute static
                    x = table.getDouble(row, eastingColumn);
                    y = table.getDouble(row, northingColumn);
                    z = table.getDouble(row, elevationColumn);
                    intermediateDatum = intermediateElevationModel.sampleAt(x, y);
                    finalDatum = finalElevationModel.sampleAt(x, y);
                    refractorElevation = refractorElevationModel.sampleAt(x, y);
                    v1 = v1Model.sampleAt(x, y);
                    v2 = v2Model.sampleAt(x, y);
                    // Example: a final datum of 1000, an intermediate datum of 0 and a replacement
                    // velocity of 2000 give tReplacement = 0.5.
                    tReplacement = (finalDatum - intermediateDatum) / vr;
                    tZone1 = 0;
                    // There are three cases for the time between the station and the intermediate
                    // datum. A station above a refractor that lies above the datum uses v1 down to
                    // the refractor, then v2 below it. A station at or below such a refractor uses
                    // v2 alone. A refractor at or below the datum, with the station above it, uses
                    // v1 alone. Example: z 100, refractor 50, datum 0, v1 500 and v2 2500 give
                    // 50/500 + 50/2500 = 0.12. On equalities the later assignment wins, and any
                    // other arrangement leaves tZone1 at 0.
                    if (intermediateDatum <= refractorElevation && z >= refractorElevation)
                        tZone1 = ((z - refractorElevation) / v1) + ((refractorElevation - intermediateDatum) / v2);
                    if (intermediateDatum <= refractorElevation && z <= refractorElevation)
                        tZone1 = (z - intermediateDatum) / v2;
                    if (intermediateDatum >= refractorElevation && z >= refractorElevation)
                        tZone1 = (z - intermediateDatum) / v1;

                    // The time difference is multiplied by 1000; with the numbers above, 1000 ×
                    // (0.5 − 0.12) = 380.
                    staticDelay = 1000 * (tReplacement - tZone1);
                    // With the residual option on, a row whose ID is in the model's index has its
                    // stored residual subtracted. The residual is weighted by cos(v1/v2) when v1 <
                    // v2 and by 1 otherwise; for example, v1 500 and v2 2500 give cos(0.2) ≈
                    // 0.980. Rows not in the index keep the unadjusted value.
                    if (residualCheck.isSelected()) {
                        id = table.getInt(row, idColumn);
                        if (idIndex.contains(id)) {
                            proportion = 1.0;
                            if (v1 < v2) proportion = Math.cos(v1 / v2);
                            residualValue = residualTable.getDouble(idIndex.getRow(id), residualColumn);
                            staticDelay -= proportion * residualValue;
                        }
                    }

                    table.setDouble(row, staticsColumnIndex, staticDelay);
                }
            }

            // Fill gaps in statics field
            applyStatics();

            // Depending on checkbox, centre on zero
            if (zeroMeanCheck.isSelected())
                SurveyTools.centreColumn(staticsColumn);

            // Save headers
            project.getGeometryDatabase().saveColumn(project.getReceiverTable(), staticsColumn);
            // Both tables are saved after gap filling and the optional zero-mean centring, so the
            // stored column includes the interpolated values for killed rows.
            project.getGeometryDatabase().saveColumn(project.getShotTable(), staticsColumn);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fill gaps in the calculated statics by interpolating a surface through the valid values.
     */
    protected void applyStatics() {
        try {
            RefractionProject project = RefractionProject.getInstance();

            Grid3D staticsGrid;

            // Shows a wait cursor while the surface is built. The early return below resets the
            // cursor itself, because that return skips the reset at the end of the method.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Create a polygon model with the estimated static
            staticsGrid = project.newGrid3D();
            staticsGrid.clear();
            staticsGrid.clear();
            // Sums the samples taken from both tables; only values at or above -1000 are added.
            int pointsAdded = 0;
            pointsAdded += countValidStatics(project.getReceiverTable(), staticsGrid);
            pointsAdded += countValidStatics(project.getShotTable(), staticsGrid);

            // Don't do anything else if no points were added
            if (pointsAdded < 1) {
                // With no valid values there is no surface to sample, so the marked rows keep
                // -9999.
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }

            // Interpolates the grid from the added samples; both tables are then sampled only
            // where their value is still below -1000.
            staticsGrid.interpolate(5, false);
            fillMissingStatics(project.getReceiverTable(), staticsGrid);
            fillMissingStatics(project.getShotTable(), staticsGrid);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        try {
            // Runs after the try block above, whether it completed or threw, so the cursor is
            // restored in both cases.
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Replaces each value below -1000 in staticsColumn with the surface value at that row's
     * easting and northing; values at or above the threshold are left unchanged.
     */
    protected void fillMissingStatics(DataTable table, Grid3D grid) {
        try {
            int eastingColumn = table.getColumnIndex("Easting");
            int northingColumn = table.getColumnIndex("Northing");
            int valueColumn = table.getColumnIndex(staticsColumn);

            for (int i = 0; i < table.getRowCount(); i++) {
                if (table.getDouble(i, valueColumn) < -1000)
                    table.setDouble(i, valueColumn, grid.sampleAt(table.getDouble(i, eastingColumn), table.getDouble(i, northingColumn)));
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Add non-null static values from a table to a grid.
     * Return the number of values added.
     *
     * @param table Table with data (channels)
     * @param grid  Destination surface
     */
    protected int countValidStatics(DataTable table, Grid3D grid) {
        // Adds each value not below -1000 as a sample of weight 1 at the row's easting and
        // northing, and returns how many were added. On an exception it logs and returns 0, even
        // if some samples were already added to the grid.
        try {
            int pointsAdded = 0;
            double u;

            int eastingColumn = table.getColumnIndex("Easting");
            int northingColumn = table.getColumnIndex("Northing");
            int valueColumn = table.getColumnIndex(staticsColumn);
            for (int i = 0; i < table.getRowCount(); i++) {
                u = table.getDouble(i, valueColumn);
                if (u < -1000) continue;
                grid.addSample(table.getDouble(i, eastingColumn), table.getDouble(i, northingColumn), (float) u, 1.0f);
                pointsAdded++;
            }
            return pointsAdded;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return 0;
    }

    /**
     * Implements ActionListener: respond to user actions
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == computeButton) {
                computeStatics();
                return;
            }
            if (e.getSource() == overwriteCheck) {
                validateName();
            }
            // Toggling smoothing swaps the fields between the placeholder text and the remembered
            // numbers. Example: a radius edited to 750 is stored when the box is unchecked, and
            // re-checking shows 750.0.
            if (e.getSource() == smoothCheck) {
                // Save current values
                if (smoothActive) {
                    smoothRadius = NumberParser.parseDouble(smoothRadiusField, 100.0, 1.0, 999999.0);
                    downwardShift = NumberParser.parseDouble(downwardShiftField, 0.0, -9999.0, 999999.0);
                }

                // Show or hide values
                if (!smoothCheck.isSelected()) {
                    smoothRadiusField.setText("Only used if smoothing");
                    downwardShiftField.setText("Only used if smoothing");
                    smoothActive = false;
                } else {
                    smoothRadiusField.setText(Double.toString(smoothRadius));
                    downwardShiftField.setText(Double.toString(downwardShift));
                    smoothActive = true;
                }

                smoothRadiusField.setEnabled(smoothCheck.isSelected());
                downwardShiftField.setEnabled(smoothCheck.isSelected());
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Each combo shows the card whose name equals its selected Description string.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            if (e.getSource() == finalCombo)
                finalLayout.show(finalPanel, (String) finalCombo.getSelectedItem());
            if (e.getSource() == intermediateCombo)
                intermediateLayout.show(intermediatePanel, (String) intermediateCombo.getSelectedItem());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return;
        }

    }

    // ChangeListener implementation
    @Override
    public ActionBroadcaster getNotifier() {
        return null;
    }

    /**
     * Implements WizardPage
     */
    @Override
    public boolean canAdvance() {
        // The wizard may advance only when validateName accepts the current name, which also sets
        // staticsColumn.
        return validateName();
    }

    @Override
    public void enterPage() {
    }

    @Override
    public void leavePage() {
    }

    /**
     * Checks run in order: at least 3 characters, allowed characters only, then the
     * STATICS_-prefixed name against the existing columns. Example: HybridVersion1 becomes
     * STATICS_HybridVersion1, and if that column exists the name passes only with overwrite
     * checked.
     */
    protected boolean validateName() {
        try {

            // The button and staticsColumn are cleared first, so each rejecting return leaves the
            // compute action disabled with no target column; only the accepting branches restore
            // them.
            computeButton.setEnabled(false);
            staticsColumn = "";

            String nameString = nameField.getText();

            statusLabel.setText("");

            // The length is checked on the raw text, before the 8-character prefix is added.
            if (nameString.length() < 3) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Name must have at least 3 characters");
                return false;
            }

            if (!NumberFormatter.isValidName(nameString, true, false)) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Spaces and special characters not allowed");
                return false;
            }

            nameString = "STATICS_" + nameString;
            if (SurveyTools.columnExistsInTables(nameString, true, true)) {
                if (overwriteCheck.isSelected()) {
                    staticsColumn = nameString;
                    statusLabel.setForeground(warningColor);
                    statusLabel.setText(String.format("Statics values in %s will be overwritten", nameString));
                    computeButton.setEnabled(true);
                    return true;
                } else {
                    statusLabel.setForeground(Color.red);
                    statusLabel.setText(String.format("Statics column %s already exists", nameString));
                    return false;
                }
            } else {
                staticsColumn = nameString;
                statusLabel.setForeground(Color.blue);
                statusLabel.setText(String.format("Statics written to column %s", nameString));
                computeButton.setEnabled(true);
                return true;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /**
     * All three document callbacks re-validate, so any text change updates the status label and
     * the button.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        try {
            validateName();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        try {
            validateName();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        try {
            validateName();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
