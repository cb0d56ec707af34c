/*
 * Starts a separate JVM running FlatironsBatch.jar for a prepared ParamFile and returns the child
 * Process. The launch overloads choose the parameter-file path and a fresh numbered log file under
 * the executable directory, and locateJarDir finds the jar. launchProcess then fills in the job
 * id, status port and broadcast address, saves the parameters, builds the java command line and
 * starts it. The status port written here must match the port a BatchMonitorPanel listens on,
 * which is DEFAULT_PORT unless overridden, for progress to be seen. launchProcess ends by showing
 * a modal Swing dialog, so callers must run it where a dialog may appear.
 */
package com.BrasaLin.Batch;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import javax.swing.JOptionPane;

/**
 * Launches the standalone FlatironsBatch executable as a separate Java process.
 *
 * <p>The caller builds the {@link ParamFile} and hands it to one of the launch calls. The
 * launcher:</p>
 * <ol>
 *   <li>fills in the UDP status port, the shared job id and a default broadcast address in the
 *       params, if they are absent,</li>
 *   <li>saves the {@link ParamFile} to the parameter file path,</li>
 *   <li>locates {@code FlatironsBatch.jar} in a Flatirons executable directory, and</li>
 *   <li>starts it with some number of GB memory using the {@code java -Xmx<N>g -Xms<N>g -jar FlatironsBatch.jar <paramFilePath>} command line.</li>
 * </ol>
 *
 */
public final class BatchLauncher {

	/** Name of the executable jar that this launcher knows how to start. */
	public static final String JAR_NAME = "FlatironsBatch.jar";

	/**
	 * System property naming a directory that contains {@link #JAR_NAME}. Takes precedence over
	 * auto-discovery relative to this class's own location.
	 */
	public static final String JAR_DIR_PROPERTY = "flatirons.batch.dir";

	/**
	 * The private constructor prevents instances; all methods are static.
	 */
	private BatchLauncher() {
		// static utility class
	}

	/**
	 * Suggests a default number of GB for FlatironsBatch: roughly the memory that the calling
	 * process was allowed to use, rounded to gigabytes.
	 *
	 * @return suggested JVM memory in gigabytes (at least 1)
	 */
	public static int defaultMemoryGb() {
		// maxMemory reflects this JVM's heap limit. For example, 4294967296 bytes is exactly 4.0
		// GiB and gives 4, while about 3.4 GiB rounds down to 3.
		long maxBytes = Runtime.getRuntime().maxMemory();
		// Long.MAX_VALUE means the runtime reports no limit, so a fixed 8 is suggested instead of
		// converting a meaningless value.
		if (maxBytes == Long.MAX_VALUE) // no -Xmx limit in effect
			return 8;
		// Math.max keeps the result at 1 or more, so a heap under 0.5 GiB, which rounds to 0,
		// still yields a valid -Xmx1g.
		return (int) Math.max(1, Math.round(maxBytes / (1024.0 * 1024.0 * 1024.0)));
	}

	/**
	 * Launches FlatironsBatch with the parameter file {@code <exeDirectory>/BatchParameters}, a
	 * new log file under {@code BatchLogFiles} and a memory size derived from the main
	 * application's memory (see {@link #defaultMemoryGb()}).
	 *
	 * @param exeDirectory Flatirons executable directory
	 * @param params       batch parameters; job id, status port and broadcast address are added
	 *            by this launcher when absent
	 * @return the started {@link Process}
	 * @throws Exception if FlatironsBatch.jar cannot be found or the process cannot be started
	 */
	public static Process launch(String exeDirectory, ParamFile params) throws Exception {
		// Delegates with the memory size of the calling JVM, so the child gets about as much heap
		// as the parent.
		return launch(exeDirectory, params, defaultMemoryGb());
	}

