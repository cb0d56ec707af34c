/*
 * Edits a colour bar by mouse, across and down. It checks that a bin selection pressed at bin 20
 * and dragged beyond the bar blends linearly up to bin 79, and that bin 79 keeps its colour.
 */
package com.BrasaLin.Windows.Java2D.ColorWidgets;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Java2D.ColorScale;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** Editing a colour bar: a bin selection dragged past the bar's end blends from the pressed bin to the last bin, which keeps its colour. */
class ColorWidgetsTest {

	@Test
	void binSelectionDraggedPastTheEndBlendsUpToTheLastBin() {
		// 80 bins of 2 pixels, across and down
		Java2D_HorizontalColorWidget across = new Java2D_HorizontalColorWidget(null);
		across.setSize(160, 30);
		// Pixel 41 is bin 20 at 2 pixels per bin. Dragging to 200 goes past the bar's 160 pixels,
		// so the selection ends at the last bin, 79.
		assertBlendsToTheLastBin(across, across.getScale(), 41, 25, 200, 25);
		Java2D_VerticalColorWidget down = new Java2D_VerticalColorWidget(null);
		down.setSize(30, 160);
		assertBlendsToTheLastBin(down, down.getScale(), 5, 41, 5, 200);
	}

	static void assertBlendsToTheLastBin(JPanel bar, ColorScale scale, int x0, int y0, int x1, int y1) {
		// The bar is painted once into an off-screen image before any mouse event reaches it.
		Graphics2D g = new BufferedImage(bar.getWidth(), bar.getHeight(), BufferedImage.TYPE_INT_ARGB).createGraphics();
		bar.paint(g);
		g.dispose();
		// Both end colours are taken before the edit, so the expected blend uses the colours the
		// bar started with.
		Color first = scale.getColor(20), last = scale.getColor(79);
		bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false, MouseEvent.BUTTON1));
		bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
		bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
		assertEquals(last, scale.getColor(79));
		// Bin 50 is 30 bins past bin 20 on the 59-bin span from 20 to 79, so each channel sits
		// 30/59 of the way to the last colour and is rounded.
		double f = 30 / 59.0;
		assertEquals(new Color((int) Math.round(first.getRed() + f * (last.getRed() - first.getRed())),
				(int) Math.round(first.getGreen() + f * (last.getGreen() - first.getGreen())),
				(int) Math.round(first.getBlue() + f * (last.getBlue() - first.getBlue()))), scale.getColor(50));
	}
}
