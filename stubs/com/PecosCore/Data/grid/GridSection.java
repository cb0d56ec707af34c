// SKELETON (being written by helper H2)
package com.PecosCore.Data.grid;

public class GridSection
{
}
