/*
 * Provides an editor for a 2D velocity model, with tabs of parameter panels and buttons on the
 * left and a plot of the model and an optional polygon on the right. Each button handler reads its
 * panel values, calls one VelocityModel2D operation, then calls updateView to rebuild the plot.
 * The polygon is drawn through a MultiLineSegments handler that setupView installs on the plot.
 * When that handler reports a committed outline, onChange copies its vertices into an
 * ExclusionPolygon overlay, which the polygon smoothing and velocity actions use until Clear
 * polygon drops it.
 */
package com.BrasaLin.Windows.Synthetic;

import com.PecosCore.Windows.Parameter.ParameterPanel;
import com.PecosCore.Windows.Parameter.Parameter_Grid;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class Synthetic2DWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, ActionListener
{
   /**
    * Each ParameterPanel holds one grid under the group name kept in the matching field, and reads
    * in actionPerformed must use that same name.
    */
   protected ParameterPanel initialParams;
   protected String initialGroupName = "Initial";
   protected JButton createInitialButton;
   
   protected ParameterPanel layerParams;
   protected String layerGroupName = "Layer";
   protected JButton setLayerButton;
   
   protected ParameterPanel smoothParams;
   protected String smoothGroupName = "Smooth";
   protected JButton smoothAllButton;
   protected JButton smoothPolygonButton;
   protected JButton clearPolygonButton;
   protected JButton setVelocityButton;
   protected JButton openModelButton;
   protected JButton saveModelButton;
   
   protected ParameterPanel shootParams;
   protected String shootGroupName = "Shoot";
   protected JButton createShotsButton;
   
   protected Java2D_SimpleComposite plotComposite;
   /**
    * Single model instance, changed in place by every action and redrawn by updateView.
    */
   protected VelocityModel2D model = new VelocityModel2D();
   protected MultiLineSegments polygonHandler;
   /**
    * Null until a committed outline of at least three points arrives, and again after Clear
    * polygon; the polygon actions return early while it is null.
    */
   protected ExclusionPolygon polygonOverlay;
   
   public Synthetic2DWidget()
   {
      super(JSplitPane.HORIZONTAL_SPLIT);
      
      try
      {
         JTabbedPane tabs = new JTabbedPane();
         
         LinearLayoutWidget layout = LinearLayoutWidget.create(0, null);
         
         LinearLayoutWidget initialLayout = layout.addVerticalPanel(0, "Initial model", 0);
         initialParams = new ParameterPanel(null);
         Parameter_Grid initialGrid = initialParams.addGrid(initialGroupName, "Default");
         // These texts are what the panel shows; actionPerformed passes its own fallbacks, e.g.
         // Width falls back to 5000 although the panel shows 10000.
         initialGrid.addParameter("Width", "Total width(m)", "10000");
         initialGrid.addParameter("Height", "Total height(m)", "4000");
         initialGrid.addParameter("v0", "Top velocity", "1500");
         initialGrid.addParameter("v1", "Bottom velocity", "6000");
         initialLayout.addComponent(initialParams.getPanel(), 0);
         createInitialButton = initialLayout.addButton("Create initial model", this, 0);
         
         LinearLayoutWidget layerLayout = layout.addVerticalPanel(0, "Define rectangular layer", 0);
         layerParams = new ParameterPanel(null);
         Parameter_Grid layerGrid = layerParams.addGrid(layerGroupName, "Default");
         layerGrid.addParameter("Top", "Top", "50");
         layerGrid.addParameter("Bottom", "Bottom", "100");
         layerGrid.addParameter("Left", "West", "0");
         layerGrid.addParameter("Right", "East", "10000");
         layerGrid.addParameter("Velocity", "Velocity", "2000");
         layerLayout.addComponent(layerParams.getPanel(), 0);
         setLayerButton = layerLayout.addButton("Set layer", this, 0);
         
         LinearLayoutWidget smoothLayout = layout.addVerticalPanel(0, "Smooth model", 0);
         smoothParams = new ParameterPanel(null);
         Parameter_Grid smoothGrid = smoothParams.addGrid(smoothGroupName, "Default");
         smoothGrid.addParameter("Radius", "Smooth radius(m)", "10");
         smoothLayout.addComponent(smoothParams.getPanel(), 0);    
         smoothAllButton = smoothLayout.addButton("Smooth the entire model", this, 0);
         smoothPolygonButton = smoothLayout.addButton("Just smooth inside polygon", this, 0);
         
         setVelocityButton = layout.addButton("Set velocity inside polygon", this, 0);
         clearPolygonButton = layout.addButton("Clear polygon", this, 0);
         
         layout.addSpacing(10);
         openModelButton = layout.addButton("Open model", this, 0);
         saveModelButton = layout.addButton("Save model", this, 0);         
         
         layout.addSpacing(10);
         tabs.addTab("Model", layout);
         
         LinearLayoutWidget shootLayout = LinearLayoutWidget.create(0, null);
         LinearLayoutWidget shootOptionsLayout = shootLayout.addVerticalPanel(0, "Shooting options", 0);
         shootParams = new ParameterPanel(null);
         Parameter_Grid shootGrid = shootParams.addGrid(shootGroupName, "Default");
         shootGrid.addParameter("Offset", "Maximum offset(m)", "3000");
         shootGrid.addParameter("Time", "Time (ms)", "2000");
         shootOptionsLayout.addComponent(shootParams.getPanel(), 0);
         
         createShotsButton = shootOptionsLayout.addButton("Create model", this, 0);
         
         shootLayout.addSpacing(10);
         tabs.addTab("Shoot", shootLayout);
         
         // Tabs on the left and the plot on the right of the horizontal split.
         setLeftComponent(tabs);
         
         plotComposite = new Java2D_SimpleComposite(false);
         setRightComponent(plotComposite);
         
         polygonHandler = new MultiLineSegments();
         polygonHandler.addListener(this);
         polygonHandler.closed = true;
         
         // updateView puts the model on the plot before setupView resets the view and installs the
         // polygon handler as its only event handler.
         updateView();
         setupView();
         
         LayoutHelper.applyLayout(this, -2, null, true);
      }
      catch (Exception e)
      {
         ErrorLogger.log(e);
      }
   }
   
   @Override
   public void onChange(Object source, Object caller)
   {
      try
      {
         // Only the polygon handler's notifications are acted on; any other source is ignored.
         if (source == polygonHandler) 
         {
            // Notifications while the outline is still being dragged or not yet committed are
            // skipped, so the overlay changes only on a finished outline.
            if (polygonHandler.rubberBanding)
               return;
            if (!polygonHandler.committed)
               return;            
            
            // Copy the finished outline into a translucent overlay polygon
            int count = polygonHandler.getPointCount();
            // Fewer than three vertices cannot enclose an area, so any earlier overlay is kept
            // unchanged.
            if (polygonHandler.getPointCount() < 3)
               return;
            
            // A new overlay replaces the old one instead of being updated, so arrays from an
            // earlier polygon are never shared.
            polygonOverlay = new ExclusionPolygon();
            polygonOverlay.xs = new double[count];
            polygonOverlay.ys = new double[count];
            // Gray with alpha 100 out of 255, so the model stays visible under the fill.
            polygonOverlay.fillColor = new Color(100, 100, 100, 100);
            
            for (int i = 0; i < count; ++i)
            {
               polygonOverlay.xs[i] = polygonHandler.getVertexX(i);
               polygonOverlay.ys[i] = polygonHandler.getVertexY(i);
            }
            
            updateView();
         }
      }
      catch (Exception e)
      {
         ErrorLogger.log(e);
      }
   }   
   
   protected void setupView()
   {
      try
      {
         Java2D_Widget widget = plotComposite.getWidget();
         // Removing all handlers first keeps the polygon handler from being registered twice if
         // this runs again.
         widget.clearEventHandlers();
         widget.resetView();
         widget.addEventHandler(polygonHandler);
      }
      catch (Exception e)
      {
         ErrorLogger.log(e);
      }
   }
   
   protected void updateView()
   {
      try
      {
         Java2D_Widget widget = plotComposite.getWidget();
         // The element list is rebuilt from scratch on every call, with the model added before the
         // overlay.
         widget.clearElements();
         widget.addElement(model, -9999);
         if (polygonOverlay != null)
            widget.addElement(polygonOverlay, -9999);
         widget.getTransform().setLayerType(ViewTransform.LayerType.Inverted);
         widget.refresh();
      }
      catch (Exception e)
      {
         ErrorLogger.log(e);
      }
   }   
   @Override
   public void actionPerformed(ActionEvent e) 
   {
      try 
      {   
         // The handlers are separate if statements rather than one else-if chain, but each button
         // is a separate object and an event has one source, so at most one handler runs.
         if (e.getSource() == openModelButton)
         {
            String fileName = FileDialogs.chooseFile();
            // A null file name ends the handler without touching the model.
            if (fileName == null) return;
            
            model.load(fileName);
            updateView();            
         }
         
         if (e.getSource() == saveModelButton)
         {
            String fileName = FileDialogs.chooseSaveFile("2dmodel");
            if (fileName == null) return;
            
            model.save(fileName);
            updateView();            
         }
         
         if (e.getSource() == smoothPolygonButton)
         {
            if (polygonOverlay == null) return;
            
            // Radius is read with fallback 0 and bounds 0 to 50.
            double smoothDistance = smoothParams.getDouble(smoothGroupName, "Radius", 0, 0, 50);
            model.smoothInside(polygonOverlay, smoothDistance);
            updateView();
         }         
         
         if (e.getSource() == smoothAllButton)
         {
            double smoothDistance = smoothParams.getDouble(smoothGroupName, "Radius", 0, 0, 50);
            model.smooth(smoothDistance);
            updateView();
         }         
         
         if (e.getSource() == createShotsButton)
         {
            // Offset and time share bounds 500 to 5000; time is entered in milliseconds and scaled
            // by 0.001, so 2000 ms is passed as 2.0.
            double offset = shootParams.getDouble(shootGroupName, "Offset", 2000, 500, 5000);
            double time = shootParams.getDouble(shootGroupName, "Time", 2000, 500, 5000);
            
            // Output always goes to test.sgy in the Data/Model2D folder, so each run writes the
            // same path.
            model.shoot(AppContext.getInstance().getFolder("Data/Model2D") + "/test.sgy", offset, time*0.001, 25, 50, 1111);
            updateView();            
         }
         
         if (e.getSource() == setVelocityButton)
         {
            if (polygonOverlay == null) return;
            
            // JOptionPane returns null when the input dialog is cancelled, which leaves the model
            // unchanged.
            String text = JOptionPane.showInputDialog(null, "Velocity inside the polygon", "Velocity", JOptionPane.PLAIN_MESSAGE);
            if (text == null) return;
            
            // Typed text is parsed with fallback 2000 and bounds 1000 to 6000.
            double value = NumberParser.parseDouble(text, 2000, 1000, 6000);
            model.setVelocityInside(polygonOverlay, value);
            updateView();            
         }       
         
         else if (e.getSource() == clearPolygonButton)
         {
            polygonOverlay = null;
            updateView();            
         }
            
         if (e.getSource() == setLayerButton)
         {
            double top1 = layerParams.getDouble(layerGroupName, "Top", 0, 0, 20000);
            // Bottom's range follows Top: with Top 50 the bounds are 55 to 100050 and the fallback
            // 60, so the layer is at least 5 thick.
            double bottom1 = layerParams.getDouble(layerGroupName, "Bottom", top1 + 10, top1 + 5, 100000 + top1);
            double left1 = layerParams.getDouble(layerGroupName, "Left", 0, 0, 6000);
            // Right's lower bound and fallback are Left plus 10, e.g. Left 0 gives 10, with 226000
            // as the upper bound.
            double right1 = layerParams.getDouble(layerGroupName, "Right", left1 + 10, left1 + 10, 226000);
            double v = layerParams.getDouble(layerGroupName, "Velocity", 2000, 1000, 6000);
            model.setLayer(top1, bottom1, left1, right1, v);
            updateView();
         }
         
         if (e.getSource() == createInitialButton)
         {            
            // Width is bounded 1000 to 20000 and height 600 to 20000; v0 runs 1000 to 5000 and v1
            // 1000 to 6000.
            double width = initialParams.getDouble(initialGroupName, "Width", 5000, 1000, 20000);
            double height = initialParams.getDouble(initialGroupName, "Height", 3000, 600, 20000);
            double v0 = initialParams.getDouble(initialGroupName, "v0", 1500, 1000, 5000);
            double v1 = initialParams.getDouble(initialGroupName, "v1", 5000, 1000, 6000);
            model.createInitial(width, height, v0, v1);
            updateView();
         }
      }
      catch (Exception ex)
      {
         ErrorLogger.log(ex);
      }
   }  
}
