package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Application status bar pane
 *
 */
public class StatusPane extends LinearLayoutWidget implements ActionListener
{
	/**
	 * Fires every 120000 ms, which is two minutes, on the Swing event thread.
	 */
	protected Timer timer = new Timer(120000,this);
	protected ArrayList<JLabel> labels = new ArrayList<JLabel>();

	/**
	 * Create the status pane
	 * @param numberOfLabels The number of labels we want in the pane
	 */
	public StatusPane(int numberOfLabels)
	{
		super(LinearLayoutWidget.Orientation.Horizontal,0,null);
		try
		{
			// A zero or negative count creates no labels.
			for (int i=0;i<numberOfLabels;i++)
			{
				JLabel l = new JLabel();
				l.setBorder(BorderFactory.createRaisedBevelBorder());
				addComponent(l,8);
				labels.add(l);
			}
			timer.start();
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Receives memory status calls from the timer
	 * @param e Reference to the action that caused the call
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == timer)
			{
				long t1 = System.currentTimeMillis();
				// Forces a collection first, so the free figure read below excludes garbage the
				// collector can reclaim.
				System.gc();
				long t2 = System.currentTimeMillis();

				// Display the available memory
				long freeMb = Runtime.getRuntime().freeMemory()/1000000;
				String s = String.format("Free memory: %d MB",freeMb);
				// Only the first label is written, so at least one label must exist.
				labels.get(0).setText(s);
				if (freeMb < 50)
					labels.get(0).setForeground(Color.red);
				else
					labels.get(0).setForeground(Color.blue);
			}
		}
		catch (Exception e1)
		{
			ErrorLogger.logException(e1);
		}
	}
}
