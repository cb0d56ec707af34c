package com.BrasaLin.Windows.Shared;

import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ErrorLogger;

import java.awt.Color;
import java.awt.Cursor;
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
import javax.swing.JTabbedPane;

/**
 * Swing control that splits two or more JComponents on itself that can be dragged.
 *
 */
public class TestSplitter extends JPanel implements ComponentListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{

	/**
	 * Class used internally to describe each section of the splitter
	 */
	protected class Section
	{
		/// The Java component that's controlled by this section
		public JComponent component=null;
		/// Minimum size of the section.
		/// Will split the remaining width after weights are applied
		public int minSize=0;
		/// Starting weight width, the minimum width the section will have when auto-sizing
		public int weight=0;
		/// Left and right x positions of the section
		public int start,end;
		/// This is the width left for this section after the gaps are taken into account
		public int size;
		/**
		 * Create
		 * @param comp The component we'll control as part of this section
		 * @param minSize The minimum width of this section during auto-sizing.
		 * You can set this to zero in which case the weighting is not a minimum width
		 * @param weight The weight of this component
		 */
		public Section(JComponent comp,int minSize,int weight)
		{
			// A negative minimum counts as zero, which means the section has no minimum.
			this.minSize = Math.max(minSize, 0);
			// The weight is at least 2, so totalWeight is never zero while sections exist.
			this.weight = Math.max(weight, 2);
			this.component = comp;
		}
	}
	/**
	 * Sections in left to right order. Split bar i lies between section i and section i+1.
	 */
	protected ArrayList<Section> sections = new ArrayList<Section>();
	
	/**
	 * Return the number of sections in this control
	 * @return The number of sections displayed in this control
	 */
	public int getCount()
	{
		return sections.size();
	}
	
