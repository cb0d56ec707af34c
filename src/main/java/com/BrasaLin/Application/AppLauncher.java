/*
 * Starts the desktop application and routes the user to an import, merge or project workflow.
 * launch runs a fixed sequence: apply the arguments, check the licence, pick the look and feel,
 * set up AppContext, load plugins, then either hand off to a LicenseService or show LauncherDialog
 * and dispatch on its choice. Each import helper collects settings through a dialog or wizard and
 * turns them into one or more import actions in an ActionList. It hands that list to
 * ActionSequenceDialog and then usually ends in openRefractionWindow, which resolves the project
 * name, activates the project, backs up its version folders and shows the frame. Shared state
 * lives in static singletons (AppContext, RefractionProject, PluginRegistry) rather than being
 * passed between methods.
 */
package com.BrasaLin.Application;

import com.PecosCore.Application.AppArguments;
import com.PecosCore.Data.DataTable;
import com.PecosCore.trace.TraceHandler;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.VersionInfo;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.Plugins.PluginRegistry;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.Import.Action_ImportPreStackEchosV2;
import com.BrasaLin.Action.Import.Action_ImportPreStackPlugin;
import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;
import com.BrasaLin.Action.Import.Action_ImportPreStackSegy_Marine2D;
import com.BrasaLin.Echos.EchosManager;
import com.BrasaLin.Windows.Action.ActionSequenceDialog;
import com.BrasaLin.Windows.Echos.EchosEnvironmentChecker;
import com.BrasaLin.Windows.Refraction.ProjectSelectDialog;
import com.BrasaLin.Windows.Refraction.RefractionProjectFrame;
import com.BrasaLin.Windows.Refraction.Import.GliImportDialog;
import com.BrasaLin.Windows.Refraction.Import.ImportGliDialog;
import com.BrasaLin.Windows.Refraction.Import.Page_PluginWiz_Files;
import com.BrasaLin.Windows.Refraction.Import.Page_PluginWiz_LineNumber;
import com.BrasaLin.Windows.Refraction.Import.ProjectMergeTableDialog;
import com.BrasaLin.Windows.Refraction.Import.SegyImportDialog;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosImportSettings;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.Page_EchosWiz_Compression;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.Page_EchosWiz_DictFileName;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.Page_EchosWiz_File;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.Page_EchosWiz_Name;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.Page_EchosWiz_Survey;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Compression;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_DictFileName;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_DictFileNameV2;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Files;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Name;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Optional;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Required;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Scalars;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardState;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardState.TraceLimit;
import com.BrasaLin.Windows.Synthetic.SyntheticFrame;
import com.BrasaLin.Windows.wizard.WizardDialog;
import com.BrasaLin.Windows.wizard.WizardDialog.Page;
import com.BrasaLin.survey.RefractionProject;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Application launcher responsible for initializing the app, checking license/activation,
 * preparing AppContext, and opening the initial window flow.
 */
public class AppLauncher {
	
	/**
	 * Read and written only through the two static accessors below. openRefractionWindow and
	 * importMultiple declare locals with the same name and keep the chosen name in the AppContext
	 * settings map under "ProjectName", so they never touch this field.
	 */
	static String projectName = "";

	public static String getProjectName() {
		return projectName;
	}
	
	public static void setProjectName(String projectName) {
		AppLauncher.projectName = projectName;
	}
	
	private static final boolean debugMode = false;
	
