/*
 * Builds a Swing split-pane picker that stacks six profile slots as display rows, each drawn in
 * its own color. A row's picks are loaded from a selected offset bin, run through a shared
 * processing sequence and then the slot's own sequence, and then drawn. The constructor creates
 * the slots first, then the left control cards (which also create the display-options widget the
 * right side needs), then the stacked display, and only then lays out rows and attaches handlers.
 * Change notifications from widgets, mouse handlers and sequences arrive in onChange, which
 * dispatches by comparing the sender with known objects. Picks move from pickSet to sourcePicks to
 * displayPicks in updateSlot and reach the views in refreshSlot. Settings and sequences are loaded
 * per instance number in setNumber and saved in disposeWidgets.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Windows.ApplicationFrames.Numbered;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Geometry.LabeledPoints;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Shared.SettingsBinder;
import com.BrasaLin.Windows.Stack.ProfileSelectorWidget;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.survey.DelayTimePrompts;
import com.BrasaLin.survey.PickerKeyBindings;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Picker panel that shows several profiles stacked vertically, each run through a shared
 * processing sequence followed by its own per-profile sequence.
 */
public class BasicPickWidget_MultipleProfilePanel extends JSplitPane
        implements // Event handlers
        ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionList.ChangeListener2,
        Numbered, WidgetDescriptor,
        Java2D_VertStackedEnsembleDisplayWidget.StackChangeListener, PickerBasemapWidget.Listener, PopupMenuButton.ItemSelectionListener, ActionListener, ItemListener, ListSelectionListener


