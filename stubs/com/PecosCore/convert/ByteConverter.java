// Stand-in for the PecosCore library's ByteConverter (reads big-endian IBM floating-point samples), written from its callers in this program.
package com.PecosCore.convert;

public class ByteConverter
{
	/** Fills values with the IBM floats held four bytes each, big-endian, in bytes. */
	public static void toFloats(byte[] bytes, float[] values)
	{
		for (int i = 0; i < values.length && 4 * i + 3 < bytes.length; i++)
		{
			int b0 = bytes[4 * i] & 255;
			long fraction = ((bytes[4 * i + 1] & 255L) << 16) | ((bytes[4 * i + 2] & 255L) << 8) | (bytes[4 * i + 3] & 255L);
			double value = fraction / (double) (1 << 24) * Math.pow(16.0, (b0 & 127) - 64);
			values[i] = (float) ((b0 & 128) != 0 ? -value : value);
		}
	}
}
