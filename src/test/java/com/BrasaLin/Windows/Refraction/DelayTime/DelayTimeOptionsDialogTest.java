package com.BrasaLin.Windows.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.refraction.UpholeCorrector.UpholeMode;

import org.junit.jupiter.api.Test;

/** The delay time options dialog of the analysis menu reads back the uphole method under the button the user chose. */
class DelayTimeOptionsDialogTest {

	@Test
	void eachUpholeButtonGivesTheModeItIsLabelledWith() {
		DelayTimeOptionsDialog dialog = new DelayTimeOptionsDialog(false, true, false);
		try {
			for (UpholeMode mode : UpholeMode.values()) {
				dialog.upholePanel.setSelectedIndex(mode.ordinal());
				assertEquals(mode, dialog.getUpholeMethod());
			}
		} finally {
			dialog.dispose();
		}
	}
}
