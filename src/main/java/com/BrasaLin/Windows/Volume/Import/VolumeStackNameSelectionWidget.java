/*
 * Provides a text field for a new stack name, a coloured status line and a label showing the
 * directory the stack would occupy. Every edit of the field's document re-runs checkName and then
 * notifies listeners on changeNotifier, so an owner such as the import dialog can re-evaluate.
 * checkName can also be called directly, and it returns whether the name passes.
 */
package com.BrasaLin.Windows.Volume.Import;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.project2.Project;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class VolumeStackNameSelectionWidget extends GridLayoutWidget implements DocumentListener
{
	/**
	 * Fired after each document edit with this widget as the source and null as the data.
	 */
	protected ActionBroadcaster changeNotifier = new ActionBroadcaster();

	protected JTextField nameField = new JTextField("");

	protected JLabel statusLabel = new JLabel("", JLabel.LEFT);

	protected JLabel stackPathLabel = new JLabel("", JLabel.LEFT);

	public VolumeStackNameSelectionWidget(int margin)
	{
		super(margin, "Stack name");

		try
		{

			// Add a listener to the name field
			Document document = nameField.getDocument();
			// Listening to the document rather than to action events means every keystroke, paste
			// or deletion triggers a check, not just pressing Enter.
			document.addDocumentListener(this);

			// Add UI controls
			int row = 0;
			addCell(new JLabel("Name:"), row, 0, 0.0, 0.0);
			addCell(nameField, row, 1, 0.0, 10.0);
			row++;

			// Add a status label
			addCell(new JLabel("Status:"), row, 0);
			addCell(statusLabel, row, 1, 1.0, 10.0);
			row++;

			// Add a label for the stack path
			addCell(new JLabel("Stack path: "), row, 0, 0.0, 0.0);
			addCell(stackPathLabel, row, 1, 1.0, 10.0);
			LayoutHelper.adjustFont(stackPathLabel, -2);
			row++;

			// Initial name check so the status is set from the start
			checkName();
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	public ActionBroadcaster getChangeNotifier()
	{
		return changeNotifier;
	}

	public String getStackName()
	{
		return nameField.getText();
	}

	/**
	 * Checks run in order: length of at least 3, allowed characters, no leading digit, then the
	 * stack directory must not exist. The first failure sets red text and returns false. For
	 * example, "ab" has length 2, which is less than 3, so it fails before any later check. The
	 * path label is only updated once the first three checks pass, so otherwise it still shows the
	 * path from an earlier name.
	 */
	public boolean checkName()
	{
		try
		{
			// Get name
			String name = nameField.getText();
			statusLabel.setText("");

			// Check minimum length
			if (name.length() < 3)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Name must have at least 3 characters");
				return false;
			}

			// Check valid characters only
			boolean isValid = NumberFormatter.isValidName(name, true, false);
			if (isValid == false)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Spaces and special characters not allowed");
				return false;
			}

			// Don't allow names to start with a number
			boolean startsWithNumber = NumberFormatter.startsWithDigit(name);
			if (startsWithNumber == true)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Name cannot start with a number");
				return false;
			}

			// Make sure the path doesn't exist
			String stacksPath = Project.getInstance().getStacksPath();
			// For a stacks path "/data/stacks" and name "abc" this gives "/data/stacks/abc".
			String stackPath = stacksPath + "/" + name;
			// The path is shown before the existence test so that, on a clash, the user sees which
			// directory already exists.
			stackPathLabel.setText(stackPath);
			boolean exists = FileUtils.directoryExists(stackPath);
			if (exists == true)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Stack path already exists");
				return false;
			}

			// Otherwise the name looks okay
			statusLabel.setForeground(Color.blue);
			statusLabel.setText("Name looks okay");

			return true;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			// The colour is not changed here, so it keeps whatever colour the previous check set.
			statusLabel.setText("Exception thrown - check messages");
			return false;
		}
	}

	/**
	 * Status is refreshed before listeners are told, so a listener that calls checkName again sees
	 * the same result.
	 */
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		try
		{
			checkName();
			changeNotifier.notifyListeners(this, null);
		} catch (Exception error)
		{
			ErrorLogger.logException(error);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		try
		{
			checkName();
			changeNotifier.notifyListeners(this, null);
		} catch (Exception error)
		{
			ErrorLogger.logException(error);
		}
	}

	/**
	 * Attribute changes are handled the same way as inserts and removals.
	 */
	@Override
	public void changedUpdate(DocumentEvent e)
	{
		try
		{
			checkName();
			changeNotifier.notifyListeners(this, null);
		} catch (Exception error)
		{
			ErrorLogger.logException(error);
		}
	}
}
