// Stand-in for the PecosCore library's FaceCollection (the corner points of model faces, drawn on the picking basemap), written from its callers in this program.
package com.PecosCore.Data.Mesh;

import java.util.ArrayList;

import com.PecosCore.Data.Points.PointSet;

public class FaceCollection implements PointSet
{
	protected ArrayList<double[]> points = new ArrayList<>();

	public int size() { return points.size(); }

	public double getX(int index) { return points.get(index)[0]; }

	public double getY(int index) { return points.get(index)[1]; }
}
