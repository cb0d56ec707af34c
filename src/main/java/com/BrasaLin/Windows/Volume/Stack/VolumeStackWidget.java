/*
 * Shows two tabs over one Survey created from the project's title: a profile viewer built on that
 * survey and a table view of the "Trace" table in the survey's database. Both tabs share the same
 * Survey instance.
 */
package com.BrasaLin.Windows.Volume.Stack;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.JDBC.TableWrapperWidget;
import com.BrasaLin.database.Database;
import com.BrasaLin.project2.Project;
import com.BrasaLin.project2.Survey;
import com.BrasaLin.survey.VolumeSource;

import javax.swing.JTabbedPane;

public class VolumeStackWidget extends LinearLayoutWidget
{
	protected Survey stackModel;

	protected JTabbedPane tabs = new JTabbedPane();

	protected TableWrapperWidget traceTable;

	protected VolumeStack_SimpleViewerWidget profileViewer;

	public VolumeStackWidget()
	{
		super(LinearLayoutWidget.Orientation.Vertical, 0, null);

		try
		{
			// Add the tabs
			String surveyName = Project.getInstance().title;
			// A new Survey is created each time this widget is built, named after the current
			// project title.
			this.stackModel = new Survey(surveyName);
			addComponent(tabs, 10);

			// Get the stack database
			Database stackDatabase = stackModel.getDatabase();

			// Create the trace table
			traceTable = new TableWrapperWidget(stackDatabase,
					"Trace", VolumeSource.StackTraceTable);

			// Create the profile viewer
			profileViewer = new VolumeStack_SimpleViewerWidget(
					stackModel);

			// Profiles is added first, so it is the tab shown initially.
			tabs.addTab("Profiles", profileViewer);
			tabs.addTab("Trace table", traceTable);

		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

}
