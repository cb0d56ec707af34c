/*
 * Sets the name field to a short name, a name with spaces, and a valid name, and checks canAdvance
 * plus the reason shown in the page's own message label.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The model-name page tells the user on the page why a typed name is refused. */
class Page_IMB_Model_NameTest {

	@Test
	void refusedNameShowsItsReasonOnThePage() {
		Page_IMB_Model_Name page = new Page_IMB_Model_Name();
		// The label must sit inside the page itself, not in a dialog.
		assertTrue(SwingUtilities.isDescendingFrom(page.messageLabel, page));

		// Two characters, one below the minimum.
		page.nameField.setText("ab");
		assertFalse(page.canAdvance());
		assertEquals("Name must have at least 3 characters", page.messageLabel.getText());
		page.nameField.setText("a b c");
		assertFalse(page.canAdvance());
		assertEquals("Spaces and special characters not allowed", page.messageLabel.getText());
		page.nameField.setText("Model2");
		assertTrue(page.canAdvance());
	}
}
