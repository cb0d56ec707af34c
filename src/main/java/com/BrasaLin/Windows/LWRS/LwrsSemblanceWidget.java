/*
 * Shows the semblance of one bin of a profile at a time and lets the user move between bins and
 * edit that bin's velocity picks. The combo box, slider, skip buttons and setBin all change the
 * shared currentBin field and then call refreshDisplay, which redraws the semblance plot for that
 * bin. The ignoreEvents flag stops the combo and slider listeners from reacting while code moves
 * those controls itself. Clicks on the plot add or remove picks, and the automated pick button
 * copies picks to the next bin. Every pick edit is saved through the gather's velocity pick store,
 * and the plots are placed by hand in a panel with no layout manager.
 */
package com.BrasaLin.Windows.LWRS;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorWidgets.Java2D_HorizontalColorCompositeWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Java2D_XAxisWidget;
import com.BrasaLin.Windows.Java2D.Java2D_YAxisWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.Geometry.TracePlot;
import com.BrasaLin.Windows.Java2D.Geometry.CurvePaintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.grid3.GatherProcessor;
import com.BrasaLin.grid3.VelocityPicks;
import com.BrasaLin.grid3.VolumeGrid;
import com.BrasaLin.gathers.ProfileLine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Displays the semblance of the bins of a profile and lets the user
 * navigate between bins and edit velocity picks.
 */
