/*
 * Lets the user mark profile locations on a survey map, give the selected one a weathering
 * velocity with a slider, and see how that velocity changes layer thicknesses, refractor
 * elevations and the moveout of nearby traces. The selected entry of the shared weathering profile
 * layer drives everything. Slider changes write into it, and map drags and key presses add, select
 * or remove entries; these actions end in refreshPlots and, for map actions, reloadEnsembleTraces.
 * refreshPlots runs interpolateLayers, which writes per-row LayerModel results into the
 * interpolated table before it is plotted. Export writes computed columns back and can start an
 * elevation update for refractor 0.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.data.MarkerSet;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Geometry.ShotReceiverOverlay;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.TablePlot.Java2D_TablePlotWidget_Stacked;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.refraction.DelayTimeAnalyzer;
import com.BrasaLin.refraction.LayerModel;
import com.BrasaLin.refraction.ModificationInfo;
import com.BrasaLin.refraction.ProfileLocationLayer;
import com.BrasaLin.survey.NearestTraceSelector;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Split pane with the map and velocity controls on the left and, on the right, the stacked profile
 * plots above the nearby-trace ensemble. It registers itself as the listener for its controls, the
 * map handlers and the ensemble display, so events are handled in its own callback methods.
 */
public class WeatherVelocity_DefineUsingSliceWidget extends JSplitPane implements ParameterListener, ChangeListener2, WidgetDescriptor, Java2D_VertStackedEnsembleDisplayWidget.StackChangeListener, ActionListener, ItemListener
{

    /**
     * The class name is returned as a literal string, so moving or renaming the class means
     * changing this string too.
     */
    @Override public String getClassName() { return "com.BrasaLin.Windows.Refraction.DelayTime.WeatherVelocity_DefineUsingSliceWidget"; }
    @Override public String getTitle() { return "V0"; }
    @Override public String getMenuTitle() { return "Define weathering velocity"; }
    @Override public boolean isClosable() { return true; }

    /**
     * Created in createLeftPanel. The constructor, reloadMap and onStackChanged all use it, so it
     * must exist before they run.
     */
    protected Java2D_SimpleComposite mapWidget;
    /**
     * Stacked panels plotting the interpolated profile table. Panel 0 shows the surface and
     * computed refractor elevations; later panels hold the delay-time, thickness and optional
     * gravity series added in the constructor.
     */
    protected Java2D_TablePlotWidget_Stacked tracePlot = new Java2D_TablePlotWidget_Stacked();
    /**
     * Holds -999 until the constructor assigns 0.
     */
    protected int elevationPlotIndex = -999;
    /**
     * Shared profile layer taken from the project. Its selected location supplies the velocity
     * used by the slider, LMO markers, interpolation and gravity.
     */
    protected ProfileLocationLayer weatheringProfiles;
    protected SliderWidget velocitySlider;
    protected JComboBox<String> plotCountCombo = new JComboBox<String>();
    protected JCheckBox useEnsembleCheckBox = new JCheckBox("Use ensemble");
    /**
     * Starting texts only; reloadEnsembleTraces parses both fields on every call, so edits apply
     * at the next reload.
     */
    protected JTextField traceCountField = new JTextField("20");
    protected JTextField searchRadiusField = new JTextField("500");
    /**
     * Assigned by whichever ensemble builder createRightPanel calls. onChange compares event
     * sources with it to set the ensemble time axis.
     */
    protected Java2D_AxisLocker axisLocker;
    protected Java2D_VertStackedEnsembleDisplayWidget ensembleDisplay;
    protected Java2D_EnsembleDisplayOptionsWidget ensembleOptions;
    /**
     * Reused trace container. reloadEnsembleTraces clears and refills it, and onStackChanged hands
     * it to coordinateLayer for the map.
     */
    protected DataSet ensembleData = new DataSet();
    protected ShotReceiverOverlay coordinateLayer = new ShotReceiverOverlay();

    protected SliderWidget gravityFactorSlider;
    protected boolean gravityEnabled = false;
    /**
     * Stays -999 unless the constructor runs with gravityEnabled set; it then names the panel that
     * computeGravityCorrection clears and fills.
     */
    protected int gravityPlotIndex = -999;
    protected ComboStringListWrapper gravityFieldCombo = new ComboStringListWrapper();
    /**
     * When computeWithFieldCheckBox is selected, the per-row values of this field serve as the
     * weathering velocity in interpolateLayers and computeGravityCorrection.
     */
    protected ComboStringListWrapper computeFieldCombo = new ComboStringListWrapper();
    protected JCheckBox computeWithFieldCheckBox = new JCheckBox("Compute gravity with this field");
    protected String selectedGravityField;
    protected boolean gravityComputed = false; // True when the measured gravity field is present

    /**
     * Output column names that computeGravityCorrection adds to the interpolated table and plots.
     */
    protected String computedGravityColumn = "COMPUTED_GRAVITY";
    protected boolean hasGravityResult = false;
    protected String gravityDifferenceColumn = "GRAVITY_DIFFERENCE";

