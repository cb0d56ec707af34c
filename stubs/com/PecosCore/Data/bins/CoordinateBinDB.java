// SKELETON (being written by helper H2)
package com.PecosCore.Data.bins;

public class CoordinateBinDB
{
}
