/*
 * Asks for the name of the statics column and decides whether the wizard may go on. validateName
 * builds the column name by prefixing STATICS_ to the typed name and checks its length, its
 * characters and whether that column already exists. It shows the result in a coloured status line
 * and stores the column name in the shared model only when the name is usable. It runs on
 * construction, on reset, on every text edit through the document listener and on each toggle of
 * the overwrite checkbox, and canAdvance returns its result. leavePage only sets the anisotropy
 * mode.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.refraction.StaticsModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

// -------------------------------------------------------------------------------------------
// Wizard page that gets the name of the statics column and the overwrite setting
// -------------------------------------------------------------------------------------------
public class Page_IMB_Static_Name extends LinearLayoutWidget implements WizardPage, ActionListener, ItemListener, DocumentListener
{
	protected DatumStaticsModel model;

	protected JTextField nameField = new JTextField("Version1");
	protected JLabel statusLabel = new JLabel("");
	protected JCheckBox overwriteCheckBox = new JCheckBox("Overwrite existing statics values");

	/**
	 * Status colour when an existing column will be overwritten; a new column uses blue and
	 * rejected names use red.
	 */
	protected Color successColor = new Color(150, 150, 0);

	public Page_IMB_Static_Name(DatumStaticsModel newModel)
	{
		super(LinearLayoutWidget.Orientation.Vertical, 3, null);

		try
		{
			model = newModel;

			// The returned field replaces the one created at declaration, which is why the
			// document listener is attached to this one.
			nameField = this.addTextField("Name of the statics field:", "Version1", null);
			nameField.getDocument().addDocumentListener(this);

			this.addComponent( statusLabel, 0 );

			this.addComponent(overwriteCheckBox, 0);
			overwriteCheckBox.setSelected(false);
			overwriteCheckBox.addActionListener(this);

			this.addSpacing(10);
			this.validateName();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void reset()
	{
		try
		{
			this.validateName();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		try
		{
			if (actionEvent.getSource() == overwriteCheckBox)
				this.validateName();
		}
		catch (Exception exception)
		{
			ErrorLogger.log(exception);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent arg0)
	{
	}

	@Override
	public boolean canAdvance()
	{
		return this.validateName();
	}

	@Override
	public void leavePage()
	{
		try
		{
			model.anisotropy = StaticsModel.AnisotropyMode.Normal;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void enterPage()
	{
	}

	@Override
	public ActionBroadcaster getNotifier()
	{
		return null;
	}

	public boolean validateName()
	{
		try
		{
			// Cleared first so every rejecting path leaves the model with no column name, matching
			// a false return.
			model.staticsColumnName = "";

			String name = nameField.getText();

			statusLabel.setText("");

			// For example, ab is rejected here, while Line7 goes on to the character check.
			if (name.length() < 3)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Name must have at least 3 characters");
				return false;
			}

			if (!(NumberFormatter.isValidName(name, true, false)))
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Spaces and special characters not allowed");
				return false;
			}

			// Line7 becomes STATICS_Line7, the name checked for existence and stored in the model.
			String columnName = "STATICS_" + name;

			boolean columnExists = SurveyTools.columnExistsInTables(columnName,true,true);

			// The overwrite checkbox is shown only when a column with this name exists, and its
			// state matters only in that case.
			overwriteCheckBox.setVisible(columnExists);

			if (columnExists)
			{
				// An existing column is accepted only when overwriting it has been ticked.
				if (overwriteCheckBox.isSelected())
				{
					model.staticsColumnName = columnName;
					statusLabel.setForeground(successColor);
					statusLabel.setText(String.format("Statics values in %s will be overwritten", columnName));
					return true;
				}
				else
				{
					statusLabel.setForeground(Color.red);
					statusLabel.setText(String.format("Statics column %s already exists", columnName));
					return false;
				}
			}
			else
			{
				model.staticsColumnName = columnName;
				statusLabel.setForeground(Color.blue);
				statusLabel.setText(String.format("Statics written to column %s", columnName));
				return true;
			}
		}
		catch (Exception exception)
		{
			ErrorLogger.log(exception);
		}

		// Reached only when one of the checks threw, so the page then refuses to advance.
		return false;
	}

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		try
		{
			this.validateName();
		}
		catch (Exception exception)
		{
			ErrorLogger.log(exception);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		try
		{
			this.validateName();
		}
		catch (Exception exception)
		{
			ErrorLogger.log(exception);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		try
		{
			this.validateName();
		}
		catch (Exception exception)
		{
			ErrorLogger.log(exception);
		}
	}
}
