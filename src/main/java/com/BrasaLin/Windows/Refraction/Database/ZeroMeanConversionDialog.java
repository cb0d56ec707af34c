package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget.Orientation;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Dialog that subtracts the mean of the chosen column, taken over non-killed, in-range rows of both tables,
 * and writes the column back to the database.
 */
public class ZeroMeanConversionDialog extends JDialog implements ChangeListener2, ActionListener
    {
    protected RefractionProject session;
    protected JButton closeButton = new JButton("Close");
    protected JButton convertButton = new JButton("Convert to zero mean");
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    protected JTextField minField = new JTextField("-10000000");
    protected JTextField maxField = new JTextField("10000000");
    protected JLabel columnLabel = new JLabel("ll");

    public ZeroMeanConversionDialog() {
        try {
            // Get the project
            this.session = RefractionProject.getInstance();

            // Create dialog
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget mainPanel = new LinearLayoutWidget(Orientation.Vertical, 3, null);

            // Column to modify
            LinearLayoutWidget column = mainPanel.addLayout(Orientation.Vertical, 3, "Modify which column", 0);
            column.addComponent(this.columnCombo, 0);
            column.addComponent(this.columnLabel, 0);
            this.columnCombo.getBroadcaster().addListener(this);
            this.columnCombo.setSelectedItem("Elevation");

            // Valid value range
            LinearLayoutWidget controls = mainPanel.addLayout(Orientation.Vertical, 3, "Valid values", 0);
            controls.addComponent(new JLabel("<HTML>Values OUTSIDE of the following minimum and maximum will be ignored</HTML>"), 0);
            GridLayoutWidget gridPanel = controls.addGrid(3, 0);

            // Min and max
            gridPanel.addRow(0, new JLabel("Minimum"), this.minField);
            gridPanel.addRow(1, new JLabel("Maximum"), this.maxField);

            // Buttons panel
            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(Orientation.Horizontal, 3, null);
            buttonPanel.addSpacing(10);
            buttonPanel.addComponent(this.convertButton, 0);
            buttonPanel.addComponent(this.closeButton, 0);
            buttonPanel.addSpacing(10);

            // Add panels.
            this.convertButton.addActionListener(this);
            this.closeButton.addActionListener(this);
            this.getContentPane().add(mainPanel, BorderLayout.CENTER);
            this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            // Show form
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            this.pack();
            this.loadColumns();
            this.setTitle("Convert to zero mean");
            this.setLocationRelativeTo(null);
            // The dialog is application-modal, so this call blocks until the dialog is disposed.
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
            if ((a == true) && (b == false))
                columns = this.getDatabase().getColumnNames("Shot");
            if ((a == false) && (b == true))
                columns = this.getDatabase().getColumnNames("Receiver");
            // With both flags true, only the shared Receiver/Shot column list is loaded. Unlike
            // the smoothing dialog, no coordinate columns are removed, so Elevation stays
            // selectable.
            if ((a == true) && (b == true))
                columns = this.getDatabase().getCommonColumns("Receiver", "Shot");

            // If columns found, populate the combo boxes
            this.columnCombo.setEnabled(columns != null);
            if (columns != null)
                this.columnCombo.setItems(columns);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The totals persist in fields so that both tables accumulate into one mean.
     */
    protected double sum = 0;
    protected double mean = 0;
    /**
     * The count starts at a tiny positive value rather than zero, so with no usable rows the mean
     * is 0 / 1e-40 = 0 instead of NaN. With rows, the offset is negligible: 4 rows summing 20 give
     * a mean of 5.
     */
    protected double count = 1e-40;

    /**
     * Adds the selected column's values of all entries that are not killed and
     * lie within the valid range to the running sum and count
     */
    protected void accumulateMean(DataTable table) {
        try {

            // Column name
            String columnName = this.columnCombo.getSelectedString();

            // Skip if the column is missing
            if (table.hasColumn(columnName) == false)
                return;

            // Columns
            int columnIndex = table.getColumnIndex(columnName);
            int killedIndex = table.getColumnIndex("Killed");

            // Valid value range
            double min = Double.parseDouble(this.minField.getText().trim());
            double max = Double.parseDouble(this.maxField.getText().trim());

            // Cycle through entries
            for (int index = 0; index < table.getRowCount(); index++) {

                // Skip killed entries
                if (table.getBoolean(index, killedIndex) == false) {

                    // Pick up values within the valid range
                    double value = table.getDouble(index, columnIndex);
                    if ((value < min) || (value > max))
                        continue;
                    this.sum += value;
                    this.count++;
                }
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Subtracts the mean from the selected column of all entries that are not
     * killed and lie within the valid range
     */
    protected void subtractMean(DataTable table) {
        try {

            // Column name
            String columnName = this.columnCombo.getSelectedString();

            // Skip if the column is missing
            if (table.hasColumn(columnName) == false)
                return;

            // Columns
            int columnIndex = table.getColumnIndex(columnName);
            int killedIndex = table.getColumnIndex("Killed");

            // Valid value range
            double min = Double.parseDouble(this.minField.getText().trim());
            double max = Double.parseDouble(this.maxField.getText().trim());

            // Cycle through entries
            for (int index = 0; index < table.getRowCount(); index++) {

                // Skip killed
                if (table.getBoolean(index, killedIndex))
                    continue;

                // Skip values outside the valid range
                double value = table.getDouble(index, columnIndex);
                if ((value < min) || (value > max))
                    continue;

                // Subtract mean from column
                table.setDouble(index, columnIndex, table.getDouble(index, columnIndex) - this.mean);
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Converts the selected column to a zero mean and updates the database
     */
    protected void applyZeroMean() {
        try {

            // Accumulate totals
            this.accumulateMean(this.session.getReceiverTable());
            // Both tables feed one shared sum before any subtraction, so both get the same mean.
            // For example, secondary values 10 and 20 plus a primary value of 30 give a mean of
            // 20, and the values become -10, 0 and 10.
            this.accumulateMean(this.session.getShotTable());

            // Get the mean value
            this.mean = this.sum / this.count;

            // Subtract from whole data set
            this.subtractMean(this.session.getReceiverTable());
            this.subtractMean(this.session.getShotTable());

            // Copy to database
            String columnName = this.columnCombo.getSelectedString();
            this.getDatabase().saveColumn(this.session.getReceiverTable(), columnName);
            this.getDatabase().saveColumn(this.session.getShotTable(), columnName);
            this.session.saveTables();
        }
        catch (Exception ex) {
            // A failure partway through may leave the in-memory tables shifted without the
            // database or saved tables being updated.
            ErrorLogger.log(ex);
        }

        // Set the cursor back to standard...
        try {
            // The cursor is reset whether or not the conversion threw.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Shortcut method to get the project database
     *
     * @return Current project database
     */
    protected Database getDatabase() {
        try {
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

            // Convert and close
            if (actionEvent.getSource() == this.convertButton) {
                // applyZeroMean reports no result, so the dialog closes even when the conversion
                // failed.
                this.applyZeroMean();
                this.dispose();
                return;
            }

            // Close
            if (actionEvent.getSource() == this.closeButton) {
                this.dispose();
                return;
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
