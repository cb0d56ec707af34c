/*
 * Builds a vertical panel where the user picks a table from the project's geometry database and
 * chooses its X, Y and color columns, then turns that table into a point layer for plotting. The
 * constructor lays out the controls, registers this object as listener on the check boxes, button
 * and combos, and loads the table list. Picking a table refills all three axis combos with that
 * table's column names. Toggling either check box, or changing the color column, fires
 * changeNotifier so that listeners can call buildPlot, which queries the whole table and
 * configures the single shared plot layer.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.Geometry.SampleLayer;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class ImportedTablePlotWidget extends LinearLayoutWidget
implements
	ActionBroadcaster.ChangeListener2,
	ActionListener
{

	// ---------------------
	// externals
	//

	protected ActionBroadcaster
	changeNotifier
		= new ActionBroadcaster();
	/**
	 * Listeners registered here receive (this, null) when the plot box, the color-scale box or the
	 * color column changes; X or Y column changes fire nothing.
	 */
	public ActionBroadcaster getChangeNotifier(){ return changeNotifier; }
	
	// ---------------------
	// user controls
	//

	protected JCheckBox
	plotCheckBox
		= new JCheckBox( "Plot table data" ),
	colorScaleCheckBox
		= new JCheckBox( "Use color scale" ),
	plotDataCheckBox
		= new JCheckBox( "Plot table data" );
	
	protected ComboStringListWrapper
	tableCombo
		= new ComboStringListWrapper();
	protected JButton
	reloadButton;
	
	protected ComboStringListWrapper
	xAxisCombo
		= new ComboStringListWrapper(),
	yAxisCombo
		= new ComboStringListWrapper(),
	colorAxisCombo
		= new ComboStringListWrapper();

	/**
	 * One layer instance is reconfigured and returned by every buildPlot call, so a caller holding
	 * an earlier result sees it change.
	 */
	protected SampleLayer
	plot
		= new SampleLayer();

	// ---------------------
	// constructor
	//

	public ImportedTablePlotWidget(){
		super( Orientation.Vertical, 0, null );
		try{
			addComponent( plotCheckBox, 0 );
			addComponent( colorScaleCheckBox, 0 );
			colorScaleCheckBox.addActionListener( this );
			plotCheckBox.addActionListener( this );
			LinearLayoutWidget
			boxColumn
				= addVerticalPanel( 0, "Select table", 0 );
			boxColumn.addComponent( tableCombo, 0 );
			reloadButton
				= boxColumn.addButton( "Reload list of tables", this, 0 );
			
			GridLayoutWidget
			axesGrid
				= addGrid( 0, "Select axes", 0 );
			axesGrid.addRow( 0, new JLabel( "X" ), xAxisCombo );
			axesGrid.addRow( 1, new JLabel( "Y" ), yAxisCombo );
			axesGrid.addRow( 2, new JLabel( "Color" ), colorAxisCombo );
			xAxisCombo.getBroadcaster().addListener( this );
			yAxisCombo.getBroadcaster().addListener( this );
			colorAxisCombo.getBroadcaster().addListener( this );
			tableCombo.getBroadcaster().addListener( this );
			// Fills the table combo and, through refreshAxisOptions, the three axis combos.
			reloadTables();
		}
		catch( Exception e ){ ErrorLogger.log(e); }
	}
	
	// ---------------------
	// access
	//
	
	public SampleLayer buildPlot(){
		try{
			// Null comes back both when plotting is unticked and when the query or layer setup
			// throws.
			if( !isPlotEnabled() ) return null;
			String
			tableName
				= tableCombo.getSelectedString(),
			xAxis
				= xAxisCombo.getSelectedString(),
			yAxis
				= yAxisCombo.getSelectedString(),
			colorAxis
				= colorAxisCombo.getSelectedString();
			String
			sql
				= String.format( "SELECT * FROM %s", tableName );
			DataTable
			table
				= RefractionProject.getInstance()
					.getGeometryDatabase()
					.queryTable( tableName, sql, ColumnNames.DEFAULT );
			plot.setSource( table );
			plot.setXFieldName( xAxis );
			plot.setYFieldName( yAxis );
			plot.setValueFieldName( colorAxis );
			// Color scaling follows the check box, while marker size 3 and the filled oval shape
			// are fixed for every plot.
			plot.colorScaled = isUseColorScale();
			plot.symbolSize = 3;
			plot.symbol = MarkerShape.FilledOval;
			return plot;
		}
		catch( Exception e ){ ErrorLogger.log(e); return null; }
	}
	
	public boolean isUseColorScale(){
		try{ return colorScaleCheckBox.isSelected(); }
		catch( Exception e ){ ErrorLogger.log(e); return false; }
	}

	public boolean isPlotEnabled(){
		try{
			if( plotCheckBox.isSelected() ){
				return true;
			}
			return false;
		}
		catch( Exception e ){ ErrorLogger.log(e); return false; }
	}
	
	public String getColorAxisName(){
		try{ return colorAxisCombo.getSelectedString(); }
		catch( Exception e ){ ErrorLogger.log(e); return "Error"; }
	}

	// ---------------------
	// operation
	//
	
	protected void reloadTables(){
		try{
			ArrayList<String>
			names
				= RefractionProject.getInstance().getGeometryDatabase().getTableNames();
			// With no tables, plotting is disabled and unticked, so buildPlot returns null until a
			// reload finds at least one table.
			plotCheckBox.setEnabled( names.size() >= 1 );
			if( names.size() < 1 ){
				plotCheckBox.setSelected( false );
			}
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
			// With no tables there is no selected table to ask for columns, so the axis lists are
			// emptied instead.
			if( active.getTableNames().size() < 1 ) {
				xAxisCombo.setItems( new ArrayList<String>() );
				yAxisCombo.setItems( new ArrayList<String>() );
				colorAxisCombo.setItems( new ArrayList<String>() );
				return;
			}
			ArrayList<String>
			names
				= active.getColumnNames( tableCombo.getSelectedString() );
			// All three combos get the same column list, so any column can serve as X, Y or color.
			xAxisCombo.setItems( names );
			yAxisCombo.setItems( names );
			colorAxisCombo.setItems( names );
		}
		catch( Exception e ){ ErrorLogger.log(e); }
	}
	
	// --------------
	// listener
	//
	
	@Override
	public void actionPerformed( ActionEvent e ){
		try{
			if( e.getSource() == reloadButton ){
				reloadTables();
				return;
			}

			if( e.getSource() == colorScaleCheckBox ){
				changeNotifier.notifyListeners( this, null );
				return;
			}
			
			// Only plotCheckBox events pass this test; events from any other source end here.
			if( e.getSource() != plotCheckBox ) return;
			changeNotifier.notifyListeners( this, null );
		}
		catch( Exception x ){ ErrorLogger.log(x); }
	}
	
	public void onChange( Object source, Object label ){
		try{
			if( source == tableCombo ){
				refreshAxisOptions();
				return;
			}
			// A table change only refreshes the column lists; of the axis combos, only the color
			// column notifies listeners.
			if( source != colorAxisCombo ) return;
			changeNotifier.notifyListeners( this, null );
		}
		catch( Exception e ){ ErrorLogger.log(e); }
	}
}
