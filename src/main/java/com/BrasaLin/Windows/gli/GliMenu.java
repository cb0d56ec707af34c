/*
 * Adds a "GLI" menu with one item to the given menu bar and, when that item is clicked, asks the
 * application's window host to open the GLI widget. The same object is the listener for every item
 * it creates.
 */
package com.BrasaLin.Windows.gli;

import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Refraction.GLI.GliWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class GliMenu implements ActionListener {


    protected JMenu menu = new JMenu("GLI");

    protected JMenuItem testItem;

    protected boolean enabled = true;

    public GliMenu(JMenuBar menu_bar) {
        try {
            menu_bar.add(menu);
            if (!enabled) menu.setEnabled(false);
            // createMenuItem registers this object as the item's listener, so clicks reach
            // actionPerformed; testItem is kept so the handler can tell its events apart.
            testItem = createMenuItem(menu, "GLI Test: DO NOT USE");
        }
        catch (Exception e) {
            ErrorLogger.report(e);
        }
    }

    protected JMenuItem createMenuItem(JMenu in_menu, String title) {
        try {
            JMenuItem item = new JMenuItem(title);
            in_menu.add(item);
            item.addActionListener(this);
            return item;
        }
        catch (Exception e) {
            ErrorLogger.report(e);
            return null;
        }
    }

    public void actionPerformed(ActionEvent e) {
        try {
            WindowHost host = AppContext.getInstance().getWindowHost();
            // Only events from testItem open the widget, which is named by its fully qualified
            // class name.
            if (e.getSource() != testItem) return;
            host.openWidget(GliWidget.class.getName(), "GLI", "GLI", true);
        } catch (Exception error) {
            ErrorLogger.report(error);
        }
    }
}
