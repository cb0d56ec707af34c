package com.BrasaLin.Data.export;

import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;

import java.io.BufferedWriter;

/**Export traces as text. */
public class TextExporter extends TraceProcessor {
	/**Index of the trace data field containing values to export.*/
	protected int valueIndex;
	
	protected BufferedWriter writer;
	/**True to blank killed traces instead of exporting the value.*/
	protected boolean blankKilled;
	/**True to skip killed traces and traces with negative values.*/
	protected boolean skipBad;
	
	/**Output in ffid, channel text format.*/
	protected boolean writeFfidChannel;
	/**Output in ffid, receiver point number text format.*/
	protected boolean writeFfid;
	/**Write the source and receiver coordiantes.*/
	protected boolean writeCoordinates;
	/**Write the source and receiver line and point numbers as combined LLLLPPPP tokens.*/
	protected boolean writePointNumbers;
	/**Write the source and receiver line and point numbers as ints.*/
	protected boolean writeLinePoint;
	
	/**Creat a new text exporter.
	 * @param progress Handler for tracking progress.
	 * @param traceData Reference to the database with traces to process.
	 * @param writer Character output to write traces to.
	 * @param fieldName Name of the trace data field to export.
	 * @param blankKilled True to write -9999 for traces flagged as killed.
	 * @param skipBad True to skip killed traces and traces with negative values for the specified output field.
	 * @param writeCoordinates True to write the source and receiver coordinates.
	 * @param writeFfidChannel True to write the FFID and channel.
	 * @param writeFfid True to write the FFID and receiver point number.
	 * @param writePointNumbers True to write the source and receiver combined line/point numbers.
	 * @param writeLine True to write the source and receiver line and point numbers.
	 */
	public TextExporter(ProgressListener progress, PickDataSession traceData, BufferedWriter writer, String fieldName,
						boolean blankKilled, boolean skipBad, boolean writeCoordinates, boolean writeFfidChannel, 
						boolean writeFfid, boolean writePointNumbers,boolean writeLine) {
		
		// Errors finding the field are logged rather than thrown.
		try {
			//Save the export options
			this.writeCoordinates = writeCoordinates;
			this.writeFfidChannel = writeFfidChannel;
			this.writeFfid = writeFfid;
			this.writePointNumbers = writePointNumbers;
			this.writeLinePoint = writeLine;
			
			//Save booleans for the notkilled options
			this.blankKilled = blankKilled;
			this.skipBad = skipBad;
			
			//Save the progress handler
			this.handler = progress;
			//Save the text export
			this.writer = writer;
			
			//Find the field index to output values from.
			valueIndex = traceData.getFieldIndex(fieldName);
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
	}

	/**Clean-up after all traces have been processed. */
	@Override
	public void finish() throws Exception {
	}
	
	/**Index of the FFID field in the shot table.*/
	protected int ffidIndex = -9999;
	/**Index of the Channel field in the trace data.*/
	protected int channelIndex = -9999;
	
	/**Outut the value of a single trace.
	 * @throws Exception  If an error occurs.*/
	@Override
	public void processTrace() throws Exception {
		try {
			//Get the value to store for this trace.
			float value = traceData.getFloat(traceIndex,valueIndex);
			
			//Blank or reject killed traces
			if (sourceKilled || recKilled) {
				// With both options set, skipBad wins and killed traces are not written. With
				// blankKilled alone, -9999 is written in place of the value.
				if (blankKilled) {
					value = -9999.0F;
				}
				if (skipBad) {
					return;
				}
			}
			
			//Reject negative values
			if (skipBad) {
				// This also drops traces just blanked to -9999, so blanking only shows in the
				// output when skipBad is off.
				if (value < 0.0F) {
					return;
				}
			}
			
			// Each format option overwrites lineText in this order, so when several are set the
			// last one (line and point) wins. With none set, an empty line is written.
			String lineText = "";
			
			if (writeCoordinates) {
				// Coordinates are cast to int, dropping fractions toward zero. Each integer is
				// right-aligned in 12 characters, and the value uses %f with six decimals in the
				// default locale.
				lineText = String.format("%12d %12d %12d %12d %f",
											(int)sourceEasting,
											(int)sourceNorthing,
											(int)recEasting,
											(int)recNorthing,
											value);
			}
			
			if (writeFfidChannel) {
				//Get the index of the FFID field in the shot table if we don't already have it.
				if (ffidIndex < 0){
					// Column lookups are stored in fields after the first trace that needs them,
					// so each lookup is done once per exporter.
					ffidIndex = shotTable.getColumnIndex("FFID");
				}
				//Get the index of the Channel field in the trace data if we don't already have it.
				if (channelIndex < 0){
					channelIndex = traceData.getFieldIndex("Channel");
				}
				//Get the FFID from the current source
				int ffid = shotTable.getInt(sourceTraceIndex,ffidIndex);
				//Get the Channel number from the current trace
				int channel = traceData.getInt(traceIndex,channelIndex);
				
				lineText = String.format("%12d %12d        %f",
						ffid,
						channel,
						value);
			}
			
			if (writeFfid) {
				
				//Get the index of the FFID field in the shot table if we don't already have it.
				if (ffidIndex < 0){
					ffidIndex = shotTable.getColumnIndex("FFID");
				}
				//Get the FFID from the current source
				int ffid = shotTable.getInt(sourceTraceIndex,ffidIndex);
				
				lineText = String.format("%12d %12d        %f",
										ffid,
										recPointNumber,
										value);
			}
			
			if (writePointNumbers) {
				
				//Get the index of the PointNumber in the shot table if we don't already have it.
				if (pointNumberIndex < 0){
					pointNumberIndex = shotTable.getColumnIndex("PointNumber");
				}
				//Get the index of the PointNumber field in the receiver table if we don't already have it.
				if (recPointIndex < 0){
					recPointIndex = receiverTable.getColumnIndex("PointNumber");
				}
				//Get the PointNumber from the current source
				int pointNumber = shotTable.getInt(sourceTraceIndex,pointNumberIndex);
				// These locals shadow the fields of the same names that processChecked loaded. The
				// values are read again from the tables here.
				int recPointNumber = receiverTable.getInt(receiverTraceIndex,recPointIndex);
				
				// Each station is one LLLLPPPP token, its line number then its point number, as
				// the combined line/point import splits it.
				lineText = String.format("%04d%04d     %04d%04d        %f",
										lineNumber,
										pointNumber,
										recLineNumber,
										recPointNumber,
										value);
			}
			
			if (writeLinePoint) {
				
				//Get the index of the LineNumber field in the shot table if we don't already have it.
				if (lineNumberIndex < 0){
					lineNumberIndex = shotTable.getColumnIndex("LineNumber");
				}
				//Get the index of the PointNumber field in the shot table if we don't already have it.
				if (pointNumberIndex < 0){
					pointNumberIndex = shotTable.getColumnIndex("PointNumber");
				}
				
				//Get the index of the LineNumber field in the receiver table if we don't already have it.
				if (recLineIndex < 0){
					recLineIndex = receiverTable.getColumnIndex("LineNumber");
				}
				//Get the index of the PointNumber field in the receiver table if we don't already have it.
				if (recPointIndex < 0){
					recPointIndex = receiverTable.getColumnIndex("PointNumber");
				}
				//Get the LineNumber from the current source
				int lineNumber = shotTable.getInt(sourceTraceIndex,lineNumberIndex);
				//Get the PointNumber from the current source
				int pointNumber = shotTable.getInt(sourceTraceIndex,pointNumberIndex);
				
				//Get the LineNumber from the current receiver
				int recLineNumber = receiverTable.getInt(receiverTraceIndex,recLineIndex);
				//Get the PointNumber from the current receiver
				int recPointNumber = receiverTable.getInt(receiverTraceIndex,recPointIndex);
				
				lineText = String.format("%12d %12d %12d %12d %f",
						lineNumber,
						pointNumber,
						recLineNumber,
						recPointNumber,
						value);
			}
			
			
			// Each kept trace writes one line. The writer is never flushed or closed in this
			// class, so the caller owns it.
			writer.write(lineText);
			writer.newLine();
		
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
		
	}
}
