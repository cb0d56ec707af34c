/*
 * Builds a rectangular grid of square cells over point data, averages the samples that land in
 * each cell, fills empty cells outward from sampled ones, and draws the cell values as coloured
 * squares through the Layer interface. Every constructor sets cellSize and the cell bounds
 * minX..maxX and minY..maxY, derives cols and rows from them, and calls allocate; the data
 * constructors then feed addSample and finish with interpolateHoles. addSample accumulates into
 * sums, weights and hasSample, interpolateHoles turns these into values, and valueAt, paint and
 * writeValues read values. Every cell array is indexed [x - minX][y - minY].
 */
package com.BrasaLin.grid2;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.curve.CurveModel;
import com.BrasaLin.curve.Station;

import java.awt.Color;
import java.awt.Graphics2D;

public class CellGrid implements Layer
{
/**
 * World units per cell side; a world coordinate x falls in cell (int)(x/cellSize), so with 100,
 * x=250 is in cell 2.
 */
public double cellSize = 100;

public int cols;  //How many cells it area covers.
public int rows;    //How many cells it area covers.


/**
 * Bounds in absolute cell indices; they start inverted so the first Math.max and Math.min in a
 * data constructor replace them.
 */
public int maxX = Integer.MIN_VALUE;
public int minX = Integer.MAX_VALUE;
public int maxY = Integer.MIN_VALUE;
public int minY = Integer.MAX_VALUE;

public boolean[][] hasSample; //Location to use the sum and weights as a place holder.
public boolean[][] hasSampleNext; //Scratch for the interpolation.
public boolean[][] mask;

/**
 * Per cell, sums holds the value*weight totals and weights the weight totals from addSample;
 * values holds sums/weights for sampled cells and the interpolated result for filled holes.
 */
public double [][]sums;
public double [][]weights;
public double [][]values;

/**
 * Makes an empty grid of xCells by yCells anchored at cell 0,0; values stay zero until samples are
 * added and interpolateHoles runs.
 */
public CellGrid(int xCells,int yCells,double size)
    {
    try
        {
        this.cellSize=size;
        maxX = xCells-1; 
        minX = 0;
        
        maxY = yCells-1; 
        minY = 0;

        
        cols = (maxX-minX)+1;
        rows = (maxY-minY)+1;
        
        allocate();
        
        
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }
/**
 * Allocates all cell arrays as [cols][rows], so cols and rows must be set first; calling it again
 * discards earlier samples.
 */
protected void allocate()
    {
    try
        {
        hasSample = new boolean[cols][rows];
        hasSampleNext = new boolean[cols][rows];
        mask = new boolean[cols][rows];
        sums = new double[cols][rows];
        weights = new double[cols][rows];
        values = new double[cols][rows];
        clearSamples();
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }

/**
 * Resets sample flags, sums and weights before a new round of addSample; values keeps its contents
 * until interpolateHoles overwrites the sampled cells.
 */
public void clearSamples()
    {
    try
        {
        for(int x=0;x<cols;x++)
            {
            for(int y=0;y<rows;y++)
                {
                hasSample[x][y] = false;
                sums[x][y]=0;
                weights[x][y]=0;
                }
            }

        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }
/**
 * Samples a curve model at each cell's origin point (index*cellSize), so every cell receives a
 * sample.
 */
public CellGrid(CurveModel model,double cellSize,boolean perC,double kernelSize)
    {
    try
        {
        this.cellSize=cellSize;

        Extent xExtent=new Extent();
        Extent yExtent=new Extent();
        
        // First pass only finds the cell bounds of all stations and the extents of their raw
        // positions.
        for(Station s:model.stations)
            {
            // The cast truncates toward zero, so with cell size 100 every position from -99 to 99
            // falls in cell 0.
            int xCell = (int)(s.xPos/this.cellSize);
            int yCell = (int)(s.yPos/this.cellSize);
            
            maxX = Math.max(maxX,xCell); //how many Cells in the area
            minX = Math.min(minX,xCell);
            
            maxY = Math.max(maxY,yCell); //how many Cells in the area
            minY = Math.min(minY,yCell);

            xExtent.include(s.xPos); //Look at sample position not cell positions.
            yExtent.include(s.yPos);
            }
        
        // Scale passed on to kernelEstimate: the root of the padded station area over the root of
        // the station count plus 10. Example: cell 100, both ranges 900 and 90 stations give
        // sqrt(1000*1000)/sqrt(100) = 100, so 40 is passed.
        double averageSpacing=Math.sqrt((cellSize+xExtent.getRange())*(cellSize+yExtent.getRange()))/Math.sqrt(10.0+model.stations.size());
        
        cols = (maxX-minX)+1;
        rows = (maxY-minY)+1;
        
        allocate();
        
        for(int x=0;x<cols;x++)
            {
            for(int y=0;y<rows;y++)
                {
                int xIndex=x+minX;
                int yIndex=y+minY;
                // The return value is not used; the cell value comes from avgC or avgA, read right
                // after this call at the same point.
                model.kernelEstimate(xIndex*this.cellSize,yIndex*this.cellSize,kernelSize,true,0.4*averageSpacing);
                double value = 0;
                if(perC)
                    {
                    value = model.avgC;
                    } else
                    {
                    value = model.avgA;
                    }
                addSample(x,y,value,1);
                }
            }
        // Every cell was sampled with weight 1, so this only converts sums into values and stops
        // after one pass.
        interpolateHoles(20);
        
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }

/**
 * Builds the grid from shot and receiver tables, each needing Easting, Northing, Killed and the
 * named value column; rows flagged Killed are skipped.
 */
public CellGrid(DataTable shotTable,DataTable receiverTable,String valueName,double cellSize)
    {
    try
        {
        this.cellSize=cellSize;

         
        // First pass over both tables (s 0 is shot, s 1 is receiver) only finds cell bounds, so
        // the arrays can be sized before any sample is stored.
        for(int s=0;s<=1;s++)
            {
            DataTable data = shotTable;
            if(s==1)data = receiverTable;
            
            int xPosCol = data.getColumnIndex("Easting");
            int yPosCol = data.getColumnIndex("Northing");
            int valueCol = data.getColumnIndex(valueName);
            int killedCol = data.getColumnIndex("Killed");
            
            for(int i=0;i<data.getRowCount();i++)
                {
                boolean killed = data.getBoolean(i,killedCol);
                if(!killed)
                    {
                    double xPos = data.getDouble(i,xPosCol);
                    double yPos = data.getDouble(i,yPosCol);
                    double value = data.getDouble(i,valueCol);
                    
                    int xCell = (int)(xPos/this.cellSize);
                    int yCell = (int)(yPos/this.cellSize);
                    
                    maxX = Math.max(maxX,xCell); //how many Cells in the area
                    minX = Math.min(minX,xCell);
                    
                    maxY = Math.max(maxY,yCell); //how many Cells in the area
                    minY = Math.min(minY,yCell);
                    }
                }
            }
        
        cols = (maxX-minX)+1;
        rows = (maxY-minY)+1;
        
        allocate();
        
        // Second pass repeats the same filtering and cell math, so every stored sample lands
        // inside the bounds found above.
        for(int s=0;s<=1;s++)
            {
            DataTable data = shotTable;
            if(s==1)data = receiverTable;
            
            
            int xPosCol = data.getColumnIndex("Easting");
            int yPosCol = data.getColumnIndex("Northing");
            int valueCol = data.getColumnIndex(valueName);
            int killedCol = data.getColumnIndex("Killed");
            
            
            
            
            for(int i=0;i<data.getRowCount();i++)
                {
                boolean killed = data.getBoolean(i,killedCol);
                if(!killed)
                    {
                    double xPos = data.getDouble(i,xPosCol);
                    double yPos = data.getDouble(i,yPosCol);
                    double value = data.getDouble(i,valueCol);
                    
                    int xCell = (int)(xPos/this.cellSize);
                    int yCell = (int)(yPos/this.cellSize);

                    // Shifts absolute cell indices to array indices; rows that share a cell are
                    // averaged with equal weight.
                    addSample(xCell - minX, yCell - minY, value, 1);
                    }
                }
            }
        
        // Fills every cell without samples, averaging over up to 20 cells each way.
        interpolateHoles(20);
        
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }
/**
 * Maps a world point to its cell and clamps to the grid edges, so points outside the grid take the
 * nearest edge cell's value; 0 is returned only when an exception is caught.
 */
public double  valueAt(double x,double y)
    {
    try
        {
        int cellX = (int)(x/cellSize)-minX;
        int cellY = (int)(y/cellSize)-minY;
        
        cellX=Math.min(Math.max(cellX,0),cols-1);
        cellY=Math.min(Math.max(cellY,0),rows-1);

        return values[cellX][cellY];
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    return 0;
    }
public void addSample(int x,int y,double value,double weight)
    {
    try
        {
        weight = Math.max(0.01,weight);  //Make sure all samples at at least a 0.01 weight
        
        // The cell keeps the weighted sum rather than the mean, so repeated samples average
        // correctly when interpolateHoles divides by weights.
        sums[x][y]+=value*weight;
        weights[x][y]+=weight;
        hasSample[x][y]=true;
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }
/**
 * Turns sums into values for sampled cells, then fills empty cells in passes: each pass fills
 * every empty cell that has a sampled cell in its 3x3 neighbourhood, so the filled region grows by
 * one ring of cells per pass until none is empty.
 */
public void interpolateHoles(int radius)
    {
    try
        {
        int sampleCount=0;
        for(int x=0;x<cols;x++)
            {
            for(int y=0;y<rows;y++)
                {
                if(hasSample[x][y])
                    {
                    values[x][y]=sums[x][y]/weights[x][y];
                    sampleCount++;
                    }
                }
            }
        if(sampleCount<1) return; //Nothing to interpolate

        // Loop guard: the pass after max(cols,rows)+1 passes throws, which the catch below only
        // prints, leaving the remaining holes unfilled.
        int maxCount=Math.max(cols,rows);
        int count=0;
        boolean  stillInterpolating=true;
        int checkRadius = radius;
        while(stillInterpolating)
            {
            if(count>maxCount)
                throw new Exception("Bad loop count");
            stillInterpolating=false;
            // checkRadius starts at radius and the clamp brings it back after the increment, so
            // every pass averages over the same radius.
            checkRadius++;
            checkRadius = Math.min(checkRadius,radius);
            
            //Copy last cycles filled buffer
            for(int x=0;x<cols;x++)
                {
                for(int y=0;y<rows;y++)
                    {
                    hasSampleNext[x][y]=hasSample[x][y];
                    }
                }
            
            int newHits=0;
            sampleCount=0;
            for(int x=0;x<cols;x++)
                {
                for(int y=0;y<rows;y++)
                    {
                    if(hasSample[x][y])
                        {
                        sampleCount++;
                        }
                    
                    if(hasSample[x][y]==false)
                        {
                        // Any empty cell keeps the loop going one more pass, even if it cannot be
                        // filled yet.
                        stillInterpolating=true;
                        
                        //Check the 3x3 neighbourhood for samples
                        int xL=Math.max(x-1,0);
                        int xH=Math.min(x+1,cols-1);
                        int yL=Math.max(y-1,0);
                        int yH=Math.min(y+1,rows-1);
                        int nCount=0;
                        for(int i=xL;i<=xH;i++)
                            {
                            for(int j=yL;j<=yH;j++)
                                {
                                if(hasSample[i][j]) nCount++;
                                }
                            }
                        if(nCount>=1)
                            {
                            xL=Math.max(x-checkRadius,0);
                            xH=Math.min(x+checkRadius,cols-1);
                            yL=Math.max(y-checkRadius,0);
                            yH=Math.min(y+checkRadius,rows-1);
                            
                            float sum=0.0f;
                            float weightSum=0.0f;
                            
                            for(int i=xL;i<=xH;i++)
                                {
                                for(int j=yL;j<=yH;j++)
                                    {
                                    if(hasSample[i][j])
                                        {
                                        // Weight falls with distance on each axis and is scaled by
                                        // the source cell's weight. Example: radius 20, one cell
                                        // away in x and none in y gives 10*20 = 200 times that
                                        // weight.
                                        float weight = (float)checkRadius/(1+Math.abs(x-i))*((float)checkRadius/(1+Math.abs(y-j)));
                                        weight*=(float)weights[i][j];
                                        sum+=weight*values[i][j];
                                        weightSum+=weight;
                                        }
                                    }
                                }
                            // Marked in hasSampleNext only, so this pass reads just the cells
                            // filled before it and the result does not depend on scan order.
                            hasSampleNext[x][y]=true;
                            values[x][y]=sum/weightSum;
                            // Filled cells count with weight 0.5 in later passes, below the weight
                            // 1 the data constructors give each sample.
                            weights[x][y] = 0.5;
                            newHits++;
                            }
                        
                        
                        }
                    }
                }
            
           
            
            //Update the filled buffer for the next go round
            for(int x=0;x<cols;x++)
                {
                for(int y=0;y<rows;y++)
                    {
                    hasSample[x][y]=hasSampleNext[x][y];
                    }
                }
            count++;
            }  //Exit the radius growing loop
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }


/**
 * Visible for every id.
 */
@Override
public boolean isVisible(int id)
    {
    return true;
    }
@Override
public int getLayer(int id)
    {
    // Always layer 1.
    return 1;
    }
/**
 * Draws each cell as a square centred on its origin point in screen space, skipping values the
 * colour scale does not contain. The half-width uses the x scale for both axes: cell 100 at 0.1
 * pixels per unit gives (1+10)/2 = 5, so an 11-pixel square.
 */
@Override
public void paint(PaintContext context,int i)
    {
    try
        {
        ColorScale colorScale =   context.colorScale;
        ViewTransform tansform=    context.transform;
        Graphics2D graphics=    context.graphics;
        
        double xScale = tansform.getXScale();
        double xOffset = tansform.getXOffset();
        double yScale = tansform.getYScale();
        double yOffset = tansform.getYOffset();
        
        
        int xOffset2=Math.max((1+(int)(cellSize*xScale))/2,1); //We want to plot symetrically 1/2 cell plus or minus
        int pixCount=1+2*xOffset2;
        
        for(int x=0;x<cols;x++)
            {
            for(int y=0;y<rows;y++)
                {
                double value = values[x][y];
                double realX = (x+minX)*cellSize;
                double realY = (y+minY)*cellSize;
                
                int xPix = (int)(xScale*realX+xOffset);
                int yPix = (int)(yScale*realY+yOffset);
    
                if(colorScale.contains(value))
                    {
                    Color c = colorScale.getColor(value);
                    graphics.setColor(c);
                    graphics.fillRect(xPix-xOffset2,yPix-xOffset2,pixCount,pixCount);
                    }
                }
            }
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }
/**
 * Reports the world positions of the lowest and highest cell origins, not the far edges of the
 * last cells.
 */
@Override
public void writeCoordinates(Extent xExtent,Extent yExtent,int i)
    {
    try
        {
        xExtent.include(minX*cellSize);
        xExtent.include(maxX*cellSize);

        yExtent.include(minY*cellSize);
        yExtent.include(maxY*cellSize);
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }
/**
 * Includes every cell's value, whether sampled, filled or left untouched.
 */
@Override
public void writeValues(Extent valueExtent,int i)
    {
    try
        {
        for(int x=0;x<cols;x++)
            {
            for(int y=0;y<rows;y++)
                {
                double value = values[x][y]; 
                
                valueExtent.include(value);
                }
            }
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }
/**
 * Needs no preparation; paint computes everything on each call.
 */
@Override
public void preparePaint(PaintContext context)
    {
    
    }

}
