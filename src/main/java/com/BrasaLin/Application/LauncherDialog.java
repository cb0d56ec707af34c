/*
 * Shows a modal start-up dialog where the user picks how the application should begin: open a
 * project, create one from one of several data sources or a plugin, or run a side tool. The
 * constructor builds every panel and button and registers this object as the listener for all of
 * them. It then blocks in setVisible until the dialog is disposed or hidden. actionPerformed
 * either records a LaunchChoice in selectedAction and disposes the dialog, or runs a side tool and
 * leaves the dialog open, so the caller reads selectedAction once the constructor returns.
 */
package com.BrasaLin.Application;

import com.PecosCore.Plugins.PluginManager;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Echos.EchosUserDialog;
import com.BrasaLin.Windows.NN.PickXTrainingDialog;
import com.BrasaLin.Windows.Segy.SegyViewerDialog;
import com.BrasaLin.Windows.Shear.Rotation3DDialog;
import com.deeplearning.tests.Tests;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class LauncherDialog extends JDialog implements ActionListener

   {
   /**
    * Result values the dialog can report to whoever created it; the caller branches on whichever
    * one is left in selectedAction.
    */
   public enum LaunchChoice { Cancel, ImportSegy, ImportSegyExp, ImportGLI, ImportBinaryPickFiles, ImportSei2D, ImportMarine2D, OpenProject, Merge, SegyViewer, Synthetic2D, ImportMultiple, ImportECHOS, ImportPlugin, TrainNN }
   
   /**
    * Starts as Cancel, so a user who closes the window from its frame, which only hides it, is
    * reported as having cancelled.
    */
   public LaunchChoice selectedAction = LaunchChoice.Cancel;

   protected JButton cancelButton;
   protected JButton gliButton;
   protected JButton binaryPickButton;
   protected JButton segyExpButton;
   protected JButton marine2DButton;
   protected JButton openProjectButton;
   protected JButton multipleButton;
   protected JButton echosButton;
   protected JButton mergeButton;
   protected JButton trainButton;   
   protected JButton testDeepLearningButton;
   protected JButton segyViewerButton;
   protected JButton echosUserButton;
   protected JButton synthetic2DButton;
   /**
    * Stays null unless the developer-install check in the constructor passes; a null field never
    * equals an event source, so actionPerformed needs no separate guard for it.
    */
   protected JButton shearButton;
   protected JButton workDirButton;
   protected JLabel workDirLabel = new JLabel();
   
   
   /**
    * Keyed by a counter that runs 0, 1, 2 and so on over only the plugins that received a label,
    * so a button here and its plugin name in pluginNames share one key.
    */
   protected HashMap<Integer,JButton> pluginButtons = new HashMap<Integer,JButton>();
   protected HashMap<Integer,String> pluginNames = new HashMap<Integer,String>();
   

   /**
    * Builds the panels from top to bottom and then shows the dialog. Because the dialog is
    * application-modal, setVisible does not return until a button disposes the dialog or the user
    * closes it, so constructing the object is itself the blocking prompt. An exception while
    * building is logged, and the dialog may then be left partly built or never shown.
    */
   public LauncherDialog(String title)

      {
      try
         {

         if (title != null)
            {
            setTitle(title);
            }

         getContentPane().setLayout(new BorderLayout());

         LinearLayoutWidget mainWidget = LinearLayoutWidget.create(3, null);

         // Work Directory Pane
         LinearLayoutWidget workDirWidget = mainWidget.addVerticalPanel(3, "AcmeSeis working directory (CanonHome)",0);
         workDirWidget.addComponent(workDirLabel,10);
         workDirLabel.setBorder(BorderFactory.createRaisedBevelBorder());
         // The label starts with the current home directory and changes only when the Select
         // button picks a valid one.
         workDirLabel.setText(AppContext.getInstance().getHomeDirectory());
         workDirButton = workDirWidget.addButton("Select...",this,0);
         
         // Check whether this is a developer installation
         String path = AppContext.getInstance().getHomeDirectory();
         // The check is done on a lower-cased copy of the path, so both marker substrings match
         // regardless of case; the result only controls whether the shear button is added further
         // down.
         boolean isDeveloperInstall = (path.toLowerCase().contains("jdoe") && path.toLowerCase().contains("users"));

         // Open Pane
         LinearLayoutWidget openWidget = mainWidget.addVerticalPanel(0, "Select operation",0);
         openProjectButton = openWidget.addButton("Open existing project", this,0);

         // New Pane
         LinearLayoutWidget newProjectWidget = mainWidget.addVerticalPanel(0, "New project options",0);
         segyExpButton = newProjectWidget.addButton("Create a new project based on SEG-Y files",this,0);
         echosButton   = newProjectWidget.addButton("Create a new project based on Echos", this,0);
         marine2DButton = newProjectWidget.addButton("Create a new project based on SEG-Y files - (Marine 2D test code)", this,0);
         binaryPickButton = newProjectWidget.addButton("Create a new project based on binary pick files", this,0);
         gliButton = newProjectWidget.addButton("Create a new project based on GLI files", this,0);
         mergeButton = newProjectWidget.addButton("Create a new project by merging existing projects", this,0);
         multipleButton = newProjectWidget.addButton("Multiple project creation using SEGY files", this,0);
         
         // add a button for each plugin that has a known label
         ArrayList<String> pluginNameList = PluginManager.getInstance().getPluginNames();
         int plugInCnt = 0;
           
         // A plugin gets a button only when getPluginLabel returns a non-empty label for it; an
         // unrecognised name gets no button and uses no counter value, so the keys stay
         // contiguous.
         for (String pluginName : pluginNameList)
            {
            String pluginLabelText = getPluginLabel(pluginName);
            if (pluginLabelText != null && pluginLabelText.length() > 0)
               {
               JButton pluginButton = newProjectWidget.addButton(pluginLabelText,this,0);
               pluginButtons.put(plugInCnt, pluginButton);
               pluginNames.put(plugInCnt, pluginName);
               plugInCnt++;
               }
            }

         // Additional Pane
         LinearLayoutWidget additionalWidget = mainWidget.addVerticalPanel(0, "Additional options",0);
         segyViewerButton = additionalWidget.addButton("Open the SEG-Y viewer and dictionary editor", this,0);
         echosUserButton = additionalWidget.addButton("Set Echos User", this,0);
         synthetic2DButton = additionalWidget.addButton("Open the 2D synthetic model builder", this,0);

         // Both buttons in this panel are disabled right after they are created, so clicks cannot
         // reach testDeepLearning or trainFirstBreakPicker.
         LinearLayoutWidget trainingWidget = mainWidget.addVerticalPanel(0, "Neural network training options",0);
         trainButton = trainingWidget.addButton("Train first-break picker", this,0);
         testDeepLearningButton = trainingWidget.addButton("Test internal deep learning framework", this,0);

         // disable training button for now
         trainButton.setEnabled(false);
         testDeepLearningButton.setEnabled(false);
         
         // Add shear rotation option for developer installations
         if (isDeveloperInstall)
            shearButton = trainingWidget.addButton("Shear data rotation", this,0);

         cancelButton = mainWidget.addButton("Cancel", this,0);

         mainWidget.addLabel("\u00a9 2010-2025 AcmeSeis LLC.  All rights reserved.", 0,2);
         getContentPane().add(mainWidget, BorderLayout.CENTER);

         // Application modality is what makes the setVisible call below block.
         setModalityType(ModalityType.APPLICATION_MODAL);

         // Closing from the window frame hides the dialog, which also ends the modal wait and
         // leaves selectedAction at its last value.
         setDefaultCloseOperation(HIDE_ON_CLOSE);

         pack();
         // Widens the packed size by 150 pixels and keeps the packed height.
         setSize(getWidth()+150, getHeight());
         // A null reference centres the dialog on the screen.
         setLocationRelativeTo(null);
         // Execution waits here until the user picks an action or closes the window.
         setVisible(true);

         requestFocus();
         setTitle("Flatirons Application Launcher");

         }

      catch (Exception ex)

         {
         ErrorLogger.log(ex);
         }

      }



   /**
    * Compares the event source with each stored button in turn. Most branches have no return, so
    * the checks run to the end, but only one button can equal the source. Branches that record a
    * LaunchChoice dispose the dialog, which releases the constructor blocked in setVisible. The
    * viewer, Echos-user and shear branches open their tools and leave the launcher showing. An
    * exception from any branch is logged, and the dialog stays open.
    */
   public void actionPerformed(ActionEvent e)

      {
      try
         {
         if (e.getSource() == workDirButton)
            {
            String workDir = FileDialogs.chooseDirectory("Select AcmeSeis home directory");
            // Only a path accepted by FileUtils.isValidPath becomes the new home directory; a
            // cancelled or rejected choice leaves both the setting and the label unchanged.
            if (FileUtils.isValidPath(workDir))
               {
               AppContext.getInstance().setHomeDirectory(workDir);
               // The label reads the value back from AppContext, so it shows what was actually
               // stored.
               workDirLabel.setText(AppContext.getInstance().getHomeDirectory());
               }
            // Returns early because choosing a directory must not close the launcher.
            return;
            }
      
         if (e.getSource() == marine2DButton) 
            {
            selectedAction = LaunchChoice.ImportMarine2D;
            dispose();
            }

         if (e.getSource() == testDeepLearningButton) 
            {
            testDeepLearning();
            return;
            }
         if (e.getSource() == trainButton) 
            {
            trainFirstBreakPicker();
            return;
            }

         if (e.getSource() == synthetic2DButton) 
            {
            selectedAction = LaunchChoice.Synthetic2D;
            dispose();
            }

         if (e.getSource() == shearButton) 
            {
            new Rotation3DDialog(); 
            }
            
         if (e.getSource() == segyViewerButton) 
            {
            new SegyViewerDialog(true); 
            }
            
         if (e.getSource() == echosUserButton) 
            {
            EchosUserDialog.promptUser(); 
            }
            
         if (e.getSource() == openProjectButton) 
            {
            selectedAction = LaunchChoice.OpenProject;
            dispose();
            }
         
         if (e.getSource() == binaryPickButton) 
            {
            selectedAction = LaunchChoice.ImportBinaryPickFiles;
            dispose();
            }
            
         if (e.getSource() == gliButton) 
            {
            selectedAction = LaunchChoice.ImportGLI;
            dispose();
            }
         
         if (e.getSource() == multipleButton) 
            {
            selectedAction = LaunchChoice.ImportMultiple;
            dispose();
            }
         
         if (e.getSource() == echosButton) 
            {
            selectedAction = LaunchChoice.ImportECHOS;
            dispose();
            }
         
         if (e.getSource() == segyExpButton) 
            {
            selectedAction = LaunchChoice.ImportSegyExp;
            dispose();
            }

         if (e.getSource() == mergeButton) 
            {
            selectedAction = LaunchChoice.Merge;
            dispose();
            }
         
         if (e.getSource() == cancelButton) 
            {
            selectedAction = LaunchChoice.Cancel;
            dispose();
            }
         
         if (pluginButtons.keySet() != null) 
            {
            // Scans the plugin buttons one by one. On a match, the plugin is selected in
            // PluginManager before the dialog closes, so the caller handling ImportPlugin can ask
            // PluginManager which plugin was chosen.
            for (Integer idx: pluginButtons.keySet())
               {
               JButton pluginButton = pluginButtons.get(idx); 
               if (e.getSource() == pluginButton) 
                  {
                  String pluginName = pluginNames.get(idx);
                  PluginManager.getInstance().selectPlugin(pluginName);
                  selectedAction = LaunchChoice.ImportPlugin;
                  dispose();
                  }
               }
            }
         }
      catch (Exception ex)
         {
         ErrorLogger.log(ex);
         }
        
      }

   
   /**
    * Any exception from the test is logged, so a failing test leaves the launcher usable.
    */
   protected void testDeepLearning()
      {
      try
         {
         Tests.runDeepLearningTest();
         }
      catch (Exception ex)
         {
         ErrorLogger.log(ex);
         }
      }
      
   
   /**
    * Any exception from training is logged and does not close the launcher.
    */
   protected void trainFirstBreakPicker()
      {
      try
         {
         new PickXTrainingDialog().train();
         }
      catch (Exception ex)
         {
         ErrorLogger.log(ex);
         }
      }
      
   
   /**
    * Matches the plugin name against two known names, ignoring case, and returns the button text
    * for a match. It returns null for every other name, which keeps that plugin off the dialog. A
    * null name throws inside the try and also ends in null after logging.
    */
   protected String getPluginLabel(String pluginName)
      {
      try
         {
         if (pluginName.equalsIgnoreCase("Flatirons_Omega"))
            {
            return "Create a new project based on DIO files (SLB/Omega)";
            }
         else if (pluginName.equalsIgnoreCase("Flatirons_Seisspace"))
            {
            return "Create a new project based on ProMAX/SeisSpace files";
            }
         return null;
         }
      catch (Exception ex)
         {
         ErrorLogger.log(ex);
         }
      return null;
      }
   
   }
