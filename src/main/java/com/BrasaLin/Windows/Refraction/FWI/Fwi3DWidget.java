/*
 * Shows and drives a 3D full-waveform-inversion workspace: a split pane with settings tabs on the
 * left (model, batch update, statics, extra, history) and map and profile views on the right.
 * Model selection flows from modelCombo through onChange and loadSelectedModel into
 * RefractionProject, after which refreshModelInfo updates the description labels and redraws both
 * MapWidget plots. Dragging on the model map raises onChange from pickHandler, which samples the
 * current model along the dragged line into the profile stack. The statics tab writes one computed
 * static per shot and receiver row into a project table and saves that column through the geometry
 * database. Most steps log exceptions through ErrorLogger instead of propagating them.
 */
package com.BrasaLin.Windows.Refraction.FWI;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Refraction.Tomography.TomographyDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.core.fwi.SeismicModel;
import com.BrasaLin.survey.tomography.vns.ProfileObject;
import com.BrasaLin.survey.tomo.vns.ModelGrid;

import java.awt.Color;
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
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Settings tabs on the left and views on the right; the single instance listens to buttons, combo
 * broadcasts, the global Broadcaster and the rubber-band pick handler, and routes each by
 * comparing the event source.
 */
public class Fwi3DWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2,
		Broadcaster.BroadcastListener, WidgetDescriptor,
		PopupMenuButton.ItemSelectionListener, ActionListener, ItemListener {
	// various settings for the FWI 3D
	// 1. Select or create model
	// Model Dimensions
	// 2. Update (Batch)
	// single threaded / multi-threaded for number of cores
	// pick set
	// azimuth windowing
	// min/max offset
	// number of iterations to run

	// 3. Statics
	@Override
	public String getClassName() {
		// A fixed string is returned rather than getClass().getName(), so a subclass still reports
		// this class's name.
		return "com.BrasaLin.Windows.Refraction.FWI.Fwi3DWidget";
	}

	@Override
	public String getTitle() {
		return "FWI3D";
	}

	@Override
	public String getMenuTitle() {
		return "FWI3D";
	}

	@Override
	public boolean isClosable() {
		return true;
	}

	/**
	 * Map panel with a mode combo, an elevation combo, a depth field, shot and receiver toggles
	 * and a Java2D composite; both modelMap and mapView are instances, each with its own controls
	 * but reading the same project model.
	 */
	protected class MapWidget extends LinearLayoutWidget implements
			ActionListener, ItemListener {
		public MapWidget(boolean pickZones) {
			super(LinearLayoutWidget.Orientation.Vertical, 0, null);

			// Items are added to modeCombo before its item listener is attached, so filling the
			// combo here does not trigger refreshPlot while the composite is still null.
			try {
				LinearLayoutWidget layout = addHorizontalLayout(0, null, 0);
				layout.addComponent(modeCombo, 0);
				layout.addComponent(new JLabel("Elevation:"), 0);
				layout.addComponent(valueCombo, 2);
				layout.addComponent(new JLabel("Depth:"), 0);
				layout.addComponent(depthField, 2);

				modeCombo.addItem("Surface elevation");
				modeCombo.addItem("Velocity at fixed elevation");
				modeCombo.addItem("Statistical weight at elevation");
				modeCombo.addItem("Velocity at fixed depth");
				modeCombo.setSelectedIndex(0);

				modeCombo.addItemListener(this);
				valueCombo.addItemListener(this);

				depthField.addActionListener(this);
				// Depth input is only enabled in mode 3 and the elevation combo only in modes 1
				// and 2; itemStateChanged reapplies the same rule whenever a combo changes.
				depthField.setEnabled(modeCombo.getSelectedIndex() == 3);

				valueCombo.setEnabled(modeCombo.getSelectedIndex() == 1
						|| modeCombo.getSelectedIndex() == 2);

				LinearLayoutWidget checkLayout = addHorizontalLayout(0, null, 0);

				checkLayout.addComponent(showReceivers, 0);
				showReceivers.addActionListener(this);

				checkLayout.addComponent(showShots, 0);
				showShots.addActionListener(this);

				reloadButton = checkLayout.addButton("Reload plot", this, 0);
				checkLayout.addSpacing(10);

				LayoutHelper.applyLayout(layout, -2, null, true);
				LayoutHelper.applyLayout(checkLayout, -2, null, true);

				// now the image
				composite = new Java2D_SimpleComposite(true);
				composite.setAxesVisible(true, true);
				composite.setScrollBarsVisible(true, true);
				addComponent(composite, 10);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		/**
		 * Fills the elevation combo with one entry per vertical model level, from the level index
		 * i as origin plus i times vertical spacing; with origin -500 and spacing 50, index 2
		 * shows "-400.0". Removing and adding items can fire item events into itemStateChanged,
		 * which redraws the plot.
		 */
		public void refreshValueOptions() {
			try {
				SeismicModel model = RefractionProject.getInstance().getSeismicModel();

				valueCombo.removeAllItems();

				// With no model the combo stays empty, so the later getSelectedIndex calls in
				// refreshPlot return -1.
				if (model == null) {
					return;
				}

				for (int i = 0; i < model.getVerticalCount(); i++) {
					double value = model.getElevationOrigin() + i
							* model.getVerticalSpacing();

					valueCombo.addItem(Double.toString(value));
				}

				// Only the text is shown; refreshPlot passes the selected index, not the parsed
				// value, to the model.
				valueCombo.setSelectedIndex(0);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		/**
		 * Rebuilds the plot from scratch: clears all elements, picks one Grid3D by mode, then
		 * optionally overlays shot and receiver point layers, and finally switches the view to
		 * basemap mode and resets the view extent.
		 */
		public void refreshPlot() {
			try {
				SeismicModel model = RefractionProject.getInstance().getSeismicModel();
				Java2D_Widget widget = composite.getWidget();

				widget.clearElements();

				if (model == null) {
					// Resetting with no elements leaves an empty view rather than the previous
					// model's extent.
					widget.resetView();
					return;
				}

				Grid3D g = null;

				// elevation
				if (modeCombo.getSelectedIndex() == 0) {
					g = model.getSurfaceElevation();
				}

				// fixed elevation velocity
				if (modeCombo.getSelectedIndex() == 1) {
					// Modes 1 and 2 take the level index chosen in valueCombo, so the slice
					// matches the elevation text built in refreshValueOptions.
					g = model.getVelocityAtElevation(valueCombo.getSelectedIndex());
				}

				// weight at elevation
				if (modeCombo.getSelectedIndex() == 2) {
					g = model.getWeightAtElevation(valueCombo.getSelectedIndex());
				}

				// fixed depth
				if (modeCombo.getSelectedIndex() == 3) {
					// The depth text is parsed with 0.0, 0.0 and 100000 as NumberParser's numeric
					// arguments before being narrowed to float for the model.
					float depth = (float) NumberParser.parseDouble(depthField, 0.0, 0.0,
							100000);
					g = model.getVelocityAtDepth(depth);
				}

				// Modes whose getter returns null simply draw no grid; point layers may still be
				// added below.
				if (g != null) {
					// Marks the grid's value range as valid before it is drawn.
					g.rangeValid = true;
					widget.addElement(g, 0);
				}

				if (showShots.isSelected()) {
					// Each point layer has its own try so a failure building shots does not stop
					// receivers or the view reset.
					try {
						widget.addElement(SurveyTools.createPointLayer("Shot"), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// points
				if (showReceivers.isSelected()) {
					try {
						widget.addElement(SurveyTools
								.createPointLayer("Receiver"), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Layer type is set after all elements are added so resetView fits the basemap
				// extent of what was just drawn.
				widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
				widget.resetView();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		public JComboBox<String> modeCombo = new JComboBox<String>();
		public JComboBox<String> valueCombo = new JComboBox<String>();
		public JTextField depthField = new JTextField("0");
		public JCheckBox showShots = new JCheckBox("Show shots");
		public JCheckBox showReceivers = new JCheckBox("Show receivers");
		public JButton reloadButton;
		public Java2D_SimpleComposite composite;
		/**
		 * When true, itemStateChanged returns before touching any control or redrawing.
		 */
		public boolean suppressEvents = false;

		@Override
		public void itemStateChanged(ItemEvent e) {
			try {
				if (suppressEvents) {
					return;
				}

				// Enablement is recomputed on every item event, including value combo changes that
				// cannot alter it.
				depthField.setEnabled(modeCombo.getSelectedIndex() == 3);
				valueCombo.setEnabled(modeCombo.getSelectedIndex() == 1
						|| modeCombo.getSelectedIndex() == 2);

				// Only changes from the two combos redraw; item events from other sources only
				// update enablement.
				if (e.getSource() == modeCombo) {
					refreshPlot();
				}

				if (e.getSource() == valueCombo) {
					refreshPlot();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				refreshPlot();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Created in field initializers, which run before the constructor body, so buildModelPanel can
	 * already reach modelMap.composite.
	 */
	protected MapWidget modelMap = new MapWidget(true);
	protected MapWidget mapView = new MapWidget(false);
	protected Java2D_VerticalStackWidget profileStack;
	/**
	 * Rubber-band handler attached to the model map; its startX/startY and currentX/currentY give
	 * the ends of the profile line used by updateProfile.
	 */
	protected RubberBandHandler pickHandler = new RubberBandHandler();

	protected JButton newModelButton;
	protected ComboStringListWrapper modelCombo = new ComboStringListWrapper();
	/**
	 * Starts true and is cleared at the end of refreshModelList; while true, model combo changes
	 * arriving in onChange do not load a model.
	 */
	protected boolean populating = true;
	protected JLabel horizontalSpacingLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel verticalSpacingLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel inlineCountLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel crosslineCountLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel verticalCountLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel memoryLabel = new JLabel("", JLabel.RIGHT);

	protected JTextField minOffsetField = new JTextField("200");
	protected JTextField maxOffsetField = new JTextField("6000");
	protected JTextField iterationsField = new JTextField("10");
	protected JTextField offsetWeightField = new JTextField("75");
	protected JButton singleThreadButton;
	protected JTextField threadCountField = new JTextField("2");
	protected JButton multiThreadButton;
	protected ComboStringListWrapper pickVersionCombo;
	protected JTextField centerAzimuthField = new JTextField("45");
	protected JTextField azimuthRadiusField = new JTextField("45");
	protected JCheckBox applyAzimuthBox = new JCheckBox(
			"Apply azimuth restrictions");

	/**
	 * Backing list model for the History tab; clearHistory empties it after steps that change the
	 * model.
	 */
	protected DefaultListModel<String> historyModel = new DefaultListModel<String>();
	protected JList<String> historyList = new JList<String>();
	protected JButton reloadHistoryButton;
	protected JTextField weatheringDepthField = new JTextField("100");
	protected JButton setWeatheringButton;
	protected JCheckBox useNewWeatheringBox = new JCheckBox(
			"Use the new weathering velocity to update the first refractor elevation");

	protected JButton computeStaticsButton;
	protected ButtonGroup datumGroup = new ButtonGroup();
	protected JRadioButton fixedElevationButton = new JRadioButton(
			"Fixed elevation");
	protected JRadioButton fixedDepthButton = new JRadioButton("Fixed depth");
	protected JLabel statusLabel = new JLabel(" ");
	protected JTextField staticsNameField = new JTextField("Tomo3D");
	protected JTextField intermediateDepthField = new JTextField("400");
	protected JTextField intermediateElevationField = new JTextField("-200");
	protected JTextField finalDatumField = new JTextField("2000");
	protected JTextField replacementVelocityField = new JTextField("10000");
	protected JCheckBox zeroMeanBox = new JCheckBox(
			"Force statics to be zero mean");
	protected JCheckBox applyResidualBox = new JCheckBox(
			"Apply residual correction");
	protected JTextField residualMultiplierField = new JTextField("1");
	protected JCheckBox applyStackPickBox = new JCheckBox(
			"Apply stack pick correction");
	protected JTextField stackPickMultiplierField = new JTextField("0.5");
	
	
	protected TomographyDialog tomoController;

	/**
	 * Panels are built before registering listeners and loading, so every control referenced by
	 * refreshModelInfo and updateProfile already exists when the first model is loaded.
	 */
	public Fwi3DWidget() {
		super(JSplitPane.HORIZONTAL_SPLIT);

		try {
			setLeftComponent(buildSettingsTabs());
			setRightComponent(buildViewTabs());

			Broadcaster.getInstance().addListener(this);
			// Filling the list leaves populating false, and the explicit load that follows handles
			// the initial selection.
			refreshModelList();
			loadSelectedModel();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Offers every pick-store column whose name starts with "FBP_", constructed with "FBP_User";
	 * this widget subscribes to its broadcaster. Returns null on failure, which the update grid
	 * then receives as its pick-version cell.
	 */
	protected ComboStringListWrapper buildPickVersionCombo() {
		try {
			ComboStringListWrapper w = new ComboStringListWrapper("FBP_User");
			w.setItems(RefractionProject.getInstance().getPickStore().getTable()
					.getColumnsStartingWith("FBP_"));
			w.getBroadcaster().addListener(this);
			return w;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	protected JComponent buildViewTabs() {
		try {
			JTabbedPane tabs = new JTabbedPane();

			tabs.addTab("Map view", mapView);

			// The stack has two slots; updateProfile fills slot 0 and slot 1 with the same
			// profile.
			profileStack = new Java2D_VerticalStackWidget(2);
			tabs.addTab("Profile", profileStack);

			return tabs;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	protected JComponent buildSettingsTabs() {
		try {
			JTabbedPane tabs = new JTabbedPane();

			tabs.addTab("Model", buildModelPanel());
			tabs.addTab("Update", buildUpdatePanel());
			tabs.addTab("Statics", buildStaticsPanel());
			tabs.addTab("Extra", buildExtraPanel());
			tabs.addTab("History", buildHistoryPanel());

			return tabs;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	protected JComponent buildHistoryPanel() {
		try {
			LinearLayoutWidget layout = LinearLayoutWidget.create(0, null);
			// The reload button is handled in actionPerformed by emptying historyModel.
			reloadHistoryButton = layout.addButton("Reload history", this, 0);
			layout.addComponent(new JScrollPane(historyList), 10);

			return layout;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	protected void clearHistory() {
		try {
			this.historyModel.clear();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	protected JComponent buildStaticsPanel() {
		try {
			LinearLayoutWidget layout = LinearLayoutWidget.create(0, null);
			GridLayoutWidget grid;
			LinearLayoutWidget subLayout;

			// Grouping the radio buttons keeps exactly one intermediate-datum mode selected;
			// elevation mode is the default.
			datumGroup.add(fixedElevationButton);
			datumGroup.add(fixedDepthButton);
			fixedElevationButton.setSelected(true);

			fixedElevationButton.addActionListener(this);
			fixedDepthButton.addActionListener(this);

			grid = layout.addGrid(3, "Intermediate datum options", 0);
			int row = 0;
			grid.addRow(row++, fixedElevationButton, intermediateElevationField);
			grid.addRow(row++, fixedDepthButton, intermediateDepthField);

			// Only the field matching the selected datum mode is editable; actionPerformed
			// reapplies this when either radio button is clicked.
			intermediateElevationField.setEnabled(fixedElevationButton
					.isSelected());
			intermediateDepthField.setEnabled(fixedDepthButton.isSelected());

			grid = layout.addGrid(0, "Final datum options", 0);
			row = 0;
			grid.addRow(row++, new JLabel("Final datum"), finalDatumField);
			grid.addRow(row++, new JLabel("Replacement velocity"),
					replacementVelocityField);

			String htmlText = "<HTML><font color=\"blue\">Residual terms are computed during batch update </font></HTML>";
			subLayout = layout.addVerticalPanel(0, "Residual correction options", 0);
			subLayout.addComponent(new JLabel(htmlText, JLabel.CENTER), 0);
			subLayout.addComponent(applyResidualBox, 0);
			// Residual correction is on by default and stack-pick correction off;
			// computeStaticsColumn reads both boxes on each run.
			applyResidualBox.setSelected(true);
			subLayout.addLabeled(new JLabel("Residual multiplier"), 0,
					residualMultiplierField, 10);

			htmlText = "<HTML><font color=\"blue\">Stack picks are made in the tomo stacks display</font></HTML>";
			subLayout = layout.addVerticalPanel(0, "Residual correction options", 0);
			subLayout.addComponent(new JLabel(htmlText, JLabel.CENTER), 0);
			subLayout.addComponent(applyStackPickBox, 0);
			applyStackPickBox.setSelected(false);
			subLayout.addLabeled(new JLabel("Stack pick multiplier"), 0,
					stackPickMultiplierField, 10);

			layout.addLabeled(new JLabel("Statics name"), 0, staticsNameField, 10);
			layout.addComponent(zeroMeanBox, 0);

			computeStaticsButton = layout.addButton("Compute statics", this, 0);
			layout.addComponent(statusLabel, 0);

			layout.addSpacing(10);
			return layout;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	protected JComponent buildUpdatePanel() {
		try {
			LinearLayoutWidget layout = LinearLayoutWidget.create(0, null);

			singleThreadButton = new JButton(
					"Start batch update - single thread");
			singleThreadButton.addActionListener(this);

			multiThreadButton = new JButton(
					"Start batch update - multiple threads");
			multiThreadButton.addActionListener(this);
			pickVersionCombo = buildPickVersionCombo();

			GridLayoutWidget grid = layout.addGrid(3, "Batch update options", 0);
			int row = 0;
			grid.addRow(row++, new JLabel(" "), applyAzimuthBox);
			grid.addRow(row++, new JLabel("Center azimuth"), centerAzimuthField);
			grid.addRow(row++, new JLabel("Azimuth radius"), azimuthRadiusField);

			grid = layout.addGrid(3, "Batch update options", 0);
			row = 0;
			grid.addRow(row++, new JLabel("Minimum offset"), minOffsetField);
			grid.addRow(row++, new JLabel("Maximum offset"), maxOffsetField);
			grid.addRow(row++, new JLabel("Number of iterations"), iterationsField);
			grid.addRow(row++, new JLabel("Offset weight corner"), offsetWeightField);
			grid.addRow(row++, new JLabel("Pick version"), pickVersionCombo);
			grid.addRow(row++, new JLabel(" "), singleThreadButton);
			grid.addRow(row++, new JLabel("Number of threads"), threadCountField);
			grid.addRow(row++, new JLabel(" "), multiThreadButton);

			// With two or fewer cores the multi-thread controls are disabled and a red warning
			// spanning two columns is added under them.
			if (Runtime.getRuntime().availableProcessors() <= 2) {
				JLabel warning;

				multiThreadButton.setEnabled(false);
				threadCountField.setEnabled(false);

				warning = new JLabel(
						"Must have more than two cores to run multithreaded");
				warning.setForeground(Color.red);
				grid.addCell(warning, row++, 0, 1.0, 1.0, 1, 2);
			}

			layout.addSpacing(10);
			return layout;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	protected JComponent buildExtraPanel() {
		try {
			LinearLayoutWidget layout = LinearLayoutWidget.create(3, null);
			LinearLayoutWidget subLayout;
			subLayout = layout
					.addVerticalPanel(0, "Weathering velocity for delay time model", 0);
			JLabel label = new JLabel("You must assign branches first!",
					JLabel.CENTER);
			label.setForeground(Color.red);

			subLayout.addComponent(label, 0);
			subLayout.addLabeled(new JLabel("Depth at which to compute weathering velocity"), 0, weatheringDepthField,
					10);
			subLayout.addComponent(useNewWeatheringBox, 0);
			useNewWeatheringBox.setSelected(true);

			setWeatheringButton = subLayout.addButton("Set weathering velocity",
					this, 0);
			LayoutHelper.applyLayout(layout, -2, null, true);

			layout.addSpacing(10);
			return layout;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Besides the description grid, this panel hosts modelMap and wires the rubber-band pick
	 * handler into its Java2D widget, so drags on this map (not on mapView) produce profiles.
	 */
	protected JComponent buildModelPanel() {
		try {
			LinearLayoutWidget layout = LinearLayoutWidget.create(0, null);
			GridLayoutWidget grid;
			LinearLayoutWidget subLayout = layout
					.addHorizontalLayout(0, "Select model", 0);

			subLayout.addComponent(this.modelCombo, 10);
			modelCombo.getBroadcaster().addListener(this);
			newModelButton = subLayout.addButton("New model", this, 0);

			grid = layout.addGrid(0, "Model description", 0);
			int row = 0;
			grid.addRow(row++, new JLabel("Horizontal node spacing"),
					horizontalSpacingLabel);
			grid.addRow(row++, new JLabel("Vertical node spacing"),
					this.verticalSpacingLabel);
			grid.addRow(row++, new JLabel("Inline node count"),
					inlineCountLabel);
			grid.addRow(row++, new JLabel("Crossline node count"),
					crosslineCountLabel);
			grid.addRow(row++, new JLabel("Vertical node count"), verticalCountLabel);
			grid.addRow(row++, new JLabel("Total model memory (MB)"), memoryLabel);

			JLabel l = new JLabel("Left-click and drag to display profiles",
					JLabel.CENTER);
			l.setForeground(Color.blue);
			l.setBorder(BorderFactory.createRaisedBevelBorder());
			layout.addComponent(l, 0);
			layout.addComponent(this.modelMap, 11);
			// Drag mode is updated on the map widget before the pick handler is added, so
			// left-drag events reach pickHandler.
			modelMap.composite.getWidget().updateDrag();
			modelMap.composite.getWidget().addEventHandler(this.pickHandler);
			pickHandler.addListener(this);
			return layout;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Lists model directories under the project's model root and offers all but "ShotRecStacks",
	 * compared case-insensitively, in the model combo.
	 */
	protected void refreshModelList() {
		try {
			// Set before setItems so a selection change raised while filling the combo does not
			// load a model from onChange.
			populating = true;
			ArrayList<String> modelList = FileUtils
					.listDirectories(RefractionProject.getInstance().getModelRootPath(),
							false);

			// remove any model called ShotRecStacks
			ArrayList<String> z = new ArrayList<String>();

			for (String m : modelList) {
				if (m.equalsIgnoreCase("ShotRecStacks") == false) {
					z.add(m);
				}
			}

			this.modelCombo.setItems(z);
			// Not reached if listing or setItems throws, in which case populating stays true and
			// later combo changes do not load models.
			populating = false;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Refreshes both elevation combos and clears history even when no model is loaded; only with a
	 * model are the labels filled and both maps redrawn.
	 */
	protected void refreshModelInfo() {
		try {
			SeismicModel model = RefractionProject.getInstance().getSeismicModel();

			this.modelMap.refreshValueOptions();
			this.mapView.refreshValueOptions();

			clearHistory();

			if (model == null) {
				this.horizontalSpacingLabel.setText("");
				this.verticalSpacingLabel.setText("");
				this.inlineCountLabel.setText("");
				this.crosslineCountLabel.setText("");
				this.verticalCountLabel.setText("");
				this.memoryLabel.setText("");
				return;
			}

			this.horizontalSpacingLabel.setText(Double.toString(model
					.getCellSize()));
			this.verticalSpacingLabel.setText(Double.toString(model
					.getVerticalSpacing()));
			this.inlineCountLabel.setText(Integer.toString(model
					.getInlineCount()));
			this.crosslineCountLabel.setText(Integer
					.toString(model.getCrosslineCount()));
			this.verticalCountLabel.setText(Integer.toString(model
					.getVerticalCount()));

			// Memory is node count times 8 bytes, scaled by 1e-6 and rounded down, plus 1: 200 x
			// 150 x 100 nodes = 3,000,000, times 8 = 24,000,000, giving 24 + 1 = 25 MB. The double
			// cast keeps the product from overflowing int on large grids.
			int mem = 1 + (int) (8.0 * ((double) model.getInlineCount()
					* model.getCrosslineCount() * model.getVerticalCount()) * 0.000001);
			this.memoryLabel.setText(Integer.toString(mem));

			this.modelMap.refreshPlot();
			this.mapView.refreshPlot();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Builds a new SeismicModel from the selected name, makes it the project model, then refreshes
	 * labels and plots; a null or empty name leaves the current model in place.
	 */
	protected void loadSelectedModel() {
		try {
			String modelName = this.modelCombo.getSelectedString();

			if (modelName == null) {
				return;
			}

			if (modelName.length() < 1) {
				return;
			}

			SeismicModel model = new SeismicModel(modelName);
			RefractionProject.getInstance().setSeismicModel(model);
			refreshModelInfo();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * The dialog is created once and reused. When it reports a new model, the list is reloaded and
	 * the combo is pointed at the project's current model with populating set, so selecting it
	 * does not construct the model a second time from disk.
	 */
	protected void createNewModel() {
		try {
			if (this.tomoController == null) {
				this.tomoController = new TomographyDialog(
						TomographyDialog.TomographyType.FWI3D,
						TomographyDialog.ModelKind.Linear);
			}

			tomoController.showDialog();

			if (tomoController.modelCreated) {
				refreshModelList();
				SeismicModel model = RefractionProject.getInstance()
						.getSeismicModel();

				if (model != null) {
					populating = true;
					modelCombo.selectItem(model.getName());
					populating = false;
				}

				// Runs even if no model is set, which blanks the description labels.
				refreshModelInfo();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Requires a loaded model and at least one branch in the delay-time model; otherwise an error
	 * dialog is shown and nothing changes.
	 */
	protected void computeWeatheringVelocity() {
		try {
			SeismicModel model;

			model = RefractionProject.getInstance().getSeismicModel();

			if (model == null) {
				JOptionPane.showMessageDialog(null, "FWI model not valid",
						"Cannot compute V0", JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount() < 1) {
				JOptionPane.showMessageDialog(null,
						"Must assign branches first",
						"Cannot compute V0", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The depth is parsed with 100, 1 and 1000 as NumberParser's numeric arguments.
			float depth = (float) NumberParser.parseDouble(weatheringDepthField,
					100, 1, 1000);
			model.computeWeatheringVelocity(depth,
					useNewWeatheringBox.isSelected());

			clearHistory();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Shots are processed first without history and receivers second with history, so one history
	 * block is written per run. Both calls set staticsColumn from the same name field, and the
	 * zero-mean step uses that column name only after both tables have been written.
	 */
	protected void computeStatics() {
		try {
			RefractionProject project = RefractionProject.getInstance();
			SeismicModel model = project.getSeismicModel();

			if (model == null) {
				return;
			}

			computeStaticsColumn(model.shotNodes, project.getShotTable(), "ShotID",
					false);
			computeStaticsColumn(model.receiverNodes, project.getReceiverTable(),
					"ReceiverID", true);

			if (zeroMeanBox.isSelected()) {
				SurveyTools.centreColumn(staticsColumn);
			}

			clearHistory();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Column name shared between computeStaticsColumn, which sets it, and computeStatics, which
	 * reads it after both tables are processed.
	 */
	protected String staticsColumn;

	/**
	 * For each row of the table, computes a model static at the row's position and writes it into
	 * a STATICS_ column, then saves that column through the geometry database. nodes is keyed by
	 * the row's keyName ID and supplies the residual term.
	 */
	protected void computeStaticsColumn(
			SpatialGrid<SeismicModel.ModelNode> nodes, DataTable table,
			String keyName, boolean writeHistory) {
		try {
			RefractionProject project = RefractionProject.getInstance();
			SeismicModel model = project.getSeismicModel();

			if (model == null) {
				return;
			}

			staticsColumn = staticsNameField.getText();
			// The sanitised name must have at least two characters, else nothing is written;
			// "Tomo3D" becomes "STATICS_Tomo3D".
			staticsColumn = NumberFormatter.sanitize(staticsColumn, true);

			if (staticsColumn.length() < 2) {
				return;
			}

			staticsColumn = "STATICS_" + staticsColumn;


			boolean stackPicksToAdd = applyStackPickBox.isSelected();
			double stackPickMultiplier = NumberParser.parseDouble(
					stackPickMultiplierField, 1.0, -10, 10);
			double residualMulti = NumberParser.parseDouble(
					residualMultiplierField, 1.0, -10, 10);
			boolean includeResidual = this.applyResidualBox.isSelected();

			boolean bFlatIntermediate = fixedElevationButton.isSelected();
			double fixedIntermediateElevation = NumberParser.parseDouble(
					intermediateElevationField, 0.0, -30000, 30000);
			// Offset depth is only parsed when fixed-depth mode is selected; in fixed-elevation
			// mode the 100.0 default is never used.
			double offsetIntermediateDepth = 100.0;

			if (bFlatIntermediate == false) {
				offsetIntermediateDepth = NumberParser.parseDouble(
						intermediateDepthField, 100.0, 1.0, 30000);
			}

			double finalDatumElevation = NumberParser.parseDouble(
					finalDatumField, 0.0, -30000, 30000);
			double replacementVelocity = NumberParser.parseDouble(
					this.replacementVelocityField, 1000, 100, 30000);

			// get spatial locations
			int col = table.addColumn(staticsColumn,
					DataType.Double);
			int keyColumn = table.getColumnIndex(keyName);
			int stackCol = table
					.getColumnIndex("Tomo3D_StackPickTime");
			// PointDepth is optional; -9999 marks it as absent so the source depth p stays 0.
			int eColumn, nColumn, hColumn, dColumn = -9999;
			eColumn = table.getColumnIndex("Easting");
			nColumn = table.getColumnIndex("Northing");
			hColumn = table.getColumnIndex("Elevation");

			if (table.hasColumn("PointDepth")) {
				dColumn = table.getColumnIndex("PointDepth");
			}

			for (int i = 0; i < table.getRowCount(); i++) {
				double x = table.getDouble(i, eColumn);
				double y = table.getDouble(i, nColumn);
				double d = table.getDouble(i, hColumn);
				double p = 0.0;

				if (dColumn >= 0) {
					p = table.getDouble(i, dColumn);
				}

				int id = table.getInt(i, keyColumn);
				double intermediateDatum = 0;

				if (bFlatIntermediate) {
					intermediateDatum = fixedIntermediateElevation;
				} else {
					// In depth mode the intermediate datum follows the surface: elevation 1500
					// with depth 400 gives 1100.
					intermediateDatum = d - offsetIntermediateDepth;
				}

				// The static is computed from the point's elevation minus its point depth, e.g.
				// 1500 - 10 = 1490. The result is read back through model.computedStatic rather
				// than a return value, so it must be read before the next computeStatic call.
				model.computeStatic(x, y, (d - p),
						intermediateDatum, finalDatumElevation,
						replacementVelocity);

				// start with the model static
				double stat = model.computedStatic;

				// add any stack picks that are required
				if (stackPicksToAdd) {
					// With stack pick time 0.004 and multiplier 0.5, 0.002 is added to the model
					// static.
					stat += stackPickMultiplier
							* table.getDouble(i, stackCol);
				}

				// add any residual terms
				if (includeResidual && nodes.contains(id)) {
					SeismicModel.ModelNode mn = nodes
							.get(id);
					stat += residualMulti * mn.residual;
				}

				table.setDouble(i, col, stat);
			}

			project.getGeometryDatabase().saveColumn(table, staticsColumn);

			// History failures are printed but do not undo the saved column.
			if (writeHistory) {
				try {
					model.getHistory().addHeading(
							"Compute statics:");
					model.getHistory().addLine("Column name = " + staticsColumn);
					if (includeResidual) {
						model.getHistory().addLine(
								"Residual term included, scalar = "
										+ Double.toString(residualMulti));
					}
					// The history line only records that zero mean was requested; computeStatics
					// applies it after this method returns.
					if (zeroMeanBox.isSelected()) {
						model.getHistory()
								.addLine("Converted to zero mean");
					}

					if (bFlatIntermediate) {
						model.getHistory()
								.addLine("Flat intermediate datum, elevation = "
										+ Double.toString(fixedIntermediateElevation));
					} else {
						model.getHistory()
								.addLine("Intermediate datum at depth = "
										+ Double.toString(offsetIntermediateDepth));
					}

					model.getHistory()
							.addLine("Final datum = "
									+ Double.toString(finalDatumElevation));
					model.getHistory()
							.addLine("Replacment velocity = "
									+ Double.toString(replacementVelocity));
					model.getHistory().commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			RefractionProject.getInstance();

			if (e.getSource() == reloadHistoryButton) {
				clearHistory();
				return;
			}

			if (e.getSource() == setWeatheringButton) {
				this.computeWeatheringVelocity();
				return;
			}

			if (e.getSource() == this.computeStaticsButton) {
				computeStatics();
				return;
			}

			// Both radio buttons run the same enablement update, since the ButtonGroup has already
			// changed the selection when the click arrives.
			if (e.getSource() == fixedDepthButton) {
				intermediateElevationField.setEnabled(fixedElevationButton
						.isSelected());
				intermediateDepthField
						.setEnabled(fixedDepthButton.isSelected());
				return;
			}

			if (e.getSource() == fixedElevationButton) {
				intermediateElevationField.setEnabled(fixedElevationButton
						.isSelected());
				intermediateDepthField
						.setEnabled(fixedDepthButton.isSelected());
				return;
			}

			// Single- and multi-thread buttons have no branch here, so their clicks produce no
			// action.
			if (e.getSource() == newModelButton) {
				createNewModel();
				return;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onItemSelected(PopupMenuButton button, String name) {
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	/**
	 * Global broadcasts from Broadcaster are received here and produce no action.
	 */
	public void onBroadcast(Broadcaster.BroadcastEvent event, Object source,
			Object extra) {
	}

	/**
	 * Samples the current model at both ends of the dragged line for start and end velocities,
	 * builds one profile between them, and shows it in both stack slots before repainting the map.
	 * The profile stack is cleared first, so with no model it stays empty.
	 */
	protected void updateProfile() {
		try {
			this.profileStack.resetAll();

			ModelGrid vs = RefractionProject.getInstance()
					.getSeismicModel();

			if (vs == null) {
				return;
			}

			double xS = pickHandler.startX;
			double yS = pickHandler.startY;
			double xE = pickHandler.currentX;
			double yE = pickHandler.currentY;

			// first sample for start node
			vs.sampleAt(xS, yS, true, false, true, false);
			// Each sampleAt call overwrites traceVelocity, so the start value is copied out before
			// the end point is sampled.
			double startV = vs.traceVelocity[0];

			// for end node
			vs.sampleAt(xE, yE, true, false, true, false);
			double endV = vs.traceVelocity[0];

			ProfileObject tg = vs.createProfile(1);
			vs.computeProfileObject(tg, xS, yS, xE, yE, true);
			tg.setStart((float) startV);
			// The end call takes the end velocity together with the constant 1000.0F.
			tg.setEnd((float) endV, 1000.0F);

			// The same profile is shared by both slots, each added with its own type code.
			this.profileStack.getWidget(0).addElement(tg, 1000);
			this.profileStack.getWidget(1).addElement(tg, 1002);
			this.profileStack.setSlotTitle(0, "Velocity");
			this.profileStack.setSlotTitle(1, "Node sampling");
			this.profileStack.changed(ViewTransform.LayerType.Normal);
			this.profileStack.refreshData();

			// Repaints the map so the rubber-band line reflects the pick that produced this
			// profile.
			this.modelMap.composite.getWidget().repaint();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Handles two sources: pick-handler changes rebuild the profile, and model-combo changes load
	 * the selected model unless populating is set. Any other source returns after the pick check.
	 */
	public void onChange(Object source, Object selection) {
		try {
			if (source == pickHandler) {
				updateProfile();
			}

			// Falls through from the pick check, so a pick event still reaches this test and
			// returns here.
			if (source != this.modelCombo) {
				return;
			}

			if (this.populating == false) {
				this.loadSelectedModel();
				return;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

	}
}
