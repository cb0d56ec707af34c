/*
 * Modal dialog that lets the user pick a column present in both the receiver and shot tables and
 * hands it, with a radius, to SurveyTools.smoothSurfaceColumn, then notifies project listeners and
 * closes. The column list is built once at construction with key, coordinate, Elevation and FFID
 * names removed. smoothColumn refuses the key and coordinate names again before calling out. The
 * constructor blocks while the modal dialog is shown.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SmoothColumnDialog extends JDialog implements ChangeListener2, ActionListener {

    protected RefractionProject project;
    protected JButton closeButton = new JButton("Close");
    protected JButton smoothButton = new JButton("Smooth column");
    protected ComboStringListWrapper columnList = new ComboStringListWrapper();
    
    /**
     * Radius passed to SurveyTools.smoothSurfaceColumn, in the survey's distance units as the
     * label states.
     */
    protected JTextField radiusField = new JTextField("1000");

    public SmoothColumnDialog() {
        try {
            project = RefractionProject.getInstance();
            getContentPane().setLayout(new BorderLayout());

            // Selected column
            LinearLayoutWidget lw = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            LinearLayoutWidget l = lw.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, "Modify which column", 0);
            l.addComponent(columnList, 0);
            columnList.getBroadcaster().addListener(this);
            
            // Smoothing radius
            l = lw.addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);
            l.addComponent(new JLabel("Smoothing radius (feet/meters)"),0);
            // The non-zero value passed for the field, unlike the label, is what sets it apart
            // within the row's layout.
            l.addComponent(radiusField,10);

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
            // Builds the column list once; nothing else in the dialog rebuilds it, since there are
            // no table checkboxes here.
            this.updateColumnList();
            setTitle("Smooth database value");
            setLocationRelativeTo(null);
            // Blocks until the dialog is disposed, because of the APPLICATION_MODAL setting above.
            setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Both flags are fixed to true, so only the last branch runs and the combo lists what
     * getCommonColumns returns for Receiver and Shot. Protected names are then removed by exact,
     * case-sensitive match through List.contains and remove, unlike the case-insensitive check in
     * smoothColumn; for example, a column named elevation in lower case would stay listed.
     */
    protected void updateColumnList() {
        try {
            boolean useReceivers = true;
            boolean useShots = true;
            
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
            // If the database gives no list, the combo is disabled and keeps whatever items it
            // already had.
            columnList.setEnabled(cols != null);
            ArrayList<String> protectedNames = new ArrayList<>();
            protectedNames.add("Easting");
            protectedNames.add("Northing");
            protectedNames.add("Elevation");
            protectedNames.add("LineNumber");
            protectedNames.add("PointNumber");
            protectedNames.add("PointIndex");
            protectedNames.add("FFID");
            protectedNames.add("ShotID");
            protectedNames.add("ReceiverID");
            if (cols != null) {
                for (String name : protectedNames) {
                    if (cols.contains(name) == true) {
                        cols.remove(name);
                    }
                }
                if (cols.contains("Easting") == true) {
                    cols.remove("Easting");
                }
                if (cols.contains("Northing") == true) {
                    cols.remove("Northing");
                }
                if (cols.contains("Elevation") == true) {
                    cols.remove("Elevation");
                }
                columnList.setItems(cols);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    protected double sum = 0.0;
    protected double shift = 0.0;
    protected double count = 1.0e-40;
    
    protected void accumulateColumn(DataTable table) {
        try {
            String name = columnList.getSelectedString();
            if (table.hasColumn(name) == false) {
                return;
            }
            int thisCol = table.getColumnIndex(name);
            int killedCol = table.getColumnIndex("Killed");

            int totalPoints = table.getRowCount();
            for (int row = 0; row < totalPoints; row++) {
                // Get input
                if (table.getBoolean(row, killedCol) == false) { 
                    double x = table.getDouble(row, thisCol);
                    sum += x;
                    count++;
                }
            }
        }
       catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    protected void shiftColumn(DataTable table) {
        try {
            String name = columnList.getSelectedString();
            if (table.hasColumn(name) == false) {
                return;
            }
            int thisCol = table.getColumnIndex(name);
            int killedCol = table.getColumnIndex("Killed");

            int totalPoints = table.getRowCount();
            for (int row = 0; row < totalPoints; row++) {
                // Get input
                if (table.getBoolean(row, killedCol) == false) {
                    table.setDouble(row,thisCol,table.getDouble(row, thisCol) - shift);
                }
            }
        }
       catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Parses the radius, returns silently for key and coordinate names, and otherwise delegates
     * the whole smoothing to SurveyTools.smoothSurfaceColumn before notifying listeners. Elevation
     * is not refused here, though it is never offered in the combo. The cursor reset runs in its
     * own try so it follows any logged failure.
     */
    protected void smoothColumn() {
        try {
            double searchRadius = NumberParser.parseDouble(radiusField, 1000.0, 10.0, 100000.0);
            String name = columnList.getSelectedString();
            boolean cannotModify = (name.equalsIgnoreCase("LineNumber") == true ||
                    name.equalsIgnoreCase("PointNumber") == true ||
                    name.equalsIgnoreCase("PointIndex") == true || 
                    name.equalsIgnoreCase("ShotID") == true ||
                    name.equalsIgnoreCase("ReceiverID") == true ||
                    name.equalsIgnoreCase("Easting") == true ||
                    name.equalsIgnoreCase("Northing") == true);
            if (cannotModify == true) {
                return;
            }
            SurveyTools.smoothSurfaceColumn(name, searchRadius);
            project.notifyDataChanged();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Returns null after logging if the lookup throws; updateColumnList then fails and logs,
     * leaving the combo as it was.
     */
    protected Database getDatabase() {
        try {
            return RefractionProject.getInstance().getGeometryDatabase();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }
        
    @Override
    public void onChange(Object sender, Object propertyName) {
        try {
            // Selected column has changed
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Smooth runs smoothColumn and then disposes the dialog whatever the outcome, since
     * smoothColumn logs failures rather than throwing them; Close only disposes.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            if (e.getSource() == smoothButton) {
                 smoothColumn();
                 dispose();
            }
            else if (e.getSource() == closeButton) {
                dispose();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
