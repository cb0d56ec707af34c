package com.BrasaLin.Windows.Java2D.Ensemble;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.NumberFormatter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Java2D_EnsembleHeaderDisplayWidget; displays trace header values as text rows.
 *
 * Implements a context menu where the user can select which header value a row displays.
 */
public class Java2D_EnsembleHeaderDisplayWidget extends JPanel implements ActionListener, MouseListener {


/**
     * Display mode of the header rows.
     */
    public enum DisplayMode {
        /** Text values */
        Text,

        /** Plot of values */
        Plot
    }

    protected DisplayMode mode = DisplayMode.Text;


    /**
     * smallFont draws the row names in the left margin, and labelFont draws the per-trace values.
     */
    protected static final Font smallFont = new Font("SansSerif", Font.PLAIN, 9);
    protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 12);
    protected static final Color oddRowColor = new Color(0, 0, 0);
    protected static final Color evenRowColor = new Color(0, 0, 0);
    protected static final Color foundColor = new Color(0, 0, 255);
    protected static final Color missingColor = new Color(255, 0, 0);
    protected static final Color backgroundColor = new Color(240, 240, 255);
    protected static final Color gridLineColor = new Color(200, 200, 200);
    protected static final Color highlightColor = new Color(44, 255, 44);


    /** Width of the left margin, column positions align with the plot area */
    public int leftMargin = 0;



    /** Height of one row, pixels */
    public int rowHeight = 24;

    /**
     * paintComponent recomputes this from the panel height, so a value from setRowCount lasts only
     * until the next paint.
     */
    protected int rowCount = 2;
    /**
     * With the defaults, 2 rows of 24 pixels give a height of 48.
     */
    public int getHeaderHeight() { return rowCount * rowHeight; }
    public int getRowCount() { return rowCount; }

    /** Set the number of rows shown */
    public void setRowCount(int count) {
        try {
            rowCount = Math.max(count, 0);
            // Clamped to 0..12, the label array length, because each row indexes traceLabels and
            // offsetLabels.
            rowCount = Math.min(rowCount, traceLabels.length);
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }

    protected Extent valueRange = new Extent();
    protected TraceHeader headerSetKey = null;
    protected DataSet dataSet = null;

    /**
     * Header group names shown in each display row.
     */
    protected String[] traceLabels = new String[12];

    /**
     * Header value names shown in each display row.
     */
    protected String[] offsetLabels = new String[12];

    protected ParamFile settings;



    /**
     * Data class to track locations of labels to prevent overlapping text.
     */
    protected class SpanTracker {
        /**
         * Holds at most 120 spans. Past that, add drops spans silently, so later labels are drawn
         * without being recorded.
         */
        protected int[] starts = new int[120];
        protected int[] ends = new int[120];
        protected int count=0;

        /** Clear the tracker */
        public void clear() {
            count=0;
        }

        /** Add a label span */
        public void add(int start, int end)  {
            if (count>=starts.length) return;
            starts[count]=start;;
            ends[count]=end;
            ++count;
        }

        /** Check for overlap; returns true if the span overlaps, else adds it */
        public boolean addIfFree(int start, int end) {
            try {
                for (int i=0; i<count; ++i) {
                    // Closed intervals: spans sharing an endpoint count as overlapping, so [0,10]
                    // and [10,20] collide.
                    if (start<=ends[i] && end>=starts[i]) return true;
                }
                add(start, end);
                return false;
            } catch (Exception ex) { ErrorLogger.log(ex); return true; }
        }
    }
    protected SpanTracker labelSpans = new SpanTracker();



    /**
     * Menu item for context menu
     */
    protected static class MenuItem extends JMenuItem {
        /**
         * Group and column name, used as the pair passed to headerSetKey.contains and indexOf.
         */
        public String traceLabel = "";
        public String offsetLabel = "";

        public MenuItem(String _traceLabel, String _offsetLabel) {
            traceLabel = _traceLabel;
            offsetLabel = _offsetLabel;
        }
    }


    protected JPopupMenu contextMenu = null;
    protected int selectedRow = 0;



    public Java2D_EnsembleHeaderDisplayWidget() {
        try {            
            addMouseListener(this);

            // set defaults
            for (int i=0; i<traceLabels.length; ++i) {
                traceLabels[i] = "Trace";
                offsetLabels[i] = "Offset";
            }
            // Rows 1 and 2 default to shot Easting and Northing, and every other row to
            // Trace/Offset.
            traceLabels[1] = "Shot";
            offsetLabels[1] = "Easting";
            traceLabels[2] = "Shot";
            offsetLabels[2] = "Northing";
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    /** Load header label settings */
    public void loadSettings(ParamFile theSettings) {
        try {
            settings = theSettings;
            
            for (int i=0; i<traceLabels.length; ++i) {
                // Keys are per row index, and missing keys fall back to "Trace" and "Offset".
                traceLabels[i] = settings.getString( ColumnNames.getTraceLabelKey(i), "Trace");
                offsetLabels[i] = settings.getString(ColumnNames.getOffsetLabelKey(i), "Offset");
            }
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    /** Set label and update settings */
    public void setLabels(int row, String traceLabel, String offsetLabel) {
        try {
            // Row must be 0..11. An out-of-range row throws before settings are touched and is
            // only logged.
            traceLabels[row] = traceLabel;
            offsetLabels[row] = offsetLabel;

            if (settings!=null) {
                settings.setString(ColumnNames.getTraceLabelKey(row), traceLabel);
                settings.setString(ColumnNames.getOffsetLabelKey(row), offsetLabel);
            }
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    /** Selected a header label from the context menu */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (!(e.getSource() instanceof MenuItem)) return;
            final MenuItem source = (MenuItem) e.getSource();
            // selectedRow was set from the click position when the menu was shown.
            traceLabels[selectedRow] = source.traceLabel;
            offsetLabels[selectedRow] = source.offsetLabel;

            if (settings!=null) {
                // A settings failure is caught here so the repaint below still runs.
                try {
                    settings.setString(ColumnNames.getTraceLabelKey(selectedRow), source.traceLabel);
                    settings.setString(ColumnNames.getOffsetLabelKey(selectedRow), source.offsetLabel);
                } catch (Exception ex) { ex.printStackTrace(); }
            }

            repaint();
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /** Set the data set whose trace headers are displayed */
    public void setDataSet(DataSet dataSet) {
        try {
            this.dataSet = dataSet;

            // If the data set is not matching what we plotted last,
            // refresh the header key and rebuild the context menu
            if (this.dataSet!=null) {
                // The first data set creates a key, and later ones replace it only when their
                // header layout differs. Clearing contextMenu forces it to be rebuilt with the new
                // column names. A null data set keeps the old key.
                if (headerSetKey==null) {
                    headerSetKey = this.dataSet.getHeaderSet().createKey();
                    contextMenu=null;
                }
                if (dataSet.getHeaderSet().matches(headerSetKey)==false) {
                    headerSetKey = this.dataSet.getHeaderSet().createKey();
                    contextMenu=null;
                }
            }
            
            repaint();
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }



    /**
     * paintComponent
     * Draw the header rows and the trace header values.
     */
    @Override
    public void paintComponent(Graphics g0) {
        try {
            final Graphics2D g = (Graphics2D) g0;
            final Dimension size = getSize();
            g.setColor(backgroundColor);
            g.fillRect(0,0,size.width, size.height);

            g.setColor(gridLineColor);
            g.drawLine(leftMargin, 0, leftMargin, size.height);

            if (dataSet==null) return;

            // The header set can change after setDataSet, so it is re-checked on every paint.
            if (dataSet.getHeaderSet().matches(headerSetKey)==false) {
                headerSetKey = dataSet.getHeaderSet().createKey();
                contextMenu=null;
            }

            // -------------------------------- Highlight traces at the selected shot and receiver
            if (dataSet.getHeaderSet().contains("Trace", "ShotID")
                && dataSet.getHeaderSet().contains("Trace", "ReceiverID")) {
                // Column indices are looked up once, outside the per-trace loop.
                final int shotCol = dataSet.getHeaderSet().indexOf("Trace", "ShotID");
                final int receiverCol = dataSet.getHeaderSet().indexOf("Trace", "ReceiverID");

                for (int i=0; i<dataSet.getTraceCount(); ++i) {
                    final Trace trace = dataSet.getTrace(i);
                    final int receiver = trace.getHeaderValues().getInt(receiverCol);
                    final int shot = trace.getHeaderValues().getInt(shotCol);
                    final int x = trace.display.x + leftMargin;
                    // A trace is highlighted only when both its receiver and shot IDs match the
                    // globally selected ones. The strip spans 9 pixels, from x-4 to x+4.
                    final boolean cross = (receiver == Broadcaster.getSelectedReceiverId()
                            && (shot == Broadcaster.getSelectedShotId()));
                    if (cross && trace.display.visible && x>=0 && x<size.width) {
                        g.setColor(highlightColor);
                        g.fillRect(x-4, 0, 9, size.height);
                    }
                }
            }

            // ----------------------------------   Paint text for the header values of each trace

            rowCount = size.height / rowHeight;
            // Only whole rows count. A height of 60 with 24-pixel rows gives 2 rows, and at most
            // 12 are shown.
            rowCount = Math.min(rowCount, traceLabels.length);
            for (int row=0; row<rowCount; ++row) {

                // Row 1 with 24-pixel rows ends at y=48, and text sits 2 pixels above that.
                final int rowBottom = row * rowHeight + rowHeight;
                if (row%2==0) g.setColor(evenRowColor);
                else g.setColor(oddRowColor);

                // Check label spacing
                labelSpans.clear();
                // Reserves everything left of the margin so values never overwrite the row names.
                labelSpans.add (-99999, leftMargin);


                // Is the label valid?
                int textBaseline = rowBottom-2;
                boolean exists = false;
                if (headerSetKey.contains(traceLabels[row], offsetLabels[row]) ) {
                    exists = true;

                    // Determine the value range used to format the labels
                    double range = 100;
                    // Falls back to a range of 100 when no values are found. Otherwise the extent
                    // is widened by expand(5.0) and floored at 1.1, so the formatter never gets a
                    // zero range.
                    if (EnsembleUtil.findValueRange(valueRange, dataSet, traceLabels[row], offsetLabels[row])) {
                        valueRange.expand(5.0);
                        range = Math.max(valueRange.getRange(), 1.1);
                    }


                    // Yes, display trace label texts
                    g.setFont(labelFont);
                    final int headerColumn = headerSetKey.indexOf(traceLabels[row], offsetLabels[row]);
                    for (int traceNumber=0; traceNumber<dataSet.getTraceCount(); traceNumber++) {
                        final Trace trace = dataSet.getTrace(traceNumber);
                        final int x = trace.display.x + leftMargin;
                        if (trace.display.visible && x>=0 && x<size.width) {
                            // Create label for display
                            final String labelText = NumberFormatter.format(trace.getHeaderValues().getDouble(headerColumn), range, true);

                            // Skip drawing text if it is close to other text
                            final int textWidth = g.getFontMetrics().stringWidth(labelText);
                            final int textStartX = x - textWidth/2;

                            // Labels get 10 pixels of padding on each side. Earlier traces win,
                            // and a label touching an earlier one is skipped.
                            if (labelSpans.addIfFree(textStartX-10, textStartX+textWidth+10)) continue;

                            // Draw the label.
                            g.drawString(labelText, textStartX, textBaseline);
                        }
                    }
                }


                // Label the row
                if (exists) g.setColor(foundColor);
                else g.setColor(missingColor);
                g.setFont(smallFont);
                // The group name sits 10 pixels above the header name in the margin.
                g.drawString(traceLabels[row], 2, textBaseline-10);
                g.drawString(offsetLabels[row], 2, textBaseline);

                // Also draw a grid line at the bottom of the row
                g.setColor(gridLineColor);
                g.drawLine(0, rowBottom, size.width, rowBottom);
            } // Next header row to display

        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    /**
     * Mouse presses open the menu, so clicks need no handling.
     */
    @Override
    public void mouseClicked(MouseEvent e) {

    }

    /** unused method */
    @Override
    public void mouseEntered(MouseEvent e) { }

    /** unused method */
    @Override
    public void mouseExited(MouseEvent e) { }



    /**
     * Show a pop-up context menu to select list of header values.
     */
    protected void showContextMenu(MouseEvent e) {
        // The row comes from the click height: y=50 with 24-pixel rows selects row 2.
        try {
            if (dataSet==null) return;
            if (headerSetKey==null) return;

            // Built lazily and cached until a header-set change clears it.
            if (contextMenu==null) {
                contextMenu = new JPopupMenu();

                for (String groupName : headerSetKey.getGroupNames()) {
                    final JMenu group = new JMenu(groupName);
                    contextMenu.add(group);

                    // Every group gets both submenus, even when no column uses the prefix.
                    final JMenu dta = new JMenu("Delay time data");
                    group.add(dta);

                    final JMenu statics = new JMenu("Statics");
                    group.add(statics);

                    for (String headerName : headerSetKey.getColumnNames(groupName)) { // Basic trace header names: Offset, TimeBreak, etc
                        final MenuItem item = new MenuItem(groupName, headerName);
                        item.setText(headerName);
                        item.addActionListener(this);

                        if (headerName.startsWith("DTA_")) dta.add(item);
                        else if (headerName.startsWith("STATICS_")) statics.add(item);
                        else group.add(item);
                    }
                }
            }

            // Show menu
            selectedRow = e.getY()/rowHeight;
            contextMenu.show(e.getComponent(), e.getX(), e.getY());
            contextMenu.setVisible(true);
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    /**
     * Show the context menu when the mouse is pressed.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        try {
            // Any mouse button press opens the menu.
            showContextMenu(e);
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    /** Unused method */
    @Override
    public void mouseReleased(MouseEvent e) { }

}
