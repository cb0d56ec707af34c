package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.ApplicationFrames.Numbered;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.ViewTransform.LayerType;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

//======================================================================================================================
/** Main window for the outlier measurement module. **/
//======================================================================================================================
public class OutlierMeasurementWidget extends JSplitPane 
implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, Numbered, WidgetDescriptor, ActionListener, ItemListener 
{
	// The receiver and shot data
	protected DataTable shotData = null;
	protected PointLayer shotLayer = null;

	protected DataTable receiverData = null;
	protected PointLayer receiverLayer = null;

	protected Grid3D grid;
	
	protected JButton reloadVersionsButton;
	protected ComboStringListWrapper nameCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper versionCombo = new ComboStringListWrapper();

	protected JButton reloadColumnsButton;
	protected JTextField smoothRadiusField = new JTextField("500");
	protected JCheckBox useShotsCheckBox = new JCheckBox("Use shots to compute smoothed grid");
	protected JCheckBox useReceiversCheckBox = new JCheckBox("Use receivers to compute smoothed grid");
	protected JTextField minValueField = new JTextField("0");

	protected JButton performAnalysisButton;
	protected JCheckBox displaySourceCheckBox = new JCheckBox("Display source outliers");
	protected JCheckBox displayReceiverCheckBox = new JCheckBox("Display receiver outliers");
	protected JCheckBox saveCheckBox = new JCheckBox("Save outliers in database");
	protected JTextField columnNameField = new JTextField("");

	protected Java2D_SimpleComposite mapComposite = new Java2D_SimpleComposite(true);
	protected JLabel statusLabel = new JLabel(" ", SwingConstants.CENTER);
	
	//==================================================================================================================

	/** Identifies the current mouse mode **/
	protected enum MouseMode
	{
		/** Identify a source **/
		Shot("Select shot "),
		
		/** Identify a receiver **/
		Receiver("Select receiver");
		
		public final String Description;
		MouseMode(String description) { Description = description; }
	}
	
	protected JComboBox<String> mouseModeCombo = new JComboBox<String>();
	protected MouseMode mouseMode = MouseMode.Shot;
	protected ClickConsumer eventHandler;

	
	//==================================================================================================================
	// WidgetDescriptor functions
	@Override
	public String getClassName() { return "com.BrasaLin.Windows.JDBC.OutlierMeasurementWidget"; }
	@Override
	public boolean isClosable() { return false; }
	@Override
	public String getTitle() { return "Outliers"; }
	@Override
	public String getMenuTitle() { return "Outliers"; }    
	
