/*
 * Test job that keeps the CPU busy with nested loops of logarithm sums, sized by the Outer and
 * Inner parameters. Between outer passes it checks halted, and stops when that is set. runTestJob
 * only prepares a job: it writes a default JobRecord into a fresh scratch job folder and stores
 * that file's path under "Scratch". It does not start execution.
 */
package com.BrasaLin.Job;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Data.ParamFile;

import java.io.File;

public class Worker_TestA extends JobBase
{
    //=======================================================================
    // runTestJob()
    //=======================================================================
    static public void runTestJob(Worker_TestA job)
    {
        try
        {
            String newID = JobManager.getInstance().newJobId();
            // newJobId returns a folder path, or "ERROR" on failure, and test.dat is placed inside
            // it.
            String path = newID + File.separator + "test.dat";
            JobRecord fjob = new JobRecord();
            JobRecord.writeJobFile(path, fjob);
            // Calling getParameters also overwrites Outer and Inner before "Scratch" is stored.
            job.getParameters().setString("Scratch", path);
        } //end try
        catch (Exception e)
        {

            ErrorLogger.report(e);
        } //end catch
    } //end runTestJob()

    //=======================================================================
    // getParameters()
    //=======================================================================
    @Override public ParamFile getParameters()
    {
        try
        {
            // Every call sets Outer to 2000 and Inner to 1000000 again, so values set beforehand
            // are lost after any getParameters call.
            parameters.setInt("Outer", 2000);
            parameters.setInt("Inner", 1000000);
        } //end try
        catch (Exception e)
        {

            ErrorLogger.report(e);
        } //end catch

        return this.parameters;
    } //end getParameters()

    @Override public String getName()
    {
        return "TestA";
    } //end getName()

    //=======================================================================
    // execute()
    //=======================================================================
    @Override public void execute()  throws Exception
    {
        try
        {
            int outer = parameters.getInt("Outer", 2000);
            int inner = parameters.getInt("Inner", 1000000);
            double a, b;
            a = b = 0.0;
            for(int j = 1; j <= outer; j++)
            {
                // halted is checked once per outer pass only, so a stop request waits for the
                // current inner loop to finish.
                if(halted == true)
                    return;
                // The loop uses i < inner, so it runs inner - 1 times; Inner 1000000 gives 999999
                // steps.
                for(int i = 1; i < inner; i++)
                {
                    // At the first step, j = 1 and i = 1, giving log(3) ≈ 1.0986 and log10(3) ≈
                    // 0.4771.
                    double logValue = Math.log(1.0 + j + i);
                    double log10Value = Math.log10(1.0 + j + i);
                    a += logValue;
                    b += log10Value;

                    //make sure numbers don't go to infinity
                    while(a > 10000000000.0)
                    {
                        // Dividing by 10 until the sum is at most 1e10 keeps a and b finite over
                        // millions of additions.
                        a /= 10.0;
                    }
                    while(b > 10000000000.0)
                    {
                        b /= 10.0;
                    }
                }
            }
        } //end try
        catch(Exception e)
        {
            throw e;
        } //end catch
    } //end execute()

    @Override public void cleanup()
    {
    }
} //end class Worker_TestA
