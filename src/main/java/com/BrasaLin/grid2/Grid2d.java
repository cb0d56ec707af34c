package com.BrasaLin.grid2;

import com.PecosCore.util.ErrorLogger;

/**
 * A surface grid built from scattered points: the points are binned into cells, empty cells are
 * filled by inverse distance, and the result may be smoothed.
 */
public class Grid2d extends SurfaceGrid
{
	/** When true, compute smooths the estimated surface over a radius of one cell. */
	public boolean smoothing=false;

	protected double[] pointX,pointY,pointValue;

	public Grid2d()
	{

	}

	public Grid2d(double originX,double originY,double cellWidth,int rowCount,int colCount) throws Exception
	{
		super(originX,originY,cellWidth,cellWidth,rowCount,colCount);
	}

	/** A grid holding values[x][y], at origin 0,0 with spacing 1 until set. */
	public Grid2d(float[][] values) throws Exception
	{
		super(0,0,1,1,values.length,values[0].length);
		for(int xx=0;xx<rowCount;xx++) for(int yy=0;yy<colCount;yy++) this.values[xx][yy]=values[xx][yy];
	}

	public void setOrigin(double x,double y)
	{
		originX=x;
		originY=y;
	}

	public void setSpacing(double dx,double dy)
	{
		cellWidth=dx;
		cellHeight=dy;
	}

	public void setPoints(double[] x,double[] y,double[] value)
	{
		pointX=x;
		pointY=y;
		pointValue=value;
	}

	/**
	 * Grids the points over their extent widened by margin on every side, in square cells of
	 * cellSize. With fill, empty cells are estimated from the filled ones; otherwise they stay 0.
	 */
	public void compute(double margin,double cellSize,boolean fill) throws Exception
	{
		try
		{
			double minX=Double.MAX_VALUE,minY=Double.MAX_VALUE,maxX=-Double.MAX_VALUE,maxY=-Double.MAX_VALUE;
			for(int i=0;i<pointX.length;i++)
			{
				minX=Math.min(minX,pointX[i]); maxX=Math.max(maxX,pointX[i]);
				minY=Math.min(minY,pointY[i]); maxY=Math.max(maxY,pointY[i]);
			}
			int rows=1+(int)Math.ceil((maxX-minX+2*margin)/cellSize);
			int cols=1+(int)Math.ceil((maxY-minY+2*margin)/cellSize);
			this.initialize(minX-margin,minY-margin,cellSize,cellSize,rows,cols);
			this.reset(false);
			for(int i=0;i<pointX.length;i++) this.addPoint(pointX[i],pointY[i],(float)pointValue[i],1f);
			if(fill) this.estimate();
			else this.estimateFilledCells();
			if(smoothing) this.smoothRadius(1);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	protected void estimateFilledCells()
	{
		for(int xx=0;xx<rowCount;xx++) for(int yy=0;yy<colCount;yy++)
			if(pointCount[xx][yy]>0) values[xx][yy]=weightedSum[xx][yy]/weightSum[xx][yy];
	}

	/** The value of the cell holding (x,y); points outside the grid take the nearest edge cell. */
	public float interpolate(double x,double y) throws Exception
	{
		return valueAt(x,y);
	}
}
