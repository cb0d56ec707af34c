/*
 * Provides a closable split-pane tool that reads X, Y and Z samples from a chosen table in the
 * geometry database, interpolates them onto a grid by kriging, the inverse square surface or a
 * grid smoother, and draws the result on the right. Button presses go through actionPerformed to
 * one run method, which clears earlier results, calls loadSamples to fill the shared sample arrays
 * and ranges, builds one surface, and calls updatePlot. A null xSamples after loadSamples means no
 * usable rows, and the run stops there. Choosing a table refreshes the column lists of the three
 * axis combos.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid2d;
import com.BrasaLin.grid2.IdwGridSurface;
import com.BrasaLin.grid2.KrigingGridSurface;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class KrigingTestWidget extends JSplitPane
implements
	ActionBroadcaster.ChangeListener2,
	Broadcaster.BroadcastListener,
	WidgetDescriptor,
	ActionListener,
	ItemListener
{
	// ---------------------
	// WidgetDescriptor
	//
	@Override
	public String getClassName(){
		return "com.BrasaLin.Windows.JDBC.KrigingTestWidget";
	}
	
	@Override
	public String getTitle(){
		return "Interpolation test";
	}
	
	@Override
	public String getMenuTitle(){
		return "Interpolation test";
	}
	
	@Override
	public boolean isClosable(){ return true; }

	// ---------------------
	// user controls
	//
	
	protected ComboStringListWrapper
	tableCombo
		= new ComboStringListWrapper();
	protected JButton
	reloadButton;
	
	protected ComboStringListWrapper
	xCombo
		= new ComboStringListWrapper(),
	yCombo
		= new ComboStringListWrapper(),
	zCombo
		= new ComboStringListWrapper();
	/**
	 * Defaults shown at start: C0 0, C1 10, decay 5000, grid size 300; the text is parsed only
	 * when a run starts.
	 */
	protected JTextField
	c0Field
		= new JTextField("0"),
	c1Field
		= new JTextField("10"),
	decayDistanceField
		= new JTextField("5000"),
	gridSizeField
		= new JTextField( "300" );
	
	protected Java2D_SimpleComposite
	resultsPlot
		= new Java2D_SimpleComposite(true);

	protected JButton
	krigeButton,
	inverseSquareButton,
	smootherButton;

	// ---------------------
	// constructor
	//

	public KrigingTestWidget(){
		super( JSplitPane.HORIZONTAL_SPLIT );
		try{
			setRightComponent( resultsPlot );
			setLeftComponent( buildControlPanel() );
			// Registers for global broadcasts, though onBroadcast ignores every event.
			Broadcaster.getInstance().addListener( this );
			reloadTables();
		}
		catch( Exception e ){ ErrorLogger.log(e); }
	}
	
	public JComponent buildControlPanel(){
		try{
			LinearLayoutWidget
			panel
				= new LinearLayoutWidget( LinearLayoutWidget.Orientation.Vertical, 0, null );
			LinearLayoutWidget
			boxColumn
				= panel.addVerticalPanel( 0, "Selected imported table", 0 );
			boxColumn.addComponent( tableCombo, 0 );
			tableCombo.getBroadcaster().addListener( this );
			
			reloadButton
				= boxColumn.addButton( "Reload list of tables", this, 0 );
			
			GridLayoutWidget
			axesGrid
				= panel.addGrid( 0, "Selected axes", 0 );
			int
			row = 0;
			axesGrid.addRow( row++, new JLabel( "X axis" ), xCombo );
			axesGrid.addRow( row++, new JLabel( "Y axis" ), yCombo );
			axesGrid.addRow( row++, new JLabel( "Z axis" ), zCombo );
			axesGrid.addRow( row++, new JLabel( "GridSize" ), gridSizeField );
			xCombo.getBroadcaster().addListener( this );
			yCombo.getBroadcaster().addListener( this );
			zCombo.getBroadcaster().addListener( this );
			// Asks for columns named X, Y and Z1 as defaults; this happens before the
			// constructor's reloadTables supplies the column lists.
			xCombo.selectItem( "X" );
			yCombo.selectItem( "Y" );
			zCombo.selectItem( "Z1" );
			
			JTabbedPane
			tabs
				= new JTabbedPane();
			
			krigeButton
				= new JButton( "Krige" );
			krigeButton.addActionListener( this );
			GridLayoutWidget
			krigingWidget
				= new GridLayoutWidget( 0, null );
			int
			vRow = 0;
			krigingWidget.addRow( vRow++,new JLabel( "C0" ),c0Field );
			krigingWidget.addRow( vRow++,new JLabel( "C1" ),c1Field );
			krigingWidget.addRow( vRow++,new JLabel("Decay distance" ),
				decayDistanceField );
			krigingWidget.addRow( vRow++, new JLabel(" "), krigeButton );
			tabs.addTab( "Kriging", krigingWidget );
			
			LinearLayoutWidget
			isqPanel
				= panel.addVerticalPanel( 0, null, 0 );
			inverseSquareButton
				= isqPanel.addButton(
					"Compute inverse square", this, 0 );
			isqPanel.addSpacing( 10 );
			tabs.addTab( "ISQ", isqPanel );
			
			LinearLayoutWidget
			smootherPanel
				= panel.addVerticalPanel( 0, null, 0 );
			smootherButton
				= smootherPanel.addButton
					( "Compute grid-based smoother",
						this, 0 );
			smootherPanel.addSpacing( 10 );
			tabs.addTab( "Grid", smootherPanel );
			
			panel.addComponent( tabs, 0 );
			panel.addSpacing( 10 );
			return panel;
		}
		catch( Exception e ){ ErrorLogger.log(e); return null; }
	}

	
	// ---------------------
	// operation
	//
	
	protected void reloadTables(){
		try{
			ArrayList<String>
			names
				= RefractionProject.getInstance().getGeometryDatabase().getTableNames();
			tableCombo.setItems( names );
			refreshAxisOptions();
		}
		catch( Exception e ){ ErrorLogger.log(e); }
	}
	
	protected void refreshAxisOptions(){
		try{
			Database
			active
				= RefractionProject.getInstance().getGeometryDatabase();
			if( active.getTableNames().size() < 1 ) {
				xCombo.setItems( new ArrayList<String>() );
				yCombo.setItems( new ArrayList<String>() );
				zCombo.setItems( new ArrayList<String>() );
				return;
			}
			ArrayList<String>
			names
				= active.getColumnNames( tableCombo.getSelectedString() );
			xCombo.setItems( names );
			yCombo.setItems( names );
			zCombo.setItems( names );
		}
		catch( Exception e ){ ErrorLogger.log(e); }
	}
	
	protected void updatePlot(){
		try{
			Java2D_Widget
			plotWidget
				= resultsPlot.getWidget();
			// Every run clears the other results first, so at most one surface is non-null here
			// and the color label matches it.
			plotWidget.clearElements();
			if( krigingResult != null ){
				resultsPlot.setColorLabel( "Kriging" );
				plotWidget.addElement( krigingResult, -9999 );
			}
			if( inverseSquareResult != null ){
				resultsPlot.setColorLabel( "Inverse square" );
				plotWidget.addElement( inverseSquareResult, -9999 );
			}
			if( smootherResult != null ){
				resultsPlot.setColorLabel( "Grid" );
				plotWidget.addElement( smootherResult, -9999 );
			}
			
			plotWidget.getTransform().setLayerType( ViewTransform.LayerType.Basemap );
			plotWidget.resetView();
		}
		catch( Exception e ){ ErrorLogger.log(e); }
	}
	
	/**
	 * Bounds of the loaded X and Y values, reset and rebuilt by each loadSamples call and then
	 * widened with expand(10.0).
	 */
	protected Extent
	xRange
		= new Extent(),
	yRange
		= new Extent();
	/**
	 * Parallel arrays of equal length; slot i holds one kept table row. All three are null when
	 * loading fails or no row qualifies.
	 */
	protected double[]
	xSamples
		= null,
	ySamples
		= null,
	zSamples
		= null;
	
	protected void loadSamples(){
		try{
			// Clearing first means a failed or empty load leaves null arrays, which the run
			// methods check before building a surface.
			xRange.reset();
			yRange.reset();
			xSamples = null;
			ySamples = null;
			zSamples = null;
			RefractionProject
			project
				= RefractionProject.getInstance();
			String
			tableName
				= tableCombo.getSelectedString(),
			xAxis
				= xCombo.getSelectedString(),
			yAxis
				= yCombo.getSelectedString(),
			zAxis
				= zCombo.getSelectedString();
			String
			sql
				= String.format( "SELECT * FROM %s", tableName );
			DataTable
			table
				= project
					.getGeometryDatabase()
					.queryTable( tableName, sql, ColumnNames.DEFAULT );
			ArrayList<Integer>
			rows
				= new ArrayList<>();
			int
			xIndex
				= table.getColumnIndex( xAxis ),
			yIndex
				= table.getColumnIndex( yAxis ),
			zIndex
				= table.getColumnIndex( zAxis );
			// A row is kept only when its X, Y and Z text each parse as a double, and an empty
			// cell fails the parse. Example: X "12.5", Y "", Z "3" is skipped, while X "12.5", Y
			// "7", Z "3" is kept.
			for( int r = 0; r < table.getRowCount(); ++r ){
				String
				xs = table.getString( r, xIndex ),
				ys = table.getString( r, yIndex ),
				zs = table.getString( r, zIndex );
				boolean
				keep
					= xs.length() > 0
						&& ys.length() > 0
						&& zs.length() > 0;
				try{
					Double.parseDouble( xs );
					Double.parseDouble( ys );
					Double.parseDouble( zs );
					keep = true;
				}
				catch( Exception numberE ){ keep = false; }
				if( keep ){
					rows.add( new Integer( r ) );
				}
			}
			// No qualifying rows leaves the arrays null, which stops the calling run.
			if( rows.size() < 1 ) return;
			xSamples = new double[rows.size()];
			ySamples = new double[rows.size()];
			zSamples = new double[rows.size()];
			int
			row = 0;
			// row counts positions in the sample arrays and tableRow is the index in the table.
			// Example: kept table rows 0, 2 and 5 fill slots 0, 1 and 2.
			for( Integer tableRow : rows ){
				xSamples[row] = table.getDouble( tableRow, xIndex );
				ySamples[row] = table.getDouble( tableRow, yIndex );
				zSamples[row] = table.getDouble( tableRow, zIndex );
				xRange.include( xSamples[row] );
				yRange.include( ySamples[row] );
				++row;
			}
			xRange.expand( 10.0 );
			yRange.expand( 10.0 );
		}
		catch( Exception e ){ ErrorLogger.log(e); }
	}
	
	protected void runSmoother(){
		try{
			clearResults();
			
			loadSamples();
			if( xSamples == null ) return;
			
			smootherResult = new Grid2d();
			// The smoothing flag is set before points are given and compute is called.
			smootherResult.smoothing = true;
			smootherResult.setPoints( xSamples, ySamples, zSamples );
			
			double
			gridSize
				= NumberParser.parseDouble
					( gridSizeField, 100.0, 20.0, 2000.0 );
			smootherResult.compute( 2000.0, gridSize, true );

			updatePlot();
		}
		catch( Exception e ){ ErrorLogger.log(e); }
	}
	
	protected void runInverseSquare(){
		try{
			clearResults();
			
			loadSamples();
			if( xSamples == null ) return;
			
			inverseSquareResult = new IdwGridSurface();
			inverseSquareResult.setPoints( xSamples, ySamples, zSamples );
			
			double
			gridSize
				= NumberParser.parseDouble
					( gridSizeField, 100.0, 20.0, 2000.0 );
			inverseSquareResult.buildGridWithMargin( 2000.0, gridSize );

			updatePlot();
		}
		catch( Exception e ){ ErrorLogger.log(e); }
	}
	
	protected void runKriging(){
		try{
			clearResults();
			
			loadSamples();
			// Grid size is read here before the sample check, unlike the other runs, which read it
			// after; the result is the same.
			double
			gridSize
				= NumberParser.parseDouble
					( gridSizeField, 100.0, 20.0, 2000.0 );
			if( xSamples == null ) return;
			
			krigingResult = new KrigingGridSurface();
			krigingResult.setPoints( xSamples, ySamples, zSamples );
			double
			c0
				= NumberParser.parseDouble
					( c0Field, 0.0, 0.0, 100.0 ),
			c1
				= NumberParser.parseDouble
					( c1Field, 10.0, 1.0, 100.0 ),
			decay
				= NumberParser.parseDouble
					( decayDistanceField, 100.0, 1.0, 50000.0 );

			// fitModel takes C1 first and C0 second, the reverse of the field order on screen.
			krigingResult.fitModel( c1, c0, decay );
			krigingResult.buildGridWithMargin( 2000.0, gridSize );

			updatePlot();
		}
		catch( Exception e ){ ErrorLogger.log( e ); }
	}
	
	/**
	 * Runs at the start of each run. If a run then stops because no rows qualified, updatePlot is
	 * not called and the previous drawing stays on screen.
	 */
	protected void clearResults(){
		krigingResult = null;
		inverseSquareResult = null;
		smootherResult = null;
	}
	
	protected KrigingGridSurface
	krigingResult
		= null;
	protected IdwGridSurface
	inverseSquareResult
		= null;
	protected Grid2d
	smootherResult
		= null;

	// ---------------
	// listeners
	//
	
	public void onBroadcast( Broadcaster.BroadcastEvent e, Object item, Object label ){}
	
	public void onChange( Object source, Object label ){
		try{
			// Only table changes act here; axis selections are read when a run starts, so their
			// changes need no handling.
			if( source == tableCombo ){
				refreshAxisOptions();
				return;
			}
		}
		catch( Exception e ){ ErrorLogger.log(e); }
	}
	
	@Override
	public void itemStateChanged( ItemEvent e ){}
	
	@Override
	public void actionPerformed( ActionEvent e ){
		try{
			if( e.getSource() == reloadButton ){
				reloadTables();
				return;
			}
			
			if( e.getSource() == inverseSquareButton ){
				runInverseSquare();
				return;
			}
			if( e.getSource() == smootherButton ){
				runSmoother();
				return;
			}
			// Any other source is ignored; only krigeButton reaches runKriging.
			if( e.getSource() != krigeButton ) return;
			runKriging();
		}
		catch( Exception x ){ ErrorLogger.log(x); }
	}

}
