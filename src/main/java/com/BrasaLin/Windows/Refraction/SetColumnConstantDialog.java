/*
 * Overwrites every row of one column in the current pick data session with a single constant typed
 * by the user. The constructor only builds the window (column selector, value field, status label,
 * progress bar, Apply/Close bar) and does not show it. open() resets the modified flag and the
 * bar, reloads column names from the session, validates the current choice and shows the modal
 * dialog; the window close button hides rather than disposes. Selection changes reach onChange,
 * which re-runs validateColumn to disable Apply for key columns. applyConstant asks for
 * confirmation, writes the value row by row as an int or float depending on the column type,
 * reports progress through setProgress and flushes the session; modified then tells the caller
 * whether data may have changed.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/**
 * This dialog sets a column to a constant value
 */
public class SetColumnConstantDialog extends JDialog implements ProgressListener, ChangeListener2, ActionListener, ItemListener
{
    // Main UI
    protected JButton applyButton = new JButton("Apply");
    protected JButton closeButton = new JButton("Close");
    /**
     * Holds the entry "TraceCode" from the constructor until open() calls reloadColumns, which
     * passes the session's column names to setItems.
     */
    protected ComboStringListWrapper columnSelector = new ComboStringListWrapper();
    /**
     * Default text "1"; parsed as int or float in applyConstant depending on the column type.
     */
    protected JTextField newValueField = new JTextField("1");
    protected JLabel statusLabel = new JLabel(" ");
    /**
     * Maximum set below to 1000, giving tenths of a percent: setProgress maps 0 to 99.99 onto 0 to
     * 999.
     */
    protected JProgressBar progressBar = new JProgressBar();

    // Whether the data was modified
    public boolean modified = false;

