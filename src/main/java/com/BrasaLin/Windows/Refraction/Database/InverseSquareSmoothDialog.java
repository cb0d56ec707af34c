/*
 * Modal dialog that replaces one numeric column, for shot and/or receiver rows whose position lies
 * inside the project polygon, with an inverse-square weighted average of that column. The average
 * is taken over the live rows of the chosen source tables. The constructor builds the form and
 * blocks while the dialog is shown; checkbox clicks rebuild the column list, combo changes
 * revalidate, and validateInput decides whether the smooth button is enabled. On Smooth,
 * applySmoothing first copies every source point into the shared coordinate and value arrays, then
 * smoothTable reads those arrays for each target table, and each modified column is saved before
 * listeners are notified.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.RegionType;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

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
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class InverseSquareSmoothDialog extends JDialog implements ChangeListener2, ActionListener {

    protected RefractionProject project;
    protected JButton closeButton = new JButton("Close");
    protected JButton smoothButton = new JButton("Smooth value inside polygon");
    /**
     * The two Modify boxes choose which tables get written and decide which columns the combo
     * offers; the two Use boxes below only choose which tables supply source points, and they can
     * differ from the Modify choice.
     */
    protected JCheckBox shotTableCheckBox = new JCheckBox("Modify the shot table");
    protected JCheckBox receiverTableCheckBox = new JCheckBox("Modify the receiver table");
    protected JCheckBox extrapolateCheckBox = new JCheckBox("Extrapolate outside the polygon");
    protected JCheckBox useShotCheckBox = new JCheckBox("Use the shot table");
    protected JCheckBox useReceiverCheckBox = new JCheckBox("Use the receiver table");

    protected ComboStringListWrapper columnList = new ComboStringListWrapper();
    /**
     * Radius R of the smoother, in the same units as Easting and Northing because it is combined
     * directly with coordinate differences; a source point at distance R gets half the weight of
     * one sitting on the target.
     */
    protected JTextField radiusField = new JTextField("500");
    /**
     * Placeholder text only; validateInput replaces it with a status message during construction.
     */
    protected JLabel statusLabel = new JLabel("ll");

    public InverseSquareSmoothDialog() {
        try {
            project = RefractionProject.getInstance();
            getContentPane().setLayout(new BorderLayout());

            // Selected column
            LinearLayoutWidget lw = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            LinearLayoutWidget l = lw.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, "Modify which column", 0);
            l.addComponent(columnList, 0);
            l.addComponent(statusLabel, 0);
            columnList.getBroadcaster().addListener(this);
            columnList.selectItem("Elevation");
            
            // Smoothing radius
            l = lw.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, "Smoothing radius (inverse square smoother)", 0);
            l.addGrid(3,0).addRow(0, new JLabel("Smoothing radius"),radiusField);
            lw.addComponent(extrapolateCheckBox, 0);
            
            // Tables to modify
            l = lw.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, "Modify which tables", 0);
            l.addComponent(shotTableCheckBox, 0);
            l.addComponent(receiverTableCheckBox, 0);
            shotTableCheckBox.addActionListener(this);
            // setSelected fires item events but not action events, so these calls do not reach
            // actionPerformed; the column list is built explicitly by updateColumnList after pack.
            shotTableCheckBox.setSelected(true);
            receiverTableCheckBox.addActionListener(this);
            receiverTableCheckBox.setSelected(true);

            // Tables to use in smoothing
            l = lw.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, "Use these tables to compute smoothed values", 0);
            l.addComponent(useShotCheckBox, 0);
            l.addComponent(useReceiverCheckBox, 0);
            useShotCheckBox.addActionListener(this);
            useShotCheckBox.setSelected(true);
            useReceiverCheckBox.addActionListener(this);
            useReceiverCheckBox.setSelected(true);
            
            l = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            l.addSpacing(10);
            l.addComponent(smoothButton, 0);
            l.addComponent(closeButton, 0);
            l.addSpacing(10);
            smoothButton.addActionListener(this);
            closeButton.addActionListener(this);

            getContentPane().add(lw, BorderLayout.CENTER);
            getContentPane().add(l, BorderLayout.SOUTH);
            this.setModalityType(ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            // Fills the combo now that both Modify boxes are checked, and through validateInput
            // also sets the status label and the smooth button state.
            this.updateColumnList();
            setTitle("Set value inside polygon");
            setLocationRelativeTo(null);
            // Because the dialog is APPLICATION_MODAL, this call blocks until the dialog is
            // disposed, so the constructor returns only after Close or the window's close box.
            setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Picks the column set from the two Modify boxes: shot-only or receiver-only lists that
     * table's columns, both checked uses getCommonColumns for Receiver and Shot, and neither
     * leaves cols null. A null list disables the combo without clearing its old items, and
     * validateInput then reports it.
     */
    protected void updateColumnList() {
        try {
            boolean modifyReceivers = receiverTableCheckBox.isSelected();
            boolean modifyShots = shotTableCheckBox.isSelected();
            ArrayList<String> cols = null;
            if (modifyShots == true && modifyReceivers == false) {
                cols = getDatabase().getColumnNames("Shot");
            }
            if (modifyShots == false && modifyReceivers == true) {
                cols = getDatabase().getColumnNames("Receiver");
            }
            if (modifyShots == true && modifyReceivers == true) {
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
     * Source points shared between applySmoothing, which fills them, and smoothTable, which reads
     * only the first pointCount entries; smoothTable therefore depends on a fill having happened
     * first.
     */
    protected double[] xCoords = null;
    protected double[] yCoords = null;
    protected double[] values = null;
    protected int pointCount = 0;

    /**
     * Validates, collects source points from the Use tables, then smooths and saves each Modify
     * table in turn. All sources are gathered before any table is written, so smoothed receiver
     * values never feed the shot pass. Exceptions are logged, and the cursor reset sits in its own
     * try so it runs after a failure too.
     */
    protected void applySmoothing() {
        try {
            // See if we can do it
            if (this.validateInput() == false) {
                return;
            }
            String name = columnList.getSelectedString();

            // Verify that the column exists in the requested tables
            DataTable shotTable = project.getShotTable();
            // A Use table contributes only when its box is checked and it has the selected column;
            // for example, a column that exists only in the receiver table gives includeShots
            // false even with Use shot ticked.
            boolean includeShots = useShotCheckBox.isSelected() == true && shotTable.hasColumn(name) == true;
            
            DataTable receiverTable = project.getReceiverTable();
            boolean includeReceivers = useReceiverCheckBox.isSelected() == true && receiverTable.hasColumn(name) == true;
            
            boolean canContinue = (includeShots == true || includeReceivers == true);
            if (canContinue == false) {
                JOptionPane.showMessageDialog(null, "Select use shot or use receiver", "Cannot smooth", JOptionPane.ERROR_MESSAGE);                
                return;
            }
            
            // Populate the points array for smoothing
            xCoords = new double[receiverTable.getRowCount() + shotTable.getRowCount()];
            yCoords = new double[receiverTable.getRowCount() + shotTable.getRowCount()];
            values = new double[receiverTable.getRowCount() + shotTable.getRowCount()];
            pointCount = 0;
            
            int eastingColumn, northingColumn, killedColumn, valColumn;
            // Rows whose Killed flag is true are skipped, so they add no source point; receivers
            // are gathered before shots.
            if (useReceiverCheckBox.isSelected() == true && receiverTable.hasColumn(name) == true) {
                eastingColumn = receiverTable.getColumnIndex("Easting");
                northingColumn = receiverTable.getColumnIndex("Northing");
                killedColumn = receiverTable.getColumnIndex("Killed");
                valColumn = receiverTable.getColumnIndex(name);
                for (int i = 0; i < receiverTable.getRowCount(); i++) {
                    if (receiverTable.getBoolean(i, killedColumn) == true) {
                        continue;
                    }
                    xCoords[pointCount] = receiverTable.getDouble(i, eastingColumn);
                    yCoords[pointCount] = receiverTable.getDouble(i, northingColumn);
                    values[pointCount] = receiverTable.getDouble(i, valColumn);
                    pointCount++;
                }
            }
            
            if (useShotCheckBox.isSelected() == true && shotTable.hasColumn(name) == true) {
                eastingColumn = shotTable.getColumnIndex("Easting");
                northingColumn = shotTable.getColumnIndex("Northing");
                killedColumn = shotTable.getColumnIndex("Killed");
                valColumn = shotTable.getColumnIndex(name);
                for (int i = 0; i < shotTable.getRowCount(); i++) {
                    if (shotTable.getBoolean(i, killedColumn) == true) {
                        continue;
                    }
                    xCoords[pointCount] = shotTable.getDouble(i, eastingColumn);
                    yCoords[pointCount] = shotTable.getDouble(i, northingColumn);
                    values[pointCount] = shotTable.getDouble(i, valColumn);
                    pointCount++;
                }
            }
            
            // The wait cursor is set only after the early returns above, so none of those return
            // paths leaves it showing.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Each modified table is smoothed in memory, and its selected column is then saved
            // through the geometry database before the next table is handled.
            if (receiverTableCheckBox.isSelected() == true) {                
                smoothTable(project.getReceiverTable());
                getDatabase().saveColumn(project.getReceiverTable(), name);
            }
            if (shotTableCheckBox.isSelected() == true) {
                smoothTable(project.getShotTable());
                getDatabase().saveColumn(project.getShotTable(), name);
            }
            // With Extrapolate checked, SurveyTools.applyPolygonFilter runs on the same column
            // with RegionType.Outside, after both tables have been saved.
            if (extrapolateCheckBox.isSelected()) {
                SurveyTools.applyPolygonFilter(name, RegionType.Outside);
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
     * For each row inside the project polygon, writes sum(w*v)/sum(w) over the pointCount source
     * points, where w = R²/(R² + d²) and d is the distance from the row to the source. For
     * example, with R=500 a source on the target gets w=1, one at 500 gets 0.5, and one at 1000
     * gets 250000/1250000 = 0.2, so distant points still count a little. Rows outside the polygon
     * keep their value, while killed rows inside it are overwritten like any other.
     */
    protected void smoothTable(DataTable table) {
        try {
            ExclusionPolygon polygon = project.getPolygon();
            String name = columnList.getSelectedString();
            table.beginUpdate();

            // Get the search parameters
            double searchRadius = NumberParser.parseDouble(radiusField, 0.0, 1.0, 100000.0);
            // Holds R squared, not R, because the weight formula compares it against squared
            // distances.
            double weight = searchRadius * searchRadius;
            
            int xCol = table.getColumnIndex("Easting");
            int yCol = table.getColumnIndex("Northing");
            int thisCol = table.getColumnIndex(name);
            
            double totalval;
            double totalweight;

            int totalPoints = table.getRowCount();
            for (int row = 0; row < totalPoints; row++) {

                // Get input
                double x = table.getDouble(row, xCol);
                double y = table.getDouble(row, yCol);

                // Ignore input points outside polygon
                if (polygon.contains(x, y) == false) {
                    continue;
                }
                
                totalval = 0.0;
                // The tiny starting weight keeps the division finite; with pointCount zero the row
                // receives 0.0/1e-70 = 0.
                totalweight = 1.0e-70; // Prevent divide by 0
                
                for (int i = 0; i < pointCount; i++) {
                    double dx = x - xCoords[i];
                    double dy = y - yCoords[i];
                    double d = values[i];
                    double w = weight / (weight + (dx * dx) + (dy * dy));
                    totalval += (w * d);
                    totalweight += w;
                }
                
                // Save the smoothed value
                table.setDouble(row,thisCol,totalval / totalweight);
            }
            table.endUpdate();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Disables the smooth button first and re-enables it only when every check passes, so any
     * early false or exception leaves it disabled. Checks run in order: at least one Modify box,
     * an enabled combo, then a column name outside the listed key and coordinate names, compared
     * case-insensitively. Elevation is not in that list and stays editable.
     */
    protected boolean validateInput() {
        try {
            boolean canDoIt = (receiverTableCheckBox.isSelected() == true || shotTableCheckBox.isSelected() == true);
            smoothButton.setEnabled(false);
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
            
            statusLabel.setText("Okay to modify this column");
            statusLabel.setForeground(Color.blue);
            smoothButton.setEnabled(true);
            return true;
        }
        catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }
    
    /**
     * Returns null after logging if the project lookup throws; a caller then hits an exception
     * that its own catch logs.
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
     * Called when the combo broadcasts a change; only revalidation is needed here because the
     * column list does not depend on which column is selected.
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
     * Routes events by source: either Modify box rebuilds the column list, Smooth runs
     * applySmoothing and leaves the dialog open, and Close disposes it. The Use boxes also
     * register here but match no branch, so they take effect only when applySmoothing reads them.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == receiverTableCheckBox || e.getSource() == shotTableCheckBox) {
                updateColumnList();
            }
            else if (e.getSource() == smoothButton) {
                 applySmoothing();
            }
            else if (e.getSource() == closeButton) {
                dispose();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
