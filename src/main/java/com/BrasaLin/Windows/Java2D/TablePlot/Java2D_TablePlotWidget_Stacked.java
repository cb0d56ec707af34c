/*
 * Stacks up to ten TableChart instances vertically, shows panelCount of them with an equal slice
 * of the panel height each, and draws a light gray cursor line across all of them at the mouse's
 * x. One DataTable is shared: setData hands it to every chart, and the popup menu lists its column
 * names. A mouse press is first offered to each shown chart's toggleLock. If none claims it and
 * data is set, the chart under the pointer gets either a popup menu for choosing columns or, when
 * its getVisible is false, an error dialog. A chosen menu entry is applied in actionPerformed to
 * the chart remembered in selectedPanel.
 */
package com.BrasaLin.Windows.Java2D.TablePlot;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 *  A widget for plotting an arbitrary number of variables
 *
 */
public class Java2D_TablePlotWidget_Stacked extends JPanel 
                                            implements ActionListener, 
                                                       ComponentListener,
                                                       KeyListener, 
                                                       MouseListener,
                                                       MouseMotionListener, 
                                                       MouseWheelListener 
{
  /**
   * All ten charts are created in the constructor; only the first panelCount are painted or
   * receive clicks, but each one keeps its data and series while hidden.
   */
  protected ArrayList<TableChart> panels     = new ArrayList < TableChart >();
  /**
   * Number of charts shown, counted from the top; setPanelCount keeps it between 1 and the size of
   * panels.
   */
  protected int                   panelCount = 3;
  /**
   * Cursor line x in panel coordinates; -9 keeps the line off the left edge until the first mouse
   * move.
   */
  public    int                   cursorX    = -9;
  /**
   * Shared table; while it is null, clicks can still toggle locks but the column popup is never
   * opened.
   */
  protected DataTable             data;

  //********************************************************************************
  /**
   *  Popup menu item that either clears the panel or adds a column to it
   */ 
  //********************************************************************************
  static protected class MenuItem extends JMenuItem
  {
    /**
     * When true, choosing the item clears the selected chart's series and columnName is ignored.
     */
    public boolean clearItem = false;
    /**
     * Column to add to the selected chart; showPopupMenu passes the same string to the constructor
     * and to setText.
     */
    public String  columnName = "";

    public MenuItem(String columnName)
    {
      super();

      this.columnName = columnName;
    }
  }

  /**
   * Rebuilt on every showPopupMenu call so its column entries match the current table.
   */
  protected JPopupMenu popupMenu     = null;
  /**
   * Index of the chart the popup was opened over; actionPerformed applies the choice to this
   * chart, so it has to be set before the menu is shown.
   */
  protected int        selectedPanel = 0;

  //********************************************************************************
  /**
   *  Constructor
   *
   */ 
  //********************************************************************************
  public Java2D_TablePlotWidget_Stacked()
  {
    super();

    try
    {
      // The ten charts created here set the upper bound that setPanelCount clamps to.
      for (int i = 0; i < 10; ++i) panels.add(new TableChart());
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
   *  Gets the number of tables
   *
   */ 
  //********************************************************************************
  public int getPanelCount()
  {
    return panelCount;
  }

  //********************************************************************************
  /**
   *  Sets the number of visible tables
   *
   */ 
  //********************************************************************************
  public void setPanelCount(int panelCount)
  {
    // Clamped first to at least 1, so paintComponent never divides the height by zero, then to at
    // most the number of charts; for example 0 becomes 1 and 15 becomes 10.
    this.panelCount = Math.max(panelCount, 1);

    this.panelCount = Math.min(this.panelCount, panels.size());

    repaint();
  }

  //********************************************************************************
  /**
   *  Sets the table to plot
   *
   */ 
  //********************************************************************************
  public void setData(DataTable data)
  {
    try
    {
      this.data = data;
      // Every chart gets the table, including those beyond panelCount, so showing more panels
      // later needs no second setData call; a null table is passed on in the same way.
      for (TableChart panel : panels) panel.setData(data);
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   *  Gets visibility of the specified panel
   *
   */ 
  //********************************************************************************
  public boolean isPanelVisible(int panelNumber)
  {
    try
    {
      // An index outside the list throws inside the try, is logged, and false is returned.
      return panels.get(panelNumber).getVisible();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);

      return false;
    }
  }

  //********************************************************************************
  /**
   *  Sets visibility the specified panel
   *
   */ 
  //********************************************************************************
  public void setPanelVisible(int panelNumber, boolean visible)
  {
    try
    {
      // Like the other per-panel setters, this does not call repaint; a bad index is logged and
      // otherwise ignored.
      panels.get(panelNumber).setVisible(visible);
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   *  Sets the color of the specified panel
   *
   */ 
  //********************************************************************************
  public void setPanelColor(int panelNumber, Color color)
  {
    try
    {
      // The widget is not repainted here, so the new color shows on the next paint.
      panels.get(panelNumber).setBackground(color);
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   *  Clears the columns being ploted in the specified panel
   *
   */ 
  //********************************************************************************
  public void clearPanel(int panelNumber)
  {
    try
    {
      panels.get(panelNumber).clearSeries();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   * Add a column to be plotted in the specified panel
   *
   */ 
  //********************************************************************************
  public void addSeries(int panelNumber, String seriesName)
  {
    try
    {
      // The name is not checked against the table here.
      panels.get(panelNumber).addSeries(seriesName);
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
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
			Dimension   size = getSize();
      Graphics2D  g2   = (Graphics2D)graphics;
      // Integer division: with a height of 301 and three panels, each chart is 100 high at y 0,
      // 100 and 200, and the bottom pixel row is covered by no chart.
      int         panelHeight = size.height / panelCount;

      for (int iPanel = 0; iPanel < panelCount; ++iPanel)
      {
        int y = iPanel * panelHeight;
        int x = 0;
        // Each chart receives its top-left position in widget coordinates as well as its size, and
        // its image is drawn at that same position; mousePressed later asks charts toggleLock and
        // contains with raw widget coordinates.
        g2.drawImage(panels.get(iPanel).render(x, y, size.width, panelHeight),
                     x, iPanel * panelHeight, null);
      }

      g2.setColor (Color.lightGray);
      g2.setStroke(StrokePalette.thinStroke);
      // Drawn after all charts so the cursor line lies on top and crosses every panel.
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
      // Only the cursor moves here; the charts are asked to render again on the repaint.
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
      // The next paint recomputes panelHeight from the new size.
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
      // Focus on entry lets key events reach this panel, whose key handlers do nothing.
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
   *  When one of the menu items is selected
   *
   */ 
  //********************************************************************************
  public void actionPerformed(ActionEvent event) 
  {
    try
    {
      // Only this widget's own MenuItem entries carry clearItem and columnName, so events from
      // other sources are ignored.
      if (!(event.getSource() instanceof MenuItem)) return;

      MenuItem menuItem = (MenuItem)event.getSource();

      if (menuItem.clearItem)
      {
        // selectedPanel was set when the popup opened, so the choice goes to the chart that was
        // clicked.
        panels.get(selectedPanel).clearSeries();
      }
      else
      {
        panels.get(selectedPanel).addSeries(menuItem.columnName);
      }
      // Repainting here makes the changed chart visible at once.
      repaint();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   *  Shows the popup menu
   *
   */ 
  //********************************************************************************
  protected void showPopupMenu(int panelNumber, MouseEvent event)
  {
    try
    {
      // A fresh menu each time picks up columns added to or removed from the table since the last
      // popup.
      popupMenu = new JPopupMenu();

      // The clear entry comes first and is told apart from the column entries by clearItem, not by
      // its text.
      MenuItem menuItem = new MenuItem("Clear selected columns");
      menuItem.setText("Clear selected columns");
      menuItem.addActionListener(this);
      menuItem.clearItem = true;
      popupMenu.add (menuItem);
      popupMenu.addSeparator();

      // mousePressed calls this only after checking that data is non-null; one entry is added per
      // column name, in the order getColumnNames returns them.
      for (String columnName : data.getColumnNames())
      {
        MenuItem subMenuItem = new MenuItem(columnName);
        subMenuItem.setText(columnName);
        subMenuItem.addActionListener(this);
        popupMenu.add (subMenuItem);
      }

      // Recorded before the menu is shown so that actionPerformed can find the target chart.
      selectedPanel = panelNumber;

      // The menu opens at the press point, relative to the component that received the event.
      popupMenu.show(event.getComponent(), event.getX(), event.getY());
      popupMenu.setVisible(true);
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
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
      // See if any of the lock icons were clicked
      for (int iPanel = 0; iPanel < panelCount; ++iPanel)
      {
        // Lock toggling takes priority: the first shown chart that claims the press consumes it,
        // and no popup opens; charts beyond panelCount are not asked.
        if (panels.get(iPanel).toggleLock(event.getX(), event.getY()))
        {
          // The event has been processed
          repaint();
          return;
        }
      }

      // Don't let the user configure the plot if a table has not been assigned
      if (data == null) return;

      // Handle any events for selecting the columns being ploted
      for (int iPanel = 0; iPanel < panelCount; ++iPanel)
      {
        // Only the first chart containing the point is handled; the break below stops the search.
        if (panels.get(iPanel).contains(event.getX(), event.getY()))
        {
          if (panels.get(iPanel).getVisible())
          {
            // The user can edit the table contents
            showPopupMenu(iPanel, event);
          }
          else
          {
            // The contents are controlled by the application, don't let the user
            // select what to plot
            String text = "Contents of the plot are controlled by the application";
            // The dialog is given no parent component.
            JOptionPane.showMessageDialog(null, text, "Cannot modify display", 
                                          JOptionPane.ERROR_MESSAGE);
          }
          break;
        }
      }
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
      // Every motion event moves the cursor line; drags do not, since mouseDragged is empty.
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
