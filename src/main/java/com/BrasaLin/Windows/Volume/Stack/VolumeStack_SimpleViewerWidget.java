/*
 * Shows one or two stacked ensemble plots of a loaded volume beside a card panel of controls, with
 * each plot's traces re-run through a shared processing sequence and marked with picks from an
 * interpolated overlay. In a 3D volume each plot has its own selector, and a change there reloads
 * that plot: reloadPlot fills rawTraces from the chosen inline or crossline, then updateTrace
 * copies, processes, applies picks and hands the result to the plot. A click on the basemap sets
 * every selector from the clicked point and reloads all plots, while pointer moves only update the
 * info label. A 2D volume gets a single plot, filled once in the constructor with all traces
 * sorted by CDP. The left panel must be built before the right one, because each plot's
 * constructor reads displayOptions, which the left panel creates.
 */
package com.BrasaLin.Windows.Volume.Stack;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.Windows.Java2D.Geometry.EnsembleCdpOverlay;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.project2.Survey;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Split pane with a card panel on the left and one stacked ensemble plot per slice on the right.
 * For volumes where is3D() holds, a basemap picks the slices.
 */
public class VolumeStack_SimpleViewerWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, Java2D_VertStackedEnsembleDisplayWidget.StackChangeListener, ActionListener, ItemListener {

    /**
     * Set in the constructor before either panel is built, since both loop over it: 2 plots when
     * is3D() holds, otherwise 1.
     */
    protected int plotCount = 2;

    /**
     * The volume is the only data source: every slice fill, grid conversion and the 3D check go
     * through it.
     */
    protected Survey volume;

    /**
     * Left half of the split pane; the Basemap card is added only for 3D volumes.
     */
    protected BitmapCardWidget basemapCard = new BitmapCardWidget();

    protected Sequence_MainWidget sequenceWidget;
    protected Java2D_EnsembleDisplayOptionsWidget displayOptions;

    /**
     * Supplies the "Pick" stacking velocity that is applied to every displayed dataset, and its
     * notifier triggers refreshPicks.
     */
    protected VolumeStack_InterpolatedWellTopWidget interpolatedOverlay;

    /**
     * Taken from sequenceWidget; it processes every plot's working traces, and its change events
     * re-run updateTrace when its state is marked modified.
     */
    protected EnsembleSource proccessingSequence;

    /**
     * Hosts the basemap; it is filled only for 3D volumes, since redrawDisplay and updateOverlay
     * both return early otherwise.
     */
    protected Java2D_SimpleComposite composite = new Java2D_SimpleComposite(false);

    protected JLabel infoLabel = new JLabel(" ");

    protected ClickConsumer clickHandler = new ClickConsumer(1);
    protected MouseMoveHandler moveHandler = new MouseMoveHandler();
    /**
     * Created only in createBasemapPanel, so it stays null for 2D volumes and onChange's identity
     * check never matches it there.
     */
    protected Java2D_AxisLocker axisLocker;

    /**
     * One plot per slice, holding three datasets: rawTraces is filled from the volume,
     * workingTraces is a copy for the sequence to process, and displayTraces is what is drawn and
     * outlined on the basemap through cdpOverlay.
     */
    protected class EnsembleViewerWidget extends Java2D_VertStackedEnsembleDisplayWidget {

        public DataSet rawTraces = new DataSet();
        public DataSet workingTraces = new DataSet();

        public DataSet displayTraces = new DataSet();

        public EnsembleCdpOverlay cdpOverlay = new EnsembleCdpOverlay();

        /**
         * Record the last slice loaded into this plot; reloadPlot copies them from the matching
         * selector before filling rawTraces.
         */
        public String sliceDirection = "Inline";
        public int sliceIndex = 1;

        public EnsembleViewerWidget() {
            super(1);

            try {

                // Both branches set the same titles and differ only in header level and visible
                // plot count.
                if (RefractionProject.getInstance().isAlternateLayout()) {

                    this.headerLevel = 0;
                    this.setVisiblePlotCount(0, 1);
                    this.setPlotTitles(0, 0, "Trace", "Inline");

                } else {
                    this.headerLevel = 1;
                    this.setVisiblePlotCount(0, 0);
                    this.setPlotTitles(0, 0, "Trace", "Inline");
                }

                this.showTraceImage = true;
                this.showWiggles = false;

                // Relies on displayOptions already existing, so every plot shares one options
                // widget; createEnsemblePanel must run after createSequencePanel or null is passed
                // here.
                this.setOptionsWidget(VolumeStack_SimpleViewerWidget.this.displayOptions);

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }
    }

