/*
 * Displays the exceptions collected by the ErrorLogger singleton, which serves directly as the
 * upper table's model, and shows the details of the selected exception in a lower table. The panel
 * registers for the logger's change notifications. Each ExceptionAdded event clears the details,
 * refreshes the list and marks it unsaved in red. Selecting a row asks the logger for that
 * exception's details model. The Save button writes the list through the logger and shows the
 * returned file name in blue.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.common.ExceptionDetailsModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class ExceptionMonitorPanel extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, ActionListener,ListSelectionListener
{

//**********************************************************
  
  protected JButton saveButton;
  
//**********************************************************
  
  protected ScrollTable exceptionTable = new ScrollTable();
  
//**********************************************************
  
  protected ScrollTable detailsTable = new ScrollTable();
  
//**********************************************************
  
  protected JLabel statusLabel;
  
//**********************************************************  
  
  public ExceptionMonitorPanel()
  {    
	super(LinearLayoutWidget.Orientation.Vertical, 0, null);
	try
	{
	  LinearLayoutWidget widget = addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);
	  saveButton = widget.addButton("Save", this, 0);
	  statusLabel = widget.addLabel("", 0, 10);
      addComponent(exceptionTable,10);
      addComponent(new JLabel("Details of selected exception:"),0);
      addComponent(detailsTable,10);
      exceptionTable.getTable().setModel(ErrorLogger.getInstance());
      exceptionTable.getTable().getSelectionModel().addListSelectionListener(this);
      exceptionTable.setColumnWidth(0,410);
      exceptionTable.setColumnWidth(1,310);
      ErrorLogger.getInstance().getChangeSupport().addListener(this);
      // Called once so the panel starts with empty details. The label is then blanked, so the red
      // unsaved text appears only after the first new exception arrives.
      resetExceptionList();
      statusLabel.setText("");
	}
	catch (Exception e)
	{
      e.printStackTrace();
	}
  }
  
//**********************************************************
  
  protected void  resetExceptionList()
  {
	try
	{
      // Details are cleared first because fireTableDataChanged makes the JTable drop its
      // selection, so no selected row would match the old details.
      detailsTable.getTable().setModel(new DefaultTableModel());
      ErrorLogger.getInstance().fireTableDataChanged();
      statusLabel.setText("Current exception list not saved");
      statusLabel.setForeground(Color.red);
	}
	catch (Exception e)
	{
      e.printStackTrace();
	}
  }
  
//**********************************************************
  
  @Override
  public void  onChange(Object source, Object argument)
  {
	try
	{
	  // Only ExceptionAdded events from the logger itself matter; other sources, null arguments
	  // and other event types are ignored.
	  if (source != ErrorLogger.getInstance() ) return;
      if (argument == null) return;
      if (argument instanceof ErrorLogger.EventType)
      {
        ErrorLogger.EventType eventType = (ErrorLogger.EventType) argument;
        if ( eventType == ErrorLogger.EventType.ExceptionAdded ) resetExceptionList();
      }
	}
	catch (Exception e)
	{
      e.printStackTrace();
	}
  }
  
//**********************************************************
  
  @Override
  public void  valueChanged(ListSelectionEvent arg0)
  {
	try
	{
      // Details are cleared first so that an empty or unresolvable selection leaves the lower
      // table blank. With several rows selected, only the lowest index is shown.
      detailsTable.getTable().setModel(new DefaultTableModel());
      int[] selected = exceptionTable.getTable().getSelectedRows();
      if (selected == null) return;
      if (selected.length < 1) return;
      ExceptionDetailsModel detailsModel = ErrorLogger.getInstance().getExceptionDetails(selected[0]);
      if (detailsModel == null) return;      
      detailsTable.getTable().setModel(detailsModel);
      detailsTable.setColumnWidth(0,410);
      detailsTable.setColumnWidth(1,310);
      detailsTable.setColumnWidth(3,310);
	}
	catch (Exception e)
	{
      e.printStackTrace();
	}
  }
  
//**********************************************************
    
  @Override
  public void actionPerformed(ActionEvent arg0)
  {
	try
	{
	  if (arg0.getSource() == saveButton)
	  {
        // The label keeps showing this name in blue until the next ExceptionAdded event turns it
        // back to the red unsaved message.
        String fileName = ErrorLogger.getInstance().saveToFile();
        statusLabel.setText(fileName);
        statusLabel.setForeground(Color.blue);
	  }
	}
	catch (Exception e)
	{
      e.printStackTrace();
	}
  }

//**********************************************************
  
}
