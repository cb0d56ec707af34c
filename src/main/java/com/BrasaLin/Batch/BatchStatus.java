/*
 * Carries one status report of a batch job and converts it to and from the pipe-separated text
 * that travels in each UDP datagram. StatusBroadcaster builds instances and sends the text from
 * encode. StatusListener feeds received text to parse, which rejects anything that lacks the magic
 * token, and may add the sender's address with withHost before BatchMonitorPanel shows the result.
 * Field order in encode and parse must stay identical, and the host and start time come last so
 * that shorter datagrams without them still parse.
 */
package com.BrasaLin.Batch;

/**
 * An immutable snapshot of the status of a batch job.
 *
 * <p>A {@code BatchStatus} is encoded as a single pipe-delimited UDP datagram (see
 * {@link #encode()}) rather than using Java serialization, so datagrams remain small and
 * readable without loading application classes on receipt.
 *
 */
public final class BatchStatus {

	private final String description;
	private final BatchState state;
	private final double progress; // 0.0 .. 1.0
	private final String message;
	private final String jobId;
	private final long timestamp; // epoch millis
	private final String host; // name or address of the machine the job runs on
	private final long startedAt; // epoch millis; 0 = unknown

	public BatchStatus(String jobId, String description, BatchState state, double progress,
			String message, long timestamp, String host, long startedAt) {
		// Null strings are replaced so that the getters never return null: a null job id becomes
		// NotSet and the other strings become empty.
		this.jobId = jobId == null ? "NotSet" : jobId;
		this.description = (description == null) ? "" : description;
		this.state = state;
		this.progress = progress;
		this.message = (message == null) ? "" : message;
		this.timestamp = timestamp;
		this.host = (host == null) ? "" : host;
		this.startedAt = startedAt;
	}

	public BatchStatus(String jobId, String description, BatchState state, double progress,
			String message, long timestamp) {
		// The shorter constructors leave host empty and startedAt 0. The monitor then falls back
		// to the status timestamp to start its run-time count.
		this(jobId, description, state, progress, message, timestamp, "", 0L);
	}

	public BatchStatus(String jobId, String description, BatchState state, double progress,
			String message) {
		this(jobId, description, state, progress, message, System.currentTimeMillis());
	}

	public String getJobId() {
		return jobId;
	}

	public String getDescription() {
		return description;
	}

	public BatchState getState() {
		return state;
	}

	public double getProgress() {
		return progress;
	}

	public String getMessage() {
		return message;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getHost() {
		return host;
	}

	/** Epoch-millis time the job began, as reported by its broadcaster, or 0 if unknown. */
	public long getStartedAt() {
		return startedAt;
	}

	/**
	 * @return a copy of this status with the host set (used to fill in the sender's address when
	 *         the datagram itself did not carry one).
	 */
	public BatchStatus withHost(String newHost) {
		return new BatchStatus(jobId, description, state, progress, message, timestamp, newHost,
				startedAt);
	}

	/** Encodes this status as a single pipe-delimited datagram. */
	public String encode() {
		// Field order is magic, job id, description, state, progress, timestamp, message, host,
		// start time, and parse reads them in the same order. Only the free-text fields are
		// sanitized. Example: FBATCH1|j1|Run A|RUNNING|0.5|1000|half|pc1|900.
		return BatchConstants.PROTOCOL_MAGIC + "|" + sanitize(jobId) + "|"
				+ sanitize(description) + "|" + state.name() + "|" + progress + "|" + timestamp + "|"
				+ sanitize(message) + "|" + sanitize(host) + "|" + startedAt;
	}

	/**
	 * Parses a status datagram produced by {@link #encode()}.
	 *
	 * @param datagram the raw datagram text
	 * @return the parsed status
	 * @throws Exception if the datagram is not a valid batch status message
	 */
	public static BatchStatus parse(String datagram) throws Exception {
		if (datagram == null)
			throw new Exception("null status datagram");
	
		// At most nine fields; the last one keeps any remaining text.
		String[] parts = datagram.split("\\|", 9);
		
		// The split limit of 9 keeps any further pipes inside the last field. At least 7 fields
		// are required, so datagrams without host and start time are still accepted.
		if (parts.length < 7 || !parts[0].equals(BatchConstants.PROTOCOL_MAGIC))
			throw new Exception("not a FlatironsBatch status datagram");
	
		String jobId = parts[1];
		String description = parts[2];
		// valueOf throws for an unknown state name, and parseDouble and parseLong throw on bad
		// numbers, so a malformed datagram fails here instead of producing a partial status.
		BatchState state = BatchState.valueOf(parts[3]);
		double progress = Double.parseDouble(parts[4]);
		long timestamp = Long.parseLong(parts[5]);
		String message = parts[6];
		
		// Host field is optional; default to empty when absent.
		String host = parts.length > 7 ? parts[7] : "";
		
		// Start-time field is optional; default to 0 (unknown) when absent.
		long startedAt = 0L;
		
		if (parts.length > 8)
			try {
				// Only the start time is tolerant of bad input: a malformed value leaves 0. trim
				// removes whitespace around the last field before parsing.
				startedAt = Long.parseLong(parts[8].trim());
			} catch (NumberFormatException ignored) {
				// Malformed start time - treat as unknown.
			}

		return new BatchStatus(jobId, description, state, progress, message, timestamp, host, startedAt);
	}

	/** Replaces the reserved pipe character and line breaks so they cannot corrupt the delimited format. */
	private static String sanitize(String s) {
		if (s == null)
			return "";
		// Pipes become slashes and line breaks become spaces. Text therefore comes back with those
		// characters altered but can never shift the field positions.
		return s.replace('|', '/').replace('\n', ' ').replace('\r', ' ');
	}

	@Override
	public String toString() {
		// Progress is shown as a percentage with one decimal place, so 0.456 prints as 45.6%.
		return "BatchStatus{" + description + " " + state + " "
				+ String.format("%.1f%%", progress * 100.0) + " '" + message + "'"
				+ (host.isEmpty() ? "" : " @" + host) + "}";
	}
}
