/*
 * Lets the user enter three reference points, each an x, a y and a value, and fits a plane through
 * them with PlaneFitter. It then overwrites a chosen column of both the shot and receiver tables
 * with the plane's value at each row's Easting and Northing. The points persist in the project's
 * ThreePoint settings section under keys tx0..tx2, ty0..ty2 and tv0..tv2: the constructor reads
 * them into the text fields and saveValues writes them back. Update saves the points and smooths,
 * closing only on success; Close saves the points and closes.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget.Orientation;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.PlaneFitter;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Modal dialog that also registers itself as a listener on the column combo, but onChange is
 * empty, so picking a column has no effect until Update is pressed.
 */
public class SmoothDatabaseValueDialog extends JDialog implements ChangeListener2, ActionListener
    {
    protected RefractionProject session;
    protected JButton closeButton = new JButton("Close");
    protected JButton updateButton = new JButton("Update column");
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    protected ArrayList<JTextField> xFields = new ArrayList<>();
    protected ArrayList<JTextField> yFields = new ArrayList<>();
    /**
     * The three lists are filled in step by the constructor loop, so index i in each list belongs
     * to point i and to the settings keys ending in i.
     */
    protected ArrayList<JTextField> valueFields = new ArrayList<>();

    public SmoothDatabaseValueDialog() {
        try {
            // Get the project and its stored parameters
            this.session = RefractionProject.getInstance();
            // saveValues rewrites this same section, so the fields show the points last saved from
            // this dialog, or "0" where a key holds nothing.
            ParamFile params = this.session.getProjectSettings().getSection("ThreePoint");

            // Create dialog
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget mainPanel = new LinearLayoutWidget(Orientation.Vertical, 3, null);

            // Column to modify
            LinearLayoutWidget analysisGroup = mainPanel.addLayout(Orientation.Vertical, 3, "Modify which column", 0);
            analysisGroup.addComponent(this.columnCombo, 0);
            this.columnCombo.getBroadcaster().addListener(this);

            // Parameter controls
            GridLayoutWidget gridPanel = mainPanel.addGrid(3, 0);

            // Three reference points
            for (int index = 0, row = 0; index < 3; index++) {

                // Create the caption and fields
                String caption1 = "Point # " + String.valueOf(index + 1);
                JTextField xTextField = new JTextField("0");
                JTextField yTextField = new JTextField("0");
                JTextField valueTextField = new JTextField("0");

                // Create row
                gridPanel.addRow(row++, new JLabel(caption1), xTextField, yTextField, valueTextField);

                // Store on list
                this.xFields.add(xTextField);
                this.yFields.add(yTextField);
                this.valueFields.add(valueTextField);

                // Read from stored parameters
                xTextField.setText(params.getString("tx" + String.valueOf(index), "0"));
                yTextField.setText(params.getString("ty" + String.valueOf(index), "0"));
                valueTextField.setText(params.getString("tv" + String.valueOf(index), "0"));
            }

            // Buttons panel
            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(Orientation.Horizontal, 3, null);
            buttonPanel.addSpacing(10);
            buttonPanel.addComponent(this.updateButton, 0);
            buttonPanel.addComponent(this.closeButton, 0);
            buttonPanel.addSpacing(10);

            // Add panels.
            this.updateButton.addActionListener(this);
            this.closeButton.addActionListener(this);
            this.getContentPane().add(mainPanel, BorderLayout.CENTER);
            this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            // Show form
            this.setModalityType(ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this.pack();
            // Columns are loaded after pack but before setVisible, so the combo is filled before
            // the user sees it.
            this.loadColumns();
            this.setTitle("Smooth database value");
            this.setLocationRelativeTo(null);
            // With application modality, setVisible(true) blocks until the dialog is disposed, so
            // the constructor returns only after the user has closed it.
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Loads all of the columns in the database into the combo boxes for
     * modification
     */
    protected void loadColumns() {
        try {

            boolean a = true;
            boolean b = true;

            // Get list of columns specific to a certain type of table
            ArrayList<String> columns = null;
            // Both flags are fixed true, so only the third branch runs and the list holds the
            // columns common to the Receiver and Shot tables.
            if ((a == true) && (b == false))
                columns = this.getDatabase().getColumnNames("Shot");
            if ((a == false) && (b == true))
                columns = this.getDatabase().getColumnNames("Receiver");
            if ((a == true) && (b == true))
                columns = this.getDatabase().getCommonColumns("Receiver", "Shot");

            // Enable the combo box only if columns were found
            this.columnCombo.setEnabled(columns != null);

            // Remove some coordinate columns
            ArrayList<String> removeList = new ArrayList<>();
            // Easting and Northing are the inputs of the plane evaluation and the ID and index
            // columns identify rows, so removing them keeps any of them from being chosen as the
            // target column.
            removeList.add("Easting");
            removeList.add("Northing");
            removeList.add("Elevation");
            removeList.add("LineNumber");
            removeList.add("PointNumber");
            removeList.add("PointIndex");
            removeList.add("FFID");
            removeList.add("ShotID");
            removeList.add("ReceiverID");

            if (columns != null) {
                for (String column : removeList) {
                    if (columns.contains(column))
                        columns.remove(column);
                }
                this.columnCombo.setItems(columns);
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Stores the three reference points in the project parameters
     */
    protected void saveValues() {
        try {
            ParamFile params = this.session.getProjectSettings().getSection("ThreePoint");
            int index;
            for (index = 0; index < 3; index++) {

                // Write to parameters
                params.setString("tx" + String.valueOf(index), this.xFields.get(index).getText());
                params.setString("ty" + String.valueOf(index), this.yFields.get(index).getText());
                params.setString("tv" + String.valueOf(index), this.valueFields.get(index).getText());
            }

            // Save auxiliary parameters
            this.session.saveProjectSettings();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fits a plane through the three points and writes its values into the
     * selected column of both tables
     *
     * @return true on success
     */
    protected boolean smoothValues() {
        try {

            // Create plane
            PlaneFitter pf = new PlaneFitter();

            // Add the reference points
            for (int index = 0; index < 3; index++) {
                // Double.valueOf throws NumberFormatException on blank or non-numeric text; the
                // catch then logs it and returns false, so the dialog stays open with the points
                // already saved.
                double x = Double.valueOf(this.xFields.get(index).getText());
                double y = Double.valueOf(this.yFields.get(index).getText());
                double value = Double.valueOf(this.valueFields.get(index).getText());
                pf.addPoint(x, y, value);
            }

            // Fit the plane
            pf.fit();

            // Save
            String columnName = this.columnCombo.getSelectedString();
            // Pass 0 writes the shot table and pass 1 the receiver table, each using its own
            // Easting and Northing columns.
            for (int index = 0; index <= 1; index++) {

                // Get table
                DataTable table = this.session.getShotTable();
                if (index == 1)
                    table = this.session.getReceiverTable();

                // Check columns
                int easting = table.getColumnIndex("Easting");
                int northing = table.getColumnIndex("Northing");
                // The target column is whatever the combo holds, so it must exist in both tables;
                // loadColumns offers only common columns for that reason.
                int destination = table.getColumnIndex(columnName);

                // Get easting/northings and process
                for (int index2 = 0; index2 < table.getRowCount(); index2++) {
                    double x = table.getDouble(index2, easting);
                    double y = table.getDouble(index2, northing);
                    // Evaluates the fitted plane at the row position, e.g. with a=2, b=3, c=10 a
                    // row at easting 2, northing 1 gets 2*2 + 3*1 + 10 = 17, replacing its old
                    // value.
                    double z = pf.a * x + pf.b * y + pf.c;
                    table.setDouble(index2, destination, z);
                }
            }

            // Copy to database
            Database database = this.session.getGeometryDatabase();
            // Up to here only the in-memory tables have changed; these calls copy the updated
            // column into the geometry database, and saveTables is called afterwards.
            database.saveColumn(this.session.getShotTable(), columnName);
            database.saveColumn(this.session.getReceiverTable(), columnName);
            this.session.saveTables();

            // Done
            return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            try {
                this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            catch (Exception eex) {
                ErrorLogger.log(eex);
            }
            // Returning false makes actionPerformed skip dispose, so the user can correct the
            // points and try again.
            return false;
        }
    }

    /**
     * Shortcut method to get the project database
     *
     * @return Current project database
     */
    protected Database getDatabase() {
        try {
            // Fetches the project again rather than using session; on failure it logs and returns
            // null, so a caller such as loadColumns then throws into its own catch.
            return RefractionProject.getInstance().getGeometryDatabase();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    /**
     * Change notifications are not used by this dialog
     *
     * @param sender
     * @param data_package
     */
    @Override
    public void onChange(Object sender, Object data_package) {

    }

    /**
     * Handles clicking
     *
     * @param actionEvent
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {

            // Save points, then smooth
            if (actionEvent.getSource() == updateButton) {
                // Points are saved before smoothing, so they persist even if parsing, fitting or
                // writing fails.
                this.saveValues();

                // Smooth and close if successful
                if (this.smoothValues() == false)
                    return;

                // All done
                this.dispose();
                return;
            }

            // Close
            if (actionEvent.getSource() == closeButton) {
                // Closing through the window frame uses DISPOSE_ON_CLOSE and bypasses this
                // handler, so only this button saves the points on the way out.
                this.saveValues();
                this.dispose();
                return;
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
