// Stand-in for the PecosCore library's FontKey (the hash key of a font cache: a size offset), written from its callers in this program.
package com.PecosCore.data;

public class FontKey
{
	public int sizeOffset;

	public FontKey(int sizeOffset)
	{
		this.sizeOffset = sizeOffset;
	}

	@Override
	public boolean equals(Object o) { return o instanceof FontKey && ((FontKey) o).sizeOffset == sizeOffset; }

	@Override
	public int hashCode() { return sizeOffset; }
}
