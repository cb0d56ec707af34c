/*
 * Holds a dense matrix and solves square systems with one or more right-hand sides by Gaussian
 * elimination with partial pivoting, working on copies so neither this matrix nor b changes.
 */
package com.BrasaLin.grid2;

/** A dense matrix of doubles, values[row][column], with a linear solver. */
public class Matrix  {
	public double[][] values;
	public Matrix(int rows,int cols) { values=new double[rows][cols]; }
	/** Solves this*X=b by Gaussian elimination with partial pivoting.
	@param b right-hand side, one column per system
	@return X, with as many rows as this matrix has columns */
	public Matrix solve(Matrix b) {
		int n=values.length,m=b.values[0].length;
		double[][] a=new double[n][];
		double[][] x=new double[n][];
		// Rows are cloned, so swapping and elimination leave the caller's arrays as they were.
		for (int i=0;i<n;i++) { a[i]=values[i].clone(); x[i]=b.values[i].clone(); }
		for (int c=0;c<n;c++) {
			int p=c; //Row with the largest pivot
			// The largest magnitude in the column is taken as pivot, which keeps the multipliers f
			// at most 1 in size.
			for (int r=c+1;r<n;r++) if (Math.abs(a[r][c])>Math.abs(a[p][c])) p=r;
			// A pivot this small means no usable pivot is left in the column, and the system has
			// no unique solution.
			if (Math.abs(a[p][c])<1e-300) throw new ArithmeticException("Matrix is singular");
			// Rows of a and x are swapped together so each equation keeps its own right-hand side.
			double[] t=a[p]; a[p]=a[c]; a[c]=t; t=x[p]; x[p]=x[c]; x[c]=t;
			for (int r=c+1;r<n;r++) {
				double f=a[r][c]/a[c][c];
				for (int k=c;k<n;k++) a[r][k]-=f*a[c][k];
				for (int k=0;k<m;k++) x[r][k]-=f*x[c][k];
			}
		}
		Matrix result=new Matrix(n,m);
		// Back substitution from the last row up: each unknown uses the ones already solved below
		// it.
		for (int r=n-1;r>=0;r--) for (int k=0;k<m;k++) {
			double s=x[r][k];
			for (int c=r+1;c<n;c++) s-=a[r][c]*result.values[c][k];
			result.values[r][k]=s/a[r][r];
		}
		return result;
	}
}
