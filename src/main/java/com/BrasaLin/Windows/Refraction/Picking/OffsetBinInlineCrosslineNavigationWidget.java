/*
 * Groups the traces at the current inline and crossline location into overlapping bins by absolute
 * offset, and lets the user step through those bins one at a time. setLocation stores the location
 * and, when automatic binning is on or a broadcast is requested, runs a BinningTask over the pick
 * store session. That task fills two table models, one per domain. The combo box picks which model
 * the table shows, and the shared selectedRow picks the bin whose trace indexes updateGather loads
 * into a gather. Domain switches, location changes and bin picks are announced through the
 * broadcaster, and the updatingSelection flag keeps selections made by code from being reported as
 * user picks.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.Column_Long;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.export.TraceProcessor;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Acts as the listener for its own combo box, buttons and table selection, and as the progress
 * listener handed to the binning task.
 */
public class OffsetBinInlineCrosslineNavigationWidget extends LinearLayoutWidget implements ProgressListener, ActionBroadcaster.ChangeListener2, ActionListener, ItemListener, ListSelectionListener {

    /**
     * Every notification sent through this broadcaster passes this widget as the source and null
     * as the selection.
     */
    protected ActionBroadcaster broadcaster = new ActionBroadcaster();
    public ActionBroadcaster getBroadcaster() {
        return broadcaster;
    }
    /**
     * Index 0 is Inline and index 1 is Crossline; every branch on the domain tests only for index
     * 0.
     */
    protected JComboBox<String> domainCombo = new JComboBox<>();
    protected JLabel selectionLabel = new JLabel("Nothing selected", SwingConstants.CENTER);
    protected JButton prevButton = new JButton("Prev");
    protected JButton nextButton = new JButton("Next");
    protected JTable binTable = new JTable();
    protected JTextField binSizeField = new JTextField("100");
    protected JTextField overlapField = new JTextField("25");
    protected JButton binButton = new JButton("Perform binning");
    protected JProgressBar progressBar = new JProgressBar();
    protected JCheckBox autoBinCheckBox = new JCheckBox("Automatic offset binning");
    protected AzimuthSelectorWidget azimuthSelector;
    public AzimuthSelectorWidget getAzimuthSelector() {
        return azimuthSelector;
    }

    /**
     * Location that binning matches traces against; -9999 stays until setLocation is first called.
     */
    protected int inlineValue = -9999;
    protected int crosslineValue = -9999;
    /**
     * Row of the selected bin, shared by both domains, so switching the combo keeps the same row
     * number; the send methods clamp it to the current model's size.
     */
    protected int selectedRow = 0;

    /**
     * One offset range with the trace indexes that fell inside it; count is the number of filled
     * entries in values.
     */
    protected class OffsetBin{
        public double minOffset, maxOffset;
        public int count = 0;
        public com.PecosCore.Data.Column_Long values = new com.PecosCore.Data.Column_Long();

        public OffsetBin(double minOffset, double maxOffset) {
            this.minOffset = minOffset;
            this.maxOffset = maxOffset;
        }

