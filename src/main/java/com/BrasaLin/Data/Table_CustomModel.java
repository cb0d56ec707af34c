/*
 * Wraps a DataTable as a Swing table model in which editing is switched on cell by cell, and
 * supplies renderers and a drop-down editor to attach to a JTable. An editable matrix built in the
 * constructor records which cells accept edits. The set methods change that matrix and
 * isCellEditable reads it. Edits arrive as strings and are written straight into the DataTable,
 * while reads return its formatted values.
 */
package com.BrasaLin.Data;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

public class Table_CustomModel
  extends AbstractTableModel
{
  public class BoldCellRenderer
    extends DefaultTableCellRenderer
  {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column)
    {
      // The default renderer sets the text and colours first; then a bold version of its current
      // font is swapped in.
      Component c = super.getTableCellRendererComponent(table, value, selected, focus, row, column);
      c.setFont(c.getFont().deriveFont(Font.BOLD));
      return this;
    }
  }
  
  public class ComboCellRenderer
    extends DefaultTableCellRenderer
  {
    public ComboCellRenderer() {}
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column)
    {
      // Only string values set the text; for any other value the label text is left unchanged.
      if ((value instanceof String)) {
        String s = (String)value;
        setText(s);
      }
      return this;
    }
  }
  
  /**
   * Drop-down cell editor. Each edit starts a fresh JComboBox filled from the options list, and
   * the item picked in it becomes the value the table commits through getCellEditorValue.
   */
  public class ComboCellEditor
    extends AbstractCellEditor
    implements ActionListener, TableCellEditor
  {
    protected String selectedValue;
    protected List<String> options;
    
    public ComboCellEditor(List<String> _options)
    {
      this.options = _options;
    }
    
    public Object getCellEditorValue()
    {
      return this.selectedValue;
    }
    
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
      // A non-string value leaves selectedValue as it was after the previous edit.
      if ((value instanceof String)) {
        this.selectedValue = ((String)value);
      }
      JComboBox jc = new JComboBox();
      for (String s : this.options) {
        jc.addItem(s);
      }
      jc.setSelectedItem(value);
      // The listener is added after the starting selection is set, so only later picks by the user
      // update selectedValue.
      jc.addActionListener(this);
      return jc;
    }
    
    public void actionPerformed(ActionEvent evt)
    {
      JComboBox jc = (JComboBox)evt.getSource();
      this.selectedValue = ((String)jc.getSelectedItem());
    }
  }
  
  protected DataTable data = null;
  /**
   * Indexed as editable[row][col]; it covers only the rows and columns present when the model was
   * built.
   */
  protected boolean[][] editable = (boolean[][])null;
  
  public Table_CustomModel(DataTable _data)
  {
    try
    {
      this.data = _data;
      this.editable = new boolean[_data.getRowCount()][_data.getColumnCount()];
      for (int k = 0; k < _data.getRowCount(); k++) {
        // Every cell starts read-only until one of the set methods enables it.
        Arrays.fill(this.editable[k], false);
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  /**
   * The row and column setters loop over the DataTable's current counts, which must not exceed the
   * matrix size.
   */
  public void setRowEditable(int row, boolean eFlag)
  {
    for (int i = 0; i < this.data.getColumnCount(); i++) {
      this.editable[row][i] = eFlag;
    }
  }
  
  public void setColumnEditable(int col, boolean eFlag)
  {
    for (int i = 0; i < this.data.getRowCount(); i++) {
      this.editable[i][col] = eFlag;
    }
  }
  
  public void setCellEditable(int row, int col, boolean eFlag)
  {
    this.editable[row][col] = eFlag;
  }
  
  public ComboCellEditor createComboEditor(List options)
  {
    return new ComboCellEditor(options);
  }
  
  public ComboCellRenderer createComboRenderer()
  {
    return new ComboCellRenderer();
  }
  
  public BoldCellRenderer createBoldRenderer()
  {
    return new BoldCellRenderer();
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
      // Strings shorter than three characters are ignored: "ab" leaves the cell as it was, while
      // "abc" is stored.
      if (_valueString.length() < 3) {
        return;
      }
      this.data.setValue(rowIndex, columnIndex, _valueString);
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  public boolean isCellEditable(int rowIndex, int colIndex)
  {
    return this.editable[rowIndex][colIndex];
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
  
  public DataTable getDataSource()
  {
    return this.data;
  }
}
