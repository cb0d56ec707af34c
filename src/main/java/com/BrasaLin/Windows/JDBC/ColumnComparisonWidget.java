/*
 * Compares one column between two project versions and shows the difference between them as points
 * on a map, split between a control panel on the left and a plot on the right. The controls pick a
 * version and a column for each side. rebuildPlot queries the shot and receiver rows from each
 * version's database and matches rows by ID. It stores first value minus second value in in-memory
 * tables, which are drawn as value-coloured point layers. Combo, button, checkbox, histogram and
 * several broadcast events all lead to rebuildPlot. Clicks on the plot come back through onChange
 * and broadcast a shot or receiver selection.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.ApplicationFrames.Numbered;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Java2D_ColorHistogramWidget;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.ViewTransform.LayerType;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

/**
 * Implements several listener interfaces so one instance gets combo changes (onChange), button and
 * checkbox actions (actionPerformed), plot repaints (onPaint) and application broadcasts
 * (onBroadcast); each handler tells sources apart by reference identity.
 */
public class ColumnComparisonWidget extends JSplitPane 
	implements com.PecosCore.util.ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, Numbered, WidgetDescriptor, Java2D_Widget.PaintListener, 
	ActionListener, ItemListener
{
	@Override
	public String getClassName() { return "com.BrasaLin.Windows.JDBC.ColumnComparisonWidget";   }
	@Override
	public String getTitle() { return "Diff plot"; }
	@Override
	public String getMenuTitle() { return "Diff plot"; }

	@Override
	public boolean isClosable() { return false;  }

	/**
	 * Difference table from the latest rebuildPlot, null until a build succeeds; onChange searches
	 * it for the point nearest a click.
	 */
	protected DataTable shotTable = null;
	protected PointLayer shotPlot = null;
	/**
	 * Receiver counterpart of shotTable, also built in rebuildPlot and searched by onChange in
	 * receiver mode.
	 */
	protected DataTable receiverTable = null;
	protected PointLayer receiverPlot = null;
	/**
	 * Receives every shot and receiver difference during rebuildPlot; onChange treats it as an
	 * event source and rebuilds the plot when it reports a change.
	 */
	protected HistogramWidget histogram = new HistogramWidget( this );
	/**
	 * Refreshed from the plot composite's colour scale on every repaint of the plot widget, in
	 * onPaint.
	 */
	protected Java2D_ColorHistogramWidget colorHistogram = new Java2D_ColorHistogramWidget( this );

	// First column controls
	protected JButton reloadVersionsButton;
	protected ComboStringListWrapper firstNameCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper firstVersionCombo = new ComboStringListWrapper();
	protected JButton reloadFirstColumnsButton;

	// Second column controls
	protected ComboStringListWrapper secondNameCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper secondVersionCombo = new ComboStringListWrapper();
	protected JButton reloadSecondColumnsButton;
	protected JButton reloadPlotButton;
	protected JCheckBox showReceiversCheckBox = new JCheckBox( "Show receivers" );
	protected JCheckBox showSourcesCheckBox = new JCheckBox( "Show sources" );

	protected Java2D_SimpleComposite plotComposite = new Java2D_SimpleComposite( true );

	protected JLabel titleLabel = new JLabel( " ", SwingConstants.CENTER );

	protected JComboBox<String> mouseModeCombo = new JComboBox<String>();
	
	/**
	 * Chooses which difference table a click is matched against; each Description is added to
	 * mouseModeCombo in declaration order, so combo index 0 is Shot.
	 */
	protected enum MouseMode
	{
		Shot("Select shot "),
		Receiver("Select receiver"),
		;
		public final String Description;
		MouseMode( String description ) { Description = description; }	
	}
	
	/**
	 * Starts in Shot mode, so clicks are matched against shotTable.
	 */
	protected MouseMode mouseMode = MouseMode.Shot;
	/**
	 * Created in the constructor and installed on the plot widget by attachEventHandler after each
	 * rebuild; its worldX and worldY are read in onChange.
	 */
	protected ClickConsumer eventHandler;

	public ColumnComparisonWidget()
	{
		super( JSplitPane.HORIZONTAL_SPLIT );
		try
		{
			// Both panels must exist before the data loads below, because createControlPanel
			// registers this widget on the combo broadcasters and adds the checkboxes that
			// rebuildPlot reads.
			setRightComponent( createPlotPanel() );
			setLeftComponent( createControlPanel() );

			// Event handler for clicking on a plot point
			eventHandler = new ClickConsumer( 1 );
			eventHandler.addListener( this );

			// Versions come first so each version combo has a selection. The two column reloads
			// then open databases from those selections, and rebuildPlot reads all four combos.
			loadVersionList();
			reloadFirstColumns();
			reloadSecondColumns();

			rebuildPlot();

			// Registered last, after the first plot is built from the combo selections.
			Broadcaster.getInstance().addListener( this );
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
	}
	
	/**
	 * Runs after each repaint of any widget this is registered on; only the plot composite's
	 * widget copies its current colour scale into the colour histogram, so the colourbar matches
	 * the point colours.
	 */
	@Override
	public void onPaint( Java2D_Widget widget, boolean imageDrawn )
	{
		try
		{
    		if ( widget == plotComposite.getWidget() )
    		{
    			colorHistogram.setHistogram( plotComposite.getColorScale() );
    		}
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
	}

	/**
	 * Holds the value returned by getNumber and set by setNumber for the Numbered interface; it
	 * starts as HORIZONTAL_SPLIT.
	 */
	protected int splitOrientation = JSplitPane.HORIZONTAL_SPLIT;
	@Override
	public int getNumber() { return splitOrientation; }
	@Override
	public void setNumber( int orientation ) { splitOrientation = orientation; }

	/**
	 * Stacks the blue title label above the plot composite; returns null if building fails, after
	 * logging the error.
	 */
	protected JComponent createPlotPanel() 
	{ 
		try
		{
			LinearLayoutWidget panel = new LinearLayoutWidget( 
				LinearLayoutWidget.Orientation.Vertical, 
				3, 
				null );

			LayoutHelper.setFontStyle(titleLabel, 4);
			titleLabel.setForeground( Color.blue );
			panel.addComponent( titleLabel , 0 );
			panel.addComponent( plotComposite, 10 );

			plotComposite.setLockable( true );

			// Register to repaint the colorbar
			plotComposite.getWidget().addPaintListener( this );

			return panel; 
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
		return null;
	}

	/**
	 * Builds the left panel: a grid of version, name and reload controls for each column, the two
	 * layer checkboxes, a reload-plot button, the mouse-mode combo and the colour histogram. Every
	 * button and checkbox reports to actionPerformed.
	 */
	protected JComponent createControlPanel() 
	{ 
		try
		{
			LinearLayoutWidget panel = new LinearLayoutWidget( 
				LinearLayoutWidget.Orientation.Vertical, 
				0,
				null );
	
			reloadVersionsButton = panel.addButton( "Reload list of versions", this, 0 );
	
			reloadFirstColumnsButton = new JButton( "Reload columns" );
			reloadFirstColumnsButton.addActionListener( this );

			// Selection changes in these combos reach onChange, which reloads columns on a version
			// change and rebuilds the plot.
			firstNameCombo.getBroadcaster().addListener( this );
			firstVersionCombo.getBroadcaster().addListener( this );

			// First column controls
			GridLayoutWidget firstPanel = panel.addGrid( 0, "First column", 0 );
			int row = 0;
			firstPanel.addRow( row++, new JLabel( "Version:" ), firstVersionCombo );
			firstPanel.addRow( row++, new JLabel( "Name:"    ), firstNameCombo );
			firstPanel.addRow( row++, new JLabel( " "        ), reloadFirstColumnsButton );

			reloadSecondColumnsButton = new JButton( "Reload columns" );
			reloadSecondColumnsButton.addActionListener( this );

			secondNameCombo.getBroadcaster().addListener( this );
			secondVersionCombo.getBroadcaster().addListener( this );

			// Second column controls
			GridLayoutWidget secondPanel = panel.addGrid( 0, "Second column", 0 );
			row = 0;
			secondPanel.addRow( row++, new JLabel( "Version:" ), secondVersionCombo );
			secondPanel.addRow( row++, new JLabel( "Name:"    ), secondNameCombo );
			secondPanel.addRow( row++, new JLabel( " "        ), reloadSecondColumnsButton );

			panel.addComponent( showSourcesCheckBox, 0 );
			panel.addComponent( showReceiversCheckBox, 0 );
			// Both layers start checked, so the first plot shows shots and receivers.
			showSourcesCheckBox.setSelected( true );
			showReceiversCheckBox.setSelected( true );
			showSourcesCheckBox.addActionListener( this );
			showReceiversCheckBox.addActionListener( this );

			reloadPlotButton = panel.addButton( "Reload plot", this, 0 );

			LinearLayoutWidget mouseModePanel = panel.addLayout( 
				LinearLayoutWidget.Orientation.Vertical, 
				0, "Mouse mode", 0 );
			for ( MouseMode mode : MouseMode.values() ) mouseModeCombo.addItem( mode.Description );
			mouseModeCombo.addItemListener(this);
			mouseModeCombo.setSelectedIndex( 0 );
			mouseModePanel.addComponent( mouseModeCombo, 0 );
			
			panel.addComponent( colorHistogram, 10 );

			LayoutHelper.applyLayout(panel, -2, null, true);

			return panel; 
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
		return null;
	}

	/**
	 * Only polygon, version, receiver-geometry and shot-geometry events cause a rebuild; every
	 * other event code leaves the plot unchanged.
	 */
	@Override
	public void onBroadcast( BroadcastEvent eventCode, Object eventObject, Object sender ) 
	{ 
		try
		{	
			if ( eventCode == BroadcastEvent.ColumnsModified )
			{
			}
			else if ( eventCode == BroadcastEvent.ProjectVersionChanged )
			{
			}
			
			if (      eventCode == BroadcastEvent.ProjectPolygonModified
				 ||   eventCode == BroadcastEvent.ProjectVersionChanged 
				 ||   eventCode == BroadcastEvent.ReceiverGeometryChanged 
				 ||   eventCode == BroadcastEvent.ShotGeometryChanged )
			{
				rebuildPlot();
			}
			
			if ( eventCode == BroadcastEvent.ReceiverGeometryChanged || eventCode == BroadcastEvent.ReceiverSelected  )
			{
			}
			else if ( eventCode == BroadcastEvent.ShotGeometryChanged || eventCode == BroadcastEvent.ShotSelected )
			{
			}
			else if ( eventCode == BroadcastEvent.Bin3DSelected  )
			{
			}
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
	}

	protected void loadVersionList()
	{
		try
		{
			// The same version list fills both combos, so either side can pick any version.
			ArrayList<String> versions = RefractionProject.getInstance().listVersions();
			firstVersionCombo.setItems( versions );
			secondVersionCombo.setItems( versions );
		}
    	catch ( Exception ex ) { ErrorLogger.log( ex ); }
    }

	/**
	 * Clears the widget's handlers before adding the click consumer, so repeated rebuilds leave it
	 * installed once instead of stacking copies.
	 */
	protected void attachEventHandler()
	{
		try
		{
			Java2D_Widget widget = plotComposite.getWidget();
			widget.clearEventHandlers();
			widget.addEventHandler( eventHandler );
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
	}

	/**
	 * Reads both column and version selections, queries shot and receiver points from each
	 * version, and joins them by ID. It then fills fresh difference tables and the histogram, and
	 * redraws the plot. Any failure, such as a null table from queryPoints, is logged and the
	 * earlier plot elements stay until the failing step.
	 */
	protected void rebuildPlot()
	{
		try
		{
			String firstColumn = firstNameCombo.getSelectedString();
			String firstVersion = firstVersionCombo.getSelectedString();
			com.BrasaLin.database.Database dbFirst = RefractionProject.getInstance().getDatabase( firstVersion );
			DataTable firstShotTable = queryPoints( dbFirst, "Shot", firstColumn );
			DataTable firstReceiverTable = queryPoints( dbFirst, "Receiver", firstColumn );
			// Drops the local database reference and asks for a collection before the second
			// version is opened; the queried tables stay referenced.
			dbFirst = null;
			System.gc();

			String secondColumn = secondNameCombo.getSelectedString();
			String secondVersion = secondVersionCombo.getSelectedString();
			com.BrasaLin.database.Database dbSecond = RefractionProject.getInstance().getDatabase( secondVersion );
			DataTable secondShotTable = queryPoints( dbSecond, "Shot", secondColumn );
			DataTable secondReceiverTable = queryPoints( dbSecond, "Receiver", secondColumn );
			dbSecond = null;
			System.gc();
			
			// For versions v1 and v2 with column Delay on both sides, the title reads "v1:Delay -
			// v2:Delay".
			titleLabel.setText( String.format("%s:%s - %s:%s", 
				firstVersion, firstColumn,
				secondVersion, secondColumn  ) );

			// Settings are applied before any value is added; onScaleChanged is called only after
			// both loops have added their values.
			histogram.applySettings();

			// Build shot difference table
			shotTable = new MemoryDataTable();
			shotTable.setName( "Shot" );
			int aShotID = shotTable.addColumn( "ShotID",        DataType.Int );
			int aEasting = shotTable.addColumn( "Easting",     DataType.Double );
			int aNorthing = shotTable.addColumn( "Northing",    DataType.Double );
			int aDifference = shotTable.addColumn( "Difference",  DataType.Double );
			// The first table's ID filter maps an ID to its row in the first table. The loop walks
			// the second table and keeps only IDs found in both, taking coordinates from the
			// second. Example: if the second table has IDs 10 and 11, and ID 10 is row 3 in the
			// first with 5.0 against 4.5 in the second, one row is added with ID 10 and Difference
			// 0.5, and ID 11 is skipped.
			IdFilter filter = firstShotTable.getIdFilter();
			int bShotID = secondShotTable.getColumnIndex("ShotID");
			int bEasting = secondShotTable.getColumnIndex("Easting");
			int bNorthing = secondShotTable.getColumnIndex("Northing");
			int firstValue = firstShotTable.getColumnIndex( firstColumn );
			int secondValue = secondShotTable.getColumnIndex( secondColumn );
			for ( int row = 0; row < secondShotTable.getRowCount(); row++ )
			{
				int id = secondShotTable.getInt( row, bShotID );
				if ( filter.contains(id) )
				{
					int firstRow = filter.getRow(id);
					double easting = secondShotTable.getDouble( row, bEasting );
					double northing = secondShotTable.getDouble( row, bNorthing );
					double firstVal = firstShotTable.getDouble( firstRow, firstValue );
					double secondVal = secondShotTable.getDouble( row, secondValue );
					int newRow = shotTable.addRow();
					shotTable.setValue( newRow, aShotID,        id );
					shotTable.setValue( newRow, aEasting,    easting );
					shotTable.setValue( newRow, aNorthing,  northing );
					shotTable.setValue( newRow, aDifference, firstVal - secondVal );
					// Shot and receiver differences share one histogram, so its range covers both
					// layers.
					histogram.addValue( firstVal - secondVal );
				}
			}
			shotPlot = createPlotLayer( shotTable );

			// Build receiver difference table
			receiverTable = new MemoryDataTable();
			receiverTable.setName( "Receiver" );
			int aReceiverID = receiverTable.addColumn( "ReceiverID",        DataType.Int );
			// The receiver table's columns are added in the same order as the shot table's, so the
			// reused index variables now refer to its own Easting, Northing and Difference.
			aEasting = receiverTable.addColumn( "Easting",     DataType.Double );
			aNorthing = receiverTable.addColumn( "Northing",    DataType.Double );
			aDifference = receiverTable.addColumn( "Difference",  DataType.Double );
			// Replaced with the receiver table's filter so receiver IDs are looked up in
			// firstReceiverTable.
			filter = firstReceiverTable.getIdFilter();
			int bReceiverID = secondReceiverTable.getColumnIndex("ReceiverID");
			int bReceiverEasting = secondReceiverTable.getColumnIndex("Easting");
			int bReceiverNorthing = secondReceiverTable.getColumnIndex("Northing");
			int rFirstValue = firstReceiverTable.getColumnIndex( firstColumn );
			int rSecondValue = secondReceiverTable.getColumnIndex( secondColumn );
			for ( int row = 0; row < secondReceiverTable.getRowCount(); row++ )
			{
				int id = secondReceiverTable.getInt( row, bShotID );
				if ( filter.contains(id) )
				{
					int firstRow = filter.getRow(id);
					double easting = secondReceiverTable.getDouble( row, bReceiverEasting );
					double northing = secondReceiverTable.getDouble( row, bReceiverNorthing );
					double firstVal = firstReceiverTable.getDouble( firstRow, rFirstValue );
					double secondVal = secondReceiverTable.getDouble( row, rSecondValue );
					int newRow = receiverTable.addRow();
					receiverTable.setValue( newRow, aReceiverID,  id );
					receiverTable.setValue( newRow, aEasting,    easting );
					receiverTable.setValue( newRow, aNorthing,  northing );
					receiverTable.setValue( newRow, aDifference, firstVal - secondVal );
					histogram.addValue( firstVal - secondVal );
				}
			}

			histogram.onScaleChanged();

			receiverPlot = createPlotLayer( receiverTable );

			Java2D_Widget widget = plotComposite.getWidget();

			// Elements are cleared first so unchecked layers disappear; each checked layer is then
			// added with the same -9999 argument.
			widget.clearElements();
			if ( showSourcesCheckBox.isSelected() )
			{
				widget.addElement( shotPlot, -9999 );
			}
			if ( showReceiversCheckBox.isSelected() )
			{
				widget.addElement( receiverPlot, -9999 );
			}

			widget.getTransform().setLayerType( LayerType.Basemap );
			widget.refresh();
			
			// Installs the click handler on the widget again after the rebuild.
			attachEventHandler();
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
	}


	/**
	 * Builds a query for the coordinates, the chosen column and the table's ID column, skipping
	 * rows whose KILLED flag is set; for table Shot and column Delay it is "SELECT Easting,
	 * Northing, Delay, ShotID FROM Shot WHERE KILLED = FALSE". On failure it logs the error and
	 * returns null.
	 */
	public DataTable queryPoints( com.BrasaLin.database.Database db, String tableName, String columnName ) 
	{ 
		try
		{
			String sql = String.format( "SELECT Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE", columnName, tableName + "ID", tableName );
			return db.queryTable( tableName, sql, ColumnNames.DEFAULT );
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
		return null;
	}

	/**
	 * Light grey filled squares of size 5 positioned by Easting and Northing and coloured by the
	 * Difference column, which are the names of the columns rebuildPlot creates.
	 */
	protected PointLayer createPlotLayer( DataTable table )
	{
		try
		{
			PointLayer points = new PointLayer();

			points.color = Color.LIGHT_GRAY;
			points.markerSize   = 5;
			points.markerShape    = MarkerShape.FilledSquare;
			points.setTable( table );
			points.setXFieldName( "Easting" );
			points.setYFieldName( "Northing" );
			points.setValueFieldName( "Difference" );
			points.colorByValue = true;

			return points;
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
		return null;
	}

	protected void onColumnsLoaded( String componentName, ArrayList<String> values )
	{
	}

	/**
	 * Offers only columns present in both the Receiver and Shot tables, since rebuildPlot queries
	 * the same column name from each. Names match case-insensitively and keep the Receiver
	 * spelling, then are sorted: Receiver [Elev, Delay, Easting] with Shot [DELAY, Elev] gives
	 * [Delay, Elev].
	 */
	protected void reloadFirstColumns()
	{
		try
		{
			firstNameCombo.removeAllItems();
			String version = firstVersionCombo.getSelectedString();

        	com.BrasaLin.database.Database db = RefractionProject.getInstance().getDatabase( version );
        	ArrayList<String> receiverFields = db.getColumnNames( "Receiver" );
        	ArrayList<String> shotFields = db.getColumnNames( "Shot" );
			db = null;
			System.gc();

			// Keep only the columns present in both tables
        	ArrayList<String> intersection = new ArrayList<String>();
        	for ( String r : receiverFields )
        	{
        		boolean found = false;
        		for ( String s : shotFields )
        		{
        			if ( r.equalsIgnoreCase( s ) ) found = true;
        		}
        		if ( found ) intersection.add( r );
        	}
        	Collections.sort( intersection );
        	firstNameCombo.setItems( intersection );	
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
	}

	/**
	 * Same intersection as reloadFirstColumns, but for the second version and the second name
	 * combo.
	 */
	protected void reloadSecondColumns()
	{
		try
		{
			secondNameCombo.removeAllItems();
			String version = secondVersionCombo.getSelectedString();

        	com.BrasaLin.database.Database db = RefractionProject.getInstance().getDatabase( version );
        	ArrayList<String> receiverFields = db.getColumnNames( "Receiver" );
        	ArrayList<String> shotFields = db.getColumnNames( "Shot" );
			db = null;
			System.gc();

			// Keep only the columns present in both tables
        	ArrayList<String> intersection = new ArrayList<String>();
        	for ( String r : receiverFields )
        	{
        		boolean found = false;
        		for ( String s : shotFields )
        		{
        			if ( r.equalsIgnoreCase( s ) ) found = true;
        		}
        		if ( found ) intersection.add( r );
        	}
        	Collections.sort( intersection );
        	secondNameCombo.setItems( intersection );	
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		
	}
	
	/**
	 * Dispatches on the event source. Reload versions refreshes both version lists, both column
	 * lists and the plot, in that order. The column reload buttons only refill their name combo,
	 * and the checkboxes and the reload-plot button rebuild the plot.
	 */
	@Override
	public void actionPerformed( ActionEvent ev ) 
	{
		try
		{
			RefractionProject.getInstance();

			if ( ev.getSource() == reloadVersionsButton )
			{
				loadVersionList();
				reloadFirstColumns();
				reloadSecondColumns();
				rebuildPlot();
			}
			else if ( ev.getSource() == reloadFirstColumnsButton )
			{
				reloadFirstColumns();
			}
			else if ( ev.getSource() == reloadSecondColumnsButton )
			{
				reloadSecondColumns();
			}
			else if ( ev.getSource() == showSourcesCheckBox || ev.getSource() == showReceiversCheckBox )
			{
				rebuildPlot();
			}
			else if ( ev.getSource() == reloadPlotButton )
			{
				rebuildPlot();
			}
			else if ( ev.getSource() == reloadPlotButton )
			{
				rebuildPlot();
			}
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
	}

	/**
	 * A version change refreshes that side's column list before rebuilding, so the rebuild reads a
	 * column taken from the newly selected version; name and histogram changes only rebuild.
	 */
	public void onChange( Object eventObject, Object eventParam )
	{
		try
		{
			if ( eventObject == secondVersionCombo )
			{
				reloadSecondColumns();
				rebuildPlot();
			}
			else if ( eventObject == firstVersionCombo )
			{
				reloadFirstColumns();
				rebuildPlot();
			}
			else if ( eventObject == histogram )
			{
				rebuildPlot();
			}
			else if ( eventObject == firstNameCombo )
			{
				rebuildPlot();
			}
			else if ( eventObject == secondNameCombo )
			{
				rebuildPlot();
			}
			else if ( eventObject == eventHandler )
			{
            	// World coordinates of the latest click, as recorded by the click consumer.
            	double worldX = eventHandler.worldX;
            	double worldY = eventHandler.worldY;
            	
            	// The null checks cover clicks before any successful rebuild. A non-negative
            	// findNearest result counts as a hit, and the index that findNearest stored is
            	// then broadcast.
            	if ( receiverTable != null && mouseMode == MouseMode.Receiver && receiverTable.findNearest( worldX, worldY ) >= 0 )
            	{
            		Broadcaster.selectReceiver( this, receiverTable.nearestIndex );
            	}
				if ( shotTable != null && mouseMode == MouseMode.Shot && shotTable.findNearest( worldX, worldY ) >= 0 )
				{
					Broadcaster.selectShot( this, shotTable.nearestIndex );
				}
			}
		}
		catch ( Exception ex ) { ErrorLogger.log( ex ); }
	}
}
