package com.BrasaLin.Action;

public interface ActionProgressListener
{
	/***
	 * listener callback for processing updates (action should fire this
	 * callback on a regular basis to indicate progress)
	 ***/
	void onProgress(double percent, String note);
	
	/**
	 * Receives text passed to ActionBase.reportStatus.
	 */
	void onMessage(String text);


}
