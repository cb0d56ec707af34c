/*
 * Checks that the header chooser fills its two combos from a TraceHeader, lays the column combo
 * under the table combo beside their labels, and reports each user choice to its event source.
 * Filling the combos sends no event, while a table or column choice sends one.
 */
package com.BrasaLin.Windows.Ensemble;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.dataset.TraceHeader;

import java.util.ArrayList;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/** The header chooser of the picking windows: two labelled combos that report the user's choice. */
class EnsembleHeaderSelectorWidgetTest {

	@Test
	void combosLayOutBesideTheirLabelsAndAChosenColumnOrTableReachesTheListener() {
		TraceHeader headers = new TraceHeader();
		headers.addColumn("Shot", "ShotID", DataType.Int);
		headers.addColumn("Receiver", "LineNumber", DataType.Int);
		headers.addColumn("Receiver", "PointNumber", DataType.Int);
		headers.addColumn("Trace", "Offset", DataType.Double);

		EnsembleHeaderSelectorWidget widget = new EnsembleHeaderSelectorWidget(3, "Axis header");
		ArrayList<Object> heard = new ArrayList<>();
		// The listener is registered before setHeaders, so the empty list at the first check shows
		// that filling the combos sends no event.
		widget.getEventSource().addListener((source, value) -> heard.add(source));
		widget.setHeaders(headers);
		// the combos open on the table and column the widget asks for
		assertEquals("Receiver", widget.getTable());
		assertEquals("LineNumber", widget.getColumn());
		assertTrue(heard.isEmpty());

		JFrame frame = new JFrame();
		frame.add(widget);
		frame.pack();
		// Placing the widget in a packed JFrame gives the combos real bounds. A positive x for the
		// table combo leaves room for its label on the left.
		assertTrue(widget.columnCombo.getY() > widget.tableCombo.getY());
		assertEquals(widget.tableCombo.getX(), widget.columnCombo.getX());
		assertTrue(widget.tableCombo.getX() > 0);

		widget.columnCombo.setSelectedItem("PointNumber");
		assertEquals("PointNumber", widget.getColumn());
		assertEquals(widget, heard.get(heard.size() - 1));

		// another table brings its own columns
		heard.clear();
		// Trace holds only Offset, so switching table must also change the column. The single
		// event shows that the table change and its column refill are reported once, not once per
		// combo.
		widget.tableCombo.setSelectedItem("Trace");
		assertEquals("Offset", widget.getColumn());
		assertEquals(1, heard.size());
		frame.dispose();
	}
}
