/*
 * Paints a table cell as a button labelled with the cell value, coloured with the table's
 * selection colours or its normal ones.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the load-data cell as the button that LayerCellEditor shows while the cell is edited.
 */
public class ButtonRenderer extends JButton implements TableCellRenderer
{
	public ButtonRenderer()
	{
		// Opaque so that the background set for each cell is actually painted.
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (isSelected) {
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		} else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
		setText((value == null) ? "" : value.toString());
		// The same button is returned for every cell and reconfigured on each call.
		return this;
	}
}
