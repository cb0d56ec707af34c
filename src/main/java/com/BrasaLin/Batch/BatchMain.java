/*
 * Turns a parameter file into one headless tomography run with status broadcasts. main checks the
 * licence, loads the file and publishes STARTING. It then calls run with a listener bound to the
 * broadcaster and publishes DONE or ERROR before closing the broadcaster and exiting. run copies
 * the source model under the output name, loads the copy into the project, sets every action field
 * from the saved window values through value, and returns the action's result.
 */
package com.BrasaLin.Batch;

import java.lang.ref.WeakReference;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Action.ActionProgressListener;
import com.BrasaLin.Action.TaskMonitor;
import com.BrasaLin.Action.Tomography.VNS.Action_TomoVNS_NewThreadModel_Disk;
import com.BrasaLin.Application.AppLauncher;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.vns.ModelGrid;
import com.BrasaLin.survey.tomo.TomoModel;

/**
 * The batch program that {@link BatchLauncher} starts: reads the parameter file named by
 * its single argument, runs the processor that {@link BatchConstants#PROCESSOR_KEY} names and
 * publishes its state through a {@link StatusBroadcaster}. Exit status 0 is success, 1 a failed
 * job and 2 a refused licence.
 */
public class BatchMain {

	public static void main(String[] args) throws Exception {
		// A batch job has no screen: where the check would ask in a dialog, it refuses.
		System.setProperty("java.awt.headless", "true");
		boolean licensed = false;
		// An exception from the check counts as a refusal: licensed stays false and the process
		// exits with 2.
		try {
			licensed = AppLauncher.checkLicense();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!licensed) System.exit(2);
		AppContext.batchMode = true;

		ParamFile params = new ParamFile();
		// The file path is the first argument; with no arguments this throws before any status is
		// published, ending main with an exception.
		params.load(args[0]);
		// Missing keys give an empty job id and the default address and port.
		StatusBroadcaster broadcaster = new StatusBroadcaster(params.getString(BatchConstants.JOB_ID_KEY, ""),
				params.getString(BatchConstants.BROADCAST_ADDRESS_KEY, BatchConstants.BROADCAST_ADDRESS),
				params.getInt(BatchConstants.STATUS_PORT_KEY, BatchConstants.DEFAULT_PORT));
		String processor = params.getString(BatchConstants.PROCESSOR_KEY, "");
		broadcaster.setDescription(params.getString(BatchConstants.DESCRIPTION_KEY, processor));
		broadcaster.publish(BatchState.STARTING, 0, processor);

		boolean ok = false;
		try {
			ok = run(params, new BroadcasterListener(broadcaster));
			// A false result publishes ERROR and, below, exits with status 1.
			broadcaster.publish(ok ? BatchState.DONE : BatchState.ERROR, 1, processor);
		} catch (Exception e) {
			e.printStackTrace();
			// An exception from run leaves ok false, so the exit status is 1; the exception's
			// message replaces the processor name in the published status.
			broadcaster.publish(BatchState.ERROR, 1, e.getMessage());
		}
		// Closed before System.exit, which would not return to close it.
		broadcaster.close();
		System.exit(ok ? 0 : 1);
	}

