package com.BrasaLin.Windows.Refraction.Import;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.Import.Action_MergeProjects;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This dialog is used to select and order the projects that should be merged
 * together using {@link Action_MergeProjects}
 */
public class ProjectMergeTableDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener, ListSelectionListener
{

	/**
	 * Constructor.
	 * This will present the dialog window.
	 */
	public ProjectMergeTableDialog()
	{
		try
		{
			//Create the dialog window contents
			// *******************************************************************************************
			this.getContentPane().setLayout(new java.awt.BorderLayout());
			LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

			// Add warning label at the top
			// *******************************************************************************************
			JLabel label = new JLabel("<HTML><font size = \"5\" color=\"red\">You should close all open projects that will be used to create the new project. The program will not check to see if they are closed!</font></HTML>");
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			mainPanel.addComponent(label, 0);

			// Add the project options panel
			// *******************************************************************************************
			LinearLayoutWidget projectPanel = mainPanel.addHorizontalLayout(3, null, 0);
			LinearLayoutWidget projectStuff = projectPanel.addVerticalPanel(0, null, 10);
			projectStuff.addComponent(this.projectNameWidget, 3);
			// Name changes route to refresh, which reapplies the increments and updates the launch
			// button.
			this.projectNameWidget.getChangeSupport().addListener(this);
			projectStuff.addSpacing(10);

			// Add the increment options panel
			// *******************************************************************************************
			GridLayoutWidget incrementPanel = projectPanel.addGrid(0, "Increment options", 10);
			// Each option gets its own grid row, in the order created here.
			int incrementIndex = 0;
			this.ffidIncrement = new IncrementOptions(incrementPanel, incrementIndex++, "FFID increment   ", this);
			this.receiverLineIncrement = new IncrementOptions(incrementPanel, incrementIndex++, "Receiver line increment  ", this);
			this.receiverPointIncrement = new IncrementOptions(incrementPanel, incrementIndex++, "Receiver point increment  ", this);
			this.shotLineIncrement = new IncrementOptions(incrementPanel, incrementIndex++, "Shot line increment  ", this);
			this.shotPointIncrement = new IncrementOptions(incrementPanel, incrementIndex++, "Shot point increment  ", this);

			// Add the input and output lists
			// *******************************************************************************************
			LinearLayoutWidget mergeListWidget = mainPanel.addHorizontalLayout(3, null, 10);
			LinearLayoutWidget leftList = mergeListWidget.addVerticalPanel(0, null, 2);
			JScrollPane scrollPane = new JScrollPane(this.projectList);
			leftList.addComponent(scrollPane, 10);
			this.projectList.addListSelectionListener(this);

			//Add buttons to transfer from input to output
			LinearLayoutWidget buttonPanel = mergeListWidget.addVerticalPanel(0, null, 0);
			addButton = buttonPanel.addButton("Add to selected >>", this, 0);
			clearButton = buttonPanel.addButton("Clear selected table", this, 0);
			buttonPanel.addSpacing(10);

			//Add the output table
			JScrollPane tableScrollPane = new JScrollPane(this.mergeTable);
			mergeListWidget.addComponent(tableScrollPane, 10);
			// The JTable shows tableModel.projects. Whenever that list changes, the model must
			// fire a change event or the view shows stale rows.
			this.mergeTable.setModel(this.tableModel);

			// Build buttons to control the actions
			// *******************************************************************************************
			LinearLayoutWidget buttonPanel2 = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			buttonPanel2.addComponent(this.mergeTraceCheckBox, 0);
			// Trace tables are merged by default, so the user has to opt out.
			this.mergeTraceCheckBox.setSelected(true);
			buttonPanel2.addComponent(this.launchButton, 0);
			buttonPanel2.addComponent(this.cancelButton, 0);
			this.launchButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			buttonPanel2.addSpacing(10);

			// Add everything to the dialog
			// *******************************************************************************************
			this.getContentPane().add(mainPanel, BorderLayout.CENTER);
			this.getContentPane().add(buttonPanel2, BorderLayout.SOUTH);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// The window frame only hides the dialog, so showDialog can reuse it. Launch and
			// cancel dispose it.
			this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			this.setSize(1024, 800);
			this.setTitle("Create a refraction project using existing projects");
			this.setLocationRelativeTo(null);
			// Filled before setVisible, which blocks on an application-modal dialog until it is
			// hidden or disposed.
			this.loadProjects();
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Helper class to manage the increment editing for a row of the GridLayoutWidget
	 */
	protected class IncrementOptions implements ActionListener
	{
		public JLabel label;
		/**
		 * A new JCheckBox starts unchecked, so every increment stays at zero until the user turns
		 * it on.
		 */
		public JCheckBox autoIncrementCheckBox = new JCheckBox("Auto increment on");
		/**
		 * This default step is only used while auto increment is checked.
		 */
		public JTextField stepField = new JTextField("10000");
		public ActionBroadcaster notifier = new ActionBroadcaster();

		/**
		 * Constructor
		 * @param grid The widget the options will be added to
		 * @param line The row index to add the options at
		 * @param title The label to place on the row
		 * @param host The receiver of action events from this widget
		 */
		public IncrementOptions(GridLayoutWidget grid,
									 int line,
									 String title,
									 ActionBroadcaster.ChangeListener2 host)
		{
			try
			{
				//Create and store the receivers
				this.label = new JLabel(title);
				this.notifier.addListener(host);
				this.autoIncrementCheckBox.addActionListener(this);
				// A JTextField fires an action event only when Enter is pressed, so a typed value
				// is not applied until then. The checkbox fires on every toggle.
				this.stepField.addActionListener(this);

				//Add the widgets
				grid.addRow(line, this.label, this.autoIncrementCheckBox, this.stepField, 0, 3, 4);
			}
			catch(Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}

		/**
		 * Indicates whether auto increment is enabled
		 * @return True if auto increment is enabled
		 */
		public boolean isAutoIncrement()
		{
			return this.autoIncrementCheckBox.isSelected();
		}

		/**
		 * Gets the step added for each project by the auto increment.
		 * @return The increment step
		 */
		public int getStep()
		{
			// The first project always gets 0.
			return NumberParser.parseInt(this.stepField, 0, -1000000000, 100000000);
		}

		/**
		 * Handler for anything that can change
		 * @param e The event details
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// The host's refresh recomputes all increments; which option sent the event is not
				// inspected.
				this.notifier.notifyListeners(this, null);
			}
			catch(Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}
	}

	//Increment options
	// ****************************************************************************************
	protected IncrementOptions ffidIncrement;
	protected IncrementOptions receiverLineIncrement;
	protected IncrementOptions receiverPointIncrement;
	protected IncrementOptions shotLineIncrement;
	protected IncrementOptions shotPointIncrement;

	//UI elements
	// ****************************************************************************************
	protected JButton launchButton = new JButton("Launch merge");
	protected JButton cancelButton = new JButton("Cancel");
	protected JCheckBox mergeTraceCheckBox = new JCheckBox("Merge trace tables");
	protected ProjectNameSelectionWidget projectNameWidget = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
	protected JList<String> projectList = new JList<String>();
	protected JTable mergeTable = new JTable();
	protected DefaultListModel<String> projectListModel = new DefaultListModel<String>();
	/**
	 * Parallel to projectListModel by index. It holds the full file name, while the list shows the
	 * name without ".xtref".
	 */
	protected ArrayList<String> projectFileNames = new ArrayList<String>();
	protected ArrayList<String> projectNames = new ArrayList<String>();
	protected Action_MergeProjects.ProjectTableModel tableModel = new Action_MergeProjects.ProjectTableModel();
	protected JButton addButton;
	protected JButton clearButton;

	/**
	 * Loads the available refraction projects found in the parent
	 * directory into the project selection list.
	 */
	protected void loadProjects()
	{
		try
		{
			//Clear the existing projects
			this.projectListModel.clear();
			this.projectFileNames.clear();

			//Query the parent directory from the application context
			String parentPath = AppContext.getDefaultPath();

			//Load the list of available files
			ArrayList<String> fileList = FileUtils.listFiles(parentPath, false);
			Collections.sort(fileList);

			//Add the project file names to the list
			for(String fileName : fileList)
			{
				//Look at the extension and file type
				String projectName = "";
				String path = parentPath + "/" + fileName;

				//Build the clipped file name
				if (fileName.endsWith(".xtref"))
				{
					// Example: "North.xtref" is shown as "North"; other names are shown unchanged.
					projectName = fileName.substring(0, fileName.length() - ".xtref".length());
				}
				else
				{
					projectName = fileName;
				}

				//Store the name
				if (FileUtils.directoryExists(path))
				{
					this.projectListModel.addElement(projectName);
					this.projectFileNames.add(fileName);
				}
			}

			//Transfer the model to the UI element
			this.projectList.setModel(this.projectListModel);

			//Refresh the state of the launch button
			this.isLaunchable();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Handler for a change in the list selection.
	 * @param e The event details.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Shows this dialog to the user.
	 */
	public void showDialog()
	{
		try
		{
			//Build the available projects list and display the dialog
			this.result = null;
			this.loadProjects();
			this.setVisible(true);
			this.requestFocus();
			this.isLaunchable();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Indicates whether the data entered in the dialog is enough to advance.
	 * The dialog can be dismissed for reasons other than the data being valid.
	 * @return True if the input is ok
	 */
	protected boolean isLaunchable()
	{
		try
		{
			//Refresh the state of the launch button
			this.launchButton.setEnabled(false);

			//Make sure the name is valid
			if (!this.projectNameWidget.validateName()) return false;

			//Make sure something is selected
			if (this.tableModel.projects.size() < 1) return false;

			//Ok
			this.launchButton.setEnabled(true);
			return true;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			return false;
		}
	}

	/**
	 * Handler for data changes in the project name or the increment options
	 * @param sender The object sending the update
	 * @param data Additional data related to the update, unused
	 */
	@Override
	public void onChange(Object sender, Object data)
	{
		try
		{
			// Any change notification recomputes all offsets from the current table order before
			// the launch check.
			this.applyIncrements(true);
			this.isLaunchable();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	//Results of the merge action
	// ****************************************************************************************
	protected ActionList result = null;

	/**
	 * Returns the result of this dialog.
	 * This will only be non-null if the user clciks to merge projects.
	 * @return The result of an import action.  Null if the dialog was dismissed.
	 */
	public ActionList getResult() {return this.result;}

	/**
	 * Applies any available increments to the data set and optionally refreshes
	 * the table view
	 * @param notifyTable True if the table view should be re-drawn
	 */
	protected void applyIncrements(boolean notifyTable)
	{
		// The project at table position k gets k times the step for each field. Example: a step of
		// 10000 with three projects gives 0, 10000, 20000. With auto increment off the step stays
		// 0, so every project gets 0.
		try
		{
			//Clear anything done so far
			int ffid = 0;
			int rline = 0;
			int rpoint = 0;
			int sline = 0;
			int spoint = 0;
			// offset is an int, so the step times (project count - 1) must fit in int range or it
			// wraps.
			int offset;

			//Handle shot point offsets
			// *******************************************
			if (this.shotPointIncrement.isAutoIncrement()) spoint = this.shotPointIncrement.getStep();
			// Each field restarts at 0, so the first project in the table is never shifted.
			offset = 0;
			for(Action_MergeProjects.ProjectSettings settings : this.tableModel.projects)
			{
				settings.shotPointIncrement = offset;
				offset += spoint;
			}

			//Handle shot line offsets
			// *******************************************
			if (this.shotLineIncrement.isAutoIncrement()) sline = this.shotLineIncrement.getStep();
			offset = 0;
			for(Action_MergeProjects.ProjectSettings settings : this.tableModel.projects)
			{
				settings.shotLineIncrement = offset;
				offset += sline;
			}

			//Handle receiver point offsets
			// *******************************************
			if (this.receiverPointIncrement.isAutoIncrement()) rpoint = this.receiverPointIncrement.getStep();
			offset = 0;
			for(Action_MergeProjects.ProjectSettings settings : this.tableModel.projects)
			{
				settings.recPointIncrement = offset;
				offset += rpoint;
			}

			//Handle receiver line offsets
			// *******************************************
			if (this.receiverLineIncrement.isAutoIncrement()) rline = this.receiverLineIncrement.getStep();
			offset = 0;
			for(Action_MergeProjects.ProjectSettings settings : this.tableModel.projects)
			{
				settings.recLineIncrement = offset;
				offset += rline;
			}

			//Handle FFID offsets
			// *******************************************
			if (this.ffidIncrement.isAutoIncrement()) ffid = this.ffidIncrement.getStep();
			offset = 0;
			for(Action_MergeProjects.ProjectSettings settings : this.tableModel.projects)
			{
				settings.ffidIncrement = offset;
				offset += ffid;
			}

			//Refresh the table control
			if (notifyTable) this.tableModel.fireTableDataChanged();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Adds any selected projects to the merge table
	 */
	protected void addSelectedProjects()
	{
		try
		{
			//Query selected items
			int[] selected = this.projectList.getSelectedIndices();
			// With nothing selected the table is left unchanged and is not redrawn.
			if (selected == null) return;
			if (selected.length < 1) return;

			//Add projects to the merged project list
			for(int i=0; i < selected.length; i++)
			{
				//Get the file name
				int index = selected[i];
				// This index is only valid while projectFileNames stays parallel to
				// projectListModel.
				String fileName = this.projectFileNames.get(index);

				//Build the clipped project name
				String projectName;
				// Must clip exactly as loadProjects does, so that the table name matches the list
				// entry.
				if (fileName.endsWith(".xtref"))
				{
					projectName = fileName.substring(0, fileName.length() - ".xtref".length());
				}
				else
				{
					projectName = fileName;
				}

				//Make sure the project isn't already in the merge table
				boolean exists = false;
				for(Action_MergeProjects.ProjectSettings settings : this.tableModel.projects)
				{
					// Duplicates are compared by clipped name. A directory "A" and a directory
					// "A.xtref" both map to "A", and only the first one is added. Selected indices
					// come in increasing order, so new rows are appended in list order.
					if (exists || settings.projectName.equals(projectName)) exists = true;
				}

				//If the project is unique, add it
				if (!exists)
				{
					//Create the settings object to be added
					Action_MergeProjects.ProjectSettings settings = new Action_MergeProjects.ProjectSettings();

					//Configure using the clipped name
					settings.projectName = projectName;

					//Add the new settings
					this.tableModel.projects.add(settings);
				}
			}

			//Apply the offsets to the new project list
			this.applyIncrements(true);

			//Indicate the operation is complete by removing the selection in the source list
			this.projectList.clearSelection();

			//Refresh the launch status
			this.isLaunchable();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Clears any selected projects from the merge table
	 */
	protected void clearSelectedProjects()
	{
		try
		{
			//Remove any selection in the source list
			this.projectList.clearSelection();

			//Clear everything from the model
			this.tableModel.projects.clear();
			// The list was cleared directly, so the table has to be told to redraw.
			this.tableModel.fireTableDataChanged();

			//Refresh the launch status
			this.isLaunchable();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Returns the name of the merged project
	 * @return The merged project name. Returns "ERROR" if it cannot be determined
	 */
	public String getProjectName()
	{
		try
		{
			return this.projectNameWidget.getProjectName();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			return "ERROR";
		}
	}

	/**
	 * Handler for all action events including launch merge, cancel, and the add and clear buttons
	 * @param e The event details
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			//Handle request to add projects to the merge table
			// ***************************************************************************
			if (e.getSource() == this.addButton)
			{
				this.addSelectedProjects();
				// Add and clear return here, so they never fall through to the launch or cancel
				// handling.
				return;
			}

			//Handle request to clear projects from the merge table
			// ***************************************************************************
			if (e.getSource() == this.clearButton)
			{
				this.clearSelectedProjects();
				return;
			}

			//Handle request to launch the merge
			// ***************************************************************************
			if (e.getSource() == this.launchButton)
			{
				//Make sure the action can be launched
				if (!this.isLaunchable()) return;

				//Build the action list
				this.result = new ActionList();

				//Add the merge action to the results
				Action_MergeProjects action = new Action_MergeProjects();
				// The action receives this dialog's model object itself, holding the offsets from
				// the last applyIncrements. Unlike the plain merge dialog, no "ProjectList"
				// parameter is set.
				action.projectModel = this.tableModel;
				String parentPath = AppContext.getDefaultPath();
				action.parameters.setString("ParentPath", parentPath);
				action.parameters.setString("ProjectName", this.projectNameWidget.getProjectName());
				action.parameters.setBoolean("MergeTraceTable", this.mergeTraceCheckBox.isSelected());
				this.result.addAction(action);

				//Close the dialog
				this.dispose();
			}

			//Handle request to cancel the merge
			// ***************************************************************************
			if (e.getSource() == this.cancelButton)
			{

				//Close the dialog
				this.dispose();
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
