/*
 * Builds a modal dialog that collects the settings for a binary pick-file refraction import, but
 * does not run the import. Launch checks the name and the binary file, then builds an import
 * action in the public importAction field and disposes the dialog. Cancel sets that field to null.
 * A caller reads importAction, and getProjectName if needed, once setVisible returns; null means
 * nothing was launched. The constructor already shows the dialog, and display shows the same
 * instance again.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Action.Import.Action_ImportBinaryPickFiles;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ImportGliDialog extends JDialog implements ChangeListener2, ActionListener
{
	protected JButton						launchButton		= new JButton("Launch import");
	protected JButton						cancelButton		= new JButton("Cancel");
	
	protected ProjectNameSelectionWidget	projectName			= new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
	
	protected FileWidget					binaryPickFile		= new FileWidget(true, false, 2, "Binary pick file path", this);

	/**
	 * The decimation is free text with a default of "1". It is never parsed here and reaches the
	 * action unchanged as the Decimation string.
	 */
	protected JTextField					decimationField		= new JTextField("1");

	protected DimensionSelectionWidget		dimension			= new DimensionSelectionWidget(3, "Project dimension");
	protected UnitsSelectionWidget			units				= new UnitsSelectionWidget(3);

	/**
	 * Create the dailog for GLI file refraction imports
	 */
	public ImportGliDialog()
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget content = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

			content.addComponent(projectName, 0);
			
			LinearLayoutWidget h1 = content.addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);
			h1.addComponent(dimension, 10);
			h1.addComponent(units, 10);
			
			content.addComponent(binaryPickFile, 0);
			
			content.addLabeled(new JLabel("Input trace decimation"), 0, decimationField, 10);
			
			// bottom panel
			LinearLayoutWidget bot = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);

			bot.addComponent(launchButton, 0);
			bot.addComponent(cancelButton, 0);

			launchButton.addActionListener(this);
			cancelButton.addActionListener(this);

			bot.setPadding(10);

			getContentPane().add(content, BorderLayout.CENTER);
			getContentPane().add(bot, BorderLayout.SOUTH);

			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// Unlike pack, this fixed 650 by 400 size does not follow the widgets' preferred
			// sizes.
			setSize(650, 400);

			setTitle("Create a refraction project using GLI files");
			setLocationRelativeTo(null);
			// For this modal dialog the call blocks until launch, cancel or the window's close
			// button disposes it.
			setVisible(true);
			requestFocus();

			isInputValid();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Display the Diaglog
	 */
	public void display()
	{
		try
		{
			setVisible(true);
			requestFocus();

			isInputValid();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Returns true only when the name validates and the path passes the binary-file check. Any
	 * exception is logged and returns false.
	 */
	protected boolean isInputValid()
	{
		try
		{
			// name check
			if (!projectName.validateName())
				return false;

			if (FileUtils.isValidBinaryFile(binaryPickFile.getPath()))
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
	 * Reads the name from the widget on each call, not from the built action.
	 */
	public String getProjectName()
	{
		return projectName.getProjectName();
	}

	/**
	 * Stays null until a valid launch builds an action. Closing the window with its close button
	 * leaves whatever value was last set, so on a reused dialog an earlier launch's action
	 * survives.
	 */
	public Action_ImportBinaryPickFiles importAction = null;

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
				if (!isInputValid())
					return;

				// Each valid launch replaces any action built by an earlier launch.
				importAction = new Action_ImportBinaryPickFiles();
				
				String node = AppContext.getDefaultPath();

				importAction.parameters.setString("Decimation", decimationField.getText());
				importAction.parameters.setString("ParentPath", node);
				importAction.parameters.setString("ProjectName", projectName.getProjectName());
				importAction.parameters.setString("Dimension", dimension.getDimension());
				importAction.parameters.setString("Units", units.getSelectedUnits());
				// The selected path is stored under Directory, although it was checked as a binary
				// file.
				importAction.parameters.setString("Directory", binaryPickFile.getPath());
				
				// No action sequence is started here; the caller that opened the dialog decides
				// what to do with importAction.
				dispose();
			}
			else if (event.getSource() == cancelButton)
			{
				importAction = null;
				dispose();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
