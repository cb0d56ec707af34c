/*
 * Declares the lifecycle callbacks and notifier that a page gives WizardDialog.
 */
package com.BrasaLin.Windows.wizard;

import com.PecosCore.util.ActionBroadcaster;

public interface WizardPage
{
	public void leavePage();

	public void enterPage();

	public boolean canAdvance();

	public void reset();

	public ActionBroadcaster getNotifier();
}
