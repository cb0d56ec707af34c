/*
 * Provides a Swing panel for choosing a database table of well tops, its easting, northing and
 * well-top columns, a reference two-way time, a velocity mode and an interval velocity, then
 * writes per-trace surface values into a DataSet's trace headers. The points load lazily into
 * pointTable and a Grid2d interpolator through buildInterpolator, and the two apply methods share
 * that cache. Changing the table or any column combo, or reloading, sets interpolator to null so
 * the next apply call rebuilds it. The reload button reloads tables, while the overlay checkbox,
 * apply button and onChanged fire the notifier so listeners can re-run an apply method.
 */
package com.BrasaLin.Windows.Volume.Stack;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.data.MarkerSet;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid2d;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.grid3.VelocityField;
import com.BrasaLin.gridding.SurfaceGridder;
import com.BrasaLin.project2.Project;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class VolumeStack_InterpolatedWellTopWidget extends LinearLayoutWidget
implements ParameterListener, ActionBroadcaster.ChangeListener2, 
ActionListener, ListSelectionListener
{
	//////////////////////////////////////////////////////////////////////////////
	protected ActionBroadcaster notifier = new ActionBroadcaster();
	/**
	 * Listeners registered here are told when the overlay is toggled, Apply is pressed or
	 * onChanged fires; the widget itself doesn't call the apply methods.
	 */
	public ActionBroadcaster getNotifier()
		{	return notifier;	}
	//////////////////////////////////////////////////////////////////////////////
	protected JCheckBox overlayCheckBox = new JCheckBox("Overlay interpolated well tops");
	/**
	 * The table, easting, northing and well-top combos are read only by buildInterpolator; any
	 * change to them through onChange discards the cached interpolator.
	 */
	protected ComboStringListWrapper tableCombo = new ComboStringListWrapper();
	protected JButton reloadButton = new JButton("Reload tables");
	protected ComboStringListWrapper eastingCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper northingCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper wellTopCombo = new ComboStringListWrapper();
	protected SliderWidget travelTimeSlider;
	protected SliderWidget intervalVelocitySlider;
	protected RadioPanel velocityPanel;
	protected JButton applyButton;

	////////////////////////////////////////////////////////////////////////////////
	public VolumeStack_InterpolatedWellTopWidget()
	{
		// Stacks children vertically; each addComponent call passes 0 as its second argument.
		super(LinearLayoutWidget.Orientation.Vertical, 3, null);
		
		try
		{
			JLabel l1 = new JLabel("<HTML>The well-top database tables are found by selecting the menu  item \"QC ==> View volumes\", then select the \"Well top tables\" tab page.</HTML>");
			l1.setBorder(BorderFactory.createRaisedBevelBorder());
			this.addComponent(l1, 0);
			
			this.addSpacing(12);
			
			this.addComponent(overlayCheckBox, 0);
			overlayCheckBox.addActionListener(this);
			
			GridLayoutWidget g1 = this.addGrid(0, "Select table and columns", 0);
			int i1 = 0;
			g1.addRow(i1++, new JLabel("Table"), tableCombo);
			g1.addRow(i1++, new JLabel(" "), reloadButton);
			reloadButton.addActionListener(this);
			g1.addRow(i1++, new JLabel("Easting"), eastingCombo);
			g1.addRow(i1++, new JLabel("Northing"), northingCombo);
			g1.addRow(i1++, new JLabel("Well top"), wellTopCombo);
			
			tableCombo.getBroadcaster().addListener(this);
			eastingCombo.getBroadcaster().addListener(this);
			northingCombo.getBroadcaster().addListener(this);
			wellTopCombo.getBroadcaster().addListener(this);
			
			// Default column names are preselected here, before reloadTables at the end of the
			// constructor fills the combos from the database.
			eastingCombo.selectItem("Easting");
			northingCombo.selectItem("Northing");
			wellTopCombo.selectItem("KCTYGRP");

			travelTimeSlider = new SliderWidget(this, null, "Two-way travel time", 0, 500.0, 0.0, 4000.0);
			this.addComponent(travelTimeSlider, 0);
			
			velocityPanel = new RadioPanel(LinearLayoutWidget.Orientation.Vertical, 
				"Velocity selection", 
				"Use a constant velocity selected below", 
				"Use velocity interpolated from stacking velocity field", 
				"Treat the selected column as a time surface");
			// Index 1 (stacking velocity field) starts selected; the apply methods compare the
			// index with 1 and 2, so the button order above must not change.
			velocityPanel.setSelectedIndex(1);
			this.addComponent(velocityPanel, 0);
			velocityPanel.getBroadcaster().addListener(this);
			
			intervalVelocitySlider = new SliderWidget(this, null, "Interval velocity", 0, 10000.0, 100.0, 15000.0);
			this.addComponent(intervalVelocitySlider, 0);
			
			applyButton = this.addButton("Apply options", this, 0);
			this.addSpacing(10);
			LayoutHelper.applyLayout(this, -2, null, true);
			
			// Fills the table combo last, after every combo already has this widget as a listener.
			reloadTables();
		}
		catch (Exception ex)
		{	ErrorLogger.log(ex);	}
	}
	/**
	 * Cached state shared by buildInterpolator and both apply methods; wellTopColumn keeps the
	 * column name from the last build, even if the combo has changed since.
	 */
	protected DataTable pointTable;
	protected String wellTopColumn;
	protected Grid2d interpolator;
	////////////////////////////////////////////////////////////////////////////////
	protected Database getDatabase()
	{
		return Project.getInstance().getDatabase();
	}
	////////////////////////////////////////////////////////////////////////////////
	public void applyStackingVelocity(DataSet dataSet, String surfaceName)
	{
		try
		{
			// With the overlay unchecked this method returns before touching the DataSet, so
			// headers from an earlier run stay as they were.
			if (overlayCheckBox.isSelected() == false)
				return;
			
			if (dataSet == null)
				return;
			
			if (interpolator == null)
				buildInterpolator();
			
			// buildInterpolator leaves interpolator null when the table is missing, empty or fails
			// to load, so nothing is written in that case.
			if (interpolator == null)
				return;
			
			// can I use a velocity field?
			boolean createSurfaceFromVf = false;
			VelocityField velocityField = RefractionProject.getInstance().getVelocityVersions().firstModel();
			// Falls back to the constant slider velocity when the velocity field is absent or has
			// no points, even if mode 1 is selected.
			if (velocityPanel.getSelectedIndex() == 1
			&& velocityField != null
			&& velocityField.pointCount() > 0)
				createSurfaceFromVf = true;
			
			// should I treat the surface as a time surface?
			boolean treatAsTimeSurface = (velocityPanel.getSelectedIndex() == 2);
			
			MarkerSet markerSet = dataSet.getMarkers();
			// Replaces every marker on the DataSet with one black filled square named after the
			// surface.
			markerSet.clear();
			markerSet.addMarker(surfaceName, Color.black, 3, MarkerShape.FilledSquare);
			
			int interpColumn = dataSet.getSchema().addColumn("Trace", surfaceName, com.PecosCore.Data.DataType.Float);
			int zeroTimeColumn = dataSet.getSchema().addColumn("Trace", "ZeroMeanSurface", com.PecosCore.Data.DataType.Float);
			
			// set default values
			for (int t1 = 0; t1 < dataSet.getTraceCount(); t1++)
			{	dataSet.getTrace(t1).getHeaders().setFloat(interpColumn, -9999.0f);	
				dataSet.getTrace(t1).getHeaders().setFloat(zeroTimeColumn, -9999.0f);	
			}
			
			pointTable.getColumnIndex("X");
			pointTable.getColumnIndex("Y");
			pointTable.getColumnIndex("Z");
			
			// part 2, interpolate a surface from the tops

			if (dataSet.getSchema().hasColumn("Trace", "CdpX") == false)	return;
			if (dataSet.getSchema().hasColumn("Trace", "CdpY") == false)	return;
			int cdpxColumn = dataSet.getSchema().getColumnIndex("Trace", "CdpX");
			int cdpyColumn = dataSet.getSchema().getColumnIndex("Trace", "CdpY");

			double travelTimeMS = this.travelTimeSlider.getValue();
			double intervalVelocity = this.intervalVelocitySlider.getValue();
			
			for (int t1 = 0; t1 < dataSet.getTraceCount(); t1++)
			{	DataRow r = dataSet.getTrace(t1).getHeaders();
				double cdpx = r.getDouble(cdpxColumn);
				double cdpy = r.getDouble(cdpyColumn);
				
				if (createSurfaceFromVf)
					intervalVelocity = velocityField.sampleAt(cdpx, cdpy, travelTimeMS);

				float depthMeters = interpolator.interpolate(cdpx, cdpy);
				// Converts the interpolated depth to time above the reference: with 500 ms, 1000 m
				// and 10000 as velocity, 500 - 2000*1000/10000 gives 300 ms.
				double timeMS = travelTimeMS - 2000.0 * depthMeters / intervalVelocity;

				if (treatAsTimeSurface)
					timeMS = travelTimeMS + depthMeters;
				
				// ZeroMeanSurface receives the raw interpolated value, while the surface column
				// gets the derived time.
				r.setDouble(zeroTimeColumn, (double)depthMeters);
				r.setDouble(interpColumn, timeMS);
			}
		}
		catch (Exception ex)
		{	ErrorLogger.log(ex);	}
	}
	////////////////////////////////////////////////////////////////////////////////
	public void applyInterpolatedWellTops(DataSet dataSet, String surfaceName)
	{
		try
		{
			if (dataSet == null)
				return;
			
			if (interpolator == null)
				buildInterpolator();
			
			MarkerSet markerSet = dataSet.getMarkers();
			markerSet.clear();
			markerSet.addMarker(surfaceName, Color.black, 3, MarkerShape.FilledSquare);
			
			int interpColumn = dataSet.getSchema().addColumn("Trace", surfaceName, com.PecosCore.Data.DataType.Float);
			int zeroTimeColumn = dataSet.getSchema().addColumn("Trace", "ZeroMeanSurface", com.PecosCore.Data.DataType.Float);
			int zeroColumn = dataSet.getSchema().addColumn("Trace", wellTopColumn, com.PecosCore.Data.DataType.Float);
			
			// Defaults are written before the overlay check, so an unchecked overlay resets all
			// three columns to -9999 on every trace.
			for (int t1 = 0; t1 < dataSet.getTraceCount(); t1++)
			{	dataSet.getTrace(t1).getHeaders().setFloat(interpColumn, -9999.0f);	
				dataSet.getTrace(t1).getHeaders().setFloat(zeroTimeColumn, -9999.0f);	
				dataSet.getTrace(t1).getHeaders().setFloat(zeroColumn, -9999.0f);	
			}
			
			if (overlayCheckBox.isSelected() == false)
				return;
			
			if (pointTable == null)
				return;
			
			int rowCount = pointTable.getRowCount();
			if (rowCount < 1)
				return;
			
			int xc = pointTable.getColumnIndex("X");
			int yc = pointTable.getColumnIndex("Y");
			int zc = pointTable.getColumnIndex("Z");
			// Reads the well-top column by the name saved during the last buildInterpolator, next
			// to the X, Y and Z columns of the point table.
			int tc = pointTable.getColumnIndex(wellTopColumn);
			
			// part 2, interpolate a surface from the tops

			if (dataSet.getSchema().hasColumn("Trace", "CdpX") == false)	return;
			if (dataSet.getSchema().hasColumn("Trace", "CdpY") == false)	return;
			int cdpxColumn = dataSet.getSchema().getColumnIndex("Trace", "CdpX");
			int cdpyColumn = dataSet.getSchema().getColumnIndex("Trace", "CdpY");
		
			// here is where I must apply interpolation to the points
			
			double travelTimeMS = this.travelTimeSlider.getValue();
			double intervalVelocity = this.intervalVelocitySlider.getValue();
			
			for (int t1 = 0; t1 < dataSet.getTraceCount(); t1++)
			{	DataRow r = dataSet.getTrace(t1).getHeaders();
				double px = r.getDouble(cdpxColumn);
				double py = r.getDouble(cdpyColumn);
				
				// sumW starts at 1e-60 so the division below is never 0/0, while the offset stays
				// far too small to change a result.
				double sumZ = 0;
				double sumT = 0;
				double sumW = 1.0e-60;
				// Every trace visits every point in the table, so the cost grows with traces times
				// points.
				for (int t2 = 0; t2 < pointTable.getRowCount(); t2++)
				{	
					double dx = px - pointTable.getDouble(t2, xc);
					double dy = py - pointTable.getDouble(t2, yc);
					
					double z = pointTable.getDouble(t2, zc);
					double top = pointTable.getDouble(t2, tc);
					
					// inverse squared distance weighting
					double weight = 1 / (1 + dx*dx + dy*dy);
					double weightSQ = weight*weight;
				
					sumT += top * weightSQ;
					sumZ += z * weightSQ;
					sumW += weightSQ;
				}
				double averageTop = sumT / sumW;
				double averageZ = sumZ / sumW;
				
				// Uses the same depth-to-time conversion as applyStackingVelocity, but always with
				// the slider's constant velocity.
				double averageZ2 = travelTimeMS - 2000.0 * averageZ / intervalVelocity;
				
				r.setDouble(zeroColumn, averageTop);
				r.setDouble(zeroTimeColumn, averageZ);
				r.setDouble(interpColumn, averageZ2);
			}
		}
		catch (Exception ex)
		{	ErrorLogger.log(ex);	}
	}
	////////////////////////////////////////////////////////////////////////////////
	protected void buildInterpolator()
	{
		try
		{
			// Both caches are cleared first, so an early return or an exception leaves them null
			// rather than stale.
			interpolator = null;
			pointTable = null;
			
			String dataTable = tableCombo.getSelectedString();
			String xColumn = eastingCombo.getSelectedString();
			String yColumn = northingCombo.getSelectedString();
			wellTopColumn = wellTopCombo.getSelectedString();
			
			// The loaded table is read back by the fixed column names X, Y and Z whatever names
			// were chosen in the combos.
			pointTable = SurfaceGridder.loadSurfacePoints(dataTable, xColumn, yColumn, wellTopColumn);
			if (pointTable == null)
				return;
		
			int rowCount = pointTable.getRowCount();
			if (rowCount < 1)
				return;
			
			int xc = pointTable.getColumnIndex("X");
			int yc = pointTable.getColumnIndex("Y");
			int zc = pointTable.getColumnIndex("Z");
			
			double[] x = new double[rowCount];
			double[] y = new double[rowCount];
			double[] value = new double[rowCount];
			
			for (int t1 = 0; t1 < rowCount; t1++)
			{	
				x[t1] = pointTable.getDouble(t1, xc);
				y[t1] = pointTable.getDouble(t1, yc);
				value[t1] = pointTable.getDouble(t1, zc);
			}
			
			// ok, now I have 1D arrays of my data, do the interpolation
			
			interpolator = new Grid2d();
			interpolator.setPoints(x, y, value);
			
			double xh = 200.0;
			if (RefractionProject.getInstance().isLargeScale())
				xh = 500;
			interpolator.smoothing = true;
			interpolator.compute(2000.0, xh, true);
		}
		catch (Exception ex)
		{	ErrorLogger.log(ex);	}
	}
	////////////////////////////////////////////////////////////////////////////////
	public void reloadTables()
	{
		try
		{
			interpolator = null;
			
			// Discarding the interpolator first means the next apply call rebuilds it from the
			// refreshed table list.
			ArrayList items = this.getDatabase().getTableNames();
			tableCombo.setItems(items);
			
			reloadColumns();
		}
		catch (Exception ex)
		{	ErrorLogger.log(ex);	}
	}
	////////////////////////////////////////////////////////////////////////////////
	public void reloadColumns()
	{
		try
		{
			String tableName = tableCombo.getSelectedString();
			// With no table selected the column combos keep their old items.
			if (tableName == null)
				return;
			if (tableName.length() < 1)
				return;
			
			ArrayList columnNames = this.getDatabase().getColumnNames(tableName);
			// All three column combos get the same list of column names from the selected table.
			eastingCombo.setItems(columnNames);
			northingCombo.setItems(columnNames);
			wellTopCombo.setItems(columnNames);
			
			interpolator = null;
		}
		catch (Exception ex)
		{	ErrorLogger.log(ex);	}
	}
	////////////////////////////////////////////////////////////////////////////////
	public void onChanged(Object sender)
	{
		try
		{
			// Passes no arguments; listeners only learn that some parameter changed.
			notifier.notifyListeners(this, null);
		}
		catch (Exception ex)
		{	ErrorLogger.log(ex);	}
	}
	/////////////////////////////////////////  ////////////////////////////////////////
	public void valueChanged(ListSelectionEvent e)
	{	
	}
	////////////////////////////////////////////////////////////////////////////////
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The reload button only refreshes the combos; the overlay checkbox and Apply notify
			// listeners, and other sources are ignored.
			if (e.getSource() == reloadButton)
			{	reloadTables();		return;	}
			if (e.getSource() == overlayCheckBox)
			{	notifier.notifyListeners(this, null);	return;	}
			if (e.getSource() != applyButton)	return;
				
			notifier.notifyListeners(this, null);
		}
		catch (Exception ex)
		{	ErrorLogger.log(ex);	}
	}
	////////////////////////////////////////////////////////////////////////////////
	public void onChange(Object sender, Object args)
	{
		try
		{
			// A table change reloads the columns (which also clears the interpolator); a column
			// change only clears it, and changes from the velocity panel match no branch and do
			// nothing here.
			if (sender == tableCombo)
			{	reloadColumns();
				interpolator = null;
			}
			else if (sender == eastingCombo
			||	sender == northingCombo
			||	sender == wellTopCombo)
				interpolator = null;
		}
		catch (Exception ex)
		{	ErrorLogger.log(ex);	}
	}
}
