package com.BrasaLin.Action;

import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Windows.Shared.ProgressWindow;

/***
 * an action that does its work in execute, given the progress window it runs under (null when
 * run without one). The settings tell how it wants to be run.
 ***/
public abstract class BaseAction extends ActionBase
{
	public String title = "";
	public boolean showProgress = false;
	public boolean modal = true;
	public int dialogWidth = 400;
	public boolean requiresProject = false;
	public boolean undoable = false;
	// set to stop the work; execute then reports errorMessage with hasError
	public boolean halted = false;
	public boolean hasError = false;
	public String errorMessage = "";

	public abstract boolean execute(ProgressWindow window);

	@Override
	public boolean run2(ProgressListener parent)
	{
		return execute(parent instanceof ProgressWindow ? (ProgressWindow)parent : null);
	}
}
