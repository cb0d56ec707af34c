/*
 * Maps samples at a map position onto a table of distance bins through a lazily filled grid of
 * precomputed tiles. trace rounds (x, y) to a tile index, builds a KernelTile there on first use
 * and reuses it from the shared SpatialGrid afterwards. Each tile interpolates one velocity per
 * sample from the VelocityField at its centre and tabulates, for each of its evenly spaced times,
 * the bin of every sample. extract then scatters input samples into those bins for the nearest
 * time row.
 */
package com.BrasaLin.imaging;

import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.grid3.VelocityField;

public class KernelGrid
	{
public static class KernelTile
	{
protected float velocities[];
protected double offsetLow;
protected double offsetHigh;
protected int sampleCount;
protected float offsetStep;
protected float startOffset;
protected int maxIndex;
protected float distanceStep;
protected float velocityMin;
protected double timeEnd;
protected double timeStart;
protected int timeCount;
protected float percent;
protected int firstIndex[];
/**
 * indexTable[i][j] is the bin of sample j at time row i, or -9999 when the square-root argument is
 * not positive or the bin is outside 0..maxIndex-1; firstIndex[i] is the first sample whose
 * offset-to-distance ratio exceeds the limit, or -999 if none does.
 */
protected short indexTable[][];

public KernelTile(double x,double y,VelocityField grid,float startOffset,float offsetStep,
		int sampleCount,float velocityMin,float distanceStep,int maxIndex,
		double timeStart,double timeEnd,int timeCount,float percent) throws Exception
	{
	try
		{
		this.startOffset=startOffset;
		this.offsetStep=offsetStep;
		this.sampleCount=sampleCount;
		this.percent=percent;
		this.timeStart=timeStart;
		this.timeEnd=timeEnd;
		this.timeCount=timeCount;
		this.velocityMin=velocityMin;
		this.distanceStep=distanceStep;
		this.maxIndex=maxIndex;
		velocities=grid.interpolate(x,y);
		indexTable=new short[this.timeCount][this.sampleCount];
		firstIndex=new int[this.timeCount];
		float maxSlope=0.01f*this.percent+1.0f;	// maximum slope is 1 plus the percentage
		for(int i=0;i<this.timeCount;i++)		// for each pick
			{
			firstIndex[i]=-999;
			// Row 0 is timeStart and row timeCount-1 is timeEnd; a finite spacing needs timeCount
			// of at least 2.
			double time=this.timeStart+i*(this.timeEnd-this.timeStart)/(this.timeCount-1);
			for(int j=0;j<this.sampleCount;j++)			// for each trace
				{
				indexTable[i][j]=-9999;
				double offset=this.startOffset+j*(double)this.offsetStep;
				double velo=(double)velocities[j];
				// Example: offset 1000, time 600 and velocity 1000 give 1e6 - 360000 = 640000, a
				// distance of 800 and, with distanceStep 25, bin round(32) = 32.
				double temp=offset*offset-1000000.0*time*time/(velo*velo);
				if(temp>0.0)
					{
					double distance=Math.sqrt(temp+1.0e-6);	// distance to dump
					int k=(int)(0.5+distance/(double)this.distanceStep);
					if(k>=0)
						if(k<this.maxIndex)
							{
							indexTable[i][j]=(short)k;
							// With percent 20 the limit is 1.2, so the ratio 1000/800 = 1.25 makes
							// this sample the row's first index if none came earlier; only samples
							// that received a valid bin can set it.
							double slope=offset/distance;	// slope of CMP trace in time
							if(slope>maxSlope)
								if(firstIndex[i]<0)
									firstIndex[i]=j;
							}
					}
				}
			}
		}
	catch(Exception ex)
		{
		ErrorLogger.log(ex);
		throw ex;
		}
	}
	
public boolean extract(float out[],float in[],float weight[],double time) throws Exception
	{
	try
		{
		for(int i=0;i<out.length;i++)
			out[i]=weight[i]=0.0f;
		if((time<timeStart)||(time>=timeEnd)) return(false);	// nothing to get
		// Rounds to the nearest row and clamps it: 11 rows over 0..1000 put time 437 at 4.37+0.5,
		// row 4.
		int i=Math.max(0,(int)(0.5+(timeCount-1)*(time-timeStart)/(timeEnd-timeStart)));
		i=Math.min(timeCount-1,i);
		short indices[]=indexTable[i];
		int first=firstIndex[i];
		if(first<0) return(false);
		for(int j=first;j<sampleCount;j++)		// for each trace
			{
			int table=indices[j];		// table index
			if(table>=0)			// -9999 indexes are not valid
				{
				// Samples that share a bin overwrite each other, the later one winning; nothing is
				// summed.
				weight[table]=1.0f;
				out[table]=in[j];
				}
			}
		return(true);
		}
	catch(Exception ex)
		{
		ErrorLogger.log(ex);
		throw ex;
		}
	}
	}

protected SpatialGrid<KernelTile>tiles=new SpatialGrid<KernelTile>();
protected double tileSize=5000;
protected float times[];
protected double startOffset;
protected double endOffset;
protected int samples;
protected float maxIndex;
protected float distanceStep;
protected int offsetCount;
protected float minVelocity;
protected float maxVelocity;
protected double maxTime;
protected double minTime;
protected int tileIndexCap;
protected float percent;
protected VelocityField velocityModel;

public KernelGrid(double tileSize,VelocityField velocityModel,float distanceStep,float maxIndex,
		int samples,float maxVelocity,float minVelocity,int offsetCount,double minTime,double maxTime,
		int tileIndexCap,float percent) throws Exception
	{
	try
		{
		this.velocityModel=velocityModel;
		this.tileSize=tileSize;
		this.percent=percent;
		this.minTime=minTime;
		this.maxTime=maxTime;
		this.tileIndexCap=tileIndexCap;
		this.distanceStep=distanceStep;
		this.maxIndex=maxIndex;
		this.samples=samples;
		this.velocityModel.configure(this.distanceStep,this.maxIndex,this.samples);
		this.maxVelocity=maxVelocity;
		this.minVelocity=minVelocity;
		this.offsetCount=offsetCount;
		}
	catch(Exception ex)
		{
		ErrorLogger.log(ex);
		throw ex;
		}
	}

public boolean trace(double x,double y,float trace[],float buffer[],float weight[],double time) throws Exception
	{
	try
		{
		if((time<minTime)||(time>=maxTime)) return(false);
		// Adding 0.5 rounds non-negative positions to the nearest tile: tileSize 5000 and x 12400
		// give 2.98, index 2, centred at 10000.
		int xIndex=(int)(0.5+x/tileSize);
		int yIndex=(int)(0.5+y/tileSize);
		if(!tiles.contains(xIndex,yIndex))
			{
			double xc=xIndex*tileSize;
			double yc=yIndex*tileSize;
			// Arguments bind by position; minTime and maxTime fill the tile's timeStart and
			// timeEnd, so its own time check agrees with the one above.
			KernelTile tile=new KernelTile(xc,yc,velocityModel,distanceStep,maxIndex,
			samples,maxVelocity,minVelocity,offsetCount,minTime,maxTime,tileIndexCap,percent);
			tiles.put(tile,xIndex,yIndex);
			}
		KernelTile tile=tiles.get(xIndex,yIndex);
		return(tile.extract(trace,buffer,weight,time));
		}
	catch(Exception ex)
		{
		ErrorLogger.log(ex);
		throw ex;
		}
	}
	}
