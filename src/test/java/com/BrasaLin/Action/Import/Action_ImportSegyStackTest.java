/*
 * Writes a minimal three-trace SEG-Y stack by hand, saves a one-field trace dictionary beside it,
 * and runs the 2D stack import with the parameters a dialog would set. It then checks that the
 * stack's trace table directory holds nothing but its database file.
 */
package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.io.segy.PreStackDictionary;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Action_ImportSegyStackTest {

	@TempDir
	Path home;

	/** A 2D stack of three CDPs, imported as VolumeStackImportDialog sets it up. */
	@Test
	void importLeavesTheTraceDatabaseClosed() throws Exception {
		String segy = home.resolve("stack.sgy").toString();
		// The layout follows SEG-Y: a 3200-byte textual header (all zeros here), then a 400-byte
		// binary header, then for each trace a 240-byte header followed by its samples.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(segy))) {
			out.write(new byte[3200]);
			byte[] binary = new byte[400];
			// Offsets are zero-based within the binary header: 16 holds the sample interval in
			// microseconds, 20 the samples per trace, and 24 the data format code.
			ByteBuffer.wrap(binary).putShort(16, (short) 1000).putShort(20, (short) 4).putShort(24, (short) 5);	// 1 ms, 4 IEEE samples
			out.write(binary);
			for (int cdp = 1; cdp <= 3; cdp++) {
				byte[] header = new byte[240];
				// Offset 20 of the trace header holds the CDP number that the dictionary reads.
				// Offsets 114 and 116 repeat the sample count and interval for each trace. Each
				// trace's four samples equal its CDP, so CDP 2 is four samples of 2.0f.
				ByteBuffer.wrap(header).putInt(20, cdp).putShort(114, (short) 4).putShort(116, (short) 1000);
				out.write(header);
				for (int i = 0; i < 4; i++)
					out.writeFloat(cdp);
			}
		}
		PreStackDictionary dictionary = new PreStackDictionary();
		// The CDP field is read as an Int from byte 20 of the trace header, which is where each
		// header above wrote it.
		dictionary.addField("Trace", "CDP", DataType.Int, DataType.Int, 20, PreStackDictionary.Modification.None, 1);
		String dictionaryFile = home.resolve("stack." + PreStackDictionary.EXTENSION).toString();
		dictionary.save(dictionaryFile);
		Action_ImportSegyStack action = new Action_ImportSegyStack();
		action.parameters.setString("Dimension", "2D");
		action.parameters.setString("ParentPath", home.toString());
		action.parameters.setString("StackName", "Stack1");
		action.parameters.setString("DictionaryFile", dictionaryFile);
		action.parameters.setString("SEGY", segy);
		assertTrue(action.run2(LauncherImportsTest.quiet), action.name);

		// a closed SQLite database leaves no write-ahead log beside its file
		String[] files = new File(home.resolve("Stack1/StackTraceTable").toString()).list();
		// This is an exact array match, so any file beside TraceTable.db in the directory fails
		// the test.
		assertArrayEquals(new String[] { "TraceTable.db" }, files);
	}
}
