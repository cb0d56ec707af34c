/*
 * Collects weighted measurements into a width by height grid of bins, fills empty bins from their
 * neighbours, and smooths the result. addSample accumulates weightedSum and weights and marks
 * filled; fillGaps must run next, since grid first receives bin means there, and it then grows
 * values outward into empty bins. smooth reads grid and writes it back, using weightedSum as
 * scratch, so after smoothing weightedSum holds the unsmoothed grid rather than sums. reset clears
 * all arrays and the sample count.
 */
package com.BrasaLin.grid2;

public class WeightedGrid2D
{
public int width;
public int height;

/**
 * filled marks bins that hold data; filledNext collects the bins fillGaps fills in a pass, so they
 * do not feed that same pass.
 */
public boolean[][]  filled;
public boolean[][]  filledNext;
public double[][] weightedSum; 
public double[][] weights;
public double[][] grid;

/**
 * Number of samples accepted by addSample; while zero, smooth and fillGaps return grid unchanged.
 */
public long sampleCount;

public WeightedGrid2D(int width,int height)
    {
    try
        {
        this.width = width;
        this.height = height;
        
        filled = new boolean[this.width][this.height];
        filledNext = new boolean[this.width][this.height];
        
        weightedSum = new double[this.width][this.height];
        weights = new double[this.width][this.height];
        grid = new double[this.width][this.height];
        
        reset();
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }
/**
 * Adds one measurement to a bin; bins outside the grid are ignored and not counted.
 */
public void addSample(int xBin,int yBin,float measurement,float weight)
    {
    try
        {
        //Check if outside of bounds
        if(xBin<0)return;
        if(xBin>=width)return;
        
        if(yBin<0)return;
        if(yBin>=height)return;
        
        filled[xBin][yBin]=true;
        weight = Math.max(weight, 0.001f);  //Make sure all samples at at least a 0.001 weight
        
        // The bin keeps the weighted sum, not the mean; fillGaps divides by weights to get the
        // mean.
        weightedSum[xBin][yBin]+=weight*measurement;
        weights[xBin][yBin]+=weight;
        
        sampleCount++;
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }
/* smooth out the grid.
kernelWidth is how wide in cells to make the 2d kernel
Decay is how quickly the values fall off on a 0 to 1 scale
useWeights says to treat grid cells with more data as being more reliable.
 */
public double[][] smooth(int kernelWidth,double decay,boolean useWeights)
    {
    try
        {
        if(sampleCount<1)return grid; //Nothing to smooth.
        kernelWidth=Math.min(Math.max(kernelWidth,1),10);  //Clamp to 1..10 cells
        // 120 entries cover the largest reach: kernelWidth is clamped to 10, so offsets reach at
        // most 3*10 = 30.
        double[]  kernel = new double[120];
        //The kernel falls to decay at a distance of kernelWidth cells.
        double  kernelPower=-Math.log(decay)/kernelWidth;
        
        //Generate the exponential kernel
        for(int i=0;i<kernel.length;i++)
            {
            // Example: kernelWidth 2 and decay 0.5 give power ln2/2, so kernel[2] is 0.5,
            // kernel[4] 0.25 and kernel[6], the reach, 0.125; decay 1 gives a flat kernel.
            kernel[i]=Math.exp(-kernelPower*i);
            }
        
        for(int x=0;x<width;x++)
            {
            // Snapshot of grid, so every bin is smoothed from unsmoothed values while grid is
            // overwritten in place.
            for(int y=0;y<height;y++)weightedSum[x][y]=grid[x][y];
            }
        
        // The kernel reaches three widths each way and is separable: each coefficient is the x
        // factor times the y factor.
        int kRadius=3*kernelWidth;
        for(int x=0;x<width;x++)
            {
            for(int y=0;y<height;y++)
                {
                //Apply the kernel
                double sum=0.0;
                // The tiny start keeps the division defined if every coefficient is zero, as with
                // useWeights over bins of zero weight.
                double weight=1e-20;
                
                int fromX = Math.max(0,x-kRadius);
                int toX = Math.min(width-1,x+kRadius);
                int fromY = Math.max(0,y-kRadius);
                int toY = Math.min(height-1,y+kRadius);
                
                for(int i=fromX;i<=toX;i++)
                    for(int j=fromY;j<=toY;j++)
                        {
                        double xCoefficient=kernel[Math.abs(x-i)];
                        double yCoefficient=kernel[Math.abs(y-j)];
                        double coefficient = xCoefficient*yCoefficient;
                        // With useWeights, bins with more accumulated weight pull harder; bins
                        // filled by fillGaps carry only a hundredth of the smallest real weight.
                        if(useWeights)coefficient*=weights[i][j];
                        sum+=coefficient*weightedSum[i][j];
                        weight+=coefficient;
                        }
                
                grid[x][y]=sum/weight;
                }
            }

            
        return grid;
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    return grid;
    }
/**
 * Converts filled bins to means, then fills empty bins in passes: each pass fills every empty bin
 * that has a filled bin in its 3x3 neighbourhood by averaging the filled bins within the current
 * radius, and the loop ends after a pass that finds no empty bin.
 */
public double[][] fillGaps(int maxRadius,boolean useWeights)
    {
    try
        {
        if(sampleCount<1)
            return grid; //Nothing to smooth.
        
        //Make sure all place are initialized with and actual grid value
        
        double  minWeight=1e30;
        for(int x=0;x<width;x++)
            {
            for(int y=0;y<height;y++)
                {
                if(filled[x][y])
                    {
                    grid[x][y] = weightedSum[x][y]/weights[x][y]; //OK if weight is zero
                    // minWeight is the smallest weight among real bins and sets the much lower
                    // weight given to filled-in bins.
                    minWeight = Math.min(minWeight, weights[x][y]);
                    }
                }
            }

        // Radius is incremented before use, so passes search 2, 3, ... up to maxRadius; with
        // maxRadius 4 the passes use 2, 3, 4, 4 and so on.
        int radius=1;
        boolean  stillFilling=true;
        while(stillFilling)
            {
            stillFilling=false;
            radius++;
            radius = Math.min(radius,maxRadius);
            
            //Copy last cycles filled buffer
            for(int x=0;x<width;x++)
                {
                for(int y=0;y<height;y++)
                    {
                    filledNext[x][y]=filled[x][y];
                    }
                }
            
            for(int x=0;x<width;x++)
                {
                for(int y=0;y<height;y++)
                    {
                    if(filled[x][y]==false)
                        {
                        stillFilling=true;
                        
                        //Check the 3x3 neighbourhood for filled cells
                        int xL=Math.max(x-1,0);
                        int xH=Math.min(x+1,width-1);
                        int yL=Math.max(y-1,0);
                        int yH=Math.min(y+1,height-1);
                        int count=0;
                        for(int i=xL;i<=xH;i++)
                            {
                            for(int j=yL;j<=yH;j++)
                                {
                                if(filled[i][j]) count++;
                                }
                            }
                        if(count>=1)
                            {
                            xL=Math.max(x-radius,0);
                            xH=Math.min(x+radius,width-1);
                            yL=Math.max(y-radius,0);
                            yH=Math.min(y+radius,height-1);
                            
                            float sum=0.0f;
                            float neighbors=0.0f;
                            
                            for(int i=xL;i<=xH;i++)
                                {
                                for(int j=yL;j<=yH;j++)
                                    {
                                    if(filled[i][j])
                                        {
                                        // Weight falls with distance on each axis: radius 3, one
                                        // bin away in x and two in y gives 1.5 * 1 = 1.5.
                                        float border = (float)radius/(1+Math.abs(x-i))*((float)radius/(1+Math.abs(y-j)));
                                        if(useWeights)
                                            border*=(float)weights[i][j];
                                        sum+=border*grid[i][j];
                                        neighbors+=border;
                                        }
                                    }
                                }
                            filledNext[x][y]=true;
                            grid[x][y]=sum/neighbors;
                            // Keeping weightedSum = grid*weights lets grid be recovered as
                            // weightedSum/weights, as in the first loop, and gives filled bins
                            // little pull in weighted smoothing.
                            weights[x][y] = 0.01*minWeight;
                            weightedSum[x][y] = grid[x][y]*weights[x][y];
                            }
                        
                        
                        }
                    }
                }
            
            //Update the filled buffer for the next go round
            for(int x=0;x<width;x++)
                {
                for(int y=0;y<height;y++)
                    {
                    filled[x][y]=filledNext[x][y];
                    }
                }

            }  //Exit the radius growing loop
        return grid;
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    return grid;
    }
/**
 * Clears every bin and the sample count, returning the grid to its newly built state.
 */
public void reset()
    {
    try
        {
        sampleCount=0;
        for(int x=0;x<width;x++)
            {
            for(int y=0;y<height;y++)
                {
                filled[x][y]=false;
                filledNext[x][y]=false;
                weightedSum[x][y]=0;
                weights[x][y]=0;
                grid[x][y] = 0;
                }
            }
        } catch (Exception e)
        {
        e.printStackTrace();
        }
    }
}
