/*
 * Hosts geometry projects in a split pane, with a project manager on the left and project tabs on
 * the right. onChange reads the manager's current selection and either selects the tab already
 * open for it or opens a new pattern or SPS project tab, depending on the origin.
 */
package com.BrasaLin.Windows.Geometry;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Shared.ButtonTabComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class SPSTopLevelWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener,
	WidgetDescriptor, ActionListener, ItemListener
{
	protected JTabbedPane tabs;
	protected GeometryProjectManagerWidget projectManager;

	/**
	 * The class name returned below is the fully qualified name of this class.
	 */
	@Override
	public String getClassName()
	{
		return("com.BrasaLin.Windows.Geometry.SPSTopLevelWidget");
	}

	@Override
	public String getTitle()
	{
		return("Geom/SPS");
	}

	@Override
	public String getMenuTitle()
	{
		return("Geom/SPS");
	}

	@Override
	public boolean isClosable()
	{
		return(true);
	}

	public SPSTopLevelWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		try
		{
			tabs = new JTabbedPane();
			setRightComponent(tabs);
			setLeftComponent(createLeftPanel());
			setOneTouchExpandable(true);
			// Registered with the shared broadcaster, though onBroadcast returns without acting on
			// any event.
			Broadcaster.getInstance().addListener(this);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}

		return;
	}

	protected JComponent createLeftPanel()
	{
		JComponent rv = null;

		try
		{
			LinearLayoutWidget ll;

			ll = LinearLayoutWidget.create(0, null);
			// The manager is given this widget; its selectedName and selectedOrigin fields are
			// what onChange reads.
			projectManager = new GeometryProjectManagerWidget(this);
			ll.addComponent(projectManager, 10);
			rv = ll;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}

		return(rv);
	}

	@Override
	public void itemStateChanged(ItemEvent ev)
	{
		return;
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		return;
	}

	public void onBroadcast(Broadcaster.BroadcastEvent event, Object info1, Object info2)
	{
		return;
	}

	/**
	 * Tab titles take the form name(origin), e.g. name "A" with origin "B" gives "A(B)". A tab
	 * whose title matches ignoring case is selected instead of being duplicated, and an origin
	 * matching neither constant adds nothing.
	 */
	public void onChange(Object source, Object event)
	{
		try
		{
			String name;
			String origin;
			String title;

			name = projectManager.selectedName;
			origin = projectManager.selectedOrigin;
			title = String.format("%s(%s)", name, origin);

			// Don't duplicate tabs
			for(int itab = 0; itab < tabs.getTabCount(); itab++)
				{
					if(tabs.getTitleAt(itab).equalsIgnoreCase(title))
						{
							tabs.setSelectedIndex(itab); // set to existing tab
							return;
						}
				}

			if(origin.equalsIgnoreCase(ColumnNames.ORIGIN_PATTERN))
				{
					tabs.addTab(title, new PatternProjectWidget(name));
					// addTab appends, so the new tab sits at the last index, and that index is the
					// one given the ButtonTabComponent.
					tabs.setTabComponentAt(tabs.getTabCount() - 1, new ButtonTabComponent(tabs));
				}

			if(origin.equalsIgnoreCase(ColumnNames.ORIGIN_SPS))
				{
					tabs.addTab(title, new SPSProjectWidget(name));
					tabs.setTabComponentAt(tabs.getTabCount() - 1, new ButtonTabComponent(tabs));
				}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}

		return;
	}
}
