// Stand-in for the PecosCore library's GeometryState (the trace geometry kept to undo a picker change), written from its callers in this program.
package com.PecosCore.Undo;

public class GeometryState
{
	// Shot easting, shot northing, receiver easting, receiver northing of each trace, as EnsembleUtil.captureGeometry keeps them.
	public double[][] positions = new double[4][0];
}
