package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.ApplicationFrames.Numbered;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Geometry.LineSegment;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.TablePlot.Java2D_TablePlotWidget_Stacked;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/** Display vertical profiles at interactive points along a line */
public class VerticalProfileWidget extends JSplitPane implements ParameterListener, ActionBroadcaster.ChangeListener2, Numbered, WidgetDescriptor, ActionListener, ItemListener
{
	@Override
	public String getClassName ()
	{
		return "com.BrasaLin.Windows.Refraction.DelayTime.VerticalProfileWidget";
	}
	
	@Override
	public String getTitle ()
	{
		return "Profiles";
	}
	
	@Override
	public String getMenuTitle ()
	{
		return "Profiles";
	}
	
	@Override
	public boolean isClosable ()
	{
		return false;
	}
	
	/** Plot composite holding the map widget */
	protected Java2D_SimpleComposite plotComposite;
	
	/** Display the line profile data as a stacked plot */
	protected Java2D_TablePlotWidget_Stacked stackedPlot = new Java2D_TablePlotWidget_Stacked();

	// Misc input fields, display data and plot settings
	/** Start plotting at this profile */
	protected int startIndex = 0;
	
	/** Default number of displayed plots */
	protected int defaultPlotCount = 1;
	
	protected JComboBox<String> plotCountCombo = new JComboBox<String>();

	/** Data for the profile */
	protected DataTable profileData;
	
	/** Update the profile and reload the data */
	protected JButton reloadProfileButton;
	
	/** Interpolation line model*/
	protected LineSegment interpolationModel;
	
	/** Use no colors on the map widget */
	protected JRadioButton noColorsRadio = new JRadioButton("No colors");
	
	/** Use the database value at each point on the map widget */
	protected JRadioButton databaseValueRadio = new JRadioButton("Use database value");
	
	/** Use a button group for the different coloring modes */
	protected ButtonGroup colorButtonGroup = new ButtonGroup();
	
	/** Pick from a list of possible coloring elevations */
	protected ComboStringListWrapper elevationList = new ComboStringListWrapper();
	
	/** Reload the database column list */
	protected JButton reloadColumnsButton;

	/** Update the plot options */
	protected JButton reloadPlotButton;
	
	/** Use the inverse square model */
	protected JRadioButton inverseSquareRadio = new JRadioButton("Inverse square");
	
	/** Use the inverse fourth model */
	protected JRadioButton inverseFourthRadio = new JRadioButton("Inverse fourth");
	
	/** Use a button group for switching between interpolation methods */
	protected ButtonGroup interpolationButtonGroup = new ButtonGroup();
	
	/** Inverse method interpolation radius */
	protected JTextField radiusField = new JTextField("100");
	
	/** Rubber band widget for moving interpolation polyline */
	protected RubberBandHandler pickHandler;
	
	/** Track the cursor on the map view to show an approximate data point */
	protected CursorTrackHandler hoverHandler;
	
