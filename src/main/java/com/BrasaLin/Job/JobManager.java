package com.BrasaLin.Job;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * JobManager is a singleton class that manages jobs. Callbacks can be
 * registered with JobManager.registerCallback().
 */
public class JobManager
{
    //====[ SINGLETON ]======================================================
    static JobManager instance;

    //====[ VARIABLES ]======================================================
    String baseDir = "", jobFileName = "", jobFilePath = "";
    /**
     * Set by locateJobFile; true only when the file was found in the folder or in its dist
     * fallback.
     */
    boolean fileFound = false;
    /**
     * Holds the reason for the last failed locateJobFile lookup.
     */
    Exception lastException = null;
    /**
     * When non-empty, replaces the home directory as the root of the Jobs folder.
     */
    String customJobsRoot = "";

    //current scratch directory.
    String scratchDirectory = "";

    //job threads and job store
    JobRegistry jobQueue;
    JobStore jobStore = null;

    //=======================================================================
    // JobManager()
    //=======================================================================
    JobManager()
    {
        // Only the registry is built here. The job store waits for the first getJobStore call, so
        // the jobs root can be set first.
        jobQueue = new JobRegistry();
    } //end JobManager()

    //=======================================================================
    // getInstance()
    //
    // Returns the singleton instance.
    //=======================================================================
    static public JobManager getInstance()
    {
        //create a new instance if needed
        if(instance == null)
        {
            // Created lazily on the first call and reused afterwards.
            instance = new JobManager();
        } //end if

        return instance;
    } //end getInstance()

    //=======================================================================
    // registerCallback()
    //
    //=======================================================================
    /**
     * Adds a new JobCallback as a callback listener.
     */
    public void registerCallback(JobCallback callback)
    {
        try
        {
            // Failures, including a jobs directory that cannot be created, are reported, not
            // thrown.
            getJobStore().addFinishListener(callback);
        } //end try
        catch(Exception e)
        {

            ErrorLogger.report(e);
        } //end catch
    } //end registerCallback()

    //=======================================================================
    // unregisterCallback()
    //
    //=======================================================================
    /**
     * Removes the specified callback from the registered callback list.
     */
    public void unregisterCallback(JobCallback callback)
    {
        try
        {
            getJobStore().removeFinishListener(callback);
        } //end try
        catch(Exception e)
        {

            ErrorLogger.report(e);
        } //end catch
    } //end unregisterCallback()

    //=======================================================================
    // addJobListener()
    //=======================================================================
    /**
     * Adds a listener for the specified job to the job store.
     */
    public void addJobListener(String jobId, JobPairListener receiver)
    {
        try
        {
            getJobStore().addListener(jobId, receiver);
        } //end try
        catch(Exception e)
        {

            ErrorLogger.report(e);
        } //end catch
    } //end addJobListener()


    //=======================================================================
    // hasCallback()
    //=======================================================================
    public boolean hasCallback(JobCallback callback)
    {
        try
        {
            return getJobStore().hasFinishListener(callback);
        } //end try
        catch(Exception e)
        {

            ErrorLogger.report(e);
            // A failure reads the same as "not registered".
            return false;
        } //end catch
    } //end hasCallback()

    //=======================================================================
    // hasJobListener()
    //=======================================================================
    public boolean hasJobListener(String jobId, JobPairListener receiver)
    {
        try
        {
            // Returns the store's hasListener result; this method adds no listener.
            return getJobStore().hasListener(jobId, receiver);
        } //end try
        catch(Exception e)
        {

            ErrorLogger.report(e);
            return false;
        } //end catch
    } //end hasJobListener()

    //=======================================================================
    // removeJobListener()
    //=======================================================================
    /**
     * Removes the specified listener from the job store.
     */
    public void removeJobListener(JobPairListener receiver)
    {
        try
        {
            getJobStore().removeListener(receiver);
        } //end try
        catch(Exception e)
        {

            ErrorLogger.report(e);
        } //end catch
    } //end removeJobListener()

    //=======================================================================
    // getProgressReporter()
    //=======================================================================
    public ProgressReporter getProgressReporter()
    {
        // jobQueue, the registry that launchJob adds runners to, also serves as the progress
        // reporter.
        return jobQueue;
    } //end getProgressReporter()

    //=======================================================================
    // getJobStore()
    //=======================================================================
    public JobStore getJobStore() throws Exception
    {
        if(jobStore == null)
        {
            // Built once with the jobs directory of that moment. A later setJobsRoot does not
            // rebuild it.
            jobStore = new JobStore(getJobsDirectory());
        } //end if

        return jobStore;
    } //end getJobStore()

