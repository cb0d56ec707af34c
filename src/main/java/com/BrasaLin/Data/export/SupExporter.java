/*
 * Writes the picks of each input file as a text file beside it, at the file path plus .sup. On the
 * first trace, processTrace finds the shot table's LineNumber and PointNumber columns. It opens a
 * new output whenever the file id changes, then writes per trace a D record when the shot's line
 * or point differs from the previous trace, and a V record with the pick time. finish closes the
 * last writer.
 */
package com.BrasaLin.Data.export;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class SupExporter extends TraceProcessor {
	//! Generic parameters shared by all trace processor classes
	public int intParam = -9999;
	public float floatParam = -9999.0f;
	public boolean enabled = false;
	protected int lastFileId = -9999;
	protected boolean initialized = false;

	public SupExporter() throws Exception {

	}

	/**
	 * Resolved once on the first trace and reused for every file.
	 */
	protected int lineNumberColumn, pointNumberColumn;	// Trace table column numbers

	/**
	 * Line and point of the last D record; openFile resets them to -999, so the first trace of
	 * each file always writes one.
	 */
	protected int lastLine = -999;
	protected int lastPoint = -999;

	protected BufferedWriter writer;	/*!< A java buffered file writer. */
	protected String lineFormat = "D  %8d%8d";	/*!< A java-formatted line specification for line and point records. */
	protected String timeFormat = "V  %12d";	/*!< A java-formatted line specification for event vectors. */
	protected String emptyTime = "V               ";	/*!< Vector line written for traces without a pick time. */
	protected String fileName;

	@Override
	public void finish() throws Exception {
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}




	/** Writes the line/point record and the pick time of the current trace */
	@Override
	public void processTrace() throws Exception {
		try {
			if (!initialized) {
				initialized = true;
				lineNumberColumn = shotTable.getColumnIndex("LineNumber");
				pointNumberColumn = shotTable.getColumnIndex("PointNumber");
			}
			if (fileIdValue < 0) {
				return;
			}
			if (lastFileId != fileIdValue) {
				// Closing flushes the previous file's buffered lines before writer is replaced.
				if (writer != null) {
					writer.close();
				}
				openFile();
			}
			if (writer == null) {
				return;
			}
			int line = shotTable.getInt(sourceTraceIndex, lineNumberColumn);
			int point = shotTable.getInt(sourceTraceIndex, pointNumberColumn);
			// A D record is written only when line or point changes, so consecutive traces of one
			// shot share it.
			if (line != lastLine || point != lastPoint) {
				lastLine = line;
				lastPoint = point;
				writer.write(String.format(lineFormat, lastLine, lastPoint));
				writer.newLine();
			}
			// userValue is rounded half up, e.g. 12.6 becomes 13; zero or negative values mean no
			// pick and write a V line with blank time columns.
			if (userValue > 0) {
				writer.write(String.format(timeFormat, (int) (0.5f + userValue)));
				writer.newLine();
			} else {
				writer.write(emptyTime);
				writer.newLine();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	protected RefractionProject.FileEntry currentEntry = null;

	/** Open file */
	protected void openFile() {
		try {
			lastLine = -999;
			lastPoint = -999;
			writer = null;
			// Set before lookup so an unknown id is tried once; writer stays null and processTrace
			// skips that file's traces.
			lastFileId = fileIdValue;
			currentEntry = project.findFileEntryById(lastFileId);
			if (currentEntry == null) {
				return;
			}
			String date = new Date().toString();
			String fileName = currentEntry.path + ".sup";
			// FileWriter replaces any existing file at this path.
			writer = new BufferedWriter(new FileWriter(fileName));
			writer.write("****************************************");
			writer.newLine();
			writer.write("*             Acme export");
			writer.newLine();
			writer.write("*      " + date);
			writer.newLine();
			writer.write("*");
			writer.newLine();
			writer.write("* AREA  ?????           LINE  ????????? ");
			writer.newLine();
			writer.write("* NAME  Picks_01        TYPE  AFS1B ");
			writer.newLine();
			writer.write("*");
			writer.newLine();
			writer.write("*");
			writer.newLine();
			writer.write("* DIMENSIONS            COLUMNS ");
			writer.newLine();
			writer.write("* SLIN                   3 - 10");
			writer.newLine();
			writer.write("* SBIN                  12 - 19");
			writer.newLine();
			writer.write("*");
			writer.newLine();
			writer.write("* VECTORS               COLUMNS");
			writer.newLine();
			writer.write("* Time (ms.)             3 - 14");
			writer.newLine();
			writer.write("*");
			writer.newLine();
			writer.write("****************************************");
			writer.newLine();

		} catch (Exception ex) {
			ErrorLogger.log(ex);
			// Clearing writer makes later traces of this file return early rather than write to a
			// failed stream.
			writer = null;
		}

	}
}
