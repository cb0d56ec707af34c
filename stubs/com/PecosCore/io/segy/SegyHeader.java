// Stand-in for the PecosCore library's SegyHeader (a SEG-Y file's text and binary headers, the trace layout they give,
// shown as a table of header lines and binary fields), written from its callers in this program.
package com.PecosCore.io.segy;

import com.PecosCore.io.segy.header.BinaryHeaderField;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.table.AbstractTableModel;

public class SegyHeader extends AbstractTableModel
{
	public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
	public int format = 5;
	public int sampleCount = 0;
	// Microseconds, as the binary header holds it.
	public int sampleIntervalMicro = 1000;
	public int bytesPerTrace = 240;
	public int traceLength = 240;
	protected String text = "";
	protected byte[] binary = new byte[400];

	protected void setHeaders(String text, byte[] binary)
	{
		this.text = text;
		this.binary = binary;
		fireTableDataChanged();
	}

	// The 40 lines of the text header, then the binary header fields.
	public int getRowCount() { return 40 + BinaryHeaderField.values().length; }

	public int getColumnCount() { return 2; }

	public String getColumnName(int column) { return column == 0 ? "Header" : "Value"; }

	public Object getValueAt(int row, int column)
	{
		if (row < 40)
		{
			int a = Math.min(text.length(), row * 80), b = Math.min(text.length(), a + 80);
			return column == 0 ? text.substring(a, b) : "";
		}
		BinaryHeaderField f = BinaryHeaderField.values()[row - 40];
		if (column == 0) return f.name();
		ByteBuffer b = ByteBuffer.wrap(binary).order(byteOrder);
		boolean wide = f == BinaryHeaderField.JobID || f == BinaryHeaderField.LineNumber || f == BinaryHeaderField.ReelNumber;
		return wide ? b.getInt(f.ByteOffset) : b.getShort(f.ByteOffset);
	}
}