    //=======================================================================
    // removeJobs()
    //=======================================================================
    public void removeJobs(ArrayList<String> jobIds)
    {
        try
        {
            //if the argument is null, return
            if(jobIds == null)
            {
                return;
            } //end if

            for(int i = 0; i < jobIds.size(); i++)
            {
                // A null list does nothing. Each removeJob reports its own failure, so one bad id
                // does not stop the rest.
                removeJob(jobIds.get(i));
            } //end for
        } //end try
        catch(Exception e)
        {

            ErrorLogger.report(e);
        } //end catch
    } //end removeJobs()

    //=======================================================================
    // removeJob()
    //=======================================================================
    public void removeJob(String jobId)
    {
        try
        {
            getJobStore().removeJob(jobId);
        } //end try
        catch(Exception e)
        {

            ErrorLogger.report(e);
        } //end catch
    } //end removeJob()

    //=======================================================================
    // getJob()
    //
    //=======================================================================
    public JobRecord getJob(String id)
    {
        try
        {
            return getJobStore().getJob(id);
        } //end try
        catch(Exception e)
        {
            ErrorLogger.report(e);
            return null;
        } //end catch
    } //end getJob()

    //=======================================================================
    // listJobsFiltered()
    //=======================================================================
    public ArrayList<String> listJobsFiltered(JobState state)
    {
        ArrayList<String> jobIds = new ArrayList<>();
        try
        {
            // On failure, the empty list created above is returned.
            jobIds = getJobStore().getJobIdsByState(state);
        } //end try
        catch(Exception e)
        {
            ErrorLogger.report(e);
        } //end catch

        return jobIds;
    } //end listJobsFiltered()

    //=======================================================================
    // listAllJobs()
    //=======================================================================
    public ArrayList<String> listAllJobs()
    {
        ArrayList<String> jobIds = new ArrayList<>();

        try
        {
            jobIds = getJobStore().getAllJobIds();
        } //end try
        catch(Exception e)
        {
            ErrorLogger.report(e);
        } //end catch

        return jobIds;
    } //end listAllJobs()

    //=======================================================================
    // launchJob()
    //
    // Launches the specified job.
    //=======================================================================
    public void launchJob(String jobId, String workerClass) throws Exception
    {
        //get the job state and parameters paths, check to see if they exist
        String statePath = getStatePath(jobId);
        String paramsPath = getParamsPath(jobId);
        File stateFile = new File(statePath);
        File parameterFile = new File(paramsPath);

        // Both files must exist before anything is read. A missing file stops the launch with an
        // exception naming the job.
        if(stateFile.exists() == false)
        {
            throw new Exception("Missing state file for job : " + jobId);
        } //end if

        if(parameterFile.exists() == false)
        {
            throw new Exception("Missing params file for job : " + jobId);
        } //end if

        //get the job
        JobRecord fJob = JobRecord.readJobFile(statePath);

        //load the params
        com.PecosCore.Data.ParamFile params = new com.PecosCore.Data.ParamFile();
        params.load(paramsPath);

        //create a new instance of the worker class
        Object job = Class.forName(workerClass).newInstance();
        // The worker class is loaded by name and needs a public no-argument constructor. A class
        // that is not a JobBase is rejected only after it has been created.
        if((job instanceof JobBase) == false)
        {
            throw new Exception("Invalid worker class name '" + workerClass + "'");
        } //end if

        //execute the job.
        JobRunner runner = new JobRunner((JobBase) job, params, fJob, statePath);
        // The runner is added to the queue before it starts, so the registry holds it from its
        // first step.
        this.jobQueue.addThread(runner);
        runner.start();
    } //end launchJob()

    //=======================================================================
    // getLogPath()
    //
    // Returns the log file path for the specified job id.
    //=======================================================================
    public String getLogPath(String jobId) throws Exception
    {
        // All per-job files share the jobs directory and differ only by extension, e.g. id "abc"
        // gives abc.txt, abc.state, abc.params and abc.kill.
        return getJobsDirectory() + File.separator + jobId + ".txt";
    } //end getLogPath()

    //=======================================================================
    // getStatePath(String jobId)
    //
    // Get the job state file path
    //=======================================================================
    public String getStatePath(String jobId) throws Exception
    {
        return getJobsDirectory() + File.separator + jobId + ".state";
    } //end getStatePath()

