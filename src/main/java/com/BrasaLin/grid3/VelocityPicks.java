/*
 * Keeps an ordered list of time-velocity picks for one location, turns them into a velocity curve
 * sampled at regular times, saves and loads them as XML or binary, and draws them on a semblance
 * view where clicks add or remove picks. drawSemblance stores the view's scale and origin, each
 * pick's pixel position and the semblancePlotValid flag. The pixel-based editing methods depend on
 * that state, so a draw must happen before they are called. Every edit sets dirty so that
 * getSampledCurve rebuilds its cached curve, and validatePicks enforces strictly increasing pick
 * times.
 */
package com.BrasaLin.grid3;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.XmlUtil;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.w3c.dom.Element;

/***
 * Manages data for a set of velocity picks and provides drawing and interaction with a velocity analysis view.
 */
public class VelocityPicks implements Layer {

	/**
	 * Time and velocity are in data units; pixelX and pixelY are screen positions written by
	 * drawSemblance or addPickAtPixel and read by the pixel-based removal methods.
	 */
	public static class Pick {
		public double time;
		public double velocity;
		public int pixelX;
		public int pixelY;
	}
	
	/**
	 * Kept in increasing time order; interpolateVelocity relies on this to find the pair of picks
	 * around a time.
	 */
	protected ArrayList<Pick> picks = new ArrayList<Pick>();
	public double locationX;
	public double locationY;
	public int screenX;
	/**
	 * paint compares these ordinals with its item number to choose what to draw.
	 */
	public static enum PlotMode {Semblance, NoNmo};
	public int screenY;
	
	public int getPickCount() {
		return picks.size();
	}
	
	public Pick getPick(int index) {
		return picks.get(index);
	}
	
	/**
	 * Set by drawSemblance; the methods that edit by pixel throw while it is false.
	 */
	protected boolean semblancePlotValid = false;
	/**
	 * Transform from the last drawSemblance: pixelX = xScale * velocity + xOrigin and pixelY =
	 * yScale * time + yOrigin; addPickAtPixel inverts it.
	 */
	protected double xScale, xOrigin, yScale, yOrigin;
	
	protected float[] sampledCurve = new float[10];
	/**
	 * True when sampledCurve no longer matches the picks or the sampling settings.
	 */
	protected boolean dirty = true;
	protected int sampleCount = 10;
	protected float sampleStep = 4.0f;
	protected float sampleStart = 0.0f;	
	public float getSampleStart() {return sampleStart;}
	public float getSampleStep() {return sampleStep;}
	
	/**
	 * The count is raised to at least 10 and compared with the cached array length; step changes
	 * of 0.01 or less and start changes of 0.1 or less are ignored, so a step going from 4.0 to
	 * 4.005 keeps the old settings unless an earlier edit already set dirty.
	 */
	public void setSampling(float timeStart, float timeStep, int sampleCount) {
		try {
			sampleCount = Math.max(sampleCount, 10);
			if(sampleCount != sampledCurve.length) dirty = true;
			if(Math.abs(timeStep - sampleStep) > 0.01f) dirty = true;
			if(Math.abs(timeStart - sampleStart) > 0.1f) dirty = true;
			if(dirty == false) return;
			this.sampleCount = sampleCount;
			this.sampleStep = timeStep;
			this.sampleStart = timeStart;
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
		}
	}
	