	/**
	 * Remove one of the sections by index
	 * @param index The index of the section to remove, zero based
	 * @return Reference to the component that was removed.
	 * This will be null if the index is out of range
	 */
	public JComponent removeAt(int index)
	{
		// Trap errors
		try
		{
			// An out of range index returns null and changes nothing.
			if (index < 0 || index >= sections.size()) return null;
			Section s = sections.get(index);
			JComponent ret = s.component;
			this.remove(s.component);
			sections.remove(s);
			layoutSections();
			return ret;
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
		return null;
	}

	/**
	 * Remove one of the sections by reference
	 * @param component The component associated with the section we wnat to remove
	 * @return The removed component. This can be null if the specified component
	 * was not part of the list
	 */
	public JComponent removeSection(JComponent component)
	{
		// Trap errors
		try
		{
			for (Section s:sections)
			{
				// Compared by identity, not equals.
				if (s.component == component)
				{
					this.remove(component);
					// Returning right after the removal keeps the for-each loop from continuing
					// over the changed list.
					sections.remove(s);
					layoutSections();
					return component;
				}
			}
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
		return null;
	}
	
	/**
	 * Add a section to this control
	 * @param component The component to add as a new section
	 * @param minSize The minimum size of the section. You can also use zero here
	 * @param weight The weight of the section
	 */
	protected void addSection(JComponent component,int minSize,int weight)
	{
		// Trap errors
		try
		{
			// Check parameters
			if (component == null) return;
			// The section list and the panel's child list are kept in step; both remove methods
			// update both.
			this.sections.add(new Section(component,minSize,weight));
			this.add(component);
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
	
	/**
	 * Create
	 */
	public TestSplitter()
	{
		try
		{
			// Switch to manual layout
			this.setLayout(null);
			
			// We'll handle mouse events
			this.addComponentListener(this);
			this.addMouseMotionListener(this);
			this.addMouseWheelListener(this);
			this.addMouseListener(this);
			// Key events need focus, which mouseEntered requests.
			this.addKeyListener(this);
			
			// Create sections only to test
			for (int i=0;i<2;i++)
			{
				String test = Integer.toString(i);
				JTabbedPane p = new JTabbedPane();
				p.addTab(test+" Test 1", new JPanel());
				p.addTab(test+" Test 2", new JPanel());
				// Test content: two tabbed panes, each with weight 200 and minimum sizes 1 and 2
				// (1+i%2).
				this.addSection(p,1+i%2,200);
			}
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
	
	/**
	 * Override to let draw
	 */
	public void paintComponent(Graphics g0)
	{
		super.paintComponent(g0);
		
		// Draw the bar we split along
		try
		{
			Dimension d = this.getSize();
			Graphics2D g = (Graphics2D)g0;
			// While a bar is active, blue marks the clamped drag position and red marks the
			// dragMin and dragMax limits.
			if (this.hoverIndex >= 0)
			{
				// The clamp is written back into dragX; mouseDragged stores the raw mouse
				// position.
				dragX = Math.min(Math.max(this.dragX, dragMin),dragMax);
				g.setColor(Color.blue);
				g.drawLine(dragX, 0, dragX, d.height);

				g.setColor(Color.red);
				g.drawLine(dragMax, 0, dragMax, d.height);
				g.drawLine(dragMin, 0, dragMin, d.height);
			}

			g.setColor(Color.GRAY);
			// Each bar is a light gray strip gap pixels wide with gray lines on both edges.
			for (int i=0;i<splitCount;i++)
			{
				int x = separatorX[i];
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(x, 0, gap, d.height);
				g.setColor(Color.GRAY);
				g.drawLine(x, 0, x, d.height);
				g.drawLine(x+gap-1, 0, x+gap-1, d.height);
			}
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	// Width of the separator between dialogs
	protected int gap = 5;
	/// Number of split bar that divide the sections
	protected int splitCount=0;
	/// Total width used up by the split bars
	protected int totalGap=0;
	/// Amount of width available for the section components
	protected int available=0;
	/// Sum of all the weights
	protected int totalWeight = 0;
	/// Sum of all the minimum widths
	protected int totalMinSize = 0;
	/// Left edge of each split bar
	protected int[] separatorX = new int[20];
	
	/**
	 * Lay out the sections with the sizes computed
	 */
	public void layoutSections()
	{
		// Trap errors
		try
		{
			// Default to no split bars
			splitCount = 0;
			
			// Remember the size we're laying out in to
			Dimension d = this.getSize();
			
			// If we have nothing, do nothing
			if (sections.size() < 1) return;
			
			// If we have just one section then we're done
			if (sections.size() == 1)
			{
				// A single section fills the whole control, with no bars.
				sections.get(0).component.setBounds(0, 0, d.width, d.height);
				return;
			}

			// Number of split bars between the sections
			splitCount = sections.size()-1;
			// Example: 3 sections with a gap of 5 give 2 bars using 10 pixels, so a 500 pixel
			// control leaves 490. Each section needs at least 2 pixels; with less space the old
			// bounds are kept.
			totalGap = splitCount * gap;
			available = d.width - totalGap;
			
			// If the container size is less than our minimum then we fail
			if (available < (2*sections.size()))
				return;
			
			/// Prepare the splitCount size
			if (splitCount > separatorX.length)
				separatorX = new int[splitCount + 10];
			
		
			// Pass one is to get the weights and min size sums
			totalWeight = 0;
			totalMinSize = 0;
			for (Section s:sections)
			{
				totalWeight += s.weight;
				totalMinSize += s.minSize;
			}
			
			// If there are any minimum sizes greater than zero, then
			// we handle the extra space by the minimum sizes.
			if (totalMinSize >= 1 && totalWeight < available)
			{
				// Used only when some section has a minimum and the weights fit in the available
				// width. Each section then gets its weight plus a share of the leftover width in
				// proportion to its minimum.
				distributeByMinSize();
			}
			
			// If there are no minimum sizes, or if there's no extra space
			// then we'll fall back to weight based distribution
			else
			{
				// Sizes are proportional to weight when no section has a minimum, or when the
				// weights alone exceed the width.
				distributeByWeight();
			}
			
			// Start at the left hand edge
			int pos = 0;
			
			// Move through the sections, preparing locations for the split bars as we go
			int nSplit = 0;
			for (Section s:sections)
			{
				// Set out component's location and size
				s.start = pos;
				s.end = pos+s.size;
				// There are only splitCount bars, so the last section's end gets none.
				if (nSplit < splitCount)
				{
					separatorX[nSplit++] = s.end;
				}
				s.component.setBounds(pos, 0, s.size, d.height);
				s.component.setVisible(true);
				// With a gap of 5, a section ending at 200 puts its bar on 200 to 204 and the next
				// section at 205.
				pos = s.end + gap;
			}
			this.repaint();
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
	
	/**
	 * Compute the size of each section based solely on each section's weight
	 */
	protected void distributeByWeight()
	{
		// Trap errors
		try
		{
			// First pass is purly by weight. Don't worry about min sizes
			int usedSize=0;
			for (Section s:sections)
			{
				// Truncated proportional share. For example, 490 pixels with weights 200 and 200
				// gives 245 each. Pixels lost to truncation stay unused at the right edge.
				s.size = (int)(((double)available * s.weight) / totalWeight);
				// The 2 pixel floor can push the total past available; the loop below trims it
				// back.
				s.size = Math.max(2, s.size);
				usedSize += s.size;
			}
			// Takes one pixel at a time from the current largest section, the first one on ties.
			// Every size is at least 2, so a largest section is always found.
			while (usedSize > available)
			{
				int max = 0;
				Section maxSec = null;
				for (Section s:sections)
				{
					if (s.size > max)
					{
						max = s.size;
						maxSec = s;
					}
				}
				--maxSec.size;
				--usedSize;
			}
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Compute the size of each section while making sure each is at least the minimum size specified
	 */
	protected void distributeByMinSize()
	{
		// Trap errors
		try
		{
			// Each section starts at its weight width and gets a share of the extra space by its minimum size
			int extraSpace = available - totalWeight;
			int usedSize = 0;
			for (Section s:sections)
			{
				// Example: 500 available, weights 200 and 200, minimums 1 and 2 give 100 extra.
				// The shares are 33 and 66 after truncation, so the sizes are 233 and 266, using
				// 499.
				double portion = ((double)extraSpace * s.minSize) / totalMinSize;
				s.size = s.weight + (int)portion;
				s.size = Math.max(2,s.size);
				usedSize += s.size;
			}
			// The same one-pixel trimming as in distributeByWeight.
			while (usedSize > available)
			{
				int max = 0;
				Section maxSec = null;
				for (Section s:sections)
				{
					if (s.size > max)
					{
						max = s.size;
						maxSec = s;
					}
				}
				--maxSec.size;
				--usedSize;
			}
		}
		// Handle exception
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Nothing to do here but it's required by the interface
	 * @param e Reference to a event describing the change
	 */
	public void componentHidden(ComponentEvent e)
	{
	}

	/**
	 * There is nothing to do here but its required by the interface
	 * @param e Reference to a event describing the change
	 */
	public void componentMoved(ComponentEvent e)
	{
	}

	/**
	 * We get called when the control is resized. We'll just take care of layout
	 * @param e Reference to a event describing the change
	 */
	public void componentResized(ComponentEvent e)
	{
		// Trap errors
		try
		{
			layoutSections();
		}
		// Handle exception
		catch (Exception e1)
		{
			ErrorLogger.logException(e1);
		}
	}

	/**
	 * Nothing to do here but it's required by the interface
	 * @param e Reference to a event describing the change
	 */
	public void componentShown(ComponentEvent e)
	{
	}

	/**
	 * We don't handle click events. The required for the interface
	 * @param e Reference to a event describing the change
	 */
	public void mouseClicked(MouseEvent e)
	{
	}

	/**
	 * Make sure that we have keyboard focus when the mouse is over us
	 * @param e Reference to a event describing the change
	 */
	public void mouseEntered(MouseEvent e)
	{
		try
		{
			// Focus on hover lets key events reach this control without a click.
			requestFocus();
		}
		// Handle exception
		catch (Exception e1)
		{
			ErrorLogger.logException(e1);
		}
	}

	/**
	 * Reset the cursor when the mouse leaves the control
	 * @param e Reference to a event describing the change
	 */
	public void mouseExited(MouseEvent e)
	{
		try
		{
			setCursor(java.awt.Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		// Handle exception
		catch (Exception e1)
		{
			ErrorLogger.logException(e1);
		}
	}

	/**
	 * Start dragging the split bar under the mouse
	 * @param e Reference to a event describing the change
	 */
	public void mousePressed(MouseEvent e)
	{
		try
		{
			// Have we got a bar under the mouse?
			if (hoverIndex < 0) return;
			
			// Since we're doing something is best to get keyboard focus
			requestFocusInWindow(true);
			System.out.println("mousePressed");
			
			// Use this to show the boundaries
			Section left = sections.get(hoverIndex);
			// Bar hoverIndex lies between these two sections.
			Section right = sections.get(hoverIndex+1);

			// The bar can move to within 10 pixels of the outer edges of its two neighbours. For
			// example, a left section at 0 to 245 and a right one at 250 to 495 give limits of 10
			// and 485.
			this.dragMin = left.start + 10;
			this.dragMax = right.end - 10;
			this.dragX = e.getX();
			
			// Both neighbours are hidden so the drag lines painted on this panel stay visible.
			// layoutSections shows them again.
			left.component.setVisible(false);
			right.component.setVisible(false);
		}
		// Handle exception
		catch (Exception e1)
		{
			ErrorLogger.logException(e1);
		}
	}

	/**
	 * Finish dragging a split bar and apply the new section sizes
	 * @param e Reference to a event describing the change
	 */
	public void mouseReleased(MouseEvent e)
	{
		try
		{
			// Have we got a bar under the mouse?
			System.out.println("mouseReleased");
			if (hoverIndex < 0) return;
			
			// Use this to show the boundaries
			Section left = sections.get(hoverIndex);
			Section right = sections.get(hoverIndex+1);			
			int leftA = left.size - left.weight;
			int rightA = right.size - right.weight;
			// A minimum of 1 or more marks a section for min-size distribution, where the weight
			// acts as its base width.
			boolean isMinLeft = (left.minSize >= 1);
			boolean isMinRight = (right.minSize >= 1);
			// Special case. The left one has no minimum size
			if (!isMinLeft && isMinRight)
			{
				// The left weight becomes the width from the left section's start to the bar, at
				// least 2.
				left.weight = this.dragX - left.start;
				left.weight = Math.max(2, left.weight);
			}
			
			// Special case. The right one has no minimum size
			if (isMinLeft && !isMinRight)
			{
				// right.start+right.size is the right section's outer edge. For example, with that
				// edge at 495 and dragX at 300, the weight becomes 195.
				right.weight = (right.start + right.size ) - this.dragX;
				right.weight = Math.max(2, right.weight);
			}
			
			// Neither has a minimum size, so split the pair's weight in proportion to the drop point
			if (!isMinLeft && !isMinRight)
			{
				int pairWeight = left.weight + right.weight;
				int pairSize = left.size + right.size;
				left.weight = (int)(((double)pairWeight * (this.dragX - left.start)) / pairSize);
				left.weight = Math.max(2, left.weight);
				right.weight = Math.max(2, pairWeight - left.weight);
			}
			
			// General case, both have min sizes
			if (isMinLeft && isMinRight)
			{
				left.weight = (this.dragX - left.start) - leftA;
				left.weight = Math.max(2, left.weight);
				right.weight = ((right.start + right.size ) - this.dragX - this.gap) - rightA;
				right.weight = Math.max(2, right.weight);
			}
			// Relayout applies the new weights. Resetting hoverIndex afterwards lets mouseMoved
			// look for a bar again.
			layoutSections();
			// Any negative value means no bar, so -9999 and the initial -999 are treated alike.
			this.hoverIndex = -9999;
		}
		// Handle exception
		catch (Exception e1)
		{
			ErrorLogger.logException(e1);
		}
	}

	/**
	 * No keyboard event handling anyway, this we don't use
	 * @param e Reference to a event describing the change
	 */
	public void keyPressed(KeyEvent e)
	{
		
	}

	/**
	 * No keyboard event handling anyway, this we don't use
	 * @param e Reference to a event describing the change
	 */
	public void keyReleased(KeyEvent e)
	{
	}
	
	/// No keyboard event handling anyway, this we don't use
	public void keyTyped(KeyEvent e)
	{
	}

	///	 Index of the bar under the mouse, or negative for none
	protected int hoverIndex = -999;
	/// Active X position of the drag bar.
	protected int dragX;
	/// Lowest X position the drag bar can take
	protected int dragMin;
	/// Highest X position the drag bar can be dragged to
	protected int dragMax;

	/**
	 * This lets us handle changing the size of a section by dragging the column
	 * @param e Reference to a event describing the change
	 */
	public void mouseDragged(MouseEvent e)
	{
		// Trap errors
		try
		{
			// Are we currently dragging a bar?
			if (hoverIndex < 0) return;
			
			// Track the bar position, it gets limited when painted
			dragX = e.getX();
			
			// The repaint draws the line at the clamped position.
			this.repaint();
		}
		// Handle exception
		catch (Exception e1)
		{
			ErrorLogger.logException(e1);
		}
	}

	/**
	 * We use this to let you drag the split bars around
	 * @param e Reference to a event describing the change
	 */
	public void mouseMoved(MouseEvent e)
	{
		// Trap errors
		try
		{
			// Are we already dragging something?
			if (hoverIndex >= 0 && !sections.get(hoverIndex).component.isVisible()) return;
			
			// Start with the obvious
			int x = e.getX();
			
			// Find a split that includes the mouse point
			hoverIndex = -9999;
			for (int i=0;i<splitCount;i++)
			{
				int x0 = this.separatorX[i];
				// The hit area covers the bar's full width, from x0 inclusive to x0+gap exclusive.
				// Bars never overlap, so at most one matches.
				if (x >= x0 && x < x0+gap)
				{
					hoverIndex = i;
					setCursor(java.awt.Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
				}
			}
			if (hoverIndex < 0)
				setCursor(java.awt.Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		// Handle exception
		catch (Exception e1)
		{
			ErrorLogger.logException(e1);
		}
	}

	/**
	 * Mouse wheel events are not used
	 * @param e Reference to a event describing the change
	 */
	public void mouseWheelMoved(MouseWheelEvent e)
	{
	}
}
