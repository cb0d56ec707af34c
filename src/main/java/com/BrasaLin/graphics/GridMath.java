/*
 * Provides static helpers over equally shaped three-dimensional float grids, a reusable
 * two-segment intersection test, and gap filling for a series of values. For the intersection
 * test, callers set p1 to p4, call intersects, then read segmentS, segmentT and the intersection
 * point from the public fields. The shared instance also keeps a scratch buffer that
 * interpolateOutliers grows when needed and reuses.
 */
package com.BrasaLin.graphics;

import com.PecosCore.util.ErrorLogger;

public class GridMath
{
	public double p1X,p1Y;
	public double p2X,p2Y;
	public double p3X,p3Y;
	public double p4X,p4Y;
	
	public double segmentS,segmentT;
	public double intersectX,intersectY;
	
	/**
	 * Blends in place into data2: each cell becomes weight times data1 plus one minus weight times
	 * data2, so weight 0.25 with values 8 and 4 gives 5. Sizes come from data1.
	 */
	public static void blend(float[][][] data1, float[][][] data2, float[][][] weights)
	{
		try 
		{
			int n1 = data1.length;
			int n2 = data1[0].length;
			int n3 = data1[0][0].length;
			
			for (int i1=0; i1<n1; i1++)
			{
				for (int i2=0; i2<n2; i2++)
				{
					for (int i3=0; i3<n3; i3++)
					{
						float weight = weights[i1][i2][i3];
						data2[i1][i2][i3] = weight*data1[i1][i2][i3] + (1.0f-weight)*data2[i1][i2][i3];
					}
				}
			}
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}
	}

	public static float[][][] copy(float[][][] data)
	{
		try 
		{
			int n1 = data.length;
			int n2 = data[0].length;
			int n3 = data[0][0].length;
			
			float[][][] copy = new float[n1][n2][n3];

			for (int i1=0; i1<n1; i1++)
			{
				for (int i2=0; i2<n2; i2++)
				{
					for (int i3=0; i3<n3; i3++)
					{
						copy[i1][i2][i3] = data[i1][i2][i3];
					}
				}
			}
			
			return copy;
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}

		return null;
	}
	
