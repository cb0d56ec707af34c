// Stand-in for the PecosCore library's TraceData (the samples of one trace with their start time and interval), written from its callers in this program.
package com.PecosCore.Data;

public class TraceData
{
	protected float[] samples = new float[0];
	protected int sampleCount = 0;
	protected float sampleInterval = 1.0f;
	protected float startTime = 0.0f;

	public int getSampleCount() { return sampleCount; }

	public float getSampleInterval() { return sampleInterval; }

	public void setSampleInterval(float value) { sampleInterval = value; }

	public float getStartTime() { return startTime; }

	public void setStartTime(float value) { startTime = value; }

	// The live array: changes to it change the trace.
	public float[] getSamples() { return samples; }

	// Copies the samples into buffer (grown when too small) and returns it.
	public float[] getSamples(float[] buffer)
	{
		if (buffer == null || buffer.length < sampleCount) buffer = new float[sampleCount];
		System.arraycopy(samples, 0, buffer, 0, sampleCount);
		return buffer;
	}

	public float[] copySamples(float[] buffer) { return getSamples(buffer); }

	public void setSamples(float[] values, int count)
	{
		if (samples.length < count) samples = new float[count];
		System.arraycopy(values, 0, samples, 0, count);
		sampleCount = count;
	}

	// Moves the samples later in time by shift (in the units of the interval), filling with zero.
	public void setTimeShift(float shift)
	{
		int n = Math.round(shift / sampleInterval);
		if (n == 0) return;
		float[] out = new float[samples.length];
		for (int i = 0; i < sampleCount; i++)
		{
			int j = i - n;
			if (j >= 0 && j < sampleCount) out[i] = samples[j];
		}
		samples = out;
	}

	public void compress(short[] out)
	{
		float max = 0;
		for (int i = 0; i < sampleCount; i++) max = Math.max(max, Math.abs(samples[i]));
		float scale = max > 0 ? 32767f / max : 0f;
		for (int i = 0; i < sampleCount && i < out.length; i++) out[i] = (short) Math.round(samples[i] * scale);
	}
}
