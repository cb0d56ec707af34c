/*
 * Holds a closed world-coordinate polygon, tests points against it, reads and writes it as plain
 * text, and draws it in a map view. load and save share the one-vertex-per-line format, and export
 * sends save through a file chooser. display stores the midpoints of a gather's traces, and paint
 * draws them as blue markers under the red outline. The vertex arrays are public and are replaced
 * rather than resized, so callers must keep xs and ys the same length for isValid to hold.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.FileDialogs;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * A closed polygon in world coordinates, such as the project polygon. Its vertices are held in xs
 * and ys; it is valid with three vertices or more. Its file holds one "x y" line per vertex. As a
 * layer it draws its outline, filled when a fill color is set, on pass 1.
 */
public class ExclusionPolygon implements Layer
{
	/**
	 * Parallel vertex arrays. The outline closes from the last vertex back to the first, so the
	 * first point is not repeated at the end.
	 */
	public double[] xs = new double[0];
	public double[] ys = new double[0];
	/**
	 * Null draws the outline only. Any colour, including a translucent one, is filled under the
	 * outline.
	 */
	public Color fillColor = null;

	public void clear()
	{
		xs = new double[0];
		ys = new double[0];
	}

	public boolean isValid()
	{return xs != null && ys != null && xs.length >= 3 && ys.length == xs.length;}

	public boolean hasPolygon()
	{return isValid();}

	/**
	 * Even-odd test: a point is inside when a ray from it crosses the outline an odd number of
	 * times. An invalid polygon contains nothing.
	 */
	public boolean contains(double x, double y)
	{
		if (!isValid())
			return false;
		boolean inside = false;
		// j trails i by one vertex and starts at the last one, so each pass tests the edge from
		// vertex j to vertex i, including the closing edge.
		for (int i = 0, j = xs.length-1; i < xs.length; j = i++)
		{
			// The first test keeps only edges that straddle the horizontal line through y, which
			// also rules out horizontal edges and their division by zero. The second asks whether
			// the edge crosses that line to the right of x. Example: for the square
			// (0,0),(2,0),(2,2),(0,2) and the point (1,1), only the edges at x=2 and x=0 straddle
			// y=1. Only x=2 lies to the right of 1, so there is one crossing and the point is
			// inside.
			if ((ys[i] > y) != (ys[j] > y) && x < xs[j] + (y - ys[j]) * (xs[i] - xs[j]) / (ys[i] - ys[j]))
				inside = !inside;
		}
		return inside;
	}

	/**
	 * Writes one "x y" line per vertex.
	 */
	public void save(String path) throws Exception
	{
		// The finally closes the file even when a write fails; the exception still reaches the
		// caller.
		PrintWriter out = new PrintWriter(path);
		try
		{
			for (int i = 0; i < xs.length; i++)
				out.println(xs[i] + " " + ys[i]);
		} finally
		{out.close();}
	}

	/**
	 * Reads a file written by save; a missing file leaves the polygon empty.
	 */
	public void load(String path) throws Exception
	{
		clear();
		if (!new File(path).exists())
			return;
		ArrayList<double[]> points = new ArrayList<double[]>();
		BufferedReader reader = new BufferedReader(new FileReader(path));
		try
		{
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				// Fields may be separated by whitespace or commas, so "3.5, 7" also reads. Lines
				// with fewer than two fields, such as blank ones, are skipped, and a non-numeric
				// field throws.
				String[] fields = line.trim().split("[\\s,]+");
				if (fields.length >= 2)
					points.add(new double[] {Double.parseDouble(fields[0]), Double.parseDouble(fields[1])});
			}
		} finally
		{reader.close();}
		// Vertices are stored only after the whole file has been read, so a failure partway
		// through leaves the polygon as clear() left it, empty.
		xs = new double[points.size()];
		ys = new double[points.size()];
		for (int i = 0; i < xs.length; i++)
		{
			xs[i] = points.get(i)[0];
			ys[i] = points.get(i)[1];
		}
	}

	/**
	 * Saves the polygon to a file the user chooses, in the form the import reads.
	 */
	public void export()
	{
		try
		{
			String path = FileDialogs.chooseSaveFile("txt");
			// A null or empty path means the chooser was cancelled, and nothing is written.
			if (path == null || path.isEmpty())
				return;
			save(path);
		} catch (Exception e)
		{ErrorLogger.log(e);}
	}

	@Override
	public boolean isVisible(int id)
	{return false;}

	@Override
	public int getLayer(int id)
	{return 1;}

	// The trace midpoints of the last gather a trace scan showed on this layer.
	protected double[] shownX = new double[0], shownY = new double[0];

	public void display(DataSet set, boolean shotInside, boolean receiverInside, boolean midpointInside)
	{
		int cx = set.getHeader().getColumnIndex("Trace", "CdpX"), cy = set.getHeader().getColumnIndex("Trace", "CdpY");
		// Without both midpoint columns the previous markers stay; otherwise this gather's
		// midpoints replace them.
		if (cx < 0 || cy < 0)
			return;
		// One midpoint per trace, read from the trace headers in trace order.
		double[] x = new double[set.getTraceCount()], y = new double[x.length];
		for (int i = 0; i < x.length; i++)
		{
			x[i] = set.getTrace(i).getHeader().getDouble(cx);
			y[i] = set.getTrace(i).getHeader().getDouble(cy);
		}
		shownX = x;
		shownY = y;
	}

	@Override
	public void paint(PaintContext paintContext, int id)
	{
		try
		{
			// Both the markers and the polygon draw only on pass 1; every other pass returns at
			// once.
			if (paintContext.pass != 1)
				return;
			ViewTransform t = paintContext.transform;
			paintContext.graphics.setColor(Color.BLUE);
			for (int i = 0; i < shownX.length; i++)
				paintContext.graphics.fillRect(t.toPixelX(shownX[i]) - 1, t.toPixelY(shownY[i]) - 1, 3, 3);
			// Markers draw even when there is no polygon; only the outline needs three vertices.
			if (!isValid())
				return;
			int[] px = new int[xs.length], py = new int[xs.length];
			for (int i = 0; i < xs.length; i++)
			{
				px[i] = t.toPixelX(xs[i]);
				py[i] = t.toPixelY(ys[i]);
			}
			Graphics2D g = paintContext.graphics;
			// The fill goes down before the outline so the red edge stays visible over it.
			if (fillColor != null)
			{
				g.setColor(fillColor);
				g.fillPolygon(px, py, px.length);
			}
			g.setColor(Color.RED);
			g.drawPolygon(px, py, px.length);
		} catch (Exception e)
		{ErrorLogger.log(e);}
	}

	@Override
	public void preparePaint(PaintContext paintContext)
	{}

	@Override
	public void writeCoordinates(Extent extentX, Extent extentY, int id)
	{
		// An invalid polygon adds nothing to the extents, so one or two stray vertices never widen
		// the view.
		for (int i = 0; isValid() && i < xs.length; i++)
		{
			extentX.include(xs[i]);
			extentY.include(ys[i]);
		}
	}

	@Override
	public void writeValues(Extent extentV, int id)
	{}
}
