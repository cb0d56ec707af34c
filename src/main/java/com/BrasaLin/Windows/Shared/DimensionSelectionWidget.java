/*
 * Offers a horizontal pair of mutually exclusive 2D/3D radio buttons and passes any click on to
 * listeners registered on its ActionBroadcaster. The selection is read and written as the strings
 * "2D" and "3D", so the result of getDimension can be fed straight back into setDimension.
 * setThreeDimensional locks the choice to 3D by disabling the 2D button. Passing false only
 * re-enables 2D and leaves the current selection as it is.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class DimensionSelectionWidget extends LinearLayoutWidget implements ActionListener
{
 
//**********************************************************
  
  protected JRadioButton radio3D = new JRadioButton("3D");
  protected JRadioButton radio2D = new JRadioButton("2D");
  
//**********************************************************
  
  protected ButtonGroup buttonGroup = new ButtonGroup();
  
//**********************************************************
  
  protected ActionBroadcaster changeSupport = new ActionBroadcaster();

//**********************************************************
  
  public ActionBroadcaster getChangeSupport() { return changeSupport; }
  
//**********************************************************
  
  public DimensionSelectionWidget(int padding, String title)
  {
    super(LinearLayoutWidget.Orientation.Horizontal, 0, title );
    try
    {
      addComponent(radio3D,0);
      addComponent(radio2D,0);
      addSpacing(10);
      // The ButtonGroup makes selecting one button deselect the other, so exactly one is selected
      // once the 3D default below is set.
      buttonGroup.add(radio3D);
      buttonGroup.add(radio2D);
      radio2D.addActionListener(this);
      radio3D.addActionListener(this);
      radio3D.setSelected(true); // default it to 3D
    }
    catch (Exception e)
    { 
      ErrorLogger.logException(e); 
    }        
  }
  
//**********************************************************
  
  public void setThreeDimensional(boolean is3D)
  {
    try
    {
      if (is3D)
      {
        radio3D.setSelected(true);
        radio2D.setEnabled(false);
      }
      else
      {
        radio2D.setEnabled(true);
      }
    }
    catch (Exception e)
    { 
      ErrorLogger.logException(e); 
    }    
  }
  
//**********************************************************
  
  public void setDimension(String value)
  {
    try
    {
      // Only "2D", in any letter case, selects 2D; any other string selects 3D.
      if (value.equalsIgnoreCase("2D")) radio2D.setSelected(true);
      else                              radio3D.setSelected(true);
    }
    catch (Exception e)
    { 
      ErrorLogger.logException(e); 
    }    
  }
  
//**********************************************************
  
  public String getDimension()
  {
    try
    {
      // Returns the button label, which is "2D" or "3D"; the final return supplies "3D" only if
      // this throws.
      if (radio2D.isSelected()) return radio2D.getText();
      else                      return radio3D.getText();
    }
    catch (Exception e)
    { 
      ErrorLogger.logException(e); 
    }
    return "3D";
  }
  
//**********************************************************
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Listeners receive a null argument and must call getDimension to learn the new state. A
      // notification is sent on every click, including a click on the button that is already
      // selected.
      changeSupport.notifyListeners(this,null);
    }
    catch (Exception ee)
    { 
      ErrorLogger.logException(ee); 
    }
  }
  
//**********************************************************
  
}
