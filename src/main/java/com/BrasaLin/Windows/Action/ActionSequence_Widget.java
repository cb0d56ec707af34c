/*
 * Vertical panel showing the state of one ActionRunner passed in at construction. It shows the
 * runner's table, the current-action and status text, time and memory, estimated time left and
 * overall progress. Two buttons call abortCurrent or requestStop on the runner. The panel runs no
 * timer of its own; an owner calls refresh() repeatedly, as ActionSequenceDialog does each second.
 * refresh() updates the fields while the runner is alive, and resets them to a Finished state on
 * the first call that finds it finished.
 */
package com.BrasaLin.Windows.Action;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Action.ActionRunner;
import com.BrasaLin.Action.TaskMonitor;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class ActionSequence_Widget extends LinearLayoutWidget implements ActionListener
{


	protected ScrollTable table = new ScrollTable();
	protected JProgressBar progressBar = new JProgressBar();
	protected JLabel currentActionLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel secondStatusLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel timeMemoryLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel estimatedTimeLabel = new JLabel("", SwingConstants.CENTER);
	protected JButton stopCurrentButton = new JButton("Stop current action");
	protected JButton stopAllButton = new JButton("Stop all actions");
	/**
	 * Guards the finished branch of refresh(), so its reset and final table update run only once.
	 */
	protected boolean threadFinished = false;
	
	/**
	 * Shared with the owner, which starts the runner; this widget reads its state and sends it
	 * stop requests.
	 */
	protected ActionRunner thread;










    /******************************************************************************
    *	ActionSequence_Widget()
    ******************************************************************************/
	public ActionSequence_Widget(ActionRunner thread)
	{
		super(LinearLayoutWidget.Orientation.Vertical, 3, null);
		try
		{
			this.thread = thread;
			
            addComponent(table, 10);
            // The runner's model is installed once here; these minimum widths are larger than
            // those in ActionSequence_InternalWidget.
            table.getTable().setModel(thread.getTableModel());
            // Auto-resize is off so the minimum widths below are kept instead of the columns being
            // squeezed to fit.
            table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            table.getTable().getColumnModel().getColumn(thread.descriptionColumn).setMinWidth(180);
            table.getTable().getColumnModel().getColumn(thread.messageColumn).setMinWidth(180);
            table.getTable().getColumnModel().getColumn(thread.runTimeColumn).setMinWidth(130);
            table.getTable().getColumnModel().getColumn(thread.statusColumn).setMinWidth(80);

            currentActionLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            currentActionLabel.setForeground(Color.blue);

            progressBar.setMinimum(0);
            // The 0..1000 range lets refresh() show progress to a tenth of a percent.
            progressBar.setMaximum(1000);
            progressBar.setStringPainted(true);
            
            //------------ add labels
            GridLayoutWidget labelWidget = addGrid(3, null, 0);
            int r = 0;
            labelWidget.addLabel("Current action:", r, 0, 3, 4);
            labelWidget.addCell(currentActionLabel, r, 1, 1.0, 10.0);		r++;
                   
            labelWidget.addLabel("Status:", r, 0, 3, 4);
            labelWidget.addCell(statusLabel, r, 1, 1.0, 10.0);		r++;

            // This row shows text slot 3; the row above shows slot 2.
            labelWidget.addLabel("Status:", r, 0, 3, 4);
            labelWidget.addCell(secondStatusLabel, r, 1, 1.0, 10.0);		r++;

            labelWidget.addLabel("Time, memory:", r, 0, 3, 4);
            labelWidget.addCell(timeMemoryLabel, r, 1, 1.0, 10.0);		r++;

            labelWidget.addLabel("Estimated time left:", r, 0, 3, 4);
            labelWidget.addCell(estimatedTimeLabel, r, 1, 1.0, 10.0);		r++;
            
            labelWidget.addLabel("Progress:", r, 0, 3, 4);
            labelWidget.addCell(progressBar, r, 1, 1.0, 10.0);		r++;
            
            LayoutHelper.applyLayout(labelWidget, 2, null, true);
            
            
            
            //------------ add stop buttons
            stopCurrentButton.addActionListener(this);
            stopAllButton.addActionListener(this);
            LinearLayoutWidget buttonPanel = addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);
            buttonPanel.addComponent(stopCurrentButton, 0);
            buttonPanel.addComponent(stopAllButton, 0);
            buttonPanel.addSpacing(10);
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	









    /******************************************************************************
    *	actionPerformed()
    ******************************************************************************/
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == stopCurrentButton)
			{
				// refresh() enables these buttons only while the runner is alive.
				thread.abortCurrent();
				return;
			}
			
			if (event.getSource() != stopAllButton)
				return;
			
			thread.requestStop();
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	
	
	
	
	
	
	

	
	
	/******************************************************************************
	*	refresh()
	******************************************************************************/
	public void refresh()
	{
		try
		{
			TaskMonitor prog = thread.getProgressTracker();
			stopCurrentButton.setEnabled(thread.isAlive());
			stopAllButton.setEnabled(thread.isAlive());

			// Table changes are pushed to the view whether or not the runner is alive, and
			// clearing the flag makes each change fire once.
			if (prog.isTableChanged())
			{
				thread.getTableModel().fireTableDataChanged();

				prog.setTableChanged(false);
			}
			
			if (thread.isAlive())
			{
				// Only a slot with text overwrites its label; otherwise the last text stays.
				if (prog.hasText(0)) currentActionLabel.setText(prog.getText(0));
				if (prog.hasText(2)) statusLabel.setText(prog.getText(2));
				if (prog.hasText(3)) secondStatusLabel.setText(prog.getText(3));
				timeMemoryLabel.setText(prog.getTimeMemoryText());

				estimatedTimeLabel.setText(prog.getTimeLeftText());

				if (prog.hasProgress())
				{
					// Example: progress 57.09 becomes 570 and shows 57.0%. A value of 120 clamps
					// to 1000 (100.0%), and -3 clamps to 0 (0.0%).
					int progVal = (int)(10.0 * prog.getProgress());
					progVal = Math.max(progVal, 0);
					progVal = Math.min(progVal, 1000);
					progressBar.setValue(progVal);

					double dprogVal = (double)progVal;
					dprogVal = dprogVal / 10.0;
					progressBar.setString(Double.toString(dprogVal) + "%");
				}
				// Returning here skips the finished check while the runner is alive.
				return;
			}


			if (thread.isFinished())
			{
				// First finished call only: log the runner's state, zero the bar, clear the text
				// fields, show Finished and fire one last table update so the final row states are
				// shown.
				if (!threadFinished)
				{
					threadFinished = true;
					
					Thread.State state = thread.getState();
					System.out.println("m_thread.finishedRunning(), state = " + state.name());
					progressBar.setValue(0);
					statusLabel.setText("");
					secondStatusLabel.setText("");
					timeMemoryLabel.setText("");
					currentActionLabel.setText(" Finished ");
					
					thread.getTableModel().fireTableDataChanged();

					
				}
			}


		}
		catch (Exception e) { ErrorLogger.log(e); }
	}








}
