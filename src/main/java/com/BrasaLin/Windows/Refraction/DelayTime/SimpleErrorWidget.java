/*
 * Draws one location error as a red vector from the panel centre, with grey range rings and the
 * rounded vector length as a label. setDataSet and setDisplayMode store their argument and
 * repaint. paintComponent draws the vector only when the data set has traces and the mode is
 * either Shot with at least one shot or Receiver with at least one receiver. drawVector sets
 * extent and pixelScale before calling drawRings, which reads them.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.graphics.TickSpacing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class SimpleErrorWidget extends JPanel
{
	protected DataSet		dataSet;
	protected AssignmentMode	displayMode;
	protected double		extent = 1, pixelScale = 1;
	/**
	 * When true, setDataSet switches the mode to match the data. A data set with receivers ends in
	 * Receiver mode even if it also has shots, because that check runs second.
	 */
	public boolean			autoSelect = false;
	protected Color			background = new Color(255, 255, 222);

//--------------------------------------------------------------------------------------------------//

	public SimpleErrorWidget()
	{
		displayMode = AssignmentMode.Shot;
	}

//--------------------------------------------------------------------------------------------------//

	public void setDisplayMode(AssignmentMode nextMode)
	{
		displayMode = nextMode;
		repaint();
	}

//--------------------------------------------------------------------------------------------------//

	public void setDataSet(DataSet	nextDataSet)
	{
		try
		{
			dataSet = nextDataSet;
			
			if (autoSelect)
			{
				if (EnsembleUtil.shotCount(dataSet) >= 1)
					displayMode = AssignmentMode.Shot;
				if (EnsembleUtil.receiverCount(dataSet) >= 1)
					displayMode = AssignmentMode.Receiver;
			}
			
			repaint();
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}
	
//--------------------------------------------------------------------------------------------------//

	protected void drawRings(Graphics2D	g2)
	{
		try
		{
			double	r = TickSpacing.niceInterval(extent, 2);
			g2.setColor(Color.LIGHT_GRAY);
			g2.setStroke(StrokePalette.thinStroke);
			int		w = getSize().width, h = getSize().height;
			double	x0 = w/2, y0 = h/2;
			// Rings step by a rounded interval from TickSpacing up to the current extent, so they
			// follow the scale last set by drawVector.
			for (double ring = r; ring <= extent; ring += r)
			{
				int		pixelRadius = (int)(0.5+pixelScale*ring);
				g2.drawOval(w/2-pixelRadius, h/2-pixelRadius, 2*pixelRadius+1, 2*pixelRadius+1);
			}
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}
	
//--------------------------------------------------------------------------------------------------//

	protected void drawVector(Graphics2D	g2)
	{
		try
		{
			DataSet.Location		location = dataSet.getLocation();
			// Extent is the larger error component, at least 20, plus a 10 percent margin; the
			// smaller panel side then spans twice that. With errorX 30 and errorY -40 on a 400 by
			// 300 panel, extent is 44, pixelScale is 300/88 (about 3.41), and the tip lands at
			// (302, 286).
			extent = Math.max(Math.abs(location.errorX), Math.abs(location.errorY));
			extent = Math.max(extent, 20.);
			extent *= 1.1;
			final int	w = getSize().width, h = getSize().height;
			pixelScale = 1.;
			double		x0 = w/2, y0 = h/2;
			if (h < w)
				pixelScale = h/(2*extent);
			else
				pixelScale = w/(2*extent);
			
			drawRings(g2);
			
			g2.setColor(Color.red);
			g2.setStroke(StrokePalette.mediumStroke);
			int		x1 = (int)(pixelScale*location.errorX+x0);
			// Error y is negated because screen y grows downward.
			int		y1 = (int)(-pixelScale*location.errorY+y0);
			g2.drawLine(w/2, h/2, x1, y1);
			
			g2.setFont(FontCache.smallFont);
			int		textHeight = g2.getFontMetrics().getHeight();
			g2.setColor(Color.black);
			g2.setStroke(StrokePalette.thinStroke);
			String str = Integer.toString(
					(int)(0.5+Math.sqrt(1.e-6+location.errorX*location.errorX+location.errorY*location.errorY)));
			int		textWidth = g2.getFontMetrics().stringWidth(str);
			// The length label goes on the side of the centre away from the vector tip. In the
			// example the tip is below the centre, so the label 50 is drawn above it.
			if (y1 > h/2)
				g2.drawString(str, w/2-textWidth/2, h/2-3);
			else
				g2.drawString(str, w/2-textWidth/2, h/2+textHeight+3);
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}

//--------------------------------------------------------------------------------------------------//

	@Override
	public void paintComponent(Graphics g)
	{
		try
		{
			Dimension			size = getSize();
			Graphics2D			g2 = (Graphics2D)g;
			g2.setColor(background);
			g2.fillRect(0, 0, size.width, size.height);
			
			if (dataSet == null) return;
			if (dataSet.getTraceCount() < 1) return;

			if (EnsembleUtil.receiverCount(dataSet) >= 1 && displayMode == AssignmentMode.Receiver)
				drawVector(g2);

			if (EnsembleUtil.shotCount(dataSet) >= 1 && displayMode == AssignmentMode.Shot)
				drawVector(g2);
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}
}
