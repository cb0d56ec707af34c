/*
 * Serves as the main window of a refraction project. The constructor activates the project named
 * in the ProjectName setting, builds the Project, screen-capture and licensing items, and lets
 * onInit add the feature menus. It then opens saved or default tabs and, on a project's first
 * runs, sets up the grid, snapshots coordinates and prompts according to the project's origin. One
 * actionPerformed handles every menu item and the capture timer. The tab list is written to
 * tab.properties in the project folder when the window closes, and restoreTabs reads it back using
 * matching tabN/pickerN keys.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Data.DataType;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.VersionInfo;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.Export.Action_ExportBinaryGLI_All;
import com.BrasaLin.Action.Import.Action_AddSegyFilesToProject;
import com.BrasaLin.Batch.BatchMonitorPanel;
import com.BrasaLin.database.Database;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.DelayTimePrompts;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.Windows.ApplicationFrames.SystemWidget;
import com.BrasaLin.Windows.ApplicationFrames.TabbedAppFrame;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.ApplicationFrames.WindowMenu;
import com.BrasaLin.Windows.gli.GliMenu;
import com.BrasaLin.Windows.JDBC.BasemapWidget;
import com.BrasaLin.Windows.JDBC.MultiBasemapWidget;
import com.BrasaLin.Windows.Refraction.Database.DatabaseMenu;
import com.BrasaLin.Windows.Refraction.Database.HelpMenu;
import com.BrasaLin.Windows.Refraction.Database.SortMenu;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentWidget;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeMenu;
import com.BrasaLin.Windows.Refraction.FWI.FwiMenu;
import com.BrasaLin.Windows.Refraction.HybridGliDt.HybridGliMenu;
import com.BrasaLin.Windows.Refraction.Picking.BasicPickWidget_V2;
import com.BrasaLin.Windows.Refraction.Picking.PickingMenu;
import com.BrasaLin.Windows.Refraction.Menu.RefractionMenu;
import com.BrasaLin.Windows.Refraction.Tomography.TomographyMenu;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.TomoVNSMenu;
import com.BrasaLin.Windows.Refraction.Uphole.UpholeMenu;
import com.BrasaLin.Windows.Segy.SegyViewerDialog;
import com.BrasaLin.Windows.Shear2.ShearMenu;
import com.BrasaLin.Windows.Stack.QcMenu;
import com.BrasaLin.Windows.statics.SurfaceStaticsMenu;
import com.BrasaLin.Windows.Synthetic.SyntheticMenu;
import com.BrasaLin.Windows.Menus.TestMenu;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

/**
 * Owns the clipboard contents after a screen capture and is the single action listener for its
 * menu items and timers.
 */
public class RefractionProjectFrame extends TabbedAppFrame implements ClipboardOwner, ActionListener {
  protected GliMenu gliMenu;
  protected TomographyMenu tomographyMenu;
  protected TomoVNSMenu vnsMenu;
  protected RefractionMenu refractionMenu;
  protected FwiMenu fwiMenu;
  protected DatabaseMenu databaseMenu;
  protected DelayTimeMenu delayTimeMenu;
  protected ShearMenu shearMenu;
  protected SyntheticMenu syntheticMenu;
  protected PickingMenu pickingMenu;
  protected QcMenu qcMenu;
  protected TestMenu testMenu;
  protected SortMenu sortMenu;
  protected HelpMenu helpMenu;
  protected SurfaceStaticsMenu surfaceStaticsMenu;
  protected UpholeMenu upholeMenu;

  protected Timer refreshTimer = new Timer(1000, this);
  protected JMenuItem entireScreenItem;
  protected JMenuItem activeWindowItem;
  protected JCheckBoxMenuItem askSaveCheckBox;
  /**
   * Mirrors the askSaveCheckBox state; when true, captureScreen offers to save each capture as a
   * JPEG after copying it to the clipboard.
   */
  protected boolean askBeforeSaving = true;
  protected JMenu screenCaptureMenu = new JMenu("ScreenCapture");
  protected JMenu projectMenu = new JMenu("Project");
  protected JMenuItem openProjectItem;
  protected JMenuItem openSegyViewerItem;
  protected JMenuItem addSegyFilesItem;
  /**
   * Folder of the active project; every read and write of tab.properties builds its path from
   * this, so it has to be current before initTabs and after every project switch.
   */
  protected String projectPath;
  protected JMenuItem exitItem;

