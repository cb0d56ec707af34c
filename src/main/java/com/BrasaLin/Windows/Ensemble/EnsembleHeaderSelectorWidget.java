/*
 * A two-row grid for picking a table and a column out of a TraceHeader, which remembers one choice
 * per AssignmentMode, keyed by the mode's Description. setHeaders fills the combos from a copy of
 * the header. setCurrentHeaderType switches modes and reselects that mode's remembered names.
 * getTable and getColumn return the current selection and also record it for the current mode.
 * suppressEvents keeps onChange quiet while the widget refills its own combos. It starts true and
 * is cleared only by setHeaders or setCurrentHeaderType, so no change is passed on until one of
 * them has run.
 */
package com.BrasaLin.Windows.Ensemble;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JLabel;

public class EnsembleHeaderSelectorWidget extends GridLayoutWidget implements ActionBroadcaster.ChangeListener2, ActionListener {
    /**
     * Starts as Shot. Its Description is the key into both maps below.
     */
    protected AssignmentMode currentHeaderType;
    /**
     * The widget's own copy of the header, replaced in setHeaders only when the incoming header
     * does not match it.
     */
    protected TraceHeader headers;
    protected boolean suppressEvents;
    protected ActionBroadcaster eventSource;

    public ActionBroadcaster getEventSource() {
        return this.eventSource;
    }

    protected ComboStringListWrapper tableCombo;
    protected ComboStringListWrapper columnCombo;
    /**
     * Maps each mode's Description to its remembered table and column. Every mode starts at
     * "Trace" and "Offset".
     */
    protected HashMap<String, String> tableByType;
    protected HashMap<String, String> columnByType;

    public EnsembleHeaderSelectorWidget(int defaultWeight, String title) {
        super(defaultWeight, title);
        this.currentHeaderType = AssignmentMode.Shot;
        this.headers = new TraceHeader();
        this.suppressEvents = true;
        this.eventSource = new ActionBroadcaster();
        this.tableCombo = new ComboStringListWrapper("Receiver");
        this.columnCombo = new ComboStringListWrapper("LineNumber");
        this.tableByType = new HashMap<>();
        this.columnByType = new HashMap<>();

        try {
            this.addRow(0, new JLabel("Select table:"), this.tableCombo);
            this.addRow(1, new JLabel("Select column:"), this.columnCombo);
            this.tableCombo.getBroadcaster().addListener(this);
            this.columnCombo.getBroadcaster().addListener(this);

            for (AssignmentMode assignmentMode : AssignmentMode.values()) {
                this.tableByType.put(assignmentMode.Description, "Trace");
                this.columnByType.put(assignmentMode.Description, "Offset");
            }
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * Only selects the names. The per-mode maps change later, when getTable or getColumn is
     * called.
     */
    public void setSelection(String table, String column) {
        try {
            this.tableCombo.selectItem(table);
            this.columnCombo.selectItem(column);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * Records a non-empty selection for the current mode, so that setCurrentHeaderType can restore
     * it. On failure it returns "LineNumber".
     */
    public String getColumn() {
        try {
            String string = this.columnCombo.getSelectedString();
            if (!string.isEmpty()) {
                this.columnByType.put(this.currentHeaderType.Description, string);
            }

            return string;
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
            return "LineNumber";
        }
    }

    /**
     * Records a non-empty selection for the current mode. On failure it returns "Receiver".
     */
    public String getTable() {
        try {
            String string = this.tableCombo.getSelectedString();
            if (!string.isEmpty()) {
                this.tableByType.put(this.currentHeaderType.Description, string);
            }

            return string;
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
            return "Receiver";
        }
    }

    public void setHeaders(TraceHeader h) {
        try {
            // A null header is ignored and leaves both combos and suppressEvents unchanged.
            if (h == null) {
                return;
            }

            if (!h.matches(this.headers)) {
                this.headers = h.copy();
            }

            // Events stay blocked while both lists are rebuilt, so refilling does not notify
            // listeners. The column list follows whichever table the refilled table combo ends up
            // selecting.
            this.suppressEvents = true;
            this.tableCombo.setItems(this.headers.getTableNames());
            String string = this.tableCombo.getSelectedString();
            this.columnCombo.setItems(this.headers.getColumnNames(string));
            this.suppressEvents = false;
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * Replaces the remembered choice for one mode. A null or empty table becomes "Trace" and a
     * null or empty column becomes "Offset", so putDefaults(mode, "", null) stores Trace and
     * Offset.
     */
    public void putDefaults(AssignmentMode type, String table, String column) {
        try {
            if (table == null) {
                table = "Trace";
            }

            if (table.isEmpty()) {
                table = "Trace";
            }

            if (column == null) {
                column = "Offset";
            }

            if (column.isEmpty()) {
                column = "Offset";
            }

            this.tableByType.put(type.Description, table);
            this.columnByType.put(type.Description, column);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * Both lists are emptied, and then the new mode's remembered column and table are selected by
     * name. Events are blocked throughout, so listeners are not told about the switch.
     */
    public void setCurrentHeaderType(AssignmentMode type) {
        try {
            this.currentHeaderType = type;
            this.suppressEvents = true;
            this.columnCombo.setItems(new ArrayList<>());
            this.tableCombo.setItems(new ArrayList<>());
            this.columnCombo.selectItem(this.columnByType.get(this.currentHeaderType.Description));
            this.tableCombo.selectItem(this.tableByType.get(this.currentHeaderType.Description));
            this.suppressEvents = false;
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    @Override
    public void actionPerformed(ActionEvent event) {
    }

    public void onChange(Object source, Object feedbackObject) {
        try {
            // Changes made by the widget itself are dropped here.
            if (this.suppressEvents) {
                return;
            }

            if (source == this.tableCombo) {
                // Blocking events while the column list is refilled stops that refill from
                // re-entering onChange and notifying a second time. The reselected column is the
                // one remembered for the current mode, not the previous selection.
                this.suppressEvents = true;
                String table = this.tableCombo.getSelectedString();
                this.columnCombo.setItems(this.headers.getColumnNames(table));
                this.columnCombo.selectItem(this.columnByType.get(this.currentHeaderType.Description));
                this.suppressEvents = false;
            }

            // Reached for table and column changes alike, once any column reload is done.
            this.eventSource.notifyListeners(this, null);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }
}