	/**
	 * Runs the named processor. "VNS-Tomography" updates a copy of the project's VNS model named
	 * OutputModel, with the Update tab parameters of the TomoVNS window.
	 */
	public static boolean run(ParamFile params, ActionProgressListener listener) throws Exception {
		String processor = params.getString(BatchConstants.PROCESSOR_KEY, "");
		// Any other name, including the empty default, throws; main reports that as ERROR and exit
		// status 1.
		if (!processor.equals("VNS-Tomography"))
			throw new Exception("Unknown batch processor : " + processor);

		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject(params.getString("project", ""));
		project.openVersion(params.getString("version", ""));
		String outputName = params.getString("OutputModel", "");
		// Saves the grid named by vns under outputName, then loads that saved model, so the
		// inversion works on the model stored under the output name.
		new ModelGrid(params.getString("vns", "")).save(outputName);
		TomoModel model = new TomoModel(outputName);
		project.setTomoModel(model);

		// The same fallbacks and bounds as TomoVNSWidget.runStandardInversion.
		if (params.getBoolean("m_chkVtiApply", false))
			model.setAnisotropy(value(params, "m_txtVtiDelta", 0.0, -0.3, 0.4), value(params, "m_txtVtiEps", 0.1, -0.3, 0.4));
		else
			model.clearAnisotropy();
		Action_TomoVNS_NewThreadModel_Disk action = new Action_TomoVNS_NewThreadModel_Disk();
		action.applyConstraint = params.getBoolean("m_chkApplyBlend", false);
		action.rayPathDepthWeighting = params.getBoolean("m_radRaypathDepthWeight", false);
		action.rayPathDepthSquaredWeighting = params.getBoolean("m_radRaypathDepthWeightSq", false);
		action.allowVelocityInversions = params.getBoolean("m_chkAllowInversions", false);
		action.newSmoothing = params.getBoolean("m_chkUseNewInterpolation", false);
		action.useVelocityLimits = params.getBoolean("m_chkLimitVel", false);
		action.applyScaling = params.getBoolean("m_chkForceShallow", false);
		action.scaleMin = value(params, "m_txtForceDepth", 0.0, 0.0, 5000.0);
		// Out-of-range text is clamped and unreadable text takes the fallback: '70000' gives
		// 50000, 'abc' gives 3000.
		action.scaleMax = value(params, "m_txtForceVelocity", 3000.0, 10.0, 50000.0);
		// Bounded before the cast truncates: '3.7' gives 3, '9' gives 5.
		action.forwardAccuracy = (int) value(params, "m_txtSubSample", 2, 2, 5);
		action.decimationFactor = (int) value(params, "m_txtDecimation", 1, 1, 20);
		action.decimatePicks = params.getBoolean("m_chkDecimatePick", false);
		action.pickValueOffset = value(params, "m_txtPickShift", 0.0, -500.0, 500.0);
		action.usePickField = params.getBoolean("m_chkPrediction", false);
		action.pickFieldName = params.getString("m_predictedPickVersionCombo", "");
		action.writeBackProjection = params.getBoolean("m_chkHybridCompute", false);
		action.referenceVelocity = value(params, "m_txtHybridVel", 2000.0, 500.0, 20000.0);
		action.baseTime = value(params, "m_txtHybridTimeShift", 200.0, 100.0, 20000.0);
		action.limitAngle = params.getBoolean("m_chkApplyAzimuth", false);
		// Both azimuth fields are entered in degrees and stored in radians: 90 becomes about
		// 1.5708.
		action.minAngle = value(params, "m_txtAzimuthCenter", 0.0, -180.0, 180.0) * Math.PI / 180.0;
		action.maxAngle = value(params, "m_txtAzimuthRadius", 0.0, 0.0, 90.0) * Math.PI / 180.0;
		action.model = model;
		action.iterations = (int) value(params, "m_txtNumIter", 10, 1, 100);
		action.verticalSmoothRadius = (int) value(params, "m_txtSmoothRadiusZ", 0, 0, 5);
		action.horizontalSmoothRadius = (int) value(params, "m_txtSmoothRadiusH", 3, 0, 100);
		action.weightAtMaxRadius = value(params, "m_txtSmoothDecay", 0.2, 0.01, 1.0);
		action.offsetCorner = 25.0;
		action.minOffset = value(params, "m_txtMinOffset", 0.0, 0.0, 10000.0);
		// The bounds follow minOffset: with minOffset 500, an empty field gives 1500 and '100' is
		// raised to 510.
		action.maxOffset = value(params, "m_txtMaxOffset", action.minOffset + 1000.0, action.minOffset + 10.0, 100000.0);
		action.minVelocity = value(params, "m_txtMinVel", 2000.0, 10.0, 40000.0);
		action.maxVelocity = value(params, "m_txtMaxVel", 20000.0, 10.0, 40000.0);
		action.pickVersion = params.getString("m_pickVersionCombo", "FBP_User");
		// On a one-processor machine the upper bound 1 beats the lower bound 2, so any readable
		// value gives 1, while unreadable text still gives the fallback 2.
		action.numThreads = (int) value(params, "m_txtNumThreads", 2, 2, Runtime.getRuntime().availableProcessors());

		// The action holds only a weak reference, so the listener must stay reachable elsewhere
		// for progress to keep arriving.
		action.listener = new WeakReference<ActionProgressListener>(listener);
		// Runs the configured action under a new TaskMonitor; its boolean result is what main
		// publishes as DONE or ERROR.
		return action.run2(new TaskMonitor());
	}

	/** The number in the text under key, the fallback when it doesn't parse, bounded to min..max. */
	static double value(ParamFile params, String key, double fallback, double min, double max) {
		try {
			// Text is trimmed before parsing. Only a parse failure returns the fallback, which is
			// not bounded. A parsed value is clamped, so '-5' with bounds 1..100 gives 1, and
			// 'NaN' parses and comes back as NaN.
			return Math.min(Math.max(Double.parseDouble(params.getString(key, "").trim()), min), max);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
