/*
 * Builds a single shared catalog of ensemble workers: the built-in workers (some only in developer
 * mode) and then any workers supplied by external plugins. Each registered worker acts as a
 * template. getWorker looks one up by unique ID and hands back a fresh copy from createInstance,
 * while getWorkersInCategory returns the registered objects themselves. listWorkerNames and
 * getWorkersInCategory filter the same list for menus by enabled flag, open project and run mode.
 * The registry is built on the first getInstance call, so plugin discovery runs then and is not
 * repeated. Most methods log failures and return a default instead of throwing.
 */
package com.BrasaLin.Ensemble.Worker;

import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.Plugins.IPlugin;
import com.PecosCore.Plugins.PluginManager;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AGC;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AmplitudeRange;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AmplitudeSquasher;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_CrudeDespike;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_NLAMP;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_WindowScalar;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_WindowScaling;
import com.BrasaLin.Ensemble.Worker.DelayTime.EnsembleWorker_DelayTimeShifts;
import com.BrasaLin.Ensemble.Worker.Export.EnsembleWorker_ExportSegy_NoProjectRequired;
import com.BrasaLin.Ensemble.Worker.Export.EnsembleWorker_ExportSegy_ProjectRequired;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_Bandpass;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_ButterworthLowPass;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_CrudeEnvelope;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_Envelope;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_FFT_2D;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_FrequencySpikeRemoval;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_PhaseRotate;
import com.BrasaLin.Ensemble.Worker.Geometry.EnsembleWorker_ComputeAzimuthAndOffset;
import com.BrasaLin.Ensemble.Worker.Geometry.EnsembleWorker_PositionPredictor;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanProjectTraces;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanSegy;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_Eikonal3D;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_GLI;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_TomoVNS;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyInteractiveTrend;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyLinearMoveout;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyMoveoutTrend;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyNMO;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplySingleNMO;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_AmpOnsetPicker;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_AmpOnsetPicker_Snap;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_EnergyEnvelope;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_EnergyInWindow;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_NearestTimePicker;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_PickAverage;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_PickDifferenceStatistics;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_PredictEikonal3D;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_PredictTomoVNS;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_PredictedDelayTime;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ShiftUserPicks;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ThresholdPicker;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorker_FourierPeakAnalysis;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorker_KillDC;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorker_NoiseTrace;
import com.BrasaLin.Ensemble.Worker.Selectors.EnsembleWorker_AzimuthSelector;
import com.BrasaLin.Ensemble.Worker.Selectors.EnsembleWorker_BooleanTraceSelector;
import com.BrasaLin.Ensemble.Worker.Selectors.EnsembleWorker_Decimator;
import com.BrasaLin.Ensemble.Worker.Selectors.EnsembleWorker_PolygonSelector;
import com.BrasaLin.Ensemble.Worker.Selectors.EnsembleWorker_RangeTraceSelector;
import com.BrasaLin.Ensemble.Worker.Stacks.EnsembleWorker_BruteStack;
import com.BrasaLin.Ensemble.Worker.Stacks.EnsembleWorker_RecLineMixer;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_CreateSynthetic3D;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_Simple2DSynthetic;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_SyntheticLayers;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_SyntheticModel;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_SyntheticNMO;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_SyntheticResidualStatics;
import com.BrasaLin.Ensemble.Worker.TimeShift.EnsembleWorker_ElevationStatics;
import com.BrasaLin.Ensemble.Worker.TimeShift.EnsembleWorker_GeneralShtRecStackPick;
import com.BrasaLin.Ensemble.Worker.TimeShift.EnsembleWorker_HeaderShift;
import com.BrasaLin.Ensemble.Worker.TimeShift.EnsembleWorker_RefractionStatics;
import com.BrasaLin.Ensemble.Worker.TimeShift.EnsembleWorker_TimeShift;
import com.BrasaLin.survey.RefractionProject;

import java.util.ArrayList;

public class EnsembleWorkerRegistry 
{

