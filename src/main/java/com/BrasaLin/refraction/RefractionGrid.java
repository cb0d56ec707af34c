/*
 * A drawable layer that samples surface and refractor elevations and velocities along a straight
 * line between two points and plots them as profiles. setBounds stores the line's ends and calls
 * computeGrids. computeGrids fills 200 samples per row with inverse-distance-weighted averages of
 * live shots and receivers from the project tables, and records which rows have data. paint draws
 * nothing until setBounds has run, then draws the line on the map or the elevation or velocity
 * profiles by display mode. writeCoordinates gives the plot extents for the two profile modes once
 * the grids are ready.
 */
package com.BrasaLin.refraction;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.ColorPalette;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.survey.RefractionProject;
import java.awt.Color;
import java.awt.Graphics2D;

public class RefractionGrid implements Layer
{
	public static enum DisplayMode
	{
		Map, Velocity, Depth;
	}

	protected double m_xmin;
	protected double m_ymin;
	protected double m_xmax;
	protected double m_ymax;
	/**
	 * m_diagonalLength is the line's length and the profile's horizontal extent; m_dx is that
	 * length over the 200 samples and is the spacing used when plotting.
	 */
	protected double m_diagonalLength;
	protected double m_dx;
	/**
	 * m_initialized becomes true on the first setBounds; m_gridReady is true only after a
	 * computeGrids that ran to the end.
	 */
	protected boolean m_initialized = false;
	protected boolean m_gridReady = false;
	/**
	 * Row 0 holds the surface or weathering value and rows 1..m_REF_Count each refractor; every
	 * row has 200 samples along the line.
	 */
	protected double[][] m_computedElev = new double[10][200];
	protected double[][] m_Velocity = new double[10][200];
	/**
	 * Per-row flags that are true when either table has the column; drawing and extent code skip
	 * rows whose flag is false.
	 */
	protected boolean[] m_showElev = new boolean[10];
	protected boolean[] m_showVel = new boolean[10];
	protected int m_REF_Count = 0;// #of refractors