  protected JMenu licensingMenu = new JMenu("Licensing");
  protected JMenuItem primaryLicenseItem;
  protected JMenuItem secondaryLicenseItem;

  protected JMenu phoenixMenu = new JMenu("Phoenix");

  protected JMenuItem exportItem;

  /**
   * Set once in the constructor; only adds the Omega prefix to the window title.
   */
  private boolean omegaEdition;

  public RefractionProjectFrame(boolean loadTabs, boolean omegaEdition) {
    try {
      this.omegaEdition = omegaEdition;
      Broadcaster.getInstance().addListener(this);

      String projectName = (String) AppContext.getInstance().settings.get("ProjectName");
      RefractionProject project = RefractionProject.getInstance();
      project.getProjectName();
      // The singleton must be switched to the saved project before projectPath is read and before
      // initTabs, which locates tab.properties from that path.
      project.setActiveProject(projectName);
      projectPath = project.getProjectPath();

      /**
       * Project menu..
       */
      setJMenuBar(menuBar);
      menuBar.add(projectMenu);
      openProjectItem = new JMenuItem("Open project");
      projectMenu.add(openProjectItem);
      openProjectItem.addActionListener(this);

      openSegyViewerItem = new JMenuItem("Open SEG-Y Viewer/Dictionary Editor");
      projectMenu.add(openSegyViewerItem);
      openSegyViewerItem.addActionListener(this);

      addSegyFilesItem = new JMenuItem("Add SEG-Y files to existing project");
      projectMenu.add(addSegyFilesItem);
      addSegyFilesItem.addActionListener(this);

      exportItem = new JMenuItem("Export binary GLI projects");
      projectMenu.add(exportItem);
      exportItem.addActionListener(this);
      projectMenu.addSeparator();

      exitItem = new JMenuItem("Exit Flatirons");
      projectMenu.add(exitItem);
      exitItem.addActionListener(this);

      // Runs between building the Project menu and the ScreenCapture menu, so anything it adds to
      // the menu bar, such as mdiMenu, lands between them.
      onInit();

      menuBar.add(screenCaptureMenu);
      entireScreenItem = new JMenuItem("Entire screen");
      screenCaptureMenu.add(entireScreenItem);
      entireScreenItem.addActionListener(this);

      activeWindowItem = new JMenuItem("Active window");
      screenCaptureMenu.add(activeWindowItem);
      activeWindowItem.addActionListener(this);

      screenCaptureMenu.addSeparator();
      askSaveCheckBox = new JCheckBoxMenuItem("Ask if the image should be saved to disk");
      screenCaptureMenu.add(askSaveCheckBox);
      askSaveCheckBox.addActionListener(this);
      // Starts the check box in step with askBeforeSaving; actionPerformed flips both together, so
      // they stay equal only if they start equal.
      askSaveCheckBox.setState(askBeforeSaving);

      primaryLicenseItem = new JMenuItem("Set primary license server");
      secondaryLicenseItem = new JMenuItem("Set secondary license server");
      licensingMenu.add(primaryLicenseItem);
      licensingMenu.add(secondaryLicenseItem);
      primaryLicenseItem.addActionListener(this);
      secondaryLicenseItem.addActionListener(this);

      /**
       * Open saved or default tabs..
       */
      initTabs(loadTabs);

      try {
        setIconImage(IconFactory.createImage(ToolbarIcon.Flatirons));
      } catch (Exception e) {
        e.printStackTrace();
      }

      setSize(1200, 900);
      setLocationRelativeTo(null);
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

      // Origin defaults to an empty string, so a project without one matches none of the MERGE,
      // GLI or SEGY checks below.
      int runCount = RefractionProject.getInstance().getRunCount();
      String origin = RefractionProject.getInstance().getProjectSettings().getString("Origin", "");
      boolean merge = false;
      if (origin != null) {
        merge = origin.equalsIgnoreCase("MERGE");
      }

      // The grid setup and coordinate snapshot run only when the run count is at most 1.
      if (runCount <= 1) {
        // Re-apply an existing grid definition, then open the grid definition dialog
        project.refreshGrid();
        if (project.hasGrid()) {
          project.loadGridParameters();
          // Filled from gridAngle, gridSize and gridOriginX/Y, which are read after
          // loadGridParameters, so the grid handed to setGrid reflects the stored definition.
          com.BrasaLin.grid2.GridDefinition2D grid = new com.BrasaLin.grid2.GridDefinition2D();
          grid.setAngle(project.gridAngle);
          grid.setSize(project.gridSize);
          grid.setOrigin(project.gridOriginX, project.gridOriginY);
          project.setGrid(grid);
        }

        new com.BrasaLin.Windows.Refraction.GridDefinitionDialog(false, true);

        try {
          // Merged projects skip the snapshot. For the others, the Shot and Receiver tables each
          // gain InitialEasting and InitialNorthing columns copied from the current values, for
          // example UPDATE Shot Set InitialEasting = Easting, so later coordinate edits leave the
          // originals readable.
          if (!merge) {
            // Keep a copy of the original shot and receiver coordinates
            Database database = project.getGeometryDatabase();
            database.addColumn("Shot", "InitialEasting", DataType.Double);
            database.executeUpdate(String.format("UPDATE Shot Set %s = %s", "InitialEasting", "Easting"));
            database.addColumn("Shot", "InitialNorthing", DataType.Double);
            database.executeUpdate(String.format("UPDATE Shot Set %s = %s", "InitialNorthing", "Northing"));
            database.addColumn("Receiver", "InitialEasting", DataType.Double);
            database.executeUpdate(String.format("UPDATE Receiver Set %s = %s", "InitialEasting", "Easting"));
            database.addColumn("Receiver", "InitialNorthing", DataType.Double);
            database.executeUpdate(String.format("UPDATE Receiver Set %s = %s", "InitialNorthing", "Northing"));
          }
        } catch (Exception e) {
          // A failure in any of these statements skips the statements after it, is logged, and
          // lets construction continue.
          ErrorLogger.log(e);
        }
      }

      if (runCount <= 1) {
        // GLI-based projects are offered branch assignment right away; answering No or closing the
        // prompt skips it.
        if (origin.equalsIgnoreCase("GLI")) {
          if (JOptionPane.showConfirmDialog(null,
              "For GLI-based projects the first step is usually branch assignment. \nDo you want to open the branch assignment dialog now?",
              "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            new BranchAssignmentDialog(BranchAssignmentWidget.DisplayMode.Picks, false);
          }
        }
      }

      if (runCount <= 1) {
        if (origin.equalsIgnoreCase("SEGY")) {
          // For SEGY-based projects the delay-time prompts start over on a first run.
          DelayTimePrompts.getInstance().reset();
        }
      }

      updateTitle();
      captureTimer.addActionListener(this);
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * @return the menuBar
   */
  public JMenuBar getMainMenuBar() {
    return menuBar;
  }

  /**
   * Opens the seven standard widgets only in the tab and split-tab layouts; in other layouts it
   * just selects the first tab. askTabTarget is off while they open and is set back on afterwards,
   * so an exception partway through leaves it off.
   */
  protected void openDefaultTabs() {
    try {
      if ((layoutMode == AppContext.LAYOUT_TABS) || (layoutMode == AppContext.LAYOUT_SPLIT_TABS)) {
        askTabTarget = false;

        openWidget(MultiBasemapWidget.class.getName(), "MultiMap", "MultiMap", true);
        openWidget(BasemapWidget.class.getName(), "Basemap", "Basemap", true);
        openWidget(ReceiverTableWidget.class.getName(), "Receiver", "Receiver table", true);
        openWidget(ShotTableWidget.class.getName(), "Shot", "Shot table", true);
        openWidget(TraceTableWidget.class.getName(), "Trace", "Trace table", true);
        openWidget(SystemWidget.class.getName(), "System", "System", true);
        openWidget(BatchMonitorPanel.class.getName(), "Batch", "Batch", true);

        askTabTarget = true;
      }

      // Depending on the layout, either tab pane may be absent, hence the null checks before
      // selecting its first tab.
      if (tabs != null) {
        tabs.setSelectedIndex(0);
      }
      if (leftTabs != null) {
        leftTabs.setSelectedIndex(0);
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * The input must match the "Password" setting exactly, including length and case; with no such
   * setting every input is rejected. A length mismatch is rejected before any character is compared.
   * Any exception counts as a rejection.
   */
  private boolean checkPassword(char[] password) {
    try {
      String storedPwd = AppContext.getInstance().getSetting("Password");
      if (storedPwd == null) {
        return false;
      }
      final char[] correctPwd = storedPwd.toCharArray();
      if (password.length != correctPwd.length) {
        return false;
      }
      for (int i = 0; i < password.length; ++i) {
        if (password[i] != correctPwd[i]) {
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      ErrorLogger.log(e);
      return false;
    }
  }

  /**
   * @return true if the password is ok, false otherwise
   */
  protected boolean promptPassword() {
    try {
      JPasswordField pwd = new JPasswordField();
      pwd.setEchoChar('*');
      Object[] msg = new Object[] { "Please enter the password:\n\n", pwd };
      // With custom buttons the result is the index of the chosen one, so OK gives 0, which equals
      // OK_OPTION. Cancel gives 1 and closing the window gives CLOSED_OPTION, and both are refused
      // before any comparison.
      int response = JOptionPane.showOptionDialog(null, msg, "Need password",
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
          new Object[] { "OK", "Cancel" }, msg); // buttons

      if (response != JOptionPane.OK_OPTION) {
        return false;
      }
      char[] input = pwd.getPassword();
      return checkPassword(input);

    } catch (Exception e) {
      ErrorLogger.log(e);
      return false;
    }
  }

  @Override
  protected void onInit() {
    // Each feature menu is constructed against the shared menuBar. gliMenu and testMenu exist only
    // in developer mode and stay null otherwise, so any code reading them must check for null.
    try {
      databaseMenu = new DatabaseMenu(menuBar);
      sortMenu = new SortMenu(menuBar);
      pickingMenu = new PickingMenu(menuBar);
      delayTimeMenu = new DelayTimeMenu(menuBar);
      shearMenu = new ShearMenu(menuBar);
      tomographyMenu = new TomographyMenu(menuBar);
      vnsMenu = new TomoVNSMenu(menuBar);
      fwiMenu = new FwiMenu(menuBar);
      new HybridGliMenu(menuBar);

      if (AppContext.isDeveloperMode()) {
        gliMenu = new GliMenu(menuBar);
        testMenu = new TestMenu(menuBar);
      }

      upholeMenu = new UpholeMenu(menuBar);
      qcMenu = new QcMenu(menuBar);
      syntheticMenu = new SyntheticMenu(menuBar);
      surfaceStaticsMenu = new SurfaceStaticsMenu(menuBar);

      windowMenu = new WindowMenu(menuBar);
      helpMenu = new HelpMenu(menuBar);
      if (mdiMenu != null) {
        menuBar.add(mdiMenu);
      }

    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  protected void updateTitle() {
    // For project Alpha whose current version is named Base, the title ends in 'Project: Alpha ---
    // Version: Base', with 'Omega ' in front for the Omega edition. Called at startup, after
    // openProject and on ProjectVersionChanged.
    try {
      RefractionProject project = RefractionProject.getInstance();
      String s =
          String.format("Flatirons\u2122 Refraction Statics --- v%s --- Project: %s --- Version: %s",
              VersionInfo.getCurrent().getVersion(), project.getProjectName(), project.getCurrentVersionName());

      if (omegaEdition) {
        s = "Omega " + s;
      }

      setTitle(s);
      System.out.println("setWindowTitle() = " + s);

    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  @Override
  public void processEvent(Broadcaster.BroadcastEvent code, Object sender, Object e) {
    try {
      RefractionProject.getInstance();
      // Every other broadcast event is ignored; only a project version change alters what the
      // title shows.
      if (code != Broadcaster.BroadcastEvent.ProjectVersionChanged) {
        return;
      }
      System.out.println("handleMessenger ProjectVersionChanged");
      updateTitle();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Wraps a captured image for the system clipboard and offers only the image flavor; a request
   * for any other flavor, or one made with no image, throws UnsupportedFlavorException.
   */
  private class ImageTransferable implements java.awt.datatransfer.Transferable {
    Image image;

    public ImageTransferable(Image image) {
      this.image = image;
    }

    @Override
    public java.lang.Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
      if (flavor.equals(DataFlavor.imageFlavor) && image != null) {
        return image;
      } else {
        throw new UnsupportedFlavorException(flavor);
      }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      DataFlavor[] flavors = new DataFlavor[1];
      flavors[0] = DataFlavor.imageFlavor;
      return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      DataFlavor[] flavors = getTransferDataFlavors();
      for (int i = 0; i < flavors.length; i++) {
        if (flavor.equals(flavors[i])) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Nothing needs releasing when another application takes over the clipboard.
   */
  @Override
  public void lostOwnership(Clipboard clip, Transferable transferable) {
  }

  protected void captureScreen(boolean captureEntireScreen) {
    // By default the rectangle is this frame's on-screen bounds; with captureEntireScreen it is
    // the default screen size anchored at the top-left corner, for example 1920x1080 from 0,0. The
    // image always goes to the clipboard first, and only then is the optional save offered.
    try {
      Point locationOnScreen = this.getLocationOnScreen();
      Dimension size = this.getSize();
      Rectangle rect = new Rectangle(locationOnScreen, size);
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      if (captureEntireScreen) {
        Dimension screenSize = toolkit.getScreenSize();
        rect = new Rectangle(screenSize);
      }
      BufferedImage i = new Robot().createScreenCapture(rect);
      ImageTransferable transferable = new ImageTransferable(i);
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, this);

      // Save failures are not logged; the clipboard copy made above is unaffected by them.
      try {
        if (askBeforeSaving) {
          String path = FileDialogs.chooseSaveFile("jpg");
          if (path != null) {
            File file2 = new File(path);
            javax.imageio.ImageIO.write(i, "jpg", file2);

          }
        }
      } catch (Exception e) {
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  protected void afterProjectOpened() {
  }

  /**
   * Delays screen captures: the two capture menu items reset captureCountdown to 0 and start this
   * timer, and actionPerformed takes the capture on the tick that finds the count at 2, not during
   * the menu click itself.
   */
  protected Timer captureTimer = new Timer(200, this);
  protected int captureCountdown = 0;
  /**
   * Chooses the area the pending capture takes; each capture menu item sets it together with the
   * countdown.
   */
  protected boolean captureEntireScreen = true;
  /**
   * Created on first use and reused by later imports, so the same dialog instance is shown each
   * time.
   */
  protected AddSegyFilesDialog segyFileSelector;

  protected void importSegyFiles() {
    // Runs only for projects whose origin is SEGY. Files that fail SegyFile validation are dropped
    // without a message: selecting three files of which one is invalid queues an import of the
    // other two, and if none is valid nothing is queued.
    try {

      // Make certain SEGY is the currently active project type
      if (!RefractionProject.getInstance().hasOrigin("SEGY")) {
        JOptionPane.showMessageDialog(null, "Requires a SEGY project",
            "Requires a SEGY project", JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Show the dialog to get the dictionary file and the SEG-Y files
      if (segyFileSelector == null) {
        segyFileSelector = new AddSegyFilesDialog();
      }
      segyFileSelector.showDialog();

      // Stop if the dialog was not accepted
      if (!segyFileSelector.confirmed) {
        return;
      }

      Action_AddSegyFilesToProject action = new Action_AddSegyFilesToProject();
      String dictionaryFile = segyFileSelector.getDictionaryFile();
      ArrayList<String> filesToImport = segyFileSelector.getSelectedFiles();

      // Set the parameters of the action
      action.parameters.clear();
      action.parameters.setString("DictionaryFile", dictionaryFile);

      // Keep only the files that read as valid SEG-Y
      ArrayList<String> filesToImport2 = new ArrayList<String>();
      for (String filename : filesToImport) {
        SegyFile file = new SegyFile();
        file.open(filename, true);
        if (file.isValid()) {
          filesToImport2.add(filename);
        }
      }

      if (filesToImport2.size() < 1) {
        JOptionPane.showMessageDialog(null, "No valid SEGY files selected",
            "No valid SEGY files selected", JOptionPane.ERROR_MESSAGE);
        return;
      }
      action.parameters.setList("FileList", filesToImport2);

      // Put the action on the todo list
      ActionList actionList = RefractionProject.getInstance().getActionSequence();
      // The project's action sequence is emptied first, so runActions executes this import on its
      // own.
      actionList.clearActions();
      actionList.addAction(action);

      // Run the action
      RefractionProject.getInstance().runActions();
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  @Override
  public void actionPerformed(ActionEvent o) {
    // The export, SEG-Y import, capture timer and Open project branches return after handling. The
    // remaining branches fall through, which does no harm because an event has only one source.
    try {
      if (o.getSource() == exportItem) {
        exportBinaryGli();
        return;
      }
      if (o.getSource() == addSegyFilesItem) {
        importSegyFiles();
        return;
      }

      if (o.getSource() == captureTimer) {
        // A menu click sets the count to 0 and each tick adds one, so the capture runs, and the
        // timer stops, on the tick that finds 2; the check for 3 or more stops the timer if it is
        // still running after that.
        if (captureCountdown == 2) {
          captureTimer.stop();
          captureScreen(captureEntireScreen);
        }
        if (captureCountdown >= 3) {
          captureTimer.stop();
        }
        captureCountdown++;
        return;
      }

      if (o.getSource() == refreshTimer) {

      }
      // The menu item has already toggled its own check mark; flipping the field and writing it
      // back keeps the two equal.
      if (o.getSource() == askSaveCheckBox) {
        askBeforeSaving = !askBeforeSaving;
        askSaveCheckBox.setState(askBeforeSaving);
      }

      if (o.getSource() == activeWindowItem) {
        captureCountdown = 0;
        captureEntireScreen = false;
        captureTimer.start();
      }
      if (o.getSource() == entireScreenItem) {
        captureCountdown = 0;
        captureEntireScreen = true;
        captureTimer.start();
      }
      if (o.getSource() == openProjectItem) {
        openProject();
        return;
      }
      if (o.getSource() == openSegyViewerItem) {
        new SegyViewerDialog(false);
      }

      if (o.getSource() == exitItem) {
        System.out.println("Exiting Flatirons...");
        // Exits at once; windowClosing is not called on this path, so the open tabs are not saved
        // to tab.properties.
        System.exit(0);
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  protected void exportBinaryGli() {
    // Needs both a project selection and an output folder, and cancelling either one stops without
    // running anything. The chosen project names and folder go straight into a single runAction
    // call.
    try {
      ProjectSelectDialog dlg = new ProjectSelectDialog(false, true);

      if (!dlg.accepted)
        return; // User cancelled dialog

      // Get the export directory
      String containerDir = FileDialogs.chooseDirectory("Top level directory for export");
      if (containerDir == null) {
        return; // user cancelled dialog
      }

      Action_ExportBinaryGLI_All action = new Action_ExportBinaryGLI_All();
      action.projectNames = dlg.selectedProjects;
      action.outputFolder = containerDir;
      RefractionProject.getInstance().runAction(action);
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  protected void openProject() {
    // Old tabs are cleaned up before the switch, and projectPath is refreshed so the next
    // windowClosing writes tab.properties into the new project's folder. The first-run grid setup
    // repeats the constructor's but without the coordinate snapshot or the origin prompts, and the
    // new project is given the default tabs, not its saved ones.
    try {
      ProjectSelectDialog dlg = new ProjectSelectDialog(false, false);

      if (!dlg.accepted)
        return; // User cancelled dialog

      cleanUpTabs();

      RefractionProject project = RefractionProject.getInstance();
      project.setActiveProject(dlg.projectName);
      projectPath = project.getProjectPath();

      if (project.getRunCount() <= 1) {

        project.refreshGrid();
        if (project.hasGrid()) {
          project.loadGridParameters();
          com.BrasaLin.grid2.GridDefinition2D grid = new com.BrasaLin.grid2.GridDefinition2D();
          grid.setAngle(project.gridAngle);
          grid.setSize(project.gridSize);
          grid.setOrigin(project.gridOriginX, project.gridOriginY);
          project.setGrid(grid);
        }

        new com.BrasaLin.Windows.Refraction.GridDefinitionDialog(false, true);
      }

      updateTitle();
      openDefaultTabs();
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  @Override
  public void windowClosing(WindowEvent e) {
    // Walks every tab pane and records each tab as tabN; for a pick widget, pickerN holds its pick
    // mode under the same N. A basemap descriptor, a picker and an unrelated panel give tab0, tab1
    // and picker1, and the panel is skipped, so only these two kinds of tab survive a restart.
    try {
      // Save tabs that remain opened / visible
      String fullPathString = this.projectPath + "/tab.properties";

      Properties p = new Properties();
      int saved = 0;	// saved tabs are numbered without gaps, so restoreTabs probes them all

      for (JTabbedPane tabs : tabPanes) {
        int count = tabs.getTabCount();
        for (int i = 0; i < count; ++i) {
          Component tabComponent = tabs.getComponentAt(i);
          if (tabComponent instanceof WidgetDescriptor) {
            WidgetDescriptor widget = (WidgetDescriptor) tabComponent;
            String name = widget.getClassName();
            p.put("tab" + saved++, name);
          } else if (tabComponent instanceof BasicPickWidget_V2) {
            BasicPickWidget_V2 widget = (BasicPickWidget_V2) tabComponent;
            // Written as a literal string because restoreTabs loads it by reflection; it has to
            // match the real class name.
            String name = "com.BrasaLin.Windows.Refraction.Picking.BasicPickWidget_V2";
            p.put("tab" + saved, name);
            // The text written here is what restoreTabs compares against Standard, OffsetBins,
            // OffsetBinUsingProfile and OffsetBinUsingInlineCrossline, so the two must stay in
            // step.
            String pickMode = widget.getMode().toString();
            p.put("picker" + saved++, pickMode);
          }
        }
      }
      p.store(new FileOutputStream(fullPathString), ""); // Always overwrite file
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  public void initTabs(boolean shouldLoadTabs) {
    try {
      // Check if file exists
      String fullPathString = this.projectPath + "/tab.properties";

      File propertiesFile = new File(fullPathString);

      if (!propertiesFile.exists() || !shouldLoadTabs) {
        openDefaultTabs();
        return;
      }

      restoreTabs();
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  public void restoreTabs() {
    // count includes the picker keys, so it can exceed the number of tabs: tab0, tab1 and picker1
    // give a count of 3, and the probe for tab2 returns null and is skipped. Each class is
    // instantiated only to read its title, menu title and closable flag before openWidget receives
    // the name.
    try {
      String fullPathString = this.projectPath + "/tab.properties";
      File propertiesFile = new File(fullPathString);

      // Restore tabs
      Properties properties = new Properties();

      properties.load(new FileInputStream(fullPathString));

      Set<String> keys = properties.stringPropertyNames();
      int count = keys.size();

      if ((layoutMode == AppContext.LAYOUT_TABS) || (layoutMode == AppContext.LAYOUT_SPLIT_TABS)) {
        askTabTarget = false;
        for (int i = 0; i < count; ++i) {
          String widgetName = properties.getProperty("tab" + i);
          if (widgetName != null) {
            // Needs an accessible no-argument constructor; a class that cannot be loaded or built
            // throws, which sends the whole restore to the fallback below.
            Object w = this.getClass().getClassLoader().loadClass(widgetName).newInstance();

            if (w instanceof WidgetDescriptor) {
              WidgetDescriptor widget = (WidgetDescriptor) w;
              openWidget(widgetName, widget.getTitle(), widget.getMenuTitle(), !widget.isClosable());
            } else if (w instanceof BasicPickWidget_V2) {
              // Each recognised mode sets AppContext's pickerMode before opening; for example,
              // OffsetBins becomes Offset with the title Offset Picker. A mode matching none of
              // the four opens nothing, and a missing picker key throws.
              String pickMode = properties.getProperty("picker" + i);
              if (pickMode.equalsIgnoreCase("Standard")) {
                AppContext.getInstance().pickerMode = "Standard";
                openWidget(widgetName, "Picker", "Picker", false);
              }
              if (pickMode.equalsIgnoreCase("OffsetBins")) {
                AppContext.getInstance().pickerMode = "Offset";
                openWidget(widgetName, "Offset Picker", "Offset Picker", false);
              }
              if (pickMode.equalsIgnoreCase("OffsetBinUsingProfile")) {
                AppContext.getInstance().pickerMode = "OffsetProfile";
                openWidget(widgetName, "Profile Picker", "Offset plane picker using 2D profiles",
                    false);
              }
              if (pickMode.equalsIgnoreCase("OffsetBinUsingInlineCrossline")) {
                AppContext.getInstance().pickerMode = "OffsetInlineCrossline";
                openWidget(widgetName, "I/C Picker", "Offset plane picker using inlines/crosslines",
                    false);
              }
            }
          }
        }
        askTabTarget = true;
      }

      if (tabs != null) {
        tabs.setSelectedIndex(0);
      }
      if (leftTabs != null) {
        leftTabs.setSelectedIndex(0);
      }
    } catch (Exception e) {
      // Any failure, such as a missing file, a missing picker key or an unloadable class, is
      // logged and the default tabs are opened instead.
      ErrorLogger.log(e);
      openDefaultTabs();
    }
  }
}
