// SKELETON (being written by helper H2)
package com.PecosCore.Geometry;

public class GeometryConflict
{
}
