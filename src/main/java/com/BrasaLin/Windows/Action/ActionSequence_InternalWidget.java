/*
 * Embeds an action-sequence progress view in a horizontal split pane and runs sequences on demand
 * through start(). start() chooses the sequence, creates a fresh ActionRunner and starts a 500 ms
 * timer. The sequence is the given list, or else the refraction or volume project's sequence,
 * depending on dataSource. Each tick does one of three things: it starts the runner, refreshes the
 * view through updateDisplay while the runner is alive, or handles the finish. On finish it stops
 * the timer, drops the runner and notifies the app-context listener, the sequence's own listeners
 * and the broadcaster. AppContext.actionRunning is true from the start tick until the finish tick
 * or the tick that finds no runner.
 */
package com.BrasaLin.Windows.Action;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.ActionRunner;
import com.BrasaLin.Action.TaskMonitor;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.project2.Project;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

public class ActionSequence_InternalWidget extends JSplitPane implements ActionListener
{

	/**
	 * Chooses which project start() asks for a sequence when none is passed, so it must be set
	 * before calling start().
	 */
	public static enum DataSource	{ Refraction, Volume };
	public DataSource dataSource = DataSource.Refraction;


	/**
	 * Polls on the Swing event thread, and runs only from start() until a tick sees the runner
	 * finished or missing.
	 */
	protected Timer timer = new Timer(500, this);	// 500 = 0.5 seconds (1000 = 1 second)
	/**
	 * start() resets this, and the first timer tick after it sets it while calling startSequence.
	 */
	protected boolean started = false;
	protected int tickCount = 0;

	/**
	 * Each start() replaces this, and it becomes null once the finished sequence is handled. A
	 * null runner makes the next tick stop the timer.
	 */
	protected ActionRunner thread;
	protected ScrollTable table = new ScrollTable();
	protected JProgressBar progressBar = new JProgressBar();
	protected JProgressBar subtaskProgressBar = new JProgressBar();
	protected JLabel currentActionLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel secondStatusLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel timeMemoryLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel estimatedTimeLabel = new JLabel("", SwingConstants.CENTER);
	protected JButton stopCurrentButton = new JButton("Stop current action");
	protected JButton stopAllButton = new JButton("Stop all actions");
	/**
	 * Set by start() so the next updateDisplay with a live runner installs the new runner's table
	 * model and column widths. It stays set through ticks where the runner is not yet alive,
	 * because that branch returns before clearing it.
	 */
	protected boolean modelResetPending = false;




	/******************************************************************************
	*	ActionSequence_InternalWidget()
	******************************************************************************/
	public ActionSequence_InternalWidget()
	{
		// The left side holds the progress panel; the right side holds the empty panel from
		// createBottomPanel.
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			JComponent topComponent;
			JComponent bottomComponent;

			topComponent = createProgressPanel();
			bottomComponent = createBottomPanel();
			
			setLeftComponent(topComponent);
			setRightComponent(bottomComponent);
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}





	/******************************************************************************
	*	createProgressPanel()
	******************************************************************************/
	protected JComponent createProgressPanel()
	{
		try
		{
			// The top half holds the table, labels, progress bars and stop buttons; the bottom
			// half is an empty panel.
			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			LinearLayoutWidget leftPanel = LinearLayoutWidget.create(3, null);
			
			leftPanel.addComponent(table, 10);
			// An empty model stands here until updateDisplay installs the runner's model.
			table.getTable().setModel(new DefaultTableModel());

            currentActionLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            currentActionLabel.setForeground(Color.blue);
            progressBar.setMinimum(0);
            // Both bars span 0..1000, so updateDisplay can show progress to a tenth of a percent
            // by scaling it by ten.
            progressBar.setMaximum(1000);
            progressBar.setStringPainted(true);			
            subtaskProgressBar.setMinimum(0);
            subtaskProgressBar.setMaximum(1000);
            subtaskProgressBar.setStringPainted(true);			
			
            //------------ leftPanel.add labels
            GridLayoutWidget labelWidget = leftPanel.addGrid(3, null, 0);
            int r = 0;
            labelWidget.addLabel("Current action:", r, 0, 3, 4);
            labelWidget.addCell(currentActionLabel, r, 1, 1.0, 10.0);		r++;
                   
            labelWidget.addLabel("Status:", r, 0, 3, 4);
            labelWidget.addCell(statusLabel, r, 1, 1.0, 10.0);		r++;

            // This row shows text slot 3 of the task monitor; the row above shows slot 2.
            labelWidget.addLabel("Status:", r, 0, 3, 4);
            labelWidget.addCell(secondStatusLabel, r, 1, 1.0, 10.0);		r++;

            labelWidget.addLabel("Time, memory:", r, 0, 3, 4);
            labelWidget.addCell(timeMemoryLabel, r, 1, 1.0, 10.0);		r++;

            labelWidget.addLabel("Estimated time left:", r, 0, 3, 4);
            labelWidget.addCell(estimatedTimeLabel, r, 1, 1.0, 10.0);		r++;
            
            labelWidget.addLabel("Progress:", r, 0, 3, 4);
            labelWidget.addCell(progressBar, r, 1, 1.0, 10.0);		r++;

            labelWidget.addLabel("Subtask Progress:", r, 0, 3, 4);
            labelWidget.addCell(subtaskProgressBar, r, 1, 1.0, 10.0);		r++;
            
            //------------ leftPanel.add stop buttons
            stopCurrentButton.addActionListener(this);
            stopAllButton.addActionListener(this);
            LinearLayoutWidget buttonPanel = leftPanel.addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);
            buttonPanel.addComponent(stopCurrentButton, 0);
            buttonPanel.addComponent(stopAllButton, 0);
            buttonPanel.addSpacing(10);
            
            LayoutHelper.applyLayout(leftPanel, -2, null, true);
            
			LinearLayoutWidget rightPanel = LinearLayoutWidget.create(3, null);
            splitPane.setTopComponent(leftPanel);
            splitPane.setBottomComponent(rightPanel);
            // A proportional divider location depends on the split pane already having a size, so
            // before layout it may have no effect.
            splitPane.setDividerLocation(0.5);
            
            return splitPane;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		
		// Reached only when building the panel threw; the exception is logged first.
		return null;
	}





