// Stand-in for the PecosCore library's GeometryState (the trace geometry kept to undo a picker change), written from its callers in this program.
package com.PecosCore.Undo;

public class GeometryState
{
}
