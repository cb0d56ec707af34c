/*
 * Shows a map of a refraction model. A combo chooses the quantity used to colour shots and
 * receivers, check boxes toggle shots, receivers and an at-elevation mode, and the plot draws
 * those value layers, optional delay-time overlays and the project polygon. setModel rebuilds the
 * combo so its entries line up with pickableLayers, and redraw rebuilds every plot element from
 * the current selections. Events from the point handler select the nearest visible shot or
 * receiver. When polygon editing is enabled, a committed outline with at least three vertices
 * replaces the project polygon, which is then saved and broadcast.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseMoveHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ModelMapWidget extends LinearLayoutWidget implements ChangeListener2, ActionListener, ItemListener,KeyListener
{
	/**
	 * Each constant carries the description text shown for that mode.
	 */
	protected enum PickMode
	{
        Polygon("Define project polygon"),
        Shot("Select shot "),
        Receiver("Select receiver"),	
        Midpoint("Select midpoint");
       
        public final String Description;
        PickMode(String d)
        {
        	this.Description = d;
        }
	};
	protected PickMode pickMode = PickMode.Polygon;
	public Java2D_SimpleComposite plot;
	/**
	 * Entry i matches targetCombo entry i+1, because combo entry 0 is Surface Elevation.
	 */
	ArrayList<ModelLayer> pickableLayers = new ArrayList<ModelLayer>();
	public JComboBox<String> targetCombo = new JComboBox<String>();
	JCheckBox elevationCheck = new JCheckBox("Velocity at Elevation");
	JLabel elevationLabel = new JLabel("Elevation :");
	JTextField elevationField = new JTextField("0");
	
	public JCheckBox showShots = new JCheckBox("Show shots");
	public JCheckBox showReceivers = new JCheckBox("Show receivers");
	
	public JButton reloadButton;
	/**
	 * Set while setModel refills the combo, so that itemStateChanged ignores the events caused by
	 * adding and removing items.
	 */
	public boolean loading = false;

	protected MouseMoveHandler pointHandler;	
	protected MultiLineSegments polygonHandler;
	
	RefractionModel model;
	/**
	 * setModel resets this to null, so overlays must be supplied again after each new model.
	 */
	ArrayList<DelayTimeSectionModel> overlays;
	
	public ModelMapWidget(boolean buttons, boolean polygon)
	{
		super(LinearLayoutWidget.Orientation.Vertical, 0, null);
		try
		{
			
			LinearLayoutWidget topStrip = addVerticalPanel(0,null,0);
			topStrip.addComponent(targetCombo,0);
			topStrip.addComponent(elevationCheck,0);
			topStrip.addComponent(elevationLabel,0);
			topStrip.addComponent(elevationField,10);
			
			// Item events from the combo and the check box go to itemStateChanged; pressing Enter
			// in the elevation field goes to actionPerformed.
			targetCombo.addItemListener(this);
			elevationCheck.addItemListener(this);
			elevationField.addActionListener(this);
			
			
			LinearLayoutWidget bottomStrip = addVerticalPanel(0, null, 0);
			
			bottomStrip.addComponent(showReceivers,0);
			showReceivers.setSelected(true);
			showReceivers.addActionListener(this);
			
			bottomStrip.addComponent(showShots,0);
			showShots.setSelected(true);
			showShots.addActionListener(this);
			
			reloadButton = bottomStrip.addButton("Reload plot",this,0);
			bottomStrip.addSpacing(10);
			
			LayoutHelper.applyLayout(topStrip, -2, null, true);
			LayoutHelper.applyLayout(bottomStrip, -2, null, true);

			plot = new Java2D_SimpleComposite(true);
			plot.setAxesVisible(true, true);
			plot.setScrollBarsVisible(true, true);
			addComponent(plot,10);
			
			// Without polygon editing, polygonHandler stays null and the polygon branch of
			// onChange is never taken.
			if (polygon)
			{
				polygonHandler = new MultiLineSegments();
				polygonHandler.addListener(this);
				polygonHandler.closed = true;
				
				plot.getWidget().addEventHandler(polygonHandler);	
			}
			pointHandler = new MouseMoveHandler();
			pointHandler.addListener(this);
			plot.getWidget().addEventHandler(pointHandler);		
			
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
	}
	
	public void setOverlays(ArrayList<DelayTimeSectionModel> newModels)
	{
		try
		{
			
			overlays = newModels;
			redraw();
			
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
	}
	
	public void setModel(RefractionModel newModel)
	{
		
		try
		{

			loading = true;
			
			model = newModel;
			overlays = null;
			pickableLayers.clear();
			targetCombo.removeAllItems();
			targetCombo.addItem("Surface Elevation");
			
			int layerCount = model.getLayerCount();
			for (int i=0;i< layerCount;i++)
			{
				Layer layer = model.getLayer(i);
				LayerAttribute[] atts = layer.getInputParameters();
				for (LayerAttribute at:atts)
				{
					ModelLayer mlayer = layer.getParameter(at);
					String name = layer.getLayerName()+ " : "+at.toString();
					targetCombo.addItem(name);
					pickableLayers.add(mlayer);
				}
			}
			
			// Statics columns are added after all layer entries; redraw relies on this order to
			// recognise them by index.
			ArrayList<String> extraLabels = model.getStaticsColumns();
			for (int i=0;i<extraLabels.size();i++)
			{
				String label = extraLabels.get(i);
				targetCombo.addItem(label);
			}
			
			// loading is cleared before the selection is set; redraw is still called explicitly,
			// because selecting an index that is already selected fires no item event.
			loading = false;
			targetCombo.setSelectedIndex(0);
			
			redraw();
			
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
		
	}
	
	public void redraw()
	{
		try
		{

			Java2D_Widget widget = plot.getWidget();
			widget.clearElements();
				
			// With no model, the plot is left empty and its view is reset.
			if (model == null)
			{
				widget.resetView();
				return;
			}
			
			Boolean isSurface = false;
			Boolean isExtra = false;
			int targetIndex = targetCombo.getSelectedIndex();
			// The index is -1 when the combo is empty, which leaves the plot cleared.
			if (targetIndex<0)
				return;
			
			// Entry 0 is the surface elevation, then one entry per layer parameter, then the extra labels.
			String name = "";
			if (targetCombo.getItemAt(targetIndex).toString().equals("Surface Elevation"))
			{
				isSurface = true;
				name = "Elevation";
			}
			// For example, with two layers of two parameters each, pickableLayers has 4 entries,
			// so combo indexes 1 to 4 are parameters and index 5 onward are extra labels.
			if (targetIndex >= pickableLayers.size()+1)
				isExtra = true;
			if (isExtra)
			{
				name = targetCombo.getItemAt(targetIndex).toString();
			}
			else if (!isSurface)
			{
				// Subtracts one to skip the Surface Elevation entry.
				ModelLayer layer = pickableLayers.get(targetIndex-1);
				Layer modelLayer = layer.getModelSpec();
				name = model.columnName(modelLayer.getModelIndex(), layer.getDataType());
			}
			
			boolean atElevation = elevationCheck.isSelected();
			// Non-numeric text throws NumberFormatException; the outer catch logs it and leaves
			// the plot cleared.
			double elevation = Double.parseDouble(elevationField.getText());
			
			if (showShots.isSelected())
			{
				// Each value layer has its own try, so a failure building the shot layer still
				// lets the receiver layer be drawn; these errors are printed rather than logged.
				try
				{
					widget.addElement(model.createValueLayer("Shot", name,elevation,atElevation),0);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (showReceivers.isSelected())
			{
				try
				{
					widget.addElement(model.createValueLayer("Receiver", name,elevation,atElevation),0 );
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}				
			}
			
			if (overlays != null)
			{
				for (int i=0;i < overlays.size();i++)
				{
					widget.addElement(overlays.get(i), DelayTimeSectionModel.LINE_LAYER_ID);
				}
			}
			
			// The project polygon is always added, with layer id -9999, and the view is reset only
			// after every element is in place.
			widget.addElement(RefractionProject.getInstance().getPolygon(), -9999);
			widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			widget.resetView();
		}	
		catch(Exception err)
		{
			ErrorLogger.log(err);
		}		
	}

		
	/**
	 * A change in the combo's selection fires both a deselect and a select event, so one change
	 * can trigger redraw twice.
	 */
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{

			if (loading)
				return;
			if (e.getSource() == targetCombo)
				redraw();
			if (e.getSource() == elevationCheck)
			{
				// Elevation mode disables the target combo while it is checked.
				targetCombo.setEnabled(!elevationCheck.isSelected());
				
				redraw();
			}
				
		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
		
	}

	/**
	 * Every registered action source leads here and redraws the plot: both show check boxes, the
	 * reload button and Enter in the elevation field.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{

			redraw();
		}	
		catch(Exception err)
		{
			ErrorLogger.log(err);
		}
	}


	/**
	 * Compares squared distances, so a point 3 east and 4 north of the cursor scores 25. Shots are
	 * scanned first, and a receiver replaces the best shot only when it is strictly closer, so
	 * ties go to the shot. When both sets are hidden or empty, bestIndex stays -1 and the
	 * selection is not changed.
	 */
	void selectNearestPoint()
	{
		try
		{
			
			double x = pointHandler.worldX;
			double y = pointHandler.worldY;
			
			double bestDist = Double.MAX_VALUE;
			DataTable shotTable = model.getShotTable();
			DataTable receiverTable = model.getReceiverTable();
			int sRows = shotTable.getRowCount();
			int rRows = receiverTable.getRowCount();
			Boolean isShot = true;
			int bestIndex = -1;
			
			int sX = shotTable.getColumnIndex("Easting");
			int sY = shotTable.getColumnIndex("Northing");
			if (showShots.isSelected())
			{
				for (int i=0;i<sRows;i++)
				{
					double tempX = shotTable.getDouble(i, sX);
					double tempY = shotTable.getDouble(i, sY);
					double dX = tempX - x;
					double dY = tempY - y;
					double dist = dX*dX + dY*dY;
					if (dist < bestDist)
					{
						bestDist = dist;
						bestIndex = i;
						isShot = true;
					}
				}
			}

			int rX = receiverTable.getColumnIndex("Easting");
			int rY = receiverTable.getColumnIndex("Northing");
			if (showReceivers.isSelected())
			{
				for (int i=0;i<rRows;i++)
				{
					double tempX = receiverTable.getDouble(i, rX);
					double tempY = receiverTable.getDouble(i, rY);
					double dX = tempX - x;
					double dY = tempY - y;
					double dist = dX*dX + dY*dY;
					if (dist < bestDist)
					{
						bestDist = dist;
						bestIndex = i;
						isShot = false;
					}
				}			
			}
			
			if (bestIndex>=0)
				model.setSelection(bestIndex, isShot);

		}
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
	}
	
	@Override
	public void onChange(Object source, Object data)
	{
		try
		{

			// Polygon updates are ignored while the user is still rubber-banding, until the
			// outline is committed, and when it has fewer than three points.
			if (source == polygonHandler)
			{
				if (polygonHandler.rubberBanding)
					return;
				if (!polygonHandler.committed)
					return;
				int count = polygonHandler.getPointCount();
				if (polygonHandler.getPointCount() < 3)
					return;
				ExclusionPolygon poly = RefractionProject.getInstance().getPolygon();
				// New arrays replace the coordinates of the shared project polygon object itself,
				// so every holder of that object sees the new outline.
				poly.xs = new double[count];
				poly.ys = new double[count];
				for (int i=0;i<count;i++)
				{
					poly.xs[i] = polygonHandler.getVertexX(i);
					poly.ys[i] = polygonHandler.getVertexY(i);
				}
				// The polygon is saved first and the change is broadcast afterwards.
				RefractionProject.getInstance().savePolygon();
				Broadcaster.broadcast(Broadcaster.BroadcastEvent.ProjectPolygonModified, source, null);
			}
			
			// A polygon event falls through to this check and returns here, so only point-handler
			// events select a point.
			if (source != pointHandler)
				return;
			
			selectNearestPoint();
			
		}
		
		catch (Exception err)
		{
			ErrorLogger.log(err);
		}
		
	}

	/**
	 * Key events have no effect in this widget.
	 */
	@Override
	public void keyTyped(KeyEvent e)
	{
		
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		
	}


}
