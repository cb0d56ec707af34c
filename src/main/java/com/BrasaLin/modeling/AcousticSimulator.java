/*
 * Simulates a 3-D pressure wavefield with an explicit second-order finite-difference scheme on the
 * named grids of a VelocityModel. The caller runs initSponge and initSource on the model first and
 * then propagate, which calls stepPField once per time step and advances the clock after each one.
 * Each step shifts the three pressure grids back one time level, damps them with the product of
 * per-axis sponge tapers, and injects a pulse from rickerWavelet at the source cell. It then
 * computes the next level from the velocity grid. All wavefield state lives in the model's grids;
 * the simulator itself holds only the tapers, the source indices, the step size and the clock.
 */
package com.BrasaLin.modeling;

/**
 * Finite-difference acoustic wave propagation on a VelocityModel grid.
 */
public class AcousticSimulator {
	protected int cellsX, cellsZ, cellsY;

	/**
	 * These vectors describe the absorbing boundary region
	 */
	protected float spongeX[] = new float[2], spongeZ[] = new float[2], spongeY[] = new float[2];
	
	// Parameters for ABC
	protected double dampingFactor = 0.90;
	
	/**
	 * Ricker wavelet parameters
	 */
	protected double sourceCenterTime = 0.020; // in sec
    
    /**
     * Time step in seconds
     */
    protected double timeStep = 0.25e-3;

    /**
     * Simulation time in seconds
     */
    public double time = 0.0;
    
    /**
     * Place the source at a location and zero out the wavefields.
     * @param timeStepMs_ time step in milliseconds
     */
    public void initSource(
    		VelocityModel	c,
    		double			x,
    		double			y,
    		double			z,
    		double			timeStepMs_) {
    	// Errors are printed and swallowed, so a failed call can leave time, timeStep and the
    	// source indices partly updated.
    	try {
    		int nx = c.getNumX();
    		int nz = c.getNumZ();
    		int ny = c.getNumY();
    		
    		double offsetX = x - c.getPositionX();
    		double offsetY = y - c.getPositionY();
    		double offsetZ = z - c.getPositionZ();
    	
    		time = 0.0;
    		timeStep = 1.0e-3 * timeStepMs_; // convert msec to seconds
    		
    		// grid index of the source, clamped to the grid
    		sourceX = (int)(0.5 + offsetX/c.getSpacing());
    		// Adding 0.5 and casting rounds a non-negative offset to the nearest node: with
    		// spacing 25, an offset of 60 gives 2.9, so index 2. A negative offset such as -30
    		// gives -0.7, which truncates toward zero to 0, and the max/min pair keeps every index
    		// within 0..n-1.
    		sourceX = Math.max(0, sourceX);
    		sourceX = Math.min(nx-1, sourceX);
    		
    		sourceZ = (int)(0.5 + offsetZ/c.getSpacing());
    		sourceZ = Math.max(0, sourceZ);
    		sourceZ = Math.min(nz-1, sourceZ);
    	
    		sourceY = (int)(0.5 + offsetY/c.getSpacing());
    		sourceY = Math.max(0, sourceY);
    		sourceY = Math.min(ny-1, sourceY);
    	
    		// Zero out the wavefields
    		c.fillGrid("pfield_time", 0.0f);
    		// fillGrid goes through getGrid, which allocates any missing grid at numX by numY by
    		// numZ, so on a fresh model this creates the three pressure grids. The later
    		// getGrid("Velocity") likewise leaves a zero-filled velocity grid if none was loaded.
    		c.fillGrid("pfield_timeMinus", 0.0f);
    		c.fillGrid("pfield_timePlus", 0.0f);
    		
    		// Make sure the velocity grid exists
    		c.getGrid("Velocity");
    	} catch (Exception e1) {
    		e1.printStackTrace();
    	}
    }
    
