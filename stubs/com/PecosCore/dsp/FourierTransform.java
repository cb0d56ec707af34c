// Stand-in for the PecosCore library's FourierTransform (a two-dimensional transform of a time-by-trace panel, with a low-pass cutoff in both directions), written from its callers in this program.
package com.PecosCore.dsp;

import com.PecosCore.filter.SpikeFilter;

public class FourierTransform
{
	protected int rows = 1, columns = 1, n1 = 1, n2 = 1;
	protected float[][] re = new float[1][1], im = new float[1][1];

	// rows samples a trace, columns traces (both padded to powers of two).
	public void setSize(int rows, int columns)
	{
		this.rows = rows;
		this.columns = columns;
		n1 = SpikeFilter.powerOfTwo(rows);
		n2 = SpikeFilter.powerOfTwo(columns);
		re = new float[n2][n1];
		im = new float[n2][n1];
	}

	public void setTrace(int column, float[] samples)
	{
		java.util.Arrays.fill(im[column], 0f);
		java.util.Arrays.fill(re[column], 0f);
		System.arraycopy(samples, 0, re[column], 0, Math.min(rows, samples.length));
	}

	public void getTrace(int column, float[] samples) { System.arraycopy(re[column], 0, samples, 0, Math.min(rows, samples.length)); }

	public void forward() { transform(false); }

	public void inverse() { transform(true); }

	protected void transform(boolean inverse)
	{
		for (int c = 0; c < n2; c++) SpikeFilter.fft(re[c], im[c], inverse);
		float[] r = new float[n2], i = new float[n2];
		for (int k = 0; k < n1; k++)
		{
			for (int c = 0; c < n2; c++) { r[c] = re[c][k]; i[c] = im[c][k]; }
			SpikeFilter.fft(r, i, inverse);
			for (int c = 0; c < n2; c++) { re[c][k] = r[c]; im[c][k] = i[c]; }
		}
	}

	// Zeroes the frequencies above the given fractions of the Nyquist, in time and across traces.
	public void applyCutoff(double timeFraction, double traceFraction)
	{
		for (int c = 0; c < n2; c++)
			for (int k = 0; k < n1; k++)
			{
				double ft = Math.min(k, n1 - k) / (n1 / 2.0), fx = Math.min(c, n2 - c) / (n2 / 2.0);
				if (ft > timeFraction || fx > traceFraction) { re[c][k] = 0; im[c][k] = 0; }
			}
	}
}
