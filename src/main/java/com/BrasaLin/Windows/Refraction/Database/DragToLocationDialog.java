/*
 * Hosts a reusable, application-modal dialog in which a DraggerWidget_V2 moves one shot or
 * receiver to a new location. A caller builds it once and then calls showShot or showReceiver.
 * Each of these reloads the project tables, checks that the ID is in the current shot or receiver
 * filter, primes the dragger with the data set and ID, and shows the dialog. Move commits the drag
 * through the dragger and hides the dialog, while Cancel only hides it, so the same instance can
 * be shown again.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class DragToLocationDialog extends JDialog implements ChangeListener2, ActionListener
{
  /**
   * Created once in the constructor and reused for every shot or receiver drag; each show call
   * restarts it with new data.
   */
  protected DraggerWidget_V2 dragger;
  
  protected JButton cancelButton = new JButton("Cancel");
  protected JButton moveButton = new JButton("Move to new location");
  protected JLabel messageLabel = new JLabel("ll");
  
  
  public DragToLocationDialog()
  {
    try
    {
      this.getContentPane().setLayout(new BorderLayout());
      
      dragger = new DraggerWidget_V2();
            
      LinearLayoutWidget bottomLayout = new LinearLayoutWidget (LinearLayoutWidget.Orientation.Horizontal, 3, null);
      bottomLayout.addSpacing(10);
      bottomLayout.addComponent(moveButton, 0);
      bottomLayout.addComponent(cancelButton, 0);
      bottomLayout.addSpacing(10);
      moveButton.addActionListener(this);
      cancelButton.addActionListener(this);
      
      getContentPane().add(dragger, BorderLayout.CENTER);
      getContentPane().add(bottomLayout, BorderLayout.SOUTH);
      
      setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
      // The dialog is reused, so closing only hides it
      setDefaultCloseOperation(HIDE_ON_CLOSE);
      setSize(1050, 850);
      setTitle("Drag to new location");
      setLocationRelativeTo(null);
    }
    catch (Exception e)
      {    ErrorLogger.log(e);   }
  }
  
  
  public void showShot(DataSet data, int shotId)
  {
    try
    {
      // Tables are reloaded before the check so the filter reflects the database as it is now, and
      // an unknown ID is reported and returned before the dragger is touched.
      RefractionProject.getInstance().reloadTables();
      if (!RefractionProject.getInstance().getShotFilter().contains(shotId))
      {
        JOptionPane.showMessageDialog(null, "Selected shot ID does not exist", "Cannot open drag dialog", JOptionPane.ERROR_MESSAGE);
        return;
      }
            
      dragger.startShotDrag(data, shotId);
      // Because the dialog is application-modal, this call blocks until Move or Cancel hides it.
      setVisible(true);
      requestFocus();
    }
    catch (Exception e)
      {    ErrorLogger.log(e);   }
  }
  
  
  public void showReceiver(DataSet data, int receiverId)
  {
    try
    {
      
      RefractionProject.getInstance().reloadTables();
      if (!RefractionProject.getInstance().getReceiverFilter().contains(receiverId))
      {
        JOptionPane.showMessageDialog(null, "Selected receiver ID does not exist", "Cannot open drag dialog", JOptionPane.ERROR_MESSAGE);
        return;
      }
            
      dragger.startReceiverDrag(data, receiverId);
      setVisible(true);
      requestFocus();
    }
    catch (Exception e)
      {    ErrorLogger.log(e);   }
  }

  /**
   * Returns null instead of throwing when the project cannot supply the geometry database; the
   * error is logged.
   */
  protected Database getDatabase()
  {
    try
    { return RefractionProject.getInstance().getGeometryDatabase();   }
    catch (Exception e)
    {
      ErrorLogger.log(e);
      return null;
    }
  }
  
  @Override
  public void onChange(Object caller, Object arg)
  {
  }


  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource() == moveButton)
      {
        // The drag is committed before hiding; if commitDrag throws, the error is logged and the
        // dialog stays open.
        dragger.commitDrag();
        setVisible(false);
      }
      else if (e.getSource() == cancelButton)
      {
        setVisible(false);
      }
    }
    catch (Exception exception)
      {    ErrorLogger.log(exception);    }
  }

  

}
