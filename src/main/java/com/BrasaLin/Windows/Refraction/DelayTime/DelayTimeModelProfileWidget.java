/*
 * Draws delay-time model cross-sections: the user drags a line on a map of shots and receivers.
 * The layer velocities and layer-top values stored in the project's receiver and shot tables are
 * interpolated along that line and painted as coloured bands in one of up to four stacked plots.
 * Each InterpolatedProfileLayer does the sampling and is added twice: once to its own plot to draw
 * the section, and once to the map to draw its line in the plot's colour. StackedComposites
 * positions the plots. The outer split pane builds the controls and rebuilds the map whenever
 * display options change. On each finished drag it recomputes the next plot in a rotation through
 * the visible ones.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Geometry.GridLines;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/** A JSplitPane with a map on which the user drags a line (rubber band) to define a profile, and a stack of
 * 	profile plots; a JComboBox selects how many of the plots are visible */
public class DelayTimeModelProfileWidget extends JSplitPane implements		ChangeListener2, WidgetDescriptor, ActionListener, ItemListener {

	@Override
	public String getClassName(){ return "com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelProfileWidget"; }
	
	@Override
	public String getTitle(){
		return "DT model profiles";
	}
	
	@Override
	public String getMenuTitle(){
		return "Delay time model profiles";
	}
	
	@Override
	public boolean isClosable(){
		return true;
	}

	//===================================================================================
	/** Interpolate a series of values along a line and create a filled profile */
	public static class InterpolatedProfileLayer implements Layer{

		/**
		 * Element ids passed to Java2D_Widget.addElement; paint and the extent methods get them
		 * back as layerId and use them to tell the map line (LINE_LAYER_ID) from the section (any
		 * other id).
		 */
		public static int PROFILE_LAYER_ID = 1000;
		public static int LINE_LAYER_ID = 1001;

		public Color color = Color.BLACK;
		/**
		 * Set false at the start of each interpolation and true only once every array is filled,
		 * so paint and the extent methods draw and include nothing before the first successful
		 * drag or after a failed one.
		 */
		public boolean ready = false;
		public int plotIndex = -999;
		/**
		 * World coordinates of the dragged line; stepX and stepY become the per-sample increments
		 * and lineLength the full length, which is the horizontal axis of the section.
		 */
		public double startX, startY, endX, endY;
		public double stepX, stepY;
		public double lineLength;
		/**
		 * Both ends of the line are sampled, so 500 samples give 499 equal steps.
		 */
		public int sampleCount = 500;

		public float[][] layerValues;  // nLayers            rows, value
		public float[][] layerDepths;  // float nLayers + 1  rows, depth

		/**
		 * Per-row extremes over all samples, rebuilt on every interpolation; the depth extremes
		 * set the vertical axis and the value extremes feed the colour scale.
		 */
		public float[] maxValues = new float[10];
		public float[] maxDepths = new float[10];
		public float[] minValues = new float[10];
		public float[] minDepths = new float[10];

		public float axisMax, axisMin;	//  axis limits, padded by 10% of the depth range
		/**
		 * Index of the lowest interpolated row; after interpolateWithSurface it is one more than
		 * the branch count because of the inserted water row.
		 */
		public int layerCount = 0;

		/**
		 * Ten rows fixed here: the plain path writes rows 0 to branches+1 and the water path rows
		 * 0 to branches+2, so they fit at most 8 and 7 branches; beyond that the interpolation
		 * throws, logs it and leaves ready false.
		 */
		public InterpolatedProfileLayer()  { try {
			layerValues = new float[10][sampleCount];
			layerDepths = new float[10][sampleCount];
		} catch(Exception e){ErrorLogger.log(e);}}

		//-----------------------------------------------------------------------------------------------
		protected int findWaterDepthColumn(DataTable dt){ try {
			// Returns the WaterDepth column index only when some row not flagged Killed has a
			// depth above 0.1; a missing column, an all-killed table or depths all at or below 0.1
			// give -9999, so callers test with >= 0. Example: depths 0, 0.05 and -2 leave maxDepth
			// at 0.05, so -9999.
			int result = -9999;

			if (!dt.hasColumn("WaterDepth")) return -9999;

			int depthColumn = dt.getColumnIndex("WaterDepth");
			int killColumn = dt.getColumnIndex("Killed");

			double maxDepth = 0.0;
			for (int row = 0; row < dt.getRowCount(); row++) {
				if (dt.getBoolean(row, killColumn)) continue;
				double depth = dt.getDouble(row, depthColumn);
				maxDepth = Math.max(depth, maxDepth);
			}
			if (maxDepth <= 0.1) return -9999;   // no real water depths

			return depthColumn;
		} catch(Exception e){ErrorLogger.log(e);} return -9999;}

