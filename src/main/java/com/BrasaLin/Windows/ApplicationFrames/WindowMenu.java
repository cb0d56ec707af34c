/*
 * Builds the Window menu inside the given menu bar and handles its clicks. Which items exist
 * depends on the layout read from AppContext at construction: close commands for the tabbed or
 * split layout, next-start layout choices, system, batch and job entries, a kill-button checkbox
 * and three font choices. Layout and font choices are only stored in user preferences. Close and
 * open commands go to the WindowHost that AppContext holds at click time.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Batch.BatchMonitorPanel;
import com.BrasaLin.Job.JobManagerPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class WindowMenu implements ActionListener
{
	protected JMenu menu = new JMenu("Window");
	/**
	 * Item fields stay null when the current layout does not offer them. actionPerformed compares
	 * event sources against these fields, so an unset item simply never matches.
	 */
	protected JMenuItem tabbedLayoutItem;
	protected JMenuItem splitLayoutItem;
	protected JMenuItem closeAllWindowsItem;
	protected JMenuItem closeWindowItem;
	protected JMenuItem systemItem;
	protected JMenuItem batchItem;
	protected JMenuItem jobManagerItem;

	/**
	 * The four left/right close items are created only in split layout.
	 */
	protected JMenuItem closeLeftItem;
	protected JMenuItem closeAllLeftItem;
	protected JMenuItem closeRightItem;
	protected JMenuItem closeAllRightItem;

	protected JMenuItem normalFontItem;
	protected JMenuItem smallFontItem;
	protected JMenuItem smallestFontItem;
    /**
     * Created eagerly and given this listener directly, unlike the items built through createItem.
     */
    protected JCheckBoxMenuItem killButtonItem = new JCheckBoxMenuItem("Show kill button on tabs");
	
	public WindowMenu(JMenuBar menu)
	{
		try
		{
			// The layout is read once, and the menu is not rebuilt if it changes later.
			int mode = AppContext.getInstance().getWindowLayout();

            menu.add(this.menu);
			if (mode == AppContext.LAYOUT_TABBED)
			{
				closeWindowItem = createItem(this.menu, "Close window");
                closeAllWindowsItem = createItem(this.menu, "Close all windows");
                this.menu.addSeparator();
			}
			else if(mode == AppContext.LAYOUT_SPLIT) {
			    closeLeftItem = createItem(this.menu,"Close left window");
                closeRightItem = createItem(this.menu,"Close right window");
                closeAllLeftItem = createItem(this.menu,"Close all left windows");
                closeAllRightItem = createItem(this.menu,"Close all right windows");
            }

            systemItem = createItem(this.menu, "System window (errors, environment...)");
			batchItem = createItem(this.menu, "Batch process monitor");
			jobManagerItem = createItem(this.menu, "Job manager");
			this.menu.addSeparator();

            if (mode == AppContext.LAYOUT_TABBED)
		        splitLayoutItem = createItem(this.menu, "Next time use split tabs layout");
			if (mode == AppContext.LAYOUT_MDI)
			{
				tabbedLayoutItem = createItem(this.menu, "Next time use tabbed layout");
				splitLayoutItem = createItem(this.menu,"Next time use split tabbed layout");
			}
           if (mode == AppContext.LAYOUT_SPLIT)
                tabbedLayoutItem = createItem(this.menu, "Next time use tabbed layout");

            try {
                // Defaults to true when nothing is stored, the same default addWidgetTab uses when
                // deciding on the tab close button.
                boolean applyKillButton = Preferences.userRoot().getBoolean("KillButton", true);
                this.menu.addSeparator();
                killButtonItem.addActionListener(this);
                this.menu.add(killButtonItem);
                killButtonItem.setState(applyKillButton);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            this.menu.addSeparator();
			
			normalFontItem = createItem(this.menu, "Next time use normal size font");
			smallFontItem = createItem(this.menu, "Next time use small font");
			smallestFontItem = createItem(this.menu, "Next time use smallest size font");

			// fontSize values 0, -1 and -2 map to normal, small and smallest. The current size
			// gets a "Using" caption and its selected flag set; the others keep their "Next time"
			// caption.
			if (AppContext.getInstance().fontSize == 0) normalFontItem.setText("Using normal size font");
			if (AppContext.getInstance().fontSize == -1) smallFontItem.setText("Using small font");
			if (AppContext.getInstance().fontSize == -2) smallestFontItem.setText("Using smallest font");
			normalFontItem.setSelected(AppContext.getInstance().fontSize == 0);
			smallFontItem.setSelected(AppContext.getInstance().fontSize == -1);
			smallestFontItem.setSelected(AppContext.getInstance().fontSize == -2);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Adds a captioned item with this object as its listener; if that fails, it returns null and
	 * the matching field stays null.
	 */
	protected JMenuItem createItem(JMenu menu, String caption)
	{
		try
		{
			JMenuItem menuItem = new JMenuItem(caption);
			menu.add(menuItem);
			menuItem.addActionListener(this);
			return menuItem;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
            // Flips the stored flag instead of reading the checkbox, then sets the checkbox to the
            // new value so both agree. It returns before the shared preference writes below.
            if (event.getSource() == killButtonItem) {
                Preferences preferences = Preferences.userRoot();
                boolean applyKillButton = preferences.getBoolean("KillButton", true);
                preferences.putBoolean("KillButton", !applyKillButton);
                preferences.sync();
                killButtonItem.setState(!applyKillButton);
                return;
            }

			WindowHost host = AppContext.getInstance().getWindowHost();
			Preferences preferences = Preferences.userRoot();
			// Layout and font choices only write preferences; nothing here applies them to the
			// running frame.
			if (event.getSource() == tabbedLayoutItem) preferences.putInt("WindowLayout", AppContext.LAYOUT_TABBED);
			if (event.getSource() == splitLayoutItem) preferences.putInt("WindowLayout", AppContext.LAYOUT_SPLIT);
			if (event.getSource() == normalFontItem) preferences.putInt("FontSize", 0);
			if (event.getSource() == smallFontItem) preferences.putInt("FontSize", -1);
			if (event.getSource() == smallestFontItem) preferences.putInt("FontSize", -2);
			// Runs for every item other than the checkbox, including close and open commands that
			// wrote nothing.
			preferences.sync();
			preferences.flush();

			if (event.getSource() == closeWindowItem) {
                host.closeSelectedTab();
                return;
            }

			if (event.getSource() == closeAllWindowsItem) {
                host.cleanUpTabs();
                return;
            }

            // These split-layout items do not return. Their fields are null in other layouts, so
            // at most one of the four matches.
            if (event.getSource() == closeLeftItem) host.closeSelectedLeftTab();
            if (event.getSource() == closeRightItem) host.closeSelectedRightTab();
            if (event.getSource() == closeAllLeftItem) host.removeNonSystemLeftTabs();
            if (event.getSource() == closeAllRightItem) host.removeNonSystemRightTabs();

            if (event.getSource() == systemItem) {
                // Opened without reuse, so each click adds another System tab. Its plain title
                // "System" exempts it from the close-all commands.
                host.openWidget(SystemWidget.class.getName(), "System", "System", false);
                return;
            }

			if (event.getSource() == batchItem) {
                // Batch and job manager reuse an open tab; the "Batch" title also exempts that tab
                // from the close-all commands, while "Jobs" is not exempt.
                host.openWidget(BatchMonitorPanel.class.getName(), "Batch", "Batch", true);
                return;
            }

			if (event.getSource() == jobManagerItem) {
                host.openWidget(JobManagerPanel.class.getName(), "Jobs", "Job manager", true);
                return;
            }
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
