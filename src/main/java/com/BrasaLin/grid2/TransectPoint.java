/*
 * A plain record of one transect sample: its order along the transect, its position and its cell.
 */
package com.BrasaLin.grid2;

/** One sample along a grid transect: its position and the grid cell holding it. */
public class TransectPoint
{
	public int index;
	public double x,y;
	public int cellX,cellY;
}
