/*
 * Stores named 3D float grids over a lateral numX by numY lattice and a depth axis with arbitrary
 * sample positions, and samples them by trilinear interpolation. Depth lookups go through tables
 * that buildInterpTable fills: tableSize evenly spaced depths, each mapped to its bracketing
 * sample indices and weights, so a depth becomes a table index with one multiply. Lateral weights
 * come from the x and y AxisInterpolator objects. Changing the grid size, or the number of depth
 * samples, clears every field, because each stored array is sized numX by numY by numZ when it is
 * created. setSourcePath fills a GridSection's indices and weights, which interpolateInto then
 * uses to resample a field along that section.
 */
package com.BrasaLin.modeling;

import java.util.HashMap;
import java.util.Set;

import com.PecosCore.Data.grid.GridSection;
import com.PecosCore.Data.grid.AxisInterpolator;
import com.PecosCore.Data.grid.CartesianGrid;

public class WaveModel extends CartesianGrid
{	
	public static final String SLOWNESS_NAME = "Slowness";
	
	
	// ## sets of sample positions
	//
		public double[] getPositions()
		{
			return positions;
		}
		
		/**
		 * The count is raised to at least 10, and the field map is cleared only when that count
		 * differs from numZ, so same-sized fields survive a respacing. Example: numPositions 5,
		 * spacing 2, start 0 gives 10 positions 0, 2, ..., 18.
		 */
		public void setUniformPositions(int numPositions, double spacing, double start)
		{
			try
			{
				if (Math.max(numPositions, 10) != numZ)
					fields.clear();
				numZ = Math.max(numPositions, 10);
				this.positions = new double [numZ];
				for (int i=0; i<numZ; i++)
				{
					positions[i] = start + spacing*i;
				}			
				buildInterpTable();
			}
			catch (Exception e)
			{ e.printStackTrace(); }
		}
		
		/**
		 * The array reference is kept, not copied. It must be ascending, because buildInterpTable
		 * takes its first and last entries as the depth range.
		 */
		public void setPositions(double[] positions)
		{
			try
			{
				if (positions.length != numZ)
					fields.clear();
				numZ = positions.length;
				this.positions = positions;			
				buildInterpTable();
			}
			catch (Exception e)
			{ e.printStackTrace(); }
		}
		
		protected double[] positions;
		
		/**
		 * Number of evenly spaced depth entries in the lookup tables; it is shared by every
		 * instance and sizes the four table arrays below.
		 */
		protected static int tableSize = 7777;
		protected double tableStep = 1.0;
		/**
		 * Reciprocal of tableStep, used to turn a depth offset into a table index.
		 */
		protected double invTableStep;
		protected int[] lowerIndex = new int[tableSize],
						upperIndex = new int[tableSize];
		
		protected float[] lowerWeight = new float[tableSize],
					upperWeight = new float[tableSize];
		
		// precomputes, for evenly spaced coordinates, the bracketing sample
		// positions and their linear interpolation weights
		protected void buildInterpTable()
		{
			try
			{
				maxCoord = positions[numZ-1];
				minCoord = positions[0];			
				// Example: positions running from 0 to 7776 give tableStep 1.0, so entry i stands
				// for depth i.
				tableStep = (maxCoord - minCoord) / (tableSize - 1);
				invTableStep = 1.0f / tableStep;
				
				for (int i=0; i<tableSize; i++)
				{
					double z = minCoord + i*tableStep;
					for (int j=1; j<numZ; j++)
					{
						// The 0.00001 margin lets a depth that equals a sample position, or passes
						// it by rounding, still match an interval.
						double min = positions[j-1]-0.00001,
								max = positions[j]+0.00001;
						
						if (z >= min && z <= max)
						{
							upperIndex[i] = j;
							lowerIndex[i] = j-1;
							// Example: positions 10 and 20 with z 12 give lowerWeight 0.8 and
							// upperWeight 0.2.
							lowerWeight[i] = (float)((positions[j]-z)/
									(positions[j]-positions[j-1]));
							upperWeight[i] = 1.0f-lowerWeight[i];
							// Forcing j past numZ ends the inner loop at the first matching
							// interval, so at a shared endpoint the lower interval is kept.
							j=10000000;
						}					
					}
				}
			}
			catch (Exception e)
			{ e.printStackTrace(); }
		}
		
