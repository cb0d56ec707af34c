package com.BrasaLin.Job;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import com.PecosCore.util.ExceptionLogger;

/**
 * Exception logger that appends one line per exception to the file at logPath, holding the message
 * only.
 */
public class FileErrorLogger implements ExceptionLogger
{
    String logPath;
    //=======================================================================
    // FileErrorLogger()
    //=======================================================================
    public FileErrorLogger(String path)
    {
        logPath = path;
    } //end FileErrorLogger()

    //=======================================================================
    // logException(Exception e)
    //
    // Append the exception message to the log file.
    //=======================================================================
    @Override public void logException(Exception e)
    {
        // A write failure is swallowed, so logging never throws.
        try
        {
            // The file is opened in append mode on each call and closed afterwards, so earlier
            // entries are kept. A null message is written as "null".
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(logPath, true)));
            out.println(e.getMessage());
            out.close();
        } //end try
        catch(Exception e2)
        {
        } //end catch
    } //end logException()
} //end FileErrorLogger
