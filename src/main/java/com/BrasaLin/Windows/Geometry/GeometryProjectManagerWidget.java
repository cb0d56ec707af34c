package com.BrasaLin.Windows.Geometry;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
* This class lists the geometry projects and lets the user create new schemas.
*/
public class GeometryProjectManagerWidget extends LinearLayoutWidget 
	implements ActionBroadcaster.ChangeListener2, ActionListener, ListSelectionListener
	{
	// The controller event object is used to fire messages to my listeners
	protected ActionBroadcaster controller = new ActionBroadcaster();
	
	// Page 0 interactive buttons
	protected JButton reloadButton, createSpsButton, createPatternButton;
	
	// The table data model, that tells what is to be displayed
	protected ScrollTable projectTable;
	/**
	 * Rows live here; tableModel wraps it, so fireTableDataChanged is needed after edits before
	 * the table shows them.
	 */
	protected DataTable dataModel = new MemoryDataTable();
	protected EditableHeaderTableModel tableModel;
	protected int nameColumn, originColumn, dateColumn;
	
	// Pages
	protected SpsProjectDialog schemaDialog;
	
	//------------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------------
	
	/**
	* Construct a GeometryProjectManagerWidget
	* @param listener via this code sends control update events
	*/ 
	public GeometryProjectManagerWidget(ActionBroadcaster.ChangeListener2 listener)
		{
		// Vertical build
		super(LinearLayoutWidget.Orientation.Vertical, 3, null);

		// standard try/catch block
		try
			{
			// the listener hears my change events
			controller.addListener(listener);
			
			// three buttons acting as tool bar on top
			LinearLayoutWidget tools = addVerticalPanel(3, null, 0);
			// All three buttons report to actionPerformed, which tells them apart by source.
			reloadButton = tools.addButton("Reload list of geometry schemas", this, 0);
			createSpsButton = tools.addButton("Create new SPS schema", this, 0);
			createPatternButton = tools.addButton("Create new pattern-based schema", this, 0);
			tools.addSpacing(11); // resize
			
			// the table below toolbar
			projectTable = new ScrollTable();
			addComponent(projectTable, 10);
		
			// table columns
			dataModel.setName("Projects");
			// addColumn returns the index each column got; these indices address both the data and
			// the table's column model.
			nameColumn = dataModel.addColumn("Name", DataType.Text);
			originColumn = dataModel.addColumn("Origin", DataType.Text);
			dateColumn = dataModel.addColumn("Date", DataType.Text);
			
			// wrap model with EditableHeaderTableModel
			tableModel = new EditableHeaderTableModel(dataModel);
			projectTable.getTable().setModel(tableModel);
			// setModel must come first, since the column model is built from it; widths are
			// minimums of 130, 60 and 210.
			projectTable.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
			projectTable.getTable().getColumnModel().getColumn(originColumn).setMinWidth(60);
			projectTable.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(210);
			
			// notify me of changes in the selected table row
			projectTable.getTable().getSelectionModel().addListSelectionListener(this);

			// The folder is read here and again only on reload or after a dialog is accepted.
			refreshProjects();
			
			
			} // end try
			
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		}
		
	//------------------------------------------------------------------------------------------
	// Operation
	//------------------------------------------------------------------------------------------
	
	/**
	* Add all geometry projects found in the projects folder to the list.
	*/
	protected void refreshProjects()
		{
		// standard catch block
		try
			{
			// Rows are rebuilt from scratch on every refresh.
			dataModel.clear(true);

			// folder containing projects
			String topFolder = AppContext.getDefaultPath();
			ArrayList<String> projectFolders = FileUtils.listDirectories(topFolder, false);
			
			// look at each folder
			// A project that fails to load is logged and skipped; the others are still listed.
			for(String shortName : projectFolders)
				{
				try {
				// is this a project containing a description file?
				String pathToFolder = topFolder + "/" + shortName;
				String descriptionPath = pathToFolder + "/ProjectDescription.xml";
				// Folders without ProjectDescription.xml are not listed.
				if(FileUtils.exists(descriptionPath)) // must have ProjectDescription.xml file
					{
					// add to table
					ParamFile params = new ParamFile();
					params.load(descriptionPath);
					int row = dataModel.addRow();
					dataModel.setValue(row, nameColumn, shortName);
					// A missing key in the description file shows as Error in its cell.
					dataModel.setValue(row, dateColumn, params.getString("DateCreated", "Error"));
					dataModel.setValue(row, originColumn, params.getString("Origin", "Error"));
					}
				} catch(Exception ex) { ErrorLogger.log(ex); }
				}
				
			// update table given changes in data model
			tableModel.fireTableDataChanged();
			
			} // end try
			
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		}
	
	//------------------------------------------------------------------------------------------
	// Selection or creation of an entry calls back caller
	//------------------------------------------------------------------------------------------

	public String selectedName = "", selectedOrigin = "";
	
	/**
	* The user wants to create a new geometry schema based on SPS records
	*/
	protected void createSpsSchema()
		{
		// standard catch block
		try
			{
			// launch dialog
			if(schemaDialog == null) schemaDialog = new SpsProjectDialog(null);
			// The dialog is created on first use and then reused.
			schemaDialog.showDialog();
			
			// if user clicked OK
			if(schemaDialog.confirmed)
				{
				// refresh list and report new record
				selectedName = schemaDialog.projectName;
				// The selection fields are set and the list refreshed before firing, so the
				// listener reads the new project from these fields.
				selectedOrigin = ColumnNames.ORIGIN_SPS;
				refreshProjects();
				controller.notifyListeners(this, null);
				}
			
			} // end try
			
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		}
	
	/**
	* Dialog for new pattern based geometry schemas
	*/
	protected NewProjectDialog patternDialog = null;
	
	/**
	* The user wants to create a new pattern based geometry schema
	*/
	protected void createPatternSchema()
		{
		// standard catch block
		try
			{
			// launch dialog
			if(patternDialog == null) patternDialog = new NewProjectDialog(null);
			patternDialog.showDialog();
			
			// if user clicked OK
			if(patternDialog.confirmed)
				{
				// refresh list and report new record
				selectedName = patternDialog.projectName;
				// Same order as for SPS schemas: fields, refresh, then the change event.
				selectedOrigin = ColumnNames.ORIGIN_PATTERN;
				refreshProjects();
				controller.notifyListeners(this, null);
				}
			
			} // end try
			
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		
		}
	
	/**
	* Report the project of the selected table row
	* @param e information about the event that occurred
	*/
	@Override
	public void valueChanged(ListSelectionEvent e)
		{
		// standard try/catch block
		try
			{
			// make sure source is the table selection model
			if(e.getSource() == projectTable.getTable().getSelectionModel())
				{
				// getSelectedRow gives -1 when nothing is selected; adjusting events are not
				// filtered, so one drag can fire several changes.
				int row = projectTable.getTable().getSelectedRow();
				selectedName = dataModel.getString(row, nameColumn);
				selectedOrigin = dataModel.getString(row, originColumn);
				// The listener from the constructor receives this widget as source and reads
				// selectedName and selectedOrigin.
				controller.notifyListeners(this, null);
				}
			}
		
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		}
		
 	/**
	* A widget has generated an action event such as clicking a button
 	*
	* @param e information about the event that occurred
 	*/
	@Override
	public void actionPerformed(ActionEvent e)
		{
		// standard try/catch block
		try
			{
			// Events from any other source are ignored.
			if(e.getSource() == createPatternButton) createPatternSchema();
			else if(e.getSource() == reloadButton) refreshProjects();
			else if(e.getSource() == createSpsButton) createSpsSchema();
			}
				
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		}
	
	/**
	* This widget heard a model change
	*
	* @param source the object that was changed
	* @param eventData optional extra information needed to compute change
	*/
 	public void onChange(Object source, Object eventData)
		{
		}
	}
