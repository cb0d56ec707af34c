// Stand-in for the PecosCore library's EnsembleWorker (the base of the processing modules a sequence runs over ensembles), written from its callers in this program.
package com.PecosCore.ensemble.worker;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.seismic.sequence.SequenceContext;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.XmlUtil;

import javax.swing.JComponent;

import org.w3c.dom.Element;

public abstract class EnsembleWorker
{
	// Names and menu placement, set by each module's constructor.
	public String name = "";
	public String shortName = "";
	public String longName = "";
	public String description = "";
	public String category = "";
	public String displayName = "";
	public String title = "";
	public String shortTitle = "";
	public String menuName = "";
	public String menuTitle = "";
	public String menuGroup = "";
	public String groupName = "";
	public String abbreviation = "";
	public String code = "";
	public String id = "";
	public String workerId = "";
	public String workerKey = "";
	public String m_name = "";
	public String m_descr = "";
	public String m_info = "";
	// "CONVERGING_PICKER" makes the worker drive a whole sequence run.
	public String workerType = "";
	public String headerName = "";
	public String editedHeader = "";
	public String createdPickName = "";

	public boolean enabled = true;
	public boolean active = true;
	public boolean requiresProject = false;
	// Set by the picking modules: their picks go to the project's trace table, so their batch run needs the statics project.
	public boolean requiresStatics = false;
	public boolean requiresModel = false;
	public boolean requiresInput = true;
	public boolean inputRequired = true;
	public boolean acceptsInput = true;
	public boolean isInputSource = false;
	public boolean isWorker = true;
	public boolean isTapWorker = false;
	public boolean isListed = true;
	public boolean createdPick = false;
	public boolean picksCreated = false;
	public boolean editsHeaders = false;
	public boolean modifiesInput = true;
	public boolean copiesInput = false;
	public boolean preserveInput = false;
	public boolean generatesOutput = true;
	public boolean hasOutput = true;
	public boolean hasPanel = false;
	public boolean hasSelectors = false;
	public boolean configurable = false;
	public boolean batchable = true;
	public boolean allowCancel = true;
	public boolean createJobFolder = false;
	public boolean readsProject = false;
	public boolean needsGather = false;
	public boolean wholeEnsemble = false;
	public boolean replaceInScroller = false;
	public boolean applyHeadersNonContiguous = false;
	public boolean updatable = false;
	public boolean visible = true;
	public boolean hasChanges = false;
	public boolean m_is2D = false;
	public boolean m_isQCWorker = false;
	public boolean m_useTraceSelectors = false;
	public boolean interactive = false;
	public boolean writesOutput = false;
	public boolean inputPassedThrough = true;
	public boolean on = true;
	public boolean pickCreated = false;

	// Outcome of the last step.
	public boolean ok = true;
	public boolean valid = true;
	public boolean success = true;
	public boolean succeeded = true;
	public boolean m_success = true;
	public boolean passed = true;
	public boolean inputValid = true;
	public boolean skipped = false;
	public String inputError = "";
	public String errorText = "";
	public String errorMessage = "";
	public String m_errorMessage = "";
	public String statusText = "";
	public String statusMessage = "";
	public String status = "";
	public double timeMs = 0;

	// One parameter set under the names the modules use.
	public ParamFile parameters = new ParamFile();
	public ParamFile params = parameters;
	public ParamFile m_params = parameters;
	public ParamFile settings = parameters;
	public ParamFile m_settings = parameters;
	public ParamFile options = parameters;

	public SequenceContext context = new SequenceContext();
	public SequenceContext session = context;
	public SequenceContext runContext = context;
	public EnsembleSource source = null;
	// The program's project, which the library knows only as an object.
	protected Object project = null;
	protected JComponent panel = null;
	protected DataSet input = null;
	protected ActionBroadcaster broadcaster = new ActionBroadcaster();

	// A new worker of the same class with a copy of this one's parameters.
	public EnsembleWorker createInstance() throws Exception
	{
		EnsembleWorker w = getClass().getDeclaredConstructor().newInstance();
		Element e = XmlUtil.newDocument().createElement("Worker");
		writeParameters(e);
		w.readParameters(e);
		return w;
	}

	public EnsembleWorker getWorkerCopy() throws Exception { return createInstance(); }

