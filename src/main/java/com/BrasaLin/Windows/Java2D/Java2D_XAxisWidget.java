/*
 * Paints a horizontal axis strip from HorizontalAxisRenderer for the range min..max, and with
 * showParam set it also draws a small PARAM box in the top-left corner. Painting records that
 * box's size, and mouseClicked uses it to decide whether a click hit the box; a hit is broadcast
 * through paramHandler with this widget as the source.
 */
package com.BrasaLin.Windows.Java2D;

import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class Java2D_XAxisWidget extends JPanel implements MouseListener
{
	protected HorizontalAxisRenderer renderer = new HorizontalAxisRenderer();
	/**
	 * Shown as 0..100 until setRange is called.
	 */
	protected double min = 0, max = 100.0;

	protected ActionBroadcaster paramHandler = new ActionBroadcaster();
	public ActionBroadcaster getParamHandler()
	{return paramHandler;}

	public Java2D_XAxisWidget()
	{
		try 
		{
			addMouseListener(this);
		} catch (Exception e) {ErrorLogger.log(e);
		}	
	}

	public void setLabel(String s)
	{
		try 
		{renderer.setTitle(s);} 
		catch (Exception e) {ErrorLogger.log(e);}
	}

	/**
	 * No order check is made, so min above max is passed to the renderer as it is.
	 */
	public void setRange(double newmin, double newmax)
	{
		try 
		{
			min = newmin;
			max = newmax;
			repaint();
		} catch (Exception e) {ErrorLogger.log(e);}
	}

	public boolean showParam = false;
	public void paintComponent(Graphics g)
	{
		try 
		{
			Dimension dim = getSize();
			Graphics2D g2 = (Graphics2D)g;
			g2.drawImage(renderer.render(dim.width, dim.height, min, max), 0, 0, null);
			if (showParam)
			{
				int besideText = 2;
				int sz = g2.getFontMetrics().getHeight();
				String prompt = "PARAM";
				int pdx = g2.getFontMetrics().stringWidth(prompt);
				g2.setColor(Color.CYAN);
				g2.fillRect(0, 0, pdx+besideText, sz+besideText);
				g2.setColor(Color.black);
				g2.drawString(prompt, 2, sz-2);
				g2.setColor(Color.BLACK);
				g2.drawRect(0, 0, pdx+besideText, sz+besideText);
				// The stored size adds one more margin beyond the drawn box, so a click just
				// outside its edge still counts.
				paramHeight = sz+besideText+besideText;
				paramWidth = pdx+besideText+besideText;
			}
		} catch (Exception e) {ErrorLogger.log(e);}
	}

	public int paramWidth, paramHeight;
	public void mouseClicked(MouseEvent arg0)
	{
		try 
		{
			// Until the box has been painted once, both sizes are 0 and only a click at pixel
			// (0,0) matches.
			if (showParam && arg0.getX() <= paramWidth && arg0.getY() <= paramHeight)
			{
				System.out.println("axis param click");
				paramHandler.notifyListeners(this, null);
			}
		} catch (Exception e) {ErrorLogger.log(e);}
	}

	public void mouseEntered(MouseEvent arg0) 
	{
		try 
		{requestFocus();} catch (Exception e) {ErrorLogger.log(e);}
	}

	public void mouseExited(MouseEvent arg0) 
	{}

	public void mousePressed(MouseEvent arg0)
	{}

	public void mouseReleased(MouseEvent arg0)
	{}

}
