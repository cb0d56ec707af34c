// Stand-in for the PecosCore library's Spectrum (the time-frequency amplitudes of a trace from a sliding tapered window), written from its callers in this program.
package com.PecosCore.spectral;

public class Spectrum
{
	protected float[] samples = new float[0];
	protected float startTime = 0;
	protected float sampleInterval = 1;
	protected float frequencyStep = 0;
	protected float[][] matrix = new float[0][];
	protected SlidingFourierTransform transform = new SlidingFourierTransform();

	public void load(float[] samples, float startTime, float sampleInterval)
	{
		this.samples = samples.clone();
		this.startTime = startTime;
		this.sampleInterval = sampleInterval;
	}

	public void prepare() { transform.setTrace(samples); }

	// For each sample, the amplitude spectrum of the window (ms) centred on it.
	public void computeTimeFrequency(float window, float taper, boolean applyTaper)
	{
		transform.setWindow(Math.max(1, Math.round(window / sampleInterval)), Math.round(taper / sampleInterval), applyTaper);
		transform.setTrace(samples);
		frequencyStep = 1000f / (sampleInterval * transform.getTransformBuffer().length);
		matrix = new float[samples.length][];
		for (int s = 0; s < samples.length; s++)
		{
			transform.computeAt(s, false);
			matrix[s] = transform.getAmplitudes().clone();
		}
	}

	public float[][] getTimeFrequencyMatrix() { return matrix; }

	// Hz between frequency bins.
	public float getFrequencyStep() { return frequencyStep; }
}
