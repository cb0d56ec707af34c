// Stand-in for the PecosCore library's Grid (a rotated inline/crossline bin grid: origin, angle, cell sizes and index ranges), written from its callers in this program.
package com.PecosCore.grid;

import com.PecosCore.Data.ParamFile;

public class Grid implements Cloneable
{
	// Node (inline 0, crossline 0) sits at the origin; inlines run along the grid angle
	// (radians, counterclockwise from east), crosslines at right angles to it.
	public double originX = 0, originY = 0, angle = 0;
	public double cellWidth = 25, cellHeight = 25;
	public int inlineStep = 1, crosslineStep = 1;
	public int sourceInlineStep = 1, sourceCrosslineStep = 1;
	public int inlineMin = 0, inlineMax = -1, inlineCount = 0;
	public int crosslineMin = 0, crosslineMax = -1, crosslineCount = 0;
	public double scaleX = 1, scaleY = 1;

	// Derived by recompute.
	public double cosAngle = 1, sinAngle = 0, invInlineStep = 1.0 / 25, invCrosslineStep = 1.0 / 25;

	/** Set by locate: the nearest node and the position in grid-aligned coordinates. */
	public int inlineIndex, crosslineIndex;
	public double rotatedX, rotatedY;
	public int gridEasting, gridNorthing;

	/** Rebuilds the derived values; with resetRange the index ranges are emptied too. */
	public void recompute(boolean resetRange)
	{
		cosAngle = Math.cos(angle);
		sinAngle = Math.sin(angle);
		invInlineStep = 1.0 / cellWidth;
		invCrosslineStep = 1.0 / cellHeight;
		if (resetRange)
		{
			inlineMin = crosslineMin = 0;
			inlineMax = crosslineMax = -1;
		}
		inlineCount = inlineMax < inlineMin ? 0 : (inlineMax - inlineMin) / inlineStep + 1;
		crosslineCount = crosslineMax < crosslineMin ? 0 : (crosslineMax - crosslineMin) / crosslineStep + 1;
	}

	/** World X of a point given by its distances along the inlines (a) and crosslines (b) from the origin. */
	public double toX(double a, double b) { return originX + cosAngle * a - sinAngle * b; }

	/** World Y of a point given by its distances along the inlines (a) and crosslines (b) from the origin. */
	public double toY(double a, double b) { return originY + sinAngle * a + cosAngle * b; }

	/** Finds the node nearest to (x, y): sets inlineIndex, crosslineIndex, and the distances along the inlines and crosslines (rotatedX, rotatedY; rounded in gridEasting, gridNorthing). */
	public void locate(double x, double y)
	{
		rotatedX = cosAngle * (x - originX) + sinAngle * (y - originY);
		rotatedY = cosAngle * (y - originY) - sinAngle * (x - originX);
		gridEasting = (int) Math.round(rotatedX);
		gridNorthing = (int) Math.round(rotatedY);
		inlineIndex = inlineStep * (int) Math.round(rotatedX * invInlineStep);
		crosslineIndex = crosslineStep * (int) Math.round(rotatedY * invCrosslineStep);
	}

	/** World X of an inline/crossline position. */
	public double getX(double inline, double crossline) { return toX(inline / inlineStep * cellWidth, crossline / crosslineStep * cellHeight); }

	/** World Y of an inline/crossline position. */
	public double getY(double inline, double crossline) { return toY(inline / inlineStep * cellWidth, crossline / crosslineStep * cellHeight); }

	/** Empties the index ranges, ready for addPoint. */
	public void clear() { recompute(true); }

	/** Widens the index ranges to hold the point and everything within margin of it. */
	public void addPoint(double x, double y, double margin)
	{
		recompute(false);
		boolean empty = inlineCount == 0;
		for (int corner = 0; corner < 4; corner++)
		{
			locate(x + ((corner & 1) == 0 ? -margin : margin), y + ((corner & 2) == 0 ? -margin : margin));
			if (empty || inlineIndex < inlineMin) inlineMin = inlineIndex;
			if (empty || inlineIndex > inlineMax) inlineMax = inlineIndex;
			if (empty || crosslineIndex < crosslineMin) crosslineMin = crosslineIndex;
			if (empty || crosslineIndex > crosslineMax) crosslineMax = crosslineIndex;
			empty = false;
		}
		recompute(false);
	}

