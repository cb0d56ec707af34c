/*
 * Modal dialog that overwrites one column with a single typed number for every shot and/or
 * receiver row whose Easting and Northing fall inside the project polygon. Checkbox clicks rebuild
 * the column list, and combo changes revalidate. applyValue validates, writes each checked table
 * through setValuesInTable, saves the column and notifies listeners. The constructor blocks while
 * the modal dialog is shown.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SetPolygonValueDialog extends JDialog implements ChangeListener2, ActionListener {

    protected RefractionProject project;
    protected JButton closeButton = new JButton("Close");
    /**
     * Enabled only while validateInput passes; the same method switches it off at the start of
     * every check.
     */
    protected JButton applyButton = new JButton("Set value inside polygon");
    protected JCheckBox shotTableCheckBox = new JCheckBox("Modify the shot table");
    protected JCheckBox receiverTableCheckBox = new JCheckBox("Modify the receiver table");
    protected ComboStringListWrapper columnList = new ComboStringListWrapper();
    /**
     * Parsed only when Apply runs, so typing here triggers no validation and needs no listener.
     */
    protected JTextField valueField = new JTextField("-9999");
    protected JLabel statusLabel = new JLabel("ll");

    public SetPolygonValueDialog() {
        try {
            project = RefractionProject.getInstance();
            getContentPane().setLayout(new BorderLayout());

            // Selected column
            LinearLayoutWidget lw = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            LinearLayoutWidget l = lw.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, "Modify which column", 0);
            l.addComponent(columnList, 0);
            l.addComponent(statusLabel, 0);
            columnList.getBroadcaster().addListener(this);
            // Requests Elevation as the starting selection before updateColumnList fills the combo
            // from the database.
            columnList.selectItem("Elevation");
            
            // Value to set
            l = lw.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, "Valid values", 0);
            l.addGrid(3,0).addRow(0, new JLabel("Value"), valueField);

            // Tables to modify
            l = lw.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, "Modify which tables", 0);
            l.addComponent(shotTableCheckBox, 0);
            l.addComponent(receiverTableCheckBox, 0);
            shotTableCheckBox.addActionListener(this);
            // setSelected does not fire an action event, so both boxes start checked without
            // calling updateColumnList; the explicit call after pack builds the list instead.
            shotTableCheckBox.setSelected(true);
            receiverTableCheckBox.addActionListener(this);
            receiverTableCheckBox.setSelected(true);

            l = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            l.addSpacing(10);
            l.addComponent(applyButton, 0);
            l.addComponent(closeButton, 0);
            l.addSpacing(10);
            applyButton.addActionListener(this);
            closeButton.addActionListener(this);

            getContentPane().add(lw, BorderLayout.CENTER);
            getContentPane().add(l, BorderLayout.SOUTH);
            this.setModalityType(ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            this.updateColumnList();
            setTitle("Set value inside polygon");
            setLocationRelativeTo(null);
            // Blocks until the dialog is disposed, because the dialog was made APPLICATION_MODAL
            // above.
            setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Shot-only or receiver-only lists that table's columns, both checked uses getCommonColumns
     * for Receiver and Shot, and neither leaves cols null, which disables the combo and makes
     * validateInput report it.
     */
    protected void updateColumnList() {
        try {
            boolean useReceivers = receiverTableCheckBox.isSelected();
            boolean useShots = shotTableCheckBox.isSelected();
            ArrayList<String> cols = null;
            if (useShots == true && useReceivers == false) {
                cols = getDatabase().getColumnNames("Shot");
            }
            if (useShots == false && useReceivers == true) {
                cols = getDatabase().getColumnNames("Receiver");
            }
            if (useShots == true && useReceivers == true) {
                cols = getDatabase().getCommonColumns("Receiver", "Shot");
            }
            columnList.setEnabled(cols != null);
            if (cols != null) {
                columnList.setItems(cols);
            }
            validateInput();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Validation runs again here even though the button is enabled only while valid, so a
     * protected or missing column still stops before any write. The cursor reset is in its own try
     * so it runs after a logged failure.
     */
    protected void applyValue() {
        try {
            if (this.validateInput() == false) {
                return;
            }
            String name = columnList.getSelectedString();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Receivers are written and saved before shots, each table's column saved right after
            // its rows are changed.
            if (receiverTableCheckBox.isSelected() == true) {                
                setValuesInTable(project.getReceiverTable());
                getDatabase().saveColumn(project.getReceiverTable(), name);
            }
            if (shotTableCheckBox.isSelected() == true) {
                setValuesInTable(project.getShotTable());
                getDatabase().saveColumn(project.getShotTable(), name);
            }
            project.notifyDataChanged();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Each row is tested against the polygon using its own Easting and Northing; only rows inside
     * receive the value, and killed rows are treated like live ones. The value is parsed once per
     * call, so with both tables checked it is read twice from the same field.
     */
    protected void setValuesInTable(DataTable table) {
        try {
            ExclusionPolygon polygon = project.getPolygon();
            String name = columnList.getSelectedString();
            table.beginUpdate();

            // Get the value to set
            double value = NumberParser.parseDouble(valueField, 0.0, -1.0e30, 1.0e30);
            
            int xCol = table.getColumnIndex("Easting");
            int yCol = table.getColumnIndex("Northing");
            int thisCol = table.getColumnIndex(name);

            int totalPoints = table.getRowCount();
            for (int row = 0; row < totalPoints; row++) {

                // Get input
                table.getDouble(row, thisCol);

                // Ignore input points outside polygon
                if (polygon.contains(table.getDouble(row, xCol), table.getDouble(row, yCol)) == false) {
                    continue;
                }
                table.setDouble(row,thisCol,value);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Same gate as in the smoothing dialog: the button is disabled first and enabled only after
     * the table, combo and protected-name checks all pass, with names compared case-insensitively.
     */
    protected boolean validateInput() {
        try {
            boolean canDoIt = (receiverTableCheckBox.isSelected() == true || shotTableCheckBox.isSelected() == true);
            applyButton.setEnabled(false);
            if (canDoIt == false) {
                statusLabel.setText("Must modify at least one table");
                statusLabel.setForeground(Color.red);
                return false;
            }
            if (columnList.isEnabled() == false) {
                statusLabel.setText("Cannot modify column - no table selected?");
                statusLabel.setForeground(Color.red);
                return false;
            }
            String name = columnList.getSelectedString();
            
            boolean cannotModify = (name.equalsIgnoreCase("Easting") == true || 
                    name.equalsIgnoreCase("Northing") == true ||
                    name.equalsIgnoreCase("LineNumber") == true ||
                    name.equalsIgnoreCase("PointNumber") == true ||
                    name.equalsIgnoreCase("PointIndex") == true || 
                    name.equalsIgnoreCase("ShotID") == true ||
                    name.equalsIgnoreCase("ReceiverID") == true);
            if (cannotModify == true) {
                statusLabel.setText("Cannot modify required column");
                statusLabel.setForeground(Color.red);
                return false;
            }
            
            statusLabel.setText("Okay to modify this columns");
            statusLabel.setForeground(Color.blue);
            applyButton.setEnabled(true);
            return true;
        }
        catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }
    
    /**
     * Returns null after logging if the lookup throws; a caller then fails with an exception that
     * its own catch logs.
     */
    protected Database getDatabase() {
        try {
            return RefractionProject.getInstance().getGeometryDatabase();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }
        
    /**
     * Fired by the combo broadcaster; a new selection can only change the protected-name check, so
     * revalidating is enough.
     */
    @Override
    public void onChange(Object sender, Object propertyName) {
        try {
            // Selected column has changed
            this.validateInput();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Either Modify box rebuilds the column list, Apply writes and keeps the dialog open for
     * further edits, and Close disposes it.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == receiverTableCheckBox || e.getSource() == shotTableCheckBox) {
                updateColumnList();
            }
            else if (e.getSource() == applyButton) {
                 applyValue();
            }
            else if (e.getSource() == closeButton) {
                dispose();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
