/*
 * Holds the geometry of a regular grid whose cell i, j is centred at the origin plus i cell widths
 * in x and j cell heights in y, and maps world positions to cell indices. locateCell writes its
 * answer into the public cellX and cellY fields, which buildTransect and subclasses read straight
 * after each call, so those fields hold only the latest lookup. The offset helpers clamp neighbour
 * windows to the grid, and the matches methods compare two geometries within tolerances.
 */
package com.BrasaLin.grid2;

import com.PecosCore.util.ErrorLogger;
import java.util.ArrayList;

/**
 * Geometry of a regular grid: origin, cell size and cell counts.
 */
public class GridBase
{
	public static final String EXTENSION=".grid3d";
	
	protected double originX=0;
    protected double originY=0;
    
    protected double cellWidth=100;
    protected double cellHeight=100;
	
    /**
     * Row index follows x and column index follows y, as locateCell shows.
     */
    protected int rowCount=1;
    protected int colCount=1;

	public double queryX=0;
	public double queryY=0;
	public int cellX=0;
	public int cellY=0;

    public Grid2d toGrid() throws Exception
	{
		try
		{
			
			return new Grid2d(originX,originY,cellWidth,rowCount,colCount);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	/**
	 * Clamps rowIndex minus offset into 0..rowCount-1, so row 1 with offset 3 gives 0; the other
	 * three helpers do the same for the upper side and for columns.
	 */
	protected int lowerRowIndex(int rowIndex,int offset)
	{
		int indexBelow=Math.max(0,rowIndex-offset);
		return Math.min(rowCount-1,indexBelow);

	}

	protected int upperRowIndex(int rowIndex,int offset)
	{
		
		int indexAbove=Math.max(0,rowIndex+offset);
		return Math.min(rowCount-1,indexAbove);

	}
	
	protected int lowerColIndex(int colIndex,int offset)
	{
		int indexBelow=Math.max(0,colIndex-offset);
		return Math.min(colCount-1,indexBelow);

	}
	
	protected int upperColIndex(int colIndex,int offset)
	{
		int indexAbove=Math.max(0,colIndex+offset);
		return Math.min(colCount-1,indexAbove);

	}
	
	/**
	 * A partial block still counts, so 45 rows with blockSize 20 give 3 coarse rows, and the
	 * coarse origin sits at the centre of the first block, 9.5 cell widths in for blockSize 20.
	 * Sizes below 1 become 1, and no values are carried over.
	 */
	public SurfaceGrid downsample(int blockSize) throws Exception
	{
		try
		{
			blockSize=Math.max(blockSize,1);
			int cRows=rowCount/blockSize;
			if(rowCount%blockSize!=0)cRows++;
			
			int cCols=colCount/blockSize;
			if(colCount%blockSize!=0)cCols++;
			
			double cDeltaX=blockSize*cellWidth;
			double cDeltaY=blockSize*cellHeight;
			double cOriginX=this.originX+((double)blockSize/2-.5)*this.cellWidth;
			double cOriginY=this.originY+((double)blockSize/2-.5)*this.cellHeight;
			return new SurfaceGrid(cOriginX,cOriginY,cDeltaX,cDeltaY,cRows,cCols);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	

	public double getOriginY()
	{
		return originY;
	}

	public double getCellHeight()
	{
		return cellHeight;
	}

	public int getColCount()
	{
		return colCount;
	}

	public double getOriginX()
	{
		return originX;
	}

	public double getCellWidth()
	{
		return cellWidth;
	}

	public int getRowCount()
	{
		return rowCount;
	}
	
	/**
	 * Rounds to the nearest cell centre and clamps to the grid, so with origin 0 and width 100,
	 * x=149 gives 1, x=151 gives 2 and any x below -50 gives 0.
	 */
	public void locateCell(double x1,double y1) throws Exception
	{
		try
		{
			queryX=x1;
			queryY=y1;

			cellX=(int)Math.round((x1-originX)/cellWidth);
			cellX=Math.max(cellX,0);
			cellX=Math.min(cellX,rowCount-1);

			cellY=(int)Math.round((y1-originY)/cellHeight);
			cellY=Math.max(cellY,0);
			cellY=Math.min(cellY,colCount-1);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}




	/**
	 * Reused between transects: the list only grows, so entries past sampleCount keep points from
	 * earlier calls.
	 */
	public ArrayList<TransectPoint> transectPoints=new ArrayList<TransectPoint>();
	public int sampleCount=0;
	public double step=10;
	public double angle;
	public double length;

	public void buildTransect(double x1,double y1,double x2,double y2) throws Exception
	{
		//sets up the transect points for cross-sections.


		try
		{

			double deltaX=x2-x1;
			double deltaY=y2-y1;
			angle=Math.atan2(deltaY,deltaX);
			length=Math.sqrt(deltaX*deltaX+deltaY*deltaY);

			sampleCount=4+(int)(length/this.cellWidth);

			step=length/(sampleCount-1);
			double deltaXStep=(deltaX)/(sampleCount-1);
			double deltaYStep=(deltaY)/(sampleCount-1);

			while(transectPoints.size()<=sampleCount) transectPoints.add(new TransectPoint());

			for(int a=0;a<sampleCount;a++)
			{
				TransectPoint pointObject=transectPoints.get(a);
				pointObject.index=a;
				pointObject.x=x1+deltaXStep*a;
				pointObject.y=y1+deltaYStep*a;
				this.locateCell(pointObject.x,pointObject.y);
				pointObject.cellX=this.cellX;
				pointObject.cellY=this.cellY;
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	
	public boolean matchesGeometryOf(GridBase otherGrid) throws Exception
	{		
		try
		{
			return otherGrid.matchesGeometry(this.originX,this.originY,this.cellWidth,
				this.cellHeight,this.rowCount,this.colCount);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	/**
	 * Counts must match exactly, cell sizes within 0.01 and origins within 1 world unit.
	 */
	public boolean matchesGeometry(double originX,double originY,double cellWidth,double cellHeight,int rows,int cols) throws Exception
	{
		try
		{
			if(rows!=this.rowCount)return false;
			if(cols!=this.colCount)return false;
			if(Math.abs(this.cellWidth-cellWidth)>.01)return false;
			if(Math.abs(this.cellHeight-cellHeight)>.01)return false;
			if(Math.abs(this.originX-originX)>1)return false;
			if(Math.abs(this.originY-originY)>1)return false;
			return true;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
}
