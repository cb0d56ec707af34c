/*
 * Gets and sets an integer instance number on a widget.
 */
package com.BrasaLin.Windows.ApplicationFrames;

public interface Numbered
{
	public int getNumber();
	public void setNumber(int value);
}
