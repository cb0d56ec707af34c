/*
 * Adds a value range to the table and column rows of TableColumnSelectorWidget: a minimum, a
 * maximum, an integer or floating-point choice and an on flag. Each is stored in the inherited
 * paramFile under a key passed to the constructor. actionPerformed copies the controls into the
 * ParamFile and notifies the inherited broadcaster. applySelection reads only the ParamFile, never
 * the controls, so it sees limits only after actionPerformed has stored them. It then narrows a
 * DataSet's trace selection to traces whose value in the chosen header column lies within the
 * limits.
 */
package com.BrasaLin.Windows.Ensemble;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.NumberParser;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.TableColumnSelectorWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class TraceSelectorWidget extends TableColumnSelectorWidget implements ActionListener {
    protected JRadioButton integerButton;
    protected JRadioButton floatButton;
    protected ButtonGroup typeGroup;
    protected JTextField minimumField;
    protected JTextField maximumField;
    protected JCheckBox onCheckBox;
    protected String typeKey;
    protected String minimumKey;
    protected String maximumKey;
    protected String onKey;

    /**
     * The table and column keys and defaults go to the superclass. The remaining keys name where
     * type, minimum, maximum and on are kept.
     */
    public TraceSelectorWidget(String header, int defaultWeight, ParamFile par, ActionBroadcaster.ChangeListener2 listener, String tableKey, String columnKey, String tableDefault, String columnDefault, String typeKey, String minKey, String maxKey, String onKey) {
        super(header, defaultWeight, par, listener, tableKey, columnKey, tableDefault, columnDefault);

        this.integerButton = new JRadioButton("Integers");
        this.floatButton = new JRadioButton("Floating point");
        this.typeGroup = new ButtonGroup();
        this.minimumField = new JTextField("");
        this.maximumField = new JTextField("");
        this.onCheckBox = new JCheckBox("On?");

        try {
            this.typeKey = typeKey;
            this.minimumKey = minKey;
            this.maximumKey = maxKey;
            this.onKey = onKey;
            // The ButtonGroup lets only one of the two number types be selected at a time.
            this.typeGroup.add(this.integerButton);
            this.typeGroup.add(this.floatButton);

            // The new rows continue from the superclass's nextIndex, so they appear after its
            // table and column rows.
            this.addRow(this.nextIndex++, new JLabel("Minimum:"), this.minimumField);
            this.addRow(this.nextIndex++, new JLabel("Maximum:"), this.maximumField);

            this.addRow(this.nextIndex++, this.integerButton, this.floatButton);
            this.addRow(this.nextIndex++, this.onCheckBox, new JLabel(" "));

            boolean isOn = this.paramFile.getBoolean(this.onKey, false);
            this.onCheckBox.setSelected(isOn);

            // A true type flag, which is also the default when none is stored, means integers, so
            // a stored 5 shows as "5". Floating point shows it as "5.0". Both limits default to 0.
            if (this.paramFile.getBoolean(this.typeKey, true)) {
                this.integerButton.setSelected(true);
                int minInt = this.paramFile.getInt(this.minimumKey, 0);
                int maxInt = this.paramFile.getInt(this.maximumKey, 0);
                this.minimumField.setText(Integer.toString(minInt));
                this.maximumField.setText(Integer.toString(maxInt));
            }
            else {
                this.floatButton.setSelected(true);
                double minDouble = this.paramFile.getDouble(this.minimumKey, 0.0D);
                double maxDouble = this.paramFile.getDouble(this.maximumKey, 0.0D);
                this.minimumField.setText(Double.toString(minDouble));
                this.maximumField.setText(Double.toString(maxDouble));
            }

            this.minimumField.addActionListener(this);
            this.maximumField.addActionListener(this);
            this.onCheckBox.addActionListener(this);
            this.integerButton.addActionListener(this);
            this.floatButton.addActionListener(this);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    // Clears the selection flag of every trace whose header value lies outside the limits
    public void applySelection(DataSet dataSet) {
        try {
            // The selection is left untouched when there is no data set, when filtering is off, or
            // when the stored column is absent from the data set's headers.
            if (dataSet == null) {
                return;
            }

            if (!this.paramFile.getBoolean(this.onKey, false)) {
                return;
            }

            // A missing key makes the name "ERR", and the method then stops unless the headers
            // have a column by that name.
            String tableStr = this.paramFile.getString(this.tableKey, "ERR");
            String columnStr = this.paramFile.getString(this.columnKey, "ERR");
            if (!dataSet.getHeaders().hasColumn(tableStr, columnStr)) {
                return;
            }

            int identifier = dataSet.getHeaders().getColumnIndex(tableStr, columnStr);
            int n;
            Trace trace;
            boolean tempBool;
            // Both bounds are inclusive. With a minimum of 10 and a maximum of 20, a value of 20
            // stays selected and 21 is deselected. If the minimum exceeds the maximum, every trace
            // is deselected.
            if (this.paramFile.getBoolean(this.typeKey, true)) {
                int minimum = this.paramFile.getInt(this.minimumKey, 0);
                int maximum = this.paramFile.getInt(this.maximumKey, 0);

                for(n = 0; n < dataSet.getTraceCount(); ++n) {
                    trace = dataSet.getTrace(n);
                    int value = trace.getHeader().getInt(identifier);
                    tempBool = value >= minimum && value <= maximum;
                    // ANDing with the previous flag means this filter can only remove traces from
                    // a selection, never add a trace that was already deselected.
                    trace.selected = trace.selected && tempBool;
                }
            }
            else {
                double minimum = this.paramFile.getDouble(this.minimumKey, 0.0D);
                double maximum = this.paramFile.getDouble(this.maximumKey, 0.0D);

                for(n = 0; n < dataSet.getTraceCount(); ++n) {
                    trace = dataSet.getTrace(n);
                    // The floating-point mode reads the column with getDouble and applies the same
                    // inclusive test.
                    double value = trace.getHeader().getDouble(identifier);
                    tempBool = value >= minimum && value <= maximum;
                    trace.selected = trace.selected && tempBool;
                }
            }
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            boolean isInteger = this.integerButton.isSelected();
            this.paramFile.setBoolean(this.typeKey, isInteger);
            boolean isOn = this.onCheckBox.isSelected();
            this.paramFile.setBoolean(this.onKey, isOn);
            int minInt;
            int maxInt;
            double minDouble;
            double maxDouble;

            if (isInteger) {
                minInt = NumberParser.parseInt(this.minimumField, 0, -1000000000, 1000000000);
                maxInt = NumberParser.parseInt(this.maximumField, 0, -1000000000, 1000000000);
                this.paramFile.setInt(this.minimumKey, minInt);
                this.paramFile.setInt(this.maximumKey, maxInt);
            }
            else {
                minDouble = NumberParser.parseDouble(this.minimumField, 0.0D, -1.0E30D, 1.0E30D);
                maxDouble = NumberParser.parseDouble(this.maximumField, 0.0D, -1.0E30D, 1.0E30D);
                this.paramFile.setDouble(this.minimumKey, minDouble);
                this.paramFile.setDouble(this.maximumKey, maxDouble);
            }

            // Listeners are told only after every value is stored, so a listener that calls
            // applySelection uses the new limits.
            this.broadcaster.notifyListeners(this, null);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }
}
