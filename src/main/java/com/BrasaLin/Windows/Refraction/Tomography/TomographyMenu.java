package com.BrasaLin.Windows.Refraction.Tomography;

import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Menu for the tomography processing module
 */
public class TomographyMenu implements ActionListener {

    //region fields and constants

    // menu item fields
    protected JMenuItem             modelItem;
    protected JMenuItem             eikonalItem;
    protected JMenuItem             pickerItem;
    protected JMenuItem             interactiveModelItem;
    protected JMenuItem             stacksItem;

    //endregion

    //region construction and initialization

    protected JMenu                 tomographyMenu = new JMenu("Tomography");

    /**
     * Constructor
     *
     * @param refractionMainMenuBar The main menu bar
     */
    public TomographyMenu(JMenuBar refractionMainMenuBar) {
        try {
            // The menu is added to the bar first, then filled. Items appear in the order they are
            // created.
            refractionMainMenuBar.add(tomographyMenu);

            // Only these three items are created here. Events are matched to them by object
            // identity in actionPerformed.
            eikonalItem = createMenuItem(tomographyMenu, "3D Eikonal tomography");
            stacksItem = createMenuItem(tomographyMenu, "Shot and receiver stacks using 3D Eikonal tomography solution");
            tomographyMenu.addSeparator();

            interactiveModelItem = createMenuItem(tomographyMenu, "Interactive model building");
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * creates a menu item with the specified name
     *
     * @param menu The parent menu
     * @param name The menu item name to display
     * @return The new menu item
     */
    protected JMenuItem createMenuItem(JMenu menu, String name) {
        try {
            JMenuItem menuItem = new JMenuItem(name);
            menu.add(menuItem);
            // Every item reports to this class, which dispatches on the event source.
            menuItem.addActionListener(this);
            return menuItem;
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
            // On failure the field stays null and never matches an event source, so that choice
            // does nothing.
            return null;
        }
    }

    /**
     * Process menu bar events
     *
     * @param event The event that occurred.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // The window host is looked up on each event rather than kept in a field.
            WindowHost host = AppContext.getInstance().getWindowHost();
            if(event.getSource() == interactiveModelItem) {
                // The window is opened by fully qualified class name, so renaming or moving the
                // widget class changes this identifier.
                host.openWidget(TomoInteractiveModelWidget_DT.class.getName(), "Tomo IMB", "Tomo IMB", true);
            }
            else if(event.getSource() == eikonalItem) {
                host.openWidget(TomoEikonal3DWidget.class.getName(), "Tomo3D", "Tomo3D", true);
            }
            else if(event.getSource() == stacksItem) {
                host.openWidget(SolutionStacksWidget_Tomo3D.class.getName(), "Tomo Shot/rec stacks", "Tomo residuals picker", true);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //endregion
}
