/*
 * A vertical panel that edits one limit rule (a table, a column of it, a minimum, a maximum and an
 * on flag) and keeps it in the ParamFile it is given. The constructor fills the controls from the
 * stored values. Editing a text field or the check box, or changing either combo, ends in
 * fireChange, which writes all five values back and then notifies eventSource's listeners.
 * Choosing another table reloads the column list first: "Trace" takes its columns from the pick
 * store session, and any other table takes them from the geometry database.
 */
package com.BrasaLin.Windows.Ensemble;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleFlagWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, ActionListener {
    /**
     * Listeners added here are notified after every saved change, with this widget as source and
     * null as feedback.
     */
    protected ActionBroadcaster eventSource = new ActionBroadcaster();

    public ActionBroadcaster getEventSource() {
        return this.eventSource;
    }

    protected JTextField minimumField = new JTextField("");
    protected JTextField maximumField = new JTextField("");
    protected ComboStringListWrapper tableCombo = new ComboStringListWrapper("Receiver");
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper("LineNumber");
    protected JButton reloadButton = new JButton("Reload columns");
    protected JCheckBox limitsCheckBox;
    /**
     * The ParamFile passed to the constructor, read and written under the keys Table, Column,
     * Minimum, Maximum and On.
     */
    protected ParamFile settings;

    public EnsembleFlagWidget(int defaultWeight, String title, ParamFile p) {
        super(LinearLayoutWidget.Orientation.Vertical, defaultWeight, title);

        try {
            RefractionProject projParams = RefractionProject.getInstance();
            this.settings = p;

            this.limitsCheckBox = new JCheckBox("Only apply the operation to traces within limits");
            this.addComponent(this.limitsCheckBox, 0);

            GridLayoutWidget gl = this.addGrid(defaultWeight, 0);
            int l = 0;
            gl.addRow(l++, new JLabel("Table:"), this.tableCombo);
            gl.addRow(l++, new JLabel("Column:"), this.columnCombo);
            gl.addRow(l++, new JLabel("Minimum:"), this.minimumField);
            gl.addRow(l++, new JLabel("Maximum:"), this.maximumField);
            gl.addRow(l++, new JLabel(" "), this.reloadButton);

            LayoutHelper.applyLayout(this, -2, null, true);

            // Listeners are attached before the combos are filled below, so any change notice the
            // wrappers raise while being filled already reaches onChange and fireChange.
            this.tableCombo.getBroadcaster().addListener(this);
            this.columnCombo.getBroadcaster().addListener(this);
            this.minimumField.addActionListener(this);
            this.maximumField.addActionListener(this);
            this.limitsCheckBox.addActionListener(this);

            ArrayList<String> tables = new ArrayList<>();
            tables.add("Shot");
            tables.add("Receiver");
            tables.add("Trace");
            this.tableCombo.setItems(tables);
            // Falls back to "Shot" when no table has been stored yet.
            this.tableCombo.selectItem(this.settings.getString("Table", "Shot"));

            ArrayList<String> columns;
            // The column list depends on the selected table, compared without regard to case:
            // "Trace" columns come from the pick store session, all other tables from the geometry
            // database.
            String tableStr = this.tableCombo.getSelectedString();

            if (tableStr.equalsIgnoreCase("Trace")) {
                columns = projParams.getPickStore().getSession().getColumnNames();
            }
            else {
                columns = projParams.getGeometryDatabase().getColumnNames(tableStr);
            }

            this.columnCombo.setItems(columns);
            this.columnCombo.selectItem(this.settings.getString("Column", "PointDepth"));

            // saveSettings stores Minimum and Maximum with setDouble, but they are read back here
            // as strings, defaulting to "0" and "100".
            this.minimumField.setText(this.settings.getString("Minimum", "0"));
            this.maximumField.setText(this.settings.getString("Maximum", "100"));
            this.limitsCheckBox.setSelected(this.settings.getBoolean("On", false));
        }
        catch (Exception ex) {
            // Any failure while building is only logged, so the widget can be left with part of
            // its controls filled.
            ErrorLogger.logException(ex);
        }

    }

    /**
     * Updates the box and the stored On flag without calling fireChange, because
     * JCheckBox.setSelected raises no ActionEvent, so listeners are not told.
     */
    public void setOn(boolean aFlag) {
        try {
            this.limitsCheckBox.setSelected(aFlag);
            this.settings.setBoolean("On", this.limitsCheckBox.isSelected());
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * Writes all five values. The limits are parsed from the text fields with a 0.0 fallback and
     * bounds of -1e20 and 1e20, so they are always stored as doubles whatever was typed.
     */
    public void saveSettings() {
        try {
            this.settings.setString("Table", this.tableCombo.getSelectedString());
            this.settings.setString("Column", this.columnCombo.getSelectedString());
            this.settings.setDouble("Minimum", NumberParser.parseDouble(this.minimumField, 0.0D, -1.0E20D, 1.0E20D));
            this.settings.setDouble("Maximum", NumberParser.parseDouble(this.maximumField, 0.0D, -1.0E20D, 1.0E20D));
            this.settings.setBoolean("On", this.limitsCheckBox.isSelected());
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    protected void fireChange() {
        try {
            // Saving comes before notifying so that listeners reading the ParamFile see the values
            // just edited.
            this.saveSettings();
            this.eventSource.notifyListeners(this, null);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            this.fireChange();
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * A table change reloads the column list before saving. A column change goes straight to
     * fireChange.
     */
    public void onChange(Object source, Object feedbackObject) {
        try {
            RefractionProject projParams = RefractionProject.getInstance();
            ArrayList<String> columns;
            String tableStr;

            // A new table offers a different set of columns
            if (source == this.tableCombo) {
                tableStr = this.tableCombo.getSelectedString();
                if (tableStr.equalsIgnoreCase("Trace")) {
                    columns = projParams.getPickStore().getSession().getColumnNames();
                }
                else {
                    columns = projParams.getGeometryDatabase().getColumnNames(tableStr);
                }

                this.columnCombo.setItems(columns);
            }

            this.fireChange();
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }
}
