/*
 * Runs a finite-difference, time-domain simulation of a pressure wave on a VelocityModel's grids.
 * initSource snaps the source to its nearest node and zeroes the three pressure time levels, and
 * initSponge builds one damping profile for each axis. advanceTime then repeats stepPressure for
 * every whole time step that fits the requested time. Each step rotates the levels (next to
 * current to previous) under the sponge, injects the source wavelet, and applies a second-order
 * update with a seven-point Laplacian. initSponge must run before advanceTime, since the sponge
 * arrays start with length 2 and advanceTime rejects a size mismatch.
 */
package com.BrasaLin.modeling;

public class WaveSolver {
	
	
		protected int numX, numY, numZ;
		/**
		 * Damping multipliers for each axis; their product at a node scales the field on every
		 * step.
		 */
		protected float[] spongeX = new float[2],
									spongeZ = new float[2],
									spongeY = new float[2];
		protected double stabilityFactor = 0.9, dampingRate=0.02;

		/**
		 * Time step in seconds.
		 */
		protected double timeStep = 0.00025;

		public double currentTime;
		protected int sourceX,sourceZ,  sourceY;

	
			
		public void initSource(VelocityModel model, double srcX, double srcY,
									double srcZ, double dt)
		{
			try
			{
				int nX = model.getNumX(), nZ = model.getNumZ();
				int nY = model.getNumY();
				
				double dX = (srcX - model.getPositionX()),
						dY = (srcY - model.getPositionY()),
						dZ = (srcZ - model.getPositionZ());				
				
				currentTime = 0;
				// dt is in msec; the time step is dt divided by 1000.
				timeStep = .001*dt;
				// Rounds to the nearest node, then clamps into the grid. Example: an offset of 37
				// with spacing 10 gives node 4; an offset of -5 gives 0.
				sourceX = (int)(0.5 + (dX / model.getSpacing()));
				sourceX = Math.max(0, sourceX);
				sourceX = Math.min(nX-1, sourceX);
				
				sourceZ = (int)(0.5 + (dZ / model.getSpacing()));
				sourceZ = Math.max(0, sourceZ);
				sourceZ = Math.min(nZ-1, sourceZ);
				
				sourceY = (int)(0.5 + (dY / model.getSpacing()));
				sourceY = Math.max(0, sourceY);
				sourceY = Math.min(nY-1, sourceY);
				
					// Zeroing all three time levels starts the simulation from rest.
					model.fillGrid("pfield_time", 0f);
					model.fillGrid( "pfield_timeMinus", 0f);

					model.fillGrid("pfield_timePlus", 0f);
					model.getGrid("Velocity");

			}
			catch (Exception ex)
			{ ex.printStackTrace(); }			
		}
		
		public void advanceTime(VelocityModel model, double timeMS) throws Exception
		{
			try
			{
				int nX = model.getNumX(), nZ = model.getNumZ();
				int nY = model.getNumY();
				model.getGrid( "pqSum");
				model.getGrid( "pfield_time");
				model.getGrid( "qfield_time");
				
				if (nX != spongeX.length)
				{
					throw new Exception("numX != m_spongeX.length");										
				}
				
				if (nZ != spongeZ.length || nY != spongeY.length)
				{
					throw new Exception("numZ or numY != m_spongeZ.length");
				}
				
				// Only whole steps run and any remainder is dropped. Example: timeMS 10.1 with
				// timeStep 0.00025 gives 40 steps.
				int numTSteps = (int)((.001*timeMS) / timeStep);

				for (int i=0; i<numTSteps; i++)
				{
					stepPressure(model);
					// Time advances after the step, so each step injects the wavelet at the time
					// its step begins.
					currentTime += timeStep;
				}
				
			}
			catch (Exception ex)
			{ 
				ex.printStackTrace();
				throw ex;
			}
		}
		
		protected static long evaluationCount = 0L;
		
