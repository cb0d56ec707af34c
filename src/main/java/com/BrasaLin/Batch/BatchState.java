package com.BrasaLin.Batch;

/**
 * High-level lifecycle state reported by a batch job over the UDP status protocol.
 */
public enum BatchState {
	/** The job is starting. */
	STARTING,
	/** The job is running. */
	RUNNING,
	/** The job is reporting progress. */
	PROGRESS,
	/** The job has completed successfully. */
	DONE,
	/** The job terminated with an error. */
	ERROR
}
