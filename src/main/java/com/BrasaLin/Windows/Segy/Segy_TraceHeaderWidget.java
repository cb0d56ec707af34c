/*
 * Shows the raw 240-byte trace headers and the sample values of ten consecutive traces from a
 * shared SEG-Y file, chosen by a 1-based trace number field and a 0-based slider that are kept in
 * step. Header bytes are read straight from the file with RandomAccessFile into ten reusable
 * buffers and decoded at every byte offset in the format picked in the combo box, while sample
 * values come from SegyFile.readTraces. The widget listens to the SegyFile notifier: onChange
 * enables the controls, bounds the slider and reloads both tables. The updating flag starts true,
 * so slider, field and combo events are ignored until the first onChange with an open file clears
 * it; it also stops programmatic control updates from triggering a second reload.
 */
package com.BrasaLin.Windows.Segy;

import com.PecosCore.Data.DataType;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Segy_TraceHeaderWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, ActionListener, ItemListener, ChangeListener{
	protected SegyFile segyFile;

	/**
	 * Table of sample values: column 0 shows the 0-based sample row and column k shows trace k-1
	 * of the data set.
	 */
	public class TraceDataTableModel extends javax.swing.table.AbstractTableModel{
		protected com.PecosCore.ensemble.DataSet traces;
		protected int columnOffset;
		public TraceDataTableModel(int columnOffsetIn, com.PecosCore.ensemble.DataSet tracesIn){
			traces = tracesIn;
			columnOffset = columnOffsetIn;
		}

		/**
		 * Adding columnOffset to the column turns it into a 1-based trace number: with offset 4
		 * (first trace index), column 1 is labelled "5".
		 */
		public String getColumnName(int column){
			try{
				if(column < 1) return " ";
				return Integer.toString(column + columnOffset);
			}catch(Exception E){ErrorLogger.log(E);}
			return "Error";
		}

		public int getRowCount(){
			try{
				if(traces == null) return 0;
				if(traces.getTraceCount() < 1) return 0;
				// The row count comes from the first trace only, so all traces in the set are
				// taken to have that trace's sample count.
				return traces.getTrace(0).getData().size();
			}catch(Exception E){E.printStackTrace();}
			return 0;
		}

		public int getColumnCount(){
			try{
				if(traces == null) return 0;
				if(traces.getTraceCount() < 1) return 0;
				return 1 + traces.getTraceCount();
			}catch(Exception E){E.printStackTrace();}
			return 0;
		}

		public Object getValueAt(int row, int column){
			try{
				if(traces == null) return "Error";
				if(traces.getTraceCount() < 1) return "Error";
				if(column >= 1) return traces.getTrace(column - 1).getData().get(row);
				return Integer.toString(row);
			}catch(Exception E){ErrorLogger.log(E);}
			return "Error";
		}
	}

	/**
	 * Table of header values for up to ten traces; each trace header sits in its own 240-byte
	 * buffer and every table row starts at the next byte offset, so neighbouring rows overlap
	 * rather than stepping field by field.
	 */
	public class TraceHeaderTableModel extends javax.swing.table.AbstractTableModel{
		protected java.util.ArrayList<String> columnLabels = new java.util.ArrayList<String>();
		protected java.util.ArrayList<java.nio.ByteBuffer> buffers = new java.util.ArrayList<java.nio.ByteBuffer>();
		protected DataType dataType = DataType.Int;
		protected int traceCount = 0;
		protected byte[] traceBuffer = new byte[240];
		protected byte[] firstTraceBytes = new byte[240];
		/**
		 * Precomputed 1-based labels for each starting byte: row 0 reads "1 - 2" for 2-byte values
		 * and "1 - 4" for 4-byte values.
		 */
		protected java.util.ArrayList<String> shortByteRanges = new java.util.ArrayList<String>();
		protected java.util.ArrayList<String> intByteRanges = new java.util.ArrayList<String>();

		public TraceHeaderTableModel(){
			try{
				// Ten buffers match the ten traces that loadTraces reads per call; they are reused
				// rather than reallocated on each load.
				for(int c = 0; c < 10; c++){
					columnLabels.add("Not set");
					buffers.add(java.nio.ByteBuffer.allocate(240));
				}
				for(int c = 1; c <= 240; c++){
					shortByteRanges.add(String.format("%d - %d", c, c + 1));
					intByteRanges.add(String.format("%d - %d", c, c + 3));
				}
			}catch(Exception E){ErrorLogger.log(E);}
			return;
		}

		public void reset(){
			try{
				traceCount = 0;
				fireTableStructureChanged();
			}catch(Exception E){ErrorLogger.log(E);}
			return;
		}

		public void setDataType(DataType typeIn){
			try{
				dataType = typeIn;
				fireTableStructureChanged();
			}catch(Exception E){ErrorLogger.log(E);}
		}

		/**
		 * Reads the first 240 bytes of traces firstTraceIn to firstTraceIn+9 into the buffers,
		 * packing successfully read traces into consecutive columns; traceCount ends as the number
		 * actually read.
		 */
		public void loadTraces(String filePathIn, int firstTraceIn, java.nio.ByteOrder byteOrderIn, int traceSizeIn){
			try{
				long tempPosition;
				traceCount = 0;
				java.io.RandomAccessFile tempFile = new java.io.RandomAccessFile(filePathIn, "r");
				// A file shorter than the 3600-byte file header holds no traces, so the table
				// keeps traceCount 0 without firing a change.
				if(tempFile.length() < 3600){tempFile.close(); return;}
				long byteLength = tempFile.length();
				int tempIndex;
				java.nio.ByteBuffer tempBuffer;
				for(int c = firstTraceIn; c < firstTraceIn + 10; c++){
					// Traces start after the 3600-byte file header
					tempPosition = 3600 + (long)c * traceSizeIn;
					// A negative trace index (for example from a field holding "0") gives a
					// position inside the file header, and such traces are skipped.
					if(tempPosition < 3600) continue;
					if(tempPosition >= byteLength) continue;
					tempFile.seek(tempPosition);
					// Traces that start past the end, or whose header is cut short by the end of
					// the file, are skipped, so fewer than ten columns can appear.
					if(tempFile.read(traceBuffer, 0, 240) != 240) continue;
					tempIndex = traceCount;
					tempBuffer = buffers.get(tempIndex);
					tempBuffer.rewind();
					tempBuffer.put(traceBuffer);
					// The byte order is set after the put; it governs only the absolute
					// getShort/getInt/getFloat reads in getValueAt, not the copy.
					tempBuffer.order(byteOrderIn);						
					// Column labels are 1-based trace numbers, c + 1.
					columnLabels.set(tempIndex, Integer.toString(c + 1));
					// firstTraceBytes is updated only when at least one trace is read; otherwise
					// it keeps the previous load's header.
					if(tempIndex == 0) System.arraycopy(traceBuffer, 0, firstTraceBytes, 0, 240);
					traceCount = traceCount + 1;
				}
				tempFile.close();
				fireTableStructureChanged();
			}catch(Exception E){ErrorLogger.log(E);}
			return;
		}

		public byte[] getFirstTrace(){
			return firstTraceBytes;
		}

		public String getColumnName(int column){
			try{
				if(column == 0) return "Bytes";
				return columnLabels.get(column - 1);
			}catch(Exception E){ErrorLogger.log(E);}
			return "Error";
		}
		
		public int getRowCount(){
			// Row counts keep every read inside the 240 bytes: 2-byte values may start at offsets
			// 0 to 238 (239 rows), 4-byte values at 0 to 236 (237 rows).
			if(dataType == DataType.Short) return 239;
			return 237;
		}
		
		public int getColumnCount(){
			return 1 + traceCount;
		}
		
		public Object getValueAt(int row, int column){
			try{
				if(column == 0){
					if(dataType == DataType.Short) return shortByteRanges.get(row);
					return intByteRanges.get(row);
				}else{
					int index = column - 1;
					if(index < 0 || index >= traceCount) return "Index error";
					java.nio.ByteBuffer buffer = buffers.get(index);
					// Each absolute get uses the row as a byte offset, so row 12 decodes bytes 13
					// onward in 1-based numbering.
					if(dataType == DataType.Short) return Integer.toString(buffer.getShort(row));
					if(dataType == DataType.Int) return Integer.toString(buffer.getInt(row));
					if(dataType == DataType.Float) return Float.toString(buffer.getFloat(row));
					if(dataType == DataType.Long) return Long.toString(buffer.getLong(row));
					// IBM floats are decoded from the backing array directly, so the buffer's byte
					// order is not applied to them.
					if(dataType == DataType.FloatIBM) return Float.toString(com.PecosCore.Numerics.IbmFloat.toFloat(buffer.array(), row));
					return "Bad type";
				}
			}catch(Exception E){ErrorLogger.log(E);}
			return "Error";
		}
	}

	/**
	 * Starts true so user events are ignored until onChange sees an open file; set around
	 * programmatic changes so the slider and field listeners do not re-enter refreshTables.
	 */
	protected boolean updating = true;
	protected ScrollTable headerTable = new ScrollTable();
	protected ScrollTable valueTable = new ScrollTable();
	protected JTextField traceNumberField = new JTextField("1");
	protected JSlider traceSlider = new JSlider();
	protected JComboBox<String> formatCombo = new JComboBox<String>();
	protected TraceHeaderTableModel traceHeaders = new TraceHeaderTableModel();
	protected ActionBroadcaster notifier = new ActionBroadcaster();
	public ActionBroadcaster getNotifier(){return notifier;}

	public Segy_TraceHeaderWidget(SegyFile inSegyFile){
		super(LinearLayoutWidget.Orientation.Vertical, 3, null);
		try{
			segyFile = inSegyFile;
			segyFile.getNotifier().addListener(this);
			LinearLayoutWidget tempHorizontal = this.addLayout(LinearLayoutWidget.Orientation.Horizontal, 3, null, 0);
			tempHorizontal.addComponent(formatCombo, 0);
			formatCombo.addItem("4-byte int");
			formatCombo.addItem("2-byte int");
			formatCombo.addItem("4-byte ieee float");
			formatCombo.addItem("4-byte ibm float");
			// The initial selection matches the Int type set on the model just below; the item
			// listener is attached only after it, so this selection raises no event here.
			formatCombo.setSelectedIndex(0);
			formatCombo.addItemListener(this);
			traceHeaders.setDataType(DataType.Int);
			traceNumberField.setMinimumSize(new java.awt.Dimension(100, 13));
			traceNumberField.addActionListener(this);
			tempHorizontal.addComponent(traceNumberField, 2);
			tempHorizontal.addComponent(traceSlider, 10);
			traceSlider.addChangeListener(this);
			
			JTabbedPane tempTabs = new JTabbedPane();

			String tempHtml = helpHtml();
			// The help tab is added only for real content; the empty string that helpHtml returns
			// on failure leaves it out.
			if(tempHtml.length() > 10){
				JEditorPane htmlPane = new JEditorPane();
				htmlPane.setContentType("text/html");
				htmlPane.setEditable(false);
				htmlPane.setText(tempHtml);
				tempTabs.addTab("Help", new JScrollPane(htmlPane));
			}
			
			tempTabs.addTab("Trace header data", headerTable);
			tempTabs.addTab("Trace data values", valueTable);
			
			this.addComponent(tempTabs, 10);
		}catch(Exception E){ErrorLogger.log(E);}
	}

	/**
	 * Builds one three-cell HTML table row; the arguments are inserted as-is with no escaping.
	 */
	protected String rowHtml(String tableIn, String columnIn, String commentsIn){
		try{
			return "<tr><td>" + tableIn + "</td><td>" + columnIn + "</td><td>" + commentsIn + "</td></tr>";
		}catch(Exception E){ErrorLogger.log(E);}
		return "";
	}

	/**
	 * Builds the static help page listing which receiver, shot and trace columns the prestack
	 * dictionary needs.
	 */
	protected String helpHtml(){
		try{
			String html = "<html>";
			html = html + "<head><style>";
			html = html + "table { border-collapse: collapse; width: 80%; margin: 20px auto; }";
			html = html + "th, td { border: 1px solid black; padding: 4px; text-align: left; }";
			html = html + "th { background-color: #f2f2f2; }";
			html = html + "body { font-family: Arial; }";
			html = html + "</style></head>";
			html = html + "<h2>Trace headers for prestack data</h2>";
			html = html + "<p>For more information please visit https://library.seg.org/seg-technical-standards</p>";
			html = html + "<p>Mesaview follows the SEG SPS standard for identifying shots and receivers. ";
			html = html + "Each Shot and receiver is uniquely identified by three numbers, ";
			html = html + "(LineNumber, PointNumber, PointIndex). Of the three only PointNumber is required, ";
			html = html + "but LineNumber is highly recommended for 3D.";
			html = html + "</p>";
			html = html + "<body>";
			html = html + "<table>";
			html = html + "<tr><th>Table</th><th>Column</th><th>Comments</th></tr>";
			html = html + rowHtml("Trace", "TraceCode", "Required. Used to mark live traces");
			html = html + rowHtml("Receiver", "Easting", "Required");
			html = html + rowHtml("Receiver", "Northing", "Required");
			html = html + rowHtml("Receiver", "Elevation", "Required");
			html = html + rowHtml("Receiver", "PointNumber", "Required");
			html = html + rowHtml("Receiver", "LineNumber", "Optional. Recommended for 3D");
			html = html + rowHtml("Receiver", "PointIndex", "Optional. Rarely used. Replant code");
			html = html + rowHtml("Receiver", "PointDepth", "Optional. Recommended OBC and marine");
			html = html + rowHtml("Receiver", "WaterDepth", "Optional. Recommended for OBC and marine");
			html = html + rowHtml("Shot", "Easting", "Required");
			html = html + rowHtml("Shot", "Northing", "Required");
			html = html + rowHtml("Shot", "Elevation", "Required");
			html = html + rowHtml("Shot", "PointNumber", "Required");
			html = html + rowHtml("Shot", "LineNumber", "Optional. Recommended for 3D");
			html = html + rowHtml("Shot", "PointIndex", "Optional. Usually just use FFID");
			html = html + rowHtml("Shot", "PointDepth", "Optional. Recommended for dynamite, OBC and marine");
			html = html + rowHtml("Shot", "WaterDepth", "Optional. Recommended for OBC and marine");
			html = html + rowHtml("Shot", "UpholeTime", "Optional. Recommended for dynamite");
			html = html + "</table>";
			html = html + "</body>";
			html = html + "</html>";
			return html;
		}catch(Exception E){ErrorLogger.log(E);}
		return "";
	}

	/**
	 * Returns the header bytes of the first trace of the most recent successful load.
	 */
	public byte[] getFirstTraceBytes(){
		return traceHeaders.getFirstTrace();
	}

	/**
	 * Converts the 1-based field text to a 0-based index; text that does not parse is logged and
	 * gives 0.
	 */
	public int getTraceIndex(){
		try{
			return Integer.parseInt(traceNumberField.getText()) - 1;
		}catch(Exception E){ErrorLogger.log(E);}
		return 0;
	}

	protected com.PecosCore.ensemble.DataSet traceSet = new com.PecosCore.ensemble.DataSet();

	/**
	 * Reloads header and value tables from the trace number in the field, then notifies this
	 * widget's listeners.
	 */
	protected void refreshTables(){
		try{
			// Clearing the model first means a closed file or failed load leaves an empty header
			// table rather than stale rows.
			headerTable.getTable().setModel(new javax.swing.table.DefaultTableModel());
			if(!segyFile.isOpen()) return;
			int traceIndex = Integer.parseInt(traceNumberField.getText()) - 1;
			int traceSize = segyFile.getTraceSizeBytes();
			// traceIndex is 0-based here: field "1" loads traces 0 to 9.
			traceHeaders.loadTraces(segyFile.getFilePath(), traceIndex, segyFile.getSettings().byteOrder, traceSize);
			headerTable.getTable().setModel(traceHeaders);
			try{
				traceSet.clear(false);
				// Reads ten traces; any failure is swallowed so the header table still shows and
				// listeners are still notified.
				segyFile.readTraces(traceSet, traceIndex, 10, true, true);
				valueTable.getTable().setModel(new Segy_TraceHeaderWidget.TraceDataTableModel(traceIndex, traceSet));
			}catch(Exception E){}
			notifier.notifyListeners(this, null);
		}catch(Exception E){ErrorLogger.log(E);}
		return;
	}
	
	public void stateChanged(ChangeEvent arg0) {
		try{
			if(updating) return;
			updating = true;
			// The slider value is 0-based, so the field shows value + 1.
			traceNumberField.setText(Integer.toString(1 + traceSlider.getValue()));
			refreshTables();
			updating = false;
		}catch(Exception E){ErrorLogger.log(E);}
		return;
	}

	public void itemStateChanged(ItemEvent e){
		try{
			if(updating) return;
			if(formatCombo.getSelectedIndex() == 0) traceHeaders.setDataType(DataType.Int);
			if(formatCombo.getSelectedIndex() == 1) traceHeaders.setDataType(DataType.Short);
			if(formatCombo.getSelectedIndex() == 2) traceHeaders.setDataType(DataType.Float);
			if(formatCombo.getSelectedIndex() == 3) traceHeaders.setDataType(DataType.FloatIBM);
		}catch(Exception E){ErrorLogger.log(E);}			
		return;
	}
	
	/**
	 * Handles Enter in the trace number field: the index is clamped at 0, and the slider clamps it
	 * to its maximum, so the field is rewritten from the slider. With a maximum of 92, typing 500
	 * leaves the field at "93".
	 */
	public void actionPerformed(ActionEvent arg0){
		try{
			if(updating) return;
			int index = Integer.parseInt(traceNumberField.getText()) - 1;
			updating = true;
			index = Math.max(index, 0);
			traceSlider.setValue(index);
			traceNumberField.setText(Integer.toString(traceSlider.getValue() + 1));
			refreshTables();
			updating = false;
		}catch(Exception E){ErrorLogger.log(E);}
		return;
	}
	
	/**
	 * Only notifications from the shared SegyFile are handled; updating is raised first so the
	 * slider changes below do not trigger their own reloads.
	 */
	public void onChange(Object sender, Object arg1){
		try{
			if(sender != segyFile) return;
			updating = true;
			formatCombo.setEnabled(segyFile.isOpen());
			traceSlider.setEnabled(segyFile.isOpen());
			traceNumberField.setEnabled(segyFile.isOpen());
			// Returning here while the file is closed leaves updating true, so the controls stay
			// inert until a later notice with an open file.
			if(!segyFile.isOpen()) return;
			// The slider's upper bound is traceCount - 8: with 100 traces the last start index is
			// 92 (trace 93), and loads there read indices 92 to 101, the ones beyond the file
			// being skipped by loadTraces.
			int maxValue = segyFile.getTraceCount() - 8;
			if(traceSlider.getValue() > maxValue){
				maxValue = Math.max(maxValue, 0);
				traceSlider.setValue(maxValue);
				traceNumberField.setText(Integer.toString(maxValue + 1));
			}
			traceSlider.setMaximum(segyFile.getTraceCount() - 8);
			refreshTables();
			updating = false;
		}catch(Exception E){ErrorLogger.log(E);}
	}
}
