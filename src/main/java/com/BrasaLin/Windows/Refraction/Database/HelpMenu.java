package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.DelayTimePrompts;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * 
 * Help menu with options to show the suggestions again.
 * 
 */
public class HelpMenu implements ActionListener {

	protected JMenu helpMenu = new JMenu("Help");
	
	protected JMenuItem suggestionsItem;
	
	
	protected JMenuItem initialOptionsItem;

	public HelpMenu(JMenuBar menuBar)  {
		// The menu is added to the bar before its items. If adding fails, items not yet created
		// stay null.
		try {
			// Adds the help menu .
			menuBar.add(helpMenu);
			
			// Adds the option to show suggestions.
			suggestionsItem = createMenuItem(helpMenu, "Show suggestions");
			
			// Adds the option to show the initial set of options.
			initialOptionsItem = createMenuItem(helpMenu, "Show initial set of options");
		}
		// Catches any errors with adding help menu items to the menu bar.
		catch(Exception e) {
			// Logs the error message to the error logger.
			ErrorLogger.log(e);
		}		
	}
	
	/**
	 * Creates a new menu item given the menu item text and the parent menu.
	 * @param parent	- The parent menu to add this menu item to.
	 * @param menuText	- The text displayed on the menu item
	 * @return			- The menu item
	 */
	protected JMenuItem createMenuItem(JMenu parent, String menuText){
		// Returns null on failure. A null field never matches an event source in actionPerformed.
		try { 
			// Instantiates a new menu item with the text supplied.
			JMenuItem item = new JMenuItem(menuText);
			
			// Adds the menu item to the menu supplied.
			parent.add(item); 
			
			// Adds an action listener to the menu item.
			item.addActionListener(this);
			
			// Returns the instantiated menu item.
			return item;
		}catch (Exception e) {
			// Logs the error message to the error logger.
			ErrorLogger.log(e);
		}
		
		// A null value is returned if any errors occur.
		return null;
	}
	
	/*
	 * 
	 * Turns the suggestions back on when one of the menu items is selected.
	 * 
	 * */
	@Override
	public void actionPerformed(ActionEvent evt) {
		try {
			AppContext.getInstance().refresh();
			
			// Both items turn suggestions back on and save that setting. The initial-options item
			// also resets the prompt state.
			if(evt.getSource() == suggestionsItem || evt.getSource()==initialOptionsItem){
				AppContext.getInstance().getSettings().setBoolean("ShowSuggestions", true);
				AppContext.getInstance().saveSettings();
				DelayTimePrompts.getInstance().showSuggestions=true;
			}
			if(evt.getSource()==initialOptionsItem){
				// Runs after showSuggestions is set, so the reset happens with suggestions already
				// enabled.
				DelayTimePrompts.getInstance().reset();
			}
			
		} // try
		catch (Exception e) {
			ErrorLogger.log(e);
		}
		
	} // actionPerformed
	
}