	/**
	 * Launches FlatironsBatch with the parameter file {@code <exeDirectory>/BatchParameters} and a
	 * new log file under {@code BatchLogFiles}, requesting {@code memoryGb} GB of heap.
	 *
	 * @param exeDirectory Flatirons executable directory
	 * @param params       batch parameters; job id, status port and broadcast address are added
	 *            by this launcher when absent
	 * @param memoryGb     heap size to request for FlatironsBatch, in GB ({@code -Xmx}/{@code -Xms})
	 * @return the started {@link Process}
	 * @throws Exception if FlatironsBatch.jar cannot be found or the process cannot be started
	 * @see #launchProcess(String, ParamFile, String, String, int)
	 */
	public static Process launch(String exeDirectory, ParamFile params, int memoryGb)
			throws Exception {

		// The parameter file has a fixed name, so every launch from this directory writes to the
		// same path.
		String paramFilePath = exeDirectory + "/BatchParameters";
		String logFileBase = FileUtils.getSubdirectory(exeDirectory, "BatchLogFiles");
		
		// Log numbering starts at 1 and climbs past existing files. With batch_1.txt and
		// batch_2.txt present, the loop below stops at batch_3.txt.
		int batchNumber = 1;
		String logFile = logFileBase + "/batch_" + batchNumber + ".txt";

		// Find a batchNumber that doesn't conflict with any existing log file name.
		while (FileUtils.exists(logFile) && batchNumber <100000) {
			// The counter stops growing at 100000, so the search always terminates.
			batchNumber++;
			logFile = logFileBase + "/batch_" + batchNumber + ".txt";
		}

		// The jar directory comes from locateJarDir, not from exeDirectory, so the jar can live
		// elsewhere while the parameters and logs stay under exeDirectory. launchProcess also uses
		// that jar directory as the child's working directory.
		return launchProcess(locateJarDir(), params, paramFilePath, logFile, memoryGb);
	}

