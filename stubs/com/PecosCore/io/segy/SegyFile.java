// Stand-in for the PecosCore library's SegyFile: reads SEG-Y rev 1 files (3200-byte EBCDIC text header, 400-byte binary header,
// 240-byte trace headers, big-endian, IBM or IEEE floats or integers), written from its callers in this program.
package com.PecosCore.io.segy;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.io.SeismicReader;
import com.PecosCore.util.ActionBroadcaster;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class SegyFile implements SeismicReader
{
	public static final Charset EBCDIC = Charset.forName("IBM037");

	public String fileName = "";
	public PreStackDictionary headerDictionary = new PreStackDictionary();
	public int sampleCount = 0;
	// Milliseconds.
	public float sampleInterval = 1;
	public double traceScale = 1;
	// When false, reading for a project fills no samples.
	public boolean readData = true;
	protected ActionBroadcaster broadcaster = new ActionBroadcaster();

	protected SegyHeader layout = new SegyHeader();
	protected String textHeader = "";
	protected byte[] textBytes = new byte[3200];
	// Trace-header bytes forced on every trace read: {startByte (1-based), value, byteCount}.
	public java.util.ArrayList<int[]> headerOverrides = new java.util.ArrayList<>();
	protected ByteBuffer buffer = null;
	// Binary header units: 1 meters, 2 feet.
	protected int units = 1;
	protected byte[] binaryHeader = new byte[400];
	protected long traceCount = 0;
	protected long fileSize = 0;
	protected boolean open = false;
	protected String invalidReason = "";

	public static int sizeOf(DataType type)
	{
		switch (type)
		{
			case Byte: return 1;
			case Short: return 2;
			case Double: case Long: return 8;
			default: return 4;
		}
	}

	public static double readValue(ByteBuffer b, int pos, DataType type)
	{
		switch (type)
		{
			case Byte: return b.get(pos);
			case Short: return b.getShort(pos);
			case Float: return b.getFloat(pos);
			case FloatIBM: return ibmToFloat(b.getInt(pos));
			case Double: return b.getDouble(pos);
			case Long: return b.getLong(pos);
			default: return b.getInt(pos);
		}
	}

	public static void writeValue(ByteBuffer b, int pos, DataType type, double v)
	{
		switch (type)
		{
			case Byte: b.put(pos, (byte) Math.round(v)); break;
			case Short: b.putShort(pos, (short) Math.round(v)); break;
			case Float: b.putFloat(pos, (float) v); break;
			case FloatIBM: b.putInt(pos, floatToIbm((float) v)); break;
			case Double: b.putDouble(pos, v); break;
			case Long: b.putLong(pos, Math.round(v)); break;
			default: b.putInt(pos, (int) Math.round(v));
		}
	}

	// A SEG-Y scalar: positive multiplies, negative divides, 0 leaves the value.
	public static double applyScalar(double value, int scalar)
	{
		if (scalar > 0) return value * scalar;
		if (scalar < 0) return value / -scalar;
		return value;
	}

	// IBM System/360 single precision: sign, base-16 exponent biased by 64, 24-bit fraction.
	public static float ibmToFloat(int bits)
	{
		int fraction = bits & 0x00ffffff;
		if (fraction == 0) return 0f;
		int exponent = (bits >>> 24) & 0x7f;
		double v = fraction / (double) 0x1000000 * Math.pow(16, exponent - 64);
		return (float) (bits < 0 ? -v : v);
	}

	public static int floatToIbm(float value)
	{
		if (value == 0 || Float.isNaN(value)) return 0;
		int sign = value < 0 ? 0x80000000 : 0;
		double v = Math.abs((double) value);
		int exponent = 64;
		while (v >= 1) { v /= 16; exponent++; }
		while (v < 1.0 / 16) { v *= 16; exponent--; }
		long fraction = Math.round(v * 0x1000000);
		if (fraction >= 0x1000000) { fraction >>= 4; exponent++; }
		return sign | (exponent << 24) | (int) fraction;
	}

	// Bytes a sample takes in the given format code.
	public static int bytesPerSample(int format)
	{
		switch (format)
		{
			case 3: return 2;
			case 8: return 1;
			default: return 4;
		}
	}

	public boolean open(String path) { return open(path, false); }

	public boolean open() { return open(fileName, false); }

	// Reads the text and binary headers and works out the trace layout.
	public boolean open(String path, boolean quiet)
	{
		fileName = path;
		open = false;
		invalidReason = "";
		try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
			fileSize = f.length();
			if (fileSize < 3600) { invalidReason = "File is shorter than the SEG-Y file headers"; return false; }
			byte[] head = new byte[3600];
			f.readFully(head);
			textHeader = new String(head, 0, 3200, EBCDIC);
			System.arraycopy(head, 0, textBytes, 0, 3200);
			System.arraycopy(head, 3200, binaryHeader, 0, 400);
			ByteBuffer bin = ByteBuffer.wrap(binaryHeader).order(ByteOrder.BIG_ENDIAN);
			layout.format = bin.getShort(24);
			if (layout.format < 1 || layout.format > 16)
			{
				bin.order(ByteOrder.LITTLE_ENDIAN);
				layout.format = bin.getShort(24);
			}
			layout.byteOrder = bin.order();
			layout.sampleIntervalMicro = bin.getShort(16) & 0xffff;
			layout.sampleCount = bin.getShort(20) & 0xffff;
			layout.bytesPerTrace = 240 + layout.sampleCount * bytesPerSample(layout.format);
			layout.traceLength = layout.bytesPerTrace;
			sampleCount = layout.sampleCount;
			layout.setHeaders(textHeader, binaryHeader);
			sampleInterval = layout.sampleIntervalMicro / 1000f;
			traceCount = (fileSize - 3600) / layout.bytesPerTrace;
			if (sampleCount <= 0) { invalidReason = "Binary header gives no samples per trace"; return false; }
			open = true;
			broadcaster.notifyListeners(this, "Opened");
		} catch (IOException e) {
			invalidReason = e.getMessage();
		}
		return open;
	}

	public boolean load(String path) { return open(path); }

	// Told of each file opened.
	public ActionBroadcaster getBroadcaster() { return broadcaster; }

	public ActionBroadcaster getNotifier() { return broadcaster; }

	public boolean isOpen() { return open; }

	public boolean isValid() { return open && traceCount > 0; }

	public String getInvalidReason() { return invalidReason; }

	public void setDictionary(PreStackDictionary dictionary) { headerDictionary = dictionary; }

	public String getFileName() { return fileName; }

	public String getFilePath() { return fileName; }

	public String getPath() { return fileName; }

	public String path() { return fileName; }

	// Naming the file reads its headers, as open does (the callers check isValid, the counts or the reason next).
	public void setFileName(String value) { open(value, true); }

	public void setPath(String value) { open(value, true); }

	public void setFile(String value) { open(value, true); }

	public long getFileSize() { return fileSize; }

	public int getTraceCount() { return (int) traceCount; }

	public int traceCount() { return (int) traceCount; }

	public int getSampleCount() { return sampleCount; }

	public float getSampleInterval() { return sampleInterval; }

	// The layout the binary header gives (format code, byte order, trace length).
	public SegyHeader getFormat() { return layout; }

	// The 3200 EBCDIC bytes as read.
	public byte[] getTextHeader() { return textBytes; }

	public byte[] getBinaryHeader() { return binaryHeader; }

	public SegyHeader getHeader() { return layout; }

	public SegyHeader getHeaderInfo() { return layout; }

	public SegyHeader getFileHeader() { return layout; }

	public void readHeader(String path) { open(path); }

	// Rereads the headers of the file.
	public void prepare() { open(fileName); }

	public void setBuffer(ByteBuffer value) { buffer = value; }

	public void addHeaderOverride(int startByte, int value, int byteCount, int dataFormat) { headerOverrides.add(new int[] { startByte, value, byteCount, dataFormat }); }

	// Trace.IndexInFile of the traces, numbered from 0 again every tracesPerFile traces (the files of fillBlockIndex).
	public void assignFileOffsets(DataSet set, int tracesPerFile)
	{
		int c = set.getHeader().addColumn("Trace", "IndexInFile", com.PecosCore.Data.DataType.Long);
		for (int i = 0; i < set.getTraceCount(); i++) set.getTrace(i).getHeader().setValue(c, (long) (i % Math.max(1, tracesPerFile)));
	}

	// Rewrites the sample interval (microseconds) in the binary header and every trace header.
	public void setTimeout(int micro) throws IOException
	{
		try (RandomAccessFile f = new RandomAccessFile(fileName, "rw")) {
			ByteBuffer b = ByteBuffer.allocate(2).order(layout.byteOrder);
			b.putShort(0, (short) micro);
			f.seek(3216);
			f.write(b.array());
			for (long i = 0; i < traceCount; i++)
			{
				f.seek(3600 + i * layout.bytesPerTrace + 116);
				f.write(b.array());
			}
		}
		open(fileName);
	}

	// Takes the survey units (Units: Meters or Feet) of the project settings for files created.
	public void copySettings(com.PecosCore.Data.ParamFile settings)
	{
		units = settings.getString("Units", "Meters").equalsIgnoreCase("Feet") ? 2 : 1;
	}

	protected SegyWriter writer()
	{
		SegyWriter w = new SegyWriter();
		w.fileName = fileName;
		w.dictionary = headerDictionary;
		w.sampleCount = sampleCount;
		w.sampleInterval = sampleInterval;
		w.scale = (float) traceScale;
		w.units = units;
		return w;
	}

	// Starts a new file of fileName: headers for sampleCount IEEE samples at sampleInterval.
	public void create() throws IOException
	{
		writer().open();
		open(fileName);
	}

	// Appends the set's traces, the headerDictionary's columns in their headers.
	public void appendTraces(DataSet set, boolean excludeKilled) throws IOException
	{
		writer().writeTraces(set, excludeKilled);
		traceCount = (new java.io.File(fileName).length() - 3600) / layout.bytesPerTrace;
	}

	// Writes a copy with IEEE float samples, sampleCount of them (cut or padded with zero), trace headers kept.
	public void write(String outputFile, int count) throws IOException
	{
		try (RandomAccessFile in = new RandomAccessFile(fileName, "r");
			 java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(outputFile))) {
			byte[] head = new byte[3600];
			in.readFully(head);
			ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.BIG_ENDIAN);
			h.putShort(3220, (short) count).putShort(3224, (short) 5);
			out.write(head);
			DataSet one = new DataSet();
			ByteBuffer t = ByteBuffer.allocate(240 + 4 * count).order(ByteOrder.BIG_ENDIAN);
			for (long i = 0; i < traceCount; i++)
			{
				in.seek(3600 + i * layout.bytesPerTrace);
				in.readFully(t.array(), 0, 240);
				one.clear(false);
				readTraces(one, new long[] { i }, 1, false, true);
				float[] s = one.getTrace(0).getData().getSamples();
				t.putShort(114, (short) count);
				for (int k = 0; k < count; k++) t.putFloat(240 + 4 * k, k < sampleCount ? s[k] : 0f);
				out.write(t.array());
			}
		}
	}

	// Writes the windowed compression format (a project's _wcf trace file): the 3600 header bytes with count samples
	// per trace at the file's interval, then per trace a 0f word and blocks of 10 samples, each block a float scale
	// (125 over the block's largest magnitude) and 10 signed bytes of sample times scale (see WcfFile).
	public void writeWindowed(String outputFile, int count) throws IOException
	{
		int blocks = Math.max(1, count / 10);
		try (RandomAccessFile in = new RandomAccessFile(fileName, "r");
			 java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(outputFile))) {
			byte[] head = new byte[3600];
			in.readFully(head);
			ByteBuffer.wrap(head).order(ByteOrder.BIG_ENDIAN).putShort(3220, (short) (10 * blocks));
			out.write(head);
			DataSet one = new DataSet();
			ByteBuffer t = ByteBuffer.allocate(4 + 14 * blocks).order(ByteOrder.BIG_ENDIAN);
			for (long i = 0; i < traceCount; i++)
			{
				one.clear(false);
				readTraces(one, new long[] { i }, 1, false, true);
				float[] s = one.getTrace(0).getData().getSamples();
				t.putFloat(0, 0f);
				for (int b = 0; b < blocks; b++)
				{
					float max = 1e-20f;
					for (int k = 10 * b; k < 10 * b + 10; k++) max = Math.max(max, Math.abs(k < sampleCount ? s[k] : 0f));
					float scale = 125f / max;
					t.putFloat(4 + 14 * b, scale);
					for (int k = 0; k < 10; k++) t.put(8 + 14 * b + k, (byte) (int) (scale * (10 * b + k < sampleCount ? s[10 * b + k] : 0f)));
				}
				out.write(t.array());
			}
		}
	}

	// Copies the file to outputFile keeping only the traces whose 4-byte integer at trace-header byte
	// byteOffset (0-based) lies in [min, max].
	public void filter(String outputFile, int byteOffset, int min, int max) throws IOException
	{
		try (RandomAccessFile in = new RandomAccessFile(fileName, "r");
			 java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(outputFile))) {
			byte[] head = new byte[3600];
			in.readFully(head);
			out.write(head);
			byte[] trace = new byte[layout.bytesPerTrace];
			ByteBuffer b = ByteBuffer.wrap(trace).order(layout.byteOrder);
			for (long i = 0; i < traceCount; i++)
			{
				in.readFully(trace);
				int v = b.getInt(byteOffset);
				if (v >= min && v <= max) out.write(trace);
			}
		}
	}

	// The 3600 bytes of the text and binary headers as read.
	public byte[] getHeaderBytes()
	{
		byte[] b = new byte[3600];
		System.arraycopy(textBytes, 0, b, 0, 3200);
		System.arraycopy(binaryHeader, 0, b, 3200, 400);
		return b;
	}

	public SegyHeader getLayout() { return layout; }

	public SegyHeader getSettings() { return layout; }

	public int getTraceSize() { return layout.bytesPerTrace; }

	public int getTraceRecordSize() { return layout.bytesPerTrace; }

	public int getTraceLength() { return layout.bytesPerTrace; }

	public int getTraceByteCount() { return layout.bytesPerTrace; }

	public int getTraceSizeBytes() { return layout.bytesPerTrace; }

	public int traceSize() { return layout.bytesPerTrace; }

	public int traceBytes() { return layout.bytesPerTrace; }

	// Appends count traces from first on to the set: header columns from the dictionary, then samples.
	public void readTraces(DataSet set, int first, int count, boolean readHeaders, boolean readSamples) throws IOException
	{
		long[] indexes = new long[Math.max(0, Math.min(count, getTraceCount() - first))];
		for (int i = 0; i < indexes.length; i++) indexes[i] = first + i;
		readTraces(set, indexes, indexes.length, readHeaders, readSamples);
	}

	// Fills the samples of the set's traces that come from this file: Trace.FileID is fileId, Trace.IndexInFile the trace.
	public void readTraces(DataSet set, int fileId) throws IOException
	{
		int fileColumn = set.getHeader().getColumnIndex("Trace", "FileID");
		int indexColumn = set.getHeader().getColumnIndex("Trace", "IndexInFile");
		if (fileColumn < 0 || indexColumn < 0 || !readData) return;
		DataSet one = new DataSet();
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			Trace t = set.getTrace(i);
			if (t.getHeader().getInt(fileColumn) != fileId) continue;
			one.clear(false);
			readTraces(one, new long[] { t.getHeader().getLong(indexColumn) }, 1, false, true);
			if (one.getTraceCount() == 0) continue;
			t.setSamples(one.getTrace(0).getData().getSamples(), sampleCount);
			t.setSampleInterval(sampleInterval);
		}
	}

	public void readTraces(DataSet set, long[] indexes, int count, boolean readHeaders, boolean readSamples) throws IOException
	{
		headerDictionary.defineColumns(set.getHeader());
		ByteBuffer b = buffer != null && buffer.capacity() >= layout.bytesPerTrace && buffer.hasArray() ? buffer : ByteBuffer.allocate(layout.bytesPerTrace);
		b.order(layout.byteOrder);
		float[] samples = new float[sampleCount];
		int size = bytesPerSample(layout.format);
		try (RandomAccessFile f = new RandomAccessFile(fileName, "r")) {
			for (int i = 0; i < count; i++)
			{
				// Indexes past the end of the file are skipped.
				if (indexes[i] < 0 || indexes[i] >= traceCount) continue;
				f.seek(3600L + indexes[i] * layout.bytesPerTrace);
				f.readFully(b.array(), 0, layout.bytesPerTrace);
				for (int[] o : headerOverrides)
				{
					if (o[2] == 2) b.putShort(o[0] - 1, (short) o[1]);
					else if (o[2] == 1) b.put(o[0] - 1, (byte) o[1]);
					else b.putInt(o[0] - 1, o[1]);
				}
				Trace t = set.addTrace();
				if (readHeaders) headerDictionary.parseTrace(b, 0, t.getHeader());
				if (readSamples)
				{
					for (int s = 0; s < sampleCount; s++)
					{
						int pos = 240 + s * size;
						switch (layout.format)
						{
							case 1: samples[s] = ibmToFloat(b.getInt(pos)); break;
							case 2: samples[s] = b.getInt(pos); break;
							case 3: samples[s] = b.getShort(pos); break;
							case 8: samples[s] = b.get(pos); break;
							default: samples[s] = b.getFloat(pos);
						}
						samples[s] *= traceScale;
					}
					t.setSamples(samples, sampleCount);
				}
				t.setSampleInterval(sampleInterval);
			}
		}
	}
}
