// Stand-in for the PecosCore library's TraceResampler (resamples a trace to another start time and interval by linear interpolation), written from its callers in this program.
package com.PecosCore.Data.processing;

public class TraceResampler
{
	protected float[] input = new float[0];
	protected float start = 0;
	protected float interval = 1;

	public void setInput(float[] samples, float startTime, float sampleInterval)
	{
		input = samples;
		start = startTime;
		interval = sampleInterval;
	}

	// Fills output with the trace at startTime + i * sampleInterval; times outside the trace give zero.
	public void getOutput(float[] output, float startTime, float sampleInterval)
	{
		for (int i = 0; i < output.length; i++)
		{
			double x = (startTime + i * sampleInterval - start) / interval;
			int k = (int) Math.floor(x);
			double f = x - k;
			if (k < 0 || k >= input.length || (k == input.length - 1 && f > 0)) output[i] = 0f;
			else output[i] = (float) (k + 1 < input.length ? input[k] * (1 - f) + input[k + 1] * f : input[k]);
		}
	}
}
