/*
 * Clicks Help > Show initial set of options after switching the suggestions off, both in the
 * stored settings and in the prompts object, then checks that both are on again.
 */
package com.BrasaLin.Windows.Refraction.Database;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.DelayTimePrompts;
import com.PecosCore.util.AppContext;

import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

/** Help > Show initial set of options turns the workflow suggestions back on and keeps that setting. */
class HelpMenuTest {

	@Test
	void initialOptionsItemTurnsTheSuggestionsBackOn() {
		// Both places are switched off first, so the assertions can only pass if the click turned
		// each one back on.
		AppContext.getInstance().getSettings().setBoolean("ShowSuggestions", false);
		DelayTimePrompts.getInstance().showSuggestions = false;
		new HelpMenu(new JMenuBar()).initialOptionsItem.doClick();
		assertTrue(AppContext.getInstance().getSettings().getBoolean("ShowSuggestions", false));
		assertTrue(DelayTimePrompts.showSuggestions);
	}
}