		//-----------------------------------------------------------------------------------------------
		public void interpolate(double startX, double startY, double endX, double endY,
							    boolean fourthPower, double radius) {
			// Resamples the model along the line: row 0 is the surface (Elevation with velocity 0)
			// and rows 1 to layerCount are the layer tops with their velocities, each a weighted
			// mean over every unkilled shot and receiver. If either table has usable water depths,
			// the whole job goes to interpolateWithSurface instead.
			try {
				ready = false;

				RefractionProject.getInstance();
				// One row per refractor branch plus the surface row; with no branches the method
				// returns with ready false, so nothing is drawn.
				layerCount = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
				if (layerCount < 1) return;

				DataTable rx = RefractionProject.getInstance().getReceiverTable();
				DataTable shots = RefractionProject.getInstance().getShotTable();
				// Without velocity column 0 in the receiver table there is nothing to sample, so
				// the method stops with ready still false.
				if (!rx.hasColumn(ColumnNames.velocityColumn(0))) return;

				int waterDepthColumn = findWaterDepthColumn(rx);
				int waterSourceColumn = findWaterDepthColumn(shots);

				if (waterDepthColumn >= 0 || waterSourceColumn >= 0) {
					interpolateWithSurface(startX, startY, endX, endY, fourthPower, radius);
					return;
				}

				//----------------------------------------------------
				int[] vColumn = new int[20];   // velocity column
				int[] dColumn = new int[20];   // depth of top of velocity layer
				// Receiver columns by row: row 0 pairs Elevation with velocity 0, row k pairs
				// layer-top column k with velocity k; the 20-slot arrays are indexed by row.
				int xc = rx.getColumnIndex("Easting");
				int yc = rx.getColumnIndex("Northing");
				int killColumn = rx.getColumnIndex("Killed");
				dColumn[0] = rx.getColumnIndex("Elevation");
				vColumn[0] = rx.getColumnIndex(ColumnNames.velocityColumn(0));
				for (int layer = 1; layer <= layerCount; layer++) {
					vColumn[layer] = rx.getColumnIndex(ColumnNames.velocityColumn(layer));
					dColumn[layer] = rx.getColumnIndex(ColumnNames.layerTopColumn(layer));
				}

				//----------------------------------------------------
				int[] svColumn = new int[20];   // velocity column
				int[] sdColumn = new int[20];   // depth of top of velocity layer
				// The same lookup for the shot table, which feeds the same rows as the receivers.
				int sxc = shots.getColumnIndex("Easting");
				int syc = shots.getColumnIndex("Northing");
				int skillColumn = shots.getColumnIndex("Killed");
				sdColumn[0] = shots.getColumnIndex("Elevation");
				svColumn[0] = shots.getColumnIndex(ColumnNames.velocityColumn(0));
				for (int layer = 1; layer <= layerCount; layer++) {
					svColumn[layer] = shots.getColumnIndex(ColumnNames.velocityColumn(layer));
					sdColumn[layer] = shots.getColumnIndex(ColumnNames.layerTopColumn(layer));
				}

				//----------------------------------------------------
				double radius2 = radius * radius;

				// Each extreme starts at the opposite end of the float range so the first sample
				// always replaces it.
				for (int k=0; k<=layerCount; k++) {
					maxValues[k] = -Float.MAX_VALUE;   // so it will get set in loop below
					minValues[k] = Float.MAX_VALUE;
					maxDepths[k] = -Float.MAX_VALUE;
					minDepths[k] = Float.MAX_VALUE;
				}

				double vSum[] = new double[20], vn[] = new double[20];
				double dSum[] = new double[20], dn[] = new double[20];

				this.startX = startX;
				this.endX = endX;
				this.startY = startY;
				this.endY = endY;

				// lineLength is taken from the full offsets before they are divided into steps;
				// dividing by sampleCount-1 puts the last sample exactly on the end point, e.g. a
				// 998 m line with 500 samples steps 2 m.
				stepX = endX - startX;
				stepY = endY - startY;
				lineLength = Math.sqrt(stepX * stepX + stepY * stepY);
				stepX /= sampleCount - 1;
				stepY /= sampleCount - 1;

				for (int i = 0; i < sampleCount; i++) {
					double x = startX + i * stepX;
					double y = startY + i * stepY;

					// Reset for each sample. The tiny starting weight keeps every divisor above
					// zero, so a sample with no unkilled rows yields 0 rather than NaN, and it is
					// negligible next to any real weight.
					for (int k=0; k<=layerCount; k++) {
						vSum[k] = 0.0;
						vn[k] = 0.000000000000000000000001;

						dSum[k] = 0.0;
						dn[k] = 0.000000000000000000000001;
					}

					for (int row=0; row<shots.getRowCount(); row++){ // add the contributions from each shot
						if (shots.getBoolean(row, skillColumn)) continue;

						double dx = x - shots.getDouble(row, sxc);
						double dy = y - shots.getDouble(row, syc);
						double d2 = dx*dx + dy*dy;
						// Weight falls with distance: 10 at the station, 5 at one radius (d2 equal
						// to radius2), about 0.38 at five radii; the fourth-power option squares
						// these to 100, 25 and about 0.15, favouring near stations more strongly.
						double f = 10.0 * radius2 / (radius2 + d2);
						if (fourthPower) f = f * f;

						// Each unkilled shot adds to every row with one weight, so value and depth
						// share the same weight total per row.
						for (int k=0; k<=layerCount; k++) {
							double depth = shots.getDouble(row, sdColumn[k]);
							double value = shots.getDouble(row, svColumn[k]);
							vSum[k] += f * value;
							vn[k] += f;
							dSum[k] += f * depth;
							dn[k] += f;
						}

					}


					for (int row=0; row<rx.getRowCount(); row++){ // add the contributions from each receiver
						if (rx.getBoolean(row, killColumn)) continue;

						double dx = x - rx.getDouble(row, xc);
						double dy = y - rx.getDouble(row, yc);
						double d2 = dx * dx + dy * dy;
						double f = 10.0 * radius2 / (radius2 + d2);
						if (fourthPower) f = f * f;

						for (int k=0; k<=layerCount; k++) {
							double depth = rx.getDouble(row, dColumn[k]);
							double value = rx.getDouble(row, vColumn[k]);
							vSum[k] += f * value;
							vn[k] += f;
							dSum[k] += f * depth;
							dn[k] += f;
						}

					}

					// fill the values in the arrays
					for (int k=0; k<=layerCount; k++) {
						// Weighted means for this sample, with the running extremes updated as
						// each row is filled.
						layerValues[k][i] = (float) (vSum[k] / vn[k]);
						layerDepths[k][i] = (float) (dSum[k] / dn[k]);
						minDepths[k] = Math.min(minDepths[k], layerDepths[k][i]);
						maxDepths[k] = Math.max(maxDepths[k], layerDepths[k][i]);
						minValues[k] = Math.min(minValues[k], layerValues[k][i]);
						maxValues[k] = Math.max(maxValues[k], layerValues[k][i]);
					}

				}

				// The axis spans from the largest surface value to the smallest value of the last
				// row, padded 10% each way: surface maximum 120 and last-row minimum 20 give range
				// 100 and limits 10 to 130.
				float range = maxDepths[0] - minDepths[layerCount];
				axisMax = maxDepths[0] + 0.1F*range;
				axisMin = minDepths[layerCount] - 0.1F*range;

				// a flat layer at the bottom of the axis closes the lowest layer
				for (int i = 0; i < sampleCount; i++) layerDepths[layerCount+1][i] = axisMin;

				ready = true;

			} catch (Exception e) { ErrorLogger.log(e); ready = false; }
		}

