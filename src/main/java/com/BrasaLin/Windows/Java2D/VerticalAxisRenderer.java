/*
 * Renders a vertical axis strip into a cached ARGB image: ticks on the right edge, labels to their
 * left, and an optional centered blue title near the top. It follows the same redraw rules as the
 * horizontal renderer: prepareImage triggers a redraw on a size, range or title change, and
 * otherwise the previous image is returned. scale and offset map a value v to y = v * scale +
 * offset, so y grows with the value unless dMin exceeds dMax.
 */
package com.BrasaLin.Windows.Java2D;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.graphics.ColorPalette;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.graphics.TickSpacing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class VerticalAxisRenderer
{
	protected BufferedImage image = null;
	protected double scale = 1.0, offset = 0.0;
	protected double rangeMin = 1.7976931348623158E307, rangeMax = 0.0;
	protected String title = "";	
	protected boolean dirty = true;
	/**
	 * Fills the strip; the patch behind the title still uses ColorPalette.background.
	 */
	public Color background = ColorPalette.background;
	

	
	public void setTitle(String s)
	{
		try
		{
			if(s == null)
				s = "";		
			if(s.equalsIgnoreCase(title))
				return;		
			title = s;
			dirty = true;
		
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	
	public BufferedImage render(int iWidth, int iHeight, double dMin, double dMax)
	{	
		try
		{
			if(!prepareImage(iWidth, iHeight, dMin, dMax))
				return image;
			
			int w = image.getWidth();
			int h = image.getHeight();		
						
			Graphics2D g2d = image.createGraphics();		
			g2d.setColor(background);
			g2d.fillRect(0, 0, w, h);
			g2d.setStroke(StrokePalette.thinStroke);
				
			// Ordering min and max lets the range check and tick loop accept either order, but
			// scale uses the signed dMax - dMin. For example, dMin 0, dMax 100 and h 101 put 100
			// at y 100, the bottom; dMin 100, dMax 0 gives scale -1 and offset 100, putting 100 at
			// y 0.
			double max = Math.max(dMin, dMax);
			double min = Math.min(dMin, dMax);			
			double dRange = max - min;		
			if(dRange < .0001)
				return image;
		
			scale = (h - 1) / (dMax - dMin);
			offset = (0.0 - scale * dMin);
					
			double step = TickSpacing.niceInterval(dRange, 10);			
			// Truncates toward zero to a multiple of step, so the first tick may lie just outside
			// the strip.
			double v = step * (int)(min  / step);
																
			g2d.setFont(FontCache.smallFont);
			int yChar = g2d.getFontMetrics().getHeight();
		
			int xTick = iWidth - 8;
			g2d.setColor(Color.BLACK);
			// Starts far off so the first tick's label is always drawn.
			int iPrevTop = -99999;
									
			while(v < max)
			{
				String sValue = NumberFormatter.format(v, dRange, true);	
				int y = (int)(v * scale + offset);
			
				g2d.drawLine(iWidth, y, xTick, y);
				int iWidthChar = g2d.getFontMetrics().stringWidth(sValue);
				// Right-aligned against the ticks, but clamped to 0 so wide labels start at the
				// left edge instead of before it.
				int xChar = Math.max(xTick - iWidthChar, 0); 
				
				// skip labels too close to the previous one
				if(Math.abs(y - iPrevTop) > 20)
				{
					iPrevTop = y;
					// Draws the baseline 4 px below the tick.
					g2d.drawString(sValue, xChar, y + 4);
				}
				v += step;
			}
			
			rangeMin = dMin;
			rangeMax = dMax;
			
			if(title.length() > 0)
			{
				int iWidthTitle = g2d.getFontMetrics().stringWidth(title);
				int iLeft = w/2 - iWidthTitle/2;
				int iHeightChar = g2d.getFontMetrics().getHeight();
				int yBottom = iHeightChar + 3;
				int yTop = yBottom - iHeightChar;
				
				g2d.setColor(ColorPalette.background);
			    g2d.fillRect(iLeft, yTop, iWidthTitle, iHeightChar);	
			    
				g2d.setColor(Color.blue);			
				g2d.drawString(title, iLeft, yBottom);
				// As in the horizontal renderer, dirty is cleared only here, so an empty title
				// leaves it set and forces a redraw on every call.
				dirty = false;
			}
						
			return image;
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
		return null;		
	}
	

	protected boolean prepareImage(int iWidth, int iHeight, double dMin, double dMax)
	{
		try
		{
			if(image == null)
			{
				image = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);            
				return true;            
			}
			
			if(image.getWidth() != iWidth || image.getHeight() != iHeight)
			{
				image = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);            
				return true;        
            }
			
			// Any combined change of both ends above .0001 forces a redraw.
			if(Math.abs(dMin - rangeMin) + Math.abs(dMax - rangeMax) > .0001)
                return true;            
                        
			return dirty;	
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
		return false;
	}
}
