// Stand-in for the PecosCore library's Ensemble (a DataSet of one gather), written from its callers in this program.
package com.PecosCore.ensemble;

public class Ensemble extends DataSet
{
	public void copyTo(Ensemble target) { super.copyTo(target); }
}
