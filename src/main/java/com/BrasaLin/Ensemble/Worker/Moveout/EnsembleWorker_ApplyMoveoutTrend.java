/*
 * Applies the project velocity picker's moveout trend shifts to each gather, calling applyShifts
 * with false where EnsembleWorker_ApplyInteractiveTrend passes true. A MoveoutTrendModified
 * broadcast, or the endpoint check box firing, calls fireModified so the chain reruns with the
 * current trend. The gather passed to performWork is returned as output 0.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Broadcaster.BroadcastListener;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

//========================================================================
// EnsembleWorker_ApplyMoveoutTrend class
//========================================================================

public class EnsembleWorker_ApplyMoveoutTrend extends EnsembleWorker implements ParameterListener, BroadcastListener, ActionListener {

 /**
  * The gather passed to the last performWork call, returned as output 0.
  */
 protected DataSet                       gather = null;
 protected float                         values[] = null;
 protected LinearLayoutWidget            panel;
 protected JCheckBox                     endpointCheckBox;
 protected SliderWidget                  moveoutSlider;


 /**
  * Sets the identity and marks the worker as needing a whole gather and having a panel.
  */
 public EnsembleWorker_ApplyMoveoutTrend() {
  try {
   shortName = "MOT";
   title = "Apply moveout trend";
   category = "Moveout";
   needsGather = true;
   hasPanel = true;
  }
  catch(Exception e) {ErrorLogger.log(e);  }
 }

 @Override
 public String getTypeName() {return "EnsembleWorker_ApplyMoveoutTrend";}


 /**
  * Only MoveoutTrendModified triggers a rerun; other broadcast events are ignored.
  */
 public void onBroadcast(BroadcastEvent e, Object caller, Object param) {
  try {
   if(e == BroadcastEvent.MoveoutTrendModified) {
    fireModified(this, "Modified");
   }
  }
  catch(Exception ex) {ErrorLogger.log(ex);  }
 }

 public void onChanged(Object caller) {}

 @Override
 public void actionPerformed(ActionEvent e) {
  
  // Events from any source other than endpointCheckBox are ignored.
  try {
   if(e.getSource() == endpointCheckBox) {
    saveSettings();
    fireModified(this, "Modified");
   }
  }
  catch(Exception ex) {ErrorLogger.log(ex);  }  

 }


 @Override
 public void saveSettings() {
  
  try {
   // Nothing is saved before a panel exists, and the check box is written only when it is
   // non-null.
   if(panel == null) return;
   if(endpointCheckBox != null) settings.setBoolean("Endpoint", endpointCheckBox.isSelected());
 }
  catch(Exception e) {ErrorLogger.log(e);  }
 }

 @Override
 public boolean hasDialog() {return true;}
 @Override
 public JComponent getParameterPanel() throws Exception {

  // Built once on first request; later calls return the same panel.
  try {
   if(panel == null) {
    panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
    panel.addSpacing(10);
    
   }

   return panel;
  }
  catch(Exception e) {ErrorLogger.log(e); throw e; }
 }


 protected void performWork(DataSet aGather) throws Exception {

  try {
   gather = aGather;
   settings.getBoolean("Endpoint", false);
   // The picker receives the same gather that getOutput returns, so any shift it makes is what
   // downstream workers see.
   RefractionProject.getInstance().getVelocityPicker().applyShifts(gather, false);
  }
  catch(Exception e) {ErrorLogger.log(e); valid = false; errorMessage = e.getMessage(); }
 }


 public int getOutputCount() {return 1;}

 public boolean hasOutput(int idx) throws Exception {
  // False until performWork has stored a gather.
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
  * Keeps the last gather; the next run replaces it.
  */
 public void reset() {}


}
