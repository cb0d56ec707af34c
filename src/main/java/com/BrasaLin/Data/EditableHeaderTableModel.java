/*
 * Presents a DataTable as a Swing table model whose cells can be edited, and sends each accepted
 * edit to the RefractionProject singleton before the table itself changes. The constructor looks
 * for a row-key column named after the table plus "ID". setValueAt uses that column to tell the
 * project which record changed. isCellEditable refuses every edit when the key column is absent.
 * The ShotID and ReceiverID columns never accept edits.
 */
package com.BrasaLin.Data;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import javax.swing.table.AbstractTableModel;

public class EditableHeaderTableModel
  extends AbstractTableModel
{
  protected DataTable data = null;
  protected String keyName = null;
  /**
   * -9999 means "no key column"; any negative value blocks editing in both isCellEditable and
   * setValueAt.
   */
  protected int keyIndex = -9999;
  
  public EditableHeaderTableModel(DataTable _data)
  {
    try
    {
      this.data = _data;
      // For a table named "Shot" this gives "ShotID".
      this.keyName = (this.data.getName() + "ID");
      this.keyIndex = -9999;
      if (_data.hasColumn(this.keyName)) {
        this.keyIndex = _data.getColumnIndex(this.keyName);
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  public boolean isKeyColumn(String columnName)
  {
    try
    {
      // Only these two names count, matched case-insensitively, whatever keyName holds; a thrown
      // exception, such as from a null name, falls through to true, which blocks editing.
      return (columnName.equalsIgnoreCase("ShotID")) || (columnName.equalsIgnoreCase("ReceiverID"));
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
    return true;
  }
  
  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
    try
    {
      if (aValue == null) {
        return;
      }
      if (!(aValue instanceof String)) {
        return;
      }
      String _valueString = (String)aValue;
      if (this.keyIndex < 0) {
        return;
      }
      int keyValue = this.data.getInt(rowIndex, this.keyIndex);
      String columnName = this.data.getColumnName(columnIndex);
      if (isKeyColumn(columnName)) {
        return;
      }
      // These names are parsed as int and every other column as double, so "12.5" typed into
      // PointNumber throws NumberFormatException, which is logged and leaves the cell unchanged.
      boolean isIntegerField = (columnName.equalsIgnoreCase("LineNumber")) || (columnName.equalsIgnoreCase("PointNumber")) || (columnName.equalsIgnoreCase("PointIndex")) || (columnName.equalsIgnoreCase("FFID")) || (columnName.equalsIgnoreCase("LineNumber"));
      
      RefractionProject mp = RefractionProject.getInstance();
      if (isIntegerField)
      {
        int value = Integer.parseInt(_valueString);
        // The project must accept the change first; when it returns false the table keeps its old
        // value, so the two stay in step.
        if (mp.setHeaderValue(this.data.getName(), keyValue, columnName, value)) {
          this.data.setValue(rowIndex, columnIndex, value);
        }
      }
      else
      {
        double value = Double.parseDouble(_valueString);
        if (mp.setHeaderValue(this.data.getName(), keyValue, columnName, value)) {
          this.data.setValue(rowIndex, columnIndex, value);
        }
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  public boolean isCellEditable(int rowIndex, int colIndex)
  {
    try
    {
      return (!isKeyColumn(this.data.getColumnName(colIndex))) && (this.keyIndex >= 0);
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
    return false;
  }
  
  public String getColumnName(int column)
  {
    try
    {
      return this.data.getColumnName(column);
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
    return "Error";
  }
  
  public int getRowCount()
  {
    if (this.data == null) {
      return 0;
    }
    return this.data.getRowCount();
  }
  
  public int getColumnCount()
  {
    if (this.data == null) {
      return 0;
    }
    return this.data.getColumnCount();
  }
  
  public Object getValueAt(int row, int column)
  {
    try
    {
      return this.data.getFormattedValue(row, column, 5);
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
    return "Error";
  }
}
