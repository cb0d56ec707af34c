/*
 * Builds a tabbed window for making stack volumes and viewing and picking horizons on them. The
 * first tab splits a card panel (basemap with slot selection, stack-creation form, processing
 * sequence, interpolated overlay) from a stacked trace display with a horizon picking panel. Three
 * more tabs hold horizon viewers. Each of four StackSlot objects ties a stack file combo and a bin
 * spinner to one plot row; their changes reach this widget's onChange through the slot's
 * trackingSession, which reloads that slot's gather and redraws. Picks edited on a gather are
 * written back into the slot's StackVolume by refreshTrace, which must run before the gather is
 * replaced.
 */
package com.BrasaLin.Windows.Stack;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Action.Stack.Action_ConstantVelocityStack;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Geometry.EnsembleCdpOverlay;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Refraction.Picking.PickerGizmoWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Volume.Stack.VolumeStackHorizonWidget;
import com.BrasaLin.Windows.Volume.Stack.VolumeStack_InterpolatedWellTopWidget;
import com.BrasaLin.database.Database;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.grid3.StackVolume;
import com.BrasaLin.survey.PickerKeyBindings;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Widget for creating stack volumes and for viewing previously-created ones.
 */
public class StackVolumeWidget extends JTabbedPane implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener, ItemListener {

  /**
   * Holds the four cards built in createMainPanel and is the left side of the first tab.
   */
  protected BitmapCardWidget cardWidget = new BitmapCardWidget();
  protected Sequence_MainWidget sequenceWidget;
  protected Java2D_EnsembleDisplayOptionsWidget traceOptions;
  protected VolumeStack_InterpolatedWellTopWidget interpolatedTop;
  /**
   * Sequence taken from sequenceWidget after its file is loaded; createNewStack hands it to the
   * stack action.
   */
  protected EnsembleSource sequenceModel;
  /**
   * Four-plot display with one plot row per slot; each slot's index is its row here.
   */
  protected Java2D_VertStackedEnsembleDisplayWidget stackedDisplay;
  protected Java2D_AxisLocker axisLocker;

  protected VolumeStackHorizonWidget horizonWidget;
  protected PickerGizmoWidget pickerGizmo;
  protected JComboBox<String> horizonCombo = new JComboBox<>();
  protected JButton killPicksButton;
  protected Java2D_SimpleComposite basemapComposite;
  protected JButton reloadBasemapButton;
  /**
   * Built only when refreshBasemap runs with reload true, then reused by later refreshes that do
   * not reload.
   */
  protected PointLayer shotLayer = null;
  protected PointLayer receiverLayer = null;

  protected JButton createStackButton;
  /**
   * Text fields start with their default settings and are read only when createNewStack runs.
   */
  protected JTextField stackNameField = new JTextField("");
  protected JTextField stretchMuteField = new JTextField("25");
  protected JTextField minOffsetField = new JTextField("0");
  protected JTextField maxOffsetField = new JTextField("7000");
  protected JTextField minTimeField = new JTextField("400");
  protected JTextField maxTimeField = new JTextField("700");
  protected JTextField sampleIntervalField = new JTextField("4");
  protected JTextField binSprayField = new JTextField("1");
  protected JTextField constantVelocityField = new JTextField("12000");
  protected ComboStringListWrapper versionCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper staticsCombo = new ComboStringListWrapper();
  protected JButton reloadVersionsButton;
  protected VelocityVersionSelectionWidget velocitySelection;

  /**
   * Set by reloadStacks; while false, loadStackFile returns early and leaves each slot's spinner
   * and combo disabled.
   */
  protected boolean hasStacks = false;
  protected JButton reloadStacksButton;

