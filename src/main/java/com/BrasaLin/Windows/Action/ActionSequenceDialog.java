/*
 * Runs an action sequence in a modal dialog and polls it once a second with a Swing timer. Both
 * constructors build the same layout: an ActionSequence_Widget bound to a new ActionRunner, and a
 * disabled Close button. Each then picks the sequence, starts the timer and shows the dialog. The
 * ticks follow a fixed order. The first tick is skipped and the second starts the runner. Later
 * ticks refresh the widget while the runner is alive. The tick that finds it finished refreshes
 * once more, stops the timer and disposes the dialog.
 */
package com.BrasaLin.Windows.Action;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.ActionRunner;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.Timer;

public class ActionSequenceDialog extends JDialog implements ActionListener
{


	/**
	 * Ticks are delivered on the Swing event thread, so every poll in actionPerformed runs there.
	 * The first tick comes after one second and the second after about two.
	 */
	protected Timer timer = new Timer(1000, this);	// 1000 = 1 second
	/**
	 * Set on the tick that calls startSequence, so the sequence is started at most once per
	 * dialog.
	 */
	protected boolean started = false;
	/**
	 * Counts timer ticks; only the first is skipped, so work begins on the second tick.
	 */
	protected int tickCount = 0;

	protected ActionSequence_Widget widget;
	protected ActionRunner thread;
	protected JButton closeButton = new JButton("Close");

	
	
    /******************************************************************************
    *	ActionSequenceDialog()
    ******************************************************************************/
	public ActionSequenceDialog(ActionList sequence)
	{
		
		try
		{
			getContentPane().setLayout(new BorderLayout());
		
			// The runner must exist before the widget, because the widget's constructor reads the
			// runner's table model and column indexes.
			thread = new ActionRunner();
			
			widget = new ActionSequence_Widget(thread);
			getContentPane().add(widget, BorderLayout.CENTER);
			
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			buttonPanel.addSpacing(10);
			buttonPanel.addComponent(closeButton, 0);
			buttonPanel.addSpacing(10);
			// Close stays disabled until the timer sees the runner finished.
			closeButton.setEnabled(false);
			closeButton.addActionListener(this);

			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			
			
			
			//---------------------------------------- use the project's sequence if none given
			ActionList mySequence = sequence;
			// A null argument falls back to the project's current action sequence.
			if (mySequence == null)
			{
				mySequence = RefractionProject.getInstance().getActionSequence();
			}
			
			thread.setSequence(mySequence);
			
			
			//---------------------------------------- start timer
			timer.start();
	
			// Height grows 14 pixels per action; for example, 10 actions give a 700 x 590 dialog.
			setSize(700, 450 + (14 * mySequence.getActionCount()));
			setLocationRelativeTo(null);
			setTitle("Project: " + RefractionProject.getInstance().getProjectName());
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// Because the dialog is application-modal, setVisible(true) blocks this constructor
			// until the dialog is disposed, while timer ticks keep arriving. That is why the timer
			// is started before this point.
			setModalityType(ModalityType.APPLICATION_MODAL);
			setVisible(true);
			requestFocus();
		}
		catch (Exception e) { ErrorLogger.log(e); }
	
    }






	/************************************************************************************
	*	ActionSequenceDialog()
	************************************************************************************/
	public ActionSequenceDialog(ActionList sequence, String projectName)
	{
		
		// Same setup as the one-argument constructor, except that the title uses the given project
		// name instead of asking the project for it.
		try
		{
			getContentPane().setLayout(new BorderLayout());
			thread = new ActionRunner();
			widget = new ActionSequence_Widget(thread);
			getContentPane().add(widget, BorderLayout.CENTER);
			LinearLayoutWidget buttonPanel =
					new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			buttonPanel.addSpacing(10);
			buttonPanel.addComponent(closeButton, 0);
			buttonPanel.addSpacing(10);
			closeButton.setEnabled(false);
			closeButton.addActionListener(this);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			//---------------------------------------- use the project's sequence if none given
			ActionList mySequence = sequence;
			if (mySequence == null)
			{
				mySequence = RefractionProject.getInstance().getActionSequence();
			}
			thread.setSequence(mySequence);
			//---------------------------------------- start timer
			timer.start();
			setSize(700, 450 + (14 * mySequence.getActionCount()));
			setLocationRelativeTo(null);
			setTitle("Project: " + projectName);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setModalityType(ModalityType.APPLICATION_MODAL);
			setVisible(true);
			requestFocus();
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
			if (event.getSource() == timer)
			{
				tickCount++;
				// Tick 1 returns at once; tick 2 reaches the start branch below.
				if (tickCount <= 1)
					return;
				
				if (!started)
				{
					System.out.println(" ==> Timer m_bStartedThread");
					started = true;
					thread.startSequence();
					return;
				}

				// While the runner is alive, each tick only refreshes the widget.
				if (thread.isAlive())
				{
					widget.refresh();
					return;
				}


				// A tick where the runner is neither alive nor finished falls through to the
				// close-button check, which returns because the source is the timer.
				if (thread.isFinished())
				{
					System.out.println(" ==> Timer thread.finished()");
					widget.refresh();


					//---------------------------------------- stop timer
					timer.stop();
					closeButton.setEnabled(true);
					dispose();

					return;
				}
			}
				

			// Only a Close click gets past this check and disposes the dialog.
			if (event.getSource() != closeButton)
				return;
			dispose();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	
	
	
	
	
	
	
	
	

}
