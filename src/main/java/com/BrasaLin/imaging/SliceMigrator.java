/*
 * Stacks input traces into two in-memory accumulators that cover a window of inlines at a time, so
 * the survey is processed in batches sized to a fixed memory limit. The constructor sizes the
 * traces and the batch. nextWindow must run before accumulate, since it allocates both
 * accumulators, clears them and moves the window on, returning false once the window passes the
 * last inline. For each live trace, a KernelGrid fills one row of values and one row of weights,
 * which are added into every inline and crossline within the margin.
 */
package com.BrasaLin.imaging;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.grid3.VelocityField;

public class SliceMigrator
	{
protected KernelGrid kernel;
protected Grid3D velocities;
protected VelocityField grid;
protected double spacing;
protected int sampleCount;
protected float step;
protected float rangeStart;
protected float rangeEnd;
protected float weight;
protected int traceLength;
protected int auxCount;
protected float scale;
protected float aperture;
protected float buffer[];
protected double maxSlope;
protected double minSlope;
protected int taper;
protected float traceRow[];
protected float traceRowB[];
protected int inlineCount;
protected int crosslineCount;
protected int batchSize;
protected int batchCount;
protected float offsetScale;
protected int margin;

public SliceMigrator(VelocityField grid,double spacing,Grid3D velocities,float aperture,float scale,int auxCount,float rangeStart,
		float rangeEnd,double minSlope,double maxSlope,int taper,int margin,float offsetScale)
	{
	try
		{
		this.velocities=velocities;
		this.grid=grid;
		this.spacing=spacing;
		this.offsetScale=offsetScale;
		// The margin is held to 0..3 lines on each side of a trace.
		this.margin=Math.max(margin,0);
		this.margin=Math.min(this.margin,3);
		this.minSlope=minSlope;
		this.maxSlope=maxSlope;
		this.taper=taper;
		this.aperture=aperture;
		this.scale=scale;
		this.auxCount=auxCount;
		buffer=new float[this.auxCount];
		this.rangeStart=rangeStart;
		this.rangeEnd=rangeEnd;
		step=4.0f;
		weight=1.0f;
		// Example: rangeStart 0 and rangeEnd 4000 with step 4 give 1000 samples and a traceLength
		// of 4000.
		sampleCount=(int)((this.rangeEnd-this.rangeStart)/step);
		traceLength=4*sampleCount;
		traceRowB=new float[traceLength];
		traceRow=new float[traceLength];
		kernel=new KernelGrid(spacing,this.grid,this.aperture,this.scale,this.auxCount,this.rangeStart,this.weight,
				this.traceLength,this.minSlope,this.maxSlope,this.taper,this.offsetScale);
		// Eight bytes per sample, matching the two float accumulators of four bytes each.
		int traceSize=8*traceLength;
		inlineCount=1+velocities.getMaxInline()-velocities.getMinInline();
		crosslineCount=1+velocities.getMaxCrossline()-velocities.getMinCrossline();
		int maxSize=300000000;			// maximum accumulator size
		// Example: traceLength 4000 gives 32000 per position; 500 crosslines make 16,000,000, and
		// 300,000,000 / 16,000,000 = 18 gives batches of 19 inlines, so 100 inlines need 1 +
		// 100/19 = 6 batches.
		batchSize=1+maxSize/(int)(traceSize*(long)crosslineCount);
		batchCount=1+inlineCount/batchSize;
		long totalSize=traceSize*(long)inlineCount*(long)crosslineCount;
		}
	catch(Exception ex)
		{
		// Only logged: a failed construction leaves whatever fields were set before the failure.
		ErrorLogger.log(ex);
		}
	}

// number of inlines handled in one window

public int getBatchSize()
	{
	return(batchSize);
	}

// number of windows needed to cover all inlines

public int getBatchCount()
	{
	return(batchCount);
	}

protected boolean first=true;
protected int windowStart;
protected int windowEnd;
protected int crossStart;
protected int crossEnd;
protected float accumulatorA[][][];
protected float accumulatorB[][][];

public boolean nextWindow()
	{
	try
		{
		crossStart=velocities.getMinCrossline();
		crossEnd=velocities.getMaxCrossline();
		if(first)
			{
			first=false;
			windowStart=velocities.getMinInline();
			windowEnd=windowStart+batchSize-1;
			accumulatorA=new float[batchSize][crosslineCount][traceLength];
			accumulatorB=new float[batchSize][crosslineCount][traceLength];
			}
		else
			{
			windowStart=windowEnd+1;
			windowEnd=windowStart+batchSize-1;
			if(windowStart>velocities.getMaxInline()) return(false);	// we are all done.
			}
		// Both accumulators are cleared on every call, so a window's results must be read before
		// the next call.
		for(int i=0;i<batchSize;i++)
			for(int j=0;j<crosslineCount;j++)
				for(int k=0;k<traceLength;k++)
					accumulatorA[i][j][k]=accumulatorB[i][j][k]=0.0f;
		return(true);
		}
	catch(Exception ex)
		{
		ErrorLogger.log(ex);
		}
	return(false);
	}

public boolean isFinished()
	{
	return(false);
	}

public void accumulate(DataSet tset)
	{
	try
		{
		if(!tset.getHeaders().hasField("Trace","Inline")) return;
		if(!tset.getHeaders().hasField("Trace","Crossline")) return;
		int inlineColumn=tset.getHeaders().getFieldIndex("Trace","Inline");
		int crosslineColumn=tset.getHeaders().getFieldIndex("Trace","Crossline");
		int offsetColumn=tset.getHeaders().getFieldIndex("Trace","Offset");
		int shotKilledColumn=tset.getHeaders().getFieldIndex("Shot","Killed");
		int receiverKilledColumn=tset.getHeaders().getFieldIndex("Receiver","Killed");
		// Traces up to margin inlines outside the window are still taken because their spread can
		// reach inside it: with margin 1 and a window ending at 118, a trace at 119 adds into 118.
		int minInline=windowStart-margin;
		int maxInline=windowEnd+margin;
		for(int i=0;i<tset.getTraceCount();i++)		// for each input trace
			{
			Trace trace=tset.getTrace(i);
			boolean killed=false;
			if(trace.getHeader().getBoolean(shotKilledColumn)) killed=true;
			if(trace.getHeader().getBoolean(receiverKilledColumn)) killed=true;
			double offset=trace.getHeader().getDouble(offsetColumn);
			int inline=trace.getHeader().getInt(inlineColumn);
			int crossline=trace.getHeader().getInt(crosslineColumn);
			double x=velocities.getX(inline,crossline);
			double y=velocities.getY(inline,crossline);
			if(inline>=minInline) if(inline<=maxInline) if(!killed)
				if(kernel.trace(x,y,traceRow,buffer,traceRowB,offset))
					for(int tinline=inline-margin;tinline<=inline+margin;tinline++)	// update all inlines that need it.
						for(int crline=crossline-margin;crline<=crossline+margin;crline++)
							{
							if(tinline>=windowStart) if(tinline<=windowEnd)
								if(crline>=crossStart) if(crline<=crossEnd)
									{
									int itline=tinline-windowStart;
									int icrline=crline-crossStart;
									float trA[]=accumulatorA[itline][icrline];
									float trB[]=accumulatorB[itline][icrline];
									for(int j=0;j<traceLength;j++)
										{
										trA[j]+=traceRow[j];
										trB[j]+=traceRowB[j];
										}
									}
							}
			}
		}
	catch(Exception ex)
		{
		ErrorLogger.log(ex);
		}
	}
	}
