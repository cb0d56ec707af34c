/*
 * Sends a job's progress as UDP datagrams that a StatusListener on the given port can receive. The
 * constructor resolves the target address, opens a socket on any free local port with broadcast
 * enabled, and records the host name and a start time. Each publish wraps the current description
 * and these fixed values into a BatchStatus, and send encodes it as UTF-8. Send failures are
 * swallowed so that progress reporting never stops the job, and close releases the socket.
 */
package com.BrasaLin.Batch;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Broadcasts status messages from an application using the FlatironsBatch framework back to the
 * calling program.
 *
 * <p>
 * The broadcaster sends status UDP packets so a GUI application or monitoring process can
 * update progress while the batch job runs. The caller provides the broadcast address and UDP port.
 *
 * <p>
 * Each status message is encoded as a pipe-delimited {@link BatchStatus} datagram and
 * sent via {@link DatagramSocket#send(DatagramPacket)}.
 *
 */
public final class StatusBroadcaster implements AutoCloseable {

	// instance
	private final DatagramSocket socket;
	private final InetAddress address;
	private final int port;
	private final String jobId;
	private final String host;
	/**
	 * Captured when the broadcaster is created and sent with every status, so the monitor's run
	 * time counts from construction, not from the first publish.
	 */
	private final long startTime = System.currentTimeMillis();
	protected String description = "Not set";

	// The first successful send and the first failure are each logged only once.
	private boolean sendReported = false;
	private boolean failureReported = false;

	/**
	 * Constructs a StatusBroadcaster with the specified jobID, UDP broadcast address, and UDP port.
	 * 
	 * @param jobID the identifier for the job being monitored; the description is set separately.
	 * 
	 * @param address the UDP broadcast address where status information will be sent
	 * @param port the UDP port where status information will be sent
	 * @throws Exception if a network error occurs or the specified address is invalid
	 */
	public StatusBroadcaster(String jobID, String address, int port) throws Exception {
		this.jobId = jobID;
		this.port = port;
		// getByName accepts a host name or a literal address and throws if it cannot be resolved,
		// so a bad address fails here rather than on every send.
		this.address = InetAddress.getByName(address);

		socket = new DatagramSocket();
		socket.setBroadcast(true);
		host = localHostName();
	}

	/**
	 * @return the host name of this machine, or an environment-variable fallback if the
	 *         runtime cannot resolve one.
	 */
	static String localHostName() {
		try {
			// If the local host cannot be resolved, HOSTNAME and then COMPUTERNAME are tried. An
			// empty result makes the listener substitute the sender's IP address.
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			String envHost = System.getenv("HOSTNAME");
			if (envHost == null || envHost.isEmpty())
				envHost = System.getenv("COMPUTERNAME");
			return envHost == null ? "" : envHost;
		}
	}

	/** Set a new description of the job being processed. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Send a status packet using the current description and job identifier. */
	public void publish(BatchState state, double progress, String message) {
		// description is read at each call. Calling setDescription between publishes changes which
		// monitor row is updated, since rows are keyed by description.
		BatchStatus status = new BatchStatus(jobId, description, state, progress, message,
				System.currentTimeMillis(), host, startTime);
		send(status);
	}

	/** Send a UDP status packet. */
	public void send(BatchStatus status) {

		try {
			byte[] bytes = status.encode().getBytes(StandardCharsets.UTF_8);
			// Each status is a single datagram with no acknowledgement or retry; the next publish
			// carries the current state again.
			socket.send(new DatagramPacket(bytes, bytes.length, address, port));
			// The two flags limit output to one success line and one failure line per broadcaster,
			// so a long job that cannot reach the network does not flood its log.
			if (!sendReported) {
				sendReported = true;
				System.out.println("StatusBroadcaster: sending status to " + address.getHostAddress()
						+ ":" + port + " (jobID=" + jobId + ", description=" + description
						+ ", host=" + host + ")");
			}
		} catch (Exception e) {
			if (!failureReported) {
				failureReported = true;
				System.err.println("StatusBroadcaster: status send to " + address.getHostAddress()
						+ ":" + port + " failed (further failures suppressed): " + e);
			}
		}
	}

	/** Release the UDP socket associated with this broadcaster. */
	@Override
	public void close() {
		socket.close();
	}
}