	// The name sequence files store; by default the class name.
	public String getUniqueID() { return getClassName(); }

	// Each name below hands on to the next, so a module that overrides any one of them answers for all.
	public String getClassName() { return getWorkerName(); }
	public String getWorkerName() { return getTypeName(); }
	public String getTypeName() { return getWorkerClassName(); }
	public String getWorkerClassName() { return getSelectorName(); }
	public String getSelectorName() { return getTypeId(); }
	public String getTypeId() { return getClass().getSimpleName(); }
	public String getName() { return name.isEmpty() ? shortName : name; }
	public String getDisplayName() { return getName(); }
	public String getLabel() { return getName(); }
	public String getDefaultName() { return getName(); }
	// The menu title and the menu category, each under whichever name the module set it (the first set of these).
	public String getTitle() { return firstSet(title, displayName, longName, menuTitle, description, m_descr, getName()); }
	public String getCategory() { return firstSet(category, menuName, groupName, menuGroup, m_info, shortTitle); }
	protected static String firstSet(String... values) { for (String v : values) if (v != null && !v.isEmpty()) return v; return ""; }
	public String getOutputName() { return getName(); }
	public String getOutputName(int port) throws Exception { return getOutputName(); }
	public String getOutputPickName() { return getPickName(); }
	public String getPickName() { return createdPickName; }

	// The editor panel, under each name a module may build it by.
	public JComponent getEditorComponent() throws Exception { return getPanel(); }
	public JComponent getPanel() throws Exception { return buildPanel(); }
	public JComponent buildPanel() throws Exception { return createPanel(); }
	public JComponent createPanel() throws Exception { return getParameterPanel(); }
	public JComponent getParameterPanel() throws Exception { return getEditor(); }
	public JComponent getEditor() throws Exception { return getParameterWidget(); }
	public JComponent getParameterWidget() throws Exception { return getWidget(); }
	public JComponent getWidget() throws Exception { return getSettingsPanel(); }
	public JComponent getSettingsPanel() throws Exception { return panel; }

	public boolean hasEditorComponent() { return hasPanel(); }
	public boolean hasPanel() { return hasParameterPanel(); }
	public boolean hasParameterPanel() { return hasParameters(); }
	public boolean hasParameters() { return hasEditor(); }
	public boolean hasEditor() { return hasDialog(); }
	public boolean hasDialog() { return hasWidget(); }
	public boolean hasWidget() { return hasSettingsPanel(); }
	public boolean hasSettingsPanel() { return usesParameterPanel(); }
	public boolean usesParameterPanel() { return isConfigurable(); }
	public boolean isConfigurable() { return isGuiSupported(); }
	public boolean isGuiSupported() { return hasPanel || configurable; }

	// Moves the editor's values into the parameters.
	public void saveParameters() { saveSettings(); }
	public void saveSettings() { storeParameters(); }
	public void storeParameters() { storeValues(); }
	public void storeValues() { syncParameters(); }
	public void syncParameters() { saveOptions(); }
	public void saveOptions() { commitEditor(); }
	public void commitEditor() { }

	// Moves the parameters into the editor.
	public void refreshSettings() { updateParameters(); }
	public void updateParameters() { updateFromParameters(); }
	public void updateFromParameters() { reloadParameters(); }
	public void reloadParameters() { readParameters(); }
	public void readParameters() { refresh(); }
	protected void refresh() { update(); }
	public void update() { onPropertiesChanged(); }
	public void onPropertiesChanged() { onParameterChange(); }
	public void onParameterChange() { }
	public void onValueChanged(Object old, Object now) { onParameterChange(); }
	public void onParameterEvent(Object source) { onParameterChange(); }

	public ParamFile getParameters() { return parameters; }
	public ParamFile parameters() { return parameters; }
	public ParamFile getSettings() { return parameters; }

	public void writeParameters(Element node) throws Exception
	{
		saveParameters();
		Element child = node.getOwnerDocument().createElement("Parameters");
		parameters.writeXml(child, false, false);
		node.appendChild(child);
	}

	public void readParameters(Element node) throws Exception
	{
		parameters.clear();
		Element child = XmlUtil.getChild(node, "Parameters", false);
		if (child != null) parameters.readXml(child);
		refreshSettings();
	}