		//-----------------------------------------------------------------------------------------------
		/** note: unlike normal interpolate(), this one adds a layer just for the water velocity */
		protected void interpolateWithSurface(double startX, double startY, double endX, double endY,
							                  boolean fourthPower, double radius) {
			// Same sampling as interpolate with a water row on top. Row 0 takes the project's
			// water velocity and the interpolated surface. Row 1 starts at the surface minus the
			// interpolated water depth and takes velocity 0. Model row k (k at least 1) moves to
			// row k+1 with its velocity.
			try {
				ready = false;

				RefractionProject.getInstance();
				layerCount = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
				if (layerCount < 1) return;

				DataTable rx = RefractionProject.getInstance().getReceiverTable();
				DataTable shots = RefractionProject.getInstance().getShotTable();
				if (!rx.hasColumn(ColumnNames.velocityColumn(0))) return;

				// Either table may qualify alone; a table whose column fails the check adds
				// nothing to the water average.
				int waterDepthColumn = findWaterDepthColumn(rx);
				int waterSourceColumn = findWaterDepthColumn(shots);
				double waterVelocity = RefractionProject.getInstance().getWaterVelocity();

				//----------------------------------------------------
				int[] vColumn = new int[20];   // velocity column
				int[] dColumn = new int[20];   // depth of top of velocity layer
				int xc = rx.getColumnIndex("Easting");
				int yc = rx.getColumnIndex("Northing");
				int killColumn = rx.getColumnIndex("Killed");
				dColumn[0] = rx.getColumnIndex("Elevation");
				vColumn[0] = rx.getColumnIndex(ColumnNames.velocityColumn(0));
				for (int layer = 1; layer <= layerCount; layer++) {
					vColumn[layer] = rx.getColumnIndex(ColumnNames.velocityColumn(layer));
					dColumn[layer] = rx.getColumnIndex(ColumnNames.layerTopColumn(layer));
				}

				//----------------------------------------------------
				int[] svColumn = new int[20];   // velocity column
				int[] sdColumn = new int[20];   // depth of top of velocity layer
				int sxc = shots.getColumnIndex("Easting");
				int syc = shots.getColumnIndex("Northing");
				int skillColumn = shots.getColumnIndex("Killed");
				sdColumn[0] = shots.getColumnIndex("Elevation");
				svColumn[0] = shots.getColumnIndex(ColumnNames.velocityColumn(0));
				for (int layer = 1; layer <= layerCount; layer++) {
					svColumn[layer] = shots.getColumnIndex(ColumnNames.velocityColumn(layer));
					sdColumn[layer] = shots.getColumnIndex(ColumnNames.layerTopColumn(layer));
				}

				//----------------------------------------------------
				double radius2 = radius * radius;

				// Extremes are reset for one extra row because the water row shifts every model
				// row down by one.
				for (int k=0; k<=layerCount + 1; k++) {
					maxValues[k] = -Float.MAX_VALUE;   // so it will get set in loop below
					minValues[k] = Float.MAX_VALUE;
					maxDepths[k] = -Float.MAX_VALUE;
					minDepths[k] = Float.MAX_VALUE;
				}

				double vSum[] = new double[20], vn[] = new double[20];
				double dSum[] = new double[20], dn[] = new double[20];

				this.startX = startX;
				this.endX = endX;
				this.startY = startY;
				this.endY = endY;

				stepX = endX - startX;
				stepY = endY - startY;
				lineLength = Math.sqrt(stepX * stepX + stepY * stepY);
				stepX /= sampleCount - 1;
				stepY /= sampleCount - 1;

				for (int i = 0; i < sampleCount; i++) {
					double x = startX + i * stepX;
					double y = startY + i * stepY;

					for (int k=0; k<=layerCount; k++) {
						vSum[k] = 0.0;
						vn[k] = 0.000000000000000000000001;

						dSum[k] = 0.0;
						dn[k] = 0.000000000000000000000001;
					}

					// Water depth keeps its own weight total because only tables with a qualifying
					// column feed it.
					double waterSum = 0.0;
					double waterNum = 0.000000000000000000000001;

					for (int row=0; row<shots.getRowCount(); row++){
						if (shots.getBoolean(row, skillColumn)) continue;

						double dx = x - shots.getDouble(row, sxc);
						double dy = y - shots.getDouble(row, syc);
						double d2 = dx*dx + dy*dy;
						double f = 10.0 * radius2 / (radius2 + d2);
						if (fourthPower) f = f * f;

						if (waterSourceColumn >= 0) {
							double depth = shots.getDouble(row, waterSourceColumn);
							depth = Math.max(depth, 0.0);   // negative values count as zero
							waterSum += depth * f;
							waterNum += f;
						}

						for (int k=0; k<=layerCount; k++){
							double depth = shots.getDouble(row, sdColumn[k]);
							double value = shots.getDouble(row, svColumn[k]);
							vSum[k] += f * value;
							vn[k] += f;
							dSum[k] += f * depth;
							dn[k] += f;
						}

					}


					for (int row=0; row<rx.getRowCount(); row++){ // add the contributions from each receiver
						if (rx.getBoolean(row, killColumn)) continue;

						double dx = x - rx.getDouble(row, xc);
						double dy = y - rx.getDouble(row, yc);
						double d2 = dx * dx + dy * dy;
						double f = 10.0 * radius2 / (radius2 + d2);
						if (fourthPower) f = f * f;

						if (waterDepthColumn >= 0) {
							double depth = rx.getDouble(row, waterDepthColumn);
							depth = Math.max(depth, 0.0);   // negative values count as zero
							waterSum += depth * f;
							waterNum += f;
						}

						for (int k=0; k<=layerCount; k++) {
							double depth = rx.getDouble(row, dColumn[k]);
							double value = rx.getDouble(row, vColumn[k]);
							vSum[k] += f * value;
							vn[k] += f;
							dSum[k] += f * depth;
							dn[k] += f;
						}

					}

					// Insert a water layer: its top is the interpolated elevation and its bottom is that
					// elevation minus the average water depth
					double waterDepth = waterSum / waterNum;

					// fill the values in the arrays with the water
					layerValues[0][i] = (float)waterVelocity;
					// The water row's top is the interpolated surface, model row 0.
					layerDepths[0][i] = (float)(dSum[0] / dn[0]);

					for (int k=0; k<=layerCount; k++) {
						// Velocities move down one row: model velocity 0 becomes row 1, directly
						// beneath the water.
						layerValues[k + 1][i] = (float) (vSum[k] / vn[k]);
					}

					// Example: surface 50 and interpolated water depth 8 put the top of row 1 at
					// 42. Model depth row 0 is used only for the water row and row 1, which is why
					// the next loop starts at k=1.
					layerDepths[1][i] = layerDepths[0][i] - (float)waterDepth;

					for (int k=1; k<=layerCount; k++) {
						layerDepths[k + 1][i] = (float) (dSum[k] / dn[k]);
					}

					// Extremes cover every row of the shifted layout, 0 to the original count plus
					// one.
					for (int k=0; k<=layerCount + 1; k++) {
						minDepths[k] = Math.min(minDepths[k], layerDepths[k][i]);
						maxDepths[k] = Math.max(maxDepths[k], layerDepths[k][i]);
						minValues[k] = Math.min(minValues[k], layerValues[k][i]);
						maxValues[k] = Math.max(maxValues[k], layerValues[k][i]);
					}

				}

				layerCount++; // Also display water layer
				// From here layerCount indexes the shifted rows, so the axis uses the last shifted
				// row and the closing row lands at the original count plus two.
				float range = maxDepths[0] - minDepths[layerCount];
				axisMax = maxDepths[0] + 0.1F*range;
				axisMin = minDepths[layerCount] - 0.1F*range;

				// a flat layer at the bottom of the axis closes the lowest layer
				for (int i = 0; i < sampleCount; i++) layerDepths[layerCount+1][i] = axisMin;

				ready = true;

			} catch (Exception e) { ErrorLogger.log(e); ready = false; }
		}

