// Stand-in for the PecosCore library's SampleEncoder (writes samples as big-endian IBM floats, SEG-Y format code 1), written from its callers in this program.
package com.PecosCore.util;

public class SampleEncoder
{
	/** Writes the first count samples into bytes, four bytes each. */
	public static void encode(byte[] bytes, float[] samples, int count)
	{
		for (int i = 0; i < count; i++)
		{
			double v = samples[i];
			int sign = v < 0 ? 128 : 0, exponent = 64;
			v = Math.abs(v);
			long fraction = 0;
			if (v > 0 && !Double.isNaN(v))
			{
				while (v >= 1.0 && exponent < 127) { v /= 16.0; exponent++; }
				while (v < 1.0 / 16.0 && exponent > 0) { v *= 16.0; exponent--; }
				fraction = Math.min((long) (v * (1 << 24) + 0.5), 0xFFFFFFL);
			}
			else exponent = 0;
			bytes[4 * i] = (byte) (sign | exponent);
			bytes[4 * i + 1] = (byte) (fraction >> 16);
			bytes[4 * i + 2] = (byte) (fraction >> 8);
			bytes[4 * i + 3] = (byte) fraction;
		}
	}
}
