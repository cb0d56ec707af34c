/*
 * Lists all Java system properties, sorted by name, in a two-column read-only table inside a
 * ScrollTable. The model copies names and values once at construction into parallel lists. While
 * doing so it picks out path.separator and java.class.path so it can print each class path entry
 * to standard output. Row and column lookups guard against out-of-range indices instead of
 * throwing.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import javax.swing.table.AbstractTableModel;

public class JavaSystemPropertiesWidget extends ScrollTable
{

//**********************************************************

  protected class JavaSystemPropertiesTableModel extends AbstractTableModel
  {
    
	protected ArrayList<String> names = new ArrayList<String>();
	protected ArrayList<String> values = new ArrayList<String>();
    
//**********************************************************
	
	public JavaSystemPropertiesTableModel()
	{
	  try
	  {
        // ":" is used only if no path.separator property is found. classPath stays empty if
        // java.class.path is absent, which skips the printout.
        String pathSeparator=":";
		String classPath = "";
		Properties properties =System.getProperties();
        for (Object y : properties.keySet())
        {
        	// Keys are converted with toString because Properties is keyed by Object; getProperty
        	// below returns null when the stored value is not a String.
        	names.add(y.toString());
        }
        Collections.sort(names);
        for (String s : names)
        {
          String s2 = properties.getProperty(s);
          values.add(s2);
          try
          {
        	if (s.equalsIgnoreCase("path.separator")) pathSeparator=s2;
        	if (s.equalsIgnoreCase("java.class.path")) classPath=s2;
          }
          catch (Exception ee){ ee.printStackTrace(); }
        }
        try
        {
        	// Only a class path longer than five characters is split on the separator and printed,
        	// one entry per line under a header.
        	if (classPath.length() > 5)
        	{
              ArrayList<String> al = NumberFormatter.split(classPath, pathSeparator, false);
              System.out.println("---------------java.class.path-----------------");
              for (String s : al) System.out.println(s);
              System.out.println(" ");
        	}
        }
        catch (Exception e){ e.printStackTrace(); }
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
        // Negative or too-large rows return an empty string, and columns beyond 1 return a single
        // space.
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
  
	public JavaSystemPropertiesWidget()
	{
      try
	  {
        // Widths are set after setModel because the table builds its columns from the model; names
        // get 400 and values get 800.
        table.setModel(new JavaSystemPropertiesTableModel());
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
