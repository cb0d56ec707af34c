// Stand-in for the PecosCore library's IPlugin (an import plug-in that the program loads with ServiceLoader), written from its callers in this program.
package com.PecosCore.Plugins;

import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.io.segy.PreStackDictionary;

import java.util.ArrayList;

public interface IPlugin
{
	String getImportFileLabel();

	String getImportFileType();

	boolean quickCheckFile(String file);

	boolean checkFile(String file);

	int getFileTraceCount(String file);

	String getFileParentPath(String file);

	void prepareForImport(ArrayList<String> fileList);

	void openDataset(String file);

	void closeDataset(String file);

	boolean populateDictionary(boolean isMarine);

	boolean populateDictionary(PreStackDictionary dictionary);

	PreStackDictionary getDictionary();

	void addAdditionalHeadersToDictionary();

	void addAdditionalHeader(String fieldType, String headerProperty, String fieldName);

	boolean allTracesRead();

	long readEnsemble(DataSet ensemble);

	boolean importFBP();

	void addFBPTraceHeaderValues(DataSet ensemble);

	MemoryDataTable getHeaderTable();

	void resetTrackers();

	int getIndexShotLine();

	int getIndexReceiverLine();

	/** The plug-in's EnsembleWorkers (the list is left raw so that the licence classes, which use PluginManager, do not depend on the worker classes). */
	@SuppressWarnings("rawtypes")
	ArrayList getEnsembleWorkerList();

	boolean overrideDataFormat();

	ISeismicProject getSeismicProject();
}
