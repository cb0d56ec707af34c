/*
 * Checks out a product license in one of two ways. The first uses a license source built from an
 * optional local license file plus up to three server slots. The second, when the plugin
 * configuration asks for it, runs an Omega configuration check. Server hosts and ports for the
 * main product and for the Pecos product come from environment variables first and stored user
 * preferences second; saveSettings can write them back. One shared instance comes from
 * getInstance. loadSettings must run before checkoutLicense for those settings to be used, because
 * the constructor leaves every field empty and an empty spec fails the check.
 */
package com.BrasaLin.Application;

import com.PecosCore.Plugins.PluginManager;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.VersionInfo;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.VendorInfo;
import com.solvofen.omega.io.OmegaIoServer;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/* Manages FlexLM license checkout */

public class LicenseManager implements FlexlmConstants
   
   {
   // Private Instance Variables
   private String flexPort = "";
   /**
    * Main-server slots 1 to 3, tried in that order by buildLicenseSpec; the matching Pecos slots
    * below are used in their place when the product is Pecos.
    */
   private String flexHost="";
   private String flexPort2 = "";
   private String flexPort3 = "";
   private String flexHost2="";
   private String flexHost3="";
   private String pecosPort = "";
   private String pecosHost = "";
   private String pecosPort2 = "";
   private String pecosHost2 = "";
   private String pecosPort3 = "";
   private String pecosHost3 = "";
   /**
    * Path of a local license file, read only from preferences; it enters the spec only if the file
    * exists.
    */
   private String licFilePath = "";
   /**
    * Result of the last automatic check made in checkoutLicense; the answer from the license
    * dialog is returned to the caller but not stored here.
    */
   private boolean licensed = false;
   
   protected static LicenseManager instance = null;
   /**
    * Set only after checkLicense2 reaches its success path; stays null on the configuration path.
    */
   protected License license;
         
   /**
    * Set by checkoutLicense; also chooses between the Pecos and main server slots in
    * buildLicenseSpec.
    */
   public String currentProduct = "";
   /**
    * The worker's version without its last dot-separated part, as FeatureSpecifier receives it.
    */
   public String currentVersion = "";
   
   /**
    * Static and recomputed on every buildLicenseSpec call, so it reflects the most recent spec
    * built.
    */
   public static Boolean licFileExists = false;      /* whether the license file exists */

   /**
    * Set only when checkLicense2 fails, with a prefix naming the kind of exception; a later
    * success does not clear it.
    */
   private String failMessage = "";
   
   /**
    * Writes the current settings to standard output, each line prefixed with msg so that separate
    * dumps can be told apart.
    */
   public void printSettings(String msg)
      {
      try
         {
         System.out.println(msg + "   Port = " + flexPort);
         System.out.println(msg + "   Host = " + flexHost);
         System.out.println(msg + "   Port2 = " + flexPort2);
         System.out.println(msg + "   Port3 = " + flexPort3);
         System.out.println(msg + "   Host2 = " + flexHost2);
         System.out.println(msg + "   Host3 = " + flexHost3);
         System.out.println(msg + "   PecosPort = " + pecosPort);
         System.out.println(msg + "   PecosPort = " + pecosPort);
         System.out.println(msg + "   PecosPort = " + pecosPort);
         System.out.println(msg + "   PecosPort = " + pecosPort);
         System.out.println(msg + "   PecosPort = " + pecosPort);
         System.out.println(msg + "   PecosPort = " + pecosPort);
         System.out.println(msg + "   LicFilePath = " + licFilePath);
         System.out.println(msg + "   currentProduct = " + currentProduct);
         System.out.println(msg + "   currentVersion = " + currentVersion);
         System.out.println(msg + "   failMessage = " + failMessage);
        }
      catch (Exception ex)
         {
         ErrorLogger.log(ex);
         }
      }
   
   /**
    * Protected so that ordinary callers go through getInstance; every setting starts as an empty
    * string, which the rest of the class treats as not set.
    */
   protected LicenseManager()
      {
      flexHost = "";
      flexPort = "";
      flexHost2 = "";
      flexPort2 = "";
      flexHost3 = "";
      flexPort3 = "";
      pecosPort = "";
      pecosHost = "";
      pecosPort2 = "";
      pecosHost2 = "";
      pecosPort3 = "";
      pecosHost3 = "";
      licFilePath = "";
      }
   
   public String getFailMessage()
      {
      return failMessage;
      }
   
   
   /**
    * Overwrites every stored server and license-file key with an empty string instead of removing
    * it; loadSettings then reads these empty values just as it would read missing keys.
    */
   private void clearPreferences()
      {
      try
         {
         Preferences prefs = Preferences.userRoot();
      
         prefs.put("CanonPort", "");
         prefs.put("CanonPort2", "");
         prefs.put("CanonPort3", "");
         prefs.put("CanonHost", "");
         prefs.put("CanonHost2", "");
         prefs.put("CanonHost3", "");
         prefs.put("CanonLicFile", "");
      
         prefs.put("PecosPort", "");
         prefs.put("PecosHost", "");
         prefs.put("PecosPort2", "");
         prefs.put("PecosHost2", "");
         prefs.put("PecosPort3", "");
         prefs.put("PecosHost3", "");
         }
      catch (Exception ex)
         {
         ErrorLogger.log(ex);
         }
      }
   
   
   /**
    * Environment values win. For each slot, stored preferences are used only when the environment
    * left that slot's host empty, and then both host and port come from preferences. For example,
    * with XT_FLEXHOST unset and XT_FLEXPORT set to 27000, the stored CanonHost and CanonPort
    * replace both. The license file path is always read from preferences. Any exception is logged
    * and leaves the fields set so far in place.
    */
   public void loadSettings() 
      {
      try
         {
         Preferences prefs = Preferences.userRoot();

         // The setters turn an unset variable, which getenv returns as null, into an empty string;
         // the length checks below depend on this.
         setFlexHost(System.getenv("XT_FLEXHOST"));
         setFlexHost2(System.getenv("XT_FLEXHOST2"));
         setFlexHost3(System.getenv("XT_FLEXHOST3"));
         setFlexPort(System.getenv("XT_FLEXPORT"));
         setFlexPort2(System.getenv("XT_FLEXPORT2"));
         setFlexPort3(System.getenv("XT_FLEXPORT3"));
         setPecosHost(System.getenv("XT_PECOSHOST"));
         setPecosPort(System.getenv("XT_PECOSPORT"));
         setPecosHost2(System.getenv("XT_PECOSHOST2"));
         setPecosPort2(System.getenv("XT_PECOSPORT2"));
         setPecosHost3(System.getenv("XT_PECOSHOST3"));
         setPecosPort3(System.getenv("XT_PECOSPORT3"));
         
         // fall back to stored preferences where no environment value is set
         if (flexHost3.length() == 0)
            {
            setFlexHost3(prefs.get("CanonHost3", ""));
            setFlexPort3(prefs.get("CanonPort3", ""));
            }
         if (flexHost2.length() == 0)
            {
            setFlexHost2(prefs.get("CanonHost2", ""));
            setFlexPort2(prefs.get("CanonPort2", ""));
            }
         if (flexHost.length() == 0)
            {
            setFlexHost(prefs.get("CanonHost", ""));
            setFlexPort(prefs.get("CanonPort", ""));
            }
         
         if (pecosHost3.length() == 0)
            {
            setPecosHost3(prefs.get("PecosHost3", ""));
            setPecosPort3(prefs.get("PecosPort3", ""));
            }
         if (pecosHost2.length() == 0)
            {
            setPecosHost2(prefs.get("PecosHost2", ""));
            setPecosPort2(prefs.get("PecosPort2", ""));
            }
         if (pecosHost.length() == 0)
            {
            setPecosHost(prefs.get("PecosHost", ""));
            setPecosPort(prefs.get("PecosPort", ""));
            }
            
         setLicFilePath(prefs.get("CanonLicFile", ""));
         }
      catch (Exception ex)
         {
         ErrorLogger.log(ex);
         }
      }
      
   /**
    * Stores the current fields under the same user-root keys loadSettings reads. Values that came
    * from environment variables are therefore stored too and are found on a later run even without
    * those variables.
    */
   public void saveSettings()
      {
      try
         {
         Preferences prefs = Preferences.userRoot();

         // these are the main license server parameters
         prefs.put("CanonPort", flexPort);
         prefs.put("CanonPort2", flexPort2);
         prefs.put("CanonPort3", flexPort3);
         prefs.put("CanonHost", flexHost);
         prefs.put("CanonHost2", flexHost2);
         prefs.put("CanonHost3", flexHost3);
         
         // these are the PECOS license server parameters
         prefs.put("PecosPort", pecosPort);
         prefs.put("PecosPort2", pecosPort2);
         prefs.put("PecosPort3", pecosPort3);
         prefs.put("PecosHost", pecosHost);
         prefs.put("PecosHost2", pecosHost2);
         prefs.put("PecosHost3", pecosHost3);
         
         prefs.put("CanonLicFile", licFilePath);
         }
      catch (Exception ex)
         {
         ErrorLogger.log(ex);
         }
      }
   
   /* Get singleton instance */
   public static LicenseManager getInstance()
      {
      try
         {
         // Created lazily on the first call; every later call returns the same object.
         if (instance == null)
            instance = new LicenseManager();
         return instance;
         }
      catch (Exception ex)
         {
         ex.printStackTrace();
         return null;
         }
      }
    
    /**
     * Builds the vendor object that the License constructor needs. A FlexlmException here is
     * treated as fatal: its message is shown in an error dialog and the JVM exits with status 1,
     * so the method never returns null to its caller.
     */
    private static VendorInfo createFlexlmHandler()
      {
      LicenseVendorInfo cgvi = null;

      try
         {
         cgvi = new LicenseVendorInfo();
         }
      catch(FlexlmException fe)
         {
         JOptionPane.showMessageDialog(new JFrame(), fe.getMessage(), "FlexLM Error:", JOptionPane.ERROR_MESSAGE);
         System.exit(1);
         }

      return cgvi;
      }

   
   /* Checks out a license for the given product, showing the license dialog if none is found. */

   public Boolean checkoutLicense(String productName,VersionInfo worker)
      {
      try
         {
         
         // Product and version are stored in fields first, because checkLicense2, buildLicenseSpec
         // and the license dialog read them from there rather than from parameters.
         currentProduct = productName;
         String fullVersion = worker.getVersion();
         // Drops the last dot-separated part, so 5.2.1 becomes 5.2. A version with no dot makes
         // lastIndexOf return -1; substring then throws, and the method ends through the catch
         // with false.
         currentVersion = fullVersion.substring(0, fullVersion.lastIndexOf("."));
            
         System.out.println("LicenseWorker.checkoutLicense(): currentProduct " + currentProduct);
         System.out.println("LicenseWorker.checkoutLicense(): fullVersion " + fullVersion);
         System.out.println("LicenseWorker.checkoutLicense(): currentVersion " + currentVersion);


         // The configuration check runs only when the plugin setup enables configuration licensing
         // and does not also enable FlexLM licensing; every other combination goes to the license
         // server or file.
         if (PluginManager.getInstance().isConfigLicensing() && !PluginManager.getInstance().isFlexlmLicensing()) 
            {
            System.out.println("LicenseWorker.checkoutLicense(): licStatus = checkConfig();");
            licensed = checkConfig2();         /* check the Omega configuration instead of FlexLM */
            }
         else
            { 
            System.out.println("LicenseWorker.checkoutLicense(): licStatus = checkLicense();");
            licensed = checkLicense2();      /* use internal method to check local or custom license server */
            }
            
         // show the license dialog if the required license could not be checked out
         
         if (licensed)
            return true;
         else
            {
            // On failure, a LicenseInfoDlg that is given this manager is shown inside a modal
            // dialog. setVisible blocks until the dialog closes, and its isLicensed answer becomes
            // the return value.
            LicenseInfoDlg dialog = new LicenseInfoDlg(this);
            JDialog mainDialog = new JDialog(new JFrame(), true);
            mainDialog.add(dialog);
            mainDialog.setTitle("Could not find valid license for: " + currentProduct);
            mainDialog.pack();
            mainDialog.setLocationRelativeTo(null);
            mainDialog.setVisible(true);
            return (dialog.isLicensed());
            }
            
         }
      catch (Exception ex)
         {   
         ex.printStackTrace();
         }

      // Reached only after an exception, which is printed rather than logged.
      return false;
      }
      
   
   /**
    * Validates product and version, builds the feature and source specifications, and asks for the
    * license. Every thrown exception becomes a false result with failMessage set, so callers never
    * see an exception from here.
    */
   public Boolean checkLicense2()
      {
      License lic = null;
      String licSpec = "";

      try
         {
         // check to make sure we have product and version before we proceed
         if (currentProduct == null)
            throw new Exception("No product specified");
         if (currentProduct.length() == 0)
            throw new Exception("No product specified");
         if (currentVersion == null)
            throw new Exception("No version specified");
         if (currentVersion.length() == 0)
            throw new Exception("No version specified");
            

         // first set up FeatureSpecifier object
         FeatureSpecifier fs = new FeatureSpecifier(currentProduct, currentVersion);
         
         // now also set up lic server / file specifier
         licSpec = buildLicenseSpec();
         System.out.println("LicenseWorker.checkLicense(): licSpec = ;" + licSpec);
         
         // An empty spec means there is no existing license file and no slot with a host for the
         // current product; this is reported through the generic Exception branch.
         if (licSpec.length() == 0)
            {
            throw new Exception("No license server/file specified");
            }
         else
            {
            // create the License object
            lic = new License(fs,licSpec,createFlexlmHandler(),null);
            }
            
         // now finally check out the license
         
         System.out.println("Checking out license from server at " + licSpec);
         // Asks the license source for one license of the feature.
         licensed = lic.checkout(1);
         
         System.out.println("License checkout successful.");
         System.out.println("Product " + currentProduct + " version " +
                         lic.getFeatureSpecifier().getVersion() +
                         " checked out from server at " +
                         lic.getLicenseSource().getName());
         
         // Kept so that getLicense can hand out the checked-out License later.
         license = lic;
         return true;
         }
      catch (FlexlmException fe)
         {
         failMessage = "FlexlmException: " + fe.getMessage();
         return false;
         }
      catch (Exception ex)
         {
         ex.printStackTrace();
         failMessage = "Exception: " + ex.getMessage();
         return false;
         }
      }
 
   
   /**
    * Creates a new OmegaIoServer and registers it on the plugin context as the config service, so
    * later plugin code reaches the same object. Returns that server's checkConfig result; any
    * exception is logged and reported as not licensed.
    */
   private boolean checkConfig2()
      {
      try
         {
         System.out.println("LicenseWorker.checkConfig(): entering checkConfig()");
         OmegaIoServer configService = new OmegaIoServer();
         PluginManager.getInstance().getPluginContext().setConfigService(configService);
         return configService.checkConfig();
         }
      catch (Exception ex)
         {
         ErrorLogger.log(ex);
         }
         
      return false;
      }
   
   public String getFlexPort()
      {
      return flexPort;
      }
      
   /**
    * Like every setter here, maps null to an empty string so that no setting is ever null; the
    * length() calls in loadSettings and buildLicenseSpec rely on this.
    */
   public void setFlexPort(String port)
      {
      if (port == null)
         port = "";
      flexPort = port;
      }
      
   public String getFlexHost()
      {
      return flexHost;
      }
      
   public void setFlexHost(String host)
      {
      if (host == null)
         host = "";
      flexHost = host;
      }

   public String getFlexPort2()
      {
      return flexPort2;
      }
      
   public void setFlexPort2(String port2)
      {
      if (port2 == null)
         port2 = "";
      flexPort2 = port2;
      }
      
   public String getFlexHost2()
      {
      return flexHost2;
      }
      
   public void setFlexHost2(String host2)
      {
      if (host2 == null)
         host2 = "";
      flexHost2 = host2;
      }

   public String getFlexPort3()
      {
      return flexPort3;
      }

   public void setFlexPort3(String port3)
      {
      if (port3 == null)
         port3 = "";
      flexPort3 = port3;
      }

   public String getFlexHost3()
      {
      return flexHost3;
      }

   public void setFlexHost3(String host3)
      {
      if (host3 == null)
         host3 = "";
      flexHost3 = host3;
      }
   
   public String getLicFilePath()
      {
      return licFilePath;
      }
      
   public void setLicFilePath(String LicFilePath)
      {
      if (LicFilePath == null)
         LicFilePath = "";
      licFilePath = LicFilePath;
      }

   public String buildLicenseSpec()
      {
      String spec = "";

      // add local file if specified
      if (licFilePath.length() == 0)
         licFileExists = false;
      else
         {
         File licenseFile = new File(licFilePath);
         // A path that is set but missing on disk is left out of the spec.
         licFileExists = licenseFile.exists();
         }
              
      // The file comes before every server, so it is tried first.
      if (licFileExists)
         spec += licFilePath;

      // add port@host if specified
      if (spec.length() > 0 && !spec.endsWith("&"))
         spec += "&";

      // optionally we are generating spec based on Pecos parameters
      if (currentProduct.equalsIgnoreCase("Pecos"))
         {
         // generate pecos license string      
         if (pecosPort.length() == 0 && pecosHost.length() > 0)
            spec += String.format("@%s", pecosHost);
         else if (pecosPort.length() > 0 && pecosHost.length() > 0)
            spec += String.format("%s@%s", pecosPort, pecosHost);

         // Separators are added only once spec has content and never twice in a row, so skipped
         // slots leave no empty entries; a trailing & can remain after the last slot that was
         // filled.
         if (spec.length() > 0 && !spec.endsWith("&"))
            spec += "&";

         // fallback to pecos server 2 - appended to spec string
         if (pecosPort2.length() == 0 && pecosHost2.length() > 0)
            spec += String.format("@%s", pecosHost2);
         else if (pecosPort2.length() > 0 && pecosHost2.length() > 0)
            spec += String.format("%s@%s", pecosPort2, pecosHost2);

         if (spec.length() > 0 && !spec.endsWith("&"))
            spec += "&";

         // fallback to pecos server 3 - appended to spec string
         if (pecosPort3.length() == 0 && pecosHost3.length() > 0)
            spec += String.format("@%s", pecosHost3);
         else if (pecosPort3.length() > 0 && pecosHost3.length() > 0)
            spec += String.format("%s@%s", pecosPort3, pecosHost3);
         }
      else
         {
         // generate main license string
         if (flexPort.length() == 0 && flexHost.length() > 0)
            spec += String.format("@%s", flexHost);
         else if (flexPort.length() > 0 && flexHost.length() > 0)
            spec += String.format("%s@%s", flexPort, flexHost);

         if (spec.length() > 0 && !spec.endsWith("&"))
            spec += "&";

         // fallback to server 2 - appended to spec string

         if (flexPort2.length() == 0 && flexHost2.length() > 0)
            spec += String.format("@%s", flexHost2);
         else if (flexPort2.length() > 0 && flexHost2.length() > 0)
            spec += String.format("%s@%s", flexPort2, flexHost2);

         if (spec.length() > 0 && !spec.endsWith("&"))
            spec += "&";

         // fallback to server 3 - appended to spec string

         if (flexPort3.length() == 0 && flexHost3.length() > 0)
            spec += String.format("@%s", flexHost3);
         else if (flexPort3.length() > 0 && flexHost3.length() > 0)
            spec += String.format("%s@%s", flexPort3, flexHost3);
         }
    
      // May end with &; an empty result tells checkLicense2 that no source is configured.
      return spec;
      }
      
   public void setPecosHost(String PecosHost)
      {
      if (PecosHost == null)
         PecosHost = "";
      pecosHost = PecosHost;
      }
   
   public void setPecosPort(String PecosPort)
      {
      if (PecosPort == null)
         PecosPort = "";
      pecosPort = PecosPort;
      }

   public void setPecosHost2(String PecosHost2)
      {
      if (PecosHost2 == null)
         PecosHost2 = "";
      pecosHost2 = PecosHost2;
      }

   public void setPecosPort2(String PecosPort2)
      {
      if (PecosPort2 == null)
         PecosPort2 = "";
      pecosPort2 = PecosPort2;
      }

   public void setPecosHost3(String PecosHost3)
      {
      if (PecosHost3 == null)
         PecosHost3 = "";
      pecosHost3 = PecosHost3;
      }

   public void setPecosPort3(String PecosPort3)
      {
      if (PecosPort3 == null)
         PecosPort3 = "";
      pecosPort3 = PecosPort3;
      }

   public String getPecosPort()
      {
      return pecosPort;
      }

   public String getPecosHost()
      {
      return pecosHost;
      }

   public String getPecosPort2()
      {
      return pecosPort2;
      }

   public String getPecosHost2()
      {
      return pecosHost2;
      }

   public String getPecosPort3()
      {
      return pecosPort3;
      }

   public String getPecosHost3()
      {
      return pecosHost3;
      }

   /**
    * Null until checkLicense2 succeeds.
    */
   public License getLicense()
      {
      return license;
      }
      
   /**
    * Reports the automatic check only; a license accepted through the dialog is not reflected
    * here.
    */
   public boolean isLicensed()
      {
      return licensed;
      }

   }
