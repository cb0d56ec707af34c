/*
 * Contract for a grid that maps a point to a single integer cell index and a cell back to x and y,
 * tracks a cell extent, and saves, loads and copies itself.
 */
package com.BrasaLin.grid2;

public interface GridDefinition2
{


public int toCell(double x,double y);

public double cellX(int cellIndex);
public double cellY(int cellIndex);

public double getSize();

public void recompute(boolean resetExtent);
public void resetExtent();


public void expandExtent(double x,double y,double Radius);
public void save(String fileName);
public void load(String fileName);

public GridDefinition2 copy();

}
