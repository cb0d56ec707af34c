/*
 * Builds the page where the user names the output statics column, and checks that name whenever it
 * or the overwrite choice changes. validateName is called by text edits through the
 * DocumentListener methods, by the overwrite checkbox, by reset and by canAdvance. It both colours
 * the status label and sets the model's staticsColumnName. The overwrite checkbox is shown only
 * when the prefixed column already exists, and checking it turns that case from an error into an
 * accepted overwrite. leavePage sets the anisotropy mode to Normal.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.refraction.StaticsModel;
import com.BrasaLin.survey.SurveyTools;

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

/**
 * Lets the user name the statics column that the results are written to.
 *
 */
public class Page_Static_Name extends LinearLayoutWidget implements WizardPage, ActionListener,
	ItemListener,DocumentListener
{
	protected StaticsModel delayTimeSettings;

	/**
	 * Replaced in the constructor by the field addTextField returns; the document listener is
	 * attached to that field.
	 */
	protected JTextField nameField=new JTextField("Version1");
	protected JLabel statusLabel=new JLabel("");
	protected JCheckBox overwriteCheckBox=new JCheckBox("Overwrite existing statics values");
	/**
	 * Colour of the status message for an accepted overwrite.
	 */
	protected Color okColor=new Color(150,150,0);

	public Page_Static_Name(StaticsModel inSettings)
	{
		super(Orientation.Vertical,3,null);
		try
		{
			delayTimeSettings=inSettings;

			nameField=addTextField("Name of the statics field:","Version1",null);
    		nameField.getDocument().addDocumentListener(this);
    		addComponent(statusLabel,0);
    		addComponent(overwriteCheckBox,0);
    		// Unchecked at start, so an existing column name fails validation until the user
    		// chooses to overwrite.
    		overwriteCheckBox.setSelected(false);
    		overwriteCheckBox.addActionListener(this);

			addSpacing(10);
			// This runs after delayTimeSettings is assigned because validateName writes
			// staticsColumnName into it.
			validateName();
		} catch(Exception LocalError)
		{
			ErrorLogger.logError(LocalError);
		}
	}

	@Override
	public void reset()
	{
		try
		{
			validateName();
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource()==overwriteCheckBox)
			{
				validateName();
			}
		}catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}

	}

	@Override
	public void itemStateChanged(ItemEvent event)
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
		// Advancing is allowed only when the current name passes, and the call also refreshes
		// staticsColumnName just before the page is left.
		return validateName();
	}

	@Override
	public void leavePage()
	{
		try
		{
			// Leaving this page always sets anisotropy to Normal; the page offers no other choice.
			delayTimeSettings.anisotropy=StaticsModel.AnisotropyMode.Normal;
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}
	}

	@Override
	public void enterPage()
	{
	}


	/**
	 * Returns whether the typed name can be used. Only on success is staticsColumnName set, to
	 * "STATICS_" plus the name; for example, "Version1" gives "STATICS_Version1". It runs on every
	 * text change, overwrite toggle, reset and canAdvance.
	 */
	public boolean validateName()
	{
		try
		{
			// Cleared first, so any rejected name, including one that hits the exception path,
			// leaves staticsColumnName empty.
			delayTimeSettings.staticsColumnName="";
			final String theStaticsName=nameField.getText();
			statusLabel.setText("");
			// For example, "ab" fails here with a red message and the page cannot advance.
			if(theStaticsName.length()< 3)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Name must have at least 3 characters");
				return false;
			}

			if(NumberFormatter.isValidName(theStaticsName,true,false)==false)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Spaces and special characters not allowed");
				return false;
			}

			final String fullColumnName="STATICS_"+theStaticsName;
			boolean overwriting=overwriteCheckBox.isSelected();
			boolean theExists=SurveyTools.columnExistsInTables(fullColumnName,true,true);
			// The box is hidden when the column is new, so it appears only when it can change the
			// result; its checked state is kept while hidden.
			overwriteCheckBox.setVisible(theExists);
			// An existing column is accepted only with overwrite checked; otherwise the name is
			// rejected.
			if(theExists)
			{
				if(overwriting) {
					delayTimeSettings.staticsColumnName=fullColumnName;
					statusLabel.setForeground(okColor);
					statusLabel.setText(String.format("Statics values in %s will be overwritten", fullColumnName));
					return true;
				}
				else {
					statusLabel.setForeground(Color.red);

					statusLabel.setText(String.format("Statics column %s already exists", fullColumnName));

					return false;
				}
			}
			else
			{
				delayTimeSettings.staticsColumnName=fullColumnName;
				statusLabel.setForeground(Color.blue);
				statusLabel.setText(String.format("Statics written to column %s", fullColumnName));
				return true;
			}
		}catch(Exception theError)
		{
			ErrorLogger.logError(theError);
			return false;
		}
	}

	@Override
	public void insertUpdate(DocumentEvent arg0)
	{
		try
		{
			// Every insert, removal or attribute change re-runs validation, so the status follows
			// each keystroke.
			validateName();
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}

	}

	@Override
	public void removeUpdate(DocumentEvent arg0)
	{
		try
		{
			validateName();
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}

	}

	@Override
	public void changedUpdate(DocumentEvent arg0)
	{
		try
		{
			validateName();
		} catch(Exception theError)
		{
			ErrorLogger.logError(theError);
		}

	}


}
