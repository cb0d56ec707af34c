// Stand-in for the PecosCore library's Controller (the test menu's reset), written from its callers in this program.
package com.PecosCore.control;

import com.PecosCore.util.Broadcaster;

public class Controller
{
	/** Forgets the selection and tells the windows to reload their gathers. */
	public static void reset()
	{
		Broadcaster.selectShot(null, -1);
		Broadcaster.selectReceiver(null, -1);
		Broadcaster.broadcastReloadAllGathers(null);
	}
}
