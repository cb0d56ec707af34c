package com.BrasaLin.Action;

/***
 * processing state of an action
 ***/
public enum ActionStatus
{
	/**
	 * The starting status of every new ActionBase.
	 */
	Pending,

    Running,
    
	Finished,
	
    Failed
	

}
