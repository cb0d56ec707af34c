/*
 * Hosts a profile manager and two stack comparison views as three tabs, and forwards each profile
 * change from the manager to both comparison tabs. The manager is the only source of the current
 * profile.
 */
package com.BrasaLin.Windows.Stack;

import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;

import javax.swing.JTabbedPane;

public class StackProfileCompositeWidget extends JTabbedPane implements ActionBroadcaster.ChangeListener2, WidgetDescriptor
{
	@Override
	public String getClassName()
	{
		return "com.BrasaLin.Windows.Stack.StackProfileCompositeWidget";
	}
	
	@Override
	public String getTitle()
	{
		return "Profile stacks";
	}

	@Override
	public String getMenuTitle()
	{
		return "Profile stacks";
	}
	
	@Override
	public boolean isClosable()
	{
		return true;
	}
	
	protected StackProfileManagerWidget managerTab;
	protected StackComparisonWidget comparisonTab;
	protected SlidingStackComparisonWidget slidingTab;
	
	public StackProfileCompositeWidget()
	{
		try
		{
			managerTab = new StackProfileManagerWidget();
			comparisonTab = new StackComparisonWidget();
			slidingTab = new SlidingStackComparisonWidget();
			
			addTab("Profile creation / selection", managerTab);
			addTab("Create and view stacks along profile", comparisonTab);
			addTab("Additional stack comparison options", slidingTab);
			
			// The manager's constructor already sent its first profile notification before this
			// listener was added, so the two calls below set the initial labels directly.
			managerTab.getProfileEvents().addListener(this);
			
			slidingTab.updateProfileLabel();
			comparisonTab.updateProfileLabel();
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}	

	public void onChange(Object sender, Object data)
	{
		try
		{
			// Only the manager's profile events are forwarded; both comparison tabs receive the
			// same profile, which may be null.
			if (sender != managerTab) return;
			
			comparisonTab.setCurrentProfile(managerTab.getProfile());
			
			slidingTab.setProfile(managerTab.getProfile());
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}
}
