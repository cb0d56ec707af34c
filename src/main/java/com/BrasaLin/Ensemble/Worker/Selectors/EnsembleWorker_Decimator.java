/*
 * Thins a gather in place, keeping only traces whose index is a multiple of a decimation factor.
 * The factor is typed into a text field. Pressing Enter runs writeParameters, which parses the
 * text through NumberParser, stores it as the integer "Decimation" and notifies listeners. process
 * reads that integer back with a default of 10 and removes every other trace, working from the
 * last index down. The thinned input gather is the single output, on port 0.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** 
 * This class selects traces by keeping only every N-th trace.
 */

public class EnsembleWorker_Decimator 
extends EnsembleWorker
implements ParameterListener, 
ActionBroadcaster.ChangeListener2, 
ActionListener, 
ItemListener
{
  /**
   * Refers to the dataset given to process, which is thinned directly rather than copied.
   */
  protected DataSet gather = null;
  protected LinearLayoutWidget panel;
  protected JTextField decimationField;
    
  
  /** 
   * Constructor.
   */

  public EnsembleWorker_Decimator()
  {  try
     {  shortName = "TSBHV";
        title = "Trace selector: decimation";
        category = "Trace selection";
        // Traces are removed from the gather passed to process, not from a copy of it.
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
  {  return "EnsembleWorker_Decimator";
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
    { 
      // Stored as an int, which process reads back with getInt.
      parameters.setInt("Decimation", NumberParser.parseInt(decimationField, 1, 1, 100));
      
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
   * Text field widget response.  
   * Save state of widget to parameters.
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
            
        // Skipped until createPanel has built the decimation field, since there is nothing to read
        // before that.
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
           
           // Text shown when no factor has been stored yet; a stored factor is read back here as a
           // string.
           String decimationDefault = "10";
           
           decimationDefault = parameters.getString("Decimation", decimationDefault);

           this.decimationField = new JTextField(decimationDefault);
           // Only pressing Enter in this field triggers a parameter update.
           this.decimationField.addActionListener(this);
           
           GridLayoutWidget gridPanel = panel.addGrid(3, 0);
           gridPanel.addRow(0, new JLabel("Decimation"), this.decimationField);
           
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
   * Apply decimation
   */

  public void process(DataSet gather)
    throws Exception
  {  try
     { this.gather = gather;

       // Falls back to 10 when no factor is stored.
       int k = parameters.getInt("Decimation", 10);
       

       int limit = this.gather.getTraceCount()-1;
       // Index 0 is kept. With k=10 and 25 traces, indices 0, 10 and 20 survive, and k=1 keeps
       // every trace. Removing from the end leaves the indices still to be visited unchanged.
       for(int i=limit; i>=0; i--)
       {  if(i%k != 0)
              this.gather.removeTrace(i);
       }
       return;
     }
     catch(Exception ex)
     {  ErrorLogger.log(ex);
        // The error is logged and reported through success and errorMessage; traces removed before
        // the failure stay removed.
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
   * Does nothing, so the thinned gather remains available from getOutput.
   */
  public void reset() 
  {
  }
}
