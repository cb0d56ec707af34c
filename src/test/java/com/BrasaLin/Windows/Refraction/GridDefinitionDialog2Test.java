/*
 * Opens the modal 2D grid dialog while a Swing timer plays the user. It then checks that Apply
 * wrote the entered negative origin to both the GridDefinition2D and the Grid, and the single bin
 * size to the model and to both grid bin sizes.
 */
package com.BrasaLin.Windows.Refraction;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.grid2.GridDefinition2D;
import com.PecosCore.grid.Grid;

import java.awt.Window;

import javax.swing.Timer;

import org.junit.jupiter.api.Test;

/** The 2D grid dialog as the grid definition opens it: Apply writes what the user entered to the model and the grid alike. */
class GridDefinitionDialog2Test {

	@Test
	void applyTakesANegativeOriginAndGivesTheGridTheModelsBinSize() {
		Grid grid = new Grid();
		GridDefinition2D model = new GridDefinition2D();
		// the user, once the modal dialog shows: origin (-500, -250), bins of 1500
		Timer user = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof GridDefinitionDialog2 && w.isShowing()) {
					GridDefinitionDialog2 dialog = (GridDefinitionDialog2) w;
					((Timer) e.getSource()).stop();
					dialog.xOriginField.setText("-500");
					dialog.yOriginField.setText("-250");
					dialog.binSizeField.setText("1500");
					dialog.applyButton.doClick();
				}
		});
		user.start();
		// This returns only once the dialog is gone, so by the asserts the timer has already
		// applied.
		new GridDefinitionDialog2(grid, model, 0, 0, 0);
		// Stops the timer as well in case it never found a dialog.
		user.stop();
		assertEquals(-500, model.getOriginX(), 1e-9);
		assertEquals(-250, model.getOriginY(), 1e-9);
		assertEquals(-500, grid.getOriginX(), 1e-9);
		assertEquals(-250, grid.getOriginY(), 1e-9);
		assertEquals(1500, model.getSize(), 1e-9);
		assertEquals(1500, grid.getInlineBinSize(), 1e-9);
		assertEquals(1500, grid.getCrosslineBinSize(), 1e-9);
	}
}
