package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Data.export.DisplayStep;
import com.BrasaLin.Data.export.OutlierClamp;
import com.BrasaLin.Windows.Java2D.Geometry.BranchPickCollections;
import com.BrasaLin.Windows.Java2D.Geometry.GridLines;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Geometry.RangeLimits;
import com.BrasaLin.Windows.Java2D.Geometry.SymbolPaintable;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.*;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.survey.VelocityPicker;
import com.BrasaLin.velocity.DelayTimeModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The left side holds the gather type choice and a location map; the right side holds the pick
 * panel with its trend curves and a velocity-versus-depth cross plot. Map clicks select a location
 * and load its gather, and polylines drawn on the pick panel set that location's trend.
 */
public class LinearMoveoutTrendWidget_Picks extends JSplitPane implements ProgressListener, ParameterListener, ActionBroadcaster.ChangeListener2,
		ActionListener {
	// ===================================================================================================================================================================
	// FIELDS
	// ===================================================================================================================================================================

	protected Java2D_SimpleComposite locationPanel = new Java2D_SimpleComposite(false);
	protected Java2D_SimpleComposite pickPanel = new Java2D_SimpleComposite(false);
	/** Lock the axes of the pick panel. */
	protected Java2D_AxisLocker offsetAxisLocker, timeAxisLocker;
	/** Widgets in lower-left pick placement panel. */
	protected JButton removeAllButton;
	protected JTabbedPane tabbedPane = new JTabbedPane();
	protected DelayTimeModel pickPlot = new DelayTimeModel();
	protected LinearLayoutWidget precomputedOptionsPanel;
	protected GridLayoutWidget binOptionsPanel;
	protected JTextField spacingField = new JTextField("5000");
	protected JTextField radiusField = new JTextField("300");
	protected JButton createGathersButton, removeGathersButton;
	protected JProgressBar precomputeProgressBar = new JProgressBar();
	/** Widgets in center shot gather position panel. */
	protected JRadioButton precomputedRadio = new JRadioButton("Use precomputed pick gathers");
	protected JRadioButton cmpRadio = new JRadioButton("Use standard CMP gathers");
	protected JRadioButton shotRadio = new JRadioButton("Use shot gathers");
	protected ButtonGroup gatherTypeGroup = new ButtonGroup();
	protected JCheckBox drawZoneCheckBox = new JCheckBox("Draw pick acceptance zone");
	protected JTextField acceptanceZoneField = new JTextField("80");
	protected JButton killPicksButton;
	protected ComboStringListWrapper killVersionList;
	protected JProgressBar killProgressBar = new JProgressBar();
	/** Used to display reports for an arbitrary process. */
	protected JProgressBar activeProgressBar;
	protected JComboBox<String> binSizeCombo = new JComboBox<String>();
	protected ComboStringListWrapper pickVersionList;
	/** Other supporting items. */
	protected PointLayer shotLayer = null;
	protected PointLayer receiverLayer = null;
	protected ClickConsumer clickHandler;
	protected CursorTrackHandler keyHandler;
	/** The currently-selected version of the pick gather. */
	protected String selectedPickVersion = "";
	/** Gather for the pick panel display. */
	protected DataSet gatherSet = new DataSet();
	protected SymbolPaintable traceDisplay = new SymbolPaintable();
	protected RangeLimits axisOptions = new RangeLimits();
	/** Pick placement event handler. User left clicks to define polyline. */
	protected PolylineHandler pickEventHandler = new PolylineHandler();
	/** The linear moveout trend curves. */
	protected VelocityPicker trendModel = new VelocityPicker();
	protected double clickEasting;
	protected double clickNorthing;
	/** Synchronize view of the velocity-versus-depth cross plot. */
	protected Java2D_AxisLocker velocityAxisLocker;
	protected Java2D_AxisLocker depthAxisLocker;

	// ===================================================================================================================================================================
	// CONSTRUCTOR AND WIDGET LOADING
	// ===================================================================================================================================================================

	/**
	 * Creates a new instance of this class and prepares it to use. Loads the stored trend curves and establishes the default view.
	 */
	public LinearMoveoutTrendWidget_Picks() {
		// Label and split the panel horizontally.
		super(JSplitPane.HORIZONTAL_SPLIT);
		// A failure while building is only logged, which can leave the widget with some panes
		// missing.
		try {
			// Load the pick table into the representative object.
			RefractionProject project = RefractionProject.getInstance();
			this.trendModel.load(project.getVelocityPickerFile());
			// Select the automatically-loaded FBP_User pick set.
			this.selectedPickVersion = "FBP_User";
			// The right pane is built first because it creates the pick panel, axis lockers and
			// kill version list that later steps use.
			this.setRightComponent(this.buildRightPane());
			// This creates the click and key handlers and the bin options panel that redrawMap and
			// the radio listeners depend on.
			this.setLeftComponent(this.buildMainPane());
			// Shot and receiver layers are created before the first map draw so they appear in it.
			this.loadGatherSymbols();
			this.redrawMap();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Build the metadata display, to the right of the pick placement. Returns the panel. */
	protected JComponent buildRightPane() {
		try {
			JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			pane.setLeftComponent(this.buildPickTabs());
			pane.setRightComponent(this.buildVelocityPanel());
			pane.setOneTouchExpandable(true);
			return pane;

		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	protected Java2D_SimpleComposite crossPlot = new Java2D_SimpleComposite(false);

	protected JComponent buildVelocityPanel() {
		try {
			LinearLayoutWidget layout = LinearLayoutWidget.create(0, null);
			LinearLayoutWidget auxiliary = layout.addVerticalPanel(0, null, 0);
			this.depthAxisLocker = new Java2D_AxisLocker("Lock depth", "Lock axis ");
			this.depthAxisLocker.getChangeNotifier().addListener(this);
			auxiliary.addComponent(this.depthAxisLocker, 2);
			this.velocityAxisLocker = new Java2D_AxisLocker("Lock velocity", "Lock axis ");
			this.velocityAxisLocker.getChangeNotifier().addListener(this);
			auxiliary.addComponent(this.velocityAxisLocker, 2);
			this.crossPlot.setColorWidgetVisible(false);
			layout.addComponent(this.crossPlot, 10);
			return layout;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	/**
	 * Creates the tabbed set of components representing the current pick gather and the velocity and time at offset plots.
	 */
	protected JComponent buildPickTabs() {
		try {
			LinearLayoutWidget picksTab = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			// Build the auxiliary display section.
			LinearLayoutWidget auxiliary = picksTab.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);
			this.offsetAxisLocker = new Java2D_AxisLocker("Lock offset axis", "Lock offset axis");
			this.offsetAxisLocker.getChangeNotifier().addListener(this);
			this.timeAxisLocker = new Java2D_AxisLocker("Lock time axis", "Lock time axis");
			this.timeAxisLocker.getChangeNotifier().addListener(this);
			auxiliary.addComponent(this.offsetAxisLocker, 0);
			auxiliary.addComponent(this.timeAxisLocker, 0);
			// Create the pick disallowance widget.
			LinearLayoutWidget pickPanel = auxiliary.addVerticalPanel(0, "Pick acceptance zone", 0);
			pickPanel.addComponent(this.drawZoneCheckBox, 0);
			pickPanel.addLabeled(new JLabel("Acceptance zone(ms)"), 0, this.acceptanceZoneField, 10);
			pickPanel.addSpacing(10);
			this.drawZoneCheckBox.addActionListener(this);
			this.acceptanceZoneField.addActionListener(this);
			// Create the pick eliminator widget.
			LinearLayoutWidget killPanel = auxiliary.addVerticalPanel(0, "Kill picks", 0);
			this.killPicksButton = killPanel.addButton("Kill picks outside acceptance zone", this, 0);
			this.killVersionList = this.createPickVersionList();
			killPanel.addLabeled(new JLabel("Pick version"), 0, this.killVersionList, 10);
			killPanel.addComponent(this.killProgressBar, 0);
			// A maximum of 1000 matches the tenfold scaling in updateProgress.
			this.killProgressBar.setMaximum(1000);
			this.killProgressBar.setMinimum(0);
			killPanel.addSpacing(10);
			// Lock in the width and size of auxiliary display panel.
			auxiliary.addSpacing(10);
			LayoutHelper.applyLayout(auxiliary, -2, null, true);
			this.pickPanel.setAxesVisible(true, true);
			this.pickPanel.setColorWidgetVisible(false);
			this.pickEventHandler.addListener(this);
			this.pickEventHandler.followCursor = true;
			// Add the graphics area, which is usually much larger than the auxiliary display.
			picksTab.addComponent(this.pickPanel, 10);
			// Assemble the plot tabs.
			this.tabbedPane.addTab("Picks", picksTab);
			this.tabbedPane.addTab("Velocity at offset", new LinearMoveoutTrend_DisplayWidget(this.trendModel,
					LinearMoveoutTrend_DisplayWidget.DisplayMode.Velocity));
			this.tabbedPane.addTab("Time at offset", new LinearMoveoutTrend_DisplayWidget(this.trendModel, LinearMoveoutTrend_DisplayWidget.DisplayMode.Time));
			return this.tabbedPane;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	/** Producing and returning panel for display in the left side of this splitter control. */
	protected JComponent buildMainPane() {
		try {
			JSplitPane mainPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			mainPane.setMinimumSize(new Dimension(300, 300));
			mainPane.setPreferredSize(new Dimension(300, 300));
			// Fill out the upper and lower halves.
			mainPane.setTopComponent(this.buildGatherTypePanel());
			mainPane.setBottomComponent(this.buildLocationPanel());
			return mainPane;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	/** Producing and returning the lower component of the left pane. */
	protected JComponent buildLocationPanel() {
		try {
			// Place a text message at top.
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			layout.addLabel("Left-click to add/select location", 2, 0);
			layout.addLabel("Press \"r\" to remove nearest location", 2, 0);
			// Simple composite with no axis controls.
			this.locationPanel.setAxesVisible(false, false);
			this.locationPanel.setColorWidgetVisible(false);
			layout.addComponent(this.locationPanel, 10);
			// Place a button panel at bottom.
			LinearLayoutWidget buttons = layout.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);
			this.removeAllButton = buttons.addButton("Remove all", this, 0);
			buttons.addSpacing(10);
			// Add event handlers to map panel.
			this.clickHandler = new ClickConsumer(1);
			// Listen for all user interaction with this map panel.
			this.clickHandler.addListener(this);
			// Add event handlers to map panel.
			this.keyHandler = new CursorTrackHandler();
			// Listen for all user interaction with this map panel.
			this.keyHandler.addListener(this);
			return layout;

		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	/**
	 * Returns an empty vertical layout panel.
	 */
	protected JComponent buildEmptyPanel() {
		try {
			return new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	/**
	 * Loads the gather type radio buttons and precomputed pick area controls into the upper left component of the display.
	 */
	protected JComponent buildGatherTypePanel() {
		try {
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			// Define the group of gather types.
			LinearLayoutWidget gatherTypeGroup = layout.addVerticalPanel(3, "Select type of gather", 0);
			gatherTypeGroup.addComponent(this.precomputedRadio, 0);
			gatherTypeGroup.addComponent(this.cmpRadio, 0);
			gatherTypeGroup.addComponent(this.shotRadio, 0);
			// The holder is loaded before hasPicks is asked, so the check sees stored gathers.
			this.getGatherSource().load();
			// Precomputed gathers are offered only for a 3D project that already holds picks;
			// otherwise shot gathers start selected.
			boolean precomputedAvailable = (RefractionProject.getInstance().is3D() && this.getGatherSource().hasPicks());
			this.precomputedRadio.setEnabled(precomputedAvailable);
			this.precomputedRadio.setSelected(precomputedAvailable);
			this.shotRadio.setSelected(!precomputedAvailable);
			// Optional panel with the precomputed pick gather options, if that option is available.
			if (RefractionProject.getInstance().is3D()) {
				this.precomputedOptionsPanel = layout.addVerticalPanel(0, "Precomputed pick gather options", 0);
				GridLayoutWidget grid = this.precomputedOptionsPanel.addGrid(3, 0);
				grid.addRow(0, new JLabel("Spacing (ft/m)"), this.spacingField);
				grid.addRow(1, new JLabel("Radius (ft/m"), this.radiusField);
				this.createGathersButton = this.precomputedOptionsPanel.addButton("Create precomputed pick gathers", this, 0);
				this.removeGathersButton = this.precomputedOptionsPanel.addButton("Remove all precomputed pick gathers", this, 0);
				this.precomputedOptionsPanel.addComponent(this.precomputeProgressBar, 0);
				this.precomputeProgressBar.setMaximum(1000);
				this.precomputeProgressBar.setMinimum(0);
			}
			// Add listeners to the three gather type selectioin buttons.
			this.precomputedRadio.addActionListener(this);
			this.cmpRadio.addActionListener(this);
			this.shotRadio.addActionListener(this);
			// Group the method radio buttons so only one can be selected at a time.
			this.gatherTypeGroup.add(this.precomputedRadio);
			this.gatherTypeGroup.add(this.cmpRadio);
			this.gatherTypeGroup.add(this.shotRadio);
			// Label the part of display that is not applicable creating precomputed pick gathers.
			if (RefractionProject.getInstance().is3D()) {
				this.binOptionsPanel = layout.addGrid(0, "If not using precomputed pick gathers", 0);
			} else {
				this.binOptionsPanel = layout.addGrid(0, 0);
			}
			// Add options for selecting how many surrounding bins help guide pick selection.
			this.binSizeCombo.addItem("1 bin");
			if (RefractionProject.getInstance().is3D()) {
				for (int i10 = 1; i10 < 11; i10++) {
					// Option i covers the centre bin plus i bins on each side: i=1 gives 3, i=10
					// gives 21.
					int length = 2 * i10 + 1;
					String optionString = String.format("%d x %d bins", length, length);
					this.binSizeCombo.addItem(optionString);
				}
			} else {
				for (int i10 = 1; i10 < 11; i10++) {
					int length = 2 * i10 + 1;
					String optionString = String.format("%d bins", length);
					this.binSizeCombo.addItem(optionString);
				}
			}
			// Index 2 is the "5 x 5 bins" (or "5 bins") entry, so the default radius is 2.
			this.binSizeCombo.setSelectedIndex(2);
			// Create the pick version list and neighborhood options panel.
			this.pickVersionList = this.createPickVersionList();
			this.binOptionsPanel.addRow(0, new JLabel("Bin radius (if using standard CMP"), this.binSizeCombo);
			this.binOptionsPanel.addRow(1, new JLabel("Pick version (CMP or shot)"), this.pickVersionList);
			// Activate or inactivate all widgets in CMP customization panel based on whether the precomputed radio is selected.
			NumberParser.setEnabledAll(this.binOptionsPanel, !this.precomputedRadio.isSelected(), true);
			// Add some blank space below the panels.
			layout.addSpacing(10);
			LayoutHelper.applyLayout(layout, -2, null, true);
			return layout;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	protected ComboStringListWrapper createPickVersionList() {
		try {
			ComboStringListWrapper list = new ComboStringListWrapper("FBP_User");
			// Only pick versions whose names start with "FBP_" are offered; "FBP_User" is the
			// default selection.
			list.setItems(RefractionProject.getInstance().getPickStore().listNamesStartingWith("FBP_"));
			list.getBroadcaster().addListener(this);
			return list;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	// ===================================================================================================================================================================
	// METHODS
	// ===================================================================================================================================================================

	/**
	 * Returns the precomputed pick gather holder.
	 */
	protected BranchPickCollections getGatherSource() {
		try {
			return RefractionProject.getInstance().getPickCollections();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	public void exportFixedWidth(String fileName) {
		try {
			this.trendModel.exportFixedWidth(fileName);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void exportCsv(String fileName) {
		try {
			this.trendModel.exportCsv(fileName);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Saves the trend curves and updates the project's trend catalog. */
	public void reloadPicks() {
		try {
			RefractionProject project = RefractionProject.getInstance();
			// The table is saved before the catalog update, so the catalog reflects the saved
			// trends.
			this.trendModel.save(project.getVelocityPickerFile());
			project.getVelocityPicker().load(project.getVelocityPickerFile());
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Returns the geometry database of the current survey.
	 */
	protected Database getSurvey() {
		try {
			return RefractionProject.getInstance().getGeometryDatabase();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	/** Discards the precomputed pick gathers and falls back to shot gathers. */
	protected void resetGatherType() {
		try {
			getGatherSource().flush();
			this.precomputedRadio.setEnabled(false);
			this.precomputedRadio.setSelected(false);
			// This runs after deselecting, so the bin options become enabled.
			NumberParser.setEnabledAll(this.binOptionsPanel, !this.precomputedRadio.isSelected(), true);
			this.shotRadio.setSelected(true);
			this.redrawMap();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	// ===================================================================================================================================================================
	// IMPLEMENT INTERFACES
	// ===================================================================================================================================================================

	@Override
	public void setProgress(double percentDone) {
		try {
			// Reports are shown only while a job has claimed a bar; with no active bar they are
			// dropped.
			if (this.activeProgressBar != null) {
				System.out.println("setPercentDone = " + percentDone);
				// Progress arrives as a percentage and both progress bars run from 0 to 1000, so
				// the value is scaled by ten: 37.5 percent sets 375 and 100 percent fills the bar
				// at 1000.
				this.activeProgressBar.setValue((int) (10.0 * percentDone));
				// The reporting work runs inside the same call that started it, so the bar is
				// repainted right away instead of waiting for the normal repaint queue.
				this.activeProgressBar.paintImmediately(0, 0, 777, 33);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void setMessage(String message) {
	}

	// ===================================================================================================================================================================
	// ACTION LISTENERS
	// ===================================================================================================================================================================

	protected void killPicksOutsideZone() {
		try {
			// Killing needs at least one valid trend curve to define the acceptance zone.
			if (this.trendModel.countValid(true) < 1) {
				JOptionPane.showMessageDialog(null, "Must define at least one trend curve", "", JOptionPane.ERROR_MESSAGE);
				return;
			}
			String killVersionName = this.killVersionList.getSelectedString();
			// Zero is the Yes answer; No or closing the dialog cancels the kill.
			if (JOptionPane.showConfirmDialog(null, "Okay to kill ( " + killVersionName + " ) outside acceptance zone?", "", JOptionPane.YES_NO_OPTION) != 0)
				return;
			// Routes progress reports from the kill job to the kill bar until it is cleared below.
			this.activeProgressBar = this.killProgressBar;
			// The field is read with a fallback of 40 ms and bounds of 5 to 2000 ms, the same rule
			// used when drawing the zone, so the killed band matches the drawn one.
			float acceptanceMargin = (float) NumberParser.parseDouble(this.acceptanceZoneField, 40.0, 5.0, 2000.0);
			OutlierClamp killer = new OutlierClamp(killVersionName, acceptanceMargin, this.trendModel);
			killer.process(RefractionProject.getInstance().getPickStore().getSession(), this);
			this.activeProgressBar = null;
			this.killProgressBar.setValue(0);
			// Existing gathers keep their old picks; the kill only shows after a location is
			// selected again.
			JOptionPane.showMessageDialog(null, "Changes will not be visible until pick gather\n selection has been redone", "", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void createPrecomputedGathers() {
		try {
			// Make precomputation impossible until job completes.
			this.resetGatherType();
			this.getGatherSource().flush();
			this.precomputedRadio.setEnabled(false);
			this.precomputedRadio.setSelected(false);
			// Find all surrounding points and store them.
			BranchPickCollections gatherSource = this.getGatherSource();
			// Spacing falls back to 5000 and is held between 1 and 20000; radius falls back to 300
			// and is held between 1 and 10000.
			double gatherSpacing = NumberParser.parseDouble(this.spacingField, 5000.0, 1.0, 20000.0);
			double pickRadius = NumberParser.parseDouble(this.radiusField, 300.0, 1.0, 10000.0);
			// The grid must exist before the processor fills it from the pick database.
			gatherSource.buildGrid(gatherSpacing, pickRadius);
			this.activeProgressBar = this.precomputeProgressBar;
			DisplayStep processor = new DisplayStep(gatherSource);
			processor.process(RefractionProject.getInstance().getPickStore().getSession(), this);
			// Gathers are unpacked before saving so the saved holder holds the finished gathers.
			gatherSource.unpackAll();
			gatherSource.save();
			this.activeProgressBar = null;
			// Enable button.
			this.precomputedRadio.setEnabled(gatherSource.hasPicks());
			this.precomputedRadio.setSelected(gatherSource.hasPicks());
			// Bin options are enabled exactly when the precomputed option is not selected.
			NumberParser.setEnabledAll(this.binOptionsPanel, !this.precomputedRadio.isSelected(), true);
			// Redraw the map an the pick gather.
			this.redrawMap();
			this.precomputeProgressBar.setValue(0);
			// The old gather no longer matches the new grid, so it is deactivated before the pick
			// panel is redrawn.
			this.gatherSet.setActive(false);
			this.redrawPicks();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// Pressing Enter in the zone field or toggling the checkbox both refresh the band
			// half-width and fill.
			if ((event.getSource() == this.drawZoneCheckBox) || (event.getSource() == this.acceptanceZoneField)) {
				this.trendModel.bandHalfWidth = NumberParser.parseDouble(this.acceptanceZoneField, 40.0, 5.0, 2000.0);
				this.trendModel.showFill = this.drawZoneCheckBox.isSelected();
				// This is needed because widget must know half-width changed.
				this.pickPanel.getWidget().resetView();
				return;
			}
			if (event.getSource() == this.killPicksButton) {
				this.killPicksOutsideZone();
				return;
			}
			if (event.getSource() == createGathersButton) {
				this.createPrecomputedGathers();
				return;
			}
			if ((removeGathersButton != null) && (event.getSource() == removeGathersButton)) {
				this.resetGatherType();
				return;
			}
			// Refresh available control when selection changes.
			if (event.getSource() == this.precomputedRadio) {
				NumberParser.setEnabledAll(this.binOptionsPanel, !this.precomputedRadio.isSelected(), true);
				this.redrawMap();
				if (this.precomputedRadio.isSelected()) {
					// Switching to precomputed gathers discards the current trend locations and
					// empties the pick panel.
					this.trendModel.clear();
					this.gatherSet.setActive(false);
					this.redrawPicks();
				}
			}
			if ((event.getSource() == this.shotRadio) || (event.getSource() == this.cmpRadio)) {
				// Shot and CMP gathers use the bin radius and pick version, so those controls are
				// re-enabled.
				NumberParser.setEnabledAll(this.binOptionsPanel, true, true);
				this.redrawMap();
			}
			if (event.getSource() == this.removeAllButton) {
				this.trendModel.clear();
				this.redrawPicks();
				this.redrawMap();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void onChanged(Object source) {
	}

	public void onChange(Object source, Object arg) {
		try {
			// New pick created while in rubberband mode. Update extrapolation curves.
			if ((source == this.pickEventHandler) && (this.pickEventHandler.hasCursor)) {
				this.drawTrendPlot();
				return;
			}
			// Pick successfully completed. Redraw pick panel and compute all extrapolation curves.
			if ((source == this.pickEventHandler) && (!this.pickEventHandler.hasCursor)) {
				// Only the committed points reach the trend model; the trailing cursor point is
				// left out.
				this.trendModel.setPickedVelocities(this.pickEventHandler.committedCount, this.pickEventHandler.committedXs, this.pickEventHandler.committedYs);
				this.trendModel.computeFunction();
				this.redrawPicks();
			}
			// Synchronizing cross plot axes.
			if (source == this.depthAxisLocker) {
				this.crossPlot.getWidget().getTransform().lockYAxis(this.depthAxisLocker.isLocked(), this.depthAxisLocker.getMin(), this.depthAxisLocker.getMax());
				this.crossPlot.getWidget().resetView();
				return;
			}
			// Synchronizing cross plot axes.
			if (source == this.velocityAxisLocker) {
				this.crossPlot.getWidget().getTransform().lockXAxis(this.velocityAxisLocker.isLocked(), this.velocityAxisLocker.getMin(), this.velocityAxisLocker.getMax());
				this.crossPlot.getWidget().resetView();
				return;
			}
			// User has changed the source pick version.
			if (source == this.pickVersionList) {
				// The selected version becomes the trace display's Y header on the next redraw.
				this.selectedPickVersion = this.pickVersionList.getSelectedString();
				this.redrawPicks();
			}
			// User pressed a key on the map panel; "r" removes the nearest location.
			if (source == this.keyHandler) {
				// Key code 82 is the "R" key.
				if (this.keyHandler.keyCode == 82) {
					this.trendModel.removeNearestLocation(this.keyHandler.mouseX, this.keyHandler.mouseY);
					this.redrawMap();
					this.locationPanel.getWidget().repaint();
					// Removing the selected location leaves no gather to show, so the pick panel
					// is emptied.
					if (this.trendModel.selectedLocation == null) {
						this.gatherSet.setActive(false);
						this.redrawPicks();
					}
				}
				return;
			}
			// User left-clicked map panel. Change selection, update pick gather and redraw.
			if (source == this.clickHandler) {
				this.onPickClicked();
				return;
			}
			// Synchronizing pick axes.
			if ((source == this.offsetAxisLocker) || (source == this.timeAxisLocker)) {
				this.redrawPicks();
				return;
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void drawTrendPlot() {
		try {
			this.pickPlot.clearPicks();
			this.pickPlot.debug = false;

			// The cross plot uses every placed point plus the live cursor position: three placed
			// points give four picks.
			for (int i = 0; i < this.pickEventHandler.pointCount; i++) {
				this.pickPlot.addPick(this.pickEventHandler.pointXs[i], this.pickEventHandler.pointYs[i]);
			}
			this.pickPlot.addPick(this.pickEventHandler.cursorX, this.pickEventHandler.cursorY);
			this.pickPlot.computeDelayTimeModel();
			Java2D_Widget widget = this.crossPlot.getWidget();
			this.crossPlot.setXAxisLabel("Velocity");
			this.crossPlot.setYAxisLabel("Depth");
			GridLines grid = new GridLines();
			grid.showHorizontal = true;
			grid.showVertical = true;
			widget.clearElements();
			// The model and grid lines go in after clearElements, so repeated cursor moves do not
			// stack old copies.
			widget.addElement(this.pickPlot, 2000);
			widget.addElement(grid, 2000);
			widget.getTransform().setLayerType(ViewTransform.LayerType.Inverted);
			widget.resetView();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Responds to user left-clicking on the map panel by selecting the nearest location and loading its pick gather.
	 */
	public void onPickClicked() {
		try {
			// The gather stays inactive until a new one is chosen, so a failed load leaves the
			// pick panel empty.
			this.gatherSet.setActive(false);
			// clickEasting and clickNorthing first receive the world coordinates of the click.
			this.clickEasting = this.clickHandler.worldX;
			this.clickNorthing = this.clickHandler.worldY;
			if (this.shotRadio.isSelected()) {
				this.trendModel.selectLocation(this.clickHandler.mouseX, this.clickHandler.mouseY, this.clickEasting, this.clickNorthing);
				this.trendModel.computeFunction();
				// In shot mode the click is snapped to the selected trend location, and the
				// nearest shot is chosen from those coordinates.
				this.clickEasting = this.trendModel.selectedLocation.mapX;
				this.clickNorthing = this.trendModel.selectedLocation.mapY;
				this.gatherSet.setActive(true);
				RefractionProject.getInstance().getShotTable().findNearest(this.clickEasting, this.clickNorthing);
				int shotIndex = RefractionProject.getInstance().getShotTable().id;
				RefractionProject.getInstance().loadShot(this.gatherSet, shotIndex, false);
			}
			// Find and label gather at nearest location.
			else if (RefractionProject.getInstance().is3D()) {
				// Use the nearest precomputed pick gather.
				if (this.precomputedRadio.isSelected()) {
					// The trend location is placed at the chosen precomputed gather, not at the
					// raw click.
					this.getGatherSource().selectNearestPick(this.gatherSet, this.clickHandler.mouseX, this.clickHandler.mouseY);
					this.trendModel.selectLocation(this.getGatherSource().selectedScreenX, this.getGatherSource().selectedScreenY,
							this.getGatherSource().selectedX, this.getGatherSource().selectedY);
					this.trendModel.computeFunction();
				}
				// Load the CMP gather of the surrounding bins.
				else {
					this.trendModel.selectLocation(this.clickHandler.mouseX, this.clickHandler.mouseY, this.clickEasting, this.clickNorthing);
					this.trendModel.computeFunction();
					Grid grid = RefractionProject.getInstance().getGrid();
					grid.locate(this.clickHandler.worldX, this.clickHandler.worldY);
					// The combo index is used directly as the bin radius: index 0 is "1 bin", and
					// index i reads as 2i+1 bins, so index 2 gives radius 2 and a 5-wide
					// neighborhood.
					int radius = this.binSizeCombo.getSelectedIndex();
					RefractionProject.getInstance().loadInlineCrossline(this.gatherSet, grid.inlineIndex, grid.crosslineIndex, radius, false);
				}
			}
			// Compute a standard CDP gather at this location.
			else {
				this.trendModel.selectLocation(this.clickHandler.mouseX, this.clickHandler.mouseY, this.clickEasting, this.clickNorthing);
				this.trendModel.computeFunction();
				int nearestCdp = RefractionProject.getInstance().getGridDefinition().toCell(this.clickHandler.worldX, this.clickHandler.worldY);
				int radius = this.binSizeCombo.getSelectedIndex();
				RefractionProject.getInstance().loadCdpGather(this.gatherSet, nearestCdp, radius, false);
			}
			this.redrawPicks();
			Java2D_Widget plot = this.locationPanel.getWidget();
			// The map transform is refreshed so the new selection draws in place.
			plot.resizeTransform();
			plot.repaint();

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	// ===================================================================================================================================================================
	// DRAWING METHODS
	// ===================================================================================================================================================================

	protected void loadGatherSymbols() {
		try {
			this.shotLayer = SurveyTools.createPointLayer("Shot");
			this.receiverLayer = SurveyTools.createPointLayer("Receiver");

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Redraw it all. */
	protected void redrawPicks() {
		try {
			// Clear all existing data.
			Java2D_Widget widget = this.pickPanel.getWidget();
			widget.clearElements();
			widget.clearEventHandlers();
			// If no source gathers have been selected, simply refit the view and skip entire drawing process.
			if (this.gatherSet.getTraceCount() < 1) {
				widget.resetView();
				return;
			}
			// Create the seismic trace symbol display from the gather and show it first thing, since its fit establishes the display.
			this.traceDisplay.setEnsemble(this.gatherSet);
			this.traceDisplay.setXHeader("Trace", "Offset");
			this.traceDisplay.setYHeader("Trace", this.selectedPickVersion);
			this.traceDisplay.symbolSize = 5;
			this.traceDisplay.symbolColor = Color.BLACK;
			this.traceDisplay.symbolShape = MarkerShape.Plus;
			this.traceDisplay.colorByValue = false;
			this.traceDisplay.minThreshold = 0.0;
			widget.addElement(this.traceDisplay, -9999);
			this.axisOptions.hasFirstRange = true;
			this.axisOptions.minA = -200.0;
			this.axisOptions.maxA = 0.0;
			this.axisOptions.hasSecondRange = true;
			this.axisOptions.minB = -100.0;
			this.axisOptions.maxB = 0.0;
			widget.addElement(this.axisOptions, -9999);
			// The half-width and fill are read again on every redraw, so the band follows the
			// field even if Enter was never pressed.
			this.trendModel.bandHalfWidth = NumberParser.parseDouble(this.acceptanceZoneField, 40.0, 5.0, 2000.0);
			this.trendModel.showFill = this.drawZoneCheckBox.isSelected();
			// The same trend model is drawn in branch mode here and in map mode on the location
			// panel.
			widget.addElement(this.trendModel, VelocityPicker.DisplayMode.Branch.ordinal());
			// Axis locks are applied before resetView so a locked range survives the refit.
			widget.getTransform().lockXAxis(this.offsetAxisLocker.isLocked(), this.offsetAxisLocker.getMin(), this.offsetAxisLocker.getMax());
			widget.getTransform().lockYAxis(this.timeAxisLocker.isLocked(), this.timeAxisLocker.getMin(), this.timeAxisLocker.getMax());
			widget.getTransform().setLayerType(ViewTransform.LayerType.Inverted);
			widget.resetView();
			// Handlers are cleared again so the pick handler is the only one registered after the
			// refit.
			widget.clearEventHandlers();
			widget.updateDrag();
			widget.addEventHandler(this.pickEventHandler);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void redrawMap() {
		try {
			// Clear the old display and load all data.
			Java2D_Widget widget = this.locationPanel.getWidget();
			widget.clearElements();
			widget.clearEventHandlers();
			// Load the source point collections.
			if (this.shotLayer != null) widget.addElement(this.shotLayer, -9999);
			if (this.receiverLayer != null) widget.addElement(this.receiverLayer, -9999);
			// Precomputed gather locations are drawn only while that option is selected and
			// gathers with picks exist.
			if ((this.precomputedRadio != null) && (this.getGatherSource() != null) && (this.precomputedRadio.isSelected())
					&& (this.getGatherSource().hasPicks())) {
				widget.addElement(this.getGatherSource(), -9999);
			}
			widget.addElement(this.trendModel, VelocityPicker.DisplayMode.Map.ordinal());
			widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			widget.resetView();
			// The click and key handlers are registered once per redraw after clearing, so
			// repeated redraws do not stack them.
			widget.clearEventHandlers();
			widget.updateDrag();
			widget.addEventHandler(this.clickHandler);
			widget.addEventHandler(this.keyHandler);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Computes the curves of the selected location if they have not been computed yet.
	 */
	protected void ensureTrendComputed() {
		try {
			// Curves are rebuilt from the stored sample times and velocities only when the
			// function is valid but the selected location has no curve yet.
			if (this.trendModel.functionValid && (this.trendModel.selectedLocation.velocities == null)) {
				this.trendModel.setPickedVelocities(this.trendModel.sampleTimes.length, this.trendModel.sampleTimes, this.trendModel.sampleVelocities);
				this.trendModel.computeFunction();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

}
