/*
 * Removes traces outside an azimuth window from a copy of each incoming gather, with a panel of
 * two sliders and a checkbox for editing that window. The widgets feed writeParameters, which
 * stores the center angle, width and symmetry flag in the shared parameters and can notify
 * listeners with "Modified". process reads those same keys back with the same defaults, converts
 * the angles from degrees to radians, configures one reusable AzimuthFilter and applies it to the
 * copy. The filtered copy is the single output, on port 0, and is kept until the next process
 * call.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/** 
 * This class selects traces by a limited range of azimuths.
 */

public class EnsembleWorker_AzimuthSelector 
extends EnsembleWorker
implements ParameterListener, 
ActionBroadcaster.ChangeListener2, 
ActionListener, 
ItemListener
{
  /**
   * Filtered copy from the last process call; it stays null until a copy is first made, and
   * hasOutput reports that as no output.
   */
  protected DataSet gather = null;
  /**
   * Built once by createPanel and then reused; updateFromParameters checks it for null to tell
   * whether the widgets below exist yet.
   */
  protected LinearLayoutWidget panel;
  protected SliderWidget centerSlider;
  protected SliderWidget widthSlider;
  protected JCheckBox symmetryBox;
    
  
  /** 
   * Constructor.
   */

  public EnsembleWorker_AzimuthSelector()
  {  try
     {  shortName = "Azimuth limits";
        title = "Azimuth limits";
        category = "Trace selection";
        // process filters gather.copy(), so the dataset handed in by the caller keeps all its
        // traces.
        copiesInput = true;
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
  {  return "EnsembleWorker_AzimuthSelector";
  }
  
  
  /** 
   * Respond to change of state notification from sliders.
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
    { parameters.setDouble("Angle", centerSlider.getValue());
      parameters.setDouble("Width", widthSlider.getValue());
      // These key names, including "m_chkSymmetry", must match the ones read in createPanel and
      // process, or stored settings will not be found.
      parameters.setBoolean("m_chkSymmetry", symmetryBox.isSelected());
      // Passing false lets updateFromParameters copy widget state into the parameters without
      // firing a "Modified" notification to listeners.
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
  {  try
     {  writeParameters(true);
     }
     catch(Exception ex) 
     {  ErrorLogger.log(ex);
     }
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
            
        // The widgets exist only after createPanel, so the early return above keeps this from
        // reading sliders that were never built.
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

           // Fallbacks for when nothing is stored yet: center 0 degrees, width 45 degrees,
           // symmetry on.
           double angle = 0.0;
           double width = 45.0;
           boolean symmetry = true;
           
           angle = parameters.getDouble("Angle", angle);
           width = parameters.getDouble("Width", width);
           symmetry = parameters.getBoolean("m_chkSymmetry", symmetry);

           centerSlider = new SliderWidget(this,
                                          null,
                                          "Center azimuth, degrees", 
                                          0, 
                                          angle,
                                          0.0, 360.0);
           // The center slider spans 0 to 360 degrees with setFractional false, while the width
           // slider below spans 0 to 180 with setFractional true.
           centerSlider.setFractional(false);
           
           
           symmetryBox = new JCheckBox("Use shot/receiver symmetry");
           // Checkbox clicks reach actionPerformed, which writes all three values with
           // notification; both sliders get this worker as their listener.
           symmetryBox.addActionListener(this);
           symmetryBox.setSelected(symmetry);

           widthSlider = new SliderWidget(this,
                                          null,
                                          "Azimuth width, degrees", 
                                          0, 
                                          width,
                                          0.0, 180.0);
           widthSlider.setFractional(true);
           
           panel.addComponent(centerSlider, 0);
           panel.addComponent(symmetryBox, 0);
           panel.addComponent(widthSlider, 0);
           
           panel.addSpacing(10);
                                     
           LayoutHelper.applyLayout(panel, -2, null, true);
        }           
        return panel;        
     }
     catch(Exception ex)
     {  ErrorLogger.log(ex);
        // The failure is logged and then rethrown, so the caller learns that no panel was built.
        throw ex;
     }
  }

 
  /**
   * A single filter instance is reconfigured on every process call rather than created anew.
   */
  protected com.PecosCore.Filters.AzimuthFilter azimuthFilter = new com.PecosCore.Filters.AzimuthFilter();

  /** 
   * Apply the azimuth limits to remove some traces
   */

  public void process(DataSet gather)
    throws Exception
  {  try
     { this.gather = gather.copy();

       double angle = 0;
       double width = 45;
       boolean symmetry = true;
       
       angle = parameters.getDouble("Angle", angle);
       width = parameters.getDouble("Width", width);
       symmetry = parameters.getBoolean("m_chkSymmetry", symmetry);

       // Degrees to radians: a center of 90 becomes PI/2, about 1.5708, and the default width of
       // 45 becomes about 0.7854.
       angle = Math.PI*angle/180;
       width = Math.PI*width/180;

       azimuthFilter.configure(angle, width, symmetry);

       this.gather.applyFilter(azimuthFilter);
           
       return;
     }
     catch(Exception ex)
     {  ErrorLogger.log(ex);
        // Errors are recorded in success and errorMessage instead of being thrown; if the copy
        // itself failed, gather still holds the previous output.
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
     // Only port 0 exists, so any other index reports no output.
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
   * Does nothing, so the last filtered gather stays available from getOutput.
   */
  public void reset() 
  {
  }
}
