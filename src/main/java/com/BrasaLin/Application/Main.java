/*
 * Starts either a batch run or the interactive launcher, choosing by whether the job manager
 * recognizes batch arguments. A batch run checks the licence first and exits with status 2 on
 * refusal; otherwise the launched frame is shown if it came back hidden.
 */
package com.BrasaLin.Application;

import com.BrasaLin.Job.JobManager;
import com.PecosCore.util.AppContext;

import javax.swing.JFrame;

/**
 * The program's start: runs a batch job when given -batch/-batchClass, else the launcher.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		AppLauncher.setProjectName(AppContext.getInstance().getCanonName());
		JobManager jobs = JobManager.getInstance();
		if (jobs.hasBatchArgs(args)) {
			if (!AppLauncher.checkLicense()) {
				System.exit(2);
			}
			jobs.runBatch(args);
			return;
		}
		JFrame frame = AppLauncher.launch("Refraction Statics", args, null);
		if (frame != null && !frame.isVisible()) {
			frame.setVisible(true);
		}
	}
}