		//-----------------------------------------------------------------------------------------------
		@Override
		public boolean isVisible(int layerId){ try {
		} catch(Exception e){ErrorLogger.log(e);} return false; }

		//-----------------------------------------------------------------------------------------------
		@Override
		public int getLayer(int layerId){try {
			return 0;
		} catch(Exception e){ErrorLogger.log(e);} return 0;}

		//-----------------------------------------------------------------------------------------------
		@Override
		public void preparePaint(PaintContext pc){try {
		} catch(Exception e){ErrorLogger.log(e);}}

		//-----------------------------------------------------------------------------------------------
		@Override
		public void paint(PaintContext pc, int layerId){ try {
			// Nothing is drawn until an interpolation succeeds, and only in paint pass 0.
			if (!ready) return;
			if (pc.pass != 0) return;

			ColorScale cs = pc.colorScale;
			ViewTransform vt = pc.transform;
			Graphics2D g = pc.graphics;
			// World-to-pixel mapping is a scale and an offset per axis, pixel = world*scale +
			// offset, applied by hand throughout this method.
			final double x2d = vt.getXScale();
			final double dx2d = vt.getXOffset();
			final double y2d = vt.getYScale();
			final double dy2d = vt.getYOffset();

			// On the map the same object draws only its dragged line, in the plot's colour and in
			// world coordinates.
			if (layerId == LINE_LAYER_ID) {
				//----------------------------------------------------
				// stroke the line itself

				g.setColor(color);
				g.setStroke(StrokePalette.thickStroke);
				g.drawLine((int) (startX * x2d + dx2d), (int) (startY * y2d + dy2d),
						(int) (endX * x2d + dx2d), (int) (endY * y2d + dy2d));

				return;

			}

			//----------------------------------------------------
			// fill the layer cells
			int polyWidth = 1 + (int) (x2d * (lineLength / (sampleCount - 1)));

			// Each sample becomes a rectangle centred on its distance along the line, one sample
			// step wide in pixels plus overlap so no gaps appear. It spans from this row's top to
			// the next row's top; for the last row that is the flat closing row at axisMin. Values
			// outside the colour scale are skipped, leaving the background.
			for (int k=0; k<=layerCount; k++) for (int i = 0; i < sampleCount; i++) {
				int x = (int) ((i * lineLength / (sampleCount - 1)) * x2d + dx2d);
				int top = (int) (layerDepths[k][i] * y2d + dy2d);
				int bottom = (int) (layerDepths[k + 1][i] * y2d + dy2d);
				if (!cs.contains(layerValues[k][i])) continue;

				g.setColor(cs.getColor(layerValues[k][i]));
				g.fillRect(x - polyWidth/2, top, polyWidth + 1, bottom - top);
			}

			//----------------------------------------------------
			// stroke all the layer tops
			g.setStroke(StrokePalette.mediumStroke);
			// Layer tops are drawn over the fills as black segments between consecutive samples;
			// the closing row is not outlined.
			g.setColor(Color.BLACK);

			for (int k=0; k<=layerCount; k++) for (int i = 1; i < sampleCount; i++) {
				int x0 = (int) (((i - 1) * lineLength / (sampleCount - 1)) * x2d + dx2d);
				int x1 = (int) ((i * lineLength / (sampleCount - 1)) * x2d + dx2d);
				g.drawLine(x0, (int) (y2d * layerDepths[k][i - 1] + dy2d), x1, (int) (y2d * layerDepths[k][i] + dy2d));
			}

		} catch(Exception e){ErrorLogger.log(e);}}

