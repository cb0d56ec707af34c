/*
 * Lets the user remove optional columns from the Shot and Receiver tables of the project's
 * geometry database. The constructor lists every column name from SurveyTools.listAllColumns that
 * is not on a fixed keep list. It then shows the dialog modally, so construction returns only
 * after Close disposes it. Each drop button runs ALTER TABLE DROP COLUMN for the selected names on
 * one or both tables and rebuilds the list from the database. The public changed flag tells the
 * caller afterwards whether any column was actually dropped.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class DropColumnsDialog extends JDialog implements ActionListener, ItemListener
{
  /**
   * Holds the names shown in columnList in the same order, because setListData is given this
   * list's array, so a selected list index is also an index into this list.
   */
  protected ArrayList<String> columnNames;
  protected JList columnList = new JList();
  protected JButton shotButton, receiverButton, bothButton, closeButton;
  /**
   * Set only after a DROP statement returns without an exception; it is never reset, so once any
   * drop succeeds it stays true for the life of the dialog.
   */
  public boolean changed = false;
  
  
  public DropColumnsDialog(Frame parent)
  {
    super(parent, "Drop nonrequired database columns", true);
    try
    {
      //------------------------------------------------------------------
      // Layout widget
      //------------------------------------------------------------------
      
      LinearLayoutWidget outer = LinearLayoutWidget.createHorizontal(0, null);
      LinearLayoutWidget left = outer.addVerticalPanel(0, null, 0);
      left.addComponent(new JLabel("Select columns to drop"), 0);
      left.addComponent(new JScrollPane(columnList), 10);
      LinearLayoutWidget right = outer.addVerticalPanel(0, null, 0);
      shotButton = right.addButton("Drop from shot table", this, 0);
      receiverButton = right.addButton("Drop from receiver table", this, 0);
      bothButton = right.addButton("Drop from both tables", this, 0);
      right.addSpacing(10);
      closeButton = right.addButton("Close", this, 0);
      
      
      //------------------------------------------------------------------
      // General properties
      //------------------------------------------------------------------
      
      this.getContentPane().setLayout(new BorderLayout());
      this.getContentPane().add(outer, BorderLayout.CENTER);
      // Filled before pack so the dialog is sized with the column list in place.
      populateColumns();

      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      pack();
      setLocationRelativeTo(null);
      // The dialog is modal, so this call blocks inside the constructor until Close or the window
      // close button disposes it.
      setVisible(true);
    }
    catch (Exception e)
    {  ErrorLogger.log(e);   }
  }
  
  
  protected void populateColumns()
  {
    try
    {
      RefractionProject.getInstance().reloadTables();
      
      ArrayList<String> allColumns = SurveyTools.listAllColumns();
      columnNames = new ArrayList();
      // For example, Easting, Offset, DatumFinal and Notes yield a list of Offset and Notes, since
      // Easting matches exactly and DatumFinal starts with DATUM.
      for (String columnName : allColumns)
      {
        // Required columns are never offered for dropping
        boolean keep = columnName.equalsIgnoreCase("Easting") || columnName.equalsIgnoreCase("Northing") ||
                       columnName.equalsIgnoreCase("Elevation") || columnName.equalsIgnoreCase("PointDepth") || 
                       columnName.equalsIgnoreCase("UpholeTime") || columnName.equalsIgnoreCase("Killed") || 
                       columnName.equalsIgnoreCase("UpholeCorrection") || columnName.equalsIgnoreCase("LineNumber") || 
                       columnName.equalsIgnoreCase("PointNumber") ||  columnName.equalsIgnoreCase("PointIndex") ||
                       columnName.equalsIgnoreCase("Polarity") || columnName.equalsIgnoreCase("ShotID") || 
                       columnName.equalsIgnoreCase("ReceiverID") || columnName.toUpperCase().startsWith("DTA") || 
                       columnName.toUpperCase().startsWith("DATUM") || columnName.toUpperCase().startsWith("INITIAL") || 
                       columnName.toUpperCase().startsWith("GEOMERR");
        // Names and prefixes are matched ignoring case, as the program writes InitialEasting or
        // Datum_Final and some databases return them in capitals.
        if (!keep) columnNames.add(columnName);
      }
      
      columnList.setListData(columnNames.toArray());
    }
    catch (Exception e)
    {  ErrorLogger.log(e);   }
  }
  

  public void itemStateChanged(ItemEvent e)
  {  }

  protected void dropColumn(String table, String columnName)
  {
    try
    {
      Database database = RefractionProject.getInstance().getGeometryDatabase();
      // Tables without the column are skipped. Dropping from both tables a column that exists only
      // in Shot therefore drops it there and leaves Receiver untouched, with no error.
      if (!database.hasColumn(table, columnName)) return;
      
      // A failure here is logged and leaves changed as it was.
      database.execute(String.format("ALTER TABLE %s DROP COLUMN %s", table, columnName));
      changed = true;
    }
    catch (Exception e)
    {    ErrorLogger.log(e);    }
  }
  
  protected void dropSelected(boolean shot, boolean receiver)
  {
    try
    {
      int[] myIndices = columnList.getSelectedIndices();
      // With nothing selected the array is empty and the loop does nothing.
      if (myIndices == null) return;
      
      for (int i = 0; i < myIndices.length; i++)
      {
        int index = myIndices[i];
        // Relies on columnNames still matching the list as last populated; each drop button
        // repopulates after dropping to keep that true.
        String columnName = columnNames.get(index);
        
        if (shot) dropColumn("Shot", columnName);
        if (receiver) dropColumn("Receiver", columnName);
      }
    }
    catch (Exception e)
    {    ErrorLogger.log(e);    }
  }

  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    { 
      if (e.getSource() == receiverButton)
      {
        dropSelected(false, true);
        // Rebuilt after every drop so removed names leave the list and the indices match
        // columnNames again.
        populateColumns();
      }
      
      else if (e.getSource() == shotButton)
      {
        dropSelected(true, false);
        populateColumns();
      }
      
      else if (e.getSource() == bothButton)
      {
        dropSelected(true, true);
        populateColumns();
      }
      
      else if (e.getSource() == closeButton)
        this.dispose();
    }
    catch (Exception ex)
      {    ErrorLogger.log(ex);   }
  }

}