	/**
	 * Returns the cached array itself, so callers share one instance. With no picks it fills 10000
	 * and leaves dirty set, so the next call rebuilds the curve. Otherwise sample i is taken at
	 * sampleStart + i * sampleStep; for example, start 0, step 4 and i = 3 give t = 12.
	 */
	public float[] getSampledCurve() throws Exception {
		try {
			if(!dirty) return sampledCurve;
			// Throws before any value is written if the pick times are out of order.
			validatePicks();
			if(sampledCurve.length != sampleCount) sampledCurve = new float[sampleCount];
						
			if(picks.size() < 1) {
				for(int i = 0; i < sampleCount; i++) sampledCurve[i] = 10000.0f; // arbitrarily, an extremely large velocity
				return sampledCurve;
			}
			
			for(int i = 0; i < sampleCount; ++i) {
				double t = sampleStart + i * (double)sampleStep;
				sampledCurve[i] = (float) interpolateVelocity(t);
			}
			
			dirty = false;
			return sampledCurve;
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
	}		
	
	/**
	 * Throws on any equal or decreasing neighbouring pair and otherwise returns true; an empty or
	 * single-pick list passes.
	 */
	public boolean validatePicks() throws Exception {
		try {			
			// check that pick times are increasing
			for(int i = 1; i < picks.size(); ++i) {
				Pick p1 = picks.get(i - 1);
				Pick p2 = picks.get(i);
				if(p1.time >= p2.time) throw new Exception("p1.Time >= p2.Time");
			}
			return true;
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
	}
	
	/**
	 * Clamps to the first velocity at or before the first pick and to the last velocity after the
	 * last pick, and is linear in between. For picks (100, 1500) and (300, 2500), t = 200 gives
	 * fraction 0.5 and velocity 2000. Throws on an empty list.
	 */
	public double interpolateVelocity(double t) throws Exception {
		try {			
			int nPicks = picks.size();
			if(nPicks < 1) throw new Exception("m_picks.size() < 1");
			if(picks.size() == 1) return picks.get(0).velocity; // one pick
			
			// before the first pick
			if(t <= picks.get(0).time) return picks.get(0).velocity;
			
			// interpolate between the picks around t
			for(int i = 1; i < nPicks; ++i) {
				Pick p1 = picks.get(i - 1);
				Pick p2 = picks.get(i);
				// The first pick whose time is at least t closes the interval, and since t is past
				// the first pick, p1.time is below t.
				if(t <= p2.time) {
					double fraction = (t - p1.time) / (p2.time - p1.time);
					return p1.velocity + fraction * (p2.velocity - p1.velocity);
				}
			}
			return picks.get(nPicks - 1).velocity; // out of range, return last pick velocity
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
	}
	
	/**
	 * Appends one Location element holding X, Y and an Entry per pick. The int casts truncate, so
	 * a time of 1523.7 is written as 1523. Pixel positions are not saved.
	 */
	public void writeXml(Element e) throws Exception {
		try {		
			Element location = e.getOwnerDocument().createElement("Location");
			location.setAttribute("X", Double.toString(locationX));
			location.setAttribute("Y", Double.toString(locationY));
			for(Pick pick : picks) {
				Element pick2 = location.getOwnerDocument().createElement("Entry");
				location.appendChild(pick2);
				pick2.setAttribute("Time", Integer.toString((int) pick.time));
				pick2.setAttribute("Velocity", Integer.toString((int) pick.velocity));
			}
			e.appendChild(location);
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
	}
	
	/**
	 * Layout is magic int, version int, two location doubles, pick count, then time and velocity
	 * doubles for each pick at full precision; readBinary reads the same order.
	 */
	public void writeBinary(RandomAccessFile out) throws Exception{
		try {
			int version = 1000;
			int magic = 54893458; // magic number checked when loading
			out.writeInt(magic);
			out.writeInt(version);
			
			// Version 1000
			if(version == 1000) {
				out.writeDouble(locationX);
				out.writeDouble(locationY);			
				out.writeInt(picks.size());
				for(Pick pick : picks) {
					out.writeDouble(pick.time);
					out.writeDouble(pick.velocity);
				}
			}
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
	}
	
	/**
	 * Picks are cleared and dirty is set before reading, so a failure part way through leaves only
	 * the picks read so far. A wrong magic number or version throws.
	 */
	public void readBinary(RandomAccessFile in) throws Exception{
		try {		
			dirty = true;
			picks.clear();
			
			int magic = in.readInt(); // magic number checked when loading
			if(magic != 54893458) throw new Exception("magic != 54893458");
			int version = in.readInt();
			if(version != 1000) throw new Exception("unrecognized version");
				
			// Version 1000
			
			locationX = in.readDouble();
			locationY = in.readDouble();			
			int n = in.readInt();
			for(int i = 0; i < n; ++i) {
				Pick pick = new Pick();
				pick.time = in.readDouble();
				pick.velocity = in.readDouble();
				picks.add(pick);
			}
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
		
	}
	
	/**
	 * e is the Location element itself: X and Y are read from it, then each Entry child. Picks
	 * stay loaded even when the final order check throws.
	 */
	public void readXml(Element e) throws Exception {
		try {		
			dirty = true;
			picks.clear();
			
			locationX = Double.parseDouble(e.getAttribute("X"));
			locationY = Double.parseDouble(e.getAttribute("Y"));
			ArrayList<Element> entries = (ArrayList<Element>) (ArrayList) XmlUtil.getChildElements(e, "Entry");
			for(Element entry : entries) {
				Pick pick = new Pick();
				pick.time = Double.parseDouble(entry.getAttribute("Time"));
				pick.velocity = Double.parseDouble(entry.getAttribute("Velocity"));
				picks.add(pick);
			}
			
			validatePicks();
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
	}	
	
	/**
	 * Removes every pick whose last drawn pixelY lies strictly within range of the given row. It
	 * walks backwards so each removal does not shift the indices still to be visited.
	 */
	public void removePicksNear(int pixelY, int range) throws Exception {
		try {		
			dirty = true;
			if(!semblancePlotValid) throw new Exception("m_semblancePlotValid == false");
			for (int i = picks.size()-1; i >= 0; --i) {
				if (Math.abs(picks.get(i).pixelY - pixelY) < range) picks.remove(i);
			}
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
	}
	
	/**
	 * On ties the lower index wins because the test is strict; with an empty list the index stays
	 * negative and nothing is removed.
	 */
	public void removeNearestPick(int pixelY) throws Exception {
		try {		
			dirty = true;
			if(!semblancePlotValid) throw new Exception("m_semblancePlotValid == false");
			int minDelta = Integer.MAX_VALUE;
			int iMinDelta = -9999;

			for (int i = 0; i < picks.size(); ++i) {
				int adiff = Math.abs(picks.get(i).pixelY - pixelY);
				if (adiff < minDelta) {
					minDelta = adiff;
					iMinDelta = i;
				}			
			}
			if (iMinDelta >= 0) picks.remove(iMinDelta);
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
	}		
	
	/**
	 * Appends without sorting; a time not above the last pick's time makes validatePicks throw,
	 * and that is only logged while the pick stays in the list.
	 */
	public void addPick(double time, double velocity) {
		try {
			dirty = true;
			Pick pick = new Pick();
			pick.time = time;
			pick.velocity = velocity;
			picks.add(pick);
			validatePicks();
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
		}
	}
	
	public void clearPicks() {
		try {
			dirty = true;
			picks.clear();
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
		}
	}
	
	/**
	 * Clears picks within 25 pixels vertically, then inverts the draw transform; for example,
	 * xScale 0.1, xOrigin 50 and pixelX 250 give velocity 2000. The pick is inserted before the
	 * first later pick or appended at the end. A time equal to an existing pick's lands after it,
	 * and validatePicks then throws to the caller.
	 */
	public void addPickAtPixel(int pixelX, int pixelY) throws Exception {
		try {
			dirty = true;
			if(!semblancePlotValid) throw new Exception("m_semblancePlotValid == false");
			removePicksNear(pixelY, 25); // remove existing pick close to the clicked location
			double velocity = (pixelX - xOrigin) / xScale; // convert current pixel position to time and velocity
			double time = (pixelY - yOrigin) / yScale;			
			
			// Determine position in time array where this pick belongs, negative if nothing is found	
			int sortIndex = -9999;
			// The sortIndex test stops the loop at the first pick with a larger time.
			for (int i = 0; i < picks.size() && sortIndex < 0; ++i) {
				if (time < picks.get(i).time) sortIndex = i;// earliest pick time found with larger time, this pick goes here
			}			
			
			Pick pick = new Pick();
			pick.time = time;
			pick.velocity = velocity;
			pick.pixelX = pixelX;
			pick.pixelY = pixelY;
			
			// Add pick in sorted position to the vector, or append if not smallest time found			
			if (sortIndex < 0) {// append pick
				picks.add(pick);
			}
			else { // sorted insertion
				picks.add(sortIndex, pick);
			}	
			
			validatePicks(); // check that pick times are increasing
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
			throw exception;
		}
	}

	@Override
	public void writeCoordinates(Extent xExtent, Extent yExtent, int item) {
	}

	@Override
	public void writeValues(Extent extent, int item) {
	}

	@Override
	public boolean isVisible(int item) {return false;}

	@Override
	public int getLayer(int item) {return 1;}

	@Override
	public void preparePaint(PaintContext context) {
	}

	/**
	 * Draws only on pass 1, and the item number selects the plot mode.
	 */
	@Override
	public void paint(PaintContext context, int item) {
		try {
			if(context.pass != 1) return; // draw on pass 1 only
			if(item == PlotMode.Semblance.ordinal()) drawSemblance(context);
			if(item == PlotMode.NoNmo.ordinal()) drawNoNmo(context);
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
		}
	}
	
	/**
	 * Stores the transform and sets semblancePlotValid before the empty-list return, so clicks
	 * work with no picks. It then recomputes each pick's pixels, draws the markers and vertical
	 * lines from the first pick to the top and from the last pick to the bottom, and joins the
	 * picks in list order.
	 */
	public void drawSemblance(PaintContext context) {
		try {
			ColorScale colorScale = context.colorScale;
			ViewTransform view = context.transform;
			Graphics2D g = context.graphics;
			
			int screenHeight = view.getScreenHeight();
			
			g.setStroke(StrokePalette.mediumStroke);
			g.setColor(Color.green);
			
			int pickDiameter = 13;
			// Integer division gives 6, centring the 13-pixel oval on the pick.
			int pickRadius = pickDiameter / 2;
			
			xScale = view.getXScale();
			xOrigin = view.getXOffset();
			yScale = view.getYScale();
			yOrigin = view.getYOffset();
			
			semblancePlotValid = true;
			
			if (picks.size() < 1) return; // calculated scale and offset values, but none left to draw
			
			// Draw pick markers and scaled pixel coordinates
			for(Pick pick : picks) {
				pick.pixelX = (int) (xScale * pick.velocity + xOrigin);
				pick.pixelY = (int) (yScale * pick.time + yOrigin);
				
				g.fillOval(pick.pixelX-pickRadius, pick.pixelY-pickRadius, pickDiameter, pickDiameter);
			}
			
			// Draw vertical lines from the first pick to the top and from the last pick to the bottom
			Pick pick1 = picks.get(0);
			g.drawLine(pick1.pixelX, pick1.pixelY, pick1.pixelX, 0);
			Pick pick2 = picks.get(picks.size() - 1);
			g.drawLine(pick2.pixelX, pick2.pixelY, pick2.pixelX, screenHeight);
			
			// Draw pick line segments
			for(int i = 1; i < picks.size(); ++i) {
				Pick p1 = picks.get(i - 1);
				Pick p2 = picks.get(i);
				g.drawLine(p1.pixelX, p1.pixelY, p2.pixelX, p2.pixelY);
			}
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
		}
	}
	
	public void drawNoNmo(PaintContext context) {
		try {
			ColorScale colorScale = context.colorScale;
			ViewTransform view = context.transform;
			Graphics2D g = context.graphics;
			
			g.setStroke(StrokePalette.thinStroke);
			g.setColor(Color.green);
			
			int pickDiameter = 19;
			int pickRadius = pickDiameter / 2;
			double xScale = view.getXScale();
			double xOrigin = view.getXOffset();
			double yScale = view.getYScale();
			double yOrigin = view.getYOffset();
		}
		
		catch(Exception exception) {
			ErrorLogger.log(exception);
		}
	}

}
