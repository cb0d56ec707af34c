package com.BrasaLin.grid2;

import com.PecosCore.Data.DataTable;
import com.PecosCore.collections.SpatialGrid;

import java.util.ArrayList;

/**
 * Grid-indexed set of points with data values and weights, used for distance-weighted interpolation.
 */
public class WeightedPointIndex {
	protected double cellSize; //cell size, in model units
	protected double[] xs,ys,values,weights; //point coordinates, values and weights; only the first count are valid
	protected int count=0; //number of points currently in set
	protected SpatialGrid<ArrayList<Integer>> grid; //indices into the above arrays, grouped by cell
	/**
	 * Bounds of occupied cells start inverted, so the first added point sets both min and max to
	 * its own cell.
	 */
	public int maxCellX=Integer.MIN_VALUE,minCellX=Integer.MAX_VALUE,maxCellY=Integer.MIN_VALUE,minCellY=Integer.MAX_VALUE;
	/** Constructor */
	public WeightedPointIndex(double cellSize,int maxPoints) {
		try {
			// The cell size is never below 20 model units; a request for 5 gives 20. The same
			// value also sets the distance scale in the interpolation weights.
			this.cellSize=Math.max(cellSize,20.0);
			grid=new SpatialGrid<>();
			xs=new double[maxPoints];
			ys=new double[maxPoints];
			values=new double[maxPoints];
			weights=new double[maxPoints];
		} catch(Exception e) {e.printStackTrace();}
	}
	/** Adds the points of a table to this index, skipping rows marked as killed
	@param table table with columns "Easting", "Northing", "Killed" and valueCol
	@param valueCol name of column containing data values
	@param weightCol name of column containing weights; if the table has no such column, every weight is 1 */
	public void addTable(DataTable table,String valueCol,String weightCol) {
		try {
			int xc=table.getColumnIndex("Easting");
			int yc=table.getColumnIndex("Northing");
			int vc=table.getColumnIndex(valueCol);
			int skipCol=table.getColumnIndex("Killed");
			// A negative index means the table has no weight column, so every point gets weight 1.
			int wCol=-99;
			if (table.hasColumn(weightCol)) wCol=table.getColumnIndex(weightCol);
			for(int r=0;r<table.getRowCount();r++) { //For each row...
				if (table.getBoolean(r,skipCol)) continue; //Skip bad locations.
				double x=table.getDouble(r,xc); //...get x coordinate...
				double y=table.getDouble(r,yc); //...get y coordinate...
				double v=table.getDouble(r,vc); //...and get data value
				double w=1.0;
				if (wCol>=0) w=table.getDouble(r,wCol);
				addPoint(x,y,v,w);
			}
		} catch(Exception e) {e.printStackTrace();}
	}
	/** Adds a point to this index
	@param x x coord in model units
	@param y y coord in model units
	@param value data value at the point
	@param wVal weight of the point */
	public void addPoint(double x,double y,double value,double wVal) {
		try {
			// At most maxPoints points are held. Once the arrays are full this line throws, the
			// exception is printed, and the point is not added, so count is unchanged.
			xs[count]=x;
			ys[count]=y; //Add the point to the array
			values[count]=value;
			weights[count]=wVal;
			// The cast truncates toward zero, so with cellSize 20 every x in (-20,20) falls in
			// cell 0.
			int cellX=(int)(x/cellSize),cellY=(int)(y/cellSize); //Add the point to the grid
			// Cell lists are created on first use, so only occupied cells are stored.
			if (!grid.contains(cellX,cellY)) grid.put(new ArrayList<>(),cellX,cellY); //If necessary, create a cell (arrayList)
			ArrayList<Integer> cell=grid.get(cellX,cellY);
			cell.add(new Integer(count)); //Find cell (arrayList) and then add point
			count++;
			maxCellX=Math.max(maxCellX,cellX);
			minCellX=Math.min(minCellX,cellX);
			maxCellY=Math.max(maxCellY,cellY);
			minCellY=Math.min(minCellY,cellY);
		} catch(Exception e) {e.printStackTrace();}
	}
	/** Calculate interpolated values at a set of locations. The values are written into the datatable passed in.
	@param table table with columns "Easting" and "Northing"
	@param valueCol the name of the column to place the results into
	@param smooth true to use the smoother, wider interpolation */
	public void estimateTable(DataTable table,String valueCol,boolean smooth) {
		try {
			int xc=table.getColumnIndex("Easting"); //Get the index of the x and y column
			int yc=table.getColumnIndex("Northing");
			int vc=table.getColumnIndex(valueCol);
			for(int r=0;r<table.getRowCount();r++) { //For each row...
				double x=table.getDouble(r,xc); //...get x coordinate...
				double y=table.getDouble(r,yc); //...get y coordinate...
				if (smooth) table.setDouble(r,vc,interpolateSmooth(x,y)); //...and get interpolated value from grid
				else table.setDouble(r,vc,interpolate(x,y));
			}
		} catch(Exception e) {e.printStackTrace();}
	}
	/** Calculate and return the interpolated value at the given location.
	@param x0 x coordinate in model space 
	@param y0 y coordinate in model space
	@return the interpolated value, or -9999 on error */
	public double interpolate(double x0,double y0) {
		try {
			// The search covers 9x9 cells, 4 on each side of the query cell. Points outside that
			// window contribute nothing.
			int cellX0=(int)(x0/cellSize),cellY0=(int)(y0/cellSize); //Interpolate from the points in nearby cells
			// With no points in the window the result is 0/1e-30 = 0, not NaN.
			double num=0,denom=1e-30;
			int maxDist=4;
			for(int x=cellX0-maxDist;x<=cellX0+maxDist;++x) for(int y=cellY0-maxDist;y<=cellY0+maxDist;++y)
				if (grid.contains(x,y)) {
					ArrayList<Integer> cell=grid.get(x,y);
					for(Integer index:cell) { //Search cell for points...
						int c=index;
						double xDiff=x0-xs[c],yDiff=y0-ys[c];
						double diffSq=1e-20+xDiff*xDiff+yDiff*yDiff; //Get distance from (x0,y0) to point...
						// dVal is 1 at the point and 0.5 one cell size away. The 4th power then
						// gives 0.0625 times the point weight at that distance.
						double dVal=cellSize/(cellSize+Math.sqrt(diffSq));
						double weight=dVal*dVal*dVal*dVal*weights[c];
						num+=(weight)*values[c];
						denom+=weight;
					}
				}
			return num/denom; // ...and interpolate a value based on distance...
		} catch(Exception e) {e.printStackTrace();}
		// Reached only when an exception is thrown.
		return -9999.0; //On error, return -9999
	}
	/** Calculate and return the smoothed interpolated value at the given location.
	@param x0 x coordinate in model space 
	@param y0 y coordinate in model space
	@return the interpolated value, or -9999 on error */
	public double interpolateSmooth(double x0,double y0) {
		try {
			int cellX0=(int)(x0/cellSize),cellY0=(int)(y0/cellSize); //Interpolate from the points in nearby cells
			double num=0,denom=1e-30;
			// The wider 13x13 window pairs with the gentler squared falloff below. At one cell
			// size the weight is 0.25 of the point weight.
			int maxDist=6;
			for(int x=cellX0-maxDist;x<=cellX0+maxDist;++x) for(int y=cellY0-maxDist;y<=cellY0+maxDist;++y)
				if (grid.contains(x,y)) {
					ArrayList<Integer> cell=grid.get(x,y);
					for(Integer index:cell) { //Search cell for points...
						int c=index;
						double xDiff=x0-xs[c],yDiff=y0-ys[c];
						double diffSq=1e-20+xDiff*xDiff+yDiff*yDiff; //Get distance from (x0,y0) to point...
						double dVal=cellSize/(cellSize+Math.sqrt(diffSq));
						double weight=dVal*dVal*weights[c];
						num+=(weight)*values[c];
						denom+=weight;
					}
				}
			return num/denom; // ...and interpolate a value based on distance...
		} catch(Exception e) {e.printStackTrace();}
		return -9999.0; //On error, return -9999
	}
}