	/**
	 * Locates the directory that contains FlatironsBatch.jar by searching, in order:
	 * <ol>
	 *   <li>the active Flatirons application's executable directory,</li>
	 *   <li>the {@link #JAR_DIR_PROPERTY} system property, and</li>
	 *   <li>a {@code FlatironsBatch/target} folder relative to this class's code location.</li>
	 * </ol>
	 *
	 */
	public static String locateJarDir() throws Exception {

		// FlatironsExe
		String exeDir = com.PecosCore.Application.AppPaths.executableDirectory();
		// First choice is the running application's executable directory. It is accepted only if
		// it is non-empty and actually holds the jar; a null or empty value falls through to the
		// next source.
		if (exeDir != null && !exeDir.isEmpty() && new File(exeDir, JAR_NAME).exists())
			return exeDir;

		// System property override.
		String propertyDir = System.getProperty(JAR_DIR_PROPERTY);
		// The system property is used only when it is set and the jar is present in that
		// directory; otherwise the search moves on without an error.
		if (propertyDir != null && new File(propertyDir, JAR_NAME).exists())
			return propertyDir;

		// When running from a classes directory, look three levels up for
		// FlatironsBatch/target/FlatironsBatch.jar.
		File code = new File(BatchLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// A directory code source means classes are being loaded from a build folder. When running
		// from a jar this branch is skipped and the method goes straight to the exception.
		if (code.isDirectory()) {
			// Climbs three parents from the classes directory, yielding null if any level is
			// missing. For example, /work/app/target/classes gives /work, under which
			// FlatironsBatch/target/FlatironsBatch.jar is checked.
			File dist = code.getParentFile() == null ? null : code.getParentFile().getParentFile();
			dist = dist == null ? null : dist.getParentFile();
			
			if (dist != null) {
				File devTarget = new File(dist, "FlatironsBatch" + File.separator + "target" + File.separator + JAR_NAME);
				
				// Returns the folder that contains the jar as an absolute path, the same directory
				// form the other two sources return.
				if (devTarget.exists())
					return devTarget.getParentFile().getAbsolutePath();
			}
		}

		// Give up
		throw new Exception(
				"Cannot locate " + JAR_NAME + " (application executable directory was '" + exeDir
						+ "'). Build the distribution, set -D" + JAR_DIR_PROPERTY
						+ "=<dir containing " + JAR_NAME + ">, or call launch(exeDirectory, params, "
						+ "paramFile, logFile) with an explicit directory.");
	}

	/**
	 * Launches FlatironsBatch, passing {@code memoryGb} GB of heap on the java command line and
	 * directing its output to the specified log file.
	 *
	 * <p>Non-jar args such as {@code --add-modules jdk.incubator.vector}, {@code -Xmx}, {@code -Xms} are passed to the {@code java} command line
	 * to start the FlatironsBatch jar file.
	 *
	 * @param exeDirectory  folder containing FlatironsBatch.jar (and the working directory)
	 * @param params batch parameters; the job id, status port and broadcast address are added by
	 *            this method when absent
	 * @param paramFilePath path where the parameters are saved and passed to FlatironsBatch
	 * @param logFile path where output is written (may be {@code null} to discard)
	 * @param memoryGb     heap size to request for FlatironsBatch, in GB ({@code -Xmx}/{@code -Xms})
	 * @see #defaultMemoryGb()
	 */
	public static Process launchProcess(String exeDirectory, ParamFile params, String paramFilePath, String logFile, int memoryGb)
			throws Exception {

		// Fill in anything the caller didn't set.
		if (!params.contains(BatchConstants.JOB_ID_KEY))
			params.setString(BatchConstants.JOB_ID_KEY, UUID.randomUUID().toString());
		
		// Defaults are added only for missing keys, so a caller-supplied job id, port or address
		// always wins. The job id is a random UUID, so separate launches get distinct ids unless
		// the caller sets one.
		if (!params.contains(BatchConstants.STATUS_PORT_KEY))
			params.setInt(BatchConstants.STATUS_PORT_KEY, BatchConstants.DEFAULT_PORT);
		
		// The broadcast address falls back first to a JVM system property named
		// batch.broadcastAddress, then to the IPv4 limited-broadcast constant.
		if (!params.contains(BatchConstants.BROADCAST_ADDRESS_KEY))
			params.setString(BatchConstants.BROADCAST_ADDRESS_KEY, System.getProperty(BatchConstants.BROADCAST_ADDRESS_KEY, BatchConstants.BROADCAST_ADDRESS));

		// Save the complete parameter set to the parameter file.
		params.save(paramFilePath);

		// The jar must exist in exeDirectory itself. The parameters were already saved above, so
		// the parameter file is written even when this check throws.
		File jarDir = new File(exeDirectory);
		File jar = new File(jarDir, JAR_NAME);
		
		if (!jar.exists())
			throw new Exception("Unable to find "+JAR_NAME+" in " + exeDirectory);

		// Memory parameter, bounded to 1..256 GB.
		int gb = Math.min(Math.max(memoryGb, 1), 256);

		// JVM args come first, then the jar. The param file location is the single argument
		// FlatironsBatch receives.
		ArrayList<String> command = new ArrayList<>();
		// The heap size was clamped to 1..256 just above, so 0 becomes 1 and 512 becomes 256. -Xmx
		// and -Xms get the same value, so the child starts with its full heap size.
		command.add(findJavaExecutable());
		// --add-modules jdk.incubator.vector is a JVM option and must come before -jar. Anything
		// after the jar path reaches FlatironsBatch as a program argument instead.
		command.add("--add-modules");
		command.add("jdk.incubator.vector");
		command.add("-Xmx" + gb + "g");
		command.add("-Xms" + gb + "g");
		command.add("-jar");
		command.add(jar.getAbsolutePath());
		// The parameter-file path is the only program argument, so FlatironsBatch gets everything
		// else, including the status port and job id, from that file.
		command.add(paramFilePath);

		ProcessBuilder pb = new ProcessBuilder(command);
		// The working directory is the jar directory, so any relative paths the child uses resolve
		// there.
		pb.directory(new File(exeDirectory));
		// Merging stderr into stdout sends both streams to the single log-file or discard target
		// chosen below.
		pb.redirectErrorStream(true);

		// With a log file, the child's output goes straight to disk, so the parent never has to
		// drain the process streams; a null log file discards the output.
		if (logFile != null)
			pb.redirectOutput(ProcessBuilder.Redirect.to(new File(logFile)));
		else
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);

		// start throws if the java executable cannot be run, so the dialog below appears only
		// after a successful start.
		Process process = pb.start();
		
		// The modal dialog blocks the calling thread until the user dismisses it, so the Process
		// is returned only after the user clicks OK.
		JOptionPane.showMessageDialog(null,"View progress in the \"Batch\" tab."
				+"\nProcess messages saved in file " + logFile,
				"Batch job started",JOptionPane.INFORMATION_MESSAGE);
		
		return process;
	}

	/**
	 * Locates the java executable used to run FlatironsBatch, preferring the calling JVM's own
	 * and falling back to {@code java} on the path.
	 *
	 * @return path to a java executable
	 */
	private static String findJavaExecutable() {
		
		// java.home points at the running JVM's installation, so when bin/java exists there the
		// child uses the same Java as the parent.
		String javaHome = System.getProperty("java.home");
		if (javaHome != null) {
			File java = new File(javaHome, "bin" + File.separator + "java");
			if (java.exists())
				return java.getAbsolutePath();
		}
		// Falls back to a bare java command, which the operating system resolves through its
		// search path when the process starts.
		return "java";
	}
}
