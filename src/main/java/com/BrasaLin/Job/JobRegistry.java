/*
 * Keeps the list of running job runners and finds a runner by job uuid or by the job object it
 * runs. The list is a synchronized list, and every access also holds its lock, so a concurrent add
 * or remove cannot disturb iteration in the find methods. The progress-report callbacks do
 * nothing. Errors are logged, not thrown.
 */
package com.BrasaLin.Job;

import com.PecosCore.util.ErrorLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JobRegistry implements ProgressReporter {
	List<JobRunner> jobThreads;

	public JobRegistry() {
		try {
			jobThreads = Collections.synchronizedList(new ArrayList<JobRunner>());
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public void addThread(JobRunner thread) {
		try {
			synchronized (jobThreads) {
				jobThreads.add(thread);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public void removeThread(JobRunner thread) {
		try {
			synchronized (jobThreads) {
				jobThreads.remove(thread);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void reportProgress(Object job, double percentComplete, String message) throws InterruptedException {

	}

	@Override
	public void reportPercent(Object job, double percentComplete) throws InterruptedException {
	}

	@Override
	public void reportMessage(Object job, String message) throws InterruptedException {
	}

	@Override
	public void reportStatus(Object job) throws InterruptedException {
	}

	/**
	 * Matches against the uuid of the record each runner returns from getStatus. Returns the first
	 * match, or null when nothing matches or an error is logged.
	 */
	public JobRunner findThreadByJobId(String uuid) {
		try {
			synchronized (jobThreads) {
				for (JobRunner runner : jobThreads) {
					if (runner != null) {
						JobRecord record = runner.getStatus();
						if (record != null && record.getUuid().equals(uuid)) {
							return runner;
						}
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}

		return null;
	}

	/**
	 * Compares by identity, not equals, so only the exact job instance matches.
	 */
	JobRunner findThreadByStopSignal(JobBase sig) {
		try {
			synchronized (jobThreads) {
				for (JobRunner runner : jobThreads) {
					if (runner != null && runner.getJob() == sig) {
						return runner;
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		return null;
	}
}
