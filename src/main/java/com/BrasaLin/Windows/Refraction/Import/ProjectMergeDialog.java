/*
 * Modal dialog that asks for a new project name and a set of existing project directories, then
 * builds an action list holding one merge action for them. The constructor lays out the widgets,
 * fills the project list through loadProjects and shows the dialog. Name edits and list selection
 * changes both run isLaunchable, which enables the launch button only when the name validates and
 * at least one project is selected. On launch, the selected list indices are mapped through
 * projectNames into the merge action stored in result, which callers read with getResult after the
 * modal dialog closes.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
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
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProjectMergeDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener, ListSelectionListener
{

	public ProjectMergeDialog()
	{
		try
		{
			getContentPane().setLayout(new java.awt.BorderLayout());
			LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

			//Add the label at the top
			JLabel label = new JLabel("<HTML><font size = \"5\" color=\"red\">You should close all open projects that will be used to create the new project. The program will not check to see if they are closed!</font></HTML>");
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			mainPanel.addComponent(label, 0);
			mainPanel.addSpacing(12);

			//Add the project option panel
			mainPanel.addComponent(this.projectNameWidget, 0);
			// Name edits arrive through onChange, so the launch button follows the name's validity
			// as the user types.
			this.projectNameWidget.getChangeSupport().addListener(this);

			//Add the list of available projects
			mainPanel.addComponent(new JLabel("Select projects"), 0);
			JScrollPane scrollPane = new JScrollPane(this.projectList);
			mainPanel.addComponent(scrollPane, 10);
			this.projectList.addListSelectionListener(this);

			//Add the buttons
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			buttonPanel.addComponent(this.launchButton, 0);
			buttonPanel.addComponent(this.cancelButton, 0);
			this.launchButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			buttonPanel.addSpacing(10);
			buttonPanel.addComponent(this.mergeTraceCheckBox, 0);
			// Trace tables are merged by default; the box's state becomes the MergeTraceTable
			// parameter at launch.
			this.mergeTraceCheckBox.setSelected(true);

			//Add everything to the dialog
			this.getContentPane().add(mainPanel, BorderLayout.CENTER);
			this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			this.setSize(350, 600);
			this.setTitle("Create a refraction project using existing projects");
			this.setLocationRelativeTo(null);
			// Projects must be loaded before setVisible, because a modal dialog's setVisible does
			// not return until the dialog is closed.
			this.loadProjects();
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	protected JButton launchButton = new JButton("Launch merge");
	protected JButton cancelButton = new JButton("Cancel");
	protected JCheckBox mergeTraceCheckBox = new JCheckBox("Merge trace tables");
	protected ProjectNameSelectionWidget projectNameWidget = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
	protected JList<String> projectList = new JList<String>();
	protected DefaultListModel<String> projectListModel = new DefaultListModel<String>();
	protected ArrayList<String> projectNames = new ArrayList<String>();
	/**
	 * Keeps only directory entries of the default path, in sorted order, and adds each name to
	 * both the list model and projectNames. The two stay index-aligned, so list row i is
	 * projectNames.get(i). For entries "b", "a.txt" and "a", where only "a" and "b" are
	 * directories, rows 0 and 1 show "a" and "b".
	 */
	protected void loadProjects()
	{
		try
		{
			this.projectListModel.clear();
			this.projectNames.clear();
			String parentPath = AppContext.getDefaultPath();
			ArrayList<String> fileList = FileUtils.listFiles(parentPath, false);
			Collections.sort(fileList);
			for(String fileName : fileList)
			{
				String path = parentPath + "/" + fileName;
				if (FileUtils.directoryExists(path))
				{
					this.projectListModel.addElement(fileName);
					this.projectNames.add(fileName);
				}
			}
			this.projectList.setModel(this.projectListModel);
			// JList.setModel clears the selection, so the launch button is re-evaluated and ends
			// up disabled.
			this.isLaunchable();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			this.isLaunchable();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	public void showDialog()
	{
		try
		{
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

	protected boolean isLaunchable()
	{
		try
		{
			// Disabling first means every early return leaves the button off; only a full pass
			// turns it back on.
			this.launchButton.setEnabled(false);

			//Make sure the name is valid
			if (!this.projectNameWidget.validateName()) return false;

			//Make sure something is selected
			int[] selected = this.projectList.getSelectedIndices();
			if (selected == null) return false;
			if (selected.length < 1) return false;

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

	@Override
	public void onChange(Object sender, Object data)
	{
		try
		{
			this.isLaunchable();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Stays null until a launch succeeds; showDialog resets it before each display.
	 */
	protected ActionList result = null;
	public ActionList getResult() {return this.result;}
	public String getProjectName()
	{
		try
		{
			return this.projectNameWidget.getProjectName();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			// Callers receive this placeholder string instead of an exception when the widget
			// fails.
			return "ERROR";
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == this.launchButton)
			{
				// The button's enabled state is not relied on; the name and selection are checked
				// again before building anything.
				if (!this.isLaunchable()) return;

				//Build the action list
				this.result = new ActionList();

				//Prepare the list of projects
				ArrayList<String> projectList = new ArrayList<String>();
				int[] selected = this.projectList.getSelectedIndices();
				// getSelectedIndices returns indices in ascending order, so the project list
				// follows display order, not click order: selecting rows 2 then 0 gives
				// [projectNames[0], projectNames[2]].
				for(int i=0; i < selected.length; i++)
				{
					projectList.add(this.projectNames.get(selected[i]));
				}

				//Add the merge action to the results
				Action_MergeProjects action = new Action_MergeProjects();
				String parentPath = AppContext.getDefaultPath();
				action.parameters.setString("ParentPath", parentPath);
				action.parameters.setString("ProjectName", this.projectNameWidget.getProjectName());
				action.parameters.setList("ProjectList", projectList);
				action.parameters.setBoolean("MergeTraceTable", this.mergeTraceCheckBox.isSelected());
				this.result.addAction(action);

				//Close the dialog
				this.dispose();
			}
			// Cancel only closes the dialog; result keeps whatever value it already had, which is
			// null after showDialog.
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