		//-----------------------------------------------------------------------------------------------
		@Override
		public void writeCoordinates(Extent ex, Extent ey, int layerId){ try {
			if (!ready) return;
			if (layerId == LINE_LAYER_ID) return;

			// Horizontal extent is the line length padded 5% on each side, e.g. a 1000 m line
			// gives -50 to 1050; vertical extent is the padded axis range. The map line adds no
			// extent, so the map is framed by its point layers.
			ex.include(0.0 - lineLength * 0.05);
			ex.include(lineLength*1.05);
			ey.include(axisMax);
			ey.include(axisMin);
		} catch(Exception e){ErrorLogger.log(e);}}

		//-----------------------------------------------------------------------------------------------
		@Override
		public void writeValues(Extent ev, int layerId){ try {
			if (!ready) return;
			if (layerId == LINE_LAYER_ID) return;

			// The value extent covers every row's range, so the colour scale spans all layers,
			// including the water row when present.
			for (int k=0; k<=layerCount; k++) {
				ev.include(minValues[k]);
				ev.include(maxValues[k]);
			}

		} catch(Exception e){ErrorLogger.log(e);}}
	}

	//===================================================================================
	/** A panel holding several "InterpolatedProfileLayer" composites (most of which may be hidden) */
	public static class StackedComposites extends JPanel implements ComponentListener {

		/**
		 * Number of plots shown from the top of the lists; layoutPlots clamps it to between 1 and
		 * the number of plots.
		 */
		public int visiblePlots = 1;

