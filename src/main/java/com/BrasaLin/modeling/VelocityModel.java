package com.BrasaLin.modeling;

import com.PecosCore.Data.grid.AxisInterpolator;
import com.PecosCore.Data.grid.CartesianGrid;
import com.PecosCore.Data.grid.RayPath;

import java.util.HashMap;
import java.util.Set;

/**
 * Cartesian grid holding named 3-D property grids (such as velocity) and
 * giving trilinearly interpolated property values at a point.
 */
public class VelocityModel
extends CartesianGrid {
	/**
	 * Name of the slowness grid
	 */
	public static final String SLOWNESS_NAME = "Slowness";
	
	/**
	 * Dimensionality
	 */
	protected int numX = 3, numY = 3, numZ = 3;
	
	/**
	 * Spacing on the velocity grid
	 */
	protected double spacing = 25.0;
	
	/**
	 * Extents
	 */
	protected double extentX = 1, extentY = 1, extentZ = 1;
	public double getExtentX() { return extentX; }
	public double getExtentY() { return extentY; }
	public double getExtentZ() { return extentZ; }
	
	/**
	 * Inverse gridding step
	 */
	protected double inverseSpacing = 0.04;
	
	/**
	 * Store the interpolation indices and weights of every ray position.
	 */
	public void setupRays(
			RayPath	rays,
			double startX_,
			double startY_,
			double endX_,
			double endY_ ) {
		try {
			/*
			 * Set the spatial positions
			 */
			double xd = endX_ - startX_;
			double yd = endY_ - startY_;
			double positionStep = Math.sqrt(xd*xd + yd*yd);
			double azimuth = Math.atan2(yd, xd);
			
			// Ray samples follow the Z nodes, numZ of them. Only the X and Y interpolation is
			// stored per position, so interpolateGrid can reuse it for any grid.
			rays.setSpacing(spacing);
			rays.setSampleCount(numZ);
			rays.setEndpoints(startX_, startY_, endX_, endY_);
			
			for(int i=0; i<rays.count; ++i) {
				// this represents the model position
				setPosition(rays.positionsX[i], rays.positionsY[i], planeZ);
				
				rays.xLowerIndex[i] = interpX.lowerIndex; rays.xUpperIndex[i] = interpX.upperIndex;
				rays.xLowerWeight[i] = interpX.lowerWeight; rays.xUpperWeight[i] = interpX.upperWeight;
				rays.yLowerIndex[i] = interpY.lowerIndex; rays.yUpperIndex[i] = interpY.upperIndex;
				rays.yLowerWeight[i] = interpY.lowerWeight; rays.yUpperWeight[i] = interpY.upperWeight;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Interpolate a grid along the rays.
	 * @param rays
	 * @param name_
	 */
	public void interpolateGrid(
			RayPath	rays,
			String		name_ ) throws Exception {
		try {
			// Unlike getGrid, a missing grid here is an error rather than being created.
			if( !grids.containsKey(name_) )
				throw new Exception(name_+" does not exist");
			
			float[][][] vel = getGrid(name_);
			float[][] rayProperty = rays.getProperty(name_);
			
			for( int rayStep = 0; rayStep < rays.count; ++rayStep ) {
				int ia = rays.xLowerIndex[rayStep];
				int ib = rays.xUpperIndex[rayStep];
				float wa = rays.xLowerWeight[rayStep];
				float wb = rays.xUpperWeight[rayStep];
				int ja = rays.yLowerIndex[rayStep];
				int jb = rays.yUpperIndex[rayStep];
				float va = rays.yLowerWeight[rayStep];
				float vb = rays.yUpperWeight[rayStep];
	    		
	            // Interpolation is bilinear in X and Y only: sample k reads Z node k directly, so
	            // the sample count must not exceed numZ, which setupRays ensures.
	            for( int k=0; k < rays.getSampleCount(); ++k )
	                rayProperty[rayStep][k] =
	                    wa*va*vel[ia][ja][k] +
	                    wa*vb*vel[ia][jb][k] +
	                    wb*va*vel[ib][ja][k] +
	                    wb*vb*vel[ib][jb][k];
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		}
	}
	
	/**
	 * 
	 * @param c1 the model to load grids from
	 * @throws Exception
	 */
	public void loadGrids(WaveModel c1) throws Exception {
		try {
			Set grids = c1.getFieldNames();
			
			// The other model is sampled at every node. Each of its field names gets a grid here,
			// created at the current dimensions if it is missing.
			for( int x=0; x<numX; ++x )
    			for( int y=0; y<numY; ++y )
					for( int z=0; z<numZ; ++z ) {
						// move the point to the grid node
						setModelPoint(
								x*spacing,
								y*spacing,
								z*spacing);
						
						// now interpolate the point of the intermediary model at the grid
						c1.evaluateAndStore(pointX, pointY, pointZ, true);
						
						// copy every field value into its grid
						for( String name : (Set<String>) grids )
							getGrid(name)[x][y][z] = c1.getSampledValue(name);
					}
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		}
	}
	
	/**
	 * Set the grid spacing
	 */
	public void setSpacing(double newSpacing) {
		// Spacing stays at least 0.01, so its inverse stays finite; a spacing of 25 gives an
		// inverse of 0.04.
		spacing = Math.max(0.01, newSpacing);
		setModified(true);
		
		inverseSpacing = 1.0/spacing;
		
		updateExtents();
	}
	
	/**
	 * @return the spacing
	 */
	public double getSpacing() {
		return spacing;
	}
	
	public void setDimensions(
			int	dimX,
			int dimY,
			int dimZ) {
		// Each axis keeps at least 3 nodes.
		numX = Math.max(3, dimX);
		numY = Math.max(3, dimY);
		numZ = Math.max(3, dimZ);
		
		// dimensions updated, so discard all the old grids
		grids.clear();
		
		// validate the extents of the grid
		updateExtents();
	}
	
	public int getNumX() { return numX; }
	
	public int getNumY() { return numY; }
	
	public int getNumZ() { return numZ; }
	
	/**
	 * Update the 3-D physical extent of the grid
	 */
	protected void updateExtents() {
		// Extents span from the first node to the last: 3 nodes at 25 m give 50 m.
		extentX = spacing*(numX - 1);
		extentY = spacing*(numY - 1);
		extentZ = spacing*(numZ - 1);
	}
	
	/**
	 * Interpolated values at the current point, by grid name
	 */
	protected HashMap<String, Float> valuesAtPoint = new HashMap<String, Float>();
	
	public float getValue(String propertyName) throws Exception {
		try {
			// Unboxing a missing entry throws NullPointerException. This happens for unknown
			// names, and after any update made without fillLocalValues.
			return valuesAtPoint.get(propertyName);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		}
	}
	
	protected HashMap<String, float[][][]> grids = new HashMap<String, float[][][]>();
	
	/**
	 * Get a grid, creating it when missing
	 */
	public float[][][] getGrid(String gridName_) throws Exception {
		try {
			// Java fills a new grid with zeros, so a misspelt name silently creates an extra grid
			// instead of failing.
			if( !grids.containsKey(gridName_) )
				grids.put(gridName_, new float[numX][numY][numZ]);
			
			return grids.get(gridName_);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		}
	}
	
	/**
	 * 
	 * @param name_
	 */
	public void removeGrid(String name_) {
		try {
			if( grids.containsKey(name_) )
				grids.remove(name_);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	public Set<String> getGridNames() {
		// This is the map's live key view, so removing a name through it also removes that grid.
		return grids.keySet();
	}
	
	/**
	 * Set every cell of a grid to a value
	 */
	public void fillGrid(String gridName_, float value_) {
		try {
			float[][][] grid = getGrid(gridName_);
			
			for( int x=0; x<numX; ++x )
    			for( int y=0; y<numY; ++y )
					for( int z=0; z<numZ; ++z ) {
						grid[x][y][z] = value_;
					}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Interpolation indices and weights along each axis
	 */
	public AxisInterpolator interpX = new AxisInterpolator();
	public AxisInterpolator interpY = new AxisInterpolator();
	public AxisInterpolator interpZ = new AxisInterpolator();
	
	public void setPosition(double x, double y, double z)
	throws Exception {
		try {
			updatePosition(x, y, z, false);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		}
	}
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @param z
	 * @param fillLocalValues interpolate every grid at the point as well
	 * @throws Exception
	 */
	public void updatePosition(double x, double y, double z, boolean fillLocalValues)
	throws Exception {
		try {
			updateLocalCoordinates(x, y, z);

			interpX.update(localX, extentX, inverseSpacing, numX);
			interpY.update(localY, extentY, inverseSpacing, numY);
			interpZ.update(localZ, extentZ, inverseSpacing, numZ);
			
			// Cleared on every move, so values from an earlier position are never returned.
			valuesAtPoint.clear();
			
			if( !fillLocalValues )
				return;
			
			for( String name : grids.keySet() ) {
				float[][][] grid = grids.get(name);
				// Trilinear interpolation over the eight surrounding nodes, each weighted by the
				// product of its three axis weights.
				float value =
				          grid[interpX.lowerIndex][interpY.lowerIndex][interpZ.lowerIndex]*interpX.lowerWeight*interpY.lowerWeight*interpZ.lowerWeight
						+ grid[interpX.upperIndex][interpY.lowerIndex][interpZ.lowerIndex]*interpX.upperWeight*interpY.lowerWeight*interpZ.lowerWeight
			            + grid[interpX.lowerIndex][interpY.upperIndex][interpZ.lowerIndex]*interpX.lowerWeight*interpY.upperWeight*interpZ.lowerWeight
				        + grid[interpX.upperIndex][interpY.upperIndex][interpZ.lowerIndex]*interpX.upperWeight*interpY.upperWeight*interpZ.lowerWeight
                        + grid[interpX.lowerIndex][interpY.lowerIndex][interpZ.upperIndex]*interpX.lowerWeight*interpY.lowerWeight*interpZ.upperWeight
					    + grid[interpX.upperIndex][interpY.lowerIndex][interpZ.upperIndex]*interpX.upperWeight*interpY.lowerWeight*interpZ.upperWeight
			            + grid[interpX.lowerIndex][interpY.upperIndex][interpZ.upperIndex]*interpX.lowerWeight*interpY.upperWeight*interpZ.upperWeight
				        + grid[interpX.upperIndex][interpY.upperIndex][interpZ.upperIndex]*interpX.upperWeight*interpY.upperWeight*interpZ.upperWeight;
				
				valuesAtPoint.put(name, value);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		}
	}
}
