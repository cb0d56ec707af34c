/*
 * Panel that draws a ColorScale as equal-width color bins along its bottom third, with tick
 * labels, dead segments, drag overlays and an optional label in the upper band. A left drag in the
 * bin band selects bins: a single bin opens a color chooser, and several bins are interpolated. A
 * left drag above the band adds a dead segment, stored as fractions of the width. A right click
 * opens a palette menu that is built on first use. paintComponent recomputes barHeight, binWidth
 * and the value-to-pixel mapping that the mouse handlers read, so those handlers rely on an
 * earlier paint. Edits notify the weakly held listener through onChange, and each paint outside a
 * drag calls onPaint.
 */
package com.BrasaLin.Windows.Java2D.ColorWidgets;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.graphics.ColorPalette;
import com.BrasaLin.graphics.TickSpacing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class Java2D_HorizontalColorWidget extends JPanel implements ActionListener, MouseListener, MouseMotionListener
{		
	protected ColorScale scale = new ColorScale(80);
    /**
     * Written by paintComponent and read by the mouse handlers; before the first paint barHeight
     * is 0 and binWidth is 1.0.
     */
    protected int barHeight;
    protected double pixelScale, pixelOffset, binWidth = 1.0;
    protected boolean selecting = false;
    /**
     * Bin indices in either order; every use takes their min and max.
     */
    protected int selectStart = 0, selectEnd = 0;
    protected boolean draggingRange = false;
    /**
     * Pixel x positions of the range drag; the sentinel values are replaced on each press above
     * the bin band.
     */
    protected int rangeStartX = -999999, rangeEndX = -999999;
    
	public interface HorizontalColorWidgetListener
	{
		public abstract void onPaint(Object source);
		public abstract void onChange(Object source);
	}
    
    protected WeakReference<HorizontalColorWidgetListener> listenerRef;
    
	
	public Java2D_HorizontalColorWidget(HorizontalColorWidgetListener listener)
	{
		try
		{
			scale.setOwner(this);
			addMouseMotionListener(this);
			addMouseListener(this);
						
			if(listener != null)
				listenerRef = new WeakReference<HorizontalColorWidgetListener>(listener);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}		
	
	
	public ColorScale getScale()
	{
		return scale;
	}
	
	
	protected String label = "";
	
	public void setLabel(String s)
	{
		try
		{
			label = s;
			if(label == null)
				label = "";
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	
	@Override
	public void paintComponent(Graphics g)
	{	
		try
		{
			Graphics2D g2d = (Graphics2D)g;    
			int w = getSize().width, h = getSize().height;
			g2d.setColor(ColorPalette.background);
			g2d.fillRect(0, 0, w, h);

			// color bins fill the lower third, tick labels and dead segments the upper part
			barHeight = (2 * h) / 3;			
			binWidth = (double)w / scale.getColorCount();
			// One pixel wider than the truncated bin width so bins leave no gaps; for example, w
			// 200 with 80 bins gives binWidth 2.5, bins at x 0, 2, 5, 7 and so on, each 3 wide.
			int bw = (int)(binWidth) + 1;
			int bh = h - barHeight + 1;
		
			for(int i = 0; i < scale.getColorCount(); i++)
			{
				g2d.setColor(scale.getColor(i));
				g2d.fillRect((int)(i * binWidth), barHeight, bw, bh);				
			}
			
			if(selecting)
			{
				g2d.setColor(ColorPalette.binSelectionFill);
				int start = Math.min(selectStart, selectEnd);
				int end = Math.max(selectStart, selectEnd);
				// Spans from the left edge of the first bin to the right edge of the last; bins
				// 2..4 with binWidth 2.5 cover x 5 to 12.
				int x = (int)(start * binWidth);
				int xe = (int)((end + 1) * binWidth);
				g2d.fillRect(x, barHeight, xe - x, bh);
			}	
			
			double min = scale.getMin();
			double max = scale.getMax();
			
			// Maps value v to x = v * pixelScale + pixelOffset, with min at 0 and max at w - 1;
			// for example, min 0, max 100 and w 201 give pixelScale 2, so 50 lands at x 100.
			pixelScale = (w - 1) / (max - min);
			pixelOffset = (0.0 - pixelScale * min);
				
			ArrayList<ColorScale.Segment> set = scale.getDeadSegments();
    	
			g2d.setColor(ColorPalette.deadSegmentFill);
    	
			for(ColorScale.Segment s:set) 		
			{
				// Segment ends are fractions of the width, so 0.25..0.5 at w 200 fills x 50 to
				// 100.
				int xs = (int)(s.start * w);
				int xe = (int)(s.end * w);     		
				g2d.fillRect(xs, 0, xe - xs, barHeight);    	
			}    	
			
			double dg = Math.abs(max - min);
			double upper = Math.max(min, max);
			double lower = Math.min(min, max);
			
			g2d.setColor(Color.BLACK);
			double step = TickSpacing.niceInterval(dg, 10);
			
			int yOffset = g2d.getFontMetrics().getHeight() / 2;
			// Starts two steps below the multiple of step nearest to lower so labels that sit
			// partly off the left edge are still drawn; for example, lower 13 with step 5 gives
			// round(2.6) = 3 and v = 5.
			double v = step * (Math.round(lower / step) - 2);
			int iPrevRight = -100;
			
			while(v < upper)
			{
				int x = (int)(v * pixelScale + pixelOffset);
				String s = NumberFormatter.format(v, dg);
				int iFontWidth = g2d.getFontMetrics().stringWidth(s);
				int xLeft = x - iFontWidth / 2;
				// A label is drawn only if its left edge is more than 20 px past the right edge of
				// the previous drawn label; iPrevRight starts at -100.
				if((xLeft - iPrevRight) > 20)
				{
					iPrevRight = xLeft + iFontWidth;
					g2d.setColor(Color.BLACK);
					g2d.drawString(s, xLeft, barHeight - 1);				
				}
				v += step;
			}
			
			if(draggingRange)
			{				
				g2d.setColor(ColorPalette.rangeSelectionFill);
				int left = Math.min(rangeStartX, rangeEndX);
				g2d.fillRect(left, 0, Math.max(rangeStartX, rangeEndX) - left, barHeight);
			}
			
			// The label is hidden during either drag so it does not cover the overlays.
			if(!draggingRange && !selecting && label.length() > 0)
			{
				int iPixelsWide = g2d.getFontMetrics().stringWidth(label);
				int iLeft = w/2 - iPixelsWide/2;				
				int iPixelsHigh = g2d.getFontMetrics().getHeight();
				int yBottom = iPixelsHigh + 0;
				int yTop = yBottom - iPixelsHigh;
			
				g2d.setColor(Color.blue);			
				g2d.drawString(label, iLeft, yBottom);
			}
			
			// Skipped during drags, so the listener is not called for every drag repaint.
			if(!selecting && !draggingRange && listenerRef != null)
			{
				HorizontalColorWidgetListener listener = listenerRef.get();
				if(listener != null)
					listener.onPaint(this);
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	
	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	
	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	
	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	
	protected JPopupMenu popupMenu;
	protected JMenuItem menuWhiteGrayRed, menuDefault, menuHeat, menuWgc, menuGrey, menuRedWhiteBlue, menuGrayCyanYellow, menuAnisotropic, menuMonotonic, menuRainbow;			
	
	
	/**
	 * Adds the item to popupMenu, which must already exist; on failure the error is logged and
	 * null is returned.
	 */
	protected JMenuItem createMenuItem(String name)
	{					
		try
		{
			JMenuItem m = new JMenuItem(name);
			popupMenu.add(m);
			m.addActionListener(this);
			return m;
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
		return null;
	}
	
	
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			// Each branch compares the source with one menu item; repaint and notification happen
			// only if a palette item matched.
			boolean update = false;
			
			if(ae.getSource() == menuMonotonic)
			{
				update = true;
				scale.setMonotonicLightness();
			}
			
			if(ae.getSource() == menuRainbow)
			{
				update = true;
			    scale.setReversedRainbow();
			}
							
			if(ae.getSource() == menuGrayCyanYellow)
			{
				update = true;
			    scale.setGrayCyanYellow();
			}
			    
			if(ae.getSource() == menuAnisotropic)
			{
				update = true;
			    scale.setAnisotropic();
			}
				
			if(ae.getSource() == menuRedWhiteBlue)
			{
				update = true;
			    scale.setRedWhiteBlue();
			}
			    
			if(ae.getSource() == menuWhiteGrayRed)
			{
				update = true;
			    scale.setWhiteGrayRedYellow();
			}
				
			if(ae.getSource() == menuWgc)
			{
				update = true;
			    scale.setWgc();
			}
				
			if(ae.getSource() == menuGrey)
			{
				update = true;
			    scale.setGrey();
			}
			    
			if(ae.getSource() == menuHeat)
			{
				update = true;
			    scale.setHeat();
			}					
				    
			if(ae.getSource() == menuDefault)
			{
				update = true;
			    scale.setDefaultColors();
			}
				
			if(!update)
				return;
					
			repaint();
						
			if(listenerRef != null)
			{
				HorizontalColorWidgetListener listener = listenerRef.get();
				if(listener != null)
					listener.onChange(this);
			}	
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}						
	}

	
	@Override
	public void mousePressed(MouseEvent e)
	{
		try
		{				
			// Every press clears both drag modes before choosing a new one.
			selecting = false;
			draggingRange = false;
						
			// The popup menu is built once on the first right click and reused after that; a right
			// press then returns at the BUTTON1 check.
			if(e.getButton() == MouseEvent.BUTTON3)
			{
				if(popupMenu == null)
				{				
					popupMenu = new JPopupMenu();			
				
					menuDefault = createMenuItem("Default colors (Blue-Green-Yellow-Red");			    
					menuHeat = createMenuItem("Heat (Black-Blue-Red-Yellow)");							    
					menuWgc = createMenuItem("WGC (Magenta-Blue-Cyan-Green-Yellow-Red)");						    				   	
					menuGrey = createMenuItem("Grey (Light grey - dark grey)");							    
					menuWhiteGrayRed = createMenuItem("White - Gray - Red - Yellow");							    
					menuRedWhiteBlue = createMenuItem("Red - White - Blue");							    
					menuGrayCyanYellow = createMenuItem("Gray - Cyan - Yellow");	
					menuAnisotropic = createMenuItem("Anisotropic color scale");
					menuMonotonic = createMenuItem("Monotonic lightness profile");
					menuRainbow = createMenuItem("Rainbow - reversed");
				}			    		   
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
				popupMenu.setVisible(true);
			}
						
			if(e.getButton() != MouseEvent.BUTTON1)
				return;
					
			// Below barHeight is the bin band, and the selection starts at the bin under the
			// cursor.
			if(e.getY() > barHeight)
			{
				selectStart = (int)(e.getX() / binWidth);
				selectEnd = selectStart;
				selecting = true;			
				repaint();
				return;
			}
		
			// A press exactly on the barHeight row is ignored; only presses above it start a
			// dead-segment drag.
			if(e.getY() >= barHeight)
				return;
		
			rangeStartX = e.getX();
			rangeEndX = e.getX();
			draggingRange = true;
		}
		catch(Exception exc)
		{
			ErrorLogger.log(exc);
		}
	}

	
	@Override
	public void mouseReleased(MouseEvent e)
	{	
		try
		{
			if(draggingRange)
			{
				draggingRange = false;		
			
				// Drags narrower than 4 px are dropped as clicks and only clear the overlay.
				if(Math.abs(rangeEndX - rangeStartX) < 4)
				{
					repaint();
					return;
				}
			
				int w = getSize().width;		
				int start = Math.min(rangeEndX, rangeStartX);
				int end = Math.max(rangeEndX, rangeStartX);
				
				// snap ranges that reach the edges to beyond the edges
				if(start < 2)
					start = -1;
				if(end >= w - 2)
					end = w + 1;
					
				scale.addDeadSegment((double)start/(double)w, (double)end/(double)w);		
				repaint();
				
				if(listenerRef != null)
				{
					HorizontalColorWidgetListener listener = listenerRef.get();
					if(listener != null)
						listener.onChange(this);
				}
			}
			
			if(selecting)
			{
				selecting = false;
				
				// Press and release on the same bin opens the chooser; a cancelled chooser returns
				// null and the color is kept.
				if(selectEnd == selectStart)
				{
					Color c = JColorChooser.showDialog(this, "Color", scale.getColor(selectStart));
		        
					if(c != null)
						scale.setColor(selectEnd, c);		
				}
				else
				{
					// A multi-bin drag interpolates between the two end bins, whichever way it was
					// dragged.
					int start = Math.min(selectStart, selectEnd);
					int end = Math.max(selectStart, selectEnd);
					scale.interpolate(start, end);   	
				}
			    
				repaint();
				if(listenerRef != null)
				{
					HorizontalColorWidgetListener listener = listenerRef.get();
					if(listener != null)
						listener.onChange(this);
				}
			}
		}
		catch(Exception e2)
		{
			ErrorLogger.log(e2);
		}
	}

	
	@Override
	public void mouseDragged(MouseEvent e)
	{
		try
		{
			if(draggingRange)
			{
				rangeEndX = e.getX();
				repaint();
			}
					
			if(!selecting)
				return;	
				
			// Clamped to 0..count-1 so dragging past either edge keeps the selection valid;
			// repaint happens only when the end bin changes.
			int index = Math.max(0, Math.min(scale.getColorCount() - 1, (int)(e.getX() / binWidth)));
			if(index == selectEnd)
				return;		
			
			selectEnd = index;
			repaint();
		}
		catch(Exception exc2)
		{
			ErrorLogger.log(exc2);
		}
	}

	
	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

}
