// Stand-in for the PecosCore library's BufferFactory (hands out byte buffers for trace and header I/O), written from its callers in this program.
package com.PecosCore.Data;

import java.nio.ByteBuffer;

public class BufferFactory
{
	/**
	 * A zeroed, array-backed, big-endian buffer of the given size. Callers name a slot (0 for data,
	 * 1 for headers) so two buffers can be in use at once; each call gets its own buffer here.
	 */
	public static ByteBuffer allocate(int slot, int size)
	{
		return ByteBuffer.allocate(size);
	}
}
