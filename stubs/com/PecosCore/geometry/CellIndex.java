// SKELETON (being written by helper H2)
package com.PecosCore.geometry;

public class CellIndex
{
}
