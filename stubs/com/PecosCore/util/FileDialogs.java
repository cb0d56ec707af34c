// Stand-in for the PecosCore library's FileDialogs (Swing file and folder choosers that remember the last folder), written from its callers in this program.
package com.PecosCore.util;

import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FileDialogs
{
	protected static final String LAST_FOLDER = "FileDialogsLastFolder";

	/** Opens the chooser in the folder used last. */
	public static void configure(JFileChooser chooser)
	{
		String folder = Preferences.userRoot().get(LAST_FOLDER, null);
		if (folder != null && new File(folder).isDirectory()) chooser.setCurrentDirectory(new File(folder));
	}

	/** Keeps the chooser's folder for the next chooser. */
	public static void remember(JFileChooser chooser)
	{
		File folder = chooser.getCurrentDirectory();
		if (folder != null) Preferences.userRoot().put(LAST_FOLDER, folder.getPath());
	}

	protected static JFileChooser create(String title, FileFilter filter, int mode)
	{
		JFileChooser chooser = new JFileChooser();
		configure(chooser);
		chooser.setFileSelectionMode(mode);
		if (title != null && title.length() > 0) chooser.setDialogTitle(title);
		if (filter != null) chooser.setFileFilter(filter);
		return chooser;
	}

	protected static FileFilter extensionFilter(String extension)
	{
		String ext = extension.startsWith(".") ? extension.substring(1) : extension;
		return ext.isEmpty() ? null : new FileNameExtensionFilter(ext + " files", ext);
	}

	/** The path of an existing file the user picks, or null. */
	public static String chooseFile(String title, FileFilter filter)
	{
		JFileChooser chooser = create(title, filter, JFileChooser.FILES_ONLY);
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null;
		remember(chooser);
		return chooser.getSelectedFile().getAbsolutePath();
	}

	public static String chooseFile(FileFilter filter) { return chooseFile(null, filter); }

	public static String chooseFile(String extension) { return chooseFile(null, extensionFilter(extension)); }

	public static String chooseFile() { return chooseFile(null, (FileFilter) null); }

	/** The paths of the files the user picks (none when cancelled), after the given ones. */
	public static ArrayList<String> chooseFiles(ArrayList<String> files)
	{
		ArrayList<String> paths = files == null ? new ArrayList<String>() : new ArrayList<String>(files);
		JFileChooser chooser = create(null, null, JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return paths;
		remember(chooser);
		for (File file : chooser.getSelectedFiles()) paths.add(file.getAbsolutePath());
		return paths;
	}

	/** The path the user gives for a new file, with the extension added when missing, or null. */
	public static String chooseSaveFile(String extension)
	{
		JFileChooser chooser = create(null, extensionFilter(extension), JFileChooser.FILES_ONLY);
		if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null;
		remember(chooser);
		String path = chooser.getSelectedFile().getAbsolutePath();
		String ext = extension.startsWith(".") ? extension : "." + extension;
		return ext.length() < 2 || path.toLowerCase().endsWith(ext.toLowerCase()) ? path : path + ext;
	}

	/** The path of the folder the user picks, or null. */
	public static String chooseDirectory(String title)
	{
		JFileChooser chooser = create(title, null, JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null;
		remember(chooser);
		return chooser.getSelectedFile().getAbsolutePath();
	}
}