    /**
     * Initialize component
     */
    public SetColumnConstantDialog()
    {
        try
        {
            // Configure the main window
            getContentPane().setLayout(new BorderLayout());

            // Add the main panel
            LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            GridLayoutWidget column = mainPanel.addGrid(3, null, 0);
            column.addRow(0, new JLabel("Select column"), columnSelector);
            column.addRow(1, new JLabel("New value"), newValueField);
            columnSelector.addItem("TraceCode");
            // Selection changes on the combo are broadcast to onChange, which re-validates the
            // column.
            columnSelector.getBroadcaster().addListener(this);

            // Add status label
            mainPanel.addComponent(statusLabel, 0);

            // Add the progress bar
            progressBar.setMaximum(1000);
            mainPanel.addComponent(progressBar, 0);
            mainPanel.setPadding(10);

            // Build the button bar
            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonPanel.addComponent(applyButton, 0);
            buttonPanel.addComponent(closeButton, 0);
            applyButton.addActionListener(this);
            closeButton.addActionListener(this);
            buttonPanel.setPadding(10);

            // Assemble main panel and display
            getContentPane().add(mainPanel, BorderLayout.CENTER);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            setModalityType(ModalityType.APPLICATION_MODAL);
            // Closing the window only hides it, so the same instance can be shown again through
            // open().
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            this.pack();
            // Widens the packed size by 50 pixels and keeps the height.
            setSize(getSize().width + 50, getSize().height);
            setTitle("Set column to constant");
            this.setLocationRelativeTo(null);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Progress event handler
     * 
     * @param percent
     */
    @Override
    public void setProgress(double percent)
    {
        try
        {
            // Clamp to 0..99.99, then scale by 10: 42.5 becomes 425, and 150 becomes 999, so the
            // bar never reaches its maximum of 1000.
            double pct = Math.min(Math.max(percent, 0), 99.99);
            progressBar.setValue((int) (10 * pct));
            // The write loop runs inside the button handler on the Swing event thread, so normal
            // repaints would wait until it ends; painting immediately lets the bar move during the
            // loop.
            progressBar.paintImmediately(0, 0, 500, 30);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Text messages from the ProgressListener interface are not displayed by this dialog.
     */
    public void setMessage(String message)
    {
    }

    /**
     * Gets the data store of choice
     * 
     * @return the geometry database, or null on error
     */
    protected Database getDataStore()
    {
        try
        {
            // Get the database
            return RefractionProject.getInstance().getGeometryDatabase();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            return null;
        }
    }

    @Override
    public void itemStateChanged(ItemEvent ie)
    {
    }

    /**
     * Loads column names into the combo box
     */
    protected void reloadColumns()
    {
        try
        {
            // Names come from the same pick store session that applyConstant writes to.
            PickDataSession s = RefractionProject.getInstance().getPickStore().getSession();
            ArrayList<String> columnNames = null;
            columnNames = s.getColumnNames();
            this.columnSelector.setItems(columnNames);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens the dialog
     */
    public void open()
    {
        try
        {
            // Refresh the column names in the selector
            this.modified = false;
            // validateColumn reads the selector, so names are reloaded first; modified was reset
            // so a previous run does not carry over.
            this.reloadColumns();
            this.progressBar.setValue(0);
            validateColumn();
            // Blocks here until the modal dialog is hidden or disposed; the caller can then read
            // modified.
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Validates selected column
     * 
     * @return whether the selected column can be modified
     */
    protected boolean validateColumn()
    {
        try
        {
            // Cannot modify certain columns
            String thisCol = columnSelector.getSelectedString();
            // Six key columns are checked case-insensitively, so "shotid" is blocked as well as
            // "ShotID".
            boolean specialColumnSelected = thisCol.equalsIgnoreCase("ShotID") || thisCol.equalsIgnoreCase("ReceiverID") || thisCol.equalsIgnoreCase("Inline") || thisCol.equalsIgnoreCase("Crossline")
                    || thisCol.equalsIgnoreCase("FileID") || thisCol.equalsIgnoreCase("IndexInFile");

            // Disable 'apply' if column cannot be modified
            if (specialColumnSelected == true)
            {
                // Apply is disabled while a key column is selected, and the red text states why.
                applyButton.setEnabled(false);
                statusLabel.setText("Cannot modify the selected column");
                statusLabel.setForeground(Color.red);
                return false;
            }
            else
            {
                statusLabel.setText("    ");
                // Any other column re-enables Apply and blanks the status message.
                applyButton.setEnabled(true);
                return true;
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /**
     * Handles the case when the column selection was changed
     */
    @Override
    public void onChange(Object sender, Object data)
    {
        try
        {
            // Each selection change re-checks the column and toggles Apply.
            validateColumn();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fill the column with the constant value
     */
    protected void applyConstant()
    {
        // Set just before writing begins; the catch block uses it to report modified = true even
        // if the write fails part way.
        boolean writeStarted = false;
        try
        {
            // Make sure data is valid
            if (validateColumn() == false) return;

            // Get column name
            String pickColName = columnSelector.getSelectedString();

            // Get user confirmation
            String title = "Confirm column modification";
            String query = "Okay to overwrite contents of " + pickColName + "?";
            int option = JOptionPane.showConfirmDialog(this, query, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            // Zero is JOptionPane.OK_OPTION; Cancel or closing the confirm box returns with
            // nothing written.
            if (option != 0) return;

            // Show the wait cursor
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Modify the column
            PickDataSession s = RefractionProject.getInstance().getPickStore().getSession();

            int colIndex = s.getColumnIndex(pickColName);
            // The type decides the write path: Int and Short get an integer parsed with fallback 0
            // and bounds -100,000,000 to 100,000,000, every other type a float.
            DataType thisType = s.getColumnType(colIndex);
            writeStarted = true;

            if (thisType == DataType.Int || thisType == DataType.Short)
            {
                // Convert value to INT
                int value = NumberParser.parseInt(this.newValueField, 0, -100000000, 100000000);

                // Row count is re-read each iteration; progress is reported at rows 0, 10000,
                // 20000 and so on, e.g. row 30000 of 120000 reports 25%.
                for (long sample = 0; sample < s.getRowCount(); sample++)
                {
                    s.setInt(sample, colIndex, value);
                    if (sample % 10000 == 0) this.setProgress(100.0 * sample / s.getRowCount());
                }
            }
            else
            {
                // Convert value to FLOAT
                float value = (float) NumberParser.parseDouble(this.newValueField, 0.0, -1.0E8, 1.0E8);

                // The float value was parsed as a double with bounds -1.0E8 to 1.0E8 and narrowed,
                // so large integers may lose precision, e.g. 16777217 is stored as 16777216.
                for (long sample = 0; sample < s.getRowCount(); sample++)
                {
                    s.setFloat(sample, colIndex, value);
                    if (sample % 10000 == 0) setProgress(100.0 * sample / s.getRowCount());
                }
            }

            // Finish the modification
            s.flush();

            // After the flush the cursor and bar are reset, modified is set and the dialog closes;
            // open() must run again to reuse it.
            setCursor(Cursor.getDefaultCursor());
            progressBar.setValue(0);
            this.modified = true;
            this.dispose();
        }
        catch (Exception ex)
        {
            // The failure path also restores the cursor and bar, and leaves the dialog open for
            // another attempt.
            setCursor(Cursor.getDefaultCursor());
            progressBar.setValue(0);
            if (writeStarted) this.modified = true;
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            // Perform calculation
            if (ae.getSource() == applyButton)
            {
                // applyConstant catches its own errors, so control returns here normally either
                // way.
                applyConstant();
                return;
            }

            // Close
            if (ae.getSource() != closeButton) return;
            // Close disposes without touching modified, so it keeps whatever the last apply set.
            this.dispose();
            return;
        }
        catch (Exception ex)
        {
            // Clear status
            setCursor(Cursor.getDefaultCursor());
            ErrorLogger.log(ex);
        }
    }
}
