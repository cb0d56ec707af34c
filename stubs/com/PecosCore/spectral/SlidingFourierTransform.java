// Stand-in for the PecosCore library's SlidingFourierTransform (amplitude spectra of a tapered window slid along a trace
// resampled finer by a padding factor), written from its callers in this program.
package com.PecosCore.spectral;

import com.PecosCore.filter.SpikeFilter;

public class SlidingFourierTransform
{
	protected int paddingFactor = 1;
	protected int window = 16;
	protected int taper = 0;
	protected boolean applyTaper = false;
	protected float[] padded = new float[0];
	protected float[] buffer = new float[SpikeFilter.powerOfTwo(16)];
	protected float[] amplitudes = new float[buffer.length / 2];

	public void setPaddingFactor(int value)
	{
		paddingFactor = Math.max(1, value);
		resize();
	}

	// Window and taper lengths in samples of the trace.
	public void setWindow(int windowSamples, int taperSamples, boolean applyTaper)
	{
		window = Math.max(1, windowSamples);
		taper = Math.max(0, taperSamples);
		this.applyTaper = applyTaper;
		resize();
	}

	protected void resize()
	{
		buffer = new float[SpikeFilter.powerOfTwo(window * paddingFactor)];
		amplitudes = new float[buffer.length / 2];
	}

	// The trace, linearly interpolated to paddingFactor samples a sample.
	public void setTrace(float[] trace)
	{
		padded = new float[trace.length * paddingFactor];
		for (int i = 0; i < padded.length; i++)
		{
			int k = i / paddingFactor;
			float f = (i % paddingFactor) / (float) paddingFactor;
			padded[i] = k + 1 < trace.length ? trace[k] * (1 - f) + trace[k + 1] * f : trace[k];
		}
	}

	public float[] getTransformBuffer() { return buffer; }

	public float[] getAmplitudes() { return amplitudes; }

	// Amplitude spectrum of the window centred on padded sample position (normalised to the window's
	// root mean square when asked); returns the window's energy.
	public double computeAt(int position, boolean normalize)
	{
		int w = window * paddingFactor, t = applyTaper ? taper * paddingFactor : 0;
		float[] re = new float[buffer.length], im = new float[buffer.length];
		double energy = 0;
		for (int j = 0; j < w; j++)
		{
			int i = position - w / 2 + j;
			if (i < 0 || i >= padded.length) continue;
			float weight = 1f;
			if (t > 0 && j < t) weight = 0.5f - 0.5f * (float) Math.cos(Math.PI * j / t);
			if (t > 0 && j >= w - t) weight = 0.5f - 0.5f * (float) Math.cos(Math.PI * (w - 1 - j) / t);
			re[j] = padded[i] * weight;
			energy += re[j] * re[j];
		}
		System.arraycopy(re, 0, buffer, 0, buffer.length);
		SpikeFilter.fft(re, im, false);
		double scale = normalize && energy > 0 ? Math.sqrt(energy / w) : 1;
		for (int k = 0; k < amplitudes.length; k++) amplitudes[k] = (float) (Math.hypot(re[k], im[k]) / scale);
		return energy;
	}
}