        /**
         * Writes at position count and only then increments it, so if set throws, the failure is
         * logged and count is left unchanged.
         */
        public void addValue(long value) {
            try {
                values.set(count, value);
                count++;
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Table model over a list of bins. After BinningTask resets binStart to 0, bin k starts at k
     * times the step and spans binSize, so neighbouring bins overlap whenever overlapPercent is
     * above zero.
     */
    protected class BinTableModel extends AbstractTableModel{
        public ArrayList<OffsetBin> bins = new ArrayList<>();
        public double binStart = 0.0;
        public double binSize = 100.0;
        public double overlapPercent = 25;

        public void addOffset(double offset, long value) {
            try {
                // Step between bin starts, reduced by the overlap percentage
                double step = binSize * (1 - 0.01 * overlapPercent);
                // Bins are appended while the offset is at or past the start of the pending bin,
                // so the list grows in start order and is emptied only by clear().
                while (offset >= binStart) {
                    // Requires overlapPercent below 100 so that step is positive; at 100 the step
                    // is zero, binStart never advances past the offset and this loop does not end.
                    bins.add(new OffsetBin(binStart, binStart + binSize));
                    binStart += step;
                }
                // With overlap an offset can lie in several earlier bins, so every bin starting
                // within one bin size below this index, and the one after it, is tried; addToBin
                // drops indexes outside the list and offsets outside the bin's range.
                int index = (int) (offset / step);
                // With binSize 100 and 25 percent overlap, step is 75 and reach is 2. An offset of
                // 160 first creates bins [0,100], [75,175] and [150,250]; then index 2 tries bins
                // 0 to 3 and the offset lands in bins 1 and 2.
                int reach = (int) (binSize / step) + 1;
                for (int i = index - reach; i <= index + 1; i++) addToBin(i, offset, value);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        protected void addToBin(int binIndex, double offset, long value) {
            try {
                if (binIndex < 0 || binIndex >= bins.size()) return;
                OffsetBin bin = bins.get(binIndex);
                // Both ends are inclusive, so with zero overlap an offset of exactly 100 is
                // counted in both [0,100] and [100,200].
                if (offset >= bin.minOffset && offset <= bin.maxOffset) bin.addValue(value);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public String getColumnName(int column) {
            try {
                if (column == 0) return "Min offset";
                else if (column == 1) return "Max offset";
                else if (column == 2) return "Count";
                else return "ERROR";
            } catch (Exception e) {
                ErrorLogger.logException(e);
                return "Error";
            }
        }

        @Override
        public int getRowCount() {
            return bins.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Object getValueAt(int row, int column) {
            try {
                // Rows past the end of the list give empty cells rather than an exception.
                if (row >= bins.size()) return "";
                // Offsets are truncated for display, so a bin edge of 187.5 shows as 187.
                if (column == 0) return Integer.toString((int) bins.get(row).minOffset);
                else if (column == 1) return Integer.toString((int) bins.get(row).maxOffset);
                else if (column == 2) return Integer.toString(bins.get(row).count);
                return "Error";
            } catch (Exception e) {
                ErrorLogger.logException(e);
                return "Error";
            }
        }
    }

    protected BinTableModel inlineModel = new BinTableModel();
    protected BinTableModel crosslineModel = new BinTableModel();

    /**
     * One instance runs per binning. Its constructor empties and reconfigures both models before
     * any trace arrives, so each run starts again from binStart 0.
     */
    protected class BinningTask extends TraceProcessor {
        protected double binSize, overlap;
        public BinningTask(double binSize, double overlap) {
            try {
                inlineModel.binSize = binSize;
                inlineModel.overlapPercent = overlap;
                inlineModel.binStart = 0.0;
                inlineModel.bins.clear();

                crosslineModel.binSize = binSize;
                crosslineModel.overlapPercent = overlap;
                crosslineModel.binStart = 0.0;
                crosslineModel.bins.clear();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public void processTrace() throws Exception {
            try {
                // Negative and positive offsets of the same size fall into the same bins.
                offset = Math.abs(offset);
                // The widget's location is checked against the unqualified inlineValue and
                // crosslineValue seen by the task. A trace matching both values goes into both
                // models, and traceIndex is what gets stored for loading later.
                if (OffsetBinInlineCrosslineNavigationWidget.this.inlineValue == inlineValue) inlineModel.addOffset(offset, traceIndex);
                if (OffsetBinInlineCrosslineNavigationWidget.this.crosslineValue == crosslineValue) crosslineModel.addOffset(offset, traceIndex);
            } catch (Exception e) {
                ErrorLogger.logException(e);
                throw e;
            }
        }

        @Override
        public void finish() throws Exception {

        }
    }

    @Override
    public void setProgress(double value) {

    }

    public void setMessage(String message) {

    }

    /**
     * Shows a wait cursor and runs the task. Once process returns, it points the table at the
     * model for the current domain and refreshes both models.
     */
    protected void performBinning() {
        try {
            try {
                if (AppContext.getInstance().getMainFrame() != null) AppContext.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            } catch (Exception e) { e.printStackTrace(); }
            double binSize = NumberParser.parseDouble(binSizeField, 100.0, 1.0, 5000.0);
            double overlap = NumberParser.parseDouble(overlapField, 25.0, 0.0, 80.0);
            BinningTask task = new BinningTask(binSize, overlap);
            // The widget itself is passed as the progress listener.
            task.process(RefractionProject.getInstance().getPickStore().getSession(), this);
            if (domainCombo.getSelectedIndex() == 0) {
                binTable.setModel(inlineModel);
            } else {
                binTable.setModel(crosslineModel);
            }
            // Every run rebuilds both models, so both are refreshed even though only one is shown.
            inlineModel.fireTableDataChanged();
            crosslineModel.fireTableDataChanged();
        } catch (Exception e){
            ErrorLogger.logException(e);
        }

        // Kept in its own try so that the cursor is reset even when binning failed.
        try {
            if (AppContext.getInstance().getMainFrame() != null) AppContext.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Builds, from top to bottom, the navigation panel, the binning options grid, the bin table
     * and the azimuth selector.
     */
    public OffsetBinInlineCrosslineNavigationWidget() {
        super(Orientation.Vertical, 0, null);
        try {
            LinearLayoutWidget panel = addVerticalPanel(0, "Navigation", 0);

            domainCombo.addItem("Inline");
            domainCombo.addItem("Crossline");
            domainCombo.setSelectedIndex(0);
            domainCombo.addItemListener(this);
            panel.addComponent(domainCombo, 0);

            panel.addComponent(selectionLabel, 0);
            selectionLabel.setPreferredSize(new Dimension(120, 12));

            // The fields are replaced by the buttons that addButton returns, and these are the
            // objects actionPerformed compares against.
            prevButton = panel.addButton("Previous", this, 0);
            nextButton = panel.addButton("Next", this, 0);

            panel.addSpacing(10);
            GridLayoutWidget binningPanel = addGrid(0, "Binning options", 0);
            binningPanel.addRow(0, new JLabel("Offset bin size (ft/m)"), binSizeField);
            binningPanel.addRow(1, new JLabel("Percent offset bin overlap"), overlapField);
            binningPanel.addRow(2, binButton, progressBar);
            binningPanel.addRow(3, new JLabel(""), autoBinCheckBox);
            binButton.addActionListener(this);
            // Automatic binning starts switched on, so every setLocation call rebins.
            autoBinCheckBox.setSelected(true);
            autoBinCheckBox.setToolTipText("Automatically perform offset binning when new inline/crossline selected");

            addComponent(new JScrollPane(binTable), 10);
            binTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Only one bin can be picked at a time; user picks arrive in valueChanged.
            binTable.getSelectionModel().addListSelectionListener(this);

            azimuthSelector = new AzimuthSelectorWidget();
            addComponent(azimuthSelector, 0);

            LayoutHelper.applyLayout(this, -2, null, true);
        } catch (Exception e){
            ErrorLogger.logException(e);
        }
    }

    /**
     * Reused buffer for trace indexes. It grows, to count plus 100, only when a bin holds more
     * entries than it can fit.
     */
    protected long[] traceIndexes = new long[200];
    /**
     * Copies a bin's trace indexes into the buffer and asks the project to load that many traces
     * into the gather; an empty bin returns before anything is loaded.
     */
    protected void loadBinValues(DataSet gather, OffsetBin bin) {
        try {
            if (bin.count < 1) return;
            if (traceIndexes.length < bin.count) traceIndexes = new long[bin.count + 100];
            for (int k = 0; k < bin.count; k++) traceIndexes[k] = bin.values.get(k);

            try {
                if (AppContext.getInstance().getMainFrame() != null) AppContext.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            } catch (Exception e) { e.printStackTrace(); }
            // Entries past bin.count may be left over from a larger earlier bin; the count is
            // passed alongside the buffer.
            RefractionProject.getInstance().loadTraces(gather, traceIndexes, bin.count, true);
            try {
                if (AppContext.getInstance().getMainFrame() != null) AppContext.getInstance().getMainFrame().setCursor(Cursor.getDefaultCursor());
            } catch (Exception e) { e.printStackTrace(); }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Clamps selectedRow to the crossline bins, so row 7 with 4 bins becomes row 3. With no bins
     * the clamp gives -1 and nothing is loaded.
     */
    public void sendCrosslineGather(DataSet gather, boolean notifyChanges) {
        try {
            selectedRow = Math.max(selectedRow, 0);
            selectedRow = Math.min(selectedRow, crosslineModel.bins.size() - 1);
            if (selectedRow < 0) return;
            loadBinValues(gather, crosslineModel.bins.get(selectedRow));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Uses the same clamping as sendCrosslineGather, but against the inline bins.
     */
    public void sendInlineGather(DataSet gather, boolean notifyChanges) {
        try {
            selectedRow = Math.max(selectedRow, 0);
            selectedRow = Math.min(selectedRow, inlineModel.bins.size() - 1);
            if (selectedRow < 0) return;
            loadBinValues(gather, inlineModel.bins.get(selectedRow));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    protected boolean updatingSelection = false;
    /**
     * Loads the selected bin of the current domain into the gather and announces it when force is
     * set. It then shows the possibly clamped row as selected in the table.
     */
    public void updateGather(DataSet gather, boolean force) {
        try {
            gather.setActive(false);
            if (domainCombo.getSelectedIndex() == 0) sendInlineGather(gather, force);
            else sendCrosslineGather(gather, force);
            if (force) broadcaster.notifyListeners(this, null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        try {
            // The flag makes valueChanged ignore this selection made by code, so it does not
            // broadcast a second time.
            updatingSelection = true;
            if (selectedRow >= 0) binTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        updatingSelection = false;
    }

    /**
     * Moves to a new inline and crossline and drops the old bins. It rebins only when automatic
     * binning is on or broadcast is true; otherwise the table shows empty models until Perform
     * binning is pressed.
     */
    public void setLocation(int inline, int crossline, boolean broadcast) {
        try {
            this.inlineValue = inline;
            this.crosslineValue = crossline;
            // Set before the table model is swapped, so that selection events raised by the swap
            // are ignored.
            updatingSelection = true;
            inlineModel.bins.clear();
            crosslineModel.bins.clear();
            if (autoBinCheckBox.isSelected() || broadcast) {
                performBinning();
            }
            if (domainCombo.getSelectedIndex() == 0) {
                this.selectionLabel.setText(Integer.toString(this.inlineValue));
                binTable.setModel(inlineModel);
            } else {
                this.selectionLabel.setText(Integer.toString(this.crosslineValue));
                binTable.setModel(crosslineModel);
            }
            // Cleared before notifying, and cleared again after the try in case something above
            // threw.
            updatingSelection = false;
            broadcaster.notifyListeners(this, null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        updatingSelection = false;
    }

    /**
     * Steps one bin back within the current domain, staying put on the first row or when there are
     * no bins. The Previous button, by contrast, moves the location itself.
     */
    public void moveToPrevious() {
        try {
            if (domainCombo.getSelectedIndex() == 0) {
                if (inlineModel.bins.size() < 1) return;
                if (selectedRow < 1) return;
                selectedRow--;
                binTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
                getBroadcaster().notifyListeners(this, null);
            } else {
                if (crosslineModel.bins.size() < 1) return;
                if (selectedRow < 1) return;
                selectedRow--;
                binTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
                getBroadcaster().notifyListeners(this, null);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Steps one bin forward, stopping at the last row of the current model.
     */
    public void moveToNext() {
        try {
            if (domainCombo.getSelectedIndex() == 0) {
                if (inlineModel.bins.size() < 1) return;
                if (selectedRow >= inlineModel.bins.size() - 1) return;
                selectedRow++;
                binTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
                getBroadcaster().notifyListeners(this, null);
            } else {
                if (crosslineModel.bins.size() < 1) return;
                if (selectedRow < crosslineModel.bins.size() - 1) {
                    selectedRow++;
                    binTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
                    getBroadcaster().notifyListeners(this, null);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Switching domain swaps the table model and the label without rebinning, because each run
     * fills both models. JComboBox reports both the deselected and the selected item, so this runs
     * for each of them.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            if (e.getSource() == domainCombo) {
                if (domainCombo.getSelectedIndex() == 0) {
                    selectionLabel.setText(Integer.toString(inlineValue));
                    binTable.setModel(inlineModel);
                } else {
                    selectionLabel.setText(Integer.toString(crosslineValue));
                    binTable.setModel(crosslineModel);
                }
                broadcaster.notifyListeners(this, null);
            }
        } catch (Exception e2) {
            ErrorLogger.logException(e2);
        }
    }

    /**
     * The Previous and Next buttons move the location by one inline or crossline, depending on the
     * domain. They pass broadcast as true so that binning runs even with automatic binning off;
     * for example, inline 120 in the Inline domain goes to 119 on Previous.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == binButton) performBinning();
            if (e.getSource() == prevButton) {
                if (domainCombo.getSelectedIndex() == 0) setLocation(inlineValue - 1, crosslineValue, true);
                else setLocation(inlineValue, crosslineValue - 1, true);
            } else if (e.getSource() == nextButton) {
                if (domainCombo.getSelectedIndex() == 0) setLocation(inlineValue + 1, crosslineValue, true);
                else setLocation(inlineValue, crosslineValue + 1, true);
            }
        } catch (Exception e2) {
            ErrorLogger.logException(e2);
        }
    }

    public void onChange(Object src, Object selection) {
        try {
            if (src != null) return;

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Handles only picks made by the user on the table: events from other sources, and events
     * raised while updatingSelection is set, are dropped.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        try {
            if (e.getSource() != binTable.getSelectionModel()) return;
            if (updatingSelection) return;
            // getSelectedRow gives -1 when the selection is cleared, and the send methods clamp
            // that back to row 0.
            selectedRow = binTable.getSelectedRow();
            broadcaster.notifyListeners(this, null);
        } catch (Exception e2) {
            ErrorLogger.logException(e2);
        }
    }
}
