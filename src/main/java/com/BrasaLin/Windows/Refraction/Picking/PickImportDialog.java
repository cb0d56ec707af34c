/*
 * Builds a modal dialog that moves picks between a text file and a chosen pick column of the
 * project's pick store, in an import or export direction fixed at construction. The PickMode
 * decides how file rows are tied to traces: by shot and trace coordinates, by FFID with channel or
 * receiver point, by line and point numbers, or by a GLI3D shot/trace listing. GLI3D and
 * coordinate imports load each matched shot into a DataSet, set pick headers on the traces found
 * at the file coordinates, and write each shot back to the store. The other imports read the file
 * twice to fill per-shot tables in a grid, then hand the grid to a TableValueWriter; export hands
 * the store to a TextExporter with flags from the radio buttons. Callers use showDialog, which
 * refreshes the column list, and then read completed, which becomes true only after a successful
 * Import or Export.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Data.export.TableValueWriter;
import com.BrasaLin.Data.export.TableValueWriter.DualKeyTable;
import com.BrasaLin.Data.export.TableValueWriter.DualKeyTableAlt;
import com.BrasaLin.Data.export.TableValueWriter.SingleKeyTable;
import com.BrasaLin.Data.export.TextExporter;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;

/**
 * The dialog is its own ActionListener for every button and radio button. It is also the
 * ProgressListener passed to TableValueWriter and TextExporter, which report back through
 * setProgress. All import and export work runs inside actionPerformed, on the thread that delivers
 * the button event.
 */
public class PickImportDialog extends JDialog implements ProgressListener, ActionListener {

    /**
     * Selects both the file layout and the title. Every constant gets an import title, but GLI3D
     * gets no export title, and in export mode GLI3D passes all-false mode flags to the
     * TextExporter.
     */
    public static enum PickMode {

        GLI3D, Coords, FFID, FFIDPointNumber,
        CombinedLinePoint, LinePoint
    }
    /**
     * The "Import" button is relabelled "Export" in export mode, so importButton runs the work in
     * both directions; actionPerformed tells the two apart by exportMode.
     */
    protected JButton addPickVersionButton = new JButton("Add pick version"), importButton = new JButton("Import"),
            closeButton = new JButton("Close");
    protected FileWidget fileWidget;
    protected ComboStringListWrapper pickColumnCombo = new ComboStringListWrapper();
    protected JProgressBar progressBar = new JProgressBar();
    protected JLabel statusLabel = new JLabel("Import progress");
    /**
     * Reset to false by showDialog and set to true only after an import or export method returns
     * true, so a caller can read it once the modal dialog has closed.
     */
    public boolean completed = false;
    /**
     * Both flags are set once in the constructor. exportMode picks the widgets and the branch in
     * actionPerformed, and asciiFormat picks the file label and gates writing in exportPicks.
     */
    protected boolean exportMode, asciiFormat;
    protected PickMode pickMode = PickMode.Coords;

