package com.BrasaLin.mesh;

import com.PecosCore.util.ErrorLogger;

public class Edge
{
	public Vertex start = null;
	public Vertex end = null;
	public double dx, dy;
	public double length;
	public boolean horizontal;
	public double tolerance;
	public boolean startFlat, endFlat, flat;
	public boolean crossesBoundary;
	
	/**
	 * The tolerance is floored at 1e-4. dx, dy and length are cached, so moving a vertex later
	 * leaves them stale.
	 */
	public Edge( Vertex sptr, Vertex eptr, double tol )
	{
		tolerance = Math.max( .0001, tol );
		start = sptr;
		end = eptr;
		// The projections ...
		dx = end.x - start.x;
		dy = end.y - start.y;
		length = Math.sqrt( dx*dx + dy*dy );
		horizontal = (Math.abs( dy ) < Math.abs( dx ));
	}
	
	public void detach()
	{
		start = null;
		end = null;
	}

	/**
	 * Casts a ray from (x,y) along (uvx,uvy). Flat flags apply only to vertices ahead of the
	 * origin within 1% of the tolerance.
	 */
	public void updateCrossing( double x, double y, double uvx, double uvy ) throws Exception
	{
		try
		{
			crossesBoundary = false;
			// Check if the start and end vertices lie close to the ray ...
			startFlat = false;
			endFlat = false;
			flat = false;

			// Fetch the projection of the start and end vertex ...
			start.project( x, y, uvx, uvy );
			end.project( x, y, uvx, uvy );
			if( start.projection > 0 )
			{
				startFlat = (start.projectionDistance < (0.01*tolerance));
			}
			if( end.projection > 0 )
			{
				endFlat = (end.projectionDistance < (0.01*tolerance));
			}
			flat = startFlat && endFlat;
			
			// Near zero the ray and edge are parallel, and crossesBoundary stays false.
			double nominator = uvy*dx - uvx*dy;
			// Make sure we don't have parallel lines ...
			if( Math.abs( nominator ) < 1e-7 )
				return;

			// Now try to find the point of intersection ...
			double pos = uvy*(x - start.x) - uvx*(y - start.y);
			pos /= nominator;
			// Is the point of intersection between this Edge's vertices ?
			if( (pos <= 0 ) || (pos >= 1) )
				return;
			// Check if the point of intersection lies ahead of the current position ...
			double distance = 0;
			// This divides by uvy only when uvx is too small to divide by safely.
			if( Math.abs( uvx ) > 0.01 )
				distance = (start.x - x + pos*dx) / uvx;
			else
				distance = (start.y - y + pos*dy) / uvy;
			crossesBoundary = distance > 0;
		}
		catch( Exception e )
		{
			ErrorLogger.log( e );
			throw e;
		}
	}

	/**
	 * The point must lie within 5% of the tolerance of the segment. A zero-length edge gives NaN
	 * and returns false.
	 */
	public boolean containsPoint( double x, double y ) throws Exception
	{
		try
		{
			// Compute the normalized projection of P(x,y) onto the line segment (this) ...
			double proj = (dx*(x - start.x) + dy*(y - start.y)) / (length*length);
			// Check if the projection is on this line segment ...
			if( (proj < 0 ) || ( proj > 1 ) )
				return false;
			// Find the point of the projection ...
			double px = start.x + proj*(end.x - start.x);
			double py = start.y + proj*(end.y - start.y);
			double deltaX = px - x;
			double deltaY = py - y;
			double distance = Math.sqrt( (deltaX*deltaX + deltaY*deltaY + 1e-40) );
			return (distance < (0.05*tolerance));
		}
		catch( Exception e )
		{
			ErrorLogger.log( e );
			throw e;
		}
	}
}
