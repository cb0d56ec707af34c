// SKELETON (being written by helper H2)
package com.PecosCore.Data.geometry;

public class TravelTimeSolver
{
}
