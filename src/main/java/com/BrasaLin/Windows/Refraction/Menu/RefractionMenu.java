/*
 * Adds a "LayeredTomo" menu with three items to the menu bar it is given, and acts as the single
 * action listener for those items. The constructor creates each item through createItem, which
 * also registers this object on it. It keeps the returned items in fields so that actionPerformed
 * can tell them apart by comparing the event source. Exceptions raised while building the menu or
 * handling a click are logged through ErrorLogger and not rethrown.
 */
package com.BrasaLin.Windows.Refraction.Menu;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.AppContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class RefractionMenu implements ActionListener{

    protected JMenu layeredTomoMenu = new JMenu("LayeredTomo");
    protected JMenuItem layeredTomoItem;
    protected JMenuItem interactiveItem;
    protected JMenuItem stackItem;
    
    public RefractionMenu( JMenuBar mb){
        
        try {
            
            // menu.
            mb.add( this.layeredTomoMenu);
                        
            // items.
            this.layeredTomoItem = this.createItem( this.layeredTomoMenu, "Layered tomography");
            // Items appear in the menu in call order. The separator below sets the interactive
            // item apart from the two layered tomography items.
            this.stackItem = this.createItem( this.layeredTomoMenu, "Shot and receiver stacks using layered tomography solution");
            
            this.layeredTomoMenu.addSeparator();
            this.interactiveItem = this.createItem( this.layeredTomoMenu, "Interactive model building");

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        
    }
    
    /**
     * After logging, returns null if creating or wiring the item fails. A null field then never
     * equals an event source.
     */
    protected JMenuItem createItem( JMenu menu, String itemText){
        
        try {
            
            JMenuItem mi = new JMenuItem( itemText);
            menu.add( mi);
            mi.addActionListener(this);
            
            return mi;
            
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
        
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        
        try {
            
            AppContext.getInstance().getMainFrame();
            
            if( e.getSource() == this.interactiveItem){
                return;
            }
            
            if( e.getSource() == this.layeredTomoItem){
                return;
            }
            
            if( e.getSource() == this.stackItem){
                return;
            }
            
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
         
    }
    
}
