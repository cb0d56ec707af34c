package com.BrasaLin.Job;

/**
 * ProgressReporter is an interface used for reporting
 * the progress of a job.
 */
public interface ProgressReporter
{
    /**
     * Every method declares InterruptedException, so callers must handle it or pass it on.
     */
    public void reportProgress(Object tag, double percent, String message) throws InterruptedException;

    public void reportPercent(Object tag, double percent) throws InterruptedException;

    public void reportMessage(Object tag, String message) throws InterruptedException;

    public void reportStatus(Object tag) throws InterruptedException;
} //end interface ProgressReporter
