/*
 * Writes a CSV file with one line per trace in the project's pick store, joining chosen trace
 * columns with chosen columns of the shot and receiver rows each trace refers to. The constructor
 * only builds the form. showDialog reloads the three column lists and shows the application-modal
 * dialog, which blocks until it closes. On Export, selectColumns turns each list selection into
 * names and table indices. exportCsv then writes a header and the rows, reports progress through
 * setProgress, sets finished and disposes the dialog.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

public class TraceExportDialog extends JDialog implements ProgressListener,
        ActionBroadcaster.ChangeListener2, ActionListener, ItemListener {
    protected JButton exportButton = new JButton("Export");
    protected JButton cancelButton = new JButton("Cancel");
    protected FileWidget fileWidget;
    protected JList shotList = new JList();
    protected JList receiverList = new JList();
    protected JList traceList = new JList();
    protected JProgressBar progressBar = new JProgressBar();
    /**
     * Cleared by showDialog and set only after exportCsv closes the file, so once showDialog
     * returns it tells the caller whether an export completed.
     */
    public boolean finished = false;

    /**
     * Name lists in the same order as the JList contents, so selectColumns can map a selected
     * index back to its name.
     */
    protected ArrayList<String> shotNames;
    protected ArrayList<String> receiverNames;
    protected ArrayList<String> traceNames;

    public TraceExportDialog() {
        try {
            getContentPane().setLayout(new BorderLayout());

            // main
            LinearLayoutWidget mainWidget =
                    new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            fileWidget = new FileWidget(false, false, 0, "Output ASCII file (CSV format)", null);
            fileWidget.useDefaultFilter = false;
            mainWidget.addComponent(fileWidget, 0);
            GridLayoutWidget grid = mainWidget.addGrid(3, null, 10);
            grid.addCell(new JLabel("Select shot columns"),
                    0, 0, 0.0, 5.0);
            JScrollPane scroll = new JScrollPane(shotList);
            grid.addCell(scroll,
                    1, 0, 10.0, 5.0);
            grid.addCell(new JLabel("Select receiver columns"),
                    0, 1, 0.0, 5.0);
            scroll = new JScrollPane(receiverList);
            grid.addCell(scroll,
                    1, 1, 10.0, 5.0);
            grid.addCell(new JLabel("Select trace columns"),
                    0, 2, 0.0, 5.0);
            scroll = new JScrollPane(traceList);
            grid.addCell(scroll,
                    1, 2, 10.0, 5.0);
            // A maximum of 1000 gives a resolution of 0.1 percent; setProgress multiplies
            // percentages by 10.
            progressBar.setMaximum(1000);
            mainWidget.addComponent(progressBar, 0);

            // buttons
            LinearLayoutWidget buttonWidget =
                    new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonWidget.addComponent(exportButton, 0);
            buttonWidget.addComponent(cancelButton, 0);
            exportButton.addActionListener(this);
            cancelButton.addActionListener(this);
            buttonWidget.addSpacing(10);

            // final layout
            getContentPane().add(mainWidget, BorderLayout.CENTER);
            getContentPane().add(buttonWidget, BorderLayout.SOUTH);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing the window only hides it; Export and Cancel call dispose instead.
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            // Adds 50 pixels of width and 400 of height to the packed size, giving the three lists
            // room.
            setSize(getSize().width + 50, getSize().height + 400);
            setTitle("Export trace table contents to CSV file");
            setLocationRelativeTo(null);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Clamps v to 0 through 99.99 and scales it to the bar's 0 to 1000 range; e.g. 45.678 becomes
     * 456 after truncation, and 150 becomes 999.
     */
    @Override
    public void setProgress(double v) {
        try {
            double percentage = Math.min(Math.max(v, 0.0), 99.99);
            progressBar.setValue((int) (percentage * 10.0));
            // exportCsv runs inside actionPerformed on the event thread, so a normal repaint would
            // wait until the export ends; painting immediately updates the bar while the loop
            // runs.
            progressBar.paintImmediately(0, 0, 500, 30);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Messages are ignored; only the bar shows progress.
     */
    public void setMessage(String message) {}

    /**
     * Returns null if the project lookup throws; loadColumnLists then fails inside its try and
     * logs the error.
     */
    protected Database getGeometryDatabase() {
        try {
            return RefractionProject.getInstance().getGeometryDatabase();
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {

    }

    /**
     * Reloads the trace names from the pick store session and the shot and receiver names from the
     * geometry database, replacing the earlier lists together with their selections.
     */
    protected void loadColumnLists() {
        try {
            traceNames = RefractionProject.getInstance().getPickStore().getSession().getColumnNames();
            traceList.setListData(traceNames.toArray());
            shotNames = getGeometryDatabase().getColumnNames("Shot");
            shotList.setListData(shotNames.toArray());
            receiverNames = getGeometryDatabase().getColumnNames("Receiver");
            receiverList.setListData(receiverNames.toArray());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Resets finished and the progress bar before each showing, so one instance can be shown
     * repeatedly.
     */
    public void showDialog() {
        try {
            finished = false;
            loadColumnLists();
            progressBar.setValue(0);

            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onChange(Object e, Object obj) {

    }

    /**
     * One selected column: its name, its index in the source table, and its type.
     */
    protected class TraceColumn {
        public String name;
        public int index;
        public DataType type;
    }

    /**
     * Turns the selected indices of columnList into TraceColumn entries, in ascending list order,
     * by looking each name up in the pick session; the list position is not taken as the session
     * column index.
     */
    public ArrayList<TraceColumn> selectColumns(
            ArrayList<String> names, JList<String> columnList,
            PickDataStore.PickDataSession session) {
        try {
            ArrayList<TraceColumn> tableList = new ArrayList<TraceColumn>();

            // get selection
            int[] selected = columnList.getSelectedIndices();
            if (selected == null)
                return tableList;

            // get columns
            TraceColumn column;
            for (int i = 0; i < selected.length; i++) {
                column = new TraceColumn();

                column.name = names.get(selected[i]);
                column.index = session.getColumnIndex(column.name);
                column.type = session.getColumnType(column.index);

                tableList.add(column);
            }

            return tableList;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Same mapping as the pick-session overload, with indices and types looked up in a DataTable;
     * exportCsv uses it for the shot and receiver columns.
     */
    public ArrayList<TraceColumn> selectColumns(
            ArrayList<String> names, JList<String> columnList,
            DataTable table) {
        try {
            ArrayList<TraceColumn> tableList = new ArrayList<TraceColumn>();

            // get selection
            int[] selected = columnList.getSelectedIndices();
            if (selected == null)
                return tableList;

            // get columns
            TraceColumn column;
            for (int i = 0; i < selected.length; i++) {
                column = new TraceColumn();

                column.name = names.get(selected[i]);
                column.index = table.getColumnIndex(column.name);
                column.type = table.getColumnType(column.index);

                tableList.add(column);
            }

            return tableList;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Each trace row's ShotID and ReceiverID values are passed through the project's shot and
     * receiver filters to find the matching table rows, so every line combines one trace with its
     * shot and its receiver.
     */
    protected void exportCsv() {
        try {
            RefractionProject ps = RefractionProject.getInstance();
            PickDataStore.PickDataSession traceTable = ps.getPickStore().getSession();
            int indexShotId = traceTable.getColumnIndex("ShotID");
            int indexReceiverId = traceTable.getColumnIndex("ReceiverID");
            DataTable shotTable = ps.getShotTable();
            DataTable receiverTable = ps.getReceiverTable();
            IdFilter filterShot = ps.getShotFilter();
            IdFilter filterReceiver = ps.getReceiverFilter();

            // get selected columns
            ArrayList<TraceColumn> shotColumns =
                    selectColumns(shotNames, shotList, shotTable);
            ArrayList<TraceColumn> receiverColumns =
                    selectColumns(receiverNames, receiverList, receiverTable);
            ArrayList<TraceColumn> traceColumns =
                    selectColumns(traceNames, traceList, traceTable);

            // open CSV file
            String filePath = fileWidget.getPath();
            // Any existing file at this path is overwritten, since FileWriter is opened without
            // append.
            BufferedWriter fileWriter = new BufferedWriter(new FileWriter(filePath));

            // write header
            boolean needComma = false;
            // Header names get the prefixes Shot_, Rec_ and Trace_, so a name present in several
            // tables still gives distinct headers; fields are separated by a comma and a space.
            for (TraceColumn column : shotColumns) {
                if (needComma)
                    fileWriter.write(", ");
                fileWriter.write("Shot_" + column.name);
                needComma = true;
            }
            for (TraceColumn column : receiverColumns) {
                if (needComma)
                    fileWriter.write(", ");
                fileWriter.write("Rec_" + column.name);
                needComma = true;
            }
            for (TraceColumn column : traceColumns) {
                if (needComma)
                    fileWriter.write(", ");
                fileWriter.write("Trace_" + column.name);
                needComma = true;
            }

            fileWriter.newLine();

            // write values
            int shotRow;
            int receiverRow;
            // One output line per trace row; e.g. selecting Elevation among the shot columns and
            // Offset among the trace columns gives the header Shot_Elevation, Trace_Offset and one
            // value pair per line.
            for (int row = 0; row < traceTable.getRowCount(); row++) {
                // get shot and receiver rows
                shotRow = filterShot.getRow(
                        (long) traceTable.getValue(row, indexShotId));
                receiverRow = filterReceiver.getRow(
                        (long) traceTable.getValue(row, indexReceiverId));

                // shot columns
                needComma = false;
                // needComma was reset just above, so each line starts without a separator and
                // follows the same shot, receiver, trace order as the header.
                for (TraceColumn column : shotColumns) {
                    if (needComma)
                        fileWriter.write(", ");
                    fileWriter.write(
                            shotTable.getString(shotRow, column.index));
                    needComma = true;
                }
                for (TraceColumn column : receiverColumns) {
                    if (needComma)
                        fileWriter.write(", ");
                    fileWriter.write(
                            receiverTable.getString(receiverRow, column.index));
                    needComma = true;
                }
                for (TraceColumn column : traceColumns) {
                    if (needComma)
                        fileWriter.write(", ");
                    fileWriter.write(
                            traceTable.getString(row, column.index));
                    needComma = true;
                }

                // Progress is reported at row 0 and at every 10000th row; e.g. with 25000 traces
                // it shows 0, 40 and 80 percent.
                if (row % 10000 == 0)
                    setProgress(100.0 * row / traceTable.getRowCount());
                fileWriter.newLine();
            }

            // close file
            fileWriter.close();

            // Reached only when every row was written and the file closed; an exception skips it,
            // leaves finished false and keeps the dialog open.
            finished = true;
            dispose();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // exportCsv disposes the dialog itself on success; on failure it logs the error and
            // the dialog stays open.
            if (event.getSource() == exportButton) {
                exportCsv();
                return;
            }

            if (event.getSource() == cancelButton) {
                dispose();
                return;
            }
        } catch (Exception e) {
            setCursor(Cursor.getDefaultCursor());
            ErrorLogger.log(e);
        }
    }
}
