/*
 * Builds a modal dialog for starting an ARAM refraction import. The constructor lays out the
 * widgets and shows the dialog. Because the dialog is application-modal, setVisible blocks the
 * constructor until the dialog is disposed. Launch checks the name and the .prj path, then copies
 * each widget value into a string parameter of one import action. It then disposes the dialog and
 * passes a one-action list to ActionSequenceDialog. Cancel only disposes, and any exception is
 * logged rather than rethrown.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.Import.Action_ImportAram;
import com.BrasaLin.Windows.Action.ActionSequenceDialog;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Modal dialog that collects a project name, an ARAM .prj file, a dimension and units, and builds
 * an import action from them, which launch runs once the dialog has closed.
 */
public class ImportAramDialog extends JDialog implements ChangeListener2, ActionListener
{
	protected JButton						launchButton	= new JButton("Launch import");
	protected JButton						cancelButton	= new JButton("Cancel");

	protected FileWidget					projectFile;
	protected ProjectNameSelectionWidget	projectName		= new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
	protected DimensionSelectionWidget		dimension		= new DimensionSelectionWidget(3, "Project dimension");
	protected UnitsSelectionWidget			units			= new UnitsSelectionWidget(3);

	/**
	 * Create the dialog for ARAM project refraction imports
	 */
	public ImportAramDialog()
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget content = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

			content.addComponent(projectName, 0);
			// The dialog is passed in as the widget's listener, but onChange does nothing. Input
			// is therefore checked only when launch is pressed, not as the path is edited.
			projectFile = new FileWidget(false, 3, "Aram .prj file", this);

			content.addComponent(projectFile, 0);

			LinearLayoutWidget h1 = content.addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);
			h1.addComponent(dimension, 10);
			h1.addComponent(units, 10);

			// bottom panel
			LinearLayoutWidget bot = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);

			bot.addComponent(launchButton, 0);
			bot.addComponent(cancelButton, 0);

			launchButton.addActionListener(this);
			cancelButton.addActionListener(this);

			bot.setPadding(10);

			getContentPane().add(content, BorderLayout.CENTER);
			getContentPane().add(bot, BorderLayout.SOUTH);

			// Modality must be set before setVisible, or the call would return at once and the
			// constructor would not wait for the dialog to close.
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// pack sizes the dialog to the widgets' preferred height, and the next line then fixes
			// only the width at 650 pixels.
			pack();
			setSize(650, getSize().height);

			setTitle("Create a new refraction project using ARAM project file");
			setLocationRelativeTo(null);
			// For this modal dialog the call returns only after dispose, so requestFocus below
			// runs once the dialog is already closed.
			setVisible(true);
			requestFocus();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Returns true only when the name validates and the path passes the project-file check. Any
	 * exception is logged and counts as invalid input.
	 */
	protected boolean isInputValid()
	{
		try
		{
			// name check
			if (!projectName.validateName())
				return false;

			if (FileUtils.isValidProjectFile(projectFile.getPath()))
			{
				return true;
			}
			
			return false;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return false;
		}
	}

	/**
	 * Required by ChangeListener2, no action here;
	 */
	@Override
	public void onChange(Object object, Object o2)
	{
	}

	/**
	 * Handle actions from following buttons: launch or cancel
	 * 
	 * @param event
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == launchButton)
			{
				// On invalid input the dialog stays open with its values kept, so the user can
				// correct them and press launch again.
				if (!isInputValid())
					return;

				ActionList actions = new ActionList();
				Action_ImportAram importAction = new Action_ImportAram();

				// The project is created under the application's default path, stored as the
				// ParentPath parameter.
				String node = AppContext.getDefaultPath();
				
				importAction.parameters.setString("ParentPath", node);
				importAction.parameters.setString("ProjectName", projectName.getProjectName());
				importAction.parameters.setString("Dimension", dimension.getDimension());
				importAction.parameters.setString("Units", units.getSelectedUnits());
				importAction.parameters.setString("FileName", projectFile.getPath());
				
				actions.addAction(importAction);

				// The modal dialog is released before the sequence dialog is created, so the two
				// are never both open.
				dispose();
				new ActionSequenceDialog(actions);
			}
			else if (event.getSource() == cancelButton)
			{
				dispose();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
