/*
 * Lets the user pick velocity-depth functions at map locations and turn them into a tomography
 * model. A click on the basemap selects bins of traces around the point: by inline/crossline in
 * 3D, by grid cell in 2D, or the nearest precomputed sparse CMP gather. Those traces go through
 * the processing sequence and linear moveout and are shown in the ensemble display, overlaid with
 * the current delay-time model. Dragging the velocity picker draws a trial overlay in the
 * velocity/depth panel, and a double-click commits the path to the current model. The picked
 * locations are finally converted to a surface and handed to the Eikonal or VNS model dialog. Data
 * flows shotSelection → scratchGathers → displayGathers, and the location list is shared through
 * the project's delay-time model list.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.gathers.SparseGatherSet;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Geometry.GridLines;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Geometry.PointSeries;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.VelocityPathConsumer;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.CreateModelDialog;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.TomoVNSWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.velocity.DelayTimeModel;
import com.BrasaLin.survey.tomo.delaytime.DelayTimeModelList;
import com.BrasaLin.grid2.GridDefinition2;
import com.BrasaLin.graphics.ToolbarIcon;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

// ***************************************************
// TomoInteractiveModelWidget_DT - Interactive model-building widget
// ***************************************************

public class TomoInteractiveModelWidget_DT extends JSplitPane implements ParameterListener, ActionBroadcaster.ChangeListener2, WidgetDescriptor, ActionListener
{
  @Override
  public String getClassName() { return "com.BrasaLin.Windows.Refraction.Tomography.TomoInteractiveModelWidget_DT"; }
  @Override
  public String getTitle() { return "Tomo IMB"; }
  @Override
  public String getMenuTitle() { return "Tomo IMB"; }
  @Override
  public boolean isClosable() { return true; }

  // Members
  protected DataSet shotSelection = new DataSet();
  protected DataSet scratchGathers = new DataSet();
  protected DataSet displayGathers = new DataSet();
  protected JComboBox<String> binCountCombo = new JComboBox<String>();
  protected Java2D_VertStackedEnsembleDisplayWidget ensembleDisplay;
  protected Java2D_EnsembleDisplayOptionsWidget ensembleOptions;
  protected Sequence_MainWidget sequenceWidget;
  protected EnsembleSource gatherProcessor;
  protected Java2D_AxisLocker timeLocker, velocityLocker, depthLocker;
  protected JLabel statusLabel = new JLabel(" ", JLabel.CENTER);
  protected VelocityPathConsumer velocityPicker = new VelocityPathConsumer();
  /**
   * Starts as the clicked world point. In 2D it is replaced by the grid cell centre, and with
   * sparse gathers by the selected gather's position; pickElevation is interpolated at that point.
   */
  protected double pickX, pickY, pickElevation;
  protected JCheckBox precomputedCheckBox;
  protected Java2D_SimpleComposite modelComposite = new Java2D_SimpleComposite(false);
  protected JButton removeAllButton;

  // Members for model panel
  protected PointLayer shotElevationField = null;
  protected PointLayer receiverElevationField = null;
  protected ClickConsumer clickHandler;
  protected CursorTrackHandler keyHandler;
  /**
   * Maximum offset for the ensemble's Y viewport, read in redrawEnsemble. Pressing Enter here
   * triggers a full rebuild and redraw.
   */
  protected JTextField offsetField = new JTextField("5000");
  protected JButton standardModelButton, vnsModelButton;
  protected LinearLayoutWidget layout;

  protected ScrollTable shotTable, receiverTable;

  // Members for velocity and depth panels
  protected Java2D_SimpleComposite velocityComposite = new Java2D_SimpleComposite(false);
  protected SliderWidget moveoutSlider;
  /**
   * Scratch model holding the in-progress velocity path. It is drawn as a trial overlay and never
   * added to the model list.
   */
  protected DelayTimeModel overlay = new DelayTimeModel();

  // Model dialogs of this split pane
  protected TomographyDialog eikonalModelDialog;
  /**
   * Both dialogs are created on first use and reused, so their state carries over between model
   * creations.
   */
  protected CreateModelDialog vnsModelDialog;

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT - constructor
  // ------------------------------------------------
  public TomoInteractiveModelWidget_DT()
  {
    super(JSplitPane.HORIZONTAL_SPLIT);
    try
    {
      overlay.debug = false;
      RefractionProject.getInstance();
      // createMainPanel must run before createSplitPanes, because createVelocityPanel hands
      // ensembleOptions, created in the main panel, to the ensemble display.
      setLeftComponent(createMainPanel());
      setRightComponent(createSplitPanes());
      // The point layers are loaded before refreshDisplay so the first basemap already shows shots
      // and receivers.
      loadHeaderFields();
      refreshDisplay();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.applyModelSettings
  // ------------------------------------------------
  public void applyModelSettings()
  {
    try
    {
      RefractionProject project = RefractionProject.getInstance();
      // Overwrites the project's model settings with the active settings.
      project.getModelSettings().copyFrom(project.getActiveModelSettings());
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.createModelPanel
  // ------------------------------------------------
  protected JComponent createModelPanel()
  {
    try
    {
      // Gather options
      LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

      // Precomputed locations option
      precomputedCheckBox = new JCheckBox("Use precomputed sparse CMP gathers");
      RefractionProject project = RefractionProject.getInstance();
      // In 2D the checkbox is still created, but unselected and disabled, so pickLocation always
      // takes the regular-grid branch.
      if (project.is3D())
      {
        LinearLayoutWidget boxLayout = layout.addVerticalPanel(3, "Sparse CMP gathers", 0);
        boxLayout.addComponent(precomputedCheckBox, 0);
        boxLayout.addLabel("Sparse CMP gathers computed under the Sort menu", 0, 0);
        SparseGatherSet cmpGrid = RefractionProject.getInstance().getSparseGathers();
        // The box is pre-checked and enabled only when sparse gathers have been computed.
        precomputedCheckBox.setSelected(cmpGrid.isAvailable());
        precomputedCheckBox.setEnabled(cmpGrid.isAvailable());
        precomputedCheckBox.addActionListener(this);
      }
      else
      {
        precomputedCheckBox.setSelected(false);
        precomputedCheckBox.setEnabled(false);
      }

      // Tomography buttons and max offset
      standardModelButton = new JButton("Create standard tomo model");
      standardModelButton.addActionListener(this);
      vnsModelButton = new JButton("Create TomoVNS model");
      vnsModelButton.addActionListener(this);
      offsetField.addActionListener(this);
      GridLayoutWidget modelBox = layout.addGrid(0, "Model, offset", 0);
      modelBox.addRow(0, new JLabel("Maximum offset"), offsetField);
      modelBox.addRow(1, new JLabel(" "), standardModelButton);
      modelBox.addRow(2, new JLabel(" "), vnsModelButton);

      // Number of bins
      LinearLayoutWidget boxLayout = layout.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, "Number of bins", 0);
      // Combo index b means (2b+1) bins per side, and the index is passed straight to the loaders
      // as mode or radius. For example, index 2 shows "5 x 5 bins" in 3D or "5 bins" in 2D, and
      // index 0 is a single bin.
      binCountCombo.addItem("1 bin");
      if (RefractionProject.getInstance().is3D())
      {
        for (int b = 1; b < 11; b++)
        {
          int m = 2 * b + 1;
          String binBox = String.format("%d x %d bins", m, m);
          binCountCombo.addItem(binBox);
        }
      }
      else
      {
        for (int b = 1; b < 11; b++)
        {
          int binCount = 2 * b + 1;
          String binBox = String.format("%d bins", binCount);
          binCountCombo.addItem(binBox);
        }
      }
      // The default is index 1, which is 3 x 3 bins in 3D or 3 bins in 2D.
      binCountCombo.setSelectedIndex(1);
      boxLayout.addComponent(binCountCombo, 10);

      // Usage instructions
      layout.addLabel("Left-click to add/select location", 2, 0);
      layout.addLabel("Press \"r\" to remove nearest location", 2, 0);

      // Map field
      modelComposite.setAxesVisible(false, false);
      modelComposite.setColorWidgetVisible(true);
      layout.addComponent(modelComposite, 10);

      // Remove all button
      LinearLayoutWidget horzLayout = layout.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);
      removeAllButton = horzLayout.addButton("Remove all", this, 0);
      horzLayout.addSpacing(10);

      // Bind handlers
      clickHandler = new ClickConsumer(1);
      clickHandler.addListener(this);
      keyHandler = new CursorTrackHandler();
      keyHandler.addListener(this);

      return layout;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
      // On failure the card gets a null panel, and later field accesses may fail in turn.
      return null;
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.createMainPanel
  // ------------------------------------------------
  protected JComponent createMainPanel()
  {
    try
    {
      // Ensemble display and options
      sequenceWidget = new Sequence_MainWidget("LinearTrend", EnsembleSource.RunMode.Interactive);
      // The sequence's processor turns the selected traces into displayGathers. Listening to it
      // lets onChange rebuild when the sequence reports changed data.
      gatherProcessor = sequenceWidget.getSequence();
      gatherProcessor.addListener(this);

      // Wiggle display options
      LinearLayoutWidget wigglePanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
      // Created here so that createVelocityPanel, which runs later, can attach these options to
      // the ensemble display.
      ensembleOptions = new Java2D_EnsembleDisplayOptionsWidget(null);
      ensembleOptions.setFillFlags(false, true);
      ensembleOptions.setApplyClip(true);
      ensembleOptions.selectNoOverlap();
      wigglePanel.addComponent(ensembleOptions, 0);
      wigglePanel.addSpacing(10);

      LayoutHelper.applyLayout(wigglePanel, -2, null, true);

      BitmapCardWidget cardPanel = new BitmapCardWidget();
      // createModelPanel is called here, so the checkbox, combo, buttons and handlers exist once
      // the main panel is built.
      cardPanel.addCard(ToolbarIcon.Basemap, createModelPanel(), "Basemap");
      cardPanel.addCard(ToolbarIcon.Sequence, sequenceWidget, "Ensemble processing sequence");
      cardPanel.addCard(ToolbarIcon.Wiggle, wigglePanel, "Wiggle display options");

      return cardPanel;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
      return null;
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.createVelocityPanel
  // ------------------------------------------------
  protected JComponent createVelocityPanel()
  {
    try
    {
      LinearLayoutWidget panelLayout = LinearLayoutWidget.create(0, null);
      LinearLayoutWidget horzLayout = panelLayout.addHorizontalLayout(0, null, 0);
      timeLocker = new Java2D_AxisLocker("Lock time", "Lock axis ");
      timeLocker.getChangeNotifier().addListener(this);
      horzLayout.addComponent(timeLocker, 2);
      // The slider's checked state switches the moveout on or off, and its value is the reduction
      // velocity used in applyMoveoutCorrection and copied to the current model.
      moveoutSlider = new SliderWidget(this, "Apply linear moveout", "Linear moveout correction", 0, 3000.0, 1000.0, 22000.0);
      horzLayout.addComponent(moveoutSlider, 3);
      ensembleDisplay = new Java2D_VertStackedEnsembleDisplayWidget(1);
      ensembleDisplay.setVisiblePlotCount(0, 0);
      ensembleDisplay.headerLevel = 0;
      ensembleDisplay.setHeaderType(HeaderType.TraceHeader);
      ensembleDisplay.setTitle("Trace", "Offset");
      ensembleDisplay.setOptionsWidget(ensembleOptions);
      panelLayout.addComponent(statusLabel, 0);
      panelLayout.addComponent(ensembleDisplay, 10);
      ensembleDisplay.bindEventHandlers();
      // The picker handles plot 0. Its moves and double-clicks arrive in onChange with the picker
      // as the source.
      ensembleDisplay.setPlotHandler(0, velocityPicker);
      velocityPicker.addListener(this);

      return panelLayout;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
      return null;
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.createDepthPanel
  // ------------------------------------------------
  protected JComponent createDepthPanel()
  {
    try
    {
      LinearLayoutWidget panelLayout = LinearLayoutWidget.create(0, null);

      // Depth and velocity axis lockers
      LinearLayoutWidget horzLayout = panelLayout.addHorizontalLayout(0, null, 0);
      depthLocker = new Java2D_AxisLocker("Lock depth", "Lock axis ");
      // Both lockers notify onChange, which locks the matching axis of the velocity/depth
      // composite and resets its view.
      depthLocker.getChangeNotifier().addListener(this);
      horzLayout.addComponent(depthLocker, 2);
      velocityLocker = new Java2D_AxisLocker("Lock velocity", "Lock axis ");
      velocityLocker.getChangeNotifier().addListener(this);
      horzLayout.addComponent(velocityLocker, 2);
      velocityComposite.setColorWidgetVisible(false);
      panelLayout.addComponent(velocityComposite, 10);
      return panelLayout;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
      return null;
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.createSplitPanes
  // ------------------------------------------------
  protected JComponent createSplitPanes()
  {
    try
    {
      JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      splitPane.setLeftComponent(createVelocityPanel());
      splitPane.setRightComponent(createDepthPanel());
      return splitPane;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
      return null;
    }
  }


  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.onSliderChanged
  // ------------------------------------------------
  public void onChanged(Object source)
  {
    try
    {
      if (source == moveoutSlider)
      {
        // Copies the checkbox and value into both the picker and the current model, so the trial
        // overlay, the committed model's travel times and the displayed traces all use the same
        // reduction.
        velocityPicker.compensateLatency = moveoutSlider.isChecked();
        velocityPicker.timeScale = moveoutSlider.getValue();
        DelayTimeModelList model = RefractionProject.getInstance().getDelayTimeModels();
        if (model.getCurrentModel() != null)
        {
          model.getCurrentModel().reducedTimes = moveoutSlider.isChecked();
          model.getCurrentModel().reductionVelocity = moveoutSlider.getValue();
          }
        // Passing false re-applies the moveout and refreshes the plots without recomputing the
        // model overlay.
        rebuildGathers(false);
      }
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.loadHeaderFields
  // ------------------------------------------------
  protected void loadHeaderFields()
  {
    try
    {
      shotElevationField = SurveyTools.createLabelledPointLayer("Shot", "Elevation");
      receiverElevationField = SurveyTools.createLabelledPointLayer("Receiver", "Elevation");
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.refreshDisplay
  // ------------------------------------------------
  protected void refreshDisplay()
  {
    try
    {
      // Add shot and receiver locations
      Java2D_Widget widget = modelComposite.getWidget();
      // Every layer is cleared and re-added, so removed locations and a toggled sparse-gather
      // layer show up correctly.
      widget.clearElements();
      widget.clearEventHandlers();
      if (shotElevationField != null) widget.addElement(shotElevationField, -9999);
      if (receiverElevationField != null) widget.addElement(receiverElevationField, -9999);
      if (precomputedCheckBox != null && precomputedCheckBox.isSelected())
      {
        SparseGatherSet cmpGrid = RefractionProject.getInstance().getSparseGathers();
        if (cmpGrid.size() > 0)
          widget.addElement(new PointSeries(cmpGrid), -9999);
      }
      // The delay-time model list is itself a layer, which draws the picked locations on the
      // basemap.
      widget.addElement(RefractionProject.getInstance().getDelayTimeModels(), -9999);
      widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
      widget.resetView();

      // Add mouse picking
      widget.clearEventHandlers();
      widget.updateDrag();
      // The click and key handlers are re-attached after clearing, so picking and "r" removal keep
      // working after every refresh.
      widget.addEventHandler(clickHandler);
      widget.addEventHandler(keyHandler);

    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.pickEikonalModel
  // ------------------------------------------------
  public void pickEikonalModel()
  {
    try
    {
      // Check input
      RefractionProject project = RefractionProject.getInstance();
      DelayTimeModelList currentTraverseModel = project.getDelayTimeModels();
      // At least one picked location is required; otherwise an error box is shown and no dialog
      // opens.
      if (currentTraverseModel.getLocationCount() < 1)
      {
        JOptionPane.showMessageDialog(null, "No locations picked yet", "", JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Convert traverse model to surface
      currentTraverseModel.convertToSurface();

      // Create model dialog box
      if (eikonalModelDialog == null)
        eikonalModelDialog = new TomographyDialog(TomographyDialog.TomographyType.Eikonal3D, TomographyDialog.ModelKind.InteractivePicks);
      eikonalModelDialog.showDialog();
      // If the user closes the dialog without creating a model, no window is opened and nothing is
      // broadcast.
      if (!eikonalModelDialog.modelCreated) return;

      // Show the widget and broadcast that the velocity model has changed
      AppContext.getInstance().getWindowHost().openWidget(TomoEikonal3DWidget.class.getName(), "Tomo3D", "Tomo3D", true);
      // The broadcast carries the new model's name, so listeners can load that model.
      Broadcaster.broadcast(Broadcaster.BroadcastEvent.EikonalModelChanged, this, eikonalModelDialog.getModelName());
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.pickVnsModel
  // ------------------------------------------------
  public void pickVnsModel()
  {
    try
    {
      // Check input
      RefractionProject project = RefractionProject.getInstance();
      DelayTimeModelList currentTraverseModel = project.getDelayTimeModels();
      // The same guard applies as for the Eikonal path: there must be at least one location before
      // the VNS dialog is offered.
      if (currentTraverseModel.getLocationCount() < 1)
      {
        JOptionPane.showMessageDialog(null, "No locations picked yet", "", JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Convert traverse model to surface
      currentTraverseModel.convertToSurface();

      // Create model dialog and show visualizer window
      if (vnsModelDialog == null)
        vnsModelDialog = new CreateModelDialog(CreateModelDialog.ModelMode.InteractivePicks);
      vnsModelDialog.showDialog();
      // Cancelling leaves the VNS window closed and sends no change event.
      if (!vnsModelDialog.created) return;

      // Show the widget and broadcast that the velocity model has changed
      AppContext.getInstance().getWindowHost().openWidget(TomoVNSWidget.class.getName(), "TomoVNS", "TomoVNS", true);
      Broadcaster.broadcast(Broadcaster.BroadcastEvent.TomoVNSModelChanged, this, vnsModelDialog.getModelName());
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }


  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.actionPerformed
  // ------------------------------------------------
  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      if (event.getSource() == offsetField)
      {
        // A new maximum offset needs a full redraw so the Y viewport is reset. The return stops
        // the other checks from running.
        rebuildGathers(true);
        return;
      }
      if (event.getSource() == vnsModelButton)
        pickVnsModel();
      if (event.getSource() == standardModelButton)
        pickEikonalModel();
      if (event.getSource() == removeAllButton)
      {
        // Removing everything clears the locations and the trace selection, rebuilds the now-empty
        // gathers and redraws the basemap.
        RefractionProject.getInstance().getDelayTimeModels().removeAll();
        shotSelection.clear(true);
        rebuildGathers(true);
        refreshDisplay();
      }
      if (event.getSource() == precomputedCheckBox)
        refreshDisplay();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.redrawEnsemble
  // ------------------------------------------------
  public void redrawEnsemble()
  {
    try
    {
      double maxOffset = NumberParser.parseDouble(offsetField, 2000.0, 100.0, 22000.0);
      // The Y viewport runs from zero to the parsed maximum offset.
      ensembleDisplay.setViewportY(true, 0.0, maxOffset);
      ensembleDisplay.setData(0, displayGathers);
      ensembleDisplay.setScale(0, true, 0.0, 0.0, true, 0.0, 0.0);
      ensembleDisplay.drawAll();
      DelayTimeModelList model = RefractionProject.getInstance().getDelayTimeModels();
      if (model.getCurrentModel() != null)
      {
        // The delay-time model and its travel times are recomputed before the overlay is added, so
        // the curves match the latest picks and reduction settings.
        model.getCurrentModel().computeDelayTimeModel();
        model.getCurrentModel().computeTravelTimes();
        ensembleDisplay.addOverlayAt(0, model.getCurrentModel(), 1000);
      }
      ensembleDisplay.updateView();
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.rebuildGathers
  // ------------------------------------------------
  // Refresh gathers
  protected void rebuildGathers(boolean redraw)
  {
    try
    {
      // Get/combine selected gathers
      if (shotSelection == null)
        displayGathers = null;
      else
      {
        shotSelection.copyTo(scratchGathers);
        // The selection is never processed in place; the sequence works on scratchGathers and
        // returns the set that is displayed.
        displayGathers = gatherProcessor.process(scratchGathers);
      }

      // Apply the linear moveout correction
      applyMoveoutCorrection();

      if (redraw)
        redrawEnsemble();
      else
      {
        // the processed gathers are a new set, so they are handed to the display first
        ensembleDisplay.setData(0, displayGathers);
        // In the no-redraw path the viewport and model overlay stay as they were, and only the
        // plots are revalidated.
        ensembleDisplay.revalidatePlots();
      }
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.applyMoveoutCorrection
  // ------------------------------------------------
  protected void applyMoveoutCorrection()
  {
    try
    {
      // Retrieve offset if needed
      if (displayGathers == null) return;
      // Without an Offset trace header no shift can be computed, so the traces are left unshifted.
      if (!displayGathers.getHeaderDefinition().contains("Trace", "Offset"))
        return;
      int offsetIndex = displayGathers.getHeaderDefinition().getIndex("Trace", "Offset");

      // Identify display gather coordinates
      displayGathers.getHeaderDefinition().getIndex("Shot", "Easting");
      displayGathers.getHeaderDefinition().getIndex("Shot", "Northing");
      displayGathers.getHeaderDefinition().getIndex("Shot", "Elevation");
      displayGathers.getHeaderDefinition().getIndex("Receiver", "Easting");
      displayGathers.getHeaderDefinition().getIndex("Receiver", "Northing");
      displayGathers.getHeaderDefinition().getIndex("Receiver", "Elevation");

      // Moveout correction if needed
      if (moveoutSlider.isChecked())
      {
        double corrVelocity = moveoutSlider.getValue();
        for (int t = 0; t < displayGathers.getTraceCount(); t++)
        {
          // The shift is -(1000 * offset / velocity). For example, an offset of 3000 at a velocity
          // of 3000 gives a shift of -1000.
          displayGathers.getTrace(t).getSamples().setTimeShift(
              0.0F - (float)(1000.0*displayGathers.getTrace(t).getHeaders().getDouble(offsetIndex)/corrVelocity));
        }
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.redrawVelocityPanel
  // ------------------------------------------------
  // Redraw velocity panel
  protected DelayTimeModel currentModel = null;
  public void redrawVelocityPanel(boolean showOverlay, boolean draw)
  {
    try
    {
      // Retrieve objects
      DelayTimeModelList model = RefractionProject.getInstance().getDelayTimeModels();
      Java2D_Widget widget = velocityComposite.getWidget();
      velocityComposite.setXAxisLabel("Velocity");
      velocityComposite.setYAxisLabel("Depth");
      GridLines grids = new GridLines();
      grids.showHorizontal = true;
      grids.showVertical = true;

      // Add wireframe
      widget.clearElements();
      // The panel is rebuilt from scratch on each call, with grid lines as the first element.
      widget.addElement(grids, 2000);

      // Add most recent model
      if (draw || currentModel != model.getCurrentModel())
      {
        currentModel = model.getCurrentModel();
        if (currentModel != null)
        {
          currentModel.computeDelayTimeModel();
          // Only a valid model is coloured red and has its travel times computed, but any non-null
          // model is still added to the panel below.
          if (currentModel.isModelValid())
          {
            currentModel.lineColor = Color.RED;
            currentModel.computeTravelTimes();
          }
        }
      }
      if (currentModel != null)
        widget.addElement(currentModel, 2001);

      // Add overlay
      if (showOverlay)
      {
        // The overlay is rebuilt from the picker's current path and drawn only if it forms a valid
        // model.
        velocityPicker.buildPath(overlay, true);
        overlay.computeDelayTimeModel();
        if (overlay.isModelValid())
          widget.addElement(overlay, 2000);
      }

      // Adjust widget
      widget.getTransform().setLayerType(ViewTransform.LayerType.Inverted);
      widget.resetView();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  // Scratch buffers
  protected float[] depthSamples = new float[100];
  protected float[] velocitySamples = new float[100];

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.onEvent
  // ------------------------------------------------
  public void onChange(Object source, Object arg)
  {
    try
    {
      DelayTimeModelList model = RefractionProject.getInstance().getDelayTimeModels();
      if (source == velocityPicker)
      {
        // Update statusbar
        statusLabel.setText(" ");

        // Update status and overlay while the pick moves
        if (velocityPicker.moved)
        {
          if (!velocityPicker.getValid())
          {
            statusLabel.setForeground(Color.red);
            statusLabel.setText(velocityPicker.getMessage());
          }
          else
          {
            statusLabel.setForeground(Color.blue);
            // The velocity is truncated to an integer, so 2456.8 shows as "Current velocity =
            // 2456".
            String msg = String.format("Current velocity = %d", (int)velocityPicker.getVelocity());
            statusLabel.setText(msg);
          }
          // The trial overlay is drawn, and draw=false avoids recomputing an unchanged current
          // model on every mouse move.
          redrawVelocityPanel(true, false);
        }

        // Add the picked path to the current model on double-click
        if (velocityPicker.doubleClicked)
        {
          if (model.getCurrentModel() != null)
          {
            // The path is committed to the current model and the picker reset; model.refresh
            // updates the list after the change.
            velocityPicker.buildPath(model.getCurrentModel(), false);
            velocityPicker.reset();
            model.refresh();
          }
          // draw=true forces the model to be recomputed, and the ensemble is redrawn so its
          // overlay shows the new travel times.
          redrawVelocityPanel(false, true);
          redrawEnsemble();
        }
      }
      // The velocity-picker check above is a separate if, so this chain of other sources is tested
      // for every event.
      if (source == depthLocker)
      {
        velocityComposite.getWidget().getTransform().lockYAxis(depthLocker.isLocked(), depthLocker.getMin(), depthLocker.getMax());
        velocityComposite.getWidget().resetView();
      }
      else if (source == velocityLocker)
      {
        velocityComposite.getWidget().getTransform().lockXAxis(velocityLocker.isLocked(), velocityLocker.getMin(), velocityLocker.getMax());
        velocityComposite.getWidget().resetView();
      }
      else if (source == timeLocker)
        ensembleDisplay.setViewportX(timeLocker.isLocked(), timeLocker.getMin(), timeLocker.getMax());
      else if (source == gatherProcessor)
      {
        // The gathers are rebuilt only when the sequence reports that its data changed, not on
        // every notification.
        if (gatherProcessor.state.dataChanged)
          rebuildGathers(false);
      }
      else if (source == keyHandler)
      {
        if (keyHandler.keyCode == java.awt.event.KeyEvent.VK_R)
        {
          // Removes the location nearest the mouse, then clears the selection and rebuilds, as
          // "Remove all" does.
          model.removeNearest(keyHandler.mouseX, keyHandler.mouseY);
          shotSelection.clear(true);
          rebuildGathers(true);
          refreshDisplay();
          Java2D_Widget widget = modelComposite.getWidget();
          widget.repaint();
        }
      }
      else if (source == clickHandler)
      {
        pickLocation();
      }
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.pickLocation
  // ------------------------------------------------
  public void pickLocation()
  {
    try
    {
      // Retrieve mouse click location
      pickX = clickHandler.worldX;
      pickY = clickHandler.worldY;

      // Bin selection for regular grid
      if (!precomputedCheckBox.isSelected())
      {
        if (RefractionProject.getInstance().is3D())
        {
          Grid grid = RefractionProject.getInstance().getGrid();
          // locate fills the grid's inlineIndex and crosslineIndex, which select the bins loaded
          // around the click.
          grid.locate(clickHandler.worldX, clickHandler.worldY);
          int mode = binCountCombo.getSelectedIndex();
          shotSelection.clear(false);
          RefractionProject.getInstance().loadInlineCrossline(shotSelection, grid.inlineIndex, grid.crosslineIndex, mode, true);
        }
        else
        {
          // Determine shot cell and bin radius
          GridDefinition2 shotGrid = RefractionProject.getInstance().getGridDefinition();
          // The pick snaps to the centre of the clicked cell, and the combo index is used as the
          // bin radius.
          int shotCell = shotGrid.toCell(clickHandler.worldX, clickHandler.worldY);
          int binRadius = binCountCombo.getSelectedIndex();
          pickX = shotGrid.cellX(shotCell);
          pickY = shotGrid.cellY(shotCell);

          // Save selection and show it on screen
          shotSelection.clear(false);
          RefractionProject.getInstance().loadCdpGather(shotSelection, shotCell, binRadius, true);
        }
      }
        // Otherwise copy the closest shot and receiver headers into the selection
      else
      {
        // Identify closest shot/cmp item
        SparseGatherSet cmpGrid = RefractionProject.getInstance().getSparseGathers();
        // The pick position becomes the selected sparse gather's coordinates, not the raw click.
        cmpGrid.loadNearest(clickHandler.worldX, clickHandler.worldY, shotSelection);
        pickX = cmpGrid.selectedX;
        pickY = cmpGrid.selectedY;

        // Copy shot/receiver headers into selection
        RefractionProject.getInstance().attachHeaders(shotSelection, true, true);
        RefractionProject.getInstance().computeOffsets(shotSelection);
      }
      DelayTimeModelList model = RefractionProject.getInstance().getDelayTimeModels();

      // Maximum offset
      double maxOffset = 50.0;
      // 50 is passed to addLocation whether or not the project uses feet.
      if (RefractionProject.getInstance().usesFeet())
        maxOffset = 50;

      // Interpolate elevation at the pick and add the location
      pickElevation = interpolateElevation(pickX, pickY);
      // The location is added with an elevation interpolated from live shots and receivers at the
      // final pick point.
      model.addLocation(pickX, pickY, pickElevation, maxOffset);

      // Retrieve corrections and rebuild gathers
      if (model.getCurrentModel() != null)
      {
        // The current model's reduction settings are kept in step with the slider, as in
        // onChanged.
        model.getCurrentModel().reducedTimes = moveoutSlider.isChecked();
        model.getCurrentModel().reductionVelocity = moveoutSlider.getValue();
      }
      rebuildGathers(true);
      Java2D_Widget widget = modelComposite.getWidget();
      // The basemap is resized and repainted so the newly added location is drawn.
      widget.resizeTransform();
      widget.repaint();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  // ------------------------------------------------
  // TomoInteractiveModelWidget_DT.interpolateElevation
  // ------------------------------------------------
  // Inverse-distance weighted elevation of live shots and receivers
  protected double interpolateElevation(double xCoor, double yCoor)
  {
    try
    {
      // Starting the weight sum at 1.0E-50 means that, with no live rows, the result is 0 instead
      // of a division by zero.
      double sumElevation = 0.0, sumWeight = 1.0E-50;
      // Pass 1 reads the receiver table and pass 2 the shot table, so both contribute to one
      // weighted mean.
      for (int I = 1; I <= 2; I++)
      {
        DataTable aTable = RefractionProject.getInstance().getReceiverTable();
        if (I == 2) aTable = RefractionProject.getInstance().getShotTable();
        int easting = aTable.getColumnIndex("Easting");
        int northing = aTable.getColumnIndex("Northing");
        int elevation = aTable.getColumnIndex("Elevation");
        int killed = aTable.getColumnIndex("Killed");
        for (int t = 0; t< aTable.getRowCount(); t++)
        {
          // Rows flagged as killed add nothing to either sum.
          if (!aTable.getBoolean(t, killed))
          {
            double dx = xCoor - aTable.getDouble(t, easting);
            double dy = yCoor - aTable.getDouble(t,northing);
            double dist2 = dx * dx + dy * dy;
            double elev = aTable.getDouble(t, elevation);
            // The weight is 1/(1 + d^4). At distance 0 it is 1, and at distance 10 it is 1/10001,
            // so the nearest points dominate.
            double weight = 1.0/(1.0 + dist2*dist2);
            sumElevation += weight*elev;
            sumWeight += weight;
          }
        }
      }
      return(sumElevation/sumWeight);
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
      // Any exception yields an elevation of 0.0, which is still passed on to addLocation.
      return 0.0;
    }
  }
}
