/*
 * Renders a horizontal axis strip into a cached ARGB image: tick marks along the bottom edge,
 * value labels above them and an optional centered blue title. render redraws only when
 * prepareImage reports a change in size, value range or title; otherwise it returns the previous
 * image as it is. scale and offset map a value v to x = v * scale + offset.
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

public class HorizontalAxisRenderer
{	
	protected BufferedImage image = null;
	protected double scale = 1.0, offset = 0.0;
	/**
	 * The range of the last render that drew ticks; prepareImage compares the requested range
	 * against it.
	 */
	protected double rangeMin = 1.7976931348623158E307, rangeMax = 0.0;
	protected String title = "";
	/**
	 * Set by setTitle and cleared only when a title is drawn, so with an empty title prepareImage
	 * keeps returning true and the image is redrawn on every call.
	 */
	protected boolean dirty = true;
	
	
	public void setTitle(String s)
	{
		try
		{
			if(s == null)
				s = "";		
			// The comparison ignores case, so a change only in letter case is neither stored nor
			// redrawn.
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
			g2d.setColor(ColorPalette.background);
			g2d.fillRect(0, 0, w, h);
			g2d.setStroke(StrokePalette.thinStroke);
																					
			double dRange = dMax - dMin;		
			// Ranges under .0001, including reversed ones, return the cleared image without ticks
			// and leave rangeMin and rangeMax unchanged, so the next call redraws again.
			if(dRange < .0001)
				return image;
		
			scale = (w - 1) / (dMax - dMin);
			offset = (0.0 - scale * dMin);
					
			double step = TickSpacing.niceInterval(dRange, 10);
			
			// The first tick is dMin truncated toward zero to a multiple of step: dMin 13 with
			// step 5 gives 10, left of the strip, while dMin -13 gives -10, inside it.
			double v = step * (int)(dMin  / step);
			
			g2d.setFont(FontCache.smallFont);
			int yChar = g2d.getFontMetrics().getHeight();
			int yTick = iHeight - 6;
						
			g2d.setColor(Color.BLACK);
			int iPrevRight = -99999;
						
			while(v < dMax)
			{
				String sValue = NumberFormatter.format(v, dRange, true);	
				int x = (int)(v * scale + offset);
				
				g2d.drawLine(x, iHeight, x, yTick);
				int iWidthChar = g2d.getFontMetrics().stringWidth(sValue);
				int xChar = x - iWidthChar / 2;

				// skip labels that would overlap the previous one
				if(xChar > iPrevRight + 12)
				{
					// Records the label's right edge; the next label's left edge must be more than
					// 12 px beyond it.
					iPrevRight = x + iWidthChar / 2;
					g2d.drawString(sValue, xChar, yTick);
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
				int yBottom = iHeightChar + 1;
				int yTop = yBottom - iHeightChar;
				
				g2d.setColor(ColorPalette.background);
			    g2d.fillRect(iLeft, yTop, iWidthTitle, iHeightChar);	
			    
				g2d.setColor(Color.blue);
				g2d.drawString(title, iLeft, yBottom);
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
			
			// Redraws when the combined drift of both ends exceeds .0001.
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
