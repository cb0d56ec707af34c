package com.BrasaLin.Windows.Shared;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.graphics.IconFactory;

/**
 * Button that you can add popup menu items to.
 *
 */
public class PopupMenuButton extends JButton implements ActionListener, MouseListener
{
	/**
	 * Outside interface for events from this class.
	 */
	public interface ItemSelectionListener
	{
		/**
		 * Called when the user selects one of the menu items from the popup
		 * @param self Reference to the button instance that triggered the call
		 * @param key The text of the selected menu item
		 */
		void onItemSelected(PopupMenuButton self, String key);
	}
	/**
	 * Root items in the order they were added. Duplicate names are kept and shown twice.
	 */
	protected ArrayList<String> items = new ArrayList<String>();
	/**
	 * Maps a submenu name to its items. Because this is a HashMap, submenus appear in the popup in
	 * hash order, not in the order they were added.
	 */
	protected HashMap<String,ArrayList<String>> subMenus = new HashMap<String,ArrayList<String>>();
	/**
	 * The listener is held weakly, so the button does not keep it alive. The caller must hold its
	 * own reference, or selections stop being reported.
	 */
	protected WeakReference<ItemSelectionListener> listener;

	/**
	 * Create the popup menu button
	 * @param icon The icon to display on the button
	 * @param text The text to display on the button
	 * @param listener Class to receive call backs when the user selects one of the popup menu items
	 */
	public PopupMenuButton(String icon,String text,ItemSelectionListener listener)
	{
		try
		{
			if (icon != null)
			{
				// If the icon cannot be loaded, the text is shown on the button instead.
				ImageIcon ic = IconFactory.loadIcon(icon);
				if (ic != null)
				{
					this.setIcon(ic);
					// When an icon is shown, the text becomes the tooltip rather than the label.
					if (text != null)
						this.setToolTipText(text);
				}
				else
					this.setText(text);
			}
			else
			{
				this.setText(text);
			}
			// The menu opens on mouse press through this listener, not through the button's action
			// event.
			this.addMouseListener(this);
			this.listener = new WeakReference<ItemSelectionListener>(listener);
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Add an item under a sub menu
	 * @param subMenu Name of the submenu to add the new item to. If the new item will
	 * be the first one added to it then the subMenu will be created.
	 * @param item The item name to add
	 */
	public void addSubItem(String subMenu,String item)
	{
		try
		{
			// Check parameters
			if (item == null) return;
			// Null or empty names are ignored without any error.
			if (subMenu == null) return;
			if (item.length() < 1) return;
			if (subMenu.length() < 1) return;

			// Need to create sub menu
			if (!subMenus.containsKey(subMenu)) subMenus.put(subMenu, new ArrayList<String>());
			subMenus.get(subMenu).add(item);
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Add a root level item
	 * @param item The name of the item to add
	 */
	public void addItem(String item)
	{
		try
		{
			// Check parameters
			if (item == null) return;
			if (item.length() < 1) return;
			items.add(item);
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Invoked when an action occurs.
	 * @param e The event describing the action taken
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Did the event come from one of the menu items
			if (e.getSource() instanceof JMenuItem)
			{
				// Extract the menu item
				JMenuItem mi = (JMenuItem)e.getSource();
				
				// Let the listener know
				ItemSelectionListener p = listener.get();
				// If the listener has been collected, the selection is silently dropped.
				if (p != null)
					p.onItemSelected(this, mi.getText());
			}
		}
		// Handle exception
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Invoked when the mouse button has been clicked (pressed and released) on a component.
	 * @param e The mouse event that was generated
	 */
	public void mouseClicked(MouseEvent e)
	{
	}

	/**
	 * Invoked when the mouse enters a component.
	 * @param e The mouse event that was generated
	 */
	public void mouseEntered(MouseEvent e)
	{
	}

	/**
	 * Invoked when the mouse exits a component.
	 * @param e The mouse event that was generated
	 */
	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * Display the popup menu at the position of the mouse
	 * @param e The mouse event that was generated
	 */
	protected void showMenu(MouseEvent e)
	{
		// Trap errors
		try
		{
			// Do we have anything to do?
			if (items.size() < 1 && subMenus.size() < 1) return;

			// Create the empty menu
			JPopupMenu menu = new JPopupMenu();

			// Add the items to the menu
			for (String s:items)
			{
				// The popup is rebuilt on every press, so items added at any time appear on the
				// next press.
				JMenuItem mi = new JMenuItem(s);
				// The button handles every item's action and passes the item text as the key. The
				// listener cannot tell apart items with the same text in different submenus.
				mi.addActionListener(this);
				menu.add(mi);
			}

			// Add the sub menus and items
			for (String s:subMenus.keySet())
			{
				JMenu sub = new JMenu(s);
				menu.add(sub);
				for (String si:subMenus.get(s))
				{
					JMenuItem mi = new JMenuItem(si);
					mi.addActionListener(this);
					sub.add(mi);
				}
			}

			// Show the menu at the position of the mouse event
			menu.show(e.getComponent(),e.getX(),e.getY());

			// Make sure it's forced visible
			menu.setVisible(true);
		}
		// Handle exception
		catch (Exception e1)
		{
			ErrorLogger.logException(e1);
		}
	}

	/**
	 * Invoked when a mouse button has been pressed on a component.
	 * Displays the pop up menu
	 * @param e The mouse event that was generated
	 */
	public void mousePressed(MouseEvent e)
	{
		// Trap errors
		try
		{
			// Display the menu
			showMenu(e);

		}
		// Handle exception
		catch (Exception e1)
		{
			ErrorLogger.logException(e1);
		}
	}

	/**
	 * Invoked when a mouse button has been released on a component.
	 * @param e The mouse event that was generated
	 */
	public void mouseReleased(MouseEvent e)
	{
	}
}
