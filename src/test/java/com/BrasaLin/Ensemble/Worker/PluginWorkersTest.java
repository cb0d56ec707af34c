/*
 * Checks that a plug-in found on the class path becomes the active plug-in and adds its worker to
 * the worker registry. The nested plug-in brings one anonymous worker and a minimal SEG-Y import.
 * Opening a file resets a trace cursor. Populating the dictionary maps four header fields and
 * hands the dictionary to the reader. Each readEnsemble call then takes the next three traces
 * until allTracesRead is true. Most other interface methods return empty, false, -1 or null.
 */
package com.BrasaLin.Ensemble.Worker;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Plugins.IPlugin;
import com.PecosCore.Plugins.ISeismicProject;
import com.PecosCore.Plugins.PluginHost;
import com.PecosCore.Plugins.PluginManager;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** A plug-in on the class path is found, selected and loaded, and its workers join the registry. */
class PluginWorkersTest {

	/** Registered in META-INF/services; it brings one worker, and imports SEG-Y files read with a line's dictionary, one shot (3 traces) an ensemble. */
	public static class TestPlugin implements IPlugin {
		PreStackDictionary dictionary = new PreStackDictionary();
		SegyFile segy = new SegyFile();
		/**
		 * Index of the next trace readEnsemble takes; openDataset sets it back to 0.
		 */
		int next;
		public ArrayList getEnsembleWorkerList() {
			ArrayList<EnsembleWorker> list = new ArrayList<EnsembleWorker>();
			// The anonymous worker overrides only its name, the key the registry is asked about.
			list.add(new EnsembleWorker() { public String getWorkerName() { return "PluginTestWorker"; } });
			return list;
		}
		public String getImportFileLabel() { return "test"; }
		public String getImportFileType() { return "test"; }
		public boolean quickCheckFile(String file) { return checkFile(file); }
		/**
		 * Both checks just open the file with the reader; getFileTraceCount ignores its argument
		 * and counts the file last opened.
		 */
		public boolean checkFile(String file) { return segy.open(file); }
		public int getFileTraceCount(String file) { return segy.getTraceCount(); }
		public String getFileParentPath(String file) { return new java.io.File(file).getParent(); }
		public void prepareForImport(ArrayList<String> fileList) { }
		public void openDataset(String file) { segy.open(file); next = 0; }
		public void closeDataset(String file) { }
		public boolean populateDictionary(boolean isMarine) {
			// Four fields at byte offsets 8, 12, 72 and 80; all must be added before setDictionary
			// hands the dictionary to the reader.
			dictionary.addField("Shot", "PointNumber", DataType.Int, DataType.Int, 8, PreStackDictionary.Modification.None, 1);
			dictionary.addField("Receiver", "PointNumber", DataType.Int, DataType.Int, 12, PreStackDictionary.Modification.None, 1);
			dictionary.addField("Shot", "Easting", DataType.Int, DataType.Double, 72, PreStackDictionary.Modification.None, 1);
			dictionary.addField("Receiver", "Easting", DataType.Int, DataType.Double, 80, PreStackDictionary.Modification.None, 1);
			segy.setDictionary(dictionary);
			return true;
		}
		/**
		 * The dictionary passed in is not used: the plug-in always fills its own, with isMarine
		 * false.
		 */
		public boolean populateDictionary(PreStackDictionary dictionary) { return populateDictionary(false); }
		public PreStackDictionary getDictionary() { return dictionary; }
		public void addAdditionalHeadersToDictionary() { }
		public void addAdditionalHeader(String fieldType, String headerProperty, String fieldName) { }
		public boolean allTracesRead() { return next >= segy.getTraceCount(); }
		public long readEnsemble(DataSet ensemble) {
			try {
				ensemble.clear(false);
				// Reads three traces from the cursor; the call always reports 3, and any failure
				// is rethrown unchecked.
				segy.readTraces(ensemble, next, 3, true, true);
				next += 3;
				return 3;
			} catch (Exception e) { throw new RuntimeException(e); }
		}
		public boolean importFBP() { return false; }
		public void addFBPTraceHeaderValues(DataSet ensemble) { }
		public MemoryDataTable getHeaderTable() { return null; }
		public void resetTrackers() { }
		public int getIndexShotLine() { return -1; }
		public int getIndexReceiverLine() { return -1; }
		public boolean overrideDataFormat() { return false; }
		public ISeismicProject getSeismicProject() { return null; }
	}

	@Test
	void pluginFoundOnTheClassPathAddsItsWorkers() throws Exception {
		EnsembleWorkerRegistry registry = EnsembleWorkerRegistry.getInstance();

		// Exactly one plug-in must be found on the class path.
		assertEquals(1, PluginManager.getInstance().getPluginNames().size());
		assertTrue(registry.hasWorker("PluginTestWorker"));
		assertTrue(PluginHost.getInstance().getPlugin() instanceof TestPlugin);
		// The host and the manager must hand out the very same plug-in instance.
		assertSame(PluginHost.getInstance().getPlugin(), PluginManager.getInstance().getActivePlugin());
		// A name that no worker has must be reported as absent, so hasWorker is not true for every
		// name.
		assertFalse(registry.hasWorker("NoSuchWorker"));
	}
}