		// Gaussian-windowed cosine pulse centred at t0
		public static float sourceWavelet(double t)
		{
			try
			{
				double t0 = 0.02, 
						sigma = 0.2,
						omegaMax = 157.07963267948966;
			
			
				// gamma makes the envelope fall to sigma at 0.04 s from t0, because 0.04 squared
				// is 0.0016: exp(-gamma*0.0016) equals 0.2.
				double gamma = -Math.log(sigma)/0.0016;
				double a = Math.abs(t0-t);

				double s = Math.cos(omegaMax*a)*Math.exp(-gamma*a*a);
				// Shared by every instance and counts every wavelet evaluation.
				evaluationCount++;
				return (float)s;
			}
			catch (Exception ex)
			{ 
				ex.printStackTrace(); 
				return 0;
			}
		}
		
		// this computes the new field values from a prior field
		public void stepPressure(VelocityModel model)
		{
			try
			{
				int numX = model.getNumX(), 
							numZ = model.getNumZ(),
							numY = model.getNumY();
				double sp = model.getSpacing();
				float[][][] gridPressureNext = model.getGrid("pfield_timePlus");
				float[][][] gridPressure = model.getGrid( "pfield_time");
				float[][][] gridPressurePre = model.getGrid("pfield_timeMinus");
				float[][][] gridField = model.getGrid( "qfield_time");
				
				
				float[][][] gridVelocity = model.getGrid("Velocity"),
						gridDelta = model.getGrid("Delta"),
						gridEpsilon = model.getGrid("Epsilon");
				
				float maxLiveValue = 0;
				for (int i=0; i<numX; i++)
				{
					for (int j=0; j<numY; j++)
						{
							float maxJK = 0;
							for (int k=0; k<numZ; k++)
							{						
								float a = spongeX[i],
										b = spongeZ[k],
										c = spongeY[j];
													
								float s = a*b*c;
								// The previous level must be saved before current is overwritten;
								// the sponge is applied as next becomes current.
								gridPressurePre[i][j][k] = gridPressure[i][j][k];					
								gridPressure[i][j][k] = gridPressureNext[i][j][k]*s;
								maxLiveValue = Math.max(maxLiveValue, Math.abs(gridPressure[i][j][k]));
								maxJK = Math.max(maxJK, Math.abs(gridPressure[i][j][k]));
							}
						}
				}
		
				// Writing the wavelet into both current and previous makes 2*current - previous
				// equal the wavelet at the source node before the Laplacian term is added.
				gridPressurePre[sourceX][sourceY][sourceZ] = 1000*sourceWavelet(currentTime);
					
				gridPressure[sourceX][sourceY][sourceZ] = 1000*sourceWavelet(currentTime);
				
				// factor2 below is (vel*timeStep/spacing) squared. Example: vel 2000, timeStep
				// 0.00025 and spacing 10 give 0.05, squared 0.0025.
				double factor = timeStep/sp;
			
				int count = 0;
				
				// Boundary nodes are skipped because the stencil reaches one node each way; their
				// next values are left as they were.
				for (int i=1; i<numX-1; i++)
				{
					for (int j=1; j<numY-1; j++)
					{
							for (int k=1; k<numZ-1; k++)
							{
								float vel = gridVelocity[i][j][k];				
								float factor2 = (float)(vel*vel*factor*factor);
								float s = 2*gridPressure[i][j][k]
									- gridPressurePre[i][j][k];
				
								float r1 = gridPressure[i+1][j][k]
										- 2*gridPressure[i][j][k]
												+ gridPressure[i-1][j][k];
						
								float s1 = gridPressure[i][j+1][k]
										- 2*gridPressure[i][j][k]
												+ gridPressure[i][j-1][k];
						
								float t1 = gridPressure[i][j][k+1]
										- 2*gridPressure[i][j][k]
												+ gridPressure[i][j][k-1];
								
								r1 = r1 + s1 + t1;
				
								gridPressureNext[i][j][k] = s + factor2*r1;
								
								if (i==sourceX && j==sourceY)
								{
									count++;
								}
				}
			}
		}
			}
			catch (Exception ex)
			{ 
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}		
		}
		
