/*
 * Callback that receives a job id with its older and newer JobRecord.
 */
package com.BrasaLin.Job;

public interface JobPairListener
{
    void onJobCompared(String jobId, JobRecord oldState, JobRecord newState);
} //end interface JobPairListener