	/**
	 * The licence check that every start runs: the MAC-address list, else the FlexLM checkout.
	 */
	public static boolean checkLicense() throws Exception {
		    // Starts false and is only ever OR-ed with new matches, so one matching interface is
		    // enough to make the check pass for the whole loop.
		    boolean mac_address_ok = false;
		    // Any exception from interface enumeration leaves this method, because it declares
		    // throws Exception. launch catches it, prints it and returns null without calling
		    // System.exit and without opening a window.
		    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface: interfaces) {
		        // Interfaces without a hardware address, such as loopback, return null here and
		        // are skipped entirely.
		        byte[] mac = networkInterface.getHardwareAddress();
		        if (mac != null) {
			        StringBuilder sb = new StringBuilder();
					for (int i = 0; i < mac.length; i++) {
						// Each byte becomes two uppercase hex digits, with a colon between bytes
						// but not after the last, so bytes 0x0A, 0x1B, 0x2C give "0A:1B:2C".
						sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
					}
					String ms = sb.toString();
					// The lowercase copy is what gets compared, but equalsIgnoreCase makes the
					// outcome the same for either case of the string.
					String ml = ms.toLowerCase();
					System.out.println("MAC Address: " + ms + "   " + ml);
					// machines that skip the license checkout
					mac_address_ok = mac_address_ok 
							|| ml.equalsIgnoreCase("00:00:5e:00:53:01")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:02")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:03")
							|| ml.equalsIgnoreCase("00:00:5E:00:53:03")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:04")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:05")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:06")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:07")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:08")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:09")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:0a")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:0b")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:0c")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:0d")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:04")
							|| ml.equalsIgnoreCase("00:00:5e:00:53:04")
							;
					System.out.println("mac_address_ok = " + mac_address_ok);
				}
			}
			System.out.println("mac_address_ok = " + mac_address_ok);
			
            Calendar cal_now = Calendar.getInstance();
            Calendar cal_exp = Calendar.getInstance();
            cal_exp.set(2025, 12, 1);
            int diff = cal_now.compareTo(cal_exp);
            System.out.println("diff = " + diff);
            final boolean IS_OMEGA = false;
            System.out.println("IS_OMEGA = " + IS_OMEGA);
            System.out.println("mac_address_ok = " + mac_address_ok);

	        // Only machines with no matching interface reach the LicenseManager path. Their result
	        // is whatever checkoutLicense returns.
	        if (!mac_address_ok) {
	        	LicenseManager worker = LicenseManager.getInstance();
	            boolean useProjectFormat = false;
		        System.out.println("Applauncher: call licenseWorker.loadLicensePrefs()");

		        // Settings are loaded on the singleton before checkoutLicense is called on the
		        // same instance.
		        worker.loadSettings();

		        System.out.println("Applauncher: call licenseWorker.checkoutLicense");

	            final String licenseFileName = "Flatirons";
	            boolean licenseOK = worker.checkoutLicense(licenseFileName, VersionInfo.getCurrent());
	        
	            // The master-override flag only prints a warning to stderr. It does not change
	            // licenseOK.
	            if (PluginRegistry.getInstance().isMasterOverride()) {
	            	// warn that this release is not to be distributed externally
					System.err.println("!!!!!WARNING!!!!!  MASTER_OVERRIDE IS SET.  THIS RELEASE IS NOT TO BE DISTRIBUTED FOR USE OUTSIDE OF ACME APPROVED TESTING!!!!!");
	            }
			    return licenseOK;
	        }
		// Reached only when an interface matched, so those machines never contact LicenseManager.
		return true;
	}
	
	/**
	 * Launch the desktop window flow.
	 */
	public static JFrame launch(String windowTitle, String[] args, LicenseService service) {
		// The order matters: arguments are applied before the licence check, and the licence check
		// runs before any Swing window or context is created. A failed check therefore exits
		// before anything is shown.
		try {
			AppArguments.apply(args);
			if (!checkLicense()) {
				// Exit status 2 marks a licence failure, while the Cancel choice below exits with
				// status 0.
				System.exit(2);
			}
			
			try {
	  			// A failure to read the version is only printed here. Note that the window title
	  			// built below reads the version again outside this guard.
	  			String cv = VersionInfo.getCurrent().getVersion();
	          	System.out.println("cv = " + cv);
	  		} catch (Exception e) {
	  			e.printStackTrace();
	  		}
			
			boolean GTK_LOOK_FEEL = false;
			if (!GTK_LOOK_FEEL) {
				try {
					// The installed look-and-feel names are printed, and Nimbus is chosen when
					// present; otherwise the default stays. This runs before the first frame or
					// dialog is built, so every later window uses the selection.
					for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
						System.out.println(info.getName());
						if ("Nimbus".equals(info.getName())) {
							UIManager.setLookAndFeel(info.getClassName());
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			AppContext appContext;
			// A service supplies its own context from its options; without one the AppContext
			// singleton is used. Either way initialize() runs before the fields below are set.
			if (service != null) {
				appContext = service.createContext(service.getOptions());
			} else {
				appContext = AppContext.getInstance();
			}
			appContext.initialize();

			try {			
				// processorCount is a static field, so it is shared no matter which context
				// instance was created above.
				AppContext.processorCount = Runtime.getRuntime().availableProcessors();
				System.out.println("Processors: " + AppContext.processorCount);
			} catch (Exception e) {
				e.printStackTrace();
			}

	        // Guarantees at least one processor even if the lookup above threw and left the field
	        // at a lower value.
	        AppContext.processorCount = Math.max(AppContext.processorCount, 1);
	        
			// Replaces the singleton's settings with an empty map. openRefractionWindow later
			// reads and writes "ProjectName" in this same map.
			HashMap<String, Object> appSettings = new HashMap<String, Object>();
			AppContext.getInstance().settings = appSettings;
			
			// For example, a title "Viewer" with version "3.1" becomes "Viewer, v3.1".
			String vwindowTitle = windowTitle + String.format(", v%s", VersionInfo.getCurrent().getVersion());
			  
			PluginRegistry pluginRegistry = PluginRegistry.getInstance();
			// Plugins are loaded before the launcher dialog, so every dispatch path below,
			// including importPlugin, runs after loading.
			pluginRegistry.loadPlugins();
			
			// With a service, the service takes over the rest of the launch and no launcher dialog
			// or window is created here.
			if (service != null) {
				service.onLaunched(vwindowTitle, args);
				return null;
			}
			
			// selectedAction is read immediately after the constructor returns, so the choice must
			// already be set once construction finishes.
			LauncherDialog dialog = new LauncherDialog(vwindowTitle);
			
			if (dialog.selectedAction == LauncherDialog.LaunchChoice.Cancel) {
				System.exit(0);
			}
			
			// Each choice returns the helper's frame; a choice matching none of these branches
			// falls through to return null.
			if (dialog.selectedAction == LauncherDialog.LaunchChoice.TrainNN) {
				return trainNN(service);
			}
			
			if (dialog.selectedAction == LauncherDialog.LaunchChoice.ImportMultiple) {
				return importMultiple(service);
			}
			
			if (dialog.selectedAction == LauncherDialog.LaunchChoice.OpenProject) {
				return openRefractionWindow(null, service);
			}
			
			if (dialog.selectedAction == LauncherDialog.LaunchChoice.Synthetic2D) {
				return openSynthetic2D();
			}
			
			if (dialog.selectedAction == LauncherDialog.LaunchChoice.Merge) {
				// The Merge choice is served by openImportWizard, which uses the project merge
				// table dialog.
				return openImportWizard(service);
			}

			if (dialog.selectedAction == LauncherDialog.LaunchChoice.ImportMarine2D) {
				return importMarine2D(service);
			}
			
			if (dialog.selectedAction == LauncherDialog.LaunchChoice.ImportSegyExp) {
				// ImportSegyExp always passes true, which selects the shorter four-page wizard in
				// importSegy.
				return importSegy(true, service);
			}
			
			if (dialog.selectedAction == LauncherDialog.LaunchChoice.ImportECHOS) {
				return importEchos(service);
			}

			if (dialog.selectedAction == LauncherDialog.LaunchChoice.ImportGLI) {
				return importGli(service);
			}
			
			if (dialog.selectedAction == LauncherDialog.LaunchChoice.ImportBinaryPickFiles) {
				return importBinaryPickFiles(service);
			}
			
			if (dialog.selectedAction == LauncherDialog.LaunchChoice.ImportSei2D) {
				return importSei2D(service);
			}
			
			if (dialog.selectedAction == LauncherDialog.LaunchChoice.ImportPlugin) {
				return importPlugin(service);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}

	/**
	 * Sets bit 0 (test = 1), then bit 1 (test = 3). The masks print 1 for polarity and 2 for dead,
	 * because the masked value keeps the bit's weight. The first flip clears bit 0 (test = 2,
	 * polarity 0), and the second sets it again (test = 3, polarity 1).
	 */
	protected static void runBitTest() {
		try {
			int test = 0;		
			test |= (1 << 0);
			System.err.println("test = " + test);
			
			test |= (1 << 1);
			System.err.println("test = " + test);

			System.err.println("polarity = " + (test & (1 << 0)));
			System.err.println("dead = " + (test & (1 << 1)));

			// The if/else toggles bit 0, giving the same result as test ^= 1.
			if ((test & (1 << 0)) == 0) {
				test |= (1 << 0);
			} else {
				test &= ~(1 << 0);
			}

			System.err.println("test, polarity after flip = " + test + " " + (test & (1 << 0)));

			if ((test & (1 << 0)) == 0) {
				test |= (1 << 0);
			} else {
				test &= ~(1 << 0);
			}

			System.err.println("test, polarity after flip = " + test + " " + (test & (1 << 0)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected static JFrame openImportWizard(LicenseService service) {
		
		try {
			ProjectMergeTableDialog dialog = new ProjectMergeTableDialog();
			
			// A null result means the dialog produced nothing to run, so no sequence runs and no
			// window opens.
			ActionList actionList = dialog.getResult();
			
			if (actionList == null) {
				return null;
			}
			
			ActionSequenceDialog runner = new ActionSequenceDialog(actionList);

			// The project window is opened for the name chosen in the merge dialog, and only after
			// the ActionSequenceDialog constructor has returned.
			return openRefractionWindow(dialog.getProjectName(), service);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	protected static JFrame openSynthetic2D() {
		
		try {
			SyntheticFrame frame = new SyntheticFrame();
			
			// The frame is registered with AppContext and returned, but this method does not call
			// setVisible on it.
			AppContext.getInstance().addWindow(frame);
			
			return frame;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	protected static JFrame importBinaryPickFiles(LicenseService service) {
		
		try {
			// Uses ImportGliDialog, while importGli below uses GliImportDialog. Apart from that,
			// the two methods follow the same steps.
			ImportGliDialog dialog = new ImportGliDialog();
			
			// A null importAction means the dialog produced no action, so nothing is queued.
			if (dialog.importAction == null) {
				return null;
			}
			
			ActionList actionList = new ActionList();
			
			actionList.addAction(dialog.importAction);
			
			ActionSequenceDialog runner = new ActionSequenceDialog(actionList);

			// The reference is dropped after the sequence dialog returns, and a collection is
			// requested before the project window is built. System.gc is only a request to the
			// runtime.
			dialog.importAction = null;
			
			System.gc();

			return openRefractionWindow(dialog.getProjectName(), service);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	protected static JFrame importGli(LicenseService service) {
		
		try {
			GliImportDialog dialog = new GliImportDialog();
			
			if (dialog.importAction == null) {
				return null;
			}
			
			ActionList actionList = new ActionList();
			
			actionList.addAction(dialog.importAction);
			
			ActionSequenceDialog runner = new ActionSequenceDialog(actionList);

			dialog.importAction = null;
			
			System.gc();

			return openRefractionWindow(dialog.getProjectName(), service);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	protected static JFrame importSei2D(LicenseService service) {
		
		try {
			JFileChooser fileChooser = new JFileChooser();
			FileDialogs.configure(fileChooser);
	        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	        // Any outcome other than approval, such as cancel or error, ends the import with null.
	        if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
	        	return null;
	        }
	        // The chooser's state is remembered only after approval, so a cancelled dialog leaves
	        // the remembered location unchanged.
	        FileDialogs.remember(fileChooser);
            String fileName = fileChooser.getSelectedFile().getName();
            String filePath = fileChooser.getSelectedFile().getAbsolutePath(); 
            
			SegyFile segyFile = new SegyFile();
			segyFile.setPath(filePath);
			
			// The file is validated before any project name is reserved or any action is built.
			if (!segyFile.isValid()) {
				JOptionPane.showMessageDialog(null, "Not a valid SEG-Y file", "Not a valid SEG-Y file", JOptionPane.ERROR_MESSAGE);
				return null;
			}			
            
            // The project name is "SEI2D" followed by the sanitized file name. The loop then
            // appends the first "VersionN" suffix whose folder does not exist under the default
            // path: if Version1 and Version2 exist, Version3 is chosen.
            String baseProjectName = "SEI2D" + NumberFormatter.sanitize(fileName); 
            
            int ext = 1;
            String proposedName = baseProjectName + "Version" + Integer.toString(ext);            
            String fullPath = AppContext.getDefaultPath() + "/" + proposedName;

            while (FileUtils.exists(fullPath)) {
            	// Create new name
                ext++;
                proposedName = baseProjectName + "Version" + Integer.toString(ext);            
                fullPath = AppContext.getDefaultPath() + "/" + proposedName;
            }
            
            
            ArrayList<String> fileList = new ArrayList<String>();
            
            fileList.add(filePath);

			// Unlike the wizard paths, dimension, units and sample rate are fixed here, and the
			// default header dictionary is loaded instead of a dictionary file being read.
			Action_ImportPreStackSegy segyAction = new Action_ImportPreStackSegy();
            String parentPath = AppContext.getDefaultPath();

			segyAction.parameters.setString("ParentPath", parentPath);
			segyAction.parameters.setString("ProjectName", proposedName);
			segyAction.parameters.setString("Dimension", "2D");
			segyAction.parameters.setString("Units", "Feet");
			segyAction.parameters.setList("FileList", fileList);
			segyAction.skipProjectCreation = false;
			segyAction.sampleRate = 22222;

			segyAction.presetDictionary = new PreStackDictionary();
			segyAction.presetDictionary.loadDefaults();

			ActionList actionList = new ActionList();
			
			actionList.addAction(segyAction);
			
			ActionSequenceDialog seqDialog = new ActionSequenceDialog(actionList);

			// The new-project flag and the active project are set after the sequence dialog
			// returns, and before the frame is constructed.
			AppContext.newProject = true;
			
			RefractionProject.getInstance().setActiveProject(proposedName);

			// This path builds the frame directly instead of going through openRefractionWindow.
			// It therefore skips backupProjects and setVisible, and it does not store the name in
			// the settings map.
			JFrame frame = new RefractionProjectFrame(
					false, 
					false
					);
			
			if (service != null) {
				service.attachWindow((RefractionProjectFrame)null);
			}
			
			AppContext.getInstance().addWindow(frame);

			return frame;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	protected static JFrame importMultiple(LicenseService service) {
		
		try {
			SegyImportDialog dialog = new SegyImportDialog();
			
			// Nothing is queued unless the dialog reports a confirmed import.
			if (!dialog.importConfirmed) {
				return null;
			}
			
			DataTable projectData = dialog.getProjectData();
			
			// Columns are found by their header text, so these strings must match the titles that
			// SegyImportDialog gives its table.
			int nameIndex = projectData.getColumnIndex("Project name");
			int fileIndex = projectData.getColumnIndex("File name");
			
			ActionList actionList = new ActionList();
			
			// Each table row becomes its own action with a one-file list, and all actions share
			// the dialog-wide dimension, units, dictionary, compression and maximum time. An empty
			// table yields an empty ActionList that is still handed to the sequence dialog.
			for (int i=0; i<projectData.getRowCount(); i++) {
				
				String projectName = projectData.getString(i, nameIndex);
				String fileName = projectData.getString(i, fileIndex);
				
				ArrayList<String> fileList = new ArrayList<String>();
				
				fileList.add(fileName);
				
				Action_ImportPreStackSegy segyAction = new Action_ImportPreStackSegy();
				String parentPath = AppContext.getDefaultPath();
				
				segyAction.parameters.setString("ParentPath", parentPath);
				segyAction.parameters.setString("ProjectName", projectName);
				segyAction.parameters.setString("Dimension", dialog.getDimensionWidget().getDimension());
				segyAction.parameters.setString("Units", dialog.getUnitsWidget().getSelectedUnits());
				segyAction.parameters.setString("DictionaryFile", dialog.getSegyDictionaryPath());
				segyAction.parameters.setList("FileList", fileList);
				segyAction.skipProjectCreation = dialog.isCompressed();
				segyAction.sampleRate = dialog.getMaxOutputTime();
				// Range and grid filters are turned off for batch imports. The min and max values
				// set next are therefore placeholders that the disabled flags leave unused.
				segyAction.hasRangeFilter = false;
				segyAction.rangeMin = 100;
				segyAction.rangeMax = 100;
				segyAction.hasGridFilter = false;
				segyAction.gridMin = 1111;
				segyAction.gridMax = 1111;
				
				actionList.addAction(segyAction);
				
			}
			
			ActionSequenceDialog runner = new ActionSequenceDialog(actionList);
	
			// Passing null sends the user through project selection (or the service's project
			// name), because each row may create a different project.
			return openRefractionWindow(null, service);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	protected static JFrame importSegy(boolean compression, LicenseService service) {
		
		try {
			
			SegyWizardState state = new SegyWizardState();			
			// Every page writes into the same SegyWizardState, and the list order is the order in
			// which the wizard shows the pages.
			ArrayList<Page> pages = new ArrayList<Page>();
			
			// The compressed flow shows four pages and uses the V2 dictionary page. The other flow
			// uses the original dictionary page and adds scalar, shot, receiver and trace mapping
			// pages.
			if (compression) {
				
				Page_SegyWiz_Files filePage = new Page_SegyWiz_Files(state);
				Page_SegyWiz_Name namePage = new Page_SegyWiz_Name(state);
				Page_SegyWiz_DictFileNameV2 binaryDictPage = new Page_SegyWiz_DictFileNameV2(state);
				Page_SegyWiz_Compression compressPage = new Page_SegyWiz_Compression(state);
				
				pages.add(new Page(namePage, "Project name, units, dimension", "name"));
				pages.add(new Page(compressPage, "Compression options", "comp"));
				pages.add(new Page(filePage, "Select SEG-Y files", "files"));
				pages.add(new Page(binaryDictPage, "SEG-Y header dictionary file name", "dict"));
				
			} else {
				
				Page_SegyWiz_Files filePage = new Page_SegyWiz_Files(state);
				Page_SegyWiz_Name namePage = new Page_SegyWiz_Name(state);
				Page_SegyWiz_DictFileName binaryDictPage = new Page_SegyWiz_DictFileName(state);
				Page_SegyWiz_Compression compressPage = new Page_SegyWiz_Compression(state);
				Page_SegyWiz_Required shotRequired = new Page_SegyWiz_Required("Shot", state);
				Page_SegyWiz_Optional shotOptional = new Page_SegyWiz_Optional("Shot", state);
				Page_SegyWiz_Required receiverRequired = new Page_SegyWiz_Required("Receiver", state);
				Page_SegyWiz_Optional receiverOptional = new Page_SegyWiz_Optional("Receiver", state);
				Page_SegyWiz_Optional traceOptional = new Page_SegyWiz_Optional("Trace", state);
				Page_SegyWiz_Scalars scalarsPage = new Page_SegyWiz_Scalars(state);
				
				pages.add(new Page(namePage, "Project name, units, dimension", "name"));
				pages.add(new Page(compressPage, "Compression options", "comp"));
				pages.add(new Page(filePage, "Select SEG-Y files", "files"));
				pages.add(new Page(binaryDictPage, "SEG-Y header dictionary file name", "dict"));
				pages.add(new Page(scalarsPage, "Scalar conversion entries", "scalars"));
				pages.add(new Page(shotRequired, "Shot table: required entries", "shotreq"));
				pages.add(new Page(shotOptional, "Shot table: optional entries", "shotopt"));
				pages.add(new Page(receiverRequired, "Receiver table: required entries", "recreq"));
				pages.add(new Page(receiverOptional, "Receiver table: optional entries", "recopt"));
				pages.add(new Page(traceOptional, "Trace table: optional entries", "trcopt"));
				
			}
			
			WizardDialog diag = new WizardDialog(pages, "SEG-Y import", 1000, 1000);
			
			diag.start();
			
			// A cancelled wizard returns before the dictionary is saved, so nothing is written to
			// disk.
			if (!diag.completed) {
				return null;
			}
			
			// The dictionary is saved before its path is put into the parameters, so the import
			// reads the file as the wizard left it.
			state.dictionary.save();
			
			Action_ImportPreStackSegy action = new Action_ImportPreStackSegy();

			String parentPath = AppContext.getDefaultPath();
			
			action.parameters.setString("ParentPath", parentPath);
			action.parameters.setString("ProjectName", state.projectName);
			action.parameters.setString("Dimension", state.dimension);
			action.parameters.setString("Units", state.units);
			action.parameters.setString("DictionaryFile", state.dictionary.getPath());
			action.parameters.setList("FileList", state.files);
			// State fields are copied onto action fields whose names often differ, for example
			// decimationFactor to coordinateMode and maxTime to sampleRate. A change to either
			// class must keep each pairing intact.
			action.useCoordinates = state.decimateFold;
			action.applyCoordinateFilter = state.decimate;
			action.coordinateMode = state.decimationFactor;
			action.skipProjectCreation = state.createCompressed;
			action.sampleRate = state.maxTime;
			action.receiverSpacing = state.outputSampleInterval;
			action.applySensorFilter = state.limitReceivers;
			action.sensorMax = state.maxSensor;
			action.sensorMin = state.minSensor;
			action.applyOffsetFilter = state.killOffsets;
			action.maxOffset = state.maxOffset;
			action.minOffset = state.minOffset;
			action.hasRangeFilter = state.createSparse;
			action.rangeMin = state.sparseSpacing;
			action.rangeMax = state.sparseRadius;
			action.hasGridFilter = state.killNoisy;
			action.gridMin = state.noiseWindow;
			action.gridMax = state.noiseCutoff;
			action.marineMode = state.isMarine;
			action.shotSpacing = state.recBinSize;
			action.firstShotIndex = state.receiverDecimation;
			action.shotsPerFile = state.shotIncrement;
			
			try {
				for (TraceLimit limit : state.traceLimits) {
					// The field length is 2 bytes when headerType is 1 and 4 bytes otherwise, so a
					// limit of type 1 at offset 9 registers a 2-byte override at 9.
					action.addHeaderOverride(limit.byteOffset, limit.minValue, limit.headerType == 1 ? 2 : 4, limit.headerType);
				}
			} catch (Exception e) {
				// ignored
			}

			ActionList actionList = new ActionList();
			
			actionList.addAction(action);
			
			// This is the only SEG-Y path that passes the project name to the sequence dialog.
			ActionSequenceDialog ad = new ActionSequenceDialog(actionList, state.projectName);
			
			return openRefractionWindow(state.projectName, service);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	protected static JFrame importMarine2D(LicenseService service) {
		
		try {				
			
			SegyWizardState state = new SegyWizardState();			
			ArrayList<Page> pages = new ArrayList<Page>();
			
			// The marine flow has no compression or mapping pages and sets only the basic path,
			// name, dimension, units, dictionary and file parameters.
			Page_SegyWiz_Files filePage = new Page_SegyWiz_Files(state);
			Page_SegyWiz_Name namePage = new Page_SegyWiz_Name(state);
			Page_SegyWiz_DictFileNameV2 binaryDictPage = new Page_SegyWiz_DictFileNameV2(state);
			
			pages.add(new Page(namePage, "Project name, units, dimension", "name"));
			pages.add(new Page(filePage, "Select SEG-Y files", "files"));
			pages.add(new Page(binaryDictPage, "SEG-Y header dictionary file name", "dict"));
			
			WizardDialog diag = new WizardDialog(pages, "SEG-Y import", 1000, 800);
			
			diag.start();

			if (!diag.completed) {
				return null;
			}
			
			// As in importSegy, the dictionary is saved before its path is read into the
			// parameters.
			state.dictionary.save();
			Action_ImportPreStackSegy_Marine2D action = new Action_ImportPreStackSegy_Marine2D();
			
			String parentPath = AppContext.getDefaultPath();
			
			action.parameters.setString("ParentPath", parentPath);
			action.parameters.setString("ProjectName", state.projectName);
			action.parameters.setString("Dimension", state.dimension);
			action.parameters.setString("Units", state.units);
			action.parameters.setString("DictionaryFile", state.dictionary.getPath());
			action.parameters.setList("FileList", state.files);

			ActionList actionList = new ActionList();
			
			actionList.addAction(action);
			
			ActionSequenceDialog runner = new ActionSequenceDialog(actionList);
			
			return openRefractionWindow(state.projectName, service);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	public static JFrame importPlugin(LicenseService service) {
		
		try {

			// The active plugin must be initialized before the pages are built, because the file
			// page and its title both read it.
			PluginRegistry.getInstance().initPlugin();
			
			SegyWizardState state = new SegyWizardState();			
			Page_SegyWiz_Name namePage = new Page_SegyWiz_Name(state);
			Page_PluginWiz_Files binFilePage = new Page_PluginWiz_Files(state, PluginRegistry.getInstance().getActivePlugin());
			Page_SegyWiz_Compression compressPage = new Page_SegyWiz_Compression(state);
			Page_PluginWiz_LineNumber lineNumberPage = new Page_PluginWiz_LineNumber(state);
			ArrayList<Page> pages = new ArrayList<Page>();
			String label = PluginRegistry.getInstance().getActivePlugin().getImportFileLabel();
			// For example, a plugin label "RAW" gives the page title "Select RAW files".
			String msg = String.format("Select %s files", label);
			
			pages.add(new Page(namePage, "Project name, units, dimension", "name"));
			pages.add(new Page(compressPage, "Compression options", "comp"));
			pages.add(new Page(binFilePage, msg, "files"));
			pages.add(new Page(lineNumberPage, "Line numbers/Scan files", "line"));
			
			WizardDialog diag = new WizardDialog(pages, "DIO/Omega import", 1000, 800);
			
			diag.start();
			
			// A cancelled wizard ends here; unlike the SEG-Y paths, no dictionary is saved on this
			// path.
			if (!diag.completed) {
				return null;
			}
			
			Action_ImportPreStackPlugin action = new Action_ImportPreStackPlugin(PluginRegistry.getInstance().getActivePlugin());
			String parentPath = AppContext.getDefaultPath();

			action.parameters.setString("ParentPath", parentPath);
			action.parameters.setString("ProjectName", state.projectName);
			action.parameters.setString("Dimension", state.dimension);
			action.parameters.setString("Units", state.units);
			action.parameters.setList("FileList", state.files);
			// The shared wizard state is reused, so its generic fields map onto plugin-specific
			// settings such as decimate to applyGain and sparseSpacing to bandpassHigh.
			action.applyGain = state.decimate;
			action.gainValue = state.decimationFactor;
			action.compressedImport = state.createCompressed;
			action.sampleFrequency = state.maxTime;
			action.nominalSpacing = state.outputSampleInterval;
			action.filterOffsets = state.killOffsets;
			action.maxOffset = state.maxOffset;
			action.minOffset = state.minOffset;
			action.applyBandpass = state.createSparse;
			action.bandpassHigh = state.sparseSpacing;
			action.bandpassLow = state.sparseRadius;
			action.applyTaper = state.killNoisy;
			action.taperLength = state.noiseWindow;
			action.taperEnd = state.noiseCutoff;
			action.isMarine = state.isMarine;
			action.marineDepth = state.recBinSize;
			action.marineReceiverIndex = state.receiverDecimation;
			action.marineShotInterval = state.shotIncrement;

			ActionList actionList = new ActionList();
			
			actionList.addAction(action);
			
			ActionSequenceDialog runner = new ActionSequenceDialog(actionList);
			
			return openRefractionWindow(state.projectName, service);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	/**
	 * Always returns null, so the TrainNN choice in launch ends with no window.
	 */
	public static JFrame trainNN(LicenseService service) {
		
		return null;
		
	}
	
	public static JFrame openRefractionWindow(String projectName, LicenseService service) {
		
		JFrame frame = null;
		
		try {
			// Saved tabs are restored only when the user chose that in the project selection
			// dialog. Every other route keeps this false.
			boolean loadTabs = false;
			if (service == null) {
				// The name comes from the argument when given. Otherwise it comes from the project
				// selection dialog when there is no service, or from the service when there is
				// one.
				if (projectName == null) {
					ProjectSelectDialog projectSelect = new ProjectSelectDialog(false, false);
					if (!projectSelect.accepted) {
						// Declining project selection exits the application with status 0, rather
						// than returning null to the caller.
						System.exit(0);
					}
					loadTabs = projectSelect.loadSavedTabs;
					// The selection dialog's choice is read back from the settings map that launch
					// installed. If the key is absent, this yields null.
					projectName = (String)AppContext.getInstance().settings.get("ProjectName");
				}
			} else {
				if (projectName == null) {
					projectName = service.getProjectName();
				}
			}
			// The resolved name is written back into the settings map even when it was passed in,
			// so the settings map always holds the name of the project currently open.
			AppContext.getInstance().settings.put("ProjectName", projectName);
			RefractionProject.getInstance().setActiveProject(projectName);
			
			// Backups run against the newly activated project before its frame is constructed, so
			// each project opened this way is backed up first.
			backupProjects();
			
			frame = new RefractionProjectFrame(
					loadTabs, 
					false
					);
			
			if (service != null) {
				// The service gets the finished frame before it is registered with AppContext and
				// shown.
				service.attachWindow((RefractionProjectFrame)frame);
			}
			
			AppContext.getInstance().addWindow(frame);
			
			frame.setVisible(true);
			
			return frame;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	public static void backupProjects() {
		
		try {
			
			// Version folders live under the versions path, and their backups go to Backups/Auto
			// under the project path.
			String projectPath = RefractionProject.getInstance().getVersionsPath();
			String backupParentFolder = FileUtils.combine(RefractionProject.getInstance().getProjectPath(), "Backups");
			String backupAutoFolder = FileUtils.combine(backupParentFolder, "Auto");
			ArrayList<String> subProjects = FileUtils.listDirectories(projectPath, false);
			
			// Only subfolders that contain geometry.db are backed up. For example, versions/A with
			// geometry.db is copied, while versions/B without it is skipped.
			for (String projectName : subProjects) {
				String path = projectPath + "/" + projectName;
				String dbFilePath = path + "/" + "geometry.db";  // project watermark for indicating a version folder
				
				if (FileUtils.fileExists(dbFilePath)) {
					FileUtils.backupProject(projectPath, backupAutoFolder, projectName);
				}
				// else do nothing - this is not a version folder

			}
			
		} catch (Exception e) {
			// Any exception stops the remaining backups and is only printed, so opening the
			// project still continues.
			e.printStackTrace();
		}
		
	}
	
	protected static JFrame importEchos(LicenseService service) {
		
		try {
			String logTag = "Pecos";
			
			// The environment check runs before the Echos library is loaded. A failed check
			// returns without a message from this method.
			if (!EchosEnvironmentChecker.checkEnvironment(logTag)) {
				return null;
			}
						
			if (!EchosManager.loadEnvironment()) {
				Exception ex = EchosManager.getLastException();
				boolean library = EchosManager.isLibraryLoaded();
				boolean init = EchosManager.isInitialized();
				String msg = "Error connecting to Echos";
				
				// The checks run in order, so an initialization failure overrides a library
				// failure. With both failing, the title is "Error calling
				// PG_InitializeApplication".
				if (!library) {
					msg = "Error loading Echos library";
				}
				if (!init) {
					msg = "Error calling PG_InitializeApplication";
				}
				// The dialog body is the last exception's message, or empty when no exception was
				// recorded.
				String que = "";
				if (ex != null) {
					que = ex.getMessage();
				}
				JOptionPane.showMessageDialog(null, que, msg, JOptionPane.ERROR_MESSAGE);
				return null;
			}
			
			EchosImportSettings settings = new EchosImportSettings();
			ArrayList<Page> pages = new ArrayList<Page>();
			
			// All five pages write into the same EchosImportSettings, and the list order is the
			// order in which they are shown.
			Page_EchosWiz_Survey surveyPage = new Page_EchosWiz_Survey(settings);
			Page_EchosWiz_File filePage = new Page_EchosWiz_File(settings);
			Page_EchosWiz_Name namePage = new Page_EchosWiz_Name(settings);
			Page_EchosWiz_Compression compressionPage = new Page_EchosWiz_Compression(settings);
			Page_EchosWiz_DictFileName dictionaryPage = new Page_EchosWiz_DictFileName(settings);
			
			pages.add(new Page(surveyPage, "Echos Survey", "Survey"));
			pages.add(new Page(filePage, "Echos File", "File"));
			pages.add(new Page(namePage, "Project name, units, dimension", "Project name, units, dimension"));
			pages.add(new Page(compressionPage, "Compression Options", "Compression Options"));
			pages.add(new Page(dictionaryPage, "Header Dictionary", "Header Dictionary"));
			
			WizardDialog diag = new WizardDialog(pages, "Echos import", 1000, 800);
			
			diag.start();
			
			if (!diag.completed) {
				return null;
			}
			
			// The dictionary is saved as XML before its file path is put into the parameters.
			settings.dictionary.saveXml();
			
			// Without a selected Echos file, the line format passed to the action and stored as
			// EchosLineID is -1.
			int lindeID = -1;
			if (settings.echosFile != null) {
				lindeID = settings.echosFile.getFormat();
			}
			Action_ImportPreStackEchosV2 action = new Action_ImportPreStackEchosV2(settings.projectName, settings.surveyName, lindeID);
			String parentPath = AppContext.getDefaultPath();
			action.parameters.setString("Origin", "ECHOS");
			action.parameters.setString("EchosSurvey", settings.projectName);
			action.parameters.setString("EchosHost", settings.surveyName);
			action.parameters.setInt("EchosLineID", lindeID);
			
			action.parameters.setString("ParentPath", parentPath);
			// The local project is named after projectTitle, and the same title names the sequence
			// dialog and the window. settings.projectName goes only to the action constructor and
			// the EchosSurvey parameter.
			action.parameters.setString("ProjectName", settings.projectTitle);
			action.parameters.setString("Dimension", settings.dimensionName);
			action.parameters.setString("Units", settings.units);
			action.parameters.setString("DictionaryFile", settings.dictionary.getFilePath());
			action.parameters.setList("FileList", settings.fileNames);
			action.applyDecimation = settings.applyDecimation;
			action.decimationFactor = settings.decimationFactor;
			action.resumeExisting = settings.resumeExisting;
			action.nominalRate = settings.nominalRate;
			action.nominalSpacing = settings.nominalSpacing;
			action.filterOffsets = settings.filterOffsets;
			action.maxOffset = settings.maxOffset;
			action.minOffset = settings.minOffset;
			action.useRangeFilter = settings.useRangeFilter;
			action.rangeMin = settings.rangeMin;
			action.rangeMax = settings.rangeMax;
			action.useTaperFilter = settings.useTaperFilter;
			action.taperStart = settings.taperStart;
			action.taperEnd = settings.taperEnd;
			action.marineMode = settings.marineMode;
			action.shotInterval = settings.shotInterval;
			action.shotOffset = settings.shotOffset;
			action.shotStep = settings.shotStep;
			
			try {
				// Each trace limit is copied field by field into a new TraceHandler. Here the
				// limit's own length and scale are used, whereas importSegy derives the length
				// from the header type.
				for (TraceLimit limit : settings.traceLimits) {
					TraceHandler handler = new TraceHandler();
					handler.minValue = limit.minValue;
					handler.maxValue = limit.maxValue;
					handler.byteOffset = limit.byteOffset;
					handler.byteLength = limit.byteLength;
					handler.scale = limit.scale;
					action.addTraceHandler(handler);
				}
			} catch (Exception e) {
				// ignored
			}

			ActionList actionList = new ActionList();
			
			actionList.addAction(action);
			
			ActionSequenceDialog ad = new ActionSequenceDialog(actionList, settings.projectTitle);
			
			return openRefractionWindow(settings.projectTitle, service);
			
		} catch (Exception e) {
			// This path logs failures through ErrorLogger, while the other helpers only print the
			// stack trace.
			ErrorLogger.logException(e);
			return null;
		}
		
	}
	
}
