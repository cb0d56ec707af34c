package com.BrasaLin.Windows.Java2D;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.ColorWidgets.Java2D_HorizontalColorCompositeWidget;
import com.BrasaLin.Windows.Java2D.ColorWidgets.Java2D_VerticalColorCompositeWidget;
import com.BrasaLin.graphics.IconFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Simple composite widget. Includes the main drawing area, an x axis, a y
 * axis, a horizontal and a vertical scroll bar and a lock button. Also
 * includes either a vertical color scale widget on the right or a horizontal
 * color scale widget below the main drawing area.
 */
public class Java2D_SimpleComposite extends JPanel implements Java2D_HorizontalColorCompositeWidget.CompositeListener,
		Java2D_VerticalColorCompositeWidget.ChangeListener2, Java2D_ScrollBar.ScrollListener, Java2D_Widget.PaintListener,
		ActionListener, ComponentListener {
	protected Java2D_Widget widget;
	protected JButton lockButton = new JButton();
	protected boolean locked = false;

	/**
	 * Icon shown while the view is locked.
	 */
	protected ImageIcon lockIcon = IconFactory.loadIcon("Lock.png");

	/**
	 * Icon shown while the view is unlocked.
	 */
	protected ImageIcon openLockIcon = IconFactory.loadIcon("Open lock.png");

	/**
	 * Should the lock button be visible.
	 */
	protected boolean lockable = false;
	protected Java2D_ScrollBar horizontalScrollBar;

	/**
	 * Set the visibility of the lock button.
	 * 
	 * @param lockable
	 *            If false, the view is also unlocked.
	 */
	public void setLockable(boolean lockable) {
		// Turning lockable off clears the lock flag. The layout below then unlocks the transform,
		// because the button is hidden.
		try {
			this.lockable = lockable;
			if (!this.lockable) {
				locked = false;
				lockButton.setIcon(openLockIcon);
			}
			// The button fills the top-left corner sized by the y axis width and x axis height. It
			// is shown only when lockable and both axes are visible, since otherwise that corner
			// has zero size.
			lockButton.setVisible(this.lockable && xAxisVisible && yAxisVisible);
			layoutChildren();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected boolean horizontalScrollVisible = false;
	protected Java2D_ScrollBar verticalScrollBar;
	protected boolean verticalScrollVisible = false;
	protected Java2D_XAxisWidget xAxis;
	protected boolean xAxisVisible = true;
	protected Java2D_YAxisWidget yAxis;
	protected boolean yAxisVisible = true;
	protected Java2D_VerticalColorCompositeWidget verticalColorWidget = null;
	protected Java2D_HorizontalColorCompositeWidget horizontalColorWidget = null;

	/**
	 * Should the color widget be visible.
	 */
	protected boolean colorWidgetVisible = true;

	/**
	 * Create the composite widget.
	 * 
	 * @param horizontalLayout
	 *            If true, a horizontal color scale is placed below the
	 *            drawing area. If false, the color scale is vertical.
	 */
	public Java2D_SimpleComposite(boolean horizontalLayout) {
		try {
			ColorScale scale = null;
			// With a null layout every child is placed by layoutChildren, which componentResized
			// calls.
			setLayout(null);

			horizontalScrollBar = new Java2D_ScrollBar(javax.swing.JScrollBar.HORIZONTAL, this);
			verticalScrollBar = new Java2D_ScrollBar(javax.swing.JScrollBar.VERTICAL, this);

			add(horizontalScrollBar);
			add(verticalScrollBar);

			xAxis = new Java2D_XAxisWidget();
			yAxis = new Java2D_YAxisWidget();

			add(xAxis);
			add(yAxis);

			if (horizontalLayout) {
				horizontalColorWidget = new Java2D_HorizontalColorCompositeWidget(this);
				add(horizontalColorWidget);
				scale = horizontalColorWidget.getColorScale();
			} else {
				verticalColorWidget = new Java2D_VerticalColorCompositeWidget(this);
				add(verticalColorWidget);
				scale = verticalColorWidget.scaleModel();
			}
			// Fallback so the drawing widget always receives a scale.
			if (scale == null) {
				scale = new ColorScale(40);
			}
			widget = new Java2D_Widget(scale);
			widget.addPaintListener(this);

			add(widget);
			addComponentListener(this);
			lockButton.setIcon(openLockIcon);
			lockButton.setVisible(lockable && xAxisVisible && yAxisVisible);
			add(lockButton);
			lockButton.addActionListener(this);
			// The panel has no size yet, so this layout stops at the minimum size check.
			// componentResized lays everything out once the panel is sized.
			layoutChildren();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		try {
			if (ev.getSource() == lockButton) {
				// Unlocking also resets the view, while locking only freezes the current
				// transform.
				if (locked) {
					locked = false;
					lockButton.setIcon(openLockIcon);
					widget.getTransform().unlock();
					widget.resetView();
				} else {
					locked = true;
					lockButton.setIcon(lockIcon);
					widget.getTransform().lock();
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public int mapX(double value) {
		try {
			return widget.getTransform().toPixelX(value);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		// Returned when mapping throws, for example when the widget was never created because the
		// constructor failed.
		return -99999;
	}

	public int mapY(double value) {
		try {
			return widget.getTransform().toPixelY(value);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return -99999;
	}

	/**
	 * Only the transform changes; the button icon and locked flag stay as they are. Exceptions are
	 * dropped without logging.
	 */
	public void lockView() {
		try {
			widget.getTransform().lock();
		} catch (Exception ex) {
		}
	}

	public void unlockView() {
		try {
			widget.getTransform().unlock();
		} catch (Exception ex) {
		}
	}

	/**
	 * Get the current color scale object.
	 * 
	 * @return The color scale, or null if there is no color widget.
	 */
	public ColorScale getColorScale() {
		try {
			if (horizontalColorWidget != null) {
				return horizontalColorWidget.getColorScale();
			}
			if (verticalColorWidget == null) {
				return null;
			}
			return verticalColorWidget.scaleModel();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	public void setColors(Color setColor, Color underColor, Color overColor) {
		try {
			if (horizontalColorWidget != null) {
				horizontalColorWidget.getColorScale().setColors(setColor, underColor, overColor);
			}
			if (verticalColorWidget != null) {
				verticalColorWidget.scaleModel().setColors(setColor, underColor, overColor);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void setColorLabel(String text) {
		try {
			if (horizontalColorWidget != null) {
				horizontalColorWidget.setLabel(text);
			}
			if (verticalColorWidget != null) {
				verticalColorWidget.setTitle(text);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void setYAxisLabel(String name) {
		try {
			yAxis.setLabel(name);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void setYAxisColor(Color setColor) {
		try {
			yAxis.setLabelColor(setColor);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void setXAxisLabel(String name) {
		try {
			xAxis.setLabel(name);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Return the widget contained in the composite.
	 * 
	 * @return The widget inside the composite.
	 */
	public Java2D_Widget getWidget() {
		return widget;
	}

	/**
	 * Show or hide the color scale widget.
	 * 
	 * @param colorWidgetVisible
	 *            If true the color scale widget will be shown.
	 */
	public void setColorWidgetVisible(boolean colorWidgetVisible) {
		try {
			this.colorWidgetVisible = colorWidgetVisible;
			layoutChildren();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Set the visibility of the horizontal and vertical scroll bars.
	 * 
	 * @param horizontalScrollVisible
	 *            True will show the horizontal scroll bar.
	 * @param verticalScrollVisible
	 *            True will show the vertical scroll bar.
	 */
	public void setScrollBarsVisible(boolean horizontalScrollVisible, boolean verticalScrollVisible) {
		try {
			this.horizontalScrollVisible = horizontalScrollVisible;
			this.verticalScrollVisible = verticalScrollVisible;
			layoutChildren();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * set the visibility of the xaxis and y axis.
	 * 
	 * @param xAxisVisible
	 *            if true, the x axis will be visible.
	 * @param yAxisVisible
	 *            if true, the y axis will be visible.
	 */
	public void setAxesVisible(boolean xAxisVisible, boolean yAxisVisible) {
		try {
			this.xAxisVisible = xAxisVisible;
			this.yAxisVisible = yAxisVisible;
			lockButton.setVisible(lockable && this.xAxisVisible && this.yAxisVisible);
			layoutChildren();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Function for laying out all the components inside the composite.
	 */
	public void layoutChildren() {
		try {
			Dimension d = getSize();
			int xAxisHeight = 34;
			int yAxisWidth = 54;
			int scrollBarWidth = 18;
			int scrollBarHeight = 18;
			int colorWidgetWidth = 0;
			int colorWidgetHeight = 0;

			if (horizontalColorWidget != null) {
				horizontalColorWidget.setVisible(colorWidgetVisible);
			}
			if (verticalColorWidget != null) {
				verticalColorWidget.setVisible(colorWidgetVisible);
			}
			// Only one of the two color widgets exists. It reserves 100 px of width when vertical
			// or 80 px of height when horizontal, and nothing while hidden.
			if (colorWidgetVisible && verticalColorWidget != null) {
				colorWidgetWidth = 100;
			}
			if (colorWidgetVisible && horizontalColorWidget != null) {
				colorWidgetHeight = 80;
			}

			horizontalScrollBar.setVisible(horizontalScrollVisible);
			verticalScrollBar.setVisible(verticalScrollVisible);
			if (!horizontalScrollVisible) {
				scrollBarHeight = 0;
			}
			if (!verticalScrollVisible) {
				scrollBarWidth = 0;
			}

			xAxis.setVisible(xAxisVisible);
			yAxis.setVisible(yAxisVisible);
			if (!xAxisVisible) {
				xAxisHeight = 0;
			}
			if (!yAxisVisible) {
				yAxisWidth = 0;
			}

			int widgetWidth = d.width - yAxisWidth - scrollBarWidth - colorWidgetWidth;
			int widgetHeight = d.height - xAxisHeight - scrollBarHeight - colorWidgetHeight;

			// Below 10 px in either direction the layout stops here. Earlier bounds and the lock
			// state are left as they were.
			if (widgetWidth < 10 || widgetHeight < 10) {
				return;
			}

			// Example: a 600 x 400 panel with both axes, both scroll bars and the vertical color
			// widget gives a 428 x 348 drawing area (600-54-18-100, 400-34-18) at (54,34). The
			// vertical scroll bar goes at x 482 and the color widget at x 500.
			int cx0 = yAxisWidth, cy0 = xAxisHeight;
			int sx0 = cx0 + widgetWidth, sy0 = cy0;
			int sx1 = sx0 + scrollBarWidth, sy1 = sy0 + widgetHeight;
			int cx1 = cx0, cy1 = cy0 + widgetHeight;
			int csx0 = 0, csy0 = sy1;

			if (horizontalColorWidget != null && colorWidgetVisible) {
				// The horizontal color scale spans the full panel width and sits below the
				// horizontal scroll bar.
				horizontalColorWidget.setBounds(csx0, csy0 + scrollBarHeight, d.width, colorWidgetHeight);
			}
			if (verticalColorWidget != null && colorWidgetVisible) {
				verticalColorWidget.setBounds(sx1, sy0, colorWidgetWidth, widgetHeight);
			}
			if (horizontalScrollVisible) {
				horizontalScrollBar.setBounds(cx1, cy1, widgetWidth, scrollBarHeight);
			}
			if (verticalScrollVisible) {
				verticalScrollBar.setBounds(sx0, sy0, scrollBarWidth, widgetHeight);
			}
			if (xAxisVisible) {
				xAxis.setBounds(cx0, 0, widgetWidth, xAxisHeight);
			}
			if (yAxisVisible) {
				yAxis.setBounds(0, cy0, yAxisWidth, widgetHeight);
			}

			if (lockButton.isVisible()) {
				lockButton.setBounds(0, 0, yAxisWidth, xAxisHeight);
			} else {
				// With no visible button a lock could not be released, so every layout that
				// reaches this point clears it. This also undoes lockView() while the button is
				// hidden.
				locked = false;
				lockButton.setIcon(openLockIcon);
				widget.getTransform().unlock();
			}
			widget.setBounds(cx0, cy0, widgetWidth, widgetHeight);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Handler for responding to scroll events.
	 */
	@Override
	public void onScrollChanged(Java2D_ScrollBar sender, int type, double start, double end) {
		try {
			// The sender, not type, decides whether the x or y range changes.
			if (sender == horizontalScrollBar) {
				widget.getTransform().setXRange(start, end);
				widget.resizeTransform();
				widget.repaint();
			}
			if (sender == verticalScrollBar) {
				widget.getTransform().setYRange(start, end);
				widget.resizeTransform();
				widget.repaint();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Handler for responding a change in the color scale widget.
	 */
	@Override
	public void onChange(Object source) {
		try {
			widget.resizeTransform();
			widget.repaint();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void changed(Object source) {
		try {
			widget.resizeTransform();
			widget.repaint();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onPaint(Java2D_Widget widget, boolean imageDrawn) {
		try {
			// The parameter shadows the field, and ranges always come from this.widget. Running on
			// every paint keeps the axes and scroll bars in step with zoom and scroll.
			xAxis.setRange(this.widget.getTransform().getXMin(), this.widget.getTransform().getXMax());
			// The y axis draws its first value at the top, so it gets the view's top, then bottom.
			yAxis.setRange(this.widget.getTransform().toWorldY(0), this.widget.getTransform().toWorldY(this.widget.getTransform().getScreenHeight()));
			if (horizontalColorWidget != null) {
				horizontalColorWidget.repaintWidget();
			}
			if (verticalColorWidget != null) {
				verticalColorWidget.repaintWidget();
			}

			verticalScrollBar.direction = this.widget.getTransform().getDirection();
			horizontalScrollBar.direction = this.widget.getTransform().getDirection();
			verticalScrollBar.setVisibleRange(this.widget.getYRange().getMin(), this.widget.getYRange().getMax(), this.widget.getTransform().getYMin(), this.widget.getTransform()
					.getYMax());
			horizontalScrollBar.setVisibleRange(this.widget.getXRange().getMin(), this.widget.getXRange().getMax(), this.widget.getTransform().getXMin(), this.widget.getTransform()
					.getXMax());

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void componentHidden(ComponentEvent ev) {
	}

	@Override
	public void componentMoved(ComponentEvent ev) {
	}

	@Override
	public void componentResized(ComponentEvent ev) {
		try {
			layoutChildren();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void componentShown(ComponentEvent ev) {
	}

}
