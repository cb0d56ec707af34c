/*
 * Adds an FWI menu to the given menu bar and, when an item is chosen, opens the matching widget in
 * the application's root window host. The constructor creates its item through addMenuItem, which
 * also registers this object as the item's listener. actionPerformed tells items apart by
 * comparing the event source with the stored item fields.
 */
package com.BrasaLin.Windows.Refraction.FWI;

import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Refraction.Tomography.SolutionStacksWidget_Tomo3D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class FwiMenu implements ActionListener {

    protected JMenu menu = new JMenu("FWI");
    protected JMenuItem inversionItem, tomoItem;

    public FwiMenu(JMenuBar menuBar) {
        try {
            menuBar.add(menu);
            inversionItem = this.addMenuItem(menu, "3D Full waveform inversion");
        } catch ( Exception e ) {
            // A failure while adding the menu or item is logged, and the menu bar keeps whatever
            // was added before the failure.
            ErrorLogger.logException(e);
        }
    }

    /**
     * Returns null after logging if creating or adding the item throws; a null field then never
     * equals an event source, so its branch in actionPerformed never runs.
     */
    protected JMenuItem addMenuItem(JMenu menu, String title) {
        try {
            JMenuItem item = new JMenuItem(title);
            menu.add(item);
            item.addActionListener(this);
            return item;
        } catch ( Exception e ) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            WindowHost host = AppContext.getInstance().getWindowHost().getRootHost();
            if ( e.getSource() == inversionItem ) {
                // The widget is opened by its fully qualified class name, and the method returns
                // so the second branch is not checked.
                host.openWidget(Fwi3DWidget.class.getName(), "FWI3D", "FWI3D", true);
                return;
            }

            // Events from any other source return without opening anything.
            if ( e.getSource() != tomoItem ) return;
            host.openWidget(SolutionStacksWidget_Tomo3D.class.getName(), "Tomo Shot/rec stacks", "Tomo residuals picker", true);
        } catch ( Exception err ) {
            ErrorLogger.logException(err);
        }
    }
}
