/*
 * Plots the rows of a source table as symbols, colored by an optional value column through the
 * shared color scale. Each row's coordinates and value are cached in Point2 objects. That cache is
 * rebuilt whenever the source or a field name changes, and a Text column is accepted where its
 * cell text parses as a number. paint stores each point's screen position back into its Point2,
 * and nearestIndex searches those positions. A separate two-column name/value table, filled for a
 * single row by populateTable and wrapped in an editable table model, is what getTable returns.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

public class SampleLayer implements Layer {

	// Source table and field names
	protected DataTable table = null;
	protected String xFieldName = "";
	protected String yFieldName = "";
	protected String valueFieldName = "";
	
	// Column indices and types
	protected int xIndex = -999999;
	protected int yIndex = -999999;
	protected int valueIndex = -999999;
	/**
	 * Each type is Text whenever its column is not found.
	 */
	protected DataType xType = DataType.Text;
	protected DataType yType = DataType.Text;
	protected DataType valueType = DataType.Text;
	
	// Field existence booleans
	protected boolean hasCoords = false;
	protected boolean hasValue = false;
	
	// Paint flag
	protected boolean dirty = true;
	
	// Symbol values
	public MarkerShape symbol = MarkerShape.HollowOval;
	/**
	 * Clamped to 3..21 when painting; applyDefaults sets it to 3.
	 */
	public int symbolSize = 15;
	public double sizeScale = 25.0;
	public boolean fixedSize = true;
	public boolean colorScaled = true;
	public Color color = Color.black;
	
	
	/** Represents a point */
	protected class Point2 {
		public double x;
		public double y;
		/**
		 * True only when both the X and Y cells of the row are numeric.
		 */
		public boolean hasPoint = false;
		public double value;
		public boolean hasValue = false;
		/**
		 * paint resets the screen position to -999999999 before placing a point, so unplaced
		 * points sit far from any click.
		 */
		public int screenX;
		public int screenY;
	}

	// Points
	protected ArrayList<Point2> points = new ArrayList<Point2>();
	
	// Table copy
	protected DataTable tableCopy;
	/**
	 * Column indices within tableCopy, fixed by the constructor.
	 */
	protected int nameColumn;
	protected int valueColumn;
	protected EditableHeaderTableModel tableWriter;
	
	/** Constructor */
	public SampleLayer(){
		// The copy has two Text columns, Name and Value, and tableWriter wraps the copy.
		try{
			tableCopy = new MemoryDataTable();
			nameColumn = tableCopy.addColumn("Name", DataType.Text);
			valueColumn = tableCopy.addColumn("Value", DataType.Text);
			tableWriter = new EditableHeaderTableModel(tableCopy);
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}
	
	/** Fills the name/value table with the fields of the given row */
	public void populateTable(int index) {
		try{
			// The copy is cleared before the index check, so an out-of-range index leaves it
			// empty.
			tableCopy.clear(false);
			if(index < 0 || index >= table.getRowCount()) return;
			// One row is added per source column: a source with 4 columns yields 4 name/value
			// rows.
			for(int i=0; i<table.getColumnCount(); ++i){
				int rowIndex = tableCopy.addRow();
				tableCopy.setString(rowIndex, nameColumn, table.getColumnName(i));
				tableCopy.setString(rowIndex, valueColumn, table.getString(index, i));
			}
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}

	/** Current table copy */
	public DataTable getTable(){
		return tableCopy;
	}
	
	/** Finds the index of the named field, or -999999 */
	protected int findFieldIndex(String name) {
		try {
			if (table == null) return -999999;
			if (name == null) return -999999;
			if (!table.hasColumn(name)) return -999999;
			// There is no Text filter here; text cells are parsed one by one by isNumericCell.
			return table.getColumnIndex(name);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return -999999;
		}
	}

	/** Returns the data type matching a valid field index */
	protected DataType columnType(int index) {
		try {
			if (table == null) return DataType.Text;
			// A negative index, meaning the column is absent, gives Text.
			if (index < 0) return DataType.Text;
			return table.getColumnType(index);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return DataType.Text;
		}
	}

	/** Sets the field lookup indices */
	protected void refreshIndices() {
		try {
			hasCoords = false;
			hasValue = false;
			xIndex = findFieldIndex(xFieldName);
			yIndex = findFieldIndex(yFieldName);
			valueIndex = findFieldIndex(valueFieldName);
			xType = columnType(xIndex);
			yType = columnType(yIndex);
			valueType = columnType(valueIndex);
			hasCoords = (xIndex >= 0) && (yIndex >= 0);
			hasValue = valueIndex >= 0;
			// Runs last, so the cache is built from the new indices.
			rebuildPoints();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Checks a value to see if it may be numeric */
	protected boolean isNumericCell(int row, int column) {
		try {
			if (column < 0) return false;
			// Non-text columns count as numeric without checking. A text cell counts only if it is
			// non-empty and parses, so "12.5" passes and "abc" fails.
			if (table.getColumnType(column) != DataType.Text) return true;
			String text = table.getString(row, column);
			if (text.length() < 1) return false;
			try {
				Double.parseDouble(text);
				return true;
			} catch (Exception ex) {
			}
			return false;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return false;
		}
	}

	/** Rebuilds the cached point list from the table */
	protected void rebuildPoints() {
		try {
			// With no coordinates the cache is left as it was.
			if (!hasCoords) return;
			// The list only ever grows; every loop is bounded by the table's row count, so any
			// surplus entries are ignored.
			while (points.size() < table.getRowCount())
				points.add(new Point2());
			for (int i = 0; i < table.getRowCount(); ++i) {
				Point2 point = points.get(i);
				point.screenX = -999999999;
				point.screenY = -999999999;
				point.hasValue = isNumericCell(i, valueIndex);
				point.hasPoint = isNumericCell(i, yIndex) && isNumericCell(i, xIndex);
				// Values are overwritten only when numeric; a non-numeric cell keeps the old
				// number, but the flag marks it unusable.
				if (point.hasValue) point.value = table.getDouble(i, valueIndex);
				if (point.hasPoint) {
					point.x = table.getDouble(i, xIndex);
					point.y = table.getDouble(i, yIndex);
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Sets the data table underlying this layer */
	public void setSource(DataTable table) {
		try {
			this.table = table;
			refreshIndices();
			dirty = true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Gets the data table source */
	public DataTable getSourceTable() {
		return table;
	}

	/** Sets the X field name */
	public void setXFieldName(String name) {
		try {
			xFieldName = name;
			refreshIndices();
			dirty = true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Sets the Y field name */
	public void setYFieldName(String name) {
		try {
			yFieldName = name;
			refreshIndices();
			dirty = true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Sets the value field name */
	public void setValueFieldName(String name) {
		try {
			valueFieldName = name;
			refreshIndices();
			dirty = true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/** Applies default symbol sizing, depending on the current project */
	public void applyDefaults(){
		try{
			this.symbolSize = 3;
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

	/** Returns index of nearest point in the list */
	public int nearestIndex(int screenX, int screenY) {

		try {
			// Returns -9999 when the cache is shorter than the table, for example after rows are
			// added without a refresh.
			if (points.size() < table.getRowCount())
				return -9999;
			// An unplaced point at -999999999 is about a billion pixels away, beyond this starting
			// distance, so it never wins.
			int bestDist = 10000000;
			int bestIndex = -9999;
			Point2 point;
			for (int i = 0; i < table.getRowCount(); ++i) {
				point = points.get(i);
				int dist = Math.abs(screenX - point.screenX) + Math.abs(screenY - point.screenY);
				if (dist < bestDist) {
					bestDist = dist;
					bestIndex = i;
				}
			}
			return bestIndex;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return -9999;
		}

	}

	/** Redraw? */
	@Override
	public boolean isVisible(int buffer) {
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
		dirty = false;
		// Even when nothing is drawn, dirty has already been cleared above.
		if(!hasCoords) return;
		// Only pass 0 draws anything.
		if(d.pass != 0) return;

		// Alias some objects
		ColorScale colorScale = d.colorScale;
		ViewTransform vt = d.transform;
		Graphics2D g = d.graphics;
		double mx = vt.getXScale();
		double bx = vt.getXOffset();
		double my = vt.getYScale();
		double by = vt.getYOffset();
		
		// Set color
		g.setColor(this.color);
		
		// Compute half-size of drawn point
		int curSymbolSize = symbolSize;
		// Unlike the sizes it clamps, 15 stays 15 here, giving a half-size of 7.
		curSymbolSize = Math.min(Math.max(curSymbolSize, 3), 21);
		int hx = curSymbolSize / 2;
		int hy = hx;

		// Update layer
		g.setStroke(StrokePalette.hairlineStroke);
		Point2 point;
		boolean doDraw;
		for (int i = 0; i < table.getRowCount(); ++i) {
			point = points.get(i);
			// Points without coordinates keep this far-off sentinel, so nearestIndex never returns
			// them.
			point.screenX = -999999999;
			point.screenY = -999999999;
			if (point.hasPoint) {
				int newX = (int) (mx * point.x + bx);
				int newY = (int) (my * point.y + by);
				point.screenX = newX;
				point.screenY = newY;
				doDraw = true;
				// A point with no numeric value is drawn in the layer's base color and is never
				// hidden by the scale.
				if (!point.hasValue)
					g.setColor(this.color);
				// A valued point whose value lies outside the color scale is not drawn, though its
				// screen position is still recorded.
				if (hasValue && colorScaled && point.hasValue) {
					doDraw = false;
					if (colorScale.contains(point.value)) {
						doDraw = true;
						g.setColor(colorScale.getColor(point.value));
					}
				}
				if (doDraw) {
					if (symbol == MarkerShape.FilledSquare)
						g.fillRect(newX - hx, newY - hy, curSymbolSize, curSymbolSize);
					else if (symbol == MarkerShape.HollowSquare)
						g.drawRect(newX - hx, newY - hy, curSymbolSize, curSymbolSize);
					else if (symbol == MarkerShape.HollowOval)
						g.drawOval(newX - hx, newY - hy, curSymbolSize, curSymbolSize);
					else if (symbol == MarkerShape.FilledOval)
						g.fillOval(newX - hx, newY - hy, curSymbolSize, curSymbolSize);
					else if (symbol == MarkerShape.Plus) {
						g.drawLine(newX - hx, newY, newX + hx, newY);
						g.drawLine(newX, newY - hx, newX, newY + hx);
					} else if(symbol == MarkerShape.X){
						g.drawLine(newX - hx, newY - hy, newX + hx, newY + hx);
						g.drawLine(newX + hx, newY - hx, newX - hx, newY + hx);
					}
				}
			}
		}
		dirty = false;
		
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
			// Points whose coordinates are not numeric do not widen the extent.
			if(!hasCoords) return;
			Point2 point;
			for (int i = 0; i < table.getRowCount(); ++i) {
				point = points.get(i);
				if (point.hasPoint) {
					x.include(point.x);
					y.include(point.y);
				}
			}
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}

	/** Values */
	@Override
	public void writeValues(Extent extent, int index) {
		try{
			// Values are reported only when coordinates also exist, because the point cache is
			// built only then.
			if(!hasCoords) return;
			if(!hasValue) return;
			Point2 point;
			for (int i = 0; i < table.getRowCount(); ++i) {
				point = points.get(i);
				if (point.hasValue)
					extent.include(point.value);
			}
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}

}