public class LwrsSemblanceWidget extends LinearLayoutWidget
                                 implements ActionBroadcaster.ChangeListener2,
                                            Broadcaster.BroadcastListener,
                                            Java2D_HorizontalColorCompositeWidget.CompositeListener,
                                            Java2D_Widget.PaintListener,
                                            ActionListener, ComponentListener,  ItemListener, ChangeListener
{
  protected Java2D_YAxisWidget         yAxisWidget;
  /**
   * Draws the semblance layer of the current bin and its picks, and is the only widget given the
   * mouse and click handlers in initHandlers.
   */
  protected Java2D_Widget              semblanceWidget;
  protected Java2D_XAxisWidget         velocityAxis;
  /**
   * Shown only while the gather box is checked, and only when layoutComponents runs.
   */
  protected Java2D_Widget              gatherWidget;
  protected Java2D_XAxisWidget         offsetAxis;

  /**
   * Its ColorScale model is passed to both plot widgets, so the ramp built in the constructor
   * colors both plots.
   */
  protected Java2D_HorizontalColorCompositeWidget colorScale = null;

  protected JPanel      plotPanel    = new JPanel();
  protected JCheckBox   showGatherBox = new JCheckBox("Show gather");
  protected JComboBox<String>   binCombo = new JComboBox<String>();
  protected JButton    previousBinButton;
  protected JComboBox<String> skipCombo = new JComboBox<String>();
  protected JButton    nextBinButton;
  protected JLabel      statusLabel  = new JLabel("");
  protected JSlider     binSlider    = new JSlider();
  /**
   * True while code changes the combo or slider itself, so itemStateChanged and stateChanged skip
   * those events instead of refreshing again. It starts true, so neither control reacts until
   * reloadGather loads a gather.
   */
  protected boolean     ignoreEvents = true;
  protected JLabel     pickLabel   = new JLabel("", SwingConstants.RIGHT);
  protected JButton    removeAllButton;
  protected JButton    moveRightButton;
  protected JButton    moveLeftButton;
  protected JButton    pickButton;
  protected JButton    toggleButton;

  protected ProfileLine               gather;         // Active gather object
  /**
   * The listener passed to the constructor is the only listener this class adds.
   */
  protected ActionBroadcaster selectionModel = new ActionBroadcaster();

  public ActionBroadcaster getSelectionModel() { return selectionModel; }

  protected DataSet currentPicks;
  protected TracePlot      pickMarker   = new TracePlot();
  protected CurvePaintable offsetMarker = new CurvePaintable();

  protected Extent gridOverlay    = new Extent();
  protected Extent borderOverlay = new Extent();
  protected Extent labelOverlay  = new Extent();

  protected MouseMoveHandler mouseHandler = new MouseMoveHandler();
  /**
   * Its clicks reach onChange(source, context), which checks the source against this instance.
   */
  protected ClickConsumer    clickHandler = new ClickConsumer(1);

  /**
   * Gathers are loaded into it by setCurrentPicks.
   */
  protected GatherProcessor semblanceModel  = new GatherProcessor();

  public GatherProcessor getSemblanceModel() { return semblanceModel; }

  /**
   * Construct the display widget
   */
  public LwrsSemblanceWidget(ActionBroadcaster.ChangeListener2 listener)
  {
    super(LinearLayoutWidget.Orientation.Vertical, 3, null);

    try
    {
      // Registering with the global Broadcaster lets onBroadcast reload the gather when its
      // semblance is recomputed.
      selectionModel.addListener(listener);
      Broadcaster.getInstance().addListener(this);

      // Initialize all top level objects

      statusLabel.setPreferredSize(new Dimension(120, 18));
      statusLabel.setMinimumSize(new Dimension(80, 18));

      LinearLayoutWidget sidebar = addVerticalPanel(3, "Bin navigation", 0);

      // Item i holds the text i+1, and skipForward and skipBackward read the skip as selected
      // index + 1.
      for (int i = 1; i <= 10; i++)
        skipCombo.addItem(String.format("%d", i));
      skipCombo.setSelectedIndex(0);

      sidebar.addComponent(new JLabel("Bin:"), 0);
      sidebar.addComponent(binCombo, 2);
      previousBinButton = sidebar.addButton("<<", this, 0);
      nextBinButton = sidebar.addButton(">>", this, 0);
      sidebar.addComponent(new JLabel("Skip:"), 0);
      sidebar.addComponent(skipCombo, 0);
      sidebar.addComponent(binSlider, 10);
      sidebar.addComponent(statusLabel, 2);
      showGatherBox.addActionListener(this);
      // Both controls lead to refreshDisplay, and ignoreEvents guards each of them.
      binCombo.addItemListener(this);
      binSlider.addChangeListener(this);

      LinearLayoutWidget pickDistribution = addVerticalPanel(3, "Automated picks", 0);
      moveLeftButton = pickDistribution.addButton("Move left and pick", this, 0);
      moveRightButton = pickDistribution.addButton("Move right and pick", this, 0);
      removeAllButton = pickDistribution.addButton("Remove all picks", this, 0);
      pickDistribution.addComponent(pickLabel, 20);

      addComponent(plotPanel, 10);

      // With no layout manager, the child widgets have no size until layoutComponents sets their
      // bounds here and on every resize.
      plotPanel.setLayout(null);

      colorScale = new Java2D_HorizontalColorCompositeWidget(this);
      ColorScale model = colorScale.getColorScale();

      // Anchors are placed at 0, count/3, 2*(count/3) and count-1 using integer division. For
      // example, a count of 256 gives anchors at 0, 85, 170 and 255.
      int count = model.getColorCount();
      int range = count / 3;
      model.setColor(0, Color.black);
      model.setColor(range, Color.blue);
      model.setColor(2 * range, Color.red);
      model.setColor(count - 1, Color.yellow);

      // Fills the colors between the anchors, giving a black to blue to red to yellow ramp.
      model.interpolate(0, range);
      model.interpolate(range, 2 * range);
      model.interpolate(2 * range, count - 1);

      // Add  Y axis widget
      yAxisWidget     = new Java2D_YAxisWidget();
      velocityAxis    = new Java2D_XAxisWidget();
      velocityAxis.setLabel("Velocity");
      offsetAxis      = new Java2D_XAxisWidget();
      offsetAxis.setLabel("Offset");

      semblanceWidget = new Java2D_Widget(model);
      gatherWidget    = new Java2D_Widget(model);

      // Lets onPaint copy each plot's transform ranges onto its axes after every paint.
      semblanceWidget.addPaintListener(this);
      gatherWidget.addPaintListener(this);

      plotPanel.addComponentListener(this);

      plotPanel.add(colorScale);
      plotPanel.add(yAxisWidget);
      plotPanel.add(velocityAxis);
      plotPanel.add(offsetAxis);
      plotPanel.add(semblanceWidget);
      plotPanel.add(gatherWidget);

      // Some additional widget customization
      mouseHandler.addListener(this);
      clickHandler.addListener(this);

      // Must run after semblanceWidget exists. If the panel has no size yet, layoutComponents
      // returns early and componentResized does the layout later.
      initHandlers();
      layoutComponents();
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
  * Reinitialize all internal widget elements because of a change in one of the
  * top level model references.
  */
 protected void reloadGather()
 {
   try
   {
     // If the gather is null or its semblance is not ready, the method returns with events still
     // ignored, so the combo and slider do nothing until a later reload succeeds.
     ignoreEvents = true;

     if (gather == null) return;
     if (!gather.getSemblance().isReady()) return;

     // Reset before refreshBinCombo, which selects the item at currentBin.
     currentBin = 0;

     // The slider counts bins from 1 and the combo from 0. For example, 12 bins give slider values
     // 1..12 and combo indexes 0..11.
     binSlider.setMaximum(gather.getBinCount());
     binSlider.setMinimum(1);
     binSlider.setValue(1);
     refreshBinCombo();

     // Events are turned back on before refreshDisplay, which reads currentBin from the combo
     // selection.
     ignoreEvents = false;
     refreshDisplay();
   } catch (Exception e) {
     ErrorLogger.log(e);
   }
 }

 public void setGather(ProfileLine data)
 {
   try
   {
     // A null gather stops in reloadGather before any widget is touched.
     gather = data; reloadGather();
   } catch (Exception e) {
     ErrorLogger.log(e);
   }
 }

 public void onBroadcast(Broadcaster.BroadcastEvent e, Object source, Object context)
 {
   try
   {
     // Any other broadcast event is ignored.
     if (e == Broadcaster.BroadcastEvent.ProfileSemblanceRecomputed)
       reloadGather();
   } catch (Exception ex) {
     ErrorLogger.log(ex);
   }
 }

 protected VelocityPicks getCurrentTrace()
 {
   try
   {
     return getTrace(currentBin);
   } catch (Exception e) {
     ErrorLogger.log(e);
   }
   return null;
 }

 /**
  * Returns null, after logging, when the gather is null or the lookup throws. Callers check for
  * null before using the result.
  */
 protected VelocityPicks getTrace(int bin)
 {
   try
   {
     return gather.getVelocityPicks().getTrace(bin);
   } catch (Exception e) {
     ErrorLogger.log(e);
   }
   return null;
 }

 /**
  * The result tells actionPerformed whether to advance. It is false at the last bin or when the
  * current bin has no picks. It is true when the next bin already has picks, or after picking has
  * been tried there.
  */
 protected boolean pickForward()
 {
   try
   {
     pickLabel.setText("");

     if (currentBin >= gather.getBinCount()-1)
       return false;

     VolumeGrid semb = gather.getSemblance();
     VelocityPicks lastPick   = getTrace(currentBin);
     VelocityPicks currentPick = getTrace(currentBin+1);

     if (lastPick.getPickCount() < 1) {
       pickLabel.setText("Current location not picked");
       pickLabel.setForeground(Color.red);
       return false;
     }

     if (currentPick.getPickCount() >= 1) {
       pickLabel.setText("Next location already picked");
       pickLabel.setForeground(Color.red);
       return true;
     }

     int madePick = 0;
     // For each pick in the current bin, findPeak searches the next bin's semblance starting from
     // that pick's time and velocity. On success the peak is read from the grid's peakX and peakY
     // fields, so they must be read straight after the call.
     for (int i = 0; i < lastPick.getPickCount(); i++)
     {
       VelocityPicks.Pick p = lastPick.getPick(i);
       if (semb.findPeak(p.time, p.velocity, currentBin+1 ))
       {
         madePick++;
         currentPick.addPick(semb.peakX, semb.peakY);
       }
     }

     // Saves only when at least one pick was added. The method still returns true, so the caller
     // advances even when no peak was found.
     if (madePick < 1)
       pickLabel.setText("Failed to make picks at new location");
     else
       gather.getVelocityPicks().save();
     return true;
   }
   catch (Exception ex) {
     ErrorLogger.log(ex);
   }
   return false;
 }

 /**
  * Clears both plots but adds elements only to the semblance plot. currentBin is re-read from the
  * combo, so callers set the combo selection first.
  */
 protected void refreshDisplay()
 {
   try
   {
     statusLabel.setText("");
     semblanceWidget.clearElements();
     gatherWidget.clearElements();

     if (gather == null) { gatherWidget.repaint(); semblanceWidget.repaint(); return; }

     currentBin = binCombo.getSelectedIndex();

     VolumeGrid semb = gather.getSemblance();
     VelocityPicks pick = getCurrentTrace();

     // The layer index is layerStart plus the bin. For example, layerStart 0 and bin 4 give layer
     // 4.
     semblanceWidget.addElement(semb, semb.layerStart+currentBin);
     if (pick != null)
       semblanceWidget.addElement(pick, VelocityPicks.PlotMode.Semblance.ordinal());

     // With the Inverted layer type, the plot's X axis covers the grid's Y extent and the plot's Y
     // axis covers the grid's X extent. onPaint copies these ranges to the velocity and Y axes.
     semblanceWidget.getTransform().setLayerType(ViewTransform.LayerType.Inverted);
     semblanceWidget.getTransform().setXRange(semb.getYMin(), semb.getYMax());
     semblanceWidget.getTransform().setYRange(semb.getXMin(), semb.getXMax());
     semblanceWidget.getTransform().update();

     semblanceWidget.repaint();

     // The trace count is optional. If it fails, the status stays blank and the redraw above still
     // stands.
     try
     {
       int traceCount = gather.getBin(currentBin).traceCount;
       statusLabel.setText(traceCount + " traces in the current bin");
     } catch (Exception ex) { }
   } catch (Exception e) {
     ErrorLogger.log(e);
   }
 }

 protected void refreshBinCombo()
 {
   try
   {
     // Set before removeAllItems so the deselect events from clearing and refilling do not trigger
     // refreshDisplay.
     ignoreEvents = true;
     binCombo.removeAllItems();

     if (gather == null) return;

     for (int i = 0; i < gather.getBinCount(); i++)
       binCombo.addItem(Integer.toString(i+1));
     binCombo.setSelectedIndex(currentBin);

     ignoreEvents = false;
   } catch (Exception e) {
     ErrorLogger.log(e);
   }
 }

 /**
  * The 0-based index of the displayed bin, shared by every navigation method. The slider always
  * shows currentBin + 1.
  */
 protected int currentBin = 0;

 /**
  * Internal method that gets called when the bin value is modified.
  */
 @Override
 public void itemStateChanged(ItemEvent e)
 {
   try
   {
     if (!ignoreEvents && e.getSource() == binCombo)
     {
       // Mirrors the combo onto the slider with events ignored, so stateChanged does not echo the
       // change back.
       ignoreEvents = true;
       currentBin = binCombo.getSelectedIndex();
       binSlider.setValue(currentBin+1);
       ignoreEvents = false;

       refreshDisplay();
     }
   } catch (Exception ex) {
     ErrorLogger.log(ex);
   }
 }

 public void setBin(int newBin)
 {
   try
   {
     // Clamps to the valid range. For example, with 12 bins, 15 becomes 11 and -3 becomes 0.
     int bin = Math.min(Math.max(0, newBin), gather.getBinCount()-1);
     ignoreEvents = true;
     currentBin = bin;
     binSlider.setValue(currentBin+1);
     binCombo.setSelectedIndex(currentBin);
     ignoreEvents = false;

     refreshDisplay();
   } catch (Exception e) {
     ErrorLogger.log(e);
   }
 }

 @Override
 public void stateChanged(ChangeEvent e)
 {
   try
   {
     if (!ignoreEvents && e.getSource() == binSlider)
     {
       // Mirrors the slider onto the combo, turning the 1-based slider value back into a 0-based
       // index.
       ignoreEvents = true;
       currentBin = binSlider.getValue()-1;
       binCombo.setSelectedIndex(currentBin);
       ignoreEvents = false;

       refreshDisplay();
     }
   } catch (Exception ex) {
     ErrorLogger.log(ex);
   }
 }

 protected void skipForward()
 {
   try
   {
     // Item index 2 means a skip of 3. For example, from bin 10 of 12 bins, 13 is clamped to 11.
     int skip = 1+skipCombo.getSelectedIndex();
     currentBin += skip;
     currentBin = Math.min(currentBin, gather.getBinCount()-1);

     ignoreEvents = true;
     binCombo.setSelectedIndex(currentBin);
     binSlider.setValue(currentBin+1);
     ignoreEvents = false;

     refreshDisplay();
   } catch (Exception e) {
     ErrorLogger.log(e);
   }
 }

 protected void skipBackward()
 {
   try
   {
     int skip = 1+skipCombo.getSelectedIndex();

     currentBin -= skip;
     // For example, from bin 1 with a skip of 3, -2 is clamped to 0.
     currentBin = Math.max(currentBin, 0);

     ignoreEvents = true;
     binCombo.setSelectedIndex(currentBin);
     binSlider.setValue(currentBin+1);
     ignoreEvents = false;

     refreshDisplay();
   } catch (Exception e) {
     ErrorLogger.log(e);
   }
 }

 /**
 * Required interface method for ActionListener, called when the button is pressed.
 */
 @Override
 public void actionPerformed(ActionEvent e)
 {
   try
   {
     if (removeAllButton == e.getSource())
     {
       // Clears the picks of every bin and saves, then continues to the checks below, which do not
       // match this source.
       for (int i = 0; i < gather.getBinCount(); i++)
       {
         getTrace(i).clearPicks();
         gather.getVelocityPicks().save();
       }
       refreshDisplay();
     }

     // The return stops the move from also being handled by the other button checks. Each move
     // requires at least one bin.
     if (gather.getBinCount() >= 1 && e.getSource() == moveRightButton) {
       if (pickForward()) skipForward();
       return;
     }

     if (gather.getBinCount() >= 1 && e.getSource() == previousBinButton)
       skipBackward();
     if (gather.getBinCount() >= 1 && e.getSource() == nextBinButton)
       skipForward();
   } catch (Exception ex) {
     ErrorLogger.log(ex);
   }
 }

 /**
 * Registers the mouse move and click handlers on the semblance plot.
 */
 protected void initHandlers()
 {
   try
   {
     // Clearing first stops repeated calls from registering the same handlers twice.
     semblanceWidget.clearEventHandlers();
     semblanceWidget.addEventHandler(mouseHandler);
     semblanceWidget.addEventHandler(clickHandler);
   } catch (Exception e) {
     ErrorLogger.log(e);
   }
 }

 public void refreshMarkers()
 {
   try
   {
     // Empties both plots and adds the pick and offset markers to the gather plot only when
     // pickMarker has a data set. The -9999 argument is passed as given.
     semblanceWidget.clearElements();
     gatherWidget.clearElements();

     if (pickMarker.getDataSet() != null)
     {
       gatherWidget.addElement(pickMarker, -9999);
       gatherWidget.addElement(offsetMarker, -9999);
     }
   } catch (Exception e) {
     ErrorLogger.log(e);
   }
 }

 public void onReset() { }


 /**
  * Sets the current pick list and loads its gathers; a null list clears the plots.
  */
public void setCurrentPicks(DataSet pickList) {
  // A null list empties both plots, resets their transforms and repaints them. Otherwise the
  // gathers are loaded into semblanceModel, with false passed as the second argument.
  try {
    currentPicks = pickList;
    if (currentPicks == null) {
      semblanceWidget.clearElements();
      gatherWidget.clearElements();
      semblanceWidget.resizeTransform();
      gatherWidget.resizeTransform();
      semblanceWidget.repaint();
      gatherWidget.repaint();
      return;
    }
    if (currentPicks != null)
      semblanceModel.loadGathers(currentPicks, false);
  } catch (Exception ex) {
    ErrorLogger.log(ex);
  }
}

/**
 * Called by the click handler; removes or adds a pick in the current bin.
 */
public void onChange(Object source, Object context)
{
 // Returns at once for any source other than clickHandler. Ctrl-click removes the pick nearest the
 // mouse Y, and a plain click adds a pick at the clicked pixel. Both edits repaint and save.
 try
 {
   if (source != clickHandler) return;
   VelocityPicks pick = getCurrentTrace();
   if (pick != null)
   {
     if (clickHandler.ctrlDown)
       pick.removeNearestPick(clickHandler.mouseY);
     else
       pick.addPickAtPixel(clickHandler.mouseX, clickHandler.mouseY);

     semblanceWidget.repaint();
     gather.getVelocityPicks().save();
   }
 } catch (Exception e) {
   ErrorLogger.log(e);
 }
}

 /**
 * Redraws the semblance plot after a change.
 */
 @Override
 public void onChange(Object source)
 {
   // Refits the semblance transform before repainting it.
   try
   {
     semblanceWidget.resizeTransform();
     semblanceWidget.repaint();
   } catch (Exception e) {
     ErrorLogger.log(e);
   }
 }

 /**
  * Callback from the PaintListener interface method. This keeps the axis
  * widgets in step with the transforms of the plots.
  */
 @Override
 public void onPaint(Java2D_Widget source, boolean imageDrawn)
 {
   // Because this runs after every paint, the axes follow any change to the plot transforms. The
   // color bar is repainted along with the semblance plot.
   try
   {
     if (source == semblanceWidget)
     {
      velocityAxis.setRange(semblanceWidget.getTransform().getXMin(),
                       semblanceWidget.getTransform().getXMax());
      yAxisWidget.setRange(semblanceWidget.getTransform().getYMin(),
                       semblanceWidget.getTransform().getYMax());
      colorScale.repaint();
     }
     else if (source == gatherWidget)
     {
       offsetAxis.setRange(gatherWidget.getTransform().getXMin(),
                       gatherWidget.getTransform().getXMax());
     }
   } catch (Exception ex) {
     ErrorLogger.log(ex);
   }
 }

 /**
  * Manually position each control within the panel.
  */
public void layoutComponents()
{
  // For example, a 600 by 500 panel gives a width of 600-54-16 = 530 and a height of 500-34-80 =
  // 386. With the gather hidden, the semblance plot takes all 530. With it shown there are 5
  // units, so the semblance plot takes 212 and the gather plot 318. A panel too small for these
  // checks keeps its earlier bounds.
  try
  {
    // These are the generally legal sizes for major components
    int plotWidth      = plotPanel.getSize().width;
    int plotHeight     = plotPanel.getSize().height;
    int axisSize       = 54;	// Width for Y axis
    int headerHeight   = 34;	// Height for X axis
    int labeledHeight  = 18;
    int buttonHeight   = labeledHeight;
    int colorHeight    = 80;  // Height of the color bar

    int semblanceUnits = 2;
    int offsetUnits = 0;

    if (showGatherBox.isSelected())
    {
      offsetUnits = 3;
    }

    // Split the width between the plots
    int totalUnits = semblanceUnits + offsetUnits;

    int interPadding = 8;
    int totalWidth = plotWidth - axisSize - 2*interPadding;

    if (totalWidth < 100) return;	// Test before any adjustments to the bounds

    int totalHeight    = plotHeight - headerHeight - colorHeight;
    if (totalHeight < 10) return;   // Make sure there is room for the main display

    int xPos = 0;
    yAxisWidget.setBounds(0, headerHeight, axisSize, totalHeight);
    xPos += axisSize;

    // Computed in double, then truncated to whole pixels.
    int subWidth    = (int)((double)totalWidth * semblanceUnits / totalUnits);
    velocityAxis.setBounds(xPos, 0, subWidth, headerHeight);

    semblanceWidget.setBounds(xPos, headerHeight, subWidth, totalHeight);
    colorScale.setBounds(xPos, plotHeight-colorHeight, subWidth, colorHeight);
    xPos += subWidth + interPadding;

    subWidth = (int)((double)totalWidth * offsetUnits / totalUnits);
    // Visibility follows the check box each time the layout runs.
    offsetAxis.setVisible(showGatherBox.isSelected());
    gatherWidget.setVisible(showGatherBox.isSelected());

    if (showGatherBox.isSelected())
    {
      offsetAxis.setBounds(xPos, 0, subWidth, headerHeight);
      gatherWidget.setBounds(xPos, headerHeight, subWidth, totalHeight);
      xPos += subWidth + interPadding;
    }
  } catch (Exception e) {
    ErrorLogger.log(e);
  }
}

@Override
public void componentHidden(ComponentEvent e) { }
@Override
public void componentMoved(ComponentEvent e) { }

@Override
public void componentResized(ComponentEvent event)
{
 try
 {
   // The panel has no layout manager, so every resize must place the widgets again.
   layoutComponents();
 } catch (Exception e) {
   ErrorLogger.log(e);
 }
}

@Override
public void componentShown(ComponentEvent e) { }

}
