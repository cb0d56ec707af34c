/*
 * Builds a layered refraction velocity model from up to 100 offset,time picks and draws it as a
 * Layer. addPick stores picks and invalidates derived results. computeDelayTimeModel turns
 * consecutive picks into layer velocities, thicknesses and depth ranges, then calls
 * computeLinearSegments, which samples those ranges into a smoothed 500-point velocity profile.
 * computeTravelTimes is called separately: it lays that profile into a TomoGrid and records 60
 * traced arrival times. The flags modelValid, segmentsValid and travelTimesValid gate each stage
 * and the drawing of its result, and the stream constructor reads fields in the order writeModel
 * writes them.
 */
package com.BrasaLin.velocity;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.core.tomo.TomoGrid;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;

public class DelayTimeModel implements Layer
{
	public boolean debug = true;		// permanent
	
	public double lateralOffset;
	public double depthOrigin;
	public double surfaceTime;
	
    public int layer;
    public int mode;

    /**
     * When set, drawTravelTimes subtracts 1000*distance/reductionVelocity from each time before
     * plotting.
     */
    public boolean reducedTimes = false;
    public double reductionVelocity = 5000.0;
    
	@Override
	public boolean isVisible(int mode) { return false; }
	@Override
	public int getLayer(int mode) { return 0; }
	
	
	protected double[] pickOffsets = new double[ 100 ];
	protected double[] pickTimes = new double[ 100 ];
	protected int pickCount = 0;
	
	public int getPickCount() { return pickCount; }
	
	/**
	 * Clearing all three flags keeps the draw methods from showing results built from the old
	 * picks.
	 */
	public void clearPicks()
	{
		pickCount = 0;
		travelTimesValid = false;
		segmentsValid = false;
		modelValid = false;
	}
	
	public void addPick(double offset, double time)
	{
		try {
			if (debug)
				System.out.println("Permanent:  addPick");
			
			travelTimesValid=false;
			modelValid=false;
			message = "Offset,time pick added";
			
			// Picks beyond the 100 slots are dropped, but the flags and message above have already
			// been updated.
			if (pickCount >= pickOffsets.length)
				return;
			
			pickOffsets[pickCount] = offset;
			// Times are scaled by 0.001 on entry; minTravelTime scales its result back by 1000.
			pickTimes[pickCount] = 0.001*time;
			pickCount++;
		} catch (Exception ignored) { ErrorLogger.log(ignored); }
	}
	
	private static final int MAGIC = 10293839;
	private static final int CURRENT_VERSION = 1000;
	
	public DelayTimeModel() { }

    public DelayTimeModel(RandomAccessFile fis) throws Exception
    {
    	try {
            int magic = fis.readInt();
            if (magic != MAGIC)
                throw new Exception("wrong magic");
            int version = fis.readInt();
            if (version != CURRENT_VERSION)
                throw new Exception("Bad version");
            if (version == CURRENT_VERSION) {
                lateralOffset = fis.readDouble();
                depthOrigin = fis.readDouble();
                surfaceTime = fis.readDouble();
                int count = fis.readInt();
                // Rejects counts that would overrun the pick arrays; restored picks leave every
                // valid flag false, so computeDelayTimeModel must run before anything is drawn.
                if (count < 0 || count > pickOffsets.length || count > pickTimes.length)
                    throw new Exception("Bad pick count");
                pickCount = count;
                for (int i = 0; i < pickCount; i++) {
                    pickOffsets[i] = fis.readDouble();
                    pickTimes[i] = fis.readDouble();
                }
            }
    	} catch (Exception e) { 
    		ErrorLogger.log(e); 
    		throw e;
    	}
    }

