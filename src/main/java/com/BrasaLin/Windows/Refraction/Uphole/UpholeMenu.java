/*
 * Adds an "Uphole" menu with one item to the given menu bar and, when that item is clicked, asks
 * the application's window host to open the uphole widget by its class name.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.WindowHost;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class UpholeMenu implements ActionListener
{
protected JMenu menu = new JMenu("Uphole");

// menu
protected JMenuItem managerItem;

public UpholeMenu(JMenuBar menuBar)
{
    menuBar.add(menu);
    managerItem = addMenuItem(menu,"Uphole manager window");
}

/**
 * Creates the item, attaches it to the menu and registers this object as its listener, so
 * actionPerformed can tell it apart by comparing the event source; returns null and logs the error
 * if any step throws.
 */
protected JMenuItem addMenuItem(JMenu menu, String menuName)
{
    try
    {
      JMenuItem retVal = new JMenuItem(menuName);
      menu.add(retVal);
      retVal.addActionListener(this);
      return retVal;
    }
    catch(Exception ex)
    { ErrorLogger.log(ex); }
    return null;
}

@Override
public void actionPerformed(ActionEvent ev)
{
    try
    {
      WindowHost host = AppContext.getInstance().getWindowHost();
      // The source is compared against managerItem, which holds the item created in the
      // constructor.
      if(ev.getSource() == managerItem)
      {
        host.openWidget(UpholeWidgetV2.class.getName(),"Uphole import","Uphole import",true);
      }
    }
    catch(Exception ex)
    { ErrorLogger.log(ex); }
}

}