    /**
     * Advances the wavefield by durationMs milliseconds of whole time steps, and only
     * propagationType 0 does any stepping. The sponge arrays must already match this model's
     * dimensions through initSponge, or the length checks throw; that exception is printed and
     * rethrown.
     */
    public void propagate(
			VelocityModel	c,
    		double			durationMs,
    		int				propagationType ) throws Exception {
    	
		try {
			// verify some arrays to be used in this method are initialized and have sufficient space
			int nx = c.getNumX();
			int nz = c.getNumZ();
			int ny = c.getNumY();
			
			float[][][] pqSum = c.getGrid("pqSum");
			float[][][]	pfieldTime = c.getGrid("pfield_time");
			float[][][]	qfieldTime = c.getGrid("qfield_time");
	    	
	    	// The sponge arrays start with length 2, so this check fails until initSponge has run
	    	// against a model of the same size.
	    	if( nx != spongeX.length )
	    		throw new Exception("numX != m_spongeX.length");
	    	
	    	if( nz != spongeZ.length || ny != spongeY.length )
	    		throw new Exception("numZ or numY != m_spongeZ.length");
	    	
	    	if( propagationType == 0 ) {
	    		// The step count is truncated: 1.1 ms at a 0.5 ms step gives 2.2, so 2 steps, and
	    		// the remaining 0.1 ms is not simulated. Because time advances only after each
	    		// stepPField, each step injects the source at the time its step starts.
	    		int steps = (int)(1.0e-3*durationMs / timeStep);
	    		for( int i = 0; i < steps; i++ ) {
			        stepPField(c);
			        
			        time += timeStep;
	    		}
	    	}
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		}
    }
    
    /**
     * Static, so it counts completed wavelet evaluations across all simulator instances.
     */
    protected static long waveletCallCount = 0;
    
    /**
     * Returns cos(omega*r)*exp(-alpha*r*r), where r is the distance in seconds from 0.020. At
     * 0.020 s both factors are 1, so the result is 1.0. At r = 0.04 s the envelope is exp(log 0.2)
     * = 0.2, and the pulse is symmetric about 0.020.
     */
    public static float rickerWavelet(double timeSec) {
    	try {
    		double omega = 157.07963267948966;
    	    double alpha_ = -Math.log(0.2)/0.0016;
        	double r = Math.abs(0.020-timeSec);

            double t = Math.cos(omega*r)*Math.exp(-alpha_*r*r);
           
            ++waveletCallCount;
           
            return (float)t;
    	} catch (Exception e1) {
    		e1.printStackTrace();
    	}
    	
    	return 0.0f;
    }
    
