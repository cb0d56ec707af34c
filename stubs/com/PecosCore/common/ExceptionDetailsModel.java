// Stand-in for the PecosCore library's ExceptionDetailsModel (the stack trace of one logged exception as a table), written from its callers in this program.
package com.PecosCore.common;

import javax.swing.table.AbstractTableModel;

public class ExceptionDetailsModel extends AbstractTableModel
{
	protected static final String[] COLUMNS = { "Class", "Method", "Line", "File" };
	protected StackTraceElement[] trace;

	public ExceptionDetailsModel(Throwable exception)
	{
		trace = exception.getStackTrace();
	}

	public int getRowCount() { return trace.length; }

	public int getColumnCount() { return COLUMNS.length; }

	public String getColumnName(int column) { return COLUMNS[column]; }

	public Object getValueAt(int row, int column)
	{
		StackTraceElement element = trace[row];
		switch (column)
		{
			case 0: return element.getClassName();
			case 1: return element.getMethodName();
			case 2: return element.getLineNumber();
			default: return element.getFileName();
		}
	}
}
