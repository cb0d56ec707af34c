// Stand-in for the PecosCore library's EnsembleSource (an ordered sequence of ensemble workers run over each ensemble), written from its callers in this program.
package com.PecosCore.ensemble.processing;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;

import java.util.ArrayList;

public class EnsembleSource implements ActionBroadcaster.ChangeListener2
{
	public enum RunMode { Interactive, Processing }

	public enum ChangeEvent { SequenceModified, WorkerModified, SelectionChanged }


	// The argument listeners are sent with every event.
	public static class EnsembleEvent
	{
		public ChangeEvent kind;
		public Object data;

		public EnsembleEvent(ChangeEvent kind, Object data)
		{
			this.kind = kind;
			this.data = data;
		}
	}

	// What the last event changed, as the views read it (under the names state, status, changeState and changes).
	public static class State
	{
		// The worker list itself (added, removed, moved, switched).
		public boolean listChanged = false;
		public boolean selectionChanged = false;
		// A worker's settings.
		public boolean settingsChanged = false;
		// Anything that changes the sequence's output: the list or a worker's settings.
		public boolean changed = false;
		public boolean modified = false;
		public boolean dataChanged = false;
		public boolean outputChanged = false;
		public boolean displayChanged = false;
		public boolean needsUpdate = false;
		// A picker's batch button asked the owner to run it.
		public boolean batchPickRequested = false;
		// The selected worker, and the worker that sent the last message.
		public Object worker = null;
		public Object lastWorker = null;
	}

	public static class Options
	{
		// Views rerun the sequence whenever it changes.
		public boolean autoUpdate = true;
		// Gathers are recorded to the project's audit before processing.
		public boolean audit = false;
		// Pickers rerun the sequence after picks are saved.
		public boolean reprocessOnSave = true;
	}

	public RunMode mode;
	public State state = new State();
	public State status = state;
	public State changeState = state;
	public State changes = state;
	public Options options = new Options();
	protected ArrayList<EnsembleWorker> workers = new ArrayList<>();
	protected int selectedIndex = -1;
	protected boolean modified = false;
	protected ActionBroadcaster broadcaster = new ActionBroadcaster();
	public boolean suspendEvents = false;

	public EnsembleSource(RunMode mode)
	{
		this.mode = mode;
	}

	public RunMode getRunMode() { return mode; }

	// The plane (shot, receiver, offset) the sequence's pickers work in.
	protected com.PecosCore.Windows.Survey.Modes.AssignmentMode plane = null;

	public void setMode(com.PecosCore.Windows.Survey.Modes.AssignmentMode value) { plane = value; }

	// The project's units ("Feet", "Meters") and the velocity limits the sequence runs with.
	protected String units = "unknown";
	protected boolean unitsConfirmed = false;
	protected double lowVelocity = 0, highVelocity = 0;

	public void setUnits(String value) { units = value; }

	public void setUnitsConfirmed(boolean value) { unitsConfirmed = value; }

	public void setLowVelocity(double value) { lowVelocity = value; }

	public void setHighVelocity(double value) { highVelocity = value; }

	public boolean isAuditEnabled() { return options.audit; }

	public boolean isReprocessOnSave() { return options.reprocessOnSave; }

	// A sequence of the same mode and options; deep gives it copies of the workers, otherwise the same ones.
	public EnsembleSource copy(boolean deep)
	{
		EnsembleSource c = new EnsembleSource(mode);
		c.options = options;
		for (EnsembleWorker w : workers)
		{
			try {
				c.addWorker(deep ? w.createInstance() : w, false, false);
				c.workers.get(c.workers.size() - 1).active = w.active;
				c.workers.get(c.workers.size() - 1).enabled = w.enabled;
			} catch (Exception e) { ErrorLogger.log(e); }
		}
		return c;
	}

	// Hands the project to every worker (the library knows the program's project only as an object).
	public void setProject(Object project) { for (EnsembleWorker w : workers) w.setProject(project); }

	public int getWorkerCount() { return workers.size(); }

	public int workerCount() { return workers.size(); }

	public EnsembleWorker getWorker(int index) { return workers.get(index); }

	public void addWorker(EnsembleWorker worker) { addWorker(worker, true, true); }

	public void addWorker(EnsembleWorker worker, boolean notify) { addWorker(worker, notify, true); }

	// Appends the worker and selects it; the sequence hears the worker's changes, and the worker knows its sequence (and so the run mode).
	public void addWorker(EnsembleWorker worker, boolean notify, boolean select)
	{
		worker.addChangeListener(this);
		worker.setSource(this);
		workers.add(worker);
		if (select) selectedIndex = workers.size() - 1;
		modified = true;
		if (notify) fireEvent(ChangeEvent.SequenceModified, worker);
	}

	public void clearWorkers()
	{
		workers.clear();
		selectedIndex = -1;
		modified = true;
	}

	public void clear() { clearWorkers(); }

