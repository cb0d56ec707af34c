/*
 * Adds a Synthetic menu to the given menu bar with one item that opens the synthetic GLI dialog;
 * this object listens to that item and ignores any other source.
 */
package com.BrasaLin.Windows.Synthetic;

import com.PecosCore.util.ErrorLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class SyntheticMenu implements ActionListener 
{        
   protected JMenu syntheticMenu = new JMenu("Synthetic");   
   protected JMenuItem syntheticItem;
   
   protected JMenu mathMenu = new JMenu("Math");
   
   public SyntheticMenu(JMenuBar menuBar)
   {
      try
      {
         menuBar.add(syntheticMenu);
         syntheticItem = addItem(syntheticMenu, "Synthetic 3D GLI file");
      }
      catch (Exception e)
      {
         ErrorLogger.log(e);
      }
   }        
   /**
    * Wires this object as the listener of each item it creates; on failure it logs and returns
    * null, which then never matches an event source.
    */
   protected JMenuItem addItem(JMenu parent, String text)
   {
      try
      {
         JMenuItem item = new JMenuItem(text);
         parent.add(item);
         item.addActionListener(this);
         return item;
      }
      catch (Exception e)
      {
         ErrorLogger.log(e);
         return null;
      }
   }        
   /**
    * The exception is caught and logged inside the method, so callers never receive it despite the
    * throws clause.
    */
   protected void raiseSampleError() throws Exception
   {
      try
      {
         throw new Exception("Sample exception");
      }
      catch (Exception e)
      {
         ErrorLogger.log(e);
      }
   }           
   @Override
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         if (e.getSource() != syntheticItem) return;
         
         // The dialog shows itself from its constructor and is modal, so this call returns only
         // after it closes.
         new SyntheticGliDialog();
      }
      catch (Exception ex)
      {
         ErrorLogger.log(ex);
      }
   }   
}
