/*
 * Lets the user set how each shot and receiver column of an SPS survey is written to headers, and
 * saves every change straight into the survey. The constructor builds the buttons, two scalar
 * combos and two grids of 40 reusable HeaderRow lines, then loads rows from the Shot and Receiver
 * tables and pushes them back. Data moves both ways: reloadRows copies column definitions into
 * rows, and pushChanges copies the rows and scalar choices back into the definitions and
 * properties, then saves. Two flags keep these apart. initializing silences item events while the
 * constructor sets the combos, and suppressUpdates blocks pushChanges while rows are being loaded.
 */
package com.BrasaLin.Windows.Geometry;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.ASCII.ColumnTableModel;
import com.BrasaLin.grid.SpsReader;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * This widget is used to let the user configure and check the configuration of
 * an SPS file, particularly with respect to exporting
 */
public class SPSHeaderMapWidget extends LinearLayoutWidget implements ActionListener, ItemListener{
    protected SpsReader survey;
    /**
     * okColor marks an export check box that is ticked; changedColor marks one that is not.
     */
    protected Color okColor = new Color(200, 255, 200);
    protected Color changedColor = new Color(255, 255, 200);

    public SPSHeaderMapWidget(SpsReader survey){
        // Field initializers, including the combos and row lists declared at the end of the class,
        // run before this body, so they are ready for use here.
        super(LinearLayoutWidget.Orientation.Vertical, 0, null);
        try{
            this.survey = survey;

            LinearLayoutWidget mainPanel = this.addHorizontalLayout
                (2,
                    null,
                    0);

            LinearLayoutWidget buttonPanel = mainPanel.addVerticalPanel
                (5,
                    null,
                    0);

            this.refreshButton = buttonPanel.addButton
                ("Refresh all", this, 0);

            this.saveButton = buttonPanel.addButton
                ("Save all", this, 0);

            mainPanel.addSpacing(20);

            LinearLayoutWidget defaultPanel = mainPanel.addVerticalPanel
                (5,
                    null,
                    0);

            defaultShotButton = defaultPanel.addButton
                ("Generate default shot map", this, 0);
            defaultReceiverButton = defaultPanel.addButton
                ("Generate default receiver map", this, 0);

            mainPanel.addSpacing(20);

            // The item index equals the power of ten: 0 is none, 1 is times 10, 2 is times 100 and
            // 3 is times 1000, and pushChanges stores that index. Listeners are attached only
            // after the items are added, so filling the lists fires no update.
            this.coordScalarCombo.addItem("None");
            this.coordScalarCombo.addItem("Multiply by 10");
            this.coordScalarCombo.addItem("Multiply by 100");
            this.coordScalarCombo.addItem("Multiply by 1000");

            this.elevScalarCombo.addItem("None");
            this.elevScalarCombo.addItem("Multiply by 10");
            this.elevScalarCombo.addItem("Multiply by 100");
            this.elevScalarCombo.addItem("Multiply by 1000");

            GridLayoutWidget scalarGrid = mainPanel.addGrid
                (2, 2);

            scalarGrid.addRow(0, new JLabel("Elevation scalar "),this.elevScalarCombo);
            scalarGrid.addRow(1, new JLabel("Coordinate scalar "), this.coordScalarCombo);

            this.elevScalarCombo.addItemListener(this);
            this.coordScalarCombo.addItemListener(this);

            //initialize scalars
            initializing = true;
            // initializing, set just above, makes itemStateChanged ignore the events these
            // selections fire. The stored power is clamped to 0..3 so it is a valid combo index: a
            // stored 5 selects 3, and -2 selects 0.
            int coordScalarPower = Math.min(Math.max(survey.getProperties().getInt("CoordScalar",1),0),3);
            this.coordScalarCombo.setSelectedIndex(coordScalarPower);

            int elevScalarPower = Math.min(Math.max(survey.getProperties().getInt("ElevScalar",1),0),3);
            this.elevScalarCombo.setSelectedIndex(elevScalarPower);

            mainPanel.addSpacing(10);

            LinearLayoutWidget mapSettingsPanel = this.addHorizontalLayout
                (0,
                    null,
                    10);

            LinearLayoutWidget shotSettingsPanel = LinearLayoutWidget.create
                (0,
                    null);

            LinearLayoutWidget receiverSettingsPanel = LinearLayoutWidget.create
                (0,
                    null);

            GridLayoutWidget shotGrid = shotSettingsPanel.addGrid
                (0, "Shot export options", 0);

            GridLayoutWidget receiverGrid = receiverSettingsPanel.addGrid
                (0, "Receiver export options", 0);

            shotSettingsPanel.addSpacing(10);

            receiverSettingsPanel.addSpacing(10);

            mapSettingsPanel.addComponent(shotSettingsPanel, 10);
            mapSettingsPanel.addComponent(receiverSettingsPanel, 10);

            // Each call creates 40 hidden rows; reloadRows then shows and fills one row per table
            // column.
            buildHeaderGrid(shotGrid, this.shotRows);
            buildHeaderGrid(receiverGrid, this.receiverRows);

            reloadRows();
            // Writes the loaded values straight back and saves, so opening the widget already
            // saves the survey, with the scalar properties set to the clamped indices.
            pushChanges();
        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
        // Reset outside the try so a failure during building cannot leave item events silenced.
        initializing = false;
    }

    protected boolean initializing = false;
    /**
     * Receives events from both scalar combos and from every row's type combo. A JComboBox
     * selection change fires both a deselect and a select event, so a single change saves twice.
     */
    public void itemStateChanged(ItemEvent e){
        try{
            if(initializing){
                return;
            }

            this.pushChanges();
        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
    }

    /**
     * Push the user chosen settings to the survey definition, and the header maps
     */
    protected void pushChanges(){
        try{
            // During reloadRows, load() changes each row's type combo, which fires item events;
            // this guard stops rows that are half-loaded with new entries from being written back.
            if(this.suppressUpdates){
                return;
            }

            this.survey.getProperties().setInt("ElevScalar", this.elevScalarCombo.getSelectedIndex());
            this.survey.getProperties().setInt("CoordScalar", this.coordScalarCombo.getSelectedIndex());

            for(HeaderRow row : this.shotRows){
                row.applyToEntry();
            }

            for(HeaderRow row : this.receiverRows){
                row.applyToEntry();
            }

            // Both tables and the survey are saved on every change, not only from the Save button.
            this.survey.saveAsciiTables();
            this.survey.save();

        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e){
        try{
            // Every action first saves the current edits, so a default map or a refresh never
            // discards what was typed. Row edits (Enter in an offset field, a check box click)
            // match none of the buttons and end after this save.
            this.pushChanges();
            if(e.getSource() == this.defaultReceiverButton){
                // The receiver default uses loadStandardColumnsAlt, while the shot default below
                // uses loadStandardColumns. The rows are reloaded to show the new columns, then
                // pushed so the new definitions are saved.
                this.survey.getAsciiTable("Receiver").loadStandardColumnsAlt();
                reloadRows();
                this.pushChanges();
                return;
            }

            if(e.getSource() == this.defaultShotButton){
                this.survey.getAsciiTable("Shot").loadStandardColumns();
                reloadRows();
                this.pushChanges();
                return;
            }

            if(e.getSource() == this.saveButton){
                // Nothing more to do, since the save already happened at the start of this method.
                return;
            }

            if(e.getSource() == this.refreshButton){
                // Re-reads the rows from the tables after the save, showing any column changes
                // made elsewhere.
                reloadRows();
                return;
            }
        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
    }

    protected boolean suppressUpdates = false;
    /**
     * Update the rows with data from the correct table in the survey
     */
    protected void reloadRows(){
        try{
            this.suppressUpdates = true;
            fillRows(shotRows, this.survey.getAsciiTable("Shot"), "Shot");
            fillRows(receiverRows, this.survey.getAsciiTable("Receiver"), "Receiver");
            this.suppressUpdates = false;
        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
        // Repeated after the catch so the flag is never left set when filling throws.
        this.suppressUpdates = false;
    }

    /**
     * Row i shows column i. A table with more than 40 columns makes rows.get throw; the error is
     * logged and columns past the 40th get no row.
     */
    protected void fillRows(ArrayList<HeaderRow> rows, ColumnTableModel sourceData, String desc){
        try{
            ArrayList<ColumnTableModel.ColumnDefinition> sourceColumns = sourceData.getColumns();
            //fill in row data for entries
            for(int i=0; i<sourceColumns.size(); i++){
                ColumnTableModel.ColumnDefinition curColumn = sourceColumns.get(i);
                HeaderRow curRow = rows.get(i);
                curRow.load(desc, curColumn);
            }
            //clear and hide the remaining rows
            for(int i=sourceColumns.size(); i<rows.size(); i++){
                // load with null clears the entry and the name, and setRowVisible(false) then
                // hides the row, so applyToEntry skips it. A table with 12 columns fills rows 0 to
                // 11 and hides rows 12 to 39.
                rows.get(i).load(desc,null);
                rows.get(i).setRowVisible(false);
            }
        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
    }

    protected void buildHeaderGrid(GridLayoutWidget targetGrid, ArrayList<HeaderRow> headerRows){
        try{
            int curRow = 0;
            // Row 0 is the header; its column order must match the cell order used for each
            // HeaderRow below.
            targetGrid.addCell(new JLabel(" "), curRow,0, 0.0, 1.0);
            targetGrid.addCell(new JLabel("Export?"), curRow,1, 0.0, 1.0);
            targetGrid.addCell(new JLabel("Header type"), curRow,2, 0.0, 1.0);
            targetGrid.addCell(new JLabel("Byte offset"), curRow,3, 0.0, 2.0);
            targetGrid.addCell(new JLabel("Elevation scalar"), curRow,4, 0.0, 1.0);
            targetGrid.addCell(new JLabel("Coord scalar"), curRow,5, 0.0, 1.0);
            curRow++;
            for(int i=0; i<40; i++){
                HeaderRow newRow = new HeaderRow();
                headerRows.add(newRow);
                targetGrid.addCell(newRow.nameLabel, curRow,0, 0.0, 1.0);
                targetGrid.addCell(newRow.exportCheck, curRow,1, 0.0, 1.0);
                targetGrid.addCell(newRow.typeCombo, curRow,2, 0.0, 1.0);
                targetGrid.addCell(newRow.byteOffsetField, curRow,3, 0.0, 2.0);
                targetGrid.addCell(newRow.elevScalarCheck, curRow,4, 0.0, 1.0);
                targetGrid.addCell(newRow.coordScalarCheck, curRow,5, 0.0, 1.0);
                // Offset edits reach actionPerformed on Enter and check boxes on each click, both
                // ending in pushChanges; the type combo goes through itemStateChanged instead.
                newRow.byteOffsetField.addActionListener(this);
                newRow.exportCheck.addActionListener(this);
                newRow.elevScalarCheck.addActionListener(this);
                newRow.coordScalarCheck.addActionListener(this);
                newRow.typeCombo.addItemListener(this);

                curRow++;
            }
        }
        catch(Exception err){
            ErrorLogger.log(err);
        }
    }

    /**
     * This widget is one row in a table-like layout, used for showing one field of data.
     */
    protected class HeaderRow{
        public JLabel nameLabel = new JLabel("", JLabel.LEFT);
        public JTextField byteOffsetField = new JTextField();
        public JComboBox typeCombo = new JComboBox();
        public JCheckBox exportCheck = new JCheckBox(" ");
        public JCheckBox elevScalarCheck = new JCheckBox(" ");
        public JCheckBox coordScalarCheck = new JCheckBox(" ");
        public ColumnTableModel.ColumnDefinition entry = null;

        public HeaderRow(){
            try{
                // Opaque so a background set on them is painted; applyToEntry colours the export
                // box.
                this.nameLabel.setOpaque(true);
                this.exportCheck.setOpaque(true);
                // Item order gives the index mapping used by applyToEntry and load: 0 is Int, 1 is
                // Short, 2 is FloatIBM.
                this.typeCombo.addItem("4 byte int");
                this.typeCombo.addItem("2 byte int");
                this.typeCombo.addItem("IBM float");
                setRowVisible(false);
            }
            catch(Exception err){
                ErrorLogger.log(err);
            }
        }

        public void applyToEntry(){
            try{
                // Unused rows have no entry and write nothing.
                if(entry == null){
                    return;
                }
                this.entry.offset = NumberParser.parseInt(byteOffsetField, 1,1,239);
                this.entry.writeToHeader = this.exportCheck.isSelected();
                this.entry.applyElevScalar = this.elevScalarCheck.isSelected();
                this.entry.applyCoordScalar = this.coordScalarCheck.isSelected();
                // Int is the fallback and is kept when no type item is selected.
                this.entry.exportType = DataType.Int;
                if(this.typeCombo.getSelectedIndex() == 0){
                    this.entry.exportType = DataType.Int;
                }
                if(this.typeCombo.getSelectedIndex() == 1){
                    this.entry.exportType = DataType.Short;
                }
                if(this.typeCombo.getSelectedIndex() == 2){
                    this.entry.exportType = DataType.FloatIBM;
                }

                if(this.exportCheck.isSelected()){
                    this.exportCheck.setBackground(okColor);
                }
                else{
                    this.exportCheck.setBackground(changedColor);
                }
            }
            catch(Exception err){
                ErrorLogger.log(err);
            }
        }

        public void load(String rowDesc, ColumnTableModel.ColumnDefinition entry){
            try{
                this.entry = entry;
                // A null entry only clears the name; hiding the row is left to the caller.
                if(this.entry == null){
                    this.nameLabel.setText("");
                    return;
                }

                setRowVisible(true);

                this.nameLabel.setText(this.entry.name);
                this.byteOffsetField.setText(Integer.toString(this.entry.offset));
                this.exportCheck.setSelected(this.entry.writeToHeader);
                this.elevScalarCheck.setSelected(this.entry.applyElevScalar);
                this.coordScalarCheck.setSelected(this.entry.applyCoordScalar);
                // Index 0 is set first, so an exportType other than the three listed shows as "4
                // byte int" and is saved as Int by the next applyToEntry.
                this.typeCombo.setSelectedIndex(0);
                if(this.entry.exportType == DataType.Int){
                    this.typeCombo.setSelectedIndex(0);
                }
                if(this.entry.exportType == DataType.Short){
                    this.typeCombo.setSelectedIndex(1);
                }
                if(this.entry.exportType == DataType.FloatIBM){
                    this.typeCombo.setSelectedIndex(2);
                }
            }
            catch(Exception err){
                ErrorLogger.log(err);
            }
        }

        public void setRowVisible(boolean isVisible){
            try{
                this.nameLabel.setVisible(isVisible);
                this.byteOffsetField.setVisible(isVisible);
                this.typeCombo.setVisible(isVisible);
                this.elevScalarCheck.setVisible(isVisible);
                this.coordScalarCheck.setVisible(isVisible);
                this.exportCheck.setVisible(isVisible);
                // Dropping the entry on hide means a hidden row is never written back by
                // applyToEntry.
                if(isVisible == false){
                    this.entry = null;
                }
            }
            catch(Exception err){
                ErrorLogger.log(err);
            }
        }
    }

    /**
     * Each list receives 40 rows from buildHeaderGrid and keeps them for the widget's lifetime;
     * reloads reuse these rows rather than creating new ones.
     */
    protected ArrayList<HeaderRow> shotRows = new ArrayList();
    protected ArrayList<HeaderRow> receiverRows = new ArrayList();
    protected JComboBox elevScalarCombo = new JComboBox();
    protected JComboBox coordScalarCombo = new JComboBox();
    protected JButton refreshButton;
    protected JButton saveButton;
    protected JButton defaultShotButton;
    protected JButton defaultReceiverButton;
}