    protected JRadioButton noColorsRadio = new JRadioButton("No colors");
    protected JRadioButton interpolatedRadio = new JRadioButton("Interpolated weathering velocity");
    protected JRadioButton databaseRadio = new JRadioButton("Use database value");
    /**
     * Groups the three color radios so only one is selected at a time; reloadMap builds the map
     * layers for whichever one it is.
     */
    protected ButtonGroup colorModeGroup = new ButtonGroup();
    protected ComboStringListWrapper elevationFieldCombo = new ComboStringListWrapper();
    protected JButton reloadColumnsButton, reloadPlotButton;
    protected JButton exportButton = new JButton("Export velocity field");
    protected RubberBandHandler dragHandler;
    protected CursorTrackHandler keyHandler;
    /**
     * Column indices into the interpolated table, filled by interpolateLayers. Velocity, delay,
     * computed elevation and interpolated elevation slots are keyed by refractor number n;
     * thickness slots are keyed by n-1, the layer above refractor n. The filling loop runs n from
     * 1 to 9, so it writes thickness slots 0 to 8 and the other slots 1 to 9.
     */
    protected int[] layerVelColumns = new int[20], layerDelayColumns = new int[20], layerThicknessColumns = new int[20],
            layerElevColumns = new int[20], interpThicknessColumns = new int[20], interpElevationColumns = new int[20];
    /**
     * Scratch model reused for every row and for both passes in interpolateLayers. Its layerCount
     * also sets how many layers refreshPlots plots and how many computeGravityCorrection sums.
     */
    protected LayerModel layerModel = new LayerModel();

    public WeatherVelocity_DefineUsingSliceWidget()
    {
        // Both panels are built first because they create mapWidget, ensembleDisplay and
        // axisLocker, which the rest of the constructor and every handler rely on.
        super(JSplitPane.HORIZONTAL_SPLIT);

        try
        {

            gravityEnabled = false;

            weatheringProfiles = RefractionProject.getInstance().getWeatheringProfiles();
            setLeftComponent(createLeftPanel());
            setRightComponent(createRightPanel());
            // Panels are numbered in order. With gravity off, elevation is 0, refractor 1 delay
            // time is 1 and thickness key 0 is 2, for a count of 3. With gravity on, the gravity
            // panel takes 1 and the other two shift to 2 and 3.
            int nn = 0;
            tracePlot.setPanelColor(nn, new Color(255, 255, 240));
            tracePlot.setPanelVisible(nn, false);
            elevationPlotIndex = nn++;

            if (gravityEnabled)
            {
                tracePlot.setPanelColor(nn, new Color(255, 255, 240));
                tracePlot.setPanelVisible(nn, false);
                tracePlot.clearPanel(nn);
                tracePlot.addSeries(nn, "GravityResidual");
                gravityPlotIndex = nn++;
            }

            tracePlot.addSeries(nn++, ColumnNames.delayTimeColumn(1));
            tracePlot.addSeries(nn++, ProfileLocationLayer.computedThicknessKey(0));
            tracePlot.setPanelCount(nn);
            // Column lists are loaded before the first map build; the handlers are then attached
            // to the inner widget of the map made by createLeftPanel.
            loadColumnLists();
            reloadMap();

            // Set up drag handler
            keyHandler = new CursorTrackHandler();
            // The cursor handler reports key presses with the mouse position, and the rubber-band
            // handler reports drag boxes. Both report to onChange.
            keyHandler.addListener(this);
            dragHandler = new RubberBandHandler();
            dragHandler.symmetric = true;
            dragHandler.addListener(this);
            mapWidget.getWidget().addEventHandler(dragHandler);
            mapWidget.getWidget().addEventHandler(keyHandler);
            mapWidget.getWidget().updateDrag();
            // First plot pass, run only after all widgets and handlers exist.
            refreshPlots();
        }
        catch(Exception e) { ErrorLogger.log(e); }
    }

    protected JComponent createLeftPanel()
    {
        try
        {
            LinearLayoutWidget leftPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
            // Slider limits depend on project units: 1200 to 10000 when the project uses feet, 360
            // to 3000 otherwise. The start value 2000 is passed in both cases.
            double minVelocity = 1200.0, maxVelocity = 10000.0;
            if (!RefractionProject.getInstance().usesFeet())
            {
                minVelocity = 360.0;
                maxVelocity = 3000;
            }

            velocitySlider = new SliderWidget(this, null, "Weathering velocity", 3, 2000.0, minVelocity, maxVelocity);
            leftPanel.addComponent(velocitySlider, 0);

            if (gravityEnabled)
            {
                // Built only with gravity on. computeGravityCorrection reads its value as the
                // factor that multiplies every layer term.
                gravityFactorSlider = new SliderWidget(this, null, "Regional gravity correction factor", 0, 0.5, -2.0, 2.0);
                leftPanel.addComponent(gravityFactorSlider, 0);
            }

            LinearLayoutWidget mapOptions = leftPanel.addVerticalPanel(0, "Plot options", 0);
            mapOptions.addComponent(noColorsRadio, 0);
            mapOptions.addComponent(interpolatedRadio, 0);
            mapOptions.addComponent(databaseRadio, 0);
            mapOptions.addComponent(elevationFieldCombo, 0);
            // Both buttons report to actionPerformed. The first reloads the combo column lists and
            // the second rebuilds the map.
            reloadColumnsButton = mapOptions.addButton("Reload database column list", this, 0);
            reloadPlotButton = mapOptions.addButton("Reload the plot", this, 0);
            elevationFieldCombo.selectItem("Elevation");
            // The field combo starts disabled; actionPerformed enables it only while the database
            // radio is selected. Its changes reach onChange, which rebuilds the map.
            elevationFieldCombo.setEnabled(false);
            elevationFieldCombo.getBroadcaster().addListener(this);

            colorModeGroup.add(noColorsRadio);
            colorModeGroup.add(interpolatedRadio);
            colorModeGroup.add(databaseRadio);
            // No-colors is the starting mode, so the constructor's first reloadMap draws plain
            // shot and receiver squares.
            noColorsRadio.setSelected(true);
            noColorsRadio.addActionListener(this);
            interpolatedRadio.addActionListener(this);
            databaseRadio.addActionListener(this);

            // Replaces the button from the field initializer, so actionPerformed compares sources
            // with the button that is actually shown.
            exportButton = leftPanel.addButton("Export velocity field ", this, 0);
            leftPanel.addComponent(new JLabel("<HTML>Left-click and drag to select profile. Press \"s\" to select existing location, \"r\" to delete</HTML>"), 0);
            LayoutHelper.applyLayout(leftPanel, -2, null, true);

            // Created after the layout pass over the controls, so it sits at the bottom of the
            // left panel.
            mapWidget = new Java2D_SimpleComposite(true);
            mapWidget.setAxesVisible(false, false);
            leftPanel.addComponent(mapWidget, 10);

            return leftPanel;
        }
        catch (Exception e) { ErrorLogger.log(e); return null; }
    }

