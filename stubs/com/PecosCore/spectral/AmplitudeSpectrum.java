// Stand-in for the PecosCore library's AmplitudeSpectrum (the amplitude spectrum of a trace, whole or in a tapered window), written from its callers in this program.
package com.PecosCore.spectral;

import com.PecosCore.filter.SpikeFilter;

public class AmplitudeSpectrum
{
	protected float[] trace = new float[0];
	protected float startTime = 0;
	protected float sampleInterval = 1;
	protected float[] amplitudes = new float[0];

	public void setTrace(float[] samples, float startTime, float sampleInterval)
	{
		this.trace = samples.clone();
		this.startTime = startTime;
		this.sampleInterval = sampleInterval;
	}

	public void compute() { amplitudes = spectrum(trace); }

	// The spectrum of the first window (ms), cosine tapered over taper ms at both ends when asked.
	public void applyWindow(float window, float taper, boolean applyTaper)
	{
		int w = Math.min(trace.length, Math.max(1, Math.round(window / sampleInterval)));
		int t = applyTaper ? Math.round(taper / sampleInterval) : 0;
		float[] x = new float[w];
		for (int j = 0; j < w; j++)
		{
			float weight = 1f;
			if (t > 0 && j < t) weight = 0.5f - 0.5f * (float) Math.cos(Math.PI * j / t);
			if (t > 0 && j >= w - t) weight = 0.5f - 0.5f * (float) Math.cos(Math.PI * (w - 1 - j) / t);
			x[j] = trace[j] * weight;
		}
		amplitudes = spectrum(x);
	}

	protected static float[] spectrum(float[] x)
	{
		int n = SpikeFilter.powerOfTwo(Math.max(1, x.length));
		float[] re = new float[n], im = new float[n];
		System.arraycopy(x, 0, re, 0, x.length);
		SpikeFilter.fft(re, im, false);
		float[] a = new float[Math.max(1, n / 2)];
		for (int k = 0; k < a.length; k++) a[k] = (float) Math.hypot(re[k], im[k]);
		return a;
	}
}
