/*
 * Lists the lines of one survey in a table of name, short name and id, and exposes the values in
 * the selected row. setSurvey stores the survey and rebuilds the rows through loadLines. It then
 * tries to reselect the previously chosen line by id, and otherwise selects the first row. The
 * getters read the current selection straight from the table, and ids are stored as decimal text
 * that is parsed back on read. Errors are logged, and the getters fall back to "" or -1.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Echos.EchosManager;
import com.BrasaLin.Echos.XtLineInfo;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class EchosLineWidget
        extends LinearLayoutWidget
        implements ChangeListener2,
                   ActionListener {

    protected DataTable tableData =
            new MemoryDataTable();
    protected EditableHeaderTableModel tableModel;
    protected ScrollTable table;

    protected int nameColumn;
    protected int shortNameColumn;
    protected int idColumn;

    /**
     * Null until setSurvey is called; loadLines does nothing while it is null.
     */
    XtParadigmSurvey survey = null;

    public EchosLineWidget() {

        super(Orientation.Vertical, 3, null);

        try {

            this.table = new ScrollTable();

            this.addComponent(this.table, 10);

            // Configure table data

            this.tableData.setName("Lines");

            this.nameColumn =
                    this.tableData.addColumn("Name", DataType.Text);
            this.shortNameColumn =
                    this.tableData.addColumn("Short Name", DataType.Text);
            // Declared Int, but loadLines writes the id as a string, and readers get it back with
            // getString and Integer.parseInt.
            this.idColumn =
                    this.tableData.addColumn("ID", DataType.Int);

            // Configure table

            this.tableModel =
                    new EditableHeaderTableModel(this.tableData);

            this.table.getTable().setModel(this.tableModel);
            this.table.getTable().getColumnModel().getColumn(this.nameColumn).setMinWidth(200);

            SingleListSelectionModel selmodel = new SingleListSelectionModel();
            this.table.getTable().setSelectionModel(selmodel);

        } catch (Exception e) {

            ErrorLogger.logException(e);

        }
    }

    public void setSurvey(XtParadigmSurvey value) {
        try {
            int id = getSelectedId();

            this.survey = value;

            // Without a survey, loadLines returns early and the old rows stay.
            loadLines();

            // Try to reselect previous line
            this.selectRowById(id);
            
            // Select the first row if nothing is selected

            if (getSelectedRow() < 0) {
                this.table.getTable().setRowSelectionInterval(0, 0);
            }
        } catch (Exception ex) {
            // Exceptions from the reload or the reselection are logged here rather than thrown.
            ErrorLogger.logException(ex);
        }
    }


    public XtParadigmSurvey getSurvey() {
        return survey;
    }

    /**
     * Returns -1 when no row is selected, or when reading the table throws.
     */
    public int getSelectedRow() {
        int result = -1;

        try {
            result = this.table.getTable().getSelectedRow();
        } catch(Exception ex) {
            ErrorLogger.logException(ex);
        }

        return result;

    }

    public String getSelectedName() {
        String result = "";
        try {
            int idx = this.getSelectedRow();
            if (idx >= 0) {
                result = this.tableData.getString(idx, this.nameColumn);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return result;
    }

    public String getSelectedShortName() {
        String result = "";
        try {
            int idx = this.getSelectedRow();
            if (idx >= 0) {
                result = this.tableData.getString(idx, this.shortNameColumn);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return result;
    }

    /**
     * Parses the ID cell back to an int; it returns -1 when nothing is selected or when parsing
     * fails, which is logged.
     */
    public int getSelectedId() {
        int result = -1;
        try {
            int idx = this.getSelectedRow();
            if (idx >= 0) {
                String str = this.tableData.getString(idx, this.idColumn);
                result = Integer.parseInt(str);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return result;
    }

    /**
     * Does nothing without a survey. Otherwise the rows are replaced by the survey's lines, in its
     * line order. Exceptions are logged, not thrown.
     */
    protected void loadLines() {

        try {
            if (survey == null) {
                return;
            }
            // The exception is caught below, so a missing environment leaves the table unchanged
            // and only logs.
            if (EchosManager.environment == null) {
                throw new Exception("Uninitialized Paradigm environment");
            }

            if (EchosManager.environment != null) {

                // The rows of the survey loaded before are dropped first.
                this.tableData.clear(false);
                // Notified at once, so the table does not show removed rows while the new ones are
                // added.
                this.tableModel.fireTableDataChanged();

                int count = this.survey.getLineCount();

                for (int i = 0; i < count; i++) {

                    XtLineInfo line = this.survey.getLineInfo(i);
                    if (line==null) {
                        int x = 0; x++;
                    }
                    String lineName = line.getName();
                    String lineShortName = line.getShortName();
                    // The cast keeps only the low 32 bits of the long id, so ids outside the int
                    // range change value.
                    int lineId = (int) line.getId();
                    // Add line entry to table
                    int row = this.tableData.addRow();
                    this.tableData.setValue(row, this.nameColumn, lineName);
                    this.tableData.setValue(row, this.shortNameColumn, lineShortName);
                    // Stored as decimal text; getSelectedId and selectRowById parse it back.
                    this.tableData.setValue(row, this.idColumn, Integer.toString(lineId));
                    // Listeners are notified after each row, not once at the end.
                    this.tableModel.fireTableDataChanged();

                }

            }

        } catch (Exception ex) {

            ErrorLogger.logException(ex);

        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
    }

    public void onChange(Object src, Object param) {
    }

    /**
     * Scans every row without a break, so the last row with a matching id wins; a non-numeric ID
     * cell throws NumberFormatException, which ends the scan and is logged.
     */
    public void selectRowById(int val) {
        try {
            int count = this.tableData.getRowCount();
            int selection = -1;
            for (int i = 0; i < count; i++) {
                int id = Integer.parseInt(this.tableData.getString(i, idColumn));
                // val is an int, so the boxed value is unboxed and compared as a number, not by
                // reference.
                if (Integer.valueOf(id) == val) {
                    // Select this row
                    selection = i;
                }
            }
            int idx = this.getSelectedRow();
            if (selection >= 0) {
                // Selection is left alone when no row matches or when the match is already
                // selected, so no extra selection event fires.
                if (idx != selection) {
                    this.table.getTable().setRowSelectionInterval(selection, selection);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

}
