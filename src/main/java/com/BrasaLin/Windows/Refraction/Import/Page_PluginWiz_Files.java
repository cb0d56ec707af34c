/*
 * Provides a wizard page for choosing input files and keeping only those the plugin accepts. A
 * change in the file selector and page entry both run canAdvance. That filters the selected paths
 * through the plugin's quickCheckFile, writes the survivors back to the selector and updates the
 * status label. leavePage copies the selector's list into the shared wizard state, which is where
 * later pages read it.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.PecosCore.Application.SystemInfo;
import com.PecosCore.Plugins.IPlugin;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardState;
import com.PecosCore.Plugins.PluginHost;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class Page_PluginWiz_Files extends LinearLayoutWidget implements ChangeListener2, WizardPage
{
	protected SegyWizardState	wizard;
	protected MultipleFileSelectionWidget	fileSelector	= new MultipleFileSelectionWidget("Select file(s)");

	protected JLabel						statusLabel		= new JLabel(" ");

	protected double						progress		= 0;

	/**
	 * This initializer runs before the constructor body, which then replaces the value with the
	 * plugin passed in.
	 */
	protected IPlugin plugin = PluginHost.getInstance().getPlugin();

	public Page_PluginWiz_Files(SegyWizardState wizardState, IPlugin plugin)
	{
		super(Orientation.Vertical, 3, null);
		try
		{
			wizard = wizardState;
			this.plugin = plugin;

			addComponent(fileSelector, 10);
			addComponent(statusLabel, 0);

			// Subscribes the page so each change to the selection re-runs the filter in
			// canAdvance.
			fileSelector.getChangeSupport().addListener(this);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void reset()
	{
	}

	@Override
	public void onChange(Object publisher, Object object)
	{
		try
		{
			canAdvance();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public ActionBroadcaster getNotifier()
	{
		return null;
	}

	/**
	 * Rebuilds the selection from the files that pass quickCheckFile. A rejected file is dropped
	 * and reported in its own error dialog, so two bad files give two dialogs.
	 */
	protected void validateFiles()
	{
		try
		{
			/* keep only the valid input files */
			ArrayList<String> entries = new ArrayList<>();

			for (String file : fileSelector.getFiles())
			{
				/* On Windows, paths starting with '/' or '\' get an extra leading '\'. */
				if (SystemInfo.currentOS == SystemInfo.OperatingSystem.OS_WINDOWS)
				{
					if ((file.startsWith("/") || file.startsWith("\\")) && !file.startsWith("\\\\") && !file.startsWith("\\/"))
					{
						// A path written as "\host\dir\a.sgy" becomes "\\host\dir\a.sgy". The
						// check, and the list stored back, both use the rewritten form, which is
						// left as it is on later passes.
						file = "\\" + file;
					}
				}

				if (plugin.quickCheckFile(file))
				{
					entries.add(file);
				}
				else
				{
					JOptionPane.showMessageDialog(null, file + " is not a valid input file", " ", JOptionPane.ERROR_MESSAGE);
				}
			}

			// The filtered list replaces the selector's contents, so rejected files disappear from
			// the page as well.
			fileSelector.setFiles(entries, false);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Advancing is allowed once at least one file survives validation. Each call filters the
	 * selection again before counting.
	 */
	@Override
	public boolean canAdvance()
	{
		try
		{
			validateFiles();

			// An empty selection, or one where every file was rejected, shows the red message and
			// blocks advancing.
			if (fileSelector.getFiles().size() < 1)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText("Please select at least one valid file to import");
				return false;
			}
			else
			{
				statusLabel.setForeground(Color.blue);
				statusLabel.setText(" ");
				return true;
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return false;
		}
	}

	@Override
	public void leavePage()
	{
		try
		{
			// The selector's list is stored as it stands, already filtered by the last canAdvance
			// call.
			wizard.files = fileSelector.getFiles();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void enterPage()
	{
		try
		{
			canAdvance();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
}
