/*
 * Keeps a list of map locations with velocity picks, lets the mouse select, add and delete them,
 * and blends their curves into velocities at any point by inverse-distance weighting. paint or
 * syncTransform must run before selectNear or removeNearest, since they cache the world-to-screen
 * scale and offsets and set transformValid; paint also refreshes each location's screen position.
 * Locations without picks are pruned by the mouse methods and skipped by activeCount, interpolate,
 * sampleAt and saveFile, but pointCount still counts them. The field is filled from XML by
 * loadFile or from text by loadText, and saveFile writes it as XML.
 */
package com.BrasaLin.grid3;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.XmlUtil;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Layer of velocity picks at map locations. screenX and screenY on each location hold its
 * screen position from the last paintLayer, and the mouse hit tests compare against those.
 */
public class VelocityField implements Layer {
	protected ArrayList<VelocityPicks> points = new ArrayList<VelocityPicks>();
	/**
	 * Set by paint or syncTransform on pass 1 and never cleared; the mouse methods throw until it
	 * is true.
	 */
	protected boolean transformValid = false;
	/**
	 * A world coordinate maps to a screen pixel as scale * location + offset, and selectNear
	 * inverts this.
	 */
	protected double scaleX, offsetX;
	protected double scaleY, offsetY;

	public int pointCount() {
		return points.size();
	}

	public int activeCount() {
		try {
			int ret = 0;
			for (VelocityPicks vp : points) {
				if (vp.getPickCount() > 0) {
					ret++;
				}
			}
			return ret;
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			return 0;
		}
	}

	/**
	 * After pruning locations with no picks, removes the location whose last painted position is
	 * nearest the pixel by |dx| + |dy|, with no distance limit, and clears selected if it was that
	 * one; nothing is removed if the list is then empty.
	 */
	public void removeNearest(int sx, int sy) throws Exception {
		try {
			int i;
			VelocityPicks vp;
			// Walking backwards lets remove(i) run without skipping the following element.
			for (i = points.size() - 1; i >= 0; i--) {
				vp = points.get(i);
				if (vp.getPickCount() < 1) {
					if (vp == selected) {
						selected = null;
					}
					points.remove(i);
				}
			}
			if (!transformValid) {
				throw new Exception("m_transformValid == false");
			}
			int best = 1000000000;
			int bi = -9999;
			for (i = 0; i < points.size(); i++) {
				vp = points.get(i);
				int dd = Math.abs(sx - vp.screenX) + Math.abs(sy - vp.screenY);
				if (dd < best) {
					best = dd;
					bi = i;
				}
			}
			if (bi >= 0) {
				if (points.get(bi) == selected) {
					selected = null;
				}
				points.remove(bi);
			}
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			throw ee;
		}
	}