    /**
     * Advances the pressure field one time level in place and reads the current time without
     * changing it. Exceptions, including index errors if the sponge arrays are shorter than the
     * grid, are printed and not rethrown.
     */
    public void stepPField(VelocityModel c) {
    	try {
			int nx = c.getNumX();
			int nz = c.getNumZ();
			int ny = c.getNumY();
			double dx = c.getSpacing();
			
			float[][][] pfieldTimePlus = c.getGrid("pfield_timePlus");
			float[][][] pfieldTime = c.getGrid("pfield_time");
			float[][][] pfieldTimeMinus = c.getGrid("pfield_timeMinus");
			float[][][] qfieldTime = c.getGrid("qfield_time");
			float[][][] velocity = c.getGrid("Velocity");
			float[][][] delta = c.getGrid("Delta");
			float[][][] epsilon = c.getGrid("Epsilon");
			
		    float maxV = 0;
		    
	        for( int iX = 0; iX < nx; iX++ ) {
	        	for( int iY = 0; iY < ny; iY++ ) { 
	        		float maxY = 0;
		        	for( int iZ = 0; iZ < nz; iZ++ ) {
		        	    // Apply Absorbing Boundary Condition
		        	    // Multiply by sponge function
		        	    float s = spongeX[iX]*spongeZ[iZ]*spongeY[iY];
	
		                // timeMinus must copy the old current value before the next line
		                // overwrites it; swapping these two lines would lose the previous level.
		                pfieldTimeMinus[iX][iY][iZ] = pfieldTime[iX][iY][iZ];
		                // The sponge product is 1 in the interior and below 1 in tapered borders,
		                // so values there shrink each step. Corners, where several tapers
		                // multiply, are damped most.
		                pfieldTime[iX][iY][iZ] = s*pfieldTimePlus[iX][iY][iZ];
		                
		                maxV = Math.max(maxV, Math.abs(pfieldTime[iX][iY][iZ]));
		                maxY = Math.max(maxY, Math.abs(pfieldTime[iX][iY][iZ]));
		            }
	        	}
	        }
	        
	        // Add a source 
		    pfieldTimeMinus[sourceX][sourceY][sourceZ] = 1.0e3f*rickerWavelet(time);
		    // Both time levels at the source cell are overwritten, not added to. At 0.020 s the
		    // injected value is 1000 times the wavelet's peak of 1.0.
		    pfieldTime[sourceX][sourceY][sourceZ] = 1.0e3f*rickerWavelet(time);

		    double dt = timeStep;
		    // dt2 holds dt/dx and is squared below into (v*dt/dx)^2. For example, v = 2000, dt =
		    // 0.25e-3 and dx = 25 give 0.02, which squares to 0.0004.
		    double dt2 = (dt/dx);

	        int steps = 0;
		    // Cells at index 0 and n-1 of timePlus are never written here, so they keep the zeros
		    // set by initSource.
		    for( int iX = 1; iX < nx-1; iX++ ) {
		    	for( int iY = 1; iY < ny-1; iY++ ) {
				    for( int iZ = 1; iZ < nz-1; iZ++ ) {
				    	float v = velocity[iX][iY][iZ];
		                float vel2 = (float)(v*v*dt2*dt2);
		                
		                // Second-order time and space stencil of the acoustic wave equation
		                float previous = 2.0f*pfieldTime[iX][iY][iZ] - pfieldTimeMinus[iX][iY][iZ];
		                float d2x = pfieldTime[iX+1][iY][iZ] - 2.0f*pfieldTime[iX][iY][iZ] + pfieldTime[iX-1][iY][iZ];
		                float d2y = pfieldTime[iX][iY+1][iZ] - 2.0f*pfieldTime[iX][iY][iZ] + pfieldTime[iX][iY-1][iZ];
		                float d2z = pfieldTime[iX][iY][iZ+1] - 2.0f*pfieldTime[iX][iY][iZ] + pfieldTime[iX][iY][iZ-1];
		            	
		            	// p(t+dt) = 2p(t) - p(t-dt) + (v dt/dx)^2 times the sum of the second
		            	// differences along x, y and z.
		            	pfieldTimePlus[iX][iY][iZ] = previous + vel2*(d2x + d2y + d2z);
		            	
		            	if( iX == sourceX &&
		            		iY == sourceY ) {
		            		int breakpoint = 0;
		            	}
				    }
		        }
		    }
    	} catch (Exception e1) {
    		e1.printStackTrace();
    	}
    }
    
    public void stepQField(VelocityModel c) {
    	try {
			int nx = c.getNumX();
			int nz = c.getNumZ();
			int ny = c.getNumY();
			double dx = c.getSpacing();
			
			float[][][] qfieldTimePlus = c.getGrid("qfield_timePlus");
			float[][][] qfieldTime = c.getGrid("qfield_time");
			float[][][] qfieldTimeMinus = c.getGrid("qfield_timeMinus");
			float[][][] pfieldTime = c.getGrid("pfield_time");
			float[][][] velocity = c.getGrid("Velocity");
			float[][][] delta = c.getGrid("Delta");
			float[][][] epsilon = c.getGrid("Epsilon");
			
		    float maxV = 0;
		    
	        for( int iX = 0; iX < nx; iX++ ) {
	        	for( int iZ = 0; iZ < nz; iZ++ ) {
	        		for( int iY = 0; iY < ny; iY++ ) { 
		        	    // Apply Absorbing Boundary Condition
		        	    // Multiply by sponge function
		        	    float s = spongeX[iX]*spongeZ[iZ]*spongeY[iY];
	
		                qfieldTimeMinus[iX][iY][iZ] = qfieldTime[iX][iY][iZ];
		                qfieldTime[iX][iY][iZ] = s*qfieldTimePlus[iX][iY][iZ];
		                
		                maxV = Math.max(maxV, Math.abs(qfieldTime[iX][iY][iZ]));
		            }
	        	}
	        }
	        
		    double dt = timeStep;
		    double dt2 = (dt/dx);

		    // Update the interior, two cells away from each edge, using the X and Z neighbours
		    for( int iX = 2; iX < nx-2; iX++ ) { 
		    	for( int iY = 2; iY < ny-2; iY++ ) { 
				    for( int iZ = 2; iZ < nz-2; iZ++ ) {
				    	float v = velocity[iX][iY][iZ];
				    	
	            		// The coefficient 2.0f*(0.25f - 0.0f) evaluates to 0.5, and only X and Z
	            		// second differences of p and q enter, on cells at least two from each
	            		// edge.
	            		qfieldTimePlus[iX][iY][iZ] = (float)(2.0f*qfieldTime[iX][iY][iZ] - qfieldTimeMinus[iX][iY][iZ] +
	            				v*v*dt2*dt2*(2.0f*(0.25f - 0.0f)*(pfieldTime[iX+1][iY][iZ] - 2.0f*pfieldTime[iX][iY][iZ] +
	            				pfieldTime[iX-1][iY][iZ] + qfieldTime[iX+1][iY][iZ] - 2.0f*qfieldTime[iX][iY][iZ] +
	                            qfieldTime[iX-1][iY][iZ] + pfieldTime[iX][iY][iZ+1] - 2.0f*pfieldTime[iX][iY][iZ] +
	                            pfieldTime[iX][iY][iZ-1] + qfieldTime[iX][iY][iZ+1] - 2.0f*qfieldTime[iX][iY][iZ] +
	                            qfieldTime[iX][iY][iZ-1])));
				    }
		        }
		    }
    	} catch (Exception e1) {
    		e1.printStackTrace();
    	}
    }
    
