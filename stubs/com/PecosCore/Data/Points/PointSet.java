// Stand-in for the PecosCore library's PointSet (points with X and Y that a map layer draws), written from its callers in this program.
package com.PecosCore.Data.Points;

public interface PointSet
{
	int size();

	double getX(int index);

	double getY(int index);
}
