/*
 * Asks for a dynamite time shift in milliseconds in a modal dialog and, on OK, passes the parsed
 * value to RefractionProject.applyDynamiteTimeShift. The constructor lays out a prompt and text
 * field in the centre and the OK and Cancel row in the south. It then shows the dialog, so it
 * returns only after the dialog is disposed.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TimeShiftDialog extends JDialog implements ActionListener
{
  /**
   * Holds the bottom button row; the constructor also declares a local named layout for the centre
   * panel, so it reaches this one as this.layout.
   */
  protected LinearLayoutWidget layout = new LinearLayoutWidget (LinearLayoutWidget.Orientation.Horizontal, 3, null);
  protected JButton okButton = new JButton("OK");
  protected JButton cancelButton = new JButton("Cancel");
  protected JTextField shiftField = new JTextField("");
  
  
  
  public TimeShiftDialog(JFrame parent)
  {
    super(parent, "Dynamite time shift", true);
    
    try
    {
      getContentPane().setLayout(new BorderLayout());
      
      RefractionProject.getInstance();
      LinearLayoutWidget layout = LinearLayoutWidget.create(3, null);
      layout.addComponent(new JLabel("The time shift will be rounded to the nearest sample interval"), 0);
      layout.addLabeled(new JLabel("Time shift (ms)"), 0, shiftField, 10);
      
      getContentPane().add(layout, BorderLayout.CENTER);
      
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      
      this.layout.addComponent(okButton, 0);
      this.layout.addComponent(cancelButton, 0);
      this.layout.addSpacing(10);
      
    getContentPane().add(this.layout, BorderLayout.SOUTH);
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    this.pack();
    this.setLocationRelativeTo(null);
    this.setVisible(true);
    this.requestFocus();
  }
  catch (Exception e)
    {    ErrorLogger.log(e);   }
}
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource() == okButton)
      {
        // The text is trimmed and parsed as a double, so " 12.5 " becomes 12.5. Empty or
        // non-numeric text throws, the error is logged, and dispose is skipped, so the dialog
        // stays open.
        RefractionProject.getInstance().applyDynamiteTimeShift(Double.parseDouble(shiftField.getText().trim()));
        dispose();
      }
      else if (e.getSource() == cancelButton) 
        dispose();

    }
    catch (Exception ex)
      {    ErrorLogger.log(ex);  }
  }
  
}
