package com.BrasaLin.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnsembleFileWriterTest {

	/** A second ensemble whose header columns differ from the first's is not written, and the caller is told so. */
	@Test
	void appendRecordThrowsForAnEnsembleWhoseHeaderDiffersFromTheFile(@TempDir Path dir) throws Exception {
		EnsembleFileWriter writer = new EnsembleFileWriter(dir.resolve("shots.bin").toString(), 100);
		DataSet first = new DataSet();
		first.getHeader().addColumn("Shot", "ShotID", DataType.Int);
		first.addTrace();
		writer.appendRecord(first, 1, -9999, -9999);
		DataSet second = new DataSet();
		second.getHeader().addColumn("Receiver", "ReceiverID", DataType.Int);
		second.addTrace();
		assertThrows(Exception.class, () -> writer.appendRecord(second, 2, -9999, -9999));
	}
}
