/*
 * Groups three edges as one triangle; clearEdges drops every reference to them.
 */
package com.BrasaLin.mesh;

public class Triangle
{
	public Edge edgeA = null;
	public Edge edgeB = null;
	public Edge edgeC = null;
	
	public Triangle( Edge ab, Edge bc, Edge ca )
	{
		edgeA = ab;
		edgeB = bc;
		edgeC = ca;
	}

	public void clearEdges()
	{
		edgeA = null;
		edgeB = null;
		edgeC = null;
	}

}