	public static void smooth(float[][][] data, int hSize, int vSize)
	{
		try 
		{
			int n1 = data.length;
			int n2 = data[0].length;
			int n3 = data[0][0].length;
			
			// Neighbours are read from this snapshot so that cells already smoothed in this pass
			// do not feed into later ones.
			float[][][] copy = new float[n1][n2][n3];

			for (int i1=0; i1<n1; i1++)
			{
				for (int i2=0; i2<n2; i2++)
				{
					for (int i3=0; i3<n3; i3++)
					{
						copy[i1][i2][i3] = data[i1][i2][i3];
					}
				}
			}
			
			for (int i1=0; i1<n1; i1++)
			{
				for (int i2=0; i2<n2; i2++)
				{
					for (int i3=0; i3<n3; i3++)
					{
						// The window reaches hSize cells each way on the first two axes and vSize
						// on the third, clipped at the grid edges.
						int smin1 = Math.max(i1-hSize,0);
						int smax1 = Math.min(i1+hSize,n1-1);
						int smin2 = Math.max(i2-hSize,0);
						int smax2 = Math.min(i2+hSize,n2-1);
						int smin3 = Math.max(i3-vSize,0);
						int smax3 = Math.min(i3+vSize,n3-1);

						double sum = 0.0;
						double w = 0.0;

						for (int s1=smin1; s1<=smax1; s1++)
						{
							for (int s2=smin2; s2<=smax2; s2++)
							{
								for (int s3=smin3; s3<=smax3; s3++)
								{
									// Weight is one over the sum of per-axis offsets each plus
									// 1.5, so the centre cell weighs 1/4.5 and a cell one step
									// away on one axis weighs 1/5.5.
									double ds = 1.5 + Math.abs(i1-s1);
									double dx = 1.5 + Math.abs(i2-s2);
									double dt = 1.5 + Math.abs(i3-s3);
									double d = 1.0/(ds + dx + dt);
									sum = sum + d*copy[s1][s2][s3];
									w = w + d;
								}
							}
						}
						
						w = sum/w;

						data[i1][i2][i3] = (float)w;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}
	}

	public boolean intersects()
	{
		try 
		{
			double u = ((p3X - p1X)*(p2Y - p1Y)) - ((p3Y - p1Y)*(p2X - p1X));
			double v = ((p4Y - p3Y)*(p2X - p1X)) - ((p4X - p3X)*(p2Y - p1Y));
			
			// A near-zero v means the lines are parallel or a segment has no length, so there is
			// no single crossing.
			if (Math.abs(v)<1e-12)
			{
				return false;
			}
			
			// segmentS is the fraction along p3 to p4: with p1 (0,0), p2 (2,0), p3 (1,-1), p4
			// (1,1), u is 2 and v is 4, so segmentS is 0.5, the crossing is (1,0) and segmentT is
			// 0.5.
			this.segmentS = u/v;
		
			this.intersectX = p3X + segmentS*(p4X - p3X);
			this.intersectY = p3Y + segmentS*(p4Y - p3Y);
		
			// T is taken from Y when p1 to p2 changes more in Y than in X, which avoids
			// dividing by a near-zero difference.
			if (Math.abs(p2Y-p1Y)>Math.abs(p2X-p1X))
			{
				this.segmentT = (this.intersectY - p1Y)/(p2Y - p1Y);
			}
			else
			{
				this.segmentT = (this.intersectX - p1X)/(p2X - p1X);
			}
			
			// Both fractions are half-open, so a crossing exactly at p2 or p4 is not counted.
			if (segmentT>=0 && segmentT<1 && segmentS>=0 && segmentS<1)
			{
				return true;
			}
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}
		
		return false;
	}

	public static GridMath getInstance()
	{
		try 
		{
			if (instance==null)
			{
				instance = new GridMath();
			}
		
			return instance;
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}
		
		return null;
	}

	protected static GridMath instance = null;

	protected double[] buffer = new double[100];
	
	/**
	 * Treats values outside min to max as missing and repairs the array in place: leading and
	 * trailing runs copy the nearest valid value, and inner gaps are filled linearly. Returns
	 * false, leaving values unchanged, when the array is null, empty or has no valid value.
	 */
	public boolean interpolateOutliers(double[] values, double min, double max)
	{
		try 
		{
			if (values==null || values.length<1)
			{
				return false;
			}
			
			if (buffer.length<values.length)
			{
				buffer = new double[values.length];
			}
			
			int start = Integer.MAX_VALUE;
			int end = Integer.MIN_VALUE;
			
			for (int i=0; i<values.length; i++)
			{
				// buffer keeps the original values so interpolation reads only valid originals,
				// never values already filled earlier in this pass.
				buffer[i] = values[i];
				
				if (values[i]>=min && values[i]<=max)
				{
					start = Math.min(i,start);
					end = Math.max(i,end);
				}
			}
			
			if (end<start)
			{
				return false;
			}
			
			for (int i=0; i<start; i++)
			{
				values[i] = values[start];
			}

			for (int i=end+1; i<values.length; i++)
			{
				values[i] = values[end];
			}
			
			for (int i=start+1; i<end; i++)
			{
				if (values[i]<min || values[i]>max)
				{
					//there is a missing value at i.
					//find previous and next non-missing values.
				    //interpolate
					int previous = i-1;
					// These searches stop before leaving the array because i lies strictly between
					// start and end, both of which hold valid values.
					while (buffer[previous]<min || buffer[previous]>max)
					{
						previous--;
					}
					
					int next = i+1;
					while (buffer[next]<min || buffer[next]>max)
					{
						next++;
					}
					
					// With 2 at previous index 3 and 8 at next index 6, index 4 gets (1/3)*8 +
					// (2/3)*2 = 4.
					values[i] = ((double)(i-previous)/(next-previous))*buffer[next] + ((double)(next-i)/(next-previous))*buffer[previous];
				}
			}
			return true;
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}
		
		return false;
	}

}
