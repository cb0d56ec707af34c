/*
 * Shows one TablePlotRenderer image filling the panel and draws a light gray vertical cursor line
 * over it that follows the mouse. The panel registers itself as its own listener for component,
 * mouse, motion, wheel and key events, but only resizing, mouse movement, mouse entry and mouse
 * presses do anything. A press is passed to the renderer's toggleRowAt, which flips a row's lock
 * when a lock icon is hit, and the panel repaints only in that case. Each paint asks the renderer
 * for an image at the current size. The renderer redraws that image only when its data, settings
 * or size changed; otherwise it hands back the cached one.
 */
package com.BrasaLin.Windows.Java2D.TablePlot;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;

/**
 *  A widget for plotting an arbitrary number of variables
 *
 */
public class Java2D_TablePlotWidget extends JPanel implements ComponentListener,
                                                               KeyListener, 
                                                               MouseListener,
                                                               MouseMotionListener, 
                                                               MouseWheelListener 
{
  /**
   * Owned by this widget and exposed through getPlot so callers can set its data, row count and
   * series; those setters mark the renderer dirty but do not repaint this panel by themselves.
   */
  protected TablePlotRenderer plot = new TablePlotRenderer();
  /**
   * Horizontal pixel of the cursor line in panel coordinates; the starting value of -9 places the
   * line left of the visible area until the mouse first moves.
   */
  public    int               cursorX = -9;

  //********************************************************************************
  /**
   *  Constructor
   *
   */ 
  //********************************************************************************
  public Java2D_TablePlotWidget()
  {
    super();

    // The panel is its own listener for every event type it implements; an exception here is
    // logged instead of escaping the constructor.
    try
    {
      addComponentListener  (this);
      addMouseMotionListener(this);
      addMouseWheelListener (this);
      addMouseListener      (this);
      addKeyListener        (this);
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   *  Gets the plot rendering object
   *
   */ 
  //********************************************************************************
  public TablePlotRenderer getPlot()
  {
    return plot;
  }

  //********************************************************************************
  /**
   *  Draws the component
   *
   */ 
  //********************************************************************************
  public void paintComponent(Graphics graphics)
  {
    try
    {
			Dimension size = getSize();
      Graphics2D  g2 = (Graphics2D)graphics;

      // render reuses its cached image when nothing changed and the size equals the panel's, so a
      // repaint caused only by the cursor does not redraw the plot; the image is drawn unscaled at
      // the origin.
      g2.drawImage(plot.render(size.width, size.height), 0, 0, null);
      g2.setColor (Color.lightGray);
      g2.setStroke(StrokePalette.thinStroke);
      // Painted after the plot image so the cursor always lies on top, spanning the full panel
      // height.
      g2.drawLine (cursorX, 0, cursorX, size.height);
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   *  Changes the position of the cursor line
   *
   */ 
  //********************************************************************************
  protected void setCursorX(int cursorX)
  {
    try
    {
      // Storing the position and repainting is all that moves the line; the plot image itself
      // stays cached.
      this.cursorX = cursorX;
      repaint();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   *  When the component is hidden
   *
   */ 
  //********************************************************************************
  public void componentHidden(ComponentEvent e) 
  {
  }

  //********************************************************************************
  /**
   *  When the component is moved
   *
   */ 
  //********************************************************************************
  public void componentMoved(ComponentEvent e) 
  {
  }

  //********************************************************************************
  /**
   *  When the component is resized
   *
   */ 
  //********************************************************************************
  public void componentResized(ComponentEvent e) 
  {
    try
    {
      // After a resize getSize changes, so the next render call sees a new size, allocates a new
      // image and redraws.
      repaint();
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  //********************************************************************************
  /**
   *  When the component is shown
   *
   */ 
  //********************************************************************************
  public void componentShown(ComponentEvent e) 
  {
  }

  //********************************************************************************
  /**
   *  When a mouse button is clicked
   *
   */ 
  //********************************************************************************
  public void mouseClicked(MouseEvent e) 
  {
  }

  //********************************************************************************
  /**
   *  When the mouse enters the component
   *
   */ 
  //********************************************************************************
  public void mouseEntered(MouseEvent e) 
  {
    try
    {
      // Taking focus on entry lets key events reach this panel, whose key handlers do nothing.
      requestFocus();
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  //********************************************************************************
  /**
   *  When the mouse has exited the component
   *
   */ 
  //********************************************************************************
  public void mouseExited(MouseEvent e) 
  {
  }

  //********************************************************************************
  /**
   *  When a mouse button is pressed
   *
   */ 
  //********************************************************************************
  public void mousePressed(MouseEvent event)
  {
    try
    {
      // toggleRowAt tests the press against the lock icon at the top-left of each visible row and
      // returns true only when it flipped one, which also marks the plot dirty.
      boolean handled = plot.toggleRowAt(event.getX(), event.getY());

      // A press outside every lock icon changes nothing, so no repaint is needed.
      if (!handled) return;

      repaint();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   *  When a mouse button is released
   *
   */ 
  //********************************************************************************
  public void mouseReleased(MouseEvent e) 
  {
  }

  //********************************************************************************
  /**
   *  A key was pressed
   *
   */ 
  //********************************************************************************
  public void keyPressed(KeyEvent e) 
  {
  }

  //********************************************************************************
  /**
   *  A key was released
   *
   */ 
  //********************************************************************************
  public void keyReleased(KeyEvent e) 
  {
  }

  //********************************************************************************
  /**
   *  A key was typed
   *
   */ 
  //********************************************************************************
  public void keyTyped(KeyEvent e) 
  {
  }

  //********************************************************************************
  /**
   *  When the mouse is dragged within the widget
   *
   */ 
  //********************************************************************************
  public void mouseDragged(MouseEvent e) 
  {
  }

  //********************************************************************************
  /**
   *  when the mouse moves
   *
   */ 
  //********************************************************************************
  public void mouseMoved(MouseEvent e) 
  {
    try
    {
      // Every motion event moves the cursor line to the mouse's x; drags do not, since
      // mouseDragged is empty.
      setCursorX(e.getX());
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  //********************************************************************************
  /**
   *  when the mouse wheel is moved
   *
   */ 
  //********************************************************************************
  public void mouseWheelMoved(MouseWheelEvent e) 
  {
  }
}
