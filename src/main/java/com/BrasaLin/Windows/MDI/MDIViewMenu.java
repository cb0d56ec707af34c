package com.BrasaLin.Windows.MDI;

import com.PecosCore.util.ErrorLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu with cascade and tile items for an `MDIDesktopPane`.
 * The menu is rebuilt each time it is selected and lists the titles of all
 * open `JInternalFrame` objects as items. The first frame is marked with a
 * check mark.
 */

public class MDIViewMenu extends JMenu implements ActionListener, MenuListener
	{
	private MDIDesktopPane desktop;
	private JMenuItem cascadeItem = new JMenuItem("Cascade");
	private JMenuItem tileItem = new JMenuItem("Tile");
	
	/**
	 * A small class extending `JCheckBoxMenuItem` that has a reference to a
	 * JInternalFrame.
	 */
	class ChildMenuItem extends JCheckBoxMenuItem
		{
		private JInternalFrame frame;
		
		/**
		 * Creates a menu item with the title of `frame` as text and
		 * stores a reference of it internally.
		 *
		 * @param frame the frame that was registered
		 */
		public ChildMenuItem(JInternalFrame frame)
			{
			// The title is read once, but items are recreated each time the menu opens, so they
			// show current titles.
			super(frame.getTitle());
			this.frame = frame;
			}
		
		public JInternalFrame getFrame()
			{
			return frame;
			}
		}
	
	public MDIViewMenu(MDIDesktopPane desktop)
		{
		try
			{
			// used to call the different actions connected with the menu items
			this.desktop = desktop;
			
			// set text for this class (menu)
			setText("MDI");
			cascadeItem.addActionListener(this);
			tileItem.addActionListener(this);
			addMenuListener(this);
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	@Override
	public void menuCanceled(MenuEvent e)
		{
		}
	
	/**
	 * Items are dropped on close and rebuilt on open, so the list always matches the frames on the
	 * desktop.
	 */
	@Override
	public void menuDeselected(MenuEvent e)
		{
		// remove all menu items
		removeAll();
		}
	
	@Override
	public void menuSelected(MenuEvent e)
		{
		try
			{
			// recreate
			rebuildItems();
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			if (e.getSource() == cascadeItem)
				{
				// cascade the frames
				desktop.cascadeFrames();
				return;
				}
			
			if (e.getSource() == tileItem)
				{
				// tile the frames
				desktop.tileFrames();
				return;
				}
			
			// Frame items share this listener. A vetoed selection throws from setSelected and is
			// logged by the catch.
			if (e.getSource() instanceof ChildMenuItem)
				{
				// get the frame from the ChildMenuItem
				ChildMenuItem item = (ChildMenuItem) e.getSource();
				
				// move frame to front
				item.frame.moveToFront();
				
				// select the frame by making it active
				item.frame.setSelected(true);
				}
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	private void rebuildItems()
		{
		try
			{
			// remove all menu items
			removeAll();
			
			// get all frames on the desktop
			JInternalFrame[] allFrames = desktop.getAllFrames();
			
			// add cascade and tile items
			add(cascadeItem);
			add(tileItem);
			// The separator is added only when frame items follow.
			if (allFrames.length > 0)
				addSeparator();
			
			// Cascade and tile are disabled when the desktop has no frames.
			cascadeItem.setEnabled(allFrames.length > 0);
			tileItem.setEnabled(allFrames.length > 0);
			
			// add the child frames
			for (int i = 0; i < allFrames.length; i++)
				{
				// create menu item, check the first frame
				ChildMenuItem item = new ChildMenuItem(allFrames[i]);
				// Only the first frame in the desktop's list is checked.
				item.setState(i == 0);
				item.addActionListener(this);
				add(item);
				}
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	}
