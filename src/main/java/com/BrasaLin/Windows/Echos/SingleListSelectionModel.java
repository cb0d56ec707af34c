/*
 * Single-selection list model whose remove-interval and clear calls do nothing, so a selection
 * stays until replaced.
 */
package com.BrasaLin.Windows.Echos;

import javax.swing.DefaultListSelectionModel;

public class SingleListSelectionModel extends DefaultListSelectionModel
{
	public SingleListSelectionModel()
	{
		super();
		setSelectionMode(SINGLE_SELECTION);
	}

	public void removeSelectionInterval(int startIndex, int endIndex)
	{
	}

	public void clearSelection()
	{
	}
}
