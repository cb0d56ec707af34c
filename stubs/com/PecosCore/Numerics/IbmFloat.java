// Stand-in for the PecosCore library's IbmFloat (IBM System/360 single-precision words in byte arrays), written from its callers in this program.
package com.PecosCore.Numerics;

import com.PecosCore.io.segy.SegyFile;

public class IbmFloat
{
	// The big-endian IBM float at the byte offset.
	public static float toFloat(byte[] bytes, int offset)
	{
		int bits = (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
		return SegyFile.ibmToFloat(bits);
	}
}