  /**
   * One selectable stack view: the stack file, the bin shown and the pick handlers for its plot.
   */
  public class StackSlot implements ActionBroadcaster.ChangeListener2, ChangeListener {
    /**
     * Position in slots and plot row in stackedDisplay; set in createBasemapPanel.
     */
    public int index = 0;
    public ComboStringListWrapper stackCombo = new ComboStringListWrapper();
    public StackVolume stackVolume = new StackVolume();
    /**
     * Holds the shown bin number; loadStackFile sets its range to the stack's first and last
     * inline.
     */
    public SpinnerNumberModel spinnerModel = new SpinnerNumberModel();
    public JSpinner spinner;
    /**
     * While true, spinner changes are not forwarded. It starts true so no events pass before the
     * first successful load, and loadStackFile sets it back to true while it rebuilds the spinner
     * range.
     */
    public boolean updating = true;
    /**
     * Carries this slot's changes to StackVolumeWidget.onChange, which is registered on it in
     * createBasemapPanel.
     */
    public ActionBroadcaster trackingSession = new ActionBroadcaster();
    /**
     * Traces of the bin now shown; null when no stack is loaded or no bin is selected.
     */
    public DataSet gather = null;
    /**
     * Bin that gather was loaded from; reset to a negative placeholder whenever gather is dropped,
     * so refreshTrace's range checks skip it.
     */
    public int currentInline = 0;
    public EnsembleCdpOverlay cdpOverlay = new EnsembleCdpOverlay();
    protected MultiLineSegments polygonHandler = new MultiLineSegments();
    protected CursorTrackHandler moveHandler = new CursorTrackHandler();
    protected ClickConsumer addHandler = new ClickConsumer(1);
    protected ClickConsumer deleteHandler = new ClickConsumer(2);