	/******************************************************************************
	*	createBottomPanel()
	******************************************************************************/
	protected JComponent createBottomPanel()
	{
		try
		{
			return LinearLayoutWidget.create(3, null);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		
		return null;
	}






    //---------------------------------------- start()
	public void start(ActionList list)
	{
		try
		{

			//---------------------------------------- sequence not provided by parameter?
			ActionList sequence = null;
			// With no list, dataSource picks the refraction project's sequence or the volume
			// project's action manager.
			if (list == null)
			{
				if (dataSource == DataSource.Refraction)
					sequence = RefractionProject.getInstance().getActionSequence();
				if (dataSource == DataSource.Volume)
					sequence = Project.getInstance().getActionManager();
			}
			else
				sequence = list;

			
			//---------------------------------------- set up sequence
			started = false;
			modelResetPending = true;
			// A new runner per call gives each run its own table model and progress tracker, and
			// modelResetPending makes the view pick up that model.
			thread = new ActionRunner();
			thread.setSequence(sequence);

			//---------------------------------------- start timer
			timer.start();

		}
		catch (Exception e) { ErrorLogger.log(e); }
	}






	/***************************************************************************************************
	*	updateDisplay()
	***************************************************************************************************/
	protected void updateDisplay()
	{
		try
		{
			// A null runner counts as not alive; this is how the view resets after the finish tick
			// releases the runner.
			boolean bAlive = false;
			if (thread != null)
				bAlive = thread.isAlive();
			
			
			stopCurrentButton.setEnabled(bAlive);
			stopAllButton.setEnabled(bAlive);
			
			if (!bAlive)
			{
				// Not alive: clear the table, both bars and the status fields, and show Finished.
				table.getTable().setModel(new DefaultTableModel());
				
				progressBar.setValue(0);
				subtaskProgressBar.setValue(0);
				statusLabel.setText("");
				secondStatusLabel.setText("");
				timeMemoryLabel.setText("");
				currentActionLabel.setText(" Finished ");
				return;
			}
			
			
			
			TaskMonitor prog = thread.getProgressTracker();
			
			// Only on the first live update after start(): install the runner's model and turn off
			// auto-resize so the minimum widths hold. Then widen the description, message,
			// run-time and status columns.
			if (modelResetPending)
			{
				table.getTable().setModel(thread.getTableModel());
				table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				table.getTable().getColumnModel().getColumn(thread.descriptionColumn).setMinWidth(160);
				table.getTable().getColumnModel().getColumn(thread.messageColumn).setMinWidth(160);
				table.getTable().getColumnModel().getColumn(thread.runTimeColumn).setMinWidth(110);
				table.getTable().getColumnModel().getColumn(thread.statusColumn).setMinWidth(80);
			}
			
			// The monitor flags table changes; firing and then clearing the flag updates the rows
			// once per change instead of on every tick.
			if (prog.isTableChanged())
			{
				thread.getTableModel().fireTableDataChanged();

				prog.setTableChanged(false);
			}
			
			modelResetPending = false;


			// A label changes only when its slot has text, so an empty slot keeps the previous
			// message.
			if (prog.hasText(0)) currentActionLabel.setText(prog.getText(0));
			if (prog.hasText(2)) statusLabel.setText(prog.getText(2));
			if (prog.hasText(3)) secondStatusLabel.setText(prog.getText(3));
			timeMemoryLabel.setText(prog.getTimeMemoryText());

			estimatedTimeLabel.setText(prog.getTimeLeftText());

			if (prog.hasProgress())
			{
				// Progress is read as a percentage scaled to tenths. For example, 42.37 becomes
				// 423 and shows 42.3%. Values above 100 clamp to 1000 (100.0%) and negative values
				// to 0 (0.0%).
				int progVal = (int)(10.0 * prog.getProgress());
				progVal = Math.max(progVal, 0);
				progVal = Math.min(progVal, 1000);
				progressBar.setValue(progVal);

				double dprogVal = (double)progVal;
				dprogVal = dprogVal / 10.0;
				progressBar.setString(Double.toString(dprogVal) + "%");
			}
			
			if (prog.hasSubtaskProgress())
			{
				// The subtask bar uses the same scaling and clamping.
				int progVal = (int)(10.0 * prog.getSubtaskProgress());
				progVal = Math.max(progVal, 0);
				progVal = Math.min(progVal, 1000);
				subtaskProgressBar.setValue(progVal);

				double dprogVal = (double)progVal;
				dprogVal = dprogVal / 10.0;
				subtaskProgressBar.setString(Double.toString(dprogVal) + "%");
			}
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}



	/**
	 * Set on the first finish this widget handles and never cleared, so later finishes print the
	 * warning below.
	 */
	protected boolean threadFinishedCalled = false;
	/**
	 * Limits that warning to ten prints over the widget's life.
	 */
	protected int finishedWarnings = 0;
	/**
	 * Limits the finish message to ten prints over the widget's life.
	 */
	protected int finishedCount = 0;








    /******************************************************************************
    *	actionPerformed()
    ******************************************************************************/
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{


			//---------------------------------------- stopCurrentButton event?
			if (event.getSource() == stopCurrentButton)
			{
				// The stop buttons act on the current runner and do nothing once it has been
				// released.
				if (thread != null)
					thread.abortCurrent();
				return;
			}

			//---------------------------------------- stopAllButton event?
			if (event.getSource() == stopAllButton)
			{
				if (thread != null)
					thread.requestStop();
				return;
			}

			//---------------------------------------- m_timer event?
			if (event.getSource() != timer)
				return;
			




			//---------------------------------------- has thread been released?
			if (thread == null)
			{
				// A tick with no runner clears the running flag and stops polling.
				AppContext.actionRunning = false;
				timer.stop();
				return;
			}
			
			



			//---------------------------------------- if not already done, start thread
			if (thread != null && !started)
			{
				// First tick after start(): mark the sequence started and running, call
				// startSequence, then refresh.
				started = true;
				AppContext.actionRunning = true;

				//-------------- get thread going
				thread.startSequence();
				// This update may find the runner not yet alive; in that case it blanks the view
				// and leaves modelResetPending set for the next tick.
				updateDisplay();
				System.out.println("ActionSequence_InternalWidget: just started thread");
				return;
			}









			//---------------------------------------- thread still going?
			if (thread.isAlive())
			{

				// Reasserted on every live tick so the flag stays true while the sequence runs.
				AppContext.actionRunning = true;
				updateDisplay();
				return;
			}
				
				
			
			//---------------------------------------- m_thread.finished?
			if (thread.isFinished())
			{
				
				// A tick where the runner is neither alive nor finished changes nothing and waits
				// for the next tick.
				if (finishedCount < 10)
				{
					finishedCount++;
					System.out.println("m_timer event, m_thread.finished() called");
				}
				
				if (threadFinishedCalled && finishedWarnings < 10)
				{
					System.out.println("m_timer event, m_thread.finished() function, m_bThreadFinishedCalled alrady true???");
					finishedWarnings++;
				}
				
				threadFinishedCalled = true;
				//---------------------------------------- stop timer
				AppContext.actionRunning = false;
				timer.stop();

				//---------------------------------------- get sequence before releasing the thread
				ActionList list = thread.getSequence();
				thread = null;
				
				// With the runner now null, this resets the table, bars and labels to the finished
				// state.
				updateDisplay();

				
				

				//---------------------------------------- notify listener that the sequence finished
				if (AppContext.getInstance().getSequenceListener() != null)
					AppContext.getInstance().getSequenceListener().sequenceFinished();
				
				// After the app context's sequence listener, the list's own listeners are
				// notified. clearRunState is then called, and the broadcaster asks for all gathers
				// to reload.
				list.notifyListeners();
				list.clearRunState();

				
				System.out.println("ActionSequence_InternalWidget: Messenger.broadcastReloadAllGathers(null)");
				Broadcaster.broadcastReloadAllGathers((Object)null);
				
				return;
			}

			
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}









}