	public void clear() {
		try {
			points.clear();
			selected = null;
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	/**
	 * Location that new picks belong to: null after clear or after its location is removed, and
	 * the last location read after loadText.
	 */
	public VelocityPicks selected = null;

	/**
	 * Selects the location within 24 pixels of the click by |dx| + |dy|, or, when none is that
	 * close, creates a location at the click's world position and selects it; returns false only
	 * when the nearest location is already selected.
	 */
	public boolean selectNear(int sx, int sy) throws Exception {
		try {
			int i;
			for (i = points.size() - 1; i >= 0; i--) {
				VelocityPicks vp = points.get(i);
				if (vp.getPickCount() < 1) {
					if (vp == selected) {
						selected = null;
					}
					points.remove(i);
				}
			}
			if (!transformValid) {
				throw new Exception("m_transformValid == false");
			}
			// Strict < against 25 lets distances 0 to 24 count; a click at (10, 5) against (20, 8)
			// gives 13 and selects that location.
			int best = 25;
			int bi = -9999;
			for (i = 0; i < points.size(); i++) {
				VelocityPicks vp = points.get(i);
				int dd = Math.abs(sx - vp.screenX) + Math.abs(sy - vp.screenY);
				if (dd < best) {
					best = dd;
					bi = i;
				}
			}
			if (bi >= 0) {
				if (points.get(bi) != selected) {
					selected = points.get(bi);
					return true;
				} else {
					return false;
				}
			}
			// The new location has no picks, so the next selectNear or removeNearest prunes it
			// unless picks are added first.
			selected = new VelocityPicks();
			// Inverse of paint's mapping: with scaleX 0.5 and offsetX 100, a click at x 120 gives
			// locationX 40.
			selected.locationX = (sx - offsetX) / scaleX;
			selected.locationY = (sy - offsetY) / scaleY;
			selected.screenX = sx;
			selected.screenY = sy;
			points.add(selected);
			return true;
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			throw ee;
		}
	}

	/**
	 * Scratch sums for interpolate, which resizes them whenever sampleCount changes.
	 */
	protected double[] weightSums = new double[10];
	protected int sampleCount = 10;
	protected float sampleStep = 4.0F;
	protected float sampleStart = 0.0F;

	/**
	 * Sets the time axis used by interpolate; weightSums is resized on the next interpolate call,
	 * not here.
	 */
	public void configure(float sampleStart, float sampleStep, int sampleCount) {
		try {
			this.sampleCount = sampleCount;
			this.sampleStep = sampleStep;
			this.sampleStart = sampleStart;
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	public void loadText(String fileName) {
		/*
		 * A line "XYVFUNC x y" starts a new location; other lines hold z v pairs for it.
		 */
		try {
			// Clears the field first; a parse error stops reading after logging, and the locations
			// already read are kept.
			points.clear();
			selected = null;
			ArrayList<String> lines = FileUtils.readLines(fileName);
			for (String line : lines) {
				ArrayList<String> toks = NumberFormatter.tokenize(line);
				if (toks.size() < 1) {
					continue;
				}
				boolean hasName = toks.get(0).equalsIgnoreCase("XYVFUNC");
				// An XYVFUNC line with fewer than three tokens adds no location, so the pairs
				// after it go to the previous location.
				if ((hasName) && (toks.size() >= 3)) {
					selected = new VelocityPicks();
					selected.locationX = Double.parseDouble(toks.get(1));
					selected.locationY = Double.parseDouble(toks.get(2));
					points.add(selected);
				}
				if ((!hasName) && (toks.size() >= 2)) {
					// Pair lines before the first XYVFUNC line have no location and are skipped.
					if (selected == null) {
						continue;
					}
					// An odd trailing token is ignored: four or five tokens both give two pairs.
					int nz = toks.size() / 2;
					for (int zi = 0; zi < nz; zi++) {
						double z = Double.parseDouble(toks.get(2 * zi));
						double v = Double.parseDouble(toks.get(2 * zi + 1));
						selected.addPick(z, v);
					}
				}
			}
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	/**
	 * Returns sampleCount values, each a weighted mean of the locations' sampled curves with
	 * weight 1 / (1e-6 + d*d), where d is the map distance divided by 100; throws when no location
	 * has picks.
	 */
	public float[] interpolate(double x, double y) throws Exception {
		try {
			float[] svals = new float[sampleCount];
			if (weightSums.length != sampleCount) {
				weightSums = new double[sampleCount];
			}
			for (int i = 0; i < sampleCount; i++) {
				weightSums[i] = 0;
			}
			int count = 0;
			// Starting at 1e-40 keeps the divisor above zero.
			double total = 1e-40;
			for (VelocityPicks vp : points) {
				if (vp.getPickCount() > 0) {
					// Resamples each location onto this field's time axis before its curve is
					// read.
					vp.setSampling(sampleStart, sampleStep, sampleCount);
					float[] vf = vp.getSampledCurve();
					double ddx = 1e-2 * (x - vp.locationX);
					double ddy = 1e-2 * (y - vp.locationY);
					// Locations 100 and 200 units away get weights of about 1 and 0.25, while a
					// location at the point itself gets 1e6 and dominates.
					double dd = 1.0 / (1e-6 + (ddx * ddx + ddy * ddy));
					count++;
					total += dd;
					for (int i = 0; i < sampleCount; i++) {
						weightSums[i] += dd * vf[i];
					}
				}
			}
			if (count < 1) {
				throw new Exception("count < 1");
			}
			for (int i = 0; i < sampleCount; i++) {
				svals[i] = (float) (weightSums[i] / total);
			}
			return svals;
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			throw ee;
		}
	}

	/**
	 * Same weighting as interpolate, applied to each location's velocity at the single time t,
	 * with no resampling.
	 */
	public double sampleAt(double x, double y, double t) throws Exception {
		try {
			int count = 0;
			double total = 1e-40;
			double weight = 0;
			for (VelocityPicks vp : points) {
				if (vp.getPickCount() > 0) {
					double ddx = 1e-2 * (x - vp.locationX);
					double ddy = 1e-2 * (y - vp.locationY);
					double dd = 1.0 / (1e-6 + (ddx * ddx + ddy * ddy));
					count++;
					double vv = vp.interpolateVelocity(t);
					weight += dd * vv;
					total += dd;
				}
			}
			if (count < 1) {
				throw new Exception("count < 1");
			}
			return (weight / total);
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			throw ee;
		}
	}

	/**
	 * Writes a Velocity root element holding only the locations that have picks; errors are
	 * logged, not thrown.
	 */
	public void saveFile(String fileName) {
		try {
			Document doc = XmlUtil.newDocument();
			Element e = doc.createElement("Velocity");
			doc.appendChild(e);
			for (VelocityPicks vp : points) {
				if (vp.getPickCount() > 0) {
					vp.writeXml(e);
				}
			}
			XmlUtil.writeDocument(doc, fileName);
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	/**
	 * Replaces the field with the Location children of the document's first node; a missing file
	 * leaves the field empty.
	 */
	public void loadFile(String fileName) {
		try {
			points.clear();
			selected = null;
			if (!FileUtils.exists(fileName)) {
				return;
			}
			Document doc = XmlUtil.readDocument(fileName);
			Element e = (Element) doc.getFirstChild();
			ArrayList<Element> kids = XmlUtil.getChildElements(e, "Location");
			for (Element k : kids) {
				VelocityPicks vp = new VelocityPicks();
				vp.readXml(k);
				points.add(vp);
			}
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	/**
	 * Grows the extents by every location, including those without picks.
	 */
	@Override
	public void writeCoordinates(Extent ex, Extent ey, int layerNumber) {
		try {
			for (VelocityPicks vp : points) {
				ex.include(vp.locationX);
				ey.include(vp.locationY);
			}
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	@Override
	public void writeValues(Extent zExtent, int layerNumber) {
		/*
		 * DO NOTHING
		 */
	}

	@Override
	public boolean isVisible(int layerNumber) {
		return false;
	}

	@Override
	public int getLayer(int layerNumber) {
		return 1;
	}

	/**
	 * Works only on pass 1: caches the transform, recomputes each location's screen position,
	 * draws a 15-pixel green disc there and a red ring around the selected one.
	 */
	@Override
	public void paint(PaintContext pc, int layerNumber) {
		try {
			if (pc.pass != 1) {
				return;
			}
			ColorScale cs = pc.colorScale;
			ViewTransform vt = pc.transform;
			Graphics2D g = pc.graphics;
			g.setStroke(StrokePalette.thickStroke);
			g.setColor(Color.green);
			final int size = 15;
			final int size2 = size / 2;
			transformValid = true;
			scaleX = vt.getXScale();
			offsetX = vt.getXOffset();
			scaleY = vt.getYScale();
			offsetY = vt.getYOffset();
			for (VelocityPicks vp : points) {
				// The int cast truncates; the mouse hit tests use these positions until the next
				// paint.
				vp.screenX = (int) (scaleX * vp.locationX + offsetX);
				vp.screenY = (int) (scaleY * vp.locationY + offsetY);
				g.fillOval(vp.screenX - size2, vp.screenY - size2, size, size);
			}
			if (selected != null) {
				g.setColor(Color.red);
				g.drawOval(selected.screenX - size2, selected.screenY - size2, size, size);
			}
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	@Override
	public void preparePaint(PaintContext pc) {
	}

	/**
	 * On pass 1, caches the transform and sets transformValid without drawing or updating screen
	 * positions, so hit tests keep using the positions from the last paint; it does set stroke and
	 * colour on the graphics.
	 */
	public void syncTransform(PaintContext pc) {
		try {
			if (pc.pass != 1) {
				return;
			}
			ColorScale cs = pc.colorScale;
			ViewTransform vt = pc.transform;
			Graphics2D g = pc.graphics;
			g.setStroke(StrokePalette.thickStroke);
			g.setColor(Color.green);
			final int size = 19;
			final int size2 = size / 2;
			transformValid = true;
			scaleX = vt.getXScale();
			offsetX = vt.getXOffset();
			scaleY = vt.getYScale();
			offsetY = vt.getYOffset();
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	/**
	 * Acts only on pass 1 and then only changes the stroke and colour of the graphics context;
	 * transformValid and the cached scale and offsets are left unchanged.
	 */
	public void prepareTransform(PaintContext pc) {
		try {
			if (pc.pass != 1) {
				return;
			}
			ColorScale cs = pc.colorScale;
			ViewTransform vt = pc.transform;
			Graphics2D g = pc.graphics;
			g.setStroke(StrokePalette.thinStroke);
			g.setColor(Color.green);
			final int size = 19;
			final int size2 = size / 2;
			vt.getXScale();
			vt.getXOffset();
			vt.getYScale();
			vt.getYOffset();
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}
}
