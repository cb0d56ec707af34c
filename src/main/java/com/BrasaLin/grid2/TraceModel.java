/*
 * Models flat layers and precomputes, per layer, two-way traveltime against source-receiver offset
 * by casting rays over a fan of angles and refracting each up through the overlying layers with
 * Snell's law. Layers are set up first, computeRays fills each Layer's tables and sets ready, and
 * valueAt then reads times by offset. addWavelet writes synthetic noisy traces with one Ricker
 * reflector into a DataSet.
 */
package com.BrasaLin.grid2;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;

import java.util.ArrayList;

public class TraceModel
{
	// Set the depth and velocity for the specified layer i ...
	public void setLayer( int layer, double depth, double velocity )
    {
      try
      {
        // Unlike addLayer, the velocity is stored as given, with no minimum against other layers.
        layers.get( layer ).velocity = velocity;
        layers.get( layer ).depth = depth;
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
    }

	// Add a new layer ...
    public void addLayer( double depth, double velocity )
    {
    	try
    	{
    		stale = true;
    		ready = false;
    		// Lifts velocity to at least 10 above every existing layer, so layers added here have
    		// strictly rising velocity; e.g. layers at 1500 and 2000 with 1800 requested give
    		// 2010.
    		for( Layer layer : layers )
    			velocity = Math.max( velocity, layer.velocity + 10 );
    		Layer layer = new Layer();
    		layer.depth = depth;
    		layer.velocity = velocity;
    		layers.add( layer );
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    }

  // Precompute the rays for the trace model ...
  public void computeRays()
  {
    try
    {
      ready = false;
      if( layers.size() < 1 )
        return;
      double maxAngle = Math.PI / 3.0;

      for( int i=0; i<layers.size(); i++ )
      {
        Layer layer = layers.get( i );
        // Angles run evenly from 0 to 60 degrees inclusive in steps of (pi/3)/199.
        double delta = maxAngle / (angleSamples-1);

        for( int j=0; j<angleSamples; j++ )
        {
          layer.yValues[j] = -9999;
          layer.angles[j] = delta*j;
          // The layer's depth serves as its thickness; time and offset count the path down and
          // back.
          layer.ranges[j] = layer.depth / Math.cos( layer.angles[j] );
          double time = 2000.0*layer.ranges[j]/layer.velocity;      // Two way traveltime in milliseconds ...
          double offset = 2f*layer.depth*Math.tan( layer.angles[j] );
          boolean found = true;
          // For each layer above, Snell's law gives that layer's sine as sin(angle)*v_k/v_i; at 1
          // or more the ray cannot pass, so this angle keeps -9999 and is left out of lastIndex.
          for( int k=i-1; k>=0 && found; k-- )
          {
            Layer parent = layers.get( k );
            double incidence = Math.sin( layer.angles[j] );
            double quantity = (incidence * parent.velocity) / layer.velocity;
            found = quantity < 1f;
            if( found )
            {
              double angle = Math.asin( quantity );
              double range = parent.depth / Math.cos( angle );
              double addition = 2000.0 * range / parent.velocity;
              double ofs = 2f*parent.depth * Math.tan( angle );
              time += addition;
              offset += ofs;
            }
          }
          if( found )
          {
            // Since the sine grows with angle, for positive velocities the passing angles form a
            // prefix, so lastIndex bounds the valid samples.
            layer.lastIndex = j;
            layer.yValues[j] = time;
            layer.xValues[j] = offset;
          }
        }
      }
      ready = true;
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  public class Layer
  {
    public double velocity = 1000;
    public double depth = 1000;
    public int lastIndex = 0;
    public double angles[] = new double[ angleSamples ];
    public double ranges[] = new double[ angleSamples ];
    public double xValues[] = new double[ angleSamples ];
    public double yValues[] = new double[ angleSamples ];

    /**
     * Linear interpolation over samples 0..lastIndex with half-open intervals: x below the first
     * offset or at or past the last gives -9999, as does any call before computeRays. E.g. offsets
     * 0 and 20 with times 1000 and 1002 give 1000.5 at x=5.
     */
    public double interpolate( double x )
    {
      try
      {
        for( int i=0; i<lastIndex; i++ )
          if( ( x >= xValues[i] ) && (x < xValues[i + 1] ) )
          {
            double ratio = (x-xValues[i]) / (xValues[i+1] - xValues[i]);
            return ( ratio*(yValues[i+1]-yValues[i]) + yValues[i] );
          }
        return -9999;
      }
      catch( Exception e )
      {
        e.printStackTrace();
        return -9999;
      }
    }
  }

	public ArrayList<Layer> layers = new ArrayList<Layer>();
  protected boolean stale = true;
  protected boolean ready = false;
  protected static int angleSamples = 200;

  public boolean isReady()
  {
    return ready;
  }

	protected static TraceModel instance = null;
	public static TraceModel getInstance()
	{
		try
		{
			if( instance == null )
				instance = new TraceModel();
			return instance;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}
	public int layerCount()
	{
	  return layers.size();
	}
	public double valueAt( int layer, double offset )
	{
	  return layers.get( layer ).interpolate( offset );
	}

	public void reset()
	{
		stale = true;
		ready = false;
		layers.clear();
	}

	/**
	 * Counts below 1 are ignored; padding uses default layers (depth and velocity 1000), bypassing
	 * addLayer's velocity rule.
	 */
	public void setLayerCount( int numberOfLayers )
	{
		try
		{
			if( numberOfLayers < 1 )
				return;
			while( layers.size() > numberOfLayers )
				layers.remove( layers.size() - 1 );
			while( layers.size() < numberOfLayers )
				layers.add( new Layer() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	// Handy dandy function to add a noisy wavelet to every trace of a dataset ...
	public void addWavelet( DataSet dts, int traceIndex,
			 				double startOffset, float sampleTime, float sampleInterval,
			 				int sampleCount )
 	{
 		try
 		{
 			double centralFrequency = 30f;
 			// Ricker wavelet factor for times in milliseconds ...
 			double scaleFactor = 9.869604401089357e-06 * centralFrequency * centralFrequency;
 			float [] samples = new float[sampleCount];

 			// Find the current offset trace header ...
 			if( !dts.getHeaderLayout().contains( "Trace", "Offset" ) )
 				return;
 			int offsetField = dts.getHeaderLayout().indexOf( "Trace", "Offset" );

 			for( int i=0; i<dts.getTraceCount(); i++ )
 			{
 				Trace trace = dts.getTrace( i );
 				trace.getHeader().getDouble( offsetField );

 				for( int j=0; j<samples.length; j++ )
 				{
 					samples[j] = 0.25f * (float)( 0.5 - Math.random() );
 				}

 				// Add a simple reflector ...
 				double reflectorTime = 1000f;
 				// Up to 25 ms jitter either way, while the header keeps the unjittered sampleTime,
 				// so the reflector shifts per trace; e.g. +10 ms at 4 ms sampling puts the peak
 				// near 990 ms.
 				float startTime = sampleTime + 50*(float)(0.5 - Math.random() );

 				for( int j=0; j<samples.length; j++ )
 				{
 					double time = startTime + j*sampleInterval;
 					double delta = Math.abs( reflectorTime - time );
 					delta *= delta;
 					// Ricker wavelet, equal to 1 at the reflector time.
 					float value = (float)( (1f - 2f*scaleFactor*delta) * Math.exp( -1f*delta*scaleFactor ) );
 					samples[j] += 1.0f*value;
 				}

 				trace.getData().setSamples( samples, sampleCount );
 				trace.getData().setStartTime( sampleTime );
 				trace.getData().setSampleInterval( sampleInterval );
 			}
 		}
 		catch( Exception e )
 		{
 			com.PecosCore.util.ErrorLogger.log( e );
 		}
 	}
}