    /**
     * Exceptions while building the layout are logged rather than thrown, so the constructor
     * always returns a dialog object. The pick-column combo is filled later by showDialog, not
     * here.
     */
    public PickImportDialog(boolean exportMode, PickMode pickMode, boolean asciiFormat) {
        try {
            this.asciiFormat = asciiFormat;
            this.exportMode = exportMode;
            this.pickMode = pickMode;
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget panel3 = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            panel3.addVerticalPanel(3, "Select pick column name", 0).addComponent(pickColumnCombo, 0);

            // The radio buttons, button group and checkbox are declared further down the class,
            // but all instance field initializers run before the constructor body, so they already
            // exist here.
            if (exportMode) {
                if (this.asciiFormat) {
                    fileWidget = new FileWidget(false, false, 3, "ASCII file name", null);
                } else {
                    fileWidget = new FileWidget(false, false, 3, "Binary file name", null);
                }
                fileWidget.useDefaultFilter = false;
                panel3.addComponent(exportAllRadio, 0);
                panel3.addComponent(exportNoDeadRadio, 0);
                panel3.addComponent(exportNoNullRadio, 0);
                buttonGroup.add(exportAllRadio);
                buttonGroup.add(exportNoDeadRadio);
                buttonGroup.add(exportNoNullRadio);
                // The radio buttons' action events reach actionPerformed but match none of its
                // branches; the selection is read only later, in exportPicks.
                exportAllRadio.addActionListener(this);
                exportNoDeadRadio.addActionListener(this);
                exportNoNullRadio.addActionListener(this);
                // Selecting one member of the ButtonGroup up front means one export option stays
                // selected, so exportPicks always finds exactly one radio set.
                exportAllRadio.setSelected(true);
                importButton.setText("Export");
                // These checks are independent ifs, and at most one can match a given mode; GLI3D
                // matches none of them in export mode.
                if (this.pickMode == PickMode.Coords) {
                    this.setTitle("Export picks using coordinates");
                }
                if (this.pickMode == PickMode.FFID) {
                    this.setTitle("Export picks using FFID/Channel");
                }
                if (this.pickMode == PickMode.FFIDPointNumber) {
                    this.setTitle("Export picks using FFID/Receiver PointNumber");
                }
                if (this.pickMode == PickMode.CombinedLinePoint) {
                    this.setTitle("Export picks using combined line/point");
                }
                if (this.pickMode == PickMode.LinePoint) {
                    this.setTitle("Export picks using separate line/point");
                }
            } else {
                // The file label depends only on the mode in import mode; GLI3D is the only mode
                // that gets its own label.
                String title = "ASCII file name";
                if (this.pickMode == PickMode.GLI3D) {
                    title = "GLI3D file name";                    
                }
                fileWidget = new FileWidget(false, false, 3, title, null);
                panel3.addComponent(overwriteCheckBox, 0);
                // Overwrite is on by default; its state becomes the TableValueWriter's enabled
                // flag in the two-pass imports.
                overwriteCheckBox.setSelected(true);
                if (this.pickMode == PickMode.GLI3D) {
                    this.setTitle("Import picks from GLI3D file");
                }
                if (this.pickMode == PickMode.Coords) {
                    this.setTitle("Import picks using coordinates");
                }
                if (this.pickMode == PickMode.FFID) {
                    this.setTitle("Import picks using FFID/Channel");
                }
                if (this.pickMode == PickMode.FFIDPointNumber) {
                    this.setTitle("Import picks using FFID/Receiver PointNumber");
                }
                if (this.pickMode == PickMode.CombinedLinePoint) {
                    this.setTitle("Import picks using combined line/point");
                }
                if (this.pickMode == PickMode.LinePoint) {
                    this.setTitle("Import picks using separate line/point");
                }
            }
            panel3.addComponent(fileWidget, 0);
            // A maximum of 1000 gives setProgress a resolution of a tenth of a percent.
            progressBar.setMaximum(1000);
            panel3.addComponent(statusLabel, 0);
            panel3.addComponent(progressBar, 0);
            progressBar.setStringPainted(true);
            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);

            buttonPanel.addComponent(importButton, 0);
            buttonPanel.addComponent(closeButton, 0);
            importButton.addActionListener(this);
            closeButton.addActionListener(this);
            buttonPanel.addSpacing(10);
            buttonPanel.addComponent(addPickVersionButton, 0);
            addPickVersionButton.addActionListener(this);
            getContentPane().add(panel3, BorderLayout.CENTER);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            // Application modality makes setVisible(true) in showDialog block until the dialog is
            // hidden or disposed, which is what lets callers read completed right after showDialog
            // returns.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing the window only hides it, while the Close button and a successful run
            // dispose it; either way the modal wait in showDialog ends.
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            // Widens the packed size by 100 pixels and keeps the packed height.
            this.setSize(this.getSize().width + 100, this.getSize().height);

            this.setLocationRelativeTo(null);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void setProgress(double percent) {
        try {
            double progress = Math.min(Math.max(percent, 0.0), 99.99);
            progressBar.setValue((int) (progress * 10.0));
            progressBar.setString(Integer.toString((int) progress) + "%");
            // The work calling this runs on the event thread inside actionPerformed, so an
            // ordinary repaint would not appear until the handler returns; painting immediately
            // shows progress while the import or export is still running.
            progressBar.paintImmediately(0, 0, 500, 30);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void setMessage(String message) {
    }

    /**
     * Fills the combo with the names that the pick session returns for the "FBP_" argument. The
     * selected name is later used both as a DataSet trace column and as a pick-store column.
     */
    protected void loadPickColumns() {
        try {
            ArrayList<String> columnNames = RefractionProject.getInstance().getPickStore().getSession()
                    .getColumnNames("FBP_");
            this.pickColumnCombo.setItems(columnNames);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Each call clears completed and reloads the column list before showing the dialog. Because
     * the dialog is modal, setVisible blocks, so requestFocus runs only after the dialog closes.
     */
    public void showDialog() {
        try {
            completed = false;
            loadPickColumns();
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    protected boolean isReady() {
        return true;
    }
    /**
     * Only one of the three export radios can be selected at a time; exportPicks maps them to the
     * noDeadPicks and noNullPicks flags.
     */
    protected JRadioButton exportAllRadio = new JRadioButton("Export all picks");
    protected JRadioButton exportNoDeadRadio = new JRadioButton("Export (-9999) for dead shots and receivers");
    protected JRadioButton exportNoNullRadio = new JRadioButton("Do not export dead shots and receivers, or null picks");
    /**
     * Shown only in import mode; its state is copied to TableValueWriter.enabled after the file
     * has been read.
     */
    protected JCheckBox overwriteCheckBox = new JCheckBox("Overwrite valid (pick value > -9999) picks");
    protected ButtonGroup buttonGroup = new ButtonGroup();

    /**
     * Reads a GLI3D-style listing in which "shot" lines set the current shot and the following
     * "trace" lines give picks for that shot's traces. Returns false if the user cancels, the file
     * is missing, or any exception occurs. Returns true otherwise, even if no shot matched.
     */
    protected boolean importGli3dPicks() {
        try {
            statusLabel.setText("Scanning binary file");
            statusLabel.paintImmediately(0, 0, 500, 20);
            // -9999 means no shot is loaded yet. Trace lines and the write-back both need currRec
            // to be at least 1, so lines before the first matched shot line are ignored.
            int currRec = -9999;
            coordPickGrid.clear();
            String pickColumnName = pickColumnCombo.getSelectedString();
            // Cancelling returns false, which makes actionPerformed return early and leaves the
            // dialog open with completed still false.
            if (JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + pickColumnName + "?",
                    "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                    null) != JOptionPane.OK_OPTION) {
                return false;
            }
            String filePath = fileWidget.getPath();
            // A missing file returns false with no message, so the dialog simply stays open.
            if (!FileUtils.exists(filePath)) {
                return false;
            }
            RefractionProject project = RefractionProject.getInstance();
            DataTable dt = project.getShotTable();
            // The shot table is refreshed before findNearest is used on it for each shot line.
            dt.refresh();
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            String line;
            ArrayList<String> lineParts;
            line = br.readLine();
            DataSet dataSet = new DataSet();
            // -999 placeholders hold until a shot is loaded; they are only read under the currRec
            // gate, after loadShot has set real indices.
            int pickColumn = -999, traceIndexColumn = -999;
            double x, y, pickValue;
            int shotsImported = 0;

            while (line != null) {
                lineParts = NumberFormatter.tokenize(line);
                // A shot line needs at least seven tokens, with the word "shot" first (in any
                // case) and x and y in the third and fourth tokens. Shorter lines starting with
                // "shot" are ignored entirely.
                if (lineParts.size() >= 7 && lineParts.get(0).equalsIgnoreCase("shot")) {
                    // store the picks of the previous shot before loading the next one
                    if (currRec >= 1 && dataSet.getTraceCount() >= 1) {
                        // Runs when a new shot line arrives, to save the shot loaded before it.
                        // Every trace in the DataSet is written, not just the ones the file
                        // touched: each trace's pick header goes to the store row named by its
                        // TraceIndex header, followed by one commit per shot.
                        PickDataStore.PickDataSession pickStore = project.getPickStore().getSession();
                        int pickStoreColumn = pickStore.getColumnIndex(pickColumnName);
                        for (int traceSlot = 0; traceSlot < dataSet.getTraceCount(); traceSlot++) {
                            Trace trace = dataSet.getTrace(traceSlot);
                            pickStore.setValue(trace.getHeaders().getInt(traceIndexColumn), pickStoreColumn,
                                    trace.getHeaders().getFloat(pickColumn));
                        }
                        pickStore.commit();
                    }
                    // The DataSet is cleared and reset on every shot line, even when no record is
                    // found for the new coordinates.
                    dataSet.clear(false);
                    dataSet.reset();
                    x = Double.parseDouble(lineParts.get(2));
                    y = Double.parseDouble(lineParts.get(3));
                    // A negative result loads nothing and keeps following trace lines from being
                    // applied until a later shot line matches.
                    currRec = dt.findNearest(x, y);
                    if (currRec >= 0) {
                        project.loadShot(dataSet, currRec, false);
                        pickColumn = dataSet.getSchema().getColumnIndex("Trace", pickColumnName);
                        traceIndexColumn = dataSet.getSchema().getColumnIndex("Trace", "TraceIndex");
                        shotsImported++;
                    }

                    // The label is refreshed each time the count reaches a multiple of 100. For
                    // example, at 100, 200 and 300 shots the label reads "Shots imported: 100" and
                    // so on; it is painted at once for the same event-thread reason as the
                    // progress bar.
                    if (shotsImported % 100 == 0) {
                        statusLabel.setText("Shots imported: " + String.valueOf(shotsImported));
                        statusLabel.paintImmediately(0, 0, 500, 20);
                    }
                }
                // A trace line needs at least six tokens starting with "trace", with x and y in
                // the third and fourth tokens and the pick in the sixth. A trace line whose
                // coordinates match no trace in the loaded shot is dropped.
                if (lineParts.size() >= 6 && lineParts.get(0).equalsIgnoreCase("trace") && currRec >= 1) {
                    x = Double.parseDouble(lineParts.get(2));
                    y = Double.parseDouble(lineParts.get(3));
                    pickValue = Double.parseDouble(lineParts.get(5));
                    int traceSlot = dataSet.findTrace(x, y);
                    if (traceSlot >= 0) {
                        Trace trace = dataSet.getTrace(traceSlot);

                        // The pick is stored in the header as a float, so double precision beyond
                        // float range or digits is lost here.
                        trace.getHeaders().setFloat(pickColumn, (float) pickValue);
                    }

                } // trace
                line = br.readLine();
            } // while lines
            br.close();
            // get the last shot out...
            if (currRec >= 1 && dataSet.getTraceCount() >= 1) {
                // Repeats the in-loop write-back for the last shot, which is needed because the
                // loop saves a shot only when the next shot line arrives.
                PickDataStore.PickDataSession pickStore = project.getPickStore().getSession();
                int pickStoreColumn = pickStore.getColumnIndex(pickColumnName);
                for (int traceSlot = 0; traceSlot < dataSet.getTraceCount(); traceSlot++) {
                    Trace trace = dataSet.getTrace(traceSlot);
                    pickStore.setValue(trace.getHeaders().getInt(traceIndexColumn), pickStoreColumn,
                            trace.getHeaders().getFloat(pickColumn));
                }
                pickStore.commit();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
        return true;
    }
    /**
     * Grid of DualKeyTable entries keyed by scaled shot coordinates, filled by importAsciiPicks.
     * Every import method clears its own grid first, so no data carries over between runs.
     */
    protected SpatialGrid<DualKeyTable> coordPickGrid = new SpatialGrid<DualKeyTable>();

    /**
     * Each row must have exactly five tokens: shot x, shot y, trace x, trace y and pick. Rows with
     * any other token count are skipped silently. A five-token row that is not numeric, such as a
     * five-word header, throws NumberFormatException, which is logged and ends the import with
     * false.
     */
    protected boolean importCoordPicks() {
        try {
            statusLabel.setText("Scanning binary file");
            statusLabel.paintImmediately(0, 0, 500, 20);
            coordPickGrid.clear();
            String pickColumnName = pickColumnCombo.getSelectedString();
            if (JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + pickColumnName + "?",
                    "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                    null) != JOptionPane.OK_OPTION) {
                return false;
            }
            RefractionProject project = RefractionProject.getInstance();
            DataTable dt = project.getShotTable();
            dt.refresh();
            String filePath = fileWidget.getPath();
            if (!FileUtils.exists(filePath))
                return false;
            // currentShotCell holds the record number of the shot currently in the DataSet; -9999
            // means none is loaded yet.
            int currentShotCell = -9999, tableIndex = -9999;
            int shotsImported = 0, pickColumn = -999, traceIndexColumn = -999;
            DataSet dataSet = new DataSet();
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            String line;
            ArrayList<String> lineParts;
            line = br.readLine();
            while (line != null) {
                lineParts = NumberFormatter.tokenize(line);
                if (lineParts.size() != 5) {
                    line = br.readLine();
                    continue;
                }
                double shotx = Double.parseDouble(lineParts.get(0));
                double shoty = Double.parseDouble(lineParts.get(1));
                double tracex = Double.parseDouble(lineParts.get(2));
                double tracey = Double.parseDouble(lineParts.get(3));
                double pickValue = Double.parseDouble(lineParts.get(4));
                // Every row looks up its own shot record, so consecutive rows for the same shot
                // reuse the loaded DataSet instead of reloading it.
                int currRec = dt.findNearest(shotx, shoty);

                // Rows whose nearest record is below 1 are skipped without changing the loaded
                // shot.
                if (currRec < 1) {
                    line = br.readLine();
                    continue;
                }
                // Shots are handled as runs of consecutive rows. For example, rows for shots A, A,
                // B, A load A, save A when B starts, save B when A returns, and load A again, so
                // rows for one shot are best kept together in the file.
                if (currentShotCell != currRec) {
                    // store the picks of the previous shot before loading the next one
                    if (currentShotCell >= 1 && dataSet.getTraceCount() > 1) {
                        // Writes each trace's pick header back to its TraceIndex row and commits
                        // once per shot. This happens only when the DataSet holds more than one
                        // trace.
                        PickDataStore.PickDataSession pickStore = project.getPickStore().getSession();
                        int pickStoreColumn = pickStore.getColumnIndex(pickColumnName);
                        for (int traceSlot = 0; traceSlot < dataSet.getTraceCount(); traceSlot++) {
                            Trace trace = dataSet.getTrace(traceSlot);
                            pickStore.setValue(trace.getHeaders().getInt(traceIndexColumn), pickStoreColumn,
                                    trace.getHeaders().getFloat(pickColumn));
                        }
                        pickStore.commit();
                    }
                    // Order matters here: the column indices are looked up from the freshly loaded
                    // shot's schema, so they must come after loadShot, and the DataSet is reset
                    // after loading.
                    dataSet.clear(false);
                    currentShotCell = currRec;
                    project.loadShot(dataSet, currRec, false);
                    pickColumn = dataSet.getSchema().getColumnIndex("Trace", pickColumnName);
                    traceIndexColumn = dataSet.getSchema().getColumnIndex("Trace", "TraceIndex");
                    dataSet.reset();
                    shotsImported++;
                    if (shotsImported % 100 == 0) {
                        statusLabel.setText("Shots imported: " + String.valueOf(shotsImported));
                        statusLabel.paintImmediately(0, 0, 500, 20);
                    }
                }
                if (currentShotCell >= 1) {
                    // Matches the row's trace coordinates to a trace in the loaded shot; a
                    // negative slot drops the pick.
                    int traceSlot = dataSet.findTrace(tracex, tracey);
                    if (traceSlot >= 0) {
                        Trace trace = dataSet.getTrace(traceSlot);
                        trace.getHeaders().setFloat(pickColumn, (float) pickValue);
                    }
                }
                line = br.readLine();
            }
            br.close();
            // The final shot is saved here because the loop saves a shot only when a row for a
            // different shot arrives.
            if (currentShotCell >= 1 && dataSet.getTraceCount() > 1) {
                PickDataStore.PickDataSession pickStore = project.getPickStore().getSession();
                int pickStoreColumn = pickStore.getColumnIndex(pickColumnName);
                for (int traceSlot = 0; traceSlot < dataSet.getTraceCount(); traceSlot++) {
                    Trace trace = dataSet.getTrace(traceSlot);
                    pickStore.setValue(trace.getHeaders().getInt(traceIndexColumn), pickStoreColumn,
                            trace.getHeaders().getFloat(pickColumn));
                }
                pickStore.commit();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
        return true;
    }

    /**
     * Reads five-column rows (shot x, shot y, trace x, trace y, pick) in two passes. The first
     * pass counts rows per scaled shot cell into each table's capacity, and the second pass adds
     * receiver keys and picks. The filled grid is then written to the pick store by a
     * TableValueWriter.
     */
    protected boolean importAsciiPicks() {
        try {
            statusLabel.setText("Scanning binary file");
            statusLabel.paintImmediately(0, 0, 500, 20);
            coordPickGrid.clear();
            String pickColumnName = pickColumnCombo.getSelectedString();
            if (JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + pickColumnName + "?",
                    "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                    null) != JOptionPane.OK_OPTION) {
                return false;
            }
            String filePath = fileWidget.getPath();
            if (!FileUtils.exists(filePath))
                return false;

            BufferedReader br = new BufferedReader(new FileReader(filePath));
            String line;
            ArrayList<String> lineParts;
            line = br.readLine();
            DualKeyTable dualKeyTable;
            double x, y, tracex, tracey, pickValue;
            // Only the first line is checked. If it lacks exactly five tokens the import stops
            // with a message; if it has five, it is parsed as data like every other row, so it
            // must be numeric.
            boolean headerLine = true;
            // coordinates are scaled by this factor and rounded to grid cells
            double conversionFactor = 1.0 / 3.0;
            // Each coordinate becomes a cell number by (int)(0.5 + factor * value). For example, x
            // = 1000.4 gives 333 with factor 1/3, and 200 with factor 0.2. Because the cast
            // truncates toward zero, negatives do not round half up: -10 with 0.2 gives
            // (int)(-1.5) = -1.
            if (RefractionProject.getInstance().isLargeScale()) {
                conversionFactor = 0.2;
            }

            while (line != null) {
                lineParts = NumberFormatter.tokenize(line);
                if (headerLine) {
                    headerLine = false;
                    if (lineParts.size() != 5) {
                        JOptionPane.showMessageDialog(null, "ASCII file must have five columns",
                                "Cannot import picks", JOptionPane.ERROR_MESSAGE);
                        br.close();
                        return false;
                    }
                }
                if (lineParts.size() == 5) {
                    x = Double.parseDouble(lineParts.get(0));
                    y = Double.parseDouble(lineParts.get(1));
                    int intX = (int) (0.5 + conversionFactor * x);
                    int intY = (int) (0.5 + conversionFactor * y);

                    // A table is created the first time a cell is seen, and capacity counts every
                    // row for that cell. For example, three rows whose shot coordinates round to
                    // the same cell leave capacity at 3.
                    if (!coordPickGrid.contains(intX, intY)) {
                        coordPickGrid.put(new DualKeyTable(intX, intY), intX, intY);
                    }
                    dualKeyTable = coordPickGrid.get(intX, intY);
                    dualKeyTable.capacity++;
                }
                line = br.readLine();
            } // while lines
            br.close();

            // An empty grid shows a message, but the method carries on through the second pass and
            // the writer.
            if (coordPickGrid.size() < 1) {
                JOptionPane.showMessageDialog(null, "No valid data found in ASCII file",
                        "Cannot import picks", JOptionPane.ERROR_MESSAGE);
            }
            System.out.println("Finished first pass");
            // Every table is reset between the counting pass and the filling pass.
            for (DualKeyTable dkt : coordPickGrid.values()) {
                dkt.reset();
            }
            // and second pass..
            BufferedReader br2 = new BufferedReader(new FileReader(filePath));
            // The second pass rereads the file from the start with the same five-token test and
            // the same rounding, so each row lands in a cell counted in the first pass.
            line = br2.readLine();
            int intScvX, intScvY, intRcvrX, intRcvrY;
            while (line != null) {
                lineParts = NumberFormatter.tokenize(line);
                if (lineParts.size() == 5) {
                    x = Double.parseDouble(lineParts.get(0));
                    y = Double.parseDouble(lineParts.get(1));
                    tracex = Double.parseDouble(lineParts.get(2));
                    tracey = Double.parseDouble(lineParts.get(3));
                    pickValue = Double.parseDouble(lineParts.get(4));
                    intScvX = (int) (0.5 + conversionFactor * x);
                    intScvY = (int) (0.5 + conversionFactor * y);
                    // Receiver coordinates are scaled with the same factor and rounding as shot
                    // coordinates.
                    intRcvrX = (int) (0.5 + conversionFactor * tracex);
                    intRcvrY = (int) (0.5 + conversionFactor * tracey);
                    if (coordPickGrid.contains(intScvX, intScvY)) {
                        dualKeyTable = coordPickGrid.get(intScvX, intScvY);
                        dualKeyTable.add(intRcvrX, intRcvrY, (float) pickValue);
                    }
                }
                line = br2.readLine();
            }
            br2.close();

            System.out.println("Finished second pass");
            PickDataStore.PickDataSession pickStore = RefractionProject.getInstance().getPickStore().getSession();
            // The writer receives the same conversion factor used to build the grid keys, plus the
            // session and the target column; process then reports progress back through this
            // dialog.
            TableValueWriter pickValueWriter = new TableValueWriter(this, conversionFactor, pickStore,
                    coordPickGrid, pickColumnName);
            // Copies the overwrite checkbox state into the writer's enabled flag before process
            // runs.
            pickValueWriter.enabled = overwriteCheckBox.isSelected();
            pickValueWriter.process(pickStore, this);
            // Clears the status text once the writer has finished.
            statusLabel.setText(" ");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
        return true;
    }
    /**
     * Single-key grid shared by importFfidPicks and importFfidPointPicks, keyed by shot FFID; each
     * method clears it before use.
     */
    protected SpatialGrid<SingleKeyTable> ffidPickGrid = new SpatialGrid<SingleKeyTable>();

    /**
     * Reads three-column rows (shot FFID, trace FFID, pick) in two passes, like importAsciiPicks,
     * and hands the grid to a TableValueWriter. The first two columns go through Integer.parseInt,
     * so a decimal or non-numeric value there throws, is logged, and returns false.
     */
    protected boolean importFfidPicks() {
        try {
            statusLabel.setText("Scanning binary file");
            statusLabel.paintImmediately(0, 0, 500, 20);
            ffidPickGrid.clear();
            String pickColumnName = pickColumnCombo.getSelectedString();
            if (JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + pickColumnName + "?",
                    "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                    null) != JOptionPane.OK_OPTION) {
                return false;
            }
            String filePath = fileWidget.getPath();
            if (!FileUtils.exists(filePath))
                return false;

            int badKey = 20000000;

            int shotsImported = 0;
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            String line;
            ArrayList<String> lineParts;
            line = br.readLine();
            SingleKeyTable hashTable;
            double pickValue;
            boolean headerLine = true;

            while (line != null) {
                lineParts = NumberFormatter.tokenize(line);
                // Only the first line's token count is checked; rows after it with other counts
                // are skipped in both passes.
                if (headerLine) {
                    headerLine = false;
                    if (lineParts.size() != 3) {
                        JOptionPane.showMessageDialog(null, "ASCII file must have three columns",
                                "Cannot import picks", JOptionPane.ERROR_MESSAGE);
                        br.close();
                        return false;
                    }
                }
                if (lineParts.size() == 3) {
                    int shotFfid = Integer.parseInt(lineParts.get(0));
                    int traceFfid = Integer.parseInt(lineParts.get(1));
                    // The first pass keys only on the shot FFID and counts its rows into capacity;
                    // the trace FFID parsed on the next line is not used in this pass.
                    if (!ffidPickGrid.contains(shotFfid)) {
                        ffidPickGrid.put(new SingleKeyTable(shotFfid), shotFfid);
                    }
                    hashTable = ffidPickGrid.get(shotFfid);
                    hashTable.capacity++;
                }
                line = br.readLine();
            } // while lines
            br.close();

            if (ffidPickGrid.size() < 1) {
                JOptionPane.showMessageDialog(null, "No valid data found in ASCII file",
                        "Cannot import picks", JOptionPane.ERROR_MESSAGE);
            }
            System.out.println("Finished first pass");
            for (SingleKeyTable skt : ffidPickGrid.values()) {
                skt.reset();
            }
            // and second pass..
            BufferedReader br2 = new BufferedReader(new FileReader(filePath));
            line = br2.readLine();
            int shotFfid, traceFfid;
            while (line != null) {
                lineParts = NumberFormatter.tokenize(line);
                if (lineParts.size() == 3) {
                    // Each row adds its trace FFID and pick, cast to float, to its shot's table.
                    shotFfid = Integer.parseInt(lineParts.get(0));
                    traceFfid = Integer.parseInt(lineParts.get(1));
                    pickValue = Double.parseDouble(lineParts.get(2));
                    if (ffidPickGrid.contains(shotFfid)) {
                        hashTable = ffidPickGrid.get(shotFfid);
                        hashTable.add(traceFfid, (float) pickValue);
                    }
                }
                line = br2.readLine();
            }
            br2.close();
            System.out.println("Finished second pass");
            PickDataStore.PickDataSession pickStore = RefractionProject.getInstance().getPickStore().getSession();
            // The trailing false is the only argument that differs from importFfidPointPicks,
            // which passes true; the reading flow of the two methods is otherwise the same.
            TableValueWriter pickValueWriter = new TableValueWriter(this, pickStore,
                    ffidPickGrid, pickColumnName, false);
            pickValueWriter.enabled = overwriteCheckBox.isSelected();
            pickValueWriter.process(pickStore, this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
        return true;
    }

    /**
     * Same two-pass flow as importFfidPicks, but the second column is read as a receiver point
     * number, and the writer gets true as its last argument. It shares ffidPickGrid, which it
     * clears first.
     */
    protected boolean importFfidPointPicks() {
        try {
            statusLabel.setText("Scanning binary file");
            statusLabel.paintImmediately(0, 0, 500, 20);
            ffidPickGrid.clear();
            String pickColumnName = pickColumnCombo.getSelectedString();
            if (JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + pickColumnName + "?",
                    "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                    null) != JOptionPane.OK_OPTION) {
                return false;
            }
            String filePath = fileWidget.getPath();
            if (!FileUtils.exists(filePath))
                return false;

            int badKey = 20000000;

            int shotsImported = 0;
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            String line;
            ArrayList<String> lineParts;
            line = br.readLine();
            SingleKeyTable hashTable;
            double pickValue;
            boolean headerLine = true;

            while (line != null) {
                lineParts = NumberFormatter.tokenize(line);
                if (headerLine) {
                    headerLine = false;
                    if (lineParts.size() != 3) {
                        JOptionPane.showMessageDialog(null, "ASCII file must have three columns",
                                "Cannot import picks", JOptionPane.ERROR_MESSAGE);
                        br.close();
                        return false;
                    }
                }
                if (lineParts.size() == 3) {
                    int shotFfid = Integer.parseInt(lineParts.get(0));
                    int receiverPoint = Integer.parseInt(lineParts.get(1));
                    if (!ffidPickGrid.contains(shotFfid)) {
                        ffidPickGrid.put(new SingleKeyTable(shotFfid), shotFfid);
                    }
                    hashTable = ffidPickGrid.get(shotFfid);
                    hashTable.capacity++;
                }
                line = br.readLine();
            } // while lines
            br.close();

            if (ffidPickGrid.size() < 1) {
                JOptionPane.showMessageDialog(null, "No valid data found in ASCII file",
                        "Cannot import picks", JOptionPane.ERROR_MESSAGE);
            }
            System.out.println("Finished first pass");
            for (SingleKeyTable skt : ffidPickGrid.values()) {
                skt.reset();
            }
            // and second pass..
            BufferedReader br2 = new BufferedReader(new FileReader(filePath));
            line = br2.readLine();
            int shotFfid, receiverPoint;
            while (line != null) {
                lineParts = NumberFormatter.tokenize(line);
                if (lineParts.size() == 3) {
                    shotFfid = Integer.parseInt(lineParts.get(0));
                    // Each row adds its receiver point number and pick to its shot's table.
                    receiverPoint = Integer.parseInt(lineParts.get(1));
                    pickValue = Double.parseDouble(lineParts.get(2));
                    if (ffidPickGrid.contains(shotFfid)) {
                        hashTable = ffidPickGrid.get(shotFfid);
                        hashTable.add(receiverPoint, (float) pickValue);
                    }
                }
                line = br2.readLine();
            }
            br2.close();
            System.out.println("Finished second pass");
            PickDataStore.PickDataSession pickStore = RefractionProject.getInstance().getPickStore().getSession();
            TableValueWriter pickValueWriter = new TableValueWriter(this, pickStore,
                    ffidPickGrid, pickColumnName, true);
            pickValueWriter.enabled = overwriteCheckBox.isSelected();
            pickValueWriter.process(pickStore, this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
        return true;
    }
    /**
     * Grid of DualKeyTableAlt entries keyed by shot line and shot point, filled by
     * importCombinedLinePicks.
     */
    protected SpatialGrid<DualKeyTableAlt> combinedLinePickGrid = new SpatialGrid<DualKeyTableAlt>();

    /**
     * Reads three-column rows in which the first two tokens each pack a line and a point into
     * eight characters, and the third is the pick. It fills the grid in two passes and hands it to
     * a TableValueWriter.
     */
    protected boolean importCombinedLinePicks() {
        try {
            statusLabel.setText("Scanning binary file");
            statusLabel.paintImmediately(0, 0, 500, 20);
            combinedLinePickGrid.clear();
            String pickColumnName = pickColumnCombo.getSelectedString();
            if (JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + pickColumnName + "?",
                    "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                    null) != JOptionPane.OK_OPTION) {
                return false;
            }
            String filePath = fileWidget.getPath();
            if (!FileUtils.exists(filePath))
                return false;

            int badKey = 20000000;

            int shotsImported = 0;
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            String line;
            ArrayList<String> lineParts;
            line = br.readLine();
            DualKeyTableAlt dualKeyTable;
            double pickValue;
            boolean headerLine = true;

            while (line != null) {
                lineParts = NumberFormatter.tokenize(line);
                if (headerLine) {
                    headerLine = false;
                    if (lineParts.size() != 3) {
                        JOptionPane.showMessageDialog(null, "ASCII file must have three columns",
                                "Cannot import picks", JOptionPane.ERROR_MESSAGE);
                        br.close();
                        return false;
                    }
                }
                if (lineParts.size() == 3) {
                    // first four digits are the line, next four the point
                    String oneToken = lineParts.get(0);
                    int shotLine = Integer.parseInt(oneToken.substring(0, 4));
                    int shotPoint = Integer.parseInt(oneToken.substring(4, 8));
                    if (!combinedLinePickGrid.contains(shotLine, shotPoint)) {
                        combinedLinePickGrid.put(new DualKeyTableAlt(shotLine, shotPoint), shotLine, shotPoint);
                    }
                    dualKeyTable = combinedLinePickGrid.get(shotLine, shotPoint);
                    dualKeyTable.capacity++;
                }
                line = br.readLine();
            } // while lines
            br.close();

            if (combinedLinePickGrid.size() < 1) {
                JOptionPane.showMessageDialog(null, "No valid data found in ASCII file",
                        "Cannot import picks", JOptionPane.ERROR_MESSAGE);
            }
            System.out.println("Finished first pass");
            for (DualKeyTableAlt dta : combinedLinePickGrid.values()) {
                dta.reset();
            }
            // and second pass..
            BufferedReader br2 = new BufferedReader(new FileReader(filePath));
            line = br2.readLine();
            int shotLine, shotPoint, traceLine, tracePoint;
            while (line != null) {
                lineParts = NumberFormatter.tokenize(line);
                if (lineParts.size() == 3) {
                    String oneToken = lineParts.get(0);
                    String secondToken = lineParts.get(1);
                    pickValue = Double.parseDouble(lineParts.get(2));
                    shotLine = Integer.parseInt(oneToken.substring(0, 4));
                    shotPoint = Integer.parseInt(oneToken.substring(4, 8));
                    // The second token is split the same way into the receiver's line and point;
                    // it is parsed only in the second pass, so a malformed second token fails
                    // there.
                    traceLine = Integer.parseInt(secondToken.substring(0, 4));
                    tracePoint = Integer.parseInt(secondToken.substring(4, 8));
                    if (combinedLinePickGrid.contains(shotLine, shotPoint)) {
                        dualKeyTable = combinedLinePickGrid.get(shotLine, shotPoint);
                        dualKeyTable.add(traceLine, tracePoint, (float) pickValue);
                    }
                }
                line = br2.readLine();
            }
            br2.close();
            System.out.println("Finished second pass");
            PickDataStore.PickDataSession pickStore = RefractionProject.getInstance().getPickStore().getSession();
            // This overload takes no mode flag or conversion factor, since the keys here are
            // already whole line and point numbers.
            TableValueWriter pickValueWriter = new TableValueWriter(this, pickStore,
                    combinedLinePickGrid, pickColumnName);
            pickValueWriter.enabled = overwriteCheckBox.isSelected();
            pickValueWriter.process(pickStore, this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
        return true;
    }
    /**
     * Grid of DualKeyTableAlt entries keyed by shot line and shot point, filled by
     * importLinePointPicks.
     */
    protected SpatialGrid<DualKeyTableAlt> linePointPickGrid = new SpatialGrid<DualKeyTableAlt>();

    /**
     * Reads five-column rows (shot line, shot point, trace line, trace point, pick) in two passes,
     * with the first four columns parsed as integers. It then writes the grid through the same
     * TableValueWriter overload as the combined line/point import.
     */
    protected boolean importLinePointPicks() {
        try {
            statusLabel.setText("Scanning binary file");
            statusLabel.paintImmediately(0, 0, 500, 20);
            linePointPickGrid.clear();
            String pickColumnName = pickColumnCombo.getSelectedString();
            if (JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + pickColumnName + "?",
                    "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                    null) != JOptionPane.OK_OPTION) {
                return false;
            }
            String filePath = fileWidget.getPath();
            if (!FileUtils.exists(filePath))
                return false;

            int badKey = 20000000;

            int shotsImported = 0;
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            String line;
            ArrayList<String> lineParts;
            line = br.readLine();
            DualKeyTableAlt dualKeyTable;
            double pickValue;
            boolean headerLine = true;

            while (line != null) {
                lineParts = NumberFormatter.tokenize(line);
                if (headerLine) {
                    headerLine = false;
                    if (lineParts.size() != 5) {
                        JOptionPane.showMessageDialog(null, "ASCII file must have five columns",
                                "Cannot import picks", JOptionPane.ERROR_MESSAGE);
                        br.close();
                        return false;
                    }
                }
                if (lineParts.size() == 5) {
                    // The first pass uses only the shot line and point to count rows per table;
                    // the trace columns are parsed in the second pass.
                    int shotLine = Integer.parseInt(lineParts.get(0));
                    int shotPoint = Integer.parseInt(lineParts.get(1));
                    if (!linePointPickGrid.contains(shotLine, shotPoint)) {
                        linePointPickGrid.put(new DualKeyTableAlt(shotLine, shotPoint), shotLine, shotPoint);
                    }
                    dualKeyTable = linePointPickGrid.get(shotLine, shotPoint);
                    dualKeyTable.capacity++;
                }
                line = br.readLine();
            } // while lines
            br.close();

            if (linePointPickGrid.size() < 1) {
                JOptionPane.showMessageDialog(null, "No valid data found in ASCII file",
                        "Cannot import picks", JOptionPane.ERROR_MESSAGE);
            }
            System.out.println("Finished first pass");
            for (DualKeyTableAlt dta : linePointPickGrid.values()) {
                dta.reset();
            }
            // and second pass..
            BufferedReader br2 = new BufferedReader(new FileReader(filePath));
            line = br2.readLine();
            int shotLine, shotPoint, traceLine, tracePoint;
            while (line != null) {
                lineParts = NumberFormatter.tokenize(line);
                if (lineParts.size() == 5) {
                    shotLine = Integer.parseInt(lineParts.get(0));
                    shotPoint = Integer.parseInt(lineParts.get(1));
                    traceLine = Integer.parseInt(lineParts.get(2));
                    tracePoint = Integer.parseInt(lineParts.get(3));
                    pickValue = Double.parseDouble(lineParts.get(4));
                    if (linePointPickGrid.contains(shotLine, shotPoint)) {
                        dualKeyTable = linePointPickGrid.get(shotLine, shotPoint);
                        dualKeyTable.add(traceLine, tracePoint, (float) pickValue);
                    }
                }
                line = br2.readLine();
            }
            br2.close();
            System.out.println("Finished second pass");
            PickDataStore.PickDataSession pickStore = RefractionProject.getInstance().getPickStore().getSession();
            TableValueWriter pickValueWriter = new TableValueWriter(this, pickStore,
                    linePointPickGrid, pickColumnName);
            pickValueWriter.enabled = overwriteCheckBox.isSelected();
            pickValueWriter.process(pickStore, this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
        return true;
    }

    /**
     * Maps the selected radio to two flags and, for ASCII output, streams the chosen pick column
     * through a TextExporter into the file. Output is produced only when asciiFormat is set;
     * otherwise the method returns true without opening a file.
     */
    protected boolean exportPicks() {
        try {
            String pickColumnName = pickColumnCombo.getSelectedString();
            String filePath = fileWidget.getPath();
            PickDataStore.PickDataSession pickStore = RefractionProject.getInstance().getPickStore().getSession();
            boolean noDeadPicks = false, noNullPicks = false;
            // Export all gives both flags false, the -9999 option sets only noDeadPicks, and the
            // last option sets only noNullPicks; one radio is always selected, so exactly one of
            // these blocks applies.
            if (exportAllRadio.isSelected()) {
                noDeadPicks = false;
                noNullPicks = false;
            }
            if (exportNoDeadRadio.isSelected()) {
                noDeadPicks = true;
                noNullPicks = false;
            }
            if (exportNoNullRadio.isSelected()) {
                noDeadPicks = false;
                noNullPicks = true;
            }
            if (asciiFormat) {
                BufferedWriter bw = new BufferedWriter(new FileWriter(filePath));                
                // The five mode booleans are positional, and at most one of them is true; GLI3D
                // passes all five as false.
                TextExporter pickValueWriter = new TextExporter(this, pickStore, bw, pickColumnName,
                        noDeadPicks, noNullPicks, pickMode == PickMode.Coords, pickMode == PickMode.FFID,
                        pickMode == PickMode.FFIDPointNumber, pickMode == PickMode.CombinedLinePoint,
                        pickMode == PickMode.LinePoint);
                pickValueWriter.process(pickStore, this);
                // Closing the writer after process flushes the buffered text to disk.
                bw.close();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
        return true;
    }
    /**
     * One AddPickColumnDialog instance is reused for every press of the Add pick version button.
     */
    protected AddPickColumnDialog pickColumnManager = new AddPickColumnDialog();

    @Override
    public void actionPerformed(ActionEvent evt) {
        try {
            if (evt.getSource() == addPickVersionButton) {
                // confirmed is read right after showDialog; PickColumnAdded is broadcast only when
                // it is set.
                pickColumnManager.showDialog();
                if (pickColumnManager.confirmed)
                    Broadcaster.broadcast(Broadcaster.BroadcastEvent.PickColumnAdded, null, null);
            } else if (!exportMode && evt.getSource() == importButton) {
                // These are separate ifs, but pickMode is a single value, so at most one import
                // runs. A false result returns before completed is set and before the dialog is
                // disposed.
                if (pickMode == PickMode.Coords) {
                    if (!importCoordPicks()) {
                        return;
                    }
                }
                if (pickMode == PickMode.GLI3D) {
                    if (!importGli3dPicks()) {
                        return;
                    }
                }
                if (pickMode == PickMode.FFID) {
                    if (!importFfidPicks()) {
                        return;
                    }
                }
                if (pickMode == PickMode.FFIDPointNumber) {
                    if (!importFfidPointPicks()) {
                        return;
                    }
                }
                if (pickMode == PickMode.CombinedLinePoint) {
                    if (!importCombinedLinePicks()) {
                        return;
                    }
                }
                if (pickMode == PickMode.LinePoint) {
                    if (!importLinePointPicks()) {
                        return;
                    }
                }
                // After a successful import, the bar is reset, completed is set, and disposing the
                // dialog ends the modal wait in showDialog.
                progressBar.setValue(0);
                completed = true;
                this.dispose();
            } else if (exportMode && evt.getSource() == importButton) {
                if (!exportPicks()) {
                    return;
                }
                // Export success ends the same way as import success: the bar is reset, completed
                // is set, and the dialog is disposed.
                progressBar.setValue(0);
                completed = true;
                this.dispose();
            } else if (evt.getSource() == closeButton) {
                // Close disposes the dialog without touching completed, so it stays false from
                // showDialog.
                this.dispose();
            }
        } catch (Exception ex) {
            this.setCursor(Cursor.getDefaultCursor());
            ErrorLogger.log(ex);
        }
    }
}
