// Stand-in for the PecosCore library's Analyzer (a short-window Fourier analysis of one trace: a spectrum for every sample), written from its callers in this program.
package com.PecosCore.analysis;

public class Analyzer
{
	/** Samples in each analysis window. */
	public static final int WINDOW = 32;

	protected float[] amplitudes = new float[0];
	protected float[][] spectrogram = null;
	protected float timeStep = 1f;
	protected float startTime = 0f;
	protected float maxValue = 0f;

	/** The trace's samples, its sample interval in milliseconds and its start time. */
	public void setData(float[] samples, float sampleInterval, float start)
	{
		amplitudes = samples.clone();
		timeStep = sampleInterval;
		startTime = start;
		spectrogram = null;
	}

	/** The amplitude spectrum of the Hann-tapered window about each sample. */
	public void compute()
	{
		int n = amplitudes.length, harmonics = WINDOW / 2 + 1;
		spectrogram = new float[n][harmonics];
		double[] window = new double[WINDOW];
		for (int i = 0; i < n; i++)
		{
			for (int k = 0; k < WINDOW; k++)
			{
				int s = i - WINDOW / 2 + k;
				double taper = 0.5 - 0.5 * Math.cos(2 * Math.PI * k / (WINDOW - 1));
				window[k] = (s >= 0 && s < n) ? amplitudes[s] * taper : 0.0;
			}
			for (int h = 0; h < harmonics; h++)
			{
				double re = 0, im = 0;
				for (int k = 0; k < WINDOW; k++)
				{
					double angle = 2 * Math.PI * h * k / WINDOW;
					re += window[k] * Math.cos(angle);
					im -= window[k] * Math.sin(angle);
				}
				spectrogram[i][h] = (float) Math.hypot(re, im);
			}
		}
		maxValue = 0f;
		for (float[] row : spectrogram) for (float v : row) maxValue = Math.max(maxValue, v);
	}

	/** Puts the spectrum in decibels when log is set, and holds every value within min and max. */
	public void scaleValues(float max, float min, boolean log)
	{
		if (spectrogram == null) return;
		maxValue = min;
		for (float[] row : spectrogram)
		{
			for (int h = 0; h < row.length; h++)
			{
				float v = log ? (float) (20.0 * Math.log10(Math.max(row[h], 1e-12))) : row[h];
				row[h] = Math.max(min, Math.min(max, v));
				maxValue = Math.max(maxValue, row[h]);
			}
		}
	}

	public boolean hasSpectrum() { return spectrogram != null && spectrogram.length > 0; }

	public float[][] getSpectrogram() { return spectrogram; }

	public float[] getAmplitudes() { return amplitudes; }

	/** Milliseconds between spectra. */
	public float getTimeStep() { return timeStep; }

	/** Hertz between harmonics. */
	public float getFrequencyStep() { return 1000f / (WINDOW * timeStep); }

	public float getMaxValue() { return maxValue; }
}
