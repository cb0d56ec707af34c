/*
 * Lays out components side by side in a null-layout panel, each taking a share of the width in
 * proportion to its weight, separated by fixed-width draggable dividers. layoutPanes turns weights
 * into pixel sizes through distributeSizes, records divider positions and sets component bounds;
 * it runs after each add, remove, move, weight change and resize. Dragging uses state shared by
 * the mouse handlers: mouseMoved finds the divider under the cursor, mousePressed fixes drag
 * bounds and hides the two neighbouring panes, mouseDragged and paintComponent track and draw a
 * guide line, and mouseReleased turns the drop position into new weights.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Parameter.ParameterWidget;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ErrorLogger;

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
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TestSplitterV2 extends JPanel implements ComponentListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
  {
  /**
   * Holds a component with its weight and the pixel start, end and size that layoutPanes last gave
   * it.
   */
  protected class SplitPane
    {
    public JComponent component = null;
    public double weight = 100;
    public int start, end, size;

    public SplitPane(JComponent _component, double _weight)
      {
      // Weights below 2 are raised to 2.
      weight = Math.max(_weight, 2);
      component = _component;
      }
    }

  protected ArrayList<SplitPane> panes = new ArrayList<SplitPane>();
  protected ParameterWidget parameter;

  public int getPaneCount()
    {
    return panes.size();
    }

  /**
   * Scales the weight down by percent, capped at 50; for weight 100 a request of 80 is capped and
   * leaves 50.
   */
  public void shrinkPane(int index, double percent)
    {
    try
      {
      // shrink by at most half so the weight stays positive
      percent = Math.min(percent, 50);
      panes.get(index).weight *= 1.0 - 0.01 * percent;
      layoutPanes();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  public void growPane(int index, double percent)
    {
    try
      {
      // For weight 100 and percent 20 the weight becomes 120; the other panes narrow because each
      // size is a share of the total weight.
      panes.get(index).weight *= 1.0 + 0.01 * percent;
      layoutPanes();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  public void moveForward(int index)
    {
    try
      {
      if (panes.size() <= 1)
        return;
      // The index must have a pane after it; the move swaps it with its right neighbour.
      if ((index < 0) || (index >= (panes.size() - 1)))
        return;
      SplitPane pane = panes.remove(index);
      panes.add(index + 1, pane);

      layoutPanes();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  public void moveBackward(int index)
    {
    try
      {
      if (panes.size() <= 1)
        return;
      // The index must have a pane before it; the move swaps it with its left neighbour.
      if ((index < 1) || (index >= (panes.size())))
        return;
      SplitPane pane = panes.remove(index);
      panes.add(index - 1, pane);

      layoutPanes();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  public ArrayList<JComponent> getVisibleComponents()
    {
    try
      {
      ArrayList<JComponent> result = new ArrayList<JComponent>();
      for (SplitPane pane : panes)
        if (pane.component.isVisible())
          result.add(pane.component);
      return result;
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      return null;
      }
    }

  public JComponent removeAt(int index)
    {
    try
      {
      if ((index < 0) || (index >= panes.size()))
        return null;
      SplitPane pane = panes.get(index);
      // The component leaves both the Swing container and the pane list before relayout, and is
      // handed back to the caller.
      remove(pane.component);
      panes.remove(pane);
      layoutPanes();
      return pane.component;
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      return null;
      }
    }

  public JComponent removeComponent(JComponent component)
    {
    try
      {
      for (SplitPane pane : panes)
        {
        if (pane.component == component)
          {
          remove(component);
          panes.remove(pane);
          layoutPanes();
          return component;
          }
        }
      return null;
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      return null;
      }
    }

  public void addComponent(JComponent component, double weight)
    {
    try
      {
      if (component == null)
        return;
      panes.add(new SplitPane(component, weight));
      // Added to the panel as well, so the bounds layoutPanes sets place it within the null
      // layout.
      add(component);
      layoutPanes();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  public TestSplitterV2()
    {
    try
      {
      // With no layout manager, only layoutPanes sizes and places the children.
      setLayout(null);

      addComponentListener(this);
      addMouseMotionListener(this);
      addMouseWheelListener(this);
      addMouseListener(this);
      addKeyListener(this);
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  @Override
  public void paintComponent(Graphics g)
    {
    super.paintComponent(g);

    try
      {
      Dimension size = getSize();
      Graphics2D g2d = (Graphics2D) g;

      // hoverIndex is not negative while the cursor is over a divider or a drag is under way;
      // dragX is clamped into the drag bounds before the blue guide line is drawn, and red lines
      // mark the bounds.
      if (hoverIndex >= 0)
        {
        dragX = Math.min(Math.max(dragX, lowerBound), upperBound);
        g2d.setColor(Color.blue);
        g2d.drawLine(dragX, 0, dragX, size.height);

        g2d.setColor(Color.red);
        g2d.drawLine(upperBound, 0, upperBound, size.height);
        g2d.drawLine(lowerBound, 0, lowerBound, size.height);
        }

      g2d.setColor(Color.gray);
      // Each divider is a light gray strip dividerWidth wide starting at its recorded position,
      // edged with gray lines.
      for (int i = 0; i < dividerCount; i++)
        {
        int dividerLoc = dividerPositions[i];
        g2d.setColor(Color.lightGray);
        g2d.fillRect(dividerLoc, 0, dividerWidth, size.height);
        g2d.setColor(Color.gray);
        g2d.drawLine(dividerLoc, 0, dividerLoc, size.height);
        g2d.drawLine(dividerLoc + dividerWidth - 1, 0, dividerLoc + dividerWidth - 1, size.height);
        }
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  protected int dividerWidth = 5;
  protected int dividerCount = 0;
  protected int dividerSpace = 0;
  protected int availableWidth = 0;
  protected double totalWeight = 0;
  /**
   * Left x of each divider, valid for the first dividerCount entries.
   */
  protected int[] dividerPositions = new int[20];

  public void layoutPanes()
    {
    try
      {
      dividerCount = 0;
      Dimension size = getSize();
      // With no panes there is nothing to place; dividerCount is already zero, so no dividers are
      // painted.
      if (panes.size() < 1)
        {
        repaint();
        return;
        }
      // A single pane fills the whole panel with no divider.
      if (panes.size() == 1)
        {
        SplitPane pane = panes.get(0);
        pane.component.setBounds(0, 0, size.width, size.height);
        pane.component.setVisible(true);
        return;
        }

      dividerCount = panes.size() - 1;
      dividerSpace = dividerCount * dividerWidth;
      availableWidth = size.width - dividerSpace;

      // Each pane needs at least 2 pixels; when the width is too small the components keep their
      // previous bounds.
      if (availableWidth < 2 * panes.size())
        return;

      // One pass is enough since the new array has ten spare slots; old entries need not be kept
      // because they are rewritten below.
      while (dividerCount > dividerPositions.length)
        dividerPositions = new int[dividerCount + 10];

      totalWeight = 0;
      for (SplitPane pane : panes)
        totalWeight += pane.weight;

      distributeSizes();

      // For width 305 and three panes of weight 100, availableWidth is 295 and each size 98, so
      // panes start at 0, 103 and 206 and dividers at 98 and 201; the one leftover pixel stays at
      // the right edge.
      int x = 0;
      int dividerIndex = 0;
      for (SplitPane pane : panes)
        {
        pane.start = x;
        pane.end = x + pane.size;
        if (dividerIndex < dividerCount)
          dividerPositions[dividerIndex++] = pane.end;

        pane.component.setBounds(x, 0, pane.size, size.height);
        pane.component.setVisible(true);
        x = pane.end + dividerWidth;
        }
      repaint();
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  /**
   * Sizes are floored shares of availableWidth with a 2-pixel minimum, which can overshoot; the
   * surplus is taken one pixel at a time from the largest pane, the first in list order on ties.
   * For availableWidth 10 and weights 2, 2 and 100 the sizes are 2, 2 and 9, totalling 13, so the
   * third pane is trimmed to 6.
   */
  protected void distributeSizes()
    {
    try
      {
      int total = 0;
      for (SplitPane pane : panes)
        {
        pane.size = (int) (availableWidth * pane.weight / totalWeight);
        pane.size = Math.max(2, pane.size);
        total += pane.size;
        }
      while (total > availableWidth)
        {
        SplitPane largestPane = null;
        int maxWidth = 0;
        for (SplitPane pane : panes)
          if (pane.size > maxWidth)
            {
            maxWidth = pane.size;
            largestPane = pane;
            }
        largestPane.size--;
        total--;
        }
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  // ComponentListener
  @Override
  public void componentHidden(ComponentEvent e)
    {
    }

  @Override
  public void componentMoved(ComponentEvent e)
    {
    }

  @Override
  public void componentResized(ComponentEvent e)
    {
    try
      {
      // Recomputing from the weights keeps the panes' proportions when the panel changes size.
      layoutPanes();
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  @Override
  public void componentShown(ComponentEvent e)
    {
    }

  // MouseListeners
  @Override
  public void mouseClicked(MouseEvent e)
    {
    }

  @Override
  public void mouseEntered(MouseEvent e)
    {
    try
      {
      requestFocus();
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  @Override
  public void mouseExited(MouseEvent e)
    {
    try
      {
      // Restores the default cursor, which mouseMoved may have set to the resize cursor over a
      // divider.
      setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  @Override
  public void mousePressed(MouseEvent e)
    {
    try
      {
      // Only a press over a divider, as found by the last mouseMoved, starts a drag.
      if (hoverIndex < 0)
        return;

      requestFocusInWindow(true);

      System.out.println("mousePressed");
      SplitPane leftPane = panes.get(hoverIndex);
      SplitPane rightPane = panes.get(hoverIndex + 1);

      // The divider cannot be dropped closer than 10 pixels to the outer edges of the two panes it
      // separates.
      lowerBound = leftPane.start + 10;
      upperBound = rightPane.end - 10;
      dragX = e.getX();

      // Hiding both panes lets the panel's own painting, guide line included, show where they
      // were.
      leftPane.component.setVisible(false);
      rightPane.component.setVisible(false);
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  @Override
  public void mouseReleased(MouseEvent e)
    {
    try
      {
      System.out.println("mouseReleased");
      if (hoverIndex < 0)
        return;
      SplitPane leftPane = panes.get(hoverIndex);
      SplitPane rightPane = panes.get(hoverIndex + 1);
      // The pair's combined weight is split in proportion to the pixel widths each side of dragX,
      // so the other panes keep their share. With the left pane at 0 to 98, the right at 103 to
      // 201, weights of 100 each and dragX 150, width is 196, leftWidth 150 and rightWidth 46,
      // giving weights of about 153.06 and 46.94.
      double weight = leftPane.weight + rightPane.weight;
      int width = rightPane.end - leftPane.start - dividerWidth;
      int leftWidth = dragX - leftPane.start;
      int rightWidth = width - leftWidth;

      // Each side keeps at least 5 pixels.
      if (leftWidth < 5)
        {
        leftWidth = 5;
        rightWidth = width - leftWidth;
        }
      if (rightWidth < 5)
        {
        rightWidth = 5;
        leftWidth = width - rightWidth;
        }

      leftPane.weight = weight * leftWidth / width;
      rightPane.weight = weight * rightWidth / width;

      // layoutPanes makes the hidden panes visible again; hoverIndex is then cleared so painting
      // stops drawing the guide lines.
      layoutPanes();
      hoverIndex = -9999;
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  // KeyListener
  @Override
  public void keyPressed(KeyEvent e)
    {
    }

  @Override
  public void keyReleased(KeyEvent e)
    {
    }

  @Override
  public void keyTyped(KeyEvent e)
    {
    }

  /**
   * Index of the divider under the cursor or being dragged; any negative value means none.
   */
  protected int hoverIndex = -999;
  protected int dragX;
  protected int lowerBound;
  protected int upperBound;

  @Override
  public void mouseDragged(MouseEvent e)
    {
    try
      {
      if (hoverIndex < 0)
        return;

      // Clamping to the drag bounds happens in paintComponent.
      dragX = e.getX();

      repaint();
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  @Override
  public void mouseMoved(MouseEvent event)
    {
    try
      {
      int x = event.getX();
      hoverIndex = -9999; // no divider under the cursor
      for (int i = 0; i < dividerCount; i++)
        {
        int dividerStart = dividerPositions[i];
        // A divider covers x from its position up to, but not including, its position plus
        // dividerWidth.
        if (x >= dividerStart && x < dividerStart + dividerWidth)
          {
          hoverIndex = i;
          setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.E_RESIZE_CURSOR));
          }
        }
      if (hoverIndex < 0)
        setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  @Override
  public void mouseWheelMoved(MouseWheelEvent e)
    {
    }
  }
