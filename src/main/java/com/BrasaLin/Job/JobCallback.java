package com.BrasaLin.Job;

import com.PecosCore.Data.ParamFile;

/**
 * JobCallback is an interface that defines a callback method
 * to be executed when a job is finished.
 */
public interface JobCallback
{
    /**
     * Called when a job finishes, with its record and a parameter file.
     */
    public void onJobFinished(JobRecord job, ParamFile parameters);
} //end interface JobCallback
