/*
 * Analyses one trace at a time with a short-window Fourier widget, picked by clicking a map of the
 * volume's traces. The left card panel holds the window, taper and checkbox controls, a column
 * selector that colours trace points plotted at CdpX/CdpY, and the processing sequence. A click
 * fills rawBuffer with the trace under the last tracked pointer position, by inline and crossline
 * in 3D or by nearest CDP otherwise. updateAnalysis then copies and processes it, reads the
 * parameters into the Fourier widget and hands it the result, and the map is redrawn to outline
 * the current trace. Parameter edits and sequence changes re-run the analysis on the trace already
 * loaded.
 */
package com.BrasaLin.Windows.Volume.Stack;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.Windows.Java2D.Geometry.EnsembleCdpOverlay;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Signal.ShortWindowFourierAnalysisWidget;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.project2.Survey;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class VolumeStack_SingleTraceAnalysisWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, ActionListener, ItemListener {

    protected Survey volume;

    protected BitmapCardWidget basemapCard = new BitmapCardWidget();

    protected Sequence_MainWidget sequenceWidget;

    protected ShortWindowFourierAnalysisWidget fourierWidget;

    protected EnsembleSource sequenceContext;

    /**
     * Hosts the trace map; its colour widget is made visible in createParameterPanel.
     */
    protected Java2D_SimpleComposite composite = new Java2D_SimpleComposite(true);

    protected JLabel infoLabel = new JLabel(" ");

    protected ClickConsumer clickHandler = new ClickConsumer(1);
    protected MouseMoveHandler moveHandler = new MouseMoveHandler();

    /**
     * Read by updateAnalysis: the window field goes to rangeMax, the taper field to rangeMin and
     * the checkbox to logScale.
     */
    protected JCheckBox taperCheckBox = new JCheckBox("Apply taper");
    protected JTextField windowField = new JTextField("64");
    protected JTextField taperField = new JTextField("8");

    protected ComboStringListWrapper columnCombo;

    protected JButton reloadColumnsButton;
    protected JButton reloadMapButton;

    /**
     * Outlines the currently analysed trace on the map; redrawDisplay re-points it at
     * displayBuffer each time.
     */
    public EnsembleCdpOverlay cdpOverlay = new EnsembleCdpOverlay();

    /**
     * rawBuffer is filled from the volume, workingBuffer is the copy the sequence processes, and
     * displayBuffer is the processed result shown and outlined.
     */
    public DataSet rawBuffer = new DataSet();
    public DataSet workingBuffer = new DataSet();
    public DataSet displayBuffer = new DataSet();

    public VolumeStack_SingleTraceAnalysisWidget(Survey loadedVolume) {

        super(JSplitPane.HORIZONTAL_SPLIT);

        try {

            volume = loadedVolume;

            this.setLeftComponent(createSequencePanel());
            // The left panel must come first, since it creates columnCombo, which loadColumns
            // fills.
            this.setRightComponent(createFourierPanel());

            moveHandler.addListener(this);
            clickHandler.addListener(this);

            updateComposite();

            // Fills the column list and draws the initial map; no trace is loaded until a click.
            loadColumns();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    protected JComponent createFourierPanel() {

        try {

            JTabbedPane container = new JTabbedPane();

            fourierWidget = new ShortWindowFourierAnalysisWidget();
            container.addTab("SWFT", fourierWidget);

            return container;

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return null;

    }

    /**
     * The text fields fire actionPerformed when ENTER is pressed, which is how new parameters take
     * effect. The map composite is added after the layout is applied, below the controls.
     */
    protected JComponent createParameterPanel() {

        try {

            LinearLayoutWidget container = LinearLayoutWidget.create(0, null);

            int row = 0;

            GridLayoutWidget parameterGrid = container.addGrid(0, "SWFT parameters - press ENTER to apply", 0);

            parameterGrid.addRow(row++, new JLabel("Window length (ms)"), windowField);
            parameterGrid.addRow(row++, new JLabel("Taper length (ms)"), taperField);
            parameterGrid.addRow(row++, new JLabel(" "), taperCheckBox);

            taperField.addActionListener(this);
            windowField.addActionListener(this);
            taperCheckBox.addActionListener(this);

            columnCombo = new ComboStringListWrapper();
            columnCombo.getBroadcaster().addListener(this);

            container.addVerticalPanel(0, "Select column color ", 0).addComponent(columnCombo, 10);

            LinearLayoutWidget buttonRow = container.addVerticalPanel(0, null, 0);

            // Both buttons report to actionPerformed, which matches them by identity.
            reloadColumnsButton = buttonRow.addButton("Reload list of columns", this, 10);
            reloadMapButton = buttonRow.addButton("Reload map plot", this, 10);

            LayoutHelper.applyLayout(container, -2, null, true);

            container.addComponent(composite, 10);

            composite.setColorWidgetVisible(true);

            return container;

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return null;

    }

    protected JComponent createSequencePanel() {

        try {

            sequenceWidget = new Sequence_MainWidget("VolumeSingleTrace", EnsembleSource.RunMode.Interactive);
            sequenceContext = sequenceWidget.getSequence();

            sequenceContext.addListener(this);

            basemapCard.addCard(ToolbarIcon.Basemap, createParameterPanel(), "Basemap");
            basemapCard.addCard(ToolbarIcon.Sequence, sequenceWidget, "Ensemble processing sequence");

            basemapCard.setPreferredSize(new Dimension(300, 500));

            return basemapCard;

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return null;

    }

    protected void loadColumns() {

        try {

            // Column names come from the volume's trace table; changing the selection redraws the
            // map coloured by that column.
            ArrayList list = volume.getTraces().getColumnNames();
            columnCombo.setItems(list);

            redrawDisplay();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public void itemStateChanged(ItemEvent event) {
    }

    protected void updateComposite() {

        try {

            Java2D_Widget targetWidget = composite.getWidget();

            targetWidget.clearEventHandlers();

            targetWidget.addEventHandler(moveHandler);
            targetWidget.addEventHandler(clickHandler);

            targetWidget.updateDrag();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Rebuilds the map from scratch: the grid (3D only), then a new point layer of every trace
     * coloured by the selected column, then the current trace's outline. Event handlers are
     * cleared here and restored by updateComposite at the end.
     */
    protected void redrawDisplay() {

        try {

            Java2D_Widget targetWidget = composite.getWidget();

            targetWidget.clearElements();
            targetWidget.clearEventHandlers();

            if (volume.is3D())
                targetWidget.addElement(volume.getGrid(), -9999);

            String columnName = columnCombo.getSelectedString();

            PointLayer targetLayer = new PointLayer();

            targetLayer.markerShape = MarkerShape.FilledOval;
            targetLayer.markerSize = 3;
            targetLayer.filled = true;

            targetLayer.setTable(volume.getTraces());

            targetLayer.setValueFieldName(columnName);

            targetLayer.setXFieldName("CdpX");
            targetLayer.setYFieldName("CdpY");

            targetWidget.addElement(targetLayer, -9999);

            // updateAnalysis replaces displayBuffer with a new object, so the overlay is
            // re-pointed on every redraw.
            cdpOverlay.ensemble = displayBuffer;
            cdpOverlay.showAll = true;

            targetWidget.addElement(cdpOverlay, -9999);

            targetWidget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);

            targetWidget.resetView();
            targetWidget.repaint();

            updateComposite();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    protected void selectTrace(int inline, int crossline) {

        try {

            // Analysis runs before the redraw so the map outlines the freshly processed trace.
            volume.fillByInlineAndCrossline(rawBuffer, inline, crossline, true);

            updateAnalysis(true);

            redrawDisplay();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    protected void selectCdp(int index) {

        try {

            volume.fillCdp(rawBuffer, index, true);

            updateAnalysis(true);

            redrawDisplay();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Re-reads the parameter fields on every call, so edited values apply to the trace already
     * loaded; raw data is copied first so processing never alters it.
     */
    protected void updateAnalysis(boolean fullRefresh) {

        try {

            rawBuffer.copyTo(workingBuffer);

            displayBuffer = sequenceContext.process(workingBuffer);

            fourierWidget.rangeMax = (float) NumberParser.parseDouble(windowField, 64.0, 16.0, 2000.0);
            fourierWidget.rangeMin = (float) NumberParser.parseDouble(taperField, 8.0, 8.0, 2000.0);

            fourierWidget.logScale = taperCheckBox.isSelected();

            fourierWidget.setDataSource(displayBuffer);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Column changes only redraw the map, clicks load a new trace, and sequence events re-run the
     * analysis when the sequence state is modified; pointer moves alone do nothing.
     */
    public void onChange(Object source, Object arg) {

        try {

            if (source == columnCombo) {

                redrawDisplay();

                return;
            }

            if (source == clickHandler) {

                // The trace is picked at the last pointer position tracked by the move handler
                if (volume.is3D()) {

                    // Converts the last pointer position to the grid's inline and crossline for
                    // selectTrace.
                    int inline = volume.getGrid().xyToInline(moveHandler.worldX, moveHandler.worldY);
                    int crossline = volume.getGrid().xyToCrossline(moveHandler.worldX, moveHandler.worldY);

                    String text = String.format("Inline: %d  Crossline: %d", inline, crossline);

                    selectTrace(inline, crossline);

                    infoLabel.setText(text);

                } else {

                    // Without a 3D grid, the trace nearest the pointer position is chosen by CDP.
                    int cdp = volume.findNearestCdp(moveHandler.worldX, moveHandler.worldY);

                    String text = String.format("CDP: %d", cdp);

                    selectCdp(cdp);

                    infoLabel.setText(text);

                }

            }

            if (source == moveHandler) {

            }

            if (source != sequenceContext)
                return;

            // Uses no full refresh, unlike clicks and parameter edits.
            if (sequenceContext.state.modified)
                updateAnalysis(false);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Any parameter control re-runs the analysis, and the two buttons reload the column list or
     * redraw the map; sources are matched by identity.
     */
    @Override
    public void actionPerformed(ActionEvent event) {

        try {

            if (event.getSource() == taperCheckBox ||
                    event.getSource() == windowField ||
                    event.getSource() == taperField) {

                updateAnalysis(true);

                return;
            }

            if (event.getSource() == reloadColumnsButton) {

                this.loadColumns();

                return;
            }

            if (event.getSource() == reloadMapButton) {

                this.redrawDisplay();

                return;
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

}
