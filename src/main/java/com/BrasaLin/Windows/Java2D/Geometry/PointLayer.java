/*
 * Draws each row of an attached data table as a marker on a Java2D plot. The X and Y columns are
 * mapped through the view transform, and a value column can color markers through the shared color
 * scale. On plots whose fields are Easting/Northing it can also draw red error vectors and black
 * lines back to initial positions. Each setter re-resolves the column indices and marks the layer
 * dirty. paint records every row's screen position and whether it was drawn, and collectHits and
 * findIdAt search only those recorded positions, so picking follows the last paint.
 * writeCoordinates and writeValues feed the plot's extents.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.LabelBounds;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;

public class PointLayer implements Layer {

	// Source table and field names
	protected DataTable table = null;
	protected String xFieldName = "";
	protected String yFieldName = "";
	protected String valueFieldName = "";
	/**
	 * setTable sets this to the table's name followed by "ID"; for a table named Geo it becomes
	 * GeoID.
	 */
	protected String idFieldName = "";
	
	public String getValueFieldName(){
		return valueFieldName;
	}
	
	// Column indices
	protected int xIndex = -999999;
	/**
	 * Each index is -999999 when findFieldIndex could not resolve the column, and every use tests
	 * the index against zero.
	 */
	protected int yIndex = -999999;
	protected int valueIndex = -999999;
	protected int idIndex = -999999;
	/**
	 * When the Killed column exists, rows whose value there is true are skipped by paint and
	 * writeValues.
	 */
	protected int killedIndex = -999999;
	/**
	 * These are looked up by fixed names, whatever X and Y fields are configured, and are only
	 * used for the initial-position lines.
	 */
	protected int initialEastingIndex = -999999;
	protected int initialNorthingIndex = -999999;
	
	// Screen points and IDs
	protected int[] screenX = null;
	/**
	 * setTable allocates these arrays and paint fills them. A row outside the view keeps -99999
	 * here.
	 */
	protected int[] screenY = null;
	protected int[] ids = null;
	/**
	 * True only for rows that the most recent paint actually drew; picking ignores every other
	 * row.
	 */
	protected boolean[] drawn = null;
	
	// Field existence booleans
	protected boolean hasCoords = false;
	protected boolean hasValue = false;
	
	// Paint flag
	protected boolean dirty = true;
	
	// Symbol values
	public MarkerShape markerShape = MarkerShape.Plus;
	/**
	 * Used as the symbol size unless the plot is Easting/Northing and fixedSize is false. In every
	 * case paint clamps the size to 3..31.
	 */
	public int markerSize = 5;
	/**
	 * Multiplied by the X scale: at 0.2 pixels per unit, 25.0 gives a 5 pixel symbol.
	 */
	public double sizeScale = 25.0;
	public boolean fixedSize = true;
	public boolean colorByValue = true;
	public Color color = Color.black;
	public boolean allowTextColumns = false;
	public boolean drawGeometry = false;
	public boolean showLabels = false;
	public Color labelColor = Color.BLACK;
	public String textColumn = "None";
	public boolean drawError = false;
	public boolean visible = true;
	public boolean enabled = true;	// set by its windows; a layer shows while it is added to a plot
	public boolean hasIds = true;
	public boolean filled = true;
	/**
	 * A percentage, used only by filled shapes: 40 gives an alpha of (int)(2.55 * 40) = 102, and
	 * values below zero give 0.
	 */
	public double fillAlpha = 100.0;
	/**
	 * Width in pixels of a black outline drawn around filled squares and ovals; 0 draws none.
	 */
	public int outlineWidth = 0;

	/**
	 * Returns the column's index, or -999999 in these cases: no table, a null name, an absent
	 * column, or a Text column while allowTextColumns is false. Exceptions are logged and give
	 * -999999 as well.
	 */
	protected int findFieldIndex(String name) {
		try {
			if (table == null) return -999999;
			if (name == null) return -999999;
			if (!table.hasColumn(name)) return -999999;
			int idx = table.getColumnIndex(name);
			if (!allowTextColumns && table.getColumnType(idx) == DataType.Text) return -999999;
			return idx;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return -999999;
		}
	}

	protected void refreshIndices() {
		try {
			hasCoords = false;
			hasValue = false;
			
			initialEastingIndex = findFieldIndex("InitialEasting");
			initialNorthingIndex = findFieldIndex("InitialNorthing");

			xIndex = findFieldIndex(xFieldName);
			yIndex = findFieldIndex(yFieldName);
			valueIndex = findFieldIndex(valueFieldName);
			idIndex = findFieldIndex(idFieldName);
			killedIndex = findFieldIndex("Killed");
			// Both coordinates are needed; a missing Y alone makes paint and writeCoordinates do
			// nothing.
			hasCoords = (xIndex >= 0) && (yIndex >= 0);
			hasValue = valueIndex >= 0;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Attaches the geometry table to this layer */
	public void setTable(DataTable attached) {
		try {
			table = attached;
			// This must come before refreshIndices, so that idIndex is looked up under the new
			// table's name.
			idFieldName = table.getName() + "ID";
			refreshIndices();
			dirty = true;
			// The arrays are sized from the row count at attach time, with ten spare slots.
			ids = new int[table.getRowCount() + 10];
			screenX = new int[table.getRowCount() + 10];
			screenY = new int[table.getRowCount() + 10];
			drawn = new boolean[table.getRowCount() + 10];
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Returns the geometry table attached to this layer */
	public DataTable getTable() {
		return table;
	}

	/** Sets the name of the X field */
	public void setXFieldName(String value) {
		try {
			xFieldName = value;
			refreshIndices();
			dirty = true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Sets the name of the Y field */
	public void setYFieldName(String value) {
		try {
			yFieldName = value;
			refreshIndices();
			dirty = true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Sets the name of the Value field */
	public void setValueFieldName(String value) {
		try {
			valueFieldName = value;
			refreshIndices();
			dirty = true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/** Applies default symbol sizing, depending on the current project */
	public void applyDefaults(){
		try{
			// Clearing fixedSize makes Easting/Northing plots size symbols by sizeScale. With no
			// open project the method returns here, keeping 25.0.
			this.markerSize = 3;
			this.fixedSize = false;
			this.sizeScale = 25.0;
			if(!RefractionProject.getInstance().isOpen()) return;
			if(RefractionProject.getInstance().isLargeScale()){
				this.sizeScale = 75.0;
			}
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}

	/** Hit */
	public static class Hit {
		public int id;
		/**
		 * Stays -9999.0 when the layer has no value column.
		 */
		public double value = -9999.0;
	}
	
	/** Nearest point */
	public int nearestId = -9999;
	
	/** Hits */
	public ArrayList<Hit> hits = new ArrayList<Hit>();
	
	/** Whether hits carry values */
	public boolean hasHitValues = false;
	
	/** Collects the drawn points close to the point nearest the given screen position */
	public boolean collectHits(int screenX, int screenY) {
		// Works in two passes. The first finds the drawn point nearest the click by Manhattan
		// distance. The second collects every drawn point within 5 pixels on both axes of that
		// point, the point itself included. For example, a click at (100,100) selects (103,98) as
		// nearest, and a point at (107,101), with dx 4 and dy 3, is also a hit.
		try{
			nearestId = -9999;
			hits.clear();
			// This is set before the ID check, so it matches the value column even when the method
			// returns false.
			hasHitValues = valueIndex >= 0;
			if(idIndex < 0 || !hasIds) return false;
			
			// Find nearest point ID
			int bestD = 100000000;
			int bestX = 0;
			int bestY = 0;
			int bestLabelSize = 0;
			for (int i = 0; i < table.getRowCount(); ++i) {
				if(!drawn[i]) continue;
				int curD = Math.abs(screenX - this.screenX[i]) + Math.abs(screenY - this.screenY[i]);
				if (curD < bestD) {
					bestD = curD;
					bestX = this.screenX[i];
					bestY = this.screenY[i];
					nearestId = table.getInt(i, idIndex);
				}
			}
			// nearestId stays -9999 when no row was drawn, and a negative ID read from the table
			// also ends the search here.
			if(nearestId < 0) return false;
			
			// Collect hits
			for (int i = 0; i < table.getRowCount(); ++i) {
				if(!drawn[i]) continue;
				int curDX = Math.abs(bestX - this.screenX[i]);
				int curDY = Math.abs(bestY - this.screenY[i]);
				// A square window of 5 pixels around the nearest point, not a circle.
				if(curDX <= 5 && curDY <= 5){
					Hit hit = new Hit();
					hit.id = table.getInt(i, idIndex);
					if(this.hasHitValues) hit.value = table.getDouble(i, this.valueIndex);
					this.hits.add(hit);
				}
			}
			
			// Finish
			return true;
			
		}catch(Exception ex){
			ErrorLogger.log(ex);
			return false;
		}
	}
	
	/** Returns the ID of the drawn point nearest the given screen position */
	public int findIdAt(int screenX, int screenY) {
		try{
			
			// Check conditions
			if(idIndex < 0 || !hasIds) return -9999;
			
			// Find nearest point ID
			int bestD = 100000000;
			// Reads the IDs cached by paint, so the result matches the table as it was at the last
			// paint.
			int bestId = -9999;
			for (int i = 0; i < table.getRowCount(); ++i) {
				if(!drawn[i]) continue;
				int curD = Math.abs(screenX - this.screenX[i]) + Math.abs(screenY - this.screenY[i]);
				if (curD < bestD) {
					bestD = curD;
					bestId = ids[i];
				}
			}
			
			// Finish
			return bestId;
			
		}catch(Exception ex){
			ErrorLogger.log(ex);
			return -9999;
		}
	}
	

	
	/** Redraw? */
	@Override
	public boolean isVisible(int buffer) {
		// Returns the dirty flag: true after setTable or any field setter, until paint clears it.
		return dirty;
	}

	/** Layer */
	@Override
	public int getLayer(int buffer) {
		return 0;
	}

	/** Paint */
	@Override
	public void paint(PaintContext d, int buffer) {

		try{

			// Check flags
			this.dirty = false;
			// dirty was cleared just above, so a paint skipped here still leaves the layer clean.
			if(!this.hasCoords || !this.visible) return;
			if(d.pass != 0) return;
		
			// Label index
			int labelIndex = -9999;
			// The label column is resolved by name on every paint, not through findFieldIndex, so
			// Text columns are allowed whatever allowTextColumns says.
			if(showLabels && textColumn != null && table.hasColumn(textColumn))
				labelIndex = table.getColumnIndex(textColumn);		
		
			// Alias some objects
			ColorScale colorScale = d.colorScale;
			ViewTransform vt = d.transform;
			Graphics2D g = d.graphics;
			// Screen coordinates are scale * world + offset on each axis.
			double mx = vt.getXScale();
			double bx = vt.getXOffset();
			double my = vt.getYScale();
			double by = vt.getYOffset();
			// The view limits are in world units; a row whose point falls outside them is skipped.
			double minX = vt.getXMin();
			double maxX = vt.getXMax();
			double minY = vt.getYMin();
			double maxY = vt.getYMax();
			g.setColor(this.color);
			
			// Is this an Easting/Northing plot?
			boolean isEastingNorthing = (xFieldName.equalsIgnoreCase("Easting") && yFieldName.equalsIgnoreCase("Northing"));
			
			// Initial lines?
			boolean drawInitialLines = drawGeometry && isEastingNorthing && initialEastingIndex >= 0 && initialNorthingIndex >= 0;
			
			// Geometry error vectors?
			boolean drawGeomErrors = drawError && isEastingNorthing && table.hasColumn("GeomErr_Az") && table.hasColumn("GeomErr_Dist");
			
			// Used for positioning text
			g.setFont(FontCache.smallFont);
			FontMetrics fm = g.getFontMetrics();
			// The font's full line height serves as the box height when placing labels.
			int capHeight = fm.getHeight();
			
			// Label bounds
			LabelBounds labelBounds = d.drawState;
		
			// Compute half-size of drawn point
			int curSymbolSize = markerSize;
			// With mx 0.2 and sizeScale 75 this gives 15; the next line clamps the result to
			// 3..31.
			if(isEastingNorthing && !fixedSize) curSymbolSize = (int)(mx * this.sizeScale);
			curSymbolSize = Math.min(Math.max(curSymbolSize, 3), 31);
			// Half the size, rounded down: a size of 7 gives 3, so the symbol box starts 3 pixels
			// left of and above the point.
			int hx = curSymbolSize / 2;
			int hy = hx;
			
			// Update geometry errors
			g.setStroke(StrokePalette.hairlineStroke);
			// The vector runs from the point for GeomErr_Dist world units, at the angle
			// GeomErr_Az, which is taken in radians from the X axis. With dist 2 and az 0 it ends
			// at x0 + 2.
			if(drawGeomErrors){
				int azIndex = table.getColumnIndex("GeomErr_Az");
				int distIndex = table.getColumnIndex("GeomErr_Dist");
				g.setStroke(StrokePalette.mediumStroke);
				g.setColor(Color.RED);
				for(int i=0; i<table.getRowCount(); ++i){
					double x0 = table.getDouble(i, xIndex);
					double y0 = table.getDouble(i, yIndex);
					double dist = table.getDouble(i, distIndex);
					double az = table.getDouble(i,  azIndex);
					double x1 = x0 + dist * Math.cos(az);
					double y1 = y0 + dist * Math.sin(az);
					// Only the start point is tested against the view, so the far end may lie
					// outside it.
					if(x0 < minX || x0 > maxX || y0 < minY || y0 > maxY) continue;
					int ix0 = (int)(mx * x0 + bx);
					int iy0 = (int)(my * y0 + by);
					int ix1 = (int)(mx * x1 + bx);
					int iy1 = (int)(my * y1 + by);
					// Segments that round to a single pixel are not drawn.
					if(ix0 != ix1 || iy0 != iy1) g.drawLine(ix0, iy0, ix1, iy1);
				}
			}
			
			// Update initial lines
			if(drawInitialLines){
				g.setStroke(StrokePalette.mediumStroke);
				g.setColor(Color.BLACK);
				for(int i=0; i<table.getRowCount(); ++i){
					double x0 = table.getDouble(i, xIndex);
					double y0 = table.getDouble(i, yIndex);
					// Each line joins the current position to the row's initial position.
					double x1 = table.getDouble(i, this.initialEastingIndex);
					double y1 = table.getDouble(i, this.initialNorthingIndex);
					if(x0 < minX || x0 > maxX || y0 < minY || y0 > maxY) continue;
					int ix0 = (int)(mx * x0 + bx);
					int iy0 = (int)(my * y0 + by);
					int ix1 = (int)(mx * x1 + bx);
					int iy1 = (int)(my * y1 + by);
					if(ix0 != ix1 || iy0 != iy1) g.drawLine(ix0, iy0, ix1, iy1);
				}
			}
			
			// Update layer
			g.setStroke(StrokePalette.hairlineStroke);
			g.setColor(this.color);
			boolean doDraw;
			for (int i = 0; i < table.getRowCount(); ++i) {
				// Resetting first means a row outside the view keeps the -99999 position and drawn
				// false.
				screenX[i] = -99999;
				screenY[i] = -99999;
				drawn[i] = false;
				ids[i] = -9999;
				// The ID is cached for findIdAt before the view test, so even rows outside the
				// view carry their ID.
				if(this.idIndex >= 0) ids[i] = table.getInt(i, this.idIndex);
				double x = table.getDouble(i, xIndex);
				double y = table.getDouble(i, yIndex);
				if (x < minX || x > maxX || y < minY || y > maxY) continue;
				int newX = (int) (mx * x + bx);
				int newY = (int) (my * y + by);
				screenX[i] = newX;
				screenY[i] = newY;
				drawn[i] = false;
				doDraw = true;
				// Killed rows are still given screen positions, but they are not drawn and not
				// pickable.
				if(killedIndex >= 0) doDraw = !table.getBoolean(i, killedIndex);
				// When coloring by value, a row whose value lies outside the color scale is hidden
				// rather than drawn in the base color.
				if(doDraw && hasValue && colorByValue) {
					doDraw = false;
					double value = table.getDouble(i, valueIndex);
					if (colorScale.contains(value)) {
						doDraw = true;
						g.setColor(colorScale.getColor(value));
					}
				}
				if (doDraw) {
					drawn[i] = true;
					// fillAlpha is a percentage opacity for the filled shapes.
					if (fillAlpha < 100.0 && (markerShape == MarkerShape.FilledSquare || markerShape == MarkerShape.FilledOval)) {
						Color c = g.getColor();
						// The alpha is applied to whatever color is current, whether the layer's
						// own color or a color from the scale.
						g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (2.55 * Math.max(0.0, fillAlpha))));
					}
					if (markerShape == MarkerShape.FilledSquare && filled)
						g.fillRect(newX - hx, newY - hy, curSymbolSize, curSymbolSize);
					else if (markerShape == MarkerShape.HollowSquare || markerShape == MarkerShape.FilledSquare)
						g.drawRect(newX - hx, newY - hy, curSymbolSize, curSymbolSize);
					else if (markerShape == MarkerShape.HollowOval || (markerShape == MarkerShape.FilledOval && !filled))
						g.drawOval(newX - hx, newY - hy, curSymbolSize, curSymbolSize);
					else if (markerShape == MarkerShape.FilledOval)
						g.fillOval(newX - hx, newY - hy, curSymbolSize, curSymbolSize);
					// An outline of outlineWidth pixels goes round filled markers.
					if (outlineWidth > 0 && filled && (markerShape == MarkerShape.FilledSquare || markerShape == MarkerShape.FilledOval)) {
						// Draws the outline in black at outlineWidth, then puts back the hairline
						// stroke and the marker color for later rows.
						Color c = g.getColor();
						g.setColor(Color.BLACK);
						g.setStroke(new BasicStroke(outlineWidth));
						if (markerShape == MarkerShape.FilledSquare) g.drawRect(newX - hx, newY - hy, curSymbolSize, curSymbolSize);
						else g.drawOval(newX - hx, newY - hy, curSymbolSize, curSymbolSize);
						g.setStroke(StrokePalette.hairlineStroke);
						g.setColor(c);
					}
					else if (markerShape == MarkerShape.Plus) {
						// Plus and X never meet the outline condition above, so they always reach
						// these branches.
						g.drawLine(newX - hx, newY, newX + hx, newY);
						g.drawLine(newX, newY - hx, newX, newY + hx);
					} else if(markerShape == MarkerShape.X){
						g.drawLine(newX - hx, newY - hy, newX + hx, newY + hx);
						g.drawLine(newX + hx, newY - hx, newX - hx, newY + hx);
					}
				}
			}

			// Draw nearby text
			if (labelIndex >= 0) {
				// Labels are drawn after all markers, so markers never cover text.
				g.setColor(labelColor);
				for(int i=0; i<table.getRowCount(); ++i){
					if(!drawn[i]) continue;
					double x = table.getDouble(i, xIndex);
					double y = table.getDouble(i, yIndex);
					int x0 = screenX[i];
					int y0 = screenY[i];
					if(x < minX || x > maxX || y < minY || y > maxY) continue;
					String label = table.getFormattedValue(i, labelIndex, 2);
					int labelW = g.getFontMetrics().stringWidth(label);
					// The label starts at the marker's right edge, with its baseline at the
					// marker's top edge.
					int newX = x0 + hx + 0;
					int newY = y0 - hy + 0;
					// The label is drawn only if the shared label bounds accept its box, which
					// keeps labels from overlapping.
					if (labelBounds.tryPlace(newX, newY, labelW, capHeight))
						g.drawString(label, newX, newY);
				}
			}

			// Finish
			this.dirty = false;

		}catch(Exception ex){
			ErrorLogger.log(ex);
		}

	}

	/** Prepare */
	@Override
	public void preparePaint(PaintContext d) {
	}

	/** Extent */
	@Override
	public void writeCoordinates(Extent x, Extent y, int buffer) {
		try{
			// Includes every row, including killed rows and rows outside the current view.
			if(!hasCoords) return;
			for (int i = 0; i < table.getRowCount(); ++i) {
				x.include(table.getDouble(i, xIndex));
				y.include(table.getDouble(i, yIndex));
			}
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}

	/** Also adds negated values to the value extent */
	public boolean mirrored = false;
	
	/** Values */
	@Override
	public void writeValues(Extent extent, int index) {
		try{
			// Killed rows are left out. When mirrored is set, each value's negation is added too,
			// so values 2..5 give an extent of -5..5.
			if(!hasValue) return;
			boolean doDraw;
			for (int i = 0; i < table.getRowCount(); ++i) {
				doDraw = true;
				if(killedIndex >= 0) doDraw = !table.getBoolean(i, killedIndex);
				if(doDraw){
					double z = table.getDouble(i, valueIndex);
					if(mirrored){
						extent.include(z);
						extent.include(-z);
					}else{
						extent.include(z);
					}
				}
			}
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}

}
