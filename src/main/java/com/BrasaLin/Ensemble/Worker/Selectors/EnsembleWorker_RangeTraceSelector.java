/*
 * Removes traces in place when their value in one header column lies outside a closed numeric
 * range. The panel has text fields for table, column, minimum and maximum. Pressing Enter in any
 * of them calls writeParameters, which parses the bounds with NumberParser, stores all four values
 * and notifies listeners. process reads the same keys with the same defaults and fails with
 * "Header not present" if the column is absent. Otherwise it removes, from last to first, each
 * trace whose value is below the minimum or above the maximum. The edited input gather is the
 * single output, on port 0.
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
 * This class selects traces by a floating point header value within a range.
 */

public class EnsembleWorker_RangeTraceSelector 
extends EnsembleWorker
implements ParameterListener, 
ActionBroadcaster.ChangeListener2, 
ActionListener, 
ItemListener
{
  /**
   * The dataset given to process, filtered directly rather than copied.
   */
  protected DataSet gather = null;
  protected LinearLayoutWidget panel;
  protected JTextField tableField;
  protected JTextField columnField;
  protected JTextField minField;
  protected JTextField maxField;
    
  
  /** 
   * Constructor.
   */

  public EnsembleWorker_RangeTraceSelector()
  {  try
     {  shortName = "TSBHV";
        title = "Trace selector: floating point range";
        category = "Trace selection";
        // process removes traces from the gather it is handed, not from a copy.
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
  {  return "EnsembleWorker_RangeTraceSelector";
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
    { double low = NumberParser.parseDouble(minField, 0.0, -1e20, 1e20); 
      double high = NumberParser.parseDouble(maxField, 0.0, -1e20, 1e20); 
      
      parameters.setString("Table", tableField.getText());
      parameters.setString("Column", columnField.getText());
      parameters.setDouble("Minimum", low);
      parameters.setDouble("Maximum", high);
      // Passing false lets updateFromParameters store the fields without firing a "Modified"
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
  {  try
     {  writeParameters(true);
     }
     catch(Exception ex) 
     {  ErrorLogger.log(ex);
     }
  }


  /** 
   * Text field widget response.  
   * Save state of widgets to parameters.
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
            
        // Runs only once createPanel has built the four text fields.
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
           
           String tableDefault = "";
           String columnDefault = "";
           // Defaults give a starting range of 0 to 1000 when nothing has been stored.
           double minDefault = 0;
           double maxDefault = 1000;
           boolean valueDefault = true;
           
           tableDefault = parameters.getString("Table", tableDefault);
           columnDefault = parameters.getString("Column", columnDefault);
           minDefault = parameters.getDouble("Minimum", minDefault);
           maxDefault = parameters.getDouble("Maximum", maxDefault);
           valueDefault = parameters.getBoolean("Value", valueDefault);

           tableField = new JTextField(tableDefault);
           columnField = new JTextField(columnDefault);
           tableField.addActionListener(this);
           columnField.addActionListener(this);
           
           // Bounds are displayed through Double.toString, so the default maximum appears as
           // 1000.0.
           minField = new JTextField(Double.toString(minDefault));
           maxField = new JTextField(Double.toString(maxDefault));
           // Like the table and column fields, the bound fields store their values only when Enter
           // is pressed.
           minField.addActionListener(this);
           maxField.addActionListener(this);
           
           GridLayoutWidget gridPanel = panel.addGrid(3, 0);
           gridPanel.addRow(0, new JLabel("Table:"), tableField);
           gridPanel.addRow(1, new JLabel("Column:"), columnField);
           gridPanel.addRow(2, new JLabel("Minimum value:"), minField);
           gridPanel.addRow(3, new JLabel("Maximum value:"), maxField);
           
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
   * Apply the remove traces based on floating point header range
   */

  public void process(DataSet gather)
    throws Exception
  {  try
     { this.gather = gather;
       String tableDefault = "";
       String columnDefault = "";
       double minDefault = 0;
       double maxDefault = 1000;
       boolean valueDefault = true;
       
       String tableName = parameters.getString("Table", tableDefault);
       String columnName = parameters.getString("Column", columnDefault);
       double low = parameters.getDouble("Minimum", minDefault);
       double high = parameters.getDouble("Maximum", maxDefault);
       parameters.getBoolean("Value", valueDefault);
     
       // gather is assigned before this check, so a missing column still leaves hasOutput true
       // while success is false and no trace is removed.
       if(!this.gather.getHeaderLayout().hasColumn(tableName, columnName))
       {  success = false;
          errorMessage = "Header not present";
          return;
       }
       int headerIndex = this.gather.getHeaderLayout().getColumnIndex(tableName, columnName);
       int limit = this.gather.getTraceCount()-1;
       // Counting down from the last trace keeps the indices still to be visited valid after each
       // removal.
       for(int i=limit; i>=0; i--)
       {  double value = this.gather.getTrace(i).getHeaderValues().getDouble(headerIndex);
          // The range is inclusive: with 0 and 1000, the values 0 and 1000 stay while 1000.5 and
          // -0.1 go. If the minimum exceeds the maximum, every trace fails one comparison and is
          // removed. A NaN value fails both comparisons and is kept.
          if(value<low || value > high)
              this.gather.removeTrace(i);
       }
       return;
     }
     catch(Exception ex)
     {  ErrorLogger.log(ex);
        // The error is logged and reported through success and errorMessage, and any traces
        // already removed stay removed.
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
   * Does nothing, so the last filtered gather remains available from getOutput.
   */
  public void reset() 
  {
  }
}
