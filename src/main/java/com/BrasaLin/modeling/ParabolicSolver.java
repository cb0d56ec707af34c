/*
 * Advances a 3D pressure wavefield through time on grids held by a VelocityModel, using explicit
 * finite differences over three time levels (pfield_timeMinus, pfield_time, pfield_timePlus).
 * initialize maps the source position to a clamped grid cell, zeroes the three levels, derives
 * Buoyancy from Velocity and chooses stencil weights. setupSponge builds per-axis damping factors,
 * and their lengths must equal the grid sizes before propagate will run. propagate repeats one of
 * the two step methods and advances currentTime. Each step damps and shifts the time levels,
 * updates only a box around the source that the wave can have reached, applies one-sided boundary
 * updates, and adds the source wavelet at the focus cell.
 */
package com.BrasaLin.modeling;

/**
 * The step methods read focus, timeStep, currentTime, coefficients and the sponge arrays from the
 * instance, so initialize and setupSponge must both have run for the same model before propagate.
 */
public class ParabolicSolver {
	
    protected int cachedNumX;
    protected int cachedNumZ;
    protected int cachedNumY;

    /**
     * Per-axis damping factors indexed by grid position. They have length 2 until setupSponge
     * resizes them to the grid, and propagate throws while their lengths differ from the grid
     * sizes.
     */
    protected float[] spongeX = new float[2];
    protected float[] spongeZ = new float[2];
    protected float[] spongeY = new float[2];

    /**
     * Read by initialize to pick the stencil weight count, so calling setupSponge before
     * initialize changes the order used; the default 10 gives 3 weights.
     */
    protected int spongeWidth = 10;
    protected double maxDamping = 0.9;
    protected double dampingRate = 0.02;
	
    /**
     * Even stencil order, 2*(numCoefficients-1); stepSecondOrder recovers its weight count from
     * it.
     */
    private int order;
    /**
     * Symmetric second-difference weights: index 0 is the centre weight and index k multiplies the
     * pair of points k cells away.
     */
    private double [] coefficients;


    /**
     * Step size in seconds; initialize replaces it with 0.001*dt.
     */
    protected double timeStep = 0.00025;
    /**
     * Simulated time in seconds. initialize resets it and propagate advances it by one timeStep
     * per step.
     */
    public double currentTime;
	
    /**
     * Grid index of the source cell, where the wavelet is injected and around which the update box
     * is centred.
     */
    protected int focusX;
    protected int focusZ;
    protected int focusY;
	
