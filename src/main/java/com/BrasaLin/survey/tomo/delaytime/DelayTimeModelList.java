/*
 * Keeps an ordered list of map locations, each owning its own layered delay-time model, and tracks
 * one of them as current. Adding a location makes it current, and removing the current one hands
 * that role to the last location still in the list. As a Layer it draws every location as a dot,
 * red for the current one and blue for the rest, and reports their coordinates for the map extent.
 * paint stores the view transform it is given, and removeNearest depends on it, so nothing can be
 * removed before the first paint.
 */
package com.BrasaLin.survey.tomo.delaytime;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.velocity.DelayTimeModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * The delay-time models picked at map locations in the interactive tomography window. Each
 * location holds its own layered model; the last one added is the current model. The list is
 * drawn on the basemap as a layer of points.
 */
public class DelayTimeModelList implements Layer
{
	/**
	 * Coordinates are stored exactly as given to addLocation, and each location gets a fresh model
	 * of its own.
	 */
	public static class Location
	{
		public double x, y, elevation, maxOffset;
		public DelayTimeModel model = new DelayTimeModel();
	}

	protected ArrayList<Location> locations = new ArrayList<>();
	/**
	 * Null when the list is empty; otherwise always one of the entries of locations.
	 */
	protected Location current;
	/** The transform of the last paint, to find the location nearest a screen position. */
	protected ViewTransform transform;

	public int getLocationCount() { return locations.size(); }

	public Location getLocation(int index) { return locations.get(index); }

	public DelayTimeModel getCurrentModel() { return current == null ? null : current.model; }

	public void addLocation(double x, double y, double elevation, double maxOffset)
	{
		Location location = new Location();
		location.x = x;
		location.y = y;
		location.elevation = elevation;
		location.maxOffset = maxOffset;
		locations.add(location);
		// The newest location becomes current, so getCurrentModel returns the model of the last
		// location added.
		current = location;
	}

	public void removeAll()
	{
		locations.clear();
		current = null;
	}

	/** Removes the location drawn nearest the screen position (pixelX, pixelY). */
	public void removeNearest(int pixelX, int pixelY)
	{
		try {
			// Without a stored transform, locations cannot be placed in pixels, so nothing is
			// removed before the first paint.
			if (locations.isEmpty() || transform == null)
				return;
			Location nearest = null;
			double best = Double.MAX_VALUE;
			for (Location location : locations) {
				double dx = transform.toPixelX(location.x) - pixelX;
				double dy = transform.toPixelY(location.y) - pixelY;
				// Compares squared pixel distances; the strict less-than keeps the first of
				// equally near locations.
				if (dx*dx + dy*dy < best) {
					best = dx*dx + dy*dy;
					nearest = location;
				}
			}
			locations.remove(nearest);
			// When the removed location was current, the role falls to the last remaining entry,
			// the most recently added one still present.
			if (current == nearest)
				current = locations.isEmpty() ? null : locations.get(locations.size() - 1);
		} catch (Exception e) { ErrorLogger.log(e); }
	}

	/** Recomputes the layered model of the current location from its picks. */
	public void refresh()
	{
		try {
			if (current != null)
				current.model.computeDelayTimeModel();
		} catch (Exception e) { ErrorLogger.log(e); }
	}

	/** Computes the layered model of every picked location, so each one can be read as a surface. */
	public void convertToSurface()
	{
		try {
			// The first model that throws ends the loop, so later locations stay uncomputed; the
			// exception is only logged.
			for (Location location : locations)
				location.model.computeDelayTimeModel();
		} catch (Exception e) { ErrorLogger.log(e); }
	}

	@Override
	public boolean isVisible(int id) { return true; }

	@Override
	public int getLayer(int id) { return id; }

	@Override
	public void paint(PaintContext pc, int id)
	{
		try {
			// Stored before the pass check, so removeNearest sees the latest transform even after
			// a pass that draws nothing.
			transform = pc.transform;
			// Dots are drawn only in pass 0.
			if (pc.pass != 0)
				return;
			Graphics2D g2 = pc.graphics;
			for (Location location : locations) {
				int x = transform.toPixelX(location.x);
				int y = transform.toPixelY(location.y);
				g2.setColor(location == current ? Color.RED : Color.BLUE);
				// A 10-pixel circle, offset by half its size so it is centred on the location.
				g2.fillOval(x - 5, y - 5, 10, 10);
			}
		} catch (Exception e) { ErrorLogger.log(e); }
	}

	@Override
	public void preparePaint(PaintContext pc)
	{
	}

	@Override
	public void writeCoordinates(Extent extentX, Extent extentY, int id)
	{
		// Widens the extents to take in every location; an empty list leaves them unchanged.
		for (Location location : locations) {
			extentX.include(location.x);
			extentY.include(location.y);
		}
	}

	@Override
	public void writeValues(Extent extentV, int id)
	{
	}
}
