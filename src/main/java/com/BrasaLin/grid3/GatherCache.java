package com.BrasaLin.grid3;

import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;

/**
 * Manages reading gathers from a VelocityField object and caching them.
 */
public class GatherCache {
	
	// Options
	protected double cellSize = 2000.0; // cell size
	protected int sampleCount = 10; // number of velocities at each time to obtain from source
	protected float velocityStep = 4.0f; // millisecond distance between velocity samples
	protected float velocityStart = 0.0f; // start time of first sample
	
	// Data
	protected VelocityField source;
	/**
	 * Cached profiles, keyed by cell index and never evicted.
	 */
	protected SpatialGrid<float[]> cache = new SpatialGrid<float[]>();
	
	/**
	 * Creates a new gather cache.
	 * @param source - external source of velocity data
	 * @param cellSize - unit of position snapping
	 * @param velocityStart - start time of first velocity
	 * @param velocityStep - milliseconds distance between velocity samples
	 * @param sampleCount - number of velocities at each time to obtain from source
	 */
	public GatherCache(VelocityField source, double cellSize, float velocityStart, float velocityStep, int sampleCount) {
		// cellSize must be non-zero; at zero every position divides to infinity or NaN.
		try {	
			this.source = source;
			this.cellSize = cellSize;
			this.sampleCount = sampleCount;
			this.velocityStep = velocityStep;
			this.velocityStart = velocityStart;
		}
		
		catch (Exception exception) {
			ErrorLogger.log(exception);
		}
	}
	
	/**
	 * Returns the nearest gather to the given location, reading it from the source if necessary
	 * @param x - x position in world space
	 * @param y - y position in world space
	 * @return
	 * @throws Exception
	 */
	public float[] getGatherAt(double x, double y) throws Exception {
		try {
			// Positions snap to the nearest cell centre. Example: with cellSize 2000, x 2999 maps
			// to cell 1 (2000), x 3000 to cell 2 (4000), and x -3000 to cell -1.
			int cacheIndexX = (int)Math.round(x / cellSize); // x index of cache cell to use
			int cacheIndexY = (int)Math.round(y / cellSize); // y index of cache cell to use
			double cellX = cacheIndexX * cellSize; // original x world space position
			double cellY = cacheIndexY * cellSize; // original y world space position
			
			if (!cache.contains(cacheIndexX, cacheIndexY)) { // gather not in the cache, must be read from source and inserted in the cache
				// The shared source's sampling can be changed elsewhere, for example by
				// applyNmoInterpolated, so it is set again before every read.
				source.configure(velocityStart, velocityStep, sampleCount); // set up the desired number of samples and sample rate
				float[] y2 = source.interpolate(cellX, cellY); // get the gather from the source
				cache.put(y2, cacheIndexX, cacheIndexY); // insert gather in the cache
			}
			
			return cache.get(cacheIndexX, cacheIndexY); // return gather from the cache
		}
		
		catch (Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
	}
	
}
