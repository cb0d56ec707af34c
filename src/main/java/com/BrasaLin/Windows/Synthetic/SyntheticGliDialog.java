/*
 * Builds and shows a modal dialog that collects a two-refractor model (weathering velocity, two
 * refractor elevations and velocities) and an output path, then runs an Action_ExportGLI on the
 * current RefractionProject to write a GLI file. The constructor reads surface elevation
 * statistics once, uses their maximum to preset the refractor elevation fields, and keeps them for
 * the bounds applied when Create file is pressed. The dialog makes itself visible at the end of
 * its own constructor, so the code that creates it waits until Create file or Cancel disposes it.
 */
package com.BrasaLin.Windows.Synthetic;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Action.Export.Action_ExportGLI;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticGliDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener
{
   protected JButton createFileButton = new JButton("Create file");
   protected JButton cancelButton = new JButton("Cancel");
   protected JButton selectFileButton;
   
   protected JTextField weatheringVelocityField = new JTextField("3000");
   protected JTextField firstRefractorVelocityField = new JTextField("6000");
   protected JTextField secondRefractorVelocityField = new JTextField("8000");
   protected JTextField firstRefractorElevationField = new JTextField("4500");
   protected JTextField secondRefractorElevationField = new JTextField("3800");
   /**
    * Disabled for typing, so only the Select button sets its text; it starts empty, and Create
    * file does nothing while it stays empty.
    */
   protected JTextField outputFileField =  new JTextField("");
   
   protected FileWidget fileWidget;
   /**
    * Surface elevation statistics read once in the constructor; their maximum drives both the
    * preset refractor elevations and the elevation bounds in actionPerformed.
    */
   protected Extent elevationRange;
   
   public SyntheticGliDialog()
   {
      try
      {         
         this.getContentPane().setLayout(new BorderLayout());
         
         this.elevationRange = SurveyTools.createColumnStatistics("Elevation", true, true);
         double maxElevation = this.elevationRange.getMax();
         
         // This local string shares the field's name, so the field is reached through this. It
         // shows the maximum then the minimum, truncated to int: 5123.7 and 4010.2 give 5123 -
         // 4010.
         String elevationRange = Integer.toString((int) this.elevationRange.getMax()) + " - " + Integer.toString((int) this.elevationRange.getMin());
         
         LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
         layout.addLabel("This does not modify the existing picks", 
                    0, 0).setForeground(Color.blue);
         GridLayoutWidget gridLayout = layout.addGrid(3, "Refractor model", 0);
         
         int row = 0;
         gridLayout.addRow(row++, new JLabel("Weathering velocity"), weatheringVelocityField);
         gridLayout.addRow(row++, new JLabel("Surface elevation range"), new JLabel(elevationRange));
         gridLayout.addRow(row++, new JLabel("First refractor elevation"), firstRefractorElevationField);
         gridLayout.addRow(row++, new JLabel("First refractor velocity"), firstRefractorVelocityField);
         gridLayout.addRow(row++, new JLabel("Second refractor elevation"), secondRefractorElevationField);
         gridLayout.addRow(row++, new JLabel("Second refractor velocity"), secondRefractorVelocityField);
         
         // Replaces the 4500 and 3800 construction texts: with a maximum elevation of 5000 the
         // fields show 4800.0 and 4200.0.
         firstRefractorElevationField.setText(Double.toString(maxElevation - 200));
         secondRefractorElevationField.setText(Double.toString(maxElevation - 800));
         
         LinearLayoutWidget outputLayout = layout.addHorizontalLayout(3, "Output file name", 0);         
         outputLayout.addComponent(outputFileField, 10);
         outputFileField.setEnabled(false); 
         selectFileButton = outputLayout.addButton("Select", this, 0);

         LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
         buttonLayout.addComponent(createFileButton, 0);
         buttonLayout.addComponent(cancelButton, 0);
         createFileButton.addActionListener(this);
         cancelButton.addActionListener(this);
         buttonLayout.addSpacing(10);
         
         this.getContentPane().add(layout, BorderLayout.CENTER);
         this.getContentPane().add(buttonLayout, BorderLayout.SOUTH);         
         
         LayoutHelper.applyLayout(buttonLayout, -2, null, true);
         LayoutHelper.applyLayout(layout, -2, null, true);
         this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
         this.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);         
         this.pack();
         // Width fixed at 400 while keeping the packed height.
         this.setSize(400, this.getSize().height);
         this.setTitle("Synthetic 3D GLI file");
         this.setLocationRelativeTo(null);
         // Modal, so this call blocks inside the constructor until the dialog is disposed, and
         // requestFocus runs only after that.
         setVisible(true);
         
         this.requestFocus();
      }
      catch(Exception e)
      {
         ErrorLogger.log(e);
      }
   }
   
   protected boolean canClose()
   {
      return true;
   }
   
   /**
    * Notifications are ignored.
    */
   @Override
   public void onChange(Object source, Object caller)
   {
   }   
   
   @Override
   public void actionPerformed(ActionEvent e) 
   {
      try 
      { 
         if (e.getSource() == selectFileButton)
         {
            String fileName = FileDialogs.chooseSaveFile("gli");
            
            // A null result keeps the previous output path.
            if (fileName == null) return;
            
            outputFileField.setText(fileName);
         }
         else if (e.getSource() == createFileButton)
         {
            RefractionProject project = RefractionProject.getInstance();
            // Uses the maximum captured at construction, not a fresh reading.
            double maxElevation = this.elevationRange.getMax();                       
            
            Action_ExportGLI action = new Action_ExportGLI();
            action.applyOffsets = true;
            
            // The three velocity fields fill the three layer velocities, each at least
            // 300 and at most 10000 above the previous. With 3000, the second lies between 3300 and
            // 13000.
            action.weatheringVelocity = NumberParser.parseDouble(weatheringVelocityField, 3000.0, 300.0, 10000.0);
            action.firstRefractorVelocity = NumberParser.parseDouble(firstRefractorVelocityField, 6000.0, action.weatheringVelocity + 300, action.weatheringVelocity + 10000);
            action.secondRefractorVelocity = NumberParser.parseDouble(secondRefractorVelocityField, 8000.0, action.firstRefractorVelocity + 300, action.firstRefractorVelocity + 10000);
            
            // The elevation bounds follow the surface maximum: with a maximum of 5000 the first
            // refractor must lie between 3000 and 4900, and the second between 2000 and 100 below
            // the first, so a first of 4800 gives 2800 to 4700.
            action.topDepth = NumberParser.parseDouble(firstRefractorElevationField, -2000.0, maxElevation - 2000, maxElevation - 100);
            action.bottomDepth = NumberParser.parseDouble(secondRefractorElevationField, -4000.0, action.topDepth - 2000, action.topDepth - 100);
            action.outputFile = outputFileField.getText();
            
            // Returns after parsing without running the action, leaving the dialog open so a file
            // can still be chosen.
            if (action.outputFile.isEmpty())
               return;

            // The dialog closes only when runAction returns without throwing; an exception is
            // logged and the dialog stays open.
            project.runAction(action);
            this.dispose();
         }
         else if (e.getSource() == cancelButton)
         {
            this.dispose();
         }
      }
      catch (Exception ex)
      {
         ErrorLogger.log(ex);
      }
   }      
}