	// ## gridding, spatial sampling, coordinates, sizes, units, spacings		
		protected int numX=3,
						numY=3,
						numZ=3;
			public int getNumX()
			{ return numX; }
			public int getNumY()
			{ return numY; }
			public int getNumZ()
			{ return numZ; }
		protected double spacingX=25.0, spacingY=25.0,
							sizeX=1.0, sizeY=1.0, maxCoord=1.0;
			public double getSpacingY()
			{ return spacingY; }
			public double getSpacingX()
			{ return spacingX; }
			public double getSizeX()
			{ return sizeX; }
			public double getSizeY()
			{ return sizeY; }
			public double getMaxCoord()
			{ return maxCoord; }
		protected double invSpacingX = 0.04, invSpacingY = 0.04;
		
		/**
		 * Extents span numX-1 intervals; numX 3 with spacing 25 gives sizeX 50.
		 */
		protected void recomputeSize()
		{
			sizeX = spacingX*(numX-1);
			sizeY = spacingY*(numY-1);
		}
		public void setSpacing(double spacingX, double spacingY)
		{
			// Spacing is floored at 0.01, so the inverse spacings below stay finite, at most 100.
			this.spacingX = Math.max(0.01, spacingX);
			this.spacingY = Math.max(0.01, spacingY);
			setModified(true);
			this.invSpacingX = 1.0/this.spacingX;
			this.invSpacingY = 1.0/this.spacingY;
			recomputeSize();
		}
		public void setGridSize(int numX, int numY)
		{
			this.numX = Math.max(3, numX);
			this.numY = Math.max(3, numY);
			// Existing arrays carry the old dimensions, so they are dropped rather than left
			// mismatched.
			fields.clear();
			recomputeSize();
		}
		
			
	// ## interpolation layers
		protected HashMap<String, Float> sampledValues = new HashMap<>();
		/**
		 * Returns a value from the last evaluateAndStore call made with storeResults true;
		 * unboxing a missing key throws NullPointerException, which is printed and rethrown.
		 */
		public float getSampledValue(String field) throws Exception
		{
			try
			{ return sampledValues.get(field); }
			catch (Exception e)
			{ 
				e.printStackTrace(); 
				throw e;
			}
		}
		
		
	// ## data layers / 3D discretized field storage
		protected HashMap<String, float[][][]> fields = new HashMap<>();
		
