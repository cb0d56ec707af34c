/*
 * Job states; readJobFile rebuilds them from their stored names.
 */
package com.BrasaLin.Job;

public enum JobState {
	Created, Working, SettingParameters, FinishedSuccess, FinishedFailure, FinishedHalted
}
