/*
 * Abstract main window that hosts widgets in one of three layouts, read from AppContext at
 * construction: a single tab pane, a left/right split of two tab panes, or an MDI desktop. Widgets
 * are opened by class name and loaded reflectively. If reuse is asked for and one of that class is
 * already open, it is selected instead. Widgets that implement Numbered get the lowest free
 * instance number. Most tab operations walk the shared tabPanes list and activeTabs, which stay
 * empty and null in MDI mode. Broadcasts are forwarded to the subclass's processEvent, and a
 * three-argument openWidget locks the user onto one tab until enableAllTabs undoes it.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.MDI.MDIDesktopPane;
import com.BrasaLin.Windows.MDI.MDIInternalFrame;
import com.BrasaLin.Windows.MDI.MDIViewMenu;
import com.BrasaLin.Windows.Refraction.Picking.BasicPickWidget_V2;
import com.BrasaLin.Windows.Shared.ButtonDialog;
import com.BrasaLin.Windows.Shared.ButtonTabComponent;
import com.BrasaLin.Windows.Shared.StatusPane;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ToolTipManager;

public abstract class TabbedAppFrame extends JFrame implements WindowHost, Broadcaster.BroadcastListener, WindowListener
{
	protected JMenuBar menuBar = new JMenuBar();
	protected WindowMenu windowMenu;
	
	protected JSplitPane splitPane;
	public JTabbedPane getLeftTabs() {
	    return leftTabs;
	}
    /**
     * Built only in split layout, so the left-side close and remove methods do nothing in other
     * layouts.
     */
    protected JTabbedPane leftTabs = null;

    public JTabbedPane getRightTabs() {
        return rightTabs;
    }

    /**
     * Built only in split layout, alongside leftTabs.
     */
    protected JTabbedPane rightTabs=null;
	public JTabbedPane getTabs() {
        return tabs;
    }

    /**
     * Built only in tabbed layout.
     */
    protected JTabbedPane tabs=null;
	protected MDIViewMenu mdiMenu;
	protected JScrollPane mdiScroll;
	protected MDIDesktopPane desktop;
	/**
	 * Index that was selected in activeTabs when the three-argument openWidget began, or -1 if
	 * nothing was selected then; enableAllTabs reselects it only while it is still in range.
	 */
	protected int savedTabIndex;
	
	protected StatusPane statusPane;
	/**
	 * Read once in the constructor; the panes built from it are never rebuilt here.
	 */
	protected int layoutMode;

    /**
     * Every tab pane of the current layout: left then right in split mode, the single pane in
     * tabbed mode, none in MDI mode.
     */
    protected ArrayList<JTabbedPane> tabPanes = new ArrayList<>();
    /**
     * Target of the three-argument openWidget and the fallback pane in split layout (the left
     * pane); null in MDI mode.
     */
    protected JTabbedPane activeTabs = null;

	public TabbedAppFrame()
	{
		try
		{
			// Registered first, so AppContext hands out this frame as the window host even if a
			// later step fails and is logged.
			AppContext.getInstance().setWindowHost(this);
			getContentPane().setLayout(new BorderLayout());

			// The three checks are independent; a value matching none of them leaves every pane
			// null and tabPanes empty.
			layoutMode = AppContext.getInstance().getWindowLayout();
			if (layoutMode == AppContext.LAYOUT_SPLIT)
			{
				splitPane = new JSplitPane();
                leftTabs = new JTabbedPane();
                rightTabs = new JTabbedPane();
                splitPane.setLeftComponent(leftTabs);
                splitPane.setRightComponent(rightTabs);
                this.getContentPane().add(splitPane, BorderLayout.CENTER);
                tabPanes.add(leftTabs);
                tabPanes.add(rightTabs);
                activeTabs = leftTabs;
			}

			if (layoutMode == AppContext.LAYOUT_TABBED)
			{
				tabs = new JTabbedPane();
				getContentPane().add(tabs,BorderLayout.CENTER);
                tabPanes.add(tabs);
                activeTabs = tabs;
			}

			if (layoutMode == AppContext.LAYOUT_MDI)
			{
				desktop = new MDIDesktopPane();
				mdiScroll = new JScrollPane();
				mdiScroll.getViewport().add(desktop);
				getContentPane().add(mdiScroll, BorderLayout.CENTER);
				mdiMenu = new MDIViewMenu(desktop);
			}
			
			statusPane = new StatusPane(4);
			getContentPane().add(statusPane, BorderLayout.SOUTH);

			// The shared ToolTipManager is application-wide, so this shortens the tooltip delay
			// everywhere, not only in this frame.
			ToolTipManager.sharedInstance().setInitialDelay(10);
			// This subscription is what lets onBroadcast reach processEvent; cleanUpTabs re-adds
			// it after removing all listeners.
			Broadcaster.getInstance().addListener(this);
			this.addWindowListener(this);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Wraps processEvent so an exception from the subclass handler is logged instead of
	 * propagating back to the Broadcaster.
	 */
	public void onBroadcast(Broadcaster.BroadcastEvent event, Object sender, Object data)
	{
		try
		{
			processEvent(event, sender, data);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	abstract public void processEvent(Broadcaster.BroadcastEvent event, Object sender, Object data);
	
	protected void onInit() {}
	
	@Override
	public void closeSelectedTab() {
        try {
            // Acts only in tabbed layout; getSelectedIndex returns -1 on an empty pane, which the
            // guard skips.
            if (tabs!=null) {
                int index = tabs.getSelectedIndex();
                if (index >= 0) {
                    tabs.remove(index);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void closeSelectedLeftTab() {
        try {
            // Split-layout counterpart of closeSelectedTab for the left pane.
            if (leftTabs!=null) {
                int index = leftTabs.getSelectedIndex();
                if (index >= 0) {
                    leftTabs.remove(index);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    @Override
    public void closeSelectedRightTab() {
        try {
            // Split-layout counterpart of closeSelectedTab for the right pane.
            if (rightTabs!=null) {
                int index = rightTabs.getSelectedIndex();
                if (index >= 0) {
                    rightTabs.remove(index);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    protected void removeNonSystemTabs(JTabbedPane pane) {
        try {
            if (pane!=null) {
                // Walks from the last tab down, so a removal does not shift the indexes still to
                // be visited. With tabs [A, System, B], it removes B at index 2, keeps System at 1
                // and removes A at 0.
                for (int index = pane.getTabCount() - 1; index >= 0; index--) {
                    String title = pane.getTitleAt(index);
                    // Only an exact title of batch or system, in any case, is kept; a title such
                    // as "System #2" does not match and is removed.
                    boolean batchTab = title.equalsIgnoreCase("batch");
                    boolean systemTab = title.equalsIgnoreCase("system");
                    boolean doNotClose = batchTab || systemTab;
                    if (!doNotClose) {
                        pane.remove(index);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
	
	@Override
	public void removeNonSystemLeftTabs() {
	    try {
            removeNonSystemTabs(leftTabs);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void removeNonSystemRightTabs() {
        try {
            removeNonSystemTabs(rightTabs);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
	
	@Override
	public void cleanUpTabs() {
        try {
            // In MDI mode tabPanes is empty, so no desktop frames are closed here.
            for (JTabbedPane pane:tabPanes) {
                removeNonSystemTabs(pane);
            }

            // After every listener is removed, only this frame is added back, so earlier
            // subscriptions, including those of removed widgets, no longer receive broadcasts.
            Broadcaster.getInstance().removeAllListeners();
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			Broadcaster.getInstance().addListener(this);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Enables or disables whole top-level menus. A disabled JMenu cannot be opened, while its
	 * items keep their own enabled flags.
	 */
	protected void setMenusEnabled(boolean value)
	{
		try
		{
			int count = menuBar.getMenuCount();
			for (int i = 0; i < count; i++)
				menuBar.getMenu(i).setEnabled(value);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void enableAllTabs() {
        try {
            setMenusEnabled(true);
            // Undoes the lock set by the three-argument openWidget: menus come back and every tab
            // of every pane is enabled again.
            for (JTabbedPane pane : tabPanes) {
                for(int i=0; i< pane.getTabCount(); i++) {
                    pane.setEnabledAt(i,true);
                }
            }
            // The range check skips a saved index of -1 and one left out of range because tabs
            // were removed while the lock was on.
            if ((savedTabIndex >= 0) && (savedTabIndex < activeTabs.getTabCount())) {
                activeTabs.setSelectedIndex(savedTabIndex);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
	
	@Override
	public JComponent openWidget(String className, String title, String toolTip)
	{
		try
		{
			// Returns null in MDI layout, where activeTabs is never set.
			if (activeTabs == null) return null;
			// Remembered so that enableAllTabs can restore this selection once the locked widget
			// is done.
			savedTabIndex = activeTabs.getSelectedIndex();
			setMenusEnabled(false);

			// Suppresses the left/right dialog so the widget goes into the active pane. The flag
			// is reset because openWidget catches its own exceptions.
			askTabTarget = false;
            // With reuse on, an open tab of the same class is selected instead of a new widget
            // being created.
            openWidget(className, title, toolTip, true);
			askTabTarget = true;

			// In split layout, the widget can be in either pane. The pane whose selected component
			// is of the requested class (name compared ignoring case) is taken, and activeTabs is
			// the fallback.
			JTabbedPane openedTabs = activeTabs;
			for (JTabbedPane candidate : tabPanes) {
				java.awt.Component selected = candidate.getSelectedComponent();
				if (selected != null && selected.getClass().getName().equalsIgnoreCase(className)) {
					openedTabs = candidate;
					break;
				}
			}
			int index = openedTabs.getSelectedIndex();
                // Every tab in every pane is disabled, then only the opened widget's tab is
                // re-enabled, so the user stays on it until enableAllTabs runs.
                for (JTabbedPane pane : tabPanes) {
                    for (int i = 0; i < pane.getTabCount(); i++)
                        pane.setEnabledAt(i, false);
                }
                openedTabs.setEnabledAt(index, true);
			return (JComponent)openedTabs.getSelectedComponent();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return null;
		}
	}
	
	@Override
	public void openWidget(String className, String title, String toolTip, boolean reuseExisting)
	{
		try
		{
		    // Matched by exact class name, ignoring case. It is set before creation, so it
		    // reflects the last request even if the widget then fails to load.
		    basicPickOpen = className.equalsIgnoreCase(BasicPickWidget_V2.class.getName());
			// The constructor sets at most one of tabs, splitPane and desktop, so at most one of
			// these branches runs.
			if (tabs != null)
				addWidgetToTabs(className, title, toolTip, reuseExisting);
			if (splitPane != null)
            addWidgetChoosingPane(className, title, toolTip, reuseExisting);
			if (desktop != null)
				addWidgetToDesktop(className, reuseExisting, title, toolTip);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

    protected boolean basicPickOpen;
    @Override
    public void refreshWindows() {
        getContentPane().revalidate();
        getContentPane().repaint();
    }

    @Override
    public WindowHost getRootHost() {
        return this;
    }

    @Override
    public void openWindow(JComponent component, String title, String toolTip) {
        try {
            // Adds an already built component with no reuse check, numbering or close button. In
            // split layout, it always goes to the left pane.
            if (tabs != null) {
                tabs.addTab(title, null,component, toolTip);
                tabs.setSelectedIndex(tabs.getTabCount() - 1);
            }
            if (leftTabs != null) {
                leftTabs.addTab(title, null,component, toolTip);
                leftTabs.setSelectedIndex(leftTabs.getTabCount() - 1);
            }
            if (desktop != null) {
                // Only the tooltip is passed to the internal frame; the title is not used in MDI
                // layout.
                MDIInternalFrame frame = new MDIInternalFrame(component, toolTip);
                desktop.addFrame(frame);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

	/**
	 * Searches the panes in tabPanes order (left before right) and selects the first tab whose
	 * component's class name matches, ignoring case. Returns false when none matches, in MDI
	 * layout, or on any exception.
	 */
	protected boolean selectExistingTab(String className)
	{
		try
		{
            for (JTabbedPane pane:tabPanes) {
                for (int i = 0; i < pane.getTabCount(); i++) {
                    if (pane.getComponentAt(i).getClass().getName().equalsIgnoreCase(className)) {
                        pane.setSelectedIndex(i);
                        return true;
                    }
                }
            }
			return false;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return false;
		}
	}
	
	/**
	 * Creates the widget by reflection and adds it as the selected last tab of pane, unless reuse
	 * finds an existing one. With reuse on, a new tab keeps the plain title; without it, Numbered
	 * widgets get a " #n" suffix. AppContext.pendingWidget is cleared only after a tab is actually
	 * added, not when an existing tab is reused or creation fails.
	 */
	protected void addWidgetTab(JTabbedPane pane, String className, String title, String toolTip, boolean reuseExisting)
	{
		try
		{

            boolean applyKillButton=true;
            try {
                // Read on every add, so toggling the kill-button item in the Window menu affects
                // tabs opened afterwards, while open tabs keep their header.
                applyKillButton = Preferences.userRoot().getBoolean("KillButton", true);
            }
            catch (Exception ex)
            {
                // keep the default
            }

            if (reuseExisting && selectExistingTab(className))
				return;

			// Uses this frame's class loader and the no-argument constructor. A missing class or
			// constructor throws and is logged; an instance that is not a JComponent is dropped
			// silently.
			Class<?> widgetClass = this.getClass().getClassLoader().loadClass(className);
			if (widgetClass == null) return;
			Object object = widgetClass.newInstance();
			if (!(object instanceof JComponent)) return;	
			JComponent component = (JComponent) object;
			// Taken before addTab, so it is the index the new tab will get.
			int index = pane.getTabCount();
			if (reuseExisting)
			{
				pane.addTab(title, null, component, toolTip);
				pane.setSelectedIndex(index);
                if (applyKillButton)
                    pane.setTabComponentAt(index, new ButtonTabComponent(pane));
				AppContext.getInstance().pendingWidget = null;
				return;
			}

			// numbered widgets get the lowest number not yet used by an open widget of the same kind
			boolean isBasicPick =  component instanceof BasicPickWidget_V2;
			// Pick widgets are numbered per mode, across every pane and regardless of exact class.
			// Only the numbers of open picks in the same mode are collected, so two modes can each
			// have a #1.
			if (isBasicPick) {
				BasicPickWidget_V2 pick = (BasicPickWidget_V2) component;
                BasicPickWidget_V2.WidgetMode mode = pick.getMode();

                IdFilter filter = new IdFilter();
				for (JTabbedPane otherPane : tabPanes) {
                    for (int j = 0; j < otherPane.getTabCount(); j++) {
                        if (otherPane.getComponentAt(j) instanceof BasicPickWidget_V2) {
                            BasicPickWidget_V2 otherPick = (BasicPickWidget_V2) otherPane.getComponentAt(j);
                            if (otherPick.getMode() == mode)
                                filter.put(otherPick.getNumber(), j);
                        }
                    }
                }

				// Finds the smallest absent number from 1 up. With numbers 1, 2 and 4 in use, t
				// goes 1, 2, 3 and stops at 3; with none in use, it stays 1.
				int t = 1;
				while (filter.contains(t)) t++;

				pick.setNumber(t);
                title += " #" + Integer.toString(t);
            }

			boolean isNumbered = component instanceof Numbered;
			// Other Numbered widgets are numbered per class name, compared ignoring case; a pick
			// widget is excluded because it was numbered by mode above.
			if (isNumbered && !isBasicPick)
			{
				Numbered numbered = (Numbered)component;

                IdFilter filter = new IdFilter();

                for (JTabbedPane otherPane : tabPanes) {
                    for (int j = 0; j < otherPane.getTabCount(); j++) {
                        if (otherPane.getComponentAt(j).getClass().getName().equalsIgnoreCase(className)) {
                            if (otherPane.getComponentAt(j) instanceof Numbered)
                                filter.put(((Numbered)otherPane.getComponentAt(j)).getNumber(), j);
                        }
                    }
                }

				int t = 1;
				while (filter.contains(t)) t++;
				numbered.setNumber(t);
                title += " #" + Integer.toString(t);
            }

			// Shared by numbered and plain widgets; by this point the title already carries any "
			// #n" suffix.
			pane.addTab(title, null, component, toolTip);
			pane.setSelectedIndex(index);
            if (applyKillButton)
                pane.setTabComponentAt(index, new ButtonTabComponent(pane));
			AppContext.getInstance().pendingWidget = null;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

    /**
     * When true, adds in split layout ask the user which side to use; the three-argument
     * openWidget turns it off for one call.
     */
    public boolean askTabTarget = true;
	/**
	 * Created on the first prompt and reused for later ones.
	 */
	protected ButtonDialog tabChoice = null;

	protected void addWidgetChoosingPane(String className, String title, String toolTip, boolean reuseExisting) {
        try {
            JTabbedPane pane = activeTabs;
            // Any selectedIndex other than 0 or 1 leaves pane as activeTabs, which is the left
            // pane in split layout.
            if (askTabTarget) {
                if (tabChoice == null)
                    tabChoice = new ButtonDialog(LinearLayoutWidget.Orientation.Horizontal, null, "", "Add to left tabs", "Add to right tabs");
                tabChoice.show();
                if (tabChoice.selectedIndex == 0) pane = leftTabs;
                if (tabChoice.selectedIndex == 1) pane = rightTabs;
            }
            addWidgetTab(pane, className, title, toolTip, reuseExisting);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    protected void addWidgetToTabs(String className, String title, String toolTip, boolean reuseExisting)
	{
		try
		{
			addWidgetTab(tabs, className, title, toolTip, reuseExisting);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
		
	/**
	 * MDI counterpart of addWidgetTab. Frames whose content is of the same class are scanned: with
	 * reuse on, the first match is brought to the front and nothing is created; otherwise the
	 * numbers of matching Numbered contents are collected. Frames that are not MDIInternalFrame
	 * are ignored.
	 */
	protected void addWidgetToDesktop(String className, boolean reuseExisting, String title, String toolTip)
	{
		try
		{
            IdFilter filter = new IdFilter();
			JInternalFrame[] frames = desktop.getAllFrames();
			if (frames != null)
			{
				for (int i = 0; i < frames.length; i++)
				{
					if (frames[i] instanceof MDIInternalFrame)
					{
						JComponent content = ((MDIInternalFrame)frames[i]).getContent();
						if (content.getClass().getName().equalsIgnoreCase(className))
						{
							if (reuseExisting)
							{
								frames[i].moveToFront();
								return;
							}	
							if (content instanceof Numbered)
							{
								Numbered numbered = (Numbered)content;
								filter.put(numbered.getNumber(),i);
							}
						}
					}
				}
			}
			
			Class<?> widgetClass = this.getClass().getClassLoader().loadClass(className);
			if (widgetClass == null) return;		
			Object object = widgetClass.newInstance();
			if (!(object instanceof JComponent)) return;		
			JComponent component = (JComponent) object;
			if (component == null) return;
	
			if (component instanceof Numbered)
			{
				Numbered numbered = (Numbered)component;
				// With #1 and #2 already open, n stops at 3. The suffix goes on the tooltip, since
				// that is the only text the frame receives.
				int n = 1;
				while (filter.contains(n)) n++;
				numbered.setNumber(n);
                toolTip += " #" + Integer.toString(n);
			}
		
			MDIInternalFrame frame = new MDIInternalFrame(component, toolTip);
			desktop.addFrame(frame);
			AppContext.getInstance().pendingWidget = null;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	// WindowListener
	
	@Override
	public void windowActivated(WindowEvent e) {};
	/**
	 * Window events are ignored here; because the constructor registers this frame as its own
	 * window listener, a subclass only has to override the handler it needs.
	 */
	@Override
	public void windowClosed(WindowEvent e) {};
	@Override
	public void windowClosing(WindowEvent e) {};
	@Override
	public void windowDeactivated(WindowEvent e) {};
	@Override
	public void windowDeiconified(WindowEvent e) {};
	@Override
	public void windowIconified(WindowEvent e) {};
	@Override
	public void windowOpened(WindowEvent e) {};	
}
