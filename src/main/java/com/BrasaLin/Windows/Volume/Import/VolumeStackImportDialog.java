/*
 * Collects a stack name, a 2D/3D dimension, a SEG-Y dictionary file and a SEG-Y stack file, and
 * enables the launch button only when all of them pass their checks. Changes from the name widget,
 * the dimension widget and the browse button all lead to updateLaunchState. That method re-runs
 * the name check, validateDictionary and a SEG-Y open test, then enables the launch button from
 * the combined result. Pressing launch repeats the same checks, copies the selections into the
 * parameters of an Action_ImportSegyStack, hands it to the project and disposes the dialog. The
 * dialog is application-modal, so the setVisible call in showDialog blocks until the dialog is
 * hidden or disposed.
 */
package com.BrasaLin.Windows.Volume.Import;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Action.Import.Action_ImportSegyStack;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.project2.Project;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class VolumeStackImportDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener
{
	protected JButton launchButton = new JButton("Launch import");

	protected JButton cancelButton = new JButton("Cancel");

	/**
	 * Its change notifier is wired to this dialog's onChange in the constructor, so every edit of
	 * the stack name re-evaluates the launch state.
	 */
	protected VolumeStackNameSelectionWidget nameSelectionWidget = new VolumeStackNameSelectionWidget(3);

	protected FileWidget fileWidget;

	protected DimensionSelectionWidget dimensionWidget = new DimensionSelectionWidget(3, "Project dimension");

	/**
	 * Not editable, so its text is either the initial empty string or a path returned by the file
	 * chooser in actionPerformed.
	 */
	protected JTextField dictionaryField;

	protected JButton browseButton;

	/**
	 * Status line for the dictionary checks only. updateLaunchState and validateDictionary reset
	 * it to a single space rather than to empty text, which keeps the label's height.
	 */
	protected JLabel statusLabel = new JLabel(" ");

	public VolumeStackImportDialog()
	{
		try
		{
			// Add main widgets
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
			layoutWidget.addComponent(nameSelectionWidget, 0);
			layoutWidget.addComponent(dimensionWidget, 0);
			// The dictionary's import check depends on whether the dimension is 3D, so switching
			// dimension must re-run updateLaunchState.
			dimensionWidget.getChangeSupport().addListener(this);
			// buildDictionaryPanel also assigns dictionaryField and browseButton, which
			// validateDictionary and actionPerformed read. It must therefore run before the first
			// updateLaunchState call below.
			layoutWidget.addComponent(buildDictionaryPanel(), 0);
			fileWidget = new FileWidget(false, 3, "Select SEG-Y stack file", this);
			layoutWidget.addComponent(fileWidget, 10);
			nameSelectionWidget.getChangeNotifier().addListener(this);

			// Add buttons
			LinearLayoutWidget buttonWidget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			buttonWidget.addComponent(launchButton, 0);
			buttonWidget.addComponent(cancelButton, 0);
			launchButton.addActionListener(this);
			cancelButton.addActionListener(this);
			buttonWidget.addSpacing(10);

			// Add everything
			getContentPane().add(layoutWidget, BorderLayout.CENTER);
			getContentPane().add(buttonWidget, BorderLayout.SOUTH);

			// The first check fills the status labels before pack, so the packed size already
			// accounts for their messages.
			updateLaunchState();

			// Configure the window
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			// Keeps the packed height but fixes the width at 650 pixels.
			setSize(650, this.getSize().height);
			setTitle("Create a refraction project using SEG-Y files");
			setLocationRelativeTo(null);
			updateLaunchState();
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Returns null if construction throws, and BorderLayout then receives a null child. On
	 * success, dictionaryField and browseButton are set as a side effect.
	 */
	protected JComponent buildDictionaryPanel()
	{
		try
		{
			LinearLayoutWidget layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3,
					"Select SEG-Y dictionary");

			// Add panel for file selection
			LinearLayoutWidget fileWidget = layoutWidget.addLayout(LinearLayoutWidget.Orientation.Horizontal, 3,
					null, 0);
			dictionaryField = fileWidget.addTextField("", null, 10);
			dictionaryField.setEditable(false);
			browseButton = IconFactory.addButton(fileWidget, ToolbarIcon.FileOpen, "",
					this);

			// Add a label at bottom
			LinearLayoutWidget statusWidget = layoutWidget.addLayout(LinearLayoutWidget.Orientation.Horizontal, 3,
					null, 0);
			statusWidget.addComponent(statusLabel, 10);

			return layoutWidget;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			return null;
		}
	}

	/**
	 * Tests run in a fixed order: empty text, file existence, load plus isValid, then
	 * isValidForImport for the chosen dimension. The first failure writes a red message and
	 * returns false, success writes a blue message, and any exception also yields false.
	 */
	protected boolean validateDictionary()
	{
		try
		{
			// Get file the user selected
			String fileName = dictionaryField.getText();
			statusLabel.setText(" ");

			// If no file selected, return false
			if (fileName.isEmpty() == true)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Please select a  SEG-Y dictionary file");
				return false;
			}

			// If file doesn't exist, return false
			boolean fileExists = FileUtils.fileExists(fileName);
			if (fileExists == false)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("File does not exist");
				return false;
			}

			// Validate the dictionary file
			PreStackDictionary dictionaryFile = new PreStackDictionary();
			dictionaryFile.load(fileName);

			// Check for valid dictionary
			boolean validDictionary = dictionaryFile.isValid();
			if (validDictionary == false)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Not a valid dictionary file");
				return false;
			}

			// Check the dictionary for validity relative to its fields and the
			// user selected dimension
			boolean okayForImport = dictionaryFile
					.isValidForImport(dimensionWidget.getDimension().equalsIgnoreCase("3D"));
			if (okayForImport == false)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(dictionaryFile.errorMessage);
				return false;
			}

			// If all went well, return true
			statusLabel.setForeground(Color.blue);
			statusLabel.setText("Dictionary appears to be okay");
			return true;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			return false;
		}
	}

	public void showDialog()
	{
		try
		{
			setVisible(true);
			this.requestFocus();
			updateLaunchState();
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * The button is disabled first, so an exception part-way leaves it disabled. All three checks
	 * run even after one fails, so each widget's status text is refreshed on every call. The
	 * result is also returned for the launch path.
	 */
	protected boolean updateLaunchState()
	{
		try
		{
			// Clear status message
			statusLabel.setText(" ");
			launchButton.setEnabled(false);
			boolean okayForLaunch = true;

			// First check name selection
			if (nameSelectionWidget.checkName() == false)
			{
				okayForLaunch = false;
			}

			// Check dictionary selection
			if (validateDictionary() == false)
			{
				okayForLaunch = false;
			}

			// Check if the SEGY file is valid
			SegyFile segy = new SegyFile();
			segy.open(fileWidget.getPath());
			if (segy.isValid() == false)
			{
				okayForLaunch = false;
			}

			// If everything went okay, enable launch button
			launchButton.setEnabled(okayForLaunch);
			return okayForLaunch;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			return false;
		}
	}

	/**
	 * The source and data are ignored; any notification simply triggers a full re-check.
	 */
	@Override
	public void onChange(Object source, Object data)
	{
		try
		{
			updateLaunchState();
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * The three buttons are tested in separate if blocks. Only launch and cancel end by disposing
	 * the dialog.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{

			if (e.getSource() == browseButton)
			{
				// Get the file the user selected
				String filter = " Segy dictionary";
				FileNameExtensionFilter filter2 = new FileNameExtensionFilter(
						filter, PreStackDictionary.extensions);
				String fileName = FileDialogs.chooseFile(
						"Select Segy dictionary file", filter2);
				// A cancelled chooser returns null and leaves the previous dictionary path in
				// place.
				if (fileName == null) return;

				// Update the widget
				dictionaryField.setText(fileName);
				updateLaunchState();
			}

			if (e.getSource() == launchButton)
			{

				// Check each of the control panels for valid values
				boolean okay = updateLaunchState();
				if (okay == false) return;

				// Create the Segy import action
				Action_ImportSegyStack action = new Action_ImportSegyStack();

				// Set parameters
				String parentDirectory = Project.getInstance().getStacksPath();
				action.parameters.setString("Dimension", dimensionWidget.getDimension());
				action.parameters.setString("ParentPath", parentDirectory);
				action.parameters.setString("StackName",
						nameSelectionWidget.getStackName());
				action.parameters.setString("DictionaryFile", dictionaryField.getText());
				action.parameters.setString("SEGY", fileWidget.getPath());

				// Launch the action
				Project.getInstance().setAction(action);

				// Close the dialog
				dispose();
			}

			if (e.getSource() == cancelButton)
			{
				this.dispose();
				return;
			}

		} catch (Exception error)
		{
			ErrorLogger.logException(error);
		}
	}
}
