package com.BrasaLin.grid2;

import Jama.Matrix;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Ordinary-kriging grid layer. The order is setPoints, then fitModel, then buildGrid, because
 * krigeValue uses matrices sized to the point count at fit time.
 */
public class KrigingGridSurface implements Layer {
	/** Data values */
	protected double[] xs,ys,values;
	/** Variogram model parameters, grid origin and spacing */
	protected double range,sill,nugget,originX,originY,spacing;
	/** 2d array of grid values for display */
	protected double[][] grid=null;
	/**
	 * This holds the grid value range; the name "range" is already taken by the variogram range.
	 */
	protected Extent valueRange=new Extent();
	/** Covariance matrix of the data points and its inverse */
	protected Matrix covariance,inverseCovariance;
	/** A vector used to hold distance to all points when calculating covariance of unobserved location with known locations */
	protected Matrix rhs;
	/** Builds a grid covering all points plus the given margin on each side. */
	public void buildGridWithMargin(double margin,double cellSize) {
		try {
			grid=null;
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
	/** Creates a Kriging grid and records the range of its values.
	* @see KrigingGridSurface#buildGridWithMargin(double, double)
	* 
	* @param x0 the real-world location of west side of the grid in model units:
	* @param y0 the real-world location of south side of the grid 
	* @param x1 the real world location of east side of grid
	* @param y1 the real world location of north side of grid
	* @param sp the grid spacing in model units */
	public void buildGrid(double x0,double y0,double x1,double y1,double sp) { //Build a Kriging grid, for use by contourer, etc
		try { dirty=true; valueRange.reset(); grid=null; spacing=sp; //Clear any existing grid.
			if((xs==null) || (xs.length<2)) return;
			int numXcells=1+(int)((x1-x0)/spacing),numYcells=1+(int)((y1-y0)/spacing); //Make a grid of the correct size
			originX=x0; originY=y0;
			grid=new double[numXcells][numYcells];
			for(int x=0;x<numXcells;++x) for(int y=0;y<numYcells;++y) { //For each location...
				double gX=originX+(x*spacing),gY=originY+(y*spacing); //...get grid location...
				grid[x][y]=krigeValue(gX,gY); //...calculate interpolated value...
				valueRange.include(grid[x][y]);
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
			xs=new double[x.length]; ys=new double[x.length]; values=new double[x.length]; //Re-allocate our arrays
			System.arraycopy(x,0,xs,0,x.length); //Copy data
			System.arraycopy(y,0,ys,0,x.length);
			System.arraycopy(val,0,values,0,x.length);
		} catch(Exception e) { ErrorLogger.log(e); }
	}
	/** Fit the model to the provided data
	* @param sil the Kriging variogram sill
	* @param nug the nugget
	* @param ran the range */
	public void fitModel(double sil,double nug,double ran) {
		try {
			nugget=nug; sill=sil; range=ran; int len=xs.length; //Set the model parameters
			// The matrix has one extra row and column for the Lagrange multiplier. Its 1s and the
			// 0 corner force the weights to sum to 1.
			double[][] vals=new double[len+1][len+1]; //Build the variogram
			for(int r=0;r<len;++r) for(int c=0;c<len;++c)
				if (r==c) vals[r][c]=sill+nugget; //If comparing to self, use nugget plus silll
				else {
					double xd=xs[r]-xs[c],yd=ys[r]-ys[c]; //Filll matrix with model values
					// The small offset keeps the square-root argument positive. Two coincident
					// points get h of about 1e-10, which gives an entry of about sill.
					double h=Math.sqrt(1e-20+xd*xd+yd*yd);
					vals[r][c]=sill*Math.exp(-3*(h)/range);
				}
			for(int r=0;r<len;++r) { //Fill out lagrange parameters
				vals[r][len]=vals[len][r]=1;
			}
			vals[len][len]=0;
			covariance=new Matrix(vals); //Create new matrix for the model
			// The inverse is computed once per fit and reused for every grid node. If inversion
			// throws, the previous inverse and rhs are kept.
			inverseCovariance=covariance.inverse();
			// rhs is shared scratch space for every krigeValue call, so those calls must not
			// overlap.
			rhs=new Matrix(len+1,1); //Build right-hand matrix for later multiplication
		} catch(Exception e) { ErrorLogger.log(e); }
	}
	/** Finds the interpolated value at the specified location.
	@param xx x value of location to interpolate
	@param yy y value of location to interpolate */
	public double krigeValue(double xx,double yy) { //Find kriged value for one location
		try {
			int len=xs.length;
			// getArray exposes rhs's own storage, so writing d fills rhs in place.
			double[][] d=rhs.getArray(); //Build Kriging column matrix to get values of rhs(column 0) against predicted point
			for(int row=0;row<len;++row) {
				double xDelta=xx-xs[row],yDelta=yy-ys[row]; //Kriging model
				double h=Math.sqrt(1e-20+xDelta*xDelta+yDelta*yDelta); //Distance, offset slightly to avoid zero
				// This must use the same covariance function as fitModel for the weights to be
				// consistent.
				d[row][0]=sill*Math.exp(-3*(h)/range); //Covariance of the location with this data point
			}
			// This 1 matches the constraint row of the fitted matrix.
			d[len][0]=1; //Set final "connected-to-all-other-points" weight - aka lagrange factor
			Matrix weights=inverseCovariance.times(rhs); //Multiply by inverted covariance matrix that was built during the model building process
			d=weights.getArray(); //Get weights from the result of the multiplication
			double est=0;
			// Only the first len weights apply to data. The last entry is the Lagrange multiplier.
			for(int c=0;c<len;++c) est+=values[c]*d[c][0]; //Get estimated value from weighted data values
			return est; //Return result
		} catch(Exception e) { ErrorLogger.log(e); }
		// 0 is also returned when fitModel was never called or the point count changed since the
		// fit.
		return 0;
	}
	protected boolean dirty=true; //Dirty flag. Set true at creation, and again if grid built, data changed, etc. Layer is redrawn if true.
	/** Returns whether the layer needs to be redrawn. */
	@Override
	public boolean isVisible(int depth) { return dirty; }
	/** Always returns 0. */
	@Override
	public int getLayer(int depth) { return 0; }
	/** Paints the grid cells and circles at the data locations.
	* @param context provides context to draw within */
	@Override
	public void paint(PaintContext context,int depth) {
		// The flag is cleared only after a paint that completes without throwing.
		try { dirty=true;
			if (xs==null) return;
			if (context.pass!=0) return;
			ColorScale colorScale=context.colorScale;
			ViewTransform viewTransform=context.transform;
			Graphics2D g=context.graphics;
			double xScale=viewTransform.getXScale(),xOffset=viewTransform.getXOffset();
			double yScale=viewTransform.getYScale(),yOffset=viewTransform.getYOffset();
			if (grid!=null) {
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
			x.include(originX); x.include(originX+grid.length*spacing);
			y.include(originY); y.include(originY+grid[0].length*spacing);
		} catch(Exception e) { ErrorLogger.log(e); }
	}
	/** Adds the range of grid values to the given extent, if a grid has been built.
	* @param extent the range to be updated */
	@Override
	public void writeValues(Extent extent,int depth) {
		try { if (grid!=null) extent.include(valueRange); 
		} catch(Exception e) { ErrorLogger.log(e); }
	}
	/** For incremental drawing to screen; does nothing.
	 * @param context the PaintContext that contains the graphics context to draw in  */
	@Override
	public void preparePaint(PaintContext context) {
	}
}
