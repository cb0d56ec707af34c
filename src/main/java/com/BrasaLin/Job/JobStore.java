/*
 * Mirrors the job records kept as .state files in one folder into a map keyed by uuid, rescanning
 * the folder on a timer thread. Each changed record goes through onJobChanged, which tells per-job
 * and all-job listeners and, when a job moves into a finished state, the finish listeners. Removal
 * and killing work through files: removeJob deletes a job's files or writes a kill request, and
 * processKillRequests halts the thread behind each .kill file before cleanupJob deletes the job's
 * files and scratch folder.
 */
package com.BrasaLin.Job;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.ErrorLogger;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class JobStore {

	String directory;
	Timer scanTimer;
	/**
	 * Start time of the previous scan; state files modified at or after it are reread.
	 */
	Date lastScan;
	/**
	 * Number of entries of any kind found in the folder at the previous scan, not only state
	 * files.
	 */
	int fileCount;
	File jobFolder;
	HashMap<String, JobRecord> jobs;
	ArrayList<JobListenerEntry> listeners;
	ArrayList<JobCallback> finishListeners;

	public JobStore(String directory) {
		try {
			this.directory = directory;
			jobFolder = new File(this.directory);
			jobs = new HashMap<>();
			listeners = new ArrayList<>();
			finishListeners = new ArrayList<>();
			scanTimer = new Timer();
			lastScan = new Date(0);
			fileCount = 0;
			// The first scan runs in the constructor, so the map is filled before it returns; the
			// timer then rescans every 5 s after a 5 s delay on its own non-daemon thread, sharing
			// the map with callers through the synchronized methods.
			scanJobFiles();

			scanTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					scanJobFiles();
				}
			}, 5000, 5000);

		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	public synchronized JobRecord getJob(String uuid) {
		return jobs.get(uuid);
	}

	/**
	 * Not synchronized. Writes a one-byte file holding '*' unless one exists already;
	 * processKillRequests acts on files ending in .kill in the job folder by their presence, not
	 * their content.
	 */
	public void createKillFile(String uuid) {
		try {
			String path = JobManager.getInstance().getKillPath(uuid);
			File file = new File(path);
			if (!file.exists()) {
				FileOutputStream fos = new FileOutputStream(path);
				int i = (int) '*';
				fos.write(i);
				fos.close();
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public synchronized void removeJob(String uuid) {

		try {
			String statePath = JobManager.getInstance().getStatePath(uuid);
			String paramPath = JobManager.getInstance().getParamsPath(uuid);
			File stateFile = new File(statePath);
			File paramFile = new File(paramPath);
			JobRecord rec = null;

			rec = jobs.get(uuid);
			// A Working job is not removed; a kill request is written and the record stays until
			// later scans see its state change.
			if (rec != null && rec.getState() == JobState.Working) {
				// a working job gets a kill request instead of being removed
				createKillFile(uuid);
				return;
			}

			jobs.remove(uuid);
			if (stateFile.exists()) {
				stateFile.delete();
			}
			if (paramFile.exists()) {
				paramFile.delete();
			}
			jobs.remove(uuid);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public synchronized ArrayList<String> getJobIdsByState(JobState state) {
		ArrayList<String> ret = new ArrayList<>(); // uuids to be returned
		ArrayList<JobRecord> jobs2 = new ArrayList<>(); // list of jobs that
														// have the correct
														// state
		for (JobRecord rec : jobs.values()) {
			if (rec.getStatus() == state) {
				// found job with correct state
				jobs2.add(rec);
			}
		}
		// Matching ids come back as a new list in JobDateComparator order, a snapshot that later
		// scans do not change.
		Collections.sort(jobs2, new JobDateComparator());
		for (JobRecord rec : jobs2) {
			ret.add(rec.getUuid());
		}
		return ret;
	}

	public synchronized ArrayList<String> getAllJobIds() {
		ArrayList<String> ret = new ArrayList<>(); // uuids to be returned
		ArrayList<JobRecord> jobs2 = new ArrayList<>(); // list of all jobs
		for (JobRecord rec : jobs.values()) {
			jobs2.add(rec);
		}
		Collections.sort(jobs2, new JobDateComparator());
		for (JobRecord rec : jobs2) {
			ret.add(rec.getUuid());
		}
		return ret;
	}

	/**
	 * Runs under the store's lock, often on the timer thread. A uuid of "" with null records is
	 * the broadcast sent after bulk changes; only listeners with an empty filter match it.
	 */
	public synchronized void onJobChanged(String uuid, JobRecord oldRecord, JobRecord newRecord) {
		try {
			// apply to listeners for this job or for all jobs
			for (int x = 0; x < listeners.size(); ++x) {
				try {
					JobListenerEntry entry = listeners.get(x);
					if (entry.jobFilter.equals("") || entry.jobFilter.equals(uuid)) {
						// found a match
						entry.listener.onJobCompared(uuid, oldRecord, newRecord);
					}
				} catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
			}
			if (newRecord == null) {
				return; // no record to check for completion
			}

			// apply to finish listeners
			if (newRecord.getState() == JobState.FinishedSuccess || newRecord.getState() == JobState.FinishedFailure
					|| newRecord.getState() == JobState.FinishedHalted) {

				// only a change from a known, unfinished state is notified
				boolean bFinished = (oldRecord != null);
				// Working to FinishedSuccess notifies; null to FinishedSuccess, as on the first
				// scan or after clearJobs, does not; FinishedHalted to FinishedSuccess does not.
				if (oldRecord != null) {
					if (oldRecord.getState() == JobState.FinishedSuccess || oldRecord.getState() == JobState.FinishedFailure
							|| oldRecord.getState() == JobState.FinishedHalted) {
						// old state was finished, it was already finished
						// notification done...
						bFinished = false;
					}
				}
				if (bFinished) {
					// notify
					ParamFile params = null;
					try {
						// If the parameters fail to load, the error is logged and listeners still
						// run, getting null or a ParamFile whose load threw.
						String paramPath = JobManager.getInstance().getParamsPath(newRecord.getUuid());
						params = new ParamFile();
						params.load(paramPath);

					} catch (Exception ex) {
						ErrorLogger.logException(ex);
					}
					for (int x = 0; x < finishListeners.size(); ++x) {
						// Each listener has its own try, so one failing listener does not stop the
						// rest.
						try {
							finishListeners.get(x).onJobFinished(newRecord, params);
						} catch (Exception e2) {
							ErrorLogger.logException(e2);
						}
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public synchronized void removeFinishListener(JobCallback listener) {
		try {
			finishListeners.remove(listener);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public synchronized void addFinishListener(JobCallback listener) {
		try {
			if (!hasFinishListener(listener)) {
				finishListeners.add(listener);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public synchronized boolean hasFinishListener(JobCallback listener) {
		try {
			return finishListeners.contains(listener);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		return false;
	}

	public synchronized boolean hasListener(String uuid, JobPairListener listener) {
		try {
			for (int x = 0; x < listeners.size(); ++x) {
				JobListenerEntry entry = listeners.get(x);
				if (entry.jobFilter.equals(uuid)) {
					// Listeners match by identity and the filter must equal uuid exactly, so ""
					// only matches an all-jobs entry.
					if (listener == entry.listener) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		return false;
	}

	public synchronized void addListener(String uuid, JobPairListener listener) {
		try {
			if (hasListener(uuid, listener)) {
				return;
			}
			JobListenerEntry entry = new JobListenerEntry(uuid, listener);
			listeners.add(entry);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Drops every entry of the listener whatever its filter; entries are gathered first so the
	 * list is not changed while it is indexed.
	 */
	public synchronized void removeListener(JobPairListener listener) {
		try {
			ArrayList<JobListenerEntry> toremove = new ArrayList<>();
			for (int x = 0; x < listeners.size(); ++x) {
				JobListenerEntry entry = listeners.get(x);
				if (listener == entry.listener) {
					toremove.add(entry);
				}
			}
			for (int x = 0; x < toremove.size(); ++x) {
				JobListenerEntry entry = toremove.get(x);
				listeners.remove(entry);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public static void deleteRecursive(File fileOrDirectory) {

		try {

			if (fileOrDirectory == null) {
				return;
			}

			// listFiles returns null for a plain file or an unreadable folder, which is then
			// deleted directly; delete results are ignored, so undeletable files remain silently.
			File[] files = fileOrDirectory.listFiles();
			if (files == null) {
				fileOrDirectory.delete();
				return;
			}

			for (int x = 0; x < files.length; ++x) {
				File child = files[x];
				if (child.isDirectory()) {
					deleteRecursive(child);
				} else {
					child.delete();
				}
			}
			fileOrDirectory.delete();
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	void cleanupJob(String uuid) {
		try {
			// Scratch is read from the parameters before they are deleted; with no parameter file
			// no folder is removed.
			String scratch = "";
			String paramPath = JobManager.getInstance().getParamsPath(uuid);
			String killPath = JobManager.getInstance().getKillPath(uuid);
			String statePath = JobManager.getInstance().getStatePath(uuid);
			File killFile = new File(killPath);
			File paramFile = new File(paramPath);
			File statusFile = new File(statePath);
			killFile.delete();
			if (paramFile.exists()) {
				// read the scratch folder from the parameters before deleting them
				ParamFile params = new ParamFile();
				params.load(paramPath);
				paramFile.delete();
				scratch = params.getString("Scratch", "");
			}
			// A Scratch value shorter than two characters deletes nothing.
			if (scratch.length() > 1) {
				File fscratch = new File(scratch);
				if (fscratch.exists()) {
					deleteRecursive(fscratch);
				}
			}
			if (statusFile.exists()) {
				statusFile.delete();
			}

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Not synchronized. Each .kill file is handled once per call; a request for a job that is
	 * neither running nor finished stays on disk for a later call.
	 */
	void processKillRequests() {

		try {
			File[] children = jobFolder.listFiles();
			for (int x = 0; x < children.length; ++x) {
				File file = children[x];

				if (!file.isFile()) {
					continue;
				}

				String path = children[x].getPath();
				try {
					if (path.endsWith(".kill")) {
						// look at the current thread and kill it if its there
						File killFile = new File(path);
						String uuid = killFile.getName().replace(".kill", "");
						JobRunner runner = null;
						JobRegistry registry = (JobRegistry) JobManager.getInstance().getProgressReporter();
						runner = registry.findThreadByJobId(uuid);
						if (runner != null) {
							killFile.delete();
							JobBase job = runner.getJob();
							if (job != null) {
								job.setHalted(true);
							}
							try {
								// After at most a 1 s join, a thread that is still alive is
								// interrupted up to ten times in a row with no wait between
								// attempts.
								runner.join(1000); // see if the runner goes away
													// nicely
								for (int x2 = 0; x2 < 10; ++x2) {
									if (runner.isAlive()) {
										runner.interrupt();
									}
								}
							} catch (Exception ex) {
								ErrorLogger.logException(ex);
							}

							// one way or another cleanup the job
							cleanupJob(uuid);
						} else {
							// no running thread for this job
							JobRecord rec = getJob(uuid);
							// With no thread, only a finished record is cleaned up; cleanupJob
							// also deletes the kill file.
							if (rec != null) {
								// do the existing job states show that the job
								// is in a completed state ?
								if (rec.getStatus() == JobState.FinishedFailure
										|| rec.getStatus() == JobState.FinishedHalted
										|| rec.getStatus() == JobState.FinishedSuccess) {
									cleanupJob(uuid);
								}

							}
						}
					}
				} catch (Exception ex2) {
					ErrorLogger.logException(ex2);
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	synchronized void removeMissingJobs() {
		try {
			ArrayList<String> unused = new ArrayList<>();
			// Ids are collected first, since removing from the map while iterating its key set
			// would throw ConcurrentModificationException.
			for (String uuid : jobs.keySet()) {
				String path = JobManager.getInstance().getStatePath(uuid);
				File job = new File(path);
				if (!job.exists()) {
					unused.add(uuid); // mark unused
				}
			}
			for (String uuid : unused) {
				// remove any unused entries
				jobs.remove(uuid);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public synchronized void clearJobs() {
		// Resetting lastScan makes the next scan reread every state file; the records then arrive
		// with no old record, so no finish notices follow.
		lastScan = new Date(0);
		jobs.clear();
	}

	synchronized void scanJobFiles() {
		try {

			long lastTimeMs = lastScan.getTime();
			int lastFileCount = fileCount;
			Date scanStart = new Date();
			// lastScan moves to this scan's start before reading and the test below uses >=, so a
			// file written during a scan is reread next time rather than skipped.
			lastScan = scanStart;
			File[] children = jobFolder.listFiles();
			if (children == null) {
				// job folder missing or unreadable
				if (fileCount != 0) {
					jobs.clear();
					onJobChanged("", null, null);
				}
				fileCount = 0;
				return;
			}

			// look at the last change date for each .state file, see if any are
			// newer than the
			// last scan date
			for (int x = 0; x < children.length; ++x) {
				if (children[x].isFile()) {
					String path = children[x].getPath();
					if (path.endsWith(".state")) {

						if (new File(path).lastModified() >= lastTimeMs) {

							// file has changed or been added, apply the change
							try {
								JobRecord rec = JobRecord.readJobFile(path);
								if (rec != null) {
									String uuid = rec.getUuid();
									JobRecord old = jobs.put(uuid, rec);
									onJobChanged(uuid, old, rec);
								}
							} catch (Exception ex) {
								ErrorLogger.logException(ex);
							}
						}
					}
				}
			}
			// Any change in the entry count, such as a new .kill file or a deleted state file,
			// prunes records without state files and sends the "" broadcast.
			if (children.length != fileCount) {
				// look for missing jobs that have been deleted
				removeMissingJobs();
				onJobChanged("", null, null);
			}
			fileCount = children.length;

			lastScan = scanStart;
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

}
