// Stand-in for the PecosCore library's ChangeLog (the list of changes the System window shows), written from its callers in this program.
package com.PecosCore.Services;

import javax.swing.DefaultListModel;

public class ChangeLog
{
	protected static final ChangeLog instance = new ChangeLog();
	protected final DefaultListModel<String> model = new DefaultListModel<String>();

	public static ChangeLog getInstance() { return instance; }

	public DefaultListModel<String> getModel() { return model; }

	/** Records that the column of the table's row with the id was set to the value. */
	public void add(String table, String column, int id, double value)
	{
		model.addElement(table + " " + id + ": " + column + " = " + value);
	}
}
