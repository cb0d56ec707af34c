/*
 * Shows, for an SPS survey, which shot, receiver and relation columns are required and whether
 * each one is defined in its table. Two radio panels choose how shots and receivers are
 * identified, and each choice marks some fields as required. The constructor builds the left panel
 * into a horizontal split: the recheck button, both radios and three requirement grids. It then
 * runs both validators. Every StatusRow registers itself in statusRows as it is built, and the
 * validators look rows up there by table type and field name, so rows must exist before any
 * validation runs. Radio changes and the recheck button both rerun the two validators.
 */
package com.BrasaLin.Windows.Geometry;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.ASCII.ColumnTableModel;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.grid.SpsReader;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

/**
 * This widget displays for the user what columns they have assigned in an SPS database.
 * The user can choose to use the PointNumber, LineNumber and PointNumber, or LineNumber, PointNumber and PointIndex,
 * and the widget will reveal whether or not the database is configured correctly.
 */
public class SPSHeaderCheckWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, ActionListener{
    protected SpsReader survey;

    /**
     * Constructor
     *
     * @param survey The survey to show
     */
    public SPSHeaderCheckWidget(SpsReader survey) {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            this.survey = survey;
            // Both panels must exist before buildContents, which adds every control to leftPanel.
            this.leftPanel = LinearLayoutWidget.create(3, null);
            this.rightPanel = LinearLayoutWidget.create(3, null);
            buildContents();
            this.setLeftComponent(leftPanel);
            this.setRightComponent(rightPanel);

            //validate for the first time
            validateShotRows();
            validateReceiverRows();
        }
        catch (Exception err) {
            // A failure while building is only logged, so the widget can end up shown with part of
            // its controls.
            ErrorLogger.log(err);
        }
    }

    /**
     * Create a horizontal panel with trailing filler; the input component is not added to it
     *
     * @param inComp The input component
     * @return The new panel
     */
    protected JComponent wrapPanel(LinearLayoutWidget inComp){
        // If creating the layout throws, the error is logged and null is returned, so a caller
        // must check the result.
        try{
            LinearLayoutWidget panel = LinearLayoutWidget.create(0,
                    null);
            panel.addSpacing(10);
            return panel;
        }
        catch(Exception err){
            ErrorLogger.log(err);
            return null;
        }
    }

    /**
     * Status cell backgrounds: okColor for a required field that is defined, undefinedColor for a
     * required field the table lacks, blankColor for a field that is not required.
     */
    protected Color okColor = new Color(200,255,200);
    protected Color undefinedColor = new Color(255, 200, 200);
    protected Color blankColor = Color.LIGHT_GRAY;
    /**
     * One requirement line: a field name, a Yes/No required cell and a coloured status cell, tied
     * to the table whose columns it checks. definitionType ("Shot", "Receiver" or "Relation")
     * together with fieldName is the key findRow matches on.
     */
    protected class StatusRow{
        public ColumnTableModel definition;
        public JLabel yesNoLabel;
        public JLabel statusLabel;
        public String definitionType;
        public String fieldName;

        public StatusRow(ColumnTableModel definition, String definitionType, String fieldName, GridLayoutWidget destGrid, int destGridRow, ArrayList<StatusRow> target){
            this.definition = definition;
            this.definitionType = definitionType;
            this.fieldName = fieldName;
            this.yesNoLabel = new JLabel("", JLabel.CENTER);
            this.statusLabel = new JLabel("", JLabel.CENTER);
            // A JLabel is transparent by default; without setOpaque the backgrounds set by refresh
            // would not be painted.
            this.statusLabel.setOpaque(true);
            // Adds the name, required and status labels as one grid row at destGridRow; callers
            // pass a distinct row number for each line.
            destGrid.addRow
                (destGridRow,
                new JLabel(this.fieldName, JLabel.RIGHT),
                this.yesNoLabel,
                this.statusLabel);
            // Registering in target is what lets findRow reach the row later; callers discard the
            // constructed object.
            target.add(this);
        }

        /**
         * Refresh the validity check messages
         * @return False if the field is required but undefined
         */
        public boolean refresh(boolean required){
            try{
                // A required row asks the table for the column by name: if the column is present
                // it shows green "Ok" and returns true, and if it is absent it shows red
                // "Undefined" and returns false.
                if(required){
                    this.yesNoLabel.setText("Yes");
                    if(definition.hasColumn(fieldName)){
                        this.statusLabel.setText("Ok");
                        this.statusLabel.setBackground(okColor);
                        return true;
                    }
                    else{
                        this.statusLabel.setText("Undefined");
                        this.statusLabel.setBackground(undefinedColor);
                        return false;
                    }
                }
                else{
                    // A row that is not required never counts as an error, whatever the table
                    // holds.
                    this.yesNoLabel.setText("No");
                    this.statusLabel.setText("");
                    this.statusLabel.setBackground(blankColor);
                    return true;
                }
            }
            catch(Exception err){
                ErrorLogger.log(err);
            }
            // Reached only after an exception, such as a null definition table on a required row,
            // so a failed check counts as an error.
            return false;
        }
    }

    /**
     * Filled once by buildRequirementRows with 17 rows (3 shot, 3 receiver, 11 relation); nothing
     * removes rows.
     */
    protected ArrayList<StatusRow> statusRows = new ArrayList();

    /**
     * Linear, case-insensitive match on both type and field name. The first match wins; null is
     * returned when nothing matches, which makes the validators' refresh call throw.
     */
    protected StatusRow findRow(String definitionType, String fieldName){
        try{
            for(StatusRow testRow : statusRows){
                if(testRow.definitionType.equalsIgnoreCase(definitionType) &&
                   testRow.fieldName.equalsIgnoreCase(fieldName)){
                    return testRow;
                }
            }
        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
        return null;
    }

    protected LinearLayoutWidget leftPanel;
    protected LinearLayoutWidget rightPanel;


    protected RadioPanel shotColumnsRadio;
    protected void buildShotRadio(){
        try{
            // Option order sets the index the validators read: 0 is line, point and index; 1 is
            // line and point; 2 is point only.
            shotColumnsRadio = new RadioPanel
                (LinearLayoutWidget.Orientation.Vertical,
                "Shot definition columns",
                "LineNumber, PointNumber, and PointIndex",
                "LineNumber and PointNumber",
                "PointNumber");

            // Selecting an option calls onChange, which reruns both validators.
            shotColumnsRadio.getBroadcaster().addListener(this);
            this.leftPanel.addComponent(shotColumnsRadio, 0);
        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
    }

    protected RadioPanel receiverColumnsRadio;
    protected void buildReceiverRadio(){
        try{
            // Same three options and index meaning as the shot radio, read by
            // validateReceiverRows.
            receiverColumnsRadio = new RadioPanel
                (LinearLayoutWidget.Orientation.Vertical,
                "Receiver definition columns",
                "LineNumber, PointNumber, and PointIndex",
                "LineNumber and PointNumber",
                "PointNumber");

            receiverColumnsRadio.getBroadcaster().addListener(this);
            this.leftPanel.addComponent(receiverColumnsRadio, 0);
        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
    }

    protected void buildRequirementRows(){
        try{
            // If a table is null its rows are still built; when one of them is required, refresh
            // throws inside, logs, and reports it as failed, while non-required rows still pass.
            ColumnTableModel relationTable = survey.getAsciiTable(SpsReader.relationName);
            ColumnTableModel shotTable = survey.getAsciiTable(SpsReader.shotName);
            ColumnTableModel receiverTable = survey.getAsciiTable(SpsReader.receiverName);

            GridLayoutWidget gridPanel = null;
            int gridRow = 0;

            gridPanel = this.leftPanel.addGrid
                (0,
                "Shot definition requirements",
                0);
            // Each grid restarts at row 0 for its header, so status rows start at 1; the shot rows
            // land on 1, 2 and 3.
            gridRow = 0;
            gridPanel.addRow
                (gridRow++,
                new JLabel(" "),
                new JLabel("Required ? ", JLabel.CENTER),
                new JLabel("Status:", JLabel.CENTER));
            new StatusRow(shotTable, "Shot", "LineNumber", gridPanel, gridRow++, this.statusRows);
            new StatusRow(shotTable, "Shot", "PointNumber", gridPanel, gridRow++, this.statusRows);
            new StatusRow(shotTable, "Shot", "PointIndex", gridPanel, gridRow++, this.statusRows);

            gridPanel = this.leftPanel.addGrid
                (0,
                "Receiver definition requirements",
                0);
            gridRow = 0;
            gridPanel.addRow
                (gridRow++,
                new JLabel(" "),
                new JLabel("Required ? ", JLabel.CENTER),
                new JLabel("Status:", JLabel.CENTER));
            new StatusRow(receiverTable, "Receiver", "LineNumber", gridPanel, gridRow++, this.statusRows);
            new StatusRow(receiverTable, "Receiver", "PointNumber", gridPanel, gridRow++, this.statusRows);
            new StatusRow(receiverTable, "Receiver", "PointIndex", gridPanel, gridRow++, this.statusRows);


            gridPanel = this.leftPanel.addGrid
                (0,
                "Relation definition requirements",
                0);
            gridRow = 0;
            gridPanel.addRow
                (gridRow++,
                new JLabel(" "),
                new JLabel("Required ? ", JLabel.CENTER),
                new JLabel("Status:", JLabel.CENTER));
            // Relation fields come in three groups: shot-side keys, receiver-side keys, then the
            // channel range. Which of them are required is decided by the validators, not here.
            new StatusRow(relationTable, "Relation", "FFID", gridPanel, gridRow++, this.statusRows);
            new StatusRow(relationTable, "Relation", "ShotLineNumber", gridPanel, gridRow++, this.statusRows);
            new StatusRow(relationTable, "Relation", "ShotPointNumber", gridPanel, gridRow++, this.statusRows);
            new StatusRow(relationTable, "Relation", "ShotPointIndex", gridPanel, gridRow++, this.statusRows);

            new StatusRow(relationTable, "Relation", "ReceiverLineNumber", gridPanel, gridRow++, this.statusRows);
            new StatusRow(relationTable, "Relation", "FromReceiverPointNumber", gridPanel, gridRow++, this.statusRows);
            new StatusRow(relationTable, "Relation", "ToReceiverPointNumber", gridPanel, gridRow++, this.statusRows);
            new StatusRow(relationTable, "Relation", "ReceiverPointIndex", gridPanel, gridRow++, this.statusRows);

            new StatusRow(relationTable, "Relation", "FromChannel", gridPanel, gridRow++, this.statusRows);
            new StatusRow(relationTable, "Relation", "ToChannel", gridPanel, gridRow++, this.statusRows);
            new StatusRow(relationTable, "Relation", "ChannelIncrement", gridPanel, gridRow++, this.statusRows);

        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
    }

    /**
     * Inspect if the settings in the receiver selection radio widget,
     * and update the status rows and messages
     * @return True if everything is defined
     */
    protected boolean validateReceiverRows(){
        // errorCount totals the failing rows. Every row is refreshed even after an earlier
        // failure, so all labels stay current.
        int errorCount = 0;
        try{
            // Index 0 makes both LineNumber and PointIndex required, index 1 only LineNumber, and
            // index 2 neither. For example, choosing "PointNumber" (2) shows "No" for Receiver
            // LineNumber, Receiver PointIndex, ReceiverLineNumber and ReceiverPointIndex, so only
            // the six always-required rows can fail.
            boolean pointIndexOnly = (this.receiverColumnsRadio.getSelectedIndex() == 0);
            boolean useLineNumber = (this.receiverColumnsRadio.getSelectedIndex() == 0 ||
                                     this.receiverColumnsRadio.getSelectedIndex() == 1);

            if(this.findRow("Receiver","PointNumber").refresh(true) == false){
                errorCount++;
            }

            if(this.findRow("Receiver","LineNumber").refresh(useLineNumber) == false){
                errorCount++;
            }

            if(this.findRow("Receiver","PointIndex").refresh(pointIndexOnly) == false){
                errorCount++;
            }

            if(this.findRow("Relation","ReceiverLineNumber").refresh(useLineNumber) == false){
                errorCount++;
            }

            if(this.findRow("Relation","ReceiverPointIndex").refresh(pointIndexOnly) == false){
                errorCount++;
            }

            if(this.findRow("Relation","FromReceiverPointNumber").refresh(true) == false){
                errorCount++;
            }

            if(this.findRow("Relation","ToReceiverPointNumber").refresh(true) == false){
                errorCount++;
            }

            if(this.findRow("Relation","FromChannel").refresh(true) == false){
                errorCount++;
            }

            if(this.findRow("Relation","ToChannel").refresh(true) == false){
                errorCount++;
            }

            if(this.findRow("Relation","ChannelIncrement").refresh(true) == false){
                errorCount++;
            }
        }
        catch(Exception err){
            // When a row is missing or anything throws, later rows keep their previous labels and
            // the result is false.
            ErrorLogger.log(err);
            return false;
        }
        return (errorCount == 0);
    }

    /**
     * Inspect if the settings in the shot selection radio widget,
     * and update the status rows and messages
     * @return True if everything is defined
     */
    protected boolean validateShotRows(){
        int errorCount = 0;
        try{
            //Update the 'Required' column to display if the user-selected header column is appropriate
            boolean pointIndexOnly = (this.shotColumnsRadio.getSelectedIndex() == 0);
            // Same index rule as the receiver side. Shot PointNumber, Relation ShotPointNumber and
            // FFID are required under every choice.
            boolean useLineNumber = (this.shotColumnsRadio.getSelectedIndex() == 0 ||
                                     this.shotColumnsRadio.getSelectedIndex() == 1);

            if(this.findRow("Shot","PointNumber").refresh(true) == false){
                errorCount++;
            }

            if(this.findRow("Shot","LineNumber").refresh(useLineNumber) == false){
                errorCount++;
            }

            if(this.findRow("Shot","PointIndex").refresh(pointIndexOnly) == false){
                errorCount++;
            }

            if(this.findRow("Relation","ShotPointNumber").refresh(true) == false){
                errorCount++;
            }

            if(this.findRow("Relation","FFID").refresh(true) == false){
                errorCount++;
            }

            if(this.findRow("Relation","ShotLineNumber").refresh(useLineNumber) == false){
                errorCount++;
            }

            if(this.findRow("Relation","ShotPointIndex").refresh(pointIndexOnly) == false){
                errorCount++;
            }

        }
        catch(Exception err){
            ErrorLogger.log(err);
            return false;
        }
        return (errorCount == 0);
    }

    protected JButton recheckButton;
    protected void buildContents(){
        try{

            recheckButton = leftPanel.addButton("Recheck entries", this, 0);

            // The radios are built here so they exist before the constructor's first validation
            // reads their selections.
            buildShotRadio();
            buildReceiverRadio();

            buildRequirementRows();

            leftPanel.addSpacing(11);
        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
    }

    protected JComponent createVerticalSplit(){
        try{
            // Returns a new vertical split with no components, or null after logging if creation
            // fails.
            return new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        }
        catch(Exception err){
            ErrorLogger.log(err);
            return null;
        }
    }

    /**
     * Called by both radio broadcasters. Source and event data are ignored and both groups are
     * rechecked, because each validator reads only its own radio.
     */
    public void onChange(Object source, Object eventData){
        try{

            this.validateShotRows();
            this.validateReceiverRows();
        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try{
            this.validateShotRows();
            this.validateReceiverRows();
        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
    }
}
