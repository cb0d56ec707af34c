package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Panel that has a set of radio buttons
 *
 */
public class RadioPanel extends LinearLayoutWidget implements ActionListener
{
	/**
	 * Fires with this panel as the source and a null value whenever any button is clicked.
	 */
	protected ActionBroadcaster changeBroadcaster = new ActionBroadcaster();
	protected ArrayList<JRadioButton> buttons = new ArrayList<JRadioButton>();
	protected ButtonGroup group = new ButtonGroup();

	/**
	 * Change broadcaster. Gets calls when any of the radio buttons are clicked
	 * @return Broadcaster that you can add listeners to
	 */
	public ActionBroadcaster getBroadcaster()
	{
		return changeBroadcaster;
	}
	
	/**
	 * Create
	 * @param alignment Alignment of the buttons
	 * @param border The panel border title
	 * @param list List of strings to use as the button labels
	 */
	public RadioPanel(LinearLayoutWidget.Orientation alignment,String border,String...list)
	{
		super(alignment,0,border);
		try
		{
			for (String s:list)
			{
				JRadioButton r = new JRadioButton(s);
				addComponent(r, 0);
				r.addActionListener(this);
				// The group keeps the selection exclusive: selecting one button clears the others.
				group.add(r);
				this.buttons.add(r);
			}
			// The first button starts selected, so getSelectedIndex has a real answer before any
			// click. An empty label list makes this throw, and the exception is only logged.
			buttons.get(0).setSelected(true);
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Use this to select one of the radio buttons manually
	 * @param index The index of the button you want selected.
	 * If the index is out of range nothing is selected
	 */
	public void setSelectedIndex(int index)
	{
		try
		{
			// An out of range index throws inside get and is only logged, so the current selection
			// stays as it was. A programmatic setSelected fires no action event, so broadcaster
			// listeners are not told.
			buttons.get(index).setSelected(true);
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Call this to retrieve the index of the currently selected button.
	 * @return The index number of the selected button. First button is index 0.
	 * If none is selected zero is returned.
	 */
	public int getSelectedIndex()
	{
		try
		{
			for (int i=0;i<buttons.size();i++)
				if (buttons.get(i).isSelected()) return i;
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
		// Zero is also returned on error, so a result of 0 does not prove that the first button is
		// selected.
		return 0;
	}

	/**
	 * Invoked when an action occurs.
	 * We fire our own change event when a button is clicked
	 * @param e Reference to the action event
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			changeBroadcaster.notifyListeners(this,null);
		}
		catch (Exception e1)
		{
			ErrorLogger.logException(e1);
		}
	}
}