		/**
		 * Parallel lists: index i of layers, composites and gridLines belongs to one plot, and
		 * recomputeProfile and reloadMap reach plots by that index.
		 */
		public ArrayList<InterpolatedProfileLayer> layers = new ArrayList<InterpolatedProfileLayer>();
		public ArrayList<Java2D_SimpleComposite> composites = new ArrayList<Java2D_SimpleComposite>();
		public ArrayList<GridLines> gridLines = new ArrayList<GridLines>();  // a grid line layer for each plot

		//--------------------------------------------------------------------------------------------------------------
		public StackedComposites(int nPlots) {
			try {
				setLayout(null);   // allow us to position the plots absolutely

				for (int i = 0; i < nPlots; i++) {
					InterpolatedProfileLayer profile = new InterpolatedProfileLayer();
					profile.plotIndex = i;
					Java2D_SimpleComposite composite = new Java2D_SimpleComposite(false);

					GridLines gl = new GridLines();
					gridLines.add(gl);

					Java2D_Widget w2d = composite.getWidget();
					// The profile is registered under PROFILE_LAYER_ID, so inside its plot paint
					// takes the section branch.
					w2d.addElement(profile, InterpolatedProfileLayer.PROFILE_LAYER_ID);
					w2d.addElement(gl, -9999);

					// Plots past the fifth stay black.
					Color c = Color.BLACK;
					if (i == 0) c = Color.RED;   // line color of each plot; the composite gets a lighter shade
					if (i == 1) c = Color.BLUE;
					if (i == 2) c = Color.MAGENTA;
					if (i == 3) c = Color.YELLOW;
					if (i == 4) c = Color.CYAN;
					profile.color = c;
					composite.setBackground(StrokePalette.lighten(c));

					composites.add(composite);
					layers.add(profile);
					add(composite);
				}

				// The null layout does not size children, so every resize re-lays the plots; the
				// first call may run while the panel has zero size, giving zero-height plots until
				// a resize arrives.
				addComponentListener(this);
				layoutPlots();

			} catch (Exception e) { ErrorLogger.log(e); }
		}

		//--------------------------------------------------------------------------------------------------------------
		public void setGridLinesVisible(boolean show) {
			try {
				// Only horizontal grid lines are toggled; each plot is refreshed so the change
				// shows at once.
				for (int i = 0; i < gridLines.size(); i++){
					gridLines.get(i).showHorizontal = show;
					composites.get(i).getWidget().refresh();  // refresh
				}

			} catch (Exception e) { ErrorLogger.log(e); }
		}

		//--------------------------------------------------------------------------------------------------------------
		@Override
		public void componentHidden(ComponentEvent e) {}
		@Override
		public void componentMoved(ComponentEvent e)  {}

		//--------------------------------------------------------------------------------------------------------------
		@Override
		public void componentResized(ComponentEvent e) {
			try {
				layoutPlots();
			} catch (Exception e2) { ErrorLogger.log(e2); }
		}

		//--------------------------------------------------------------------------------------------------------------
		@Override
		public void componentShown(ComponentEvent e) {}

		//--------------------------------------------------------------------------------------------------------------
		public void layoutPlots() {
			try {
				int width = getSize().width;
				int height = getSize().height;

				// Clamp, then divide: a 301-pixel panel with 3 plots gives 100-pixel plots at 0,
				// 100 and 200, leaving the last pixel row empty. Hidden plots keep their old
				// bounds.
				visiblePlots = Math.max(1, visiblePlots);
				visiblePlots = Math.min(visiblePlots, composites.size());

				int plotHeight = height / visiblePlots;

				for (int i = 0; i < composites.size(); i++) {
					composites.get(i).setVisible(i < visiblePlots);
				}

				int y = 0;
				for (int i = 0; i < visiblePlots; i++) {
					composites.get(i).setBounds(0, y, width, plotHeight);
					y += plotHeight;
				}

			} catch (Exception e) { ErrorLogger.log(e); }
		}

		//--------------------------------------------------------------------------------------------------------------
		public void setVisiblePlots(int nVisible) {
			try {
				// Any count is accepted here; layoutPlots does the clamping.
				this.visiblePlots = nVisible;
				layoutPlots();
			} catch (Exception e) { ErrorLogger.log(e); }
		}

	}

	//===================================================================================
	protected JRadioButton
				noColorsButton = new JRadioButton("No colors"),
				databaseValueButton = new JRadioButton("Use database value");
	/**
	 * Keeps the two map colouring choices exclusive; reloadMap checks each one with isSelected.
	 */
	protected ButtonGroup colorModeGroup = new ButtonGroup();

	/**
	 * Column whose values label the map points in database mode; its broadcaster calls onChange
	 * when the choice changes.
	 */
	protected ComboStringListWrapper columnList = new ComboStringListWrapper();
	protected JButton reloadColumnsButton, reloadPlotButton;

