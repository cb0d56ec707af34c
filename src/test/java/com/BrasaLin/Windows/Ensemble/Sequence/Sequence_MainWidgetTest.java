/*
 * Builds a processing sequence through the "Add" popup of a Sequence_MainWidget, disables the item
 * and saves it. A second window with the same name must read the sequence back from the Sequences
 * folder. The second test checks that an autosave leaves an unreadable sequence file untouched.
 * Each test points AppContext at its own temporary home, so the saved files never mix.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.AppContext;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A processing sequence built with the "Add" popup, an item turned off, saved and read back by the next window of that name. */
class Sequence_MainWidgetTest {

	@Test
	void workerAddedFromThePopupIsSavedAndReloaded(@TempDir Path home) throws Exception {
		AppContext.getInstance().setHomeDirectory(home.toString());
		Sequence_MainWidget widget = new Sequence_MainWidget("Viewer", EnsembleSource.RunMode.Interactive);
		Sequence_SelectionButton add = widget.splitter.selectionButton;
		// The press on the selection button builds its popup, which is searched next and then
		// hidden again.
		add.mousePressed(new MouseEvent(add, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
		Sequence_SelectionButton.WorkerMenuItem rms = null;
		String rmsCategory = null;
		// The search casts every popup entry to JMenu and every menu entry to WorkerMenuItem, so
		// any other component there would throw ClassCastException. The last RMS entry found wins.
		for (Component category : add.popupMenu.getComponents())
			for (Component item : ((JMenu) category).getMenuComponents())
				if (((Sequence_SelectionButton.WorkerMenuItem) item).worker instanceof EnsembleWorker_RMS) {
					rms = (Sequence_SelectionButton.WorkerMenuItem) item;
					rmsCategory = ((JMenu) category).getText();
				}
		add.popupMenu.setVisible(false);
		// each module sits under its category, by its title, whichever of their names it set them under
		JMenu filters = (JMenu) add.popupMenu.getComponent(0);
		assertEquals("Filter", filters.getText());
		assertEquals("Bandpass filter", ((JMenuItem) filters.getMenuComponent(0)).getText());
		assertEquals("Amplitude", rmsCategory);
		assertEquals("RMS trace balance", rms.getText());
		rms.doClick();
		assertEquals(1, widget.sequence.getWorkerCount());
		// the toggle turns the selected item off, as its row flag and the button face show
		widget.splitter.toggleButton.doClick();
		assertFalse(widget.sequence.getWorker(0).enabled);
		widget.saveButton.doClick();

		// Only the name "Viewer" links the new window to the saved file. assertNotSame shows it
		// builds its own worker instead of reusing the menu's instance.
		EnsembleSource reloaded = new Sequence_MainWidget("Viewer", EnsembleSource.RunMode.Interactive).sequence;
		assertEquals(1, reloaded.getWorkerCount());
		assertTrue(reloaded.getWorker(0) instanceof EnsembleWorker_RMS);
		assertNotSame(rms.worker, reloaded.getWorker(0));
	}

	@Test
	void sequenceFileThatCannotBeReadIsNotSavedOver(@TempDir Path home) throws Exception {
		AppContext.getInstance().setHomeDirectory(home.toString());
		Path file = Path.of(AppContext.getInstance().getFolder("Sequences"), "Viewer.SequenceXML");
		// The file is cut off inside an attribute, so it cannot be read as a sequence.
		Files.writeString(file, "<EnsembleWorkerSequence WorkerEncodeMethod=");
		Sequence_MainWidget widget = new Sequence_MainWidget("Viewer", EnsembleSource.RunMode.Interactive);
		// The timer is stopped so only the hand-made event below can trigger the save. Passing the
		// timer as the event's source makes actionPerformed treat the event as an autosave tick.
		widget.autoSaveTimer.stop();
		widget.actionPerformed(new ActionEvent(widget.autoSaveTimer, ActionEvent.ACTION_PERFORMED, null));
		assertEquals("<EnsembleWorkerSequence WorkerEncodeMethod=", Files.readString(file));
	}
}
