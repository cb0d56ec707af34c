/*
 * Shows one gather's pick residuals as dots against azimuth, on a vertical scale refitted on each
 * paint to the largest residual. Mouse motion records the cursor so that the Escape key can find
 * the dot nearest it. A left press kills the nearest trace's user pick, marks its residual empty
 * and tells the broadcaster's listeners. Only traces whose residual count is at least one are
 * drawn or picked, so a killed pick drops out at once.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

/**
 * Plots the pick residual of each trace of the gather against the azimuth from the gather's station
 * (the shot of a shot gather, the receiver of a receiver gather) to the other end, so a misplaced
 * station shows as a cosine. A left click kills the pick nearest the cursor and notifies the
 * broadcaster; Escape sends the nearest trace's shot and receiver out as the selected trace.
 */
public class GeometryErrorDisplayWidget extends JPanel implements MouseListener, MouseMotionListener, KeyListener
{
	/**
	 * Null until setDataSet is called. Until then paint shows only the background, and clicks and
	 * keys find nothing.
	 */
	protected DataSet			dataSet;
	/**
	 * Decides which end of each trace the azimuth is measured from.
	 */
	protected AssignmentMode	displayMode = AssignmentMode.Shot;
	protected ActionBroadcaster	broadcaster = new ActionBroadcaster();
	/**
	 * Largest absolute residual found by the last paint, never below 1. findNearest reuses it so
	 * that hit tests match the dots as drawn.
	 */
	protected double			maxResidual = 1;
	/**
	 * Last cursor position, kept for the Escape key, whose event has no position of its own.
	 */
	protected int				mouseX, mouseY;
	protected Color				background = new Color(255, 255, 222);

	public GeometryErrorDisplayWidget()
	{
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		// keyPressed needs focus, and mousePressed requests it.
		setFocusable(true);
	}

	public ActionBroadcaster getBroadcaster() { return broadcaster; }

	public void setMode(AssignmentMode nextMode)
	{
		displayMode = nextMode;
		repaint();
	}

	public void setDataSet(DataSet nextDataSet)
	{
		dataSet = nextDataSet;
		repaint();
	}

	/** Degrees clockwise from north, 0 to 360. */
	protected double azimuth(Trace trace)
	{
		Trace.TracePoint p = trace.getPoint();
		// atan2 is given the east component first, so the angle is measured from north toward
		// east. Example: a receiver 100 east and 100 north of the shot gives 45. Reversed for a
		// receiver gather, the vector points south-west and gives -135, stored as 225.
		double dx = p.receiverX - p.shotX, dy = p.receiverY - p.shotY;
		if (displayMode == AssignmentMode.Receiver) { dx = -dx; dy = -dy; }
		double degrees = Math.toDegrees(Math.atan2(dx, dy));
		return degrees < 0 ? degrees + 360 : degrees;
	}

	/**
	 * Leaves a 10 pixel margin on each side. On a 380 pixel wide panel, azimuth 90 maps to 10 +
	 * 360*90/360 = 100.
	 */
	protected int toPixelX(double azimuth) { return (int)(10 + (getWidth() - 20) * azimuth / 360.); }

	/**
	 * Zero sits at mid height, and plus or minus maxResidual lands 10 pixels inside the top or
	 * bottom edge; positive residuals plot upward.
	 */
	protected int toPixelY(double residual) { return (int)(getHeight()/2 - (getHeight()/2 - 10) * residual / maxResidual); }

	/** Index of the trace with a residual drawn nearest the pixel, or -1. */
	protected int findNearest(int x, int y)
	{
		int nearest = -1;
		double best = Double.MAX_VALUE;
		// The null check in the loop condition makes the method return -1 when there is no data.
		for (int i = 0; dataSet != null && i < dataSet.getTraceCount(); i++)
		{
			Trace trace = dataSet.getTrace(i);
			if (trace.getResidual().count < 1) continue;
			double dx = toPixelX(azimuth(trace)) - x, dy = toPixelY(trace.getResidual().value) - y;
			// Squared pixel distances are compared, so no square root is needed, and a tie keeps
			// the earlier trace.
			if (dx*dx + dy*dy < best) { best = dx*dx + dy*dy; nearest = i; }
		}
		return nearest;
	}

	@Override
	public void paintComponent(Graphics g)
	{
		try
		{
			g.setColor(background);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (dataSet == null) return;
			// Starting at 1 keeps the scale from collapsing when all residuals are tiny or absent.
			maxResidual = 1;
			for (int i = 0; i < dataSet.getTraceCount(); i++)
				if (dataSet.getTrace(i).getResidual().count >= 1)
					maxResidual = Math.max(maxResidual, Math.abs(dataSet.getTrace(i).getResidual().value));
			g.setColor(Color.LIGHT_GRAY);
			// Draws the zero-residual baseline across the full azimuth range.
			g.drawLine(toPixelX(0), toPixelY(0), toPixelX(360), toPixelY(0));
			g.setColor(Color.red);
			for (int i = 0; i < dataSet.getTraceCount(); i++)
			{
				Trace trace = dataSet.getTrace(i);
				if (trace.getResidual().count < 1) continue;
				g.fillOval(toPixelX(azimuth(trace)) - 2, toPixelY(trace.getResidual().value) - 2, 5, 5);
			}
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		try
		{
			requestFocusInWindow();
			if (e.getButton() != MouseEvent.BUTTON1) return;
			int i = findNearest(e.getX(), e.getY());
			if (i < 0) return;
			// The pick is killed in the gather; the owner commits the gather's picks when notified.
			Trace trace = dataSet.getTrace(i);
			trace.getHeader().setFloat(dataSet.getSchema().getColumnIndex("Trace", "FBP_User"), -9999f);
			// The pick column is overwritten and the residual count zeroed together, so the dot
			// vanishes from both paint and hit tests straight away.
			trace.getResidual().count = 0;
			broadcaster.notifyListeners(this, null);
			repaint();
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		try
		{
			if (e.getKeyCode() != KeyEvent.VK_ESCAPE) return;
			int i = findNearest(mouseX, mouseY);
			if (i < 0) return;
			TraceHeader layout = dataSet.getHeaderLayout();
			Trace trace = dataSet.getTrace(i);
			// Inline and crossline are optional headers and are sent as 0 when the layout lacks
			// them. The shot and receiver IDs are always read.
			int inline = layout.hasHeader("Trace", "Inline") ? trace.getHeaderValues().getInt(layout.getHeaderIndex("Trace", "Inline")) : 0;
			int crossline = layout.hasHeader("Trace", "Crossline") ? trace.getHeaderValues().getInt(layout.getHeaderIndex("Trace", "Crossline")) : 0;
			Broadcaster.notifyTrace(this, trace.getHeaderValues().getInt(layout.getHeaderIndex("Shot", "ShotID")),
					trace.getHeaderValues().getInt(layout.getHeaderIndex("Receiver", "ReceiverID")), inline, crossline);
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		mouseX = e.getX();
		mouseY = e.getY();
	}

	@Override public void mouseDragged(MouseEvent e) {}
	@Override public void mouseClicked(MouseEvent e) {}
	@Override public void mouseReleased(MouseEvent e) {}
	@Override public void mouseEntered(MouseEvent e) {}
	@Override public void mouseExited(MouseEvent e) {}
	@Override public void keyReleased(KeyEvent e) {}
	@Override public void keyTyped(KeyEvent e) {}
}
