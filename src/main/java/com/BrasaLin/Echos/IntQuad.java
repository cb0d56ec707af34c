/*
 * Mutable holder for inline and crossline minimum and maximum bounds, all starting at zero.
 */
package com.BrasaLin.Echos;

public class IntQuad {
	/////////////////////////////////
	public IntQuad( ) {
		inlineMin = 0;
		inlineMax = 0;
		crosslineMin = 0;
		crosslineMax = 0;
	};
		
	public int inlineMin;
	public int inlineMax;
	public int crosslineMin;
	public int crosslineMax;
}
