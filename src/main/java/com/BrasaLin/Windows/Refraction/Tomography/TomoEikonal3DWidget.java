/*
 * Builds a Swing split pane for viewing and editing the refraction project's 3D tomography
 * velocity model. The left tabs pick, create, smooth and resample models and set batch-update,
 * statics, export and synthetics options. The right tabs show a plan map and a two-slot profile.
 * Every operation reads the project's shared current volume, so choosing a model replaces that
 * volume, and refreshModelDisplay then updates labels, both MapWidget plots, history and the
 * profile. Button events go through one actionPerformed that dispatches on the source, and drawing
 * handlers and combos report through onChange.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MessageLog;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Action.Tomography.Action_Eikonal3D_ExportSegy;
import com.BrasaLin.Action.Tomography.Action_Eikonal3D_NewThreadModel_Disk;
import com.BrasaLin.Action.Tomography.Action_Eikonal_DiskBased;
import com.BrasaLin.Data.export.RayTracer;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Java2D.Geometry.LineSegment;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.TomoReadoutHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.grid2.WeightedPointIndex;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.core.tomo.RefractionModelWriter;
import com.BrasaLin.core.tomo.SurfaceTracker;
import com.BrasaLin.survey.tomography.vns.ProfileObject;
import com.BrasaLin.survey.tomo.TomoModel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Receives broadcasts for model changes, ActionBroadcaster notifications from the drawing handlers
 * and combo wrappers (onChange), button presses (actionPerformed) and right-hand tab switches
 * (stateChanged). Its own itemStateChanged and onItemSelected bodies are empty, so item events
 * only matter inside MapWidget.
 */
public class TomoEikonal3DWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, WidgetDescriptor, PopupMenuButton.ItemSelectionListener, ActionListener, ItemListener, ChangeListener {
	/**
	 * Snapshot of the profile line endpoints, as integer handler coordinates and world
	 * coordinates. loadSelectedModel takes it before a model is swapped in, and
	 * refreshModelDisplay copies it back into m_profileLineMode. It stays null until the first
	 * loadSelectedModel call.
	 */
	protected ProfileState m_profileState;

	/**
	 * These four values are what the application frame reads through WidgetDescriptor. The class
	 * name string equals this class's fully qualified name.
	 */
	@Override public String getClassName() { return "com.BrasaLin.Windows.Refraction.Tomography.TomoEikonal3DWidget"; }
	@Override public String getTitle() { return "Tomo3D"; }
	@Override public String getMenuTitle() { return "Tomo3D"; }
	@Override public boolean isClosable() { return true; }

