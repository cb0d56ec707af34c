/*
 * Writes SEG-Y with SegyWriter and reads it back with SegyFile, and also checks the IBM float
 * conversion on values and on a file built by hand. The first test maps four headers to byte
 * positions, checks the file size, then reads with a dictionary that applies the coordinate scalar
 * to easting. The second builds a format 1 file in a ByteBuffer and reads its samples.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.PreStackDictionary.Modification;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.io.segy.SegyWriter;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SEG-Y files written as the export actions write them read back through the import's reader. */
class SegyReadWriteTest {

	/**
	 * JUnit gives each test its own empty folder.
	 */
	@TempDir
	Path dir;

	@Test
	void headersScalarsAndSamplesReadBackWhatWasWritten() throws Exception {
		DataSet out = new DataSet();
		int inline = out.getHeader().addColumn("Trace", "Inline", DataType.Int);
		int datum = out.getHeader().addColumn("Trace", "Datum", DataType.Float);
		int scalar = out.getHeader().addColumn("Trace", "CoordScalar", DataType.Int);
		int easting = out.getHeader().addColumn("Shot", "Easting", DataType.Double);
		for (int i = 0; i < 3; i++) {
			Trace t = out.addTrace();
			t.getHeader().setValue(inline, 100 + i);
			t.getHeader().setDouble(datum, 12.5 * i);
			t.getHeader().setValue(scalar, -100);
			t.getHeader().setValue(easting, 123456 + i);
			float[] s = new float[50];
			for (int k = 0; k < s.length; k++) s[k] = (float) Math.sin(k * 0.3 + i);
			t.setSamples(s, s.length);
		}
		SegyWriter writer = new SegyWriter();
		writer.fileName = dir.resolve("out.sgy").toString();
		writer.sampleInterval = 2.0f;
		writer.sampleCount = 50;
		writer.textHeader = "C 1 CLIENT";
		writer.dictionary.addEntry("Trace", "Inline", DataType.Int, DataType.Int, 188, Modification.None, 1);
		writer.dictionary.addEntry("Trace", "Datum", DataType.Float, DataType.Float, 228, Modification.None, 1);
		// The coordinate scalar is stored as a short at byte 70 with the value -100; the read
		// below uses it to divide easting by 100.
		writer.dictionary.addEntry("Trace", "CoordScalar", DataType.Short, DataType.Int, 70, Modification.None, 1);
		// On write the easting goes out as a raw Int with no scaling, so 123456+i lands in the
		// file unchanged.
		writer.dictionary.addEntry("Shot", "Easting", DataType.Int, DataType.Double, 72, Modification.None, 1);
		writer.open();
		writer.writeTraces(out, false);
		// A 3600-byte file header (3200 text and 400 binary) plus three traces of 240 header bytes
		// and 50 four-byte samples each: 3600 + 3*440 = 4920.
		assertEquals(3600 + 3 * (240 + 4 * 50), new File(writer.fileName).length());

		// The import reads the dictionary from its file; easting now comes scaled by bytes 71-72.
		PreStackDictionary dictionary = writer.dictionary.copy();
		// The same byte 72 entry, now marked CoordScalar, so the read scales the stored integer by
		// the trace's scalar.
		dictionary.addEntry("Shot", "Easting", DataType.Int, DataType.Double, 72, Modification.CoordScalar, 1);
		String dictPath = dir.resolve("d." + PreStackDictionary.FILE_EXTENSION).toString();
		dictionary.save(dictPath);
		PreStackDictionary loaded = new PreStackDictionary();
		assertTrue(loaded.load(dictPath));

		// Read as the SEG-Y input worker reads: a block of 1000 trace numbers from the first.
		SegyFile in = new SegyFile();
		assertTrue(in.open(writer.fileName));
		assertTrue(in.isValid());
		assertEquals(3, in.getTraceCount());
		assertEquals(50, in.getSampleCount());
		assertEquals(2.0f, in.getSampleInterval());
		// Format code 5 is 4-byte IEEE float in SEG-Y, the format SegyWriter wrote here.
		assertEquals(5, in.getFormat().format);
		// The text header is EBCDIC, padded with spaces, so the first 11 characters include one
		// trailing blank.
		assertEquals("C 1 CLIENT ", new String(in.getTextHeader(), 0, 11, SegyFile.EBCDIC));
		in.setDictionary(loaded);
		DataSet back = new DataSet();
		// Asks for trace numbers 0 to 999 although the file holds three; the read stops at the
		// end, and exactly three traces come back.
		long[] traceNumbers = new long[1000];
		for (int j = 0; j < traceNumbers.length; j++) traceNumbers[j] = j;
		in.readTraces(back, traceNumbers, traceNumbers.length, true, true);
		assertEquals(3, back.getTraceCount());
		int inlineBack = back.getHeader().getColumnIndex("Trace", "Inline");
		int datumBack = back.getHeader().getColumnIndex("Trace", "Datum");
		int eastingBack = back.getHeader().getColumnIndex("Shot", "Easting");
		for (int i = 0; i < 3; i++) {
			Trace t = back.getTrace(i);
			assertEquals(100 + i, t.getHeader().getInt(inlineBack));
			assertEquals(12.5 * i, t.getHeader().getDouble(datumBack), 1e-6);
			// A scalar of -100 divides, so 123456 is read as 1234.56.
			assertEquals((123456 + i) / 100.0, t.getHeader().getDouble(eastingBack), 1e-9);
			// getSamples copies into the array it is given, so both sides compare 50 values.
			assertArrayEquals(out.getTrace(i).getData().getSamples(new float[50]), t.getData().getSamples(new float[50]));
			assertEquals(2.0f, t.getSampleInterval());
		}
	}

