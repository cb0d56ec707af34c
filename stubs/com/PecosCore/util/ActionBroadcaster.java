// Stand-in for the PecosCore library's ActionBroadcaster (a list of change listeners), written from its callers in this program.
package com.PecosCore.util;

import java.util.ArrayList;

public class ActionBroadcaster
{
	public interface ChangeListener2
	{
		void onChange(Object source, Object argument);
	}

	protected ArrayList<ChangeListener2> listeners = new ArrayList<ChangeListener2>();

	public void addListener(ChangeListener2 listener)
	{
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(ChangeListener2 listener)
	{
		listeners.remove(listener);
	}

	public void notifyListeners(Object source, Object argument)
	{
		for (ChangeListener2 listener : new ArrayList<ChangeListener2>(listeners))
		{
			try { listener.onChange(source, argument); } catch (Exception e) { ErrorLogger.log(e); }
		}
	}
}
