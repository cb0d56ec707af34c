/*
 * Copies each SEG-Y input file of the project into an output directory while overwriting chosen
 * trace-header fields with values from the shot, receiver or trace tables. Header mappings are
 * resolved on the first trace. After that, processTrace takes traces one at a time: a new file id
 * opens that file, copies its 3600-byte file header and loads a block of up to blockTraces traces
 * into buffer. Each trace's mapped fields are patched in place, scaled by that trace's own
 * elevation and coordinate scalars. A full block is written at the same byte position in the
 * output before the next block is read.
 */
package com.BrasaLin.Data.export;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataType;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Refraction.Database.SegyExportDialog.HeaderMapping;
import com.BrasaLin.survey.RefractionProject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SegyExporter extends TraceProcessor {
	//! Generic parameters shared by all trace processor classes
	public int intParam = -9999;
	public float floatParam = -9999.0f;
	public boolean enabled = false;

	public SegyExporter(String outputDir_, ArrayList<HeaderMapping> headers_) throws Exception {
		try {
			headers = headers_;
			outputDir = outputDir_;
			// The table name picks one source: Shot sets fromShot, Receiver sets fromReceiver,
			// Trace sets fromTrace. Elevation columns are later scaled by elevScale and Easting
			// or Northing by coordScale.
			for (HeaderMapping mapping : headers) {
				mapping.fromShot = mapping.table.equalsIgnoreCase("Shot");
				mapping.fromReceiver = mapping.table.equalsIgnoreCase("Receiver");
				mapping.fromTrace = mapping.table.equalsIgnoreCase("Trace");
				// Int is only a placeholder; resolveMappings computes these flags again and
				// replaces the type with the column's real type.
				mapping.sourceType = DataType.Int;
				mapping.isElevation = mapping.column.equalsIgnoreCase("Elevation");
				mapping.isCoordinate = mapping.column.equalsIgnoreCase("Easting") || mapping.column.equalsIgnoreCase("Northing");
				if (mapping.fromReceiver) {
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	@Override
	public void finish() throws Exception {

	}

	protected boolean initialized = false;
	/** Resolves each header mapping against the shot, receiver and trace tables */
	protected void resolveMappings() {
		try {
			// Set before the loop, so a failure part way through is logged once and not retried on
			// later traces.
			initialized = true;
			for (HeaderMapping mapping : headers) {
				// A mapping is used by process() only if its column exists in the chosen table;
				// otherwise resolved stays false and the header field is left as read.
				mapping.resolved = false;
				mapping.fromShot = mapping.table.equalsIgnoreCase("Shot");
				mapping.fromReceiver = mapping.table.equalsIgnoreCase("Receiver");
				mapping.fromTrace = mapping.table.equalsIgnoreCase("Trace");
				mapping.sourceType = DataType.Int;
				mapping.isElevation = mapping.column.equalsIgnoreCase("Elevation");
				mapping.isCoordinate = mapping.column.equalsIgnoreCase("Easting") || mapping.column.equalsIgnoreCase("Northing");
				// The three table names exclude each other, so at most one branch can match; the
				// index and type kept here drive the per-trace reads in processTrace.
				if (mapping.fromReceiver && receiverTable.hasColumn(mapping.column)) {
					mapping.resolved = true;
					mapping.index = receiverTable.getColumnIndex(mapping.column);
					mapping.sourceType = receiverTable.getColumnType(mapping.index);
				}
				if (mapping.fromShot && shotTable.hasColumn(mapping.column)) {
					mapping.resolved = true;
					mapping.index = shotTable.getColumnIndex(mapping.column);
					mapping.sourceType = shotTable.getColumnType(mapping.index);
				}
				if (mapping.fromTrace && traceData.hasColumn(mapping.column)) {
					mapping.resolved = true;
					mapping.index = traceData.getColumnIndex(mapping.column);
					mapping.sourceType = traceData.getColumnType(mapping.index);
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}


	protected String outputDir;
	protected ArrayList<HeaderMapping> headers;
	/**
	 * File id of the input currently open; it is recorded before lookup, so an unknown id is
	 * looked up only once and its traces are skipped.
	 */
	protected int lastFileId = -9999;

	protected RefractionProject.FileEntry currentEntry = null;
	protected SegyFile segyFile = null;
	protected int bytesPerTrace;
	protected ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
	/**
	 * buffer holds up to blockTraces whole traces, header plus samples; tracesInBlock is how many
	 * the current block really contains, fewer in a file's last block.
	 */
	protected int blockTraces = 2000, tracesInBlock = 0;
	protected int blockPosition, fileTraceIndex;	// Indexes (trace number within block, trace number within file)
	protected ByteBuffer buffer;
	/**
	 * Byte start of the current trace inside buffer, read by readScaleFactors.
	 */
	protected int blockOffset;
	/**
	 * Divisors applied to elevation and coordinate values before they are written, taken from the
	 * current trace header.
	 */
	protected double coordScale = 1.0, elevScale = 1.0;

	/** Reads the scalars of the current trace header */
	protected void readScaleFactors() {
		try {
			coordScale = 1;
			elevScale = 1;
			// Zero-based offsets 68 and 70 hold the SEG-Y elevation and coordinate scalars. A
			// positive scalar multiplies stored values, so the exporter divides by it; a negative
			// one divides them, so its reciprocal is used. For example, -100 gives elevScale 0.01,
			// and an elevation of 123.45 is written as 12345; scalars 0, 1 and -1 leave the scale
			// at 1.
			int elevPos = blockOffset + 68;
			int coordPos = blockOffset + 70;
			short scalar = buffer.getShort(elevPos);
			if (scalar > 1) {
				elevScale = scalar;
			}
			if (scalar < -1) {
				elevScale = -1.0 / scalar;
			}
			scalar = buffer.getShort(coordPos);
			if (scalar > 1) {
				coordScale = scalar;
			}
			if (scalar < -1) {
				coordScale = -1.0 / scalar;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected String outputPath;



	/** Writes the mapped values into the current trace header and flushes full blocks to the output file */
	@Override
	public void processTrace() throws Exception {
		try {
			// Resolution is deferred to the first trace and uses the shot, receiver and trace
			// tables as they are at that moment.
			if (!initialized) {
				resolveMappings();
			}
			if (fileIdValue < 0) {
				return;
			}
			// A new file id reloads buffer from the start of that file and resets both indexes.
			if (lastFileId != fileIdValue) {
				openFile();
			}
			if (segyFile == null) {
				System.out.println("Massive error = (m_segy == null)");
				return;
			}
			// Traces must arrive in file order. On a mismatch segyFile is cleared, and since
			// lastFileId still matches, the rest of this file's traces return at the null check
			// above.
			if (indexValue != fileTraceIndex) { 
				System.out.println("m_traceIndexWithinFile != m_currentIndexWithinFile");
				segyFile = null;
				return;
			}
			blockOffset = bytesPerTrace * blockPosition;
			readScaleFactors();
			for (HeaderMapping mapping : headers) {
				if (mapping.resolved) {
					double remoteValue = 0;
					int remoteInt = 0;
					// Int columns are read as ints; double columns get +0.1 before truncation, so
					// 4.95 becomes 5 but 4.85 becomes 4.
					if (mapping.fromShot) {
						if (mapping.sourceType == DataType.Int) {
							remoteInt = shotTable.getInt(sourceTraceIndex, mapping.index);
							remoteValue = remoteInt;
						} else {
							remoteValue = shotTable.getDouble(sourceTraceIndex, mapping.index);
							remoteInt = (int) (remoteValue + 0.1);
						}
					}
					if (mapping.fromTrace) {
						if (mapping.sourceType == DataType.Int) {
							remoteInt = traceData.getInt(traceIndex, mapping.index);
							remoteValue = remoteInt;
						} else {
							remoteValue = traceData.getDouble(traceIndex, mapping.index);
							remoteInt = (int) (remoteValue + 0.1);
						}
					}
					if (mapping.fromReceiver) {
						if (mapping.sourceType == DataType.Int) {
							remoteInt = receiverTable.getInt(receiverTraceIndex, mapping.index);
							remoteValue = remoteInt;
						} else {
							remoteValue = receiverTable.getDouble(receiverTraceIndex, mapping.index);
							remoteInt = (int) (remoteValue + 0.1);
						}
					}
					// Scaled values are rounded half up again, e.g. 123.45 / 0.01 = 12345.0 gives
					// 12345.
					if (mapping.isElevation) {
						remoteValue = remoteValue / elevScale;
						remoteInt = (int) (remoteValue + 0.5);
					}
					if (mapping.isCoordinate) {
						remoteValue = remoteValue / coordScale;
						remoteInt = (int) (remoteValue + 0.5);
					}
					// mapping.offset is the 1-based header byte: with 4240 bytes per trace,
					// blockPosition 2 and offset 9, the field starts at byte 8488 of buffer.
					// Header types other than Short, Int and Float are not written.
					int bytePosition = blockPosition * bytesPerTrace + mapping.offset - 1;		// Convert to zero-based indexing
					if (mapping.headerType == DataType.Short) {
						buffer.putShort(bytePosition, (short) remoteInt);
					} else if (mapping.headerType == DataType.Int) {
						buffer.putInt(bytePosition, remoteInt);
					} else if (mapping.headerType == DataType.Float) {
						buffer.putFloat(bytePosition, (float) remoteValue);
					}
				}
			}
			// Both indexes advance even when no mapping is resolved, so the trace is still copied
			// unchanged.
			blockPosition++;
			fileTraceIndex++;
			if (blockPosition < tracesInBlock) {
				return;
			}
			// Write buffer at the position of its first trace, after the 3600-byte file header
			RandomAccessFile writer = new RandomAccessFile(outputPath, "rw");
			// After a first full block of 2000 traces fileTraceIndex is 2000, so the block lands
			// at byte 3600; "rw" mode does not truncate, so earlier blocks stay in place.
			writer.seek(3600L + (long) (fileTraceIndex - tracesInBlock) * (long) bytesPerTrace);
			writer.write(buffer.array(), 0, tracesInBlock * bytesPerTrace);
			writer.close();
			blockPosition = 0;
			// Read next block of traces
			if (fileTraceIndex >= segyFile.getTraceCount() ) {
				// End of the input reached; further traces with this file id return early until
				// the id changes.
				segyFile = null;
				return;
			}
			long traceSeek = 3600L + (long) fileTraceIndex * (long) bytesPerTrace;
			RandomAccessFile reader = new RandomAccessFile(currentEntry.path, "r");
			reader.seek(traceSeek);
			tracesInBlock = blockTraces;
			// The last block shrinks to the traces left: with 4500 traces and fileTraceIndex 4000,
			// 4000 + 2000 - 1 >= 4500, so tracesInBlock becomes 500.
			if (fileTraceIndex + tracesInBlock - 1 >= segyFile.getTraceCount()) {
				tracesInBlock = segyFile.getTraceCount() - 1 - fileTraceIndex + 1;
			}
			reader.read(buffer.array(), 0, tracesInBlock * bytesPerTrace);
			reader.close();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}


	/** Open file */
	protected void openFile() {
		try {
			segyFile = null;
			// Recorded before lookup so that a missing entry or a non-SEG-Y file is not looked up
			// again for each of its traces.
			lastFileId = fileIdValue;
			currentEntry = project.findFileEntryById(lastFileId);
			if (currentEntry != null) {
				if (currentEntry.seismicFile instanceof SegyFile) {
					segyFile = (SegyFile) currentEntry.seismicFile;
				}
			}
			if (segyFile == null) {
				return;
			}
			byteOrder = segyFile.getLayout().byteOrder;
			bytesPerTrace = segyFile.getLayout().bytesPerTrace;
			// Sized for one block of traces; the file header is staged at its start and then
			// overwritten by the first block.
			buffer = BufferFactory.allocate(0, blockTraces * bytesPerTrace);
			// The layout's byte order governs every getShort and put call on buffer.
			buffer.order(byteOrder);


			// Open input file
			RandomAccessFile reader = new RandomAccessFile(currentEntry.path, "r");
			reader.read(buffer.array(), 0, 3600);
			// The output keeps the input entry's name inside outputDir.
			outputPath = outputDir + "/" + currentEntry.name;
			// Write headers to outputted file
			RandomAccessFile writer = new RandomAccessFile(outputPath, "rw");
			writer.write(buffer.array(), 0, 3600);
			writer.close();
			blockPosition = 0;
			fileTraceIndex = 0;
			tracesInBlock = blockTraces;
			// The same shrink rule as in processTrace applies to files with fewer than blockTraces
			// traces.
			if (fileTraceIndex + tracesInBlock - 1 >= segyFile.getTraceCount()) {
				tracesInBlock = segyFile.getTraceCount() - 1 - fileTraceIndex + 1;
			}
			// The reader is already at byte 3600 after the header read, so this loads the first
			// block of traces.
			reader.read(buffer.array(), 0, tracesInBlock * bytesPerTrace);
			reader.close();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			// Leaving segyFile null makes processTrace skip this file's traces.
			segyFile = null;
		}
	}

}
