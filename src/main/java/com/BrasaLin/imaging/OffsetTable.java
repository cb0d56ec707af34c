/*
 * Builds, for one map location, a per-time table that pulls each output trace from a fractional
 * input trace position and blends the two neighbouring input traces with linear weights. The
 * constructor configures the velocity field for the offset axis, interpolates one velocity per
 * trace and fills the index, weight and first-valid tables; interpolate then adds the weighted
 * input into the output using the nearest time row.
 */
package com.BrasaLin.imaging;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.grid3.VelocityField;

public class OffsetTable
	{
protected float velocities[];
protected int traceCount;				// number of traces
protected double locationX;
protected double locationY;
protected float offsetStep;
protected float offsetStart;
protected double maxTime;
protected double minTime;
protected int timeCount;
protected float tolerance;				// slope tolerance in percent
protected int firstValid[];				// first valid offset for each time
protected short indexTable[][];			// for each time, an index in offset
protected float weightTable[][];

public OffsetTable(double locationX,double locationY,VelocityField grid,
		float offsetStart,float offsetStep,int count,double minTime,double maxTime,
		int timeCount,float tolerance) throws Exception

	{
	try
		{
		this.offsetStart=offsetStart;
		this.offsetStep=offsetStep;
		this.locationX=locationX;
		this.locationY=locationY;
		this.traceCount=count;
		this.tolerance=tolerance;
		this.minTime=minTime;
		this.maxTime=maxTime;
		this.timeCount=timeCount;
		grid.configure(offsetStart,offsetStep,count);
		velocities=grid.interpolate(locationX,locationY);
		indexTable=new short[this.timeCount][count];
		weightTable=new float[this.timeCount][count];
		firstValid=new int[this.timeCount];
		float maxSlope=0.01f*this.tolerance+1.0f;	// maximum slope is 1 plus the tolerance
		for(int i=0;i<this.timeCount;i++)		// for each pick
			{
			firstValid[i]=-999;
			double time=this.minTime+i*(this.maxTime-this.minTime)/(this.timeCount-1);
			for(int j=0;j<count;j++)			// for each trace
				{
				double offset=this.offsetStart+j*(double)this.offsetStep;
				double velo=(double)velocities[j];
				double distance=Math.sqrt(offset*offset+1000000.0*time*time/(velo*velo)+1.0e-6);	// distance to move
				// Example: offsetStart 0, offsetStep 25 and a distance of 112.5 give t 4.5, stored
				// as index 4 with weight 0.5.
				double t=(distance-(double)this.offsetStart)/(double)this.offsetStep;
				indexTable[i][j]=(short)t;
				indexTable[i][j]=(short)Math.max(indexTable[i][j],0f);		// kill negatives
				weightTable[i][j]=1.0f-((float)t-(float)indexTable[i][j]);
				weightTable[i][j]=Math.max(weightTable[i][j],0f);
				double slope=distance/((double)1.0e-3f+offset);			// slope of CMP trace in time
				if(slope<maxSlope)
					if(firstValid[i]<0)
						firstValid[i]=j;
				}
			// A row where no trace fell below the limit still holds -999, which these clamps turn
			// into 0, so interpolate starts that row at the first trace.
			firstValid[i]=Math.max(firstValid[i],0);
			firstValid[i]=Math.min(firstValid[i],count-1);
			}
		}
	catch(Exception ex)
		{
		ErrorLogger.log(ex);
		throw ex;
		}
	}

public void interpolate(float out[],float in[],float weight[],double time) throws Exception
	{
	try
		{
		// Times outside the table are clamped to the first or last row rather than rejected.
		int i=Math.max(0,(int)(0.5+(timeCount-1)*(time-minTime)/(maxTime-minTime)));
		i=Math.min(timeCount-1,i);
		short indices[]=indexTable[i];
		float weights[]=weightTable[i];
		// Adds into out instead of overwriting, so the caller clears it; index 4 with weight 0.5
		// adds 0.5*in[4] plus 0.5*in[5], and at the last index only the first term is added.
		for(int j=firstValid[i];j<traceCount;j++)		// for each trace
			{
			int k=indices[j];		// table index
			if(k<traceCount)
				{
				float tweight=weights[j];
				out[j]+=in[k]*weights[j];
				}
			k++;
			if(k<traceCount)
				{
				float tweight=1.0f-weights[j];
				out[j]+=in[k]*tweight;
				}
			}
		}
	catch(Exception ex)
		{
		ErrorLogger.log(ex);
		throw ex;
		}
	}
	}