	//==================================================================================================================
	//  Constructor
	public OutlierMeasurementWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try
		{
			// Create the main layout
			setRightComponent(createMapPanel());
			setLeftComponent(createControlPanel());
			
			// Create the event handler.
			eventHandler = new ClickConsumer(MouseEvent.BUTTON1);
			eventHandler.addListener(this);
			
			versionCombo.selectItem(RefractionProject.getInstance().getCurrentVersionName());
			loadVersions();
			// loadColumnNames reads the selected version, so it runs after the versions are
			// loaded.
			loadColumnNames();

			// Listen to survey changes. Do this last in the constructor.
			Broadcaster.getInstance().addListener(this);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	
	//==================================================================================================================
	// Numbered function
	
	protected int layoutMode = 1;
	@Override
	public int getNumber() { return layoutMode; }
	@Override
	public void setNumber(int number) { layoutMode = number; }
	
	//==================================================================================================================
	// Creates the map window.
	protected JComponent createMapPanel()
	{
		try
		{
			// Create the layout
			LinearLayoutWidget mapPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

			// Create some labels
			LayoutHelper.setFontStyle(statusLabel, 4);
			statusLabel.setForeground(Color.blue);
			
			mapPanel.addComponent(statusLabel, 0);
			mapPanel.addComponent(mapComposite, 10);
			
			mapComposite.setColors(Color.red, new Color(250, 250, 250), Color.blue);
			return mapPanel;
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}
	}
	
	//==================================================================================================================
	/** Creates the control panel. **/
	protected JComponent createControlPanel()
	{
		try
		{
			// Create the layout
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			
			// Add the button to reload the versions
			reloadVersionsButton = panel.addButton("Reload list of versions", this, 0);
			panel.addSpacing(20);

			reloadColumnsButton = new JButton("Reload list of columns");
			reloadColumnsButton.addActionListener(this);
			
			// Setup the combo boxes
			nameCombo.getBroadcaster().addListener(this);
			versionCombo.getBroadcaster().addListener(this);

			// Add the gui fields
			GridLayoutWidget gridPanel = panel.addGrid(3, null, 0);
			
			int row = 0;			
			gridPanel.addRow(row++, new JLabel("Version:"), versionCombo);
			gridPanel.addRow(row++, new JLabel("Name:"), nameCombo);
			gridPanel.addRow(row++, new JLabel(" "), reloadColumnsButton);

			gridPanel.addRow(row++, new JLabel("Smooth radius"), smoothRadiusField);
			gridPanel.addRow(row++, new JLabel("Minimum valid value"), minValueField);
			gridPanel.addCell(useShotsCheckBox, row++, 0, 0.0, 1.0, 1, 2);
			gridPanel.addCell(useReceiversCheckBox, row++, 0, 0.0, 1.0, 1, 2);
			useShotsCheckBox.setSelected(true);
			useReceiversCheckBox.setSelected(true);
			
			// Find outliers
			panel.addSpacing(20);
			LinearLayoutWidget outlierPanel = panel.addVerticalPanel(3, "Analysis", 0);
			performAnalysisButton = outlierPanel.addButton("Perform analysis", this, 0);
			outlierPanel.addComponent(saveCheckBox, 0);
			outlierPanel.addComponent(new JLabel("Name of database column:"), 0);
			outlierPanel.addComponent(columnNameField, 0);			
			saveCheckBox.setSelected(false);
			// The field starts disabled to match the unchecked save box. actionPerformed toggles
			// it when the box changes.
			columnNameField.setEnabled(false);
			saveCheckBox.addActionListener(this);			

			// Add the checkboxes
			panel.addSpacing(20);
			displaySourceCheckBox.setSelected(true);
			displayReceiverCheckBox.setSelected(true);
			
			panel.addComponent(displaySourceCheckBox, 0);
			panel.addComponent(displayReceiverCheckBox, 0);
			
			// Create the combo box
			LinearLayoutWidget p1 = panel.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, "Mouse mode", 0);
			for(MouseMode mode : MouseMode.values())
				mouseModeCombo.addItem(mode.Description);
			mouseModeCombo.addItemListener(this);
			// Index 0 matches the initial mouseMode of Shot.
			mouseModeCombo.setSelectedIndex(0);
			p1.addComponent(mouseModeCombo, 0);			
			
			// Add glue to the bottom
			panel.addSpacing(10);
			LayoutHelper.applyLayout(panel, -2, null, true);
			return panel;
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}
	}
	
	// =================================================================================================================
	// ModelListener functions
	@Override
	public void onBroadcast(Broadcaster.BroadcastEvent eventType, Object details1, Object details2) {	}
	