	protected Java2D_SimpleComposite mapComposite;
	protected StackedComposites profileStack;
	/**
	 * Tracks the drag on the map; its start and current world positions become the two ends of the
	 * profile line.
	 */
	protected RubberBandHandler mouseHandler = new RubberBandHandler();
	protected JRadioButton
			inverseSquareButton = new JRadioButton("Inverse square"),
			inverseFourthButton = new JRadioButton("Inverse fourth");
	/**
	 * Inverse fourth selects the squared weight in interpolate.
	 */
	protected ButtonGroup weightGroup = new ButtonGroup();
	protected JTextField
			radiusField = new JTextField("100");

	/**
	 * Sets both the number of plot composites and the number of combo entries, so combo index i
	 * always addresses plot i.
	 */
	protected int maxPlots = 4;
	protected int pendingIndex = 0; // next plot to recompute after a mouse drag

	/**
	 * Selected index plus one is the visible-plot count; reloadMap and recomputeProfile use the
	 * index itself as the last visible plot.
	 */
	protected JComboBox<String> plotCountCombo = new JComboBox<>();
	protected JCheckBox gridLinesCheckBox = new JCheckBox("Show horizontal grid lines");

	/**
	 * Order matters. buildControls fills plotCountCombo and creates mapComposite. The stack is
	 * then sized from the combo's default of 3 plots. The mouse handler is attached last, so no
	 * drag reaches onChange before the plots exist.
	 */
	public DelayTimeModelProfileWidget(){ super(JSplitPane.HORIZONTAL_SPLIT); try {

		setLeftComponent(buildControls());

		profileStack = new StackedComposites(maxPlots);
		setRightComponent(profileStack);
		profileStack.setVisiblePlots(plotCountCombo.getSelectedIndex() + 1);

		// mapComposite and profileStack must both exist before reloadMap(), which reads
		// profileStack.layers.
		loadColumns();
		reloadMap();

		mouseHandler.symmetric = false;
		// The handler reports to onChange, which acts only once a drag has ended.
		mouseHandler.addListener(this);

		mapComposite.getWidget().addEventHandler(mouseHandler);
		mapComposite.getWidget().updateDrag();
	} catch(Exception e){ErrorLogger.log(e);}}

	//-----------------------------------------------------------------------------------------------
	protected JComponent buildControls(){ try {

		// Builds the left column: plot count, grid toggle, interpolation options, map colouring
		// options, and last the map itself, which is created here.
		LinearLayoutWidget llw = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

		for (int i = 1; i <= maxPlots; i++) {
			String s = Integer.toString(i) + " plots visible";
			plotCountCombo.addItem(s);
		}
		// The listener is added after the default selection, so choosing index 2 does not fire
		// itemStateChanged while profileStack is still null.
		plotCountCombo.setSelectedIndex(2);
		plotCountCombo.addItemListener(this);
		llw.addComponent(plotCountCombo, 0);
		llw.addComponent(gridLinesCheckBox, 0);
		gridLinesCheckBox.setSelected(true);
		gridLinesCheckBox.addActionListener(this);

		GridLayoutWidget glw3 = llw.addGrid(3, "Interpolation options", 0);
		int row = 0;
			glw3.addRow(row++, inverseSquareButton, inverseFourthButton);
			glw3.addRow(row++, new JLabel("Interpolation radius"), radiusField);

			weightGroup.add(inverseSquareButton);
			weightGroup.add(inverseFourthButton);

			// Inverse fourth is the default weighting.
			inverseFourthButton.setSelected(true);

		LinearLayoutWidget llw2 = llw.addVerticalPanel(0, "Plot options", 0);
			llw2.addComponent(noColorsButton, 0);
			llw2.addComponent(databaseValueButton, 0);
			llw2.addComponent(columnList, 0);
			reloadColumnsButton = llw2.addButton("Reload database column list", this, 0);
			reloadPlotButton = llw2.addButton("Reload the plot", this, 0);

			// Elevation is preselected, but the list stays disabled until database colouring is
			// chosen and actionPerformed enables it.
			columnList.setSelectedItem("Elevation");
			columnList.setEnabled(false);
			columnList.getBroadcaster().addListener(this);

			colorModeGroup.add(noColorsButton);
			colorModeGroup.add(databaseValueButton);

			// Plain-points mode is the default, so the first reloadMap draws square shot and
			// receiver markers.
			noColorsButton.setSelected(true);
			noColorsButton.addActionListener(this);
			databaseValueButton.addActionListener(this);

		LayoutHelper.applyLayout(llw, -2, null, true);

		mapComposite = new Java2D_SimpleComposite(true);
		mapComposite.setAxesVisible(false, false);
		llw.addComponent(mapComposite, 10);

		return llw;
	} catch(Exception e){ErrorLogger.log(e);} return null;}

