/*
 * Keeps one VelocityField for each XML file in the project's VelocityVersions directory, keyed by
 * file name including the extension, and tells registered listeners when a version is added or
 * saved. The constructor loads each such file, first writing an empty Default.xml when the
 * directory lists no files. addModel creates and saves an empty field under a new validated name,
 * and saveVersion writes a field back and fires a modified event.
 */
package com.BrasaLin.grid3;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.survey.RefractionProject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class VelocityVersions {
	protected String directory;
	protected HashMap<String, VelocityField> models = new HashMap<String, VelocityField>();

	public enum VersionChange {
		VersionAdded, VersionModified
	};

	public interface VersionListener {
		void versionChanged(String name, VersionChange versionChange);
	}

	/**
	 * Weak references, so registering does not keep a listener alive; fireVersionEvent drops the
	 * cleared ones.
	 */
	protected ArrayList<WeakReference<VersionListener>> listeners = new ArrayList<WeakReference<VersionListener>>();

	public VelocityVersions(RefractionProject refractionProject) {
		try {
			directory = FileUtils.combine(refractionProject.getProjectPath(), "VelocityVersions");
			ArrayList<String> filePaths = FileUtils.listFiles(directory, false);
			if (filePaths.size() < 1) {
				String defaultPath = directory + "/Default.xml";
				VelocityField dm = new VelocityField();
				dm.saveFile(defaultPath);
				filePaths = FileUtils.listFiles(directory, false);
			}
			for (String simpleFileName : filePaths) {
				// Names starting with a dot are skipped even when they end in .xml.
				if (simpleFileName.startsWith(".")) {
					continue;
				}
				if (simpleFileName.endsWith(".xml")) {
					String fullPath = directory + "/" + simpleFileName;
					if (FileUtils.exists(fullPath)) {
						VelocityField vfield = new VelocityField();
						vfield.loadFile(fullPath);
						models.put(simpleFileName, vfield);
					}
				}
			}
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	public void addListener(VersionListener versionListener) {
		try {
			if (versionListener == null) {
				return;
			}
			listeners.add(new WeakReference<VersionListener>(versionListener));
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	public void fireVersionEvent(String name, VersionChange versionChange) {
		try {
			// Cleared references are removed backwards before notifying, so indices stay valid.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				if (listeners.get(i).get() == null) {
					listeners.remove(i);
				}
			}
			for (WeakReference<VersionListener> weakReference : listeners) {
				VersionListener vl = weakReference.get();
				if (vl != null) {
					vl.versionChanged(name, versionChange);
				}
			}
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	/**
	 * The event fires even when name is not loaded, in which case saveModel writes nothing.
	 */
	public void saveVersion(String name) {
		try {
			saveModel(name);
			fireVersionEvent(name, VersionChange.VersionModified);
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	public void saveModel(String name) {
		try {
			String fileName = directory + "/" + name;
			if (models.containsKey(name)) {
				models.get(name).saveFile(fileName);
			}
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	/**
	 * Order follows the HashMap, not the file listing; returns null on error.
	 */
	public ArrayList<String> listNames() {
		try {
			ArrayList<String> ret = new ArrayList<String>();
			for (String key : models.keySet()) {
				ret.add(key);
			}
			return ret;
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			return null;
		}
	}

	public String addModel(String baseName) throws Exception {
		try {
			if (baseName == null) {
				throw new Exception("name == null");
			}
			if (baseName.length() < 1) {
				throw new Exception("name.length() < 1");
			}
			if (!NumberFormatter.isValidName(baseName, true, true)) {
				throw new Exception("Invalid name");
			}
			// Names are stored with the extension from ensureExtension; a name already loaded is
			// returned as it is, without writing a file or firing an event.
			String modelName = NumberFormatter.ensureExtension(baseName, "xml");
			if (models.containsKey(modelName)) {
				return modelName;
			}
			String fileName = directory + "/" + modelName;
			VelocityField vmm = new VelocityField();
			vmm.saveFile(fileName);
			models.put(modelName, vmm);
			fireVersionEvent(modelName, VersionChange.VersionAdded);
			return modelName;
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			throw ee;
		}
	}

	public VelocityField getModel(String name) throws Exception {
		try {
			return models.get(name);
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			throw ee;
		}
	}

	/**
	 * HashMap order decides which model comes first, so it is tied neither to file nor to
	 * insertion order; returns null when there are no models.
	 */
	public VelocityField firstModel() throws Exception {
		try {
			Iterator<VelocityField> iter = models.values().iterator();
			if (!iter.hasNext()) {
				return null;
			}
			return iter.next();
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			throw ee;
		}
	}
}
