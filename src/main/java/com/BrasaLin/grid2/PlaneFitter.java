/*
 * Accumulates the 3x3 normal equations of a least-squares plane point by point; fit can run at any
 * time and solves them with Matrix.solve, so points can still be added and the plane fitted again.
 */
package com.BrasaLin.grid2;

/** Sums points, then fits the least-squares plane z = a*x + b*y + c. */
public class PlaneFitter  {
	public double a=0,b=0,c=0; //Plane coefficients
	protected Matrix sums=new Matrix(3,3),rhs=new Matrix(3,1); //Normal equations
	/** Add a data point. */
	public void addPoint(double x,double y,double z) {
		double[] row={x,y,1};
		for (int i=0;i<3;i++) {
			// Each point adds the outer product of (x, y, 1) with itself to sums and (x, y, 1)
			// times z to rhs.
			for (int j=0;j<3;j++) sums.values[i][j]+=row[i]*row[j];
			rhs.values[i][0]+=row[i]*z;
		}
	}
	/** Fits the plane; needs three points not on one line, else the solve throws. */
	public void fit() {
		Matrix p=sums.solve(rhs);
		a=p.values[0][0]; b=p.values[1][0]; c=p.values[2][0];
	}
}
