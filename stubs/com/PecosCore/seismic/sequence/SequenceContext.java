// Stand-in for the PecosCore library's SequenceContext (the state shared by the workers of one sequence run), written from its callers in this program.
package com.PecosCore.seismic.sequence;

public class SequenceContext
{
	public boolean active = false;
	public boolean batchMode = false;
	public boolean batchJob = false;
}
