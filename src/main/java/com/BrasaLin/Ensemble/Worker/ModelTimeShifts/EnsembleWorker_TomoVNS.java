/*
 * Shifts every trace in a gather by a travel time computed through the project's tomography model.
 * performWork finds the shot and receiver coordinate headers and adds output headers for model
 * time and maximum ray depth, plus water travel time when the model has a water layer. It then
 * loops over the traces. Short source-receiver distances use the model's global solver, and longer
 * ones set up a local column grid between shot and receiver. When the "Residual" setting is on and
 * ID headers exist, stored per-shot and per-receiver delays are subtracted before each time axis
 * is shifted back by the result.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastListener;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.vns.ModelGrid;
import com.BrasaLin.survey.tomo.fill.ModelColumn;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

//======================================================================
// EnsembleWorker_TomoVNS class
//========================================================================

public class EnsembleWorker_TomoVNS extends EnsembleWorker implements ParameterListener, ChangeListener2, BroadcastListener, ActionListener {

 /**
  * The gather last passed to performWork, whose traces are shifted there; it is returned as output
  * 0 and stays null until the first run.
  */
 protected DataSet                       gather = null;
 protected float                         values[] = null;
 protected LinearLayoutWidget            panel;
 protected JButton                       applyButton;
 protected JCheckBox                     residualCheckBox;


 /**
  * Sets the identity and the flags the framework reads: enabled by default, works on a whole
  * gather and has a parameter panel.
  */
 public EnsembleWorker_TomoVNS() {
  try {
   on = true;
   shortName = "DT";
   title = "Apply VNS tomography time shifts";
   category = "Model/analysis time shifts";
   needsGather = true;
   hasPanel = true;
  }
  catch(Exception e) {ErrorLogger.log(e);  }
 }

 @Override
 public String getTypeName() {return "EnsembleWorker_TomoVNS";}



 public void onBroadcast(BroadcastEvent e, Object caller, Object param) {}


 /**
  * Both the Apply button and the residual check box register this listener, so either one saves
  * the check box state and fires a modification so the chain reruns.
  */
 @Override
 public void actionPerformed(ActionEvent e) {

  try {
  
   saveSettings();
     
   fireModified(this, "Modified");
  }
  catch(Exception ex) {ErrorLogger.log(ex);  }
 }

 public void onChange(Object caller, Object info) {}

 public void onChanged(Object caller) {}



 @Override
 public void saveSettings() {
  
  try {
   // residualCheckBox is created only in getParameterPanel, so before that nothing is saved and
   // the setting keeps what setIncludeResidual or the stored settings hold.
   if(panel == null) return;  
   settings.setBoolean("Residual", residualCheckBox.isSelected());
  }
  catch(Exception e) {ErrorLogger.log(e);  }

 }

 /**
  * Works with or without a panel. The check box is updated only if it exists, but the setting is
  * always written, so performWork sees it.
  */
 public void setIncludeResidual(boolean isOn) {
  try {
   if(residualCheckBox != null) residualCheckBox.setSelected(isOn);
   settings.setBoolean("Residual", isOn);
  }
  catch(Exception e) {ErrorLogger.log(e);  }

 }

 @Override
 public boolean hasDialog() {return true;}
 /**
  * Builds the panel once and returns the same instance afterwards; the broadcaster listener is
  * also added only on that first build.
  */
 @Override
 public JComponent getParameterPanel() throws Exception {

  try {
   if(panel == null) {
    panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
    JLabel lb = new JLabel("<HTML><font color=\"blue\">3D tomography models are created in a separate window! "+
                           "Select the top menu item Tomography, then select Eikonal 3D Tomography </font></HTML>");
    panel.addComponent(lb, 0);
    panel.addSpacing(15);
    applyButton = panel.addButton("Apply", this, 0);
    residualCheckBox = new JCheckBox("Include residual error term");
    residualCheckBox.addActionListener(this);
    // Default true matches the default that performWork reads.
    residualCheckBox.setSelected(settings.getBoolean("Residual", true));
    panel.addComponent(residualCheckBox, 0);
    panel.addSpacing(10);
      
    Broadcaster.getInstance().addListener(this);
   }

   return panel;
  }
  catch(Exception e) {ErrorLogger.log(e); throw e; }
 }


 protected int unsetValue = -9999;
 protected void performWork(DataSet aGather) throws Exception {

  ModelGrid lm;

  try {
   gather = aGather;

   // An empty gather, or a project with no tomography model, leaves the gather untouched and the
   // worker still valid.
   if(gather.getTraceCount() < 1) return;
   if(!RefractionProject.getInstance().hasTomoModel()) return;
   lm = RefractionProject.getInstance().getTomoModel();
   boolean useResid = settings.getBoolean("Residual", true);
   // A model flagged as present but returned as null marks the worker invalid with a message
   // instead of failing later in the loop.
   if(lm == null) {
    errorMessage = "Tomo model not selected";
    valid = false;
    return;
   }
   // Sorts on the Trace group's Offset header before any header index is used in the trace loop.
   gather.sort(0, "Trace", "Offset");
   
   // setup trace headers
   int index;


   int h_sx = gather.getHeaderDefinition().getIndex("Shot", "Easting");
   int h_sy = gather.getHeaderDefinition().getIndex("Shot", "Northing");
   int h_sz = gather.getHeaderDefinition().getIndex("Shot", "Elevation");
   int h_skill = gather.getHeaderDefinition().getIndex("Shot", "Killed");
   // -9999 marks an optional header as absent; later tests use index >= 0, so a missing PointDepth
   // counts as zero depth and missing IDs skip the residual step.
   int h_sdepth = -9999;
   if(gather.getHeaderDefinition().hasField("Shot", "PointDepth")) h_sdepth = gather.getHeaderDefinition().getIndex("Shot", "PointDepth");
   int h_sid = -9999;
   if(gather.getHeaderDefinition().hasField("Shot", "ShotID")) h_sid = gather.getHeaderDefinition().getIndex("Shot", "ShotID");
   
   int h_rx = gather.getHeaderDefinition().getIndex("Receiver", "Easting");
   int h_ry = gather.getHeaderDefinition().getIndex("Receiver", "Northing");
   int h_rz = gather.getHeaderDefinition().getIndex("Receiver", "Elevation");
   int h_rkill = gather.getHeaderDefinition().getIndex("Receiver", "Killed");
   int h_rdepth = -9999;
   if(gather.getHeaderDefinition().hasField("Receiver", "PointDepth")) h_rdepth = gather.getHeaderDefinition().getIndex("Receiver", "PointDepth");
   int h_rid = -9999;
   if(gather.getHeaderDefinition().hasField("Receiver", "ReceiverID")) h_rid = gather.getHeaderDefinition().getIndex("Receiver", "ReceiverID");
   
   // These headers are written on every trace, including killed ones, which get zero time and
   // depth unless residuals change the time.
   int h_ttomo = gather.getHeaderDefinition().addField("Trace", "TomoTime", DataType.Double);
   int h_tdepth = gather.getHeaderDefinition().addField("Trace", "MaxRayDepth", DataType.Double);
   int h_twater = -9999;
   // Without a water layer h_twater stays -9999 and no water time is written.
   if(lm.hasWaterLayer()) h_twater = gather.getHeaderDefinition().addField("Trace", "WaterTravelTime", DataType.Double);

   double ttravel = 0.0;
   double twater = 0.0;
   double zpath = 0.0;
   double rlen = 0.0;
   double u1 = 0.0;
   double v1 = 0.0;
   
   boolean isKilled = false;
   int count = 0;
   // One column grid is made per run and repositioned for each trace by setupGrid. Its spacing
   // sets the switch distance: spacing 10 gives bbsize 25, so an offset of 20 uses the global
   // solver and 30 uses the grid.
   ModelColumn b = lm.createGrid();
   double bbsize = 2.5 * b.spacing;  
   for(index = 0; index < gather.getTraceCount(); index++) {
    Trace trace = gather.getTrace(index);
    double sx = trace.getHeader().getDouble(h_sx);
    double sy = trace.getHeader().getDouble(h_sy);
    double sz = trace.getHeader().getDouble(h_sz);
    double sdepth = 0.0;
    if(h_sdepth >= 0) sdepth = trace.getHeader().getDouble(h_sdepth);
    double rx = trace.getHeader().getDouble(h_rx);
    double ry = trace.getHeader().getDouble(h_ry);
    double rz = trace.getHeader().getDouble(h_rz);
    double rdepth = 0.0;
    if(h_rdepth >= 0) rdepth = trace.getHeader().getDouble(h_rdepth);
    

    u1 = rx - sx;
    v1 = ry - sy;
    // Horizontal offset; the 1e-10 keeps the square root above zero when shot and receiver
    // coincide. For u1 = 3 and v1 = 4, rlen is about 5.
    rlen = Math.sqrt(1.0e-10 + u1 * u1 + v1 * v1);
    // A trace counts as killed if either its shot or its receiver is flagged, and killed traces
    // skip the travel-time solve, so ttravel stays zero.
    isKilled = trace.getHeader().getBoolean(h_skill) || trace.getHeader().getBoolean(h_rkill);
    ttravel = 0.0;
    twater = 0.0;
    zpath = 0.0;
    if(isKilled) {
    }
    else { 
     try {
      // The global path yields only a travel time, so zpath and twater stay zero for these short
      // offsets.
      if((rlen < bbsize)) { // use global model
       // Point depth is taken off each elevation so both ends sit at their buried positions; an
       // elevation of 100 with depth 2 passes 98.
       lm.computeTravelTime(sx, sy, sz - sdepth, rx, ry, rz - rdepth);
       ttravel = lm.travelTime;

      }
      else { // use box model
       // check if near edge
       if(rlen < bbsize + 200.0) {
        int nearEdge = 1;
       }
       // setupGrid must come first because it places the grid between this trace's shot and
       // receiver; time, depth and water time are read from b only after solveReceiver.
       lm.setupGrid(b, sx, sy, rx, ry);
       b.setSourceElevation((float)(sz - sdepth));
       b.solveReceiver((float)(rz - rdepth), 0.0f);
       ttravel = b.travelTime;
       zpath = b.maxDepth;
       twater = b.waterTime;
      }
     }
     catch(Exception gex) {ttravel = 0.0; }

    }
    // subtract the receiver and shot residuals
    if(useResid &&  h_sid >= 0 && h_rid >= 0) {
     int shotId = trace.getHeader().getInt(h_sid);
     int receiverId = trace.getHeader().getInt(h_rid);
     if(lm.receiverResiduals.contains(receiverId)) ttravel -= (float)lm.receiverResiduals.get(receiverId).delay;
     if(lm.shotResiduals.contains(shotId)) ttravel -= (float)lm.shotResiduals.get(shotId).delay;
    }
    if(h_twater >= 0) trace.getHeader().setDouble(h_twater, twater);
    trace.getHeader().setDouble(h_ttomo, ttravel);
    trace.getHeader().setDouble(h_tdepth, zpath);
    // Shifting by minus the travel time moves an event at the model time to zero; with ttravel
    // 0.112, an arrival at 0.112 s moves to 0.
    trace.getTimeAxis().shift(-(float)ttravel);
   }

  }
  catch(Exception e) {ErrorLogger.log(e); valid = false; errorMessage = e.getMessage(); }
 }


 public int getOutputCount() {return 1;}

 /**
  * Output exists only once a gather has been passed to performWork.
  */
 public boolean hasOutput(int idx) throws Exception {
  // Output 0 is the gather from the last run.
  if(idx == 0) return (gather != null);
  return false;
 }

 public String getOutputName(int idx) throws Exception {
  if(idx == 0) return "Default";
  return "ERROR";
 }

 @Override
 public DataSet getOutput(int idx) throws Exception {
  if(idx == 0) return gather;
  return null;
 }

 /**
  * Keeps the last gather; each performWork call replaces it.
  */
 public void reset() {}

}