    protected JComponent createRightPanel()
    {
        try
        {
            // CONTENT_STYLE 0 equals JSplitPane.VERTICAL_SPLIT, so the else branch runs: the plot
            // panel goes on top and createEnsembleControls builds the bottom.
            // createStackedControls serves only the horizontal layout.
            int CONTENT_STYLE = 0;
            JSplitPane rightPane = new JSplitPane(CONTENT_STYLE);
            if (CONTENT_STYLE == JSplitPane.HORIZONTAL_SPLIT)
            {
                rightPane.setLeftComponent(createPlotCountPanel());
                rightPane.setRightComponent(createStackedControls());
                rightPane.setDividerLocation(200);
            }
            else
            {
                rightPane.setTopComponent(createPlotCountPanel());
                rightPane.setBottomComponent(createEnsembleControls());
                rightPane.setDividerLocation(200);
            }

            // These lines need ensembleDisplay and axisLocker, which only the builder calls above
            // create, so they must stay after the split pane is filled.
            ensembleOptions = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
            ensembleOptions.getChangeNotifier().addListener(this);
            ensembleDisplay.setOptionsWidget(ensembleOptions);
            // Registers onStackChanged, which passes the ensemble to the map overlay once stack 0
            // has drawn.
            ensembleDisplay.addListener(this);
            ensembleDisplay.drawAll();

            coordinateLayer.visible = true;
            axisLocker.getChangeNotifier().addListener(this);
            // Toggling the checkbox, or pressing Enter in either text field, reaches
            // actionPerformed, which reloads the ensemble traces.
            useEnsembleCheckBox.addActionListener(this);
            traceCountField.addActionListener(this);
            searchRadiusField.addActionListener(this);
            return rightPane;
        }
        catch (Exception e) { ErrorLogger.log(e); return null; }
    }

