/*
 * Defines cells along a straight axis through an origin at an angle in radians: a point's cell is
 * its projection onto the axis divided by cellSize and rounded, and cellX and cellY map a cell
 * back to its point on the axis. The setters and load call recompute, which refreshes the cached
 * sine and cosine, floors cellSize at 10 and clears the cell extent. expandExtent and includePoint
 * then widen minCell..maxCell, and save and load store origin, size and angle through a ParamFile.
 */
package com.BrasaLin.grid2;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.ErrorLogger;

public class GridDefinition2D implements GridDefinition2
{
protected double originX = 0;
protected double originY = 0;


protected double angle = 0;
/**
 * Cached by recompute; code that changes angle must call recompute before toCell, cellX or cellY
 * use them.
 */
protected double sinAngle=0;
protected double cosAngle=1;

protected double cellSize = 100;

protected double centerX = 0;
protected double centerY = 0;


/**
 * Start inverted so the first includePoint sets both; resetExtent restores this empty state.
 */
protected int minCell=Integer.MAX_VALUE;
protected int maxCell=Integer.MIN_VALUE;


 public double getCenterX()
     {
     return centerX; 
     }
 public double getCenterY()
     {
     return centerY; 
     }
 /**
  * Signed distance of the point's projection from the origin along the axis; at angle 0 with
  * origin 0,0 the point 5,3 gives 5.
  */
 public double alongAxis(double x,double y)
     {
     try
         {
         double dx = x -originX;
         double dy = y -originY;
         
         //projection of the point onto the axis
         
         return cosAngle*dx+sinAngle*dy;
         } catch (Exception e)
         {
         ErrorLogger.log(e);
         }
     return 0;
     }
 /**
  * Perpendicular distance from the point to the axis line; the same point 5,3 projects to 5,0 and
  * gives 3.
  */
 public double distanceToAxis(double x,double y)
     {
     try
         {
         double dx = x -originX;
         double dy = y -originY;
         
         //projection of the point onto the axis
         
         double along = cosAngle*dx+sinAngle*dy;
         
         double intersectionX = originX+along*cosAngle;
         double intersectionY = originY+along*sinAngle;
         
         //vector from the intersection to the point
         
         intersectionX = x-intersectionX;
         intersectionY = y-intersectionY;
         
         //Compute distance to intersection
         
         return Math.sqrt(intersectionX*intersectionX+intersectionY*intersectionY);
         
         } catch (Exception e)
         {
         ErrorLogger.log(e);
         }
     return 0;
     }
 /**
  * Copies size, angle and origin only; each setter resets the extent, so the copy starts with an
  * empty cell extent.
  */
 @Override
 public GridDefinition2 copy()
    {
    GridDefinition2D copy = new GridDefinition2D();
    copy.setSize(cellSize);
    copy.setAngle(angle);
    copy.setOrigin(originX,originY);
    return copy;
    }
public void setSize(double size)
    {
    cellSize = size;
    recompute(true);
    }
public double getAngle()
    {
    return angle;
    }
public void setAngle(double angle)
    {
    this.angle = angle;
    recompute(true);
    }
public double getOriginX()
    {
    return originX;
    }
public double getOriginY()
    {
    return originY;
    }
public void setOrigin(double x,double y)
    {
    this.originX = x;
    this.originY = y;
    recompute(true);
    }



public static final String FILE_NAME =  "GridDefinition2D.xml";
public static final String KEY_ORIGIN_X="OriginX";
public static final String KEY_ORIGIN_Y="OriginY";
public static final String KEY_SIZE="Size";
public static final String KEY_ANGLE="Angle";
@Override
public void save(String fname)
    {
    try
        {
        ParamFile pf= new ParamFile();
        pf.setDouble(KEY_ORIGIN_X, originX);
        pf.setDouble(KEY_ORIGIN_Y, originY);
        
        pf.setDouble(KEY_SIZE, cellSize);
        pf.setDouble(KEY_ANGLE,angle);
        pf.save(fname);
        } catch (Exception e)
        {
        ErrorLogger.log(e);
        }
    }

@Override
public void load(String fname)
    {
    try
        {
        ParamFile pf= new ParamFile();
        pf.load(fname);
        originX = pf.getDouble(KEY_ORIGIN_X, 0.0);
        originY = pf.getDouble(KEY_ORIGIN_Y, 0.0);
        
        // A missing size key falls back to 1000, unlike the field default of 100.
        cellSize = pf.getDouble(KEY_SIZE, 1000.0);
        angle = pf.getDouble(KEY_ANGLE,0.0);
        recompute(true);
        } catch (Exception e)
        {
        ErrorLogger.log(e);
        }
    }

@Override
public void resetExtent()
    {
    minCell=Integer.MAX_VALUE;
    maxCell=Integer.MIN_VALUE;
    }
/**
 * Includes the four corners of a square of half-side radius; the projection is linear, so its
 * extreme cells over the square occur at corners.
 */
@Override
public void expandExtent(double x,double y,double radius)
    {
    includePoint(x-radius,y-radius);
    includePoint(x-radius,y+radius);
    includePoint(x+radius,y-radius);
    includePoint(x+radius,y+radius);
    }
public void includePoint(double x,double y)
    {
    int cellIndex = toCell(x,y);
    minCell = Math.min(minCell, cellIndex);
    maxCell = Math.max(maxCell, cellIndex);
    }

@Override
public void recompute(boolean resetCellExtent)
    {
    try
        {
        cosAngle = Math.cos(angle);
        sinAngle = Math.sin(angle);
        // The floor keeps toCell from dividing by zero or a tiny size; setSize(5) leaves a size of
        // 10.
        cellSize=Math.max(10.0,cellSize);
        
        if(resetCellExtent) resetExtent();
        } catch (Exception e)
        {
        ErrorLogger.log(e);
        }
    }
/**
 * Returns the point on the axis cellIndex*cellSize from the origin, so cellX(toCell(x,y)) lies on
 * the axis, not at x.
 */
@Override
public double cellX(int cellIndex)
    {
    try
        {
        double distance = cellIndex*cellSize; //How far out along the axis the cell is.
        return originX+cosAngle*distance;
        
        } catch (Exception e)
        {
        ErrorLogger.log(e);
        }
    return 0;
    }
@Override
public double cellY(int cellIndex)
    {
    try
        {
        double distance = cellIndex*cellSize; //How far out along the axis the cell is.
        return originY+sinAngle*distance;
        } catch (Exception e)
        {
        ErrorLogger.log(e);
        }
    return 0;
    }



@Override
public int toCell(double x,double y)
    {
    try
        {
        // Math.round rounds half up: with size 100, projection 149 gives cell 1, 150 gives 2 and
        // -150 gives -1.
        return (int)Math.round((alongAxis(x,y)/cellSize));
        } catch (Exception e)
        {
        ErrorLogger.log(e);
        }
    return 0;
    }
@Override
public double getSize()
    {
    return cellSize;
    }

/**
 * Delegates to copy, so it returns a fresh definition with an empty extent and never throws.
 */
@Override
public Object clone() throws CloneNotSupportedException
    {
    return copy();
    }
}
