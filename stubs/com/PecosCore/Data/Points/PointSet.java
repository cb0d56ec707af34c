// SKELETON (being written by helper H2)
package com.PecosCore.Data.Points;

public class PointSet
{
}
