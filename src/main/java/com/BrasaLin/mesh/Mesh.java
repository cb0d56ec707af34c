/*
 * Collects input points, merging any that fall within the tolerance of an existing one into a
 * running average, and builds a mesh point list from a bounding rectangle plus copies of the
 * inputs. Any change to the inputs clears the mesh points, so buildMesh must run again before
 * valueAt sees them.
 */
package com.BrasaLin.mesh;

import com.PecosCore.util.ErrorLogger;

import java.util.ArrayList;

public class Mesh
{
	protected double m_tolerance = 10f;
	protected ArrayList<Vertex> m_inputPointList = new ArrayList<Vertex>();

	public int inputPointCount()
	{
	  return m_inputPointList.size();
	}
	public Vertex getInputPoint( int vIndex )
	{
	  return m_inputPointList.get( vIndex );
	}
	public void clearInputPoints()
	{
		try
		{
			m_inputPointList.clear();
			resetMesh();
		}
		catch( Exception e )
		{
			ErrorLogger.log( e );
		}
	}

	protected ArrayList<Vertex> m_meshPointList = new ArrayList<Vertex>();
	public int meshPointCount()
	{
	  return m_meshPointList.size();
	}
	public Vertex getMeshPoint( int vIndex )
	{
	  return m_meshPointList.get( vIndex );
	}
	public void clearMeshPoints()
	{
		try
		{
			m_meshPointList.clear();
		}
		catch( Exception e )
		{
			ErrorLogger.log( e );
		}
	}

	public void addInputPoint( double x, double y, double v ) throws Exception
	{
		try
		{
			resetMesh();
			// Only the first input point within m_tolerance (10 by default) absorbs the new one;
			// e.g. (0,0) value 4 absorbing (4,0) value 8 becomes (2,0) value 6 with weight 2.
			for( Vertex vertex : m_inputPointList )
			{
				if(  vertex.isWithin( x, y, m_tolerance ) )
				{
					vertex.absorb( x, y, v );
					return;
				}
			}

			m_inputPointList.add( new Vertex( x, y, v ) );
		}
		catch( Exception e )
		{
			ErrorLogger.log( e );
			throw e;
		}
	}

	public void resetMesh() throws Exception
	{
		try
		{
			clearMeshPoints();
		}
		catch( Exception e )
		{
			ErrorLogger.log( e );
			throw e;
		}
	}

	public void buildMesh( double xmin, double xmax, double ymin, double ymax )
		throws Exception
	{
		try
		{
			resetMesh();
			if( m_inputPointList.size() < 1 )
				throw( new Exception( "m_inputPointList.size() < 1" ) );
			double weightedValuesum = 0, weightSum = 0;
			for( Vertex vertex : m_inputPointList )
			{
				weightSum += vertex.weight;
				weightedValuesum += (vertex.weight * vertex.value);
				// The box is widened to sit at least 2*m_tolerance beyond every input point; e.g.
				// a point at (100,50) with bounds all 0 gives x 0..120 and y 0..70.
				xmin = Math.min( xmin, vertex.x - 2.0f*m_tolerance );
				xmax = Math.max( xmax, vertex.x + 2.0f*m_tolerance );
				ymin = Math.min( ymin, vertex.y - 2.0f*m_tolerance );
				ymax = Math.max( ymax, vertex.y + 2.0f*m_tolerance );
			}

			// Add the four corners of the bounding rectangle ...
			double weightedMeanValue = weightedValuesum / weightSum;
			// Corners go in at indices 0-3, counter-clockwise from (xmin,ymin), each carrying the
			// weighted mean of the input values; every input weight is at least 1, so the division
			// is defined.
			m_meshPointList.add( new Vertex( xmin, ymin, weightedMeanValue ) );
			m_meshPointList.add( new Vertex( xmax, ymin, weightedMeanValue ) );
			m_meshPointList.add( new Vertex( xmax, ymax, weightedMeanValue ) );
			m_meshPointList.add( new Vertex( xmin, ymax, weightedMeanValue ) );
			// Now add the input points as mesh points ...
			for( Vertex vertex : m_inputPointList )
				m_meshPointList.add( vertex.copy() );

			// Now add the border edges ...
			Edge ab = new Edge( m_meshPointList.get( 0 ), m_meshPointList.get( 1 ), m_tolerance );
			Edge bc = new Edge( m_meshPointList.get( 1 ), m_meshPointList.get( 2 ), m_tolerance );
			Edge cd = new Edge( m_meshPointList.get( 2 ), m_meshPointList.get( 3 ), m_tolerance );
			Edge da = new Edge( m_meshPointList.get( 3 ), m_meshPointList.get( 0 ), m_tolerance );

			// Add the diagonal edge ...
			Edge db = new Edge( m_meshPointList.get( 3 ), m_meshPointList.get( 1 ), m_tolerance );
			// The input points start at index 4, after the four corners ...
			int firstInputPoint = 4;
		}
		catch( Exception e )
		{
			ErrorLogger.log( e );
			throw e;
		}
	}

	// Return the value of the mesh point within unit distance of (x,y), or 0 ...
	public double valueAt( double x, double y ) throws Exception
	{
		try
		{
			// Corners come first in the list, but they sit at least 2*m_tolerance from every input
			// copy, so no corner and copy both match one query; before buildMesh the list is empty
			// and 0 is returned.
			for( Vertex vertex : m_meshPointList )
				if( vertex.isWithin( x, y, 1.0f ) )
					return vertex.value;
			return 0;
		}
		catch( Exception e )
		{
			ErrorLogger.log( e );
			throw e;
		}
	}

}
