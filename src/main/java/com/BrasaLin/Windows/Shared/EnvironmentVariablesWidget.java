/*
 * Shows the process environment variables in a two-column read-only table inside a ScrollTable.
 * The model reads System.getenv once when it is constructed, sorts the names and stores each value
 * at the same index in a second list. The rows are therefore fixed from construction onward.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class EnvironmentVariablesWidget extends ScrollTable
{

//**********************************************************

  protected class EnvironmentVariablesTableModel extends AbstractTableModel
  {
    
	/**
	 * names and values are parallel lists: values.get(i) belongs to names.get(i). This holds only
	 * because values is filled by iterating over the already sorted names.
	 */
	protected ArrayList<String> names = new ArrayList<String>();
	protected ArrayList<String> values = new ArrayList<String>();
    
//**********************************************************
	
	public EnvironmentVariablesTableModel()
	{
	  try
	  {
        Map<String,String> myMap = System.getenv();
        for (String s : myMap.keySet()) names.add(s);
        Collections.sort(names);
        for (String s : names)
        {
          String s2 = myMap.get(s);
          values.add(s2);
        }
	  }
	  catch (Exception e)
	  { e.printStackTrace(); }
	}
	
//**********************************************************
	  
    @Override
    public int getRowCount() 
    {
      return names.size();
    }

//**********************************************************
	  
    @Override
    public int getColumnCount() 
    {
      return 2;
    }
    
//**********************************************************
      
    @Override
    public Object getValueAt(int row, int col)
    {
      try
      {
        // Rows outside 0..size-1 yield an empty string and columns other than 0 and 1 yield a
        // single space, instead of throwing.
        if ( row<0 ) return "";
        if ( row>=names.size() ) return "";
        if (col==0) return names.get(row);
        if (col==1) return values.get(row);
        return " ";
      }
      catch (Exception e)
      {
        ErrorLogger.logException(e);
      }
      return " ";
    }
     
//**********************************************************
    
    @Override
    public String getColumnName(int col)
    {
      try
      {
        if (col==0) return "Property name";
        if (col==1) return "Property value";
      }
      catch (Exception e)
      {
        ErrorLogger.logException(e);
      }
      return "Error";
    }
    
//**********************************************************
      
  }
  
//**********************************************************
  
	public EnvironmentVariablesWidget()
	{
      try
	  {
        // Widths are set after setModel because the JTable builds its columns from the installed
        // model; names get 400 and values get 800.
        table.setModel(new EnvironmentVariablesTableModel());
		setColumnWidth(0, 400);
        setColumnWidth(1, 800);
      }
	  catch (Exception e)
	  {
		ErrorLogger.logException(e);
	  }
	}
	
//**********************************************************
	
}
