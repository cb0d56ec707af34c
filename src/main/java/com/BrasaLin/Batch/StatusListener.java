/*
 * Receives status datagrams on a bound UDP port on a background daemon thread and passes each one
 * that parses as a BatchStatus to a consumer. The constructor binds the socket and starts the
 * thread at once, so the consumer can be called before the caller's own setup has finished. close
 * clears the running flag and closes the socket. That makes the blocked receive throw, which the
 * loop then treats as shutdown.
 */
package com.BrasaLin.Batch;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Receives UDP status broadcasts from one or more FlatironsBatch jobs on a specific port and hands
 * each decoded {@link BatchStatus} to a consumer (for example a Swing monitor panel).
 *
 * <p>The listener runs on a dedicated daemon thread. Malformed datagrams (traffic not belonging to
 * FlatironsBatch) are silently ignored.
 *
 * <p>The consumer is invoked on the listener thread; callers that update Swing components must
 * marshal onto the event dispatch thread (see {@link BatchMonitorPanel}).
 *
 */
public final class StatusListener implements AutoCloseable {

	private final DatagramSocket socket;
	private final Consumer<BatchStatus> consumer;
	private final Thread thread;
	private volatile boolean running = true;

	/**
	 * Starts listening for status broadcasts on the specified UDP port.
	 *
	 * @param port     the UDP port to bind (use {@link BatchConstants#DEFAULT_PORT} normally)
	 * @param consumer callback invoked for each received status
	 * @throws Exception if the socket cannot be bound (e.g. port already in use)
	 */
	public StatusListener(int port, Consumer<BatchStatus> consumer) throws Exception {
		this.consumer = consumer;
		// Bind to all local interfaces so broadcasts arrive regardless of which NIC they use.
		socket = new DatagramSocket(port);
		socket.setBroadcast(true);
		thread = new Thread(this::receiveLoop, "FlatironsBatch-status-listener");
		// A daemon thread does not keep the JVM alive, so a listener left unclosed will not block
		// application exit.
		thread.setDaemon(true);
		thread.start();
	}

	private void receiveLoop() {
		// One 8192-byte buffer is reused for every datagram; receive truncates any longer datagram
		// to this size.
		byte[] buffer = new byte[8192];
		while (running) {
			try {
				// A new packet on each pass resets the length to the full buffer, since receive
				// shrinks it to the size of the datagram just read.
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String datagram = new String(packet.getData(), packet.getOffset(),
						packet.getLength(), StandardCharsets.UTF_8);
				BatchStatus status;
				try {
					status = BatchStatus.parse(datagram);
				} catch (Exception notOurs) {
					continue; // not a FlatironsBatch datagram; ignore
				}
				// Fall back to the sender's address if the datagram carried no host name.
				if (status.getHost().isEmpty() && packet.getAddress() != null)
					status = status.withHost(packet.getAddress().getHostAddress());
				// The consumer runs on this thread. Any exception it throws is caught below, and
				// the loop keeps receiving while running.
				consumer.accept(status);
			} catch (Exception e) {
				// Errors while running are ignored and the loop tries again. After close, the
				// exception from the closed socket ends the thread.
				if (!running)
					break; // socket closed during shutdown
			}
		}
	}

	/** @return the port this listener is bound to */
	public int getPort() {
		return socket.getLocalPort();
	}

	/** Stops the listener thread and releases the socket. Safe to call more than once. */
	@Override
	public void close() {
		// running is cleared before the socket closes, so when receive fails the loop sees false
		// and exits instead of retrying.
		running = false;
		socket.close();
	}
}
