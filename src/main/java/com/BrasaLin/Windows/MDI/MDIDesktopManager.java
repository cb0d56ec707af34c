package com.BrasaLin.Windows.MDI;

import com.PecosCore.util.ErrorLogger;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * This extension of `DefaultDesktopManager` handles the
 * `JInternalFrame`s of a `JDesktopPane` inside a scroll pane. After a
 * frame has been moved or resized the desktop is sized to the area covered by
 * all frames, but never smaller than the visible area of the scroll pane.
 *
 * @see DefaultDesktopManager
 */
class MDIDesktopManager extends DefaultDesktopManager
	{
	/**
	 * The desktop whose frames this manager sizes; set once in the constructor.
	 */
	private MDIDesktopPane desktop;
	
	public MDIDesktopManager(MDIDesktopPane desktop)
		{
		this.desktop = desktop;
		}
	
	/**
	 * This method is called when the user finishes resizing of the specified
	 * component.
	 */
	@Override
	public void endResizingFrame(JComponent frame)
		{
		try
			{
			// The default handling runs first so the frame's final bounds are in place before the
			// fit.
			super.endResizingFrame(frame);
			
			// resize desktop to the new size of the frame we have 'stopped'
			// resizing
			fitDesktopToFrames();
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	/**
	 * This method is called when the user finishes dragging the specified
	 * component.
	 */
	@Override
	public void endDraggingFrame(JComponent frame)
		{
		try
			{
			super.endDraggingFrame(frame);
			
			// resize desktop to the new position of the frame we moved
			fitDesktopToFrames();
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	/**
	 * Sets the desktop's fixed size to zero and revalidates the scroll pane, so the viewport
	 * stretches it to the visible area. Does nothing unless the desktop sits in a JScrollPane.
	 */
	public void resetDesktopSize()
		{
		try
			{
			JScrollPane scrollPane = findScrollPane();
			Insets scrollPaneInsets;
			
			int width = 0;
			int height = 0;
			
			scrollPaneInsets = computeInsets();
			
			// a zero fixed size lets the enclosing viewport stretch the
			// desktop to its visible area
			if (scrollPane != null)
				{
				Dimension viewportSize = scrollPane.getVisibleRect().getSize();
				
				if (scrollPane.getBorder() != null)
					{
					viewportSize.setSize(viewportSize.getWidth() - scrollPaneInsets.left
							- scrollPaneInsets.right, viewportSize.getHeight()
							- scrollPaneInsets.top - scrollPaneInsets.bottom);
					}
				
				viewportSize.setSize(viewportSize.getWidth() - 20, viewportSize
						.getHeight() - 20);
				desktop.setFixedSize(width, height);
				
				// commit changes
				scrollPane.invalidate();
				scrollPane.validate();
				}
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	/**
	 * Computes the border insets of the `JScrollPane` enclosing the
	 * desktop.
	 *
	 * @return Insets the `Insets` of the scroll pane
	 *          containing the desktop
	 */
	private Insets computeInsets()
		{
		try
			{
			JScrollPane pane = findScrollPane();
			
			if (pane == null)
				return new Insets(0, 0, 0, 0);

			// A scroll pane without a border throws here, and the catch returns zero insets.
			return findScrollPane().getBorder().getBorderInsets(pane);
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			return new Insets(0, 0, 0, 0);
			}
		}
	
	private JScrollPane findScrollPane()
		{
		try
			{
			// Only the chain desktop, JViewport, JScrollPane is recognised; any other parent gives
			// null.
			if (!(desktop.getParent() instanceof JViewport))
				return null;
			
			JViewport desktopViewport = (JViewport) desktop.getParent();
			
			if (!(desktopViewport.getParent() instanceof JScrollPane))
				return null;
			
			return (JScrollPane) desktopViewport.getParent();
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			return null;
			}
		}
	
	/**
	 * Sizes the desktop to the area covered by all frames. Where the frames
	 * fit within the visible area of the scroll pane, the desktop takes that
	 * area less 20 pixels instead.
	 */
	protected void fitDesktopToFrames()
		{
		try
			{
			int x, y;
			int componentX, componentY;
			Insets scrollPaneInsets = null;
			
			x = 0;
			y = 0;
			JScrollPane scrollPane = findScrollPane();
			scrollPaneInsets = computeInsets();
			
			if (scrollPane != null)
				{
				JInternalFrame[] allFrames = desktop.getAllFrames();
				// x and y become the furthest right and bottom edges of any frame.
				for (int i = 0; i < allFrames.length; i++)
					{
					if ((allFrames[i].getX() + allFrames[i].getWidth()) > x)
						x = allFrames[i].getX() + allFrames[i].getWidth();
					
					if ((allFrames[i].getY() + allFrames[i].getHeight()) > y)
						y = allFrames[i].getY() + allFrames[i].getHeight();
					}
				
				Dimension viewportSize = scrollPane.getVisibleRect().getSize();
				
				if (scrollPane.getBorder() != null)
					{
					viewportSize.setSize(viewportSize.getWidth() - scrollPaneInsets.left
							- scrollPaneInsets.right, viewportSize.getHeight()
							- scrollPaneInsets.top - scrollPaneInsets.bottom);
					}
				
				componentX = x;
				componentY = y;
				
				// Each axis is handled separately. Example: with a viewport of 800x600 and frames
				// reaching 700x900, the size becomes 780x900, so only a vertical scroll bar
				// appears.
				if (x <= viewportSize.getWidth())
					componentX = (int) viewportSize.getWidth() - 20;
				
				if (y <= viewportSize.getHeight())
					componentY = (int) viewportSize.getHeight() - 20;
				
				desktop.setFixedSize(componentX, componentY);
				
				// commit changes
				scrollPane.invalidate();
				scrollPane.validate();
				}
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	}
