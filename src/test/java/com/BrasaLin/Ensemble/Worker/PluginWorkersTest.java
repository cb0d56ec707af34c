package com.BrasaLin.Ensemble.Worker;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Plugins.IPlugin;
import com.PecosCore.Plugins.ISeismicProject;
import com.PecosCore.Plugins.PluginHost;
import com.PecosCore.Plugins.PluginManager;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.io.segy.PreStackDictionary;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** A plug-in on the class path is found, selected and loaded, and its workers join the registry. */
class PluginWorkersTest {

	/** Registered in META-INF/services; it brings one worker. */
	public static class TestPlugin implements IPlugin {
		public ArrayList getEnsembleWorkerList() {
			ArrayList<EnsembleWorker> list = new ArrayList<EnsembleWorker>();
			list.add(new EnsembleWorker() { public String getWorkerName() { return "PluginTestWorker"; } });
			return list;
		}
		public String getImportFileLabel() { return "test"; }
		public String getImportFileType() { return "test"; }
		public boolean quickCheckFile(String file) { return false; }
		public boolean checkFile(String file) { return false; }
		public int getFileTraceCount(String file) { return 0; }
		public String getFileParentPath(String file) { return null; }
		public void prepareForImport(ArrayList<String> fileList) { }
		public void openDataset(String file) { }
		public void closeDataset(String file) { }
		public boolean populateDictionary(boolean isMarine) { return false; }
		public boolean populateDictionary(PreStackDictionary dictionary) { return false; }
		public PreStackDictionary getDictionary() { return null; }
		public void addAdditionalHeadersToDictionary() { }
		public void addAdditionalHeader(String fieldType, String headerProperty, String fieldName) { }
		public boolean allTracesRead() { return true; }
		public long readEnsemble(DataSet ensemble) { return 0; }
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

		assertEquals(1, PluginManager.getInstance().getPluginNames().size());
		assertTrue(registry.hasWorker("PluginTestWorker"));
		assertTrue(PluginHost.getInstance().getPlugin() instanceof TestPlugin);
		assertSame(PluginHost.getInstance().getPlugin(), PluginManager.getInstance().getActivePlugin());
		assertFalse(registry.hasWorker("NoSuchWorker"));
	}
}
