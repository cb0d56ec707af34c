/*
 * Fits a layered velocity-depth model to a travel-time curve and draws both as display layers.
 * Control points (offset, time) come from setPoints or from a binary file. computePsuedoPicks
 * resamples them at even offsets, using cubic segments if fitSplines ran after the latest
 * setPoints and linear interpolation otherwise. invert then traces one ray per resampled pick
 * through a TomoGrid, rescales each depth level's velocity by how far traced times miss the picks,
 * and fills modelTable, pickTable and modeledTimes. paint draws the picks or the velocity profile
 * from these shared arrays, so each layer stays empty until its step has run.
 */
package com.BrasaLin.velocity;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.grid2.Matrix;
import com.BrasaLin.core.tomo.TomoGrid;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class VelocityModel implements Layer
{

	public double initialTime;
	public double initialOffset;
	public int sizeX;
	public int sizeZ;
	
	public VelocityModel() {
		
	}
	
	public class Point2
	{
		public double time;
		public double offset;
		public Point2() {
			time = 0.0;
			offset = 0.0;
		}
	}
	/**
	 * valueAt and fitSplines assume offsets increase along this list. setPoints ensures this by
	 * keeping a point only when its offset and its time both exceed the previous kept point by
	 * more than 1.0.
	 */
	public ArrayList<Point2> points = new ArrayList<Point2>();
	public TomoGrid grid;
	/**
	 * Reads the layout that save writes: a check int, version 1000, initialTime, initialOffset, a
	 * point count, then one offset/time pair per point. A mismatch in either header int throws
	 * before any point is read. No segments are built here, so resampling stays linear until
	 * fitSplines is called.
	 */
	public VelocityModel(RandomAccessFile in) throws Exception {
		try
		{
			int version = 1000;
			int magic = 10293839;
			if (in.readInt() != magic) {
				     throw new Exception("wrong magic");
				}
			if (in.readInt() != version) {
				throw new Exception("Bad version");
				}
			if (version == 1000) {
				
			     this.initialTime = in.readDouble();
				 this.initialOffset = in.readDouble();
				 int npoints = in.readInt();
				 for (int i=0;i<npoints;i++) 
				 {
					 Point2 p = new Point2();
					 p.offset = in.readDouble();
					 p.time = in.readDouble();
					 points.add(p);
				 }
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}
	}
	/**
	 * Example: t = {0.5, 30, 30.5} and x = {0.5, 100, 150} with the origin kept first. The first
	 * point is dropped because it is not more than 1.0 past the origin. The second is kept. The
	 * third is dropped because 30.5 is not above 31. Clearing segments forces fitSplines to run
	 * again before splines are used.
	 */
	public void setPoints(int npoints,float t[],float x[]) throws Exception {
		try
		{
			segments.clear();
			points.clear();
			Point2 last = new Point2();
			last.offset = 0.0;
			last.time = 0.0;
			points.add(last);
			for (int i=0;i<npoints;i++) {
				Point2 p = new Point2();
				p.offset = x[i];
				p.time = t[i];
				if (p.offset > last.offset + 1.0 && p.time > last.time +1.0) {
				    points.add(p);
				    last = p;
				}
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}
	}
	/**
	 * Piecewise-linear time at offset x. Example: points (0,0), (100,50), (200,80) and x = 150
	 * give slope 0.3 and intercept 20, so 65.
	 */
	public double valueAt(double x) throws Exception {
		try
		{
			if (x <= 0.0)
				return(0.0);
			if (points.size() < 2)
				throw new Exception("PointList.size()");
			for (int i=1;i<points.size();i++) {
				Point2 p1 = points.get(i-1);
				Point2 p2 = points.get(i);
				// The first segment whose end is at or beyond x is used, so an x equal to a
				// point's offset takes the segment on its left.
				if (x > p2.offset)
					continue;
				double a = (p2.time-p1.time)/(p2.offset-p1.offset);
				double b = p1.time - a*p1.offset;
				return(a*x+b);
			}
			// Past the last point, the line of the final segment is extended.
			Point2 p1 = points.get(points.size()-2);
			Point2 p2 = points.get(points.size()-1);
			double a = (p2.time-p1.time)/(p2.offset-p1.offset);
			double b = p1.time - a*p1.offset;
			return(a*x+b);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}	
	}

	/**
	 * Errors are logged and rethrown unchecked, so a failed write is reported to the caller.
	 */
	public void save(RandomAccessFile out)
	{
		try
		{
			int version = 1000;
			int magic = 10293839;
			out.writeInt(magic);
			out.writeInt(version);
			if (version == 1000) {
			     out.writeDouble(this.initialTime);
				 out.writeDouble(this.initialOffset);
				 out.writeInt(points.size());
				 for (Point2 p : points) {
					 out.writeDouble(p.offset);
					 out.writeDouble(p.time);
				}
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			throw new RuntimeException(e);
		}
	}
	/**
	 * pickTable has one row per resampled pick and modelTable one row per depth level; invert
	 * rebuilds both.
	 */
	public DataTable pickTable = new MemoryDataTable();
	public DataTable modelTable = new MemoryDataTable();
	/**
	 * Indexed by depth level: index 0 is the deepest level and the last index is the surface,
	 * which invert pins to its near-offset velocity.
	 */
	public double velocities[];
	public double rayWeights[];
	public double rayCounts[];
	public double errorSums[];
	/**
	 * Depth of the deepest level below the surface; writeCoordinates uses it as the vertical
	 * range.
	 */
	public double gridExtent = 0;
	public double gridSpacing = 1.;
	
	/**
	 * offsets and pickTimes come from computePsuedoPicks. modeledTimes is allocated there as zeros
	 * and filled by invert.
	 */
	public double offsets[];
	public double pickTimes[];
	public double modeledTimes[];
	
	/**
	 * invert declares a local with the same name, so only computePsuedoPicks sets this field, to
	 * its last resampled offset.
	 */
	public double maxOffset;
	public double pseudoSpacing;
	
	/**
	 * Needs offsets and pickTimes with at least two entries, because indices 1 and np-2 are read.
	 */
	public void invert(double maxDepth,double velocitySpacing) throws Exception {
		try
		{
			if (offsets == null)
				throw new Exception("Call computePsuedoPicks first");
			double maxOffset = offsets[offsets.length - 1];
			gridSpacing = Math.max(2.,velocitySpacing);
			// Example: maxDepth 100 with spacing 5 gives nz 21 and gridExtent 100; a far offset of
			// 300 gives nx 70.
			int nz = 1 + (int) (maxDepth/gridSpacing);
			int nx = 10 + (int) (maxOffset/gridSpacing);
			gridExtent = gridSpacing*(nz-1);		
			grid = new TomoGrid(gridSpacing,0.0-gridExtent,nz,nx);
			int np = offsets.length;
			double sumTimeRatio[] = new double[nz];
			double minZOffset[] = new double[nz];
			double maxZOffset[] = new double[nz];
			double midZForUpdate[] = new double[nz];
			rayWeights = new double[nz];
			rayCounts = new double[nz];
			errorSums = new double[nz];
			velocities = new double[nz];
			double initialVelocities[] = new double[nz];
			double save[] = new double[nz];
			// The top velocity is the average velocity to the second pick; with the factor 1000 it
			// matches the slowness 1000/velocity written into the grid. Example: offset 20 at time
			// 10 gives 2000. The bottom starts 10% above the apparent velocity of the last two
			// picks.
			double lastVelocity = 1000*offsets[1]/pickTimes[1];
			double firstVelocity = 1.01*lastVelocity;
			if (np >= 2)
				firstVelocity = 1.1*(1000.*(offsets[np-1]-offsets[np-2])/(pickTimes[np-1]-pickTimes[np-2]));
			for (int z=0;z<nz;z++) 
			{
				// Linear ramp from firstVelocity at z = 0 (deepest) to lastVelocity at the surface
				// level.
				double pv = firstVelocity+(lastVelocity-firstVelocity)*z/(nz-1);
				velocities[z] = pv;
				initialVelocities[z] = pv;
				for (int x=0;x<nx;x++)
					grid.slowness[x][z] = (float)(1000./velocities[z]);
			}

			int iter = 0;
			int maxit = 70;
			int minit = 20;
			double terror = 10000;
			double percentFilledmax = 0;
			double weightMin = 0;
			double terror1 = 0;
			// && binds tighter than ||, so at least 20 iterations run, and at most 70 unless the
			// mean error first drops to 1 or below.
			while (terror > 1. && iter < maxit || iter < minit)
			{
				for (int k=0;k<nz;k++)
				{
					minZOffset[k] = 10000000;
					maxZOffset[k] = 0;
					sumTimeRatio[k] = 0;
					// The tiny starting weight keeps the division after the loop finite when a
					// level gets no rays.
					rayWeights[k] = .0000000001;
					rayCounts[k] = 0;
					errorSums[k] = 0;
				}
				grid.lastColumn = nx-1;
				grid.initialize(-0.1f);
				terror = 0.;
				terror1 = 0.0000000001;
				double terror2 = 0.0000000001;
				maxOffset = 0.;
				int depthnz = 0;
				int minZIndexSampled = nz-1;

				// lowest depth index reached by each pick's ray
				for (int i=0;i<np;i++)
				{
					grid.setOffset((float)offsets[i]);
					grid.traceRay(-0.1f,(float)pickTimes[i]);
					int nnodes = grid.nodeCount;
					// Stays at 100000 when a ray has no interior nodes; the z1 < nz test then
					// skips that pick.
					int z1 = 100000;
					for (int ix=1;ix<nnodes-1;ix++)
						z1 = Math.min(z1,grid.nodeZ[ix]);
					if (z1 < nz) {
						minZOffset[z1] =Math.min(minZOffset[z1],offsets[i]);
						maxZOffset[z1] =Math.max(maxZOffset[z1],offsets[i]);
					}
				}
				// Only picks at or beyond the midpoint of the offsets bottoming at a level update
				// it. A level reached by fewer than two distinct offsets gets 1E20, so no pick
				// updates it.
				for (int z = 0;z<nz;z++)
				{
					if (minZOffset[z] < maxZOffset[z])
						midZForUpdate[z] = 0.5*(minZOffset[z] +maxZOffset[z]);
					else
						midZForUpdate[z] = 1E20;
				}
				for (int i=0;i<np;i++)
				{
					grid.setOffset((float)offsets[i]);
					grid.traceRay(-0.1f,(float)pickTimes[i]);
					double weight = 1.0;
					double error = pickTimes[i]-grid.travelTime;
					// A ratio above 1 means the traced time is longer than the pick. The clamp to
					// [0.6, 1.5] limits how much one bad ray can pull a level.
					double scale = Math.max(Math.min(grid.travelTime/pickTimes[i],1.5),0.6);
					maxOffset = Math.max(maxOffset,offsets[i]);
					int nnodes = grid.nodeCount;
					int z1 = 100000;
					for (int ix=1;ix<nnodes-1;ix++)
						z1 = Math.min(z1,grid.nodeZ[ix]);
					minZIndexSampled = Math.min(minZIndexSampled,z1);
					if (z1 < nz) {
					if (offsets[i] >= midZForUpdate[z1])
					{
						// Every interior node of the ray adds to its own level, not only the
						// bottoming level.
						for (int ix=1;ix<nnodes-1;ix++)
						{
							int k = grid.nodeZ[ix];
							sumTimeRatio[k] += weight*scale;
							rayWeights[k] += weight;
							rayCounts[k] += 1;
							errorSums[k] += Math.abs(error);
						}
					}}
					terror += Math.abs(error);
					terror1 += 1;
				}
				for (int z=0;z<nz;z++)
				{
					double scale = 1.0;
					// Each contributing ray adds weight 1, so the test passes only for levels that
					// at least one ray reached. The square root and the [0.9, 1.1] clamp cap the
					// change per iteration. Example: a mean ratio of 1.1025 gives sqrt 1.05, a 5%
					// speed-up.
					if (rayWeights[z] > 0.1)
						scale = sumTimeRatio[z]/rayWeights[z];
					scale = Math.min(1.1,Math.max(0.9,Math.sqrt(scale)));
					save[z] = velocities[z]*scale;
					velocities[z] = velocities[z]*scale;
				}
				save[nz-1] = lastVelocity;
				velocities[nz-1] = lastVelocity;
				// Levels deeper than any ray reached are extrapolated, each 0.5% faster than the
				// level above it.
				for (int z=minZIndexSampled-1;z>=0;z--)
				{
					velocities[z] = 1.005*(velocities[z+1]);
				}
				for (int z=0;z<nz;z++)
					save[z] = velocities[z];
				// The 1-2-1 smoothing reads from save, so every level uses the unsmoothed values.
				// It skips the deepest sampled level and the surface.
				for (int z=minZIndexSampled+1;z<nz-1;z++)
				{
					velocities[z] = 0.25*save[z-1]+0.5*save[z]+0.25*save[z+1];
				}
				// Runs from shallow to deep, so each level is compared with an already-adjusted
				// shallower neighbour. The result is at least 0.1% faster per level with depth.
				for (int z=nz-2;z>=minZIndexSampled+1;z--)
				{
					double  ratio = 1.001;
					if (velocities[z] <= ratio*velocities[z+1])
						velocities[z] = ratio*velocities[z+1];
				}
				save[nz-1] = lastVelocity;
				velocities[nz-1] = lastVelocity;
				// Refreshes every column so the next iteration's rays see the updated profile.
				for (int z=0;z<nz;z++)
				{
					for (int x=0;x<nx;x++)
						grid.slowness[x][z] = (float)(1000./velocities[z]);
				}		
				// Mean clamped time ratio at the deepest sampled level; it is used only in the
				// progress line.
				percentFilledmax = sumTimeRatio[minZIndexSampled]/rayWeights[minZIndexSampled];
				// Mean absolute pick error, because terror1 counted one per pick.
				terror = terror/terror1;
				String s = String.format("Iter = %d   error = %f  Velocity[minZ] = %f  fraction[minZ] = %f minSampledZ=%d",iter,(float)terror,(float)velocities[minZIndexSampled],(float)percentFilledmax,minZIndexSampled);
				System.out.println(s);
				iter += 1;
			}
			
			// write results
			
			modelTable.clear(false);
			int i_depth = modelTable.addColumn("Depth",DataType.Double);
			int i_velocity = modelTable.addColumn("Velocity",DataType.Double);
			int i_count = modelTable.addColumn("Ray count",DataType.Double);
			int i_weight = modelTable.addColumn("Ray weight",DataType.Double);
			int i_error = modelTable.addColumn("Average Error",DataType.Double);
			double depth = 0.0;
			// Rows run from the surface down. The counts and errors are those of the last
			// iteration's tracing, which ran before that iteration's final velocity update.
			for (int z=nz-1;z>=0;z--)
			{
				int I = modelTable.addRow();
				// The tiny denominator turns a level with no rays into an average of 0 instead of
				// a division by zero.
				double avError = errorSums[z]/(0.0000000001+rayCounts[z]);
				modelTable.setValue(I,i_depth,depth);
				modelTable.setValue(I,i_velocity,velocities[z]);
				modelTable.setValue(I,i_count,rayCounts[z]);
				modelTable.setValue(I,i_weight,rayWeights[z]);
				modelTable.setValue(I,i_error,avError);
				depth += grid.spacing;
			}
			
		
			pickTable.clear(false);
			int i_offset = pickTable.addColumn("Offset",DataType.Double);
			int i_ptime = pickTable.addColumn("Pick Time",DataType.Double);
			int i_mtime = pickTable.addColumn("Model Time",DataType.Double);
			int i_terror = pickTable.addColumn("Error",DataType.Double);
			// One more trace through the final slowness fills modeledTimes, which drawPicks plots
			// against the picks.
			grid.lastColumn = nx-1;
			grid.initialize(-0.1f);
			for (int i=0;i<np;i++)
			{
				int I = pickTable.addRow();
				grid.setOffset((float)offsets[i]);
				grid.traceRay(-0.1f,(float)pickTimes[i]);
				modeledTimes[i] = grid.travelTime;
				pickTable.setValue(I,i_ptime,pickTimes[i]);
				pickTable.setValue(I,i_offset,offsets[i]);
				pickTable.setValue(I,i_mtime,grid.travelTime);
				double terror2 = pickTimes[i]-grid.travelTime;
				pickTable.setValue(I,i_terror,terror2);
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}	
	}
	/**
	 * With fewer than two points, offsets stays null and invert will throw. Spline resampling is
	 * used only if segments exist.
	 */
	public void computePsuedoPicks(double maxOffset,double offsetSpacing) throws Exception {
		try
		{
			offsets = null;
			pickTimes = null;
			if (this.points.size() < 2)
				return;
			offsetSpacing = Math.max(1,offsetSpacing);
			// Example: maxOffset 100 and spacing 10 give 11 picks at offsets 10 to 110, and the
			// field maxOffset becomes 110.
			int np = 1 + (int) (maxOffset/offsetSpacing);
			pseudoSpacing = offsetSpacing;
			this.maxOffset = np*pseudoSpacing;
			if (segments.size() >= 1) {
				offsets = new double[np];
				pickTimes = new double[np];
				modeledTimes =  new double[np];
				for (int j=0;j<np;j++)
				{
					offsets[j] = (j+1)*pseudoSpacing;
					// The tail line is the default. A segment covering the offset overrides it,
					// and at a shared end the later segment wins.
					pickTimes[j] = tailSlope*offsets[j]+tailIntercept;
					for (CubicSegment s : segments) {
						if (s.contains(offsets[j]))
							pickTimes[j] = s.evaluate(offsets[j]);
					}
				}
				return;
			}
			if (this.points.size() < 2)
				throw new Exception("PointList.size()");
			offsets = new double[np];
			pickTimes = new double[np];
			modeledTimes =  new double[np];
			for (int i=0;i<np;i++)
			{
				offsets[i] = (i+1)*pseudoSpacing;
				pickTimes[i] = valueAt(offsets[i]);
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}	
	}
	/**
	 * One cubic a + bx + cx² + dx³ valid on the closed range [xStart, xEnd].
	 */
	public class CubicSegment
	{
		public double xStart;
		public double xEnd;
		public double yStart;
		public double yEnd;
		public double a;
		public double b;
		public double c;
		public double d;
		public boolean contains(double x) {
			return(x >= xStart && x <= xEnd);
		}
		public double evaluate(double x) {
			return(a+b*x+c*x*x+d*x*x*x);
		}
	}
	public ArrayList<CubicSegment> segments = new ArrayList<CubicSegment>();
	public double tailSlope = 0.0;
	public double tailIntercept= 0.0;
	/**
	 * Needs at least three points; otherwise it leaves segments empty and computePsuedoPicks falls
	 * back to linear interpolation.
	 */
	public void fitSplines() {
		try
		{
			segments.clear();
			if (points.size() <= 2)
				return;
			Point2 last = points.get(points.size()-2);
			Point2 last1 = points.get(points.size()-1);
			// Line through the last two points, used for offsets that no segment covers.
			tailSlope = (last1.time-last.time)/(last1.offset-last.offset);
			tailIntercept = last.time-tailSlope*last.offset;
			int np = points.size() - 2;
			Matrix A = new Matrix(4,4);
			Matrix B = new Matrix(4,1);
			for (int i=0;i<np;i++) {
				Point2 p0 = points.get(i);
				Point2 p1 = points.get(i+1);
				Point2 p2 = points.get(i+2);
				// Each segment runs from the midpoint of chord p0-p1 to the midpoint of chord
				// p1-p2, with end slopes equal to those chords. Neighbours therefore meet with
				// equal value and slope. The first segment starts at p0 and the last ends at p2.
				// Example: (0,0), (100,50), (200,80) give one segment from 0 to 200 with slopes
				// 0.5 and 0.3.
				double xStart = (p0.offset+p1.offset)/2;
				double yStart = (p0.time+p1.time)/2;
				double mStart = (p1.time-p0.time)/(p1.offset-p0.offset);
				if (i == 0) {
					xStart = p0.offset;
					yStart = p0.time;
				}
				double xEnd = (p1.offset+p2.offset)/2;
				double yEnd = (p1.time+p2.time)/2;
				double mEnd = (p2.time-p1.time)/(p2.offset-p1.offset);
				if (i == np-1)
				{
					xEnd = p2.offset;
					yEnd = p2.time;					
				}
				// cubic through both end points with matching end slopes
				A.values[0][0] = 1;
				A.values[0][1] = xStart;
				A.values[0][2] = xStart*xStart;
				A.values[0][3] = xStart*xStart*xStart;
				A.values[1][0] = 1;
				A.values[1][1] = xEnd;
				A.values[1][2] = xEnd*xEnd;
				A.values[1][3] = xEnd*xEnd*xEnd;
				A.values[2][0] = 0;
				A.values[2][1] = 1;
				A.values[2][2] = 2*xStart;
				A.values[2][3] = 3.*xStart*xStart;
				A.values[3][0] = 0;
				A.values[3][1] = 1;
				A.values[3][2] = 2*xEnd;
				A.values[3][3] = 3.*xEnd*xEnd;
				
				B.values[0][0] = yStart;
				B.values[1][0] = yEnd;
				B.values[2][0] = mStart;
				B.values[3][0] = mEnd;
				
				Matrix C = A.solve(B);
				CubicSegment s1 = new CubicSegment();
				s1.xStart = xStart;
				s1.yStart = yStart;
				s1.xEnd = xEnd;
				s1.yEnd = yEnd;
				s1.a = C.values[0][0];
				s1.b = C.values[1][0];
				s1.c = C.values[2][0];
				s1.d = C.values[3][0];
				segments.add(s1);
			}
		}
		catch(Exception e)
		{
			// The exception is only logged, and segments keeps those added before the failure.
			ErrorLogger.log(e);
		}	
	}

	public boolean applyCorrection = false;
    public double referenceVelocity = 6000;


	@Override
	public boolean isVisible(int layerNumber) {
		return false;
	}
	@Override
	public int getLayer(int layerNumber) {
		return(0);
	}

	public Color color = new Color(255,0,0,0);
	public BasicStroke thickStroke = new BasicStroke(4.f);
	public BasicStroke thinStroke = new BasicStroke(2.f);
	/**
	 * Layer numbers that paint dispatches on; any other number draws nothing.
	 */
	public static int LAYER_PICKS = 1000;
	public static int LAYER_VELOCITY = 2000;
	@Override
	public void paint(PaintContext pc,int layerNumber)
	{
		try
		{
			if (layerNumber == LAYER_PICKS) {
				drawPicks(pc,layerNumber);
				return;
			}
			if (layerNumber == LAYER_VELOCITY) {
				drawVelocity(pc,layerNumber);
				return;
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * A step plot with velocity on x and depth on y, drawn only after invert has filled velocities
	 * and rayCounts.
	 */
	public void drawVelocity(PaintContext pc,int layerNumber)
	{
		try
		{
			if (velocities == null)
				return;
			// Draws only during pass 0.
			if (pc.pass != 0)
				return;
			ColorScale colorScale = pc.colorScale;
			ViewTransform transform = pc.transform;
			Graphics2D doublebuffer = pc.graphics;
			doublebuffer.setStroke(thickStroke);
			doublebuffer.setColor(color);
			double scalex = transform.getXScale();
			double offx = transform.getXOffset();
			double scaley = transform.getYScale();
			double offy = transform.getYOffset();
			
			int nkeep = velocities.length;
			for (int z=0;z<velocities.length;z++) 
			{					
				// Blue marks the surface level or a level that rays reached in the final
				// iteration; red marks levels set only by extrapolation.
				if (z >= nkeep - 1 || rayCounts[z] > 0.5)
					doublebuffer.setColor(Color.blue);
				else
					doublebuffer.setColor(Color.red);
				
				// Depth of level z's top; the surface level sits at 0, and each segment spans one
				// gridSpacing downward.
				double y0 = gridSpacing*(nkeep-1-z);
				int x0 = (int)(scalex*velocities[z]+offx);
				int y1 = (int)(scaley*y0+offy);
				double y2 = y0 + gridSpacing;
				int y3 = (int)(scaley*y2+offy);
				doublebuffer.drawLine(x0,y1,x0,y3);		
			}
			// Horizontal connectors at the top of level z join the velocity of the shallower level
			// z+1 to that of level z.
			for (int z = nkeep - 2;z >= 0;z--) 
			{					
				if (z >= nkeep - 3 || rayCounts[z] > 0.5 && rayCounts[z+1] > 0.5)
					doublebuffer.setColor(Color.blue);
				else
					doublebuffer.setColor(Color.red);
				
				double y0 = gridSpacing*(nkeep-1-z);
				int x0 = (int)(scalex*velocities[z+1]+offx);
				int y1 = (int)(scaley*y0+offy);
				int x1 = (int)(scalex*velocities[z]+offx);
				int y3 = (int)(scaley*y0+offy);
				doublebuffer.drawLine(x0,y1,x1,y3);		
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	public void drawPicks(PaintContext pc,int layerNumber)
	{
		try
		{
			if (points.size() < 2)
				return;

			if (pc.pass != 0)
				return;
			ColorScale colorScale = pc.colorScale;
			ViewTransform transform = pc.transform;
			Graphics2D doublebuffer = pc.graphics;
			doublebuffer.setStroke(thickStroke);
			doublebuffer.setColor(color);
			double scalex = transform.getXScale();
			double offx = transform.getXOffset();
			double scaley = transform.getYScale();
			double offy = transform.getYOffset();
			int ovalSize = 11;
			// Half the diameter, so each dot is centred on its point.
			int b = ovalSize/2;
			doublebuffer.setColor(Color.red);
			for (Point2 p : points) {
				double yv1 = p.time;
				// Subtracts the time a wave at referenceVelocity needs to cover the offset, with
				// the same factor 1000 as in invert.
				if (applyCorrection)
					yv1 -= 1000.*p.offset/referenceVelocity;
				int x = (int)(scalex*p.offset+offx);
				int y = (int)(scaley*yv1+offy);
				doublebuffer.fillOval(x-b,y-b,ovalSize,ovalSize);
			}
			
			if (this.offsets == null)
				return;
			doublebuffer.setColor(Color.red);
			for (int i=1;i<offsets.length;i++) {
				double yv1 = pickTimes[i-1];
				double yv2 = pickTimes[i];
				if (applyCorrection) {
					yv1 -= 1000.*offsets[i-1]/referenceVelocity;
					yv2 -= 1000.*offsets[i]/referenceVelocity;
				}
				int x0 = (int)(scalex*offsets[i-1]+offx);
				int y0 = (int)(scaley*yv1+offy);
				int x1 = (int)(scalex*offsets[i]+offx);
				int y1 = (int)(scaley*yv2+offy);
				doublebuffer.drawLine(x0,y0,x1,y1);
			}
			doublebuffer.setColor(Color.blue);
			doublebuffer.setStroke(thinStroke);
			// Until invert runs, modeledTimes holds zeros, so this line lies at zero time (minus
			// the reduction).
			for (int i=1;i<offsets.length;i++) {
				double yv1 = modeledTimes[i-1];
				double yv2 = modeledTimes[i];
				if (applyCorrection) {
					yv1 -= 1000.*offsets[i-1]/referenceVelocity;
					yv2 -= 1000.*offsets[i]/referenceVelocity;
				}
				int x0 = (int)(scalex*offsets[i-1]+offx);
				int y0 = (int)(scaley*yv1+offy);
				int x1 = (int)(scalex*offsets[i]+offx);
				int y1 = (int)(scaley*yv2+offy);
				doublebuffer.drawLine(x0,y0,x1,y1);
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void preparePaint(PaintContext pc)
	{
	}
	/**
	 * Only the velocity layer reports a range: x covers all velocities and y runs from the surface
	 * to gridExtent.
	 */
	@Override
	public void writeCoordinates(Extent xRangefd,Extent yRangefd,int layerNumber)
	{
		try
		{
			if (layerNumber == LAYER_VELOCITY) {
				if (velocities != null) {
					xRangefd.include(velocities);
					 
					yRangefd.include(0.0);
					yRangefd.include(gridExtent);
				}
				return;
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	@Override
	public void writeValues(Extent zRangefd,int layerNumber)
	{
	}
}
