/*
 * Builds a two-button radio panel and checks its broadcaster: a selection set in code sends
 * nothing, while a button click reaches every listener once, with the panel as source and no
 * argument.
 */
package com.BrasaLin.Windows.Shared;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** A radio panel tells its listeners of a click, with itself as the source; a selection made in code tells no one. */
class RadioPanelTest {

	@Test
	void clickReachesEveryListenerWithThePanelAsSource() {
		RadioPanel panel = new RadioPanel(LinearLayoutWidget.Orientation.Horizontal, "Mode", "Shot", "Receiver");
		ArrayList<Object> sources = new ArrayList<Object>();
		// One listener records the source and the other the argument, so the list holds the source
		// first, then the argument.
		panel.getBroadcaster().addListener((source, argument) -> sources.add(source));
		panel.getBroadcaster().addListener((source, argument) -> sources.add(argument));

		panel.setSelectedIndex(1);
		assertTrue(sources.isEmpty());

		panel.buttons.get(0).doClick();
		assertEquals(2, sources.size());
		assertSame(panel, sources.get(0));
		// A click carries no argument.
		assertNull(sources.get(1));
		assertEquals(0, panel.getSelectedIndex());
	}
}