	/**
	 * One plan-view plot of the current volume. A mode combo picks which Grid3D slice to draw, an
	 * elevation-level combo and a depth field feed that choice, two checkboxes add shot and
	 * receiver points, and a polygon and a profile line can be overlaid. The outer class creates
	 * two instances: profileMap on the Model tab, which draws the profile line, and mapView on the
	 * right, which gets the polygon buttons.
	 */
	protected class MapWidget
		extends LinearLayoutWidget
		implements ActionListener, ItemListener {
		/**
		 * Holds the Java2D widget that draws the layers. rebuildPlot clears it and fills it again
		 * on every call.
		 */
		public Java2D_SimpleComposite m_composite;
		/**
		 * rebuildPlot chooses the slice by item index, not by text, so the order of the addItem
		 * calls in the constructor fixes what indexes 0 to 6 mean.
		 */
		public JComboBox<String> m_modeCombo = new JComboBox<String>();
		/**
		 * Filled by refreshElevationList with one entry per vertical level. Its selected index,
		 * not its text, is passed as the level for modes 1 and 2.
		 */
		public JComboBox<String> m_valueCombo = new JComboBox<String>();
		/**
		 * Read only for modes 3 and 4. Each rebuild parses it with fallback 0 and range 0 to
		 * 100000.
		 */
		public JTextField m_depthField = new JTextField("0");
		public JCheckBox m_showShotsCheck = new JCheckBox("Show shots");
		public JCheckBox m_showReceiversCheck = new JCheckBox("Show receivers");
		public JButton m_reloadPlotButton;
		/**
		 * While true, itemStateChanged returns before it touches enablement or rebuilds the plot.
		 */
		public boolean m_suppressEvents = false;
		/**
		 * The profile line overlay. The outer updateProfile sets its endpoints and enables it, and
		 * refreshElevationList disables it whenever the model changes.
		 */
		public LineSegment m_overlay = new LineSegment();
		/**
		 * Set by the outer class to the same ExclusionPolygon object for both maps. Null means no
		 * polygon layer is added.
		 */
		public ExclusionPolygon m_polygon;
		/**
		 * True for mapView, so rebuildPlot never adds the profile line to that map.
		 */
		protected boolean m_hideProfileLine = false;
		/**
		 * Button row kept as a field so the outer createMapTab can append the polygon and save
		 * buttons after this constructor has run.
		 */
		public LinearLayoutWidget m_buttonPanel;

		/**
		 * Lays out the top row of mode, elevation and depth controls, then the button row, then
		 * the zoomable composite that takes the rest of the height. Any exception is logged and
		 * leaves a partly built widget behind.
		 */
		public MapWidget(boolean showOverlay, boolean hideProfileLine) {
			super(LinearLayoutWidget.Orientation.Vertical, 0, null);

			try {
				m_hideProfileLine = hideProfileLine;

				LinearLayoutWidget topRow = addVerticalPanel(0, null, 0);
				topRow.addComponent(m_modeCombo, 0);
				topRow.addComponent(new JLabel("Elevation:"), 0);
				topRow.addComponent(m_valueCombo, 2);
				topRow.addComponent(new JLabel("Depth:"), 0);
				topRow.addComponent(m_depthField, 2);

				m_modeCombo.addItem("Surface elevation");
				m_modeCombo.addItem("Velocity at fixed elevation");
				m_modeCombo.addItem("Statistical weight at elevation");
				m_modeCombo.addItem("Velocity at fixed depth");
				m_modeCombo.addItem("Node hit count at depth");
				m_modeCombo.addItem("Maximum valid depth");
				m_modeCombo.addItem("Minimum valid elevation");
				// Index 0 (surface elevation) is selected before the listeners are attached, so
				// building the widget does not trigger a rebuild.
				m_modeCombo.setSelectedIndex(0);
				m_modeCombo.addItemListener(this);
				m_valueCombo.addItemListener(this);
				m_depthField.addActionListener(this);

				// The depth field is enabled only for modes 3 and 4, and the elevation combo only
				// for modes 1 and 2. itemStateChanged applies the same rule on every change, so
				// the two places must stay in step.
				int index = m_modeCombo.getSelectedIndex();
				m_depthField.setEnabled(index == 3 || index == 4);
				m_valueCombo.setEnabled(m_modeCombo.getSelectedIndex() == 1 || m_modeCombo.getSelectedIndex() == 2);

				m_buttonPanel = addVerticalPanel(0, null, 0);
				m_buttonPanel.addComponent(m_showReceiversCheck, 0);
				m_showReceiversCheck.addActionListener(this);
				m_buttonPanel.addComponent(m_showShotsCheck, 0);
				m_showShotsCheck.addActionListener(this);

				// addButton registers this MapWidget as listener, so a press reaches the inner
				// actionPerformed, which only rebuilds.
				m_reloadPlotButton = m_buttonPanel.addButton("Reload plot", this, 0);

				m_buttonPanel.addSpacing(10);

				LayoutHelper.applyLayout(topRow, -2, null, true);
				LayoutHelper.applyLayout(m_buttonPanel, -2, null, true);

				// Zoom and pan are on, but all mouse handlers are removed. The outer class then
				// decides which handler each map gets: the polygon handler for mapView, the rubber
				// band for profileMap.
				m_composite = new Java2D_SimpleComposite(true);
				m_composite.setScrollBarsVisible(true, true);
				m_composite.getWidget().setZoomPan(true, true);
				m_composite.getWidget().clearEventHandlers();

				addComponent(m_composite, 10);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		/**
		 * Lists each vertical level's elevation as the minimum elevation plus level times vertical
		 * spacing. For example, minimum -200, spacing 25 and 4 levels give -200.0, -175.0, -150.0
		 * and -125.0. The profile overlay is disabled first, and with no current volume the combo
		 * is left empty.
		 */
		public void refreshElevationList() { //re-create combo lists for elevations
			try {
				TomoModel m3d = RefractionProject.getInstance().getCurrentVolume();
				// Removing and adding items changes the combo's selection and fires item events
				// into itemStateChanged, so the plot can rebuild while the list is being refilled.
				m_valueCombo.removeAllItems();
				m_overlay.enabled = false;
				if (m3d == null)
					return;

				for (int level = 0; level < m3d.getVerticalCount(); level++) {
					double elevation = m3d.getMinElevation() + level * m3d.getVerticalSpacing();
					m_valueCombo.addItem(Double.toString(elevation));
				}

				// Selects the lowest level. JComboBox throws on index 0 when the volume has no
				// vertical levels, and the catch logs that.
				m_valueCombo.setSelectedIndex(0);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		/**
		 * Clears every layer and rebuilds in a fixed order: at most one grid chosen by the mode
		 * index, then shots, receivers, the polygon and, on the profile map only, the line
		 * overlay, each added at layer 0. With no current volume the widget is redrawn empty. An
		 * unknown mode index leaves grid null, so only the point layers and overlays appear.
		 */
		public void rebuildPlot() //rebuild the current grid display
		{
			try {
				TomoModel m3d = RefractionProject.getInstance().getCurrentVolume();
				Java2D_Widget w = m_composite.getWidget();
				w.clearElements();
				if (m3d == null) {
					w.requestRedraw();
					return;
				}

				Grid3D grid = null;
				if (m_modeCombo.getSelectedIndex() == 0) //surface elevation
					grid = m3d.getSurfaceElevation();

				if (m_modeCombo.getSelectedIndex() == 1) //velocity slice
					grid = m3d.getVelocityAtElevation(m_valueCombo.getSelectedIndex());

				if (m_modeCombo.getSelectedIndex() == 2) //stat weight slice
					grid = m3d.getWeightAtElevation(m_valueCombo.getSelectedIndex());

				if (m_modeCombo.getSelectedIndex() == 3) //velocity at depth slice
				{
					// The parsed double is narrowed to float before it reaches the model, which
					// takes depth as a float.
					float depth = (float) NumberParser.parseDouble(m_depthField, 0, 0, 100000);
					grid = m3d.getVelocityAtDepth(depth);
				}

				if (m_modeCombo.getSelectedIndex() == 4) { //node hit count at depth plot
					float depth = (float) NumberParser.parseDouble(m_depthField, 0, 0, 100000);
					grid = m3d.getNodeHitsAtDepth(depth);
				}

				if (m_modeCombo.getSelectedIndex() == 5) //maximum valid depth
				{
					grid = m3d.getMaxValidDepthGrid();
				}

				if (m_modeCombo.getSelectedIndex() == 6) //minimum valid elevation
				{
					grid = m3d.getMinValidElevationGrid();
				}

				if (grid != null) {
					// The flag is set on the grid object the model returned, just before it is
					// handed to the widget.
					grid.rangeValid = true;
					w.addElement(grid, 0);
				}

				if (m_showShotsCheck.isSelected()) {
					// Each point layer has its own try, so a failure building the shot layer still
					// lets the receivers, polygon and overlay be added.
					try {
						w.addElement(SurveyTools.createPointLayer("Shot"), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (m_showReceiversCheck.isSelected()) {
					try {
						w.addElement(SurveyTools.createPointLayer("Receiver"), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (m_polygon != null)
					w.addElement(m_polygon, 0);

				// Only the map built with hideProfileLine false, the profile map, draws the profile
				// line.
				if (m_hideProfileLine == false)
					w.addElement(m_overlay, 0);

				// The layer type is set once after every element is in place, followed by a single
				// redraw.
				w.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
				w.requestRedraw(); //finished building the plot
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		/**
		 * Keeps control enablement in step with the mode, then rebuilds only for events from the
		 * two combos. A selection change in a JComboBox fires a deselect and then a select event,
		 * so one change can rebuild the plot twice.
		 */
		@Override
		public void itemStateChanged(ItemEvent itemEvent) {
			try {
				if (m_suppressEvents)
					return;

				int index = m_modeCombo.getSelectedIndex();
				m_depthField.setEnabled(index == 3 || index == 4);
				m_valueCombo.setEnabled(m_modeCombo.getSelectedIndex() == 1 || m_modeCombo.getSelectedIndex() == 2);

				if (itemEvent.getSource() == m_modeCombo)
					rebuildPlot();

				if (itemEvent.getSource() == m_valueCombo)
					rebuildPlot();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		/**
		 * Enter in the depth field, either checkbox and the Reload plot button all lead here, and
		 * each one just rebuilds with the current settings.
		 */
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			try {
				rebuildPlot();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	} //class MapWidget

	/**
	 * Plain holder for the profile endpoints. The int fields copy the handler's
	 * startX/startY/currentX/currentY, and the double fields copy its world coordinates.
	 * refreshModelDisplay only restores them when all four world values are non-zero.
	 */
	public class ProfileState {
		protected int startNodeX;
		protected int startNodeY;
		protected int endNodeX;
		protected int endNodeY;

		protected double startX;
		protected double startY;
		protected double endX;
		protected double endY;
	}

	/**
	 * Built with hideProfileLine false, so this map draws the profile line. createModelTab places
	 * it on the Model tab.
	 */
	protected MapWidget profileMap = new MapWidget(true, false);
	/**
	 * Built with hideProfileLine true, so it never draws the profile line. It hosts the polygon
	 * handler and buttons on the Map view tab.
	 */
	protected MapWidget mapView = new MapWidget(false, true);
	protected Java2D_VerticalStackWidget m_profilePane;
	/**
	 * Its start and current coordinates are the single source of the profile line.
	 * refreshProfileOverlay attaches it to profileMap only while the right-hand Profile tab (index
	 * 1) is selected.
	 */
	protected RubberBandHandler m_profileLineMode = new RubberBandHandler();
	protected ClickConsumer m_selectRangeMode = new ClickConsumer(1);
	/**
	 * Attached to mapView in createMapTab. onChange turns each committed outline of three or more
	 * vertices into m_polygon.
	 */
	protected MultiLineSegments m_polygonMode = new MultiLineSegments();
	protected JButton m_clearPolygonButton;
	protected JButton m_interpolatePolygonButton;
	protected JButton m_saveModelButton;
	protected JButton m_newModelButton;
	protected JButton m_reloadModelListButton;
	/**
	 * Lists model directories. Its broadcaster calls onChange, which loads the chosen model unless
	 * m_updatingModelList is set.
	 */
	protected ComboStringListWrapper m_modelCombo = new ComboStringListWrapper();
	/**
	 * Starts true so combo notifications raised while the UI is being built do not load a model.
	 * loadModelList clears it at its end, and programmatic selections set it around selectItem.
	 */
	protected boolean m_updatingModelList = true;
	protected JLabel m_horizontalSpacingLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel m_verticalSpacingLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel m_inlineCountLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel m_crosslineCountLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel m_verticalCountLabel = new JLabel("", JLabel.RIGHT);
	/**
	 * Shows the memory estimate worked out in refreshModelDisplay.
	 */
	protected JLabel m_memoryLabel = new JLabel("", JLabel.RIGHT);
	protected RadioPanel m_plotRadio;
	protected JLabel m_startXLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel m_startYLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel m_endXLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel m_endYLabel = new JLabel("", JLabel.RIGHT);
	protected JButton m_manualProfileButton = new JButton("Set profile manually");
	/**
	 * Batch update inputs. Nothing checks their text until a batch button is pressed, and each
	 * batch action then parses it with its own fallback and range.
	 */
	protected JTextField m_minOffsetField = new JTextField("200");
	protected JTextField m_maxOffsetField = new JTextField("6000");
	protected JTextField m_iterationsField = new JTextField("10");
	protected JTextField m_offsetWeightField = new JTextField("75");
	protected JTextField m_smoothRadiusField = new JTextField("2");
	/**
	 * Disabled in createUpdateTab on machines with two or fewer processors.
	 */
	protected JTextField m_threadsField = new JTextField("2");
	protected JButton m_batchMultiThreadButton;
	protected JButton m_batchButton;
	/**
	 * Created in createUpdateTab by createPickVersionCombo.
	 */
	protected ComboStringListWrapper m_pickVersionCombo;
	protected JTextField m_pickShiftField = new JTextField("0");
	protected JTextField m_centerAzimuthField = new JTextField("45");
	protected JTextField m_azimuthRadiusField = new JTextField("45");
	protected JCheckBox m_azimuthRestrictCheck = new JCheckBox("Apply azimuth restrictions");
	protected JTextField m_lmoVelocityField = new JTextField("5000");
	protected JTextField m_timeShiftField = new JTextField("200");
	protected JCheckBox m_hybridErrorsCheck = new JCheckBox("Compute hybrid time errors");
	protected JTextField m_decimationField = new JTextField("1");
	protected JCheckBox m_decimateCheck = new JCheckBox("Decimate picks ");
	protected JCheckBox m_upholeLockCheck = new JCheckBox("Lock shallow velocity using uphole survey");
	protected ComboStringListWrapper m_upholeTableCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_eastingCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_northingCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_elevationCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_velocityCombo = new ComboStringListWrapper();
	protected JButton m_reloadTablesButton = new JButton("Reload list of tables");
	/**
	 * Reused for every refresh. refreshHistory clears it and asks the current volume's history to
	 * refill it.
	 */
	protected DefaultListModel<String> m_historyListModel = new DefaultListModel<>();
	protected JList<String> m_historyList = new JList<>();
	protected JButton m_reloadHistoryButton;
	protected JTextField m_weatheringDepthField = new JTextField("100");
	protected JButton m_setWeatheringButton;
	protected JCheckBox m_useWeatheringCheck = new JCheckBox("Use the new weathering velocity to update the first refractor elevation");
	protected JButton m_createSmoothedButton = new JButton("Create smoothed model");
	protected JTextField m_horizSmoothField = new JTextField("3");
	protected JTextField m_vertSmoothField = new JTextField("0");
	protected JTextField m_smoothedNameField = new JTextField("");
	protected JButton m_createResampledButton = new JButton("Create resampled model");
	protected JTextField m_maxDepthField = new JTextField("400");
	protected JTextField m_horizNodeField = new JTextField("50");
	protected JTextField m_vertNodeField = new JTextField("30");
	protected JTextField m_resampledNameField = new JTextField("");
	protected JButton m_reloadColumnsButton;
	protected JButton m_computeStaticsButton;
	/**
	 * The four intermediate-datum choices. applyStatics maps the selected button to a DatumMode,
	 * and actionPerformed enables only the field beside it.
	 */
	protected ButtonGroup m_intermediateDatumGroup = new ButtonGroup();
	protected JRadioButton m_intermediateElevationRadio = new JRadioButton("Fixed elevation");
	protected JRadioButton m_intermediateDepthRadio = new JRadioButton("Fixed depth");
	protected JRadioButton m_intermediateVelocityRadio = new JRadioButton("Fixed velocity");
	protected JRadioButton m_intermediateColumnRadio = new JRadioButton("Database column");
	protected ComboStringListWrapper m_intermediateColumnCombo = new ComboStringListWrapper();
	protected JLabel m_staticsStatusLabel = new JLabel(" ");
	protected JTextField m_staticsNameField = new JTextField("Tomo3D");
	protected JTextField m_intermediateDepthField = new JTextField("400");
	protected JTextField m_intermediateVelocityField = new JTextField("5000");
	protected JTextField m_intermediateElevationField = new JTextField("-200");
	protected JCheckBox m_residualCorrectionCheck = new JCheckBox("Apply residual correction");
	protected JTextField m_residualMultiplierField = new JTextField("1");
	/**
	 * Final datum is either one fixed elevation or a per-row value read from a database column.
	 */
	protected ButtonGroup m_finalDatumGroup = new ButtonGroup();
	protected JRadioButton m_finalElevationRadio = new JRadioButton("Fixed elevation");
	protected JRadioButton m_finalColumnRadio = new JRadioButton("Database column");
	protected ComboStringListWrapper m_finalColumnCombo = new ComboStringListWrapper();
	protected JTextField m_finalElevationField = new JTextField("2000");
	protected JTextField m_replacementVelocityField = new JTextField("10000");
	/**
	 * Post-processing of the finished statics column, applied by computeStatics after both tables
	 * are written.
	 */
	protected ButtonGroup m_staticsModeGroup = new ButtonGroup();
	protected JRadioButton m_noModifyRadio = new JRadioButton("Do not modify the statics");
	protected JRadioButton m_zeroMeanRadio = new JRadioButton("Convert the statics to zero mean");
	protected JRadioButton m_tieColumnRadio = new JRadioButton("Tie the statics to another column");
	protected ComboStringListWrapper m_tieColumnCombo = new ComboStringListWrapper();
	/**
	 * Right-hand tabs: index 0 is the map view and index 1 is the profile. Its change listener
	 * calls refreshProfileOverlay.
	 */
	protected JTabbedPane m_mainTabs;
	protected JButton m_exportMpiButton;

	/**
	 * The left pane must be built before the right one, because createModelTab wires profileMap
	 * and createMapTab creates m_mainTabs. refreshProfileOverlay only attaches the profile handler
	 * once m_mainTabs exists. loadSelectedModel is called directly because the guard flag
	 * suppresses the combo notifications raised by loadModelList.
	 */
	public TomoEikonal3DWidget() {
		super(JSplitPane.HORIZONTAL_SPLIT);

		try {
			setLeftComponent(createLeftPane());
			setRightComponent(createMapTab());

			Broadcaster.getInstance().addListener(this);

			loadModelList();
			loadSelectedModel();
			refreshProfileOverlay();
			loadTables(); //fill uphole survey table list
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Offers the pick store's names that start with FBP_, with FBP_User passed to the wrapper's
	 * constructor. Its broadcaster notifies onChange, which has no branch for it. On failure it
	 * logs and returns null.
	 */
	protected ComboStringListWrapper createPickVersionCombo() {
		try {
			ComboStringListWrapper combo = new ComboStringListWrapper("FBP_User");
			combo.setItems(RefractionProject.getInstance().getPickStore().listNamesStartingWith("FBP_"));
			combo.getBroadcaster().addListener(this);
			return combo;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Builds the right-hand tabs. The polygon handler and its buttons are added to mapView here,
	 * after MapWidget construction, so the Clear, Interpolate and Save buttons call the outer
	 * actionPerformed rather than the map's own.
	 */
	protected JComponent createMapTab() {
		try {
			m_mainTabs = new JTabbedPane();

			m_mainTabs.addTab("Map view", mapView);
			mapView.m_composite.getWidget().addEventHandler(m_polygonMode);
			m_polygonMode.addListener(this);
			m_polygonMode.closed = true;
			m_clearPolygonButton = mapView.m_buttonPanel.addButton("Clear polygon", this, 0);
			m_interpolatePolygonButton = mapView.m_buttonPanel.addButton("Interpolate inside polygon", this, 0);
			m_saveModelButton = mapView.m_buttonPanel.addButton("Save model", this, 0);

			m_profilePane = new Java2D_VerticalStackWidget(2);
			m_mainTabs.addTab("Profile", m_profilePane);
			m_mainTabs.addChangeListener(this);

			return m_mainTabs;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * The Synthetics tab is added only when AppContext.hasSynthetics() is true. Its member fields
	 * and buttons exist either way, and buttons that are never created stay null, so they never
	 * match an event source.
	 */
	protected JComponent createLeftPane() {
		try {
			JTabbedPane leftTab = new JTabbedPane();
			leftTab.addTab("Model", createModelTab());
			leftTab.addTab("Update", createUpdateTab());
			leftTab.addTab("Mod", createModTab());
			leftTab.addTab("Statics", createStaticsTab());
			leftTab.addTab("Extra", createExtraTab());
			leftTab.addTab("History", createHistoryTab());
			if (AppContext.hasSynthetics())
				leftTab.addTab("Synthetics", createSyntheticsTab());
			return leftTab;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Called when the right-hand tab changes, so the profile map gets the rubber-band handler only
	 * while the Profile tab is showing. Errors here are printed rather than logged.
	 */
	@Override
	public void stateChanged(ChangeEvent changeEvent) {
		try {
			refreshProfileOverlay();
		}
		catch (Exception f)
		{
			f.printStackTrace();
		}
	}

	/**
	 * Applies smooth(1, 1) to the current volume and saves it under its own name. Any exception,
	 * including a null current volume, ends the method without a log.
	 */
	protected void resetSmoothing() {
		try {
			TomoModel m3d = RefractionProject.getInstance().getCurrentVolume();
			m3d.smooth(1, 1);
			m3d.save(m3d.getName());
		}
		catch (Exception f)
		{
		}
	}

	/**
	 * Sets a velocity band on the current volume between a bottom and a top elevation. When the
	 * checkbox is ticked, the change is limited to the project's polygon, not this widget's
	 * m_polygon. The bottom elevation is clamped to the model range less one, the top elevation
	 * must be at least 10 above the bottom, and both velocities are clamped to 500 to 20000 with
	 * 3000 as fallback. The result is saved under the model's own name.
	 */
	protected void setVelocityBounds() {
		try {
			RefractionProject project = RefractionProject.getInstance();
			ExclusionPolygon poly = null;
			TomoModel m3d = project.getCurrentVolume();
			double minElevation = m3d.getMinElevation();
			// Top of the model is the minimum plus spacing times (count - 1). For example, minimum
			// -200, spacing 25 and 41 levels give -200 + 25 * 40 = 800.
			double maxElevation = minElevation + m3d.getVerticalSpacing() * (m3d.getVerticalCount() - 1);
			double bottomElevation = NumberParser.parseDouble(m_bottomElevationField, minElevation - 1.0, minElevation - 1.0, maxElevation - 1.0);
			double bottomVelocity = NumberParser.parseDouble(m_bottomVelocityField, 3000, 500, 20000);
			// Both the fallback and the lower bound depend on the parsed bottom elevation, so
			// bottom must be parsed first. With bottom 0, an empty top field falls back to 200,
			// and 5 is raised to 10.
			double topElevation = NumberParser.parseDouble(m_topElevationField, bottomElevation + 200, bottomElevation + 10, maxElevation + 1.0);
			double topVelocity = NumberParser.parseDouble(m_topVelocityField, 3000, 500, 20000);
			if (m_insidePolygonCheck.isSelected() == true)
				poly = project.getPolygon();
			m3d.setBounds(bottomElevation, bottomVelocity, topElevation, topVelocity, poly);
			m3d.save(m3d.getName());
		}
		catch (Exception f)
		{
		}

	}

	/**
	 * Shows the model's elevation extent and prefills the top field with maximum + 1 and the
	 * bottom field with minimum - 1. These are the widest values setVelocityBounds accepts at the
	 * upper and lower ends.
	 */
	protected void refreshModelInfo() {
		try {
			TomoModel m3d = RefractionProject.getInstance().getCurrentVolume();
			double minElevation = m3d.getMinElevation();
			double maxElevation = minElevation + m3d.getVerticalSpacing() * (m3d.getVerticalCount() - 1);

			m_maxElevationLabel.setText(Double.toString(maxElevation));
			m_minElevationLabel.setText(Double.toString(minElevation));

			m_topElevationField.setText(Double.toString(maxElevation + 1.0));
			m_bottomElevationField.setText(Double.toString(minElevation - 1.0));
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Runs the ray tracer over the pick store's session, with null as the second argument.
	 * Failures are logged.
	 */
	protected void createSynthetics() {
		try
		{
			RefractionProject.getInstance().getCurrentVolume();
			new RayTracer().process(RefractionProject.getInstance().getPickStore().getSession(), null);
		}
		catch (Exception f)
		{
			ErrorLogger.log(f);
		}
	}

	/**
	 * exportMpiData appends "/tomo.data" to this text to form the output file.
	 */
	protected JTextField m_mpiPathField = new JTextField("/Users/example/Data/MPI");
	protected JLabel m_maxElevationLabel = new JLabel("");
	protected JLabel m_minElevationLabel = new JLabel("");
	protected JButton m_reloadModelInfoButton = new JButton("Reload model info");
	protected JTextField m_topElevationField = new JTextField("");
	protected JTextField m_topVelocityField = new JTextField("");
	protected JTextField m_bottomElevationField = new JTextField("");
	protected JTextField m_bottomVelocityField = new JTextField("");
	protected JButton m_setVelocityButton = new JButton("Set velocity");
	protected JCheckBox m_insidePolygonCheck = new JCheckBox("Only inside polygon");
	protected JButton m_smoothVelocityButton;
	protected JButton m_createSyntheticsButton;
	protected JProgressBar m_progressBar = new JProgressBar();

	/**
	 * Synthetics tab: model info with a reload button, the velocity band editor, smoothing,
	 * synthetics creation and MPI export. Every button here reports to the outer actionPerformed.
	 */
	protected JComponent createSyntheticsTab() {
		try {
			LinearLayoutWidget mainWidget = LinearLayoutWidget.create(0, null);
			GridLayoutWidget infoWidget = mainWidget.addGrid(5, "Model info", 0);
			int index = 0;
			infoWidget.addRow(index++, new JLabel("Maximum elevation"), m_maxElevationLabel);
			infoWidget.addRow(index++, new JLabel("Minimum elevation"), m_minElevationLabel);
			infoWidget.addRow(index++, new JLabel(" "), m_reloadModelInfoButton);
			m_reloadModelInfoButton.addActionListener(this);

			GridLayoutWidget modWidget = mainWidget.addGrid(0, "Model mod", 0);
			index = 0;
			modWidget.addRow(index++, new JLabel("Top elevation"), m_topElevationField);
			modWidget.addRow(index++, new JLabel("Top velocity"), m_topVelocityField);
			modWidget.addRow(index++, new JLabel("Bottom elevation"), m_bottomElevationField);
			modWidget.addRow(index++, new JLabel("Bottom velocity"), m_bottomVelocityField);
			modWidget.addRow(index++, new JLabel(" "), m_insidePolygonCheck);
			modWidget.addRow(index++, new JLabel(" "), m_setVelocityButton);
			m_setVelocityButton.addActionListener(this);

			m_smoothVelocityButton = mainWidget.addButton("Smooth current velocity field", this, 0);
			m_createSyntheticsButton = mainWidget.addButton("Create synthetics", this, 0);
			mainWidget.addComponent(m_progressBar, 0);
			mainWidget.addSpacing(5);
			mainWidget.addLabeled(new JLabel("MPI export path"), 0, m_mpiPathField, 9);
			m_exportMpiButton = mainWidget.addButton("Export data for MPI test", this, 0);
			mainWidget.addSpacing(10);
			return mainWidget;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Inputs for the two derived-model operations. createResampledModel reads the node, depth and
	 * name fields, and createSmoothedModel reads the smoothing and name fields.
	 */
	protected JComponent createModTab() {
		try {
			LinearLayoutWidget mainWidget = LinearLayoutWidget.create(0, null);

			GridLayoutWidget nodeWidget = mainWidget.addGrid(0, "Modify node spacing", 0);
			int index = 0;
			nodeWidget.addRow(index++, new JLabel("Horizontal node size"), m_horizNodeField);
			nodeWidget.addRow(index++, new JLabel("Vertical node size"), m_vertNodeField);
			nodeWidget.addRow(index++, new JLabel("Maximum depth"), m_maxDepthField);
			nodeWidget.addRow(index++, new JLabel("New model name"), m_resampledNameField);
			nodeWidget.addRow(index++, new JLabel(" "), m_createResampledButton);
			m_createResampledButton.addActionListener(this);

			GridLayoutWidget smoothingWidget = mainWidget.addGrid(0, "Model smoothing", 0);
			index = 0;
			smoothingWidget.addRow(index++, new JLabel("Horizontal smoothing (nodes)"), m_horizSmoothField);
			smoothingWidget.addRow(index++, new JLabel("Vertical smoothing (nodes)"), m_vertSmoothField);
			smoothingWidget.addRow(index++, new JLabel("New model name"), m_smoothedNameField);
			smoothingWidget.addRow(index++, new JLabel(" "), m_createSmoothedButton);
			m_createSmoothedButton.addActionListener(this);

			mainWidget.addSpacing(10);
			return mainWidget;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * The list shows nothing until refreshHistory installs m_historyListModel.
	 */
	protected JComponent createHistoryTab() {
		try {
			LinearLayoutWidget mainWidget = LinearLayoutWidget.create(0, null);
			m_reloadHistoryButton = mainWidget.addButton("Reload history", this, 0);
			mainWidget.addComponent(new JScrollPane(m_historyList), 10);
			return mainWidget;
		}
		catch (Exception f)
		{
			ErrorLogger.log(f);
			return null;
		}
	}

	/**
	 * Clears the model first, so with no current volume the list ends up empty instead of showing
	 * the previous model's log.
	 */
	protected void refreshHistory() {
		try {
			m_historyListModel.clear();

			TomoModel m3d = RefractionProject.getInstance().getCurrentVolume();
			if (m3d != null)
				m3d.getHistory().fillListModel(m_historyListModel);

			m_historyList.setModel(m_historyListModel);
		}
		catch (Exception f)
		{
			ErrorLogger.log(f);
		}
	}

	/**
	 * Statics tab. Each datum group starts on its first choice with only the matching input
	 * enabled, and actionPerformed applies the same enablement rule on every button event. The
	 * three column combos are filled once from SurveyTools.listAllColumns, and the reload button
	 * refreshes them.
	 */
	protected JComponent createStaticsTab() {
		try
		{
			LinearLayoutWidget mainWidget = LinearLayoutWidget.create(0, null);
			m_reloadColumnsButton = mainWidget.addButton("Reload list of database columns", this, 0);

			m_intermediateDatumGroup.add(m_intermediateElevationRadio);
			m_intermediateDatumGroup.add(m_intermediateDepthRadio);
			m_intermediateDatumGroup.add(m_intermediateVelocityRadio);
			m_intermediateDatumGroup.add(m_intermediateColumnRadio);

			m_intermediateElevationRadio.setSelected(true);
			m_intermediateElevationRadio.addActionListener(this);
			m_intermediateDepthRadio.addActionListener(this);
			m_intermediateVelocityRadio.addActionListener(this);
			m_intermediateColumnRadio.addActionListener(this);

			GridLayoutWidget intermediateWidget = mainWidget.addGrid(0, "Intermediate datum options", 0);
			int index = 0;
			intermediateWidget.addRow(index++, m_intermediateElevationRadio, m_intermediateElevationField);
			intermediateWidget.addRow(index++, m_intermediateDepthRadio, m_intermediateDepthField);
			intermediateWidget.addRow(index++, m_intermediateVelocityRadio, m_intermediateVelocityField);

			intermediateWidget.addRow(index++, m_intermediateColumnRadio, m_intermediateColumnCombo);
			m_intermediateElevationField.setEnabled(m_intermediateElevationRadio.isSelected());
			m_intermediateDepthField.setEnabled(m_intermediateDepthRadio.isSelected());
			m_intermediateVelocityField.setEnabled(m_intermediateVelocityRadio.isSelected());
			m_intermediateColumnCombo.setEnabled(m_intermediateColumnRadio.isSelected());

			m_finalDatumGroup.add(m_finalElevationRadio);
			m_finalDatumGroup.add(m_finalColumnRadio);
			m_finalElevationRadio.setSelected(true);
			m_finalElevationRadio.addActionListener(this);
			m_finalColumnRadio.addActionListener(this);
			m_finalElevationField.setEnabled(m_finalElevationRadio.isSelected());
			m_finalColumnCombo.setEnabled(m_finalColumnRadio.isSelected());

			GridLayoutWidget finalWidget = mainWidget.addGrid(0, "Final datum options", 0);
			index = 0;
			finalWidget.addRow(index++, m_finalElevationRadio, m_finalElevationField);
			finalWidget.addRow(index++, m_finalColumnRadio, m_finalColumnCombo);
			finalWidget.addRow(index++, new JLabel("Replacement velocity"), m_replacementVelocityField);

			// Informational label only. The residual terms themselves come from the volume's
			// residual grids, which applyStatics reads.
			String text4 = "<HTML><font color=\"blue\">Residual terms are computed during batch update </font></HTML>";
			LinearLayoutWidget rs = mainWidget.addVerticalPanel(0, "Residual correction options", 0);
			rs.addComponent(new JLabel(text4, 0), 0);
			rs.addComponent(m_residualCorrectionCheck, 0);
			m_residualCorrectionCheck.setSelected(true);
			rs.addLabeled(new JLabel("Residual multiplier"), 0, m_residualMultiplierField, 10);

			String text5 = "<HTML><font color=\"blue\">Stack picks are made in the tomo stacks display</font></HTML>";

			m_staticsModeGroup.add(m_noModifyRadio);
			m_staticsModeGroup.add(m_zeroMeanRadio);
			m_staticsModeGroup.add(m_tieColumnRadio);

			m_noModifyRadio.setSelected(true);

			m_noModifyRadio.addActionListener(this);
			m_zeroMeanRadio.addActionListener(this);
			m_tieColumnRadio.addActionListener(this);

			LinearLayoutWidget bs = mainWidget.addVerticalPanel(0, "Bulk shift options", 0);
			bs.addComponent(m_noModifyRadio, 0);
			bs.addComponent(m_zeroMeanRadio, 0);
			bs.addComponent(m_tieColumnRadio, 0);
			bs.addComponent(m_tieColumnCombo, 0);
			m_tieColumnCombo.setEnabled(m_tieColumnRadio.isSelected());

			mainWidget.addLabeled(new JLabel("Statics name"), 0, m_staticsNameField, 10);

			m_computeStaticsButton = mainWidget.addButton("Compute statics", this, 0);
			mainWidget.addComponent(m_staticsStatusLabel, 0);

			mainWidget.addSpacing(10);
			LayoutHelper.applyLayout(mainWidget, -2, null, true);
			ArrayList<String> items = SurveyTools.listAllColumns();
			m_intermediateColumnCombo.setItems(items);
			m_finalColumnCombo.setItems(items);
			m_tieColumnCombo.setItems(items);

			return mainWidget;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Update tab. The main grid holds the offset, iteration, smoothing, pick and thread inputs,
	 * and sub-tabs hold the azimuth, hybrid, decimation and uphole options. Both batch buttons
	 * read the same fields but pass them to different action classes with different ranges.
	 */
	protected JComponent createUpdateTab() {
		try
		{
			LinearLayoutWidget mainWidget = LinearLayoutWidget.create(0, null);
			m_pickVersionCombo = createPickVersionCombo();
			GridLayoutWidget gridWidget = mainWidget.addGrid(0, "Batch update options", 0);
			int index = 0;
			gridWidget.addRow(index++, new JLabel("Minimum offset"), m_minOffsetField);
			gridWidget.addRow(index++, new JLabel("Maximum offset"), m_maxOffsetField);
			gridWidget.addRow(index++, new JLabel("Number of iterations"), m_iterationsField);
			gridWidget.addRow(index++, new JLabel("Offset weight corner"), m_offsetWeightField);
			gridWidget.addRow(index++, new JLabel("Smooth radius (nodes)"), m_smoothRadiusField);
			gridWidget.addRow(index++, new JLabel("Pick version"), m_pickVersionCombo);
			gridWidget.addRow(index++, new JLabel("Pick shift (ms)"), m_pickShiftField);
			gridWidget.addRow(index++, new JLabel("Number of threads"), m_threadsField);

			JTabbedPane tabPane = new JTabbedPane();
			LinearLayoutWidget azWidget = LinearLayoutWidget.create(0, null);
			GridLayoutWidget azWidget0 = azWidget.addGrid(0, null, 0);
			int index1 = 0;
			azWidget0.addRow(index1++, new JLabel(" "), m_azimuthRestrictCheck);
			azWidget0.addRow(index1++, new JLabel("Center azimuth"), m_centerAzimuthField);
			azWidget0.addRow(index1++, new JLabel("Azimuth radius"), m_azimuthRadiusField);
			azWidget.addSpacing(10);
			tabPane.addTab("Azimuth", azWidget);

			// Describes the hybrid output for the multithreaded action, which receives the
			// checkbox, LMO velocity and time shift as updateBackPicks, distanceScale and
			// baseTime.
			String note_on_hybrid = "<html>The hybrid picks time will be stored in FBP_Back3.<br><html>FBP_Back3 = Error + (Time shift) + Offset / Velocity<br><html>You must run the multithreaded update routine</html>";

			LinearLayoutWidget hyWidget = LinearLayoutWidget.create(0, null);
			GridLayoutWidget hyWidget0 = hyWidget.addGrid(0, null, 0);
			int index2 = 0;
			hyWidget0.addCell(new JLabel(note_on_hybrid), index2++, 0, 1.0, 1.0, 1, 2);
			hyWidget0.addRow(index2++, new JLabel(" "), m_hybridErrorsCheck);
			hyWidget0.addRow(index2++, new JLabel("LMO velocity"), m_lmoVelocityField);
			hyWidget0.addRow(index2++, new JLabel("Time shift"), m_timeShiftField);
			hyWidget.addSpacing(10);
			tabPane.addTab("Hybrid", hyWidget);

			LinearLayoutWidget deWidget = LinearLayoutWidget.create(0, null);
			GridLayoutWidget deWidget0 = deWidget.addGrid(0, null, 0);
			int index3 = 0;
			deWidget0.addRow(index3++, new JLabel(" "), m_decimateCheck);
			deWidget0.addRow(index3++, new JLabel("Decimation ( >= 1 ) "), m_decimationField);
			deWidget.addSpacing(10);
			tabPane.addTab("Decimation", deWidget);

			LinearLayoutWidget upWidget = LinearLayoutWidget.create(0, null);
			GridLayoutWidget upWidget0 = upWidget.addGrid(0, null, 0);
			int index4 = 0;
			upWidget0.addRow(index4++, new JLabel(" "), m_upholeLockCheck);
			upWidget0.addRow(index4++, new JLabel("Database table"), m_upholeTableCombo);
			upWidget0.addRow(index4++, new JLabel(" "), m_reloadTablesButton);
			upWidget0.addRow(index4++, new JLabel("Easting"), m_eastingCombo);
			upWidget0.addRow(index4++, new JLabel("Northing"), m_northingCombo);
			upWidget0.addRow(index4++, new JLabel("Elevation"), m_elevationCombo);
			upWidget0.addRow(index4++, new JLabel("Velocity"), m_velocityCombo);

			m_reloadTablesButton.addActionListener(this);
			// A new table choice reaches onChange, which reloads the four column combos from that
			// table.
			m_upholeTableCombo.getBroadcaster().addListener(this);

			upWidget.addSpacing(10);
			tabPane.addTab("Uphole survey", upWidget);

			mainWidget.addComponent(tabPane, 0);

			String note = "This routine can handle much  larger surveys...";
			mainWidget.addSpacing(12);
			m_batchMultiThreadButton = mainWidget.addButton("Start batch update - multiple threads", this, 0);
			mainWidget.addSpacing(12);
			mainWidget.addComponent(new JLabel(note), 0);
			m_batchButton = mainWidget.addButton("Start batch update", this, 0);

			mainWidget.addSpacing(12);

			// On a machine reporting 2 processors, the multithreaded button and the thread count
			// field are disabled, and a red notice is appended under the uphole grid.
			if (Runtime.getRuntime().availableProcessors() <= 2)
			{
				m_batchMultiThreadButton.setEnabled(false);
				m_threadsField.setEnabled(false);
				JLabel noLabel = new JLabel("Must have more than two cores to run multithreaded");
				noLabel.setForeground(Color.red);
				upWidget0.addCell(noLabel, index4++, 0, 1.0, 1.0, 1, 2);
			}

			mainWidget.addSpacing(10);
			return mainWidget;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	protected JTextField m_topDatumField = new JTextField("2000");
	protected JTextField m_sampleSizeField = new JTextField("50");
	protected JTextField m_bottomDatumField = new JTextField("0");
	protected JButton m_exportVelocitySegyButton;
	protected JButton m_exportCountsSegyButton;
	protected JButton m_exportProjVelocityButton;
	protected JButton m_exportProjCountsButton;
	protected FileWidget m_segyFileWidget;
	/**
	 * Created on the first New model press and reused afterwards, so its settings carry over
	 * between uses.
	 */
	protected TomographyDialog m_tomoRunDialog;
	/**
	 * Overwritten with "STATICS_" plus the sanitized name, first by computeStatics and again by
	 * each applyStatics call.
	 */
	protected String m_staticsColumnName;
	/**
	 * Cached profile for the current volume. Every model change sets it to null so updateProfile
	 * builds a fresh one with createProfile(1), and between changes it is reused for every drag.
	 */
	ProfileObject m_profileObject3;

	/**
	 * Extra tab: weathering velocity controls and SEG-Y export. The two export panels share the
	 * datum, sample size and file inputs and differ only in the action flags set in
	 * actionPerformed.
	 */
	protected JComponent createExtraTab() {
		try {
			LinearLayoutWidget mainWidget = LinearLayoutWidget.create(3, null);

			LinearLayoutWidget alt = mainWidget.addVerticalPanel(0, "Weathering velocity for delay time model", 0);

			JLabel label = new JLabel("You must assign branches first!", 0);
			label.setForeground(Color.red);
			alt.addComponent(label, 0);

			alt.addLabeled(new JLabel("Depth at which to compute weathering velocity"), 0,
					m_weatheringDepthField, 10);
			alt.addComponent(m_useWeatheringCheck, 0);
			m_useWeatheringCheck.setSelected(true);

			m_setWeatheringButton = alt.addButton("Set weathering velocity", this, 0);
			GridLayoutWidget gridWidget = mainWidget.addGrid(0, "SEG-Y model export options", 0);
			int index = 0;
			gridWidget.addRow(index++, new JLabel("Top datum (ft/m)"), m_topDatumField);
			gridWidget.addRow(index++, new JLabel("Bottom datum (ft/m)"), m_bottomDatumField);
			gridWidget.addRow(index++, new JLabel("Sample size (ft/m)"), m_sampleSizeField);

			m_segyFileWidget = new FileWidget(false, 0, "Select output SEG-Y file", null);
			mainWidget.addComponent(m_segyFileWidget, 0);

			LinearLayoutWidget tr = mainWidget.addVerticalPanel(0, "These export options use the tomography grid", 0);
			m_exportVelocitySegyButton = tr.addButton("Export velocity field to SEG-Y", this, 0);
			m_exportCountsSegyButton = tr.addButton("Export node counts to SEG-Y", this, 0);

			LinearLayoutWidget pr = mainWidget.addVerticalPanel(0, "These export options use the project grid", 0);
			m_exportProjVelocityButton = pr.addButton("Export velocity field to SEG-Y", this, 0);
			m_exportProjCountsButton = pr.addButton("Export node counts to SEG-Y", this, 0);

			LayoutHelper.applyLayout(mainWidget, -2, null, true);

			mainWidget.addSpacing(10);
			return mainWidget;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Model tab: model selection, grid description, choice of lower profile plot, profile
	 * endpoints and the profile map. The plot radio starts at index 1, which updateProfile maps to
	 * layer 1003; index 0 maps to 1002.
	 */
	protected JComponent createModelTab() {
		try {
			LinearLayoutWidget mainWidget = LinearLayoutWidget.create(0, null);

			LinearLayoutWidget modelWidget = mainWidget.addVerticalPanel(0, "Select model", 0);
			modelWidget.addComponent(m_modelCombo, 10);
			m_modelCombo.getBroadcaster().addListener(this);

			m_reloadModelListButton = modelWidget.addButton("Reload list", this, 0);
			m_newModelButton = modelWidget.addButton("New model", this, 0);

			GridLayoutWidget descriptionWidget = mainWidget.addGrid(0, "Model description", 0);
			int index = 0;
			descriptionWidget.addRow(index++, new JLabel("Horizontal node spacing"), m_horizontalSpacingLabel);
			descriptionWidget.addRow(index++, new JLabel("Vertical node spacing"), m_verticalSpacingLabel);
			descriptionWidget.addRow(index++, new JLabel("Inline node count"), m_inlineCountLabel);
			descriptionWidget.addRow(index++, new JLabel("Crossline node count"), m_crosslineCountLabel);
			descriptionWidget.addRow(index++, new JLabel("Vertical node count"), m_verticalCountLabel);
			descriptionWidget.addRow(index++, new JLabel("Total model memory (MB)"), m_memoryLabel);

			m_plotRadio = new RadioPanel(LinearLayoutWidget.Orientation.Horizontal, "Select lower profile plot",
					"Display statistical weight",
					"Display approximate node hit count");

			mainWidget.addComponent(m_plotRadio, 0);
			m_plotRadio.setSelectedIndex(1);

			JLabel mouseLabel = new JLabel("Left-click and drag to display profiles", 0);
			mouseLabel.setForeground(Color.blue);
			mouseLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			mainWidget.addComponent(mouseLabel, 0);
			GridLayoutWidget profileWidget = mainWidget.addGrid(0, "Profile info", 0);
			index = 0;
			profileWidget.addRow(index++, new JLabel("Start: "), m_startXLabel, m_startYLabel);
			profileWidget.addRow(index++, new JLabel("End: "), m_endXLabel, m_endYLabel);
			m_manualProfileButton.addActionListener(this);
			profileWidget.addCell(m_manualProfileButton, index++, 0);

			mainWidget.addComponent(profileMap, 11);

			// Registers listeners only. Whether the rubber band is active on the map is decided
			// separately by refreshProfileOverlay.
			m_profileLineMode.addListener(this);
			m_selectRangeMode.addListener(this);

			return mainWidget;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Clears the selection and every handler on profileMap, then attaches the rubber band only
	 * when the right-hand tab index is 1. Any other tab leaves the profile map with no mouse
	 * handler. Before m_mainTabs exists, nothing is attached.
	 */
	protected void refreshProfileOverlay() {
		try
		{
			profileMap.m_composite.getWidget().clearSelection();
			profileMap.m_composite.getWidget().clearEventHandlers();
			if (m_mainTabs != null)
			{
				if (m_mainTabs.getSelectedIndex() == 1)
				{
					profileMap.m_composite.getWidget().addEventHandler(m_profileLineMode);
				}
				if (m_mainTabs.getSelectedIndex() == 2)
				{
					profileMap.m_composite.getWidget().addEventHandler(m_selectRangeMode);
				}
			}
		}
		catch(Exception f)
		{
			ErrorLogger.log(f);
		}
	}

	/**
	 * Fills the uphole table list from the geometry database, then refreshes the column combos for
	 * whatever table is now selected.
	 */
	protected void loadTables()
	{
		try {
			ArrayList<String> list = RefractionProject.getInstance().getGeometryDatabase().getTableNames();
			m_upholeTableCombo.setItems(list);
			refreshColumnCombos();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * With no tables, all four column combos are emptied. Otherwise each of them gets the same
	 * column list from the selected uphole table, so the user picks a different column in each.
	 */
	protected void refreshColumnCombos() {
		try {
			Database db = RefractionProject.getInstance().getGeometryDatabase();
			if (db.getTableNames().size() < 1) {
				m_eastingCombo.setItems(new ArrayList<>());
				m_northingCombo.setItems(new ArrayList<>());
				m_elevationCombo.setItems(new ArrayList<>());
				m_velocityCombo.setItems(new ArrayList<>());

				return;
			}

			ArrayList<String> items = db.getColumnNames(m_upholeTableCombo.getSelectedString());
			m_eastingCombo.setItems(items);
			m_northingCombo.setItems(items);
			m_elevationCombo.setItems(items);
			m_velocityCombo.setItems(items);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Lists the subdirectories of the model root as model names and skips ShotRecStacks in any
	 * letter case, the same name validateModelName refuses. The guard flag stays true while the
	 * combo is refilled so that doing so does not trigger a load.
	 */
	protected void loadModelList() {
		try {
			m_updatingModelList = true;
			ArrayList<String> modelNames = FileUtils.listDirectories(RefractionProject.getInstance().getModelRootPath(), false);

			//get all models except synthetic stacks
			ArrayList<String> filtered = new ArrayList<String>();
			for (String mn : modelNames) {
				if (mn.equalsIgnoreCase("ShotRecStacks") == false)
					filtered.add(mn);
			}

			m_modelCombo.setItems(filtered);
			m_updatingModelList = false;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Refreshes everything that depends on the current volume: elevation lists, history,
	 * description labels, both maps and the profile. The cached profile object is dropped first
	 * because a new volume can have a different grid. With no volume the labels are blanked and
	 * the maps are not rebuilt.
	 */
	protected void refreshModelDisplay() {
		try {
			m_profileObject3 = null; //must create next time

			TomoModel m3d = RefractionProject.getInstance().getCurrentVolume();
			profileMap.refreshElevationList();
			mapView.refreshElevationList();
			refreshHistory();

			if (m3d == null) {
				m_horizontalSpacingLabel.setText("");
				m_verticalSpacingLabel.setText("");
				m_inlineCountLabel.setText("");
				m_crosslineCountLabel.setText("");
				m_verticalCountLabel.setText("");
				m_memoryLabel.setText("");
				return;
			}

			if (m_profileState == null) {
				m_startXLabel.setText("");
				m_startYLabel.setText("");
				m_endXLabel.setText("");
				m_endYLabel.setText("");
			}

			m_horizontalSpacingLabel.setText(Double.toString(m3d.getCellSize()));
			m_verticalSpacingLabel.setText(Double.toString(m3d.getVerticalSpacing()));
			m_inlineCountLabel.setText(Integer.toString(m3d.getInlineCount()));
			m_crosslineCountLabel.setText(Integer.toString(m3d.getCrosslineCount()));
			m_verticalCountLabel.setText(Integer.toString(m3d.getVerticalCount()));

			//eight bytes per node
			double numNodes = (double) m3d.getInlineCount() * m3d.getCrosslineCount() * m3d.getVerticalCount();
			// Eight bytes per node, truncated to whole MB plus one. For example, 100 x 80 x 40 =
			// 320000 nodes, and 320000 * 8 * 1e-6 = 2.56, which gives 1 + 2 = 3 MB. The result is
			// never below 1.
			int numMB = 1 + (int) (8.0 * numNodes * 1e-6);
			m_memoryLabel.setText(Integer.toString(numMB));

			profileMap.rebuildPlot();
			mapView.rebuildPlot();

			if (m_profileState != null) {
				// A zero in any world coordinate counts as no line, so a profile starting exactly
				// at x = 0 is not restored. updateProfile still runs whenever state exists.
				if (m_profileState.startX != 0.0
						&& m_profileState.startY != 0.0
						&& m_profileState.endX != 0.0
						&& m_profileState.endY != 0.0) {
					m_profileLineMode.startX = m_profileState.startNodeX;
					m_profileLineMode.startY = m_profileState.startNodeY;
					m_profileLineMode.currentX = m_profileState.endNodeX;
					m_profileLineMode.currentY = m_profileState.endNodeY;
					m_profileLineMode.startWorldX = m_profileState.startX;
					m_profileLineMode.startWorldY = m_profileState.startY;
					m_profileLineMode.currentWorldX = m_profileState.endX;
					m_profileLineMode.currentWorldY = m_profileState.endY;

					m_startXLabel.setText(Integer.toString((int) m_profileLineMode.startWorldX));
					m_startYLabel.setText(Integer.toString((int) m_profileLineMode.startWorldY));
					m_endXLabel.setText(Integer.toString((int) m_profileLineMode.currentWorldX));
					m_endYLabel.setText(Integer.toString((int) m_profileLineMode.currentWorldY));
				}

				updateProfile();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Copies the handler's profile endpoints into m_profileState before anything else, because
	 * refreshModelDisplay replays them into the handler after the swap. A null or empty selection
	 * returns after that copy and leaves the current volume unchanged.
	 */
	protected void loadSelectedModel() {
		try {
			if (m_profileState == null)
				m_profileState = new ProfileState(); //save the profile line data
			m_profileState.startNodeX = m_profileLineMode.startX;
			m_profileState.startNodeY = m_profileLineMode.startY;
			m_profileState.endNodeX = m_profileLineMode.currentX;
			m_profileState.endNodeY = m_profileLineMode.currentY;
			m_profileState.startX = m_profileLineMode.startWorldX;
			m_profileState.startY = m_profileLineMode.startWorldY;
			m_profileState.endX = m_profileLineMode.currentWorldX;
			m_profileState.endY = m_profileLineMode.currentWorldY;

			m_profileObject3 = null; //will force new profile creation later

			String name = m_modelCombo.getSelectedString();
			if (name == null)
				return;
			if (name.length() < 1)
				return;

			// Every selection loads a fresh TomoModel by name and makes it the project's
			// current volume.
			TomoModel m3d = new TomoModel(name);
			RefractionProject.getInstance().setCurrentVolume(m3d);
			refreshModelDisplay();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Sanitizes the field text and writes the result back so the user sees the exact name that
	 * will be used. The name is rejected, with an error dialog and null returned, when it is
	 * shorter than two characters, already exists as a path under the model root, or is
	 * ShotRecStacks in any letter case.
	 */
	protected String validateModelName(JTextField textField) {
		try {
			String text = textField.getText();
			if (text == null) {
				JOptionPane.showMessageDialog(null, "Please enter a name",
						"Cannot create model", JOptionPane.ERROR_MESSAGE);
				return null;
			}

			String name = NumberFormatter.sanitize(text, true);
			textField.setText(name);

			if (name.length() < 2) {
				JOptionPane.showMessageDialog(null, "The name must have at least two characters",
						"Cannot create model", JOptionPane.ERROR_MESSAGE);
				return null;
			}

			if (FileUtils.exists(RefractionProject.getInstance().getModelRootPath() + "/" + name)) {
				JOptionPane.showMessageDialog(null, "Model with that name already exists",
						"Cannot create model", JOptionPane.ERROR_MESSAGE);
				return null;
			}

			if (name.equalsIgnoreCase("ShotRecStacks")) {
				JOptionPane.showMessageDialog(null, "Invalid name",
						"Cannot create model", JOptionPane.ERROR_MESSAGE);
				return null;
			}

			return name;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Smooths the current volume in place with horizontal radius 1 to 20 (fallback 1) and vertical
	 * radius 0 to 5 (fallback 0), records the settings in its history and saves it under the
	 * validated name. The combo is reselected under the guard flag, so the in-memory volume is
	 * displayed instead of being reloaded from disk. The wait cursor is reset on both the success
	 * and the failure path.
	 */
	protected void createSmoothedModel() {
		try {
			MessageLog ml;

			TomoModel m3d = RefractionProject.getInstance().getCurrentVolume();
			if (m3d == null)
				return;

			String name = validateModelName(m_smoothedNameField);
			if (name == null)
				return;

			int xySmooth = NumberParser.parseInt(m_horizSmoothField, 1, 1, 20);
			int zSmooth = NumberParser.parseInt(m_vertSmoothField, 0, 0, 5);

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			m3d.smooth(xySmooth, zSmooth);
			ml = m3d.getHistory(); //current model will end up as the new model
			ml.addHeading("Smoothed version created from model " + m3d.getName());
			ml.addLine("Horizontal smooth radius = " + Integer.toString(xySmooth));
			ml.addLine("Vertical smooth radius = " + Integer.toString(zSmooth));
			m3d.save(name);

			loadModelList();
			m_updatingModelList = true; //don't re-trigger load
			m_modelCombo.selectItem(m3d.getName());
			m_updatingModelList = false;

			refreshModelDisplay();

			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} catch (Exception e) {
			ErrorLogger.log(e);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Builds a new model with the field spacings and the current model's angle and water settings,
	 * fills every node by sampling the current model, saves it under the validated name and makes
	 * it the current volume. A null current volume or an invalid name returns before anything is
	 * created.
	 */
	protected void createResampledModel() {
		try {
			MessageLog ml; //record in new model

			TomoModel currentModel = RefractionProject.getInstance().getCurrentVolume();
			if (currentModel == null)
				return;

			String name = validateModelName(m_resampledNameField);
			if (name == null)
				return;

			double minNodeSize = 5;
			double horizSampleSize = NumberParser.parseDouble(m_horizNodeField, 50, minNodeSize, 1000);
			double vertSampleSize = NumberParser.parseDouble(m_vertNodeField, 50, minNodeSize, 1000);
			// The lower bound on depth is four vertical nodes. For example, a vertical size of 30
			// allows depths from 120 up to 8000, and with a size of 200 the default 400 is raised
			// to 800.
			double maxModelDepth = NumberParser.parseDouble(m_maxDepthField, 400, 4.0 * vertSampleSize, 8000);

			double gridAngle = currentModel.getAngle();
			double waterVelocity = currentModel.getWaterVelocity();
			boolean hasWaterLayer = currentModel.hasWaterLayer();

			// The new grid takes its grid angle, water velocity and water-layer setting from the
			// current model. Only spacing and depth come from the fields.
			TomoModel newModel = new TomoModel(gridAngle, maxModelDepth,
					horizSampleSize, vertSampleSize,
					true, hasWaterLayer, waterVelocity);

			//copy the data node by node, sampling the current model at each new node
			float[][][] values = newModel.getModelData();
			int numX = newModel.getInlineCount();
			int numY = newModel.getCrosslineCount();
			int numZ = newModel.getDepthCount();
			// Nested in x, then y, then z order, matching the values[nodeX][nodeY][nodeZ] index
			// order of the new model's array.
			for (int nodeX = 0; nodeX < numX; nodeX++) {
				for (int nodeY = 0; nodeY < numY; nodeY++) {
					for (int nodeZ = 0; nodeZ < numZ; nodeZ++) {
						// setPosition positions the new model at this node. Its posX/posY/posZ are
						// then sampled in the current model, and travelTime is read before the
						// next interpolate call replaces it.
						newModel.setPosition(nodeX, nodeY, nodeZ);
						currentModel.interpolate(newModel.posX, newModel.posY, newModel.posZ, true, true);
						values[nodeX][nodeY][nodeZ] = (float) currentModel.travelTime;
					}
				}
			}

			newModel.save(name);

			ml = newModel.getHistory();
			ml.addHeading("Resampled version created from model " + currentModel.getName());
			ml.addLine("Horizontal node size = " + Double.toString(horizSampleSize));
			ml.addLine("Vertical node size = " + Double.toString(vertSampleSize));

			// The combo is refilled and reselected under the guard flag, and setCurrentVolume is
			// then called directly, so the new model is not read back from disk.
			loadModelList();
			m_updatingModelList = true; //don't re-trigger load
			m_modelCombo.selectItem(newModel.getName());
			m_updatingModelList = false;

			RefractionProject.getInstance().setCurrentVolume(newModel);
			refreshModelDisplay();
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Shows the model creation dialog and stops unless it reports modelCreated. Afterwards it
	 * refreshes the list and selects the project's current volume by name under the guard flag,
	 * then refreshes the display from that volume.
	 */
	protected void newModel() {
		try {
			if (m_tomoRunDialog == null)
				m_tomoRunDialog = new TomographyDialog(TomographyDialog.TomographyType.Eikonal3D, TomographyDialog.ModelKind.Linear);

			m_tomoRunDialog.showDialog();
			if (m_tomoRunDialog.modelCreated != true)
				return;

			loadModelList();
			TomoModel m3d = RefractionProject.getInstance().getCurrentVolume();
			if (m3d != null) {
				m_updatingModelList = true; //don't re-trigger load
				m_modelCombo.selectItem(m3d.getName());
				m_updatingModelList = false;
			}
			refreshModelDisplay();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Needs a current volume and at least one assigned delay-time branch, and shows an error
	 * dialog otherwise. The depth is clamped to 1 to 1000 with 100 as fallback. The checkbox
	 * chooses whether the model also updates the first refractor elevation.
	 */
	protected void computeWeatheringVelocity() {
		try {
			TomoModel m3d = RefractionProject.getInstance().getCurrentVolume();
			if (m3d == null) {
				JOptionPane.showMessageDialog(null, "Tomo model not valid",
						"Cannot compute V0", JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount() < 1) {
				JOptionPane.showMessageDialog(null, "Must assign branches first",
						"Cannot compute V0", JOptionPane.ERROR_MESSAGE);
				return;
			}

			double v0Depth = NumberParser.parseDouble(m_weatheringDepthField, 100.0, 1.0, 1000.0);
			m3d.computeWeatheringVelocity((float) v0Depth, m_useWeatheringCheck.isSelected());
			refreshHistory();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Derives three column names from the statics name field. For example, "Tomo3D" gives
	 * STATICS_Tomo3D, DatumInt_Tomo3D and DatumFinal_Tomo3D, provided sanitizing keeps it. Each
	 * column is added as Double to the shot and receiver tables. After the optional velocity
	 * pre-step, applyStatics runs for shots and then receivers. The bulk shift option is applied
	 * and the tables are reloaded. Names shorter than two characters stop the run silently.
	 */
	protected void computeStatics() {
		try {
			RefractionProject project = RefractionProject.getInstance();
			TomoModel m3d = project.getCurrentVolume();
			if (m3d == null) {
				return;
			}

			m_staticsColumnName = m_staticsNameField.getText();
			m_staticsColumnName = NumberFormatter.sanitize(m_staticsColumnName, true);
			if (m_staticsColumnName.length() < 2) {
				return;
			}
			//the statics column plus the intermediate/final datum columns are named from the given name
			String base = m_staticsColumnName;
			m_staticsColumnName = "STATICS_" + base;
			String intermediateColumn = "DatumInt_" + base;
			String finalColumn = "DatumFinal_" + base;

			project.getShotTable().addColumn(m_staticsColumnName, DataType.Double);
			project.getShotTable().addColumn(intermediateColumn, DataType.Double);
			project.getShotTable().addColumn(finalColumn, DataType.Double);

			project.getReceiverTable().addColumn(m_staticsColumnName, DataType.Double);
			project.getReceiverTable().addColumn(intermediateColumn, DataType.Double);
			project.getReceiverTable().addColumn(finalColumn, DataType.Double);

			//pre-step interpolate into the intermediate column for shots and receivers
			if (m_intermediateVelocityRadio.isSelected()) {
				double intermediateVelocity = NumberParser.parseDouble(m_intermediateVelocityField, 4000.0, 100, 100000);
				int modelSize = m3d.getInlineCount() * m3d.getCrosslineCount();
				// Sized from the count of map nodes, inline times crossline. The first argument,
				// 400.0, is passed unchanged to the index.
				WeightedPointIndex interpolator = new WeightedPointIndex(400.0, modelSize);
				int shotReceiver;
				// The first pass gathers points from both tables before the second pass
				// interpolates, so each row's value draws on shots and receivers together.
				for (shotReceiver = 0; shotReceiver <= 1; shotReceiver++) {
					DataTable db2 = project.getShotTable();
					if (shotReceiver == 1)
						db2 = project.getReceiverTable();

					int colX = db2.getColumnIndex("Easting");
					int colY = db2.getColumnIndex("Northing");
					int colKilled = db2.getColumnIndex("Killed");
					for (int row = 0; row < db2.getRowCount(); row++) {
						if (db2.getBoolean(row, colKilled) == false) {
							double x = db2.getDouble(row, colX);
							double y = db2.getDouble(row, colY);
							// Rows flagged Killed are skipped here and in the write pass, so their
							// intermediate column keeps whatever value it had before.
							interpolator.addPoint(x, y, m3d.getValueAt(x, y, intermediateVelocity), 1.0);
						}
					}
				}

				for (shotReceiver = 0; shotReceiver <= 1; shotReceiver++) {
					DataTable db2 = project.getShotTable();
					if (shotReceiver == 1)
						db2 = project.getReceiverTable();

					int colX = db2.getColumnIndex("Easting");
					int colY = db2.getColumnIndex("Northing");
					int colKilled = db2.getColumnIndex("Killed");

					int colIntermediateZ = db2.getColumnIndex(intermediateColumn);

					for (int rowIndex = 0; rowIndex < db2.getRowCount(); rowIndex++) {
						if (db2.getBoolean(rowIndex, colKilled) == false) {
							db2.setDouble(rowIndex, colIntermediateZ, interpolator.interpolateSmooth(db2.getDouble(rowIndex, colX), db2.getDouble(rowIndex, colY)));
						}
					}
				}
			}

			//now apply the statics to the shots and receivers tables
			applyStatics(m3d.shotResiduals, project.getShotTable(), "ShotID", false);
			applyStatics(m3d.receiverResiduals, project.getReceiverTable(), "ReceiverID", true);

			if (m_zeroMeanRadio.isSelected())
				SurveyTools.centreColumn(m_staticsColumnName);

			// The shift toward the tie column is limited by the bounds -9900 and 9900 passed here.
			if (m_tieColumnRadio.isSelected())
				SurveyTools.applyAverageShift(m_tieColumnCombo.getSelectedString(), m_staticsColumnName, -9900.0, 9900.0);

			RefractionProject.getInstance().reloadTables();
			refreshHistory();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Intermediate datum choices. applyStatics picks one from the radio buttons, with Elevation as
	 * the default.
	 */
	protected enum DatumMode {
		Depth,
		Elevation,
		Column,
		Velocity
	}

	/**
	 * Final datum choices: one fixed elevation for every row, or a per-row value read from a
	 * chosen column.
	 */
	protected enum FinalDatumMode {
		Elevation,
		Column
	}

	/**
	 * For each row: read position and elevation, pick the intermediate and final datums, have the
	 * volume compute the static, optionally add the residual, and write the static, intermediate
	 * datum and final datum columns. The three columns are then pushed to the geometry database.
	 * Column names are rebuilt from the name field exactly as computeStatics builds them, so both
	 * methods address the same columns.
	 */
	protected void applyStatics(SpatialGrid<? extends TomoModel.Residual> pickGrid, DataTable db, String fileIdColumn, boolean writeHistory) {
		try {
			RefractionProject project = RefractionProject.getInstance();
			TomoModel m3d = project.getCurrentVolume();
			if (m3d == null) {
				return;
			}

			m_staticsColumnName = m_staticsNameField.getText();
			m_staticsColumnName = NumberFormatter.sanitize(m_staticsColumnName, true);
			if (m_staticsColumnName.length() < 2) {
				return;
			}
			//the statics column plus the intermediate/final datum columns are named from the given name
			String base = m_staticsColumnName;
			m_staticsColumnName = "STATICS_" + base;
			String intermediateColumn = "DatumInt_" + base;
			String finalColumn = "DatumFinal_" + base;

			db.getColumnIndex(intermediateColumn);

			// The residual multiplier is clamped to -10 to 10 with fallback 1. The datum and
			// velocity inputs below are parsed once per table, not once per row.
			double residualMultiplier = NumberParser.parseDouble(m_residualMultiplierField, 1.0, -10, 10);

			boolean residualCorrection = m_residualCorrectionCheck.isSelected();

			FinalDatumMode fdMode = FinalDatumMode.Elevation;
			DatumMode intermediateDatumMode = DatumMode.Elevation;

			if (m_finalColumnRadio.isSelected())
				fdMode = FinalDatumMode.Column;

			if (m_intermediateDepthRadio.isSelected())
				intermediateDatumMode = DatumMode.Depth;
			if (m_intermediateVelocityRadio.isSelected())
				intermediateDatumMode = DatumMode.Velocity;
			if (m_intermediateColumnRadio.isSelected())
				intermediateDatumMode = DatumMode.Column;

			double intermediateVelocity = NumberParser.parseDouble(m_intermediateVelocityField, 4000.0, 100.0, 100000.0);
			String intermediateColumnName = m_intermediateColumnCombo.getSelectedString();
			String finalColumnName = m_finalColumnCombo.getSelectedString();

			double intermediateElevation = NumberParser.parseDouble(m_intermediateElevationField, 0, -30000, 30000);
			double intermediateDepth = NumberParser.parseDouble(m_intermediateDepthField, 100, 1, 30000);
			double finalElevation = NumberParser.parseDouble(m_finalElevationField, 0, -30000, 30000);
			double replacementVelocity = NumberParser.parseDouble(m_replacementVelocityField, 1000, 100, 30000);

			int colStatics = db.getColumnIndex(m_staticsColumnName);
			int colIntermediateDatum = db.getColumnIndex(intermediateColumn);
			int colFinal = db.getColumnIndex(finalColumn);
			int colFileID = db.getColumnIndex(fileIdColumn);
			db.getColumnIndex("Tomo3D_StackPickTime");
			int colEasting = db.getColumnIndex("Easting");
			int colNorthing = db.getColumnIndex("Northing");
			int colElevation = db.getColumnIndex("Elevation");

			// -9999 marks a table without PointDepth, so pointDepth stays 0 and the static starts
			// at the surface elevation.
			int colPointDepth = -9999;
			if (db.hasColumn("PointDepth"))
				colPointDepth = db.getColumnIndex("PointDepth");

			int colIntermediateDatumColumn = db.getColumnIndex(intermediateColumnName);
			int colFinalDatumColumn = db.getColumnIndex(finalColumnName);

			for (int row = 0; row < db.getRowCount(); row++) {
				double x = db.getDouble(row, colEasting);
				double y = db.getDouble(row, colNorthing);
				double elevation = db.getDouble(row, colElevation);
				double pointDepth = 0;
				if (colPointDepth >= 0)
					pointDepth = db.getDouble(row, colPointDepth); //shot well depth

				int fileId = db.getInt(row, colFileID);

				// Elevation mode keeps the datum at least one unit below the surface. With a fixed
				// value of -200, an elevation of 350 gives -200 and an elevation of -250 gives
				// -251. Depth mode with 400 turns an elevation of 350 into -50. Column mode
				// applies the same one-unit cap to the column value.
				double intermediateDatum = elevation - 10;
				if (intermediateDatumMode == DatumMode.Elevation)
					intermediateDatum = Math.min(elevation - 1, intermediateElevation);
				if (intermediateDatumMode == DatumMode.Depth)
					intermediateDatum = elevation - intermediateDepth;
				if (intermediateDatumMode == DatumMode.Column)
					intermediateDatum = Math.min(elevation - 1, db.getDouble(row, colIntermediateDatumColumn));
				// In Column mode finalElevation is replaced on every row, so after the loop it
				// holds the last row's value, and that value is what later rows see when they
				// write colFinal.
				if (fdMode == FinalDatumMode.Column)
					finalElevation = db.getDouble(row, colFinalDatumColumn);

				// Velocity mode passes the intermediate velocity and lets the volume find the
				// datum. The other modes pass the datum computed above. The source depth is
				// elevation minus pointDepth, so a shot at 350 with a 20-unit hole starts at 330.
				if (intermediateDatumMode == DatumMode.Velocity)
					m3d.applyVelocity(x, y, elevation - pointDepth, intermediateVelocity, finalElevation, replacementVelocity);
				else
					m3d.computeStatic(x, y, elevation - pointDepth, intermediateDatum, finalElevation, replacementVelocity);

				// computedStatic is read straight after the apply call for the same row, so no other
				// call on the volume may come between them.
				double sh = m3d.computedStatic;
				// The residual is added only when correction is on and the grid has an entry for
				// this file ID. For example, a static of 12.5, a delay of 3 and a multiplier of
				// 0.5 give 14.0.
				if (residualCorrection && pickGrid.contains(fileId))
					sh += residualMultiplier * pickGrid.get(fileId).delay;

				db.setDouble(row, colStatics, sh);
				// The written intermediate datum is the one the volume reports for this row, which
				// in Velocity mode is the datum it found.
				db.setDouble(row, colIntermediateDatum, m3d.intermediateDatum);
				db.setDouble(row, colFinal, finalElevation);
			}

			project.getGeometryDatabase().updateColumnValues(db, m_staticsColumnName);
			project.getGeometryDatabase().updateColumnValues(db, finalColumn);
			project.getGeometryDatabase().updateColumnValues(db, intermediateColumn);

			// Only the receiver pass sets writeHistory, so the processing log is written once per
			// statics run, after both tables are done.
			if (writeHistory) {
				try {
					m3d.getHistory().addHeading("Compute statics:");
					m3d.getHistory().addLine("Column name = " + m_staticsColumnName);
					if (residualCorrection)
						m3d.getHistory().addLine("Residual term included, scalar = " + Double.toString(residualMultiplier));
					if (m_zeroMeanRadio.isSelected())
						m3d.getHistory().addLine("Converted to zero mean");
					if (m_tieColumnRadio.isSelected())
						m3d.getHistory().addLine("Statics tied to column " + m_tieColumnCombo.getSelectedString());
					if (intermediateDatumMode == DatumMode.Velocity)
						m3d.getHistory().addLine("Intermediate at velocity = " + Double.toString(intermediateVelocity));
					if (intermediateDatumMode == DatumMode.Elevation)
						m3d.getHistory().addLine("Flat intermediate datum, elevation = " + Double.toString(intermediateElevation));
					if (intermediateDatumMode == DatumMode.Depth)
						m3d.getHistory().addLine("Intermediate datum at depth = " + Double.toString(intermediateDepth));
					if (intermediateDatumMode == DatumMode.Column)
						m3d.getHistory().addLine("Intermediate datum at column = " + intermediateColumnName);

					if (fdMode == FinalDatumMode.Elevation)
						m3d.getHistory().addLine("Final datum = " + Double.toString(finalElevation));

					if (fdMode == FinalDatumMode.Column)
						m3d.getHistory().addLine("Final datum set using column " + finalColumnName);

					m3d.getHistory().addLine("Replacment velocity = " + Double.toString(replacementVelocity));
					m3d.getHistory().commit();
				}
				catch (Exception f)
				{
					f.printStackTrace();
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Needs a drawn polygon and the user's confirmation. SurfaceTracker then rewrites the current
	 * volume inside the polygon in memory only, and the user is told to save. The early returns
	 * come before the wait cursor is set, and the cursor is reset in a separate try so it is
	 * restored even when tracking throws.
	 */
	protected void interpolatePolygon() {
		try {
			if (m_polygon == null)
				return;

			if (JOptionPane.showConfirmDialog(null, "Okay to cut inside polygon and interpolate new velocities?",
					"Confirm delete", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null) != JOptionPane.OK_OPTION)
				return;

			SurfaceTracker vi = new SurfaceTracker();
			try {
				if (AppContext.getInstance().getMainFrame() != null)
					AppContext.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			} catch (Exception e) {
				e.printStackTrace();
			}
			vi.track(m_polygon, RefractionProject.getInstance().getCurrentVolume());
			JOptionPane.showMessageDialog(null, "You must select \"Save model\" to save changes", " ", JOptionPane.INFORMATION_MESSAGE);
			profileMap.rebuildPlot();
			mapView.rebuildPlot();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		try {
			if (AppContext.getInstance().getMainFrame() != null)
				AppContext.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores every event while no project is open. It then re-applies the statics tab's
	 * enablement rule and dispatches on the source. Most branches return, but the clear-polygon,
	 * reload-list and new-model branches fall through. The later tests cannot match the same
	 * source, so only one operation runs per event.
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		try {
			RefractionProject project = RefractionProject.getInstance();
			if (project.isOpen() == false)
				return;

			m_tieColumnCombo.setEnabled(m_tieColumnRadio.isSelected());
			m_finalElevationField.setEnabled(m_finalElevationRadio.isSelected());
			m_finalColumnCombo.setEnabled(m_finalColumnRadio.isSelected());
			m_intermediateElevationField.setEnabled(m_intermediateElevationRadio.isSelected());
			m_intermediateDepthField.setEnabled(m_intermediateDepthRadio.isSelected());
			m_intermediateVelocityField.setEnabled(m_intermediateVelocityRadio.isSelected());
			m_intermediateColumnCombo.setEnabled(m_intermediateColumnRadio.isSelected());

			if (actionEvent.getSource() == m_createSmoothedButton) {
				createSmoothedModel();
				return;
			}

			if (actionEvent.getSource() == m_createResampledButton) {
				createResampledModel();
				return;
			}

			if (actionEvent.getSource() == m_saveModelButton) {
				// Saves the current volume under its own name, which is how the in-memory result
				// of interpolatePolygon reaches disk.
				project.getCurrentVolume().save(project.getCurrentVolume().getName());
				return;
			}

			if (actionEvent.getSource() == m_interpolatePolygonButton) {
				interpolatePolygon();
				return;
			}

			if (actionEvent.getSource() == m_clearPolygonButton) {
				// Clearing sets the outer field and both maps' references to null, then rebuilds
				// both maps. The handler's vertices in m_polygonMode are left as they were.
				m_polygon = null;
				profileMap.m_polygon = m_polygon;
				profileMap.rebuildPlot();
				mapView.m_polygon = m_polygon;
				mapView.rebuildPlot();
			}

			if (actionEvent.getSource() == m_smoothVelocityButton) {
				resetSmoothing();
				return;
			}

			if (actionEvent.getSource() == m_createSyntheticsButton) {
				createSynthetics();
				return;
			}

			if (actionEvent.getSource() == m_setVelocityButton) {
				setVelocityBounds();
				return;
			}

			if (actionEvent.getSource() == m_reloadModelInfoButton) {
				refreshModelInfo();
				return;
			}

			if (actionEvent.getSource() == m_reloadColumnsButton) {
				ArrayList<String> items = SurveyTools.listAllColumns();
				m_intermediateColumnCombo.setItems(items);
				m_finalColumnCombo.setItems(items);
				m_tieColumnCombo.setItems(items);

				return;
			}

			// The four export branches differ only in useInlineCrossline and in which of
			// writeVelocityTraces or writeModelTraces is set.
			if (m_exportProjVelocityButton == actionEvent.getSource()) {
				if (project.getCurrentVolume() == null)
					return;
				Action_Eikonal3D_ExportSegy action = new Action_Eikonal3D_ExportSegy();
				action.useInlineCrossline = true;
				action.writeVelocityTraces = true;
				action.datum = NumberParser.parseDouble(m_topDatumField, 2000.0, -10000.0, 30000);
				action.bottomDatum = NumberParser.parseDouble(m_bottomDatumField, action.datum - 1000, action.datum - 50000, action.datum - 10);
				action.sampleInterval = NumberParser.parseDouble(m_sampleSizeField, 50.0, 1, 1000);
				action.outputFileName = m_segyFileWidget.getPath();
				RefractionProject.getInstance().runAction(action);
				return;
			}

			if (m_exportVelocitySegyButton == actionEvent.getSource()) {
				if (project.getCurrentVolume() == null)
					return;
				Action_Eikonal3D_ExportSegy action = new Action_Eikonal3D_ExportSegy();
				action.writeVelocityTraces = true;
				action.datum = NumberParser.parseDouble(m_topDatumField, 2000.0, -10000.0, 30000);
				action.bottomDatum = NumberParser.parseDouble(m_bottomDatumField, action.datum - 1000, action.datum - 50000, action.datum - 10);
				action.sampleInterval = NumberParser.parseDouble(m_sampleSizeField, 50.0, 1, 1000);
				action.outputFileName = m_segyFileWidget.getPath();
				RefractionProject.getInstance().runAction(action);
				return;
			}

			if (m_exportProjCountsButton == actionEvent.getSource()) {
				if (project.getCurrentVolume() == null)
					return;
				Action_Eikonal3D_ExportSegy action = new Action_Eikonal3D_ExportSegy();
				action.writeModelTraces = true;
				action.useInlineCrossline = true;
				action.datum = NumberParser.parseDouble(m_topDatumField, 2000.0, -10000.0, 30000);
				action.bottomDatum = NumberParser.parseDouble(m_bottomDatumField, action.datum - 1000, action.datum - 50000, action.datum - 10);
				action.sampleInterval = NumberParser.parseDouble(m_sampleSizeField, 50.0, 1, 1000);
				action.outputFileName = m_segyFileWidget.getPath();
				RefractionProject.getInstance().runAction(action);
				return;
			}

			if (m_exportCountsSegyButton == actionEvent.getSource()) {
				if (project.getCurrentVolume() == null)
					return;
				Action_Eikonal3D_ExportSegy action = new Action_Eikonal3D_ExportSegy();
				action.writeModelTraces = true;
				action.datum = NumberParser.parseDouble(m_topDatumField, 2000.0, -10000.0, 30000);
				action.bottomDatum = NumberParser.parseDouble(m_bottomDatumField, action.datum - 1000, action.datum - 50000, action.datum - 10);
				action.sampleInterval = NumberParser.parseDouble(m_sampleSizeField, 50.0, 1, 1000);
				action.outputFileName = m_segyFileWidget.getPath();
				RefractionProject.getInstance().runAction(action);
				return;
			}

			if (actionEvent.getSource() == m_reloadTablesButton) {
				loadTables();
				return;
			}

			if (actionEvent.getSource() == m_reloadHistoryButton) {
				refreshHistory();
				return;
			}

			if (actionEvent.getSource() == m_setWeatheringButton) {
				computeWeatheringVelocity();
				return;
			}

			if (actionEvent.getSource() == m_computeStaticsButton) {
				computeStatics();
				return;
			}

			if (actionEvent.getSource() == m_reloadModelListButton) {
				loadModelList();
			}

			if (actionEvent.getSource() == m_newModelButton) {
				newModel();
			}

			if (actionEvent.getSource() == m_exportMpiButton) {
				if (project.getCurrentVolume() == null)
					return;
				exportMpiData();
				return;
			}

			if (actionEvent.getSource() == m_batchMultiThreadButton) {
				if (project.getCurrentVolume() == null)
					return;

				// Uphole locking is kept only if the chosen table exists in the geometry database,
				// otherwise it is switched off. The azimuth fields are in degrees and become
				// radians, so 45 gives about 0.785. The threads field is clamped to 2 up to the
				// processor count, and the smooth radius to 0 to 10.
				Action_Eikonal_DiskBased action = new Action_Eikonal_DiskBased();

				action.useUphole = m_upholeLockCheck.isSelected();

				if (action.useUphole) {
					action.tableName = m_upholeTableCombo.getSelectedString();
					if (project.getGeometryDatabase().hasTable(action.tableName)) {
						action.upholeXColumn = m_eastingCombo.getSelectedString();
						action.upholeYColumn = m_northingCombo.getSelectedString();
						action.upholeElevationColumn = m_elevationCombo.getSelectedString();
						action.upholeVelocityColumn = m_velocityCombo.getSelectedString();
					} else
						action.useUphole = false;
				}

				action.decimationFactor = NumberParser.parseInt(m_decimationField, 1, 1, 20);
				action.decimate = m_decimateCheck.isSelected();

				action.pickBias = NumberParser.parseDouble(m_pickShiftField, 0, -500, 500);

				action.updateBackPicks = m_hybridErrorsCheck.isSelected();
				action.distanceScale = NumberParser.parseDouble(m_lmoVelocityField, 2000, 500, 20000);
				action.baseTime = NumberParser.parseDouble(m_timeShiftField, 200, 100, 20000);

				action.checkAngle = m_azimuthRestrictCheck.isSelected();
				action.angleStart = NumberParser.parseDouble(m_centerAzimuthField, 0, -180, 180) * Math.PI / 180.0;
				action.angleTolerance = NumberParser.parseDouble(m_azimuthRadiusField, 0, 0, 90) * Math.PI / 180.0;

				action.model = project.getCurrentVolume();
				action.iterations = NumberParser.parseInt(m_iterationsField, 10, 1, 100);
				action.smoothRadius = NumberParser.parseInt(m_smoothRadiusField, 3, 0, 10);
				action.offsetCorner = NumberParser.parseDouble(m_offsetWeightField, 1000, 10, 20000);

				action.minOffset = NumberParser.parseDouble(m_minOffsetField, 0, 0, 10000);
				// The maximum offset must exceed the minimum by at least 10. For example, a
				// minimum of 200 allows 210 to 30000, with 1200 as the fallback.
				action.maxOffset = NumberParser.parseDouble(m_maxOffsetField, action.minOffset + 1000, action.minOffset + 10, 30000);

				action.pickVersion = m_pickVersionCombo.getSelectedString();

				int availableProcessors = Runtime.getRuntime().availableProcessors();
				action.numThreads = NumberParser.parseInt(m_threadsField, 2, 2, availableProcessors);
				project.runAction(action);
			}

			if (actionEvent.getSource() == m_batchButton) {
				if (project.getCurrentVolume() == null)
					return;

				// Takes the same inputs as the multithreaded branch, mapped to this action's field
				// names, but with tighter ranges: the smooth radius is 1 to 10, the maximum offset
				// must exceed the minimum by 500, and a single thread is allowed.
				Action_Eikonal3D_NewThreadModel_Disk action = new Action_Eikonal3D_NewThreadModel_Disk();

				action.useUphole = m_upholeLockCheck.isSelected();

				if (action.useUphole) {
					action.tableName = m_upholeTableCombo.getSelectedString();
					if (project.getGeometryDatabase().hasTable(action.tableName)) {
						action.upholeXColumn = m_eastingCombo.getSelectedString();
						action.upholeYColumn = m_northingCombo.getSelectedString();
						action.upholeElevationColumn = m_elevationCombo.getSelectedString();
						action.upholeVelocityColumn = m_velocityCombo.getSelectedString();
					} else
						action.useUphole = false;
				}

				action.decimationFactor = NumberParser.parseInt(m_decimationField, 1, 1, 20);
				action.decimate = m_decimateCheck.isSelected();

				action.pickShift = NumberParser.parseDouble(m_pickShiftField, 0, -500, 500);

				action.writeBack = m_hybridErrorsCheck.isSelected();
				action.writeBackVelocity = NumberParser.parseDouble(m_lmoVelocityField, 2000, 500, 20000);
				action.writeBackShift = NumberParser.parseDouble(m_timeShiftField, 200, 100, 20000);

				action.useAzimuth = m_azimuthRestrictCheck.isSelected();
				action.centerX = NumberParser.parseDouble(m_centerAzimuthField, 0, -180, 180) * Math.PI / 180.0;
				action.angle = NumberParser.parseDouble(m_azimuthRadiusField, 0, 0, 90) * Math.PI / 180.0;

				action.model = project.getCurrentVolume();
				action.iterations = NumberParser.parseInt(m_iterationsField, 10, 1, 100);
				action.smoothRadius = NumberParser.parseInt(m_smoothRadiusField, 3, 1, 10);
				action.offsetCorner = NumberParser.parseDouble(m_offsetWeightField, 1000, 10, 20000);

				action.minOffset = NumberParser.parseDouble(m_minOffsetField, 0, 0, 10000);
				action.maxOffset = NumberParser.parseDouble(m_maxOffsetField, action.minOffset + 1000, action.minOffset + 500, 30000);

				action.pickVersion = m_pickVersionCombo.getSelectedString();

				int availableProcessors = Runtime.getRuntime().availableProcessors();
				action.threadCount = NumberParser.parseInt(m_threadsField, 2, 1, availableProcessors);
				project.runAction(action);
			}

			// Takes four world coordinates from a dialog, each clamped to zero or above with 0 as
			// fallback. They are converted to profileMap's coordinates through mapX and mapY so
			// the handler holds the same kind of values a drag would. Unlike the drag path, the
			// labels show full doubles rather than truncated integers.
			if (actionEvent.getSource() == m_manualProfileButton) {
				ModelCreationDialog dialog = new ModelCreationDialog(null, "Manually set profile",
						"Start X: ", "Start Y: ", "End X: ", "End Y: ");
				dialog.showWithButtonText("Set profile");
				if (dialog.confirmed == false)
					return;

				m_profileLineMode.startWorldX = dialog.getFieldDouble(0, 0, 0, Double.MAX_VALUE);
				m_profileLineMode.startWorldY = dialog.getFieldDouble(1, 0, 0, Double.MAX_VALUE);
				m_profileLineMode.currentWorldX = dialog.getFieldDouble(2, 0, 0, Double.MAX_VALUE);
				m_profileLineMode.currentWorldY = dialog.getFieldDouble(3, 0, 0, Double.MAX_VALUE);
				m_profileLineMode.startX = profileMap.m_composite.mapX(m_profileLineMode.startWorldX);
				m_profileLineMode.startY = profileMap.m_composite.mapY(m_profileLineMode.startWorldY);
				m_profileLineMode.currentX = profileMap.m_composite.mapX(m_profileLineMode.currentWorldX);
				m_profileLineMode.currentY = profileMap.m_composite.mapY(m_profileLineMode.currentWorldY);

				m_startXLabel.setText(Double.toString(m_profileLineMode.startWorldX));
				m_startYLabel.setText(Double.toString(m_profileLineMode.startWorldY));
				m_endXLabel.setText(Double.toString(m_profileLineMode.currentWorldX));
				m_endYLabel.setText(Double.toString(m_profileLineMode.currentWorldY));

				updateProfile();
				profileMap.m_composite.getWidget().requestRedraw();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Writes the current volume to tomo.data inside the directory typed in the MPI path field.
	 * actionPerformed only calls it when a current volume exists.
	 */
	protected void exportMpiData(){
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			String filename = m_mpiPathField.getText() + "/tomo.data";
			RefractionModelWriter.writeModelFile(project.getCurrentVolume(), filename);
		}
		catch (Exception f)
		{
			ErrorLogger.log(f);
		}
	}

	@Override
	public void onItemSelected(PopupMenuButton c, String title) {

	}

	/**
	 * The outer listener ignores item events. The map combos are handled by MapWidget's own
	 * itemStateChanged.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	/**
	 * When another part of the program reports EikonalModelChanged, the list is reloaded and the
	 * named model selected. m_updatingModelList is not set around this selection, so a combo
	 * notification can load the model through onChange.
	 */
	public void onBroadcast(Broadcaster.BroadcastEvent eventType, Object source, Object modelName) {
		try {
			if (eventType == Broadcaster.BroadcastEvent.EikonalModelChanged) { //update combo box
				loadModelList();
				m_modelCombo.setSelectedItem(modelName);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Rebuilds both profile slots from the rubber band's current world endpoints. Slot 0 shows
	 * velocity at layer 1000, and slot 1 shows layer 1002 or 1003 depending on the plot radio. The
	 * map's white overlay line is enabled only when all four coordinates are non-zero. Sampling
	 * still runs for zero coordinates, so the profile is computed even when the line is hidden.
	 */
	protected void updateProfile() {
		try {
			m_profilePane.resetAll();

			TomoModel m3d = RefractionProject.getInstance().getCurrentVolume();
			if (m3d == null) {
				return;
			}

			//we pick up the current status of the profile line here
			double startX = m_profileLineMode.startWorldX;
			double startY = m_profileLineMode.startWorldY;
			double endX = m_profileLineMode.currentWorldX;
			double endY = m_profileLineMode.currentWorldY;

			if (m_profileLineMode.startWorldX != 0.0
					&& m_profileLineMode.startWorldY != 0.0
					&& m_profileLineMode.currentWorldX != 0.0
					&& m_profileLineMode.currentWorldY != 0.0) {
				profileMap.m_overlay.enabled = true;
				profileMap.m_overlay.showMarkers = false;
				profileMap.m_overlay.x1 = startX;
				profileMap.m_overlay.y1 = startY;
				profileMap.m_overlay.x2 = endX;
				profileMap.m_overlay.y2 = endY;
				profileMap.m_overlay.lineColor = Color.WHITE;
			}

			// traceVelocity[0] is read straight after each sampleAt, because the next sample
			// overwrites the same array. These two values set the profile's start and end
			// velocities.
			m3d.sampleAt(startX, startY, true, false, true, false);
			double startVelocity = m3d.traceVelocity[0];
			m3d.sampleAt(endX, endY, true, false, true, false);
			double endVelocity = m3d.traceVelocity[0];

			// Creation is the costly step, so it happens only when the cache was cleared by a
			// model change. Drags reuse the object and only recompute its contents.
			if (m_profileObject3 == null) {
				System.out.println("Recreate profile object");
				m_profileObject3 = m3d.createProfile(1);
			}

			m3d.computeProfileObject(m_profileObject3, startX, startY, endX, endY, true);
			m_profileObject3.setStart((float) startVelocity);
			m_profileObject3.setEnd((float) endVelocity, 1000.0f);

			//upper slot shows velocity, lower slot shows statistical weight or node hit count
			m_profilePane.getWidget(0).addElement(m_profileObject3, 1000);
			if (m_plotRadio.getSelectedIndex() == 0)
				m_profilePane.getWidget(1).addElement(m_profileObject3, 1002);
			else
				m_profilePane.getWidget(1).addElement(m_profileObject3, 1003);
			m_profilePane.setSlotTitle(0, "Velocity");
			m_profilePane.setSlotTitle(1, "Node sampling");
			m_profilePane.changed(ViewTransform.LayerType.Normal);

			m_profilePane.refreshData();

			m_profilePane.onChange(m_profileObject3, TomoReadoutHandler.TomoMode.Tomo3D);
			profileMap.m_composite.getWidget().repaint();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * The polygon both maps draw. Each MapWidget holds a reference to this same object, and
	 * interpolatePolygon requires it to be non-null.
	 */
	protected ExclusionPolygon m_polygon = null;

	/**
	 * Dispatches notifications by caller: the polygon handler, the uphole table combo, the profile
	 * rubber band, and finally the model combo. Each test is separate, and the model-combo test is
	 * last so every other caller returns there without loading a model.
	 */
	public void onChange(Object caller, Object mode)
	{
		try
		{
			if (caller == m_polygonMode) {

				// A polygon is built only once drawing has stopped, the shape is committed and it
				// has at least three vertices. Anything smaller leaves the previous m_polygon in
				// place.
				if (m_polygonMode.rubberBanding)
					return;

				if (m_polygonMode.committed == false)
					return;

				int numVertex = m_polygonMode.getPointCount();
				if (m_polygonMode.getPointCount() < 3)
					return;

				m_polygon = new ExclusionPolygon();
				// Alpha 192 of 255 makes the grey fill about three-quarters opaque, so the slice
				// underneath stays faintly visible.
				m_polygon.fillColor = new Color(192, 192, 192, 192);
				m_polygon.xs = new double[numVertex];
				m_polygon.ys = new double[numVertex];
				for (int n = 0; n < numVertex; n++) {
					m_polygon.xs[n] = m_polygonMode.getVertexX(n);
					m_polygon.ys[n] = m_polygonMode.getVertexY(n);
				}

				profileMap.m_polygon = m_polygon;
				profileMap.rebuildPlot();
				mapView.m_polygon = m_polygon;
				mapView.rebuildPlot();
			}

			if (caller == m_upholeTableCombo)
				refreshColumnCombos();

			// While dragging, the profile is recomputed on every notification. On release the map
			// is redrawn and the endpoint labels show world coordinates truncated to integers.
			if (caller == m_profileLineMode) {
				if (m_profileLineMode.dragging)
					updateProfile();
				else {
					System.out.println("handleGenericObjectListener m_profileLineUEC.Dragging == false");
					profileMap.m_composite.getWidget().requestRedraw();

					m_startXLabel.setText(Integer.toString((int) m_profileLineMode.startWorldX));
					m_startYLabel.setText(Integer.toString((int) m_profileLineMode.startWorldY));
					m_endXLabel.setText(Integer.toString((int) m_profileLineMode.currentWorldX));
					m_endYLabel.setText(Integer.toString((int) m_profileLineMode.currentWorldY));
				}
			}

			if (caller != m_modelCombo)
				return;

			// Programmatic selections made under the guard flag end here without reloading, while
			// user selections load the chosen model from disk.
			if (m_updatingModelList == false)
				loadSelectedModel();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
