/*
 * Sets up a job under a temporary jobs root: a state file, a parameter file, and a scratch folder
 * with a file beside it. It launches the job by id and worker class, then polls the state file
 * until the job ends. Afterwards it waits for the scratch folder to disappear and checks that the
 * neighbouring file survives. Finally, launching an id with no files must throw an exception whose
 * message names that id.
 */
package com.BrasaLin.Job;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.ParamFile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** A job launched by id and worker class, as the -batch/-batchClass start does; when it ends it removes the scratch folder its parameters name, and nothing beside it. */
class JobManagerTest {

	@Test
	void launchedWorkerRunsToItsFinishedStateAndAMissingJobIsRefused() throws Exception {
		Path root = Files.createTempDirectory("jobs");
		JobManager manager = JobManager.getInstance();
		manager.setJobsRoot(root.toString());
		// The scratch folder holds a file of its own, so the folder is removed with its contents;
		// project.dat sits beside it and must stay.
		Path scratch = Files.createDirectories(root.resolve("work").resolve("job1"));
		Files.writeString(scratch.resolve("part.dat"), "temporary");
		Path neighbour = Files.writeString(root.resolve("work").resolve("project.dat"), "kept");

		String jobId = "testA";
		String statePath = manager.getStatePath(jobId);
		// The state file starts as an empty record and must exist before the job is launched.
		JobRecord.writeJobFile(statePath, new JobRecord());
		ParamFile params = new ParamFile();
		params.setInt("Outer", 3);
		params.setInt("Inner", 100);
		// Scratch names the folder the job removes when it ends.
		params.setString("Scratch", scratch.toString());
		params.save(manager.getParamsPath(jobId));

		manager.launchJob(jobId, Worker_TestA.class.getName());
		JobState state = JobState.Created;
		for (int i = 0; i < 300 && state != JobState.FinishedSuccess && state != JobState.FinishedFailure; i++) {
			Thread.sleep(100);
			// The job rewrites this file as it runs, so a read can fail mid-write; the failure is
			// ignored and the next poll tries again, for up to 300 polls of 100 ms.
			try { state = JobRecord.readJobFile(statePath).getState(); } catch (Exception beingWritten) { }
		}
		assertEquals(JobState.FinishedSuccess, state);
		// The folder may be removed after the final state is written, so its removal gets its own
		// wait.
		for (int i = 0; i < 300 && Files.exists(scratch); i++) Thread.sleep(100);
		assertFalse(Files.exists(scratch));
		assertEquals("kept", Files.readString(neighbour));

		Exception e = assertThrows(Exception.class, () -> manager.launchJob("noSuchJob", Worker_TestA.class.getName()));
		assertTrue(e.getMessage().contains("noSuchJob"));
	}
}
