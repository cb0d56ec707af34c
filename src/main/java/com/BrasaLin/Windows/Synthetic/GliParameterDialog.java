/*
 * Collects survey geometry (shot and receiver counts, fold, spacings, midpoint) and a three-layer
 * refractor model (thicknesses H0 to H2, velocities V0 to V3) in a modal dialog, and writes them
 * into a ParamFile that callers reach through getParameterStore. The constructor fills each text
 * field from the store under the same keys that saveParameters later writes, so a key renamed in
 * one place must be renamed in the other. Callers use showDialog, which blocks while the dialog is
 * open, then read confirmed and getHomeDirectory. Okay always saves but closes only when
 * homeDirectory is not null, Select picks the directory, Cancel closes without saving, and
 * onChange saves on any notification.
 */
package com.BrasaLin.Windows.Synthetic;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberParser;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class GliParameterDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener
{
   protected JButton okButton = new JButton("Okay");
   protected JButton cancelButton = new JButton("Cancel");
   /**
    * Replaced in the constructor by the button that addButton returns, so actionPerformed compares
    * event sources against that instance, not this one.
    */
   protected JButton selectButton = new JButton("Select");
   
   protected JLabel shotCountLabel = new JLabel("Shot count");
   protected JLabel receiverCountLabel = new JLabel("Receiver count");
   protected JLabel shotFoldLabel = new JLabel("Shot fold");
   protected JLabel shotSpacingLabel = new JLabel("Shot spacing");
   protected JLabel shotLineSpacingLabel = new JLabel("Shot line spacing");
   protected JLabel receiverSpacingLabel = new JLabel("Receiver spacing");
   protected JLabel receiverLineSpacingLabel = new JLabel("Receiver line spacing");
   
   protected JLabel midpointXLabel = new JLabel("Survey midpoint X");
   protected JLabel midpointYLabel = new JLabel("Survey midpoint Y");
   
   protected JLabel weatheringThicknessLabel = new JLabel("Weathering thickness");
   protected JLabel layer1ThicknessLabel = new JLabel("Layer 1 thickness");
   protected JLabel layer2ThicknessLabel = new JLabel("Layer 2 thickness");
   
   protected JLabel weatheringVelocityLabel = new JLabel("Weathering velocity");
   protected JLabel refractor1VelocityLabel = new JLabel("Refractor 1 velocity");
   protected JLabel refractor2VelocityLabel = new JLabel("Refractor 2 velocity");
   protected JLabel refractor3VelocityLabel = new JLabel("Refractor 3 velocity");
   
   /**
    * One label instance fills both cells of every spacer row in the grid.
    */
   protected JLabel blankLabel = new JLabel(" ");
   
   protected JTextField shotCountField = new JTextField(1000);
   protected JTextField receiverCountField = new JTextField(2000);
   protected JTextField shotFoldField = new JTextField(500);
   /**
    * The double-based fields start with Double.toString text such as 100.0 before the store load
    * calls run.
    */
   protected JTextField shotSpacingField = new JTextField(java.lang.Double.toString(100));
   protected JTextField shotLineSpacingField = new JTextField(java.lang.Double.toString(800));
   protected JTextField receiverSpacingField = new JTextField(java.lang.Double.toString(100));
   protected JTextField receiverLineSpacingField = new JTextField(java.lang.Double.toString(800));

   protected JTextField midpointXField = new JTextField(java.lang.Double.toString(100000));
   protected JTextField midpointYField = new JTextField(java.lang.Double.toString(100000));
   
   protected JTextField weatheringThicknessField = new JTextField(java.lang.Double.toString(300));
   protected JTextField layer1ThicknessField = new JTextField(java.lang.Double.toString(300));
   protected JTextField layer2ThicknessField = new JTextField(java.lang.Double.toString(300));
   
   protected JTextField weatheringVelocityField = new JTextField(java.lang.Double.toString(3000));
   protected JTextField refractor1VelocityField = new JTextField(java.lang.Double.toString(5000));
   protected JTextField refractor2VelocityField = new JTextField(java.lang.Double.toString(7000));
   protected JTextField refractor3VelocityField = new JTextField(java.lang.Double.toString(9000));
   
   /**
    * Not placed in any layout in this dialog, yet saveParameters reads it for the Time key, so it
    * supplies its construction text 2000.0 unless something else sets it.
    */
   protected JTextField timeField = new JTextField(java.lang.Double.toString(2000));
   
   protected JLabel statusLabel = new JLabel("");
   
   /**
    * Starts as an empty string rather than null; only the Select handler assigns it, and the Okay
    * handler treats null as no directory chosen.
    */
   protected String homeDirectory = "";
   
   /**
    * Handed out by getParameterStore; the constructor reads from it and saveParameters writes into
    * it.
    */
   protected ParamFile parameterStore = new ParamFile();
   /**
    * Reset to false by showDialog and set true only on the Okay path when homeDirectory is not
    * null; meant to be read after showDialog returns.
    */
   public boolean confirmed = false;
   
   public GliParameterDialog()
   {
      try
      {
         getContentPane().setLayout(new BorderLayout());
         
         // Top strip holds the status label for the chosen directory and the Select button, which
         // addButton wires to this dialog's actionPerformed.
         LinearLayoutWidget inputLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
         inputLayout.addComponent(statusLabel, 30);
         statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
         // homeDirectory is still the empty string here, so the label starts blank until Select
         // picks an existing directory.
         statusLabel.setText(homeDirectory);
         selectButton = inputLayout.addButton("Select", this, 0);
         
         // Each load pairs a field with its store key and the same fallback that saveParameters
         // uses, e.g. ShotCount falls back to 1000 in both places.
         parameterStore.loadInt(shotCountField, "ShotCount", 1000);
         parameterStore.loadInt(receiverCountField, "ReceiverCount", 2000);
         parameterStore.loadInt(shotFoldField, "ShotFold", 500);
         parameterStore.loadDouble(shotSpacingField, "ShotSpacing", 100.0);
         parameterStore.loadDouble(shotLineSpacingField, "ShotLineSpacing", 800.0);
         parameterStore.loadDouble(receiverSpacingField, "ReceiverSpacing", 100.0);
         parameterStore.loadDouble(receiverLineSpacingField, "ReceiverLineSpacing", 800.0);
         parameterStore.loadDouble(midpointXField, "MidpointX", 100000.0);
         parameterStore.loadDouble(midpointYField, "MidpointY", 100000.0);
         parameterStore.loadDouble(weatheringThicknessField, "H0", 300.0);
         parameterStore.loadDouble(layer1ThicknessField, "H1", 300.0);
         parameterStore.loadDouble(layer2ThicknessField, "H2", 300.0);
         parameterStore.loadDouble(weatheringVelocityField, "V0", 3000.0);
         parameterStore.loadDouble(refractor1VelocityField, "V1", 5000.0);
         parameterStore.loadDouble(refractor2VelocityField, "V2", 7000.0);
         parameterStore.loadDouble(refractor3VelocityField, "V3", 9000.0);
         
         // Rows are numbered by a running counter, so adding or removing a row moves every later
         // row without any renumbering.
         GridLayoutWidget gridLayout = new GridLayoutWidget(3, null);
         int row = 0;
         gridLayout.addRow(row++, shotCountLabel, shotCountField);
         gridLayout.addRow(row++, receiverCountLabel, receiverCountField);
         gridLayout.addRow(row++, shotFoldLabel, shotFoldField);
         gridLayout.addRow(row++, shotSpacingLabel, shotSpacingField);
         gridLayout.addRow(row++, shotLineSpacingLabel, shotLineSpacingField);
         gridLayout.addRow(row++, receiverSpacingLabel, receiverSpacingField);
         gridLayout.addRow(row++, receiverLineSpacingLabel, receiverLineSpacingField);
         
         // Spacer rows split the grid into four groups: geometry, midpoint, layer thickness and
         // velocity.
         gridLayout.addRow(row++, blankLabel, blankLabel);
         gridLayout.addRow(row++, midpointXLabel, midpointXField);
         gridLayout.addRow(row++, midpointYLabel, midpointYField);
         
         gridLayout.addRow(row++, blankLabel, blankLabel);
         gridLayout.addRow(row++, weatheringThicknessLabel, weatheringThicknessField);
         gridLayout.addRow(row++, layer1ThicknessLabel, layer1ThicknessField);
         gridLayout.addRow(row++, layer2ThicknessLabel, layer2ThicknessField);
         
         gridLayout.addRow(row++, blankLabel, blankLabel);
         gridLayout.addRow(row++, weatheringVelocityLabel, weatheringVelocityField);
         gridLayout.addRow(row++, refractor1VelocityLabel, refractor1VelocityField);
         gridLayout.addRow(row++, refractor2VelocityLabel, refractor2VelocityField);
         gridLayout.addRow(row++, refractor3VelocityLabel, refractor3VelocityField);
         
         LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
         buttonLayout.addComponent(okButton, 0);
         buttonLayout.addComponent(cancelButton, 0);
         buttonLayout.addSpacing(10);
         // Okay and Cancel are added as plain components and so need explicit listeners, unlike
         // Select, which addButton wires.
         okButton.addActionListener(this);
         cancelButton.addActionListener(this);
         
         getContentPane().add(inputLayout, BorderLayout.NORTH);
         getContentPane().add(gridLayout, BorderLayout.CENTER);
         getContentPane().add(buttonLayout, BorderLayout.SOUTH);
         
         // Application modal: showDialog's setVisible(true) blocks until Okay or Cancel disposes
         // the dialog or the window close hides it.
         this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
         // Closing with the window button only hides the dialog and leaves confirmed false, so it
         // reads as cancelled.
         this.setDefaultCloseOperation(javax.swing.JDialog.HIDE_ON_CLOSE);
         
         this.pack();
         // The fixed 350 by 600 size set after pack replaces the packed size.
         this.setSize(new Dimension(350, 600));
         this.setTitle("Create binary GLI file using synthetic geometry and picks");
         this.setLocationRelativeTo(null);         
      }
      catch(Exception e)
      {
         // A failure part way through construction is only logged, leaving the dialog partly
         // built.
         ErrorLogger.log(e);
      }
   }
   public void showDialog()
   {
      try
      {
         // Cleared before showing so that a confirmation from an earlier showing cannot carry
         // over.
         confirmed = false;
         this.setVisible(true);
         // Runs only after the modal setVisible call has returned.
         requestFocus();
      }
      catch(Exception e)
      {
         ErrorLogger.log(e);
      }
   }
   public void saveParameters()
   {
      try
      {
         // Every field is parsed before anything is stored, so an exception during parsing leaves
         // the store unchanged. Each call passes a fallback and then a lower and an upper bound,
         // e.g. shot count 1000 within 1 to 1,000,000.
         int shotCount = NumberParser.parseInt(shotCountField, 1000, 1, 1000000);
         int receiverCount = NumberParser.parseInt(receiverCountField, 2000, 1, 3000000);
         int shotFold = NumberParser.parseInt(shotFoldField, 500, 1, 10000000);
         double shotSpacing = NumberParser.parseDouble(shotSpacingField, 100.0, 1.0, 1000.0);
         double shotLineSpacing = NumberParser.parseDouble(shotLineSpacingField, 800.0, 1.0, 10000.0);
         double receiverSpacing = NumberParser.parseDouble(receiverSpacingField, 100.0, 1.0, 1000.0);
         double receiverLineSpacing = NumberParser.parseDouble(receiverLineSpacingField, 800.0, 1.0, 10000.0);
         // The midpoint bounds run from 0 to Double.MAX_VALUE, so any non-negative coordinate is
         // within range.
         double midpointX = NumberParser.parseDouble(midpointXField, 100000.0, 0.0, Double.MAX_VALUE);
         double midpointY = NumberParser.parseDouble(midpointYField, 100000.0, 0.0, Double.MAX_VALUE);
         double h0 = NumberParser.parseDouble(weatheringThicknessField, 300.0, 1.0, 100000000.0);
         double h1 = NumberParser.parseDouble(layer1ThicknessField, 300.0, 1.0, 100000000.0);
         double h2 = NumberParser.parseDouble(layer2ThicknessField, 300.0, 1.0, 100000000.0);
         double v0 = NumberParser.parseDouble(weatheringVelocityField, 3000.0, 50.0, 1000000.0);
         // Each refractor velocity's lower bound is the previous parsed velocity plus 1, which
         // chains V0 < V1 < V2 < V3: with V0 = 3000 the V1 bound is 3001, and with V1 = 5000 the
         // V2 bound is 5001.
         double v1 = NumberParser.parseDouble(refractor1VelocityField, 5000.0, v0 + 1, 1000000.0);
         double v2 = NumberParser.parseDouble(refractor2VelocityField, 7000.0, v1 + 1, 1000000.0);
         double v3 = NumberParser.parseDouble(refractor3VelocityField, 9000.0, v2 + 1, 1000000.0);         

         parameterStore.setInt("ShotCount", shotCount);
         parameterStore.setInt("ReceiverCount", receiverCount);
         parameterStore.setInt("ShotFold", shotFold);
         parameterStore.setDouble("ShotSpacing", shotSpacing);
         parameterStore.setDouble("ShotLineSpacing", shotLineSpacing);
         parameterStore.setDouble("ReceiverSpacing", receiverSpacing);
         parameterStore.setDouble("ReceiverLineSpacing", receiverLineSpacing);
         parameterStore.setDouble("MidpointX", midpointX);
         parameterStore.setDouble("MidpointY", midpointY);
         parameterStore.setDouble("H0", h0);
         parameterStore.setDouble("H1", h1);
         parameterStore.setDouble("H2", h2);
         parameterStore.setDouble("V0", v0);
         parameterStore.setDouble("V1", v1);
         parameterStore.setDouble("V2", v2);
         parameterStore.setDouble("V3", v3);

         // Bounded 0 to 20000 and stored after all the geometry and model keys.
         double time = NumberParser.parseDouble(timeField, 2000.0, 0.0, 20000.0);
         parameterStore.setDouble("Time", time);
      }
      catch (Exception e)
      {
         ErrorLogger.log(e);
      }
   }     
   @Override
   public void actionPerformed(ActionEvent e) 
   {
      try 
      {   
         // Okay saves first, even when the dialog then stays open because homeDirectory is null.
         if (e.getSource() == okButton)
         {
            saveParameters();           
            
            // homeDirectory starts as an empty string, so this branch is taken only after Select
            // stored a null result; the dialog then stays open with confirmed false.
            if (homeDirectory == null)
            {
               confirmed = false;
               return;
            }

            confirmed = true;
            this.dispose();
         }
         else if (e.getSource() == cancelButton)
         {
            // Cancel does not save, and confirmed keeps the false that showDialog set.
            this.dispose();
         }
         else if (e.getSource() == selectButton)
         {
            // The chosen value is kept even when the directory does not exist; only the status
            // label waits for one that exists.
            homeDirectory = FileDialogs.chooseDirectory("Select XtremeGeo home directory");
            
            if (FileUtils.directoryExists(homeDirectory))
               statusLabel.setText(homeDirectory);
         }
      }
      catch (Exception ex)
      {
         ErrorLogger.log(ex);
      }
   }
   @Override
   public void onChange(Object source, Object caller) 
   {
      try
      {
         // Any notification re-saves every field into the store; this class itself never registers
         // with a broadcaster.
         saveParameters();
      }
      catch (Exception e)
      {
         ErrorLogger.log(e);
      }
   }      
   public String getHomeDirectory()
   {
      return homeDirectory;
   }
   
   /**
    * Returns the store reference itself, so callers also see values saved later.
    */
   public ParamFile getParameterStore()
   {
      return parameterStore;
   }
}
