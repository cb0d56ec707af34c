package com.BrasaLin.Windows.Shared;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import java.util.ArrayList;

import javax.swing.JLabel;

/**
 * Panel that allows the user to select from a list of columns in various tables.
 * The table, such as shot, receiver, or trace, is decided by a combo box with
 * the column selection being controlled by a second combo listing columns in
 * the table chosen in the first combo box.
 *
 */
public class TableColumnSelectorWidget extends GridLayoutWidget implements ActionBroadcaster.ChangeListener2,Broadcaster.BroadcastListener
{
	protected ActionBroadcaster broadcaster = new ActionBroadcaster();
	/**
	 * Class to receive progress updates from this class when the user
	 * selects a new value from one of the combo boxes
	 */
	public ActionBroadcaster getBroadcaster()
	{
		return broadcaster;
	}

	// The paramfile in which we keep our values
	protected ParamFile paramFile = null;
	// Combo that lists the aivailable tables
	protected ComboStringListWrapper tableCombo = new ComboStringListWrapper();
	// Combo that lists the available columns in the selected table
	protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();

	// Key values for the table and column in the paramfile used to store our table and column choices
	protected String columnKey,tableKey;
	/**
	 * Row counter for addRow. After the constructor it is 2, the next free grid row.
	 */
	public int nextIndex = 0;

	/**
	 * Create the panel
	 * @param border Text for the panel border
	 * @param gap Spacing passed to the grid layout
	 * @param list Reference to a parameter list in which we store the user selections
	 * @param listener Class to get notified of user selections
	 * @param tableKey Key in the parameter list for the selected table
	 * @param columnKey Key in the parameter list for the selected column
	 * @param defaultTable Name of the table we want used if one has not been previously selected
	 * @param defaultColumn Name of the column we want used if there is not a previous selection
	 */
	public TableColumnSelectorWidget(String border, int gap,
			ParamFile list, ActionBroadcaster.ChangeListener2 listener, String tableKey,String columnKey,
			String defaultTable,String defaultColumn)
	{
		super(gap,border);
		
		try
		{
			// Save our parameters
			if (listener != null) this.broadcaster.addListener(listener);
			this.paramFile = list;

			// Set the initial selections
			this.tableCombo.selectItem(defaultTable);
			this.columnCombo.selectItem(defaultColumn);
			
			addRow(nextIndex++, new JLabel("Table:"),this.tableCombo);
			addRow(nextIndex++, new JLabel("Column:"),this.columnCombo);

			// Receive notification of table data changes
			Broadcaster.getInstance().addListener(this);
			
			// Get notified when the combo items change
			this.tableCombo.getBroadcaster().addListener(this);
			this.columnCombo.getBroadcaster().addListener(this);
			
			// The keys must be set before reloadColumns runs, because it writes the current table
			// and column back under them.
			this.tableKey = tableKey;
			this.columnKey = columnKey;

			// Reload table and column
			if (this.paramFile != null)
			{
				// Saved choices are read with the defaults as fallback values.
				String t = this.paramFile.getString(this.tableKey, defaultTable);
				String c = this.paramFile.getString(this.columnKey, defaultColumn);
				this.tableCombo.selectItem(t);
				this.columnCombo.selectItem(c);
				reloadColumns();
			}
			this.reloadColumns();
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Notification of when the user changes the selection in one of the combos
	 * @param source The combo that sent the change
	 * @param value Value sent with the change, passed on to our listeners
	 */
	public void onChange(Object source, Object value)
	{
		// Trap errors
		try
		{
			// Access to project values
			RefractionProject proj = RefractionProject.getInstance();
			
			// Did the user select a new table?
			if (source == this.tableCombo)
			{
				// Remember which table we're in
				String t = this.tableCombo.getSelectedString();
				
				// Get the list of columns associated with the table
				ArrayList<String> columns = null;
				// Names are matched ignoring case. Any other table name leaves columns null, and
				// that null is passed on to setList.
				if (t.equalsIgnoreCase("Shot"))
					columns = proj.getShotTable().getColumnNames();
				if (t.equalsIgnoreCase("Receiver"))
					columns = proj.getReceiverTable().getColumnNames();
				if (t.equalsIgnoreCase("Trace"))
					columns = proj.getPickStore().getTable().getColumnNames();
				
				// Update the combo with the new list of columns in this table
				this.columnCombo.setItems(columns);
				// Read after setList, so the stored column matches the selection in the new list.
				String col = this.columnCombo.getSelectedString();
				if (this.paramFile != null)
				{
					// Both keys are written on a table change, since the column choice depends on
					// which table is selected.
					this.paramFile.setString(this.tableKey, t);
					this.paramFile.setString(this.columnKey, col);
				}
			}
						
			// Did the user select a field in one of the columns?
			if (source == this.columnCombo)
			{
				// Remember the colum
				String col = this.columnCombo.getSelectedString();
				if (this.paramFile != null)
					this.paramFile.setString(this.columnKey, col);
			}

			// Notify any listeners
			this.broadcaster.notifyListeners(this,value);
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Handle broadcast notification from other parts of the application.
	 * This code checks for notification of a change to the columns and reloads them
	 * @param event The broadcast code describing the event
	 * @param caller The instance of the calling class in case it's a type we can read.
	 * This can be null
	 * @param param Optional data sent with the message. This can be null
	 */
	public void onBroadcast(Broadcaster.BroadcastEvent event, Object caller, Object param)
	{
		// Trap errors
		try
		{
			// Did the active project or its columns get updated?
			if (event == Broadcaster.BroadcastEvent.ColumnsModified ||
					event == Broadcaster.BroadcastEvent.ProjectVersionChanged)
			{
				// Both events rebuild both lists from the current project and rewrite the stored
				// keys.
				reloadColumns();				
			}
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Call this to force the columns to be reloaded.
	 */
	protected void reloadColumns()
	{
		// Trap errors
		try
		{
			// Access to the refraction project
			RefractionProject proj = RefractionProject.getInstance();

			// Create the list of available tables
			ArrayList<String> tables = new ArrayList<String>();
			// This fixed list must match the equalsIgnoreCase checks below and in onChange.
			tables.add("Shot");
			tables.add("Receiver");
			tables.add("Trace");
			
			// Connect the table combo to the table list
			this.tableCombo.setItems(tables);
			
			// Remember which table we coming from
			String t = this.tableCombo.getSelectedString();
			ArrayList<String> columns = null;
			// Same table-to-columns mapping as in onChange; change both together.
			if (t.equalsIgnoreCase("Shot"))
				columns = proj.getShotTable().getColumnNames();
			if (t.equalsIgnoreCase("Receiver"))
				columns = proj.getReceiverTable().getColumnNames();
			if (t.equalsIgnoreCase("Trace"))
				columns = proj.getPickStore().getTable().getColumnNames();

			// Connect column combo element to the column list
			this.columnCombo.setItems(columns);
			// Written on every reload, so the paramFile holds what the combos show after each
			// rebuild.
			if (this.paramFile != null)
			{
				this.paramFile.setString(this.tableKey, t);
				this.paramFile.setString(this.columnKey, this.columnCombo.getSelectedString());
			}
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
}
