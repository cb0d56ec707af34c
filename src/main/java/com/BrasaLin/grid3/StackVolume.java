/*
 * Reads and rewrites the per-inline stack files of one directory: load reads two Grid3D files and
 * params.xml, and the file methods return early until that succeeds. Each inline has a .hdr file
 * of four-byte float slots, headerCount per crossline trace, and a .data file of samplesPerTrace
 * floats per trace. Slot 0 is read as Count, slot 1 as Amplitude, and slots from 2 on as picked
 * columns, with column c at slot 2 + c. loadGather turns one inline into a DataSet and
 * writeHeaders writes its edited columns back. invalidateTrace and clearInline mark a column with
 * -9999, and buildGrid maps one column over all inlines into a new Grid3D, leaving out those
 * marked values.
 */
package com.BrasaLin.grid3;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class StackVolume {
	/**
	 * Set true only at the end of load, after every file and parameter has been read; every file
	 * method checks it first.
	 */
	protected boolean loaded = false;
	protected String directory;
	protected Grid3D countGrid;
	protected Grid3D weightGrid;
	protected String inlineStacksDir;
	protected ParamFile params = new ParamFile();
	protected int crosslineCount;
	protected int samplesPerTrace;
	/**
	 * Number of four-byte slots per trace in a header file, used as the stride between traces
	 * rather than as the number of slots read.
	 */
	protected int headerCount;
	protected float digi;
	protected float minTime;

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Clears loaded first, so a load that throws part way leaves loaded false and the file methods
	 * stop, even though some fields may already hold the new directory's values; the exception is
	 * only logged.
	 */
	public void load(String directory) {
		try {
			loaded = false;
			this.directory = directory;
			inlineStacksDir = directory + "/InlineStacks";
			String countPath = directory + "/count.grid3d";
			countGrid = new Grid3D(countPath);
			String weightPath = directory + "/weight.grid3d";
			weightGrid = new Grid3D(weightPath);
			String paramsPath = directory + "/params.xml";
			params.load(paramsPath);
			minTime = (float) params.getDouble("MinTime");
			digi = (float) params.getDouble("Digi");
			crosslineCount = params.getInt("CrosslineCount");
			samplesPerTrace = params.getInt("SamplesPerTrace");
			headerCount = params.getInt("HeaderCount");
			loaded = true;
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	/**
	 * Adds one sample to dest for each crossline whose slot for column is above 1.0, at that
	 * trace's x and y from weightGrid with weight 1, and returns how many were added; returns 0
	 * when not loaded, when the header file is absent or when an error is logged.
	 */
	public int appendSamples(int column, Grid3D dest, int inline) {
		try {
			if (!loaded) {
				return 0;
			}
			String headerPath = inlineStacksDir + "/" + Integer.toString(inline) + ".hdr";
			if (!FileUtils.exists(headerPath)) {
				return 0;
			}
			// The whole header file is read at once: crosslineCount traces of headerCount
			// four-byte floats.
			int headerByteCount = 4 * crosslineCount * headerCount;
			ByteBuffer headerBuffer = BufferFactory.allocate(1, headerByteCount);
			RandomAccessFile inFile = new RandomAccessFile(headerPath, "rw");
			inFile.read(headerBuffer.array(), 0, headerByteCount);
			inFile.close();
			int iCount = 0;
			for (int ix = 0; ix < crosslineCount; ix++) {
				int headerBase = 4 * ix * headerCount;
				// For headerCount 8, ix 3 and column 1 the offset is 4*3*8 + 4*(2+1) = 108 bytes.
				int stackPos = headerBase + 4 * (2 + column);
				double x = weightGrid.getX(inline, ix + crosslineOffset());
				double y = weightGrid.getY(inline, ix + crosslineOffset());
				float amp = headerBuffer.getFloat(stackPos);
				// This test drops the -9999 written by invalidateTrace, along with any value of
				// 1.0 or less.
				if (amp > 1.0f) {
					dest.addSample(x, y, amp, 1.0f);
					iCount++;
				}
			}
			return iCount;
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			return 0;
		}
	}

	/**
	 * Fills a fresh project grid with column samples from firstInline to lastInline inclusive,
	 * then computes it and frees its cell arrays; returns null when no inline gave a sample or on
	 * error.
	 */
	public Grid3D buildGrid(int column) {
		try {
			Grid3D ret = RefractionProject.getInstance().newGrid3D();
			ret.initializeDefault();
			int nSamples = 0;
			for (int il = this.firstInline(); il <= this.lastInline(); il++) {
				nSamples += this.appendSamples(column, ret, il);
			}
			if (nSamples < 1) {
				return null;
			}
			ret.computeGrid(4);
			ret.releaseCellArrays();
			return ret;
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			return null;
		}
	}

	/**
	 * Crossline number of trace index 0: trace ix of an inline is crossline ix plus this value in
	 * weightGrid.
	 */
	public int crosslineOffset() {
		return weightGrid.getCrosslineMin();
	}

	/**
	 * Writes the four picked columns of each DataSet row back into the inline's header file,
	 * taking trace traceNr as crossline index traceNr, the order in which loadGather builds them.
	 */
	public void writeHeaders(DataSet dataSet, int inline) {
		try {
			if (!loaded) {
				return;
			}
			String headerPath = inlineStacksDir + "/" + Integer.toString(inline) + ".hdr";
			if (!FileUtils.exists(headerPath)) {
				return;
			}
			int headerByteCount = 4 * crosslineCount * headerCount;
			ByteBuffer headerBuffer = BufferFactory.allocate(1, headerByteCount);
			RandomAccessFile inFile = new RandomAccessFile(headerPath, "rw");
			// Reading the existing file first keeps Count, Amplitude and any slots past the sixth
			// as they were when the whole buffer is written back.
			inFile.read(headerBuffer.array(), 0, headerByteCount);
			inFile.close();
			final int extra = 4;
			// This local headerCount (6: Count, Amplitude and four columns) is the number of slots
			// handled, while this.headerCount below stays the per-trace stride.
			final int headerCount = 2 + extra;
			int[] columnIndex = new int[headerCount];
			// Fields are requested in the same order as in loadGather, so columnIndex[k] lines up
			// with header slot k.
			columnIndex[0] = dataSet.getSchema().addField("Trace", "Count", DataType.Double);
			columnIndex[1] = dataSet.getSchema().addField("Trace", "Amplitude", DataType.Double);
			for (int i = 0; i < extra; i++) {
				String columnName = ColumnNames.getName(i + 1);
				columnIndex[i + 2] = dataSet.getSchema().addField("Trace", columnName, DataType.Double);
			}
			// only the extra columns are written back; count and amplitude stay as on disk
			for (int traceNr = 0; traceNr < crosslineCount; traceNr++) {
				Trace trace = dataSet.getTrace(traceNr);
				DataRow row = trace.getRow();
				int headerBase = traceNr * 4 * this.headerCount;
				for (int k = 2; k < headerCount; k++) {
					int headerPos = k * 4 + headerBase;
					headerBuffer.putFloat(headerPos, row.getFloat(columnIndex[k]));
				}
			}
			// The full buffer overwrites the start of the file in place.
			RandomAccessFile outFile = new RandomAccessFile(headerPath, "rw");
			outFile.write(headerBuffer.array(), 0, headerByteCount);
			outFile.close();
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	/**
	 * Mean of the absolute values, e.g. {1, -3} gives 2; an empty array gives the float 0/0, which
	 * is NaN rather than an exception, and a null array is logged and yields 0.
	 */
	public float meanAbs(float[] svals) {
		try {
			float total = 0.0f;
			for (int i = 0; i < svals.length; i++) {
				total += Math.abs(svals[i]);
			}
			total /= (float) svals.length;
			return total;
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			return 0;
		}
	}

	/**
	 * Runs invalidateTrace for the given column on every inline in weightGrid's range, firstInline
	 * to lastInline inclusive.
	 */
	public void clearInline(int column) {
		try {
			for (int il = this.firstInline(); il <= this.lastInline(); il++) {
				invalidateTrace(column, il);
			}
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	/**
	 * Marks the column's slot with -9999 on every crossline of one inline by reading, changing and
	 * rewriting the whole header file; does nothing when not loaded or when the file is absent.
	 */
	public void invalidateTrace(int column, int inline) {
		try {
			if (!loaded) {
				return;
			}
			String headerPath = inlineStacksDir + "/" + Integer.toString(inline) + ".hdr";
			if (!FileUtils.exists(headerPath)) {
				return;
			}
			int headerByteCount = 4 * crosslineCount * headerCount;
			ByteBuffer headerBuffer = BufferFactory.allocate(1, headerByteCount);
			RandomAccessFile inFile = new RandomAccessFile(headerPath, "rw");
			inFile.read(headerBuffer.array(), 0, headerByteCount);
			inFile.close();
			/*
			 * --- modify byte contents !!!
			 */
			for (int ix = 0; ix < crosslineCount; ix++) {
				int headerBase = 4 * ix * headerCount;
				int headerPos = headerBase + 4 * (2 + column);
				headerBuffer.putFloat(headerPos, -9999.0F);
			}
			/*
			 * --- write back to disk !!!
			 */
			RandomAccessFile outFile = new RandomAccessFile(headerPath, "rw");
			outFile.write(headerBuffer.array(), 0, headerByteCount);
			outFile.close();
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
		}
	}

	/**
	 * Builds one trace per crossline holding inline, crossline, CDP x and y from weightGrid, the
	 * first six header slots as doubles, and the samples with minTime and digi. Returns an empty
	 * DataSet when not loaded or when either file is absent, and null on error.
	 */
	public DataSet loadGather(int inline) {
		try {
			DataSet dataSet = new DataSet();
			if (!loaded) {
				return dataSet;
			}
			String dataPath = inlineStacksDir + "/" + Integer.toString(inline) + ".data";
			String headerPath = inlineStacksDir + "/" + Integer.toString(inline) + ".hdr";
			if (!FileUtils.exists(dataPath)) {
				return dataSet;
			}
			if (!FileUtils.exists(headerPath)) {
				return dataSet;
			}
			// Trace ix's samples start at byte 4*ix*samplesPerTrace, so with 500 samples trace 2
			// starts at byte 4000.
			int dataByteCount = 4 * crosslineCount * samplesPerTrace;
			int headerByteCount = 4 * crosslineCount * this.headerCount;
			ByteBuffer dataBuffer = BufferFactory.allocate(0, dataByteCount);
			ByteBuffer headerBuffer = BufferFactory.allocate(1, headerByteCount);
			RandomAccessFile inputFile = new RandomAccessFile(dataPath, "rw");
			inputFile.read(dataBuffer.array(), 0, dataByteCount);
			inputFile.close();
			RandomAccessFile headerFile = new RandomAccessFile(headerPath, "rw");
			headerFile.read(headerBuffer.array(), 0, headerByteCount);
			headerFile.close();
			float[] svals = new float[samplesPerTrace];
			int iInline = dataSet.getSchema().addField("Trace", "Inline", DataType.Int);
			int iCrossline = dataSet.getSchema().addField("Trace", "Crossline", DataType.Int);
			int iCdpX = dataSet.getSchema().addField("Trace", "CdpX", DataType.Double);
			int iCdpY = dataSet.getSchema().addField("Trace", "CdpY", DataType.Double);
			final int extra = 4;
			final int headerCount = 2 + extra;
			int[] columnIndex = new int[headerCount];
			columnIndex[0] = dataSet.getSchema().addField("Trace", "Count", DataType.Double);
			columnIndex[1] = dataSet.getSchema().addField("Trace", "Amplitude", DataType.Double);
			for (int i = 0; i < extra; i++) {
				String columnName = ColumnNames.getName(i + 1);
				columnIndex[i + 2] = dataSet.getSchema().addField("Trace", columnName, DataType.Double);
			}
			float minAverage = Float.MAX_VALUE;
			float maxAverage = Float.MIN_VALUE;
			for (int ix = 0; ix < crosslineCount; ix++) {
				Trace trace = dataSet.newTrace();
				DataRow row = trace.getRow();
				row.setValue(iInline, inline);
				row.setValue(iCrossline, ix + crosslineOffset());
				double cdpX = weightGrid.getX(inline, ix + crosslineOffset());
				double cdpY = weightGrid.getY(inline, ix + crosslineOffset());
				row.setDouble(iCdpX, cdpX);
				row.setDouble(iCdpY, cdpY);
				int dataBase = ix * 4 * samplesPerTrace;
				for (int is = 0; is < samplesPerTrace; is++) {
					int dataPos = dataBase + is * 4;
					svals[is] = dataBuffer.getFloat(dataPos);
				}
				int headerBase = ix * 4 * this.headerCount;
				for (int k = 0; k < headerCount; k++) {
					int headerPos = k * 4 + headerBase;
					float fval = headerBuffer.getFloat(headerPos);
					row.setDouble(columnIndex[k], (double) fval);
				}
				float average = meanAbs(svals);
				minAverage = Math.min(minAverage, average);
				maxAverage = Math.max(maxAverage, average);
				trace.getTraceData().setSamples(svals, samplesPerTrace);
				trace.getTraceData().setMinTime(minTime);
				trace.getTraceData().setDigitization(digi);
			}
			// One marker for each picked column, keyed by the names given to header slots 2 to 5.
			dataSet.getMarkers().addMarker(ColumnNames.getName(1), Color.black, 5, MarkerShape.FilledSquare);
			dataSet.getMarkers().addMarker(ColumnNames.getName(2), Color.magenta, 5, MarkerShape.FilledSquare);
			dataSet.getMarkers().addMarker(ColumnNames.getName(3), Color.cyan, 5, MarkerShape.FilledSquare);
			dataSet.getMarkers().addMarker(ColumnNames.getName(4), Color.black, 5, MarkerShape.FilledSquare);
			return dataSet;
		} catch (Exception ee) {
			ErrorLogger.logException(ee);
			return null;
		}
	}

	/**
	 * The inline range comes from weightGrid, so it holds only after a successful load.
	 */
	public int firstInline() {
		return weightGrid.getMinInline();
	}

	public int lastInline() {
		return weightGrid.getMaxInline();
	}

	public Grid3D getWeightGrid() {
		return weightGrid;
	}
}
