/*
 * Table cell editor that shows a button instead of a checkbox and offers to kill the job whose
 * JobRecord is in the cell. getTableCellEditorComponent captures the value and marks editing as
 * started, and a click on the button fires editing-stopped. The table then reads
 * getCellEditorValue, where a working job gets a KillJobDialog and any other status gets an
 * information message.
 */
package com.BrasaLin.Job;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class KillJobCellEditor  extends DefaultCellEditor 
{
	protected JButton killButton;  
	private String selectedString;  
	/**
	 * True from building the editor until its value is next read, so the kill prompt runs at most
	 * once per edit.
	 */
	private boolean editing;
	private Object value;  
	   
  public KillJobCellEditor(JCheckBox checkBox) 
  {
	  super(checkBox);  
	  killButton = new JButton();  
	  killButton.setOpaque(true);  
	      
	  killButton.addActionListener(new ActionListener() 
	  {  
		  public void actionPerformed(ActionEvent e) 
		  {  
			  fireEditingStopped();  
	      }  
	  });  
  }  

  @Override
	 public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	 {  
       
     if (isSelected) 
     {
    	 killButton.setForeground(table.getSelectionForeground());  
         killButton.setBackground(table.getSelectionBackground());  
     } 
  
     else
     {
    	 killButton.setForeground(table.getForeground());  
         killButton.setBackground(table.getBackground());  
     }
  
     // The button label is the value's toString, here the JobRecord.
     selectedString = (value ==null) ? "" : value.toString();  
     killButton.setText(selectedString);
     
     editing = true;
     this.value = value;
     
     return killButton;  
	 }  

  @Override
  public Object getCellEditorValue() 
  {  
  	// Only a job whose status is Working can be killed, and only after the user confirms; it is
  	// removed by uuid through JobManager.
  	if (editing)
  	{
  		if (value instanceof JobRecord)
  		{
  			JobRecord record = (JobRecord) value;
			if (record.getStatus() == JobState.Working)
  			{
  				KillJobDialog modal = new KillJobDialog(record.getTitle(), record.getCreatedTime(),record.getUuid());
  				modal.showDialog();
				  if (modal.isConfirmed())
					  JobManager.getInstance().removeJob(record.getUuid());
  			}
  			else
  			{
  				String msg = "Unable to kill " + record.getStatus().toString() + " jobs";
					JOptionPane.showMessageDialog(null, msg + "\nTo remove an entry\nselect table rows and press delete" ,"",JOptionPane.INFORMATION_MESSAGE);
  			}
  		}
  	}
  	
  	editing = false;
      // The string is handed back to the model's setValueAt, which ignores it.
      return new String( selectedString );  
  } 

  @Override
  public boolean stopCellEditing() 
  {  
      editing = false;  
      return super.stopCellEditing();  
  }

  @Override
  protected void fireEditingStopped() 
  {  
      super.fireEditingStopped();  
  }
}
