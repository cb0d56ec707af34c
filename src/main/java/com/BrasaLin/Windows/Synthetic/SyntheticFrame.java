/*
 * Opens a top-level window, centered on screen, whose content is one Synthetic2DWidget filling the
 * frame.
 */
package com.BrasaLin.Windows.Synthetic;

import com.PecosCore.util.ErrorLogger;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class SyntheticFrame extends JFrame 
{
   protected Synthetic2DWidget widget;
   
   public SyntheticFrame()
   {
      try
      {
         widget = new Synthetic2DWidget();
         getContentPane().setLayout(new BorderLayout());
         getContentPane().add(widget, BorderLayout.CENTER);
         setSize(1100, 950);
         setLocationRelativeTo(null);
         setTitle("2D wave equation synthetics generator");
         // Closing this window exits the whole application.
         setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
      }
      catch (Exception e)
      {
         ErrorLogger.log(e);
      }
   }
}
