/*
 * Runs an ActionList of actions one after another on its own thread and mirrors their progress in
 * a four-column table (description, status, message, run time) that the table model wraps.
 * setSequence fills one row per action in action order, and run later writes into those same rows
 * by action index, so the sequence must be set before startSequence. Before the first action,
 * prepareResults scans every action to decide whether a trace table and a temporary folder are
 * needed. Each action then gets a weak back-reference, the trace table and the shared TaskMonitor.
 * Stops and aborts work through flags that the loop and the actions poll.
 */
package com.BrasaLin.Action;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Data.EditableHeaderTableModel;

import java.lang.ref.WeakReference;

/*----------------------------------------------------------------------------
ActionRunner
----------------------------------------------------------------------------*/
public class ActionRunner
extends Thread {

	/*------------------------------------------------------------------------
	 * constructor
	 *------------------------------------------------------------------------
	 */
	public ActionRunner() throws Exception {
		
		// Field initializers have already run when this body starts, so tableData exists here. The
		// returned indexes are kept in the public column fields, which setSequence and run use for
		// every write.
		try {
			
			/*-----------------------------------------------------------------
			 Build up columns in the table model
			-----------------------------------------------------------------*/
			descriptionColumn = tableData.addColumn("Description", DataType.Text);
			statusColumn = tableData.addColumn("Status", DataType.Text);
			messageColumn = tableData.addColumn("Message", DataType.Text);
			runTimeColumn = tableData.addColumn("Run time", DataType.Text);
		}
		catch (Exception ex) {
			
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	/*------------------------------------------------------------------------
	 * sequence
	 *------------------------------------------------------------------------
	 */
	protected ActionList sequence = null;
	public ActionList getSequence() { return sequence; }
	public void setSequence(ActionList v) throws Exception {
		
		try {
			
			sequence = v;
			
			// Every call drops all rows, so the table matches the sequence passed last. A null
			// sequence fails at getActionCount after the field has already been replaced, and the
			// error is logged and rethrown.
			tableData.clear(true);
			
			for(int i = 0; i < sequence.getActionCount(); i++) {
				
				// Rows are added in action order, so row i describes action i. run relies on this
				// when it writes status, message and run time by iAction.
				int rowIndex = tableData.addRow();
				ActionBase action = sequence.getAction(i);
				tableData.setString(rowIndex, descriptionColumn, action.errorText);
				tableData.setString(rowIndex, statusColumn, action.status.name());
				// Message and run time start as a single space and are filled by run when the
				// action ends.
				tableData.setString(rowIndex, messageColumn, " ");
				tableData.setString(rowIndex, runTimeColumn, " ");
			}
			
			// The model is notified once, after all rows are written, rather than once per row.
			tableModel.fireTableDataChanged();
		}
		catch (Exception ex) {
			
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	/*------------------------------------------------------------------------
	 * tableData
	 *------------------------------------------------------------------------
	 */
	protected DataTable tableData = new MemoryDataTable();
	
	/*------------------------------------------------------------------------
	 * tableModel
	 *------------------------------------------------------------------------
	 */
	protected EditableHeaderTableModel tableModel = new EditableHeaderTableModel(tableData);
	public EditableHeaderTableModel getTableModel() { return tableModel; }
	
	/*------------------------------------------------------------------------
	 * columns
	 *------------------------------------------------------------------------
	 */
	public int descriptionColumn;
	public int statusColumn;
	public int messageColumn;
	public int runTimeColumn;

	/*------------------------------------------------------------------------
	 * trace table
	 *------------------------------------------------------------------------
	 */
	public TraceTable resultWriter;

	/*------------------------------------------------------------------------
	 * currentAction
	 *------------------------------------------------------------------------
	 */
	protected ActionBase currentAction = null;
	
	/*------------------------------------------------------------------------
	 * finished
	 *------------------------------------------------------------------------
	 */
	protected boolean finished = false;
	/**
	 * startSequence and run set this to false. Only the last line of run sets it to true, after
	 * cleanup, so a caller polling it sees true only once the temporary folder has been handled.
	 */
	public boolean isFinished() { return finished; }

	/*------------------------------------------------------------------------
	 * tempPath
	 *------------------------------------------------------------------------
	 */
	protected String tempPath = null;
	/**
	 * Stays null when no action in the sequence needs a trace table.
	 */
	public String getTempPath() { return tempPath; }
	
	/*------------------------------------------------------------------------
	 * abortCurrent()
	 *------------------------------------------------------------------------
	 */
	public void abortCurrent() {
		
		// Marks only the running action, and the loop in run goes on to the next one. An action
		// that polls aborted, as Action_ExportGLI does, ends early.
		try {
			
			if(currentAction != null) {
				
				currentAction.aborted = true;
			}
		}
		catch (Exception ex) {
			
			ErrorLogger.log(ex);
		}
	}
	
	/*------------------------------------------------------------------------
	 * stopRequested
	 *------------------------------------------------------------------------
	 */
	protected boolean stopRequested = false;
	/**
	 * The flag is checked only between actions, so the current action is also marked aborted to
	 * let it end early.
	 */
	public void requestStop() {
		
		try {
			
			stopRequested = true;
			
			if(currentAction != null) {
				
				currentAction.aborted = true;
			}
		}
		catch (Exception ex) {
			
			ErrorLogger.log(ex);
		}
	}
	
	/*------------------------------------------------------------------------
	 * createTempPath
	 *------------------------------------------------------------------------
	 */
	protected String createTempPath() {
		
		try {
			
			// The "TempPaths" setting gives the base folder under which candidate names are tried.
			String basePath = AppContext.getInstance().getSetting("TempPaths");
			
			int i;
			// Candidate names run from Temp1000 to Temp999999, and the first one with no existing
			// entry is returned. For example, when Temp1000 and Temp1001 exist, the result is the
			// base combined with Temp1002. The folder is only chosen here, not created.
			for (i = 1000; i < 1000000; i++) {
				
				String name = "Temp" + Integer.toString(i);
				
				if (! FileUtils.exists(basePath + "/" + name)) {
					
					return FileUtils.combine(basePath, name);
				}
			}
		}
		catch (Exception ex) {
			
			ErrorLogger.log(ex);
		}
		
		// "ERROR" is returned both when every candidate exists and when the setting lookup or file
		// check throws. Callers receive it as an ordinary path string.
		return "ERROR";
	}
	
	/*------------------------------------------------------------------------
	 * needsDatabaseUpdate
	 *------------------------------------------------------------------------
	 */
	public boolean needsDatabaseUpdate = false;
	
	/*------------------------------------------------------------------------
	 * startTime
	 *------------------------------------------------------------------------
	 */
	protected long startTime;
	
	/*------------------------------------------------------------------------
	 * prepareResults()
	 *------------------------------------------------------------------------
	 */
	public void prepareResults() {
		
		// Scans all actions before any of them run. A trace table is built if any action needs
		// it, logging is requested if any action is logged, and a database update if any
		// action is paused.
		try {
			
			/*----------------------------------------------------------------
			 scan the actions in the sequence
			----------------------------------------------------------------*/
			boolean noTraceTableNeeded = true;
			// loggingEnabled starts false and is ORed across actions, while noTraceTableNeeded
			// starts true and is ANDed, so a single action needing the trace table is enough.
			// needsDatabaseUpdate is a field that is only ORed here, never reset.
			boolean loggingEnabled = false;
			
			for (int iAction = 0; iAction < sequence.getActionCount(); iAction++) {
				
				// The scan reuses currentAction, which is left pointing at the last action until
				// run reassigns it.
				currentAction = sequence.getAction(iAction);
				
				/*------------------------------------------------------------
				 does any action need the trace table?
				------------------------------------------------------------*/
				noTraceTableNeeded = noTraceTableNeeded && ! currentAction.needsTraceTable;
				
				/*------------------------------------------------------------
				 will any actions be logged?
				------------------------------------------------------------*/
				loggingEnabled = loggingEnabled || currentAction.logged;
				
				/*------------------------------------------------------------
				 is any action going to modify the data table?
				------------------------------------------------------------*/
				needsDatabaseUpdate = needsDatabaseUpdate || currentAction.paused;
			}
			
			/*----------------------------------------------------------------
			 set up the trace table, if one will be needed
			----------------------------------------------------------------*/
			if (noTraceTableNeeded) {
				
				// With no action needing it, resultWriter and tempPath stay null and run skips the
				// database update.
				return;
			}
			
			// The trace table reports through the same TaskMonitor that run resets for each
			// action.
			resultWriter = new TraceTable();
			resultWriter.monitor = progressTracker;
				
			tempPath = createTempPath();
			
			resultWriter.buildTraceTable(tempPath, loggingEnabled);
		}
		catch (Exception ex) {
			
			ErrorLogger.log(ex);
			// On any failure resultWriter is cleared, so actions get a null trace table and run
			// skips the commit. tempPath may already be set and is still deleted in cleanup.
			resultWriter = null;
		}
	}
	
	/*------------------------------------------------------------------------
	 * run()
	 *------------------------------------------------------------------------
	 */
	@Override
	public void run() {
		
		try {
			
			/*----------------------------------------------------------------
			 start everything
			----------------------------------------------------------------*/
			finished = false;
			
			// Runs on this thread before any action and logs its own errors without stopping the
			// run.
			prepareResults();
			
			/*----------------------------------------------------------------
			 execute each action
			----------------------------------------------------------------*/
			for (int iAction = 0; iAction < sequence.getActionCount() && ! stopRequested; iAction++) {
				
				// stopRequested is tested only at the top of each pass, so a stop takes effect
				// after the current action returns.
				currentAction = sequence.getAction(iAction);
				// The parent is held through a weak reference and is cleared again once the action
				// has finished.
				currentAction.parent = new WeakReference<ActionRunner>(this);
				// Every action receives the same resultWriter, which is null when prepareResults
				// built none.
				currentAction.traceTable = resultWriter;
				
				/*------------------------------------------------------------
				 Set the action's initial status
				------------------------------------------------------------*/
				currentAction.status = ActionStatus.Running;
				
				/*------------------------------------------------------------
				 Reset the progress display
				------------------------------------------------------------*/
				progressTracker.setProgress(0.0);
				progressTracker.resetStepTime();
				// The title shows the action's errorText, the same text setSequence put in its
				// description row.
				progressTracker.setSlot(TaskMonitor.SLOT_TITLE, currentAction.errorText);
				progressTracker.setSlot(TaskMonitor.SLOT_MESSAGE, "");
				progressTracker.setSlot(TaskMonitor.SLOT_DETAIL, "");
				progressTracker.setSlot(TaskMonitor.SLOT_ERROR, "");
				
				/*------------------------------------------------------------
				 save the status to the table
				------------------------------------------------------------*/
				tableData.setString(iAction, statusColumn, currentAction.status.name());
				// The model is not notified here; the change is only flagged on the progress
				// tracker.
				progressTracker.setTableChanged(true);
				
				/*------------------------------------------------------------
				 Prepare to track progress
				------------------------------------------------------------*/
				progressTracker.setStopped(true);
				
				/*------------------------------------------------------------
				 run the action
				------------------------------------------------------------*/
				long startTime = System.currentTimeMillis();
				// Timing uses a local startTime that shadows the field set by startSequence.
				// executeCurrent catches everything, so a time is recorded even for a failing
				// action.
				executeCurrent();
				
				/*------------------------------------------------------------
				 record the elapsed time
				------------------------------------------------------------*/
				int runTime = (int) (System.currentTimeMillis() - startTime) / 1000;
				String s = NumberFormatter.formatSeconds(runTime);
				tableData.setString(iAction, runTimeColumn, s);
				System.out.println("Action_Thread " + currentAction.errorText + " run time: " + s );
				
				/*----------------------------------------------------------------
				 Action complete, set the action's status from the action
				----------------------------------------------------------------*/
				if (currentAction.failed) {
					// Action_ExportGLI sets failed together with name, which holds the exception
					// message shown in the message column.
					currentAction.status = ActionStatus.Failed;
					tableData.setString(iAction, messageColumn, currentAction.name);
				}
				else {
					currentAction.status = ActionStatus.Finished;
					// On success the message column shows the action's description.
					tableData.setString(iAction, messageColumn, currentAction.description);
				}
				
				/*------------------------------------------------------------
				 save the status to the table
				------------------------------------------------------------*/
				tableData.setString(iAction, statusColumn, currentAction.status.name());
				progressTracker.setTableChanged(true);
				
				/*------------------------------------------------------------
				 clear the parent
				------------------------------------------------------------*/
				currentAction.parent = null;
			}
			
			// Results are committed only when a trace table was built. needsDatabaseUpdate is true
			// if any action in the sequence was marked paused.
			if(resultWriter != null) {
				
				progressTracker.setSlot(TaskMonitor.SLOT_MESSAGE, "Update database tables");
				resultWriter.commitSettings(needsDatabaseUpdate);
			}
			
			currentAction = null;
		}
		catch (Exception ex) {
			
			// An exception here skips the remaining actions and the commit, but the cleanup below
			// still runs.
			ErrorLogger.log(ex);
		}

		// The progress display is reset and the temporary folder deleted whether the loop
		// completed, was stopped or threw.
		try {
			
			progressTracker.setProgress(0.0);
			progressTracker.setSlot(TaskMonitor.SLOT_TITLE, "");
			progressTracker.setSlot(TaskMonitor.SLOT_MESSAGE, "");
			progressTracker.setSlot(TaskMonitor.SLOT_DETAIL, "");
			progressTracker.setSlot(TaskMonitor.SLOT_ERROR, "");
			

			/*-----------------------------------------------------------------
			 cleanup
			-----------------------------------------------------------------*/
			FileUtils.deleteDirectory(tempPath);
		}
		catch (Exception ex) {
			
			ErrorLogger.log(ex);
		}
		
		// Reached after both try blocks, since each catches every Exception.
		finished = true;
	}
	
	/*------------------------------------------------------------------------
	 * startSequence()
	 *------------------------------------------------------------------------
	 */
	public void startSequence() throws Exception {
		
		try {
			
			// A Java Thread can be started only once. After run has ended, isAlive is false and
			// start throws IllegalThreadStateException, which is logged and rethrown, so each run
			// needs a new ActionRunner.
			if(this.isAlive()) throw new Exception("Thread already running");
			if(sequence == null) throw new Exception("m_sequence == null");
			
			// The flags are reset before start, so a poll of isFinished right after this call does
			// not see a value left from construction or an earlier request.
			finished = false;
			stopRequested = false;
			currentAction = null;
			// Records when the sequence was started. Per-action run times use a separate local in
			// run.
			startTime = System.currentTimeMillis();

			start();
		}
		catch (Exception ex) {
			
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	/*------------------------------------------------------------------------
	 * executeCurrent()
	 *------------------------------------------------------------------------
	 */
	protected void executeCurrent() {
		
	try {
			
			// The boolean result of run2 is not used. Status comes from the failed flag after
			// the call.
			currentAction.run2(progressTracker);
		}
		catch (Exception ex) {
			
			ErrorLogger.log(ex);
			// Any exception from run2 marks the action failed, so run shows Failed and puts the
			// action's name in the message column.
			currentAction.failed = true;
		}
	}
	
	/*------------------------------------------------------------------------
	 * progressTracker
	 *------------------------------------------------------------------------
	 */
	protected TaskMonitor progressTracker = new TaskMonitor();
	/**
	 * This single TaskMonitor is shared by prepareResults, run and the run2 of every action.
	 */
	public TaskMonitor getProgressTracker() { return progressTracker; }
	
}
