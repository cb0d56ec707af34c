package com.BrasaLin.Windows.Geometry;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.Seismic.EnsembleCollection;
import com.PecosCore.util.ErrorLogger;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * Groups a data set by receiver line number and builds a table of lines and a
 * table of the points on the selected line.
 */
public class ReceiverIndexModel {
	protected DataSet dataSet;

	/**
	 * Holds one entry per receiver line number. selectedIndex indexes these entries, in the same
	 * order as the rows of lineTable.
	 */
	protected EnsembleCollection lineList = new EnsembleCollection();
	protected int selectedIndex;
	/**
	 * True only when grouping produced at least one line. Every read of lineList.ensembles is
	 * guarded by it.
	 */
	protected boolean hasValidLine = false;

	protected DataTable lineTable;
	protected int lineNumberColumn;
	protected int minPointColumn;
	protected int maxPointColumn;

	protected DataTable pointTable;
	protected int pointNumberColumn;
	protected int pointIndexColumn;
	protected int eastingColumn;
	protected int northingColumn;
	protected int fileIdColumn;
	protected int indexInFileColumn;
	protected int traceTableIndexColumn;

	/**
	 * Creates the empty point and line tables with their columns.
	 */
	public ReceiverIndexModel(DataSet dataSet) {
		try {
			this.dataSet = dataSet;

			// Build point table
			pointTable = new MemoryDataTable();
			pointTable.setName("LineNumber");
			pointNumberColumn = pointTable.addColumn("PointNumber", DataType.Int);
			pointIndexColumn = pointTable.addColumn("PointIndex", DataType.Int);
			eastingColumn = pointTable.addColumn("Easting", DataType.Int);
			northingColumn = pointTable.addColumn("Northing", DataType.Int);
			fileIdColumn = pointTable.addColumn("FileID", DataType.Int);
			indexInFileColumn = pointTable.addColumn("IndexInFile", DataType.Long);
			traceTableIndexColumn = pointTable.addColumn("TraceTableIndex",
					DataType.Int);

			// Build line table
			lineTable = new MemoryDataTable();
			lineTable.setName("Shot");
			lineNumberColumn = lineTable.addColumn("LineNumber", DataType.Int);
			minPointColumn = lineTable.addColumn("Min PointNumber",
					DataType.Int);
			maxPointColumn = lineTable.addColumn("Max PointNumber",
					DataType.Int);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public DataTable getPointTable() {
		return pointTable;
	}

	public DataTable getLineTable() {
		return lineTable;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Rebuilds the point table at once. An out-of-range index is clamped during the rebuild.
	 */
	public void setSelectedIndex(int index) {
		selectedIndex = index;
		refreshPoints();
	}

	public boolean isValid() {
		return hasValidLine;
	}

	/**
	 * Sets label foreground giving indication whether selection is active or
	 * not, and sets label text describing selection.
	 */
	public void describeSelection(JLabel label) {
		try {
			if (!hasValidLine) {
				label.setText("No valid shot");
				label.setForeground(Color.red);
				return;
			}

			// Clamp before get() so a stale index cannot run past the list. With 3 lines, index 7
			// becomes 2 and -1 becomes 0.
			clampSelectedIndex();
			EnsembleCollection.EntryClass currEntry = (EnsembleCollection.EntryClass) lineList.ensembles
					.get(selectedIndex);

			label.setForeground(Color.blue);
			label.setText(String.format("Line number %d selected",
					currEntry.key));
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Assures selectedIndex is valid; has no effect if lineList is empty.
	 */
	protected void clampSelectedIndex() {
		try {
			if (!hasValidLine)
				return;

			// Raise to 0 first, then cap at size - 1. hasValidLine guarantees size >= 1, so the
			// result is always within 0..size-1.
			selectedIndex = Math.max(selectedIndex, 0);
			selectedIndex = Math.min(selectedIndex, lineList.ensembles
					.size() - 1);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Groups the data set by receiver line number and rebuilds both tables.
	 */
	public void load() {
		try {
			// Reset the selection, since after regrouping an old index may point to a different
			// line.
			selectedIndex = 0;

			lineList.setDataSet(dataSet);
			lineList.groupBy("Receiver", "LineNumber");
			hasValidLine = lineList.ensembles.size() > 0;

			if (!hasValidLine)
				return;

			buildLineTable();
			refreshPoints();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Builds lineTable to match lineList
	 */
	public void buildLineTable() {
		try {
			// Rows are cleared before the validity check, so with no lines the table ends up
			// empty.
			lineTable.clear(false);

			if (!hasValidLine)
				return;

			for (int i = 0; i < lineList.ensembles.size(); i++) {
				EnsembleCollection.EntryClass currEntry = (EnsembleCollection.EntryClass) lineList.ensembles
						.get(i);
				int lineNumber = currEntry.key;
				DataSet subSet = currEntry.dataSet;
				int pointColumn = subSet.getSchema().getColumnIndex("Receiver",
						"PointNumber");
				// Starting at the integer extremes lets the first point of the line set both
				// bounds.
				int minPoint = Integer.MAX_VALUE;
				int maxPoint = Integer.MIN_VALUE;

				for (int j = 0; j < subSet.size(); j++) {
					int pointValue = subSet.getRecord(j).getRow()
							.getInt(pointColumn);

					minPoint = Math.min(minPoint, pointValue);
					maxPoint = Math.max(maxPoint, pointValue);
				}

				int newRow = lineTable.addRow();
				lineTable.setValue(newRow, lineNumberColumn, lineNumber);
				lineTable.setValue(newRow, minPointColumn, minPoint);
				lineTable.setValue(newRow, maxPointColumn, maxPoint);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	protected int pointCount = 0;
	/**
	 * These buffers are reused across refreshes. Only the first pointCount entries belong to the
	 * current line.
	 */
	protected int[] pointNumbers = new int[1000];
	protected int[] pointIndices = new int[1000];

	/**
	 * Rebuilds pointTable to just reflect selected line.
	 */
	public void refreshPoints() {
		try {
			// Cleared before the validity check, so with no lines the point table ends up empty.
			pointTable.clear(false);

			if (!hasValidLine)
				return;

			clampSelectedIndex();

			// Get desired subset DataSet
			EnsembleCollection.EntryClass currEntry = (EnsembleCollection.EntryClass) lineList.ensembles.get(selectedIndex);
			DataSet subSet = currEntry.dataSet;

			// Order rows by point number, then point index
			subSet.sort(0, "Receiver", "PointNumber", "Receiver",
					"PointIndex");

			pointCount = subSet.size();

			if (pointCount > pointNumbers.length) {
				// Grows with 200 spare slots and is never shrunk. For example, 1500 points
				// allocates 1700 slots.
				pointNumbers = new int[pointCount + 200];
				pointIndices = new int[pointCount + 200];
			}

			// Lookup necessary columns
			int pointNumberIdx = subSet.getSchema().getColumnIndex("Receiver",
					"PointNumber");
			int pointIndexIdx = subSet.getSchema().getColumnIndex("Receiver",
					"PointIndex");
			int eastingIdx = subSet.getSchema().getColumnIndex("Receiver", "Easting");
			int northingIdx = subSet.getSchema().getColumnIndex("Receiver", "Northing");
			int fileIdIdx = subSet.getSchema().getColumnIndex("Trace", "FileID");
			int indexInFileIdx = subSet.getSchema().getColumnIndex("Trace",
					"IndexInFile");
			int traceIndexIdx = subSet.getSchema().getColumnIndex("Trace", "TraceIndex");

			for (int i = 0; i < pointCount; i++) {
				int newRow = pointTable.addRow();
				DataRow currRow = subSet.getRecord(i).getRow();

				int pointNumber = currRow.getInt(pointNumberIdx);
				int pointIndex = currRow.getInt(pointIndexIdx);

				pointNumbers[i] = pointNumber;
				pointIndices[i] = pointIndex;

				pointTable.setValue(newRow, pointNumberColumn,
						currRow.getInt(pointNumberIdx));
				pointTable.setValue(newRow, pointIndexColumn,
						currRow.getInt(pointIndexIdx));
				pointTable.setValue(newRow, eastingColumn,
						currRow.getInt(eastingIdx));
				pointTable.setValue(newRow, northingColumn,
						currRow.getInt(northingIdx));
				pointTable.setValue(newRow, fileIdColumn,
						currRow.getInt(fileIdIdx));
				// IndexInFile is the only Long column, so it is read with getLong.
				pointTable.setValue(newRow, indexInFileColumn,
						currRow.getLong(indexInFileIdx));
				pointTable.setValue(newRow, traceTableIndexColumn,
						currRow.getLong(traceIndexIdx));
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
