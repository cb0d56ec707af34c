/*
 * Lets the user pick a location on a survey basemap, loads the gather at that location, runs it
 * through an editable processing sequence and hands the result to a semblance widget. The
 * velocity-field version named by versionName comes from the version selector. The left pane is a
 * card widget with basemap, sequence and display-option cards, and the right pane is the semblance
 * widget. Basemap clicks reach applyPicks through the pick handler, which fills stackEnsemble from
 * the nearest sparse gather or from a CMP or inline/crossline gather and then calls
 * computeSemblance. Sweep parameters come from text fields and are saved with the display options
 * to an XML file under the project's GUI options path. Construction order matters: the sequence
 * panel creates the version selector and display options that the semblance widget and the
 * settings loader use afterwards.
 */
package com.BrasaLin.Windows.Stack;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.gathers.SparseGatherSet;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AGC;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.Geometry.PointSeries;
import com.BrasaLin.Windows.Java2D.ViewTransform.LayerType;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.SettingsBinder;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.grid2.GridDefinition2;
import com.BrasaLin.grid3.SemblanceGrid;
import com.BrasaLin.grid3.VelocityField;
import com.BrasaLin.grid3.VelocityVersions;
import com.BrasaLin.graphics.ToolbarIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class StackingVelocityPickerWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, WidgetDescriptor, VelocityVersions.VersionListener, ActionListener, ItemListener
{
	@Override
	public String getClassName() { return StackingVelocityPickerWidget.class.getName(); }
	@Override
	public String getTitle() { return "Stack velocity"; }
	@Override
	public String getMenuTitle() { return "Stack velocity"; }
	@Override
	public boolean isClosable() { return true; }

	/**
	 * Card container for the basemap, sequence and display-option panels; createSequencePanel
	 * fills it and it becomes the left pane.
	 */
	protected BitmapCardWidget basemapCard = new BitmapCardWidget();	
	protected Sequence_MainWidget sequenceWidget;
	protected JButton applyButton;
	protected Java2D_EnsembleDisplayOptionsWidget displayOptions;
	
	/**
	 * Processing sequence taken from the sequence widget. computeSemblance runs each gather
	 * through it, and its change notices turn the apply button red in onChange.
	 */
	protected EnsembleSource ensemble;
	
	public EnsembleSource getEnsemble() { return ensemble; }
	
	protected JCheckBox showRawCheckBox;
	protected JCheckBox showNmoCheckBox;
	
	protected ParamFile settings = new ParamFile();
	protected String settingsPath;
	protected SettingsBinder settingsBinder = new SettingsBinder();
	
	protected GridLayoutWidget optionsWidget;
	/**
	 * These initial texts are not the binder fallbacks: the constructor binds each field to a key
	 * of the "Semblance" settings section with its own default, for example "3000" for the minimum
	 * velocity.
	 */
	protected JTextField velocityMinField = new JTextField("7000");
	protected JTextField velocityMaxField = new JTextField("15000");
	protected JTextField velocityCountField = new JTextField("120");
	protected JTextField timeMinField = new JTextField("0");
	protected JTextField timeMaxField = new JTextField("1100");
	protected JTextField sampleIntervalField = new JTextField("4");
	protected JTextField minOffsetField = new JTextField("1200");
	protected JTextField maxOffsetField = new JTextField("7000");
	protected JTextField mutePercentField = new JTextField("25");
	/**
	 * Its state is copied into the sweep's ready flag each time the parameters are applied.
	 */
	protected JCheckBox waveletShapingCheckBox = new JCheckBox("Additional wavelet shaping");
	
	protected SemblanceWidget semblanceWidget;
	protected Java2D_SimpleComposite overlayComposite = new Java2D_SimpleComposite(false); 
	protected JButton removeAllButton;
	protected JButton reloadButton;
	
	/**
	 * Index 0 means one bin. Index b from 1 to 3 means 2b+1 bins along the line, or a (2b+1) x
	 * (2b+1) patch in 3D projects, and computeStack passes the index itself to the loader.
	 */
	protected JComboBox<String> binsCombo = new JComboBox<String>();
	protected JCheckBox sparseGathersCheckBox = new JCheckBox("Use Sparse CMP gathers (if available)");
	
	protected JButton importButton;
	
	protected VelocityVersionSelectionWidget versionSelector;
	
	protected Java2D_AxisLocker timeAxisLocker;
	protected Java2D_AxisLocker traceAxisLocker;
	
	/**
	 * Gather loaded at the picked location. computeSemblance processes a copy of it, so pressing
	 * Apply again reruns the sequence on the same loaded input.
	 */
	protected DataSet stackEnsemble = new DataSet();
	protected DataSet sourceEnsemble = new DataSet();
	
	/**
	 * Output of the sequence for the current gather; the semblance widget receives it through
	 * setGather.
	 */
	protected DataSet semblanceResult;
	
	/**
	 * Version name used by every velocity-model lookup. It is set from the selector when the
	 * basemap panel is built and again whenever the selector reports a change.
	 */
	protected String versionName;
	protected VelocityVersions velocityManager;
	
	/**
	 * Reports left-button clicks on the basemap; applyPicks reads its world coordinates for sparse
	 * gathers and its mouse coordinates otherwise.
	 */
	protected ClickConsumer pickHandler = new ClickConsumer(MouseEvent.BUTTON1);
	/**
	 * Tracks the cursor and key presses on the basemap; onChange reacts to the "r" key.
	 */
	protected CursorTrackHandler mouseHandler = new CursorTrackHandler();
		
	public StackingVelocityPickerWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try {
			RefractionProject project = RefractionProject.getInstance();
			
			// Registering here makes versionChanged run for manager events, though that method
			// does nothing.
			velocityManager = RefractionProject.getInstance().getVelocityVersions();
			velocityManager.addListener(this);
			
			// Must run before createSemblanceWidget, because it creates versionSelector and
			// displayOptions, which the semblance widget reads.
			setLeftComponent(createSequencePanel());
			setRightComponent(createSemblanceWidget());
			settingsPath = project.getGuiOptionsPath() + "/VelocityPicker.xml";
			// Settings are loaded only after both panes exist, because displayOptions.loadSettings
			// below needs the widget that the sequence panel created.
			settings.load(settingsPath);
			
			settingsBinder.addTextBinding("m_velMinText", velocityMinField, "3000");
			settingsBinder.addTextBinding("m_velMaxText",velocityMaxField, "19000");
			settingsBinder.addTextBinding("m_velCountText",velocityCountField, "100");
			settingsBinder.addTextBinding("m_timeMinText",timeMinField, "0");
			settingsBinder.addTextBinding("m_timeMaxText",timeMaxField, "2000");
			settingsBinder.addTextBinding("m_timeDigiText",sampleIntervalField, "6");
			settingsBinder.addTextBinding("m_minOffText",minOffsetField, "300");
			settingsBinder.addTextBinding("m_maxOffText",maxOffsetField, "12000");
			settingsBinder.addTextBinding("m_muteText",mutePercentField, "25");
			// The bindings above take effect against this section of the loaded file.
			settingsBinder.setModel(settings.getSection("Semblance"));
			displayOptions.loadSettings(settings);
			
			Broadcaster.getInstance().addListener(this);
			
			// The first basemap draw needs versionName and velocityManager, which are set above.
			refreshBasemap();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/**
	 * Pulls the field texts into the settings model, lets the display options store theirs, then
	 * writes the XML file. applyVelocityParameters calls it on every apply, so every parameter
	 * change is persisted.
	 */
	public void saveSettings()
	{
		try {
			settingsBinder.saveAll();
			displayOptions.saveSettings();
			settings.save(settingsPath);
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	@Override
	public void versionChanged(String sender, VelocityVersions.VersionChange change) {  }
	
	
	/**
	 * Reads the selected version and the display options, so both must already exist. It returns
	 * null if anything throws, leaving the right pane empty.
	 */
	protected JComponent createSemblanceWidget()
	{
		try {
			semblanceWidget = new SemblanceWidget(this);
			
			semblanceWidget.setDataKey(versionSelector.getSelectedVersion());
			System.out.println("m_velVersionWidget.getSelectedVersion() = " + versionSelector.getSelectedVersion());
			semblanceWidget.setEnsembleOptions(displayOptions);
			return semblanceWidget;
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
		
		return null;
	}
	
	protected JComponent createVelocityOptionsPanel()
	{
		try {
			int row = 0;
			GridLayoutWidget widget = new GridLayoutWidget(0, "Velocity function options");

			widget.addRow(row++, new JLabel("Minimum velocity"), velocityMinField);
			widget.addRow(row++, new JLabel("Maximum velocity"), velocityMaxField);
			widget.addRow(row++, new JLabel("Velocity count"), velocityCountField);
			widget.addRow(row++, new JLabel("Minimum time"), timeMinField);
			widget.addRow(row++, new JLabel("Maximum time"), timeMaxField);
			widget.addRow(row++, new JLabel("Sample interval"), sampleIntervalField);
			widget.addRow(row++, new JLabel("Stretch mute percent"), mutePercentField);
			widget.addRow(row++, new JLabel("Minimum offset"), minOffsetField);
			widget.addRow(row++, new JLabel("Maximum offset"), maxOffsetField);
			
			// Pressing Enter in any of these text fields fires an action event. actionPerformed
			// then re-applies every parameter and recomputes the semblance on the current gather.
			waveletShapingCheckBox.addActionListener(this);
			velocityMinField.addActionListener(this);
			velocityMaxField.addActionListener(this);
			velocityCountField.addActionListener(this);
			timeMinField.addActionListener(this);
			timeMaxField.addActionListener(this);
			sampleIntervalField.addActionListener(this);
			minOffsetField.addActionListener(this);
			maxOffsetField.addActionListener(this);
			mutePercentField.addActionListener(this);
			
			return widget;
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
		
		return null;
	}
	
	
	protected JComponent createBasemapPanel()
	{
		try {
			LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			
			// The selector reports selection changes to this widget's onChange.
			versionSelector = new VelocityVersionSelectionWidget(this);
			widget.addComponent(versionSelector, 0);
			
			// versionName is read here so that it is set before the constructor's first
			// refreshBasemap uses it.
			versionName = versionSelector.getSelectedVersion();
			widget.addComponent(createVelocityOptionsPanel(), 0);
			
			importButton = widget.addButton("Import Velocity from Echos ASCII file", this, 0);
			
			widget.addComponent(sparseGathersCheckBox, 0);
			sparseGathersCheckBox.addActionListener(this);
			
			LinearLayoutWidget binsRow = widget.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, "Number of bins", 0);
			binsCombo.addItem("1 bin");
			// Spatial projects stack square bin patches, others stack bins along the line
			if(RefractionProject.getInstance().is3D()) {
				for(int b = 1; b <= 3; b++) {
					// b = 1, 2, 3 gives sizes 3, 5, 7, so the items read "3 x 3 bins" through "7 x
					// 7 bins".
					int size = 2 * b + 1;
					String item = String.format("%d x %d bins", size, size);
					binsCombo.addItem(item);
				}
			}
			else {
				for(int b = 1; b <= 3; b++) {
					// Produces "3 bins", "5 bins" and "7 bins".
					String item = String.format("%d bins", 2 * b + 1);
					binsCombo.addItem(item);
				}
			}
			
			binsCombo.setSelectedIndex(0);
			
			binsRow.addComponent(binsCombo, 10);
			
			widget.addComponent(new JLabel("<HTML>Left-click to add or select a location. Press \"r\" to remove nearest location</HTML>"), 0);

			overlayComposite.setAxesVisible(false, false);
			overlayComposite.setColorWidgetVisible(false);
			widget.addComponent(overlayComposite, 10);
			
			// Both handlers report to onChange; refreshBasemap attaches them to the basemap view
			// each time it rebuilds.
			pickHandler.addListener(this);
			mouseHandler.addListener(this);
			
			LinearLayoutWidget buttonRow = widget.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);
			removeAllButton = buttonRow.addButton("Remove all", this, 0);
			reloadButton = buttonRow.addButton("Reload plot", this, 0);
			
			buttonRow.addSpacing(10);
		
			LayoutHelper.applyLayout(widget, -2, null, true);

			return widget;
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
		
		return null;
	}
	
	protected JComponent createDisplayOptionsPanel()
	{
		try {
			LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			
			showRawCheckBox = new JCheckBox("Show ensemble without NMO applied");
			showNmoCheckBox = new JCheckBox("Show ensemble with NMO applied");
			
			// Raw starts shown and NMO hidden. actionPerformed passes the raw box state to the
			// semblance widget's offset visibility and the NMO box state to its time visibility.
			showRawCheckBox.setSelected(true);
			showNmoCheckBox.setSelected(false);

			showRawCheckBox.addActionListener(this);
			showNmoCheckBox.addActionListener(this);
			
			widget.addComponent(showRawCheckBox, 0);
			widget.addComponent(showNmoCheckBox, 0);
			
			widget.addSpacing(20);

			displayOptions = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
			widget.addComponent(displayOptions, 0);
			widget.addSpacing(10);
			
			
			return widget;
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
		return null;
	}
	
	protected JComponent createSequencePanel()
	{
		try {
			// The sequence is kept in its own file beside the picker's settings file.
			String path = RefractionProject.getInstance().getGuiOptionsPath() + "/Stack_Vel.SequenceXML"; 
			LinearLayoutWidget widget = LinearLayoutWidget.create(3, null);
			
			applyButton = widget.addButton("Apply processing sequence", this , 0);
			sequenceWidget = new Sequence_MainWidget("Stack_Vel", EnsembleSource.RunMode.Interactive);
		
			sequenceWidget.loadSequence(path);
			widget.addComponent(sequenceWidget, 10);
			
			// Listening to the sequence lets onChange turn the apply button red whenever the
			// sequence reports a change.
			ensemble = sequenceWidget.getSequence();
			ensemble.addListener(this);
			
			// An empty sequence gets default amplitude corrections
			if(ensemble.getWorkerCount() < 1) {				
				ensemble.addWorker(new EnsembleWorker_AGC());
				ensemble.addWorker(new EnsembleWorker_RMS());
			}
			
			// Building the basemap card creates versionSelector, and building the display card
			// creates displayOptions; the constructor relies on both afterwards.
			basemapCard.addCard(ToolbarIcon.Basemap, createBasemapPanel() , "Basemap");
			basemapCard.addCard(ToolbarIcon.Sequence, widget , "Ensemble processing sequence");
			basemapCard.addCard(ToolbarIcon.Wiggle, createDisplayOptionsPanel() , "Display options");
			basemapCard.setPreferredSize(new Dimension(300, 500));
			LayoutHelper.adjustFont(applyButton, 2);
			return basemapCard;
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
		return null;
	}

	/**
	 * Parses each text field with NumberParser and writes the values into the semblance widget's
	 * sweep settings, then saves settings. For each maximum field the third argument is the parsed
	 * minimum plus 100; for example, a minimum velocity of 7000 passes 7100.
	 */
	protected void applyVelocityParameters()
	{
		try {
			SemblanceGrid sweep = semblanceWidget.getSweepSettings();
			sweep.ready = waveletShapingCheckBox.isSelected();
			
			double minOffset = NumberParser.parseDouble(minOffsetField, 0.0, 0.0, 25000.0);
			double maxOffset = NumberParser.parseDouble(maxOffsetField, 0.0, minOffset + 100, 30000.0);
			sweep.setOffsetRange(minOffset, maxOffset);
			// The offset range goes to both the sweep and the widget itself.
			semblanceWidget.setOffsetRange(minOffset, maxOffset);
			
			double minVel = NumberParser.parseDouble(velocityMinField, 1000.0f, 10.0f, 25000.0f);
			double maxVel = NumberParser.parseDouble(velocityMaxField, 7000.0f, minVel + 100, 30000.0f);
			int velCount = NumberParser.parseInt(velocityCountField, 50, 20, 200);			
			sweep.setVelocityRange(minVel, maxVel);
			sweep.setVelocityCount(velCount);

			double minTime = NumberParser.parseDouble(timeMinField, 100.0f, 0.0f, 3000.0f);
			double maxTime = NumberParser.parseDouble(timeMaxField, 2000.0f, minTime + 100, 100000.0f);
			double deltaTime = NumberParser.parseDouble(sampleIntervalField, 8.0f, 1.0f, 32.0f);
			
			sweep.setTimeRange(minTime, maxTime);
			sweep.setTimeStep(deltaTime);
			// The stretch-mute percent field feeds the sweep's smoothing setting.
			sweep.setSmoothing(NumberParser.parseDouble(mutePercentField, 25.0f, 5.0f, 200.f));
			
			saveSettings();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	// True when the basemap shows the sparse CMP gather locations
	protected boolean sparseGathersLoaded = false;

	/**
	 * Rebuilds the basemap from scratch. It adds shot and receiver layers, then sparse-gather
	 * points if requested, then the current version's velocity field, and finally reattaches the
	 * pick and cursor handlers.
	 */
	protected void refreshBasemap()
	{
		try {

			RefractionProject project = RefractionProject.getInstance();
			Java2D_Widget comp = overlayComposite.getWidget();
			comp.clearElements();
			comp.clearEventHandlers();

            comp.addElement(SurveyTools.createPointLayer("Shot"), -9999);
            comp.addElement(SurveyTools.createPointLayer("Receiver"), -9999);
            
            VelocityField velocityField = velocityManager.getModel(versionName);
            // Reset before the check, so applyPicks takes the sparse path only when points were
            // actually added. An empty sparse set leaves it false, and clicks then select
            // velocity-field locations.
            sparseGathersLoaded = false;
            if(sparseGathersCheckBox.isSelected()) {
	            SparseGatherSet data = RefractionProject.getInstance().getSparseGathers();
	            if(data.size() > 0) {
	            	PointSeries series = new PointSeries(data);
	            	comp.addElement(series, -9999);
	            	sparseGathersLoaded = true;
	            }
            }
            comp.addElement(velocityField, -9999);
            comp.getTransform().setLayerType(LayerType.Basemap);
            comp.resetView();
            // Handlers are cleared again after resetView and updateDrag, so the view ends this
            // refresh with just the two handlers added next.
            comp.clearEventHandlers();
            comp.updateDrag();
            comp.addEventHandler(pickHandler);
            comp.addEventHandler(mouseHandler);
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	public void onBroadcast(Broadcaster.BroadcastEvent event, Object publisher, Object argument)
	{
		try {
				int a = 0;
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}	
	
	protected Database getGeometryDatabase()
	{
		try {
			return RefractionProject.getInstance().getGeometryDatabase();	
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
		return null;
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
	}
	
	protected void importVelocityFile()
	{
		try {
			String path = FileDialogs.chooseFile();
			// A path shorter than three characters ends the import with no change.
			if(path.length() < 3) return;
			VelocityField model = velocityManager.getModel(versionName);
			// The text is loaded into the current version's model, which is then saved, and the
			// basemap is redrawn to show it.
			model.loadText(path);
			velocityManager.saveModel(versionName);
			refreshBasemap();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}		
	
	@Override
	public void actionPerformed(ActionEvent event) 
	{
		try {
			if(event.getSource() == importButton) {
				importVelocityFile();
				return;
			}
			
			if(event.getSource() == sparseGathersCheckBox) {
				refreshBasemap();
				return;
			}
			
			// This branch does not return, so the checks below also run, though none matches the
			// apply button.
			if(event.getSource() == applyButton) {
				// Black marks the sequence as applied; onChange turns the button red when the
				// sequence changes.
				applyButton.setForeground(Color.BLACK);
				computeSemblance(false);
			}				
			
			if(event.getSource() == showRawCheckBox) {
				semblanceWidget.setOffsetVisible(showRawCheckBox.isSelected());
				return;
			}
			
			if(event.getSource() == showNmoCheckBox) {
				semblanceWidget.setTimeVisible(showNmoCheckBox.isSelected());
				return;
			}
			
			if(event.getSource() == velocityMinField || 
				event.getSource() == velocityMaxField || 
				event.getSource() == velocityCountField || 
				event.getSource() == timeMinField || 
				event.getSource() == timeMaxField ||
				event.getSource() == minOffsetField ||
				event.getSource() == maxOffsetField ||
				event.getSource() == sampleIntervalField ||
				event.getSource() == mutePercentField
			) {
				// Enter in any one field re-parses all fields, not just the edited one, before the
				// semblance widget reloads and redraws.
				applyVelocityParameters();
				semblanceWidget.reload();
				semblanceWidget.resetDisplays();
				semblanceWidget.updatePlots();
				return;
			}
			
			if(event.getSource() == waveletShapingCheckBox) {
			}
			
			if(event.getSource() == reloadButton) {
				refreshBasemap();
			}			
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/**
	 * Runs for each left click the pick handler reports.
	 */
	public void applyPicks()
	{
		try {
			VelocityField model = velocityManager.getModel(versionName);

			// With sparse gathers shown, the nearest stored gather to the click's world position
			// is loaded, corrected, given headers and prepared. The model then selects the
			// location nearest that gather's position, mapped through the overlay's mapX and mapY.
			if(sparseGathersLoaded) {
				RefractionProject project = RefractionProject.getInstance();
				SparseGatherSet data = project.getSparseGathers();
				data.loadNearest(pickHandler.worldX, pickHandler.worldY, stackEnsemble);
				project.getHybridVersionModel().applyCorrections(stackEnsemble, true, true, true, true);
				project.attachHeaders(stackEnsemble, true, true);				
				project.prepareEnsemble(stackEnsemble);
				model.selectNear(overlayComposite.mapX(data.selectedX), overlayComposite.mapY(data.selectedY));
				computeSemblance(true);
			}
			else if(model.selectNear(pickHandler.mouseX, pickHandler.mouseY)){
				computeStack();
			}
			
			Java2D_Widget comp = overlayComposite.getWidget();
			// The basemap is redrawn in every case, so the new selection shows.
			comp.resizeTransform();
			comp.repaint();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	protected void computeSemblance(boolean defaultStack)
	{
		try {
			// With a null gather the result is null and is passed on as such.
			if(stackEnsemble == null) semblanceResult = null;
			else {
				// The sequence works on the copy, so stackEnsemble keeps the unprocessed gather
				// for reruns.
				stackEnsemble.copyTo(sourceEnsemble);
				semblanceResult = ensemble.process(sourceEnsemble);
			}
			// Parameters are applied after processing and before reload, so the reload uses the
			// current field values.
			applyVelocityParameters();
			semblanceWidget.setGather(semblanceResult);
			
			long time0 = System.currentTimeMillis();
			semblanceWidget.reload();
			long dt = System.currentTimeMillis() - time0;
			System.out.println("semb comp time = " + dt + " for num traces " + semblanceResult.getTraceCount());
			
			semblanceWidget.resetDisplays();
			semblanceWidget.updatePlots();
			
			applyButton.setForeground(Color.BLACK);
			applyButton.repaint();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	public void computeStack()
	{
		try {
			clearPicks();
			VelocityField model = velocityManager.getModel(versionName);
			
			if(RefractionProject.getInstance().is3D())
			{
				Grid grid = RefractionProject.getInstance().getGrid();
				// The combo index, 0 to 3, goes directly to the loader as its bin argument.
				int bins = binsCombo.getSelectedIndex();
				// locate stores the selected location's inline and crossline indices in the grid
				// object, and the next load reads them from there.
				grid.locate(model.selected.locationX, model.selected.locationY);
				stackEnsemble.clear(false);
				RefractionProject.getInstance().loadInlineCrossline(stackEnsemble, grid.inlineIndex, grid.crosslineIndex, bins, true);	
				
			}
			else {
				GridDefinition2 grid = RefractionProject.getInstance().getGridDefinition();
				int bins = binsCombo.getSelectedIndex();
				// Maps the selected location to a cell index on the 2D grid definition, which
				// loadCdpGather takes.
				int i = grid.toCell(model.selected.locationX, model.selected.locationY);
				stackEnsemble.clear(false);
				RefractionProject.getInstance().loadCdpGather(stackEnsemble, i, bins, true);	
			}
			computeSemblance(true);
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}

	public void clearPicks()
	{
	}
	
	public void onChange(Object sender, Object parameter)
	{
		try {
			if(sender == semblanceWidget)
			{
			}
			
			// A version change drops the current gather and redraws the basemap with that
			// version's field.
			if(sender == versionSelector)
			{
				System.out.println("sender = m_velVersionWidget");
				versionName = versionSelector.getSelectedVersion();
				semblanceWidget.setDataKey(versionName);
				semblanceWidget.setGather((DataSet)null);
				refreshBasemap();
				return;
			}
			
			if(sender == mouseHandler) {
				// The "r" key removes the pick nearest to the cursor
				if(mouseHandler.keyCode != KeyEvent.VK_R) return;
				VelocityField model = velocityManager.getModel(versionName);
				// Removal uses the cursor position, and the version is saved immediately
				// afterwards.
				model.removeNearest(mouseHandler.mouseX, mouseHandler.mouseY);
				if(model.selected == null) clearPicks();
				velocityManager.saveVersion(versionName);
				overlayComposite.getWidget().repaint();
				return;
			}
			
			// The sequence changed since its last run, so the apply button is flagged red until
			// Apply is pressed.
			if(sender == ensemble) {
				applyButton.setForeground(Color.RED);
				return;
			}
			
			// The only sender left to handle is the pick handler; any other sender is ignored.
			if(sender != pickHandler) return;
			applyPicks();
		}		
		catch(Exception ex) { ErrorLogger.log(ex); }			
	}
}
