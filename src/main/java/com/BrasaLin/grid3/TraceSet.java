/*
 * Holds one VelocityPicks per profile bin, placed at that bin's X and Y from the ProfileLine. The
 * traces are kept in a binary file holding an int count followed by each trace's own record.
 * configure sets the sampling of every trace and records the first and last traces that have
 * picks; getInterpolated relies on those indices, so it must follow configure. As a Layer it draws
 * picks as black squares, although isVisible returns false.
 */
package com.BrasaLin.grid3;

import com.PecosCore.util.FileUtils;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.gathers.ProfileLine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class TraceSet implements Layer {

	protected ArrayList<VelocityPicks> traces = new ArrayList<VelocityPicks>();
	protected String filePath;
	
	public int getTraceCount() {
		return traces.size();
	}
	
	public TraceSet(String path, int numTraces, ProfileLine profile) {
		try {
			filePath = path;
			
			// configure the individual traces
			for (int i=0; i<numTraces; i++) {
				VelocityPicks tmp = new VelocityPicks();
				tmp.locationX = profile.getBinX(i);
				tmp.locationY = profile.getBinY(i);
				traces.add(tmp);
			}
			
			// read the file
			if (!FileUtils.exists(filePath)) {
				save();
				return;
			}
			
			RandomAccessFile file;
			int num;
			VelocityPicks tmp;
			file = new RandomAccessFile(filePath, "rw");
			num = file.readInt();
			// A file written for a different trace count is not read, and the traces keep their
			// empty picks.
			if (num != numTraces) {
				file.close();
				return;
			}
			for (int i=0; i<num; i++) {
				tmp = traces.get(i);
				tmp.readBinary(file);
			}
			file.close();
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
	
	public VelocityPicks getTrace(int index) {
		try {
			return traces.get(index);
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
			return null;
		}
	}
	
	public int getActiveCount() {
		try {
			int count = 0;
			for (VelocityPicks tmp:traces) {
				if (tmp.getPickCount() > 0) {
					count++;
				}
			}
			return count;
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
			return 0;
		}
	}
	
	protected float interpolated[] = new float[10];
	protected boolean valid = true;
	protected int sampleCount = 10;
	protected float step = 4.0f;
	protected float origin = 0.0f;
	protected int firstIndex;
	protected int lastIndex;

	public void configure(float start, float inc, int count) {
		try {
			// At least 10 samples and a step of at least 2. The first and last picked indices
			// start at 1000000 and 0, and the loop narrows them.
			sampleCount = Math.max(count, 10);
			interpolated = new float[sampleCount];
			step = Math.max(inc, 2.0f);
			origin = start;
			firstIndex = 1000000;
			lastIndex = 0;
			VelocityPicks tmp;
			for (int i=0; i<traces.size(); i++) {
				tmp = traces.get(i);
				// configure the velocity picks
				tmp.setSampling(origin, step, sampleCount);
				if (tmp.getPickCount() > 0) {
					firstIndex = Math.min(firstIndex, i);
					lastIndex = Math.max(lastIndex, i);
				}
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Traces at or outside the picked span get the nearest end's curve, picked traces get their
	 * own, and the rest get a linear blend of the nearest picked neighbours. If no trace has
	 * picks, traces.get(1000000) fails, and the error is logged and rethrown.
	 */
	public float[] getInterpolated(int index) throws Exception {
		try {
			// first and last have valid velocity picks - return them
			if (index <= firstIndex) {
				return traces.get(firstIndex).getSampledCurve();
			}
			if (index >= lastIndex) {
				return traces.get(lastIndex).getSampledCurve();
			}
			VelocityPicks victim = traces.get(index);
			if (victim.getPickCount() > 0) {
				return victim.getSampledCurve();
			}
			int loIndex = index-1;
			VelocityPicks lo = traces.get(loIndex);
			
			// back up to next active pick below
			while (lo.getPickCount() < 1) {
				lo = traces.get(--loIndex);
			}
			
			int hiIndex = index+1;
			VelocityPicks hi = traces.get(hiIndex);
			
			// go up to next up active pick above
			while (hi.getPickCount() < 1) {
				hi = traces.get(++hiIndex);
			}
			// Weights fall off with distance: neighbours at 2 and 6 with index 3 give rng 4,
			// hiFactor 0.25 and loFactor 0.75.
			float rng = hiIndex - loIndex;
			float hiFactor = (index - loIndex)/rng;
			float loFactor = (hiIndex - index)/rng;
			float loArray[] = lo.getSampledCurve();
			float hiArray[] = hi.getSampledCurve();
			for (int i=0; i<sampleCount; i++) {
				interpolated[i] = loFactor*loArray[i] + hiFactor*hiArray[i];
			}
			// The interpolated array is shared and overwritten by the next blended call, so a
			// caller that keeps it must copy it.
			return interpolated;
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
			throw ex;
		}
	}
	
	public void save() {
		try {
			RandomAccessFile file;
			file = new RandomAccessFile(filePath, "rw");
			
			// write the number of traces
			file.writeInt(traces.size());
			
			VelocityPicks tmp;
			for (int i=0; i<traces.size(); i++) {
				tmp = traces.get(i);
				tmp.writeBinary(file);
			}
			file.close();
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}	

	@Override
	public void preparePaint(PaintContext pc) {
	}
	

	@Override
	public boolean isVisible(int index) {
		return false;
	}

	@Override
	public int getLayer(int index) {
		return 0;
	}

	@Override
	public void paint(PaintContext pc, int index) {
		try {
			ColorScale cs = pc.colorScale;
			ViewTransform trans = pc.transform;
			Graphics2D g2 = pc.graphics;
			g2.setColor(Color.black);
			double xoff = trans.getXOffset();
			double yoff = trans.getYOffset();
			double xscl = trans.getXScale();
			double yscl = trans.getYScale();
			VelocityPicks tmp;
			int xprime;
			double tprime;
			for (int i=0; i<traces.size(); i++) {
				tmp = traces.get(i);
				tmp.screenX = -999999;
				// screenX keeps each trace's screen column. Picks are drawn as 5x5 squares
				// centered on it.
				tmp.screenX = (int)(xoff + i*xscl);
				for (int j=0; j<tmp.getPickCount(); j++) {
					tprime = tmp.getPick(j).time;
					// The pick time goes through the Y transform to give the vertical pixel, while
					// the trace index gives the horizontal one.
					xprime = (int)(yoff + tprime*yscl);
					g2.fillRect(tmp.screenX - 2, xprime - 2, 5, 5);
				}
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void writeCoordinates(Extent horizontal, Extent vertical, int index) {
	}

	@Override
	public void writeValues(Extent extent, int index) {
	}

}
