package com.BrasaLin.grid2;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;

/** Builds an inverse-distance-weighted grid from a set of points and draws it as a layer. */
public class IdwGridSurface implements Layer {
	/** Protected member variables */
	protected double[] xs,ys,values;
	protected double originX,originY,spacing;
	protected double[][] grid=null;
	protected Extent range=new Extent();
	/** Builds a grid covering all points plus the given margin on each side. */
	public void buildGridWithMargin(double margin,double cellSize) {
		try {
			grid=null;
			// Starting values are inverted so the first point sets every bound. An empty xs still
			// reaches buildGrid, which returns without a grid.
			double xMin=Double.MAX_VALUE,xMax=-Double.MAX_VALUE,yMin=Double.MAX_VALUE,yMax=-Double.MAX_VALUE;
			for(int c=0;c<xs.length;++c) {
				xMin=Math.min(xMin,xs[c]-margin);
				xMax=Math.max(xMax,xs[c]+margin);
				yMin=Math.min(yMin,ys[c]-margin);
				yMax=Math.max(yMax,ys[c]+margin);
			}
			buildGrid(xMin,yMin,xMax,yMax,cellSize);
		} catch(Exception e) { ErrorLogger.log(e); }
	}	
	/** Creates an IDW grid and records the range of its values.
	* @see IdwGridSurface#buildGridWithMargin(double, double)
	* 
	* @param x0 the real-world location of west side of the grid in model units:
	* @param y0 the real-world location of south side of the grid 
	* @param x1 the real world location of east side of grid
	* @param y1 the real world location of north side of grid
	* @param sp the grid spacing in model units */
	public void buildGrid(double x0,double y0,double x1,double y1,double sp) { //Build an IDW grid, for use by contourer, etc
		// The old grid and range are cleared before the early return, so with fewer than two
		// points no grid is drawn or reported.
		try { dirty=true; range.reset(); grid=null; spacing=sp; 
			if((xs==null) || (xs.length<2)) return;
			// Nodes start at x0 and step by spacing. With x0=0, x1=100 and sp=30 there are 4
			// columns, at 0, 30, 60 and 90, so the last node can fall short of x1.
			int numXcells=1+(int)((x1-x0)/spacing),numYcells=1+(int)((y1-y0)/spacing); //Make a grid of the correct size
			originX=x0; originY=y0;
			grid=new double[numXcells][numYcells];
			for(int x=0;x<numXcells;++x) for(int y=0;y<numYcells;++y) { //For each location...
				double gX=originX+(x*spacing),gY=originY+(y*spacing); //...get grid location...
				grid[x][y]=idwValue(gX,gY); //...calculate interpolated value...
				range.include(grid[x][y]);
			}
		} catch(Exception e) { ErrorLogger.log(e); }
	}
	/** Clears any pre-existing set of points and create a new one based on the provided arrays.
	@param x x values of points 
	@param y y values of points
	@param val data values at points */
	public void setPoints(double[] x,double[] y,double[] val) { //Create a new PointSet from a set of arrays
		try { dirty=true;
			if (x==null) { xs=ys=values=null; return; }
			// The data are copied, so later changes to the caller's arrays have no effect. y and
			// val need at least x.length entries.
			xs=new double[x.length]; ys=new double[x.length]; values=new double[x.length]; //Re-allocate our arrays
			System.arraycopy(x,0,xs,0,x.length); //Copy data
			System.arraycopy(y,0,ys,0,x.length);
			System.arraycopy(val,0,values,0,x.length);
		} catch(Exception e) { ErrorLogger.log(e);}
	}
	/** Finds the interpolated value at the specified location.
	@param x x value of location to interpolate
	@param y y value of location to interpolate */
	public double idwValue(double x,double y) { //Weight every point by its distance to the input location, interpolate value
		try {
			int len=xs.length;
			// The tiny start value keeps an empty point set from dividing by zero; it returns 0.
			double num=0,denom=1e-60;
			for(int i=0;i<len;++i) {
				// dist is the squared distance, in absolute model units. A point 3 units away gets
				// weight 1/(1+9) = 0.1.
				double dist=(x-xs[i])*(x-xs[i])+(y-ys[i])*(y-ys[i]);
				double weight=1/(1+dist);
				num+=weight*values[i];
				denom+=weight;
			}
			return num/denom;
		} catch(Exception e) { ErrorLogger.log(e); }
		return 0;
	}
	protected boolean dirty=true;
	/** Returns whether the layer needs to be redrawn. The flag is set at creation, and again if grid built, data changed, etc. */
	@Override
	public boolean isVisible(int depth) { return dirty; }
	/** Always returns 0. */
	@Override
	public int getLayer(int depth) { return 0; }
	/** Paints the grid cells and circles at the data locations.
	* @param context provides context to draw within */
	@Override
	public void paint(PaintContext context,int depth) {
		// The flag is set first and cleared only at the end, so a paint that throws leaves the
		// layer marked for repaint.
		try { dirty=true;
			if (xs==null) return;
			if (context.pass!=0) return;
			ColorScale colorScale=context.colorScale;
			ViewTransform viewTransform=context.transform;
			Graphics2D g=context.graphics;
			double xScale=viewTransform.getXScale(),xOffset=viewTransform.getXOffset();
			double yScale=viewTransform.getYScale(),yOffset=viewTransform.getYOffset();
			if (grid!=null) {
				// The pixel size comes from the x scale alone and is used for both width and
				// height. The +1 keeps cells at least one pixel wide. With spacing 10 and xScale
				// 2.5, each cell is 26 px, centred on its node.
				int cellSize=1+(int)(spacing*xScale),halfCellSize=cellSize/2; //Calculate cell size in pixels
				for(int x=0;x<grid.length;++x) for(int y=0;y<grid[0].length;++y) { //For each grid location...
					double modelX=originX+(x*spacing),modelY=originY+(y*spacing); //Calculate model coordinates and screen coordinates
					int screenX=(int)((xScale*modelX)+xOffset),screenY=(int)((yScale*modelY)+yOffset);
					g.setColor(colorScale.getColor(grid[x][y])); //Get cell color, and print rectangle
					g.fillRect(screenX-halfCellSize,screenY-halfCellSize,cellSize,cellSize);
				}
			}
			g.setColor(Color.black);
			for(int c=0;c<xs.length;++c) { //Draw circles to show data locations
				// A 14 px circle is drawn centred on each data point.
				g.drawOval((int)(xScale*xs[c]+xOffset)-7,(int)(yScale*ys[c]+yOffset)-7,14,14);
			}
			dirty=false;
		} catch(Exception e) { ErrorLogger.log(e); }
	}
	/** Adds the x-y extent of this layer to the given extents.
	* @param x the x extent to be updated
	* @param y the y extent to be updated */
	@Override
	public void writeCoordinates(Extent x,Extent y,int depth) {
		try {
			if (xs==null) return;
			if (grid==null) {
				for(int c=0;c<xs.length;++c) { x.include(xs[c]); y.include(ys[c]); }
				return;
			}
			// The extent reaches one spacing past the last node, which lies at
			// originX+(n-1)*spacing.
			x.include(originX); x.include(originX+grid.length*spacing);
			y.include(originY); y.include(originY+grid[0].length*spacing);
		} catch(Exception e) { ErrorLogger.log(e); }
	}
	/** Adds the range of grid values to the given extent, if a grid has been built.
	* @param extent the range to be updated */
	@Override
	public void writeValues(Extent extent,int depth) {
		try { if (grid!=null) extent.include(range); 
		} catch(Exception e) { ErrorLogger.log(e); }
	}
	/** For incremental drawing to screen; does nothing.
	 * @param context the PaintContext that contains the graphics context to draw in  */
	@Override
	public void preparePaint(PaintContext context) {
	}
}
