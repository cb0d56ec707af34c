/*
 * Shows a live table of batch jobs built from UDP status datagrams. A StatusListener thread
 * decodes each datagram and calls onStatus, which queues the update onto the event dispatch thread
 * so that network-driven model changes happen there. BatchTableModel keeps one row per job
 * description and fires row events that JTable repaints with the state and progress renderers. A
 * one-second Swing timer re-fires only the run-time cells of unfinished jobs, so their elapsed
 * time advances between broadcasts. The constructor starts both the timer and a listener on the
 * default port, and close must be called to stop them and release the socket.
 */
package com.BrasaLin.Batch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * GUI panel that monitors the status of submitted FlatironsBatch jobs received via UDP
 * broadcast and displays a table of job descriptions, hosts, states, progress and messages.
 *
 * <p>The panel listens on a UDP port using a {@link StatusListener} and folds each received
 * {@link BatchStatus} into a table keyed by description (so repeated broadcasts of the same job
 * update its row rather than adding a new one).
 *
 * <p>Typical use:
 * <pre>{@code
 * BatchMonitorPanel monitor = new BatchMonitorPanel();
 * myTabbedPane.addTab("Batch", monitor);
 * ...
 * monitor.close();   // when the application shuts down
 * }</pre>
 *
 * <p>All Swing updates are performed on the event dispatch thread.
 *
 */
public final class BatchMonitorPanel extends JPanel implements AutoCloseable {

	// ----------------------------------------------------------------------------------------
	// Table model for the monitored jobs
	// ----------------------------------------------------------------------------------------

	/**
	 * Table model holding the latest {@link BatchStatus} for each monitored job. Rows are kept in
	 * the order in which jobs were first seen.
	 */
	private static final class BatchTableModel extends AbstractTableModel {

		/** Column indices. */
		static final int COL_DESCRIPTION = 0;
		static final int COL_HOST = 1;
		static final int COL_STATE = 2;
		static final int COL_PROGRESS = 3;
		static final int COL_MESSAGE = 4;
		static final int COL_RUNTIME = 5;

		/**
		 * Header text in column-index order. getColumnCount is this array's length, so adding a
		 * column means adding a name here, an index constant and a getValueAt case.
		 */
		private static final String[] columnNames = { "Description", "Host", "State", "Progress",
				"Message", "Run time" };

		/** Latest status per job, keyed by {@link BatchStatus#getDescription()}. */
		private final Map<String, BatchStatus> statusByJob = new LinkedHashMap<>();

		/** Job keys in row order. */
		private final ArrayList<String> jobOrder = new ArrayList<>();
		
		/** Start time per job key, used for the elapsed run time. */
		private final Map<String, Long> startTimes = new HashMap<>();

		/** Add a new job row, or replace the row for an existing job with the new status. */
		void update(BatchStatus status) {
			// Rows are keyed by description, not job id. Two jobs with the same description
			// therefore share one row, and a job that changes its description gets a new row.
			String key = status.getDescription();
			
			// Prefer the start time stamped by the broadcaster, which travels with every status.
			if (status.getStartedAt() > 0)
				startTimes.put(key, status.getStartedAt());
			else
				// Fallback for senders that don't stamp a start time.
				startTimes.putIfAbsent(key, status.getTimestamp());
			
			// An existing key keeps its row position and only that row is repainted; its index is
			// found by a linear scan of jobOrder.
			if (statusByJob.containsKey(key)) {
				statusByJob.put(key, status);
				int row = jobOrder.indexOf(key);
				fireTableRowsUpdated(row, row);
			} else {
				// A new key is added to both collections together. jobOrder and statusByJob must
				// always hold the same keys, because statusAt looks up the map through the list.
				statusByJob.put(key, status);
				jobOrder.add(key);
				int row = jobOrder.size() - 1;
				fireTableRowsInserted(row, row);
			}
		}

		/** Remove all jobs that have reached a terminal state (DONE or ERROR). */
		void removeFinished() {
			// Walks from the last row to the first, so removing a row does not shift the indices
			// of rows still to be visited. Each deletion fires its own event using the row's index
			// at that moment.
			for (int row = jobOrder.size() - 1; row >= 0; row--) {
				BatchStatus status = statusByJob.get(jobOrder.get(row));
				BatchState state = status.getState();
				
				if (state == BatchState.DONE || state == BatchState.ERROR) {
					startTimes.remove(jobOrder.get(row));
					// jobOrder.remove(row) returns the removed key, which is then removed from the
					// map, keeping the list and the map in step.
					statusByJob.remove(jobOrder.remove(row));
					fireTableRowsDeleted(row, row);
				}
			}
		}