    /**
     * Attaches the mouse handlers for the current picking mode to this slot's plot.
     */
    protected void attachHandlers() {
      // Called from createBasemapPanel before stackedDisplay exists, so that first call returns at
      // the null check; the constructor calls it again once the display is built.
      try {
        if (stackedDisplay == null)
          return;

        stackedDisplay.refreshPlot(index);
        PickerKeyBindings bindings = PickerKeyBindings.getInstance();
        // Both control-point modes edit with the polygon handler; any other mode uses single
        // clicks.
        boolean polygonMode = (bindings.mouseMode == PickerKeyBindings.PickerMode.ControlPointAdd)
            || (bindings.mouseMode == PickerKeyBindings.PickerMode.ControlPointKill);

        if (polygonMode)
          stackedDisplay.setPlotHandler(index, polygonHandler);
        else
          stackedDisplay.setPlotHandler(index, addHandler);

        stackedDisplay.setPlotHandler(index, deleteHandler);

        stackedDisplay.setPlotHandler(index, moveHandler);
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    }

    /**
     * Spinner changes are passed on through trackingSession so the widget reloads this slot's
     * gather for the new bin.
     */
    public void stateChanged(ChangeEvent e) {
      try {
        if (updating)
          return;

        trackingSession.notifyListeners(this, null);
      } catch (Exception e2) {
        ErrorLogger.log(e2);
      }
    }

    /**
     * Writes the shown gather back into the stack volume if its bin is in range.
     *
     */
    public void refreshTrace() {
      // Called before the gather is replaced and after every successful pick edit, so the stack
      // volume keeps the latest picks.
      try {
        if (gather == null)
          return;

        if (viewModeCombo.getSelectedIndex() != 0)
          return;

        // The two bounds checks also reject the negative placeholder that currentInline holds
        // after a gather is dropped.
        if (currentInline < stackVolume.firstInline())
          return;

        if (currentInline > stackVolume.lastInline())
          return;

        stackVolume.writeHeaders(gather, currentInline);
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    }

    /**
     * Fills unpicked traces of child from picks on parent. A child trace whose header value is
     * below 1 counts as unpicked; it takes the mean of the positive parent values at the same
     * trace and its two neighbours, clipped to the trace range. Example: i = 0 of 10 traces gives
     * j = 0..1; parent values 400 and 0 give count 1 + 1e-20 and total 400, so the pick is 400.
     * With no positive neighbours the mean is 0 and nothing is picked. Parent is indexed with
     * child's bounds, so callers pass gathers with equal trace counts. Returns true when any pick
     * was written.
     */
    protected boolean spraySamples(DataSet parent, DataSet child, String headerName) {
      try {
        PickerKeyBindings bindings = PickerKeyBindings.getInstance();
        boolean modified = false;
        int parentColumn = parent.getHeaderSchema().getColumnIndex("Trace", headerName);

        int myColumn = child.getHeaderSchema().getColumnIndex("Trace", headerName);

        int childCount = child.getTraceCount();

        for (int i = 0; i < child.getTraceCount(); i++) {
          float myVal = child.getTrace(i).getHeaders().getFloat(myColumn);

          if (myVal < 1.0F) {
            // tiny start value avoids dividing by zero when no neighbour has a pick
            double count = 1e-20;
            double total = 0.0;
            int low = Math.max(0, i - 1);
            int high = Math.min(childCount - 1, i + 1);

            for (int j = low; j <= high; j++) {
              float value = parent.getTrace(j).getHeaders().getFloat(parentColumn);

              if (value > 0.0F) {
                count += 1.0;
                total += value;
              }
            }

            // A mean of 0.1 or less, including the no-neighbour case, leaves the trace unpicked.
            float sample = (float) (total / count);

            if (sample > 0.1F) {
              bindings.pickFromEnsemble(child.getTrace(i), myColumn, sample);
              modified = true;
            }
          }
        }

        return modified;
      } catch (Exception e) {
        ErrorLogger.log(e);
        return false;
      }
    }

    /**
     * Loads the gather at the selected bin and carries picks over from the previously shown neighbouring bin.
     *
     */
    public void updateVelocityStack() {
      try {
        // Writes the gather now shown back into the stack volume before gather is replaced;
        // otherwise edits made on it would be lost.
        refreshTrace();
        // The previous gather and bin are kept so picks can be carried over after the new bin
        // loads.
        DataSet oldStack = gather;
        int oldInline = currentInline;
        gather = null;
        currentInline = -999999;

        if (!stackVolume.isLoaded())
          return;

        int newInline = spinnerModel.getNumber().intValue();

        // Gathers load only in inline view; otherwise gather stays null and currentInline keeps
        // its placeholder.
        if (viewModeCombo.getSelectedIndex() == 0) {
          gather = stackVolume.loadGather(newInline);
          currentInline = newInline;
        }

        // Picks are carried only when stepping by exactly one bin; e.g. 120 to 121 sprays, while
        // 120 to 123 or reloading 120 does not.
        boolean neighbors = (currentInline == oldInline - 1) || (currentInline == oldInline + 1);

        if ((oldStack != null) && (gather != null) && neighbors && (oldStack.getTraceCount() == gather.getTraceCount()))
          for (int i = 1; i <= 4; i++) {
            // Each of the four horizon columns is sprayed separately.
            spraySamples(oldStack, gather, ColumnNames.getHorizonColumn(i));
          }

        // A null gather here makes refreshBasemap leave this slot's overlay off the map.
        cdpOverlay.ensemble = gather;
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    }

    /**
     * Responds to the stack selection, the picking mode and the mouse handlers of this slot.
     *
     */
    public void onChange(Object trigger, Object parameter) {
      try {
        // Dropping the gather before loading the new file keeps updateVelocityStack's refreshTrace
        // from writing the previous file's gather into the newly loaded volume.
        if (trigger == stackCombo) {
          gather = null;
          currentInline = -9999;

          loadStackFile();
          trackingSession.notifyListeners(this, null);
        }

        PickerKeyBindings bindings = PickerKeyBindings.getInstance();
        // The active horizon is read on every event, so edits always go to the column chosen in
        // horizonCombo.
        bindings.userHeaderKey = (String) horizonCombo.getSelectedItem();

        // A picking mode change swaps the plot's mouse handlers and edits nothing.
        if (trigger == PickerKeyBindings.getInstance()) {
          attachHandlers();
          return;
        } else if ((gather != null) && (trigger == moveHandler)) {
          // After any successful edit the gather is written back to the stack volume and every plot is
          // repainted.
          if (bindings.handleCursor(moveHandler, gather, gather, stackedDisplay.getView(index), true)) {
            refreshTrace();
            stackedDisplay.repaintAll();
          }

          return;
        } else if ((gather != null) && (trigger == polygonHandler)) {
          // Polygon edits wait until rubber banding has ended and the polygon is committed.
          if (polygonHandler.rubberBanding)
            return;
          if (!polygonHandler.committed)
            return;

          if (bindings.applyPolygonEdit(polygonHandler, gather, gather)) {
            refreshTrace();
            stackedDisplay.repaintAll();
          }

          return;
        } else if ((gather != null) && (trigger == deleteHandler)) {
          return;
        } else if ((gather != null) && (trigger == addHandler)) {
          if (bindings.handleClick(addHandler, gather, gather, true)) {
            refreshTrace();
            stackedDisplay.repaintAll();
          }

          return;
        }
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    }

    /**
     * Loads or refreshes stack file.
     *
     */
    public void loadStackFile() {
      try {
        // Controls are disabled first; each early return leaves them disabled and updating true,
        // so the slot stays inert until a valid file loads.
        updating = true;
        spinner.setEnabled(false);
        stackCombo.setEnabled(false);

        if (!hasStacks)
          return;

        String name = stackCombo.getSelectedString();
        // Stack files are looked up by name in the project's VolumeStacks subdirectory, the same
        // folder reloadStacks lists.
        String fName = FileUtils.getSubdirectory(RefractionProject.getInstance().getProjectPath(), "VolumeStacks") + "/" + name;

        if (!FileUtils.exists(fName))
          return;

        stackVolume.load(fName);

        if (viewModeCombo.getSelectedIndex() == 0) {
          int low = stackVolume.firstInline();
          int high = stackVolume.lastInline();
          // The spinner starts at the middle bin; e.g. inlines 100 to 301 start at 200. Because
          // updating is still true, setting the value does not notify the widget.
          int startValue = (low + high) / 2;

          spinnerModel.setMinimum(new Integer(low));
          spinnerModel.setMaximum(new Integer(high));
          spinnerModel.setValue(new Integer(startValue));
        }

        spinner.setModel(spinnerModel);
        spinner.setEnabled(true);
        stackCombo.setEnabled(true);
        // Notifications are re-enabled only after the spinner range and value are final.
        updating = false;
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    }
  }

  /**
   * Filled with four slots by createBasemapPanel; code indexes slots 0 to 3 directly.
   */
  protected ArrayList<StackSlot> slots = new ArrayList<>();
  protected JComboBox<String> viewModeCombo = new JComboBox<>();
  protected JComboBox<String> visibleCountCombo = new JComboBox<>();

  /**
   * Order matters: createContentPane builds the slots and the display, and the calls after it use
   * both.
   */
  public StackVolumeWidget() {
    try {
      addTab("Create and view stacks ", createContentPane());

      for (int i = 1; i <= 3; i++) {
        addTab("Horizon viewer #" + Integer.toString(i), new VolumeStackHorizonWidget());
      }

      // Fills the version and statics lists, then loads each slot's selected file, its gather, and
      // the basemap layers.
      loadVersions();
      reloadStacks();
      refreshDisplay(true);
      refreshBasemap(true);

      // Handlers are attached here because stackedDisplay did not exist when the slots were
      // created.
      for (StackSlot slot : slots) {
        slot.attachHandlers();
      }

      Broadcaster.getInstance().addListener(this);
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Returns main content pane.
   *
   * @return JComponent - the split pane holding the card panel and the display area
   */
  protected JComponent createContentPane() {
    try {
      JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

      // The left side is built first because createMainPanel creates traceOptions, which
      // createDisplayPanel hands to the display.
      splitPane.setLeftComponent(createMainPanel());
      splitPane.setRightComponent(createDisplayArea());

      return splitPane;
    } catch (Exception e) {
      ErrorLogger.log(e);
      return null;
    }
  }

  protected JComponent createHorizonPanel() {
    try {
      // Item positions match the horizon index that clearSelectedHorizon passes to clearInline.
      for (int i = 1; i <= 4; i++) {
        horizonCombo.addItem(ColumnNames.getHorizonColumn(i));
      }

      horizonCombo.setSelectedIndex(0);
      // itemStateChanged ignores this combo; a new selection takes effect through
      // StackSlot.onChange on the next pick event.
      horizonCombo.addItemListener(this);

      LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
      LinearLayoutWidget rowWidget = layout.addVerticalPanel(0, "Select active horizon", 0);

      rowWidget.addComponent(horizonCombo, 0);
      killPicksButton = rowWidget.addButton("Kill picks for active horizon", this, 0);
      rowWidget.addComponent(new JLabel("(Applies to top plot only)"), 0);

      pickerGizmo = new PickerGizmoWidget();
      layout.addComponent(pickerGizmo, 10);
      layout.setPreferredSize(new Dimension(200, 500));
      return layout;
    } catch (Exception e) {
      ErrorLogger.log(e);
      return null;
    }
  }

  /**
   * Loads list of stacks found in the standard output location.
   */
  public void reloadStacks() {
    try {
      // All slots get the same file list, and each reloads its selected file; an empty folder
      // leaves every slot disabled.
      ArrayList<String> names = FileUtils.listFiles(FileUtils.getSubdirectory(RefractionProject.getInstance().getProjectPath(), "VolumeStacks"), false);
      hasStacks = (names.size() >= 1);

      for (StackSlot slot : slots) {
        slot.stackCombo.setItems(names);
        slot.loadStackFile();
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Responds to changes of a stack slot, of the version combo and of the axis locker.
   *
   * @param trigger
   *          - the object that triggered the notification
   * @param parameter
   *          - optional parameter or data object
   */
  public void onChange(Object trigger, Object parameter) {
    try {

      // Only the slot that changed reloads its gather; refreshDisplay(false) then redraws without
      // reloading the others.
      for (int i = 0; i < slots.size(); i++) {
        if (trigger == slots.get(i)) {
          slots.get(i).updateVelocityStack();
          refreshDisplay(false);
        }
      }

      // A new version has its own statics columns, so the statics list is reloaded.
      if (trigger == versionCombo) {
        loadStaticsList();
        return;
      }

      if (trigger == axisLocker) {
        // The display's horizontal viewport follows the locker's lock state and range.
        stackedDisplay.setViewportX(axisLocker.isLocked(), axisLocker.getMin(), axisLocker.getMax());

        return;
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  protected JComponent createDisplayPanel() {
    try {
      // Four plots, one per slot, with two rows visible at first, which matches the visible-count
      // selection made later in createBasemapPanel.
      stackedDisplay = new Java2D_VertStackedEnsembleDisplayWidget(4);
      stackedDisplay.setVisibleRows(2);
      stackedDisplay.headerLevel = 0;
      stackedDisplay.setVisiblePlotCount(0, 1);

      stackedDisplay.setPlotTitles(0, 0, "Interpolated", "Elevation");
      stackedDisplay.showTraceImage = true;
      stackedDisplay.showWiggles = false;
      stackedDisplay.setPlotStyle(true, Color.BLACK, 2);
      stackedDisplay.setOptionsWidget(traceOptions);
      return stackedDisplay;
    } catch (Exception e) {
      ErrorLogger.log(e);
      return null;
    }
  }

  protected JComponent createDisplayArea() {
    try {
      JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

      splitPane.setLeftComponent(createDisplayPanel());
      splitPane.setRightComponent(createHorizonPanel());
      splitPane.setOneTouchExpandable(true);
      // A resize weight of 1.0 gives all extra width to the trace display rather than the horizon
      // panel.
      splitPane.setResizeWeight(1.0);
      return splitPane;
    } catch (Exception e) {
      ErrorLogger.log(e);
      return null;
    }
  }

  /**
   * Returns card panel page for creating a new stack.
   *
   * @return JComponent - reference to stack creation card panel
   */
  protected JComponent createStackPanel() {
    try {
      LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
      velocitySelection = new VelocityVersionSelectionWidget(this);

      layout.addComponent(velocitySelection, 0);
      layout.add(new JLabel("<HTML>The new stack will be created using the processing sequence " +
          "  defined in this window and the velocity function defined in the \"Velocity picker\" window</HTML>"), 0);
      layout.addSpacing(12);

      GridLayoutWidget grid = layout.addGrid(0, 0);

      reloadVersionsButton = new JButton("Reload versions/columns");
      reloadVersionsButton.addActionListener(this);
      // A version change reaches onChange, which reloads the statics list for that version.
      versionCombo.getBroadcaster().addListener(this);

      int row = 0;

      // Rows are numbered in order by the post-increment, so inserting a row shifts all later
      // ones.
      grid.addRow(row++, new JLabel("Stack name"), stackNameField);
      grid.addRow(row++, new JLabel("Version name"), versionCombo);
      grid.addRow(row++, new JLabel("Statics column"), staticsCombo);
      grid.addRow(row++, new JLabel(" "), reloadVersionsButton);
      grid.addRow(row++, new JLabel("Stretch mute %"), stretchMuteField);
      grid.addRow(row++, new JLabel("Constant velocity"), constantVelocityField);
      grid.addRow(row++, new JLabel("Minimum offset"), minOffsetField);
      grid.addRow(row++, new JLabel("Maximum offset"), maxOffsetField);
      grid.addRow(row++, new JLabel("Sample interval"), sampleIntervalField);
      grid.addRow(row++, new JLabel("Minimum time"), minTimeField);
      grid.addRow(row++, new JLabel("Maximum time"), maxTimeField);
      grid.addRow(row++, new JLabel("Bin spray radius"), binSprayField);

      createStackButton = layout.addButton("Create new stack", this, 0);
      layout.addSpacing(10);
      layout.setPreferredSize(new Dimension(300, 1200));
      layout.setMaximumSize(new Dimension(300, 1200));
      LayoutHelper.applyLayout(layout, -2, null, true);
      return layout;
    } catch (Exception e) {
      ErrorLogger.log(e);
      return null;
    }
  }

  protected JComponent createBasemapPanel() {
    try {
      LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

      GridLayoutWidget countGrid = layout.addGrid(0, "Number of visible stacks", 0);
      int countRow = 0;

      countGrid.addRow(countRow++, new JLabel("# plots visible"), visibleCountCombo);
      axisLocker = new Java2D_AxisLocker("Time lock", "Lock axis ");
      axisLocker.getChangeNotifier().addListener(this);
      axisLocker.setRange(250.0, 600.0);
      layout.addComponent(axisLocker, 0);

      reloadStacksButton = layout.addButton("Reload list of stacks", this, 0);

      GridLayoutWidget grid = layout.addGrid(0, "Select stacks and bins", 0);

      int r = 0;

      // Crossline view is listed but the combo is disabled, so index 0 (inline view) stays
      // selected.
      viewModeCombo.addItem("View inlines");
      viewModeCombo.addItem("View crosslines");
      viewModeCombo.setSelectedIndex(0);
      viewModeCombo.setEnabled(false);
      grid.addRow(r++, new JLabel(" "), new JLabel(" "), viewModeCombo);

      // Each slot is wired so its spinner, file combo and four mouse handlers notify the slot, and
      // the slot notifies this widget.
      for (int i = 0; i < 4; i++) {
        String attrName = String.format("%d ", i + 1);
        StackSlot slot = new StackSlot();
        slot.spinner = new JSpinner(slot.spinnerModel);
        grid.addRow(r++, new JLabel(attrName), slot.stackCombo, slot.spinner);
        slot.spinner.addChangeListener(slot);
        // Count labels run "1 " to "4 ", so combo index k means k + 1 visible plots.
        visibleCountCombo.addItem(attrName);
        slot.stackCombo.getBroadcaster().addListener(slot);
        slots.add(slot);
        slot.trackingSession.addListener(this);
        slot.cdpOverlay.symbolSize = 3;
        slot.index = i;
        slot.polygonHandler.addListener(slot);
        slot.addHandler.addListener(slot);
        slot.deleteHandler.addListener(slot);
        slot.moveHandler.addListener(slot);
        slot.attachHandlers();
      }

      // Slot colours match between the file combo text and the slot's CDP points on the basemap.
      slots.get(0).stackCombo.setForeground(Color.red);
      slots.get(0).cdpOverlay.fillColor = Color.RED;
      slots.get(1).stackCombo.setForeground(Color.blue);
      slots.get(1).cdpOverlay.fillColor = Color.BLUE;
      slots.get(1).cdpOverlay.verbose = true;

      slots.get(2).stackCombo.setForeground(Color.MAGENTA);
      slots.get(2).cdpOverlay.fillColor = Color.MAGENTA;

      slots.get(3).stackCombo.setForeground(Color.GREEN);
      slots.get(3).cdpOverlay.fillColor = Color.GREEN;

      // The selection is made before the listener is added, so it does not trigger
      // itemStateChanged before the display exists.
      visibleCountCombo.setSelectedIndex(1);
      visibleCountCombo.addItemListener(this);
      LayoutHelper.applyLayout(layout, -2, null, true);
      basemapComposite = new Java2D_SimpleComposite(false);
      basemapComposite.setScrollBarsVisible(false, false);
      basemapComposite.setLockable(false);
      layout.addComponent(basemapComposite, 10);
      reloadBasemapButton = layout.addButton("Reload basemap", this, 0);
      layout.setPreferredSize(new Dimension(300, 1200));
      layout.setMaximumSize(new Dimension(300, 1200));
      return layout;
    } catch (Exception e) {
      ErrorLogger.log(e);
      return null;
    }
  }

  public void itemStateChanged(ItemEvent e) {
    try {
      if (e.getSource() != visibleCountCombo)
        return;

      // Index k shows k + 1 plot rows; refreshDisplay(true) then reloads the gathers of all slots.
      stackedDisplay.setVisibleRows(1 + visibleCountCombo.getSelectedIndex());

      refreshDisplay(true);
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  protected void loadStaticsList() {
    try {
      String versionName = versionCombo.getSelectedString();
      Database db = RefractionProject.getInstance().getDatabase(versionName);
      // A statics column is offered only if it is present in both the Receiver and Shot tables
      // (names compared ignoring case) and starts with "STATICS_". Example: receiver STATICS_A,
      // STATICS_B and ELEV with shot statics_a gives only STATICS_A.
      ArrayList<String> recList = db.getColumnNames("Receiver");
      ArrayList<String> shotList = db.getColumnNames("Shot");
      db = null;
      System.gc();
      ArrayList<String> sList = new ArrayList<String>();

      for (String receiverName : recList) {
        boolean eligible = false;

        for (String shotName : shotList) {
          if (receiverName.equalsIgnoreCase(shotName))
            eligible = true;
        }

        if (eligible && receiverName.startsWith("STATICS_")) {
          sList.add(receiverName);
        }
      }

      Collections.sort(sList);
      // The placeholder goes in after sorting so it stays at index 0, which createNewStack treats
      // as no statics.
      sList.add(0, "Do not apply statics");
      staticsCombo.setItems(sList);
      staticsCombo.setSelectedIndex(0);
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Loads list of versions from current refraction project.
   */
  protected void loadVersions() {
    try {
      ArrayList<String> vList = RefractionProject.getInstance().listVersions();
      // Statics are reloaded for whichever version the combo holds after its items are replaced.
      versionCombo.setItems(vList);
      loadStaticsList();
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  protected JComponent createSequencePanel() {
    try {
      LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
      JLabel label = new JLabel("<HTML>The processing sequence is only used when creating new stacks.  "+
              "You should not apply statics here - apply them using the options on the stack tab.</HTML>");
      label.setBorder(BorderFactory.createRaisedBevelBorder());
      widget.addComponent(label, 0);
      widget.addSpacing(12);
      // sequenceWidget must already exist, so this panel is built after the sequence is loaded in
      // createMainPanel.
      widget.addComponent(sequenceWidget, 10);
      return widget;
    } catch (Exception e) {
      ErrorLogger.log(e);
      return null;
    }
  }

  /**
   * Creates the main panel used to group all other controls.
   *
   * @return JComponent - reference to main panel container
   */
  protected JComponent createMainPanel() {
    try {
      // The sequence is read from a file in the project's GUI options folder.
      String streamName = RefractionProject.getInstance().getGuiOptionsPath() + "/Stack_Comp.SequenceXML";
      sequenceWidget = new Sequence_MainWidget("Stack_Comp", EnsembleSource.RunMode.Interactive);
      sequenceWidget.loadSequence(streamName);
      sequenceModel = sequenceWidget.getSequence();

      interpolatedTop = new VolumeStack_InterpolatedWellTopWidget();
      // The overlay widget's changes are sent to this widget's onChange.
      interpolatedTop.getNotifier().addListener(this);

      traceOptions = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");

      // Populate all card widgets

      cardWidget.addCard(ToolbarIcon.Basemap, createBasemapPanel(), "Basemap");
      cardWidget.addCard(ToolbarIcon.Stack, createStackPanel(), "Create new stacks");
      cardWidget.addCard(ToolbarIcon.Sequence, createSequencePanel(), "Ensemble processing sequence");
      cardWidget.addCard(ToolbarIcon.Diagram, interpolatedTop, "Interpolated overlay");
      cardWidget.setPreferredSize(new Dimension(300, 500));
      return cardWidget;
    } catch (Exception e) {
      ErrorLogger.log(e);
      return null;
    }
  }

  /**
   * Puts the visible stacks into the stacked display, optionally reloading them first, and refreshes the basemap.
   */
  protected void refreshDisplay(boolean reload) {
    try {
      if (reload) {
        // With reload, every slot reloads its gather, including slots not shown.
        for (int i = 0; i < slots.size(); i++) {
          slots.get(i).updateVelocityStack();
        }
      }
      // Only the first k + 1 slots, for count combo index k, are handed to the display.
      for (int i = 0; i <= visibleCountCombo.getSelectedIndex(); i++) {
        DataSet stack = slots.get(i).gather;
        stackedDisplay.setData(i, stack);
      }

      stackedDisplay.setHeaderType(HeaderType.UniformSpacing);
      stackedDisplay.setBaselineStyle(Color.DARK_GRAY, 50.0);
      stackedDisplay.drawAll();
      stackedDisplay.updateView();

      // The basemap is refreshed without rebuilding its shot and receiver layers.
      refreshBasemap(false);
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Creates a new constant velocity stack based on the current panel settings.
   */
  protected void createNewStack() {
    try {
      // Settings are read from the form at click time and passed to the action, which
      // RefractionProject.runAction runs.
      Action_ConstantVelocityStack op = new Action_ConstantVelocityStack();
      op.processingSequence = sequenceModel;
      op.volumeName = stackNameField.getText();
      // With index 0 the placeholder text is passed as staticsColumn while applyStatics is false.
      op.applyStatics = staticsCombo.getSelectedIndex() >= 1;
      op.databaseName = versionCombo.getSelectedString();
      op.staticsColumn = staticsCombo.getSelectedString();
      op.radius = 1;
      op.minTime = NumberParser.parseInt(minTimeField, 0, 0, 5000);
      op.maxTime = NumberParser.parseInt(maxTimeField, 1000, 300, 5000);
      op.digi = NumberParser.parseInt(sampleIntervalField, 4, 1, 8);
      op.minOffset = NumberParser.parseInt(minOffsetField, 0, 0, 5000);
      op.maxOffset = NumberParser.parseInt(maxOffsetField, 7000, 1000, 50000);
      op.mute = NumberParser.parseInt(stretchMuteField, 25, 10, 80);
      op.radius = NumberParser.parseInt(binSprayField, 1, 0, 5);
      op.velocity = NumberParser.parseDouble(constantVelocityField, 10000.0, 500.0, 50000.0);
      RefractionProject.getInstance().runAction(op);
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }


  protected void refreshBasemap(boolean reload) {
    try {
      Java2D_Widget widget = basemapComposite.getWidget();
      // Elements and handlers are cleared each time, so the map holds only what is added below.
      widget.clearElements();
      widget.clearEventHandlers();

      if (reload) {
        shotLayer = SurveyTools.createPointLayer("Shot");
        receiverLayer = SurveyTools.createPointLayer("Receiver");
      }

      if (shotLayer != null)
        widget.addElement(shotLayer, -9999);

      if (receiverLayer != null)
        widget.addElement(receiverLayer, -9999);

      // Overlays are drawn only for visible slots that have a gather loaded.
      for (int i = 0; i <= visibleCountCombo.getSelectedIndex(); i++) {
        if (slots.get(i).cdpOverlay.ensemble != null)
          widget.addElement(slots.get(i).cdpOverlay, -9999);
      }

      widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);

      widget.resizeTransform();
      widget.requestRedraw();
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  protected void clearSelectedHorizon() {
    try {
      int index = horizonCombo.getSelectedIndex();
      slots.get(0).stackVolume.clearInline(index);
      // Dropping the gather first stops updateVelocityStack from writing the old gather, which
      // still holds the killed picks, back into the stack volume. Only the top slot is cleared, as its
      // label says.
      slots.get(0).gather = null;
      refreshDisplay(true);
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Responds to user interface button events.
   *
   * @param e
   *          - the Swing button event passed to the listener
   */
  public void actionPerformed(ActionEvent e) {
    try {

      if (e.getSource() == killPicksButton) {
        clearSelectedHorizon();
        return;
      } else if (e.getSource() == reloadBasemapButton) {
        refreshBasemap(true);
        return;
      } else if (e.getSource() == reloadStacksButton) {
        // reloadStacks only reloads the files, so refreshDisplay(true) is needed to load the
        // gathers and redraw.
        reloadStacks();
        refreshDisplay(true);
        return;
      } else if (e.getSource() == reloadVersionsButton) {
        loadVersions();
        return;
      } else if (e.getSource() != createStackButton)
        return;

      createNewStack();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  public void onBroadcast(Broadcaster.BroadcastEvent eventType, Object trigger, Object parameter) {
  }
}
