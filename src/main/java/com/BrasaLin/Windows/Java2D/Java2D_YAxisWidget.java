/*
 * Paints a vertical axis strip by asking VerticalAxisRenderer for a fresh image at the current
 * panel size and the range min..max on every paint; setters change the title, background or range,
 * and setRange also repaints.
 */
package com.BrasaLin.Windows.Java2D;

import com.PecosCore.util.ErrorLogger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class Java2D_YAxisWidget extends JPanel
{
	protected VerticalAxisRenderer renderer = new VerticalAxisRenderer();
	protected double min = 0, max = 100.0;

	public void setLabelColor(Color bg)
	{
		try 
		{
			// A null color is ignored, so the renderer keeps its earlier background.
			if (bg != null)
				renderer.background = bg;
		} catch (Exception e) {ErrorLogger.log(e);}
	}

	public void setLabel(String s)
	{
		try 
		{renderer.setTitle(s);} 
		catch (Exception e) {ErrorLogger.log(e);}
	}

	public void setRange(double newmin, double newmax)
	{
		try 
		{
			min = newmin;
			max = newmax;
			repaint();
		} catch (Exception e) {ErrorLogger.log(e);}
	}

	public void paintComponent(Graphics g)
	{
		try 
		{
			Dimension dim = getSize();
			Graphics2D g2 = (Graphics2D)g;
			BufferedImage image = renderer.render(dim.width, dim.height, min, max);
			g2.drawImage(image, 0, 0, null);
		} catch (Exception e) {ErrorLogger.log(e);}
	}

}
