package com.BrasaLin.Windows.Refraction.Uphole;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Data.Table_CustomModel;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.curve.ItemInfo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.table.DefaultTableModel;

/**
 * Wizard page that maps imported column names onto ten numbered slots. On leaving, each picked
 * column is renamed to Time, Depth or Velocity plus its slot number, and later pages see the new
 * names through the shared importOptions list.
 */
public class Page_ImportUphole_Columns extends LinearLayoutWidget
	implements ActionBroadcaster.ChangeListener2, WizardPage, ActionListener
{
	public Page_ImportUphole_Columns(ItemInfo importOptions)
	{
		super(Orientation.Vertical,3,null);

		try
		{
			this.importOptions=importOptions;
			addComponent(this.velocityCheckBox,0);
			velocityCheckBox.setSelected(false);
			// The listener keeps the Velocity column's editability in step with this check box.
			velocityCheckBox.addActionListener(this);
			table.getTable().setGridColor(Color.black);
			table.getTable().setShowGrid(true);
			addComponent(table,10);
			table.getTable().setModel(new DefaultTableModel());

			mappingTable.setName("Mapping");
			this.indexColumn=mappingTable.addColumn("Index",DataType.Int);
			this.timeColumn=mappingTable.addColumn("Time", DataType.Text);
			this.depthColumn=mappingTable.addColumn("Depth",DataType.Text);
			this.velocityColumn=mappingTable.addColumn("Velocity",DataType.Text);

			ArrayList<String> options=new ArrayList<String>();
			// The single space stands for "no column"; renameColumns skips exactly this string, so
			// both must change together.
			options.add(" "); // null option
			for(String str : this.importOptions.columnNames)
			{
				// Columns already renamed by the coordinates page are kept out of the choices so
				// they cannot be mapped a second time.
				if(!str.equalsIgnoreCase("Easting") &&
					!str.equalsIgnoreCase("Northing") &&
					!str.equalsIgnoreCase("Elevation"))
					options.add(str);
			}

			// Ten slots, numbered 0 to 9. The slot number stored in the Index column becomes the
			// suffix of the new name, e.g. slot 3 gives "Time3".
			for(int i=0;i<10;i++)
			{
				int row=mappingTable.addRow();
				mappingTable.setValue(row,this.indexColumn,row);
			}

			this.tableModel=new Table_CustomModel(mappingTable);
			this.table.getTable().setModel(this.tableModel);

			// One editor and one renderer serve all three mapping columns, so they all offer the
			// same choice list.
			Table_CustomModel.ComboCellEditor editor=this.tableModel.createComboEditor(options);
			Table_CustomModel.ComboCellRenderer renderer=this.tableModel.createComboRenderer();
			this.table.getTable().getColumnModel().getColumn(this.timeColumn).setCellEditor(editor);
			this.table.getTable().getColumnModel().getColumn(this.timeColumn).setCellRenderer(renderer);
			this.table.getTable().getColumnModel().getColumn(this.depthColumn).setCellEditor(editor);
			this.table.getTable().getColumnModel().getColumn(this.depthColumn).setCellRenderer(renderer);
			this.table.getTable().getColumnModel().getColumn(this.velocityColumn).setCellEditor(editor);
			this.table.getTable().getColumnModel().getColumn(this.velocityColumn).setCellRenderer(renderer);
			this.tableModel.setColumnEditable(this.indexColumn,false);
			this.tableModel.setColumnEditable(this.timeColumn,true);
			this.tableModel.setColumnEditable(this.depthColumn,true);
			this.tableModel.setColumnEditable(this.velocityColumn,this.velocityCheckBox.isSelected()); // default is no velocity column
			this.table.setColumnWidth(this.indexColumn,200);
			this.table.setColumnWidth(this.timeColumn,200);
			this.table.setColumnWidth(this.depthColumn,200);
			this.table.setColumnWidth(this.velocityColumn,200);
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * This method scans through the list of imported columns to find one that
	 * contains the word "time" and whose digits match the index.
	 * For example, if index=2, then "time2" matches
	 * @param index
	 * @return column name, or null if no match is found
	 */
	protected String findTimeColumn(int index)
	{
		try
		{
			String time="time";
			for(String str : this.importOptions.columnNames)
			{
				String s2=str.toLowerCase();
				// This is a substring test, so "uptime4" also counts as a time column.
				if(s2.contains(time.toLowerCase()))
				{
					// All digits in the name are joined, so "time1a2" yields "12" and matches
					// index 12 only. A name with no digits never matches, and the first match in
					// list order wins.
					String s3=s2.replaceAll("[^\\d]", ""); // strips out non-numeric chars
					if(Integer.toString(index).equalsIgnoreCase(s3))
						return str;
				}
			}
			return null;
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
			return null;
		}
	}

	/**
	 * This method scans through the list of imported columns to find one that
	 * contains the word "depth" and whose digits match the index.
	 * For example, if index=2, then "depth2" matches
	 * @param index
	 * @return column name, or null if no match is found
	 */
	protected String findDepthColumn(int index)
	{
		try
		{
			String str0="depth";
			for(String str : this.importOptions.columnNames)
			{
				String s2=str.toLowerCase();
				// Any name containing "depth" qualifies, wherever it appears.
				if(s2.contains(str0.toLowerCase()))
				{
					String s3=s2.replaceAll("[^\\d]", ""); // strips out non-numeric chars
					if(Integer.toString(index).equalsIgnoreCase(s3))
						return str;
				}
			}
			return null;
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
			return null;
		}
	}

	/**
	 * This method scans through the list of imported columns to find one that
	 * contains the word "vel" and whose digits match the index.
	 * For example, if index=2, then "vel2" matches
	 * @param index
	 * @return column name, or null if no match is found
	 */
	protected String findVelocityColumn(int index)
	{
		try
		{
			String velocity="vel";
			for(String str : this.importOptions.columnNames)
			{
				String s2=str.toLowerCase();
				// Any name containing "vel" qualifies, so "Velocity2" and "level2" both match
				// index 2.
				if(s2.contains(velocity.toLowerCase()))
				{
					String s3=s2.replaceAll("[^\\d]", ""); // strips out non-numeric chars
					if(Integer.toString(index).equalsIgnoreCase(s3))
						return str;
				}
			}
			return null;
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
			return null;
		}
	}

	// renames every imported column picked in the mapping table to its standard name, e.g. "Time0"
	protected void renameColumns()
	{
		try
		{
			// Rows are the ten slots and columns are the roles, so each cell names the imported
			// column assigned to one role in one slot.
			DataTable dataSource=this.tableModel.getDataSource();
			for(int row=0;row<dataSource.getRowCount();row++)
			{
				for(int col=0;col<dataSource.getColumnCount();col++)
				{
					if(col==this.indexColumn) continue; // skip the index column since it is generated, not imported
					String colName=dataSource.getString(row, col);
					// A null cell or the single space means the cell has no assignment.
					if(colName!=null && !colName.equalsIgnoreCase(" "))
					{
						for(String str : this.importOptions.columnNames)
						{
							// Matching is case-insensitive, but indexOf finds the entry equal to
							// str, so that exact list entry is rewritten.
							if(str.equalsIgnoreCase(colName))
							{
								String newName="";
								if(col==this.timeColumn)
								{
									newName="Time"+Integer.toString(row);
								}
								else if(col==this.depthColumn)
								{
									newName="Depth"+Integer.toString(row);
								}
								else if(col==this.velocityColumn)
								{
									newName="Velocity"+Integer.toString(row);
								}

								// set replaces in place, so the list keeps its size while it is
								// being iterated.
								if(newName.length()>0)
									this.importOptions.columnNames.set(this.importOptions.columnNames.indexOf(str),newName);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Rebuilds the choices from the current column names, which other pages may have changed since
	 * the constructor ran. The new model wraps the same mapping table, so earlier picks survive.
	 */
	protected void refreshTable()
	{
		try
		{
			// the list should only contain column names that have not
			// been assigned to standard columns, i.e., "easting", "northing" etc
			ArrayList<String> options=new ArrayList<String>();
			options.add(" "); // null option
			for(String str : this.importOptions.columnNames)
			{
				if(!str.equalsIgnoreCase("Easting") &&
					!str.equalsIgnoreCase("Northing") &&
					!str.equalsIgnoreCase("Elevation"))
					options.add(str);
			}

			this.tableModel=new Table_CustomModel(this.mappingTable);
			// Setting a new model makes the JTable rebuild its columns, which drops their editors
			// and renderers, so they are attached again below.
			this.table.getTable().setModel(this.tableModel);

			Table_CustomModel.ComboCellEditor editor=this.tableModel.createComboEditor(options);
			Table_CustomModel.ComboCellRenderer renderer=this.tableModel.createComboRenderer();
			this.table.getTable().getColumnModel().getColumn(this.timeColumn).setCellEditor(editor);
			this.table.getTable().getColumnModel().getColumn(this.timeColumn).setCellRenderer(renderer);
			this.table.getTable().getColumnModel().getColumn(this.depthColumn).setCellEditor(editor);
			this.table.getTable().getColumnModel().getColumn(this.depthColumn).setCellRenderer(renderer);
			this.table.getTable().getColumnModel().getColumn(this.velocityColumn).setCellEditor(editor);
			this.table.getTable().getColumnModel().getColumn(this.velocityColumn).setCellRenderer(renderer);
			this.tableModel.setColumnEditable(this.indexColumn,false);
			this.tableModel.setColumnEditable(this.timeColumn,true);
			this.tableModel.setColumnEditable(this.depthColumn,true);
			this.tableModel.setColumnEditable(this.velocityColumn,this.velocityCheckBox.isSelected());
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
	/**
	 * Renaming runs on every exit from this page, using whatever names the mapping table holds at
	 * that time.
	 */
	@Override
	public void leavePage()
	{
		try
		{
			renameColumns();
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void reset()
	{
	}

	@Override
	public ActionBroadcaster getNotifier()
	{
		return null;
	}

	@Override
	public boolean canAdvance()
	{
		// No mapping is required; the page may be left with every slot empty.
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource()==this.velocityCheckBox)
			{
				// Unticking only stops further edits. Velocity names already picked stay in the
				// table and are still renamed on leaving.
				this.tableModel.setColumnEditable(this.velocityColumn,this.velocityCheckBox.isSelected());
			}
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void enterPage()
	{
		refreshTable();
	}

	public void onChange(Object oldValue, Object newValue)
	{

	}

	protected ItemInfo importOptions;
	protected ArrayList<String> timeNames=new ArrayList<String>();
	protected ArrayList<String> depthNames=new ArrayList<String>();
	protected ArrayList<String> velocityNames=new ArrayList<String>();
	protected ScrollTable table=new ScrollTable();
	protected MemoryDataTable mappingTable=new MemoryDataTable();
	protected Table_CustomModel tableModel;
	protected JCheckBox velocityCheckBox=new JCheckBox("Import velocity");

	/**
	 * Positions returned by addColumn in the constructor; they index both the mapping table and
	 * the JTable columns.
	 */
	protected int indexColumn;
	protected int timeColumn;
	protected int depthColumn;
	protected int velocityColumn;
}