	public int getInlineMin() { return inlineMin; }

	public int getInlineMax() { return inlineMax; }

	public int getCrosslineMin() { return crosslineMin; }

	public int getCrosslineMax() { return crosslineMax; }

	public int getInlineCount() { return inlineCount; }

	public int getCrosslineCount() { return crosslineCount; }

	public void setInlineCount(int count)
	{
		inlineMax = inlineMin + (count - 1) * inlineStep;
		recompute(false);
	}

	public void setCrosslineCount(int count)
	{
		crosslineMax = crosslineMin + (count - 1) * crosslineStep;
		recompute(false);
	}

	/** Moves the inline range to start at first, keeping its count. */
	public void setFirstInline(int first)
	{
		inlineMax += first - inlineMin;
		inlineMin = first;
	}

	public void setFirstCrossline(int first)
	{
		crosslineMax += first - crosslineMin;
		crosslineMin = first;
	}

	public double getOriginX() { return originX; }

	public double getOriginY() { return originY; }

	public void setOrigin(double x, double y)
	{
		originX = x;
		originY = y;
	}

	public double getAngle() { return angle; }

	public void setAngle(double radians)
	{
		angle = radians;
		recompute(false);
	}

	public double getInlineBinSize() { return cellWidth; }

	public double getCrosslineBinSize() { return cellHeight; }

	public void setCellSize(double inlineSize, double crosslineSize)
	{
		cellWidth = inlineSize;
		cellHeight = crosslineSize;
		recompute(false);
	}

	/** The unit scale of the coordinates (feet or meters), kept with the grid. */
	public void setScale(double x, double y)
	{
		scaleX = x;
		scaleY = y;
	}

	public Grid copy()
	{
		try { return (Grid) super.clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
	}

	/** Writes the definition as a parameter file (GridDefinition3D.xml). */
	public void save(String path)
	{
		ParamFile p = new ParamFile();
		p.setDouble("OriginX", originX);
		p.setDouble("OriginY", originY);
		p.setDouble("Angle", angle);
		p.setDouble("CellWidth", cellWidth);
		p.setDouble("CellHeight", cellHeight);
		p.setInt("InlineStep", inlineStep);
		p.setInt("CrosslineStep", crosslineStep);
		p.setInt("SourceInlineStep", sourceInlineStep);
		p.setInt("SourceCrosslineStep", sourceCrosslineStep);
		p.setInt("InlineMin", inlineMin);
		p.setInt("InlineMax", inlineMax);
		p.setInt("CrosslineMin", crosslineMin);
		p.setInt("CrosslineMax", crosslineMax);
		p.setDouble("ScaleX", scaleX);
		p.setDouble("ScaleY", scaleY);
		p.save(path);
	}

	/** Reads a definition that save wrote; values it lacks keep their defaults. */
	public void load(String path)
	{
		ParamFile p = new ParamFile();
		p.load(path);
		originX = p.getDouble("OriginX", 0);
		originY = p.getDouble("OriginY", 0);
		angle = p.getDouble("Angle", 0);
		cellWidth = p.getDouble("CellWidth", 25);
		cellHeight = p.getDouble("CellHeight", 25);
		inlineStep = p.getInt("InlineStep", 1);
		crosslineStep = p.getInt("CrosslineStep", 1);
		sourceInlineStep = p.getInt("SourceInlineStep", 1);
		sourceCrosslineStep = p.getInt("SourceCrosslineStep", 1);
		inlineMin = p.getInt("InlineMin", 0);
		inlineMax = p.getInt("InlineMax", -1);
		crosslineMin = p.getInt("CrosslineMin", 0);
		crosslineMax = p.getInt("CrosslineMax", -1);
		scaleX = p.getDouble("ScaleX", 1);
		scaleY = p.getDouble("ScaleY", 1);
		recompute(false);
	}
}