    /**
     * Initialize the boundary region
     * @param c
     * @param r width of the tapered border in cells
     * @param factor_ taper strength
     */
    public void initSponge(
			VelocityModel	c,
    	    int				r,
    	    double			factor_ ) {
    	try {
			int nx = c.getNumX();
			int nz = c.getNumZ();
			int ny = c.getNumY();
	    	
	    	// Arrays are reallocated only when a length differs, and every element is rewritten
	    	// below. Calling this again after setDimensions therefore satisfies propagate's length
	    	// checks.
	    	if( spongeX.length != nx )
	    		spongeX = new float[nx];
	    	
	    	if( spongeZ.length != nz )
	    		spongeZ = new float[nz];
	    	
	    	if( spongeY.length != ny )
	    		spongeY = new float[ny];
	    		
	    	float tmp = 0.9995f;
	    	
	    	/* Taper Z axis at the start only */
	    	for( int iZ = 0; iZ < nz; iZ++ ) {
	    		// Z is tapered only below index r, and the far end stays 1. Within r the value is
	    		// exp(-(factor*(r-i))^2): with r = 3 and factor 0.1, indices 0, 1 and 2 get about
	    		// 0.914, 0.961 and 0.990. An r of 0 or less leaves every value at 1.
	    		spongeZ[iZ] = 1.0f;
	    		if( iZ < r ) {
	    			double a = factor_*(r - iZ);
	    			spongeZ[iZ] = (float)Math.exp(-(a*a));
	    		}
	    	}

	    	/* Taper X axis */
	    	for( int iX = 0; iX < nx; iX++ ) {
	    		spongeX[iX] = 1.0f;
	    		if( iX < r ) {
	    			double a = factor_*(r - iX);
	    			spongeX[iX] = (float)Math.exp(-(a*a));
	    		}
	    		
	    		if( iX >= (nx - r) ) {
	    			// The far end mirrors the near one: with nx = 10, r = 3 and factor 0.1,
	    			// indices 7, 8 and 9 give a = 0.1, 0.2 and 0.3. If r exceeds half the axis,
	    			// the two ranges overlap and this far-end value wins.
	    			double a = factor_*(iX - (nx - r - 1));
	    			spongeX[iX] = (float)Math.exp(-(a*a));
	    		}
	    	}
	    	
	    	/* Taper Y axis */
	    	for( int iY = 0; iY < ny; iY++ ) {
	    		spongeY[iY] = 1.0f;
	    		if( iY < r ) {
	    			double a = factor_*(r - iY);
	    			spongeY[iY] = (float)Math.exp(-(a*a));
	    		}
	    		
	    		if( iY >= (ny - r) ) {
	    			double a = factor_*(iY - (ny - r - 1));
	    			spongeY[iY] = (float)Math.exp(-(a*a));
	    		}
	    	}
    	} catch (Exception e1) {
    		e1.printStackTrace();
    	}
    }

	/**
	 * Source cell indices, set by initSource and read by stepPField; they are 0 until initSource
	 * runs.
	 */
	protected int sourceX;
	protected int sourceZ;
	protected int sourceY;
}
