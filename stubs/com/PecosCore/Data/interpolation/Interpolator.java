// Stand-in for the PecosCore library's Interpolator (linear interpolation in a regularly sampled series such as a trace), written from its callers in this program.
package com.PecosCore.Data.interpolation;

import com.PecosCore.ensemble.Trace;

public class Interpolator
{
	protected float[] values = new float[0];
	protected float startTime = 0, sampleInterval = 1;

	/** Takes a copy of the samples; sample k lies at startTime + k * sampleInterval. */
	public void setData(float[] samples, float startTime, float sampleInterval)
	{
		this.values = samples.clone();
		this.startTime = startTime;
		this.sampleInterval = sampleInterval;
	}

	public void setTrace(Trace trace)
	{
		float[] samples = new float[trace.getSampleCount()];
		trace.getSamples(samples);
		setData(samples, trace.getStartTime(), trace.getSampleInterval());
	}

	public boolean hasData() { return values.length > 0; }

	/** The series at time t, linear between samples; 0 outside the samples. */
	public float valueAt(float t)
	{
		double position = (t - startTime) / sampleInterval;
		if (position < 0 || position > values.length - 1 || values.length == 0) return 0;
		int k = (int) position;
		if (k == values.length - 1) return values[k];
		float f = (float) (position - k);
		return values[k] * (1 - f) + values[k + 1] * f;
	}

	/** Fills out with the series at times firstTime, firstTime + interval, ... */
	public void resample(float[] out, int firstTime, float interval)
	{
		for (int j = 0; j < out.length; j++) out[j] = valueAt(firstTime + j * interval);
	}
}