    /**
     * RandomAccessFile writes these big-endian, in the exact order the stream constructor reads
     * them; failures are logged and rethrown unchecked.
     */
    public void writeModel(RandomAccessFile fos)
    {
    	try {
    		int magic = MAGIC;
    		int version = CURRENT_VERSION;
    		
    		fos.writeInt(magic);
    		fos.writeInt(version);
    		
    		if (version == CURRENT_VERSION) {
    			fos.writeDouble(lateralOffset);
    			fos.writeDouble(depthOrigin);
    			fos.writeDouble(surfaceTime);
    			fos.writeInt(pickCount);
    			for (int i = 0; i < pickCount; i++) {
    				fos.writeDouble(pickOffsets[i]);
    				fos.writeDouble(pickTimes[i]);
    			}
    		}
    	} catch (Exception e) {
    		ErrorLogger.log(e);
    		throw new RuntimeException(e);
    	}
    }
	
    protected boolean travelTimesValid = false;
    protected double[] travelDistances = new double[ 60 ];
    protected double[] travelTimes = new double[ 60 ];
    protected TomoGrid timeGrid;
    
    public void computeTravelTimes() 
    {
    	try {
    		travelTimesValid = false;
    		if ( debug )
    			System.out.println("Permanent:  enter computeTravelTimes_UseLinearSegments");
    		
    		// Needs a successful computeLinearSegments; otherwise travelTimesValid stays false.
    		if ( !segmentsValid )
    			return;
    		double maxDepth = 1.5*pickOffsets[pickCount-1];
    		double maxOffset = this.maxOffset;
    		
    		
	    	double cellSizeX = 2.0;
	    	double cellSizeY = maxOffset/200;	// 200 nodes across the profile
	    	
	    	// Spacing never drops below 2: maxOffset 1000 gives cellSizeY 5, so spacing 5 and nx
	    	// 201, and a last pick at offset 300 gives maxDepth 450 and nz 10+90=100.
	    	double spacing = Math.max(cellSizeY,cellSizeX);
	    	int nx = 1+(int)(maxOffset/spacing);
	    	int nz = 10+(int)(maxDepth/spacing);
	    	
	    	if ( nz < 10 || nx < 2)
	    		return;
	    	
	    	// Columns run from -(nx-1)*spacing up to 0, so column i takes the profile value at
	    	// (nx-1-i)*spacing: column 0 gets the farthest sample and the last column the value at
	    	// 0.
	    	double srcOffsetX = 0.0 - (nx-1)*spacing;
	    	timeGrid = new TomoGrid(spacing,srcOffsetX,nx,nz);
	    	
    		double[] columnVelocities = new double[nx];
    		double[] smoothTemp = new double[nx];
    		
    		// linear layered model velocities
    		for (int i = 0; i < nx; i++) {
    			double srcOffset = 0.0;
    			double tgtOffset = srcOffsetX + i*spacing;
    			double offset = srcOffset-tgtOffset;
    			// getSegmentVelocity returns the smoothed values of velocityAt.
    			columnVelocities[i] = 1.0*getSegmentVelocity(offset);
    		}
    		
    		// smooth
    		for (int smoothIT = 1; smoothIT <=1; smoothIT ++) {
    			for (int i = 0; i < nx; i++)
    				smoothTemp[i] = columnVelocities[i];
    			for (int i=1;i<nx-1;i++) {
    				double avg = (smoothTemp[i-1]+smoothTemp[i]+smoothTemp[i+1])/3.0;
    				columnVelocities[i] = avg;
    			}
    		}
    		
    		// transpose
    		for (int i=0;i<nx;i++) {
    			double vel = columnVelocities[i];
    			for (int k=0;k<nz;k++)
    				timeGrid.slowness[k][i] = (float)(1000.0/vel);
    		}
    		
    		// trace times through the grid from the bottom row
    		timeGrid.sourceRow = nz-1;
    		timeGrid.initialize(-0.01f);
    		
    		// sample arrival times at evenly spaced distances up to maxDepth
    		for (int i = 0; i < travelDistances.length; i++) {
    			// With maxDepth 450 the 60 samples sit at 7.5, 15, and so on up to 450.
    			double distance = (i+1)*maxDepth/travelDistances.length;
    			timeGrid.setOffset((float)distance);
    			timeGrid.traceRay(-0.1f, 100.0f);
    			travelTimes[i] = timeGrid.travelTime;
    			travelDistances[i] = distance;
    		}
    		travelTimesValid = true;

        } catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    protected boolean segmentsValid = false;
    protected double[] segmentVelocities = new double[ 500];
    protected double[] smoothBuffer = new double[ 500];
    protected double maxOffset;
    protected double segmentSpacing;
    
    /**
     * Reads index 1 plus the floor of offset/segmentSpacing, clamped to 499: with spacing 2,
     * offset 5 reads index 3. Offsets at or below 0 read index 0.
     */
    public double getSegmentVelocity (double offset) throws Exception
    {
    	try {
    		if ( !segmentsValid )
    			throw new Exception("m_segmentsValid == false");
    		
    		if ( offset <= 0.0 )
    			return segmentVelocities [ 0 ];
    		int i = Math.max(1+(int)(offset/segmentSpacing),0);
    		i = Math.min(i,segmentVelocities.length-1);
    		return segmentVelocities [ i ];
    	} catch (Exception e) { 
    		ErrorLogger.log(e);
    		throw e;
    	}
    }
    
    protected void computeLinearSegments()
    {
    	try {
    		
    		if ( debug )
    			System.out.println("Permanent:  computeLinearSegments");
    		
    		segmentsValid = false;
    		
    		if ( modelValid == false )
    			return;
    		
    		// With rangeEnds[lastLayer] at 798, maxOffset is 998 and segmentSpacing is 998/499 =
    		// 2.
    		maxOffset = rangeEnds[lastLayer]+200.0;		// enough length to go 200 past the final layer
    		segmentSpacing = maxOffset/(segmentVelocities.length-1);
    			
    		for (int i = 0; i < segmentVelocities.length; i++) {
    			double offset = i*segmentSpacing;
    			segmentVelocities[i] = velocityAt(offset);
    			// velocityAt clears modelValid when it finds no matching range; stopping here
    			// leaves segmentsValid false.
    			if ( modelValid == false )
    				return;
    		}
    		
    		double[] smoothTemp = smoothBuffer;
    		double[] smoothed = segmentVelocities;
    		
    		// Twenty passes of a 5-point moving average, copied through smoothBuffer so each pass
    		// reads only the previous pass; indices 0, 1, 498 and 499 keep their raw samples.
    		for (int it = 1; it <= 20; it++) {
    			for (int i = 0; i < smoothed.length; i++)
    				smoothTemp[i] = smoothed[i];
    			for (int i=2;i<smoothed.length-2;i++) {
    				double avg = (smoothTemp[i-2]+smoothTemp[i-1]+smoothTemp[i]+smoothTemp[i+1]+smoothTemp[i+2])*0.2;
    				smoothed[i] = avg;
    			}
    		}
    		
    		segmentsValid = true;
    	} catch (Exception e) { 
    		ErrorLogger.log(e);
    	}
    }
        
    protected boolean modelValid = false;
    
    public boolean isModelValid() { return modelValid; }
 
    protected String message = "";
    public String getMessage() { return message; }
    
    protected int lastLayer;
    protected double[] layerVelocities = new double[ 100 ];
    protected double[] intercepts = new double[ 100 ];
    protected double[] thicknesses = new double[ 100 ];
    protected double[] rangeStarts = new double[ 100 ];
    protected double[] rangeEnds = new double[ 100 ];

    /**
     * Returns 1000 times the smallest of the direct time offset/v0 and each layer's 2*intercept +
     * offset/velocity; the i=0 term uses intercepts[0], which computeDelayTimeModel does not
     * assign. Returns 0 if an exception is logged.
     */
    public double minTravelTime (double offset)
    {
    	try {
    		double test = offset/layerVelocities[0];
    		
    		for (int i=0;i<=lastLayer;i++)
   				test = Math.min(2.0*intercepts[i]+offset/layerVelocities[i],test);
    		
    		return 1000*test;
    	} catch (Exception e) {
    		ErrorLogger.log(e);
    	}
    	return 0;
    }
    
    public double velocityAt (double offset)  throws Exception
    {
    	try {
    		if ( !modelValid )
	    		throw new Exception("m_modelValid == false");
    		
    		if (lastLayer == 0)
    			return layerVelocities[0];
    		
    	    if (offset <= 0.0)
    	    	return layerVelocities[0];
    	    
    	    // Past the last range end the bottom velocity holds. Adjacent ranges share endpoints
    	    // and the scan below checks upper layers first, so an offset equal to rangeEnds[0]
    	    // returns layerVelocities[0].
    	    if (offset >= rangeEnds[lastLayer])
    	    	return layerVelocities[lastLayer];
    	    
    	    for (int refractor = 0; refractor <= lastLayer; refractor++)
    	    	if (offset >= rangeStarts[refractor] && offset <= rangeEnds[refractor])
    	    		return layerVelocities[refractor];
    	    
    	    // No range holds the offset: the model is marked invalid and 100 is returned, which
    	    // computeLinearSegments detects through modelValid.
    	    modelValid = false;
    	    return 100;
    	} catch (Exception e) { 
    		ErrorLogger.log(e);
    		throw e;
    	}
	}
    
    public void computeDelayTimeModel()
    {
    	try {
    		if ( debug )
    			System.out.println("Permanent:  computeDelayTimeModel");
    		travelTimesValid=false;
    		segmentsValid=false;
    		modelValid=false;
    		
    		if ( pickCount < 1 ) {
    			message = "No offset,time picks added";
    			return;
    		}
    		
    		// Each pick defines one layer: pick 0 fixes the top velocity as offset/time through
    		// the origin, and each later pick adds a refractor.
    		lastLayer=pickCount-1;
    		
    		layerVelocities[0]=pickOffsets[0]/pickTimes[0];
    		
    		if (lastLayer <= 0) {
    			modelValid = true;
    			// A single pick yields one layer spanning depths 0 to 200.
    			thicknesses[0] = 200.0;
    			rangeStarts[0] = 0.0;
    			rangeEnds[0] = rangeStarts[0]+thicknesses[0];
    			computeLinearSegments();
    			return; // return single layer model
    		}
    		
    		// refractor velocities from the slopes between consecutive picks
    		for (int j=1;j<=lastLayer;j++) {
    			double deltaOS = pickOffsets[j]-pickOffsets[j-1];
    			double deltaTI = pickTimes[j]-pickTimes[j-1];
    			layerVelocities[j]=deltaOS/deltaTI;
    			if (layerVelocities[j]<1.0005*layerVelocities[j-1]) {
    				message="Refractor velocities do not increase";
    				return;
    			}
    		}
    		
    		double v0 = layerVelocities[0];
    		double x0 = pickOffsets[0];
    		double v1 = layerVelocities[1];
    		
    		// Top thickness from the first crossover: with x0 20, v0 500 and v1 1500,
    		// sqrt(v1²-v0²) is 1414.2, giving thickness 7.07 and intercept 0.01333. Then
    		// 2*0.01333+20/1500 = 0.04, which matches the direct time 20/500 at x0.
    		thicknesses[0] = 0.5*x0*(v1-v0)/Math.sqrt(v1*v1-v0*v0);
    		intercepts[1] = thicknesses[0]*Math.sqrt(v1*v1-v0*v0)/(v1*v0);
    		rangeStarts[0] = 0.0;
    		rangeEnds[0] = rangeStarts[0]+thicknesses[0];
    		rangeStarts[1] = rangeEnds[0];
    		// Layer 1 gets a provisional end 10% past its start; the loop below replaces it when
    		// layer 2 is solved.
    		rangeEnds[1] = 1.1*rangeStarts[1];
    		thicknesses[1] = rangeEnds[1]-rangeStarts[1];
    		
    		double X = 0.5;
    		// At pick n-1's offset refractors n-1 and n arrive together, so intercepts[n] is half
    		// the numerator. Subtracting the delay layers 0..n-2 add for refractor n (knownH) and
    		// dividing by layer n-1's delay per unit thickness (coeff) gives that layer's
    		// thickness.
    		for (int n=2;n<=lastLayer;n++) {
    			double numerator = 2.0*intercepts[n-1]+pickOffsets[n-1]/layerVelocities[n-1]-pickOffsets[n-1]/layerVelocities[n];
    			double knownH = 0.0;
    			for (int m=0;m<=n-2;m++) {
    				knownH += thicknesses[m]*Math.sqrt(layerVelocities[n]*layerVelocities[n]-layerVelocities[m]*layerVelocities[m])/(layerVelocities[m]*layerVelocities[n]);
    			}
    			double coeff = Math.sqrt(layerVelocities[n]*layerVelocities[n]-layerVelocities[n-1]*layerVelocities[n-1])/(layerVelocities[n-1]*layerVelocities[n]);
    			thicknesses[n-1] = (X*numerator-knownH)/coeff;
    			// The thickness is floored at 1.0. A NaN passes this test unchanged, so the check
    			// below catches it and returns with modelValid false.
    			if (thicknesses[n-1]<1.0) {
    				thicknesses[n-1]=1.0;
    			}
    			
    			if (Double.isNaN(thicknesses[n-1])||Double.isInfinite(thicknesses[n-1]))
    				return;
    			
    			intercepts[n] = knownH+thicknesses[n-1]*coeff;
    			rangeEnds[n-1] = rangeStarts[n-1]+thicknesses[n-1];
    			rangeStarts[n] = rangeEnds[n-1];
    			// The last layer's end stays 1.2 times its start; earlier ends are overwritten on
    			// the next pass.
    			rangeEnds[n] = 1.2*rangeStarts[n];
    		}
    		
    		modelValid = true;
        	computeLinearSegments();
    	} catch (Exception e) {
    		ErrorLogger.log(e);
    	}
    }
    
	public Color lineColor = Color.BLUE;
	
	public static int MODE_TRAVEL_TIMES = 1000;
	public static int MODE_LAYERS = 2000;
	public static int MODE_LINEAR_SEGMENTS = 2001;
	
	@Override
	public void paint(PaintContext pc, int mode)
	{
		try {
			if ( !modelValid )
				return;
			
			// Every mode needs modelValid; drawTravelTimes and drawLinearSegments also check their
			// own flags.
			if ( mode == MODE_TRAVEL_TIMES )
				drawTravelTimes(pc,mode);
			else if ( mode == MODE_LAYERS )
				drawLayers(pc,mode);
			else if ( mode == MODE_LINEAR_SEGMENTS )
				drawLinearSegments(pc,mode);
		} catch (Exception e) { ErrorLogger.log(e); }
	}

	public void drawTravelTimes(PaintContext pc, int mode)
	{
		try {
			if ( pc.pass != 0 )
				return;
			
			if ( !travelTimesValid ) {
				if ( debug )
					System.out.println("Permanent:  m_travelTimesValid == false");
				return;
			}
			
			ViewTransform vt = pc.transform;
			Graphics2D g2 = pc.graphics;
			
			g2.setStroke(StrokePalette.thickStroke);
			g2.setColor(Color.RED);
			
			// Distance maps to x and time to y; with reductionVelocity 5000, a sample at distance
			// 100 has 20 subtracted.
			double xScale = vt.getXScale();
			double xOff = vt.getXOffset();
			double yScale = vt.getYScale();
			double yOff = vt.getYOffset();
			
			for (int i = 1; i < travelDistances.length; i++) {
				
				int xa = (int)(xScale*travelDistances[i-1]+xOff);
				int xb = (int)(xScale*travelDistances[i]+xOff);
				
				double za = travelTimes[i-1];
				double zb = travelTimes[i];
				
				if (reducedTimes) {
					za -= 1000*travelDistances[i-1]/reductionVelocity;	// apply reduction velocity
					zb -= 1000*travelDistances[i]/reductionVelocity;
				}
				
				int ya = (int)(yScale*za+yOff);
				int yb = (int)(yScale*zb+yOff);
				g2.drawLine(xa,ya,xb,yb);
			}
		} catch (Exception e) { ErrorLogger.log(e); }
	}

	public void drawLinearSegments(PaintContext pc, int mode)
	{
		try {
			if ( pc.pass != 0 )
				return;
			
			if ( !segmentsValid )
				return;
			
			ViewTransform vt = pc.transform;
			Graphics2D g2 = pc.graphics;
			
			g2.setStroke(StrokePalette.mediumStroke);
			g2.setColor(lineColor);
			
			double xScale = vt.getXScale();
			double xOff = vt.getXOffset();
			double yScale = vt.getYScale();
			double yOff = vt.getYOffset();
			
			final int RADIUS = 7;
			final int SIDE = RADIUS/2;
			// Velocity is plotted on x against depth segmentSpacing*i on y.
			for (int i = 1; i < segmentVelocities.length; i++) {
				
				int xa = (int)(xScale*segmentVelocities[i-1]+xOff);
				int xb = (int)(xScale*segmentVelocities[i]+xOff);
				
				double za = segmentSpacing*(i-1);
				double zb = segmentSpacing*(i);
				
				int ya = (int)(yScale*za+yOff);
				int yb = (int)(yScale*zb+yOff);
				g2.drawLine(xa,ya,xb,yb);
			}
		} catch (Exception e) { ErrorLogger.log(e); }
	}
	
	public void drawLayers(PaintContext pc, int mode)
	{
		try {
			if ( pc.pass != 0 )
				return;
			
			ViewTransform vt = pc.transform;
			Graphics2D g2 = pc.graphics;
			
			g2.setStroke(StrokePalette.heavyStroke);
			g2.setColor(lineColor);
			
			double xScale = vt.getXScale();
			double xOff = vt.getXOffset();
			double yScale = vt.getYScale();
			double yOff = vt.getYOffset();
			
			// Draws a horizontal step at each range end, from that layer's velocity to the next
			// one's.
			for (int i = 0; i < lastLayer; i++) {
				
				int xa = (int)(xScale*layerVelocities[i]+xOff);
				int xb = (int)(xScale*layerVelocities[i+1]+xOff);
				
				double zy = rangeEnds[i];
				int y = (int)(yScale*zy+yOff);
				g2.drawLine(xa,y,xb,y);
				
			}
			
			// draw the vertical extent of each layer
			for (int i = 0; i <= lastLayer; i ++) {
				
				int x = (int)(xScale*layerVelocities[i]+xOff);
				
				double za = rangeStarts[i];
				int ya = (int)(yScale*za+yOff);
				
				double zb = rangeEnds[i];
				int yb = (int)(yScale*zb+yOff);
				// The bottom layer's line runs to device y 2000 rather than to a transformed
				// depth.
				if (i == lastLayer)
					yb=2000;
				g2.drawLine(x,ya,x,yb);
			}
		} catch (Exception e) { ErrorLogger.log(e); }
	}
	
	@Override
	public void writeValues(Extent ee, int mode)
	{
	}

	@Override
	public void writeCoordinates(Extent exx, Extent eyy, int mode)
	{
		try {
			
			// Pads the segment velocities by 10% and depth from -20 to maxOffset+50; the mode test
			// below then returns.
			if ( mode == MODE_LINEAR_SEGMENTS ) {
				if ( !segmentsValid )
					return;
				
				exx.include(0.9*segmentVelocities[0]);
				exx.include(1.1*segmentVelocities[segmentVelocities.length-1]);
				eyy.include(-20.0);
				eyy.include(maxOffset+50.0);
			}
			
			if ( mode != MODE_LAYERS )
				return;
			
			if ( !modelValid )
				return;
			
			// Pads the layer velocities by 10% either way and depth from -20 to 10% past the last
			// range end.
			exx.include(0.9*layerVelocities[0]);
			exx.include(1.1*layerVelocities[lastLayer]);
			eyy.include(-20.0);
			eyy.include(1.1*rangeEnds[lastLayer]);
			
		} catch (Exception ignored) { ErrorLogger.log(ignored); }
	}

	@Override
	public void preparePaint(PaintContext pc)
	{
	}

}
