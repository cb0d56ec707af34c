/*
 * Gives each trace of the imported line an inline taken from its channel and a crossline taken
 * from its shot, lets CdpRangeTracker fill the CDP column, and checks every row's number against a
 * formula.
 */
package com.BrasaLin.Data.export;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CDP numbering of the imported line's traces by their inline and crossline. */
class CdpRangeTrackerTest {

	/** Inlines 10 to 12 on crosslines 5 and 6: each trace gets its bin's number, inline fastest from 1. */
	@Test
	void numbersEveryTraceByItsBin(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject.getInstance().setActiveProject("Line1");
		PickDataSession session = RefractionProject.getInstance().getPickStore().getSession();
		int inline = session.addVariable("Inline", DataType.Int);
		int crossline = session.addVariable("Crossline", DataType.Int);
		int channel = session.getColumnIndex("Channel");
		int shot = session.getColumnIndex("ShotID");
		int[] shotIds = new int[(int) session.getRowCount()];
		for (long row = 0; row < session.getRowCount(); row++) {
			// Channels 1 to 3 become inlines 10 to 12.
			session.setInt(row, inline, 9 + session.getInt(row, channel));
			shotIds[(int) row] = session.getInt(row, shot);
		}
		// The lowest shot ID gets crossline 5 and the other shot gets 6, so the two shots fill two
		// rows of three bins.
		int firstShot = java.util.Arrays.stream(shotIds).min().getAsInt();
		for (long row = 0; row < session.getRowCount(); row++)
			session.setInt(row, crossline, session.getInt(row, shot) == firstShot ? 5 : 6);

		// Only the constructor is called; its effect is read back from the session's CDP column.
		new CdpRangeTracker(session);

		int cdp = session.getColumnIndex("CDP");
		for (long row = 0; row < session.getRowCount(); row++) {
			// Three inlines per crossline make the crossline stride 3. Crossline 5 with inline 10
			// gives 1, and crossline 6 with inline 11 gives 1 + 3 + 1 = 5.
			int expected = 1 + (session.getInt(row, crossline) - 5) * 3 + session.getInt(row, inline) - 10;
			assertEquals(expected, session.getInt(row, cdp), "row " + row);
		}
	}
}