	//-----------------------------------------------------------------------------------------------
	protected void reloadMap(){ try {
		// Rebuilds the map from nothing on every call: plain or labelled shot and receiver points
		// by colour mode, then the line of each visible plot.
		System.out.println("reloadMap()");

		Java2D_Widget w2d = mapComposite.getWidget();

		mapComposite.setColorLabel("");
		w2d.clearElements();

		if (noColorsButton.isSelected()) {
			PointLayer shotLayer = SurveyTools.createPointLayer("Shot");
			shotLayer.markerShape = MarkerShape.FilledSquare;
			w2d.addElement(shotLayer, -9999);

			PointLayer receiverLayer = SurveyTools.createPointLayer("Receiver");
			receiverLayer.markerShape = MarkerShape.FilledSquare;
			w2d.addElement(receiverLayer, -9999);
		}

		if (databaseValueButton.isSelected()) {
			String colName = columnList.getSelectedString();

			// In database mode the points are labelled with the chosen column, which also becomes
			// the colour label.
			mapComposite.setColorLabel(colName);
			w2d.addElement(SurveyTools.createLabelledPointLayer("Shot", colName), -9999);
			w2d.addElement(SurveyTools.createLabelledPointLayer("Receiver", colName), -9999);
		}

		// Lines of plots 0 to the selected index are added, so hidden plots' lines leave the map;
		// a plot not yet interpolated draws nothing because its ready flag is false.
		for (int i=0; i<= plotCountCombo.getSelectedIndex(); i++) {
			w2d.addElement(profileStack.layers.get(i), InterpolatedProfileLayer.LINE_LAYER_ID);
		}

		ViewTransform vt = w2d.getTransform();
		vt.setLayerType(ViewTransform.LayerType.Basemap);
		w2d.refresh();

	} catch(Exception e){ErrorLogger.log(e);}}

	//-----------------------------------------------------------------------------------------------
	protected void loadColumns(){ try {
		// Refreshes the selectable columns from the survey tables; the map is not redrawn until
		// another action.
		ArrayList<String> columnNames = SurveyTools.listAllColumns();
		columnList.setItems(columnNames);
	} catch(Exception e){ErrorLogger.log(e);}}

	//-----------------------------------------------------------------------------------------------
	@Override
	public void itemStateChanged(ItemEvent e){ try {
		// JComboBox reports both the deselected and the newly selected item, so this runs twice
		// per change; each pass reads the current selection and gives the same result.
		if (e.getSource() != plotCountCombo) return;

		// Resetting the rotation makes the next drag fill the top plot.
		pendingIndex = 0;

		profileStack.setVisiblePlots(plotCountCombo.getSelectedIndex() + 1);
		reloadMap();

	} catch(Exception f){ErrorLogger.log(f);}}

	//-----------------------------------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent e){ try {
		RefractionProject.getInstance();

		// No return here, but none of the later checks match the checkbox, so nothing else runs
		// for it.
		if (e.getSource() == gridLinesCheckBox) {
			profileStack.setGridLinesVisible(gridLinesCheckBox.isSelected());
		}

		if(e.getSource() == reloadColumnsButton){
			loadColumns();
			return;
		}

		if (	(noColorsButton == e.getSource())
			|| (databaseValueButton == e.getSource())
			|| (reloadPlotButton == e.getSource())	)		{
			// The column list is usable only in database mode. Reloading the plot rebuilds the map
			// only; it does not re-interpolate any profile.
			columnList.setEnabled(databaseValueButton.isSelected());
			reloadMap();
			return;
		}

	} catch(Exception f){ErrorLogger.log(f);}}

	//-----------------------------------------------------------------------------------------------
	/** Presumably the mouse was dragged. Create the next plot in the rotation and regraph the existing plots*/
	protected void recomputeProfile() { try {
		while (pendingIndex < 0) pendingIndex++;
		// Wraps the rotation: with 3 plots visible, successive drags fill plots 0, 1, 2, then 0
		// again; the loop above lifts a negative index to 0.
		if (pendingIndex > plotCountCombo.getSelectedIndex()) pendingIndex = 0;

		InterpolatedProfileLayer iplayer = profileStack.layers.get(pendingIndex);

		double radius = NumberParser.parseDouble(radiusField, 100.0, 1.0, 10000.0);
		// The profile runs from where the drag started to where it currently ends, in map world
		// coordinates, using the weighting and radius from the controls.
		iplayer.interpolate(mouseHandler.startWorldX, mouseHandler.startWorldY,
				mouseHandler.currentWorldX, mouseHandler.currentWorldY,
				inverseFourthButton.isSelected(), radius);

		// Only the recomputed plot is refreshed; the map is rebuilt so its new line appears in
		// that plot's colour.
		Java2D_Widget widget = profileStack.composites.get(pendingIndex).getWidget();
		widget.refresh();

		reloadMap();

		// Advance so the next drag fills the following plot; the wrap happens on the next call.
		pendingIndex++;

	} catch(Exception f){ErrorLogger.log(f);}}

	//-----------------------------------------------------------------------------------------------
	public void onChange(Object source, Object parcel){ try {

		// Updates also arrive while the drag is moving; only a finished drag that the handler does
		// not flag as short recomputes a profile.
		if (source == mouseHandler) {
			if (mouseHandler.dragging) return;
			if (mouseHandler.shortDrag) return;

			recomputeProfile();
		}

		// A new column choice relabels the map points.
		if (source == columnList) {
			reloadMap();
			return;
		}

	} catch(Exception e){ErrorLogger.log(e);}}

}