		/**
		 * Refresh only the run-time cell of every job still in progress, so the elapsed counter
		 * ticks forward without re-firing the whole table.
		 */
		void refreshElapsed() {
			// Finished rows are skipped because their run time is frozen at the final timestamp
			// and would not change.
			for (int row = 0; row < jobOrder.size(); row++)
				if (!isFinished(statusAt(row).getState()))
					fireTableCellUpdated(row, COL_RUNTIME);
		}

		private static boolean isFinished(BatchState state) {
			return state == BatchState.DONE || state == BatchState.ERROR;
		}

		/**
		 * @return the elapsed run time for a job, formatted H:MM:SS, or M:SS under an hour.
		 *         An empty string for a job whose start time was never observed.
		 */
		private String elapsedText(BatchStatus s) {
			Long started = startTimes.get(s.getDescription());
			if (started == null)
				return "";
				
			// A finished job measures up to the timestamp of its DONE or ERROR status, so its time
			// stops there. A running job measures up to now, which the timer refreshes every
			// second.
			long end = isFinished(s.getState()) ? s.getTimestamp() : System.currentTimeMillis();
			// Math.max clamps the result to 0 when the sender's clock is ahead of this machine's
			// and the start time lies after the end time.
			long seconds = Math.max(0, (end - started) / 1000);
			// Worked example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as
			// 1:02:05; 125 seconds has no hours and is shown as 2:05.
			long hours = seconds / 3600;
			long minutes = (seconds % 3600) / 60;
			seconds = seconds % 60;
			if (hours > 0)
				return String.format("%d:%02d:%02d", hours, minutes, seconds);
			else
				return String.format("%d:%02d", minutes, seconds);
		}

		private BatchStatus statusAt(int row) {
			return statusByJob.get(jobOrder.get(row));
		}

		@Override
		public int getRowCount() {
			return jobOrder.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Reporting Double for the progress column matches the boxed double that getValueAt
			// returns there. The bar itself comes from the renderer the constructor sets on that
			// column.
			return column == COL_PROGRESS ? Double.class : String.class;
		}

		@Override
		public Object getValueAt(int row, int column) {
			BatchStatus s = statusAt(row);

			switch (column) {
			case COL_DESCRIPTION:
				return s.getDescription();
			case COL_HOST:
				return s.getHost();
			case COL_STATE:
				// The state is returned as its enum name, which StateRenderer compares against
				// DONE and ERROR to pick the colour.
				return s.getState().name();
			case COL_PROGRESS:
				// The fraction is passed through unscaled; ProgressRenderer multiplies it by 100.
				return s.getProgress();
			case COL_MESSAGE:
				return s.getMessage();
			case COL_RUNTIME:
				return elapsedText(s);
			default:
				return "";
			}
		}
	}

	// ----------------------------------------------------------------------------------------
	// Cell renderers
	// ----------------------------------------------------------------------------------------

	/** Renders the progress column as a percentage progress bar. */
	private static final class ProgressRenderer extends JProgressBar implements TableCellRenderer {

		ProgressRenderer() {
			// The bar's range is 0..100, so it takes whole percentages.
			super(0, 100);
			setStringPainted(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// A value that is not a Double shows as 0%. A fraction such as 0.456 becomes 45.6,
			// rounds to 46 and prints as 46%.
			double fraction = (value instanceof Double) ? (Double) value : 0.0;
			int percent = (int) Math.round(fraction * 100.0);
			setValue(percent);
			setString(percent + "%");
			// One bar component is reconfigured and returned for every cell, since Swing paints
			// each cell with the renderer in turn.
			return this;
		}
	}

	/** Renders the State column in red (ERROR) or green (DONE); other states use the table's foreground. */
	private static final class StateRenderer extends DefaultTableCellRenderer {
		private static final Color GREEN = new Color(0, 140, 0);

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			
			// The default renderer supplies the background, selection and focus handling; only the
			// foreground colour is changed below.
			JComponent comp =
					(JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					
			// Selected rows keep the selection foreground set by the default renderer, so
			// highlighted text stays readable.
			if (!isSelected) {
				// The explicit reset to the table foreground for other states is needed because
				// setForeground on this reused renderer persists, so a later cell would otherwise
				// stay red or green.
				String state = String.valueOf(value);
				if (BatchState.ERROR.name().equals(state))
					comp.setForeground(Color.RED);
				else
					if (BatchState.DONE.name().equals(state))
						comp.setForeground(GREEN);
					else
						comp.setForeground(table.getForeground());
			}
			return comp;
		}
	}

	// ----------------------------------------------------------------------------------------
	// Instance state
	// ----------------------------------------------------------------------------------------

	private final BatchTableModel tableModel = new BatchTableModel();
	/**
	 * The table reads all its rows and columns from tableModel, so every change must go through
	 * the model's fire methods to be shown.
	 */
	private final JTable table = new JTable(tableModel);
	/**
	 * listenOnPort replaces this listener and close clears it; both methods are synchronized on
	 * the panel.
	 */
	private StatusListener statusListener;
	/** Ticks the run-time column for jobs still running; stopped again by {@link #close()}. */
	private final Timer refreshTimer;

