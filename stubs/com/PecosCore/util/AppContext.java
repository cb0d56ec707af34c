// Stand-in for the PecosCore library's AppContext (the application singleton: home directory and folders, settings, open windows, modes), written from its callers in this program.
package com.PecosCore.util;

import com.PecosCore.Application.AppArguments;
import com.PecosCore.Windows.Shared.WindowHost;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

public class AppContext
{
	public static final int LAYOUT_TABBED = 0;
	public static final int LAYOUT_SPLIT = 1;
	public static final int LAYOUT_MDI = 2;
	public static final int LAYOUT_TABS = LAYOUT_TABBED;
	public static final int LAYOUT_SPLIT_TABS = LAYOUT_SPLIT;

	/** Folders that initialize() prepares under the home directory. */
	protected static final String[] FOLDERS = { "Jobs", "Scratch", "options" };

	public static int processorCount = 1;
	public static boolean newProject = false;
	public static boolean advancedMode = false;
	public static boolean showAdvancedOptions = false;
	public static boolean updatesSuspended = false;
	public static boolean drawingSuspended = false;
	public static boolean actionRunning = false;
	public static boolean batchMode = false;

	protected static Preferences preferences = Preferences.userRoot();
	protected static AppContext instance = new AppContext();

	public HashMap<String, Object> settings = new HashMap<String, Object>();
	public String pickerMode = "Standard";
	public Object pendingSettings = null;
	public Object pendingWidget = null;
	public int fontSize = 0;
	public String selectedTableName = null;
	public String selectedModelName = null;
	public String selectedListItem = null;

	protected final ArrayList<JFrame> windows = new ArrayList<JFrame>();
	protected final Settings settingsStore = new Settings(preferences);
	protected WindowHost windowHost = null;
	protected int lineNumberLength = 4;

	/** Typed settings kept in the user's preferences; saveSettings() writes them out. */
	public static class Settings
	{
		protected final Preferences node;

		public Settings(Preferences node) { this.node = node; }

		public String getString(String key, String defaultValue) { return node.get(key, defaultValue); }

		public void setString(String key, String value) { node.put(key, value); }

		public boolean getBoolean(String key, boolean defaultValue) { return node.getBoolean(key, defaultValue); }

		public void setBoolean(String key, boolean value) { node.putBoolean(key, value); }

		public int getInt(String key, int defaultValue) { return node.getInt(key, defaultValue); }

		public void setInt(String key, int value) { node.putInt(key, value); }

		public Color getColor(String key, Color defaultValue) { return new Color(node.getInt(key, defaultValue.getRGB()), true); }

		public void setColor(String key, Color value) { node.putInt(key, value.getRGB()); }
	}

	public interface SequenceListener
	{
		void sequenceFinished();
	}

	protected SequenceListener sequenceListener = null;

	public static AppContext getInstance() { return instance; }

	/** Creates the home directory and the folders the program keeps under it; temporary folders go to its Scratch folder. */
	public static void initialize()
	{
		for (String folder : FOLDERS) new File(getDefaultPath(), folder).mkdirs();
		instance.getSettings().setString("TempPaths", getDefaultPath() + File.separator + "Scratch");
	}

	public String getHomeDirectory()
	{
		return preferences.get("HomeDirectory", System.getProperty("user.home") + File.separator + "RefractionStatics");
	}

	public void setHomeDirectory(String path)
	{
		preferences.put("HomeDirectory", path);
		initialize();
	}

	/** The folder that holds the projects: the home directory. */
	public static String getDefaultPath() { return instance.getHomeDirectory(); }

	/** A folder of that name under the home directory, created when missing. */
	public String getFolder(String name)
	{
		File folder = new File(getHomeDirectory(), name);
		folder.mkdirs();
		return folder.getPath();
	}

	/** The directory that holds the program's classes or jar. */
	public String getCanonName()
	{
		try
		{
			File location = new File(AppContext.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return location.isFile() ? location.getParent() : location.getPath();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return System.getProperty("user.dir");
		}
	}

	public static boolean isDeveloperMode() { return AppArguments.isSet("-developer"); }

	/** Synthetic-data tools are developer tools. */
	public static boolean hasSynthetics() { return isDeveloperMode(); }

	/** This build is made for no particular client. */
	public boolean isClientBuild() { return false; }

	/** When the user last acted in a window, in milliseconds. */
	public long lastUserAction = 0;

	public void onUserAction() { lastUserAction = System.currentTimeMillis(); }

	public Settings getSettings() { return settingsStore; }

	public String getSetting(String key) { return settingsStore.getString(key, null); }

	/** Reads the settings again, with what other programs saved since. */
	public void refresh()
	{
		try { preferences.sync(); } catch (Exception e) { ErrorLogger.log(e); }
	}

	public void saveSettings()
	{
		try { preferences.flush(); } catch (Exception e) { ErrorLogger.log(e); }
	}

	/** Statements and other strings saved under a key, oldest first. */
	public ArrayList<String> getStringList(String key)
	{
		ArrayList<String> list = new ArrayList<String>();
		Preferences node = preferences.node("StringLists").node(key);
		for (int i = 0; node.get(Integer.toString(i), null) != null; i++) list.add(node.get(Integer.toString(i), null));
		return list;
	}

	public void addToStringList(String key, String value)
	{
		ArrayList<String> list = getStringList(key);
		if (list.contains(value)) return;
		preferences.node("StringLists").node(key).put(Integer.toString(list.size()), value);
		saveSettings();
	}

	public void addWindow(JFrame frame)
	{
		if (frame != null && !windows.contains(frame)) windows.add(frame);
	}

	/** The first open window the program added, or null before there is one. */
	public JFrame getMainFrame()
	{
		for (JFrame frame : windows) if (frame.isDisplayable()) return frame;
		return null;
	}

	/** Creates the window of that class with its no-argument constructor and shows it. */
	public void openWindow(String className, int flags)
	{
		try
		{
			Object window = Class.forName(className).getDeclaredConstructor().newInstance();
			if (window instanceof JFrame) addWindow((JFrame) window);
			if (window instanceof Window) ((Window) window).setVisible(true);
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}

	public WindowHost getWindowHost() { return windowHost; }

	public void setWindowHost(WindowHost host) { windowHost = host; }

	public int getWindowLayout() { return preferences.getInt("WindowLayout", LAYOUT_TABBED); }

	public SequenceListener getSequenceListener() { return sequenceListener; }

	public String getEchosUser() { return preferences.get("EchosUser", ""); }

	public void setEchosUser(String name) { preferences.put("EchosUser", name); saveSettings(); }

	public int getLineNumberLength() { return lineNumberLength; }

	public void setLineNumberLength(int length) { lineNumberLength = length; }
}
