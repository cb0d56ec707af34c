/*
 * Draws a table cell as a button labelled with the cell's value, in the table's selection or
 * normal colours; one instance is reused for every cell it paints.
 */
package com.BrasaLin.Job;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the "Kill Job" cell as the button that KillJobCellEditor shows while the cell is edited.
 */
public class KillButtonRenderer extends JButton implements TableCellRenderer
{
    public KillButtonRenderer()
    {
        // Opaque so the background set for each cell is actually filled.
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setText((value == null) ? "" : value.toString());
        return this;
    }
}
