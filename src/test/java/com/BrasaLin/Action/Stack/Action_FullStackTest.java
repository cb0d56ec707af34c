package com.BrasaLin.Action.Stack;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Numerics.IbmFloat;
import com.PecosCore.ensemble.processing.EnsembleSource;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The full stack over the imported line, binned by the traces' inline and crossline. */
class Action_FullStackTest {

	/** Channel c of shot s holds s + c for 10 ms; channel c is inline c: each bin stacks both shots. */
	@Test
	void stackFileHoldsEachBinsSumsAndFold(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home, 2, 3, (shot, channel) -> {
			float[] samples = new float[10];
			java.util.Arrays.fill(samples, shot + channel);
			return samples;
		});
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		PickDataSession session = project.getPickStore().getSession();
		for (long row = 0; row < session.getRowCount(); row++) {
			session.setInt(row, session.getColumnIndex("Inline"), session.getInt(row, session.getColumnIndex("Channel")));
			session.setInt(row, session.getColumnIndex("Crossline"), 1);
		}
		Files.writeString(home.resolve("vel.txt"), "XYVFUNC 500 500\n0 2000\n");
		project.getVelocityVersions().firstModel().loadText(home.resolve("vel.txt").toString());

		Action_FullStack stack = new Action_FullStack();
		stack.ensemble = new EnsembleSource(EnsembleSource.RunMode.Interactive);
		stack.volumeName = "Full";
		assertTrue(stack.run2(Action_ConstantVelocityStackTest.QUIET));

		byte[] file = Files.readAllBytes(home.resolve("Line1.xtref/VolumeStacks/Full/stack_Line1.sgy"));
		int traceSize = 240 + 4 * 600;
		assertEquals(3600 + 3 * traceSize, file.length);
		for (int c = 1; c <= 3; c++) {
			int trace = 3600 + (c - 1) * traceSize;
			assertEquals(c, ByteBuffer.wrap(file).getInt(trace + 112));
			assertEquals(2, ByteBuffer.wrap(file).getInt(trace + 100), "fold");
			// 0, 4 and 8 ms lie in the 10 ms traces; later samples have nothing to stack
			for (int j = 0; j < 600; j++)
				assertEquals(j < 3 ? 3 + 2 * c : 0, IbmFloat.toFloat(file, trace + 240 + 4 * j), 1e-5, "sample " + j);
		}
	}
}
