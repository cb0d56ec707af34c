package com.BrasaLin.Action;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/***
 * ordered collection of actions, with listeners that are told of changes
 ***/
public class ActionList
{
	/**
	 * Actions keep their insertion order. addAction ignores null.
	 */
	protected ArrayList<ActionBase> actions = new ArrayList<ActionBase>();

	
    public void clearActions()
	{
    	try
    	{
    		actions.clear();
    	}
    	catch(Exception ex)
    	{
    		com.PecosCore.util.ErrorLogger.log(ex);
    	}
	}

	public void addAction(ActionBase a)
	{
		try
		{
			if (a != null)
			{
				actions.add(a);
			}
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
		}
	}

	
    public int getActionCount()
	{
		return actions.size();
	}
	
	/**
	 * An index out of range is logged and gives null instead of throwing.
	 */
	public ActionBase getAction(int index)
	{
		try 
		{
			return actions.get(index);
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
			return null;
		}
	}

	
	protected ArrayList<WeakReference<ChangeListener2>> listeners = new ArrayList<WeakReference<ChangeListener2>>();
	
	public void addListener(ChangeListener2 l)
	{
		try
		{
			if( l == null)
				return;

			// Held weakly so registering does not keep a listener alive. Collected entries stay in
			// the list and are skipped when notifying.
			listeners.add(new WeakReference(l));
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
		}
	}
	
	
    public void clearListeners()
	{
		try
		{
			listeners.clear();
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
		}
	}
	
	
    /***
	 * notify all zero or more interested listeners that something within the
	 * list has changed. The list itself is passed to "onChanged".
	 ***/
    public void notifyListeners()
	{
		try
		{
			// An exception from one listener is logged and ends notification of the remaining
			// ones.
			for(WeakReference<ChangeListener2> p : listeners)
			{
				ChangeListener2 c = p.get();
				if(c != null)
				{
					c.onChanged(this);
				}
			}		
		}
		catch(Exception ex)
		{
			com.PecosCore.util.ErrorLogger.log(ex);
		}
	}	

    /***
	 * simple utility: returns true IFF at least one action has its
	 * _finished_ flag set; false for an empty list.
	 ***/
    
    public boolean anyFinished()
    {
    	try
    	{
	    	for(ActionBase a : actions)
	    	{
	    		if(a.finished)
	    			return true;
	    	}    	
	    	return false;
    	}
    	catch(Exception ex)
    	{
			com.PecosCore.util.ErrorLogger.log(ex);
    		return false;
    	}
    }
    
	
	
    /***
	 * clears the _finished_ flag of every action, so the list can run again.
	 ***/
    public void clearRunState()
    {
    	try
    	{
	    	for(ActionBase a : actions)
	    		a.finished = false;
    	}
    	catch(Exception ex)
    	{
			com.PecosCore.util.ErrorLogger.log(ex);
    	}
    }
    
	
	
    public interface ChangeListener2
	{
		void onChanged(ActionList list);
	}

}