    //=======================================================================
    // getParamsPath(String jobId)
    //
    // Get the job params file path
    //=======================================================================
    public String getParamsPath(String jobId) throws Exception
    {
        return getJobsDirectory() + File.separator + jobId + ".params";
    } //end getParamsPath()

    //=======================================================================
    // getKillPath(String jobId)
    //=======================================================================
    public String getKillPath(String jobId) throws Exception
    {
        return getJobsDirectory() + File.separator + jobId + ".kill";
    } //end getKillPath()

    //=======================================================================
    // setScratchDirectory(String pathName)
    //
    // Set the scratch directory.
    //=======================================================================
    public void setScratchDirectory(String pathName) throws Exception
    {
        //get the directory, the base path.
        File directory = new File(pathName);
        if(directory.exists() == false)
        {
            // The directory is created here, so a path that cannot be made is rejected and the
            // previous scratch directory stays.
            if(directory.mkdirs() == false)
            {
                throw new Exception("Unable to create directory : " + pathName);
            } //end if
        } //end if

        scratchDirectory = pathName;
    } //end setScratchDirectory()

    //=======================================================================
    // getScratchDirectory()
    //
    // Returns scratch directory.
    //=======================================================================
    static public final String SCRATCH_FOLDER = "Scratch";

    public String getScratchDirectory() throws Exception
    {
        // A custom scratch directory wins; otherwise home/Scratch is used. Either one is created
        // if missing, and a failed mkdirs throws.
        if(scratchDirectory.equals("") == false)
        {
            //get the directory
            File directory = new File(scratchDirectory);
            if(directory.exists() == false)
            {
                //make directory, it may be in another location.
                if(directory.mkdirs() == false)
                {
                    throw new Exception("Unable to create directory : " + scratchDirectory);
                }
            }

            //return the custom path
            return scratchDirectory;
        } //end if
        else
        {
            //use the default scratch folder name
            String pathName = AppContext.getInstance().getHomeDirectory() + java.io.File.separator + SCRATCH_FOLDER;
            File directory = new File(pathName);
            if(directory.exists() == false)
            {
                //make directory, it may be in another location.
                if(directory.mkdirs() == false)
                {
                    throw new Exception("Unable to create directory : " + pathName);
                }
            }

            //return the default path.
            return pathName;
        } //end else
    } //end getScratchDirectory()

    //=======================================================================
    // getJobsDirectory()
    //=======================================================================
    String getJobsDirectory() throws Exception
    {
        //get the root,
        String root = "";
        root = AppContext.getInstance().getHomeDirectory();

        //substitute the custom.
        if(customJobsRoot.equals("") == false)
        {
            // customJobsRoot replaces the home directory, e.g. root R gives R/Jobs.
            root = customJobsRoot;
        } //end if

        //get the jobs directory, and make sure it exists.
        String jobsPath = root + File.separator + "Jobs";
        File directory = new File(jobsPath);
        if(directory.exists() == false)
        {
            //make directory, it may be in another location.
            if(directory.mkdirs() == false)
            {
                // The directory is checked on every call, so every path getter can throw.
                throw new Exception("Unable to create directory : " + jobsPath);
            } //end if
        } //end if


        return jobsPath;
    } //end getJobsDirectory()

    //=======================================================================
    // parseLogFileArg(String[] args)
    //=======================================================================
    public String parseLogFileArg(String[] args)
    {
        // Looks for "-logFile" followed by its value, e.g. {"-logFile", "run.txt"} gives
        // "run.txt". The first match wins. A key in last place has no value and is ignored. No
        // match gives "".
        int i;
        String key;
        String value = "";

        //check for null or empty.
        if(args == null)
        {
            return "";
        } //end if

        //parse the arguments
        for(i = 0; i < args.length - 1; i++)
        {
            //get the key and value
            key = args[i];
            value = args[i + 1];

            if(key.equals("-logFile"))
            {
                return value;
            } //end if
        }  //end for

        return "";
    } //end parseLogFileArg()

    //=======================================================================
    // parseBatchArg(String[] args)
    //=======================================================================
    public String parseBatchArg(String[] args)
    {
        // Same scan as parseLogFileArg, for "-batch".
        int i;
        String key;
        String value = "";

        //check for null or empty.
        if(args == null)
        {
            return "";
        } //end if

        //parse the arguments
        for(i = 0; i < args.length - 1; i++)
        {
            //get the key and value
            key = args[i];
            value = args[i + 1];

            if(key.equals("-batch"))
            {
                return value;
            } //end if
        }  //end for

        return "";
    } //end parseBatchArg()