    /**
     * Entry i pairs with selectorControls entry i in 3D; both lists are filled by loops over
     * plotCount.
     */
    protected ArrayList<EnsembleViewerWidget> ensembleViewers = new ArrayList<>();

    /**
     * Per-plot selector made of a direction combo, a line-number spinner and a processing
     * checkbox. Spinner and combo changes broadcast RELOAD_ACTION and checkbox clicks broadcast
     * TOGGLE_ACTION; the owning widget tells plots apart by which control sent the event.
     */
    protected class SelectorControlWidget extends LinearLayoutWidget implements ActionListener, ItemListener, ChangeListener {

        public static final String RELOAD_ACTION = "Reload";
        public static final String TOGGLE_ACTION = "ToggleProcess";

        protected ActionBroadcaster broadcaster = new ActionBroadcaster();

        public ActionBroadcaster getBroadcaster() {
            return broadcaster;
        }

        protected JComboBox<String> modeSelector = new JComboBox<>();

        protected JSpinner valueSpinner = new JSpinner();
        protected JCheckBox applyCheckBox;

        /**
         * Set while the spinner model or value is changed by code, so stateChanged does not record
         * the value or broadcast a reload.
         */
        protected boolean suppressEvents = true;

        /**
         * Sentinels below any real line number: refreshModel clamps them, so the spinner first
         * shows the grid's minimum, e.g. range 100 to 500 gives max(100, -99999) = 100, then
         * min(500, 100) = 100.
         */
        protected int inlineValue = -99999;
        protected int crosslineValue = -99999;

        protected SpinnerNumberModel spinnerModel = null;

