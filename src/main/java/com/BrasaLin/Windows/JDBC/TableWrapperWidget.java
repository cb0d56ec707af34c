/*
 * Builds a tabbed view of one database table. The Table, Crossplots and Duplicate entries tabs
 * each get their own widget for the same database, table name and view mode. For the Shot or
 * Receiver table in the Geometry view, an Import conflicts tab is also built from the project's
 * spatial grid. The Table tab is always added first, and refreshTable depends on that because it
 * swaps the component at index 0. Every constructor catches its exceptions and only hands them to
 * ErrorLogger, so a widget that fails to build leaves a pane with only the tabs added before the
 * failure.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Geometry.GeometryConflict;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.VolumeSource;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Displays tabs to view/plot data in a database table: the table widget, import conflicts (Shot
 * and Receiver tables in geometry view only), crossplots and duplicate entries
 */

public class TableWrapperWidget extends JTabbedPane
{
	public String tableName;
	/**
	 * Only the named-table constructor can set this to true, and only for "Shot" or "Receiver".
	 */
	protected boolean isGeometryTable = false;

	protected ElementTableBaseWidget tableTab;
	protected SimpleTablePlotterWidget plotterTab;
	protected Database database;
	protected DuplicateEntryWidget duplicatesTab;
	protected VolumeSource viewMode;

	//----------------------------------------------------------------------------------------------

	public TableWrapperWidget(Database _database, String _tableName, VolumeSource _viewMode)
	{
		try
		{
			database = _database;
			tableName = _tableName;

			// The comparison ignores case, so "shot" and "RECEIVER" count as geometry tables too.
			isGeometryTable = _tableName.equalsIgnoreCase("Shot") || _tableName.equalsIgnoreCase("Receiver");
			tableTab = new ElementTableBaseWidget(database, tableName, _viewMode);
			plotterTab = new SimpleTablePlotterWidget(database, tableName, _viewMode);
			duplicatesTab = new DuplicateEntryWidget(database, tableName, _viewMode);

			addTab("Table", tableTab);
			// Both conditions are needed. The tab goes in after "Table", so the Table tab stays at
			// index 0 and Crossplots moves to index 2.
			if(isGeometryTable && (VolumeSource.Geometry == _viewMode))
				addTab("Import conflicts", createImportConflictsPanel(_tableName));

			addTab("Crossplots", plotterTab);
			addTab("Duplicate entries", duplicatesTab);
		}//try
		catch(Exception e)
		{ErrorLogger.ignoreException(e);}

	}//TableWrapperWidget

	//----------------------------------------------------------------------------------------------

	// wrapper without a table name

	public TableWrapperWidget(Database _database, VolumeSource _viewMode)
	{
		try
		{
			database = _database;
			// Without a real name, a single space is passed to all three child widgets.
			tableName = " ";
			tableTab = new ElementTableBaseWidget(database, tableName, _viewMode);
			plotterTab = new SimpleTablePlotterWidget(database, tableName, _viewMode);
			duplicatesTab = new DuplicateEntryWidget(database, tableName, _viewMode);

			addTab("Table", tableTab);
			addTab("Crossplots", plotterTab);
			addTab("Duplicate entries", duplicatesTab);
		}//try
		catch(Exception e)
		{ErrorLogger.ignoreException(e);}

	}//TableWrapperWidget

	//----------------------------------------------------------------------------------------------

	protected TableWrapperWidget()
	{
		try
		{
			database = null;
			tableName = " ";
			isGeometryTable = false;
			tableTab = null;
			plotterTab = null;
			duplicatesTab = null;

			// The tabs are added with null components, so the pane shows the same three titles
			// with no content behind them.
			addTab("Table", tableTab);
			addTab("Crossplots", plotterTab);
			addTab("Duplicate entries", duplicatesTab);
		}//try
		catch(Exception e)
		{ErrorLogger.ignoreException(e);}

	}//TableWrapperWidget

	//----------------------------------------------------------------------------------------------

	public static TableWrapperWidget createEmpty(VolumeSource viewType)
	{
		// wrapper with empty tabs
		try
		{
			return new TableWrapperWidget();
		}//try
		catch(Exception e)
		{
			ErrorLogger.ignoreException(e);
			return null;
		}//catch
	}//createEmpty

	//----------------------------------------------------------------------------------------------

	public void refreshTable(VolumeSource _viewType)
	{
		try
		{
			// recreate the table tab for the given view
			tableTab = new ElementTableBaseWidget(database, tableName, _viewType);
			// Index 0 holds the Table tab in every constructor, so only that tab is replaced. The
			// crossplot and duplicate tabs keep the view mode they were built with.
			setComponentAt(0, tableTab);
		}//try
		catch(Exception e)
		{ErrorLogger.ignoreException(e);}
	}//refreshTable

	//----------------------------------------------------------------------------------------------

	protected JComponent createImportConflictsPanel(String tableName)
	{
		try
		{
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

			SpatialGrid grid = null;
			// Any name other than "Shot" (ignoring case) reads the receiver grid.
			if(tableName.equalsIgnoreCase("Shot"))
				grid = RefractionProject.getInstance().getShotGrid();
			else
				grid = RefractionProject.getInstance().getReceiverGrid();

			int size = grid.getConflictCount();
			if(size < 1)
				layout.addComponent(new JLabel("There were no import geometry conflicts"), 0);
			else
				layout.addComponent(new JLabel(String.format("There were %d import geometry conflicts", size)), 0);

			JTree tree = new JTree();
			// The tree gets weight 10 and the label gets 0, so the tree takes any extra height.
			layout.addComponent(new JScrollPane(tree), 10); //Force any excess space below the controls.

			DefaultMutableTreeNode worldNode = new DefaultMutableTreeNode("");
			DefaultTreeModel treeModel = new DefaultTreeModel(worldNode);

			// With no conflicts the tree shows only the empty root, which stays visible because
			// setRootVisible(false) is never reached.
			if(size < 1)
			{
				tree.setModel(treeModel);
				return layout;
			}//if

			// fill in the tree with a list of conflicts

			ArrayList<GeometryConflict> conflicts = grid.getConflicts();
			// Hiding the root makes each conflict appear as a top-level node.
			tree.setRootVisible(false);

			for(GeometryConflict conflict : conflicts)
			{
				// Each conflict becomes one node, and each of its entries becomes a child under
				// it.
				String s = String.format("ID: %d Line: %d Point: %d Index: %d ", conflict.id, conflict.line, conflict.point, conflict.index);
				DefaultMutableTreeNode pointItem = new DefaultMutableTreeNode(s);
				worldNode.add(pointItem);

				// The cast goes through a raw ArrayList, so the entries are iterated as
				// GeometryConflict.Entry whatever their declared element type is.
				for(GeometryConflict.Entry of : (ArrayList<GeometryConflict.Entry>) (ArrayList) conflict.entries)
				{
					// The value is narrowed to float and printed with %f, so 12.5 appears as
					// "12.500000".
					s = String.format("%s, first value = %f", of.name, (float) of.firstValue);
					DefaultMutableTreeNode valueItem = new DefaultMutableTreeNode(s);
					pointItem.add(valueItem);
				}//for
			}//for

			// The model is set only after every node has been added, so the tree shows the
			// finished hierarchy without needing per-node change events.
			tree.setModel(treeModel);

			return layout;
		}//try
		catch(Exception e)
		{ErrorLogger.ignoreException(e);}

		// On any failure an empty label is returned, so addTab in the constructor still receives a
		// component.
		return new JLabel();
	}//createImportConflictsPanel

	//----------------------------------------------------------------------------------------------

}//class TableWrapperWidget