{
  /**
   * Returns a fixed string rather than reading the runtime class, so moving or renaming the class
   * leaves this value unchanged.
   */
  @Override
  public String getClassName()
  {
    return "com.BrasaLin.Windows.Refraction.Picking.BasicPickWidget_MultipleProfilePanel";
  }


  @Override
  public String getTitle()
  {
    return "MultiProfilePicker";
  }

  @Override
  public String getMenuTitle()
  {
    return "MultiProfilePicker";
  }

  @Override
  public boolean isClosable()
  {
    return false;
  }

  /**
   * Fires every 5000 ms into actionPerformed, which filters events by source; it is started only
   * at the end of the constructor, after every widget exists.
   */
  protected Timer refreshTimer = new Timer(5000, this);


  // Internally used data enums
  protected enum RefreshMode
  {
    /**
     * Views receive the data but nothing is redrawn; used for every row except the last when
     * several rows are processed together.
     */
    DoNothing,
    /**
     * Revalidates the plots without the full redraw and view reset that Unzoom does.
     */
    JustRepaint,
    /**
     * Redraws all rows and updates the view, so it is used once, on the last visible row, to draw
     * the whole stack in one pass.
     */
    Unzoom
  }

  /**
   * Indexed by slot; the constructor sets the first six entries and fills indices 6 to 11 by
   * repeating them.
   */
  protected Color[] traceColors = new Color[12];
  /**
   * Same colors as traceColors with alpha 128, built in the constructor.
   */
  protected Color[] translucentColors;

  /**
   * State for one stacked row: slot i is drawn in row i, edited through tab "# i+1" and colored
   * traceColors[i]. Every handler reports to the panel, and onChange finds the slot by comparing
   * the sender with these fields.
   */
  protected class ProfileSlot
  {
    /**
     * Starts at the sentinel -9999; onStackChanged passes it to the basemap as this slot's shot
     * marker position.
     */
    public int lastPickIndex = -9999;
    public DataSet pickSet             = new DataSet(); // Picks extracted from the selected profile
    public DataSet sourcePicks          = new DataSet(); // Copy that is fed into the sequences
    public DataSet displayPicks        = new DataSet(); // Output of the shared and per-slot sequences
    /**
     * Committed segments from this handler go to handlePolygon; it is attached to the plot only in
     * the three control-point modes.
     */
    public MultiLineSegments pickHandler        = new MultiLineSegments();
    /**
     * Closed-line variant (constructor flag true); committed polygons go to applyPolygonEdit.
     */
    public MultiLineSegments closedLineHandler    = new MultiLineSegments(true);
    /**
     * Cursor and key events from this handler reach handleUserEvent with the slot's index.
     */
    public CursorTrackHandler cursorHandler		= new CursorTrackHandler();
    public ClickConsumer primaryClickHandler  = new ClickConsumer(1);
    public MouseMoveHandler mouseMoveHandler         = new MouseMoveHandler();
    public ClickConsumer secondaryClickHandler    = new ClickConsumer(2);

    /**
     * Created in buildLeftPanel, so this and sequenceHandler stay null until the left panel is
     * built.
     */
    public Sequence_MainWidget sequence;
    /**
     * Applied after the shared sequence in updateSlot, to that sequence's output.
     */
    public EnsembleSource sequenceHandler;
  }

  /**
   * Fixed count of slots, sequence tabs, selector entries and display rows; loops over visible
   * rows index slots directly, so visibleCount has to stay between 1 and this value.
   */
  protected int profileCount = 6;
  /**
   * Replaced from the plot-count combo in refreshEnsembleCount; the last visible row is the one
   * that triggers the full redraw.
   */
  protected int visibleCount = 3;
  protected ArrayList<ProfileSlot> slots = new ArrayList<ProfileSlot>();
  /**
   * Basemap events are told apart from plot events by identity with this handler.
   */
  protected CursorTrackHandler basemapHandler = new CursorTrackHandler();

  protected JComboBox<String> plotCountCombo;
  protected JComboBox<String> headerCountCombo;
  protected JComboBox<String> headerPlotsCombo;
  protected BitmapCardWidget cardPanel       = new BitmapCardWidget(); // Put into LHS of split window

  protected PickerBasemapWidget basemapWidget;
  protected Sequence_MainWidget sharedSequence;
  protected PickDisplayWidget pickDisplay;

  protected EnsembleVisibleTraceSelectionWidget visibleTraces;
  protected EnsembleAxisSelectionWidget axisSelection;
  protected ProfileSelectorWidget profileSelector;
  protected Java2D_EnsembleDisplayOptionsWidget displayOptions;
  protected TraceBackgroundWidget traceBackground;

  /**
   * Runs on every slot's picks before that slot's own sequence.
   */
  protected EnsembleSource sharedSequenceHandler;

  /**
   * offsetLocker drives the stacked display's Y viewport and timeLocker its X viewport, both
   * through onChange and again after settings load in setNumber.
   */
  protected Java2D_AxisLocker offsetLocker, timeLocker;
  protected PickerGizmoWidget pickerGizmo;
  protected BitmapCardWidget controlCards = new BitmapCardWidget();

  protected Java2D_VertStackedEnsembleDisplayWidget stackedDisplay;

  /**
   * Loaded from optionsPath in setNumber; its MainWindowOptions section backs the combo bindings
   * and its Display section backs the stacked display.
   */
  protected ParamFile options = new ParamFile();
  protected String optionsPath;
  protected SettingsBinder settings = new SettingsBinder();


  /**
   * Order matters: slots exist before buildLeftPanel reads them, the left panel is built before
   * the right because it creates displayOptions, which buildEnsemblePanel hands to the stacked
   * display, and row layout and handler binding need both sides.
   */
  public BasicPickWidget_MultipleProfilePanel()
  {
    super(JSplitPane.HORIZONTAL_SPLIT);
    try
    {
      try
      {
        // Six base colors; the loop below fills the remaining entries from these.
        traceColors[0] = new Color(255, 128, 128);
        traceColors[1] = new Color(128, 255, 128);
        traceColors[2] = new Color(128, 128, 255);
        traceColors[3] = new Color(255, 255, 128);
        traceColors[4] = new Color(255, 128, 255);
        traceColors[5] = new Color(128, 255, 255);

        for (int i = 6; i < traceColors.length; i++)
        {
          // Wraps back to the base colors: index 8 gets traceColors[2] and index 11 gets
          // traceColors[5].
          traceColors[i] = traceColors[i % 6];
        }

        // Semi-transparent copies of the trace colors
        translucentColors = new Color[traceColors.length];
        for (int i = 0; i < traceColors.length; i++)
        {
          Color c = traceColors[i];
          translucentColors[i] = new Color(c.getRed(), c.getGreen(), c.getBlue(), 128);
        }
      }
      catch (Exception ee)
      {
        ee.printStackTrace();
      }

      // Add profiles
      for (int i = 0; i < profileCount; i++)
      {
        // Each slot listens only to its own handlers; onChange tells slots apart by which handler
        // object sent the event.
        ProfileSlot e = new ProfileSlot();
        e.pickHandler.addListener(this);
        e.closedLineHandler.addListener(this);
        e.cursorHandler.addListener(this);
        e.primaryClickHandler.addListener(this);
        e.mouseMoveHandler.addListener(this);
        e.secondaryClickHandler.addListener(this);
        slots.add(e);
      }

      setLeftComponent(buildLeftPanel());
      setRightComponent(buildDisplayPanel());

      // profileSelector is created inside buildLeftPanel, so this call has to follow it.
      profileSelector.initProfileSlots(profileCount);

      // Draw profile colors
      for (int i = 0; i < profileCount; i++)
      {
        // Uses the same color index as the row axis and the sequence tab label, so a profile looks
        // the same in every view.
        profileSelector.setProfileColor(i, traceColors[i]);
      }
      profileSelector.redrawPlotView();

      setOneTouchExpandable(true);
      // Global PicksChanged broadcasts arrive in onBroadcast; key-binding changes arrive in
      // onChange, which reattaches plot handlers.
      Broadcaster.getInstance().addListener(this);
      PickerKeyBindings.getInstance().getSettings().addListener(this);

      // Reads the three combos to set the row count and header layout; needs both the combos and
      // stackedDisplay, so it follows both builders.
      refreshEnsembleCount();

      rebuildSlotHandlers();

      // Azimuth changes reach onChange and refresh the visible slots without reloading or
      // reprocessing picks.
      profileSelector.getAzimuthSelector().getChangeNotifier().addListener(this);

      refreshTimer.start();
    }
    catch (Exception ex)
    {
      // A failure anywhere in construction is logged, not thrown, so the caller still gets a panel
      // that may be only partly built.
      ErrorLogger.log(ex);
    }
  }



  /**
   * Puts the stacked ensemble display beside the axis-lock cards; resize weight 1 gives all extra
   * width to the display side.
   */
  protected JComponent buildDisplayPanel()
  {
    try
    {
      JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      pane.setLeftComponent(buildEnsemblePanel());
      pane.setRightComponent(buildAxisLockPanel());
      pane.setOneTouchExpandable(true);
      pane.setResizeWeight(1);
      return pane;
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
      return null;
    }
  }


  protected JComponent buildEnsemblePanel()
  {
    try
    {
      LinearLayoutWidget l           = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
      // One row per slot; displayOptions was already created by buildLeftPanel, which the
      // constructor runs first.
      stackedDisplay                 = new Java2D_VertStackedEnsembleDisplayWidget(profileCount);

      stackedDisplay.setVisibleRows(visibleCount);
      // Provisional layout; refreshEnsembleCount later replaces the row count and per-row column
      // counts from the combos.
      stackedDisplay.setVisiblePlotCount(0, 1);
      stackedDisplay.setOptionsWidget(displayOptions);
      l.addComponent(stackedDisplay, 10);
      for (int i= 0; i < profileCount; i++)
      {
        // While profileCount is six, i % 10 equals i, so each row axis matches the selector and
        // tab color of its slot.
        stackedDisplay.setYAxisColor(i, traceColors[i % 10]);
      }

      // Row redraws come back through onStackChanged, which updates the basemap markers.
      stackedDisplay.addListener(this);

      return l;
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
      return null;
    }
  }


  protected JComponent buildAxisLockPanel()
  {
    try
    {
      controlCards.setPreferredSize(new Dimension(200, 500));

      LinearLayoutWidget l                   = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

      // Both lockers report to onChange, which applies their lock state and range to the stacked
      // display.
      offsetLocker = new Java2D_AxisLocker("Horizontal lock", "Lock axis ");
      offsetLocker.getChangeNotifier().addListener(this);

      timeLocker = new Java2D_AxisLocker("Time lock", "Lock axis ");
      timeLocker.getChangeNotifier().addListener(this);

      // Initial visible range of the time locker, from -400 to 500; setNumber may override it by
      // loading saved settings.
      timeLocker.showRange(-400, 500);

      l.addComponent(offsetLocker, 0);
      l.addComponent(timeLocker, 0);
      l.addSpacing(10);
      LayoutHelper.applyLayout(l, -1, null, true);

      pickerGizmo = new PickerGizmoWidget();


      controlCards.addCard(ToolbarIcon.TaskList, l, "Axis locks ");
      controlCards.addCard(ToolbarIcon.PickControl, pickerGizmo, "Picker controls");


      return controlCards;
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
      return null;
    }
  }


  /**
   * Set by valueChanged; once true, later list-selection events return straight away.
   */
  protected boolean busy = false;

  /**
   * Only sets the busy flag on the first call; later calls return at the check.
   */
  @Override
  public void valueChanged(ListSelectionEvent listSelectionEvent)
  {
    try
    {
      if (busy)
      {
        return;
      }
      busy = true;
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }


  protected JComponent buildBasemapPanel()
  {
    try
    {
      LinearLayoutWidget l           = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

      // The panel itself is passed in, so basemap callbacks such as setActiveShot land on the
      // empty methods at the end of this class.
      basemapWidget = new PickerBasemapWidget(this);
      l.addComponent(basemapWidget, 10);

      // The card is added to cardPanel here, so the caller can ignore the returned component.
      cardPanel.addCard(ToolbarIcon.Basemap, l, "Basemap");

      // Wire up events
      basemapHandler.addListener(this);

      // Clicks on the basemap go through basemapHandler and reach handleUserEvent with a negative
      // slot index.
      basemapWidget.setEventHandler(basemapHandler);

      return l;
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
      return null;
    }
  }


  /**
   * Tab 0 holds the shared sequence and tab i+1 holds slot i's sequence.
   */
  protected JTabbedPane tabs = new JTabbedPane();

  protected JComponent buildLeftPanel()
  {
    try
    {
      // Built with one entry per slot; the panel is its listener, and onChange treats an event
      // from it as a request to reload picks.
      profileSelector = new ProfileSelectorWidget(true, this, profileCount);

      cardPanel.addCard(ToolbarIcon.Profile, profileSelector, "Profile selection");

      plotCountCombo = profileSelector.getPlotCountCombo();
      headerCountCombo = profileSelector.getTextHeaderCombo();
      headerPlotsCombo = profileSelector.getPlotHeaderCombo();

      // A change in any of the three combos reaches itemStateChanged, which re-lays out the rows.
      plotCountCombo.addItemListener(this); // Listen for changes
      headerCountCombo.addItemListener(this);
      headerPlotsCombo.addItemListener(this);

      // Basemap
      buildBasemapPanel();

      // Shared sequence
      sharedSequence = new Sequence_MainWidget("MultiPicker", EnsembleSource.RunMode.Interactive);
      // Output changes from this handler reprocess every visible slot in onChange.
      sharedSequenceHandler = sharedSequence.getSequence();
      sharedSequenceHandler.addListener(this);
      tabs.addTab("Shared", sharedSequence);

      // Per-profile sequences
      for (int i = 0; i < profileCount; i++)
      {
        ProfileSlot p = slots.get(i);

        // Sequences are named MultiPicker_1 to MultiPicker_6: one-based, while slot indices start
        // at zero.
        p.sequence = new Sequence_MainWidget("MultiPicker_" + Integer.toString(i+1), EnsembleSource.RunMode.Interactive);
        String name = "# " + Integer.toString(i+1);
        tabs.addTab(name, p.sequence);
        p.sequenceHandler = p.sequence.getSequence();
        p.sequenceHandler.addListener(this);

        JLabel tabLabel = new JLabel(name);
        tabLabel.setForeground(traceColors[i]);
        // Offset by one because tab 0 is the shared sequence.
        tabs.setTabComponentAt(i+1, tabLabel);
      }

      cardPanel.addCard(ToolbarIcon.Sequence, tabs, "Ensemble processing sequence");

      axisSelection = new EnsembleAxisSelectionWidget();
      axisSelection.getChangeNotifier().addListener(this);
      // Starts in shot-ensemble mode before any saved settings are loaded.
      axisSelection.setEnsembleType(AssignmentMode.Shot);
      cardPanel.addCard(ToolbarIcon.Axis, axisSelection, "Horizontal axis selection");

      visibleTraces = new EnsembleVisibleTraceSelectionWidget(null);
      visibleTraces.getChangeNotifier().addListener(this);
      cardPanel.addCard(ToolbarIcon.VisibleTraces, visibleTraces, "Select visible traces");

      LinearLayoutWidget traceDisplay = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

      traceBackground = new TraceBackgroundWidget("Trace color");
      traceBackground.getChangeNotifier().addListener(this);

      // Has to exist before buildDisplayPanel runs, since buildEnsemblePanel passes it to the
      // stacked display.
      displayOptions = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
      displayOptions.getChangeNotifier().addListener(this);

      pickDisplay = new PickDisplayWidget();
      pickDisplay.getNotifier().addListener(this);

      traceDisplay.addComponent(displayOptions, 0);
      traceDisplay.addComponent(traceBackground, 0);
      traceDisplay.addComponent(pickDisplay, 10);
      cardPanel.addCard(ToolbarIcon.Wiggle, traceDisplay, "Wiggle display options");

      return cardPanel;
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
      return null;
    }
  }


  /**
   * The plot-count index is zero-based, so index 2 gives three visible rows; the header-count and
   * header-plots indices are used as they stand, as the header level and as the column count per
   * row.
   */
  protected void refreshEnsembleCount()
  {
    try
    {
      visibleCount = 1 + plotCountCombo.getSelectedIndex();
      stackedDisplay.setVisibleRows(visibleCount);

      int headers = headerCountCombo.getSelectedIndex();
      int plots = headerPlotsCombo.getSelectedIndex();

      for (int i = 0; i < visibleCount; i++)
      {
        // Only visible rows get a column count; rows at or beyond visibleCount keep whatever value
        // they had.
        stackedDisplay.setVisiblePlotCount(i, plots);  // Set number of columns per this row
        stackedDisplay.headerLevel = headers;
      }

      stackedDisplay.layoutRows();
    }
    catch (Exception e) { ErrorLogger.log(e);} }



  /**
   * Handles a cursor or keyboard event coming from one of the plots or from the basemap.
   * @param target the handler that produced the event
   * @param whichOffsetPlot index of the plot slot, negative for the basemap
   */
  protected void handleUserEvent(CursorTrackHandler target, int whichOffsetPlot)
  {
    try
    {
      PickerKeyBindings settings = PickerKeyBindings.getInstance();

      boolean isMap = target == basemapHandler;
      boolean wantPlot = whichOffsetPlot >= 0;
      ProfileSlot slot = null;
      // A negative index marks a basemap event and leaves slot null, so the pick-editing step
      // further down is skipped.
      if (whichOffsetPlot >= 0)
        slot = slots.get(whichOffsetPlot);


      // Hover returns after reporting the nearest shot for the trace under the cursor, before any
      // key or pick handling.
      if (target.hovering)
      {
        if (wantPlot)
          PickerKeyBindings.notifyNearestShotReceiver(this, slot.displayPicks, target.traceIndex);

        return;
      }

      // Events the key bindings mark as off stop here.
      if (settings.isOff(target))
      {
        return;
      }


      // Inline and crossline keys both step the offset bin in the profile selector: the prior keys
      // go back one bin and the next keys go forward one.
      if (settings.isPriorInline(target))
      {
        profileSelector.selectPreviousOffsetBin();
        return;
      }

      if (settings.isNextInline(target))
      {
        profileSelector.selectNextOffsetBin();
        return;
      }

      if (settings.isNextCrossline(target))
      {
        profileSelector.selectNextOffsetBin();
        return;
      }

      if (settings.isPriorCrossline(target))
      {
        profileSelector.selectPreviousOffsetBin();
        return;
      }


      boolean fromMap = false;

      // The basemap view state is pushed here and popped after the pick edit, and the basemap is
      // then repainted.
      if (settings.isGeomCorrection(target))
      {
        basemapWidget.pushViewState();

        fromMap = true;
      }


      if (slot != null)
      {
        // slot is null for basemap events, so picks are only edited from a plot. The view of
        // this slot's row is passed in.
        if (settings.handleCursor(target, slot.displayPicks, slot.pickSet, sharedSequenceHandler, wantPlot, stackedDisplay.getView(whichOffsetPlot), false))
          firePicksChanged(whichOffsetPlot, true, false);
      }

      // Restores the view pushed for the geometry-correction key.
      if (fromMap)
      {
        basemapWidget.popViewState();
        basemapWidget.getBasemap().getWidget().repaint();
      }
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }



  /**
   * Broadcasts that the picks of a slot have changed.
   */
  protected void firePicksChanged(int whichProfile, boolean broadcastPicks, boolean savePicks)
  {
    // Sends the slot's unprocessed pickSet, not displayPicks, as the payload.
    try
    {
      PickerKeyBindings p = PickerKeyBindings.getInstance();
      ProfileSlot slot = slots.get(whichProfile);

      int deadTime = 0;
      int deadFlag = 0;
      if (deadTime != 0)
      {
        basemapWidget.refresh(true);
      }

      if (broadcastPicks)
      {
        // onBroadcast merges PicksChanged payloads into each slot's pickSet by the Trace and
        // FBP_User headers.
        Broadcaster.broadcast(Broadcaster.BroadcastEvent.PicksChanged, this, slot.pickSet);
      }
    }
    catch (Exception ex) {ErrorLogger.log(ex);}
  }


  /**
   * Pushes current displayPicks to the visible rows without rerunning sequences. With visibleCount
   * 3, rows 0 and 1 get DoNothing and row 2 gets Unzoom, which draws the whole stack once.
   */
  protected void refreshAllSlots()
  {
    try
    {
      for (int i = 0; i < visibleCount - 1; i++)
        refreshSlot(i, RefreshMode.DoNothing);

      refreshSlot(visibleCount - 1, RefreshMode.Unzoom);
    }
    catch (Exception e) {ErrorLogger.log(e);}
  }

  /**
   * Reloads each visible slot's pickSet from its profile's offset gathers at the selected bin,
   * adding the next bin when two offsets are checked: bin 4 with the box checked loads bins 4 and
   * 5 into the same set.
   */
  protected void applyProfileSelection()
  {
    try
    {
      int which = profileSelector.getOffsetBinIndex();
      boolean isDouble = profileSelector.isTwoOffsetChecked();

      for (int i = 0; i < visibleCount; i++)
      {
        ProfileSlot p = slots.get(i);
        // Cleared first, so a row with no profile is left empty rather than keeping picks from the
        // previous bin.
        p.pickSet.reset(false);

        ProfileLine profile = profileSelector.getProfile(i);
        if (profile != null)
        {
          profile.getOffsetGathers().loadBinInto(which, p.pickSet, false, false);
          if (isDouble)
          {
            profile.getOffsetGathers().loadBinInto(which+1, p.pickSet, false, false);
          }

          // Header columns are updated, headers attached and traces sorted by offset before the
          // set enters the sequences.
          RefractionProject.getInstance().getPickStore().getTable().updateHeaderColumns(p.pickSet);

          RefractionProject.getInstance().attachHeaders(p.pickSet, true, true);

          RefractionProject.getInstance().sortByOffset(p.pickSet);
        }

        // Only the last visible row triggers the full redraw; earlier rows only receive data.
        if (i == visibleCount-1)
        {
          updateSlot(i, RefreshMode.Unzoom);
        }
        else
        {
          updateSlot(i, RefreshMode.DoNothing);
        }
      }
    }
    catch (Exception e) {ErrorLogger.log(e);}
  }


  /**
   * Each branch returns once it handles its sender. The selector checks come first, so selector
   * events never reach the slot loop.
   */
  public void onChange(Object sender, Object data)
  {
    try
    {
      if (sender == profileSelector.getAzimuthSelector())
      {
        refreshAllSlots();
        return;
      }

      if (sender == profileSelector)
      {
        applyProfileSelection();
        return;
      }

      PickerKeyBindings p = PickerKeyBindings.getInstance();

      // Set on every event past the selector checks; it is the same header name onBroadcast merges
      // on.
      p.userHeaderKey = "FBP_User";

      // Only visible slots are matched, so events from rows at or beyond visibleCount fall through
      // to the later checks.
      for (int i = 0; i < visibleCount; i++)
      {
        ProfileSlot profileSlot = slots.get(i);

        if (profileSlot.cursorHandler == sender)
        {
          handleUserEvent(profileSlot.cursorHandler, i);
          return;
        }

        if (sender == profileSlot.pickHandler)
        {
          // Drags in progress are ignored; picks change only when the segment is committed.
          if (profileSlot.pickHandler.rubberBanding)
          {
            return;
          }


          if (!profileSlot.pickHandler.committed)
            return;

          // Toggle appropriate picks.
          if (p.handlePolygon(profileSlot.pickHandler, profileSlot.displayPicks, profileSlot.pickSet))
          {
            firePicksChanged(i, true, false);
          }

          return;
        }

        if (sender == profileSlot.closedLineHandler)
        {
          if (profileSlot.closedLineHandler.rubberBanding)
          {
            return;
          }

          if (!profileSlot.closedLineHandler.committed)
            return;

          if (p.applyPolygonEdit(profileSlot.closedLineHandler, profileSlot.displayPicks, profileSlot.pickSet))
          {
            firePicksChanged(i, true, false);
          }

          return;
        }

        // A per-slot sequence change reprocesses only that slot. Without an output change the
        // event goes on through the remaining checks, none of which match it.
        if (sender == profileSlot.sequenceHandler)
        {
          if (profileSlot.sequenceHandler.status.outputChanged)
          {
            updateSlot(i, RefreshMode.JustRepaint);
          }
        }
      }

      // Key-binding changes can switch the mouse mode, so the plot handlers are reattached.
      if (sender == PickerKeyBindings.getInstance())
      {
        rebuildSlotHandlers();
        return;
      }

      if (sender == basemapHandler)
      {
        // The negative index tells handleUserEvent that the event came from the basemap.
        handleUserEvent(basemapHandler, -9999);
        return;
      }

      for (int i = 0; i < profileCount; i++)
      {
      }

      // A shared-sequence output change reprocesses every visible slot and repaints on the last
      // one.
      if (sender == sharedSequenceHandler)
      {
        if (sharedSequenceHandler.status.outputChanged)
        {
          for (int i = 0; i < visibleCount-1; i++)
          {
            updateSlot(i, RefreshMode.DoNothing);
          }
          updateSlot(visibleCount - 1, RefreshMode.JustRepaint);
        }
        if (sharedSequenceHandler.status.settingsChanged)
        {
          return;
        }
        return;
      }

      // Even spacing swaps the trace-header axis for a uniform one; setNumber repeats both
      // branches after loading options.
      if (sender == axisSelection)
      {
        if (axisSelection.isEvenSpacing())
        {
          stackedDisplay.setTitle("Trace", "TempAxisValue");
          stackedDisplay.setHeaderType(HeaderType.UniformSpacing);
        }
        else
        {
          stackedDisplay.setTitle(axisSelection.getAxisHeaderTable(), axisSelection.getAxisHeaderColumn());
          stackedDisplay.setHeaderType(HeaderType.TraceHeader);
        }

        refreshAllSlots();
        return;
      }

      if (sender == offsetLocker)
      {
        stackedDisplay.setViewportY(offsetLocker.isLocked(), offsetLocker.getMin(), offsetLocker.getMax());
        return;
      }

      if (sender == timeLocker)
      {
        stackedDisplay.setViewportX(timeLocker.isLocked(), timeLocker.getMin(), timeLocker.getMax());
        return;
      }

      if (sender == visibleTraces)
      {
        refreshAllSlots();
        return;
      }

      if (sender == traceBackground)
      {
        refreshAllSlots();
        return;
      }

      if (sender == displayOptions)
      {
        // Settings are saved before the refresh, so the changed display options are written out.
        disposeWidgets();
        refreshAllSlots();
        return;
      }

      if (sender == pickDisplay)
      {
        disposeWidgets();
        refreshAllSlots();
        return;
      }

    }
    catch (Exception e)
    {ErrorLogger.log(e);}
  }





  /**
   * Runs when the garbage collector finalizes the panel and saves widget settings; any exception
   * is logged.
   */
  @Override
  protected void finalize()
  {
    try
    {
      disposeWidgets();
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  protected int instanceNumber = 1;

  @Override
  public int getNumber()
  {
    return instanceNumber;
  }

  /**
   * Reads and writes widgets made by the builders, so it must follow construction. With number 2,
   * options load from <guiOptionsPath>/MultiOffsetPanelPicker2Options.xml, the shared sequence
   * from MultiOffsetPanelPicker2.SequenceXML and slot 0's from
   * MultiOffsetPanelPicker2_1.SequenceXML.
   */
  @Override
  public void setNumber(int number)
  {
    this.instanceNumber = number;

    try
    {
      String prefix = RefractionProject.getInstance().getGuiOptionsPath() + "/" + "MultiOffsetPanelPicker" + Integer.toString(instanceNumber);
      optionsPath = prefix + "Options.xml";

      // Load the saved options
      options.load(optionsPath);


      settings.addComboBinding("PlotCount", plotCountCombo, 3);
      settings.addComboBinding("NumHeaders", headerCountCombo, 2);
      settings.addComboBinding("NumHeaderPlots", headerPlotsCombo, 1);

      settings.setModel(options.getSection("MainWindowOptions"));

      axisSelection.loadSettings(options);
      displayOptions.loadSettings(options);
      visibleTraces.loadSettings(options);
      traceBackground.loadColorOptions(options);

      offsetLocker.loadSettingsFrom(options, "OffsetLocker");
      timeLocker.loadSettingsFrom(options, "TimeLocker");

      // Load sequences
      String seqPath = prefix + ".SequenceXML";
      sharedSequence.loadSequence(seqPath);

      for (int i = 0; i < profileCount; i++)
      {
        ProfileSlot p = slots.get(i);

        seqPath = prefix + "_" + Integer.toString(i+1) + ".SequenceXML";
        p.sequence.loadSequence(seqPath);
      }


      // Assign stacked display locks
      stackedDisplay.setViewportY(offsetLocker.isLocked(), offsetLocker.getMin(), offsetLocker.getMax());
      // Lock states come from the settings just loaded, so they are applied here instead of
      // waiting for a locker event.
      stackedDisplay.setViewportX(timeLocker.isLocked(), timeLocker.getMin(), timeLocker.getMax());

      // Apply display options
      stackedDisplay.setDataWrapper(options.getSection("Display"));

      // Set headers after loading the options
      if (axisSelection.isEvenSpacing())
      {
        // Runs after loading, so the header setup follows the restored axis selection.
        stackedDisplay.setTitle("Trace", "TempAxisValue");
        stackedDisplay.setHeaderType(HeaderType.UniformSpacing);
      }
      else
      {
        stackedDisplay.setTitle(axisSelection.getAxisHeaderTable(), axisSelection.getAxisHeaderColumn());
        stackedDisplay.setHeaderType(HeaderType.TraceHeader);
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }


  /**
   * Saves the settings of the option widgets.
   */
  public void disposeWidgets()
  {
    try
    {
      // Save main settings
      settings.saveAll();

      // Called from finalize and before refreshes caused by the display-option and pick-display
      // widgets, so current widget values are written each time.
      axisSelection.applySettings();
      displayOptions.saveSettings();
      offsetLocker.applySettings();
      timeLocker.applySettings();

      visibleTraces.saveSettings();
      traceBackground.saveColorOptions();
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void onItemSelected(PopupMenuButton host, String command)
  {
  }

  protected String pendingCommand = "";

  /**
   * Does nothing while pendingCommand is null or empty; otherwise prompts to copy auto picks for
   * that command.
   */
  @Override
  public void onChanged(ActionList host)
  {
    try
    {
      if (pendingCommand == null)
        return;

      if (pendingCommand.isEmpty())
        return;

      DelayTimePrompts.getInstance().promptCopyAutoPicks(pendingCommand);
    }
    catch (Exception e) {ErrorLogger.log(e);}
  }


  /**
   * Only events from refreshTimer get past the source check.
   */
  @Override
  public void actionPerformed(ActionEvent actionEvent)
  {
    try
    {
      if (actionEvent.getSource() != refreshTimer)
        return;



    }
    catch (Exception e) {ErrorLogger.log(e);}
  }

  /**
   * JComboBox fires separate deselect and select events, so a single combo change re-lays out the
   * rows twice.
   */
  @Override
  public void itemStateChanged(ItemEvent itemEvent)
  {
    try
    {
      refreshEnsembleCount();
    }
    catch (Exception e) {ErrorLogger.log(e);}
  }



  /**
   * Marks the shot locations of the visible slots on the basemap when the first row is redrawn.
   */
  @Override
  public void onStackChanged(Java2D_VertStackedEnsembleDisplayWidget host, int row, boolean imageDrawn)
  {
    try
    {
      if (imageDrawn)
      {
        // Markers are drawn only when the redrawn row is row 0.
        if (row == 0)
        {
          // One marker per visible slot, placed at its lastPickIndex in the slot's color; a slot
          // still at the -9999 default passes that sentinel.
          LabeledPoints locations = new LabeledPoints("Shot");
          for (int i = 0; i < visibleCount; i++)
          {
            locations.addMarker(slots.get(i).lastPickIndex, traceColors[i]);
          }

          // Old overlays are cleared first so markers from earlier redraws do not pile up.
          basemapWidget.clearOverlays();
          basemapWidget.addOverlay(locations, -9999);
          basemapWidget.refresh(false);
        }
      }
    }
    catch (Exception e) { ErrorLogger.log(e);}
  }









  public void onBroadcast(Broadcaster.BroadcastEvent type, Object sender, Object obj)
  {
    try
    {
      if (type == Broadcaster.BroadcastEvent.OffsetBinSizeChanged)
      {

      }

      // Any event other than PicksChanged stops here.
      if (type != Broadcaster.BroadcastEvent.PicksChanged)
      {
        return;
      }

      // A payload that is not a DataSet throws ClassCastException, which the catch logs.
      DataSet gathered = (DataSet) obj;

      int totalMods = 0;
      // Merges into every slot, visible or not, so hidden rows hold current picks when the row
      // count grows.
      for (int i = 0; i < profileCount; i++)
      {
        ProfileSlot profileSlot = slots.get(i);
        int mods = EnsembleUtil.mergePicks(gathered, profileSlot.pickSet, "Trace", "FBP_User");

        // Sticky flag that becomes 1 once any slot reports a positive count: per-slot counts 0, 2,
        // 0 give 0, 1, 1.
        totalMods = totalMods == 0 && mods <= 0 ? 0 : 1;
      }

      if (totalMods == 0)
      {
        return;
      }

      // Only visible slots are reprocessed, and only the last one repaints.
      for (int i = 0; i < visibleCount; i++)
      {
        ProfileSlot e = slots.get(i);

        if (i == visibleCount-1)
        {
          updateSlot(i, RefreshMode.JustRepaint);
        }
        else
        {
          updateSlot(i, RefreshMode.DoNothing);
        }
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }



  /**
   * Pushes a slot's processed picks into the display widgets.
   */
  protected void refreshSlot(int slotNumber, RefreshMode mode)
  {
    try
    {
      // Rows outside the visible range and calls made while updates are suspended are ignored.
      if (slotNumber < 0 || slotNumber >= visibleCount)
      {
        return;
      }

      ProfileSlot p = slots.get(slotNumber);

      if (AppContext.updatesSuspended)
      {
        return;
      }

      // The azimuth filter runs first, so every later step and view sees the filtered picks.
      profileSelector.getAzimuthSelector().applyAzimuthFilter(p.displayPicks, true);

      if (p.displayPicks != null)
      {
        pickDisplay.drawTo(p.displayPicks);
      }
      stackedDisplay.setData(slotNumber, p.displayPicks);

      visibleTraces.applyVisibleTraces(p.displayPicks);
      traceBackground.applyToTraces(p.displayPicks);

      if (axisSelection.isEvenSpacing())
      {
        axisSelection.applyAxis(p.displayPicks);
      }

      // Sorting comes after visibility, color and axis values are set on the traces.
      EnsembleUtil.sortTraces(p.displayPicks);

      // Unzoom redraws the whole stack and updates its view, JustRepaint only revalidates, and
      // DoNothing leaves drawing to a later call on another row.
      if (mode == RefreshMode.Unzoom)
      {
        stackedDisplay.drawAll();
        stackedDisplay.updateView();
      }
      else if (mode == RefreshMode.JustRepaint)
      {
        stackedDisplay.revalidatePlots();
      }
      else if (mode == RefreshMode.DoNothing)
      {

      }

    }
    catch (Exception ex) { ErrorLogger.log(ex);}
  }


  /**
   * Runs the slot's picks through the shared and the per-slot sequence, then refreshes the slot.
   */
  protected void updateSlot(int slotNumber, RefreshMode mode)
  {
    try
    {
      if (slotNumber < 0 || slotNumber >= visibleCount)
      {
        return;
      }

      ProfileSlot p = slots.get(slotNumber);

      if (AppContext.updatesSuspended)
      {
        return;
      }

      // sourcePicks is refilled from pickSet on each call, so the sequences work on the copy
      // rather than on the picks being edited.
      p.sourcePicks.clear();
      p.pickSet.copyTo(p.sourcePicks);
      p.sourcePicks.reset();

      // With no traces, the sequences are not run and the empty copy is displayed.
      if (p.sourcePicks.getTraceCount() > 0)
      {
        // Shared sequence first, then this slot's sequence on the shared output.
        p.displayPicks = sharedSequenceHandler.apply(p.sourcePicks);
        p.displayPicks = p.sequenceHandler.apply(p.displayPicks);
      }
      else
      {
        p.displayPicks = p.sourcePicks;
      }

      // Only row 0 sets the axis and counts visible traces, so those widgets follow the first
      // profile.
      if (slotNumber == 0)
      {
        axisSelection.applyAxis(p.displayPicks);

        visibleTraces.countVisibleTraces(p.displayPicks);
      }

      refreshSlot(slotNumber, mode);
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }


  //
  // Unused listener callbacks
  //

  @Override
  public void setActiveShot(int newIndex)
  {
  }

  @Override
  public void onReceiverDragged(double x, double y)
  {
  }
  @Override
  public void onReceiverDropped(double x, double y)
  {
  }
  @Override
  public void onShotDragged(double x, double y)
  {
  }
  @Override
  public void onShotDropped(double x, double y)
  {
  }

  @Override
  public void setActiveReceiver(int receiver)
  {
  }

  @Override
  public void setActiveShotDepth(int shot, int keyIndex)
  {
  }

  @Override
  public void setSelectedCmp(int row, int col)
  {
  }

  @Override
  public void setSelectedBin(int index)
  {
  }

  @Override
  public void setSelection(DataSet newSelection)
  {
  }


  /**
   * Re-attaches the mouse handlers of each slot to its plot according to the current picker mode.
   */
  protected void rebuildSlotHandlers()
  {
    try
    {
      // Handlers are cleared first so repeated calls after key-binding changes do not attach
      // duplicates.
      stackedDisplay.clearEventHandlers();

      PickerKeyBindings keys = PickerKeyBindings.getInstance();

      // In edit modes the pick handler takes the click, otherwise the primary click handler does. The two
      // are never attached together.
      boolean editPicks = (keys.mouseMode == PickerKeyBindings.PickerMode.ControlPointAdd ||
              keys.mouseMode == PickerKeyBindings.PickerMode.ControlPointKill ||
              keys.mouseMode == PickerKeyBindings.PickerMode.ControlPointSelect);

      // Covers every slot, not just visible rows, so hidden rows already have handlers when the
      // row count grows.
      for (int i = 0; i < slots.size(); i++)
      {
        stackedDisplay.refreshPlot(i);
        ProfileSlot slot = slots.get(i);


        if (editPicks)
        {
          stackedDisplay.setPlotHandler(i, slot.pickHandler);
        }
        else
        {
          stackedDisplay.setPlotHandler(i, slot.primaryClickHandler);
        }

        // The closed-line, secondary-click, move and cursor handlers are attached in every mode.
        stackedDisplay.setPlotHandler(i, slot.closedLineHandler);

        stackedDisplay.setPlotHandler(i, slot.secondaryClickHandler);

        stackedDisplay.setPlotHandler(i, slot.mouseMoveHandler);

        stackedDisplay.setPlotHandler(i, slot.cursorHandler);

        // Binding runs once for each slot, after that slot's handlers are set.
        stackedDisplay.bindEventHandlers();

      }
    }
    catch (Exception ex) {ErrorLogger.log(ex);}
  }
}
