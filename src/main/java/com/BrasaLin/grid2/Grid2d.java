/*
 * Builds a surface grid from scattered points and draws it as a map Layer. setPoints must come
 * before compute, which sizes the grid around the points, bins them with addPoint, then fills or
 * averages the cells and, with smoothing on, smooths over one cell. paint, writeCoordinates and
 * writeValues all read the same values array and do nothing while it is null, so the grid shows
 * and reports its extents only once it holds values.
 */
package com.BrasaLin.grid2;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Graphics2D;

/**
 * A surface grid built from scattered points: the points are binned into cells, empty cells are
 * filled by inverse distance, and the result may be smoothed. Drawn as coloured cells.
 */
public class Grid2d extends SurfaceGrid implements Layer
{
	/** When true, compute smooths the estimated surface over a radius of one cell. */
	public boolean smoothing=false;

	/**
	 * The caller's arrays are stored as they are, so changes made to them after setPoints show in
	 * the next compute.
	 */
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
		// Values are copied element by element, so later changes to the argument don't reach the
		// grid.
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
			// Starting the minima at MAX_VALUE and the maxima at -MAX_VALUE lets the first point
			// set both.
			double minX=Double.MAX_VALUE,minY=Double.MAX_VALUE,maxX=-Double.MAX_VALUE,maxY=-Double.MAX_VALUE;
			for(int i=0;i<pointX.length;i++)
			{
				minX=Math.min(minX,pointX[i]); maxX=Math.max(maxX,pointX[i]);
				minY=Math.min(minY,pointY[i]); maxY=Math.max(maxY,pointY[i]);
			}
			// Nodes cover the widened extent plus one: x from 0 to 95 with margin 5 and cell 10
			// gives 1 + ceil(105/10) = 12 rows.
			int rows=1+(int)Math.ceil((maxX-minX+2*margin)/cellSize);
			int cols=1+(int)Math.ceil((maxY-minY+2*margin)/cellSize);
			// The first node sits at (minX - margin, minY - margin), and rows run along x, columns
			// along y.
			this.initialize(minX-margin,minY-margin,cellSize,cellSize,rows,cols);
			this.reset(false);
			// Each point goes in with weight 1.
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
		// A cell that received points becomes weightedSum / weightSum; cells with no point are not
		// written here.
		for(int xx=0;xx<rowCount;xx++) for(int yy=0;yy<colCount;yy++)
			if(pointCount[xx][yy]>0) values[xx][yy]=weightedSum[xx][yy]/weightSum[xx][yy];
	}

	/** The value of the cell holding (x,y); points outside the grid take the nearest edge cell. */
	public float interpolate(double x,double y) throws Exception
	{
		return valueAt(x,y);
	}

	@Override
	public boolean isVisible(int depth) { return true; }

	@Override
	public int getLayer(int depth) { return 0; }

	@Override
	public void preparePaint(PaintContext context) { }

	/** Paints each cell in the colour of its value, centred on its node. */
	@Override
	public void paint(PaintContext context,int depth)
	{
		try
		{
			// Only pass 0 draws, so the cells are painted once however many passes the view makes.
			if(values==null || context.pass!=0) return;
			ColorScale colorScale=context.colorScale;
			ViewTransform view=context.transform;
			Graphics2D g=context.graphics;
			// Cell size in pixels, one wider than the scaled cell so neighbours leave no gap; abs
			// keeps it positive when the view flips an axis.
			int width=1+(int)Math.abs(cellWidth*view.getXScale()),height=1+(int)Math.abs(cellHeight*view.getYScale());
			for(int xx=0;xx<rowCount;xx++) for(int yy=0;yy<colCount;yy++)
			{
				// The node's world position mapped to the screen; the rectangle is then centred on
				// it.
				int screenX=(int)(view.getXOffset()+view.getXScale()*(originX+xx*cellWidth));
				int screenY=(int)(view.getYOffset()+view.getYScale()*(originY+yy*cellHeight));
				g.setColor(colorScale.getColor(values[xx][yy]));
				g.fillRect(screenX-width/2,screenY-height/2,width,height);
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void writeCoordinates(Extent x,Extent y,int depth)
	{
		if(values==null) return;
		// Extents reach half a cell past the outer nodes, matching the centred rectangles paint
		// draws.
		x.include(originX-0.5*cellWidth); x.include(originX+(rowCount-0.5)*cellWidth);
		y.include(originY-0.5*cellHeight); y.include(originY+(colCount-0.5)*cellHeight);
	}

	@Override
	public void writeValues(Extent extent,int depth)
	{
		if(values==null) return;
		// Every cell counts, including cells that were never filled.
		for(int xx=0;xx<rowCount;xx++) for(int yy=0;yy<colCount;yy++) extent.include(values[xx][yy]);
	}
}
