// Stand-in for the PecosCore library's SequenceContext (the state shared by the workers of one sequence run), written from its callers in this program.
package com.PecosCore.seismic.sequence;

import java.util.HashMap;

public class SequenceContext
{
	public boolean active = false;
	public boolean batchMode = false;
	public boolean batchJob = false;
	// Named values the workers hand on to each other (the input puts the current FileName), under both names they use.
	public HashMap<String, Object> properties = new HashMap<>();
	public HashMap<String, Object> values = properties;
}
