/*
 * Stacks plot rows vertically under one shared x axis at the top and one horizontal scroll bar at
 * the bottom. Each row (a Slot) has its own plot widget, y axis on the left, vertical scroll bar
 * and color widget on the right, and an optional description label above it. refreshData
 * recomputes every shown slot's scene, merges their x ranges into sharedXRange, and pushes that x
 * range plus each slot's own y range into the slot's transform. Repaints then reach onPaint, which
 * refreshes the axes and scroll bars. layoutChildren runs on resize and after most setters, and
 * only the first slotCount slots are shown.
 */
package com.BrasaLin.Windows.Java2D;

import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorWidgets.Java2D_VerticalColorCompositeWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RectangleSelect;
import com.BrasaLin.Windows.Java2D.UserEventHandler.TomoReadoutHandler;
import com.BrasaLin.Windows.Java2D.Geometry.GridLines;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Vertical stack of widgets. Each widget has its own y axis, vertical scroll
 * bar and color scale widget. All widgets share one x axis, one horizontal
 * scroll bar and the same x range.
 */
public class Java2D_VerticalStackWidget extends JPanel implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, Java2D_VerticalColorCompositeWidget.ChangeListener2, Java2D_ScrollBar.ScrollListener, Java2D_Widget.PaintListener,
		ComponentListener {

	/**
	 * Holds the components of one row. weight sets the row's share of the plot height. visible
	 * controls only the color widget, and whether color changes repaint the row.
	 */
	public class Slot {
		public Java2D_Widget widget;
		public Java2D_YAxisWidget yAxis = new Java2D_YAxisWidget();
		public Java2D_ScrollBar scrollBar;
		public ViewTransform transform;
		public JLabel descriptionLabel = new JLabel("Ensemble description", JLabel.CENTER);
		public Java2D_VerticalColorCompositeWidget colorWidget;
		public TomoReadoutHandler handler = null;
		public RectangleSelect eventState = new RectangleSelect();
		public int reserved0 = 0;
		public int reserved1 = 0;
		public int reserved2 = 0;
		public double weight = 1.0;
		public boolean visible = true;
		public GridLines gridLines = new GridLines();

		/**
		 * The row is hidden or shown as a whole by the first argument. The color widget also needs
		 * the slot's own visible flag, and the label needs showDescription.
		 */
		public void applyVisibility(boolean visible, boolean showDescription) {
			widget.setVisible(visible);
			descriptionLabel.setVisible(visible & showDescription);
			scrollBar.setVisible(visible);
			yAxis.setVisible(visible);
			colorWidget.setVisible(visible & this.visible);
		}
	}

	/**
	 * Only the constructor adds to this list, so it holds between 1 and 20 slots for the panel's
	 * lifetime.
	 */
	protected ArrayList<Slot> slots = new ArrayList<Slot>();

	public int getSlotCount() {
		return slots.size();
	}

	protected boolean showDescriptions;
	/**
	 * Union of the shown slots' x ranges. It is rebuilt from scratch by each refreshData call.
	 */
	protected Extent sharedXRange = new Extent();
	/**
	 * Number of leading slots that are shown. layoutChildren clamps it to 1 through slots.size().
	 */
	protected int slotCount = 1;
	protected Java2D_XAxisWidget xAxis = new Java2D_XAxisWidget();
	protected boolean enabled = true;
	protected com.BrasaLin.Windows.Java2D.Java2D_ScrollBar scrollBar;

	/**
	 * count is clamped to 1..20, so 0 gives 1 slot and 25 gives 20. Each plot widget is built on
	 * its color widget's scale model, so edits to the scale show in the plot. The stack listens to
	 * every slot's color widget, scroll bar, paint and rectangle-select events.
	 */
	public Java2D_VerticalStackWidget(int count) {
		try {
			showDescriptions = false;
			setLayout(null);
			slotCount = Math.max(1, count);
			slotCount = Math.min(slotCount, 20);
			for (int n = 0; n < slotCount; n++) {
				Slot slot = new Slot();
				slot.colorWidget = new Java2D_VerticalColorCompositeWidget(this);
				slot.widget = new Java2D_Widget(slot.colorWidget.scaleModel());
				slot.widget.addPaintListener(this);
				slot.transform = slot.widget.getTransform();
				slot.scrollBar = new Java2D_ScrollBar(javax.swing.JScrollBar.VERTICAL, this);
				slot.eventState.addListener(this);
				slot.gridLines.showHorizontal = true;
				slot.gridLines.showVertical = false;
				add(slot.widget);
				add(slot.yAxis);
				add(slot.descriptionLabel);
				add(slot.scrollBar);
				add(slot.colorWidget);
				LayoutHelper.adjustFont(slot.descriptionLabel, 4);
				slot.descriptionLabel.setForeground(Color.blue);
				slots.add(slot);
			}
			// The shared horizontal scroll bar is created after the slots. onScrollChanged ignores
			// its events in this class.
			scrollBar = new Java2D_ScrollBar(javax.swing.JScrollBar.HORIZONTAL, this);
			add(xAxis);
			add(scrollBar);
			this.addComponentListener(this);
			// Registers for global broadcasts, although onBroadcast does nothing with them.
			Broadcaster.getInstance().addListener(this);
			layoutChildren();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Set the first color of each slot's color scale.
	 * 
	 * @param setColor
	 */
	public void setSlotColor(Color setColor) {
		try {
			for (Slot slot : slots) {
				ColorScale scale = slot.colorWidget.scaleModel();
				// Sets color 0, then interpolates up to a fifth of the color count. Integer
				// division applies, so 40 colors interpolate from index 0 to index 8.
				scale.setColor(0, setColor);
				scale.interpolate(0, scale.getColorCount() / 5);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * remove all elements.
	 */
	public void resetAll() {
		try {
			for (Slot slot : slots) {
				slot.widget.clearElements();
			}
			// Refreshing after clearing recomputes ranges and transforms from the now empty
			// widgets.
			refreshData();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Set the layer type of every slot's transform.
	 * 
	 * @param dr
	 */
	public void setLayerType(ViewTransform.LayerType dr) {
		try {
			for (Slot slot : slots) {
				slot.transform.setLayerType(dr);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Get the widget at a given index.
	 * 
	 * @param n
	 * @return The widget, or null if the index is invalid.
	 */
	public Java2D_Widget getWidget(int n) {
		try {
			return slots.get(n).widget;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	/**
	 * Return the color widget for a given index.
	 * 
	 * @param n
	 * @return The color widget, or null if the index is invalid.
	 */
	public Java2D_VerticalColorCompositeWidget getColorWidget(int n) {
		try {
			return slots.get(n).colorWidget;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	/**
	 * Change the relative size to this slot.
	 * 
	 * @param n
	 * @param weight
	 */
	public void setWeight(int n, double weight) {
		try {
			// Weights below 1.0 are raised to 1.0. layoutChildren also caps them at 10.
			slots.get(n).weight = Math.max(1.0, weight);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Set the range for a particular slot.
	 * 
	 * @param n
	 * @param setRange
	 * @param min
	 * @param max
	 */
	public void setSlotRange(int n, boolean setRange, double min, double max) {
		try {
			// Unlike the other setters, failures here are printed rather than sent to ErrorLogger.
			slots.get(n).transform.lockYAxis(setRange, min, max);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Set the title of the slot's color widget.
	 * 
	 * @param n
	 * @param caption
	 */
	public void setSlotTitle(int n, String caption) {
		try {
			slots.get(n).colorWidget.setTitle(caption);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Show or hide the color widgets of all slots.
	 * 
	 * @param visible
	 */
	public void setAllVisible(boolean visible) {
		try {
			for (Slot slot : slots) {
				slot.visible = visible;
			}
			layoutChildren();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Set the description for the label for the slot
	 * 
	 * @param n
	 * @param text
	 */
	public void setSlotDescription(int n, String text) {
		try {
			slots.get(n).descriptionLabel.setText(text);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void setSlotVisible(int n, boolean visible) {
		try {
			// Does not relayout, so the change takes effect on the next layoutChildren call.
			slots.get(n).visible = visible;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void setAxisVisible(int n, boolean visible) {
		try {
			// The next layoutChildren call resets y axis visibility through applyVisibility, so
			// this setting lasts only until then.
			slots.get(n).yAxis.setVisible(visible);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void setShowDescriptions(boolean visible) {
		try {
			showDescriptions = visible;
			layoutChildren();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * In TomoVNS and Tomo3D modes, slot 0 gets a Velocity handler and slot 1 a Count handler, and
	 * later slots get no new handler. In every other mode, each slot gets a Velocity handler. The
	 * stack listens to each handler, so onChange can repaint the matching slot.
	 */
	public void attachEvent(Layer data, TomoReadoutHandler.TomoMode mode) {
		try {
			for (int i = 0; i < slots.size(); i++) {
				if (mode == TomoReadoutHandler.TomoMode.TomoVNS || mode == TomoReadoutHandler.TomoMode.Tomo3D) {
					Slot s = slots.get(i);
					if (i == 0) {
						s.handler = new TomoReadoutHandler(data, mode, TomoReadoutHandler.ReadoutType.Velocity);
					} else if (i == 1) {
						s.handler = new TomoReadoutHandler(data, mode, TomoReadoutHandler.ReadoutType.Count);
					}
					s.widget.addEventHandler(s.handler);
					s.handler.addListener(this);
				} else if (mode == TomoReadoutHandler.TomoMode.DelayTime) {
					Slot s = slots.get(i);
					s.handler = new TomoReadoutHandler(data, mode, TomoReadoutHandler.ReadoutType.Velocity);
					s.widget.addEventHandler(s.handler);
					s.handler.addListener(this);
				} else {
					Slot s = slots.get(i);
					s.handler = new TomoReadoutHandler(data, mode, TomoReadoutHandler.ReadoutType.Velocity);
					s.widget.addEventHandler(s.handler);
					s.handler.addListener(this);
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onScrollChanged(Java2D_ScrollBar sender, int type, double start, double end) {
	}

	@Override
	public void changed(Object sender) {
		try {
			// Finds the shown slot whose color widget sent the event. A slot whose color widget is
			// hidden (visible false) is not repainted.
			for (int i = 0; i < slotCount; i++) {
				Slot slot = slots.get(i);
				if (slot.colorWidget == sender) {
					if (slot.visible) {
						slot.widget.resizeTransform();
						slot.widget.repaint();
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void refreshData() {
		try {
			// Reset first so that x ranges from earlier data do not survive into the new union.
			sharedXRange.reset();
			for (int i = 0; i < slotCount; i++) {
				Slot slot = slots.get(i);
				slot.widget.recomputeScene();
				sharedXRange.include(slot.widget.getXRange());
				// Each slot's y range is widened with expand(2.0) before it is copied into the
				// transform below.
				slot.widget.getYRange().expand(2.0);
			}
			// If no slot has valid x data, the transforms are left untouched and the slots are
			// only repainted.
			if (!sharedXRange.isValid()) {
				for (int i = 0; i < slotCount; i++) {
					Slot slot = slots.get(i);
					slot.widget.repaint();
				}
				return;
			}
			sharedXRange.expand(2.0);
			for (int i = 0; i < slotCount; i++) {
				Slot slot = slots.get(i);
				// A slot without a valid y range keeps its previous transform but is still
				// repainted.
				if (slot.widget.getYRange().isValid()) {
					slot.transform.setXRange(sharedXRange.getMin(), sharedXRange.getMax());
					slot.transform.setYRange(slot.widget.getYRange().getMin(), slot.widget.getYRange().getMax());
					slot.transform.update();
				}
				slot.widget.repaint();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void setSlotCount(int count) {
		try {
			slotCount = count;
			layoutChildren();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Lay out all the child widgets.
	 */
	public void layoutChildren() {
		// Worked example at 800x600 with 2 slots of weights 1 and 3, no descriptions and a visible
		// color widget. Plot width is 800-54-15-100=631 and shared height is 600-10-30-15=545.
		// Slot 0 gets (int)(545*1/4)=136 rows at y 30, and slot 1 gets (int)(545*3/4)=408 at y
		// 176. The scroll bar goes at y 584.
		try {
			int widgetTotalWidth = this.getSize().width;
			int widgetTotalHeight = this.getSize().height;
			int widgetY = 0;
			int colorWidth = 100;
			int scrollBarWidth = 15;
			int xAxisHeight = 30;
			int descLabelHeight = 20;
			int slotGap = 10;
			int yAxisWidth = 54;
			double totalWeight = 0;

			// Keeps slotCount within the slots that exist, so the index loops below stay in
			// bounds.
			slotCount = Math.max(1, slotCount);
			slotCount = Math.min(slotCount, slots.size());
			// Slots past slotCount are hidden completely. The rest have their visibility
			// refreshed.
			for (int n = 0; n < slots.size(); n++) {
				Slot slot = slots.get(n);
				boolean visible = n < slotCount;
				slot.applyVisibility(visible, showDescriptions);
			}

			boolean atLeastOneVisible = false;
			for (int n = 0; n < slotCount; n++) {
				Slot slot = slots.get(n);
				// Weights are clamped to 1..10 before summing, so one row can be at most ten times
				// taller than another.
				slot.weight = Math.max(slot.weight, 1.0);
				slot.weight = Math.min(slot.weight, 10.0);
				totalWeight += slot.weight;
				boolean visible = slot.visible;
				atLeastOneVisible = atLeastOneVisible || visible;
			}

			// When no shown slot wants its color widget, the color column is dropped and the plots
			// widen by 100 pixels.
			if (!atLeastOneVisible) {
				colorWidth = 0;
			}

			int widgetWidth = widgetTotalWidth - yAxisWidth - scrollBarWidth - colorWidth;
			xAxis.setVisible(true);
			scrollBar.setVisible(true);

			int widgetHeight = widgetTotalHeight - (slotCount - 1) * slotGap - xAxisHeight - scrollBarWidth;
			// If the space is too small, every child is hidden and no bounds are set.
			if (widgetHeight < 20 || widgetWidth < 10) {
				xAxis.setVisible(false);
				scrollBar.setVisible(false);
				for (int n = 0; n < slots.size(); n++) {
					Slot slot = slots.get(n);
					slot.applyVisibility(false, showDescriptions);
				}
				return;
			}

			xAxis.setBounds(yAxisWidth, widgetY, widgetWidth, xAxisHeight);
			widgetY += xAxisHeight;

			for (int n = 0; n < slotCount; n++) {
				if (n >= 1)
					widgetY += slotGap;
				Slot slot = slots.get(n);
				// Truncation can leave a few pixels unused at the bottom. The description label
				// takes its height out of the slot's own share.
				int widgetHeightWithoutDesc = (int) (((double) widgetHeight * slot.weight) / totalWeight);

				if (showDescriptions) {
					slot.descriptionLabel.setBounds(yAxisWidth, widgetY, widgetWidth, descLabelHeight);
					slot.descriptionLabel.setVisible(true);
					widgetY += descLabelHeight;
					widgetHeightWithoutDesc -= descLabelHeight;
				}
				slot.widget.setBounds(yAxisWidth, widgetY, widgetWidth, widgetHeightWithoutDesc);
				slot.yAxis.setBounds(0, widgetY, yAxisWidth, widgetHeightWithoutDesc);
				// The vertical scroll bar sits just left of the color column. With no color column
				// it sits at the right edge.
				slot.scrollBar.setBounds((widgetTotalWidth - scrollBarWidth) - colorWidth, widgetY, scrollBarWidth, widgetHeightWithoutDesc);
				if (slot.visible) {
					slot.colorWidget.setBounds(widgetTotalWidth - colorWidth, widgetY, colorWidth, widgetHeightWithoutDesc);
				}
				slot.scrollBar.invalidate();
				slot.scrollBar.repaint();
				slot.colorWidget.setVisible(slot.visible);
				widgetY += widgetHeightWithoutDesc;
			}
			scrollBar.setBounds(yAxisWidth, widgetY, widgetWidth, scrollBarWidth);
			scrollBar.setVisible(true);
			scrollBar.repaint();
			scrollBar.invalidate();

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onPaint(Java2D_Widget widget, boolean imageDrawn) {
		try {
			// Only slot 0's paint updates the shared x axis and scroll bar. refreshData gives
			// every slot the same x range, so one slot speaks for all of them.
			if (slots.get(0).widget == widget) {
				Slot slot = slots.get(0);
				double dataStart = slot.transform.getXMin();
				double dataEnd = slot.transform.getXMax();
				xAxis.setRange(dataStart, dataEnd);
				xAxis.repaint();
				xAxis.invalidate();

				scrollBar.direction = slot.widget.getTransform().getDirection();
				if (slot.widget.getXRange().isValid()) {
					scrollBar.setVisibleRange(slot.widget.getXRange().getMin(), slot.widget.getXRange().getMax(), slot.widget.getTransform().getXMin(), slot.widget.getTransform().getXMax());
				}
			}

			// The y axis is updated only for the slot that painted, using that slot's own
			// transform.
			for (int n = 0; n < slotCount; n++) {
				Slot slot = slots.get(n);
				if (slot.widget == widget) {
					// The y axis draws its first value at the top, so it gets the view's top, then bottom.
					double yStart = slot.transform.toWorldY(0);
					double yEnd = slot.transform.toWorldY(slot.transform.getScreenHeight());
					slot.yAxis.setRange(yStart, yEnd);
					if (slot.visible) {
						slot.colorWidget.repaintWidget();
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void onBroadcast(Broadcaster.BroadcastEvent key, Object sender, Object data) {
	}

	/**
	 * Repaints the slot whose readout handler sent the change.
	 */
	public void onChange(Object sender, Object data) {
		try {
			for (Slot slot : slots) {
				if (sender == slot.handler) {
					slot.widget.repaint();
				}
			}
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

	/**
	 * Resizing is the main trigger for layout, because the panel uses no layout manager.
	 */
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
