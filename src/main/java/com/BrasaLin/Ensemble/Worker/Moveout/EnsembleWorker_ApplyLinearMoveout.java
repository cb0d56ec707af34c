/*
 * Applies or removes linear moveout on a gather at a velocity set on a slider, with an option to
 * force a zero-mean result. getParameterPanel and createPanel both fill the shared panel field, so
 * whichever runs first decides the layout and the other returns that same panel. Widget changes go
 * through onChanged or actionPerformed to saveSettings and fireModified. performWork reads only
 * the stored settings, so it runs whether or not a panel was built. Near-zero velocities and
 * offset headers the utility rejects mark the worker invalid.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

//========================================================================
// EnsembleWorker_ApplyLinearMoveout class
//========================================================================

public class EnsembleWorker_ApplyLinearMoveout extends EnsembleWorker implements ParameterListener, ActionListener {

 protected DataSet                       gather = null;
 protected float                         values[] = null;
 protected LinearLayoutWidget            panel;
 protected SliderWidget                  velocitySlider;
 protected JCheckBox                     applyCheckBox;
 protected JCheckBox                     undoCheckBox;
 protected JCheckBox                     zeroMeanCheckBox;


 /**
  * Sets the identity and marks the worker as needing a whole gather.
  */
 public EnsembleWorker_ApplyLinearMoveout() {
  try {
   shortName = "LMO";
   title = "Apply linear moveout";
   category = "Moveout";
   needsGather = true;
  }
  catch(Exception e) {ErrorLogger.log(e);  }
 }

 @Override
 public String getTypeName() {return "EnsembleWorker_ApplyLinearMoveout";}


 /**
  * Slider changes arrive here; all current values are saved and the chain is asked to rerun.
  */
 public void onChanged(Object caller) {
  try {
   saveSettings();
   fireModified(this, "Modified");
  }
  catch(Exception e) {ErrorLogger.log(e);  }
 }

 @Override
 public void actionPerformed(ActionEvent e) {
  try {
   
   // Any of the three check boxes saves every setting, not just its own, before firing a
   // modification.
   if(e.getSource() == undoCheckBox || e.getSource() == applyCheckBox) {
    saveSettings();
    fireModified(this, "Modified");
   }

   if(e.getSource() == zeroMeanCheckBox) {
    saveSettings();
    fireModified(this, "Modified");
   }
  }
  catch(Exception ex) {ErrorLogger.log(ex);  }
 }

 @Override
 public void saveSettings() {
  
  try {
   // Both builders create the slider together with the undo and zero-mean boxes, so once the
   // slider exists those boxes exist too. applyCheckBox exists only after createPanel, so "On" is
   // written only in that layout.
   if(panel == null) return;
   if(velocitySlider == null) return;
   settings.setDouble("LMO", velocitySlider.getValue());
   settings.setBoolean("ZeroMean", zeroMeanCheckBox.isSelected());
   settings.setBoolean("Undo", undoCheckBox.isSelected());
   if(applyCheckBox != null) settings.setBoolean("On", applyCheckBox.isSelected());
  }
  catch(Exception e) {ErrorLogger.log(e);  }
 }

 @Override
 public boolean hasDialog() {return true;}
 @Override
 public JComponent getParameterPanel() throws Exception {

  try {
   if(panel == null) {
    panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
    // Defaults are 2000 for velocity and false for zero mean and undo, the same values performWork
    // falls back on.
    double velocity = settings.getDouble("LMO", 2000.0);   
    boolean zeroMean = settings.getBoolean("ZeroMean", false);
    boolean undo = settings.getBoolean("Undo", false);

    // The slider runs from 100 to 30000 and starts at the stored or default velocity.
    velocitySlider = new SliderWidget(this, null, "Linear moveout velocity", 0, velocity, 100.0, 30000.0);
    velocitySlider.setTracking(false);
    undoCheckBox = new JCheckBox("Undo linear moveout");
    undoCheckBox.setSelected(undo);
    undoCheckBox.addActionListener(this);
    panel.addComponent(undoCheckBox, 0);

    LayoutHelper.applyLayout(velocitySlider, -1, null, true);
    panel.addComponent(velocitySlider, 0);

    panel.addSpacing(20);

    panel.addComponent(new JLabel("The zero mean option is useful when viewing offset gathers"), 0);
    zeroMeanCheckBox = new JCheckBox("Force result to be zero mean");
    zeroMeanCheckBox.setSelected(zeroMean);
    zeroMeanCheckBox.addActionListener(this);
    panel.addComponent(zeroMeanCheckBox, 0);

    panel.addSpacing(10);

   }

   return panel;
  }
  catch(Exception e) {ErrorLogger.log(e); throw e; }
 }


 /**
  * Alternative layout that adds an apply check box above undo and the slider. If getParameterPanel
  * built the panel first, this returns that panel without an apply check box.
  */
 public JComponent createPanel(boolean alt) throws Exception {

  try {
   if(panel == null) {
    panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
    double velocity = settings.getDouble("LMO", 2000.0);   
    boolean zeroMean = settings.getBoolean("ZeroMean", false);
    boolean undo = settings.getBoolean("Undo", false);

    velocitySlider = new SliderWidget(this, null, "Linear moveout velocity", 0, velocity, 100.0, 30000.0);
    velocitySlider.setTracking(false);
    LayoutHelper.applyLayout(velocitySlider, -1, null, true);

    applyCheckBox = new JCheckBox("Apply linear moveout");
    // Defaults to on, like performWork's "On" default, so a new worker applies moveout.
    applyCheckBox.setSelected(settings.getBoolean("On", true));
    applyCheckBox.addActionListener(this);

    undoCheckBox = new JCheckBox("Undo linear moveout");
    undoCheckBox.setSelected(undo);
    undoCheckBox.addActionListener(this);

    panel.addComponent(applyCheckBox, 0);
    panel.addComponent(undoCheckBox, 0);
    panel.addComponent(velocitySlider, 0);

    panel.addComponent(new JLabel("The zero mean option is useful when viewing offset gathers"), 0);
    zeroMeanCheckBox = new JCheckBox("Force result to be zero mean");
    zeroMeanCheckBox.setSelected(zeroMean);
    zeroMeanCheckBox.addActionListener(this);
    panel.addComponent(zeroMeanCheckBox, 0);

    panel.addSpacing(10);

   }

   return panel;
  }
  catch(Exception e) {ErrorLogger.log(e); throw e; }
 }


 protected void performWork(DataSet aGather) throws Exception {

  try {
   gather = aGather;
   boolean undo = settings.getBoolean("Undo", false);
   
   // When switched off the gather is still stored, so output 0 exists and is unchanged.
   if(!settings.getBoolean("On", true)) return;
   // With no saved LMO value this uses the same default of 2000 that the panel shows.
   double velocity = settings.getDouble("LMO", 2000.0);
   boolean zeroMean = settings.getBoolean("ZeroMean", false);
   // Only magnitudes below 0.001 are rejected; a negative velocity passes the check and goes to
   // the utility.
   if(Math.abs(velocity) < 0.001) {
    valid = false;
    errorMessage = "Velocity too small";
    return;
   }
   boolean flag = false;
   int err = 0;
   if(zeroMean) flag = EnsembleUtil.applyLinearMoveoutZeroMean(aGather, velocity, undo);
   else flag = EnsembleUtil.applyLinearMoveout(aGather, velocity, undo);

   // A false result from either utility is reported as a bad offset header.
   if(!flag) {
    valid = false;
    errorMessage = "Offset header value not valid";
   }

  }
  catch(Exception e) {ErrorLogger.log(e); valid = false; errorMessage = e.getMessage(); }
 }


 public int getOutputCount() {return 1;}

 public boolean hasOutput(int idx) throws Exception {
  // False until performWork has stored a gather, even when it returned early.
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
