/*
 * Holds one listener registration, pairing a job-uuid filter with its listener, both set by the
 * constructor.
 */
package com.BrasaLin.Job;

public class JobListenerEntry {
	public String jobFilter = ""; // this is the uuid of the job the listener is
									// listening to, empty for all jobs
	JobPairListener listener = null;

	public JobListenerEntry(String uuid, JobPairListener listener) {
		this.jobFilter = uuid;
		this.listener = listener;
	}

}