	public void addChangeListener(ActionBroadcaster.ChangeListener2 listener) { broadcaster.addListener(listener); }

	// Tells the listeners (the sequence and its views) that this worker changed.
	public void notifyChange(Object sender, String message) { hasChanges = true; broadcaster.notifyListeners(sender, message); }
	public void notifyListeners(Object sender, String message) { notifyChange(sender, message); }
	public void fireEvent(Object sender, String message) { notifyChange(sender, message); }
	public void fireModified(Object sender, String message) { notifyChange(sender, message); }
	public void broadcast(Object sender, String message) { notifyChange(sender, message); }
	public void sendMessage(Object sender, String message) { notifyChange(sender, message); }
	public void notifyOwner(Object sender, String message) { notifyChange(sender, message); }

	public void setSource(EnsembleSource value) { source = value; }
	public void setProject(Object value) { project = value; }

	// Processing: a stage is given each ensemble and hands its result on as output 0.
	public void process(DataSet ensemble) throws Exception { input = ensemble; processEnsemble(ensemble); }
	protected void processEnsemble(DataSet ensemble) throws Exception { performWork(ensemble); }
	protected void performWork(DataSet ensemble) throws Exception { processTrace(ensemble); }
	// A stage that works on the ensemble's traces in place overrides this.
	protected void processTrace(DataSet ensemble) throws Exception { }
	// Giving a stage its input runs it, as the stack windows and the shot task expect of setInput.
	public void setInput(DataSet value) throws Exception { process(value); }

	public DataSet getInput(int index) throws Exception { return getInputAt(index); }
	public DataSet getInputAt(int index) throws Exception { return index == 0 ? input : null; }
	public DataSet getOutput(int index) throws Exception { return getData(index); }
	public DataSet getData(int index) throws Exception { return getDataset(index); }
	public DataSet getDataset(int index) throws Exception { return getDataSet(index); }
	public DataSet getDataSet(int index) throws Exception { return getViewEnsemble(index); }
	public DataSet getViewEnsemble(int index) throws Exception { return getBranch(index); }
	public DataSet getBranch(int index) throws Exception { return index == 0 ? getCurrentData() : null; }
	public DataSet getCurrentData() { return getResult(); }
	public DataSet getResult() { return getGather(); }
	// Without an output of its own a stage hands on its input 0 (subclasses that process in place keep their own input).
	public DataSet getGather() { try { return getInput(0); } catch (Exception e) { com.PecosCore.util.ErrorLogger.log(e); return null; } }
	public DataSet getAuxiliaryDataset() { return null; }
	public double getAuxiliaryValue() { return 0; }
	public boolean isInputReady(int port) throws Exception { return input != null; }
	public int getRequiredPorts() { return 1; }
	public boolean hasExtraOutput() { return false; }

	// An input worker (index 0 of a sequence) reads ensembles one by one: each readNextGather that succeeds gives the next ensemble.
	public boolean hasValidStructure() { return isValid(); }
	public boolean isValid() { return valid; }
	public boolean prepareInput() { return prepare(); }
	public boolean prepare() { return initialize(); }
	public boolean initialize() { pending = null; finished = false; return true; }
	public void restart() { }
	public void rewind() { initialize(); }

	protected DataSet pending = null;
	protected boolean finished = false;

	public boolean hasNext() throws Exception
	{
		if (pending == null && !finished)
		{
			if (readNextGather()) pending = getCurrentData();
			else finished = true;
		}
		return pending != null;
	}

	public DataSet next() throws Exception
	{
		hasNext();
		DataSet d = pending;
		pending = null;
		return d;
	}

	public boolean readNextGather() throws Exception { return processNext(); }
	public boolean processNext() throws Exception { return step(); }
	public boolean step() throws Exception { return false; }
	public double getProgress() { return 0; }
	public void cleanup() { }

	// A converging picker runs the whole sequence itself; other workers have nothing to run.
	public void run(ProgressListener progress) throws Exception { }

	public boolean requiresProject() { return requiresProject; }
	public boolean isUpdatable() { return updatable; }
	public boolean isAutoSave() { return false; }
	public boolean monitorsChanges() { return false; }
}