		/**
		 * A new field is zero-filled and sized from the current numX, numY and numZ; later calls
		 * return that same array, so callers write into shared storage.
		 */
		public float[][][] getOrCreateField(String layerName) throws Exception
		{
			try
			{
				if (!fields.containsKey(layerName))			
						fields.put(layerName, new float[numX][numY][numZ]);	
				
				return fields.get(layerName);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		
		public void removeField(String layerName)
		{
			try
			{
				if (fields.containsKey(layerName))
					fields.remove(layerName);
			}
			catch (Exception e)
			{ e.printStackTrace(); }
		}
		
		/**
		 * The map's live key view is returned, so it reflects later additions and removals.
		 */
		public Set<String> getFieldNames()
		{
			return fields.keySet();
		}
		
		public void fillField(String layerName, float value)
		{
			try
			{
				float [][][] f = getOrCreateField(layerName);
				for (int i=0; i<numX; i++)
					for (int j=0; j<numY; j++)
						for (int k=0; k<numZ; k++)
						{	
							f[i][j][k] = value;
						}
			}
			catch (Exception e)
			{ e.printStackTrace(); }
		}
		
	// ## grid operations to/from other formats
		
		public AxisInterpolator xInterp = new AxisInterpolator(),
							yInterp = new AxisInterpolator(),
							zInterp = new AxisInterpolator();
							
		/**
		 * Computes the interpolation indices and weights without sampling any field, and still
		 * clears sampledValues.
		 */
		public void evaluateAt(double x, double y, double z) throws Exception
		{
			try
			{
				evaluateAndStore(x, y, z, false);
			}
			catch (Exception e)
			{ 
				e.printStackTrace(); 
				throw e;
			}
		}
		
		public void evaluateAndStore(double x, double y,
										double z, boolean storeResults) throws Exception
		{	
			try
			{
				// updateLocalCoordinates sets localX, localY and localZ, which the lines below
				// read.
				updateLocalCoordinates(x, y, z);
				xInterp.update(localX, sizeX, invSpacingX, numX);
				yInterp.update(localY, sizeY, invSpacingY, numY); 
				
				// The depth index is clamped into the table. Example: localZ 12.6 with
				// invTableStep 1 gives index 12; a negative localZ gives 0.
				int index = Math.min(Math.max((int)(localZ*invTableStep), 0), tableSize-1);
				zInterp.lowerIndex = lowerIndex[index];
				zInterp.lowerWeight = lowerWeight[index];
				zInterp.upperIndex = upperIndex[index];
				zInterp.upperWeight = upperWeight[index];
				
				// Cleared even when nothing is stored, so values from an earlier point never
				// outlive a new evaluation.
				sampledValues.clear();
				if (storeResults)
				{
					for (String key : fields.keySet())
					{
						float[][][] gr = fields.get(key);
						// Trilinear blend: each of the eight surrounding nodes is weighted by the
						// product of its three axis weights.
						float sum = gr[xInterp.lowerIndex][yInterp.lowerIndex][zInterp.lowerIndex] *
							xInterp.lowerWeight * yInterp.lowerWeight * zInterp.lowerWeight +

								gr[xInterp.upperIndex][yInterp.lowerIndex][zInterp.lowerIndex] *
										xInterp.upperWeight * yInterp.lowerWeight * zInterp.lowerWeight +

								gr[xInterp.lowerIndex][yInterp.upperIndex][zInterp.lowerIndex] *
										xInterp.lowerWeight * yInterp.upperWeight * zInterp.lowerWeight +

								gr[xInterp.upperIndex][yInterp.upperIndex][zInterp.lowerIndex] *
										xInterp.upperWeight * yInterp.upperWeight * zInterp.lowerWeight + 

								gr[xInterp.lowerIndex][yInterp.lowerIndex][zInterp.upperIndex] *
										xInterp.lowerWeight * yInterp.lowerWeight * zInterp.upperWeight +

								gr[xInterp.upperIndex][yInterp.lowerIndex][zInterp.upperIndex] *
										xInterp.upperWeight * yInterp.lowerWeight * zInterp.upperWeight +

								gr[xInterp.lowerIndex][yInterp.upperIndex][zInterp.upperIndex] *
										xInterp.lowerWeight * yInterp.upperWeight * zInterp.upperWeight +

								gr[xInterp.upperIndex][yInterp.upperIndex][zInterp.upperIndex] *
										xInterp.upperWeight * yInterp.upperWeight * zInterp.upperWeight;
						
						sampledValues.put(key, sum);
					}
				}
			}
			catch (Exception e)
			{ 
				e.printStackTrace(); 
				throw e;
			}
		}
		
		/**
		 * Relies on the index and weight arrays that setSourcePath wrote into the section, and on
		 * its data array holding at least numTraces by getNumSamples entries.
		 */
		public void interpolateInto(GridSection p, String fieldName) throws Exception
		{
			try
			{
				if (!fields.containsKey(fieldName))
				{	throw new Exception(fieldName+ " does not exist"); }
				
				float[][][] gr = getOrCreateField(fieldName);
				float[][] meas = p.getData(fieldName);
				
				for (int i=0; i<p.numTraces; i++)
				{
					int newX1 = p.xLower[i],
						newX2 = p.xUpper[i],
						newY1 = p.yLower[i],
						newY2 = p.yUpper[i];
					float newXi1 = p.xLowerWeight[i],
						newXi2 = p.xUpperWeight[i],
						newYi1 = p.yLowerWeight[i],
						newYi2 = p.yUpperWeight[i];

					for (int j=0; j<p.getNumSamples(); j++)
					{
						int newI1 = p.zLower[j], newI2 = p.zUpper[j];
						float newIi1 = p.zLowerWeight[j],
								newIi2 = p.zUpperWeight[j];
							
						meas[i][j] = newXi1*newYi1*newIi1 *
									gr[newX1][newY1][newI1] +

								newXi1*newYi1*newIi2 *
										gr[newX1][newY1][newI2] +

								newXi1*newYi2*newIi1 *
										gr[newX1][newY2][newI1] +

								newXi1*newYi2*newIi2 *
										gr[newX1][newY2][newI2] + 

								newXi2*newYi1*newIi1 *
										gr[newX2][newY1][newI1] +

								newXi2*newYi1*newIi2 *
										gr[newX2][newY1][newI2] +

								newXi2*newYi2*newIi1 *
										gr[newX2][newY2][newI1] +

								newXi2*newYi2*newIi2 *
										gr[newX2][newY2][newI2];

				}
			}
			}
			catch (Exception e)
			{ e.printStackTrace();
			throw e;
			}
		}
		
		public void setSourcePath(GridSection p, double startX, double startY,
				double endX, double endY)
		{
			try
			{
				// Depth sample count covering minCoord to maxCoord at about the section's depth
				// step. Example: a range of 100 with depth step 10 gives N 12 and step 100/11.
				int N = (2 + (int)((maxCoord - this.minCoord) / p.getDepthStep())) ;	
				
				double step = ((maxCoord - this.minCoord) / (N-1));
				double diffX = (endX - startX), diffY = (endY - startY);
				double len = Math.sqrt(diffX*diffX + diffY*diffY);
				double angle = Math.atan2(diffY, diffX);
				
				int N2 = 2;
								
				// With uniform sampling the trace spacing is set equal to the depth step;
				// otherwise it is the path length spread evenly over the section's trace spacing
				// count.
				if (p.isUniformSampling())
				{
					N2 = 3+(int)(len/step);
					p.setSampling(step, step);
				}
				else
				{
					N2 = 2 + (int)(len / p.getTraceSpacing()) ;
					p.setSampling((len)/(N2-1), step);
				}
				p.setNumSamples(N);
				p.setEndpoints(startX, startY, endX, endY);
				
				// horizontal interpolation weights for each trace
				for (int i=0; i<p.numTraces; i++)
				{
					// Called only to load xInterp and yInterp for this trace; the depth argument
					// does not affect the lateral weights copied below.
					evaluateAt(p.traceX[i], p.traceY[i], minCoord);
					p.xLower[i] = xInterp.lowerIndex;
					p.xUpper[i] = xInterp.upperIndex;
					p.xLowerWeight[i] = xInterp.lowerWeight;
					p.xUpperWeight[i] = xInterp.upperWeight;
					p.yLower[i] = yInterp.lowerIndex;
					p.yUpper[i] = yInterp.upperIndex;
					p.yLowerWeight[i] = yInterp.lowerWeight;
					p.yUpperWeight[i] = yInterp.upperWeight;
				}
					
				for (int i=0; i<N; i++)
				{
					int index = Math.min(Math.max(
							(int)(i*step*invTableStep),0 ), tableSize-1);
					
					p.zLower[i] = lowerIndex[index];
					p.zLowerWeight[i] = lowerWeight[index];
					p.zUpper[i] = upperIndex[index];
					p.zUpperWeight[i] = upperWeight[index];
					
				}
			}
			catch (Exception e)
			{ e.printStackTrace(); }
		}
		
		/**
		 * Adding 0.8 before truncation rounds a size up only when its fractional part is at least
		 * 0.2. Example: sizeX 50 and spacing 20 give 2.5 + 0.8, so 3 nodes.
		 */
		public VelocityModel createGrid(double spacing) throws Exception
		{
			try
			{
				VelocityModel vm = new VelocityModel();
				
				getFieldNames();
					
				vm.setPosition(getPositionX(), getPositionY(), getPositionZ());
				vm.setOrientation(orientation);
				vm.setSpacing(spacing);			
				vm.setDimensions((int)(.8 + getSizeX()/spacing),
						(int)(.8 + getSizeY()/spacing),
						(int)(.8+getMaxCoord()/spacing));

				// Dimensions and geometry are set first so the copied grids land on the new
				// lattice.
				vm.loadGrids(this);
				
				return vm;
			}				
			catch (Exception e)
			{ e.printStackTrace();
			throw e;
			}
		}
}
