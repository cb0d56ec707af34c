/*
 * Runs an action's execute under a progress window built from whatever listener the job framework
 * supplies, and carries the public settings and error state of one run. A listener that already is
 * a window goes straight to execute. Any other listener is wrapped in an anonymous window that
 * forwards only progress, message and detail to it. That wrapper exists only for the one call and
 * is disposed in finally, even when execute throws.
 */
package com.BrasaLin.Action;

import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Windows.Shared.ProgressWindow;

/***
 * an action that does its work in execute, given the progress window it runs under. The settings
 * tell how it wants to be run.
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

	/** The job's progress listener is handed to execute as the window it reports to. */
	@Override
	public boolean run2(final ProgressListener parent)
	{
		if (parent instanceof ProgressWindow) return execute((ProgressWindow)parent);
		ProgressWindow window = new ProgressWindow()
		{
			@Override
			public void setProgress(double percent) { parent.setProgress(percent); }

			@Override
			public void setMessage(String text) { parent.setMessage(text); }

			@Override
			public void setDetail(String text) { parent.setDetail(text); }
		};
		try
		{
			return execute(window);
		}
		finally
		{
			window.dispose();
		}
	}
}
