// Stand-in for the PecosCore library's ProgressTracker (prints how long each marked step took), written from its callers in this program.
package com.PecosCore.util;

public class ProgressTracker
{
	protected static final ProgressTracker instance = new ProgressTracker();
	protected long last = System.currentTimeMillis();

	public static ProgressTracker getInstance() { return instance; }

	/** Prints the label with the milliseconds since the previous mark. */
	public synchronized void mark(String label)
	{
		long now = System.currentTimeMillis();
		System.out.println("Progress " + label + ": " + (now - last) + " ms");
		last = now;
	}
}