	/**
	 * Kept in registration order, so built-ins come before plugin workers. That order sets the
	 * order of category names in listWorkerNames, and lookups return the first match, so a
	 * built-in wins over a plugin worker with the same unique ID.
	 */
	protected ArrayList<EnsembleWorker> workers; // The central list of all possible/added sequence workers.
	
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	protected static EnsembleWorkerRegistry instance = null;

	/**
	 * Protected so callers go through getInstance. All registration happens inside one try block,
	 * so if any worker's constructor or the plugin scan throws, the error is logged and every
	 * worker after it is skipped, but the registry still exists with the partial list.
	 */
	protected EnsembleWorkerRegistry()
	{
		workers  = new ArrayList<EnsembleWorker>();
		
		try {
			
			// Filters
			addWorker(new EnsembleWorker_Bandpass());
			addWorker(new EnsembleWorker_ButterworthLowPass());
			addWorker(new EnsembleWorker_FFT_2D());
			addWorker(new EnsembleWorker_FrequencySpikeRemoval());
			addWorker(new EnsembleWorker_PhaseRotate());
			addWorker(new EnsembleWorker_Envelope());

			addWorker(new EnsembleWorker_EnergyInWindow());
			addWorker(new EnsembleWorker_AmplitudeSquasher());
			addWorker(new EnsembleWorker_AmplitudeRange());
			
			addWorker(new EnsembleWorker_CrudeDespike());
			
			addWorker(new EnsembleWorker_AGC());
			addWorker(new EnsembleWorker_RMS());
			addWorker(new EnsembleWorker_NLAMP());
			addWorker(new EnsembleWorker_WindowScaling());
			addWorker(new EnsembleWorker_WindowScalar());
			
			addWorker(new EnsembleWorker_CrudeEnvelope());
			
			// Picker Workers
			
			if (AppContext.isDeveloperMode()) {
				addWorker(new EnsembleWorker_ThresholdPicker());
				addWorker(new EnsembleWorker_NearestTimePicker());
				addWorker(new EnsembleWorker_AmpOnsetPicker());
				addWorker(new EnsembleWorker_AmpOnsetPicker_Snap());
				addWorker(new EnsembleWorker_EnergyEnvelope());
				addWorker(new EnsembleWorker_ShiftUserPicks());
				
				addWorker(new EnsembleWorker_RecLineMixer());
				addWorker(new EnsembleWorker_BruteStack());
				addWorker(new EnsembleWorker_PredictedDelayTime());
				
				addWorker(new EnsembleWorker_PredictTomoVNS());
				addWorker(new EnsembleWorker_PredictEikonal3D());
				
				addWorker(new EnsembleWorker_PickDifferenceStatistics());
				addWorker(new EnsembleWorker_PickAverage());
			}
			
			// Also developer-mode only, so these time-shift workers are absent from menus and
			// lookups in normal runs.
			if (AppContext.isDeveloperMode()) {
				addWorker(new EnsembleWorker_RefractionStatics());
				addWorker(new EnsembleWorker_HeaderShift());
			}
			
			// Time Shift Workers
			addWorker(new EnsembleWorker_ElevationStatics());
			addWorker(new EnsembleWorker_TimeShift());
			addWorker(new EnsembleWorker_GeneralShtRecStackPick());
			
			// Model-based time-shift workers are developer-mode only as well.
			if (AppContext.isDeveloperMode()) {
				addWorker(new EnsembleWorker_DelayTimeShifts());
				addWorker(new EnsembleWorker_Eikonal3D());
				addWorker(new EnsembleWorker_TomoVNS());
				addWorker(new EnsembleWorker_GLI());
			}
			
			/* Quality Control */
			addWorker(new EnsembleWorker_NoiseTrace());
			addWorker(new EnsembleWorker_KillDC());
			addWorker(new EnsembleWorker_FourierPeakAnalysis());
			
			/* Geometry */
			
			addWorker(new EnsembleWorker_ComputeAzimuthAndOffset());
			addWorker(new EnsembleWorker_PositionPredictor());
			
			// Moveout 
			addWorker(new EnsembleWorker_ApplyLinearMoveout());
			addWorker(new EnsembleWorker_ApplyMoveoutTrend());
			addWorker(new EnsembleWorker_ApplyInteractiveTrend());
			addWorker(new EnsembleWorker_ApplyNMO());
			addWorker(new EnsembleWorker_ApplySingleNMO());
			
			// Selectors 
			addWorker(new EnsembleWorker_PolygonSelector());
			addWorker(new EnsembleWorker_BooleanTraceSelector());
			addWorker(new EnsembleWorker_RangeTraceSelector());
			
			addWorker(new EnsembleWorker_AzimuthSelector());
			addWorker(new EnsembleWorker_Decimator());
			
			// Import
			addWorker(new EnsembleWorker_ScanProjectTraces());
			addWorker(new EnsembleWorker_ScanSegy());
			
			// Synthetic 
			addWorker(new EnsembleWorker_Simple2DSynthetic());
			addWorker(new EnsembleWorker_CreateSynthetic3D());
			addWorker(new EnsembleWorker_SyntheticResidualStatics());
			addWorker(new EnsembleWorker_SyntheticNMO());
			addWorker(new EnsembleWorker_SyntheticLayers());
			addWorker(new EnsembleWorker_SyntheticModel());
			
			// Export 
			addWorker(new EnsembleWorker_ExportSegy_ProjectRequired());
			addWorker(new EnsembleWorker_ExportSegy_NoProjectRequired());
			
			// Load all external plugins...
			PluginManager plugins = PluginManager.getInstance();
			
			// Find plugin classes:
			plugins.findPlugins();
			
			// loadPlugin and getPlugin take no name, so they act on the plugin chosen by
			// selectPlugin, which must be called first for each name.
			ArrayList<String> pluginList = plugins.getPluginNames();
			for (String pluginName : pluginList) {
				
				// Open plugin
				plugins.selectPlugin(pluginName);
				plugins.loadPlugin();
				
				IPlugin instantiatedPlugin = plugins.getPlugin();
				// A plugin that could not be loaded gives null here and contributes no workers;
				// the loop moves on to the next plugin.
				if (instantiatedPlugin == null) 
					continue;
				
				// Add plugin's workers
				ArrayList<EnsembleWorker> plugWorkers = instantiatedPlugin.getEnsembleWorkerList();
				// A null or empty worker list adds nothing. Plugin workers are appended after
				// every built-in, so a duplicate unique ID from a plugin is never reached by
				// hasWorker or getWorker.
				if (plugWorkers != null && plugWorkers.size() > 0) {
					for (EnsembleWorker worker : plugWorkers)
						addWorker(worker);
				}
			}
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	/**
	 * Matches unique IDs ignoring case, so "ABC" and "abc" count as the same worker. Null gives
	 * false. If a worker throws while being checked, the error is logged and false is returned,
	 * even if a later worker would have matched.
	 */
	public boolean hasWorker(String workerUniqueID) {
		
		try{
			if (workerUniqueID == null) 
				return false;
			
			for (EnsembleWorker worker : workers) {
				String workerClassName = worker.getClass().getName();
				
				if (worker.getUniqueID().equalsIgnoreCase(workerUniqueID))
					return true;
			}
		}
		
		catch (Exception e) { ErrorLogger.log(e); }
		return false;
	}

	/**
	 * Returns createInstance() of the first worker whose unique ID matches, ignoring case, so each
	 * caller gets its own object whose parameters can change without touching the registered
	 * template. Null, an unknown ID or a logged error gives null.
	 */
	public EnsembleWorker getWorker(String workerUniqueID) {
		
		try{
			if (workerUniqueID == null) 
				return null;
			
			for (EnsembleWorker worker : workers) {
				String workerClassName = worker.getClass().getName();
				
				if (worker.getUniqueID().equalsIgnoreCase(workerUniqueID))
					return worker.createInstance();
			}
		}
		
		catch (Exception e) { ErrorLogger.log(e); }
		return null;
	}
	
	/**
	 * Compares the fully qualified class name exactly and case-sensitively, unlike the unique-ID
	 * lookups above.
	 */
	public boolean hasWorkerClass(String workerClassName) {
		
		try{
			if (workerClassName == null) 
				return false;
			
			for (EnsembleWorker worker : workers) {
				String className = worker.getClass().getName();
				
				if (className.equals(workerClassName))
					return true;
			}
		}
		
		catch (Exception e) { ErrorLogger.log(e); }
		return false;
	}
	
	/**
	 * Despite the name, returns distinct category names (menu names) in first-seen order, not
	 * worker names. Example: workers in categories "Filter", "filter" and "Amplitude", all passing
	 * the filters, give ["Filter", "Amplitude"].
	 */
	public ArrayList<String> listWorkerNames(boolean onlyEnabledWorkers, EnsembleSource.RunMode runMode) 
	{
		try {
			// Any run mode other than Processing counts as non-processing for the Input and Output
			// checks below.
			boolean modeIsProcessing = (runMode == EnsembleSource.RunMode.Processing) ? true : false;
			boolean projectHasBeenSet = RefractionProject.getInstance().isOpen();
			
			ArrayList<String> names = new ArrayList<String>();
			
			boolean includeWorker;
			
			for (EnsembleWorker worker : workers) {
				
				includeWorker = true;
				
				// When onlyEnabledWorkers is false, the enabled flag is ignored and every worker
				// starts out included.
				if (onlyEnabledWorkers) 
					includeWorker = worker.enabled;
				
				// Workers that need a project are dropped only while no project is open; other
				// workers are unaffected.
				if (worker.requiresProject == true)
					includeWorker = includeWorker && projectHasBeenSet;
				
				// Input and Output categories are listed only in Processing mode. These two checks
				// override everything above.
				if (worker.getCategory().equalsIgnoreCase("Input") && modeIsProcessing == false) 
					includeWorker = false;
				if (worker.getCategory().equalsIgnoreCase("Output") && modeIsProcessing == false) 
					includeWorker = false;
				
				// A category already listed, compared ignoring case, is not added again; the first
				// spelling seen is the one kept.
				if (includeWorker) { // Make sure we don't already include a worker of the same name
					
					boolean nameFound = false;
					
					for (String name : names)
						nameFound = nameFound || name.equalsIgnoreCase(worker.getCategory());
					
					if (nameFound == false)
						names.add(worker.getCategory());
				}
			}
			
			return names;
		}
		catch (Exception e) { ErrorLogger.log(e); }
		// On a logged error the result is null, not an empty list, so callers must handle null.
		return null;
	}

	/**
	 * Returns the registered template objects, not copies, so changing them changes what getWorker
	 * copies later. Unlike listWorkerNames, it ignores the enabled flag and run mode; only the
	 * project check applies. The category match ignores case.
	 */
	public ArrayList<EnsembleWorker> getWorkersInCategory(String menuName) 
	{
		try {
			boolean projectHasBeenSet = RefractionProject.getInstance().isOpen();
			ArrayList<EnsembleWorker> returnList = new ArrayList<EnsembleWorker>();
			
			for (EnsembleWorker worker : workers) {
				
				if (worker.getCategory().equalsIgnoreCase(menuName)) {
					
					boolean includeWorker = true;
					
					// A worker that needs a project is included only while a project is open.
					if (worker.requiresProject) includeWorker = projectHasBeenSet;
					
					if (includeWorker) 
						returnList.add(worker);
				}
			}
			
			return returnList;
		}
		catch (Exception e) { ErrorLogger.log(e); }
		return null;
	}
	
	/**
	 * Appends without checking for duplicates, so the same unique ID can be registered twice;
	 * lookups then return the first one.
	 */
	public void addWorker(EnsembleWorker worker) {
		
		try {  
			workers.add(worker); 
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	/**
	 * The first call runs the constructor, including plugin loading. Later calls return the same
	 * object. Any exception is logged and then rethrown.
	 */
	public static EnsembleWorkerRegistry getInstance() throws Exception
	{
		try {
			 if (instance == null) 
				 instance = new EnsembleWorkerRegistry();
				 
			 return instance;
		}
		catch (Exception e) { ErrorLogger.log(e); throw e; }
	}


}