	public void removeAll()
	{
		clearWorkers();
		fireEvent(ChangeEvent.SequenceModified, null);
	}

	public int getSelectedIndex() { return selectedIndex; }

	public EnsembleWorker getSelectedWorker() { return selectedIndex >= 0 && selectedIndex < workers.size() ? workers.get(selectedIndex) : null; }

	public void selectWorker(int index)
	{
		selectedIndex = index < workers.size() ? index : -1;
		fireEvent(ChangeEvent.SelectionChanged, getSelectedWorker());
	}

	// Selects the worker; one not in the sequence yet (a new one from the Add popup) is first put after the selection, as addWorker does.
	public void selectWorker(EnsembleWorker worker)
	{
		if (workers.contains(worker)) { selectWorker(workers.indexOf(worker)); return; }
		int at = selectedIndex < 0 ? workers.size() : selectedIndex + 1;
		worker.addChangeListener(this);
		worker.setSource(this);
		workers.add(at, worker);
		selectedIndex = at;
		modified = true;
		fireEvent(ChangeEvent.SequenceModified, worker);
	}

	public void setSelectedIndex(int index) { selectWorker(index); }

	// Switches the selected worker on or off.
	public void toggleSelected()
	{
		EnsembleWorker w = getSelectedWorker();
		if (w == null) return;
		w.enabled = !w.enabled;
		modified = true;
		fireEvent(ChangeEvent.SequenceModified, w);
	}

	public void moveUp() { move(-1); }

	public void moveDown() { move(1); }

	protected void move(int step)
	{
		int to = selectedIndex + step;
		if (selectedIndex < 0 || to < 0 || to >= workers.size()) return;
		workers.add(to, workers.remove(selectedIndex));
		selectedIndex = to;
		modified = true;
		fireEvent(ChangeEvent.SequenceModified, null);
	}

	public void deleteSelected()
	{
		if (getSelectedWorker() == null) return;
		workers.remove(selectedIndex);
		selectedIndex = Math.min(selectedIndex, workers.size() - 1);
		modified = true;
		fireEvent(ChangeEvent.SequenceModified, null);
	}

	// Runs the active workers in order; each one's output 0 is the next one's input.
	public DataSet process(DataSet ensemble)
	{
		DataSet data = ensemble;
		for (EnsembleWorker w : workers)
		{
			if (!w.active || !w.enabled) continue;
			try {
				w.process(data);
				DataSet out = w.getOutput(0);
				if (out != null) data = out;
			} catch (Exception e) { ErrorLogger.log(e); }
		}
		return data;
	}

	public DataSet apply(DataSet ensemble) { return process(ensemble); }

	public DataSet applyEnsemble(DataSet ensemble) { return process(ensemble); }

	public void runWorker(EnsembleWorker worker)
	{
		try { worker.setSource(this); worker.run(null); } catch (Exception e) { ErrorLogger.log(e); }
	}

	public boolean initialize()
	{
		boolean ok = true;
		for (EnsembleWorker w : workers) ok = w.initialize() && ok;
		return ok;
	}

	public boolean prepare() { return initialize(); }

	public void refresh() { fireEvent(ChangeEvent.SequenceModified, null); }

	public void reload() { refresh(); }

	public boolean isActive() { return !workers.isEmpty(); }

	public boolean isDirty() { return modified; }

	public void setModified(boolean value) { modified = value; }

	public void prepareForSave() { for (EnsembleWorker w : workers) w.saveParameters(); }

	public void addListener(ActionBroadcaster.ChangeListener2 listener) { broadcaster.addListener(listener); }

	public void addChangeListener(ActionBroadcaster.ChangeListener2 listener) { broadcaster.addListener(listener); }

	public void fireEvent(ChangeEvent kind, Object data)
	{
		if (suspendEvents) return;
		boolean output = kind != ChangeEvent.SelectionChanged;
		state.listChanged = kind == ChangeEvent.SequenceModified;
		state.selectionChanged = kind == ChangeEvent.SelectionChanged;
		state.settingsChanged = kind == ChangeEvent.WorkerModified;
		state.changed = state.modified = state.dataChanged = state.outputChanged = state.displayChanged = state.needsUpdate = output;
		state.worker = getSelectedWorker();
		if (kind != ChangeEvent.WorkerModified) state.batchPickRequested = false;
		broadcaster.notifyListeners(this, new EnsembleEvent(kind, data));
	}

	// A worker changed its parameters, or (SendMessageToOwner) asks its owner to run it in batch.
	public void onChange(Object source, Object argument)
	{
		state.lastWorker = source;
		state.batchPickRequested = "SendMessageToOwner".equals(argument);
		if (state.batchPickRequested)
		{
			if (!suspendEvents) broadcaster.notifyListeners(this, new EnsembleEvent(ChangeEvent.WorkerModified, source));
			return;
		}
		modified = true;
		fireEvent(ChangeEvent.WorkerModified, source);
	}
}