    protected JComponent createEnsembleControls()
    {
        try
        {
            // Vertical column of controls beside a trace display that takes the remaining width.
            // Each call assigns ensembleDisplay and axisLocker again.
            LinearLayoutWidget fullPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);
            LinearLayoutWidget ensembleControls = fullPanel.addVerticalPanel(0, null, 0);
            ensembleControls.addComponent(useEnsembleCheckBox, 0);
            ensembleControls.addComponent(new JLabel("Number of traces:"), 0);
            ensembleControls.addComponent(traceCountField, 0);
            ensembleControls.addComponent(new JLabel("Search radius (ft/m)"), 0);
            ensembleControls.addComponent(searchRadiusField, 0);
            axisLocker = new Java2D_AxisLocker("Lock time axis", "Time range");
            ensembleControls.addComponent(axisLocker, 0);
            ensembleControls.addSpacing(10);

            LayoutHelper.applyLayout(ensembleControls, -2, null, true);
            // reloadEnsembleTraces loads ensembleData into stack 0 of this display.
            ensembleDisplay = new Java2D_VertStackedEnsembleDisplayWidget(1);
            fullPanel.addComponent(ensembleDisplay, 10);
            return fullPanel;
        }
        catch (Exception e) { ErrorLogger.log(e); return null; }
    }

    protected JComponent createStackedControls()
    {
        try
        {
            // Horizontal-split variant: the controls and the axis locker sit in a row above the
            // display, not in a column beside it.
            LinearLayoutWidget fullPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
            LinearLayoutWidget allEnsemble = fullPanel.addHorizontalLayout(3, null, 0);
            {
                LinearLayoutWidget ensembleControls = allEnsemble.addVerticalPanel(2, "", 0);
                ensembleControls.addComponent(useEnsembleCheckBox, 0);
                ensembleControls.addComponent(new JLabel("Number of traces:"), 0);
                ensembleControls.addComponent(traceCountField, 0);
                ensembleControls.addComponent(new JLabel("Search radius (ft/m)"), 0);
                ensembleControls.addComponent(searchRadiusField, 0);
                ensembleControls.addSpacing(10);
            }
            {
                axisLocker = new Java2D_AxisLocker("Lock time axis", "Time range");
                allEnsemble.addComponent(axisLocker, 0);
                allEnsemble.addSpacing(10);
            }
            LayoutHelper.applyLayout(allEnsemble, -2, null, true);
            ensembleDisplay = new Java2D_VertStackedEnsembleDisplayWidget(1);
            fullPanel.addComponent(ensembleDisplay, 10);
            return fullPanel;
        }
        catch (Exception e) { ErrorLogger.log(e); return null; }
    }

    protected JComponent createPlotCountPanel()
    {
        try
        {
            LinearLayoutWidget templatePanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
            LinearLayoutWidget plotCountRow = templatePanel.addHorizontalLayout(3, null, 0);
            // Entries run from 1 to 10 plots. refreshPlots sets the panel count to the selected
            // index plus one, so the default index 3 shows 4 panels.
            for (int n=1; n<=10; n++) plotCountCombo.addItem(String.format("%d plots visible", n));
            plotCountCombo.setSelectedIndex(3);
            plotCountRow.addComponent(plotCountCombo, 0);
            plotCountCombo.addItemListener(this);
            plotCountRow.addSpacing(10);

            // The measured-gravity combo is placed only with gravity on; its selection reaches
            // onChange, which refreshes the plots.
            if (gravityEnabled)
            {
                plotCountRow.addLabel("Measured gravity", 2, 0);
                plotCountRow.addComponent(gravityFieldCombo, 1);
                gravityFieldCombo.selectItem("GravityResidual");
                gravityFieldCombo.getBroadcaster().addListener(this);
            }

            LayoutHelper.applyLayout(plotCountRow, -2, null, true);
            templatePanel.addComponent(tracePlot, 10);
            return templatePanel;
        }
        catch (Exception e) { ErrorLogger.log(e); return null; }
    }

    protected void reloadEnsembleTraces()
    {
        try
        {
            // Clearing comes first, so an unchecked box or an empty selection still pushes an
            // empty ensemble to the display and blanks the old traces.
            ensembleData.clear(false);
            if (!useEnsembleCheckBox.isSelected() || weatheringProfiles.getSelected() == null)
            {
                ensembleDisplay.setData(0, ensembleData);
                ensembleDisplay.updateView();
                return;
            }

            // The search is centred on the selected location's x and y, using the radius and trace
            // count parsed from the two fields.
            double searchRadius = NumberParser.parseDouble(searchRadiusField, 200.0, 100.0, 5000.0);
            int maxTraces = NumberParser.parseInt(this.traceCountField, 20, 5, 200);
            double x = weatheringProfiles.getSelected().x, y = weatheringProfiles.getSelected().y;

            NearestTraceSelector.selectNearest(ensembleData, x, y, searchRadius, maxTraces);
            // Traces are ordered by the Trace header Offset before display.
            ensembleData.sort(0, "Trace", "Offset");
            ensembleDisplay.setHeaderType(HeaderType.UniformSpacing);
            ensembleDisplay.setData(0, ensembleData);
            // The LMO headers are written without a revalidate because updateView follows, with
            // keepViewOnce set just before it.
            updatePickLMO(false);
            ensembleDisplay.keepViewOnce = true;
            ensembleDisplay.updateView();
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    @Override public void onStackChanged(Java2D_VertStackedEnsembleDisplayWidget source, int stackIndex, boolean imageDrawn)
    {
        try
        {
            // Only a finished image of stack 0, the stack holding ensembleData, updates the map
            // overlay.
            if (imageDrawn && stackIndex==0)
            {
                coordinateLayer.data = this.ensembleData;
                mapWidget.getWidget().repaint();
            }
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }
    protected void updatePickLMO(boolean needRefresh)
    {
        try
        {
            // Needs a selected location and at least one trace; otherwise the headers and markers
            // are left as they are.
            if (weatheringProfiles.getSelected() == null) return;
            if (ensembleData.getTraceCount() < 1) return;
            double velocity_Meters = weatheringProfiles.getSelected().velocity;

            int offsetCol = ensembleData.getHeaderDefinitions().addColumn("Trace", "Offset", DataType.Double);
            int pickLMOCol = ensembleData.getHeaderDefinitions().addColumn("Trace", "PickLMO", DataType.Double);
            for (int n=0; n<ensembleData.getTraceCount(); n++)
            {
                // LMO in milliseconds is 1000 times offset divided by the selected velocity. An
                // offset of 300 at velocity 1500 gives 1000*300/1500 = 200 ms. The velocity is
                // whatever the slider last wrote into the profile.
                double LMO_ms = 1000.0 * ensembleData.getTrace(n).getHeaders().getDouble(offsetCol) / velocity_Meters;
                ensembleData.getTrace(n).getHeaders().setDouble(pickLMOCol, LMO_ms);
            }

            MarkerSet ms = ensembleData.getMarkers();
            // Clearing first stops repeated calls from adding duplicate PickLMO markers.
            ms.clear();
            ms.addMarker("PickLMO", Color.red, 13, MarkerShape.HollowOval);
            // Callers that redraw the view themselves pass false.
            if (needRefresh) ensembleDisplay.revalidatePlots();
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    // Called when the plot count or the computation field changes
    @Override public void itemStateChanged(ItemEvent event)
    {
        try
        {
            // Only the plot-count combo and computeFieldCombo lead to a refresh; events from any
            // other source are ignored.
            if (event.getSource() == computeFieldCombo)
                { refreshPlots(); return; }
            if (event.getSource() != plotCountCombo) return;
            refreshPlots();
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    @Override public void onChanged(Object source)
    {
        try
        {
            // While no location is selected, slider moves change nothing. Otherwise the value is
            // stored on the selected location and saved, and the plots are recomputed with it.
            if (weatheringProfiles.getSelected() != null)
            {
                weatheringProfiles.getSelected().velocity = velocitySlider.getValue();
                weatheringProfiles.saveLocations();
                refreshPlots();
            }
        }
        catch(Exception e) { ErrorLogger.log(e); }
    }

    protected void loadColumnLists()
    {
        try
        {
            // Every combo gets the same list of columns common to shots and receivers, so the
            // elevation, gravity and compute field choices come from one source.
            ArrayList<String> columnNames = SurveyTools.listCommonShotReceiverColumns();
            elevationFieldCombo.setItems(columnNames);
            if (gravityFieldCombo != null) gravityFieldCombo.setItems(columnNames);
            if (computeFieldCombo != null) computeFieldCombo.setItems(columnNames);
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    // Button, radio button and ensemble control actions
    @Override public void actionPerformed(ActionEvent event)
    {
        try
        {
            // Sources are tested in turn and each matched branch returns, so one event triggers
            // one action.
            if (event.getSource() == computeWithFieldCheckBox)
                { refreshPlots(); return; }
            if (event.getSource() == this.useEnsembleCheckBox || event.getSource() == traceCountField ||
                event.getSource() == searchRadiusField)
                { reloadEnsembleTraces(); return; }
            if (event.getSource() == exportButton)
            {
                // JOptionPane returns 0, OK_OPTION, only for OK, so Cancel or closing the dialog
                // stops the export.
                int result = JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of DTA_Velocity_0?",
                    "Confirm export", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
                if (result != 0) return;
                // Computed columns are written before the second question, so cancelling the
                // elevation update still keeps them.
                weatheringProfiles.updateComputedColumns();

                result = JOptionPane.showConfirmDialog(this, "Update the refractor elevations now?",
                    "Confirm export", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
                if (result != 0) return;

                RefractionProject.getInstance();
                // The follow-up request modifies velocity, targets refractor 0 and asks for
                // modified elevations. noModifyLabel is copied into method as it stands.
                ModificationInfo info = new ModificationInfo();
                info.method = info.noModifyLabel;
                info.modifyVelocity = true;
                info.refractor = 0;
                info.mode = ModificationInfo.ModifyMode.ModifyElevations;
                DelayTimeAnalyzer.getInstance().performFollowUp(info);
                return;
            }
            if (event.getSource() == reloadColumnsButton)
                { loadColumnLists(); return; }
            
            // Repaint map
            if (noColorsRadio == event.getSource() || interpolatedRadio == event.getSource() ||
                databaseRadio == event.getSource() || reloadPlotButton == event.getSource())
            {
                // Shared by the three radios and the reload button: the field combo follows
                // database mode, then the map is rebuilt in the current mode.
                elevationFieldCombo.setEnabled(databaseRadio.isSelected());
                reloadMap();
            }
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    protected void interpolateLayers()
    {
        try
        {
            // Without an interpolated table there is nothing to compute, and layerModel keeps its
            // previous layer count.
            DataTable table = weatheringProfiles.getInterpolated();
            if (table == null) return;
            int nLayers = 0;

            // Get columns
            for (int n=1; n<10; n++)
            {
                // Refractors 1 to 9 are checked, and any refractor lacking its delay-time or
                // velocity column is skipped. nLayers ends as the highest n that has both. With
                // columns for refractors 1 and 2, nLayers is 2, thickness slots 0 and 1 are set,
                // and elevation slots 1 and 2 are set.
                if (!table.hasColumn(ColumnNames.delayTimeColumn(n))) continue;
                if (!table.hasColumn(ColumnNames.velocityColumn(n))) continue;
                layerVelColumns[n] = table.getColumnIndex(ColumnNames.velocityColumn(n));
                layerDelayColumns[n] = table.getColumnIndex(ColumnNames.delayTimeColumn(n));
                String computedThicknessKey = ProfileLocationLayer.computedThicknessKey(n-1);
                // The index that addColumn returns is kept for the per-row writes below.
                layerThicknessColumns[n-1] = table.addColumn(computedThicknessKey, DataType.Double);
                String computedElevationKey = ProfileLocationLayer.computedElevationKey(n);
                layerElevColumns[n] = table.addColumn(computedElevationKey, DataType.Double);

                // Columns computed with the selected field
                String interpolatedThicknessKey = String.format("Interpolated_Thickness_%d", n-1);
                // A second set of thickness and elevation columns holds the pass that uses the
                // chosen field as the weathering velocity.
                interpThicknessColumns[n-1] = table.addColumn(interpolatedThicknessKey, DataType.Double);
                String interpolatedElevationKey = String.format("Interpolated_Elevation_%d", n);
                interpElevationColumns[n] = table.addColumn(interpolatedElevationKey, DataType.Double);
                nLayers = n;
            }
            // With no usable refractor, the method returns before touching layerModel.layerCount.
            if (nLayers < 1) return;
            layerModel.layerCount = nLayers;

            // Surface elevation comes from the column named Elevation. fieldCol stays -9999, which
            // skips the field pass, unless the compute checkbox is selected.
            int elevCol = table.getColumnIndex("Elevation");
            int fieldCol = -9999;
            if (computeWithFieldCheckBox.isSelected())
            {
                String fieldName = computeFieldCombo.getSelectedString();
                fieldCol = table.getColumnIndex(fieldName);
            }

            for (int row=0; row<table.getRowCount(); row++)
            {
                // Surface elevation and weathering velocity
                layerModel.elevations[0] = table.getDouble(row, elevCol);
                // Each row starts from the selected location's velocity, which is then capped at
                // 98 percent of each refractor velocity. With 2000 and a refractor at 1800, the
                // weathering velocity becomes min(2000, 0.98*1800) = 1764.
                layerModel.velocities[0] = weatheringProfiles.getSelected().velocity;

                for (int n=1; n<=nLayers; n++)
                {
                    layerModel.delayTimes[n] = table.getDouble(row, layerDelayColumns[n]);
                    layerModel.velocities[n] = table.getDouble(row, layerVelColumns[n]);
                    layerModel.velocities[0] = Math.min(layerModel.velocities[0], 0.98 * layerModel.velocities[n]);
                }
                // compute works from the surface elevation, delay times and velocities set above.
                // Its results are copied into the row before the next row overwrites the shared
                // model.
                layerModel.compute();
                for (int n=1; n<=nLayers; n++)
                {
                    table.setDouble(row, layerThicknessColumns[n-1], layerModel.thicknesses[n-1]);
                    table.setDouble(row, layerElevColumns[n], layerModel.elevations[n]);
                }

                // Second pass for the same row, using the row's field value as the weathering
                // velocity. Surface elevation and delay times stay as the first pass set them.
                if (fieldCol >= 0)
                {
                    layerModel.velocities[0] = table.getDouble(row, fieldCol);
                    // A field value of 60 is raised to 100; a value of 2500 with a refractor at
                    // 2000 is capped at 1960.
                    layerModel.velocities[0] = Math.max(layerModel.velocities[0], 100.0);
                    for (int n=1; n<=nLayers; n++)
                        layerModel.velocities[0] = Math.min(layerModel.velocities[0], 0.98 * layerModel.velocities[n]);
                    layerModel.compute();
                    for (int n=1; n<=nLayers; n++)
                    {
                        table.setDouble(row, interpThicknessColumns[n-1], layerModel.thicknesses[n-1]);
                        table.setDouble(row, interpElevationColumns[n], layerModel.elevations[n]);
                    }
                }
            }
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }
    protected void computeGravityCorrection()
    {
        try
        {
            // Flags are cleared and the gravity panel emptied first, so a missing table leaves an
            // empty panel.
            hasGravityResult = false;
            gravityComputed = false;
            tracePlot.clearPanel(gravityPlotIndex);
            DataTable table = weatheringProfiles.getInterpolated();
            if (table == null) return;

            selectedGravityField = gravityFieldCombo.getSelectedString();
            // refVel, the selected location's velocity, is the upper velocity in the first layer's
            // term.
            final double refVel = weatheringProfiles.getSelected().velocity;

            // Show gravity field, if possible
            double meanGravity = 0.0;
            // When the measured field exists, it is plotted and its mean taken; the 1e-6 in the
            // divisor keeps an empty table from dividing by zero. Four rows summing to 8.0 give a
            // mean just under 2.0. Without the field the mean stays 0.
            if (table.hasColumn(selectedGravityField))
            {
                tracePlot.addSeries(gravityPlotIndex, selectedGravityField);
                double outputSum = 0.0;
                int gravityCol = table.getColumnIndex(selectedGravityField);
                for (int row=0; row<table.getRowCount(); row++)
                    outputSum += table.getDouble(row, gravityCol);
                meanGravity = outputSum / (1e-6 + table.getRowCount());
                gravityComputed = true;
            }

            final double gravityFactor = gravityFactorSlider.getValue();

            // Show computed field
            int computedGravityCol = table.addColumn(computedGravityColumn, DataType.Double);
            tracePlot.addSeries(gravityPlotIndex, computedGravityColumn);
            double outputSum = 0.0;
            // Each row sums one term per layer n: gravityFactor times minus 0.01277 times the
            // thickness above refractor n times 0.23 times the difference between the fourth root
            // of the deepest refractor velocity and the fourth root of the velocity above. The
            // velocity above is refVel for n=1 and refractor n-1 otherwise.
            for (int row=0; row<table.getRowCount(); row++)
            {
                double outputValue = 0.0;
                // This reads the velocity of the deepest refractor (layerModel.layerCount).
                double ultimateVelocity = table.getDouble(row, layerVelColumns[layerModel.layerCount]);

                // Factor 0.5, one layer, thickness 10, deepest velocity 2401 and refVel 16 give
                // fourth roots 7 and 2, so the row value is 0.5 * -(0.01277 * 10 * 0.23 * 5) =
                // -0.0734275.
                for (int n=1; n<=layerModel.layerCount; n++)
                {
                    double minusVel = refVel;
                    if (n >= 2) minusVel = table.getDouble(row, layerVelColumns[n - 1]);
                    outputValue += gravityFactor * (0.0 - 0.01277 * table.getDouble(row, layerThicknessColumns[n-1]) *
                        (0.23 * Math.sqrt(Math.sqrt(ultimateVelocity)) - 0.23 * Math.sqrt(Math.sqrt(minusVel))));
                }
                table.setDouble(row, computedGravityCol, outputValue);
                outputSum += outputValue;
            }

            // Apply base gravity shift
            double gravityOffset = meanGravity - outputSum / table.getRowCount();
            // The shift moves the computed column's mean onto the measured mean, so both curves
            // share one level; with no measured field the column is centred on 0.
            for (int row=0; row<table.getRowCount(); row++)
                table.setDouble(row, computedGravityCol, table.getDouble(row, computedGravityCol)+gravityOffset);

            // Gravity computed with the selected field as weathering velocity
            if (computeWithFieldCheckBox.isSelected())
            {
                // Same sum, but with the row's field value as the first upper velocity and the
                // thicknesses from the field pass of interpolateLayers; the result is then shifted
                // to the measured mean in the same way.
                String fieldName = computeFieldCombo.getSelectedString();
                int fieldCol = table.getColumnIndex(fieldName);

                String compColumnName = "Comp_Using_Field";
                int gravityCol = table.addColumn(compColumnName, DataType.Double);
                tracePlot.addSeries(gravityPlotIndex, compColumnName);
                outputSum = 0.0;
                for (int row=0; row<table.getRowCount(); row++)
                {
                    double outputValue = 0.0;
                    double ultimateVelocity = table.getDouble(row, layerVelColumns[layerModel.layerCount]);

                    for (int n=1; n<=layerModel.layerCount; n++)
                    {
                        double minusVel = table.getDouble(row, fieldCol);
                        if (n >= 2) minusVel = table.getDouble(row, layerVelColumns[n - 1]);
                        outputValue += gravityFactor * (0.0 - 0.01277 * table.getDouble(row, interpThicknessColumns[n-1]) *
                            (0.23 * Math.sqrt(Math.sqrt(ultimateVelocity)) - 0.23 * Math.sqrt(Math.sqrt(minusVel))));
                    }
                    table.setDouble(row, gravityCol, outputValue);
                    outputSum += outputValue;
                }

                // Apply base gravity shift
                double fieldGravityOffset = meanGravity - outputSum / table.getRowCount();
                for (int row=0; row<table.getRowCount(); row++)
                    table.setDouble(row,gravityCol,table.getDouble(row, gravityCol)+fieldGravityOffset);
            }
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }
    protected void refreshPlots()
    {
        try
        {
            tracePlot.setPanelCount(1 + plotCountCombo.getSelectedIndex());
            // interpolateLayers must run before the series are added, so that the computed
            // elevation columns and layerModel.layerCount reflect the current velocity.
            interpolateLayers();

            tracePlot.clearPanel(elevationPlotIndex);
            // The elevation panel shows the surface plus one computed elevation per layer; with 2
            // layers that is three series.
            tracePlot.addSeries(elevationPlotIndex, "Elevation");
            for (int n=1; n<=layerModel.layerCount; n++)
                tracePlot.addSeries(elevationPlotIndex, ProfileLocationLayer.computedElevationKey(n));

            // The gravity combo is refilled from the interpolated table's columns, and gravity is
            // computed before setData so its new columns are part of the plotted table.
            if (gravityEnabled && weatheringProfiles.getInterpolated() != null)
                gravityFieldCombo.setItems(weatheringProfiles.getInterpolated().getColumnNames());
            if (gravityEnabled)
                computeGravityCorrection();

            tracePlot.setData(weatheringProfiles.getInterpolated());
            tracePlot.repaint();
            // LMO headers are redone because the selected velocity may have changed since the last
            // call.
            updatePickLMO(true); // True = do repaint
        }
        catch(Exception e) { ErrorLogger.log(e); }
    }

    @Override public void onChange(Object source, Object messageData)
    {
        try
        {
            if (source==gravityFieldCombo) // Refresh and calculate gravity residuals
                { refreshPlots(); return; }
            if (source==elevationFieldCombo) // Reload the map
                { reloadMap(); return; }

            // Handle locker first
            if (source==axisLocker)
            {
                // The locker's flag, minimum and maximum are passed to the ensemble display's
                // horizontal viewport on every locker change.
                ensembleDisplay.setViewportX(axisLocker.isLocked(), axisLocker.getMin(), axisLocker.getMax());
                return;
            }

            // Draw profile extent
            if (source==dragHandler)
            {
                if (dragHandler.dragging) return; // ignore if box not complete
                double w1x = dragHandler.startWorldX, w1y = dragHandler.startWorldY;
                double w2x = dragHandler.currentWorldX, w2y = dragHandler.currentWorldY;
                double dx = w2x - w1x, dy = w2y - w1y;
                // The start corner and the drag vector dx, dy define the new location. The slider
                // then shows the selected location's velocity, and the plots, ensemble and map are
                // refreshed for it.
                weatheringProfiles.addLocation(w1x, w1y, dx, dy);
                if (this.weatheringProfiles.getSelected() != null)
                {
                    double velocity = weatheringProfiles.getSelected().velocity;
                    velocitySlider.setValue(velocity);
                }
                refreshPlots();
                reloadEnsembleTraces();
                mapWidget.getWidget().repaint();
            }

            // Drag events also reach this line and return here because they do not come from the
            // key handler.
            if (source!=keyHandler) return;

            // Select or delete
            int x = keyHandler.mouseX, y = keyHandler.mouseY;

            if (keyHandler.keyCode == KeyEvent.VK_S) // Select
            {
                // The location nearest the cursor becomes selected, and the slider is synced to it
                // before the ensemble, map and plots are rebuilt.
                weatheringProfiles.selectNearest(x, y);
                if (this.weatheringProfiles.getSelected() != null)
                {
                    double velocity = weatheringProfiles.getSelected().velocity;
                    velocitySlider.setValue(velocity);
                }
                reloadEnsembleTraces();
                mapWidget.getWidget().repaint();
                refreshPlots();
            }
            if (keyHandler.keyCode == KeyEvent.VK_R || (keyHandler.keyCode == KeyEvent.VK_D)) // Remove
            {
                // R and D both remove the location nearest the cursor; the location still
                // selected, if any, then drives the slider and the refresh.
                weatheringProfiles.removeNearest(x, y);
                if (this.weatheringProfiles.getSelected() != null)
                {
                    double velocity = weatheringProfiles.getSelected().velocity;
                    velocitySlider.setValue(velocity);
                }
                reloadEnsembleTraces();
                mapWidget.getWidget().repaint();
                refreshPlots();
            }
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }

    protected void reloadMap()
    {

        try
        {
            System.out.println("reloadMap()");
            // Every map element and the color label are cleared, then layers are added for the
            // selected radio. In every mode, the profile layer and coordinate overlay are added
            // after the point layers.
            Java2D_Widget widget = mapWidget.getWidget();

            mapWidget.setColorLabel("");
            widget.clearElements();

            if (noColorsRadio.isSelected())
            {
                PointLayer shotLayer = SurveyTools.createPointLayer("Shot");
                shotLayer.markerShape = MarkerShape.FilledSquare;
                widget.addElement(shotLayer, -9999);
                PointLayer receiverLayer = SurveyTools.createPointLayer("Receiver");
                receiverLayer.markerShape = MarkerShape.FilledSquare;
                widget.addElement(receiverLayer, -9999);
            }

            if (databaseRadio.isSelected())
            {
                // Database mode labels shot and receiver points with the chosen elevation field
                // and shows the field's name as the color label.
                String elevationField = elevationFieldCombo.getSelectedString();
                mapWidget.setColorLabel(elevationField);
                widget.addElement(SurveyTools.createLabelledPointLayer("Shot", elevationField), -9999);
                widget.addElement(SurveyTools.createLabelledPointLayer("Receiver", elevationField), -9999);
            }

            if (interpolatedRadio.isSelected()) // Point layers colored by the interpolated velocity
            {
                mapWidget.setColorLabel("Interpolated weather velocity");
                PointLayer shotLayer = SurveyTools.createPointLayer("Shot");
                styleInterpolatedLayer(shotLayer);
                widget.addElement(shotLayer, -9999);

                PointLayer recvLayer = SurveyTools.createPointLayer("Receiver");
                styleInterpolatedLayer(recvLayer);
                widget.addElement(recvLayer, -9999);
            }

            // The profile layer is added again each time because clearElements removed it.
            widget.addElement(weatheringProfiles, -9999);

            coordinateLayer.xLabel = "Easting";
            coordinateLayer.yLabel = "Northing";
            widget.addElement(coordinateLayer, -9999);
            // The transform is set to basemap before resetView.
            widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
            widget.resetView();
        }
        catch(Exception e) { ErrorLogger.log(e); }
    }

    protected void styleInterpolatedLayer(PointLayer layer)
    {
        try
        {
            // With no locations there is no velocity to interpolate, so the layer keeps its plain
            // style.
            if (weatheringProfiles.getLocationCount() < 1) return;
            DataTable table = layer.getTable();
            // Each point gets a V0 value from weatheringProfiles.velocityAt at its Easting and
            // Northing, and the layer is then colored by that column.
            int tempCol1 = table.addColumn("V0", DataType.Double);
            int eCol = table.getColumnIndex("Easting");
            int nCol = table.getColumnIndex("Northing");

            for (int row=0; row<table.getRowCount(); row++)
            {
                double E = table.getDouble(row, eCol);
                double N = table.getDouble(row, nCol);
                table.setDouble(row, tempCol1, weatheringProfiles.velocityAt(E,N) );
            }
            layer.setValueFieldName("V0");
            layer.colorByValue = true;
            layer.markerShape = MarkerShape.FilledSquare;
            layer.outlineWidth = 0;
            if (RefractionProject.getInstance().usesFeet())
                layer.sizeScale = 80.0;
            else
                layer.sizeScale = 25.0;
        }
        catch (Exception e) { ErrorLogger.log(e); }
    }
}
