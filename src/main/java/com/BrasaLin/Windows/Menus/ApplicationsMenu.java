/*
 * Adds an "Applications" menu to the given menu bar and reacts when its single item is chosen. The
 * menu object registers itself as the listener on its item, and actionPerformed matches the event
 * source against the stored item to open the SEG-Y viewer window through the shared AppContext.
 */
package com.BrasaLin.Windows.Menus;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Segy.SegyViewerDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class ApplicationsMenu
                    implements ActionListener
{
  /*  =============================================================

      Data

      ============================================================= */

  protected JMenu        applicationsMenu       = new JMenu( "Applications" );

  /**
   * Kept so actionPerformed can match the clicked item by identity; it stays null if addItem
   * fails.
   */
  protected JMenuItem    segyItem;
  protected JMenu        mathMenu               = new JMenu( "Math" );

  public ApplicationsMenu( JMenuBar menubar )
  {
    try
    {
    menubar.add( applicationsMenu );
    // addItem also registers this object as the item's listener, so no separate listener wiring is
    // needed.
    segyItem          = addItem( applicationsMenu, "Start SEG-Y viewer and dictionary editor" );
    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
  }  // constructor

  /*  =============================================================

      addItem

      ============================================================= */

  protected JMenuItem addItem( JMenu menu, String name )
  {
    // Any failure is logged and null is returned, so callers must tolerate a null item.
    try
    {
    JMenuItem item = new JMenuItem( name );
    menu.add( item );
    item.addActionListener( this );
    return( item );
    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
    return( null );
  } // addItem


  /*  =============================================================

      actionPerformed

      ============================================================= */

  @Override
  public void actionPerformed( ActionEvent e )
  {
    try
    {
    // Identity comparison against the stored item; events from any other source fall through and
    // do nothing.
    if ( e.getSource() == segyItem ) 
    {
      // The viewer is requested by its fully qualified class name rather than by constructing it
      // here.
      AppContext.getInstance().openWindow( SegyViewerDialog.class.getName(), 256 );
      return;
    }
    } // try
    catch( Exception ee )
    {
      ErrorLogger.log( ee );
    }
  }  // actionPerformed

}  // ApplicationsMenu
