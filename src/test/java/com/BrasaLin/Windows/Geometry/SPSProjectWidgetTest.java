/*
 * Checks the Receiver tab of an SPS schema. Choosing the rev 2.1 entry from the table panel's
 * popup button generates and saves a receiver layout, and "Reload table" then parses the receiver
 * file with it. The work runs on the event thread, and the results are read afterwards from the
 * widget and from a reopened SpsReader.
 */
package com.BrasaLin.Windows.Geometry;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.util.AppContext;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.grid.SpsReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** An SPS schema's Receiver tab: "Generate default layout..." fills and saves the column layout, "Reload table" reads the records with it. */
class SPSProjectWidgetTest {

	/**
	 * A depth-first search that returns the first PopupMenuButton in the container tree, or null
	 * if there is none.
	 */
	static PopupMenuButton findPopup(Container parent) {
		for (Component c : parent.getComponents()) {
			if (c instanceof PopupMenuButton) return (PopupMenuButton) c;
			if (c instanceof Container) {
				PopupMenuButton found = findPopup((Container) c);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	void defaultLayoutIsSavedAndReadsTheReceiverRecords() throws Exception {
		String home = Files.createTempDirectory("home").toString();
		AppContext.getInstance().setHomeDirectory(home);
		new File(home, "Swath05").mkdirs();
		File r = new File(home, "a.r");
		// The H00 line precedes two R records that differ only in point number, 400 and 401.
		Files.writeString(r.toPath(), "H00 header line\n" + SpsSegyOutputWidgetTest.record('R', 2, 11, 300, 12, 21, 400, 24, 24, 1)
				+ SpsSegyOutputWidgetTest.record('R', 2, 11, 300, 12, 21, 401, 24, 24, 1));
		SpsReader created = new SpsReader("Swath05");
		created.setAsciiFile(SpsReader.receiverName, r.getPath());

		SPSProjectWidget[] opened = new SPSProjectWidget[1];
		SwingUtilities.invokeAndWait(() -> {
			SPSProjectWidget widget = opened[0] = new SPSProjectWidget("Swath05");
			// The popup's actionPerformed is called directly with a JMenuItem as source. The
			// item's text names the layout to generate, so the popup is never shown.
			findPopup(widget.receiverAscii.getTablePanel()).actionPerformed(
					new ActionEvent(new JMenuItem("SPS shot/receiver (rev 2.1)"), ActionEvent.ACTION_PERFORMED, null));
			widget.receiverSection.reloadButton.doClick();
		});
		SPSProjectWidget widget = opened[0];

		// Only the two R records become rows, and the second row holds point 401.
		assertEquals("Row count: 2", widget.receiverSection.statusLabel.getText());
		int point = widget.receiverSection.data.getColumnIndex("PointNumber");
		assertEquals(401, widget.receiverSection.data.getInt(1, point));
		assertTrue(new SpsReader("Swath05").getAsciiTable(SpsReader.receiverName).hasColumn("PointNumber"));
	}
}
