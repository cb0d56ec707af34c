package com.BrasaLin.Action.Stack;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.processing.EnsembleSource;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The constant velocity stack volume, as the stack volume window's "Create new stack" sets it up. */
class Action_ConstantVelocityStackTest {

	static final ProgressListener QUIET = new ProgressListener() {
		public void setProgress(double percent) { }
		public void setMessage(String text) { }
	};

	/** A new volume name: its folder is made, and the stack files land in it. */
	@Test
	void newStackWritesItsFilesUnderVolumeStacks(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject.getInstance().setActiveProject("Line1");
		Action_ConstantVelocityStack stack = new Action_ConstantVelocityStack();
		stack.processingSequence = new EnsembleSource(EnsembleSource.RunMode.Interactive);
		stack.volumeName = "CV";
		stack.minOffset = 0;
		stack.maxTime = 10;
		stack.digi = 1;
		stack.velocity = 2000;
		assertTrue(stack.run2(QUIET));
		Path volume = home.resolve("Line1.xtref/VolumeStacks/CV");
		// 2 bytes a sample, 5 header floats a cell
		assertEquals(2 * 10 * stack.inlineCount * stack.crosslineCount, Files.size(volume.resolve("stack.data")));
		assertEquals(4 * 5 * stack.inlineCount * stack.crosslineCount, Files.size(volume.resolve("stack.hdr")));
		assertTrue(Files.isRegularFile(volume.resolve("count.grid3d")));
	}
}
