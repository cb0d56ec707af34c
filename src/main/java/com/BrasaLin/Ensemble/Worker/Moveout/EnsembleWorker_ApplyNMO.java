/*
 * Applies NMO correction to each gather using the first velocity model the project lists.
 * performWork looks up that model by its first listed name and hands the gather to a
 * GatherProcessor that this worker keeps. No listener method in this class takes any action, so
 * edits to velocity models do not by themselves trigger a rerun. The panel holds only spacing.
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
import com.BrasaLin.grid3.GatherProcessor;
import com.BrasaLin.grid3.VelocityField;
import com.BrasaLin.grid3.VelocityVersions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

//========================================================================
// EnsembleWorker_ApplyNMO class
//========================================================================

public class EnsembleWorker_ApplyNMO extends EnsembleWorker implements ParameterListener, BroadcastListener, ActionListener {

 /**
  * The gather passed to the last performWork call, returned as output 0.
  */
 protected DataSet                       gather = null;
 protected float                         values[] = null;
 protected LinearLayoutWidget            panel;
 protected SliderWidget                  velocitySlider;


 /**
  * Sets the identity and marks the worker as needing a whole gather and having a panel.
  */
 public EnsembleWorker_ApplyNMO() {
  try {
   shortName = "NMO";
   title = "Apply NMO";
   category = "Moveout";
   needsGather = true;
   hasPanel = true;
  }
  catch(Exception e) {ErrorLogger.log(e);  }
 }

 @Override
 public String getTypeName() {return "EnsembleWorker_ApplyNMO";}


 public void onBroadcast(BroadcastEvent e, Object caller, Object param) {}
 public void onChanged(Object caller) {}
 @Override
 public void actionPerformed(ActionEvent e) {}

 @Override
 public void saveSettings() {
  
  try {
   if(panel != null) return;  
 }
  catch(Exception e) {ErrorLogger.log(e);  }
 }

 @Override
 public boolean hasDialog() {return true;}
 @Override
 public JComponent getParameterPanel() throws Exception {

  try {
   // Built once on first request; later calls return the same panel.
   if(panel == null) {
    panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
    
    panel.addSpacing(10);
    
   }

   return panel;
  }
  catch(Exception e) {ErrorLogger.log(e); throw e; }
 }

 /**
  * One corrector is made per worker and reused for every gather.
  */
 protected GatherProcessor nmoCorrector = new GatherProcessor();

 protected void performWork(DataSet aGather) throws Exception {

  try {
   gather = aGather;
   // An empty gather is stored as output but left unprocessed, and the worker stays valid.
   if(gather.getTraceCount() < 1) return;

   gather.getTrace(0).getTimeAxis().getOrigin();
   
   // use the first velocity model
   VelocityVersions vvers = RefractionProject.getInstance().getVelocityVersions();
   // Always takes the name at index 0; any exception from this lookup or the correction is caught
   // below, logged, and marks the worker invalid with its message.
   VelocityField vfuncs = vvers.getModel(vvers.listNames().get(0));
   nmoCorrector.applyNmoInterpolated(gather, vfuncs, 0.0f, 35.0);

  }
  catch(Exception e) {ErrorLogger.log(e); valid = false; errorMessage = e.getMessage(); }
 }


 public int getOutputCount() {return 1;}

 /**
  * Output exists only once a gather has been passed to performWork.
  */
 public boolean hasOutput(int idx) throws Exception {
  // Output 0 is available only after a gather has been stored.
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