	public void setBounds(double xmin, double ymin, double xmax, double ymax)
	{
		try
		{
			m_xmin = xmin;
			m_ymin = ymin;
			m_xmax = xmax;
			m_ymax = ymax;

			double xdelta = m_xmax - m_xmin;
			double ydelta = m_ymax - m_ymin;

			// The added 0.0001 keeps the length above zero when both ends coincide.
			m_diagonalLength = Math.sqrt(xdelta * xdelta + ydelta * ydelta + 0.0001);
			m_dx = m_diagonalLength / m_computedElev[0].length;

			m_initialized = true;

			computeGrids();
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

	public void computeGrids()
	{
		try
		{

			m_gridReady = false;
			// Flags are cleared first, rows 0 through 8, so a skipped recompute shows none of
			// those rows.
			for (int refractor = 0; refractor <= 8; refractor++)
			{
				m_showElev[refractor] = false;
				m_showVel[refractor] = false;
			}
			if (!m_initialized)
			{
				return;
			}

			RefractionProject project = RefractionProject.getInstance();
			// The refractor count is the delay-time model's branch count; the column arrays get
			// room for that count plus 3.
			m_REF_Count = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();

			int[] ReceiverElevCols = new int[3 + m_REF_Count];
			int[] ReceiverVelCols = new int[3 + m_REF_Count];
			int[] SPElevCols = new int[3 + m_REF_Count];
			int[] SPVelCols = new int[3 + m_REF_Count];

			DataTable RCVR3d = project.getReceiverTable();
			DataTable SP3d = project.getShotTable();

			int eastingCol = RCVR3d.getColumnIndex("Easting");
			int northingCol = RCVR3d.getColumnIndex("Northing");
			int killedCol = RCVR3d.getColumnIndex("Killed");

			int SPeastingCol = SP3d.getColumnIndex("Easting");
			int SPnorthingCol = SP3d.getColumnIndex("Northing");
			int SPkilledCol = SP3d.getColumnIndex("Killed");

			// Row 0 of elevation always uses the plain Elevation columns and is always shown.
			ReceiverElevCols[0] = RCVR3d.getColumnIndex("Elevation");
			SPElevCols[0] = SP3d.getColumnIndex("Elevation");
			m_showElev[0] = true;

			for (int ref = 1; ref <= m_REF_Count; ref++)
			{
				{

					String refractorName = ColumnNames.elevationColumn(ref);
					// -9999 marks a missing column; a row is shown when either table has the
					// column.
					ReceiverElevCols[ref] = -9999;
					if (RCVR3d.hasColumn(refractorName))
					{
						ReceiverElevCols[ref] = RCVR3d.getColumnIndex(refractorName);
					}

					SPElevCols[ref] = -9999;
					if (SP3d.hasColumn(refractorName))
					{
						SPElevCols[ref] = SP3d.getColumnIndex(refractorName);
					}
					m_showElev[ref] = ((ReceiverElevCols[ref] >= 0) || (SPElevCols[ref] >= 0));
				}
			}

			// Velocity starts at row 0 through the velocity column names, while elevation row 0
			// was set from Elevation above.
			for (int ref = 0; ref <= m_REF_Count; ref++)
			{
				{

					String refractorName = ColumnNames.velocityColumn(ref);
					ReceiverVelCols[ref] = -9999;
					if (RCVR3d.hasColumn(refractorName))
					{
						ReceiverVelCols[ref] = RCVR3d.getColumnIndex(refractorName);
					}

					SPVelCols[ref] = -9999;
					if (SP3d.hasColumn(refractorName))
					{
						SPVelCols[ref] = SP3d.getColumnIndex(refractorName);
					}

					m_showVel[ref] = ((ReceiverVelCols[ref] >= 0) || (SPVelCols[ref] >= 0));
				}
			}

			int m1 = m_computedElev[0].length;
			// Spacing over m1 - 1 puts sample 0 at (xmin, ymin) and sample 199 at (xmax, ymax).
			double dx = (m_xmax - m_xmin) / (m1 - 1);
			double dy = (m_ymax - m_ymin) / (m1 - 1);

			double[] elevnums = new double[10];
			double[] elevdenoms = new double[10];
			double[] velnums = new double[10];
			double[] veldenoms = new double[10];

			// inverse squared-distance weighted averages of live shots and receivers along the line
			for (int n = 0; n < m1; ++n)
			{
				double x = m_xmin + dx * n;
				double y = m_ymin + dy * n;

				for (int ref = 0; ref < 10; ref++)
				{
					elevnums[ref] = 0.0;
					// Denominators start at 1E-70, so a row with no contributing station gives 0
					// instead of dividing by zero.
					elevdenoms[ref] = 1E-70;
					velnums[ref] = 0.0;
					veldenoms[ref] = 1E-70;
				}

				for (int sfi = 0; sfi < SP3d.getRowCount(); sfi++)
				{

					{
						// Killed shots add nothing to any row.
						if (!SP3d.getBoolean(sfi, SPkilledCol))
						{
							double x1 = SP3d.getDouble(sfi, SPeastingCol);
							double y1 = SP3d.getDouble(sfi, SPnorthingCol);

							double dx2 = x - x1;
							double dy2 = y - y1;
							// The +1 keeps the weight finite at a station and caps it at 1.
							// Example: a station 3 east and 4 north of the sample gives 1 / (9 +
							// 16 + 1) = 1/26.
							double weight = 1.0 / (dx2 * dx2 + dy2 * dy2 + 1.0);

							for (int ref = 0; ref <= m_REF_Count; ref++)
							{
								{
									if (SPElevCols[ref] >= 0)
									{
										double value = SP3d.getDouble(sfi, SPElevCols[ref]);
										elevnums[ref] += value * weight;
										elevdenoms[ref] += weight;
									}

									if (SPVelCols[ref] >= 0)
									{
										double value = SP3d.getDouble(sfi, SPVelCols[ref]);
										velnums[ref] += value * weight;
										veldenoms[ref] += weight;
									}
								}
							}
						}
					}
				}

				// Receivers add to the same sums, so shots and receivers blend into one average
				// per row.
				for (int sfi = 0; sfi < RCVR3d.getRowCount(); sfi++)
				{

					{
						if (!RCVR3d.getBoolean(sfi, killedCol))
						{
							double x1 = RCVR3d.getDouble(sfi, eastingCol);
							double y1 = RCVR3d.getDouble(sfi, northingCol);
							double dx2 = x - x1;
							double dy2 = y - y1;
							double weight = 1.0 / (dx2 * dx2 + dy2 * dy2 + 1.0);
							for (int ref = 0; ref <= m_REF_Count; ref++)
							{
								{
									if (ReceiverElevCols[ref] >= 0)
									{
										double value = RCVR3d.getDouble(sfi, ReceiverElevCols[ref]);
										elevnums[ref] += value * weight;
										elevdenoms[ref] += weight;
									}

									if (ReceiverVelCols[ref] >= 0)
									{
										double value = RCVR3d.getDouble(sfi, ReceiverVelCols[ref]);
										velnums[ref] += value * weight;
										veldenoms[ref] += weight;
									}
								}
							}
						}
					}
				}

				for (int ref = 0; ref <= m_REF_Count; ref++)
				{

					{
						// Each sample is the weighted mean; a row with no column in either table
						// stays 0.
						m_computedElev[ref][n] = elevnums[ref] / elevdenoms[ref];
						m_Velocity[ref][n] = velnums[ref] / veldenoms[ref];
					}
				}
			}

			// This is set only after every sample is filled, so an exception leaves it false.
			m_gridReady = true;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

	@Override
	public boolean isVisible(int displayMode)
	{
		try
		{
			// displayMode is an int compared with DisplayMode ordinals: Map 0, Velocity 1, Depth
			// 2. The layer is hidden only in Map mode.
			if (displayMode != DisplayMode.Map.ordinal())
			{
				return true;
			}

			return false;
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
			return true;

		}
	}

	@Override
	public int getLayer(int displayMode)
	{
		return 0;
	}

	protected void drawMap(PaintContext context)
	{
		try
		{
			ViewTransform transform = context.transform;
			Graphics2D graphics = context.graphics;
			graphics.setColor(Color.red);
			graphics.setStroke(StrokePalette.mediumStroke);
			// In map view only the bounds of the sampled line are drawn, in red.
			transform.drawBounds(graphics, m_xmin, m_ymin, m_xmax, m_ymax);
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

	protected void drawDepth(PaintContext context)
	{
		try
		{
			ViewTransform transform = context.transform;
			Graphics2D graphics = context.graphics;
			graphics.setColor(Color.red);
			graphics.setStroke(StrokePalette.thickStroke);

			double x_scale = transform.getXScale();
			double x_offset = transform.getXOffset();
			double y_scale = transform.getYScale();
			double y_offset = transform.getYOffset();
			graphics.setFont(FontCache.mediumFont);
			int stringHeight = graphics.getFontMetrics().getHeight();
			int ZeroWidth = graphics.getFontMetrics().stringWidth("0");

			for (int ref = 0; ref <= m_REF_Count; ref++)
			{
				{
					if (ref == 0)
					{
						graphics.setColor(Color.black);
					}
					else
					{
						// Row 0 is black and each refractor takes its palette color by index.
						graphics.setColor(ColorPalette.getOpaqueColor(ref));
					}

					if (ref == 0)
					{
						// Labels are drawn 10 pixels from the left at the screen height of the
						// row's first sample. The surface label is shifted by the text height plus
						// 3 and refractor labels by -3, so they sit on opposite sides of their
						// lines.
						graphics.drawString("Surface elevation", 10, (int) (y_scale * m_computedElev[ref][0] + y_offset) + 3 + stringHeight);
					}
					else
					{
						graphics.drawString("Refractor " + Integer.toString(ref) + " Elevation", 10, (int) (y_scale * m_computedElev[ref][0] + y_offset) - 3);
					}

					if (m_showElev[ref])
					{
						for (int n = 0; n < m_computedElev[ref].length - 1; ++n)
						{

							// Horizontal position is distance along the line, sample n at n ×
							// m_dx, not a map coordinate.
							double x1 = m_dx * n;
							double x2 = m_dx * (n + 1);

							graphics.drawLine((int) (x_scale * x1 + x_offset), (int) (y_scale * m_computedElev[ref][n] + y_offset), (int) (x_scale * x2 + x_offset),
									(int) (y_scale * m_computedElev[ref][(n + 1)] + y_offset));
						}
					}
				}
			}

			transform.drawBounds(graphics, m_xmin, m_ymin, m_xmax, m_ymax);
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

	protected void drawVelocity(PaintContext context)
	{
		try
		{
			ViewTransform transform = context.transform;
			Graphics2D graphics = context.graphics;
			graphics.setColor(Color.red);
			graphics.setStroke(StrokePalette.thickStroke);

			double x_scale = transform.getXScale();
			double x_offset = transform.getXOffset();
			double y_scale = transform.getYScale();
			double y_offset = transform.getYOffset();
			graphics.setFont(FontCache.mediumFont);
			int stringHeight = graphics.getFontMetrics().getHeight();
			int ZeroWidth = graphics.getFontMetrics().stringWidth("0");

			for (int ref = 0; ref <= m_REF_Count; ref++)
			{
				{
					if (ref == 0)
					{
						graphics.setColor(Color.black);
					}
					else
					{
						graphics.setColor(ColorPalette.getOpaqueColor(ref));
					}

					if (ref == 0)
					{
						// Offsets are the reverse of the depth plot: the weathering label shifts
						// by -6, and refractor labels by the text height plus 3.
						graphics.drawString("Weathering velocity", 10, (int) (y_scale * m_Velocity[ref][0] + y_offset) - 6);
					}
					else
					{
						graphics.drawString("Refractor " + Integer.toString(ref) + " Velocity", 10, (int) (y_scale * m_Velocity[ref][0] + y_offset) + 3 + stringHeight);
					}

					if (m_showVel[ref])
					{
						for (int n = 0; n < m_Velocity[ref].length - 1; ++n)
						{

							double x1 = m_dx * n;
							double x2 = m_dx * (n + 1);

							graphics.drawLine((int) (x_scale * x1 + x_offset), (int) (y_scale * m_Velocity[ref][n] + y_offset), (int) (x_scale * x2 + x_offset),
									(int) (y_scale * m_Velocity[ref][(n + 1)] + y_offset));
						}
					}
				}
			}

			transform.drawBounds(graphics, m_xmin, m_ymin, m_xmax, m_ymax);
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

	@Override
	public void paint(PaintContext context, int displayMode)
	{
		try
		{
			if (!m_initialized)
			{
				return;
			}
			// Only pass 0 draws; every other pass returns at once.
			if (context.pass != 0)
			{
				return;
			}

			if (displayMode == DisplayMode.Map.ordinal())
			{
				drawMap(context);
			}

			if (displayMode == DisplayMode.Depth.ordinal())
			{
				drawDepth(context);
			}
			if (displayMode == DisplayMode.Velocity.ordinal())
			{
				drawVelocity(context);
			}
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

	@Override
	public void writeCoordinates(Extent XExtent, Extent YExtent, int displayMode)
	{
		try
		{
			if (m_gridReady)
			{

			}
			// In Depth mode, x spans 0 to the line length and y covers every shown elevation row,
			// with 5.0 passed as the interval.
			if (m_gridReady && (displayMode == DisplayMode.Depth.ordinal()))
			{
				XExtent.include(0.0);
				XExtent.include(m_diagonalLength);

				for (int ref = 0; ref <= m_REF_Count; ref++)
				{

					if (m_showElev[ref])
					{
						YExtent.include(m_computedElev[ref]);
					}
				}
				YExtent.setInterval(5.0);
			}

			// Velocity mode sets the same x span as Depth, but y comes from the shown velocity
			// rows.
			if (m_gridReady && (displayMode == DisplayMode.Velocity.ordinal()))
			{
				XExtent.include(0.0);
				XExtent.include(m_diagonalLength);
				for (int ref = 0; ref <= m_REF_Count; ref++)
				{
					{
						if (m_showVel[ref])
						{
							YExtent.include(m_Velocity[ref]);
						}
					}
				}
				YExtent.setInterval(5.0);
			}
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}

	}

	@Override
	public void writeValues(Extent YExtent, int displayMode)
	{
	}

	@Override
	public void preparePaint(PaintContext context)
	{
	}
}
