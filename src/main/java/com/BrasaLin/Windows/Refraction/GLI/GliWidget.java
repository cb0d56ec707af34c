/*
 * Shows a layered velocity model as a map of shot and receiver points, with stacked cross-section
 * charts beside it that are filled by dragging a line across the map. The model list, the New
 * model, Reload, Update and Statics buttons, and the plot-count combo sit in a tabbed left panel,
 * and the charts sit in the right side of the split pane. A finished drag reaches onChange, and
 * updatePlot then samples the current model along the dragged line into the next chart in turn and
 * rebuilds the map. Choosing a model in the list loads it as the project's current model, except
 * while loadingModels marks the change as made by the code itself.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Geometry.GridLines;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelProfileWidget;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.alignment.GliModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class GliWidget extends JSplitPane
						implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, WidgetDescriptor,
								   PopupMenuButton.ItemSelectionListener, ActionListener, ItemListener  {

	/**
	 * The descriptor methods return fixed values, and the class name string matches this class's
	 * fully qualified name.
	 */
	@Override
	public String getClassName() {
		return "com.BrasaLin.Windows.Refraction.GLI.GliWidget";
	}

	@Override
	public String getTitle() {
		return "GLI";
	}

	@Override
	public String getMenuTitle() {
		return "GLI";
	}

	@Override
	public boolean isClosable() {
		return true;
	}

	/**
	 * Layered velocity profile sampled along a line.
	 */
	public class ProfileModel implements Layer {

		/**
		 * traceKey is the key the chart uses when it adds this profile; for lineKey, paint draws
		 * only the line and both extent methods add nothing.
		 */
		public int traceKey = 1000;
		public int lineKey = 1001;
		public Color color = Color.black;
		/**
		 * Set only when computeProfile finishes; while it is false, paint and both extent methods
		 * return at once.
		 */
		public boolean valid = false;
		public int layerIndex = -999;

		public double startX, startY, endX, endY;
		public double stepX, stepY;
		public double profileLength;
		public double minPosition, maxPosition;
		public double minOffset, maxOffset;

		public int sampleCount = 500;
		/**
		 * Indexed [layer][sample] with 10 rows. depths also uses row lastLayer + 1 as a floor at
		 * yMin, so lastLayer must be at most 8.
		 */
		public float[][] velocities;
		public float[][] depths;

		/**
		 * Per-layer ranges, reset at the start of every computeProfile.
		 */
		public float[] maxVelocity = new float[10];
		public float[] maxDepth = new float[10];
		public float[] minVelocity = new float[10];
		public float[] minDepth = new float[10];
		public float yMax, yMin;
		/**
		 * Equals the model's getLayerCount(). Loops run from 0 through lastLayer inclusive, so the
		 * model must supply lastLayer + 1 velocity layers and lastLayer + 1 elevation layers.
		 */
		public int lastLayer = 0;

		/**
		 * ProfileModel constructor.
		 */
		public ProfileModel() {
			try {
				velocities = new float[10][sampleCount];
				depths = new float[10][sampleCount];
			} catch ( Exception e ) {
				ErrorLogger.logException(e);
			}
		}

		/**
		 * Compute velocity elevation profile.
		 */
		public void computeProfile(double startXp, double startYp, double endXp, double endYp) {
			try {
				GliModel model = RefractionProject.getInstance().getCurrentModel();
				// Cleared first, so a model with no layers or an exception leaves the profile
				// hidden instead of showing stale samples.
				valid = false;
				lastLayer = model.getLayerCount();
				if ( lastLayer < 1 ) return;

				// Resets the ranges so the limits of an earlier line do not carry over.
				for ( int layer = 0; layer <= lastLayer; layer++ ) {
					maxVelocity[layer] = -Float.MAX_VALUE;
					minVelocity[layer] = Float.MAX_VALUE;
					maxDepth[layer] = -Float.MAX_VALUE;
					minDepth[layer] = Float.MAX_VALUE;
				}

				startX = startXp;
				endX = endXp;
				startY = startYp;
				endY = endYp;
				// The full difference gives the line length, and dividing it by sampleCount - 1
				// puts sample 0 on the start point and sample 499 on the end point. For example,
				// (0,0) to (300,400) gives a length of 500 and steps of about 0.601 and 0.802.
				stepX = endX - startX;
				stepY = endY - startY;
				profileLength = Math.sqrt(stepX * stepX + stepY * stepY);
				stepX /= sampleCount - 1;
				stepY /= sampleCount - 1;
				double x, y;

				for ( int trace = 0; trace < sampleCount; trace++ ) {
					x = startX + stepX * trace;
					y = startY + stepY * trace;
					for ( int layer = 0; layer <= lastLayer; layer++ ) {
						velocities[layer][trace] = model.getVelocityLayers().get(layer).sampleAt(x, y);
						depths[layer][trace] = model.getElevationLayers().get(layer).sampleAt(x, y);
						minDepth[layer] = Math.min(minDepth[layer], depths[layer][trace]);
						maxDepth[layer] = Math.max(maxDepth[layer], depths[layer][trace]);
						minVelocity[layer] = Math.min(minVelocity[layer], velocities[layer][trace]);
						maxVelocity[layer] = Math.max(maxVelocity[layer], velocities[layer][trace]);
					}
				}

				// Pads the span from the top layer's highest elevation to the last layer's lowest
				// by 10% on each side. For example, 100 and 40 give zRange 60, yMax 106 and yMin
				// 34.
				float zRange = maxDepth[0] - minDepth[lastLayer];
				yMax = maxDepth[0] + 0.1f * zRange;
				yMin = minDepth[lastLayer] - 0.1f * zRange;

				// The extra row below the last layer is set to yMin, so paint can fill the last
				// layer down to the bottom of the chart.
				for ( int trace = 0; trace < sampleCount; trace++ ) {
					depths[lastLayer + 1][trace] = yMin;
				}

				valid = true;

			} catch ( Exception e ) {
				ErrorLogger.logException(e);
				valid = false;
			}
		}

		/**
		 * Layer visibility function.
		 */
		@Override
		public boolean isVisible(int layerIndex) {
			return false;
		}

		/**
		 * Layer style function.
		 */
		@Override
		public int getLayer(int layerIndex) {
			return 0;
		}

		/**
		 * Attach function.
		 */
		@Override
		public void preparePaint(PaintContext pc) {}

		/**
		 * Paint context function.
		 */
		@Override
		public void paint(PaintContext pc, int layerIndex) {
			try {
				if ( !valid ) return;
				// Only pass 0 draws; later passes return.
				if ( pc.pass != 0 ) return;
				new ProfileModel();
				ColorScale colorScale = pc.colorScale;
				ViewTransform transform = pc.transform;
				Graphics2D graphics = pc.graphics;
				int pixelx, pixely, pixelyh, bar;
				double XA, XB;
				// World to screen mapping is pixelX = A * x + B and pixelY = C * y + D.
				double A = transform.getXScale();
				double B = transform.getXOffset();
				double C = transform.getYScale();
				double D = transform.getYOffset();

				// The line case uses world coordinates. The chart case below instead uses distance
				// along the profile as x, from 0 to profileLength.
				if ( layerIndex == lineKey ) {
					graphics.setColor(color);
					graphics.setStroke(StrokePalette.thickStroke);
					graphics.drawLine((int) (A * startX + B), (int) (C * startY + D), (int) (A * endX + B), (int) (C * endY + D));
					return;
				}

				// Column width in pixels is one sample step on screen plus one. For example, A = 2
				// pixels per unit and a 499-unit profile give a step of 1 and bar = 3.
				bar = 1 + (int) (A * (profileLength / (sampleCount - 1)));

				// Fill model.
				for ( int layer = 0; layer <= lastLayer; layer++ ) {
					for ( int trace = 0; trace < sampleCount; trace++ ) {
						// Each sample becomes a rectangle centred on its distance along the line.
						// It spans from this layer's elevation to the next row's elevation, which
						// for the last layer is the yMin floor. Samples whose velocity lies
						// outside the color scale are left unfilled.
						pixelx = (int) (A * (trace * profileLength / (sampleCount - 1)) + B);
						pixely = (int) (C * depths[layer][trace] + D);
						pixelyh = (int) (C * depths[layer + 1][trace] + D);
						if ( colorScale.contains(velocities[layer][trace]) ) {
							graphics.setColor(colorScale.getColor(velocities[layer][trace]));
							graphics.fillRect(pixelx - bar / 2, pixely, bar + 1, pixelyh - pixely);
						}
					}
				}

				graphics.setStroke(StrokePalette.mediumStroke);
				graphics.setColor(Color.black);

				// Draw model layer boundaries.
				for ( int layer = 0; layer <= lastLayer; layer++ ) {
					for ( int trace = 1; trace < sampleCount; trace++ ) {
						XA = A * ((trace - 1) * profileLength / (sampleCount - 1)) + B;
						XB = A * (trace * profileLength / (sampleCount - 1)) + B;
						graphics.drawLine((int) XA, (int) (C * depths[layer][trace - 1] + D), (int) XB, (int) (C * depths[layer][trace] + D));
					}
				}

			} catch ( Exception e ) {
				ErrorLogger.logException(e);
			}
		}

		/**
		 * Function for auto-update of x range
		 */
		@Override
		public void writeCoordinates(Extent xExtent, Extent yExtent, int layerIndex) {
			try {
				if ( !valid ) return;
				if ( layerIndex == lineKey ) return;
				// For chart calls, x spans the profile distance padded by 5% on each side (for
				// example -25 to 525 for a 500-unit line), and y spans yMin to yMax.
				xExtent.include(0.0 - profileLength * 0.05);
				xExtent.include(profileLength * 1.05);
				yExtent.include(yMax);
				yExtent.include(yMin);
			} catch ( Exception e ) {
				ErrorLogger.logException(e);
			}
		}

		/**
		 * Update y range function.
		 */
		@Override
		public void writeValues(Extent newRange, int layerIndex) {
			try {
				if ( !valid ) return;
				if ( layerIndex == lineKey ) return;
				// The value range takes the lowest and highest sampled velocity over all layers.
				for ( int layer = 0; layer <= lastLayer; layer++ ) {
					newRange.include(minVelocity[layer]);
					newRange.include(maxVelocity[layer]);
				}
			} catch ( Exception e ) {
				ErrorLogger.logException(e);
			}
		}
	}

	/**
	 * Panel with profile charts stacked vertically.
	 */
	public class StackedComposites extends JPanel implements ComponentListener {

		public int visiblePlots = 1;
		public ArrayList<ProfileModel> profiles = new ArrayList<ProfileModel>();
		public ArrayList<Java2D_SimpleComposite> composites = new ArrayList<Java2D_SimpleComposite>();
		public ArrayList<GridLines> gridLines = new ArrayList<GridLines>();

		/**
		 * StackedComposites constructor.
		 */
		public StackedComposites(int _count) {
			try {
				this.setLayout(null);
				for ( int index=0; index<_count; index++ ) {
					ProfileModel profile = new ProfileModel();
					// Records the chart index on the profile.
					profile.layerIndex = index;
					Java2D_SimpleComposite composite = new Java2D_SimpleComposite(false);
					// profiles, composites and gridLines are index-aligned.
					gridLines.add(new GridLines());
					composite.getWidget().addElement(profile, profile.traceKey);
					composite.getWidget().addElement(gridLines.get(index), -9999);
					// Charts 0 to 4 get red, blue, magenta, yellow and cyan, and any later index
					// stays black. The color draws the profile's line and, lightened, this chart's
					// y axis.
					Color layerColor = Color.BLACK;
					if ( index == 0 ) layerColor = Color.RED;
					if ( index == 1 ) layerColor = Color.BLUE;
					if ( index == 2 ) layerColor = Color.MAGENTA;
					if ( index == 3 ) layerColor = Color.YELLOW;
					if ( index == 4 ) layerColor = Color.CYAN;
					profile.color = layerColor;
					composite.setYAxisColor(StrokePalette.lighten(layerColor));
					composites.add(composite);
					profiles.add(profile);
					this.add(composite);
				}

				// The panel may have no size yet, so plots can start with zero height until
				// componentResized lays them out again.
				this.addComponentListener(this);
				this.layoutPlots();

			} catch ( Exception err ) {
				ErrorLogger.logException(err);
			}
		}

		/**
		 * Show all horizontal grid lines?
		 */
		public void setAllVisible(boolean _all) {
			try {
				for ( int index=0; index<gridLines.size(); index++ ) {
					gridLines.get(index).showHorizontal = _all;
					// Resets each chart's view after changing showHorizontal, so the change shows.
					composites.get(index).getWidget().resetView();
				}
			} catch ( Exception err ) {
				ErrorLogger.logException(err);
			}
		}

		/**
		 * Component listener function empty.
		 */
		@Override
		public void componentHidden(ComponentEvent e) {}

		/**
		 * Component listener function empty.
		 */
		@Override
		public void componentMoved(ComponentEvent e) {}

		/**
		 * Component listener function for drawing window layout based on panel
		 * size.
		 */
		@Override
		public void componentResized(ComponentEvent e) {
			try {
				this.layoutPlots();
			} catch ( Exception err ) {
				ErrorLogger.logException(err);
			}
		}

		/**
		 * Component listener function empty.
		 */
		@Override
		public void componentShown(ComponentEvent e) {}

		/**
		 * Create layout.
		 */
		public void layoutPlots() {
			try {
				int panelWidth = this.getSize().width;
				int panelHeight = this.getSize().height;
				int plotHeight;
				// Clamps visiblePlots to the range 1 through the number of charts, so 0 or an
				// oversized count still gives a valid stack. Height is split evenly: 601 pixels
				// and 3 plots give 200 each, with 1 pixel left blank at the bottom.
				visiblePlots = Math.max(1,visiblePlots);
				visiblePlots = Math.min(visiblePlots,composites.size());
				plotHeight = panelHeight/visiblePlots;

				for ( int index=0; index<composites.size(); index++ ) {
					if ( index < visiblePlots ) {
						composites.get(index).setVisible(true);
					} else {
						composites.get(index).setVisible(false);
					}
				}

				int yPosition = 0;

				for ( int index=0; index<visiblePlots; index++ ) {
					composites.get(index).setBounds(0, yPosition, panelWidth, plotHeight);
					yPosition += plotHeight;
				}

			} catch ( Exception err ) {
				ErrorLogger.logException(err);
			}
		}

		/**
		 * Set number of visible plots.
		 */
		public void setVisiblePlots(int _count) {
			try {
				// Stored as given; layoutPlots clamps it.
				visiblePlots = _count;
				this.layoutPlots();
			} catch ( Exception err ) {
				ErrorLogger.logException(err);
			}
		}

	}

	//--Member varaibles------------------------------------------------------------

	protected JLabel layersLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel unusedLabelB = new JLabel("", JLabel.RIGHT);
	protected JLabel unusedLabelC = new JLabel("", JLabel.RIGHT);
	protected JLabel unusedLabelD = new JLabel("", JLabel.RIGHT);
	protected JLabel layerCountLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel elevationXLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel elevationYLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel velocityXLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel velocityYLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel memoryLabel = new JLabel("", JLabel.RIGHT);
	protected JButton newModelButton;
	protected JButton updateButton;
	protected JButton staticsButton;
	protected JButton reloadButton;
	/**
	 * True while the code itself changes modelList, so onChange does not load a model in response.
	 */
	protected boolean loadingModels = false;

	// Plots.
	protected int plotCount = 3;
	/**
	 * Index of the chart the next finished drag fills; updatePlot advances it and wraps it.
	 */
	protected int currentPlot = 0;
	/**
	 * Built with plotCount charts, the same count used for the plotCountCombo entries, where
	 * selected index + 1 is the number of visible charts.
	 */
	protected StackedComposites plotStack;
	protected Java2D_SimpleComposite modelComposite;
	protected JComboBox<String> plotCountCombo = new JComboBox<String>();
	protected ComboStringListWrapper modelList = new ComboStringListWrapper();
	protected CreateGliModelDialog createModelDialog;
	/**
	 * Rubber band on the map whose start point and current world point become the ends of each
	 * profile line.
	 */
	protected RubberBandHandler profileSource = new RubberBandHandler();

	//--Constructor-----------------------------------------------------------------

	/**
	 * GliWidget constructor.
	 */
	public GliWidget() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			System.out.println("Opened GLI window.");
			// The left panel is built first because it creates modelComposite and fills
			// plotCountCombo, both used below.
			this.setLeftComponent(this.createLeftPanel());
			plotStack = new StackedComposites(plotCount);
			this.setRightComponent(plotStack);
			// Index 2 is selected at this point, so three plots start visible.
			plotStack.setVisiblePlots(plotCountCombo.getSelectedIndex() + 1);
			Broadcaster.getInstance().addListener(this);
			// The list is filled before loadSelectedModel reads it, and plotStack exists before
			// reloadMap adds its profiles to the map.
			this.reloadModelList();
			this.loadSelectedModel();
			this.reloadMap();

			profileSource.symmetric = false;
			// Drag events from the rubber band reach onChange once it is attached to the map
			// widget.
			profileSource.addListener(this);
			modelComposite.getWidget().addEventHandler(profileSource);
			modelComposite.getWidget().updateDrag();

		} catch ( Exception e ) {
			ErrorLogger.logException(e);
		}
	}

	//--Component creation functions------------------------------------------------

	/**
	 * Create tabbed parameter panel.
	 */
	protected JComponent createLeftPanel() {
		try {
			JTabbedPane tabPanel = new JTabbedPane();
			tabPanel.addTab("Model", this.createModelPanel());
			tabPanel.addTab("Update", this.createUpdatePanel());
			return tabPanel;
		} catch ( Exception e ) {
			ErrorLogger.logException(e);
		}
		return null;
	}

	/**
	 * Create empty widget.
	 */
	protected JComponent createEmptyPanel() {
		try {
			return new JTabbedPane();
		} catch ( Exception e ) {
			ErrorLogger.logException(e);
		}
		return null;
	}

	/**
	 * Create model panel.
	 */
	protected JComponent createModelPanel() {
		try {
			// Create linear layout widget.
			LinearLayoutWidget linearLayout = LinearLayoutWidget.create(0, null);

			// Create model selection panel.
			LinearLayoutWidget listPanel = linearLayout.addVerticalPanel(0, "Select model", 0);
			listPanel.addComponent(modelList, 10);
			// Selection changes in the list reach onChange through this broadcaster.
			modelList.getBroadcaster().addListener(this);
			reloadButton = listPanel.addButton("Reload list", this, 0);
			newModelButton = listPanel.addButton("New model", this, 0);

			for ( int index=1; index<=plotCount; index++ ) {
				String title = Integer.toString(index) + " plots visible";
				plotCountCombo.addItem(title);
			}

			// Index 2 is selected before the item listener is added, so this selection does not
			// call itemStateChanged while plotStack is still null.
			plotCountCombo.setSelectedIndex(2);
			plotCountCombo.addItemListener(this);
			linearLayout.addComponent(plotCountCombo,0);

			// Grid layout widget.
			GridLayoutWidget modelLayoutWidget = linearLayout.addGrid(0, "Model description", 0);
			int row = 0;

			// Assemble layout.
			modelLayoutWidget.addRow(row++, new JLabel("Number of layers"), layerCountLabel);
			modelLayoutWidget.addRow(row++, new JLabel("Number of elevation grid points, X"), elevationXLabel);
			modelLayoutWidget.addRow(row++, new JLabel("Number of elevation grid points, Y"), elevationYLabel);
			modelLayoutWidget.addRow(row++, new JLabel("Number of velocity grid points, X"), velocityXLabel);
			modelLayoutWidget.addRow(row++, new JLabel("Number of velocity grid points, Y"), velocityYLabel);
			modelLayoutWidget.addRow(row++, new JLabel("Total model memory (MB)"), memoryLabel);

			JLabel infoLabel = new JLabel("Left-click and drag to display profiles", JLabel.CENTER);
			infoLabel.setForeground(Color.blue);
			infoLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			linearLayout.addComponent(infoLabel, 0);

			modelComposite = new Java2D_SimpleComposite(true);
			modelComposite.setAxesVisible(false, false);
			linearLayout.addComponent(modelComposite, 10);

			return linearLayout;

		} catch ( Exception e ) {
			ErrorLogger.logException(e);
		}
		return null;
	}

	/**
	 * Create update panel.
	 */
	protected JComponent createUpdatePanel() {
		try {
			// Create linear layout widget.
			LinearLayoutWidget linearLayout = LinearLayoutWidget.create(0, null);

			// Create update button panel.
			LinearLayoutWidget listPanel = linearLayout.addVerticalPanel(0, "Update model", 0);
			updateButton = listPanel.addButton("Update", this, 0);
			staticsButton = listPanel.addButton("Statics", this, 0);

			// Grid layout widget.
			GridLayoutWidget optionsGridWidget = linearLayout.addGrid(0, "Update options", 0);
			int row = 0;

			return linearLayout;

		} catch ( Exception e ) {
			ErrorLogger.logException(e);
		}
		return null;
	}

	//--Map functions---------------------------------------------------------------

	/**
	 * Create visualization of model.
	 */
	protected void reloadMap() {
		try {
			System.out.println("reloadMap()");

			Java2D_Widget widget = this.modelComposite.getWidget();
			this.modelComposite.setColorLabel("");

			// Clears everything first, so each call rebuilds the map from scratch: shot and
			// receiver points, then profiles.
			widget.clearElements();

			PointLayer shotLayer = SurveyTools.createPointLayer("Shot");
			shotLayer.markerShape = MarkerShape.FilledSquare;
			widget.addElement(shotLayer,-9999);

			PointLayer receiverLayer = SurveyTools.createPointLayer("Receiver");
			receiverLayer.markerShape = MarkerShape.FilledSquare;
			widget.addElement(receiverLayer,-9999);

			// Adds only the profiles of visible charts (indices 0 through the combo's selected
			// index) under the line-layer ID of
			// DelayTimeModelProfileWidget.InterpolatedProfileLayer.
			for ( int index=0; index<=plotCountCombo.getSelectedIndex(); index++ ) {
				widget.addElement(plotStack.profiles.get(index), DelayTimeModelProfileWidget.InterpolatedProfileLayer.LINE_LAYER_ID);
			}
			widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			widget.resetView();

		} catch ( Exception e ) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Refresh list of models in comboString.
	 */
	protected void reloadModelList() {
		try {
			// loadingModels stays true while the items are replaced, so onChange does not load a
			// model for this change.
			loadingModels = true;
			ArrayList<String> models = FileUtils.listFiles(RefractionProject.getInstance().getModelRootPath(), false);
			ArrayList<String> filteredModels = new ArrayList<String>();
			for ( String model : models ) {
				// Entries named ShotRecStacks, in any letter case, are kept out of the list.
				if ( !model.equalsIgnoreCase("ShotRecStacks")) filteredModels.add(model);
			}
			modelList.setItems(filteredModels);
			loadingModels = false;
		} catch ( Exception e ) {
			ErrorLogger.logException(e);
		}
	}

	//--Plot functions--------------------------------------------------------------

	/**
	 * Update the displayed profile.
	 */
	protected void updatePlot() {
		try {
			while ( currentPlot < 0 ) currentPlot++;
			if ( currentPlot > plotCountCombo.getSelectedIndex() ) currentPlot = 0;
			// The profile runs from the rubber band's start point to its current point, both in
			// world coordinates.
			plotStack.profiles.get(currentPlot).computeProfile(profileSource.startWorldX, profileSource.startWorldY, profileSource.currentWorldX, profileSource.currentWorldY);
			plotStack.composites.get(currentPlot).getWidget().resetView();
			// Rebuilding the map shows the new profile's line on it.
			this.reloadMap();
			currentPlot ++;
		} catch ( Exception e ) {
			ErrorLogger.logException(e);
		}
	}

	//--Action functions------------------------------------------------------------

	/**
	 * Create a new model.
	 */
	public void createNewModel() {
		try {
			// The model dialog opens only after the count dialog is confirmed; it is created once
			// and reused on later calls.
			RefractorCountDialog countDialog = new RefractorCountDialog();
			countDialog.showDialog();

			if ( countDialog.confirmed ) {
				if ( createModelDialog == null ) createModelDialog = new CreateGliModelDialog();
				createModelDialog.showDialog();
			}
			if ( createModelDialog != null && createModelDialog.modelAccepted ) {
				this.reloadModelList();

				// Set current model in list.
				GliModel model = RefractionProject.getInstance().getCurrentModel();
				if ( model != null ) {
					// The selection is made with loadingModels set, so onChange does not reload
					// the model the project already holds as current.
					this.loadingModels = true;
					modelList.selectItem(model.getModelName());
					this.loadingModels = false;
				}
				this.onModelChanged();
			}
		} catch ( Exception e ) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Called after the current model changes.
	 */
	public void onModelChanged() {

	}

	/**
	 * Load the selected model.
	 */
	public void loadSelectedModel() {
		try {
			String selectedModel = modelList.getSelectedString();
			// A null or empty selection leaves the current model unchanged.
			if (selectedModel == null) return;
			if (selectedModel.length() < 1) return;
			// A fresh GliModel is loaded by the selected name and becomes the project's current
			// model.
			GliModel model = new GliModel();
			model.load(selectedModel);
			RefractionProject.getInstance().setCurrentModel(model);
			this.onModelChanged();
		} catch ( Exception e ) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * ActionListener function to detect button presses.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The current model is read once and each button is checked in turn; Update and
			// Statics only print a message when no model is current.
			GliModel model = RefractionProject.getInstance().getCurrentModel();

			if ( e.getSource() == newModelButton ) {
				this.createNewModel();
			}

			if ( e.getSource() == updateButton ) {
				if ( model == null ) {
					System.out.println("No model selected.");
				} else {
					System.out.println("Updating model.");
					model.computeModel();
				}
			}

			if ( e.getSource() == staticsButton ) {
				if ( model == null ) {
					System.out.println("No model selected.");
				} else {
					System.out.println("Computing statics.");
					model.computeStatics();
				}
			}

			if ( e.getSource() == reloadButton ) {
				this.reloadModelList();
			}

		} catch ( Exception err ) {
			ErrorLogger.logException(err);
		}
	}

	/**
	 * State change listener function.
	 */
	public void onChange(Object source, Object value) {
		try {
			if ( source == profileSource) {
				// Events during a drag, or from a short drag, are ignored, so a profile is
				// computed once per finished drag.
				if (profileSource.dragging) return;
				if (profileSource.shortDrag) return;
				this.updatePlot();
			}
			if ( source != this.modelList ) return;
			// List changes load the selected model unless loadingModels marks them as made by the
			// code.
			if ( !loadingModels ) this.loadSelectedModel();
		} catch ( Exception e ) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * ItemListener function to detect changes in comboBoxes.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			if ( e.getSource() == plotCountCombo ) {
				// Filling restarts at chart 0, the stack is laid out again, and the map is rebuilt
				// so only the visible profiles appear on it.
				currentPlot = 0;
				plotStack.setVisiblePlots(plotCountCombo.getSelectedIndex() + 1);
				this.reloadMap();
			}
		} catch ( Exception err ) {
			ErrorLogger.logException(err);
		}
	}

	/**
	 * Broadcast listener function.
	 */
	public void onBroadcast(Broadcaster.BroadcastEvent event, Object source, Object parameters) {
		try {
			if ( event == Broadcaster.BroadcastEvent.GliModelChanged ) {
				// On GliModelChanged the list is reloaded and the current model's name is selected
				// in it.
				this.reloadModelList();
				GliModel model = RefractionProject.getInstance().getCurrentModel();
				if ( model != null ) modelList.setSelectedItem(model.getModelName());
			}
		} catch ( Exception err ) {
			ErrorLogger.logException(err);
		}
	}

	/**
	 * Unused PopupMenuItemListener function.
	 */
	@Override
	public void onItemSelected(PopupMenuButton source, String value) {

	}
}