		/**
		 * Indexes grids as [x][y][z] with j running over z and k over y, matching stepPressure's
		 * layout, and keeps a margin of two nodes on each updated axis.
		 */
		public void stepField(VelocityModel model)
		{
			try
			{
				int numX = model.getNumX(), 
								numZ = model.getNumZ(),
								numY = model.getNumY();
				double sp = model.getSpacing();
				
				float[][][] gridFieldNext = model.getGrid("qfield_timePlus");
				float[][][] gridField = model.getGrid("qfield_time");
				float[][][] gridPrePrevious = model.getGrid("qfield_timeMinus");
				float[][][] gridPressure = model.getGrid("pfield_time");
				
				float[][][] gridVelocity = model.getGrid("Velocity"),
						gridDelta = model.getGrid("Delta"),
						gridEpsilon = model.getGrid("Epsilon");
				
				float maxLiveValue = 0;
				for (int i=0; i<numX; i++)
				{
					for (int j=0; j<numZ; j++)
						{
							for (int k=0; k<numY; k++)
							{					
								float a = spongeX[i],
										b = spongeZ[j],
										c = spongeY[k];
								
								float s = a*b*c;
								gridPrePrevious[i][k][j] = gridField[i][k][j];					
								gridField[i][k][j] = gridFieldNext[i][k][j]*s;
								maxLiveValue = Math.max(maxLiveValue, Math.abs(gridField[i][k][j]));
				}
			}
				}
				
				double factor = timeStep/sp ;
				
				// the q field is driven by the x and z second differences of both fields
				for (int i=2; i<numX-2; i++)
				{
						for (int j=2; j<numZ-2; j++)
							{
								for (int k=2; k<numY-2; k++)
								{
									float vel = gridVelocity[i][k][j];				
									float s = 2*gridField[i][k][j]
										- gridPrePrevious[i][k][j];
			
					// Evaluates to 0.5.
					double delta_term = 2.0f*(0.25f - 0.0f);
					
					// Sums the x and z second differences of pressure and of the q field; y
					// differences are not included.
					float pressureTerm = gridPressure[i+1][k][j]
												- 2*gridPressure[i][k][j]
														+ gridPressure[i-1][k][j] 
									+ gridField[i+1][k][j]
												- 2*gridField[i][k][j]
														+ gridField[i-1][k][j] 
											+ gridPressure[i][k][j+1]
														- 2*gridPressure[i][k][j]
																+ gridPressure[i][k][j-1] 
												+ gridField[i][k][j+1]
															- 2*gridField[i][k][j]
																	+ gridField[i][k][j-1];
					
					gridFieldNext[i][k][j] = (float)(s + vel*vel*factor*factor
							*(delta_term*pressureTerm));
	}
}
		}
			}
			catch (Exception ex)
			{ ex.printStackTrace(); }		
		}
			
		// Gaussian damping factors for the absorbing boundary layers
		public void initSponge(VelocityModel model, int width, double damping)
		{
			try
			{ 
				int numX = model.getNumX(), numZ = model.getNumZ();
				int numY = model.getNumY();
				if (spongeX.length != numX)
				{ 
					this.spongeX = new float[numX];
				}
				
				if (spongeZ.length != numZ)
				{ 
					this.spongeZ = new float[numZ];
				}
				
				if (spongeY.length != numY)
				{ 
					this.spongeY = new float[numY];
				}	
				
				float cutoff = 0.9995f;
				
				// z is damped at its lower edge only
				for (int i=0; i<numZ; i++) { spongeZ[i] = 1; 
					if (i<width) {
						double x = damping*(width-i);
						spongeZ[i] = (float)Math.exp(-(x*x));
						}
					}
				
				for (int i=0; i<numX; i++) { 
					spongeX[i] = 1; 
				if (i<width) {
			   					double x = damping*(width-i);
			   					spongeX[i] = (float)Math.exp(-(x*x));
			   				}
			   		
					if (i>=numX-width)
				   	{
						// Mirrors the lower edge: the last node, numX-1, gets x equal to
						// damping*width, the same as node 0.
						double x = damping*(i-(numX-width-1));
	   					spongeX[i] = (float)Math.exp(-(x*x));			   			
				   	}
				}
			
				for (int i=0; i<numY; i++)
				{
					spongeY[i] = 1;
					if (i<width) {
					double x = damping*(width-i);
   					spongeY[i] = (float)Math.exp(-(x*x));
					}
					
					if (i>=numY-width)
					   	{
				   			double x = damping*(i-(numY-width-1));
		   					spongeY[i] = (float)Math.exp(-(x*x));
					   	}
					}
				}		
				catch (Exception ex)
				{ ex.printStackTrace(); } 
			}
}