	// =================================================================================================================
	/** Loads the version names into the combo box. */
	protected void loadVersions()
	{
		try
		{
			ArrayList<String> versions = RefractionProject.getInstance().listVersions();
			versionCombo.setItems(versions);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	// =================================================================================================================
	/** Re-registers the mouse event handler with the map. */
	protected void refreshMap()
	{
		try
		{
			Java2D_Widget widget = mapComposite.getWidget();
			
			// Remove the event handlers and add ours back in
			widget.clearEventHandlers();
			widget.updateDrag();
			
			// Handlers are cleared first, so repeated analyses leave eventHandler registered only
			// once.
			widget.addEventHandler(eventHandler);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	//==================================================================================================================
	/** Adds the values (from the column with the specified name) to the grid **/
	protected void addValuesToGrid(DataTable data, Grid3D destGrid,  String fieldName)
	{
		try
		{
			// The table must hold Easting, Northing and fieldName, which queryOutliers provides.
			// Each row adds one sample of weight 1, with its value narrowed to float.
			int ieasting = data.getColumnIndex("Easting");
			int inorthing = data.getColumnIndex("Northing");
			int j = data.getColumnIndex(fieldName);

			// Use all of the samples
			for(int i = 0; i < data.getRowCount(); ++i)
			{
				double x = data.getDouble(i, ieasting);
				double y = data.getDouble(i, inorthing);
				float v = (float)data.getDouble(i, j);

				destGrid.addSample(x,  y,  v,  1.0f);
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	//==================================================================================================================
	/** Subtracts the grid from the data and saves it in the column with the specified name. **/
	protected void subtractGridValues(DataTable data, Grid3D sourceGrid, String columnName)
	{
		try
		{
			// This reads and writes the same column, so calling it twice on one table subtracts
			// the grid twice.
			int ieasting = data.getColumnIndex("Easting");
			int inorthing = data.getColumnIndex("Northing");
			int j = data.getColumnIndex(columnName);

			// Use all of the samples
			for(int i = 0; i < data.getRowCount(); ++i)
			{
				double x = data.getDouble(i, ieasting);
				double y = data.getDouble(i, inorthing);
				
				double v = data.getDouble(i, j);
				double newV = v - sourceGrid.sampleAt(x,  y);

				data.setDouble(i,  j,  newV);
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	//==================================================================================================================
	/** Performs the outlier analysis. */
	protected void performAnalysis()
	{
		try
		{
			// Build a layout
			Java2D_Widget widget = mapComposite.getWidget();
			widget.clearElements();
		
			widget.getTransform().setLayerType(LayerType.Basemap);
			widget.resetView();

			// Validate that we have at least one survey to use
			boolean surveyOK = useShotsCheckBox.isSelected() || useReceiversCheckBox.isSelected();
			// The map was already cleared above, so this return leaves it empty. shotData and
			// receiverData keep the tables from the previous run.
			if (!surveyOK) {
				widget.resetView();
				return;
			}
	
			// Determine where we store our outliers
			boolean saveOutliers = saveCheckBox.isSelected();			
			String columnName = columnNameField.getText();
			
			// Saving stays off unless validation leaves a non-empty name. The field is rewritten
			// with the validated form, so it shows the name actually used.
			if (saveOutliers) {
				saveOutliers = false;
				columnName = SurveyTools.validateColumnName(columnName, true, true);
				if (columnName.length() >= 1) {
					columnNameField.setText(columnName);
					saveOutliers = true;
				}
			}			
			
			// Rows whose value is not above this are left out of the grid, the residuals and the
			// displayed layers alike.
			double minValue = NumberParser.parseDouble(minValueField, 0.0, -99999999.0, 100000000.0);
			
			// Create the tables and layers
			String valueColumn = nameCombo.getSelectedString();
			String version = versionCombo.getSelectedString();
			Database db = RefractionProject.getInstance().getDatabase(version);
			
			shotData = queryOutliers(db, "Shot", valueColumn, minValue);
			receiverData = queryOutliers(db, "Receiver", valueColumn, minValue);
	
			// Determine the node spacing
			double nodeSpacing = 500.0;
			// The radius is read with 500 as the fallback and 20 to 10000 as the bounds passed.
			nodeSpacing = NumberParser.parseDouble(smoothRadiusField, nodeSpacing, 20.0, 10000.0);			
			nodeSpacing /= 5.0;	// Grid at a finer spacing than the smooth radius
			
			// Create the grid			
			double m = 5.0;
			if (RefractionProject.getInstance().isLargeScale()) {
				m = 25.0;
			}
			
			// The spacing is never finer than m. For example, a radius of 500 gives 100, while a
			// radius of 20 gives 4, which is raised to 5, or to 25 when the project requires a
			// coarse grid.
			nodeSpacing = Math.max(m,  nodeSpacing);		
			
			Grid surveyGrid = new Grid();
			surveyGrid.setCellSize(nodeSpacing, nodeSpacing);

			RefractionProject survey = RefractionProject.getInstance();
			SurveyTools.addPointsToGrid(surveyGrid, 0.0, survey.getShotTable(), survey.getReceiverTable());
			
			// Add a little padding around the edge
			SurveyTools.addAllPointsToGrid(surveyGrid, 2.0 * nodeSpacing);
	
			// Create the grid
			Grid3D grid = new Grid3D(surveyGrid);
			grid.initialize(0);
	
			// The receiver and shot values are copied into a single grid.
			if (useShotsCheckBox.isSelected())
				addValuesToGrid(shotData, grid, valueColumn);

			if (useReceiversCheckBox.isSelected())
				addValuesToGrid(receiverData, grid, valueColumn);

			// Compute the grid and smooth the data several times.
			grid.computeGridFromSamples(1, false);	
			grid.smooth(3);			

			// Subtract the smooth data from the original data.
			subtractGridValues(shotData, grid, valueColumn);
			subtractGridValues(receiverData, grid, valueColumn);			
	
			// Save the outliers if requested
			if (saveOutliers)
				saveOutlierColumn(db, valueColumn, columnName);
			
			// Show the shot and receiver outliers
			shotLayer = createLayer(shotData, valueColumn);	
			receiverLayer = createLayer(receiverData, valueColumn);

			// Both layers are built even when hidden, so shotData and receiverData remain
			// available for mouse selection.
			if (displaySourceCheckBox.isSelected())
				widget.addElement(shotLayer, -9999);

			if (displayReceiverCheckBox.isSelected())
				widget.addElement(receiverLayer, -9999);
				
			widget.getTransform().setLayerType(LayerType.Basemap);
			widget.resetView();
			refreshMap();

			// Attempt to reclaim as much memory as we can
			grid = null;
			surveyGrid = null;
			
			System.gc();
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	//==================================================================================================================
	/** Saves the outliers to the database and memory-resident tables. */
	protected void saveOutlierColumn(Database db, String oldColumnName, String newColumnName)
	{
		try
		{   
			// Add the new column to the memory-resident tables and the database
			RefractionProject.getInstance().getShotTable().addColumn(newColumnName, DataType.Double);
			shotData.addColumn(newColumnName, DataType.Double);
			db.addColumn("Shot", newColumnName, DataType.Double);
			
			RefractionProject.getInstance().getReceiverTable().addColumn(newColumnName, DataType.Double);
			receiverData.addColumn(newColumnName, DataType.Double);
			db.addColumn("Receiver", newColumnName, DataType.Double);		
			
			// Fill the new column with dummy values, then copy the outliers into the queried tables
			db.execute(String.format("UPDATE SHOT SET %s = -9999999", newColumnName));
			db.execute(String.format("UPDATE RECEIVER SET %s = -9999999", newColumnName));
			
			receiverData.copyColumn(oldColumnName, newColumnName);
			shotData.copyColumn(oldColumnName, newColumnName);
			
			// Save this to the database
			db.saveColumn(shotData, newColumnName);
			db.saveColumn(receiverData, newColumnName);
			
			// Fire events to make sure all local copies are updated everywhere
			Broadcaster.broadcast(Broadcaster.BroadcastEvent.ColumnsModified, null, null);
			RefractionProject.getInstance().notifyDataChanged();
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}	

	//==================================================================================================================
	/** Queries the live points of a table whose value is above the minimum. **/
	public DataTable queryOutliers(Database db, String tableName, String valueColumn, double minValue)
	{
		try
		{
			// Get a list of all live points with a valid value.
			String idName =  tableName + "ID";
			// The comparison is strict, so a value equal to minValue is dropped. With minValue 0
			// the condition reads "Shot.X > 0.0". The ID column is named after the table, as in
			// ShotID.
			String queryStatement = String.format("SELECT Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE AND %s > %s", 
					valueColumn, idName, tableName, valueColumn, Double.toString(minValue));

			return db.queryTable(tableName, queryStatement, ColumnNames.DEFAULT);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}
	}
	
	//==================================================================================================================
	/** Creates a point layer that displays the values of the specified column. **/
	protected PointLayer createLayer(DataTable data, String valueColumn)
	{
		try
		{
			PointLayer layer = new PointLayer();
		
			layer.mirrored = true;
			layer.color = Color.lightGray;
			layer.markerSize = 5;
			layer.markerShape = MarkerShape.FilledSquare;
			
			layer.setTable(data);
			layer.setXFieldName("Easting");
			layer.setYFieldName("Northing");
			layer.setValueFieldName(valueColumn);
			layer.visible = true;
			
			return layer;
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}
	}
	
	// =================================================================================================================
	/**
	 * Loads the column names into the combo box.
	 */
	protected void loadColumnNames() 
	{
		try
		{
			// Clear the current column names
			nameCombo.removeAllItems();			
			String version = versionCombo.getSelectedString();
					
			Database db = RefractionProject.getInstance().getDatabase(version);
			ArrayList<String> receiverColumnNames = db.getColumnNames("Receiver");
			ArrayList<String> shotColumnNames = db.getColumnNames("Shot");
			
			System.gc();
			
			// Keep only those columns in common between the two tables
			ArrayList<String> columns = new ArrayList<String>();
			// The match ignores case, and the receiver table's spelling is the one kept. Only
			// names present in both tables can be analysed, since performAnalysis queries the same
			// column from each.
			for(String s1 : receiverColumnNames)
			{
				boolean isInShot = false;
				for(String s2 : shotColumnNames)
					if (s1.equalsIgnoreCase(s2))
						isInShot = true;
				
				if (isInShot)
					columns.add(s1);
			}
			
			Collections.sort(columns);
			nameCombo.setItems(columns);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	//==================================================================================================================
	/** Updates the mouse mode. */
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			// This relies on the combo being filled in MouseMode.values() order. A new mode needs
			// a matching branch here.
			if (mouseModeCombo.getSelectedIndex() == 0)
				mouseMode = MouseMode.Shot;
			else
				mouseMode = MouseMode.Receiver;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	// =================================================================================================================
	/** Handles action events. */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			RefractionProject.getInstance();

			if(e.getSource() == saveCheckBox)
				columnNameField.setEnabled(saveCheckBox.isSelected());

			
			// If they clicked the reload versions button
			else if(e.getSource() == reloadVersionsButton)
			{
				// A reload also reruns the analysis against the refreshed lists, so the map
				// reflects the newly selected version and column.
				loadVersions();
				loadColumnNames();
				performAnalysis();
			}
			
			// Reload the column names
			else if(e.getSource() == reloadColumnsButton)
				loadColumnNames();
			
			// Run the analysis
			else if (e.getSource() == performAnalysisButton)
				performAnalysis();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	//==================================================================================================================
	/** Handles mouse clicks and selects the shot or receiver under the mouse. */
	public void onChange(Object source, Object details)
	{
		try
		{
			if (source == eventHandler)
			{
				double x = eventHandler.worldX;
				double y = eventHandler.worldY;
				
				// Send the appropriate event
				if (receiverData != null && mouseMode == MouseMode.Receiver && receiverData.findNearest(x, y) >= 0)
					Broadcaster.selectReceiver(this, receiverData.nearestIndex);
				
				if (shotData != null && mouseMode == MouseMode.Shot && shotData.findNearest(x, y) >= 0)
					Broadcaster.selectShot(this, shotData.nearestIndex);
			}
		} 
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
