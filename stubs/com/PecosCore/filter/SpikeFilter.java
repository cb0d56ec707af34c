// Stand-in for the PecosCore library's SpikeFilter (a radix-2 Fourier transform of trace samples, with spike removal,
// phase rotation, envelope and spectral peak measures), written from its callers in this program.
package com.PecosCore.filter;

public class SpikeFilter
{
	protected int length;
	protected float[] real = new float[0];
	protected float[] imag = new float[0];

	// The transform is at least size long (a power of two).
	public SpikeFilter(int size)
	{
		length = powerOfTwo(size);
	}

	public static int powerOfTwo(int n)
	{
		int p = 1;
		while (p < n) p <<= 1;
		return p;
	}

	// In-place radix-2 transform of re + i im (length a power of two); the inverse is scaled by 1/n.
	public static void fft(float[] re, float[] im, boolean inverse)
	{
		int n = re.length;
		for (int i = 1, j = 0; i < n; i++)
		{
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			if (i < j) { float t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t; }
		}
		for (int len = 2; len <= n; len <<= 1)
		{
			double angle = 2 * Math.PI / len * (inverse ? 1 : -1);
			for (int i = 0; i < n; i += len)
				for (int k = 0; k < len / 2; k++)
				{
					double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
					int a = i + k, b = a + len / 2;
					double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
					re[b] = (float) (re[a] - xr); im[b] = (float) (im[a] - xi);
					re[a] = (float) (re[a] + xr); im[a] = (float) (im[a] + xi);
				}
		}
		if (inverse) for (int i = 0; i < n; i++) { re[i] /= n; im[i] /= n; }
	}

	// Transforms the trace (zero padded); the spectrum is then in getReal and getImaginary.
	public void forward(float[] trace)
	{
		length = Math.max(length, powerOfTwo(trace.length));
		real = new float[length];
		imag = new float[length];
		System.arraycopy(trace, 0, real, 0, trace.length);
		fft(real, imag, false);
	}

	// Transforms the (possibly changed) spectrum back into the trace.
	public void inverse(float[] trace)
	{
		float[] re = real.clone(), im = imag.clone();
		fft(re, im, true);
		System.arraycopy(re, 0, trace, 0, Math.min(trace.length, re.length));
	}

	public int getLength() { return length; }

	public float[] getReal() { return real; }

	public float[] getImaginary() { return imag; }

	// Rotates the phase of every frequency by angle (radians).
	public void apply(float angle, float[] trace)
	{
		forward(trace);
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		for (int k = 1; k < length; k++)
		{
			// Positive frequencies turn by +angle, negative ones by -angle, so the trace stays real.
			float sk = k < length / 2 ? s : k > length / 2 ? -s : 0f;
			float ck = k == length / 2 ? 1f : c;
			float r = real[k] * ck - imag[k] * sk, i = real[k] * sk + imag[k] * ck;
			real[k] = r;
			imag[k] = i;
		}
		inverse(trace);
	}

	// The phase worker hands the angle in radians.
	public void rotatePhase(float radians, float[] trace) { apply(radians, trace); }

	// Replaces the samples by their envelope: the magnitude of the analytic signal.
	public void computeEnvelope(float[] trace)
	{
		float[] quadrature = trace.clone();
		apply((float) (Math.PI / 2), quadrature);
		for (int i = 0; i < trace.length; i++) trace[i] = (float) Math.hypot(trace[i], quadrature[i]);
	}

	// Frequencies whose amplitude is more than threshold dB above the median are brought down to the median.
	public void apply(float[] trace, float threshold)
	{
		forward(trace);
		float[] amp = new float[length];
		for (int k = 0; k < length; k++) amp[k] = (float) Math.hypot(real[k], imag[k]);
		float[] sorted = amp.clone();
		java.util.Arrays.sort(sorted);
		float median = sorted[length / 2], limit = median * (float) Math.pow(10, threshold / 20.0);
		for (int k = 0; k < length; k++)
			if (amp[k] > limit && amp[k] > 0) { real[k] *= median / amp[k]; imag[k] *= median / amp[k]; }
		inverse(trace);
	}

	// The largest amplitude of the spectrum over its mean.
	public float measurePeak(float[] trace)
	{
		forward(trace);
		double sum = 0, max = 0;
		for (int k = 1; k < length / 2; k++)
		{
			double a = Math.hypot(real[k], imag[k]);
			sum += a;
			max = Math.max(max, a);
		}
		return sum > 0 ? (float) (max * (length / 2 - 1) / sum) : 0f;
	}
}
