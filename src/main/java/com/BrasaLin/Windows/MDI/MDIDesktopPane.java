package com.BrasaLin.Windows.MDI;

import com.PecosCore.util.ErrorLogger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * Desktop pane that uses an `MDIDesktopManager` and adds cascading, tiling
 * and fixed sizing of its internal frames.
 */
public class MDIDesktopPane extends JDesktopPane
	{
	/**
	 * Offset between the cascaded internal frames.
	 */
	private static int cascadeOffset = 20;
	
	/**
	 * Desktop manager that keeps the desktop sized to its frames.
	 */
	private MDIDesktopManager manager;
	
	/**
	 * Creates a new MDIDesktopPane.
	 */
	public MDIDesktopPane()
		{
		try
			{
			// create an instance of our MDIDesktopManager
			manager = new MDIDesktopManager(this);
			
			// set this desktop manager
			setDesktopManager(manager);
			
			// Having a live drag mode in the MDI context leads to visibly bad
			// results, therefore the desktop drag mode is set to outline.
			// 
			// Notice: This also applies to frame resizing - this is controlled
			// by the desktop mode set here.
			setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	/**
	 * Sets the bounds of this component. The `x` and `y` parameters give
	 * the new location of the top-left corner, and the `width` and
	 * `height` parameters give the new size.
	 *
	 * @param x the new `x` component of the bounding rectangle
	 * @param y the new `y` component of the bounding rectangle
	 * @param width the new `width` of the bounding rectangle
	 * @param height the new `height` of the bounding rectangle
	 */
	@Override
	public void setBounds(int x, int y, int width, int height)
		{
		try
			{
			// The bounds are set before refreshLayout so the fit uses the new size.
			super.setBounds(x, y, width, height);
			
			refreshLayout();
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	/**
	 * Adds the specified frame to this instance. The default position of a
	 * new frame is a cascaded offset from the previous frame.
	 *
	 * @param frame the internal frame to add to the `MDIDesktopPane`
	 * @return the component that is added to this `MDIDesktopPane`
	 */
	public Component addFrame(JInternalFrame frame)
		{
		try
			{
			// get all frames from this desktop pane
			JInternalFrame[] allFrames = getAllFrames();
			Point location;

			// The frame list was read before this add, so it holds only earlier frames and the new
			// frame is offset from index 0.
			Component comp = super.add(frame);
			refreshLayout();

			// cascade the new frame with a small offset to the previous frame
			if (allFrames.length > 0)
				{
				location = allFrames[0].getLocation();
				location.x += cascadeOffset;
				location.y += cascadeOffset;
				}
			else
				{
				// The first frame on an empty desktop goes to the origin.
				location = new Point(0, 0);
				}
			
			frame.setLocation(location.x, location.y);

			// size a resizable frame to two thirds of the desktop, but not
			// below its minimum size
			if (frame.isResizable())
				{
				// Two thirds of the desktop, e.g. 900x600 gives 600x400, raised to the frame's
				// minimum size where that is larger.
				int newWidth = getWidth() - getWidth() / 3;
				int newHeight = getHeight() - getHeight() / 3;
				
				if (newWidth < frame.getMinimumSize().getWidth())
					newWidth = (int) frame.getMinimumSize().getWidth();
				
				if (newHeight < frame.getMinimumSize().getHeight())
					newHeight = (int) frame.getMinimumSize().getHeight();
				
				frame.setSize(newWidth, newHeight);
				}

			moveToFront(frame);
			frame.setVisible(true);
			
			// select the frame to have it active
			try
				{
				frame.setSelected(true);
				}
			catch (PropertyVetoException e)
				{
				// If selection is vetoed the frame is sent to the back instead of staying in front
				// unselected.
				e.printStackTrace();
				frame.toBack();
				}
			
			return comp;
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			return null;
			}
		}
	
	/**
	 * Removes the specified component from the container and refreshes the
	 * layout.
	 *
	 * @param comp the component to remove
	 */
	@Override
	public void remove(Component comp)
		{
		try
			{
			super.remove(comp);
			
			refreshLayout();
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	/**
	 * Cascades all internal frames.
	 */
	public void cascadeFrames()
		{
		try
			{
			// Each frame is shrunk by one offset per frame so the whole cascade fits. Example: 3
			// frames on an 800 wide desktop gives 800-5-60 = 735 wide, and the last offset at 40
			// ends at 775. Frame 0 is placed last, at the largest offset.
			int x = 0;
			int y = 0;
			
			// get all frames from desktop pane
			JInternalFrame[] allFrames = getAllFrames();
			
			// reset the desktop to the size of its viewport
			manager.resetDesktopSize();
			
			// compute the new height and width
			int height = getBounds().height - 5 - allFrames.length * cascadeOffset;
			int width = getBounds().width - 5 - allFrames.length * cascadeOffset;
			
			// cascade the frames, starting from the last one
			for (int i = allFrames.length - 1; i >= 0; i--)
				{
				allFrames[i].setSize(width, height);
				allFrames[i].setLocation(x, y);
				
				x = x + cascadeOffset;
				y = y + cascadeOffset;
				}
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	/**
	 * Tiles all internal frames side by side.
	 */
	public void tileFrames()
		{
		try
   		{
			JInternalFrame allFrames[] = getAllFrames();
			
			if (allFrames == null)
				return;
			
			if (allFrames.length < 1)
				return;
			
			manager.resetDesktopSize();
			int x = 0;
			int frameHeight = getBounds().height;
			// Integer division leaves the remainder unused at the right, e.g. 1000 / 3 = 333 each
			// with 1 pixel left over.
			int frameWidth = getBounds().width / allFrames.length;
			
			for (int i = 0; i < allFrames.length; i++)
				{
				allFrames[i].setSize(frameWidth, frameHeight);
				allFrames[i].setLocation(x, 0);
				x = x + frameWidth;
				}
   		}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	/**
	 * Sets the desktop to a fixed size.
	 *
	 * @param dimension the new size for this desktop pane
	 */
	public void setFixedSize(Dimension dimension)
		{
		try
			{
			// All three are set so layouts that read any one of them see the same size.
			setMinimumSize(dimension);
			setMaximumSize(dimension);
			setPreferredSize(dimension);
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	/**
	 * Sets the desktop to a fixed size (overloaded).
	 *
	 * @param width the new width of the desktop pane
	 * @param height the new height of the desktop pane
	 */
	public void setFixedSize(int width, int height)
		{
		try
			{
			setFixedSize(new Dimension(width, height));
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	/**
	 * Refresh the layout after a frame is added/removed.
	 */
	private void refreshLayout()
		{
		try
			{
			// The fit needs the enclosing scroll pane, so nothing is done until the desktop has a
			// parent and is visible.
			if ((getParent() == null) || !isVisible())
				return;
			
			// resize the desktop to the area covered by its frames
			manager.fitDesktopToFrames();
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	}
