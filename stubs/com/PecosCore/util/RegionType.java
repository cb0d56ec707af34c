// Stand-in for the PecosCore library's RegionType (where a polygon limits an operation), written from its callers in this program.
package com.PecosCore.util;

/** In the order of the polygon combo boxes: not used, inside, outside. */
public enum RegionType
{
	NotUsed, Inside, Outside
}
