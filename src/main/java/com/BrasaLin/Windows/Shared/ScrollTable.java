package com.BrasaLin.Windows.Shared;

import com.PecosCore.util.ErrorLogger;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table that wraps itself in a scroller.
 *
 */
public class ScrollTable extends JScrollPane
{
	protected JTable table = new JTable();
	/**
	 * Get reference to the table
	 * @return Reference to the table
	 */
	public JTable getTable()
	{
		return table;
	}
	
	/**
	 * Create
	 */
	public ScrollTable()
	{
		try
		{
			table.setGridColor(Color.LIGHT_GRAY);
			table.setShowGrid(true);
			// With auto resize off, columns keep their own widths, and the horizontal scrollbar
			// takes over when they exceed the view.
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			setViewportView(table);
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Call this to set the width of one of the columns
	 * @param index The index of the column to modify
	 * @param width The new width of the column
	 */
	public void setColumnWidth(int index,int width)
	{
		try
		{
			TableColumnModel tc = table.getColumnModel();
			// Out of range indexes are ignored.
			if (index < 0 || index >= tc.getColumnCount()) return;
			TableColumn c = tc.getColumn(index);
			c.setPreferredWidth(width);
			// Setting the minimum as well stops the column from being shrunk below this width.
			c.setMinWidth(width);
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
}
