// Stand-in for the PecosCore library's CartesianGrid (a model grid placed in the survey: position, orientation, and coordinate conversions), written from its callers in this program.
package com.PecosCore.Data.grid;

public class CartesianGrid
{
	protected double positionX, positionY, positionZ;
	/** Rotation of the grid axes from east, radians counterclockwise. */
	protected double orientation;
	protected boolean modified;

	/** Depth of the horizontal plane the rays are set up in. */
	protected double planeZ;
	/** Smallest depth coordinate of the samples. */
	protected double minCoord;

	/** Set by updateLocalCoordinates: the point in grid coordinates. */
	protected double localX, localY, localZ;
	/** Set by setModelPoint: the point in survey coordinates. */
	protected double pointX, pointY, pointZ;

	public double getPositionX() { return positionX; }

	public double getPositionY() { return positionY; }

	public double getPositionZ() { return positionZ; }

	public void setOrigin(double x, double y, double z)
	{
		positionX = x;
		positionY = y;
		positionZ = z;
	}

	public void setOrientation(double orientation) { this.orientation = orientation; }

	public void setModified(boolean modified) { this.modified = modified; }

	public void updateLocalCoordinates(double x, double y, double z)
	{
		double dx = x - positionX, dy = y - positionY, c = Math.cos(orientation), s = Math.sin(orientation);
		localX = c * dx + s * dy;
		localY = c * dy - s * dx;
		localZ = z - positionZ;
	}

	public void setModelPoint(double x, double y, double z)
	{
		double c = Math.cos(orientation), s = Math.sin(orientation);
		pointX = positionX + c * x - s * y;
		pointY = positionY + s * x + c * y;
		pointZ = positionZ + z;
	}
}