    //=======================================================================
    // parseBatchClassArg()
    //=======================================================================
    public String parseBatchClassArg(String[] args)
    {
        // Same scan as parseLogFileArg, for "-batchClass".
        int i;
        String key;
        String value = "";

        //check for null or empty.
        if(args == null)
        {
            return "";
        } //end if

        //parse the arguments
        for(i = 0; i < args.length - 1; i++)
        {
            //get the key and value
            key = args[i];
            value = args[i + 1];

            if(key.equals("-batchClass"))
            {
                return value;
            } //end if
        }  //end for

        return "";
    } //end parseBatchClassArg()

    //=======================================================================
    // hasBatchArgs()
    //=======================================================================
    public boolean hasBatchArgs(String[] args)
    {
        try
        {
            String batchClass = this.parseBatchClassArg(args);
            String jobId = this.parseBatchArg(args);
            // Batch mode needs both -batchClass and -batch with non-empty values; -logFile is
            // optional.
            if(batchClass.equals("") == true || jobId.equals("") == true)
            {
                return false;
            } //end if
        } //end try
        catch(java.lang.Exception e)
        {
            e.printStackTrace();
            return false;
        } //end catch

        return true;
    } //end hasBatchArgs()

    //=======================================================================
    // runBatch()
    //=======================================================================
    public void runBatch(String[] args)
    {
        try
        {
            String batchClass = this.parseBatchClassArg(args);
            String jobId = this.parseBatchArg(args);
            String log = this.parseLogFileArg(args);

            //setup the logger, if requested.
            if(log.length() > 1)
            {
                // A log path of one character or none leaves the logger as it was.
                ErrorLogger.getInstance().setLogFile(log);
            } //end if

            // A failed launch is printed to the console rather than passed to ErrorLogger.
            launchJob(jobId, batchClass);
        } //end try
        catch(java.lang.Exception e)
        {
            e.printStackTrace();
        } //end catch
    } //end runBatch()

    //=======================================================================
    // setJobsRoot(String path)
    //=======================================================================
    public void setJobsRoot(String path)
    {
        // Affects the job store only if set before the first getJobStore call.
        customJobsRoot = path;
    } //end setJobsRoot()

    //=======================================================================
    // getJobsRoot()
    //=======================================================================
    public String getJobsRoot()
    {
        return customJobsRoot;
    } //end getJobsRoot()

    //=======================================================================
    // locateJobFile(String folder, String fileName)
    //
    // Locate the job file, look in the specified base directory. If not found
    // look in the dist directory.
    //=======================================================================
    public void locateJobFile(String folder, String fileName)
    {
        try
        {
            // Cleared first, so a failed lookup never leaves an earlier result looking valid. A
            // missing file does not throw, so callers must check fileFound.
            fileFound = false;
            String workPath = folder + File.separator + fileName;
            File directory = new File(folder);

            //get the file
            File file = new File(workPath);
            if(file.exists() == true)
            {
                jobFileName = fileName;
                baseDir = folder;
                jobFilePath = workPath;
                fileFound = true;
                return;
            } //end if

            //try the distribution folder
            File distRoot = directory.getParentFile() == null ? null : directory.getParentFile().getParentFile();
            if(distRoot == null)
            {
                lastException = new Exception("Unable to find : " + fileName + " in directory " + folder);
                return;
            } //end if
            workPath = distRoot.getPath() + File.separator + "dist";
            workPath = workPath + File.separator + fileName;
            file = new File(workPath);
            if(file.exists() == true)
            {
                jobFileName = fileName;
                // baseDir stays the given folder even when the file comes from dist; only
                // jobFilePath points there.
                baseDir = folder;
                jobFilePath = workPath;
                fileFound = true;
                return;
            } //end if

            //no dice
            lastException = new Exception("Unable to find : " + fileName + " in directory " + folder);
        } //end try
        catch(Exception e)
        {
            lastException = e;
            throw e;
        }
    } //end locateJobFile()

    //=======================================================================
    // newJobId()
    //=======================================================================
    public String newJobId()
    {
        try
        {
            // The id is a full path, the scratch directory joined with a random UUID, not a bare
            // identifier. "ERROR" is returned if the scratch directory or the job folder cannot be made.
            String workPath = getScratchDirectory();
            String id = UUID.randomUUID().toString();
            String path = FileUtils.getSubdirectory(workPath, id);

            return path;
        } //end try
        catch (Exception e)
        {

            ErrorLogger.report(e);
            return "ERROR";
        } //end catch
    } //end newJobId()
} //end class JobManager