	@Test
	void ibmFloatSamplesAreConverted() throws Exception {
		// Known IBM words: -118.625 is C276A000, 0.15625 is 40280000, 1.0 is 41100000.
		assertEquals(-118.625f, SegyFile.ibmToFloat(0xC276A000));
		assertEquals(0xC276A000, SegyFile.floatToIbm(-118.625f));
		assertEquals(0x40280000, SegyFile.floatToIbm(0.15625f));
		float[] values = {1.0f, -118.625f, 0.15625f, 0f, 3.1415927f, -1.0e-5f, 6.5e6f};
		// The tolerance is relative, so the value 0 must round-trip exactly.
		for (float v : values) assertEquals(v, SegyFile.ibmToFloat(SegyFile.floatToIbm(v)), Math.abs(v) * 1e-6f);

		// A format 1 (IBM float) file, as older acquisition systems write it.
		File f = dir.resolve("ibm.sgy").toFile();
		// ByteBuffer is big-endian by default, the byte order SEG-Y uses. Everything not written
		// stays zero, including the text header and the trace header.
		ByteBuffer b = ByteBuffer.allocate(3600 + 240 + 4 * values.length);
		// Binary-header bytes 3216, 3220 and 3224 hold the sample interval in microseconds (4000,
		// so 4 ms), the sample count and the format code (1, IBM float).
		b.putShort(3216, (short) 4000).putShort(3220, (short) values.length).putShort(3224, (short) 1);
		// Trace data starts at 3840, after the 3600-byte file header and one 240-byte trace
		// header.
		for (int k = 0; k < values.length; k++) b.putInt(3840 + 4 * k, SegyFile.floatToIbm(values[k]));
		Files.write(f.toPath(), b.array());
		SegyFile in = new SegyFile();
		assertTrue(in.open(f.getPath()));
		assertEquals(4.0f, in.getSampleInterval());
		DataSet ds = new DataSet();
		in.readTraces(ds, 0, 1, true, true);
		float[] read = ds.getTrace(0).getData().getSamples(null);
		for (int k = 0; k < values.length; k++) assertEquals(values[k], read[k], Math.abs(values[k]) * 1e-6f);
	}
}
