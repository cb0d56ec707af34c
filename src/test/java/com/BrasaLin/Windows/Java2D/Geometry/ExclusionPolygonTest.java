/*
 * Checks ExclusionPolygon's inside test on a U-shaped outline and its save and load round trip. A
 * polygon with fewer than three vertices, a cleared one, or one loaded from a missing file
 * contains no point.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project polygon: its inside test and the file the project saves and loads it from. */
class ExclusionPolygonTest {

	@TempDir
	Path dir;

	static ExclusionPolygon uShape() {
		ExclusionPolygon p = new ExclusionPolygon();
		// A 30 by 30 square with a notch 10 wide cut down from the top edge to y = 10. (5, 20) is
		// in the left arm, (15, 5) is in the base, and (15, 20) is in the notch.
		p.xs = new double[] {0, 30, 30, 20, 20, 10, 10, 0};
		p.ys = new double[] {0, 0, 30, 30, 10, 10, 30, 30};
		return p;
	}

	@Test
	void insideTestFollowsTheOutline() {
		ExclusionPolygon p = uShape();
		assertTrue(p.contains(5, 20));
		assertTrue(p.contains(15, 5));
		assertFalse(p.contains(15, 20));
		assertFalse(p.contains(40, 5));

		// fewer than three vertices, or a cleared polygon, encloses nothing
		p.xs = new double[] {0, 30};
		p.ys = new double[] {0, 30};
		assertFalse(p.isValid());
		assertFalse(p.contains(5, 5));
		p.clear();
		assertFalse(p.contains(5, 5));
	}

	@Test
	void savedPolygonLoadsBackAndAMissingFileLeavesItEmpty() throws Exception {
		String path = dir.resolve("polygon.pt").toString();
		// Saving and then loading must return the same vertices in the same order, and the loaded
		// polygon must answer the inside test as the original does.
		uShape().save(path);

		ExclusionPolygon loaded = new ExclusionPolygon();
		loaded.load(path);
		assertArrayEquals(uShape().xs, loaded.xs);
		assertArrayEquals(uShape().ys, loaded.ys);
		assertFalse(loaded.contains(15, 20));
		assertTrue(loaded.contains(5, 20));

		loaded.load(dir.resolve("none.pt").toString());
		assertFalse(loaded.isValid());
	}
}