        public SelectorControlWidget(String title) {
            super(LinearLayoutWidget.Orientation.Vertical, 0, title);

            try {

                LinearLayoutWidget lineRow = addVerticalPanel(0, null, 0);

                modeSelector.addItem("Inline");
                modeSelector.addItem("Crossline");
                modeSelector.setSelectedIndex(0);
                modeSelector.addItemListener(this);

                valueSpinner.addChangeListener(this);

                lineRow.addComponent(modeSelector, 10);
                lineRow.addComponent(valueSpinner, 10);

                applyCheckBox = new JCheckBox("Apply processing sequence");
                applyCheckBox.setSelected(true);
                applyCheckBox.addActionListener(this);

                this.addComponent(applyCheckBox, 0);

                refreshModel();

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        /**
         * Moves the spinner without broadcasting, because events are suppressed, so the caller
         * must reload the plot itself, as onChange does after a basemap click. Only the value for
         * the current direction is used.
         */
        public void updateValue(int inline, int crossline) {

            try {

                suppressEvents = true;

                // Index 0 is "Inline", the first item added in the constructor.
                if (modeSelector.getSelectedIndex() == 0)
                    spinnerModel.setValue(new Integer(inline));
                else
                    spinnerModel.setValue(new Integer(crossline));

                suppressEvents = false;

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        public boolean isProcessingEnabled() {
            return applyCheckBox.isSelected();
        }

        /**
         * Returns -9999 when no model exists or reading fails; reloadPlot passes the result
         * straight to the volume fill.
         */
        public int getSpinnerValue() {

            try {

                if (spinnerModel == null)
                    return -9999;

                return spinnerModel.getNumber().intValue();

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return -9999;

        }

        public String getSelectedMode() {
            return (String) modeSelector.getSelectedItem();
        }

        /**
         * Replaces the spinner model with one spanning the grid's range for the selected
         * direction, starting from the value last remembered for that direction. This is how
         * switching back to a direction restores its earlier line.
         */
        public void refreshModel() {

            try {

                suppressEvents = true;

                int min = 0;
                int max = 10;
                int current = 2;

                if (modeSelector.getSelectedIndex() == 0) {

                    min = volume.getGrid().getMinInline();
                    max = volume.getGrid().getMaxInline();
                    current = inlineValue;

                } else {

                    min = volume.getGrid().getMinCrossline();
                    max = volume.getGrid().getMaxCrossline();
                    current = crosslineValue;

                }

                // Keep the remembered value inside the range of the selected direction
                current = Math.min(max, Math.max(min, current));

                // A new model is built rather than changing bounds on the old one; suppressEvents
                // keeps any change event raised by the swap from broadcasting.
                spinnerModel = new SpinnerNumberModel(current, min, max, 1);

                valueSpinner.setModel(spinnerModel);

                suppressEvents = false;

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        @Override
        public void actionPerformed(ActionEvent e) {

            try {

                // Tells the owner to re-run processing on already loaded traces; nothing is
                // re-read from the volume.
                broadcaster.notifyListeners(this, TOGGLE_ACTION);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }

        /**
         * Stores the new value under the current direction, so refreshModel can restore it after a
         * direction switch, then asks the owner to reload this plot.
         */
        @Override
        public void stateChanged(ChangeEvent e) {

            try {

                if (suppressEvents)
                    return;

                if (spinnerModel == null)
                    return;

                if (modeSelector.getSelectedIndex() == 0)
                    inlineValue = spinnerModel.getNumber().intValue();
                else
                    crosslineValue = spinnerModel.getNumber().intValue();

                broadcaster.notifyListeners(this, RELOAD_ACTION);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }

        /**
         * A JComboBox fires this for both the deselected and the selected item, so one direction
         * switch rebuilds the model and broadcasts a reload twice.
         */
        @Override
        public void itemStateChanged(ItemEvent e) {

            try {

                refreshModel();

                broadcaster.notifyListeners(this, RELOAD_ACTION);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }

    }

    /**
     * Stays empty for 2D volumes because createBasemapPanel is never called there; the per-plot
     * loops in onChange then do nothing.
     */
    protected ArrayList<SelectorControlWidget> selectorControls = new ArrayList<>();


    public VolumeStack_SimpleViewerWidget(Survey loadedVolume) {

        super(JSplitPane.HORIZONTAL_SPLIT);

        try {

            volume = loadedVolume;

            // Must be decided before the panels are built, since both creation loops run plotCount
            // times.
            if (volume.is3D())
                plotCount = 2;
            else
                plotCount = 1;

            // Left before right: createSequencePanel creates displayOptions, which each
            // EnsembleViewerWidget constructor reads.
            this.setLeftComponent(createSequencePanel());
            this.setRightComponent(createEnsemblePanel());

            // Draws the grid with empty plot outlines, because no traces are loaded yet.
            redrawDisplay();

            moveHandler.addListener(this);
            clickHandler.addListener(this);

            updateOverlay();

            // A 2D volume has no selectors, so its single plot is loaded here, once, with every
            // trace sorted by CDP, and processed unconditionally by updateTrace.
            if (!volume.is3D()) {

                DataSet record = ensembleViewers.get(0).rawTraces;

                volume.fillSortedByCdp(record, true);

                updateTrace(0, true);

            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Creates displayOptions, the one options widget shared by every plot.
     */
    protected JComponent createOptionsPanel() {

        try {

            LinearLayoutWidget container = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

            displayOptions = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
            container.addComponent(displayOptions, 0);

            container.addSpacing(10);

            return container;

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return null;

    }

    /**
     * Builds one selector per plot, then the time-lock control, info label and basemap composite.
     * This widget listens to all of them, and onChange tells them apart by identity.
     */
    protected JComponent createBasemapPanel() {

        try {

            LinearLayoutWidget container = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            for (int i = 0; i < plotCount; ++i) {

                String title = String.format("Plot number %d", i + 1);

                SelectorControlWidget control = new SelectorControlWidget(title);
                control.getBroadcaster().addListener(this);
                selectorControls.add(control);

                container.addComponent(control, 0);

            }

            axisLocker = new Java2D_AxisLocker("Time lock", "Lock axis ");
            axisLocker.getChangeNotifier().addListener(this);
            // Time lock starts showing the range 250 to 600, which onChange passes to every plot
            // when the lock changes.
            axisLocker.showRange(250.0, 600.0);
            container.addComponent(axisLocker, 0);

            LayoutHelper.applyLayout(container, -2, null, true);

            container.addComponent(infoLabel, 0);
            infoLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            infoLabel.setForeground(Color.blue);

            container.addComponent(composite, 10);

            composite.setColorWidgetVisible(false);

            container.setPreferredSize(new Dimension(300, 1200));
            container.setMaximumSize(new Dimension(300, 1200));

            return container;

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return null;

    }

    /**
     * Creates the sequence and overlay before the cards, and card order follows the addCard calls,
     * with Basemap first and only for 3D.
     */
    protected JComponent createSequencePanel() {

        try {

            sequenceWidget = new Sequence_MainWidget("VolumeProfile", EnsembleSource.RunMode.Interactive);
            proccessingSequence = sequenceWidget.getSequence();

            proccessingSequence.addListener(this);

            interpolatedOverlay = new VolumeStack_InterpolatedWellTopWidget();
            interpolatedOverlay.getNotifier().addListener(this);

            if (volume.is3D())
                basemapCard.addCard(ToolbarIcon.Basemap, createBasemapPanel(), "Basemap");

            basemapCard.addCard(ToolbarIcon.Sequence, sequenceWidget, "Ensemble processing sequence");
            basemapCard.addCard(ToolbarIcon.Wiggle, createOptionsPanel(), "Display options");
            basemapCard.addCard(ToolbarIcon.Diagram, interpolatedOverlay, "Interpolated overlay");

            basemapCard.setPreferredSize(new Dimension(300, 500));

            return basemapCard;

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return null;

    }

    /**
     * Each plot gets this widget as stack listener, so any stack change redraws the basemap
     * outlines.
     */
    protected JComponent createEnsemblePanel() {

        try {

            LinearLayoutWidget container = LinearLayoutWidget.create(5, null);

            for (int i = 0; i < plotCount; ++i) {

                EnsembleViewerWidget plot = new EnsembleViewerWidget();
                plot.addListener(this);

                container.addComponent(plot, 10);
                ensembleViewers.add(plot);

            }

            return container;

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return null;

    }

    @Override
    public void itemStateChanged(ItemEvent event) {
    }

    /**
     * Ignores source and index and rebuilds the whole basemap, so every plot's outline reflects
     * its current displayTraces.
     */
    @Override
    public void onStackChanged(Java2D_VertStackedEnsembleDisplayWidget source, int index, boolean imageDrawn) {

        try {

            this.redrawDisplay();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Reattaches the move and click handlers; it is needed after redrawDisplay, which clears all
     * event handlers on the basemap widget.
     */
    protected void updateOverlay() {

        try {

            if (!volume.is3D())
                return;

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
     * Rebuilds the basemap from scratch: the grid first, then one outline per plot. Does nothing
     * unless is3D() holds.
     */
    protected void redrawDisplay() {

        try {

            if (!volume.is3D())
                return;

            Java2D_Widget targetWidget = composite.getWidget();

            // Everything is rebuilt from scratch on each redraw, so stale outlines and handlers
            // never build up.
            targetWidget.clearElements();
            targetWidget.clearEventHandlers();

            targetWidget.addElement(volume.getGrid(), -9999);

            for (EnsembleViewerWidget plot : ensembleViewers) {

                // updateTrace may have replaced displayTraces with a new object, so each overlay
                // is re-pointed at the current one before being added.
                plot.cdpOverlay.ensemble = plot.displayTraces;

                targetWidget.addElement(plot.cdpOverlay, -9999);

            }

            targetWidget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);

            targetWidget.resetView();
            targetWidget.repaint();

            // Without this the basemap would ignore clicks and pointer moves after every redraw.
            updateOverlay();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Copies the selector's direction and line into the plot, fills rawTraces with that inline or
     * crossline, then fully redraws. Does nothing for 2D volumes.
     */
    protected void reloadPlot(int index) {

        try {

            if (!volume.is3D())
                return;

            ensembleViewers.get(index).sliceDirection = selectorControls.get(index).getSelectedMode();
            ensembleViewers.get(index).sliceIndex = selectorControls.get(index).getSpinnerValue();

            DataSet record = ensembleViewers.get(index).rawTraces;

            if (ensembleViewers.get(index).sliceDirection.equals("Inline"))
                volume.fillInline(record, ensembleViewers.get(index).sliceIndex, true);
            else
                volume.fillCrossline(record, ensembleViewers.get(index).sliceIndex, true);

            updateTrace(index, true);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Re-applies picks to the already processed traces of each plot without re-running the
     * sequence, then does the lighter revalidate.
     */
    protected void refreshPicks() {

        try {

            for (EnsembleViewerWidget plot : ensembleViewers) {

                interpolatedOverlay.applyStackingVelocity(plot.displayTraces, "Pick");

                plot.revalidatePlots();

            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Copies raw into working first, so processing never alters the traces read from the volume
     * and a toggle can start again from them. With processing off, displayTraces is the working
     * copy itself. fullRefresh chooses a full redraw and view update over a revalidate.
     */
    protected void updateTrace(int index, boolean fullRefresh) {

        try {

            EnsembleViewerWidget plot = ensembleViewers.get(index);

            plot.rawTraces.copyTo(plot.workingTraces);

            if (volume.is3D()) {

                // Only 3D plots have a selector, so only they can switch processing off.
                if (selectorControls.get(index).isProcessingEnabled())
                    plot.displayTraces = proccessingSequence.process(plot.workingTraces);
                else
                    plot.displayTraces = plot.workingTraces;

            } else
                plot.displayTraces = proccessingSequence.process(plot.workingTraces);

            interpolatedOverlay.applyStackingVelocity(plot.displayTraces, "Pick");

            plot.setData(0, plot.displayTraces);

            if (fullRefresh) {
                plot.drawAll();
                plot.updateView();
            } else
                plot.revalidatePlots();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Dispatches by event source identity: selectors first, by index, then the overlay, basemap
     * click, pointer move, time lock and finally the sequence. Click and move handling fall
     * through to the final check, which returns because their source is not the sequence.
     */
    public void onChange(Object source, Object arg) {

        try {

            for (int i = 0; i < selectorControls.size(); ++i) {

                if (selectorControls.get(i) == source) {

                    String action = (String) arg;

                    if (action.equalsIgnoreCase(SelectorControlWidget.RELOAD_ACTION)) {
                        this.reloadPlot(i);
                        return;
                    }

                    if (action.equalsIgnoreCase(SelectorControlWidget.TOGGLE_ACTION)) {
                        updateTrace(i, false);
                        return;
                    }

                }

            }

            if (source == interpolatedOverlay) {
                refreshPicks();
                return;
            }

            if (source == clickHandler) {

                // Each selector receives both inline and crossline and keeps the one matching its
                // direction.
                int inline = volume.getGrid().xyToInline(clickHandler.worldX, clickHandler.worldY);
                int crossline = volume.getGrid().xyToCrossline(clickHandler.worldX, clickHandler.worldY);

                for (SelectorControlWidget control : selectorControls)
                    control.updateValue(inline, crossline);

                // Needed because updateValue suppresses the selectors' own reload broadcasts.
                for (int i = 0; i < selectorControls.size(); ++i)
                    reloadPlot(i);

            }

            if (source == moveHandler) {

                int inline = volume.getGrid().xyToInline(moveHandler.worldX, moveHandler.worldY);
                int crossline = volume.getGrid().xyToCrossline(moveHandler.worldX, moveHandler.worldY);

                String text = String.format("Inline: %d  Crossline: %d", inline, crossline);
                infoLabel.setText(text);

            }

            if (source == axisLocker) {

                // The same lock state and range go to every plot, so they share one time axis.
                for (Java2D_VertStackedEnsembleDisplayWidget plot : ensembleViewers)
                    plot.setViewportX(axisLocker.isLocked(), axisLocker.getMin(), axisLocker.getMax());

                return;

            }

            if (source != proccessingSequence)
                return;

            // Sequence events that leave the state unmodified are ignored, so every plot is
            // reprocessed only when the sequence has actually changed.
            if (proccessingSequence.state.modified) {
                for (int i = 0; i < ensembleViewers.size(); ++i)
                    updateTrace(i, false);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public void actionPerformed(ActionEvent event) {
    }

}
