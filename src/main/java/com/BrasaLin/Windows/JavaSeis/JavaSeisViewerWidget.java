/*
 * Shows the structure of a JavaSeis data set chosen through a file chooser, inside a tabbed Swing
 * panel. When the file widget reports a change through onChange, loadFileInfo opens the data set
 * with Seisio. It fills tables for the grid and data definition, the per-axis properties and the
 * trace properties, and refills three combo boxes from the frame, volume and hypercube axes.
 * updateVolumeTable then reads the chosen frame through a JavaSeisFrameReader into the right-hand
 * table, and later combo selections reload only that frame. The shared updating flag mutes combo
 * events while loadFileInfo refills them, so loadFileInfo must run before updateVolumeTable, and
 * every method catches and logs its own exceptions.
 */
package com.BrasaLin.Windows.JavaSeis;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Readers.JavaSeis.JavaSeisFrameReader;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.javaseis.grid.GridDefinition;
import org.javaseis.io.Seisio;
import org.javaseis.properties.AxisDefinition;
import org.javaseis.properties.DataDefinition;
import org.javaseis.properties.PropertyDescription;

/**
 * Serves as its own listener in three roles: change listener for the file widget, item listener
 * for the three combos, and window descriptor through the getters below.
 */
public class JavaSeisViewerWidget extends JTabbedPane implements 
    ActionBroadcaster.ChangeListener2, WidgetDescriptor, ItemListener {
    
    /**
     * Created in buildFileTab with this widget passed in as its listener; both load methods read
     * its path, so it must exist before either of them runs.
     */
    protected FileWidget fileWidget;

    /**
     * traceTable, gridTable and axisTable sit in the left-hand tabs and volumeTable sits on the
     * right; each gets a fresh model on every load rather than being edited in place.
     */
    protected JTable traceTable = new JTable();
    protected JTable gridTable = new JTable();
    protected JTable axisTable = new JTable();
    protected JTable volumeTable = new JTable();
    
    /**
     * The placeholder text is replaced by the axis label after a load, or by "Not valid!" when the
     * data set has too few dimensions for that axis.
     */
    protected JLabel hypercubeLabel = new JLabel("HC", SwingConstants.RIGHT);
    protected JLabel volumeLabel = new JLabel("HC", SwingConstants.RIGHT);
    protected JLabel frameLabel = new JLabel("HC", SwingConstants.RIGHT);

    /**
     * Index i in each combo is the i-th sample of its axis, and updateVolumeTable passes these
     * indices straight to readFrame.
     */
    protected JComboBox<String> hypercubeCombo = new JComboBox<String>();
    protected JComboBox<String> volumeCombo = new JComboBox<String>();
    protected JComboBox<String> frameCombo = new JComboBox<String>();
    
    /**
     * Kept for the whole life of the widget and reopened on every frame read.
     */
    protected JavaSeisFrameReader volumeLoader = new JavaSeisFrameReader();
    
    /**
     * These four getters describe the widget to the hosting application: a fully qualified class
     * name, tab and menu titles, and whether it can be closed.
     */
    @Override
    public String getClassName() { return "com.BrasaLin.Windows.JavaSeis.JavaSeisViewerWidget"; }
    @Override
    public String getTitle() { return "JavaSeis"; }
    @Override
    public String getMenuTitle() { return "JavaSeis"; }
    @Override
    public boolean isClosable() { return true; }
    
    /**
     * Only the file selection tab is built here; if building it throws, buildFileTab logs the
     * error and returns null, which is then added as the tab.
     */
    public JavaSeisViewerWidget() {
        try {            
            addTab("File selection", buildFileTab());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * The left side stacks the path chooser above tabs for the grid and trace properties, and the
     * right side holds the axis selectors and the frame table.
     */
    protected JComponent buildFileTab() {
        try {            
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            LinearLayoutWidget leftPanel = LinearLayoutWidget.create(0, null);
            split.setLeftComponent(leftPanel);
            
            fileWidget = new FileWidget(true, false, 0, "Select JavaSeis path", this);
            leftPanel.addComponent(fileWidget, 0);
            
            JTabbedPane leftTabs = new JTabbedPane();
            leftPanel.addComponent(leftTabs, 10);
            
            leftTabs.addTab("Grid, data definition", buildGridPanel());
            leftTabs.addTab("Trace properties", new JScrollPane(traceTable));
            
            JComponent rightPanel = buildAxisPanel();
            split.setRightComponent(rightPanel);
            
            return split;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }
    
    /**
     * The listeners are attached while updating is still true, so selection changes fire events
     * but do nothing until a load clears the flag.
     */
    protected JComponent buildAxisPanel() {
        try {
            LinearLayoutWidget rightPanel = LinearLayoutWidget.create(5, null);
            LinearLayoutWidget topPanel = rightPanel.addVerticalPanel(3, null, 0);

            LinearLayoutWidget hypercubePanel = topPanel.addVerticalPanel(3, "Hypercube", 10);
            hypercubePanel.addComponent(hypercubeLabel, 0);
            hypercubePanel.addComponent(hypercubeCombo, 4);

            LinearLayoutWidget volumePanel = topPanel.addVerticalPanel(3, "Volume", 10);
            volumePanel.addComponent(volumeLabel, 0);
            volumePanel.addComponent(volumeCombo, 4);

            LinearLayoutWidget framePanel = topPanel.addVerticalPanel(3, "Frame", 10);
            framePanel.addComponent(frameLabel, 0);
            framePanel.addComponent(frameCombo, 4);

            hypercubeCombo.addItemListener(this);
            volumeCombo.addItemListener(this);
            frameCombo.addItemListener(this);

            rightPanel.addComponent(new JScrollPane(volumeTable), 10);

            return rightPanel;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }
    
    /**
     * Places the grid and data definition table above the per-axis table.
     */
    protected JComponent buildGridPanel() {
        try {
            LinearLayoutWidget layout = LinearLayoutWidget.create(5, null);
            layout.addComponent(new JScrollPane(gridTable), 10);
            layout.addComponent(new JScrollPane(axisTable), 10);
            return layout;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Rebuilds every metadata view from the path in fileWidget. When the path is not a JavaSeis
     * data set it returns after clearing only the grid table, so the axis table, trace table and
     * combos keep whatever the previous load left in them.
     */
    protected void loadFileInfo() {
        try {
            clearGridTable();
            if (!Seisio.isJavaSeis(fileWidget.getPath())) return;
            
            Seisio j = new Seisio(fileWidget.getPath());
            j.open("r");
            GridDefinition g = j.getGridDefinition();
            DataDefinition d = j.getDataDefinition();
            
            // n sizes the axis table and decides which combos can be used; it is cast to int for
            // array sizing and loop bounds.
            long n = g.getNumDimensions();
            DataTable outTable = new MemoryDataTable();
            int varColumn = outTable.addColumn("Variable", DataType.Text);
            int valueColumn = outTable.addColumn("Value", DataType.Text);
            int row;
            
            // The volumes-per-hypercube row is added only when the data set has at least four
            // dimensions.
            if (n >= 4) {
                row = outTable.addRow();
                outTable.setValue(row, varColumn, "NumVolumesPerHypercube");
                outTable.setValue(row, valueColumn, Long.toString(g.getNumVolumesPerHypercube()));
            }
            
            row = outTable.addRow();
            outTable.setValue(row, varColumn, "NumFramesPerVolume");
            outTable.setValue(row, valueColumn, Long.toString(g.getNumFramesPerVolume()));

            row = outTable.addRow();
            outTable.setValue(row, varColumn, "NumTracesPerFrame");
            outTable.setValue(row, valueColumn, Long.toString(g.getNumTracesPerFrame()));

            row = outTable.addRow();
            outTable.setValue(row, varColumn, "NumSamplesPerTrace");
            outTable.setValue(row, valueColumn, Long.toString(g.getNumSamplesPerTrace()));

            row = outTable.addRow();
            outTable.setValue(row, varColumn, "NumDimensions");
            outTable.setValue(row, valueColumn, Long.toString(g.getNumDimensions()));
            
            row = outTable.addRow();
            outTable.setValue(row, varColumn, "ByteOrder");
            outTable.setValue(row, valueColumn, d.getByteOrderString());

            row = outTable.addRow();
            outTable.setValue(row, varColumn, "DataType");
            outTable.setValue(row, valueColumn, d.getDataTypeString());

            row = outTable.addRow();
            outTable.setValue(row, varColumn, "TraceFormat");
            outTable.setValue(row, valueColumn, d.getTraceFormatString());
            
            gridTable.setModel(new EditableHeaderTableModel(outTable));

            // Gives one column per dimension, named Axis 0 to Axis n-1, and one row per axis
            // property; a five-dimensional set yields six columns once Variable is counted.
            DataTable outTable2 = new MemoryDataTable();
            int propColumn = outTable2.addColumn("Variable", DataType.Text);
            int [] valColumn = new int[(int)n];
            for (int i=0; i<(int)n; ++i) {
                valColumn[i] = outTable2.addColumn("Axis " + Integer.toString(i), DataType.Text);
            }
            
            row = outTable2.addRow();
            outTable2.setValue(row, propColumn, "AxisDomain");
            for (int i=0; i<(int)n; ++i) {
                outTable2.setValue(row, valColumn[i], g.getAxisDomainString(i));
            }
            
            row = outTable2.addRow();
            outTable2.setValue(row, propColumn, "AxisLabel");
            for (int i=0; i<(int)n; ++i) {
                outTable2.setValue(row, valColumn[i], g.getAxisLabelString(i));
            }

            row = outTable2.addRow();
            outTable2.setValue(row, propColumn, "AxisUnits");
            for (int i=0; i<(int)n; ++i) {
                outTable2.setValue(row, valColumn[i], g.getAxisUnitsString(i));
            }

            row = outTable2.addRow();
            outTable2.setValue(row, propColumn, "AxisLength");
            for (int i=0; i<(int)n; ++i) {
                outTable2.setValue(row, valColumn[i], Long.toString(g.getAxisLength(i)));
            }

            row = outTable2.addRow();
            outTable2.setValue(row, propColumn, "LogicalDelta");
            for (int i=0; i<(int)n; ++i) {
                outTable2.setValue(row, valColumn[i], Long.toString(g.getAxisLogicalDelta(i)));
            }

            row = outTable2.addRow();
            outTable2.setValue(row, propColumn, "LogicalOrigin");
            for (int i=0; i<(int)n; ++i) {
                outTable2.setValue(row, valColumn[i], Long.toString(g.getAxisLogicalOrigin(i)));
            }

            row = outTable2.addRow();
            outTable2.setValue(row, propColumn, "PhysicalDelta");
            for (int i=0; i<(int)n; ++i) {
                outTable2.setValue(row, valColumn[i], Double.toString(g.getAxisPhysicalDelta(i)));
            }
            
            row = outTable2.addRow();
            outTable2.setValue(row, propColumn, "PhysicalOrigin");
            for (int i=0; i<(int)n; ++i) {
                outTable2.setValue(row, valColumn[i], Double.toString(g.getAxisPhysicalOrigin(i)));
            }

            axisTable.setModel(new EditableHeaderTableModel(outTable2));
            
            // suppress combo events while the combos are refilled
            updating = true;
            // removeAllItems and the first addItem both change the selection, which would
            // otherwise call updateVolumeTable in the middle of the refill.
            hypercubeCombo.removeAllItems();
            volumeCombo.removeAllItems();
            frameCombo.removeAllItems();
            
            // Axis 4 feeds the hypercube combo, axis 3 the volume combo and axis 2 the frame
            // combo. Each combo needs n to be greater than its axis index; otherwise it is
            // disabled and left empty.
            if (n < 5) {
                hypercubeLabel.setText("Not valid!");
                hypercubeCombo.setEnabled(false);
            } else {
                AxisDefinition axis = g.getAxis(4);
                for (long i=0; i<axis.getLength(); ++i) {
                    // Each entry shows the logical index and the physical value of sample i. For
                    // example, logical origin 1 with delta 2, physical origin 0.0 with delta 12.5,
                    // and i = 3 give "7 (37.50)".
                    long logicalValue = axis.getLogicalOrigin() + i*axis.getLogicalDelta();
                    double physicalValue = axis.getPhysicalOrigin() + i*axis.getPhysicalDelta();
                    String physicalString = String.format("%d (%.2f)", (int)logicalValue, (float)physicalValue);
                    hypercubeCombo.addItem(physicalString);
                }
                // Every reload starts at the first sample, so a newly chosen file opens on index 0
                // of each axis.
                hypercubeCombo.setSelectedIndex(0);
                hypercubeLabel.setText(g.getAxisLabelString(4));
                hypercubeCombo.setEnabled(true);
            }
            
            if (n < 4) {
                volumeLabel.setText("Not valid!");
                volumeCombo.setEnabled(false);
            } else {
                AxisDefinition axis = g.getAxis(3);
                for (long i=0; i<axis.getLength(); ++i) {
                    long logicalValue = axis.getLogicalOrigin() + i*axis.getLogicalDelta();
                    double physicalValue = axis.getPhysicalOrigin() + i*axis.getPhysicalDelta();
                    String physicalString = String.format("%d (%.2f)", (int)logicalValue, (float)physicalValue);
                    volumeCombo.addItem(physicalString);
                }
                volumeCombo.setSelectedIndex(0);
                volumeLabel.setText(g.getAxisLabelString(3));
                volumeCombo.setEnabled(true);
            }
            
            if (n < 3) {
                frameLabel.setText("Not valid!");
                frameCombo.setEnabled(false);
            } else {
                AxisDefinition axis = g.getAxis(2);
                for (long i=0; i<axis.getLength(); ++i) {
                    long logicalValue = axis.getLogicalOrigin() + i*axis.getLogicalDelta();
                    double physicalValue = axis.getPhysicalOrigin() + i*axis.getPhysicalDelta();
                    String physicalString = String.format("%d (%.2f)", (int)logicalValue, (float)physicalValue);
                    frameCombo.addItem(physicalString);
                }
                frameCombo.setSelectedIndex(0);
                frameLabel.setText(g.getAxisLabelString(2));
                frameCombo.setEnabled(true);
            }
            // Events become live again only after all three combos are refilled; onChange then
            // loads the first frame with an explicit call.
            updating = false;
            
            PropertyDescription [] props = j.getTraceProperties().getTraceProperties();
            
            DataTable outTable3 = new MemoryDataTable();
            int countColumn = outTable3.addColumn("Count", DataType.Text);
            int descriptionColumn = outTable3.addColumn("Description", DataType.Text);
            int formatColumn = outTable3.addColumn("Format", DataType.Text);
            int labelColumn = outTable3.addColumn("Label", DataType.Text);
            int offsetColumn = outTable3.addColumn("Offset", DataType.Text);
            
            // Adds one row per trace property, in the order the data set returns them.
            for (int i=0; i<props.length; ++i) {
                int r = outTable3.addRow();
                outTable3.setValue(r, countColumn, props[i].getCount());
                outTable3.setValue(r, descriptionColumn, props[i].getDescription());
                outTable3.setValue(r, formatColumn, props[i].getFormatString());
                outTable3.setValue(r, labelColumn, props[i].getLabel());
                outTable3.setValue(r, offsetColumn, props[i].getOffset());
            }
            traceTable.setModel(new EditableHeaderTableModel(outTable3));
            
            // Closed only after the trace properties are read, because they come from the same
            // open Seisio instance.
            j.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Blanks the frame table first, so a failed open or a data set that is not five-dimensional
     * leaves it empty rather than still showing the previous frame.
     */
    protected void updateVolumeTable() {
        try {
            volumeTable.setModel(new DefaultTableModel());
            volumeLoader.open(fileWidget.getPath());
            if (!volumeLoader.isOpen()) return;
            
            // only five-dimensional data sets are shown
            if (volumeLoader.getNumDimensions() != 5) return;
            
            // These indices hold whatever selection the combos have, which is 0 on each axis right
            // after loadFileInfo.
            int hcNum = hypercubeCombo.getSelectedIndex();
            int volNum = volumeCombo.getSelectedIndex();
            int frameNum = frameCombo.getSelectedIndex();
            
            volumeLoader.readFrame(hcNum, volNum, frameNum);
            volumeTable.setModel(new EditableHeaderTableModel(volumeLoader.getFrameTable()));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Starts true so that combo events are ignored until the first path passes the isJavaSeis
     * check and loadFileInfo finishes refilling the combos.
     */
    protected boolean updating = true;
    @Override
    public void itemStateChanged(ItemEvent ev) {
        try {
            if (updating) return;
            updateVolumeTable();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * An empty DefaultTableModel drops both the rows and the columns of the grid table.
     */
    protected void clearGridTable() {
        try {
            gridTable.setModel(new DefaultTableModel());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Ignores changes from any other source. The order matters: loadFileInfo refills the combos
     * with events muted, so the second call is the one that reads the first frame.
     */
    public void onChange(Object source, Object value) {
        try {
            if (source != fileWidget) return;
            loadFileInfo();
            updateVolumeTable();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
