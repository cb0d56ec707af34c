/*
 * Removes traces from a gather in place when their shot, receiver or midpoint position falls
 * outside the project polygon held by RefractionProject. Three checkboxes choose which of those
 * positions must lie inside. Clicking one calls writeParameters, which stores "Shot", "Receiver"
 * and "CMP" and notifies listeners. process reads those flags, looks up the easting and northing
 * header columns for shot and receiver, and tests each trace against the polygon, keeping only
 * traces that pass every enabled test. The edited input gather is the only output, on port 0.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/** 
 * This class selects traces by project polygon.
 */

public class EnsembleWorker_PolygonSelector 
extends EnsembleWorker
implements ParameterListener, 
ActionBroadcaster.ChangeListener2, 
ActionListener, 
ItemListener
{
  /**
   * The same dataset object handed to process, whose traces are removed directly.
   */
  protected DataSet gather = null;
  protected LinearLayoutWidget panel;
  protected JCheckBox shotBox;
  protected JCheckBox receiverBox;
  protected JCheckBox cmpBox;
    
  /** 
   * Constructor.
   */

  public EnsembleWorker_PolygonSelector()
  {  try
     {  shortName = "TSPP";
        title = "Trace selector: project polygon";
        category = "Trace selection";
        // process edits the given gather rather than a copy.
        copiesInput = false;
     }
     catch(Exception ex)
     {  ErrorLogger.log(ex);
     }
  }    
 
  
  /** 
   * Get selector name.
   */

  @Override
  public String getSelectorName()
  {  return "EnsembleWorker_PolygonSelector";
  }
  
  
  /** 
   * Respond to change of state notification.
   */

  public void onChanged(Object source) 
  {  try
     {  writeParameters(true);
     }
     catch(Exception ex) 
     {  ErrorLogger.log(ex);
     }
  }
  
  
  /** 
   * Capture widget state into parameters.
   */

  protected void writeParameters(boolean notify)
  { try
    { parameters.setBoolean("Shot", shotBox.isSelected());
      parameters.setBoolean("Receiver", receiverBox.isSelected());
      parameters.setBoolean("CMP", cmpBox.isSelected());
      // Passing false lets updateFromParameters sync the three flags without firing a "Modified"
      // notification.
      if(notify)
          notifyListeners(this, "Modified");
    }
    catch(Exception ex) 
    { ErrorLogger.log(ex);
    }
  }
    
  
  /** 
   * Notification response.  
   * Not used.
   */

  public void onChange(Object sender, Object data)
  {
  }
  
  
  /** 
   * Item state change response.
   */

  @Override
  public void itemStateChanged(ItemEvent event)
  {  
  }


  /** 
   * Check box widget response.  
   * Save state of widget to paramaters.
   */

  @Override
  public void actionPerformed(ActionEvent event)
  {  try
     {  writeParameters(true);
     }
     catch(Exception ex) 
     {  ErrorLogger.log(ex);
     }
  }
  
  
  /** 
   * Store the panel widget state into parameters without notification.
   */
    
  @Override
  public void updateFromParameters()
  {  try
     {  if(panel==null)
            return;
            
        // Reached only after createPanel has created the three checkboxes.
        writeParameters(false);
     }
     catch(Exception ex) 
     {  ErrorLogger.log(ex);
     }
  }

  
  /** 
   * Check parameter validity.
   */

  @Override
  public boolean isValid()
  {  return true;
  }


  /** 
   * Create the parameter input panel.
   */
  
  @Override
  public JComponent createPanel() throws Exception
  {  try
     {  if(panel==null)
        {  panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
           
           // Each box starts from its stored flag and defaults to unchecked, so a fresh worker
           // enforces no test.
           this.shotBox = new JCheckBox("The shot must be inside project polygon", parameters.getBoolean("Shot", false));
           this.receiverBox = new JCheckBox("The receiver must be inside project polygon", parameters.getBoolean("Receiver", false));
           this.cmpBox = new JCheckBox("The midpoint must be inside project polygon", parameters.getBoolean("CMP", false));
           // Parameters change only on action events from the boxes; itemStateChanged does nothing
           // in this class.
           this.shotBox.addActionListener(this);
           this.receiverBox.addActionListener(this);
           this.cmpBox.addActionListener(this);
           
           panel.addComponent(this.shotBox, 0); 
           panel.addComponent(this.receiverBox, 0); 
           panel.addComponent(this.cmpBox, 0); 
           
           panel.addSpacing(10);
                                     
           LayoutHelper.applyLayout(panel, -2, null, true);
        }           
        return panel;        
     }
     catch(Exception ex)
     {  ErrorLogger.log(ex);
        throw ex;
     }
  }
 

  /** 
   * Apply the project polygon
   */

  public void process(DataSet gather)
    throws Exception
  {  try
     { this.gather = gather;

       // Each flag turns on one containment test, on the shot, receiver or midpoint position in
       // that order; all three default to off.
       boolean useShotEasting = false;
       boolean useReceiverEasting = false;
       boolean useCMPEasting = false;

       useShotEasting = parameters.getBoolean("Shot", useShotEasting);
       useReceiverEasting = parameters.getBoolean("Receiver", useReceiverEasting);
       useCMPEasting = parameters.getBoolean("CMP", useCMPEasting);
       
       // Header columns holding the shot and receiver coordinates; the midpoint is worked out from
       // them rather than read from a header.
       String tableName1 = "Shot";
       String columnName1 = "Easting";
       String tableName2 = "Shot";
       String columnName2 = "Northing";
       String tableName3 = "Receiver";
       String columnName3 = "Easting";
       String tableName4 = "Receiver";
       String columnName4 = "Northing";


       // Without a project polygon the run ends here, keeping every trace and leaving success
       // unchanged.
       ExclusionPolygon polygon = RefractionProject.getInstance().getPolygon();
       if(polygon==null)
       {  return;
       }
     
       // Column positions are looked up once and reused for every trace in the loop.
       int index1 = this.gather.getHeaderLayout().getColumnIndex(tableName1, columnName1);
       int index2 = this.gather.getHeaderLayout().getColumnIndex(tableName2, columnName2);
       int index3 = this.gather.getHeaderLayout().getColumnIndex(tableName3, columnName3);
       int index4 = this.gather.getHeaderLayout().getColumnIndex(tableName4, columnName4);
       
       int limit = this.gather.getTraceCount()-1;
       // Traces are visited from last to first, so a removal never shifts a trace that is still to
       // be tested.
       for(int i=limit; i>=0; i--)
       {  double x1 = this.gather.getTrace(i).getHeaderValues().getDouble(index1);
          double y1 = this.gather.getTrace(i).getHeaderValues().getDouble(index2);
          double x2 = this.gather.getTrace(i).getHeaderValues().getDouble(index3);
          double y2 = this.gather.getTrace(i).getHeaderValues().getDouble(index4);
          // The midpoint is the mean of shot and receiver: a shot at (100, 200) and a receiver at
          // (300, 400) give (200, 300).
          double x = 0.5*(x1+x2);
          double y = 0.5*(y1+y2);
          // All three tests run for every trace, and the flags below decide which of them count.
          boolean okayShot= polygon.contains(x1, y1);
          boolean okayReceiver = polygon.contains(x2, y2);
          boolean okayCMP = polygon.contains(x, y);
          
          // Tests combine with AND: with Shot and CMP enabled, a trace survives only if both its
          // shot and its midpoint are inside. With no flag set, every trace is kept.
          boolean okay = true;
          if(useShotEasting)
          {  okay = okay && okayShot;
          }
          if(useReceiverEasting)
          {  okay = okay && okayReceiver;
          }
          if(useCMPEasting)
          {  okay = okay && okayCMP;
          }
          if(!okay)
              this.gather.removeTrace(i);
       }
       return;
     }
     catch(Exception ex)
     {  ErrorLogger.log(ex);
        // The error is logged and reported through success and errorMessage; traces already
        // removed stay removed.
        this.success = false;
        this.errorMessage = ex.getMessage();
        return;
     }
  }

  
  /** 
   * Get number of output ports.  OK to override.
   */

  public int getOutputCount()
  {  return 1;
  }


  /** 
   * Check if specified output port has a dataset to be returned
   */

  public boolean hasOutput(int outputIndex)
    throws Exception
  {  if(outputIndex==0)
        return this.gather != null;
     return false;
  }


  /** 
   * Get name of output port.  
   */

  public String getOutputName(int outputIndex)
    throws Exception
  {  if(outputIndex==0)
        return "Default";
     return "ERROR";
  }


  /** 
   * Get dataset output.
   */

  @Override
  public DataSet getOutput(int outputIndex)
    throws Exception
  {  if(outputIndex==0)
        return this.gather;
     return null;
  }
    
  
  /**
   * Does nothing, so the last processed gather stays the output.
   */
  public void reset() 
  {
  }
}
