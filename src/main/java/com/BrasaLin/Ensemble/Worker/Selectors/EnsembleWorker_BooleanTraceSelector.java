/*
 * Removes traces from a gather in place, based on one header column read as a boolean, with a
 * panel for choosing the table, the column and the value that triggers removal. Pressing Enter in
 * a text field or changing the combo selection calls writeParameters, which stores "Table",
 * "Column" and "Value" in the shared parameters and notifies listeners. process reads the same
 * keys and fails if the column is absent. Otherwise it walks the traces from last to first and
 * removes each one whose header equals the chosen value. The modified input gather itself is the
 * output on port 0.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** 
 * This class selects traces by a boolean header value.
 */

public class EnsembleWorker_BooleanTraceSelector 
extends EnsembleWorker
implements ParameterListener, 
ActionBroadcaster.ChangeListener2, 
ActionListener, 
ItemListener
{
  /**
   * Holds the very dataset passed to process, not a copy; null until process first runs.
   */
  protected DataSet gather = null;
  protected LinearLayoutWidget panel;
  protected JTextField tableField;
  protected JTextField columnField;
  protected JComboBox<String> valueCombo;
    
  
  /** 
   * Constructor.
   */

  public EnsembleWorker_BooleanTraceSelector()
  {  try
     {  shortName = "TSBHV";
        title = "Trace selector: boolean header values";
        category = "Trace selection";
        // process edits the given gather directly, so the caller's dataset loses every removed
        // trace.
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
  {  return "EnsembleWorker_BooleanTraceSelector";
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
    { parameters.setString("Table", tableField.getText());
      parameters.setString("Column", columnField.getText());
      // Combo index 0 is "True", so the stored boolean is true only when that first entry is
      // selected.
      parameters.setBoolean("Value", valueCombo.getSelectedIndex()==0);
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
            
        // The widgets exist only after createPanel has run, which is why the null check above
        // returns first.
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
           
           // Tells the user that whatever the chosen header holds will be interpreted as a
           // boolean.
           JLabel label = new JLabel("Header values will be treated as boolean");
           label.setForeground(Color.red);
           label.setBorder(BorderFactory.createRaisedBevelBorder());
           panel.addComponent(label, 0);
           
           String tableDefault = "";
           String columnDefault = "";
           boolean valueDefault = true;
           
           tableDefault = parameters.getString("Table", tableDefault);
           columnDefault = parameters.getString("Column", columnDefault);
           valueDefault = parameters.getBoolean("Value", valueDefault);

           tableField = new JTextField(tableDefault);
           columnField = new JTextField(columnDefault);
           // A JTextField fires actionPerformed only when Enter is pressed, so typed text is not
           // stored until then.
           tableField.addActionListener(this);
           columnField.addActionListener(this);
           
           GridLayoutWidget gridPanel = panel.addGrid(3, 0);
           gridPanel.addRow(0, new JLabel("Table:"), tableField);
           gridPanel.addRow(1, new JLabel("Column:"), columnField);
           
           this.valueCombo = new JComboBox<>();
           this.valueCombo.addItem("True");
           this.valueCombo.addItem("False");
           // The stored boolean picks the starting entry, true selecting index 0 and false index
           // 1, which is the same mapping writeParameters uses.
           if(valueDefault)
               valueCombo.setSelectedIndex(0);
           else
               valueCombo.setSelectedIndex(1);
           // Because the listener is attached after the starting selection is made, building the
           // panel fires no itemStateChanged call.
           valueCombo.addItemListener(this);
           panel.addLabeled(new JLabel("Traces will be removed if the header value is"), 0, valueCombo, 10);
           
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
   * Apply the remove traces based on boolean header value
   */

  public void process(DataSet gather)
    throws Exception
  {  try
     { this.gather = gather;

       String tableDefault = "";
       String columnDefault = "";
       boolean valueDefault = true;
       
       String tableName = parameters.getString("Table", tableDefault);
       String columnName = parameters.getString("Column", columnDefault);
       boolean boolValue = parameters.getBoolean("Value", valueDefault);
     
       // gather is assigned before this check, so a missing column leaves hasOutput true while
       // success is false and no trace is touched.
       if(!this.gather.getHeaderLayout().hasColumn(tableName, columnName))
       {  success = false;
          errorMessage = "Header not present";
          return;
       }
       int headerIndex = this.gather.getHeaderLayout().getColumnIndex(tableName, columnName);
       int limit = this.gather.getTraceCount()-1;
       // Walking backwards keeps indices valid: removing trace 3 of 5 shifts trace 4 down, but
       // trace 4 has already been checked.
       for(int i=limit; i>=0; i--)
       {  boolean trueFalse = this.gather.getTrace(i).getHeaderValues().getBoolean(headerIndex);
          // With Value true, a trace whose header reads true is removed and one reading false is
          // kept; with Value false it is the other way round.
          if(trueFalse==boolValue)
              this.gather.removeTrace(i);
       }
       return;
     }
     catch(Exception ex)
     {  ErrorLogger.log(ex);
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
     // Any port other than 0 is named "ERROR" and has no output.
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
   * Does nothing, so the last processed gather remains the output.
   */
  public void reset() 
  {
  }
}