    /**
     * Prepares a run: x, y, z are source coordinates in model units and dt is the step in
     * milliseconds. Any exception is printed and swallowed, leaving whatever fields were already
     * set.
     */
    public void initialize(VelocityModel vm, 
		double x, double y, double z, double dt) {
		try{
				
			int nx = vm.getNumX();
			int nz = vm.getNumZ();
			int ny = vm.getNumY();

			// Offsets of the source from the model origin, divided by spacing below to get cell
			// indices.
			double dx = x - vm.getPositionX();
			double dy = y - vm.getPositionY();
			double dz = z - vm.getPositionZ();

			currentTime = 0;
			timeStep = 0.001*dt;

			// Rounds to the nearest cell, then clamps into [0, n-1]: offset 47 with spacing 10
			// gives (int)(0.5+4.7)=5. A source outside the grid lands on the nearest edge cell.
			focusX = (int)(0.5 + dx/vm.getSpacing());
			focusX = Math.max(0,focusX);
			focusX = Math.min(nx-1,focusX);
			focusZ = (int)(0.5 + dz/vm.getSpacing());
			focusZ = Math.max(0,focusZ);
			focusZ = Math.min(nz-1,focusZ);
			focusY = (int)(0.5 + dy/vm.getSpacing());
			focusY = Math.max(0,focusY);
			focusY = Math.min(ny-1,focusY);
		
			// All three time levels start at zero, so the first step sees a quiet field apart from
			// the injected source.
			vm.fillGrid("pfield_time",0.f);
			vm.fillGrid("pfield_timeMinus",0.f);
			vm.fillGrid("pfield_timePlus",0.f);
			vm.fillGrid("Buoyancy",0.f);
			
			float [][][] vel = vm.getGrid("Velocity");
			float [][][] ro = vm.getGrid("Buoyancy");
			for(int i=0;i<nx;++i) {
				for(int j=0;j<ny;++j) {
					for(int k=0;k<nz;++k) {
						// Buoyancy is 4.35*v^-0.25 per cell: v=1600 gives 4.35/6.32 ≈ 0.688. A
						// zero velocity gives Infinity, and stepFourthOrder later divides by this
						// value.
						ro[i][j][k] = (float)(4.35*Math.pow(vel[i][j][k],-0.25));
					}
				}
			}
				
			// Weight count from the sponge width with integer division, clamped to 3..9. Width 10
			// gives 3 weights (order 4), width 20 gives 8 (order 14), and width 6 or less gives 3.
			int numCoefficients = (spongeWidth-6)/2 + 1;
			if (numCoefficients < 3){ numCoefficients = 3; }
			if (numCoefficients > 9) { numCoefficients = 9; }
			order = 2*(numCoefficients - 1);
			// Sized for the largest case so any count up to 9 fits; a fresh array leaves the
			// higher weights at zero.
			coefficients = new double[9]; 
			setCoefficients(numCoefficients);

			System.out.format(
				"timeStep: %f  SID [%d %d %d] order: %d  numCoeffs: %d\n", dt, 
				focusX, focusY, focusZ, order, numCoefficients);
				
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    // finite-difference weights for the requested order
	private void setCoefficients(int numCoefficients) {
		// Fills the first numCoefficients entries of coefficients. Counts outside 2..9 fall to
		// default, which writes the same three weights as case 3. Later entries keep their prior
		// values, which are zero right after initialize allocates the array.
		try {
			System.out.format("Setting coefficients for %dth order.\n", numCoefficients );
			switch( numCoefficients ) {
			case 2:
				coefficients[0] = -2.f;
				coefficients[1] =  1.f;
				break;
			case 3:
				coefficients[0] = -2.55567466;
				coefficients[1] =  1.36106192;
				coefficients[2] = -0.09322459;
				break;
			case 4:
				coefficients[0] = -2.81952122;
				coefficients[1] =  1.57500756;
				coefficients[2] = -0.18267338;
				coefficients[3] =  0.01742643;
				break;
			case 5:
				coefficients[0] = -2.97399944;
				coefficients[1] =  1.70507669;
				coefficients[2] = -0.25861812;
				coefficients[3] =  0.04577745;
				coefficients[4] = -0.00523630;
				break;
			case 6:
				coefficients[0] =  -3.05450492;
				coefficients[1] =   1.77642739;
				coefficients[2] =  -0.30779013;
				coefficients[3] =   0.07115999;
				coefficients[4] =  -0.01422784;
				coefficients[5] =   0.00168305;
				break;
			case 7:
				coefficients[0] =  -3.12108522;
				coefficients[1] =   1.83730507;
				coefficients[2] =  -0.35408741;
				coefficients[3] =   0.09988277;
				coefficients[4] =  -0.02817135;
				coefficients[5] =   0.00653900;
				coefficients[6] =  -0.00092547;
				break;
			case 8: 
				coefficients[0] =  -3.16275980;
				coefficients[1] =   1.87636137;
				coefficients[2] =  -0.38612121;
				coefficients[3] =   0.12263042;
				coefficients[4] =  -0.04190565;
				coefficients[5] =   0.01330243;
				coefficients[6] =  -0.00344731;
				coefficients[7] =   0.00055985;
				break;
			case 9: 
				coefficients[0] =  -3.18543410;
				coefficients[1] =   1.89789462;
				coefficients[2] =  -0.40456799;
				coefficients[3] =   0.13676734;
				coefficients[4] =  -0.05150324;
				coefficients[5] =   0.01893502;
				coefficients[6] =  -0.00619345;
				coefficients[7] =   0.00159455;
				coefficients[8] =  -0.00020980;
				break;
			default:
				coefficients[0] = -2.55567466;
				coefficients[1] =  1.36106192;
				coefficients[2] = -0.09322459;
				break;
			}
		} catch( Exception e ) { e.printStackTrace(); }
	}

	/**
	 * Runs whole steps covering propTime milliseconds. The order argument is separate from the
	 * field of the same name: 0 selects stepSecondOrder and any other value selects
	 * stepFourthOrder. Errors are printed and rethrown.
	 */
	public void propagate(VelocityModel vm, 
		double propTime /* msec */, int order) throws Exception{
		
		try{
			int nx = vm.getNumX();
			int nz = vm.getNumZ();
			int ny = vm.getNumY();

			// These checks fail until setupSponge has sized the damping arrays for this model,
			// which keeps the step loops from indexing past the sponge arrays.
			if(nx != spongeX.length) throw new Exception(
				"numX != m_spongeX.length");
			if(nz != spongeZ.length || ny != spongeY.length) throw new Exception(
				"numZ or numY != m_spongeZ.length");

			// Converts msec to seconds and truncates, dropping any partial step: propTime 10.5
			// with timeStep 0.001 gives 10 steps. Zero or negative time runs no steps.
			int numTimeSteps = (int) ( 0.001*propTime/timeStep );
				
			for(int tstep = 0; tstep < numTimeSteps; ++tstep){
				if (order == 0) { stepSecondOrder( vm ); }
				else { stepFourthOrder( vm ); }
				// The step methods read currentTime for source injection and the size of the
				// update box, so it must advance after each step.
				currentTime += timeStep;
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	//source wavelet
    protected static long callCount = 0;
	/**
	 * Returns a 25 Hz cosine under a Gaussian envelope centred at t=0.02 s; it is symmetric about
	 * that time and equals 1 there. alphaScale makes the envelope 0.2 at 0.04 s from the centre,
	 * since exp(ln(0.2)/0.0016*0.0016)=0.2. Each call increments the static callCount, which all
	 * instances share.
	 */
	public static float sourceWavelet( double t ) {
		try {
			double freq = 25.0;  //peak frequency
			double omega = 2.*Math.PI*freq;
			double alpha = 0.2;
			double alphaScale = -Math.log(alpha)/0.0016;
			
			double tScale = Math.abs( 0.02 - t);
			double res = Math.cos( omega*tScale )*Math.exp(-alphaScale*tScale*tScale);
            callCount++;
			return (float) res;
		} catch( Exception e ) { e.printStackTrace(); }
		return 0;
	}

	//input: pfield_time, pfield_timeMinus,  pfield_timePlus 
	//output: updated pfield_timePlus 
	public void stepSecondOrder(VelocityModel vm) {
		// Advances one step with the variable-length symmetric stencil chosen in initialize,
		// applies one-sided updates on the ix=0 and iz=0 faces, and adds the source. Exceptions
		// are printed and swallowed, so propagate still advances currentTime after a failed step.
		try {
			int nx = vm.getNumX();
			int nz = vm.getNumZ();
			int ny = vm.getNumY();
			
			double dx = vm.getSpacing();
			// Ratio dt/dx. It is squared together with v^2 below to form (v*dt/dx)^2.
			double c2d2 = timeStep / dx;
				
			float [][][] pip = null;
			float [][][] pi = null;
			float [][][] pim = null;
			float [][][] vel = null;
			// Taken from the order chosen in initialize, so it matches the weights that were set.
			int numCoefficients = order/2 + 1;

			pip = vm.getGrid("pfield_timePlus");
			pi  = vm.getGrid("pfield_time");
			pim = vm.getGrid("pfield_timeMinus");
			vel = vm.getGrid("Velocity");
		
			// Only on the first step, while currentTime is still 0 after initialize, the source
			// cell of the previous and current levels is seeded with the wavelet at -dt and at 0.
			if (currentTime < timeStep) {
				pim[focusX][focusY][focusZ] = 
					1.e3f * sourceWavelet( currentTime - timeStep );
				pi [focusX][focusY][focusZ] = 
					1.e3f * sourceWavelet( currentTime );
			}

			// shift the time levels back by one step, applying the sponge damping
			for (int ix = 0; ix < nx; ++ix) {
				
				for (int iy = 0; iy < ny; ++iy){
					
					for (int iz = 0; iz < nz; ++iz){

						// Product of the three axis factors, so a corner cell is damped on all
						// three axes while a cell outside every sponge layer gets 1.
						float absCoeff = this.spongeX[ix] * this.spongeZ[iz] * this.spongeY[iy];
						pim[ix][iy][iz] = absCoeff * pi[ix][iy][iz];
						pi[ix][iy][iz] =  absCoeff * pip[ix][iy][iz];
							
					}
				}
			
			}
				
			// Radius in cells that the wave can reach from the source at the source-cell velocity,
			// plus a 2-cell margin: v=2000, t+dt=0.01 and dx=10 give 2+2=4. The box is clamped to
			// [1, n-1) so every point has neighbours on both sides.
			int inner_radius = (int)(vel[focusX][focusY][focusZ] * 
				(currentTime + timeStep) / dx) + 2;
				
			int ixb = focusX-inner_radius > 1 ? focusX-inner_radius:1;
			int iyb = focusY-inner_radius > 1 ? focusY-inner_radius:1;
			int izb = focusZ-inner_radius > 1 ? focusZ-inner_radius:1;
			int ixe = focusX+inner_radius < nx-1 ? focusX+inner_radius:nx-1;
			int iye = focusY+inner_radius < ny-1 ? focusY+inner_radius:ny-1;
			int ize = focusZ+inner_radius < nz-1 ? focusZ+inner_radius:nz-1;

			for( int ix = ixb; ix < ixe; ++ix ) {
					
				// Shrinks the stencil near a grid edge so that ix-ic and ix+ic stay within
				// 0..nx-1. With 3 weights, ix=1 and ix=nx-2 both use only ic=1.
				int maxHalfOrderX = numCoefficients;
				if( ix < numCoefficients ) { maxHalfOrderX = ix + 1; }
				if( ix > (nx - numCoefficients) ) {
					maxHalfOrderX = nx - ix;
				}

				for( int iy = iyb; iy < iye; ++iy ) {
					int maxHalfOrderY = numCoefficients;
					if( iy < numCoefficients ) { maxHalfOrderY = iy + 1; }
					if( iy > (ny - numCoefficients) ) {
						maxHalfOrderY = ny - iy;
					}
					
					for( int iz = izb; iz < ize; ++iz ) {

						int maxHalfOrderZ = numCoefficients;
						if( iz < numCoefficients ) { maxHalfOrderZ = iz + 1; }
						if( iz > (nz - numCoefficients) ) {
							maxHalfOrderZ = nz - iz;
						}
					
						float v = vel[ix][iy][iz];
						float c2d2v2 = (float)(v*v*c2d2*c2d2);
						
						// Leapfrog part 2*p(t)-p(t-dt) of the second-order time difference.
						float p2 = 2.f * pi[ix][iy][iz] - pim[ix][iy][iz];
						
						// The centre weight is added to each axis sum below, so it counts three
						// times, once per second difference.
						double p = coefficients[0]*pi[ix][iy][iz];
						double pxx = 0.0;
						double pyy = 0.0;
						double pzz = 0.0;
						
						for (int ic = 1; ic < maxHalfOrderX; ++ic) {
							pxx += coefficients[ic] * (pi[ix+ic][iy][iz] + pi[ix-ic][iy][iz]);
						}
						for (int ic = 1; ic < maxHalfOrderY; ++ic) {
							pyy += coefficients[ic] * (pi[ix][iy+ic][iz] + pi[ix][iy-ic][iz]);
						}
						for (int ic = 1; ic < maxHalfOrderZ; ++ic) {
							pzz += coefficients[ic] * (pi[ix][iy][iz+ic] + pi[ix][iy][iz-ic]);
						}

						pxx += p;
						pyy += p;
						pzz += p;
							
						// The new value is 2p - p_prev plus (v*dt/dx)^2 times the sum of the three
						// axis second differences.
						pip[ix][iy][iz] = (float)(p2 + c2d2v2 * (pxx + pyy + pzz));
					}
				}
			}
				
			// One-sided update for the ix=0 face, built from the ix=1 values computed above;
			// dividing by t3=1+f solves for the face value. Indices 0 and n-1 in y and z are
			// skipped so the ±1 reads stay in range.
			for( int iy = 1; iy < ny-1; ++iy ) {
	            for( int iz = 1; iz < nz-1; ++iz ){
					float v = vel[0][iy][iz];  //x boundary
					float f = (float)(v * c2d2);
					    
					float t3 = 1.f + f;
					double t1 = f * (pip[1][iy][iz] - (pim[1][iy][iz] - pim[0][iy][iz]));
					double t2 = -(pim[1][iy][iz] + pip[1][iy][iz] - 2.f * pi[1][iy][iz]) - (pim[0][iy][iz] - 2.f * pi[0][iy][iz]);
					double t4 = 0.5 * f * f * (pi[1][iy+1][iz] + pi[1][iy-1][iz] - 2.f * pi[1][iy][iz] +
											  pi[1][iy][iz+1]  + pi[1][iy][iz-1]   - 2.f * pi[1][iy][iz] + 
					pi[0][iy+1][iz] + pi[0][iy-1][iz]  - 2.f * pi[0][iy][iz] +
											  pi[0][iy][iz+1]  + pi[0][iy][iz-1]   - 2.f * pi[0][iy][iz] );
					pip[0][iy][iz] = (float)(t1 + t2 + t4);
					pip[0][iy][iz] /= t3;
				}
			}

			// The same update for the iz=0 face, built from the iz=1 layer. In this method only
			// the ix=0 and iz=0 faces get a boundary update.
			for( int ix = 1; ix < nx-1; ++ix ) {
	            for( int iy = 1; iy < ny-1; ++iy ) {
					float v = vel[ix][iy][0];  //z boundary
					float f = (float)(v * c2d2);

					float t3 = 1.f + f;
					double t1 = f * (pip[ix][iy][1] - (pim[ix][iy][1] - pim[ix][iy][0]));
					double t2 = -(pim[ix][iy][1] + pip[ix][iy][1] - 2.f * pi[ix][iy][1]) - (pim[ix][iy][0] - 2.f * pi[ix][iy][0] );
					double t4 = 0.5 * f * f * (pi[ix][iy+1][1] + pi[ix][iy-1][1] - 2.f * pi[ix][iy][1] +
											  pi[ix+1][iy][1] + pi[ix-1][iy][1] - 2.f * pi[ix][iy][1] + 
					pi[ix][iy+1][0] + pi[ix][iy-1][0] - 2.f * pi[ix][iy][0] + 
											  pi[ix+1][iy][0] + pi[ix-1][iy][0] - 2.f * pi[ix][iy][0] );
					pip[ix][iy][0] = (float)(t1 + t2 + t4);
					pip[ix][iy][0] /= t3;
					
				}
				
			}
            // Added after the interior and face updates, so the source cell gets the wavelet on
            // top of its propagated value.
            pip[focusX][focusY][focusZ] += 1.e3f * sourceWavelet( currentTime );
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    // fourth order finite-difference step with variable buoyancy
	public void stepFourthOrder(VelocityModel vm) {
		
		// Advances one step with a fourth-order staggered stencil that weights each flux by
		// buoyancy averaged to half cells. It then applies one-sided updates on five faces and on
		// the edges where the update box reached the pad, and adds the source. Exceptions are
		// printed and swallowed.
		try {
			int nx = vm.getNumX();
			int ny = vm.getNumY();
			int nz = vm.getNumZ();
			
			double h = vm.getSpacing();
			float dx2 = (float)(1.0 / (h*h));
			double c2d2 = timeStep / h;
					
			float pip[][][] = vm.getGrid("pfield_timePlus");
			float pi[][][] = vm.getGrid("pfield_time");
			float pim[][][] = vm.getGrid("pfield_timeMinus");
			float vel[][][] = vm.getGrid("Velocity");
			float buoy[][][] = vm.getGrid("Buoyancy");
				
			// Fourth-order staggered first-difference weights: c1 for the adjacent pair and c2 for
			// the pair 1.5 cells out.
			float c1 =  9.f/8.f;
			float c2 =  1.f/24.f;
			// The interior box stays 8 cells from each edge. The stencil reaches 3 cells, and the
			// margin layers are filled by the boundary passes below.
			int pad = 8;
			
			// shift the time levels back by one step, applying the sponge damping
			for (int ix = 0; ix < nx; ++ix) {
				for (int iy = 0; iy < ny; ++iy){
					for (int iz = 0; iz < nz; ++iz){
							
						float absCoeff = spongeX[ix] * spongeZ[iz] * spongeY[iy];
						pim[ix][iy][iz] = absCoeff * pi[ix][iy][iz];
						pi[ix][iy][iz] =  absCoeff * pip[ix][iy][iz];
					}
				}
			}
				
			// only update the region the wavefront can have reached
			int time_step = (int)(currentTime/timeStep);
			// The same reach estimate plus 2 cells, but clamped to [pad, n-pad). A box that hits a
			// limit is what triggers the matching boundary pass below.
			int inner_radius = (int)(vel[focusX][focusY][focusZ] * (time_step + 1) * timeStep / h) + 2;

			int ixb = focusX-inner_radius > pad ? focusX-inner_radius : pad;
			int iyb = focusY-inner_radius > pad ? focusY-inner_radius : pad;
			int izb = focusZ-inner_radius > pad ? focusZ-inner_radius : pad;
			int ixe = focusX+inner_radius < nx-pad ? focusX+inner_radius : nx-pad;
			int iye = focusY+inner_radius < ny-pad ? focusY+inner_radius : ny-pad;
			int ize = focusZ+inner_radius < nz-pad ? focusZ+inner_radius : nz-pad;

			for( int ix = ixb; ix < ixe; ++ix ) {
				for( int iy = iyb; iy < iye; ++iy ) {
					for( int iz = izb; iz < ize; ++iz ) {
						float v = vel[ix][iy][iz];
						float f = (float)(v * v * c2d2 * c2d2);
				
						float p2 = 2*pi[ix][iy][iz] - pim[ix][iy][iz];
					
						//interpolate mu values
						float muXP1 = 0.5f * (buoy[ix  ][iy  ][iz] + buoy[ix+1][iy  ][iz]);
						// Buoyancy at ix±1/2 and ix±3/2, taken as the mean of the two cells on
						// either side; the same pattern repeats for y and z.
						float muXM1 = 0.5f * (buoy[ix  ][iy  ][iz] + buoy[ix-1][iy  ][iz]);
						float muXP2 = 0.5f * (buoy[ix+1][iy  ][iz] + buoy[ix+2][iy  ][iz]);
						float muXM2 = 0.5f * (buoy[ix-1][iy  ][iz] + buoy[ix-2][iy  ][iz]);
					
						float muYP1 = 0.5f * (buoy[ix][iy  ][iz] + buoy[ix][iy+1][iz]);
						float muYM1 = 0.5f * (buoy[ix][iy  ][iz] + buoy[ix][iy-1][iz]);
						float muYP2 = 0.5f * (buoy[ix][iy+1][iz] + buoy[ix][iy+2][iz]);
						float muYM2 = 0.5f * (buoy[ix][iy-1][iz] + buoy[ix][iy-2][iz]);
					
						float muZP1 = 0.5f * (buoy[ix][iy][iz  ] + buoy[ix][iy][iz+1]);
						float muZM1 = 0.5f * (buoy[ix][iy][iz  ] + buoy[ix][iy][iz-1]);
						float muZP2 = 0.5f * (buoy[ix][iy][iz+1] + buoy[ix][iy][iz+2]);
						float muZM2 = 0.5f * (buoy[ix][iy][iz-1] + buoy[ix][iy][iz-2]);
					
						//u above, u below, u left and u right difference
						float uXP1 = c1*(pi[ix+1][iy][iz] - pi[ix][iy][iz]) - c2*(pi[ix+2][iy][iz] - pi[ix-1][iy][iz]);
						float uXM1 = c1*(pi[ix][iy][iz] - pi[ix-1][iy][iz]) - c2*(pi[ix+1][iy][iz] - pi[ix-2][iy][iz]);
						float uXP2 = c1*(pi[ix+2][iy][iz] - pi[ix+1][iy][iz]) - c2*(pi[ix+3][iy][iz] - pi[ix][iy][iz]);
						float uXM2 = c1*(pi[ix-1][iy][iz] - pi[ix-2][iy][iz]) - c2*(pi[ix][iy][iz] - pi[ix-3][iy][iz]);
						// Divergence of buoyancy times gradient: c1 weights the inner half-point
						// fluxes and -c2 the outer ones (pxxFar).
						float pxx = c1*(muXP1*uXP1 - muXM1*uXM1);
						float pxxFar = -c2*(muXP2*uXP2 - muXM2*uXM2);
					
						float uYP1 = c1*(pi[ix][iy+1][iz] - pi[ix][iy][iz]) - c2*(pi[ix][iy+2][iz] - pi[ix][iy-1][iz]);
						float uYM1 = c1*(pi[ix][iy][iz] - pi[ix][iy-1][iz]) - c2*(pi[ix][iy+1][iz] - pi[ix][iy-2][iz]);
						float uYP2 = c1*(pi[ix][iy+2][iz] - pi[ix][iy+1][iz]) - c2*(pi[ix][iy+3][iz] - pi[ix][iy][iz]);
						float uYM2 = c1*(pi[ix][iy-1][iz] - pi[ix][iy-2][iz]) - c2*(pi[ix][iy][iz] - pi[ix][iy-3][iz]);
						float pyy = c1*(muYP1*uYP1 - muYM1*uYM1);
						float pyyFar = -c2*(muYP2*uYP2 - muYM2*uYM2);
					
						float uZP1 = c1*(pi[ix][iy][iz+1] - pi[ix][iy][iz]) - c2*(pi[ix][iy][iz+2] - pi[ix][iy][iz-1]);
						float uZM1 = c1*(pi[ix][iy][iz] - pi[ix][iy][iz-1]) - c2*(pi[ix][iy][iz+1] - pi[ix][iy][iz-2]);
						float uZP2 = c1*(pi[ix][iy][iz+2] - pi[ix][iy][iz+1]) - c2*(pi[ix][iy][iz+3] - pi[ix][iy][iz]);
						float uZM2 = c1*(pi[ix][iy][iz-1] - pi[ix][iy][iz-2]) - c2*(pi[ix][iy][iz] - pi[ix][iy][iz-3]);
						float pzz = c1*(muZP1*uZP1 - muZM1*uZM1);
						float pzzFar = -c2*(muZP2*uZP2 - muZM2*uZM2);
					
						// Inverse buoyancy at the cell. Given initialize's formula this is
						// v^0.25/4.35, and a zero buoyancy gives Infinity.
						float muE = 1.f/buoy[ix][iy][iz];
					
						// The new value is 2p - p_prev plus (v*dt/h)^2 divided by the buoyancy,
						// times the summed flux differences.
						pip[ix][iy][iz] = p2 + muE * f * (pxx + pxxFar + pyy + pyyFar + pzz + pzzFar);
					}
				}
			}

			// Runs only when the box reached the low-z pad. Layers go from pad-1 down to 0 so each
			// reads the layer above it, which was already updated this step, starting from
			// interior layer iz=pad.
			if( izb == pad ){     //low-z boundary second order approximation
				for( int iz = pad-1; iz >= 0; --iz ) {
					for( int ix = 1; ix < nx-1; ++ix ) {
						for( int iy = 1; iy < ny-1; ++iy ) {
							float v = vel[ix][iy][iz];
							float f = (float)(v * c2d2);
				
							double t1 = f * (pip[ix][iy][iz+1] - (pim[ix][iy][iz+1] - pim[ix][iy][iz]));
							double t2 = -(pim[ix][iy][iz+1] + pip[ix][iy][iz+1] - 2.f * pi[ix][iy][iz+1]) - (pim[ix][iy][iz] - 2.f * pi[ix][iy][iz]);
							float t3 = 1.f + f;
							double t4 = 0.5 * f * f * (pi[ix][iy+1][iz+1] + pi[ix][iy-1][iz+1] - 2.f * pi[ix][iy][iz+1] +
											pi[ix+1][iy][iz+1] + pi[ix-1][iy][iz+1] - 2.f * pi[ix][iy][iz+1] + 
											pi[ix][iy+1][iz] + pi[ix][iy-1][iz] - 2.f * pi[ix][iy][iz] +
											pi[ix+1][iy][iz] + pi[ix-1][iy][iz] - 2.f * pi[ix][iy][iz] );

							pip[ix][iy][iz] = (float)(t1 + t2 + t4 );
							pip[ix][iy][iz] /= t3;
						
						}
					}
				}
			}

			// Low-x margin, walked from ix=pad-1 down to 0 so each layer reads the ix+1 layer
			// computed just before it.
			if( ixb == pad ) {   //left side boundary second order approximation
				for( int ix = pad-1; ix >= 0; --ix ) {
					for( int iy = 1; iy < ny-1; ++iy ){
						for( int iz = 1; iz < nz-1; ++iz ){
							float v = vel[ix][iy][iz];
							float f = (float)(v * c2d2);
				    
							double t1 = f * (pip[ix+1][iy][iz] - (pim[ix+1][iy][iz] - pim[ix][iy][iz]));
							double t2 = -(pim[ix+1][iy][iz] + pip[ix+1][iy][iz] - 2.f * pi[ix+1][iy][iz]) - (pim[ix][iy][iz] - 2.f * pi[ix][iy][iz]);
							float t3 = 1.f + f;
							double t4 = 0.5 * f * f * (pi[ix+1][iy+1][iz] + pi[ix+1][iy-1][iz] - 2.f * pi[ix+1][iy][iz] +
											pi[ix+1][iy][iz+1] + pi[ix+1][iy][iz-1] - 2.f * pi[ix+1][iy][iz] + 
											pi[ix][iy+1][iz] + pi[ix][iy-1][iz] - 2.f * pi[ix][iy][iz] +
											pi[ix][iy][iz+1] + pi[ix][iy][iz-1] - 2.f * pi[ix][iy][iz] );
							
							pip[ix][iy][iz] = (float)(t1 + t2 + t4 );
							pip[ix][iy][iz] /= t3;
						}
					}
				}
			}

			// High-x margin, walked upward from nx-pad so each layer reads ix-1. The interior loop
			// stopped at nx-pad-1, so the first layer reads interior values.
			if( ixe == nx - pad ) {   //right side boundary second order approximation
				for( int ix = nx - pad; ix < nx; ++ix ) {
					for( int iy = 1; iy < ny-1; ++iy ){
						for( int iz = 1; iz < nz-1 ; ++iz ){
							float v = vel[ix][iy][iz];
							float f = (float)(v * c2d2);
				    
							double t1 = f * (pip[ix-1][iy][iz] - (pim[ix-1][iy][iz] - pim[ix][iy][iz]));
							double t2 = (-(pim[ix-1][iy][iz] + pip[ix-1][iy][iz] - 2.f * pi[ix-1][iy][iz]) - (pim[ix-0][iy][iz] - 2.f * pi[ix-0][iy][iz]));
							float t3 = 1.f + f;
							double t4 = 0.5 * f * f * (pi[ix-1][iy+1][iz] + pi[ix-1][iy-1][iz] - 2.f * pi[ix-1][iy][iz] +
											pi[ix-1][iy][iz+1] + pi[ix-1][iy][iz-1] - 2.f * pi[ix-1][iy][iz] + 
											pi[ix][iy+1][iz] + pi[ix][iy-1][iz] - 2.f * pi[ix][iy][iz] +
											pi[ix][iy][iz+1] + pi[ix][iy][iz-1] - 2.f * pi[ix][iy][iz] );

							pip[ix][iy][iz] = (float)(t1 + t2 + t4 );
							pip[ix][iy][iz] /= t3;
						}
					}
				}
			}

			// Low-y margin, walked downward so each layer reads the iy+1 layer updated just before
			// it.
			if( iyb == pad ){     //low-y boundary second order approximation
				for( int iy = pad-1; iy >= 0; --iy ) {
					for( int ix = 1; ix < nx-1; ++ix ) {
						for( int iz = 1; iz < nz-1; ++iz ) {
							float v = vel[ix][iy][iz];
							float f = (float)(v * c2d2);
				
							double t1 = f * (pip[ix][iy+1][iz] - (pim[ix][iy+1][iz] - pim[ix][iy][iz]));
							double t2 = -(pim[ix][iy+1][iz] + pip[ix][iy+1][iz] - 2.f * pi[ix][iy+1][iz]) - (pim[ix][iy][iz] - 2.f * pi[ix][iy][iz]);
							float t3 = 1.f + f;
							double t4 = 0.5 * f * f * (pi[ix+1][iy+1][iz] + pi[ix-1][iy+1][iz] - 2.f * pi[ix][iy+1][iz] +
											pi[ix][iy+1][iz+1] + pi[ix][iy+1][iz-1] - 2.f * pi[ix][iy+1][iz] + 
											pi[ix+1][iy][iz] + pi[ix-1][iy][iz] - 2.f * pi[ix][iy][iz] +
											pi[ix][iy][iz+1] + pi[ix][iy][iz-1] - 2.f * pi[ix][iy][iz] );

							pip[ix][iy][iz] = (float)(t1 + t2 + t4);
							pip[ix][iy][iz] /= t3;
						}
					}
				}
			}

			// High-y margin, walked upward from ny-pad so each layer reads the iy-1 layer updated
			// just before it.
			if( iye == ny - pad ) {   //high-y boundary second order approximation
				for( int iy = ny - pad; iy < ny; ++iy ) {
					for( int ix = 1; ix < nx - 1; ++ix ) {
						for( int iz = 1; iz < nz-1; ++iz ){
							float v = vel[ix][iy][iz];
							float f = (float)(v * c2d2);
				
							double t1 = f * (pip[ix][iy-1][iz] - (pim[ix][iy-1][iz] - pim[ix][iy][iz]));
							double t2 = -(pim[ix][iy-1][iz] + pip[ix][iy-1][iz] - 2.f * pi[ix][iy-1][iz]) - (pim[ix][iy-0][iz] - 2.f * pi[ix][iy-0][iz]);
							float t3 = 1.f + f;
							double t4 = 0.5 * f * f * (pi[ix+1][iy-1][iz] + pi[ix-1][iy-1][iz] - 2.f * pi[ix][iy-1][iz] +
											pi[ix][iy-1][iz+1] + pi[ix][iy-1][iz-1] - 2.f * pi[ix][iy-1][iz] + 
											pi[ix+1][iy][iz] + pi[ix-1][iy][iz] - 2.f * pi[ix][iy][iz] +
											pi[ix][iy][iz+1] + pi[ix][iy][iz-1] - 2.f * pi[ix][iy][iz] );

							pip[ix][iy][iz] = (float)(t1 + t2 + t4);
							pip[ix][iy][iz] /= t3;
						}
					}
				}
			}

			// Edge cells along y at the low-x, low-z corner; despite its name, the loop variable
			// indexes y from 0 to ny-2. Each edge value is (f*(pip_d + pi_d - pi_e) + pi_d + pi_e
			// - pip_d)/(1+f), with d the diagonal inward neighbour.
			if (ixb == pad && izb == pad ) {
				for(int iz = 0; iz < ny-1; ++iz) {
					float v = vel[0][iz][0];
					float f = (float)(v * c2d2);
				
					float w1 = f * (pip[1][iz][1] + pi[1][iz][1] - pi[0][iz][0]);
					float w2 = pi[1][iz][1] + pi[0][iz][0] - pip[1][iz][1];
				
					pip[0][iz][0] = (1.f / (1.f + f)) * (w1 + w2);
				}   	    	
			}
		
			// The same edge update along y at the high-x, low-z corner, using the diagonal
			// neighbour (nx-2, y, 1).
			if (ixe == nx - pad && izb == pad ) {
				for(int iz = 0; iz < ny-1; ++iz) {
					float v = vel[nx-1][iz][0];
					float f = (float)(v * c2d2);
				
					float w1 = f * (pip[nx-2][iz][1] + pi[nx-2][iz][1] - pi[nx-1][iz][0]);
					float w2 = pi[nx-2][iz][1] + pi[nx-1][iz][0] - pip[nx-2][iz][1];
				
					pip[nx-1][iz][0] = (1.f / (1.f + f)) * (w1 + w2);
				}
			}
		
			// The same edge update along y at the low-x, high-z corner.
			if (ixb == pad && ize == nz - pad) {
				for(int iz = 0; iz < ny - 1; ++iz) {
					float v = vel[0][iz][nz-1];
					float f = (float)(v * c2d2);
				
					float w1 = f * (pip[1][iz][nz-2] + pi[1][iz][nz-2] - pi[0][iz][nz-1]);
					float w2 = pi[1][iz][nz-2] + pi[0][iz][nz-1] - pip[1][iz][nz-2];
				
					pip[0][iz][nz-1] = (1.f / (1.f + f)) * (w1 + w2);
				}
			}
		
			// The same edge update along y at the high-x, high-z corner.
			if (ixe == nx - pad && ize == nz - pad) {
				for(int iz = 0; iz < ny-1; ++iz) {
					float v = vel[nx-1][iz][nz-1];		
					float f = (float)(v * c2d2);
					float w1 = f * (pip[nx-2][iz][nz-2] + pi[nx-2][iz][nz-2] - pi[nx-1][iz][nz-1]);
					float w2 = pi[nx-2][iz][nz-2] + pi[nx-1][iz][nz-1] - pip[nx-2][iz][nz-2];
				
					pip[nx-1][iz][nz-1] = (1.f / (1.f + f)) * (w1 + w2);
				}
			}
		
			// Edge cells along x for ix 0..nx-2, read from the diagonal neighbour (ix, 1, 1) or
			// its mirror in the next three blocks.
			if (iyb == pad && izb == pad) {
				for(int ix = 0; ix < nx-1; ++ix) {
					float v = vel[ix][0][0];
					float f = (float)(v * c2d2);
				
					float w1 = f * (pip[ix][1][1] + pi[ix][1][1] - pi[ix][0][0]);
					float w2 = pi[ix][1][1] + pi[ix][0][0] - pip[ix][1][1];
				
					pip[ix][0][0] = (1.f / (1.f + f)) * (w1 + w2);
				}
			}
		
			if (iye == ny - pad && izb == pad) {
				for(int ix = 0; ix < nx-1; ++ix) {
					float v = vel[ix][ny-1][0];
					float f = (float)(v * c2d2);
				
					float w1 = f * (pip[ix][ny-2][1] + pi[ix][ny-2][1] - pi[ix][ny-1][0]);
					float w2 = pi[ix][ny-2][1] + pi[ix][ny-1][0] - pip[ix][ny-2][1];
				
					pip[ix][ny-1][0] = (1.f / (1.f + f)) * (w1 + w2);
				}
			}
		
			if (iyb == pad && ize == nz - pad) {
				for(int ix = 0; ix < nx-1; ++ix) {
					float v = vel[ix][0][nz-1];
					float f = (float)(v * c2d2);
				
					float w1 = f * (pip[ix][1][nz-2] + pi[ix][1][nz-2] - pi[ix][0][nz-1]);
					float w2 = pi[ix][1][nz-2] + pi[ix][0][nz-1] - pip[ix][1][nz-2];
				
					pip[ix][0][nz-1] = (1.f / (1.f + f)) * (w1 + w2);
				}
			}
		
			if (iye == ny - pad && ize == nz-pad) {
				for(int ix = 0; ix < nx-1; ++ix) {
					float v = vel[ix][ny-1][nz-1];		
					float f = (float)(v * c2d2);
					float w1 = f * (pip[ix][ny-2][nz-2] + pi[ix][ny-2][nz-2] - pi[ix][ny-1][nz-1]);
					float w2 = pi[ix][ny-2][nz-2] + pi[ix][ny-1][nz-1] - pip[ix][ny-2][nz-2];
				
					pip[ix][ny-1][nz-1] = (1.f / (1.f + f)) * (w1 + w2);
				}
			}

			// Edge cells along z for iz 0..nz-2, read from the diagonal neighbour (1, 1, iz) or
			// its mirror in the next three blocks.
			if (ixb == pad && iyb == pad) {
				for(int iz = 0; iz < nz-1; ++iz) {
					float v = vel[0][0][iz];
					float f = (float)(v * c2d2);

					float w1 = f * (pip[1][1][iz] + pi[1][1][iz] - pi[0][0][iz]);
					float w2 = pi[1][1][iz] + pi[0][0][iz] - pip[1][1][iz];

					pip[0][0][iz] = (1.f / (1.f + f)) * (w1 + w2);
				}
			}

			if (ixb == pad && iye == ny - pad) {
				for(int iz = 0; iz < nz-1; ++iz) {
					float v = vel[0][ny-1][iz];
					float f = (float)(v * c2d2);

					float w1 = f * (pip[1][ny-2][iz] + pi[1][ny-2][iz] - pi[0][ny-1][iz]);
					float w2 = pi[1][ny-2][iz] + pi[0][ny-1][iz] - pip[1][ny-2][iz];

					pip[0][ny-1][iz] = (1.f / (1.f + f)) * (w1 + w2);
				}
			}

			if (ixe == nx - pad && iyb == pad) {
				for(int iz = 0; iz < nz-1; ++iz) {
					float v = vel[nx-1][0][iz];
					float f = (float)(v * c2d2);

					float w1 = f * (pip[nx-2][1][iz] + pi[nx-2][1][iz] - pi[nx-1][0][iz]);
					float w2 = pi[nx-2][1][iz] + pi[nx-1][0][iz] - pip[nx-2][1][iz];

					pip[nx-1][0][iz] = (1.f / (1.f + f)) * (w1 + w2);
				}
			}

			if (ixe == nx - pad && iye == ny - pad) {
				for(int iz = 0; iz < nz-1; ++iz) {
					float v = vel[nx-1][ny-1][iz];
					float f = (float)(v * c2d2);

					float w1 = f * (pip[nx-2][ny-2][iz] + pi[nx-2][ny-2][iz] - pi[nx-1][ny-1][iz]);
					float w2 = pi[nx-2][ny-2][iz] + pi[nx-1][ny-1][iz] - pip[nx-2][ny-2][iz];

					pip[nx-1][ny-1][iz] = (1.f / (1.f + f)) * (w1 + w2);
				}
			}
			
			// 1.e3 is a double, and the compound assignment narrows the sum back to float.
			pip[focusX][focusY][focusZ] += 1.e3 * sourceWavelet( currentTime );
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds per-axis damping factors exp(-(newMaxDamping*d)^2), where d counts cells from the
	 * inner edge of the sponge layer. The width also becomes the spongeWidth read by a later
	 * initialize. newMaxDamping is used directly, and the maxDamping field is left unchanged.
	 */
	public void setupSponge(VelocityModel vm, 
		int newSpongeWidth, double newMaxDamping) {
		try {
			int nx = vm.getNumX();
			int nz = vm.getNumZ();
			int ny = vm.getNumY();
			spongeWidth = newSpongeWidth;
			
			// Arrays are reallocated only when a size changes; after this runs for the model,
			// propagate's length checks pass.
			if(spongeX.length != nx) spongeX = new float[nx];
			if(spongeZ.length != nz) spongeZ = new float[nz];
			if(spongeY.length != ny) spongeY = new float[ny];
			
			float acj = 1.f - 0.0005f;
			
			// Z is damped only on its low side, so the high-z end keeps factor 1.
			for(int i = 0; i < nz; ++i){
				spongeZ[i] = 1.0f;
				if(i < spongeWidth){
					// d runs from the width at i=0 down to 1 at i=width-1. With width 10 and
					// damping 0.05, i=0 gives exp(-0.25)=0.779 and i=9 gives exp(-0.0025)=0.9975.
					double ttj = newMaxDamping * (spongeWidth - i);
					spongeZ[i] = (float)Math.exp( - (ttj * ttj) );
				} 
			}
			
			// add sidewall damping
			for(int i = 0; i < nx; ++i){

				spongeX[i] = 1.0f;              
									
				// left
				if(i < spongeWidth){
					double ttj = newMaxDamping * (spongeWidth - i);
					spongeX[i] = (float)Math.exp( - (ttj * ttj) );
				}
				
				// right  
				if(i >= nx-spongeWidth){
					// Mirror of the left profile: i=nx-width gives d=1 and i=nx-1 gives d=width.
					// If the width exceeds half the axis, the sides overlap and this assignment
					// overwrites the left value.
					double ttj = newMaxDamping * (i - (nx-spongeWidth-1));
					spongeX[i] = (float)Math.exp(-(ttj * ttj)); 
				}
			}
								
			// add sidewall damping
			for(int i = 0; i < ny; ++i){

				spongeY[i] = 1.0f;              
									
				// left
				if(i < spongeWidth){
					double ttj = newMaxDamping * (spongeWidth - i);
					spongeY[i] = (float)Math.exp( - (ttj * ttj) );
				}
				
				// right  
				if(i >= ny-spongeWidth){
					// The same mirrored profile for the high-y side, which likewise overwrites the
					// low-y value where the two layers overlap.
					double ttj = newMaxDamping * (i - (ny-spongeWidth-1));
					spongeY[i] = (float)Math.exp(-(ttj * ttj)); 
				}
			}
				
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
