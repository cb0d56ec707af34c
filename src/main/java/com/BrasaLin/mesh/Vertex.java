package com.BrasaLin.mesh;

import com.PecosCore.util.ErrorLogger;

public class Vertex
{
	public double x, y, value;
	public double weight;
	public double projection;
	public double projectedX, projectedY, projectionDistance;

	public Vertex( double initX, double initY, double initValue )
	{
		x = initX;
		y = initY;
		value = initValue;
		weight = 1.0f;
	}
	
	/**
	 * Only position and value are copied; weight goes back to 1 and the projection fields are not
	 * kept.
	 */
	public Vertex copy()
	{
		return new Vertex( x, y, value );
	}

	// Check if the test point is within eps of the current point ...
	public boolean isWithin( double tx, double ty, double eps )
	{
		double deltaX = tx - x;
		double deltaY = ty - y;
		double distance = Math.sqrt( (1.0e-80 + deltaX*deltaX + deltaY*deltaY) );
		return distance < eps;
	}

	// Absorb the test point somehow in to this vertex ...
	public void absorb( double tx, double ty, double tvalue )
	{
		// Running mean weighted by count. Example: x 0 with weight 1 absorbs 10, giving 5 with
		// weight 2; absorbing 20 then gives 10.
		x = (x*weight + tx) / (weight+1.0f);
		y = (y*weight + ty) / (weight+1.0f);
		value = (value*weight + tvalue) / (weight+1.0f);
		weight += 1.0f;
	}

	/**
	 * projectedX and projectedY are exact only for a unit direction (vx,vy).
	 */
	public void project( double x0, double y0, double vx, double vy ) throws Exception
	{
		try
		{
			projection = (x - x0)*vx + (y - y0)*vy;
			projectedX = x0 + vx*projection;
			projectedY = y0 + vy*projection;
			// Also compute the distance from this vertex to the projection point ...
			double deltaX = projectedX - x;
			double deltaY = projectedY - y;
			projectionDistance = Math.sqrt( (1.0e-60 + deltaX*deltaX + deltaY*deltaY) );
		}
		catch( Exception e )
		{
			ErrorLogger.log( e );
			throw e;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copy();
	}
}
