/*
 * Shows a DraggerWidget above a row with a Move button and a Cancel button, inside a modal dialog.
 * openForId reloads the project tables, checks the shot ID, selects that shot in the widget and
 * then shows the dialog. Move commits the widget's drag and hides the dialog. Cancel, or closing
 * the window, hides it without committing. Exceptions in each method are passed to ErrorLogger and
 * not rethrown.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class DraggerDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener
{
    protected DraggerWidget dragger;
            
    /**
     * Both buttons report to actionPerformed, which tells them apart by comparing the event source
     * with these references.
     */
    protected JButton cancelButton=new JButton("Cancel"),    
                      moveButton=new JButton("Move to new location");
                       
    protected JLabel titleLabel=new JLabel("ll");
        
    public DraggerDialog()
    {
        try
        {
        getContentPane().setLayout(new BorderLayout());
                
        dragger=new DraggerWidget();
         
        LinearLayoutWidget contentPanel=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
        contentPanel.addSpacing(10);
         
        contentPanel.addComponent(moveButton, 0);
        contentPanel.addComponent(cancelButton, 0);      
        contentPanel.addSpacing(10);
               
        moveButton.addActionListener(this);       
        cancelButton.addActionListener(this);
    
         getContentPane().add(dragger, BorderLayout.CENTER);         
         getContentPane().add(contentPanel, BorderLayout.SOUTH);         
         
         // Because the dialog is application modal, the setVisible(true) call in openForId blocks
         // its caller until Move, Cancel or the close box hides the dialog.
         setModalityType(Dialog.ModalityType.APPLICATION_MODAL);                                  
         // Hiding rather than disposing keeps the dialog and its widget, so openForId can show it
         // again. Closing the window therefore commits nothing.
         setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
     
         setSize(1050, 850);
         setTitle("Drag to new location");
         // A null parent centres the dialog on the screen.
         setLocationRelativeTo(null);        
        }
        
        catch (Exception ex)
                
        {
         ErrorLogger.log(ex);
        }
    }
    
      
    /**
     * Opens only for IDs present in getShotFilter() after reloadTables. Any other ID shows an
     * error and leaves the dialog hidden.
     */
    public void openForId(int theId)
    {
        try
        {
                     
      // The project tables are reloaded before the check, so the shot filter reflects the current
      // tables and not a stale copy.
      RefractionProject.getInstance().reloadTables();
            
      if (!RefractionProject.getInstance().getShotFilter().contains(theId))
      {
       JOptionPane.showMessageDialog(null, "Selected shot ID does not exist", "Cannot open drag dialog", JOptionPane.ERROR_MESSAGE);
       return;
      }
      
      // The shot is selected before setVisible, because on this modal dialog setVisible does not
      // return until the dialog is hidden.
      dragger.selectShot(theId);
      
      setVisible(true);
      requestFocus();
        }
        
        catch (Exception ex)
                
        {
         ErrorLogger.log(ex);
        }
    }
    
    protected com.BrasaLin.database.Database getDatabase()
    {
        try
        {
            // If this lookup throws, the exception is logged and null is returned instead of a
            // database.
            return RefractionProject.getInstance().getGeometryDatabase();
        }          
        
        catch (Exception ex)        
        
        {
         ErrorLogger.log(ex);
         return null;
        }  
    }
        
    /**
     * Required by ChangeListener2. Notifications are ignored here.
     */
    public void onChange(Object sender, Object info)
    {
    }    
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {            
          // The return stops a Move click from reaching the Cancel test. Events from any source
          // other than these two buttons are ignored.
          if (e.getSource()==moveButton) {dragger.commitDrag(); setVisible(false); return;}
          if (e.getSource()!=cancelButton) {return;}
          
          setVisible(false);            
        }
        
        catch (Exception ex)        
        
        {
         ErrorLogger.log(ex);
        }
    }
}
