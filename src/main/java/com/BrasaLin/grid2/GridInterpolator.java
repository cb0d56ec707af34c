/*
 * Interpolates scattered table values onto a regular grid padded by a buffer around the given
 * extents. Every grid node takes a weighted mean over every data row, with the weight falling off
 * with squared distance; the weights grid keeps each node's total weight and the values grid the
 * mean. Work grows as columns times rows times table rows, and errors are logged and then
 * rethrown.
 */
package com.BrasaLin.grid2;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;

public class GridInterpolator
{
public SurfaceGrid  weights;
public SurfaceGrid  values;
public GridInterpolator(DataTable data,String xName,String yName,String valueName,Extent xExtent,Extent yExtent,double gridSpacing,double extraBuffer) throws Exception
    {
    try
        {
        // Counts truncate. Example: range 1000, buffer 50 and spacing 100 give 12 columns starting
        // at min-50.
        int columns = (int)((extraBuffer*2+xExtent.getRange())/gridSpacing)+1;
        int rows = (int)((extraBuffer*2+yExtent.getRange())/gridSpacing)+1;
        
        double xOrigin=xExtent.getMin()-extraBuffer;
        double yOrigin=yExtent.getMin()-extraBuffer;
        
        weights=new SurfaceGrid(xOrigin,yOrigin,gridSpacing,gridSpacing,columns,rows);
        values=new SurfaceGrid(xOrigin,yOrigin,gridSpacing,gridSpacing,columns,rows);
            
        values.setAll(0);
        weights.setAll(0);
        float[][] weightVals = weights.getValues();
        float[][] gridVals = values.getValues();
        
        int xColumn = data.getColumnIndex(xName);
        int yColumn = data.getColumnIndex(yName);
        int valueColumn = data.getColumnIndex(valueName);
        
        
         for(int col=0;col<columns;col++)
            {
            for(int row=0;row<rows;row++)
                {
                double x=xOrigin+col*gridSpacing;
                double y=yOrigin+row*gridSpacing;
                
                // Starting just above zero keeps sum/weight defined, giving 0 for an empty table.
                double weight=1e-20;
                double sum=0;
                for(int i=0;i<data.getRowCount();i++)
                    {
                    double posX = data.getDouble(i,xColumn);
                    double posY = data.getDouble(i,yColumn);
                    double value = data.getDouble(i,valueColumn);

                    double dX = (x-posX);
                    double dY = (y-posY);
                    // Weight is 1000*s^2/(s^2+d^2): 1000 at the node, 500 one spacing away and 100
                    // at three spacings.
                    double cellWeight = 1000.0*(gridSpacing*gridSpacing)/(gridSpacing*gridSpacing+(dX*dX+dY*dY));
                    
                    // Each term is rounded to float before it is added to the double totals.
                    weight+=(float)cellWeight;
                    sum+=(float)(cellWeight*value);
                    }
                weightVals[col][row]=(float)weight;
                gridVals[col][row]=(float)(sum/weight);
                }
            }
        } catch (Exception e)
        {
        ErrorLogger.log(e);
        throw e;
        }
    }
}