	/**
	 * Construction order matters: createInterpolationPanel creates plotComposite, which reloadMap
	 * and the event handlers below use. Any exception is only logged, so the widget can be left
	 * partly built.
	 */
	public VerticalProfileWidget ()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		try
		{
			// Place components in widget
			setLeftComponent( createInterpolationPanel() );
			setRightComponent( createRightPanel() );
			// The column list is read from the database once here. After that it is reread only
			// when "Reload database column list" is pressed.
			loadElevationList();
			
			// Init the interpolation model
			interpolationModel = new LineSegment();
			interpolationModel.enabled = false;
			interpolationModel.lineColor = Color.RED;
			interpolationModel.showMarkers = false;
			reloadMap();
			
			// Add the series shown in the stacked plots
			int i=0;
			stackedPlot.addSeries( i++, ColumnNames.velocityColumn(1) );
			stackedPlot.addSeries( i++, ColumnNames.delayTimeColumn(0) );
			stackedPlot.addSeries( i++, ColumnNames.elevationColumn(0) );
			// This count of three is replaced by refreshPlot at the end of the constructor, which
			// sets the panel count from the combo (4 by default).
			stackedPlot.setPanelCount( i );
			
			// Set up the hover handler
			hoverHandler = new CursorTrackHandler();
			hoverHandler.addListener(this);
			
			pickHandler = new RubberBandHandler();
			pickHandler.symmetric = false;
			pickHandler.addListener(this);
			// pickHandler gets its own listener because onChange tells the two handlers apart by
			// source. Events from hoverHandler are ignored there.
			plotComposite.getWidget().addEventHandler(pickHandler);
			plotComposite.getWidget().addEventHandler(hoverHandler);
			plotComposite.getWidget().updateDrag();
			
			refreshPlot();
		}
		catch ( Exception e )
		{
			ErrorLogger.log(e);
		}		
	}
	
	/** Obtain the interpolation controls panel */
	protected JComponent createInterpolationPanel ()
	{
		try
		{
			// Allocate base layout widget
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

			double minWidth = 1200;
			double minHeight = 10000;
			if ( ! RefractionProject.getInstance().usesFeet() )
			{
				minWidth = 360;
				minHeight = 3000;
			}
			
			// Add interpolation method option panel
			GridLayoutWidget interpolationPanel = layout.addGrid(3, "Interpolation options", 0);
			int row = 0;
			interpolationPanel.addRow(row++, this.inverseSquareRadio, this.inverseFourthRadio);
			interpolationPanel.addRow(row++, new JLabel("Interpolation radius"), radiusField );
			interpolationButtonGroup.add(this.inverseSquareRadio);
			interpolationButtonGroup.add(this.inverseFourthRadio);
			radiusField.addActionListener(this);
			inverseSquareRadio.addActionListener(this);
			inverseFourthRadio.addActionListener(this);
			// Inverse fourth is the default; computeInterpolation reads this selection each time
			// it runs.
			inverseFourthRadio.setSelected(true);
			
			// Add plotting options group
			LinearLayoutWidget plotPanel = layout.addVerticalPanel(0,"Plot options",0);
			plotPanel.addComponent(noColorsRadio,0);
			plotPanel.addComponent(databaseValueRadio,0);
			plotPanel.addComponent(elevationList,0);
			reloadColumnsButton = plotPanel.addButton("Reload database column list",this,0);
			reloadPlotButton = plotPanel.addButton("Reload the plot", this, 0);
			elevationList.selectItem("Elevation");
			// The column list is usable only in "Use database value" mode. actionPerformed enables
			// it when that radio is selected.
			elevationList.setEnabled(false);
			// Picking a column sends onChange with elevationList as source, which redraws the map
			// in the new coloring.
			elevationList.getBroadcaster().addListener(this);
			colorButtonGroup.add(noColorsRadio);
			colorButtonGroup.add(databaseValueRadio);
			noColorsRadio.setSelected(true);
			noColorsRadio.addActionListener(this);
			databaseValueRadio.addActionListener(this);

			// Keep the other panels at normal size
			LayoutHelper.applyLayout(layout, -2, null, true);

			// Created here rather than in the constructor because the layout below needs it as the
			// panel that fills the remaining space.
			plotComposite = new Java2D_SimpleComposite(true);			
			plotComposite.setAxesVisible(false, false);
			
			// Place plot composite in the empty space
			layout.addComponent(plotComposite, 10);
			
			return layout;
		}
		catch ( Exception e )
		{
			ErrorLogger.log(e);
			return null;
		}
	}
	
	/** Obtain the plot control panel */
	protected JComponent createRightPanel ()
	{
		try
		{		
			return createPlotCountPanel();
		}
		catch ( Exception e )
		{
			ErrorLogger.log(e);
			return null;
		}
	}
	
	/** Obtain the vertical plot control panel */
	protected JComponent createPlotCountPanel ()
	{
		try
		{
			// Base layout widget for panel
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			
			// Nested layout widget for option panel
			LinearLayoutWidget plotCountPanel = layout.addHorizontalLayout(3, null,0);

			// Create a list of numbers for renderer grid panels
			for (int i=1; i<=10; i++)
				plotCountCombo.addItem(String.format("%d plots visible", i));
			// Index 3 is "4 plots visible"; refreshPlot turns index i into i+1 panels. The
			// listener is added after this call, so setting the default does not trigger a
			// refresh.
			plotCountCombo.setSelectedIndex(3);
			plotCountPanel.addComponent(plotCountCombo, 0);
			plotCountCombo.addItemListener(this);
			
			// Add widgets to nested layout
			plotCountPanel.addLabel("Left-click on a plot to show up option menu",2,0);
			reloadProfileButton = plotCountPanel.addButton( "Reload the current profile data", this, 0 );
			plotCountPanel.addSpacing(10);
			
			// Make sure nested layout occupies minimum space
			LayoutHelper.applyLayout(plotCountPanel, -2, null, true);
			
			// Place the stacked plot in the empty space
			layout.addComponent(stackedPlot, 10);
			
			return layout;
		}
		catch ( Exception e )
		{
			ErrorLogger.log(e);
			return null;
		}			
	}
	
	/** Instance number the host assigns through setNumber */
	protected int instanceId = 1;
	
	/**
	 * instanceId is only stored and returned. Changing it does not alter the panel count, which
	 * comes from plotCountCombo.
	 */
	@Override
	public int getNumber ()
	{
		return instanceId;
	}

	@Override
	public void setNumber (int number)
	{
		this.instanceId = number;		
	}
	
	/**
	 * A combo fires one ItemEvent for the deselected item and one for the selected item, so
	 * refreshPlot runs twice per change.
	 */
	@Override
	public void itemStateChanged (ItemEvent e)
	{
		try
		{
			// Are we responding to the plot count combo?
			if ( e.getSource() != plotCountCombo )
				return;
			
			// User changed the value of the list, so update the plot
			refreshPlot();
		}
		catch ( Exception ex )
		{
			ErrorLogger.log(ex);
		}				
	}

	@Override
	public void onChanged (Object source)
	{

	}

	/** Build the elevation list out of the columns we have in the database */
	protected void loadElevationList ()
	{
		try
		{
			ArrayList<String> columnNames = SurveyTools.listAllColumns();
			elevationList.setItems(columnNames);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * radiusField fires only when Enter is pressed. Each group of sources returns early, so one
	 * event triggers at most one action.
	 */
	@Override
	public void actionPerformed ( ActionEvent e )
	{
		try
		{
			// Parameters that affect interpolation?
			if ( e.getSource() == reloadProfileButton || e.getSource() == inverseFourthRadio ||
					e.getSource() == inverseSquareRadio || e.getSource() == radiusField )
			{
				computeInterpolation();
				return;
			}
			
			// Update the elevation list with columns from the database?			
			if ( e.getSource() == reloadColumnsButton )
			{
				loadElevationList();
				return;
			}
			
			// Did the user change a coloring option?
			if ( noColorsRadio == e.getSource() || databaseValueRadio == e.getSource() || reloadPlotButton == e.getSource() )
			{
				// Update the elevation list to match our radio selection
				elevationList.setEnabled( databaseValueRadio.isSelected() );
				
				// Reload coloring data
				reloadMap();
				
				return;
			}
		}
		catch ( Exception ex )
		{
			ErrorLogger.log(ex);
		}
	}

	/** Update plotted data */
	protected void refreshPlot ()
	{
		try
		{
			// Update max number of plots
			stackedPlot.setPanelCount( 1 + plotCountCombo.getSelectedIndex() );
			
			RefractionProject.getInstance().getDelayTimeModels().refresh();
			
			// Load profile data into the plot
			stackedPlot.setData(profileData);
			
			// Update the plot
			stackedPlot.repaint();
		}
		catch ( Exception e )
		{
			ErrorLogger.log(e);
		}
	}
	
	/** Compute the current line intepolation */
	protected void computeInterpolation ()
	{
		// The cursor changes sit in their own try blocks. A failure there does not skip the
		// interpolation, and the wait cursor is reset even when the interpolation throws, since
		// that exception is only logged.
		try
	    {
			if( AppContext.getInstance().getMainFrame() != null )
				AppContext.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    }
	    catch ( Exception e ) { ErrorLogger.log(e); }	
		
		try
		{
			// Allocate profile data
			profileData = new MemoryDataTable();
			profileData.setName("Interpolated");
			
			// Save this many points
			final int pointCount = 200;
			
			// Place interpolation points along line segment
			double x1 = pickHandler.startWorldX;
			double y1 = pickHandler.startWorldY;
			double dx = pickHandler.currentWorldX - pickHandler.startWorldX;
			double dy = pickHandler.currentWorldY - pickHandler.startWorldY;
			
			// Set the line model to match the handler
			interpolationModel.x1 = x1;
			interpolationModel.y1 = y1;
			interpolationModel.x2 = pickHandler.currentWorldX;
			interpolationModel.y2 = pickHandler.currentWorldY;
			interpolationModel.enabled = true;
			
			// Compute interpolation steps
			double stepX = dx / (pointCount - 1);
			double stepY = dy / (pointCount - 1);
			
			// Add columns for coordinates
			int eastingCol = profileData.addColumn("Easting", DataType.Double);
			int northingCol = profileData.addColumn("Northing", DataType.Double);
			
			// Add all the easting northing pairs
			for(int i=0; i < pointCount; i++)
			{
				int row = profileData.addRow();
				profileData.setValue(row, eastingCol, x1 + stepX * i );
				profileData.setValue(row, northingCol, y1 + stepY * i );
			}
			
			// Interpolate values on all interpolation points
			double radius = NumberParser.parseDouble(radiusField, 50, 1, 1000);
			boolean isInverse4 = inverseFourthRadio.isSelected();
			SurveyTools.interpolateCommonColumns(profileData, radius, isInverse4);
			
			// Update the plot
			refreshPlot();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
		
		try
	    {
			if( AppContext.getInstance().getMainFrame() != null )
				AppContext.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    }
	    catch ( Exception e ) { ErrorLogger.log(e); }			
	}
	
	/**
	 * This method handles two sources: the column list, which only redraws the map, and the rubber
	 * band pick, which recomputes the profile.
	 */
	@Override
	public void onChange ( Object source, Object reason )
	{
		try
		{
			if ( source == elevationList )
			{
				// Load the current elevation column
				reloadMap();

				return;
			}
			
			if ( source != pickHandler )
				return;
			
			// Ignore event if mouse is dragging
			if ( pickHandler.dragging )
				return;
			
			// Mouse released, compute the line location and update the profile
			computeInterpolation();
			
			// Update plot
			refreshPlot();	
			
			// Redraw the map so the red line follows the endpoints that computeInterpolation just
			// copied into interpolationModel.
			reloadMap();
		}
		catch ( Exception e )
		{
			ErrorLogger.log(e);
		}
	}

	/** Redraw the map with shot and receiver points and the interpolation line */
	protected void reloadMap ()
	{
		// All elements are cleared and rebuilt, so the two coloring modes never overlap on the
		// map. The interpolation line is added last in either mode.
		try
		{
			System.out.println("reloadMap()");
			Java2D_Widget mapWidget = plotComposite.getWidget();
			// Cleared first so the no-colors mode does not keep the previous column name as its
			// label.
			plotComposite.setColorLabel("");
			mapWidget.clearElements();
			
			// Plot all available data in the data table
			if ( noColorsRadio.isSelected() )
			{
				// Plot each point
				PointLayer layer = SurveyTools.createPointLayer("Shot");
				layer.markerShape = MarkerShape.FilledSquare;
				mapWidget.addElement(layer, -9999);
				layer = SurveyTools.createPointLayer("Receiver");
				layer.markerShape = MarkerShape.FilledSquare;
				mapWidget.addElement(layer, -9999);
			}

			// Color shot and receiver points on the map
			if ( databaseValueRadio.isSelected() )
			{
				// Get the coloring column
				String colorColumn = elevationList.getSelectedString();
				plotComposite.setColorLabel(colorColumn);
				
				// Place points on the map
				mapWidget.addElement( SurveyTools.createLabelledPointLayer("Shot", colorColumn), -9999);
				mapWidget.addElement( SurveyTools.createLabelledPointLayer("Receiver", colorColumn), -9999);
			}

			// Add the interpolation model to the view
			mapWidget.addElement(interpolationModel, -9999);
			
			mapWidget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			// The view is reset on every redraw, including a redraw after a pick.
			mapWidget.resetView();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
