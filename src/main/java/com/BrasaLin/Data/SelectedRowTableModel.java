/*
 * Shows one row of a DataTable turned on its side in a read-only model. Each column of the table
 * becomes a row here, with the column name in the first cell and the selected row's formatted
 * value in the second. setSelectedRow switches which row is shown.
 */
package com.BrasaLin.Data;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;

import javax.swing.table.AbstractTableModel;

public class SelectedRowTableModel extends AbstractTableModel
{
  protected DataTable data;
  protected int selectedRow = 0;

  public SelectedRowTableModel(DataTable _data)
  {
    try
    {
      this.data = _data;
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  public int getSelectedRow()
  {
    return this.selectedRow;
  }

  public void setSelectedRow(int _selectedRow)
  {
    try
    {
      this.selectedRow = _selectedRow;
      // A structure change makes an attached JTable rebuild its columns and reread every cell for
      // the new row.
      fireTableStructureChanged();
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
  }
  
  public boolean isCellEditable(int rowIndex, int colIndex)
  {
    return false;
  }

  public String getColumnName(int column)
  {
    try
    {
      if (column == 0) {
        return "Column";
      }
      if (column == 1) {
        return "Value";
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
      return "Error";
    }
    return "Error";
  }

  public int getRowCount()
  {
    if (this.data == null) {
      return 0;
    }

    // Rows here are the table's columns, so a table with columns X, Y and Z yields three rows.
    return this.data.getColumnCount();
  }

  public int getColumnCount()
  {
    if (this.data == null) {
      return 0;
    }
    return 2;
  }

  public Object getValueAt(int row, int column)
  {
    try
    {
      if (this.data == null) {
        return "Error";
      }
      // An out-of-range selection, including the starting row 0 on an empty table, shows a message
      // instead of throwing.
      if ((this.selectedRow < 0) || (this.selectedRow >= this.data.getRowCount())) {
        return "Bad selected row number";
      }
      if ((row < 0) || (row >= this.data.getColumnCount())) {
        return "Bad row number";
      }
      if (column == 0) {
        return this.data.getColumnName(row);
      }
      return this.data.getFormattedValue(this.selectedRow, row, 5);
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }return "Error";
  }
}
