/*
 * Renders a table cell whose value is a java.awt.Color as an opaque label filled with that color,
 * with the RGB components in its tooltip. One label instance is reused for every cell, so the
 * background, border and tooltip set for one cell stay in place for the next unless they are
 * overwritten. The two matte borders are built from the table's colors the first time each is
 * needed and then cached for all later cells.
 */
package com.BrasaLin.Windows.Shared;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class ColorRenderer extends JLabel implements TableCellRenderer
{
 
//***************************************************************************************

  Border unselectedBorder = null;
  /**
   * Each border is created once, from the table passed in on first use, and reused afterward.
   */
  Border selectedBorder   = null;
  
//***************************************************************************************
  
  boolean showBorder = true;  
  
//***************************************************************************************  
  
  public ColorRenderer(boolean showBorder)
  {
    this.showBorder=showBorder;
    // A JLabel paints its background only when opaque, so without this the color set for each cell
    // would not show.
    setOpaque( true );
  }

//***************************************************************************************  
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,  
    boolean isSelected, boolean hasFocus, int row, int column) 
  {
    try
    {
      if ( value == null ) return this;
      if (!(value instanceof Color )) return this;
      Color c = (Color) value;
      setBackground(c);
      if (showBorder)
      {
        if ( isSelected ) 
        {
          if ( selectedBorder == null )
             selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground());
          setBorder( selectedBorder );
        } 
        else 
        {
          if ( unselectedBorder == null )
             unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground());
          setBorder( unselectedBorder );
        }
      }
      setToolTipText( "RGB value: " + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return this;
  }
  
//***************************************************************************************
  
}
