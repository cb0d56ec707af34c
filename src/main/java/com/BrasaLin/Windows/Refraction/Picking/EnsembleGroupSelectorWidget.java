package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Seismic.EnsembleCollection;
import com.PecosCore.ensemble.EnsembleUtil;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A utility class used for selecting from a list of ensemble groups.
 * 
 */

public class EnsembleGroupSelectorWidget extends LinearLayoutWidget implements ListSelectionListener 
{
	protected JLabel titleLabel = new JLabel("lbl",SwingConstants.CENTER);
	protected JList<String> groupList = new JList<String>();
	/**
	 * Starts true, so list selection events are ignored until setGroups or selectIndex first
	 * clears it.
	 */
	protected boolean suppressEvents = true;

	protected ActionBroadcaster changeNotifier = new ActionBroadcaster();
	public ActionBroadcaster getChangeNotifier() { return changeNotifier; }

	protected EnsembleCollection groups;
	
	public EnsembleGroupSelectorWidget() {
		
		super(LinearLayoutWidget.Orientation.Vertical, 3, "Groups");
		try 
		{
			this.addComponent(this.titleLabel, 0);
			this.addComponent(new JScrollPane(this.groupList), 100);
			this.groupList.addListSelectionListener(this);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}

	}

	/**
	 * Selects the ensemble at the specified position in the list.
	 * 
	 * @param index The index of the ensemble group to select.
	 */
	public void selectIndex(int index)
	{
		try {
			if(index < 0) return;
			if(index >= this.groupList.getModel().getSize()) return;
			// Suppresses the list's own valueChanged, so a programmatic selection broadcasts
			// nothing.
			this.suppressEvents = true;
			this.groupList.setSelectedIndex(index);
			this.suppressEvents = false;
		}
		catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Selects the ensemble at the specified position in the list and sends a selection event.
	 * 
	 * @param index
	 */
	public void selectIndexAndNotify(int index)
	{
		try
		{
			if(index < 0) return;
			if(index >= this.groupList.getModel().getSize()) return;
			this.suppressEvents = true;
			this.groupList.setSelectedIndex(index);
			this.suppressEvents = false;
			// Exactly one broadcast goes out, sent after the selection is complete.
			this.changeNotifier.notifyListeners(this, null);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Returns the index of the currently selected ensemble group.
	 * 
	 * @return The index selected by the user.
	 */
	public int getSelectedIndex()
	{
		try {
			// Returns 0 for an empty list. A non-empty list with no selection returns -1 from
			// JList.
			if(this.groupList.getModel().getSize() < 1) return 0;
			return this.groupList.getSelectedIndex();
		}
		catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		return 0;
	}
	
	/**
	 * Handles change notification events.
	 * 
	 * @param e Contains information about the change.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try 
		{
			if(this.suppressEvents) return;
			if(e.getValueIsAdjusting()) return;
			this.changeNotifier.notifyListeners(this, null);
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Selects the ensemble group containing the given header value.
	 * 
	 * @param value A header value whose group will be selected.
	 */
	public void selectGroupByHeaderValue(int value) {
		
		try 
		{
			// The first group whose values contain the header value wins. If none match, the
			// selection is unchanged and nothing is broadcast.
			for (int i = 0; i < this.groups.entries.size(); i++)
			{
				if(EnsembleUtil.containsHeaderValue(this.groups.entries.get(i).values, value))
				{
					this.selectIndex(i);
					this.changeNotifier.notifyListeners(this, null);
					break;
				}
			}
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Selects the ensemble group containing the given trace count.
	 * 
	 * @param count
	 */
	public void selectGroupByTraceCount(int count)
	{
		try 
		{
			// The first matching group wins. If none match, nothing changes.
			for (int i = 0; i < this.groups.entries.size(); i++)
			{
				if(EnsembleUtil.containsTraceCount(this.groups.entries.get(i).values, count))
				{
					this.selectIndex(i);
					this.changeNotifier.notifyListeners(this, null);
					break;
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Changes the current list of ensemble groups.
	 * @param groups The new set of ensemble groups.
	 * @param keepSelection If possible, keep the previously selected group.
	 */
	public void setGroups(EnsembleCollection groups, boolean keepSelection) {

		try 
		{
			this.groups = groups;
			this.suppressEvents = true;
			// A negative sentinel means no previous selection is restored.
			int selectedIndex = -9999;
			// The old index is read before setModel, because JList.setModel clears the selection.
			if(keepSelection && this.groupList.getModel().getSize() >= 1)
				selectedIndex = this.groupList.getSelectedIndex();
				
			this.titleLabel.setText(groups.title);
			DefaultListModel<String> m = new DefaultListModel<String>();
			for (int i = 0; i < this.groups.entries.size(); i++) { m.addElement(this.groups.getLabel(i)); }
			this.groupList.setModel(m);
			
			// The selection is kept by position, not by label. For example, index 5 is restored
			// only if the new list has at least 6 entries; otherwise nothing is selected.
			if(selectedIndex >= 0 && selectedIndex < this.groupList.getModel().getSize()) 
				this.groupList.setSelectedIndex(selectedIndex);
			
			// Cleared only after the model swap, so replacing the list does not broadcast a
			// selection change.
			this.suppressEvents = false;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
}