	// ----------------------------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------------------------

	/** Creates the monitor panel and starts listening on the default UDP status port. */
	public BatchMonitorPanel() {
		super(new BorderLayout());
		
		table.setFillsViewportHeight(true);
		table.setRowHeight(22);
		// Renderers are attached by column index, so these must match the model's COL_ constants.
		table.getColumnModel().getColumn(BatchTableModel.COL_STATE).setCellRenderer(new StateRenderer());
		table.getColumnModel().getColumn(BatchTableModel.COL_PROGRESS).setCellRenderer(new ProgressRenderer());
		add(new JScrollPane(table), BorderLayout.CENTER);
		
		// Tick only the run-times of jobs still running to keep them updating.
		refreshTimer = new Timer(1000, e -> tableModel.refreshElapsed());
		// A javax.swing.Timer fires on the event dispatch thread, so refreshElapsed can fire table
		// events directly. It repeats every 1000 ms until close stops it.
		refreshTimer.setRepeats(true);
		refreshTimer.start();
		
		try {
			// A failure to bind the default port, for example when another process already holds
			// it, is printed and ignored. The panel is then shown with no listener until
			// listenOnPort succeeds.
			listenOnDefaultPort();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ----------------------------------------------------------------------------------------
	// Public API
	// ----------------------------------------------------------------------------------------

	/** Begins monitoring on the default port (also done automatically in the constructor). */
	public synchronized void listenOnDefaultPort() throws Exception {
		// Delegates to listenOnPort, so calling this while already on the default port does
		// nothing.
		listenOnPort(BatchConstants.DEFAULT_PORT);
	}

	/** Begins monitoring on an explicit UDP port, in place of the one it listens on; does nothing if already listening on it. */
	public synchronized void listenOnPort(int port) throws Exception {
		// An existing listener on a different port is closed before the new socket is bound, which
		// frees its port.
		if (statusListener != null) {
			if (statusListener.getPort() == port)
				return;
			statusListener.close();
		}
		// onStatus is the consumer, so every status decoded on the new listener's thread is handed
		// over to the event dispatch thread.
		statusListener = new StatusListener(port, this::onStatus);
	}

	/** Remove all jobs that have reached a terminal state (DONE or ERROR). */
	public void refreshTable() {
		// Finished jobs are removed only when this is called. Until then they stay in the table
		// with their final state and frozen run time.
		tableModel.removeFinished();
	}

	/** Stop listening and free the UDP socket. Safe to call more than once. */
	@Override
	public synchronized void close() {
		// The timer is stopped here and listenOnPort never restarts it, so run times stop ticking
		// after close even if listening resumes.
		refreshTimer.stop();
		// The null check, together with clearing the field, makes repeated close calls harmless.
		if (statusListener != null) {
			statusListener.close();
			statusListener = null;
		}
	}

	// ----------------------------------------------------------------------------------------
	// Internals
	// ----------------------------------------------------------------------------------------

	/** Marshals an incoming status onto the event dispatch thread and updates the table. */
	private void onStatus(BatchStatus status) {
		// This runs on the listener thread. invokeLater defers the model change to the event
		// dispatch thread, and queued updates run in arrival order.
		SwingUtilities.invokeLater(() -> tableModel.update(status));
	}

	// ----------------------------------------------------------------------------------------
	// Convenience: open the monitor in its own window on a given port
	// ----------------------------------------------------------------------------------------

	/**
	 * Opens the batch-job monitor in a new, resizable window.
	 *
	 * @param port status port to listen on
	 */
	public static void openMonitorWindow(int port) throws Exception {
		// The window is built on the event dispatch thread, directly if already there and
		// otherwise queued. In the queued case this method may return before the window exists.
		Runnable openWindow = () -> {
			try {
				// The constructor first binds the default port. listenOnPort then switches to the
				// requested port, or keeps the default if the two are the same.
				BatchMonitorPanel panel = new BatchMonitorPanel();
				panel.listenOnPort(port);

				JFrame frame = new JFrame("FlatironsBatch Monitor  (udp:" + port + ")");
				// DISPOSE_ON_CLOSE makes windowClosed fire, which stops the panel's timer and
				// closes its socket so the port is free for a later monitor.
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						panel.close();
					}
				});
				frame.getContentPane().add(panel);
				frame.setSize(720, 300);
				frame.setLocationByPlatform(true);
				frame.setVisible(true);
			} catch (Exception e) {
				// Exceptions from binding are wrapped as unchecked. When the window is queued via
				// invokeLater, they are thrown on the event dispatch thread rather than to the
				// caller of openMonitorWindow.
				throw new RuntimeException(e);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			openWindow.run();
		else
			SwingUtilities.invokeLater(openWindow);
	}
}
