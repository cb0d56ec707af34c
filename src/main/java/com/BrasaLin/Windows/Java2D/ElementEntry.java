/*
 * Pairs a layer with an element index within it.
 */
package com.BrasaLin.Windows.Java2D;

public class ElementEntry
{
	public Layer layer;
	public int index;
}
