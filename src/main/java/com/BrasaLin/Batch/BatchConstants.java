/*
 * Holds the fixed strings and numbers that the launcher, the broadcaster, the listener and the
 * status codec must all agree on. The magic token and the default port tie every datagram built by
 * BatchStatus and sent by StatusBroadcaster to the StatusListener that parses it. The batch.* keys
 * name the entries that BatchLauncher writes into the parameter file before it starts the job.
 * Changing a value here changes the wire format or the parameter-file contract on both sides at
 * once.
 */
package com.BrasaLin.Batch;

/**
 * Shared constants for communication between the {@link BatchLauncher} (inside the calling
 * application) and the standalone FlatironsBatch process.
 *
 * <p>All status reporting is performed over UDP using a single datagram protocol, which makes it
 * possible to broadcast progress to every listener on the LAN without the launcher having to keep
 * track of connections. The launcher passes the listening port, the shared job id and the
 * broadcast address to FlatironsBatch in the parameter file.
 */
public final class BatchConstants {

	/**
	 * The private constructor prevents instances; the other classes read every member directly as
	 * a static constant.
	 */
	private BatchConstants() {
		// static constants only
	}

	/** Magic token beginning every status datagram; lets listeners ignore unrelated traffic. */
	public static final String PROTOCOL_MAGIC = "FBATCH1";

	/** Default UDP port used for status broadcast when none is specified. */
	public static final int DEFAULT_PORT = 56123;

	/** IPv4 limited-broadcast address, suitable for "tell the whole LAN". */
	public static final String BROADCAST_ADDRESS = "255.255.255.255";

	// ---- Parameter-file keys ----

	/** Key for the shared job id (optional in the launcher; a UUID is generated when absent). */
	public static final String JOB_ID_KEY = "batch.jobId";

	/** Key for the UDP status port (optional in the launcher; {@link #DEFAULT_PORT} when absent). */
	public static final String STATUS_PORT_KEY = "batch.statusPort";

	/** Key for the broadcast address (optional in the launcher; when absent the system property of this name, else {@link #BROADCAST_ADDRESS}). */
	public static final String BROADCAST_ADDRESS_KEY = "batch.broadcastAddress";

	/** Key for the batch processor. */
	public static final String PROCESSOR_KEY = "batch.processor";

	/** Key for the job description. */
	public static final String DESCRIPTION_KEY = "batch.description";
}
