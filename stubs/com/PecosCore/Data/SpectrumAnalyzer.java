// Stand-in for the PecosCore library's SpectrumAnalyzer (amplitude balancing and noise measures of trace samples), written from its callers in this program.
package com.PecosCore.Data;

public class SpectrumAnalyzer
{
	// Where the output sample sits in its gain window.
	public enum Position { Center, Bottom }

	// Mean magnitude of the samples in the window around (Center) or ending at (Bottom) each sample.
	protected static float[] envelope(float[] x, int window, Position position)
	{
		int n = x.length, w = Math.max(1, window);
		double[] sum = new double[n + 1];
		for (int i = 0; i < n; i++) sum[i + 1] = sum[i] + Math.abs(x[i]);
		float[] env = new float[n];
		for (int i = 0; i < n; i++)
		{
			int a = position == Position.Bottom ? i - w + 1 : i - w / 2;
			int b = a + w;
			a = Math.max(0, a);
			b = Math.min(n, b);
			env[i] = b > a ? (float) ((sum[b] - sum[a]) / (b - a)) : 0f;
		}
		return env;
	}

	protected static float max(float[] x)
	{
		float m = 0;
		for (float v : x) m = Math.max(m, Math.abs(v));
		return m;
	}

	// Divides each sample by the mean magnitude of its window; windows quieter than threshold percent of the loudest are raised to that level.
	public void applyAutomaticGain(float[] x, float threshold, int window, Position position)
	{
		float[] env = envelope(x, window, position);
		float floor = max(env) * threshold / 100f;
		for (int i = 0; i < x.length; i++)
		{
			float e = Math.max(env[i], floor);
			x[i] = e > 0 ? x[i] / e : 0f;
		}
	}

	// Scales the trace to unit root mean square.
	public void applyRmsBalance(float[] x)
	{
		double sum = 0;
		for (float v : x) sum += v * v;
		double rms = x.length == 0 ? 0 : Math.sqrt(sum / x.length);
		if (rms > 0) for (int i = 0; i < x.length; i++) x[i] /= rms;
	}

	// Divides each sample by the peak magnitude of its window, no less than threshold percent of the trace's peak.
	public void applyNonLinearGain(float[] x, double threshold, int window)
	{
		int w = Math.max(1, window);
		float floor = (float) (max(x) * threshold / 100.0);
		float[] peak = new float[x.length];
		for (int i = 0; i < x.length; i++)
			for (int k = Math.max(0, i - w / 2); k < Math.min(x.length, i - w / 2 + w); k++) peak[i] = Math.max(peak[i], Math.abs(x[k]));
		for (int i = 0; i < x.length; i++)
		{
			float p = Math.max(peak[i], floor);
			x[i] = p > 0 ? x[i] / p : 0f;
		}
	}

	// Window scaling: with scale, each sample over its window's mean magnitude (plus bias times the largest),
	// the square root of that for nonlinear; without, the samples become that envelope.
	public void apply(float[] x, float bias, int window, boolean scale, boolean nonlinear)
	{
		float[] env = envelope(x, window, Position.Center);
		float top = max(env), stabilizer = bias * top;
		for (int i = 0; i < x.length; i++)
		{
			float e = env[i] + stabilizer;
			if (!scale) x[i] = env[i];
			else if (e <= 0) x[i] = 0f;
			else x[i] = nonlinear ? x[i] / (float) Math.sqrt(e * top) : x[i] / e;
		}
	}

	// Root mean square of the first window of samples (the noise before the first arrival) over that of the loudest window.
	public float estimateNoise(float[] x, int window)
	{
		int w = Math.max(1, Math.min(window, x.length));
		double loudest = 0, first = 0;
		for (int start = 0; start + w <= x.length; start += w)
		{
			double sum = 0;
			for (int k = start; k < start + w; k++) sum += x[k] * x[k];
			double rms = Math.sqrt(sum / w);
			if (start == 0) first = rms;
			loudest = Math.max(loudest, rms);
		}
		return loudest > 0 ? (float) (first / loudest) : 0f;
	}

	public float measureNoise(float[] x, int window) { return estimateNoise(x, window); }
}
