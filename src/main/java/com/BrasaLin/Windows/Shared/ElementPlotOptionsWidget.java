/*
 * Builds a titled two-column grid of display options for one plotted element: a display toggle, a
 * color-scale toggle, a fixed color, a marker symbol and a symbol size. Every user change is
 * funneled into one ActionBroadcaster notification with a null argument, after which listeners
 * read the current values through the getters. This covers a checkbox click, a color pick,
 * pressing Enter in the size field and a symbol selection. The fixed color has no separate field:
 * it is kept as the background of its button, which both setFixedColor and the color chooser write
 * and getFixedColor reads.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Java2D.Java2D_PointSymbol_ComboBox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ElementPlotOptionsWidget extends GridLayoutWidget implements ActionListener,ItemListener
{

//***************************************************************************************
  
  protected JCheckBox displayCheckBox;
  /**
   * The size text is parsed only when getSymbolSize is called; typing sends no notification until
   * Enter fires the field's action.
   */
  protected JTextField symbolSizeField = new JTextField("3");
  protected Java2D_PointSymbol_ComboBox symbolComboBox = new Java2D_PointSymbol_ComboBox();
  protected JCheckBox colorScaleCheckBox = new JCheckBox("Use color scale (column selected below)");
  protected JButton fixedColorButton = new JButton("Select fixed color");
  
//***************************************************************************************
  
  protected ActionBroadcaster changeSupport = new ActionBroadcaster();
  
//***************************************************************************************  
  
  public ActionBroadcaster getChangeSupport() { return changeSupport; }
  
//***************************************************************************************
  
  public ElementPlotOptionsWidget(String fieldName)
  {
    super(0, fieldName + " display options");
    try
    {
      // left is passed as the last addCell argument for column-0 cells and right for column-1
      // cells. row goes up by one per option, giving four rows.
      int left = 1;
      int right = 10;
      int row = 0;
      
      // checkbox
      displayCheckBox = new JCheckBox("Display ");
      addCell(displayCheckBox,row,0,1.0,left);
      addCell(colorScaleCheckBox,row,1,1.0,right);
      row++;
      
      // color
      addCell(new JLabel("Color"),row,0,1.0,left);
      addCell(fixedColorButton,row,1,1.0,right);
      row++;
      
      // shape
      addCell(new JLabel("Symbol"),row,0,1.0,left);
      addCell(symbolComboBox,row,1,1.0,right);
      row++;
      
      // size
      addCell(new JLabel("Symbol size"),row,0,1.0,left);
      addCell(symbolSizeField,row,1,1.0,right);
      row++;
      
      // wire up all the actions
      fixedColorButton.addActionListener(this);
      displayCheckBox.addActionListener(this);
      colorScaleCheckBox.addActionListener(this);
      symbolSizeField.addActionListener(this);
      // The combo box reports through ItemListener, which Swing fires for both the deselected and
      // the newly selected item, so one symbol change yields two notifications.
      symbolComboBox.addItemListener(this);
      
      // defaults
      displayCheckBox.setSelected(true);
      colorScaleCheckBox.setSelected(true);
    }
    catch (Exception e)
    { ErrorLogger.logException(e); }
  }

//***************************************************************************************  
  
  @Override
  public void itemStateChanged(ItemEvent e)
  {
    try
    {
      changeSupport.notifyListeners(this,null);
    }
    catch (Exception ee)
    { ErrorLogger.logException(ee); }    
  }

//***************************************************************************************  
  
  public void setFixedColor(Color c)
  {
    // Only the button background changes and no notification is sent, so callers restoring saved
    // settings do not trigger listeners.
    fixedColorButton.setBackground(c);
  }

//***************************************************************************************  
  
  public Color getFixedColor()
  {
    return fixedColorButton.getBackground();
  }

//***************************************************************************************  
  
  public int getSymbolSize(int minSize, int maxSize)
  {
    // The field, the value 7 and the caller's bounds are handed to NumberParser.parseInt, which
    // decides how invalid or out-of-range text is resolved.
    return NumberParser.parseInt(symbolSizeField,7,minSize,maxSize);
  }

//***************************************************************************************  
  
  public boolean isUseColorScale()
  {
    return colorScaleCheckBox.isSelected();
  }

//***************************************************************************************  
  
  public void setDisplay(boolean b)
  {
    displayCheckBox.setSelected(b);
  }
  
//***************************************************************************************  
  
  public boolean isDisplay()
  {
    return displayCheckBox.isSelected();
  }

//***************************************************************************************
  
  public void setSymbol(MarkerShape shape)
  {
    try
    {
      symbolComboBox.setSelectedSymbol(shape);
    }
    catch (Exception e)
    {
      ErrorLogger.logException(e);
    }
  }
  
//***************************************************************************************
  
  public MarkerShape getSymbol()
  {
    try
    {
      return symbolComboBox.getSelectedSymbol();
    }
    catch (Exception e)
    {
      ErrorLogger.logException(e);
    }
    // Reached only if reading the combo box throws, in which case X is reported as the symbol.
    return MarkerShape.X;
  }
  
//***************************************************************************************  
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource() == fixedColorButton)
      {
        // A null result means the chooser was cancelled; returning here keeps the old color and
        // skips the notification.
        Color c = JColorChooser.showDialog(null,"",fixedColorButton.getBackground());
        if(c == null) return;
        fixedColorButton.setBackground(c);
      }
      changeSupport.notifyListeners(this,null);
    }
    catch (Exception ee)
    { ErrorLogger.logException(ee); }
  }

//***************************************************************************************  
  
}
