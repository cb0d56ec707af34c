/*
 * A surface grid made over an extent from the given origin, spacing and size, keeping the
 * asked-for resolution beside it.
 */
package com.BrasaLin.grid2;

/**
 * A surface grid over a project extent. resolutionProduct is the number of fine cells per grid
 * cell that the maker asked for.
 */
public class ExtentGrid extends SurfaceGrid
{
	protected int resolutionProduct;

	public ExtentGrid(double x,double y,double deltaX,double deltaY,int rows,int cols,int resolutionProduct) throws Exception
	{
		super(x,y,deltaX,deltaY,rows,cols);
		this.resolutionProduct=resolutionProduct;
	}
}
